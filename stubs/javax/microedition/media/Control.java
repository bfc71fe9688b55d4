package javax.microedition.media;

/**
 * Stand-in for MMAPI's Control (see Manager): the marker type that getControl hands out.
 */
public interface Control {
}
