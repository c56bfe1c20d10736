package game;

/**
 * Runs after the board was hit or overflowed. Once the clear has played it stops the level thread
 * and, with a life left, takes it and resets the board, so the level starts again with its intro.
 * With none left the game-over screen stays.
 */
final class IntroThread extends java.lang.Thread {

    private final BoardScreen screen;

    IntroThread(BoardScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        // The clear's vanish lasts 400 ms.
        try {
            Thread.sleep(600L);
        } catch (InterruptedException ignored) {
        }
        synchronized (IntroThread.class) {
            // A second hit during the same clear finds the level stopped and takes no life.
            if (!BoardScreen.isStarted(screen)) {
                return;
            }
            BoardScreen.setStarted(screen, false);
            if (BoardScreen.getLives(screen) > 0) {
                BoardScreen.decrementLives(screen);
                BoardScreen.doResetBoard(screen);
            }
        }
    }
}
