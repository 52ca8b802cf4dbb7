import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts FruitSquash in MicroEmulator's Headless phone, in this JVM, and plays it by its keys and commands.
final class Phone {

    static FruitSquash midlet;
    static SquashCanvas canvas;

    // Starts the MIDlet (extra arguments go to the emulator) and waits for the main menu.
    static void start(String... args) {
        if (midlet != null) {
            // the game's statics outlive an earlier MIDlet in this JVM, unlike on a phone
            FruitSquash.exitRequested = false;
            ScoreSubmitter.setGameId(-99);
            ScoreSubmitter.setClientId(-99);
            ScoreSubmitter.setPassword("");
            ScoreSubmitter.query = null;
        }
        String[] all = new String[args.length + 2];
        all[0] = "--usesystemclassloader";
        all[1] = "FruitSquash";
        System.arraycopy(args, 0, all, 2, args.length);
        Headless.main(all);
        midlet = (FruitSquash) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof SquashCanvas);
        canvas = (SquashCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the main menu", () -> FruitSquash.gameState == 1);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    static void stop() {
        if (running()) {
            command(SquashCanvas.exitCommand);
            waitFor("the MIDlet's end", () -> !running());
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void press(char... keys) {
        for (char key : keys) {
            canvas.keyPressed(key);
        }
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void command(Command c) {
        midlet.commandAction(c, canvas);
    }

    // From the main menu: Start Game, then the grid size of that index.
    static void startGame(int sizeIndex) {
        canvas.selectedItem = 0;
        press('5');
        Assert.assertEquals(2, FruitSquash.gameState);
        canvas.selectedItem = sizeIndex;
        press('5');
        Assert.assertEquals(3, FruitSquash.gameState);
    }

    // Fills the board so that the next drop ends the game, and waits for the end's stats.
    static void fillBoard() {
        int[][] full = new int[FruitSquash.tileSizeY][FruitSquash.tileSizeX];
        for (int y = 0; y < full.length; y++) {
            for (int x = 0; x < full[y].length; x++) {
                full[y][x] = (x + y) % 2 + 1;
            }
        }
        board(full);
        canvas.newGame = true;
        waitFor("the board to fill", () -> canvas.boardFull);
        waitFor("the stats", () -> canvas.endTicks > 15);
    }

    // Plays a game on that grid size to the name entry, with that score, and enters the name.
    static void finishGame(int sizeIndex, int score, String name) {
        startGame(sizeIndex);
        FruitSquash.score = score;
        fillBoard();
        press('5', '5');
        waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
        TextBox nameBox = (TextBox) Display.getDisplay(midlet).getCurrent();
        nameBox.setString(name);
        midlet.commandAction(FruitSquash.okCommand, nameBox);
    }

    // Lays out the board, rows from the top, and holds off the next fruit drop for some seconds.
    static void board(int[][] rows) {
        canvas.newGame = false;
        canvas.resetColumns();
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 8; x++) {
                canvas.grid[x][y] = y < rows.length && x < rows[y].length ? rows[y][x] : 0;
            }
        }
    }
}
