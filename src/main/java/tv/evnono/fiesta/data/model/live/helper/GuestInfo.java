/*
 * Gson-mapped guest settings: enable flags, a policy, an interval, the current guest, an
 * enabled-guest list and a current-guest list. parse builds one from a JSON response, and the
 * setters change it in place.
 */
package tv.evnono.fiesta.data.model.live.helper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GuestInfo implements Serializable {

    @SerializedName("enableApply")
    boolean enableApply;

    @SerializedName("enableSwitch")
    boolean enableSwitch;

    @SerializedName("policy")
    String policy;

    /**
     * The JSON key intervalSecond maps to this field, which is held as a string, so any numeric
     * use needs its own parsing.
     */
    @SerializedName("intervalSecond")
    String interval;

    @SerializedName("currentGuest")
    String currentGuest;

    @SerializedName("enableGuestList")
    List<String> enableGuestList;

    @SerializedName("currentGuestList")
    List<Guest> currentGuestList;

    /**
     * Returns null instead of throwing when Gson rejects the response, after printing the stack
     * trace; Gson also yields null for a null or empty string, so callers must check the result.
     */
    public static GuestInfo parse(String response) {
        GuestInfo info = null;
        try {
            info = new Gson().fromJson(response, GuestInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public List<String> getEnableGuestList() {
        return enableGuestList;
    }

    public void setEnableGuestList(List<String> enableGuestList) {
        this.enableGuestList = enableGuestList;
    }

    public List<Guest> getCurrentGuestList() {
        return currentGuestList;
    }

    public void setCurrentGuestList(List<Guest> currentGuestList) {
        this.currentGuestList = currentGuestList;
    }

    public String getCurrentGuest() {
        return currentGuest;
    }

    public void setCurrentGuest(String currentGuest) {
        this.currentGuest = currentGuest;
    }
}
