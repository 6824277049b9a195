/*
 * Lets the player pick a country while submitting a score. The screen shows a strip of letters
 * and, under the chosen letter, the country names that start with it plus an "other" entry.
 * handleKey moves row and column with wrap-around. On fire it writes the chosen name into
 * owner.midlet.country and calls owner.showScreen, which puts the score form on the display.
 * drawList paints the current row and column on every paint of the owning canvas.
 */
package game;

import util.GameConfig;

import javax.microedition.lcdui.Graphics;

final class CountrySelector {

    /**
     * row indexes both letters and countries (0..25, one row per letter). column indexes an entry
     * within countries[row] and must stay below that row's length.
     */
    int row,
            column;
    /**
     * The canvas that owns this selector; it supplies the highlight font, the key codes, the
     * midlet that receives the choice, and showScreen.
     */
    private final DaisyGameCanvas owner;
    /**
     * One array per letter a..z, in the same order as letters, so countries[row] lists the names
     * for letters[row].
     */
    String[][] countries;
    String[] letters;

    CountrySelector(DaisyGameCanvas owner) {
        this.owner = owner;
        // Starts on letter "a" with its first country highlighted.
        row = column = 0;
        letters = new String[]{
                    "a", "b", "c", "d", "e", "f", "g",
                    "h", "i", "j", "k", "l", "m", "n",
                    "o", "p", "q", "r", "s", "t", "u",
                    "v", "w", "x", "y", "z"
                };
        // Every row ends with "other", and rows with no names hold only "other", so no row is
        // empty and column 0 is valid in every row.
        countries = new String[][]{
                    {
                        "Algeria",
                        "Argentina",
                        "Armenia",
                        "Australia",
                        "Austria",
                        "Azerbaijan", "other"
                    },
                    {
                        "Bahrain",
                        "Bangladesh",
                        "Belgium",
                        "Bolivia",
                        "Bosnia",
                        "Botswana",
                        "Brazil",
                        "Brunei",
                        "Bulgaria", "other"
                    },
                    {
                        "Cambodia",
                        "Canada",
                        "Chile",
                        "China",
                        "Colombia",
                        "Croatia",
                        "Cuba",
                        "Cyprus",
                        "Czech Republic", "other"
                    }, {
                        "Denmark", "other",
                    },
                    {
                        "Ecuador",
                        "Egypt",
                        "Estonia",
                        "Ethiopia", "other"
                    }, {
                        "Finland", "France", "other"
                    }, {
                        "Germany",
                        "Ghana",
                        "Greece", "other"
                    }, {
                        "Hong Kong",
                        "Hungary", "other"
                    },
                    {
                        "India",
                        "Indonesia",
                        "Iran",
                        "Ireland",
                        "Israel",
                        "Italy",
                        "other"
                    }, {
                        "Jamaica",
                        "Japan",
                        "Jordan", "other"
                    }, {
                        "Kazakhstan",
                        "Kenya",
                        "Kuwait", "other"
                    }, {
                        "Latvia",
                        "Lebanon",
                        "Libya",
                        "Lithuania", "other"
                    },
                    {
                        "Macao",
                        "Macedonia",
                        "Malaysia",
                        "Mauritius",
                        "Mexico",
                        "Morocco", "other"
                    },
                    {
                        "Namibia",
                        "Nepal",
                        "Netherlands",
                        "New Zealand",
                        "Nigeria",
                        "Norway", "other"
                    }, {
                        "Oman", "other"
                    },
                    {
                        "Pakistan",
                        "Paraguay",
                        "Peru",
                        "Philippines",
                        "Poland",
                        "Portugal", "other"
                    }, {
                        "Qatar", "other"
                    }, {
                        "Romania", "Russia", "other"
                    },
                    {
                        "Saudi Arabia",
                        "Serbia",
                        "Singapore",
                        "Slovakia",
                        "Slovenia",
                        "South Africa",
                        "Spain",
                        "Sri Lanka",
                        "Sweden",
                        "Switzerland",
                        "Syria", "other"
                    },
                    {
                        "Taiwan", "Tanzania",
                        "Thailand",
                        "Turkey", "other"
                    }, {
                        "Uganda",
                        "Ukraine",
                        "United Arab Emirates",
                        "United Kingdom",
                        "United States",
                        "Uruguay",
                        "other"
                    },
                    {
                        "Venezuela",
                        "Vietnam", "other",
                    }, {
                        "other",
                    }, {
                        "other",
                    }, {
                        "Yemen", "other",
                    }, {
                        "Zambia",
                        "Zimbabwe",
                        "other"
                    }
                };
    }

