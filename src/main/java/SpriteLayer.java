/*
 * Keeps sprites in insertion order and draws them with an offset, so later ones appear on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
    public Vector sprites;

    public SpriteLayer() {
        sprites = new Vector();
    }

    public void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    public void paint(Graphics g, int ofsX, int ofsY) {
       for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            // State 2 blinks: it is drawn while the low four bits of Game.tick are below 8, that
            // is, 8 ticks on and 8 off.
            if (sprite.getState() == 1
                || sprite.getState() == 2 && (Game.tick & 0xF) < 8)
                g.drawImage(sprite.getImage(), sprite.getPosX() + ofsX,
                            sprite.getPosY() + ofsY,
                            Graphics.TOP | Graphics.LEFT);
        }
    }
}
