// Stand-in for the Nokia UI API's tone Sound (a device API that no registry serves): it keeps the
// state that GameScreen's calls set and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int RELEASED = 3;

    private final byte[] data;
    private int state = STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }

    /** A loop count of 0 plays for ever; any other positive count plays and ends at once here. */
    public void play(int loops) {
        if (state == RELEASED) {
            throw new IllegalStateException();
        }
        if (loops < 0) {
            throw new IllegalArgumentException();
        }
        state = loops == 0 && data.length > 0 ? PLAYING : STOPPED;
    }

    public void stop() {
        if (state == PLAYING) {
            state = STOPPED;
        }
    }

    public void release() {
        state = RELEASED;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public int getState() {
        return state;
    }
}
