/*
 * Builds Level objects outside the running game, gives them the screen's own images, and drives
 * them tick by tick through handleInput, reaching private fields and methods by reflection. The
 * tests cover claiming area on either side of a trail, saving and loading a board, and the three
 * outcomes of checkLevelEnd. They also cover each bonus, the ways a life is lost, and which board
 * edges count as open.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of a level, on boards of its own beside the running game. */
public class LevelRulesTest extends GameHost {

    @BeforeClass
    public static void loadTexts() {
        start();
        waitFor(2);
    }

    /** A 176x220 level as GameScreen builds it, with its start banner gone. */
    static Level newLevel(int[] state) {
        // Passing null as state starts a fresh board; a saved int array loads that board.
        Level level = new Level(screen);
        Image[] bonuses = {image("BS"), image("BF"), image("B!"), image("BL"), image("BP"), image("BI")};
        level.loadLevel(screen.screenWidth, screen.screenHeight, image("P"), image("G01"), bonuses, image("SMALL_M"),
                image("BIG_M"), image("BIG_M2"), state, image("BG"), image("BALL1"), image("BALL2"), image("BALL3"),
                image("BALL4"));
        set(level, "introActive", false);
        set(level, "introRunning", false);
        return level;
    }

    static Image image(String name) {
        return screen.loadImage(name);
    }

    static void tick(Level level, int key) {
        // Only the first four flags, the directions, are ever set; every other input stays false.
        level.handleInput(key == LEFT, key == RIGHT, key == UP, key == DOWN, false, false, false, false, false, false,
                false, false, false, false);
    }

    /** One cell's walk: the key for one tick, then ticks until the player stands still. */
    static void step(Level level, int key) {
        tick(level, key);
        // The 100-tick cap keeps a player that never stops from hanging the test.
        for (int i = 0; i < 100 && (Boolean) get(level, "moving"); ++i) {
            tick(level, 0);
        }
    }

    /** A trail up column 9 from the bottom border to the top one, closed with the ball at a cell. */
    static Level claimWithBallAt(int ballX) {
        Level level = newLevel(null);
        ballTo(level, ballX, 8);
        call(level, "updatePositions");
        byte[][] vertical = (byte[][]) get(level, "verticalEdges");
        for (int row = 1; row < 19; ++row) {
            // Marks the edges of column 9, rows 1 to 18, with 2, and gives the trail's ends as (9,
            // 19) and (9, 1).
            vertical[9][row] = 2;
        }
        set(level, "lineStartX", 9);
        set(level, "lineStartY", 19);
        set(level, "pathEndX", 9);
        set(level, "pathEndY", 1);
        call(level, "claimArea");
        return level;
    }

    @Test
    public void claimFillsTheSideWithoutTheBall() {
        // Runs twice: first with the ball in column 3, left of the trail, then in column 14, right
        // of it.
        for (int ballX = 3; ballX <= 14; ballX += 11) {
            Level level = claimWithBallAt(ballX);
            boolean[][] filled = (boolean[][]) get(level, "filledCells");
            // Each side of the trail comes to 8 columns of 18 rows, which is 144 cells.
            assertEquals(8 * 18, level.claimedCells);
            assertEquals(ballX == 3, filled[12][10]);
            assertEquals(ballX == 14, filled[4][10]);
            // Once claimed, the trail's edge reads 1 instead of 2.
            assertEquals(1, ((byte[][]) get(level, "verticalEdges"))[9][10]);
            // 150 * 144 / 288 gives a level bonus of 75.
            assertEquals(150 * 144 / 288, level.levelBonus);
        }
    }

    @Test
    public void saveThenLoadGivesBackTheBoard() {
        Level level = claimWithBallAt(3);
        level.totalScore = 77;
        level.lives = 3;
        level.difficulty = 2;
        int[] state = level.saveState();
        Level copy = newLevel(state);
        // Saving the loaded copy gives back the same array, so loading loses no saved value.
        assertArrayEquals(state, copy.saveState());
        assertEquals(144, copy.claimedCells);
        assertEquals(3, copy.lives);
        assertTrue(((boolean[][]) get(copy, "filledCells"))[12][10]);
    }

    @Test
    public void levelEndIsPlayingWonOrLost() {
        Level level = newLevel(null);
        assertEquals(0, level.checkLevelEnd());
        level.claimedCells = level.targetCells;
        // Reaching the target alone ends nothing until levelEnding is set.
        assertEquals(0, level.checkLevelEnd());
        set(level, "levelEnding", true);
        level.levelBonus = 10;
        level.bonusScore = 5;
        assertEquals(1, level.checkLevelEnd());
        // Winning adds levelBonus and bonusScore to totalScore: 10 + 5 = 15.
        assertEquals(15, level.totalScore);
        level.claimedCells = 0;
        level.timeRemaining = -1;
        // With no cells claimed, time below zero gives outcome 2.
        assertEquals(2, level.checkLevelEnd());
        level.timeRemaining = 100;
        level.lives = 0;
        set(level, "playerActive", false);
        // No lives and an inactive player still read 0 until levelEnding is set again.
        assertEquals(0, level.checkLevelEnd());
        set(level, "levelEnding", true);
        assertEquals(2, level.checkLevelEnd());
    }

