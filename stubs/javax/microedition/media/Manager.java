/*
 * Imitates MMAPI's Manager for machines with no sound device: nothing is heard, and a player only
 * tracks its clip length and whether it counts as started.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the phone's media player (MMAPI Manager), for machines with no sound device:
 * nothing is heard. A player reads its clip with the JDK's MIDI and WAV readers to learn its
 * length, and reports STARTED until that length times its loop count has run.
 */
public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        InputStream in = new BufferedInputStream(stream);
        try {
            if ("audio/midi".equals(type)) {
                return new ClipPlayer(MidiSystem.getSequence(in).getMicrosecondLength() / 1000);
            }
            if ("audio/x-wav".equals(type)) {
                AudioInputStream audio = AudioSystem.getAudioInputStream(in);
                return new ClipPlayer((long) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()));
            }
            throw new MediaException("Unsupported content type " + type);
        } catch (InvalidMidiDataException ex) {
            throw new MediaException(ex.getMessage());
        } catch (UnsupportedAudioFileException ex) {
            throw new MediaException(ex.getMessage());
        } finally {
            in.close();
        }
    }

    private static final class ClipPlayer implements Player, VolumeControl {

        private final long length;

        private int state = UNREALIZED;

        private int loopCount = 1;

        private long startTime;

        private int level = 100;

        ClipPlayer(long length) {
            this.length = length;
        }

        public synchronized void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void start() throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("Player is closed");
            }
            if (getState() != STARTED) {
                startTime = System.currentTimeMillis();
                state = STARTED;
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public synchronized void close() {
            state = CLOSED;
        }

        public synchronized int getState() {
            if (state == STARTED && loopCount != -1 && System.currentTimeMillis() - startTime >= length * loopCount) {
                state = PREFETCHED;
            }
            return state;
        }

        /**
         * Any count is stored here, 0 included, and even while started; MMAPI throws
         * IllegalArgumentException for 0 and IllegalStateException on a started player.
         */
        public synchronized void setLoopCount(int count) {
            loopCount = count;
        }

        public Control getControl(String controlType) {
            return "VolumeControl".equals(controlType) ? this : null;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }
    }
}
