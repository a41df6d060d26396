/*
 * Template BaseAdapter for grid cells showing a text and an image, with subclasses supplying the
 * label, image URL, placeholder and text color through overridable hooks. getView inflates
 * grid_item once per recycled cell and caches its views in an ItemHolder tag. It then picks how to
 * load the image: Picasso for file: URIs, ImageLoader for other URLs, or the placeholder when the
 * URL is null.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.init.ImageLoader;

public abstract class TextImageAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Package-visible so subclasses in this package fill and edit it directly; getItems exposes
     * the same list.
     */
    List<T> items;

    /**
     * Read in getView, so it needs to be set before cells are created (ItemAdapter sets it in its
     * constructor).
     */
    public boolean roundImages = false;

    public TextImageAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed.
        return position;
    }

    protected abstract String getText(T item, int position);

    protected abstract String getImageUrl(T item, int position);

    protected int getPlaceholderRes(T item, int position) {
        return R.drawable.placeholder_picture;
    }

    protected int getDefaultTextColor() {
        return context.getResources().getColor(android.R.color.black);
    }

    static class ItemHolder {
        TextView textView;
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new ItemHolder();
            holder.textView = ((TextView) convertView.findViewById(R.id.text_view));
            holder.imageView = ((ImageView) convertView.findViewById(R.id.image_view));
            if (roundImages) {
                // Makes the image square by setting its width to its height, so centerInside below
                // fits a round icon without distortion.
                holder.imageView.setRight(convertView.getLeft() + convertView.getHeight());
                holder.imageView.getLayoutParams().width = holder.imageView.getLayoutParams().height;
                holder.imageView.setLayoutParams(holder.imageView.getLayoutParams());
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        T item = getItem(position);
        holder.textView.setText(getText(item, position));
        holder.textView.setTextColor(getDefaultTextColor());
        String imageUrl = getImageUrl(item, position);
        if (imageUrl != null) {
            // Local file: images are resized to 480x360 and center-cropped; all other URLs go
            // through ImageLoader.
            if (imageUrl.startsWith("file:")){
                Picasso.with(context).load(imageUrl).resize(480, 360).centerCrop().into(holder.imageView);
            } else {
                RequestCreator builder = ImageLoader.getUrlRequest(context, imageUrl);
                if (roundImages) {
                    builder.fit().centerInside();
                }
                builder.into(holder.imageView);
            }
        } else {
            // Used when getImageUrl returns null, e.g. a GestureGridAdapter entry without a file.
            holder.imageView.setImageResource(getPlaceholderRes(item, position));
        }
        return convertView;
    }
}
