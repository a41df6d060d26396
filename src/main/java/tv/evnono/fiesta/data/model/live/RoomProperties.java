/*
 * Gson-mapped per-room settings: three visibility flags, card ids, a product list, a recommended
 * product and an instance id. The flags start at 0, and the is-methods count only exactly 1 as
 * visible, so any other value, such as 2, reads as hidden.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class RoomProperties implements Serializable{
    /**
     * These initial values hold when a key is missing, because Gson builds the object through the
     * implicit no-argument constructor.
     */
    @SerializedName("logoVisible")int mLogoVisible = 0;            //logo visible 0-不可见 1-可见
    @SerializedName("titleVisible")int mTitleVisible = 0;           //title visible 0-不可见 1-可见
    @SerializedName("assoVisible")int mAssoVisible = 0;
    @SerializedName("cardIdList")List<String> mCardIds;
    @SerializedName("goodsList")List<Product> mProducts;
    @SerializedName("goodsRecommend")Product mRecommendProduct;
    @SerializedName("instanceId")String mInstanceId;

    public List<String> getCardIds() {
        return mCardIds;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public boolean isLogoVisible() {
        return mLogoVisible == 1;
    }

    public boolean isTitleVisible() {
        return mTitleVisible == 1;
    }

    public boolean isAssoVisible() {
        return mAssoVisible == 1;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public Product getRecommendProduct() {
        return mRecommendProduct;
    }

}
