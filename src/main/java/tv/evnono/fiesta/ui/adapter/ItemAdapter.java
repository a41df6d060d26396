/*
 * Gift grid adapter: loads gift-type items from PropsCache into the TextImageAdapter template with
 * round images. It labels each item with its name and price, and marks at most one selected
 * position with a check-mark overlay. setSelectedPosition redraws the grid, and getView moves the
 * single shared check-mark view onto the selected cell.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.init.DensityUtils;

public class ItemAdapter extends TextImageAdapter<Item> {

    ImageView checkMark;
    FrameLayout.LayoutParams overlayParams;
    int selectedPosition = -1;

    public ItemAdapter(Context context) {
        super(context);
        this.items.addAll(PropsCache.getInstance().getItemsByType(Item.PROPS_ITEM_TYPE_GIFT));
        this.roundImages = true;
    }

    @Override
    protected String getText(Item item, int position) {
        // The amount is divided by 10 with integer division, so an amount of 25 shows as 2
        // followed by the money unit.
        return String.format(Locale.getDefault(), "%s(%d%s)", item.getName(), item.getAmount()/10, getContext().getString(R.string.money_unit));
    }

    @Override
    protected String getImageUrl(Item item, int position) {
        return item.getIconSrc();
    }

    public Item getSelectedItem() {
        // Out-of-range positions, including -1, give null rather than throwing.
        return selectedPosition >= 0 && selectedPosition < getCount() ? getItem(selectedPosition) : null;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection(){
        // Does not notify the adapter, so the check mark stays on screen until getView runs again.
        selectedPosition = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup layout = (ViewGroup) super.getView(position, convertView, parent);

        if (position == selectedPosition) {
            // The single overlay view and its params are created lazily once and reused for every
            // selected cell.
            if (checkMark == null) {
                checkMark = new ImageView(context);
                checkMark.setBackgroundResource(R.drawable.stroke);
                checkMark.setImageResource(R.drawable.common_selected);
                checkMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                overlayParams = new FrameLayout.LayoutParams(DensityUtils.dpToPx(context, 15.0F), DensityUtils.dpToPx(context, 15.0F));
                overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
            }
            // A View can have only one parent, so it is detached from the previous cell before
            // addView; otherwise addView would throw.
            if (checkMark.getParent() != null){
                ((ViewGroup)checkMark.getParent()).removeView(checkMark);
            }
            layout.addView(checkMark, overlayParams);
        } else if (checkMark != null) {
            layout.removeView(checkMark);
        }

        return layout;
    }
}
