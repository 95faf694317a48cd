package bg.puzzle;

import game.GameScreen;
import game.gameMIDlet;
import bg.engine.RenderLoop;
import bg.engine.SpriteCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The puzzle game screen. Handles board logic, cursor
 * movement, tile swapping, match detection, the drop + spawn
 * animation queue, the countdown timer, level select, and the
 * story/win/lose overlays.
 */
public class PuzzleScreen extends SpriteCanvas {

    private GameScreen screen = null;
    private gameMIDlet midlet = null;
    private RenderLoop countdown;
    Random random;

    boolean musicEnabled = false;
    boolean sfxEnabled = false;

    private boolean boardKept = false;
    private boolean busy = false;
    private boolean needsRedraw = true;

    // ── game screen modes ────────────────────────────────────────────────
    private static final byte MODE_MENU         = 0;
    private static final byte MODE_LEVEL_SELECT = 1;
    private static final byte MODE_BOARD        = 2;
    private static final byte MODE_WON          = 3;
    private static final byte MODE_CLEAR        = 4;
    private static final byte MODE_END          = 5;
    private static final byte MODE_LOSE         = 6;
    private static final byte MODE_TRANSITION   = 7;

    // ── animation queue actions ──────────────────────────────────────────
    private static final byte ACT_NONE  = 0;
    private static final byte ACT_WAIT  = 1;
    private static final byte ACT_DROP  = 2;
    private static final byte ACT_SWAP  = 3;
    private static final byte ACT_BLAST = 4;
    private static final byte ACT_END   = 5;

    // ── gem frame indices ────────────────────────────────────────────────
    private static final byte FRAME_0 = 0;
    private static final byte FRAME_1 = 1;
    private static final byte FRAME_2 = 2;
    private static final byte FRAME_3 = 3;
    private static final byte FRAME_4 = 4;
    private static final byte FRAME_5 = 5;

    // ── backdrop and HUD images (HUD from c.p) ───────────────────────────
    private static Image backgroundImage = null;
    private static Image hudImage        = null;
    // ── board, overlay and snapshot images ───────────────────────────────
    private static Image gemSheet        = null;
    private static Image tileSheet       = null;
    private static Image pingImage       = null;
    private static Image snapshotImage   = null;

    // ── level data ───────────────────────────────────────────────────────
    private byte[] levelData;
    private int maxLevel;
    private int selectedLevel;
    private int matchCount;
    private byte gameState = MODE_MENU;

    // ── cursor + interaction ─────────────────────────────────────────────
    private int cursorCol = 0;
    private int cursorRow = 0;
    private int selectState = 0;
    private int stepSize = 1;
    private int selCol = 0;
    private int selRow = 0;
    private int swapCol = 0;
    private int swapRow = 0;

    // ── board geometry ───────────────────────────────────────────────────
    private static short[] colX = new short[8];
    private static short[] rowY = new short[7];

    private static final byte CELL_EMPTY    = 0;
    private static final byte CELL_GEM      = 1;
    private static final byte CELL_CLEARED  = 2;
    private static final byte CELL_DOUBLE   = 3;

    /**
     * Indexed [row][col]. A gemState value packs the cell: the low 3 bits are the color (1-5 once
     * spawned, 0 means the cell is vacant), +8 marks a CELL_DOUBLE cell, and +16 means a queued
     * animation still owns the cell. Example: color 3 spawned into a CELL_DOUBLE cell is 16+8+3
     * = 27 and becomes 11 when its drop lands; gemColorAt reads 3 in both cases.
     */
    private byte[][] gemType  = new byte[7][8];
    private byte[][] gemState = new byte[7][8];
    /**
     * Set to 1 by allOccupied for cells in a three-run. Cleared when the cell is blasted, when it
     * loses its double bit, or when a level loads.
     */
    private byte[][] matchFlags = new byte[7][8];

    private boolean boardCleared;
    private boolean loading;
    private int frameCounter;
    private long lastTickMs;
    private long startTickMs;

    // ── animation queue ──────────────────────────────────────────────────
    private static final int MAX_QUEUE = 112;
    /**
     * Static, so shared by all instances. Once the queue is full, the queue* calls drop new
     * actions.
     */
    private static short queueSize = 0;
    private static short[][] actionQueue = new short[MAX_QUEUE][10];
    private byte queueTick = 0;

    // ── drawing helper rectangles [x, y, w, h] ───────────────────────────
    private short[][] tileRects;

    // ── key → action mapping (cursor, swap, level-select, ...) ───────────
    public static final int[][] KEY_ACTIONS = new int[][]{
        {KEY_NUM4,1},{KEY_NUM6,2},{KEY_NUM2,3},{KEY_NUM8,4},
        {KEY_LEFT,1},{KEY_RIGHT,2},{KEY_UP,3},{KEY_DOWN,4},
        {KEY_NUM5,5},{KEY_SOFT_LEFT,7},{KEY_FIRE,5},{KEY_SOFT_RIGHT,6}
    };

    // ── renderer scratch state ───────────────────────────────────────────
    private int blinkPhase = 0;
    private int blinkCounter = 0;
    private int bannerPos = 0;
    private int wonSpriteX = -20;
    private int lostSpriteX = 0;
    private int blinkOn = 1;
    private int textWidth = 0;
    private int lostFrame = 0;
    private int listY = 220;
    private int scrollSpeed = -1;
    private int overlayMode = -1;
    private Image[] textCache = null;

    /** Loads the saved level, shared images and sounds, and starts the render loop. */
    public PuzzleScreen(gameMIDlet midlet, GameScreen screen, byte[] saveData) {
        this.screen = screen;
        this.midlet = midlet;
        loading = false;
        // A sound flag of 0 means on.
        musicEnabled = GameScreen.soundFlags[0] == 0;
        sfxEnabled = GameScreen.soundFlags[1] == 0;
        random = new Random(System.currentTimeMillis());

        initTables();

        // fifteen 50x50 source rectangles in a row
        tileRects = new short[15][];
        for (int i = 0; i < tileRects.length; i++) {
            tileRects[i] = new short[]{
                (short)((i + 1) * 50), 0,
                50, 50
            };
        }

        // Without save data, overlay 0 plays first.
        if (saveData != null) {
            TextIds.currentLevel = saveData[0];
        } else {
            overlayMode = 0;
        }

        stepSize = 1;
        cursorCol = 0;
        cursorRow = 0;

        // Kind 0 runs first because the image fields are static and may still hold another
        // instance's images.
        loadImages(0);
        loadImages(1);

        maxLevel = TextIds.currentLevel;
        if (maxLevel > 15) {
            maxLevel = 15;
        }
        // selectedLevel is 0-based and starts equal to maxLevel, the number of cleared levels,
        // which is the index of the next level to play. onSelect later sets maxLevel =
        // selectedLevel + 1 as the 1-based level to load.
        selectedLevel = maxLevel;

        selectState = 0;
        selCol = 0;
        selRow = 0;
        swapCol = 0;
        swapRow = 0;
        gameState = MODE_LEVEL_SELECT;

        loadPlayer(2, "/2.s", "audio/midi");
        loadPlayer(3, "/3.s", "audio/midi");
        loadPlayer(4, "/4.s", "audio/midi");
        loadPlayer(5, "/5.s", "audio/midi");
        loadPlayer(1, "/1.s", "audio/midi");

        countdown = new RenderLoop(this, 100);
        countdown.start();
    }