    final void drawList(Graphics g) {

        // The heading is centred at y 56, the letter strip sits at y 62 and the country names
        // start at y 70.
        TextPainter.drawString(g, "select your country", GameConfig.screenWidth / 2, 56, GameConfig.font);
        // only 15 letters fit; past "o" the strip scrolls so the current letter stays last
        for (int i = 0; i < 15; i++) {
            // Rows 0..14 fit without scrolling, so slot i shows letter i and the highlight follows
            // row.
            if (row < 15) {
                if (i == row) {
                    TextPainter.drawString(g, letters[i], 6 + i * 8, 62, owner.config.highlightFont);
                } else {
                    TextPainter.drawString(g, letters[i], 6 + i * 8, 62, GameConfig.font);
                }
            } else {
                // Scrolled: slot i shows letter i + row − 14, so slot 14 always holds the current
                // letter. For row 20 ("u") the slots run from "g" to "u"; for row 25 the last slot
                // reads index 25, "z", so the index never passes the end of letters.
                if (i == 14) {
                    TextPainter.drawString(g, letters[i + (row - 14)], 6 + i * 8, 62, owner.config.highlightFont);
                } else {
                    TextPainter.drawString(g, letters[i + (row - 14)], 6 + i * 8, 62, GameConfig.font);
                }
            }
        }
        // Names are centred and stacked 7 px apart from y 70 (18 + 50 + 2). The longest row, 12
        // entries for "s", puts its last entry at y 147.
        for (int i = 0; i < countries[row].length; i++) {
            if (i == column) {
                TextPainter.drawString(g, countries[row][i], GameConfig.screenWidth / 2, 18 + i * 7 + 50 + 2, owner.config.highlightFont);
            } else {
                TextPainter.drawString(g, countries[row][i], GameConfig.screenWidth / 2, 18 + i * 7 + 50 + 2, GameConfig.font);
            }
        }

    }

    final void handleKey(int keyCode) {

        if (keyCode == owner.config.upKey || keyCode == owner.config.upKeyAlt) {
            // Up wraps from "a" to "z" (0 + 25) and down wraps from "z" to "a". column resets
            // because the new row may be shorter than the old one.
            row = row <= 0 ? row + 25 : row - 1;
            column = 0;
        } else if (keyCode == owner.config.downKey || keyCode == owner.config.downKeyAlt) {
            row = row >= 25 ? 0 : row + 1;
            column = 0;
        } else if (keyCode == owner.config.leftKey || keyCode == owner.config.leftKeyAlt) {
            // Left from the first entry jumps to the last (length − 1), and right from the last
            // returns to 0. For row "d" (2 entries), left from 0 gives 1.
            column = column <= 0 ? column + (countries[row].length - 1) : column - 1;
        } else if (keyCode == owner.config.rightKey || keyCode == owner.config.rightKeyAlt) {
            column = column >= countries[row].length - 1 ? 0 : column + 1;
        } else if (keyCode == owner.config.fireKey || keyCode == owner.config.fireKeyAlt) {
            // Fire stores the highlighted name, which may be "other", and hands the display to the
            // score form; row and column keep their values.
            owner.midlet.country = countries[row][column];
            owner.showScreen();
        }
    }
}
