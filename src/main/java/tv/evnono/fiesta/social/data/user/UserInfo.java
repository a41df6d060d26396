package tv.evnono.fiesta.social.data.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Profile of the user on the sns platform the account came from.
 */
public class UserInfo implements Serializable {

    /**
     * Read from the JSON key country; null when the response has none.
     */
    @SerializedName("country")
    public String country;

    public String getCountry() {
        return country;
    }
}
