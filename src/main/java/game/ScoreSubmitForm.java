/*
 * Puts a score into the MIDlet's top five and, when asked to, sends it to the scores server once
 * the player confirms the form. prepare must run before the form is shown, since submit reads the
 * score and send flag it stores. commandAction copies the two text fields into the MIDlet,
 * submits, then puts screen mode 0 on the canvas and shows it again. Network errors are printed
 * and swallowed, so the player always returns to the canvas.
 */
package game;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import util.GameConfig;

/**
 * Puts a score into the local top five and, when the player chose to submit it, asks for name and
 * e-mail and sends it with the chosen country to the scores server.
 */
public final class ScoreSubmitForm extends Form implements CommandListener {

    private final GameMIDlet midlet;
    private final TextField name = new TextField("Name", "", 20, TextField.ANY);
    private final TextField email = new TextField("E-mail", "", 50, TextField.EMAILADDR);
    private boolean send;
    private int score;

    public ScoreSubmitForm(GameMIDlet midlet) {
        super("Submit score");
        this.midlet = midlet;
        append(name);
        append(email);
        addCommand(new Command("Submit", Command.OK, 1));
        setCommandListener(this);
    }

    public final void prepare(boolean send, int score) {
        this.send = send;
        this.score = score;
    }

    /**
     * Submit is the only command added, so any command means submit. The fields are copied first
     * because submit reads the name and e-mail from the MIDlet.
     */
    public final void commandAction(Command c, Displayable d) {
        midlet.playerName = name.getString();
        midlet.email = email.getString();
        submit();
        midlet.canvas.screen.setMode(0);
        midlet.display.setCurrent(midlet.canvas);
    }

    public final void submit() {
        // insert keeping the five highest, highest first
        int s = score;
        // Carries the displaced value down the array. Example with {900, 500, 300, 0, 0} and 700:
        // 700 replaces 500, 500 replaces 300, 300 replaces 0, and the last 0 drops off, giving
        // {900, 700, 500, 300, 0}. A score equal to a stored one goes after it, because the test
        // is strict.
        for (int i = 0; i < midlet.topScores.length; i++) {
            if (s > midlet.topScores[i]) {
                int t = midlet.topScores[i];
                midlet.topScores[i] = s;
                s = t;
            }
        }
        // The local top five is updated whether or not the score is sent.
        if (!send) {
            return;
        }
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open("http://scores.example/backend/submitscore1.asp"
                    + "?game=" + GameConfig.gameId
                    + "&name=" + GlobalScorecard.urlEncode(midlet.playerName)
                    + "&email=" + GlobalScorecard.urlEncode(midlet.email)
                    + "&country=" + GlobalScorecard.urlEncode(midlet.country)
                    + "&score=" + score);
            // Asking for the response code makes the request go out. The reply itself is ignored.
            c.getResponseCode();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // close has its own try, so a failure while closing does not escape submit either.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }
}
