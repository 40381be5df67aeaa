import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean running = true;
    public static String[] hints;
    public static String[] hints2;
    public static boolean debugMode = false;
    public static int rewardTimer = 0;
    public static int bgColor = 0;
    public static int[] colorPalette = {8726653, 2636423, 1998882, 10618627, 12343296};
    public static int[][] cellPositions = {{62, 14}, {16, 22}, {49, 49}, {0, 54}, {14, 93}, {65, 79}, {100, 89}, {95, 47}};
    public static String[] texts;
    public static BitmapFont background;
    public static BitmapFont coinSprite = null;
    public static int[] barOffsets;
    public static BitmapFont overlay = null;
    public BitmapFont backdrop;
    public static boolean exitRequested = false;
    public static String[] labels;
    public static boolean optionEnabled;
    public static boolean bonusPending;
    public static int bestLevel = 0;
    public static int activeCount = 0;
    public static Player[] audioPlayers = new Player[25];
    public static BitmapFont[] digits;
    public static int[] charIndex;
    public static int menuSelect;
    public static BitmapFont lostSprite;
    public static Bullet[] bullets;
    public static int bulletCount = 0;
    public static boolean[] levelUnlocked;
    public static Animator[] entities;
    public static int entityCount;
    public static boolean[] achievements;
    public static BitmapFont digitSprite;
    public static int cellCount;
    public static int cooldown;
    public static BitmapFont helpSprite;
    public static Random rng = new Random();
    public static int pauseCounter;
    public static int frameCount;
    public static GameSettings levelScreen;
    public static int currentLevel;
    public static Track hero;
    public static Track cpuPaddle;
    public static int bonus = 0;
    public static int bonusRound = 0;
    public static boolean paused = false;
    public static int animFrame2 = 0;
    public static int animTick = 0;
    public static Ball[] enemies;
    public static int enemyCount;
    public Animator bonusItem;
    public static int lives;
    public static long money = 100L;
    public static long[] highScores;
    public static int combo;
    public static boolean shakeActive = false;
    public static boolean modeFlag = false;
    public static int messagesShown;
    public static String helpText;
    public static boolean dirty = false;
    public static Image backgroundImage;
    public static long timeLeft = 180000L;
    public static BitmapFont dialog = null;
    public static String bottomMessage = "";
    public static long lastFrameKey;
    public static int lastLevelKey;
    public static int lastLevelValue;
    public static boolean busy = false;
    public static boolean powerUsed = false;
    public static boolean bonusActive = false;
    public static int bonusTicks = 0;
    public static int bonusLevel = 1;
    public static boolean hasSave;
    public static boolean musicOn = true;
    public static String popupText = null;
    public static int popupTimer = 0;
    public static int popupColor;
    public static int keyFlags = 0;
    public static int introTick = 0;
    public static int pendingKeys = 0;
    public static int menuCode = 10;
    public static int savedScreen = 0;
    public static boolean levelDone = false;
    public static boolean transitioning = false;

    public void releaseResources() {
        busy = false;
        backgroundImage = null;
        if (GameSettings.savedSlots != null) {
            GameSettings.savedSlots = null;
            GameSettings.savedData = null;
        }
        levelScreen = null;
        helpSprite = null;
        if (digitSprite != null) {
            digitSprite = null;
        }
        if (dialog != null) {
            dialog = null;
        }
        if (hero != null) {
            hero = null;
        }
        cpuPaddle = null;
        if (entities != null) {
            // Only the first entityCount slots are cleared.
            for (int i = 0; i < entityCount; i++) {
                entities[i] = null;
            }
        }
        entityCount = 0;
        bonusItem = null;
        background = null;
        coinSprite = null;
        System.gc();
    }

    public String loadText(int index) {
        helpText = texts[310 + index];
        return helpText;
    }

    public static void setPauseScreen(boolean pause) {
        if (pause) {
            // remember the current screen and switch to the pause screen
            savedScreen = menuCode;
            menuCode = 7;
            setSoundState(2);
            pauseCounter = 0;
            System.gc();
        } else {
            menuCode = savedScreen;
            // menuCode is restored before savedScreen is reset, so the reset to 5 only affects the
            // next resume.
            if (savedScreen == 7 || savedScreen == 40) {
                savedScreen = 5;
            }
        }
    }

    public void hideNotify() {

    }

    public void showNotify() {
        transitioning = false;
    }

    /**
     * Level numbers: below 50 are normal, 50..59 are bonus rounds (entered with paused set) and
     * 60..69 are special. Any other value at 50 or above while not paused only resets and frees
     * resources.
     */
    public void startLevel(int level) {
        Image levelBackground;
        running = false;
        musicOn = true;
        debugMode = false;
        bonusPending = false;
        shakeActive = false;
        rewardTimer = 0;
        busy = false;
        hasSave = false;
        // This also nulls cpuPaddle, so the bonus-round null check below always creates a fresh
        // one.
        releaseResources();

        if (level > bestLevel && level < 50) {
            bestLevel = level;
            refreshState();
        }

        if (level < 50 || paused || (level >= 60 && level <= 70)) {
            // Screen 5 is shown when moving to a different group of ten levels or into a 60..69
            // level. It is skipped on the first start, when currentLevel is -1.
            if ((currentLevel == -1 || currentLevel / 10 == level / 10) && (level < 60 || level >= 70)) {
            } else {
                menuCode = 5;
            }

            messagesShown = 0;
            Track.paused = false;
            popupText = null;
            bulletCount = 0;
            enemyCount = 0;
            dirty = false;
            timeLeft = 180000L;
            powerUsed = false;
            activeCount = 0;
            bonusActive = false;
            bonusTicks = 0;

            System.gc();

            if (level < 50 || (level >= 60 && level < 70)) {
                currentLevel = level;
            }

            if (paused) {
                if (menuSelect == 3) {
                    levelBackground = buildBackground(bonus, false);
                    // With menuSelect 3 the bonus level becomes 55 + bonus and uses palette bonus.
                    level = 55 + bonus;
                } else {
                    levelBackground = buildBackground(level - 50, false);
                }
                animFrame2 = 0;
                animTick = 0;
            } else {
                if (level >= 60 && level < 70) {
                    levelBackground = buildBackground(0, true);
                } else {
                    levelBackground = buildBackground(level / 10, true);
                }
            }

            levelScreen = new GameSettings();
            levelScreen.setLevel(level);
            levelScreen.previewImage = levelBackground;

            hero = new Track();
            enemies = new Ball[9];
            entities = new Animator[60];
            bullets = new Bullet[20];

            // 26368 is 103 px in 8.8 fixed point. This first ball starts attached to the hero.
            enemies[enemyCount] = new Ball(hero.posX, 26368, canvasSize() / 3, canvasSize());
            hero.ball = enemies[enemyCount++];
            combo = 0;
            frameCount = 0;

            if (paused && cpuPaddle == null) {
                cpuPaddle = new Track();
                cpuPaddle.baseY = 4096;
                cpuPaddle.addFlag(1);
            }

            cooldown = -1;
            lastLevelKey = -1;
            lastLevelValue = -1;
            lastFrameKey = -1L;

            digitSprite = new BitmapFont();
            if (level >= 60 && level < 70) {
                digitSprite.load(46, 76);
            } else {
                // Sprite sheets are chosen per group of ten levels.
                digitSprite.load(46 + currentLevel / 10, 76 + currentLevel / 10);
            }

            if (level < 50) {
                loadText(level);
            } else {
                loadText(0);
            }

            vibrate(0, 1);

            pendingKeys = 0;
            keyFlags = 0;
            introTick = 0;
            levelDone = false;
        }
    }

    /**
     * Renders a 128x116 level frame. BitmapFont.graphics is left pointing at the new image, so
     * later drawing through it lands there until it is reassigned.
     */
    public Image buildBackground(int paletteIdx, boolean drawPillar) {
        Object tileSpriteSheet = null;

        byte[] arr;
        int unused3;
        int unused1;
        int unused2;
        int unused4;

        arr = new byte[1];

        unused3 = 0;
        unused1 = 0;
        unused2 = 0;
        unused4 = 0;

        Image bgImage = Image.createImage(128, 116);
        BitmapFont.graphics = bgImage.getGraphics();
        BitmapFont.graphics.setClip(0, 0, 128, 116);
        BitmapFont.graphics.setColor(8726653);

        // colorPalette has five entries, so index 5 is folded onto 0 to stay in range.
        if (paletteIdx == 5) {
            paletteIdx = 0;
        }

        bgColor = colorPalette[paletteIdx];
        BitmapFont.graphics.setColor(bgColor);
        BitmapFont.graphics.fillRect(0, 0, 128, 116);

        BitmapFont tileBg = new BitmapFont();
        if (paletteIdx != 5) {
            tileBg.load(0 + paletteIdx, -1);
            tileBg.drawFrame(0, 9, 13, 0);
        }

        BitmapFont.graphics.setClip(0, 0, 128, 116);

        BitmapFont bgSprite = null;
        BitmapFont borderSprite = new BitmapFont();
        borderSprite.load(7, 52);

        if (paletteIdx == 5) {
            borderSprite.imageIndex = 1;
        } else {
            borderSprite.imageIndex = paletteIdx;
        }

        // left and right walls
        for (int col = 0; col < 29; col++) {
            borderSprite.drawFrame(3, 5, 13 + col * 4, 0);
            borderSprite.drawFrame(3, 119, 13 + col * 4, 1);
        }

        // top wall
        for (int row = 0; row < 22; row++) {
            borderSprite.drawFrame(1, 9 + row * 5, 9, 0);
        }

        borderSprite.drawFrame(0, 5, 9, 0);
        borderSprite.drawFrame(2, 119, 9, 0);

        if (drawPillar) {
            BitmapFont pillarSprite = new BitmapFont();
            pillarSprite.load(9, -1);
            pillarSprite.drawFrame(0, 1, 1, 0);
        }

        arr = null;
        System.gc();
        return bgImage;
    }

    public void nextLevel() {
        if (currentLevel < 60) {
            // Unless fastMode is on, finishing every tenth level (9, 19, ...) leads to bonus round
            // 50 + bonusRound. fastMode replays the same level because of the + 0.
            if (!GameSettings.fastMode && (currentLevel + 1) % 10 == 0) {
                paused = true;
                startLevel(50 + bonusRound);
            } else {
                startLevel((currentLevel + (GameSettings.fastMode ? 0 : 1)) % 50);
            }
        } else {
            startLevel(currentLevel + 1);
        }
        refreshState();
        menuCode = 5;
        System.gc();
    }

    // Maps characters to 1-based glyph indices of the bitmap font.
    public void initCharTable() {
        charIndex = new int[256];
        int k = 0;
        for (int i = 'A'; i <= 'Z'; i++) {
            charIndex[i] = (byte) (1 + k++);
        }
        for (int i = '0'; i <= '9'; i++) {
            charIndex[i] = (byte) (1 + k++);
        }
        charIndex['.'] = (byte) (1 + k++);
        charIndex[','] = (byte) (1 + k++);
        charIndex['/'] = (byte) (1 + k++);
        charIndex['='] = (byte) (1 + k++);
        charIndex['+'] = (byte) (1 + k++);
        charIndex['!'] = (byte) (1 + k++);
        charIndex[':'] = (byte) (1 + k++);
        charIndex['?'] = (byte) (1 + k++);
        charIndex['\''] = (byte) (1 + k++);
        for (int i = 'a'; i <= 'z'; i++) {
            charIndex[i] = (byte) (1 + k++);
        }
    }

    public static void drawText(Graphics g, int fontID, int x, int y, String text, int align) {
        int anchor = Graphics.LEFT;
        // Font ids 7 and above draw nothing. Unknown align values fall back to LEFT.
        if (fontID >= 7) {
            return;
        }
        switch (align) {
            case 0:
                anchor = Graphics.LEFT;
                break;
            case 1:
                anchor = Graphics.RIGHT;
                break;
            case 2:
                anchor = Graphics.HCENTER;
                break;
            default:
                break;
        }
        BitmapFont.lineCount = 0;
        digits[fontID].drawText(BitmapFont.graphics, text, x, y, anchor);
    }

    public static void addEntity(Animator entity) {
        int unused1 = 0;
        int unused2 = 0;
        // Adds are refused only after the count exceeds 50, so up to 52 entries fit in the 60-slot
        // array made by startLevel.
        if (entityCount > 50) {
            return;
        }
        entity.queued = true;
        entities[entityCount++] = entity;
    }

    /**
     * Finished entities are swap-removed like bullets, so update order changes after a removal.
     */
    public static void updateEntities() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].done) {
                if (--entityCount <= 0) {
                    return;
                }
                entities[i] = entities[entityCount];
                entities[entityCount] = null;
                i--;
            } else {
                entities[i].update(0, 0, 0, true, false);
            }
        }
    }

    public static void spawnItem(int type, int x, int y) {
        if (type == 0 || type >= 30 || (type == 21 && !GameSettings.fastMode)) {
            return;
        }
        // Positions are 8.8 fixed point (256 units per pixel). An item closer than 5 px to the
        // left wall at 9 px is moved to x = 2304 (9 px). One whose right side, x + 10 px, reaches
        // 119 px is placed at 27648 (108 px).
        if (x - 1280 < 2304) {
            x = 2304;
        }
        if (x + 2560 >= 30464) {
            x = 27648;
        }
        // Type 29 creates no bullet. It arms the single falling pickup drawn by updateShot, with
        // cellCount as its x and cooldown as its y, both fixed point.
        if (type == 29) {
            cellCount = x;
            cooldown = y;
        } else {
            Bullet entity = new Bullet(lostSprite);

            // types 20 and 21 pick a random item kind
            if (type == 20 || type == 21) {
                // Masking with 4095 keeps the value non-negative before the modulo, so kinds 1..13
                // are picked and kind 0 never is.
                entity.kind = 1 + ((rng.nextInt() & 4095) % 13);
            } else {
                // Types 1..19 map to kinds 0..18. Only kinds 0..13 have effects in updateBullets.
                entity.kind = type - 1;
            }
            entity.sprite.setKind(entity.kind);

            entity.x = x;
            entity.y = y;
            bullets[bulletCount++] = entity;
            activeCount++;
        }
    }

    /**
     * cooldown == -1 means no pickup is falling. Each call moves it down 512 units (2 px) and
     * removes it once it passes the hero or the 116 px image bottom.
     */
    public static void updateShot(Graphics gfx) {
        if (cooldown > -1) {
            cooldown += 512;

            if ((hero.flags & 8192) == 0 && cooldown < hero.getBottomY()) {
                BitmapFont.glyphIndex = currentLevel % 10;
                int width = digitSprite.getWidth2();
                int height = digitSprite.getHeight2();

                // Sprite width and height are in pixels and are shifted by 8 to compare them with
                // fixed-point positions.
                if (cellCount < hero.getRightEdge() && cellCount + (width << 8) > hero.getLeftEdge() && cooldown + (height << 8) > hero.getTopY()) {
                    if (currentLevel < 50) {
                        // achievements is indexed by level number, so bonus and special levels (50
                        // and above) record nothing.
                        achievements[currentLevel] = true;
                    }
                    cooldown = -1;
                    popupText = helpText;
                    popupColor = 0x80A010A0;
                    popupTimer = 50;
                    money += 1500 * bonusLevel;
                }
            } else {
                cooldown = -1;
            }
        }

        if (cooldown > -1) {
            BitmapFont.glyphIndex = currentLevel % 10;
            if ((cooldown >> 8) + digitSprite.getHeight2() < 116) {
                digitSprite.drawFrame(currentLevel % 10, cellCount >> 8, cooldown >> 8, 0);
            } else {
                cooldown = -1;
            }
        }
    }

    /**
     * Bullets are removed by moving the last one into slot i and retrying i, so array order is not
     * kept.
     */
    public static void updateBullets(boolean shouldCollide) {
        for (int i = 0; i < bulletCount; i++) {
            // Removed once its y is more than 10 px below the 116 px playfield.
            if (bullets[i].y - 2560 > 116 << 8) {
                if (--bulletCount <= 0) {
                    return;
                }
                bullets[i] = bullets[bulletCount];
                bullets[bulletCount] = null;
                i--;
            } else {
                if ((hero.flags & 8192) == 0 && bullets[i].hits(hero)) {
                    if (!levelUnlocked[bullets[i].kind]) {
                        popupText = texts[11 + bullets[i].kind];
                        popupColor = 0x80000000;
                        popupTimer = 50;
                    }

                    // Every pickup pays 300 * bonusLevel. Kind 11 adds a flat 500 on top.
                    money += 300 * bonusLevel;
                    activeCount--;
                    switch (bullets[i].kind) {
                        case 0:
                            if (lives < 99) {
                                lives++;
                            }
                            break;
                        case 1:
                            for (int k = 0; k < enemyCount; k++) {
                                enemies[k].speed += 256;
                                enemies[k].clampSpeed();
                            }
                            rewardTimer++;
                            break;
                        case 2:
                            for (int j = 0; j < enemyCount; j++) {
                                enemies[j].speed -= 256;
                                enemies[j].clampSpeed();
                            }
                            rewardTimer--;
                            break;
                        case 3:
                            // sticky is set only on the first pickup while flag 2 is clear.
                            // Repeats just re-add the flag.
                            if ((hero.flags & 2) == 0) {
                                hero.sticky = true;
                            }
                            hero.addFlag(2);
                            break;
                        case 4:
                            decayPaddle(hero);
                            break;
                        case 5:
                            // A ball held by the paddle is released before two more balls are
                            // spawned.
                            if (hero.ball != null) {
                                hero.release();
                            }
                            spawnEnemies(2, false);
                            break;
                        case 6:
                            boostPaddle(hero);
                            break;
                        case 7: {
                            int j = 0;
                            while (true) {
                                if (j >= enemyCount) {
                                    Track.alertTimer = 0;
                                    Track.paused = false;
                                    // Clearing bit 16 (-17 == ~16) undoes the flag that kind 8
                                    // sets.
                                    hero.flags &= -17;
                                    Track.soundOn = false;
                                    break;
                                }
                                enemies[j].state = 2304;
                                enemies[j].halfSize = 1152;
                                j++;
                            }
                            break;
                        }
                        case 8: {
                            hero.addFlag(16);
                            Track.paused = true;
                            for (int j = 0; j < enemyCount; j++) {
                                enemies[j].state = 1536;
                                enemies[j].halfSize = 768;
                            }
                            break;
                        }
                        case 9:
                            dirty = true;
                            break;
                        case 10:
                            hero.addFlag(16384);
                            break;
                        case 11:
                            money += 500;
                            break;
                        case 12: {
                            for (int j = 0; j < enemyCount; j++) {
                                enemies[j].state = 2305;
                                enemies[j].halfSize = 1152;
                            }
                            Track.alertTimer = 0;
                            Track.paused = false;
                            Track.soundOn = false;
                            hero.flags &= -17;
                            break;
                        }
                        case 13:
                            if ((hero.flags & 8) == 0) {
                                hero.magnet = true;
                            }
                            hero.addFlag(8);
                            break;
                    }
                    // The slot of the last remaining bullet needs no swap.
                    if (bulletCount <= 0) {
                        continue;
                    }

                    bullets[i] = bullets[--bulletCount];
                    bullets[bulletCount] = null;
                    i--;
                    continue;
                }
                bullets[i].move(shouldCollide);
            }
        }
    }

    /**
     * The format is a 2-byte string count, then for each string a 2-byte length followed by that
     * many bytes. Each byte becomes one char by sign extension. Any exception leaves texts null or
     * partly filled.
     */
    public static void loadStrings(String path) {
        int unused2 = 0;
        int unused1 = 0;
        int count;
        int len;
        String resPath = path;
        try {
            // Because the lookup goes through String's class, a path without a leading '/'
            // resolves against the java.lang package.
            InputStream in = resPath.getClass().getResourceAsStream(resPath);
            byte[] buf = new byte[2];
            in.read(buf);
            count = getWidth2Count(buf);
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] nb = new byte[2];
                in.read(nb);
                len = splitFrames(nb, 0);
                byte[] data = new byte[len];
                in.read(data);
                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; j++) {
                    sb.setCharAt(j, (char) data[j]);
                }
                texts[i] = sb.toString();
            }
            in.close();
        } catch (Exception ex) {}
        resPath = null;
        Object unused3 = null;
    }

    /**
     * highScores holds at least 10 entries in descending order. A score that beats the last entry
     * replaces it and swaps upward while larger. For example, 500 into {900, 400, ..., 100} ends
     * in slot 1.
     */
    public static void recordScore() {
        long tmp;
        boolean changed = true;
        int idx = 9;
        if (money <= highScores[idx]) {
            return;
        }
        highScores[idx] = money;
        // bubble the new score up to its place in the table
        while (changed && idx > 0) {
            changed = false;
            if (highScores[idx - 1] < highScores[idx]) {
                tmp = highScores[idx - 1];
                highScores[idx - 1] = highScores[idx];
                highScores[idx] = tmp;
                changed = true;
            }
            idx--;
        }
    }

}
