/*
 * Serializable request body pairing an authorization code with a password that is hex-encoded when
 * the object is built.
 */
package tv.evnono.fiesta.data.model.login;

import java.io.Serializable;

import tv.evnono.fiesta.util.HexUtil;

public class PwdWithCode implements Serializable{

    public String authcode;
    public String password;

    public PwdWithCode(String authCode, String pwd) {
        this.authcode = authCode;
        // The constructor stores the output of HexUtil.encode, not the raw argument, so password
        // holds the encoded form.
        this.password = HexUtil.encode(pwd);
    }

}
