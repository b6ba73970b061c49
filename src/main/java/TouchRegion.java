/**
 * A rectangle with an exit position and velocity that are only stored here; touch tests a point
 * and stamps the wall-clock time of a hit.
 */
public class TouchRegion {
    public int x, y, width, height;
    public int exitX, exitY, exitVelX; 
    public int exitVelY;
    public long  lastTouchTime;
    
    public TouchRegion(int x, int y, int width, int height,
                       int exitX, int exitY, int exitVelX,
                       int exitVelY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.exitX = exitX;
        this.exitY = exitY;
        this.exitVelX = exitVelX;
        this.exitVelY = exitVelY;
        // -1 marks a region that has never been touched.
        this.lastTouchTime = -1;
    }

    public boolean touch(int xx, int yy) {
        // Right and bottom edges are excluded.
        if (xx >= x && yy >= y && xx < x + width && yy < y + height) {
            lastTouchTime = System.currentTimeMillis();
            return true;
        } else
            return false;
    }
}
