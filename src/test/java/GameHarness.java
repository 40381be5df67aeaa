import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts cMIDlet in MicroEmulator's headless host inside the test JVM, presses keys
 * through the display and reads or sets the game's state by reflection (the MIDlet class loader
 * holds the game's classes).
 */
public class GameHarness {
    // Key codes as the game's keyMask reads them
    public static final int KEY_UP = 50, KEY_DOWN = 56, KEY_LEFT = 52, KEY_RIGHT = 54, KEY_FIRE = 53;
    public static final int SOFT_LEFT = -7, SOFT_RIGHT = -6, BACK = -4, STAR = 42, POUND = 35;

    public static Class game;

    // Starts the MIDlet once per JVM and waits for the title menu (screen 20).
    public static void start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"cMIDlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        }
        waitFor("menuCode", 20, 20000);
        Thread.sleep(200);
    }

    public static Class type(String name) throws Exception {
        return game.getClassLoader().loadClass(name);
    }

    public static Object screen() throws Exception {
        return type("cMIDlet").getField("game").get(null);
    }

    public static Object get(String field) throws Exception {
        return get(game, null, field);
    }

    public static Object get(Class c, Object target, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    public static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public static void set(String field, Object value) throws Exception {
        set(game, null, field, value);
    }

    public static void set(Class c, Object target, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    // Calls a GameScreen method on the running canvas; arguments must match the declared types
    // (int, boolean, Object).
    public static Object call(String name, Object[] args) throws Exception {
        Method[] methods = game.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(screen(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    // One key press, held from its arrival in the canvas over two frame starts so that even a
    // slow frame reads it once, then released
    public static void press(int key) throws Exception {
        set("lastKeyPressed", new Integer(0));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitFor("lastKeyPressed", new Integer(key), 10000);
        nextFrame();
        nextFrame();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        nextFrame();
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void hold(int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(80);
    }

    // Waits until a static int or boolean field holds the value; fails the test otherwise.
    public static void waitFor(String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Object now = get(field);
        while (!String.valueOf(value).equals(String.valueOf(now))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + now + ", expected " + value);
            }
            Thread.sleep(10);
            now = get(field);
        }
    }

    // Presses the key until a static field holds the value (a press can be asked for twice, as
    // by the one-in-three challenge panel), then waits for the next frame to begin.
    public static void pressUntil(int key, String field, Object value) throws Exception {
        for (int i = 0; i < 10; i++) {
            press(key);
            try {
                waitFor(field, value, 3000);
                nextFrame();
                return;
            } catch (AssertionError e) {
                if (i == 9) {
                    throw e;
                }
            }
        }
    }

    // Waits until the game loop has begun its next frame (at most about ten seconds).
    public static void nextFrame() throws Exception {
        int frame = num("animCounter");
        for (int i = 0; i < 2000 && num("animCounter") == frame; i++) {
            Thread.sleep(5);
        }
    }

    // From the title menu, starts a game with the intro marked as seen and waits for the map.
    public static void newGame() throws Exception {
        start();
        set("modeFlag", Boolean.TRUE);
        pressUntil(KEY_FIRE, "menuCode", new Integer(21));
    }
}
