/*
 * Runs one level of a column-stacking ring game on a MIDP canvas: columns of tiles sit at the
 * bottom of the screen, and the player slides a board over them to lift the top tile of one column
 * and drop it onto another. paintScreen is both the renderer and the per-frame game step. It plays
 * a timed intro, then reads held keys to drag the cursor, moves pick-up and drop animations,
 * applies bonus effects when a tile lands, tests rockets against the board, and removes vanished
 * tiles before checking matches again. handleKey handles single presses: pick up and drop, undo,
 * the pause menu, the help scroller, the quit prompt, and the level-cleared and stopped screens.
 * initLayout must run before anything is drawn. The static methods at the end read and change
 * private state for other classes, including the threads started here.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends ScreenBase {

    /**
     * Holds level, score and lives between screens; score and lives are copied in by initLayout
     * and written back by saveState.
     */
    private Session session;
    /**
     * The piece the player moves, drawn with its left edge at cursorX; it carries up to two tiles,
     * getTile and getPairedTile.
     */
    private Board board;

    /**
     * Shared by every instance. Null means it must be loaded again, and paintScreen draws nothing
     * while it is null.
     */
    private static Image borderImage = null;
    /**
     * Three intro frames side by side; paintScreen clips to one third of the width at a time.
     */
    private Image startFont;
    private Image startFontSmall;

    /**
     * Left edge of column 0, chosen to centre the columns: width 176 with 8 columns of 20 gives
     * (176 - 160) / 2 = 8.
     */
    private int originX;

    /**
     * X of the board's left edge in pixels. It comes to rest on leftColumnX plus a whole number of
     * columnWidth steps.
     */
    private int cursorX;
    /**
     * Number of tiles in all columns, recounted at the start of every checkMatches.
     */
    private int totalTiles;
    /**
     * Set, lowered and raised only through the static accessors; levelRowDelay supplies values in
     * milliseconds.
     */
    private int rowDelay;
    private int level = 0;
    /**
     * Already includes 50 per pending combo step, which paintScreen subtracts before showing it.
     */
    private int score;
    private int lives;
    /**
     * Milliseconds, set to 100000 by resetBoard and shown as whole seconds.
     */
    private int timeLeft;

    /**
     * True while the cursor is moving; input and pick-up are blocked until it snaps to a column.
     */
    private boolean dragging = false;
    private int dragStartX = 0;
    /**
     * Column position the drag stops at once the key is let go; 0 means no target has been chosen
     * yet.
     */
    private int snapTarget;
    private boolean draggingRight;
    /**
     * Frame time the current drag is measured from; resuming from the menu shifts it by the paused
     * time.
     */
    private long dragStartTime;
    /**
     * Milliseconds per row of vertical travel for pick-up and drop animations, taken from the
     * board.
     */
    private int msPerRow;

    /**
     * True while a tile rises from its column into the board; cleared when the animation time runs
     * out.
     */
    private boolean pickingUp = false;
    private long animStart;
    /**
     * Y of the column slot the moving tile leaves or lands in; heldY moves between this and the
     * board.
     */
    private int animTargetY;
    private int animDuration;

    /**
     * Milliseconds per pixel of cursor travel while dragging.
     */
    private int msPerPixel;

    private boolean dropping = false;
    /**
     * True once the intro finishes. While false after the intro, the level-cleared or stopped
     * screen is shown instead of play.
     */
    private boolean started;

    /**
     * One Vector of Tile per column; index 0 is the bottom tile and the last element is the top,
     * the only one that can be picked up.
     */
    private Vector[] columns;
    /**
     * Per column, one slot per row; a slot holds the Long frame time at which a ring vanished
     * there, drawn as a "50" marker until it expires 800 ms later.
     */
    private Vector[] columnTimes;
    // Per-level tuning values
    private static final int[][] levelTable = {
        {1, 3, 14, 10, 20, 13},
        {1, 3, 14, 9, 18, 13},
        {1, 3, 14, 9, 16, 12},
        {1, 4, 14, 8, 14, 11},
        {1, 4, 14, 7, 12, 10},
        {1, 4, 14, 7, 12, 9},
        {1, 3, 14, 10, 19, 12},
        {1, 3, 14, 9, 16, 11},
        {1, 3, 14, 8, 14, 10},
        {1, 4, 14, 7, 12, 9},
        {1, 4, 11, 7, 9, 8},
        {1, 4, 11, 6, 8, 7},
        {2, 3, 11, 8, 16, 11},
        {2, 3, 11, 7, 14, 10},
        {2, 3, 11, 7, 12, 9},
        {2, 4, 11, 6, 10, 8},
        {2, 4, 11, 5, 9, 7},
        {2, 4, 11, 5, 7, 7},
        {3, 3, 11, 7, 12, 10},
        {3, 3, 11, 7, 10, 9},
        {3, 4, 8, 6, 12, 8},
        {3, 4, 8, 6, 9, 7},
        {3, 4, 8, 5, 9, 7},
        {3, 4, 8, 5, 7, 6},
        {3, 3, 8, 6, 11, 9},
        {3, 4, 8, 7, 10, 8},
        {3, 4, 8, 6, 10, 7},
        {3, 4, 8, 6, 8, 7},
        {3, 4, 8, 4, 7, 6},
        {3, 4, 8, 4, 6, 6},
    };

    /**
     * introStart 0 means the intro has not begun; the first paint after a reset stores the frame
     * time.
     */
    private boolean introDone;
    private long introStart;

    /**
     * Column and row size come from the ring image, so every tile fills exactly one cell.
     */
    private int columnWidth;
    private int rowHeight;

    /**
     * Resting y of the held tile, seven eighths down the board; a paired tile rests one row lower.
     */
    private int baseY;
    /**
     * Current y of the moving tile, derived each frame from animStart, animTargetY and
     * animDuration.
     */
    private int heldY;

    /**
     * Tile thrown away by undo, drawn rising from baseY for 400 ms and then dropped.
     */
    private Tile flyingSprite;
    private int flyX;
    private long flyStart;

    /**
     * A type 6 bonus tile used only as the lives icon; picking up a real type 6 tile adds a life.
     */
    private BonusTile lifeIcon;
    /**
     * Frame counter that limits the marker expiry sweep to one frame in five.
     */
    private int tickCounter;

    /**
     * Match steps counted into score but not yet shown. comboTimer is set to 100 when a new run
     * starts, and both are lowered from outside through the accessors.
     */
    private int combo;
    private int comboTimer;

    /**
     * clearedTime gates key input on the level-cleared screen; it is compared with
     * System.currentTimeMillis.
     */
    private boolean levelCleared;
    private long clearedTime;

    /**
     * Rockets are removed when they leave the top of the screen or hit the board.
     */
    private Vector rockets = new Vector();
    /**
     * FallingSprite sweeps started by the type 4 bonus; updateEffect moves each one through its
     * phases.
     */
    private Vector effects = new Vector();
    /**
     * Raised by 10000 for each type 1 bonus picked up; while above 0 the timer text stops
     * blinking.
     */
    private int freezeTime;

    /**
     * Rows that fit between the board and the bottom margin; a column taller than this clears the
     * board.
     */
    private int maxHeight;

    private int boardTop;

    /**
     * Range of cursorX. leftColumnX puts the board over column 0 and rightColumnX over the last
     * column, each one column further out in wrap mode.
     */
    private int leftColumnX;
    private int rightColumnX;

    /**
     * While true, the game step in paintScreen is skipped and keys drive the menu, help or quit
     * prompt.
     */
    private boolean menuOpen;
    private int menuSel;
    /**
     * Wall-clock time the menu opened, used on resume to shift every running timer by the paused
     * span.
     */
    private long menuOpenTime;
    private int[] menuItems;
    /**
     * Height of the selection bar image, used as the vertical spacing of menu and status lines.
     */
    private int lineSpacing;

    private boolean wrapMode;
    /**
     * Undo throws away the held tile; only difficulty 2 starts with any (5).
     */
    private int undoCount;
    /**
     * In pair mode UP lifts a second tile while one is held, instead of acting as undo.
     */
    private boolean pairMode;

    private int rocketDelay;
    private long lastTickTime;
    private boolean ticked;
    /**
     * When true, the menu shows the quit prompt and keys answer it.
     */
    private boolean confirmQuit;

    private int topMargin;
    /**
     * When true, the menu shows the help text and UP and DOWN scroll it.
     */
    private boolean scrolling;
    private String[] helpLines;
    /**
     * Largest scroll offset, content height minus visible height, or 0 when the text fits.
     */
    private int scrollMax;
    /**
     * scrollPos moves toward scrollTarget a step each frame in drawScrollHelp.
     */
    private int scrollPos;
    private int scrollTarget;
    private int helpMargin;
    private int lineHeight;
    private int helpTop;
    private int helpBottom;

    /**
     * Difficulty chooses one mode: 0 enables pair mode, 1 enables wrap mode and 2 gives five
     * undos.
     */
    public BoardScreen(GameContext context, Session session) {
        super(context);
        this.session = session;
        wrapMode = session.getBoard().difficulty == 1;
        undoCount = session.getBoard().difficulty == 2 ? 5 : 0;
        pairMode = session.getBoard().difficulty == 0;
    }

    /**
     * Builds the frame from three 16-pixel bands of one image: the middle band is repeated down
     * the screen, then the top band is drawn at the top and the bottom band at the bottom.
     */
    private void drawBorder(Graphics g) {
        if (borderImage != null) {
            int width = ((Displayable) context).getWidth();
            int height = ((Displayable) context).getHeight();
            // Each strip clips to rows i*16..i*16+15 and draws the image 16 pixels higher, so
            // image rows 16..31 show in every strip; i runs to height/16 so a partial last strip
            // is covered.
            for (int i = 0; i <= height / 16; i++) {
                g.setClip(0, i << 4, width, 16);
                g.drawImage(borderImage, 0, i - 1 << 4, Graphics.TOP | Graphics.LEFT);
            }
            // The top band (image rows 0..15) covers the first strip.
            g.setClip(0, 0, width, 16);
            g.drawImage(borderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The image is drawn at height - 48 and clipped to the last 16 pixels, so image rows
            // 32..47 form the bottom edge.
            g.setClip(0, height - 16, width, 16);
            g.drawImage(borderImage, 0, height - 48, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Must run before painting. It loads images, sizes the columns to the screen, places the
     * cursor range and menu, and deals the first row through resetBoard.
     */
    public final void initLayout() {
        lifeIcon = new BonusTile(context, 6);
        lives = session.getLives();
        score = session.getScore();
        level = session.getLevel();
        // Dropping the previous background before gc frees its memory before the next images load.
        ScreenBase.logo = null;
        System.gc();
        if (borderImage == null) {
            borderImage = ImageLoader.load("/ingame_border.png");
        }
        // Backgrounds repeat every nine levels: level 10 loads number 2.
        ScreenBase.logo = ImageLoader.loadNumberedImage("/bkg_", level % 9 + 1);
        columnWidth = Ring.getFrameWidth();
        rowHeight = Ring.getShineHeight();
        board = session.getBoard();
        msPerPixel = board.getMsPerPixel();
        msPerRow = board.getMsPerRow();
        topMargin = 4;
        // As many whole columns as fit inside the side margins: width 176, margin 4 and
        // columnWidth 20 give 168 / 20 = 8.
        int numColumns = (((Displayable) context).getWidth() - (2 * topMargin)) / columnWidth;
        originX = (((Displayable) context).getWidth() - numColumns * columnWidth) / 2;
        columns = new Vector[numColumns];
        columnTimes = new Vector[numColumns];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Vector();
            columnTimes[i] = new Vector();
        }
        // The board is wider than a column and cursorX is its left edge, so the board's centre
        // sits over column 0 when cursorX equals leftColumnX.
        leftColumnX = originX - (board.getBoardWidth() - columnWidth) / 2;
        rightColumnX = leftColumnX + (numColumns - 1) * columnWidth;
        // Wrap mode adds one column of travel on each side, and the drag code wraps when the
        // cursor reaches either end.
        if (wrapMode) {
            leftColumnX -= columnWidth;
            rightColumnX += columnWidth;
        }
        // The board hangs below the HUD line, one small-font height under the top margin.
        boardTop = topMargin + Resources.smallFont.getHeight();
        // Rows of tiles that fit below the board: screen height minus margin, board top and board
        // height, divided by rowHeight.
        maxHeight = (((Displayable) context).getHeight() - topMargin - boardTop - board.getBoardHeight()) / rowHeight;
        lineSpacing = Resources.slideBarImage.getHeight();
        // Entries are string ids for drawText. Item 2 follows the music mode (32..34) and item 3
        // the vibrate flag (30 or 31); handleKey rewrites both when they change.
        menuItems = new int[5];
        menuItems[0] = 18;
        menuItems[1] = 0;
        menuItems[2] = 32 + Resources.getMusicMode();
        menuItems[3] = Resources.isVibrateEnabled() ? 30 : 31;
        menuItems[4] = 19;
        // resetBoard needs the columns and cursor range set above, so it must come after them.
        resetBoard();
        startFont = ImageLoader.load("/start_font.png");
        startFontSmall = ImageLoader.load("/start_font_1.png");
        // Held tiles rest seven eighths of the way down the board.
        baseY = boardTop + 7 * board.getBoardHeight() / 8;
    }

    /**
     * Drops images, the session and the columns so their memory can be reclaimed; the screen
     * cannot be painted again until initLayout runs.
     */
    public final void release() {
        lifeIcon = null;
        // borderImage is static, so it is cleared here for the next initLayout to load again.
        borderImage = null;
        ScreenBase.logo = null;
        System.gc();
        session = null;
        board = null;
        columns = null;
        columnTimes = null;
        lineSpacing = Resources.slideBarImage.getHeight();
        menuItems = null;
        startFont = null;
        startFontSmall = null;
        System.gc();
    }

    /**
     * Returns the level to its starting state: full timer, cursor over column 0, empty board and
     * columns, intro pending, and one fresh row dealt.
     */
    private void resetBoard() {
        levelCleared = false;
        // 100 seconds in milliseconds.
        timeLeft = 100000;
        cursorX = leftColumnX;
        if (wrapMode) {
            // In wrap mode leftColumnX is one column further left, so one column is added back to
            // start over column 0.
            cursorX += columnWidth;
        }
        board.clear();
        board.setTile(null);
        board.setPairedTile(null);
        board.settle();
        pickingUp = false;
        dropping = false;
        introDone = false;
        dragging = false;
        introStart = 0;
        for (int i = 0; i < columns.length; i++) {
            columns[i].removeAllElements();
            columnTimes[i].removeAllElements();
            // Twenty null slots per column, one per row, so the marker code can set a slot by row
            // index.
            for (int j = 0; j < 20; j++) {
                columnTimes[i].addElement(null);
            }
        }
        System.gc();
        // Dealt last, so its overflow and match checks see the emptied columns.
        addRow();
    }

    /**
     * Each match adds 50 to score at once, but paint subtracts combo*50 from the shown value. The
     * first match of a run sets comboTimer to 100.
     */
    private void addCombo() {
        score += 50;
        if (combo == 0) {
            comboTimer = 100;
        }
        combo++;
    }

    /**
     * Vanishes every unfrozen tile in the 3 by 3 block centred on row idx of column col, counting
     * rings into the combo. Any type 5 bonus found next to the centre is passed to a
     * MatchCheckThread.
     */
    private void flashAround(int col, int idx) {
        boolean flashed = false;
        Vector bombs = new Vector();
        for (int i = col - 1; i < col + 2; i++) {
            for (int j = idx - 1; j < idx + 2; j++) {
                // Cells beyond the board edge, a column index of -1 or past the end, or a missing
                // row, throw and are skipped by the empty catch.
                try {
                    Tile t = (Tile) columns[i].elementAt(j);
                    if (!t.isFrozen()) {
                        t.vanish(3);
                        flashed = true;
                        if (t instanceof Ring) {
                            addCombo();
                        }
                        // The centre cell is left out so a bomb does not add itself again.
                        if ((i != col || j != idx) && t instanceof BonusTile && ((BonusTile) t).getType() == 5) {
                            bombs.addElement(new int[]{i, j});
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        if (flashed && Resources.isEffectsOn()) {
            Resources.queueSound(4);
        }
        if (bombs.size() != 0) {
            // Only started when at least one neighbouring bomb was found.
            new MatchCheckThread(this, bombs).start();
        }
    }

    /**
     * Draws the frame and, while playing with the menu closed, also advances the game. The HUD,
     * border and menu overlay are drawn last so they sit on top of every state.
     */
    public final void paintScreen(Graphics g) {
        // Painting waits until initLayout has loaded the border and background.
        if (borderImage == null || ScreenBase.logo == null) {
            return;
        }
        paintBackground(g);
        // Life icons are centred: 3 lives with 12-pixel icons on a 176-wide screen start at (176 -
        // 36) / 2 = 70.
        int hudX = (((Displayable) context).getWidth() - lives * lifeIcon.getWidth()) / 2;
        for (int i = 0; i < lives; i++) {
            lifeIcon.paint(g, hudX, topMargin);
            hudX += lifeIcon.getWidth();
        }
        // boardX stays 0 until play starts; the held tile and board below are drawn relative to
        // it.
        int boardX = 0;
        long now = context.getFrameStartTime();
        if (board != null && introDone && started) {
            boardX = cursorX;
            board.drawCursor(g, cursorX, boardTop);
        }
        // The intro shows three numbered frames for a second each, then the small image for a
        // second, then starts play at the four-second mark.
        if (!introDone) {
            if (introStart == 0) {
                introStart = now;
            }
            int introTicks = (int) (now - introStart);
            int frameIndex;
            // frameIndex is whole seconds since the intro began: at 1500 ms it is 1, and the strip
            // is drawn one frame width to the left so the second frame falls inside the clip.
            if ((frameIndex = introTicks / 1000) < 3) {
                int frameWidth = startFont.getWidth() / 3;
                int left = (((Displayable) context).getWidth() - frameWidth) / 2;
                int top = (((Displayable) context).getHeight() - startFont.getHeight()) / 2;
                g.setClip(left, top, frameWidth, startFont.getHeight());
                g.drawImage(startFont, left - frameIndex * frameWidth, top, Graphics.TOP | Graphics.LEFT);
            } else if (frameIndex < 4) {
                g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
                g.drawImage(startFontSmall, (((Displayable) context).getWidth() - startFontSmall.getWidth()) / 2, (((Displayable) context).getHeight() - startFontSmall.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                if (Resources.isMusicOn()) {
                    Resources.queueSound(1);
                }
                introDone = true;
                started = true;
                new SpawnThread(this).start();
            }
        } else if (started) {
            // Game step for this frame. Any Throwable is swallowed so the columns and HUD are
            // still drawn.
            if (!menuOpen) {
                try {
                    // Cursor input is read only when the board is idle and no tile is moving.
                    if (!board.isBusy() && !board.isLocked() && !pickingUp && !dropping) {
                        int action;
                        // getPressedKey reports a held key; 0 means none, which lets a drag that
                        // is already running settle.
                        if ((action = context.getPressedKey()) != 0 && !menuOpen) {
                            action = context.getGameAction(action);
                            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                                snapTarget = 0;
                                if (!dragging) {
                                    // Backdating by msPerPixel makes the very first frame move one
                                    // pixel. Then the cursor moves one pixel per msPerPixel ms.
                                    dragStartTime = now - msPerPixel;
                                    dragging = true;
                                    dragStartX = cursorX;
                                    draggingRight = action == Canvas.RIGHT;
                                } else if (draggingRight == (action != 5)) {
                                    dragging = false;
                                }
                            } else {
                                dragging = false;
                            }
                        } else if (dragging) {
                            int snapPos;
                            if (draggingRight) {
                                if (snapTarget == 0) {
                                    // Steps from leftColumnX to the first column at or right of
                                    // the cursor: leftColumnX -2, width 20, cursorX 25 gives -2,
                                    // 18, 38, so the target is 38.
                                    for (snapPos = leftColumnX; snapPos < cursorX; snapPos += columnWidth) {
                                    }
                                    snapTarget = snapPos;
                                }
                                if (cursorX >= snapTarget) {
                                    cursorX = snapTarget;
                                    snapTarget = 0;
                                    dragging = false;
                                    board.settle();
                                }
                            } else {
                                if (snapTarget == 0) {
                                    // Same search from the right end, giving the first column at
                                    // or left of the cursor.
                                    for (snapPos = rightColumnX; snapPos > cursorX; snapPos -= columnWidth) {
                                    }
                                    snapTarget = snapPos;
                                }
                                if (cursorX <= snapTarget) {
                                    cursorX = snapTarget;
                                    snapTarget = 0;
                                    dragging = false;
                                    board.settle();
                                }
                            }
                        }
                        // Cursor position is the drag start plus one pixel per msPerPixel of
                        // elapsed time, signed by direction.
                        if (dragging) {
                            int dx = (int) (now - dragStartTime);
                            // Before 300 ms of hold, travel is capped at one column, so a tap
                            // moves exactly one column. With msPerPixel 10 and columnWidth 20, dx
                            // stops at 201 and delta at 20. After 300 ms the count restarts from a
                            // full column, so a long hold keeps moving without a jump.
                            if (context.getPressDuration() < 300) {
                                if (snapTarget == 0) {
                                    dx = Math.min(columnWidth * msPerPixel + 1, dx);
                                }
                            } else {
                                dx -= 300;
                                dx += columnWidth * msPerPixel;
                            }
                            int delta = dx / msPerPixel;
                            cursorX = dragStartX + delta * (draggingRight ? 1 : -1);
                            if (wrapMode) {
                                // Wrap mode wraps round. Reaching one end restarts the drag one
                                // pixel inside the other end.
                                if (draggingRight) {
                                    if (cursorX >= rightColumnX) {
                                        cursorX = leftColumnX + 1;
                                        dragStartX = cursorX;
                                        snapTarget = 0;
                                        dragStartTime = now - msPerPixel;
                                    }
                                } else if (cursorX <= leftColumnX) {
                                    cursorX = rightColumnX - 1;
                                    dragStartX = cursorX;
                                    snapTarget = 0;
                                    dragStartTime = now - msPerPixel;
                                }
                            } else {
                                if (snapTarget != 0) {
                                    if (draggingRight) {
                                        if (cursorX >= snapTarget) {
                                            cursorX = snapTarget;
                                        }
                                    } else if (cursorX <= snapTarget) {
                                        cursorX = snapTarget;
                                    }
                                }
                                // Outside wrap mode the cursor always stays within
                                // leftColumnX..rightColumnX.
                                cursorX = Math.min(rightColumnX, Math.max(leftColumnX, cursorX));
                            }
                        }
                    }
                    // When two tiles are held, the paired one is the tile moving.
                    boolean twoStack = board.getPairedTile() != null;
                    Tile held = twoStack ? board.getPairedTile() : board.getTile();
                    // heldY runs between the board's resting y and animTargetY: from the column up
                    // to the board on pick-up, and from the board down on drop.
                    if (!menuOpen && (pickingUp || dropping)) {
                        int bottomY = baseY;
                        if (twoStack) {
                            bottomY += rowHeight;
                        }
                        heldY = bottomY;
                        if (pickingUp) {
                            // With bottomY 100, animTargetY 160, duration 300 and 150 ms gone, a
                            // pick-up gives 160 - 150*60/300 = 130 and a drop gives 100 + 30 =
                            // 130.
                            heldY = (int) (animTargetY - (now - animStart) * (animTargetY - heldY) / animDuration);
                        } else {
                            heldY += (int) ((now - animStart) * (animTargetY - heldY) / animDuration);
                        }
                        // Keeps a rising tile from passing above its resting spot once the time is
                        // over.
                        heldY = Math.max(bottomY, heldY);
                    }
                    // Runs once the animation time has passed, to finish the pick-up or drop and
                    // free the board.
                    if (held != null && now > animStart + animDuration && (pickingUp || dropping)) {
                        if (dropping) {
                            // Releasing the paired tile puts heldY back at baseY so the tile still
                            // held is drawn at rest.
                            if (twoStack) {
                                board.setPairedTile(null);
                                heldY = baseY;
                            } else {
                                board.setTile(null);
                            }
                            int col = currentColumn();
                            // Only rings are added to the column; a bonus tile applies its effect
                            // and is not stacked.
                            if (held instanceof Ring) {
                                columns[col].addElement(held);
                                checkMatches();
                            }
                            // Index of the column's top tile after the drop; the type 5 blast is
                            // centred on it.
                            int idx = columns[col].size() - 1;
                            if (held instanceof Ring) {
                                for (int i = 0; i < columns[col].size(); i++) {
                                    try {
                                        Tile t = (Tile) columns[col].elementAt(i);
                                        if (!t.isFrozen()) {
                                            t.startTimer();
                                        }
                                    } catch (Throwable t) {
                                    }
                                }
                            } else if (held instanceof BonusTile) {
                                // Landing effects depend on the bonus type; types not listed here
                                // do nothing when dropped.
                                BonusTile bonus = (BonusTile) held;
                                switch (bonus.getType()) {
                                case 0:
                                    if (columns[col].size() != 0) {
                                        // Flash every tile matching the one on top of the column
                                        Tile top = (Tile) columns[col].lastElement();
                                        int targetType = 0;
                                        int targetKind = -1;
                                        boolean matchRing = false;
                                        if (top instanceof Ring) {
                                            matchRing = true;
                                            targetType = ((Ring) top).getShape();
                                            targetKind = ((Ring) top).getKind();
                                        } else if (top instanceof BonusTile) {
                                            targetType = ((BonusTile) top).getType();
                                        }
                                        boolean applied = false;
                                        for (int i = 0; i < columns.length; i++) {
                                            for (int j = 0; j < columns[i].size(); j++) {
                                                Tile t = (Tile) columns[i].elementAt(j);
                                                if (matchRing) {
                                                    // Rings match on both getShape and getKind, and
                                                    // bonus tiles on getType. Only rings add to the
                                                    // combo.
                                                    if (t instanceof Ring && ((Ring) t).getShape() == targetType
                                                            && ((Ring) t).getKind() == targetKind) {
                                                        t.vanish(3);
                                                        applied = true;
                                                        addCombo();
                                                    }
                                                } else if (t instanceof BonusTile && ((BonusTile) t).getType() == targetType) {
                                                    t.vanish(3);
                                                    applied = true;
                                                }
                                            }
                                        }
                                        if (applied && Resources.isEffectsOn()) {
                                            Resources.queueSound(4);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (columns[col].size() != 0 && Resources.isEffectsOn()) {
                                        Resources.queueSound(5);
                                    }
                                    // Type 3 vanishes every unfrozen tile in the landing column.
                                    for (int i = 0; i < columns[col].size(); i++) {
                                        Tile t = (Tile) columns[col].elementAt(i);
                                        if (!t.isFrozen()) {
                                            t.vanish(2);
                                            if (t instanceof Ring) {
                                                addCombo();
                                            }
                                        }
                                    }
                                    break;
                                // Starts a falling sweep half a row above the landing column's top
                                // tile, at the column's centre.
                                case 4: {
                                    int sweepX = originX + col * columnWidth + columnWidth / 2;
                                    int sweepY = ((Displayable) context).getHeight() - topMargin - columns[col].size() * rowHeight - rowHeight / 2;
                                    effects.addElement(new FallingSprite(context, sweepX, sweepY));
                                    break;
                                }
                                // Blasts the 3 by 3 block around the column's top tile.
                                case 5:
                                    flashAround(col, idx);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else if (pickingUp) {
                            // The sound id played depends on whether the tile is type 1.
                            boolean handled = false;
                            if (held instanceof BonusTile) {
                                if (((BonusTile) held).getType() == 1) {
                                    if (Resources.isEffectsOn()) {
                                        Resources.queueSound(8);
                                    }
                                } else if (Resources.isEffectsOn()) {
                                    Resources.queueSound(6);
                                }
                                BonusTile bonus = (BonusTile) held;
                                switch (bonus.getType()) {
                                // Types 1 and 6 are used up on pick-up. Type 1 lifts freezeTime to
                                // at least 0 and adds 10000; type 6 gives one more move. Other
                                // types stay held and start their timer.
                                case 1:
                                    handled = true;
                                    if (freezeTime < 0) {
                                        freezeTime = 0;
                                    }
                                    freezeTime += 10000;
                                    break;
                                case 6:
                                    handled = true;
                                    lives++;
                                    break;
                                default:
                                    break;
                                }
                                if (handled) {
                                    if (twoStack) {
                                        board.setPairedTile(null);
                                    } else {
                                        board.setTile(null);
                                    }
                                }
                            }
                            // Rings and bonus tiles that are kept stay on the board, which is
                            // flagged as holding.
                            if (!handled) {
                                board.setHolding(true);
                                held.startTimer();
                            }
                        }
                        // Clears the animation so the next frame accepts input again.
                        animStart = 0;
                        pickingUp = false;
                        // Only a drop can make a column taller, so overflow is checked only here.
                        if (dropping) {
                            checkOverflow();
                        }
                        dropping = false;
                        board.setBusy(false);
                    }
                    // The hit box is the board shrunk by a fifth of its smaller side on each edge:
                    // a 60 by 40 board gives a margin of 8.
                    int hitRange = Math.min(board.getBoardWidth(), board.getBoardHeight()) / 5;
                    for (int i = 0; i < rockets.size(); i++) {
                        Rocket rocket;
                        int rocketTop = (rocket = (Rocket) rockets.elementAt(i)).getPosY();
                        int rocketBottom = rocket.getPosY() + Rocket.getImageHeight();
                        // Rockets that have left the top of the screen are dropped.
                        if (rocketBottom < 0) {
                            rockets.removeElementAt(i);
                        } else {
                            // A rocket hits when it overlaps the board's inner box vertically and
                            // horizontally.
                            if (rocketTop <= boardTop + board.getBoardHeight() - hitRange && rocketBottom >= boardTop + hitRange) {
                                int rocketLeft = rocket.getPosX();
                                int rocketRight = rocketLeft + Rocket.getFrameWidth();
                                if (rocketRight >= cursorX + hitRange && rocketLeft <= cursorX + board.getBoardWidth() - hitRange) {
                                    rockets.removeElementAt(i);
                                    if (Resources.isVibrateEnabled()) {
                                        Display.getDisplay(context.getApp()).vibrate(1000);
                                    }
                                    if (Resources.isEffectsOn()) {
                                        Resources.queueSound(3);
                                    } else {
                                        Resources.queueSound(-1);
                                    }
                                    // A hit sets board state 3, empties both held slots and clears
                                    // the board, which starts an IntroThread.
                                    board.setGameState(3);
                                    board.setTile(null);
                                    board.setPairedTile(null);
                                    clearBoard();
                                }
                            }
                        }
                    }
                    // Walks backward so removing an effect does not skip the next one.
                    for (int i2 = effects.size() - 1; i2 >= 0; i2--) {
                        if (updateEffect((FallingSprite) effects.elementAt(i2))) {
                            effects.removeElementAt(i2);
                        }
                    }
                    // Runs on frames 0, 5, 10 and so on, freeing marker slots more than 800 ms
                    // old.
                    if (tickCounter++ % 5 <= 0) {
                        for (int i = 0; i < columnTimes.length; i++) {
                            for (int j = 0; j < columnTimes[i].size(); j++) {
                                Object o;
                                long t;
                                if ((o = columnTimes[i].elementAt(j)) instanceof Long && (t = (Long) o) + 800 < now) {
                                    columnTimes[i].setElementAt(null, j);
                                }
                            }
                        }
                    }
                } catch (Throwable t2) {
                }
            }
            // Draws each column from its top tile down, removing tiles that have finished
            // vanishing.
            int x2 = originX;
            boolean removed = false;
            for (int i = 0; i < columns.length; i++) {
                int y = ((Displayable) context).getHeight() - topMargin - columns[i].size() * rowHeight;
                for (int j = columns[i].size() - 1; j >= 0; j--) {
                    Tile dt;
                    // Removing index j while walking down from the top leaves the lower indices
                    // unchanged.
                    if ((dt = (Tile) columns[i].elementAt(j)).isGone()) {
                        columns[i].removeElementAt(j);
                        if (dt instanceof Ring) {
                            // The ring's row index j gets the current time, which shows a "50"
                            // marker in that cell.
                            columnTimes[i].setElementAt(new Long(now), j);
                        }
                        removed = true;
                    } else {
                        dt.paint(g, x2, y);
                        if (dt.isFrozen()) {
                            Ring.paintThinRing(g, x2, y);
                        }
                    }
                    y += rowHeight;
                }
                x2 += columnWidth;
            }
            // Tiles above a removed one have moved down, so new lines may have formed.
            if (removed) {
                checkMatches();
            }
            int x = originX;
            g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
            // Marker slots are counted from the bottom row up, matching the tile rows.
            for (int i = 0; i < columnTimes.length; i++) {
                int bottom = ((Displayable) context).getHeight() - topMargin - rowHeight;
                for (int j = 0; j < columnTimes[i].size(); j++) {
                    Object o;
                    if ((o = columnTimes[i].elementAt(j)) instanceof Long) {
                        g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
                        Resources.smallFont.drawString(g, "50", x + columnWidth / 2, bottom + rowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        Ring.paintThinRing(g, x, bottom);
                    }
                    bottom -= rowHeight;
                }
                x += columnWidth;
            }
            Tile tile;
            // The held tile is drawn at the same offset that centres the board over a column, so
            // it lines up with the column below.
            if ((tile = board.getTile()) != null) {
                int tx = boardX + (board.getBoardWidth() - columnWidth) / 2;
                Tile paired = board.getPairedTile();
                if (paired == null) {
                    tile.paint(g, tx, heldY);
                } else {
                    // With two tiles, the first stays at baseY and the paired one is drawn at
                    // heldY.
                    tile.paint(g, tx, baseY);
                    paired.paint(g, tx, heldY);
                }
            }
            // The undone tile rises by baseY + rowHeight over 400 ms: baseY 120 and rowHeight 16
            // give 68 pixels at 200 ms.
            if (flyingSprite != null) {
                int delta;
                if ((delta = (int) (now - flyStart)) < 400) {
                    int dy = delta * (baseY + rowHeight) / 400;
                    flyingSprite.paint(g, flyX, baseY - dy);
                } else {
                    flyingSprite = null;
                }
            }
            // The board is drawn after the held tiles so it covers them.
            board.paint(g, boardX, boardTop);
            for (int i = 0; i < rockets.size(); i++) {
                ((Rocket) rockets.elementAt(i)).paint(g);
            }
            for (int i = 0; i < effects.size(); i++) {
                FallingSprite fs = (FallingSprite) effects.elementAt(i);
                fs.paint(g);
            }
        } else if (levelCleared) {
            g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
            Resources.menuFont.drawText(g, 20, ((Displayable) context).getWidth() / 2, ((Displayable) context).getHeight() / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
            Resources.menuFont.drawText(g, 21, ((Displayable) context).getWidth() / 2, ((Displayable) context).getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);
            if (now % 1000 < 500) {
                Resources.smallFont.drawText(g, 17, ((Displayable) context).getWidth() / 2, ((Displayable) context).getHeight() / 2 + 2 + Resources.menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            int y = (((Displayable) context).getHeight() - 4 * lineSpacing) / 2;
            Resources.menuFont.drawText(g, 22, ((Displayable) context).getWidth() / 2, y, Graphics.VCENTER | Graphics.HCENTER);
            y += Resources.menuFont.getHeight();
            Resources.smallFont.drawString(g, Resources.getString(23) + " " + (session.getLevel() + 1), ((Displayable) context).getWidth() / 2, y, Graphics.VCENTER | Graphics.HCENTER);
            y += lineSpacing;
            Resources.smallFont.drawString(g, Resources.getString(24) + " " + score, ((Displayable) context).getWidth() / 2, y, Graphics.VCENTER | Graphics.HCENTER);
            if (now % 1000 < 500) {
                Resources.menuFont.drawText(g, 35, ((Displayable) context).getWidth() / 2, ((Displayable) context).getHeight() / 2 + 2 + Resources.menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            Resources.smallFont.drawText(g, 7, Resources.smallFont.getHeight(), ((Displayable) context).getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            Resources.smallFont.drawText(g, 8, ((Displayable) context).getWidth() - Resources.smallFont.getHeight(), ((Displayable) context).getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
        drawBorder(g);
        // Pending combo points are held back from the display: score 1200 with combo 3 shows 1050.
        String scoreText = score - combo * 50 + "";
        Resources.scoreFont.drawString(g, scoreText, 66, 3, Graphics.TOP | Graphics.RIGHT);
        // The timer shows steadily while the menu is open, above 20 seconds or during a freeze;
        // otherwise it is hidden for the last 250 ms of each second.
        if (menuOpen || timeLeft > 20000 || freezeTime > 0 || context.getFrameStartTime() % 1000 < 750) {
            String timeText = timeLeft / 1000 + "";
            Resources.scoreFont.drawString(g, timeText, 146, 3, Graphics.TOP | Graphics.RIGHT);
        }
        String levelText = (level + 1) + "";
        Resources.scoreFont.drawString(g, levelText, ((Displayable) context).getWidth() / 2, 3, Graphics.TOP | Graphics.HCENTER);
        // The menu shades the game. The help text or quit prompt replaces the item list while
        // active.
        if (menuOpen) {
            context.shadeScreen(g);
            if (scrolling) {
                drawScrollHelp(g);
                return;
            }
            if (confirmQuit) {
                paintConfirmQuit(g);
                return;
            }
            // Starts the list so it is centred: 5 items, spacing 20 and height 208 put the first
            // item at (208 - 80) / 2 = 64.
            int y = (((Displayable) context).getHeight() - (menuItems.length - 1) * lineSpacing) / 2;
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuSel) {
                    g.drawImage(Resources.slideBarImage, ((Displayable) context).getWidth() / 2, y - lineSpacing / 2, Graphics.TOP | Graphics.HCENTER);
                }
                BitmapFont font = i == menuSel ? Resources.menuFont : Resources.menuFontLarge;
                font.drawText(g, menuItems[i], ((Displayable) context).getWidth() / 2, y, Graphics.VCENTER | Graphics.HCENTER);
                y += lineSpacing;
            }
            return;
        }
    }

    /**
     * Draws the help title, the visible slice of wrapped text between helpTop and helpBottom, and
     * a scrollbar down the right side.
     */
    private void drawScrollHelp(Graphics g) {
        Resources.menuFont.drawText(g, 0, ((Displayable) context).getWidth() / 2, helpMargin, Graphics.TOP | Graphics.HCENTER);
        if (scrollPos != scrollTarget) {
            // Moves half the remaining distance each frame: from 0 toward 100 that gives 50, 75,
            // 87.
            scrollPos += (scrollTarget - scrollPos) >> 1;
        }
        int y = helpTop - scrollPos;
        g.setClip(0, helpTop, ((Displayable) context).getWidth(), helpBottom - helpTop);
        int i = 0;
        // Lines wholly above helpTop are skipped, and drawing stops once a line starts below
        // helpBottom.
        while (y < helpBottom + lineHeight && i < helpLines.length) {
            if (y + lineHeight >= helpTop) {
                Resources.smallFont.drawString(g, helpLines[i], helpMargin, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
            i++;
        }
        // The bar is at least 3 pixels wide and sits one and a half margins from the right edge.
        int sbW = Math.max(3, helpMargin / 2);
        int sbH = helpBottom - helpTop;
        // The thumb takes the visible share of the track: visible 120 with 30 lines of 10 gives
        // 14400 / 300 = 48.
        int sbThumbH = (sbH * sbH) / (lineHeight * helpLines.length);
        int sbX = ((Displayable) context).getWidth() - 3 * helpMargin / 2;
        int sbY = helpTop;
        g.setColor(0xffffff);
        g.fillRect(sbX, sbY, sbW, sbH);
        g.setColor(0x99ccff);
        g.fillRect(sbX + 1, sbY + 1, sbW - 2, sbH - 2);
        // The scroll position becomes a whole percent and then a thumb offset; a scrollMax of 0
        // pins the thumb to the top.
        int thumbY = scrollMax > 0 ? 100 * scrollPos / scrollMax * (sbH - sbThumbH) / 100 : 0;
        g.setColor(0x3366ff);
        g.fillRect(sbX + 1, sbY + thumbY + 1, sbW - 2, Math.min(sbThumbH - 2, sbH - 2));
        g.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
        Resources.smallFont.drawText(g, 4, ((Displayable) context).getWidth() - 1, ((Displayable) context).getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Saves score and lives, then goes to score entry if the session score beats the lowest score
     * in the table, or to the score table otherwise.
     */
    private void endGame() {
        context.setBusy(true);
        saveState();
        ScoreTable scores = ScoreTable.getInstance();
        ScreenBase.logo = null;
        System.gc();
        ScreenBase next;
        // Only a score strictly higher than the last table entry counts, so a tie does not
        // qualify.
        if (session.getScore() > scores.getScoreAt(scores.getSize() - 1)) {
            next = new HighScoreEntryScreen(context, session.getScore());
        } else {
            next = new HighScoreScreen(context);
            Resources.queueSound(1);
        }
        // Clears the shared border so the next screen that uses it loads it again.
        borderImage = null;
        Tile.releaseAll();
        context.setScreen(next);
        context.setBusy(false);
    }

    /**
     * Stores the level in the session and saves score and lives before the screen is replaced.
     */
    private void startLevel(int lvl) {
        level = lvl;
        session.setLevel(level);
        saveState();
        // Level 30 is one past the 30 rows of levelTable, so finishing the last level ends the
        // game.
        if (session.getLevel() == levelTable.length) {
            endGame();
        } else {
            context.setBusy(true);
            ScreenBase.logo = null;
            borderImage = null;
            startFont = null;
            startFontSmall = null;
            System.gc();
            // The new screen shares the session, and the images cleared above are loaded again by
            // its initLayout.
            context.setScreen(new BoardScreen(context, session));
            context.setBusy(false);
        }
    }

    /**
     * Writes the live score and lives back to the session; it is called before any screen change
     * that keeps the session.
     */
    private void saveState() {
        session.setScore(score);
        session.setLives(lives);
    }

    /**
     * Advances one sweep effect and returns true only when it has left the right edge and should
     * be removed. Each hit vanishes the bottom tile of a column if it is unfrozen, counting a ring
     * into the combo.
     */
    private boolean updateEffect(FallingSprite e) {
        // Falling phase: at the bottom row it lands and hits the column underneath.
        if (!e.isHorizontal()) {
            if (e.getY() >= ((Displayable) context).getHeight() - topMargin - rowHeight / 2) {
                // land is called before the column test, so the sweep changes phase even over an
                // empty column.
                e.land();
                int col = columnAt(e.getX());
                if (columns[col].size() != 0) {
                    try {
                        Tile t;
                        // Only the bottom tile, index 0, is hit.
                        if (!(t = (Tile) columns[col].elementAt(0)).isFrozen()) {
                            if (Resources.isEffectsOn()) {
                                Resources.queueSound(7);
                            }
                            t.vanish(1);
                            if (t instanceof Ring) {
                                addCombo();
                            }
                        }
                    } catch (Throwable t2) {
                    }
                }
                e.strike();
            }
        } else if (!e.isMovingRight()) {
            if (e.getX() <= originX + columnWidth / 2) {
                e.reverse();
            } else {
                int col = columnAt(e.getLeadX());
                int col2 = columnAt(e.getX() - FallingSprite.getSize() / 2);
                if (col - col2 + 1 > e.getSpan()) {
                    if (columns[col2].size() != 0) {
                        try {
                            Tile t;
                            if (!(t = (Tile) columns[col2].elementAt(0)).isFrozen()) {
                                if (Resources.isEffectsOn()) {
                                    Resources.queueSound(7);
                                }
                                t.vanish(1);
                                if (t instanceof Ring) {
                                    addCombo();
                                }
                            }
                        } catch (Throwable t2) {
                        }
                    }
                    e.strike();
                }
            }
        } else if (!e.hasExited()) {
            if (e.getX() >= ((Displayable) context).getWidth() + FallingSprite.getSize() / 2) {
                e.exit();
                return true;
            }
            int col;
            // The column under its leading side must exist and be past getSpan before a hit is
            // made.
            if ((col = columnAt(e.getX() + FallingSprite.getSize() / 2)) < columns.length && col + 1 > e.getSpan()) {
                if (columns[col].size() != 0) {
                    try {
                        Tile t;
                        if (!(t = (Tile) columns[col].elementAt(0)).isFrozen()) {
                            if (Resources.isEffectsOn()) {
                                Resources.queueSound(7);
                            }
                            t.vanish(1);
                            if (t instanceof Ring) {
                                addCombo();
                            }
                        }
                    } catch (Throwable t2) {
                    }
                }
                e.strike();
            }
        }
        return false;
    }

    private int currentColumn() {
        // cursorX is the board's left edge, and half the board width moves it to the centre.
        return columnAt(cursorX + board.getBoardWidth() / 2);
    }

    private int columnAt(int x) {
        int x2;
        int i;
        // Returns -1 for x at or left of leftColumnX, then one more per columnWidth. With
        // leftColumnX -2 and width 20, x = 35 gives 1. Values at or past columns.length come back
        // for x far to the right. Wrap mode's extra column of travel is taken back out, so the
        // board and the sweep find the same columns in every mode.
        for (i = -1, x2 = leftColumnX + (wrapMode ? columnWidth : 0); x > x2; x2 += columnWidth) {
            i++;
        }
        return i;
    }

    /**
     * Single key presses: gameplay keys while playing, the stopped or cleared screen after play
     * ends, and the menu, help or quit prompt while the menu is open.
     */
    public final void handleKey(int keyCode, boolean repeat) {
        int action = context.getGameAction(keyCode);
        if (!menuOpen) {
            // Action -51 opens the menu during play; a repeated press is ignored so a held key
            // does not reopen it.
            if (started && !repeat && action == -51) {
                openMenu();
                return;
            }
            if (started) {
                if (!repeat) {
                    // FIRE, or UP in pair mode, lifts the column's top tile or drops the held one.
                    if (action == Canvas.FIRE || (action == Canvas.UP && pairMode)) {
                        // Ignored while the cursor moves or a tile animates, so only one animation
                        // runs at a time.
                        if (dragging || board.isLocked() || board.isBusy() || dropping || pickingUp) {
                            return;
                        }
                        int col = currentColumn();
                        boolean usePaired = false;
                        // A tile is picked up when none is held, or in pair mode UP takes a second
                        // one while one is held. usePaired is assigned only when the first test
                        // fails.
                        if (board.getTile() == null || (board.getPairedTile() == null && (usePaired = (action == Canvas.UP && pairMode)))) {
                            if (columns[col].size() <= 0) {
                                return;
                            }
                            Tile t;
                            // A frozen top tile cannot be taken; the key press does nothing.
                            if (!(t = (Tile) columns[col].lastElement()).isFrozen()) {
                                if (t instanceof BonusTile) {
                                    BonusTile bonus = (BonusTile) t;
                                    // A type 2 bonus is rerolled until it changes, so a held bonus
                                    // is never type 2.
                                    while (bonus.getType() == 2) {
                                        bonus.setType(BonusTile.randomType());
                                    }
                                }
                                if (usePaired) {
                                    board.setPairedTile(t);
                                } else {
                                    board.setTile(t);
                                }
                                columns[col].removeElementAt(columns[col].size() - 1);
                                pickingUp = true;
                                board.setBusy(true);
                                // The target is the slot the tile just left: height 208, margin 4,
                                // rowHeight 16 and 4 tiles left give 208 - 4 - 80 = 124.
                                animTargetY = ((Displayable) context).getHeight() - topMargin - (columns[col].size() + 1) * rowHeight;
                                startAnim(usePaired);
                                return;
                            }
                            return;
                        }
                        // UP only lifts; dropping needs FIRE.
                        if (action == Canvas.UP) {
                            return;
                        }
                        board.setHolding(false);
                        board.setBusy(true);
                        dropping = true;
                        // The drop target is the empty slot above the column's current top.
                        animTargetY = ((Displayable) context).getHeight() - topMargin - (columns[col].size() + 1) * rowHeight;
                        startAnim(board.getPairedTile() != null);
                    } else if (action == Canvas.UP && board.getTile() != null && undoCount > 0 && !pickingUp && !dropping) {
                        flyX = cursorX + (board.getBoardWidth() - columnWidth) / 2;
                        flyingSprite = board.getTile();
                        flyStart = context.getFrameStartTime();
                        board.setTile(null);
                        undoCount--;
                    }
                }
            } else if (!repeat && introDone) {
                if (levelCleared) {
                    // Keys are ignored in the level-cleared screen's first second. clearedTime
                    // must come from System.currentTimeMillis, the clock it is compared with here.
                    if (System.currentTimeMillis() - clearedTime > 1000) {
                        startLevel(level + 1);
                    }
                } else {
                    // Sets lives and score to 0 in the session and replays the same level.
                    if (action == -50) {
                        session.setLives(0);
                        session.setScore(0);
                        lives = session.getLives();
                        score = session.getScore();
                        startLevel(level);
                        return;
                    }
                    if (action == -51) {
                        endGame();
                    }
                }
            }
        } else if (confirmQuit) {
            if (!repeat) {
                if (action == -50) {
                    context.setBusy(true);
                    started = false;
                    Resources.queueSound(-1);
                    borderImage = null;
                    ScreenBase.logo = null;
                    System.gc();
                    Tile.releaseAll();
                    context.setScreen(new HighScoreScreen(context));
                    Resources.queueSound(1);
                    context.setBusy(false);
                    return;
                }
                if (action == -51) {
                    confirmQuit = false;
                }
            }
        } else if (scrolling) {
            // Holding UP or DOWN scrolls 3 lines a step, and after 800 ms one more line per 100 ms
            // up to 12: at 1200 ms the step is 3 + 4 = 7.
            if (action == Canvas.UP || action == Canvas.DOWN) {
                if (scrollMax > 0) {
                    int speed = 3;
                    int secs;
                    if ((secs = context.getPressDuration()) > 800) {
                        speed = Math.min(12, 3 + (secs - 800) / 100);
                    }
                    // The target is clamped to 0..scrollMax.
                    scrollTarget = Math.max(0, Math.min(scrollMax, scrollPos + speed * lineHeight * (action == Canvas.DOWN ? 1 : -1)));
                }
            }
            if (!repeat && action == -51) {
                scrolling = false;
            }
        } else {
            if (action == Canvas.UP || action == Canvas.DOWN) {
                // Selection wraps: UP from item 0 gives (0 - 1 + 5) % 5 = 4.
                menuSel = (menuSel + (action == Canvas.DOWN ? 1 : -1) + menuItems.length) % menuItems.length;
                return;
            }
            if (action == Canvas.FIRE) {
                // Resume: every timer that started before the pause is shifted by the paused span,
                // so animations, drags, sweeps and rockets continue where they stopped.
                if (menuSel == 0) {
                    menuOpen = false;
                    if (Resources.isMusicOn()) {
                        Resources.queueSound(1);
                    }
                    int pausedTime = (int) (System.currentTimeMillis() - menuOpenTime);
                    animStart += pausedTime;
                    dragStartTime += pausedTime;
                    for (int a = 0; a < effects.size(); a++) {
                        FallingSprite fs = (FallingSprite) effects.elementAt(a);
                        fs.addPauseTime(pausedTime);
                    }
                    for (int a = 0; a < rockets.size(); a++) {
                        Rocket r = (Rocket) rockets.elementAt(a);
                        r.addPauseTime(pausedTime);
                    }
                } else if (menuSel == 1) {
                    // Builds the help view: text wrapped to leave room for the scrollbar, the list
                    // placed below the title, and scrollMax sized from the line count.
                    helpMargin = ((Displayable) context).getWidth() / 20;
                    scrollTarget = scrollPos = 0;
                    helpLines = Resources.smallFont.wrap(Resources.getString(1), ((Displayable) context).getWidth() - 3 * helpMargin, " \t", '|');
                    lineHeight = 5 * Resources.smallFont.getHeight() / 4;
                    helpTop = helpMargin + 2 * Resources.menuFont.getHeight();
                    helpBottom = ((Displayable) context).getHeight() - Math.max(helpMargin, Resources.smallFont.getHeight() + 4);
                    int visible = helpBottom - helpTop;
                    // scrollMax is 0 when every line fits, which disables scrolling.
                    scrollMax = Math.max(0, lineHeight * helpLines.length - visible);
                    scrolling = true;
                } else if (menuSel == 2) {
                    // Music mode cycles 0, 1, 2; the menu label follows it and the setting is
                    // saved through the score table.
                    Resources.setMusicMode((Resources.getMusicMode() + 1) % 3);
                    menuItems[2] = 32 + Resources.getMusicMode();
                    ScoreTable.getInstance().save();
                    // Plays a sound id chosen by the new sound settings.
                    int t = Resources.isEffectsOn() ? 2 : Resources.isMusicOn() ? 1 : -1;
                    Resources.queueSound(t);
                } else if (menuSel == 3) {
                    // The vibrate setting is flipped and saved the same way, with a 200 ms buzz
                    // when it is turned on.
                    Resources.setVibrateEnabled(!Resources.isVibrateEnabled());
                    menuItems[3] = Resources.isVibrateEnabled() ? 30 : 31;
                    ScoreTable.getInstance().save();
                    if (Resources.isVibrateEnabled()) {
                        Display.getDisplay(context.getApp()).vibrate(200);
                    }
                } else {
                    // Any other item, the last one, opens the quit prompt.
                    confirmQuit = true;
                }
            }
        }
    }

    /**
     * Records the start time and sets animDuration from the distance between the resting y and
     * animTargetY; bottom selects the paired tile's resting y, one row lower.
     */
    private void startAnim(boolean bottom) {
        animStart = context.getFrameStartTime();
        int y = baseY;
        if (bottom) {
            y += rowHeight;
        }
        // Duration is msPerRow ms per row of travel, so 3 rows with msPerRow 100 take 300 ms.
        animDuration = (animTargetY - y) * msPerRow / rowHeight;
    }

    /**
     * Finds every line of three rings equal in both shape and kind, vertical, horizontal or
     * diagonal, and vanishes the unfrozen ones, adding one combo step per ring.
     */
    private void checkMatches() {
        Vector matched = new Vector();
        // The tile count is refreshed here on each call.
        totalTiles = 0;
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < columns[i].size(); j++) {
                totalTiles++;
            }
        }
        int i;
        // Three equal rings stacked in one column
        for (i = 0; i < columns.length; i++) {
            for (int j = 0; j < columns[i].size() - 2; j++) {
                try {
                    Ring[] group;
                    if ((group = new Ring[]{(Ring) columns[i].elementAt(j), (Ring) columns[i].elementAt(j + 1), (Ring) columns[i].elementAt(j + 2)})[0].getShape() == group[1].getShape() && group[1].getShape() == group[2].getShape() && group[0].getKind() == group[1].getKind() && group[1].getKind() == group[2].getKind()) {
                        for (int t = 0; t < group.length; t++) {
                            // A ring lying in several lines vanishes and is scored once.
                            if (!matched.contains(group[t])) {
                                matched.addElement(group[t]);
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
        }
        // Three equal rings side by side
        for (i = 0; i < columns.length - 2; i++) {
            // Rows are tested only up to the shortest of the three columns, so every cell tested
            // exists; a bonus tile fails the Ring cast and the catch skips that row.
            int minHeight = Math.min(columns[i].size(), Math.min(columns[i + 1].size(), columns[i + 2].size()));
            for (int j = 0; j < minHeight; j++) {
                try {
                    Ring[] group;
                    if ((group = new Ring[]{(Ring) columns[i].elementAt(j), (Ring) columns[i + 1].elementAt(j), (Ring) columns[i + 2].elementAt(j)})[0].getShape() == group[1].getShape() && group[1].getShape() == group[2].getShape() && group[0].getKind() == group[1].getKind() && group[1].getKind() == group[2].getKind()) {
                        for (int t = 0; t < group.length; t++) {
                            if (!matched.contains(group[t])) {
                                matched.addElement(group[t]);
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
        }
        // Both diagonals through the middle column
        for (i = 0; i < columns.length - 2; i++) {
            // Rows run to the tallest column, and cells that do not exist throw into the catches.
            int maxHeight = Math.max(columns[i].size(), Math.max(columns[i + 1].size(), columns[i + 2].size()));
            for (int j = 0; j < maxHeight; j++) {
                try {
                    // If the middle cell is missing or not a ring, both diagonals for this row are
                    // skipped.
                    int midShape = ((Ring) columns[i + 1].elementAt(j + 1)).getShape();
                    int midKind = ((Ring) columns[i + 1].elementAt(j + 1)).getKind();
                    try {
                        Ring[] group;
                        if ((group = new Ring[]{(Ring) columns[i].elementAt(j), (Ring) columns[i + 1].elementAt(j + 1), (Ring) columns[i + 2].elementAt(j + 2)})[0].getShape() == midShape && midShape == group[2].getShape() && group[0].getKind() == midKind && midKind == group[2].getKind()) {
                            for (int t = 0; t < group.length; t++) {
                                if (!matched.contains(group[t])) {
                                    matched.addElement(group[t]);
                                }
                            }
                        }
                    } catch (Throwable th) {
                    }
                    try {
                        Ring[] group;
                        if ((group = new Ring[]{(Ring) columns[i + 2].elementAt(j), (Ring) columns[i + 1].elementAt(j + 1), (Ring) columns[i].elementAt(j + 2)})[0].getShape() == midShape && midShape == group[2].getShape() && group[0].getKind() == midKind && midKind == group[2].getKind()) {
                            for (int t = 0; t < group.length; t++) {
                                if (!matched.contains(group[t])) {
                                    matched.addElement(group[t]);
                                }
                            }
                        }
                    } catch (Throwable th) {
                    }
                } catch (Throwable th) {
                }
            }
        }
        // The match sound plays when any line is found, even if every matched ring is frozen.
        if (matched.size() != 0 && Resources.isEffectsOn()) {
            Resources.queueSound(2);
        }
        // Frozen rings in a line neither vanish nor score.
        for (i = 0; i < matched.size(); i++) {
            Ring ring;
            if (!(ring = (Ring) matched.elementAt(i)).isFrozen()) {
                ring.vanish(0);
                addCombo();
            }
        }
    }

    private void clearBoard() {
        // The thread is started only after every unfrozen ring vanishes. Bonus tiles fail the cast
        // and stay.
        IntroThread introThread = new IntroThread(this);
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < columns[i].size(); j++) {
                try {
                    Ring r;
                    if (!(r = (Ring) columns[i].elementAt(j)).isFrozen()) {
                        r.vanish(0);
                    }
                } catch (Throwable t) {
                }
            }
        }
        introThread.start();
    }

    /**
     * Clears the board when the tallest column is above maxHeight: with maxHeight 7, a column of 8
     * triggers it.
     */
    private void checkOverflow() {
        int n = 0;
        for (int i = 0; i < columns.length; i++) {
            n = Math.max(n, columns[i].size());
        }
        if (n > maxHeight) {
            clearBoard();
        }
    }

    /**
     * Pushes one new tile in under every column at index 0, then checks overflow and matches.
     */
    private void addRow() {
        int lastKind = -1;
        int lastShape = -1;
        int repeats = 0;
        Tile tile = null;
        for (int i = 0; i < columns.length; i++) {
            // Retry a few times so the same ring does not keep repeating
            for (int attempt = 0; attempt < 10; attempt++) {
                int kinds = levelTable[level][0];
                int shapes = levelTable[level][1];
                Tile candidate;
                // A tile is a bonus when the random value mod 8 is 0, about one in eight;
                // otherwise it is a ring.
                if (Math.abs(Rng.random.nextInt()) % 8 > 0) {
                    int kind;
                    if ((kind = Math.abs(Rng.random.nextInt()) % kinds) != 0) {
                        // Kind 0 may use the table's full shape count; other kinds use at most 4
                        // shapes.
                        shapes = Math.min(4, shapes);
                    }
                    candidate = new Ring(context, kind, Math.abs(Rng.random.nextInt()) % shapes);
                } else {
                    candidate = new BonusTile(context, BonusTile.randomType());
                }
                tile = candidate;
                try {
                    Ring ring = (Ring) tile;
                    // repeats counts equal rings in a row along the new line: A, A accepts, and a
                    // third A reaches 2 and is drawn again, up to 10 tries, after which the last
                    // candidate stays.
                    if (ring.getShape() == lastShape && ring.getKind() == lastKind) {
                        repeats++;
                    } else {
                        repeats = 0;
                    }
                    lastShape = ring.getShape();
                    lastKind = ring.getKind();
                    if (repeats < 2) {
                        break;
                    }
                } catch (Throwable t) {
                    lastKind = -1;
                    lastShape = -1;
                    repeats = 0;
                    break;
                }
            }
            // Inserting at index 0 lifts the whole column by one row.
            columns[i].insertElementAt(tile, 0);
        }
        // Overflow is checked first, so a board that overflows is cleared before matches are
        // scored.
        checkOverflow();
        checkMatches();
    }

    /**
     * Opens the pause menu on item 0, pausing sweeps and rockets and noting the wall-clock time so
     * resume can shift the running timers.
     */
    private void openMenu() {
        if (menuOpen) {
            return;
        }
        menuOpen = true;
        confirmQuit = false;
        scrolling = false;
        Resources.queueSound(-1);
        if (menuOpen) {
            menuOpenTime = System.currentTimeMillis();
            menuSel = 0;
        }
        // Each sweep and rocket is paused here and given the paused span back on resume.
        for (int i = 0; i < effects.size(); i++) {
            FallingSprite fs = (FallingSprite) effects.elementAt(i);
            fs.pause();
        }
        for (int i = 0; i < rockets.size(); i++) {
            Rocket r = (Rocket) rockets.elementAt(i);
            r.pause();
        }
    }

    public final void onResume() {
    }

    /**
     * Losing focus opens the pause menu, so play is stopped while the screen is hidden.
     */
    public final void onPause() {
        openMenu();
    }

    /**
     * The setters in this group return the value they stored.
     */
    static int setRocketDelay(BoardScreen screen, int rocketDelay) {
        screen.rocketDelay = rocketDelay;
        return rocketDelay;
    }

    static int randomRocketDelay(BoardScreen screen) {
        // Random delay in milliseconds between the level's table values 3 and 4 in seconds: level
        // 0, with 10 and 20, gives 10000 + r % 10000, from 10000 to 19999.
        return 1000 * levelTable[screen.level][3] + Math.abs(Rng.random.nextInt()) % (1000 * levelTable[screen.level][4] - 1000 * levelTable[screen.level][3]);
    }

    static int setRowDelay(BoardScreen screen, int rowDelay) {
        screen.rowDelay = rowDelay;
        return rowDelay;
    }

    /**
     * Row delay in milliseconds from table value 5 in seconds, halved while no column is taller
     * than one tile, and stretched on short screens.
     */
    static int levelRowDelay(BoardScreen screen) {
        int delay = 1000 * levelTable[screen.level][5];
        int highest = 0;
        for (int i = 0; i < screen.columns.length; i++) {
            highest = Math.max(highest, screen.columns[i].size());
        }
        if (highest <= 1) {
            delay /= 2;
        }
        // Scales by 8 / maxHeight: 13000 ms with maxHeight 6 gives 17333.
        if (screen.maxHeight < 8) {
            delay = delay * 8 / screen.maxHeight;
        }
        return delay;
    }

    static boolean setTicked(BoardScreen screen, boolean ticked) {
        screen.ticked = ticked;
        return ticked;
    }

    static long setLastTickTime(BoardScreen screen, long lastTickTime) {
        screen.lastTickTime = lastTickTime;
        return lastTickTime;
    }

    static void doCheckMatches(BoardScreen screen) {
        screen.checkMatches();
    }

    static boolean isStarted(BoardScreen screen) {
        return screen.started;
    }

    static int getTimeLeft(BoardScreen screen) {
        return screen.timeLeft;
    }

    static boolean isTicked(BoardScreen screen) {
        return screen.ticked;
    }

    static GameContext getContext(BoardScreen screen) {
        return screen.context;
    }

    static long getLastTickTime(BoardScreen screen) {
        return screen.lastTickTime;
    }

    static boolean isMenuOpen(BoardScreen screen) {
        return screen.menuOpen;
    }

    static boolean isPickingUp(BoardScreen screen) {
        return screen.pickingUp;
    }

    static boolean isDropping(BoardScreen screen) {
        return screen.dropping;
    }

    static int getFreezeTime(BoardScreen screen) {
        return screen.freezeTime;
    }

    /**
     * Returns the remaining delay after subtracting.
     */
    static int reduceRocketDelay(BoardScreen screen, int amount) {
        return screen.rocketDelay -= amount;
    }

    static int reduceRowDelay(BoardScreen screen, int amount) {
        return screen.rowDelay -= amount;
    }

    static int getTotalTiles(BoardScreen screen) {
        return screen.totalTiles;
    }

    /**
     * Returns the live column array itself, so changes made through it affect this board.
     */
    static Vector[] getColumns(BoardScreen screen) {
        return screen.columns;
    }

    static int setTimeLeft(BoardScreen screen, int timeLeft) {
        screen.timeLeft = timeLeft;
        return timeLeft;
    }

    static int getRocketDelay(BoardScreen screen) {
        return screen.rocketDelay;
    }

    static int getLeftColumnX(BoardScreen screen) {
        return screen.leftColumnX;
    }

    static int getRightColumnX(BoardScreen screen) {
        return screen.rightColumnX;
    }

    static Board getBoard(BoardScreen screen) {
        return screen.board;
    }

    static int[][] getLevelTable() {
        return levelTable;
    }

    static int getLevel(BoardScreen screen) {
        return screen.level;
    }

    static Vector getRockets(BoardScreen screen) {
        return screen.rockets;
    }

    static int getRowDelay(BoardScreen screen) {
        return screen.rowDelay;
    }

    static int addRowDelay(BoardScreen screen, int amount) {
        return screen.rowDelay += amount;
    }

    static void doAddRow(BoardScreen screen) {
        screen.addRow();
    }

    static int reduceFreezeTime(BoardScreen screen, int amount) {
        return screen.freezeTime -= amount;
    }

    static int getCombo(BoardScreen screen) {
        return screen.combo;
    }

    static int setComboTimer(BoardScreen screen, int comboTimer) {
        screen.comboTimer = comboTimer;
        return comboTimer;
    }

    static int getComboTimer(BoardScreen screen) {
        return screen.comboTimer;
    }

    /**
     * Returns combo after lowering it.
     */
    static int decrementCombo(BoardScreen screen) {
        return --screen.combo;
    }

    static int resetCombo(BoardScreen screen) {
        screen.combo = 0;
        return 0;
    }

    static int resetFreezeTime(BoardScreen screen) {
        screen.freezeTime = 0;
        return 0;
    }

    static boolean setLevelCleared(BoardScreen screen, boolean levelCleared) {
        screen.levelCleared = levelCleared;
        return levelCleared;
    }

    static long setClearedTime(BoardScreen screen, long clearedTime) {
        screen.clearedTime = clearedTime;
        return clearedTime;
    }

    static void doSaveState(BoardScreen screen) {
        screen.saveState();
    }

    static Vector getEffects(BoardScreen screen) {
        return screen.effects;
    }

    /**
     * Setting introStart to 0 makes paint replay the intro.
     */
    static long resetIntroStart(BoardScreen screen) {
        screen.introStart = 0L;
        return 0L;
    }

    static boolean setStarted(BoardScreen screen, boolean started) {
        screen.started = started;
        return started;
    }

    static void doFlashAround(BoardScreen screen, int col, int idx) {
        screen.flashAround(col, idx);
    }

    /**
     * Returns the count from before the decrement: 3 lives returns 3 and leaves 2.
     */
    static int decrementLives(BoardScreen screen) {
        return screen.lives--;
    }

    static void doResetBoard(BoardScreen screen) {
        screen.resetBoard();
    }

    static int getLives(BoardScreen screen) {
        return screen.lives;
    }
}
