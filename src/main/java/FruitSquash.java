import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class FruitSquash extends MIDlet implements Runnable, CommandListener {

    public static int gameState = 0;
    public static int savedState = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int boardLeft = 0;
    public static int boardWidth = 0;
    public static int cellPixels = 0;
    public static int rowHeight = 0;
    public static int fruitInset = 0;
    public static int tileSizeX = 0;
    public static int tileSizeY = 0;
    public static int columnCount = 0;
    public static int rowCount = 0;
    public static int gridIndex = 0;
    public static int themeIndex = 0;
    public static int bonusCount = 0;
    public static int score = 0;
    public static int splashTimer = 0;
    public static int splashStage = 0;
    public static boolean exitRequested = false;
    public static Random random = new Random();

    public static GlyphFont bigFont = new GlyphFont();
    public static GlyphFont smallFont = new GlyphFont();

    public static Image themeImage;
    public static Image checkTileImage;
    public static Image topGapImage;
    public static Image botGapImage;
    public static Image topPusherImage;
    public static Image botPusherImage;
    public static Image pointerImage;
    public static Image arrowLeftImage;
    public static Image arrowRightImage;
    public static Image titleImage;
    public static Image logoImage;
    public static Image nextIconImage;
    public static Image stemImage;
    public static Image popupImage;
    public static Image[] fruitImages = new Image[6];
    public static Image[] starImages = new Image[3];
    public static Image[] messageImages = new Image[4];
    public static Image[] primedImages = new Image[4];
    public static Image[] avatarImages = new Image[6];

    // the theme image of levels 3 to 5
    public static String[] levelImagePaths = new String[]{"/res/theme3.png",
                "/res/theme4.png", "/res/theme5.png"};

    // the Top Scores tables, one a grid size
    public static String[] gridNames0 = new String[]{"---", "---", "---", "---", "---"};
    public static String[] gridNames1 = new String[]{"---", "---", "---", "---", "---"};
    public static String[] gridNames2 = new String[]{"---", "---", "---", "---", "---"};
    public static String[] gridNames3 = new String[]{"---", "---", "---", "---", "---"};
    public static int[] gridScores0 = new int[5];
    public static int[] gridScores1 = new int[5];
    public static int[] gridScores2 = new int[5];
    public static int[] gridScores3 = new int[5];
    private static String[][] tableNames = new String[][]{gridNames0, gridNames1, gridNames2, gridNames3};
    private static int[][] tableScores = new int[][]{gridScores0, gridScores1, gridScores2, gridScores3};
    private static final String SCORE_STORE = "FruitSquashScores";

    public static Command okCommand = new Command("OK", Command.OK, 1);

    private SquashCanvas canvas;
    private TextBox nameBox;
    private ScoreSubmitter submitter = new ScoreSubmitter();
    private Thread thread;

    public void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = new SquashCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // the largest grid that fits: 16 pixel cells, rows at least 10 high below a 30 pixel margin
        columnCount = Math.min(8, screenWidth / 16);
        rowCount = Math.min(10, (screenHeight - 30) / 10);
        tileSizeX = columnCount;
        tileSizeY = rowCount;

        themeImage = loadImage("theme3");
        checkTileImage = loadImage("checktile");
        topGapImage = loadImage("topgap");
        botGapImage = loadImage("botgap");
        topPusherImage = loadImage("toppusher");
        botPusherImage = loadImage("botpusher");
        pointerImage = loadImage("pointer");
        arrowLeftImage = loadImage("arrowleft");
        arrowRightImage = loadImage("arrowright");
        titleImage = loadImage("title");
        nextIconImage = loadImage("nexticon");
        stemImage = loadImage("stem");
        popupImage = loadImage("popup");
        loadImages(fruitImages, "fruit");
        loadImages(starImages, "star");
        loadImages(messageImages, "message");
        loadImages(primedImages, "primed");
        loadImages(avatarImages, "avatar");
        bigFont.configure(" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-:()",
                loadImage("bigfont"), 6, 7, true);
        smallFont.configure("0123456789", loadImage("smallfont"), 5, 7, true);

        canvas.setButtonScale(bigFont.advance);
        canvas.loadFrames();
        canvas.setCommandListener(this);
        nameBox = new TextBox("Your Name", "", 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        loadScores();
        // the scores server's account, from the JAD or manifest; without it nothing is sent
        String gameId = getAppProperty("Score-Game-Id");
        String clientId = getAppProperty("Score-Client-Id");
        String password = getAppProperty("Score-Password");
        if (gameId != null) {
            ScoreSubmitter.setGameId(Integer.parseInt(gameId));
        }
        if (clientId != null) {
            ScoreSubmitter.setClientId(Integer.parseInt(clientId));
        }
        if (password != null) {
            ScoreSubmitter.setPassword(password);
        }
        Display.getDisplay(this).setCurrent(canvas);
        gameState = 9;
        splashStage = 0;
        splashTimer = 1;
        thread = new Thread(this);
        thread.start();
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("/res/" + name + ".png: " + e.getMessage());
        }
    }

    private static void loadImages(Image[] images, String name) {
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage(name + i);
        }
    }

    // The four Top Scores tables, one record of name and score rows.
    private static void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int t = 0; t < tableNames.length; t++) {
                    for (int i = 0; i < 5; i++) {
                        tableNames[t][i] = in.readUTF();
                        tableScores[t][i] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int t = 0; t < tableNames.length; t++) {
                for (int i = 0; i < 5; i++) {
                    out.writeUTF(tableNames[t][i]);
                    out.writeInt(tableScores[t][i]);
                }
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Puts the score into the table of the grid size just played, in order, if it is high enough.
    private static void enterScore(String name, int score) {
        String[] names = tableNames[gridIndex];
        int[] scores = tableScores[gridIndex];
        for (int i = 0; i < 5; i++) {
            if (score > scores[i]) {
                for (int j = 4; j > i; j--) {
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                }
                names[i] = name;
                scores[i] = score;
                saveScores();
                return;
            }
        }
    }

    public void run() {
        while (!exitRequested) {
            if (gameState == 13) {
                gameState = 17;
                Display.getDisplay(this).setCurrent(nameBox);
            }
            if (gameState == 14 && submitter.finished) {
                canvas.pageIndex = gridIndex;
                gameState = 10;
                canvas.addBackCommand();
            }
            canvas.runFrame(thread);
        }
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == SquashCanvas.exitCommand) {
            exitRequested = true;
        } else if (c == SquashCanvas.backCommand) {
            gameState = 1;
            canvas.addExitCommand();
        } else if (c == SquashCanvas.pauseCommand && gameState == 3) {
            // only a game in play pauses: the demo's end (18) is not left to Continue
            canvas.saveColor();
            gameState = 1;
            canvas.addExitCommand();
        } else if (c == okCommand) {
            enterScore(nameBox.getString(), score);
            ScoreSubmitter.setSubGameId(gridIndex);
            ScoreSubmitter.submitScore(nameBox.getString(), score,
                    canvas.gridWidths[gridIndex] + "x" + canvas.gridHeights[gridIndex]);
            submitter.send();
            gameState = 14;
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }
}
