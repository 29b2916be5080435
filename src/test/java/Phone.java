import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator 2.0.4 inside the test JVM, set up like org.microemu.app.Headless
 * (no window: NoUiDisplayComponent, the 320x240 phone of src/main/device, RecordStores in memory).
 * Default device key codes: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE/SELECT -5, soft keys -6/-7, digits '0'..'9'.
 */
public final class Phone {
    private static Common emulator;
    private static DeviceEntry device;
    private static MIDlet midlet;
    /**
     * Volatile because the emulator's repaint thread bumps it while test threads read it.
     */
    private static volatile int frames;

    private Phone() {}

    /** Sets up the device once per JVM; afterwards Image, Graphics, RecordStore and Manager work. */
    public static synchronized void init() {
        // Runs once per JVM, so the emulator and its memory RMS are shared by every case.
        if (emulator != null) return;
        // Must be set before any AWT class loads, or a window would be needed.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() { // same as Headless's context
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources go through the current MIDlet's class, so some MIDlet must always be
                // running. Hence the Launcher below.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        // "--rms memory" (Headless's default): RecordStores live in this JVM only, never on disk.
        // The 320x240 phone of src/main/device (its folder joins MicroEmulator's class path) and the MIDlet's attributes.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--classpath", new java.io.File("src/main/device").getAbsoluteFile().toURI().toString(),
                "--device", "program/phone.xml", "--propertiesjad", "src/main/device/Program.jad")), device, J2SEDevice.class);
        // Counts every repaint of the screen buffer, which waitFrames measures against.
        context.getDisplayComponent().addDisplayRepaintListener(image -> frames++);
        // Run the built-in Launcher MIDlet, like Headless without arguments: Image.createImage(String)
        // looks resources up through the current MIDlet's class and fails while there is none.
        emulator.initMIDlet(true);
    }

    /** Starts a MIDlet by class name exactly like the emulator: own MIDletClassLoader, fresh statics. */
    public static MIDlet start(String midletClass) {
        return start(midletClass, false);
    }

    /**
     * sharedClasses=true loads the MIDlet with the test's class loader ("--usesystemclassloader"), so the
     * test may cast to project classes; statics then survive between starts and the MIDlet's own
     * threads/Timers are not stopped on destroy.
     */
    public static synchronized MIDlet start(String midletClass, boolean sharedClasses) {
        init();
        // Only one MIDlet runs at a time; the previous one is destroyed first.
        stop();
        List<String> args = new ArrayList<String>(Arrays.asList(midletClass));
        // Placed ahead of the class name.
        if (sharedClasses) args.add(0, "--usesystemclassloader");
        emulator.initParams(args, device, J2SEDevice.class);
        emulator.initMIDlet(true); // instantiates the MIDlet and calls startApp() on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // The Launcher still being current means the named class never started.
        if (midlet == null || midlet instanceof Launcher) throw new IllegalStateException("MIDlet did not start: " + midletClass);
        return midlet;
    }

    /** Destroys the started MIDlet if it still runs: destroyApp(true), as the emulator does. */
    public static synchronized void stop() {
        // Does nothing when no MIDlet was started or its context is already gone.
        MIDletContext ctx = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (ctx != null) {
            emulator.notifyDestroyed(ctx);
            MIDletBridge.destroyMIDletContext(ctx);
        }
    }

    /** True once the started MIDlet called notifyDestroyed() (or was stopped). */
    public static boolean destroyed() {
        // Also true after stop(), since the context is then destroyed.
        return midlet != null && MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Deletes all RecordStores (the memory RMS is shared by every start in this JVM). */
    public static void clearRms() {
        init();
        // Empties the stores every start shares, including saves and high scores.
        emulator.getRecordStoreManager().deleteStores();
    }

    private static DisplayAccess display() {
        MIDletContext ctx = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = ctx == null ? null : ctx.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable the MIDlet shows (e.g. its Canvas); null once destroyed. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Key events are queued on the emulator's event thread, as from the phone's keypad. */
    public static void press(int keyCode) { display().keyPressed(keyCode); }
    public static void release(int keyCode) { display().keyReleased(keyCode); }

    /** Presses and releases a key as a player does, with time for the game loop to see both. */
    public static void key(int keyCode) throws InterruptedException {
        // 150 ms after the press and after the release let the game loop see both as separate
        // events.
        press(keyCode);
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    /** Frames painted into the emulator's screen buffer so far. */
    public static int frames() { return frames; }

    /** Waits until n more frames were painted; false on timeout. */
    public static boolean waitFrames(int n, long timeoutMs) throws InterruptedException {
        // Counts only frames painted after this call.
        int target = frames + n;
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames < target) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits until the MIDlet called notifyDestroyed(); false on timeout. */
    public static boolean waitDestroyed(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!destroyed()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** The emulator's screen buffer as last painted: 320x284, the 320x240 canvas at y 22. */
    public static Image screen() {
        // The canvas starts at y 22 here, so canvas row r is buffer row 22 + r.
        return emulator.getDevice().getDeviceDisplay().getDisplayImage();
    }

    /** Paints the current Displayable on the calling thread into a new Image of its size (320x240 canvas). */
    public static Image screenshot() {
        Displayable d = current();
        // Paints on the calling thread, outside the emulator's own repaint.
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(img.getGraphics());
        return img;
    }

    /** ARGB colour of one pixel. */
    public static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        // Reads a single pixel as ARGB, including alpha, which callers mask off.
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    /** ARGB pixels of an Image, row by row. */
    public static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }
}
