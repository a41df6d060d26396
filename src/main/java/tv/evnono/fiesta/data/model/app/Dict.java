/*
 * Gson-mapped dictionary entry: a member name with a list of member and value string pairs.
 */
package tv.evnono.fiesta.data.model.app;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Dict implements Serializable {
    @SerializedName("member") public String member;
    @SerializedName("param") public List<Param> param;
    /**
     * Param is a non-static inner class, so each instance is tied to an enclosing Dict.
     */
    public class Param implements Serializable
    {
        @SerializedName("member") public String member;
        @SerializedName("value") public String value;
    }
}
