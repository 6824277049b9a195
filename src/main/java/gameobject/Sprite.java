package gameobject;

/**
 * A moving thing of the game world: position (y is its bottom), state, and a frame-timed
 * animation.
 */
public class Sprite {

    public int x, y;
    public int state, type;
    public int frame, frameCount, frameDelay;
    public int counter, pose;
    public long lastFrameTime;
    /**
     * These change only through setSize and are zero until it is called.
     */
    int width, height;

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
