import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Worker thread that runs one action code per instance; the codes are listed beside each case in
 * run.
 */
public final class GameThread extends Thread {
    
    public int action = -1;
    
    public int argument = -1;
    
    private final GameCanvas game;
    
    public GameThread(GameCanvas game, int m) {
        this.game = game;
        
        action = m;
    }
    
    /**
     * Records the current menu value and picks the value that animateRise climbs back to, based on
     * the target scene in argument.
     */
    public GameThread(GameCanvas game, int m, int a) {
        this.game = game;
        
        action = m;
        argument = a;
        
        
        
        game.menuSelection = GameCanvas.pickSelection(game);
        
        switch (argument) {
            case 3:
                game.previousMenuSelection = GameCanvas.baseSelection();
            break;
            case 4:
            case 5:
                game.previousMenuSelection = GameCanvas.maxLevel;
            break;
            case 89:
                game.previousMenuSelection = GameCanvas.lastLevel();
            break;
            case 6:
                game.previousMenuSelection = GameCanvas.minLevel();
            break;
        }
    }
    
    /**
     * Synchronized on this thread object, so it does not serialize different GameThread instances.
     */
    public synchronized void run() {
        try {
            switch (action) {
                case 0: // OP_INTRO_SPLASH
                    sleep(GameCanvas.frameDelay());
                    
                    GameCanvas.setIntroShown(game, true);
                    
                    game.repaint();
                break;
                // Loads all resources in order and raises progress toward 100; a fatal load error
                // shows a message and returns without starting the splash loop.
                case 1: // OP_INIT
                    
                    game.loadMusic();
                    
                    
                    
                    
                    try {
                        GameCanvas.soundPlayer = Manager.createPlayer(GameCanvas.openResource(
                                getClass(), "/shutter.wav"), "audio/x-wav");
                        if (GameCanvas.soundPlayer != null) {
                            GameCanvas.soundPlayer.realize();
                        }
                        
                                                
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Returns before the volume step, since the sound player may be missing.
                        GameCanvas.showError(game, "Can't load sound file!\\" + ex.getMessage());
                        return;
                    }
                    // Level scale: volumeLevel 7 gives 70 on the 0 to 100 range of VolumeControl.
                    VolumeControl vc = (VolumeControl) ((Controllable) GameCanvas.soundPlayer).getControl("VolumeControl");
                    vc.setLevel(GameCanvas.volumeLevel * 10);

                    
                    try {
                        GameCanvas.setBrandImage(game, Image.createImage("/brand_logo.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.showError(game, "Can't load brand logo.");
                        return;
                    }
                    game.repaint();
                    
                    try {
                        // A missing arrow image is not fatal, unlike the other images.
                        GameCanvas.setArrowImage(game, Image.createImage("/arrows.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        
                        
                    }
                    
                    game.strings = game.loadLanguageFiles();
                    
                    game.loadTexts();
                    
                    
                    // The intro splash thread starts only after the texts are loaded.
                    new GameThread(game, 0).start();
                    
                    try {
                        GameCanvas.setTitleImage(game, Image.createImage("/title.png"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.showError(game, "Can't load game logo.");
                        return;
                    }
                    game.repaint();
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    
                    try {
                        GameCanvas.setProgress(game, 10);
                        game.repaint();
                        
                        game.loadScenario();

                        // One slot per level name, so loadScenario must run before this line.
                        GameCanvas.setSlots(game, new int[GameCanvas.getLevelNames(game).size()]);

                        GameCanvas.setProgress(game, 35);
                        game.repaint();
                        








                        GameCanvas.setHeadsImage(game, Image.createImage("/heads.png"));

                        GameCanvas.setProgress(game, 40);
                        game.repaint();
                        GameCanvas.setIconsImage(game, Image.createImage("/icons_main.png"));

                        GameCanvas.setProgress(game, 45);
                        game.repaint();
                        GameCanvas.setSmallIconsImage(game, Image.createImage("/icons_main_small.png"));

                        GameCanvas.setProgress(game, 46);
                        game.repaint();
                        GameCanvas.setHudImage(game, Image.createImage("/hud.png"));

                        GameCanvas.setProgress(game, 60);
                        game.repaint();
                        GameCanvas.setFilmImage(game, Image.createImage("/film.png"));
                        GameCanvas.setProgress(game, 62);
                        game.repaint();
                        // These pauses keep each progress step visible for a moment.
                        Thread.sleep(500);

                        GameCanvas.getFrames(game)[0] = Image.createImage("/part1.png");
                        GameCanvas.setProgress(game, 65);
                        game.repaint();
                        GameCanvas.getFrames(game)[1] = Image.createImage("/part2.png");
                        GameCanvas.setProgress(game, 70);
                        game.repaint();
                        GameCanvas.getFrames(game)[2] = Image.createImage("/part3.png");
                        GameCanvas.setProgress(game, 75);
                        game.repaint();
                        GameCanvas.getFrames(game)[3] = Image.createImage("/part4.png");

                        GameCanvas.setProgress(game, 80);
                        game.repaint();

                        GameCanvas.setTransparentImage(game, Image.createImage("/transparent.png"));
                        GameCanvas.setProgress(game, 99);


                        game.repaint();
                        Thread.sleep(500);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        GameCanvas.showError(game, "error loading resources at " + GameCanvas.currentStep(game) + ".#" + ex.getMessage());
                        return;
                    }
                    
                    GameCanvas.setProgress(game, 100);
                    
                    // Starts the splash loop, which runs until backgroundFlag is raised.
                    new GameThread(game, 7).start();
                    
                    game.repaint();
                break;

                case 2: // OP_OPEN
                    animateRise();
                break;

                case 3: // OP_CLOSE
                    animateFall();
                break;

                // transitionBusy drops a new menu request while one is running; it must be cleared
                // on every exit path, or later menu requests are dropped.
                case 4: // OP_MENU
                    if (GameCanvas.transitionBusy) break;
                    GameCanvas.transitionBusy = true;
                    // Scenes 3, 4, 5, 6 and 89 close with the fall animation before the new level
                    // is loaded.
                    if (GameCanvas.currentScene() == 3 || GameCanvas.currentScene() == 4 || GameCanvas.currentScene() == 5 || GameCanvas.currentScene() == 6
                            || GameCanvas.currentScene() == 89) {
                        animateFall();
                    }



                    GameCanvas.setLoadedLevel(argument);

                    game.repaint();

                    if (GameCanvas.getPendingIndex(game) >= 0) {
                        GameCanvas.setSelected(game, GameCanvas.selectAt(game, GameCanvas.getPendingIndex(game)));
                        GameCanvas.setPendingIndex(game, -1);
                    }

                    GameCanvas.setLineBuffers(game, new int[GameCanvas.getWords(game).length][]);
                    GameCanvas.setLineExtras(game, new int[GameCanvas.getWords(game).length][]);

                    int[][] wrapped;

                    for (int i = 0; i < GameCanvas.getWords(game).length; ++i) {
                        // Width left for text in a 176-pixel row after both borders, the cursor
                        // image and a 4-pixel margin.
                        wrapped = GameCanvas.getTextRenderer(game).wrapText(GameCanvas.getWords(game)[i], 176 - (GameCanvas.borderWidth() * 2) - (GameCanvas.borderHeight() * 2) - GameCanvas.getCursorImage(game).getWidth() - 4, GameCanvas.getSoftBreak(game), GameCanvas.getHardBreak(game));
                        // Only the first two wrapped lines are kept; any further lines are
                        // dropped.
                        if (wrapped.length == 1) {
                            GameCanvas.getLineBuffers(game)[i] = wrapped[0];
                            GameCanvas.getLineExtras(game)[i] = null;
                        } else {
                            GameCanvas.getLineBuffers(game)[i] = wrapped[0];
                            GameCanvas.getLineExtras(game)[i] = wrapped[1];
                        }
                    }

                    GameCanvas.setLines(game, GameCanvas.getWords(game));
                    GameCanvas.setBreaks(game, GameCanvas.getBreaks(game));
                    GameCanvas.setOffsets(game, GameCanvas.getOffsets(game));

                    if (argument == 3 || GameCanvas.currentScene() == 4 || GameCanvas.currentScene() == 5 || GameCanvas.currentScene() == 6
                            || GameCanvas.currentScene() == 89) {
                        animateRise();
                    }
                    if (argument == 3 || argument == 5 || argument == 6) {


                        // Starts navigation only when no scroll loop is already running.
                        if (!GameCanvas.scrolling) {
                            new GameThread(game, 5).start();
                        }
                    }
                    
                    GameCanvas.transitionBusy = false;

                break;

                // scrolling lets only one navigation loop run; the loop runs until stopAnimation
                // is set elsewhere.
                case 5: // OP_NAV
                    if (GameCanvas.scrolling) break;
                    
                    
                    
                    
                    
                    GameCanvas.scrolling = true;
                    
                    GameCanvas.setPosition(game, GameCanvas.getRestPosition());
                    GameCanvas.resetVelocity(game, 0);
                    
                    GameCanvas.stopAnimation = false;
                    for (;!GameCanvas.stopAnimation;) {
                        if (GameCanvas.currentScene() == 3) {
                            if (GameCanvas.getPosition(game) != GameCanvas.getTarget(game) || GameCanvas.getVelocity(game) != 0) {
                                int momentum = 1;
                                if (GameCanvas.getPosition(game) != GameCanvas.getTarget(game)) {
                                    // Division by its own absolute value gives the sign, -1 or 1.
                                    momentum = (GameCanvas.getPosition(game) - GameCanvas.getTarget(game)) / Math.abs(GameCanvas.getPosition(game) - GameCanvas.getTarget(game));
                                } else if (GameCanvas.getVelocity(game) != 0) {
                                    momentum = (-GameCanvas.getVelocity(game)) / Math.abs(GameCanvas.getVelocity(game));
                                }
                                
                                // At least minSpeed per step, so the motion never stalls at zero.
                                int delta = momentum * Math.max(Math.abs((((GameCanvas.getPosition(game) - GameCanvas.getTarget(game))) * (GameCanvas.dampingBase() + GameCanvas.getExtra(game)) - GameCanvas.getVelocity(game)) / GameCanvas.scaleFactor()), GameCanvas.minSpeed());
                                GameCanvas.setTarget(game, delta);
                                
                                if (Math.abs(GameCanvas.getVelocity(game)) >= Math.abs(GameCanvas.dampingBase() + GameCanvas.getExtra(game))) {
                                    GameCanvas.setVelocity(game, GameCanvas.getVelocity(game) / (GameCanvas.dampingBase() + GameCanvas.getExtra(game)));
                                    GameCanvas.setExtra(game, GameCanvas.getVelocity(game) / (GameCanvas.dampingBase() + GameCanvas.getExtra(game)) * (GameCanvas.dampingBase() + GameCanvas.getExtra(game)));
                                    if (GameCanvas.getTarget(game) == GameCanvas.getPosition(game)) {
                                        GameCanvas.setSelected(game, GameCanvas.wrapIndex(GameCanvas.getTarget(game), GameCanvas.getLineBuffers(game).length));
                                        GameCanvas.selectAt(game, GameCanvas.getTarget(game));
                                        GameCanvas.setMomentum(game, 0);
                                    }
                                    
                                } else if (GameCanvas.getTarget(game) == GameCanvas.getPosition(game) && GameCanvas.getVelocity(game) * momentum > 0) {
                                    GameCanvas.setMomentum(game, 0);
                                }
                                

                            }
                        }

                        GameCanvas.setDisplacement(game, GameCanvas.getMomentum(game));
                        GameCanvas.setDrawPosition(game, GameCanvas.getDisplacement(game));
                        
                        // Outside the range 0 to borderWidth, the position and displacement are
                        // flipped to bounce back.
                        if (GameCanvas.getDrawPosition(game) <= 0 || GameCanvas.getDrawPosition(game) >= GameCanvas.borderWidth()) {
                            GameCanvas.setPosition(game, -GameCanvas.getMomentum(game));
                            GameCanvas.setBounce(game, -GameCanvas.getDisplacement(game));
                        }

                        game.repaint();
                        sleep(GameCanvas.sleepTime());
                    }
                    
                    GameCanvas.scrolling = false;
                    GameCanvas.stopAnimation = false;
                break;

                // Runs until stopGame is set; modes 2 and 3 wobble, other modes move and clamp the
                // offset.
                case 6: // OP_GAME
                    System.out.println("OP_GAME started");
                    
                    GameCanvas.stopGame = false;
                    for (;!GameCanvas.stopGame;) {
                        switch (GameCanvas.getMode(game)) {
                            case 2:
                            case 3:
                                wobble();
                             break;

                            default:
                                clampPosition();
                            break;
                        }
                    }
                    
                    GameCanvas.stopGame = false;
                    
                    System.out.println("    OP_GAME stopped");
                break;

                // Toggles quitFlag every loadDelay milliseconds to blink until backgroundFlag is
                // set, then resets the flag for the next run.
                case 7: // OP_SPLASH
                    GameCanvas.quitFlag = true;
                    while (!GameCanvas.backgroundFlag) {
                        GameCanvas.quitFlag = !GameCanvas.quitFlag;
                        sleep(GameCanvas.loadDelay);
                        game.repaint();
                    }
                    GameCanvas.backgroundFlag = false;
                break;




                // loadingActive is true only while this thread sleeps for argument milliseconds.
                case 8: // OP_PAUSE
                    GameCanvas.loadingActive = true;
                    
                    sleep(argument);
                    
                    GameCanvas.loadingActive = false;
                break;

                case 10: // OP_START_MUSIC
                    
                    try {
                        GameCanvas.musicPlayer.start();

                        try {
                            VolumeControl vc = (VolumeControl) ((Controllable) GameCanvas.musicPlayer).getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(GameCanvas.volumeLevel * 10);
                            }
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                        GameCanvas.musicPlayer.close();
                        System.gc();
                        
                        game.loadMusic();
                        
                        try {
                            GameCanvas.musicPlayer.start();

                            VolumeControl vc = (VolumeControl) ((Controllable) GameCanvas.musicPlayer).getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(GameCanvas.volumeLevel * 10);
                            }
                        } catch (MediaException ex2) {
                        }
                    }
                    
                break;
                case 11: // OP_STOP_MUSIC
                    try {
                        GameCanvas.musicPlayer.stop();
                    } catch (Exception ex) {
                    }
                break;

                // Plays the closing animation and clears the loaded level before the app is
                // destroyed.
                case 99: // OP_QUIT
                    animateFall();
                    
                    sleep(200);
                    
                    
                    GameCanvas.setLoadedLevel(-1);
                    
                    Main.instance.destroyApp(false);
                break;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    private void animateRise() throws InterruptedException {
        int delta;
        while (GameCanvas.pickSelection(game) < game.previousMenuSelection) {
            // The step is at least riseMinimum, so the loop ends even when the target is small.
            delta = Math.max(game.previousMenuSelection / GameCanvas.riseDivisor(), GameCanvas.riseMinimum());
            GameCanvas.addValue(game, delta);
            GameCanvas.setValue(game, Math.min(GameCanvas.pickSelection(game), game.previousMenuSelection));
            
            game.repaint();
            sleep(GameCanvas.sleepTime());
        }
    }
    
    /**
     * With no stored target, the current value is kept so a later rise can return to it.
     */
    private void animateFall() throws InterruptedException {
        int delta;
        if (game.previousMenuSelection < 0) {
            game.previousMenuSelection = GameCanvas.pickSelection(game);
        }
        while (GameCanvas.pickSelection(game) > 0) {
            // The step stays fixed during the fall; if it is 0 the loop never ends.
            delta = (int) (game.menuSelection / GameCanvas.fallDivisor());
            GameCanvas.subtractValue(game, delta);
            GameCanvas.setValue(game, Math.max(GameCanvas.pickSelection(game), 0));
            
            game.repaint();
            sleep(GameCanvas.sleepTime());
        }
    }
    
    private void clampPosition() throws InterruptedException {
        
        if (GameCanvas.getState(game) == 1) {
            GameCanvas.setDirection(game, GameCanvas.getValue(game));
            if (GameCanvas.getOffsetX(game) <= GameCanvas.minOffsetX) {
                GameCanvas.setOffsetX(game, GameCanvas.minOffsetX);
                GameCanvas.setBounceY(game, -GameCanvas.getValue(game));
            }
            if (GameCanvas.getOffsetX(game) >= GameCanvas.maxOffsetX) {
                GameCanvas.setOffsetX(game, GameCanvas.maxOffsetX);
                GameCanvas.setBounceY(game, -GameCanvas.getValue(game));
            }
            GameCanvas.advanceX(game, GameCanvas.getDirection(game));
            
            if (GameCanvas.getOffsetY(game) < 0) {
                GameCanvas.setClampY(game, 0);
                GameCanvas.setBounceX(game, -GameCanvas.getDirection(game));
            }
            if (GameCanvas.getOffsetY(game) > GameCanvas.maxOffsetY()) {
                GameCanvas.setClampY(game, GameCanvas.maxOffsetY());
                GameCanvas.setBounceX(game, -GameCanvas.getDirection(game));
            }
            
            game.repaint();
        } else if (GameCanvas.getMode(game) == 2 || GameCanvas.getMode(game) == 3)  {
            return;
        }
        
        sleep(GameCanvas.sleepTime());
    }
    
    private void wobble() throws InterruptedException {
        
            
            long t3 = GameCanvas.currentTime();

            // triangle wave over one period, ranging from 0 to 2 * amplitude
            int x2 = (int) ((t3 % GameCanvas.period() * ((GameCanvas.amplitude() << 1) << 1) / GameCanvas.period()));
            
            if (x2 > (GameCanvas.amplitude() << 1)) {
                x2 = ((GameCanvas.amplitude() << 1) << 1) - x2;
            }

            // Shifts the range 0 to 2*amplitude so it is centred on 0.
            GameCanvas.setWobble(game, x2 - GameCanvas.amplitude());
            game.repaint();
            // Yields instead of sleeping, so this loop runs as fast as the scheduler allows.
            Thread.yield();
    }
}
