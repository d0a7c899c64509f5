/*
 * Stand-in for the handset's sound device (MMAPI Manager), which neither MicroEmulator nor these
 * machines provide. It stands ahead of microemu-midp on the class path. Its players keep their
 * state and volume and play nothing.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        byte[] buffer = new byte[512];
        while (stream.read(buffer) >= 0) {
            // the sound is read and dropped
        }
        stream.close();
        return new SilentPlayer(type);
    }
}
