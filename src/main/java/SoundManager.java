/*
 * Plays game sounds by index, one at a time, under a priority rule. The parallel arrays share one
 * index: looping entries load as prefetched MIDI players, and the rest load as tone sounds from
 * .ott files. init must run before play or stopAll. The listeners reset the current priority to 0
 * when playback ends, so any sound can play again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager {
    private static final String[] names = {
        "lost", "extra", "shooter_in", "shooter_out", "shoot", "bumper", "hit",
        "push", "light1", "light2", "light3", "tilt", "gameover", "multiplier",
        "nightshift", "taxi", "thanks", "ramp", "theme1", "theme2", "highscore",
        "kicker", "multiplier" };

    /**
     * Selects the backend per index: true uses a MIDI Player, false a tone Sound.
     */
    private static final boolean[] loops = {
        false, false, false, false, true, false, false,
        true, false, false, false, true, true,  false,
        false, false, false, true,  true,  false, false,
        false, false };

    private static Player[] players = new Player[names.length];
    private static Sound[] sounds = new Sound[names.length];

    private static PlayerListener playerListener;
    private static SoundListener soundListener;
    private static final int[] durations = {
        28, 73, 44, 32, 67, 23, 19, 24, 29, 29, 30, 42, 46, 35,
        43, 24, 56, 57, 103, 74, 67, 21, 35 };

    /**
     * A sound plays only if its priority is at least that of the sound currently playing; for
     * example, while tilt (60) plays, bumper (15) is dropped but highscore (70) interrupts it.
     */
    private static final int[] priorities = {
        50, 45, 30, 30, 65, 15, 5, 35, 20, 40, 40, 60, 55, 40, 40, 40, 40, 40,
        10, 10, 70, 15, 70 };

    private static boolean initialized = false;
    private static int currentPriority = 0;

    private SoundManager()
    {
    }

    public static void init(Game game)
    {
        // Keeps the resources from being loaded twice.
        if (initialized)
            return;
        initialized = true;
    
        playerListener = new PlayerListener() {
            public void playerUpdate(Player p, String s, Object o) {
                if (s.equals(PlayerListener.END_OF_MEDIA))
                    setCurrentPriority(0);
            }
        };

        soundListener = new SoundListener() {
            public void soundStateChanged(Sound sound, int event)
            {
                switch (event) {
                case Sound.SOUND_STOPPED:
                    setCurrentPriority(0);
                    break;
                }
            }
        };

        for (int i = 0; i < names.length; i++) {
            if (loops[i]) {
                try {
                    players[i] = Manager.createPlayer(players.getClass().getResourceAsStream("/" + names[i] + ".mid"), "audio/midi");
                    players[i].prefetch();
                    players[i].addPlayerListener(playerListener);
                    if (game != null)
                        game.setProgress(80 + i*20 / names.length);
                    else
                        System.gc();
                } catch (Exception e) {
                    // A failed entry stays null; play and stopAll then run into exceptions, which
                    // they catch.
                    e.printStackTrace();
                }
            } else {
                try {
                    sounds[i] = new Sound(Game.loadBytes("/" + names[i]
                    + ".ott", -1, -1), Sound.FORMAT_TONE);
                    sounds[i]
                        .setSoundListener(soundListener);
                    if (game != null)
                        game.setProgress(80 + i*20 / names.length);
                    else
                        System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        System.gc();
    }

    public static void play(int i) {
        // Out-of-range indices, muted sound and lower priority all drop the request; equal
        // priority replaces the current sound.
        if (i >= names.length || !Game.soundOn || priorities[i] < currentPriority)
            return;
        // Stops everything first so only one sound is heard at a time.
        stopAll();
        currentPriority = priorities[i];

        try {
            if (loops[i]) {
                // Rewinds so a looping player restarts from the beginning.
                players[i].setMediaTime(0);
                players[i].start();
            } else
                sounds[i].play(1);
        } catch (Exception e) {
            // Clears the priority so a failed start does not block later sounds.
            setCurrentPriority(0);
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        for (int i = 0; i < names.length; i++) {
            // Errors from stopping, including null entries, are ignored so the loop reaches every
            // index.
            try {
                if (loops[i])
                    players[i].stop();
                else
                    sounds[i].stop();
            } catch (Exception e) {
            }
        }
    }

    public static int setCurrentPriority(int priority) {
        SoundManager.currentPriority = priority;
        return priority;
    }
}
