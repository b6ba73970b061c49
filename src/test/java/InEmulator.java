import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test method inside MicroEmulator, as it runs the game: the emulator starts the
 * MIDlet SpaceTaxi once, and the test class is loaded again through the MIDlet's class loader,
 * so that it works on the same Game, Pinball and resources.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    /**
     * Shared by every test class, so the emulator starts only once per JVM.
     */
    private static MIDletClassLoader loader;

    /**
     * The running MIDlet, handed to the copy of this class inside the emulator.
     */
    public static MIDlet midlet;

    public InEmulator(Class type) throws InitializationError {
        super(type);
    }

    static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            Headless.main(new String[] { "SpaceTaxi" });
            // Ready once startApp has run the game loop.
            for (int i = 0; i < 300 && started() == 0; i++)
                Thread.sleep(100);
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The MIDlet's loader defines its own copy of this class, so that copy sees the
            // emulator's Game.
            loader.addClassURL(InEmulator.class.getName());
            // The field is set on that copy. This class's own midlet stays null.
            loader.loadClass(InEmulator.class.getName()).getDeclaredField("midlet")
                .set(null, MIDletBridge.getCurrentMIDlet());
        }
        return loader;
    }

    private static int started() {
        try {
            // Read by reflection, because the MIDlet's Game is a different class from the one this
            // loader sees.
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Game")
                .getField("tick").getInt(null);
        } catch (Exception e) {
            // Any failure, such as no MIDlet yet, counts as not started.
            return 0;
        }
    }

    /**
     * The running game, seen from inside the emulator.
     */
    static Game game() {
        return (Game) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The game with its loop stopped and no messages, for a test to drive step by step.
     */
    static Game stopped() throws Exception {
        Game game = game();
        game.pause();
        // 250 ms lets the loop finish the frame it is in.
        Thread.sleep(250);
        game.messages.removeAllElements();
        game.message = null;
        return game;
    }

    /**
     * A new game with the ball in play at pixel x, y, at rest.
     */
    static Pinball ballAt(int x, int y) throws Exception {
        Pinball pinball = stopped().pinball;
        pinball.reset();
        pinball.launched = true;
        pinball.skillShotArmed = false;
        pinball.activeRamp = null;
        pinball.multiplier = 1;
        for (int i = 0; i < pinball.targets.length; i++)
            pinball.targets[i].pressed = false;
        // Pixels to fixed point with 10 fraction bits.
        pinball.ballX = x << 10;
        pinball.ballY = y << 10;
        return pinball;
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // The same-named method runs on a new instance of the class as loaded inside the
                // emulator. JUnit's own instance goes unused.
                Class inside = loader().loadClass(method.getDeclaringClass().getName());
                try {
                    inside.getMethod(method.getName()).invoke(inside.newInstance());
                } catch (InvocationTargetException e) {
                    // The test's own failure is reported, not the reflection wrapper.
                    throw e.getCause();
                }
            }
        };
    }
}
