/*
 * Request body carrying a product's id, description, image url, price text and hasModel flag under
 * the same JSON keys that Product uses.
 */
package tv.evnono.fiesta.data.model.live.shop;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecommendRequest implements Serializable {

    @SerializedName("goodsId")
    String mId;

    @SerializedName("description")
    String mDescription;

    @SerializedName("pic1Url")
    String mImageUrl;

    @SerializedName("priceDesc")
    String mPriceDesc;

    @SerializedName("hasModel")
    boolean mHasModel;

    public RecommendRequest(String id, String description, String imageUrl, String priceDesc, boolean hasModel) {
        mId = id;
        mDescription = description;
        mImageUrl = imageUrl;
        mPriceDesc = priceDesc;
        mHasModel = hasModel;
    }

    /**
     * Copies the five fields from a Product, which must not be null; price, stock, models,
     * shipping and sales figures are left out of the request.
     */
    public RecommendRequest(Product product) {
        mId = product.getId();
        mDescription = product.getDescription();
        mImageUrl = product.getImageUrl();
        mPriceDesc = product.getPriceDesc();
        mHasModel = product.isHasModel();
    }
}
