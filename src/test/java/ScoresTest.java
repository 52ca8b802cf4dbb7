import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The end of a game: the player's name and score go into the Top Scores table of its grid size.
public class ScoresTest {

    @Before
    public void start() {
        Phone.start("--rms", "file");
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void aHighScoreEntersItsTableAndIsKeptForTheNextStart() {
        int score = FruitSquash.gridScores1[0] + 1;
        Phone.finishGame(1, score, "ANN");
        Phone.waitFor("the Top Scores", () -> FruitSquash.gameState == 10);
        assertEquals("the 6 x 9 page", 1, Phone.canvas.pageIndex);
        assertEquals("ANN", FruitSquash.gridNames1[0]);
        assertEquals(score, FruitSquash.gridScores1[0]);

        Phone.stop();
        FruitSquash.gridNames1[0] = "---";
        FruitSquash.gridScores1[0] = 0;
        Phone.start("--rms", "file");
        assertEquals("ANN", FruitSquash.gridNames1[0]);
        assertEquals(score, FruitSquash.gridScores1[0]);
    }

    @Test
    public void aScoreNoHigherThanTheFifthRowLeavesTheTable() {
        String[] names = new String[]{"A", "B", "C", "D", "E"};
        int[] scores = new int[]{500, 400, 300, 200, 100};
        System.arraycopy(names, 0, FruitSquash.gridNames0, 0, 5);
        System.arraycopy(scores, 0, FruitSquash.gridScores0, 0, 5);
        Phone.finishGame(0, 100, "ZED");
        Phone.waitFor("the Top Scores", () -> FruitSquash.gameState == 10);
        assertEquals(0, Phone.canvas.pageIndex);
        assertArrayEquals(names, FruitSquash.gridNames0);
        assertArrayEquals(scores, FruitSquash.gridScores0);
    }
}
