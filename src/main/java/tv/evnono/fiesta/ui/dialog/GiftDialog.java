/*
 * Shows the gift items from the props cache in an auto-fitting grid and posts a GiftEvent to the
 * app event bus when one is tapped. loadItems fills a static array once, and every dialog shares
 * that array. createGridView builds the grid's adapter over the same array, and onItemClick looks
 * the tapped item up in it by position.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.evnono.fiesta.api.models.GiftEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.init.ImageLoader;

/**
 * dialog to show gift items.
 */

public class GiftDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Shared by every GiftDialog. It is refilled only while null or empty, so later changes in the
     * props cache do not show up once it holds items.
     */
    public static Item[] items;

    public static Item[] loadItems() {
        if (items == null || items.length < 1) {
            List<Item> itemList = PropsCache.getInstance().getItemsByType(Item.PROPS_ITEM_TYPE_GIFT);
            // If the cache returns no gifts the array stays empty, and the next call queries the
            // cache again.
            items = itemList.toArray(new Item[itemList.size()]);
        }
        return items;
    }

    protected static GridView createGridView(final Context context,
                                             AdapterView.OnItemClickListener listener) {
        final GridView gridView = new GridView(context);
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, 0, loadItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View view = layoutInflater.inflate(R.layout.gift_item, parent, false);
                view.setBackgroundDrawable(null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img_gift_item);
                TextView textView = (TextView) view.findViewById(R.id.txt_gift_item);
                Item item = getItem(position);
                ImageLoader.display(context, item.iconSrc, imageView);
                textView.setText(item.name);
                return view;
            }
        };
        // The column count comes from the grid width and the fixed column width, and any leftover
        // space is spread across the columns.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.social_shareboard_size));
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setSelector(R.drawable.social_shareboard_item_background);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);
        return gridView;
    }

    public GiftDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createGridView(getContext(), this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the static array directly. This matches the grid only because the
        // adapter was built from that same array, so the array must not be replaced while the grid
        // is shown.
        EventBus.getInstance().post(new GiftEvent(items[position]));
    }
}
