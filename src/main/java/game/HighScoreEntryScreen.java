/*
 * Lets the player type a name for a score that entered the table, one letter at a time. The name
 * starts as a single "A" each time the screen becomes current and is dropped on release. Keys edit
 * only the last letter. Confirming adds the trimmed name and score to the shared ScoreTable,
 * writes the table to the record store and switches to the high score screen.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Name entry for a score that made the table. UP and DOWN turn the last letter, RIGHT adds a
 * letter, LEFT takes one away, and FIRE or the left soft key stores the row and shows the table.
 */
public final class HighScoreEntryScreen extends ScreenBase {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
    private static final int MAX_LENGTH = 8;
    private final int score;
    private StringBuffer name;

    public HighScoreEntryScreen(GameContext context, int score) {
        super(context);
        this.score = score;
    }

    public final void initLayout() {
        super.initLayout();
        // The name is never empty, since LEFT stops at one letter.
        name = new StringBuffer("A");
    }

    public final void release() {
        name = null;
    }

    public final void paintScreen(Graphics graphics) {
        int width = ((Displayable) context).getWidth();
        int height = ((Displayable) context).getHeight();
        paintBackground(graphics);
        drawFrame(graphics);
        Resources.menuFont.drawText(graphics, 26, width / 2, margin, Graphics.TOP | Graphics.HCENTER);
        Resources.smallFont.drawString(graphics, Resources.getString(24) + " " + score, width / 2, height / 2 - Resources.menuFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        Resources.menuFont.drawString(graphics, name.toString(), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        // The letter being turned is underlined.
        int right = (width + Resources.menuFont.stringWidth(name.toString())) / 2;
        int letter = Resources.menuFont.stringWidth(name.toString().substring(name.length() - 1));
        graphics.setColor(0xffffff);
        graphics.fillRect(right - letter, height / 2 + Resources.menuFont.getHeight() + 1, letter, 2);
        Resources.smallFont.drawText(graphics, 5, 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void handleKey(int keyCode, boolean repeat) {
        int action = context.getGameAction(keyCode);
        int last = name.length() - 1;
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Letters wrap both ways. DOWN from 'A' gives -1, and adding the length first turns it
            // into 26, the space. UP from the space gives 27 % 27 = 0, which is 'A'.
            int index = LETTERS.indexOf(name.charAt(last)) + (action == Canvas.UP ? 1 : -1);
            name.setCharAt(last, LETTERS.charAt((index + LETTERS.length()) % LETTERS.length()));
        } else if (action == Canvas.RIGHT && name.length() < MAX_LENGTH) {
            name.append('A');
        } else if (action == Canvas.LEFT && name.length() > 1) {
            name.setLength(last);
        } else if ((action == Canvas.FIRE || action == -50) && !repeat) {
            context.setBusy(true);
            ScoreTable scores = ScoreTable.getInstance();
            // Trimming drops leading and trailing spaces, so a name made only of spaces is stored
            // empty.
            scores.add(name.toString().trim(), score);
            scores.save();
            context.setScreen(new HighScoreScreen(context));
            Resources.queueSound(1);
            context.setBusy(false);
        }
    }

    public final void onPause() {
        context.pause();
    }

    public final void onResume() {
        Resources.queueSound(1);
    }
}
