/*
 * Holds one media file entry: an index, an integer key, a modification time and a path, with a
 * File built from that path. The path-taking constructor and setPath each rebuild the File, so
 * path and file stay in step as long as the path is changed only through setPath. Selected,
 * starred and locked are independent flags with plain setters, and selected can also be flipped in
 * place. Equality and hashing go by the File alone, so two entries with the same path are equal
 * whatever their keys or indexes.
 */
package tv.evnono.fiesta.data.media;

import java.io.File;

public class MediaFile {

    private int index;
    private int key;
    private long modifiedTime;
    private String path;
    /**
     * Null after the no-argument constructor (and so for StandardFile and TitledFile) until
     * setPath is called; getFileName, getUri and equals need it set.
     */
    private File file;
    private boolean selected, starred = false, locked = false;

    public MediaFile() {
    }

    public MediaFile(int index, int key, long modifiedTime, String path) {
        this.index = index;
        this.key = key;
        this.modifiedTime = modifiedTime;
        this.path = path;
        this.file = new File(this.path);
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.file = new File(this.path);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public static class StandardFile extends MediaFile {

    }

    /**
     * Its constructor runs the no-argument super constructor, so a TitledFile has no path or File
     * until setPath is called.
     */
    public static class TitledFile extends MediaFile {
        private final String title;

        public TitledFile(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }
    }


    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public String getUri() {
        return file.toURI().toString();
    }


    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // Any MediaFile subclass can match, so a TitledFile and a StandardFile with the same path
        // compare equal.
        return (o instanceof MediaFile) && (getFile().equals(((MediaFile) o).getFile()));
    }

    @Override
    public int hashCode() {
        return getFile() != null ? getFile().hashCode() : 0;
    }
}
