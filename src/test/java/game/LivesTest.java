/*
 * Checks losing lives, the game-over choices, the in-game menu and pausing the MIDlet, reusing
 * LevelTest's helpers to lay out boards. Rockets are added straight to the board's rockets vector
 * at a chosen place and speed, so one placed above the cursor with speed 1000 hits at once. Intro
 * and thread state are read from board flags and by counting the level's SpawnThread instances.
 * The menu settings are checked through the vibration length Phone.Device records and the "scores"
 * record store.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Lives and the game-over screen, the in-game menu, and pausing the MIDlet.
 */
public class LivesTest {

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Delegates to LevelTest.num to read an int field.
     */
    static int num(Object target, String field) {
        return LevelTest.num(target, field);
    }

    static boolean flag(Object target, String field) {
        return Phone.<Boolean>get(target, field);
    }

    /** Sends a rocket from just below the board at the given speed. */
    static Object rocket(Phone phone, Object board, int x, int y, int speed) {
        // The rocket takes the canvas, x, y and speed, and is added inside phone.run.
        Object rocket = phone.make("Rocket", phone.canvas(), x, y, speed);
        phone.run(() -> Phone.<Vector<Object>>get(board, "rockets").addElement(rocket));
        return rocket;
    }

    static void skipIntro(Phone phone, Object board) {
        // Moving introStart 4000 ms into the past lets the intro end on the level's next look,
        // after which started is true.
        phone.run(() -> Phone.set(board, "introStart", System.currentTimeMillis() - 4000));
        phone.waitFor(() -> flag(board, "started"));
    }

