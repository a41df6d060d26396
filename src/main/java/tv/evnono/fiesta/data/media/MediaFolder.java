/*
 * Groups MediaFile entries under a name and a position, with an optional parent entry. addFile
 * records each file twice, in a SparseArray keyed by the file's key and in an insertion-ordered
 * list. The two views stay aligned only while files come in through addFile; the setters swap
 * either collection on its own.
 */
package tv.evnono.fiesta.data.media;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder {
    private int position;
    private MediaFile parent;
    private String name;
    private SparseArray<MediaFile> filesByKey = new SparseArray<>();
    private List<MediaFile> files = new ArrayList<>();

    public MediaFolder(int position, String name, MediaFile mediaFile) {
        this.position = position;
        this.name = name;
        this.parent = mediaFile;
    }

    public void addFile(MediaFile mediaFile) {
        // A repeated key replaces the earlier entry in filesByKey while the list keeps both, so
        // the list can then hold more files than the key map.
        filesByKey.put(mediaFile.getKey(), mediaFile);
        files.add(mediaFile);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public MediaFile getParent() {
        return parent;
    }

    public void setParent(MediaFile parent) {
        this.parent = parent;
    }

    public SparseArray<MediaFile> getFilesByKey() {
        return filesByKey;
    }

    public void setFilesByKey(SparseArray<MediaFile> filesByKey) {
        this.filesByKey = filesByKey;
    }

    public List<MediaFile> getFiles() {
        return files;
    }

    public void setFiles(List<MediaFile> files) {
        this.files = files;
    }
}
