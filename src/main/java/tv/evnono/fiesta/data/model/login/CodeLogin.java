/*
 * Serializable request body holding a single authorization code in the authcode field.
 */
package tv.evnono.fiesta.data.model.login;

import java.io.Serializable;

public class CodeLogin implements Serializable{

    public String authcode;

    public CodeLogin(String authCode) {
        authcode = authCode;
    }
}
