/*
 * Runs a game loop on the display's serial queue. Each run call asks for a repaint, turns a held
 * key into repeated onKey calls, plays any queued sound, sleeps so ticks fall about 80 ms apart,
 * then schedules itself again. Key presses reach onKey at once, while releases are only flagged
 * and applied on the next tick. paint hands drawing to render and stamps the frame clock that
 * getFrameStartTime exposes; while paused it draws a fixed screen instead, and only the 5 key
 * leads to onResume. Subclasses supply render, onKey, onResume and onPause.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

abstract class GameCanvas extends Canvas implements Runnable, Lifecycle {

    /**
     * Passed to Display.getDisplay and destroyApp, so it serves as the owning MIDlet.
     */
    private Rng app;
    private boolean repeatStarted;
    private boolean released;
    private int pressedKey;
    private long lastRepeatTime;
    private long pressStartTime;
    /**
     * True only while render runs; run skips its repaint request and paint returns at once while
     * it is set.
     */
    private boolean painting;
    private boolean paused;
    /**
     * Start time of the current frame, set by paint or markFrameStart.
     */
    private long frameStartTime;
    private long lastInputTime;

    public GameCanvas(Rng app) {
        repeatStarted = false;
        released = false;
        pressedKey = 0;
        lastRepeatTime = 0L;
        pressStartTime = 0L;
        painting = false;
        paused = false;
        this.app = app;
        setFullScreenMode(true);
        System.gc();
    }

    public final void run() {
        long time = System.currentTimeMillis();

        // Skipping the request while a frame is still rendering keeps a second paint from queuing
        // behind it.
        if (!painting) {
            repaint();
        }

        keys:
        {
            if (pressedKey != 0) {
                // The key goes through getGameAction, so codes -51, -11 and -7 all count as -51,
                // and codes -50 and -6 count as -50.
                int action = getGameAction(pressedKey);

                // select and soft keys do not auto-repeat
                if (action == FIRE || action == -50 || action == -51) {
                    resetKey();
                    break keys;
                }

                boolean fire = false;
                long nowTime = System.currentTimeMillis();

                // The first repeat fires after a 500 ms hold and later ones every 100 ms. Each
                // calls onKey with repeat set to true.
                if (!repeatStarted) {
                    if (nowTime - lastRepeatTime > 500L) {
                        fire = true;
                        repeatStarted = true;
                    }
                } else if (nowTime - lastRepeatTime > 100L) {
                    fire = true;
                }

                if (fire) {
                    // Timing runs from the last repeat, which keyPressed seeds with the press
                    // time.
                    lastRepeatTime = nowTime;
                    onKey(pressedKey, true);
                }
            }

            // keyReleased only sets a flag; key state is cleared here. A press and release between
            // ticks still got its first onKey from keyPressed.
            if (released) {
                released = false;
                resetKey();
            }
        }

        Resources.playQueuedSound();
        java.lang.Thread.yield();
        long delta = System.currentTimeMillis() - time;

        try {
            // The sleep tops the tick up to 80 ms: 30 ms of work leaves a 50 ms sleep. Work over
            // 75 ms, or a negative delta when the clock steps back, still sleeps 5 ms.
            if (delta <= 75L && delta >= 0L) {
                java.lang.Thread.sleep(80L - delta);
            } else {
                java.lang.Thread.sleep(5L);
            }
        } catch (Throwable ignored) {
        }

        // Rescheduling only at the end keeps one pending tick at a time; an exception thrown
        // earlier in run ends the loop.
        Display.getDisplay(app).callSerially(this);
    }

    public final int getPressDuration() {
        // Milliseconds since the held key went down, or 0 when no key is held, because resetKey
        // zeroes pressStartTime.
        return pressStartTime != 0L ? (int) (System.currentTimeMillis() - pressStartTime) : 0;
    }

    public final int getGameAction(int key) {
        int action = 0;
        // Number keys 2, 4, 5, 6 and 8 become UP, LEFT, FIRE, RIGHT and DOWN. Keys 0, 1, 3, star
        // and pound keep their own codes. Keys not listed, such as 7 and 9, fall through to the
        // platform mapping.
        switch (key) {
            case -51:
            case -11:
            case -7:
                action = -51;
                break;
            case -50:
            case -6:
                action = -50;
                break;
            case KEY_POUND:
                action = KEY_POUND;
                break;
            case KEY_STAR:
                action = KEY_STAR;
                break;
            case KEY_NUM0:
                action = KEY_NUM0;
                break;
            case KEY_NUM1:
                action = KEY_NUM1;
                break;
            case KEY_NUM2:
                action = UP;
                break;
            case KEY_NUM3:
                action = KEY_NUM3;
                break;
            case KEY_NUM4:
                action = LEFT;
                break;
            case KEY_NUM5:
                action = FIRE;
                break;
            case KEY_NUM6:
                action = RIGHT;
                break;
            case KEY_NUM8:
                action = DOWN;
                break;
            default:
                return super.getGameAction(key);
        }

        return action;
    }

    public final Rng getApp() {
        return app;
    }

    public final int getPressedKey() {
        return pressedKey;
    }

    public final void destroy() {
        app.destroyApp(true);
    }

    public final void pause() {
        // Only the first call acts; queueing sound -1 stops whatever clip is playing on the next
        // tick.
        if (!paused) {
            paused = true;
            Resources.queueSound(-1);
        }
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        } else if (paused) {
            // The paused screen is black, with texts 37 and 38 placed just above and below the
            // centre.
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            Resources.smallFont.drawText(graphics, 37, getWidth() >> 1, (getHeight() >> 1) - 1, Graphics.BOTTOM | Graphics.HCENTER);
            Resources.smallFont.drawText(graphics, 38, getWidth() >> 1, (getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
            painting = false;
        } else {
            painting = true;
            // Stamping before render means everything drawn in this frame reads one time.
            frameStartTime = System.currentTimeMillis();
            render(graphics);
            painting = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (paused) {
            // While paused, only key 53 (the 5 key) resumes, and that press is not passed to
            // onKey.
            if (keyCode == KEY_NUM5) {
                paused = false;
                onResume();
            }

        } else {
            // A new press replaces any held key and restarts repeat timing; onKey gets it here
            // once with repeat false.
            pressedKey = keyCode;
            lastRepeatTime = System.currentTimeMillis();
            pressStartTime = lastRepeatTime;
            // lastInputTime changes only here, so it tracks presses, not releases or repeats.
            lastInputTime = lastRepeatTime;
            onKey(pressedKey, false);
        }
    }

    protected final void keyReleased(int keyCode) {
        // The code is ignored: releasing any key clears whichever key is held, on the next tick.
        released = true;
    }

    private void resetKey() {
        // Zeroing pressedKey stops repeats and makes getPressDuration return 0.
        pressedKey = 0;
        lastRepeatTime = 0L;
        pressStartTime = 0L;
        repeatStarted = false;
    }

    public final void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    public final long getFrameStartTime() {
        return frameStartTime;
    }

    public final long getLastInputTime() {
        return lastInputTime;
    }

    protected abstract void render(Graphics graphics);

    protected abstract void onKey(int keycode, boolean repeat);

    public abstract void onResume();

    public abstract void onPause();
}
