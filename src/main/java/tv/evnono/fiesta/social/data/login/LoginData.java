/*
 * Bundles a platform type with two string payloads. All fields are public and set once by the
 * constructor, yet stay mutable.
 */
package tv.evnono.fiesta.social.data.login;

import tv.evnono.fiesta.social.data.SnsType;

public class LoginData {
    public SnsType loginType;
    public String verifyData;
    public String userData;

    public LoginData(SnsType loginType, String verifyData, String userData) {
        this.loginType = loginType;
        this.verifyData = verifyData;
        this.userData = userData;
    }
}
