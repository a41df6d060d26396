/*
 * Shows incoming gifts in two child item rows and queues the rest. addGift first passes a gift to
 * a row in status 1 showing the same gift id from the same user id; otherwise enqueueGift adds it
 * to, or merges it into, the pending list and calls showNextGift, which gives the queue head to a
 * row in status 0, trying the second row before the first, and plays a drop animation. When a row
 * reports a change, onItemStatusChanged plays its hide animation, whose end listener returns every
 * row in status 2 to status 0 and pulls the next gift. findItems must have set both rows before
 * any gift arrives.
 */
package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.live.props.Gift;

/**
 * 屏幕中的礼物区域
 */
public class LeftGiftControlLayout extends LinearLayout implements LeftGiftsItemLayout.GiftAnimationListener {
    private LeftGiftsItemLayout firstItem;
    private LeftGiftsItemLayout secondItem;

    /**
     * Copy-on-write, so the loop in enqueueGift iterates over a snapshot while other calls modify
     * the list; index 0 is the next gift to show.
     */
    private CopyOnWriteArrayList<Gift> pendingGifts;

    private Animation firstDropAnimation;
    private Animation firstHideAnimation;

    private Animation secondDropAnimation;
    private Animation secondHideAnimation;

    /**
     * One instance listens on each hide animation; whichever finishes, it resets every row in
     * status 2, not only the one that animated, then tries to show the next gift.
     */
    private class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (secondItem.getCurrentShowStatus() == 2) {
                secondItem.setVisibility(View.GONE);
                secondItem.reset();
                // 重置当前显示状态
                secondItem.setCurrentShowStatus(0);
            }

            if (firstItem.getCurrentShowStatus() == 2) {
                firstItem.setVisibility(View.GONE);
                firstItem.reset();
                // 重置当前显示状态
                firstItem.setCurrentShowStatus(0);
            }

            // Runs after the resets so a row just returned to status 0 can take the next queued
            // gift at once.
            showNextGift();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public LeftGiftControlLayout(Context context) {
        super(context);
        initAnimations(context);
    }

    public LeftGiftControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The items are there once inflated, before any layout, so a gift can come at once.
        findItems();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // The child items are looked up again when the layout changes.
            findItems();
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void initAnimations(Context context) {
        pendingGifts = new CopyOnWriteArrayList<>();

        firstDropAnimation = AnimationUtils.loadAnimation(context,
                R.anim.gift_drop_left);
        // setFillAfter keeps each row at the animation's end state; each row gets its own drop and
        // hide instance rather than sharing one Animation object.
        firstDropAnimation.setFillAfter(true);

        secondDropAnimation = AnimationUtils.loadAnimation(context,
                R.anim.gift_drop_left);
        secondDropAnimation.setFillAfter(true);

        firstHideAnimation = AnimationUtils.loadAnimation(context,
                R.anim.hide_to_top);
        firstHideAnimation.setFillAfter(true);

        secondHideAnimation = AnimationUtils.loadAnimation(context,
                R.anim.hide_to_top);
        secondHideAnimation.setFillAfter(true);

        // Only the hide animations carry the listener, so the queue advances when a row finishes
        // hiding, not when a drop ends.
        firstHideAnimation.setAnimationListener(new AnimationEndListener());
        secondHideAnimation.setAnimationListener(new AnimationEndListener());
    }

    private void findItems() {
        // items
        if (getChildCount() == 0) {
            return;
        }

        // Both ids must resolve to LeftGiftsItemLayout children; a view of another type makes the
        // cast throw ClassCastException.
        firstItem = (LeftGiftsItemLayout) findViewById(R.id.item1_gift_live);
        secondItem = (LeftGiftsItemLayout) findViewById(R.id.item2_gift_live);

        // add listeners
        secondItem.setGiftAnimationListener(this);
        firstItem.setGiftAnimationListener(this);

        if (firstItem != null) {
            firstItem.getIndex();
        }

        if (secondItem != null) {
            secondItem.getIndex();
        }
    }

