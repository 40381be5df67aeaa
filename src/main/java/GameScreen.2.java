import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Canvas that runs the whole game from render, one frame per call, switching on screen. Nearly all
 * state is static and shared between screens. Positions and velocities are fixed point with 8
 * fraction bits (">> 8" gives pixels), so 16384 is 64 px, the horizontal centre of the 128 by 116
 * pixel area the clips use.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final short[] shortOffsets = {0, 1831, 2531, 2715, 2715, 2888, 3000, 4744, 4744, 4744, 4744, 4744, 4744, 4744};
    public static int startMenu = 1;
    public static boolean levelCompleted = false;
    public static boolean running = true;
    public static boolean lastWorldPaid = false;
    public static long savedScore = -1L;
    public static int endType = 0;
    public static String[] menuLabels;
    public static String[] hints;
    public static String[] pauseLabels;
    public static String[] hints2;
    public static boolean repaintNeeded = true;
    public static int lastTotal = 0;
    public static int respawnSpeed = 0;
    public static int respawnOffset = 0;
    public static int savedTotal = 0;
    public static boolean lifeLost = false;
    public static boolean forceRefresh = false;
    public static long launchTime = 0L;
    public static int lossTimer = 0;
    public static int bgColor = 0;
    public static int[] worldColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    public static int[] paddleWidths = {19, 22, 30, 35, 39};
    public static int[][] anchorPoints = {{62, 14}, {16, 22}, {49, 49}, {0, 54}, {14, 93}, {65, 79}, {100, 89}, {95, 47}};
    public static String[] texts;
    public static BitmapFont bossSprite;
    public static BitmapFont bossBeamSprite = null;
    public static int bossX;
    public static int bossY;
    public static int bossReach;
    public static int bossDirX = 1;
    public static int bossPhase;
    public static int bossTick;
    public static boolean bossVisible;
    public static boolean bossScored;
    public static boolean bossInitialized = false;
    public static int bossFrame;
    public static BitmapFont slotBody = null;
    public static BitmapFont slotTop = null;
    public static BitmapFont slotHead = null;
    public static BitmapFont slotLever = null;
    public static BitmapFont slotBase = null;
    public static BitmapFont slotReel = null;
    public static int slotAnimFrame;
    public static int leverTick;
    public static int[] reelSymbols;
    public static BitmapFont menuBackground = null;
    public static boolean menuVisible = true;
    public static boolean musicRunning = true;
    public BitmapFont bonusSprite;
    public int[] counters = new int[3];
    public static int effectCounter = 0;
    public static int selectedRow = 0;
    public static boolean premiumBought = false;
    public int afterMessageScreen = 0;
    public static int confirmReturn = 0;
    public int confirmState = -1;
    public String messageText = null;
    public static long blinkCounter = 0L;
    public static boolean yesSelected = true;
    public static int shopWorld = 0;
    public static int shopIndex = 0;
    public static String[] itemNames;
    public static int shopPage = 0;
    public static boolean introShown;
    public static boolean endingShown;
    public static boolean collectionNotice;
    public static int dialogOffset = 0;
    public static int savedWorld = 0;
    public static boolean storyActive = false;
    public static int bestLevel = 0;
    public static String[] challengeTexts;
    public static int challengeIndex;
    public static int challengeReward;
    public static int missCount = 0;
    public static boolean practiceUnlocked = false;
    public static int hiddenMenuItems = 0;
    public static int currentTrack = -1;
    public static Player[] players = new Player[25];
    public static BitmapFont splashSprite;
    public static BitmapFont[] fonts;
    public static BitmapFont lifeItemSprite;
    public static int menuTick;
    public static int worldCursor;
    public static BitmapFont sparkSprite;
    public static Bullet[] bullets;
    public static int activeBullets = 0;
    public static boolean[] unlockFlags;
    public static BitmapFont[] debrisSprites;
    public static Animator[] effects;
    public static BitmapFont guideSprite;
    public static boolean[] collected;
    public static boolean[] partialNoticeShown;
    public static boolean[] fullNoticeShown;
    public static BitmapFont collectibleSprite;
    public static int pendingItem;
    public static BitmapFont flashSprite;
    public static Random random = new Random();
    public static int chanceRoll = 0;
    public static int driftTicks;
    public static int cursor;
    public static int frameCounter;
    public static Level level;
    public static int levelNumber;
    public static boolean finalBannerShown = false;
    public static Track player;
    public static Track opponent;
    public static int[] opponentSpeeds = {512, 768, 768, 768, 1024};
    public static int[] opponentDelays = {8, 7, 7, 6, 6};
    public static int[] opponentOffsets = {512, 768, 1024, 1280, 1536};
    public static int difficulty = 0;
    public static boolean practiceMode = false;
    public static int opponentDelay = 0;
    public static int world = 0;
    public static boolean aimLeft = true;
    public static boolean specialStage = false;
    public static int specialPrize = 0;
    public static boolean practiceStarted = false;
    public static int specialCounter = 0;
    public static int hits = 0;
    public static boolean menuLock = false;
    public static int nextWorldIndex = 0;
    public static Ball[] balls;
    public static int ballCount;
    public static int unlockMask = 0;
    public static boolean playerTouched;
    public Animator guideAnimator;
    public int guideX = 0;
    public int guideY = 0;
    public int guidePhase;
    public int guideDirX = 0;
    public int dirY = 0;
    public int guideTick = 0;
    public static int lives;
    public static long money = 100L;
    public static boolean exitLeft;
    public static long[] highScores;
    public static boolean soundOn = true;
    public static Graphics splashGraphics;
    public static boolean challengeShown = false;
    public static boolean challengeActive = false;
    public static int introStep;
    public static int bannerReturn = 5;
    public static boolean levelEndChecked = false;
    public static boolean freezeBalls = false;
    public static String[] bannerLines = new String[3];
    public static int bannerIndex;
    public static int lineCount;
    public static boolean helpShown = false;
    public static boolean retryFlag = false;
    public static long launchCount = 0L;
    public static int bannersShown;
    public static int effectPeriod;
    public static String rewardText;
    public static boolean barrierActive = false;
    public static Image backgroundImage;
    public static boolean needsFullRedraw = true;
    public static boolean ballLaunched = false;
    public static long timeBonus = 180000L;
    public static long stateTime;
    public static boolean moneyDoubled = false;
    public static BitmapFont worldPreviewSprite = null;
    public static BitmapFont spareSprite = null;
    public static int lastCursor = 0;
    public static String leftLabel = "";
    public int lastColumn;

    public void render(Graphics graphics) {
        // animCounter wraps at 256, so anything that derives a cycle from it must divide 256
        // evenly to avoid a jump at the wrap.
        animCounter = animCounter + 1 & 0xff;
        if (money > 9999999L) {
            money = 9999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        frameStart = System.currentTimeMillis();
        screens: switch (screen) {
            case 5:
                {
                    // Every 129 frames each free ball gets 64 added to velX (a quarter pixel per
                    // frame), so a ball never stays on a purely vertical path. The boss stage
                    // (world 1 special stage) is left out. driftTicks only counts on frames where
                    // the first condition holds.
                    if ((world != 1 || !specialStage) && ++driftTicks > 128) {
                        for (int i = 0; i < ballCount; i++) {
                            if (player != null && balls[i] != player.heldBall) {
                                balls[i].velX += 64;
                            }
                        }
                        driftTicks = 0;
                    }
                    // When the score changes, a life is lost or a refresh is forced, the free
                    // balls get a new random speed. Held and attached balls keep theirs.
                    if (lastTotal != Level.score || lifeLost || forceRefresh) {
                        lastTotal = Level.score;
                        if (Level.score > Level.bestScore) {
                            Level.bestScore = Level.score;
                        }
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != player.heldBall && !balls[i].attached && balls[i] != null) {
                                balls[i].speed = randomSpeed();
                            }
                        }
                    }
                    repaintNeeded = true;
                    frameCounter++;
                    // introStep 0 is the pre-launch panel. world is clamped to 4 outside practice
                    // because the per-world tables and text blocks used here have five entries.
                    if (introStep == 0) {
                        if (world > 4 && !practiceMode) {
                            world = 4;
                        }
                        leftLabel = "";
                        if (!specialStage) {
                            rightLabel = texts[131];
                        } else {
                            rightLabel = "";
                        }
                    }
                    Object selection = null;
                    int index = 0;
                    repaintNeeded = true;
                    if (!boardDirty) {
                        boardDirty = needsRedraw();
                    }
                    // The whole board is redrawn while the intro panel is up or when something
                    // marked it dirty; otherwise level.draw can limit itself to what changed.
                    level.draw(graphics, introStep == 0 || boardDirty);
                    if (barrierActive) {
                        // The shade index changes every second frame and cycles through four
                        // shades. The five lines from y 112 to 116 each take their colour from
                        // barrierColors[shade][line + 2].
                        int shade = animCounter >> 1 & 3;
                        for (int line = -2; line <= 2; line++) {
                            graphics.setColor(barrierColors[shade][line + 2]);
                            graphics.drawLine(8, 114 + line, 119, 114 + line);
                        }
                    }
                    // Levels 0, 10, 20, 30, 40 and 50 open with a two-line world banner taken from
                    // texts[52 + world * 2] and the line after it. bannersShown keeps it to once
                    // per level, and screen 33 returns to bannerReturn afterwards.
                    if (levelNumber < 60 && !specialStage && levelNumber % 10 == 0 && bannersShown < 1) {
                        prepareBanner(2);
                        introBanner = true;
                        bannerLines[0] = texts[52 + world * 2];
                        bannerLines[1] = texts[52 + world * 2 + 1];
                        screen = 33;
                    }
                    // effectPeriod is a divisor here and must be non-zero, or the modulo throws
                    // ArithmeticException on the first frame of this screen.
                    if (Level.flashEnabled && frameCounter % effectPeriod == 0 && ballLaunched) {
                        level.flash(17);
                    }
                    if (Level.refreshPending) {
                        level.applyRefresh();
                    }
                    if (popupText != null && popupTimer != 0 || Track.powerActive) {
                        if (popupText == null || popupTimer == 0) {
                            popupText = texts[179];
                        }
                        popupTimer--;
                    }
                    if (introStep == 0 && !introBanner) {
                        fonts[0].variant = 0;
                        rightLabel = texts[131];
                        // In special stages, worlds above 4 (the practice duels) show the prize
                        // panel first. The prize is (difficulty + 1) * 10000, so difficulty 2
                        // shows 30000. Other special worlds skip straight to introStep 1.
                        if (specialStage) {
                            if (world > 4) {
                                specialPrize = (difficulty + 1) * 10000;
                                challengeActive = false;
                                drawPanel(graphics, 25, 40, 78, 48);
                                drawText(graphics, 1, 64, 45, texts[212], 2);
                                fonts[0].variant = 1;
                                drawText(graphics, 0, 64, 70, new StringBuffer().append(texts[213]).append("$").append(specialPrize).toString(),
                                        2);
                                drawSoftKeys(graphics);
                                if (pressedKeys != 0) {
                                    introStep++;
                                    challengeShown = false;
                                }
                                // This break leaves the whole screen switch, not just the if, so
                                // while this panel waits for a key the balls, paddle and level are
                                // not updated and the key cleanup and frame pacing at the end of
                                // render still run.
                                break;
                            }
                            introStep++;
                            break;
                        }
                        drawHud(graphics, false);
                        if (!challengeShown) {
                            challengeActive = false;
                            drawPanel(graphics, 15, 40, 98, 48);
                            fonts[1].variant = 1;
                            drawText(graphics, 1, 64, 45, texts[Level.freeMode ? 233 : 25 + worldUnlockBit(world)], 2);
                            fonts[0].variant = 1;
                            if (!Level.freeMode) {
                                drawText(graphics, 1, 64, 55,
                                        new StringBuffer().append(texts[35]).append(" ").append(levelNumber % 10 + 1).toString(), 2);
                            }
                            drawText(graphics, 1, 64, 73, new StringBuffer().append(texts[97]).append(money).toString(), 2);
                            rightLabel = texts[131];
                            drawSoftKeys(graphics);
                            if (pressedKeys != 0) {
                                if (!specialStage) {
                                    // One level in three starts with a bonus challenge
                                    chanceRoll = Math.abs(random.nextInt() % 3);
                                    if (chanceRoll == 1) {
                                        challengeShown = true;
                                        challengeActive = true;
                                        // The challenge texts are copied out of texts on first use
                                        // only, so texts must already be loaded when the first
                                        // challenge is rolled.
                                        if (challengeTexts == null) {
                                            challengeTexts = new String[3];
                                            challengeTexts[0] = texts[181];
                                            challengeTexts[1] = texts[182];
                                            challengeTexts[2] = texts[183];
                                        }
                                        // challengeIndex 0..2 picks one of the three challenge
                                        // texts. The level-end screen checks them in the same
                                        // order: no life lost, at least 120 s of time bonus left,
                                        // and no misses.
                                        challengeIndex = Math.abs(random.nextInt() % 3);
                                        break;
                                    }
                                    introStep++;
                                    break;
                                }
                                introStep++;
                            }
                            break;
                        }
                        drawPanel(graphics, 20, 35, 88, 58);
                        fonts[0].variant = 1;
                        fonts[1].variant = 1;
                        drawText(graphics, 1, 64, 38, texts[184], 2);
                        // Example: levelNumber 12 in world 1 gives 500 + 100 * (12 + 10) = 2700.
                        challengeReward = 500 + 100 * (levelNumber + world * 10);
                        // A "*" in a challenge text marks the line break. The "!" appended here is
                        // cut off again by length() - 1 below. Without a "*", split is -1 and the
                        // whole text without the "!" goes on the second line.
                        String text = new StringBuffer().append(challengeTexts[challengeIndex]).append("!").toString();
                        int split = text.indexOf("*");
                        if (split != -1) {
                            drawText(graphics, 0, 64, 53, text.substring(0, split), 2);
                        }
                        drawText(graphics, 0, 64, 61, text.substring(split + 1, text.length() - 1), 2);
                        drawText(graphics, 1, 64, 70, texts[185], 2);
                        // digitFontMode is on only around this one drawText call, so only the
                        // reward amount uses the digit font.
                        digitFontMode = true;
                        drawText(graphics, 2, 65, 80, toDigitFont(new StringBuffer().append("$").append(challengeReward).toString()), 2);
                        digitFontMode = false;
                        rightLabel = texts[131];
                        drawSoftKeys(graphics);
                        if (pressedKeys != 0) {
                            introStep++;
                            challengeShown = false;
                        }
                        break;
                    }
                    if (introStep == 1) {
                        fonts[0].variant = 0;
                        drawText(graphics, 0, 64, 88, texts[36], 2);
                        repaintNeeded = false;
                        ballLaunched = false;
                        // The launch mask counts every launch in launchCount and starts music
                        // track 4. It moves the intro on to step 2, where play begins.
                        if ((pressedKeys & 0x80810) != 0) {
                            launchCount += 1L;
                            ballLaunched = true;
                            introStep++;
                            playMusic(4);
                        }
                    }
                    if (boardDirty || bonusActive) {
                        fullHudRedraw = true;
                        drawHud(graphics, false);
                        boardDirty = false;
                    }
                    if (ballLaunched) {
                        needsFullRedraw = true;
                    }
                    // The board scrolls one step per frame toward targetScrollY, with a sound on
                    // every step.
                    if (Level.scrollY != Level.targetScrollY) {
                        level.scrollStep();
                        playSound(11, 1);
                    }
                    if ((player.flags & 0x2000) == 0) {
                        // The paddle moves only when exactly one of the two direction masks is
                        // held. Holding keys from both masks XORs to zero and the paddle stays
                        // where it is instead of having the two accelerations cancel out.
                        if ((((heldKeys & 0x404) != 0 ? 1 : 0) ^ ((heldKeys & 0x1008) != 0 ? 1 : 0)) != 0) {
                            if ((heldKeys & 0x404) != 0) {
                                player.accelerate(false);
                            }
                            if ((heldKeys & 0x1008) != 0) {
                                player.accelerate(true);
                            }
                        }
                        if ((pressedKeys & 0x810) != 0) {
                            // launchTime keeps the moment of the first launch only. It is reset to
                            // 0 when a life is lost, so the next launch starts a new time.
                            if (launchTime == 0L) {
                                launchTime = System.currentTimeMillis();
                            }
                            ballLaunched = true;
                            Track.launched = true;
                            player.trySpawn();
                            if (player.heldBall != null) {
                                playerTouched = true;
                                player.release();
                            }
                        }
                    } else if (player.phase == 0) {
                        if ((player.flags & 0x2000) != 0) {
                            balls[ballCount] = new Ball(16384, 25088, randomSpeed() / 3, randomSpeed());
                            player.heldBall = balls[ballCount++];
                        }
                        player.flags = 1;
                        player.nextFlags = 1;
                        player.x = 16384;
                    }
                    // cursor is borrowed here to hold the paddle velocity from before
                    // player.update(). Both paddle bounces and the opponent bounce pass half of it
                    // (cursor >> 1) as spin, so it must be read after this line and before cursor
                    // is reused by a screen change.
                    cursor = player.velocity;
                    player.update();
                    updateBullets(true);
                    drawBullets(graphics);
                    updateEffects();
                    level.update();
                    level.updateAnimations();
                    if (!freezeBalls) {
                        // Balls are walked from the end so that a lost ball can be removed by
                        // moving the last ball into its slot. That keeps balls[0..ballCount-1]
                        // packed with no null gaps before ballCount.
                        for (int idx = ballCount - 1; idx >= 0; idx--) {
                            if (balls[idx] != player.heldBall) {
                                balls[idx].update();
                                level.collide(balls[idx]);
                                // passedPaddle becomes true once the ball's lower edge comes
                                // within 512 (2 px) of the paddle top, and it stays true until a
                                // normal bounce clears it.
                                balls[idx].passedPaddle |= balls[idx].y + balls[idx].radius > player.y - 512;
                                if (balls[idx].touches(player)) {
                                    // Every paddle contact switches the side the opponent aims at
                                    // and makes it wait opponentDelays[difficulty] frames before
                                    // it tracks again.
                                    aimLeft = !aimLeft;
                                    opponentDelay = opponentDelays[difficulty];
                                    // The ball's top edge is already below the paddle top, so this
                                    // is a side hit. The horizontal direction is reversed only
                                    // once, and only while the ball is falling.
                                    if (balls[idx].y - balls[idx].extent > player.y - 512) {
                                        if (!balls[idx].passedPaddle && balls[idx].velY > 0) {
                                            balls[idx].passedPaddle = true;
                                            balls[idx].velX = -balls[idx].velX;
                                        }
                                    } else if ((player.flags & 2) != 0 && player.heldBall == null && (keyState & 0x800) == 0) {
                                        player.heldBall = balls[idx];
                                        balls[idx].velX = balls[idx].x - player.x;
                                        balls[idx].velY = 0;
                                    } else {
                                        balls[idx].passedPaddle = false;
                                        // The horizontal push grows with the distance from the
                                        // paddle centre. A ball hitting at half the paddle width
                                        // from the centre gets (width / 2) * 2 * speed / width =
                                        // speed, so the edge gives a horizontal part equal to the
                                        // ball speed and the centre gives zero.
                                        if (balls[idx].bounce((balls[idx].x - player.x) * 2 * balls[idx].speed / player.width, cursor >> 1, true)) {
                                            player.hit = true;
                                            // Only ball 0 sets playerTouched, so extra balls never
                                            // count as the player's touch.
                                            if (idx == 0) {
                                                playerTouched = true;
                                            }
                                            player.recoil = -3;
                                            player.recoilDir = 1;
                                        }
                                    }
                                }
                                if (balls[idx] != null) {
                                    balls[idx].draw(graphics);
                                }
                                // The barrier line sits at 29184 (114 px), the row the barrier is
                                // drawn on. It works once: the first ball to reach it is
                                // reflected, placed with its bottom edge on the line, and the
                                // barrier switches off.
                                if (barrierActive && balls[idx].y + balls[idx].radius > 29184) {
                                    barrierActive = false;
                                    balls[idx].velY = -balls[idx].velY;
                                    balls[idx].y = 29184 - balls[idx].radius;
                                }
                                // A ball is lost once its top edge is below 29696 (116 px), the
                                // bottom of the 116 pixel clip area.
                                if (balls[idx].y - balls[idx].radius > 29696) {
                                    // In special stages losing ball 0 ends the rally. All other
                                    // balls are dropped, specialCounter counts the loss, and
                                    // render returns at once, which also skips the key cleanup and
                                    // the frame pacing at the end of this method for this frame.
                                    if (specialStage && idx == 0) {
                                        for (int k = 1; k < ballCount; k++) {
                                            balls[k] = null;
                                        }
                                        ballCount = 0;
                                        specialCounter++;
                                        return;
                                    }
                                    // When the last ball is lost, 1000 is taken from money if
                                    // blocks remain, floored at zero. The break leaves only the
                                    // ball loop; the life loss itself is handled further down,
                                    // where ballCount is zero.
                                    if (--ballCount <= 0) {
                                        if (Level.blocksLeft > 0) {
                                            money -= 1000L;
                                        }
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                        break;
                                    }
                                    // Fill the freed slot with the last ball and clear the old
                                    // last slot, so the array stays packed.
                                    balls[idx] = balls[ballCount];
                                    balls[ballCount] = null;
                                    idx--;
                                }
                            } else if (balls[idx].attached) {
                                balls[idx].draw(graphics);
                            } else {
                                // A held ball that is not attached is kept between the paddle
                                // ends. Example: size index 2 is 30 px, so the ball stays within
                                // 15 px (3840) of player.x.
                                int left = player.x - (paddleWidths[player.sizeIndex] / 2 << 8);
                                int right = player.x + (paddleWidths[player.sizeIndex] / 2 << 8);
                                if (left > balls[idx].x) {
                                    balls[idx].x = left;
                                }
                                if (right < balls[idx].x) {
                                    balls[idx].x = right;
                                }
                                balls[idx].draw(graphics);
                            }
                        }
                    }
                    stage: {
                        if (specialStage) {
                            // Level 49 in a special stage shows a final one-line banner, once, and
                            // not in practice.
                            if (levelNumber == 49 && !finalBannerShown && !practiceMode) {
                                finalBannerShown = true;
                                prepareBanner(1);
                                bannerLines[0] = texts[75];
                                screen = 33;
                                bannerReturn = 5;
                                storyActive = true;
                            }
                            switch (world) {
                                case 0:
                                    {
                                        // Guide stage: a walker moves across the board
                                        if (guideSprite == null) {
                                            guideSprite = new BitmapFont();
                                            guideSprite.load(33, 65);
                                        }
                                        if (guideAnimator == null) {
                                            guideAnimator = new Animator(guideSprite);
                                            guideAnimator.setAnimation(0);
                                            guideTick = 0;
                                            this.guideX = 3072;
                                            guideY = 5120;
                                            guideDirX = 0;
                                            dirY = 0;
                                            guidePhase = 0;
                                        }
                                        if (guidePhase != 3) {
                                            // The +2304 and +3584 offsets (9 px and 14 px) match
                                            // the board origin that the level-end effects and the
                                            // (9, 14) clip also use.
                                            guideAnimator.setPosition(this.guideX + 2304, guideY + 3584 - 256);
                                            guideAnimator.advance(0, 0, 0, true, false);
                                            guideSprite.drawFrame(guideAnimator.frame, (guideAnimator.x >> 8) + 13, guideAnimator.y >> 8, 1);
                                        }
                                        int col = this.guideX / 2560;
                                        int row = guideY / 1280;
                                        // Walker phases: -1 is not used. 0 waits for a launch. 1
                                        // drops a block. 2 flickers after a hit. 3 explodes and
                                        // ends the stage. 4 walks.
                                        switch (guidePhase) {
                                            case 0:
                                                if ((pressedKeys & 0x810) != 0) {
                                                    guidePhase = 4;
                                                }
                                                break;
                                            case 1:
                                                guideAnimator.setAnimation(1);
                                                // frameCounter was reset when the walker found an
                                                // empty cell, so the block appears ten frames later.
                                                // At column 0 the walker is pushed one column right
                                                // instead.
                                                if (frameCounter >= 10) {
                                                    if (col - 1 >= 0) {
                                                        // row - 4 is only valid because walking keeps row
                                                        // between 4 and 19.
                                                        level.cells[col - 1][row - 4] = 1;
                                                    } else {
                                                        this.guideX += 1024;
                                                    }
                                                    Level.dirty = true;
                                                    guidePhase = 4;
                                                }
                                                break;
                                            case 2:
                                                guideAnimator.sprite.variant = 1 - guideAnimator.sprite.variant;
                                                // The hit sets frameCounter to 2, so the flicker
                                                // lasts about 18 frames before walking resumes.
                                                if (frameCounter >= 20) {
                                                    guidePhase = 4;
                                                    guideAnimator.sprite.variant = 0;
                                                }
                                                break;
                                            case 3:
                                                // Explosion stages 0 to 3 appear on frames 4, 6, 8
                                                // and 10. The stage finishes on the first frame
                                                // after 10.
                                                if (frameCounter == 4) {
                                                    spawnExplosion(0, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 6) {
                                                    spawnExplosion(1, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 8) {
                                                    spawnExplosion(2, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 10) {
                                                    spawnExplosion(3, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter >= 10) {
                                                    playSound(1, 1);
                                                    cursor = 0;
                                                    if (!practiceStarted) {
                                                        money += 0L;
                                                    }
                                                    // Sprite and animator are dropped before System.gc()
                                                    // so their memory can be reclaimed before screen 50
                                                    // starts.
                                                    guideSprite = null;
                                                    guideAnimator = null;
                                                    System.gc();
                                                    clearBalls();
                                                    guideAnimator = null;
                                                    guideSprite = null;
                                                    stateTime = 0L;
                                                    endType = 1;
                                                    screen = 50;
                                                }
                                                break;
                                            case 4:
                                                // A ball lost in this stage (specialCounter > 0)
                                                // ends the attempt and goes through screen 29 to the
                                                // continue screen.
                                                if (specialCounter > 0) {
                                                    playSound(4, 1);
                                                    cursor = 0;
                                                    retryFlag = false;
                                                    screen = 29;
                                                    return;
                                                }
                                                guideAnimator.setAnimation(0);
                                                // guideDirX 0 walks right and 1 walks left. 2 walks
                                                // vertically: dirY 0 is down and 1 is up. Each frame
                                                // moves 512 (2 px).
                                                if (guideDirX == 0) {
                                                    this.guideX += 512;
                                                } else if (guideDirX == 1) {
                                                    this.guideX -= 512;
                                                } else if (dirY == 0) {
                                                    guideY += 512;
                                                } else if (dirY == 1) {
                                                    guideY -= 512;
                                                }
                                                // The vertical step ends once a full row has been
                                                // crossed; the walker then turns right at column 1
                                                // and left anywhere else. Together with the checks
                                                // below this gives a zigzag: right to column 9, one
                                                // row, left to column 0, one row, and so on.
                                                if (guideDirX == 2 && dirY == 1 && guideY == row * 1280) {
                                                    guideDirX = col == 1 ? 0 : 1;
                                                }
                                                if (guideDirX == 0 && col >= 9) {
                                                    guideDirX = 2;
                                                }
                                                // At the left edge the walker is moved back into
                                                // column 1 before turning vertical, so the next
                                                // horizontal run starts right.
                                                if (guideDirX == 1 && col < 1) {
                                                    col++;
                                                    this.guideX += 1024;
                                                    guideDirX = 2;
                                                }
                                                if (guideDirX == 2 && dirY == 0 && row != guideY / 1280) {
                                                    guideDirX = col == 1 ? 0 : 1;
                                                }
                                                // The zigzag goes back up from row 19 and back down
                                                // again at row 4.
                                                if (dirY == 0 && row + 1 >= 20) {
                                                    dirY = 1;
                                                }
                                                if (guideDirX < 2 && dirY == 1 && row == 4) {
                                                    dirY = 0;
                                                }
                                                // An empty cell under the walker starts the block
                                                // drop.
                                                if (level.cellAt(col, row) == 0) {
                                                    guidePhase = 1;
                                                    frameCounter = 0;
                                                }
                                                // Without a ball the paddle goes into the reset
                                                // state, which places a new ball.
                                                if (ballCount == 0) {
                                                    player.setState(8192);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The hit box is 6912 by 7168 (27 by 28 px) around the
                                        // walker and is ignored while it flickers or explodes. Ten
                                        // hits defeat it.
                                        if (level.ballInRect(balls[0], this.guideX - 3456, guideY - 7168, 6912, 7168) && guidePhase != 2 && guidePhase != 3) {
                                            hits++;
                                            if (hits >= 10) {
                                                guidePhase = 3;
                                                startVictory();
                                                spawnExplosion(0, this.guideX + 2304, guideY + 3584);
                                            } else {
                                                guidePhase = 2;
                                            }
                                            frameCounter = 2;
                                        }
                                        frameCounter++;
                                        break stage;
                                    }
                                case 1:
                                    // Boss stage: the boss catches balls and fires a beam
                                    BitmapFont.graphics = graphics;
                                    // The boss is set up once, when its sprite is first loaded.
                                    // releaseStageSprites must null bossSprite for the next boss
                                    // stage to start fresh.
                                    if (bossSprite == null) {
                                        bossSprite = new BitmapFont();
                                        bossSprite.load(22, 63);
                                        boardDirty = true;
                                        bossInitialized = true;
                                        bossX = 10240;
                                        bossY = 10240;
                                        bossReach = 7680;
                                        bossDirX = 1;
                                        bossPhase = -1;
                                        dirY = 1;
                                        hits = 0;
                                        stageMode = 1;
                                        bossScored = false;
                                    }
                                    if (bossBeamSprite == null) {
                                        bossBeamSprite = new BitmapFont();
                                        bossBeamSprite.load(23, 64);
                                    }
                                    if (bossVisible) {
                                        // The beam sprite sits 23 px below the boss and moves 2 px
                                        // down on every even tick.
                                        int beamY = (bossY >> 8) + 23;
                                        int bob = 0;
                                        if ((bossTick & 1) == 0) {
                                            beamY += 2;
                                            bob++;
                                        }
                                        bossBeamSprite.drawFrame(0, bossX >> 8, beamY, 0);
                                        // bossFrame 0 and 1 both use variant 0, 2 uses variant 1,
                                        // and 3 uses variant 2.
                                        bossSprite.variant = bossFrame < 2 ? 0 : bossFrame - 1;
                                        bossSprite.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                    } else {
                                        bossVisible = true;
                                    }
                                    bossTick++;
                                    switch (bossPhase) {
                                        // Phase -1 waits for a launch key, with hits held at 0.
                                        case -1:
                                            hits = 0;
                                            if ((pressedKeys & 0x810) != 0) {
                                                bossPhase = 0;
                                            }
                                            break stage;
                                        case 0:
                                            if ((bossTick & 1) == 0) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            bossBeamSprite.variant = 0;
                                            // The boss moves 0.5 px per frame between 10240 and
                                            // 25088 (40 and 98 px) and 1 px per frame vertically.
                                            // dirY is flipped whenever bossY is at or above the
                                            // 12800 (50 px) line.
                                            bossX += 128 * bossDirX;
                                            bossY += 256 * dirY;
                                            if (bossDirX == 1 && bossX >= 25088) {
                                                bossDirX = -1;
                                            } else if (bossDirX == -1 && bossX <= 10240) {
                                                bossDirX = 1;
                                            }
                                            if (bossY <= 12800) {
                                                dirY = -dirY;
                                            }
                                            // Losing every ball in the boss stage moves to phase 3
                                            // and goes through screen 29 to the continue screen.
                                            if (ballCount == 0) {
                                                player.setState(8192);
                                                bossTick = 0;
                                                bossPhase = 3;
                                                releaseStageSprites();
                                                cursor = 0;
                                                screen = 29;
                                            }
                                            if (balls[0] != player.heldBall) {
                                                // The ball position is shifted by 768 (3 px) on both
                                                // axes before the reach test.
                                                if (withinRange(bossX, bossY, balls[0].x + 768, balls[0].y + 768, bossReach)) {
                                                    if (!balls[0].attached) {
                                                        bossFrame = 2;
                                                        bossBeamSprite.variant = 1;
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        // A caught ball stops and is marked attached. Ten
                                                        // catches give the ball to the paddle and start the
                                                        // defeat sequence.
                                                        balls[0].attached = true;
                                                        bossTick = 0;
                                                        hits++;
                                                        bossScored = true;
                                                        if (hits >= 10) {
                                                            player.heldBall = balls[0];
                                                            bossPhase = 2;
                                                            startVictory();
                                                            spawnExplosion(0, bossX, bossY);
                                                        } else {
                                                            bossPhase = 1;
                                                        }
                                                    }
                                                } else if (withinRange(bossX, bossY, balls[0].x + 768, balls[0].y + 768, bossReach)) {
                                                    if (!balls[0].attached) {
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].attached = true;
                                                        bossTick = 0;
                                                        bossScored = false;
                                                        bossPhase = 1;
                                                    }
                                                } else {
                                                    // Out of reach, the ball is released from
                                                    // attachment.
                                                    balls[0].attached = false;
                                                }
                                            }
                                            break stage;
                                        case 1:
                                            // On the first tick the ball is placed at one of three
                                            // spots below the boss, each with its own shot. The
                                            // diagonal shots use 1086 on each axis so their speed
                                            // matches the straight 1535: 1086² * 2 ≈ 2 358 792 and
                                            // 1535² = 2 356 225.
                                            if (bossTick == 1) {
                                                switch ((int) Math.abs(random.nextLong() % 3L)) {
                                                    case 0:
                                                        balls[0].x = bossX - 4608;
                                                        balls[0].y = bossY + 3072;
                                                        launchVelX = -1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].x = bossX - 256;
                                                        balls[0].y = bossY + 4608;
                                                        launchVelX = 0;
                                                        launchVelY = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].x = bossX + 3584;
                                                        balls[0].y = bossY + 3072;
                                                        launchVelX = 1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (bossTick >= 2 && bossTick < 10) {
                                                // Ticks 2 to 9 draw the charge glow, which fades
                                                // from (255, 50, 50) toward (255, 225, 225).
                                                graphics.setColor(255, bossTick * 25, bossTick * 25);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 20, 8, 4);
                                                for (int k = 0; k < 3; k++) {
                                                    graphics.drawLine((bossX >> 8) - 19 + k, (bossY >> 8) + 16 - k,
                                                            (bossX >> 8) - 14 + k, (bossY >> 8) + 20 - k);
                                                    graphics.drawLine((bossX >> 8) + 17 - k, (bossY >> 8) + 16 - k,
                                                            (bossX >> 8) + 13 - k, (bossY >> 8) + 20 - k);
                                                    graphics.drawLine((bossX >> 8) - 19 + k, (bossY >> 8) + 16 - k - 1,
                                                            (bossX >> 8) - 14 + k, (bossY >> 8) + 20 - k - 1);
                                                    graphics.drawLine((bossX >> 8) + 17 - k, (bossY >> 8) + 16 - k - 1,
                                                            (bossX >> 8) + 13 - k, (bossY >> 8) + 20 - k - 1);
                                                }
                                            }
                                            if (bossTick >= 10 && bossTick < 20) {
                                                if (bossScored) {
                                                    bossFrame = 3;
                                                    bossBeamSprite.variant = 0;
                                                }
                                                graphics.setColor((bossTick - 10) * 25, 255, (bossTick - 10) * 25);
                                                graphics.setClip(9, 14, 110, 116);
                                                graphics.setClip(0, 0, 128, 116);
                                            }
                                            // Ticks 20 to 29 flash the beam white and red on
                                            // alternate frames inside the board clip (9, 14), and
                                            // test for a beam hit on each of those frames. The
                                            // clip is set back to the full area afterwards.
                                            if (bossTick >= 20 && bossTick < 30) {
                                                graphics.setColor(bossTick % 2 == 0 ? 16777215 : 16711680);
                                                graphics.setClip(9, 14, 110, 116);
                                                drawSlantedLine(graphics, -18, 12, -112, 106, 1);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
                                                drawSlantedLine(graphics, 14, 12, 108, 106, -1);
                                                graphics.setClip(0, 0, 128, 116);
                                                checkBeamHit();
                                            }
                                            // At tick 40 the ball leaves with the velocity chosen
                                            // on tick 1, and the boss goes back to moving.
                                            if (bossTick >= 40) {
                                                balls[0].velX = launchVelX;
                                                balls[0].velY = launchVelY;
                                                bossPhase = 0;
                                            }
                                            balls[0].draw(graphics);
                                            break stage;
                                        case 2:
                                            // The defeated boss is hidden. The stage then ends
                                            // through screen 50 with endType 1.
                                            bossVisible = false;
                                            if (bossTick == 3) {
                                                spawnExplosion(0, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 3) {
                                                spawnExplosion(1, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 5) {
                                                spawnExplosion(2, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 7) {
                                                spawnExplosion(3, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick >= 5) {
                                                releaseStageSprites();
                                                clearBalls();
                                                endType = 1;
                                                stateTime = 0L;
                                                screen = 50;
                                            }
                                            break stage;
                                        case 3:
                                            // After a lost boss stage, sprites are released five
                                            // ticks later and the game goes to screen 29 with the
                                            // intro reset.
                                            if (bossTick == 5) {
                                                releaseStageSprites();
                                                cursor = 0;
                                                screen = 29;
                                                introStep = 0;
                                            }
                                            break stage;
                                        default:
                                            break stage;
                                    }
                                case 2:
                                    // Rising rows stage: a new row is pushed in from the top
                                    if (introStep <= 2) {
                                        // specialCounter is the number of frames between new rows
                                        // in this stage. It starts at 120 and each pushed row
                                        // takes 3 off, so after 20 rows the period is 60 frames
                                        // and the modulo below never meets zero.
                                        specialCounter = 120;
                                    }
                                    if (!rowPending) {
                                        // A row is due on frame 2, and then every specialCounter
                                        // frames once the ball has been launched. Once rowPending
                                        // is set it stays set until the row goes in.
                                        rowPending = (frameCounter + 2) % specialCounter == 0 && ballLaunched || frameCounter == 2;
                                    }
                                    // A pending row goes in only while ball 0 is below 24910
                                    // (about 97 px).
                                    if (rowPending && balls[0].y > 24910) {
                                        hits++;
                                        rowPending = false;
                                        specialCounter -= 3;
                                        // Rows move down by one, cell type and cell state
                                        // together. The bottom row is dropped and row 0 is then
                                        // filled below.
                                        for (int row = Level.rows - 1; row > 0; row--) {
                                            for (int col = 0; col < Level.columns; col++) {
                                                level.cells[col][row] = level.cells[col][row - 1];
                                                level.cellStates[col][row] = level.cellStates[col][row - 1];
                                            }
                                        }
                                        Level.dirty = true;
                                        Level.shiftCount++;
                                        // The first 19 rows are solid type 4. Every fourth row
                                        // also has one type 9 cell with state 4 in a random
                                        // column, and one type 24 cell is placed elsewhere. From
                                        // the 20th row on, empty rows are pushed.
                                        if (hits < 20) {
                                            for (int col = 0; col < Level.columns; col++) {
                                                level.cells[col][0] = 4;
                                                level.cellStates[col][0] = 0;
                                            }
                                            int previousColumn = this.lastColumn;
                                            this.lastColumn = (int) Math.abs(random.nextLong() % Level.columns);
                                            if (hits % 4 == 0) {
                                                level.cells[this.lastColumn][0] = 9;
                                                level.cellStates[this.lastColumn][0] = 4;
                                            }
                                            secondColumn = this.lastColumn;
                                            // The second column must differ from this row's random
                                            // column and be at least 2 columns away from the
                                            // previous row's. That excludes at most four columns,
                                            // so the loop ends whenever Level.columns is 5 or
                                            // more.
                                            while (secondColumn == this.lastColumn || Math.abs(secondColumn - previousColumn) < 2) {
                                                secondColumn = (int) Math.abs(random.nextLong() % Level.columns);
                                            }
                                            level.cells[secondColumn][0] = 24;
                                        } else {
                                            for (int col = 0; col < Level.columns; col++) {
                                                level.cells[col][0] = 0;
                                                level.cellStates[col][0] = 0;
                                            }
                                        }
                                        Level.dirty = true;
                                    }
                                    // The stage is lost with no ball left, or when column 0 of the
                                    // third row from the bottom is filled. The fee is 10000,
                                    // floored at zero.
                                    rowCheck: {
                                        if (ballCount != 0) {
                                            if (level.cells[0][Level.rows - 1 - 2] == 0) {
                                                break rowCheck;
                                            }
                                        }
                                        player.setState(8192);
                                        playSound(4, 1);
                                        cursor = 0;
                                        retryFlag = false;
                                        screen = 8;
                                        money -= 10000L;
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                    }
                                    // After 20 rows the stage is won once the board, bullets and
                                    // pending item are all cleared.
                                    if (hits >= 20) {
                                        if (Level.blocksLeft == 0 && activeBullets == 0 && pendingItem == -1) {
                                            playSound(1, 1);
                                            money += 0L;
                                            cursor = 0;
                                            stateTime = 0L;
                                            endType = 1;
                                            screen = 50;
                                        }
                                    }
                                    break stage;
                                case 3:
                                    // Slot machine stage
                                    if (slotBody == null) {
                                        slotBody = new BitmapFont();
                                        slotBody.load(35, 66);
                                        hits = 0;
                                        stageMode = 1;
                                        boardDirty = true;
                                        bossInitialized = true;
                                        bossX = 7680;
                                        bossY = 12800;
                                        bossPhase = -1;
                                        bossDirX = 1;
                                        bossFrame = 0;
                                        slotAnimFrame = 0;
                                        leverTick = 0;
                                        reelSymbols = new int[3];
                                        reelSymbols[0] = reelSymbols[1] = reelSymbols[2] = 2;
                                    }
                                    if (slotTop == null) {
                                        slotTop = new BitmapFont();
                                        slotTop.load(34, 67);
                                    }
                                    if (slotHead == null) {
                                        slotHead = new BitmapFont();
                                        slotHead.load(36, 68);
                                    }
                                    if (slotLever == null) {
                                        slotLever = new BitmapFont();
                                        slotLever.load(37, 69);
                                    }
                                    if (slotBase == null) {
                                        slotBase = new BitmapFont();
                                        slotBase.load(39, 70);
                                    }
                                    if (slotReel == null) {
                                        slotReel = new BitmapFont();
                                        slotReel.load(38, 71);
                                    }
                                    if (bossPhase < 3) {
                                        slotBody.variant = 0;
                                        slotBody.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                        slotTop.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 15 + 3, 0);
                                        slotHead.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 26 + 6, 0);
                                        slotBase.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 2 - 2, 0);
                                        // The lever frame advances once for every two lever ticks.
                                        slotLever.drawFrame(leverTick / 2, (bossX >> 8) + 24 - 6, (bossY >> 8) - 5 + 2, 0);
                                        slotReel.drawFrame(reelSymbols[0], (bossX >> 8) - 8, (bossY >> 8) + 2, 0);
                                        slotReel.drawFrame(reelSymbols[1], (bossX >> 8) - 1, (bossY >> 8) + 2, 0);
                                        slotReel.drawFrame(reelSymbols[2], (bossX >> 8) + 6, (bossY >> 8) + 2, 0);
                                    }
                                    bossTick++;
                                    switch (bossPhase) {
                                        case -1:
                                            if ((pressedKeys & 0x810) != 0) {
                                                bossPhase = 0;
                                            }
                                            break;
                                        case 0:
                                            // The machine moves 1 px per frame between 40 and 98
                                            // px, with the animation frame switching every 2
                                            // ticks.
                                            if (bossTick % 4 < 2) {
                                                slotAnimFrame = 0;
                                            } else {
                                                slotAnimFrame = 1;
                                            }
                                            bossX += 256 * bossDirX;
                                            if (bossDirX == 1 && bossX >= 25088) {
                                                bossDirX = -1;
                                                break;
                                            }
                                            if (bossDirX == -1 && bossX <= 10240) {
                                                bossDirX = 1;
                                            }
                                            break;
                                        case 1:
                                            // The lever moves one step every 3 ticks. From step 3
                                            // to 7, reel k turns k + 1 symbols per frame, so the
                                            // three reels turn at different speeds, wrapping at 4
                                            // symbols.
                                            if (bossTick % 3 == 0) {
                                                leverTick++;
                                            }
                                            if (leverTick > 2 && leverTick < 8) {
                                                for (int k = 0; k < 3; k++) {
                                                    reelSymbols[k] = (reelSymbols[k] + k + 1) % 4;
                                                }
                                                break;
                                            }
                                            if (leverTick == 8) {
                                                // roll is 0..99. The bands are 10% for prize 7, 15%
                                                // for 9, 25% for 11, 25% for 5 and 25% for 2, and
                                                // each shows a fixed reel combination.
                                                int roll = Math.abs(random.nextInt() % 100);
                                                if (roll < 10) {
                                                    reelSymbols[0] = 2;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 2;
                                                    awardPrize(7);
                                                } else if (roll < 25) {
                                                    reelSymbols[0] = 2;
                                                    reelSymbols[1] = 2;
                                                    reelSymbols[2] = 2;
                                                    awardPrize(9);
                                                } else if (roll < 50) {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 0;
                                                    awardPrize(11);
                                                } else if (roll < 75) {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 2;
                                                    awardPrize(5);
                                                } else {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 2;
                                                    reelSymbols[2] = 0;
                                                    awardPrize(2);
                                                }
                                                leverTick = 0;
                                                bossPhase = 0;
                                            }
                                            break;
                                        case 2:
                                            // The prize is given once, on the first tick of the
                                            // phase. The machine then blinks for 20 ticks.
                                            if (bossTick == 1) {
                                                awardPrize(12);
                                            }
                                            if (bossTick % 4 < 2) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            if (bossTick > 20) {
                                                bossFrame = 0;
                                                bossPhase = 0;
                                            }
                                            break;
                                        case 3:
                                            // Explosion stages 0 to 3 appear on ticks 3 to 6
                                            // before the stage ends through screen 50.
                                            if (bossTick == 3) {
                                                spawnExplosion(0, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 4) {
                                                spawnExplosion(1, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 5) {
                                                spawnExplosion(2, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 6) {
                                                spawnExplosion(3, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick > 5) {
                                                playSound(1, 1);
                                                cursor = 0;
                                                releaseStageSprites();
                                                clearBalls();
                                                if (!practiceStarted) {
                                                    money += 0L;
                                                }
                                                endType = 1;
                                                stateTime = 0L;
                                                screen = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The hit box is 8448 by 11776 (33 by 46 px), shifted from the
                                    // machine position by the same board offsets the other stages
                                    // use.
                                    if (level.ballInRect(balls[0], bossX - 4224 - 2304, bossY - 5888 - 3584, 8448, 11776)) {
                                        // With paddle flag 0x10 and catch charges left, a hit
                                        // outside phase 2 starts the prize phase instead of the
                                        // lever.
                                        if ((player.flags & 0x10) != 0) {
                                            if (Track.catchCharges != 0 && bossPhase != 2) {
                                                if (hits >= 10) {
                                                    bossPhase = 3;
                                                    bossTick = 0;
                                                    startVictory();
                                                    spawnExplosion(0, bossX, bossY);
                                                } else {
                                                    bossTick = 0;
                                                    bossPhase = 2;
                                                }
                                            } else {
                                                bossPhase = 1;
                                            }
                                        } else {
                                            bossPhase = 1;
                                        }
                                        // Every contact counts, whichever branch ran above, so ten
                                        // contacts defeat the machine.
                                        hits++;
                                        if (hits >= 10) {
                                            bossPhase = 3;
                                            bossTick = 0;
                                            startVictory();
                                            spawnExplosion(0, bossX, bossY);
                                        }
                                    }
                                    // Losing every ball here releases the sprites and goes through
                                    // screen 29 to the continue screen.
                                    if (ballCount == 0) {
                                        cursor = 0;
                                        introStep = 0;
                                        releaseStageSprites();
                                        screen = 29;
                                    }
                                    break stage;
                                case 4:
                                    if (hits > specialCounter) {
                                        difficulty = 2;
                                        if (hits > 0 && hits < 3) {
                                            difficulty = 3;
                                        }
                                        if (hits > 2) {
                                            difficulty = 4;
                                        }
                                        if (difficulty > 4) {
                                            difficulty = 4;
                                        }
                                    }
                                    if (introStep == 1) {
                                        difficulty = 3;
                                    }
                                    // This break and the one for worlds 5 to 9 leave only the
                                    // inner switch, so those worlds go on to the duel code below.
                                    // Every other world leaves with break stage.
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                default:
                                    break stage;
                            }
                            // Duel stages: the opponent paddle follows the ball
                            if (opponent != null) {
                                // The opponent resets the same way the paddle does: a new ball at
                                // 64 by 98 px, given to the player, with the opponent re-centred.
                                if (opponent.phase == 0 && opponent.flags == 8192) {
                                    balls[ballCount] = new Ball(16384, 25088, randomSpeed() / 3, randomSpeed());
                                    player.heldBall = balls[ballCount++];
                                    opponent.flags = opponent.nextFlags = 1;
                                    opponent.x = 16384;
                                }
                                opponent.update();
                                // After its delay, the opponent moves opponentSpeeds[difficulty]
                                // per frame toward the ball, aimed opponentOffsets[difficulty] to
                                // one side. Within 1024 (4 px) it stands still. At difficulty 0 it
                                // moves 512 (2 px) per frame.
                                if (opponentDelay <= 0) {
                                    if (opponent.flags != 8192) {
                                        int unused = 0;
                                        int target = aimLeft ? opponent.x - opponentOffsets[difficulty] : opponent.x + opponentOffsets[difficulty];
                                        if (target - balls[0].x > 1024) {
                                            opponent.x += -opponentSpeeds[difficulty];
                                            opponent.velocity = -1;
                                        } else if (target - balls[0].x < -1024) {
                                            opponent.x += opponentSpeeds[difficulty];
                                            opponent.velocity = 1;
                                        }
                                    }
                                } else {
                                    opponentDelay--;
                                }
                                opponent.draw(graphics, true);
                                // The opponent only returns balls that are moving up, and a return
                                // clears the player's touch.
                                if (ballCount > 0 && balls[0].velY < 0 && balls[0].touches(opponent)
                                        && balls[0].bounce((balls[0].x - opponent.x) * 2 * balls[0].speed / player.width, cursor >> 1, false)) {
                                    playerTouched = false;
                                    opponent.hit = true;
                                    opponent.recoil = 3;
                                    opponent.recoilDir = -1;
                                }
                            }
                            // A ball whose top edge passes 4096 (16 px) gets past the opponent. It
                            // scores a hit and ends the rally.
                            if (ballCount > 0 && balls[0].y - balls[0].radius < 4096) {
                                for (int k = 1; k < ballCount; k++) {
                                    balls[k] = null;
                                }
                                ballCount = 0;
                                hits++;
                                opponent.setState(8192);
                                return;
                            }
                            if (ballCount == 0) {
                                playSound(4, 1);
                                if (opponent.nextFlags == 8192) {
                                    player.x = 16384;
                                } else {
                                    player.setState(8192);
                                }
                            }
                            // Five hits win the duel. In practice the next duel follows with world
                            // and difficulty both one higher until world 9. Since practice starts
                            // at world 5 with difficulty 0, difficulty tops out at 4, the last
                            // entry of the opponent tables.
                            if (hits >= 5) {
                                cursor = 0;
                                if (!practiceStarted) {
                                    stateTime = 0L;
                                    playSound(1, 1);
                                    endType = 1;
                                    levelCompleted = true;
                                    screen = 50;
                                } else {
                                    if (world < 9) {
                                        world++;
                                        difficulty++;
                                        loadLevel(50 + world);
                                        screen = 5;
                                    } else {
                                        endType = 2;
                                        playSound(1, 1);
                                        stateTime = 0L;
                                        levelCompleted = true;
                                        screen = 50;
                                    }
                                    money += (long) specialPrize;
                                }
                                saveProgress();
                            } else if (specialCounter >= 5) {
                                cursor = 0;
                                retryFlag = false;
                                screen = 29;
                            }
                        }
                    }
                    player.draw(graphics, false);
                    // The level is clear when no blocks, bullets or pending item remain, outside
                    // special stages, and only once fallingCount is negative.
                    if (Level.blocksLeft == 0 && activeBullets == 0 && pendingItem == -1 && !specialStage) {
                        if (Level.fallingCount < 0) {
                            // Levels ending in 4, 2, 6 and 8 show a one-line banner first, once
                            // each. The lines for 2, 6 and 8 are the three texts starting at 239 +
                            // world * 3.
                            if (levelNumber % 10 == 4 && bannersShown < 1) {
                                prepareBanner(1);
                                bannerLines[0] = texts[62 + world];
                                screen = 33;
                            } else if (levelNumber % 10 == 2 && bannersShown < 1) {
                                prepareBanner(1);
                                bannerLines[0] = texts[239 + world * 3];
                                screen = 33;
                            } else if (levelNumber % 10 == 6 && bannersShown < 1) {
                                prepareBanner(1);
                                bannerLines[0] = texts[239 + world * 3 + 1];
                                screen = 33;
                            } else if (levelNumber % 10 == 8 && bannersShown < 1) {
                                prepareBanner(1);
                                bannerLines[0] = texts[239 + world * 3 + 2];
                                screen = 33;
                            } else if (levelNumber < 50 && !levelEndChecked) {
                                freezeBalls = true;
                                levelEndChecked = true;
                                if (!specialStage && collected[levelNumber] && bannersShown < 2) {
                                    boolean allCollected = true;
                                    for (int k = 0; k < 10; k++) {
                                        allCollected &= collected[k + world * 10];
                                    }
                                    collectionNotice = true;
                                    if (allCollected) {
                                        if (!fullNoticeShown[world]) {
                                            // World 4 shows its full notice as a message screen
                                            // instead of a two-line banner.
                                            if (world != 4) {
                                                prepareBanner(2);
                                                bannerLines[0] = texts[86 + world * 2];
                                                bannerLines[1] = texts[86 + world * 2 + 1];
                                                screen = 33;
                                                collectionNotice = true;
                                                fullNoticeShown[world] = true;
                                                saveProgress();
                                            } else {
                                                this.messageText = texts[86 + world * 2];
                                                afterMessageScreen = 5;
                                                screen = 38;
                                                fullNoticeShown[world] = true;
                                            }
                                        }
                                    } else if (!partialNoticeShown[world]) {
                                        prepareBanner(1);
                                        bannerLines[0] = texts[81 + world];
                                        screen = 33;
                                        collectionNotice = true;
                                        partialNoticeShown[world] = true;
                                        saveProgress();
                                    }
                                }
                            } else {
                                // The level is finished. There is a 2000 bonus if no life was
                                // lost, and the paddle leaves toward the nearer side: right when
                                // it is past 22528 (88 px).
                                levelEndChecked = false;
                                stateTime = 0L;
                                playSound(1, 1);
                                if (!lifeLostInLevel) {
                                    money += 2000L;
                                }
                                endType = 0;
                                screen = 50;
                                if (player.x > 22528) {
                                    exitLeft = false;
                                } else {
                                    exitLeft = true;
                                }
                                for (int k = 0; k < 4; k++) {
                                    Track.sliceTopY[k] = -1;
                                    Track.sliceEndY[k] = -1;
                                }
                                stateTime = 0L;
                                leftLabel = " ";
                                rightLabel = " ";
                            }
                        }
                    }
                    // With no ball left and the paddle not already resetting, lifePenalty lives
                    // are lost if blocks remain (the second code on the title menu sets the
                    // penalty to 0). Power-ups, paddle size and slices are reset, and screen 51
                    // plays the loss.
                    if (ballCount == 0 && (player.nextFlags & 0x2000) == 0) {
                        playSound(4, 1);
                        leftLabel = " ";
                        rightLabel = " ";
                        activeBullets = 0;
                        pendingItem = -1;
                        if (!specialStage) {
                            if (Level.blocksLeft != 0) {
                                lives -= lifePenalty;
                                lossTimer = 0;
                                respawnSpeed = randomSpeed();
                                lifeLost = true;
                                respawnOffset = 768;
                                savedTotal = Level.score;
                                launchTime = 0L;
                                lifeLostInLevel = true;
                            }
                            popupText = null;
                            Track.powerActive = false;
                            player.sizeIndex = 2;
                            bonusActive = false;
                            bonusLevel = 1;
                            for (int k = 0; k < 4; k++) {
                                Track.sliceTopY[k] = -1;
                                Track.sliceEndY[k] = -1;
                            }
                            player.flags &= ~2;
                            player.flags &= ~8;
                            player.nextFlags &= ~2;
                            player.nextFlags &= ~8;
                            player.setState(8192);
                            screen = 51;
                            ballLaunched = false;
                        }
                    }
                    if (!specialStage) {}
                    // Pausing happens only after the frame has been drawn and updated.
                    if ((pressedKeys & 0x80000) != 0) {
                        setPaused(true);
                    }
                    if ((pressedKeys & 0x1000) != 0) {
                        helpShown = false;
                    }
                    break;
                }
            case 7:
                {
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    confirmState = -1;
                    level.draw(graphics, true);
                    drawHud(graphics, false);
                    for (int k = 0; k < effects.length; k++) {
                        if (effects[k] != null) {
                            effects[k].draw(graphics);
                        }
                    }
                    player.draw(graphics, false);
                    frameCounter++;
                    String suffix = "";
                    // Entry 1 of the pause menu is the sound toggle, so its label shows the
                    // current state.
                    if (cursor == 1) {
                        suffix = soundOn ? texts[177] : texts[178];
                    }
                    fonts[1].variant = 1;
                    drawText(graphics, 1, 64, 86, new StringBuffer().append(pauseLabels[cursor]).append(suffix).toString(), 2);
                    int arrowShift;
                    // The arrows move 3 px in and out every two frames.
                    if (frameCounter % 4 < 2) {
                        arrowShift = 3;
                    } else {
                        arrowShift = 0;
                    }
                    drawArrow(graphics, 19 + arrowShift, 90, 4, 16711935);
                    drawArrow(graphics, 109 - arrowShift, 90, 3, 16711935);
                    if (menuNavigate(4)) {
                        // The 0x100000 bit always picks entry 0 and resumes the game.
                        if ((pressedKeys & 0x100000) != 0) {
                            cursor = 0;
                        }
                        System.gc();
                        switch (cursor) {
                            case 0:
                                {
                                    repaintNeeded = true;
                                    setPaused(false);
                                    heldKeys = 0;
                                    pressedKeys = 0;
                                    drawHud(graphics, false);
                                    playMusic(4);
                                    break;
                                }
                            case 1:
                                soundOn = !soundOn;
                                break;
                            case 2:
                                screen = 20;
                                saveProgress();
                                cursor = startMenu;
                                break;
                            case 3:
                                // Leaving from the pause menu asks for confirmation. Screen 40
                                // returns here through confirmReturn 7.
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    screen = 40;
                                    confirmReturn = 7;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        setPaused(false);
                    }
                    System.gc();
                    break;
                }
            case 8:
            case 60:
                {
                    level.draw(graphics, true);
                    int extraY = 0;
                    int baseY = 45;
                    leftLabel = "";
                    rightLabel = texts[130];
                    drawPanel(graphics, 20, 35, 88, 58 + extraY);
                    fonts[0].variant = 1;
                    fonts[1].variant = 0;
                    int textY = 42;
                    long fee;
                    // The continue fee is 200000, or all the money when there is less. Special
                    // stages are free.
                    if (!specialStage) {
                        fee = 200000L;
                        if (fee > money) {
                            fee = money;
                        }
                    } else {
                        fee = 0L;
                    }
                    // The fee is taken only while the HUD is drawn, so the HUD shows the money
                    // after paying. It is added back at once and charged for real only when the
                    // choice is confirmed.
                    money -= fee;
                    drawHud(graphics, false);
                    money += fee;
                    fonts[0].variant = 0;
                    fonts[1].variant = 0;
                    if (screen == 8) {
                        drawText(graphics, 0, 64, textY, texts[37], 2);
                        if (fee != 0L) {
                            drawText(graphics, 0, 64, textY + 12,
                                    new StringBuffer().append(texts[168]).append(" $").append(fee).toString(), 2);
                        }
                        drawText(graphics, 0, 64, textY + 20 + extraY, texts[38], 2);
                    }
                    if (cursor == 0) {
                        drawText(graphics, 1, 44, textY + 35 + extraY, texts[39], 0);
                    } else {
                        drawText(graphics, 0, 44, textY + 35 + 2 + extraY, texts[154], 0);
                    }
                    if (cursor == 1) {
                        drawText(graphics, 1, 84, textY + 35 + extraY, texts[40], 1);
                    } else {
                        drawText(graphics, 0, 84, textY + 35 + 2 + extraY, texts[155], 1);
                    }
                    if ((pressedKeys & 0x404) != 0) {
                        playSound(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    if ((pressedKeys & 0x1008) != 0) {
                        playSound(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    if ((pressedKeys & 0x80810) != 0) {
                        // The fee is charged whichever answer is chosen, and lives go back to 10
                        // either way.
                        money -= fee;
                        if (cursor == 1) {
                            screen = 20;
                            cursor = startMenu;
                            guideSprite = null;
                            releaseStageSprites();
                            clearBalls();
                            System.gc();
                            lives = 10;
                        } else {
                            lives = 10;
                            System.gc();
                            // Special stages reload from level 50 + world, normal levels from
                            // levelNumber.
                            if (specialStage) {
                                loadLevel(50 + world);
                            } else {
                                loadLevel(levelNumber);
                            }
                            screen = 5;
                        }
                        saveProgress();
                    }
                    break;
                }
            case 10:
                BitmapFont.graphics = graphics;
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
                screen = 36;
                lives = 10;
            // Screen 10 falls through here after clearing the screen to white and switching to 36.
            // The splash runs for 88 frames and then moves to start-up.
            case 36:
                splashTicks++;
                splashGraphics = graphics;
                drawSplash();
                if (splashTicks > 88) {
                    screen = 1001;
                }
                break;
            case 13:
                leftLabel = " ";
                rightLabel = " ";
                try {
                    switch (cursor) {
                        case 0:
                            drawLoading(graphics, 5);
                            cursor++;
                            break;
                        case 1:
                            effects = null;
                            System.gc();
                            drawLoading(graphics, 20);
                            cursor++;
                            break;
                        case 2:
                            // The six debris sprite objects are created here, but only index 5 is
                            // loaded, in the next step.
                            debrisSprites = new BitmapFont[6];
                            for (int k = 0; k < 6; k++) {
                                debrisSprites[k] = new BitmapFont();
                            }
                            drawLoading(graphics, 40);
                            cursor++;
                            break;
                        case 3:
                            {
                                debrisSprites[5].load(21, 62);
                                BitmapFont.frameIndex = 0;
                                drawLoading(graphics, 60);
                                cursor++;
                                break;
                            }
                        case 4:
                            sparkSprite = new BitmapFont();
                            sparkSprite.load(19, 60);
                            flashSprite = new BitmapFont();
                            flashSprite.load(20, 61);
                            drawLoading(graphics, 80);
                            cursor++;
                            break;
                        case 5:
                            // Last step: loading is done, the level is built, previousScreen
                            // records where play came from, and progress is saved.
                            resourcesLoaded = true;
                            drawLoading(graphics, 100);
                            System.gc();
                            if (specialStage) {
                                loadLevel(50 + world);
                            } else {
                                loadLevel(levelNumber);
                            }
                            previousScreen = 13;
                            screen = 5;
                            cursor = 0;
                            saveProgress();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    if (cursor > 0) {
                        cursor--;
                    }
                }
                // Key state is wiped on every loading frame so that presses made while loading do
                // not carry into the first frame of the level.
                keyState = 0;
                pressedKeys = 0;
                keyRepeat = 0;
                heldKeys = 0;
                break;
            case 14:
                {
                    level.draw(graphics, true);
                    drawHud(graphics, false);
                    fonts[0].variant = 0;
                    int offset = 0;
                    if (collected[levelNumber] && !Level.freeMode) {
                        BitmapFont.frameIndex = levelNumber % 10;
                        int height = collectibleSprite.getFrameHeight() + 4;
                    }
                    // The remaining time is converted into money over a few seconds
                    if (System.currentTimeMillis() - stateTime > 3000L && System.currentTimeMillis() - stateTime <= 7000L) {
                        if ((int) (System.currentTimeMillis() - stateTime) > 0) {
                            int step = 10000;
                            if (timeBonus - step >= 0L) {
                                timeBonus -= (long) step;
                                money += 100L;
                            } else {
                                int seconds = (int) (timeBonus / 1000L);
                                money += (long) (10 * seconds);
                                timeBonus = 0L;
                            }
                        } else {
                            timeBonus = 0L;
                        }
                    } else if (System.currentTimeMillis() - stateTime > 7000L) {
                        money += timeBonus / 10000L * 100L;
                        timeBonus = 0L;
                    }
                    int panelHeight;
                    if (collected[levelNumber] && !Level.freeMode) {
                        panelHeight = 100;
                    } else {
                        panelHeight = 75;
                    }
                    drawPanel(graphics, 12, 15, 104, panelHeight);
                    fonts[0].variant = 1;
                    fonts[1].variant = 1;
                    drawText(graphics, 1, 64, 20, texts[120], 2);
                    if (!lifeLostInLevel) {
                        drawText(graphics, 1, 64, 40, texts[122], 2);
                    }
                    if (challengeReward == 0 && challengeActive) {
                        drawText(graphics, 1, 64, 64, texts[118], 2);
                    }
                    if (levelNumber <= 50) {
                        if (collected[levelNumber] && !Level.freeMode) {
                            drawText(graphics, 1, 64, 73, texts[123], 2);
                            drawText(graphics, 0, 64, 83, rewardText, 2);
                            BitmapFont.graphics = graphics;
                            collectibleSprite.drawFrame(levelNumber % 10, 59, 92, 0);
                        } else if (!Level.freeMode) {
                            drawText(graphics, 1, 64, 75, texts[124], 2);
                        }
                    }
                    drawHud(graphics, true);
                    // Skipping pays the remainder at 10 per full second and moves to screen 53,
                    // which loads the next level.
                    if ((pressedKeys & 0x80810) != 0) {
                        int seconds = (int) (timeBonus / 1000L);
                        money += (long) (10 * seconds);
                        timeBonus = 0L;
                        drawLoading(graphics, 90);
                        screen = 53;
                        drawLoading(graphics, 50);
                    }
                    break;
                }
            case 20:
                {
                    confirmState = -1;
                    menuAnimating = false;
                    // Cheat codes entered on the title menu
                    if (pressedKeys != 0) {
                        // Each code is a four-key sequence. Any other key press sends its step
                        // back to 0.
                        if ((pressedKeys & 0x20000) != 0 && unlockCheatStep == 0) {
                            unlockCheatStep++;
                        } else if ((pressedKeys & 0x40000) != 0 && unlockCheatStep == 1) {
                            unlockCheatStep++;
                        } else if ((pressedKeys & 0x80) != 0 && unlockCheatStep == 2) {
                            unlockCheatStep++;
                        } else if ((pressedKeys & 0x200) != 0 && unlockCheatStep == 3) {
                            unlockCheatStep++;
                        } else {
                            unlockCheatStep = 0;
                        }
                        if ((pressedKeys & 0x20000) != 0 && livesCheatStep == 0) {
                            livesCheatStep++;
                        } else if ((pressedKeys & 0x40000) != 0 && livesCheatStep == 1) {
                            livesCheatStep++;
                        } else if ((pressedKeys & 0x2000) != 0 && livesCheatStep == 2) {
                            livesCheatStep++;
                        } else if ((pressedKeys & 0x8000) != 0 && livesCheatStep == 3) {
                            livesCheatStep++;
                        } else {
                            livesCheatStep = 0;
                        }
                        // Unlocking sets all eight world bits and marks all 50 collectibles as
                        // owned.
                        if (unlockCheatStep == 4) {
                            unlockMask = 255;
                            for (int k = 0; k < 50; k++) {
                                collected[k] = true;
                            }
                            cheatMessageTimer = 25;
                            practiceUnlocked = false;
                            cheatMessage = texts[128];
                        }
                        if (livesCheatStep == 4) {
                            lifePenalty = 0;
                            cheatMessageTimer = 25;
                            cheatMessage = texts[129];
                        }
                    }
                    leftLabel = "";
                    rightLabel = texts[130];
                    menuScroll = 0;
                    if (menuBackground == null) {
                        menuBackground = new BitmapFont();
                        menuBackground.load(42, -1);
                    }
                    BitmapFont.graphics = graphics;
                    menuBackground.drawFrame(0, 0, 0, 0);
                    drawArrow(graphics, 92, 74, 2, 16711935);
                    drawArrow(graphics, 92, 95, 1, 16711935);
                    int row = 0;
                    // Entry 1 reads texts[1] while running and texts[2] otherwise.
                    if (running) {
                        menuLabels[1] = texts[1];
                    } else {
                        menuLabels[1] = texts[2];
                    }
                    for (int k = 0; k < 1; k++) {
                        // With hiddenMenuItems 1 the menu has 7 entries and this index wraps
                        // modulo 7. Example: cursor 0 gives (0 + 7) % 7 = 0.
                        int index2 = (cursor + k + 9 - hiddenMenuItems - 1) % (9 - hiddenMenuItems - 1);
                        if (k == 0) {
                            fonts[1].variant = 1;
                        } else {
                            fonts[1].variant = 0;
                        }
                        drawText(graphics, 1, 92, 85 + k * 10 - 10 + 5, menuLabels[index2], 2);
                    }
                    if (cheatMessageTimer > 0) {
                        drawText(graphics, 1, 64, 58, new StringBuffer().append("Cheat activated: ").append(cheatMessage).toString(), 2);
                        cheatMessageTimer--;
                    }
                    if (menuNavigate(9 - hiddenMenuItems - 1)) {
                        // With a hidden entry, cursors above 5 are moved up by one, so menu
                        // position 6 reaches case 7.
                        if (hiddenMenuItems != 0 && cursor > 5) {
                            cursor++;
                        }
                        if ((pressedKeys & 0x100000) != 0) {
                            cursor = 0;
                        } else {
                            cheatMessageTimer = 0;
                            // While running, entry 1 acts as entry 0.
                            if (cursor == 1 && running) {
                                cursor = 0;
                            }
                            switch (cursor) {
                                case 0:
                                    menuBackground = null;
                                    cursor = 0;
                                    specialStage = false;
                                    Level.freeMode = false;
                                    menuTick = -1;
                                    // The intro screen is shown only before the first game, and
                                    // introShown is saved so it is not shown again.
                                    if (!introShown) {
                                        volume = 100;
                                        introPage = 1;
                                        rightLabel = texts[131];
                                        leftLabel = texts[125];
                                        screenReady = false;
                                        screen = 34;
                                        introShown = true;
                                        saveProgress();
                                    } else {
                                        screen = 21;
                                    }
                                    timeBonus = 180000L;
                                    bonusLevel = 1;
                                    break;
                                case 1:
                                    continueGame();
                                    break;
                                case 2:
                                    cursor = 0;
                                    screen = 47;
                                    break;
                                case 3:
                                    backgroundImage = loadBackground(5, true);
                                    screen = 23;
                                    cursor = 0;
                                    break;
                                case 4:
                                    backgroundImage = loadBackground(5, true);
                                    screen = 24;
                                    cursor = 0;
                                    break;
                                case 5:
                                    screenReady = false;
                                    savedScore = money;
                                    screen = 43;
                                    break;
                                case 7:
                                    if (confirmState == -1) {
                                        yesSelected = false;
                                        screen = 40;
                                        confirmReturn = 20;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        pressedKeys = 0;
                    }
                    break;
                }
            case 21:
                {
                    menuDelay = 2000L;
                    fonts[1].variant = 1;
                    fonts[0].variant = 1;
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    int offset = 0;
                    menuTick++;
                    // The world cursor wraps over the eight map entries 0..7.
                    if (worldCursor < 0) {
                        worldCursor = 7;
                    } else if (worldCursor > 7) {
                        worldCursor = 0;
                    }
                    drawWorldMap(graphics, menuTick);
                    int infoX = 45;
                    int infoY = 107;
                    graphics.setColor(-16777216);
                    drawWorldInfo(graphics);
                    if ((pressedKeys & 0x80810) != 0) {
                        // Each map entry needs its own bit in unlockMask. Entry 1 opens the shop,
                        // 7 free play, 3 practice, and the rest the world preview.
                        if ((unlockMask & 1 << worldCursor) != 0) {
                            if (worldCursor == 1) {
                                collectibleSprite = null;
                                collectibleSprite = new BitmapFont();
                                collectibleSprite.load(46, 76);
                                if (bonusSprite == null) {
                                    bonusSprite = new BitmapFont();
                                    bonusSprite.load(26, -1);
                                }
                                screen = 37;
                                menuVisible = true;
                                musicRunning = false;
                                backgroundImage = loadBackground(5, false);
                                break;
                            }
                            if (worldCursor == 7) {
                                cursor = 0;
                                menuLock = false;
                                levelCompleted = false;
                                Level.freeMode = true;
                                practiceStarted = false;
                                specialStage = false;
                                screen = 13;
                                break;
                            }
                            if (worldCursor == 3) {
                                System.gc();
                                menuLock = false;
                                releaseResources();
                                backgroundImage = loadBackground(5, false);
                                screen = 45;
                                practiceMode = true;
                                break;
                            }
                            playSound(5, 1);
                            practiceMode = false;
                            cursor = 0;
                            practiceStarted = false;
                            specialStage = false;
                            Level.freeMode = false;
                            levelNumber = world * 10;
                            backgroundImage = null;
                            worldPreviewSprite = null;
                            screen = 49;
                            menuLock = false;
                            // Entering level 40 for the first time costs 1000000. Without enough
                            // money a message returns to this map; paying once records bestLevel
                            // 40 so later visits are free.
                            if (levelNumber == 40 && bestLevel < 40) {
                                if (money < 1000000L) {
                                    this.messageText = texts[238];
                                    afterMessageScreen = 21;
                                    menuLock = true;
                                    screen = 38;
                                    break;
                                }
                                money -= 1000000L;
                                leftLabel = " ";
                                this.messageText = new StringBuffer().append(texts[168]).append(" $1000000").toString();
                                afterMessageScreen = 49;
                                screen = 38;
                                bestLevel = 40;
                                lastWorldPaid = true;
                                menuLock = false;
                            }
                        }
                        break;
                    }
                    if ((pressedKeys & 0x4406) != 0) {
                        playSound(2, 1);
                        worldCursor++;
                    }
                    if ((pressedKeys & 0x1109) != 0) {
                        playSound(2, 1);
                        worldCursor--;
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        playSound(5, 1);
                        screen = 20;
                        cursor = startMenu;
                    }
                    break;
                }
            case 23:
                fonts[0].variant = 1;
                // pendingPage in 0..1 reopens that help page once and is then set to -2.
                if (pendingPage >= 0 && pendingPage <= 1) {
                    cursor = pendingPage;
                    pendingPage = -2;
                }
                if (cursor > 0) {
                    leftLabel = texts[125];
                } else {
                    leftLabel = texts[204];
                }
                if (cursor < 1) {
                    rightLabel = texts[131];
                } else {
                    rightLabel = texts[204];
                }
                BitmapFont.graphics = graphics;
                BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 10, 9);
                switch (cursor) {
                    case 0:
                        drawText(graphics, 1, 64, 13, texts[7], 2);
                        drawParagraph(graphics, 205, 30, 10);
                        drawParagraph(graphics, 221, 60, 10);
                        break;
                    case 1:
                        drawParagraph(graphics, 222, 25, 10);
                        break;
                    default:
                        break;
                }
                if (pressedKeys != 0) {
                    if ((pressedKeys & 0x100000) != 0) {
                        cursor--;
                    } else if ((pressedKeys & 0x80810) != 0) {
                        cursor++;
                    }
                    // Paging before the first page or past the last returns to the title menu at
                    // the cursor it had.
                    if (cursor <= -1 || cursor >= 2) {
                        cursor = lastCursor;
                        screen = 20;
                        pressedKeys = 0;
                    }
                    pressedKeys = 0;
                }
                break;
            case 24:
                BitmapFont.graphics = graphics;
                // Same as the help pages, with five pages (0..4).
                if (pendingPage >= 0 && pendingPage <= 4) {
                    cursor = pendingPage;
                    pendingPage = -2;
                }
                if (cursor > 0) {
                    leftLabel = texts[125];
                } else {
                    leftLabel = texts[204];
                }
                fonts[0].variant = 1;
                if (cursor < 4) {
                    rightLabel = texts[131];
                } else {
                    rightLabel = texts[204];
                }
                BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 10, 9);
                switch (cursor) {
                    case 0:
                        drawText(graphics, 1, 64, 22, texts[132], 2);
                        drawText(graphics, 0, 64, 37, texts[133], 2);
                        drawText(graphics, 0, 64, 47, texts[134], 2);
                        drawText(graphics, 1, 64, 72, texts[135], 2);
                        drawText(graphics, 0, 64, 87,
                                new StringBuffer().append(texts[136]).append(" ")
                                .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 2);
                        drawText(graphics, 0, 64, 97, texts[137], 2);
                        break;
                    case 1:
                        drawText(graphics, 1, 64, 15, texts[138], 2);
                        drawText(graphics, 0, 64, 28, texts[139], 2);
                        drawText(graphics, 0, 64, 36, texts[140], 2);
                        drawText(graphics, 0, 64, 44, texts[141], 2);
                        drawText(graphics, 0, 64, 52, texts[142], 2);
                        drawText(graphics, 1, 64, 70, texts[143], 2);
                        drawText(graphics, 0, 64, 83, texts[144], 2);
                        drawText(graphics, 0, 64, 91, texts[206], 2);
                        drawText(graphics, 0, 64, 99, texts[207], 2);
                        break;
                    case 2:
                        drawText(graphics, 1, 64, 15, texts[145], 2);
                        drawText(graphics, 0, 64, 25, texts[146], 2);
                        drawText(graphics, 1, 64, 40, texts[147], 2);
                        drawText(graphics, 0, 64, 50, texts[148], 2);
                        drawText(graphics, 1, 64, 65, texts[208], 2);
                        drawText(graphics, 0, 64, 75, texts[209], 2);
                        drawText(graphics, 1, 64, 90, texts[149], 2);
                        drawText(graphics, 0, 64, 100, texts[150], 2);
                        break;
                    case 3:
                        drawText(graphics, 1, 64, 15, texts[225], 2);
                        drawText(graphics, 0, 64, 25, texts[226], 2);
                        drawText(graphics, 1, 64, 37, texts[370], 2);
                        drawText(graphics, 0, 64, 47, texts[227], 2);
                        drawText(graphics, 0, 64, 55, texts[371], 2);
                        drawText(graphics, 1, 64, 66, texts[210], 2);
                        drawText(graphics, 0, 64, 76, texts[372], 2);
                        drawText(graphics, 0, 64, 84, texts[373], 2);
                        drawText(graphics, 0, 64, 92, texts[374], 2);
                        drawText(graphics, 0, 64, 100, texts[369], 2);
                        break;
                    case 4:
                        drawText(graphics, 1, 64, 15, texts[360], 2);
                        drawText(graphics, 0, 64, 25, texts[361], 2);
                        drawText(graphics, 1, 64, 40, texts[362], 2);
                        drawText(graphics, 0, 64, 50, texts[363], 2);
                        drawText(graphics, 1, 64, 65, texts[364], 2);
                        drawText(graphics, 0, 64, 75, texts[365], 2);
                        drawText(graphics, 1, 64, 90, texts[366], 2);
                        drawText(graphics, 0, 64, 100, texts[367], 2);
                        break;
                    default:
                        break;
                }
                if (pressedKeys != 0) {
                    if ((pressedKeys & 0x100000) != 0) {
                        cursor--;
                    } else if ((pressedKeys & 0x80810) != 0) {
                        cursor++;
                    }
                    if (cursor != 5 && cursor != -1) {
                        break;
                    }
                    cursor = lastCursor;
                    screen = 20;
                    pressedKeys = 0;
                }
                break;
            case 27:
                level.draw(graphics, true);
                rightLabel = texts[131];
                // Finishing world 4 doubles money once; moneyDoubled keeps later frames from
                // doubling it again.
                if (world == 4 && !moneyDoubled) {
                    money *= 2L;
                    moneyDoubled = true;
                }
                drawText(graphics, 1, 64, 64, texts[189], 2);
                if ((pressedKeys & 0x80810) != 0) {
                    // Map bit for the world after this one: world 0 leads to 2, 1 to 4 (and also
                    // unlocks 3), 2 to 5, 3 to 6 and 4 to 7.
                    int nextBit = 2;
                    switch (world) {
                        case 0:
                            nextBit = 2;
                            break;
                        case 1:
                            nextBit = 4;
                            break;
                        case 2:
                            nextBit = 5;
                            break;
                        case 3:
                            nextBit = 6;
                            break;
                        case 4:
                            nextBit = 7;
                            break;
                        default:
                            break;
                    }
                    if (nextBit == 4) {
                        unlockMask |= 8;
                    }
                    // A newly opened world shows its story banner and then screen 28. World 4 goes
                    // to the ending instead.
                    if ((unlockMask & 1 << nextBit) == 0) {
                        if (world < 4) {
                            prepareBanner(2);
                            bannerLines[0] = texts[67 + world * 2];
                            bannerLines[1] = texts[67 + world * 2 + 1];
                            bannerReturn = 28;
                            storyActive = true;
                            unlockMask |= 1 << nextBit;
                        } else {
                            screenReady = false;
                            endingShown = false;
                            screen = 44;
                        }
                    } else if (world == 3 && !lastWorldPaid) {
                        screen = 21;
                        levelNumber++;
                        worldCursor = 6;
                    } else if (world < 4) {
                        specialStage = false;
                        Level.freeMode = false;
                        loadLevel(levelNumber + 1);
                        screen = 5;
                        world++;
                    } else {
                        screen = 44;
                    }
                    saveProgress();
                }
                break;
            case 28:
                System.gc();
                leftLabel = " ";
                level.draw(graphics, true);
                drawPanel(graphics, 12, 45, 104, 38);
                drawText(graphics, 1, 64, 50, texts[191], 2);
                // The next world's name is shown, and the map will open with its entry selected.
                drawText(graphics, 1, 64, 65, texts[25 + worldUnlockBit(world + 1)], 2);
                menuLock = true;
                nextWorldIndex = worldUnlockBit(world + 1);
                worldCursor = nextWorldIndex;
                if ((pressedKeys & 0x80810) != 0) {
                    playSound(5, 1);
                    // levelNumber is set to the first level of the world after the increment, e.g.
                    // from world 2 it becomes 30.
                    levelNumber = world * 10;
                    specialStage = false;
                    world++;
                    levelNumber = world * 10;
                    Level.freeMode = false;
                    releaseResources();
                    reloadMenu();
                    screen = 21;
                    saveProgress();
                }
                break;
            case 29:
                leftLabel = "";
                rightLabel = "";
                // Screen 29 is a one-frame step that clears the labels and the intro before the
                // continue screen.
                screen = 8;
                introStep = 0;
                break;
            case 33:
                {
                    int currentWorld = levelNumber / 10;
                    int highestWorld = 0;
                    // highestWorld is the highest of worlds 0..4 whose map bit is set.
                    for (int w = 0; w < 5; w++) {
                        int bit = worldUnlockBit(w);
                        if ((unlockMask & 1 << bit) != 0) {
                            highestWorld = w;
                        }
                    }
                    // Outside collection notices, banners for levels already passed are skipped,
                    // and free play always skips them. Only first levels of a world (levelNumber %
                    // 10 == 0) still show a one-line world title.
                    if ((!collectionNotice || Level.freeMode) && (highestWorld > currentWorld && bestLevel != levelNumber || highestWorld == currentWorld && bestLevel > levelNumber || Level.freeMode)) {
                        if (levelNumber % 10 != 0 || Level.freeMode) {
                            screen = bannerReturn;
                            introBanner = false;
                            bannerReturn = 5;
                            bannerIndex += 2;
                            bannersShown++;
                            return;
                        }
                        lineCount = 1;
                        bannerLines[0] = new String(texts[214 + levelNumber / 10]);
                    }
                    level.draw(graphics, true);
                    if (bannerReturn == 5) {
                        drawHud(graphics, false);
                    }
                    leftLabel = texts[167];
                    rightLabel = texts[230];
                    // A "*" splits the current line in two. lineCount grows with each split but
                    // stays at most 3, which is the size of bannerLines.
                    int split = bannerLines[bannerIndex].indexOf("*");
                    String line = new String(bannerLines[bannerIndex]);
                    if (split > 0) {
                        lineCount++;
                        bannerLines[bannerIndex + 1] = new String(line.substring(split + 1));
                        bannerLines[bannerIndex] = new String(line.substring(0, split));
                    }
                    if (lineCount > 3) {
                        lineCount = 3;
                    }
                    drawBanner(graphics);
                    if (bannerIndex != lineCount - 1) {
                        drawArrow(graphics, 64, introPage + 50 - 3, 1, 65280);
                    }
                    if (bannerIndex != 0) {
                        drawArrow(graphics, 64, introPage, 2, 65280);
                    }
                    int skip = 0;
                    // Keys are ignored for the first 10 frames of a banner so that the press that
                    // opened it does not page through it.
                    if (frameCounter >= 10 && (pressedKeys & 0x500a) != 0 && bannerIndex < lineCount - 1) {
                        bannerIndex++;
                    }
                    if (frameCounter >= 10 && (pressedKeys & 0x505) != 0 && bannerIndex > 0) {
                        bannerIndex--;
                    }
                    if (frameCounter >= 10 && (pressedKeys & 0x100000) != 0) {
                        bannerIndex = lineCount - 1;
                        skip = 1;
                    }
                    // Going past the last line closes the banner, records the best level and goes
                    // back to bannerReturn.
                    if (frameCounter >= 10 && (pressedKeys & 0x80810) != 0 || skip != 0) {
                        bannerIndex++;
                        if (bannerIndex == lineCount) {
                            bannersShown++;
                            storyActive = false;
                            introBanner = false;
                            if (highestWorld == currentWorld && levelNumber > bestLevel) {
                                bestLevel = levelNumber;
                                saveProgress();
                            }
                            if (collectionNotice) {
                                collectionNotice = false;
                            }
                            screen = bannerReturn;
                            // Closing a banner in the world 2 special stage charges 250000, or all
                            // money when there is less, and shows the amount before returning.
                            if (specialStage && world == 2) {
                                screen = 38;
                                int fee = 250000;
                                if (money >= fee) {
                                    this.messageText = new StringBuffer().append(texts[168]).append(" $").append(fee).append(" !")
                                            .toString();
                                    money -= (long) fee;
                                } else {
                                    this.messageText = new StringBuffer().append(texts[168]).append(" $").append(money).append(" !")
                                            .toString();
                                    money = 0L;
                                }
                                afterMessageScreen = bannerReturn;
                            }
                            bannerReturn = 5;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 34:
                drawIntro();
                if ((pressedKeys & 0x80810) != 0) {
                    screen = 20;
                }
                if ((pressedKeys & 0x100000) != 0) {
                    screen = 20;
                    cursor = lastCursor;
                }
                break;
            case 37:
                collectibleSprite = new BitmapFont();
                collectibleSprite.load(46, 76);
                screen = 39;
                // itemNames has 52 slots: 0 is an extra life, 1 the premium item, and 2..51 the 50
                // collectibles.
                itemNames = new String[52];
                break;
            case 38:
                showMessage(this.messageText);
                // Any of the mask bits closes the message and goes to afterMessageScreen.
                if ((pressedKeys & 0x180810) != 0) {
                    screen = afterMessageScreen;
                }
                break;
            case 39:
                {
                    // Shop: extra life, premium item and the collectibles of each level
                    BitmapFont.graphics = graphics;
                    BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    prepareShop();
                    fonts[1].variant = 1;
                    fonts[0].variant = 1;
                    drawText(graphics, 1, 64, 12, texts[42], 2);
                    if (shopIndex != 0) {
                        drawArrow(graphics, 64, 27, 2, 16711935);
                    }
                    if (shopIndex != 51) {
                        drawArrow(graphics, 64, 72, 1, 16711935);
                    }
                    int first;
                    int last;
                    // The list shows three rows around the selection. At either end the window
                    // stays at 0..2 or 49..51 and selectedRow follows the index.
                    if (shopIndex >= 1 && shopIndex <= 50) {
                        first = shopIndex - 1;
                        last = shopIndex + 1;
                        selectedRow = 1;
                    } else if (shopIndex < 1) {
                        first = 0;
                        last = 2;
                        selectedRow = shopIndex;
                    } else {
                        first = 49;
                        last = 51;
                        selectedRow = shopIndex - 49;
                    }
                    int line = 0;
                    for (int index2 = first; index2 <= last; index2++) {
                        if (index2 == 0) {
                            itemNames[0] = texts[159];
                        } else if (index2 == 1) {
                            itemNames[index2] = texts[161];
                        } else if (itemNames[index2] == null) {
                            itemNames[index2] = itemName(index2 - 2);
                        }
                        if (shopIndex == index2) {
                            drawText(graphics, 1, 64, 33 + line * 12, itemNames[index2], 2);
                        } else {
                            drawText(graphics, 0, 64, 35 + line * 12, itemNames[index2], 2);
                        }
                        line++;
                    }
                    blinkCounter += 1L;
                    if (blinkCounter % 5L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16724471);
                    }
                    graphics.drawRect(9, 31 + selectedRow * 12, 109, 13);
                    // Collectibles are grouped ten per world. shopIndex - 2 is the collectible
                    // index, so index 12 is world 1, item 0.
                    if (shopPage != (shopIndex - 2) / 10) {
                        shopPage = (shopIndex - 2) / 10;
                    }
                    // The collectible sprite is loaded for the current world's page on every frame
                    // of this screen.
                    collectibleSprite.load(46 + shopPage, 76 + shopPage);
                    drawPanel(graphics, 15, 76, 30, 30);
                    BitmapFont.frameIndex = (shopIndex - 2) % 10;
                    BitmapFont preview;
                    int frame;
                    if (shopIndex == 0) {
                        if (lifeItemSprite == null) {
                            lifeItemSprite = new BitmapFont();
                            lifeItemSprite.load(9, -1);
                        }
                        preview = lifeItemSprite;
                        frame = 0;
                    } else if (shopIndex == 1) {
                        preview = bonusSprite;
                        frame = 0;
                    } else {
                        preview = collectibleSprite;
                        frame = (shopIndex - 2) % 10;
                    }
                    preview.drawFrame(frame, 30 - preview.frameData[frame * 4] / 2, 91 - preview.frameData[frame * 4 + 1] / 2, 0);
                    // Collectible prices rise by 1500 per item: index 2 costs 1500, index 51 costs
                    // 75000.
                    int price = 1500 * (shopIndex - 2 + 1);
                    if (shopIndex == 0) {
                        price = 10000;
                    } else if (shopIndex == 1) {
                        price = 1500000;
                    }
                    drawText(graphics, 0, 85, 82, texts[169], 2);
                    drawText(graphics, 1, 85, 90, new StringBuffer().append("$").append(price).append(" ").toString(), 2);
                    int unlockBit = -1;
                    if (shopIndex > 1) {
                        unlockBit = worldUnlockBit((shopIndex - 2) / 10);
                        // A collectible can only be bought once its world's map bit is set.
                        if ((unlockMask & 1 << unlockBit) == 0) {
                            drawText(graphics, 0, 85, 101, texts[170], 2);
                        } else if (collected[shopIndex - 2]) {
                            drawText(graphics, 0, 85, 101, texts[171], 2);
                        } else {
                            drawText(graphics, 0, 85, 101, texts[172], 2);
                        }
                    }
                    if ((pressedKeys & 0x101) != 0) {
                        if (shopIndex > 0) {
                            shopIndex--;
                        } else {
                            shopIndex = 0;
                        }
                    }
                    if ((pressedKeys & 0x4002) != 0) {
                        if (shopIndex < 51) {
                            shopIndex++;
                        } else {
                            shopIndex = 51;
                        }
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        screen = 21;
                        collectibleSprite = null;
                        pressedKeys = 0;
                    }
                    shopWorld = (shopIndex - 2) / 10;
                    // The purchase code runs on a confirm key, or when screen 40 has returned with
                    // confirmState 0.
                    if ((pressedKeys & 0x80810) == 0 && confirmState == -1) {
                        break;
                    }
                    if (shopIndex == 0) {
                        // An extra life needs more than 10000. With 99 lives the message still
                        // shows but nothing is charged.
                        if (money > 10000L) {
                            if (lives < 99) {
                                money -= 10000L;
                                lives++;
                            }
                            playSound(5, 0);
                            this.messageText = texts[163];
                            screen = 38;
                            afterMessageScreen = 37;
                            saveProgress();
                            break;
                        }
                        this.messageText = texts[164];
                        afterMessageScreen = 39;
                        screen = 38;
                        break;
                    }
                    if (shopIndex == 1) {
                        if (!premiumBought) {
                            // The premium item needs more than 1500000 and a confirmation. Buying
                            // it also sets map bit 7.
                            if (money > 1500000L) {
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    leftLabel = "";
                                    screen = 40;
                                    confirmReturn = 39;
                                    break;
                                }
                                // Back from screen 40: confirmState goes back to -1 so the next
                                // key press asks again.
                                confirmState = -1;
                                if (yesSelected) {
                                    premiumBought = true;
                                    money -= 1500000L;
                                    playSound(5, 0);
                                    this.messageText = texts[165];
                                    afterMessageScreen = 39;
                                    screen = 38;
                                    unlockMask |= 0x80;
                                    saveProgress();
                                }
                                break;
                            }
                            this.messageText = texts[164];
                            afterMessageScreen = 39;
                            screen = 38;
                            break;
                        }
                        this.messageText = texts[166];
                        afterMessageScreen = 39;
                        screen = 38;
                        break;
                    }
                    if ((unlockMask & 1 << unlockBit) != 0) {
                        if (money >= price) {
                            if (collected[shopIndex - 2]) {
                                this.messageText = texts[173];
                                afterMessageScreen = 39;
                                screen = 38;
                                break;
                            }
                            if (confirmState == -1) {
                                yesSelected = true;
                                screen = 40;
                                confirmReturn = 39;
                                break;
                            }
                            confirmState = -1;
                            if (yesSelected) {
                                collected[shopIndex - 2] = true;
                                money -= (long) price;
                                this.messageText = new StringBuffer().append(texts[174]).append(" ").append(itemName(shopIndex - 2))
                                        .append("*").append(texts[175]).toString();
                                playSound(5, 0);
                                afterMessageScreen = 39;
                                screen = 38;
                                boolean allCollected = true;
                                // Buying the last collectible of a world shows that world's full
                                // notice, once. world is set to shopWorld for the banner and kept
                                // in savedWorld.
                                for (int k = 0; k < 10; k++) {
                                    allCollected &= collected[k + shopWorld * 10];
                                }
                                if (allCollected && !fullNoticeShown[shopWorld]) {
                                    if (shopWorld != 4) {
                                        prepareBanner(2);
                                        collectionNotice = true;
                                        screen = 41;
                                        bannerLines[0] = texts[86 + shopWorld * 2];
                                        bannerLines[1] = texts[86 + shopWorld * 2 + 1];
                                        fullNoticeShown[shopWorld] = true;
                                        savedWorld = world;
                                        world = shopWorld;
                                    } else {
                                        this.messageText = texts[86 + shopWorld * 2];
                                        afterMessageScreen = 39;
                                        screen = 38;
                                        fullNoticeShown[shopWorld] = true;
                                    }
                                }
                                saveProgress();
                            }
                            break;
                        }
                        this.messageText = new StringBuffer().append(texts[164]).append("!").toString();
                        if (collected[shopIndex - 2]) {
                            this.messageText = texts[173];
                        }
                        afterMessageScreen = 39;
                        screen = 38;
                        break;
                    }
                    this.messageText = texts[176];
                    afterMessageScreen = 39;
                    screen = 38;
                    break;
                }
            case 40:
                {
                    // Yes/no confirmation; confirmReturn is the screen that asked
                    drawPanel(graphics, 14, 29, 100, 50);
                    leftLabel = texts[125];
                    fonts[1].variant = 0;
                    fonts[0].variant = 0;
                    int extraY = 0;
                    // confirmReturn 47 is the reset question from the options menu, with a
                    // two-line warning split at "*".
                    if (confirmReturn == 47) {
                        drawText(BitmapFont.graphics, 0, 64, 35, new StringBuffer().append(texts[153]).append(" ?").toString(), 2);
                        int split = texts[228].indexOf("*");
                        drawText(BitmapFont.graphics, 0, 64, 45, texts[228].substring(0, split), 2);
                        drawText(BitmapFont.graphics, 0, 64, 55, texts[228].substring(split + 1, texts[228].length()), 2);
                        extraY = 7;
                    } else if (confirmReturn != 20 && confirmReturn != 7) {
                        drawText(BitmapFont.graphics, 0, 64, 35, new StringBuffer().append(texts[153]).append(" ?").toString(), 2);
                    } else {
                        drawText(BitmapFont.graphics, 0, 64, 35, texts[153], 2);
                        drawText(BitmapFont.graphics, 0, 64, 45, texts[211], 2);
                    }
                    if (yesSelected) {
                        drawText(graphics, 1, 41, 62 + extraY - 2, texts[39], 0);
                    } else {
                        drawText(graphics, 0, 41, 62 + extraY, texts[154], 0);
                    }
                    if (!yesSelected) {
                        drawText(graphics, 1, 87, 62 + extraY - 2, texts[40], 1);
                    } else {
                        drawText(graphics, 0, 87, 62 + extraY, texts[155], 1);
                    }
                    if ((pressedKeys & 0x140c) != 0) {
                        yesSelected = !yesSelected;
                        playSound(2, 1);
                    }
                    // The back key answers no. The title menu (20) and the options (47) are
                    // returned to directly, and everything else goes to the pause screen.
                    if ((pressedKeys & 0x100000) != 0) {
                        yesSelected = false;
                        if (confirmReturn == 20) {
                            screen = 20;
                            cursor = lastCursor;
                        } else {
                            screen = 7;
                            cursor = lastCursor;
                        }
                        if (confirmReturn == 47) {
                            screen = confirmReturn;
                        }
                        cursor = 1;
                    }
                    if ((pressedKeys & 0x80810) != 0) {
                        // Callers other than the title menu, pause and options read yesSelected
                        // themselves after screen 40 returns. confirmState 0 tells them an answer
                        // was given.
                        if (confirmReturn != 20 && confirmReturn != 7 && confirmReturn != 47) {
                            screen = confirmReturn;
                        } else if (yesSelected) {
                            // Yes from the options resets progress on screen 52. Yes from the
                            // title menu or pause sets screen to -1.
                            if (confirmReturn == 47) {
                                showMessage(texts[277]);
                                screen = 52;
                            } else {
                                screen = -1;
                            }
                        } else {
                            if (confirmReturn == 20) {
                                screen = 20;
                                cursor = lastCursor;
                            } else {
                                screen = 7;
                                cursor = lastCursor;
                            }
                            if (confirmReturn == 47) {
                                screen = confirmReturn;
                                cursor = 1;
                            }
                        }
                        confirmState = 0;
                    }
                    break;
                }
            case 41:
                {
                    leftLabel = texts[167];
                    rightLabel = texts[230];
                    BitmapFont.graphics = graphics;
                    BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                    // Same splitting and paging as screen 33, but it returns to the shop, and
                    // shopWorld takes the world that was set for the banner.
                    int split = bannerLines[bannerIndex].indexOf("*");
                    String line = new String(bannerLines[bannerIndex]);
                    if (split > 0) {
                        lineCount++;
                        bannerLines[bannerIndex + 1] = new String(line.substring(split + 1));
                        bannerLines[bannerIndex] = new String(line.substring(0, split));
                    }
                    if (lineCount > 3) {
                        lineCount = 3;
                    }
                    drawBanner(graphics);
                    int skip = 0;
                    if (frameCounter >= 10 && (pressedKeys & 0x100000) != 0) {
                        bannerIndex = lineCount - 1;
                        skip = 1;
                    }
                    if (frameCounter >= 10 && (pressedKeys & 0x80810) != 0 || skip != 0) {
                        bannerIndex++;
                        if (bannerIndex == lineCount) {
                            bannersShown++;
                            screen = 39;
                            dialogOffset = 0;
                            shopWorld = world;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 42:
                popupText = null;
                level.draw(graphics, true);
                drawHud(graphics, false);
                rightLabel = texts[131];
                // Challenge checks: 0 fails if a life was lost, 1 if less than 120 s of time bonus
                // is left, and 2 if any miss happened. A failed or missing challenge goes straight
                // to screen 14.
                if (challengeActive) {
                    switch (challengeIndex) {
                        case 0:
                            if (lifeLostInLevel) {
                                challengeReward = 0;
                            }
                            break;
                        case 1:
                            if ((int) timeBonus / 1000 < 120) {
                                challengeReward = 0;
                            }
                            break;
                        case 2:
                            if (missCount != 0) {
                                challengeReward = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (challengeReward == 0) {
                        screen = 14;
                        break;
                    }
                    drawPanel(graphics, 15, 35, 98, 58);
                    fonts[1].variant = 1;
                    fonts[0].variant = 1;
                    drawText(graphics, 1, 64, 38, texts[119], 2);
                    String text = challengeTexts[challengeIndex];
                    int split = text.indexOf("*");
                    if (split != -1) {
                        drawText(graphics, 0, 64, 53, text.substring(0, split), 2);
                    }
                    // Without a "*", split is -1 and the whole text is drawn on the second line.
                    drawText(graphics, 0, 64, 61, text.substring(split + 1, text.length()), 2);
                    drawText(graphics, 1, 64, 70, texts[185], 2);
                    digitFontMode = true;
                    drawText(graphics, 2, 64, 80, toDigitFont(new StringBuffer().append("$").append(challengeReward).toString()), 2);
                    digitFontMode = false;
                    if ((pressedKeys & 0x80810) != 0) {
                        screen = 14;
                        System.gc();
                        stateTime = 0L;
                        // Confirming adds the reward, and stateTime 0 makes the bonus count on
                        // screen 14 start at once.
                        endType = 0;
                        money += (long) challengeReward;
                    }
                    break;
                }
                screen = 14;
                endType = 0;
                stateTime = System.currentTimeMillis();
                break;
            case 43:
                drawHighScores();
                leftLabel = texts[125];
                rightLabel = "";
                if ((pressedKeys & 0x100000) != 0) {
                    screen = 20;
                    cursor = lastCursor;
                }
                if ((pressedKeys & 0x810) != 0) {}
                break;
            case 44:
                leftLabel = "";
                rightLabel = "";
                if (!endingShown) {
                    rightLabel = texts[131];
                    drawEnding();
                }
                // The ending stays until a confirm key, then returns to the map with the menu
                // reloaded.
                if ((pressedKeys & 0x80810) == 0 && !endingShown) {
                    break;
                }
                endingShown = true;
                screen = 21;
                collectibleSprite = null;
                endingShown = true;
                screen = 21;
                reloadMenu();
                break;
            case 45:
                drawPracticeScreen();
                leftLabel = texts[125];
                if (practiceUnlocked) {
                    rightLabel = texts[131];
                } else {
                    rightLabel = "";
                }
                if ((pressedKeys & 0x100000) != 0) {
                    screen = 21;
                    cursor = 0;
                }
                // Practice starts at difficulty 0 in world 5, with special-stage rules and a
                // loading pass first.
                if ((pressedKeys & 0x80810) != 0 && practiceUnlocked) {
                    difficulty = 0;
                    world = 5 + difficulty;
                    levelCompleted = false;
                    specialStage = true;
                    Level.freeMode = false;
                    practiceStarted = true;
                    screen = 13;
                }
                break;
            case 47:
                {
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    confirmState = -1;
                    menuLabels[0] = texts[115];
                    menuLabels[1] = texts[202];
                    menuBackground.drawFrame(0, 0, 0, 0);
                    drawArrow(graphics, 92, 74, 2, 16711935);
                    drawArrow(graphics, 92, 95, 1, 16711935);
                    int unusedX = 0;
                    int unusedY = 0;
                    for (int k = 0; k < 1; k++) {
                        String suffix = "";
                        // The options list has two entries and wraps in both directions.
                        int index2 = cursor + k;
                        if (index2 < 0) {
                            index2 = 1;
                        } else if (index2 >= 2) {
                            index2 = 0;
                        }
                        if (index2 == 0) {
                            suffix = soundOn ? texts[5] : texts[6];
                        }
                        if (k == 0) {
                            fonts[1].variant = 1;
                        } else {
                            fonts[1].variant = 0;
                        }
                        drawText(graphics, 1, 92, 85 + k * 10 - 10 + 5, new StringBuffer().append(menuLabels[index2]).append(suffix).toString(), 2);
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        screen = 20;
                        menuLabels[0] = texts[0];
                        menuLabels[1] = texts[2];
                        menuLabels[2] = texts[203];
                        saveProgress();
                        cursor = lastCursor;
                    }
                    if ((pressedKeys & 0x500a) != 0) {
                        playSound(2, 1);
                        if (cursor < 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                    }
                    if ((pressedKeys & 0x505) != 0) {
                        playSound(2, 1);
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = 1;
                        }
                    }
                    if ((pressedKeys & 0x80810) != 0) {
                        playSound(2, 1);
                        switch (cursor) {
                            case 0:
                                soundOn = !soundOn;
                                // Turning sound off also stops the track that is playing.
                                if (!soundOn) {
                                    stopSound(currentTrack);
                                }
                                break;
                            case 1:
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    leftLabel = "";
                                    screen = 40;
                                    confirmReturn = 47;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 49:
                {
                    leftLabel = texts[125];
                    rightLabel = texts[131];
                    if (backgroundImage == null) {
                        backgroundImage = loadBackground(world, false);
                    }
                    BitmapFont.graphics = graphics;
                    BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                    // The preview sprite is loaded again on every frame of this screen.
                    worldPreviewSprite = new BitmapFont();
                    worldPreviewSprite.load(10 + world, -1);
                    worldPreviewSprite.drawFrame(0, 83, 64, 0);
                    graphics.setColor(worldColors[world]);
                    drawText(graphics, 1, 12, 15, texts[25 + worldUnlockBit(world)], 0);
                    fonts[0].variant = 1;
                    drawText(graphics, 0, 12, 30, texts[254 + world * 2], 0);
                    graphics.setColor(-1303574);
                    graphics.fillRect(10, 80, 44, 8);
                    graphics.setColor(16777215);
                    graphics.drawRect(10, 80, 44, 8);
                    int rank = 0;
                    int owned = 0;
                    // The ten boxes show which of this world's collectibles are owned, one 4 px
                    // slot each.
                    for (int k = 0; k < 10; k++) {
                        if (collected[world * 10 + k]) {
                            owned++;
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(11512496);
                        }
                        graphics.fillRect(12 + 4 * k + 1, 82, 3, 5);
                    }
                    drawText(graphics, 0, 12, 60, new StringBuffer().append(texts[264]).append(": ").append(owned).toString(), 0);
                    // Rank 3 needs all ten collectibles. Otherwise the rank comes from how far
                    // bestLevel has passed the world's first level: more than 10 levels gives 2,
                    // more than 5 gives 1.
                    if (owned == 10) {
                        rank = 3;
                    } else if (bestLevel - world * 10 > 10) {
                        rank = 2;
                    } else if (bestLevel - world * 10 > 5) {
                        rank = 1;
                    }
                    drawText(graphics, 0, 12, 50, new StringBuffer().append(texts[265]).append(texts[272 + rank]).toString(), 0);
                    drawText(graphics, 0, 79, 92, texts[266], 1);
                    drawText(graphics, 0, 79, 102, texts[267 + world], 1);
                    if ((pressedKeys & 0x80810) != 0) {
                        levelCompleted = false;
                        screen = 13;
                    }
                    if ((pressedKeys & 0x100000) != 0) {
                        screen = 21;
                    }
                    break;
                }
            case 50:
                // Level end: blocks are cleared one by one, then the paddle leaves the screen
                if (stateTime < 1000L) {
                    int searching = 1;
                    for (int row = Level.rows - 1; row >= 0; row--) {
                        if (searching != 0) {
                            for (int col = 0; col < Level.columns; col++) {
                                if (level.cells[col][row] != 0) {
                                    searching = 0;
                                    Level.dirty = true;
                                    level.cells[col][row] = 0;
                                    Animator effect = new Animator(debrisSprites[5]);
                                    effect.setPosition((col + Level.offsetColumn) * 2560 + 2304, (row + Level.offsetRow) * 1280 + 3584);
                                    addEffect(effect);
                                    break;
                                }
                            }
                        }
                    }
                    if (searching != 0) {
                        stateTime = System.currentTimeMillis();
                    }
                    level.draw(graphics, true);
                    player.draw(graphics, false);
                } else if (System.currentTimeMillis() - stateTime < 4000L) {
                    level.draw(graphics, true);
                    switch (endType) {
                        case 0:
                            drawText(graphics, 1, 64, 60, texts[276], 2);
                            drawText(graphics, 1, 64, 70, texts[120], 2);
                            break;
                        case 1:
                            drawText(graphics, 1, 64, 64, texts[189], 2);
                            break;
                        case 2:
                            drawText(graphics, 1, 64, 60, texts[276], 2);
                            drawText(graphics, 1, 64, 70, texts[121], 2);
                            break;
                        default:
                            break;
                    }
                    // Adding 1 each frame alternates the two effect sprites, and it also moves the
                    // 4 s deadline later by 1 ms per frame.
                    stateTime += 1L;
                    Animator effect;
                    if (stateTime % 2L == 0L) {
                        effect = new Animator(debrisSprites[5]);
                    } else {
                        effect = new Animator(Level.starSprite);
                        effect.frame = 0;
                        effect.setAnimation(4);
                    }
                    // Effects land at random between 15 and 112 px across and 15 and 115 px down.
                    effect.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256, 3840 + Math.abs(random.nextInt() % 101) * 256);
                    addEffect(effect);
                    player.velocity = 0;
                    player.draw(graphics, false);
                } else if (player.x >= 2304 && player.x <= 30464) {
                    level.draw(graphics, true);
                    int turn = 0;
                    int halfWidth = paddleWidths[player.sizeIndex] << 8;
                    graphics.setClip(9, 0, 9, 116);
                    graphics.setClip(12, 30, 151, 208);
                    stateTime += 1L;
                    if (stateTime < 4L) {
                        player.accelerate(!exitLeft);
                        if (exitLeft) {
                            player.x -= 1536;
                            if (player.x - halfWidth > 2304) {
                                player.x = 2304 + halfWidth;
                                player.velocity = 0;
                            }
                        } else {
                            player.x += 1536;
                            if (player.x + halfWidth < 30464) {
                                player.x = 30464 - halfWidth;
                                player.velocity = 0;
                            }
                        }
                    } else if (stateTime < 10L) {
                        player.accelerate(turn == 0);
                    } else {
                        player.accelerate(exitLeft);
                        if (!exitLeft) {
                            player.x -= 6144;
                        } else {
                            player.x += 6144;
                        }
                    }
                    player.draw(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 116);
                    // Next screen by end type: 0 is a normal level (challenge and bonus), 1 is a
                    // world end, and 2 is the end of practice back to the map.
                    switch (endType) {
                        case 0:
                            screen = 42;
                            break;
                        case 1:
                            screen = 27;
                            break;
                        case 2:
                            screen = 21;
                            releaseResources();
                            reloadMenu();
                            playSound(5, 1);
                            break;
                        default:
                            break;
                    }
                    stateTime = System.currentTimeMillis();
                }
                updateEffects();
                // The end message is drawn again after the effects so that it stays on top of
                // them.
                switch (endType) {
                    case 0:
                        drawText(graphics, 1, 64, 60, texts[276], 2);
                        drawText(graphics, 1, 64, 70, texts[120], 2);
                        break;
                    case 1:
                        drawText(graphics, 1, 64, 64, texts[189], 2);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 128, 116);
                leftLabel = "";
                rightLabel = "";
                drawHud(graphics, false);
                break;
            case 51:
                {
                    level.draw(graphics, true);
                    player.draw(graphics, false);
                    drawHud(graphics, false);
                    Animator effect = new Animator(debrisSprites[5]);
                    effect.setPosition(player.x - 1024 + random.nextInt() % 2560, player.y + random.nextInt() % 1024);
                    addEffect(effect);
                    // The paddle sinks 2 px per frame with debris until 30720 (120 px). Play then
                    // resumes, or with no lives left the score is recorded and the continue screen
                    // opens.
                    if (player.y < 30720) {
                        player.y += 512;
                    } else {
                        screen = 5;
                        if (lives == 0) {
                            cursor = 0;
                            screen = 8;
                            recordScore();
                        }
                    }
                    updateEffects();
                    break;
                }
            case 52:
                // Progress is reset, then saved at once so the reset survives a restart.
                resetProgress();
                saveProgress();
                this.messageText = texts[229];
                afterMessageScreen = confirmReturn;
                screen = 38;
                worldCursor = 0;
                releaseResources();
                reloadMenu();
                System.gc();
                break;
            case 53:
                drawLoading(graphics, 90);
                System.gc();
                nextLevel();
                break;
            case 1001:
                {
                    // Random.nextInt() % 2 can be -1, 0 or 1. Only 0 selects sprite 5, so both -1
                    // and 1 select sprite 6.
                    int choice = new Random().nextInt() % 2;
                    splashSprite.load(choice == 0 ? 5 : 6, -1);
                    drawSplashProgress(graphics, 0);
                    // The save arrays are created and filled from the save only once, on the first
                    // pass through this screen. highScores being null is the marker for that.
                    if (highScores == null) {
                        highScores = new long[10];
                        unlockFlags = new boolean[23];
                        collected = new boolean[50];
                        partialNoticeShown = new boolean[5];
                        fullNoticeShown = new boolean[5];
                        loadSave();
                    }
                    loadAssets();
                    loopThread = new LoopThread();
                    loopThread.start();
                    screen = 1002;
                    cursor = 0;
                    break;
                }
            case 1002:
                try {
                    switch (cursor) {
                        case 0:
                            // The slice arrays are created once and kept across restarts of this
                            // sequence.
                            if (Track.sliceX == null) {
                                Track.sliceX = new int[4];
                                Track.sliceTopY = new int[4];
                                Track.sliceEndX = new int[4];
                                Track.sliceEndY = new int[4];
                            }
                            fonts = new BitmapFont[7];
                            fonts[0] = new BitmapFont();
                            fonts[0].load(43, 72);
                            fonts[0].frameData[19]++;
                            cursor++;
                            drawSplashProgress(graphics, 10);
                            break screens;
                        case 1:
                            fonts[2] = new BitmapFont();
                            fonts[2].load(45, 74);
                            initCharTable();
                            cursor++;
                            drawSplashProgress(graphics, 20);
                            break screens;
                        case 2:
                            fonts[1] = new BitmapFont();
                            fonts[1].load(44, 73);
                            fonts[1].frameData[7]--;
                            fonts[1].frameData[107]--;
                            fonts[1].glyphOffsets[24]--;
                            for (int k = 0; k < 50; k++) {
                                collected[k] = false;
                            }
                            // Bits 0 and 1 of unlockMask are set before the save is read, so the
                            // first two map entries are always open.
                            unlockMask |= 1;
                            unlockMask |= 2;
                            loadSave();
                            playSound(6, 1);
                            difficultySetting = 4;
                            controlSetting = 4;
                            volume = 100;
                            spareSprite = new BitmapFont();
                            // cursor jumps from 2 to 4, so there is no step 3 in this start-up
                            // sequence and the default branch is never taken on the way through.
                            cursor += 2;
                            drawSplashProgress(graphics, 30);
                            break screens;
                        case 4:
                            {
                                System.gc();
                                leftLabel = "";
                                rightLabel = "";
                                releaseResources();
                                collectibleSprite = null;
                                backgroundImage = loadBackground(5, false);
                                BitmapFont.frameIndex = 0;
                                drawSplashProgress(graphics, 50);
                                cursor++;
                                break screens;
                            }
                        case 5:
                            reloadMenu();
                            System.gc();
                            loadStrings("/strings.str");
                            if (itemNames == null) {
                                itemNames = new String[50];
                                for (int k = 0; k < 50; k++) {
                                    itemNames[k] = itemName(k);
                                }
                            }
                            // One menu entry is hidden, so the menu has eight labels. The last
                            // label goes into slot 7 - hiddenMenuItems.
                            hiddenMenuItems = 1;
                            menuLabels = new String[9 - hiddenMenuItems];
                            menuLabels[0] = texts[0];
                            menuLabels[1] = texts[2];
                            menuLabels[2] = texts[203];
                            menuLabels[3] = texts[8];
                            menuLabels[4] = texts[9];
                            menuLabels[5] = texts[112];
                            menuLabels[7 - hiddenMenuItems] = texts[10];
                            hints = new String[5];
                            hints[0] = texts[46];
                            hints[1] = texts[47];
                            hints[2] = texts[48];
                            hints[3] = texts[49];
                            hints[4] = texts[50];
                            pauseLabels = new String[5];
                            pauseLabels[0] = texts[114];
                            pauseLabels[1] = texts[115];
                            pauseLabels[2] = texts[116];
                            pauseLabels[3] = texts[117];
                            hints2 = new String[10];
                            cursor++;
                            drawSplashProgress(graphics, 70);
                            break screens;
                        case 6:
                            if (menuBackground == null) {
                                menuBackground = new BitmapFont();
                                menuBackground.load(42, -1);
                            }
                            // Start-up ends on the title menu at startMenu, with the splash sprite
                            // replaced for later use.
                            cursor = startMenu;
                            screen = 20;
                            drawSplashProgress(graphics, 90);
                            splashSprite = new BitmapFont();
                            splashSprite.load(51, -1);
                            break screens;
                        default:
                            break screens;
                    }
                } catch (Exception ex) {
                    System.out.println("Exceptie myloading");
                    if (cursor > 0) {
                        cursor--;
                    }
                    break;
                }
            default:
                break;
        }
        // The 0x100000 and 0x80000 bits of heldKeys are cleared after every frame, so screens only
        // see them for the frame in which they were set. Subtracting the bit value clears it
        // because the test above proves the bit is set.
        if ((heldKeys & 0x100000) != 0) {
            heldKeys -= 1048576;
        }
        if ((heldKeys & 0x80000) != 0) {
            heldKeys -= 524288;
        }
        // Keep a frame length of about 25 ms
        long delay = 25L + frameStart - System.currentTimeMillis();
        if (delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {}
        }
        // Yield even when no sleep happened, so other threads such as the loop thread still get to
        // run when frames run long.
        Thread.currentThread();
        Thread.yield();
    }
}
