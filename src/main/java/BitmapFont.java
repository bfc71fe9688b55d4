/*
 * Loads a bitmap font from a resource and draws its glyphs as filled rectangles. The stream holds
 * a font height and a glyph count, then for each glyph a width, a rectangle count and four bytes
 * per rectangle. readGlyphs builds the whole glyph table once, inside the constructor. After that,
 * TextRenderer calls getAdvance and drawGlyph for each code it draws or measures.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont extends TextRenderer {
    
    public int lineHeight;
    
    /**
     * One row per glyph index: slot 0 holds the advance width, and each later slot packs one
     * rectangle as x, y, w, h bytes from high to low.
     */
    private int[][] glyphs;
    
    public BitmapFont(String filename) throws IOException {
        this(new DataInputStream(GameCanvas.openResource(new Object().getClass(), filename)));
    }
    
    private BitmapFont(DataInputStream dis) throws IOException {
        this(dis, 0);
    }
    
    private BitmapFont(DataInputStream dis, int height) throws IOException {
        readGlyphs(dis, height);
    }
    
    private void readGlyphs(DataInputStream dis, int height) throws IOException {
        int glyphCount;
        
        int fontHeight;
        
        // A height of 0 keeps the font's own size; any other value is clamped to at most 255 and
        // scales every glyph by height / fontHeight.
        height = Math.max(0, Math.min(255, height));
        
        fontHeight = dis.readUnsignedByte();
        glyphCount = dis.readUnsignedByte();
        lineHeight = height == 0 ? fontHeight : height;
        
        glyphs = new int[glyphCount][];
        
        int width;
        int rectCount;
        
        for (int i = 0; i < glyphCount; ++i) {
            width = dis.readUnsignedByte();
            rectCount = dis.readUnsignedByte();
            
            glyphs[i] = new int[rectCount + 1];

            glyphs[i][0] = (height == 0) ? width : Math.max(1, (height * width / fontHeight));
            
            for (int j = 0; j < rectCount; ++j) {
                if (height == 0) {
                    // Unscaled, the four bytes are read as one big-endian int, which gives the
                    // same x, y, w, h layout as the packed form built below.
                    glyphs[i][j + 1] = dis.readInt();
                } else {
                    int x = dis.readUnsignedByte();
                    int y = dis.readUnsignedByte();
                    int w = dis.readUnsignedByte();
                    int h = dis.readUnsignedByte();
                    
                    // Scaling uses integer division: with fontHeight 10 and height 5, x 3 becomes
                    // 1 and w 1 becomes 0, which is raised to 1 so no rectangle vanishes.
                    x = height * x / fontHeight;
                    y = height * y / fontHeight;
                    w = Math.max(1, (height * w) / fontHeight);
                    h = Math.max(1, (height * h) / fontHeight);
                    
                    glyphs[i][j + 1] = (x << 24 | y << 16 | w << 8 | h);
                }
            }
        }
        
        dis.close();
    }
    
    public final int getHeight() {
        return lineHeight;
    }
    
    public final int getAdvance(int glyph) {
        return glyphs[glyph][0];
    }
    
    public final void drawGlyph(Graphics g, int x, int y, int glyph) {
        int glyphData;

        for (int i = 0; i < glyphs[glyph].length - 1; ++i) {
            glyphData = glyphs[glyph][i + 1];

            // Each rectangle is placed relative to the glyph origin; glyph must lie in
            // 0..glyphCount-1 or the row lookup throws.
            g.fillRect(x + ((glyphData >> 24) & 0xFF), y + ((glyphData >> 16) & 0xFF), (glyphData >> 8) & 0xFF, glyphData & 0xFF);
        }
    }
}
