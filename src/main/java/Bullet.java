/**
 * Falling capsule, 10 x 5 px. Its kind (0..13) is also its animation on the capsule sheet.
 */
public class Bullet {
    public Animator animator;
    public int kind;
    public int x;              // Top-left, 8.8 fixed point
    public int y;
    
    public Bullet(BitmapFont sheet) {
        animator = new Animator(sheet);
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
        animator.setPosition(x, y);
        animator.draw(0, 0, 0, true, false);
    }
}
