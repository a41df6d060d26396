/*
 * Serializable tag with an int id and a description, whose friend field is a list of lists of Uid
 * values.
 */
package tv.evnono.fiesta.data.model.user;

import java.io.Serializable;
import java.util.List;

import tv.evnono.fiesta.data.model.Uid;

public class Tags implements Serializable {

    public int id;
    public String description;

    public List<List<Uid>> friend;

}
