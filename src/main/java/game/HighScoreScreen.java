/*
 * Shows the high-score table as a centred column of ranked "name score" rows under a title.
 * initLayout builds the row strings and rank labels from ScoreTable and measures the column width,
 * so it must run before paintScreen. release drops those strings. A fresh FIRE or -51 action
 * switches to a GameScreen.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends ScreenBase {
    private String   rankPrefix;
    private String[] entryTexts;
    private String[] rankLabels;
    private int      rowHeight;
    private int      columnWidth;

    public HighScoreScreen(GameContext context) {
        super(context);
    }

    @Override
    public final void initLayout() {
        super.initLayout();
        // Rows are spaced a quarter font height apart, so a 12 px font gives 15 px rows.
        this.rowHeight = 5 * Resources.smallFont.getHeight() / 4;
        // Serves as the width reference for rank labels; it is as wide as the longest two-digit
        // label, so every row reserves the same space before its entry.
        this.rankPrefix = "10. ";
        ScoreTable scoreTable = ScoreTable.getInstance();
        this.entryTexts = new String[scoreTable.getCount()];

        for (int i = 0; i < this.entryTexts.length; ++i) {
            this.entryTexts[i] = new StringBuffer().append(scoreTable.getName(i)).append(" ").append(scoreTable.getScoreAt(i)).toString();
        }

        this.rankLabels = new String[this.entryTexts.length];

        for (int i = 0; i < this.entryTexts.length; ++i) {
            this.rankLabels[i] = new StringBuffer().append(i + 1).append(". ").toString();
            // The column width is the widest prefix-plus-entry row. The field is not reset here,
            // so it keeps the largest width from any earlier initLayout call.
            this.columnWidth = Math.max(this.columnWidth, Resources.smallFont.stringWidth(this.rankPrefix) + Resources.smallFont.stringWidth(this.entryTexts[i]));
        }

    }

    @Override
    public final void release() {
        this.rankPrefix = null;
        this.entryTexts = null;
        this.rankLabels = null;
    }

    @Override
    public final void paintScreen(Graphics graphics) {
        this.paintBackground(graphics);
        this.drawFrame(graphics);
        Resources.smallFont.drawText(graphics, 4, ((Displayable) this.context).getWidth() - 1, ((Displayable) this.context).getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        Resources.menuFont.drawText(graphics, 25, ((Displayable) this.context).getWidth() / 2, margin, Graphics.TOP | Graphics.HCENTER);
        // Centres the column: with a 176 px screen and columnWidth 100, x is 38, and labelX is 38
        // plus the width of "10. ".
        int x = (((Displayable) this.context).getWidth() - this.columnWidth) / 2;
        int labelX = x + Resources.smallFont.stringWidth(this.rankPrefix);
        int y = margin + (Resources.menuFont.getHeight() << 1);

        // Rank labels are right-aligned and entries left-aligned on the same column
        for (int i = 0; i < this.entryTexts.length; ++i) {
            Resources.smallFont.drawString(graphics, this.rankLabels[i], labelX, y, Graphics.TOP | Graphics.RIGHT);
            Resources.smallFont.drawString(graphics, this.entryTexts[i], labelX, y, Graphics.TOP | Graphics.LEFT);
            y += this.rowHeight;
        }

    }

    public final void handleKey(int keyCode, boolean isRepeat) {
        int action = this.context.getGameAction(keyCode);
        if (action == Canvas.FIRE || action == -51) {
            // Repeats are ignored, so a held key switches screens only once.
            if (!isRepeat) {
                this.context.setBusy(true);
                this.context.setScreen(new GameScreen(this.context, -1, 3));
                this.context.setBusy(false);
            }

        }
    }

    public final void onPause() {
        // Pausing this screen pauses the whole context, and resuming queues sound 1.
        this.context.pause();
    }

    public final void onResume() {
        Resources.queueSound(1);
    }
}
