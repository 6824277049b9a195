package norsarix;

import gameobject.Platform;
import gameobject.Scenery;
import gameobject.Sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.GameConfig;

/**
 * Paints the play screen from the GameView each frame. There is no sprite art: everything is drawn
 * with plain shapes.
 */
public final class GameRenderer {

    // platform colours by kind, 0 to 3
    private static final int[] PLATFORM_COLORS = {0x60c040, 0xe08020, 0xa050d0, 0x8090a0};
    // items: kinds 0 to 4 score, kind 5 is a heart that gives one more boost
    private static final int[] ITEM_COLORS = {0xffff60, 0xffffff, 0xffa0e0, 0xa0ffff, 0xffc060, 0xff3050};
    private static final int[] OBSTACLE_COLORS = {0x303030, 0x805020, 0xc0c0c0};

    private final GameView model;
    public Image titleImage,
            subtitleImage;
    public Font digits;

    public GameRenderer(GameView model) {
        this.model = model;
    }

    public final void init() {
        digits = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Painted back to front: the sky first, the title image last over everything.
     */
    public final void draw(Graphics g) {
        GameView m = model;
        int w = GameConfig.screenWidth;
        g.setColor(0x2a5ca8);
        g.fillRect(0, 0, w, GameConfig.screenHeight);

        // the sun's x is in hundredths of a pixel, counted from the right edge
        g.setColor(0xffd020);
        // Example: sun.x -3000 puts the centre at 128 - 30 = 98, so the arc's box starts at 86.
        g.fillArc(w + m.sun.x / 100 - 12, m.sun.y - 24, 24, 24, 0, 360);

        // the cloud holds three x positions: x, speed and variant
        drawCloud(g, m.cloud, m.cloud.x);
        drawCloud(g, m.cloud, m.cloud.speed);
        drawCloud(g, m.cloud, m.cloud.variant);

        for (int c = 0; c < m.pipes.length; c++) {
            Scenery p = m.pipes[c];
            // Variant 2 rises 50 pixels above y. The body always reaches 15 pixels below y.
            int h = 20 + p.variant * 15;
            g.setColor(0x208020);
            g.fillRect(p.x, p.y - h, 14, h + 15);
            g.setColor(0x106010);
            g.fillRect(p.x - 2, p.y - h, 18, 4);
        }

        // obstacles' x is in tenths of a pixel
        for (int c = 0; c < m.obstacles.length; c++) {
            Scenery o = m.obstacles[c];
            // variant indexes OBSTACLE_COLORS, so it must be 0 to 2.
            g.setColor(OBSTACLE_COLORS[o.variant]);
            // Example: x 455 is drawn at pixel 45.
            g.fillRoundRect(o.x / 10, o.y, 10, 5, 4, 4);
        }

        for (int c = 0; c < m.coins.length; c++) {
            Sprite item = m.coins[c];
            if (item.state == 1) {
                // Only items in state 1 are drawn. counter indexes ITEM_COLORS, so it must be 0 to
                // 5.
                g.setColor(ITEM_COLORS[item.counter]);
                g.fillArc(item.x + 2, item.y + 2, 11, 11, 0, 360);
            }
        }

        // the platform she stands on is copied without a size: it has the target's; at the start
        // (kind -1) she stands on the clouds
        if (m.shot.state >= 0) {
            drawPlatform(g, m.shot, m.target.getWidth());
        }
        drawPlatform(g, m.target, m.target.getWidth());
        drawPlatform(g, m.nextShot, m.nextShot.getWidth());

        // flight history, then the aims of earlier launches from this platform
        g.setColor(0xffffff);
        for (int c = 0; c < m.history.length; c++) {
            // (0, 0) marks an unused slot, so a point at the origin is never drawn.
            if (m.history[c][0] != 0 || m.history[c][1] != 0) {
                g.fillRect(m.history[c][0] + 9, m.history[c][1] - 8, 2, 2);
            }
        }
        g.setColor(0xff9090);
        for (int c = 0; c < m.trail.length; c++) {
            if (m.trail[c][0] != 0 || m.trail[c][1] != 0) {
                g.drawRect(m.trail[c][0], m.trail[c][1], 2, 2);
            }
        }

        drawPlayer(g, m.player);

        // the crosshair while aiming, with the line it launches along
        if (m.state == 2 && m.player.state == 0) {
            g.setColor(0xff2020);
            g.drawLine(m.player.x + 30, m.player.y - 22, m.aimX + 1, m.aimY + 1);
            g.drawRect(m.aimX - 1, m.aimY - 1, 4, 4);
        }

        // score, boosts, brakes (lives) and retries
        drawNumber(g, digits, w / 2, 2, m.score, 4, 24);
        g.setFont(digits);
        g.setColor(0xffffff);
        g.drawString("B" + m.coinsCollected + " L" + m.lives, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("R" + m.retries, w - 2, 2, Graphics.TOP | Graphics.RIGHT);

        if (titleImage != null) {
            g.drawImage(titleImage, w / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawCloud(Graphics g, Scenery cloud, int x) {
        int cw = cloud.getWidth();
        g.setColor(0xf0f4ff);
        g.fillArc(x, cloud.y - 25, cw / 2, 25, 0, 360);
        g.fillArc(x + cw / 4, cloud.y - 35, cw / 2, 30, 0, 360);
        g.fillArc(x + cw / 2, cloud.y - 25, cw / 2, 25, 0, 360);
    }

    // a platform's surface runs from x + 10, width wide, at y + 10
    private static void drawPlatform(Graphics g, Platform p, int width) {
        // state indexes PLATFORM_COLORS and must be 0 to 3, which is why a shot of kind -1 is
        // skipped above.
        int color = PLATFORM_COLORS[p.state];
        // An armed platform blinks white on odd frames.
        if (p.armed == 1 && p.frame % 2 == 1) {
            color = 0xffffff;
        }
        g.setColor(color);
        g.fillRect(p.x + 10, p.y + 10, width, 4);
    }

    // the player stands with her feet at y
    private static void drawPlayer(Graphics g, Sprite p) {
        // state 8 flashes on frame 2
        if (p.state == 8 && p.frame == 2) {
            return;
        }
        g.setColor(0xffffff);
        // The body, the head to the right, then the eye, and legs ending one pixel above y.
        g.fillRect(p.x + 2, p.y - 12, 14, 8);
        g.fillRect(p.x + 14, p.y - 15, 6, 6);
        g.setColor(0x000000);
        g.fillRect(p.x + 5, p.y - 11, 4, 3);
        g.fillRect(p.x + 17, p.y - 14, 1, 1);
        g.drawLine(p.x + 4, p.y - 4, p.x + 4, p.y - 1);
        g.drawLine(p.x + 13, p.y - 4, p.x + 13, p.y - 1);
    }

    /**
     * Draws value with at least count digits, zero-padded, each digit in a cell of width / count
     * pixels, centred on x from y.
     */
    public static void drawNumber(Graphics g, Font digits, int x, int y, int value, int count, int width) {
        String s = String.valueOf(value);
        while (s.length() < count) {
            s = "0" + s;
        }
        // Example: 42 with count 4 and width 24 becomes "0042" in 6-pixel cells, starting at x -
        // 12. A value with more digits than count keeps them all and runs wider than width.
        int cell = width / count;
        int left = x - s.length() * cell / 2;
        g.setFont(digits);
        g.setColor(0xffffff);
        for (int i = 0; i < s.length(); i++) {
            g.drawChar(s.charAt(i), left + i * cell + cell / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
