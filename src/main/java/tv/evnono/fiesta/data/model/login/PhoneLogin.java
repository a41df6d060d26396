/*
 * Serializable request body pairing a phone number with a password, both stored exactly as passed
 * in.
 */
package tv.evnono.fiesta.data.model.login;

import java.io.Serializable;

public class PhoneLogin implements Serializable{

    public String phone;
    public String password;

    public PhoneLogin(String phone, String pwd) {
        this.phone = phone;
        this.password = pwd;
    }
}
