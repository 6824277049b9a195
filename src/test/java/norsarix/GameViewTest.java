/*
 * Checks GameView's flight, landing, bounce, item and platform rules by calling update directly,
 * with no canvas. setUp builds a fresh view on an initialised GameConfig, resets it, then fixes
 * the target and shot kinds and takes every item out of play, so each test starts from the same
 * layout. launch sets an aim relative to the player and switches to state 2, the start of a
 * flight; tests then step with tick or tickUntil until a wanted player or view state appears.
 * Speeds are integers, so the bounce and friction checks rely on integer arithmetic.
 */
package norsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import util.GameConfig;

/**
 * The play rules, ticked by hand: every tick is one animation frame of the player and the shot.
 */
public class GameViewTest {

    /**
     * Rebuilt before every test by setUp, which one test also calls itself to start over.
     */
    GameView m;

    @Before
    public void setUp() {
        m = new GameView();
        m.config = new GameConfig();
        m.config.init();
        m.reset();
        // Kinds are fixed here so no test depends on what reset picked.
        m.target.state = 0;
        m.shot.state = -1;
        // items out of play unless a test puts them in
        for (int c = 0; c < m.coins.length; c++) {
            m.coins[c].state = 0;
        }
    }

    void tick() {
        // Clearing both frame times lets each update advance player and shot one frame, however
        // fast the loop runs.
        m.player.lastFrameTime = 0;
        m.shot.lastFrameTime = 0;
        m.update();
    }

