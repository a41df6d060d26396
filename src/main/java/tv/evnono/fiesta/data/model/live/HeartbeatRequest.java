/*
 * Serializable heartbeat body carrying GPS latitude and longitude as floats; the package-visible
 * fields are set only by the constructor.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 心跳请求参数
 */

public class HeartbeatRequest implements Serializable{

    @SerializedName("latitude")
    float mLatitude;  //gps 纬度

    @SerializedName("longitude")
    float mLongitude; //gps 经度

    public HeartbeatRequest(float latitude, float longitude) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }
}
