/*
 * Gson-mapped reply describing a stream server: its ip, a response code and description, whether
 * it shares operator or location with the host, and the address reached by default routing. Fields
 * are public and also exposed through getters.
 */
package tv.evnono.fiesta.data.model.lb;

import com.google.gson.annotations.SerializedName;

public class StreamServerResponse {
    @SerializedName("ip") public String mIp;                //服务器ip
    @SerializedName("rspcode") public String mRspCode;      //返回码
    @SerializedName("rspdesc") public String mRspDesc;      //返回描述
    @SerializedName("samearea") public boolean mSameArea;   //和服务主机采用相同运营商或者在同一地点
    @SerializedName("iproute") public String mIpRoute;      //走默认路由返回的地址

    public String getIp() {
        return mIp;
    }

    public String getIpRoute() {
        return mIpRoute;
    }

    public boolean getSameArea() {
        return mSameArea;
    }

    public String getRspCode() {
        return mRspCode;
    }

    public String getRspDesc() {
        return mRspDesc;
    }
}
