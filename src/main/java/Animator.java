import javax.microedition.lcdui.Graphics;

/**
 * Frame animation over a BitmapFont sheet. Each animation is a run of frame table entries of four
 * bytes: glyph, x offset, y offset (signed) and ticks to show it (unsigned).
 */
public class Animator {
    public BitmapFont sprite;  // The sheet, null draws nothing
    public int x;              // Position, 8.8 fixed point
    public int y;
    public int frame;          // Glyph drawn by the latest per-frame draw
    public boolean flip;       // Mirrors the transform passed to draw
    public int state;          // Entry inside the animation
    public int count;          // Ticks spent on that entry
    public boolean queued;     // Set by GameScreen.addEntity: plays once
    public boolean done;       // A queued animation has ended
    
    private int anim;          // Current animation
    
    public Animator(BitmapFont sheet) {
        sprite = sheet;
    }
    
    /**
     * Called every frame, so asking for the running animation changes nothing.
     */
    public void play(int n) {
        if (n == anim) {
            return;
        }
        anim = n;
        state = 0;
        count = 0;
        done = false;
    }
    
    public void setState(int n) {
        state = n;
        count = 0;
        done = false;
    }
    
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Draws the current entry, then with step counts a tick and moves on once the entry's ticks
     * are up. Past the last entry a queued animation is done and any other loops. The last
     * argument has no effect.
     */
    public void draw(int dx, int dy, int transform, boolean step, boolean unused) {
        if (done || sprite == null) {
            return;
        }
        // setFrame sets the statics that any other font call changes, so read them at once.
        sprite.setFrame(anim, state);
        frame = BitmapFont.glyphIndex;
        int entry = BitmapFont.entryOffset;
        int ex = sprite.frameTable[entry + 1];
        int ey = sprite.frameTable[entry + 2];
        int ticks = sprite.frameTable[entry + 3] & 0xFF;
        sprite.drawFrame(frame, (x >> 8) + dx + ex, (y >> 8) + dy + ey, flip ? transform ^ 1 : transform);
        
        // A ticks value of 0 counts as 1.
        if (step && ++count >= ticks) {
            count = 0;
            if (++state >= sprite.frameOffsets[anim + 2] - sprite.frameOffsets[anim + 1]) {
                if (queued) {
                    done = true;
                } else {
                    state = 0;
                }
            }
        }
    }
    
    /**
     * Draws the current entry on g without stepping.
     */
    public void draw(Graphics g) {
        BitmapFont.graphics = g;
        draw(0, 0, 0, false, false);
    }
}
