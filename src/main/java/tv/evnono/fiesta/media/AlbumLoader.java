/*
 * Loads device images from MediaStore on a background thread and groups them into albums. An "All
 * Photos" album at index 0 holds every image, followed by one album per bucket in the order each
 * bucket is first seen. Rows come newest first by date taken, so each MediaFolder is built with
 * the newest file of its bucket. The finished list goes to the callback on the UI thread, and
 * ItemListener is a separate callback interface for checkable grid items.
 */
package tv.evnono.fiesta.media;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.data.media.MediaFolder;
import tv.evnono.fiesta.ui.view.MDCheckBox;
import tv.evnono.fiesta.ui.view.SquaredView;

public class AlbumLoader {
    private String tag = "MediaController";

    /**
     * Columns read for each row. Their indexes are looked up by name below, so the order here does
     * not matter.
     */
    private static final String[] projection = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN
    };
    private AlbumCallback callback;
    private Activity activity;

    /**
     * Receives the album list on the UI thread. It is not called if the query returns a null
     * cursor or throws.
     */
    public interface AlbumCallback {
        void onAlbumsLoaded(List<MediaFolder> albums);
    }

    public AlbumLoader(AlbumCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    // 加载图片
    public void loadAlbums() {
        // Each call starts a new plain thread, so repeated calls run concurrently and each
        // delivers its own list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MediaFolder> albums = new ArrayList<>();
                HashMap<Integer, MediaFolder> bucketAlbums = new HashMap<>();
                String cameraFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
                Cursor cursor = null;
                try {
                    MediaFolder allPhotosAlbum = null;
                    // An empty selection matches all rows, and the sort on datetaken DESC puts the
                    // newest image first.
                    cursor = MediaStore.Images.Media.query(activity.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "datetaken DESC");
                    if (cursor != null) {
                        int photoIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        while (cursor.moveToNext()) {
                            int photoId = cursor.getInt(photoIdIndex);
                            int bucketId = cursor.getInt(bucketIdIndex);
                            String bucketName = cursor.getString(bucketNameIndex);
                            String path = cursor.getString(pathIndex);
                            long dateTaken = cursor.getLong(dateIndex);
                            // Rows with a null or empty path are skipped and count toward no
                            // album.
                            if (path != null && path.length() != 0) {
                                MediaFile mediaFile = new MediaFile(bucketId, photoId, dateTaken, path);
                                // "All Photos" is created on the first valid row and inserted at
                                // index 0, so with no valid rows the list is empty. For rows A in
                                // bucket 5, B in bucket 7 and C in bucket 5, the result is All
                                // Photos{A,B,C}, bucket 5{A,C}, bucket 7{B}.
                                if (allPhotosAlbum == null) {
                                    allPhotosAlbum = new MediaFolder(0, "All Photos", mediaFile);
                                    albums.add(0, allPhotosAlbum);
                                }
                                allPhotosAlbum.addFile(mediaFile);

                                // bucketAlbums maps a bucket id to its folder so each bucket gets
                                // one entry, while albums keeps the first-seen order.
                                MediaFolder bucket = bucketAlbums.get(bucketId);
                                if (bucket == null) {
                                    bucket = new MediaFolder(bucketId, bucketName, mediaFile);
                                    bucketAlbums.put(bucketId, bucket);
                                    albums.add(bucket);
                                }
                                bucket.addFile(mediaFile);
                            }
                        }

                        // Delivers on the UI thread so the callback may touch views. The list is
                        // not modified after this point.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAlbumsLoaded(albums);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The cursor is closed whether the loop finished or failed.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Callbacks for a grid of checkable items: check and uncheck report the position, checkbox and
     * item view, a click reports the position and view, and onClear takes no arguments.
     */
    public interface ItemListener {
        void onItemChecked(int position, MDCheckBox checkBox, SquaredView view);
        void onItemUnchecked(int position, MDCheckBox checkBox, SquaredView view);
        void onItemClick(int position, View view);
        void onClear();
    }
}
