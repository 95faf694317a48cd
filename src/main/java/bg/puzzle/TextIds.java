package bg.puzzle;

/**
 * The puzzle's data: level scripts and times, the frames cut from the gem sheets, the HUD and
 * the won/lost sprite strip, the won/lost timings and the texts. Texts are glyph indices of the
 * bitmap font: byte 0 unused, byte 1 an x offset, 79 a word break; glyphs 0-25 are A-Z, 26-35
 * 0-9, then . , ! ? - : ' /.
 */
public class TextIds {

    /** First of the 15 daily texts in /m.d. */
    public static final int DAILY_TEXTS = 40;

    /** First of the 5 extra daily texts in /m.d. */
    public static final int DAILY_EXTRA_TEXTS = 55;

    /** Index of the next level to play; saved as the level byte. */
    public static byte currentLevel = 0;

    /**
     * Two cells a byte, four bytes a row of 8 columns, rows 0-6; the even column is the high
     * nibble. 0 no cell, 1 cell, 2 double cell, 3 the cell where the cursor starts.
     */
    public static final byte[][] levelScripts = {
        {0x00,0x11,0x11,0x00,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x13,0x11,0x10,
            0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x00,0x11,0x11,0x00},
        {0x00,0x11,0x11,0x00,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x13,0x11,0x10,
            0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10},
        {0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x13,0x11,0x10,
            0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10},
        {0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x22,0x22,0x10,  0x01,0x13,0x11,0x10,
            0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10,  0x01,0x11,0x11,0x10},
        {0x00,0x12,0x21,0x00,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x13,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x00,0x11,0x11,0x00},
        {0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x12,0x21,0x11,  0x11,0x13,0x21,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x11,0x11,0x22,  0x22,0x11,0x11,0x22,  0x11,0x11,0x11,0x11,  0x11,0x13,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x12,0x21,0x12,0x21,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x13,0x01,0x10,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x11,0x11,0x22,  0x11,0x11,0x11,0x11,  0x11,0x13,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x11,0x11,0x11,0x11,  0x22,0x22,0x22,0x22,  0x11,0x13,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x11,0x22,0x22,0x11,  0x11,0x13,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x21,0x11,0x11,0x12,  0x21,0x13,0x11,0x12,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x22,0x23,0x11,0x11,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x22,0x11,0x11,0x22,  0x22,0x13,0x11,0x22,
            0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x21,0x13,0x11,0x12,
            0x21,0x11,0x11,0x12,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
        {0x22,0x22,0x22,0x22,  0x22,0x22,0x22,0x22,  0x22,0x11,0x11,0x22,  0x22,0x13,0x11,0x22,
            0x22,0x11,0x11,0x22,  0x11,0x11,0x11,0x11,  0x11,0x11,0x11,0x11},
    };

    /** Time of each level in ms. */
    public static final int[] levelTime = {
        130000, 135000, 135000, 135000, 170000, 185000, 210000, 205000,
        215000, 215000, 215000, 230000, 230000, 230000, 250000, 255000
    };

    /** The full timer bar in the gem sheet; [2] is its width. */
    public static final short[] timerFrame = {176, 110, 158, 8};

    /** The timer bar's frame in the gem sheet, drawn under the bar. */
    public static final short[] timerBarRect = {176, 100, 160, 10};

    /** Growth factors of the timer fill that opens a level, one a tick. */
    public static final int[] growSteps = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20};

    /** Fall speed of a dropping gem in px a tick, for queue ticks 0-4. */
    public static final short[] dropSpeeds = {4, 8, 12, 16, 20};

    /** The tile under each cell type 0-3 in the gem sheet. */
    public static final short[][] gemBase = {
        {176, 0, 20, 20}, {196, 0, 20, 20}, {216, 0, 20, 20}, {236, 0, 20, 20}
    };

    /** Gems by cell type and gem state: color 1-5, plus 8 in a double cell; row 0 also moving. */
    public static final short[][][] gemFrames = {
        {{176,20,20,20}, {196,20,20,20}, {216,20,20,20}, {236,20,20,20}, {256,20,20,20},
            {276,20,20,20}, {296,20,20,20}, {316,20,20,20}, {336,20,20,20}, {356,20,20,20},
            {376,20,20,20}, {396,20,20,20}, {416,20,20,20}, {436,20,20,20}},
        {{176,40,20,20}, {196,40,20,20}, {216,40,20,20}, {236,40,20,20}, {256,40,20,20},
            {276,40,20,20}, {296,40,20,20}, {316,40,20,20}, {336,40,20,20}, {356,40,20,20},
            {376,40,20,20}, {396,40,20,20}, {416,40,20,20}, {436,40,20,20}},
        {{176,60,20,20}, {196,60,20,20}, {216,60,20,20}, {236,60,20,20}, {256,60,20,20},
            {276,60,20,20}, {296,60,20,20}, {316,60,20,20}, {336,60,20,20}, {356,60,20,20},
            {376,60,20,20}, {396,60,20,20}, {416,60,20,20}, {436,60,20,20}},
        {{176,80,20,20}, {196,80,20,20}, {216,80,20,20}, {236,80,20,20}, {256,80,20,20},
            {276,80,20,20}, {296,80,20,20}, {316,80,20,20}, {336,80,20,20}, {356,80,20,20},
            {376,80,20,20}, {396,80,20,20}, {416,80,20,20}, {436,80,20,20}},
    };

