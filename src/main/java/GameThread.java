/*
 * Runs one background job per thread, chosen by the action code: splash timer, resource loading,
 * opening and closing the menu panel, scene switching, menu navigation, the game tick loop, the
 * press-text blink, a timed pause, music control and quitting. All jobs share state through
 * GameCanvas fields and accessors. Loop jobs run until another thread raises exiting, gameReset or
 * stopPressBlink, while inputLocked and menuAnimating keep menu and navigation jobs from
 * overlapping. An InterruptedException from any sleep ends the job after printing its trace.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class GameThread extends Thread {
    
    /**
     * Read once by run; a code with no case does nothing.
     */
    public int action = -1;
    
    /**
     * Job parameter: the target scene for OP_MENU and the milliseconds for OP_PAUSE; stays -1 with
     * the two-argument constructor.
     */
    public int argument = -1;
    
    private final GameCanvas game;
    
    public GameThread(GameCanvas game, int action) {
        this.game = game;
        
        this.action = action;
    }
    
    /**
     * Records the current menu opening and picks the opening that animateRise climbs to, based on
     * the target scene in argument.
     */
    public GameThread(GameCanvas game, int action, int argument) {
        this.game = game;
        
        this.action = action;
        this.argument = argument;
        
        
        
        game.openingAtStart = GameCanvas.getMenuOpening(game);
        
        // A scene code with no case leaves targetOpening as it was, so the rise goes to the
        // previous target.
        switch (argument) {
            case 3:
                game.targetOpening = GameCanvas.getMenuFieldHeight();
            break;
            case 4:
            case 5:
                game.targetOpening = GameCanvas.helpHalfHeight;
            break;
            case 89:
                game.targetOpening = GameCanvas.getFinishHalfHeight();
            break;
            case 6:
                game.targetOpening = GameCanvas.getOptionsHalfHeight();
            break;
        }
    }
    
    public synchronized void run() {
        try {
            switch (action) {
                case 0: // OP_INTRO_SPLASH
                    // Waits the logo delay, then marks loading done; OP_INIT starts this job
                    // partway through loading, so the delay overlaps the remaining image loads.
                    sleep(GameCanvas.getLogoDelay());
                    
                    GameCanvas.setLoadDone(game, true);
                    
                    game.repaint();
                break;
                case 1: // OP_INIT
                    
                    // Music is loaded first; any exception while creating or realizing the shutter
                    // sound ends this job with an error.
                    game.loadMusic();
                    
                    
                    
                    
                    try {
                        GameCanvas.soundPlayer = Manager.createPlayer(GameCanvas.openResource(
                                getClass(), "/shutter.wav"), "audio/x-wav");
                        if (GameCanvas.soundPlayer != null) {
                            GameCanvas.soundPlayer.realize();
                        }
                        
                                                
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        GameCanvas.reportError(game, "Can't load sound file!\\" + ex.getMessage());
                        return;
                    }
                    // volumeLevel is multiplied by 10 to give the VolumeControl level; for example
                    // 7 becomes 70.
                    VolumeControl soundVolume = (VolumeControl) GameCanvas.soundPlayer.getControl("VolumeControl");
                    if (soundVolume != null) {
                        soundVolume.setLevel(GameCanvas.volumeLevel * 10);
                    }

                    
                    try {
                        GameCanvas.setSplashLogo(game, Image.createImage("/brand_logo.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.reportError(game, "Can't load brand logo.");
                        return;
                    }
                    game.repaint();
                    
                    // A missing arrow image is only logged and loading goes on, while the brand
                    // logo and title image stop the job with an error.
                    try {
                        GameCanvas.setArrowImage(game, Image.createImage("/arrows.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        
                        
                    }
                    
                    game.strings = game.loadLanguageFiles();
                    
                    game.loadTexts();
                    
                    
                    // The splash timer starts once the texts are loaded and runs alongside the
                    // rest of this job.
                    new GameThread(game, 0).start();
                    
                    try {
                        GameCanvas.setTitleImage(game, Image.createImage("/title.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.reportError(game, "Can't load game logo.");
                        return;
                    }
                    game.repaint();
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    // Progress values are percentages set before each load; an IOException reports
                    // the last value reached, so a failure on part2.png reports 65.
                    try {
                        GameCanvas.setLoadProgress(game, 10);
                        game.repaint();
                        
                        game.loadScenario();

                        // One slot per frame, so loadScenario must run before this line.
                        GameCanvas.setFrameChoices(game, new int[GameCanvas.getFrames(game).size()]);

                        GameCanvas.setLoadProgress(game, 35);
                        game.repaint();
                        








                        GameCanvas.setHeadsImage(game, Image.createImage("/heads.png"));

                        GameCanvas.setLoadProgress(game, 40);
                        game.repaint();
                        GameCanvas.setIconsImage(game, Image.createImage("/icons_main.png"));

                        GameCanvas.setLoadProgress(game, 45);
                        game.repaint();
                        GameCanvas.setSmallIconsImage(game, Image.createImage("/icons_main_small.png"));

                        GameCanvas.setLoadProgress(game, 46);
                        game.repaint();
                        GameCanvas.setHudImage(game, Image.createImage("/hud.png"));

                        GameCanvas.setLoadProgress(game, 60);
                        game.repaint();
                        GameCanvas.setFilmImage(game, Image.createImage("/film.png"));
                        GameCanvas.setLoadProgress(game, 62);
                        game.repaint();
                        Thread.sleep(500);

                        // The part image array must already exist with at least four slots; each
                        // slot is filled in place.
                        GameCanvas.getPartImages(game)[0] = Image.createImage("/part1.png");
                        GameCanvas.setLoadProgress(game, 65);
                        game.repaint();
                        GameCanvas.getPartImages(game)[1] = Image.createImage("/part2.png");
                        GameCanvas.setLoadProgress(game, 70);
                        game.repaint();
                        GameCanvas.getPartImages(game)[2] = Image.createImage("/part3.png");
                        GameCanvas.setLoadProgress(game, 75);
                        game.repaint();
                        GameCanvas.getPartImages(game)[3] = Image.createImage("/part4.png");

                        GameCanvas.setLoadProgress(game, 80);
                        game.repaint();

                        GameCanvas.setMaskImage(game, Image.createImage("/transparent.png"));
                        GameCanvas.setLoadProgress(game, 99);


                        game.repaint();
                        Thread.sleep(500);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.reportError(game, "error loading resources at " + GameCanvas.getLoadProgress(game) + ".#" + ex.getMessage());
                        return;
                    }
                    
                    // Reached only after every image above loaded without an IOException.
                    GameCanvas.setLoadProgress(game, 100);
                    
                    // Starts the splash loop, which runs until stopPressBlink is raised.
                    new GameThread(game, 7).start();
                    
                    game.repaint();
                break;

                case 2: // OP_OPEN
                    animateRise();
                break;

                case 3: // OP_CLOSE
                    animateFall();
                break;

                // inputLocked drops a new menu request while one is running; it must be cleared on
                // every exit path, or later menu requests are dropped.
                case 4: // OP_MENU
                    if (GameCanvas.inputLocked) break;
                    GameCanvas.inputLocked = true;
                    // Scenes 3, 4, 5, 6 and 89 close with the fall animation before the new scene
                    // is set.
                    if (GameCanvas.getScreenState() == 3 || GameCanvas.getScreenState() == 4 || GameCanvas.getScreenState() == 5 || GameCanvas.getScreenState() == 6
                            || GameCanvas.getScreenState() == 89) {
                        animateFall();
                    }



                    // The new scene is set only after the fall has finished.
                    GameCanvas.setScreenState(argument);

                    game.repaint();

                    // A pending start index (>= 0) is passed to setMenuTarget, whose result goes
                    // to setMenuPosition; it is then reset to -1 so it applies to one menu opening
                    // only.
                    if (GameCanvas.getMenuStartIndex(game) >= 0) {
                        GameCanvas.setMenuPosition(game, GameCanvas.setMenuTarget(game, GameCanvas.getMenuStartIndex(game)));
                        GameCanvas.setMenuStartIndex(game, -1);
                    }

                    GameCanvas.setMenuItems(game, new int[GameCanvas.getActiveMenu(game).length][]);
                    GameCanvas.setMenuSubtitles(game, new int[GameCanvas.getActiveMenu(game).length][]);

                    int[][] wrapped;

                    for (int i = 0; i < GameCanvas.getActiveMenu(game).length; ++i) {
                        // The wrap width is 176 less the arrow swing and margin on both sides, the
                        // arrow image width and 4; with swing 3, margin 2 and arrow width 8 it is
                        // 176 - 6 - 4 - 8 - 4 = 154. The first wrapped line becomes the item and
                        // the second its subtitle; any further lines are dropped.
                        wrapped = GameCanvas.getTitleFont(game).wrapText(GameCanvas.getActiveMenu(game)[i], 176 - (GameCanvas.getMenuArrowMovementSize() * 2) - (GameCanvas.getMenuArrowMargin() * 2) - GameCanvas.getArrowImage(game).getWidth() - 4, GameCanvas.getSoftBreak(game), GameCanvas.getHardBreak(game));
                        if (wrapped.length == 1) {
                            GameCanvas.getMenuItems(game)[i] = wrapped[0];
                            GameCanvas.getMenuSubtitles(game)[i] = null;
                        } else {
                            GameCanvas.getMenuItems(game)[i] = wrapped[0];
                            GameCanvas.getMenuSubtitles(game)[i] = wrapped[1];
                        }
                    }

                    GameCanvas.setMenuIds(game, GameCanvas.getActiveMenu(game));
                    GameCanvas.setMenuOrder(game, GameCanvas.getActiveMenuOrder(game));
                    GameCanvas.setMenuState(game, GameCanvas.getMenuType(game));

                    // The rise climbs to the targetOpening that the constructor chose for this
                    // argument, so OP_MENU jobs need the three-argument constructor.
                    if (argument == 3 || GameCanvas.getScreenState() == 4 || GameCanvas.getScreenState() == 5 || GameCanvas.getScreenState() == 6
                            || GameCanvas.getScreenState() == 89) {
                        animateRise();
                    }
                    // Scenes 3, 5 and 6 also need the navigation loop; OP_NAV rechecks
                    // menuAnimating under a lock, so this unlocked check only avoids starting a
                    // thread that would end at once.
                    if (argument == 3 || argument == 5 || argument == 6) {


                        if (!GameCanvas.menuAnimating) {
                            new GameThread(game, 5).start();
                        }
                    }
                    
                    GameCanvas.inputLocked = false;

                break;

                // menuAnimating lets only one navigation loop run; the loop runs until exiting is
                // set elsewhere.
                case 5: // OP_NAV
                    // The check and the set are one step, so two loops never start together.
                    synchronized (GameThread.class) {
                        if (GameCanvas.menuAnimating) break;
                        GameCanvas.menuAnimating = true;
                    }
                    
                    // The arrow starts at offset 0, moving by the movement step each tick; exiting
                    // is cleared first so a leftover true value does not end the loop before its
                    // first tick.
                    GameCanvas.setArrowDirection(game, GameCanvas.getMenuArrowMovementStep());
                    GameCanvas.setArrowOffset(game, 0);
                    
                    GameCanvas.exiting = false;
                    for (;!GameCanvas.exiting;) {
                        if (GameCanvas.getScreenState() == 3) {
                            // Slides only in scene 3, and only while the icon strip is off target
                            // or between two positions.
                            if (GameCanvas.getMenuTarget(game) != GameCanvas.getMenuPosition(game) || GameCanvas.getMenuScrollOffset(game) != 0) {
                                int direction = 1;
                                if (GameCanvas.getMenuTarget(game) != GameCanvas.getMenuPosition(game)) {
                                    // Dividing the difference by its magnitude gives -1 or 1; with
                                    // no index difference the sign is opposite to the scroll
                                    // offset, so the strip moves back to 0.
                                    direction = (GameCanvas.getMenuTarget(game) - GameCanvas.getMenuPosition(game)) / Math.abs(GameCanvas.getMenuTarget(game) - GameCanvas.getMenuPosition(game));
                                } else if (GameCanvas.getMenuScrollOffset(game) != 0) {
                                    direction = (-GameCanvas.getMenuScrollOffset(game)) / Math.abs(GameCanvas.getMenuScrollOffset(game));
                                }
                                
                                // At least the slide's min speed, so the motion never stalls.
                                int delta = direction * Math.max(Math.abs((((GameCanvas.getMenuTarget(game) - GameCanvas.getMenuPosition(game))) * (GameCanvas.getMenuIconWidth() + GameCanvas.getMenuIconGap(game)) - GameCanvas.getMenuScrollOffset(game)) / GameCanvas.getMenuSlideSteps()), GameCanvas.getMenuSlideMinSpeed());
                                // The step is the remaining distance divided by the slide steps:
                                // with icon width plus gap 40, one position to go, offset 0 and 4
                                // steps, deltas run 10, then (40 - 10) / 4 = 7, then 5, and so on
                                // down to the min speed.
                                GameCanvas.addMenuScrollOffset(game, delta);
                                
                                // Once the offset covers a whole pitch, whole pitches move into
                                // the position and the remainder stays as offset; offset 41 with
                                // pitch 40 gives position + 1 and offset 1.
                                if (Math.abs(GameCanvas.getMenuScrollOffset(game)) >= Math.abs(GameCanvas.getMenuIconWidth() + GameCanvas.getMenuIconGap(game))) {
                                    GameCanvas.addMenuPosition(game, GameCanvas.getMenuScrollOffset(game) / (GameCanvas.getMenuIconWidth() + GameCanvas.getMenuIconGap(game)));
                                    GameCanvas.subtractMenuScrollOffset(game, GameCanvas.getMenuScrollOffset(game) / (GameCanvas.getMenuIconWidth() + GameCanvas.getMenuIconGap(game)) * (GameCanvas.getMenuIconWidth() + GameCanvas.getMenuIconGap(game)));
                                    // On arrival the position goes through wrapIndex with the item
                                    // count, the target follows it, and the offset is cleared.
                                    if (GameCanvas.getMenuPosition(game) == GameCanvas.getMenuTarget(game)) {
                                        GameCanvas.setMenuPosition(game, GameCanvas.wrapIndex(GameCanvas.getMenuPosition(game), GameCanvas.getMenuItems(game).length));
                                        GameCanvas.setMenuTarget(game, GameCanvas.getMenuPosition(game));
                                        GameCanvas.setMenuScrollOffset(game, 0);
                                    }
                                    
                                } else if (GameCanvas.getMenuPosition(game) == GameCanvas.getMenuTarget(game) && GameCanvas.getMenuScrollOffset(game) * direction > 0) {
                                    GameCanvas.setMenuScrollOffset(game, 0);
                                }
                                

                            }
                        }

                        // The arrow and highlight animate on every tick of the loop, in any scene,
                        // not only during a slide.
                        GameCanvas.addArrowOffset(game, GameCanvas.getArrowDirection(game));
                        GameCanvas.addHighlightColor(game, GameCanvas.getHighlightDelta(game));
                        
                        // Outside the range 0 to the arrow movement size, the arrow's direction and
                        // the highlight's delta are flipped to bounce back.
                        if (GameCanvas.getArrowOffset(game) <= 0 || GameCanvas.getArrowOffset(game) >= GameCanvas.getMenuArrowMovementSize()) {
                            GameCanvas.setArrowDirection(game, -GameCanvas.getArrowDirection(game));
                            GameCanvas.setHighlightDelta(game, -GameCanvas.getHighlightDelta(game));
                        }

                        game.repaint();
                        sleep(GameCanvas.getMenuAnimBaseInterval());
                    }
                    
                    GameCanvas.menuAnimating = false;
                    GameCanvas.exiting = false;
                break;

                // Runs until gameReset is set; arcade stages 2 and 3 swing the sight, other stages
                // blink the choice box and its arrows.
                case 6: // OP_GAME
                    System.out.println("OP_GAME started");
                    
                    // Cleared before the loop so a leftover true value does not end it at once,
                    // and again after it for the next run.
                    GameCanvas.gameReset = false;
                    for (;!GameCanvas.gameReset;) {
                        // One tick per pass: wobble yields instead of sleeping, and clampPosition
                        // sleeps one base interval except in arcade stages 2 and 3.
                        switch (GameCanvas.getArcadeStage(game)) {
                            case 2:
                            case 3:
                                wobble();
                             break;

                            default:
                                clampPosition();
                            break;
                        }
                    }
                    
                    GameCanvas.gameReset = false;
                    
                    System.out.println("    OP_GAME stopped");
                break;

                // Toggles pressTextShown every pressBlinkInterval milliseconds to blink until
                // stopPressBlink is set, then resets the flag for the next run.
                case 7: // OP_SPLASH
                    // Starts true, so the first toggle hides the text during the first sleep.
                    GameCanvas.pressTextShown = true;
                    while (!GameCanvas.stopPressBlink) {
                        GameCanvas.pressTextShown = !GameCanvas.pressTextShown;
                        sleep(GameCanvas.pressBlinkInterval);
                        game.repaint();
                    }
                    GameCanvas.stopPressBlink = false;
                break;




                // waiting is true only while this thread sleeps for argument milliseconds.
                case 8: // OP_PAUSE
                    GameCanvas.waiting = true;
                    
                    // sleep rejects a negative time, so argument must be zero or more; the default
                    // of -1 throws here.
                    sleep(argument);
                    
                    GameCanvas.waiting = false;
                break;

                case 10: // OP_START_MUSIC
                    
                    try {
                        // Starts the music and sets its volume, ignoring volume errors. If
                        // starting fails, the player is closed, System.gc is called, loadMusic
                        // reloads the music and it is started once more; a MediaException on that
                        // retry is ignored.
                        GameCanvas.musicPlayer.start();

                        try {
                            VolumeControl musicVolume = (VolumeControl) GameCanvas.musicPlayer.getControl("VolumeControl");
                            if (musicVolume != null) {
                                musicVolume.setLevel(GameCanvas.volumeLevel * 10);
                            }
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                        GameCanvas.musicPlayer.close();
                        System.gc();
                        
                        game.loadMusic();
                        
                        try {
                            GameCanvas.musicPlayer.start();

                            VolumeControl musicVolume = (VolumeControl) GameCanvas.musicPlayer.getControl("VolumeControl");
                            if (musicVolume != null) {
                                musicVolume.setLevel(GameCanvas.volumeLevel * 10);
                            }
                        } catch (MediaException ex2) {
                        }
                    }
                    
                break;
                case 11: // OP_STOP_MUSIC
                    try {
                        // Any exception while stopping is swallowed.
                        GameCanvas.musicPlayer.stop();
                    } catch (Exception ex) {
                    }
                break;

                // Plays the closing animation and clears the scene before the app is destroyed.
                case 99: // OP_QUIT
                    animateFall();
                    
                    sleep(200);
                    
                    
                    GameCanvas.setScreenState(-1);
                    
                    // destroyApp saves settings and raises the flags that end the navigation, game
                    // and blink loops; Main.instance is set only by initOrResume, so that must
                    // have run before this job.
                    Main.instance.destroyApp(false);
                break;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    private void animateRise() throws InterruptedException {
        int delta;
        // Grows the opening toward targetOpening and clamps the last step; with target 100, speed
        // 10 and min speed 3 each step is 10, so it takes 10 ticks. Does nothing if the opening
        // already reaches the target.
        while (GameCanvas.getMenuOpening(game) < game.targetOpening) {
            // The step is at least the opening min speed, so the loop ends even for a small target.
            delta = Math.max(game.targetOpening / GameCanvas.getMenuAnimOpeningSpeed(), GameCanvas.getMenuAnimOpeningMinSpeed());
            GameCanvas.addMenuOpening(game, delta);
            GameCanvas.setMenuOpening(game, Math.min(GameCanvas.getMenuOpening(game), game.targetOpening));
            
            game.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }
    }
    
    private void animateFall() throws InterruptedException {
        int delta;
        // A negative target is replaced by the current opening; the fall loop itself uses only
        // openingAtStart.
        if (game.targetOpening < 0) {
            game.targetOpening = GameCanvas.getMenuOpening(game);
        }
        // openingAtStart is set only by the three-argument constructor, so with the two-argument
        // one the step comes from the last thread built with an argument; 90 with closing speed 6
        // gives 15 per tick, so the fall takes 6 ticks.
        while (GameCanvas.getMenuOpening(game) > 0) {
            // The step stays fixed during the fall and is at least 1, so the loop ends.
            delta = Math.max(game.openingAtStart / GameCanvas.getMenuAnimClosingSpeed(), 1);
            GameCanvas.subtractMenuOpening(game, delta);
            GameCanvas.setMenuOpening(game, Math.max(GameCanvas.getMenuOpening(game), 0));
            
            game.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }
    }
    
    private void clampPosition() throws InterruptedException {
        
        // Dialog mode 1 bounces the blink colour between choiceBoxColor and blinkBaseColor, and
        // the arrow offset between 0 and getArrowAnimMax. Each value is clamped at a bound and its
        // step reversed there.
        if (GameCanvas.getDialogMode(game) == 1) {
            GameCanvas.addBlinkColor(game, GameCanvas.getBlinkStep(game));
            if (GameCanvas.getBlinkColor(game) <= GameCanvas.choiceBoxColor) {
                GameCanvas.setBlinkColor(game, GameCanvas.choiceBoxColor);
                GameCanvas.setBlinkStep(game, -GameCanvas.getBlinkStep(game));
            }
            if (GameCanvas.getBlinkColor(game) >= GameCanvas.blinkBaseColor) {
                GameCanvas.setBlinkColor(game, GameCanvas.blinkBaseColor);
                GameCanvas.setBlinkStep(game, -GameCanvas.getBlinkStep(game));
            }
            GameCanvas.addArrowAnim(game, GameCanvas.getArrowAnimSpeed(game));
            
            if (GameCanvas.getArrowAnim(game) < 0) {
                GameCanvas.setArrowAnim(game, 0);
                GameCanvas.setArrowAnimSpeed(game, -GameCanvas.getArrowAnimSpeed(game));
            }
            if (GameCanvas.getArrowAnim(game) > GameCanvas.getArrowAnimMax()) {
                GameCanvas.setArrowAnim(game, GameCanvas.getArrowAnimMax());
                GameCanvas.setArrowAnimSpeed(game, -GameCanvas.getArrowAnimSpeed(game));
            }
            
            game.repaint();
        } else if (GameCanvas.getArcadeStage(game) == 2 || GameCanvas.getArcadeStage(game) == 3)  {
            return;
        }
        
        sleep(GameCanvas.getMenuAnimBaseInterval());
    }
    
    private void wobble() throws InterruptedException {
        
            
            // The swing follows the clock rather than a counter, so its period holds however often
            // wobble runs; wobble yields rather than sleeps, so the game loop calls it as often as
            // the thread is scheduled.
            long time = GameCanvas.currentTime();

            // Triangle wave over one period, ranging from 0 to 2 * the movement size.
            int swing = (int) ((time % GameCanvas.getArcadeArrowMovementStep() * ((GameCanvas.getArcadeArrowMovementSize() << 1) << 1) / GameCanvas.getArcadeArrowMovementStep()));
            
            // The second half of the period folds back: with movement size 10 and step 1000, time
            // 1250 gives 250 * 40 / 1000 = 10, and time 1750 gives 30, folded to 40 - 30 = 10.
            if (swing > (GameCanvas.getArcadeArrowMovementSize() << 1)) {
                swing = ((GameCanvas.getArcadeArrowMovementSize() << 1) << 1) - swing;
            }

            // Shifts the range 0 to 2 * the movement size so it is centred on 0.
            GameCanvas.setAimValue(game, swing - GameCanvas.getArcadeArrowMovementSize());
            game.repaint();
            Thread.yield();
    }
}
