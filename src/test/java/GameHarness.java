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
    public static final int SOFT_RIGHT = -7, BACK = -4, STAR = 42, POUND = 35;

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

    public static int num(Object target, String field) throws Exception {
        return ((Number) field(target, field)).intValue();
    }

    public static long money() throws Exception {
        return ((Long) get("money")).longValue();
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

    // Presses the key once, as a player does, and waits until a static field holds the value;
    // then waits for the next frame to begin. A lost press fails the test.
    public static void pressAndWait(int key, String field, Object value) throws Exception {
        press(key);
        waitFor(field, value, 10000);
        nextFrame();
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
        set("introSeen", Boolean.TRUE);
        pressAndWait(KEY_FIRE, "menuCode", new Integer(21));
    }

    // The four intro pages (screen 34), one press each, then the map.
    public static void readIntro() throws Exception {
        for (int page = 1; page < 4; page++) {
            pressAndWait(KEY_FIRE, "cursor", new Integer(page));
        }
        pressAndWait(KEY_FIRE, "menuCode", new Integer(21));
    }

    // Reads the banner (screen 33 or 41) to its end, one press a line once its first ten frames,
    // which take no key, are past; then waits for the next screen.
    public static void readBanner(int next) throws Exception {
        int banner = num("menuCode");
        while (num("frameCounter") < 10) {
            Thread.sleep(10);
        }
        while (num("menuCode") == banner) {
            int line = num("bannerIndex");
            press(KEY_FIRE);
            if (num("menuCode") == banner && num("bannerIndex") != line + 1) {
                throw new AssertionError("the press on banner line " + line + " was lost");
            }
        }
        waitFor("menuCode", new Integer(next), 10000);
        nextFrame();
    }

    // Closes the panel that opens a level (screen 5, introStep 0) with one press once it shows;
    // a challenge it rolls (one level in three) shows its own panel, closed with a second press.
    public static void closePanel() throws Exception {
        waitFor("menuCode", new Integer(5), 30000);
        nextFrame();
        nextFrame();
        press(KEY_FIRE);
        if (Boolean.TRUE.equals(get("challengeShown"))) {
            press(KEY_FIRE);
        }
        waitFor("introStep", new Integer(1), 10000);
        nextFrame();
    }

    // A new game from the title menu: intro pages, map, first world's preview and loading, up to
    // the banner that opens level 0 (screen 33).
    public static void startFirstLevel() throws Exception {
        start();
        pressAndWait(KEY_FIRE, "menuCode", new Integer(34));
        readIntro();
        pressAndWait(KEY_FIRE, "menuCode", new Integer(49));
        pressAndWait(KEY_FIRE, "resourcesLoaded", Boolean.TRUE);
        waitFor("menuCode", new Integer(33), 30000);
    }

    // A field of a game object, e.g. field(get("hero"), "posX")
    public static Object field(Object target, String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    // Empties the board but for the block at (column, row) of the level's cells, and lets the
    // paddle (size 2) span the board, so the ball comes back until it clears the block.
    public static void leaveBlock(int column, int row) throws Exception {
        byte[][] cells = (byte[][]) field(get("levelScreen"), "cells");
        for (int c = 0; c < cells.length; c++) {
            for (int r = 0; r < cells[c].length; r++) {
                cells[c][r] = (byte) (c == column && r == row ? 2 : 0);
            }
        }
        set(type("Level"), null, "dirty", Boolean.TRUE);
        ((int[]) get("paddleWidths"))[2] = 110;
    }
}
