/*
 * Holds a character table, read as a UTF string from a resource or taken as given. packChars uses
 * it to turn strings into the four-codes-per-int form that TextRenderer draws. If reading fails,
 * chars stays null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PackedText {
    private String chars;
    
    public PackedText(String filename, boolean isFile) {
        if (isFile) {
            try {
                DataInputStream dis = new DataInputStream(GameCanvas.openResource(new Object().getClass(), filename));
                
                chars = dis.readUTF();
                
                dis.close();
            } catch (IOException ex) {
            }
        } else {
            chars = filename;
        }
    }
    
    public final int[] packChars(String str) {
        int[] codes = new int[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // The code is the table index plus 1, so 0 marks a character missing from the table,
            // which TextRenderer skips. Code j of each group lands in byte j from low to high:
            // "AB" as the first two table characters packs to 1 | 2 << 8 = 513.
            codes[i] = chars.indexOf(str.charAt(i)) + 1;
        }
        // Rounds up: 5 characters need 2 ints.
        int[] packed = new int[codes.length / 4];
        if (codes.length % 4 != 0) {
            packed = new int[packed.length + 1];
        }
        for (int i = 0; i < packed.length; i++) {
            for (int j = 0; j < 4; j++) {
                if (i * 4 + j < codes.length) {
                    packed[i] |= codes[i * 4 + j] << ((j % 4) * 8);
                }
            }
        }
        return packed;
    }
}
