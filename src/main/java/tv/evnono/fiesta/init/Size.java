package tv.evnono.fiesta.init;

public final class Size {
    private final int width;
    private final int height;

    /**
     * Define the size of a rectangle
     * @param width rectangle width
     * @param height rectangle height
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return rectangle width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return rectangle heigth
     */
    public int getHeight() {
        return height;
    }

    /**
     * Equal when both width and height match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof Size) {
            Size that = (Size) obj;
            return (this.width == that.width) && (this.height == that.height);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // Prints as width x height, e.g. 1280x720.
        return width + "x" + height;
    }
}
