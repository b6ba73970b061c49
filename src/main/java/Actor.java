/*
 * Wraps an image and position in a Sprite and forwards state, visibility and delay calls to it, so
 * after construction the sprite holds the live state, not the public x, y and visible fields.
 */
import javax.microedition.lcdui.Image;

public class Actor {
    public int x, y;
    public boolean visible;
    public Image image;
    public Sprite sprite;

    public Actor(Image image, int x, int y, boolean visible) {
        this.x = x;
        this.y = y;
        this.visible = visible;
        this.image = image;
        sprite = new Sprite(image);
        sprite.setPosition(x, y);
        // The visible flag becomes sprite state 1 (shown) or 0 (hidden).
        setState(visible ? 1 : 0);
    }

    public void setState(int state)
    {
        sprite.setState(state);
    }

    public void setVisible(boolean visible)
    {
        sprite.setVisible(visible);
    }

    public boolean isOn() {
        return sprite.isVisible();
    }

    public int getState()
    {
        return sprite.getState();
    }

    public void setDelay(int delay)
    {
        sprite.setTimer(delay);
    }
}
