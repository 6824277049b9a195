/*
 * Plays the game with key presses and direct writes to the model, checking aiming, boosts and
 * brakes, the fact pages on every fifth hit, pausing, and the game-over path into the score form.
 * One MIDlet serves the whole class. Before each test newGame starts a fresh game, from the main
 * menu or through the pause menu's Restart, and waits for model.hasStarted. The game advances on
 * its own between presses, so checks wait for conditions rather than count on timing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gameobject.Platform;
import norsarix.GameView;
import util.GameConfig;

/** Each test starts in a new game, ready to aim. */
public class PlayTest {

    static DaisyGameCanvas canvas;
    static GameConfig config;
    static GameView model;

    @BeforeClass
    public static void start() {
        Host.startAtMenu();
        canvas = Host.canvas;
        config = canvas.config;
        model = canvas.model;
    }

    @Before
    public void newGame() {
        // State 1 with mode 0 is the main menu: fire on New Game opens the story, and fire there
        // starts play.
        if (canvas.state == 1 && canvas.screen.mode == 0) {
            Host.press(config.fireKey);
            Host.press(config.fireKey);
        } else {
            // restart from the pause menu
            Host.press(config.starKey);
            // One right press moves the pause highlight from Resume to Restart.
            Host.press(config.rightKey);
            Host.press(config.fireKey);
        }
        assertEquals(3, canvas.state);
        Host.waitFor(() -> model.hasStarted);
    }

    void launchAndWaitForFlight() {
        Host.press(config.fireKey);
        Host.waitFor(() -> model.player.state == 3);
    }

    @Test
    public void aimIsSteeredAndKeptOffThePlatformFragmentsThenFireLaunches() throws Exception {
        int x = model.aimX, y = model.aimY;
        // leftKey raises the aim without moving it sideways, and downKey moves it right.
        Host.hold(config.leftKey, () -> model.aimY <= y - 20);
        assertEquals(x, model.aimX);
        Host.hold(config.downKey, () -> model.aimX >= x + 6);
        long end = System.currentTimeMillis() + 1500;
        Host.hold(config.upKey, () -> System.currentTimeMillis() > end);
        // the left fragment runs two pixels wide from player.x + 28: the crosshair stops beside it
        assertEquals(model.player.x + 31, model.aimX);

        launchAndWaitForFlight();
        // once she falls on screen, the target is put under her feet
        java.lang.reflect.Field field = GameView.class.getDeclaredField("target");
        field.setAccessible(true);
        Platform target = (Platform) field.get(model);
        int[] top = {model.player.y};
        // Keeps the smallest y seen, her highest point, and waits until she is more than 4 pixels
        // below it and below row 40, so she is falling on screen.
        Host.waitFor(() -> (top[0] = Math.min(top[0], model.player.y)) < model.player.y - 4 && model.player.y > 40);
        // Queued on the event queue, where the canvas also paints. With target.x = player.x - 5,
        // the surface starts at target.x + 10 = player.x + 5, the column the later check starts
        // from.
        Host.midlet.display.callSerially(() -> {
            target.x = model.player.x - 5;
            target.y = model.player.y - 5;
        });
        // Mode 2 is aiming again, so the landing has been counted.
        Host.waitFor(() -> model.hits == 1 && model.state == 2);
        // after the scroll the platform she landed on is drawn under her feet, 25 pixels wide from
        // target.x + 10
        Host.sleep(200);
        int left = model.player.x + 5, row = model.player.y + 1;
        // 0x2a5ca8 is the sky, so any other colour here means something is drawn under her feet.
        assertTrue(Host.pixel(left, row) != 0x2a5ca8);
        for (int i = 0; i < 25; i++) {
            assertEquals(Host.pixel(left, row), Host.pixel(left + i, row));
        }
    }

    @Test
    public void boostCostsAnItemAndBrakeALife() {
        launchAndWaitForFlight();
        Host.press(config.boostKey);
        // Boosting spends one item, and braking spends one life and freezes horizontal motion.
        assertEquals(2, model.coinsCollected);
        Host.waitFor(() -> model.player.state == 3);
        Host.press(config.brakeKey);
        assertEquals(2, model.lives);
        assertTrue(model.horizontalFrozen);

        // With both counts at zero, neither key may take them below zero.
        model.lives = 0;
        model.coinsCollected = 0;
        Host.waitFor(() -> model.player.state == 3);
        Host.press(config.brakeKey);
        Host.press(config.boostKey);
        assertEquals(0, model.lives);
        assertEquals(0, model.coinsCollected);
    }

