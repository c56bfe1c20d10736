/*
 * Plays level scenes on a BoardScreen through a Phone started for each test, reading and setting
 * the board's fields by name. The helpers build rings and bonus tiles and lay them into the
 * board's column vectors. They put the cursor over a column and press keys, waiting on the
 * pickingUp and dropping flags so every assertion sees a finished move. Each test starts its own
 * Phone and the @After method stops it, so no board state carries from one test to the next.
 * Assertions then read frozen flags, score, combo, timers and lives.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * A level on BoardScreen as the canvas runs it: moving, picking and dropping, lines, rows,
 * rockets, the timer, bonus tiles and the heroes' rules.
 */
public class LevelTest {

    /**
     * Runs after every test so the next Phone.start begins without the previous game.
     */
    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Reads an int field of any game object by name, through Phone.get.
     */
    static int num(Object target, String field) {
        return Phone.<Integer>get(target, field);
    }

    /**
     * One Vector per column; lay fills each from the bottom, so index 0 is the bottom tile and the
     * last element is the top.
     */
    static Vector<Object>[] columns(Object board) {
        return Phone.get(board, "columns");
    }

    /** Lays out the columns from the bottom up; columns not given are emptied. */
    static void lay(Phone phone, Object board, Object[]... tiles) {
        // The columns are rebuilt inside phone.run, not directly from the test thread.
        phone.run(() -> {
            for (int i = 0; i < columns(board).length; i++) {
                columns(board)[i].removeAllElements();
                // The i < tiles.length guard in the inner condition lets columns past the given
                // arrays stay empty after removeAllElements.
                for (int j = 0; i < tiles.length && j < tiles[i].length; j++) {
                    columns(board)[i].addElement(tiles[i][j]);
                }
            }
        });
    }

    /**
     * In these tests, rings match only when both kind and shape agree; a difference in either
     * breaks a line.
     */
    static Object ring(Phone phone, int kind, int shape) {
        return phone.make("Ring", phone.canvas(), kind, shape);
    }

    static Object bonus(Phone phone, int type) {
        return phone.make("BonusTile", phone.canvas(), type);
    }

    /** Puts the board over column col, as a finished move leaves it. */
    static void moveTo(Phone phone, Object board, int col) {
        // In wrap mode column 0 sits one columnWidth right of leftColumnX, as hero 1's start at
        // leftColumnX + 20 shows; with columnWidth 20 and no wrap, col 3 gives leftColumnX + 60.
        int left = num(board, "leftColumnX") + (Phone.<Boolean>get(board, "wrapMode") ? num(board, "columnWidth") : 0);
        phone.run(() -> Phone.set(board, "cursorX", left + col * num(board, "columnWidth")));
    }

    /** Presses a key and waits for the pick-up or drop it started to end. */
    static void act(Phone phone, Object board, int key) {
        // Without this wait the next assertion could read the tile while it is still moving.
        phone.press(key);
        phone.waitFor(() -> !Phone.<Boolean>get(board, "pickingUp") && !Phone.<Boolean>get(board, "dropping"));
    }

    static Object held(Object board) {
        // The held tile is kept on the board's inner "board" object rather than on the
        // BoardScreen; null means nothing is held.
        return Phone.call(Phone.get(board, "board"), "getTile");
    }

    /**
     * A frozen tile is one a line or a bonus has cleared; it stays in its column until it
     * vanishes.
     */
    static boolean frozen(Object tile) {
        return Phone.<Boolean>call(tile, "isFrozen");
    }

