/*
 * Drives the main menu and its screens: the hero choice, help, options, the high-score table and
 * its name entry, with language, music and vibration settings. Menu position is read from the
 * selectedIndex field and from screen pixels against two fixed colours. ScoreTable.getInstance
 * gives the table that the game and the tests both add to, and Resources holds the strings and
 * sound settings. The "file" starts keep options and scores across a second Phone.start, while a
 * "memory" start begins with an empty table.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The start, the main menu and its screens, scores, settings and sound.
 */
public class MenuTest {

    /**
     * Pixel colours of the slide bar and of the menu background, compared with phone.pixel.
     */
    static final int BAR = 0x283ca0;
    static final int BACKGROUND = 0x755624;

    @After
    public void stop() {
        Phone.stop();
    }

    static int selected(Phone phone) {
        // Reads selectedIndex of whichever screen is current.
        return Phone.<Integer>get(phone.screen(), "selectedIndex");
    }

    @Test
    public void startShowsTheMainMenuAndItsStarFollowsUpAndDown() {
        Phone phone = Phone.start("memory");
        assertEquals("MainCanvas", phone.canvas().getClass().getSimpleName());
        assertEquals("GameScreen", phone.screenName());
        assertEquals("PLAY", Phone.call(phone.type("Resources"), "getString", 2));
        // The slide bar marks the selected row: item 0 at y 84, item 1 at y 104.
        phone.waitFor(() -> phone.pixel(20, 90) == BAR);
        assertEquals(BACKGROUND, phone.pixel(20, 110));
        phone.press(Phone.DOWN);
        assertEquals(1, selected(phone));
        phone.waitFor(() -> phone.pixel(20, 110) == BAR);
        assertEquals(BACKGROUND, phone.pixel(20, 90));
        // UP twice from item 1 wraps past item 0 to item 4, the last of the five items.
        phone.press(Phone.UP, Phone.UP);
        assertEquals(4, selected(phone));
    }

    @Test
    public void mainMenuItemsLeadToTheirScreensAndBackToTheSameItem() {
        Phone phone = Phone.start("memory");
        // Item 1 opens the help lines.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.get(phone.screen(), "helpLines") != null);
        // LEFT closes the help and leaves item 1 selected.
        phone.press(Phone.LEFT);
        assertNull(Phone.get(phone.screen(), "helpLines"));
        assertEquals(1, selected(phone));

        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("OptionsMenu", phone.screenName());
        // UP from the first options item wraps to its last, which returns to the main menu on item
        // 2.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals("GameScreen", phone.screenName());
        assertEquals(2, selected(phone));

        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("HighScoreScreen", phone.screenName());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, selected(phone));

        // Three UPs go from item 3 to item 0, which opens ChooseScreen.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("ChooseScreen", phone.screenName());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("GameScreen", phone.screenName());
        assertEquals(0, selected(phone));

        // UP from item 0 wraps to item 4, which exits, so the current MIDlet is no longer this
        // one.
        phone.press(Phone.UP, Phone.FIRE);
        assertNotEquals(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void chooseScreenTurnsAmongTheHeroesAndStartsWithTheChosenOne() {
        Phone phone = Phone.start("memory");
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        assertEquals(2, (int) Phone.<Integer>get(phone.screen(), "selected"));
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(1, (int) Phone.<Integer>get(phone.screen(), "selected"));
        // SOFT_LEFT starts a level whose board difficulty is the chosen hero.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("BoardScreen", phone.screenName());
        assertEquals(1, (int) Phone.<Integer>get(Phone.get(phone.screen(), "board"), "difficulty"));
    }

    /** Ends a game on its game-over screen with the given score, and leaves it. */
    static void endGame(Phone phone, int score) {
        Object board = phone.startLevel(0);
        phone.run(() -> {
            Phone.set(board, "score", score);
            // Clearing started ends play at the game-over screen.
            Phone.set(board, "started", false);
        });
        // The level thread ends on its next look.
        Phone.sleep(300);
        // SOFT_RIGHT leaves the game-over screen for the high-score screens.
        phone.press(Phone.SOFT_RIGHT);
    }

    static Object table(Phone phone) {
        return Phone.call(phone.type("ScoreTable"), "getInstance");
    }

    @Test
    public void aQualifyingScoreTakesANameAndStandsAtItsRank() {
        Phone phone = Phone.start("memory");
        // A memory start has no stored scores.
        assertEquals(0, (int) Phone.<Integer>call(table(phone), "getCount"));
        endGame(phone, 500);
        assertEquals("HighScoreEntryScreen", phone.screenName());
        // These presses enter the name for 500, which the table then shows as "BC", and FIRE
        // confirms it.
        phone.press(Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.FIRE);
        assertEquals("HighScoreScreen", phone.screenName());
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN);
        endGame(phone, 300);
        // The 300 entry is confirmed with FIRE alone and stands as "A".
        phone.press(Phone.FIRE);
        String[] rows = Phone.get(phone.screen(), "entryTexts");
        assertEquals("BC 500", rows[0]);
        assertEquals("A 300", rows[1]);
        // Exactly two rows, highest first.
        assertEquals(2, rows.length);
    }