    /** The blast flash, ticks 0-3. */
    public static final short[][] flashFrames = {
        {256, 0, 20, 20}, {276, 0, 20, 20}, {296, 0, 20, 20}, {316, 0, 20, 20}
    };

    /** The board cursor, four frames. */
    public static final short[][] cursorFrames = {
        {336, 0, 20, 20}, {356, 0, 20, 20}, {376, 0, 20, 20}, {396, 0, 20, 20}
    };

    /** The back soft-key sign in /c.p. */
    public static final short[] softKeyFrame = {0, 0, 16, 16};

    /** The board's backdrop in the gem sheet of each world. */
    public static final short[][] backgroundFrames = {
        {0, 0, 176, 220}, {0, 0, 176, 220}, {0, 0, 176, 220}, {0, 0, 176, 220}
    };

    /** The level select backdrop in /1.p-/4.p. */
    public static final short[][] levelSelectFrame = {{0, 0, 176, 220}};

    /** The hint under the won, lost and end screens. */
    public static final byte[] menuHint = {0, 0, 15, 17, 4, 18, 18, 79, 5, 8, 17, 4};

    /**
     * Won/lost screen ticks, 0 lost, 1 won: bars closed, sprite start, caption black, hint
     * shown.
     */
    public static final int[][] wipeTiming = {
        {11, 12, 20, 50},
        {11, 12, 20, 25}
    };

    /** Captions of the lost and the won screen, in the phone's font. */
    public static final String[] wipeCaptions = {"TIME UP", "LEVEL CLEARED"};

    /** One frame of /ping.png; frames 0-5 stand side by side. */
    public static final short[][] cloudFrames = {{0, 0, 40, 40}};

    /** The stories: 0 a new game, 1 on reaching level 5, 2 on reaching level 10. */
    public static final byte[][] overlayText = {
        {0, 0, 11, 14, 13, 6, 79, 0, 6, 14, 79, 0, 79, 18, 19, 14, 17, 12, 79, 18, 2, 0, 19, 19, 4,
            17, 4, 3, 79, 19, 7, 4, 79, 5, 8, 21, 4, 79, 6, 4, 12, 18, 79, 14, 5, 79, 19, 7, 4, 79,
            21, 0, 11, 11, 4, 24, 36, 79, 12, 0, 19, 2, 7, 79, 19, 7, 17, 4, 4, 79, 6, 4, 12, 18,
            79, 8, 13, 79, 0, 79, 17, 14, 22, 79, 14, 17, 79, 2, 14, 11, 20, 12, 13, 79, 19, 14, 79,
            2, 11, 4, 0, 17, 79, 4, 21, 4, 17, 24, 79, 2, 4, 11, 11, 79, 14, 5, 79, 19, 7, 4, 79, 1,
            14, 0, 17, 3, 79, 1, 4, 5, 14, 17, 4, 79, 19, 7, 4, 79, 19, 8, 12, 4, 79, 17, 20, 13,
            18, 79, 14, 20, 19, 36, 79, 0, 79, 1, 17, 8, 6, 7, 19, 79, 2, 4, 11, 11, 79, 13, 4, 4,
            3, 18, 79, 19, 22, 14, 79, 12, 0, 19, 2, 7, 4, 18, 36},
        {0, 0, 19, 7, 4, 79, 21, 0, 11, 11, 4, 24, 79, 18, 7, 8, 13, 4, 18, 79, 0, 6, 0, 8, 13, 36,
            79, 19, 7, 4, 79, 17, 14, 0, 3, 79, 13, 14, 22, 79, 11, 4, 0, 3, 18, 79, 3, 14, 22, 13,
            79, 8, 13, 19, 14, 79, 19, 7, 4, 79, 3, 4, 4, 15, 79, 2, 0, 21, 4, 18, 37, 79, 22, 7, 4,
            17, 4, 79, 19, 7, 4, 79, 1, 14, 0, 17, 3, 18, 79, 6, 17, 14, 22, 79, 22, 8, 3, 4, 17,
            79, 0, 13, 3, 79, 19, 7, 4, 79, 19, 8, 12, 4, 79, 18, 7, 14, 17, 19, 4, 17, 36},
        {0, 0, 19, 7, 4, 79, 2, 0, 21, 4, 18, 79, 0, 17, 4, 79, 2, 11, 4, 0, 17, 36, 79, 14, 13, 11,
            24, 79, 19, 7, 4, 79, 12, 14, 20, 13, 19, 0, 8, 13, 79, 17, 4, 12, 0, 8, 13, 18, 41, 79,
            5, 8, 21, 4, 79, 11, 0, 18, 19, 79, 1, 14, 0, 17, 3, 18, 79, 18, 19, 0, 13, 3, 79, 1, 4,
            19, 22, 4, 4, 13, 79, 24, 14, 20, 79, 0, 13, 3, 79, 19, 7, 4, 79, 2, 17, 14, 22, 13, 79,
            14, 5, 79, 6, 4, 12, 18, 36},
    };
}
