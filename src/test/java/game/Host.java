package game;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, as the host itself would, and presses keys
 * through the host's event queue, where the canvas also paints.
 */
final class Host {

    static GameMIDlet midlet;
    static DaisyGameCanvas canvas;

    /** Starts the MIDlet and waits for its canvas. */
    static void launch() {
        // The screen is 128 by 160, matching GameConfig. The system class loader makes the host
        // load the same GameMIDlet class the test casts to and reads.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "128", "160", "game.GameMIDlet"});
        // The MIDlet and its canvas appear on the host's thread, so both are polled for.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.canvas != null);
        canvas = midlet.canvas;
    }

    /** Starts the MIDlet and waits for the intro screen that follows the loading bar. */
    static void start() {
        launch();
        // State 0 is the intro screen.
        waitFor(() -> canvas.state == 0);
        sync();
    }

    /** The colour of a pixel of the screen as last painted. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The mask drops alpha so results compare with 0xRRGGBB constants.
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** How many pixels of the area are light, as text on the dark screens is. */
    static int brightPixels(int x0, int y0, int x1, int y1) {
        // Gives the canvas time to repaint before pixels are read.
        sleep(200);
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = pixel(x, y);
                // White sums to 765 and the sky (0x2a5ca8) to 302, so only light colours count.
                if ((c >> 16) + (c >> 8 & 0xff) + (c & 0xff) > 500) {
                    n++;
                }
            }
        }
        return n;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet and opens the main menu. */
    static void startAtMenu() {
        start();
        // Fire on the intro opens the main menu.
        press(canvas.config.fireKey);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, and returns once the canvas has handled both. */
    static void press(int key) {
        // Both events are queued, and sync waits until they have run.
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /** Presses a key that should end the MIDlet, and waits until the host has destroyed it. */
    static void pressToExit(int key) {
        display().keyPressed(key);
        // The context is null once the host has destroyed the MIDlet.
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, BooleanSupplier condition) {
        display().keyPressed(key);
        waitFor(condition);
        display().keyReleased(key);
        sync();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until every event queued so far has run. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after everything queued before it. A wait of more than 10 seconds
        // fails the test.
        midlet.display.callSerially(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 30 seconds, checking every 20 milliseconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }
}
