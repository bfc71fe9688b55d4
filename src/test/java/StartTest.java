/*
 * Starts the MIDlet once for the whole class, and both tests only read its state after loading, so
 * neither changes what the other sees. Frames come from getFrames, a GameCanvas method that takes
 * the canvas as its argument, through Phone.call, which picks a method by name and argument count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void splashThenLoadingScreenWithBlinkingPressText() throws Exception {
        // elapsedTime is a long, so the expected value must be the Long 2048L; assertEquals on
        // Objects would not treat it as equal to an Integer 2048.
        assertEquals(2048L, Phone.field("elapsedTime"));
        assertEquals(1, Phone.scene());
        // The scenario resource holds nine frames.
        assertEquals(9, ((Vector<?>) Phone.call("getFrames", Phone.canvas())).size());
        assertNotNull(Phone.field("soundPlayer"));
        boolean shown = (Boolean) Phone.field("pressTextShown");
        // The current state is taken first and then a change is awaited, which shows the text
        // blinking rather than merely being drawn.
        Phone.waitFor("the press-key text to blink", () -> (Boolean) Phone.field("pressTextShown") != shown);
    }

    /** loadScenario: pair letters, then links; A, C and J frames carry extra links and texts. */
    @Test
    public void scenarioHeadersGiveSpeakersLinksAndTexts() throws Exception {
        Vector<?> frames = (Vector<?>) Phone.call("getFrames", Phone.canvas());
        Object d = frames.elementAt(1);
        // type and imageCode hold characters as ints, so the chars are cast to int for the boxed
        // values to compare equal.
        assertEquals((int) 'D', Phone.field(d, "type"));
        assertEquals((int) '@', Phone.field(d, "imageCode"));
        assertArrayEquals(new int[] {0, 0, 1, 1}, (int[]) Phone.field(d, "speakers"));
        assertArrayEquals(new int[] {2, 2}, (int[]) Phone.field(d, "links"));
        assertEquals(2, ((Object[]) Phone.field(d, "answers")).length);

        Object c = frames.elementAt(3);
        // Frame 3, a C frame, has three links.
        assertArrayEquals(new int[] {4, 4, 5}, (int[]) Phone.field(c, "links"));

        Object j = frames.elementAt(4);
        assertEquals(3, Phone.field(j, "textCount"));
        // Frame 4, a J frame, has three texts and four links.
        assertArrayEquals(new int[] {1, 5, 5, 6}, (int[]) Phone.field(j, "links"));

        Object a = frames.elementAt(5);
        assertEquals(4, Phone.field(a, "textCount"));
        // Frame 5, the A frame, has five links; StoryTest relies on its first entry, 7, as the
        // target after a miss.
        assertArrayEquals(new int[] {7, 1, 8, 2, 8}, (int[]) Phone.field(a, "links"));
        assertEquals(-20, ((int[]) Phone.field(frames.elementAt(0), "speakers"))[1]);

        Object i = frames.elementAt(0);
        // Frame 0 has no answer in slot 0, but its first question holds more than one int array.
        assertNull(((Object[]) Phone.field(i, "answers"))[0]);
        assertTrue(((int[][][]) Phone.field(i, "questions"))[0].length > 1);
    }
}
