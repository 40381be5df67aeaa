import javax.microedition.lcdui.Graphics;

public class Track
{
    public int posX;
    public int baseY;
    public int velocity;
    public int width;
    public int flags;
    public int pendingFlags;
    public int timer;
    public int frame;
    public int phase;
    public static BitmapFont bodyTiles;
    public static BitmapFont wheelTiles;
    public static BitmapFont railTiles;
    public static BitmapFont arrowTiles;
    public Animator leftArrow;
    public Animator rightArrow;
    public Animator railArrow;
    public Ball ball;
    public boolean rightTapped;
    public boolean railTapped;
    public static boolean homing = false;
    public static boolean fireHeld = false;
    public boolean dirty = false;
    public int offset = 0;
    public int step = 0;
    public int sizeIndex;
    public static int[] sliceX;
    public static int[] sliceTopY;
    public static int[] sliceEndX;
    public static int[] sliceEndY;
    public static int lastLoad = 0;
    public static int lastSlot = -1;
    public static int homingTimer = 0;
    public static long lastSpawnMillis = 0L;
    public static boolean spawnSide = false;

    public Track()
    {
        posX = 16384;
        baseY = 26624;
        sizeIndex = 2;
        width = GameScreen.paddleWidths[sizeIndex] << 8;
        // Tile sets are static and loaded once, by the first Track created.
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
        leftArrow = new Animator(arrowTiles);
        rightArrow = new Animator(wheelTiles);
        railArrow = new Animator(railTiles);
        rightTapped = false;
        railTapped = false;
        frame = 0;
    }

    public void accelerate(boolean dir)
    {
        int direction = dir ? 1 : -1;
        if(velocity == 0)
            velocity = direction;
        else
        {
            // Reversing direction first flips the sign and keeps the magnitude, then adds one 256
            // step. For example, 768 pressed the other way becomes -768 and then -1024.
            if(Math.abs(velocity + 256 * direction) < Math.abs(velocity))
                velocity = -velocity;
            velocity += 256 * direction;
            // Speed is capped at 1536, which is 6 pixels per update in 8.8 fixed point.
            if(Math.abs(velocity) > 1536)
                velocity = direction * 1536;
        }
        // Only reached from a standstill, where velocity was set to ±1, so the first press starts
        // at ±512 (2 pixels per update).
        if(Math.abs(velocity) == 1)
            velocity *= 512;
    }

    public void stop(boolean lastWall)
    {
        velocity = 0;
    }

    public void release()
    {
        ball.velY = ball.speed;
        // The sideways push scales with the ball's distance from the track centre: at an edge
        // (offset width/2) it equals ±speed, and at the centre it is 0. A quarter of the track's
        // velocity is passed along as well.
        ball.bounceOff((ball.posX - posX) * 2 * ball.speed / width, velocity >> 2, true);
        ball = null;
        GameScreen.playJingle(3, 1);
    }

