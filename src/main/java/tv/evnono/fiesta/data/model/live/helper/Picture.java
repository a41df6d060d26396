/*
 * Gson-mapped picture with a key, a name and a url, all read-only after parsing.
 */
package tv.evnono.fiesta.data.model.live.helper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Picture implements Serializable {

    @SerializedName("key")
    String mKey;

    @SerializedName("name")
    String mName;

    @SerializedName("url")
    String mUrl;

    public String getName() {
        return mName;
    }

    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

}