    // ── game logic: grid setup and input ────────────────────────────────

    /** Fills the pixel-row/column lookup tables used by board drawing. */
    private void initTables() {
        // Cells have a 20 px pitch: rows sit at y 30..150 and columns at x 8..148.
        int y = 30;
        for (int i = 0; i < 7; i++) {
            rowY[i] = (short) y;
            y += 20;
        }
        int x = 8;
        for (int c = 0; c < 8; c++) {
            colX[c] = (short) x;
            x += 20;
        }
    }

    /**
     * Loads the HUD image once, then by kind:
     * 0 = release images, 1 = backdrop, 2 = gems for selected level,
     * 3 = ping image, 4 = /g.p backdrop.
     */
    private void loadImages(int kind) {
        try {
            if (hudImage == null) {
                hudImage = Image.createImage("/c.p");
            }
            switch (kind) {
                case 0:
                    // Kind 0 drops every image except the HUD, then runs System.gc().
                    gemSheet = null;
                    backgroundImage = null;
                    tileSheet = null;
                    pingImage = null;
                    System.gc();
                    break;
                case 1:
                    // There are five levels per backdrop and gem sheet: currentLevel 12 loads
                    // /3.p, and selectedLevel 7 loads /s2.p.
                    backgroundImage = Image.createImage("/" + Integer.toString((TextIds.currentLevel / 5) + 1) + ".p");
                    break;
                case 2:
                    gemSheet = Image.createImage("/s" + Integer.toString((selectedLevel / 5) + 1) + ".p");
                    break;
                case 3:
                    pingImage = Image.createImage("/ping.png");
                    break;
                case 4:
                    backgroundImage = Image.createImage("/g.p");
                    break;
            }
        } catch (Exception e) {
        }
    }

    /** Plays the requested MIDI sample when music is enabled. */
    private void playSound(int id) {
        if (!musicEnabled) {
            return;
        }
        if (id == 1) {
            controlPlayer(1, true);
        } else if (id == 2) {
            controlPlayer(2, true);
        } else if (id == 3) {
            controlPlayer(3, true);
        } else if (id == 4) {
            controlPlayer(4, true);
        } else if (id == 5) {
            controlPlayer(5, true);
        }
    }

    /** Saves progress and returns to the startup screen. */
    private void exitToMenu(boolean saveProgress) {
        // loading keeps drawContent from drawing while the screen is handed back.
        loading = true;
        countdown.stop();
        countdown.pause();
        loadImages(0);

        byte[] data = new byte[1];
        data[0] = TextIds.currentLevel;
        screen.setSaveData(data);

        // resumeGame receives false only when leaving from level select, and true when leaving
        // from a level or an end screen.
        if (gameState == MODE_LEVEL_SELECT) {
            screen.resumeGame(false);
        } else {
            screen.resumeGame(true);
        }

        midlet.showScreen(screen);
    }

    /** Reloads assets and restarts the loop when this screen is shown again. */
    public void resumeLevel() {
        loadImages(0);
        musicEnabled = GameScreen.soundFlags[0] == 0;
        sfxEnabled = GameScreen.soundFlags[1] == 0;
        selectedLevel = maxLevel;

        // In MODE_LEVEL_SELECT its backdrop is reloaded; otherwise the board's gem sheet is.
        if (gameState == MODE_LEVEL_SELECT) {
            loadImages(1);
        } else {
            boardKept = false;
            loadImages(2);
            needsRedraw = true;
        }

        countdown.start();
        countdown.resume();
        loading = false;
    }

    /** Clears progress and returns to the start screen. */
    private void resetGame() {
        countdown.stop();
        loadImages(0);
        TextIds.currentLevel = 0;
        screen.setSaveData(null);
        screen.resumeGame(false);
        midlet.showScreen(screen);
    }

    /** Parses a two-cells-per-byte level script into cell types. */
    private void loadLevel(byte levelIndex) {
        levelData = TextIds.levelScripts[levelIndex];

        for (byte row = 0; row < 7; row++) {
            for (byte col = 0; col < 8; col++) {
                matchFlags[row][col] = 0;
                gemState[row][col] = 0;

                // Each byte holds two cells and each row has eight cells. Even columns are in the
                // high nibble and odd columns in the low nibble. Example: row 2, column 5 reads
                // the low nibble of byte (2*8+5)>>1 = 10. A script needs 28 bytes for the 56
                // cells.
                int byteIndex = (((row * 8) + col) >> 1);
                int value;
                if ((col & 1) == 0) {
                    value = (levelData[byteIndex] & 0xF0) >> 4;
                } else {
                    value = levelData[byteIndex] & 0x0F;
                }

                // Nibble 2 makes a CELL_DOUBLE cell, and nibble 3 makes a gem cell where the
                // cursor starts. Any other value leaves the cell type from the previous level.
                switch (value) {
                    case 0:
                        gemType[row][col] = CELL_EMPTY;
                        break;
                    case 1:
                        gemType[row][col] = CELL_GEM;
                        break;
                    case 2:
                        gemType[row][col] = CELL_DOUBLE;
                        break;
                    case 3:
                        gemType[row][col] = CELL_GEM;
                        cursorCol = col;
                        cursorRow = row;
                        break;
                }
            }
        }
    }

    // ── board logic: swap, fall, and match resolution ──────────────────

