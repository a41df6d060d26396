/*
 * Serializable holder for a single token string.
 */
package tv.evnono.fiesta.data.model;

import java.io.Serializable;

public class CodeToken implements Serializable {
    public String token;

}
