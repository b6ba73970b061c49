public class TouchRegion {
    public int x, y, width, height;
    public int frameStart, frameCount, frameRate; 
    public int type;
    /**
     * Minus one until the first touch; then wall-clock milliseconds, not game ticks.
     */
    public long  lastTouchTime;
    
    public TouchRegion(int x, int y, int width, int height,
                       int frameStart, int frameCount, int frameRate,
                       int type) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frameStart = frameStart;
        this.frameCount = frameCount;
        this.frameRate = frameRate;
        this.type = type;
        this.lastTouchTime = -1;
    }

    public boolean touch(int xx, int yy) {
        // Right and bottom edges are exclusive, e.g. x 10 width 5 takes 10 to 14.
        if (xx >= x && yy >= y && xx < x + width && yy < y + height) {
            lastTouchTime = System.currentTimeMillis();
            return true;
        } else
            return false;
    }
}
