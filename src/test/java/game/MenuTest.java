/*
 * Drives the main menu with key presses in the headless host and checks the screen mode, page
 * selection and sound setting that each entry leads to. One MIDlet is started for the whole class,
 * so each test has to leave the menu on its first entry for the next one. Fields are read right
 * after each press, because Host.press returns only once the canvas has handled the key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import util.GameConfig;

/** Each test starts and ends on the main menu, first entry highlighted. */
public class MenuTest {

    static DaisyGameCanvas canvas;
    static GameConfig config;

    @BeforeClass
    public static void start() {
        Host.startAtMenu();
        canvas = Host.canvas;
        config = canvas.config;
    }

    /**
     * rightKey moves the highlight down, so entry n is reached with n presses from the first
     * entry.
     */
    static void open(int entry) {
        Host.press(config.rightKey, entry);
        Host.press(config.fireKey);
    }

    @Test
    public void highlightWrapsBothWaysAndEntriesOpenTheirPages() {
        assertEquals(7, config.menuItems.length);
        // From the first entry leftKey wraps to the last of the seven, and rightKey wraps back.
        Host.press(config.leftKey);
        assertEquals(6, canvas.screen.index);
        Host.press(config.rightKey);
        assertEquals(0, canvas.screen.index);
        // help, top score, global scorecard notice, about
        int[] entries = {1, 3, 4, 5};
        int[] modes = {2, 3, 4, 5};
        for (int i = 0; i < entries.length; i++) {
            open(entries[i]);
            assertEquals(modes[i], canvas.screen.mode);
            // The global scorecard notice, mode 4, is left with pound; the other pages are left
            // with fire.
            Host.press(modes[i] == 4 ? config.poundKey : config.fireKey);
            assertEquals(0, canvas.screen.mode);
        }
    }

    @Test
    public void storyPagesTurnAndFireStartsPlay() {
        open(0);
        assertEquals(1, canvas.screen.mode);
        // Three right presses end on page 2, and one left press goes back to page 1.
        Host.press(config.rightKey, 3);
        assertEquals(2, canvas.selection);
        Host.press(config.leftKey);
        assertEquals(1, canvas.selection);
        Host.press(config.fireKey);
        assertEquals(3, canvas.state);
        assertEquals(5, canvas.model.retries);
        assertNull(config.music);

        // Star opens the pause menu during play, and its third entry, Main Menu, returns to the
        // main menu.
        Host.press(config.starKey);
        open(2);
        assertEquals(0, canvas.screen.mode);
        assertEquals(1, canvas.state);
    }

    @Test
    public void helpHasThreePagesAndFireReturns() {
        open(1);
        assertEquals(2, canvas.screen.mode);
        int top = config.textTop;
        // Checks for light text in the 30 rows under textTop.
        assertTrue(Host.brightPixels(0, top, 128, top + 30) > 50);
        Host.press(config.rightKey, 2);
        assertEquals(2, canvas.selection);
        Host.press(config.rightKey);
        // Right on the last help page keeps selection at 2; three left presses stop at 0 rather
        // than wrapping.
        assertEquals(2, canvas.selection);
        Host.press(config.leftKey, 3);
        assertEquals(0, canvas.selection);
        Host.press(config.fireKey);
        assertEquals(0, canvas.screen.mode);
    }

    @Test
    public void soundEntryTurnsSoundOffAndOn() {
        assertEquals(1, config.effects);
        assertEquals("Sound: On", config.menuItems[2]);
        open(2);
        // Assumes sound starts on; the third entry toggles it.
        assertEquals(0, config.effects);
        assertEquals("Sound: Off", config.menuItems[2]);
        assertNull(config.music);
        // music does not start while sound is off
        config.startSound();
        assertNull(config.music);
        Host.press(config.fireKey);
        assertEquals(1, config.effects);
        assertEquals("Sound: On", config.menuItems[2]);
        assertNotNull(config.music);
        // Moves the highlight from the sound entry back to the first entry.
        Host.press(config.leftKey, 2);
    }

    @Test
    public void aboutPageShowsItsTextAndFireReturns() {
        open(5);
        assertEquals(5, canvas.screen.mode);
        // Checks for light text in rows 57 to 100.
        assertTrue(Host.brightPixels(0, 57, 128, 100) > 100);
        Host.press(config.fireKey);
        assertEquals(0, canvas.screen.mode);
    }
}
