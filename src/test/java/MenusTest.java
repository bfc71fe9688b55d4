/*
 * Each test starts a fresh MIDlet at the finished loading screen and then drives its menus with
 * keys, checking the canvas fields after each step. Phone.pressInMenu waits until the icon strip
 * has stopped before it presses, so a key is never lost to a slide that is still running.
 * Main-menu items are reached by counting presses from item 0: Options is 1, Instructions 2, About
 * 3 and Exit 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {

    @Before
    public void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void anyKeyOpensMusicMenuAndFireTurnsMusicOn() throws Exception {
        // Any key leaves the loading screen; UP is used as that key.
        Phone.press(Phone.UP);
        // menuType 3 is the music menu, and it opens with entry 1 preselected.
        Phone.waitFor("the music menu", () -> Phone.scene() == 3 && Phone.intField("menuType") == 3);
        assertEquals(1, Phone.intField("menuTarget"));
        // LEFT goes to entry 0 and RIGHT comes back to 1; firing entry 1 is what sets musicOn, so
        // 1 is Music on.
        Phone.pressInMenu(Phone.LEFT);
        assertEquals(0, Phone.intField("menuPosition"));
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.intField("menuType") == 1);
        assertTrue((Boolean) Phone.field("musicOn"));
        // The player can take a moment to reach STARTED, so its state is polled rather than read
        // once.
        Phone.waitFor("the music", () -> Phone.musicState() == Player.STARTED);
    }

    @Test
    public void mainMenuWrapsAtBothEndsAndFireOpensTheItem() throws Exception {
        Phone.toMainMenu();
        // From item 0, LEFT wraps to 4 and RIGHT wraps back to 0.
        Phone.pressInMenu(Phone.LEFT);
        Phone.pressInMenu(Phone.RIGHT);
        // Both the position and the scroll offset must settle, because the strip keeps sliding
        // after menuPosition already holds the new value.
        Phone.waitFor("the slide", () -> Phone.intField("menuPosition") == 0 && Phone.intField("menuScrollOffset") == 0);
        Phone.pressInMenu(Phone.LEFT);
        Phone.waitFor("the slide to Exit", () -> Phone.intField("menuPosition") == 4 && Phone.intField("menuScrollOffset") == 0);
        // Three RIGHT presses go 4 to 0, then 1, then 2; firing item 2 opens the instructions,
        // scene 5.
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the instructions", () -> Phone.scene() == 5);
    }

    @Test
    public void optionsChangeVolumeWithinOneToTenAndSwitchMusic() throws Exception {
        Phone.toMainMenu();
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.FIRE);
        // The options box counts as open once menuOpening reaches optionsHalfHeight.
        Phone.waitForBox(6, "optionsHalfHeight");
        // Two UP presses leave the cursor on the volume row, as the RIGHT presses that follow
        // show.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Six steps up from the default volume 5 would give 11, so the level stops at the top
        // value 10.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(10, Phone.field("volumeLevel"));
        // Each player's level is the volume times ten, so 10 gives 100 and 1 gives 10.
        assertEquals(100, Phone.field(Phone.field("musicPlayer"), "level"));
        assertEquals(100, Phone.field(Phone.field("soundPlayer"), "level"));
        // Ten steps down from 10 would reach 0, but the level stops at 1.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(1, Phone.field("volumeLevel"));
        assertEquals(10, Phone.field(Phone.field("soundPlayer"), "level"));
        Phone.press(Phone.DOWN);
        // The music row toggles with RIGHT; the music was on, because toMainMenu fires the
        // preselected Music on entry.
        Phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.field("musicOn"));
        Phone.waitFor("the music to stop", () -> Phone.musicState() != Player.STARTED);
        // The row below the music row returns to the main menu when fired.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.scene() == 3);
    }

    @Test
    public void instructionsShowHelpWithBoldHeadingsAndScroll() throws Exception {
        Phone.toMainMenu();
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitForBox(5, "helpHalfHeight");
        // textLines is the array the text box draws, and it is the very helpLines array, not a
        // copy.
        int[][] lines = (int[][]) Phone.field("textLines");
        assertSame(Phone.field("helpLines"), lines);
        // Packed text keeps its first character in the lowest byte, so this checks that the help
        // begins with the bold marker.
        assertEquals(Phone.field("boldMarker"), lines[0][0] & 0xff);
        // last is the highest scroll line; for example, 30 lines with 10 visible gives 20. It must
        // be above 0 for scrolling to be tested at all.
        int last = lines.length - Phone.intField("visibleLines");
        assertTrue(last > 0);
        // This makes last + 1 presses, one more than needed, so the assertion shows that scrolling
        // stops at last.
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, Phone.field("scrollLine"));
        Phone.press(Phone.UP);
        assertEquals(last - 1, Phone.field("scrollLine"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.scene() == 3);
    }

    @Test
    public void aboutShowsAboutTextAndFireReturns() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.pressInMenu(Phone.RIGHT);
        }
        Phone.pressInMenu(Phone.FIRE);
        // About reuses the help box's height but is scene 4.
        Phone.waitForBox(4, "helpHalfHeight");
        assertSame(Phone.field("aboutLines"), Phone.field("textLines"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.scene() == 3);
    }
}
