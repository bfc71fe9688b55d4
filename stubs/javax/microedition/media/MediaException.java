package javax.microedition.media;

/**
 * Stand-in for MMAPI's MediaException (see Manager).
 */
public class MediaException extends Exception {

    public MediaException(String reason) {
        super(reason);
    }
}
