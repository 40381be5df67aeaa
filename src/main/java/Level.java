import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of the current level: block types and drops on a grid of 10 x 5 px tiles, 11 columns
 * by 20 rows, with its origin at (9, 14) px = (2304, 3584). cells[c][r] sits at grid column
 * c + offsetColumn, row r + offsetRow.
 */
public class Level {
    public static int score;             // Blocks destroyed this level
    public static int bestScore;         // Kept by GameScreen
    public static boolean flashEnabled = false;
    public static boolean refreshPending = false;
    public static boolean freePlay = false; // set by GameScreen
    public static int scrollY;
    public static int targetScrollY;
    public static int blocksLeft;        // Positive cells
    public static boolean dirty;         // cells changed, blocksLeft is recounted
    public static int columns;
    public static int rows;
    public static int offsetColumn;
    public static int offsetRow;
    public static int shiftCount;
    public static int flashingCount = -1; // Cells still flashing, -1 when none
    public static BitmapFont starSprite;
    public static Object savedSlots;
    public static Object savedData;
    public static boolean settingEnabled;
    
    private static BitmapFont tileSprite;
    
    public Image background;             // Backdrop drawn under the cells
    public byte[][] cells;               // Block type, 0 empty
    public byte[][] drops;               // Drop, the spawn type given to GameScreen.spawnItem
    
    private byte[][] hitTimers;          // Frames left of the flash of a block hit but not broken
    private int flashTicks;              // Frames left of the board flash
    
