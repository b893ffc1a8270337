package resizing;

/**
 * The size an image is to be resized to. A width or height of zero or less is left to the source
 * image (BitmapSizing.resolveTargetSize).
 */
public class ResizeOptions {
    private final int width;
    private final int height;

    public ResizeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
