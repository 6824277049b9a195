/*
 * From a new game, star opens the pause menu, left wraps the highlight from Resume to Exit, and
 * fire must end the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseExitTest {

    @Test
    public void exitFromThePauseMenuEndsTheMidlet() {
        Host.startAtMenu();
        DaisyGameCanvas canvas = Host.canvas;
        Host.press(canvas.config.fireKey, 2);
        Host.press(canvas.config.starKey);
        Host.press(canvas.config.leftKey);
        assertEquals("Exit", canvas.config.menuItems[canvas.screen.index]);
        Host.pressToExit(canvas.config.fireKey);
    }
}
