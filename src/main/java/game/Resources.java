/*
 * Static store for fonts, images, texts read from a per-language file, sound data, and the music,
 * vibration and language settings. The static initialiser builds four bitmap fonts and reads every
 * sound resource into memory. Sounds pass through a one-slot queue: queueSound records a request,
 * and playQueuedSound, called each game tick, plays it once the previous sound has had its time.
 * getString serves the loaded texts by index.
 */
package game;

import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources {

    /**
     * One byte array per sound id 0 to 8; a slot stays null if its resource failed to load, and
     * playSound then starts nothing for it.
     */
    private static byte[][] soundData = new byte[9][];
    /**
     * Id of the sound last started, or -1 when nothing plays.
     */
    private static int playingSound = -1;
    private static int queuedSound = -1;
    /**
     * Time the last queued sound was started; 0 lets the first request play at once.
     */
    private static long queuedTime = 0L;
    private static boolean queuedLoop = false;
    private static boolean hasQueued = false;
    private static AudioClip clip = null;
    public static final BitmapFont menuFont;
    public static final BitmapFont menuFontLarge;
    public static final BitmapFont smallFont;
    public static final BitmapFont scoreFont;
    private static String menuCharset = "ABCDEFGHIJKLMN%\'?OPQRSTUVWXYZ~`. ";
    private static String smallCharset = "ABCDEFGHIJKLM,:;NOPQRSTUVWXYZ`\'1234567890.@%~- |#*";
    private static String scoreCharset = "1234567890 ";
    private static String[] texts;
    /**
     * -1 until a language file loads, so the first setLanguage(getLanguage() + 1) loads language
     * 0.
     */
    private static int language = -1;
    public static int defaultLanguage = -2;
    public static String version = "1.0.0";
    public static final Image slideBarImage = ImageLoader.load("/slide_bar.png");
    public static final Image itemsImage = ImageLoader.load("/items.png");
    private static boolean vibrateEnabled;
    /**
     * Mode 0 turns all sound off; isMusicOn and isEffectsOn report modes 1 and 2.
     */
    private static int musicMode;

    private static boolean loadLanguage(int lang) {
        // A repeat request for the language already loaded returns without reading the file again.
        if (lang >= 0 && lang == language) {
            return true;
        }
        // Only languages 0 to 4 are accepted; any other value loads 0, so language 4 plus 1 wraps
        // to 0.
        if (lang >= 5 || lang < 0) {
            lang = 0;
        }
        try {
            if (texts == null) {
                texts = new String[39];
            }
            // A missing resource gives a null stream, the read throws, and the method returns
            // false with language unchanged.
            InputStream stream = texts.getClass().getResourceAsStream(new StringBuffer().append("/lang").append(lang).append(".txt").toString());

            try {
                int i = 0;
                // Exactly 39 lines are read; once the stream ends, the remaining entries become
                // empty strings.
                while (i < texts.length) {
                    StringBuffer buffer = new StringBuffer();
                    int ch = stream.read();
                    // skip one line break left over from the previous line
                    if (ch == 10 || ch == 13) {
                        ch = stream.read();
                    }
                    while (ch != -1 && ch != 10 && ch != 13) {
                        buffer.append((char) ch);
                        ch = stream.read();
                    }
                    texts[i] = buffer.toString();
                    i++;
                }
            } finally {
                stream.close();
            }

            language = lang;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getString(int index) {
        if (texts != null && index >= 0 && index < texts.length) {
            return texts[index];
        }
        // An out-of-range index, or no texts loaded, gives "ERR" rather than an exception.
        return "ERR";
    }

    static {
        // Both menu fonts share this charset and offset table, so glyph positions are read the
        // same way from both images.
        int[][] menuFontWidths = {
            {0, 14, 24, 34, 44, 54 + 1, 63 + 1, 74 + 1, 86 + 1, 91 + 1, 101 + 1, 111 + 1, 122 + 1, 136 + 1, 148 + 1, 156 + 1, 162 + 1, 172 + 1},
            {0, 12 + 1, 21 + 1, 34 + 1, 44 + 1, 55 + 1, 66 + 1, 79 + 1, 91 + 1, 108 + 1, 121 + 1, 133 + 1, 146 + 1, 154 + 1, 160 + 1, 164 + 1, 172 + 1}
        };

        menuFont = new BitmapFont(ImageLoader.load("/menu_font.png"), null, menuCharset, menuFontWidths);
        menuFontLarge = new BitmapFont(ImageLoader.loadNumberedImage("/menu_font", 11), null, menuCharset, menuFontWidths);
        int[][] smallFontWidths = {
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 69, 77, 85, 93, 101, 106, 111, 116},
            {0, 8, 16, 24, 32, 40, 48, 55, 63, 71, 79, 87, 95, 103, 108, 113},
            {0, 6, 14, 22, 30, 38, 46, 54, 62, 70, 78, 83, 91, 97, 105, 111, 116}
        };

        smallFont = new BitmapFont(ImageLoader.load("/small_font.png"), itemsImage, smallCharset, smallFontWidths);
        int[][] scoreFontWidths = {
            {0, 5, 11, 17, 23, 29, 35, 41, 47, 53, 58, 62}
        };
        scoreFont = new BitmapFont(ImageLoader.load("/score_font.png"), null, scoreCharset, scoreFontWidths);
        
        menuFont.setSpacing(0);
        menuFontLarge.setSpacing(0);
        smallFont.setSpacing(0);
        scoreFont.setSpacing(0);
        vibrateEnabled = false;
        musicMode = 0;
        
        // Every sound is read into memory here, before any is played.
        for (int i = 0; i < soundData.length; i++) {
            loadSound(i);
        }
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public static int getMusicMode() {
        return musicMode;
    }

    public static boolean isMusicOn() {
        return musicMode == 1;
    }

    public static boolean isEffectsOn() {
        return musicMode == 2;
    }

    public static int getLanguage() {
        return language;
    }

    public static void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public static void setMusicMode(int mode) {
        musicMode = mode;
    }

    public static void setLanguage(int lang) {
        loadLanguage(lang);
    }

    private static boolean loadSound(int index) {
        String soundName;

        switch (index) {
            case 0:
                soundName = "start";
                break;
            case 1:
                soundName = "egypt2-ok3";
                break;
            case 2:
                soundName = "3-inarow-2";
                break;
            case 3:
                soundName = "die";
                break;
            case 4:
                soundName = "Firebomb";
                break;
            case 5:
                soundName = "laserbeam-2";
                break;
            case 6:
                soundName = "Powerup";
                break;
            case 7:
                soundName = "rocket-explosion";
                break;
            case 8:
                soundName = "tik-tik-3";
                break;
            default:
                return false;
        }

        String resourcePath = new StringBuffer().append("/").append(soundName).append(".mmf").toString();

        soundData[index] = null;
        try {
            DataInputStream input = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int byteValue;
            try {
                // Reads one byte at a time until the stream ends and keeps the whole file in
                // memory.
                while ((byteValue = input.read()) >= 0) {
                    output.write(byteValue);
                }
            } finally {
                input.close();
            }

            soundData[index] = output.toByteArray();
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public static void playQueuedSound() {
        if (hasQueued) {
            // The gap since the last start must exceed 5000 ms while sound 0 is playing and 1000
            // ms otherwise. Until then the request waits, and a newer queueSound replaces it.
            if (queuedTime <= 0L || System.currentTimeMillis() - queuedTime > (playingSound == 0 ? 5000 : 1000)) {
                playSound(queuedSound, queuedLoop);
                queuedSound = -1;
                queuedTime = System.currentTimeMillis();
                hasQueued = false;
            }
        }
    }

    public static void queueSound(int soundId) {
        // Ids past the table are dropped; -1 passes and queues a stop.
        if (soundId >= soundData.length) {
            return;
        }

        // Only sound 1 loops.
        queuedLoop = (soundId == 1);
        queuedSound = soundId;
        hasQueued = true;
    }

    public static boolean playSound(int soundId, boolean loop) {
        if (soundId >= soundData.length) {
            return false;
        }

        try {
            // The clip is kept and replayed when the same sound is asked for again; any other id,
            // including -1, stops and drops it first.
            if (playingSound != soundId || soundId == -1 || clip == null) {
                playingSound = -1;
                if (clip != null) {
                    clip.stop();
                    clip = null;
                }

                // With music mode 0, id -1 or missing data nothing new starts, so this branch also
                // serves as a stop.
                if (soundId <= -1 || musicMode == 0 || soundData[soundId] == null) {
                    return false;
                }

                clip = new AudioClip(1, soundData[soundId], 0, soundData[soundId].length);
            }

            if (clip == null) {
                return false;
            }

            clip.play(loop ? 0 : 1, 5);
            playingSound = soundId;
            return true;
        } catch (Exception error) {
            return false;
        }
    }
}
