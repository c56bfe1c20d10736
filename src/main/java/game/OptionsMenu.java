/*
 * Options menu with four rows: music mode, language, vibration, and a last row that saves and
 * opens a GameScreen. Each change is applied, the labels are rebuilt and the settings are saved
 * through ScoreTable.
 */
package game;

import javax.microedition.lcdui.Display;

public final class OptionsMenu extends MenuScreen {

    public OptionsMenu(GameContext context, int levelIndex) {
        super(context, 27);
        ScoreTable.getInstance();
        buildItems();
    }

    public final void initLayout() {
        super.initLayout();
    }

    public final void update() {
        super.update();
    }

    private void buildItems() {
        // The first label is text 32, 33 or 34 for music modes 0 to 2.
        items = new int[]{32 + Resources.getMusicMode(), 28, Resources.isVibrateEnabled() ? 30 : 31, 4};
    }

    protected final void onSelect(int index) {
        if (index == 0) {
            // Cycles 0, 1, 2, 0; mode 0 then queues a stop, and other modes queue the looping
            // sound 1.
            Resources.setMusicMode((Resources.getMusicMode() + 1) % 3);
            buildItems();
            ScoreTable.getInstance().save();
            Resources.queueSound(Resources.getMusicMode() == 0 ? -1 : 1);
        } else if (index == 1) {
            // Past the last language, loadLanguage falls back to 0, so this cycles.
            Resources.setLanguage(Resources.getLanguage() + 1);
            buildItems();
            ScoreTable.getInstance().save();
        } else if (index == 2) {
            Resources.setVibrateEnabled(!Resources.isVibrateEnabled());
            buildItems();
            ScoreTable.getInstance().save();
            if (Resources.isVibrateEnabled()) {
                Display.getDisplay(context.getApp()).vibrate(200);
            }
        } else {
            context.setBusy(true);
            ScoreTable.getInstance().save();
            context.setScreen(new GameScreen(context, -1, 2));
            context.setBusy(false);
        }
    }

    public final void onPause() {
        context.pause();
    }

    public final void onResume() {
        // In music mode 0 playSound starts nothing, so this stays silent.
        Resources.queueSound(1);
    }
}
