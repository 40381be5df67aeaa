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

    // One key press and release, each given a few frames
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(80);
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

    // Presses the key until a static field holds the value; a press can fall between two slow
    // frames, so each press is given some time to show before the next one.
    public static void pressUntil(int key, String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!String.valueOf(value).equals(String.valueOf(get(field)))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(field) + ", expected " + value);
            }
            press(key);
            for (int i = 0; i < 100 && !String.valueOf(value).equals(String.valueOf(get(field))); i++) {
                Thread.sleep(10);
            }
        }
    }

    // A new game from the title menu: intro pages, map, first world's preview and loading, up to
    // the banner that opens level 0 (screen 33).
    public static void newGame() throws Exception {
        start();
        pressUntil(KEY_FIRE, "menuCode", new Integer(34), 10000);
        pressUntil(KEY_FIRE, "menuCode", new Integer(21), 20000);
        pressUntil(KEY_FIRE, "menuCode", new Integer(49), 10000);
        pressUntil(KEY_FIRE, "resourcesLoaded", Boolean.TRUE, 30000);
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
