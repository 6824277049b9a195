/*
 * Drives the running game through its score features: submitting a score through the country
 * picker and entry form, the local top-five page, and the global scorecard fetched over HTTP. The
 * JVM's http proxy settings are pointed at a local ScoresServer, so the game's requests and
 * serverTable's requests reach it while keeping their own URLs. One server, canvas and config are
 * set up once in start() and shared as static state by every test. serverTable reads the server's
 * current table the same way the game does, so assertions can compare the game's view with what
 * the server stored.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scores.ScoresServer;
import util.GameConfig;

/** The game's HTTP goes to the scores server stand-in; each test starts and ends on the main menu. */
public class ScoresTest {

    static ScoresServer server;
    static DaisyGameCanvas canvas;
    static GameConfig config;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS pick a free port; port() reports the real one for the proxy setting.
        server = new ScoresServer(0);
        // Plain http URLs to any host, such as scores.example in serverTable, are now sent to the
        // local server as proxy requests, and it answers by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Canvas and config are captured only after the game is at the menu, so all tests act on
        // this one running instance.
        Host.startAtMenu();
        canvas = Host.canvas;
        config = canvas.config;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Rows come back best first as "rank name score", joined by "~~", from every submission stored
     * so far by any test.
     */
    static String serverTable() throws Exception {
        try (InputStream in = new URL("http://scores.example/backend/globalhighscore1.asp?game=" + GameConfig.gameId).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void yesGoesThroughTheCountryPickerAndTheFormToTheServer() throws Exception {
        Host.press(config.fireKey, 2);
        // Forcing retries and score before play starts gives a run that reaches state 11 with a
        // known score, 2222, which later shows up in topScores and in the server table.
        canvas.model.retries = 1;
        canvas.model.score = 2222;
        Host.waitFor(() -> canvas.model.hasStarted);
        Host.press(config.fireKey);
        Host.waitFor(() -> canvas.state == 11);
        Host.press(config.fireKey);
        Host.press(config.starKey);
        assertEquals(10, canvas.state);

        CountrySelector picker = canvas.countrySelector;
        // Up from the first letter wraps to "z", and three downs from "z" wrap past the end: "a",
        // "b", then "c".
        Host.press(config.upKey);
        assertEquals("z", picker.letters[picker.row]);
        Host.press(config.downKey, 3);
        assertEquals("c", picker.letters[picker.row]);
        Host.press(config.leftKey);
        // One left lands on "other", and four rights from there reach "China".
        assertEquals("other", picker.countries[picker.row][picker.column]);
        Host.press(config.rightKey, 4);
        assertEquals("China", picker.countries[picker.row][picker.column]);
        Host.press(config.fireKey);
        assertEquals("China", Host.midlet.country);

        ScoreSubmitForm form = canvas.scoreForm;
        Host.waitFor(() -> Host.midlet.display.getCurrent() == form);
        ((TextField) form.get(0)).setString("Zoe Q");
        ((TextField) form.get(1)).setString("zoe@example.org");
        // Submit is dispatched straight to the form as an OK command, as if the user had chosen
        // it.
        Host.display().commandAction(new Command("Submit", Command.OK, 1), form);
        Host.waitFor(() -> Host.midlet.display.getCurrent() == canvas);
        assertEquals(0, canvas.screen.mode);
        assertEquals("Zoe Q", Host.midlet.playerName);
        assertEquals(2222, Host.midlet.topScores[0]);
        // The server's row reads "rank Zoe Q 2222", so the name and score appear side by side.
        assertTrue(serverTable().contains("Zoe Q 2222"));
    }

    @Test
    public void topScorePageShowsTheFiveBest() {
        // The list is saved and zeroed so only the six scores below count, and restored at the end
        // for the other tests.
        int[] saved = Host.midlet.topScores.clone();
        java.util.Arrays.fill(Host.midlet.topScores, 0);
        // Six scores for five slots: 100, the smallest, is dropped, and the rest are kept best
        // first.
        int[] scores = {300, 900, 100, 500, 700, 800};
        for (int score : scores) {
            ScoreSubmitForm form = new ScoreSubmitForm(Host.midlet);
            form.prepare(false, score);
            form.submit();
        }
        assertArrayEquals(new int[]{900, 800, 700, 500, 300}, Host.midlet.topScores);

        // Three steps right from the first menu entry select the page shown as mode 3.
        Host.press(config.rightKey, 3);
        Host.press(config.fireKey);
        assertEquals(3, canvas.screen.mode);
        // the score column of the five rows
        assertTrue(Host.brightPixels(80, 81, 110, 150) > 50);
        Host.press(config.fireKey);
        assertEquals(0, canvas.screen.mode);
        System.arraycopy(saved, 0, Host.midlet.topScores, 0, 5);
    }

    @Test
    public void globalScorecardFetchesTheServersTableAndScrollsToTen() throws Exception {
        Host.midlet.country = "Peru";
        // Player p1 scores 1 up to p12 scoring 12; sorted best first, p12 ranks above p11, with
        // any higher score already stored, such as 2222, above both.
        for (int i = 1; i <= 12; i++) {
            Host.midlet.playerName = "p" + i;
            ScoreSubmitForm form = new ScoreSubmitForm(Host.midlet);
            form.prepare(true, i);
            form.submit();
        }
        String[] table = serverTable().split("~~");

        Host.press(config.rightKey, 4);
        Host.press(config.fireKey);
        assertEquals(4, canvas.screen.mode);
        Host.press(config.starKey);
        assertEquals(-4, canvas.state);
        GlobalScorecard card = canvas.scorecard;
        for (int i = 0; i < 10; i++) {
            // The card keeps each of the server's first ten rows unchanged.
            assertEquals(table[i], card.scores[i]);
        }
        assertTrue(Host.brightPixels(20, 85, 108, 140) > 100);
        // Seven presses right stop at offset 5, so the offset is capped; one left then lowers it
        // by one.
        Host.press(config.rightKey, 7);
        assertEquals(5, card.scrollOffset);
        Host.press(config.leftKey);
        assertEquals(4, card.scrollOffset);
        Host.press(config.poundKey);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.screen.mode);

        Host.press(config.rightKey, 4);
        Host.press(config.fireKey);
        Host.press(config.starKey);
        // Fire while the card is shown also returns to the menu and drops the card.
        Host.press(config.fireKey);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.screen.mode);
        assertNull(canvas.scorecard);

        // with no server answering, the card says it couldn't retrieve the data
        String port = System.getProperty("http.proxyPort");
        // The socket is closed when the block ends, leaving a port with nothing listening, so the
        // game's fetch cannot connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Host.press(config.rightKey, 4);
        Host.press(config.fireKey);
        Host.press(config.starKey);
        // The proxy port is restored before any assertion, so a failing assertion still leaves
        // later requests reaching the server.
        System.setProperty("http.proxyPort", port);
        assertEquals(-4, canvas.state);
        // A failed fetch still opens the card in state -4, but with no rows.
        assertNull(canvas.scorecard.scores);
        assertTrue(Host.brightPixels(10, 97, 118, 115) > 50);
        Host.press(config.poundKey);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.screen.mode);
    }
}
