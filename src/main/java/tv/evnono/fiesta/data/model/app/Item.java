/*
 * Gson-mapped props item exposed through read-only getters; propsType picks one of four kinds
 * through the constants 1 to 4. Every field is bound to its JSON key through SerializedName, so
 * changing an annotation value changes which key Gson reads while the getters stay the same.
 */
package tv.evnono.fiesta.data.model.app;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Item implements Serializable {
    /**
     * Values for propsType; nothing here rejects other numbers.
     */
    public static final int PROPS_ITEM_TYPE_GIFT = 1;
    public static final int PROPS_ITEM_TYPE_COMMENT = 2;
    public static final int PROPS_ITEM_TYPE_VOICE = 3;
    public static final int PROPS_ITEM_TYPE_RED = 4;
    @SerializedName("pid") public String pid;
    /*type=1为礼物，continuous连击*/
    @SerializedName("continuous") public int continuous;
    @SerializedName("amount") public int amount;
    /**
     * Kept as a String, so callers that need a number must parse it themselves.
     */
    @SerializedName("empiricalValue") public String empiricalValue;
    @SerializedName("iconSrc") public String iconSrc;
    @SerializedName("name") public String name;
    @SerializedName("decription") public String decription;
    @SerializedName("propsType") public int propsType;
    @SerializedName("updateTime") public long updateTime;
    @SerializedName("idx") public int idx;

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getDecription() {
        return decription;
    }

    public int getPropsType() {
        return propsType;
    }

    public int getAmount() {
        return amount;
    }

    public int getIdx() {
        return idx;
    }

    public int getContinuous() {
        return continuous;
    }

    public String getEmpiricalValue() {
        return empiricalValue;
    }

    public String getIconSrc() {
        return iconSrc;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
