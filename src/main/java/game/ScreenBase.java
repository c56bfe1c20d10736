package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for screens that fill the background and draw the shared logo and the soft-key labels.
 */
public abstract class ScreenBase extends Screen {

    protected static Image logo;
    // Space kept between the screen's edge and its content.
    protected static final int margin = 8;

    public ScreenBase(GameContext context) {
        this.context = context;
    }

    /**
     * Loads the shared title art when no screen has it loaded.
     */
    public void initLayout() {
        if (logo == null) {
            logo = ImageLoader.load("/logo.png");
        }
    }

    /**
     * A white frame half the margin in from the screen's edge.
     */
    protected final void drawFrame(Graphics graphics) {
        int width = ((javax.microedition.lcdui.Displayable) context).getWidth();
        int height = ((javax.microedition.lcdui.Displayable) context).getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(margin / 2, margin / 2, width - margin - 1, height - margin - 1);
    }

    public final void paintBackground(Graphics graphics) {
        int width = ((javax.microedition.lcdui.Displayable) context).getWidth();
        int height = ((javax.microedition.lcdui.Displayable) context).getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(7689764);
        graphics.fillRect(0, 0, width, height);
        // The logo is drawn only when it loaded as a real image; the loader's empty and
        // placeholder images are skipped.
        if (logo != null && logo != ImageLoader.emptyImage && logo != ImageLoader.placeholderImage) {
            // The shift binds after the subtraction, so the logo is centred horizontally.
            graphics.drawImage(logo, width - logo.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void paintConfirmQuit(Graphics graphics) {
        BitmapFont font = Resources.menuFontLarge;
        // Texts 9 to 11 are stacked as one block that is centred vertically.
        int y = (((javax.microedition.lcdui.Displayable) context).getHeight() - font.getHeight() * 3) / 2;
        for (int i = 0; i < 3; i++) {
            font.drawText(graphics, i + 9, ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }

        // The key labels sit 1 px in from the bottom corners.
        Resources.smallFont.drawText(graphics, 7, 1, ((javax.microedition.lcdui.Displayable) context).getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        Resources.smallFont.drawText(graphics, 8, ((javax.microedition.lcdui.Displayable) context).getWidth() - 1, ((javax.microedition.lcdui.Displayable) context).getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
