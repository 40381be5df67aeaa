/*
 * Runs the whole game on one canvas. The constructor starts a thread that runs run(). Each pass
 * counts down the level clock, then calls renderFrame, which turns raw key events into per-frame
 * bits and calls render to draw and advance the screen named by menuCode into a 128x116 back
 * buffer; paint then copies that buffer to the display. Almost all state is static and shared, and
 * screens hand control to each other by setting menuCode, cursor and the soft-key labels, which
 * the next pass reads. Progress is written to a record store by saveState and read back by
 * loadState in a fixed byte order, and sound requests are only posted here through requestSound
 * and requestMusic.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance exists. It is created with super(false), so key events arrive through keyPressed
 * and keyReleased rather than through getKeyStates. Because nearly every field is static, any
 * screen can see state left by the one before it, so a screen that needs a clean value must set it
 * itself.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean enabled = true;
    public static String[] menuLabels;
    public static String[] hints0;
    public static String[] hints1;
    /**
     * Set by buildBackground from colorPalette. drawHud fills the popup strip with it, and the
     * help screens paint the top-left corner with it, so it always matches the last background
     * that was built.
     */
    public static int bgColor = 0x000000;
    public static String[] recommendedLines = new String[5];
    /**
     * Background colours for palette indexes 0 to 4. buildBackground maps index 5 to 0 before
     * reading this table, and screen 49 indexes it by world, so world must be within 0..4 there.
     */
    public static int[] colorPalette = { 8726653, 2636423, 1998882, 10618627, 12343296 };
    /**
     * Top-left pixel of each of the eight map slots. It is indexed by slot number, the same number
     * that menuSelect holds and that selects a bit of unlockMask.
     */
    public static int[][] cellPositions = {{62, 14}, {16, 22}, {49, 49}, {0, 54}, {14, 93}, {65, 79}, {100, 89}, {95, 47}};
    public static String[] texts;
    public static BitmapFont slotBase = null;
    public static int[] barOffsets;
    public int[] gridCells = new int[3];
    public int selectedIndex = -1;
    public static boolean allCleared = false;
    public static BitmapFont bigSprite2;
    public static BitmapFont[] fonts;
    public static BitmapFont lifeSprite;
    public static boolean[] fullNoticeShown;
    public static Random random = new Random();
    /**
     * Shared selection index. Menus keep the highlighted entry in it, screens 13 and 1002 use it
     * as the step of a load that spans several frames, and gameplay borrows it for the paddle
     * velocity, so each screen sets it before relying on it.
     */
    public static int cursor;
    /**
     * Current world: 0..4 in normal play and 5..9 in practice duels. drawStatusBar overwrites it
     * from the highlighted map slot, and the shop banner swaps it with savedWorld for the length
     * of the banner.
     */
    public static int world = 0;
    /**
     * True for the stages started as level 50 + world, or 55 + difficulty for practice. It
     * switches the HUD, the ball speed, the loss handling and the per-world stage code in render.
     */
    public static boolean specialStage = false;
    /**
     * Its meaning depends on the stage. It counts lost rallies in the duel and guide stages, holds
     * the frames between new rows in the rising-rows stage, and is the second number drawHud shows
     * for world 4 and up.
     */
    public static int specialCounter = 0;
    /**
     * Stage score. It counts hits on the guide, the boss and the slot machine, rows pushed in the
     * rising-rows stage, and points won in duels. The stage set-up code resets it.
     */
    public static int hits = 0;
    public static int lives;
    public static long money = 100;
    public static Graphics bufferGraphics;
    public static int lastWorld = 0;
    public static String[] bannerLines = new String[3];
    public static int bannerIndex;
    public static Image backgroundImage;
    /**
     * Remaining level time in ms. run() subtracts the elapsed time only on passes after render
     * left clockRunning set, and floors it at 0; screen 14 turns whatever is left into money.
     */
    public static long timeBonus = 3 * 60 * 1000; // 3 minutes
    public static BitmapFont worldPreviewSprite = null;
    public static BitmapFont dialog = null;
    public static int lastCursor = 0;
    public static long lastMoney;
    public static int lastSeconds;
    public static int lastHits;
    public static int lastSpecialCounter;
    public static int lastLives;
    /**
     * Wall-clock time of the last bonus tick. drawHud advances bonusTicks once at least 1000 ms
     * have passed since this time.
     */
    public static long lastTickTime = 0;
    /**
     * Set when a bonus run ends. needsRedraw then reports true, so the next gameplay frame redraws
     * the HUD without the bonus line.
     */
    public static boolean pendingRedraw = false;
    /**
     * True only while drawText is drawing HUD digits with font 2. It is set before each such call
     * and cleared after it.
     */
    public static boolean hudDigitMode = false;
    /**
     * While set, drawHud shows the countdown and ticks bonusTicks once a second. After tick 10,
     * one more second clears it and puts bonusLevel back to 1, so a run lasts about 11 s.
     */
    public static boolean bonusActive = false;
    public static int bonusTicks = 0;
    /**
     * Multiplier for money from caught capsules (300 each) and the level collectible (1500 each).
     * It is reset to 1 when a bonus ends, a life is lost or a new game starts.
     */
    public static int bonusLevel = 1;
    /**
     * X position of the world picture in a banner. openBanner sets it to 99 and drawBanner slides
     * it 10 px per frame down to 83 (99, 89, 83), and the text appears once it stops.
     */
    public static int previewX = 0;
    public static int bannerY = 0;
    /**
     * Wrap buffers written by wrapText; each slot is owned by one screen: 0..3 intro pages, 4
     * banners, 5 the ending, 6 the result screen.
     */
    public static StringBuffer[] messageBuffers = new StringBuffer[17];
    /**
     * When false, the result, ending and intro screens rewrap their text once. They set it to true
     * after drawing, so later frames reuse the buffer.
     */
    public static boolean introShown = false;
    public static long messagesShown = 0;
    public static boolean digitFontMode = false;
    /**
     * X offsets of the five stage labels that drawScoreTable lays over the dotted line.
     */
    public int[] rowOffsets = {0, 25, 40, 57, 66};
    /**
     * Transition step. It starts at -1; screens 10 and 36 add one per frame, drawTransition acts
     * on steps 10..19, and steps above 88 move on to boot screen 1001.
     */
    public static int effectPhase = -1;
    /**
     * Line colour of each bar group in drawBars. The group index picks the colour, so up to eight
     * groups are drawn.
     */
    public static int[] barColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Two inset values per row, for 20 rows in each of 8 groups: 8 × 20 × 2 = 320 entries, filled
     * by initBars.
     */
    public static int[] barPoints = new int[320];
    /**
     * Text that replaces the clock strip while popupTimer is non-zero. Catching an item sets it
     * along with a 50-frame timer.
     */
    public static String popupText = null;
    public static int popupTimer = 0;
    /**
     * Keys first seen as down in this frame, built by updateKeyState from pendingKeys and
     * heldKeys. Screens test it with masks such as 0x810 and may clear it so later code in the
     * same frame ignores the press.
     */
    public static int keyFlags = 0;
    /**
     * Screen state for the switch in render; -1 ends the run loop. It starts at 10, the white
     * screen that leads into the transition and then to boot screens 1001 and 1002.
     */
    public static int menuCode = 10;
    /**
     * Byte offsets into soundData: sound n spans OFFSETS[n] up to OFFSETS[n + 1], so equal
     * neighbours give an empty sound. The last entry is the total size that loadSoundData reads.
     */
    public static final short[] OFFSETS = {0, 1831, 2531, 2715, 2715, 2888, 3000, 4744, 4744, 4744, 4744, 4744, 4744, 4744};
    /**
     * Cursor value the title menu gets whenever a screen returns to it.
     */
    public static int startMenu = 1;
    public static boolean levelCompleted = false;
    public static boolean noGameStarted = true;
    /**
     * Set once the fee for level 40 has been paid on the map. It is saved, and continueGame and
     * screen 27 send the player back to the map while it is false.
     */
    public static boolean worldFivePaid = false;
    public static long savedScore = -1L;
    /**
     * How screen 50 ends and what it shows: 0 a normal level (on to the challenge check), 1 a won
     * special stage (screen 27), 2 the last practice duel (back to the map).
     */
    public static int endType = 0;
    public static String[] hints;
    public static String[] pauseLabels;
    public static String[] hints2;
    /**
     * Set by each gameplay frame. run() counts the clock down only when it is set and then clears
     * it, so the clock stands still on every other screen.
     */
    public static boolean clockRunning = true;
    public static int lastScore = 0;
    public static int respawnSpeed = 0;
    public static int respawnOffset = 0;
    public static int savedTotal = 0;
    /**
     * Set when a life is lost. It makes the next gameplay frame reset the speed of all free balls,
     * and startLevel clears it.
     */
    public static boolean lifeLost = false;
    public static boolean forceRefresh = false;
    public static long launchTime = 0L;
    public static int speedSteps = 0;
    /**
     * Paddle width in pixels for each sizeIndex 0..4. A new paddle starts at index 2, which is 30
     * px.
     */
    public static int[] paddleWidths = {19, 22, 30, 35, 39};
    public static BitmapFont bossSprite;
    public static BitmapFont bossBeamSprite = null;
    /**
     * The boss and slot-machine stages share these fields. Positions are in 1/256 pixel, so bossX
     * 10240 is 40 px.
     */
    public static int bossX;
    public static int bossY;
    public static int bossReach;
    public static int bossDirX = 1;
    /**
     * Stage phase. -1 waits for the serve and 0 is movement. For the boss, 1 throws a caught ball,
     * 2 is defeat and 3 is the hit paddle; for the slot machine, 1 runs the lever, 2 pays a prize
     * and 3 is defeat.
     */
    public static int bossPhase;
    public static int bossTick;
    /**
     * Phase 2 of the boss clears this on every frame, so the boss stays hidden while it explodes.
     * In any other phase a hidden frame only turns drawing back on for the next frame.
     */
    public static boolean bossVisible;
    public static boolean bossScored;
    public static boolean bossInitialized = false;
    public static int bossFrame;
    public static BitmapFont slotBody = null;
    public static BitmapFont slotTop = null;
    public static BitmapFont slotHead = null;
    public static BitmapFont slotLever = null;
    public static BitmapFont slotReel = null;
    public static int slotAnimFrame;
    /**
     * Lever progress. Every third frame adds one; leverTick / 2 picks the lever frame, ticks 3..7
     * spin the reels, and tick 8 settles them and resets it to 0.
     */
    public static int leverTick;
    /**
     * Frame (0..3) shown on each of the three reels.
     */
    public static int[] reelSymbols;
    public static BitmapFont menuBackground = null;
    public static boolean menuVisible = true;
    public static boolean musicRunning = true;
    public BitmapFont bonusSprite;
    public int[] counters = new int[3];
    public static int effectCounter = 0;
    public static int selectedRow = 0;
    public static boolean premiumOwned = false;
    /**
     * Screen that message screen 38 moves to when a key is pressed.
     */
    public int afterMessageScreen = 0;
    /**
     * Screen that opened confirmation screen 40. Screen 40 returns to it, and screen 52 shows its
     * message and then returns to it as well.
     */
    public static int confirmReturn = 0;
    /**
     * -1 means no answer is pending. Screen 40 sets it to 0 when an answer is chosen, so on its
     * next pass the shop acts on yesSelected instead of asking again.
     */
    public int confirmState = -1;
    public String messageText = null;
    /**
     * Counts shop frames. The selection box is drawn white on every fifth frame and pink on the
     * rest.
     */
    public static long blinkCounter = 0L;
    public static boolean yesSelected = true;
    public static int shopWorld = 0;
    /**
     * Shop row: 0 is an extra life, 1 the premium item, and 2..51 the collectible of level
     * shopIndex - 2.
     */
    public static int shopIndex = 0;
    public static String[] itemNames;
    public static int shopPage = 0;
    public static boolean introSeen;
    public static boolean endingShown;
    public static boolean collectionNotice;
    public static int dialogOffset = 0;
    public static int savedWorld = 0;
    public static boolean storyActive = false;
    /**
     * Highest normal level (below 50) that has been started. startLevel raises it and saves;
     * banners for levels already passed are skipped on screen 33, and screen 49 derives its rank
     * from it.
     */
    public static int bestLevel = 0;
    public static String[] challengeTexts;
    /**
     * Which challenge was drawn, 0..2. On screen 42, 0 fails if a life was lost, 1 fails with
     * under 120 s left, and 2 fails if any spawned capsule was not caught.
     */
    public static int challengeIndex;
    /**
     * Money promised for the challenge. Screen 42 sets it to 0 when the challenge fails.
     */
    public static int challengeReward;
    /**
     * Capsules spawned minus capsules caught in this level; startLevel resets it to 0.
     */
    public static int activeCount = 0;
    /**
     * Set to 1 after loading. The title menu then has 9 - 1 - 1 = 7 reachable entries, and the
     * last visible one is acted on as entry 7.
     */
    public static int hiddenMenuItems = 0;
    public static int currentTrack = -1;
    public static Player[] players = new Player[25];
    public static int menuTick;
    public static int menuSelect;
    public static BitmapFont capsuleSprite;
    /**
     * Falling capsules, up to 20 per level. bulletCount entries are live, and removal moves the
     * last entry into the freed slot.
     */
    public static Bullet[] bullets;
    public static int bulletCount = 0;
    /**
     * Fourteen flags saved with progress. A caught capsule shows its name popup only while the
     * flag for its kind is false.
     */
    public static boolean[] levelUnlocked;
    public static BitmapFont[] debrisSprites;
    /**
     * Effect animators, created as 60 slots in startLevel. entityCount entries are live, and
     * finished ones are removed by swapping with the last.
     */
    public static Animator[] entities;
    public static BitmapFont guideSprite;
    /**
     * One collectible flag per normal level 0..49, so world w owns entries w*10 to w*10 + 9.
     */
    public static boolean[] collected;
    public static boolean[] partialNoticeShown;
    public static BitmapFont collectibleSprite;
    public static int collectibleY;
    public static BitmapFont mapSprite;
    public static int chanceRoll = 0;
    /**
     * Counts gameplay frames outside the boss stage. Every 129th frame, 64 is added to velX of
     * each ball the paddle is not holding, so that balls do not stay on a straight line for ever.
     */
    public static int driftTicks;
    public static int frameCounter;
    public static Level levelScreen;
    /**
     * Normal level last started (0..49), or 60..69. Special stages at 50 and above keep the
     * previous value, which the final banner and screen 27 rely on.
     */
    public static int currentLevel;
    public static boolean finalBannerShown = false;
    public static Track hero;
    public static Track opponent;
    /**
     * Opponent tuning indexed by difficulty 0..4: move step per frame, wait after each hero hit,
     * and the off-centre aim distance, all in 1/256 px except the delays, which are frames.
     */
    public static int[] opponentSpeeds = {512, 768, 768, 768, 1024};
    public static int[] opponentDelays = {8, 7, 7, 6, 6};
    public static int[] opponentOffsets = {512, 768, 1024, 1280, 1536};
    /**
     * Index 0..4 into the opponent tables. It is saved, practice duels use world 5 + difficulty,
     * and startLevel uses it as the palette in practice.
     */
    public static int difficulty = 0;
    public static boolean practiceMode = false;
    /**
     * Frames left before the opponent may move again; set from opponentDelays after each contact
     * between a ball and the hero.
     */
    public static int opponentDelay = 0;
    /**
     * Flipped on each hero contact. The opponent then aims the ball off one side of its paddle or
     * the other.
     */
    public static boolean aimLeft = true;
    public static int specialPrize = 0;
    public static boolean practiceStarted = false;
    public static boolean menuLock = false;
    public static int nextWorldIndex = 0;
    /**
     * Up to 9 balls, ballCount of them live. Special stages track index 0 as the rally ball.
     */
    public static Ball[] balls;
    public static int ballCount;
    /**
     * One bit per map slot. Bits 0 and 1 are set at the start, worlds unlock further bits as they
     * are finished, and the premium item sets bit 7.
     */
    public static int unlockMask = 0;
    /**
     * True when the hero's paddle touched ball 0 last, false after the opponent bounced it; the
     * paddle swap reads it.
     */
    public static boolean playerTouched;
    public Animator guideAnimator;
    public int guideX = 0;
    public int guideY = 0;
    public int guidePhase;
    public int guideDirX = 0;
    public int dirY = 0;
    public int guideTick = 0;
    /**
     * Side the paddle leaves on after a level: true means it is at or left of 88 px.
     */
    public static boolean exitLeft;
    /**
     * Ten best money totals in descending order, kept by recordScore and saved.
     */
    public static long[] highScores;
    public static boolean soundOn = true;
    public static boolean challengeShown = false;
    public static boolean challengeActive = false;
    /**
     * Level start sequence: 0 shows the intro panels, 1 waits for the launch with the clock
     * stopped, and 2 or more is play.
     */
    public static int introStep;
    /**
     * Screen a banner returns to when it closes. It is reset to GAMEPLAY after each banner.
     */
    public static int bannerReturn = 5;
    /**
     * Splits the level end over two frames. The first pass freezes the balls and may open a
     * collection banner; the next pass finishes the level.
     */
    public static boolean levelEndChecked = false;
    /**
     * While set, gameplay neither moves nor draws the balls. It is set at level end and cleared by
     * startLevel.
     */
    public static boolean freezeBalls = false;
    public static int lineCount;
    public static boolean helpShown = false;
    public static boolean retryFlag = false;
    public static long launchCount = 0L;
    /**
     * Banners closed since startLevel. The story banners test it for less than 1 and collection
     * notices for less than 2, so each shows once per level.
     */
    public static int bannersShown;
    public static int effectPeriod;
    public static String collectibleName;
    public static boolean barrierActive = false;
    public static boolean needsFullRedraw = true;
    /**
     * True once the ball has been launched in this level. It gates the flashes and the row timer
     * of the rising-rows stage.
     */
    public static boolean ballLaunched = false;
    /**
     * Used both as a wall-clock start time and, on screen 50, as a small frame counter. Code that
     * sets it to 0 selects the counter behaviour.
     */
    public static long stateTime;
    public static boolean doubledOnce = false;
    public static BitmapFont spareSprite = null;
    /**
     * Soft-key labels drawn by drawSoftKeys. An empty or blank string hides that label.
     */
    public static String leftLabel = "";
    public int lastColumn;
    public static String[] labels;
    public static boolean bonusPending;
    public static Player[] audioPlayers = new Player[25];
    /**
     * Glyph number (1-based) for each character code; initCharTable fills it and characters not in
     * the table stay 0.
     */
    public static int[] charIndex;
    public static int entityCount;
    public static int collectibleX;
    public static String bottomMessage = "";
    public static boolean powerUsed = false;
    public static boolean hasSave;
    public static boolean levelSpeedPending = true;
    public static int popupColor;
    /**
     * Keys held in the previous frame and no longer held; set by updateKeyState.
     */
    public static int releasedKeys = 0;
    /**
     * Keys currently down as built by the key callbacks. updateKeyState reads it once per frame.
     */
    public static int pendingKeys = 0;
    /**
     * Screen to come back to from the pause menu or after the app was hidden.
     */
    public static int savedScreen = 0;
    public static boolean levelDone = false;
    /**
     * Written from the platform callbacks and read in resumeDisplay; volatile, so the change is
     * seen across threads.
     */
    public static volatile boolean appPaused = false;
    public static boolean firstStart = true;
    public static boolean helpMode = false;
    public static int selection = 0;

    public static String[] helpTexts;
    public static int step = 1;
    public static boolean introDone = false;
    public static int[] values;
    public static String[] menuTexts;
    public static boolean testMode;
    public static int soundVolume = 1;
    public static boolean cheatMode = false;

    // Anzahl der Level und deren Laengen aus levels.dat
    public static int levelCount;
    public static int[] levelLengths;
    public static int[] levelIndex;
    public static int[][] levelData;

    /**
     * While above 1, renderFrame draws an extra marker sprite in the corner of gameplay frames.
     */
    public static int comboCount;

    /**
     * The previous menu option.
     */
    public static int previousOption = -2;

    // Tastenstatus
    public static int heldKeys = 0;
    /**
     * Keys released before any frame saw them as held. They stay in pendingKeys until the end of
     * the next frame, so a tap shorter than a frame still counts once.
     */
    public static int releasedPending = 0;

    /**
     * Start time of the previous loop pass; 0 means the clock has not run yet, and the first pass
     * then counts no time.
     */
    public static long lastLoopTime = 0L;
    public static long startTime = -1L;

    // Start of the current frame, the loop's pace value and the screen of the previous loop pass.
    public static long frameTime, fps = 5000L, lastScreen = -1L;
    public static boolean showFps = false;
    public long renderTick = 0L;

    // String fuer die Debugausgabe.
    public static String debugText = "";

    /**
     * Every frame is drawn into this 128x116 image by renderFrame and copied to the display by
     * paint, so no screen draws to the display directly.
     */
    public Image backBuffer = Image.createImage(128, 116);   // back buffer image
    public Graphics backGraphics = backBuffer.getGraphics(); // The back buffer graphics

    // Sounddaten aus s.dat
    public static byte[] soundData;
    // Unsere Hintergrundmusik
    public static Player player = null;
    /**
     * Set when playMusic starts a player. A non-looping request while that player is still running
     * leaves it alone.
     */
    static public boolean playerStarted = false;
    /**
     * Index of the sound now loaded into player; playSound reuses the player when the same index
     * comes again.
     */
    public static int currentSound = -1;

    /**
     * Last sound or music index posted by requestSound or requestMusic; -1 means none.
     * requestIsSound tells which kind of request it was.
     */
    public static int soundRequest = -1;
    public static boolean requestIsSound = true;
    public static int lastKeyPressed = 0;
	public static String[]	extraTexts;
	public static String[]	altTexts;
	public static int[]		intValues;
	public String			message					= null;
	public static int		fireCooldown			= 0;
	public static BitmapFont[]	spriteList;
	public static BitmapFont	explosionSprite;
	/**
	 * Five explosion animators sharing explosionSprite. initExplosions fills them and
	 * startExplosion restarts one by index.
	 */
	public static Animator[]	explosions					= new Animator[ 5 ];
	public static int		lastIndex;
	public int				frameCount3				= 0;
	/**
	 * Map slot sprites, loaded once by initSlots. drawMap picks image 0 (open), 1 (blink) or 2
	 * (locked) for each.
	 */
	public static BitmapFont[]	slotSprites;
	public static int		drawCount				= 0;
	public static int		stepCount				= 0;
	// status bar scrolling: 2 = holding, 1 = scrolling
	public static int		scrollState				= 2;
	/**
	 * Frames spent holding. After 15, scrolling starts.
	 */
	public static int		scrollTick				= 0;
	/**
	 * The two status-bar lines start 10 px apart and trade places on each scroll.
	 */
	public static int		titleLineY					= 0;
	public static int		infoLineY					= 10;


    public static int[] resourceOffsets = {0, 106, 212, 318, 424, 530, 628, 726, 910, 1008, 1135, 1228, 1321, 1414, 1507, 1600, 1688, 1772, 1856, 1939, 2023, 2107, 2191, 2440, 2524, 2624, 2943, 3181, 3410, 3711, 3985, 4214, 4452, 4771, 4942, 5028, 5114, 5200, 5286, 5372, 5458, 5555, 5639, 5747, 5868, 5997, 6087, 6179, 6271, 6363, 6455, 6547, 6645, 6675, 6699, 6795, 6862, 7018, 7042, 7080, 7099, 7261, 7280, 7319, 7331, 7343, 7377, 7389, 7407, 7425, 7461, 7479, 7509, 7869, 8229, 8481, 8511, 8577, 8643, 8709, 8775, 8841};
    public static String rightLabel = "";
    public static int animCounter = 0;
    /**
     * Four shades of the barrier, five line colours each. Render picks shade (animCounter >> 1) &
     * 3, so the shade changes every two frames.
     */
    public static int[][] barrierColors = {{0x000080, 0x0000C0, 0x4040FF, 0x0000C0, 0x000080}, {0x0000A0, 0x2020E0, 0x8080FF, 0x2020E0, 0x0000A0},
            {0x0000C0, 0x4040FF, 0xC0C0FF, 0x4040FF, 0x0000C0}, {0x0000A0, 0x2020E0, 0x8080FF, 0x2020E0, 0x0000A0}};
    /**
     * Velocity given to a ball the boss throws. It is chosen on tick 1 of the throw and applied on
     * tick 40.
     */
    public static int launchVelX = 0;
    public static int launchVelY = 0;
    /**
     * Latched when a new row is due in the rising-rows stage. The row waits until the ball is low
     * enough.
     */
    public static boolean rowPending = false;
    /**
     * Column of the special cell in the last pushed row; kept at least 2 columns from the previous
     * row's column.
     */
    public static int secondColumn = 0;
    // Title cheat codes: the message shown, its timer and the step reached in each code
    public static String cheatMessage = "";
    public static int cheatMessageTimer = 0;
    public static int unlockCheatStep = 0;
    public static int livesCheatStep = 0;
    /**
     * Lives taken per lost ball; the lives cheat sets it to 0.
     */
    public static int lifePenalty = 1;
    public static LoopThread loopThread = null;
    public static int bossFlag = 0;
    /**
     * Latched by needsRedraw during gameplay and cleared once the HUD is redrawn.
     */
    public static boolean boardDirty = false;
    /**
     * True while the world-title banner from the level start is open. The intro panel is not drawn
     * while it is set.
     */
    public static boolean introBanner = false;
    /**
     * Set when a life is lost in this level. It removes the 2000 end bonus and fails challenge 0.
     */
    public static boolean lifeLostInLevel = false;
    public static BitmapFont ballSprite = null;
    public static boolean fullHudRedraw = false;
    public static boolean menuAnimating = false;
    public static int menuScroll = 0;
    public static long menuDelay = 0;
    public static boolean resourcesLoaded = false;
    public static int previousScreen = 0;
    public static int difficultySetting = 0;
    public static int controlSetting = 0;

    // Draws a small directional arrow at (x, y) pointing the given direction, optionally colored.
    public static void drawArrow(Graphics graphics, int x, int y, int dir, int color) {
        // Magenta arrows (0xFF00FF) get a white outline. Any other colour, such as the green 65280
        // of banners and the map, gets a black one.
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
                result = new StringBuffer().append(result).append((char) ((c - 48) + 32)).toString();
            } else {
                result = new StringBuffer().append(result).append('+').toString();
            }
        }
        return result;
    }

    // Draws the top bar: a popup message, or the clock, money and lives; in special stages, the progress indicator.
    public static void drawHud(Graphics graphics, boolean showFull) {
        // Outside special stages, an active popup takes the whole 9 pixel top strip in place of the
        // clock, money and lives.
        if (popupTimer != 0 && popupText != null && !specialStage) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 128, 9);
            drawText(graphics, 0, 64, 2, popupText, 2);
            return;
        }
        // Earlier screens may leave a narrow clip, so the whole screen is opened before drawing.
        graphics.setClip(0, 0, 128, 116);
        fonts[0].imageIndex = 1;
        // The cast binds to timeBonus before the division. The starting 180000 ms gives 180
        // seconds, which is 3 minutes and 0 seconds.
        int totalSeconds = (int) timeBonus / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Example: 125 s left gives minutes 2 and seconds 5, so minTens 0, minOnes 2, secTens 0
        // and secOnes 5, and the clock reads "2:05".
        int minTens = (minutes / 10) % 10;
        int minOnes = minutes % 10;
        int secTens = (seconds / 10) % 10;
        int secOnes = seconds % 10;
        if (!specialStage) {
            // The full version writes labelled time and money lines at y 30 and 55; the normal
            // strip writes them along the top row.
            if (showFull) {
                hudDigitMode = false;
                String clock = "" + (minTens + minOnes) + ":" + secTens + secOnes;
                drawText(graphics, 0, 64, 30, texts[96] + clock, 2);
                drawText(graphics, 1, 64, 55, texts[97] + money, 2);
            } else {
                hudDigitMode = true;
                String clock = "" + (minTens + minOnes) + ":" + secTens + secOnes;
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                // With a bonus running, the clock moves up to y 1 and the countdown "x2: n" goes
                // under it, n running from 10 down to 0.
                if (bonusActive) {
                    drawText(graphics, 2, 108, 1, shiftChars(clock), 2);
                    drawText(graphics, 2, 108, 11, shiftChars("x2: " + (10 - bonusTicks)), 2);
                } else {
                    drawText(graphics, 2, 111, 0, shiftChars(clock), 2);
                }
                hudDigitMode = false;
                drawText(graphics, 1, 62, 0, "$" + money, 2);
            }
            hudDigitMode = true;
            // Lives are drawn at x 11, next to the life icon that buildBackground places at (1,
            // 1).
            drawText(graphics, 2, 11, 0, shiftChars("" + lives), 0);
            hudDigitMode = false;
            // Bonus ticks follow the wall clock, but only on frames that call drawHud, so the
            // countdown pauses with the HUD.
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
            lastMoney = money;
            lastLives = lives;
        } else if (world != 2) {
            hudDigitMode = true;
            if (world == 4 || world >= 5) {
                drawText(graphics, 2, 64, 0, shiftChars("" + hits + ":" + specialCounter), 2);
                hudDigitMode = false;
            } else {
                if (lifeSprite == null) {
                    lifeSprite = new BitmapFont();
                    lifeSprite.load(9, -1);
                }
                lifeSprite.imageIndex = 1;
                // Draws 10 - hits icons 10 pixels apart. With hits 3 that is 7 icons, at x
                // 3 to 63.
                for (int i = 0; i < 10 - hits; i++) {
                    lifeSprite.drawFrame(0, 3 + (i * 10), 1, 0);
                }
                lifeSprite.imageIndex = 0;
            }
            hudDigitMode = false;
            lastHits = hits;
            lastSpecialCounter = specialCounter;
        }
    }

    // Splits text into segments of at most `width` characters separated by '\' markers in the target buffer.
    public static void wrapText(String text, int width, int slot) {
        int line = 0;
        int length = text.length();
        messageBuffers[slot] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            for (int i = 0; i < width; i++) {
                // A marker already in the text starts a new count just after it, so a line never
                // runs over width after an earlier break.
                if (line + i < length && messageBuffers[slot].charAt(line + i) == '\\') {
                    line += i + 1;
                    i = 0;
                }
            }
            line += width;
            // The appended marker closes the last segment; drawWrappedLines only draws text that
            // ends in '\'.
            if (line >= length) {
                messageBuffers[slot].append('\\');
                done = 1;
            }
            if (done == 0) {
                if (messageBuffers[slot].charAt(line) == ' ') {
                    messageBuffers[slot].setCharAt(line, '\\');
                } else {
                    // Walks back to the nearest space, so a line breaks between words rather than
                    // inside one.
                    while (messageBuffers[slot].charAt(line) != ' ') {
                        line--;
                    }
                    messageBuffers[slot].setCharAt(line, '\\');
                }
            }
        }
    }

    /**
     * Draws each '\'-terminated segment with font 0, left-aligned, 8 px below the one before, on
     * BitmapFont.graphics. Text after the last '\' is not drawn, which is why wrapText always ends
     * the buffer with one.
     */
    public static void drawWrappedLines(String text, int x, int y) {
        int start = 0;
        int line = 0;
        for (int c = 0; c < text.length(); c++) {
            if (text.charAt(c) == '\\') {
                String piece = text.substring(start, c);
                start = c + 1;
                drawText(BitmapFont.graphics, 0, x, y + (line * 8), piece, 0);
                line++;
            }
        }
    }

    /**
     * Draws a framed box centred at x 64 with one line of text, or two when the text holds a '*'.
     * The width allows 4 px per character plus 10.
     */
    public void showMessage(String text) {
        int offset = 0;
        int split = text.indexOf(42);
        int width = (text.length() * 4) + 10;
        if (split != -1) {
            offset = 10;
            // With a '*', the width follows the longer part. "HELLO*WORLD!" has its split at 5,
            // which is not past half of 12, so the width is (12 - 5) * 4 + 10 = 38. The part
            // before the split is drawn at y 87 and the rest at 97.
            if (split > text.length() / 2) {
                width = (split * 4) + 10;
            } else {
                width = ((text.length() - split) * 4) + 10;
            }
        }
        messagesShown++;
        // The box is 15 px tall for one line and 25 px for two.
        drawFramedRect(BitmapFont.graphics, 64 - (width / 2), 82, width, 15 + offset);
        if (offset == 0) {
            drawText(BitmapFont.graphics, 0, 64, 87, text, 2);
        } else {
            drawText(BitmapFont.graphics, 0, 64, 87, text.substring(0, split), 2);
            drawText(BitmapFont.graphics, 0, 64, 97, text.substring(split + 1), 2);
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
        // Thirty side pieces 3 px apart run from y 37 to 124 on both edges, at x 0 and x 125.
        for (int i = 0; i < 30; i++) {
            dialog.drawFrame(2, 0, 37 + (i * 3), 0);
            dialog.drawFrame(2, 125, 37 + (i * 3), 0);
        }
        BitmapFont.graphics.setColor(0);
        BitmapFont.graphics.drawLine(1, 115, 127, 115);
    }

    /**
     * Wraps the money text only on the first frame after introShown was cleared, because wrapText
     * rebuilds the buffer from scratch; later frames redraw messageBuffers[6] as it is.
     */
    public void drawResultScreen() {
        drawBackground();
        drawText(BitmapFont.graphics, 1, 64, 42, texts[102], 2);
        if (!introShown) {
            wrapText(new StringBuffer().append(texts[103]).append(" $").append(money).append(".").toString(), 30, 6);
        }
        drawWrappedLines(new String(messageBuffers[6]), 6, 58);
        introShown = true;
    }

    /**
     * Same once-only wrapping as the result screen, using buffer 5, with the money below it in the
     * digit font.
     */
    public void drawEndScreen() {
        drawBackground();
        drawText(BitmapFont.graphics, 1, 64, 40, texts[104], 2);
        drawText(BitmapFont.graphics, 1, 64, 50, texts[200], 2);
        if (!introShown) {
            wrapText(texts[105], 30, 5);
        }
        // Set only around the font-2 draw, then cleared, so other text is drawn without it.
        digitFontMode = true;
        drawText(BitmapFont.graphics, 2, 64, 104, shiftChars("$" + money), 2);
        digitFontMode = false;
        fonts[0].imageIndex = 1;
        drawWrappedLines(new String(messageBuffers[5]), 8, 63);
        introShown = true;
    }

    // Draws the progress screen: which of the five stages were won and how many remain.
    public void drawScoreTable() {
        BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
        drawText(BitmapFont.graphics, 1, 64, 60, texts[107], 2);
        fonts[0].imageIndex = 1;
        drawText(BitmapFont.graphics, 0, 10, 82, "........... ...... ....... ... .....................", 0);
        // Starts at all five stages missing and counts one down for each world whose
        // fullNoticeShown flag is set, drawing that world's label over the dotted line.
        int remaining = 5;
        for (int i = 0; i < 5; i++) {
            if (fullNoticeShown[i]) {
                drawText(BitmapFont.graphics, 0, 10 + this.rowOffsets[i], 80, texts[76 + i], 0);
                remaining--;
            }
        }
        if (remaining != 0) {
            // texts[106] must hold a '*'. The second line stops one character before its end.
            int split = texts[106].indexOf("*");
            drawText(BitmapFont.graphics, 1, 64, 20, texts[106].substring(0, split), 2);
            drawText(BitmapFont.graphics, 1, 64, 30, texts[106].substring(split + 1, texts[106].length() - 1), 2);
        } else {
            drawText(BitmapFont.graphics, 1, 64, 30, texts[276], 2);
        }
        if (remaining != 0) {
            drawText(BitmapFont.graphics, 1, 64, 99, texts[108] + " " + remaining + " " + texts[109], 2);
        } else {
            drawText(BitmapFont.graphics, 1, 64, 99, texts[110], 2);
            // Only this screen sets allCleared, which lets screen 45 start the practice duels.
            allCleared = true;
        }
    }

    /**
     * Intro pages 0..3 picked by cursor, each wrapped into its own buffer. Any key other than back
     * turns the page forward; back turns it back.
     */
    public void drawMenu() {
        drawBackground();
        switch (cursor) {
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
            if ((keyFlags & 0x100000) != 0) {
                cursor--;
            } else {
                cursor++;
            }
            // Moving past the last page opens the map (21), and moving before the first returns to
            // the title menu (20). keyFlags is cleared, so the caller sees no key this frame.
            if (cursor == 4) {
                cursor = 0;
                menuCode = 21;
            } else if (cursor == -1) {
                cursor = lastCursor;
                menuCode = 20;
            }
            keyFlags = 0;
        }
    }

    /**
     * Shop header: life icon, lives and money in the digit font along the top row.
     */
    public static void drawHeader() {
        if (lifeSprite == null) {
            lifeSprite = new BitmapFont();
            lifeSprite.load(9, -1);
        }
        lifeSprite.drawFrame(0, 1, 1, 0);
        hudDigitMode = true;
        drawText(BitmapFont.graphics, 2, 11, 0, shiftChars("" + lives), 0);
        drawText(BitmapFont.graphics, 2, 64, 0, shiftChars("$" + money), 2);
        hudDigitMode = false;
    }

    public void drawBanner(Graphics graphics) {
        // Slides the preview left 10 px per frame and stops it exactly at 83.
        if (previewX > 83) {
            previewX -= 10;
            if (previewX < 83) {
                previewX = 83;
            }
        }
        int state = world;
        worldPreviewSprite = null;
        worldPreviewSprite = new BitmapFont();
        if (state > 4) {
            state = 4;
        }
        if (state < 0) {
            state = 0;
        }
        // World is clamped to 0..4 first, so the preview sprite is one of resources 10 to 14.
        worldPreviewSprite.load(10 + state, -1);
        lastWorld = world;
        worldPreviewSprite.drawFrame(0, previewX, 64, 0);
        graphics.setColor(5388717);
        graphics.fillRoundRect(2, bannerY - 4, 123, 54, 20, 20);
        graphics.setColor(16711925);
        graphics.drawRoundRect(2, bannerY - 4, 123, 54, 20, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(3, (bannerY - 4) + 1, 121, 52, 20, 20);
        graphics.setColor(12977379);
        graphics.drawRoundRect(4, (bannerY - 4) + 2, 119, 50, 19, 19);
        fonts[0].imageIndex = 0;
        // The text is wrapped and drawn only once the slide has finished.
        if (previewX <= 83) {
            wrapText(bannerLines[bannerIndex], 30, 4);
            drawWrappedLines(new String(messageBuffers[4]), 7, bannerY + 5);
        }
        fonts[0].imageIndex = 1;
    }

    /**
     * For each of 8 groups and each of 20 rows, stores a left and a right inset: a random 0..49,
     * plus 20 per group, plus the square of the distance from row 10. Row 10 of group 0 gets
     * 0..49, and row 0 of the same group gets 100..149, so each bar is widest in the middle.
     */
    public static void initBars() {
        int index = 0;
        for (int group = 0; group < 8; group++) {
            for (int step = 0; step < 20; step++) {
                int dist = step - 10;
                if (dist < 0) {
                    dist = -dist;
                }
                int sq = dist * dist;
                barPoints[index++] = Math.abs(random.nextInt() % 50) + (group * 20) + sq;
                barPoints[index++] = Math.abs(random.nextInt() % 50) + (group * 20) + sq;
            }
        }
    }

    /**
     * All bars share the rows y 40..59. Each later group has larger insets and a brighter colour,
     * and is drawn over the one before. shift widens both ends by 10 px per unit: left inset 30
     * with shift 2 gives x 10, and a row is drawn only while its left end stays left of its right
     * end.
     */
    public static void drawBars(int count, int shift) {
        int idx = 0;
        for (int bar = 0; bar < count; bar++) {
            bufferGraphics.setColor(barColors[bar]);
            for (int row = 0; row < 20; row++) {
                int left = barPoints[idx++] - (shift * 10);
                int right = 128 - barPoints[idx++] + (shift * 10);
                if (left < right) {
                    bufferGraphics.drawLine(left, 40 + row, right, 40 + row);
                }
            }
        }
    }

    /**
     * Steps 0..9 draw nothing, so the white fill from screen 10 stays. Step 10 clears to dark and
     * builds the bars. Steps 11..14 draw 2, 4, 6 and 8 bars with shift 7, 5, 3 and 1; steps 15..18
     * draw 2..8 bars with shift 2..8. Step 19 draws the logo, which stays until step 88.
     */
    public static void drawTransition() {
        if (effectPhase == 10) {
            bufferGraphics.setColor(0x3131);
            bufferGraphics.fillRect(0, 0, 128, 116);
        }
        if (effectPhase == 10) {
            initBars();
        }
        if (effectPhase >= 11 && effectPhase <= 19) {
            bufferGraphics.setColor(0x3131);
            bufferGraphics.fillRect(0, 38, 128, 40);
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
            bigSprite2.drawFrame(0, (128 - bigSprite2.getGlyphWidth()) / 2, (116 - bigSprite2.getGlyphHeight()) / 2, 0);
        }
    }

    /**
     * Boot screen: a dark backdrop, a band with up to five text lines, the logo, and a progress
     * bar. It points BitmapFont.graphics at this target before the logo is drawn.
     */
    public void drawLoadingScreen(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        graphics.setColor(1197638);
        graphics.fillRect(0, 37, 128, 54);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16750080);
        graphics.drawString("RECOMMENDED", 64, 10, Graphics.HCENTER | Graphics.TOP);
        for (int row = 0; row < 5; row++) {
            if (recommendedLines[row] != null) {
                graphics.drawString(recommendedLines[row], 64, 35 + (row * 9), Graphics.HCENTER | Graphics.TOP);
            }
        }
        graphics.setColor(16730112);
        graphics.drawString("Loading...", 64, 90, Graphics.HCENTER | Graphics.TOP);
        BitmapFont.graphics = graphics;
        bigSprite2.drawFrame(0, (128 - bigSprite2.getGlyphWidth()) / 2, (116 - bigSprite2.getGlyphHeight()) / 2, 0);
        graphics.setColor(16739121);
        graphics.drawRect(20, 107, 88, 3);
        graphics.setColor(0xFFFFFF);
        // The bar is 88 px at 100 percent; 50 percent fills (88 * 50) / 100 = 44 px.
        graphics.fillRect(21, 108, (88 * percent) / 100, 2);
    }


    /**
     * Draws and advances one frame of the screen named by menuCode into graphics, the back buffer,
     * then sleeps so that a pass lasts about 25 ms. A screen change set here takes effect on the
     * next call, and the paths that return early skip the sleep.
     */
    public void render(Graphics graphics) {
        // + binds before &, so the counter wraps through 0..255.
        animCounter = animCounter + 1 & 0xff;
        // The clamps keep money within the 7 digits the HUD shows and lives within 2 digits.
        if (money > 9999999L) {
            money = 9999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        // Start time of this frame, used for the pacing at the end.
        frameTime = System.currentTimeMillis();
        screens: switch (menuCode) {
            case GAMEPLAY:
                {
                    // The ++ runs only outside the boss stage, because && skips it there.
                    if ((world != 1 || !specialStage) && ++driftTicks > 128) {
                        for (int i = 0; i < ballCount; i++) {
                            if (hero != null && balls[i] != hero.ball) {
                                balls[i].velX += 64;
                            }
                        }
                        driftTicks = 0;
                    }
                    // When the score changes, after a lost life, or when forced, every free ball
                    // that is not held or attached goes back to baseSpeed, so speed follows the
                    // level and the caught speed capsules.
                    if (lastScore != Level.score || lifeLost || forceRefresh) {
                        lastScore = Level.score;
                        if (Level.score > Level.bestScore) {
                            Level.bestScore = Level.score;
                        }
                        for (int i = 0; i < ballCount; i++) {
                            if (balls[i] != hero.ball && !balls[i].attached && balls[i] != null) {
                                balls[i].speed = baseSpeed();
                            }
                        }
                    }
                    clockRunning = true;
                    frameCounter++;
                    // The labels are set while the intro panels are up; the back label is hidden
                    // in special stages.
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
                    clockRunning = true;
                    // Latched, so a change seen in this frame keeps the full redraw until the HUD
                    // code clears it.
                    if (!boardDirty) {
                        boardDirty = needsRedraw();
                    }
                    // The whole board is redrawn while the intro panel is up or when something
                    // marked it dirty; otherwise levelScreen.draw can limit itself to what changed.
                    levelScreen.draw(graphics, introStep == 0 || boardDirty);
                    if (barrierActive) {
                        // The barrier is five one-pixel lines at y 112..116 across the playfield.
                        int shade = animCounter >> 1 & 3;
                        for (int line = -2; line <= 2; line++) {
                            graphics.setColor(barrierColors[shade][line + 2]);
                            graphics.drawLine(8, 114 + line, 119, 114 + line);
                        }
                    }
                    // The first level of each normal world opens the world-title banner before
                    // play. startLevel resets bannersShown and screen 33 raises it on closing, so
                    // it shows once per level start.
                    if (currentLevel < 60 && !specialStage && currentLevel % 10 == 0 && bannersShown < 1) {
                        openBanner(2);
                        introBanner = true;
                        bannerLines[0] = texts[52 + world * 2];
                        bannerLines[1] = texts[52 + world * 2 + 1];
                        menuCode = 33;
                    }
                    // Flashes the board every effectPeriod frames once the ball is in play, while
                    // the level asks for it.
                    if (Level.flashEnabled && frameCounter % effectPeriod == 0 && ballLaunched) {
                        levelScreen.flash(17);
                    }
                    if (Level.refreshPending) {
                        levelScreen.applyRefresh();
                    }
                    // Popups count down one per frame. While Track.homing is on, an empty popup is
                    // refilled with texts[179] so the homing text stays up.
                    if (popupText != null && popupTimer != 0 || Track.homing) {
                        if (popupText == null || popupTimer == 0) {
                            popupText = texts[179];
                        }
                        popupTimer--;
                    }
                    // Intro panels before the level starts. Any key in the first frame of a press
                    // moves on, and each panel breaks out of the screen switch, so no play runs
                    // while one is shown.
                    if (introStep == 0 && !introBanner) {
                        fonts[0].imageIndex = 0;
                        rightLabel = texts[131];
                        if (specialStage) {
                            if (world > 4) {
                                // Example: difficulty 2 promises (2 + 1) * 10000 = 30000, which is
                                // paid when a practice duel is won.
                                specialPrize = (difficulty + 1) * 10000;
                                challengeActive = false;
                                drawFramedRect(graphics, 25, 40, 78, 48);
                                drawText(graphics, 1, 64, 45, texts[212], 2);
                                fonts[0].imageIndex = 1;
                                drawText(graphics, 0, 64, 70, new StringBuffer().append(texts[213]).append("$").append(specialPrize).toString(),
                                        2);
                                drawSoftKeys(graphics);
                                if (keyFlags != 0) {
                                    introStep++;
                                    challengeShown = false;
                                }
                                // This break leaves the whole screen switch, not just the if, so
                                // while this panel waits for a key the balls, paddle and level are
                                // not updated and the frame pacing at the end of render still
                                // runs.
                                break;
                            }
                            introStep++;
                            break;
                        }
                        drawHud(graphics, false);
                        if (!challengeShown) {
                            challengeActive = false;
                            drawFramedRect(graphics, 15, 40, 98, 48);
                            fonts[1].imageIndex = 1;
                            // Shows the free-play title or the world name at texts[25 + map slot],
                            // for example world 2 uses slot 4 and so texts[29]; then "level n"
                            // with n = currentLevel % 10 + 1, and the money.
                            drawText(graphics, 1, 64, 45, texts[Level.freePlay ? 233 : 25 + indexToSlot(world)], 2);
                            fonts[0].imageIndex = 1;
                            if (!Level.freePlay) {
                                drawText(graphics, 1, 64, 55,
                                        new StringBuffer().append(texts[35]).append(" ").append(currentLevel % 10 + 1).toString(), 2);
                            }
                            drawText(graphics, 1, 64, 73, new StringBuffer().append(texts[97]).append(money).toString(), 2);
                            rightLabel = texts[131];
                            drawSoftKeys(graphics);
                            if (keyFlags != 0) {
                                if (!specialStage) {
                                    // One level in three starts with a bonus challenge
                                    chanceRoll = Math.abs(random.nextInt() % 3);
                                    if (chanceRoll == 1) {
                                        challengeShown = true;
                                        challengeActive = true;
                                        if (challengeTexts == null) {
                                            challengeTexts = new String[3];
                                            challengeTexts[0] = texts[181];
                                            challengeTexts[1] = texts[182];
                                            challengeTexts[2] = texts[183];
                                        }
                                        // The challenge panel shows next frame, because
                                        // challengeShown now routes render to it.
                                        challengeIndex = Math.abs(random.nextInt() % 3);
                                        break;
                                    }
                                    // A roll of 0 or 2 starts play with no challenge, so
                                    // challengeActive stays false.
                                    introStep++;
                                    break;
                                }
                                introStep++;
                            }
                            break;
                        }
                        drawFramedRect(graphics, 20, 35, 88, 58);
                        fonts[0].imageIndex = 1;
                        fonts[1].imageIndex = 1;
                        drawText(graphics, 1, 64, 38, texts[184], 2);
                        // Example: currentLevel 12 in world 1 gives 500 + 100 * (12 + 10) = 2700.
                        challengeReward = 500 + 100 * (currentLevel + world * 10);
                        // The second line runs from just after the '*' (or from the start when
                        // there is none) up to the '!' appended here, which is then dropped.
                        String text = new StringBuffer().append(challengeTexts[challengeIndex]).append("!").toString();
                        int split = text.indexOf("*");
                        if (split != -1) {
                            drawText(graphics, 0, 64, 53, text.substring(0, split), 2);
                        }
                        drawText(graphics, 0, 64, 61, text.substring(split + 1, text.length() - 1), 2);
                        drawText(graphics, 1, 64, 70, texts[185], 2);
                        digitFontMode = true;
                        drawText(graphics, 2, 65, 80, shiftChars(new StringBuffer().append("$").append(challengeReward).toString()), 2);
                        digitFontMode = false;
                        rightLabel = texts[131];
                        drawSoftKeys(graphics);
                        if (keyFlags != 0) {
                            introStep++;
                            challengeShown = false;
                        }
                        break;
                    }
                    // Waiting for the launch. Gameplay set clockRunning earlier in this frame;
                    // clearing it here keeps the level clock still until the ball goes.
                    if (introStep == 1) {
                        fonts[0].imageIndex = 0;
                        drawText(graphics, 0, 64, 88, texts[36], 2);
                        clockRunning = false;
                        ballLaunched = false;
                        // The launch mask counts every launch in launchCount and posts sound
                        // request 4. It moves the intro on to step 2, where play begins.
                        if ((keyFlags & 0x80810) != 0) {
                            launchCount += 1L;
                            ballLaunched = true;
                            introStep++;
                            requestSound(4);
                        }
                    }
                    // The HUD is redrawn only when something it shows changed, or while a bonus
                    // countdown runs.
                    if (boardDirty || bonusActive) {
                        fullHudRedraw = true;
                        drawHud(graphics, false);
                        boardDirty = false;
                    }
                    if (ballLaunched) {
                        needsFullRedraw = true;
                    }
                    // The board scrolls one step per frame toward targetScrollY.
                    if (Level.scrollY != Level.targetScrollY) {
                        levelScreen.scrollStep();
                        playJingle(11, 1);
                    }
                    // Flag 0x2000 is added whenever the paddle is to be reset. While it is clear
                    // the player steers and fires; while it is set, a finished reset (phase 0)
                    // serves a new ball.
                    if ((hero.flags & 0x2000) == 0) {
                        // Steering needs exactly one of the two key groups: 0x404 (mask 4 or the 4
                        // key) calls accelerate(false) and 0x1008 (mask 8 or the 6 key)
                        // accelerate(true). Holding both does nothing.
                        if ((((heldKeys & 0x404) != 0 ? 1 : 0) ^ ((heldKeys & 0x1008) != 0 ? 1 : 0)) != 0) {
                            if ((heldKeys & 0x404) != 0) {
                                hero.accelerate(false);
                            }
                            if ((heldKeys & 0x1008) != 0) {
                                hero.accelerate(true);
                            }
                        }
                        // Fire or the 5 key, on the first frame of the press. launchTime keeps the
                        // first launch of the level, and a held ball is released.
                        if ((keyFlags & 0x810) != 0) {
                            if (launchTime == 0L) {
                                launchTime = System.currentTimeMillis();
                            }
                            ballLaunched = true;
                            Track.fireHeld = true;
                            hero.trySpawn();
                            if (hero.ball != null) {
                                playerTouched = true;
                                hero.release();
                            }
                        }
                    } else if (hero.phase == 0) {
                        if ((hero.flags & 0x2000) != 0) {
                            balls[ballCount] = new Ball(16384, 25088, baseSpeed() / 3, baseSpeed());
                            hero.ball = balls[ballCount++];
                        }
                        hero.flags = 1;
                        hero.pendingFlags = 1;
                        hero.posX = 16384;
                    }
                    // cursor is borrowed here to hold the paddle velocity from before
                    // hero.update(). Both paddle bounces and the opponent bounce pass half of it
                    // (cursor >> 1) as spin, so it must be read after this line and before cursor
                    // is reused by a screen change.
                    cursor = hero.velocity;
                    // The paddle moves before the capsules, the collectible and the balls, so they
                    // are all tested against this frame's paddle position.
                    hero.update();
                    updateBullets(true);
                    updateCollectible(graphics);
                    updateEntities();
                    levelScreen.update();
                    levelScreen.updateAnimations();
                    if (!freezeBalls) {
                        // Runs from the last ball down, because a lost ball is replaced by the
                        // last one and that one has then already had its turn.
                        for (int idx = ballCount - 1; idx >= 0; idx--) {
                            if (balls[idx] != hero.ball) {
                                balls[idx].update();
                                levelScreen.collide(balls[idx]);
                                // Latched once the ball's bottom passes 2 px above the paddle
                                // line, and cleared again only by a bounce.
                                balls[idx].passedPaddle |= balls[idx].posY + balls[idx].halfSize > hero.baseY - 512;
                                // Each contact flips aimLeft and holds the opponent still for
                                // opponentDelays[difficulty] frames.
                                if (balls[idx].intersects(hero)) {
                                    aimLeft = !aimLeft;
                                    opponentDelay = opponentDelays[difficulty];
                                    // A ball whose top is already below that line is neither
                                    // caught nor bounced.
                                    if (balls[idx].posY - balls[idx].halfSize > hero.baseY - 512) {
                                        if (!balls[idx].passedPaddle && balls[idx].velY > 0) {
                                            balls[idx].passedPaddle = true;
                                            balls[idx].velX = -balls[idx].velX;
                                        }
                                    } else if ((hero.flags & 2) != 0 && hero.ball == null && (pendingKeys & 0x800) == 0) {
                                        hero.ball = balls[idx];
                                        balls[idx].velX = balls[idx].posX - hero.posX;
                                        balls[idx].velY = 0;
                                    } else {
                                        balls[idx].passedPaddle = false;
                                        // The first argument grows with the distance from the
                                        // paddle centre. An offset of 2560 with speed 1024 and a
                                        // width of 7680 gives 2560 * 2 * 1024 / 7680 = 682.
                                        if (balls[idx].bounceOff((balls[idx].posX - hero.posX) * 2 * balls[idx].speed / hero.width, cursor >> 1, true)) {
                                            hero.dirty = true;
                                            if (idx == 0) {
                                                playerTouched = true;
                                            }
                                            hero.offset = -3;
                                            hero.step = 1;
                                        }
                                    }
                                }
                                if (balls[idx] != null) {
                                    balls[idx].draw(graphics);
                                }
                                // The barrier sits at 114 px (29184). It bounces one ball and is
                                // then gone.
                                if (barrierActive && balls[idx].posY + balls[idx].halfSize > 29184) {
                                    barrierActive = false;
                                    balls[idx].velY = -balls[idx].velY;
                                    balls[idx].posY = 29184 - balls[idx].halfSize;
                                }
                                if (balls[idx].posY - balls[idx].halfSize > 29696) {
                                    // In special stages losing ball 0 ends the rally. All other
                                    // balls are dropped, specialCounter counts the loss, and
                                    // render returns at once, which also skips the frame pacing at
                                    // the end of this method for this frame.
                                    if (specialStage && idx == 0) {
                                        for (int k = 1; k < ballCount; k++) {
                                            balls[k] = null;
                                        }
                                        ballCount = 0;
                                        specialCounter++;
                                        return;
                                    }
                                    // The last ball is gone: 1000 is taken if blocks remain (never
                                    // below 0), and the loop ends. The loss itself is handled
                                    // further down once ballCount is 0.
                                    if (--ballCount <= 0) {
                                        if (Level.blocksLeft > 0) {
                                            money -= 1000L;
                                        }
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                        break;
                                    }
                                    // Swap-remove: the last live ball takes the freed slot.
                                    balls[idx] = balls[ballCount];
                                    balls[ballCount] = null;
                                }
                            } else if (balls[idx].attached) {
                                balls[idx].draw(graphics);
                            } else {
                                // A held ball that is not attached is kept between the paddle
                                // ends. Example: size index 2 is 30 px, so the ball stays within
                                // 15 px (3840) of hero.posX.
                                int left = hero.posX - (paddleWidths[hero.sizeIndex] / 2 << 8);
                                int right = hero.posX + (paddleWidths[hero.sizeIndex] / 2 << 8);
                                if (left > balls[idx].posX) {
                                    balls[idx].posX = left;
                                }
                                if (right < balls[idx].posX) {
                                    balls[idx].posX = right;
                                }
                                balls[idx].draw(graphics);
                            }
                        }
                    }
                    stage: {
                        if (specialStage) {
                            // In special stages currentLevel still holds the last normal level, so
                            // 49 marks the bonus round after the final level, and its story banner
                            // shows once.
                            if (currentLevel == 49 && !finalBannerShown && !practiceMode) {
                                finalBannerShown = true;
                                openBanner(1);
                                bannerLines[0] = texts[75];
                                menuCode = 33;
                                bannerReturn = GAMEPLAY;
                                storyActive = true;
                            }
                            // 0 is the walker, 1 the boss, 2 rising rows, 3 the slot machine, 4
                            // adjusts difficulty; worlds 4 to 9 then share the duel code below,
                            // and any other world skips it.
                            switch (world) {
                                case 0:
                                    {
                                        // Guide stage: a walker moves across the board
                                        if (guideSprite == null) {
                                            guideSprite = new BitmapFont();
                                            guideSprite.load(33, 65);
                                        }
                                        // The walker starts at 12 px, 20 px (3072, 5120), heading
                                        // right and down, and waits in phase 0 for the serve.
                                        if (guideAnimator == null) {
                                            guideAnimator = new Animator(guideSprite);
                                            guideAnimator.play(0);
                                            guideTick = 0;
                                            this.guideX = 3072;
                                            guideY = 5120;
                                            guideDirX = 0;
                                            dirY = 0;
                                            guidePhase = 0;
                                        }
                                        // Drawn with the same 9 px and 14 px board offsets (2304,
                                        // 3584) that screen 50 adds to cell positions; phase 3
                                        // hides it while it explodes.
                                        if (guidePhase != 3) {
                                            guideAnimator.setPosition(this.guideX + 2304, guideY + 3584 - 256);
                                            guideAnimator.draw(0, 0, 0, true, false);
                                            guideSprite.drawFrame(guideAnimator.frame, (guideAnimator.x >> 8) + 13, guideAnimator.y >> 8, 1);
                                        }
                                        // Board cells are 10 px wide (2560) and 5 px tall (1280).
                                        int col = this.guideX / 2560;
                                        int row = guideY / 1280;
                                        // 0 waits for fire, 4 walks 2 px per frame, 1 fills a cell
                                        // after 10 frames when it stands on an empty tile, 2
                                        // flickers after a hit, and 3 explodes and ends the stage.
                                        switch (guidePhase) {
                                            case 0:
                                                if ((keyFlags & 0x810) != 0) {
                                                    guidePhase = 4;
                                                }
                                                break;
                                            case 1:
                                                guideAnimator.play(1);
                                                // frameCounter was reset when phase 1 began, so the
                                                // cell is written after 10 frames. At column 0 it
                                                // steps 4 px right instead.
                                                if (frameCounter >= 10) {
                                                    if (col - 1 >= 0) {
                                                        levelScreen.cells[col - 1][row - 4] = 1;
                                                    } else {
                                                        this.guideX += 1024;
                                                    }
                                                    Level.dirty = true;
                                                    guidePhase = 4;
                                                }
                                                break;
                                            case 2:
                                                // Toggles the sprite image every frame for about 18
                                                // frames, since a hit sets frameCounter to 2 and the
                                                // flicker ends at 20.
                                                guideAnimator.sprite.imageIndex = 1 - guideAnimator.sprite.imageIndex;
                                                if (frameCounter >= 20) {
                                                    guidePhase = 4;
                                                    guideAnimator.sprite.imageIndex = 0;
                                                }
                                                break;
                                            case 3:
                                                // Explosions restart on frames 4, 6, 8 and 10, and
                                                // each of those frames breaks out, so the ending
                                                // runs from frame 11 and returns through screen 50
                                                // with endType 1.
                                                if (frameCounter == 4) {
                                                    startExplosion(0, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 6) {
                                                    startExplosion(1, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 8) {
                                                    startExplosion(2, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter == 10) {
                                                    startExplosion(3, this.guideX + 2304, guideY + 3584);
                                                    break;
                                                }
                                                if (frameCounter >= 10) {
                                                    playJingle(1, 1);
                                                    cursor = 0;
                                                    if (!practiceStarted) {
                                                        money += 0L;
                                                    }
                                                    guideSprite = null;
                                                    guideAnimator = null;
                                                    System.gc();
                                                    clearExplosions();
                                                    guideAnimator = null;
                                                    guideSprite = null;
                                                    stateTime = 0L;
                                                    endType = 1;
                                                    menuCode = 50;
                                                }
                                                break;
                                            case 4:
                                                // A lost rally raises specialCounter and returns
                                                // early. The walker notices it here and sends the
                                                // player to the continue screen through 29.
                                                if (specialCounter > 0) {
                                                    playJingle(4, 1);
                                                    cursor = 0;
                                                    retryFlag = false;
                                                    menuCode = 29;
                                                    return;
                                                }
                                                guideAnimator.play(0);
                                                // Serpentine path: right to column 9, down to the
                                                // next row, then left to column 1, and so on. dirY
                                                // turns upward at row 19 and downward again at row
                                                // 4.
                                                if (guideDirX == 0) {
                                                    this.guideX += 512;
                                                } else if (guideDirX == 1) {
                                                    this.guideX -= 512;
                                                } else if (dirY == 0) {
                                                    guideY += 512;
                                                } else if (dirY == 1) {
                                                    guideY -= 512;
                                                }
                                                if (guideDirX == 2 && dirY == 1 && guideY == row * 1280) {
                                                    guideDirX = col == 1 ? 0 : 1;
                                                }
                                                if (guideDirX == 0 && col >= 9) {
                                                    guideDirX = 2;
                                                }
                                                if (guideDirX == 1 && col < 1) {
                                                    col++;
                                                    this.guideX += 1024;
                                                    guideDirX = 2;
                                                }
                                                if (guideDirX == 2 && dirY == 0 && row != guideY / 1280) {
                                                    guideDirX = col == 1 ? 0 : 1;
                                                }
                                                if (dirY == 0 && row + 1 >= 20) {
                                                    dirY = 1;
                                                }
                                                if (guideDirX < 2 && dirY == 1 && row == 4) {
                                                    dirY = 0;
                                                }
                                                // An empty tile under the walker starts phase 1,
                                                // which fills a cell and then resumes walking.
                                                if (levelScreen.tileAt(col, row) == 0) {
                                                    guidePhase = 1;
                                                    frameCounter = 0;
                                                }
                                                // With no ball left, the paddle is reset so a new
                                                // ball is served.
                                                if (ballCount == 0) {
                                                    hero.addFlag(8192);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The hit box is 27 px wide and 28 px tall (6912, 7168)
                                        // above the walker. Hits during the flicker or the
                                        // explosion do not count.
                                        if (levelScreen.ballInRect(balls[0], this.guideX - 3456, guideY - 7168, 6912, 7168) && guidePhase != 2 && guidePhase != 3) {
                                            hits++;
                                            if (hits >= 10) {
                                                guidePhase = 3;
                                                initExplosions();
                                                startExplosion(0, this.guideX + 2304, guideY + 3584);
                                            } else {
                                                guidePhase = 2;
                                            }
                                            // Restarts the phase timers: the flicker ends at 20,
                                            // and the explosions begin counting from here.
                                            frameCounter = 2;
                                        }
                                        frameCounter++;
                                        break stage;
                                    }
                                case 1:
                                    // Boss stage: the boss catches balls and fires a beam
                                    BitmapFont.graphics = graphics;
                                    // The boss is set up once, when its sprite is first loaded.
                                    // releaseResources must null bossSprite for the next boss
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
                                        bossFlag = 1;
                                        bossScored = false;
                                    }
                                    if (bossBeamSprite == null) {
                                        bossBeamSprite = new BitmapFont();
                                        bossBeamSprite.load(23, 64);
                                    }
                                    // The beam sits 23 px under the boss and bobs 2 px on even
                                    // ticks.
                                    if (bossVisible) {
                                        int beamY = (bossY >> 8) + 23;
                                        if ((bossTick & 1) == 0) {
                                            beamY += 2;
                                        }
                                        bossBeamSprite.drawFrame(0, bossX >> 8, beamY, 0);
                                        // bossFrame 0 and 1 use image 0, and 2 and 3 use images 1
                                        // and 2.
                                        bossSprite.imageIndex = bossFrame < 2 ? 0 : bossFrame - 1;
                                        bossSprite.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                    } else {
                                        bossVisible = true;
                                    }
                                    bossTick++;
                                    // Until fire is pressed, phase -1 keeps the hit count at 0 and
                                    // skips the rest of the stage.
                                    switch (bossPhase) {
                                        case -1:
                                            hits = 0;
                                            if ((keyFlags & 0x810) != 0) {
                                                bossPhase = 0;
                                            }
                                            break stage;
                                        case 0:
                                            // Alternates two frames while moving; bossFrame 2
                                            // marks a caught ball.
                                            if ((bossTick & 1) == 0) {
                                                bossFrame = 0;
                                            } else {
                                                bossFrame = 1;
                                            }
                                            bossBeamSprite.imageIndex = 0;
                                            // Moves 0.5 px across and 1 px vertically per frame,
                                            // turning at 98 px (25088) and at 40 px (10240).
                                            bossX += 128 * bossDirX;
                                            bossY += 256 * dirY;
                                            if (bossDirX == 1 && bossX >= 25088) {
                                                bossDirX = -1;
                                            } else if (bossDirX == -1 && bossX <= 10240) {
                                                bossDirX = 1;
                                            }
                                            // The vertical step direction flips on every frame
                                            // that bossY is at most 12800 (50 px).
                                            if (bossY <= 12800) {
                                                dirY = -dirY;
                                            }
                                            // With no ball left, the paddle is reset and the
                                            // player goes to the continue screen. clearSprites
                                            // nulls bossSprite, so the next visit sets the boss up
                                            // again.
                                            if (ballCount == 0) {
                                                hero.addFlag(8192);
                                                bossTick = 0;
                                                bossPhase = 3;
                                                clearSprites();
                                                cursor = 0;
                                                menuCode = 29;
                                            }
                                            // A free ball within bossReach, 30 px (7680) of the
                                            // boss, measured from a point 3 px into the ball, is
                                            // caught: it stops, becomes attached, and counts a
                                            // hit. The tenth hit starts the defeat with phase 2;
                                            // earlier hits start a throw with phase 1.
                                            if (balls[0] != hero.ball) {
                                                if (withinRadius(bossX, bossY, balls[0].posX + 768, balls[0].posY + 768, bossReach)) {
                                                    if (!balls[0].attached) {
                                                        bossFrame = 2;
                                                        bossBeamSprite.imageIndex = 1;
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].attached = true;
                                                        bossTick = 0;
                                                        hits++;
                                                        bossScored = true;
                                                        if (hits >= 10) {
                                                            hero.ball = balls[0];
                                                            bossPhase = 2;
                                                            initExplosions();
                                                            startExplosion(0, bossX, bossY);
                                                        } else {
                                                            bossPhase = 1;
                                                        }
                                                    }
                                                } else if (withinRadius(bossX, bossY, balls[0].posX + 768, balls[0].posY + 768, bossReach)) {
                                                    if (!balls[0].attached) {
                                                        balls[0].velX = 0;
                                                        balls[0].velY = 0;
                                                        balls[0].attached = true;
                                                        bossTick = 0;
                                                        bossScored = false;
                                                        bossPhase = 1;
                                                    }
                                                } else {
                                                    // The ball stays attached until it leaves bossReach,
                                                    // so the boss does not catch it again as soon as it
                                                    // is thrown.
                                                    balls[0].attached = false;
                                                }
                                            }
                                            break stage;
                                        case 1:
                                            if (bossTick == 1) {
                                                // On tick 1 the throw direction is picked:
                                                // down-left, straight down or down-right. 1086
                                                // squared twice is 2358792, close to 1535 squared
                                                // (2356225), so all three throws have nearly the
                                                // same speed.
                                                switch ((int) Math.abs(random.nextLong() % 3L)) {
                                                    case 0:
                                                        balls[0].posX = bossX - 4608;
                                                        balls[0].posY = bossY + 3072;
                                                        launchVelX = -1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    case 1:
                                                        balls[0].posX = bossX - 256;
                                                        balls[0].posY = bossY + 4608;
                                                        launchVelX = 0;
                                                        launchVelY = 1535;
                                                        break;
                                                    case 2:
                                                        balls[0].posX = bossX + 3584;
                                                        balls[0].posY = bossY + 3072;
                                                        launchVelX = 1086;
                                                        launchVelY = 1086;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Ticks 2..9 draw a glow that runs from red toward
                                            // white, with green and blue at tick × 25 (50..225).
                                            if (bossTick >= 2 && bossTick < 10) {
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
                                                    bossBeamSprite.imageIndex = 0;
                                                }
                                                graphics.setColor((bossTick - 10) * 25, 255, (bossTick - 10) * 25);
                                                graphics.setClip(9, 14, 110, 116);
                                                graphics.setClip(0, 0, 128, 116);
                                            }
                                            // Ticks 20..29 draw the beam, flashing white and red:
                                            // an 8 px wide column and two thick diagonals.
                                            // checkPaddleHit ends the rally if the paddle is under
                                            // any of them.
                                            if (bossTick >= 20 && bossTick < 30) {
                                                graphics.setColor(bossTick % 2 == 0 ? 16777215 : 16711680);
                                                graphics.setClip(9, 14, 110, 116);
                                                drawThickLine(graphics, -18, 12, -112, 106, 1);
                                                graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
                                                drawThickLine(graphics, 14, 12, 108, 106, -1);
                                                graphics.setClip(0, 0, 128, 116);
                                                checkPaddleHit();
                                            }
                                            // From tick 40 the ball leaves with the velocity
                                            // chosen on tick 1, and the boss moves again.
                                            if (bossTick >= 40) {
                                                balls[0].velX = launchVelX;
                                                balls[0].velY = launchVelY;
                                                bossPhase = 0;
                                            }
                                            balls[0].draw(graphics);
                                            break stage;
                                        case 2:
                                            // The defeated boss is hidden. Explosion stages 0 to 3
                                            // appear on ticks 3 to 6, and the stage then ends
                                            // through screen 50 with endType 1.
                                            bossVisible = false;
                                            if (bossTick == 3) {
                                                startExplosion(0, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 4) {
                                                startExplosion(1, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 5) {
                                                startExplosion(2, bossX, bossY);
                                                break stage;
                                            }
                                            if (bossTick == 6) {
                                                startExplosion(3, bossX, bossY);
                                                break stage;
                                            }
                                            // Ticks 5 and 6 broke out above, so this first runs on
                                            // tick 7.
                                            if (bossTick >= 5) {
                                                clearSprites();
                                                clearExplosions();
                                                endType = 1;
                                                stateTime = 0L;
                                                menuCode = 50;
                                            }
                                            break stage;
                                        case 3:
                                            // The paddle was hit by the beam. Five frames later
                                            // the stage goes to the continue screen with the intro
                                            // reset.
                                            if (bossTick == 5) {
                                                clearSprites();
                                                cursor = 0;
                                                menuCode = 29;
                                                introStep = 0;
                                            }
                                            break stage;
                                        default:
                                            break stage;
                                    }
                                case 2:
                                    // Rising rows stage: a new row is pushed in from the top
                                    if (introStep < 2 || specialCounter == 0) {
                                        // specialCounter is the number of frames between new rows
                                        // in this stage. It starts at 120 until the launch and
                                        // each pushed row takes 3 off. The set-up leaves 0, which
                                        // a launch on the stage's first frame would keep, and the
                                        // 40th row takes it to 0; both start it at 120 again, so
                                        // the modulo below never meets zero.
                                        specialCounter = 120;
                                    }
                                    // Due every specialCounter frames once the ball is in play.
                                    // Frame 2 also forces one, so the stage starts with a first
                                    // row. At 120 that is one row about every 3 s.
                                    if (!rowPending) {
                                        rowPending = (frameCounter + 2) % specialCounter == 0 && ballLaunched || frameCounter == 2;
                                    }
                                    // The row waits until the ball is below about 97 px (24910),
                                    // so the shifting rows never land on it.
                                    if (rowPending && balls[0].posY > 24910) {
                                        hits++;
                                        rowPending = false;
                                        specialCounter -= 3;
                                        // Every row moves down one, bottom first, so nothing is
                                        // overwritten before it is copied.
                                        for (int row = Level.rows - 1; row > 0; row--) {
                                            for (int col = 0; col < Level.columns; col++) {
                                                levelScreen.cells[col][row] = levelScreen.cells[col][row - 1];
                                                levelScreen.drops[col][row] = levelScreen.drops[col][row - 1];
                                            }
                                        }
                                        Level.dirty = true;
                                        Level.shiftCount++;
                                        // Rows 1 to 19 are full of cell 4. Every fourth has a cell
                                        // 9 with drop 4 at a random column, and each has one cell
                                        // 24 in a second column. Rows from the 20th on are empty.
                                        if (hits < 20) {
                                            for (int col = 0; col < Level.columns; col++) {
                                                levelScreen.cells[col][0] = 4;
                                                levelScreen.drops[col][0] = 0;
                                            }
                                            int previousColumn = this.lastColumn;
                                            this.lastColumn = (int) Math.abs(random.nextLong() % Level.columns);
                                            if (hits % 4 == 0) {
                                                levelScreen.cells[this.lastColumn][0] = 9;
                                                levelScreen.drops[this.lastColumn][0] = 4;
                                            }
                                            secondColumn = this.lastColumn;
                                            // The second column must differ from the new random
                                            // column and be at least 2 columns from the previous
                                            // row's column. Level.columns must allow such a
                                            // choice.
                                            while (secondColumn == this.lastColumn || Math.abs(secondColumn - previousColumn) < 2) {
                                                secondColumn = (int) Math.abs(random.nextLong() % Level.columns);
                                            }
                                            levelScreen.cells[secondColumn][0] = 24;
                                        } else {
                                            for (int col = 0; col < Level.columns; col++) {
                                                levelScreen.cells[col][0] = 0;
                                                levelScreen.drops[col][0] = 0;
                                            }
                                        }
                                        Level.dirty = true;
                                    }
                                    // The stage is lost when no ball is left, or when the cell in
                                    // column 0, three rows from the bottom, is filled: the paddle
                                    // resets, 10000 is taken (never below 0), and the continue
                                    // screen opens.
                                    rowCheck: {
                                        if (ballCount != 0) {
                                            if (levelScreen.cells[0][Level.rows - 1 - 2] == 0) {
                                                break rowCheck;
                                            }
                                        }
                                        hero.addFlag(8192);
                                        playJingle(4, 1);
                                        cursor = 0;
                                        retryFlag = false;
                                        menuCode = 8;
                                        money -= 10000L;
                                        if (money < 0L) {
                                            money = 0L;
                                        }
                                    }
                                    // After 20 rows the stage is won once the board, the capsules
                                    // and the pickup are all clear.
                                    if (hits >= 20) {
                                        if (Level.blocksLeft == 0 && bulletCount == 0 && collectibleY == -1) {
                                            playJingle(1, 1);
                                            money += 0L;
                                            cursor = 0;
                                            stateTime = 0L;
                                            endType = 1;
                                            menuCode = 50;
                                        }
                                    }
                                    break stage;
                                case 3:
                                    // Slot machine stage
                                    if (slotBody == null) {
                                        slotBody = new BitmapFont();
                                        slotBody.load(35, 66);
                                        hits = 0;
                                        bossFlag = 1;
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
                                    // The machine is drawn from the body up in phases -1 to 2 and
                                    // hidden in phase 3.
                                    if (bossPhase < 3) {
                                        slotBody.imageIndex = 0;
                                        slotBody.drawFrame(0, bossX >> 8, bossY >> 8, 0);
                                        slotTop.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 15 + 3, 0);
                                        slotHead.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 26 + 6, 0);
                                        slotBase.drawFrame(slotAnimFrame, bossX >> 8, (bossY >> 8) - 2 - 2, 0);
                                        // leverTick / 2 gives lever frames 0..4.
                                        slotLever.drawFrame(leverTick / 2, (bossX >> 8) + 24 - 6, (bossY >> 8) - 5 + 2, 0);
                                        slotReel.drawFrame(reelSymbols[0], (bossX >> 8) - 8, (bossY >> 8) + 2, 0);
                                        slotReel.drawFrame(reelSymbols[1], (bossX >> 8) - 1, (bossY >> 8) + 2, 0);
                                        slotReel.drawFrame(reelSymbols[2], (bossX >> 8) + 6, (bossY >> 8) + 2, 0);
                                    }
                                    bossTick++;
                                    switch (bossPhase) {
                                        case -1:
                                            // Phase -1 waits for fire, like the boss.
                                            if ((keyFlags & 0x810) != 0) {
                                                bossPhase = 0;
                                            }
                                            break;
                                        case 0:
                                            // Alternates the top, head and base frames every two
                                            // frames while moving 1 px per frame between 40 and 98
                                            // px.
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
                                            // The lever advances every third frame. While it is
                                            // between 3 and 7, each reel steps k + 1 symbols per
                                            // frame, modulo 4.
                                            if (bossTick % 3 == 0) {
                                                leverTick++;
                                            }
                                            if (leverTick > 2 && leverTick < 8) {
                                                for (int k = 0; k < 3; k++) {
                                                    reelSymbols[k] = (reelSymbols[k] + k + 1) % 4;
                                                }
                                                break;
                                            }
                                            // A roll of 0..99 settles the reels and drops three
                                            // capsules of a type: 10% type 7, 15% type 9, 25% type
                                            // 11, 25% type 5, 25% type 2. spawnItem gives them
                                            // kind type - 1.
                                            if (leverTick == 8) {
                                                int roll = Math.abs(random.nextInt() % 100);
                                                if (roll < 10) {
                                                    reelSymbols[0] = 2;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 2;
                                                    spawnWave(7);
                                                } else if (roll < 25) {
                                                    reelSymbols[0] = 2;
                                                    reelSymbols[1] = 2;
                                                    reelSymbols[2] = 2;
                                                    spawnWave(9);
                                                } else if (roll < 50) {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 0;
                                                    spawnWave(11);
                                                } else if (roll < 75) {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 0;
                                                    reelSymbols[2] = 2;
                                                    spawnWave(5);
                                                } else {
                                                    reelSymbols[0] = 0;
                                                    reelSymbols[1] = 2;
                                                    reelSymbols[2] = 0;
                                                    spawnWave(2);
                                                }
                                                leverTick = 0;
                                                bossPhase = 0;
                                            }
                                            break;
                                        case 2:
                                            // Phase 2 drops three type-12 capsules on its first
                                            // tick and blinks for 20 ticks before moving again.
                                            if (bossTick == 1) {
                                                spawnWave(12);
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
                                            if (bossTick == 3) {
                                                startExplosion(0, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 4) {
                                                startExplosion(1, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 5) {
                                                startExplosion(2, bossX, bossY);
                                                break;
                                            }
                                            if (bossTick == 6) {
                                                startExplosion(3, bossX, bossY);
                                                break;
                                            }
                                            // Ticks 5 and 6 broke out above, so the ending first
                                            // runs on tick 7.
                                            if (bossTick > 5) {
                                                playJingle(1, 1);
                                                cursor = 0;
                                                clearSprites();
                                                clearExplosions();
                                                if (!practiceStarted) {
                                                    money += 0L;
                                                }
                                                endType = 1;
                                                stateTime = 0L;
                                                menuCode = 50;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The hit box is 8448 by 11776 (33 by 46 px), shifted from the
                                    // machine position by the same board offsets the other stages
                                    // use. While the lever runs (phase 1) the ball passes unseen.
                                    if (bossPhase != 1 && levelScreen.ballInRect(balls[0], bossX - 4224 - 2304, bossY - 5888 - 3584, 8448, 11776)) {
                                        // With paddle flag 0x10 (homing) while homingTimer runs, a hit
                                        // outside phase 2 starts the prize phase instead of the
                                        // lever.
                                        if ((hero.flags & 0x10) != 0) {
                                            if (Track.homingTimer != 0 && bossPhase != 2) {
                                                if (hits >= 10) {
                                                    bossPhase = 3;
                                                    bossTick = 0;
                                                    initExplosions();
                                                    startExplosion(0, bossX, bossY);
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
                                        // Every hit counts, so the tenth always starts the defeat
                                        // here, even when the homing branch already chose phase 2.
                                        hits++;
                                        if (hits >= 10) {
                                            bossPhase = 3;
                                            bossTick = 0;
                                            initExplosions();
                                            startExplosion(0, bossX, bossY);
                                        }
                                    }
                                    // Losing the ball sends the player to the continue screen, and
                                    // the slot sprites are dropped so they are set up again.
                                    if (ballCount == 0) {
                                        cursor = 0;
                                        introStep = 0;
                                        clearSprites();
                                        menuCode = 29;
                                    }
                                    break stage;
                                case 4:
                                    // Example: leading 1 to 0 sets difficulty 3, and leading 3 to
                                    // 1 sets 4. While introStep is 1 it is forced to 3.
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
                                    // This break leaves only the world switch, so stage 4 and
                                    // worlds 5..9 go on to the duel code below.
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
                                // Once the opponent has finished resetting, a new ball is served
                                // from the centre, held by the hero's paddle.
                                if (opponent.phase == 0 && opponent.flags == 8192) {
                                    balls[ballCount] = new Ball(16384, 25088, baseSpeed() / 3, baseSpeed());
                                    hero.ball = balls[ballCount++];
                                    opponent.flags = opponent.pendingFlags = 1;
                                    opponent.posX = 16384;
                                }
                                opponent.update();
                                // After its delay the opponent steps opponentSpeeds[difficulty]
                                // toward a target offset from the ball by
                                // opponentOffsets[difficulty]. It stands still within 4 px (1024).
                                // At difficulty 0 it moves 2 px per frame and aims 2 px off
                                // centre.
                                if (opponentDelay <= 0) {
                                    if (opponent.flags != 8192) {
                                        int target = aimLeft ? opponent.posX - opponentOffsets[difficulty] : opponent.posX + opponentOffsets[difficulty];
                                        if (target - balls[0].posX > 1024) {
                                            opponent.posX += -opponentSpeeds[difficulty];
                                            opponent.velocity = -1;
                                        } else if (target - balls[0].posX < -1024) {
                                            opponent.posX += opponentSpeeds[difficulty];
                                            opponent.velocity = 1;
                                        }
                                    }
                                } else {
                                    opponentDelay--;
                                }
                                opponent.render(graphics, true);
                                // The opponent bounces the ball only while it rises. The angle
                                // uses the same offset formula as the hero's paddle, with
                                // hero.width as the divisor.
                                if (ballCount > 0 && balls[0].velY < 0 && balls[0].intersects(opponent)
                                        && balls[0].bounceOff((balls[0].posX - opponent.posX) * 2 * balls[0].speed / hero.width, cursor >> 1, false)) {
                                    playerTouched = false;
                                    opponent.dirty = true;
                                    opponent.offset = 3;
                                    opponent.step = -1;
                                }
                            }
                            // A ball whose top passes 16 px (4096) got past the opponent. The hero
                            // scores, the extra balls are dropped, the opponent resets, and render
                            // returns without pacing.
                            if (ballCount > 0 && balls[0].posY - balls[0].halfSize < 4096) {
                                for (int k = 1; k < ballCount; k++) {
                                    balls[k] = null;
                                }
                                ballCount = 0;
                                hits++;
                                opponent.addFlag(8192);
                                return;
                            }
                            if (ballCount == 0) {
                                playJingle(4, 1);
                                // If the opponent is the one resetting, the hero's paddle is only
                                // recentred; otherwise the hero's paddle resets and serves.
                                if (opponent.pendingFlags == 8192) {
                                    hero.posX = 16384;
                                } else {
                                    hero.addFlag(8192);
                                }
                            }
                            // Five points win. Outside practice the stage ends through screen 50.
                            // In practice each win moves to the next world with difficulty one
                            // higher, up to world 9, and pays specialPrize.
                            if (hits >= 5) {
                                cursor = 0;
                                if (!practiceStarted) {
                                    stateTime = 0L;
                                    playJingle(1, 1);
                                    endType = 1;
                                    levelCompleted = true;
                                    menuCode = 50;
                                } else {
                                    // Since difficulty rises with world, 50 + world names the same
                                    // level as the 55 + difficulty that startLevel uses when
                                    // menuSelect is 3.
                                    if (world < 9) {
                                        world++;
                                        difficulty++;
                                        startLevel(50 + world);
                                        menuCode = GAMEPLAY;
                                    } else {
                                        endType = 2;
                                        playJingle(1, 1);
                                        stateTime = 0L;
                                        levelCompleted = true;
                                        menuCode = 50;
                                    }
                                    money += specialPrize;
                                }
                                saveState();
                            } else if (specialCounter >= 5) {
                                cursor = 0;
                                retryFlag = false;
                                menuCode = 29;
                            }
                        }
                    }
                    hero.render(graphics, false);
                    // The level is clear when no blocks, bullets or pending item remain, outside
                    // special stages, and only once flashingCount is negative.
                    if (Level.blocksLeft == 0 && bulletCount == 0 && collectibleY == -1 && !specialStage) {
                        // Level.flashingCount must be negative before the end runs, so the board
                        // finishes its last effects first.
                        if (Level.flashingCount < 0) {
                            // Levels ending in 2, 4, 6 and 8 show a one-line story banner first.
                            // When it closes, bannersShown is 1 and the level end goes on.
                            if (currentLevel % 10 == 4 && bannersShown < 1) {
                                openBanner(1);
                                bannerLines[0] = texts[62 + world];
                                menuCode = 33;
                            } else if (currentLevel % 10 == 2 && bannersShown < 1) {
                                openBanner(1);
                                bannerLines[0] = texts[239 + world * 3];
                                menuCode = 33;
                            } else if (currentLevel % 10 == 6 && bannersShown < 1) {
                                openBanner(1);
                                bannerLines[0] = texts[239 + world * 3 + 1];
                                menuCode = 33;
                            } else if (currentLevel % 10 == 8 && bannersShown < 1) {
                                openBanner(1);
                                bannerLines[0] = texts[239 + world * 3 + 2];
                                menuCode = 33;
                            } else if (currentLevel < 50 && !levelEndChecked) {
                                freezeBalls = true;
                                levelEndChecked = true;
                                if (!specialStage && collected[currentLevel] && bannersShown < 2) {
                                    boolean allCollected = true;
                                    // True only when all ten collectibles of the world are owned.
                                    for (int k = 0; k < 10; k++) {
                                        allCollected &= collected[k + world * 10];
                                    }
                                    collectionNotice = true;
                                    if (allCollected) {
                                        if (!fullNoticeShown[world]) {
                                            // World 4 uses a plain message (screen 38) that
                                            // returns to gameplay; the others use a two-line
                                            // banner.
                                            if (world != 4) {
                                                openBanner(2);
                                                bannerLines[0] = texts[86 + world * 2];
                                                bannerLines[1] = texts[86 + world * 2 + 1];
                                                menuCode = 33;
                                                collectionNotice = true;
                                                fullNoticeShown[world] = true;
                                                saveState();
                                            } else {
                                                this.messageText = texts[86 + world * 2];
                                                afterMessageScreen = GAMEPLAY;
                                                menuCode = 38;
                                                fullNoticeShown[world] = true;
                                            }
                                        }
                                    } else if (!partialNoticeShown[world]) {
                                        openBanner(1);
                                        bannerLines[0] = texts[81 + world];
                                        menuCode = 33;
                                        collectionNotice = true;
                                        partialNoticeShown[world] = true;
                                        saveState();
                                    }
                                }
                            } else {
                                // The level is finished. There is a 2000 bonus if no life was
                                // lost, and the paddle runs to the nearer wall, the right one when
                                // it is past 22528 (88 px), then crosses and leaves on the other.
                                levelEndChecked = false;
                                stateTime = 0L;
                                playJingle(1, 1);
                                if (!lifeLostInLevel) {
                                    money += 2000L;
                                }
                                endType = 0;
                                menuCode = 50;
                                if (hero.posX > 22528) {
                                    exitLeft = false;
                                } else {
                                    exitLeft = true;
                                }
                                // Both shot rows are cleared (-1), so no shot is left for the next
                                // level.
                                for (int k = 0; k < 4; k++) {
                                    Track.leftShotY[k] = -1;
                                    Track.rightShotY[k] = -1;
                                }
                                stateTime = 0L;
                                leftLabel = " ";
                                rightLabel = " ";
                            }
                        }
                    }
                    // With no ball left and the paddle not already resetting, lifePenalty lives
                    // are lost if blocks remain (the second code on the title menu sets the
                    // penalty to 0). Power-ups, paddle size and shots are reset, and screen 51
                    // plays the loss.
                    if (ballCount == 0 && (hero.pendingFlags & 0x2000) == 0) {
                        playJingle(4, 1);
                        leftLabel = " ";
                        rightLabel = " ";
                        bulletCount = 0;
                        collectibleY = -1;
                        if (!specialStage) {
                            if (Level.blocksLeft != 0) {
                                // Only a loss with blocks left costs lives, and the speed state is
                                // reset for the respawn. Clearing the board with the last ball
                                // does not cost a life.
                                lives -= lifePenalty;
                                speedSteps = 0;
                                respawnSpeed = baseSpeed();
                                lifeLost = true;
                                respawnOffset = 768;
                                savedTotal = Level.score;
                                launchTime = 0L;
                                lifeLostInLevel = true;
                            }
                            popupText = null;
                            Track.homing = false;
                            // The paddle returns to size 2 (30 px), and the homing popup and bonus
                            // are dropped.
                            hero.sizeIndex = 2;
                            bonusActive = false;
                            bonusLevel = 1;
                            for (int k = 0; k < 4; k++) {
                                Track.leftShotY[k] = -1;
                                Track.rightShotY[k] = -1;
                            }
                            // Clears flags 2 and 8, set by capsule kinds 3 and 13, both now and as
                            // pending.
                            hero.flags &= ~2;
                            hero.flags &= ~8;
                            hero.pendingFlags &= ~2;
                            hero.pendingFlags &= ~8;
                            hero.addFlag(8192);
                            menuCode = 51;
                            ballLaunched = false;
                        }
                    }
                    // The left soft key (0x80000) opens the pause menu.
                    if ((keyFlags & 0x80000) != 0) {
                        setPauseScreen(true);
                    }
                    if ((keyFlags & 0x1000) != 0) {
                        helpShown = false;
                    }
                    break;
                }
            case 7:
                {
                    // confirmState goes back to -1 here, so quitting can ask again each time the
                    // pause menu is shown.
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    confirmState = -1;
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    for (int k = 0; k < entities.length; k++) {
                        if (entities[k] != null) {
                            entities[k].draw(graphics);
                        }
                    }
                    hero.render(graphics, false);
                    frameCounter++;
                    String suffix = "";
                    // Entry 1 shows the sound state after its label.
                    if (cursor == 1) {
                        suffix = soundOn ? texts[177] : texts[178];
                    }
                    fonts[1].imageIndex = 1;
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
                        // Back forces entry 0, so back resumes the game.
                        if ((keyFlags & 0x100000) != 0) {
                            cursor = 0;
                        }
                        System.gc();
                        switch (cursor) {
                            case 0:
                                {
                                    clockRunning = true;
                                    // heldKeys and keyFlags are cleared so the press that resumed
                                    // does not also act in play.
                                    setPauseScreen(false);
                                    heldKeys = 0;
                                    keyFlags = 0;
                                    drawHud(graphics, false);
                                    requestSound(4);
                                    break;
                                }
                            case 1:
                                soundOn = !soundOn;
                                break;
                            case 2:
                                // Back to the title with progress saved.
                                menuCode = 20;
                                saveState();
                                cursor = startMenu;
                                break;
                            case 3:
                                // Opens the quit confirmation, which returns here on no.
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    menuCode = 40;
                                    confirmReturn = 7;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if ((keyFlags & 0x100000) != 0) {
                        setPauseScreen(false);
                    }
                    System.gc();
                    break;
                }
            case 8:
            case 60:
                {
                    levelScreen.draw(graphics, true);
                    leftLabel = "";
                    rightLabel = texts[130];
                    drawFramedRect(graphics, 20, 35, 88, 58);
                    fonts[0].imageIndex = 1;
                    fonts[1].imageIndex = 0;
                    int textY = 42;
                    long fee;
                    // Normal levels charge up to 200000 for continuing, capped at the money held;
                    // special stages charge nothing.
                    if (!specialStage) {
                        fee = 200000L;
                        if (fee > money) {
                            fee = money;
                        }
                    } else {
                        fee = 0L;
                    }
                    // The HUD shows money as it would be after paying, then the real value is put
                    // back until a choice is made. With 150000 the fee is 150000 and the HUD shows
                    // $0.
                    money -= fee;
                    drawHud(graphics, false);
                    money += fee;
                    fonts[0].imageIndex = 0;
                    fonts[1].imageIndex = 0;
                    // Screen 60 shows the same choice without the explanation lines.
                    if (menuCode == 8) {
                        drawText(graphics, 0, 64, textY, texts[37], 2);
                        if (fee != 0L) {
                            drawText(graphics, 0, 64, textY + 12,
                                    new StringBuffer().append(texts[168]).append(" $").append(fee).toString(), 2);
                        }
                        drawText(graphics, 0, 64, textY + 20, texts[38], 2);
                    }
                    if (cursor == 0) {
                        drawText(graphics, 1, 44, textY + 35, texts[39], 0);
                    } else {
                        drawText(graphics, 0, 44, textY + 35 + 2, texts[154], 0);
                    }
                    if (cursor == 1) {
                        drawText(graphics, 1, 84, textY + 35, texts[40], 1);
                    } else {
                        drawText(graphics, 0, 84, textY + 35 + 2, texts[155], 1);
                    }
                    // Either direction group toggles between the two buttons.
                    if ((keyFlags & 0x404) != 0) {
                        playJingle(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    if ((keyFlags & 0x1008) != 0) {
                        playJingle(2, 1);
                        if (cursor == 1) {
                            cursor = 0;
                        } else {
                            cursor = 1;
                        }
                    }
                    // The fee is charged whichever button is chosen.
                    if ((keyFlags & 0x80810) != 0) {
                        money -= fee;
                        // Button 1 quits to the title and drops the stage sprites. Both choices
                        // give 10 lives again.
                        if (cursor == 1) {
                            menuCode = 20;
                            cursor = startMenu;
                            guideSprite = null;
                            clearSprites();
                            clearExplosions();
                            System.gc();
                            lives = 10;
                        } else {
                            lives = 10;
                            System.gc();
                            // Special stages reload from level 50 + world, normal levels from
                            // currentLevel.
                            if (specialStage) {
                                startLevel(50 + world);
                            } else {
                                startLevel(currentLevel);
                            }
                            menuCode = GAMEPLAY;
                        }
                        saveState();
                    }
                    break;
                }
            case 10:
                // Screen 10 runs once. It fills white, switches to 36 and falls through into 36 in
                // the same call, since there is no break.
                BitmapFont.graphics = graphics;
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
                menuCode = 36;
                lives = 10;
            case 36:
                // One step of the transition per frame. After step 88 the boot screen 1001
                // follows.
                effectPhase++;
                bufferGraphics = graphics;
                drawTransition();
                if (effectPhase > 88) {
                    menuCode = 1001;
                }
                break;
            case 13:
                leftLabel = " ";
                rightLabel = " ";
                try {
                    // One step per frame, so the progress bar is drawn between steps. A failing
                    // step steps cursor back one (catch below) and is retried next frame.
                    switch (cursor) {
                        case 0:
                            drawLoading(graphics, 5);
                            cursor++;
                            break;
                        case 1:
                            // Dropping the old effects before new sprites are made leaves room for
                            // them.
                            entities = null;
                            System.gc();
                            drawLoading(graphics, 20);
                            cursor++;
                            break;
                        case 2:
                            debrisSprites = new BitmapFont[6];
                            for (int k = 0; k < 6; k++) {
                                debrisSprites[k] = new BitmapFont();
                            }
                            drawLoading(graphics, 40);
                            cursor++;
                            break;
                        case 3:
                            {
                                // Only entry 5 of debrisSprites is loaded; it is the one the
                                // effects use.
                                debrisSprites[5].load(21, 62);
                                BitmapFont.glyphIndex = 0;
                                drawLoading(graphics, 60);
                                cursor++;
                                break;
                            }
                        case 4:
                            capsuleSprite = new BitmapFont();
                            capsuleSprite.load(19, 60);
                            mapSprite = new BitmapFont();
                            mapSprite.load(20, 61);
                            drawLoading(graphics, 80);
                            cursor++;
                            break;
                        case 5:
                            resourcesLoaded = true;
                            drawLoading(graphics, 100);
                            System.gc();
                            // Special stages load 50 + world and normal ones currentLevel; free
                            // play loads currentLevel as it is.
                            if (specialStage) {
                                startLevel(50 + world);
                            } else {
                                startLevel(currentLevel);
                            }
                            previousScreen = 13;
                            menuCode = GAMEPLAY;
                            cursor = 0;
                            saveState();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    if (cursor > 0) {
                        cursor--;
                    }
                }
                // Keys pressed during loading are dropped so they do not act on the first game
                // frame.
                pendingKeys = 0;
                keyFlags = 0;
                releasedKeys = 0;
                heldKeys = 0;
                break;
            case 14:
                {
                    levelScreen.draw(graphics, true);
                    drawHud(graphics, false);
                    fonts[0].imageIndex = 0;
                    // The collectible's frame is chosen when this level's collectible is owned
                    // outside free play.
                    if (collected[currentLevel] && !Level.freePlay) {
                        BitmapFont.glyphIndex = currentLevel % 10;
                    }
                    // The remaining time is converted into money over a few seconds
                    if (System.currentTimeMillis() - stateTime > 3000L && System.currentTimeMillis() - stateTime <= 7000L) {
                        if ((int) (System.currentTimeMillis() - stateTime) > 0) {
                            // From 3 to 7 s after stateTime, each frame turns 10 s into 100, and a
                            // rest under 10 s pays 10 per second. 45 s left gives 4 frames of
                            // +100, then +50.
                            if (timeBonus - 10000 >= 0L) {
                                timeBonus -= 10000;
                                money += 100L;
                            } else {
                                int seconds = (int) (timeBonus / 1000L);
                                money += 10 * seconds;
                                timeBonus = 0L;
                            }
                        } else {
                            timeBonus = 0L;
                        }
                    } else if (System.currentTimeMillis() - stateTime > 7000L) {
                        money += timeBonus / 10000L * 100L;
                        timeBonus = 0L;
                    }
                    // The panel grows to 100 px when the collectible line and sprite have to fit.
                    int panelHeight;
                    if (collected[currentLevel] && !Level.freePlay) {
                        panelHeight = 100;
                    } else {
                        panelHeight = 75;
                    }
                    drawFramedRect(graphics, 12, 15, 104, panelHeight);
                    fonts[0].imageIndex = 1;
                    fonts[1].imageIndex = 1;
                    drawText(graphics, 1, 64, 20, texts[120], 2);
                    // The no-life-lost line goes with the 2000 bonus paid at the end of the level.
                    if (!lifeLostInLevel) {
                        drawText(graphics, 1, 64, 40, texts[122], 2);
                    }
                    // A failed challenge was set to 0 on screen 42.
                    if (challengeReward == 0 && challengeActive) {
                        drawText(graphics, 1, 64, 64, texts[118], 2);
                    }
                    if (currentLevel <= 50) {
                        if (collected[currentLevel] && !Level.freePlay) {
                            drawText(graphics, 1, 64, 73, texts[123], 2);
                            drawText(graphics, 0, 64, 83, collectibleName, 2);
                            BitmapFont.graphics = graphics;
                            collectibleSprite.drawFrame(currentLevel % 10, 59, 92, 0);
                        } else if (!Level.freePlay) {
                            drawText(graphics, 1, 64, 75, texts[124], 2);
                        }
                    }
                    drawHud(graphics, true);
                    // A key pays what time is left at 10 per second and opens screen 53, which
                    // loads the next level.
                    if ((keyFlags & 0x80810) != 0) {
                        int seconds = (int) (timeBonus / 1000L);
                        money += 10 * seconds;
                        timeBonus = 0L;
                        drawLoading(graphics, 90);
                        menuCode = 53;
                        drawLoading(graphics, 50);
                    }
                    break;
                }
            case 20:
                {
                    confirmState = -1;
                    menuAnimating = false;
                    // Cheat codes entered on the title menu
                    if (keyFlags != 0) {
                        // The unlock code is *, #, 1, 3: each new key must be the next in order,
                        // and any other key starts over. Both codes begin with * and #, so both
                        // counters advance together on those two presses.
                        if ((keyFlags & 0x20000) != 0 && unlockCheatStep == 0) {
                            unlockCheatStep++;
                        } else if ((keyFlags & 0x40000) != 0 && unlockCheatStep == 1) {
                            unlockCheatStep++;
                        } else if ((keyFlags & 0x80) != 0 && unlockCheatStep == 2) {
                            unlockCheatStep++;
                        } else if ((keyFlags & 0x200) != 0 && unlockCheatStep == 3) {
                            unlockCheatStep++;
                        } else {
                            unlockCheatStep = 0;
                        }
                        if ((keyFlags & 0x20000) != 0 && livesCheatStep == 0) {
                            livesCheatStep++;
                        } else if ((keyFlags & 0x40000) != 0 && livesCheatStep == 1) {
                            livesCheatStep++;
                        } else if ((keyFlags & 0x2000) != 0 && livesCheatStep == 2) {
                            livesCheatStep++;
                        } else if ((keyFlags & 0x8000) != 0 && livesCheatStep == 3) {
                            livesCheatStep++;
                        } else {
                            livesCheatStep = 0;
                        }
                        // Completing it opens all eight map slots, marks all 50 collectibles
                        // owned, and clears allCleared, which drawScoreTable sets again only when
                        // all five full notices are on.
                        if (unlockCheatStep == 4) {
                            unlockMask = 255;
                            for (int k = 0; k < 50; k++) {
                                collected[k] = true;
                            }
                            cheatMessageTimer = 25;
                            allCleared = false;
                            cheatMessage = texts[128];
                        }
                        // The lives code is *, #, 7, 9. It sets lifePenalty to 0, so lost balls no
                        // longer cost lives.
                        if (livesCheatStep == 4) {
                            lifePenalty = 0;
                            cheatMessageTimer = 25;
                            cheatMessage = texts[129];
                        }
                    }
                    leftLabel = "";
                    rightLabel = texts[130];
                    menuScroll = 0;
                    // Loaded once, on first use; screen 47 draws it as well.
                    if (menuBackground == null) {
                        menuBackground = new BitmapFont();
                        menuBackground.load(42, -1);
                    }
                    BitmapFont.graphics = graphics;
                    menuBackground.drawFrame(0, 0, 0, 0);
                    // The arrows sit above and below the single entry shown at x 92.
                    drawArrow(graphics, 92, 74, 2, 16711935);
                    drawArrow(graphics, 92, 95, 1, 16711935);
                    // Entry 1 reads texts[1] while noGameStarted and texts[2] otherwise.
                    if (noGameStarted) {
                        menuLabels[1] = texts[1];
                    } else {
                        menuLabels[1] = texts[2];
                    }
                    // Only one entry is drawn, at y 80. With 7 entries, labelIndex is (cursor + 7)
                    // % 7, which is cursor itself.
                    for (int k = 0; k < 1; k++) {
                        int labelIndex = (cursor + k + 9 - hiddenMenuItems - 1) % (9 - hiddenMenuItems - 1);
                        if (k == 0) {
                            fonts[1].imageIndex = 1;
                        } else {
                            fonts[1].imageIndex = 0;
                        }
                        drawText(graphics, 1, 92, 85 + k * 10 - 10 + 5, menuLabels[labelIndex], 2);
                    }
                    // The cheat message shows for 25 frames.
                    if (cheatMessageTimer > 0) {
                        drawText(graphics, 1, 64, 58, new StringBuffer().append("Cheat activated: ").append(cheatMessage).toString(), 2);
                        cheatMessageTimer--;
                    }
                    if (menuNavigate(9 - hiddenMenuItems - 1)) {
                        // Entry 6 is shown with menuLabels[6] but acted on as 7, the exit
                        // confirmation.
                        if (hiddenMenuItems != 0 && cursor > 5) {
                            cursor++;
                        }
                        if ((keyFlags & 0x100000) != 0) {
                            cursor = 0;
                        } else {
                            cheatMessageTimer = 0;
                            // While noGameStarted, entry 1 acts as entry 0.
                            if (cursor == 1 && noGameStarted) {
                                cursor = 0;
                            }
                            // 0 new game, 1 continue, 2 options (47), 3 help (23), 4 screen 24, 5
                            // result screen (43), 7 exit.
                            switch (cursor) {
                                case 0:
                                    menuBackground = null;
                                    cursor = 0;
                                    specialStage = false;
                                    Level.freePlay = false;
                                    menuTick = -1;
                                    // The intro screen is shown only before the first game, and
                                    // introSeen is saved so it is not shown again.
                                    if (!introSeen) {
                                        // Before the first game, the four intro pages (34) come
                                        // first and introSeen is saved; afterwards a new game goes
                                        // straight to the map.
                                        soundVolume = 100;
                                        bannerY = 1;
                                        rightLabel = texts[131];
                                        leftLabel = texts[125];
                                        introShown = false;
                                        menuCode = 34;
                                        introSeen = true;
                                        saveState();
                                    } else {
                                        menuCode = 21;
                                    }
                                    // Each new game resets the clock to 3 minutes and bonusLevel
                                    // to 1.
                                    timeBonus = 180000L;
                                    bonusLevel = 1;
                                    break;
                                case 1:
                                    continueGame();
                                    break;
                                case 2:
                                    cursor = 0;
                                    menuCode = 47;
                                    break;
                                case 3:
                                    // Help and screen 24 use palette 0 with the life icon, which
                                    // those screens cover in the corner.
                                    backgroundImage = buildBackground(5, true);
                                    menuCode = 23;
                                    cursor = 0;
                                    break;
                                case 4:
                                    backgroundImage = buildBackground(5, true);
                                    menuCode = 24;
                                    cursor = 0;
                                    break;
                                case 5:
                                    // introShown is cleared so the result text is wrapped once
                                    // more.
                                    introShown = false;
                                    savedScore = money;
                                    menuCode = 43;
                                    break;
                                case 7:
                                    if (confirmState == -1) {
                                        yesSelected = false;
                                        menuCode = 40;
                                        confirmReturn = 20;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        keyFlags = 0;
                    }
                    break;
                }
            case 21:
                {
                    menuDelay = 2000L;
                    fonts[1].imageIndex = 1;
                    fonts[0].imageIndex = 1;
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    // menuTick drives the blinking of the selected slot.
                    menuTick++;
                    // Slots wrap: before 0 comes 7, after 7 comes 0.
                    if (menuSelect < 0) {
                        menuSelect = 7;
                    } else if (menuSelect > 7) {
                        menuSelect = 0;
                    }
                    // The map is drawn before the status bar. drawStatusBar writes world for world
                    // slots, and the select code below reads it.
                    drawMap(graphics, menuTick);
                    // setColor uses only the low 24 bits, so this is black, the fill drawStatusBar
                    // uses.
                    graphics.setColor(-16777216);
                    drawStatusBar(graphics);
                    if ((keyFlags & 0x80810) != 0) {
                        // Select does nothing on a locked slot.
                        if ((unlockMask & 1 << menuSelect) != 0) {
                            // Slot 1 opens the shop through screen 37, which loads its sprites.
                            if (menuSelect == 1) {
                                collectibleSprite = null;
                                collectibleSprite = new BitmapFont();
                                collectibleSprite.load(46, 76);
                                if (bonusSprite == null) {
                                    bonusSprite = new BitmapFont();
                                    bonusSprite.load(26, -1);
                                }
                                menuCode = 37;
                                menuVisible = true;
                                musicRunning = false;
                                backgroundImage = buildBackground(5, false);
                                break;
                            }
                            // Slot 7 is free play: loading screen 13 with freePlay set, replaying
                            // currentLevel.
                            if (menuSelect == 7) {
                                cursor = 0;
                                menuLock = false;
                                levelCompleted = false;
                                Level.freePlay = true;
                                practiceStarted = false;
                                specialStage = false;
                                menuCode = 13;
                                break;
                            }
                            // Slot 3 opens the practice overview (45) with practiceMode set.
                            if (menuSelect == 3) {
                                System.gc();
                                menuLock = false;
                                releaseResources();
                                backgroundImage = buildBackground(5, false);
                                menuCode = 45;
                                practiceMode = true;
                                break;
                            }
                            // A world slot: currentLevel becomes that world's first level, with
                            // world just set by drawStatusBar, and screen 49 shows the world
                            // first.
                            playJingle(5, 1);
                            practiceMode = false;
                            cursor = 0;
                            practiceStarted = false;
                            specialStage = false;
                            Level.freePlay = false;
                            currentLevel = world * 10;
                            backgroundImage = null;
                            worldPreviewSprite = null;
                            menuCode = 49;
                            menuLock = false;
                            // Level 40 costs 1000000 unless bestLevel is already 40. With less
                            // money a message returns to the map; with 1200000 the fee leaves
                            // 200000 and the message leads to screen 49.
                            if (currentLevel == 40 && bestLevel < 40) {
                                if (money < 1000000L) {
                                    this.messageText = texts[238];
                                    afterMessageScreen = 21;
                                    menuLock = true;
                                    menuCode = 38;
                                    break;
                                }
                                money -= 1000000L;
                                leftLabel = " ";
                                this.messageText = new StringBuffer().append(texts[168]).append(" $1000000").toString();
                                afterMessageScreen = 49;
                                menuCode = 38;
                                bestLevel = 40;
                                worldFivePaid = true;
                                menuLock = false;
                            }
                        }
                        break;
                    }
                    // 0x4406 selects the next slot and 0x1109 the previous one; back returns to
                    // the title.
                    if ((keyFlags & 0x4406) != 0) {
                        playJingle(2, 1);
                        menuSelect++;
                    }
                    if ((keyFlags & 0x1109) != 0) {
                        playJingle(2, 1);
                        menuSelect--;
                    }
                    if ((keyFlags & 0x100000) != 0) {
                        playJingle(5, 1);
                        menuCode = 20;
                        cursor = startMenu;
                    }
                    break;
                }
            case 23:
                fonts[0].imageIndex = 1;
                // previousOption in 0..1 reopens that help page once and is then set to -2.
                if (previousOption >= 0 && previousOption <= 1) {
                    cursor = previousOption;
                    previousOption = -2;
                }
                // The back label shows on later pages and texts[204] on the first; forward shows
                // texts[204] on the last page.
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
                // buildBackground with the life icon drew it at (1, 1); this covers the icon with
                // the background colour.
                graphics.fillRect(0, 0, 10, 9);
                switch (cursor) {
                    case 0:
                        drawText(graphics, 1, 64, 13, texts[7], 2);
                        drawWrappedText(graphics, 205, 30, 10);
                        drawWrappedText(graphics, 221, 60, 10);
                        break;
                    case 1:
                        drawWrappedText(graphics, 222, 25, 10);
                        break;
                    default:
                        break;
                }
                // Back turns a page back and select turns it forward. Going past either end
                // returns to the title with its last entry.
                if (keyFlags != 0) {
                    if ((keyFlags & 0x100000) != 0) {
                        cursor--;
                    } else if ((keyFlags & 0x80810) != 0) {
                        cursor++;
                    }
                    if (cursor <= -1 || cursor >= 2) {
                        cursor = lastCursor;
                        menuCode = 20;
                        keyFlags = 0;
                    }
                    keyFlags = 0;
                }
                break;
            case 24:
                BitmapFont.graphics = graphics;
                if (previousOption >= 0 && previousOption <= 4) {
                    cursor = previousOption;
                    previousOption = -2;
                }
                if (cursor > 0) {
                    leftLabel = texts[125];
                } else {
                    leftLabel = texts[204];
                }
                fonts[0].imageIndex = 1;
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
                        // The version comes from the standard MIDlet-Version application property.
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
                if (keyFlags != 0) {
                    if ((keyFlags & 0x100000) != 0) {
                        cursor--;
                    } else if ((keyFlags & 0x80810) != 0) {
                        cursor++;
                    }
                    // Stays unless cursor passed either end (5 or -1); then it returns to the
                    // title.
                    if (cursor != 5 && cursor != -1) {
                        break;
                    }
                    cursor = lastCursor;
                    menuCode = 20;
                    keyFlags = 0;
                }
                break;
            case 27:
                levelScreen.draw(graphics, true);
                rightLabel = texts[131];
                // Finishing world 4 doubles money once; doubledOnce keeps later frames from
                // doubling it again.
                if (world == 4 && !doubledOnce) {
                    money *= 2L;
                    doubledOnce = true;
                }
                drawText(graphics, 1, 64, 64, texts[189], 2);
                if ((keyFlags & 0x80810) != 0) {
                    // The slot unlocked next is the map slot of world + 1 (2, 4, 5, 6), or 7 after
                    // world 4.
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
                    // Finishing world 1 also opens slot 3, the practice overview.
                    if (nextBit == 4) {
                        unlockMask |= 8;
                    }
                    // A locked next slot is opened with a story banner that returns to screen 28;
                    // world 4 leads to the ending screen 44 instead.
                    if ((unlockMask & 1 << nextBit) == 0) {
                        if (world < 4) {
                            openBanner(2);
                            bannerLines[0] = texts[67 + world * 2];
                            bannerLines[1] = texts[67 + world * 2 + 1];
                            bannerReturn = 28;
                            storyActive = true;
                            unlockMask |= 1 << nextBit;
                        } else {
                            introShown = false;
                            endingShown = false;
                            menuCode = 44;
                        }
                    } else if (world == 3 && !worldFivePaid) {
                        menuCode = 21;
                        currentLevel++;
                        menuSelect = 6;
                    } else if (world < 4) {
                        specialStage = false;
                        Level.freePlay = false;
                        startLevel(currentLevel + 1);
                        menuCode = GAMEPLAY;
                        world++;
                    } else {
                        menuCode = 44;
                    }
                    saveState();
                }
                break;
            case 28:
                System.gc();
                leftLabel = " ";
                levelScreen.draw(graphics, true);
                drawFramedRect(graphics, 12, 45, 104, 38);
                drawText(graphics, 1, 64, 50, texts[191], 2);
                drawText(graphics, 1, 64, 65, texts[25 + indexToSlot(world + 1)], 2);
                menuLock = true;
                // The map opens with the next world's slot selected.
                nextWorldIndex = indexToSlot(world + 1);
                menuSelect = nextWorldIndex;
                if ((keyFlags & 0x80810) != 0) {
                    playJingle(5, 1);
                    // currentLevel is set to the first level of the world after the increment, e.g.
                    // from world 2 it becomes 30.
                    currentLevel = world * 10;
                    specialStage = false;
                    world++;
                    currentLevel = world * 10;
                    Level.freePlay = false;
                    // Level objects are dropped and the map sprites are loaded before the map
                    // opens.
                    releaseResources();
                    initSlots();
                    menuCode = 21;
                    saveState();
                }
                break;
            case 29:
                leftLabel = "";
                rightLabel = "";
                // Passes through to the continue screen, with the level intro reset for a retry.
                menuCode = 8;
                introStep = 0;
                break;
            case 33:
                {
                    // highestWorld is the highest world whose map slot is open. currentWorld is
                    // the world of currentLevel.
                    int currentWorld = currentLevel / 10;
                    int highestWorld = 0;
                    for (int w = 0; w < 5; w++) {
                        int bit = indexToSlot(w);
                        if ((unlockMask & 1 << bit) != 0) {
                            highestWorld = w;
                        }
                    }
                    // Outside collection notices, banners for levels already passed are skipped,
                    // and free play always skips them. Only first levels of a world (currentLevel %
                    // 10 == 0) still show a one-line world title.
                    if ((!collectionNotice || Level.freePlay) && (highestWorld > currentWorld && bestLevel != currentLevel || highestWorld == currentWorld && bestLevel > currentLevel || Level.freePlay)) {
                        if (currentLevel % 10 != 0 || Level.freePlay) {
                            menuCode = bannerReturn;
                            introBanner = false;
                            bannerReturn = GAMEPLAY;
                            bannerIndex += 2;
                            bannersShown++;
                            return;
                        }
                        // A passed first level still shows one line, the world title texts[214 +
                        // world].
                        lineCount = 1;
                        bannerLines[0] = new String(texts[214 + currentLevel / 10]);
                    }
                    levelScreen.draw(graphics, true);
                    // The HUD is drawn only when the banner returns to gameplay.
                    if (bannerReturn == GAMEPLAY) {
                        drawHud(graphics, false);
                    }
                    leftLabel = texts[167];
                    rightLabel = texts[230];
                    // A '*' splits the page in two: the part after it moves to the next page and
                    // lineCount grows, capped at 3 pages.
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
                    // The arrows show that further pages exist below or above.
                    if (bannerIndex != lineCount - 1) {
                        drawArrow(graphics, 64, bannerY + 50 - 3, 1, 65280);
                    }
                    if (bannerIndex != 0) {
                        drawArrow(graphics, 64, bannerY, 2, 65280);
                    }
                    int skip = 0;
                    // Ten frames after opening, 0x500a turns forward and 0x505 back, so the key
                    // that opened the banner cannot skip it.
                    if (frameCounter >= 10 && (keyFlags & 0x500a) != 0 && bannerIndex < lineCount - 1) {
                        bannerIndex++;
                    }
                    if (frameCounter >= 10 && (keyFlags & 0x505) != 0 && bannerIndex > 0) {
                        bannerIndex--;
                    }
                    if (frameCounter >= 10 && (keyFlags & 0x100000) != 0) {
                        bannerIndex = lineCount - 1;
                        skip = 1;
                    }
                    // Select goes forward, and back jumps past the last page. Past the last page
                    // the banner closes and returns to bannerReturn.
                    if (frameCounter >= 10 && (keyFlags & 0x80810) != 0 || skip != 0) {
                        bannerIndex++;
                        if (bannerIndex == lineCount) {
                            bannersShown++;
                            storyActive = false;
                            introBanner = false;
                            // Seeing the banner counts as reaching this level in the highest
                            // world, so later visits skip it.
                            if (highestWorld == currentWorld && currentLevel > bestLevel) {
                                bestLevel = currentLevel;
                                saveState();
                            }
                            if (collectionNotice) {
                                collectionNotice = false;
                            }
                            menuCode = bannerReturn;
                            // Closing a banner in special stage world 2 charges 250000, or all the
                            // money if less: 100000 is paid in full and leaves 0.
                            if (specialStage && world == 2) {
                                menuCode = 38;
                                int fee = 250000;
                                if (money >= fee) {
                                    this.messageText = new StringBuffer().append(texts[168]).append(" $").append(fee).append(" !")
                                            .toString();
                                    money -= fee;
                                } else {
                                    this.messageText = new StringBuffer().append(texts[168]).append(" $").append(money).append(" !")
                                            .toString();
                                    money = 0L;
                                }
                                afterMessageScreen = bannerReturn;
                            }
                            bannerReturn = GAMEPLAY;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 34:
                drawMenu();
                if ((keyFlags & 0x80810) != 0) {
                    menuCode = 20;
                }
                if ((keyFlags & 0x100000) != 0) {
                    menuCode = 20;
                    cursor = lastCursor;
                }
                break;
            case 37:
                collectibleSprite = new BitmapFont();
                collectibleSprite.load(46, 76);
                menuCode = 39;
                // 52 names: the life, the premium item and 50 collectibles. Collectible names are
                // filled in as rows scroll into view.
                itemNames = new String[52];
                break;
            case 38:
                showMessage(this.messageText);
                // Back, the left soft key, 5 or fire closes the message.
                if ((keyFlags & 0x180810) != 0) {
                    menuCode = afterMessageScreen;
                }
                break;
            case 39:
                {
                    // Shop: extra life, premium item and the collectibles of each level
                    BitmapFont.graphics = graphics;
                    BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    drawHeader();
                    fonts[1].imageIndex = 1;
                    fonts[0].imageIndex = 1;
                    drawText(graphics, 1, 64, 12, texts[42], 2);
                    // The arrows show that rows exist above or below.
                    if (shopIndex != 0) {
                        drawArrow(graphics, 64, 27, 2, 16711935);
                    }
                    if (shopIndex != 51) {
                        drawArrow(graphics, 64, 72, 1, 16711935);
                    }
                    int first;
                    int last;
                    // Three rows show at a time with the selection in the middle, except at the
                    // ends. shopIndex 0 shows 0..2 with row 0 selected; 51 shows 49..51 with row
                    // 2.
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
                    for (int item = first; item <= last; item++) {
                        if (item == 0) {
                            itemNames[0] = texts[159];
                        } else if (item == 1) {
                            itemNames[item] = texts[161];
                        } else if (itemNames[item] == null) {
                            // loadText also sets collectibleName as a side effect.
                            itemNames[item] = loadText(item - 2);
                        }
                        if (shopIndex == item) {
                            drawText(graphics, 1, 64, 33 + line * 12, itemNames[item], 2);
                        } else {
                            drawText(graphics, 0, 64, 35 + line * 12, itemNames[item], 2);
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
                    // Items 0 and 1 give page 0 too, since (0 - 2) / 10 and (1 - 2) / 10 round
                    // toward zero.
                    if (shopPage != (shopIndex - 2) / 10) {
                        shopPage = (shopIndex - 2) / 10;
                    }
                    // The collectible sprite for the page is loaded again each frame.
                    collectibleSprite.load(46 + shopPage, 76 + shopPage);
                    drawFramedRect(graphics, 15, 76, 30, 30);
                    BitmapFont.glyphIndex = (shopIndex - 2) % 10;
                    BitmapFont preview;
                    int frame;
                    if (shopIndex == 0) {
                        if (lifeSprite == null) {
                            lifeSprite = new BitmapFont();
                            lifeSprite.load(9, -1);
                        }
                        preview = lifeSprite;
                        frame = 0;
                    } else if (shopIndex == 1) {
                        preview = bonusSprite;
                        frame = 0;
                    } else {
                        preview = collectibleSprite;
                        frame = (shopIndex - 2) % 10;
                    }
                    // Centres the preview at (30, 91) using the frame's width and height, which
                    // are entries frame*4 and frame*4 + 1 of metrics.
                    preview.drawFrame(frame, 30 - preview.metrics[frame * 4] / 2, 91 - preview.metrics[frame * 4 + 1] / 2, 0);
                    // Collectible n costs 1500 × (n + 1): shopIndex 2 costs 1500 and 51 costs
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
                    // The status line says whether the collectible's world is locked, owned, or
                    // for sale.
                    if (shopIndex > 1) {
                        unlockBit = indexToSlot((shopIndex - 2) / 10);
                        if ((unlockMask & 1 << unlockBit) == 0) {
                            drawText(graphics, 0, 85, 101, texts[170], 2);
                        } else if (collected[shopIndex - 2]) {
                            drawText(graphics, 0, 85, 101, texts[171], 2);
                        } else {
                            drawText(graphics, 0, 85, 101, texts[172], 2);
                        }
                    }
                    // 0x101 moves up and 0x4002 moves down, held within 0..51.
                    if ((keyFlags & 0x101) != 0) {
                        if (shopIndex > 0) {
                            shopIndex--;
                        } else {
                            shopIndex = 0;
                        }
                    }
                    if ((keyFlags & 0x4002) != 0) {
                        if (shopIndex < 51) {
                            shopIndex++;
                        } else {
                            shopIndex = 51;
                        }
                    }
                    if ((keyFlags & 0x100000) != 0) {
                        menuCode = 21;
                        collectibleSprite = null;
                        keyFlags = 0;
                    }
                    shopWorld = (shopIndex - 2) / 10;
                    // Goes on only on select, or on the pass after screen 40 answered, when
                    // confirmState is no longer -1.
                    if ((keyFlags & 0x80810) == 0 && confirmState == -1) {
                        break;
                    }
                    if (shopIndex == 0) {
                        // A life needs more than 10000, not just 10000. At 99 lives the money is
                        // kept but the message still shows. The message returns through 37, which
                        // reloads the shop.
                        if (money > 10000L) {
                            if (lives < 99) {
                                money -= 10000L;
                                lives++;
                            }
                            playJingle(5, 0);
                            this.messageText = texts[163];
                            menuCode = 38;
                            afterMessageScreen = 37;
                            saveState();
                            break;
                        }
                        this.messageText = texts[164];
                        afterMessageScreen = 39;
                        menuCode = 38;
                        break;
                    }
                    // The premium item needs more than 1500000. The first pass asks for
                    // confirmation, and the pass after the answer buys on yes.
                    if (shopIndex == 1) {
                        if (!premiumOwned) {
                            if (money > 1500000L) {
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    leftLabel = "";
                                    menuCode = 40;
                                    confirmReturn = 39;
                                    break;
                                }
                                confirmState = -1;
                                if (yesSelected) {
                                    premiumOwned = true;
                                    money -= 1500000L;
                                    playJingle(5, 0);
                                    this.messageText = texts[165];
                                    afterMessageScreen = 39;
                                    menuCode = 38;
                                    unlockMask |= 0x80;
                                    saveState();
                                }
                                break;
                            }
                            this.messageText = texts[164];
                            afterMessageScreen = 39;
                            menuCode = 38;
                            break;
                        }
                        this.messageText = texts[166];
                        afterMessageScreen = 39;
                        menuCode = 38;
                        break;
                    }
                    // A collectible can be bought only in an open world, only once, and with
                    // enough money. As with the premium item, a confirmation comes first.
                    if ((unlockMask & 1 << unlockBit) != 0) {
                        if (money >= price) {
                            if (collected[shopIndex - 2]) {
                                this.messageText = texts[173];
                                afterMessageScreen = 39;
                                menuCode = 38;
                                break;
                            }
                            if (confirmState == -1) {
                                yesSelected = true;
                                menuCode = 40;
                                confirmReturn = 39;
                                break;
                            }
                            confirmState = -1;
                            if (yesSelected) {
                                collected[shopIndex - 2] = true;
                                money -= price;
                                this.messageText = new StringBuffer().append(texts[174]).append(" ").append(loadText(shopIndex - 2))
                                        .append("*").append(texts[175]).toString();
                                playJingle(5, 0);
                                afterMessageScreen = 39;
                                menuCode = 38;
                                boolean allCollected = true;
                                // Buying the last collectible of a world shows that world's full
                                // notice, once. world is set to shopWorld for the banner, and the
                                // world in play is kept in savedWorld until the banner closes.
                                for (int k = 0; k < 10; k++) {
                                    allCollected &= collected[k + shopWorld * 10];
                                }
                                if (allCollected && !fullNoticeShown[shopWorld]) {
                                    if (shopWorld != 4) {
                                        openBanner(2);
                                        collectionNotice = true;
                                        menuCode = 41;
                                        bannerLines[0] = texts[86 + shopWorld * 2];
                                        bannerLines[1] = texts[86 + shopWorld * 2 + 1];
                                        fullNoticeShown[shopWorld] = true;
                                        savedWorld = world;
                                        world = shopWorld;
                                    } else {
                                        this.messageText = texts[86 + shopWorld * 2];
                                        afterMessageScreen = 39;
                                        menuCode = 38;
                                        fullNoticeShown[shopWorld] = true;
                                    }
                                }
                                saveState();
                            }
                            break;
                        }
                        // Not enough money, or already owned.
                        this.messageText = new StringBuffer().append(texts[164]).append("!").toString();
                        if (collected[shopIndex - 2]) {
                            this.messageText = texts[173];
                        }
                        afterMessageScreen = 39;
                        menuCode = 38;
                        break;
                    }
                    // The world is locked.
                    this.messageText = texts[176];
                    afterMessageScreen = 39;
                    menuCode = 38;
                    break;
                }
            case 40:
                {
                    // Yes/no confirmation; confirmReturn is the screen that asked
                    drawFramedRect(graphics, 14, 29, 100, 50);
                    leftLabel = texts[125];
                    fonts[1].imageIndex = 0;
                    fonts[0].imageIndex = 0;
                    int extraY = 0;
                    // Options (47) adds two explanation lines from texts[228] split at '*' and
                    // moves the buttons 7 px down.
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
                    // The selected button uses font 1, 2 px higher.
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
                    // Either direction group switches between yes and no.
                    if ((keyFlags & 0x140c) != 0) {
                        yesSelected = !yesSelected;
                        playJingle(2, 1);
                    }
                    // The back key answers no. The pause menu (7) gets the pause screen back,
                    // and every other caller, such as the title menu (20), the options (47) or the
                    // shop (39), is returned to directly. The title menu and the pause menu get
                    // lastCursor back, as with no; the others get cursor 1.
                    if ((keyFlags & 0x100000) != 0) {
                        yesSelected = false;
                        if (confirmReturn == 20) {
                            menuCode = 20;
                            cursor = lastCursor;
                        } else {
                            menuCode = 7;
                            cursor = lastCursor;
                        }
                        if (confirmReturn != 20 && confirmReturn != 7) {
                            menuCode = confirmReturn;
                            cursor = 1;
                        }
                    }
                    if ((keyFlags & 0x80810) != 0) {
                        // The shop and other callers are sent back with yesSelected and act on it
                        // themselves; confirmState 0 tells them an answer is ready.
                        if (confirmReturn != 20 && confirmReturn != 7 && confirmReturn != 47) {
                            menuCode = confirmReturn;
                        } else if (yesSelected) {
                            if (confirmReturn == 47) {
                                // Yes from options shows the reset message and goes to screen 52,
                                // which deletes the progress.
                                showMessage(texts[277]);
                                menuCode = 52;
                            } else {
                                // Yes from the title or the pause menu sets menuCode -1, which
                                // ends the run loop and closes the app.
                                menuCode = -1;
                            }
                        } else {
                            if (confirmReturn == 20) {
                                menuCode = 20;
                                cursor = lastCursor;
                            } else {
                                menuCode = 7;
                                cursor = lastCursor;
                            }
                            if (confirmReturn == 47) {
                                menuCode = confirmReturn;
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
                    // world comes back from savedWorld.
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
                    if (frameCounter >= 10 && (keyFlags & 0x100000) != 0) {
                        bannerIndex = lineCount - 1;
                        skip = 1;
                    }
                    if (frameCounter >= 10 && (keyFlags & 0x80810) != 0 || skip != 0) {
                        bannerIndex++;
                        if (bannerIndex == lineCount) {
                            bannersShown++;
                            // The banner returns to the shop, with the world in play restored.
                            menuCode = 39;
                            dialogOffset = 0;
                            shopWorld = world;
                            world = savedWorld;
                        }
                    }
                    frameCounter++;
                    break;
                }
            case 42:
                popupText = null;
                levelScreen.draw(graphics, true);
                drawHud(graphics, false);
                rightLabel = texts[131];
                if (challengeActive) {
                    // 0 fails if a life was lost, 1 fails with under 120 s left, and 2 fails if
                    // any capsule was not caught.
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
                            if (activeCount != 0) {
                                challengeReward = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // A failed challenge goes straight to the level result with no reward panel.
                    if (challengeReward == 0) {
                        menuCode = 14;
                        break;
                    }
                    drawFramedRect(graphics, 15, 35, 98, 58);
                    fonts[1].imageIndex = 1;
                    fonts[0].imageIndex = 1;
                    drawText(graphics, 1, 64, 38, texts[119], 2);
                    String text = challengeTexts[challengeIndex];
                    int split = text.indexOf("*");
                    if (split != -1) {
                        drawText(graphics, 0, 64, 53, text.substring(0, split), 2);
                    }
                    drawText(graphics, 0, 64, 61, text.substring(split + 1, text.length()), 2);
                    drawText(graphics, 1, 64, 70, texts[185], 2);
                    digitFontMode = true;
                    drawText(graphics, 2, 64, 80, shiftChars(new StringBuffer().append("$").append(challengeReward).toString()), 2);
                    digitFontMode = false;
                    // Accepting pays the reward. stateTime 0 makes screen 14 pay out the time at
                    // once.
                    if ((keyFlags & 0x80810) != 0) {
                        menuCode = 14;
                        System.gc();
                        stateTime = 0L;
                        endType = 0;
                        money += challengeReward;
                    }
                    break;
                }
                // Without a challenge, stateTime is set to now, so screen 14 waits 3 s before
                // counting the time down.
                menuCode = 14;
                endType = 0;
                stateTime = System.currentTimeMillis();
                break;
            case 43:
                drawResultScreen();
                leftLabel = texts[125];
                rightLabel = "";
                if ((keyFlags & 0x100000) != 0) {
                    menuCode = 20;
                    cursor = lastCursor;
                }
                if ((keyFlags & 0x810) != 0) {}
                break;
            case 44:
                leftLabel = "";
                rightLabel = "";
                if (!endingShown) {
                    rightLabel = texts[131];
                    drawEndScreen();
                }
                // Once the ending has been confirmed, later visits go straight to the map.
                if ((keyFlags & 0x80810) == 0 && !endingShown) {
                    break;
                }
                endingShown = true;
                menuCode = 21;
                collectibleSprite = null;
                endingShown = true;
                menuCode = 21;
                initSlots();
                break;
            case 45:
                drawScoreTable();
                leftLabel = texts[125];
                if (allCleared) {
                    rightLabel = texts[131];
                } else {
                    rightLabel = "";
                }
                if ((keyFlags & 0x100000) != 0) {
                    menuCode = 21;
                    cursor = 0;
                }
                // Only after all five stages are won does select start the first practice duel,
                // world 5 at difficulty 0, through the loading screen.
                if ((keyFlags & 0x80810) != 0 && allCleared) {
                    difficulty = 0;
                    world = 5 + difficulty;
                    levelCompleted = false;
                    specialStage = true;
                    Level.freePlay = false;
                    practiceStarted = true;
                    menuCode = 13;
                }
                break;
            case 47:
                {
                    leftLabel = texts[125];
                    rightLabel = texts[130];
                    confirmState = -1;
                    // Entries 0 and 1 of menuLabels are borrowed for sound and reset; back puts
                    // the title labels back.
                    menuLabels[0] = texts[115];
                    menuLabels[1] = texts[202];
                    menuBackground.drawFrame(0, 0, 0, 0);
                    drawArrow(graphics, 92, 74, 2, 16711935);
                    drawArrow(graphics, 92, 95, 1, 16711935);
                    // Entry 0 shows the sound state after its label.
                    for (int k = 0; k < 1; k++) {
                        String suffix = "";
                        int option = cursor + k;
                        if (option < 0) {
                            option = 1;
                        } else if (option >= 2) {
                            option = 0;
                        }
                        if (option == 0) {
                            suffix = soundOn ? texts[5] : texts[6];
                        }
                        if (k == 0) {
                            fonts[1].imageIndex = 1;
                        } else {
                            fonts[1].imageIndex = 0;
                        }
                        drawText(graphics, 1, 92, 85 + k * 10 - 10 + 5, new StringBuffer().append(menuLabels[option]).append(suffix).toString(), 2);
                    }
                    if ((keyFlags & 0x100000) != 0) {
                        menuCode = 20;
                        menuLabels[0] = texts[0];
                        menuLabels[1] = texts[2];
                        menuLabels[2] = texts[203];
                        saveState();
                        cursor = lastCursor;
                    }
                    if ((keyFlags & 0x500a) != 0) {
                        playJingle(2, 1);
                        if (cursor < 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                    }
                    if ((keyFlags & 0x505) != 0) {
                        playJingle(2, 1);
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = 1;
                        }
                    }
                    // Select toggles sound, stopping any playing sound when turned off, or asks to
                    // reset the progress.
                    if ((keyFlags & 0x80810) != 0) {
                        playJingle(2, 1);
                        switch (cursor) {
                            case 0:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopSound(currentTrack);
                                }
                                break;
                            case 1:
                                if (confirmState == -1) {
                                    yesSelected = false;
                                    leftLabel = "";
                                    menuCode = 40;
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
                    // The map leaves this null, so the world's background is built once when the
                    // screen opens.
                    if (backgroundImage == null) {
                        backgroundImage = buildBackground(world, false);
                    }
                    BitmapFont.graphics = graphics;
                    BitmapFont.graphics.drawImage(backgroundImage, 0, 0, 0);
                    worldPreviewSprite = new BitmapFont();
                    worldPreviewSprite.load(10 + world, -1);
                    worldPreviewSprite.drawFrame(0, 83, 64, 0);
                    graphics.setColor(colorPalette[world]);
                    drawText(graphics, 1, 12, 15, texts[25 + indexToSlot(world)], 0);
                    fonts[0].imageIndex = 1;
                    drawText(graphics, 0, 12, 30, texts[254 + world * 2], 0);
                    graphics.setColor(-1303574);
                    graphics.fillRect(10, 80, 44, 8);
                    graphics.setColor(16777215);
                    graphics.drawRect(10, 80, 44, 8);
                    int rank = 0;
                    int owned = 0;
                    // Ten small boxes, 4 px apart, one per collectible of the world: white if
                    // owned.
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
                    // Rank 3 when all ten are owned, 2 when bestLevel is more than 10 levels into
                    // the world, 1 when it is more than 5.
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
                    if ((keyFlags & 0x80810) != 0) {
                        levelCompleted = false;
                        menuCode = 13;
                    }
                    if ((keyFlags & 0x100000) != 0) {
                        menuCode = 21;
                    }
                    break;
                }
            case 50:
                // Level end: blocks are cleared one by one, then the paddle leaves the screen
                if (stateTime < 1000L) {
                    // While stateTime is below 1000 (the value 0 from the end code), each frame
                    // clears the first filled cell of the lowest row that has one and leaves
                    // debris there.
                    int searching = 1;
                    for (int row = Level.rows - 1; row >= 0; row--) {
                        if (searching != 0) {
                            for (int col = 0; col < Level.columns; col++) {
                                if (levelScreen.cells[col][row] != 0) {
                                    searching = 0;
                                    Level.dirty = true;
                                    levelScreen.cells[col][row] = 0;
                                    Animator effect = new Animator(debrisSprites[5]);
                                    effect.setPosition((col + Level.offsetColumn) * 2560 + 2304, (row + Level.offsetRow) * 1280 + 3584);
                                    addEntity(effect);
                                    break;
                                }
                            }
                        }
                    }
                    // With the board empty, stateTime becomes a timestamp and the next branch
                    // shows the result for 4 s.
                    if (searching != 0) {
                        stateTime = System.currentTimeMillis();
                    }
                    levelScreen.draw(graphics, true);
                    hero.render(graphics, false);
                } else if (System.currentTimeMillis() - stateTime < 4000L) {
                    levelScreen.draw(graphics, true);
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
                    // Here stateTime doubles as a parity counter for alternating debris and stars;
                    // each increment adds 1 ms to the 4 s window.
                    stateTime += 1L;
                    Animator effect;
                    if (stateTime % 2L == 0L) {
                        effect = new Animator(debrisSprites[5]);
                    } else {
                        effect = new Animator(Level.starSprite);
                        effect.frame = 0;
                        effect.play(4);
                    }
                    // Effects appear at random over 15..112 px across and 15..115 px down.
                    effect.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256, 3840 + Math.abs(random.nextInt() % 101) * 256);
                    addEntity(effect);
                    hero.velocity = 0;
                    hero.render(graphics, false);
                } else if (hero.posX >= 2304 && hero.posX <= 30464) {
                    levelScreen.draw(graphics, true);
                    int halfWidth = paddleWidths[hero.sizeIndex] << 8;
                    graphics.setClip(9, 0, 9, 116);
                    graphics.setClip(12, 30, 151, 208);
                    stateTime += 1L;
                    if (stateTime < 4L) {
                        hero.accelerate(!exitLeft);
                        if (exitLeft) {
                            hero.posX -= 1536;
                            if (hero.posX - halfWidth > 2304) {
                                hero.posX = 2304 + halfWidth;
                                hero.velocity = 0;
                            }
                        } else {
                            hero.posX += 1536;
                            if (hero.posX + halfWidth < 30464) {
                                hero.posX = 30464 - halfWidth;
                                hero.velocity = 0;
                            }
                        }
                    } else if (stateTime < 10L) {
                        hero.accelerate(true);
                    } else {
                        hero.accelerate(exitLeft);
                        if (!exitLeft) {
                            hero.posX -= 6144;
                        } else {
                            hero.posX += 6144;
                        }
                    }
                    hero.render(graphics, false);
                } else {
                    graphics.setClip(0, 0, 128, 116);
                    switch (endType) {
                        case 0:
                            menuCode = 42;
                            break;
                        case 1:
                            menuCode = 27;
                            break;
                        case 2:
                            menuCode = 21;
                            releaseResources();
                            initSlots();
                            playJingle(5, 1);
                            break;
                        default:
                            break;
                    }
                    stateTime = System.currentTimeMillis();
                }
                // Effects run in every branch, and the result text is drawn over them.
                updateEntities();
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
                    levelScreen.draw(graphics, true);
                    hero.render(graphics, false);
                    drawHud(graphics, false);
                    Animator effect = new Animator(debrisSprites[5]);
                    // Debris falls about 14 px left to 6 px right of the paddle centre, and within
                    // 4 px of its line.
                    effect.setPosition(hero.posX - 1024 + random.nextInt() % 2560, hero.baseY + random.nextInt() % 1024);
                    addEntity(effect);
                    // The paddle sinks 2 px per frame to 120 px (30720). Then play resumes, or,
                    // with no lives left, the score is recorded and the continue screen opens.
                    if (hero.baseY < 30720) {
                        hero.baseY += 512;
                    } else {
                        menuCode = GAMEPLAY;
                        if (lives == 0) {
                            cursor = 0;
                            menuCode = 8;
                            recordScore();
                        }
                    }
                    updateEntities();
                    break;
                }
            case 52:
                // Deletes the progress, writes the defaults back, shows the reset message and
                // returns to the screen that asked.
                resetProgress();
                saveState();
                this.messageText = texts[229];
                afterMessageScreen = confirmReturn;
                menuCode = 38;
                menuSelect = 0;
                releaseResources();
                initSlots();
                System.gc();
                break;
            case 53:
                drawLoading(graphics, 90);
                System.gc();
                nextLevel();
                break;
            case 1001:
                {
                    // Even random values pick logo 5 and odd ones (remainder 1 or -1) pick 6.
                    bigSprite2.load(new Random().nextInt() % 2 == 0 ? 5 : 6, -1);
                    drawLoadingScreen(graphics, 0);
                    // The save arrays are created and loaded only on the first boot.
                    if (highScores == null) {
                        highScores = new long[10];
                        levelUnlocked = new boolean[23];
                        collected = new boolean[50];
                        partialNoticeShown = new boolean[5];
                        fullNoticeShown = new boolean[5];
                        loadState();
                    }
                    loadSoundData();
                    // Starts the thread that services sound requests.
                    loopThread = new LoopThread();
                    loopThread.start();
                    menuCode = 1002;
                    cursor = 0;
                    break;
                }
            case 1002:
                try {
                    // One step per frame with the progress bar in between. Each step leaves the
                    // outer switch with break screens, so pacing still runs.
                    switch (cursor) {
                        case 0:
                            // The shot arrays are created once and kept across restarts of this
                            // sequence.
                            if (Track.leftShotX == null) {
                                Track.leftShotX = new int[4];
                                Track.leftShotY = new int[4];
                                Track.rightShotX = new int[4];
                                Track.rightShotY = new int[4];
                            }
                            fonts = new BitmapFont[7];
                            fonts[0] = new BitmapFont();
                            fonts[0].load(43, 72);
                            fonts[0].metrics[19]++;
                            cursor++;
                            drawLoadingScreen(graphics, 10);
                            break screens;
                        case 1:
                            fonts[2] = new BitmapFont();
                            fonts[2].load(45, 74);
                            // The char table is built right after font 2 is loaded.
                            initCharTable();
                            cursor++;
                            drawLoadingScreen(graphics, 20);
                            break screens;
                        case 2:
                            fonts[1] = new BitmapFont();
                            fonts[1].load(44, 73);
                            fonts[1].metrics[7]--;
                            fonts[1].metrics[107]--;
                            fonts[1].glyphX[24]--;
                            // Collectibles are cleared and slots 0 and 1 opened before loadState.
                            // With no saved record these stay; a saved record replaces unlockMask
                            // entirely.
                            for (int k = 0; k < 50; k++) {
                                collected[k] = false;
                            }
                            unlockMask |= 1;
                            unlockMask |= 2;
                            loadState();
                            playJingle(6, 1);
                            difficultySetting = 4;
                            controlSetting = 4;
                            soundVolume = 100;
                            spareSprite = new BitmapFont();
                            // Goes on to step 4; there is no step 3.
                            cursor += 2;
                            drawLoadingScreen(graphics, 30);
                            break screens;
                        case 4:
                            {
                                System.gc();
                                leftLabel = "";
                                rightLabel = "";
                                releaseResources();
                                collectibleSprite = null;
                                backgroundImage = buildBackground(5, false);
                                BitmapFont.glyphIndex = 0;
                                drawLoadingScreen(graphics, 50);
                                cursor++;
                                break screens;
                            }
                        case 5:
                            initSlots();
                            System.gc();
                            loadStrings("/strings.str");
                            if (itemNames == null) {
                                itemNames = new String[50];
                                for (int k = 0; k < 50; k++) {
                                    itemNames[k] = loadText(k);
                                }
                            }
                            hiddenMenuItems = 1;
                            menuLabels = new String[9 - hiddenMenuItems];
                            menuLabels[0] = texts[0];
                            menuLabels[1] = texts[2];
                            menuLabels[2] = texts[203];
                            menuLabels[3] = texts[8];
                            menuLabels[4] = texts[9];
                            menuLabels[5] = texts[112];
                            // Entry 6 is the exit entry; entry 7 stays null, since the title menu
                            // never shows it.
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
                            drawLoadingScreen(graphics, 70);
                            break screens;
                        case 6:
                            if (menuBackground == null) {
                                menuBackground = new BitmapFont();
                                menuBackground.load(42, -1);
                            }
                            // Boot ends on the title menu, and logo 51 is loaded for the loading
                            // screens.
                            cursor = startMenu;
                            menuCode = 20;
                            drawLoadingScreen(graphics, 90);
                            bigSprite2 = new BitmapFont();
                            bigSprite2.load(51, -1);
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
        // Keep a frame length of about 25 ms
        long delay = 25L + frameTime - System.currentTimeMillis();
        // A frame that took 10 ms sleeps 15 ms; one that took 25 ms or more does not sleep.
        if (delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {}
        }
        Thread.yield();
    }


    /**
     * Drops everything tied to one level: background, saved board, level, map and collectible
     * sprites, paddles, effects and boss sprites. startLevel and the world changes call it before
     * building anew.
     */
    public void releaseResources() {
        hudDigitMode = false;
        backgroundImage = null;
        if (Level.savedSlots != null) {
            Level.savedSlots = null;
            Level.savedData = null;
        }
        levelScreen = null;
        mapSprite = null;
        if (collectibleSprite != null) {
            collectibleSprite = null;
        }
        if (dialog != null) {
            dialog = null;
        }
        if (hero != null) {
            hero = null;
        }
        opponent = null;
        if (entities != null) {
            for (int i = 0; i < entityCount; i++) {
                entities[i] = null;
            }
        }
        entityCount = 0;
        guideAnimator = null;
        bossSprite = null;
        bossBeamSprite = null;
        System.gc();
    }

    /**
     * Also stores the name in collectibleName, which the popup, shop and result panel read.
     * texts[310 + index] are the 50 collectible names.
     */
    public String loadText(int index) {
        collectibleName = texts[310 + index];
        return collectibleName;
    }

    /**
     * Pausing keeps the screen to return to and stops the music. Resuming goes back to it; a saved
     * 7 or 40 is then replaced by GAMEPLAY, so the next resume cannot land on the pause or
     * confirmation screen again.
     */
    public static void setPauseScreen(boolean pause) {
        if (pause) {
            // remember the current screen and switch to the pause screen
            savedScreen = menuCode;
            menuCode = 7;
            stopSound(2);
            cursor = 0;
            System.gc();
        } else {
            menuCode = savedScreen;
            if (savedScreen == 7 || savedScreen == 40) {
                savedScreen = GAMEPLAY;
            }
        }
    }

    public void hideNotify() {

    }

    /**
     * Clears the paused flag when the canvas is shown again.
     */
    public void showNotify() {
        appPaused = false;
    }

    /**
     * Level numbers: below 50 are normal, 50..59 are bonus rounds (entered with specialStage set)
     * and 60..69 are special. Any other value at 50 or above while not in a special stage only
     * resets and frees resources.
     */
    public void startLevel(int level) {
        Image levelBackground;
        // Any level start counts as a started game, so the title menu offers continue.
        noGameStarted = false;
        levelSpeedPending = true;
        lifeLost = false;
        bonusPending = false;
        freezeBalls = false;
        speedSteps = 0;
        hudDigitMode = false;
        hasSave = false;
        // This also nulls opponent, so the bonus-round null check below always creates a fresh
        // one.
        releaseResources();

        // Only normal levels raise bestLevel, and each raise is saved.
        if (level > bestLevel && level < 50) {
            bestLevel = level;
            saveState();
        }

        if (level < 50 || specialStage || (level >= 60 && level < 70)) {
            // The screen is forced to gameplay only when the new level is in a different world
            // from currentLevel, or is a 60..69 level.
            if ((currentLevel == -1 || currentLevel / 10 == level / 10) && (level < 60 || level >= 70)) {
            } else {
                menuCode = GAMEPLAY;
            }

            // Per-level state: banners, popups, capsules, balls, barrier, a 3 minute clock, bonus
            // and the life-loss mark.
            bannersShown = 0;
            Track.homing = false;
            popupText = null;
            bulletCount = 0;
            ballCount = 0;
            barrierActive = false;
            timeBonus = 180000L;
            powerUsed = false;
            activeCount = 0;
            bonusActive = false;
            bonusTicks = 0;
            lifeLostInLevel = false;

            System.gc();

            if (level < 50 || (level >= 60 && level < 70)) {
                currentLevel = level;
            }

            // Special stages use a background per stage. Normal levels use one per world, and
            // 60..69 use palette 0.
            if (specialStage) {
                if (menuSelect == 3) {
                    levelBackground = buildBackground(difficulty, false);
                    // With menuSelect 3 the bonus level becomes 55 + difficulty and uses palette difficulty.
                    level = 55 + difficulty;
                } else {
                    levelBackground = buildBackground(level - 50, false);
                }
                specialCounter = 0;
                hits = 0;
            } else {
                if (level >= 60 && level < 70) {
                    levelBackground = buildBackground(0, true);
                } else {
                    levelBackground = buildBackground(level / 10, true);
                }
            }

            // The level must exist before hero and balls, because the ball is placed relative to
            // the paddle.
            levelScreen = new Level();
            levelScreen.setLevel(level);
            levelScreen.background = levelBackground;

            hero = new Track();
            balls = new Ball[9];
            entities = new Animator[60];
            bullets = new Bullet[20];

            if (ballSprite == null) {
                ballSprite = new BitmapFont();
                ballSprite.load(15, 54);
            }
            // The first ball starts at the paddle's x and 103 px down, held by the paddle.
            balls[ballCount] = new Ball(hero.posX, 26368, baseSpeed() / 3, baseSpeed());
            hero.ball = balls[ballCount++];
            introStep = 0;
            frameCounter = 0;

            // Special stages get an opponent paddle at the top, 16 px (4096) down.
            if (specialStage && opponent == null) {
                opponent = new Track();
                opponent.baseY = 4096;
                opponent.addFlag(1);
            }

            // No falling pickup, and the last* values set to -1 so the first HUD check sees a
            // change.
            collectibleY = -1;
            lastHits = -1;
            lastSpecialCounter = -1;
            lastMoney = -1L;

            // The collectible sprite page follows the world of currentLevel; 60..69 use page 0.
            collectibleSprite = new BitmapFont();
            if (level >= 60 && level < 70) {
                collectibleSprite.load(46, 76);
            } else {
                collectibleSprite.load(46 + currentLevel / 10, 76 + currentLevel / 10);
            }

            if (level < 50) {
                loadText(level);
            } else {
                loadText(0);
            }

            // Starts the level jingle, and drops any keys so the press that started the level does
            // not act at once.
            playJingle(0, 1);

            pendingKeys = 0;
            keyFlags = 0;
            releasedKeys = 0;
            levelDone = false;
        }
    }

    /**
     * Builds a 128x116 image with the backdrop colour, the tile picture, the side and top walls
     * and optionally the life icon. It leaves BitmapFont.graphics pointing at the new image, so
     * callers must repoint it before drawing to the screen.
     */
    public Image buildBackground(int paletteIdx, boolean drawLifeIcon) {
        Image bgImage = Image.createImage(128, 116);
        BitmapFont.graphics = bgImage.getGraphics();
        BitmapFont.graphics.setClip(0, 0, 128, 116);
        BitmapFont.graphics.setColor(8726653);

        // Index 5 is drawn as palette 0, so it takes the colour, tile and wall image of palette 0.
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

        BitmapFont borderSprite = new BitmapFont();
        borderSprite.load(7, 52);

        if (paletteIdx == 5) {
            borderSprite.imageIndex = 1;
        } else {
            borderSprite.imageIndex = paletteIdx;
        }

        // left and right walls
        for (int col = 0; col < 29; col++) {
            // Side walls: 29 pieces 4 px apart from y 13, at x 5 and, mirrored, at x 119.
            borderSprite.drawFrame(3, 5, 13 + col * 4, 0);
            borderSprite.drawFrame(3, 119, 13 + col * 4, 1);
        }

        // top wall
        for (int row = 0; row < 22; row++) {
            // Top wall: 22 pieces 5 px apart from x 9 at y 9, with corner pieces at both ends.
            borderSprite.drawFrame(1, 9 + row * 5, 9, 0);
        }

        borderSprite.drawFrame(0, 5, 9, 0);
        borderSprite.drawFrame(2, 119, 9, 0);

        // The life icon goes at (1, 1), beside where drawHud writes the lives.
        if (drawLifeIcon) {
            BitmapFont lifeIcon = new BitmapFont();
            lifeIcon.load(9, -1);
            lifeIcon.drawFrame(0, 1, 1, 0);
        }

        System.gc();
        return bgImage;
    }

    /**
     * Chooses the level after screen 14. Levels 9, 19 and so on lead to the world's bonus round,
     * 49 + 1 wraps to 0 through % 50, and levels from 60 on simply count up. The choice is saved.
     */
    public void nextLevel() {
        if (currentLevel < 60) {
            // Unless freePlay is on, finishing every tenth level (9, 19, ...) leads to bonus round
            // 50 + world. freePlay replays the same level because of the + 0.
            if (!Level.freePlay && (currentLevel + 1) % 10 == 0) {
                specialStage = true;
                startLevel(50 + world);
            } else {
                startLevel((currentLevel + (Level.freePlay ? 0 : 1)) % 50);
            }
        } else {
            startLevel(currentLevel + 1);
        }
        saveState();
        menuCode = GAMEPLAY;
        System.gc();
    }

    // Maps characters to 1-based glyph indices of the bitmap font.
    public void initCharTable() {
        // Glyph numbers: 'A'..'Z' are 1..26, '0'..'9' 27..36, the nine signs 37..45, and 'a'..'z'
        // 46..71, so '0' is 27 and 'a' is 46. Other codes stay 0.
        charIndex = new int[256];
        int k = 0;
        for (int i = 'A'; i <= 'Z'; i++) {
            charIndex[i] = 1 + k++;
        }
        for (int i = '0'; i <= '9'; i++) {
            charIndex[i] = 1 + k++;
        }
        charIndex['.'] = 1 + k++;
        charIndex[','] = 1 + k++;
        charIndex['/'] = 1 + k++;
        charIndex['='] = 1 + k++;
        charIndex['+'] = 1 + k++;
        charIndex['!'] = 1 + k++;
        charIndex[':'] = 1 + k++;
        charIndex['?'] = 1 + k++;
        charIndex['\''] = 1 + k++;
        for (int i = 'a'; i <= 'z'; i++) {
            charIndex[i] = 1 + k++;
        }
    }

    /**
     * Draws text with one of up to seven fonts. align 0 is left, 1 right and 2 centre. It draws on
     * BitmapFont.graphics and not on g, so callers set BitmapFont.graphics first.
     */
    public static void drawText(Graphics g, int fontID, int x, int y, String text, int align) {
        int anchor = Graphics.LEFT;
        // Font ids from 7 up draw nothing; lower ids must already be loaded.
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
        fonts[fontID].drawText(BitmapFont.graphics, text, x, y, anchor);
    }

    public static void addEntity(Animator entity) {
        // Adds are refused only after the count exceeds 50, so up to 51 entries fit in the 60-slot
        // array made by startLevel.
        if (entityCount > 50) {
            return;
        }
        // queued marks the animator as held in entities.
        entity.queued = true;
        entities[entityCount++] = entity;
    }

    public static void updateEntities() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].done) {
                if (--entityCount <= 0) {
                    return;
                }
                // Swap-remove: the last entry moves here and i is stepped back so it is checked
                // this pass.
                entities[i] = entities[entityCount];
                entities[entityCount] = null;
                i--;
            } else {
                entities[i].draw(0, 0, 0, true, false);
            }
        }
    }

    /**
     * Types 0 and 30 and above make nothing, and type 21 works only in free play. Other types
     * become a capsule of kind type - 1, except type 29, which drops the collectible.
     */
    public static void spawnItem(int type, int x, int y) {
        if (type == 0 || type >= 30 || (type == 21 && !Level.freePlay)) {
            return;
        }
        // x is kept inside the walls: starting closer than 5 px to the left wall moves it to 9 px,
        // and reaching past 119 px moves it to 108 px (27648).
        if (x - 1280 < 2304) {
            x = 2304;
        }
        if (x + 2560 >= 30464) {
            x = 27648;
        }
        // Type 29 creates no bullet. It arms the single falling pickup drawn by updateCollectible,
        // with collectibleX as its x and collectibleY as its y, both fixed point.
        if (type == 29) {
            collectibleX = x;
            collectibleY = y;
        } else {
            Bullet entity = new Bullet(capsuleSprite);

            // types 20 and 21 pick a random item kind
            if (type == 20 || type == 21) {
                // Types 20 and 21 give a random kind 1..13 (never kind 0, the extra life).
                entity.kind = 1 + ((random.nextInt() & 4095) % 13);
            } else {
                entity.kind = type - 1;
            }
            entity.animator.play(entity.kind);

            entity.x = x;
            entity.y = y;
            bullets[bulletCount++] = entity;
            activeCount++;
        }
    }

    /**
     * collectibleY == -1 means no pickup is falling. Each call moves it down 512 units (2 px) and
     * removes it once it passes the hero or the 116 px image bottom.
     */
    public static void updateCollectible(Graphics gfx) {
        if (collectibleY > -1) {
            collectibleY += 512;

            // The pickup is caught only when the paddle is not resetting, overlaps it across, and
            // its bottom has reached the paddle's top.
            if ((hero.flags & 8192) == 0 && collectibleY < hero.getBottomY()) {
                BitmapFont.glyphIndex = currentLevel % 10;
                int width = collectibleSprite.getGlyphWidth();
                int height = collectibleSprite.getGlyphHeight();

                if (collectibleX < hero.getRightEdge() && collectibleX + (width << 8) > hero.getLeftEdge() && collectibleY + (height << 8) > hero.getTopY()) {
                    if (currentLevel < 50) {
                        // collected is indexed by level number, so bonus and special levels (50
                        // and above) record nothing.
                        collected[currentLevel] = true;
                    }
                    collectibleY = -1;
                    popupText = collectibleName;
                    popupColor = 0x80A010A0;
                    popupTimer = 50;
                    // Catching pays 1500 × bonusLevel and shows the item's name for 50 frames.
                    money += 1500 * bonusLevel;
                }
            } else {
                collectibleY = -1;
            }
        }

        if (collectibleY > -1) {
            BitmapFont.glyphIndex = currentLevel % 10;
            // It is also dropped once its bottom reaches the 116 px image edge.
            if ((collectibleY >> 8) + collectibleSprite.getGlyphHeight() < 116) {
                collectibleSprite.drawFrame(currentLevel % 10, collectibleX >> 8, collectibleY >> 8, 0);
            } else {
                collectibleY = -1;
            }
        }
    }

    public static void updateBullets(boolean shouldCollide) {
        for (int i = 0; i < bulletCount; i++) {
            // A capsule more than 10 px below the 116 px image bottom is removed.
            if (bullets[i].y - 2560 > 116 << 8) {
                if (--bulletCount <= 0) {
                    return;
                }
                bullets[i] = bullets[bulletCount];
                bullets[bulletCount] = null;
                i--;
            } else {
                // A capsule touching the paddle, when the paddle is not resetting, is caught. It
                // pays 300 × bonusLevel and applies its kind.
                if ((hero.flags & 8192) == 0 && bullets[i].hits(hero)) {
                    if (!levelUnlocked[bullets[i].kind]) {
                        popupText = texts[11 + bullets[i].kind];
                        popupColor = 0x80000000;
                        popupTimer = 50;
                    }

                    money += 300 * bonusLevel;
                    activeCount--;
                    switch (bullets[i].kind) {
                        case 0:
                            if (lives < 99) {
                                lives++;
                            }
                            break;
                        // Kinds 1 and 2 speed all balls up or down by 256 within their limits.
                        // speedSteps follows, so baseSpeed keeps the change after a reset.
                        case 1:
                            for (int k = 0; k < ballCount; k++) {
                                balls[k].speed += 256;
                                balls[k].clampSpeed();
                            }
                            speedSteps++;
                            break;
                        case 2:
                            for (int j = 0; j < ballCount; j++) {
                                balls[j].speed -= 256;
                                balls[j].clampSpeed();
                            }
                            speedSteps--;
                            break;
                        case 3:
                            // wheelAdded is set only on the first pickup while flag 2 is clear.
                            // Repeats just re-add the flag.
                            if ((hero.flags & 2) == 0) {
                                hero.wheelAdded = true;
                            }
                            hero.addFlag(2);
                            break;
                        case 4:
                            // Kinds 4 and 6 shrink or grow the paddle one size.
                            decayPaddle(hero);
                            break;
                        case 5:
                            if (hero.ball != null) {
                                hero.release();
                            }
                            // Kind 5 releases a held ball and adds up to two balls copied from
                            // ball 0.
                            spawnBalls(2, false);
                            break;
                        case 6:
                            boostPaddle(hero);
                            break;
                        case 7: {
                            int j = 0;
                            while (true) {
                                if (j >= ballCount) {
                                    Track.homingTimer = 0;
                                    Track.homing = false;
                                    // -17 is ~16, so this clears flag 16, the homing flag that
                                    // kind 8 adds.
                                    hero.flags &= -17;
                                    Track.fireHeld = false;
                                    break;
                                }
                                balls[j].state = 2304;
                                balls[j].halfSize = 1152;
                                j++;
                            }
                            break;
                        }
                        case 8: {
                            hero.addFlag(16);
                            Track.homing = true;
                            for (int j = 0; j < ballCount; j++) {
                                balls[j].state = 1536;
                                balls[j].halfSize = 768;
                            }
                            break;
                        }
                        // Kind 9 sets the barrier at the bottom; kind 11 pays 500.
                        case 9:
                            barrierActive = true;
                            break;
                        case 10:
                            hero.addFlag(16384);
                            break;
                        case 11:
                            money += 500;
                            break;
                        case 12: {
                            for (int j = 0; j < ballCount; j++) {
                                balls[j].state = 2305;
                                balls[j].halfSize = 1152;
                            }
                            Track.homingTimer = 0;
                            Track.homing = false;
                            Track.fireHeld = false;
                            hero.flags &= -17;
                            break;
                        }
                        case 13:
                            if ((hero.flags & 8) == 0) {
                                hero.railAdded = true;
                            }
                            hero.addFlag(8);
                            break;
                    }
                    if (bulletCount <= 0) {
                        continue;
                    }

                    // Swap-remove after a catch; i is stepped back so the moved capsule is handled
                    // this pass.
                    bullets[i] = bullets[--bulletCount];
                    bullets[bulletCount] = null;
                    i--;
                    continue;
                }
                // Capsules that are neither lost nor caught fall one step.
                bullets[i].move(shouldCollide);
            }
        }
    }

    /**
     * Reads the text table: a 2-byte big-endian count, then for each text a 2-byte length and that
     * many bytes. Each byte becomes one char, so only bytes below 0x80 keep their value. On any
     * failure texts keeps what was read so far.
     */
    public static void loadStrings(String path) {
        int count;
        int len;
        try {
            // path.getClass() is String.class; an absolute path makes it find the resource at the
            // root of the jar.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] buf = new byte[2];
            in.readFully(buf);
            count = readUnsigned(buf);
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] nb = new byte[2];
                in.readFully(nb);
                len = readUnsigned(nb, 0);
                byte[] data = new byte[len];
                in.readFully(data);
                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; j++) {
                    sb.setCharAt(j, (char) data[j]);
                }
                texts[i] = sb.toString();
            }
            in.close();
        } catch (Exception ex) {}
    }

    /**
     * Keeps highScores in descending order. A total no bigger than the lowest entry is ignored; a
     * bigger one replaces it and bubbles up. With 900, 500 and then 100 and below, 600 ends at
     * index 1.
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


    /**
     * Loads the saved data
     */
    public static void loadState() {
        // Reads record 1 in the order saveState writes it, 154 bytes in all. Multi-byte values are
        // little-endian. Any failure keeps the values already set.
        byte[] temp = new byte[500];

        try {
            RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);

            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, temp, 0);

                int i = 0;

                // A record whose first byte is not version 1 is thrown away by resetProgress.
                int version = temp[i++];
                if (version != 1) {
                    // Speicher veraltet, setze zurueck.
                    rs.closeRecordStore();  // close record store
                    resetProgress();
                    return;
                } else {
                    // Level Status
                    currentLevel = temp[i++];
                    // Sound
                    soundVolume = temp[i++];
                    soundOn = (temp[i++]) != 0;
                    // Cheats
                    cheatMode = (temp[i++]) != 0;
                    // Freischaltungen
                    unlockMask = 0;
                    for (int j = 0; j < 4; j++)
                        unlockMask |= (temp[i++] & 0xff) << (j << 3);
                    // Geld
                    money = 0;
                    for (int j = 0; j < 4; j++)
                        money |= (temp[i++] & 0xff) << (j << 3);
                    // Levelfreischaltung
                    for (int j = 0; j <= 13; j++)
                        levelUnlocked[j] = (temp[i++]) != 0;
                    // Score Tabelle
                    for (int j = 0; j < 10; j++)
                        highScores[j] = 0;
                    for (int j = 0; j < 10; j++) {
                        highScores[j] = 0;
                        for (int k = 0; k < 4; k++) {
                            highScores[j] |= (long) (temp[i++] & 0xff) << (k << 3);
                        }
                    }
                    // Achievements
                    for (int j = 0; j < 50; j++)
                        collected[j] = (temp[i++]) != 0;
                    premiumOwned = (temp[i++]) != 0;
                    for (int j = 0; j < 5; j++) {
                        partialNoticeShown[j] = (temp[i++]) != 0;
                        fullNoticeShown[j] = (temp[i++]) != 0;
                    }
                    allCleared = (temp[i++]) != 0;
                    introSeen = (temp[i++]) != 0;
                    testMode = (temp[i++]) != 0;
                    bestLevel = 0;
                    for (int j = 0; j < 4; j++)
                        bestLevel |= (temp[i++] & 0xff) << (j << 3);
                    specialStage = (temp[i++]) != 0;
                    doubledOnce = (temp[i++]) != 0;
                    // Lives, world and difficulty are read back as 4 bytes each, little-endian.
                    GameScreen.lives = 0;
                    for (int j = 0; j < 4; j++)
                        lives |= (temp[i++] & 0xff) << (j << 3);
                    world = 0;
                    for (int j = 0; j < 4; j++)
                        world |= (temp[i++] & 0xff) << (j << 3);
                    GameScreen.noGameStarted = (temp[i++] == 1);

                    GameScreen.worldFivePaid = (temp[i++] == 1);

                    // This replaces the world just read. For example, currentLevel 23 gives
                    // world 2.
                    world = currentLevel / 10;

                    Level.settingEnabled = (temp[i++] == 1);
                    practiceStarted = (temp[i++] == 1);

                    difficulty = 0;
                    for (int j = 0; j < 4; j++)
                        difficulty |= (temp[i++] & 0xff) << (j << 3);

                    levelCompleted = (temp[i++] == 1);

                } // else
            } // if

            rs.closeRecordStore();  // close record store

        } catch (Exception ignored) {
        } // catch
    }

    /**
     * Saves current progress state
     */
    public static void saveState() {
        // levelUnlocked (14), highScores (10), collected (50), partialNoticeShown and
        // fullNoticeShown (5 each) must already be allocated. This method does not create them.
        byte[] temp = new byte[500];
        int i = 0;

        // Werte zwischenspeichern
        long savedMoney = money;
        int savedMask = GameScreen.unlockMask;
        int savedBest = GameScreen.bestLevel;

        temp[i++] = 1;              // version number

        try {
            RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);

            // save level also
            temp[i++] = (byte) currentLevel;
            // Lautstaerke
            temp[i++] = (byte) soundVolume;
            // Sound an oder aus
            temp[i++] = (byte) (soundOn ? 1 : 0);
            // Cheats an oder aus.
            temp[i++] = (byte) (GameScreen.cheatMode ? 1 : 0);
            // Freischaltungen
            for (int j = 0; j < 4; j++) {
                // Money and the masks are stored as their low 32 bits, low byte first.
                temp[i++] = (byte) (savedMask & 0xff);
                savedMask >>= 8;
            }
            // Money
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedMoney & 0xffL);
                savedMoney >>= 8;
            }
            // Level Freischaltungen
            for (int j = 0; j <= 13; j++)
                temp[i++] = (byte) (levelUnlocked[j] ? 1 : 0);

            // Highscoretabelle
            for (int j = 0; j < 10; j++) {
                long score = highScores[j];
                for (int k = 0; k < 4; k++) {
                    temp[i++] = (byte) (score & 0xff);
                    score >>= 8;
                }
            }
            // Achievements
            for (int j = 0; j < 50; j++)
                temp[i++] = (byte) (collected[j] ? 1 : 0);

            temp[i++] = (byte) (premiumOwned ? 1 : 0);
            for (int j = 0; j < 5; j++) {
                temp[i++] = (byte) (partialNoticeShown[j] ? 1 : 0);
                temp[i++] = (byte) (fullNoticeShown[j] ? 1 : 0);
            }
            temp[i++] = (byte) (allCleared ? 1 : 0);
            temp[i++] = (byte) (introSeen ? 1 : 0);
            // Testmodus an oder aus?
            temp[i++] = (byte) (testMode ? 1 : 0);
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedBest & 0xff);
                savedBest >>= 8;
            }
            temp[i++] = (byte) (specialStage ? 1 : 0);
            temp[i++] = (byte) (doubledOnce ? 1 : 0);
            int savedLives = GameScreen.lives;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedLives & 0xff);
                savedLives >>= 8;
            }
            long savedState = world;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedState & 0xffL);
                savedState >>= 8;
            }
            temp[i++] = (byte) (noGameStarted ? 1 : 0);
            temp[i++] = (byte) (GameScreen.worldFivePaid ? 1 : 0);
            temp[i++] = (byte) (Level.settingEnabled ? 1 : 0);
            temp[i++] = (byte) (practiceStarted ? 1 : 0);
            long savedBonus = difficulty;
            for (int j = 0; j < 4; j++) {
                temp[i++] = (byte) (savedBonus & 0xffL);
                savedBonus >>= 8;
            }
            temp[i++] = (byte) (levelCompleted ? 1 : 0);

            // The first save adds the record; later saves overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(temp, 0, i);
            } else {
                rs.setRecord(1, temp, 0, i);
            }

            rs.closeRecordStore();

        } catch (Exception ignored) {
        } // catch
    }

    /**
     * Set the game back to a default state, as for a new game
     */
    public static void resetProgress() {
        // Deletes the saved record and resets progress to a new game: level 0, 100 money, 10
        // lives, slots 0 and 1 open. The resets are in the same try as the delete, so they run
        // only if the delete succeeds.
        try {
            RecordStore.deleteRecordStore("BlockBreaker");
            currentLevel = 0;
            // Lautstaerke zuruecksetzen
            soundVolume = 0;
            // schaltet Sound an.
            soundOn = true;
            // startet ohne Cheats.
            cheatMode = false;
            // Die ersten beiden Freischaltungs-Bits setzen.
            unlockMask = 0;
            unlockMask |= 1 << 0;
            unlockMask |= 1 << 1;
            // 100 Startgeld
            money = 100;
            // The title menu comes back on its second entry.
            cursor = 1;
            specialStage = false;
            doubledOnce = false;
            // 10 Leben
            lives = 10;
            world = 0;
            Level.settingEnabled = false;
            for (int j = 0; j <= 13; j++)
                levelUnlocked[j] = false;
            for (int j = 0; j < 50; j++)
                collected[j] = false;

            premiumOwned = false;

            for (int j = 0; j < 5; j++) {
                partialNoticeShown[j] = false;
                fullNoticeShown[j] = false;
            }
            allCleared = false;
            introSeen = false;
            testMode = false;
            bestLevel = 0;
            currentLevel = 0;
            noGameStarted = true;

            worldFivePaid = false;
        } catch (Exception ignored) {}
    }

    /**
     * Calculates integer square root (floor function)
     *
     * @param n Argument
     * @return Largest int that has a square less or equal to n
     */
    public static int integerSqrt(int n) {
        // n must be 0 or more. It builds the root of n from the root of n / 4: for 10, the root of
        // 2 is 1, the candidate is 3, and 10 >= 9 keeps 3; for 8, 8 < 9 gives 2.
        if (n == 0) {
            return 0;
        } else {
            int candidate = (integerSqrt(n >> 2) << 1) + 1;

            return (n < candidate * candidate) ? (candidate - 1) : (candidate);
        }
    }

    /**
     * Creates a new instance of the view.
     */
    public GameScreen() {
        // Loads the level table and font data, makes the logo sprite that boot screen 1001
        // reloads, shows this canvas, and starts the game thread.
        super(false);
        setFullScreenMode(true);
        loadLevels();
        // Zeichensaetze laden
        BitmapFont.loadData();

        bigSprite2 = new BitmapFont();

        bigSprite2.load(8, -1);

        Display.getDisplay(cMIDlet.instance).setCurrent(this);

        // The thread runs run(), which loops until menuCode is -1.
        new Thread(this).start();
    }

    /**
     * Presses and repeats only OR the key's bit into pendingKeys; updateKeyState reads it at the
     * start of the next frame. Unknown codes give 0 and are ignored.
     */
    public void keyPressed(int keyCode) {
        lastKeyPressed = keyCode;
        pendingKeys |= keyMask(keyCode);
    }

    public void keyRepeated(int keyCode) {
        pendingKeys |= keyMask(keyCode);
    }

    public void keyReleased(int keyCode) {
        // Any release ends a held fire.
        Track.fireHeld = false;

        // A key a frame has seen held is dropped now. Otherwise it is kept until the end of the
        // next frame, so a press and release between two frames is still seen once.
        if ((heldKeys & keyMask(keyCode)) != 0) {
            pendingKeys &= ~keyMask(keyCode);
            return;
        }
        // Sonst merken wir es uns, bis es auch wirklich gehalten wurde.
        releasedPending |= keyMask(keyCode);
    }

    /**
     * Device codes and their positive twins share a bit. Fire gives 16 and the 5 key 2048, so
     * masks such as 0x810 accept either.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -22: case -7: case 22: return 524288;   // Softkeys
            case -21: case -4: case 21: return 1048576;
            case -20: case 20: return 16;
            case -11: return 64;
            case -10: return 32;

            case -6: case 6: return 2;                   // Directional Keys
            case -5: case 5: return 8;
            case -2: case 2: return 4;
            case -1: case 1: return 1;

            case 35: return 262144;                      // #
            case 42: return 131072;                      // *

            case 48: return 65536;                       // Number Keys
            case 49: return 128;
            case 50: return 256;
            case 51: return 512;
            case 52: return 1024;
            case 53: return 2048;
            case 54: return 4096;
            case 55: return 8192;
            case 56: return 16384;
            case 57: return 32768;
        }
        return 0;
    }

    /**
     * Aktualisiert den internen Tastenstatus.
     */
    private void updateKeyState() {
        // Alle Tasten die gerade erst gehalten werden, waren vorher nicht gehalten:
        keyFlags = (~heldKeys) & pendingKeys;

        // nicht mehr gehalten, aber gehalten gewesen
        releasedKeys = (heldKeys) & ~pendingKeys;

        // keyFlags is set only in the first frame a key is held, and releasedKeys only in the frame
        // it stops. Both depend on heldKeys still holding the previous frame.
        heldKeys = pendingKeys;

        // The 0x100000 and 0x80000 bits of pendingKeys are cleared as soon as a frame has read
        // them, so screens only see them for that one frame, and a press that arrives while the
        // frame runs stays for the next. Subtracting the bit value clears it because the test
        // above proves the bit is set.
        if ((pendingKeys & 0x100000) != 0) {
            pendingKeys -= 1048576;
        }
        if ((pendingKeys & 0x80000) != 0) {
            pendingKeys -= 524288;
        }
    }

    /**
     * Runs at the end of each frame, after render has seen the short press.
     */
    private void clearReleasedKeys() {
        // losgelassene Tasten freigeben
        pendingKeys &= ~releasedPending;
        releasedPending = 0;
    }

    // Spiellevel einlesen
    public void loadLevels() {
        // Reads levels.dat, at most 15800 bytes, and fills levelCount and levelLengths from its
        // header. Any failure leaves them as they were.
        byte[] temp_level = new byte[15800];

        try {
            levelIndex = new int[3];
            levelData = new int[3][];

            // A relative name resolves from this class's package.
            InputStream level = getClass().getResourceAsStream("levels.dat");

            // One read may return only part of the file, so reading goes on until its end.
            int total = 0;
            int got;
            while ((got = level.read(temp_level, total, temp_level.length - total)) > 0) {
                total += got;
            }
            level.close();
            level = null;

            InputStream temp_convert = new ByteArrayInputStream(temp_level);
            byte[] numbLevel = new byte[2];
            temp_convert.read(numbLevel);

            // Header layout: a 2-byte level count, then one 4-byte length per level. At most 15800
            // bytes are read.
            levelCount = (readUnsigned(numbLevel));

            levelLengths = new int[levelCount];

            numbLevel = new byte[4];

            for (int i = 0; i < levelCount; i++) {
                temp_convert.read(numbLevel);
                // Each length is a 4-byte big-endian value read by readInt.
                levelLengths[i] = readInt(numbLevel);
            }
            temp_convert.close();
            temp_convert = null;

        } catch (Exception ignored) {}
    }

    // Called when the screen is Shown
    public void resumeDisplay() {
        // Shows the canvas again only if it had been paused, and redraws in any case.
        if (appPaused) {
            appPaused = false;

            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Stores the screen and the cursor (in previousOption, which help pages 23 and 24 read back)
     * and drops the current keys. Gameplay goes to the pause menu; any other screen, or
     * afterMessageScreen in place of a message, is restored at once.
     */
    public void pauseDisplay() {
        savedScreen = GameScreen.menuCode;
        appPaused = true;

        // gib die Tasten frei, um keine doppelte Ansteuerung zu verursachen.
        keyFlags = 0;

        previousOption = cursor;
        cursor = 0;

        // Code 32 skips both the redirect and the unpause. Code 38 redirects to afterMessageScreen.
        if (menuCode != 32) {
            if (savedScreen == 38) {
                savedScreen = afterMessageScreen;
            }

            if (savedScreen != GAMEPLAY) {
                cursor = 0;
                setPauseScreen(false);
            } else {
                menuCode = 7;
            }
        }
    }

    /**
     * The run loop sees -1 and ends, which closes the app.
     */
    public void stopGame() {
        menuCode = -1;
    }

    private static final int GAMEPLAY = 5;

    /**
     * The run loop of the game
     */
    public void run() {
        // Each pass counts the clock down when the last frame asked for it, draws into the back
        // buffer, and shows it. render paces each pass to about 25 ms.
        while (menuCode != -1) {

            long time1 = System.currentTimeMillis();

            fps = menuCode == GAMEPLAY && lastScreen == menuCode ? 1000 : 5000;
            lastScreen = menuCode;

            Thread.yield();

            frameTime = time1;
            startTime = 0;

            if (clockRunning) {
                // Wie viel Zeit seit dem letzten Durchlauf vergangen ist; beim ersten Mal 0.
                int delta = (int) (time1 - lastLoopTime);
                // On the first timed pass the elapsed time is counted as 0.
                if (lastLoopTime == 0) {
                    delta = 0;
                    lastLoopTime = System.currentTimeMillis();
                }
                // Restzeit herunterzaehlen, nicht unter 0.
                timeBonus -= delta;
                if (timeBonus < 0) {
                    timeBonus = 0;
                }
                clockRunning = false;
            }
            lastLoopTime = time1;
            // The frame is drawn into the back buffer first; repaint and serviceRepaints then copy
            // it.
            renderFrame(backGraphics);
            repaint();
            serviceRepaints();
        } // while
        cMIDlet.instance.destroyApp(true);
    } // run

    /**
     * Only copies the finished back buffer; all drawing happens in renderFrame.
     */
    public void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void renderFrame(Graphics g) {

        // Keys must be updated before render so each screen sees this frame's presses.
        updateKeyState();

        render(g);

        // This also fires on every frame while frameCounter stays at 0.
        if ((frameCounter % 100 == 0)) {
            System.gc();
        }

        if (comboCount > 1) {
            if (menuCode == GAMEPLAY) {
                fonts[0].imageIndex = 0;
                bigSprite2.drawFrame(0, 119, 108, 4);
            } // if
        } // if

        // Other screens get their soft-key labels here; gameplay draws its own on the panels.
        if (menuCode != GAMEPLAY) {
            drawSoftKeys(g);
            renderTick++;
            if (renderTick % 20L == 0) {
                System.gc();
            }
        } // if

        // Stern-Taste schaltet um
        if ((keyFlags & 0x20000) == 131072) {
            showFps = !showFps;
        }
        // The debug text is drawn at y 58 on every frame.
        g.setColor(0xFFFFFF);
        g.drawString(debugText, 0, 58, Graphics.TOP | Graphics.LEFT);

        // losgelassene Tasten freigeben, damit diese nicht staendig neu ausgeloest werden.
        clearReleasedKeys();
    }

    public static void playJingle(int song, int dura) {
        // Songs of 25 and up, above 6, or equal to 3 do nothing. The rest reach
        // requestMusic only while sound is enabled.
        if (song < 25) {
            if (song > 6 || song == 3) return;
            if (soundOn) {
                requestMusic(song);
            }
        }
    } // playJingle

    /**
     * loads all midi data from s.dat.
     */
    public static void loadSoundData() {
        // Reads s.dat once into soundData; its size is the last entry of OFFSETS. A failure leaves
        // soundData null.
        playerStarted = false;
        if (soundData == null) {
            try {
                InputStream startin = "".getClass().getResourceAsStream("/s.dat");
                soundData = new byte[OFFSETS[OFFSETS.length - 1]];
                new DataInputStream(startin).readFully(soundData);
                startin.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a midi player for the given sound.
     */
    public static Player loadJingle(int song) {
        Player jingle = null;
        try {
            // Plays the slice of soundData for the sound as MIDI. Any failure returns null.
            jingle = Manager.createPlayer(new ByteArrayInputStream(soundData, OFFSETS[song], OFFSETS[song + 1] - OFFSETS[song]), "audio/midi");
        } catch (Exception e) {
        }
        return jingle;
    }

    // The loop thread loads and stops players while the game thread may stop them too (sound
    // off in the options), so playSound and stopSound take turns: two threads closing one
    // player at once can leave the host unable to create any player after.
    public static synchronized void playSound(int song) {
        // A sound that is already loaded is only stopped. Any other sound replaces the player: the
        // old one is closed, and the new one is created, realized and prefetched. -1 just stops.
        if (song != -1) {
            if (currentSound == song && player != null) {
                // Der richtige Sound ist bereits geladen.
                try {
                    player.stop();
                } catch (Exception ignored) { }
            } else {
                try {
                    stopSound();
                    if (player == null) {
                        player = loadJingle(song);
                        player.realize();
                        player.prefetch();
                        currentSound = song;
                    }
                } catch (Exception ignored) { }
            }
        } else {
            stopSound();
        }
    }

    /**
     * A non-looping request leaves a player that it started and that is still running. A request
     * for the sound already playing changes nothing. Otherwise the sound is loaded and started.
     */
    public static void playMusic(int song, boolean loop, int loops) {
        if (song == -1) return;

        if (player != null) {
            if (!loop && playerStarted) {
                if (player.getState() == Player.STARTED) return;
                playerStarted = false;
            }
            if (player.getState() == Player.STARTED && currentSound == song) {
                return;
            }
        }
        try {
            playSound(song);
            if (player != null) {
                playerStarted = true;
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and closes the player and always clears it, so the next playSound creates a new one.
     */
    public static synchronized void stopSound() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            player = null;
        } catch (Exception e) {}
    }

    public static boolean requestSound(int song) {
        // Only stores the request under the LoopThread.class lock for the loop thread to pick up;
        // it always returns true.
        synchronized (LoopThread.class) {
            soundRequest = song;
            requestIsSound = true;
        }
        return true;
    }


	/**
	 * Same as requestSound but marked as music.
	 */
	public static boolean requestMusic( int song ) {
		synchronized ( LoopThread.class ) {
			soundRequest = song;
			requestIsSound = false;
		}
		return true;
	}

	/**
	 * The index is ignored; there is one player.
	 */
	public static void stopSound( int i ) {
		stopSound();
	}

	// true if (x1, y1) lies within radius of (x2, y2)
	public boolean withinRadius( int x1, int y1, int x2, int y2, int radius ) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Compares squared distances. In 1/256 px, the squares stay within int range for distances
		// below 46341 units, about 181 px, well over the 128 px screen.
		return dx * dx + dy * dy <= radius * radius;
	}

	// Draws the level map with its eight slots; the selected slot blinks
	public void drawMap( Graphics g, int tick ) {
		// Draws the map background and paths on bufferGraphics, which the transition screens set,
		// and the top bar on g. Each slot is open, locked or blinking.
		if ( mapSprite == null ) {
			mapSprite = new BitmapFont();
			mapSprite.load( 24, -1 );
		}
		bufferGraphics.setClip( 0, 10, 128, 106 );
		bufferGraphics.setColor( -15958595 );
		bufferGraphics.fillRect( 0, 10, 128, 106 );
		bufferGraphics.setColor( -1 );
		mapSprite.drawFrame( 0, 16, 10, 0 );
		mapSprite.drawFrame( 0, 64, 10, 1 );
		bufferGraphics.fillRect( 72, 29, 38, 4 );
		bufferGraphics.fillRect( 107, 29, 4, 19 );
		bufferGraphics.fillRect( 30, 41, 4, 19 );
		bufferGraphics.fillRect( 34, 56, 22, 4 );
		bufferGraphics.fillRect( 44, 104, 35, 4 );
		bufferGraphics.fillRect( 75, 95, 4, 10 );
		bufferGraphics.fillRect( 8, 76, 4, 28 );
		bufferGraphics.fillRect( 8, 103, 10, 4 );
		bufferGraphics.fillRect( 42, 30, 25, 4 );
		bufferGraphics.fillRect( 30, 68, 25, 4 );
		bufferGraphics.fillRect( 93, 84, 24, 4 );
		bufferGraphics.fillRect( 113, 84, 4, 10 );
		g.setColor( -13358494 );
		g.fillRect( 0, 0, 128, 10 );
		drawCount = 0;
		for ( int i = 0; i < 8; i++ ) {
			boolean visible = true;
			if ( ( unlockMask & 1 << i ) != 0 )
				slotSprites[ i ].imageIndex = 0;
			else
				slotSprites[ i ].imageIndex = 2;
			int x = cellPositions[ i ][ 0 ];
			int y = cellPositions[ i ][ 1 ];
			// An open selected slot blinks between images 0 and 1 every four ticks with a bobbing
			// arrow, 2 px higher over slot 1. A locked selected slot blinks in and out.
			if ( i == menuSelect ) {
				if ( ( unlockMask & 1 << i ) != 0 ) {
					if ( tick % 8 < 4 ) {
						slotSprites[ i ].imageIndex = 0;
						drawArrow( g, cellPositions[ i ][ 0 ] + slotSprites[ i ].getGlyphWidth() / 2,
								cellPositions[ i ][ 1 ] - 1 - ( i == 1 ? 2 : 0 ), 1, 65280 );
					} else {
						slotSprites[ i ].imageIndex = 1;
						drawArrow( g, cellPositions[ i ][ 0 ] + slotSprites[ i ].getGlyphWidth() / 2,
								cellPositions[ i ][ 1 ] - 3 - ( i == 1 ? 2 : 0 ), 1, 65280 );
					}
				} else if ( tick % 8 < 4 )
					visible = true;
				else
					visible = false;
			}
			if ( visible )
				slotSprites[ i ].drawFrame( 0, x, y, 0 );
		}
	}

	/**
	 * Starts a banner of `lines` pages: first page, slide from 99, box at y 15, and the banner
	 * screen 33 at once.
	 */
	public void openBanner( int lines ) {
		frameCounter = 0;
		bannerIndex = 0;
		lineCount = lines;
		previewX = 99;
		bannerY = 15;
		menuCode = 33;
	}

	/**
	 * World index to map slot: 0→0, 1→2, 2→4, 3→5, 4→6, anything else 0. slotToIndex maps these
	 * slots back; slots 1, 3 and 7 are the shop, practice and free play entries.
	 */
	public int indexToSlot( int i ) {
		switch ( i ) {
		case 0:
			return 0;
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 6;
		default:
			return 0;
		}
	}

	//x1, y1, x2, y2, x offset
	public void drawThickLine( Graphics g, int x1, int y1, int x2, int y2, int dx ) {
		// Draws a band 8 lines thick relative to the boss: each of four steps shifts the line dx
		// across and 1 px down and draws it twice, 1 px apart.
		for ( int i = 0; i < 4; i++ ) {
			g.drawLine( (bossX >> 8) + x1 + i * dx, (bossY >> 8) + y1 + i,
					(bossX >> 8) + x2 + i * dx, (bossY >> 8) + y2 + i );
			g.drawLine( (bossX >> 8) + x1 + i * dx, (bossY >> 8) + y1 + i + 1,
					(bossX >> 8) + x2 + i * dx, (bossY >> 8) + y2 + i + 1 );
		}
	}

	/**
	 * Clears the old explosions, then loads one sprite shared by all five new animators.
	 * startExplosion needs this first.
	 */
	public void initExplosions() {
		clearExplosions();
		explosionSprite = new BitmapFont();
		explosionSprite.load( 21, 62 );
		for ( int i = 0; i < 5; i++ )
			explosions[ i ] = new Animator( explosionSprite );
	}

	// Places an explosion near the given point and adds it
	public void startExplosion( int index, int x, int y ) {
		// % and << bind before -=, so the point moves by a random -14..14 px on each axis.
		x -= random.nextInt() % 15 << 8;
		y -= random.nextInt() % 15 << 8;
		( explosions[ index ] ).frame = 0;
		( explosions[ index ] ).setState( 0 );
		( explosions[ index ] ).setPosition( x, y );
		addEntity( explosions[ index ] );
	}

	// Drops the references to the large sprites
	public void clearSprites() {
		// Nulling these makes each stage load its sprites again, and set itself up again, on its
		// next visit.
		bossSprite = null;
		bossBeamSprite = null;
		slotBody = null;
		slotTop = null;
		slotHead = null;
		slotLever = null;
		slotBase = null;
	}

	public void clearExplosions() {
		explosionSprite = null;
		if ( explosions != null ) {
			for ( int i = 0; i < 5; i++ )
				explosions[ i ] = null;
		}
	}

	// Loads the eight map slot sprites
	public void initSlots() {
		// Loads the eight map slot sprites once; later calls keep them.
		if ( slotSprites == null ) {
			slotSprites = new BitmapFont[ 8 ];
			for ( int i = 0; i < 8; i++ )
				slotSprites[ i ] = new BitmapFont();
			slotSprites[ 0 ].load( 25, -1 );
			slotSprites[ 1 ].load( 29, -1 );
			slotSprites[ 2 ].load( 27, -1 );
			slotSprites[ 3 ].load( 32, -1 );
			slotSprites[ 4 ].load( 30, -1 );
			slotSprites[ 5 ].load( 28, -1 );
			slotSprites[ 6 ].load( 31, -1 );
			slotSprites[ 7 ].load( 26, -1 );
		}
	}

	// Maps a map slot to its game index
	public int slotToIndex( int slot ) {
		// Map slot to world index: 0, 2, 4, 5, 6 give 0..4. Slots 1, 3 and 7 give 5, 6 and 7, and
		// any other slot gives 5.
		switch ( slot ) {
		case 0:
			return 0;
		case 1:
			return 5;
		case 2:
			return 1;
		case 3:
			return 6;
		case 4:
			return 2;
		case 5:
			return 3;
		case 6:
			return 4;
		case 7:
			return 7;
		}
		return 5;
	}

	public void drawStatusBar( Graphics g ) {
		// The fill uses whatever colour the caller set.
		g.setClip( 0, 0, 128, 10 );
		g.fillRect( 0, 0, 128, 10 );
		// A locked slot shows its lock text under the title; slot 7 and slot 3 have their own.
		if ( ( unlockMask & 1 << menuSelect ) == 0 ) {
			if ( menuSelect != 7 && menuSelect != 3 )
				drawText( g, 0, 64, infoLineY + 1, texts[ 34 ], 2 );
			else if ( menuSelect == 7 )
				drawText( g, 0, 64, infoLineY + 1, texts[ 234 ], 2 );
			else
				drawText( g, 0, 64, infoLineY + 1, texts[ 235 ], 2 );
			drawText( g, 1, 64, titleLineY, texts[ 199 ], 2 );
		} else {
			// World slots show how many of their ten collectibles are owned; the shop shows the
			// money.
			if ( menuSelect != 1 && menuSelect != 3 && menuSelect != 7 ) {
				int collectedCount = 0;
				// Writes world as a side effect. Slots 0, 2, 4, 5 and 6 map to indexes 0..4,
				// so collected needs at least 50 entries, 10 per index.
				world = slotToIndex( menuSelect );
				for ( int i = 0; i < 10; i++ )
					collectedCount += collected[ i + world * 10 ] ? 1 : 0;
				drawText( g, 0, 61, infoLineY + 1,
						texts[ 197 ] + collectedCount, 2 );
			}
			if ( menuSelect == 1 )
				drawText( g, 0, 61, infoLineY + 1, "$" + money + " ", 2 );
			if ( menuSelect == 3 )
				drawText( g, 0, 64, infoLineY + 1, texts[ 232 ], 2 );
			if ( menuSelect == 7 )
				drawText( g, 0, 64, infoLineY + 1, texts[ 231 ], 2 );
			drawText( g, 1, 64, titleLineY,
					texts[ 25 + menuSelect ], 2 );
		}

		// Holds for 15 frames, then both lines scroll up one pixel per frame. Starting from
		// titleLineY 0 and infoLineY 10, after 10 frames infoLineY reaches 0 and titleLineY has
		// wrapped from -10 to 10.
		// The two lines swap places and scrolling stops.
		if ( scrollState == 2 ) {
			scrollTick++;
			if ( scrollTick == 15 ) {
				scrollState = 1;
				scrollTick = 0;
			}
		} else {
			titleLineY--;
			infoLineY--;
			if ( titleLineY == -10 )
				titleLineY = 10;
			if ( infoLineY == -10 )
				infoLineY = 10;
			if ( titleLineY == 0 || infoLineY == 0 )
				scrollState = 2;
		}

		g.setClip( 0, 0, 128, 116 );
	}

	// Spawns three items around the sprite position
	public void spawnWave( int type ) {
		// Three items under the machine: 20 px left and 31 px down, straight down 23 px, and 15 px
		// right and 38 px down.
		spawnItem( type, bossX - 5120, bossY + 5888 + 2048 );
		spawnItem( type, bossX, bossY + 5888 );
		spawnItem( type, bossX + 3840, bossY + 5888 + 3840 );
	}

	public void checkPaddleHit() {
		int top = bossY + 5120;
		int baseY = hero.baseY;
		// Positions are in 1/256 pixel units. 6656 is 26 px and 5120 is 20 px, so the two side
		// points sit 26 px left and right of bossX, shifted by the gap between top and
		// hero.baseY.
		int leftX = bossX - 6656 + top - baseY;
		int rightX = baseY - top + ( bossX + 6656 );

		// The paddle is hit if it spans the beam's centre line or either of the two side points.
		if ( hero.getRightEdge() >= bossX && hero.getLeftEdge() <= bossX
				|| hero.getRightEdge() >= leftX && hero.getLeftEdge() <= leftX
				|| hero.getRightEdge() >= rightX && hero.getLeftEdge() <= rightX ) {
			hero.addFlag( 8192 );
			ballCount = 0;
			bossTick = 0;
			bossPhase = 3;
		}
	}

	// Clones the first ball into up to count extra balls
	public static void spawnBalls( int count, boolean attached ) {
		// At most 9 balls in total, so balls needs at least 9 slots. A full array makes the call
		// add nothing.
		for ( int i = 0; i < count && ballCount < 9; i++ ) {
			balls[ ballCount ] = new Ball(
					balls[ 0 ] );
			// Needs ballCount >= 1. Because ballCount grows by one per pass, ballCount - i
			// stays the count before the call, so only original balls are copied. With 0 this
			// modulo throws ArithmeticException, and spreadRange() must be positive for the same
			// reason.
			balls[ ballCount ].velX = balls[ ( random
					.nextInt() & 0xfff )
					% ( ballCount - i ) ].velX
					+ ( spreadRange() - ( random.nextInt() & 0xfff )
					% ( spreadRange() * 2 ) );
			// Copies fly upward whatever ball 0 was doing, and keep within the speed limits.
			balls[ ballCount ].velY = -Math
					.abs( balls[ 0 ].velY );
			balls[ ballCount ].clampSpeed();
			balls[ ballCount ].attached = attached;
			ballCount++;
		}
		// Ball 0 is always freed, even if the copies stay attached.
		balls[ 0 ].attached = false;
	}

	//Increase paddle size
	public static void boostPaddle( Track t ) {
		// Stops at size 4 and adds the flag for the size it ends at, so a boost at size 4 adds
		// flag 512 again.
		if ( t.sizeIndex < 4 )
			t.sizeIndex++;
		switch ( t.sizeIndex ) {
		case 1:
			t.addFlag( 4096 );
			break;
		case 2:
			t.addFlag( 128 );
			break;
		case 3:
			t.addFlag( 1024 );
			break;
		case 4:
			t.addFlag( 512 );
			break;
		}
	}

	//Shrink paddle size
	public static void decayPaddle( Track t ) {
		// Stops at size 0 and adds the flag for the size it ends at.
		if ( t.sizeIndex > 0 )
			t.sizeIndex--;
		switch ( t.sizeIndex ) {
		case 0:
			t.addFlag( 32 );
			break;
		case 1:
			t.addFlag( 64 );
			break;
		case 2:
			t.addFlag( 2048 );
			break;
		case 3:
			t.addFlag( 256 );
			break;
		}
	}

	// Grows one paddle and shrinks the other
	public static void swapPaddles() {
		// When playerTouched is set, hero grows and opponent shrinks. Otherwise it is the reverse.
		if ( playerTouched ) {
			boostPaddle( hero );
			decayPaddle( opponent );
		} else {
			boostPaddle( opponent );
			decayPaddle( hero );
		}
	}

	/**
	 * Loads the saved game and opens its level or the map.
	 */
	public static void continueGame() {
		// Loads the save and picks where to resume: the practice duel of the saved difficulty, the
		// map, or the saved level through loading screen 13.
		if ( menuBackground != null )
			menuBackground = null;
		loadState();
		if ( practiceStarted )
			world = 5 + difficulty;
		// Worlds above 4 are practice duels, resumed as from the practice slot 3.
		if ( world > 4 ) {
			specialStage = true;
			practiceStarted = true;
			practiceMode = true;
			menuSelect = 3;
		}

		cursor = 0;
		menuCode = 13;
		BitmapFont.glyphIndex = 0;

		// A finished level resumes on the map. Level 40 unpaid also resumes on the map, at slot 6.
		if ( levelCompleted )
			menuCode = 21;
		// Index 4 without worldFivePaid runs at 21 even when levelCompleted is false.
		if ( world == 4 && !worldFivePaid ) {
			menuCode = 21;
			menuSelect = 6;
		}
	}

	// Draws a text split into lines at '*'
	public static void drawWrappedText( Graphics g, int textIndex, int y, int lineHeight ) {
		int i;
		int prevpos = -1;
		// Each '*' ends a line, and lines are lineHeight - 2 apart, so 10 gives 8 px. The part
		// after the last '*' is always drawn.
		while ( ( i = texts[ textIndex ].indexOf( "*", prevpos + 1 ) ) != -1 ) {
			drawText( g, 0, 64, y, texts[ textIndex ].substring( prevpos + 1, i ), 2 );
			prevpos = i;
			y += lineHeight - 2;
		}
		drawText( g, 0, 64, y, texts[ textIndex ]
				.substring( ( prevpos + 1 ), texts[ textIndex ].length() ), 2 );
	}

	public static void drawFramedRect( Graphics g, int x, int y, int w, int h ) {
		g.setColor( 4456538 );
		// The fill is one pixel smaller than w by h. Three outlines follow: one just outside, one
		// on the edge, and one 1 px inside.
		w--;
		h--;
		g.fillRect( x, y, w, h );
		g.setColor( 7995628 );
		g.drawRect( x - 1, y - 1, w + 2, h + 2 );
		g.setColor( 3724031 );
		g.drawRect( x, y, w, h );
		g.setColor( 2765820 );
		g.drawRect( x + 1, y + 1, w - 2, h - 2 );
	}

    // Speed of a free ball: fixed in free play and bonus rounds, else rising with the level and
    // the speed capsules caught, kept within 768..1536.
    public static int baseSpeed() {
        // Special stages and free play use 1408.
        if (specialStage || Level.freePlay) {
            return 1408;
        }
        // Otherwise 768 + 5 per level + 256 per speed step, kept within 768..1536: level 20 with
        // one step gives 1124, level 49 with none gives 1013.
        return Math.max(768, Math.min(1536, 768 + 5 * currentLevel + 256 * speedSteps));
    }

    public static int sign(int v) {
        return v < 0 ? -1 : 1;
    }

    // Half the width of the random spread of new balls, in 8.8 fixed point.
    public static int spreadRange() {
        return 512;
    }

    // Draws the soft-key labels in the bottom corners, once the fonts are loaded.
    public void drawSoftKeys(Graphics g) {
        BitmapFont.graphics = g;
        // Runs before the fonts exist on the boot screens, so it waits for font 0.
        if (fonts == null || fonts[0] == null) {
            return;
        }
        if (leftLabel != null && leftLabel.trim().length() > 0) {
            drawText(g, 0, 2, 108, leftLabel, 0);
        }
        if (rightLabel != null && rightLabel.trim().length() > 0) {
            drawText(g, 0, 126, 108, rightLabel, 1);
        }
    }

    // The level-loading screen: the logo and a progress bar filled to percent.
    public void drawLoading(Graphics g, int percent) {
        // Draws the logo and the progress bar on black; the bar fills 88 * percent / 100 px.
        BitmapFont.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, 128, 116);
        BitmapFont.glyphIndex = 0;
        bigSprite2.drawFrame(0, (128 - bigSprite2.getGlyphWidth()) / 2, (116 - bigSprite2.getGlyphHeight()) / 2, 0);
        g.setColor(16739121);
        g.drawRect(20, 107, 88, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(21, 108, (88 * percent) / 100, 2);
    }

    // Moves cursor through n entries with the option keys; true on select or back.
    public boolean menuNavigate(int n) {
        // 0x500a moves forward and 0x505 back, wrapping through n entries.
        if ((keyFlags & 0x500a) != 0) {
            playJingle(2, 1);
            cursor = cursor < n - 1 ? cursor + 1 : 0;
        }
        if ((keyFlags & 0x505) != 0) {
            playJingle(2, 1);
            cursor = cursor > 0 ? cursor - 1 : n - 1;
        }
        // Back, the left soft key, 5 or fire counts as a choice. The title menu records the chosen
        // entry in lastCursor.
        if ((keyFlags & 0x180810) == 0) {
            return false;
        }
        if (menuCode == 20) {
            lastCursor = cursor;
        }
        return true;
    }

    // True when a value that drawHud shows has changed since it was drawn.
    public boolean needsRedraw() {
        if (pendingRedraw) {
            return true;
        }
        if (!specialStage) {
            // Compares the seconds digit, the money and the lives with what drawHud last drew;
            // special stages compare hits and specialCounter.
            return ((int) timeBonus / 1000 % 60) % 10 != lastSeconds || money != lastMoney || lives != lastLives;
        }
        return hits != lastHits || specialCounter != lastSpecialCounter;
    }

    // Big-endian readers of the data files
    public static int readUnsigned(byte[] b) {
        return readUnsigned(b, 0);
    }

    public static int readUnsigned(byte[] b, int off) {
        // Two bytes, high first: 0x01 0x2C gives 300.
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    public static int readInt(byte[] b) {
        // Four bytes, high first: 00 00 01 2C gives 300.
        return readUnsigned(b, 0) << 16 | readUnsigned(b, 2);
    }
}
