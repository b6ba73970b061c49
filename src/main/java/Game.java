/*
 * Runs the pinball table on a full-screen canvas. A thread started by resume loads the table on
 * its first run. It then loops: step advances the frame counter, the plunger charge, up to four
 * physics steps and the message queue under the Game's lock; paint draws the frame; and the thread
 * sleeps 40 ms. The key handlers take the same lock and set the held flipper flags and the plunger
 * force, which step and paint read. Messages wait in a Vector as pairs of text and tick count
 * until step shows them. Static helpers give a fixed-point square root, random ranges and resource
 * loading that turns IOException into RuntimeException.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game extends Canvas implements Runnable {

    /**
     * Frames drawn; physics steps taken while a ball is in play.
     */
    public static int tick, time;
    public static boolean soundOn = true;

    /**
     * The loop sleeps 40 ms per frame, so a default message lasts 50 frames, at least two seconds.
     * A ball in play gets four physics steps per frame.
     */
    static final int FRAME_MS = 40, STEPS_PER_FRAME = 4, MESSAGE_TICKS = 50;
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static final Random random = new Random();

    public boolean paused;
    public Pinball pinball;
    public SpriteLayer layer;

    private Thread thread;
    /**
     * Loading bar in percent; the table is shown once it reaches 100.
     */
    private int progress;
    /**
     * Texts waiting to be shown, each followed by its ticks.
     */
    final Vector messages = new Vector();
    /**
     * The text shown now, or null. Step replaces it once tick reaches messageEnd.
     */
    String message;
    int messageEnd;
    /**
     * The tick before which paint covers the whole screen with white.
     */
    private int flashEnd;
    /**
     * Plunger force while the launch key is held, -1 otherwise.
     */
    private int force = -1;
    /**
     * Flipper keys held, left and right.
     */
    private final boolean[] held = new boolean[2];

    public Game(MIDlet midlet) {
        setFullScreenMode(true);
    }

    /**
     * Loads the table, its lights and the sounds while the loading screen shows the progress; it
     * runs on the loop's thread, since the screen is painted only once the MIDlet has started.
     */
    private void load() {
        pinball = new Pinball(this);
        layer = new SpriteLayer();
        // Each bulb's sprite goes into the layer once, so the layer holds as many sprites as there
        // are bulbs.
        for (int i = 0; i < pinball.bulbGroups.length; i++)
            for (int j = 0; j < pinball.bulbGroups[i].length; j++)
                layer.add(pinball.bulbGroups[i][j].sprite);
        SoundManager.init(this);
        // Reaching 100 switches paint from the loading bar to the table and lets the key handlers
        // act.
        setProgress(100);
    }

    public void resume() {
        // A second resume while the loop runs starts no further thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        // The loop checks this field every frame, so clearing it ends the running thread after its
        // current frame; a later resume starts a new one.
        thread = null;
        SoundManager.stopAll();
    }

    public void run() {
        // A thread started by resume after a pause finds progress at 100 and skips loading.
        if (progress < 100)
            load();
        Thread me = Thread.currentThread();
        while (thread == me) {
            // Runs under the same lock as keyPressed and keyReleased, so a key cannot change force
            // or the held flags halfway through a step.
            synchronized (this) {
                step();
            }
            repaint();
            // Waits for the paint to finish, so the frame is on screen before the thread sleeps.
            serviceRepaints();
            pause(FRAME_MS);
        }
    }

    void step() {
        tick++;
        // The charge rises by 4 per frame from 0 and stops at 100 (0, 4, ..., 96, 100), which it
        // reaches after 25 frames.
        if (force >= 0 && force < 100)
            force += 4;
        if (pinball.launched && !pinball.gameOver)
            for (int i = 0; i < STEPS_PER_FRAME && pinball.launched; i++) {
                time++;
                for (int column = 0; column < 2; column++)
                    if (!held[column])
                        pinball.flipperBounce(column);
                pinball.updatePhysics();
            }
        // A message stays until its end tick; when the queue is empty the text is cleared.
        // Example: messageEnd is 0 and "first" is queued with 2 ticks at tick 9. The step to tick
        // 10 shows it and sets the end to 12, so the step to tick 12 takes the next pair.
        if (tick >= messageEnd) {
            message = null;
            if (!messages.isEmpty()) {
                message = (String) messages.elementAt(0);
                messageEnd = tick + ((Integer) messages.elementAt(1)).intValue();
                // The tick count at index 1 is removed before the text at index 0, so both indices
                // stay valid.
                messages.removeElementAt(1);
                messages.removeElementAt(0);
            }
        }
    }

    /**
     * The game action of a key; the number keys 2, 4, 5 and 6 stand for up, left, fire and right.
     */
    private int action(int key) {
        switch (key) {
        case KEY_NUM2:
            return UP;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM5:
            return FIRE;
        case KEY_NUM6:
            return RIGHT;
        }
        // Any other key uses the device's own game-action mapping.
        return getGameAction(key);
    }

    protected synchronized void keyPressed(int key) {
        // Keys are ignored until loading has finished.
        if (progress < 100)
            return;
        if (pinball.gameOver) {
            // During game over, any key starts a new game and does nothing else.
            pinball.reset();
            return;
        }
        // The action is looked up once. Pressing fire or down before the launch starts the plunger
        // charge at 0, and pressing again restarts it.
        int action = action(key);
        // Keys 1 and 3 are tested by key code, ahead of their game action.
        if (key == KEY_NUM1)
            pinball.nudge(4);
        else if (key == KEY_NUM3)
            pinball.nudge(8);
        else if (key == KEY_POUND) {
            soundOn = !soundOn;
            // Playing sounds stop at once, whichever way the switch goes.
            SoundManager.stopAll();
            showMessage(Localizer.translate(soundOn ? "Sound on" : "Sound off"));
        } else if (action == UP)
            pinball.nudge(1);
        else if (action == LEFT || action == RIGHT) {
            int column = action == LEFT ? 0 : 1;
            // The held flag also keeps step from calling flipperBounce for this flipper and makes
            // paint draw its raised pads.
            held[column] = true;
            pinball.kickFlipper(column);
        } else if ((action == FIRE || action == DOWN) && !pinball.launched)
            force = 0;
    }

    protected synchronized void keyReleased(int key) {
        if (progress < 100)
            return;
        int action = action(key);
        // Releasing a flipper key clears its flag. Releasing fire or down while a charge runs
        // launches the ball with that charge, 0 to 100.
        if (action == LEFT || action == RIGHT)
            held[action == LEFT ? 0 : 1] = false;
        else if ((action == FIRE || action == DOWN) && force >= 0) {
            pinball.launchBall(force);
            // Set back to -1 so paint hides the bar and a further release does not launch again.
            force = -1;
        }
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        if (progress < 100) {
            g.drawString(Localizer.translate("Loading"), w / 2, h / 2 - 4,
                         Graphics.HCENTER | Graphics.BOTTOM);
            g.drawRect(w / 4, h / 2, w / 2, 8);
            // At 100 percent the bar fills half the screen width. With w = 176, 50 percent fills
            // 44 of its 88 pixels.
            g.fillRect(w / 4, h / 2, w * progress / 200, 8);
            return;
        }
        // Converts the ball position from fixed point to whole pixels.
        int ballX = pinball.ballX >> Pinball.PRECISION, ballY = pinball.ballY >> Pinball.PRECISION;
        // The 200x560 table scrolls so the ball stays in view on each axis the screen is smaller.
        int ofsX = w >= 200 ? (w - 200) / 2 : Math.min(0, Math.max(w - 200, w / 2 - ballX));
        // A wider screen centres the table and a taller one pins its top. Otherwise the offset
        // puts the ball at mid-screen, clamped between the table's far edge and 0. Example, a
        // 176x220 screen with the ball at 120,480: w/2 - ballX = -32 is clamped to 176 - 200 =
        // -24, and h/2 - ballY = -370 is clamped to 220 - 560 = -340.
        int ofsY = h >= 560 ? 0 : Math.min(0, Math.max(h - 560, h / 2 - ballY));
        g.drawImage(pinball.tile, ofsX, ofsY, TOP_LEFT);
        // Sprites are drawn over the table image with the same offset.
        layer.paint(g, ofsX, ofsY);
        for (int column = 0; column < 2; column++)
            for (int i = 0; held[column] && i < pinball.flipperIndices[column].length; i++) {
                int j = pinball.flipperIndices[column][i];
                g.drawImage(pinball.padImage[j], pinball.padRegion[j][0] + ofsX,
                            pinball.padRegion[j][1] + ofsY, TOP_LEFT);
            }
        if (!pinball.gameOver) {
            g.setColor(0xE0E0E0);
            // Draws a 7-pixel disc centred on the ball's pixel. No ball is drawn once the game is
            // over.
            g.fillArc(ballX - 3 + ofsX, ballY - 3 + ofsY, 7, 7, 0, 360);
        }
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(pinball.score), 2, 2, TOP_LEFT);
        g.drawString(Localizer.translate("Balls") + " " + pinball.lives, w - 2, 2,
                     Graphics.TOP | Graphics.RIGHT);
        // Read once, so the null check and the draw use the same text.
        String text = message;
        if (text == null && pinball.gameOver)
            text = Localizer.translate("Press a key");
        if (text != null)
            g.drawString(text, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        // The bar height is force * h / 200, so a full charge of 100 fills half the screen: 110
        // pixels on a 220-pixel screen.
        if (force >= 0)
            g.fillRect(w - 6, h - 2 - force * h / 200, 4, force * h / 200);
        // Fills with the white still set for the texts, covering everything drawn before.
        if (tick < flashEnd)
            g.fillRect(0, 0, w, h);
    }

    public void setProgress(int percent) {
        progress = percent;
        // Painting at once keeps the loading bar moving while load runs on the loop thread.
        repaint();
        serviceRepaints();
    }

    public void showMessage(String text) {
        showMessage(text, MESSAGE_TICKS);
    }

    public void showMessage(String text, int ticks) {
        // Text first, then the tick count: the order in which step takes them out.
        messages.addElement(text);
        messages.addElement(new Integer(ticks));
    }

    public void playSound(int index) {
        SoundManager.play(index);
    }

    public void flash(int ticks) {
        // Counted in frames from the current tick.
        flashEnd = tick + ticks;
    }

    /**
     * Holds the calling thread, the game loop's during play.
     */
    public static void pause(int ms) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Square root with four fraction bits: the whole part of 16 times the root of n.
     */
    public static int sqrt(int n) {
        // 256 times n holds the square of 16 times the root. A long keeps it, and the trial
        // squares of up to about 2^42, from overflowing.
        long square = (long) n << 8;
        int root = 0;
        // Sets bits from 2^20 down, keeping each one whose square stays within range. For n = 2
        // the result is 22, since 22² = 484 ≤ 512 < 529. No n up to Integer.MAX_VALUE needs a
        // higher bit, and n ≤ 0 gives 0.
        for (int bit = 1 << 20; bit > 0; bit >>= 1)
            if ((long) (root + bit) * (root + bit) <= square)
                root += bit;
        return root;
    }

    /**
     * Evenly from min to max - 1.
     */
    public static int randomRange(int min, int max) {
        // max must be above min, since nextInt throws IllegalArgumentException for a bound of 0 or
        // less.
        return min + random.nextInt(max - min);
    }

    /**
     * A resource's bytes from offset (0 or less: from the start), length bytes (-1: to the end).
     */
    public static byte[] loadBytes(String name, int offset, int length) {
        try {
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(name));
            if (offset > 0)
                in.skipBytes(offset);
            byte[] data;
            // With no length given, bytes are copied one at a time until the end of the stream.
            if (length < 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read())
                    out.write(b);
                data = out.toByteArray();
            } else {
                data = new byte[length];
                // readFully fails with an EOFException if the resource ends early, which is
                // reported like any other IOException.
                in.readFully(data);
            }
            in.close();
            return data;
        } catch (IOException e) {
            // The message carries the resource name.
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            // As in loadBytes, a failure names the resource.
            throw new RuntimeException(name + ": " + e);
        }
    }
}
