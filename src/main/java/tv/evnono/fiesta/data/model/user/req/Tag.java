/*
 * Serializable holder of a description string and an integer list, both public fields.
 */
package tv.evnono.fiesta.data.model.user.req;

import java.io.Serializable;
import java.util.List;

public class Tag implements Serializable {
    public String description;
    public List<Integer> friend;
}
