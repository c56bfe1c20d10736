/*
 * The main menu lists five entries and, on a choice, opens the play, options or high score screen,
 * shows help, or ends the game. While help is open it replaces the menu's key handling and is
 * painted over the rows.
 */
package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu: play, help, options, high scores and exit. Help is shown over the rows until any
 * key is pressed.
 */
public final class GameScreen extends MenuScreen {

    private String[] helpLines;

    public GameScreen(GameContext context, int titleIndex, int selected) {
        super(context, titleIndex);
        items = new int[]{2, 0, 27, 25, 3};
        selectedIndex = selected;
    }

    public final void release() {
        helpLines = null;
    }

    public final void handleKey(int keyCode, boolean repeat) {
        // While help shows, no key reaches the menu. Only a fresh press closes it, so the repeats
        // of a held key leave it open.
        if (helpLines == null) {
            super.handleKey(keyCode, repeat);
        } else if (!repeat) {
            helpLines = null;
        }
    }

    protected final void onSelect(int index) {
        if (index == 1) {
            // Help is wrapped to the screen width less a margin on each side. It breaks at spaces
            // or tabs, and a '|' in the text always starts a new line.
            helpLines = Resources.smallFont.wrap(Resources.getString(1), ((Displayable) context).getWidth() - 2 * margin, " \t", '|');
            return;
        }
        if (index == 4) {
            context.destroy();
            return;
        }
        // Busy stops the canvas from painting or passing keys while the next screen is built and
        // its initLayout runs.
        context.setBusy(true);
        if (index == 0) {
            context.setScreen(new ChooseScreen(context));
        } else if (index == 2) {
            context.setScreen(new OptionsMenu(context, 0));
        } else {
            context.setScreen(new HighScoreScreen(context));
        }
        context.setBusy(false);
    }

    protected final void paintContent(Graphics graphics) {
        if (helpLines == null) {
            return;
        }
        context.shadeScreen(graphics);
        Resources.menuFont.drawText(graphics, 0, ((Displayable) context).getWidth() / 2, margin, Graphics.TOP | Graphics.HCENTER);
        int y = margin + 2 * Resources.menuFont.getHeight();
        for (int i = 0; i < helpLines.length; i++) {
            Resources.smallFont.drawString(graphics, helpLines[i], margin, y, Graphics.TOP | Graphics.LEFT);
            // Each line advances by five quarters of the font height, so a height of 8 gives 10
            // pixels.
            y += 5 * Resources.smallFont.getHeight() / 4;
        }
    }

    public final void onPause() {
        context.pause();
    }

    public final void onResume() {
        Resources.queueSound(1);
    }
}
