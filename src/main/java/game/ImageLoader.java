package game;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar. A file that can't be read gives placeholderImage instead of an
 * exception, so callers can tell it from a real image.
 */
final class ImageLoader {

    // An image of nothing, which screens skip like the placeholder.
    public static final Image emptyImage = Image.createImage(1, 1);
    public static final Image placeholderImage = Image.createImage(1, 1);

    public static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (Throwable e) {
            return placeholderImage;
        }
    }

    /**
     * Loads prefix + n + ".png": "/bkg_", 3 gives "/bkg_3.png".
     */
    public static Image loadNumberedImage(String prefix, int n) {
        return load(new StringBuffer().append(prefix).append(n).append(".png").toString());
    }
}
