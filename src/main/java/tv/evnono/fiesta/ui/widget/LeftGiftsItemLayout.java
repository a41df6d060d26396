package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.live.props.Gift;
import tv.evnono.fiesta.init.ImageLoader;

/**
 * 屏幕左侧的一条礼物: the sender's avatar and name, the gift's picture and name, and the count.
 * Show status 0: free, 1: showing, 2: shown long enough, to be cleared when its hide animation ends.
 */
public class LeftGiftsItemLayout extends LinearLayout {

    public interface GiftAnimationListener {
        /**
         * The item at itemIndex has shown its gift long enough (status 2) and is to be hidden.
         */
        void onItemStatusChanged(int itemIndex);
    }

    /**
     * How long a gift stays on screen; more of the same gift from the same user starts it again.
     */
    private static final long SHOW_DURATION = 3000;

    private CircleImageView avatarView;
    private TextView nicknameView;
    private TextView giftNameView;
    private ImageView giftImageView;
    private TextView countView;

    private GiftAnimationListener listener;
    /**
     * Computed on first call from the view id. Any id other than item1_gift_live counts as 1.
     */
    private int index = -1;
    /**
     * reset does not touch this; the caller returns it to 0.
     */
    private int currentShowStatus = 0;
    private String currentGiftId;
    private String currentUserId;
    private int giftCount;

    /**
     * Runs on the UI thread through postDelayed. The status is set to 2 before the listener is
     * told, so the listener sees it.
     */
    private final Runnable endShow = new Runnable() {
        @Override
        public void run() {
            currentShowStatus = 2;
            if (listener != null) {
                listener.onItemStatusChanged(getIndex());
            }
        }
    };

    public LeftGiftsItemLayout(Context context) {
        super(context);
        initViews();
    }

    public LeftGiftsItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_left_gift_item, this, true);
        avatarView = (CircleImageView) findViewById(R.id.avatar_left_gift);
        nicknameView = (TextView) findViewById(R.id.nickname_left_gift);
        giftNameView = (TextView) findViewById(R.id.name_left_gift);
        giftImageView = (ImageView) findViewById(R.id.image_left_gift);
        countView = (TextView) findViewById(R.id.count_left_gift);
    }

    /**
     * 0 for the upper item (item1_gift_live), 1 for the lower one (item2_gift_live), as
     * LeftGiftControlLayout tells them apart.
     */
    public int getIndex() {
        if (index < 0) {
            // Cached after the first call, so a later id change does not change the index.
            index = getId() == R.id.item1_gift_live ? 0 : 1;
        }
        return index;
    }

    public void setGiftAnimationListener(GiftAnimationListener listener) {
        this.listener = listener;
    }

    public int getCurrentShowStatus() {
        return currentShowStatus;
    }

    public void setCurrentShowStatus(int currentShowStatus) {
        this.currentShowStatus = currentShowStatus;
    }

    public String getCurrentGiftId() {
        return currentGiftId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Does not start the show; the caller calls startShow. The gift's user must not be null. A
     * missing avatar or image leaves the picture reset put there.
     */
    public void setData(Gift gift) {
        currentGiftId = gift.getId();
        currentUserId = gift.getUser().getUserId();
        nicknameView.setText(gift.getUser().getNickName());
        giftNameView.setText(getContext().getString(R.string.gift_send, gift.getName()));
        if (gift.getUser().getAvatar() != null) {
            ImageLoader.display(getContext(), gift.getUser().getAvatar(), avatarView);
        }
        if (gift.getImage() != null) {
            ImageLoader.display(getContext(), gift.getImage(), giftImageView);
        }
        // Replaces the count. setGiftCount adds to it.
        giftCount = gift.getCount();
        showCount();
    }

    /**
     * More of the gift showing: the count is added to the shown one and the gift stays on screen
     * for another full time.
     */
    public void setGiftCount(int count) {
        // With 3 showing, setGiftCount(2) shows 5 and restarts the full SHOW_DURATION.
        giftCount += count;
        showCount();
        startShow();
    }

    /**
     * Status 1 for the show time; then status 2 and the listener is told to hide this item.
     */
    public void startShow() {
        currentShowStatus = 1;
        // The pending end is removed first, so at most one is queued and each start pushes the end
        // back.
        removeCallbacks(endShow);
        postDelayed(endShow, SHOW_DURATION);
    }

    /**
     * Empties the item after it is hidden; the caller sets the status back to 0.
     */
    public void reset() {
        // Cancels a pending end so that an emptied item is not later marked 2 and reported.
        removeCallbacks(endShow);
        currentGiftId = null;
        currentUserId = null;
        giftCount = 0;
        nicknameView.setText(null);
        giftNameView.setText(null);
        countView.setText(null);
        // The default avatar replaces the previous sender's, since setData skips a missing avatar.
        avatarView.setImageResource(R.drawable.avatar_default);
        giftImageView.setImageDrawable(null);
    }

    private void showCount() {
        countView.setText(getContext().getString(R.string.gift_count, giftCount));
    }
}
