package game;

/**
 * What the MIDlet calls on its canvas.
 */
interface Lifecycle {

    void onPause();
}
