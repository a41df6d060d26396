/*
 * Serializable phone request; authcodeType starts at 1 unless reassigned after construction.
 */
package tv.evnono.fiesta.data.model;

import java.io.Serializable;

public class Phone implements Serializable {
    public String phone;
    public int authcodeType = 1;

    public Phone(String phone) {
        this.phone = phone;
    }
}
