package bg.puzzle;

import javax.microedition.lcdui.Image;

import game.GameScreen;
import game.Phone;

/** Test helper: drives the puzzle from the menu and sets its board. */
final class Board {
    static final int MODE_LEVEL_SELECT = 1, MODE_BOARD = 2, MODE_WON = 3, MODE_END = 5, MODE_LOSE = 6;
    static final byte EMPTY = 0, GEM = 1, CLEARED = 2, DOUBLE = 3;

    /** Play on the menu's screen 0; the puzzle once it shows. */
    static PuzzleScreen play() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Phone.shown() instanceof PuzzleScreen);
        return (PuzzleScreen) Phone.shown();
    }

    /** Holds a key through the story up to level select. */
    static void skipStory(PuzzleScreen p) throws Exception {
        Phone.hold(Phone.FIRE);
        Phone.waitFor(p, "overlayMode", -1);
        Phone.release(Phone.FIRE);
    }

    /** Fire on level select; returns once the timer is full and the board has settled. */
    static void startLevel(PuzzleScreen p) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> (Byte) Phone.get(p, "gameState") == MODE_BOARD
            && ((bg.engine.RenderLoop) Phone.get(p, "countdown")).isRunning()
            && (Short) Phone.get(PuzzleScreen.class, "queueSize") == 0);
    }

    static byte[][] types(PuzzleScreen p) throws Exception {
        return (byte[][]) Phone.get(p, "gemType");
    }

    static byte[][] states(PuzzleScreen p) throws Exception {
        return (byte[][]) Phone.get(p, "gemState");
    }

    /** Colors every cell so that no two neighbours match: (row + 2 col) % 5 + 1, +8 in a double cell. */
    static void pattern(PuzzleScreen p) throws Exception {
        byte[][] t = types(p), s = states(p);
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 8; c++) {
                s[r][c] = (byte) (t[r][c] == EMPTY ? 0 : (r + 2 * c) % 5 + 1 + (t[r][c] == DOUBLE ? 8 : 0));
            }
        }
    }

    /**
     * Clears every cell but lets the cursor's gem (3,3) swapped right make a line in row 3: the
     * swap that wins the level.
     */
    static void lastLine(PuzzleScreen p) throws Exception {
        Phone.onUi(() -> {
            byte[][] t = types(p);
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 8; c++) {
                    if (t[r][c] != EMPTY) t[r][c] = CLEARED;
                }
            }
            pattern(p);
            byte[][] s = states(p);
            s[3][1] = s[3][2] = s[3][4] = (byte) (s[3][3] % 5 + 1);
            Phone.set(p, "needsRedraw", true);
        });
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }

    /** Steps the animation queue, cascades included, until it is empty. */
    static void runQueue(PuzzleScreen p) throws Throwable {
        Image img = Image.createImage(176, 220);
        for (int i = 0; i < 1000 && (Short) Phone.get(PuzzleScreen.class, "queueSize") != 0; i++) {
            Phone.call(p, "drawQueue", img.getGraphics());
        }
    }

    /** A puzzle screen that is not on show, so only the test steps it, on level index level. */
    static PuzzleScreen detached(int level) throws Throwable {
        GameScreen menu = Phone.bootToMenu(null);
        PuzzleScreen p = new PuzzleScreen(Phone.midlet, menu, new byte[] {0});
        p.random = new java.util.Random(1);
        Phone.set(p, "maxLevel", level + 1);
        Phone.call(p, "loadLevel", (byte) level);
        Phone.set(p, "gameState", (byte) MODE_BOARD);
        Phone.call(p, "loadImages", 2);
        return p;
    }
}
