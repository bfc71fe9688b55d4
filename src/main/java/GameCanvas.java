/*
 * Runs a branching, picture-based dialogue game on a 176 × 208 full-screen canvas. Text tables,
 * scenario frames, fonts and settings are loaded into fields, and paint and keyPressed dispatch on
 * the shared static screenState: 1 loading, 3 menu, 4 and 5 help, 6 options, 10 game, 89 finish
 * and 99 error. Screen changes, music and delays are started as GameThread objects given a code
 * and sometimes a target state, and public static get, set and add accessors expose private fields
 * to other classes. The game screen walks LevelData frames through their links in processFrame,
 * records each choice in frameChoices, and scores A frames with a two-axis aiming stage. At
 * startup the MIDlet constructor decrypts an embedded blob (RC4 keyed by SHA-1) into a splash
 * image and 20 check strings, and several accessors return 0 or null unless a check string's hash,
 * minus elapsedTime, matches a stored constant.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas: menus, help screens, scenario playback and the aiming stage.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
    /**
     * Initialises every per-instance field, then loads the regular, title and bold bitmap fonts
     * and the packed charset. A failure goes through showError, which sets screenState to 99, and
     * the early return then skips the assignment of 1 at the end, so the error screen stays up.
     * bodyFont and activeFont end up as the same font object.
     */
    public GameCanvas() {

        iconsImage = null;
        headsImage = null;
        arrowImage = null;
        hudImage = null;
        filmImage = null;
        smallIconsImage = null;
        maskImage = null;
        partImages = new Image[4];
        screenStack = new Stack();
        strings = new Hashtable();
        frames = null;
        openingAtStart = -1;
        targetOpening = -1;
        remapKeys = false;
        keyBusy = false;
        loadProgress = 0;
        loadDone = false;
        splashLogo = null;
        titleImage = null;
        menuState = 0;
        menuType = 0;
        backgroundImage = null;
        menuPosition = 0;
        menuTarget = 0;
        menuStartIndex = -1;
        menuItems = null;
        menuIds = null;
        menuSubtitles = null;
        menuOrder = null;
        activeMenu = null;
        activeMenuOrder = null;
        menuOpening = 0;
        menuHalfHeight = 0;
        menuScrollOffset = 0;
        arrowOffset = 0;
        optionIndex = 0;
        // highlightColor and highlightDelta start from these two values and change only through
        // the static add, get and set accessors further down.
        highlightBaseColor = 0x202020;
        highlightStepColor = 0x101010;
        highlightColor = highlightBaseColor;
        highlightDelta = highlightStepColor;
        helpLines = null;
        aboutLines = null;
        textLines = null;
        scrollLine = 0;
        visibleLines = 0;
        textPadding = 1;
        arrowAnim = 0;
        aimActive = false;
        // aimValue is the live aim offset. paintGame copies it into aimX during stage 2 and into
        // aimY during stage 3, and once aiming stops the copies keep their last value, which
        // processFrame scores.
        aimValue = -15;
        aimX = -15;
        aimY = -15;
        currentFrame = null;
        dialogMode = 0;
        choiceIndex = 0;
        dialogText = null;
        arcadeActive = false;
        arcadeWon = false;
        failImage = null;
        loadedImageCode = -1;
        arcadeStage = -1;
        showFailImage = false;
        showParts = false;
        jumpIndex = -1;
        dialogHeight = 0;
        // Aim-bar geometry for paintGame: aimScale pixels per unit of offset, aimBias pulls a
        // non-zero bar one pixel back towards the centre, aimHalfWidth centres the zero position
        // on x 88 for a 2-pixel bar, and aimMinLength and aimThickness size the bars.
        aimScale = 5;
        aimBias = 1;
        aimHalfWidth = 1;
        aimMinLength = 6;
        aimThickness = 2;
        aimBarX = 0;
        aimBarY = 0;
        aimBarHeight = 0;
        aimBar2X = 0;
        aimBar2Y = 0;
        aimBar2Width = 0;
        // −1 means no hint; paintHint draws nothing for negative indices.
        hintIndex = -1;
        errorMessage = null;
        try
        {
            activeFont = new BitmapFont("/ls_12.font");
            titleFont = new BitmapFont("/ls_15_b.font");
            bodyFont = activeFont;
            boldFont = new BitmapFont("/ls_12_b.font");
            charsetReader = new PackedText("/charset.txt.JUTF", true);
            // The first int of this three-character string packs three marker codes: bits 0-7 the
            // soft break, 8-15 the hard break, 16-23 the bold marker. paintHelp compares a line's
            // first code with boldMarker to pick the bold font.
            int markerCodes[] = charsetReader.packChars(" \\*");
            softBreak = markerCodes[0] & 0xff;
            hardBreak = markerCodes[0] >> 8 & 0xff;
            boldMarker = markerCodes[0] >> 16 & 0xff;
        }
        catch(Exception exception)
        {
            showError((new StringBuffer()).append("Can't load vector fonts!\\").append(exception.getMessage()).toString());
            System.out.println("Can't load vector fonts!");
            return;
        }
        // State 1 selects the loading screen in both paint and keyPressed.
        screenState = 1;
    }

    /**
     * Reads layout numbers and texts from strings, which must already hold the parsed language
     * files, and turns texts into packed code arrays through charsetReader. arrowImage must
     * already be set, because several wrap widths subtract its width. A missing or malformed key
     * switches to the error screen and yields 0 or null, but loading carries on with that value.
     */
    public final void loadTexts()
    {
        menuFieldHeight = readInt("MENU_FIELD_HEIGHT");
        menuBorderColor = readInt("MENU_FIELD_BORDER_COLOR");
        menuTextMargin = readInt("MENU_TEXT_MARGIN");
        menuIconsPosition = readInt("MENU_ICONS_POSITION");
        menuAnimBaseInterval = readInt("MENU_ANIMATION_BASE_INTERVAL");
        menuAnimOpeningSpeed = readInt("MENU_ANIMATION_OPENING_SPEED");
        menuAnimClosingSpeed = readInt("MENU_ANIMATION_CLOSING_SPEED");
        menuAnimOpeningMinSpeed = readInt("MENU_ANIMATION_OPENING_MIN_SPEED");
        menuIconWidth = readInt("MENU_ICONS_WIDTH");
        menuIconSmallWidth = readInt("MENU_ICONS_SMALL_WIDTH");
        menuArrowMovementSize = readInt("MENU_ARROW_MOVEMENT_SIZE");
        menuArrowMovementStep = readInt("MENU_ARROW_MOVEMENT_STEP");
        // The item arrays are shared by reference between menus. handleMenuKey identifies the
        // chosen action by comparing menuIds entries with these same arrays using ==, so one
        // action works from every menu that lists it.
        startItems = charsetReader.packChars(readString("TEXT_MENU_MAIN_START"));
        instructionItems = charsetReader.packChars(readString("TEXT_MENU_INSTRUCTIONS"));
        aboutItems = charsetReader.packChars(readString("TEXT_MENU_ABOUT"));
        exitItems = charsetReader.packChars(readString("TEXT_MENU_EXIT"));
        continueItems = charsetReader.packChars(readString("TEXT_MENU_CONTINUE"));
        optionItems = charsetReader.packChars(readString("TEXT_MENU_OPTIONS"));
        gotoMainItems = charsetReader.packChars(readString("TEXT_MENU_GOTO_MAIN"));
        arcadeItems = charsetReader.packChars(readString("TEXT_MENU_ARCADE"));
        fotoDebugItems = charsetReader.packChars(readString("TEXT_MENU_FOTO_DEBUG"));
        musicOnItems = charsetReader.packChars(readString("TEXT_MUSIC_ON"));
        musicOffItems = charsetReader.packChars(readString("TEXT_MUSIC_OFF"));
        mainMenu = (new int[][] {
            startItems, optionItems, instructionItems, aboutItems, exitItems
        });
        // Each order value is the icon column drawn for the item at the same index. The column
        // selects a slice of the icon strips in paintMenu.
        mainMenuOrder = (new int[] {
            0, 3, 1, 2, 5
        });
        // Same entries as the main menu with the arcade entry first; its icon column 6 is also
        // used by the game menu's continue entry.
        arcadeMenu = (new int[][] {
            arcadeItems, startItems, optionItems, instructionItems, aboutItems, exitItems
        });
        arcadeMenuOrder = (new int[] {
            6, 0, 3, 1, 2, 5
        });
        // In-game menu: continue returns to the state pushed by enterGameMenu, and gotoMainItems
        // clears the run before the main menu reopens.
        gameMenu = (new int[][] {
            continueItems, optionItems, instructionItems, aboutItems, gotoMainItems
        });
        gameMenuOrder = (new int[] {
            6, 3, 1, 2, 4
        });
        // The music question lists off first, so index 0 is off and index 1 is on; enterMusicMenu
        // preselects by musicOn to match.
        musicMenu = (new int[][] {
            musicOffItems, musicOnItems
        });
        musicMenuOrder = (new int[] {
            8, 7
        });
        musicOptionText = readString("OPTION_TEXT_MUSIC");
        soundOptionText = readString("OPTION_TEXT_SOUND");
        enableSoundText = readString("OPTION_TEXT_ENABLE_SOUND");
        okText = readString("OPTION_TEXT_OK");
        readString("OPTION_TEXT_OFF");
        yesText = readString("OPTION_TEXT_YES");
        noText = readString("OPTION_TEXT_NO");
        // paintOptions lays these out bottom-up, so index 0 (OK) is the lowest row.
        // handleOptionsKey and paintOptions compare entries with the String fields by reference.
        optionTexts = (new String[] {
            okText, enableSoundText, musicOptionText
        });
        optionSpacing = 6;
        // Half the options panel height: one line plus spacing per option, plus two spacings of
        // margin. With a 15-pixel title line this is (3 × 21 + 12) / 2 = 37.
        optionsHalfHeight = (optionTexts.length * (titleFont.lineHeight + optionSpacing) + optionSpacing * 2) / 2;
        helpHalfHeight = readInt("HELP_FIELD_HEIGHT");
        helpTextWidth = readInt("HELP_TEXT_WIDTH");
        // Help text wraps to helpTextWidth percent of the 176-pixel screen, minus half the arrow
        // image width to leave room for the scroll arrows. With 90 percent and a 16-pixel arrow
        // image: 158 − 8 = 150 pixels.
        helpLines = bodyFont.wrapText(charsetReader.packChars(readString("help.text")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, softBreak, hardBreak);
        // visibleLines is the number of whole lines that fit into the configured field, and
        // helpHalfHeight is then recomputed to fit exactly that many lines plus padding. With
        // HELP_FIELD_HEIGHT 60 and a 13-pixel line: 120 / 13 = 9 lines, then (117 + 2 + 1) / 2 + 1
        // = 61.
        visibleLines = helpHalfHeight * 2 / (bodyFont.lineHeight + lineSpacing);
        helpHalfHeight = ((bodyFont.lineHeight + lineSpacing) * visibleLines + textPadding * 2 + 1) / 2 + 1;
        aboutLines = bodyFont.wrapText(charsetReader.packChars(readString("ABOUT_TEXT")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, softBreak, hardBreak);
        readInt("ABOUT_FIELD_HEIGHT");
        arcadeArrowOffsetX = readInt("ARCADE_ARROW_OFFSET_X");
        arcadeArrowOffsetY = readInt("ARCADE_ARROW_OFFSET_Y");
        arcadeArrowMovementSize = readInt("ARCADE_ARROW_MOVEMENT_SIZE");
        readInt("ARCADE_ARROW_MOVEMENT_SPEED");
        arcadeArrowMovementStep = readInt("ARCADE_ARROW_MOVEMENT_STEP");
        winningRadius = readInt("WINNING_AREA_RADIUS");
        readInt("ARCADE_PARAM_MARG_X");
        readInt("ARCADE_PARAM_MARG_Y");
        readHexInt("ARCADE_PARAM_COLOR");
        charsetReader.packChars(readString("ARCADE_PARAM_TEXT_1"));
        charsetReader.packChars(readString("ARCADE_PARAM_TEXT_2"));
        // One packed text per hint index. processFrame and handleGameKey set hintIndex to 0, 1, 2
        // and 3, so HINTS_COUNT has to be at least 4 for paintHint to find each text.
        hintTexts = new int[readInt("HINTS_COUNT")][];
        for(int hint = 0; hint < hintTexts.length; hint++)
            hintTexts[hint] = charsetReader.packChars(readString((new StringBuffer()).append("HINT_TEXT_").append(hint).toString()));

        // Half height and margin of the finish panel, read by paintFinish to place the title near
        // the top and the end text near the bottom.
        finishHalfHeight = readInt("FINISH_FIELD_HEIGHT");
        finishMargin = readInt("FINISH_MARGIN");
        finishText = charsetReader.packChars(readString("FINISH_END_TEXT"));
        loadingText = charsetReader.packChars(readString("LOGO_TEXT_LOADING"));
        int pressLines[][];
        // The press prompt wraps at 167 pixels. paintLoading draws only the first two lines, and
        // logoText2 stays null when the prompt fits on one line.
        logoText1 = (pressLines = bodyFont.wrapText(charsetReader.packChars(readString("LOGO_TEXT_PRESS")), 167, softBreak, hardBreak))[0];
        if(pressLines.length > 1)
            logoText2 = pressLines[1];
        else
            readHexInt("LOGO_BAR_COLOR");
        logoBarWidth = readInt("LOGO_BAR_WIDTH");
        logoBarHeight = readInt("LOGO_BAR_HEIGHT");
        readInt("LOGO_BAR_POS");
        readInt("LOGO_TEXT_POS");
    }

    /**
     * Until startup reaches stage 1, paint only shows the decrypted splash image centred on black,
     * and it unscrambles one more check string per call. After that it dispatches on screenState.
     * Clearing keyBusy at the end lets keyPressed accept the next key, so input is paced to one
     * key per painted frame.
     */
    public final void paint(Graphics graphics)
    {
        if(startupStage < 1)
        {
            // checkValues has 20 entries, and run() paints up to 32 shown frames in its 2048 ms,
            // which is enough to unscramble all of them; entry i is ready after i + 1 paints.
            if(unscrambledCount < 20)
            {
                checkValues[unscrambledCount] = unscramble(checkValues[unscrambledCount]);
                unscrambledCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            // Anchor 3 is HCENTER | VCENTER, so the splash image is centred on the screen.
            if(splashImage != null)
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        switch(screenState)
        {
        case -1:
            break;

        case 1:
            paintLoading(graphics);
            break;

        case 4:
        case 5:
            paintHelp(graphics);
            break;

        case 2:
        case 7:
        case 8:
        case 9:
        default:
            break;

        case 3:
            paintMenu(graphics);
            break;

        case 6:
            paintOptions(graphics);
            break;

        case 10:
            paintGame(graphics);
            break;

        case 89:
            paintFinish(graphics);
            break;

        case 99:
            paintError(graphics);
            break;
        }
        keyBusy = false;
    }

    /**
     * Drops the key while keyBusy is still set from an earlier key that has not yet been followed
     * by a paint, or while inputLocked is set. For states without a handler the flag stays set
     * until the next paint clears it. In state 99 any key exits the application.
     */
    public final void keyPressed(int keyCode)
    {
        if(keyBusy || inputLocked)
            return;
        keyBusy = true;
        switch(screenState)
        {
        case -1:
            return;

        case 1:
            handleLoadingKey();
            return;

        case 4:
        case 5:
            handleHelpKey(keyCode);
            return;

        case 2:
        case 7:
        case 8:
        case 9:
        default:
            return;

        case 3:
            handleMenuKey(keyCode);
            return;

        case 10:
            handleGameKey(keyCode);
            return;

        case 6:
            handleOptionsKey(keyCode);
            return;

        case 89:
            handleFinishKey(keyCode);
            return;

        case 99:
            exitApp();
            return;
        }
    }

    /**
     * Ignores repeats while the menu is still sliding towards its target, and ignores a held FIRE,
     * so holding the key cannot trigger a menu action or a story step twice. Other repeats act as
     * new presses and are still paced by keyBusy.
     */
    public final void keyRepeated(int keyCode)
    {
        if(menuAnimating && menuPosition != menuTarget)
            return;
        if(getGameAction(keyCode) == FIRE)
        {
            return;
        } else
        {
            keyPressed(keyCode);
            return;
        }
    }

    /**
     * Maps key codes to game actions. -6 (left soft key) counts as FIRE. Codes the platform
     * rejects map to 0 instead of throwing.
     */
    public final int getGameAction(int keyCode)
    {
        // When remapKeys is set, digit keys 0-9 are rewritten to other digits before lookup.
        // Unlisted codes pass through unchanged.
        if(remapKeys)
        {
            if(keyCode == KEY_NUM0)
                keyCode = KEY_NUM3;
            else
            if(keyCode == KEY_NUM1)
                keyCode = KEY_NUM1;
            else
            if(keyCode == KEY_NUM2)
                keyCode = KEY_NUM4;
            else
            if(keyCode == KEY_NUM3)
                keyCode = KEY_NUM4;
            else
            if(keyCode == KEY_NUM4)
                keyCode = KEY_NUM7;
            else
            if(keyCode == KEY_NUM5)
                keyCode = KEY_NUM8;
            else
            if(keyCode == KEY_NUM6)
                keyCode = KEY_NUM8;
            else
            if(keyCode == KEY_NUM7)
                keyCode = KEY_NUM9;
            else
            if(keyCode == KEY_NUM8 || keyCode == KEY_NUM9)
                keyCode = KEY_NUM6;
        }
        if(keyCode == -6)
            return FIRE;
        try
        {
            return super.getGameAction(keyCode);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            return 0;
        }
    }

    /**
     * Record 1 holds a boolean musicOn followed by an int volume, the order saveSettings writes
     * them in. If the store is missing or cannot be read, the defaults are music on and volume
     * maxVolume / 2 = 5, and the arcade menu flag and first arcade frame are reset. An IOException
     * keeps whatever was read before it.
     */
    public static void loadSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Settings", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            musicOn = datainputstream.readBoolean();
            volumeLevel = datainputstream.readInt();
            datainputstream.close();
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception)
        {
            musicOn = true;
            useArcadeMenu = false;
            firstArcadeFrameId = -1;
            volumeLevel = maxVolume / 2;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Deletes and recreates the store so the single record written here is the first record of a
     * fresh store, which is the record id 1 that loadSettings reads. A failed delete, as when no
     * store exists yet, is only printed and the write still goes ahead.
     */
    public static void saveSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("Settings");
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(musicOn);
            dataoutputstream.writeInt(volumeLevel);
            dataoutputstream.flush();
            // The record is 5 bytes: 1 for the boolean and 4 for the int.
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            dataoutputstream.close();
            recordstore.closeRecordStore();
            return;
        }
        catch(RecordStoreNotOpenException notopenexception)
        {
            notopenexception.printStackTrace();
            return;
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return;
        }
    }

    public final void startGameThread()
    {
        (new GameThread(this, 1)).start();
    }

    /**
     * Merges three UTF resource files into one table of key=value records. Each record is split at
     * its first '=', so values may contain '='; empty records and records without '=' are skipped,
     * and a key repeated in a later file replaces the earlier value.
     */
    public final Hashtable loadLanguageFiles()
    {
        DataInputStream in = null;
        Hashtable hashtable = new Hashtable();
        String paths[] = {
            "/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"
        };
        for(int index = 0; index < paths.length; index++)
            try
            {
                in = new DataInputStream(openResource(getClass(), paths[index]));
                String line;
                // The loop ends only when readUTF throws at end of stream. That exception is
                // caught per file, which closes the stream, so the remaining files are still read.
                while((line = in.readUTF()) != null) 
                    if(line.length() > 0 && line.indexOf('=') >= 0)
                        hashtable.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
            catch(IOException ioexception)
            {
                try
                {
                    in.close();
                }
                catch(IOException closeexception) { }
            }

        return hashtable;
    }

    /**
     * Parses the value as a decimal int. A missing key (null) or a malformed number switches to
     * the error screen naming the key and returns 0, which the caller then uses.
     */
    private int readInt(Object key)
    {
        try
        {
            return Integer.parseInt((String)strings.get(key));
        }
        catch(Exception exception)
        {
            showError((new StringBuffer()).append("Can't read ").append(key).toString());
        }
        return 0;
    }

    /**
     * Same as readInt but in base 16: "ff0000" gives 16711680.
     */
    private int readHexInt(Object key)
    {
        try
        {
            return Integer.parseInt((String)strings.get(key), 16);
        }
        catch(Exception exception)
        {
            showError((new StringBuffer()).append("Can't read ").append(key).toString());
        }
        return 0;
    }

    /**
     * Returns the raw text; for a missing key it shows the error screen and still returns null to
     * the caller.
     */
    private String readString(Object key)
    {
        String value;
        if((value = (String)strings.get(key)) == null)
            showError((new StringBuffer()).append("Can't read '").append(key).toString());
        return value;
    }

    /**
     * Reads frames as UTF records: a header record, then one record per text. In the header, chars
     * 1-3 are the frame id, char 5 the image code, char 6 the type and char 8 a count digit. From
     * char 10 come two speaker letters per text, then 3-digit links every 4 chars starting at 11 +
     * 2 × textCount. Each frame is stored at its id, so unused ids leave null gaps in frames.
     */
    public final void loadScenario()
    {
        InputStream inputstream = openResource(getClass(), "scenario.txt.JUTF");
        if(inputstream == null)
        {
            showError("Scenario file missing!");
            return;
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        frames = new Vector(100);
        String line = null;
        try
        {
            // readUTF never returns null, so this loop ends when readUTF throws EOFException at
            // the end of the stream, which is caught as normal completion.
            while((line = datainputstream.readUTF()) != null) 
                if(line.length() != 0)
                {
                    int frameId = Integer.parseInt(line.substring(1, 4));
                    // A second header with an id that is already used stops loading with an error
                    // instead of replacing the frame.
                    if(frames.size() > frameId && frames.elementAt(frameId) != null)
                    {
                        showError((new StringBuffer()).append("Frame ").append(frameId).append(" already exists!").toString());
                        return;
                    }
                    char imageCode = line.charAt(5);
                    char type = line.charAt(6);
                    // Subtracting 48, the code of '0', turns the count digit into a number.
                    int textCount = line.charAt(8) - 48;
                    int linkCount = textCount;
                    // For A frames the digit counts aim choices. Digit 2 gives 5 links (link 0,
                    // then a mask and target pair per choice) and 4 texts, the two extra texts
                    // being shown after the aim (index textCount − 2) and after a win (index
                    // textCount − 1). C frames get one more link after the choice links, which
                    // processFrame reads as the part mask.
                    if(type == 'A')
                    {
                        linkCount = 2 * textCount + 1;
                        textCount += 2;
                    } else
                    if(type == 'C')
                        linkCount++;
                    else
                    if(type == 'J')
                    {
                        // Type J gets two extra links and one extra text. links[0] names the
                        // frame whose recorded choice picks the jump target.
                        linkCount += 2;
                        textCount++;
                    }
                    LevelData framedata = new LevelData(frameId, imageCode, type, textCount, linkCount);
                    // Speaker letters become 0-based portrait indices ('A' is 0). The first
                    // textCount entries belong to the questions and the next textCount to the
                    // answers, and a character below 'A' gives a negative index, which paintGame
                    // treats as no speaker.
                    for(int pair = 0; pair < 2 * textCount; pair++)
                        framedata.speakers[pair] = line.charAt(10 + pair) - 65;

                    // With textCount 2, the links are read from chars 15-17, 19-21 and so on, one
                    // separator char apart.
                    for(int link = 0; link < linkCount; link++)
                        framedata.links[link] = Integer.parseInt(line.substring(11 + textCount * 2 + link * 4, 14 + textCount * 2 + link * 4));

                    for(int text = 0; text < textCount; text++)
                    {
                        String textLine = datainputstream.readUTF();
                        if(type == 'I')
                            framedata.questions[text] = activeFont.wrapText(charsetReader.packChars(textLine), 160, softBreak, hardBreak);
                        else
                        {
                            int width = 160;
                            // When several options are offered with side arrows (more than one
                            // text in D, C or J frames, or more than 3 texts, which means two or
                            // more aim choices, in A frames), questions wrap narrower to leave
                            // room for the arrows. Answers wrap at 160 in every case.
                            if(textCount > 1 && (type == 'D' || type == 'C' || type == 'J') || textCount > 3 && type == 'A')
                                width = 176 - arrowImage.getWidth() - 12;
                            int questionCodes[] = charsetReader.packChars(textLine.substring(0, textLine.indexOf('#')));
                            int answerCodes[] = charsetReader.packChars(textLine.substring(textLine.indexOf('#') + 1));
                            framedata.questions[text] = activeFont.wrapText(questionCodes, width, softBreak, hardBreak);
                            framedata.answers[text] = activeFont.wrapText(answerCodes, 160, softBreak, hardBreak);
                        }
                    }

                    // Grows the vector so that setElementAt accepts an id beyond its current size.
                    if(frames.size() < frameId + 1)
                        frames.setSize(frameId + 1);
                    frames.setElementAt(framedata, frameId);
                }
        }
        catch(EOFException eofexception) { }
        catch(NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            // The '\' in these messages is the hard break code, so paintError starts a new line
            // before the offending record.
            showError((new StringBuffer()).append("Can't parse some numbers at\\").append(line).toString());
            return;
        }
        catch(StringIndexOutOfBoundsException stringindexoutofboundsexception)
        {
            stringindexoutofboundsexception.printStackTrace();
            showError((new StringBuffer()).append("Can't parse header at\\").append(line).toString());
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            showError((new StringBuffer()).append("Can't read frame at\\").append(line).toString());
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            showError((new StringBuffer()).append("Unknown error.\\").append(exception.getMessage()).toString());
            return;
        }
        finally
        {
            // Closes the stream on every exit path, including the early return for a duplicate id.
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception) { }
        }
    }

    /**
     * Music start and stop use GameThread codes 10 and 11, the same codes the music menu and the
     * options screen start; hideNotify and showNotify call these two methods.
     */
    public final void startMusic()
    {
        (new GameThread(this, 10)).start();
    }

    public final void stopMusic()
    {
        (new GameThread(this, 11)).start();
    }

    /**
     * Creates a MIDI player with loop count −1, which repeats without end, and applies volumeLevel
     * × 10 on the 0-100 VolumeControl scale, so level 5 gives 50. A null player turns music off,
     * and an exception shows the error screen instead.
     */
    public final void loadMusic()
    {
        try
        {
            musicPlayer = Manager.createPlayer(openResource(getClass(), "/melody.mid"), "audio/midi");
            if(musicPlayer == null)
            {
                musicOn = false;
                return;
            }
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            showError((new StringBuffer()).append("Can't load music file!\\").append(exception.getMessage()).toString());
            return;
        }
        VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
        if(volumecontrol != null)
            volumecontrol.setLevel(volumeLevel * 10);
    }

    /**
     * Three phases. Until loadDone is set and titleImage exists, only the splash logo on backColor
     * is drawn. While loadProgress is below 100, the title is shown with outlined loading text and
     * a progress bar. At 100, the press prompt appears only while pressTextShown is set, so it can
     * blink. Each call requests garbage collection first.
     */
    private void paintLoading(Graphics graphics)
    {
        System.gc();
        if(!loadDone || titleImage == null)
        {
            if(splashLogo != null)
            {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashLogo, 88, 104, 3);
            }
            return;
        }
        graphics.drawImage(titleImage, 88, 104, 3);
        if(loadProgress < 100)
        {
            graphics.setColor(backColor);
            // Anchor 33 is HCENTER | BOTTOM, so the loading text sits just above the bar.
            drawOutlinedText(graphics, loadingText, 88, 104, 33, foreColor);
            graphics.setColor(foreColor);
            graphics.drawRect((88 - logoBarWidth) - 1, (104 + logoBarHeight) + 1, 2 * (logoBarWidth + 2) - 3, logoBarHeight + 1);
            graphics.setColor(backColor);
            graphics.drawRect((88 - logoBarWidth) - 2, ((104 + logoBarHeight) - 1) + 1, 2 * (logoBarWidth + 2) - 1, logoBarHeight + 3);
            // The bar fills loadProgress percent of its 2 × logoBarWidth width: with logoBarWidth
            // 50 and progress 40, the fill is 40 pixels wide.
            graphics.fillRect(88 - logoBarWidth, (((104 + logoBarHeight) - 1) + 2) + 1, loadProgress * 2 * logoBarWidth / 100, logoBarHeight);
        } else
        if(pressTextShown)
        {
            graphics.setColor(backColor);
            if(logoText2 == null || logoText2.length == 0)
            {
                // Anchor 17 is HCENTER | TOP. One prompt line is centred on the screen middle;
                // with two lines, the first sits above the middle and the second below it.
                drawOutlinedText(graphics, logoText1, 88, 104 - activeFont.lineHeight / 2 + 1, 17, foreColor);
            } else
            {
                drawOutlinedText(graphics, logoText1, 88, 104 - activeFont.lineHeight + 1, 17, foreColor);
                drawOutlinedText(graphics, logoText2, 88, 104 + 1, 17, foreColor);
            }
        }
    }

    /**
     * Keys count only once loading has reached 100 and loadDone is set. The splash logo is dropped
     * so it can be collected, and the music question opens; choosing either answer there then
     * opens the main menu through handleMenuKey.
     */
    private void handleLoadingKey()
    {
        if(loadProgress == 100 && loadDone)
        {
            stopPressBlink = true;
            splashLogo = null;
            backgroundImage = titleImage;
            enterMusicMenu();
        }
    }

    /**
     * Main menu. The arcade variant is chosen while useArcadeMenu is set. The slide starts on a
     * helper thread.
     */
    private void enterMainMenu(boolean resetSelection)
    {
        // keyBusy is held while the menu tables are swapped, so a key arriving meanwhile is
        // dropped; GameThread code 4 then receives the menu state 3, the same way other screens
        // pass their own state.
        keyBusy = true;
        backgroundImage = titleImage;
        menuType = 1;
        if(useArcadeMenu)
        {
        	activeMenu = arcadeMenu;
            activeMenuOrder = arcadeMenuOrder;
          
        } else
        {
        	activeMenu = mainMenu;
            activeMenuOrder = mainMenuOrder;
        }
        // Spacing between the three icon slots: with a 40-pixel icon, (176 − 120) / 3 = 18 pixels.
        menuIconGap = (176 - menuIconWidth * menuIconCount) / menuIconCount;
        showFailImage = false;
        if(resetSelection)
            menuStartIndex = 0;
        (new GameThread(this, 4, 3)).start();
        keyBusy = false;
    }

    /**
     * Pushes the current state, the game screen, so that the continue item can pop it and return
     * there.
     */
    private void enterGameMenu(boolean resetSelection)
    {
        screenStack.addElement(new Integer(screenState));
        if(resetSelection)
            menuStartIndex = 0;
        menuType = 2;
        activeMenu = gameMenu;
        activeMenuOrder = gameMenuOrder;
        gameReset = true;
        (new GameThread(this, 4, 3)).start();
    }

    /**
     * Preselects index 1 when music is on and index 0 when it is off, matching the off-then-on
     * order of musicMenu.
     */
    private void enterMusicMenu()
    {
        menuStartIndex = musicOn ? 1 : 0;
        menuType = 3;
        activeMenu = musicMenu;
        activeMenuOrder = musicMenuOrder;
        menuIconGap = (176 - iconsImage.getHeight() * menuIconCount) / menuIconCount;
        (new GameThread(this, 4, 3)).start();
    }

    /**
     * Draws a carousel of three icon slots centred at x 88: small icons behind, the full-size icon
     * framed in the middle, the title of the target item below, and side arrows. menuScrollOffset
     * shifts every slot during a slide, and menuPosition, which may run past either end of the
     * list, is wrapped to an item index for each slot.
     */
    private void paintMenu(Graphics graphics)
    {
        if(!paintBackground(graphics))
            return;
        int left = 88 - menuIconWidth / 2;
        int top = 104 - menuFieldHeight + menuIconsPosition;
        // Outside menuState 3, small icons are drawn in slots −2 to 2 so that neighbours stay
        // visible while sliding; each comes from column menuOrder[item] of the small-icon strip.
        if(menuState != 3)
            for(int slot = -(menuIconCount / 2 + 1); slot <= menuIconCount / 2 + 1; slot++)
            {
                int iconLeft = (left + slot * (menuIconWidth + menuIconGap)) - menuScrollOffset;
                iconLeft += (menuIconWidth - menuIconSmallWidth) / 2;
                int iconTop = top + (iconsImage.getHeight() - smallIconsImage.getHeight()) / 2;
                // With 5 items, position 0 and slot −1 give wrapIndex(−1, 5) = 4, the last item.
                drawClipped(graphics, smallIconsImage, iconLeft, iconTop, 0 + menuIconSmallWidth, smallIconsImage.getHeight(), menuOrder[wrapIndex(slot + menuPosition, menuItems.length)] * menuIconSmallWidth, 0);
            }

        // The clip is cut to the centre frame and to the open band, so the full-size icons in
        // slots −1 and 1 show only while they slide into the frame.
        graphics.setClip(left - 2, Math.max(top - 2, (104 - menuHalfHeight) + 1), menuIconWidth + 2 * 2, Math.min(iconsImage.getHeight() + 2 * 2, 2 * menuHalfHeight - 1));
        for(int slot = -(menuIconCount / 2); slot <= menuIconCount / 2; slot++)
        {
            int iconLeft = left + slot * (menuIconWidth + menuIconGap) - menuScrollOffset;
            drawClipped(graphics, iconsImage, iconLeft, top, 0 + menuIconWidth, iconsImage.getHeight(), 0 + menuOrder[wrapIndex(slot + menuPosition, menuItems.length)] * menuIconWidth, 0);
        }

        // The frame and texts are clipped to the open band, which grows and shrinks with
        // menuOpening.
        graphics.setClip(0, (104 - menuHalfHeight) + 1, 176, 2 * menuHalfHeight - 1);
        graphics.drawRect(left - 4, top - 4, 0 + menuIconWidth + 7, iconsImage.getHeight() + 7);
        graphics.drawRect(left - 3, top - 3, 0 + menuIconWidth + 5, iconsImage.getHeight() + 5);
        int textY = (104 + menuFieldHeight) - menuTextMargin;
        // The title follows menuTarget rather than menuPosition, so it changes as soon as a key is
        // pressed. With a subtitle, the two lines sit half a line above and below textY.
        if(menuSubtitles[wrapIndex(menuTarget, menuItems.length)] == null || menuSubtitles[wrapIndex(menuTarget, menuItems.length)].length == 0)
            titleFont.drawTextAligned(graphics, menuItems[wrapIndex(menuTarget, menuItems.length)], 88, textY, 33);
        else
        {
            titleFont.drawTextAligned(graphics, menuItems[wrapIndex(menuTarget, menuItems.length)], 88, textY - titleFont.lineHeight / 2, 33);
            titleFont.drawTextAligned(graphics, menuSubtitles[wrapIndex(menuTarget, menuItems.length)], 88, textY + titleFont.lineHeight / 2, 33);
        }
        int arrowTop = textY - (titleFont.lineHeight / 2 + arrowImage.getHeight() / 4);
        // The top half of arrowImage holds the left arrow on its left and the right arrow on its
        // right; arrowOffset moves both inwards by the same amount.
        drawClipped(graphics, arrowImage, 0 + menuArrowMargin + arrowOffset, arrowTop, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
        drawClipped(graphics, arrowImage, 176 - menuArrowMargin - arrowOffset - arrowImage.getWidth() / 2, arrowTop, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
        paintBorders(graphics);
    }

    /**
     * Draws the background, part marks and overlays. It returns true only when the menu band is
     * open, and leaves the clip set to that band.
     */
    private boolean paintBackground(Graphics graphics)
    {
        // Without a background the frame cannot be drawn, so the error screen is shown instead.
        if(backgroundImage == null)
        {
            showError("Background image not defined!");
            return false;
        }
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(foreColor);
        if(showFailImage)
            graphics.drawImage(failImage, 0, 0, 20);
        else
            graphics.drawImage(backgroundImage, 0, 0, 20);
        if(arcadeStage != -1 || showParts)
            paintParts(graphics, showFailImage, partMask);
        // Stage 4 lays the film image over the part marks.
        if(arcadeStage == 4)
            graphics.drawImage(filmImage, 0, 0, 0);
        // If the HUD image is missing, a small red square marks its place.
        if(arcadeStage == 2 || arcadeStage == 3)
            if(hudImage != null)
                graphics.drawImage(hudImage, 0, 0, 20);
            else
            {
                graphics.setColor(0xff0000);
                graphics.drawRect(0, 0, 10, 10);
                graphics.setColor(0);
            }
        // A closed band (menuOpening 0) leaves only the background, and the false return tells
        // callers to skip their own content.
        if(menuOpening == 0)
            return false;
        graphics.setColor(menuBorderColor);
        // menuHalfHeight follows menuOpening on every frame; paintBorders and paintHelp read it.
        menuHalfHeight = menuOpening;
        graphics.setClip(0, 104 - menuHalfHeight, getWidth(), 2 * menuHalfHeight);
        // The mask image is drawn only inside the clipped band, which the calling screen then
        // draws over.
        graphics.drawImage(maskImage, 0, 0, 0);
        return true;
    }

    /**
     * Restores the full-screen clip and draws the top and bottom edges of the band in black; the
     * bottom line sits at 104 + menuHalfHeight − 1 so that it stays inside the band.
     */
    private void paintBorders(Graphics graphics)
    {

        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        int topLine = 104 - menuHalfHeight;
        int bottomLine = 104 + menuHalfHeight;
        graphics.drawLine(0, topLine, getWidth(), topLine);
        graphics.drawLine(0, bottomLine - 1, getWidth(), bottomLine - 1);
    }

    /**
     * LEFT and RIGHT move the selection, and FIRE acts only once the slide has finished, when
     * position equals target. The chosen action is found by comparing menuIds[position] by
     * reference with the shared item arrays.
     */
    private void handleMenuKey(int keyCode)
    {
        if(inputLocked)
            return;
        // Once the target is a full lap ahead of the position (5 steps in a 5-item menu), further
        // presses are dropped until the slide catches up.
        if(Math.abs(menuPosition - menuTarget) >= menuItems.length)
            return;
        switch(getGameAction(keyCode))
        {
        case LEFT:
            // In menuState 3 the position moves together with the target, so the carousel steps
            // without a slide; otherwise only menuTarget changes here, and menuPosition is changed
            // through the static add and set accessors.
            if(menuState == 3)
            {
                menuPosition--;
                menuTarget = menuPosition;
                return;
            } else
            {
                menuTarget--;
                return;
            }

        case RIGHT:
            if(menuState == 3)
            {
                menuPosition++;
                menuTarget = menuPosition;
                return;
            } else
            {
                menuTarget++;
                return;
            }

        case FIRE:
            break;

        default:
            return;
        }
        if(menuPosition == menuTarget)
        {
            // Normalises both values into 0..length − 1 so that later slides start from a wrapped
            // index: position −1 in a 5-item menu becomes 4.
            menuTarget = menuPosition = wrapIndex(menuPosition, menuItems.length);
            if(menuIds[menuPosition] == startItems)
            {
                startGameplay(true);
                return;
            }
            if(menuIds[menuPosition] == arcadeItems)
            {
                // Arcade play starts at the first A frame reached in an earlier run, as held in
                // firstArcadeFrameId.
                startFrame(firstArcadeFrameId);
                return;
            }
            if(menuIds[menuPosition] == fotoDebugItems)
            {
                startFrame(51);
                return;
            }
            if(menuIds[menuPosition] == continueItems)
            {
                // Pops the state pushed by enterGameMenu and passes it to GameThread code 4, then
                // starts code 6, the same code startGameplay starts.
                int previousState = ((Integer)screenStack.pop()).intValue();
                (new GameThread(this, 4, previousState)).start();
                (new GameThread(this, 6)).start();
                return;
            }
            if(menuIds[menuPosition] == aboutItems)
            {
                enterHelpScreen(4);
                return;
            }
            if(menuIds[menuPosition] == instructionItems)
            {
                enterHelpScreen(5);
                return;
            }
            if(menuIds[menuPosition] == optionItems)
            {
                enterOptions();
                return;
            }
            if(menuIds[menuPosition] == gotoMainItems)
            {
                // Clears the frame, arcade and part state of the run, then falls through to
                // enterMainMenu(true) below, as the two music answers do.
                gameReset = true;
                currentFrame = null;
                loadedImageCode = -1;
                arcadeActive = false;
                dialogMode = -1;
                arcadeStage = -1;
                partMask = defaultPartMask;
                jumpIndex = -1;
                choiceIndex = 0;
                showParts = false;
                showFailImage = false;
            } else
            if(menuIds[menuPosition] == exitItems)
            {
                exiting = true;
                waitMillis(50);
                (new GameThread(this, 99)).start();
                return;
            } else
            if(menuIds[menuPosition] == musicOffItems)
            {
                // Both music answers set musicChosen, which hideNotify and showNotify require
                // before they pause or resume music.
                musicOn = false;
                musicChosen = true;
            } else
            if(menuIds[menuPosition] == musicOnItems)
            {
                musicOn = true;
                musicChosen = true;
                (new GameThread(this, 10)).start();
            } else
            {
                // An id that matches no item leaves the menu as it is.
                return;
            }
            enterMainMenu(true);
            return;
        }
    }

    /**
     * Selects index 0, the OK row, pushes the current state for OK to return to, and starts
     * GameThread code 4 with options state 6, then code 9.
     */
    private void enterOptions()
    {
        optionIndex = 0;
        screenStack.push(new Integer(screenState));
        (new GameThread(this, 4, 6)).start();
        (new GameThread(this, 9)).start();
    }

    private void paintOptions(Graphics graphics)
    {
        if(!paintBackground(graphics))
            return;
        // Rows are laid out bottom-up: with a 15-pixel line, spacing 6 and half height 37, the
        // music row is at y 75, the sound switch at 96 and OK at 117.
        for(int option = 0; option < optionTexts.length; option++)
        {
            int optionY = (104 - optionsHalfHeight + 3 * optionSpacing / 2) - 1;
            optionY += (optionTexts.length - 1 - option) * (titleFont.lineHeight + optionSpacing);
            String label = optionTexts[option];
            // Labels are matched by reference to the String fields and then get their current
            // value appended: the volume number for music, yes or no for the sound switch.
            if(optionTexts[option] == musicOptionText)
                label = (new StringBuffer()).append(label).append(": ").append(volumeLevel).toString();
            else
            if(optionTexts[option] == enableSoundText)
                label = (new StringBuffer()).append(label).append(": ").append(musicOn ? yesText : noText).toString();
            titleFont.drawTextAligned(graphics, charsetReader.packChars(label), 88, optionY, 17);
            if(optionIndex == option)
            {
                graphics.setColor(highlightColor);
                graphics.drawRect(2, optionY, 176 - 2 * 2 - 1, titleFont.lineHeight + 1);
                graphics.drawRect(1, optionY - 1, 176 - 2 * 1 - 1, titleFont.lineHeight + 2 * 1 + 1);
                // Only the adjustable rows above OK show side arrows, and these move half as far
                // as the menu arrows.
                if(optionIndex > 0)
                {
                    drawClipped(graphics, arrowImage, menuArrowMargin + arrowOffset / 2, (optionY + 1 + titleFont.lineHeight / 2) - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
                    drawClipped(graphics, arrowImage, 176 - menuArrowMargin - arrowOffset / 2 - arrowImage.getWidth() / 2, (optionY + 1 + titleFont.lineHeight / 2) - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
                }
                graphics.setColor(0);
            }
        }

        paintBorders(graphics);
    }

    /**
     * Options screen. Up and down move the selection; left and right adjust the volume
     * (1..maxVolume) or toggle music. Fire on OK returns to the pushed state.
     */
    private void handleOptionsKey(int keyCode)
    {
    	int previousState;
        if(inputLocked)
            return;
        switch(getGameAction(keyCode))
        {
        case DOWN:
            // Index 0 is the bottom row, so DOWN decrements: from OK, wrapIndex(−1, 3) = 2 wraps
            // round to the top row.
            optionIndex = wrapIndex(--optionIndex, optionTexts.length);
            repaint();
            break;

        case UP:
            optionIndex = wrapIndex(++optionIndex, optionTexts.length);
            repaint();
            break;

        case LEFT:
            // Volume stays within 1..maxVolume. LEFT and RIGHT both toggle the sound switch, and
            // each toggle starts or stops music to match.
            if(optionTexts[optionIndex] == musicOptionText && volumeLevel > 1)
                volumeLevel--;
            if(optionTexts[optionIndex] == enableSoundText)
            {
                musicOn = !musicOn;
                (musicOn ? new GameThread(this, 10) : new GameThread(this, 11)).start();
            }
            repaint();
            break;

        case RIGHT:
            if(optionTexts[optionIndex] == musicOptionText && volumeLevel < maxVolume)
                volumeLevel++;
            if(optionTexts[optionIndex] == enableSoundText)
            {
                musicOn = !musicOn;
                (musicOn ? new GameThread(this, 10) : new GameThread(this, 11)).start();
            }
            repaint();
            break;

        case FIRE:
            if(optionTexts[optionIndex] == okText)
            {
                previousState = ((Integer)screenStack.pop()).intValue();
                (new GameThread(this, 4, previousState)).start();
            }
            break;
        }
        if(musicOn)
        {
            // After LEFT or RIGHT, the new level × 10 goes to both players; a missing player or
            // control only ends that attempt, because the exceptions are swallowed.
            switch(getGameAction(keyCode))
            {
            case LEFT:
            case RIGHT:
                try
                {
                    VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
                    if(volumecontrol != null)
                        volumecontrol.setLevel(volumeLevel * 10);
                }
                catch(Exception exception) { }
                try
                {
                    VolumeControl soundVolume = (VolumeControl)soundPlayer.getControl("VolumeControl");
                    if(soundVolume != null)
                        soundVolume.setLevel(volumeLevel * 10);
                }
                catch(Exception exception) { }
                break;
            }
            // For the sound option, music stops and the sound effect plays instead.
            if(optionTexts[optionIndex] == soundOptionText)
            {
                try
                {
                    musicPlayer.stop();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                waitMillis(200);
                try
                {
                    if(soundPlayer.getState() != Player.STARTED)
                        soundPlayer.start();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                return;
            }
            // If music is on but not playing, the sound effect is stopped first and music restarts
            // after a 200 ms pause.
            if(musicPlayer.getState() != Player.STARTED)
            {
                try
                {
                    soundPlayer.stop();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                waitMillis(200);
                try
                {
                    musicPlayer.start();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Pushes the current state for FIRE to pop later, picks the help lines for state 5 and the
     * about lines for any other value, and starts at the first line.
     */
    private void enterHelpScreen(int screen)
    {
        screenStack.addElement(new Integer(screenState));
        textLines = screen != 5 ? aboutLines : helpLines;
        scrollLine = 0;
        (new GameThread(this, 4, screen)).start();
    }

    /**
     * Draws visibleLines lines from scrollLine inside the band, then up and down arrows taken from
     * the lower half of arrowImage while more text lies above or below.
     */
    private void paintHelp(Graphics graphics)
    {
        if(!paintBackground(graphics))
            return;
        graphics.setColor(0);
        for(int row = 0; row < visibleLines && row < textLines.length; row++)
        {
            BitmapFont lineFont;
            int line[];
            // A line whose first code's low byte equals boldMarker switches to boldFont and is
            // passed through TextRenderer.sliceInts(line, 1) before drawing.
            if ((line = textLines[row + scrollLine]) != null && line.length > 0 && (line[0] & 0xff) == boldMarker)
            {
                line = TextRenderer.sliceInts(line, 1);
                lineFont = boldFont;
            } else
            {
                lineFont = bodyFont;
            }
            int lineY = (104 - helpHalfHeight + textPadding) + row * (bodyFont.lineHeight + (0 + lineSpacing));
            // Rows outside the currently open band are skipped, so while the band opens the text
            // appears from the middle outwards.
            if(lineY + bodyFont.lineHeight > 104 - menuHalfHeight && lineY < 104 + menuHalfHeight)
                lineFont.drawTextAligned(graphics, line, (88 - arrowImage.getWidth() / 4) - 0, lineY, 17);
        }

        if(scrollLine > 0)
            drawClipped(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, 104 - helpHalfHeight + arrowOffset / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, arrowImage.getHeight() / 2);
        // With 20 lines and 9 visible, scrollLine runs from 0 to 11, and the down arrow shows
        // until it reaches 11; handleHelpKey uses the same bound.
        if(scrollLine < textLines.length - visibleLines)
            drawClipped(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, (104 + helpHalfHeight - arrowImage.getHeight() / 2) - arrowOffset / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2);
        paintBorders(graphics);
    }

    private void handleHelpKey(int keyCode)
    {
        if(inputLocked)
            return;
        switch(getGameAction(keyCode))
        {
        case UP:
            if(scrollLine > 0)
                scrollLine--;
            repaint();
            return;

        case DOWN:
            if(scrollLine < textLines.length - visibleLines)
                scrollLine++;
            repaint();
            return;

        case FIRE:
            // FIRE pops the state pushed by enterHelpScreen and returns there.
            int previousState = ((Integer)screenStack.pop()).intValue();
            (new GameThread(this, 4, previousState)).start();
            return;

        default:
            return;
        }
    }

    /**
     * When the last frame's first answer does not start with the "(-)" marker, it is drawn as a
     * title near the top and the end text near the bottom; otherwise only the end text is drawn,
     * centred.
     */
    private void paintFinish(Graphics graphics)
    {
        if(!paintBackground(graphics))
            return;
        int titleY = 104 - finishHalfHeight + finishMargin;
        int endY;
        // Compares the first packed int, which holds the first three codes, with the first packed
        // int of "(-)".
        if(currentFrame != null && currentFrame.answers[0][0][0] != charsetReader.packChars("(-)")[0])
        {
            titleFont.drawTextAligned(graphics, currentFrame.answers[0][0], 88, titleY, 17);
            endY = 104 + finishHalfHeight - finishMargin;
        } else
        {
            endY = 104 + titleFont.lineHeight / 2;
        }
        titleFont.drawTextAligned(graphics, finishText, 88, endY, 33);
        paintBorders(graphics);
    }

    /**
     * FIRE clears the finished run, drops the background so it can be collected, and reopens the
     * main menu with the first item selected.
     */
    private void handleFinishKey(int keyCode)
    {
        if(inputLocked)
            return;
        switch(getGameAction(keyCode))
        {
        default:
            break;

        case FIRE:
            gameReset = true;
            currentFrame = null;
            showParts = false;
            partMask = defaultPartMask;
            backgroundImage = null;
            System.gc();
            enterMainMenu(true);
            break;
        }
    }

    /**
     * The first hide while startupStage is 1 only advances it to 2 and leaves music alone. At any
     * other stage, a hide stops music that the player chose and that is playing.
     */
    public final void hideNotify()
    {
        if(startupStage == 1)
        {
            startupStage++;
        } else
        {
            if(musicChosen && musicOn && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
                stopMusic();
            return;
        }
    }

    /**
     * Resumes chosen music after a hide when it is on but not playing.
     */
    public final void showNotify()
    {
        if(musicChosen && musicOn && musicPlayer != null && musicPlayer.getState() != Player.STARTED)
            startMusic();
    }

    /**
     * Resets blink and arrow animation and the part mask, and passes game state 10 to GameThread
     * code 4. On restart it clears the frame so that processFrame begins at frame 0, and makes a
     * fresh frameChoices. advanceStep then shows the first text.
     */
    private void startGameplay(boolean restart)
    {
        blinkStep = blinkBaseStep;
        blinkColor = blinkBaseColor;
        arrowAnimSpeed = arrowBaseSpeed;
        arrowAnim = 0;
        arrowAnimSpeed = arrowBaseSpeed;
        partMask = defaultPartMask;
        useArcadeMenu = false;
        (new GameThread(this, 4, 10)).start();
        if(restart)
        {
            currentFrame = null;
            dialogMode = -1;
            loadedImageCode = 0;
            frameChoices = null;
            System.gc();
            // frameChoices is indexed by frame id, so it needs frames.size() slots, null gaps
            // included.
            frameChoices = new int[frames.size()];
        }
        advanceStep();
        (new GameThread(this, 6)).start();
    }

    private void startFrame(int frameId)
    {
        currentFrame = new LevelData(0, 0, 'I', 1, 1);
        currentFrame.links[0] = frameId;
        loadedImageCode = -1;
        startGameplay(false);
    }

    /**
     * Draws, in order, the background or fail image, the part marks, the film overlay, the aim
     * bars in stages 2 and 3, the dialog box with portrait and text, and the current hint.
     */
    private void paintGame(Graphics graphics)
    {
        // While aiming, the live aimValue is copied into the axis being aimed; after FIRE stops
        // the aim, aimX and aimY keep the last copied values for scoring.
        if(aimActive && arcadeStage == 2)
            aimX = aimValue;
        else
        if(aimActive && arcadeStage == 3)
            aimY = aimValue;
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0);
        if(showFailImage)
            graphics.drawImage(failImage, 0, 0, 20);
        else
            graphics.drawImage(backgroundImage, 0, 0, 20);
        if(arcadeStage == 4 || arcadeStage == 2 || arcadeStage == 3 || arcadeStage == 1 || showParts)
            paintParts(graphics, showFailImage, partMask);
        if(arcadeStage == 4)
            graphics.drawImage(filmImage, 0, 0, 0);
        // Box height is 5 pixels plus one line height per text line: 3 lines of 13 pixels give 44,
        // so boxTop is 164.
        dialogHeight = dialogText != null ? 5 + (0 + dialogText[choiceIndex].length * (activeFont.lineHeight + 0)) : 0;
        int boxTop = 208 - dialogHeight;
        if(arcadeActive)
        {
            if(arcadeStage == 2 || arcadeStage == 3)
            {
                if(hudImage != null)
                    graphics.drawImage(hudImage, 0, 0, 20);
                else
                {
                    graphics.setColor(0xff0000);
                    graphics.drawRect(0, 0, 10, 10);
                    graphics.setColor(0);
                }
                // Vertical bar position: aimX × aimScale right of centre, one aimBias pixel back
                // towards it, plus the configured offset. aimX 3 gives 88 − 1 − 1 + 15 = 101 plus
                // offset, and aimX 0 gives 87 plus offset.
                aimBarX = aimX != 0 ? (88 - aimHalfWidth - aimBias * (aimX / Math.abs(aimX)) + aimX * aimScale) + arcadeArrowOffsetX : 88 - aimHalfWidth + arcadeArrowOffsetX;
                // Bar length grows with distance, rounded down to an even step: aimX 3 or 4 gives
                // 6 + 2 = 8, and aimX 0 gives 6 − 2 = 4, since (−1 >> 1) << 1 is −2.
                aimBarHeight = aimMinLength + (Math.abs(aimX) - 1 >> 1 << 1);
                // The vertical bar is centred on y 104 plus the configured offset.
                aimBarY = 104 - (aimBarHeight >> 1) + arcadeArrowOffsetY;
                graphics.setColor(foreColor);
                graphics.fillRect(aimBarX, aimBarY, aimThickness, aimBarHeight);
            }
            if(arcadeStage == 3)
            {
                aimBar2Y = aimY != 0 ? (104 - aimHalfWidth - aimBias * (aimY / Math.abs(aimY)) + aimY * aimScale) + arcadeArrowOffsetY : 104 - aimHalfWidth + arcadeArrowOffsetY;
                // The horizontal bar mirrors the vertical one using aimY: aimY 3 gives y 104 − 1 −
                // 1 + 15 = 117 plus offset and width 6 + 2 = 8, centred on x 88.
                aimBar2Width = aimMinLength + 2 * ((Math.abs(aimY) - 1) / 2);
                aimBar2X = 88 - aimBar2Width / 2 + arcadeArrowOffsetX;
                graphics.setColor(foreColor);
                graphics.fillRect(aimBar2X, aimBar2Y, aimBar2Width, aimThickness);
            }
        }
        // No dialog box during the two aim stages or in dialog mode 0.
        if(arcadeStage != 2 && arcadeStage != 3 && dialogMode != 0)
        {
            boolean blinking = false;
            // Side arrows and the blink colour mark a real choice: question mode with several
            // texts in D, C or J frames, or arcade stage 1 with more than 3 texts, which means two
            // or more aim choices. J frames never blink, because their option comes from an
            // earlier frame.
            if(dialogMode == 1 && (currentFrame.type == 'D' || currentFrame.type == 'C' || currentFrame.type == 'J') && currentFrame.textCount > 1 || dialogMode == 1 && arcadeStage == 1 && currentFrame.textCount > 3)
                blinking = true;
            if(dialogMode == 1 && currentFrame.type == 'J')
                blinking = false;
            if(dialogMode == 1 || dialogMode == 3)
            {
                // The heads strip holds square portraits as tall as the strip, side by side;
                // speaker index k is the cell at x = k × height.
                if(currentFrame.speakers[choiceIndex] >= 0)
                    drawClipped(graphics, headsImage, 5, (boxTop - 1) - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.speakers[choiceIndex], 0);
                if(blinking)
                    graphics.setColor(blinkColor);
                else
                if(currentFrame.speakers[choiceIndex] >= 0)
                    graphics.setColor(choiceBoxColor);
                else
                    graphics.setColor(emptyBoxColor);
            } else
            if(dialogMode == 2)
                if(currentFrame.speakers[choiceIndex + currentFrame.textCount] >= 0)
                {
                    // Answers use the speaker entries stored after the textCount question entries.
                    drawClipped(graphics, headsImage, 5, (boxTop - 1) - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.speakers[choiceIndex + currentFrame.textCount], 0);
                    graphics.setColor(answerBoxColor);
                } else
                {
                    graphics.setColor(emptyBoxColor);
                }
            // A filled rounded box, then a backColor outer edge and a foreColor inner edge.
            graphics.fillRoundRect(0, boxTop - 1, 176 - 1, 208 - boxTop, 12, 12);
            graphics.setColor(backColor);
            graphics.drawRoundRect(0, boxTop - 1, 176 - 1, 208 - boxTop, 12, 12);
            graphics.setColor(foreColor);
            graphics.drawRoundRect(1, boxTop, 176 - 1 - 2, 208 - boxTop - 2, 12, 12);
            graphics.setColor(foreColor);
            if(dialogText != null)
                drawLines(graphics, dialogText[choiceIndex], 88, (208 + boxTop - 1) / 2, activeFont, true, 0);
            if(blinking)
            {
                // arrowAnim is divided by 100, so a value of 500 (arrowAnimMax) moves each arrow 5
                // pixels inwards.
                drawClipped(graphics, arrowImage, arrowMargin + arrowAnim / 100 + 1, (208 + boxTop) / 2 - arrowImage.getHeight() / 4 - 1, 0 + arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
                drawClipped(graphics, arrowImage, 176 - arrowMargin - arrowImage.getWidth() / 2 - arrowAnim / 100, (208 + boxTop) / 2 - arrowImage.getHeight() / 4 - 1, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
            }
        }
        paintHint(graphics, hintIndex);
    }

    /**
     * Draws up to four part marks whose bit is set in mask, from the last to the first.
     */
    private void paintParts(Graphics graphics, boolean hidden, int mask)
    {
        // Nothing is drawn while the fail image is up or showParts is off; partX and partY give
        // each mark's top-left corner.
        if(showParts && !hidden)
        {
            for(int part = 3; part >= 0; part--)
                if((mask & bitMasks[part]) > 0)
                    graphics.drawImage(partImages[part], partX[part], partY[part], 0);

        }
    }

    /**
     * Wraps the hint to 158 pixels on each call and centres the block on y 104: two 13-pixel lines
     * start at 91 and 104, in backColor with a foreColor outline.
     */
    private void paintHint(Graphics graphics, int hint)
    {
        if(hint >= 0)
        {
            int lines[][] = activeFont.wrapText(hintTexts[hint], 176 - 2 * 9, softBreak, hardBreak);
            for(int row = 0; row < lines.length; row++)
            {
                graphics.setColor(backColor);
                drawOutlinedText(graphics, lines[row], 88, 104 - lines.length * activeFont.lineHeight / 2 + row * activeFont.lineHeight, 17, foreColor);
            }

        }
    }

    /**
     * While hint 3 is up, any key dismisses it and starts the aim that processFrame held back,
     * with aimValue −100. Otherwise the right soft key (−7) or code 7 opens the game menu, FIRE
     * advances the story, LEFT and RIGHT cycle the offered options, and other keys may show hint
     * 1.
     */
    private void handleGameKey(int keyCode)
    {
        if(hintIndex == 3)
        {
            aimValue = -100;
            hintIndex = -1;
            aimActive = true;
            return;
        }
        hintIndex = -1;
        if(keyCode == -7 || keyCode == 7)
        {
            enterGameMenu(true);
            return;
        }
        if(getGameAction(keyCode) == FIRE)
        {
            advanceStep();
            return;
        }
        // choiceCount is the number of selectable options: every text for D and C questions, and
        // textCount − 2, the aim choices, for A frames in stage 1. −1 means no option can be
        // chosen.
        int choiceCount = -1;
        if((currentFrame.type == 'D' || currentFrame.type == 'C') && dialogMode == 1)
            choiceCount = currentFrame.textCount;
        if(currentFrame.type == 'A' && arcadeStage == 1 && dialogMode == 1)
            choiceCount = currentFrame.textCount - 2;
        if(choiceCount > 0)
        {
            switch(getGameAction(keyCode))
            {
            case LEFT:
                // With 3 options, LEFT from 0 gives wrapIndex(−1, 3) = 2.
                choiceIndex = wrapIndex(--choiceIndex, choiceCount);
                repaint();
                return;

            case RIGHT:
                choiceIndex = wrapIndex(++choiceIndex, choiceCount);
                repaint();
                return;

            default:
                break;
            }
        }
        // A frames ignore every other key.
        if(currentFrame.type == 'A')
            return;
        boolean arrowKey = getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN || getGameAction(keyCode) == LEFT || getGameAction(keyCode) == RIGHT;
        if(arrowKey)
            return;
        // Any other key outside a prompt with several questions shows hint 1; hintShown[1] is
        // cleared so that the hint appears each time.
        if(dialogMode != 1 || currentFrame.questions.length <= 1)
        {
            hintShown[1] = false;
            hintIndex = 1;
            repaint();
        }
    }

    /**
     * Moves one story step through processFrame, then repeats while the newly shown text starts
     * with the "(-)" marker, so such texts are passed over. An E frame outside question mode gets
     * no skip check.
     */
    private void advanceStep()
    {
        processFrame();
        if(currentFrame.type == 'E' && dialogMode != 1)
            return;
        if(dialogText != null && dialogText[choiceIndex][0][0] == charsetReader.packChars("(-)")[0])
        {
            System.out.println((new StringBuffer()).append("next step ").append(currentFrame.id).append(".").append(choiceIndex).toString());
            advanceStep();
            return;
        }
    }

    /**
     * Advances the story by one step. It does nothing in aim stages 2 and 3 while aimActive is
     * false, as when hint 3 holds the aim back. A shown question (mode 1) turns into its answer
     * (mode 2); otherwise arcade stages advance 1 → 2 → 3 → 4, or the next frame is chosen from
     * the current frame's links and its questions are shown. Mode 3 is text shown without a
     * choice, including during aiming.
     */
    private void processFrame()
    {
        if(arcadeStage != 2 && arcadeStage != 3 || aimActive)
        {
        	if(dialogMode == 1)
            {
                dialogMode = 2;
                dialogText = currentFrame.answers;
                repaint();
                return;
            }
            if(arcadeActive)
            {
                if(arcadeStage == 1)
                {
                    // For choice c, link 2c + 1 is the part mask and link 2c + 2 is the target
                    // frame.
                    jumpIndex = 2 * choiceIndex + 2;
                    partMask = currentFrame.links[2 * choiceIndex + 1];
                    arcadeStage = 2;
                    aimActive = true;
                    // The first horizontal aim shows hint 3 first and keeps aimActive false until
                    // handleGameKey starts the aim.
                    if(!hintShown[3])
                    {
                        hintIndex = 3;
                        hintShown[3] = true;
                        aimActive = false;
                    }
                    dialogMode = 3;
                    repaint();
                    return;
                } else
                if(arcadeStage == 2)
                {
                    // Freezes the horizontal aim and paints it at once, then pauses 750 ms before
                    // the vertical aim starts from the current aimValue.
                    aimActive = false;
                    repaint();
                    serviceRepaints();
                    dialogMode = 3;
                    waitMillis(750);
                    arcadeStage = 3;
                    aimY = aimValue;
                    aimActive = true;
                    return;
                } else
                if(arcadeStage == 3)
                {
                    aimActive = false;
                    repaint();
                    serviceRepaints();
                    // After the vertical aim freezes, music pauses while the sound effect plays
                    // once, then resumes.
                    waitMillis(400);
                    if(musicOn)
                    {
                        try
                        {
                            musicPlayer.stop();
                            waitMillis(100);
                            soundPlayer.start();
                            // Waits while the sound player reports STARTED, so music resumes
                            // only after the effect ends.
                            while(soundPlayer.getState() == Player.STARTED) { }
                            waitMillis(50);
                        }
                        catch(MediaException mediaexception)
                        {
                            mediaexception.printStackTrace();
                        }
                        try
                        {
                            musicPlayer.start();
                        }
                        catch(MediaException mediaexception)
                        {
                            mediaexception.printStackTrace();
                        }
                    }
                    waitMillis(150);
                    // The shot wins only when both offsets lie within winningRadius: with radius
                    // 2, aimX −2 and aimY 1 win, while aimX 3 loses.
                    if(Math.abs(aimX) > winningRadius || Math.abs(aimY) > winningRadius)
                    {
                        arcadeWon = false;
                        showParts = false;
                        partMask = defaultPartMask;
                        showFailImage = true;
                        if(failImage == null)
                            try
                            {
                                // The fail image is loaded only when not already held and also
                                // becomes the background; later misses reuse it until
                                // loadFrameImage clears it.
                                failImage = Image.createImage("/Zb.png");
                                backgroundImage = failImage;
                            }
                            catch(IOException ioexception)
                            {
                                ioexception.printStackTrace();
                                showError("Can't load Zb.png!");
                                return;
                            }
                    } else
                    {
                        arcadeWon = true;
                        showFailImage = false;
                    }
                    // Stage 4 shows the answer at index textCount − 2 whatever the result.
                    arcadeStage = 4;
                    dialogMode = 2;
                    choiceIndex = currentFrame.textCount - 2;
                    dialogText = currentFrame.answers;
                    repaint();
                    return;
                } else
                if(arcadeStage == 4)
                {
                    // After a win the final question (index textCount − 1) is shown and
                    // arcadeActive goes off, so the next FIRE shows its answer and the one after
                    // that follows links[jumpIndex] as set in stage 1.
                    if(arcadeWon)
                    {
                        choiceIndex = currentFrame.textCount - 1;
                        dialogMode = 1;
                        dialogText = currentFrame.questions;
                        arcadeActive = false;
                        useArcadeMenu = false;
                        repaint();
                        return;
                    }
                    // After a miss, jumpIndex −1 and choiceIndex 0 make the code below follow
                    // links[0], so link 0 of an A frame is its miss target.
                    arcadeActive = false;
                    if(arcadeWon)
                    {
                        arcadeStage = -1;
                        partMask = defaultPartMask;
                        showParts = false;
                    }
                    jumpIndex = -1;
                    useArcadeMenu = false;
                    choiceIndex = 0;
                    dialogMode = 1;
                }
            }
            // With no current frame, which is the case for a new game, play starts at the first
            // element of frames, the frame with id 0.
            if(currentFrame == null)
            {
                currentFrame = (LevelData)frames.firstElement();
                dialogMode = 1;
                showFailImage = false;
                loadFrameImage(currentFrame.imageCode);
            } else
            if(!arcadeActive)
            {
                // An E frame ends the story: its answers become the dialog text and GameThread
                // code 4 receives finish state 89.
                if(currentFrame.type == 'E')
                {
                    dialogText = currentFrame.answers;
                    (new GameThread(this, 4, 89)).start();
                    return;
                }
                // Stores the chosen index plus one, so 0 means no choice has been recorded for
                // that frame.
                frameChoices[currentFrame.id] = choiceIndex + 1;
                // A J frame jumps by the choice recorded for frame links[0]: stored 0 (never
                // chosen) gives links[1], and stored 2 (option 1 chosen) gives links[3].
                if(currentFrame.type == 'J')
                    jumpIndex = frameChoices[currentFrame.links[0]] + 1;
                if(jumpIndex > 0)
                {
                    currentFrame = (LevelData)frames.elementAt(currentFrame.links[jumpIndex]);
                    jumpIndex = -1;
                    // Leaving an A frame after stage 4 ends the arcade display.
                    if(currentFrame.type != 'A' && arcadeStage == 4)
                    {
                        arcadeStage = -1;
                        showParts = false;
                    }
                } else
                {
                    if(!arcadeActive && currentFrame.type != 'A' && arcadeStage == 4)
                    {
                        arcadeStage = -1;
                        partMask = defaultPartMask;
                    }
                    currentFrame = (LevelData)frames.elementAt(currentFrame.links[choiceIndex]);
                }
                // Image code 64 keeps the current background.
                if(currentFrame.imageCode != 64)
                    loadFrameImage(currentFrame.imageCode);
            }
            if(!arcadeActive)
            {
            	// Choice frames (D, C, J, and A in stage 1) open in question mode with hint 2 or
            	// hint 0 on first use; every other frame shows plain text, with hint 0 on first
            	// use.
            	if((currentFrame.type == 'D' || currentFrame.type == 'C' || currentFrame.type == 'J' || currentFrame.type == 'A' && arcadeStage == 1))
                {
                    dialogMode = 1;
                    if(currentFrame.type != 'J')
                    {
                        if(!hintShown[2] && currentFrame.questions.length > 1)
                        {
                            hintIndex = 2;
                            hintShown[2] = true;
                        }
                    } else
                    if(!hintShown[0])
                    {
                        hintIndex = 0;
                        hintShown[0] = true;
                    }
                } else
                {
                    dialogMode = 3;
                    if(!hintShown[0])
                    {
                        hintIndex = 0;
                        hintShown[0] = true;
                    }
                }
                if(currentFrame.type == 'A')
                {
                    // Entering an A frame starts stage 1 with part marks shown, and the first A
                    // frame reached is remembered for the arcade menu entry.
                    arcadeActive = true;
                    arcadeStage = 1;
                    dialogMode = 1;
                    showParts = true;
                    if(firstArcadeFrameId < 0)
                    {
                        firstArcadeFrameId = currentFrame.id;
                        useArcadeMenu = false;
                    }
                }
                // J frames preselect the text matching the recorded choice: a stored 2 shows
                // question 2, and a stored 0 shows question 0.
                choiceIndex = currentFrame.type != 'J' ? 0 : frameChoices[currentFrame.links[0]];
                if(currentFrame.type == 'C')
                {
                    // For C frames, the link after the options holds the part mask.
                    partMask = currentFrame.links[currentFrame.textCount];
                    showParts = true;
                }
            }
            dialogText = currentFrame.questions;
            repaint();
            return;
        }
    }

    /**
     * Loads "/<code>.png", with the code taken as a character, unless that image is already
     * loaded. The old background and fail images are dropped and collected first, so only one
     * picture is held at a time. Callers pass currentFrame.imageCode, which is also the value
     * stored as loaded. A load failure shows the error screen and leaves the cached code
     * unchanged, so the next call tries again.
     */
    private void loadFrameImage(int imageCode)
    {
        if(loadedImageCode != imageCode)
        {
            backgroundImage = null;
            failImage = null;
            showFailImage = false;
            System.gc();
            try
            {
                backgroundImage = Image.createImage((new StringBuffer()).append("/").append((char)imageCode).append(".png").toString());
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                showError((new StringBuffer()).append("Cant load /").append((char)imageCode).append(".png").toString());
                return;
            }
            loadedImageCode = currentFrame.imageCode;
        }
    }

    /**
     * Switches to state 99 with this message; paintError wraps it, so a '\' in the message starts
     * a new line, and any key on that screen exits.
     */
    private void showError(String message)
    {
        screenState = 99;
        errorMessage = message;
        repaint();
    }

    /**
     * Draws on white, with the wrapped message centred on (88, 104) and wrapped at 158 pixels
     * through drawLines.
     */
    private void paintError(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0);
        drawLines(graphics, activeFont.wrapText(charsetReader.packChars(errorMessage), 176 - 2 * 9, softBreak, hardBreak), 88, 104, activeFont, true, 0);
    }

    private static void exitApp()
    {
        Main.instance.destroyApp(true);
    }

    /**
     * Draws the width × height cell at (sourceX, sourceY) of a strip image at (x, y). The image is
     * placed at (x − sourceX, y − sourceY) under a clip equal to the intersection of the cell and
     * the current clip, and the caller's clip is restored afterwards. Cell 3 of a 40-pixel icon
     * strip uses sourceX 120. An empty intersection, or one starting at a negative coordinate,
     * draws nothing.
     */
    private static void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int sourceX, int sourceY)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        graphics.setClip(left, top, right - left, bottom - top);
        if(left >= 0 && top >= 0 && right - left > 0 && bottom - top > 0)
        {
            graphics.clipRect(left, top, right - left, bottom - top);
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(image, x - sourceX, y - sourceY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        } else
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws nothing unless drawLinesCheck equals hashString(checkValues[2]) minus elapsedTime.
     * When centred, the block starts half its height above y: 3 lines of 13 pixels around 104
     * start at 104 − 19 = 85.
     */
    private static void drawLines(Graphics graphics, int lines[][], int x, int y, BitmapFont font, boolean centered, int spacing)
    {
        long hash = hashString(checkValues[2]);
        if(drawLinesCheck != hash - elapsedTime)
            return;
        y = centered ? y - lines.length * (font.lineHeight + spacing) / 2 : y;
        for(int row = 0; row < lines.length; row++)
            font.drawTextAligned(graphics, lines[row], x, y + row * (font.lineHeight + spacing), 17);

    }

    /**
     * Maps any int into 0..length − 1, negatives included: wrapIndex(−1, 5) = 4, and wrapIndex(−7,
     * 5) = (−7 + 2 × 5) % 5 = 3. length must be positive.
     */
    public static int wrapIndex(int index, int length)
    {
        if(index >= 0)
            return index % length;
        else
            return (index + (1 + -index / length) * length) % length;
    }

    /**
     * Draws the text in outlineColor at the eight neighbouring offsets, then once in the caller's
     * current colour on top, always with bodyFont.
     */
    private void drawOutlinedText(Graphics graphics, int text[], int x, int y, int anchor, int outlineColor)
    {
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        bodyFont.drawTextAligned(graphics, text, x + 1, y + 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x - 1, y, anchor);
        bodyFont.drawTextAligned(graphics, text, x + 1, y, anchor);
        bodyFont.drawTextAligned(graphics, text, x, y - 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x, y + 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x - 1, y - 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x - 1, y + 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x + 1, y - 1, anchor);
        bodyFont.drawTextAligned(graphics, text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        bodyFont.drawTextAligned(graphics, text, x, y, anchor);
    }

    // Busy-waits until the helper thread clears the flag after the given delay.
    private void waitMillis(int millis)
    {
        waiting = true;
        (new GameThread(this, 8, millis)).start();
        // Spins until the helper thread clears waiting. The calling thread stays blocked for
        // that time.
        for(; waiting; System.out.println("sleeping")) { }
    }

    /**
     * These static accessors give other classes access to this instance's private fields; the set
     * and add forms return the stored value, as an assignment expression would.
     */
    public static int getMenuOpening(GameCanvas canvas)
    {
        return canvas.menuOpening;
    }

    public static int getMenuFieldHeight()
    {
        return menuFieldHeight;
    }

    public static int getOptionsHalfHeight()
    {
        return optionsHalfHeight;
    }

    public static int getFinishHalfHeight()
    {
        return finishHalfHeight;
    }

    public static void reportError(GameCanvas canvas, String message)
    {
        canvas.showError(message);
    }

    public static Image setSplashLogo(GameCanvas canvas, Image image)
    {
        // Leaves splashLogo unset and returns null unless splashLogoCheck equals
        // hashString(checkValues[12]) minus elapsedTime. The other checked accessors follow the
        // same pattern, each with its own constant and check string.
        if(splashLogoCheck != hashString(checkValues[12]) - elapsedTime)
            return null;
        canvas.splashLogo = image;
        return image;
    }

    public static Image setArrowImage(GameCanvas canvas, Image image)
    {
        canvas.arrowImage = image;
        return image;
    }

    public static Image setTitleImage(GameCanvas canvas, Image image)
    {
        canvas.titleImage = image;
        return image;
    }

    public static int setLoadProgress(GameCanvas canvas, int progress)
    {
        canvas.loadProgress = progress;
        return progress;
    }

    public static int[] setFrameChoices(GameCanvas canvas, int times[])
    {
        // Shares frameTimesCheck and checkValues[10] with getArrowAnimMax.
        if(frameTimesCheck != hashString(checkValues[10]) - elapsedTime)
            return null;
        canvas.frameChoices = times;
        return times;
    }

    public static Vector getFrames(GameCanvas canvas)
    {
        return canvas.frames;
    }

    public static Image setHeadsImage(GameCanvas canvas, Image image)
    {
        canvas.headsImage = image;
        return image;
    }

    public static Image setIconsImage(GameCanvas canvas, Image image)
    {
        canvas.iconsImage = image;
        return image;
    }

    public static Image setSmallIconsImage(GameCanvas canvas, Image image)
    {
        // Shares its check with setMenuIds.
        if(cellImageCheck != hashString(checkValues[19]) - elapsedTime)
            return null;
        canvas.smallIconsImage = image;
        return image;
    }

    public static Image setHudImage(GameCanvas canvas, Image image)
    {
        canvas.hudImage = image;
        return image;
    }

    public static Image setFilmImage(GameCanvas canvas, Image image)
    {
        canvas.filmImage = image;
        return image;
    }

    public static Image[] getPartImages(GameCanvas canvas)
    {
        return canvas.partImages;
    }

    public static Image setMaskImage(GameCanvas canvas, Image image)
    {
        if(maskImageCheck != hashString(checkValues[11]) - elapsedTime)
            return null;
        canvas.maskImage = image;
        return image;
    }

    public static int getLoadProgress(GameCanvas canvas)
    {
        return canvas.loadProgress;
    }

    /**
     * Returns 0 instead of logoDelay (1500) when the check fails.
     */
    public static int getLogoDelay()
    {
        if(logoDelayCheck != hashString(checkValues[5]) - elapsedTime)
            return 0;
        return logoDelay;
    }

    public static boolean setLoadDone(GameCanvas canvas, boolean done)
    {
        canvas.loadDone = done;
        return done;
    }

    public static int getScreenState()
    {
        return screenState;
    }

    /**
     * When the check fails, screenState is left unchanged and 0 is returned.
     */
    public static int setScreenState(int state)
    {
        if(screenStateCheck != hashString(checkValues[15]) - elapsedTime)
            return 0;
        screenState = state;
        return state;
    }

    public static int getMenuStartIndex(GameCanvas canvas)
    {
        return canvas.menuStartIndex;
    }

    public static int setMenuPosition(GameCanvas canvas, int value)
    {
        canvas.menuPosition = value;
        return value;
    }

    public static int setMenuTarget(GameCanvas canvas, int value)
    {
        canvas.menuTarget = value;
        return value;
    }

    public static int setMenuStartIndex(GameCanvas canvas, int value)
    {
        canvas.menuStartIndex = value;
        return value;
    }

    public static int[][] setMenuItems(GameCanvas canvas, int items[][])
    {
        canvas.menuItems = items;
        return items;
    }

    public static int[][] getActiveMenu(GameCanvas canvas)
    {
        return canvas.activeMenu;
    }

    public static int[][] setMenuSubtitles(GameCanvas canvas, int subtitles[][])
    {
        canvas.menuSubtitles = subtitles;
        return subtitles;
    }

    public static int getMenuArrowMovementSize()
    {
        return menuArrowMovementSize;
    }

    public static int getMenuArrowMargin()
    {
        return menuArrowMargin;
    }

    public static Image getArrowImage(GameCanvas canvas)
    {
        return canvas.arrowImage;
    }

    public static int getSoftBreak(GameCanvas canvas)
    {
        return canvas.softBreak;
    }

    public static int getHardBreak(GameCanvas canvas)
    {
        return canvas.hardBreak;
    }

    public static BitmapFont getTitleFont(GameCanvas canvas)
    {
        return canvas.titleFont;
    }

    public static int[][] getMenuItems(GameCanvas canvas)
    {
        // Uses the same check as drawLines.
        if(drawLinesCheck != hashString(checkValues[2]) - elapsedTime)
            return null;
        return canvas.menuItems;
    }

    public static int[][] getMenuSubtitles(GameCanvas canvas)
    {
        return canvas.menuSubtitles;
    }

    public static int[][] setMenuIds(GameCanvas canvas, int ids[][])
    {
        if(cellImageCheck != hashString(checkValues[19]) - elapsedTime)
            return null;
        canvas.menuIds = ids;
        return ids;
    }

    public static int[] setMenuOrder(GameCanvas canvas, int order[])
    {
        canvas.menuOrder = order;
        return order;
    }

    public static int[] getActiveMenuOrder(GameCanvas canvas)
    {
        return canvas.activeMenuOrder;
    }

    public static int setMenuState(GameCanvas canvas, int value)
    {
        canvas.menuState = value;
        return value;
    }

    public static int getMenuType(GameCanvas canvas)
    {
        // Returns 0 instead of the menu type when the check fails.
        if(menuTypeCheck != hashString(checkValues[1]) - elapsedTime)
            return 0;
        return canvas.menuType;
    }

    public static int setArrowDirection(GameCanvas canvas, int value)
    {
        canvas.arrowDirection = value;
        return value;
    }

    public static int getMenuArrowMovementStep()
    {
        return menuArrowMovementStep;
    }

    public static int setArrowOffset(GameCanvas canvas, int value)
    {
        canvas.arrowOffset = value;
        return value;
    }

    public static int getMenuTarget(GameCanvas canvas)
    {
        return canvas.menuTarget;
    }

    public static int getMenuPosition(GameCanvas canvas)
    {
        return canvas.menuPosition;
    }

    public static int getMenuScrollOffset(GameCanvas canvas)
    {
        return canvas.menuScrollOffset;
    }

    public static int getMenuIconWidth()
    {
        return menuIconWidth;
    }

    public static int getMenuIconGap(GameCanvas canvas)
    {
        return canvas.menuIconGap;
    }

    public static int getMenuSlideSteps()
    {
        return menuSlideSteps;
    }

    public static int getMenuSlideMinSpeed()
    {
        return menuSlideMinSpeed;
    }

    /**
     * The add and subtract forms return the new value.
     */
    public static int addMenuScrollOffset(GameCanvas canvas, int value)
    {
        return canvas.menuScrollOffset += value;
    }

    public static int addMenuPosition(GameCanvas canvas, int value)
    {
        return canvas.menuPosition += value;
    }

    public static int subtractMenuScrollOffset(GameCanvas canvas, int value)
    {
        return canvas.menuScrollOffset -= value;
    }

    public static int setMenuScrollOffset(GameCanvas canvas, int value)
    {
        canvas.menuScrollOffset = value;
        return value;
    }

    public static int addArrowOffset(GameCanvas canvas, int value)
    {
        return canvas.arrowOffset += value;
    }

    public static int getArrowDirection(GameCanvas canvas)
    {
        return canvas.arrowDirection;
    }

    public static int addHighlightColor(GameCanvas canvas, int value)
    {
        return canvas.highlightColor += value;
    }

    public static int getHighlightDelta(GameCanvas canvas)
    {
        return canvas.highlightDelta;
    }

    public static int getArrowOffset(GameCanvas canvas)
    {
        // Returns 0 instead of the offset when the check fails.
        if(arrowOffsetCheck != hashString(checkValues[18]) - elapsedTime)
            return 0;
        return canvas.arrowOffset;
    }

    public static int setHighlightDelta(GameCanvas canvas, int value)
    {
        canvas.highlightDelta = value;
        return value;
    }

    public static int getMenuAnimBaseInterval()
    {
        return menuAnimBaseInterval;
    }

    public static int getArcadeStage(GameCanvas canvas)
    {
        return canvas.arcadeStage;
    }

    public static int getMenuAnimOpeningSpeed()
    {
        return menuAnimOpeningSpeed;
    }

    public static int getMenuAnimOpeningMinSpeed()
    {
        return menuAnimOpeningMinSpeed;
    }

    public static int addMenuOpening(GameCanvas canvas, int value)
    {
        return canvas.menuOpening += value;
    }

    public static int setMenuOpening(GameCanvas canvas, int value)
    {
        canvas.menuOpening = value;
        return value;
    }

    public static int getMenuAnimClosingSpeed()
    {
        return menuAnimClosingSpeed;
    }

    public static int subtractMenuOpening(GameCanvas canvas, int value)
    {
        return canvas.menuOpening -= value;
    }

    public static int getDialogMode(GameCanvas canvas)
    {
        return canvas.dialogMode;
    }

    public static int addBlinkColor(GameCanvas canvas, int value)
    {
        return canvas.blinkColor += value;
    }

    public static int getBlinkStep(GameCanvas canvas)
    {
        return canvas.blinkStep;
    }

    public static int getBlinkColor(GameCanvas canvas)
    {
        return canvas.blinkColor;
    }

    public static int setBlinkColor(GameCanvas canvas, int value)
    {
        canvas.blinkColor = value;
        return value;
    }

    public static int setBlinkStep(GameCanvas canvas, int value)
    {
        canvas.blinkStep = value;
        return value;
    }

    public static int addArrowAnim(GameCanvas canvas, int value)
    {
        return canvas.arrowAnim += value;
    }

    public static int getArrowAnimSpeed(GameCanvas canvas)
    {
        return canvas.arrowAnimSpeed;
    }

    public static int getArrowAnim(GameCanvas canvas)
    {
        return canvas.arrowAnim;
    }

    public static int setArrowAnim(GameCanvas canvas, int value)
    {
        canvas.arrowAnim = value;
        return value;
    }

    public static int setArrowAnimSpeed(GameCanvas canvas, int value)
    {
        canvas.arrowAnimSpeed = value;
        return value;
    }

    /**
     * Returns arrowAnimMax (500) when the check passes and 0 when it fails.
     */
    public static int getArrowAnimMax()
    {
        if(frameTimesCheck != hashString(checkValues[10]) - elapsedTime)
            return 0;
        return arrowAnimMax;
    }

    public static int getArcadeArrowMovementStep()
    {
        return arcadeArrowMovementStep;
    }

    public static int getArcadeArrowMovementSize()
    {
        return arcadeArrowMovementSize;
    }

    public static int setAimValue(GameCanvas canvas, int value)
    {
        canvas.aimValue = value;
        return value;
    }

    /**
     * RC4 key scheduling: the 256-byte state starts as the identity permutation and is shuffled
     * with the key bytes repeated cyclically, then both stream indices are reset. A key longer
     * than 256 bytes contributes only its first 256 bytes.
     */
    private void initRc4(byte key[])
    {
        for(int index = 0; index < 256; index++)
            rc4State[index] = (byte)index;

        int j = 0;
        for(int index = 0; index < 256; index++)
        {
            // The & 0xff applies to the whole sum, so j stays within 0..255 even though the state
            // bytes are signed.
            j = j + rc4State[index] + key[index % key.length] & 0xff;
            byte swap = rc4State[index];
            rc4State[index] = rc4State[j];
            rc4State[j] = swap;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Stores value most significant byte first: 0x01020304 becomes 1, 2, 3, 4.
     */
    private static void writeBigEndianInt(byte buffer[], int offset, int value)
    {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }

    /**
     * Hashes the platform-default bytes of text from the last byte to the first: starting at 147,
     * each step multiplies by 147 and XORs the signed byte, wrapping on int overflow. For "7"
     * (byte 55): 147 × 147 = 21609, and 21609 ^ 55 = 21598.
     */
    private static int hashString(String text)
    {
        byte bytes[] = text.getBytes();
        int hash = 147;
        try
        {
            for(int index = bytes.length; index > 0;)
            {
                index--;
                hash = hash * 147 ^ bytes[index];
            }

        }
        catch(Exception exception) { }
        return hash;
    }

    /**
     * Returns 0 until startup reaches stage 1.
     */
    public static long currentTime()
    {
        if(startupStage >= 1)
            return System.currentTimeMillis();
        else
            return 0L;
    }

    /**
     * Returns null until startup reaches stage 1. With a class, Class.getResourceAsStream resolves
     * the path, so a name without a leading '/' is taken relative to that class's package; without
     * a class, a '/' is added and String's class loads the resource from the root.
     */
    public static InputStream openResource(Class type, String path)
    {
        if(startupStage >= 1)
        {
            if(type != null)
                return type.getResourceAsStream(path);
            if(!path.startsWith("/"))
                path = (new StringBuffer()).append("/").append(path).toString();
            return "".getClass().getResourceAsStream(path);
        } else
        {
            return null;
        }
    }

    /**
     * Subtracts 1 from each char and then XORs it with its position, since − binds tighter than ^:
     * "bb" becomes 'a' (97 ^ 0) and '`' (97 ^ 1 = 96).
     */
    private String unscramble(String text)
    {
        char chars[] = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int mask = 0;
        for(int index = 0; index < chars.length; index++)
            chars[index] = (char)(chars[index] - 1 ^ mask++);
        return new String(chars);
    }

    /**
     * RC4 stream step: for each byte, i advances, S[i] is added to j, S[i] and S[j] swap, and the
     * input byte is XORed with S[(S[i] + S[j]) & 0xff]. The indices are saved back, so consecutive
     * calls continue one keystream; input and output have their own arrays and offsets.
     */
    private void rc4Crypt(byte input[], int inputOffset, byte output[], int outputOffset, int length)
    {
        int i = rc4I;
        int j = rc4J;
        for(int index = 0; index < length; index++)
        {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            // State bytes are signed, so the sum is masked to 0..255 before it is used as an
            // index.
            output[outputOffset + index] = (byte)(input[inputOffset + index] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }

        rc4I = i;
        rc4J = j;
    }

 
    /**
     * Loads the SHA-1 initial hash words and clears the bit and buffer counts.
     */
    private void resetDigestState()
    {
        shaH0 = 0x67452301;
        shaH1 = 0xefcdab89;
        shaH2 = 0x98badcfe;
        shaH3 = 0x10325476;
        shaH4 = 0xc3d2e1f0;
        shaBitCount = 0L;
        shaBufferLength = 0;
    }

    /**
     * Also allocates the 64-byte block buffer and the 80-word schedule that finishDigest releases,
     * so every digest has to start here.
     */
    private void resetDigest()
    {
        resetDigestState();
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Processes one 64-byte block at off: 16 big-endian words are expanded to 80 with a 1-bit left
     * rotation, four rounds of 20 steps each apply their own function and constant, the results
     * are added into the hash words, and 512 bits are counted.
     */
    private void processDigestBlock(byte block[], int off)
    {
        int w[] = shaWords;
        for(int t = 0; t < 16; t++)
        {
            // The first byte needs no mask: after << 24 its sign-extended bits fall outside the
            // int.
            w[t] = block[off] << 24 | (block[off + 1] & 0xff) << 16 | (block[off + 2] & 0xff) << 8 | block[off + 3] & 0xff;
            off += 4;
        }

        for(int t = 16; t < 80; t++)
        {
            int mixed;
            w[t] = (mixed = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]) << 1 | mixed >>> 31;
        }

        int a1 = shaH0;
        int b1 = shaH1;
        int c1 = shaH2;
        int d1 = shaH3;
        int e1 = shaH4;
        int t;
        for(t = 0; t < 20; t++)
        {
            int a2 = (a1 << 5 | a1 >>> 27) + (b1 & c1 | ~b1 & d1) + e1 + 0x5a827999 + w[t];
            e1 = d1;
            d1 = c1;
            c1 = b1 << 30 | b1 >>> 2;
            b1 = a1;
            a1 = a2;
        }

        for(; t < 40; t++)
        {
            int a2 = (a1 << 5 | a1 >>> 27) + (b1 ^ c1 ^ d1) + e1 + 0x6ed9eba1 + w[t];
            e1 = d1;
            d1 = c1;
            c1 = b1 << 30 | b1 >>> 2;
            b1 = a1;
            a1 = a2;
        }

        for(; t < 60; t++)
        {
            int a2 = (a1 << 5 | a1 >>> 27) + (b1 & c1 | b1 & d1 | c1 & d1) + e1 + 0x8f1bbcdc + w[t];
            e1 = d1;
            d1 = c1;
            c1 = b1 << 30 | b1 >>> 2;
            b1 = a1;
            a1 = a2;
        }

        for(; t < 80; t++)
        {
            int a2 = (a1 << 5 | a1 >>> 27) + (b1 ^ c1 ^ d1) + e1 + 0xca62c1d6 + w[t];
            e1 = d1;
            d1 = c1;
            c1 = b1 << 30 | b1 >>> 2;
            b1 = a1;
            a1 = a2;
        }

        shaH0 += a1;
        shaH1 += b1;
        shaH2 += c1;
        shaH3 += d1;
        shaH4 += e1;
        shaBitCount += 512L;
    }

    /**
     * Pads the buffered tail as SHA-1 requires: a 0x80 byte (−128), zeros up to byte 56, then the
     * total bit count, big-endian, in bytes 56-63. If the 0x80 lands past byte 56, a zero-filled
     * extra block is processed first. For 23 buffered bytes the count is 184 and one final block
     * is enough. The five hash words are then written at offset.
     */
    private final void finishDigest(byte[] digest, int offset)
    {
        byte buffer[] = shaBuffer;
        if(buffer != null)
        {
            int length = shaBufferLength;
            long bitCount = shaBitCount + (long)(length << 3);
            buffer[length++] = -128;
            if(length > 56)
            {
                for(; length < 64; length++)
                    buffer[length] = 0;

                processDigestBlock(buffer, 0);
                length = 0;
            }
            for(; length < 56; length++)
                buffer[length] = 0;

            writeBigEndianInt(buffer, 56, (int)(bitCount >> 32));
            writeBigEndianInt(buffer, 60, (int)bitCount);
            processDigestBlock(buffer, 0);
            // After the buffers are released, a second call skips padding and writes the same five
            // words again.
            shaBuffer = null;
            shaWords = null;
        }
        writeBigEndianInt(digest, offset, shaH0);
        writeBigEndianInt(digest, offset + 4, shaH1);
        writeBigEndianInt(digest, offset + 8, shaH2);
        writeBigEndianInt(digest, offset + 12, shaH3);
        writeBigEndianInt(digest, offset + 16, shaH4);
    }

    /**
     * Returns the 20-byte digest in a new array.
     */
    private final byte[] digestBytes()
    {
        byte digest[] = new byte[20];
        finishDigest(digest, 0);
        return digest;
    }

    /**
     * Completes a partly filled buffer first, then hashes whole 64-byte blocks straight from data
     * and buffers the rest. With 7 bytes buffered and 16 more arriving, no block completes and 23
     * bytes end up buffered.
     */
    private final void updateDigest(byte[] data, int off, int len)
    {
        if(shaBufferLength > 0)
        {
            int bytesNeeded = 64 - shaBufferLength;
            if(len >= bytesNeeded)
            {
                System.arraycopy(data, off, shaBuffer, shaBufferLength, bytesNeeded);
                processDigestBlock(shaBuffer, 0);
                shaBufferLength = 0;
                off += bytesNeeded;
                len -= bytesNeeded;
            }
        }

        for(; len >= 64; off += 64)
        {
            processDigestBlock(data, off);
            len -= 64;
        }


        System.arraycopy(data, off, shaBuffer, shaBufferLength, len);
        shaBufferLength += len;
    }

    /**
     * Called when the splash loop ends: moving from stage 0 to 1 enables normal painting, resource
     * loading and currentTime, and hideNotify may later move it to 2.
     */
    private void incrementStartupStage()
    {
        startupStage++;
    }

    /**
     * Inverse of writeBigEndianInt; each byte is masked so that signed bytes do not spread sign
     * bits.
     */
    private static int readBigEndianInt(byte buffer[], int offset)
    {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // Blob layout: version byte, 7 salt bytes, RC4 payload (length, marker, data) and a SHA-1 check.
    private byte[] decryptBlob(byte key[], byte blob[])
    {
        // Rejects blobs shorter than 36 bytes (8 header bytes, 8 bytes of length and marker, 20
        // check bytes) or with a different version byte.
        int blobLength = blob.length;
        if(blobLength < 36 || blob[0] != blobVersion)
            throw new IllegalArgumentException();
        // The RC4 key is the SHA-1 of the 7 salt bytes followed by key.
        resetDigest();
        updateDigest(blob, 1, 7);
        updateDigest(key, 0, key.length);
        initRc4(digestBytes());
        byte plain[] = new byte[blobLength - 8];
        rc4Crypt(blob, 8, plain, 0, blobLength - 8);
        // The check is SHA-1 over the 8 header bytes and all plaintext but its last 20 bytes,
        // compared with those 20 bytes; any difference throws. For a 500-byte blob the plaintext
        // is 492 bytes and the hash covers 8 + 472 bytes.
        resetDigest();
        updateDigest(blob, 0, 8);
        updateDigest(plain, 0, blobLength - 28);
        byte check[] = digestBytes();
        for(int index = 0; index < 20; index++)
            if(check[index] != plain[blobLength - 28 + index])
                throw new IllegalArgumentException();

        // The plaintext starts with a big-endian data length and a marker that must be −1. The
        // data array is sized by the stored length and filled with blobLength − 36 payload bytes,
        // 464 for a 500-byte blob.
        int dataLength = readBigEndianInt(plain, 0);
        int marker = readBigEndianInt(plain, 4);
        byte data[] = new byte[dataLength];
        if(marker != -1)
            throw new IllegalArgumentException();
        System.arraycopy(plain, 8, data, 0, blobLength - 36);
        return data;
    }

    /**
     * Builds a 16-byte key from two unscrambled 8-character strings and decrypts assetData with
     * it; any failure, a failed check included, yields null.
     */
    private byte[] loadKeyBlob()
    {
        try
        {
            byte key[] = new byte[16];
            System.arraycopy(unscramble("884b>13f").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscramble("ce<b3bc2").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, assetData);
        }
        catch(Exception exception) { }
        return null;
    }

    /**
     * Replaces assetData with its decrypted payload, reads the first 80 bytes as 20 big-endian
     * ints stored as decimal strings in checkValues (bytes 0, 0, 1, 0 give "256"), and decodes the
     * rest as the splash image. Both byte arrays are then released. Any failure, including a null
     * payload, destroys the MIDlet.
     */
    private void loadAssets()
    {
        try
        {
            assetData = loadKeyBlob();
            int offset = 0;
            for(int index = 0; index < checkValues.length; index++)
            {
            	checkValues[index] = (new StringBuffer()).append("").append( (assetData[offset] & 0xff) << 24 | (assetData[offset + 1] & 0xff) << 16 | (assetData[offset + 2] & 0xff) << 8 | assetData[offset + 3] & 0xff).toString();
                offset += 4;
            }

            splashImage = Image.createImage(assetData, 80, assetData.length - 80);
            assetData = null;
            if (splashImage == null){
            	midlet.notifyDestroyed();
            }
        }
        catch(Exception exception)
        {
            assetData = null;
            midlet.notifyDestroyed();
        }
    }

    public void onExit()
    {
        ((Main)midlet).releaseGame();
        ((Main)midlet).resumeGame();
    }

    

    private void updateTick()
    {
    }

    /**
     * Sets splash timing to 64 ms frames for 2048 ms, decrypts the embedded assets and makes this
     * canvas current; the loop in run() starts only through startThread.
     */
    public GameCanvas(MIDlet _midlet)
    {

        frameInterval = 64;
        splashDuration = 2048L;
        elapsedTime = 0L;
        midlet = _midlet;
        loadAssets();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Repaints at one frame per 64 ms while shown, and sleeps a frame while hidden, so that the
     * display's switch to this canvas is seen, until 2048 ms of frames have passed. It then
     * advances startup and hands control back to the MIDlet.
     */
    public void run()
    {
        while(elapsedTime < splashDuration) 
            if(isShown())
            {
                long startTime = System.currentTimeMillis();
                updateTick();
                repaint();
                serviceRepaints();
                int spent = (int)(System.currentTimeMillis() - startTime);
                if(spent < frameInterval)
                {
                    try
                    {
                        Thread.sleep(frameInterval - spent);
                    }
                    catch(Exception exception) { }
                    // elapsedTime counts frames, not wall time: each shown frame adds 64 even if
                    // it took longer, so the loop runs 2048 / 64 = 32 shown frames and elapsedTime
                    // ends at exactly 2048, the value the checked accessors subtract. Hidden
                    // frames add nothing.
                    elapsedTime += frameInterval;
                } else
                {
                    elapsedTime += frameInterval;
                }
            } else
            {
                try
                {
                    Thread.sleep(frameInterval);
                }
                catch(Exception exception) { }
            }
        incrementStartupStage();
        try
        {
            onExit();
        }
        catch(Exception exception) { }
    }

    /**
     * Starts run() on a new thread.
     */
    public void startThread()
    {
        new Thread(this).start();
    }

    /**
     * Top-left corners of the four part-mark images, indexed like partImages and bitMasks.
     */
    private static final int partX[] = {
        24, 34, 77, 89
    };
    private static final int partY[] = {
        48, 137, 56, 141
    };
    /**
     * The two colours of the screen art; outlined text is drawn in backColor with a foreColor
     * outline.
     */
    private static int backColor = 0xffffff;
    private static int foreColor = 0;
    public static boolean musicChosen = false;
    private Image iconsImage;
    private Image headsImage;
    private Image arrowImage;
    private Image hudImage;
    private Image filmImage;
    private Image smallIconsImage;
    private Image maskImage;
    private Image partImages[];
    /**
     * Screen code shared by paint and keyPressed; −1 until set, and changed by the constructor,
     * showError and setScreenState.
     */
    private static int screenState = -1;
    /**
     * States pushed when entering the game menu, options or help, and popped by continue, OK or
     * FIRE to return there.
     */
    private Stack screenStack;
    public Hashtable strings;
    private Vector frames;
    /**
     * Indexed by frame id: the chosen option plus one, or 0 when no choice has been recorded.
     */
    private int frameChoices[];
    public static boolean waiting = false;
    public static int pressBlinkInterval = 750;
    public static boolean pressTextShown = false;
    public static boolean stopPressBlink = false;
    public int openingAtStart;
    public int targetOpening;
    private boolean remapKeys;
    private BitmapFont bodyFont;
    private BitmapFont boldFont;
    private BitmapFont titleFont;
    private BitmapFont activeFont;
    private PackedText charsetReader;
    private int boldMarker;
    private int hardBreak;
    private int softBreak;
    private boolean keyBusy;
    /**
     * Volume runs in steps from 1 to maxVolume; it is shown as that number and multiplied by 10
     * for VolumeControl.
     */
    public static int maxVolume = 10;
    public static int volumeLevel = maxVolume / 2;
    public static boolean useArcadeMenu = false;
    /**
     * Id of the first A frame reached, −1 before any; the arcade menu entry starts play there.
     */
    public static int firstArcadeFrameId = -1;
    private int loadProgress;
    private boolean loadDone;
    private Image splashLogo;
    private Image titleImage;
    private static int logoDelay = 1500;
    public static boolean musicOn = false;
    public static Player musicPlayer = null;
    public static Player soundPlayer = null;
    private static int loadingText[];
    private static int logoText1[] = null;
    private static int logoText2[] = null;
    private static int logoBarWidth;
    private static int logoBarHeight;
    private static int menuFieldHeight;
    private static int menuBorderColor;
    private static int menuTextMargin;
    private static int menuIconsPosition;
    private static int menuAnimBaseInterval;
    private static int menuAnimOpeningSpeed;
    private static int menuAnimClosingSpeed;
    private static int menuAnimOpeningMinSpeed;
    /**
     * Number of full-size icon slots; the gap formulas in the menu entry methods divide by it.
     */
    private static int menuIconCount = 3;
    private static int menuIconWidth;
    private static int menuIconSmallWidth;
    private static int menuSlideSteps = 6;
    private static int menuSlideMinSpeed = 4;
    private static int menuArrowMovementSize;
    private static int menuArrowMovementStep;
    private static int menuArrowMargin = 3;
    private static int startItems[];
    private static int instructionItems[];
    private static int aboutItems[];
    private static int exitItems[];
    private static int continueItems[];
    private static int optionItems[];
    private static int gotoMainItems[];
    private static int arcadeItems[];
    private static int fotoDebugItems[];
    private static int musicOnItems[];
    private static int musicOffItems[];
    private int menuState;
    private int menuType;
    private Image backgroundImage;
    /**
     * menuPosition and menuTarget are unbounded counters; every drawing read goes through
     * wrapIndex, and FIRE normalises both.
     */
    private int menuPosition;
    private int menuTarget;
    private int menuStartIndex;
    private int menuItems[][];
    /**
     * Parallel to menuItems; entries are compared by reference with the shared item arrays.
     */
    private int menuIds[][];
    private int menuSubtitles[][];
    private int menuOrder[];
    private int activeMenu[][];
    private int activeMenuOrder[];
    /**
     * Half height of the open menu band around y 104; 0 means the band is closed.
     */
    private int menuOpening;
    private int menuHalfHeight;
    public static boolean inputLocked = false;
    public static boolean menuAnimating = false;
    public static boolean exiting = false;
    private int menuIconGap;
    private int menuScrollOffset;
    private int arrowOffset;
    private int arrowDirection;
    private static int mainMenu[][];
    private static int mainMenuOrder[];
    private static int arcadeMenu[][];
    private static int arcadeMenuOrder[];
    private static int gameMenu[][];
    private static int gameMenuOrder[];
    private static int musicMenu[][];
    private static int musicMenuOrder[];
    private int optionIndex;
    private static int optionsHalfHeight;
    private static String musicOptionText;
    private static String soundOptionText;
    private static String enableSoundText;
    private static String okText;
    private static String yesText;
    private static String noText;
    private static String optionTexts[];
    private int optionSpacing;
    public int highlightBaseColor;
    public int highlightStepColor;
    private int highlightColor;
    private int highlightDelta;
    public static int helpHalfHeight;
    public static int helpTextWidth;
    private static int lineSpacing = 0;
    private int helpLines[][];
    private int aboutLines[][];
    private int textLines[][];
    private int scrollLine;
    private int visibleLines;
    private int textPadding;
    private static int finishHalfHeight;
    private static int finishMargin;
    private static int finishText[];
    public static int blinkBaseColor = 0xffffff;
    public static int choiceBoxColor = 0xccccff;
    public static int answerBoxColor = 0xffcccc;
    public static int emptyBoxColor = 0xffffff;
    public static int blinkBaseStep = 0x050500;
    private static int arrowMargin = 1;
    private static int arrowBaseSpeed = 50;
    /**
     * With paintGame's division by 100, this swings the arrows up to 5 pixels.
     */
    private static int arrowAnimMax = 500;
    private static int arcadeArrowOffsetX;
    private static int arcadeArrowOffsetY;
    private static int arcadeArrowMovementSize;
    private static int arcadeArrowMovementStep;
    private static int winningRadius;
    /**
     * Bits 0-2 set, selecting the first three part marks.
     */
    private static int defaultPartMask = 7;
    private int arrowAnim;
    private int arrowAnimSpeed;
    public static boolean gameReset = false;
    private int blinkColor;
    private int blinkStep;
    private boolean aimActive;
    private int aimValue;
    private int aimX;
    private int aimY;
    private LevelData currentFrame;
    /**
     * 0 no dialog, 1 question, 2 answer, 3 text without choice; −1 is set when a run is reset.
     */
    private int dialogMode;
    private int choiceIndex;
    private int dialogText[][][];
    private boolean arcadeActive;
    private boolean arcadeWon;
    private Image failImage;
    private int loadedImageCode;
    /**
     * −1 outside arcade play, 1 choosing, 2 horizontal aim, 3 vertical aim, 4 result.
     */
    private int arcadeStage;
    private boolean showFailImage;
    /**
     * Bit k set shows part mark k.
     */
    private int partMask;
    private boolean showParts;
    /**
     * Link index used for the next frame instead of choiceIndex; −1 means none.
     */
    private int jumpIndex;
    private int dialogHeight;
    public static final int bitMasks[] = {
        1, 2, 4, 8, 16, 32, 64, 128
    };
    private int aimScale;
    private int aimBias;
    private int aimHalfWidth;
    private int aimMinLength;
    private int aimThickness;
    private int aimBarX;
    private int aimBarY;
    private int aimBarHeight;
    private int aimBar2X;
    private int aimBar2Y;
    private int aimBar2Width;
    /**
     * One flag per hint index, set when that hint is first shown.
     */
    public static boolean hintShown[] = new boolean[10];
    private int hintIndex;
    private static int hintTexts[][];
    private String errorMessage;
    /**
     * Filled by loadAssets with decimal strings, unscrambled one per startup paint, then hashed by
     * the checked accessors.
     */
    private static String checkValues[] = new String[20];
    private int unscrambledCount = 0;
    private int frameInterval;
    private long splashDuration;
    /**
     * Static, and fixed at 2048 once the splash loop ends; every check subtracts it.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * decryptBlob requires the blob's first byte to equal this.
     */
    private byte blobVersion = 2;
    /**
     * RC4 permutation; its signed bytes are masked whenever they are used as indices.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Bits in blocks already processed; finishDigest adds the buffered bytes.
     */
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * 0 during the splash, 1 after it, 2 after the first hide.
     */
    private static int startupStage = 0;
    /**
     * Each constant is compared with hashString of a check string minus elapsedTime and gates one
     * or more accessors.
     */
    private static long menuTypeCheck = 19526L;
    private static int drawLinesCheck = -624049017;
    private static long logoDelayCheck = -1053651493L;
    private static int frameTimesCheck = 19526;
    private static long maskImageCheck = -1634563036L;
    private static int splashLogoCheck = 163930757;
    private static long screenStateCheck = -106482985L;
    private static int arrowOffsetCheck = -1814324598;
    private static long cellImageCheck = -1952729610L;
    /**
     * Encrypted asset blob in the layout decryptBlob reads; loadAssets replaces it with the
     * decrypted payload and then clears it.
     */
    private static byte assetData[] = {
        2, 8, 12, 85, 50, 46, 53, 119, -51, 38,
        -91, -108, -123, -116, -20, 113, -117, -55, -54, -105,
        -4, 68, -113, 110, 82, 77, -128, 124, 29, 118,
        -103, 101, -119, -34, -32, -77, -102, -125, 51, 30,
        -62, -99, -71, -11, -19, 26, -38, -91, 79, -7,
        -121, -2, -120, 94, -120, 65, -93, 101, 67, 30,
        -81, -74, 0, 53, -70, 28, -11, 90, -34, 106,
        53, 11, -55, 108, -46, -90, 31, 56, -72, -85,
        63, 107, -20, 48, -101, 5, 115, 74, 69, 42,
        26, -50, 77, -8, 21, -33, 116, -75, -75, 114,
        97, 33, -71, -77, -105, -90, -1, 126, -111, 4,
        120, -22, -77, -127, 15, 100, -18, -29, -44, -36,
        57, 32, 112, 4, 21, -125, 64, 57, 122, 42,
        73, -55, -79, 48, 85, 98, -58, -120, 63, 0,
        -98, -19, -30, 87, 110, 97, 53, -92, 22, -3,
        -126, -63, 14, 58, -70, 74, -16, -16, -11, 29,
        -29, 96, 7, 26, 126, 69, 0, 80, 106, -40,
        -46, -124, -60, 98, -114, 4, -29, -10, 99, 45,
        26, -44, 126, -18, 21, 99, 0, 88, -57, -14,
        45, 17, 61, -104, -39, -63, -11, 8, -36, 124,
        99, 7, -108, 32, 0, -67, 43, -117, -33, 100,
        -118, 69, -19, -55, 37, -8, 51, 91, 26, -124,
        -118, 51, -11, 116, -86, -84, -111, 14, -76, 50,
        21, 125, -12, -115, -14, -25, -50, 71, 48, -7,
        65, -111, -45, 11, -43, -79, -50, -27, 7, 119,
        1, -107, 76, -49, -8, -57, 124, 102, 4, -31,
        -121, -90, 69, 15, 120, 43, 113, 3, -30, -39,
        54, -17, 57, -10, -126, -123, -114, 0, -124, -20,
        40, 88, 107, 31, 116, -122, 73, -19, 48, -38,
        -12, 112, 75, 119, -85, -13, 25, 127, 125, -84,
        63, -116, 4, 58, 12, 10, 52, -12, -107, 122,
        -51, 111, -73, -111, 119, -53, -118, -97, 62, -82,
        -126, 111, -97, 33, -78, 82, -62, 7, -65, -17,
        108, 84, -2, 68, -118, 9, 21, -59, 25, 82,
        -15, 67, 66, -111, 108, -10, -119, -84, -35, 44,
        47, 3, -112, 75, 79, 88, -109, -109, -85, -128,
        20, 125, -123, 92, -123, -66, -30, 39, 65, -9,
        -83, -18, 23, -58, 86, 106, -25, 64, -92, 62,
        0, 0, 54, -100, -50, 93, 107, 9, -72, -43,
        -17, -10, -109, -31, 124, 74, -71, -5, 42, -120,
        95, -71, -82, -108, -107, -115, -40, -47, -78, -117,
        16, 70, 23, -113, -109, -104, -50, -42, -95, 55,
        28, -34, -20, -27, -119, 118, -63, 31, -82, -119,
        68, -92, 11, -118, 126, 0, 114, 6, 116, -47,
        57, -5, 8, -80, 1, 50, 76, -45, -115, 106,
        -41, -45, 8, 41, 119, 90, 72, 102, 49, 40,
        -97, -117, 84, 124, 65, -76, -32, 57, -40, 52,
        -36, -39, -115, -24, -81, 53, -79, -52, -2, -35,
        -24, -49, -89, -36, -121, 106, 21, -42, -50, 45,
        6, -33, -19, 71, 39, 94, -125, 111, -80, 42,
        3, -125, -52, 118, -114, -117, -26, -32, 52, -18,
        69, -119, 73, 118, -103, 16, 66, -60, 98
    };
}
