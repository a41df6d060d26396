/*
 * Plain holder for one WeChat share. Setters store the type, title, description, image url, web
 * url and scene, and the getters read them back. Nothing is checked or defaulted, so an unset
 * field reads as null, or 0 for the scene.
 */
package tv.evnono.fiesta.social.data.share;

/**
 * What one WeChat share sends; scene 0 is a chat, 1 the timeline.
 */
public class WechatShareContent implements ShareContent {

    /**
     * WebPage is the only constant, so getType returns it, or null before setType.
     */
    public enum share_type {
        WebPage
    }

    private share_type mType;
    private String mTitle;
    private String mDescription;
    private String mImageUrl;
    private String mWebUrl;
    private int mScene;

    public share_type getType() {
        return mType;
    }

    public void setType(share_type type) {
        this.mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getImage_url() {
        return mImageUrl;
    }

    public void setImage_url(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getWeb_url() {
        return mWebUrl;
    }

    public void setWeb_url(String webUrl) {
        this.mWebUrl = webUrl;
    }

    public int getScene() {
        return mScene;
    }

    /**
     * No range check here: any int is kept, not only 0 or 1.
     */
    public void setScene(int scene) {
        this.mScene = scene;
    }
}
