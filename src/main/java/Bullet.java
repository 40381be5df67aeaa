/**
 * Falling capsule, 10 x 5 px. Its kind (0..13) is also its animation on the capsule sheet.
 */
public class Bullet {
    public Animator sprite;
    public int kind;
    public int x;              // Top-left, 8.8 fixed point
    public int y;
    
    public Bullet(BitmapFont sheet) {
        sprite = new Animator(sheet);
    }
    
    /**
     * Touching edges count as overlap.
     */
    public boolean hits(Track track) {
        return x <= track.getRightEdge() && x + 2560 >= track.getLeftEdge()
                && y <= track.getBottomY() && y + 1280 >= track.getTopY();
    }
    
    /**
     * Falls 1.5 px and draws itself. The argument has no effect.
     */
    public void move(boolean unused) {
        y += 384;
        sprite.setPosition(x, y);
        sprite.draw(0, 0, 0, true, false);
    }
}
