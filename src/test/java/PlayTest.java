import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// A game on the 6 x 7 grid, played by the keys that the Help pages name.
public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Before
    public void newGame() {
        FruitSquash.gameState = 1;
        Phone.startGame(0);
        assertEquals(6, FruitSquash.tileSizeX);
        assertEquals(7, FruitSquash.tileSizeY);
    }

    private static int[] row(int y) {
        int[] row = new int[FruitSquash.tileSizeX];
        for (int x = 0; x < row.length; x++) {
            row[x] = Phone.canvas.grid[x][y];
        }
        return row;
    }

    // A touch drag in column col, from the middle of row from's cell to row to's (row -1 is above the board).
    private static void drag(int col, int from, int to) {
        int x = FruitSquash.boardLeft + col * FruitSquash.cellPixels + FruitSquash.cellPixels / 2;
        int y = 15 + FruitSquash.rowHeight / 2;
        Phone.canvas.pointerPressed(x, y + from * FruitSquash.rowHeight);
        Phone.canvas.pointerDragged(x, y + to * FruitSquash.rowHeight);
        Phone.canvas.pointerReleased(x, y + to * FruitSquash.rowHeight);
    }

    @Test
    public void aDragUpAColumnFiresTheSquasherLikeItsKey() {
        // the 1s of rows 1 and 3 go, and the 2 between them rises to join the 2s of row 0
        Phone.board(new int[][]{{2, 2}, {1, 1, 1}, {2}, {1, 1, 1}});
        Phone.canvas.resolveMatches();
        drag(0, 3, 2);
        Phone.waitFor("the squash and the matches after it", () -> FruitSquash.score > 0
                && !Phone.canvas.dropRequested && !Phone.canvas.matchCheckPending);
        assertArrayEquals(new int[]{2, 2, 0, 0, 0, 0}, row(0));
        assertArrayEquals("the new match flashes", new int[]{1, 1, 1}, new int[]{Phone.canvas.matchedMarks[0][0],
                Phone.canvas.matchedMarks[1][0], Phone.canvas.matchedMarks[0][1]});

        Phone.board(new int[][]{{1, 2, 3}});
        Phone.canvas.resolveMatches();
        drag(0, 0, -1);
        assertEquals("a drag past the top leaves the cursor on the board", 0, Phone.canvas.cursorRow);
        Phone.press('1');
        assertArrayEquals(new int[]{2, 3, 0, 0, 0, 1}, row(0));

        Phone.fillBoard();
        int score = FruitSquash.score;
        for (int x = 0; x < 3; x++) {
            Phone.canvas.grid[x][6] = 3;
        }
        Phone.canvas.resolveMatches();
        drag(0, 6, 5);
        assertEquals("the release goes on to the final score", 4, FruitSquash.gameState);
        assertEquals("no squash once the game is over", score, FruitSquash.score);
        // the refused drop is not left to the next test's game
        Phone.canvas.dropRequested = false;
    }

    @Test
    public void cursorMovesAndWrapsAndRowsRotate() {
        Phone.board(new int[][]{{1, 2, 3, 1, 2, 3}});
        assertEquals(3, Phone.canvas.cursorCol);
        Phone.press('6', '6', '6');
        assertEquals("past the right edge to the left", 0, Phone.canvas.cursorCol);
        Phone.press('4');
        assertEquals(5, Phone.canvas.cursorCol);
        Phone.press('8', '8', '2');
        assertEquals(1, Phone.canvas.cursorRow);
        Phone.press('2');
        Phone.press('1');
        assertArrayEquals(new int[]{2, 3, 1, 2, 3, 1}, row(0));
        Phone.press('9', '9');
        assertArrayEquals(new int[]{3, 1, 2, 3, 1, 2}, row(0));
    }

    @Test
    public void matchedFruitFlashesAndTheSquasherScoresIt() {
        Phone.board(new int[][]{{1, 1, 2, 3, 2, 1}});
        Phone.press('3');
        assertArrayEquals(new int[]{1, 1, 1, 2, 3, 2}, row(0));
        assertArrayEquals(new int[]{1, 1, 1, 0, 0, 0}, new int[]{Phone.canvas.matchedMarks[0][0],
                Phone.canvas.matchedMarks[1][0], Phone.canvas.matchedMarks[2][0], Phone.canvas.matchedMarks[3][0],
                Phone.canvas.matchedMarks[4][0], Phone.canvas.matchedMarks[5][0]});

        Phone.press('4', '4', '4', '5');
        Phone.waitFor("the squash", () -> FruitSquash.score > 0);
        // three pieces, each: largest group 3 x one group x fruit 1 x (no stars + 1)
        assertEquals(9, FruitSquash.score);
        assertArrayEquals(new int[]{0, 0, 0, 2, 3, 2}, row(0));
    }

    @Test
    public void theSquasherScoresOnlyWhenItHitsMatchedFruit() {
        Phone.board(new int[][]{{1, 1, 1, 2, 3, 2}, {3}});
        Phone.canvas.resolveMatches();
        Phone.press('4', '4', '4', '5');
        Phone.waitFor("the squasher", () -> !Phone.canvas.dropRequested);
        assertEquals("fruit 3 below the match is hit first", 0, FruitSquash.score);
        assertArrayEquals(new int[]{1, 1, 1, 2, 3, 2}, row(0));
    }

    @Test
    public void bigSquashesEarnAStarThatMultipliesLaterScores() {
        Phone.board(new int[][]{{1, 1, 1, 1, 1, 2}});
        Phone.canvas.resolveMatches();
        Phone.press('4', '4', '4', '5');
        Phone.waitFor("the squash", () -> FruitSquash.score > 0);
        assertEquals(5 * 5, FruitSquash.score);
        assertEquals(1, FruitSquash.bonusCount);

        Phone.waitFor("the banner", () -> !Phone.canvas.bannerActive && Phone.canvas.comboTimer == 0);
        Phone.board(new int[][]{{2, 2, 3}, {2}});
        Phone.canvas.resolveMatches();
        Phone.press('5');
        Phone.waitFor("the squash", () -> FruitSquash.score > 25);
        assertEquals(25 + 3 * (3 * 1 * 2 * 2), FruitSquash.score);
    }

    @Test
    public void matchesNeedThreeJoinedFruitAndEachGroupCounts() {
        Phone.board(new int[][]{{1, 1, 2, 2, 3, 3}, {2, 3, 3, 1, 1, 2}, {2, 3, 1, 1, 2, 2}});
        Phone.canvas.resolveMatches();
        // the L of 3s (1,1) (2,1) (1,2), the 1s of four (3,1) (4,1) (2,2) (3,2), the L of 2s (5,1) (4,2) (5,2), and 2s down column 0 with (0,2)
        assertEquals(3, Phone.canvas.groupCount);
        assertEquals(4, Phone.canvas.largestGroup);
        assertEquals("a pair stays", 0, Phone.canvas.matchedMarks[0][0]);
        assertEquals(1, Phone.canvas.matchedMarks[1][2]);
        assertEquals(1, Phone.canvas.matchedMarks[2][2]);
        assertEquals(1, Phone.canvas.matchedMarks[5][2]);
        assertEquals("2s at (0,1) (0,2) are only two", 0, Phone.canvas.matchedMarks[0][1]);
    }

    @Test
    public void fruitDropsInAndLevelsAddFruitAndChangeTheTheme() {
        Phone.board(new int[][]{});
        int[] next = new int[6];
        System.arraycopy(Phone.canvas.nextFruits, 0, next, 0, 6);
        for (int x = 0; x < 6; x++) {
            assertTrue(next[x] >= 1 && next[x] <= 3);
        }
        Image theme = FruitSquash.themeImage;
        Phone.canvas.levelTicks = 10;
        Phone.canvas.newGame = true;
        Phone.waitFor("the drop", () -> Phone.canvas.grid[5][0] != 0);
        assertArrayEquals(next, row(0));
        Phone.waitFor("the next level's theme", () -> FruitSquash.themeImage != theme);
        assertEquals(4, FruitSquash.themeIndex);
    }

    @Test
    public void aFullColumnEndsTheGameWithStatsThenTheFinalScore() {
        Phone.fillBoard();
        assertFalse(Phone.canvas.canContinue);
        Phone.press('5');
        assertEquals(4, FruitSquash.gameState);
    }

    @Test
    public void theDemoEndsAfterLevelFive() {
        Phone.board(new int[][]{});
        FruitSquash.themeIndex = 5;
        Phone.canvas.levelTicks = 10;
        Phone.canvas.newGame = true;
        Phone.waitFor("the demo's end", () -> FruitSquash.gameState == 18);
        Phone.command(SquashCanvas.pauseCommand);
        assertEquals("no pause out of the demo's end", 18, FruitSquash.gameState);
        Phone.press('5');
        Phone.waitFor("the stats", () -> Phone.canvas.endTicks > 15);
        assertTrue(Phone.canvas.boardFull);
        assertFalse(Phone.canvas.canContinue);
        Phone.press('5');
        assertEquals(4, FruitSquash.gameState);
    }

    @Test
    public void pauseReturnsToTheMenuAndContinueGoesOn() {
        Phone.board(new int[][]{{1, 2, 3}});
        Phone.press('6');
        Phone.command(SquashCanvas.pauseCommand);
        assertEquals(1, FruitSquash.gameState);
        assertEquals("Continue is selected", -1, Phone.canvas.selectedItem);
        Phone.press('2');
        assertEquals(4, Phone.canvas.selectedItem);
        Phone.press('8');
        assertEquals(-1, Phone.canvas.selectedItem);
        Phone.press('5');
        assertEquals(3, FruitSquash.gameState);
        assertEquals(4, Phone.canvas.cursorCol);
        assertArrayEquals(new int[]{1, 2, 3, 0, 0, 0}, row(0));
    }
}
