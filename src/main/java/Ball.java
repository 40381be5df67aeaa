/*
 * Moves a ball through a walled play area and bounces it off tiles, paddles and the walls, keeping
 * its velocity scaled to a target speed. Each bounce path raises speed and then calls clampSpeed,
 * which rebuilds velX and velY from that speed. update picks the animation, then moves the ball
 * and handles the left, right and top walls; there is no bottom check here. Besides its own
 * fields, the class reads and writes shared GameScreen and Track statics, such as bossFlag,
 * opponentDelay, levelSpeedPending and the homing flags.
 */
import javax.microedition.lcdui.Graphics;

public class Ball {
    public int posX;           // X position
    public int posY;           // Y position
    /**
     * The constructor sets this to half of state (1536 gives 768). getLeft, getRight, getTop,
     * getBottom and the wall clamps in update all measure the ball's edges with it.
     */
    public int halfSize;       // Half the ball's size (for collision detection)
    public int velX;           // X velocity
    public int velY;           // Y velocity
    /**
     * Target length of the velocity vector. clampSpeed rescales velX and velY to it and never lets
     * it fall below 768; update caps it at 1536.
     */
    public int speed;          // Current speed
    /**
     * States 2304 and 2305 make clampSpeed add 256 to the target speed, and 2305 also makes
     * reflect return early.
     */
    public int state;          // Ball state
    
    // Flags for different states
    public boolean attached;
    public boolean passedPaddle;
    public boolean alive = false;
    
    // Animation related
    public Animator animator;
    /**
     * Set to 6 on each hit. update then counts it down, playing animation 4 at 6, animation 3 at
     * 3, and the idle animation 0 once it reaches 0.
     */
    public int animTimer = 0;  // Animation timer
    public int hits;
    
    // Spawn position
    public int spawnX;
    public int spawnY;
    
    /**
     * Speed comes from the first case that matches: the fixed special or free-play value, then the
     * one-shot level speed, then the base speed. Velocity is rescaled only when it is nonzero. For
     * a zero vector, clampSpeed would set velY to 768 and launch the ball.
     */
    public Ball(int x, int y, int vx, int vy) {
        posX = x;
        spawnX = x;
        posY = y;
        spawnY = y;
        velX = vx;
        velY = vy;
        state = 1536; // Initial state
        halfSize = state / 2;
        
        // Set speed based on game state
        if (GameScreen.specialStage || Level.freePlay) {
            speed = 1408;
        } else if (GameScreen.levelSpeedPending) {
            // levelSpeedPending is consumed here, so only the next ball built gets the level speed,
            // for example 768 + 5 * 4 = 788 at level 4.
            speed = 768 + 5 * GameScreen.currentLevel;
            GameScreen.levelSpeedPending = false;
        } else {
            speed = GameScreen.baseSpeed();
        }
        
        attached = false;
        
        if (velX != 0 || velY != 0) {
            clampSpeed();
        }
        
        animator = new Animator(GameScreen.ballSprite);
    }
    
    /**
     * Takes motion, size and speed from other, and uses the copied position as its own spawn
     * point. Because speed is copied and not recomputed, levelSpeedPending is not consumed. The
     * flags, hits and animTimer keep their field defaults, and the copy gets its own Animator.
     */
    public Ball(Ball other) {
        posX = other.posX;
        posY = other.posY;
        spawnX = posX;
        spawnY = posY;
        velX = other.velX;
        velY = other.velY;
        state = other.state;
        halfSize = other.halfSize;
        speed = other.speed;
        animator = new Animator(GameScreen.ballSprite);
    }
    
    /**
     * With bottomPaddle set, this accepts only a ball moving down or level; without it, only one moving
     * up or level. Returns whether the velocity changed.
     */
    public boolean bounceOff(int pushX, int spin, boolean bottomPaddle) {
        // Only bounce when moving in the expected vertical direction
        if (velY < 0 && bottomPaddle) {
            return false;
        }
        if (velY > 0 && !bottomPaddle) {
            return false;
        }
        
        // Change velocities
        velX = pushX * 5 / 4;
        velY = -velY;
        
        // Update game state
        if (GameScreen.bossFlag == 0) {
            // Only a 0 is raised to 1. Any other value is left as it is.
            GameScreen.bossFlag = 1;
        }
        
        // Increase speed
        speed += 3 + GameScreen.currentLevel / 4;
        
        // Ensure speed is within limits
        clampSpeed();
        
        return true;
    }
    
