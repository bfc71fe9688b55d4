package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for MMAPI's VolumeControl (see javax.microedition.media.Manager): it keeps a level and
 * plays nothing.
 */
public interface VolumeControl extends Control {

    /**
     * Keeps the level within 0 to 100 and returns the level kept.
     */
    int setLevel(int level);
}
