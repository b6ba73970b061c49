/*
 * MIDlet entry point: loads English strings, then builds the Game canvas. startApp shows and
 * resumes it, pauseApp pauses it, and each sets the paused flag after its call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpaceTaxi extends MIDlet {

    private static Game game;

    public SpaceTaxi() {
        Localizer.load("en");
        game = new Game(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
		game.resume();
        game.paused = false;
    }
	
    public void pauseApp() {
		game.pause();
        game.paused = true;
    }

    public void destroyApp(boolean unconditional)
	{
        notifyDestroyed();
    }
}
