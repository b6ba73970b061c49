/*
 * Stores an image, a position and a display state (0 hidden, 1 shown, 2 blinking when painted by
 * SpriteLayer), with an optional tick deadline after which the state drops to 0.
 */
import javax.microedition.lcdui.Image;

public class Sprite {

    private Image image;
    private int posX, posY;
    public int state;

    public Sprite(Image image) {
        this.image = image;

        setPosition(0,0);
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        setState(visible ? 1 : 0);
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public Image getImage() {
        return image;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * -1 means no deadline. Expiry is checked only inside isVisible and getState; for example,
     * setTimer(50) at tick 100 makes them return hidden from tick 151.
     */
    private int timer = -1;

    public void setTimer(int d)
    {
        timer = Game.tick + d;
    }

    public boolean isVisible() {
        if (timer > 0 && Game.tick > timer) {
            timer = 0;
            setState(0);
        }
        return state == 1;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        if (timer > 0 && Game.tick > timer) {
            timer = 0;
            setState(0);
        }
        return state;
    }
}
