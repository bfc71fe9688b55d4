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
            chars = filename.toString();
        }
    }
    
    /**
     * Maps each character to its 1-based index in chars, with 0 for a character not found, then
     * packs four codes per int, lowest byte first.
     */
    public final int[] packChars(String str) {
        int[] a = new int[str.length()];
        for (int i = 0; i < str.length(); i++) {
            a[i] = chars.indexOf((int) str.charAt(i)) + 1;
        }
        // Rounds up: 5 characters give 2 ints, the second holding one code.
        int[] b = new int[a.length / 4];
        if (a.length % 4 != 0) {
            b = new int[b.length + 1];
        }
        for (int i = 0; i < b.length; i++) {
            for (int j = 0; j < 4; j++) {
                if (i * 4 + j < a.length) {
                    // Codes above 255 would spill into the next byte; chars must hold at most 255
                    // entries.
                    b[i] |= (a[i * 4 + j]) << ((j % 4) * 8);
                }
            }
        }
        return b;
    }
}
