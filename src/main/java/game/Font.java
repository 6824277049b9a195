package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's own fonts.
 */
public final class Font {

    /**
     * A bitmap font read from a .fnt resource: one byte for the glyph height, one for the first
     * character, one for the glyph count, then for each glyph its width and one byte of pixels per
     * row, the leftmost pixel in the top bit. A character the file has no glyph for is drawn in the
     * small system font, standing on the glyphs' bottom row. Each palette is {shadow colour, text
     * colour}.
     */
    public static final class BitmapFont {

        private int height,
                first;
        private int[] widths;
        private byte[][] glyphs;
        private int[][] palettes;
        private int[] palette;
        private final javax.microedition.lcdui.Font systemFont = javax.microedition.lcdui.Font.getFont(
                javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);

        /**
         * Reads the header, then for each glyph one width byte followed by exactly height row
         * bytes. A short file throws from readUnsignedByte or readFully. The stream is closed
         * either way. palettes[0] becomes the current palette.
         */
        public static BitmapFont load(String path, int[][] palettes) throws IOException {
            DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(path));
            try {
                BitmapFont font = new BitmapFont();
                font.height = in.readUnsignedByte();
                font.first = in.readUnsignedByte();
                int count = in.readUnsignedByte();
                font.widths = new int[count];
                // One byte per row means only columns 0 to 7 can light. A wider glyph is blank
                // past column 7 but still advances by its full width.
                font.glyphs = new byte[count][font.height];
                for (int i = 0; i < count; i++) {
                    font.widths[i] = in.readUnsignedByte();
                    in.readFully(font.glyphs[i]);
                }
                font.palettes = palettes;
                font.palette = palettes[0];
                return font;
            } finally {
                in.close();
            }
        }

        /**
         * i indexes the palettes passed to load and stays in effect until the next call.
         */
        public final void setPalette(int i) {
            palette = palettes[i];
        }

        /**
         * Without HCENTER or RIGHT, x is the left edge. y is always the top of the glyph rows.
         */
        public final void drawString(Graphics g, String text, int x, int y, int anchor) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width(text) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width(text);
            }
            // Needed so characters without a glyph are drawn in the small system font, which
            // charWidth also measures.
            g.setFont(systemFont);
            // The shadow goes first, one pixel down and right, so the text colour paints over it.
            draw(g, text, x + 1, y + 1, palette[0]);
            draw(g, text, x, y, palette[1]);
        }

        private int width(String text) {
            int w = 0;
            for (int i = 0; i < text.length(); i++) {
                w += charWidth(text.charAt(i));
            }
            return w;
        }

        private int charWidth(char c) {
            // Below first, i is negative. Example: with first 32, 'A' (65) is glyph 33.
            int i = c - first;
            return i >= 0 && i < widths.length ? widths[i] : systemFont.charWidth(c);
        }

        private void draw(Graphics g, String text, int x, int y, int color) {
            g.setColor(color);
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                int i = ch - first;
                if (i >= 0 && i < widths.length) {
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < widths[i]; col++) {
                            // Tests bit 7 - col of the row. Example: row 0xA0 lights columns 0 and
                            // 2.
                            if ((glyphs[i][row] << col & 0x80) != 0) {
                                g.fillRect(x + col, y + row, 1, 1);
                            }
                        }
                    }
                } else {
                    // The baseline on the last glyph row makes fallback characters stand on the
                    // same line as the glyphs.
                    g.drawChar(ch, x, y + height - 1, Graphics.BASELINE | Graphics.LEFT);
                }
                // Uses the same widths as width(), so HCENTER and RIGHT line up with what is
                // drawn.
                x += charWidth(ch);
            }
        }
    }
}
