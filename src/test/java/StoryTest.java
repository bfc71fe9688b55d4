/*
 * Each test starts a new game and fires the first main-menu item to reach the story, scene 10, at
 * frame 0, then steps through frames with keys and reads the canvas fields right after each press.
 * Phone.press returns only after the display has handled the key, so fields read straight after it
 * already reflect that key. aimAtTheBoat and shootAt lead into the aiming part at frame 5 and fire
 * when the swinging sight is at a given distance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StoryTest {

    @Before
    public void startStory() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the story", () -> Phone.scene() == 10 && Phone.frame() == 0);
    }

    @Test
    public void storyPlaysThroughChoicesToTheFinishAndBack() throws Exception {
        assertEquals(0, Phone.field("hintIndex"));
        // '*' is sent as its character code, 42, and moves the hint on by one.
        Phone.press('*');
        assertEquals(1, Phone.field("hintIndex"));
        Phone.press(Phone.FIRE);
        // FIRE goes from frame 0 to frame 1 and also advances the hint.
        assertEquals(1, Phone.frame());
        assertEquals(2, Phone.field("hintIndex"));
        // RIGHT selects the second choice, index 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.field("choiceIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.field("dialogMode"));
        Phone.press(Phone.FIRE);
        // Firing again goes from frame 1 straight to 3; frame 2 is skipped.
        assertEquals("the (-) frame is passed over", 3, Phone.frame());
        // partMask 5 is binary 101, bits 0 and 2.
        assertEquals(5, Phone.field("partMask"));
        assertTrue((Boolean) Phone.field("showParts"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.frame());
        // The J frame shows the text picked by the second choice made at frame 1.
        assertEquals("the J frame's text for the second choice at frame 1", 2, Phone.field("choiceIndex"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the J frame's target for that choice", 6, Phone.frame());
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.frame());
        Phone.press(Phone.FIRE);
        // Scene 89 is the finish box, opened to finishHalfHeight.
        Phone.waitForBox(89, "finishHalfHeight");
        // The finish box shows the frame's answers array itself, not a copy.
        assertSame(Phone.field(Phone.field("currentFrame"), "answers"), Phone.field("dialogText"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.scene() == 3 && Phone.intField("menuState") == 1);
        // Leaving the story clears currentFrame.
        assertNull(Phone.field("currentFrame"));
    }

    @Test
    public void shotWithinTheWinningRadiusHitsAndGoesToTheChoicesTarget() throws Exception {
        aimAtTheBoat();
        shootAt(0);
        shootAt(0);
        assertTrue((Boolean) Phone.field("arcadeWon"));
        // startTime is set by the stub player's start, so a value above 0 shows a clip was
        // started.
        assertTrue("the shutter clip played", (Long) Phone.field(Phone.field("soundPlayer"), "startTime") > 0);
        assertEquals(2, Phone.field("choiceIndex"));
        Phone.press(Phone.FIRE);
        // After a hit, FIRE moves the text on to choice 3.
        assertEquals("the last text follows a hit", 3, Phone.field("choiceIndex"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.frame());
    }

    @Test
    public void missedShotShowsTheMissImageAndGoesOnAtLinkZero() throws Exception {
        aimAtTheBoat();
        shootAt(8);
        shootAt(8);
        assertFalse((Boolean) Phone.field("arcadeWon"));
        // On a miss the fail image replaces the background image object itself.
        assertTrue((Boolean) Phone.field("showFailImage"));
        assertSame(Phone.field("failImage"), Phone.field("backgroundImage"));
        Phone.press(Phone.FIRE);
        // The miss goes on at link 0, which for frame 5 is 7.
        assertEquals(7, Phone.frame());
    }

    @Test
    public void inGameMenuContinuesTheFrameOrDropsTheStory() throws Exception {
        Phone.press(Phone.FIRE);
        // SOFT_RIGHT (-7) opens the in-game menu, menuState 2.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the in-game menu", () -> Phone.scene() == 3 && Phone.intField("menuState") == 2);
        // Firing the preselected item continues the same frame without resetting the game.
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the story again", () -> Phone.scene() == 10 && !(Boolean) Phone.field("gameReset"));
        assertEquals(1, Phone.frame());
        // A change in blinkColor shows that the choice box animates again after the menu.
        int blink = Phone.intField("blinkColor");
        Phone.waitFor("the choice box to blink", () -> Phone.intField("blinkColor") != blink);
        Phone.press(Phone.SOFT_RIGHT);
        // One LEFT from the preselected item reaches the entry that drops the story and returns to
        // the main menu.
        Phone.pressInMenu(Phone.LEFT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.intField("menuState") == 1);
        assertNull(Phone.field("currentFrame"));
    }

    /** Goes to the A frame by the first choices, picks its second target and starts aiming. */
    private static void aimAtTheBoat() throws Exception {
        // FIRE alone follows the first choice at each frame until frame 5 is reached.
        while (Phone.frame() != 5) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The hint has moved to 3, and partMask 2 is bit 1 alone.
        assertEquals(3, Phone.field("hintIndex"));
        assertEquals(2, Phone.field("partMask"));
        // UP starts the aiming, which sets aimActive.
        Phone.press(Phone.UP);
        assertTrue((Boolean) Phone.field("aimActive"));
    }

    /** Fires once the swinging sight (at most 10 out) is at the offset, or at least that far out. */
    private static void shootAt(int offset) throws Exception {
        // Offset 0 waits for the sight exactly at the centre; a larger offset accepts any distance
        // from it up to the limit of 10, so 8 accepts 8, 9 or 10.
        Phone.waitFor("the sight at " + offset, () -> {
            int value = Math.abs(Phone.intField("aimValue"));
            return value <= 10 && (offset == 0 ? value == 0 : value >= offset);
        });
        Phone.press(Phone.FIRE);
    }
}
