package game;

import java.util.Vector;

/**
 * Sets off the type 5 tiles that a blast reached, each as a blast of its own.
 */
final class MatchCheckThread extends java.lang.Thread {

    private final BoardScreen screen;
    private final Vector bombs;

    MatchCheckThread(BoardScreen screen, Vector bombs) {
        this.screen = screen;
        this.bombs = bombs;
    }

    public final void run() {
        // The chain goes off after 200 ms, while the first blast still vanishes (400 ms), so the
        // listed column slots still hold the same tiles.
        try {
            Thread.sleep(200L);
        } catch (InterruptedException ignored) {
        }
        for (int i = 0; i < bombs.size(); i++) {
            int[] at = (int[]) bombs.elementAt(i);
            BoardScreen.doFlashAround(screen, at[0], at[1]);
        }
    }
}