    @Test
    public void eachBonusHasItsEffect() {
        Level level = newLevel(null);
        level.applyBonus(0);
        tick(level, 0);
        // Bonus 0 sets the player speed to 7 on the next tick.
        assertEquals(7, get(level, "playerSpeed"));
        for (int i = 1; i < 60; ++i) {
            tick(level, 0);
        }
        // The bonus name shows for 60 ticks, also for a bonus that takes no time.
        assertEquals(0, get(level, "bonusTextTimer"));
        level = newLevel(null);
        int time = level.timeRemaining;
        level.applyBonus(1);
        tick(level, 0);
        // Bonus 1 holds the time and stops the monsters. Bonus 2, below, costs 2 time units in one
        // tick and sets the monster speed to 7.
        assertEquals(time, level.timeRemaining);
        assertEquals(0, get(level, "monsterSpeed"));
        level = newLevel(null);
        level.applyBonus(2);
        tick(level, 0);
        assertEquals(time - 2, level.timeRemaining);
        assertEquals(7, get(level, "monsterSpeed"));
        level = newLevel(null);
        level.applyBonus(3);
        // Bonus 3 gives a life at once, without a tick; bonus 4 then raises bonusScore to 8 after
        // one tick.
        assertEquals(6, level.lives);
        level.applyBonus(4);
        tick(level, 0);
        assertEquals(8, level.bonusScore);
        level = newLevel(null);
        level.applyBonus(5);
        tick(level, 0);
        assertTrue((Boolean) get(level, "spinning"));
        // A bonus on the board is taken where the player stands.
        level = newLevel(null);
        set(level, "bonusActive", true);
        set(level, "bonusType", 3);
        set(level, "bonusTimer", 100);
        ((int[]) get(level, "enemyPixelX"))[0] = (Integer) get(level, "playerX");
        ((int[]) get(level, "enemyPixelY"))[0] = (Integer) get(level, "playerY");
        tick(level, 0);
        assertEquals(6, level.lives);
        assertFalse((Boolean) get(level, "bonusActive"));
    }

    @Test
    public void aLevelWonWithNoBonusOnTheBoardBreaksApartWithoutOne() {
        Level level = newLevel(null);
        // A bonus left lying until it breaks apart, then a speed bonus taken.
        set(level, "bonusActive", true);
        set(level, "bonusType", 3);
        set(level, "bonusTimer", 1);
        for (int i = 0; i < 30; ++i) {
            tick(level, 0);
        }
        level.applyBonus(0);
        tick(level, 0);
        level.claimedCells = level.targetCells;
        level.levelOver = true;
        set(level, "outcome", 2);
        // Each tick is followed by a paint on a throwaway screen-sized image, as in the game loop.
        for (int i = 0; i < 40; ++i) {
            tick(level, 0);
            level.paint(Image.createImage(screen.screenWidth, screen.screenHeight).getGraphics());
        }
        // After 40 ticks of the win the balls are out of play, even though no bonus was lying on
        // the board.
        assertFalse((Boolean) get(level, "ballsActive"));
    }

    @Test
    public void theBallOnAnOpenTrailCostsALifeUnlessTheShieldIsTaken() {
        // Index 0 leaves the shield lying on the board and expects a pending death; index 1 has it
        // taken and expects none.
        boolean[] taken = {false, true};
        for (int i = 0; i < taken.length; ++i) {
            Level level = newLevel(null);
            // One step up leaves an open trail behind the player for the ball to meet.
            step(level, UP);
            // A shield that lies on the board protects no one; a taken one does.
            set(level, "bonusActive", !taken[i]);
            set(level, "bonusType", 5);
            set(level, "bonusEffectActive", taken[i]);
            set(level, "effectTimer", 100);
            ballOnPlayer(level);
            tick(level, 0);
            assertEquals(!taken[i], level.deathPending);
        }
    }

    @Test
    public void aCrossedTrailAnEnemyOrTheTimeCostALife() {
        Level level = newLevel(null);
        // Bonus 1 stops the enemies, so only the crossed trail can cost a life.
        level.applyBonus(1);
        for (int i = 0; i < 3; ++i) {
            step(level, UP);
        }
        step(level, RIGHT);
        // Up three, right one and down one leave the player beside its trail, so the step left
        // lands on it.
        step(level, DOWN);
        assertFalse(level.playerDying);
        step(level, LEFT);
        assertTrue(level.deathPending);
        level = newLevel(null);
        ((int[]) get(level, "enemyPixelX"))[1] = (Integer) get(level, "playerX");
        ((int[]) get(level, "enemyPixelY"))[1] = (Integer) get(level, "playerY");
        tick(level, 0);
        // Enemy 1 on the player's position costs a life at the next tick.
        assertTrue(level.deathPending);
        level = newLevel(null);
        level.timeRemaining = 1;
        tick(level, 0);
        // With 1 time unit left, two ticks run the time out.
        tick(level, 0);
        assertTrue(level.deathPending);
        for (int i = 0; i < 40; ++i) {
            tick(level, 0);
            level.paint(Image.createImage(screen.screenWidth, screen.screenHeight).getGraphics());
        }
        // Once the dying has played out over ticks and paints, 4 lives are left.
        assertEquals(4, level.lives);
    }

    @Test
    public void edgesAtTheBorder() {
        Level level = newLevel(null);
        int right = (Integer) get(level, "gridWidth") - 1;
        // Each row holds x, y, the two further arguments of isEdgeOpen and the expected answer.
        // right is the last column index, so right + 1 lies off the grid.
        Object[][] cases = {
            {1, 1, 0, false, true}, {1, 1, 1, false, false}, {1, 1, 2, false, false}, {1, 1, 3, false, true},
            {1, 1, 0, true, true}, {1, 1, 3, true, true}, {1, 1, 1, true, false}, {5, 1, 3, true, false},
            {0, 0, 1, false, false}, {right, 1, 0, false, false}, {right + 1, 1, 3, true, false},
        };
        for (int i = 0; i < cases.length; ++i) {
            Object[] c = cases[i];
            assertEquals("case " + i, c[4], call(level, "isEdgeOpen", c[0], c[1], c[2], c[3]));
        }
    }
}
