/*
 * Request body carrying one name, serialized under the JSON key "name".
 */
package tv.evnono.fiesta.data.model.live.helper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PointRequest implements Serializable {
    @SerializedName("name")
    String name;

    public PointRequest(String name) {
        this.name = name;
    }
}
