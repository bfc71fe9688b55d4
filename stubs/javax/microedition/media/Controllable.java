package javax.microedition.media;

/**
 * Stand-in for MMAPI's Controllable (see Manager).
 */
public interface Controllable {

    /**
     * Gives the control of that name, or null when the player has none.
     */
    Control getControl(String controlType);
}
