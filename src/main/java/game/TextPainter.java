package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.GameConfig;

/**
 * Draws text light on the dark screens, centred on x. As GameConfig.textBox it also holds the
 * word-wrapped lines of the current page.
 */
public final class TextPainter {

    private final Vector lines = new Vector();

    /**
     * Bold text is drawn in yellow, anything else in white. y is the top of the text.
     */
    public static void drawString(Graphics g, String text, int x, int y, Font font) {
        g.setFont(font);
        // the highlight font is the bold one
        g.setColor(font.isBold() ? 0xffe040 : 0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Wraps text into lines of at most n characters, breaking at spaces, and a longer word every n
     * characters.
     */
    public final void setText(String text, int n) {
        // Each call replaces the previous page.
        lines.removeAllElements();
        String line = "";
        int start = 0;
        // Example with n 5: "aa bb ccc" gives "aa bb" and "ccc", because adding "ccc" would need 5
        // + 1 + 3 characters.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // Example with n 4: "abcdefghij" flushes the current line, emits "abcd" and "efgh",
            // and "ij" goes on like a normal word.
            while (word.length() > n) {
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                line = word.substring(0, n);
                word = word.substring(n);
            }
            // Skips the empty words left by repeated spaces and by a word whose length is a
            // multiple of n.
            if (word.length() == 0) {
                continue;
            }
            if (line.length() == 0) {
                line = word;
            } else if (line.length() + 1 + word.length() <= n) {
                line = line + " " + word;
            } else {
                lines.addElement(line);
                line = word;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
    }

    /**
     * Line i goes at top + i * spacing, centred on the screen.
     */
    public final void draw(Graphics g, int top, int spacing, Font font) {
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), GameConfig.screenWidth / 2, top + i * spacing, font);
        }
    }
}
