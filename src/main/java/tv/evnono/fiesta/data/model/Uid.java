/*
 * Serializable holder for a single uid string.
 */
package tv.evnono.fiesta.data.model;

import java.io.Serializable;

public class Uid implements Serializable {

    public String uid;

}
