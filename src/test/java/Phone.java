import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, as the emulator window does, sends keys
 * through its display and reads the game's own state through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Key codes as the emulated device reports them; other keys, such as '*', are sent by their
     * character code.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the loading screen to offer its press-key text. */
    static void start() throws Exception {
        launch();
        waitLoaded();
    }

    /**
     * Starts the MIDlet in a new emulator, ending one that runs. Arguments go before the MIDlet's
     * class name.
     */
    static void launch(String... args) throws Exception {
        // canvas() and field() read the current MIDlet, so a MIDlet left from an earlier launch is
        // ended first.
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // Headless, so AWT opens no window and the tests run on machines without a display.
        System.setProperty("java.awt.headless", "true");
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // The MIDlet's class name must be the last argument.
        all[args.length] = "Main";
        Headless.main(all);
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitLoaded();
    }

    static void waitLoaded() throws Exception {
        waitFor("the loading screen", () -> scene() == 1 && (Integer) field("loadProgress") == 100 && (Boolean) field("loadDone"));
    }

    static boolean running() {
        // Compared by name: the game's classes come from the MIDlet's class loader, so Main.class
        // from this loader would not match.
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main");
    }

    static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        // Loaded through the MIDlet's loader so the class is the one the running game uses.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A field of the shown GameCanvas, static or not. */
    static Object field(String name) throws Exception {
        return field(canvas(), name);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones; for a static field, get ignores the target.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int intField(String name) throws Exception {
        return (Integer) field(name);
    }

    /** Calls a GameCanvas method by name on the shown canvas. */
    static Object call(String name, Object... args) throws Exception {
        // Takes the first method with that name and argument count, so overloads of equal arity
        // are not told apart.
        for (Method m : gameClass("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int scene() throws Exception {
        return (Integer) call("getScreenState");
    }

    /** The id of the scenario frame shown, or -1. */
    static int frame() throws Exception {
        Object frame = field("currentFrame");
        return frame == null ? -1 : (Integer) field(frame, "id");
    }

    static int musicState() throws Exception {
        return ((Player) field("musicPlayer")).getState();
    }

    /**
     * Presses a key once the canvas takes keys (a frame was painted since the last key and no menu
     * moves), and returns when the display has handled it.
     */
    static void press(int key) throws Exception {
        waitFor("the canvas to take keys", () -> !(Boolean) field("keyBusy") && !(Boolean) field("inputLocked"));
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The runnable is queued behind the key event, so its run marks the key as handled.
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        // A key that ends the MIDlet may never let the runnable run, hence the second condition.
        waitFor("the key to be handled or end the MIDlet", () -> handled.getCount() == 0 || !running());
    }

    /** Presses a key on a menu once its icon strip has stopped. */
    static void pressInMenu(int key) throws Exception {
        // At rest: menuState has reached menuType, the strip is open to full field height, the
        // position has reached its target and nothing scrolls.
        waitFor("the menu to open and stop", () -> scene() == 3 && intField("menuState") == intField("menuType")
                && intField("menuOpening") == (Integer) call("getMenuFieldHeight")
                && intField("menuPosition") == intField("menuTarget") && intField("menuScrollOffset") == 0);
        press(key);
    }

    /** Presses fire on the loading screen and on the music menu's preset entry. */
    static void toMainMenu() throws Exception {
        // The first fire leaves the loading screen; the second picks the music menu's preset
        // entry.
        press(FIRE);
        pressInMenu(FIRE);
        waitFor("the main menu", () -> intField("menuState") == 1);
    }

    /** Waits for the scene's box to open to its half height. */
    static void waitForBox(int scene, String halfHeight) throws Exception {
        waitFor("scene " + scene + " open to " + halfHeight, () -> scene() == scene && intField("menuOpening") == intField(halfHeight));
    }

    /** The Settings record: the music flag and the volume. */
    static Object[] savedSettings() throws Exception {
        // Opened without creating, so this fails if the game has not saved yet; record 1 holds the
        // boolean, then the int.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("Settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        return new Object[] {in.readBoolean(), in.readInt()};
    }

    /**
     * Used only in timeout messages; a failing read is returned as text so it cannot hide the
     * timeout itself.
     */
    private static String state() {
        try {
            return "scene " + scene() + ", frame " + frame() + ", menu " + field("menuType") + " at " + field("menuPosition") + "/"
                    + field("menuTarget") + " opening " + field("menuOpening") + ", keyBusy " + field("keyBusy") + ", inputLocked "
                    + field("inputLocked") + ", dialog " + field("dialogMode") + ", stage " + field("arcadeStage");
        } catch (Exception ex) {
            return String.valueOf(ex);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 2 ms for at most 20 s, then fails with the game state.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in " + state());
            }
            Thread.sleep(2);
        }
    }
}
