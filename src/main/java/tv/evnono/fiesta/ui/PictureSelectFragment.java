/*
 * Shows the pictures of one album in a grid, with a list of albums that can be shown or hidden.
 * AlbumLoader fills both through onAlbumsLoaded, and PhotoAdapter reports taps and check changes
 * back through the ItemListener methods. The selection itself lives in the host's list from
 * getSelectedFiles. toggle and clearSelection change that list and each MediaFile's selected flag
 * together and report each change through the Listener. The host must implement Listener, since
 * onAttach casts the context to it and reads the settings before the view is built.
 */
package tv.evnono.fiesta.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.data.media.MediaFolder;
import tv.evnono.fiesta.init.DensityUtils;
import tv.evnono.fiesta.media.AlbumLoader;
import tv.evnono.fiesta.ui.adapter.PhotoAdapter;
import tv.evnono.fiesta.ui.view.MDCheckBox;
import tv.evnono.fiesta.ui.view.SquaredView;

/**
 * Picks pictures from the device's albums. The host supplies the settings and the list that holds
 * the selection; selectPictures hands the selection over and clears it, showAlbum opens or closes
 * the list of albums.
 */
public class PictureSelectFragment extends Fragment implements AlbumLoader.AlbumCallback, AlbumLoader.ItemListener {

    /**
     * Callbacks the hosting activity must implement. getSelectedFiles must return the same mutable
     * list every time, because this fragment adds to, removes from and clears it in place.
     */
    public interface Listener {
        SelectSettings getSettings();

        List<MediaFile> getSelectedFiles();

        void onCountChanged(int count);

        void onPathSelected(String path);

        void onFileSelected(MediaFile file);

        void onFilesConfirmed(List<MediaFile> files);

        void onFileDeselected(MediaFile file);
    }

    private Listener listener;
    private SelectSettings settings;
    private PhotoAdapter photoAdapter;
    private ArrayAdapter<String> albumAdapter;
    private RecyclerView photoList;
    private ListView albumList;
    private List<MediaFolder> albums;

    public static Fragment newInstance() {
        return new PictureSelectFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (Listener) context;
        settings = listener.getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_select, container, false);
        view.getLayoutParams().width = settings.width;
        view.getLayoutParams().height = settings.height;

        photoList = (RecyclerView) view.findViewById(R.id.recycler_picture_select);
        photoList.setLayoutManager(new GridLayoutManager(getContext(), settings.columnCount));
        // The grid is as wide as its columns, at the item size in pixels: 3 columns of 120 dp at a
        // density of 2 give 3 × 240 = 720 px.
        photoList.getLayoutParams().width = settings.columnCount * DensityUtils.dpToPx(getContext(), settings.itemSize);
        photoAdapter = new PhotoAdapter(getContext(), this, settings);
        photoList.setAdapter(photoAdapter);

        albumList = (ListView) view.findViewById(R.id.list_album_picture_select);
        albumAdapter = new ArrayAdapter<>(getContext(), R.layout.item_album);
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // albums is the list onAlbumsLoaded used to fill this list's items, so a click
                // position maps to the same folder.
                photoAdapter.setPhotos(albums.get(position).getFiles());
                albumList.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, so the adapters that onAlbumsLoaded fills are
        // already built.
        new AlbumLoader(this, getActivity()).loadAlbums();
    }

    @Override
    public void onAlbumsLoaded(List<MediaFolder> albums) {
        // The load can finish after the view is gone; the result is then dropped and albums keeps
        // its old value.
        if (getView() == null) {
            return;
        }
        this.albums = albums;
        albumAdapter.clear();
        for (MediaFolder folder : albums) {
            albumAdapter.add(String.format("%s (%d)", folder.getName(), folder.getFiles().size()));
        }
        // The first album is shown by default; an empty album list gives an empty grid.
        photoAdapter.setPhotos(albums.isEmpty() ? new ArrayList<MediaFile>() : albums.get(0).getFiles());
    }

    /**
     * Hands the chosen pictures to the host and starts a new selection.
     */
    public void selectPictures() {
        // The list is copied before clearSelection empties the host's list, so the host receives
        // the chosen files rather than a list that is now empty.
        List<MediaFile> files = new ArrayList<>(listener.getSelectedFiles());
        clearSelection();
        listener.onFilesConfirmed(files);
    }

    public void showAlbum() {
        // If no albums have arrived yet, another load starts. The list toggles either way and
        // fills when the load returns.
        if (albums == null) {
            new AlbumLoader(this, getActivity()).loadAlbums();
        }
        albumList.setVisibility(albumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemChecked(int position, MDCheckBox checkBox, SquaredView view) {
        toggle(position, checkBox, view);
    }

    @Override
    public void onItemUnchecked(int position, MDCheckBox checkBox, SquaredView view) {
        toggle(position, checkBox, view);
    }

    @Override
    public void onItemClick(int position, View view) {
        listener.onPathSelected(photoAdapter.getPhoto(position).getPath());
    }

    @Override
    public void onClear() {
        clearSelection();
    }

    private void toggle(int position, MDCheckBox checkBox, SquaredView shade) {
        MediaFile photo = photoAdapter.getPhoto(position);
        List<MediaFile> selected = listener.getSelectedFiles();
        // Unchecking always succeeds. In single mode, checking first clears the old pick, so at
        // most one stays. In multi mode, a full selection (9 of 9 with the default maxCount) shows
        // a toast and returns before any state or view changes.
        if (photo.isSelected()) {
            photo.setSelected(false);
            selected.remove(photo);
            listener.onFileDeselected(photo);
        } else {
            if (settings.singleMode) {
                clearSelection();
            } else if (selected.size() >= settings.maxCount) {
                Toast.makeText(getContext(), getString(R.string.picture_select_max, settings.maxCount),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            photo.setSelected(true);
            selected.add(photo);
            listener.onFileSelected(photo);
            listener.onPathSelected(photo.getPath());
        }
        // The check box and the shade are set from the file's flag after the change, so they match
        // it in both branches.
        checkBox.setChecked(photo.isSelected());
        if (settings.showShade) {
            shade.setVisibility(photo.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
        listener.onCountChanged(selected.size());
    }

    private void clearSelection() {
        List<MediaFile> selected = listener.getSelectedFiles();
        // Flags are reset before the list is cleared. The adapter then redraws every cell, so no
        // check mark outlives its selection.
        for (MediaFile file : selected) {
            file.setSelected(false);
        }
        selected.clear();
        photoAdapter.notifyDataSetChanged();
        listener.onCountChanged(0);
    }
}
