/*
 * Draws, measures, slices and wraps text packed four codes per int, with code j of an int in byte
 * j from low to high. Code 0 is empty, and code k draws glyph k - 1. Subclasses supply glyph
 * width, glyph drawing and line height, and every drawing and measuring method here goes through
 * those three.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer {
    /**
     * Extra pixels added after each glyph's advance.
     */
    private int spacing = 1;
    
    public final void drawText(Graphics g, int[] text, int startX, int y) {
        int offset = 0;
        int codeword;
        int code;
        int codeStart;
        int codeEnd;
        
        for (codeword = 0; codeword < text.length; ++codeword) {
            codeStart = codeword * 4;
            codeEnd = (codeword + 1) * 4;
            for (int i = codeStart; i < codeEnd; ++i) {
                // i % 4 picks the byte of the current int; zero bytes draw nothing and add no
                // spacing.
                code = (text[codeword] >> ((i % 4) * 8)) & 0xFF;
                if (code > 0) {
                    drawGlyph(g, startX + offset, y, code - 1);
                    offset += getAdvance(code - 1) + spacing;
                }
            }
        }
    }
    
    public final void drawTextAligned(Graphics g, int[] text, int x, int y, int anchor) {
        int realX = x;
        int realY = y;
        
        // Graphics anchor bits shift the start point: with RIGHT and a measured width of 30, x 100
        // starts drawing at 70, and BOTTOM and VCENTER move up by the full or half height. Without
        // these bits the point is the top left.
        if ((anchor & Graphics.BOTTOM) > 0) {
            realY -= getHeight();
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            realY -= getHeight() / 2;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            realX -= measureText(text);
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            realX -= measureText(text) / 2;
        }
        drawText(g, text, realX, realY);
    }
    
    public final int measureText(int[] text) {
        int result = 0;
        int codeword;
        int code;
        int codeStart;
        int codeEnd;
        
        for (codeword = 0; codeword < text.length; ++codeword) {
            codeStart = codeword * 4;
            codeEnd = (codeword + 1) * 4;
            for (int i = codeStart; i < codeEnd; ++i) {
                code = (text[codeword] >> ((i % 4) * 8)) & 0xFF;
                if (code > 0) {
                    result += getAdvance(code - 1) + spacing;
                }
            }
        }
        // Spacing follows every glyph, so the last one is taken off; text with no glyphs measures
        // -spacing, that is -1.
        return result - spacing;
    }
    
    public static int[] sliceInts(int[] v, int index) {
        // Slices from code position index to the end of v.
        return sliceIntRange(v, index, v.length * 4);
    }
    
    public static int[] sliceIntRange(int[] v, int start, int stop) {
        // Copies positions start up to but not including stop and realigns them so the first lands
        // in byte 0; start 2 and stop 7 copy 5 codes into (7 - 2 - 1) / 4 + 1 = 2 ints.
        int[] result = new int[(stop - start - 1) / 4 + 1];
        for (int i = start, j = 0; i < stop; ++i, ++j) {
            result[j / 4] |= ((v[i / 4] >> ((i % 4) * 8)) & 0xFF) << ((j % 4) * 8);
        }
        // A last int that is all zero is dropped, so an empty range, which sizes one int, returns
        // a zero-length array.
        if (result[result.length - 1] == 0) {
            int[] temp = new int[result.length - 1];
            for (int i = 0; i < temp.length; ++i) {
                temp[i] = result[i];
            }
            result = temp;
        }
        return result;
    }
    
    
    /**
     * Breaks packed text at the codes softBreak and hardBreak; a line too wide at a break goes back
     * to the last soft break, and hardBreak always ends a line.
     */
    public final int[][] wrapText(int[] text, int maxWidth, int softBreak, int hardBreak) {
        Vector lines = new Vector(5);
        int start = 0;
        int softSpacePosition = 0;
        
        int charPosition;
        int codeword;
        int code;

        for (charPosition = 0; charPosition < text.length * 4; ++charPosition) {
            codeword = charPosition / 4;
            code = (text[codeword] >> (8 * (charPosition % 4))) & 0xFF;
            
            if (code != 0) {
                // At a break code, if the text since the line start is too wide, the line is cut
                // at the last soft break, or here if none lies after start. With a soft break at 3
                // and the width exceeded at the break at 7, positions start..2 form a line and the
                // scan resumes at 4.
                if ((code == softBreak || code == hardBreak) && measureText(sliceIntRange(text, start, charPosition)) > maxWidth) {
                    softSpacePosition = softSpacePosition == start ? charPosition : softSpacePosition;
                    lines.addElement(sliceIntRange(text, start, softSpacePosition));
                    // The loop's step then lands on the new line's first character.
                    charPosition = softSpacePosition;
                    start = charPosition + 1;
                    softSpacePosition = start;
                }
                else if (code == hardBreak) {
                    // A hard break that fits ends the line there; the break code itself is left
                    // out of both lines.
                    lines.addElement(sliceIntRange(text, start, charPosition));
                    start = charPosition + 1;
                    softSpacePosition = charPosition + 1;
                } else if (code == softBreak) {
                    softSpacePosition = charPosition;
                }
            }
            
        }

        // If the tail left after the scan is too wide, it gets one more cut at the last soft
        // break; whatever remains becomes the last line, so the result always holds at least one
        // line, possibly empty.
        if (measureText(sliceInts(text, start)) > maxWidth && softSpacePosition > 0 && softSpacePosition > start) {

            lines.addElement(sliceIntRange(text, start, softSpacePosition));
            start = softSpacePosition + 1;
        }

        lines.addElement(sliceInts(text, start));

        int[][] result = new int[lines.size()][];
        
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (int[]) lines.elementAt(i);
        }
        
        return result;
    }
    
    
    public abstract int getHeight();
    
    public abstract int getAdvance(int glyph);
    
    public abstract void drawGlyph(Graphics g, int x, int y, int glyph);
}
