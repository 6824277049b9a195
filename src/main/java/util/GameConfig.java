package util;

import game.TextPainter;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Settings shared by every screen: screen size, fonts, key codes, the text layout of the current
 * page, the menus, and the sound setting with the music and effects it allows.
 */
public final class GameConfig {

    public static final int screenWidth = 128,
            screenHeight = 160;
    /**
     * Null until init runs.
     */
    public static Random random;
    // Steepness of the aim (rise * 255 / run) at the top of each power level: 0, 15, 30, 45, 60
    // and 75 degrees.
    public static final int[] powerThresholds = {0, 68, 147, 255, 441, 951};
    public static final int gameId = 1;
    public static Font font;
    public static TextPainter textBox;

    public Font highlightFont;

    // Vertical lists move with leftKey/rightKey, horizontal ones with upKey/downKey.
    public final int leftKey = -1,
            leftKeyAlt = '2',
            rightKey = -2,
            rightKeyAlt = '8',
            upKey = -3,
            upKeyAlt = '4',
            downKey = -4,
            downKeyAlt = '6',
            fireKey = -5,
            fireKeyAlt = '5',
            starKey = '*',
            starKeyAlt = -6,
            poundKey = '#',
            poundKeyAlt = -7,
            brakeKey = '4',
            boostKey = '6';

    public int textTop,
            softKeyMargin,
            lineSpacing,
            softKeyOffset;
    public String[] menuItems;
    // 1 while sound is on
    public int effects;
    // the title music while it plays
    public Player music;

    /**
     * Must run before random or textBox is used.
     */
    public final void init() {
        random = new Random();
        textBox = new TextPainter();
    }

    public final void loadGraphics() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Appends ".png" itself. Returns null if the image cannot be read, so callers must allow for
     * no image.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException err) {
            err.printStackTrace();
            return null;
        }
    }

    public final void setLayout(int top, int margin, int spacing) {
        textTop = top;
        softKeyMargin = margin;
        lineSpacing = spacing;
    }

    /**
     * toggleSetting rewrites menuItems[2], so the sound entry must stay third in the main list.
     * Any mode other than 0 gives the four-entry pause list.
     */
    public final void loadMenu(int mode) {
        if (mode == 0) {
            menuItems = new String[]{"New Game", "Help", soundLabel(), "Top Score", "Global Scorecard", "About", "Exit"};
        } else {
            menuItems = new String[]{"Resume", "Restart", "Main Menu", "Exit"};
        }
    }

    private String soundLabel() {
        return effects == 1 ? "Sound: On" : "Sound: Off";
    }

    /**
     * Turns sound on or off from the main menu, where its entry is the third.
     */
    public final void toggleSetting() {
        // Any value other than 1 turns sound on.
        effects = effects == 1 ? 0 : 1;
        menuItems[2] = soundLabel();
        if (effects == 1) {
            startSound();
        } else {
            stopSound();
        }
    }

    /**
     * Starts the title music, looping, while sound is on.
     */
    public final void startSound() {
        // A player that already exists blocks a second copy of the music from starting.
        if (effects != 1 || music != null) {
            return;
        }
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/title.mid"), "audio/midi");
            // A loop count of -1 repeats until the player is closed.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void stopSound() {
        // Clearing the field lets the next startSound create a new player.
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public final void onLaunch() {
        tone(60, 150);
    }

    public final void onBounce() {
        tone(72, 60);
    }

    public final void onFall() {
        tone(48, 400);
    }

    public final void onCoinCollected() {
        tone(84, 100);
    }

    /**
     * note is a MIDI note number, where 60 is middle C, and duration is in milliseconds, at volume
     * 80 of 100. Failures are printed so play goes on.
     */
    private static void tone(int note, int duration) {
        try {
            Manager.playTone(note, duration, 80);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
