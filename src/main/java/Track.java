/*
 * Models a player paddle in 1/256-pixel fixed point that moves between walls at x 9 and 119
 * pixels, carries a ball until release, fires up to four pairs of rising shots, redirects balls
 * toward the hero, and draws itself. update is the per-tick step: it pins any carried ball to the
 * paddle, advances the power-up phase timer, moves and clamps the paddle, drops velocity when no
 * key is held, then calls updateHazards to move shots and apply homing. trySpawn starts shots and
 * the homing countdown, and render draws the shots and the body according to the flag bits. The
 * tile sets and the shot slot arrays are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public class Track
{
    /**
     * Centre x in 1/256 pixels, so 16384 is pixel 64.
     */
    public int posX;
    /**
     * Top y of the paddle in 1/256 pixels; render resets it each frame to 26624 at the bottom or
     * 4096 at the top, minus any recoil offset.
     */
    public int baseY;
    /**
     * Movement per tick in 1/256 pixels; accelerate keeps its magnitude between 512 and 1536, and
     * 0 means at rest.
     */
    public int velocity;
    public int width;
    /**
     * Bit set read by render, drawShots and trySpawn: 2 shows the wheel parts, 8 enables shots,
     * 0x10 enables homing and 0x4000 makes the paddle blink.
     */
    public int flags;
    /**
     * Copied into flags each time the phase timer expires in update.
     */
    public int pendingFlags;
    public int timer;
    public int frame;
    /**
     * 0 is idle; a non-zero phase makes update count 11 ticks before moving on.
     */
    public int phase;
    /**
     * Loaded by the first constructor call only and then reused by every instance.
     */
    public static BitmapFont bodyTiles;
    public static BitmapFont wheelTiles;
    public static BitmapFont railTiles;
    public static BitmapFont arrowTiles;
    public Animator arrowAnimator;
    public Animator wheelAnimator;
    public Animator railAnimator;
    /**
     * Ball resting on the paddle, or null; while set, update moves it along with the paddle.
     */
    public Ball ball;
    public boolean wheelAdded;
    public boolean railAdded;
    public static boolean homing = false;
    public static boolean fireHeld = false;
    /**
     * Set by trySpawn together with offset -3 so that render shifts the paddle by the recoil.
     */
    public boolean dirty = false;
    public int offset = 0;
    public int step = 0;
    public int sizeIndex;
    /**
     * Four shot slots per side in 1/256 pixels; a y of -1 marks a free slot and any positive y an
     * active shot. Each array must hold at least 4 entries before the shot methods run.
     */
    public static int[] leftShotX;
    public static int[] leftShotY;
    public static int[] rightShotX;
    public static int[] rightShotY;
    public static int lastLoad = 0;
    public static int lastSlot = -1;
    /**
     * Set to 10 by trySpawn; updateHazards redirects balls when it reads 10 and then counts it
     * down, so homing can start again only once it reaches 0.
     */
    public static int homingTimer = 0;
    /**
     * Time of the last shot spawn, used to keep spawns at least 200 ms apart.
     */
    public static long lastSpawnMillis = 0L;
    public static boolean spawnSide = false;

    /**
     * Starts at pixel (64, 104) with size 2; the shared tile sets are loaded only when still null,
     * so later instances reuse them.
     */
    public Track()
    {
        posX = 16384;
        baseY = 26624;
        sizeIndex = 2;
        width = GameScreen.paddleWidths[sizeIndex] << 8;
        if(arrowTiles == null)
        {
            arrowTiles = new BitmapFont();
            arrowTiles.load(18, 59);
        }
        if(bodyTiles == null)
        {
            bodyTiles = new BitmapFont();
            bodyTiles.load(16, 57);
        }
        if(wheelTiles == null)
        {
            wheelTiles = new BitmapFont();
            wheelTiles.load(17, 58);
        }
        if(railTiles == null)
        {
            railTiles = new BitmapFont();
            railTiles.load(41, 75);
        }
        arrowAnimator = new Animator(arrowTiles);
        wheelAnimator = new Animator(wheelTiles);
        railAnimator = new Animator(railTiles);
        wheelAdded = false;
        railAdded = false;
        frame = 0;
    }

    /**
     * From rest the first press gives ±512, since ±1 is scaled by 512 at the end. A press against
     * the motion flips the sign first and then adds, so speed is kept. For example, 1024 with dir
     * false becomes -1024 and then -1280. The result is clamped to 1536 in either direction.
     */
    public void accelerate(boolean dir)
    {
        int direction = dir ? 1 : -1;
        if(velocity == 0)
            velocity = direction;
        else
        {
            if(Math.abs(velocity + 256 * direction) < Math.abs(velocity))
                velocity = -velocity;
            velocity += 256 * direction;
            if(Math.abs(velocity) > 1536)
                velocity = direction * 1536;
        }
        if(Math.abs(velocity) == 1)
            velocity *= 512;
    }

    public void stop(boolean lastWall)
    {
        velocity = 0;
    }

    public void release()
    {
        // The ball leaves upward or downward at its own speed, depending on the sign that the ball
        // uses.
        ball.velY = ball.speed;
        // The sideways push scales with the ball's distance from the track centre: at an edge
        // (offset width/2) it equals ±speed, and at the centre it is 0. A quarter of the track's
        // velocity is passed as spin, which bounceOff does not use.
        ball.bounceOff((ball.posX - posX) * 2 * ball.speed / width, velocity >> 2, true);
        // Clearing ball stops update from pinning it to the paddle.
        ball = null;
        GameScreen.playJingle(3, 1);
    }

    public void update()
    {
        if(ball != null)
        {
            // While carried, the ball's velX holds its offset from the paddle centre. It is
            // clamped so the ball stays inside the walls, and the right side keeps one more pixel
            // of gap.
            if(posX + ball.velX + ball.halfSize >= 30464)
                ball.velX = 30464 - posX - ball.halfSize - 256;
            if(posX + ball.velX - ball.halfSize < 2304)
                ball.velX = 2304 - posX + ball.halfSize;
            // The ball is placed from posX before this tick's movement is applied further down.
            ball.posX = posX + ball.velX;
            if(ball.state == 2304 || ball.state == 2305)
            {
                if(ball.state == 2304)
                    ball.animator.play(2);
                else
                    ball.animator.play(6);
                // Both branches rest the ball one pixel above the paddle top; states 2304 and 2305
                // only choose animation 2 or 6.
                ball.posY = baseY - ball.halfSize - 256;
            } else
            {
                ball.posY = baseY - ball.halfSize - 256;
            }
        }
        // Width is recomputed each tick so a change of sizeIndex takes effect at once.
        width = GameScreen.paddleWidths[sizeIndex] << 8;
        if(phase != 0)
        {
            timer++;
            // A phase lasts 11 ticks. Phase 2 moves on to phase 1 unless bit 1 of pendingFlags is
            // set, and phase 1 ends at 0. flags is reloaded from pendingFlags at each expiry.
            if(timer > 10)
            {
                timer = 0;
                if(phase == 2 && (pendingFlags & 1) == 0)
                    phase = 1;
                else
                    phase = 0;
                flags = pendingFlags;
            }
        }
        posX += velocity;
        // Clamps the paddle inside the walls at 9 and 119 pixels and stops it there. For example,
        // a width of 40 pixels puts the centre no lower than 29 pixels.
        if(posX - width / 2 < 2304)
        {
            posX = width / 2 + 2304;
            stop(false);
        }
        if(posX + width / 2 > 30464)
        {
            posX = 30464 - width / 2;
            stop(true);
        }
        // With no key held the paddle stops at once, so it moves only while input is pending.
        if(GameScreen.pendingKeys == 0)
            velocity = 0;
        updateHazards();
    }

    public void updateHazards()
    {
        // Redirect every ball towards the hero, keeping its speed
        if(homingTimer == 10)
            for(int i = 0; i < GameScreen.ballCount; i++)
            {
                int dx = GameScreen.hero.posX - GameScreen.balls[i].posX;
                int dy = GameScreen.hero.baseY - GameScreen.balls[i].posY;
                int magnitude = GameScreen.integerSqrt(dx * dx + dy * dy);
                int speed = GameScreen.integerSqrt(GameScreen.balls[i].velX * GameScreen.balls[i].velX + GameScreen.balls[i].velY * GameScreen.balls[i].velY);
                // A ball right on the hero has no direction to take and keeps its velocity.
                if(magnitude == 0)
                    continue;
                // Points the ball at the hero and keeps its speed. For example, dx 300, dy 400
                // and speed 1000 give a new velocity of (600, 800).
                GameScreen.balls[i].velX = dx * speed / magnitude;
                GameScreen.balls[i].velY = dy * speed / magnitude;
            }

        if(homingTimer > 0)
            homingTimer--;
        for(int a = 0; a < 4; a++)
        {
            if(leftShotY[a] > 0)
            {
                // Shots rise 5 pixels per tick. Any positive tile stops the shot, but tile 4 is
                // hit with false instead of true. A value of -1 marks the slot free.
                leftShotY[a] -= 1280;
                // Columns are 10 pixels wide starting at x 9, and rows are 5 pixels tall starting
                // at y 14.
                int tileCol = (leftShotX[a] - 2304) / 2560;
                int tileRow = (leftShotY[a] - 3584) / 1280;
                byte tile = GameScreen.levelScreen.tileAt(tileCol, tileRow);
                if(tile > 0 && tile != 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, true, 0, false, false);
                    leftShotY[a] = -1;
                } else
                if(tile > 0 && tile == 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, false, 0, false, false);
                    leftShotY[a] = -1;
                }
            } else
            {
                // Turns a shot that has reached 0 or below into a free slot, since trySpawn looks
                // for exactly -1 on both sides.
                leftShotY[a] = -1;
            }
            if(rightShotY[a] > 0)
            {
                rightShotY[a] -= 1280;
                int tileCol = (rightShotX[a] - 2304) / 2560;
                int tileRow = (rightShotY[a] - 3584) / 1280;
                byte tile = GameScreen.levelScreen.tileAt(tileCol, tileRow);
                if(tile > 0 && tile != 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, true, 0, false, false);
                    rightShotY[a] = -1;
                } else
                if(tile > 0 && tile == 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, false, 0, false, false);
                    rightShotY[a] = -1;
                }
            } else
            {
                rightShotY[a] = -1;
            }
        }

    }

    public void drawShots(Graphics g)
    {
        // Each shot is drawn as a 6-pixel line in the first colour flanked by lines in the second
        // colour one pixel to each side, and only while flag 8 is set.
        if((flags & 8) != 0)
            for(int i = 0; i < 4; i++)
            {
                // Only shots more than 14 pixels down the screen are drawn.
                if(leftShotY[i] > 0 && leftShotY[i] >> 8 > 14)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(leftShotX[i] >> 8, leftShotY[i] >> 8, leftShotX[i] >> 8, (leftShotY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, 1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
                    g.drawLine(-1 + (leftShotX[i] >> 8), leftShotY[i] >> 8, -1 + (leftShotX[i] >> 8), (leftShotY[i] >> 8) + 5);
                }
                if(rightShotY[i] > 0 && rightShotY[i] >> 8 > 14)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(rightShotX[i] >> 8, rightShotY[i] >> 8, rightShotX[i] >> 8, (rightShotY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, 1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
                    g.drawLine(-1 + (rightShotX[i] >> 8), rightShotY[i] >> 8, -1 + (rightShotX[i] >> 8), (rightShotY[i] >> 8) + 5);
                }
            }

    }

    public void trySpawn()
    {
        // Homing starts only when the countdown is idle and either flag 2 is clear or the hero
        // carries no ball.
        if((flags & 0x10) != 0 && homingTimer == 0 && ((flags & 2) == 0 || GameScreen.hero.ball == null))
            homingTimer = 10;
        if((flags & 8) != 0)
            for(int a = 0; a < 4; a++)
                if(leftShotY[a] == -1 && rightShotY[a] == -1 && System.currentTimeMillis() - lastSpawnMillis > 200L)
                {
                    GameScreen.playJingle(23, 1);
                    lastSpawnMillis = System.currentTimeMillis();
                    int lx = (posX >> 8) - GameScreen.paddleWidths[sizeIndex] / 2;
                    int rx = (posX >> 8) + GameScreen.paddleWidths[sizeIndex] / 2;
                    // The shift applies after the addition, so the left shot starts 6 pixels
                    // inside the left end. For example, with lx 44 that gives (50 << 8) = 12800.
                    leftShotX[a] = lx + 6 << 8;
                    rightShotX[a] = rx - 7 << 8;
                    spawnSide = !spawnSide;
                    leftShotY[a] = -1;
                    rightShotY[a] = -1;
                    // Sides alternate between spawns. The right shot starts 10 pixels (2560)
                    // lower.
                    if(spawnSide)
                        leftShotY[a] = baseY - 6;
                    else
                        rightShotY[a] = baseY - 6 + 2560;
                    // Starts a recoil: render subtracts offset from the rest y, so -3 draws the
                    // paddle 3 pixels lower.
                    dirty = true;
                    offset = -3;
                    break;
                }

    }

    public void addFlag(int flag)
    {
        // A flag whose bits are already set is ignored, so the phase timer does not restart.
        if((flag & flags) != 0)
        {
            return;
        } else
        {
            pendingFlags |= flag;
            flags |= flag;
            // Flags of 32 or more run a single 11-tick phase, and smaller flags start at phase 2,
            // which adds a second phase.
            if(flag >= 32)
                phase = 1;
            else
                phase = 2;
            timer = 0;
            return;
        }
    }

    public void render(Graphics g, boolean atTop)
    {
        // Blinking pattern while flag 0x4000 is set
        if((flags & 0x4000) != 0)
        {
            // Over a 104-frame cycle the paddle flickers for frames 0 to 11, is hidden for 12 to
            // 51, flickers again for 52 to 63 and is shown for the rest. Frames advance only while
            // menuCode is 5.
            if(GameScreen.menuCode == 5)
                frame++;
            if(frame % 104 < 12)
            {
                if(frame % 6 < 3)
                    return;
            } else
            if(frame % 104 < 52)
                return;
            else
            if(frame % 104 < 64 && frame % 6 < 3)
                return;
        }
        g.setColor(0xffffff);
        int off = 0;
        if(dirty)
        {
            dirty = false;
            offset += step;
            // The offset in pixels is shifted into 1/256 pixels before it is subtracted from the
            // rest y.
            off = offset << 8;
        } else
        if(offset != 0)
        {
            offset += step;
            off = offset << 8;
        }
        if(atTop)
        {
            baseY = 4096 - off;
        } else
        {
            // In menu codes 50 and 51 the bottom paddle keeps whatever baseY it already has.
            if(GameScreen.menuCode != 50 && GameScreen.menuCode != 51)
                baseY = 26624 - off;
        }
        drawShots(g);
        boolean topBarLight;
        boolean midBarLight;
        boolean botBarLight;
        // The && binds first, so the rest state is baseY 26624, or 4096 for the top paddle. At
        // rest only the middle bar line takes the first colour; when displaced, the outer two do.
        if(baseY == 26624 || baseY == 4096 && atTop)
        {
            topBarLight = false;
            midBarLight = true;
            botBarLight = false;
        } else
        {
            topBarLight = true;
            midBarLight = false;
            botBarLight = true;
        }
        BitmapFont.graphics = g;
        // Checked only after baseY and the shots have been updated, so those still happen for
        // an out-of-range size.
        if(sizeIndex < 0 || sizeIndex >= 5)
            return;
        BitmapFont.glyphIndex = 0;
        int lx = (posX >> 8) - GameScreen.paddleWidths[sizeIndex] / 2;
        int rx = (posX >> 8) + GameScreen.paddleWidths[sizeIndex] / 2;
        int y = baseY >> 8;
        int paletteRow = 0;
        // At the top, the three bar lines are drawn 5 pixels lower.
        if(atTop)
            paletteRow = 5;
        if(topBarLight)
            g.setColor(0x12ffff);
        else
            g.setColor(0x444ff);
        g.drawLine(lx + 5, y + paletteRow, rx - 6, y + paletteRow);
        if(midBarLight)
            g.setColor(0x12ffff);
        else
            g.setColor(0x444ff);
        g.drawLine(lx + 5, y + 1 + paletteRow, rx - 6, y + 1 + paletteRow);
        if(botBarLight)
            g.setColor(0x12ffff);
        else
            g.setColor(0x444ff);
        g.drawLine(lx + 5, y + 2 + paletteRow, rx - 6, y + 2 + paletteRow);
        int rowYOff = 0;
        int segmentYOff = 0;
        if(atTop)
        {
            segmentYOff = 1;
        } else
        {
            segmentYOff = 2;
        }
        // Size 0 draws no middle segments or inner caps, only the two end pieces.
        if(sizeIndex != 0)
        {
            // For example, a paddle width of 40 gives 10, so 11 segments are drawn every 2 pixels
            // from lx + 12.
            int segmentCount = (GameScreen.paddleWidths[sizeIndex] - 20) / 2;
            for(int n = 0; n < segmentCount + 1; n++)
                bodyTiles.drawFrame(2, lx + 10 + 2 + n * 2, y + segmentYOff, atTop ? 2 : 0);

            bodyTiles.drawFrame(1, lx + 10, y + segmentYOff, atTop ? 2 : 0);
            bodyTiles.drawFrame(1, (rx - 10) - 2, y + segmentYOff, atTop ? 3 : 1);
        }
        rowYOff = 0;
        // Reset to 0 here, so each later "+ paletteRow" adds nothing.
        paletteRow = 0;
        if(atTop)
        {
            rowYOff = 1;
        } else
        {
            rowYOff = 0;
        }
        bodyTiles.drawFrame(0, lx + paletteRow, y + rowYOff, atTop ? 2 : 0);
        bodyTiles.drawFrame(0, rx - 10 + paletteRow, y + rowYOff, atTop ? 3 : 1);
        rowYOff = 0;
        if(atTop)
            rowYOff = -3;
        else
            rowYOff = 0;
        // The arrow is drawn at the end opposite the direction of motion, with a different third
        // draw argument for each side.
        if(velocity > 0)
        {
            arrowAnimator.play(0);
            arrowAnimator.setPosition(lx + 2 << 8, y + 4 + rowYOff << 8);
            arrowAnimator.draw(0, 0, 1, true, false);
        }
        if(velocity < 0)
        {
            arrowAnimator.play(0);
            arrowAnimator.setPosition(rx - 2 << 8, y + 4 + rowYOff << 8);
            arrowAnimator.draw(0, 0, 0, true, false);
        }
        if((flags & 2) != 0)
        {
            // wheelAdded plays animation 1 mirrored for one frame only, because it is cleared
            // right after.
            if(wheelAdded)
            {
                wheelAnimator.flip = true;
                wheelAnimator.play(1);
                wheelAdded = false;
            } else
            {
                wheelAnimator.flip = false;
                wheelAnimator.play(0);
            }
            wheelAnimator.setPosition(lx + paletteRow << 8, y + rowYOff << 8);
            wheelAnimator.draw(0, 0, 0, true, false);
            wheelAnimator.setPosition(rx - 10 + paletteRow << 8, y + rowYOff << 8);
            wheelAnimator.draw(0, 0, 1, true, false);
            // With animation state 2 the lines are drawn only after a count of 3 and only for
            // paddles at least 33 pixels wide. Otherwise three lines span lx+9 to rx-8. MIDP
            // setColor ignores the top byte of these values.
            if(wheelAnimator.state == 2)
            {
                if(wheelAnimator.count >= 3 && (GameScreen.paddleWidths[sizeIndex] - 30) / 3 > 0)
                {
                    g.setColor(0xfffa2237);
                    g.drawLine(lx + 5, y - 1, rx - 6, y - 1);
                    g.setColor(0xfffa2237);
                    g.drawLine(rx + 5, y - 1, rx - 6, y - 1);
                    g.setColor(0xffff9664);
                    g.drawLine(lx + 5, y, lx, y);

                }
            } else
            {
                g.setColor(0xfffa2237);
                g.drawLine(lx + 9, y, (rx - 9) + 1, y);
                g.setColor(0xffff9664);
                g.drawLine(lx + 9, y + 1, (rx - 9) + 1, y + 1);
                g.setColor(0xfffcdaff);
                g.drawLine(lx + 9, y + 2, (rx - 9) + 1, y + 2);
            }
        }
        if((flags & 8) != 0)
        {
            // Works like the wheel: railAdded gives one mirrored frame of animation 1, and rails
            // sit 3 pixels above the paddle at both ends.
            if(railAdded)
            {
                railAnimator.flip = true;
                railAnimator.play(1);
                railAdded = false;
            } else
            {
                railAnimator.flip = false;
                railAnimator.play(0);
            }
            railAnimator.setPosition(lx + 3 << 8, y - 3 << 8);
            railAnimator.draw(0, 0, 0, true, false);
            railAnimator.setPosition(rx - 10 + 1 << 8, y - 3 << 8);
            railAnimator.draw(0, 0, 1, true, false);
        }
    }

    /**
     * Edges are in 1/256 pixels and use the width that update computes.
     */
    public final int getLeftEdge()
    {
        return posX - width / 2;
    }

    public final int getRightEdge()
    {
        return posX + width / 2;
    }

    /**
     * The collision box runs from one pixel above baseY to 10 pixels below it.
     */
    public final int getTopY()
    {
        return baseY - 256;
    }

    public final int getBottomY()
    {
        return baseY + 2560;
    }

}