    void tickUntil(java.util.function.BooleanSupplier condition) {
        // Bounded at 2000 ticks so a state that never comes fails the test instead of hanging it.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("too many ticks", i < 2000);
            tick();
        }
    }

    void launch(int dx, int dy) {
        // The neutral aim sits 30 right of and 22 above the player; launch(8, 30) aims at x + 38,
        // y - 52.
        m.aimX = m.player.x + 30 + dx;
        m.aimY = m.player.y - 22 - dy;
        m.setPlayerState(2);
    }

    @Test
    public void crosshairStopsAtThePlatformFragments() {
        // Holding direction 3 for 40 ticks moves the aim right, but it stays within 6 of the
        // neutral x + 30.
        m.direction = 3;
        for (int i = 0; i < 40; i++) {
            tick();
        }
        assertTrue(m.aimX > m.player.x + 30);
        assertTrue(m.aimX < m.player.x + 36);
        m.direction = 1;
        for (int i = 0; i < 100; i++) {
            tick();
        }
        assertTrue(m.aimY > m.player.y - 80);
        // steep aim: the last power level
        assertEquals(GameConfig.powerThresholds.length - 1, m.power);
    }

    @Test
    public void landingOnTheTargetScoresAndScrollsToTheNextPlatform() {
        // fly once past everything to find where the fall passes y = 100
        m.target.x = 1000;
        launch(8, 30);
        List<int[]> path = new ArrayList<>();
        tickUntil(() -> {
            if (m.player.state == 3) {
                path.add(new int[]{m.player.x, m.player.y, m.velocityY});
            }
            return m.player.y > 100 && m.velocityY > 0 && m.player.state == 3;
        });
        int[] spot = path.get(path.size() - 1);

        setUp();
        // The target is put 10 left of and 10 above that frame, so the repeated, identical launch
        // lands on it.
        m.target.x = spot[0] - 10;
        m.target.y = spot[1] - 10;
        // The next platform's kind and height are kept to check that they move onto the target
        // after the scroll.
        int nextKind = m.nextShot.state, nextY = m.nextShot.y;
        launch(8, 30);
        tickUntil(() -> m.state == 1);
        assertEquals(1, m.hits);
        assertEquals(100, m.score);
        assertEquals(0, m.player.state);
        // Landing puts her 10 below the target's top: target y is spot[1] - 10, so her y is
        // spot[1].
        assertEquals(spot[1] - 10 + 10, m.player.y);

        tickUntil(() -> m.state == 2);
        // she stands on the platform she landed on, the next one is the target, a new one comes in
        assertEquals(0, m.shot.state);
        assertEquals(spot[1] - 10, m.shot.y);
        assertEquals(nextKind, m.target.state);
        assertEquals(nextY, m.target.y);
        // The new platform enters from the right edge, and a landing costs no retry.
        assertTrue(m.nextShot.x > GameConfig.screenWidth - 5);
        assertEquals(5, m.retries);
    }

    @Test
    public void fallingLosesARetryAndReturnsToTheLaunchPoint() {
        // A fall with retries left costs one retry, refills lives to 3 and puts her back at (25,
        // screenHeight - 10).
        m.lives = 1;
        launch(5, 0);
        tickUntil(() -> m.player.state == 0);
        assertEquals(4, m.retries);
        assertEquals(3, m.lives);
        assertEquals(25, m.player.x);
        assertEquals(GameConfig.screenHeight - 10, m.player.y);

        // with no retries left, lives and boosts are not restored
        m.retries = 0;
        m.lives = 1;
        m.coinsCollected = 0;
        launch(5, 0);
        tickUntil(() -> m.player.state == 0);
        assertEquals(0, m.retries);
        assertEquals(1, m.lives);
        assertEquals(0, m.coinsCollected);
    }

    @Test
    public void wallsBounceBackWithEightyPercentOfTheSpeed() {
        m.target.x = 1000;
        launch(40, 40);
        int v = 0;
        // v ends as the last rightward speed before the tick that turns her round.
        while (m.velocityX > 0) {
            v = m.velocityX;
            tick();
        }
        // friction takes 80 off the speed in the tick that hits the wall
        assertEquals(-(v - 80) * 800 / 1000, m.velocityX);
        assertTrue(m.player.x <= GameConfig.screenWidth - 10);
    }

    @Test
    public void frictionStopsTheBallWithoutTurningItRoundAlsoAfterABounce() {
        m.target.x = 1000;
        // The first flight bounces off the wall and lands; the second one then checks that
        // friction still runs correctly afterwards.
        launch(40, 40);
        tickUntil(() -> m.velocityX < 0);
        tickUntil(() -> m.player.state == 0);
        launch(5, 40);
        tickUntil(() -> m.velocityX < 200);
        // Friction takes 80 a tick, so the first speed under 200 is 120.
        assertEquals(120, m.velocityX);
        // Once zero, speed and x stay put for ten more ticks: friction stops at zero rather than
        // reversing.
        tickUntil(() -> m.velocityX == 0);
        int x = m.player.x;
        for (int i = 0; i < 10; i++) {
            tick();
        }
        assertEquals(0, m.velocityX);
        assertEquals(x, m.player.x);
    }

    @Test
    public void brakeStopsSidewaysMotionButNotTheFall() {
        m.target.x = 1000;
        launch(20, 30);
        tickUntil(() -> m.player.state == 3);
        // The brake fixes x across two ticks while y keeps changing.
        m.horizontalFrozen = true;
        int x = m.player.x, y = m.player.y;
        tick();
        tick();
        assertEquals(x, m.player.x);
        assertTrue(m.player.y != y);
    }

    @Test
    public void boostRelaunchesAtRandomWithoutMovingTheAnchor() {
        m.target.x = 1000;
        launch(5, 10);
        tickUntil(() -> m.player.state == 3);
        // A boost in mid-flight restarts the launch with a random speed in the ranges below, and
        // the landing brings her back to x = 25.
        m.setPlayerState(-2);
        assertEquals(2, m.player.state);
        assertTrue(m.velocityX >= 1000 && m.velocityX < 1400);
        assertTrue(m.velocityY <= -600 && m.velocityY > -1100);
        tickUntil(() -> m.player.state == 0);
        assertEquals(25, m.player.x);
    }

    @Test
    public void itemsScoreFiftyOrGiveOneMoreBoost() {
        // the player's box, less the feet, starts 15 above her feet and 5 in
        for (int c = 0; c < 3; c++) {
            // The first two items lie in the player's box, the third at x = 300 is out of reach
            // and stays in play.
            m.coins[c].x = c == 2 ? 300 : m.player.x + 5;
            m.coins[c].y = m.player.y - 15;
            m.coins[c].state = 1;
        }
        // The two touched items differ only in counter: one adds 50 to the score, the other one
        // boost, taking coinsCollected to 4.
        m.coins[0].counter = 2;
        m.coins[1].counter = 5;
        tick();
        assertEquals(50, m.score);
        assertEquals(4, m.coinsCollected);
        assertEquals(2, m.coins[0].state);
        assertEquals(1, m.coins[2].state);
    }

    @Test
    public void chargePlatformEndsTheTurnWhenItsChargeRunsOut() {
        // Kind 1 while hooked: the turn first reaches state 9 at no cost, then ends in state 0 at
        // the price of one retry.
        m.hooked = true;
        m.shot.state = 1;
        tickUntil(() -> m.player.state == 9);
        assertEquals(5, m.retries);
        tickUntil(() -> m.player.state == 0);
        assertEquals(4, m.retries);
    }

    @Test
    public void sleepPlatformDropsThePlayer() {
        m.hooked = true;
        m.shot.state = 3;
        // anchorY is set to her height so the check after the drop can compare against it.
        m.anchorY = m.player.y;
        tickUntil(() -> m.player.state == 11);
        // The second condition also stops the loop if she falls far below the screen without being
        // reset.
        tickUntil(() -> m.player.y > GameConfig.screenHeight + 100 || m.player.state == 0);
        assertEquals(4, m.retries);
        assertEquals(m.anchorY, m.player.y);
    }

    @Test
    public void timeoutPlatformIdlesOnlyWithoutInput() {
        m.hooked = true;
        m.shot.state = 0;
        // Holding direction 4 for 40 ticks keeps her in state 0; only with no input does kind 0 go
        // idle, in state 4, without costing a retry.
        m.direction = 4;
        for (int i = 0; i < 40; i++) {
            tick();
        }
        assertEquals(0, m.player.state);
        m.direction = 0;
        tickUntil(() -> m.player.state == 4);
        assertEquals(5, m.retries);
        assertFalse(m.flying);
    }
}