    static long levelThreads(Phone phone) {
        // Only threads of class game.SpawnThread loaded by this phone's MIDlet class loader count,
        // so threads from other Phone instances do not.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("game.SpawnThread")
                && t.getClass().getClassLoader() == phone.midlet.getClass().getClassLoader()).count();
    }

    @Test
    public void aHitOrAColumnPastTheScreenTakesOneLifeAndReplaysTheIntro() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        phone.run(() -> Phone.call(phone.type("Resources"), "setVibrateEnabled", true));
        Object old = LevelTest.columns(board)[0].firstElement();
        // Ten pixels right of the cursor at y 20 and speed 1000, the rocket reaches the board
        // straight away.
        rocket(phone, board, num(board, "cursorX") + 10, 20, 1000);
        phone.waitFor(() -> num(board, "lives") == 2);
        // With vibration on, the hit vibrates for 1000 ms.
        assertEquals(1000, Phone.Device.vibrated);
        // A fresh board of one row.
        phone.waitFor(() -> LevelTest.columns(board)[0].size() == 1 && LevelTest.columns(board)[0].firstElement() != old);
        assertFalse(flag(board, "introDone"));
        // The timer goes back to 100000 for the replayed level.
        assertEquals(100000, num(board, "timeLeft"));
        // The level's thread ends during the intro, and the intro's end starts one again.
        phone.waitFor(() -> levelThreads(phone) == 0);
        skipIntro(phone, board);
        phone.waitFor(() -> levelThreads(phone) == 1);

        Object[] stack = new Object[8];
        for (int i = 0; i < stack.length; i++) {
            // Kinds i % 3 make every three neighbours unequal, so the stack of eight forms no
            // line.
            stack[i] = LevelTest.ring(phone, i % 3, i % 2);
        }
        LevelTest.lay(phone, board, stack, new Object[]{LevelTest.ring(phone, 0, 3)});
        LevelTest.moveTo(phone, board, 1);
        LevelTest.act(phone, board, Phone.FIRE);
        LevelTest.moveTo(phone, board, 0);
        // Picking the lone ring from column 1 and dropping it on column 0 makes nine tiles there,
        // past the screen, which costs the second life.
        LevelTest.act(phone, board, Phone.FIRE);
        phone.waitFor(() -> num(board, "lives") == 1);
        assertFalse(flag(board, "introDone"));
    }

    @Test
    public void withNoLifeLeftTheGameOverScreenContinuesTheLevelOrLeaves() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        phone.run(() -> {
            // Zero lives left and a nonzero score, to see that continuing resets it.
            Phone.set(board, "lives", 0);
            Phone.set(board, "score", 700);
        });
        rocket(phone, board, num(board, "cursorX") + 10, 20, 1000);
        phone.waitFor(() -> !flag(board, "started"));
        Phone.sleep(300);
        assertTrue(flag(board, "introDone"));
        // introDone set with levelCleared unset marks the game-over screen rather than a cleared
        // level.
        assertFalse(flag(board, "levelCleared"));
        // SOFT_LEFT continues with a new board at level 0 and score 0.
        phone.press(Phone.SOFT_LEFT);
        Object again = phone.screen();
        assertNotSame(board, again);
        assertEquals(0, num(again, "level"));
        assertEquals(0, num(again, "score"));

        skipIntro(phone, again);
        rocket(phone, again, num(again, "cursorX") + 10, 20, 1000);
        phone.waitFor(() -> !flag(again, "started"));
        Phone.sleep(300);
        // Score 0 does not make the table.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("HighScoreScreen", phone.screenName());
    }

    @Test
    public void resumingTheInGameMenuGoesOnWherePlayStopped() {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        // A slow rocket low on the screen, so its climb can be measured both while the menu is
        // open and after it closes.
        Object rocket = rocket(phone, board, 150, 200, 14);
        Phone.sleep(300);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(flag(board, "menuOpen"));
        int y = num(rocket, "posY");
        int time = num(board, "timeLeft");
        Phone.sleep(700);
        // While the menu is open neither the rocket nor the timer moves.
        assertEquals(y, num(rocket, "posY"));
        assertEquals(time, num(board, "timeLeft"));
        phone.press(Phone.FIRE);
        assertFalse(flag(board, "menuOpen"));
        // flush runs pending work, so posY is read right after the resume.
        phone.flush();
        // 700 ms more would have taken the rocket 50 pixels higher.
        assertTrue(num(rocket, "posY") > y - 40);
        // After the resume both move again.
        phone.waitFor(() -> num(rocket, "posY") < y - 5 && num(board, "timeLeft") < time);
    }

    @Test
    public void theInGameMenuShowsHelpSwitchesMusicAndVibrationAndQuits() throws Exception {
        Phone phone = Phone.start("memory");
        Object board = phone.startLevel(0);
        // SOFT_RIGHT opens the menu, DOWN reaches the help item and FIRE shows the scrolling help.
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertTrue(flag(board, "scrolling"));
        phone.press(Phone.DOWN);
        assertTrue(num(board, "scrollTarget") > 0);
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(flag(board, "scrolling"));
        // The next item is music; FIRE changes its text to 33 and stores the setting, read back as
        // the first int of record 1 in the "scores" store.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(33, Phone.<int[]>get(board, "menuItems")[2]);
        RecordStore store = RecordStore.openRecordStore("scores", false);
        assertEquals(1, new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        // The vibration item changes its text to 30 and vibrates for 200 ms when switched on.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(30, Phone.<int[]>get(board, "menuItems")[3]);
        assertEquals(200, Phone.Device.vibrated);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(flag(board, "confirmQuit"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(flag(board, "confirmQuit"));
        // After the cancel, FIRE asks again and SOFT_LEFT confirms the quit.
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("HighScoreScreen", phone.screenName());
    }

    @Test
    public void pausingTheMidletPausesMenusAndOpensTheInGameMenu() {
        Phone phone = Phone.start("memory");
        Class<?> clip = MenuTest.loadClip(phone);
        phone.run(() -> Phone.call(phone.type("Resources"), "setMusicMode", 1));
        // Pausing on the main menu blacks out the screen, and FIRE leaves the GameScreen where it
        // is.
        phone.midletAccess().pauseApp();
        phone.waitFor(() -> phone.pixel(5, 5) == 0);
        phone.press(Phone.FIRE);
        assertEquals("GameScreen", phone.screenName());
        // 53 is the MIDP key code for keypad 5; it brings back the menu background and restarts
        // the music with loop 0.
        phone.press(53);
        phone.waitFor(() -> phone.pixel(5, 5) == MenuTest.BACKGROUND);
        phone.waitFor(() -> Phone.get(clip, "current") != null);
        assertEquals(0, (int) Phone.<Integer>get(Phone.get(clip, "current"), "loop"));

        Object board = phone.startLevel(0);
        // Pausing during a level opens the in-game menu instead.
        phone.midletAccess().pauseApp();
        phone.flush();
        assertTrue(flag(board, "menuOpen"));
    }
}
