import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static boolean	hardMode				= false;
	public static boolean	cheatUnlocked			= false;
	public static String[]	extraTexts;
	public static String[]	altTexts;
	public static int		stageTimer				= 0;
	// map cell locations
	public static int[][]	cellPositions			= { { 62, 14 }, { 16, 22 },
					{ 49, 49 }, { 0, 54 }, { 14, 93 }, { 65, 79 }, { 100, 89 }, { 95, 47 } };
	public static String[]	texts;
	public static BitmapFont	coinSprite;
	public static BitmapFont	background				= null;
	public static int		spriteX;
	public static int		spriteY;
	public static int		hasCountdown;
	public static int		animFrame;
	public static BitmapFont	backdrop2				= null;
	public static BitmapFont	cloudSprite				= null;
	public static BitmapFont	iconC					= null;
	public static BitmapFont	menuScreen				= null;
	public static BitmapFont	cursorSprite			= null;
	public static int[]		intValues;
	public static BitmapFont	backdrop				= null;
	public BitmapFont		frameSprite;
	public static int		introTick				= 0;
	public String			message					= null;
	public static int		fireCooldown			= 0;
	public static BitmapFont	helpSprite;
	public static BitmapFont[]	spriteList;
	public static int		menuSelect;
	public static BitmapFont	lostSprite;
	public static BitmapFont	ballSprite;
	public static Animator[]	balls					= new Animator[ 5 ];
	public static boolean[]	achievements;
	public static int		lastIndex;
	public static BitmapFont	mapSprite;
	public static Random	rng						= new Random();
	public static int		levelCounter;
	public static int		roundScore;
	// hero and cpu paddles
	public static Track		hero;
	public static Track		cpuPaddle;
	public static int		bonus					= 0;
	public static boolean	practice				= false;
	public static int		gameState				= 0;
	public static boolean	paused					= false;
	public static boolean	gameOver2				= false;
	public static Ball[]	enemies;
	public static int		enemyCount;
	public static int		unlockMask				= 0;
	public static boolean	playerDead;
	public int				frameCount3				= 0;
	public static long		money					= 100L;
	public static Graphics	bufferGraphics;
	public static int		roundProgress;
	public static int		roundMode;
	public static BitmapFont[]	slotSprites;
	public static int		drawCount				= 0;
	public static int		roundLimit				= 0;
	public static int		roundDelay				= 0;
	public static int		stepCount				= 0;
	public static int		gameSpeed				= 10;
	public static int		requestedIndex			= -1;
	public static boolean	awaitingRequest			= true;
	// status bar scrolling: 2 = holding, 1 = scrolling
	public static int		blinkState				= 2;
	public static int		blinkTick				= 0;
	public static int		flashY					= 0;
	public static int		flashX					= 10;

	public static boolean requestSelection( int index ) {
		requestedIndex = index;
		awaitingRequest = false;
		return true;
	}

	public static void stopSound( int i ) {
		stopPlayback();
	}

	// true if (x1, y1) lies within radius of (x2, y2)
	public boolean withinRadius( int x1, int y1, int x2, int y2, int radius ) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Comparing squares avoids a square root, and the edge counts as inside. dx * dx overflows
		// int past about 46340.
		return dx * dx + dy * dy <= radius * radius;
	}

	// Draws the level map with its eight slots; the selected slot blinks
	public void drawMap( Graphics g, int tick ) {
		if ( mapSprite == null ) {
			mapSprite = new BitmapFont();
			mapSprite.load( 24, -1 );
		}
		bufferGraphics.setClip( 0, 10, 128, 106 );
		bufferGraphics.setColor( -15958595 );
		bufferGraphics.fillRect( 0, 10, 128, 106 );
		bufferGraphics.setColor( -1 );
		mapSprite.draw( 0, 16, 10, 0 );
		mapSprite.draw( 0, 64, 10, 1 );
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
			// Bit i of unlockMask set means slot i is unlocked. Locked slots use variant 2.
			if ( ( unlockMask & 1 << i ) != 0 )
				slotSprites[ i ].variant = 0;
			else
				slotSprites[ i ].variant = 2;
			int x = cellPositions[ i ][ 0 ];
			int y = cellPositions[ i ][ 1 ];
			// An unlocked selected slot switches variant every 4 ticks, and its marker bobs 2 px.
			// Slot 1's marker sits 2 px higher. A locked selected slot is hidden on ticks where
			// tick % 8 >= 4.
			if ( i == menuSelect ) {
				if ( ( unlockMask & 1 << i ) != 0 ) {
					if ( tick % 8 < 4 ) {
						slotSprites[ i ].variant = 0;
						drawMarker( g, cellPositions[ i ][ 0 ] + slotSprites[ i ].getWidth() / 2,
								cellPositions[ i ][ 1 ] - 1 - ( i == 1 ? 2 : 0 ), 1, 65280 );
					} else {
						slotSprites[ i ].variant = 1;
						drawMarker( g, cellPositions[ i ][ 0 ] + slotSprites[ i ].getWidth() / 2,
								cellPositions[ i ][ 1 ] - 3 - ( i == 1 ? 2 : 0 ), 1, 65280 );
					}
				} else if ( tick % 8 < 4 )
					visible = true;
				else
					visible = false;
			}
			if ( visible )
				slotSprites[ i ].draw( 0, x, y, 0 );
		}
	}

	public void resetRound( int mode ) {
		roundScore = 0;
		roundProgress = 0;
		roundMode = mode;
		roundLimit = 99;
		roundDelay = 15;
		gameSpeed = 33;
	}

	public int mapFrame( int i ) {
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
		for ( int i = 0; i < 4; i++ ) {
			// Coordinates are in 1/256 pixel units, so >> 8 turns them into whole pixels. Each
			// pass draws two rows, giving a line 5 rows thick.
			g.drawLine( (spriteX >> 8) + x1 + i * dx, (spriteY >> 8) + y1 + i,
					(spriteX >> 8) + x2 + i * dx, (spriteY >> 8) + y2 + i );
			g.drawLine( (spriteX >> 8) + x1 + i * dx, (spriteY >> 8) + y1 + i + 1,
					(spriteX >> 8) + x2 + i * dx, (spriteY >> 8) + y2 + i + 1 );
		}
	}

	public void initBalls() {
		clearBalls();
		ballSprite = new BitmapFont();
		ballSprite.load( 21, 62 );
		for ( int i = 0; i < 5; i++ )
			balls[ i ] = new Animator( ballSprite );
	}

	// Places a ball near the given point and adds it
	public void launchBall( int index, int x, int y ) {
		// % binds before <<, so the offset is -14..14 px (±3584 units). It can be negative because
		// nextInt() can be negative.
		x -= rng.nextInt() % 15 << 8;
		y -= rng.nextInt() % 15 << 8;
		( balls[ index ] ).frame = 0;
		( balls[ index ] ).setState( 0 );
		( balls[ index ] ).setPosition( x, y );
		addEntity( balls[ index ] );
	}

	// Drops the references to the large sprites
	public void clearSprites() {
		coinSprite = null;
		background = null;
		backdrop2 = null;
		cloudSprite = null;
		iconC = null;
		menuScreen = null;
		cursorSprite = null;
	}

	public void clearBalls() {
		ballSprite = null;
		if ( balls != null ) {
			for ( int i = 0; i < 5; i++ )
				balls[ i ] = null;
		}
	}

	// Loads the eight map slot sprites
	public void initSlots() {
		// Loads only once. Resource ids are not in slot order.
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
		// Any slot outside 0..7 gives 5, the same as slot 1.
		return 5;
	}

	public void drawStatusBar( Graphics g ) {
		g.setClip( 0, 0, 128, 10 );
		g.fillRect( 0, 0, 128, 10 );
		if ( ( unlockMask & 1 << menuSelect ) == 0 ) {
			if ( menuSelect != 7 && menuSelect != 3 )
				drawText( g, 0, 64, flashX + 1, texts[ 34 ], 2 );
			else if ( menuSelect == 7 )
				drawText( g, 0, 64, flashX + 1, texts[ 234 ], 2 );
			else
				drawText( g, 0, 64, flashX + 1, texts[ 235 ], 2 );
			drawText( g, 1, 64, flashY, texts[ 199 ], 2 );
		} else {
			if ( menuSelect != 1 && menuSelect != 3 && menuSelect != 7 ) {
				int besttotal = 0;
				// Writes gameState as a side effect. Slots 0, 2, 4, 5 and 6 map to indexes 0..4,
				// so achievements needs at least 50 entries, 10 per index.
				gameState = slotToIndex( menuSelect );
				for ( int i = 0; i < 10; i++ )
					besttotal += achievements[ i + gameState * 10 ] ? 1 : 0;
				drawText( g, 0, 61, flashX + 1,
						texts[ 197 ] + besttotal, 2 );
			}
			if ( menuSelect == 1 )
				drawText( g, 0, 61, flashX + 1, "$" + money + " ", 2 );
			if ( menuSelect == 3 )
				drawText( g, 0, 64, flashX + 1, texts[ 232 ], 2 );
			if ( menuSelect == 7 )
				drawText( g, 0, 64, flashX + 1, texts[ 231 ], 2 );
			// Slot titles are texts[25] to texts[32].
			drawText( g, 1, 64, flashY,
					texts[ 25 + menuSelect ], 2 );
		}

		// Holds for 15 frames, then both lines scroll up one pixel per frame. Starting from flashY
		// 0 and flashX 10, after 10 frames flashX reaches 0 and flashY has wrapped from -10 to 10.
		// The two lines swap places and scrolling stops.
		if ( blinkState == 2 ) {
			blinkTick++;
			if ( blinkTick == 15 ) {
				blinkState = 1;
				blinkTick = 0;
			}
		} else {
			flashY--;
			flashX--;
			if ( flashY == -10 )
				flashY = 10;
			if ( flashX == -10 )
				flashX = 10;
			if ( flashY == 0 || flashX == 0 )
				blinkState = 2;
		}

		// Restores the clip to the status bar plus the map area (10 + 106 rows).
		g.setClip( 0, 0, 128, 116 );
	}

	// Spawns three items around the sprite position
	public void spawnWave( int i ) {
		// Offsets in pixels: (-20, +31), (0, +23) and (+15, +38).
		spawnItem( i, spriteX - 5120, spriteY + 5888 + 2048 );
		spawnItem( i, spriteX, spriteY + 5888 );
		spawnItem( i, spriteX + 3840, spriteY + 5888 + 3840 );
	}

	public void checkPaddleHit() {
		int top = spriteY + 5120;
		int baseY = hero.baseY;
		// Positions are in 1/256 pixel units. 6656 is 26 px and 5120 is 20 px, so the two side
		// points sit 26 px left and right of spriteX, shifted by the gap between top and
		// hero.baseY.
		int y = spriteX - 6656 + top - baseY;
		int x = baseY - top + ( spriteX + 6656 );

		if ( hero.getRightEdge() >= spriteX && hero.getLeftEdge() <= spriteX
				|| hero.getRightEdge() >= y && hero.getLeftEdge() <= y
				|| hero.getRightEdge() >= x && hero.getLeftEdge() <= x ) {
			hero.addFlag( 8192 );
			enemyCount = 0;
			animFrame = 0;
			hasCountdown = 3;
		}
	}

	// Clones the first ball into up to count extra balls
	public static void spawnEnemies( int count, boolean grounded ) {
		// At most 9 balls in total, so enemies needs at least 9 slots. A full array makes the call
		// add nothing.
		for ( int i = 0; i < count && enemyCount < 9; i++ ) {
			enemies[ enemyCount ] = new Ball(
					enemies[ 0 ] );
			// Needs enemyCount >= 1. Because enemyCount grows by one per pass, enemyCount - i
			// stays the count before the call, so only original balls are copied. With 0 this
			// modulo throws ArithmeticException, and spreadRange() must be positive for the same
			// reason.
			enemies[ enemyCount ].velX = enemies[ ( rng
					.nextInt() & 0xfff )
					% ( enemyCount - i ) ].velX
					+ ( spreadRange() - ( rng.nextInt() & 0xfff )
					% ( spreadRange() * 2 ) );
			// Copies always start moving upward, whatever direction ball 0 has.
			enemies[ enemyCount ].velY = -Math
					.abs( enemies[ 0 ].velY );
			enemies[ enemyCount ].clampSpeed();
			enemies[ enemyCount ].grounded = grounded;
			enemyCount++;
		}
		// Ball 0 is cleared even when count is 0 and no copies were made.
		enemies[ 0 ].grounded = false;
	}

	//Increase paddle size
	public static void boostPaddle( Track t ) {
		// sizeIndex stays within 0..4. At the top the flag for size 4 is added again.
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
		// At 0 the flag for size 0 is added again. After the decrement sizeIndex is at most 3, so
		// there is no case 4.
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
		// When playerDead is set, hero grows and cpuPaddle shrinks. Otherwise it is the reverse.
		if ( playerDead ) {
			boostPaddle( hero );
			decayPaddle( cpuPaddle );
		} else {
			boostPaddle( cpuPaddle );
			decayPaddle( hero );
		}
	}

	/**
	 * Resets the per-level state.
	 */
	public static void updateLevelState() {
		if ( backdrop != null )
			backdrop = null;
		loadState();
		// A finished game forces an index above 4, which switches on practice mode.
		if ( gameOver2 )
			gameState = 5 + bonus;
		if ( gameState > 4 ) {
			paused = true;
			gameOver2 = true;
			practice = true;
			menuSelect = 3;
		}

		levelCounter = 0;
		gameSpeed = 13;
		// lostSprite must already be loaded, or this throws.
		BitmapFont sprite = lostSprite;
		sprite.glyphIndex = 0;

		if ( hardMode )
			gameSpeed = 21;
		// Index 4 without the cheat runs at 21 even when hardMode is off.
		if ( gameState == 4 && !cheatUnlocked ) {
			gameSpeed = 21;
			menuSelect = 6;
		}
	}

	// Draws a text split into lines at '*'
	public static void drawWrappedText( Graphics g, int j, int k, int l ) {
		int i;
		int prevpos = -1;
		while ( ( i = texts[ j ].indexOf( "*", prevpos + 1 ) ) != -1 ) {
			drawText( g, 0, 64, k, texts[ j ].substring( prevpos + 1, i ), 2 );
			prevpos = i;
			k += l - 2;
		}
		// The text after the last '*' is always drawn, so a trailing '*' gives an empty last line.
		drawText( g, 0, 64, k, texts[ j ]
				.substring( ( prevpos + 1 ), texts[ j ].length() ), 2 );
	}

	public static void drawFramedRect( Graphics g, int x, int y, int w, int h ) {
		g.setColor( 4456538 );
		// drawRect covers width + 1 pixels. After this decrement the middle outline spans exactly
		// w by h, the outer one extends 1 px beyond, and the inner one is inset by 1 px.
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
}