    @Test
    public void theTableKeepsTenRowsHighestFirst() {
        Phone phone = Phone.start("memory");
        Object table = table(phone);
        assertEquals(10, (int) Phone.<Integer>call(table, "getSize"));
        for (int score = 100; score <= 1100; score += 100) {
            // Eleven scores from 100 to 1100, with 600 replaced by 650, fill the ten rows and push
            // 100 out.
            Phone.call(table, "add", "P" + score, score == 600 ? 650 : score);
        }
        // The tie comes after P600's 650.
        Phone.call(table, "add", "TIE", 650);
        assertEquals(10, (int) Phone.<Integer>call(table, "getCount"));
        assertEquals("P1100", Phone.call(table, "getName", 0));
        // An equal score stands below the one already there.
        assertEquals("P600", Phone.call(table, "getName", 5));
        assertEquals("TIE", Phone.call(table, "getName", 6));
        // The rows are 1100 down to 700, then P600's 650, TIE's 650, 500, 400 and 300; 100 and 200
        // have dropped out.
        assertEquals(300, (int) Phone.<Integer>call(table, "getScoreAt", 9));
    }

    @Test
    public void highScoresShowTheStoredRowsAndLeaveToTheMenu() {
        Phone phone = Phone.start("memory");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // An empty table shows no rows.
        assertEquals(0, Phone.<String[]>get(phone.screen(), "entryTexts").length);
        phone.press(Phone.FIRE);
        // The row added while the screen is closed shows when it reopens, ranked "1. ".
        Phone.call(table(phone), "add", "ANN", 90);
        phone.press(Phone.FIRE);
        assertEquals("ANN 90", Phone.<String[]>get(phone.screen(), "entryTexts")[0]);
        assertEquals("1. ", Phone.<String[]>get(phone.screen(), "rankLabels")[0]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("GameScreen", phone.screenName());
        assertEquals(3, selected(phone));
    }

    @Test
    public void optionsAndScoresAreKeptForTheNextStart() {
        // Deletes the stored scores file so this file-backed run starts with an empty table.
        new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/scores.rs").delete();
        Phone phone = Phone.start("file");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Item 0, music, starts with text 32.
        assertEquals(32, Phone.<int[]>get(phone.screen(), "items")[0]);
        // FIRE changes the music item, DOWN and FIRE change the language, and DOWN and FIRE switch
        // vibration on.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(33, Phone.<int[]>get(phone.screen(), "items")[0]);
        assertEquals(30, Phone.<int[]>get(phone.screen(), "items")[2]);
        assertEquals(200, Phone.Device.vibrated);
        Phone.call(table(phone), "add", "KEPT", 70);
        Phone.call(table(phone), "save");

        // A second start from the same files reads back music mode 1, vibration, the second
        // language and the one kept score.
        phone = Phone.start("file");
        Class<?> resources = phone.type("Resources");
        assertEquals(1, (int) Phone.<Integer>call(resources, "getMusicMode"));
        assertTrue(Phone.<Boolean>call(resources, "isVibrateEnabled"));
        assertEquals("SPIELEN", Phone.call(resources, "getString", 2));
        assertEquals("KEPT", Phone.call(table(phone), "getName", 0));
        assertEquals(70, (int) Phone.<Integer>call(table(phone), "getScoreAt", 0));
        assertEquals(1, (int) Phone.<Integer>call(table(phone), "getCount"));
    }

    @Test
    public void theLanguageItemSwitchesTheTextsAndComesRoundAgain() {
        Phone phone = Phone.start("memory");
        Class<?> resources = phone.type("Resources");
        // Nothing stored: the default language, which falls back to the first file.
        assertEquals(0, (int) Phone.<Integer>call(resources, "getLanguage"));
        // Each line is the text of its number, empty lines too.
        assertEquals("CONTINUE?", Phone.call(resources, "getString", 35));
        assertEquals("PRESS 5", Phone.call(resources, "getString", 38));
        // DOWN twice and FIRE open the options, then DOWN and FIRE change the language once.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("SPIELEN", Phone.call(resources, "getString", 2));
        assertEquals("5 DRUECKEN", Phone.call(resources, "getString", 38));
        // Four more presses on the language item come back to the first, so there are five
        // languages in all.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals("PLAY", Phone.call(resources, "getString", 2));
        // Setting 9, out of range, leaves the language at 0.
        Phone.call(resources, "setLanguage", 9);
        assertEquals(0, (int) Phone.<Integer>call(resources, "getLanguage"));
    }

    @Test
    public void soundsPlayByMusicModeAndVibrationOnlyWhenOn() {
        Phone phone = Phone.start("memory");
        Class<?> resources = phone.type("Resources");
        Class<?> clip = loadClip(phone);
        phone.run(() -> Phone.call(resources, "setMusicMode", 0));
        phone.run(() -> Phone.call(resources, "queueSound", 1));
        phone.flush();
        Phone.sleep(200);
        // In mode 0 a queued sound never plays.
        assertNull(Phone.get(clip, "current"));

        phone.run(() -> Phone.call(resources, "setMusicMode", 1));
        phone.run(() -> Phone.call(resources, "queueSound", 1));
        phone.waitFor(() -> Phone.get(clip, "current") != null);
        Object music = Phone.get(clip, "current");
        // Music plays with loop 0, while the later one-shot sounds have loop 1.
        assertEquals(0, (int) Phone.<Integer>get(music, "loop"));
        // A second sound waits a second after the first, then stops it and plays once.
        phone.run(() -> Phone.call(resources, "queueSound", 2));
        phone.waitFor(() -> Phone.get(clip, "current") != music);
        assertFalse(Phone.<Boolean>get(music, "playing"));
        assertEquals(1, (int) Phone.<Integer>get(Phone.get(clip, "current"), "loop"));

        // Effects mode: a hit plays the crash sound, once.
        phone.run(() -> Phone.call(resources, "setMusicMode", 2));
        Object board = phone.startLevel(0);
        // Vibration is never switched on in this test, so the hit must leave the count at 0.
        Phone.Device.vibrated = 0;
        phone.run(() -> Phone.<java.util.Vector<Object>>get(board, "rockets").addElement(
                phone.make("Rocket", phone.canvas(), Phone.<Integer>get(board, "cursorX") + 10, 20, 1000)));
        // The board locks when the rocket hits.
        phone.waitFor(() -> Phone.<Boolean>call(Phone.get(board, "board"), "isLocked"));
        assertEquals(0, Phone.Device.vibrated);
        // playingSound 3 is the crash sound the hit plays in effects mode.
        phone.waitFor(() -> Phone.<Integer>get(resources, "playingSound") == 3);
        assertEquals(1, (int) Phone.<Integer>get(Phone.get(clip, "current"), "loop"));
    }

    static Class<?> loadClip(Phone phone) {
        try {
            // Loading AudioClip through the MIDlet's class loader gives the class the game uses,
            // so its static "current" field is the one the game sets.
            return phone.midlet.getClass().getClassLoader().loadClass("com.samsung.util.AudioClip");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
