// Stand-in for the Nokia UI API's tone player: it plays nothing, keeps its state and tells its
// listener when a tune starts and stops.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * Ignores the tune, unlike Nokia's Sound, which loads it to play.
     */
    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            setState(SOUND_STOPPED);
        }
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}