    @Override
    public void onItemStatusChanged(int itemIndex) {
        // Index 0 maps to the first row and 1 to the second; any other value is ignored.
        if (itemIndex == 0) {
            firstItem.startAnimation(firstHideAnimation);
        } else if (itemIndex == 1) {
            secondItem.startAnimation(secondHideAnimation);
        }
    }

    public synchronized void showNextGift() {
        if (isQueueEmpty()) {
            return;
        }

        // With both rows in status 0 the gift goes to the second row. If neither row is in status
        // 0, the gift stays queued until a hide animation ends and calls this again.
        if (secondItem.getCurrentShowStatus() == 0) {
            secondItem.setData(getGift());
            secondItem.setVisibility(View.VISIBLE);
            secondItem.startAnimation(firstDropAnimation);

            secondItem.startShow();
        } else if (firstItem.getCurrentShowStatus() == 0) {
            firstItem.setData(getGift());
            firstItem.setVisibility(View.VISIBLE);
            firstItem.startAnimation(secondDropAnimation);

            firstItem.startShow();
        }
    }

    /**
     * 添加礼物到队列里面去
     */
    public synchronized void addGift(Gift gift) {
        // A null gift returns early without being queued.
        if (gift == null || pendingGifts == null) {
            return;
        }

        // a gift already showing from the same user only updates its count
        if (secondItem.getCurrentShowStatus() == 1 &&
                secondItem.getCurrentGiftId().equals(gift.getId()) &&
                secondItem.getCurrentUserId().equals(gift.getUser().getUserId())) {
            // The incoming count is handed to the row through setGiftCount and the gift is not
            // queued.
            secondItem.setGiftCount(gift.getCount());
        } else if (firstItem.getCurrentShowStatus() == 1 &&
                firstItem.getCurrentGiftId().equals(gift.getId()) &&
                firstItem.getCurrentUserId().equals(gift.getUser().getUserId())) {
            firstItem.setGiftCount(gift.getCount());
        } else {
            enqueueGift(gift);
        }
    }

    private void enqueueGift(Gift gift) {
        if (pendingGifts == null) {
            return;
        }

        // 队列现在必须是空
        if (pendingGifts.size() == 0) {
            // An empty queue takes the gift and calls showNextGift right away, which removes it
            // again if a row is in status 0.
            pendingGifts.add(gift);
            showNextGift();
        } else {
            // 直接查找这个是否在队列中存在
            boolean merged = false;
            for (Gift g : pendingGifts) {
                // A queued match needs the same gift id and an equal user object (equals on
                // getUser, not the user id compared in addGift); a match sums counts, e.g. queued
                // 3 plus incoming 2 leaves one entry with 5. The loop does not stop at the first
                // match, so every matching entry is updated.
                if (g.getId().equals(gift.getId()) && g.getUser().equals(gift.getUser())) {
                    g.setCount(g.getCount() + gift.getCount());
                    merged = true;
                }
            }
            if (!merged) {
                pendingGifts.add(gift);
            }

            showNextGift();
        }
    }

    private synchronized Gift getGift() {
        Gift gift = null;

        if (pendingGifts.size() != 0) {
            // Takes the head in FIFO order; an empty queue returns null.
            gift = pendingGifts.get(0);
            pendingGifts.remove(0);
        }

        return gift;
    }

    /**
     * 清空提示的礼物
     */
    public synchronized void clearGifts() {
        if(pendingGifts != null){
            pendingGifts.clear();
        }

        if(secondItem != null){
            // Status 2 without a hide animation keeps showNextGift from using these rows until the
            // next AnimationEndListener call returns them to status 0.
            secondItem.setCurrentShowStatus(2); //调用之前先set一个状态
        }

        if(firstItem != null){
            firstItem.setCurrentShowStatus(2); //调用之前先set一个状态
        }

    }

    public synchronized boolean isQueueEmpty() {
        // Also true when the list was never created.
        return (pendingGifts == null || pendingGifts.size() == 0);
    }
}
