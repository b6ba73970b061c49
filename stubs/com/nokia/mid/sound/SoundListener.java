// Stand-in for the Nokia phone's sound API, which no registry serves: only what SoundManager calls.
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
