/*
 * Checks the puzzle's rules on boards that only the test steps. Board.detached loads a level into
 * a PuzzleScreen that is never shown, and Board.pattern colours it so that no line exists. Tests
 * then edit gemType and gemState directly and call the screen's private methods by name through
 * Phone. Board.runQueue plays the static animation queue to its end, so the board can be compared
 * after blasts, falls and refills. One test runs a RenderLoop on real time, and the last compares
 * the puzzle's text widths with the menu's.
 */
package bg.puzzle;

import static org.junit.Assert.*;

import org.junit.Test;

import bg.engine.RenderLoop;
import game.GameScreen;
import game.Phone;

public class PuzzleRulesTest {

    @Test
    public void levelScriptsGiveCellTypesAndTheCursor() throws Throwable {
        // Level 3 is used because script value 2 in row 2 loads as DOUBLE (3), and its cursor cell
        // (script 3) loads as a plain GEM at row 3, column 3.
        PuzzleScreen p = Board.detached(3);
        // level 3, row 2 reads 0 1 2 2 2 2 1 0, row 3 has the cursor at column 3
        byte[] row2 = {Board.EMPTY, Board.GEM, Board.DOUBLE, Board.DOUBLE, Board.DOUBLE, Board.DOUBLE, Board.GEM,
            Board.EMPTY};
        assertArrayEquals(row2, Board.types(p)[2]);
        assertEquals(Board.GEM, Board.types(p)[3][3]);
        assertEquals(3, Phone.get(p, "cursorCol"));
        assertEquals(3, Phone.get(p, "cursorRow"));
        for (int level = 0; level < TextIds.levelScripts.length; level++) {
            byte[] script = TextIds.levelScripts[level];
            int cursors = 0;
            for (byte b : script) {
                // b >> 4 gives the high nibble only because every script byte is below 0x80. A
                // nibble of 3 is a cursor cell, and the assert below keeps each nibble within 0-3.
                cursors += ((b >> 4) == 3 ? 1 : 0) + ((b & 15) == 3 ? 1 : 0);
                assertTrue((b >> 4) <= 3 && (b & 15) <= 3);
            }
            // 28 bytes are 7 rows of four bytes, two cells a byte, and each level must hold
            // exactly one cursor cell.
            assertEquals(28, script.length);
            assertEquals(1, cursors);
            // the cursor can reach every cell of the board
            Phone.call(p, "loadLevel", (byte) level);
            byte[][] t = Board.types(p);
            boolean[][] reached = new boolean[7][8];
            // Types and cursor are read after each loadLevel. The loop below demands reached
            // exactly where the cell is not EMPTY, so no group of cells is cut off from the cursor
            // and no hole is entered.
            reach(t, reached, (Integer) Phone.get(p, "cursorRow"), (Integer) Phone.get(p, "cursorCol"));
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 8; c++) assertEquals("level " + level, t[r][c] != Board.EMPTY, reached[r][c]);
            }
        }
    }

    /**
     * Depth-first fill over the four neighbours. It stops outside the 7 by 8 grid, on EMPTY cells
     * and on cells already marked, so each cell is visited once and the recursion never goes
     * deeper than 56 calls.
     */
    private static void reach(byte[][] t, boolean[][] reached, int r, int c) {
        if (r < 0 || r > 6 || c < 0 || c > 7 || t[r][c] == Board.EMPTY || reached[r][c]) return;
        reached[r][c] = true;
        reach(t, reached, r - 1, c);
        reach(t, reached, r + 1, c);
        reach(t, reached, r, c - 1);
        reach(t, reached, r, c + 1);
    }

    @Test
    public void threeOfAColorInARowOrColumnMakeALine() throws Throwable {
        PuzzleScreen p = Board.detached(2);
        Board.pattern(p);
        byte[][] s = Board.states(p);
        // The pattern's (r + 2c) % 5 + 1 makes row neighbours differ by 2 and column neighbours by
        // 1 modulo 5, so no cell starts in a line. isInLine takes the column first.
        assertFalse((Boolean) Phone.call(p, "isInLine", 3, 3));
        // Copying colour 5 of (3,3) into columns 2 and 4 makes a three. Column 5 keeps (3 + 10) %
        // 5 + 1 = 4, so it stays out.
        s[3][2] = s[3][4] = s[3][3];
        for (int c = 2; c <= 4; c++) assertTrue((Boolean) Phone.call(p, "isInLine", c, 3));
        assertFalse((Boolean) Phone.call(p, "isInLine", 5, 3));
        Board.pattern(p);
        // the double-cell bit does not change a gem's color
        s[1][5] = (byte) (s[3][5] + 8);
        // Column 5 now holds colour 4 in rows 1-3, row 1 as 12. All three count as one line, while
        // row 4 keeps colour 5.
        s[2][5] = s[3][5];
        for (int r = 1; r <= 3; r++) assertTrue((Boolean) Phone.call(p, "isInLine", 5, r));
        assertFalse((Boolean) Phone.call(p, "isInLine", 5, 4));
    }

    @Test
    public void aLineBlastsThenGemsFallKeepingTheirCellsBitAndNewOnesDropIn() throws Throwable {
        PuzzleScreen p = Board.detached(3);
        Board.pattern(p);
        byte[][] t = Board.types(p), s = Board.states(p);
        // column 2: a double cell at row 2 over the line in row 3, a plain gem above it
        int doubled = s[2][2], plain = s[1][2];
        // In level 3, (2,2) is a double cell holding (2 + 4) % 5 + 1 + 8 = 10, and (1,2) holds a
        // plain 1. Giving (3,1) and (3,3) the colour 3 of (3,2) puts a line right under the double
        // cell.
        s[3][1] = s[3][3] = s[3][2];
        Phone.call(p, "resolveMatches");
        Board.runQueue(p);
        for (int c = 1; c <= 3; c++) assertEquals(Board.CLEARED, t[3][c]);
        // The gem that was 10 lands in row 3 as 2, and the 1 above it falls into the double cell
        // as 9. The +8 stays with the cell, not with the gem.
        assertEquals(doubled - 8, s[3][2]);
        assertEquals(Board.DOUBLE, t[2][2]);
        assertEquals(plain + 8, s[2][2]);
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 8; c++) {
                // After refills every cell holds a colour of 1-15, below the +16 moving flag, and
                // no cell is left in a line once the cascades end.
                assertEquals(t[r][c] != Board.EMPTY, s[r][c] > 0 && s[r][c] < 16);
                assertFalse(t[r][c] != Board.EMPTY && (Boolean) Phone.call(p, "isInLine", c, r));
            }
        }
        // the landed gem's first match takes its bit and leaves it standing
        s[3][2] = s[4][2] = (byte) plain;
        // Column 2 now reads 1 in rows 2-4. Only the double cell's drop to GEM and colour 1 is
        // checked, and runQueue then settles whatever the pass queued.
        Phone.call(p, "resolveMatches");
        assertEquals(Board.GEM, t[2][2]);
        assertEquals(plain, s[2][2]);
        Board.runQueue(p);
    }

    @Test
    public void aDoubleCellNeedsTwoMatches() throws Throwable {
        PuzzleScreen p = Board.detached(3);
        Board.pattern(p);
        byte[][] t = Board.types(p), s = Board.states(p);
        // 9 is colour 1 with the double bit, set on three double cells of level 3. The first pass
        // gives matchCount 6, queues nothing and leaves plain 1s that still form a line. So the
        // second pass queues one blast for each gem.
        s[2][2] = s[2][3] = s[2][4] = 9;
        Phone.call(p, "resolveMatches");
        assertEquals(6, Phone.get(p, "matchCount"));
        assertEquals(0, (short) (Short) Phone.get(PuzzleScreen.class, "queueSize"));
        for (int c = 2; c <= 4; c++) {
            assertEquals(Board.GEM, t[2][c]);
            assertEquals(1, s[2][c]);
        }
        Phone.call(p, "resolveMatches");
        assertEquals(3, (short) (Short) Phone.get(PuzzleScreen.class, "queueSize"));
        Board.runQueue(p);
        for (int c = 2; c <= 4; c++) assertEquals(Board.CLEARED, t[2][c]);
    }

    @Test
    public void theCursorStepsOnlyOntoCellsAndNeverWraps() throws Throwable {
        // level 7: the cursor starts at row 3, column 1, beside a hole
        PuzzleScreen p = Board.detached(7);
        // In these calls 1 steps left, 2 right and 4 down. Right from column 1 meets the hole at
        // column 2 and stays put. Two lefts stop at column 0 without wrapping, and four downs from
        // row 3 stop at row 6.
        Phone.call(p, "moveCursor", 2);
        assertEquals(1, Phone.get(p, "cursorCol"));
        Phone.call(p, "moveCursor", 1);
        Phone.call(p, "moveCursor", 1);
        assertEquals(0, Phone.get(p, "cursorCol"));
        for (int i = 0; i < 4; i++) Phone.call(p, "moveCursor", 4);
        assertEquals(6, Phone.get(p, "cursorRow"));
    }

    @Test
    public void aSwapWithoutALineGoesOutAndBack() throws Throwable {
        PuzzleScreen p = Board.detached(0);
        Board.pattern(p);
        byte[][] s = Board.states(p);
        byte[] row = s[3].clone();
        // 5 acts as fire. After 2 moves the cursor right, the second 5 swaps (3,3) with (3,4), and
        // both show +16 while they move.
        Phone.call(p, "moveCursor", 5);
        Phone.call(p, "moveCursor", 2);
        Phone.call(p, "moveCursor", 5);
        assertEquals(row[3] + 16, s[3][3]);
        assertEquals(row[4] + 16, s[3][4]);
        short[] swap = ((short[][]) Phone.get(PuzzleScreen.class, "actionQueue"))[0];
        assertEquals(1, swap[8]);
        // With the pattern the swap makes no line, so once the queue runs out row 3 is back as
        // copied and (3,3) is not cleared.
        Board.runQueue(p);
        assertArrayEquals(row, s[3]);
        assertEquals(Board.GEM, Board.types(p)[3][3]);
    }

    @Test
    public void theCountdownRunsOnlyWhileResumed() throws Throwable {
        PuzzleScreen p = Board.detached(0);
        // The loop starts paused: after 150 ms the 1000 ms are untouched. The 200 ms after resume
        // must cost between 100 and 500 ms, a wide margin for scheduling.
        RenderLoop loop = new RenderLoop(p, 10);
        loop.setTimeLeft(1000);
        loop.start();
        Thread.sleep(150);
        assertEquals(1000, loop.getTimeLeft());
        loop.resume();
        Thread.sleep(200);
        int left = loop.getTimeLeft();
        assertTrue(left < 900 && left > 500);
        // The 50 ms wait lets the pause take hold before the read. 300 ms paused and then 30 ms
        // resumed must cost under 100 ms, so paused time is not counted.
        loop.pause();
        Thread.sleep(50);
        left = loop.getTimeLeft();
        Thread.sleep(300);
        loop.resume();
        Thread.sleep(30);
        assertTrue(loop.getTimeLeft() > left - 100);
        // Set to 50 ms while running, the time runs out within 200 ms and reads -1, not a negative
        // remainder.
        loop.setTimeLeft(50);
        Thread.sleep(200);
        assertEquals(-1, loop.getTimeLeft());
        loop.stop();
    }

    @Test
    public void storiesWrapAt111PixelsAndEveryLineIsMeasured() throws Throwable {
        PuzzleScreen p = Board.detached(0);
        // Every story must split into 2 to 50 lines.
        for (byte[] story : TextIds.overlayText) {
            int lines = p.countLines(story);
            assertTrue(lines >= 2 && lines <= 50);
        }
        // sixteen 6 px glyphs (112 px), then a word of one: two lines, 112 and 7 px
        byte[] two = new byte[2 + 16 + 2];
        two[18] = 79;
        assertEquals(2, p.countLines(two));
        // With a null Graphics drawText only measures. Its last argument picks the line whose
        // width goes to textWidth.
        p.drawText(null, two, 0, 0, -1, 0);
        assertEquals(112, Phone.get(p, "textWidth"));
        p.drawText(null, two, 0, 0, -1, 1);
        assertEquals(7, Phone.get(p, "textWidth"));

        GameScreen menu = (GameScreen) Phone.shown();
        // Both screens must measure the same hint alike. With the cache emptied first, the image
        // getTextImage builds is exactly that wide.
        menu.drawText(null, TextIds.menuHint, 0, 0, -1);
        p.drawText(null, TextIds.menuHint, 0, 0, -1, 0);
        assertEquals(menu.lastTextWidth, Phone.get(p, "textWidth"));
        Phone.set(p, "textCache", new javax.microedition.lcdui.Image[50]);
        assertEquals(menu.lastTextWidth, p.getTextImage(null, TextIds.menuHint, 2, 0).getWidth());
    }
}
