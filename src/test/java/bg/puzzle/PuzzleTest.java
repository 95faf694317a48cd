/*
 * Plays the puzzle end to end from the menu. Each test boots with a save record of two sound flags
 * and a level byte (null for a new phone), presses keys through Phone and waits on private fields
 * read by name. Board's helpers start levels, set up a winning swap and skip stories, and pixel
 * reads check rendered images. Together the tests follow the path from story to level select, a
 * board that fills and plays, winning or losing, the end, and flags and progress kept across a
 * restart.
 */
package bg.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import bg.engine.RenderLoop;
import game.GameScreen;
import game.Phone;

public class PuzzleTest {

    /**
     * getRGB returns ARGB, and the mask drops alpha so colours compare as 0xRRGGBB.
     */
    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    private static int state(PuzzleScreen p) throws Exception {
        return (Byte) Phone.get(p, "gameState");
    }

    private static RenderLoop countdown(PuzzleScreen p) throws Exception {
        return (RenderLoop) Phone.get(p, "countdown");
    }

    /**
     * A settled board must give false. Empty cells are skipped because they hold state 0.
     */
    private static boolean anyLine(PuzzleScreen p) throws Throwable {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 8; c++) {
                if (Board.types(p)[r][c] != Board.EMPTY && (Boolean) Phone.call(p, "isInLine", c, r)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void j8_aNewGameScrollsStoryZeroFasterWhileAKeyIsHeld() throws Exception {
        Phone.bootToMenu(null);
        PuzzleScreen p = Board.play();
        // With no record the game opens on story 0. scrollSpeed is -1, or -6 while FIRE is held.
        assertEquals(0, Phone.get(p, "overlayMode"));
        Phone.hold(Phone.FIRE);
        assertEquals(-6, Phone.get(p, "scrollSpeed"));
        Phone.release(Phone.FIRE);
        assertEquals(-1, Phone.get(p, "scrollSpeed"));
        Board.skipStory(p);
        assertEquals(Board.MODE_LEVEL_SELECT, state(p));
    }

    @Test
    public void j9_levelSelectShowsTheWorldsBoxesAndFireStartsTheLevel() throws Throwable {
        Phone.bootToMenu(new byte[] {1, 0, 2});
        PuzzleScreen p = Board.play();
        // A saved level 2 skips the story and preselects level 2.
        assertEquals(-1, Phone.get(p, "overlayMode"));
        assertEquals(2, Phone.get(p, "selectedLevel"));
        Image img = Image.createImage(176, 220);
        Phone.onUi(() -> {
            // blinkPhase is fixed so the drawing does not depend on when it is taken. New mutable
            // images start white, so untouched pixels read 0xffffff.
            Phone.set(p, "blinkPhase", 1);
            Phone.call(p, "drawLevelSelect", img.getGraphics());
        });
        assertEquals(0x006000, pixel(img, 5, 5));
        // The boxes sit 30 px apart from x 20 on row 214. For this save the first three read red
        // and the last two white.
        int[] boxes = {0xff0000, 0xff0000, 0xff0000, 0xffffff, 0xffffff};
        for (int i = 0; i < 5; i++) {
            assertEquals("box " + i, boxes[i], pixel(img, 20 + 30 * i, 214));
        }
        Board.startLevel(p);
        // Starting the selected level sets maxLevel to its index plus one, here 3, and copies
        // level 2's script into levelData.
        assertEquals(3, Phone.get(p, "maxLevel"));
        assertArrayEquals(TextIds.levelScripts[2], (byte[]) Phone.get(p, "levelData"));
    }

    @Test
    public void j10_aLevelFillsPlaysSwapsAndBlasts() throws Throwable {
        Phone.bootToMenu(new byte[] {1, 0, 1});
        PuzzleScreen p = Board.play();
        Board.startLevel(p);
        int full = countdown(p).getTimeLeft();
        // The countdown starts from levelTime[1], 135000 ms. The 10 s margin allows for time spent
        // before the read.
        assertTrue(full <= TextIds.levelTime[1] && full > TextIds.levelTime[1] - 10000);
        byte[][] t = Board.types(p), s = Board.states(p);
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 8; c++) {
                // A filled board has a colour 1-15 on each cell, none flagged +16, and state 0 in
                // the empty cells.
                assertEquals(t[r][c] != Board.EMPTY, s[r][c] > 0 && s[r][c] < 16);
            }
        }
        assertFalse(anyLine(p));

        // level 1: columns 1-6, row 0 only 2-5; the cursor stops at the board's edge
        for (int i = 0; i < 4; i++) Phone.press(Phone.LEFT);
        // From (3,3), four lefts stop at column 1. Four ups from there stop at row 1 because row 0
        // is empty in column 1. Two rights and two downs bring the cursor back to (3,3).
        assertEquals(1, Phone.get(p, "cursorCol"));
        for (int i = 0; i < 4; i++) Phone.press(Phone.UP);
        assertEquals(1, Phone.get(p, "cursorRow"));
        for (int i = 0; i < 2; i++) Phone.press(Phone.RIGHT);
        for (int i = 0; i < 2; i++) Phone.press(Phone.DOWN);

        // a swap that makes no line goes out and back
        Phone.onUi(() -> Board.pattern(p));
        // The pattern is set before the snapshot, so swapping (3,3) with (3,4) makes no line and
        // the queue undoes it.
        byte[][] before = new byte[7][];
        for (int r = 0; r < 7; r++) before[r] = s[r].clone();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The queue is read right after the presses, so the swap must already be queued. The wait
        // then lets it run out.
        assertTrue((Short) Phone.get(PuzzleScreen.class, "queueSize") > 0);
        Phone.waitUntil(() -> (Short) Phone.get(PuzzleScreen.class, "queueSize") == 0);
        for (int r = 0; r < 7; r++) assertArrayEquals(before[r], s[r]);

        // a swap that makes a line blasts it, and the board fills again
        Phone.press(Phone.LEFT);
        // The swap left the cursor on column 4, and LEFT brought it back to (3,3). Columns 1, 2
        // and 4 get s[3][3] % 5 + 1, a colour other than that of (3,3). Swapping (3,3) and (3,4)
        // then brings it into column 3, lining up columns 1-3.
        Phone.onUi(() -> s[3][1] = s[3][2] = s[3][4] = (byte) (s[3][3] % 5 + 1));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> t[3][1] == Board.CLEARED && t[3][2] == Board.CLEARED && t[3][3] == Board.CLEARED
            && (Short) Phone.get(PuzzleScreen.class, "queueSize") == 0);
        // All six cells of row 3 are filled again, and the clock ran during play.
        for (int c = 1; c < 7; c++) assertTrue(s[3][c] > 0 && s[3][c] < 16);
        assertTrue(countdown(p).getTimeLeft() < full);
    }

    @Test
    public void j11_backToLevelSelectAndFireResumesTheSameBoard() throws Exception {
        Phone.bootToMenu(new byte[] {1, 0, 1});
        PuzzleScreen p = Board.play();
        Board.startLevel(p);
        byte[][] s = Board.states(p);
        byte[][] before = new byte[7][];
        for (int r = 0; r < 7; r++) before[r] = s[r].clone();
        // SOFT_RIGHT leaves the board for level select and stops the countdown. FIRE resumes level
        // 1, so maxLevel stays 2 and every row matches the snapshot.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Board.MODE_LEVEL_SELECT, state(p));
        assertFalse(countdown(p).isRunning());
        Phone.press(Phone.FIRE);
        assertEquals(Board.MODE_BOARD, state(p));
        assertTrue(countdown(p).isRunning());
        assertEquals(2, Phone.get(p, "maxLevel"));
        for (int r = 0; r < 7; r++) assertArrayEquals(before[r], Board.states(p)[r]);
    }

    @Test
    public void j12_aClearedBoardWinsAndLeadsOnWithStoryOneAfterLevelFive() throws Exception {
        // A save at level 4 starts level 4. Winning it advances currentLevel to 5 and saves 5 as
        // the record's level byte.
        Phone.bootToMenu(new byte[] {1, 0, 4});
        PuzzleScreen p = Board.play();
        Board.startLevel(p);
        Board.lastLine(p);
        Phone.waitFor(p, "gameState", Board.MODE_WON);
        assertEquals(5, TextIds.currentLevel);
        assertArrayEquals(new byte[] {5}, (byte[]) Phone.get(GameScreen.class, "savedData"));
        // FIRE waits until bannerPos passes the won screen's hint tick, 25. Having reached level
        // 5, it opens story 1 and then level select on 5.
        Phone.waitUntil(() -> (Integer) Phone.get(p, "bannerPos") > TextIds.wipeTiming[1][3]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(p, "overlayMode"));
        Board.skipStory(p);
        assertEquals(Board.MODE_LEVEL_SELECT, state(p));
        assertEquals(5, Phone.get(p, "selectedLevel"));
    }

    @Test
    public void j13_timeUpLosesAndFireRetriesTheSameLevel() throws Exception {
        // level 5 plays story 1 when reached, not again on a retry
        Phone.bootToMenu(new byte[] {1, 0, 5});
        PuzzleScreen p = Board.play();
        Board.startLevel(p);
        // With 300 ms left the level runs out quickly. After the lost screen's hint tick, 50, FIRE
        // goes to level select on the same level with currentLevel unchanged, and starting again
        // gives maxLevel 6.
        Phone.onUi(() -> countdown(p).setTimeLeft(300));
        Phone.waitFor(p, "gameState", Board.MODE_LOSE);
        Phone.waitUntil(() -> (Integer) Phone.get(p, "bannerPos") > TextIds.wipeTiming[0][3]);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.get(p, "overlayMode"));
        assertEquals(Board.MODE_LEVEL_SELECT, state(p));
        assertEquals(5, Phone.get(p, "selectedLevel"));
        assertEquals(5, TextIds.currentLevel);
        Board.startLevel(p);
        assertEquals(6, Phone.get(p, "maxLevel"));
    }

    @Test
    public void j14_theLastLevelShowsTheEndAndFireStartsANewGame() throws Exception {
        // Winning level 14 leads to MODE_END. FIRE returns to the menu, and the record keeps only
        // the two flags, so the next play opens story 0 on level 0.
        GameScreen menu = Phone.bootToMenu(new byte[] {1, 0, 14});
        PuzzleScreen p = Board.play();
        Board.startLevel(p);
        Board.lastLine(p);
        Phone.waitFor(p, "gameState", Board.MODE_END);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Phone.shown() == menu);
        assertArrayEquals(new byte[] {1, 0}, Phone.record());
        PuzzleScreen next = Board.play();
        assertEquals(0, Phone.get(next, "overlayMode"));
        assertEquals(0, Phone.get(next, "selectedLevel"));
    }

    @Test
    public void j15_progressAndSoundFlagsSurviveARestart() throws Exception {
        GameScreen menu = Phone.bootToMenu(null);
        // RIGHT, FIRE and LEFT on the menu, each slide awaited, change the sound flags. After the
        // restart they read {0, 0} instead of a new phone's {1, 0}.
        Phone.press(Phone.RIGHT);
        Phone.waitUntil(() -> !(Boolean) Phone.get(menu, "animating"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.waitUntil(() -> !(Boolean) Phone.get(menu, "animating"));
        PuzzleScreen p = Board.play();
        // A new game skipped to level 0 and won saves level 1. FIRE past the won screen and
        // SOFT_RIGHT on level select return to the menu.
        Board.skipStory(p);
        Board.startLevel(p);
        Board.lastLine(p);
        Phone.waitFor(p, "gameState", Board.MODE_WON);
        Phone.waitUntil(() -> (Integer) Phone.get(p, "bannerPos") > TextIds.wipeTiming[1][3]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> Phone.shown() == menu);

        // Once the restarted menu leaves mode 3, SOFT_RIGHT and play resume on level select at
        // level 1 with no story.
        Phone.restart();
        assertArrayEquals(new int[] {0, 0}, GameScreen.soundFlags);
        GameScreen again = (GameScreen) Phone.shown();
        Phone.waitUntil(() -> (Integer) Phone.get(again, "mode") != 3);
        Phone.press(Phone.SOFT_RIGHT);
        PuzzleScreen resumed = Board.play();
        assertEquals(-1, Phone.get(resumed, "overlayMode"));
        assertEquals(1, Phone.get(resumed, "selectedLevel"));
        assertEquals(Board.MODE_LEVEL_SELECT, state(resumed));
    }

    @Test
    public void j16_drawNumberAndStackedBarsDrawWhatTheySay() throws Exception {
        Phone.bootToMenu(null);
        PuzzleScreen p = Board.play();
        Image img = Image.createImage(176, 220);
        // Glyphs are 3 px wide at a 4 px pitch. So on row 52 "3/15" covers x 88-90, 92-94, 96-98
        // and 100-102 in 0x006000, and the rest stays white.
        p.drawNumber(img.getGraphics(), 100, 50, 3, 15);
        // "3/15": four 3 px glyphs of the backdrop at a 4 px pitch, right edge at x 100
        for (int x = 80; x < 106; x++) {
            boolean glyph = x >= 88 && x <= 102 && (x - 88) % 4 < 3;
            assertEquals("x " + x, glyph ? 0x006000 : 0xffffff, pixel(img, x, 52));
        }

        Image merge = Image.createImage(176, 220), block = Image.createImage(176, 220);
        Graphics g = block.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 176, 220);
        Image out = Image.createImage(176, 220);
        // Lane tops are at 16 + 44 times the lane. The last red row is top + shown - 1 and the row
        // below it is white, and the call returns true at step 10.
        assertTrue(p.drawStackedBars(out.getGraphics(), merge, block, 10, 4));
        // lanes of 44 rows show 9, 8, 7 and 6 rows
        int[] shown = {9, 8, 7, 6};
        for (int lane = 0; lane < 4; lane++) {
            int top = 16 + lane * 44;
            assertEquals(0xff0000, pixel(out, 30, top + shown[lane] - 1));
            assertEquals(0xffffff, pixel(out, 30, top + shown[lane]));
        }
        Image whole = Image.createImage(176, 220);
        // At step 49 the call returns false, and the block shows at y 200, below the lanes' end at
        // y 192.
        assertFalse(p.drawStackedBars(whole.getGraphics(), merge, block, 49, 4));
        assertEquals(0xff0000, pixel(whole, 30, 200));
    }
}