    /** Absolute value helper (integer). */
    private int absolute(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /** Sign of an integer (-1, 0, or 1). */
    private int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /** Queues the timer fill-up action that opens a level. */
    private void queueWait() {
        if (queueSize >= MAX_QUEUE) {
            return;
        }
        actionQueue[queueSize][0] = ACT_WAIT;
        actionQueue[queueSize][1] = 0;
        queueSize++;
    }

    /** Queues a gem sliding down from startY to targetY into (row,col). */
    private void queueDrop(byte type, int row, int col, int startY, int targetY) {
        if (queueSize >= MAX_QUEUE) {
            return;
        }
        actionQueue[queueSize][0] = ACT_DROP;
        actionQueue[queueSize][1] = type;
        actionQueue[queueSize][2] = (short) row;
        actionQueue[queueSize][3] = (short) col;
        actionQueue[queueSize][4] = (short) startY;
        actionQueue[queueSize][5] = (short) targetY;
        queueSize++;
    }

    /** Queues a swap animation; bounce != 0 swaps the gems back afterwards. */
    private void queueSwap(byte fromType, byte toType, int stepCol, int stepRow,
            int line, int from, int to, int bounce) {
        if (queueSize >= MAX_QUEUE) {
            return;
        }
        actionQueue[queueSize][0] = ACT_SWAP;
        actionQueue[queueSize][1] = fromType;
        actionQueue[queueSize][2] = toType;
        actionQueue[queueSize][3] = (short) stepCol;
        actionQueue[queueSize][4] = (short) stepRow;
        actionQueue[queueSize][5] = (short) line;
        actionQueue[queueSize][6] = (short) from;
        actionQueue[queueSize][7] = (short) to;
        actionQueue[queueSize][8] = (short) bounce;
        actionQueue[queueSize][9] = 0;
        queueSize++;
    }

    /** Queues the removal flash of a matched gem at (row,col). */
    private void queueRemove(byte type, int row, int col) {
        if (queueSize >= MAX_QUEUE) {
            return;
        }
        actionQueue[queueSize][0] = ACT_BLAST;
        actionQueue[queueSize][1] = type;
        actionQueue[queueSize][2] = (short) row;
        actionQueue[queueSize][3] = (short) col;
        actionQueue[queueSize][4] = 0;
        queueSize++;
    }

    /** Queues an end marker action. */
    private void queueEnd() {
        if (queueSize >= MAX_QUEUE) {
            return;
        }
        actionQueue[queueSize][0] = ACT_END;
        actionQueue[queueSize][1] = 0;
        queueSize++;
    }

    /** Returns the color index (0–7) stored in the gem state byte. */
    private byte gemColorAt(int col, int row) {
        return (byte) (gemState[row][col] & 7);
    }

    /** True when the cell at (col,row) is part of a horizontal or vertical three-run. */
    private boolean isInLine(int col, int row) {
        if (col - 1 >= 0 && col + 1 < 8
            && gemColorAt(col - 1, row) == gemColorAt(col, row)
            && gemColorAt(col, row) == gemColorAt(col + 1, row)) {
            return true;
        }
        if (row - 1 >= 0 && row + 1 < 7
            && gemColorAt(col, row - 1) == gemColorAt(col, row)
            && gemColorAt(col, row) == gemColorAt(col, row + 1)) {
            return true;
        }
        if (col - 2 >= 0
            && gemColorAt(col - 2, row) == gemColorAt(col, row)
            && gemColorAt(col - 1, row) == gemColorAt(col, row)) {
            return true;
        }
        if (col + 2 < 8
            && gemColorAt(col, row) == gemColorAt(col + 1, row)
            && gemColorAt(col, row) == gemColorAt(col + 2, row)) {
            return true;
        }
        if (row - 2 >= 0
            && gemColorAt(col, row - 2) == gemColorAt(col, row)
            && gemColorAt(col, row - 1) == gemColorAt(col, row)) {
            return true;
        }
        if (row + 2 < 7
            && gemColorAt(col, row) == gemColorAt(col, row + 1)
            && gemColorAt(col, row) == gemColorAt(col, row + 2)) {
            return true;
        }
        return false;
    }

    /**
     * Fills empty grid cells with new gems and queues their drop animations.
     *
     * @param ensureNoInstantMatch true while filling the starting board so no
     *        auto-match appears on turn one
     */
    private boolean spawnGems(boolean ensureNoInstantMatch) {
        boolean filled = false;
        int[] dropLength = new int[8];

        for (int col = 0; col < 8; col++) {
            if (gameState != MODE_TRANSITION) {
                // Outside the opening fill, the lowest new gem in a column starts at y -20 and
                // each gem above it starts 20 px higher, so a stack enters in order.
                dropLength[col] = -20;
            }
            for (int row = 6; row >= 0; row--) {
                // A cell needs a gem when its type is not CELL_EMPTY and its state is 0. Blasted
                // cells qualify because ACT_BLAST leaves them CELL_CLEARED with state 0.
                if (gemType[row][col] != CELL_EMPTY && gemState[row][col] == 0) {
                    filled = true;
                    if (ensureNoInstantMatch) {
                        // Rerolls until the new color forms no three-run. Neighbors still at state
                        // 0 read as color 0, which no new color (1-5) equals.
                        do {
                            int colorIndex = absolute(random.nextInt()) % 5 + 1;
                            if (gemType[row][col] == CELL_DOUBLE) {
                                gemState[row][col] = (byte) (16 + 8 + colorIndex);
                            } else {
                                gemState[row][col] = (byte) (16 + colorIndex);
                            }
                        } while (isInLine(col, row));
                    } else {
                        int colorIndex = absolute(random.nextInt()) % 5 + 1;
                        if (gemType[row][col] == CELL_DOUBLE) {
                            gemState[row][col] = (byte) (16 + 8 + colorIndex);
                        } else {
                            gemState[row][col] = (byte) (16 + colorIndex);
                        }
                    }

                    if (gameState == MODE_TRANSITION) {
                        // During the opening fill the start height depends on the row. Row 6
                        // starts at -rowY[0]*2 = -60 and row 0 at -rowY[6]*2 = -300, so upper rows
                        // fall farther.
                        dropLength[col] = -rowY[6 - row] * 2;
                    }
                    // The queued type drops the +16 marker but keeps the +8 double bit.
                    queueDrop((byte) (gemState[row][col] - 16), row, col,
                        dropLength[col], rowY[row]);
                    if (gameState != MODE_TRANSITION) {
                        dropLength[col] -= 20;
                    }
                }
            }
        }
        return filled;
    }

    /** Marks three cells as matched when none of their cell types is negative. */
    private boolean allOccupied(int c1, int r1, int c2, int r2, int c3, int r3) {
        // Every cell type assigned in this class is non-negative, so this check passes whenever it
        // is reached. As a side effect it flags all three cells in matchFlags.
        if (gemType[r1][c1] >= 0 && gemType[r2][c2] >= 0 && gemType[r3][c3] >= 0) {
            matchFlags[r1][c1] = 1;
            matchFlags[r2][c2] = 1;
            matchFlags[r3][c3] = 1;
            return true;
        }
        return false;
    }

    /** Scans for matches that involve the gem at (col,row); marks hits in matchFlags. */
    private boolean markMatchesAt(int col, int row) {
        boolean hit = false;

        if (col - 1 >= 0 && col + 1 < 8
            && gemColorAt(col - 1, row) == gemColorAt(col, row)
            && gemColorAt(col, row) == gemColorAt(col + 1, row)
            && allOccupied(col - 1, row, col, row, col + 1, row)) {
            hit = true;
        }
        if (row - 1 >= 0 && row + 1 < 7
            && gemColorAt(col, row - 1) == gemColorAt(col, row)
            && gemColorAt(col, row) == gemColorAt(col, row + 1)
            && allOccupied(col, row - 1, col, row, col, row + 1)) {
            hit = true;
        }
        if (col - 2 >= 0
            && gemColorAt(col - 2, row) == gemColorAt(col, row)
            && gemColorAt(col - 1, row) == gemColorAt(col, row)
            && allOccupied(col - 2, row, col - 1, row, col, row)) {
            hit = true;
        }
        if (col + 2 < 8
            && gemColorAt(col, row) == gemColorAt(col + 1, row)
            && gemColorAt(col, row) == gemColorAt(col + 2, row)
            && allOccupied(col + 2, row, col + 1, row, col, row)) {
            hit = true;
        }
        if (row - 2 >= 0
            && gemColorAt(col, row - 2) == gemColorAt(col, row)
            && gemColorAt(col, row - 1) == gemColorAt(col, row)
            && allOccupied(col, row - 2, col, row - 1, col, row)) {
            hit = true;
        }
        if (row + 2 < 7
            && gemColorAt(col, row) == gemColorAt(col, row + 1)
            && gemColorAt(col, row) == gemColorAt(col, row + 2)
            && allOccupied(col, row + 2, col, row + 1, col, row)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Closes the lowest gap in a column by shifting the gems above it down
     * and queuing their fall animations.
     */
    private void dropColumn(int col) {
        // top is the lowest vacant cell: its type is not CELL_EMPTY and its state is 0. Every
        // settled gem above it moves down to the next free row and carries +16 until its drop
        // lands. A CELL_EMPTY cell ends the scan, so gems never fall through it. Example: with a
        // vacancy at row 5 and gems at rows 4 and 3, the gems move to rows 5 and 4, and row 3 is
        // left vacant for spawning.
        int top = -1;
        for (int row = 6; row >= 0; row--) {
            if (gemType[row][col] != CELL_EMPTY && gemState[row][col] == 0) {
                top = row;
                break;
            }
        }
        if (top < 0) {
            return;
        }
        int writeRow = top;
        for (int row = top - 1; row >= 0; row--) {
            if (gemType[row][col] == CELL_EMPTY) {
                break;
            }
            if (gemState[row][col] > 0) {
                // The gem keeps its color and takes the +8 bit of the cell it lands in.
                byte landed = (byte) ((gemState[row][col] & 7)
                    + (gemType[writeRow][col] == CELL_DOUBLE ? 8 : 0));
                queueDrop(landed, writeRow, col,
                    rowY[row], rowY[writeRow]);
                gemState[writeRow--][col] = (byte) (landed + 16);
                gemState[row][col] = 0;
            }
        }
    }

    /**
     * Detects and queues removal of all three-in-a-row matches, resolves special
     * double-cell clears, and drops columns when available.
     */
    private void resolveMatches() {
        // occupied counts the cells still of type CELL_GEM or CELL_DOUBLE. Blasting turns a cell
        // into CELL_CLEARED, so occupied reaching 0 sends drawState down the level-cleared path.
        int occupied = 0;
        matchCount = 0;

        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                if (gemType[row][col] == CELL_GEM || gemType[row][col] == CELL_DOUBLE) {
                    occupied++;
                }
                // This runs only after the queue has drained, so every positive state here is a
                // settled gem.
                if (gemType[row][col] != CELL_EMPTY && gemState[row][col] > 0) {
                    markMatchesAt(col, row);
                }
            }
        }

        if (occupied == 0) {
            boardCleared = true;
        }

        int toRemove = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 7; row++) {
                if (matchFlags[row][col] == 1) {
                    // A CELL_DOUBLE cell needs two matches. The first match only clears its +8
                    // bit, turns it into CELL_GEM and adds 2 to matchCount. A later match blasts
                    // it.
                    if (gemType[row][col] == CELL_DOUBLE) {
                        gemType[row][col] = CELL_GEM;
                        gemState[row][col] -= 8;
                        matchCount += 2;
                        matchFlags[row][col] = 0;
                    } else {
                        queueRemove(gemState[row][col], row, col);
                        toRemove++;
                        matchCount++;
                    }
                }
            }
        }

