package javax.microedition.media;

/**
 * Stand-in for MMAPI's Player (see Manager): the states a clip goes through and the calls that
 * move it between them.
 */
public interface Player extends Controllable {

    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    int getState();

    /**
     * -1 plays the clip for ever.
     */
    void setLoopCount(int count);
}
