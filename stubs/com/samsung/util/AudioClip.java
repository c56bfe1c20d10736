package com.samsung.util;

/**
 * Stand-in for the phone's audio device (com.samsung.util.AudioClip), which only the phone has.
 * It plays nothing: it keeps what it was asked to play and prints each request, so a run shows
 * which clip played and whether it loops.
 */
public class AudioClip {

    /**
     * The clip that play was last called on, or null.
     */
    public static AudioClip current;
    public final int type;
    public final byte[] data;
    public final int offset;
    public final int length;
    public int loop = -1;
    public int volume;
    public boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * loop 0 repeats without end, 1 plays once.
     */
    public void play(int loop, int volume) {
        this.loop = loop;
        this.volume = volume;
        playing = true;
        current = this;
        System.out.println("AudioClip: play " + length + " bytes, loop " + loop + ", volume " + volume);
    }

    public void stop() {
        playing = false;
        System.out.println("AudioClip: stop");
    }
}
