package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The high score table, highest first, and the settings, kept together in one record of the
 * phone's record store.
 */
public final class ScoreTable {

    private static final String STORE_NAME = "scores";
    private static ScoreTable instance;
    private final String[] names = new String[10];
    private final int[] scores = new int[10];
    private int count;

    /**
     * The first call loads the table and the settings. Without a stored language the default one
     * is loaded.
     */
    public static ScoreTable getInstance() {
        if (instance == null) {
            instance = new ScoreTable();
            instance.load();
        }
        return instance;
    }

    private void load() {
        int language = Resources.defaultLanguage;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    Resources.setMusicMode(input.readInt());
                    Resources.setVibrateEnabled(input.readBoolean());
                    language = input.readInt();
                    count = input.readInt();
                    for (int i = 0; i < count; i++) {
                        names[i] = input.readUTF();
                        scores[i] = input.readInt();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        Resources.setLanguage(language);
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(Resources.getMusicMode());
            output.writeBoolean(Resources.isVibrateEnabled());
            output.writeInt(Resources.getLanguage());
            output.writeInt(count);
            for (int i = 0; i < count; i++) {
                output.writeUTF(names[i]);
                output.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the row at its rank; on a full table the last row drops off. Callers add only a score
     * above getScoreAt(getSize() - 1).
     */
    public final void add(String name, int score) {
        int i = Math.min(count, names.length - 1);
        while (i > 0 && scores[i - 1] < score) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
            i--;
        }
        names[i] = name;
        scores[i] = score;
        count = Math.min(count + 1, names.length);
    }

    /**
     * The rows the table can hold.
     */
    public final int getSize() {
        return names.length;
    }

    public final int getCount() {
        return count;
    }

    /**
     * 0 past the rows held, so any score above 0 enters a table that is not full.
     */
    public final int getScoreAt(int index) {
        return index < count ? scores[index] : 0;
    }

    public final String getName(int index) {
        return names[index];
    }
}
