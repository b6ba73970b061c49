/**
 * Tests a point against a rectangle and reports a hit only when the point enters it, recording
 * Game.tick as the hit time.
 */
public class Bumper {
    public int x, y, width, height;
    public Actor actor;
    public Background background;
    public int  lastHitTime = -100000;
    public int hitCount, timer;
    public boolean pressed = false;

    public Bumper(int x, int y, int w, int h, Actor actor, Background bkg) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        this.actor = actor;
        this.background = bkg;
        hitCount = 0;
        timer = 0;
    }

    /**
     * The velocity arguments are not used; only position decides a hit.
     */
    public boolean hit(int xx, int yy, int velX, int velY) {
        if (xx >= x && yy >= y && xx < x + width && yy < y + height) {
            // While the point stays inside, further calls return false; leaving the rectangle
            // clears pressed, so the next entry counts again.
            if (pressed)
                return false;
            lastHitTime = Game.tick;
            pressed = true;
            return true;
        } else  { 
            pressed = false;
            return false;
        }
    }
}
