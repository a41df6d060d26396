/*
 * Serializable voice switch body that turns a boolean into 1 for on or 0 for off under the JSON
 * key voiceSwitch.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VoiceSwitch implements Serializable {
    public static final int VOICE_OFF = 0;
    public static final int VOICE_ON = 1;
    @SerializedName("voiceSwitch") public int voiceSwitch;

    public VoiceSwitch(boolean switchOn) {
        if(switchOn) {
            voiceSwitch = VOICE_ON;
        } else {
            voiceSwitch = VOICE_OFF;
        }
    }
}
