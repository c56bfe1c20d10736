/*
 * Runs the head-selection screen: three heads sit on rings in three slots, with the selected one
 * in slot 0 inside a blinking ring. Left and right keys rotate the heads with a short sliding
 * animation. initLayout must run before any paint, because it loads the ring, arrow, star and head
 * sprite sheets and computes the slot positions that paintScreen and drawRing read. handleKey sets
 * selected, direction and animFrames, and paintScreen counts animFrames down once per frame. Under
 * the rings, two rows of four stars show the speed and power values in counts for the selected
 * head, and action 8 or -50 builds a Board from that selection.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChooseScreen extends ScreenBase {
    /**
     * Star counts out of four for each selection: index 0 goes to the power row and index 1 to the
     * speed row, so selection 0 shows power 4 and speed 2.
     */
    private final int[][] counts = {{4, 2}, {2, 4}, {3, 3}};
    private Image           starImage;
    private Image           ringImage;
    private Image           arrowImage;
    private Image           headImage;
    private long            startTime;
    private int             topY;
    private int             bottomY;
    private int             selected;
    private int             direction;
    private int             animFrames;
    /**
     * Number of frames a rotation slide lasts; handleKey resets animFrames to this value.
     */
    private               int     animLength = 5;
    /**
     * Centre point of each of the three slots as {x, y}, filled by initLayout; slot 0 holds the
     * selected head.
     */
    private int[][] slotPositions = new int[3][2];

    public ChooseScreen(GameContext context) {
        super(context);
    }

    @Override
    public final void paintScreen(Graphics graphics) {
        long now = this.context.getFrameStartTime();
        // Nothing is drawn while logo is null. handleKey clears logo before it drops starImage and
        // headImage, so a paint during that switch returns here instead of reading the cleared
        // images.
        if (ScreenBase.logo == null) {
            return;
        }
        this.paintBackground(graphics);
        this.drawFrame(graphics);
        
        Resources.smallFont.drawText(graphics, 12, 1, ((Displayable) this.context).getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        Resources.smallFont.drawText(graphics, 4, ((Displayable) this.context).getWidth() - 1, ((Displayable) this.context).getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);

        // The two side slots show the other heads: with selected 0, slot 1 shows head 2 and slot 2
        // shows head 1, since (0 + 4) % 3 = 1. Ring variant 2 selects the right half of the ring
        // image.
        this.drawRing(graphics, 1, (this.selected + 2) % 3, 2);
        this.drawRing(graphics, 2, (this.selected + 4) % 3, 2);
        // The selected ring flashes: it uses variant 0 for the first 600 ms of every 2000 ms cycle
        // after startTime, and variant 1 for the rest.
        this.drawRing(graphics, 0, this.selected, (now - this.startTime) % 2000L < 600L ? 0 : 1);

        // The decrement comes after the rings are drawn, so the first paint after a key press uses
        // the full animLength. The counter keeps falling below zero, and drawRing treats any value
        // of zero or less as no slide.
        --this.animFrames;
        graphics.setClip(0, 0, ((Displayable) this.context).getWidth(), ((Displayable) this.context).getHeight());
        Resources.menuFont.drawText(graphics, 12, ((Displayable) this.context).getWidth() / 2, margin, Graphics.TOP | Graphics.HCENTER);
        Resources.menuFont.drawText(graphics, 13, ((Displayable) this.context).getWidth() / 2, margin + Resources.menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        // The arrow image holds the left arrow in its top half and the right arrow in its bottom half
        int xLeftArrow = (((Displayable) this.context).getWidth() >> 1) - (this.ringImage.getWidth() >> 2) - margin - this.arrowImage.getWidth();
        // The left arrow sits one margin left of the selected ring. One ring frame is half the
        // ring image width, so ringImage.getWidth() >> 2 is half a frame. The arrow frame is half
        // the arrow image height, so subtracting a quarter of that height centres the arrow on
        // slot 0's y.
        int yArrow = this.slotPositions[0][1] - (this.arrowImage.getHeight() >> 2);
        graphics.setClip(xLeftArrow, yArrow, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2);
        graphics.drawImage(this.arrowImage, xLeftArrow, yArrow, Graphics.TOP | Graphics.LEFT);
        // Mirrors the left arrow's x about the screen centre; drawing the image half its height
        // higher puts the bottom half inside the clip.
        int xRightArrow = ((Displayable) this.context).getWidth() - xLeftArrow - this.arrowImage.getWidth();
        graphics.setClip(xRightArrow, yArrow, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2);
        graphics.drawImage(this.arrowImage, xRightArrow, yArrow - this.arrowImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        // The speed row sits one small-font line above starsBaseY and the power row starts at it.
        // Both labels end at labelX, and their stars start one pixel to its right.
        int starsBaseY = ((Displayable) this.context).getHeight() - margin - (this.arrowImage.getHeight() + Resources.smallFont.getHeight()) / 2;
        int speedStars = this.counts[this.selected][1];
        int powerStars = this.counts[this.selected][0];
        int labelX = (((Displayable) this.context).getWidth() >> 1) - 1;
        int speedY = starsBaseY - Resources.smallFont.getHeight();
        graphics.setClip(0, 0, ((Displayable) this.context).getWidth(), ((Displayable) this.context).getHeight());
        Resources.smallFont.drawText(graphics, 15, labelX, speedY, Graphics.TOP | Graphics.RIGHT);
        int speedStarX = labelX + 1;

        // Filled stars come from the top half of the star image, empty ones from the bottom half
        int i;
        for (i = 0; i < speedStars; ++i) {
            graphics.setClip(speedStarX, speedY, this.starImage.getWidth(), this.starImage.getHeight() / 2);
            graphics.drawImage(this.starImage, speedStarX, speedY, Graphics.TOP | Graphics.LEFT);
            speedStarX += this.starImage.getWidth();
        }

        // Pads the speed row to four stars with empty ones; for selection 0 it draws 2 filled
        // stars, then 2 empty.
        for (i = 0; i < 4 - speedStars; ++i) {
            graphics.setClip(speedStarX, speedY, this.starImage.getWidth(), this.starImage.getHeight() / 2);
            graphics.drawImage(this.starImage, speedStarX, speedY - this.starImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            speedStarX += this.starImage.getWidth();
        }

        int powerY = speedY + Resources.smallFont.getHeight();
        graphics.setClip(0, 0, ((Displayable) this.context).getWidth(), ((Displayable) this.context).getHeight());
        Resources.smallFont.drawText(graphics, 14, labelX, powerY, Graphics.TOP | Graphics.RIGHT);
        int powerStarX = labelX + 1;

        int i1;
        for (i1 = 0; i1 < powerStars; ++i1) {
            graphics.setClip(powerStarX, powerY, this.starImage.getWidth(), this.starImage.getHeight() / 2);
            graphics.drawImage(this.starImage, powerStarX, powerY, Graphics.TOP | Graphics.LEFT);
            powerStarX += this.starImage.getWidth();
        }

        // Does the same padding for the power row; for selection 2 it draws 3 filled stars and 1
        // empty.
        for (i1 = 0; i1 < 4 - powerStars; ++i1) {
            graphics.setClip(powerStarX, powerY, this.starImage.getWidth(), this.starImage.getHeight() / 2);
            graphics.drawImage(this.starImage, powerStarX, powerY - this.starImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            powerStarX += this.starImage.getWidth();
        }

    }

    public final void handleKey(int keyCode, boolean isRepeat) {
        int action = this.context.getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // Restarts the blink cycle, so the newly selected ring starts in variant 0.
            this.startTime = this.context.getLastInputTime();
            this.direction = action == Canvas.RIGHT ? 1 : -1;
            // RIGHT moves the selection down by one modulo 3, and LEFT moves it up. From 0, RIGHT
            // gives (0 - 1 + 3) % 3 = 2, the head that was in slot 1; drawRing then slides it from
            // slot 1 into slot 0.
            this.selected = (this.selected - this.direction + 3) % 3;
            this.animFrames = this.animLength;
            Resources.queueSound(7);
        } else if (!isRepeat) {
            // Action 8 or -50 starts play with the selected head, and -51 opens a GameScreen
            // instead; any other non-repeated action is ignored.
            if (action != 8 && action != -50) {
                if (action == -51) {
                    // setBusy is set true before the screen switch and false after it.
                    this.context.setBusy(true);
                    this.context.setScreen(new GameScreen(this.context, -1, 0));
                    Resources.queueSound(1);
                    this.context.setBusy(false);
                }

            } else {
                this.context.setBusy(true);
                // logo is cleared first so paintScreen stops drawing at once. The images are then
                // dropped and garbage is collected before GameSetup.prepare and the Board are
                // built.
                ScreenBase.logo = null;
                this.starImage = null;
                this.headImage = null;
                System.gc();
                GameSetup.prepare();
                Session session = new Session();
                // The Board receives the selection index, from 0 to 2, the same index used for
                // counts.
                session.setBoard(new Board(this.context, this.selected));
                System.gc();
                BoardScreen boardScreen = new BoardScreen(this.context, session);
                this.context.setScreen(boardScreen);
                this.context.setBusy(false);
            }
        }
    }

    /**
     * Loads all four sprite sheets and places the slots between topY, just under the two title
     * lines, and bottomY, just above the star rows. Example: topY 40 and bottomY 140 put slot 0 at
     * y 70, and slots 1 and 2 at y 110, at a quarter and three quarters of the width.
     */
    public final void initLayout() {
        this.ringImage = ImageLoader.load("/choose_ring.png");
        this.arrowImage = ImageLoader.load("/choose_arrows.png");
        this.starImage = ImageLoader.load("/choose_stars.png");
        this.headImage = ImageLoader.load("/choose_head.png");
        this.startTime = System.currentTimeMillis();
        this.topY = margin + (Resources.menuFont.getHeight() << 1);
        this.bottomY = ((Displayable) this.context).getHeight() - margin - this.arrowImage.getHeight() / 2 - Resources.smallFont.getHeight() - Resources.smallFont.getHeight() / 2;
        this.slotPositions[0][0] = ((Displayable) this.context).getWidth() >> 1;
        this.slotPositions[0][1] = this.topY + 3 * (this.bottomY - this.topY) / 10;
        this.slotPositions[1][0] = ((Displayable) this.context).getWidth() >> 2;
        this.slotPositions[1][1] = this.topY + 7 * (this.bottomY - this.topY) / 10;
        this.slotPositions[2][0] = this.slotPositions[0][0] + this.slotPositions[1][0];
        this.slotPositions[2][1] = this.slotPositions[1][1];
    }

    /**
     * Drops the sprite sheets for collection and resets the blink timer. initLayout must run again
     * before the next paint, because paintScreen and drawRing read these images directly.
     */
    public final void release() {
        this.ringImage = null;
        this.arrowImage = null;
        this.starImage = null;
        this.headImage = null;
        System.gc();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The ring image holds two frames side by side: variant 2 takes the right frame, any other
     * value the left. The head image is a 3 by 3 grid read at column ringVariant and row
     * headVariant. Each frame is shown through a clip one frame in size, centred on the slot.
     */
    private void drawRing(Graphics graphics, int slot, int headVariant, int ringVariant) {
        int x = this.slotPositions[slot][0];
        int y = this.slotPositions[slot][1];
        // While sliding, a ring starts at the neighbouring slot in direction and moves back to its
        // own slot as animFrames falls. Example: slot 0, direction 1 and animFrames 5 give x = W/2
        // + (W/4 - W/2) * 5 / 5 = W/4, which is slot 1's x.
        if (this.animFrames > 0) {
            int nextSlot = (slot + this.direction + 3) % 3;
            x += (this.slotPositions[nextSlot][0] - this.slotPositions[slot][0]) * this.animFrames / this.animLength;
            y += (this.slotPositions[nextSlot][1] - this.slotPositions[slot][1]) * this.animFrames / this.animLength;
        }

        int ringWidth = this.ringImage.getWidth() >> 1;
        int ringHeight = this.ringImage.getHeight();
        int ringX = x - (ringWidth >> 1);
        int ringY = y - (ringHeight >> 1);
        graphics.setClip(ringX, ringY, ringWidth, ringHeight);
        graphics.drawImage(this.ringImage, ringX - (ringVariant == 2 ? ringWidth : 0), ringY, Graphics.TOP | Graphics.LEFT);
        int headWidth = this.headImage.getWidth() / 3;
        int headHeight = this.headImage.getHeight() / 3;
        int headX = x - (headWidth >> 1);
        int headY = y - (headHeight >> 1);
        graphics.setClip(headX, headY, headWidth, headHeight);
        graphics.drawImage(this.headImage, headX - ringVariant * headWidth, headY - headVariant * headHeight, Graphics.TOP | Graphics.LEFT);
    }

    public final void onPause() {
    }

    public final void onResume() {
    }
}