    public void update()
    {
        if(ball != null)
        {
            // While the ball is held, ball.velX is its offset from the track centre, clamped so
            // the ball stays inside 2304..30464.
            if(posX + ball.velX + ball.halfSize >= 30464)
                ball.velX = 30464 - posX - ball.halfSize - 256;
            if(posX + ball.velX - ball.halfSize < 2304)
                ball.velX = 2304 - posX + ball.halfSize;
            ball.posX = posX + ball.velX;
            if(ball.state == 2304 || ball.state == 2305)
            {
                if(ball.state == 2304)
                    ball.animator.play(2);
                else
                    ball.animator.play(6);
                ball.posY = baseY - ball.halfSize - 256;
            } else
            {
                ball.posY = baseY - ball.halfSize - 256;
            }
        }
        width = GameScreen.paddleWidths[sizeIndex] << 8;
        if(phase != 0)
        {
            timer++;
            // After 11 ticks the pending flags take effect. Phase 2 steps down to phase 1 unless
            // bit 1 is pending.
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
        // Movement lasts only while a key is held. This tick's move has already been applied.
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
            if(sliceTopY[a] > 0)
            {
                // Slices rise 5 pixels per tick. Any positive tile stops the slice, but tile 4 is
                // hit with false instead of true. A value of -1 marks the slot free.
                sliceTopY[a] -= 1280;
                // Tiles are 10 pixels wide and 5 high, with the grid starting at (2304, 3584). For
                // example, x 7424 gives column 2.
                int tileCol = (sliceX[a] - 2304) / 2560;
                int tileRow = (sliceTopY[a] - 3584) / 1280;
                byte tile = GameScreen.levelScreen.tileAt(tileCol, tileRow);
                if(tile > 0 && tile != 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, true, 0, false, false);
                    sliceTopY[a] = -1;
                } else
                if(tile > 0 && tile == 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, false, 0, false, false);
                    sliceTopY[a] = -1;
                }
            } else
            {
                sliceTopY[a] = -1;
            }
            if(sliceEndY[a] > 0)
            {
                sliceEndY[a] -= 1280;
                int tileCol = (sliceEndX[a] - 2304) / 2560;
                int tileRow = (sliceEndY[a] - 3584) / 1280;
                byte tile = GameScreen.levelScreen.tileAt(tileCol, tileRow);
                if(tile > 0 && tile != 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, true, 0, false, false);
                    sliceEndY[a] = -1;
                } else
                if(tile > 0 && tile == 4)
                {
                    GameScreen.levelScreen.hitTile(tileCol, tileRow, false, 0, false, false);
                    sliceEndY[a] = -1;
                }
            } else
            {
                sliceEndY[a] = -1;
            }
        }

    }

    public void drawWarnings(Graphics g)
    {
        if((flags & 8) != 0)
            for(int i = 0; i < 4; i++)
            {
                // Only slices more than 14 pixels down the screen get a warning line.
                if(sliceTopY[i] > 0 && sliceTopY[i] >> 8 > 14)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(sliceX[i] >> 8, sliceTopY[i] >> 8, sliceX[i] >> 8, (sliceTopY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (sliceX[i] >> 8), sliceTopY[i] >> 8, 1 + (sliceX[i] >> 8), (sliceTopY[i] >> 8) + 5);
                    g.drawLine(-1 + (sliceX[i] >> 8), sliceTopY[i] >> 8, -1 + (sliceX[i] >> 8), (sliceTopY[i] >> 8) + 5);
                }
                if(sliceEndY[i] > 0 && sliceEndY[i] >> 8 > 14)
                {
                    g.setColor(255, 255, 0);
                    g.drawLine(sliceEndX[i] >> 8, sliceEndY[i] >> 8, sliceEndX[i] >> 8, (sliceEndY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (sliceEndX[i] >> 8), sliceEndY[i] >> 8, 1 + (sliceEndX[i] >> 8), (sliceEndY[i] >> 8) + 5);
                    g.drawLine(-1 + (sliceEndX[i] >> 8), sliceEndY[i] >> 8, -1 + (sliceEndX[i] >> 8), (sliceEndY[i] >> 8) + 5);
                }
            }

    }

    public void trySpawn()
    {
        if((flags & 0x10) != 0 && homingTimer == 0 && ((flags & 2) == 0 || GameScreen.hero.ball == null))
            homingTimer = 10;
        if((flags & 8) != 0)
            for(int a = 0; a < 4; a++)
                if(sliceTopY[a] == -1 && sliceEndY[a] == -1 && System.currentTimeMillis() - lastSpawnMillis > 200L)
                {
                    GameScreen.playJingle(23, 1);
                    lastSpawnMillis = System.currentTimeMillis();
                    int lx = (posX >> 8) - GameScreen.paddleWidths[sizeIndex] / 2;
                    int rx = (posX >> 8) + GameScreen.paddleWidths[sizeIndex] / 2;
                    // The + binds before <<, so this is (lx + 6) << 8: six pixels in from the left
                    // edge.
                    sliceX[a] = lx + 6 << 8;
                    sliceEndX[a] = rx - 7 << 8;
                    spawnSide = !spawnSide;
                    sliceTopY[a] = -1;
                    sliceEndY[a] = -1;
                    // Sides alternate between spawns. The end-side slice starts 10 pixels (2560)
                    // lower.
                    if(spawnSide)
                        sliceTopY[a] = baseY - 6;
                    else
                        sliceEndY[a] = baseY - 6 + 2560;
                    dirty = true;
                    // Starts the offset that render advances by step each frame.
                    offset = -3;
                    break;
                }

    }

    public void addFlag(int flag)
    {
        // If any bit of flag is already set, the whole call is ignored, including the timer reset.
        if((flag & flags) != 0)
        {
            return;
        } else
        {
            pendingFlags |= flag;
            flags |= flag;
            // Flags of 32 or more start at phase 1. Smaller flags start at phase 2, which adds an
            // extra 11-tick stage.
            if(flag >= 32)
                phase = 1;
            else
                phase = 2;
            timer = 0;
            return;
        }
    }

    public void render(Graphics g, boolean reverseGravity)
    {
        // Blinking pattern while flag 0x4000 is set
        if((flags & 0x4000) != 0)
        {
            if(GameScreen.menuCode == 5)
                frame++;
            // The 104-frame cycle runs like this: frames 0-11 flicker every 3 frames, 12-51
            // hidden, 52-63 flicker, 64-103 shown. The frame count only advances while menuCode is
            // 5.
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
            off = offset << 8;
        } else
        if(offset != 0)
        {
            offset += step;
            off = offset << 8;
        }
        if(reverseGravity)
        {
            baseY = 4096 - off;
        } else
        {
            // In menus 50 and 51, baseY is left where it is.
            if(GameScreen.menuCode != 50 && GameScreen.menuCode != 51)
                baseY = 26624 - off;
        }
        drawWarnings(g);
        boolean topBarLight;
        boolean midBarLight;
        boolean botBarLight;
        // At the resting height the middle bar is lit; when shifted, the outer two are.
        if(baseY == 26624 || baseY == 4096 && reverseGravity)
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
        // Checked only after baseY and the warnings have been updated, so those still happen for
        // an out-of-range size.
        if(sizeIndex < 0 || sizeIndex >= 5)
            return;
        BitmapFont s = bodyTiles;
        BitmapFont.glyphIndex = 0;
        int lx = (posX >> 8) - GameScreen.paddleWidths[sizeIndex] / 2;
        int rx = (posX >> 8) + GameScreen.paddleWidths[sizeIndex] / 2;
        int y = baseY >> 8;
        int paletteRow = 0;
        if(reverseGravity)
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
        int noteRow = 0;
        if(reverseGravity)
        {
            rowYOff = 3;
            noteRow = 1;
        } else
        {
            rowYOff = 0;
            noteRow = 2;
        }
        if(sizeIndex != 0)
        {
            // For example, a jump height of 40 gives 10, so 11 segments are drawn every 2 pixels
            // from lx + 12.
            int noteCount = (GameScreen.paddleWidths[sizeIndex] - 20) / 2;
            for(int n = 0; n < noteCount + 1; n++)
                s.drawFrame(2, lx + 10 + 2 + n * 2, y + noteRow, reverseGravity ? 2 : 0);

            s.drawFrame(1, lx + 10, y + noteRow, reverseGravity ? 2 : 0);
            s.drawFrame(1, (rx - 10) - 2, y + noteRow, reverseGravity ? 3 : 1);
        }
        rowYOff = 0;
        paletteRow = 0;
        if(reverseGravity)
        {
            rowYOff = 1;
            paletteRow = 0;
        } else
        {
            rowYOff = 0;
            paletteRow = 0;
        }
        s.drawFrame(0, lx + paletteRow, y + rowYOff, reverseGravity ? 2 : 0);
        s.drawFrame(0, rx - 10 + paletteRow, y + rowYOff, reverseGravity ? 3 : 1);
        rowYOff = 0;
        if(reverseGravity)
            rowYOff = -3;
        else
            rowYOff = 0;
        if(velocity > 0)
        {
            leftArrow.play(0);
            leftArrow.setPosition(lx + 2 << 8, y + 4 + rowYOff << 8);
            leftArrow.draw(0, 0, 1, true, false);
        }
        if(velocity < 0)
        {
            leftArrow.play(0);
            leftArrow.setPosition(rx - 2 << 8, y + 4 + rowYOff << 8);
            leftArrow.draw(0, 0, 0, true, false);
        }
        if((flags & 2) != 0)
        {
            if(rightTapped)
            {
                rightArrow.flip = true;
                rightArrow.play(1);
                rightTapped = false;
            } else
            {
                rightArrow.flip = false;
                rightArrow.play(0);
            }
            rightArrow.setPosition(lx + paletteRow << 8, y + rowYOff << 8);
            rightArrow.draw(0, 0, 0, true, false);
            rightArrow.setPosition(rx - 10 + paletteRow << 8, y + rowYOff << 8);
            rightArrow.draw(0, 0, 1, true, false);
            if(rightArrow.state == 2)
            {
                if(rightArrow.count >= 3 && (GameScreen.paddleWidths[sizeIndex] - 30) / 3 > 0)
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
            if(railTapped)
            {
                railArrow.flip = true;
                railArrow.play(1);
                railTapped = false;
            } else
            {
                railArrow.flip = false;
                railArrow.play(0);
            }
            railArrow.setPosition(lx + 3 << 8, y - 3 << 8);
            railArrow.draw(0, 0, 0, true, false);
            railArrow.setPosition(rx - 10 + 1 << 8, y - 3 << 8);
            railArrow.draw(0, 0, 1, true, false);
        }
    }

    public final int getLeftEdge()
    {
        return posX - width / 2;
    }

    public final int getRightEdge()
    {
        return posX + width / 2;
    }

    public final int getTopY()
    {
        // The top sits 1 pixel above baseY and the bottom 10 pixels below it.
        return baseY - 256;
    }

    public final int getBottomY()
    {
        return baseY + 2560;
    }

}