    @Test
    public void aTapMovesOneColumnAHoldGlidesAndTheBoardSnapsToAColumn() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        int left = num(board, "leftColumnX");
        assertEquals(left, num(board, "cursorX"));
        phone.press(Phone.RIGHT);
        // The dragging flag stays true while the board slides, so cursorX is only read once it has
        // settled.
        phone.waitFor(() -> !Phone.<Boolean>get(board, "dragging"));
        assertEquals(left + 20, num(board, "cursorX"));
        phone.down(Phone.RIGHT);
        Phone.sleep(700);
        phone.up(Phone.RIGHT);
        phone.waitFor(() -> !Phone.<Boolean>get(board, "dragging"));
        int moved = num(board, "cursorX") - left;
        // More than 40 pixels means the hold went further than two single taps, and the modulo
        // check shows it still stopped on a column.
        assertTrue(moved > 40);
        assertEquals(0, moved % 20);
        // Held long to the left, it stops at the first column.
        phone.down(Phone.LEFT);
        Phone.sleep(1500);
        phone.up(Phone.LEFT);
        phone.waitFor(() -> !Phone.<Boolean>get(board, "dragging"));
        assertEquals(left, num(board, "cursorX"));
    }

    @Test
    public void fireMovesTheTopTileAndThreeEqualRingsVanishForFiftyEach() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Object a = ring(phone, 0, 0);
        Object b = ring(phone, 0, 0);
        Object c = ring(phone, 0, 0);
        // Column 0 holds a under b; column 1 holds an unequal ring under c, so c is the top tile
        // there.
        lay(phone, board, new Object[]{a, b}, new Object[]{ring(phone, 1, 1), c});
        moveTo(phone, board, 1);
        // The first FIRE over column 1 picks up its top tile.
        act(phone, board, Phone.FIRE);
        assertSame(c, held(board));
        assertEquals(1, columns(board)[1].size());
        moveTo(phone, board, 0);
        // Dropping c onto b puts three equal rings in column 0, a line in a column.
        act(phone, board, Phone.FIRE);
        assertNull(held(board));
        assertTrue(frozen(a) && frozen(b) && frozen(c));
        // Three rings at 50 each give 150.
        assertEquals(150, num(board, "score"));
        // The shown score counts up as the level thread counts the combo down.
        assertEquals(3, num(board, "combo"));
        phone.waitFor(() -> num(board, "combo") == 0);
        // The frozen rings leave the column only after the combo count-down has finished.
        phone.waitFor(() -> columns(board)[0].isEmpty());
    }

    @Test
    public void rowsRiseRocketsFlyAndTheTimerRunsDown() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        int time = num(board, "timeLeft");
        lay(phone, board, new Object[]{ring(phone, 0, 0)});
        phone.run(() -> {
            // Zero delays make the next row and the next rocket come at once.
            Phone.set(board, "rowDelay", 0);
            Phone.set(board, "rocketDelay", 0);
        });
        // A rising row adds one tile to every column: column 7, empty before, gets 1, and column 0
        // goes from 1 to 2.
        phone.waitFor(() -> columns(board)[7].size() == 1 && columns(board)[0].size() == 2);
        phone.waitFor(() -> !Phone.<Vector<Object>>get(board, "rockets").isEmpty());
        Object rocket = Phone.<Vector<Object>>get(board, "rockets").firstElement();
        assertEquals(14, num(rocket, "speed"));
        int y = num(rocket, "posY");
        // posY falls as the rocket climbs, so a drop of more than 10 shows it in flight.
        phone.waitFor(() -> num(rocket, "posY") < y - 10);
        assertTrue(num(board, "timeLeft") < time);
        // Once a row has risen the delay is set again, so it is positive.
        assertTrue(num(board, "rowDelay") > 0);
    }

    @Test
    public void atTimeOutTheLevelIsClearedAndAKeyAfterASecondStartsTheNext() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        // 300 leaves the timer only a moment before it runs out.
        phone.run(() -> Phone.set(board, "timeLeft", 300));
        phone.waitFor(() -> Phone.<Boolean>get(board, "levelCleared"));
        assertFalse(Phone.<Boolean>get(board, "started"));
        // A key pressed straight after the clear is ignored and the same board stays on screen.
        phone.press(Phone.FIRE);
        assertSame(board, phone.screen());
        Phone.sleep(1000);
        // After the one-second wait FIRE builds a new board for level 1.
        phone.press(Phone.FIRE);
        Object next = phone.screen();
        assertNotEquals(board, next);
        assertEquals(1, num(next, "level"));
        // The second background.
        phone.waitFor(() -> phone.pixel(40, 150) == 0x1e4628);
    }

    @Test
    public void bonusTilesThatActWhenPicked() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Object turning = bonus(phone, 2);
        lay(phone, board, new Object[]{bonus(phone, 1)}, new Object[]{bonus(phone, 6)}, new Object[]{turning});
        // The cursor starts over column 0, so this FIRE picks up the type 1 tile.
        act(phone, board, Phone.FIRE);
        // Type 1 freezes the timers for 10 s.
        assertNull(held(board));
        assertEquals(10000, num(board, "freezeTime"));
        int time = num(board, "timeLeft");
        Phone.sleep(600);
        // timeLeft stands still during the freeze while freezeTime itself counts down.
        assertEquals(time, num(board, "timeLeft"));
        assertTrue(num(board, "freezeTime") < 10000);
        moveTo(phone, board, 1);
        act(phone, board, Phone.FIRE);
        // Picking the type 6 tile adds a life, taking lives to 4.
        assertEquals(4, num(board, "lives"));
        moveTo(phone, board, 2);
        act(phone, board, Phone.FIRE);
        int type = Phone.<Integer>call(turning, "getType");
        // Picking the type 2 tile changes its type to another one.
        assertNotEquals(2, type);
        // It is held as its new type, unless that type acts on pick-up.
        assertEquals(type != 1 && type != 6, held(board) == turning);
    }

    @Test
    public void bonusTilesThatActWhenDropped() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Object[] match = {ring(phone, 0, 1), ring(phone, 0, 1), ring(phone, 0, 1)};
        Object other = ring(phone, 1, 2);
        Object[] column = {ring(phone, 1, 0), ring(phone, 2, 0)};
        // Column 0 holds the type 0 bonus, column 1 has match[0] and match[1] with other between
        // them, column 2 holds match[2], column 3 the type 3 bonus and column 4 two unequal rings.
        lay(phone, board, new Object[]{bonus(phone, 0)}, new Object[]{match[0], other, match[1]},
                new Object[]{match[2]}, new Object[]{bonus(phone, 3)}, column);
        act(phone, board, Phone.FIRE);
        moveTo(phone, board, 1);
        // Dropped onto column 1, whose top is match[1], the type 0 tile clears all three match
        // rings although they form no line; other differs in both kind and shape.
        act(phone, board, Phone.FIRE);
        // Type 0 clears every ring like the landing column's top one.
        assertTrue(frozen(match[0]) && frozen(match[1]) && frozen(match[2]));
        assertFalse(frozen(other));
        moveTo(phone, board, 3);
        // Picks the type 3 tile from column 3 and drops it on column 4.
        act(phone, board, Phone.FIRE);
        moveTo(phone, board, 4);
        act(phone, board, Phone.FIRE);
        // Type 3 clears the landing column.
        assertTrue(frozen(column[0]) && frozen(column[1]));

        // Type 5 blasts the 3 x 3 block where it lands; a 5 in the block blasts its own.
        Object[][] tiles = new Object[5][];
        // The ring at column i, row j gets kind (i + j) % 3 and shape j, so no three equal rings
        // stand in a line on their own.
        for (int i = 0; i < 5; i++) {
            tiles[i] = new Object[]{ring(phone, i % 3, 0), ring(phone, (i + 1) % 3, 1), ring(phone, (i + 2) % 3, 2)};
        }
        Object chained = bonus(phone, 5);
        tiles[3][1] = chained;
        lay(phone, board, tiles[0], tiles[1], tiles[2], tiles[3], tiles[4], new Object[]{bonus(phone, 5)});
        moveTo(phone, board, 5);
        // Picks the type 5 tile from column 5, then drops it on column 2.
        act(phone, board, Phone.FIRE);
        moveTo(phone, board, 2);
        act(phone, board, Phone.FIRE);
        assertTrue(frozen(tiles[1][1]) && frozen(tiles[3][2]) && frozen(chained));
        // Column 0 lies outside the first block.
        assertFalse(frozen(tiles[0][0]));
        // The chained tile at column 3 blasts columns 2 to 4 only after the first blast, so this
        // waits rather than asserting at once.
        phone.waitFor(() -> frozen(tiles[4][0]) && frozen(tiles[4][2]));
        assertFalse(frozen(tiles[0][2]));
    }

    @Test
    public void theSweepFallsToTheBottomRowAndHitsEveryColumnOnce() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Object[][] tiles = new Object[8][];
        for (int i = 0; i < 8; i++) {
            // Shapes i % 4 differ between neighbours, so no row forms a line and only the sweep
            // scores.
            tiles[i] = new Object[]{ring(phone, 0, i % 4), ring(phone, 1, i % 4)};
        }
        tiles[6] = new Object[]{bonus(phone, 4)};
        lay(phone, board, tiles);
        moveTo(phone, board, 6);
        // Picks the type 4 tile from column 6 and drops it on column 3.
        act(phone, board, Phone.FIRE);
        moveTo(phone, board, 3);
        act(phone, board, Phone.FIRE);
        Vector<Object> effects = Phone.get(board, "effects");
        // The whole sweep runs as a single effect, which leaves the vector when it is done.
        assertEquals(1, effects.size());
        phone.waitFor(effects::isEmpty);
        for (int i = 0; i < 8; i++) {
            if (i != 6) {
                assertTrue("column " + i, frozen(tiles[i][0]));
                // Only the bottom ring of each column is hit; the ring above it stays.
                assertFalse("column " + i, frozen(tiles[i][1]));
            }
        }
        // Seven ring columns, one ring each at 50, give 350.
        assertEquals(7 * 50, num(board, "score"));
    }

    @Test
    public void eachHeroHasItsRule() {
        // 0: UP picks a second tile while one is held.
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Object first = ring(phone, 0, 0);
        Object second = ring(phone, 1, 1);
        // first lies on top of second in column 0.
        lay(phone, board, new Object[]{second, first});
        act(phone, board, Phone.FIRE);
        // UP while first is held picks up second as the paired tile.
        act(phone, board, Phone.UP);
        assertSame(first, held(board));
        assertSame(second, Phone.call(Phone.get(board, "board"), "getPairedTile"));

        // 1: the board travels a column further each way, and wraps round at the ends.
        phone = Phone.start("memory");
        Object wide = phone.startLevel(1);
        // Hero 1's wrap mode starts the cursor one column in, 20 pixels right of leftColumnX.
        assertEquals(num(wide, "leftColumnX") + 20, num(wide, "cursorX"));
        phone.press(Phone.LEFT);
        phone.waitFor(() -> !Phone.<Boolean>get(wide, "dragging"));
        // LEFT from the first column wraps round to one column short of rightColumnX.
        assertEquals(num(wide, "rightColumnX") - 20, num(wide, "cursorX"));

        // 2: five undos: UP throws the held tile away.
        phone = Phone.start("memory");
        Object undo = phone.startLevel(2);
        lay(phone, undo, new Object[]{ring(phone, 0, 0)});
        act(phone, undo, Phone.FIRE);
        // UP throws the held tile away and uses an undo, taking undoCount from 5 to 4.
        act(phone, undo, Phone.UP);
        assertNull(held(undo));
        assertEquals(4, num(undo, "undoCount"));
    }

    /** Lays the columns out and checks them for lines. */
    static void check(Phone phone, Object board, Object[]... tiles) {
        lay(phone, board, tiles);
        // doCheckMatches is static on BoardScreen and takes the board, so it runs right after lay
        // without a move.
        phone.run(() -> Phone.call(phone.type("BoardScreen"), "doCheckMatches", board));
    }

    @Test
    public void threeEqualRingsMakeALineInAColumnARowOrEitherDiagonal() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        // Twelve equal rings give fresh ones for each line; x, y and z are unequal to them and to
        // each other.
        Object[] a = new Object[12];
        for (int i = 0; i < a.length; i++) {
            a[i] = ring(phone, 2, 3);
        }
        Object x = ring(phone, 1, 1);
        Object y = ring(phone, 0, 2);
        Object z = ring(phone, 1, 0);
        // a[0] and a[1] lie under x, and a[2] in column 1 sits beside a[0] alone, so no three
        // equal rings meet.
        check(phone, board, new Object[]{a[0], a[1], x}, new Object[]{a[2]});
        assertFalse(frozen(a[0]) || frozen(a[2]));
        check(phone, board, new Object[]{a[0], a[1], a[2]});
        assertTrue(frozen(a[0]) && frozen(a[1]) && frozen(a[2]));
        // A bonus tile breaks a row.
        check(phone, board, new Object[]{a[3]}, new Object[]{bonus(phone, 0)}, new Object[]{a[4]}, new Object[]{a[5]});
        assertFalse(frozen(a[3]) || frozen(a[4]));
        // Columns 1 to 3 make a bottom row of three, while x in column 0 stays out of it.
        check(phone, board, new Object[]{x}, new Object[]{a[3]}, new Object[]{a[4]}, new Object[]{a[5]});
        assertTrue(frozen(a[3]) && frozen(a[4]) && frozen(a[5]));
        assertFalse(frozen(x));
        // A rising diagonal: a[6] at the bottom of column 0, a[7] second in column 1, a[8] third
        // in column 2.
        check(phone, board, new Object[]{a[6]}, new Object[]{x, a[7]}, new Object[]{y, z, a[8]});
        assertTrue(frozen(a[6]) && frozen(a[7]) && frozen(a[8]));
        // A falling diagonal: a[9] third in column 0, a[10] second in column 1, a[11] at the
        // bottom of column 2.
        check(phone, board, new Object[]{x, y, a[9]}, new Object[]{z, a[10]}, new Object[]{a[11]});
        assertTrue(frozen(a[9]) && frozen(a[10]) && frozen(a[11]));
        assertFalse(frozen(x) || frozen(y) || frozen(z));
        // Rings already vanishing stay in their line unscored.
        int score = num(board, "score");
        check(phone, board, new Object[]{a[0], a[1], a[2]});
        assertEquals(score, num(board, "score"));
        // Four lines of three rings at 50 each make 600, each ring scored once.
        assertEquals(12 * 50, score);
    }

    @Test
    public void theLevelRowSetsTheDelaysOfRowsAndRockets() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        Class<?> type = phone.type("BoardScreen");
        // Row 0: rows every 13 s, halved while no column is taller than one tile.
        lay(phone, board, new Object[]{ring(phone, 0, 0)});
        // With every column one tile tall, the 13000 of row 0 is halved to 6500.
        assertEquals(6500, (int) Phone.<Integer>call(type, "levelRowDelay", board));
        lay(phone, board, new Object[]{ring(phone, 0, 0), ring(phone, 1, 0)});
        assertEquals(13000, (int) Phone.<Integer>call(type, "levelRowDelay", board));
        phone.run(() -> Phone.set(board, "level", 29));
        // Level 29 gives 6000, with column 0 two tiles tall so nothing is halved.
        assertEquals(6000, (int) Phone.<Integer>call(type, "levelRowDelay", board));
        // Rockets come between columns 3 and 4 of the row, in seconds.
        for (int i = 0; i < 50; i++) {
            // The delay is random, so 50 draws are each checked against the 4000 to 6000 range.
            int delay = Phone.<Integer>call(type, "randomRocketDelay", board);
            assertTrue(delay >= 4000 && delay < 6000);
        }
    }
}
