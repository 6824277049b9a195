/*
 * Shows a global high-score table that is fetched once over HTTP when the object is built. The
 * constructor downloads the reply, splits it on "~~" into an array of entries and loads the bitmap
 * font. paint then draws five entries starting at scrollOffset, or a two-line message when the
 * fetch returned null. handleKey moves scrollOffset with the left and right keys; on the pound key
 * it puts the midlet's screen in mode 0 and makes the canvas current again. paint relies on both
 * scores and font having been set by the constructor.
 */
package game;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import util.GameConfig;

public final class GlobalScorecard {
	
	public GameMIDlet midlet;
	public GameConfig keys;
	/**
	 * Entries in reply order, or null when fetching failed; slots past the last entry stay null.
	 */
	public String scores[];
	public Font.BitmapFont font;
	
	/**
	 * Y of the caption; the bordered table starts nine pixels below it.
	 */
	int top;
	/**
	 * Index of the first entry shown; handleKey keeps it in 0..5, so paint reads indexes 0 through
	 * 9.
	 */
	int scrollOffset;
	
	/**
	 * Two palette rows given to the font loader; paint picks row 0 for the table and row 1 for the
	 * caption.
	 */
	private static final int colors[][] = {
		{0xFFFFFF,0xFFFFFF,},
		{0x000000,0xFFFFFF,},
	};
	
	/**
	 * Digit table used by urlEncode to write each byte as two uppercase hex digits.
	 */
	private static final String HEX = "0123456789ABCDEF";
	
	public GlobalScorecard(GameMIDlet midlet, GameConfig keys, int top) {
		this.midlet = midlet;
		this.keys = keys;
		this.top = top;
		scrollOffset = 0;
		
		// The fetch blocks the constructor until the HTTP reply has been read or has failed, and
		// it runs before the font loads.
		scores = fetchScores();
		
		try {
			// A load failure is only printed, so font stays null.
			font = Font.BitmapFont.load("/t/text_N60.fnt", colors);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public final void paint(Graphics g) {
		font.setPalette(0);
		
		//***************************************
		// Draw global scorecard or error message
		//***************************************
		int myTop;
		if (scores != null) {
			// The table box and its rows are laid out from myTop, not from top.
			myTop = top + 9;
			
			//draw parchment
			g.setColor(0xFFFFFF);
			// A 96x78 rectangle inset by 2 inside a 100x82 one leaves a 2-pixel frame.
			g.fillRect(14, myTop, 100, 82);
			g.setColor(0x000000);
			g.fillRect(16, myTop + 2, 96, 78);
			
			//draw contents of scorecard
			g.setColor(0xFFFFFF);
			// Rows are 12 pixels apart: row c's text is at myTop + 20 + 12c and its divider is 4
			// pixels higher, so row 0 has text at myTop + 20 and its divider at myTop + 16.
			for (int c = 0; c < 5; c++) {
				// A null slot, which lies past the end of the reply, still gets its divider but no
				// text.
				if (scores[scrollOffset + c] != null)
					font.drawString(g, scores[scrollOffset + c], 64, myTop + 12 + 8 + (c * 12), Graphics.HCENTER | Graphics.TOP);
				g.drawLine(18, myTop + 12 + 4 + (c * 12), 109, myTop + 12 + 4 + (c * 12));
			}
			
			//draw text headings
			font.drawString(g, "Name", 51, myTop + 7, Graphics.HCENTER | Graphics.TOP);
			font.drawString(g, "Score", 89, myTop + 7, Graphics.HCENTER | Graphics.TOP);
			font.drawString(g, "No", 26, myTop + 7, Graphics.HCENTER | Graphics.TOP);
			
			//draw window caption
			
			font.setPalette(1);
			// The caption is drawn last, after the headings, in palette 1 at the unshifted top.
			font.drawString(g, "Global Scorecard", 64, top, Graphics.HCENTER | Graphics.TOP);
		} else {
			
			//alert the user that we couldn't retrieve the data
			font.drawString(g, "Couldn't retrieve", GameConfig.screenWidth >> 1, top + 40, Graphics.HCENTER | Graphics.TOP);
			font.drawString(g, "data from the server.", GameConfig.screenWidth >> 1, top + 45, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public final void handleKey(int key) {
		if (key == keys.rightKey || key == keys.rightKeyAlt) {
			// A cap of 5 means the five visible rows can reach entry 9 at most.
			if (scrollOffset < 5)
				scrollOffset++;
		} else if (key == keys.leftKey || key == keys.leftKeyAlt) {
			if (scrollOffset > 0)
				scrollOffset--;
		} else if (key == keys.poundKey || key == keys.poundKeyAlt) {
			// The screen mode is set before the canvas is shown again.
			midlet.canvas.screen.setMode(0);
			midlet.display.setCurrent(midlet.canvas);
		}
	}
	
	/**
	 * Returns null when the connection or the read fails, so paint shows the message; a reply the
	 * parser trips over returns the partly filled array.
	 */
	private String[] fetchScores() {
		// The reply is built one byte at a time, with each byte becoming a char of the same value
		// and no charset decoding.
		String s = "";
		HttpConnection c = null;
		InputStream is = null;
		String[] list = null;
		
		try {
			// Name and email are percent-encoded so that spaces, ampersands and non-ASCII letters
			// can't break the query string.
			String url = "http://scores.example/backend/globalhighscore1.asp"
						+ "?game=" + GameConfig.gameId
						+ "&name=" + urlEncode(midlet.playerName)
						+ "&email=" + urlEncode(midlet.email);

			System.out.println(url);
			c = (HttpConnection) Connector.open(url);
			int ch;
			is = c.openInputStream();
			while ((ch = is.read()) != -1) {
				s += (char) ch;
			}
			System.out.println(s);
			// Index 0 holds the text before the first separator, and each separator moves on to
			// the next of the 2000 slots.
			list = new String[2000];
			
			//entries are separated by "~~"
			int index = 0;
			for (int c2 = 0; c2 < s.length(); c2++) {
				// Two tildes in a row move to the next slot and the second one is skipped. "AL
				// 500~~BO 300" gives "AL 500" and "BO 300"; "a~~~b" gives "a" and "~b". A
				// separator at the very end leaves the next slot null.
				if (s.charAt(c2) == '~' && s.charAt(c2 + 1) == '~') {
					index++;
					c2++;
				} else {
					list[index] = (list[index] == null ? "" : list[index]) + s.charAt(c2);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
				// Closing in finally releases the stream and connection after both success and
				// failure; errors raised here are only printed.
				c.close();
				System.gc();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// The result is null if anything threw before the array was allocated.
		return list;
	}
	
	//percent-encodes a query parameter value as UTF-8
	static String urlEncode(String value) throws UnsupportedEncodingException {
		// String.valueOf turns a null value into the text "null" rather than throwing.
		byte[] bytes = String.valueOf(value).getBytes("UTF-8");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking undoes Java's signed bytes, giving 0..255 for the hex lookup.
			int b = bytes[i] & 0xff;
			// Letters, digits and - _ . * are copied unchanged.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				buffer.append((char) b);
			} else {
				// Any other byte becomes % plus two hex digits. A space (0x20) gives %20, and the
				// bytes 0xC3 0xA9 give %C3%A9.
				buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0f));
			}
		}
		return buffer.toString();
	}
}
