/*
 * Builds displayable gift records from either a catalog Item sent by a user or a received
 * PresentNotice, resolving name and icon through PropsCache; count is the one field that can
 * change afterward.
 */
package tv.evnono.fiesta.data.model.live.props;

import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.event.room.PresentNotice;

public class Gift {

    private String mId;
    private String mName;
    private String mImage;
    private int mCount;
    private User mUser;

    public static Gift createGift(Item item, User user) {
        Gift gift = new Gift();
        gift.mId = item.getPid();
        gift.mName = item.getName();
        gift.mImage = item.getIconSrc();
        // A gift built from an Item always starts at a count of one, and only setCount changes it.
        gift.mCount = 1;
        gift.mUser = user;
        return gift;
    }

    // Returns null when the present's item is not known to the cache.
    public static Gift createGift(PresentNotice notice) {
        Gift gift = new Gift();
        // The id is set before the cache lookup, but the object is discarded if the lookup fails.
        gift.mId = notice.getPresent().getPId();
        Item item = PropsCache.getInstance().findItem(Item.PROPS_ITEM_TYPE_GIFT, notice.getPresent().getPId());
        if (item == null) {
            return null;
        }
        gift.mName = item.getName();
        gift.mImage = item.getIconSrc();
        // Count comes from the present's quantity, so a notice with quantity 5 gives a gift with
        // count 5.
        gift.mCount = notice.getPresent().getQuantity();
        gift.mUser = notice.getUser();
        return gift;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getImage() {
        return mImage;
    }

    public User getUser() {
        return mUser;
    }

}
