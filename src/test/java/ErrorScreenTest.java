/*
 * Each test writes one game resource into a new temporary folder, starts the MIDlet with that
 * folder on --appclasspath so the written file is read in place of the game's own, then waits for
 * the error screen and reads its message. Phone.launch ends any MIDlet still running, so one test
 * can call startWith several times in a row.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Starts the MIDlet with one resource replaced: MicroEmulator's class loader looks in the
 * --appclasspath folder before the game's own resources.
 */
public class ErrorScreenTest {

    @Test
    public void brokenImageShowsItsMessageAndAnyKeyEndsTheMIDlet() throws Exception {
        // No records are given, so heads.png is written as an empty file that cannot load as an
        // image.
        startWith("heads.png");
        // Only the first 31 characters are compared; whatever the message holds after that prefix
        // is not checked.
        assertEquals("error loading resources at 35.#", error().substring(0, 31));
        // On the error screen any key ends the MIDlet; UP stands in for any key here.
        Phone.press(Phone.UP);
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
    }

    @Test
    public void badScenarioLinesAndMissingKeysShowTheirMessage() throws Exception {
        // The same header, #000, appears twice, so the second frame 0 is rejected.
        startWith("scenario.txt.JUTF", "#000 aI 1 -- 001", "one", "#000 aI 1 -- 001", "two");
        assertEquals("Frame 0 already exists!", error());
        startWith("scenario.txt.JUTF", "#0x0 aI 1 -- 001", "one");
        // In Java source "\\#" is one backslash followed by #, so the expected message has a
        // literal backslash between the text and the header line.
        assertEquals("Can't parse some numbers at\\#0x0 aI 1 -- 001", error());
        startWith("scenario.txt.JUTF", "#000 aD 1 AA 001", "no answer mark");
        assertEquals("Can't parse header at\\#000 aD 1 AA 001", error());

        // Copies every record of the built conf.txt.JUTF except WINNING_AREA_RADIUS, so that key
        // is the only thing missing; the relative path assumes the tests run from the project root
        // after the resources are built.
        List<String> conf = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/conf.txt.JUTF"))) {
            while (in.available() > 0) {
                String record = in.readUTF();
                if (!record.startsWith("WINNING_AREA_RADIUS=")) {
                    conf.add(record);
                }
            }
        }
        startWith("conf.txt.JUTF", conf.toArray(new String[0]));
        assertEquals("Can't read WINNING_AREA_RADIUS", error());
    }

    /** Starts the MIDlet with the resource made of these writeUTF records (none: an empty file). */
    private static void startWith(String resource, String... records) throws Exception {
        // A new folder on each call keeps files written earlier in the same test from being read
        // again.
        Path folder = Files.createTempDirectory("resources");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(folder.resolve(resource).toFile()))) {
            for (String record : records) {
                out.writeUTF(record);
            }
        }
        Phone.launch("--appclasspath", folder.toString());
    }

    private static String error() throws Exception {
        // Scene 99 is the error screen; errorMessage is read only once that scene is shown.
        Phone.waitFor("the error screen", () -> Phone.scene() == 99);
        return (String) Phone.field("errorMessage");
    }
}
