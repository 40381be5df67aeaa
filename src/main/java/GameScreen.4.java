import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. It holds global game, save and sound state in static fields, renders
 * each frame into a 128x116 back buffer, and tracks key edges per frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    // Offsets der einzelnen Sounds in s.dat
    public static final short[] OFFSETS = {0, 1831, 2531, 2715, 2715, 2888, 3000, 4744, 4744, 4744, 4744, 4744, 4744, 4744};

    public static boolean savedFlag = false;
    public static boolean running = true;
    public static boolean cheatUnlocked = false;
    public static String[] texts;
    public static String[] labels;
    public static boolean firstStart = true;
    public static boolean helpMode = false;
    public static int selection = 0;

    public static int[][] cellPositions = {
            {62, 14}, {16, 22}, {49, 49}, {0, 54},
            {14, 93}, {65, 79}, {100, 89}, {95, 47}
    };

    public static String[] helpTexts;
    public static int step = 1;
    public static boolean introDone = false;

    // Hintergrundbilder
    public static BitmapFont backdrop = null;
    public static BitmapFont menuScreen = null;
    public static int[] values;
    public static BitmapFont overlay = null;
    public BitmapFont sprite;

    public static boolean gameOver = false;
    public int nextScreen2 = 0;
    public static String[] menuTexts;
    public static boolean modeFlag;
    public static boolean Testing;
    public static int bestLevel = 0;
    public static boolean allCleared = false;
    public static BitmapFont bigSprite2;
    public static BitmapFont[] digits;
    public static Bullet[] bullets;
    public static boolean[] levelUnlocked;
    public static Powerup[] items;

    // Achievement list
    public static boolean[] achievements;
    public static boolean[] levelLost;
    public static boolean[] levelWon;
    public static int cursorPosition;
    public static int particleCount;

    // level
    public static int currentLevel;
    public static int bonus = 0;
    public static int gameState = 0;
    public static boolean paused = false;
    public static boolean gameOver2 = false;
    public static int unlockMask = 0;

    // Anzahl Leben
    public static int lives;

    // Geld
    public static long money = 100L;

    // High score list
    public static long[] highScores;
    public static int soundVolume = 1;
    public static boolean soundEnabled = true;
    public static boolean cheatMode = false;

    // Anzahl der Level und deren Laengen aus levels.dat
    public static int levelCount;
    public static int[] levelLengths;
    public static int[] levelIndex;
    public static int[][] levelData;

    public static int comboCount;
    static public boolean repaintNeeded = true;

    // Verbleibende Zeit in ms
    public static long timeLeft = 180000L;
    public static boolean doubledOnce = false;

    /**
     * The previous menu option.
     */
    public static int previousOption = -2;

    // Tastenstatus
    public static int heldKeys = 0;
    public static int keyFlags = 0;
    public static int introTick = 0;
    public static int pendingKeys = 0;
    public static int releasedPending = 0;

    /**
     * The menu option which is currently selected
     */
    public static int menuCode = 10;
    public static int nextScreen = 0;

    /**
     * Are we currently transitioning to another state?
     */
    public static boolean transitioning = false;

    public static long lastTickTime2 = 0L;
    public static long startTime = -1L;

    /**
     * Framerate in ms in seqence milliseconds.
     */
    public static long frameTime, fps = 5000L, screen_1 = -1L;
    public static boolean showFps = false;
    public long animTick = 0L;

    // String fuer die Debugausgabe.
    public static String debugText = "";

    public Image backBuffer = Image.createImage(128, 116);   // back buffed image
    public Graphics backGraphics = backBuffer.getGraphics(); // The back buffer graphics

    // Sounddaten aus s.dat
    public static byte[] dmy;
    // Unsere Hintergrundmusik
    public static Player player = null;
    static public boolean playerStarted = false;
    public static int currentSound = -1;

    public static int lastKey = -1;
    public static boolean keyPending = true;
    public static int lastKeyPressed = 0;

    /**
     * Loads the saved data
     */
    public static void loadState() {
        // The save record written by saveState is 154 bytes, so 500 bytes is enough. The read
        // order below must match the write order in saveState byte for byte.
        byte[] temp = new byte[500];

        try {
            RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);

            if (rs.getNumRecords() > 0) {
                // Record ID 1 is the record that saveState adds on its first save.
                rs.getRecord(1, temp, 0);

                int i = 0;

                int version = temp[i++];
                // Any version byte other than 1 discards the whole save.
                if (version != 1) {
                    // Speicher veraltet, setze zurueck.
                    rs.closeRecordStore();  // close record store
                    resetProgress();
                    return;
                } else {
                    // Level Status
                    currentLevel = temp[i++];
                    // Sound
                    soundVolume = temp[i++];
                    soundEnabled = (temp[i++]) != 0;
                    // Cheats
                    cheatMode = (temp[i++]) != 0;
                    // Freischaltungen
                    unlockMask = 0;
                    // Four bytes, least significant first, the same order saveState writes.
                    for (int j = 0; j < 4; j++)
                        unlockMask |= (temp[i++] & 0xff) << (j << 3);
                    // Geld
                    money = 0;
                    for (int j = 0; j < 4; j++)
                        money |= (temp[i++] & 0xff) << (j << 3);
                    // Levelfreischaltung
                    for (int j = 0; j <= 13; j++)
                        levelUnlocked[j] = (temp[i++]) != 0;
                    // Score Tabelle
                    for (int j = 0; j < 10; j++)
                        highScores[j] = 0;
                    for (int j = 0; j < 10; j++) {
                        highScores[j] = 0;
                        for (int k = 0; k < 4; k++) {
                            highScores[j] <<= 8;
                            highScores[j] |= (temp[i++] & 0xff);
                        }
                    }
                    // Achievements
                    for (int j = 0; j < 50; j++)
                        achievements[j] = (temp[i++]) != 0;
                    gameOver = (temp[i++]) != 0;
                    for (int j = 0; j < 5; j++) {
                        levelLost[j] = (temp[i++]) != 0;
                        levelWon[j] = (temp[i++]) != 0;
                    }
                    allCleared = (temp[i++]) != 0;
                    modeFlag = (temp[i++]) != 0;
                    Testing = (temp[i++]) != 0;
                    bestLevel = 0;
                    for (int j = 0; j < 4; j++)
                        bestLevel |= (temp[i++] & 0xff) << (j << 3);
                    paused = (temp[i++]) != 0;
                    doubledOnce = (temp[i++]) != 0;
                    GameScreen.lives = 0;
                    for (int j = 0; j < 4; j++)
                        lives |= (temp[i++] & 0xff) << (j << 3);
                    gameState = 0;
                    for (int j = 0; j < 4; j++)
                        gameState |= (temp[i++] & 0xff) << (j << 3);
                    GameScreen.running = (temp[i++] == 1);

                    GameScreen.cheatUnlocked = (temp[i++] == 1);

                    // This replaces the gameState just read. For example, currentLevel 23 gives
                    // gameState 2.
                    gameState = currentLevel / 10;

                    GameSettings.settingEnabled = (temp[i++] == 1);
                    gameOver2 = (temp[i++] == 1);

                    bonus = 0;
                    for (int j = 0; j < 4; j++)
                        bonus |= (temp[i++] & 0xff) << (j << 3);

                    savedFlag = (temp[i++] == 1);

                } // else
            } // if

            // Any exception, including a missing array or a short record, is swallowed. Fields
            // read before the failure keep their new values.
            rs.closeRecordStore();  // close record store

        } catch (Exception ignored) {
        } // catch
    }

    /**
     * Saves current progress state
     */
    public static void saveState() {
        // levelUnlocked (14), highScores (10), achievements (50), levelLost and levelWon (5 each)
        // must already be allocated. This method does not create them.
        byte[] temp = new byte[500];
        int i = 0;

        // Werte zwischenspeichern
        long savedMoney = money;
        // These are copies because the loops below shift them to zero while writing.
        int savedMask = GameScreen.unlockMask;
        int savedBest = GameScreen.bestLevel;

        // Version byte. loadState rejects anything but 1, so bump it together with any layout
        // change.
        temp[i++] = 1;              // version number

        try {
            RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);

            // save level also
            temp[i++] = (byte) currentLevel;
            // Lautstaerke
            temp[i++] = (byte) soundVolume;
            // Sound an oder aus
            temp[i++] = (byte) (soundEnabled ? 1 : 0);
            // Cheats an oder aus.
            temp[i++] = (byte) (GameScreen.cheatMode ? 1 : 0);
            // Freischaltungen
            for (int j = 0; j < 4; j++) {
                // Only the low 32 bits are stored, least significant byte first. A larger money
                // value loses its upper bits.
                temp[i++] = (byte) (savedMask & 0xff);
                savedMask >>= 8;
            }
            // Money
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedMoney & 0xffL);
                savedMoney >>= 8;
            }
            // Level Freischaltungen
            for (int j = 0; j <= 13; j++)
                temp[i++] = (byte) (levelUnlocked[j] ? 1 : 0);

            // Highscoretabelle
            for (int j = 0; j < 10; j++) {
                long score = highScores[j];
                for (int k = 0; k < 4; k++) {
                    temp[i++] = (byte) (score & 0xff);
                    score >>= 8;
                }
            }
            // Achievements
            for (int j = 0; j < 50; j++)
                temp[i++] = (byte) (achievements[j] ? 1 : 0);

            temp[i++] = (byte) (gameOver ? 1 : 0);
            for (int j = 0; j < 5; j++) {
                temp[i++] = (byte) (levelLost[j] ? 1 : 0);
                temp[i++] = (byte) (levelWon[j] ? 1 : 0);
            }
            temp[i++] = (byte) (allCleared ? 1 : 0);
            temp[i++] = (byte) (modeFlag ? 1 : 0);
            // Testmodus an oder aus?
            temp[i++] = (byte) (Testing ? 1 : 0);
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedBest & 0xff);
                savedBest >>= 8;
            }
            temp[i++] = (byte) (paused ? 1 : 0);
            temp[i++] = (byte) (doubledOnce ? 1 : 0);
            int savedLives = GameScreen.lives;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedLives & 0xff);
                savedLives >>= 8;
            }
            long savedState = gameState;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedState & 0xffL);
                savedState >>= 8;
            }
            temp[i++] = (byte) (running ? 1 : 0);
            temp[i++] = (byte) (GameScreen.cheatUnlocked ? 1 : 0);
            temp[i++] = (byte) (GameSettings.settingEnabled ? 1 : 0);
            temp[i++] = (byte) (gameOver2 ? 1 : 0);
            long savedBonus = bonus;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedBonus & 0xffL);
                savedBonus >>= 8;
            }
            temp[i++] = (byte) (savedFlag ? 1 : 0);

            // The first save creates record 1. Later saves overwrite it with the same length.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(temp, 0, i);
            } else {
                rs.setRecord(1, temp, 0, i);
            }

            rs.closeRecordStore();

        } catch (Exception ignored) {
        } // catch
    }

    /**
     * Set the game back to a default state, as for a new game
     */
    public static void resetProgress() {
        try {
            // Deleting the store means loadState finds no records until the next save.
            RecordStore.deleteRecordStore("BlockBreaker");
            currentLevel = 0;
            // Lautstaerke zuruecksetzen
            soundVolume = 0;
            // schaltet Sound an.
            soundEnabled = true;
            // startet ohne Cheats.
            cheatMode = false;
            // Die ersten beiden Freischaltungs-Bits setzen.
            unlockMask = 0;
            // Bits 0 and 1 give mask value 3.
            unlockMask |= 1 << 0;
            unlockMask |= 1 << 1;
            // 100 Startgeld
            money = 100;
            cursorPosition = 1;
            paused = false;
            doubledOnce = false;
            // 10 Leben
            lives = 10;
            gameState = 0;
            GameSettings.settingEnabled = false;
            for (int j = 0; j <= 13; j++)
                levelUnlocked[j] = false;
            for (int j = 0; j < 50; j++)
                achievements[j] = false;

            gameOver = false;

            for (int j = 0; j < 5; j++) {
                levelLost[j] = false;
                levelWon[j] = false;
            }
            allCleared = false;
            modeFlag = false;
            Testing = false;
            bestLevel = 0;
            currentLevel = 0;
            running = true;

            cheatUnlocked = false;
        } catch (Exception ignored) {}
    }

    /**
     * Calculates integer square root (floor function)
     *
     * @param n Argument
     * @return Largest int that has a square less or equal to n
     */
    public static int integerSqrt(int n) {
        // Base case. The recursion divides n by 4 each step, so a non-negative int needs at most
        // 16 levels.
        if (n == 0) {
            return 0;
        } else {
            // The candidate is twice the root of n/4, plus one. For n = 10, the root of 2 is 1, so
            // the candidate is 3. Since 9 <= 10, the result is 3. For n = 8 the candidate is also
            // 3, but 8 < 9, so the result is 2.
            int count1 = (integerSqrt(n >> 2) << 1) + 1;

            return (n < count1 * count1) ? (count1 - 1) : (count1);
        }
    }

    /**
     * Creates a new instance of the view.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        loadLevels();
        // Zeichensaetze laden
        BitmapFont.loadData();

        bigSprite2 = new BitmapFont();

        bigSprite2.load(8, -1);

        // The canvas must be current before the loop thread starts drawing.
        Display.getDisplay(cMIDlet.instance).setCurrent(this);

        new Thread(this).start();
    }

    public void keyPressed(int keyCode) {
        lastKeyPressed = keyCode;
        pendingKeys |= keyMask(keyCode);
    }

    public void keyRepeated(int keyCode) {
        pendingKeys |= keyMask(keyCode);
    }

    public void keyReleased(int keyCode) {
        Track.soundOn = false;

        // The key was already seen as held in some frame, so the release takes effect at once.
        if ((heldKeys & keyMask(keyCode)) != 0) {
            pendingKeys &= ~keyMask(keyCode);
            return;
        }
        // Sonst merken wir es uns, bis es auch wirklich gehalten wurde.
        releasedPending |= keyMask(keyCode);
    }

    /**
     * Each key maps to one bit, so several held keys can be ORed into one int. Unknown codes map
     * to 0 and are ignored.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -22: case -7: case 22: return 524288;   // Softkeys
            case -21: case -4: case 21: return 1048576;
            case -20: case 20: return 16;
            case -11: return 64;
            case -10: return 32;

            case -6: case 6: return 2;                   // Directional Keys
            case -5: case 5: return 8;
            case -2: case 2: return 4;
            case -1: case 1: return 1;

            case 35: return 262144;                      // #
            case 42: return 131072;                      // *

            case 48: return 65536;                       // Number Keys
            case 49: return 128;
            case 50: return 256;
            case 51: return 512;
            case 52: return 1024;
            case 53: return 2048;
            case 54: return 4096;
            case 55: return 8192;
            case 56: return 16384;
            case 57: return 32768;
        }
        return 0;
    }

    /**
     * Aktualisiert den internen Tastenstatus.
     */
    private void updateKeyState() {
        // Alle Tasten die gerade erst gehalten werden, waren vorher nicht gehalten:
        keyFlags = (~heldKeys) & pendingKeys;

        // nicht mehr gehalten, aber gehalten gewesen
        introTick = (heldKeys) & ~pendingKeys;

        // keyFlags is set only in the first frame a key is held, and introTick only in the frame
        // it stops. Both depend on heldKeys still holding the previous frame.
        heldKeys = pendingKeys;
    }

    /**
     * Deferred releases are applied only after a frame has seen the key held. A press and release
     * between two frames still gives one frame of input.
     */
    private void clearReleasedKeys() {
        // losgelassene Tasten freigeben
        pendingKeys &= ~releasedPending;
        releasedPending = 0;
    }

    // Spiellevel einlesen
    public void loadLevels() {
        byte[] temp_level = new byte[15800];

        try {
            levelIndex = new int[3];
            levelData = new int[3][];

            InputStream level = getClass().getResourceAsStream("levels.dat");

            level.read(temp_level);
            level.close();
            level = null;

            InputStream temp_convert = new ByteArrayInputStream(temp_level);
            byte[] numbLevel = new byte[2];
            temp_convert.read(numbLevel);

            // Header layout: a 2-byte level count, then one 4-byte length per level. At most 15800
            // bytes are read in one call.
            levelCount = (readShort(numbLevel));

            levelLengths = new int[levelCount];

            numbLevel = new byte[4];

            for (int i = 0; i < levelCount; i++) {
                temp_convert.read(numbLevel);
                levelLengths[i] = readInt(numbLevel);
            }
            temp_convert.close();
            temp_convert = null;

        } catch (Exception ignored) {}
    }

    // Called when the screen is Shown
    public void resumeDisplay() {
        if (transitioning) {
            transitioning = false;

            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public void advanceScreen() {
        nextScreen = GameScreen.menuCode;
        transitioning = true;

        // gib die Tasten frei, um keine doppelte Ansteuerung zu verursachen.
        keyFlags = 0;

        previousOption = cursorPosition;
        cursorPosition = 0;

        // Code 32 skips both the redirect and the unpause. Code 38 redirects to nextScreen2.
        if (menuCode != 32) {
            if (nextScreen == 38) {
                nextScreen = nextScreen2;
            }

            if (nextScreen != GAMEPLAY) {
                cursorPosition = 0;
                setPaused(false);
            } else {
                menuCode = 7;
            }
        }
    }

    public void onPauseNotify() {}

    private static final int GAMEPLAY = 5;

    /**
     * The run loop of the game
     */
    public void run() {
        while (menuCode != -1) {

            long time1 = System.currentTimeMillis();

            // 1000 applies only when the previous frame was also GAMEPLAY. The first frame after
            // entering gameplay still gets 5000.
            fps = menuCode == GAMEPLAY && screen_1 == menuCode ? 1000 : 5000;
            screen_1 = menuCode;

            Thread.yield();

            frameTime = time1;
            startTime = 0;

            if (repaintNeeded) {
                // Wie viel Zeit seit dem letzten Durchlauf vergangen ist; beim ersten Mal 0.
                int delta = (int) (time1 - lastTickTime2);
                // On the first pass there is no previous tick, so no time is subtracted.
                if (lastTickTime2 == 0) {
                    delta = 0;
                    lastTickTime2 = System.currentTimeMillis();
                }
                // Restzeit herunterzaehlen, nicht unter 0.
                timeLeft -= delta;
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                repaintNeeded = false;
            }
            // This is updated every pass, so delta only covers the time since the previous loop
            // iteration, not since the last countdown.
            lastTickTime2 = time1;
            renderFrame(backGraphics);
            repaint();
            serviceRepaints();
        } // while
        // Setting menuCode to -1 ends the loop and the application.
        cMIDlet.instance.destroyApp(true);
    } // run

    public void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void renderFrame(Graphics g) {

        // Key edges must be computed before render reads keyFlags.
        updateKeyState();

        render(g);

        // This also fires on every frame while particleCount stays at 0.
        if ((particleCount % 100 == 0)) {
            System.gc();
        }  // Auto Garbage Removing

        if (comboCount > 1) {
            if (menuCode == GAMEPLAY) {
                digits[0].imageIndex = 0;
                bigSprite2.drawFrame(0, 119, 108, 4);
            } // if
        } // if

        if (menuCode != GAMEPLAY) {
            drawHud(g);
            animTick++;
            if (animTick % 20L == 0) {
                System.gc();
            }
        } // if

        // Stern-Taste schaltet um
        if ((keyFlags & 0x20000) == 131072) {
            showFps = !showFps;
        }
        g.setColor(0xFFFFFF);
        g.drawString(debugText, 0, 58, Graphics.TOP | Graphics.LEFT);

        // losgelassene Tasten freigeben, damit diese nicht staendig neu ausgeloest werden.
        clearReleasedKeys();
    }

    public static void vibrate(int intensity, int dura) {
        // Intensities of 25 and up, above 6, or equal to 3 do nothing. The rest reach selectKey
        // only while sound is enabled.
        if (intensity < 25) {
            if (intensity > 6 || intensity == 3) return;
            if (soundEnabled) {
                selectKey(intensity);
            }
        }
    } // vibrate

    /**
     * loads all midi data from s.dat.
     */
    public static void loadSoundData() {
        playerStarted = false;
        // The sound file is read only once. Later calls reuse the buffer.
        if (dmy == null) {
            try {
                InputStream startin = "".getClass().getResourceAsStream("/s.dat");
                // The last offset is the total length. Sound i spans OFFSETS[i] up to
                // OFFSETS[i+1]. Sound 0, for example, is bytes 0 to 1830, 1831 bytes long.
                dmy = new byte[OFFSETS[OFFSETS.length - 1]];
                startin.read(dmy);
                startin.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a midi player for the given sound.
     */
    public static Player loadJingle(int song) {
        Player jingle = null;
        try {
            // Valid song numbers are 0 to 12. Where two neighbouring offsets are equal, the stream
            // is empty and the player may fail to be created. This returns null on any failure.
            jingle = Manager.createPlayer(new ByteArrayInputStream(dmy, OFFSETS[song], OFFSETS[song + 1] - OFFSETS[song]), "audio/midi");
        } catch (Exception e) {
        }
        return jingle;
    }

    public static void playSound(int name) {
        if (name != -1) {
            // The same sound is already loaded, so it is only stopped and kept for reuse.
            if (currentSound == name && player != null) {
                // Der richtige Sound ist bereits geladen.
                try {
                    player.stop();
                } catch (Exception ignored) { }
            } else {
                try {
                    stopSound();
                    if (player == null) {
                        player = loadJingle(name);
                        // If loadJingle returned null, this throws and is caught. currentSound
                        // then keeps its old value.
                        player.realize();
                        // Realizing and prefetching ahead keeps the later start() from having to
                        // load the data.
                        player.prefetch();
                        currentSound = name;
                    }
                } catch (Exception ignored) { }
            }
        } else {
            stopSound();
        }
    }

    public static void playMusic(int start_song, boolean loop, int loops) {
        if (start_song == -1) return;

        if (player != null) {
            // A non-looping request never restarts a sound that is still playing.
            if (!loop && playerStarted) {
                if (player.getState() == Player.STARTED) return;
                playerStarted = false;
            }
            // The requested sound is already running, so it is not restarted.
            if (player.getState() == Player.STARTED && currentSound == start_song) {
                return;
            }
        }
        try {
            playSound(start_song);
            if (player != null) {
                playerStarted = true;
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            // This is skipped if stop or close throws, so player then keeps the old instance.
            player = null;
        } catch (Exception e) {}
    }

    public static boolean setLastKey(int code) {
        lastKey = code;
        keyPending = true;
        return true;
    }

} // class GameScreen
