import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The start, the main menu and the screens it opens, played by keys and commands.
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Before
    public void atMainMenu() {
        FruitSquash.columnCount = 8;
        FruitSquash.rowCount = 10;
        FruitSquash.gridIndex = 0;
        FruitSquash.gameState = 1;
        Phone.canvas.selectedItem = 0;
        Phone.canvas.canContinue = false;
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        assertEquals(2, FruitSquash.splashStage);
        assertEquals(176, FruitSquash.screenWidth);
        assertEquals(8, FruitSquash.columnCount);
        assertEquals(10, FruitSquash.rowCount);
        assertEquals(16, FruitSquash.cellPixels);
    }

    @Test
    public void upAndDownWrapAroundTheMainMenu() {
        Phone.press('2');
        assertEquals(4, Phone.canvas.selectedItem);
        Phone.press('8');
        assertEquals(0, Phone.canvas.selectedItem);
        Phone.press('8', '8');
        assertEquals(2, Phone.canvas.selectedItem);
    }

    @Test
    public void startGameOpensGridSizeAndBackReturns() {
        Phone.press('5');
        assertEquals(2, FruitSquash.gameState);
        Phone.press('2');
        assertEquals(4, Phone.canvas.selectedItem);
        Phone.press('5');
        assertEquals(1, FruitSquash.gameState);

        Phone.press('5');
        assertEquals(2, FruitSquash.gameState);
        Phone.command(SquashCanvas.backCommand);
        assertEquals(1, FruitSquash.gameState);
    }

    @Test
    public void gridSizesThatDoNotFitAreSkipped() {
        FruitSquash.columnCount = 6;
        FruitSquash.rowCount = 9;
        Phone.press('5');
        Phone.canvas.selectedItem = 1;
        Phone.press('8');
        assertEquals("8 x 8 and 8 x 10 are passed over", 4, Phone.canvas.selectedItem);
        Phone.press('2');
        assertEquals(1, Phone.canvas.selectedItem);
    }

    @Test
    public void aTapOnAnItemsTextOpensIt() {
        // on the 176 x 176 screen the items are drawn centred on x 88, 10 apart from y 58
        Phone.tap(10, 111);
        assertEquals("a tap beside the items", 0, Phone.canvas.selectedItem);
        Phone.tap(88 + 10, 58 + 10 + 3);
        assertEquals("Help", 11, FruitSquash.gameState);
        Phone.command(SquashCanvas.backCommand);

        Phone.tap(88 - 25, 58 + 3);
        assertEquals("Start Game", 2, FruitSquash.gameState);
        Phone.tap(88, 58 + 10 + 3);
        assertEquals(3, FruitSquash.gameState);
        assertEquals("6 x 9", 9, FruitSquash.tileSizeY);
        assertEquals(6, FruitSquash.tileSizeX);
    }

    @Test
    public void helpHasSixPagesThenReturns() {
        Phone.press('8', '5');
        assertEquals(11, FruitSquash.gameState);
        for (int page = 1; page <= 5; page++) {
            Phone.press('5');
            assertEquals(page, Phone.canvas.pageIndex);
        }
        Phone.press('5');
        assertEquals(1, FruitSquash.gameState);

        Phone.press('5');
        Phone.command(SquashCanvas.backCommand);
        assertEquals(1, FruitSquash.gameState);
    }

    @Test
    public void topScoresHaveAPageForEachGridSizeThatFits() {
        Phone.canvas.selectedItem = 2;
        Phone.press('5');
        assertEquals(10, FruitSquash.gameState);
        Phone.press('5', '5', '5');
        assertEquals(3, Phone.canvas.pageIndex);
        Phone.press('5');
        assertEquals(1, FruitSquash.gameState);

        FruitSquash.rowCount = 9;
        Phone.press('5', '5', '5', '5');
        assertEquals("the 8 x 10 page is passed over", 1, FruitSquash.gameState);

        Phone.press('5');
        Phone.command(SquashCanvas.backCommand);
        assertEquals(1, FruitSquash.gameState);
    }

    @Test
    public void creditsReturnByFireOrBack() {
        Phone.canvas.selectedItem = 3;
        Phone.press('5');
        assertEquals(12, FruitSquash.gameState);
        Phone.press('5');
        assertEquals(1, FruitSquash.gameState);

        Phone.press('5');
        Phone.command(SquashCanvas.backCommand);
        assertEquals(1, FruitSquash.gameState);
    }
}
