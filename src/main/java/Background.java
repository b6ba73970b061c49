/**
 * Holds two byte frames for a rectangle of a shared screen buffer and copies either one into that
 * buffer on request. Frame 0 is unpacked from 2-bit pixel data, and frame 1 is a snapshot of the
 * screen area taken in the constructor, so setFrame(false) puts back what was there before.
 */
public class Background {
    public int x, y, width, height;
    public byte[][] frames;

    public boolean firstFrame, autoFlip;
    public byte[] screen;
    public int screenWidth;

    public Background(int x, int y, int w, int h,
        byte[] data, boolean autoFlip,
        byte[] screen, int screenWidth) {

        int i, j;

        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.autoFlip = autoFlip;
        this.firstFrame = autoFlip;
        this.screen = screen;
        this.screenWidth = screenWidth;

        byte[] frame;
        frames = new byte[2][w * h];
        frame = frames[0];

        // unpack four 2-bit pixels per byte into the first frame
        for (i = 0; i < data.length; i++) {
            for (j=0; j < 8; j+=2) {
                // Low bits come first, so byte 0xE4 yields pixels 0, 1, 2, 3; data.length*4 must
                // not exceed w*h.
                frame[(i<<2) + (j>>1)] = (byte)((data[i] &(3<<j))>>>j);
            }
        }

        // the second frame keeps the screen area as it was
        for (i=0; i<h; i++) {
            System.arraycopy(screen, (y+i)*screenWidth+x, frames[1], i*w, w);
        }
        if (autoFlip)
            setFrame(true);
    }

    public void setFrame(boolean first) {
        firstFrame = first;
        byte[] buf = frames[first ? 0 : 1];
        for (int i=0; i<height; i++)
            System.arraycopy(buf, i*width,
                   screen, (y+i)*screenWidth+x, width);
    }

}
