/*
 * RecyclerView adapter for an album grid that can reserve index 0 for a camera tile when
 * settings.showCamera is set. The set/add methods fill the photo list, inserting that camera
 * placeholder as needed, and each notifies the RecyclerView. Because getItemViewType returns the
 * position, each holder is created for one fixed position, and its click handler reports that
 * position to AlbumLoader.ItemListener, shifted past the camera slot.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.media.AlbumLoader;
import tv.evnono.fiesta.ui.SelectSettings;
import tv.evnono.fiesta.ui.view.MDCheckBox;
import tv.evnono.fiesta.ui.view.SquaredView;

public class PhotoAdapter extends RecyclerView.Adapter {

    private List<MediaFile> photos;
    private LayoutInflater inflater;
    private Context context;
    private SelectSettings settings;

    public AlbumLoader.ItemListener listener;

    public PhotoAdapter(Context context, AlbumLoader.ItemListener listener, SelectSettings settings) {
        photos = new ArrayList<>();
        this.listener = listener;
        this.context = context;
        this.settings = settings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Null clears the list; otherwise it replaces the contents, with the camera placeholder first
     * when enabled.
     */
    public void setPhotos(List<MediaFile> photos){
        if (photos != null) {
            this.photos.clear();
            if (settings.showCamera) {
                MediaFile camera = new MediaFile();
                this.photos.add(camera);
            }
            this.photos.addAll(photos);
        } else {
            this.photos.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a page; a null page clears everything instead of appending nothing.
     */
    public void addPhotos(List<MediaFile> photos) {
        if (photos != null) {
            // With showCamera, the first page into an empty list brings the camera slot at index 0.
            if (settings.showCamera && this.photos.isEmpty()) {
                MediaFile camera = new MediaFile();
                this.photos.add(camera);
            }
            this.photos.addAll(photos);
        } else {
            this.photos.clear();
        }
        notifyDataSetChanged();
    }

    public void addPhoto(MediaFile photo) {
        if (photo != null) {
            this.photos.add(photo);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the camera placeholder at the current end of the list, which is index 0 only if the
     * list is empty.
     */
    public void addCameraSlot(){
        if (settings.showCamera) {
            MediaFile camera = new MediaFile();
            this.photos.add(camera);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds 1 with the camera tile shown, e.g. position 2 reads photos[3].
     */
    public MediaFile getPhoto(int position) {
        return photos.get(settings.showCamera ? position+1 : position);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AlbumLoader.ItemListener listener;
        private ImageView imageView;
        private MDCheckBox checkBox;
        private int position;
        private SquaredView shade;
        private boolean selectable;

        public PhotoViewHolder(View itemView, AlbumLoader.ItemListener listener, int position, boolean selectable) {
            super(itemView);
            this.position = position;
            this.selectable = selectable;
            this.listener = listener;
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            this.checkBox = (MDCheckBox) itemView.findViewById(R.id.checkbox);
            this.shade = (SquaredView) itemView.findViewById(R.id.shade);

            this.imageView.setOnClickListener(this);
            this.checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                if (view instanceof ImageView) {
                    // With the camera shown, position 0 is the camera tile and calls onClear
                    // instead of a check callback.
                    if (position == 0 && selectable) {
                        listener.onClear();
                    } else {
                        // Shifted down by one when the camera occupies index 0, e.g. adapter
                        // position 3 is reported as 2.
                        listener.onItemChecked(selectable?position-1:position, checkBox, shade);
                    }
                } else if (view instanceof MDCheckBox) {
                    listener.onItemUnchecked(selectable?position-1:position, checkBox, shade);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct view type per position makes onCreateViewHolder receive the position as
        // viewType, which createPhotoViewHolder bakes into the holder.
        return position;
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup viewGroup, int position) {
        return new PhotoViewHolder(inflater.inflate(R.layout.item_photo, viewGroup, false), listener, position, settings.showCamera);
    }

    public void recyclePhoto(PhotoViewHolder photoViewHolder){
        super.onViewRecycled(photoViewHolder);
        // Cancels a pending Picasso load so a late result is not drawn into a holder that now
        // shows another photo.
        Picasso.with(context).cancelRequest(photoViewHolder.imageView);
    }

    public void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
        if (settings.showCamera && position == 0) {
            holder.imageView.setImageResource(R.drawable.camera);
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            // Indexes photos by adapter position directly, so the camera placeholder at 0 is
            // skipped only through the branch above.
            MediaFile photo = photos.get(position);
            holder.checkBox.setChecked(photo.isSelected());
            holder.checkBox.setVisibility(View.VISIBLE);
            if (settings.showShade) {
                // Without showShade the shade visibility is left as it is.
                holder.shade.setVisibility(photo.isSelected() ? View.VISIBLE : View.INVISIBLE);
            }
            Picasso.with(context).load(new File(photo.getPath())).fit().centerCrop().placeholder(R.drawable.default_image).into(holder.imageView);
        }
        holder.checkBox.setCheckBoxColor(settings.checkBoxColor);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createPhotoViewHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recyclePhoto((PhotoViewHolder)holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindPhotoViewHolder((PhotoViewHolder)viewHolder, position);
    }
}
