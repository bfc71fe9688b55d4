/*
 * Checks that the music flag and volume are written to the Settings record store on exit and read
 * back on the next start, and that the music follows pause, resume and the canvas being hidden and
 * shown. Phone.restart starts the MIDlet again in the same emulator, so the record store written
 * by exit() is still there. Each test begins at the loading screen; chooseMusicOff and exit() are
 * the menu paths these tests share.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {

    @Before
    public void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void exitClosesTheMenuAndSavesTheSettings() throws Exception {
        chooseMusicOff();
        exit();
        // Music off with the untouched default volume 5, read from record 1 of Settings.
        assertArrayEquals(new Object[] {false, 5}, Phone.savedSettings());
    }

    /** A closing speed above the box height (60) still closes the box, by at least 1 a step. */
    @Test
    public void menuClosesAndExitEndsWhenTheClosingSpeedExceedsTheBoxHeight() throws Exception {
        // The field is looked up through the MIDlet's class loader, so the game's own GameCanvas
        // class is changed; the null target works because the field is static.
        Field speed = Phone.gameClass("GameCanvas").getDeclaredField("menuAnimClosingSpeed");
        speed.setAccessible(true);
        speed.set(null, 100);
        chooseMusicOff();
        // exit() waits for the MIDlet to end, so the test fails by timeout if the box never
        // finishes closing.
        exit();
    }

    @Test
    public void nextStartReadsMusicAndVolumeBack() throws Exception {
        chooseMusicOff();
        // Item 1 of the main menu is Options, scene 6.
        Phone.pressInMenu(Phone.RIGHT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the options", () -> Phone.scene() == 6);
        // UP twice reaches the volume row and two RIGHT presses raise 5 to 7; two DOWN presses
        // then pass the music row, already off, to the row that returns to the menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The main menu reopens on Options, item 1, so one LEFT brings it back to item 0, where
        // exit() expects to start.
        Phone.pressInMenu(Phone.LEFT);
        exit();
        Phone.restart();
        assertFalse((Boolean) Phone.field("musicOn"));
        assertEquals(7, Phone.field("volumeLevel"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the music menu", () -> Phone.intField("menuState") == 3);
        // The music menu preselects its entry from the saved flag; 0 is Music off.
        assertEquals("the music menu starts on Music off", 0, Phone.field("menuTarget"));
    }

    @Test
    public void pauseAndHideStopTheChosenMusicAndResumeStartsIt() throws Exception {
        Phone.toMainMenu();
        Phone.waitFor("the music", () -> Phone.musicState() == Player.STARTED);
        // pauseApp and startApp are called directly, as the platform would on an interruption.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the music to stop", () -> Phone.musicState() != Player.STARTED);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the music again", () -> Phone.musicState() == Player.STARTED);

        Player music = (Player) Phone.field("musicPlayer");
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable canvas = (Displayable) Phone.canvas();
        // Making another Displayable current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the music to stop", () -> music.getState() != Player.STARTED);
        display.setCurrent(canvas);
        Phone.waitFor("the music again", () -> music.getState() == Player.STARTED);
    }

    /** A call that hides the splash holds it; shown again, the splash goes on to loading. */
    @Test
    public void splashHiddenByACallGoesOnWhenShownAgain() throws Exception {
        Phone.launch();
        // The canvas becomes non-null once the splash is shown.
        Phone.waitFor("the splash", () -> Phone.canvas() != null);
        Displayable splash = (Displayable) Phone.canvas();
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        display.setCurrent(new Form("call"));
        // The splash stays hidden for half a second; waitLoaded then proves it carried on to the
        // loading screen after being shown again.
        Thread.sleep(500);
        display.setCurrent(splash);
        Phone.waitLoaded();
    }

    private static void chooseMusicOff() throws Exception {
        // FIRE leaves the loading screen, and LEFT moves the music menu from the preselected entry
        // 1 to 0, Music off.
        Phone.press(Phone.FIRE);
        Phone.pressInMenu(Phone.LEFT);
        Phone.pressInMenu(Phone.FIRE);
        // menuState 1 is the main menu.
        Phone.waitFor("the main menu", () -> Phone.intField("menuState") == 1);
    }

    /** Exit is one step left of the first item. */
    private static void exit() throws Exception {
        Phone.pressInMenu(Phone.LEFT);
        Phone.pressInMenu(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
    }
}
