/*
 * Serializable tag that holds an id string and its description text.
 */
package tv.evnono.fiesta.data.model.user;

import java.io.Serializable;

public class FriendTag implements Serializable {

    public String id;
    public String description;

}
