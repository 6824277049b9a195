package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import util.GameConfig;

/**
 * The MIDlet the host starts: it shows the game canvas and keeps what the player enters and the
 * local top five.
 */
public final class GameMIDlet extends MIDlet {

    Display display;
    DaisyGameCanvas canvas;
    String country,
            playerName,
            email;
    // highest first
    int[] topScores = new int[5];

    /**
     * Also runs when the host resumes the MIDlet. The canvas is built only the first time, so
     * later calls just show it again.
     */
    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new DaisyGameCanvas(this, new GameConfig());
            canvas.setFullScreenMode(true);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    final void quit() {
        notifyDestroyed();
    }
}
