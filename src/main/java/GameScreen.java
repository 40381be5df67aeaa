import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean enabled = true;
    public static String[] menuLabels;
    public static String[] hints0;
    public static String[] hints1;
    public static int bgColor = 0x000000;
    public static String[] recommendedLines = new String[5];
    public static int[] colorPalette = { 8726653, 2636423, 1998882, 10618627, 12343296 };
    public static int[][] cellPositions = {{62, 14}, {16, 22}, {49, 49}, {0, 54}, {14, 93}, {65, 79}, {100, 89}, {95, 47}};
    public static String[] texts;
    public static BitmapFont cursorSprite = null;
    public static int[] barOffsets;
    public int[] gridCells = new int[3];
    public int selectedIndex = -1;
    public static boolean allCleared = false;
    public static BitmapFont bigSprite2;
    public static BitmapFont[] digits;
    public static BitmapFont clockSprite;
    public static boolean[] levelWon;
    public static Random rng = new Random();
    public static int cursorPosition;
    public static int gameState = 0;
    public static boolean paused = false;
    public static int animFrame2 = 0;
    public static int animTick = 0;
    public static int lives;
    public static long money = 100;
    public static Graphics drawGraphics;
    public static int lastState = 0;
    public static String[] bannerLines = new String[3];
    public static int bannerIndex;
    public static Image backgroundImage;
    public static long timeLeft = 3 * 60 * 1000; // 3 minutes
    public static BitmapFont menuSprite = null;
    public static BitmapFont dialog = null;
    public static int lastCursor = 0;
    public static long lastFrameKey;
    public static int lastSeconds;
    public static int lastLevelKey;
    public static int lastLevelValue;
    public static int lastCoins;
    public static long lastTickTime = 0;
    public static boolean pendingRedraw = false;
    public static boolean busy = false;
    public static boolean bonusActive = false;
    public static int bonusTicks = 0;
    public static int bonusLevel = 1;
    public static int stageTimer = 0;
    public static int bannerY = 0;
    public static StringBuffer[] messageBuffers = new StringBuffer[17];
    public static boolean introShown = false;
    public static long frameCount2 = 0;
    public static boolean centerText = false;
    public int[] rowOffsets = {0, 25, 40, 57, 66};
    public static int effectPhase = -1;
    public static int[] barColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static int[] barPoints = new int[320];
    public static String popupText = null;
    public static int popupTimer = 0;
    public static int keyFlags = 0;
    public static int menuCode = 10;

    // Draws a small directional arrow at (x, y) pointing the given direction, optionally colored.
    public static void drawArrow(Graphics graphics, int x, int y, int dir, int color) {
        // The outline is black, or white when the fill is magenta 0xFF00FF. The larger outline
        // triangle goes first and the colored one on top. Direction 1 points down, 2 up, 3 right
        // and 4 left.
        graphics.setColor(color != 0xFF00FF ? 0x000000 : 0xFFFFFF);
        switch (dir) {
        case 1:
            graphics.fillTriangle(x, y + 1, x - 4, y - 3, x + 4, y - 3);
            graphics.setColor(color);
            graphics.fillTriangle(x, y, x - 2, y - 2, x + 2, y - 2);
            return;
        case 2:
            graphics.fillTriangle(x, y - 1, x - 4, y + 3, x + 4, y + 3);
            graphics.setColor(color);
            graphics.fillTriangle(x, y, x - 2, y + 2, x + 2, y + 2);
            return;
        case 3:
            graphics.fillTriangle(x + 1, y, x - 3, y - 4, x - 3, y + 4);
            graphics.setColor(color);
            graphics.fillTriangle(x, y, x - 2, y - 2, x - 2, y + 2);
            return;
        case 4:
            graphics.fillTriangle(x - 1, y, x + 3, y - 4, x + 3, y + 4);
            graphics.setColor(color);
            graphics.fillTriangle(x, y, x + 2, y - 2, x + 2, y + 2);
            return;
        default:
            return;
        }
    }

    // Maps each character into the bitmap font's range; '$' becomes '+'.
    public static String shiftChars(String text) {
        String result = "";
        for (int idx = 0; idx < text.length(); idx++) {
            char c = text.charAt(idx);
            if (c != 36) {
                // Each character is shifted down by 16 (c - 48 + 32) into the bitmap font's range,
                // so '0' (48) becomes ' ' (32), '9' becomes ')' and ':' (58) becomes '*'.
                result = new StringBuffer().append(result).append((char) ((c - 48) + 32)).toString();
            } else {
                result = new StringBuffer().append(result).append('+').toString();
            }
        }
        return result;
    }

    // Draws the top bar: a popup message, or the clock, money and lives; while paused, the progress indicator.
    public static void drawHud(Graphics graphics, boolean showFull) {
        // While not paused, an active popup takes the whole 9 pixel top strip in place of the
        // clock, money and lives.
        if (popupTimer != 0 && popupText != null && !paused) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 128, 9);
            drawText(graphics, 0, 64, 2, popupText, 2);
            return;
        }
        graphics.setClip(0, 0, 128, 116);
        digits[0].imageIndex = 1;
        // The cast binds to timeLeft before the division. The starting 180000 ms gives 180
        // seconds, which is 3 minutes and 0 seconds.
        int totalSeconds = (int) timeLeft / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minTens = (minutes / 10) % 10;
        int minOnes = minutes % 10;
        int secTens = (seconds / 10) % 10;
        int secOnes = seconds % 10;
        if (!paused) {
            if (showFull) {
                busy = false;
                String clock = "" + (minTens + minOnes) + ":" + secTens + secOnes;
                drawText(graphics, 0, 64, 30, texts[96] + clock, 2);
                drawText(graphics, 1, 64, 55, texts[97] + money, 2);
            } else {
                busy = true;
                String clock = "" + (minTens + minOnes) + ":" + secTens + secOnes;
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                if (bonusActive) {
                    drawText(graphics, 2, 108, 1, shiftChars(clock), 2);
                    drawText(graphics, 2, 108, 11, shiftChars("x2: " + (10 - bonusTicks)), 2);
                } else {
                    drawText(graphics, 2, 111, 0, shiftChars(clock), 2);
                }
                busy = false;
                drawText(graphics, 1, 62, 0, "$" + money, 2);
            }
            busy = true;
            drawText(graphics, 2, 11, 0, shiftChars("" + lives), 0);
            busy = false;
            // The bonus ticks once per second. The "x2" countdown shows 10 down to 0, and on the
            // next second the bonus ends, bonusLevel returns to 1 and a redraw is flagged.
            if (bonusActive && System.currentTimeMillis() - lastTickTime >= 1000) {
                lastTickTime = System.currentTimeMillis();
                if (bonusTicks < 10) {
                    bonusTicks++;
                } else {
                    bonusTicks = 0;
                    pendingRedraw = true;
                    bonusActive = false;
                    bonusLevel = 1;
                }
            }
            lastSeconds = secOnes;
            lastFrameKey = money;
            lastCoins = lives;
        } else if (gameState != 2) {
            busy = true;
            if (gameState == 4 || gameState >= 5) {
                drawText(graphics, 2, 64, 0, shiftChars("" + animTick + ":" + animFrame2), 2);
                busy = false;
            } else {
                if (clockSprite == null) {
                    clockSprite = new BitmapFont();
                    clockSprite.load(9, -1);
                }
                clockSprite.imageIndex = 1;
                // Draws 10 - animTick icons 10 pixels apart. With animTick 3 that is 7 icons, at x
                // 3 to 63.
                for (int i = 0; i < 10 - animTick; i++) {
                    clockSprite.drawFrame(0, 3 + (i * 10), 1, 0);
                }
                clockSprite.imageIndex = 0;
            }
            busy = false;
            lastLevelKey = animTick;
            lastLevelValue = animFrame2;
        }
    }

    // Splits text into segments of at most `width` characters separated by '\' markers in the target buffer.
    public static void wrapText(String text, int width, int slot) {
        int line = 0;
        int length = text.length();
        messageBuffers[slot] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            // Scans the next `width` characters for an existing '\' marker and restarts the span
            // just after it, so hand-placed breaks are kept.
            for (int i = 0; i < width; i++) {
                if (line + i < length && messageBuffers[slot].charAt(line + i) == '\\') {
                    line += i + 1;
                    i = 0;
                }
            }
            line += width;
            if (line >= length) {
                // Past the end, a closing '\' is appended; drawWrappedLines only draws text up to
                // a marker, so without it the last line would be lost.
                messageBuffers[slot].append('\\');
                done = 1;
            }
            if (done == 0) {
                if (messageBuffers[slot].charAt(line) == ' ') {
                    messageBuffers[slot].setCharAt(line, '\\');
                } else {
                    // Steps back to the nearest space before the break and turns it into '\'; each
                    // span of text needs a space at or before its break point.
                    while (messageBuffers[slot].charAt(line) != ' ') {
                        line--;
                    }
                    messageBuffers[slot].setCharAt(line, '\\');
                }
            }
        }
    }

    public static void drawWrappedLines(String text, int x, int slot) {
        int start = 0;
        int line = 0;
        // The third argument is the top y of the first line, and each following line is 8 pixels
        // lower. Text after the last '\' is never drawn.
        for (int c = 0; c < text.length(); c++) {
            if (text.charAt(c) == '\\') {
                String piece = text.substring(start, c);
                start = c + 1;
                drawText(BitmapFont.graphics, 0, x, slot + (line * 8), piece, 0);
                line++;
            }
        }
    }

    public void showMessage(String text) {
        int offset = 0;
        int indexOf = text.indexOf(42);
        // The box is 4 pixels per character plus a 10 pixel margin. A 20 character message gives
        // width 90 at x 64 - 45 = 19. A '*' splits the text into two lines, and the box then fits
        // the longer half and grows 10 pixels taller.
        int width = (text.length() * 4) + 10;
        if (indexOf != -1) {
            offset = 10;
            if (indexOf > text.length() / 2) {
                width = (indexOf * 4) + 10;
            } else {
                width = ((text.length() - indexOf) * 4) + 10;
            }
        }
        frameCount2++;
        drawFramedRect(BitmapFont.graphics, 64 - (width / 2), 82, width, 15 + offset);
        if (offset == 0) {
            drawText(BitmapFont.graphics, 0, 64, 87, text, 2);
        } else {
            drawText(BitmapFont.graphics, 0, 64, 87, text.substring(0, indexOf), 2);
            drawText(BitmapFont.graphics, 0, 64, 97, text.substring(indexOf + 1), 2);
        }
    }

    // Fills the screen with the backdrop color and draws the frame sprites.
    public void drawBackground() {
        if (dialog == null) {
            dialog = new BitmapFont();
            dialog.load(40, 53);
        }
        BitmapFont.graphics.setClip(0, 0, 128, 116);
        BitmapFont.graphics.setColor(4469623);
        BitmapFont.graphics.fillRect(0, 0, 128, 116);
        dialog.drawFrame(0, 0, 0, 0);
        dialog.drawFrame(1, 64, 0, 0);
        for (int i = 0; i < 30; i++) {
            dialog.drawFrame(2, 0, 37 + (i * 3), 0);
            dialog.drawFrame(2, 125, 37 + (i * 3), 0);
        }
        BitmapFont.graphics.setColor(0);
        BitmapFont.graphics.drawLine(1, 115, 127, 115);
    }

    public void drawResultScreen() {
        drawBackground();
        drawText(BitmapFont.graphics, 1, 64, 42, texts[102], 2);
        // The text is wrapped only once per screen, so the amount shown is the money at the first
        // frame. Later frames redraw buffer 6 as it stands.
        if (!introShown) {
            wrapText(new StringBuffer().append(texts[103]).append(" $").append(money).append(".").toString(), 30, 6);
        }
        drawWrappedLines(new String(messageBuffers[6]), 6, 58);
        introShown = true;
    }

    public void drawEndScreen() {
        drawBackground();
        drawText(BitmapFont.graphics, 1, 64, 40, texts[104], 2);
        drawText(BitmapFont.graphics, 1, 64, 50, texts[200], 2);
        if (!introShown) {
            wrapText(texts[105], 30, 5);
        }
        centerText = true;
        drawText(BitmapFont.graphics, 2, 64, 104, shiftChars("$" + money), 2);
        centerText = false;
        String text = new String(messageBuffers[5]);
        digits[0].imageIndex = 1;
        drawWrappedLines(text, 8, 63);
        introShown = true;
    }

    // Draws the progress screen: which of the five stages were won and how many remain.
    public void drawScoreTable() {
        BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
        drawText(BitmapFont.graphics, 1, 64, 60, texts[107], 2);
        digits[0].imageIndex = 1;
        drawText(BitmapFont.graphics, 0, 10, 82, "........... ...... ....... ... .....................", 0);
        // Counts down once for each won stage, so 0 means all five are won and allCleared is set.
        int remaining = 5;
        for (int i = 0; i < 5; i++) {
            if (levelWon[i]) {
                drawText(BitmapFont.graphics, 0, 10 + this.rowOffsets[i], 80, texts[76 + i], 0);
                remaining--;
            }
        }
        if (remaining != 0) {
            // texts[106] must contain '*'. The part before it is the first line, and the part
            // after it, minus its final character, is the second.
            int indexOf = texts[106].indexOf("*");
            drawText(BitmapFont.graphics, 1, 64, 20, texts[106].substring(0, indexOf), 2);
            drawText(BitmapFont.graphics, 1, 64, 30, texts[106].substring(indexOf + 1, texts[106].length() - 1), 2);
        } else {
            drawText(BitmapFont.graphics, 1, 64, 30, texts[276], 2);
        }
        if (remaining != 0) {
            drawText(BitmapFont.graphics, 1, 64, 99, texts[108] + " " + remaining + " " + texts[109], 2);
        } else {
            drawText(BitmapFont.graphics, 1, 64, 99, texts[110], 2);
            allCleared = true;
        }
    }

    public void drawMenu() {
        drawBackground();
        switch (cursorPosition) {
        case 0:
            drawText(BitmapFont.graphics, 1, 64, 40, texts[111], 2);
            wrapText(texts[98], 32, 0);
            drawWrappedLines(new String(messageBuffers[0]), 6, 60);
            break;
        case 1:
            wrapText(texts[99], 32, 1);
            drawWrappedLines(new String(messageBuffers[1]), 6, 60);
            break;
        case 2:
            wrapText(texts[100], 31, 2);
            drawWrappedLines(new String(messageBuffers[2]), 6, 60);
            break;
        case 3:
            wrapText(texts[101], 31, 3);
            drawWrappedLines(new String(messageBuffers[3]), 6, 60);
            introShown = true;
            break;
        }
        if (keyFlags != 0) {
            // Bit 0x100000 pages back and any other flag pages forward. Paging past page 3 wraps
            // to 0 with menuCode 21. Paging before page 0 restores lastCursor with menuCode 20.
            if ((keyFlags & 0x100000) != 0) {
                cursorPosition--;
            } else {
                cursorPosition++;
            }
            if (cursorPosition == 4) {
                cursorPosition = 0;
                menuCode = 21;
            } else if (cursorPosition == -1) {
                cursorPosition = lastCursor;
                menuCode = 20;
            }
            keyFlags = 0;
        }
    }

    public static void drawHeader() {
        if (clockSprite == null) {
            clockSprite = new BitmapFont();
            clockSprite.load(9, -1);
        }
        clockSprite.drawFrame(0, 1, 1, 0);
        busy = true;
        drawText(BitmapFont.graphics, 2, 11, 0, shiftChars("" + lives), 0);
        drawText(BitmapFont.graphics, 2, 64, 0, shiftChars("$" + money), 2);
        busy = false;
    }

    public void drawBanner(Graphics graphics) {
        // Slides the stage sprite 10 pixels per call toward x 83 and clamps it there. The banner
        // text appears only once it has settled.
        if (stageTimer > 83) {
            stageTimer -= 10;
            if (stageTimer < 83) {
                stageTimer = 83;
            }
        }
        int state = gameState;
        menuSprite = null;
        menuSprite = new BitmapFont();
        // The state is clamped to 0..4, so only sprite sets 10 to 14 are loaded. The sprite is
        // rebuilt on every call.
        if (state > 4) {
            state = 4;
        }
        if (state < 0) {
            state = 0;
        }
        menuSprite.load(10 + state, -1);
        lastState = gameState;
        menuSprite.drawFrame(0, stageTimer, 64, 0);
        graphics.setColor(5388717);
        graphics.fillRoundRect(2, bannerY - 4, 123, 54, 20, 20);
        graphics.setColor(16711925);
        graphics.drawRoundRect(2, bannerY - 4, 123, 54, 20, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(3, (bannerY - 4) + 1, 121, 52, 20, 20);
        graphics.setColor(12977379);
        graphics.drawRoundRect(4, (bannerY - 4) + 2, 119, 50, 19, 19);
        digits[0].imageIndex = 0;
        if (stageTimer <= 83) {
            wrapText(bannerLines[bannerIndex], 30, 4);
            drawWrappedLines(new String(messageBuffers[4]), 7, bannerY + 5);
        }
        digits[0].imageIndex = 1;
    }

    public static void initBars() {
        int index = 0;
        // 8 groups × 20 rows × 2 values fill all 320 entries of barPoints. Each value is 0..49 at
        // random, plus group × 20, plus (step - 10)². For example group 2, step 0 gives 40 + 100 +
        // random.
        for (int group = 0; group < 8; group++) {
            for (int step = 0; step < 20; step++) {
                int dist = step - 10;
                if (dist < 0) {
                    dist = -dist;
                }
                int sq = dist * dist;
                barPoints[index++] = Math.abs(rng.nextInt() % 50) + (group * 20) + sq;
                barPoints[index++] = Math.abs(rng.nextInt() % 50) + (group * 20) + sq;
            }
        }
    }

    public static void drawBars(int count, int shift) {
        int idx = 0;
        for (int bar = 0; bar < count; bar++) {
            // count must not exceed 8, the length of barColors. The pairs are read in the order
            // initBars wrote them.
            drawGraphics.setColor(barColors[bar]);
            for (int row = 0; row < 20; row++) {
                int left = barPoints[idx++] - (shift * 10);
                // The left edge is inset from 0 and the right edge from 128. Each unit of shift
                // widens both by 10 pixels, and a row whose edges cross is skipped.
                int right = 128 - barPoints[idx++] + (shift * 10);
                if (left < right) {
                    drawGraphics.drawLine(left, 40 + row, right, 40 + row);
                }
            }
        }
    }

    public static void drawTransition() {
        // Phase 10 clears the screen and draws a fresh random bar layout for the phases after it.
        if (effectPhase == 10) {
            drawGraphics.setColor(0x3131);
            drawGraphics.fillRect(0, 0, 128, 116);
        }
        if (effectPhase == 10) {
            initBars();
        }
        // Phases 11..14 draw 2, 4, 6 and 8 bars with shift 7, 5, 3, 1. Phases 15..18 draw 2..8
        // bars with shift 2..8, so the bars widen and spread. Phase 19 shows the centered sprite.
        // The 40 pixel band is cleared first on every phase.
        if (effectPhase >= 11 && effectPhase <= 19) {
            drawGraphics.setColor(0x3131);
            drawGraphics.fillRect(0, 38, 128, 40);
        }
        if (effectPhase >= 11 && effectPhase <= 14) {
            int span = (effectPhase - 10) * 2;
            drawBars(span, 9 - span);
        }
        if (effectPhase >= 15 && effectPhase <= 18) {
            int span = (effectPhase - 14) * 2;
            drawBars(span, span);
        }
        if (effectPhase == 19) {
            bigSprite2.drawFrame(0, (128 - bigSprite2.getWidth2()) / 2, (116 - bigSprite2.getHeight2()) / 2, 0);
        }
    }

    public void drawLoadingScreen(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        graphics.setColor(1197638);
        graphics.fillRect(0, 37, 128, 54);
        // These are MIDP constants for a proportional, plain, small font. Anchor 17 is HCENTER |
        // TOP.
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16750080);
        graphics.drawString("RECOMMENDED", 64, 10, 17);
        for (int row = 0; row < 5; row++) {
            if (recommendedLines[row] != null) {
                graphics.drawString(recommendedLines[row], 64, 35 + (row * 9), 17);
            }
        }
        graphics.setColor(16730112);
        graphics.drawString("Loading...", 64, 90, 17);
        BitmapFont.graphics = graphics;
        bigSprite2.drawFrame(0, (128 - bigSprite2.getWidth2()) / 2, (116 - bigSprite2.getHeight2()) / 2, 0);
        graphics.setColor(16739121);
        graphics.drawRect(20, 107, 88, 3);
        graphics.setColor(0xFFFFFF);
        // percent is expected in 0..100 and fills up to 88 pixels inside the outline. For example,
        // 50 fills 44.
        graphics.fillRect(21, 108, (88 * percent) / 100, 2);
    }

}
