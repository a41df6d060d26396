/*
 * Grid adapter for media files that always begins with an "add" slot at index 0, followed by the
 * files added later without duplicates. Text and image come from the TextImageAdapter template,
 * with special labels and placeholders for the add and answer-card entries. A gesture detector
 * behind touchListener removes the item whose index was stored with setPendingRemove when a double
 * tap occurs.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.media.MediaFile;

public class GestureGridAdapter extends TextImageAdapter<MediaFile> {

    private int pendingRemovePosition = -1;
    private int addItemIndex = 0;
    GestureDetector.SimpleOnGestureListener gestureListener;
    View.OnTouchListener touchListener;
    GestureDetectorCompat gestureDetector;

    @Override
    protected String getText(MediaFile mediaFile, int position) {
        // An add slot shows the add label, an answer card its own label, and any other file its
        // file name.
        return mediaFile instanceof MediaFile.StandardFile ? context.getString(R.string.add) :
            mediaFile instanceof MediaFile.TitledFile ? context.getString(R.string.answer_card) :
            mediaFile.getFileName();
    }

    @Override
    protected String getImageUrl(MediaFile mediaFile, int position) {
        // A null URL makes TextImageAdapter show getPlaceholderRes instead of loading an image.
        return mediaFile.getFile() == null ? null : mediaFile.getUri();
    }

    @Override
    protected int getPlaceholderRes(MediaFile mediaFile, int position) {
        return mediaFile instanceof MediaFile.StandardFile ? R.drawable.living_blackbroad_add
                : mediaFile instanceof MediaFile.TitledFile ? R.drawable.living_blackbroad_add
                : super.getPlaceholderRes(mediaFile, position);
    }

    @Override
    protected int getDefaultTextColor() {
        return context.getResources().getColor(android.R.color.white);
    }

    public GestureGridAdapter(Context context, List<String> titles) {
        super(context);

        items.add(new MediaFile.StandardFile());
        // Set to 1 here, the size right after the add slot is inserted, i.e. the first index after
        // it.
        addItemIndex = items.size();

        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Must be true or nothing else works
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int position = getPendingRemove();
                // Index 0 is the add slot and -1 means nothing is pending, so only positions from
                // 1 up are removed.
                if (position > 0) {
                    items.remove(position);
                    notifyDataSetChanged();
                }
                return true;
            }
        };

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reads gestureDetector when a touch arrives, so it does not matter that the field
                // is assigned after this listener is created.
                return gestureDetector.onTouchEvent(event);
            }
        };

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
    }

    public void setPendingRemove(int pendingRemovePosition) {
        this.pendingRemovePosition = pendingRemovePosition;
    }

    public int getPendingRemove() {
        return this.pendingRemovePosition;
    }

    /**
     * contains uses MediaFile.equals, so files equal to an existing item are skipped, as are
     * duplicates within the same call.
     */
    public void addUnique(List<MediaFile> images) {
        for (MediaFile mediaFile:images){
            if (!items.contains(mediaFile)){
                items.add(mediaFile);
            }
        }
    }

    public void removeItem(MediaFile mediaFile) {
        if (items.contains(mediaFile)){
            items.remove(mediaFile);
        }
    }

    public int getAddItemIndex() {
        return addItemIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
