package game;

import javax.microedition.lcdui.Displayable;

/**
 * Background thread that drives a level's timers through BoardScreen's static accessors. It polls
 * every 200 ms until the level stops running or the remaining time reaches 0.
 */
final class SpawnThread extends java.lang.Thread {

    private final BoardScreen owner;

    SpawnThread(BoardScreen screen) {
        owner = screen;
    }

    public final void run() {
        BoardScreen.setSpawnCounter(owner, BoardScreen.nextSpawnDelay(owner));
        BoardScreen.setSpawnClock(owner, BoardScreen.getSpawnClock(owner));
        BoardScreen.startAnim(owner, true);
        BoardScreen.setLastTime(owner, 0L);
        BoardScreen.levelTableCopy(owner);

        // advance the level timers every 200 ms while the level is running
        while (BoardScreen.isRunning(owner) && BoardScreen.getRemaining(owner) > 0) {
            if (BoardScreen.isPaused(owner)) {
                BoardScreen.setLastTime(owner, BoardScreen.getClock(owner).getFrameStartTime());
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

            long now = BoardScreen.getTimer(owner).getFrameStartTime();
            // Measured from the start time to the latest frame start, which is stamped only when a
            // frame begins.
            int elapsed = (int) (now - BoardScreen.getStartTime(owner));

            if (!BoardScreen.isLocked(owner)) {
                if (BoardScreen.startAnim(owner, elapsed > 0)) {
                    if (BoardScreen.getDropCounter(owner) <= 0) {
                        BoardScreen.recordDrop(owner, elapsed);
                        // The drop delay is twice the elapsed time while the column index is still
                        // inside the column times table, and equal to it afterwards.
                        BoardScreen.setDropDelay(owner, elapsed * (BoardScreen.getColumnIndex(owner) < BoardScreen.getColumnTimes(owner).length ? 2 : 1));
                        // Clamped at 0 because the loop ends on a value of 0 or less, but the
                        // finish block below runs only on exactly 0.
                        BoardScreen.setRemaining(owner, Math.max(0, BoardScreen.getRemaining(owner) - elapsed));

                        if (BoardScreen.getSpawnCounter(owner) <= 0) {
                            // x lies in [minX, maxX + boardWidth/2). The outer abs covers
                            // Math.abs(Integer.MIN_VALUE), which stays negative. The range must be
                            // positive, or % throws. For example, minX 10, maxX 100 and board
                            // width 40 give 10 to 129.
                            int spawnX = BoardScreen.getMinX(owner) + Math.abs(Math.abs(Rng.random.nextInt()) % (BoardScreen.getMaxX(owner) + BoardScreen.getBoard(owner).getWidth() / 2 - BoardScreen.getMinX(owner)));
                            // The rocket starts at the canvas bottom edge. Column 2 of the level
                            // row is its speed in ms per pixel.
                            BoardScreen.getFallingSprites(owner).addElement(new Rocket(BoardScreen.getGameContext(owner), spawnX, ((Displayable) BoardScreen.getBoardCanvas(owner)).getHeight(), BoardScreen.getLevelTable()[BoardScreen.getSpawnIndex(owner)][2]));
                            BoardScreen.setSpawnCounter(owner, BoardScreen.nextSpawnDelay(owner));
                        }

                        if (BoardScreen.getSpawnTimer(owner) <= 0) {
                            // The level advances only once no falling sprites or effects remain;
                            // otherwise a penalty of twice the elapsed time is set.
                            if (!BoardScreen.hasFallingSprites(owner) && !BoardScreen.hasEffects(owner)) {
                                BoardScreen.advanceLevel(owner);
                                BoardScreen.setSpawnClock(owner, BoardScreen.getSpawnClock(owner));
                            } else {
                                BoardScreen.setPenalty(owner, elapsed * 2);
                            }
                        }
                    } else {
                        BoardScreen.addElapsed(owner, elapsed);
                    }

                    if (BoardScreen.getBonusTimer(owner) > 0) {
                        BoardScreen.setCooldown(owner, Math.max(0, BoardScreen.getBonusCooldown(owner) - elapsed));

                        if (BoardScreen.getBonusCooldown(owner) == 0 && BoardScreen.getBonusCount(owner) > 0) {
                            BoardScreen.setCooldown(owner, 100);
                        }
                    }
                }
            } else {
                BoardScreen.startAnim(owner, true);
            }
        }

        BoardScreen.resetCounter(owner, 0);
        BoardScreen.resetLock(owner, 0);

        // Reached only when time ran out, not when running stopped. It records the end, finishes
        // the level and clears sprites and effects.
        if (BoardScreen.getRemaining(owner) == 0) {
            BoardScreen.setFinished(owner, true);
            BoardScreen.setEndTime(owner, System.currentTimeMillis());
            BoardScreen.finishLevel(owner);
            BoardScreen.getFallingSprites(owner).removeAllElements();
            BoardScreen.getEffects(owner).removeAllElements();
        }

        BoardScreen.setLastDelta(owner, 0L);
        // Cleared last, after all end-of-level cleanup.
        BoardScreen.setThreadActive(owner, false);
    }
}