        if (matchCount > 0) {
            playSound(2);
        }

        // Columns are compacted only in a round with no blasts, because a blasted cell becomes
        // vacant only once its ACT_BLAST runs.
        if (toRemove == 0) {
            for (int col = 0; col < 8; col++) {
                dropColumn(col);
            }
        }
    }

    // ── drawing: timer bar, board, queue ───────────────────────────────

    /** Draws the countdown bar frame and shrinks its fill by remaining time. */
    private void drawTimerBar(Graphics g) {
        g.setColor(0);
        g.setClip(8, 186, 190, 192);
        SpriteCanvas.drawImage(g, gemSheet, 9, 187, TextIds.timerBarRect);

        if (countdown.getTimeLeft() >= 0) {
            // The fill width is the time left divided by the time per pixel. Example: a level time
            // of 60000 and a full width of 180 give 333 per pixel, so 30000 left draws 90 px. The
            // level time must be at least the full width, or the divisor is 0.
            short fillFrame = (short) (countdown.getTimeLeft()
                / (TextIds.levelTime[maxLevel - 1] / TextIds.timerFrame[2]));
            short[] barFrame = new short[]{TextIds.timerFrame[0], TextIds.timerFrame[1], fillFrame, TextIds.timerFrame[3]};
            SpriteCanvas.drawImage(g, gemSheet, 9, 187, barFrame);
        }
    }

    /** Renders every board cell: the gem frame for settled gems, otherwise the base tile. */
    private void drawGems(Graphics g) {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                if (gemType[row][col] != CELL_EMPTY) {
                    // Vacant and animating cells show only the base tile; the moving gem is drawn
                    // by the queue.
                    if (gemState[row][col] <= 0 || gemState[row][col] >= 16) {
                        SpriteCanvas.drawImage(g, gemSheet, colX[col], rowY[row],
                            TextIds.gemBase[gemType[row][col]]);
                    } else {
                        SpriteCanvas.drawImage(g, gemSheet, colX[col], rowY[row],
                            TextIds.gemFrames[gemType[row][col]][gemState[row][col]]);
                    }
                }
            }
        }
        needsRedraw = false;
    }

    /**
     * Reveals blockSprite over mergeSprite band by band as totalCells grows;
     * returns false once the whole sprite is shown.
     */
    public boolean drawStackedBars(Graphics g, Image mergeSprite, Image blockSprite,
            int totalCells, int laneCount) {
        // Lane n shows min(totalCells - n - 1, laneHeight) rows, a staircase with lane 0 leading.
        // Example: laneCount 4 gives laneHeight 44, and totalCells 10 fills 9, 8, 7 and 6 rows.
        // Past 48 the whole sprite is drawn and false is returned.
        int laneHeight = 176 / laneCount;
        if (totalCells > laneHeight + laneCount) {
            g.drawImage(blockSprite, 23, 16, 0);
            return false;
        }

        g.drawImage(mergeSprite, 0, 0, 0);
        int[] rowFill = new int[laneCount];

        for (int i = 0; i < totalCells; i++) {
            int lanes = i;
            if (i > laneCount) {
                lanes = laneCount;
            }
            for (int lane = 0; lane < lanes; lane++) {
                rowFill[lane]++;
                if (rowFill[lane] > laneHeight) {
                    rowFill[lane] = laneHeight;
                }
            }
        }

        for (int y = 0; y < laneCount; y++) {
            if (rowFill[y] != 0) {
                drawImage(g, blockSprite, 23, y * laneHeight + 16, new short[]{0, (short) (y * laneHeight), 132, (short) rowFill[y]});
            }
        }
        return true;
    }

    /** Steps the animation queue: timer grow, drop slide, swap hop, match flash. */
    private void drawQueue(Graphics g) {
        if (queueSize == 0) {
            return;
        }

        boolean finished = true;
        for (int i = 0; i < queueSize; i++) {
            if (actionQueue[i][0] == ACT_NONE) {
                continue;
            }

            finished = false;
            short[] action = actionQueue[i];

            // Row layouts: WAIT [act, step]; DROP [act, type, row, col, y, targetY]; SWAP [act,
            // typeA, typeB, stepCol, stepRow, line, from, to, bounce, offset]; BLAST [act, type,
            // row, col, tick].
            switch (action[0]) {
            case ACT_WAIT:
                // Each tick adds levelTime/180 times a growth factor. The step index stops at 9,
                // so growSteps needs at least ten entries.
                countdown.setTimeLeft(countdown.getTimeLeft()
                    + (TextIds.levelTime[maxLevel - 1] / 180) * TextIds.growSteps[action[1]]);
                action[1]++;
                if (action[1] > 9) {
                    action[1] = 9;
                }
                // Once the timer is full, the board is filled under MODE_TRANSITION. This makes
                // spawnGems use the opening drop heights and reroll instant matches. Play then
                // starts.
                if (countdown.getTimeLeft() >= TextIds.levelTime[maxLevel - 1]) {
                    action[0] = ACT_NONE;
                    gameState = MODE_TRANSITION;
                    spawnGems(true);
                    countdown.setTimeLeft(TextIds.levelTime[maxLevel - 1]);
                    countdown.resume();
                    gameState = MODE_BOARD;
                }
                break;

            case ACT_DROP:
                // queueTick climbs from 0 to 4 and then stays there, so dropSpeeds[4] is the
                // steady fall step after the first four ticks.
                action[4] += TextIds.dropSpeeds[queueTick];
                if (action[4] >= action[5]) {
                    action[0] = ACT_NONE;
                    action[4] = action[5];
                    // Removing the +16 marker hands the cell back to normal drawing and matching.
                    gemState[action[2]][action[3]] -= 16;
                }
                // The gem is not drawn while it is still above the board's top edge.
                if (action[4] > -20) {
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[3]], action[4],
                        TextIds.gemFrames[FRAME_0][action[1]]);
                }
                break;

            case ACT_SWAP:
                // The offset runs from 0 to 20 in steps of 5, covering one cell pitch in four
                // ticks. With bounce set, at full offset the gems trade images and run back. Only
                // the second leg clears the +16 markers.
                action[9] += 5;
                if (action[9] >= 20) {
                    action[9] = 20;
                    if (action[8] > 0) {
                        playSound(1);
                        action[8] = 0;
                        short swapTmp = action[1];
                        action[1] = action[2];
                        action[2] = swapTmp;
                        action[9] = 0;
                    } else {
                        action[0] = ACT_NONE;
                        // stepRow 0 means a horizontal swap: line is the row and from/to are
                        // columns. Otherwise line is the column and from/to are rows.
                        if (action[4] == 0) {
                            gemState[action[5]][action[6]] -= 16;
                            gemState[action[5]][action[7]] -= 16;
                        } else {
                            gemState[action[6]][action[5]] -= 16;
                            gemState[action[7]][action[5]] -= 16;
                        }
                    }
                }
                if (action[4] == 0) {
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[6]] + action[9] * action[3], rowY[action[5]],
                        TextIds.gemFrames[FRAME_0][action[1]]);
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[7]] - action[9] * action[3], rowY[action[5]],
                        TextIds.gemFrames[FRAME_0][action[2]]);
                } else {
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[5]], rowY[action[6]] + action[9] * action[4],
                        TextIds.gemFrames[FRAME_0][action[1]]);
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[5]], rowY[action[7]] - action[9] * action[4],
                        TextIds.gemFrames[FRAME_0][action[2]]);
                }
                break;

            case ACT_BLAST:
                // Tick 0 already turns the cell into CELL_CLEARED with state 0. Ticks 1-3 only
                // draw flash frames, so the entry lives for four ticks.
                if (action[4] == 0) {
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[3]], rowY[action[2]],
                        TextIds.gemFrames[FRAME_0][action[1]]);
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[3]], rowY[action[2]],
                        TextIds.flashFrames[FRAME_0]);
                    gemType[action[2]][action[3]] = CELL_CLEARED;
                    gemState[action[2]][action[3]] = 0;
                    matchFlags[action[2]][action[3]] = 0;
                } else if (action[4] > 0) {
                    SpriteCanvas.drawImage(g, gemSheet, colX[action[3]], rowY[action[2]],
                        TextIds.flashFrames[action[4]]);
                }
                action[4]++;
                if (action[4] > 3) {
                    action[0] = ACT_NONE;
                }
                break;
            }
        }

        if (queueTick < 4) {
            queueTick++;
        }

        // Finished entries stay in the queue as ACT_NONE until every entry is done. Only then is
        // the queue reset and the board rescanned. Gems spawn only when that rescan queued
        // nothing, so blasts, then column drops, then refills each get a full round.
        if (finished) {
            queueSize = 0;
            queueTick = 0;
            resolveMatches();
            if (queueSize == 0) {
                spawnGems(false);
            }
        }
    }

    /** Draws backdrop (if needed), gems, timer, and cursor overlays for a live turn. */
    private void drawBoard(Graphics g) {
        // Backdrop, gems and queue are redrawn only when marked dirty or while actions run.
        // Otherwise earlier pixels stay and only the timer and cursor are repainted. The animation
        // queue advances only through this call.
        if (needsRedraw || queueSize != 0) {
            drawBackground(g, TextIds.backgroundFrames[selectedLevel / 5]);
            drawGems(g);
            drawQueue(g);
        }
        drawTimerBar(g);

        if (selectState > 0) {
            SpriteCanvas.drawImage(g, gemSheet, colX[selCol], rowY[selRow], TextIds.gemBase[gemType[selRow][selCol]]);
            // The picked gem shows on two of every four frames.
            if (frameCounter % 4 > 1) {
                SpriteCanvas.drawImage(g, gemSheet, colX[selCol], rowY[selRow], TextIds.gemFrames[0][gemState[selRow][selCol]]);
            }
        }

        SpriteCanvas.drawImage(g, gemSheet, colX[cursorCol], rowY[cursorRow], TextIds.cursorFrames[frameCounter % 4]);
        SpriteCanvas.drawImage(g, hudImage, 160, 204, TextIds.softKeyFrame);
    }

    /** Draws the board's backdrop frame from the gem sheet over the whole screen. */
    private void drawBackground(Graphics g, short[] frame) {
        SpriteCanvas.drawImage(g, gemSheet, 0, 0, frame);
    }

    /** Renders the active game screen based on {@link #gameState}. */
    private void drawState(Graphics g) {
        if (gameState == MODE_LEVEL_SELECT) {
            drawLevelSelect(g);
        } else if (gameState == MODE_BOARD) {
            drawBoard(g);

            // A warning sound plays on every tenth frame once 12000 or less is left.
            if (countdown.getTimeLeft() > 0
                && countdown.getTimeLeft() <= 12000
                && frameCounter % 10 == 0) {
                playSound(5);
            }

            if (boardCleared) {
                busy = true;
                if (queueSize != 0) {
                    return;
                }

                playSound(3);

                // Clearing level index 14 shows the /g.p end screen; any earlier level advances
                // currentLevel.
                if (selectedLevel < 14) {
                    TextIds.currentLevel++;
                } else {
                    gameState = MODE_END;
                    loadImages(0);
                    loadImages(4);
                }

                byte[] data = new byte[1];
                data[0] = TextIds.currentLevel;
                screen.setSaveData(data);

                // The finished board is captured before loadImages(0) drops the gem sheet, so the
                // wipe can draw over it. Setting needsRedraw forces the backdrop and gems into the
                // snapshot.
                if (gameState != MODE_END) {
                    needsRedraw = true;
                    snapshotImage = Image.createImage(176, 220);
                    drawBoard(snapshotImage.getGraphics());
                    loadImages(0);
                    loadImages(3);
                    resetBanner();
                    gameState = MODE_WON;
                }
            } else if (countdown.getTimeLeft() < 0) {
                playSound(4);
                needsRedraw = true;
                snapshotImage = Image.createImage(176, 220);
                drawBoard(snapshotImage.getGraphics());
                loadImages(3);
                resetBanner();
                gameState = MODE_LOSE;
            }

        } else if (gameState == MODE_WON) {
            busy = true;
            if (queueSize != 0) {
                return;
            }
            g.drawImage(snapshotImage, 0, 0, 0);
            g.setClip(0, 0, 176, 220);
            drawWipe(g, bannerPos++, 1);

        } else if (gameState == MODE_LOSE) {
            busy = true;
            if (queueSize != 0) {
                return;
            }
            g.drawImage(snapshotImage, 0, 0, 0);
            g.setClip(0, 0, 176, 220);
            drawWipe(g, bannerPos++, 0);

        } else if (gameState == MODE_END) {
            g.setClip(0, 0, 176, 220);
            g.drawImage(backgroundImage, 0, 0, 0);

            if (blinkOn == 0) {
                screen.drawText(g, TextIds.menuHint, 37, 208, 1);
            }
            if (blinkCounter++ > 3) {
                blinkOn = 1 - blinkOn;
                blinkCounter = 0;
            }
            boardKept = false;
        }
    }

    /** Main draw entry for this screen; delegates to overlay or state renderer. */
    public void drawContent(Graphics g) {
        if (overlayMode != -1) {
            drawStory(g, overlayMode);
            return;
        }
        // While loading, the previous frame is left on screen; overlays still draw.
        if (loading) {
            return;
        }

        // drawContent clears busy after every frame, so busy only turns keys away while drawState
        // is running. Exceptions from drawing are dropped and frameCounter still advances.
        busy = true;
        try {
            drawState(g);
        } catch (Exception e) {
        }
        frameCounter++;
        busy = false;
    }

    /** Loads the selected level graphics, resets board flags, and enters play mode. */
    private void startLevel() {
        countdown.stop();
        loadImages(0);
        loadImages(2);
        boardKept = false;
        needsRedraw = true;
        boardCleared = false;
        frameCounter = 1;
        selectState = 0;
        // Leftover actions are discarded. The timer starts at 0, and ACT_WAIT fills it before any
        // gems appear.
        queueSize = 0;
        loadLevel((byte) (maxLevel - 1));
        gameState = MODE_BOARD;
        countdown.setTimeLeft(0);
        queueWait();
        countdown.start();
    }

    /** Handles the center button: level launch, gem pick, or swap attempt. */
    private void onSelect() {
        if (gameState == MODE_LEVEL_SELECT) {
            // Back (action 6) lowers maxLevel and sets boardKept. Example: selectedLevel 2
            // plays maxLevel 3, and back drops maxLevel to 2. Choosing 2 again then resumes that
            // board and restores maxLevel to 3; any other choice starts fresh.
            if (selectedLevel == maxLevel && boardKept) {
                countdown.stop();
                // Set before resumeLevel so that it reloads the gem sheet instead of the backdrop.
                gameState = MODE_BOARD;
                resumeLevel();
                maxLevel = selectedLevel + 1;
            } else {
                maxLevel = selectedLevel + 1;
                startLevel();
            }

        } else if (gameState == MODE_CLEAR) {
            startLevel();

        } else if (gameState == MODE_BOARD) {
            if (selectState == 0) {
                // CELL_DOUBLE cells and vacant cells cannot be picked up.
                if (gemType[cursorRow][cursorCol] == CELL_EMPTY
                    || gemType[cursorRow][cursorCol] == CELL_DOUBLE
                    || gemState[cursorRow][cursorCol] == 0) {
                    return;
                }
                selCol = cursorCol;
                selRow = cursorRow;
                selectState = 1;
                needsRedraw = true;
            } else if (selectState == 1) {
                if (gemType[cursorRow][cursorCol] == CELL_EMPTY
                    || gemType[cursorRow][cursorCol] == CELL_DOUBLE
                    || gemState[cursorRow][cursorCol] == 0) {
                    selectState = 0;
                    needsRedraw = true;
                } else if (absolute(cursorCol - selCol) > 1
                    || absolute(cursorRow - selRow) > 1
                    || absolute(cursorCol - selCol) == 1 && absolute(cursorRow - selRow) == 1
                    || cursorCol == selCol && cursorRow == selRow
                    || queueSize > 0) {
                    // not an adjacent cell: select the new one instead
                    selCol = cursorCol;
                    selRow = cursorRow;
                    selectState = 1;
                    needsRedraw = true;
                } else {
                    selectState = 0;
                    swapCol = cursorCol;
                    swapRow = cursorRow;

                    int deltaCol = sign(swapCol - selCol);
                    int deltaRow = sign(swapRow - selRow);
                    byte typeA = gemState[selRow][selCol];
                    byte typeB = gemState[swapRow][swapCol];
                    gemState[selRow][selCol] = typeB;
                    gemState[swapRow][swapCol] = typeA;

                    // The swap is applied first so isInLine sees the new colors. Without a match
                    // it is undone and only animated out and back. Either way both cells carry +16
                    // until the swap animation ends.
                    if (!isInLine(selCol, selRow) && !isInLine(swapCol, swapRow)) {
                        // no match: undo and animate a swap that bounces back
                        gemState[selRow][selCol] = typeA;
                        gemState[swapRow][swapCol] = typeB;
                        gemState[selRow][selCol] += 16;
                        gemState[swapRow][swapCol] += 16;
                        if (deltaRow == 0) {
                            queueSwap(typeA, typeB, deltaCol, deltaRow, selRow, selCol, swapCol, 1);
                        } else {
                            queueSwap(typeA, typeB, deltaCol, deltaRow, selCol, selRow, swapRow, 1);
                        }
                    } else {
                        gemState[selRow][selCol] += 16;
                        gemState[swapRow][swapCol] += 16;
                        if (deltaRow == 0) {
                            queueSwap(typeA, typeB, deltaCol, deltaRow, selRow, selCol, swapCol, 0);
                        } else {
                            queueSwap(typeA, typeB, deltaCol, deltaRow, selCol, selRow, swapRow, 0);
                        }
                    }
                }
            }
        }
    }

    /** Handles a key on the level select screen: start, exit, or keep the selection in range. */
    private void runAction(int actionId) {
        switch (actionId) {
            case 5:
                onSelect();
                break;
            case 6:
                exitToMenu(true);
                break;
            default:
                // Direction keys only keep selectedLevel within 0..15.
                if (selectedLevel < 0) {
                    selectedLevel = 0;
                }
                if (selectedLevel > 15) {
                    selectedLevel = 15;
                }
                break;
        }
    }

    /** End-screen input: change level, continue, or show the story overlay after levels 5 and 10. */
    private void handleEndScreenAction(int actionId) {
        if (actionId == 2) {
            // Left and right step maxLevel within 1..16 on the end screens.
            if (maxLevel < 16) {
                maxLevel++;
                loadImages(3);
            }
        } else if (actionId == 1) {
            if (maxLevel != 1) {
                maxLevel--;
                loadImages(3);
            }
        } else if (actionId == 7) {
            onSelect();
        } else if (actionId == 5) {
            if (gameState == MODE_END) {
                resetGame();
                return;
            }
            if (gameState == MODE_WON && queueSize != 0) {
                return;
            }

            countdown.stop();
            loadImages(0);
            // After a win, currentLevel already points at the next level, so maxLevel picks it up.
            // After a loss, selectedLevel is kept so the same level can be retried.
            maxLevel = TextIds.currentLevel;

            if (gameState != MODE_LOSE) {
                selectedLevel = maxLevel;
            }

            // Reaching level 5 or 10 plays story overlay 1 or 2 before level select; a retry
            // after a loss does not.
            if (maxLevel == 5 && gameState != MODE_LOSE) {
                overlayMode = 1;
                listY = 220;
                scrollSpeed = -1;
                countdown.start();
                return;
            }
            if (maxLevel == 10 && gameState != MODE_LOSE) {
                overlayMode = 2;
                listY = 220;
                scrollSpeed = -1;
                countdown.start();
                return;
            }

            loadImages(1);
            gameState = MODE_LEVEL_SELECT;
            countdown.start();
        }
    }

    /** Moves the cursor onto non-empty cells, selects, or goes back to level select. */
    private void moveCursor(int direction) {
        switch (direction) {
            case 1:
                // The cursor only steps onto cells that are not CELL_EMPTY, and it never wraps.
                if (cursorCol - 1 >= 0 && gemType[cursorRow][cursorCol - 1] != CELL_EMPTY) {
                    cursorCol--;
                    needsRedraw = true;
                } else {
                    return;
                }
                break;
            case 2:
                if (cursorCol + 1 < 8 && gemType[cursorRow][cursorCol + 1] != CELL_EMPTY) {
                    cursorCol++;
                    needsRedraw = true;
                } else {
                    return;
                }
                break;
            case 3:
                if (cursorRow - 1 >= 0 && gemType[cursorRow - 1][cursorCol] != CELL_EMPTY) {
                    cursorRow--;
                    needsRedraw = true;
                } else {
                    return;
                }
                break;
            case 4:
                if (cursorRow + 1 < 7 && gemType[cursorRow + 1][cursorCol] != CELL_EMPTY) {
                    cursorRow++;
                    needsRedraw = true;
                } else {
                    return;
                }
                break;
            case 5:
                onSelect();
                return;
            case 6:
                countdown.stop();
                countdown.pause();
                // Going back to level select keeps the board: maxLevel drops by one, and
                // boardKept lets onSelect resume it.
                maxLevel--;
                loadImages(0);
                loadImages(1);
                boardKept = true;
                gameState = MODE_LEVEL_SELECT;
                countdown.start();
                return;
        }
    }

    /** Restores the slow overlay scroll speed when a key is released. */
    public void keyReleased(int keyCode) {
        if (overlayMode != -1) {
            scrollSpeed = -1;
        }
    }

    /** Routes key presses during overlays, busy state, or gameplay state. */
    public void keyPressed(int keyCode) {
        if (overlayMode != -1) {
            scrollSpeed = -6;
            return;
        }
        if (busy) {
            return;
        }

        int actionId = 0;
        // The first matching key code wins, and unmapped keys give 0 and are ignored.
        for (int i = 0; i < KEY_ACTIONS.length; i++) {
            if (KEY_ACTIONS[i][0] == keyCode) {
                actionId = KEY_ACTIONS[i][1];
                break;
            }
        }

        if (actionId == 0) {
            return;
        }

        if (gameState == MODE_LEVEL_SELECT) {
            runAction(actionId);
            countdown.start();
        } else if (gameState == MODE_BOARD) {
            moveCursor(actionId);
        } else {
            handleEndScreenAction(actionId);
        }
    }

    /** Draws "value/total" right-aligned at x using digit frames from the backdrop image. */
    public void drawNumber(Graphics g, int x, int y, int value, int total) {
        short[] frame = {90, 105, 3, 5};
        byte[] digits = ( new Integer(value).toString() + "/" + new Integer(total).toString()).getBytes();
        for (int i = 0; i < digits.length; i++) {
            // Maps ASCII '/' to frame 0 and '0'..'9' to frames 1..10.
            digits[i] -= 47;
        }
        int pos = 0;
        // Digits are drawn right to left at a 4 px pitch, so x is the right edge. Example: "3/15"
        // puts 5 at x, 1 at x-4, / at x-8 and 3 at x-12.
        for (int j = digits.length - 1; j >= 0; j--) {
            SpriteCanvas.drawImageFrame(g, backgroundImage, digits[j], x - pos * 4, y, frame);
            pos++;
        }
    }

    /** Resets scroll/banner positions before the next game-over or win animation. */
    private void resetBanner() {
        bannerPos = 0;
        wonSpriteX = -20;
        lostSpriteX = 176;
    }

    /** Draws the level select backdrop and the five progress boxes of the current world, blinking the selected one. */
    private void drawLevelSelect(Graphics g) {
        // The level's place within its world: selectedLevel 7 gives 2, so boxes 0-2 are red and
        // box 2 blinks pink on alternate frames.
        int place = selectedLevel % 5;
        SpriteCanvas.drawImage(g, backgroundImage, 0, 0, TextIds.levelSelectFrame[0]);

        for (int i = 0; i < 5; i++) {
            if (i > place) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }
            if (i == place && blinkPhase == 0) {
                g.setColor(0xFFAAAA);
            }
            g.fillRect(16 + 30 * i, 210, 25, 8);
            g.setColor(0x000000);
            g.drawRect(16 + 30 * i, 210, 25, 8);
        }
        blinkPhase = 1 - blinkPhase;
    }

    /** Animates the closing wipe, caption and sprite of the won (1) or lost (0) screen. */
    private void drawWipe(Graphics g, int ticks, int wipeType) {
        int barH = 220 / 2;

        if (ticks < TextIds.wipeTiming[wipeType][0]) {
            // The bars close from top and bottom over wipeTiming[0] ticks. For example, 11
            // ticks give 10 px per tick into the 110 px half height.
            int slice = barH / TextIds.wipeTiming[wipeType][0];
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, slice * ticks);
            g.setColor(0);
            g.drawLine(0, slice * ticks, 176, slice * ticks);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 220 - slice * ticks, 176, 220);
            g.setColor(0);
            g.drawLine(0, 220 - slice * ticks, 176, 220 - slice * ticks);
        }
        if (ticks >= TextIds.wipeTiming[wipeType][0]) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 220);
            g.setColor(0);
            g.drawLine(0, barH, 176, barH);
        }

        if (ticks > TextIds.wipeTiming[wipeType][2] - 10
            && ticks < TextIds.wipeTiming[wipeType][2]) {
            // The caption darkens over the 10 ticks before wipeTiming[2]: with 9 ticks left it
            // is gray 225, with 1 tick left gray 25, then black.
            int fade = (TextIds.wipeTiming[wipeType][2] - ticks) * 25;
            g.setColor(fade, fade, fade);
            g.drawString(TextIds.wipeCaptions[wipeType], 88, 30, 17);
        }
        if (ticks >= TextIds.wipeTiming[wipeType][2]) {
            g.setColor(0x000000);
            g.drawString(TextIds.wipeCaptions[wipeType], 88, 30, 17);
        }

        if (wipeType == 1) {
            if (ticks > TextIds.wipeTiming[wipeType][1]
                && ticks < TextIds.wipeTiming[wipeType][1] + 10) {
                // On the won screen, frame 0 moves 10 px right per tick for 9 ticks from x -20,
                // then frame 1 rests at x 70.
                SpriteCanvas.drawImageFrame(g, pingImage, 0, wonSpriteX, barH - 20, TextIds.cloudFrames[0]);
                wonSpriteX += 10;
            }
            if (ticks >= TextIds.wipeTiming[wipeType][1] + 10) {
                SpriteCanvas.drawImageFrame(g, pingImage, 1, wonSpriteX, barH - 20, TextIds.cloudFrames[0]);
            }
        }

        if (wipeType == 0) {
            if (ticks > TextIds.wipeTiming[wipeType][1]
                && ticks < TextIds.wipeTiming[wipeType][1] + 37) {
                // On the lost screen, frames 2-5 cycle while the sprite moves 3 px left per tick
                // for 36 ticks from x 176, then frame 1 rests at x 68.
                SpriteCanvas.drawImageFrame(g, pingImage, lostFrame++ + 2, lostSpriteX, barH - 20, TextIds.cloudFrames[0]);
                lostSpriteX -= 3;
            }
            if (ticks >= TextIds.wipeTiming[wipeType][1] + 37) {
                SpriteCanvas.drawImageFrame(g, pingImage, 1, lostSpriteX, barH - 20, TextIds.cloudFrames[0]);
            }
        }

        if (ticks >= TextIds.wipeTiming[wipeType][3] && blinkOn == 0) {
            screen.drawText(g, TextIds.menuHint, 37, 210, 1);
        }

        // The hint toggles every five frames.
        if (blinkCounter++ > 3) {
            blinkOn = 1 - blinkOn;
            blinkCounter = 0;
        }
        if (lostFrame > 3) {
            lostFrame = 0;
        }
        if (bannerPos > TextIds.wipeTiming[wipeType][3]) {
            busy = false;
        }
    }

    /** Counts wrapped text lines for the overlay text using character widths. */
    public int countLines(byte[] text) {
        int lines = 1;
        int lineW = 0;

        // Bytes 0 and 1 are a header; drawText uses byte 1 as an x offset. Bytes of 79 or more
        // separate words. A word that would pass 111 px starts a new line; otherwise the separator
        // adds 3 px. drawText must follow the same rules so that line numbers agree.
        for (int i = 2; i < text.length; i++) {
            if (text[i] >= 79) {
                int wordW = 0;
                int j = i + 1;
                while (j < text.length) {
                    wordW += GameScreen.charWidths[text[j]];
                    if (text[j] == 79) {
                        break;
                    }
                    j++;
                }
                if (wordW + lineW > 111) {
                    lineW = 0;
                    lines++;
                } else {
                    lineW += 3;
                }
            } else {
                lineW += GameScreen.charWidths[text[i]] + 1;
            }
        }
        return lines;
    }

    /** Returns a cached one-line image for scrolling overlay text. */
    public Image getTextImage(Graphics g, byte[] text, int charSet, int line) {
        // Relies on textWidth from the measuring drawText call made just before. Each line is
        // rendered once and reused until drawStory drops it.
        Image img = textCache[line];
        if (img == null) {
            img = Image.createImage(textWidth, 7);
            g = img.getGraphics();
            g.setColor(0x000000);
            g.fillRect(0, 0, textWidth, 7);
            drawText(g, text, 0, 0, charSet, line);
            textCache[line] = img;
        }
        return img;
    }

    /**
     * Draws one wrapped line of packed text at (baseX,baseY); outColor selects
     * the font row (negative only measures the width), wrapLine picks the line.
     */
    public void drawText(Graphics g, byte[] text, int baseX, int baseY,
            int outColor, int wrapLine) {
        short[] glyphFrame = {0, 0, 7, 7};
        int drawX = 0;
        int line = 0;

        for (int i = 2; i < text.length; i++) {
            if (text[i] >= 79) {
                int wordW = 0;
                int j = i + 1;
                while (j < text.length) {
                    wordW += GameScreen.charWidths[text[j]];
                    if (text[j] == 79) {
                        break;
                    }
                    j++;
                }
                if (wordW + drawX > 111) {
                    if (line == wrapLine) {
                        // In the measuring pass, this records the requested line's width when the
                        // next line break is reached.
                        textWidth = drawX;
                        return;
                    }
                    drawX = 0;
                    line++;
                } else {
                    drawX += 3;
                }
            } else {
                glyphFrame[0] = (short) GameScreen.charOffsets[text[i]];
                glyphFrame[2] = GameScreen.charWidths[text[i]];
                // Each font row is 7 px tall, one row per color.
                glyphFrame[1] = (short) (outColor * 7);
                // Glyphs are drawn only on the requested line and only when outColor is not
                // negative; a negative outColor just measures.
                if (wrapLine == line && outColor > -1) {
                    SpriteCanvas.drawImage(g, GameScreen.fontImage,
                        baseX + drawX + text[1], baseY, glyphFrame);
                }
                drawX += glyphFrame[2] + 1;
            }
        }
        // The last line ends with the text, so its width is recorded here.
        textWidth = drawX;
    }

    /** Scrolls overlay text upward; returns to level select when the last line exits the top. */
    private void drawStory(Graphics g, int overlayId) {
        if (textCache == null) {
            // Holds one image per wrapped line, so overlay text must wrap to at most 50 lines.
            textCache = new Image[50];
        }
        fillScreen(g, 0);

        int lines = countLines(TextIds.overlayText[overlayId]);
        for (int y = 0; y < lines; y++) {
            // Lines between -10 and 220 are drawn, and lines outside that range drop their cached
            // image. listY starts at 220 and moves by scrollSpeed each frame: -1 normally, -6
            // while a key is held.
            int screenY = y * 8 + listY;
            if (screenY > -10 && screenY < 220) {
                drawText(g, TextIds.overlayText[overlayId], 2, 2, -1, y);
                g.drawImage(getTextImage(g, TextIds.overlayText[overlayId], 2, y),
                    (176 - textWidth) / 2, screenY, 0);
            } else {
                textCache[y] = null;
            }
        }

        listY += scrollSpeed;
        // The overlay ends once the last line is past the top. With 10 lines, that is when listY
        // drops below -80.
        if (listY < -lines * 8) {
            textCache = null;
            // Returns to level select with its backdrop reloaded.
            loadImages(1);
            overlayMode = -1;
            gameState = MODE_LEVEL_SELECT;
        }
    }
}
