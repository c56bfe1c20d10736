/*
 * Runs the game inside MicroEmulator with no window, so tests can press keys, read pixels and
 * reach the game's fields and methods. The first start builds one Common and Context that every
 * later start reuses; each later start destroys the running MIDlet first. Keys go in through
 * DisplayAccess, and each is followed by a flush that queues an empty runnable with callSerially
 * and waits for it, so a test sees the game only after the game has handled the input. The game's
 * classes come from the MIDlet's own loader, so they are reached by reflection, and run keeps
 * writes to them on the event thread.
 */
package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game started as MicroEmulator starts it: the MIDlet loaded through MIDletClassLoader, on
 * the default device, without a window. The game's classes are the loader's, so the tests reach
 * their members by name.
 */
public final class Phone {

    /**
     * Key codes handed unchanged to DisplayAccess.keyPressed and keyReleased by down and up.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The default device, keeping the last vibration asked of it. */
    public static final class Device extends J2SEDevice {
        /**
         * Written on whichever thread the game vibrates from and read by the test thread, hence
         * volatile; it holds the duration of the latest call and is never reset here.
         */
        public static volatile int vibrated;

        public boolean vibrate(int duration) {
            vibrated = duration;
            return super.vibrate(duration);
        }
    }

    /**
     * The emulator's surroundings with no window: NoUiDisplayComponent keeps the image that pixel
     * reads.
     */
    static final class Context implements EmulatorContext {
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();

        public org.microemu.DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            // Resolves through the running MIDlet's class, so the name is looked up by the game's
            // loader, and a MIDlet must be current.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Every platform request is refused.
            return false;
        }
    }

    /**
     * Built on the first start and kept for all later ones; pixel reads context's display
     * component.
     */
    private static Common common;
    private static Context context;
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the game. rms "memory" starts with empty record stores, "file" keeps them between
     * starts.
     */
    public static synchronized Phone start(String rms) {
        if (common == null) {
            context = new Context();
            common = new Common(context);
        } else {
            // A second start destroys the game that is running before launching a new one.
            stop();
        }
        // Drops the record store manager of any earlier start before the arguments are read again.
        common.setRecordStoreManager(null);
        // The arguments are the --rms mode and then the MIDlet class game.Rng; Device.class makes
        // the emulator use the subclass that records vibrations.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", rms, "game.Rng")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
        common.initMIDlet(true);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // Returns only once the game shows a Displayable, within waitFor's 8 second limit.
        phone.waitFor(() -> phone.display().getCurrent() != null);
        return phone;
    }

    public static synchronized void stop() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            try {
                // With no current MIDlet nothing happens; otherwise destroyApp is called
                // unconditional, and its checked exceptions are rethrown unchecked.
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    /** The canvas, as the game's GameContext. */
    public Displayable canvas() {
        return display().getCurrent();
    }

    /** The canvas's current screen. */
    public Object screen() {
        // Looks up the field "screen" on the canvas's class or its superclasses.
        return get(canvas(), "screen");
    }

    public String screenName() {
        return screen().getClass().getSimpleName();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public MIDletAccess midletAccess() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public void press(int... keys) {
        for (int key : keys) {
            down(key);
            // Stops sending keys if the MIDlet changed or ended on a key down, so later keys never
            // reach a different game; the key is then never released.
            if (MIDletBridge.getCurrentMIDlet() != midlet) {
                return;
            }
            up(key);
        }
    }

    public void down(int key) {
        access().keyPressed(key);
        // Flushing before the sleep makes the press handled, not just queued, when the hold
        // begins.
        flush();
        // Long enough for a paint to see the key held.
        sleep(150);
    }

    public void up(int key) {
        access().keyReleased(key);
        // The canvas clears the key on its next tick.
        sleep(200);
        // Flushing after the sleep makes sure the tick that cleared the key has run before the
        // next key.
        flush();
    }

    /**
     * From the main menu: plays the hero of the given difficulty, skips the 3-2-1 intro and holds
     * back the level's rockets and rising rows. Returns the BoardScreen.
     */
    public Object startLevel(int difficulty) {
        press(FIRE);
        // Difficulty 2 sends FIRE, LEFT, LEFT, FIRE; difficulty 0 sends FIRE twice.
        for (int i = 0; i < difficulty; i++) {
            press(LEFT);
        }
        press(FIRE);
        Object board = screen();
        // Moving introStart 4000 back makes the intro count as already over; done on the event
        // thread so no tick sees a half-made change.
        run(() -> set(board, "introStart", System.currentTimeMillis() - 4000));
        // Waits until the board itself has set rocketDelay, then overwrites both delays so rockets
        // and rising rows stay away for the test.
        waitFor(() -> Phone.<Integer>get(board, "rocketDelay") > 0);
        run(() -> {
            set(board, "rocketDelay", 1000000);
            set(board, "rowDelay", 1000000);
        });
        return board;
    }

    /** Waits for every event queued so far: keys, paints and the canvas's ticks. */
    public void flush() {
        // Returns at once without waiting if the MIDlet has ended.
        run(() -> { });
    }

    /** Runs r on the event thread, between the game's paints and keys. */
    public void run(Runnable r) {
        // The array carries a Throwable from the event thread back to this one.
        Throwable[] error = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // A MIDlet that ended runs no more events.
            for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS); i++) {
                if (MIDletBridge.getCurrentMIDlet() != midlet) {
                    return;
                }
                if (i == 50) {
                    throw new AssertionError("event thread stuck");
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null) {
            // Whatever r threw, AssertionError included, arrives wrapped in a RuntimeException
            // with it as cause.
            throw new RuntimeException(error[0]);
        }
    }

    public void waitFor(BooleanSupplier condition) {
        // The condition is checked on the calling thread every 20 ms, not on the event thread, for
        // up to 8 seconds.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** What the emulator last drew on the phone's screen. */
    public int pixel(int x, int y) {
        // The flush lets queued paints finish before the image is read.
        flush();
        J2SEMutableImage image = (J2SEMutableImage) context.display.getDisplayImage();
        // The mask drops alpha, so colors compare as 0xRRGGBB.
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A game class as the MIDlet's loader has it. */
    public Class<?> type(String name) {
        try {
            // Names are given without the "game." package; the test classpath's own copy would be
            // a different class.
            return midlet.getClass().getClassLoader().loadClass("game." + name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks from the class upward, so a field in a subclass hides one of the same name above
        // it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Thrown only after no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    /** A field of target, or a static one when target is a Class. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            if (target instanceof Class) {
                return (T) field((Class<?>) target, name).get(null);
            }
            // Instance fields are looked up from the object's runtime class.
            return (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            // Looks the field up from the target's own class and sets it on that object.
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of target, or a static one when target is a Class. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, taking the first found in the nearest
                // class; argument types are left to invoke.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return (T) m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps InvocationTargetException so the game's own exception becomes
                        // the cause.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    public Object make(String type, Object... args) {
        // Picks the first declared constructor with the same number of parameters; any failure to
        // construct is wrapped.
        for (java.lang.reflect.Constructor<?> c : type(type).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                try {
                    return c.newInstance(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(type);
    }
}
