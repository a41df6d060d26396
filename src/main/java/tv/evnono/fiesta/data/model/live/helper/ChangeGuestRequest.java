/*
 * Request body wrapping a GuestInfo under the JSON key "guestInfo".
 */
package tv.evnono.fiesta.data.model.live.helper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChangeGuestRequest implements Serializable {

    @SerializedName("guestInfo")
    GuestInfo info;

}