    /**
     * mask picks which sides of the tile the ball is reflected from, and getQuadrant (1, 2, 4 or
     * 8) gives the direction of travel. A quadrant that the inner switch does not list leaves the
     * velocity as it is. Speed rises by 4 + currentLevel / 4 on every call that gets past the
     * state check, including mask 0.
     */
    public void reflect(int mask, int tileWidth, int tileHeight) {
        // Don't reflect if in special state
        if (state == 2305) {
            return;
        }
        
        // Quadrant of the current movement direction
        byte quadrant = getQuadrant();
        
        // Adjust position
        posX -= 2304;
        // The edge tests below take positions modulo the tile size, so the position is shifted by
        // these offsets for the duration of the switch and restored at the end.
        posY -= 3584;
        
        // Reset animation
        hits = 0;
        // Restarts the hit countdown that update plays out.
        animTimer = 6;
        
        // Update game state
        if (GameScreen.bossFlag == 0) {
            GameScreen.bossFlag = 1;
        }
        
        // Increase speed
        speed += 4 + GameScreen.currentLevel / 4;
        
        // Handle different wall types
        switch (mask) {
            case 1:
                switch (quadrant) {
                    case 1:
                        // Corner case: the side the ball is further into within the tile decides
                        // the axis. For example, with tileWidth 4096, left offset 1000 and top
                        // offset 600, 1000 >= 600 reverses velX; otherwise velY is reversed.
                        if (getLeft() % tileWidth >= getTop() % tileHeight) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 2:
                        velY = -velY;
                        break;
                    case 4:
                        velX = -velX;
                }
                break;
                
            case 2:
                switch (quadrant) {
                    case 1:
                        velY = -velY;
                        break;
                    case 2:
                        if (getRight() % tileWidth >= getTop() % tileHeight) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 8:
                        velX = -velX;
                }
                break;
                
            case 3:
                switch (quadrant) {
                    case 1:
                    case 2:
                        velY = -velY;
                        break;
                    case 4:
                    case 8:
                        velX = -velX;
                }
                break;
                
            case 4:
                switch (quadrant) {
                    case 1:
                        velX = -velX;
                        break;
                    case 4:
                        if (getLeft() % tileWidth >= getBottom() % tileHeight) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                        break;
                    case 8:
                        velY = -velY;
                }
                break;
                
            case 5:
                switch (quadrant) {
                    case 1:
                    case 4:
                        velX = -velX;
                        break;
                    case 2:
                    case 8:
                        velY = -velY;
                }
                break;
                
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
                // These masks reverse both components whatever the quadrant.
                velX = -velX;
                velY = -velY;
                break;
                
            case 8:
                switch (quadrant) {
                    case 2:
                        velX = -velX;
                        break;
                    case 4:
                        velY = -velY;
                        break;
                    case 8:
                        if (getRight() % tileWidth >= getBottom() % tileHeight) {
                            velX = -velX;
                        } else {
                            velY = -velY;
                        }
                }
                break;
                
            case 10:
                switch (quadrant) {
                    case 1:
                    case 4:
                        velY = -velY;
                        break;
                    case 2:
                    case 8:
                        velX = -velX;
                }
                break;
                
            case 12:
                switch (quadrant) {
                    case 1:
                    case 2:
                        velX = -velX;
                        break;
                    case 4:
                    case 8:
                        velY = -velY;
                }
                break;
        }
        
        // Runs for every mask, so the speed increase above takes effect even when no component was
        // reversed.
        clampSpeed();
        
        // Reset position
        posX += 2304;
        posY += 3584;
    }
    
    /**
     * Sets a floor of 768 on speed, gives a zero velY the value 768, caps the horizontal slope,
     * then scales the vector to speed. integerSqrt supplies the current length. Velocities are
     * mutated in place.
     */
    public void clampSpeed() {
        // Ensure speed is within limits
        if (speed < 768) {
            speed = 768;
        }
        if (velY == 0) {
            velY = 768;
        }
        
        // Limit X/Y ratio
        if (Math.abs((velX << 8) / velY) > 384) {
            // Caps |velX| at 384/256 = 1.5 times |velY|. For example, velX 2000 and velY 1000 give
            // (2000 << 8) / 1000 = 512, which is over 384, so velX becomes 1000 * 384 >> 8 = 1500.
            velX = GameScreen.sign(velX) * (Math.abs(velY) * 384 >> 8);
        }
        
        // Adjust velocities to maintain speed
        int v = GameScreen.integerSqrt(velX * velX + velY * velY);
        
        // Continuing the example at speed 768, the length is about 1802, so velX becomes 768 *
        // 1500 / 1802 = 639 and velY 426. In the two special states the target is speed + 256
        // instead.
        if (state == 2304 || state == 2305) {
            velX = (speed + 256) * velX / v;
            velY = (speed + 256) * velY / v;
        } else {
            velX = speed * velX / v;
            velY = speed * velY / v;
        }
    }
    