    /**
     * Reads record n of levels.dat. loadLevels has already read the record lengths.
     */
    public void setLevel(int n) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
            int skip = 2 + 4 * GameScreen.levelCount;
            for (int i = 0; i < n; i++) {
                skip += GameScreen.levelLengths[i];
            }
            in.skip(skip);
            columns = in.read();
            rows = in.read();
            offsetColumn = in.read();
            offsetRow = in.read();
            cells = new byte[columns][rows];
            drops = new byte[columns][rows];
            hitTimers = new byte[columns][rows];
            // Types, then drops, both column by column.
            for (int c = 0; c < columns; c++) {
                in.readFully(cells[c]);
            }
            for (int c = 0; c < columns; c++) {
                in.readFully(drops[c]);
            }
            in.close();
        } catch (Exception e) {
            // Silent exception handling
        }
        score = 0;
        shiftCount = 0;
        flashingCount = -1;
        scrollY = targetScrollY = 0;
        refreshPending = false;
        dirty = true;
        flashTicks = 0;
        if (starSprite == null) {
            starSprite = new BitmapFont();
            starSprite.load(15, 55);
        }
        if (tileSprite == null) {
            tileSprite = new BitmapFont();
            tileSprite.load(15, 56);
        }
    }
    
    /**
     * Grid coordinates. Returns -1 outside the board.
     */
    public byte tileAt(int col, int row) {
        col -= offsetColumn;
        row -= offsetRow;
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return -1;
        }
        return cells[col][row];
    }
    
    /**
     * x, y, w and h are relative to the board origin. Touching edges count as overlap.
     */
    public boolean ballInRect(Ball b, int x, int y, int w, int h) {
        if (b == null) {
            return false;
        }
        return b.getLeft() - 2304 <= x + w && b.getRight() - 2304 >= x
                && b.getTop() - 3584 <= y + h && b.getBottom() - 3584 >= y;
    }
    
    /**
     * Grid coordinates; empty cells and cells outside are ignored. Without breaks the block only
     * flashes. A broken block pays money, drops its item and leaves debris; type 24 also starts
     * the x2 bonus. The last three arguments have no effect.
     */
    public void hitTile(int col, int row, boolean breaks, int unused1, boolean unused2, boolean unused3) {
        if (tileAt(col, row) <= 0) {
            return;
        }
        int c = col - offsetColumn;
        int r = row - offsetRow;
        if (!breaks) {
            hitTimers[c][r] = 4;
            return;
        }
        if (cells[c][r] == 24) {
            GameScreen.bonusActive = true;
            GameScreen.bonusLevel = 2;
            GameScreen.bonusTicks = 0;
            GameScreen.lastTickTime = System.currentTimeMillis();
        }
        int drop = drops[c][r];
        cells[c][r] = 0;
        drops[c][r] = 0;
        blocksLeft--;
        score++;
        GameScreen.money += 50 * GameScreen.bonusLevel;
        
        // Top-left corner of the block
        int x = col * 2560 + 2304;
        int y = row * 1280 + 3584;
        GameScreen.spawnItem(drop, x, y);
        Animator debris = new Animator(GameScreen.debrisSprites[5]);
        debris.setPosition(x, y);
        GameScreen.addEntity(debris);
        dirty = true;
    }
    
    /**
     * Breaks the blocks under the ball's corners and bounces it. Mask bits: 1 bottom-right,
     * 2 bottom-left, 4 top-right, 8 top-left, as Ball.getQuadrant codes them.
     */
    public void collide(Ball b) {
        int left = floorDiv(b.getLeft() - 2304, 2560);
        int right = floorDiv(b.getRight() - 2304, 2560);
        int top = floorDiv(b.getTop() - 3584, 1280);
        int bottom = floorDiv(b.getBottom() - 3584, 1280);
        int mask = 0;
        if (tileAt(right, bottom) > 0) {
            mask |= 1;
        }
        if (tileAt(left, bottom) > 0) {
            mask |= 2;
        }
        if (tileAt(right, top) > 0) {
            mask |= 4;
        }
        if (tileAt(left, top) > 0) {
            mask |= 8;
        }
        if (mask == 0) {
            return;
        }
        // A broken cell is empty, so a cell under two corners is hit once.
        if ((mask & 1) != 0) {
            hitTile(right, bottom, true, 0, false, false);
        }
        if ((mask & 2) != 0) {
            hitTile(left, bottom, true, 0, false, false);
        }
        if ((mask & 4) != 0) {
            hitTile(right, top, true, 0, false, false);
        }
        if ((mask & 8) != 0) {
            hitTile(left, top, true, 0, false, false);
        }
        b.reflect(mask, 2560, 1280);
    }
    
    // Division rounding down, so points left of or above the board get a negative index.
    private static int floorDiv(int v, int d) {
        return v < 0 ? (v + 1) / d - 1 : v / d;
    }
    
    /**
     * Draws the backdrop and the blocks, each with a 1 px outline that turns white while it
     * flashes. Without full the HUD strip above y 9 px is left alone.
     */
    public void draw(Graphics g, boolean full) {
        BitmapFont.graphics = g;
        if (dirty) {
            dirty = false;
            blocksLeft = 0;
            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    if (cells[c][r] > 0) {
                        blocksLeft++;
                    }
                }
            }
        }
        if (!full) {
            g.setClip(0, 9, 128, 107);
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (flashTicks > 0) {
            flashTicks--;
        }
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (cells[c][r] > 0) {
                    int x = (c + offsetColumn) * 10 + 9;
                    int y = (r + offsetRow) * 5 + 14;
                    tileSprite.drawFrame(cells[c][r], x, y, 0);
                    g.setColor(hitTimers[c][r] > 0 || (flashTicks & 2) != 0 ? 0xFFFFFF : 0x000000);
                    g.drawRect(x, y, 9, 4);
                }
            }
        }
        g.setClip(0, 0, 128, 116);
    }
    
    /**
     * Counts the blocks still flashing.
     */
    public void update() {
        flashingCount = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (hitTimers[c][r] > 0) {
                    flashingCount++;
                }
            }
        }
        if (flashingCount == 0) {
            flashingCount = -1;
        }
    }
    
    /**
     * Steps the flash of the blocks just hit.
     */
    public void updateAnimations() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (hitTimers[c][r] > 0) {
                    hitTimers[c][r]--;
                }
            }
        }
    }
    
    public void flash(int n) {
        flashTicks = n;
    }
    
    public void applyRefresh() {
        refreshPending = false;
        dirty = true;
    }
    
    public void scrollStep() {
        scrollY += scrollY < targetScrollY ? 1 : -1;
    }
}
