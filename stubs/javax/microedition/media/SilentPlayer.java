/*
 * Stand-in for a handset's media player (see Manager): keeps its state, loop count, volume level
 * and mute, and plays nothing. It is its own VolumeControl.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public final class SilentPlayer implements Player, VolumeControl {

    private final String contentType;

    private int state = UNREALIZED;

    private int loopCount = 1;

    private int level = 100;

    private boolean muted;

    SilentPlayer(String contentType) {
        this.contentType = contentType;
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
        }
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    /**
     * MMAPI makes most Player calls throw IllegalStateException once closed; here they just do
     * nothing.
     */
    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    /**
     * Stores any count, zero included, where MMAPI throws IllegalArgumentException for zero.
     */
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public long setMediaTime(long now) {
        return 0L;
    }

    public long getMediaTime() {
        return 0L;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Listeners are ignored, so no playback events ever arrive, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public Control getControl(String type) {
        return type.endsWith("VolumeControl") ? this : null;
    }

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
