/*
 * Draws and drives a vertical menu whose entries are text indices in items. UP and DOWN move a
 * wrapping selection, and a FIRE press that is not a repeat passes the index to the subclass's
 * onSelect. paintScreen fills the background, spaces a title bar and the rows to the screen
 * height, and highlights the selected row with a bar and two animated stars. It then lets
 * paintContent draw and ends with two animated cups at the bottom corners. initLayout must run
 * before painting, since it sets the fonts and row height and loads the shared images.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends ScreenBase {

    /**
     * Text indices, one per row, filled in by subclasses.
     */
    protected int[] items;
    protected int selectedIndex;
    /**
     * A negative value leaves the title bar out.
     */
    private int titleIndex;
    private int rowHeight;
    private BitmapFont primaryFont;
    private BitmapFont secondaryFont;
    /**
     * Static, so each image loads once and every menu shares it.
     */
    protected static Image cupImage;
    protected static Image flamesImage;
    protected static Image starImage;

    public MenuScreen(GameContext context, int titleIndex) {
        this(context, titleIndex, 0);
    }

    private MenuScreen(GameContext context, int titleIndex, int extra) {
        super(context);
        this.titleIndex = titleIndex;
        selectedIndex = 0;
    }

    public void initLayout() {
        super.initLayout();
        primaryFont = Resources.menuFont;
        secondaryFont = Resources.menuFontLarge;
        if (cupImage == null) {
            cupImage = ImageLoader.load("/cup.png");
        }
        if (flamesImage == null) {
            flamesImage = ImageLoader.load("/flames.png");
        }
        if (starImage == null) {
            starImage = ImageLoader.load("/menu_star.png");
        }
        // Rows are as tall as the slide bar image drawn behind them.
        rowHeight = Resources.slideBarImage.getHeight();
    }

    public void update() {
    }

    public void handleKey(int keyCode, boolean repeat) {
        int gameAction = context.getGameAction(keyCode);
        // With four items, UP at index 0 gives (0 - 1 + 4) % 4 = 3.
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            // UP steps back and DOWN steps forward. Adding items.length before % keeps the
            // result non-negative, so index 0 wraps to the last item.
            selectedIndex = (selectedIndex + (gameAction == Canvas.DOWN ? 1 : -1) + items.length) % items.length;
        } else if (gameAction == Canvas.FIRE && !repeat) {
            // Repeated FIRE events are ignored, so holding the key selects once.
            onSelect(selectedIndex);
        }
    }

    public void paintScreen(Graphics graphics) {
        long now = context.getFrameStartTime();

        paintBackground(graphics);

        // The spare height left after the item and title rows is split in thirds: one above the
        // title, one between the title and the first row, and one left below. For a 320 px screen,
        // 4 items and 30 px rows, spacing is (320 - 150) / 3 = 56, so the title sits at 56 and the
        // rows at 142, 172, 202 and 232.
        int spacing = (((javax.microedition.lcdui.Displayable) context).getHeight() - (items.length + 1) * rowHeight) / 3;
        int startY = spacing;
        // Centres the text in its row; the bar is drawn this many pixels higher than the text.
        int offset = (rowHeight - primaryFont.getHeight()) / 2;

        if (titleIndex >= 0) {
            graphics.drawImage(Resources.slideBarImage, ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, startY - offset, Graphics.TOP | Graphics.HCENTER);
            primaryFont.drawText(graphics, titleIndex, ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, startY, Graphics.TOP | Graphics.HCENTER);
        }

        int rowY = startY + (rowHeight + spacing);

        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                // starImage holds 8 frames side by side, and the frame changes every 104 ms, so
                // one cycle takes 832 ms.
                int starFrame = (int) ((now / 104L) % 8L);

                graphics.drawImage(Resources.slideBarImage, ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, rowY - offset, Graphics.TOP | Graphics.HCENTER);
                primaryFont.drawText(graphics, items[i], ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, rowY, Graphics.TOP | Graphics.HCENTER);

                if (starImage != null) {
                    int textWidth = primaryFont.stringWidth(Resources.getString(items[i]));
                    // The left star starts two frame widths before the text, leaving a one-frame
                    // gap; the right star starts one frame width after the text ends, so both gaps
                    // match.
                    int starLeftX = (((javax.microedition.lcdui.Displayable) context).getWidth() - textWidth) / 2 - starImage.getWidth() / 4;
                    int starY = rowY + (primaryFont.getHeight() - starImage.getHeight()) / 2;

                    // The clip shows a single frame, and shifting the sheet left by starFrame
                    // frame widths brings that frame under it.
                    graphics.setClip(starLeftX, starY, starImage.getWidth() / 8, starImage.getHeight());
                    graphics.drawImage(starImage, starLeftX - starFrame * (starImage.getWidth() / 8), starY, Graphics.TOP | Graphics.LEFT);

                    int starRightX = (((javax.microedition.lcdui.Displayable) context).getWidth() + textWidth) / 2 + starImage.getWidth() / 8;

                    graphics.setClip(starRightX, starY, starImage.getWidth() / 8, starImage.getHeight());
                    graphics.drawImage(starImage, starRightX - starFrame * (starImage.getWidth() / 8), starY, Graphics.TOP | Graphics.LEFT);
                    // Restoring the full clip lets the following rows draw.
                    graphics.setClip(0, 0, ((javax.microedition.lcdui.Displayable) context).getWidth(), ((javax.microedition.lcdui.Displayable) context).getHeight());
                }
            } else {
                secondaryFont.drawText(graphics, items[i], ((javax.microedition.lcdui.Displayable) context).getWidth() / 2, rowY, Graphics.TOP | Graphics.HCENTER);
            }
            rowY += rowHeight;
        }

        paintContent(graphics);

        if (cupImage != null) {
            // flamesImage has 4 frames across and two rows; the frame changes every 208 ms.
            int flameFrame = (int) ((now / 208L) % 4L);
            // cupImage holds two halves side by side. The left cup shows the left half, and the
            // right cup draws the sheet shifted left by half its width to show the right half.
            int cupX = cupImage.getWidth() / 3;
            int cupY = ((javax.microedition.lcdui.Displayable) context).getHeight() - 2 * cupImage.getHeight();

            graphics.setClip(cupX, cupY, cupImage.getWidth() / 2, cupImage.getHeight());
            graphics.drawImage(cupImage, cupX, cupY, Graphics.TOP | Graphics.LEFT);

            // The left flame's right edge lines up with the left cup's right edge, and it uses the
            // top row of flamesImage.
            int flameX = cupX + cupImage.getWidth() / 2 - flamesImage.getWidth() / 4;
            int flameY = cupY - flamesImage.getHeight() / 2;

            graphics.setClip(flameX, flameY, flamesImage.getWidth() / 4, flamesImage.getHeight() / 2);
            graphics.drawImage(flamesImage, flameX - flameFrame * (flamesImage.getWidth() / 4), flameY, Graphics.TOP | Graphics.LEFT);

            int rightCupX = ((javax.microedition.lcdui.Displayable) context).getWidth() - cupImage.getWidth() / 3 - cupImage.getWidth() / 2;
            int rightCupY = ((javax.microedition.lcdui.Displayable) context).getHeight() - 2 * cupImage.getHeight();

            graphics.setClip(rightCupX, rightCupY, cupImage.getWidth() / 2, cupImage.getHeight());
            graphics.drawImage(cupImage, rightCupX - cupImage.getWidth() / 2, rightCupY, Graphics.TOP | Graphics.LEFT);

            int rightFlameY = rightCupY - flamesImage.getHeight() / 2;

            graphics.setClip(rightCupX, rightFlameY, flamesImage.getWidth() / 4, flamesImage.getHeight() / 2);
            // Drawing half the image height higher shows the bottom row of flamesImage; this flame
            // starts at the right cup's left edge, mirroring the left one.
            graphics.drawImage(flamesImage, rightCupX - flameFrame * (flamesImage.getWidth() / 4), rightFlameY - flamesImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Hook for content drawn over the rows and under the cups; a menu without any draws nothing.
     */
    protected void paintContent(Graphics graphics) {
    }

    /**
     * Called with the selected row's index when FIRE is pressed.
     */
    protected abstract void onSelect(int index);
}