    @Test
    public void everyFifthHitShowsAFactAndTwoPartFactsPage() {
        // factIndex 0 picks a one-part fact, so ticks stays 0 and shows no page marker.
        canvas.factIndex = 0;
        model.hits = 5;
        Host.waitFor(() -> canvas.state == 8);
        // a one-part fact has no page marker
        assertEquals(0, canvas.ticks);
        Host.press(config.fireKey);
        assertEquals(3, canvas.state);

        // hits leaves the multiple of five, and the transition is allowed to finish before 10 is
        // set.
        model.hits = 6;
        Host.waitFor(() -> !canvas.transitioning);
        model.hits = 10;
        Host.waitFor(() -> canvas.state == 8);
        // A two-part fact opens on page 1; right turns to 2, and left goes back.
        assertEquals(1, canvas.ticks);
        Host.press(config.rightKey);
        assertEquals(2, canvas.ticks);
        Host.press(config.leftKey);
        assertEquals(1, canvas.ticks);
        Host.press(config.fireKey);
        assertEquals(3, canvas.state);
        // shown once per multiple of five
        Host.sleep(300);
        assertEquals(3, canvas.state);
    }

    @Test
    public void starOpensThePauseMenuAndPoundFreezesPlay() {
        // Star switches to state 1 with the four-entry pause menu, mode 99; fire on Resume returns
        // to play.
        Host.press(config.starKey);
        assertEquals(1, canvas.state);
        assertEquals(99, canvas.screen.mode);
        assertEquals(4, config.menuItems.length);
        Host.press(config.fireKey);
        assertEquals(3, canvas.state);
        assertFalse(canvas.paused);

        // Pound toggles paused. lastFrameTime standing still for 400 ms shows that animation has
        // stopped, and it moves again after the second pound.
        Host.press(config.poundKey);
        assertTrue(canvas.paused);
        long frame = model.player.lastFrameTime;
        Host.sleep(400);
        assertEquals(frame, model.player.lastFrameTime);
        Host.press(config.poundKey);
        Host.waitFor(() -> model.player.lastFrameTime != frame);

        // Restart from the pause menu resets the score.
        model.score = 700;
        Host.press(config.starKey);
        Host.press(config.rightKey);
        Host.press(config.fireKey);
        assertEquals(3, canvas.state);
        assertEquals(0, model.score);

        Host.press(config.starKey);
        // Two right presses reach Main Menu.
        Host.press(config.rightKey, 2);
        Host.press(config.fireKey);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.screen.mode);
    }

    @Test
    public void lastRetryLostShowsGameOverThenTheResults() {
        // With one retry left, the fall that follows a level launch ends the game.
        model.retries = 1;
        model.hits = 3;
        model.score = 1250;
        // launched level, she falls
        launchAndWaitForFlight();
        Host.waitFor(() -> canvas.view.titleImage != null);
        assertEquals(0, model.retries);
        // The title image appears and retries drops to 0 while play is still in state 3; state 11
        // follows, with the subtitle.
        assertEquals(3, canvas.state);
        Host.waitFor(() -> canvas.state == 11);
        Host.sync();
        assertNotNull(canvas.view.subtitleImage);
        // hits under the title, score under the subtitle, light on the dark background
        assertTrue(Host.brightPixels(40, 80, 88, 95) > 20);
        assertTrue(Host.brightPixels(40, 125, 88, 140) > 20);

        // Fire opens the score form, mode 7, with selection holding the score, and clears the
        // title image.
        Host.press(config.fireKey);
        assertEquals(7, canvas.screen.mode);
        assertEquals(1250, canvas.selection);
        assertNull(canvas.view.titleImage);
        // No(#) keeps the score in the local top five only
        Host.press(config.poundKey);
        assertEquals(0, canvas.screen.mode);
        assertEquals(1250, Host.midlet.topScores[0]);
    }
}
