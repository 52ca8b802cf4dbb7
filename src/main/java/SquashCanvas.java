/*
 * Runs a falling-fruit matching game on one Canvas: runFrame is the per-frame step, paint draws
 * the screen for the current state, and the key and pointer callbacks move the cursor, rotate
 * rows, pick menu items and request drops. The shared FruitSquash.gameState decides which branch
 * each of these takes, and the layout statics (cellPixels, rowHeight, boardLeft, tileSizeX,
 * tileSizeY) must be set by layoutBoard before drawing or hit-testing. The board lives in grid as
 * [column][row], with 0 for empty and k for a fruit drawn with fruitImages[k-1]. resolveMatches
 * flood-fills same-fruit groups of three or more into matchedMarks. A drop in the cursor column
 * calls scoreMatches when the column's lowest fruit is marked, then packs the column toward row 0.
 * Incoming fruit rise in each column's Popup and are pushed in at row 0 by placeFruits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SquashCanvas extends Canvas {

    /**
     * Off-screen image the size of the canvas; every drawing call targets it, and paint copies it
     * to the screen in one drawImage.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * The constructor points this at the same Graphics object as bufferGraphics, so drawGrid draws
     * into the buffer too.
     */
    public Graphics gridGraphics;
    /**
     * Set to now + 100 ms at the end of runFrame; the next runFrame sleeps until about 10 ms
     * before it.
     */
    public long nextFrameTime = 0L;
    public long frameStartTime = 0L;
    /**
     * Sized for the largest board (8 columns by 10 rows); only the first tileSizeX columns and
     * tileSizeY rows are used. The first index is the column and the second is the row, with row 0
     * at the top.
     */
    public int[][] grid = new int[8][10];
    /**
     * Fruit value (1..themeIndex) that placeFruits will push into row 0 of each column; refilled
     * by rollNextFruits after each placement.
     */
    public int[] nextFruits = new int[8];
    /**
     * 1 marks a cell in a matched group; markGroup and countNeighbors also use it as their visited
     * set, so clearMarks must run before a fresh search.
     */
    public int[][] matchedMarks = new int[8][10];
    /**
     * Set by the first pass of resolveMatches to 1 at the first cell, in row-major order, of each
     * newly found group of three or more.
     */
    public int[][] toRemoveMarks = new int[8][10];
    /**
     * One Popup per column, which animates the fruit waiting to enter that column;
     * nextFruitsDropped steps them and drawColumn draws them.
     */
    public Popup[] columns = new Popup[8];
    /**
     * Number of distinct mixed colours made by squashes; varietyCounts and varietyColors hold one
     * entry each, so at most 40.
     */
    public int varietyCount = 0;
    public int varietyCounts[] = new int[40];
    public int varietyColors[] = new int[40];
    /**
     * Default column width; layoutBoard switches to TILE_WIDTH + 4 when the screen has room.
     */
    private static final int TILE_WIDTH = 16;
    /**
     * Used with the cell width to centre fruit: (16 - 15) >> 1 = 0 and (20 - 15) >> 1 = 2 pixels
     * of inset.
     */
    private static final int FRUIT_WIDTH = 15;
    public boolean bannerActive = false;
    /**
     * Pixels the banner moves right on each advanceBanner call.
     */
    private static final int BANNER_SPEED = 20;
    public int bannerX = 0;
    public int bannerY = 0;
    public int bannerOffset = 0;
    /**
     * Cycles 0..2 to choose which starImages frame drawBanner uses.
     */
    public int bannerFrame = 0;
    /**
     * Asks runFrame to run resolveMatches at the end of the frame, after a drop or a placement has
     * changed the grid.
     */
    public boolean matchCheckPending = false;
    /**
     * Counts placeFruits calls; once it goes past 10 it is reset and another fruit kind is
     * unlocked.
     */
    public int levelTicks = 0;
    /**
     * True from resetBoard until the first placeFruits finishes; while true, nextFruitsDropped
     * uses fallSpeed 10 so the first row arrives quickly.
     */
    public boolean newGame = false;
    public int cursorCol = 0;
    public int cursorRow = 0;
    /**
     * X positions of the left and right row arrows, computed by layoutBoard and clamped so both
     * arrows stay on screen.
     */
    public int leftBound = 0;
    public int rightBound = 0;
    /**
     * Size of the biggest matched group (cells) and number of matched groups, as found by the last
     * resolveMatches; both scale the score in scoreMatches.
     */
    public int largestGroup = 0;
    public int groupCount = 0;
    /**
     * Most cells cleared by one squash this game; used in the end bonus and shown by drawStats.
     */
    public int biggestSquash = 0;
    public int endBonus = 0;
    /**
     * Frames since the board filled; fire or a tap only leaves the end screen once it exceeds 15.
     */
    public int endTicks = 0;
    public int titleX = 0;
    public int titleY = 0;
    /**
     * Main menu entries; their indexes are the selectedItem values that keyPressed and
     * pointerReleased act on (0 grid size, 1 help, 2 scores, 3 credits, 4 exit).
     */
    public String[] menuItems = new String[]{"Start Game", "Help",
                "Top Scores", "Credits", "Exit"};

    /**
     * Starting widths only; setButtonScale recomputes the first menuItems.length entries from the
     * font's character width.
     */
    public int[] menuWidths = new int[]{80, 32, 80, 56, 32, 32, 32};

    public int[] menuXs = new int[menuItems.length];

    /**
     * Vertical offsets of each item, added to the yOffset that drawMenu and hitMenuItem both
     * compute.
     */
    public int[] menuYs = new int[]{0, 10, 20, 30, 40, 50, 60};
    public int menuTop = 42;
    public String continueLabel = "Continue";

    /**
     * Grid size menu; indexes 0..3 select the matching gridWidths/gridHeights pair, and index 4
     * returns to the main menu.
     */
    public String[] sizeLabels = new String[]{"6 x 7", "6 x 9", "8 x 8", "8 x 10", "Back"};

    public int[] sizeWidths = new int[]{40, 40, 40, 48, 32};

    public int[] sizeXs = new int[sizeWidths.length];

    public int[] sizeYs = new int[]{0, 10, 20, 30, 40};
    public int sizeMenuTop = 42;

    /**
     * Paired with gridHeights by index: 0 gives 6 columns by 7 rows, 3 gives 8 by 10; the same
     * index picks the score table.
     */
    public int[] gridWidths = new int[]{6, 6, 8, 8};

    public int[] gridHeights = new int[]{7, 9, 8, 10};

    public int gridSizeIndex = 0;

    /**
     * Highlighted menu entry; -1 means the Continue line above the main menu, which exists only
     * while canContinue is true.
     */
    public int selectedItem = 0;

    /**
     * True once a game has started and until the board fills; it allows the Continue entry and the
     * -1 selection.
     */
    public boolean canContinue = false;

    /**
     * Horizontal shake in pixels (-1, 0 or 1) added to every fruit position by drawGrid.
     */
    public int wobble = 0;
    /**
     * Current background colour channels; approachTargetColor moves them toward the target
     * channels a step per frame.
     */
    public int curRed = 0;
    public int curBlue = 0;
    public int curGreen = 0;
    public int targetRed = 0;
    public int targetGreen = 0;
    public int targetBlue = 0;

    /**
     * Index into levelColors for the menu colour cycle, advanced by stepColorCycle once the
     * current colour reaches its target.
     */
    public int colorIndex = 0;

    /**
     * Packed 0xRRGGBB colours that stepColorCycle fades through, in order and wrapping.
     */
    public int[] levelColors = new int[]{1548543, 16746632,
                16777096, 8978312, 8947967};

    /**
     * Packed colour per fruit kind, indexed by fruit value minus 1; scoreMatches uses them for
     * particles and to mix the new background colour.
     */
    public int groupColors[] = new int[]{16711680, 16776960,
                9437354, 65280, 16758090, 16776960, 65280, 16711680,
                16711680, 16761087};

    /**
     * Target colour saved by saveColor and put back by restoreColor when the player picks
     * Continue.
     */
    public int savedRed = 0;
    public int savedGreen = 0;
    public int savedBlue = 0;

    /**
     * Page shown on the help screen (0..5) or the scores screen (0..3).
     */
    public int pageIndex = 0;

    /**
     * Frames left for the bobbing message image; effectType picks both the image in messageImages
     * and the slice width in drawEffect.
     */
    public int effectTimer = 0;
    public int effectType = 0;

    /**
     * Vertical bob in pixels, read cyclically from bobIndex; each slice of the message reads one
     * entry further on, so the slices form a wave.
     */
    public int bobOffsets[] = new int[]{0, 0, 0, 1, 1, 2, 3, 3, 4,
                4, 4, 3, 3, 2, 1, 1};
    public int bobIndex = 0;
    public int centerX = 0;
    public int centerY = 0;
    /**
     * Frames left for the fruit-icon flash drawn by drawComboFlash; while it or effectTimer is
     * non-zero, new fruit stop rising.
     */
    public int comboTimer = 0;

    /**
     * Per-fruit flags for the icon flash: a non-zero entry at index i shows fruitImages[i]. Needs
     * at least 10 entries.
     */
    public int fruitFlags[];

    /**
     * Horizontal wobble steps for flash icons; it has a different length from wobbleYs, so the x
     * and y motions drift out of phase.
     */
    public int wobbleXs[] = new int[]{0, 0, 0, 0, 1, 1, 2, 3,
                3, 4, 4, 4, 4, 3, 3, 2, 1, 1, 0, 0, 0, 0, -1, -1, -2, -3, -3,
                -4, -4, -4, -4, -3, -3, -2, -1, -1};
    public int wobbleYs[] = new int[]{0, 0, 0, 1, 1, 2, 3, 4, 5,
                5, 6, 6, 6, 5, 5, 4, 3, 2, 1, 1};
    public int comboWobbleX = 0;
    public int comboWobbleY = 0;
    public boolean showComboTotal = false;
    public int comboScore = 0;
    /**
     * Counts 0..7; drawGrid shifts it right by one to cycle primedImages 0..3, each frame held for
     * two ticks.
     */
    public int flickerTick = 0;
    /**
     * Distance passed to each Popup.rise per frame: 1 normally, 10 for a new game, 6 for one step
     * after UP on the top row.
     */
    public int fallSpeed = 1;
    /**
     * Set by nextFruitsDropped, from the rise result and position of one of the last three
     * columns; it keeps the board shaking.
     */
    public boolean dangerWarning = false;
    /**
     * Set when placeFruits finds a column with no empty cell; the game then switches to its end
     * sequence.
     */
    public boolean boardFull = false;

    /**
     * Cells squashed per fruit kind in the latest scoreMatches; also handed to startComboFlash as
     * the flags array.
     */
    public int fruitCounts[] = new int[10];

    /**
     * Row where drawDropCursor draws the squasher head; settleColumn sets it just below the lowest
     * fruit and updateAnimState moves it back to tileSizeY.
     */
    public int dropRow = 0;
    /**
     * Frames to hold dropRow before it starts moving back down.
     */
    public int settleDelay = 0;
    /**
     * Set by input callbacks and read by runFrame, which does the drop on its own thread during
     * the next frame.
     */
    public boolean dropRequested = false;

    /**
     * All three commands are EXIT type with priority 1; the add methods first remove all three, so
     * at most one is on screen.
     */
    public static Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public static Command backCommand = new Command("Back", Command.EXIT, 1);
    public static Command pauseCommand = new Command("Pause", Command.EXIT, 1);
    /**
     * Cell where the current touch began; -1 when no press is in progress.
     */
    public int pressCol = -1;
    public int pressRow = -1;
    /**
     * Cell most recently seen during a drag; pointerReleased only drops when it still matches the
     * press cell.
     */
    public int lastCol = -1;
    public int lastRow = -1;
    /**
     * Row being rotated by a horizontal drag, or -1 before the drag has chosen a direction.
     */
    public int dragRow = -1;
    /**
     * Decorative background rings in three layers (5 stars, 10 bubbles, 15 dots) with position,
     * size, age and grow/shrink direction; initStars fills them and updateStars moves them.
     */
    public int starX[] = new int[5];
    public int starY[] = new int[5];
    public int starSize[] = new int[5];
    public int starBaseSize[] = new int[5];
    public int starAge[] = new int[5];
    public int starDir[] = new int[5];
    public int bubbleX[] = new int[10];
    public int bubbleY[] = new int[10];
    public int bubbleSize[] = new int[10];
    public int bubbleBaseSize[] = new int[10];
    public int bubbleAge[] = new int[10];
    public int bubbleDir[] = new int[10];
    public int dotX[] = new int[15];
    public int dotY[] = new int[15];
    public int dotSize[] = new int[15];
    public int dotBaseSize[] = new int[15];
    public int dotAge[] = new int[15];
    public int dotDir[] = new int[15];

    /**
     * Combo score limits that choose the squasher animation in scoreMatches.
     */
    public int[] scoreThresholds = new int[]{10000, 25000, 50000};
    /**
     * Frame sequences taken from avatarImages by loadFrames, one per squasher animation state.
     */
    public Image splatFrames[] = new Image[3];
    public Image pulpFrames[] = new Image[3];
    public Image juiceFrames[] = new Image[2];
    public Image burstFrames[] = new Image[4];
    /**
     * Squasher animation: animState picks the sequence, animFrame the frame, animTick the pacing,
     * animOffset the lift in pixels, animX the frozen x for state 5.
     */
    public int animFrame = 0;
    public int animTick = 0;
    public int animOffset = 0;
    public int animX = 0;
    public int animState = 0;
    /**
     * Pool of 240 particles: 80 cells on the largest 8 by 10 board times the 3 particles
     * scoreMatches spawns per cleared cell.
     */
    public Particle particles[] = new Particle[80 * 3];
    public int particleCount = 0;

    /**
     * The canvas size is known here, so the buffer, the rings and the centre points are all set up
     * now. Example for 176 by 208: bannerY = 104 - 15 = 89, centerX = 88, centerY = 104 - 30 = 74.
     */
    public SquashCanvas() {
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        Graphics g = bufferGraphics;
        gridGraphics = g;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Fills all 8 slots even when the board is narrower, so any column index below 8 is safe
        // to use.
        for (int i = 0; i < 8; i++) {
            columns[i] = new Popup();
        }

        initStars();
        clearComboFlash();
        initParticles();
        bannerY = (getHeight() >> 1) - 30 / 2;
        centerX = getWidth() >> 1;
        centerY = (getHeight() >> 1) - 60 / 2;
    }

    /**
     * Sizes each button to its label: width = characters * charWidth + 6, centred on centerX.
     * Example: "Help" with charWidth 6 is 4 * 6 + 6 = 30 wide at x = 88 - 15 = 73. It relies on
     * centerX from the constructor.
     */
    public final void setButtonScale(int charWidth) {
        for (int j = 0; j < menuItems.length; j++) {
            menuWidths[j] = menuItems[j].length() * charWidth + 3 * 2;
            menuXs[j] = centerX - (menuWidths[j] >> 1);
        }

        for (int k = 0; k < sizeLabels.length; k++) {
            sizeWidths[k] = sizeLabels[k].length() * charWidth + 3 * 2;
            sizeXs[k] = centerX - (sizeWidths[k] >> 1);
        }

    }

    /**
     * Pauses a running game when the canvas is hidden by moving state 3 to state 16; no other
     * state is changed.
     */
    public final void hideNotify() {
        if (FruitSquash.gameState == 3) {
            FruitSquash.gameState = 16;
            FruitSquash.savedState = 3;
        }
    }

    /**
     * Returns from the pause state 16 straight to state 3 when the canvas is shown again.
     */
    public final void showNotify() {
        if (FruitSquash.gameState == 16) {
            FruitSquash.gameState = 3;
        }
    }

    /**
     * Remembers the current target colour so restoreColor can put it back when Continue resumes a
     * game.
     */
    public final void saveColor() {
        savedRed = targetRed;
        savedGreen = targetGreen;
        savedBlue = targetBlue;
    }

    private void restoreColor() {
        targetRed = savedRed;
        targetBlue = savedBlue;
        targetGreen = savedGreen;
    }

    /**
     * Makes the next levelColors entry the target and takes one fade step. colorIndex only moves
     * on, wrapping at the end, once approachTargetColor reports that the colour has arrived, so
     * the background settles on each colour before moving on.
     */
    private void stepColorCycle() {
        targetRed = levelColors[colorIndex] >> 16 & 0xff;
        targetGreen = levelColors[colorIndex] >> 8 & 0xff;
        targetBlue = levelColors[colorIndex] & 0xff;
        if (approachTargetColor()) {
            colorIndex++;
            colorIndex %= levelColors.length;
        }
    }

    private void setTargetColor(int color) {
        targetRed = color >> 16 & 0xff;
        targetGreen = color >> 8 & 0xff;
        targetBlue = color & 0xff;
    }

    // Moves the current colour one step towards the target; true once it has arrived.
    private boolean approachTargetColor() {
        // Arrival is only reported when the call starts already equal; the call that makes the
        // last step still returns false.
        if (curRed == targetRed && curGreen == targetGreen
                && curBlue == targetBlue) {
            return true;
        }
        if (curRed > targetRed) {
            int diff = Math.abs(curRed - targetRed);
            if (diff > 1) {
                // Steps by one eighth of the gap plus one, so the fade slows as it nears the
                // target. Example: a gap of 200 gives a step of 26 and leaves 174. The step never
                // exceeds the gap when the gap is at least 2, so the opposite check below does not
                // undo it.
                int step = (diff / 8) + 1;
                curRed -= step;
            } else {
                // A gap of one is closed exactly, which ends the approach.
                curRed = targetRed;
            }
        }
        if (curRed < targetRed) {
            int diff = Math.abs(curRed - targetRed);
            if (diff > 1) {
                int step = (diff / 8) + 1;
                curRed += step;
            } else {
                curRed = targetRed;
            }
        }
        if (curBlue > targetBlue) {
            int diff = Math.abs(curBlue - targetBlue);
            if (diff > 1) {
                int step = (diff / 8) + 1;
                curBlue -= step;
            } else {
                curBlue = targetBlue;
            }
        }
        if (curBlue < targetBlue) {
            int diff = Math.abs(curBlue - targetBlue);
            if (diff > 1) {
                int step = (diff / 8) + 1;
                curBlue += step;
            } else {
                curBlue = targetBlue;
            }
        }
        if (curGreen > targetGreen) {
            int diff = Math.abs(curGreen - targetGreen);
            if (diff > 1) {
                int step = (diff / 8) + 1;
                curGreen -= step;
            } else {
                curGreen = targetGreen;
            }
        }
        if (curGreen < targetGreen) {
            int diff = Math.abs(curGreen - targetGreen);
            if (diff > 0) {
                int step = (diff / 8) + 1;
                curGreen += step;
            } else {
                curGreen = targetGreen;
            }
        }
        return false;
    }

    /**
     * Draws the static frame for every screen: the side margins, the board area in the current
     * colour with darker borders, the background rings clipped to the board, the pushers above and
     * below each column, the grey floor and the side rails.
     */
    private void drawBoard(Graphics g) {

        int boardWidth = FruitSquash.cellPixels * FruitSquash.tileSizeX;
        int boardHeight = FruitSquash.rowHeight * FruitSquash.tileSizeY;
        // Fills both margins and tiles the theme image and three 8-pixel check tiles per step
        // outward from each screen edge, one step per theme image width.
        if (FruitSquash.boardLeft > 1) {
            g.setColor(8, 148, 255);
            g.fillRect(0, 0, FruitSquash.boardLeft, FruitSquash.screenHeight);
            g.fillRect(FruitSquash.screenWidth - FruitSquash.boardLeft, 0,
                    FruitSquash.boardLeft, FruitSquash.screenHeight);
            for (int tileX = 0; tileX < FruitSquash.boardLeft; tileX += FruitSquash.themeImage
                    .getWidth()) {
                g.drawImage(FruitSquash.themeImage, tileX,
                        FruitSquash.screenHeight - 40, Graphics.LEFT
                                | Graphics.TOP);
                g
                        .drawImage(
                                FruitSquash.themeImage,
                                FruitSquash.screenWidth
                                        - FruitSquash.themeImage.getWidth()
                                        - tileX, FruitSquash.screenHeight - 40,
                                Graphics.LEFT | Graphics.TOP);

                g.drawImage(FruitSquash.checkTileImage, tileX,
                        FruitSquash.screenHeight - 8, Graphics.LEFT
                                | Graphics.TOP);
                g.drawImage(FruitSquash.checkTileImage, tileX + 8,
                        FruitSquash.screenHeight - 8, Graphics.LEFT
                                | Graphics.TOP);
                g.drawImage(FruitSquash.checkTileImage, tileX + 16,
                        FruitSquash.screenHeight - 8, Graphics.LEFT
                                | Graphics.TOP);

                g
                        .drawImage(
                                FruitSquash.checkTileImage,
                                FruitSquash.screenWidth
                                        - FruitSquash.themeImage.getWidth()
                                        - tileX, FruitSquash.screenHeight - 8,
                                Graphics.LEFT | Graphics.TOP);
                g
                        .drawImage(
                                FruitSquash.checkTileImage,
                                (FruitSquash.screenWidth - FruitSquash.themeImage
                                        .getWidth())
                                        - tileX + 8,
                                FruitSquash.screenHeight - 8, Graphics.LEFT
                                        | Graphics.TOP);
                g
                        .drawImage(
                                FruitSquash.checkTileImage,
                                (FruitSquash.screenWidth - FruitSquash.themeImage
                                        .getWidth())
                                        - tileX + 16,
                                FruitSquash.screenHeight - 8, Graphics.LEFT
                                        | Graphics.TOP);
            }
        }

        g.setColor(curRed, curGreen, curBlue);
        // The board starts 15 pixels down, below the top pushers, and is tileSizeY rows high.
        g.fillRect(FruitSquash.boardLeft, 15, boardWidth, boardHeight);

        // Measured from the board top, this sits one row plus 6 pixels above the bottom. Example:
        // rowHeight 25 and 7 rows give 175 - 25 - 6 = 144, so the red band drawn later is at y =
        // 159.
        int dangerLineY = (FruitSquash.rowHeight * FruitSquash.tileSizeY)
                - FruitSquash.rowHeight - 6;

        g.setColor(curRed >> 1, curGreen >> 1, curBlue >> 1);
        g.fillRect(FruitSquash.boardLeft, 15, boardWidth, 5);
        g.fillRect(FruitSquash.boardLeft, 15, 8,
                boardHeight);
        g.fillRect(FruitSquash.boardLeft, dangerLineY + 18,
                boardWidth, 5);
        // The rings move freely over the whole screen, so the clip keeps them inside the board; it
        // is reset to the full screen right after.
        g.setClip(FruitSquash.boardLeft, 15, boardWidth, boardHeight);

        drawDots(g);
        drawBubbles(g);
        drawStars(g);
        g.setClip(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);
        // One pixel above the bottom of the board, where the bottom pushers start.
        int bottomY = 14 + (FruitSquash.tileSizeY * FruitSquash.rowHeight);
        // With 20-pixel cells the pusher images are shifted 2 pixels right. boardLeft is changed
        // directly and restored below, so both adjustments must stay paired.
        if (FruitSquash.cellPixels == 20) {
            FruitSquash.boardLeft += 2;
        }

        for (int i = 0; i < FruitSquash.tileSizeX; i++) {
            if (FruitSquash.cellPixels == 20) {
                g.drawImage(FruitSquash.topGapImage, FruitSquash.boardLeft
                        + (FruitSquash.cellPixels * i) - 4, 0, Graphics.TOP
                        | Graphics.LEFT);
                g.drawImage(FruitSquash.botGapImage, FruitSquash.boardLeft
                        + (FruitSquash.cellPixels * i) - 4, bottomY, Graphics.TOP
                        | Graphics.LEFT);
            }
            g.drawImage(FruitSquash.topPusherImage, FruitSquash.boardLeft
                    + (FruitSquash.cellPixels * i), 0, Graphics.TOP
                    | Graphics.LEFT);
            g.drawImage(FruitSquash.botPusherImage, FruitSquash.boardLeft
                    + (FruitSquash.cellPixels * i), bottomY, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (FruitSquash.cellPixels == 20) {
            // Closes the row of gaps at the right edge of the last column.
            g.drawImage(FruitSquash.topGapImage, FruitSquash.boardLeft
                    + boardWidth - 4, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(FruitSquash.botGapImage, FruitSquash.boardLeft
                    + boardWidth - 4, bottomY, Graphics.TOP | Graphics.LEFT);
            FruitSquash.boardLeft -= 2;
        }
        g.setColor(192, 192, 192);
        g.fillRect(FruitSquash.boardLeft, bottomY + 16, boardWidth,
                FruitSquash.screenHeight - (bottomY + 16));

        g.setColor(192, 0, 0);
        g.fillRect(FruitSquash.boardLeft + 1, dangerLineY + 15,
                boardWidth - 2, 5);

        int rightEdge = (FruitSquash.boardLeft + boardWidth) - 1;

        // The rails are drawn 4 pixels outside each board edge only when the right edge is on
        // screen; the three shades give a lit and shaded bar.
        if (rightEdge < FruitSquash.screenWidth) {
            g.setColor(200, 200, 0);
            g.fillRect(rightEdge, 0, 5, FruitSquash.screenHeight);
            g.fillRect(FruitSquash.boardLeft - 4, 0, 5, FruitSquash.screenHeight);
            g.setColor(128, 128, 0);
            g.fillRect(rightEdge + 4, 0, 1, FruitSquash.screenHeight);
            g.fillRect(FruitSquash.boardLeft, 0, 1, FruitSquash.screenHeight);
            g.setColor(255, 255, 0);
            g.fillRect(rightEdge + 1, 0, 2, FruitSquash.screenHeight);
            g.fillRect(FruitSquash.boardLeft - 4 + 1, 0, 2, FruitSquash.screenHeight);
        }
    }

    /**
     * Builds the whole frame in the buffer for the current state and then copies it to the screen.
     * States without a branch here leave the buffer as it was, which is how the splash image drawn
     * by runFrame stays visible.
     */
    public final void paint(Graphics graphics) {
        Graphics graphics1 = bufferGraphics;
        graphics1.setClip(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);

        if (FruitSquash.gameState == 3 || FruitSquash.gameState == 18) {
            drawBoard(graphics1);
            drawColumn(FruitSquash.boardLeft, 0, graphics1);
            int left = FruitSquash.boardLeft;
            // drawGrid also updates flickerTick and wobble for the next frame, so it is called
            // once per paint.
            drawGrid();
            graphics1.setColor(255, 255, 255);
            // Outline of the cursor cell, one pixel smaller than the cell so neighbouring outlines
            // do not overlap.
            graphics1.drawRect(left + (cursorCol * FruitSquash.cellPixels),
                    15 + (cursorRow * FruitSquash.rowHeight),
                    FruitSquash.cellPixels - 1, FruitSquash.rowHeight - 1);
            graphics1.drawImage(FruitSquash.pointerImage, left
                    + (cursorCol * FruitSquash.cellPixels)
                    + ((FruitSquash.cellPixels) - 3), 15
                    + ((cursorRow * FruitSquash.rowHeight)
                            + (FruitSquash.rowHeight - 2)), Graphics.TOP
                    | Graphics.LEFT);
            // Arrows on the cursor row show that the row can be rotated; their x positions come
            // from layoutBoard.
            graphics1.drawImage(FruitSquash.arrowLeftImage, leftBound, 15
                    + (cursorRow * FruitSquash.rowHeight) + 3, Graphics.TOP
                    | Graphics.LEFT);
            graphics1.drawImage(FruitSquash.arrowRightImage, rightBound, 15
                    + (cursorRow * FruitSquash.rowHeight) + 3, Graphics.TOP
                    | Graphics.LEFT);
            drawDropCursor();
            // particleCount is the number of live pool entries; scoreMatches resets it before
            // spawning new ones.
            if (particleCount > 0) {
                drawParticles(graphics1);
            }
            // On wide screens, both margins list one icon per unlocked fruit kind, 10 pixels apart
            // from y = 10.
            if (FruitSquash.boardLeft > 24) {
                int y = 10;
                int x = FruitSquash.boardLeft >> 1;
                for (int i = 0; i < FruitSquash.themeIndex; i++) {
                    graphics1.drawImage(FruitSquash.fruitImages[i], x - 1, y,
                            Graphics.TOP | Graphics.HCENTER);
                    graphics1.drawImage(FruitSquash.fruitImages[i],
                            FruitSquash.screenWidth - x, y, Graphics.TOP
                                    | Graphics.HCENTER);
                    y += 10;
                }
            }

            drawAnim(graphics1);
            FruitSquash.smallFont.drawText((new StringBuffer()).append(
                    FruitSquash.score).toString(), 1, FruitSquash.screenHeight - 9, graphics1);
            
            // Yellow two-pixel line running bonusCount pixels in from the right edge; the green
            // line below is three pixels per unlocked fruit kind.
            if (FruitSquash.bonusCount > 0) {
                graphics1.setColor(0xffff00);
                graphics1.drawLine(getWidth(),
                        getHeight() - 13, getWidth()
                                - FruitSquash.bonusCount, getHeight() - 13);
                graphics1.setColor(0x777700);
                graphics1.drawLine(getWidth(),
                        getHeight() - 12, getWidth()
                                - FruitSquash.bonusCount, getHeight() - 12);
            }
            graphics1.setColor(0xff00);
            graphics1.drawLine(getWidth(),
                    getHeight() - 11, getWidth()
                            - FruitSquash.themeIndex * 3, getHeight() - 11);
            graphics1.setColor(0x7700);
            graphics1.drawLine(getWidth(),
                    getHeight() - 10, getWidth()
                            - FruitSquash.themeIndex * 3, getHeight() - 10);
            drawEffect(graphics1);
            drawComboFlash(graphics1);
            if (bannerActive) {
                drawBanner(graphics1);
            }
            // After the board fills, the end-of-game figures are drawn over the board.
            if (boardFull) {
                drawStats(graphics1);
            }
            // Text for state 18, centred on centerX from y = 30 down; the centred flag is shared,
            // so it is cleared again right after.
            if (FruitSquash.gameState == 18) {
                FruitSquash.bigFont.centered = true;
                FruitSquash.bigFont.drawText("Thats the end of the demo!",
                        centerX, 30, graphics1);
                FruitSquash.bigFont.drawText("Thanks for playing.", centerX,
                        30 + 15, graphics1);
                FruitSquash.bigFont.drawText("For puchase info, visit:",
                        centerX, 30 + 30, graphics1);
                FruitSquash.bigFont.drawText("www.pulpgame.example", centerX,
                        30 + 40, graphics1);
                FruitSquash.bigFont.centered = false;
            }
        }
        if (FruitSquash.gameState == 1 || FruitSquash.gameState == 2) {
            drawBoard(graphics1);
            drawAnim(graphics1);
            graphics1.drawImage(FruitSquash.titleImage, titleX, titleY, Graphics.TOP
                    | Graphics.LEFT);
            drawMenu(graphics1);
            FruitSquash.bigFont.drawText("Demo!", 0, 0, graphics1);
        }
        if (FruitSquash.gameState == 12) {
            drawBoard(graphics1);
            drawCredits(graphics1);
        }
        if (FruitSquash.gameState == 11) {
            drawBoard(graphics1);
            drawHelp(graphics1);
        }
        if (FruitSquash.gameState == 10) {
            drawBoard(graphics1);
            drawScores(graphics1);
        }
        if (FruitSquash.gameState == 4) {
            drawBoard(graphics1);
            drawAnim(graphics1);
            drawVarietyBar(graphics1);
            drawEffect(graphics1);
            FruitSquash.bigFont.centered = true;
            FruitSquash.smallFont.centered = true;
            FruitSquash.bigFont.drawText("Final Score", centerX, centerY + 10,
                    graphics1);
            FruitSquash.smallFont.drawText((new StringBuffer()).append(
                    FruitSquash.score).toString(), centerX,
                    centerY + 10 * 2, graphics1);
            FruitSquash.bigFont.drawText("Your Squashes:", centerX,
                    centerY + 35, graphics1);
            
            FruitSquash.bigFont.centered = false;
            FruitSquash.smallFont.centered = false;
        }
        if (FruitSquash.gameState == 14) {
            drawBoard(graphics1);
            drawAnim(graphics1);
            FruitSquash.bigFont.centered = true;
            FruitSquash.bigFont.drawText("Uploading...", centerX, centerY,
                    graphics1);
            FruitSquash.bigFont.centered = false;
        }
        // Only this call touches the screen; everything above went into the buffer.
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draws one bar per mixed colour, 3 pixels tall per squash of that colour, standing on y =
     * centerY + 72, and centres the row of bars. Example: 4 colours give bars 100 / 4 = 25 wide
     * starting at centerX - 50. The guard keeps the division away from zero.
     */
    private void drawVarietyBar(Graphics g) {
        if (varietyCount > 0) {
            int barWidth = 100 / varietyCount;
            int barBottom = centerY + 72;
            int barX = centerX - ((varietyCount * barWidth) >> 1);
            for (int i = 0; i < varietyCount; i++) {
                g.setColor(varietyColors[i]);
                g.fillRect(barX, barBottom - (varietyCounts[i] * 3), barWidth, varietyCounts[i] * 3);
                g.setColor(0x000000);
                g.drawRect(barX - 1, barBottom - (varietyCounts[i] * 3) - 1, barWidth, (varietyCounts[i] * 3) + 1);
                barX += barWidth;
            }
        }

    }

    /**
     * Enters the help screen at page 0 with a Back command.
     */
    private void showHelp() {
        FruitSquash.gameState = 11;
        pageIndex = 0;
        addBackCommand();
    }

    /**
     * Draws the current help page. centerY is moved up 10 pixels for the page text and moved back
     * before "Press Fire", so the shared centre returns to where it started.
     */
    private void drawHelp(Graphics g) {
        FruitSquash.bigFont.centered = true;
        centerY -= 10;
        switch (pageIndex) {
            case 0:
                FruitSquash.bigFont.drawText("Welcome to the", centerX, centerY, g);
                FruitSquash.bigFont.drawText("Squash Factory!", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("Match 3 or more of", centerX,
                        centerY + 30, g);
                FruitSquash.bigFont.drawText("the same fruit then", centerX,
                        centerY + 40, g);
                FruitSquash.bigFont.drawText("pulp them into juice!", centerX,
                        centerY + 50, g);
                break;
            case 1:
                FruitSquash.bigFont.drawText("Rotate the rows of", centerX, centerY,
                        g);
                FruitSquash.bigFont.drawText("fruits left or right", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("to match them up.", centerX,
                        centerY + 20, g);
                FruitSquash.bigFont.drawText("Hit flashing fruits", centerX,
                        centerY + 40, g);
                FruitSquash.bigFont.drawText("with your squisher", centerX,
                        centerY + 50, g);
                FruitSquash.bigFont.drawText("to juice 'em!", centerX,
                        centerY + 60, g);
                break;
            case 2:
                FruitSquash.bigFont.drawText("Use 2,4,6,8 to move", centerX, centerY,
                        g);
                FruitSquash.bigFont.drawText("around the grid.", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("7,9 to rotate rows.", centerX,
                        centerY + 25, g);
                FruitSquash.bigFont.drawText("5 to fire the squasher.", centerX,
                        centerY + 40, g);
                FruitSquash.bigFont.drawText("Or use touch-screen!", centerX,
                        centerY + 55, g);
                break;
            case 3:
                FruitSquash.bigFont.drawText("Try to squish as much", centerX,
                        centerY, g);
                FruitSquash.bigFont.drawText("fruit in one go as", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("possible to score big!", centerX,
                        centerY + 20, g);
                FruitSquash.bigFont.drawText("Speed up the game by", centerX,
                        centerY + 40, g);
                FruitSquash.bigFont.drawText("moving to the top and", centerX,
                        centerY + 50, g);
                FruitSquash.bigFont.drawText("tapping up!", centerX, centerY + 60, g);
                break;
            case 4:
                FruitSquash.bigFont.drawText("If the fruits reach", centerX, centerY,
                        g);
                FruitSquash.bigFont.drawText("the bottom, it's", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("Game Over!", centerX, centerY + 20, g);
                FruitSquash.bigFont.drawText("Try to last as long", centerX,
                        centerY + 40, g);
                FruitSquash.bigFont.drawText("possible.", centerX, centerY + 50, g);
                break;
            case 5:
                FruitSquash.bigFont.drawText("v1.2 Demo", centerX, centerY, g);
                FruitSquash.bigFont.drawText("MIDP1 Generic build", centerX,
                        centerY + 10, g);
                FruitSquash.bigFont.drawText("More info at", centerX, centerY + 35, g);

                FruitSquash.bigFont.drawText("www.pulpgame.example", centerX,
                        centerY + 45, g);
                FruitSquash.bigFont.drawText("Copyright 2006", centerX, centerY + 55, g);
                break;
            default:
                break;
        }
        centerY += 10;
        FruitSquash.bigFont.drawText("Press Fire",
                centerX, centerY + 69, g);
        FruitSquash.bigFont.centered = false;

    }

    /**
     * Draws the main menu (state 1) or the grid size menu (state 2) with a highlight box and
     * pointer on the selection. The vertical start is centerY when it is below menuTop, or else
     * menuTop (main) or sizeMenuTop (grid size); hitMenuItem repeats this so taps line up with
     * what is drawn.
     */
    private void drawMenu(Graphics g) {
        FruitSquash.bigFont.centered = true;
        String items[] = menuItems;
        int sizes[] = menuWidths;
        int itemXs[] = menuXs;
        int itemYs[] = menuYs;
        int yOffset = menuTop;
        if (FruitSquash.gameState == 1) {
            items = menuItems;
            sizes = menuWidths;
            itemXs = menuXs;
            itemYs = menuYs;
            if (centerY > menuTop) {
                yOffset = centerY;
            } else {
                yOffset = menuTop;
            }
        }
        if (FruitSquash.gameState == 2) {
            items = sizeLabels;
            sizes = sizeWidths;
            itemXs = sizeXs;
            itemYs = sizeYs;
            if (centerY > menuTop) {
                yOffset = centerY;
            } else {
                yOffset = sizeMenuTop;
            }
            FruitSquash.bigFont.drawText("Grid Size", centerX, yOffset - 10, g);
        }
        if (selectedItem != -1) {
            g.setColor(curRed >> 1, curGreen >> 1, curBlue >> 1);
            g.fillRect(itemXs[selectedItem] - 2, itemYs[selectedItem] + yOffset - 2,
                    ((sizes[selectedItem] + 2) + 2), 10 + 1);
            g.setColor(200, 255, 200);
            g.drawRect(itemXs[selectedItem] - 2, itemYs[selectedItem] + yOffset - 2,
                    ((sizes[selectedItem] + 2) + 2), 10 + 1);
        } else {
            g.setColor(curRed >> 1, curGreen >> 1, curBlue >> 1);
            g.fillRect(centerX - 32 - 2, yOffset - 10 - 2, 32 * 2 + 2 * 2, 10 + 1);
            g.setColor(200, 255, 200);
            g.drawRect(centerX - 32 - 2, yOffset - 10 - 2, 32 * 2 + 2 * 2, 10 + 1);
        }
        for (int i = 0; i < items.length; i++) {

            FruitSquash.bigFont.drawText(items[i], centerX, itemYs[i] + yOffset, g);

        }
        // Continue is only drawn on the main menu, and only while a game can be resumed.
        if (canContinue && FruitSquash.gameState == 1) {
            FruitSquash.bigFont.drawText(continueLabel, centerX, yOffset - 10, g);
        }
        if (selectedItem != -1) {
            g.drawImage(FruitSquash.pointerImage, itemXs[selectedItem]
                    + sizes[selectedItem], (itemYs[selectedItem] + yOffset)
                    + 3 * 2 + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(FruitSquash.pointerImage, centerX + 32,
                    (yOffset - 10) + 3 * 2 + 1, Graphics.TOP | Graphics.LEFT);
        }

        FruitSquash.bigFont.centered = false;
    }

    /**
     * Enters the scores screen at page 0, the first grid size, with a Back command.
     */
    private void showScores() {
        pageIndex = 0;
        FruitSquash.gameState = 10;
        addBackCommand();
    }

    /**
     * Shows the five name and score pairs for the grid size on pageIndex (0..3), 10 pixels apart
     * below the title. centerY is shifted up 5 and restored before the footer.
     */
    private void drawScores(Graphics g) {
        FruitSquash.bigFont.centered = true;
        centerY -= 5;
        if (pageIndex == 0) {
            FruitSquash.bigFont.drawText("Top Scores (6x7)", centerX,
                    centerY - 5, g);
                for (int i = 0; i < 5; i++) {
                    FruitSquash.bigFont.drawText((new StringBuffer()).append(
                        FruitSquash.gridNames0[i]).append("   ")
                        .append(FruitSquash.gridScores0[i]).toString(),
                        centerX, (centerY + (10) * (i + 1)), g);
                }

        }
        if (pageIndex == 1) {
            FruitSquash.bigFont.drawText("Top Scores (6x9)", centerX,
                    centerY - 5, g);

                for (int i = 0; i < 5; i++) {
                    FruitSquash.bigFont.drawText((new StringBuffer()).append(
                        FruitSquash.gridNames1[i]).append("   ")
                        .append(FruitSquash.gridScores1[i])
                        .toString(), centerX, (centerY + (10) * (i + 1)), g);
                }

        }
        if (pageIndex == 2) {
            FruitSquash.bigFont.drawText("Top Scores (8x8)", centerX,
                    centerY - 5, g);

                for (int i = 0; i < 5; i++) {
                    FruitSquash.bigFont
                        .drawText((new StringBuffer())
                        .append(FruitSquash.gridNames2[i])
                        .append("   ").append(
                        FruitSquash.gridScores2[i])
                        .toString(), centerX, (centerY + (10)
                        * (i + 1)), g);
                }
        }
        if (pageIndex == 3) {
            FruitSquash.bigFont.drawText("Top Scores (8x10)", centerX,
                    centerY - 5, g);
                for (int i = 0; i < 5; i++) {
                    FruitSquash.bigFont.drawText((new StringBuffer()).append(
                        FruitSquash.gridNames3[i]).append("   ")
                        .append(FruitSquash.gridScores3[i])
                        .toString(), centerX, (centerY + (10) * (i + 1)), g);
                }

        }
        centerY += 5;
        FruitSquash.bigFont.drawText("Press Fire",
                centerX, centerY + 69, g);
    }

    /**
     * One frame of the game loop. The background rings and squasher animation move in every state,
     * then the current state's work runs, then the method repaints and sleeps. The sleep aims at
     * the time set 100 ms after the previous frame ended, minus 10 ms, and is never under 10 ms.
     * Example: if the frame's work ends 40 ms after nextFrameTime was set, it sleeps 100 - 40 - 10
     * = 50 ms.
     */
    public final void runFrame(Thread thread) {
        updateStars();
        updateAnim();
        // Splash sequence: each time splashTimer reaches zero the stage goes up. Stage 2 lays out
        // the board and opens the main menu. Any other stage draws the splash image into the
        // buffer and waits 50 more frames.
        if (FruitSquash.gameState == 9) {
            FruitSquash.splashTimer--;
            if (FruitSquash.splashTimer == 0) {
                FruitSquash.splashStage++;
                if (FruitSquash.splashStage == 2) {
                    layoutBoard();
                    FruitSquash.gameState = 1;

                    addExitCommand();
                } else {
                    FruitSquash.splashTimer = 50;
                    try {
                        FruitSquash.logoImage = Image.createImage("/res/splashscreen.png");
                    } catch (Exception e) {
                    }
                    Graphics g = bufferGraphics;
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);
                    g.drawImage(FruitSquash.logoImage, FruitSquash.screenWidth >> 1, FruitSquash.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    // The image's pixels are already in the buffer, so the reference is released
                    // here.
                    FruitSquash.logoImage = null;
                }
            }
        }
        // Menu and info states fade the background through levelColors.
        if (FruitSquash.gameState == 1 || FruitSquash.gameState == 12 || FruitSquash.gameState == 10 || FruitSquash.gameState == 11 || FruitSquash.gameState == 14 || FruitSquash.gameState == 17) {
            stepColorCycle();
        }
        // Restarting the effect every frame keeps the final-score message up for good, while
        // updateEffect keeps its bobbing moving.
        if (FruitSquash.gameState == 4) {
            updateEffect();
            startEffect(3);
        }

        // State 18 keeps the board's animations running but places no fruit and scores nothing.
        if (FruitSquash.gameState == 18) {
            approachTargetColor();
            updateEffect();
            updateComboFlash();
            advanceBanner();
            if (particleCount > 0) {
                updateParticles();
            }
            updateAnimState();
            
        }
        if (FruitSquash.gameState == 3) {
            approachTargetColor();
            updateEffect();
            updateComboFlash();
            if (particleCount > 0) {
                updateParticles();
            }
            if (!boardFull) {
                // A requested drop is handled first, so any squash it causes is scored before new
                // fruit can enter.
                if (dropRequested) {
                    settleColumn();
                    matchCheckPending = true;
                    dropRequested = false;
                }
                // While the banner, icon flash or message effect is running, the incoming fruit
                // are held. Only the banner is moved here, because the timers count down in
                // updateEffect and updateComboFlash.
                if (bannerActive || comboTimer != 0 || effectTimer != 0) {
                    advanceBanner();
                } else if (nextFruitsDropped()) {
                    clearMarks();
                    placeFruits();
                    if (!boardFull) {
                        resetColumns();
                        rollNextFruits();
                    } else {
                        // End bonus = unlocked kinds * stars * biggest squash * colour variety.
                        // Example: 4 * 2 * 6 * 3 = 144. Any zero factor makes it 0.
                        endBonus = FruitSquash.themeIndex * FruitSquash.bonusCount * biggestSquash * varietyCount;
                        FruitSquash.score += endBonus;
                    }
                    matchCheckPending = true;
                }
            } else {
                // Board full: the message and fruit icon flash restart every frame, and endTicks
                // counts the frames until fire or a tap may open the final-score screen.
                startEffect(3);

                int[] levelFlags = new int[10];
                for (int i = 0; i < 10; i++) {
                    if (i <= FruitSquash.themeIndex - 1) {
                        levelFlags[i] = 1;
                    } else {
                        levelFlags[i] = 0;
                    }
                }
                startComboFlash(levelFlags);
                endTicks++;

                // A finished game cannot be resumed from the menu, and the menu highlight starts
                // on its first entry.
                canContinue = false;
                selectedItem = 0;
            }
            // Re-marks the matched groups after the grid changed, so the flashing marks and scores
            // match the new grid.
            if (matchCheckPending) {
                resolveMatches();
                matchCheckPending = false;
            }
        updateAnimState();
        }
        repaint();
        frameStartTime = System.currentTimeMillis();
        long timeSleep = (nextFrameTime - frameStartTime - 10);
        if (timeSleep < 10) {
            timeSleep = 10;
        }
        try {
            Thread.sleep(timeSleep);
        } catch (Exception exception) {
        }
        // The next deadline is measured from after the sleep, so each frame lasts about 100 ms
        // plus the time its work takes.
        nextFrameTime = System.currentTimeMillis() + 100;
        Thread.yield();
        serviceRepaints();
    }

    /**
     * Moves the banner 20 pixels and steps its frame; it turns off once its x is past the buffer
     * width. Example: starting at 0 on a 176-pixel buffer, the ninth call reaches 180 and ends it.
     */
    private void advanceBanner() {

        bannerX += BANNER_SPEED;
        bannerFrame++;
        bannerFrame %= 3;
        if (bannerX > buffer.getWidth()) {
            bannerActive = false;
        }

    }

    private void drawBanner(Graphics g) {
        g.drawImage(FruitSquash.starImages[bannerFrame], bannerX, bannerY,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restarts the banner from the left edge, moved further left by bannerOffset.
     */
    private void startBanner() {
        bannerX = 0 - bannerOffset;
        bannerActive = true;
    }

    /**
     * Moves the bob wave one step and counts the effect down; at zero, drawEffect stops drawing
     * it.
     */
    private void updateEffect() {
        if (effectTimer > 0) {
            bobIndex++;
            bobIndex %= bobOffsets.length;
            effectTimer--;
        }
    }

    /**
     * Shows message image type for 20 frames, about two seconds at the frame pacing in runFrame.
     */
    private void startEffect(int type) {
        effectTimer = 20;
        effectType = type;
    }

    // Draws the message image in five vertical slices that bob independently.
    private void drawEffect(Graphics g) {
        // Slice widths set the total width shown: type 0 is 5 * 6 = 30 pixels from centerX - 15,
        // type 1 is 5 * 25 = 125 from centerX - 62, and types 2 and up are 5 * 20 = 100 from
        // centerX - 50.
        int x, y;
        int w;
        if (effectTimer > 0) {
            if (effectType == 2) {
                drawVarietyBar(g);
            }
            y = centerY - 6;
            int i = 0;
            if (effectType == 0) {
                w = 6;
                x = centerX - 15;
            } else if (effectType > 1) {
                w = 20;
                x = centerX - 50;
            } else {
                w = 25;
                x = centerX - 62;
            }
            for (int slice = 0; slice < 5; slice++) {
                // The clip and the image share the same bob offset, so each slice shows the same
                // 12-pixel band around the image centre, just raised or lowered.
                g.setClip(x,
                        y - bobOffsets[(bobIndex + i) % bobOffsets.length],
                        w, 12);
                g.drawImage(FruitSquash.messageImages[effectType], centerX,
                        centerY - bobOffsets[(bobIndex + i) % bobOffsets.length], Graphics.VCENTER | Graphics.HCENTER);
                x += w;
                i++;
            }
            // Later drawing in paint expects the full canvas clip, so it is reset here.
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Stops the icon flash and hides the combo total.
     */
    private void clearComboFlash() {
        comboTimer = 0;
        showComboTotal = false;
    }

    /**
     * Each frame moves both wobble phases on a step while the flash lasts.
     */
    private void updateComboFlash() {
        if (comboTimer > 0) {
            comboWobbleX += 1;
            comboWobbleX %= wobbleXs.length;
            comboWobbleY += 1;
            comboWobbleY %= wobbleYs.length;
            comboTimer--;
        }
    }

    /**
     * Shows the icons flagged in flags for 20 frames. The array is kept as passed, so later writes
     * to it, such as scoreMatches refilling fruitCounts, change what is drawn. The combo total is
     * hidden until a caller turns it back on.
     */
    private void startComboFlash(int[] flags) {
        comboTimer = 20;
        fruitFlags = flags;

        showComboTotal = false;
    }

    /**
     * Draws each flagged fruit icon 10 pixels apart from centerX - 50. Each icon gets double the
     * wobble value at its own phase (base phase plus its index), so the icons wobble out of step
     * with each other. The combo score is drawn over them when showComboTotal is set.
     */
    private void drawComboFlash(Graphics g) {

        if (comboTimer > 0) {
            int x = centerX - 50;
            int y = centerY + 6;
            for (int i = 0; i < 10; i++) {
                if (fruitFlags[i] != 0) {
                    g.drawImage(FruitSquash.fruitImages[i], x - (wobbleXs[(comboWobbleX + i) % wobbleXs.length] * 2), y + (wobbleYs[(comboWobbleY + i) % wobbleYs.length] * 2),
                            Graphics.TOP | Graphics.LEFT);
                }
                x += 10;
            }

            if (showComboTotal) {
                y = centerY + 5;
                FruitSquash.smallFont.centered = true;
                FruitSquash.smallFont.drawText((new StringBuffer()).append(comboScore).toString(), centerX, y, g);
                FruitSquash.smallFont.centered = false;

            }
        }
    }

    /**
     * Lists stars, biggest squash, variety and end bonus in four centred lines from centerY + 30.
     */
    private void drawStats(Graphics g) {
        FruitSquash.bigFont.centered = true;
        FruitSquash.smallFont.centered = true;
        FruitSquash.bigFont.drawText((new StringBuffer()).append("Stars ").append(FruitSquash.bonusCount).toString(), centerX, centerY + 30, g);
        FruitSquash.bigFont.drawText((new StringBuffer()).append("Biggest Squash ").append(biggestSquash).toString(), centerX, centerY + 30 + 10, g);
        FruitSquash.bigFont.drawText((new StringBuffer()).append("Variety ").append(varietyCount).toString(), centerX, centerY + 30 + 20, g);
        FruitSquash.bigFont.drawText((new StringBuffer()).append("End Bonus ").append(endBonus).toString(), centerX, centerY + 30 + 30, g);
        FruitSquash.bigFont.centered = false;
        FruitSquash.smallFont.centered = false;

    }

    /**
     * Draws fixed credit lines, centred, from centerY - 10 down to centerY + 55.
     */
    private void drawCredits(Graphics g) {
        FruitSquash.bigFont.centered = true;

        FruitSquash.bigFont.drawText("Design, Code, GFX:", centerX, centerY - 10, g);
        FruitSquash.bigFont.drawText("Dana Holloway", centerX, centerY - 1, g);
        FruitSquash.bigFont.drawText("Character: Ned", centerX, centerY + 10, g);
        FruitSquash.bigFont.drawText("Font: Glyph Works", centerX, centerY + 21, g);
        FruitSquash.bigFont.drawText("Music: DJ Marlo", centerX, centerY + 32, g);
        FruitSquash.bigFont.drawText("Copyright 2006", centerX, centerY + 45, g);
        FruitSquash.bigFont.drawText("www.pulpgame.example", centerX, centerY + 55, g);
        FruitSquash.bigFont.centered = false;
    }

    /**
     * Empties every cell of the largest board, rolls the first incoming fruit and puts the cursor
     * on the top row in the middle column (6 columns give column 3). dropRow at tileSizeY leaves
     * the squasher at rest below the grid.
     */
    private void resetBoard() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 10; j++) {
                grid[i][j] = 0;
            }
        }
        rollNextFruits();
        resetColumns();
        dropRow = FruitSquash.tileSizeY;
        cursorRow = 0;
        cursorCol = (FruitSquash.tileSizeX >> 1);
        levelTicks = 0;
        boardFull = false;
        newGame = true;
    }

    /**
     * Clears the marks on all 8 by 10 cells and resets the group statistics, which scoreMatches
     * multiplies into the score.
     */
    public final void clearMarks() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) {
                matchedMarks[j][i] = 0;
            }
        }
        largestGroup = 0;
        groupCount = 0;
    }

    /**
     * Draws the cursor's column and row bands, the red danger line, the cursor cell and every
     * fruit, with the flickering primed image on matched cells. It then picks the shake for the
     * next frame.
     */
    private void drawGrid() {
        Graphics g = gridGraphics;
        boolean bottomRowFilled = false;

        flickerTick++;
        flickerTick %= 8;
        int x = FruitSquash.boardLeft;

        g.setColor(curRed >> 1, curGreen >> 2, curBlue >> 2);
        g.fillRect(x + (cursorCol * FruitSquash.cellPixels), 15, FruitSquash.cellPixels, FruitSquash.tileSizeY * FruitSquash.rowHeight);
        g.fillRect(x, 15 + (cursorRow * (FruitSquash.rowHeight)), FruitSquash.tileSizeX * FruitSquash.cellPixels, FruitSquash.rowHeight);


        int dangerLineY = (FruitSquash.rowHeight * FruitSquash.tileSizeY) - FruitSquash.rowHeight - 6;
        g.setColor(192, 0x00, 0x00);
        g.fillRect(FruitSquash.boardLeft + 1, dangerLineY + 15, (FruitSquash.cellPixels * FruitSquash.tileSizeX) - 2, 3);
        g.setColor(curRed >> 2, curGreen >> 1, curBlue >> 1);
        g.fillRect(x + (cursorCol * FruitSquash.cellPixels), 15 + (cursorRow * (FruitSquash.rowHeight)), FruitSquash.cellPixels, FruitSquash.rowHeight);

        // dx and dy are cell centres, because the fruit images are drawn centred; the shake only
        // moves them sideways.
        int dx = FruitSquash.boardLeft + (FruitSquash.cellPixels >> 1) + wobble;

        int dy = 15 + (FruitSquash.rowHeight >> 1);

        for (int y = 0; y < FruitSquash.tileSizeY; y++) {
            for (int x2 = 0; x2 < FruitSquash.tileSizeX; x2++) {
                if (grid[x2][y] > 0) {
                    g.drawImage(FruitSquash.fruitImages[grid[x2][y] - 1], dx, dy, Graphics.VCENTER | Graphics.HCENTER);

                    if (y == FruitSquash.tileSizeY - 1) {
                        bottomRowFilled = true;
                    }
                }
                if (matchedMarks[x2][y] > 0) {
                    g.drawImage(FruitSquash.primedImages[flickerTick >> 1], dx, dy, Graphics.VCENTER | Graphics.HCENTER);
                }
                dx += FruitSquash.cellPixels;
            }
            dx = FruitSquash.boardLeft + (FruitSquash.cellPixels >> 1) + wobble;
            dy += FruitSquash.rowHeight;
        }
        // the board shakes while fruit sits on the bottom row or the top is close to full
        if (!bottomRowFilled && !dangerWarning || boardFull) {
            wobble = 0;
            return;
        }
        // abs(nextInt() % 3) is 0, 1 or 2, so the shake is -1, 0 or 1 pixel.
        wobble = Math.abs(FruitSquash.random.nextInt() % 3) - 1;
    }

    /**
     * Picks each column's next fruit from 1..themeIndex. Example: themeIndex 3 gives 1, 2 or 3.
     * abs() is applied after %, so negative random values stay in range.
     */
    private void rollNextFruits() {
        for (int i = 0; i < FruitSquash.tileSizeX; i++) {
            nextFruits[i] = (Math.abs(FruitSquash.random
                    .nextInt() % FruitSquash.themeIndex)) + 1;
        }
    }

    public final void resetColumns() {
        for (int i = 0; i < FruitSquash.tileSizeX; i++) {
            columns[i].reset();
        }
    }

    /**
     * Steps the column Popups left to right and stops at the first whose rise returns true, so
     * later columns are not stepped that frame. Returns true only when rise returned false for
     * every column.
     */
    private boolean nextFruitsDropped() {
        int i = 0;
        boolean allDropped = false;
        dangerWarning = false;
        while (!columns[i].rise(fallSpeed)) {
            i++;
            if (i > FruitSquash.tileSizeX - 1) {
                allDropped = true;
                break;
            }
        }
        // i equals tileSizeX only when the loop ran out of columns, so this guard keeps the index
        // inside the board.
        if (i < FruitSquash.tileSizeX) {
            // Only the last three columns are checked: if the stopping column's y is above -6, the
            // board starts shaking.
            if (i > FruitSquash.tileSizeX - 4) {
                if (columns[i].y > -(6)) {
                    dangerWarning = true;
                }
            }
        }
        // Resetting here means the 6 set by UP on the top row only applies to the next call, so
        // holding UP, through key repeats, keeps the fast speed going.
        if (!newGame) {
            fallSpeed = 1;
        } else {
            fallSpeed = 10;
        }
        return allDropped;
    }

    /**
     * Draws each column's incoming fruit sliding in above the board and then its Popup in the
     * 15-pixel band at the top. A negative y shows a strip of height |y| ending at y = 15. With
     * 20-pixel cells the Popup is drawn 2 pixels further right, to match drawBoard.
     */
    private void drawColumn(int x1, int y1, Graphics g) {
        int adjust = 0;
        if (FruitSquash.cellPixels == 20) {
            adjust = 2;
        }
        for (int i = 0; i < FruitSquash.tileSizeX; i++) {
            if (columns[i].y < 0) {
                g.setClip(x1, y1 + 15 + columns[i].y, FruitSquash.cellPixels, Math.abs(columns[i].y));
                g.drawImage(FruitSquash.fruitImages[nextFruits[i] - 1], x1 + FruitSquash.fruitInset, y1, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(x1, y1, FruitSquash.cellPixels, 15);
            columns[i].draw(x1 + adjust, g);
            x1 += FruitSquash.cellPixels;
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Rotates the cursor row one cell left, with wrap: [A,B,C,D,E,F] becomes [B,C,D,E,F,A]. The
     * matches are then marked again so the flashing cells follow the move.
     */
    private void rotateRowLeft() {
        int t = grid[0][cursorRow];
        for (int i = 0; i < FruitSquash.tileSizeX - 1; i++) {
            grid[i][cursorRow] = grid[i + 1][cursorRow];
        }
        grid[FruitSquash.tileSizeX - 1][cursorRow] = t;
        resolveMatches();
    }

    /**
     * Rotates the cursor row one cell right, with wrap: [A,B,C,D,E,F] becomes [F,A,B,C,D,E], and
     * marks the matches again.
     */
    private void rotateRowRight() {

        int t = grid[FruitSquash.tileSizeX - 1][cursorRow];

        for (int i = FruitSquash.tileSizeX - 1; i > 0; i--) {
            grid[i][cursorRow] = grid[i - 1][cursorRow];
        }
        grid[0][cursorRow] = t;

        resolveMatches();
    }

    /**
     * Pushes each column's waiting fruit into row 0 and moves the fruit above the column's first
     * gap down by one to fill it. Example: a column [2,3,0,1] from the top, with next fruit n,
     * becomes [n,2,3,1]. A column with no gap ends the game instead.
     */
    private void placeFruits() {

        for (int i = 0; i < FruitSquash.tileSizeX; i++) {
            // 10 is never a real row index (boards have at most 10 rows), so it stands for no
            // empty cell found yet; only the topmost gap is kept.
            int y = 10;
            for (int row = 0; row < FruitSquash.tileSizeY; row++) {
                if (grid[i][row] == 0) {
                    if (y == 10) {
                        y = row;
                    }
                }
            }
            if (y != 10) {
                if (y > 0) {
                    for (int row = y; row > 0; row--) {
                        grid[i][row] = grid[i][row - 1];
                    }
                }
                grid[i][0] = nextFruits[i];
                columns[i].reset();
            }
            // Every full column runs this branch, so the commands are removed and the end
            // animation is set once per full column in the same call.
            if (y == 10) {

                boardFull = true;
                removeGameCommands();
                setAnim(5);
            }
        }
        // Every 11th placement unlocks another fruit kind. Going past 5 kinds switches to state
        // 18. Otherwise the level-up message and the icons of the unlocked kinds are shown, and
        // the next theme image is loaded (themeIndex 4 loads levelImagePaths[1]). If the load
        // fails, the previous image stays.
        levelTicks++;

        if (levelTicks > 10) {
            levelTicks = 0;

            FruitSquash.themeIndex++;

            if (FruitSquash.themeIndex > 5) {
                FruitSquash.gameState = 18;
            } else {
                startEffect(2);

                int[] levelFlags = new int[10];
                for (int i = 0; i < 10; i++) {
                    if (i <= FruitSquash.themeIndex - 1) {
                        levelFlags[i] = 1;
                    } else {
                        levelFlags[i] = 0;
                    }
                }
                startComboFlash(levelFlags);
                try {
                    FruitSquash.themeImage = Image.createImage(FruitSquash.levelImagePaths[FruitSquash.themeIndex - 3]);
                } catch (Exception e) {
                }
            }
        }
        // The first placement of a new game is done, so nextFruitsDropped goes back to normal
        // speed.
        if (newGame) {
            newGame = false;
        }
    }

    /**
     * Finds every group of three or more touching cells with the same fruit. Pass one searches
     * from every cell in row-major order without clearing the marks between searches, so each
     * group is only found from its first cell; that cell is recorded in toRemoveMarks. Pass two
     * clears the marks and searches again from just those cells. This leaves matchedMarks covering
     * exactly the matched groups, with largestGroup and groupCount recomputed for them.
     */
    public final void resolveMatches() {

        clearMarks();
        for (int y = 0; y < FruitSquash.tileSizeY; y++) {
            for (int x = 0; x < FruitSquash.tileSizeX; x++) {
                boolean markedDup = markGroup(x, y);
                if (markedDup) {
                    toRemoveMarks[x][y] = 1;
                } else {
                    toRemoveMarks[x][y] = 0;
                }
            }
        }
        clearMarks();
        for (int j = 0; j < FruitSquash.tileSizeY; j++) {
            for (int k = 0; k < FruitSquash.tileSizeX; k++) {
                if (toRemoveMarks[k][j] == 1) {
                    markGroup(k, j);
                }
            }
        }

    }

    /**
     * Grows a mark from (x, y) over touching cells with the same fruit and returns true when at
     * least two cells joined, meaning a group of at least three. Example: an L of three apples
     * gives total 2 and sets largestGroup to 3. Marks already on the board count as visited, so
     * cells of an earlier group add nothing.
     */
    private boolean markGroup(int x, int y) {
        // Empty cells are never marked themselves, so a search starting on one adds nothing.
        if (grid[x][y] > 0) {
            matchedMarks[x][y] = 1;
        }
        int added = 1;
        int total = 0;
        // keep spreading the marks until no further neighbour joins
        while (added != 0) {
            added = 0;
            // Each sweep checks every marked cell on the board, so one sweep can add several rings
            // of cells; the loop ends on the first sweep that adds none.
            for (int row = 0; row < FruitSquash.tileSizeY; row++) {
                for (int col = 0; col < FruitSquash.tileSizeX; col++) {
                    if (matchedMarks[col][row] == 1) {
                        int neighbours = countNeighbors(col, row);
                        if (neighbours > 0) {
                            added++;
                            total += neighbours;
                        }
                    }
                }
            }
        }
        if (total < 2) {
            return false;
        }
        // total counts only the cells that joined, so the group size is total + 1.
        if (total + 1 > largestGroup) {
            largestGroup = total + 1;
        }
        groupCount++;
        return true;
    }

    /**
     * Marks each unmarked neighbour above, left, below and right that holds the same value as (x,
     * y), staying inside the active board, and returns how many it marked.
     */
    private int countNeighbors(int x, int y) {
        int matched = 0;
        if (y > 0) {
            if (grid[x][y] == grid[x][y - 1]) {
                if (matchedMarks[x][y - 1] == 0) {
                    matchedMarks[x][y - 1] = 1;
                    matched++;
                }
            }
        }
        if (x > 0) {
            if (grid[x][y] == grid[x - 1][y]) {
                if (matchedMarks[x - 1][y] == 0) {
                    matchedMarks[x - 1][y] = 1;
                    matched++;
                }
            }
        }
        if (y < FruitSquash.tileSizeY - 1) {
            if (grid[x][y] == grid[x][y + 1]) {
                if (matchedMarks[x][y + 1] == 0) {
                    matchedMarks[x][y + 1] = 1;
                    matched++;
                }
            }
        }
        if (x < FruitSquash.tileSizeX - 1) {
            if (grid[x][y] == grid[x + 1][y]) {
                if (matchedMarks[x + 1][y] == 0) {
                    matchedMarks[x + 1][y] = 1;
                    matched++;
                }
            }
        }
        return matched;
    }

    /**
     * Clears every marked cell and scores it. Each cell adds largestGroup * groupCount * fruit
     * value * (bonusCount + 1). Example: one group of three fruit of value 2 with no stars gives 3
     * * 1 * 2 * 1 = 6 per cell, 18 in all. The method also spawns particles, sets the squasher
     * animation, mixes the new background colour and updates the variety and biggest-squash
     * figures.
     */
    private void scoreMatches() {
        boolean found = false;

        for (int i = 0; i < 10; i++) {
            fruitCounts[i] = 0;
        }

        int pieces = 0;
        comboScore = 0;
        // Starting the pool again means at most 3 particles per board cell, which the 240-entry
        // pool covers.
        particleCount = 0;
        for (int y = 0; y < FruitSquash.tileSizeY; y++) {
            for (int x = 0; x < FruitSquash.tileSizeX; x++) {
                if (matchedMarks[x][y] == 1) {
                    found = true;
                    for (int k = 0; k < 3; k++) {
                        spawnParticle((x * FruitSquash.cellPixels) + FruitSquash.boardLeft
                                + (FruitSquash.cellPixels >> 1), (y * FruitSquash.rowHeight) + 15
                                + (FruitSquash.rowHeight >> 1),
                                groupColors[grid[x][y] - 1]);
                    }
                    FruitSquash.score += largestGroup * groupCount * grid[x][y] * (FruitSquash.bonusCount + 1);
                    comboScore += largestGroup * groupCount * grid[x][y] * (FruitSquash.bonusCount + 1);

                    fruitCounts[grid[x][y] - 1]++;
                    grid[x][y] = 0;
                    pieces++;
                }
                // Clearing the marks as the scan goes means a second call finds nothing marked.
                matchedMarks[x][y] = 0;
            }
        }
        if (found) {
            // A group of five or more, or three or more groups at once, earns a star. The star
            // raises the multiplier only for later squashes, because it is added after this squash
            // was scored.
            if (largestGroup >= 5 || groupCount >= 3) {
                FruitSquash.bonusCount++;
                startBanner();
                startEffect(1);
            }
            startComboFlash(fruitCounts);
            showComboTotal = true;
            // The last setAnim call wins. Under 10000 gives animation 1, under 25000 gives 2,
            // under 50000 gives 3, and over 50000 gives 4. Example: 15000 calls 3 then 2, leaving
            // 2.
            for (int i = 2; i >= 0; i--) {
                if (comboScore < scoreThresholds[i]) {
                    setAnim(i + 1);
                } else if (i == 2) {
                    if (comboScore > scoreThresholds[i]) {
                        setAnim(4);
                    }
                }
            }
            // mix the colours of the squashed fruit into the new background colour
            int value = 0;
            int color = 0;
            for (int fruit = 0; fruit < 10; fruit++) {
                // Finds the most squashed fruit kind (the later kind wins a tie) and starts from
                // its colour.
                if (fruitCounts[fruit] >= fruitCounts[value]) {
                    value = fruit;

                    color = groupColors[fruit];
                }
            }
            // ORs in the full colour of every kind tied for the most squashes and a masked, darker
            // share of every other kind that was squashed, so two squashes with the same fruit
            // counts give the same colour.
            for (int fruit = 0; fruit < 10; fruit++) {
                if (fruitCounts[fruit] >= fruitCounts[value]) {
                    value = fruit;
                    
                    color |= groupColors[fruit];
                } else if (fruitCounts[fruit] > 0) {
                    color |= groupColors[fruit] & 0x888888;
                }
            }

            setTargetColor(color);
            // The mixed colour counts toward an existing variety when it matches one exactly;
            // otherwise it is appended as a new one with a count of 1.
            int colorMatch = -1;
            if (varietyCount > 0) {
                for (int v = 0; v < varietyCount; v++) {
                    if (color == varietyColors[v]) {
                        colorMatch = v;
                    }
                }
            }
            if (colorMatch > -1) {
                varietyCounts[colorMatch]++;
            } else {
                varietyCount++;
                varietyCounts[varietyCount - 1] = 1;
                varietyColors[varietyCount - 1] = color;
            }

            if (pieces > biggestSquash) {
                biggestSquash = pieces;
            }
        }
        clearMarks();
    }

    /**
     * Draws the squasher head at dropRow in the cursor column and a stem in every row below it,
     * down to the row under the grid. With dropRow at tileSizeY only the head is drawn.
     */
    private void drawDropCursor() {
        int col = cursorCol;

        int adjust = 0;
        if (FruitSquash.cellPixels == 20) {
            adjust = 2;
        }

        bufferGraphics.drawImage(FruitSquash.nextIconImage, FruitSquash.boardLeft
                + (col * FruitSquash.cellPixels) + adjust, 15 + (dropRow * FruitSquash.rowHeight), Graphics.TOP
                | Graphics.LEFT);
        if (dropRow < FruitSquash.tileSizeY + 1) {
            for (int j = dropRow + 1; j < FruitSquash.tileSizeY + 1; j++) {
                if (j < FruitSquash.tileSizeY + 1) {
                    bufferGraphics.drawImage(FruitSquash.stemImage, FruitSquash.boardLeft
                            + (col * FruitSquash.cellPixels) + adjust,
                            15 + (j * FruitSquash.rowHeight), Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Fires the squasher up the cursor column. Scanning from the bottom, scoreMatches only runs if
     * the lowest fruit in the column is marked. The remaining fruit are then packed toward row 0,
     * and the head stops just below the lowest one. Example: a column [1,0,2,0] from the top
     * becomes [1,2,0,0] with dropRow 2.
     */
    private void settleColumn() {
        int col = cursorCol;

        boolean moved = false;
        boolean hit = false;
        for (int i = FruitSquash.tileSizeY - 1; i >= 0; i--) {
            // The marked check comes before hit is updated for the same row, so a marked lowest
            // fruit still counts.
            if (matchedMarks[col][i] == 1) {
                if (!hit) {
                    scoreMatches();
                }
            }
            if (grid[col][i] != 0) {
                hit = true;
            }
        }
        do {
            // One pass moves each fruit up by at most one cell; passes repeat until one moves
            // nothing.
            for (int row = 0; row < FruitSquash.tileSizeY - 1; row++) {
                if (grid[col][row] == 0) {
                    if (grid[col][row + 1] != 0) {
                        moved = true;
                        grid[col][row] = grid[col][row + 1];
                        grid[col][row + 1] = 0;
                    }
                }
            }
            if (!moved) {
                dropRow = 0;
                for (int row = 0; row < FruitSquash.tileSizeY; row++) {
                    if (grid[col][row] != 0) {
                        dropRow = row + 1;
                    }
                }
                // Holds the head at that row for one frame before updateAnimState moves it back
                // down.
                settleDelay = 1;
                return;
            }
            moved = false;
        } while (true);
    }

    /**
     * After the hold, dropRow moves down 3 rows per frame and stops at tileSizeY, the rest
     * position below the grid.
     */
    private void updateAnimState() {
        if (settleDelay == 0) {
            if (dropRow < FruitSquash.tileSizeY) {
                dropRow += 3;
            }
            if (dropRow > FruitSquash.tileSizeY) {
                dropRow = FruitSquash.tileSizeY;
            }
        } else {
            settleDelay--;
            if (settleDelay < 0) {
                settleDelay = 0;
            }
        }
    }

    /**
     * Starts a new game on grid size index, falling back to the screen's own column and row limits
     * when that size does not fit. It resets the score and statistics, clears the board, loads the
     * first theme image and switches to play with a Pause command. The flash shows the three
     * starting fruit kinds.
     */
    private void startLevel(int index) {
        if (FruitSquash.columnCount >= gridWidths[index]
                && FruitSquash.rowCount >= gridHeights[index]) {
            FruitSquash.tileSizeX = gridWidths[index];
            FruitSquash.tileSizeY = gridHeights[index];
        } else {
            FruitSquash.tileSizeX = FruitSquash.columnCount;
            FruitSquash.tileSizeY = FruitSquash.rowCount;
        }
        FruitSquash.gridIndex = index;
        // Must run after tileSizeX and tileSizeY are set, because the cell and row sizes depend on
        // them.
        layoutBoard();
        FruitSquash.themeIndex = 3;
        FruitSquash.bonusCount = 0;
        FruitSquash.score = 0;
        biggestSquash = 0;
        varietyCount = 0;
        endBonus = 0;
        endTicks = 0;
        canContinue = true;
        selectedItem = -1;
        resetBoard();
        clearMarks();
        setAnim(0);
        try {
            FruitSquash.themeImage = Image.createImage(FruitSquash.levelImagePaths[FruitSquash.themeIndex - 3]);

        } catch (Exception e) {
        }
        FruitSquash.gameState = 3;

        addPauseCommand();

        startEffect(0);
        startComboFlash(new int[]{
                    1, 1, 1, 0, 0, 0, 0, 0, 0, 0
                });
    }

    /**
     * Sizes the board for the current grid and screen. Rows share the height minus 30 pixels, with
     * at least 10 each. Columns are 16 pixels, widened to 20 when each side margin would be over
     * 32. Example: 240 wide with 6 columns gives a margin of 72, so 20-pixel cells, boardLeft 60
     * and fruitInset 2. On a 176-wide screen, 8 columns stay at 16 with boardLeft 24. It reads
     * arrowRightImage, so the images must be loaded first.
     */
    public final void layoutBoard() {
        FruitSquash.rowHeight = (FruitSquash.screenHeight - 30) / FruitSquash.tileSizeY;
        if (FruitSquash.rowHeight < 10) {
            FruitSquash.rowHeight = 10;
        }
        FruitSquash.cellPixels = TILE_WIDTH;
        FruitSquash.fruitInset = (FruitSquash.cellPixels - FRUIT_WIDTH) >> 1;
        FruitSquash.boardWidth = FruitSquash.tileSizeX * FruitSquash.cellPixels;
        FruitSquash.boardLeft = (FruitSquash.screenWidth - FruitSquash.boardWidth) >> 1;
        if (FruitSquash.boardLeft > (TILE_WIDTH * 2)) {
            FruitSquash.cellPixels = TILE_WIDTH + 4;
            FruitSquash.boardWidth = FruitSquash.cellPixels * FruitSquash.tileSizeX;
            FruitSquash.boardLeft = (FruitSquash.screenWidth - FruitSquash.boardWidth) >> 1;
            FruitSquash.fruitInset = (FruitSquash.cellPixels - FRUIT_WIDTH) >> 1;
        }
        leftBound = FruitSquash.boardLeft - 5;
        if (leftBound < 0) {
            leftBound = 0;
        }
        // Puts the right arrow over the board's right edge, then pulls it back so the whole image
        // stays inside the canvas.
        rightBound = (FruitSquash.boardLeft + FruitSquash.boardWidth) - ((FruitSquash.arrowRightImage.getWidth() - 5));
        if (rightBound > getWidth() - FruitSquash.arrowRightImage.getWidth()) {
            rightBound = getWidth() - FruitSquash.arrowRightImage.getWidth();
        }
    }

    /**
     * Removes all three game commands; the add methods below call this first, so only one of them
     * is ever showing.
     */
    public final void removeGameCommands() {
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(pauseCommand);
    }

    public final void addExitCommand() {
        removeGameCommands();
        addCommand(exitCommand);
    }

    public final void addBackCommand() {
        removeGameCommands();
        addCommand(backCommand);
    }

    private void addPauseCommand() {
        removeGameCommands();
        addCommand(pauseCommand);
    }

    /**
     * Handles a key press for the current state. Up/down move through the menus. In play, the
     * direction keys move the cursor, 1/7 and 3/9 rotate the cursor row, and the fire keys (*, 0,
     * 5 or FIRE) select, drop or turn pages.
     */
    public final void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            if (FruitSquash.gameState == 1) {
                selectedItem--;
                // With Continue available, -1 is a valid stop above the first item before wrapping
                // to the last.
                if (!canContinue) {
                    if (selectedItem < 0) {
                        selectedItem = menuItems.length - 1;
                    }
                } else if (selectedItem < -1) {

                    selectedItem = menuItems.length - 1;
                }
            } else if (FruitSquash.gameState == 2) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = sizeLabels.length - 1;
                }
                // Moving up on the grid size menu skips sizes larger than the screen's column or
                // row limits; Back (index 4) is never skipped.
                if (selectedItem < sizeLabels.length - 1) {
                    while (gridWidths[selectedItem] > FruitSquash.columnCount
                            || gridHeights[selectedItem] > FruitSquash.rowCount) {
                        selectedItem--;
                    }
                }
            } else if (FruitSquash.gameState == 3) {
                if (cursorRow > 0) {
                    cursorRow--;
                } else {

                    // UP on the top row speeds up the incoming fruit for the next frame instead of
                    // moving the cursor.
                    fallSpeed = 6;
                }
            }
        }
        if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
            if (FruitSquash.gameState == 1) {
                selectedItem++;
                // Moving down past the last item wraps to Continue (-1) when it exists, or else to
                // the first item.
                if (selectedItem == menuItems.length) {
                    if (!canContinue) {
                        selectedItem = 0;
                    } else {

                        selectedItem = -1;
                    }
                }
            } else if (FruitSquash.gameState == 2) {
                selectedItem++;
                if (selectedItem == sizeLabels.length) {
                    selectedItem = 0;
                }
                // Moving down skips sizes that do not fit, stopping on Back at the latest.
                if (selectedItem < sizeLabels.length - 1) {
                    do {
                        if (gridWidths[selectedItem] <= FruitSquash.columnCount
                                && gridHeights[selectedItem] <= FruitSquash.rowCount) {
                            break;
                        }
                        selectedItem++;
                    } while (selectedItem != sizeLabels.length - 1);
                }
            } else if (FruitSquash.gameState == 3) {
                if (cursorRow < FruitSquash.tileSizeY - 1) {
                    cursorRow++;
                }
            }
        }
        if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
            if (FruitSquash.gameState == 3) {
                if (cursorCol > 0) {
                    cursorCol--;
                } else {

                    // The cursor wraps between the first and last columns in both directions.
                    cursorCol = FruitSquash.tileSizeX - 1;
                }
            }
        }
        if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
            if (FruitSquash.gameState == 3) {
                if (cursorCol < FruitSquash.tileSizeX - 1) {
                    cursorCol++;
                } else {

                    cursorCol = 0;
                }
            }
        }
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM7) {
            if (FruitSquash.gameState == 3) {
                rotateRowLeft();
            }
        }
        if (keyCode == KEY_NUM3 || keyCode == KEY_NUM9) {
            if (FruitSquash.gameState == 3) {
                rotateRowRight();
            }
        }
        if (keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            if (FruitSquash.gameState == 12) {
                FruitSquash.gameState = 1;

                addExitCommand();
            } else if (FruitSquash.gameState == 1) {
                // Item 1 is checked on its own; the chain below does not match 1, so help opens
                // without anything else running.
                if (selectedItem == 1) {
                    showHelp();
                }
                if (selectedItem == 0) {
                    FruitSquash.gameState = 2;
                    // Opens the grid size menu on the size used last.
                    selectedItem = FruitSquash.gridIndex;

                    addBackCommand();
                } else if (selectedItem == 4) {
                    FruitSquash.exitRequested = true;
                } else if (selectedItem == 3) {

                    FruitSquash.gameState = 12;

                    addBackCommand();
                } else if (selectedItem == -1) {
                    // Continue goes back to the paused game with its saved background colour; the
                    // layout is redone in case it changed.
                    layoutBoard();
                    FruitSquash.gameState = 3;
                    startEffect(0);
                    restoreColor();
                    addPauseCommand();
                } else if (selectedItem == 2) {
                    showScores();
                }
            } else if (FruitSquash.gameState == 2) {
                if (selectedItem == 4) {

                    FruitSquash.gameState = 1;
                    selectedItem = 0;

                    addExitCommand();
                } else {
                    startLevel(selectedItem);
                }
            } else if (FruitSquash.gameState == 4) {
                FruitSquash.gameState = 13;
            } else if (FruitSquash.gameState == 3) {
                // Fire drops the squasher while playing. After the board fills, it only opens the
                // final-score screen once more than 15 end frames have passed.
                if (!boardFull) {
                    dropRequested = true;
                } else if (endTicks > 15) {
                    FruitSquash.gameState = 4;
                }
            } else if (FruitSquash.gameState == 10) {
                // Turns to the next score page, but goes back to the menu early if that page's
                // grid size does not fit the screen, because the sizes only grow from page to
                // page.
                if (pageIndex < 3) {
                    pageIndex++;
                    if (gridWidths[pageIndex] > FruitSquash.columnCount
                            || gridHeights[pageIndex] > FruitSquash.rowCount) {
                        FruitSquash.gameState = 1;
                        pageIndex = 0;
                        addExitCommand();
                    }
                } else {
                    FruitSquash.gameState = 1;
                    pageIndex = 0;
                    addExitCommand();
                }
            } else if (FruitSquash.gameState == 11) {
                if (pageIndex < 5) {
                    pageIndex++;
                } else {
                    FruitSquash.gameState = 1;
                    pageIndex = 0;
                    addExitCommand();
                }
            } else if (FruitSquash.gameState == 18) {
                boardFull = true;
                FruitSquash.gameState = 3;
            }
        }
    }

    /**
     * Key repeats only move the cursor and rotate rows during play; held fire keys do not repeat
     * drops or menu choices.
     */
    public final void keyRepeated(int keyCode) {
        if (FruitSquash.gameState == 3) {
            if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {


                if (cursorRow > 0) {
                    cursorRow--;
                } else {

                    fallSpeed = 6;
                }


            }
            if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {

                if (cursorRow < FruitSquash.tileSizeY - 1) {
                    cursorRow++;
                }
            }
            if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {

                if (cursorCol > 0) {
                    cursorCol--;
                } else {

                    cursorCol = FruitSquash.tileSizeX - 1;
                }
            }
            if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {

                if (cursorCol < FruitSquash.tileSizeX - 1) {
                    cursorCol++;
                } else {

                    cursorCol = 0;
                }
            }
            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM7) {

                rotateRowLeft();

            }
            if (keyCode == KEY_NUM3 || keyCode == KEY_NUM9) {

                rotateRowRight();

            }
        }
    }

    /**
     * In play, a press on a grid cell moves the cursor there and records the cell for tap and drag
     * detection. A press far enough below the grid, in a valid column, drops the squasher there.
     * Example: rowHeight 25 and 7 rows need y of at least 200. In the menus a press only moves the
     * highlight, since -2 means no item.
     */
    public final void pointerPressed(int x, int y) {
        if (FruitSquash.gameState == 3) {
            Point point = hitTest(x, y);
            if (point.x != -1 && point.y != -1) {
                pressCol = point.x;
                pressRow = point.y;
                lastCol = point.x;
                lastRow = point.y;
                cursorCol = point.x;
                cursorRow = point.y;
            } else if ((point.x != -1)
                    && (y >= FruitSquash.rowHeight + (FruitSquash.tileSizeY * FruitSquash.rowHeight))) {
                cursorCol = point.x;
                dropRequested = true;
            }
            // Each new press starts undecided between a tap, an upward swipe and a row drag.
            dragRow = -1;
            return;
        }
        if (FruitSquash.gameState == 1 || FruitSquash.gameState == 2) {
            int item = hitMenuItem(x, y);
            if (item != -2) {
                selectedItem = item;
            }
        }
    }

    /**
     * Completes a touch. In play, a press and release on the same cell with no drag drops the
     * squasher. On the end screen, a release after more than 15 end frames opens the final score.
     * In the menus it activates the item under the pointer. Other screens move on as they do for
     * fire.
     */
    public final void pointerReleased(int x, int y) {

        if (FruitSquash.gameState == 3) {
            Point point = hitTest(x, y);
            // lastCol and lastRow only stay equal to the press cell when no drag moved away from
            // it.
            if (point.x == pressCol && point.y == pressRow && point.x == lastCol
                    && point.y == lastRow && dragRow == -1 && point.x != -1
                    && point.y != -1 && !boardFull) {
                dropRequested = true;
            }
            pressCol = -1;
            pressRow = -1;
            lastCol = -1;
            lastRow = -1;
            dragRow = -1;
            if (boardFull) {
                if (endTicks > 15) {
                    FruitSquash.gameState = 4;
                }
            }
            return;
        }
        if (FruitSquash.gameState == 1 || FruitSquash.gameState == 2) {
            int itemIndex = hitMenuItem(x, y);
            if (itemIndex != -2) {
                // Continue does not change selectedItem; after the state becomes 3, neither of the
                // menu branches below runs.
                if (itemIndex == -1) {
                    FruitSquash.gameState = 3;
                    startEffect(0);
                    restoreColor();
                    addPauseCommand();
                }

                if (FruitSquash.gameState == 1) {
                    switch (itemIndex) {
                        case 0:
                            FruitSquash.gameState = 2;
                            selectedItem = FruitSquash.gridIndex;
                            addBackCommand();
                            break;
                        case 1:
                            showHelp();
                            break;
                        case 2:
                            showScores();
                            break;
                        case 3:
                            FruitSquash.gameState = 12;
                            addBackCommand();
                            break;
                        case 4:
                            FruitSquash.exitRequested = true;
                            break;
                        default:
                            break;
                    }
                } else if (FruitSquash.gameState == 2) {
                    if (itemIndex == 4) {
                        FruitSquash.gameState = 1;
                        selectedItem = 0;
                        addExitCommand();
                    } else {
                        startLevel(itemIndex);
                    }
                }
            }
            return;
        }
        if (FruitSquash.gameState == 12) {
            FruitSquash.gameState = 1;
            addExitCommand();
        } else if (FruitSquash.gameState == 4) {
            FruitSquash.gameState = 13;
            addBackCommand();
        } else if (FruitSquash.gameState == 10) {
            if (pageIndex < 3) {
                pageIndex++;
                if (gridWidths[pageIndex] > FruitSquash.columnCount
                        || gridHeights[pageIndex] > FruitSquash.rowCount) {
                    FruitSquash.gameState = 1;
                    pageIndex = 0;
                    addExitCommand();
                }
            } else {
                FruitSquash.gameState = 1;
                pageIndex = 0;
                addExitCommand();
            }
        } else if (FruitSquash.gameState == 11) {
            if (pageIndex < 5) {
                pageIndex++;
            } else {
                FruitSquash.gameState = 1;
                pageIndex = 0;
                addExitCommand();
            }
        }
    }

    /**
     * The first drag movement decides the gesture. Moving up in the pressed column drops the
     * squasher in that column. Moving sideways in the pressed row starts a row drag. Once
     * dragging, each event rotates the cursor row one cell toward the pointer's column, however
     * far it moved, and that column becomes the new reference.
     */
    public final void pointerDragged(int x, int y) {
        if (FruitSquash.gameState == 3) {
            Point point = hitTest(x, y);
            if (dragRow == -1) {
                if (point.y < pressRow && point.x == pressCol && pressRow != -1
                        && pressCol != -1) {
                    cursorCol = point.x;
                    cursorRow = point.y;
                    // hitTest gives -1 above or outside the grid, which is less than any pressed
                    // row, so the row is clamped to 0.
                    if (cursorRow < 0) {
                        cursorRow = 0;
                    }
                    dropRequested = true;
                    // Clearing the press cell makes later drags in this touch match neither
                    // gesture.
                    pressRow = -1;
                    pressCol = -1;
                    return;
                }
                if (point.y == pressRow && point.x != pressCol && pressRow != -1
                        && pressCol != -1) {
                    dragRow = pressRow;
                    lastRow = point.y;
                    lastCol = point.x;
                    if (lastCol < pressCol) {
                        rotateRowLeft();
                        pressCol = lastCol;
                    } else if (lastCol > pressCol) {
                        rotateRowRight();
                        pressCol = lastCol;
                    }
                    cursorCol = point.x;
                    // Outside the grid hitTest gives -1, so the cursor is clamped to the first
                    // column.
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }

                    cursorRow = dragRow;
                }
            } else {

                // The row stays at dragRow even if the pointer leaves it, because the rotations
                // act on cursorRow.
                lastRow = point.y;
                lastCol = point.x;
                if (lastCol < pressCol) {
                    rotateRowLeft();
                    pressCol = lastCol;
                } else if (lastCol > pressCol) {
                    rotateRowRight();
                    pressCol = lastCol;
                }
                cursorCol = point.x;
                if (cursorCol < 0) {
                    cursorCol = 0;
                }
            }
        }
    }

    /**
     * Converts screen coordinates to a cell, giving -1 for an axis outside the grid. Removing the
     * remainder before dividing is plain integer division for these non-negative offsets. Example:
     * y = 70 with rowHeight 25 gives 55 / 25 = row 2. A point exactly on the top or left edge
     * counts as outside.
     */
    private static Point hitTest(int x, int y) {
        Point point = new Point();
        point.x = -1;
        point.y = -1;
        if (y > 15) {
            int offsetY = y - 15;
            int row = offsetY - offsetY % FruitSquash.rowHeight;
            row /= FruitSquash.rowHeight;
            if (row < FruitSquash.tileSizeY) {
                point.y = row;
            }
        }
        if (x > FruitSquash.boardLeft) {
            int offsetX = x - FruitSquash.boardLeft;
            int col = offsetX - offsetX % FruitSquash.cellPixels;
            col /= FruitSquash.cellPixels;
            if (col < FruitSquash.tileSizeX) {
                point.x = col;
            }
        }
        return point;
    }

    /**
     * Returns the menu item under a point, -1 for the Continue line, or -2 for nothing, using the
     * same yOffset rules as drawMenu. Each item's hit band is 8 pixels tall from its top, and when
     * items overlap the later index wins.
     */
    private int hitMenuItem(int x, int y) {
        int hit = -2;
        int sizes[] = menuWidths;
        int itemXs[] = menuXs;
        int itemYs[] = menuYs;
        int yOffset = menuTop;
        if (FruitSquash.gameState == 1) {
            sizes = menuWidths;
            itemXs = menuXs;
            itemYs = menuYs;
            if (centerY > menuTop) {
                yOffset = centerY;
            } else {
                yOffset = menuTop;
            }
        }
        if (FruitSquash.gameState == 2) {
            sizes = sizeWidths;
            itemXs = sizeXs;
            itemYs = sizeYs;
            if (centerY > menuTop) {
                yOffset = centerY;
            } else {
                yOffset = sizeMenuTop;
            }
        }
        if (canContinue && FruitSquash.gameState == 1) {
            if (x >= centerX - 32 && x <= centerX + 32 && y >= (yOffset - 10)
                    && y <= ((yOffset - 10) + (10) - 3)) {
                hit = -1;
            }
        }
        for (int item = 0; item < itemXs.length; item++) {
            if (x >= itemXs[item] && x <= itemXs[item] + sizes[item]
                    && y >= itemYs[item] + yOffset
                    && y <= itemYs[item] + yOffset + (10) - 3) {
                hit = item;
            }
        }

        return hit;
    }

    /**
     * Scatters the three ring layers with random positions, sizes, ages and directions.
     * abs(nextInt() % n) lies in 0..n-1. Stars span x -10..width+9 and sizes 45..64, bubbles are
     * 30..39 and dots 15..19.
     */
    private void initStars() {
        for (int i = 0; i < 5; i++) {
            starX[i] = Math.abs(FruitSquash.random
                    .nextInt() % (getWidth() + 2 * 10))
                    - 10;
            starY[i] = Math.abs(FruitSquash.random
                    .nextInt() % getHeight() - 10);
            starSize[i] = Math.abs(FruitSquash.random
                    .nextInt() % (10 * 2)) + 10 * 4 + 5;
            starBaseSize[i] = starSize[i];
            starAge[i] = Math.abs(FruitSquash.random
                    .nextInt() % 15);
            starDir[i] = Math.abs(FruitSquash.random
                    .nextInt() % 10);
            // Direction values 6..9 start a ring growing (1) and 0..5 start it shrinking (-1).
            if (starDir[i] > 10 / 2) {
                starDir[i] = 1;
            } else {
                starDir[i] = -1;
            }
        }

        for (int i = 0; i < 10; i++) {
            bubbleX[i] = Math.abs(FruitSquash.random
                    .nextInt() % (getWidth() + 2 * 5))
                    - 5;
            bubbleY[i] = Math.abs(FruitSquash.random
                    .nextInt() % getHeight()) - 5;
            bubbleSize[i] = Math.abs(FruitSquash.random
                    .nextInt() % (5 * 2)) + 5 * 6;
            bubbleBaseSize[i] = bubbleSize[i];
            bubbleAge[i] = Math.abs(FruitSquash.random
                    .nextInt() % 10);
            bubbleDir[i] = Math.abs(FruitSquash.random
                    .nextInt() % 10);
            if (bubbleDir[i] > 10 / 2) {
                bubbleDir[i] = 1;
            } else {
                bubbleDir[i] = -1;
            }
        }

        for (int i = 0; i < 15; i++) {
            dotX[i] = Math.abs(FruitSquash.random
                    .nextInt() % (getWidth() + 5))
                    - 2;
            dotY[i] = Math.abs(FruitSquash.random
                    .nextInt() % getHeight()) - 2;
            dotSize[i] = Math.abs(FruitSquash.random
                    .nextInt() % 5) + 15;
            dotBaseSize[i] = dotSize[i];
            dotAge[i] = Math.abs(FruitSquash.random
                    .nextInt() % 5);
            dotDir[i] = Math.abs(FruitSquash.random
                    .nextInt() % 10);
            if (dotDir[i] > 10 / 2) {
                dotDir[i] = 1;
            } else {
                dotDir[i] = -1;
            }
        }
    }

    /**
     * Each ring grows 2 pixels a frame until its age reaches the layer's limit (15 for stars, 10
     * for the others), then shrinks until its age is 0, and so on. Rings always rise, by a
     * different amount in each phase: stars 7 then 5 pixels, bubbles 5 then 3, dots 3 then 1. A
     * ring that leaves the top by its own size comes back at the bottom with a new random x.
     */
    private void updateStars() {
        for (int i = 0; i < 5; i++) {
            if (starDir[i] > 0) {
                starAge[i] += 1;
                starSize[i] += 2;
                // Size and base size start equal and always change together, so each ring is drawn
                // as a circle.
                starBaseSize[i] += 2;
                starY[i] -= 1;
                starX[i] -= 1;
                starY[i] -= 6;
                if (starY[i] < 0 - starBaseSize[i]) {
                    starY[i] = getHeight();
                    starX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 2 * 10))
                            - 10;
                }
                if (starAge[i] >= 5 * 3) {
                    starDir[i] = -1;
                }
            } else {
                starAge[i] -= 1;
                starSize[i] -= 2;
                starBaseSize[i] -= 2;
                starY[i] += 1;
                starX[i] += 1;
                starY[i] -= 6;
                if (starY[i] < 0 - starBaseSize[i]) {
                    starY[i] = getHeight();
                    starX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 2 * 10))
                            - 10;
                }
                if (starAge[i] <= 0) {
                    starDir[i] = 1;
                }
            }
        }

        for (int i = 0; i < 10; i++) {
            if (bubbleDir[i] > 0) {
                bubbleAge[i] += 1;
                bubbleSize[i] += 2;
                bubbleBaseSize[i] += 2;
                bubbleY[i] -= 1;
                bubbleX[i] -= 1;
                bubbleY[i] -= 4;
                if (bubbleY[i] < 0 - bubbleSize[i]) {
                    bubbleY[i] = getHeight();
                    bubbleX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 2 * 5))
                            - 5;
                }
                if (bubbleAge[i] >= 5 * 2) {
                    bubbleDir[i] = -1;
                }
            } else {
                bubbleAge[i] -= 1;
                bubbleSize[i] -= 2;
                bubbleBaseSize[i] -= 2;
                bubbleY[i] += 1;
                bubbleX[i] += 1;
                bubbleY[i] -= 4;
                if (bubbleY[i] < 0 - bubbleSize[i]) {
                    bubbleY[i] = getHeight();
                    bubbleX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 2 * 5))
                            - 5;
                }
                if (bubbleAge[i] <= 0) {
                    bubbleDir[i] = 1;
                }
            }
        }

        for (int i = 0; i < 15; i++) {
            if (dotDir[i] > 0) {
                dotAge[i] += 1;
                dotSize[i] += 2;
                dotBaseSize[i] += 2;
                dotY[i] -= 1;
                dotX[i] -= 1;
                dotY[i] -= 2;
                if (dotY[i] < 0 - dotSize[i]) {
                    dotY[i] = getHeight();
                    dotX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 5))
                            - 2;
                }
                if (dotAge[i] >= 5 * 2) {
                    dotDir[i] = -1;
                }
            } else {
                dotAge[i] -= 1;
                dotSize[i] -= 2;
                dotBaseSize[i] -= 2;
                dotY[i] += 1;
                dotX[i] += 1;
                dotY[i] -= 2;
                if (dotY[i] < 0 - dotSize[i]) {
                    dotY[i] = getHeight();
                    dotX[i] = Math.abs(FruitSquash.random
                            .nextInt() % (getWidth() + 5))
                            - 2;
                }
                if (dotAge[i] <= 0) {
                    dotDir[i] = 1;
                }
            }
        }

    }

    /**
     * ORing 204 into each channel lifts it to at least 204, a pale tint of the board colour.
     * Bubbles use 221 and stars 238, so the larger rings are paler. An arc equal to the size draws
     * a circle outline.
     */
    private void drawDots(Graphics g) {
        g.setColor(curRed | 204, curGreen | 204, curBlue | 204);
        for (int i = 0; i < 15; i++) {
            g.drawRoundRect(dotX[i], dotY[i], dotSize[i], dotBaseSize[i],
                    dotSize[i], dotBaseSize[i]);
        }

    }

    private void drawBubbles(Graphics g) {
        g.setColor(curRed | 221, curGreen | 221, curBlue | 221);

        for (int i = 0; i < 10; i++) {
            g.drawRoundRect(bubbleX[i], bubbleY[i], bubbleSize[i],
                    bubbleBaseSize[i], bubbleSize[i], bubbleBaseSize[i]);
        }

    }

    private void drawStars(Graphics g) {
        g.setColor(curRed | 238, curGreen | 238, curBlue | 238);

        for (int i = 0; i < 5; i++) {
            g.drawRoundRect(starX[i], starY[i], starSize[i], starBaseSize[i],
                    starSize[i], starBaseSize[i]);
        }

    }

    /**
     * Builds each animation's frame order from avatarImages: splat 1,0,1; pulp 2,0,2; juice 0,2;
     * burst 0,3,4,1. drawAnim also reads entry 5, so at least six images must be loaded first.
     */
    public final void loadFrames() {
        animState = 0;

        splatFrames[0] = FruitSquash.avatarImages[1];
        splatFrames[1] = FruitSquash.avatarImages[0];
        splatFrames[2] = FruitSquash.avatarImages[1];
        pulpFrames[0] = FruitSquash.avatarImages[2];
        pulpFrames[1] = FruitSquash.avatarImages[0];
        pulpFrames[2] = FruitSquash.avatarImages[2];
        juiceFrames[0] = FruitSquash.avatarImages[0];
        juiceFrames[1] = FruitSquash.avatarImages[2];
        burstFrames[0] = FruitSquash.avatarImages[0];
        burstFrames[1] = FruitSquash.avatarImages[3];
        burstFrames[2] = FruitSquash.avatarImages[4];
        burstFrames[3] = FruitSquash.avatarImages[1];
    }

    /**
     * Restarts an animation from its first frame. State 5 fixes its x at the cursor column now,
     * while the other states follow the cursor every frame.
     */
    private void setAnim(int state) {
        animState = state;
        animFrame = 0;
        animTick = 0;
        animOffset = 0;
        if (animState == 5) {
            animX = (FruitSquash.boardLeft + (cursorCol * FruitSquash.cellPixels)) - 3;
        }
    }

    /**
     * Draws the squasher under the cursor column, centred on boardLeft + cursorCol * cellPixels -
     * 3 and standing on the screen bottom. States 3 and 4 are lifted by animOffset.
     */
    private void drawAnim(Graphics g) {
        switch (animState) {
            case 0:
                g.drawImage(FruitSquash.avatarImages[0], (FruitSquash.boardLeft
                        + (cursorCol * FruitSquash.cellPixels) - 3),
                        FruitSquash.screenHeight - FruitSquash.avatarImages[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                g.drawImage(pulpFrames[animFrame], (FruitSquash.boardLeft
                        + (cursorCol * FruitSquash.cellPixels) - 3),
                        FruitSquash.screenHeight - pulpFrames[animFrame].getHeight(), Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawImage(splatFrames[animFrame], (FruitSquash.boardLeft
                        + (cursorCol * FruitSquash.cellPixels) - 3),
                        FruitSquash.screenHeight - splatFrames[animFrame].getHeight(), Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.drawImage(juiceFrames[animFrame],
                        (FruitSquash.boardLeft + (cursorCol * FruitSquash.cellPixels) - 3),
                        FruitSquash.screenHeight - juiceFrames[animFrame].getHeight() - animOffset,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                g.drawImage(burstFrames[animFrame],
                        (FruitSquash.boardLeft + (cursorCol * FruitSquash.cellPixels) - 3),
                        FruitSquash.screenHeight - burstFrames[animFrame].getHeight() - animOffset,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                g.drawImage(FruitSquash.avatarImages[5], animX, FruitSquash.screenHeight
                        - FruitSquash.avatarImages[5].getHeight(), Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Steps the current animation. States 1 and 2 show their three frames for two ticks each and
     * return to idle after 6 frames. State 3 lifts by 2 pixels a frame to 8, switches to its
     * second frame, then drops back to 0 and goes idle.
     */
    private void updateAnim() {
        switch (animState) {
            case 1:
                animTick++;
                if (animTick >= 2) {
                    animTick = 0;
                    animFrame++;
                    if (animFrame > 2) {
                        setAnim(0);
                    }
                }
                break;
            case 2:
                animTick++;
                if (animTick >= 2) {
                    animTick = 0;
                    animFrame++;
                    if (animFrame > 2) {
                        setAnim(0);
                    }
                }
                break;
            case 3:
                if (animTick == 0) {
                    animOffset += 2;
                    if (animOffset == 8) {
                        animFrame++;
                        animTick = 1;
                    }
                } else {
                    animOffset -= 2;
                    if (animOffset == 0) {
                        setAnim(0);
                    }
                }
                break;
            case 4:
                // State 4 rises 2,4,6,8,10 (frame 1),12 (frame 2, turn) and then falls through 10
                // (frame 3) to 0 and goes idle, so animFrame never passes the last of the 4 burst
                // frames.
                if (animTick == 0) {
                    animOffset += 2;
                    if (animOffset >= 10) {
                        animFrame++;
                    }
                    if (animOffset == 12) {
                        animTick = 1;
                    }
                } else {
                    animOffset -= 2;
                    if (animOffset == 10) {
                        animFrame++;
                    }
                    if (animOffset == 0) {
                        setAnim(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the whole particle pool once so spawnParticle only reuses objects.
     */
    private void initParticles() {
        for (int i = 0; i < 80 * 3; i++) {
            particles[i] = new Particle();
        }

        particleCount = 0;
    }

    /**
     * Uses the next free pool entry; scoreMatches resets particleCount first and spawns at most 3
     * per board cell, which stays within the 240 entries.
     */
    private void spawnParticle(int x, int y, int color) {
        particles[particleCount].spawn(x, y, color);
        particleCount++;
    }

    /**
     * Advances each particle in use; once none of them reports true, the count drops to 0, which
     * stops both updating and drawing. Until then every entry below the count keeps being advanced
     * and drawn.
     */
    private void updateParticles() {

        int l = 0;
        for (int i = 0; i < particleCount; i++) {

            if (particles[i].advance()) {
                l++;
            }
        }
        if (l == 0) {
            particleCount = 0;
        }
    }

    /**
     * Draws every pool entry below particleCount; paint only calls it while the count is above
     * zero.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            particles[i].draw(g);
        }
    }
}
