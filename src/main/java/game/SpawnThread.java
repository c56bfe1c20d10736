/*
 * Background thread that runs one level's timers for a BoardScreen. About every 200 ms it measures
 * time on the game's frame clock and counts down the rocket spawn delay, the new-row delay, the
 * level time, any freeze and the combo timer, spawning rockets and rows when their delays run out.
 * It stops when the screen is no longer started or the time runs out. On timeout it marks the
 * level cleared, saves, and clears rockets and effects.
 */
package game;

import javax.microedition.lcdui.Displayable;

final class SpawnThread extends java.lang.Thread {

    private final BoardScreen owner;

    SpawnThread(BoardScreen screen) {
        owner = screen;
    }

    public final void run() {
        // Initial delays are set and matches checked once, before the first tick.
        BoardScreen.setRocketDelay(owner, BoardScreen.randomRocketDelay(owner));
        BoardScreen.setRowDelay(owner, BoardScreen.levelRowDelay(owner));
        BoardScreen.setTicked(owner, true);
        BoardScreen.setLastTickTime(owner, 0L);
        BoardScreen.doCheckMatches(owner);

        // advance the level timers every 200 ms while the level is running
        while (BoardScreen.isStarted(owner) && BoardScreen.getTimeLeft(owner) > 0) {
            if (BoardScreen.isTicked(owner)) {
                // lastTickTime only moves after a counted tick, so after a skipped tick the next
                // elapsed covers both intervals. While the menu is open, ticked is set true, so
                // this refreshes the base and menu time is never counted.
                BoardScreen.setLastTickTime(owner, BoardScreen.getContext(owner).getFrameStartTime());
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

            long now = BoardScreen.getContext(owner).getFrameStartTime();
            // Measured on the frame clock, so if no frame is drawn, elapsed stays 0 and the tick
            // is skipped.
            int elapsed = (int) (now - BoardScreen.getLastTickTime(owner));

            if (!BoardScreen.isMenuOpen(owner)) {
                if (BoardScreen.setTicked(owner, elapsed > 0)) {
                    // A running freeze suspends the rocket, row and level timers; only its own
                    // time counts down.
                    if (BoardScreen.getFreezeTime(owner) <= 0) {
                        BoardScreen.reduceRocketDelay(owner, elapsed);
                        // The row delay counts down by twice the elapsed time while the board holds
                        // fewer tiles than it has columns, and by the elapsed time afterwards.
                        BoardScreen.reduceRowDelay(owner, elapsed * (BoardScreen.getTotalTiles(owner) < BoardScreen.getColumns(owner).length ? 2 : 1));
                        BoardScreen.setTimeLeft(owner, Math.max(0, BoardScreen.getTimeLeft(owner) - elapsed));

                        if (BoardScreen.getRocketDelay(owner) <= 0) {
                            // x falls between the left column's x and the right column's x plus
                            // half the board width; the rocket starts at the screen's bottom edge
                            // with the level table's speed.
                            int spawnX = BoardScreen.getLeftColumnX(owner) + Math.abs(Math.abs(Rng.random.nextInt()) % (BoardScreen.getRightColumnX(owner) + BoardScreen.getBoard(owner).getBoardWidth() / 2 - BoardScreen.getLeftColumnX(owner)));
                            BoardScreen.getRockets(owner).addElement(new Rocket(BoardScreen.getContext(owner), spawnX, ((Displayable) BoardScreen.getContext(owner)).getHeight(), BoardScreen.getLevelTable()[BoardScreen.getLevel(owner)][2]));
                            BoardScreen.setRocketDelay(owner, BoardScreen.randomRocketDelay(owner));
                        }

                        if (BoardScreen.getRowDelay(owner) <= 0) {
                            // A new row rises only while no tile is being picked up or dropped;
                            // otherwise the row delay is put back by twice the elapsed time.
                            if (!BoardScreen.isPickingUp(owner) && !BoardScreen.isDropping(owner)) {
                                BoardScreen.doAddRow(owner);
                                BoardScreen.setRowDelay(owner, BoardScreen.levelRowDelay(owner));
                            } else {
                                BoardScreen.addRowDelay(owner, elapsed * 2);
                            }
                        }
                    } else {
                        BoardScreen.reduceFreezeTime(owner, elapsed);
                    }

                    if (BoardScreen.getCombo(owner) > 0) {
                        BoardScreen.setComboTimer(owner, Math.max(0, BoardScreen.getComboTimer(owner) - elapsed));

                        // When the timer reaches 0, the combo drops by one, and if any combo
                        // remains it gets another 100 ms.
                        if (BoardScreen.getComboTimer(owner) == 0 && BoardScreen.decrementCombo(owner) > 0) {
                            BoardScreen.setComboTimer(owner, 100);
                        }
                    }
                }
            } else {
                BoardScreen.setTicked(owner, true);
            }
        }

        BoardScreen.resetCombo(owner);
        BoardScreen.resetFreezeTime(owner);

        // A stop through isStarted leaves timeLeft above 0 and skips the clear.
        if (BoardScreen.getTimeLeft(owner) == 0) {
            BoardScreen.setLevelCleared(owner, true);
            BoardScreen.setClearedTime(owner, System.currentTimeMillis());
            BoardScreen.doSaveState(owner);
            BoardScreen.getRockets(owner).removeAllElements();
            BoardScreen.getEffects(owner).removeAllElements();
        }

        BoardScreen.resetIntroStart(owner);
        BoardScreen.setStarted(owner, false);
    }
}
