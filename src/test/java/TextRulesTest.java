/*
 * Checks the text rules on a tiny charset and a font whose glyphs are all 5 pixels wide and 10
 * high and draw nothing, so every width in the tests follows from glyph counts. PackedText gives
 * each character of its string a 1-based code and packs four codes into an int; TextRenderer
 * measures, slices and wraps those packed arrays; GameCanvas.wrapIndex folds an index into a
 * range.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** PackedText's packing and TextRenderer's measuring, slicing and wrapping, with 5-pixel glyphs. */
public class TextRulesTest {

    /**
     * The literal holds five characters, the last being one backslash, so a, b, c, space and
     * backslash get codes 1 to 5.
     */
    private final PackedText charset = new PackedText("abc \\", false);

    private final TextRenderer font = new TextRenderer() {
        public int getHeight() {
            return 10;
        }

        public int getAdvance(int glyph) {
            return 5;
        }

        public void drawGlyph(Graphics g, int x, int y, int glyph) {
        }
    };

    /**
     * Code 4 is the space, which allows a break.
     */
    private static final int SOFT = 4;

    /**
     * Code 5 is the backslash, which forces a break.
     */
    private static final int HARD = 5;

    @Test
    public void packsOneBasedCodesFourToAnIntLowestByteFirst() {
        // "abcab" gives codes 1 2 3 1 | 2: the first int, read from its lowest byte, is
        // 0x01030201, and the second int holds just 0x02.
        assertArrayEquals(new int[] {0x01030201, 0x02}, charset.packChars("abcab"));
        // a, x and c give bytes 01 00 03, which is 0x030001.
        assertArrayEquals("an unknown character is 0", new int[] {0x030001}, charset.packChars("axc"));
        assertArrayEquals(new int[0], charset.packChars(""));
    }

    @Test
    public void measuresAdvancesWithSpacingBetweenAndSlicesByCharacter() {
        // Two 5-pixel glyphs with 1 pixel between them make 11; the empty text's -1 fits the same
        // rule of 6 per glyph minus 1.
        assertEquals(5 + 1 + 5, font.measureText(charset.packChars("ab")));
        assertEquals(-1, font.measureText(new int[0]));
        int[] text = charset.packChars("abcab");
        // The range is taken by character index, from 1 up to but not including 5.
        assertArrayEquals(charset.packChars("bcab"), TextRenderer.sliceIntRange(text, 1, 5));
        assertArrayEquals(charset.packChars("b"), TextRenderer.sliceInts(text, 4));
        // "abca" fills exactly one int, so slicing from character 4 leaves nothing.
        assertArrayEquals("a trailing empty int is dropped", new int[0], TextRenderer.sliceInts(charset.packChars("abca"), 4));
    }

    @Test
    public void wrapsAtTheLastSoftBreakThatFitsAndAlwaysAtHardBreaks() {
        // "aaa bbb" is 7 glyphs, 6 × 7 − 1 = 41, which just fits; adding " ccc" would not, and the
        // space at the break is dropped.
        assertLines(font.wrapText(charset.packChars("aaa bbb ccc"), 41, SOFT, HARD), "aaa bbb", "ccc");
        // "aaa" is 17 pixels, but "aaa bbb" at 41 is over 20.
        assertLines(font.wrapText(charset.packChars("aaa bbb ccc"), 20, SOFT, HARD), "aaa", "bbb", "ccc");
        // The backslash breaks the line even when all of the text fits in 100 pixels.
        assertLines(font.wrapText(charset.packChars("ab\\c"), 100, SOFT, HARD), "ab", "c");
        // "aaaaaa" is 35 pixels, over 20, yet it stays whole because there is no space to break at
        // before it.
        assertLines("with no soft break before it, a line is cut at the break",
                font.wrapText(charset.packChars("aaaaaa bb"), 20, SOFT, HARD), "aaaaaa", "bb");
    }

    @Test
    public void wrapIndexIsNeverNegative() {
        // -1 and -6 both fold to 4, -5 folds to 0 and 7 folds to 2, the same results as
        // Math.floorMod.
        assertEquals(4, GameCanvas.wrapIndex(-1, 5));
        assertEquals(4, GameCanvas.wrapIndex(-6, 5));
        assertEquals(0, GameCanvas.wrapIndex(-5, 5));
        assertEquals(2, GameCanvas.wrapIndex(7, 5));
    }

    private void assertLines(int[][] lines, String... expected) {
        assertLines("", lines, expected);
    }

    private void assertLines(String message, int[][] lines, String... expected) {
        // The line count is compared first, and then each line against its expected string packed
        // with the same charset.
        assertEquals(message, expected.length, lines.length);
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(message, charset.packChars(expected[i]), lines[i]);
        }
    }
}
