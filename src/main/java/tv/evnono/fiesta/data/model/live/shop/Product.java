/*
 * Gson-mapped shop item with price, stock, shipping and sales data and an optional list of Model
 * entries; every field has a plain getter and setter. RecommendRequest copies five of its fields
 * into a request body.
 */
package tv.evnono.fiesta.data.model.live.shop;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {

    /**
     * Several JSON keys differ from the field names: goodsId feeds mId, pic1Url feeds mImageUrl,
     * templateDesc feeds mExpressDesc and salesVolume feeds mSalesNumber.
     */
    @SerializedName("goodsId")
    String mId;

    @SerializedName("description")
    String mDescription;

    @SerializedName("pic1Url")
    String mImageUrl;

    /**
     * Price is kept both as a raw long and as a separate priceDesc string; nothing here derives
     * one from the other, so setPrice does not update priceDesc.
     */
    @SerializedName("price")
    long mPrice;

    @SerializedName("priceDesc")
    String mPriceDesc;

    @SerializedName("stock")
    long mStock;

    /**
     * Gson reads hasModel and model independently, so hasModel may be true while mModels is null
     * if the JSON omits model.
     */
    @SerializedName("hasModel")
    boolean mHasModel;

    @SerializedName("model")
    List<Model> mModels;

    @SerializedName("freeExpress")
    boolean mFreeExpress;

    @SerializedName("templateDesc")
    String mExpressDesc;

    @SerializedName("salesVolume")
    long mSalesNumber;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public long getPrice() {
        return mPrice;
    }

    public void setPrice(long price) {
        mPrice = price;
    }

    public String getPriceDesc() {
        return mPriceDesc;
    }

    public void setPriceDesc(String priceDesc) {
        mPriceDesc = priceDesc;
    }

    public long getStock() {
        return mStock;
    }

    public void setStock(long stock) {
        mStock = stock;
    }

    public boolean isHasModel() {
        return mHasModel;
    }

    public void setHasModel(boolean hasModel) {
        mHasModel = hasModel;
    }

    public List<Model> getModels() {
        return mModels;
    }

    public void setModels(List<Model> models) {
        mModels = models;
    }

    public boolean isFreeExpress() {
        return mFreeExpress;
    }

    public void setFreeExpress(boolean freeExpress) {
        mFreeExpress = freeExpress;
    }

    public String getExpressDesc() {
        return mExpressDesc;
    }

    public void setExpressDesc(String expressDesc) {
        mExpressDesc = expressDesc;
    }

    public long getSalesNumber() {
        return mSalesNumber;
    }

    public void setSalesNumber(long salesNumber) {
        mSalesNumber = salesNumber;
    }
}
