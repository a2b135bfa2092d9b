/*
 * Runs one level of an area-claiming game on a grid of points. The player walks along walls and
 * draws a trail into open ground, and closing that trail onto a wall fills the cells it cuts off
 * from the bouncing ball. handleInput is the per-step entry point: it turns keys into a one-edge
 * move, then runs updateShakes, updateBonus, updateMovement, updatePositions, updateRings,
 * updateEffects and handleOutcome in that order, and paint draws the cached wall-and-fill buffer
 * plus the moving parts. loadLevel sizes the grid and buffer and calls setupLevel, which either
 * builds a fresh border or restores a snapshot through loadState; saveState writes the same
 * layout. Player, enemy and bonus positions are quarter-pixel fixed point and the ball's is 1/32
 * pixel, and updatePositions turns them into the grid points that the edge arrays and filledCells
 * are indexed by.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

	/**
	 * Snapshot buffer of 321 ints filled by saveState; the first slots hold the packed edge and
	 * fill grids, and slots 238 to 306 hold the scalar state.
	 */
	int[] stateData;

	public static final int ITEM_LIMIT = 20;
	/**
	 * Counts handleInput calls; drawSprites halves it and takes it modulo 4 to pick the walking
	 * frame, and resetRound zeroes it.
	 */
	private int frameCounter;

	public int extraLives;
	/**
	 * Set to 1 whenever fire is held in handleInput; nothing in this class clears it.
	 */
	public int actionFlag;
	private int areaWidth;
	private int areaHeight;
	private GameScreen game;
	private Graphics buffer;
	/**
	 * Interior cells filled so far; compared with targetCells to end the level and with totalCells
	 * for the HUD percentage.
	 */
	public int claimedCells;
	/**
	 * Cells needed to win: a difficulty-dependent share of totalCells, computed in setupLevel.
	 */
	public int targetCells;
	public int totalCells;
	public boolean levelOver;
	/**
	 * Why the level stopped, read once by handleOutcome: 0 an enemy touched the player, 1 the ball
	 * hit the player or the trail, 2 the target was reached, 3 time ran out, 4 the trail crossed
	 * itself; -1 once handled.
	 */
	public int outcome;
	/**
	 * Set when the ball reflects off a vertical edge this step, so that its normal x advance is
	 * skipped; cleared at the end of the step.
	 */
	private boolean bouncedX;
	private boolean bouncedY;
	public boolean ready;
	/**
	 * While true, handleInput returns before anything moves; set by startIntro, by a closing trail
	 * and when a snapshot is restored.
	 */
	public boolean introActive;
	public Image ballImage;
	public Image ballAltImage;
	public Image spiderImage;
	public Image[] bonusImages;
	public Image tileImage;
	public Image hudImage;
	public Image fillImage;
	public Image levelBackground;
	public Image playerUpFrame;
	public Image playerRightFrame;
	public Image playerLeftFrame;
	public Image playerDownFrame;
	private Image bufferImage;
	/**
	 * Segment from grid point (col,row) to (col+1,row): 0 none, 1 wall, 2 trail being drawn, 3
	 * border marked while claiming. redrawEdges promotes 2 and 3 to 1.
	 */
	private byte[][] horizontalEdges;
	/**
	 * Segment from grid point (col,row) down to (col,row+1), with the same value codes as
	 * horizontalEdges.
	 */
	private byte[][] verticalEdges;
	/**
	 * Cell whose top-left corner is grid point (col,row); the outer ring is preset to true and
	 * claimArea sets interior cells.
	 */
	private boolean[][] filledCells;
	private int gridWidth;
	private int gridHeight;
	private int cellSize;
	/**
	 * Pixel offset that centres the grid in the play area; it can be negative when
	 * gridWidth*cellSize is wider than the area.
	 */
	private int originX;
	private int originY;
	public int totalScore;
	/**
	 * Score for the area claimed in this level; claimArea recomputes it and checkLevelEnd adds it
	 * to totalScore.
	 */
	public int levelBonus;
	public int lives;
	public int timeRemaining;
	public int maxTime;
	public int difficulty;
	/**
	 * Cycles 15 down to 0 in drawHud and drives the low-time flicker of the time bar.
	 */
	public int flickerTimer;
	public int lowTimeColor;
	public int bannerColor;
	public int lineColor;
	public int highTimeColor;
	public int floorColor;
	public int backgroundColor;
	public int trailColor;
	private boolean unusedFlag;
	private boolean playerActive;
	private boolean moving;
	/**
	 * Last move of the player: 0 right, 1 up, 2 left, 3 down, -1 none.
	 */
	private int direction;
	/**
	 * Player position in quarter pixels; shifting right by 2 gives the screen pixel.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Grid point the player stands on or is leaving, derived from playerX and playerY by
	 * updatePositions.
	 */
	private int cellX;
	private int cellY;
	/**
	 * Grid point the player walks toward; it equals cellX and cellY while standing.
	 */
	private int targetCellX;
	private int targetCellY;
	/**
	 * Quarter pixels moved per step on each axis; 4 is one pixel per step.
	 */
	private int playerSpeed;
	private boolean drawingLine;
	/**
	 * Grid point where the current trail left a wall; the player returns here after dying
	 * mid-trail, and claimArea starts its border walk here.
	 */
	private int lineStartX;
	private int lineStartY;
	/**
	 * True while the player walks back along its own trail and erases it.
	 */
	private boolean retracing;
	/**
	 * Incremented by drawTrail on every paint; its value modulo 6 makes the trail blink during a
	 * death.
	 */
	private int blinkFrame;
	private boolean trailClosed;
	/**
	 * Grid point where the trail met a wall; the border walk in claimArea stops there.
	 */
	private int pathEndX;
	private int pathEndY;
	private boolean ballsActive;
	/**
	 * Ball position in 1/32 pixels. Slot 0 is the live ball, and slots 1 to 5 hold the positions
	 * of the previous five steps, drawn as afterimages during a dash.
	 */
	private int[] ballXs;
	private int[] ballYs;
	/**
	 * Velocity the ball eases toward between dashes.
	 */
	private int ballTargetDx;
	private int ballTargetDy;
	/**
	 * Current ball velocity in 1/32 pixels per step.
	 */
	private int ballDx;
	private int ballDy;
	private int ballCellX;
	private int ballCellY;
	/**
	 * Counts down from 15 to 0 by 2; shifting right by 3 picks one of the two ball frames.
	 */
	private int ballAnimStep;
	private int ballRetargetTimer;
	/**
	 * Multiplier on new drift targets: 2 normally, 3 under bonus 2 and 0 under bonus 1.
	 * updateBonus resets it every step.
	 */
	private int ballSpeedFactor;
	/**
	 * True while the ball is in its slow-down-and-dash cycle rather than drifting.
	 */
	private boolean ballBouncing;
	/**
	 * Within a dash cycle, true between the first stop and the second; it also makes drawSprites
	 * show the afterimages.
	 */
	private boolean ballPhase;
	/**
	 * Drifting steps left before the next dash cycle starts.
	 */
	private int ballPhaseTimer;
	private boolean frozen;
	private boolean enemiesActive;
	/**
	 * Per slot, true while the mover is between grid points; a new direction is chosen only when
	 * it is false.
	 */
	private boolean[] enemyMoving;
	/**
	 * Quarter-pixel x per slot: slot 0 is the bonus item and slots 1 to monsterCount are enemies.
	 */
	private int[] enemyPixelX;
	private int[] enemyPixelY;
	private int[] enemyCellX;
	private int[] enemyCellY;
	/**
	 * Counts down from 15 to 0 by 2; shifting right by 3 picks one of the two spider frames.
	 */
	private int enemyBob;
	/**
	 * Quarter pixels per step for enemies: 4 normally, 7 under bonus 2 and 0 under bonus 1. Zero
	 * stops all enemy and bonus movement for that step.
	 */
	private int monsterSpeed;
	/**
	 * Per-slot step vector with one axis at plus or minus the speed; it is also used to forbid
	 * turning straight back.
	 */
	private int[] enemyDirX;
	private int[] enemyDirY;
	private int[] enemyPrevCells;
	private int[] enemyScratch;
	private int[] enemyTargetCellX;
	private int[] enemyTargetCellY;
	/**
	 * Number of enemies, computed as 1 + difficulty*4/9.
	 */
	private int monsterCount;
	private boolean bonusActive;
	private boolean bonusDestroyed;
	/**
	 * Index into bonusImages for the item on the field or the running effect; -1 when there is
	 * none.
	 */
	private int bonusType;
	private int bonusDuration;
	/**
	 * Steps the bonus item stays on the field; drawSprites makes it blink once less than a third
	 * of bonusDuration is left.
	 */
	private int bonusTimer;
	private int bonusBob;
	/**
	 * Steps left for the running bonus effect; updateBonus counts it down.
	 */
	private int effectTimer;
	private boolean bonusEffectActive;
	private int bonusTextTimer;
	/**
	 * Kept after the effect ends so the pickup text can still show; the text id is 38 +
	 * bonusIndex.
	 */
	private int bonusIndex;
	private boolean introRunning;
	private int introStep;
	private int introTime;
	/**
	 * Values of introTime at which each banner phase starts, set in startIntro.
	 */
	private int[] introThresholds;
	private int introBarHeight;
	private int introCenterY;
	private String statusText;
	private String subText;
	/**
	 * Holds the banner with its text in place until a key is pressed.
	 */
	private boolean introHold;
	private int statusTimer;
	private int introDelay;
	public boolean shaking;
	private int shakeTimer;
	private int shakeDx;
	private int shakeDy;
	public boolean deathPending;
	private int deathTimer;
	private int deathDx;
	private int deathDy;
	private boolean spawnPending;
	/**
	 * -1 idle, 0 the bonus item is being removed, 1 the enemies are being removed after a win;
	 * read by updateShakes and drawSprites.
	 */
	private int monsterShakeState;
	private int spawnTimer;
	private int spawnDx;
	private int spawnDy;
	public boolean fallPending;
	private int fallTimer;
	private int fallDx;
	private int fallDy;
	private boolean ringEffectActive;
	private int ringTimer;
	private int ringCenterX;
	private int ringCenterY;
	private int ringStyle;
	private boolean ring1Started;
	private boolean ring2Started;
	private boolean ring3Started;
	private int ringShrinkStep;
	private int ringRadius1;
	private int ringRadius2;
	private int ringRadius3;
	private boolean effectsActive;
	public boolean explosionActive;
	private boolean sparkActive;
	private boolean sparkBonus;
	public boolean ballDestroyed;
	private int explosionTimer;
	private int sparkTimer;
	private int ballDestroyTimer;
	private int explosionOffset;
	private int sparkOffset;
	private int ballDestroyOffset;
	/**
	 * When true, resetRound leaves the player where it is; it is set after a life is lost.
	 */
	private boolean keepPosition;
	/**
	 * Tells checkLevelEnd that the level may now be concluded.
	 */
	private boolean levelEnding;
	private int spinnerSize;
	private boolean spinning;
	private int spinAngle1;
	private int spinAngle2;
	public int bonusScore;
	private int flashFrame;
	private boolean flashActive;
	public boolean playerDying;
	public boolean finished;
	/**
	 * Held key code from handleInput: 10 left, 11 right, 12 up, 13 down, 14 fire, 1 to 9 number
	 * keys, -1 none. It chooses the player sprite.
	 */
	public int pressedKey;
	public int hudHeight;

	/**
	 * Allocates an empty 321-int snapshot and keeps the screen, which supplies random numbers,
	 * texts, fonts and sounds. loadLevel must run before any other method, because it creates the
	 * grids, arrays and buffer.
	 */
	public Level(GameScreen screen) {
		actionFlag = 0;
		stateData = new int[321];
		game = screen;
	}

	/**
	 * Prepares the buffer, then either builds a fresh level (state is null) or restores a
	 * snapshot, recomputes the difficulty-based limits and starts the intro banner. It needs
	 * loadLevel to have sized the grid, the arrays and bufferImage first.
	 */
	private void setupLevel(int[] state) {
		prepareBuffer();
		buffer.setColor(lineColor);
		ready = true;
		if (state == null) {
			// Example: difficulty 8 gives 1 + 32/9 = 4 enemies and 5400 - 17600/8 = 3200 steps of
			// time.
			monsterCount = 1 + difficulty * 4 / 9;
			maxTime = 5400 - difficulty * 2200 / 8;

			// The ball starts near the centre of the play area, offset by up to about a quarter of
			// each size. The whole sum is shifted by 5 because << binds more loosely than +.
			ballXs[0] = areaWidth / 2
					+ (game.randomInt(2 * areaWidth / 4) - areaWidth / 4) << 5;
			ballYs[0] = (areaHeight - hudHeight) / 2
					+ (game.randomInt(2 * (areaHeight - hudHeight) / 4) - (areaHeight - hudHeight) / 4) << 5;

			// Walls along rows 1 and gridHeight-1 are stored as edges and also drawn once into the
			// buffer, which paint reuses every frame.
			for (int col = 1; col < gridWidth - 1; col++) {
				horizontalEdges[col][1] = 1;
				buffer.drawLine(originX + cellSize * col, originY + cellSize,
						originX + cellSize * (col + 1), originY + cellSize);
				horizontalEdges[col][gridHeight - 1] = 1;
				buffer.drawLine(originX + cellSize * col, originY
						+ cellSize * (gridHeight - 1), originX + cellSize
						* (col + 1), originY + cellSize * (gridHeight - 1));
			}

			for (int row = 1; row < gridHeight - 1; row++) {
				verticalEdges[1][row] = 1;
				buffer.drawLine(originX + cellSize, originY + cellSize * row,
						originX + cellSize, originY + cellSize * (row + 1));
				verticalEdges[gridWidth - 1][row] = 1;
				buffer.drawLine(originX + cellSize * (gridWidth - 1), originY
						+ cellSize * row, originX + cellSize
						* (gridWidth - 1), originY + cellSize * (row + 1));
			}

			// The outer ring of cells lies outside the walls; marking it filled keeps the move
			// checks and claimArea from treating it as open ground.
			for (int row = 0; row < gridHeight; row++) {
				filledCells[0][row] = true;
				filledCells[gridWidth - 1][row] = true;
			}

			for (int col = 0; col < gridWidth; col++) {
				filledCells[col][0] = true;
				filledCells[col][gridHeight - 1] = true;
			}

			// The player starts on the middle point of the bottom wall.
			playerX = originX + gridWidth / 2 * cellSize << 2;
			playerY = originY + (gridHeight - 1) * cellSize << 2;
			cellX = gridWidth / 2;
			cellY = gridHeight - 1;
			direction = -1;
			drawingLine = false;
		}

		// Example: a 19 by 22 point grid has 17*20 = 340 interior cells, so at difficulty 0 the
		// target is 340*65/100 = 221.
		totalCells = (gridWidth - 2) * (gridHeight - 2);
		targetCells = (gridWidth - 2) * (gridHeight - 2)
				* (65 + difficulty * 20 / 8) / 100;
		claimedCells = 0;
		timeRemaining = maxTime;

		shaking = false;
		deathPending = false;
		fallPending = false;
		spawnPending = false;
		effectsActive = false;
		explosionActive = false;
		sparkActive = false;
		ballDestroyed = false;
		blinkFrame = 15;
		monsterShakeState = -1;
		playerSpeed = 4;
		monsterSpeed = 4;
		ballSpeedFactor = 2;
		spinning = false;
		bonusActive = false;

		playerActive = true;
		ballsActive = true;
		enemiesActive = true;
		effectTimer = 0;
		bonusEffectActive = false;
		bonusType = -1;

		// Default enemy posts along the top wall; resetRound moves them for a fresh level, and a
		// snapshot overwrites them.
		enemyPixelX[1] = originX + (gridWidth - 1) * cellSize << 2;
		enemyPixelY[1] = originY + cellSize << 2;
		enemyTargetCellX[1] = gridWidth - 1;
		enemyTargetCellY[1] = 1;

		enemyPixelX[2] = originX + cellSize << 2;
		enemyPixelY[2] = originY + cellSize << 2;
		enemyTargetCellX[2] = 1;
		enemyTargetCellY[2] = 1;

		enemyPixelX[3] = originX + gridWidth / 2 * cellSize << 2;
		enemyPixelY[3] = originY + cellSize << 2;
		enemyTargetCellX[3] = gridWidth / 2;
		enemyTargetCellY[3] = 1;

		enemyPixelX[4] = originX + gridWidth / 4 * cellSize << 2;
		enemyPixelY[4] = originY + cellSize << 2;
		enemyTargetCellX[4] = gridWidth / 4;
		enemyTargetCellY[4] = 1;

		if (state != null) {
			loadState(state);
		}

		// Recomputed after loadState because the snapshot may carry a different difficulty.
		targetCells = (gridWidth - 2) * (gridHeight - 2)
				* (65 + difficulty * 20 / 8) / 100;
		monsterCount = 1 + difficulty * 4 / 9;
		maxTime = 5400 - difficulty * 2200 / 8;
		totalCells = (gridWidth - 2) * (gridHeight - 2);
		targetCells = (gridWidth - 2) * (gridHeight - 2)
				* (65 + difficulty * 20 / 8) / 100;

		introDelay = 0;
		startIntro();

		// Banner text: text 45 followed by the target share as a whole percent.
		statusText = (new StringBuffer()).append(game.getText(45)).append(" ")
				.append(100 * targetCells / totalCells).append("%").toString();
		subText = game.getText(44);
		statusTimer = 80;

		shakeTimer = 5;
		deathTimer = 15;
		spawnTimer = 15;
		fallTimer = 15;
		levelOver = false;
		explosionTimer = 20;
		sparkTimer = 20;
		ballDestroyTimer = 20;
		sparkBonus = false;

		deathDx = 0;
		deathDy = 0;
		shakeDx = 0;
		shakeDy = 0;
		bonusTextTimer = 0;
		System
				.out.println((new StringBuffer()).append("smallMonsterSpeed2 ")
						.append(monsterSpeed).toString());

		// Only a fresh level places enemies and clears trails here. A restored level keeps its
		// saved positions and starts with introActive, so play waits for the banner.
		if (state == null) {
			resetRound();
		}

		if (state != null) {
			introActive = true;
		}
		System
				.out.println((new StringBuffer()).append("smallMonsterSpeed3 ")
						.append(monsterSpeed).toString());
		pressedKey = -1;
	}

	/**
	 * Starts a new attempt. It puts the player back, respawns enemies on a wall away from the
	 * player, erases any unfinished trail and resets every timer and effect flag. It runs for a
	 * fresh level and after a lost life.
	 */
	public void resetRound() {

		playerDying = false;

		finished = false;
		shakeDx = 0;
		shakeDy = 0;
		frameCounter = 0;
		retracing = false;
		System.out.println((new StringBuffer()).append("playerLineStarted ")
				.append(drawingLine).append(" savePlayerPos ").append(
						keepPosition).toString());

		// After a lost life keepPosition is true, so the player stays put; if it was mid-trail,
		// the next block sends it to the trail's start.
		if (!keepPosition) {
			playerX = originX + gridWidth / 2 * cellSize << 2;
			playerY = originY + (gridHeight - 1) * cellSize << 2;
			cellX = gridWidth / 2;
			cellY = gridHeight - 1;
			direction = -1;
		}

		if (drawingLine) {
			drawingLine = false;
			playerX = originX + lineStartX * cellSize << 2;
			playerY = originY + lineStartY * cellSize << 2;
			cellX = lineStartX;
			cellY = lineStartY;
			direction = -1;
		}

		System.out.println((new StringBuffer()).append("playerLineStarted ")
				.append(drawingLine).append(" lvlCornerX ").append(originX)
				.append(" playerLineStartX ").append(lineStartX).toString());
		// Only slots 1 to 4 are read, matching the enemy slots; each entry picks a side wall (0)
		// or the top or bottom wall (1).
		int[] edgeChoice = new int[5];
		edgeChoice[1] = game.randomInt(2);
		edgeChoice[2] = game.randomInt(2);
		edgeChoice[3] = game.randomInt(2);
		edgeChoice[4] = game.randomInt(2);
		// Refreshes the cell fields from the possibly moved pixel positions before they decide the
		// spawn sides.
		updatePositions();
		cellX = ((playerX >> 2) - originX) / cellSize;
		cellY = ((playerY >> 2) - originY) / cellSize;
		// The player stands still on its cell until a key gives it a new target.
		targetCellX = cellX;
		targetCellY = cellY;

		System.out.println("##1");
		// spawn each enemy on a border away from the player
		for (int enemy = 1; enemy < 5; enemy++) {
			// Player in the right half: the side choice sends the enemy to the left wall at a row
			// near the middle, and the wall choice sends it to the top or bottom wall opposite the
			// player's half.
			if (cellX >= gridWidth / 2) {
				if (edgeChoice[enemy] == 0) {
					enemyPixelX[enemy] = originX + cellSize << 2;
					enemyPixelY[enemy] = originY
							+ (game.randomInt(2 * (gridHeight - 4) / 2)
									- (gridHeight - 4) / 2 + gridHeight / 2)
							* cellSize << 2;
				}
				if (cellY <= gridHeight / 2) {
					if (edgeChoice[enemy] == 1) {
						enemyPixelX[enemy] = originX
								+ (game.randomInt(2 * (gridWidth - 4) / 2)
										- (gridWidth - 4) / 2 + gridWidth / 2)
								* cellSize << 2;
						enemyPixelY[enemy] = originY + (gridHeight - 1)
								* cellSize << 2;
					}
				} else if (edgeChoice[enemy] == 1) {
					enemyPixelX[enemy] = originX
							+ (game.randomInt(2 * (gridWidth - 4) / 2)
									- (gridWidth - 4) / 2 + gridWidth / 2)
							* cellSize << 2;
					enemyPixelY[enemy] = originY + cellSize << 2;
				}

			} else {

				// Mirror case for a player in the left half: the side choice uses the right wall.
				if (edgeChoice[enemy] == 0) {
					enemyPixelX[enemy] = originX + (gridWidth - 1) * cellSize << 2;
					enemyPixelY[enemy] = originY
							+ (game.randomInt(2 * (gridHeight - 4) / 2)
									- (gridHeight - 4) / 2 + gridHeight / 2)
							* cellSize << 2;
				}
				if (cellY <= gridHeight / 2) {
					if (edgeChoice[enemy] == 1) {
						enemyPixelX[enemy] = originX
								+ (game.randomInt(2 * (gridWidth - 4) / 2)
										- (gridWidth - 4) / 2 + gridWidth / 2)
								* cellSize << 2;
						enemyPixelY[enemy] = originY + (gridHeight - 1)
								* cellSize << 2;
					}
				} else if (edgeChoice[enemy] == 1) {
					enemyPixelX[enemy] = originX
							+ (game.randomInt(2 * (gridWidth - 4) / 2)
									- (gridWidth - 4) / 2 + gridWidth / 2)
							* cellSize << 2;
					enemyPixelY[enemy] = originY + cellSize << 2;
				}

			}
			// Recomputes enemyCellX and enemyCellY so that each target equals its spawn point and
			// the enemy picks a fresh direction on its first step.
			updatePositions();
			enemyTargetCellX[enemy] = enemyCellX[enemy];
			enemyTargetCellY[enemy] = enemyCellY[enemy];
		}

		System.out.println("##2");
		// Unfinished trail edges (2) are removed; walls (1) stay.
		for (int row = 0; row < gridHeight; row++) {
			for (int col = 0; col < gridWidth; col++) {
				if (horizontalEdges[col][row] == 2)
					horizontalEdges[col][row] = 0;
				if (verticalEdges[col][row] == 2)
					verticalEdges[col][row] = 0;
			}
		}

		System.out.println((new StringBuffer()).append("##3 playerPosX ")
				.append(playerX >> 2).append(" playerPosY ").append(
						playerY >> 2).toString());
		shakeTimer = 5;
		deathTimer = 15;
		spawnTimer = 15;
		fallTimer = 15;
		levelOver = false;
		spinning = false;
		bonusActive = false;
		playerActive = true;
		ballsActive = true;
		enemiesActive = true;
		effectTimer = 0;
		bonusEffectActive = false;
		timeRemaining = maxTime;
		playerSpeed = 4;
		monsterSpeed = 4;
		ballSpeedFactor = 2;
		explosionTimer = 20;
		sparkTimer = 20;
		ballDestroyTimer = 20;
		effectsActive = false;
		shaking = false;
		deathPending = false;
		fallPending = false;
		spawnPending = false;
		effectsActive = false;
		explosionActive = false;
		sparkActive = false;
		sparkBonus = false;
		ballDestroyed = false;
		flashActive = false;
		flashFrame = 0;
		bonusType = -1;
		deathDx = 0;
		deathDy = 0;
		shakeDx = 0;
		shakeDy = 0;
		pressedKey = -1;
		bonusTextTimer = 0;
	}

	/**
	 * Sizes the grid to the play area, stores the sprite images, allocates the per-level arrays
	 * and hands off to setupLevel. state is a snapshot from saveState, or null for a fresh level.
	 * The four player images are strips of four frames stacked vertically, and playerDownFrame
	 * must not be null.
	 */
	public void loadLevel(int width, int height, Image hudImage,
			Image fillImage, Image[] bonusImages, Image spiderImage,
			Image ballImage, Image ballAltImage, int[] state,
			Image levelBackground, Image upFrame, Image rightFrame, Image leftFrame,
			Image downFrame) {
		areaWidth = width;
		areaHeight = height;
		frameCounter = 0;

		// Example: a width of 176 gives cellSize 10, so gridWidth = 176/10 + 1 = 18 points and
		// originX = (176 - 180)/2 = -2.
		if (areaWidth < 130) {
			cellSize = 8;
		} else if (areaWidth < 200) {
			cellSize = 10;
		} else {
			cellSize = 13;
		}

		this.hudImage = hudImage;
		// The play area height excludes the HUD strip at the bottom.
		if (this.hudImage != null)
			hudHeight = this.hudImage.getHeight();
		else
			hudHeight = game.barHeight;
		this.bonusImages = bonusImages;
		playerUpFrame = upFrame;
		playerRightFrame = rightFrame;
		playerLeftFrame = leftFrame;
		playerDownFrame = downFrame;
		this.spiderImage = spiderImage;
		this.ballImage = ballImage;
		this.ballAltImage = ballAltImage;
		this.fillImage = fillImage;
		this.levelBackground = levelBackground;
		// Offscreen buffer that holds background, fills and walls; it changes only when ground is
		// claimed or a snapshot is restored.
		bufferImage = Image.createImage(areaWidth, areaHeight - hudHeight);
		playerActive = true;
		ballsActive = true;
		enemiesActive = true;
		trailClosed = false;

		bonusScore = 0;
		levelBonus = 0; // lvlScore
		gridWidth = areaWidth / cellSize + 1;
		gridHeight = (areaHeight - hudHeight) / cellSize + 1;
		System.out.println((new StringBuffer()).append("lvlWidth ").append(
				gridWidth).append(" lvlHeight  ").append(gridHeight)
				.toString());

		filledCells = new boolean[gridWidth][gridHeight];
		horizontalEdges = new byte[gridWidth][gridHeight];
		verticalEdges = new byte[gridWidth][gridHeight];
		originX = (areaWidth - gridWidth * cellSize) / 2;
		originY = (areaHeight - hudHeight - gridHeight * cellSize) / 2;

		// Six slots each: for the ball, slot 0 plus five history slots; for enemies, slot 0 for
		// the bonus item and slots 1 to 5 for enemies.
		ballXs = new int[6];
		ballYs = new int[6];

		enemyPixelX = new int[6];
		enemyPixelY = new int[6];

		enemyMoving = new boolean[6];
		enemyCellX = new int[6];
		enemyCellY = new int[6];
		enemyTargetCellX = new int[6];
		enemyTargetCellY = new int[6];
		enemyDirX = new int[6];
		enemyDirY = new int[6];
		enemyPrevCells = new int[6];
		enemyScratch = new int[6];

		// A fresh level restores 5 lives when none are left and clears the area score; a restored
		// level gets both from the snapshot.
		if (state == null) {
			if (lives <= 0) {
				lives = 5;
			}
			levelBonus = 0;
		}

		keepPosition = false;
		levelEnding = false;
		frozen = false;
		// playerDownFrame must be non-null here.
		spinnerSize = playerDownFrame.getWidth() * 3 / 2;
		setupLevel(state);

	}

	/**
	 * Drops the image references; drawing fails afterwards until loadLevel supplies new images.
	 */
	public void releaseImages() {
		bonusImages = null;
		playerUpFrame = null;
		playerRightFrame = null;
		playerLeftFrame = null;
		playerDownFrame = null;
		spiderImage = null;
		ballImage = null;
		ballAltImage = null;
		fillImage = null;
		bufferImage = null;
		levelBackground = null;
	}

	/**
	 * Packs the grid and play state into a new 321-int array and returns it; loadState reads the
	 * same layout. Vertical edges, then horizontal edges, then filled cells are stored row by row,
	 * and each row starts on a fresh int.
	 */
	public int[] saveState() {
		int index = 0;
		stateData = new int[321];

		// Two bits per edge and 14 edges per int: when shift reaches 28 the next int begins.
		// Example: gridWidth 19 uses two ints per row, the second holding columns 14 to 18.
		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				stateData[index] += verticalEdges[col][row] << shift;
				shift += 2;
				if (shift == 28) {
					shift = 0;
					index++;
				}
			}
			// Every row ends its current int, so the packing stays aligned with loadState even
			// when the row width is a multiple of 14.
			index++;
		}

		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				stateData[index] += horizontalEdges[col][row] << shift;
				shift += 2;
				if (shift == 28) {
					shift = 0;
					index++;
				}
			}
			index++;
		}

		// One bit per cell and 28 cells per int.
		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				if (filledCells[col][row])
					stateData[index] += 1 << shift;
				else
					stateData[index] += 0 << shift;
				shift++;
				if (shift == 28) {
					shift = 0;
					index++;
				}
			}
			index++;
		}

		System.out.println((new StringBuffer()).append("indeex ").append(index)
				.toString());
		// Fixed slots start at 238, so the packed grids must stay below that index. Example:
		// gridWidth 19 and gridHeight 22 use 22*(2+2+1) = 110 ints.
		stateData[238] = totalScore;
		stateData[239] = claimedCells;
		stateData[240] = timeRemaining;
		stateData[241] = levelBonus;
		stateData[242] = bonusScore;
		stateData[243] = difficulty;
		if (!trailClosed)
			stateData[244] = 0;
		else
			stateData[244] = 1;
		stateData[245] = lives;
		// Slot 0 is the bonus item and slots 1 to 4 are the enemies.
		stateData[246] = enemyTargetCellX[0];
		stateData[247] = enemyTargetCellY[0];
		stateData[248] = enemyTargetCellX[1];
		stateData[249] = enemyTargetCellY[1];
		stateData[250] = enemyTargetCellX[2];
		stateData[251] = enemyTargetCellY[2];
		stateData[252] = enemyTargetCellX[3];
		stateData[253] = enemyTargetCellY[3];
		stateData[254] = enemyTargetCellX[4];
		stateData[255] = enemyTargetCellY[4];
		stateData[256] = enemyPixelX[0];
		stateData[257] = enemyPixelY[0];
		stateData[258] = enemyPixelX[1];
		stateData[259] = enemyPixelY[1];
		stateData[260] = enemyPixelX[2];
		stateData[261] = enemyPixelY[2];
		stateData[262] = enemyPixelX[3];
		stateData[263] = enemyPixelY[3];
		stateData[264] = enemyPixelX[4];
		stateData[265] = enemyPixelY[4];
		stateData[266] = ballXs[0];
		stateData[267] = ballYs[0];
		stateData[268] = playerX;
		stateData[269] = playerY;
		if (shaking)
			stateData[270] = 1;
		else
			stateData[270] = 0;
		if (deathPending)
			stateData[271] = 1;
		else
			stateData[271] = 0;
		if (spawnPending)
			stateData[272] = 1;
		else
			stateData[272] = 0;
		if (fallPending)
			stateData[273] = 1;
		else
			stateData[273] = 0;
		if (effectsActive)
			stateData[274] = 1;
		else
			stateData[274] = 0;
		if (explosionActive)
			stateData[275] = 1;
		else
			stateData[275] = 0;
		if (sparkActive)
			stateData[276] = 1;
		else
			stateData[276] = 0;
		if (ballDestroyed)
			stateData[277] = 1;
		else
			stateData[277] = 0;

		stateData[278] = enemyDirX[0];
		stateData[279] = enemyDirY[0];
		stateData[280] = enemyDirX[1];
		stateData[281] = enemyDirY[1];
		stateData[282] = enemyDirX[2];
		stateData[283] = enemyDirY[2];
		stateData[284] = enemyDirX[3];
		stateData[285] = enemyDirY[3];
		stateData[286] = enemyDirX[4];
		stateData[287] = enemyDirY[4];
		if (bonusActive)
			stateData[288] = 1;
		else
			stateData[288] = 0;

		// All six moving flags are stored, in slots 289 to 294; slot 295 stays zero.
		for (int enemy = 0; enemy < 6; enemy++) {
			if (enemyMoving[enemy])
				stateData[289 + enemy] = 1;
			else
				stateData[289 + enemy] = 0;
		}

		if (bonusEffectActive)
			stateData[296] = 1;
		else
			stateData[296] = 0;
		stateData[297] = bonusType;
		stateData[298] = effectTimer;
		stateData[299] = playerSpeed;

		if (drawingLine) {
			stateData[300] = 1;
		} else
			stateData[300] = 0;

		if (levelOver)
			stateData[301] = 1;
		else
			stateData[301] = 0;

		if (moving) {
			stateData[302] = 1;
		} else
			stateData[302] = 0;

		if (retracing) {
			stateData[303] = 1;
		} else
			stateData[303] = 0;

		stateData[304] = direction;
		stateData[305] = lineStartX;
		stateData[306] = lineStartY;

		return stateData;
	}

	/**
	 * Reverses saveState: it unpacks the grids, repaints fills and walls into the buffer and
	 * restores the scalars. The buffer, grid sizes and arrays must already exist, as they do when
	 * setupLevel calls it.
	 */
	public void loadState(int[] state) {
		int index = 0;
		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				// Each value sits in bits shift and shift+1, and % 4 keeps just those two bits.
				// The shifted value is never negative, because the packing never uses bit 31.
				verticalEdges[col][row] = (byte) ((state[index] >> shift) % 4);
				shift += 2;
				if (shift == 28) {
					index++;
					shift = 0;
				}
			}
			index++;
		}

		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				horizontalEdges[col][row] = (byte) ((state[index] >> shift) % 4);
				shift += 2;
				if (shift == 28) {
					index++;
					shift = 0;
				}
			}
			index++;
		}
		for (int row = 0; row < gridHeight; row++) {
			int shift = 0;
			for (int col = 0; col < gridWidth; col++) {
				if ((state[index] >> shift) % 2 == 1)
					filledCells[col][row] = true;
				else
					filledCells[col][row] = false;

				shift++;
				if (shift == 28) {
					index++;
					shift = 0;
				}
			}
			index++;
		}
		// Only interior cells are painted; the outer ring is filled in the data but lies outside
		// the floor.
		for (int row = 1; row < gridHeight - 1; row++) {
			for (int col = 1; col < gridWidth - 1; col++) {
				if (filledCells[col][row]) {
					buffer.setClip(originX + col * cellSize, originY + row
							* cellSize, cellSize, cellSize);
					buffer.drawImage(fillImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		buffer.setClip(0, 0, areaWidth, areaHeight);
		// Walls (1) go into the buffer; drawTrail draws trail edges (2) each frame instead.
		for (int row = 0; row < gridHeight; row++) {
			for (int col = 0; col < gridWidth; col++) {
				if (horizontalEdges[col][row] == 1) {
					buffer.setColor(lineColor);
					buffer.drawLine(col * cellSize + originX, row * cellSize
							+ originY, (col + 1) * cellSize + originX, row
							* cellSize + originY);
				}
				if (verticalEdges[col][row] == 1) {
					buffer.setColor(lineColor);
					buffer.drawLine(col * cellSize + originX, row * cellSize
							+ originY, col * cellSize + originX, (row + 1)
							* cellSize + originY);
				}
			}
		}
		totalScore = state[238];
		claimedCells = state[239];
		timeRemaining = state[240];
		levelBonus = state[241];
		bonusScore = state[242];
		difficulty = state[243];
		if (state[244] == 0)
			trailClosed = false;
		else
			trailClosed = true;
		lives = state[245];
		enemyTargetCellX[0] = state[246];
		enemyTargetCellY[0] = state[247];
		enemyTargetCellX[1] = state[248];
		enemyTargetCellY[1] = state[249];
		enemyTargetCellX[2] = state[250];
		enemyTargetCellY[2] = state[251];
		enemyTargetCellX[3] = state[252];
		enemyTargetCellY[3] = state[253];
		enemyTargetCellX[4] = state[254];
		enemyTargetCellY[4] = state[255];
		enemyPixelX[0] = state[256];
		enemyPixelY[0] = state[257];
		enemyPixelX[1] = state[258];
		enemyPixelY[1] = state[259];
		enemyPixelX[2] = state[260];
		enemyPixelY[2] = state[261];
		enemyPixelX[3] = state[262];
		enemyPixelY[3] = state[263];
		enemyPixelX[4] = state[264];
		enemyPixelY[4] = state[265];
		ballXs[0] = state[266];
		ballYs[0] = state[267];
		playerX = state[268];
		playerY = state[269];
		if (state[270] == 1)
			shaking = true;
		else
			shaking = false;
		if (state[271] == 1)
			deathPending = true;
		else
			deathPending = false;
		if (state[272] == 1)
			spawnPending = true;
		else
			spawnPending = false;
		if (state[273] == 1)
			fallPending = true;
		else
			fallPending = false;
		if (state[274] == 1)
			effectsActive = true;

		else
			effectsActive = false;
		if (state[275] == 1)
			explosionActive = true;
		else
			explosionActive = false;
		if (state[276] == 1)
			sparkActive = true;
		else
			sparkActive = false;
		if (state[277] == 1)
			ballDestroyed = true;
		else
			ballDestroyed = false;

		enemyDirX[0] = state[278];
		enemyDirY[0] = state[279];
		enemyDirX[1] = state[280];
		enemyDirY[1] = state[281];
		enemyDirX[2] = state[282];
		enemyDirY[2] = state[283];
		enemyDirX[3] = state[284];
		enemyDirY[3] = state[285];
		enemyDirX[4] = state[286];
		enemyDirY[4] = state[287];

		if (state[288] == 1)
			bonusActive = true;
		else
			bonusActive = false;

		for (int enemy = 0; enemy < 6; enemy++) {
			if (state[289 + enemy] == 1)
				enemyMoving[enemy] = true;
			else
				enemyMoving[enemy] = false;
		}

		if (state[296] == 1)
			bonusEffectActive = true;
		else
			bonusEffectActive = false;
		bonusType = state[297];
		effectTimer = state[298];
		playerSpeed = state[299];

		if (state[300] == 1) {
			drawingLine = true;
		} else
			drawingLine = false;

		if (state[301] == 1)
			levelOver = true;
		else
			levelOver = false;

		direction = state[304];

		System.out
				.println((new StringBuffer()).append("smallMonsterSpeed ")
						.append(monsterSpeed).append(" playerLineStarted ")
						.append(drawingLine).toString());
		// Derives cellX and cellY from the restored pixel position.
		updatePositions();
		targetCellX = cellX;
		targetCellY = cellY;

		// Cells come from floor division, so a player caught between points while moving right or
		// down maps to the point it left, and its target is the next point. Moving left or up, the
		// player already maps to its target.
		if (direction == 0 && state[302] == 1) {
			targetCellX++;
		}
		if (direction == 3 && state[302] == 1) {
			targetCellY++;
		}

		if (state[302] == 1) {
			moving = true;
		} else
			moving = false;

		if (state[303] == 1) {
			retracing = true;
		} else
			retracing = false;

		lineStartX = state[305];
		lineStartY = state[306];
	}

	/**
	 * Returns 0 while play goes on and 1 once the area target is met and levelEnding is set,
	 * adding levelBonus and bonusScore to totalScore. It returns 2 when lives or time have run out
	 * and either levelEnding is set or the player is still active. levelEnding is cleared whenever
	 * it returns 1 or 2.
	 */
	public int checkLevelEnd() {
		if (lives > 0 && timeRemaining >= 0 || !levelEnding && !playerActive) {
			if (claimedCells >= targetCells && levelEnding) {
				levelEnding = false;
				totalScore += levelBonus + bonusScore;
				System.out.println((new StringBuffer()).append("score ")
						.append(totalScore).toString());
				System.out.println((new StringBuffer()).append("lvlscore ")
						.append(levelBonus).toString());
				if (game.soundState == 2 && game.soundOn) {
					game.rightSound.play();
				}
				return 1;
			}
			return 0;
		}
		levelEnding = false;
		return 2;
	}

	/**
	 * Per-step entry point. It records the held key, then either releases the held banner, starts
	 * a one-edge move or just advances the world. It returns false when a direction key was taken
	 * (even if the move was refused) or the banner was released, and true otherwise.
	 */
	public boolean handleInput(boolean left, boolean right, boolean up,
			boolean down, boolean fire, boolean key1, boolean key2, boolean key3,
			boolean key4, boolean key5, boolean key6, boolean key7,
			boolean key8, boolean key9) {
		if (introRunning) {
			introDelay--;
		}
		frameCounter++;
		// Later checks win, so when several keys are held the last one listed sets pressedKey.
		if (left) {
			pressedKey = 10;
		}
		if (right) {
			pressedKey = 11;
		}
		if (up) {
			pressedKey = 12;
		}
		if (down) {
			pressedKey = 13;
		}
		if (fire) {
			pressedKey = 14;
		}
		if (key1) {
			pressedKey = 1;
		}
		if (key2) {
			pressedKey = 2;
		}
		if (key3) {
			pressedKey = 3;
		}
		if (key4) {
			pressedKey = 4;
		}
		if (key5) {
			pressedKey = 5;
		}
		if (key6) {
			pressedKey = 6;
		}
		if (key7) {
			pressedKey = 7;
		}
		if (key8) {
			pressedKey = 8;
		}
		if (key9) {
			pressedKey = 9;
		}
		// Odd number keys held alone still count as no key, so the idle sprite shows.
		if (!left && !down && !right && !up && !fire && !key2
				&& !key4 && !key6 && !key8) {
			pressedKey = -1;
		}
		if (fire) {
			actionFlag = 1;
		}
		// A key releases a held banner. levelEnding is raised here if the round is already
		// decided, so checkLevelEnd can act on it.
		if (introRunning && introHold && (up || down || left || right || fire
				|| key1 || key2 || key3 || key4 || key5 || key6
				|| key7 || key8 || key9)) {
			introTime++;
			introHold = false;
			if (lives <= 0) {
				levelEnding = true;
			}
			if (timeRemaining <= 0) {
				levelEnding = true;
			}
			if (claimedCells >= targetCells) {
				levelEnding = true;
			}
			return false;
		}
		// After a win the banner runs while the removal effects keep animating; the player does
		// not move.
		if (introRunning && claimedCells >= targetCells
				&& statusText.equals(game.getText(46))) {
			updateShakes();
			updateBonus();
			updatePositions();
			updateRings();
			updateEffects();
			handleOutcome();
		}
		if (introActive) {
			return true;
		}
		// Up move from point (cellX, cellY) along verticalEdges[cellX][cellY-1]; it is taken only
		// while standing still.
		if (((up || key2) && cellY != 0 && !moving)) {
			// Refuses an empty edge whose cells on both sides are already filled, so the player
			// cannot cut through claimed ground. Walls and trail edges are always walkable.
			if (verticalEdges[cellX][cellY - 1] == 0
					&& filledCells[cellX][cellY - 1]
					&& filledCells[cellX - 1][cellY - 1]) {
			} else {
				if (verticalEdges[cellX][cellY - 1] == 2)
					retracing = true;
				else
					retracing = false;
				targetCellY = cellY - 1;
				targetCellX = cellX;
				direction = 1;
				// Stepping off a wall onto empty ground starts a trail at the current point; each
				// new empty edge is marked 2.
				if (verticalEdges[cellX][cellY - 1] == 0) {
					if (!drawingLine) {
						drawingLine = true;
						lineStartX = cellX;
						lineStartY = cellY;
						verticalEdges[cellX][cellY - 1] = 2;
					} else {
						verticalEdges[cellX][cellY - 1] = 2;
					}
				}
				// Walking back over a trail edge removes it.
				if (retracing) {
					verticalEdges[cellX][cellY - 1] = 0;
				}
			}
			updateShakes();
			updateBonus();
			updateMovement();
			updatePositions();
			updateRings();
			updateEffects();
			handleOutcome();
			// Time falls by one each step, not at all while frozen, and by two under bonus 2.
			// Example: maxTime 5400 lasts 5400 ordinary steps.
			if (!frozen)
				timeRemaining--;
			if (bonusEffectActive && bonusType == 2)
				timeRemaining--;
			if (timeRemaining <= 0) {
				levelOver = true;
				outcome = 3;
				if (game.soundState == 2 && game.soundOn)
					game.wrongSound.play();
			}
			return false;
		}
		// Down move along the edge below the point, verticalEdges[cellX][cellY], with the same
		// rules as the up move.
		if (((down || key8) && cellY != gridHeight && !moving)) {
			if (verticalEdges[cellX][cellY] == 0
					&& filledCells[cellX][cellY]
					&& filledCells[cellX - 1][cellY]) {
			} else {
				if (verticalEdges[cellX][cellY] == 2)
					retracing = true;
				else
					retracing = false;
				targetCellY = cellY + 1;
				targetCellX = cellX;
				direction = 3;
				if (verticalEdges[cellX][cellY] == 0) {
					if (!drawingLine) {
						drawingLine = true;
						lineStartX = cellX;
						lineStartY = cellY;
						verticalEdges[cellX][cellY] = 2;
					} else {
						verticalEdges[cellX][cellY] = 2;
					}
				}
				if (retracing) {
					verticalEdges[cellX][cellY] = 0;
				}
			}
			updateShakes();
			updateBonus();
			updateMovement();
			updatePositions();
			updateRings();
			updateEffects();
			handleOutcome();
			if (!frozen)
				timeRemaining--;
			if (bonusEffectActive && bonusType == 2)
				timeRemaining--;
			if (timeRemaining <= 0) {
				levelOver = true;
				outcome = 3;
				if (game.soundState == 2 && game.soundOn)
					game.wrongSound.play();
			}
			return false;
		}
		// Left move along horizontalEdges[cellX-1][cellY]; the cells above and below that edge
		// decide whether it is blocked.
		if (((left || key4) && cellX != 0 && !moving)) {
			if (horizontalEdges[cellX - 1][cellY] == 0
					&& filledCells[cellX - 1][cellY - 1]
					&& filledCells[cellX - 1][cellY]) {
			} else {
				if (horizontalEdges[cellX - 1][cellY] == 2)
					retracing = true;
				else
					retracing = false;
				targetCellX = cellX - 1;
				targetCellY = cellY;
				direction = 2;
				if (horizontalEdges[cellX - 1][cellY] == 0) {
					if (!drawingLine) {
						drawingLine = true;
						lineStartX = cellX;
						lineStartY = cellY;
						horizontalEdges[cellX - 1][cellY] = 2;
					} else {
						horizontalEdges[cellX - 1][cellY] = 2;
					}
				}
				if (retracing) {
					horizontalEdges[cellX - 1][cellY] = 0;
				}
			}
			updateShakes();
			updateBonus();
			updateMovement();
			updatePositions();
			updateRings();
			updateEffects();
			handleOutcome();
			if (!frozen)
				timeRemaining--;
			if (bonusEffectActive && bonusType == 2)
				timeRemaining--;
			if (timeRemaining <= 0) {
				levelOver = true;
				outcome = 3;
				if (game.soundState == 2 && game.soundOn)
					game.wrongSound.play();
			}
			return false;
		}
		// Right move along horizontalEdges[cellX][cellY], with the same blocking rule as the left
		// move.
		if (((right || key6) && cellX != gridWidth && !moving)) {
			if (horizontalEdges[cellX][cellY] == 0
					&& filledCells[cellX][cellY - 1]
					&& filledCells[cellX][cellY]) {
			} else {
				if (horizontalEdges[cellX][cellY] == 2)
					retracing = true;
				else
					retracing = false;
				targetCellX = cellX + 1;
				targetCellY = cellY;
				direction = 0;
				if (horizontalEdges[cellX][cellY] == 0) {
					if (!drawingLine) {
						drawingLine = true;
						lineStartX = cellX;
						lineStartY = cellY;
						horizontalEdges[cellX][cellY] = 2;
					} else {
						horizontalEdges[cellX][cellY] = 2;
					}

				}
				if (retracing) {
					horizontalEdges[cellX][cellY] = 0;
				}
			}
			updateShakes();
			updateBonus();
			updateMovement();
			updatePositions();
			updateRings();
			updateEffects();
			handleOutcome();
			if (!frozen)
				timeRemaining--;
			if (bonusEffectActive && bonusType == 2)
				timeRemaining--;
			if (timeRemaining <= 0) {
				levelOver = true;
				outcome = 3;
				if (game.soundState == 2 && game.soundOn)
					game.wrongSound.play();
			}
			return false;
		}
		// No move was started this step, but the world still advances and time still runs.
		updateShakes();
		updateBonus();
		updateMovement();
		updatePositions();
		updateRings();
		updateEffects();
		handleOutcome();
		if (!frozen)
			timeRemaining--;
		if (bonusEffectActive && bonusType == 2)
			timeRemaining--;
		if (timeRemaining <= 0) {
			levelOver = true;
			outcome = 3;
			if (game.soundState == 2 && game.soundOn)
				game.wrongSound.play();
		}
		return true;
	}

	/**
	 * Starts the effect of a picked-up item and removes the item from the field; the matching text
	 * shows for 60 steps. Effects that set effectTimer last that many steps, kept alive by
	 * updateBonus.
	 */
	public void applyBonus(int type) {
		bonusType = type;
		bonusIndex = type;
		bonusEffectActive = true;
		if (game.soundState == 2 && game.soundOn)
			game.bonusSound.play();
		switch (bonusType) {
		case 0:
			// The speed gain lasts until resetRound or a restore sets playerSpeed back;
			// updateBonus does not undo it.
			playerSpeed += 3;
			bonusTextTimer = 60;
			bonusActive = false;
			break;

		case 1:
			// Freeze: updateBonus holds ball and enemies still and stops the clock for 200 steps.
			frozen = true;
			bonusTextTimer = 60;
			effectTimer = 200;
			bonusActive = false;
			break;

		case 2:
			ballSpeedFactor = 3;
			bonusTextTimer = 60;
			monsterSpeed = 7;
			effectTimer = 200;
			bonusActive = false;
			break;

		// An extra life. No timer is set here, so updateBonus ends the effect on the next step
		// unless a leftover effectTimer is still positive.
		case 3:
			lives++;
			bonusTextTimer = 60;
			bonusActive = false;
			break;

		case 4:
			// 4 points now and 4 more on each following step until updateBonus ends the effect: 4
			// + 29*4 = 120 in all.
			bonusScore += 4;
			bonusTextTimer = 60;
			effectTimer = 30;
			bonusActive = false;
			break;

		case 5:
			// Spinner: while bonus 5 runs, trails and the player ignore the ball and enemies.
			startSpinner();
			bonusTextTimer = 60;
			effectTimer = 200;
			bonusActive = false;
			break;
		}
	}

	/**
	 * Resets speeds and the freeze to normal every step, counts down the pickup text and the
	 * running effect, and reapplies that effect. Because of this reset, frozen and the speed
	 * values hold only while an effect runs.
	 */
	private void updateBonus() {
		ballSpeedFactor = 2;
		monsterSpeed = 4;
		frozen = false;
		spinning = false;
		if (bonusTextTimer > 0)
			bonusTextTimer--;
		if (bonusEffectActive) {
			effectTimer--;
			// The timer ends the effect before the switch, so the last step already runs with
			// normal values.
			if (effectTimer <= 0) {
				bonusEffectActive = false;
				bonusType = -1;
			}
			switch (bonusType) {
			case 1:
				frozen = true;
				ballSpeedFactor = 0;
				monsterSpeed = 0;
				break;

			case 2:
				ballSpeedFactor = 3;
				monsterSpeed = 7;
				break;

			case 4:
				bonusScore += 4;
				break;

			case 5:
				spinning = true;
				updateSpinner();
				break;
			}
		}
	}

	/**
	 * Draws the buffer shifted by the screen shake, then the HUD, trail, spinner, rings, removal
	 * effects, sprites and banner, so later layers cover earlier ones.
	 */
	public void paint(Graphics g) {
		g.drawImage(bufferImage, 0 + shakeDx, 0 + shakeDy, Graphics.TOP | Graphics.LEFT);
		drawHud(g);
		drawTrail(g);
		drawSpinner(g);
		drawRings(g);
		drawEffects(g);
		drawSprites(g);
		drawIntro(g);

		// Flash after a large claim: over 5 paints, the first two fill every unclaimed interior
		// cell with lineColor.
		if (flashActive) {
			if (flashFrame % 6 < 2) {
				g.setClip(0, 0, areaWidth, areaHeight - hudHeight);
				g.setColor(lineColor);
				for (int col = 1; col < gridWidth - 1; col++) {
					for (int row = 1; row < gridHeight - 1; row++) {
						if (filledCells[col][row] == false) {
							g.fillRect(originX + col * cellSize, originY + row
									* cellSize, cellSize, cellSize);
						}
					}
				}
			}
			flashFrame++;
			if (flashFrame == 5) {
				flashFrame = 0;
				flashActive = false;
			}
		}
	}

	/**
	 * Acts once on a stopped level and then sets outcome to -1. A win queues removal of the
	 * enemies and ball and shows the win banner with text 46; every other reason starts the death
	 * sequence through deathPending.
	 */
	private void handleOutcome() {

		if (levelOver) {
			if (outcome == 2) {
				// monsterShakeState 1 tells updateShakes to remove the enemies, and fallPending
				// removes the ball.
				monsterShakeState = 1;
				spawnPending = true;
				fallPending = true;
				outcome = -1;
				finished = true;
				startIntro();
				statusText = game.getText(46);
				subText = "";
				game.playTrack(2);
			} else if (outcome == 0) {

				playerDying = true;
				outcome = -1;
				deathPending = true;
				System.out.println((new StringBuffer()).append(
						"playerLineStarted ").append(drawingLine).toString());
			} else if (outcome == 1) {
				playerDying = true;
				deathPending = true;
				outcome = -1;
			} else if (outcome == 4) {
				playerDying = true;
				deathPending = true;
				outcome = -1;
			} else if (outcome == 3) {
				playerDying = true;
				deathPending = true;
				outcome = -1;
			}
		}
	}

	/**
	 * Draws the HUD image at the bottom with score, claimed percent and lives, plus a time bar
	 * along the top of the HUD. Text positions come from a table keyed on the HUD image width; any
	 * other width leaves every offset at zero.
	 */
	public void drawHud(Graphics g) {
		String text;
		int hudLeft = areaWidth - hudImage.getWidth() >> 1;
		g.setClip(0, 0, areaWidth, areaHeight);

		g.drawImage(hudImage, (areaWidth - hudImage.getWidth()) / 2, areaHeight
				- hudHeight, Graphics.TOP | Graphics.LEFT);
		int centerX = 0;
		int hudY = 0;
		int percentOffset = 0;
		int livesOffset = 0;
		int timeBarHeight = 0;
		boolean bold = true;
		if (hudImage.getWidth() == 240) {
			hudY = areaHeight - 38;
			centerX = hudLeft + 69;
			percentOffset = 75;
			livesOffset = 64;
			timeBarHeight = 5;
		}
		if (hudImage.getWidth() == 320) {
			hudY = areaHeight - 38;
			centerX = hudLeft + 107;
			percentOffset = 77;
			livesOffset = 63;
			timeBarHeight = 5;
		}
		if (hudImage.getWidth() == 352) {
			hudY = areaHeight - 38;
			centerX = hudLeft + 123;
			percentOffset = 77;
			livesOffset = 64;
			timeBarHeight = 5;
		}
		if (hudImage.getWidth() == 208) {
			hudY = areaHeight - 34;
			centerX = hudLeft + 60;
			percentOffset = 64;
			livesOffset = 54;
			timeBarHeight = 4;
		}
		if (hudImage.getWidth() == 132) {
			hudY = areaHeight - 20 - 1;
			centerX = hudLeft + 38;
			percentOffset = 40;
			livesOffset = 35;
			timeBarHeight = 2;
		}

		// Before the target is met the shown score includes the pending area and bonus scores;
		// afterwards only totalScore is shown.
		if (claimedCells < targetCells) {
			text = Integer
					.toString(levelBonus + totalScore + bonusScore);
		} else {
			text = Integer.toString(totalScore);
		}

		int xLeft = centerX - (game.measureText(text, 1, bold) >> 1);
		game.drawText(g, text, xLeft, hudY, 1, 0, 0, 0);
		xLeft = centerX + percentOffset;
		// Example: 170 of 340 cells shows 50.
		text = Integer.toString(100 * claimedCells / totalCells);

		if (blinkFrame >> 3 != 0) {
			game.drawText(g, text, xLeft - (game.measureText(text, 1, bold) >> 1),
					hudY, 1, 0, 0, 0);
		} else {
			game.drawText(g, text, xLeft - (game.measureText(text, 1, bold) >> 1),
					hudY, 1, 4, 0, 0);
		}

		xLeft += livesOffset;
		text = Integer.toString(lives);
		game.drawText(g, text, xLeft - (game.measureText(text, 1, bold) >> 1),
				hudY, 1, 0, 0, 0);
		g.setClip(0, 0, areaWidth, areaHeight);
		// Example: with maxTime 5400 the bar turns lowTimeColor at 2160 or less. At 540 or less it
		// shows only while flickerTimer is 0 to 7 of its 15-to-0 cycle.
		if (timeRemaining > maxTime * 4 / 10) {
			g.setColor(highTimeColor);
		} else {
			g.setColor(lowTimeColor);
		}
		if (timeRemaining > maxTime / 10 || flickerTimer >> 3 == 0) {
			g.fillRect(0, areaHeight - hudHeight + 1, areaWidth * timeRemaining
					/ maxTime, timeBarHeight);
		}
		flickerTimer--;
		if (flickerTimer < 0)
			flickerTimer = 15;
	}

	/**
	 * Turns every trail (2) and border mark (3) into a wall (1) and redraws all walls into the
	 * buffer; claimArea calls it once the fill is done.
	 */
	private void redrawEdges() {
		buffer.setColor(lineColor);
		buffer.setClip(0, 0, areaWidth, areaHeight);
		for (int row = 0; row < gridHeight; row++) {
			for (int col = 0; col < gridWidth; col++) {
				if (horizontalEdges[col][row] >= 1) {
					buffer.setColor(lineColor);
					horizontalEdges[col][row] = 1;
					buffer.drawLine(col * cellSize + originX, row * cellSize
							+ originY, (col + 1) * cellSize + originX, row
							* cellSize + originY);
				}
				if (verticalEdges[col][row] >= 1) {
					buffer.setColor(lineColor);
					verticalEdges[col][row] = 1;
					buffer.drawLine(col * cellSize + originX, row * cellSize
							+ originY, col * cellSize + originX, (row + 1)
							* cellSize + originY);
				}
			}
		}
	}

	/**
	 * Turns fixed-point positions into grid points by removing the origin and dividing by
	 * cellSize. Example: cellSize 10, originX -2 and playerX 392 give (98 + 2)/10 = 10. Each group
	 * updates only while it is active.
	 */
	private void updatePositions() {
		if (playerActive) {
			cellX = ((playerX >> 2) - originX) / cellSize;
			cellY = ((playerY >> 2) - originY) / cellSize;
		}
		if (ballsActive) {
			ballCellX = ((ballXs[0] >> 5) - originX) / cellSize;
			ballCellY = ((ballYs[0] >> 5) - originY) / cellSize;
		}
		if (enemiesActive) {
			for (int enemy = 1; enemy < monsterCount + 1; enemy++) {
				enemyCellX[enemy] = ((enemyPixelX[enemy] >> 2) - originX)
						/ cellSize;
				enemyCellY[enemy] = ((enemyPixelY[enemy] >> 2) - originY)
						/ cellSize;
			}
		}
		if (bonusActive) {
			enemyCellX[0] = ((enemyPixelX[0] >> 2) - originX) / cellSize;
			enemyCellY[0] = ((enemyPixelY[0] >> 2) - originY) / cellSize;
		}
	}

	/**
	 * Draws the player, ball, enemies, bonus item and pickup text. Each sprite image is a vertical
	 * strip of frames, so each draw clips to one frame and shifts the image up to select it.
	 */
	private void drawSprites(Graphics g) {
		if (playerActive) {
			g.setClip((playerX >> 2) - playerUpFrame.getWidth() / 2 + shakeDx,
					(playerY >> 2) - (playerUpFrame.getHeight() >> 3) + shakeDy,
					playerUpFrame.getWidth(), playerUpFrame.getHeight() >> 2);

			// Walking frame (frameCounter>>1)%4 advances every second step; the clip shows one
			// quarter of the strip height.
			if (pressedKey == 10 || pressedKey == 4) {
				g.drawImage(playerLeftFrame, (playerX >> 2)
						- playerLeftFrame.getWidth() / 2 + shakeDx,
						(playerY >> 2) - (playerLeftFrame.getHeight() >> 3)
								+ shakeDy
								- (frameCounter >> 1) % 4
								* (playerLeftFrame.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
			}
			if (pressedKey == 11 || pressedKey == 6) {
				g.drawImage(playerRightFrame, (playerX >> 2)
						- playerRightFrame.getWidth() / 2 + shakeDx,
						(playerY >> 2) - (playerRightFrame.getHeight() >> 3)
								+ shakeDy
								- (frameCounter >> 1) % 4
								* (playerRightFrame.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
			}
			if (pressedKey == 12 || pressedKey == 2) {
				g.drawImage(playerUpFrame, (playerX >> 2)
						- playerUpFrame.getWidth() / 2 + shakeDx,
						(playerY >> 2) - (playerUpFrame.getHeight() >> 3)
								+ shakeDy
								- (frameCounter >> 1) % 4
								* (playerUpFrame.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
			}
			if (pressedKey == 13 || pressedKey == 8) {
				g.drawImage(playerDownFrame, (playerX >> 2)
						- playerDownFrame.getWidth() / 2 + shakeDx,
						(playerY >> 2) - (playerDownFrame.getHeight() >> 3)
								+ shakeDy
								- (frameCounter >> 1) % 4
								* (playerDownFrame.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
			}
			// Idle or non-direction keys show the first frame of the left-facing strip.
			if (pressedKey == -1 || pressedKey == 5 || pressedKey == 14
					|| pressedKey == 9 || pressedKey == 7 || pressedKey == 3
					|| pressedKey == 1 || pressedKey == 0) {

				g.drawImage(playerLeftFrame, (playerX >> 2)
						- playerLeftFrame.getWidth() / 2 + shakeDx,
						(playerY >> 2) - (playerDownFrame.getHeight() >> 3)
								+ shakeDy, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (ballsActive) {
			if (ballPhase) {
				// Visits slots 5, 3, 1 and 0, so the afterimages are drawn before the live ball; a
				// slot with a zero coordinate has no history yet and is skipped.
				for (int index = 5; index >= 0; index -= index == 1 ? 1 : 2) {
					if ((ballXs[index] >> 5) != 0 && (ballYs[index] >> 5) != 0) {
						g.setClip((ballXs[index] >> 5)
								- (ballImage.getWidth() >> 1) + fallDx,
								(ballYs[index] >> 5)
										- (ballImage.getHeight() >> 2) + fallDy,
								ballImage.getWidth(), ballImage.getHeight() >> 1);
						if (frozen) {
							g.drawImage(ballAltImage, (ballXs[index] >> 5)
									- ballImage.getWidth() / 2 + fallDx,
									(ballYs[index] >> 5)
											- (ballImage.getHeight() >> 2)
											- (ballImage.getHeight() >> 1)
											* (ballAnimStep >> 3) + fallDy, Graphics.TOP | Graphics.LEFT);
						} else if (index == 0) {
							g.drawImage(ballImage, (ballXs[index] >> 5)
									- ballImage.getWidth() / 2 + fallDx,
									(ballYs[index] >> 5)
											- (ballImage.getHeight() >> 2)
											- (ballImage.getHeight() >> 1)
											* (ballAnimStep >> 3) + fallDy, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(ballAltImage, (ballXs[index] >> 5)
									- ballImage.getWidth() / 2 + fallDx,
									(ballYs[index] >> 5)
											- (ballImage.getHeight() >> 2)
											- (ballImage.getHeight() >> 1)
											* (ballAnimStep >> 3) + fallDy, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

			} else {
				g.setClip((ballXs[0] >> 5) - (ballImage.getWidth() >> 1) + fallDx,
						(ballYs[0] >> 5) - (ballImage.getHeight() >> 2) + fallDy,
						ballImage.getWidth(), ballImage.getHeight() >> 1);
				if (frozen) {
					g.drawImage(ballAltImage, (ballXs[0] >> 5)
							- ballImage.getWidth() / 2 + fallDx,
							(ballYs[0] >> 5) - (ballImage.getHeight() >> 2)
									- (ballImage.getHeight() >> 1)
									* (ballAnimStep >> 3) + fallDy, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(ballImage, (ballXs[0] >> 5)
							- ballImage.getWidth() / 2 + fallDx,
							(ballYs[0] >> 5) - (ballImage.getHeight() >> 2)
									- (ballImage.getHeight() >> 1)
									* (ballAnimStep >> 3) + fallDy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (enemiesActive) {
			for (int enemy = 1; enemy < monsterCount + 1; enemy++) {
				// While enemies are being removed they jitter by spawnDx and spawnDy.
				if (monsterShakeState > 0) {

					g.setClip((enemyPixelX[enemy] >> 2)
							- (spiderImage.getWidth() >> 1) + spawnDx,
							(enemyPixelY[enemy] >> 2)
									- (spiderImage.getHeight() >> 2) + spawnDy,
							spiderImage.getWidth(), spiderImage.getHeight() >> 1);

					g.drawImage(spiderImage, (enemyPixelX[enemy] >> 2)
							- spiderImage.getWidth() / 2 + spawnDx,
							(enemyPixelY[enemy] >> 2)
									- (spiderImage.getHeight() >> 2)
									- (spiderImage.getHeight() >> 1)
									* (enemyBob >> 3) + spawnDy, Graphics.TOP | Graphics.LEFT);
				} else {

					g.setClip((enemyPixelX[enemy] >> 2)
							- (spiderImage.getWidth() >> 1),
							(enemyPixelY[enemy] >> 2)
									- (spiderImage.getHeight() >> 2),
							spiderImage.getWidth(), spiderImage.getHeight() >> 1);
					g.drawImage(spiderImage, (enemyPixelX[enemy] >> 2)
							- spiderImage.getWidth() / 2,
							(enemyPixelY[enemy] >> 2)
									- (spiderImage.getHeight() >> 2)
									- (spiderImage.getHeight() >> 1)
									* (enemyBob >> 3), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (bonusActive) {
			// Example: with a duration of 260 the item draws steadily until its timer drops to 86,
			// then only while bonusBob>>3 is 1.
			if (bonusTimer > bonusDuration / 3 || bonusBob >> 3 == 1) {
				if (monsterShakeState == 0) {
					g.setClip((enemyPixelX[0] >> 2)
							- (bonusImages[bonusType].getWidth() >> 1) + spawnDx,
							(enemyPixelY[0] >> 2)
									- (bonusImages[bonusType].getHeight() >> 1)
									+ spawnDy, bonusImages[bonusType].getWidth(),
							bonusImages[bonusType].getHeight());
					g.drawImage(bonusImages[bonusType], (enemyPixelX[0] >> 2)
							- bonusImages[bonusType].getWidth() / 2 + spawnDx,
							(enemyPixelY[0] >> 2)
									- (bonusImages[bonusType].getHeight() >> 1)
									+ spawnDy, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setClip((enemyPixelX[0] >> 2)
							- (bonusImages[bonusType].getWidth() >> 1),
							(enemyPixelY[0] >> 2)
									- (bonusImages[bonusType].getHeight() >> 1),
							bonusImages[bonusType].getWidth(), bonusImages[bonusType].getHeight());
					g.drawImage(bonusImages[bonusType], (enemyPixelX[0] >> 2)
							- bonusImages[bonusType].getWidth() / 2,
							(enemyPixelY[0] >> 2)
									- (bonusImages[bonusType].getHeight() >> 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Pickup text centred just above the bottom edge for as long as bonusTextTimer runs.
		if (bonusTextTimer > 0) {
			int y = areaHeight - game.fontHeight - 3;
			int spacing = 1;
			int textWidth = game.measureText(game.getText(38 + bonusIndex), spacing, true);
			y = y - 4;
			game.drawText(g, game.getText(38 + bonusIndex),
					areaWidth - textWidth >> 1, y, spacing, 0, 0, 0);
		}
	}

	/**
	 * Draws trail edges (2) straight onto the screen each frame, plus a partial segment from the
	 * point just left to the player while it walks an edge. It also advances blinkFrame and
	 * refreshes the cell fields.
	 */
	private void drawTrail(Graphics g) {
		g.setColor(trailColor);
		// During a death the trail switches to lineColor on 3 of every 6 frames.
		if ((deathPending || shaking) && blinkFrame % 6 < 3) {
			g.setColor(lineColor);
		}
		blinkFrame++;
		updatePositions();

		if (drawingLine) {
			for (int row = 0; row < gridHeight; row++) {
				for (int col = 0; col < gridWidth; col++) {
					// Edges at the point the player maps to are skipped while it moves; the
					// partial segments below stand in for them.
					if (!moving || cellX != col || cellY != row) {
						if (horizontalEdges[col][row] == 2) {
							g.drawLine(col * cellSize + originX, row * cellSize
									+ originY, (col + 1) * cellSize + originX,
									row * cellSize + originY);
						}
						if (verticalEdges[col][row] == 2) {
							g.drawLine(col * cellSize + originX, row * cellSize
									+ originY, col * cellSize + originX,
									(row + 1) * cellSize + originY);
						}
					}
				}
			}

			// Drawing forward, the segment grows from the point just left to the player. Moving
			// left or up, the floored point is already the target, so the segment starts one point
			// further on.
			if (!retracing && moving) {
				if (originX + targetCellX * cellSize < playerX >> 2) {
					g.drawLine((cellX + 1) * cellSize + originX, cellY
							* cellSize + originY, playerX >> 2, playerY >> 2);
					// Restores a trail edge at this point that the loop above skipped.
					if (verticalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, cellX * cellSize + originX,
								(cellY + 1) * cellSize + originY);
					}
				} else if (originX + targetCellX * cellSize > playerX >> 2) {
					g.drawLine(cellX * cellSize + originX, cellY * cellSize
							+ originY, playerX >> 2, playerY >> 2);
					if (verticalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, cellX * cellSize + originX,
								(cellY + 1) * cellSize + originY);
					}
				}

				if (originY + targetCellY * cellSize < playerY >> 2) {
					g.drawLine(cellX * cellSize + originX, (cellY + 1)
							* cellSize + originY, playerX >> 2, playerY >> 2);
					if (horizontalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, (cellX + 1) * cellSize + originX,
								cellY * cellSize + originY);
					}
				} else if (originY + targetCellY * cellSize > playerY >> 2) {
					g.drawLine(cellX * cellSize + originX, cellY * cellSize
							+ originY, playerX >> 2, playerY >> 2);
					if (horizontalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, (cellX + 1) * cellSize + originX,
								cellY * cellSize + originY);
					}
				}
			}

			// Retracing, the walked edge is already cleared, so the segment covers only what is
			// left between the player and its target.
			if (retracing && moving) {
				if (originX + targetCellX * cellSize < playerX >> 2) {
					g.drawLine(cellX * cellSize + originX, cellY * cellSize
							+ originY, playerX >> 2, playerY >> 2);
					if (verticalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, cellX * cellSize + originX,
								(cellY + 1) * cellSize + originY);
					}
				} else if (originX + targetCellX * cellSize > playerX >> 2) {
					g.drawLine((cellX + 1) * cellSize + originX, cellY
							* cellSize + originY, playerX >> 2, playerY >> 2);
					if (verticalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, cellX * cellSize + originX,
								(cellY + 1) * cellSize + originY);
					}
				}

				if (originY + targetCellY * cellSize < playerY >> 2) {
					g.drawLine(cellX * cellSize + originX, cellY * cellSize
							+ originY, playerX >> 2, playerY >> 2);
					if (horizontalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, (cellX + 1) * cellSize + originX,
								cellY * cellSize + originY);
					}
				} else if (originY + targetCellY * cellSize > playerY >> 2) {
					g.drawLine(cellX * cellSize + originX, (cellY + 1)
							* cellSize + originY, playerX >> 2, playerY >> 2);
					if (horizontalEdges[cellX][cellY] == 2) {
						g.drawLine(cellX * cellSize + originX, cellY * cellSize
								+ originY, (cellX + 1) * cellSize + originX,
								cellY * cellSize + originY);
					}
				}
			}
		}
	}

	/**
	 * Advances the player, ball, enemies and bonus item one step and detects collisions, setting
	 * levelOver and outcome. A closed trail calls claimArea and returns at once, so the ball and
	 * enemies skip that step.
	 */
	private void updateMovement() {
		if (playerActive && !deathPending && !shaking && !explosionActive) {
			// Steps toward the target on each axis; after a move only one axis differs, so the
			// path is straight.
			if ((playerX >> 2) - originX < targetCellX * cellSize) {
				playerX += playerSpeed;
				moving = true;
			}
			if ((playerX >> 2) - originX > targetCellX * cellSize) {
				playerX -= playerSpeed;
				moving = true;
			}
			if ((playerY >> 2) - originY < targetCellY * cellSize) {
				playerY += playerSpeed;
				moving = true;
			}
			if ((playerY >> 2) - originY > targetCellY * cellSize) {
				playerY -= playerSpeed;
				moving = true;
			}

			// Snaps when within one step on both axes. Example: cellSize 10 at speed 4 reaches the
			// next point after 10 steps.
			if ((playerX + playerSpeed >> 2) - originX >= targetCellX
					* cellSize
					&& (playerX - playerSpeed >> 2) - originX <= targetCellX
							* cellSize
					&& (playerY + playerSpeed >> 2) - originY >= targetCellY
							* cellSize
					&& (playerY - playerSpeed >> 2) - originY <= targetCellY
							* cellSize) {
				playerX = targetCellX * cellSize + originX << 2;
				playerY = targetCellY * cellSize + originY << 2;
				moving = false;
				updatePositions();
				// Retraced all the way back to a wall: the trail is gone, so drawing ends.
				if (retracing
						&& drawingLine
						&& (verticalEdges[cellX][cellY] == 1
								|| (cellY != 0 && verticalEdges[cellX][cellY - 1] == 1)
								|| horizontalEdges[cellX][cellY] == 1 || (cellX != 0 && horizontalEdges[cellX - 1][cellY] == 1))) {
					drawingLine = false;
				}

				// Arrived at a point that has a trail edge other than the one just walked, so the
				// trail crossed itself. The edge just walked is the one below when moving up (1),
				// above when moving down (3), to the right when moving left (2) and to the left
				// when moving right (0).
				if ((!retracing && drawingLine)
						&& ((direction != 1 && verticalEdges[cellX][cellY] == 2)
								|| (direction != 3 && cellY > 0 && verticalEdges[cellX][cellY - 1] == 2)
								|| (direction != 2 && horizontalEdges[cellX][cellY] == 2) || (direction != 0 && cellX > 0 && horizontalEdges[cellX - 1][cellY] == 2))) {
					levelOver = true;
					outcome = 4;
					if (game.soundState == 2 && game.soundOn
							&& !playerDying) {
						game.wrongSound.play();
					}
				} else if (!retracing
						&& drawingLine
						&& (verticalEdges[cellX][cellY] == 1
								|| (cellY != 0 && verticalEdges[cellX][cellY - 1] == 1)
								|| horizontalEdges[cellX][cellY] == 1 || (cellX != 0 && horizontalEdges[cellX - 1][cellY] == 1))) {
					drawingLine = false;
					moving = false;
					trailClosed = true;
					pathEndX = cellX;
					pathEndY = cellY;
					if (!introActive) {
						introActive = true;
					}
					claimArea();
					return;
				}

			}
		}

		if (ballsActive) {
			// History shifts before the live ball moves, so slot 1 holds last step's position.
			for (int trail = 5; trail > 0; trail--) {
				ballXs[trail] = ballXs[trail - 1];
				ballYs[trail] = ballYs[trail - 1];
			}
			ballAnimStep -= 2;
			if (ballAnimStep < 0)
				ballAnimStep = 15;
			if (!frozen) {

				// Dash cycle: the ball slows by 2 per axis until near zero. At the first stop it
				// launches a dash; at the second the cycle ends, and ballPhaseTimer is set to a
				// random wait plus 50 + 4*difficulty.
				if (ballBouncing) {
					if (ballDx > 0)
						ballDx -= 2;
					if (ballDx < 0)
						ballDx += 2;
					if (ballDy > 0)
						ballDy -= 2;
					if (ballDy < 0)
						ballDy += 2;
					if ((ballDx + 2 >= 0 && ballDx - 2 <= 0)
							&& (ballDy + 2 >= 0 && ballDy - 2 <= 0)) {
						ballDx = 0;
						ballDy = 0;
						if (!ballPhase)
							ballPhase = true;
						else {
							ballPhase = false;
							ballBouncing = false;
							ballPhaseTimer = game.randomInt(100)
									+ (50 + difficulty * 4);
						}
					}
					if (ballPhase && ballDx == 0 && ballDy == 0) {
						// Dash speed is a random value pushed out to at least 30+3*difficulty
						// backwards or 40+3*difficulty forwards on each axis. When chance is below
						// 5, each axis is aimed at the player; ballXs>>3 puts the ball in quarter
						// pixels like playerX.
						int chance = game.randomInt(25 - 2 * difficulty);
						ballDx = game.randomInt(2 * (30 + 3 * difficulty))
								- (30 + 3 * difficulty);
						ballDy = game.randomInt(2 * (30 + 3 * difficulty))
								- (30 + 3 * difficulty);
						if (ballDx < 0)
							ballDx -= 30 + 3 * difficulty;
						else
							ballDx += 40 + 3 * difficulty;
						if (ballDy < 0)
							ballDy -= 30 + 3 * difficulty;
						else
							ballDy += 40 + 3 * difficulty;
						if (playerX > ballXs[0] >> 3 && chance < 5)
							ballDx = Math.abs(ballDx);
						if (playerX < ballXs[0] >> 3 && chance < 5)
							ballDx = -Math.abs(ballDx);
						if (playerY > ballYs[0] >> 3 && chance < 5)
							ballDy = Math.abs(ballDy);
						if (playerY < ballYs[0] >> 3 && chance < 5)
							ballDy = -Math.abs(ballDy);
					}
				}
				// Drift: velocity moves one unit per step toward a target that is chosen again
				// when the retarget timer runs out, and never goes past its size. Example:
				// difficulty 0 and factor 2 give targets up to 15*2 = 30, under one pixel per
				// step.
				if (!ballBouncing) {
					if (ballRetargetTimer <= 0) {
						ballRetargetTimer = game.randomInt(150);
						ballTargetDx = (game.randomInt(2 * (15 + 3 * difficulty))
								- (15 + 3 * difficulty))
								* ballSpeedFactor;
						ballTargetDy = (game.randomInt(2 * (15 + 3 * difficulty))
								- (15 + 3 * difficulty))
								* ballSpeedFactor;
					}
					if (ballTargetDx > 0)
						ballDx++;
					if (ballTargetDx < 0)
						ballDx--;
					if (ballTargetDy > 0)
						ballDy++;
					if (ballTargetDy < 0)
						ballDy--;
					if (Math.abs(ballDx) > Math.abs(ballTargetDx)) {
						ballDx = ballTargetDx;
					}
					if (Math.abs(ballDy) > Math.abs(ballTargetDy)) {
						ballDy = ballTargetDy;
					}
					ballPhaseTimer--;
					if (ballPhaseTimer <= 0) {
						ballBouncing = true;
					}

				}

				// A ball overlapping the player while a trail is drawn costs a life unless the
				// spinner runs. The ball box is its width by half its height, which matches one
				// drawn frame.
				if (drawingLine
						&& (!bonusEffectActive || bonusType != 5)
						&& (ballXs[0] >> 5) - ballImage.getWidth() / 2 <= playerX >> 2
						&& (ballXs[0] >> 5) + ballImage.getWidth() / 2 >= playerX >> 2
						&& (ballYs[0] >> 5) - ballImage.getHeight() / 4 <= playerY >> 2
						&& (ballYs[0] >> 5) + ballImage.getHeight() / 4 >= playerY >> 2) {
					bouncedX = true;
					ballDx = -ballDx;
					ballTargetDx = -ballTargetDx;
					ballXs[0] += ballDx;
					levelOver = true;
					outcome = 1;
					if (game.soundState == 2 && game.soundOn
							&& !playerDying) {
						game.wrongSound.play();
					}
				}
				// Moving right across the grid line on its right: a wall reflects the ball and
				// steps it back, while a trail edge reflects it and costs a life.
				if (ballDx >= 0
						&& (ballXs[0] >> 5) + ballImage.getWidth() / 2 >= originX
								+ (ballCellX + 1) * cellSize
						&& (ballXs[0] >> 5) - ballImage.getWidth() / 2 <= originX
								+ (ballCellX + 1) * cellSize) {
					if (verticalEdges[ballCellX + 1][ballCellY] == 1) {
						bouncedX = true;
						ballDx = -ballDx;
						ballTargetDx = -ballTargetDx;
						ballXs[0] += ballDx;
					}
					if ((!bonusEffectActive || bonusType != 5)
							&& verticalEdges[ballCellX + 1][ballCellY] == 2) {
						bouncedX = true;
						ballDx = -ballDx;
						ballTargetDx = -ballTargetDx;
						ballXs[0] += ballDx;
						levelOver = true;
						outcome = 1;
						if (game.soundState == 2 && game.soundOn
								&& !playerDying) {
							game.wrongSound.play();
						}
					}
				}
				if (ballDx < 0
						&& (ballXs[0] >> 5) + ballImage.getWidth() / 2 >= originX
								+ ballCellX * cellSize
						&& (ballXs[0] >> 5) - ballImage.getWidth() / 2 <= originX
								+ ballCellX * cellSize) {
					if (verticalEdges[ballCellX][ballCellY] == 1) {
						bouncedX = true;
						ballDx = -ballDx;
						ballTargetDx = -ballTargetDx;
						ballXs[0] += ballDx;
					}
					if ((!bonusEffectActive || bonusType != 5)
							&& verticalEdges[ballCellX][ballCellY] == 2) {
						bouncedX = true;
						ballDx = -ballDx;
						ballTargetDx = -ballTargetDx;
						ballXs[0] += ballDx;
						levelOver = true;
						outcome = 1;
						if (game.soundState == 2 && game.soundOn
								&& !playerDying) {
							game.wrongSound.play();
						}
					}
				}
				// After a reflection the position has already changed, so it is not advanced
				// again.
				if (!bouncedX) {
					ballXs[0] += ballDx;
				}
				// The cell is refreshed so the vertical test uses the column after the move.
				updatePositions();
				if (ballDy >= 0
						&& (ballYs[0] >> 5) + ballImage.getHeight() / 4 >= originY
								+ (ballCellY + 1) * cellSize
						&& (ballYs[0] >> 5) - ballImage.getHeight() / 4 <= originY
								+ (ballCellY + 1) * cellSize) {
					if (horizontalEdges[ballCellX][ballCellY + 1] == 1) {
						bouncedY = true;
						ballDy = -ballDy;
						ballTargetDy = -ballTargetDy;
						ballYs[0] += ballDy;
					}
					if ((!bonusEffectActive || bonusType != 5)
							&& horizontalEdges[ballCellX][ballCellY + 1] == 2) {
						bouncedY = true;
						ballDy = -ballDy;
						ballTargetDy = -ballTargetDy;
						ballYs[0] += ballDy;
						levelOver = true;
						outcome = 1;
						if (game.soundState == 2 && game.soundOn
								&& !playerDying) {
							game.wrongSound.play();
						}
					}
				}
				if (ballDy < 0
						&& (ballYs[0] >> 5) + ballImage.getHeight() / 4 >= originY
								+ ballCellY * cellSize
						&& (ballYs[0] >> 5) - ballImage.getHeight() / 4 <= originY
								+ ballCellY * cellSize) {
					if (horizontalEdges[ballCellX][ballCellY] == 1) {
						bouncedY = true;
						ballDy = -ballDy;
						ballTargetDy = -ballTargetDy;
						ballYs[0] += ballDy;
					}
					if ((!bonusEffectActive || bonusType != 5)
							&& horizontalEdges[ballCellX][ballCellY] == 2) {
						bouncedY = true;
						ballDy = -ballDy;
						ballTargetDy = -ballTargetDy;
						ballYs[0] += ballDy;
						levelOver = true;
						outcome = 1;
						if (game.soundState == 2 && game.soundOn
								&& !playerDying) {
							game.wrongSound.play();
						}
					}
				}
				if (!bouncedY) {
					ballYs[0] += ballDy;
				}
				if (bouncedX || bouncedY) {
					bouncedX = false;
					bouncedY = false;
				}
				ballRetargetTimer--;
			}
		}

		if (enemiesActive) {

			enemyBob -= 2;
			if (enemyBob < 0)
				enemyBob = 15;
			bonusBob -= 2;
			if (bonusBob < 0)
				bonusBob = 15;

			// Slot 0, the bonus item, moves only while it exists, always at speed 2 and in random
			// directions.
			boolean[] open = new boolean[4];
			int index;
			if (bonusActive)
				index = 0;
			else
				index = 1;
			for (; index < monsterCount + 1; index++) {
				int speed = monsterSpeed;
				// A frozen step moves nothing and also skips the enemy touch test.
				if (speed == 0)
					break;
				if (index == 0)
					speed = 2;
				// Moving means the enemy is between cells. A new direction is chosen only on
				// arrival at a point.
				if (enemyMoving[index]) {
				} else {
					// Non-strict test: walls, trails and marks are all walkable, so enemies never
					// cross empty ground.
					updatePositions();
					open[0] = isEdgeOpen(enemyCellX[index], enemyCellY[index],
							0, false);
					open[1] = isEdgeOpen(enemyCellX[index], enemyCellY[index],
							1, false);
					open[2] = isEdgeOpen(enemyCellX[index], enemyCellY[index],
							2, false);
					open[3] = isEdgeOpen(enemyCellX[index], enemyCellY[index],
							3, false);

					// never turn straight back
					if (enemyDirX[index] == -speed) {
						open[0] = false;
					} else if (enemyDirY[index] == speed) {
						open[1] = false;
					} else if (enemyDirX[index] == speed) {
						open[2] = false;
					} else if (enemyDirY[index] == -speed) {
						open[3] = false;
					}

					int dir;
					if (index != 0) {
						// Chase direction follows the axis with the larger distance to the player.
						// The y tests come last, so they override the x result whenever the rows
						// differ. A random value below 4 takes it, otherwise a random direction is
						// used; the range 9-difficulty shrinks as difficulty rises, so chasing
						// becomes more likely.
						int bestDir = 0;
						int random = game.randomInt(9 - difficulty);
						if (enemyCellX[index] < cellX) {
							bestDir = 0;
							if (Math.abs(cellY - enemyCellY[index]) > Math
									.abs(enemyCellX[index] - cellX)) {
								if (enemyCellY[index] < cellY)
									bestDir = 3;
								else
									bestDir = 1;
							}
						}
						if (enemyCellX[index] > cellX) {
							bestDir = 2;
							if (Math.abs(cellY - enemyCellY[index]) > Math
									.abs(enemyCellX[index] - cellX)) {
								if (enemyCellY[index] < cellY)
									bestDir = 3;
								else
									bestDir = 1;
							}
						}
						if (enemyCellY[index] < cellY) {
							bestDir = 3;
							if (Math.abs(cellX - enemyCellX[index]) > Math
									.abs(enemyCellY[index] - cellY)) {
								if (enemyCellX[index] < cellX)
									bestDir = 0;
								else
									bestDir = 2;
							}
						}
						if (enemyCellY[index] > cellY) {
							bestDir = 1;
							if (Math.abs(cellX - enemyCellX[index]) > Math
									.abs(enemyCellY[index] - cellY)) {
								if (enemyCellX[index] < cellX)
									bestDir = 0;
								else
									bestDir = 2;
							}
						}

						if (random < 4)
							dir = bestDir;
						else
							dir = game.randomInt(4);

					} else {
						dir = game.randomInt(4);
					}

					// A closed choice falls back to the highest-numbered open direction; with none
					// open the mover waits.
					if (!open[dir]) {
						for (int check = 0; check < 4; check++) {
							if (open[check])
								dir = check;
						}
					}
					if (!open[dir]) {
						enemyMoving[index] = false;
						continue;
					} else {
						switch (dir) {
						case 0:
							enemyTargetCellX[index] = enemyCellX[index] + 1;
							enemyTargetCellY[index] = enemyCellY[index];
							enemyDirX[index] = speed;
							enemyDirY[index] = 0;
							break;

						case 1:
							enemyTargetCellX[index] = enemyCellX[index];
							enemyTargetCellY[index] = enemyCellY[index] - 1;
							enemyDirX[index] = 0;
							enemyDirY[index] = -speed;
							break;

						case 2:
							enemyTargetCellX[index] = enemyCellX[index] - 1;
							enemyTargetCellY[index] = enemyCellY[index];
							enemyDirX[index] = -speed;
							enemyDirY[index] = 0;
							break;

						case 3:
							enemyTargetCellX[index] = enemyCellX[index];
							enemyTargetCellY[index] = enemyCellY[index] + 1;
							enemyDirX[index] = 0;
							enemyDirY[index] = speed;
							break;
						}
					}
				}
				// Steps toward the target point, then snaps when within one step, as the player
				// does.
				if ((enemyPixelX[index] >> 2) - originX != enemyTargetCellX[index]
						* cellSize
						|| (enemyPixelY[index] >> 2) - originY != enemyTargetCellY[index]
								* cellSize) {
					enemyPixelX[index] += enemyDirX[index];
					enemyPixelY[index] += enemyDirY[index];
					enemyMoving[index] = true;
				}
				if ((enemyPixelX[index] + speed >> 2) - originX >= enemyTargetCellX[index]
						* cellSize
						&& (enemyPixelX[index] - speed >> 2) - originX <= enemyTargetCellX[index]
								* cellSize
						&& (enemyPixelY[index] + speed >> 2) - originY >= enemyTargetCellY[index]
								* cellSize
						&& (enemyPixelY[index] - speed >> 2) - originY <= enemyTargetCellY[index]
								* cellSize) {
					enemyPixelX[index] = enemyTargetCellX[index] * cellSize
							+ originX << 2;
					enemyPixelY[index] = enemyTargetCellY[index] * cellSize
							+ originY << 2;
					enemyMoving[index] = false;
					updatePositions();
				}

				// Touch test: the enemy box, shifted by its step, must contain the player point,
				// and both must lie within one cell of each other. The spinner blocks it.
				if (index > 0
						&& (enemyPixelX[index] >> 2) + spiderImage.getWidth()
								/ 2 + enemyDirX[index] >= playerX >> 2
						&& (enemyPixelX[index] >> 2) - spiderImage.getWidth()
								/ 2 + enemyDirX[index] <= playerX >> 2
						&& (enemyPixelY[index] >> 2) + spiderImage.getHeight()
								/ 4 + enemyDirY[index] >= playerY >> 2
						&& (enemyPixelY[index] >> 2) - spiderImage.getHeight()
								/ 4 + enemyDirY[index] <= playerY >> 2
						&& (!bonusEffectActive || bonusType != 5)
						&& Math.abs((enemyPixelX[index] >> 2) - (playerX >> 2)) < cellSize
						&& Math.abs((enemyPixelY[index] >> 2) - (playerY >> 2)) < cellSize) {
					levelOver = true;
					outcome = 0;
					if (game.soundState == 2 && game.soundOn
							&& !playerDying) {
						game.wrongSound.play();
					}
				}
			}
			// Touching the item applies it; otherwise its timer runs out and updateShakes removes
			// it.
			if (bonusActive) {
				if ((playerX >> 2) >= enemyPixelX[0] - monsterSpeed
						- spiderImage.getWidth() / 3 * 2 >> 2
						&& (playerX >> 2) <= enemyPixelX[0] + monsterSpeed
								+ spiderImage.getWidth() / 3 * 2 >> 2
						&& (playerY >> 2) >= enemyPixelY[0] - monsterSpeed
								- spiderImage.getWidth() / 6 * 2 >> 2
						&& (playerY >> 2) <= enemyPixelY[0] + monsterSpeed
								+ spiderImage.getWidth() / 6 * 2 >> 2) {
					applyBonus(bonusType);
				}
				bonusTimer--;
				if (bonusTimer <= 0) {
					monsterShakeState = 0;
					spawnPending = true;
				}

			}
		}
	}

	/**
	 * Tells whether an edge leaves point (cellX, cellY) in direction dir (0 right, 1 up, 2 left, 3
	 * down). The non-strict test accepts any non-zero edge. The strict test accepts only a wall
	 * with a filled cell on one side and an empty one on the other, which is the rim of open
	 * ground. Out-of-range indexes are caught and answer false.
	 */
	private boolean isEdgeOpen(int cellX, int cellY, int dir, boolean strict) {
		switch (dir) {
		case 0:
			if (strict) {
				try {
					if (horizontalEdges[cellX][cellY] == 1
							&& ((filledCells[cellX][cellY] && !filledCells[cellX][cellY - 1])
							|| (!filledCells[cellX][cellY] && filledCells[cellX][cellY - 1])))
						return true;
				} catch (Exception ex) {
					System.out.println("error on edge");
					return false;
				}
			} else {
				try {
					if (horizontalEdges[cellX][cellY] > 0)
						return true;
				} catch (Exception ex) {
					return false;
				}
			}
			break;

		case 1:
			if (strict) {
				try {
					if (verticalEdges[cellX][cellY - 1] == 1
							&& ((filledCells[cellX][cellY - 1] && !filledCells[cellX - 1][cellY - 1])
							|| (!filledCells[cellX][cellY - 1] && filledCells[cellX - 1][cellY - 1])))
						return true;
				} catch (Exception ex) {
					System.out.println("error on edge");
					return false;
				}
			} else {
				try {
					if (verticalEdges[cellX][cellY - 1] > 0)
						return true;
				} catch (Exception ex) {
					return false;
				}
			}
			break;

		case 2:
			if (strict) {
				try {
					if (cellY > 0
							&& (horizontalEdges[cellX - 1][cellY] == 1)
							&& ((filledCells[cellX - 1][cellY] && !filledCells[cellX - 1][cellY - 1])
							|| (!filledCells[cellX - 1][cellY] && filledCells[cellX - 1][cellY - 1])))
						return true;
				} catch (Exception ex) {
					System.out.println("error on edge");
					return false;
				}
			} else {
				try {
					if (horizontalEdges[cellX - 1][cellY] > 0)
						return true;
				} catch (Exception ex) {
					return false;
				}
			}
			break;

		case 3:
			if (strict) {
				try {
					if (verticalEdges[cellX][cellY] == 1
							&& ((filledCells[cellX][cellY] && !filledCells[cellX - 1][cellY])
							|| (!filledCells[cellX][cellY] && filledCells[cellX - 1][cellY])))
						return true;
				} catch (Exception ex) {
					System.out.println("error on edge");
					return false;
				}
			} else {
				try {
					if (verticalEdges[cellX][cellY] > 0)
						return true;
				} catch (Exception ex) {
					return false;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Fills the region cut off by the finished trail. It marks the rim path from the trail start
	 * to the trail end, scans the rows with a crossing-parity rule, then scores the result and may
	 * spawn a bonus.
	 */
	private void claimArea() {
		int dir = 0;
		int nextX = 0;
		int nextY = 0;

		int startX = lineStartX;
		int startY = lineStartY;

		// The first rim edge at the trail start becomes part of the loop, marked 2.
		if (isEdgeOpen(startX, startY, 0, true)) {
			dir = 0;
			nextX = startX + 1;
			nextY = startY;
			horizontalEdges[startX][startY] = 2;
		} else if (isEdgeOpen(startX, startY, 1, true)) {
			dir = 1;
			nextX = startX;
			nextY = startY - 1;
			verticalEdges[startX][startY - 1] = 2;
		} else if (isEdgeOpen(startX, startY, 2, true)) {
			dir = 2;
			nextX = startX - 1;
			nextY = startY;
			horizontalEdges[startX - 1][startY] = 2;
		} else if (isEdgeOpen(startX, startY, 3, true)) {
			dir = 3;
			nextX = startX;
			nextY = startY + 1;
			verticalEdges[startX][startY] = 2;
		}

		int curX = nextX;
		int curY = nextY;
		int curDir = dir;
		int steps = 0;

		// follow the border from the line start to its end, marking it
		while (curX != pathEndX || curY != pathEndY) {
			// Turns are tried right, up, left, then down, never reversing, and walked edges are
			// marked 3. The step cap stops the walk if the end is never reached.
			if (curDir != 2 && isEdgeOpen(curX, curY, 0, true)) {
				horizontalEdges[curX][curY] = 3;
				curX++;
				curDir = 0;
			} else if (curDir != 3 && isEdgeOpen(curX, curY, 1, true)) {
				verticalEdges[curX][curY - 1] = 3;
				curY--;
				curDir = 1;
			} else if (curDir != 0 && isEdgeOpen(curX, curY, 2, true)) {
				horizontalEdges[curX - 1][curY] = 3;
				curX--;
				curDir = 2;
			} else if (curDir != 1 && isEdgeOpen(curX, curY, 3, true)) {
				verticalEdges[curX][curY] = 3;
				curY++;
				curDir = 3;
			}

			if (++steps > 400) {
				break;
			}
		}

		// Parity along the ball's row: crossing a vertical edge marked 2 or 3 flips inside.
		// ballInside ends true when the ball's column has even parity, that is, outside the loop.
		boolean ballInside = false;
		int ballRow = ballCellY;
		boolean inside = false;
		for (int col = 1; col < gridWidth - 1; col++) {
			if (verticalEdges[col][ballRow] >= 2) {
				if (inside == false)
					inside = true;
				else
					inside = false;
			}
			if (inside == false && ballCellX == col)
				ballInside = true;
		}

		int claimedBefore = claimedCells;
		int totalClaimed = 0;

		// When the ball is inside the loop, the fill covers the other side, which includes cells
		// already claimed, so the count restarts and is rebuilt.
		if (ballInside == false) {
			claimedCells = 0;
		}

		// Each row starts in the off state when the ball is outside the loop and in the on state
		// otherwise, and flips at every marked vertical edge; cells in the on state are filled and
		// painted into the buffer.
		for (int row = 1; row < gridHeight - 1; row++) {
			boolean rowInside;
			if (ballInside)
				rowInside = false;
			else
				rowInside = true;
			for (int col = 1; col < gridWidth - 1; col++) {
				if (verticalEdges[col][row] >= 2) {
					if (rowInside == false)
						rowInside = true;
					else
						rowInside = false;
				}
				if (rowInside == true) {
					claimedCells++;
					totalClaimed++;
					filledCells[col][row] = true;
					buffer.setClip(originX + col * cellSize, originY + row
							* cellSize, cellSize, cellSize);
					buffer.drawImage(fillImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Cells newly gained; more than a tenth of the board triggers the flash.
		int newCells;
		if (ballInside)
			newCells = totalClaimed;
		else
			newCells = totalClaimed - claimedBefore;

		if (newCells > 10 * totalCells / 100) {
			flashActive = true;
		}

		System.out.print((new StringBuffer()).append("lvlScore ").append(
				levelBonus).toString());
		// Example: total 340, target 221 and 238 claimed give 150*238/340 = 105, plus 750*17/340 =
		// 37, for 142 in all.
		levelBonus = 150 * claimedCells / totalCells;
		System.out.print((new StringBuffer()).append(" ").append(levelBonus)
				.toString());

		if (claimedCells >= targetCells) {
			levelBonus += 750 * (claimedCells - targetCells) / totalCells;
			outcome = 2;
			levelOver = true;
		}
		System.out.println((new StringBuffer()).append(" ").append(levelBonus)
				.toString());
		redrawEdges();
		if (introActive)
			introActive = false;
		if (game.soundState == 2 && game.soundOn && !finished)
			game.rightSound.play();
		System.out.println((new StringBuffer()).append("drawBonus ").append(
				bonusActive).toString());
		System.out.println((new StringBuffer()).append("destroyBonus ")
				.append(bonusDestroyed).toString());
		System.out.println((new StringBuffer()).append("shakeSmallMonNum ")
				.append(monsterShakeState).toString());
		// A bonus may appear only when none is on the field or running and no removal is under
		// way.
		if (!bonusActive && !bonusDestroyed && monsterShakeState < 0
				&& !bonusEffectActive) {
			int chance = 0;
			if (newCells < 6) {
				chance = 1;
			} else if (100 * newCells > 7 * totalCells) {
				chance = 12;
			} else if (100 * newCells > 12 * totalCells) {
				chance = 8;
			} else {
				chance = 15;
			}
			if (game.randomInt(chance) < 7
					&& game.randomInt(chance) > 1) {
				bonusActive = true;
				// Seven results with 6 mapped to 3, so type 3 comes up twice as often as each
				// other type.
				bonusType = game.randomInt(7);
				if (bonusType == 6)
					bonusType = 3;
				enemyPixelX[0] = originX + lineStartX * cellSize << 2;
				enemyPixelY[0] = originY + lineStartY * cellSize << 2;
				updatePositions();
				enemyTargetCellX[0] = enemyCellX[0];
				enemyTargetCellY[0] = enemyCellY[0];
				bonusDuration = 260;
				bonusTimer = 260;
				bonusTextTimer = 0;
				bonusDestroyed = false;
			}
		}
	}

	/**
	 * Animates the banner from introTime: in phase 0 a line grows from the centre, in 1 the bar
	 * opens, in 2 the text slides in from the right, in 3 it slides out to the left and in 4 the
	 * bar closes. introTime stops one short of phase 3 until a key clears introHold, and the run
	 * ends when introTime reaches introThresholds[5].
	 */
	private void drawIntro(Graphics g) {
		int spacing = 1;
		if (introRunning) {
			// For the win banner, a countdown of 80 paints sets levelEnding, which lets
			// checkLevelEnd finish the level even while the banner is held.
			if (statusText.equals(game.getText(46))) {
				if (statusTimer > 0) {
					statusTimer--;
				} else {
					levelEnding = true;
					statusTimer = 80;
				}
			}
			int phase = -1;
			if (introTime >= introThresholds[6]) {
				phase = 6;
			} else if (introTime >= introThresholds[5]) {
				phase = 5;
			} else if (introTime >= introThresholds[4]) {
				phase = 4;
			} else if (introTime >= introThresholds[3]) {
				phase = 3;
			} else if (introTime >= introThresholds[2]) {
				phase = 2;
			} else if (introTime >= introThresholds[1]) {
				phase = 1;
			} else if (introTime >= introThresholds[0]) {
				phase = 0;
			}

			if (phase == 2 || phase == 3) {
				int offset;
				if (phase == 2) {
					// Example: width 240 at introTime 8 puts the text 240 - 240*2/5 = 144 pixels
					// right of centre.
					offset = areaWidth
							- (areaWidth * (introTime - introThresholds[2]) / (introThresholds[3] - introThresholds[2]));
				} else {
					offset = -(areaWidth
							* (introTime - introThresholds[3]) / (introThresholds[4] - introThresholds[3]));
				}
				if (introHold) {
					offset = 0;
				}
				g.setClip(0, introCenterY - introBarHeight / 2, areaWidth,
						introBarHeight + 1);
				g.setColor(lineColor);
				g.fillRect(0, introCenterY - introBarHeight / 2, areaWidth, 1);
				g.fillRect(0, introCenterY + introBarHeight / 2, areaWidth, 1);
				// Subtracting 0x222222 darkens each colour channel by 0x22 when every channel is
				// at least that large.
				g.setColor(bannerColor - 0x222222);
				g.fillRect(0, introCenterY - introBarHeight / 2 + 1, areaWidth,
						introBarHeight / 2);
				g.fillRect(0, introCenterY, areaWidth, introBarHeight / 2);

				boolean bold = true;
				g.setClip(0, introCenterY - introBarHeight / 2 + 1, areaWidth,
						introBarHeight - 1);
				int y = game.altFontHeight;
				// != compares references; the "" literal assigned in handleOutcome is the same
				// interned object, so that case draws a single centred line.
				if (subText != "") {
					game.drawText(g, statusText, (areaWidth / 2)
							- (game.measureText(statusText, spacing, bold) >> 1)
							+ offset, introCenterY - y, spacing, 0, 0, 0);
					game.drawText(g, subText, (areaWidth / 2)
							- (game.measureText(subText, spacing, bold) >> 1)
							+ offset, introCenterY, spacing, 0, 0, 0);
				} else {
					game.drawText(g, statusText, (areaWidth / 2)
							- (game.measureText(statusText, spacing, bold) >> 1)
							+ offset, introCenterY - y / 2, spacing, 0, 0, 0);
				}
			}
			if (phase == 1 || phase == 4) {
				int offset;
				if (phase == 1) {
					offset = introBarHeight
							/ 2
							* (introTime - introThresholds[1])
							/ (introThresholds[2] - introThresholds[1]);
				} else {
					offset = introBarHeight
							/ 2
							- (introBarHeight
									/ 2
									* (introTime - introThresholds[4]) / (introThresholds[5] - introThresholds[4]));
				}
				g.setClip(0, 0, areaWidth, areaHeight);
				g.setColor(lineColor);
				g.fillRect(0, introCenterY - offset, areaWidth, 1);
				g.fillRect(0, introCenterY + offset, areaWidth, 1);
				g.setColor(bannerColor - 0x222222);
				g.fillRect(0, introCenterY - offset + 1, areaWidth, offset);
				g.fillRect(0, introCenterY, areaWidth, offset);
				g.setClip(0, introCenterY - offset + 1, areaWidth, 2 * offset
						- 1);
			}
			if (phase == 0 || phase == 5) {
				int offset;
				if (phase == 0) {
					// Example: width 240 gives half-widths of 40, 80 and 120 pixels over steps 0
					// to 2.
					offset = areaWidth / 2 * (introTime + 1)
							/ introThresholds[1];
				} else {
					offset = (areaWidth / 2)
							- (areaWidth / 2
									* (introTime - introThresholds[5]) / (introThresholds[6] - introThresholds[5]));
				}
				g.setClip(0, 0, areaWidth, areaHeight);
				g.setColor(lineColor);
				g.fillRect((areaWidth / 2) - offset, introCenterY, 2 * offset,
						2);
			}
			// Step 10 is held until a key press, and handleInput then advances introTime past it.
			if (introTime == introThresholds[3] - 1) {
				introHold = true;
			} else {
				introTime += 1;
			}
			if (introTime == introThresholds[5]) {
				introRunning = false;
				introActive = false;
			}
		}
	}

	/**
	 * Draws the break-apart animation for whatever is being removed and hides its normal sprite by
	 * clearing its active flag.
	 */
	private void drawEffects(Graphics graphics) {
		if (effectsActive) {
			if (explosionActive) {
				playerActive = false;
				drawCornerMarks(graphics, playerDownFrame, playerX >> 2,
						playerY >> 2, explosionOffset, explosionTimer,
						playerDownFrame.getHeight() >> 2);
			}
			if (sparkActive) {
				enemiesActive = false;
				for (int enemy = 1; enemy < monsterCount + 1; enemy++) {
					drawCornerMarks(graphics, spiderImage,
							enemyPixelX[enemy] >> 2, enemyPixelY[enemy] >> 2,
							sparkOffset, sparkTimer,
							spiderImage.getHeight() / 2);
				}
			}
			if (sparkBonus) {
				bonusActive = false;
				drawCornerMarks(graphics, bonusImages[bonusType],
						enemyPixelX[0] >> 2, enemyPixelY[0] >> 2, sparkOffset,
						sparkTimer, bonusImages[0].getHeight());
			}
			if (ballDestroyed) {
				ballsActive = false;
				drawCornerMarks(graphics, ballImage, ballXs[0] >> 5,
						ballYs[0] >> 5, ballDestroyOffset, ballDestroyTimer,
						ballImage.getHeight() / 2);
			}
		}
	}

	/**
	 * Draws four short bars around the point that shrink and then slide outward, and splits the
	 * image into four quarters that drift apart by offset/4. baseThickness is the caller's
	 * countdown, and thickness is the height of one drawn frame.
	 */
	private void drawCornerMarks(Graphics graphics, Image image, int x,
			int y, int offset, int baseThickness, int thickness) {
		graphics.setClip(0, 0, areaWidth, areaHeight);
		graphics.setColor(lineColor);
		if (offset < baseThickness) {
			graphics.fillRect(x, y - (thickness * 3 / 8),
					(baseThickness - offset) >> 2, 2);
		} else {
			graphics.fillRect(x + (offset / 4) - baseThickness, y
					- (thickness * 3 / 8), baseThickness, 2);
		}

		if (offset < baseThickness) {
			graphics.fillRect(x - (image.getWidth() * 3 / 8), y, 2,
					(baseThickness - offset) >> 2);
		} else {
			graphics.fillRect(x - (image.getWidth() * 3 / 8), y - (offset / 4), 2,
					baseThickness);
		}

		if (offset < baseThickness) {
			graphics.fillRect(x - offset, y + (thickness * 1 / 8),
					(baseThickness - offset) >> 2, 2);
		} else {
			graphics.fillRect(x - (offset / 4), y + (thickness * 1 / 8),
					baseThickness, 2);
		}
		if (offset < baseThickness) {
			graphics.fillRect(x + (image.getWidth() * 1 / 8), y - (offset / 4), 2,
					(baseThickness - offset) >> 2);
		} else {
			graphics.fillRect(x + (image.getWidth() * 1 / 8), y + (offset / 4)
					- baseThickness, 2, baseThickness);
		}

		// draw the sprite as four quarters drifting apart
		graphics.setClip(x + (offset >> 2), y - (thickness / 2),
				image.getWidth() / 2, thickness / 2);
		graphics.drawImage(image, x - (image.getWidth() / 2)
				+ (offset >> 2), y - (thickness / 2), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x - (image.getWidth() / 2), y - (thickness / 2)
				- (offset >> 2), image.getWidth() / 2, thickness / 2);
		graphics.drawImage(image, x - (image.getWidth() / 2), y
				- (thickness / 2) - (offset >> 2), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x - (image.getWidth() / 2) - (offset >> 2), y,
				image.getWidth() / 2, thickness / 2);
		graphics.drawImage(image, x - (image.getWidth() / 2)
				- (offset >> 2), y - (thickness / 2), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, y, image.getWidth() / 2 + (offset >> 2),
				thickness / 2);
		graphics.drawImage(image, x - (image.getWidth() / 2), y
				- (thickness / 2) + (offset >> 2), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs each removal for 10 steps, with the timer falling from 20 by 2. Adding the timer to the
	 * offset makes the pieces slow as they spread, for offsets totalling 18+16+...+2 = 90. When
	 * the player's explosion ends, a life is taken: with lives left the round restarts in place,
	 * otherwise play stops and levelEnding is set.
	 */
	private void updateEffects() {
		if (effectsActive) {

			if (explosionActive) {
				explosionTimer -= 2;
				explosionOffset += explosionTimer;
				if (explosionTimer <= 0) {
					explosionTimer = 20;
					explosionActive = false;
					explosionOffset = 0;
					lives--;
					if (lives > 0) {
						keepPosition = true;
						resetRound();
					} else {
						playerActive = false;
						levelEnding = true;
					}
				}
			}
			if (sparkActive || sparkBonus) {
				sparkTimer -= 2;
				sparkOffset += sparkTimer;
				if (sparkTimer <= 0) {
					sparkTimer = 20;
					sparkActive = false;
					sparkBonus = false;
					monsterShakeState = -1;
					sparkOffset = 0;
				}
			}
			if (ballDestroyed) {
				ballDestroyTimer -= 2;
				ballDestroyOffset += ballDestroyTimer;
				if (ballDestroyTimer <= 0) {
					ballDestroyTimer = 20;
					ballDestroyed = false;
					ballDestroyOffset = 0;
					ballsActive = false;
				}
			}

		}
	}

	/**
	 * Runs the timed jitters that lead into the removal effects. deathPending jitters for 15
	 * steps, then starts the shake and the explosion; the shake lasts 5 steps and then lets
	 * effects draw. fallPending removes the ball after 15 steps, and spawnPending removes the
	 * enemies (state 1) or the bonus item.
	 */
	private void updateShakes() {
		if (shaking) {
			// Each offset is randomInt(2)-1 scaled by 2.
			shakeDx = (game.randomInt(2) - 1) * 2;
			shakeDy = (game.randomInt(2) - 1) * 2;
			shakeTimer--;
			if (shakeTimer <= 0) {
				shaking = false;
				shakeTimer = 5;
				shakeDx = 0;
				shakeDy = 0;
				effectsActive = true;
			}
		}

		if (deathPending) {
			deathDx = (game.randomInt(2) - 1) * 2;
			deathDy = (game.randomInt(2) - 1) * 2;
			deathTimer--;
			if (deathTimer <= 0) {
				deathPending = false;
				deathTimer = 15;
				deathDx = 0;
				deathDy = 0;
				shaking = true;
				explosionActive = true;
			}
		}

		if (fallPending) {
			fallDx = (game.randomInt(2) - 1) * 2;
			fallDy = (game.randomInt(2) - 1) * 2;
			fallTimer--;
			if (fallTimer <= 0) {
				fallPending = false;
				fallTimer = 15;
				fallDx = 0;
				fallDy = 0;
				shaking = true;
				ballDestroyed = true;
			}
		}
		if (spawnPending) {
			spawnDx = (game.randomInt(2) - 1) * 2;
			spawnDy = (game.randomInt(2) - 1) * 2;
			spawnTimer--;
			if (spawnTimer <= 0) {
				spawnPending = false;
				spawnTimer = 15;
				spawnDx = 0;
				spawnDy = 0;
				sparkBonus = bonusActive;
				monsterShakeState = -1;
				shaking = false;
				spawnPending = false;
				effectsActive = true;
			} else if (monsterShakeState > 0) {
				sparkActive = true;
				monsterShakeState = -1;
				shaking = true;
			}
		}
	}

	/**
	 * Three circles around the ring centre that start shrinking at staggered ringTimer values;
	 * they are drawn only for ringStyle 0.
	 */
	private void drawRings(Graphics g) {
		if (ringEffectActive) {
			if (ringTimer > 7) {
				ring1Started = true;
			}
			if (ringTimer > 3) {
				ring2Started = true;
			}
			if (ringTimer > 0) {
				ring3Started = true;
			}

			if (ringRadius1 > 0 && ring1Started)
				ringRadius1 -= ringShrinkStep;
			if (ringRadius2 > 0 && ring2Started)
				ringRadius2 -= ringShrinkStep;
			if (ringRadius3 > 0 && ring3Started)
				ringRadius3 -= ringShrinkStep;

			g.setClip(0, 0, areaWidth, areaHeight);

			if (ringStyle == 0) {
				g.drawArc(ringCenterX - ringRadius1, ringCenterY - ringRadius1,
						2 * ringRadius1, 2 * ringRadius1, 0, 360);
				g.drawArc(ringCenterX - ringRadius2, ringCenterY - ringRadius2,
						2 * ringRadius2, 2 * ringRadius2, 0, 360);
				g.drawArc(ringCenterX - ringRadius3, ringCenterY - ringRadius3,
						2 * ringRadius3, 2 * ringRadius3, 0, 360);

			}

		}
	}

	/**
	 * Counts ringTimer down. When it reaches -20, the radii return to a third of the width, the
	 * shrink step becomes a tenth of that and the effect stops.
	 */
	private void updateRings() {
		if (ringEffectActive) {
			ringTimer--;
			if (ringTimer + 20 <= 0) {
				ringRadius1 = areaWidth / 3;
				ringRadius2 = areaWidth / 3;
				ringRadius3 = areaWidth / 3;
				ringShrinkStep = (areaWidth / 3) / 10;
				ringEffectActive = false;
				ringTimer = 15;
				ring1Started = false;
				ring2Started = false;
				ring3Started = false;
			}
		}
	}

	/**
	 * Two 50-degree arcs on opposite sides of the player, each doubled by one a pixel wider, in
	 * highTimeColor.
	 */
	private void drawSpinner(Graphics g) {
		if (spinning) {
			g.setColor(highTimeColor);

			g.drawArc((playerX >> 2) - spinnerSize / 2, (playerY >> 2)
					- spinnerSize / 2, spinnerSize, spinnerSize, spinAngle1, 50);
			g.drawArc((playerX >> 2) - spinnerSize / 2, (playerY >> 2)
					- spinnerSize / 2, spinnerSize, spinnerSize, spinAngle2
					+ 180, 50);

			g.drawArc((playerX >> 2) - spinnerSize / 2 - 1,
					(playerY >> 2) - spinnerSize / 2 - 1, spinnerSize + 2,
					spinnerSize + 2, spinAngle1, 50);
			g.drawArc((playerX >> 2) - spinnerSize / 2 - 1,
					(playerY >> 2) - spinnerSize / 2 - 1, spinnerSize + 2,
					spinnerSize + 2, spinAngle2 + 180, 50);

		}
	}

	/**
	 * Turns the arcs 5 degrees per step and wraps them once past 360.
	 */
	private void updateSpinner() {
		if (spinning) {
			spinAngle1 += 5;
			spinAngle2 += 5;
			if (spinAngle1 > 360)
				spinAngle1 -= 360;
			if (spinAngle2 > 360)
				spinAngle2 -= 360;
		}
	}

	/**
	 * Resets both arcs to angle 0 and turns the spinner on.
	 */
	private void startSpinner() {
		spinAngle1 = 0;
		spinAngle2 = 0;
		spinning = true;
	}

	/**
	 * Restarts the banner at introTime 0 with a 30-pixel bar centred in the play area; the
	 * thresholds give phases of 3, 3, 5, 5, 3 and 3 steps.
	 */
	private void startIntro() {
		introActive = true;
		introRunning = true;
		introBarHeight = 30;
		introCenterY = (areaHeight - hudHeight) / 2;
		introStep = 0;
		introThresholds = new int[7];
		introThresholds[0] = 0;
		introThresholds[1] = 3;
		introThresholds[2] = 6;
		introThresholds[3] = 11;
		introThresholds[4] = 16;
		introThresholds[5] = 19;
		introThresholds[6] = 22;
		introTime = 0;
	}

	/**
	 * Gets the buffer's Graphics and paints the background and floor. The floor covers only the
	 * interior, one cell in from each edge, and uses levelBackground clipped to that area when
	 * present.
	 */
	private void prepareBuffer() {
		buffer = bufferImage.getGraphics();
		buffer.setColor(backgroundColor);
		buffer.fillRect(0, 0, areaWidth, areaHeight - hudHeight);
		buffer.setColor(floorColor);
		if (levelBackground == null) {
			buffer.fillRect(originX + cellSize, originY + cellSize,
					(gridWidth - 2) * cellSize, (gridHeight - 2) * cellSize);
		} else {

			buffer.setClip(originX + cellSize, originY + cellSize,
					(gridWidth - 2) * cellSize + 1, (gridHeight - 2)
							* cellSize + 1);
			buffer.drawImage(levelBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the whole area with the screen's backdrop colour.
	 */
	public void drawBackground(Graphics g) {
		g.setColor(game.backdropColor);
		g.fillRect(0, 0, areaWidth, areaHeight);
	}

}
