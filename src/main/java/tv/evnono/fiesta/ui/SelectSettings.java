/*
 * Holds the picker's options as public fields with defaults. The Builder sets them on one instance
 * and hands that instance out from build.
 */
package tv.evnono.fiesta.ui;

import android.view.ViewGroup;

/**
 * Options of the picture picker. Width and height are layout sizes (-1 match parent, -2 wrap
 * content); item size is in dp; the check boxes take the theme colour.
 */
public class SelectSettings {

    public boolean singleMode;
    public boolean showCamera;
    public boolean previewEnabled;
    /**
     * The shade over checked pictures is on by default; the builder has no setter for it, so only
     * a direct field write turns it off.
     */
    public boolean showShade = true;
    public int columnCount = 3;
    public int itemSize = 120;
    public int themeColor = 0xff3f51b5;
    public int checkBoxColor = 0xff3f51b5;
    public int width = ViewGroup.LayoutParams.MATCH_PARENT;
    public int height = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Upper bound on a multi-mode selection; the single-mode path in the picker never checks it.
     */
    public int maxCount = 9;

    public static class Builder {
        private final SelectSettings settings = new SelectSettings();

        public Builder setSingleMode(boolean singleMode) {
            settings.singleMode = singleMode;
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            settings.showCamera = showCamera;
            return this;
        }

        public Builder setPreviewEnabled(boolean previewEnabled) {
            settings.previewEnabled = previewEnabled;
            return this;
        }

        public Builder setColumnCount(int columnCount) {
            settings.columnCount = columnCount;
            return this;
        }

        public Builder setItemSize(int itemSize) {
            settings.itemSize = itemSize;
            return this;
        }

        /**
         * One setter colours both the theme and the check boxes.
         */
        public Builder setThemeColor(int themeColor) {
            settings.themeColor = themeColor;
            settings.checkBoxColor = themeColor;
            return this;
        }

        public Builder setWidth(int width) {
            settings.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            settings.height = height;
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            settings.maxCount = maxCount;
            return this;
        }

        /**
         * build returns the builder's own instance, so further setter calls on the same builder
         * still change settings already handed out.
         */
        public SelectSettings build() {
            return settings;
        }
    }
}
