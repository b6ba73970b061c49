// Stand-in for the Nokia phone's tone device, which no registry serves: only what SoundManager
// calls. It has no speaker, so play() tells its listener at once that the sound has stopped.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private SoundListener listener;

    /**
     * The tone data is ignored; the Nokia class plays it.
     */
    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        if (listener != null)
            listener.soundStateChanged(this, SOUND_STOPPED);
    }

    public void stop() {
    }
}