    public void update() {
        // Update animation
        if (Track.homingTimer <= 0 && !Track.homing) {
            // Homing off: the special states, attachment and the hit countdown decide the
            // animation. For most choices the hero's ball is made to play the same one.
            if (state == 2304 || state == 2305) {
                // Special states
                if (state == 2304) {
                    animator.play(2);
                    if (GameScreen.hero.ball != null) {
                        GameScreen.hero.ball.animator.play(2);
                    }
                } else {
                    animator.play(6);
                    if (GameScreen.hero.ball != null) {
                        GameScreen.hero.ball.animator.play(6);
                    }
                }
                animTimer = 0;
            } else if (attached) {
                animator.play(7);
                if (GameScreen.hero.ball != null) {
                    GameScreen.hero.ball.animator.play(7);
                }
                animTimer = 0;
            } else if (animTimer == 0) {
                animator.play(0);
                if (GameScreen.hero.ball != null) {
                    GameScreen.hero.ball.animator.play(0);
                }
            } else {
                // With animTimer at 6 this plays 4, at 3 it plays 3, and it then counts down to 0,
                // where the idle animation resumes.
                if (animTimer == 6) {
                    animator.play(4);
                } else if (animTimer == 3) {
                    animator.play(3);
                }
                animTimer--;
            }
        } else {
            if (Track.fireHeld) {
                animator.play(5);
                if (GameScreen.hero.ball != null) {
                    GameScreen.hero.ball.animator.play(5);
                }
            } else {
                animator.play(1);
                if (GameScreen.hero.ball != null) {
                    GameScreen.hero.ball.animator.play(1);
                }
            }
            animTimer = 0;
        }
        
        // Outside special stages, nudge a zero velocity component and skip this step
        if (!GameScreen.specialStage) {
            // A zero component gets 10 and the whole step is skipped, so the ball does not move on
            // that frame.
            if (velY == 0) {
                velY += 10;
                return;
            }
            if (velX == 0) {
                velX += 10;
                return;
            }
        }
        
        // Cap speed
        if (speed > 1536 || Track.homingTimer > 0) {
            // Only speed is capped here. velX and velY keep their length until clampSpeed next
            // runs.
            speed = 1536;
        }
        
        // Update position
        posY += GameScreen.sign(posY) * velY;
        posX += GameScreen.sign(posX) * velX;
        
        // Boundary checks
        if (posX - halfSize <= 2304) {
            // The left wall reverses velX and clamps the edge to 2304 without raising speed or
            // calling clampSpeed, unlike the right and top walls below.
            animTimer = 6;
            posX = 2304 + halfSize;
            velX = -velX;
            if (!attached) {
                // An airborne ball restarts the opponent's tracking delay for the current
                // difficulty.
                GameScreen.opponentDelay = GameScreen.opponentDelays[GameScreen.difficulty];
            }
        }
        
        // The right wall also raises speed by 3 + currentLevel / 4 and rescales.
        if (posX + halfSize >= 30464) {
            animTimer = 6;
            posX = 30464 - halfSize;
            velX = -velX;
            speed += 3 + GameScreen.currentLevel / 4;
            if (GameScreen.bossFlag == 0) {
                GameScreen.bossFlag = 1;
            }
            if (!attached) {
                GameScreen.opponentDelay = GameScreen.opponentDelays[GameScreen.difficulty];
            }
            clampSpeed();
        }
        
        // The top wall at 2816 works like the right wall but reverses velY.
        if (posY - halfSize <= 2816) {
            animTimer = 6;
            posY = 2816 + halfSize;
            velY = -velY;
            speed += 3 + GameScreen.currentLevel / 4;
            if (GameScreen.bossFlag == 0) {
                GameScreen.bossFlag = 1;
            }
            if (!attached) {
                GameScreen.opponentDelay = GameScreen.opponentDelays[GameScreen.difficulty];
            }
            clampSpeed();
        }
    }
    
    public void draw(Graphics g) {
        // Drawn only while posY >> 8 is below 116. For example, posY 29696 gives 116 and is not
        // drawn.
        if (posY >> 8 < 116) {
            animator.setPosition(posX, posY);
            animator.draw(0, 0, 0, true, false);
        }
    }
    
    /**
     * Positive velX with positive velY gives 1, positive velX otherwise gives 4, and non-positive
     * velX gives 2 or 8 by the sign of velY. A zero component counts as the negative side.
     */
    public final byte getQuadrant() {
        if (velX > 0) {
            if (velY > 0) {
                return 1;
            } else {
                return 4;
            }
        } else if (velY > 0) {
            return 2;
        } else {
            return 8;
        }
    }
    
    public final int getLeft() {
        return posX - halfSize;
    }
    
    public final int getRight() {
        return posX + halfSize;
    }
    
    public final int getTop() {
        return posY - halfSize;
    }
    
    public final int getBottom() {
        return posY + halfSize;
    }
    
    public boolean intersects(Track track) {
        // The overlap rectangle of the ball's box and the track's box is empty only when its min
        // corner passes its max corner on an axis. Edges that only touch count as a hit.
        int ax = Math.max(getLeft(), track.getLeftEdge());
        int ay = Math.max(getTop(), track.getTopY());
        int bx = Math.min(getRight(), track.getRightEdge());
        int by = Math.min(getBottom(), track.getBottomY());
        
        if (ax > bx) {
            return false;
        }
        
        if (ay > by) {
            return false;
        }
        
        // A hit also plays a jingle as a side effect.
        GameScreen.playJingle(3, 1);
        return true;
    }
}
