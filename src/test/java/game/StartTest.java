package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingBarThenIntroThenFireOpensTheMenuAndExitEndsTheMidlet() {
        Host.launch();
        DaisyGameCanvas canvas = Host.canvas;
        // Either condition ends the wait, so a loading screen that was skipped shows up as a
        // failed assertion instead of a wait that never ends.
        Host.waitFor(() -> canvas.ticks > 40 || canvas.state != -1);
        assertEquals(-1, canvas.state);
        // the red bar grows from the left end of its track
        assertEquals(0xff0000, Host.pixel(16, 145));

        Host.waitFor(() -> canvas.state == 0);
        Host.sync();
        // sound starts on, with the title music
        assertEquals(1, canvas.config.effects);
        assertNotNull(canvas.config.music);
        Host.press(canvas.config.fireKey);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.screen.mode);

        // up from the first entry wraps to the last, Exit
        Host.press(canvas.config.leftKey);
        assertEquals("Exit", canvas.config.menuItems[canvas.screen.index]);
        Host.pressToExit(canvas.config.fireKey);
    }
}
