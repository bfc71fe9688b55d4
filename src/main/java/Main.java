/*
 * Acts as the MIDlet entry point: the first start shows a splash GameCanvas, and later starts
 * build the main GameCanvas once and afterwards only resume music. pauseApp and destroyApp stop
 * the music. destroyApp also saves settings and raises the flags that end GameThread's loop jobs
 * before it notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    
    /**
     * Set by the first initOrResume; GameThread's quit job calls destroyApp through it.
     */
    public static Main instance;
    
    private GameCanvas gameCanvas;
    
    public boolean initialized;
    
    public Display display;

    /**
     * 0 until the first startApp call, which only builds the splash GameCanvas and starts its
     * thread; every later call goes through initOrResume.
     */
    public static int startCount = 0;
    
    public void startApp() {
        if (startCount == 0){
            new GameCanvas(this).startThread();
            ++startCount;
        } else {
            initOrResume();
        }
    }

    public void pauseApp() {
        // Music is stopped only when it is chosen, switched on and currently playing.
        if (GameCanvas.musicChosen && GameCanvas.musicOn && GameCanvas.musicPlayer.getState() == Player.STARTED) {
            gameCanvas.stopMusic();
        }
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.saveSettings();
        if (GameCanvas.musicChosen && GameCanvas.musicPlayer != null) {
            try {
                GameCanvas.musicPlayer.stop();
                GameCanvas.musicPlayer.close();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        GameCanvas.musicPlayer = null;
        
        
        
        // These three flags end any running blink, navigation and game loop jobs.
        GameCanvas.stopPressBlink = true;
        
        GameCanvas.exiting = true;
        GameCanvas.gameReset = true;
        
        notifyDestroyed();
    }
    
    /**
     * After clearGame, the next initOrResume builds a new GameCanvas and starts its game thread
     * again.
     */
    public void clearGame() {
        initialized = false;
        gameCanvas = null;
    }
    
    public void initOrResume() {
        if (!initialized) {
            initialized = true;
            
            instance = this;
            
            display = Display.getDisplay(this);
            
            GameCanvas.loadSettings();
            
            gameCanvas = new GameCanvas();
            
            display.setCurrent(gameCanvas);
            gameCanvas.startGameThread();
        } else {
            // On later calls only the music is restarted, when it is chosen, on and not already
            // playing.
            if (GameCanvas.musicChosen && GameCanvas.musicOn && GameCanvas.musicPlayer.getState() != Player.STARTED) {
                gameCanvas.startMusic();
            }
        }
    }
    
    public void releaseGame() {
        clearGame();
    }
    
    public void resumeGame() {
        initOrResume();
    }
}
