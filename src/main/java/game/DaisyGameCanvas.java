/*
 * Runs a whole game session on one Canvas. A background thread requests a repaint about every 60
 * ms, and the int state chooses both what paint draws and how keyPressed reacts. Loading, intro,
 * menu pages, play, fact pop-ups, results, the country list and the global scorecard are separate
 * states. Menu pages are further split by the mode of a Screen object. During play, paint both
 * draws the frame and advances the game through a GameLoop that drives the shared GameView model
 * and its GameRenderer. Screen.setMode always forces the menu state, so callers set any other
 * state after calling it.
 */
package game;

import norsarix.GameRenderer;
import norsarix.GameView;
import util.GameConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DaisyGameCanvas extends Canvas implements Runnable {

    /**
     * The host midlet; supplies the display, the top scores, the field that receives the chosen
     * country, and quit.
     */
    GameMIDlet midlet;
    /**
     * ticks is a frame counter reused by several states: loading-bar progress in state −1, the
     * part number (1 or 2) of a two-part fact in state 8, the countdown once retries run out, and
     * the frame count in state −3. selection holds the page number on story and help pages, the
     * score while a submission is prepared, and a small choice value in modes −100 and 30.
     */
    int ticks,
            state,
            selection;
    /**
     * The menu page object. It is created when the intro is left, or on the first pause if none
     * exists yet, and is reused afterwards.
     */
    Screen screen;
    /**
     * The menu backdrop drawn by drawBackground. It is loaded only when the intro is left, so it
     * is null before that.
     */
    Image background;
    /**
     * Created on the submit path only when null, and discarded by main-menu mode 0 and by
     * releaseResources.
     */
    ScoreSubmitForm scoreForm;
    GlobalScorecard scorecard;
    /**
     * Exists only between the submit prompt and the next main-menu mode; state 10 needs it to be
     * non-null.
     */
    CountrySelector countrySelector;
    /**
     * Shared settings object: key codes, fonts, text layout, sound control and menu items. The
     * same instance is handed to the model.
     */
    GameConfig config;
    /**
     * Built by the first initGame and reused by every later one.
     */
    GameLoop gameLoop;
    Thread thread;
    /**
     * The game state, advanced by GameLoop.update and read by view for drawing and by drawStats
     * for the results.
     */
    GameView model;
    GameRenderer view;
    /**
     * While true, state 3 neither draws nor updates the game, and run stops adding to
     * secondsElapsed.
     */
    boolean paused;
    /**
     * The next fact to show, cycling 0..5. While state 8 is showing a fact it already points past
     * that fact.
     */
    int factIndex;
    /**
     * Set by showFact and cleared once hits leaves a multiple of 5. Without it, the same fact
     * trigger would fire on every frame while hits stayed at that value.
     */
    boolean transitioning;
    /**
     * Whole seconds of unpaused time, counted by run and reset to 0 by initGame.
     */
    public static int secondsElapsed;
    /**
     * Timing for run: frameStart marks the start of the current iteration, frameTime is how long
     * the repaint request took, and startTime opens the current one-second window.
     */
    long frameStart,
            frameTime,
            startTime;
    /**
     * When false, run opens a new one-second window at its next iteration.
     */
    boolean timerStarted;

    /**
     * Starts in loading state −1 with the loading image as titleImage. The model gets config
     * before the renderer is built around it. The thread starts last, so its first repaint finds
     * every field assigned.
     */
    public DaisyGameCanvas(GameMIDlet midlet, GameConfig config) {
        this.midlet = midlet;
        this.config = config;
        model = new GameView();
        model.config = config;
        view = new GameRenderer(model);
        state = -1;
        // titleImage is shared across states: the loading image here, the intro image after
        // loading, the game-over and results labels later. Each is dropped or replaced on the next
        // state change.
        view.titleImage = GameConfig.loadImage("/l_s60");
        startThread();
    }

    /**
     * Starts a new loop thread unless this is called from the loop thread itself; that case would
     * otherwise start a second loop beside the running one.
     */
    final void startThread() {
        if (Thread.currentThread() != thread) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Resets the counters for a new round and enters play state 3. The first call builds the
     * GameLoop; later calls only reset the model through restart, so view.init runs once per
     * canvas. factIndex and transitioning are not reset, so the fact cycle carries on across
     * rounds.
     */
    final void initGame() {
        ticks = 0;
        state = 3;
        paused = false;
        secondsElapsed = 0;
        selection = 0;
        if (gameLoop == null) {
            gameLoop = new GameLoop() {

                {
                    // Runs once, when the loop object is built; the model is reset before the
                    // renderer is initialised.
                    restart();
                    view.init();
                }

                final void restart() {
                    model.reset();
                }

                final void draw(Graphics g) {
                    view.draw(g);
                }

                // Called from paint after each drawn frame in state 3, so the game advances
                // exactly one step per paint.
                final void update() {
                    // While retries remain, the model steps and facts may appear. At zero, the
                    // else branch counts down to the results screen instead.
                    if (model.retries > 0) {
                        model.update();
                        // every fifth hit shows one of the facts, once
                        if (model.hits != 0 && model.hits % 5 == 0 && model.player.state != 10) {
                            // transitioning stays true from showFact until hits moves off the
                            // multiple. So when play resumes with hits still at, say, 10, the next
                            // fact does not open at once. A player in state 10 also holds the fact
                            // back.
                            if (!transitioning) {
                                // Facts 1, 2, 4 and 5 come in two parts, and ticks = 1 makes
                                // showFact load the first part. Facts 0 and 3 set ticks to 0
                                // themselves.
                                if (factIndex == 1 || factIndex == 2 || factIndex == 4 || factIndex == 5) {
                                    ticks = 1;
                                }
                                showFact(factIndex);
                                // Moves to the next fact before state 8 takes over; after fact 5
                                // the cycle restarts at 0. The left and right keys in state 8
                                // depend on this, reading factIndex − 1 as the fact on screen.
                                if (factIndex < 5) {
                                    factIndex++;
                                } else {
                                    factIndex = 0;
                                }
                            }
                        } else {
                            // Leaving the multiple of 5 re-arms the trigger for the next multiple.
                            if (transitioning) {
                                transitioning = false;
                            }
                        }

                    } else {
                        // Game over: ticks counts painted frames. At 5 the "/go" image replaces
                        // the title and difficulty is set to −1. At 50, about 50 × 60 ms = 3 s,
                        // state 11 shows the results. ticks may start at 0, 1 or 2, depending on
                        // the last fact shown.
                        ticks++;
                        if (ticks < 50) {
                            if (ticks == 5) {
                                view.titleImage = GameConfig.loadImage("/go");
                                model.difficulty = -1;
                            }
                        } else {
                            // Once state is 11, paint no longer calls update, so this branch runs
                            // once. The two images loaded here are the labels drawStats places
                            // above hits and score.
                            state = 11;
                            // Each image reference is dropped before its replacement loads, so the
                            // old and new image are not both referenced at the same time.
                            view.titleImage = null;
                            view.titleImage = GameConfig.loadImage("/t_l");
                            view.subtitleImage = null;
                            view.subtitleImage = GameConfig.loadImage("/t_s");

                        }
                    }
                }

                // Movement input is accepted only in model state 2, after the round has started,
                // and while the player is not in state 9, 10 or 11. Direction keys put the player
                // in state 0 and set direction 1 left, 2 right, 3 up or 4 down; keyReleased sets
                // it back to 0. None of the direction keys change anything while the player is in
                // state 3.
                final void handleKeyPress(int keyCode) {
                    // Captured before any change, so the fire branch tests the state from before
                    // setPlayerState(2).
                    int playerState;
                    if ((playerState = model.player.state) != 9 && playerState != 10 && playerState != 11 &&
                            model.state == 2 && model.hasStarted) {
                        if (keyCode == config.leftKey || keyCode == config.leftKeyAlt) {
                            if (playerState != 3) {
                                model.setPlayerState(0);
                                model.direction = 1;
                            }
                        } else if (keyCode == config.rightKey || keyCode == config.rightKeyAlt) {
                            if (playerState != 3) {
                                model.setPlayerState(0);
                                model.direction = 2;
                            }
                        } else if (keyCode == config.upKey || keyCode == config.upKeyAlt) {
                            if (playerState != 3) {
                                model.setPlayerState(0);
                                model.direction = 3;
                            }
                        } else if (keyCode == config.downKey || keyCode == config.downKeyAlt) {
                            if (playerState != 3) {
                                model.setPlayerState(0);
                                model.direction = 4;
                            }
                        } else if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                            // Fire clears the brake's horizontal freeze even in flight. Outside
                            // flight it switches the player to state 2, and recordTrail runs only
                            // if the player was in state 0 before the key, meaning a direction key
                            // came first.
                            model.horizontalFrozen = false;
                            if (playerState != 3) {
                                model.setPlayerState(2);
                            }
                            if (playerState == 0) {
                                model.recordTrail();
                            }
                        }
                    }
                    // boost and brake only work while Daisy is in flight
                    if (model.player.state == 3) {

                        // Boost spends one coin and sets player state −2. Brake spends one life
                        // and freezes horizontal motion until the next fire or boost clears it.
                        // With no coins, or no lives, the key does nothing.
                        if (keyCode == config.boostKey) {
                            if (model.coinsCollected > 0) {
                                model.horizontalFrozen = false;
                                model.setPlayerState(-2);
                                model.coinsCollected--;
                            }
                        } else if (keyCode == config.brakeKey) {
                            if (model.lives > 0) {
                                model.horizontalFrozen = true;
                                model.lives--;
                            }
                        }
                    }
                }

                // Any key release stops movement, even one that never set a direction.
                final void handleKeyRelease(int keyCode) {
                    model.direction = 0;

                }
            };
        } else {
            gameLoop.restart();
        }
    }

    /**
     * Drops the submission objects so they can be collected; System.gc only requests a collection.
     * The submit path creates both objects again when they are null.
     */
    final void releaseResources() {
        scoreForm = null;
        countrySelector = null;
        System.gc();
    }

    /**
     * Canvas.repaint only queues a paint request, so run does not wait for the frame to be drawn.
     */
    private void requestRepaint() {
        this.repaint();
    }

    /**
     * Called by the platform after each repaint request. paint also advances ticks in states −1
     * and −3 and the game in state 3, so how often it runs sets the game speed.
     */
    public final void paint(Graphics g) {
        // -1 loading, 0 intro, 1 menu, 3 playing, 8 fact, 10 country list, 11 results
        switch (state) {
            // State -4 shows the global scorecard; scorecard must be set before this state is
            // entered.
            case -4:
                // The scorecard screen draws over the menu backdrop.
                drawBackground(g);
                scorecard.paint(g);
                break;
            // State −3 paints black and counts ticks up to 20, where it holds: reaching 21 steps
            // straight back to 20.
            case -3:
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                ticks++;
                switch (ticks) {
                    case 21:
                        ticks--;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                drawLoadingBar(g);
                break;
            case 0:
                // The intro image is drawn unscaled from the top-left corner.
                g.drawImage(view.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                // Menu pages, including the pause menu, are drawn by the current Screen according
                // to its mode.
                screen.draw(g);
                break;
            case 3:
                // Drawing comes before update, so each frame shows the model as it stood before
                // this paint's step. While paused nothing advances, and only the pause text
                // appears, 15 px above centre.
                if (!paused) {
                    gameLoop.draw(g);
                    gameLoop.update();
                } else {
                    TextPainter.drawString(g, "- PAUSE -", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 15, config.highlightFont);
                }
                break;
            case 8:

                // Fact pop-up: the fact text over the menu backdrop; the game frame is not drawn.
                drawBackground(g);
                drawHint(g);

                break;
            case 11:
                // The black fill comes first, so any area the backdrop leaves uncovered stays
                // black behind the results.
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawBackground(g);
                drawStats(g);
                break;
            case 10:
                // The country list needs countrySelector, which the submit prompt creates before
                // entering state 10.
                drawBackground(g);
                countrySelector.drawList(g);
                break;
            default:
                break;
        }
    }

    /**
     * Results layout, all centred horizontally: the first label image at y 65, hits at y 80, the
     * second label at y 110 and the score at y 125.
     */
    private void drawStats(Graphics g) {

        g.drawImage(view.titleImage, GameConfig.screenWidth / 2, 65, Graphics.TOP | Graphics.HCENTER);
        GameRenderer.drawNumber(g, view.digits, GameConfig.screenWidth / 2, 80, model.hits, 4, 24);
        g.drawImage(view.subtitleImage, GameConfig.screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
        GameRenderer.drawNumber(g, view.digits, GameConfig.screenWidth / 2, 125, model.score, 4, 24);
    }

    /**
     * Advances ticks once per paint and draws a 100 × 10 px bar 20 px above the bottom. The black
     * track shows while ticks < 105. The red fill is ticks − 5 px wide from tick 5 to 105, so it
     * starts empty and ends at the full 100 px.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(view.titleImage, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        ticks++;
        if (ticks < 105) {
            g.setColor(0, 0, 0);
            g.fillRect((GameConfig.screenWidth - 100) / 2, GameConfig.screenHeight - 20, 100, 10);
        }
        if (ticks <= 105 && ticks >= 5) {
            // the bar speeds up and slows down in stages
            if (ticks > 10 && ticks <= 90) {
                // Net growth per paint is 1 up to tick 10, 2 from 11 to 15, 1 from 16 to 60 (the
                // next step undoes the extra increment), 2 from 61 to 90, then 1. For example, 15
                // → 16 → 17 → back to 16, while 61 → 62 → 63.
                ticks++;
            }
            if (ticks > 15 && ticks <= 60) {
                ticks--;
            }
            g.setColor(0xff0000);
            g.fillRect((GameConfig.screenWidth - 100) / 2, GameConfig.screenHeight - 20, ticks - 5, 10);
        }
        // Growth of 1 per paint after 90 makes ticks land exactly on 105 and then 106, so this
        // case is never skipped. It swaps in the intro image, runs config.init, forces effects to
        // 1, restarts sound and runs loadGraphics, all once.
        switch (ticks) {
            case 106:
                state = 0;
                ticks = 0;
                view.titleImage = null;
                view.titleImage = GameConfig.loadImage("/it");
                config.init();
                config.effects = 1;
                config.stopSound();
                config.loadGraphics();
                config.startSound();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current fact text at config's layout, then a marker for two-part facts: "}" while
     * the first part (ticks 1) is shown and "{" for the second part (ticks 2). No marker is drawn
     * when ticks is 0.
     */
    private void drawHint(Graphics g) {
        GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
        switch (ticks) {
            case 1:
                TextPainter.drawString(g, "}", GameConfig.screenWidth / 2, GameConfig.screenHeight - 15, GameConfig.font);
                break;
            case 2:
                TextPainter.drawString(g, "{", GameConfig.screenWidth / 2, GameConfig.screenHeight - 15, GameConfig.font);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the text for fact factIndex and enters state 8; for two-part facts, ticks 1 or 2
     * chooses the part.
     */
    public final void showFact(int factIndex) {
        // Set first, so GameLoop.update does not trigger another fact while hits stays on the same
        // multiple of 5.
        transitioning = true;
        switch (factIndex) {
            // Single-part facts reset ticks to 0, which also hides the part marker in drawHint.
            case 0:
                GameConfig.textBox.setText("A single dairy cow belches and farts 114 kilos of  methane a year which is  equivalent to 2,622 kilos of carbon dioxide.", 20);
                config.setLayout(59, 25, 11);
                ticks = 0;
                break;
            case 1:
                // For facts 1, 2 and 5, a ticks value other than 1 or 2 leaves the text box as it
                // was. Fact 4 loads its second part for any ticks other than 1.
                if (ticks == 1) {
                    GameConfig.textBox.setText("China has set up the world’s largest cow-dung methane power plant. With an investment of   $US5.7 million, the plant is  able to supply 10 million ", 20);
                } else {
                    if (ticks == 2) {
                        GameConfig.textBox.setText(" kilowatt-hours of electricity to the national power grid.", 20);
                    }
                }

                // Every fact uses the same layout, so switching parts keeps the text in place.
                config.setLayout(59, 25, 11);
                break;
            case 2:
                if (ticks == 1) {
                    GameConfig.textBox.setText("Worldwide, 1.2 billion large  ruminants, including cows,  produce an estimated 80 million tons of methane annually, accounting for some 28 percent", 20);
                } else {
                    if (ticks == 2) {
                        GameConfig.textBox.setText(" of global methane emissions from human-related activities, according to the U.S. Environmental Protection Agency.", 20);
                    }
                }
                config.setLayout(59, 25, 11);
                break;
            case 3:
                GameConfig.textBox.setText("About one cubic foot of gas may be generated from one pound of cow manure at 75 F. This is enough gas to cook a day's  meals for 4-6 people.", 20);
                config.setLayout(59, 25, 11);
                ticks = 0;
                break;

            case 4:
                if (ticks == 1) {
                    GameConfig.textBox.setText("A Japanese university has  obtained a patent for the  technique of reducing methane emissions from cows by  supplementing the animals' diet", 20);
                } else {
                    GameConfig.textBox.setText(" with cysteine, a type of amino acid, and nitrate.", 20);
                }
                config.setLayout(59, 25, 11);
                break;
            case 5:
                if (ticks == 1) {
                    GameConfig.textBox.setText("Methane gas from cows kills  5 on a dairy farm in Virginia. The incident occured when farmer Tom Barrett climbed into a manure pit", 20);
                } else {
                    if (ticks == 2) {
                        GameConfig.textBox.setText(" to clear a clogged  pipe. The deadly methane gas that filled the pit claimed his life  along with 4 others that struggled to rescue him.", 20);
                    }
                }
                config.setLayout(59, 25, 11);
                break;
            default:
                break;
        }
        // Always moves to state 8, even when factIndex matches no case and no new text was set.
        state = 8;
    }

    /**
     * Dispatches each key by state. In menu state 1 the key goes to the current Screen. In play it
     * goes to pause handling or the GameLoop. The remaining states handle fire and, where they
     * need it, left and right.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {

            // State −10: fire drops the title image and enters the menu state.
            case -10:
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                    state = 1;
                    view.titleImage = null;
                }
                break;
            case 0:
                // Leaving the intro: the title image is dropped and the menu Screen is built. Its
                // initializer selects main-menu mode 0, which already sets state 1. The backdrop
                // image is loaded afterwards.
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                    view.titleImage = null;
                    screen = new Screen() {

                        {
                            setMode(0);
                        }

                        // Switches to another page: forces canvas state 1, loads that page's text
                        // or menu and layout, and resets index to 0. Callers that need a different
                        // state set it after this call. Modes with no case here, such as −20, 20
                        // and 66, only set state, mode and index.
                        final void setMode(int newMode) {
                            state = 1;
                            mode = newMode;
                            switch (mode) {
                                case 0:
                                    // Returning to the main menu discards any submission in
                                    // progress.
                                    if (scoreForm != null) {
                                        scoreForm = null;
                                    }
                                    if (countrySelector != null) {
                                        countrySelector = null;
                                    }
                                    config.loadMenu(mode);
                                    config.setLayout(59, 25, 14);
                                    break;
                                // Story pages (mode 1) and help pages (mode 2) start on page 0.
                                // softKeyOffset sets how far above the bottom the page markers are
                                // drawn.
                                case 1:
                                    selection = 0;
                                    loadPage();
                                    config.setLayout(60, 50, 10);
                                    config.softKeyOffset = 14;
                                    break;
                                case 2:
                                    config.setLayout(60, 50, 9);
                                    selection = 0;
                                    loadPage();
                                    config.softKeyOffset = 14;
                                    break;
                                // Modes 4, 5 and 7 load a fixed message. Modes 4 and 7 put their
                                // soft key labels 13 px above the bottom.
                                case 4:
                                    GameConfig.textBox.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                                    config.setLayout(60, 35, 11);
                                    config.softKeyOffset = 13;
                                    break;
                                case 5:
                                    GameConfig.textBox.setText("Did you know that Blowfish is a fatal delicacy? Now experience the same heart pounding but  yet deliciously prepared menu of games  @www.blowfishgames.example. What r u waiting  for? Get Hooked!", 21);
                                    config.setLayout(57, 50, 8);
                                    break;
                                case 7:
                                    GameConfig.textBox.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                                    config.setLayout(60, 35, 10);
                                    config.softKeyOffset = 13;
                                    break;
                                // Mode 30 preselects choice 1; left and right switch it between 1
                                // and 2.
                                case 30:
                                    selection = 1;
                                    break;
                                case 99:
                                    config.loadMenu(mode);
                                    config.setLayout(59, 25, 14);
                                    break;
                                default:
                                    break;
                            }
                            // index is the highlighted menu entry, and every page starts on the
                            // first entry.
                            index = 0;
                        }

                        // Clears to black and draws the backdrop, then the page. Menu modes 0, 10
                        // and 99 list config.menuItems, the text modes go through drawText, mode 3
                        // draws the top-five table, and modes 4 and 5 draw their message.
                        final void draw(Graphics g) {
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            drawBackground(g);
                            switch (mode) {
                                case 0:
                                case 10:
                                case 99:
                                    drawMenu(g, config.menuItems, config.textTop, config.lineSpacing);
                                    break;
                                case 1:
                                case 2:
                                case 6:
                                case 7:
                                case 30:
                                    drawText(g);
                                    break;
                                case 3:
                                    TextPainter.drawString(g, "Top Score", GameConfig.screenWidth / 2, 54, GameConfig.font);
                                    TextPainter.drawString(g, "Top 5", 25, 65, GameConfig.font);
                                    TextPainter.drawString(g, "Score", 96, 65, GameConfig.font);

                                    // Top-five rows are 16 px apart: separator lines at y 77 + 16i
                                    // and text at y 81 + 16i. So rank 1 sits at y 81 and rank 5 at
                                    // y 145, with scores taken in order from midlet.topScores.
                                    for (int i = 0; i < 5; i++) {
                                        g.setColor(0xffffff);
                                        g.fillRect(8, 35 + 16 * i + 42, 108, 1);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        TextPainter.drawString(g, (i + 1) + "", 25, 39 + 16 * i + 42, GameConfig.font);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        TextPainter.drawString(g, midlet.topScores[i] + "", 95, 39 + 16 * i + 42, GameConfig.font);
                                    }
                                    break;
                                case 4:
                                case 5:
                                    GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                    // Only mode 4 labels its soft keys, matching its handleKey:
                                    // pound goes back and star continues to the scorecard.
                                    if (mode == 4) {

                                        TextPainter.drawString(g, "Back(#)", GameConfig.screenWidth - config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);


                                        TextPainter.drawString(g, "Continue(*)", config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Centres each entry horizontally, one every inc pixels starting at y, and
                        // uses the highlight font for the entry at index. For example, with y = 25
                        // and inc = 14, entry 3 sits at y 67.
                        private void drawMenu(Graphics g, String s[], int y, int inc) {
                            for (int i = 0; i < s.length; i++) {
                                if (i == index) {
                                    TextPainter.drawString(g, s[i], GameConfig.screenWidth / 2, y + i * inc, config.highlightFont);
                                } else {
                                    TextPainter.drawString(g, s[i], GameConfig.screenWidth / 2, y + i * inc, GameConfig.font);
                                }
                            }
                        }

                        private void drawText(Graphics g) {
                            switch (mode) {
                                case 1:
                                case 2:
                                    GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                    // The markers follow the page bounds used in handleKey. "}"
                                    // appears on pages 0 and 1, where right moves on. "{" appears
                                    // on pages 1 and 2, where left moves back. On page 1 the two
                                    // are stacked 5 px apart.
                                    switch (selection) {
                                        case 0:
                                            TextPainter.drawString(g, "}", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                            break;
                                        case 1:
                                            TextPainter.drawString(g, "{", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset - 5, GameConfig.font);
                                            TextPainter.drawString(g, "}", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                            break;
                                        case 2:
                                            TextPainter.drawString(g, "{", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Submit prompt: a light-blue strip behind the labels, with
                                // "Yes(*)" at the left margin and "No(#)" at the right. These
                                // match the star and pound handling of mode 7.
                                case 7:
                                    GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                    g.setColor(0x3bc4ff);
                                    g.fillRect(10, GameConfig.screenHeight - config.softKeyOffset - 2, GameConfig.screenWidth - 20, 10);
                                    TextPainter.drawString(g, "No(#)", GameConfig.screenWidth - config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                    TextPainter.drawString(g, "Yes(*)", config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                    break;
                                case 5:
                                    GameConfig.textBox.draw(g, 70, 12, GameConfig.font);
                                    break;
                                default:
                                    GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                    break;
                            }
                        }

                        // Loads the text for the current page of mode 1 or mode 2, three pages
                        // each (selection 0..2). Other modes or page numbers leave the text box
                        // unchanged.
                        private void loadPage() {
                            switch (mode) {
                                case 1:
                                    switch (selection) {
                                        case 0:
                                            GameConfig.textBox.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually", 20);
                                            break;
                                        case 1:
                                            GameConfig.textBox.setText(" releasing toxic methane vapours, quietly responsible for an astonishing proportion of global warming gases - 18 per cent of the total, to", 21);
                                            break;
                                        case 2:
                                            GameConfig.textBox.setText(" be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.", 21);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (selection) {
                                        case 0:
                                            GameConfig.textBox.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power.", 20);
                                            break;
                                        case 1:
                                            GameConfig.textBox.setText(" Press 5 to launch. Press 4 to activate brakes to make  Daisy stop instantly and fal straight down. Press 6 during flight to give her a boost. Collect flowers and milk", 20);
                                            break;
                                        case 2:
                                            GameConfig.textBox.setText("cartons to replenish boost and brake power.", 20);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;


                            }
                        }

                        // Keys for text and prompt pages are handled here. Menu modes, and any
                        // mode without a case, fall through to handleMenuKey.
                        final void handleKey(int k) {
                            switch (mode) {
                                // Mode −200 waits for fire and then opens mode −20, whose fire
                                // handling is in handleMenuKey.
                                case -200:
                                    if (k == config.fireKey || k == config.fireKeyAlt) {
                                        setMode(-20);
                                    }
                                    break;
                                case 1:
                                    // On the story pages, fire starts the game from any page. Left
                                    // and right step between pages 0..2 without wrapping and
                                    // reload the text only when the page changes.
                                    if (k == config.fireKey || k == config.fireKeyAlt) {
                                        initGame();
                                    } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                        if (selection == 0) {
                                            selection = 1;
                                            loadPage();
                                        } else if (selection == 1) {
                                            selection = 2;
                                            loadPage();
                                        }
                                    } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                        if (selection == 1) {
                                            selection = 0;
                                            loadPage();
                                        } else if (selection == 2) {
                                            selection = 1;
                                            loadPage();
                                        }
                                    }
                                    break;
                                case 2:
                                    // Help pages work the same way, except that fire returns to
                                    // the main menu.
                                    if (k == config.fireKey || k == config.fireKeyAlt) {
                                        setMode(0);
                                    } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                        if (selection == 0) {
                                            selection = 1;
                                            loadPage();
                                        } else if (selection == 1) {
                                            selection = 2;
                                            loadPage();
                                        }
                                    } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                        if (selection == 1) {
                                            selection = 0;
                                            loadPage();
                                        } else if (selection == 2) {
                                            selection = 1;
                                            loadPage();
                                        }
                                    }
                                    break;
                                case 3:
                                case 5:
                                    if (k == config.fireKey || k == config.fireKeyAlt) {
                                        setMode(0);
                                    }
                                    break;
                                case 4:
                                    // Star opens the global scorecard. It must be created before
                                    // state −4, because both paint and keyPressed use it in that
                                    // state.
                                    if (k == config.poundKey || k == config.poundKeyAlt) {
                                        setMode(0);
                                    } else if (k == config.starKey || k == config.starKeyAlt) {
                                        scorecard = new GlobalScorecard(midlet, config, 57);
                                        state = -4;
                                    }
                                    break;
                                // Any key in mode 6 moves to mode 66 and then state 6. The state
                                // assignment must follow setMode, which would otherwise leave
                                // state 1.
                                case 6:
                                    setMode(66);
                                    state = 6;
                                    break;
                                case 7:
                                    // Here selection holds the score, stored when the results
                                    // screen was left. Star creates the country list and score
                                    // form if they are missing, prepares the form with true and
                                    // enters country-list state 10; the form is shown only after a
                                    // country is picked. Pound prepares with false, submits at
                                    // once and returns to the main menu.
                                    if (k == config.starKey || k == config.starKeyAlt) {
                                        if (countrySelector == null) {

                                            countrySelector = new CountrySelector(DaisyGameCanvas.this);
                                        }
                                        if (scoreForm == null) {
                                            scoreForm = new ScoreSubmitForm(midlet);
                                        }
                                        scoreForm.prepare(true, selection);
                                        state = 10;
                                    } else if (k == config.poundKey || k == config.poundKeyAlt) {
                                        if (scoreForm == null) {
                                            scoreForm = new ScoreSubmitForm(midlet);
                                        }
                                        scoreForm.prepare(false, selection);
                                        scoreForm.submit();
                                        // submit runs before setMode(0) discards scoreForm.
                                        // setMode also already sets state 1, and the next line
                                        // sets it again.
                                        setMode(0);
                                        state = 1;
                                    }
                                    break;
                                default:
                                    handleMenuKey(k);
                                    break;
                            }
                        }

                        // Fire acts on the highlighted entry or on the page. Left and right move
                        // index in menu modes 0 and 99, with wrap-around, and move selection in
                        // modes −100 and 30.
                        private void handleMenuKey(int k) {
                            if (k == config.fireKey || k == config.fireKeyAlt) {
                                switch (mode) {
                                    case -30:
                                        break;
                                    // Mode −20: entry 0 returns to the menu. Any other entry sets
                                    // mode −200 directly, bypassing setMode, so index and state
                                    // keep their values.
                                    case -20:
                                        if (index == 0) {
                                            setMode(0);
                                        } else {
                                            ticks = 0;
                                            selection = 1;
                                            mode = -200;
                                        }
                                        break;
                                    case 0:
                                        // Main menu entries by index: 0 story pages, 1 help, 2
                                        // config.toggleSetting, 3 top scores, 4 scorecard notice,
                                        // 5 message page, 6 quit after stopping sound. Index
                                        // values with no case do nothing.
                                        switch (index) {
                                            case 0:
                                                // setMode(1) already sets selection to 0. On the way
                                                // to the story pages, menuItems is cleared and sound
                                                // is stopped.
                                                setMode(1);
                                                selection = 0;
                                                config.menuItems = null;
                                                config.stopSound();

                                                break;
                                            case 1:
                                                setMode(2);
                                                break;
                                            case 2:
                                                config.toggleSetting();
                                                break;
                                            case 3:
                                                setMode(3);
                                                break;
                                            case 4:
                                                setMode(4);
                                                break;
                                            case 5:
                                                setMode(5);
                                                break;
                                            case 6:
                                                config.stopSound();
                                                midlet.quit();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        if (k == config.fireKey || k == config.fireKeyAlt) {
                                            setMode(0);
                                        }
                                        break;
                                    case 10:
                                        switch (index) {
                                            case 0:
                                                setMode(0);
                                                break;
                                            case 1:
                                                setMode(30);
                                                break;
                                            case 2:
                                                setMode(20);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Mode 30: fire returns to play with selection reset to 0.
                                    case 30:
                                        state = 3;
                                        selection = 0;
                                        break;
                                    // Pause menu: 0 resumes with paused cleared, 1 restarts the
                                    // round, 2 frees the submission objects and opens the main
                                    // menu, 3 quits.
                                    case 99:
                                        switch (index) {
                                            case 0:
                                                state = 3;
                                                paused = false;
                                                break;
                                            case 1:
                                                initGame();
                                                break;
                                            case 2:
                                                releaseResources();
                                                screen.setMode(0);
                                                state = 1;
                                                break;
                                            case 3:
                                                midlet.quit();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                switch (mode) {
                                    case -100:
                                        switch (selection) {
                                            // In mode −100, right steps selection 1 → 2 → 3 and
                                            // stops at 3; left steps back and stops at 1.
                                            case 1:
                                                selection = 2;
                                                break;
                                            case 2:
                                                selection = 3;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 0:
                                    case 99:
                                        // Forward wrap: with 4 entries, index 3 becomes 0.
                                        index = (index + 1) % config.menuItems.length;
                                        break;
                                    case 30:
                                        selection = 2;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                switch (mode) {
                                    case -100:
                                        switch (selection) {
                                            case 2:
                                                selection = 1;
                                                break;
                                            case 3:
                                                selection = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 0:
                                    case 99:
                                        // The pre-decrement changes index before the test. Below 0
                                        // it wraps to the last entry, so with 4 entries index 0
                                        // becomes 3.
                                        index = --index >= 0 ? index : index + config.menuItems.length;
                                        break;
                                    case 30:
                                        selection = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    };
                    // The backdrop is loaded here, the only place it is assigned; every later
                    // menu, fact, results and scorecard screen draws it.
                    background = GameConfig.loadImage("/mbg");
                    state = 1;
                }
                break;
            case 1:
                // Menu state: every key goes to the Screen, which acts on its own mode.
                screen.handleKey(keyCode);
                break;

            case 3:

                // Star flips paused and opens the pause menu (mode 99). Because setMode sets state
                // 1, paint stops updating the game. If paused became true, secondsElapsed also
                // stops. The pause menu's resume entry clears paused again.
                if (keyCode == config.starKey || keyCode == config.starKeyAlt) {
                    paused = !paused;
                    if (screen == null) {

                        // Built only when no Screen exists yet. It has the same page and key
                        // handling as the main-menu Screen, but starts in pause mode 99.
                        screen = new Screen() {

                            {
                                setMode(99);
                            }

                            // Same mode table as the menu Screen's setMode, so this Screen can
                            // later show the main menu, the story pages, the submit prompt and
                            // every other page.
                            final void setMode(int newMode) {
                                state = 1;
                                mode = newMode;
                                switch (mode) {
                                    case 0:
                                        if (scoreForm != null) {
                                            scoreForm = null;
                                        }
                                        if (countrySelector != null) {
                                            countrySelector = null;
                                        }
                                        config.loadMenu(mode);
                                        config.setLayout(59, 25, 14);
                                        break;
                                    case 1:
                                        selection = 0;
                                        loadPage();
                                        config.setLayout(60, 50, 10);
                                        config.softKeyOffset = 14;
                                        break;
                                    case 2:
                                        config.setLayout(60, 50, 9);
                                        selection = 0;
                                        loadPage();
                                        config.softKeyOffset = 14;
                                        break;
                                    case 4:
                                        GameConfig.textBox.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                                        config.setLayout(60, 35, 11);
                                        config.softKeyOffset = 13;
                                        break;
                                    case 5:
                                        GameConfig.textBox.setText("Did you know that Blowfish is a fatal delicacy? Now experience the same heart pounding but  yet deliciously prepared menu of games  @www.blowfishgames.example. What r u waiting  for? Get Hooked!", 21);
                                        config.setLayout(57, 50, 8);
                                        break;
                                    case 7:
                                        GameConfig.textBox.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                                        config.setLayout(60, 35, 10);
                                        config.softKeyOffset = 13;
                                        break;
                                    case 30:
                                        selection = 1;
                                        break;
                                    case 99:
                                        config.loadMenu(mode);
                                        config.setLayout(59, 25, 14);
                                        break;
                                    default:
                                        break;
                                }
                                index = 0;
                            }

                            // Draws whichever mode this Screen is in. After the pause menu's entry
                            // 2 it renders the full main menu.
                            final void draw(Graphics g) {
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                drawBackground(g);
                                switch (mode) {
                                    case 0:
                                    case 10:
                                    case 99:
                                        drawMenu(g, config.menuItems, config.textTop, config.lineSpacing);
                                        break;
                                    case 1:
                                    case 2:
                                    case 6:
                                    case 7:
                                    case 30:
                                        drawText(g);
                                        break;
                                    case 3:
                                        TextPainter.drawString(g, "Top Score", GameConfig.screenWidth / 2, 54, GameConfig.font);
                                        TextPainter.drawString(g, "Top 5", 25, 65, GameConfig.font);
                                        TextPainter.drawString(g, "Score", 96, 65, GameConfig.font);

                                        for (int i = 0; i < 5; i++) {
                                            g.setColor(0xffffff);
                                            g.fillRect(8, 35 + 16 * i + 42, 108, 1);
                                        }
                                        for (int i = 0; i < 5; i++) {
                                            TextPainter.drawString(g, (i + 1) + "", 25, 39 + 16 * i + 42, GameConfig.font);
                                        }
                                        for (int i = 0; i < 5; i++) {
                                            TextPainter.drawString(g, midlet.topScores[i] + "", 95, 39 + 16 * i + 42, GameConfig.font);
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                        GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                        if (mode == 4) {

                                            TextPainter.drawString(g, "Back(#)", GameConfig.screenWidth - config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);


                                            TextPainter.drawString(g, "Continue(*)", config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            private void drawMenu(Graphics g, String s[], int y, int inc) {
                                for (int i = 0; i < s.length; i++) {
                                    if (i == index) {
                                        TextPainter.drawString(g, s[i], GameConfig.screenWidth / 2, y + i * inc, config.highlightFont);
                                    } else {
                                        TextPainter.drawString(g, s[i], GameConfig.screenWidth / 2, y + i * inc, GameConfig.font);
                                    }
                                }
                            }

                            private void drawText(Graphics g) {
                                switch (mode) {
                                    case 1:
                                    case 2:
                                        GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                        switch (selection) {
                                            case 0:
                                                TextPainter.drawString(g, "}", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                                break;
                                            case 1:
                                                TextPainter.drawString(g, "{", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset - 5, GameConfig.font);
                                                TextPainter.drawString(g, "}", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                                break;
                                            case 2:
                                                TextPainter.drawString(g, "{", GameConfig.screenWidth / 2, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 7:
                                        GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                        g.setColor(0x3bc4ff);
                                        g.fillRect(10, GameConfig.screenHeight - config.softKeyOffset - 2, GameConfig.screenWidth - 20, 10);
                                        TextPainter.drawString(g, "No(#)", GameConfig.screenWidth - config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                        TextPainter.drawString(g, "Yes(*)", config.softKeyMargin, GameConfig.screenHeight - config.softKeyOffset, GameConfig.font);
                                        break;
                                    case 5:
                                        GameConfig.textBox.draw(g, 70, 12, GameConfig.font);
                                        break;
                                    default:
                                        GameConfig.textBox.draw(g, config.textTop, config.lineSpacing, GameConfig.font);
                                        break;
                                }
                            }

                            private void loadPage() {
                                switch (mode) {
                                    case 1:
                                        switch (selection) {
                                            case 0:
                                                GameConfig.textBox.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually", 20);
                                                break;
                                            case 1:
                                                GameConfig.textBox.setText(" releasing toxic methane vapours, quietly responsible for an astonishing proportion of global warming gases - 18 per cent of the total, to", 21);
                                                break;
                                            case 2:
                                                GameConfig.textBox.setText(" be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.", 21);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (selection) {
                                            case 0:
                                                GameConfig.textBox.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power.", 20);
                                                break;
                                            case 1:
                                                GameConfig.textBox.setText(" Press 5 to launch. Press 4 to activate brakes to make  Daisy stop instantly and fal straight down. Press 6 during flight to give her a boost. Collect flowers and milk", 20);
                                                break;
                                            case 2:
                                                GameConfig.textBox.setText("cartons to replenish boost and brake power.", 20);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;


                                }
                            }

                            // Same key table as the menu Screen. From the pause menu, entry 2
                            // leads to the main menu and from there to every other page.
                            final void handleKey(int k) {
                                switch (mode) {
                                    case -200:
                                        if (k == config.fireKey || k == config.fireKeyAlt) {
                                            setMode(-20);
                                        }
                                        break;
                                    case 1:
                                        if (k == config.fireKey || k == config.fireKeyAlt) {
                                            initGame();
                                        } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                            if (selection == 0) {
                                                selection = 1;
                                                loadPage();
                                            } else if (selection == 1) {
                                                selection = 2;
                                                loadPage();
                                            }
                                        } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                            if (selection == 1) {
                                                selection = 0;
                                                loadPage();
                                            } else if (selection == 2) {
                                                selection = 1;
                                                loadPage();
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (k == config.fireKey || k == config.fireKeyAlt) {
                                            setMode(0);
                                        } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                            if (selection == 0) {
                                                selection = 1;
                                                loadPage();
                                            } else if (selection == 1) {
                                                selection = 2;
                                                loadPage();
                                            }
                                        } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                            if (selection == 1) {
                                                selection = 0;
                                                loadPage();
                                            } else if (selection == 2) {
                                                selection = 1;
                                                loadPage();
                                            }
                                        }
                                        break;
                                    case 3:
                                    case 5:
                                        if (k == config.fireKey || k == config.fireKeyAlt) {
                                            setMode(0);
                                        }
                                        break;
                                    case 4:
                                        if (k == config.poundKey || k == config.poundKeyAlt) {
                                            setMode(0);
                                        } else if (k == config.starKey || k == config.starKeyAlt) {
                                            scorecard = new GlobalScorecard(midlet, config, 57);
                                            state = -4;
                                        }
                                        break;
                                    case 6:
                                        setMode(66);
                                        state = 6;
                                        break;
                                    case 7:
                                        if (k == config.starKey || k == config.starKeyAlt) {
                                            if (countrySelector == null) {

                                                countrySelector = new CountrySelector(DaisyGameCanvas.this);
                                            }
                                            if (scoreForm == null) {
                                                scoreForm = new ScoreSubmitForm(midlet);
                                            }
                                            scoreForm.prepare(true, selection);
                                            state = 10;
                                        } else if (k == config.poundKey || k == config.poundKeyAlt) {
                                            if (scoreForm == null) {
                                                scoreForm = new ScoreSubmitForm(midlet);
                                            }
                                            scoreForm.prepare(false, selection);
                                            scoreForm.submit();
                                            setMode(0);
                                            state = 1;
                                        }
                                        break;
                                    default:
                                        handleMenuKey(k);
                                        break;
                                }
                            }

                            // Fire, left and right behave as in the menu Screen. Mode 99 wraps
                            // index over the pause items loaded by loadMenu(99).
                            private void handleMenuKey(int k) {
                                if (k == config.fireKey || k == config.fireKeyAlt) {
                                    switch (mode) {
                                        case -30:
                                            break;
                                        case -20:
                                            if (index == 0) {
                                                setMode(0);
                                            } else {
                                                ticks = 0;
                                                selection = 1;
                                                mode = -200;
                                            }
                                            break;
                                        case 0:
                                            switch (index) {
                                                case 0:
                                                    setMode(1);
                                                    selection = 0;
                                                    config.menuItems = null;
                                                    config.stopSound();

                                                    break;
                                                case 1:
                                                    setMode(2);
                                                    break;
                                                case 2:
                                                    config.toggleSetting();
                                                    break;
                                                case 3:
                                                    setMode(3);
                                                    break;
                                                case 4:
                                                    setMode(4);
                                                    break;
                                                case 5:
                                                    setMode(5);
                                                    break;
                                                case 6:
                                                    config.stopSound();
                                                    midlet.quit();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            if (k == config.fireKey || k == config.fireKeyAlt) {
                                                setMode(0);
                                            }
                                            break;
                                        case 10:
                                            switch (index) {
                                                case 0:
                                                    setMode(0);
                                                    break;
                                                case 1:
                                                    setMode(30);
                                                    break;
                                                case 2:
                                                    setMode(20);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 30:
                                            state = 3;
                                            selection = 0;
                                            break;
                                        case 99:
                                            switch (index) {
                                                case 0:
                                                    state = 3;
                                                    paused = false;
                                                    break;
                                                case 1:
                                                    initGame();
                                                    break;
                                                case 2:
                                                    releaseResources();
                                                    screen.setMode(0);
                                                    state = 1;
                                                    break;
                                                case 3:
                                                    midlet.quit();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (k == config.rightKey || k == config.rightKeyAlt) {
                                    switch (mode) {
                                        case -100:
                                            switch (selection) {
                                                case 1:
                                                    selection = 2;
                                                    break;
                                                case 2:
                                                    selection = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 0:
                                        case 99:
                                            index = (index + 1) % config.menuItems.length;
                                            break;
                                        case 30:
                                            selection = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (k == config.leftKey || k == config.leftKeyAlt) {
                                    switch (mode) {
                                        case -100:
                                            switch (selection) {
                                                case 2:
                                                    selection = 1;
                                                    break;
                                                case 3:
                                                    selection = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 0:
                                        case 99:
                                            index = --index >= 0 ? index : index + config.menuItems.length;
                                            break;
                                        case 30:
                                            selection = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        };
                    } else {
                        // An existing Screen, normally the main-menu one, is reused and switched
                        // to the pause menu.
                        screen.setMode(99);
                    }
                    // Repeats what setMode already did. The game stays frozen while the canvas is
                    // in state 1.
                    state = 1;
                } else if (keyCode == config.poundKey || keyCode == config.poundKeyAlt) {
                    // Pound pauses in place: state stays 3, so paint shows the pause text instead
                    // of the game.
                    paused = !paused;
                } else {

                    // Every other key goes to the game's key handler.
                    gameLoop.handleKeyPress(keyCode);
                }
                break;
            case 8:
                // Fire returns to play. The fact trigger stays off until hits moves past the
                // current multiple of 5.
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                    state = 3;
                } else if (keyCode == config.rightKey || keyCode == config.rightKeyAlt) {
                    // factIndex has already moved past the fact on screen, so factIndex − 1 is the
                    // fact shown; −1 means fact 5 before the wrap to 0.
                    if (factIndex - 1 == 1) {
                        // Right shows part 2 and left shows part 1 of the two-part facts 1, 2, 4
                        // and 5; the single-part facts 0 and 3 ignore both keys. Example: after
                        // fact 2, factIndex is 3, so 3 − 1 = 2 and right loads fact 2 part 2 with
                        // ticks 2.
                        ticks = 2;
                        showFact(1);
                    } else if (factIndex - 1 == 4) {
                        ticks = 2;
                        showFact(4);
                    } else if (factIndex - 1 == 2) {
                        ticks = 2;
                        showFact(2);
                    } else if (factIndex - 1 == -1) {
                        ticks = 2;
                        showFact(5);
                    }
                } else if (keyCode == config.leftKey || keyCode == config.leftKeyAlt) {
                    if (factIndex - 1 == 1) {
                        ticks = 1;
                        showFact(1);
                    } else if (factIndex - 1 == 4) {
                        ticks = 1;
                        showFact(4);
                    } else if (factIndex - 1 == 2) {
                        ticks = 1;
                        showFact(2);
                    } else if (factIndex - 1 == -1) {
                        ticks = 1;
                        showFact(5);
                    }
                }
                break;

            case 11:
                // Leaving results: the score is stored in selection for mode 7's submit prompt,
                // which leaves selection untouched and itself enters state 1. The result images
                // are then dropped.
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {

                    selection = model.score;
                    screen.setMode(7);
                    view.titleImage = null;
                    view.subtitleImage = null;
                }
                break;
            case 10:
                // Country list: the selector handles every key, and fire there passes the display
                // to the score form.
                countrySelector.handleKey(keyCode);
                break;
            case -4:
                // Fire leaves the scorecard for the main menu and drops it; other keys go to the
                // scorecard.
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                    state = 1;
                    screen.setMode(0);
                    scorecard = null;
                } else {
                    scorecard.handleKey(keyCode);
                }
                break;
            case -3:
                if (keyCode == config.fireKey || keyCode == config.fireKeyAlt) {
                    // Fire in state −3 opens the main menu if the Screen is in mode −99 and
                    // otherwise starts a new round. Both paths need screen to exist.
                    if (screen.mode == -99) {
                        screen.setMode(0);
                    } else {
                        initGame();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only play state forwards releases, which end movement.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case 3:

                gameLoop.handleKeyRelease(keyCode);
                break;

            default:
                break;
        }

    }

    /**
     * Endless loop: one repaint request per iteration, then a sleep for the rest of 60 ms.
     * Canvas.repaint returns without waiting for paint, so frameTime is usually small and each
     * iteration takes about 60 ms.
     */
    public final void run() {
        // one frame at most every 60 ms; counts whole seconds of unpaused time
        while (true) {
            frameStart = System.currentTimeMillis();
            if (!timerStarted) {
                startTime = System.currentTimeMillis();
                timerStarted = true;
            }
            requestRepaint();
            frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < 60) {
                try {
                    Thread.sleep(60 - frameTime);
                } catch (InterruptedException ex) {
                }
            }
            // Each one-second window opens at the first iteration after the previous one closed.
            // With 60 ms iterations, the 17th (1020 ms) closes it and adds a second unless paused.
            // Time past 1000 ms is not carried into the next window.
            if (System.currentTimeMillis() - startTime >= 1000) {
                if (!paused) {
                    secondsElapsed++;
                }
                timerStarted = false;
            }
        }
    }

    /**
     * An inner abstract class, so the anonymous subclass in initGame can use the canvas fields
     * (model, view, ticks, state, factIndex) directly. The canvas calls restart for a new round,
     * then draw followed by update on each unpaused paint in state 3, and the two key methods from
     * keyPressed and keyReleased.
     */
    abstract class GameLoop {

        abstract void restart();

        abstract void draw(Graphics g);

        abstract void update();

        abstract void handleKeyPress(int keyCode);

        abstract void handleKeyRelease(int keyCode);
    }

    /**
     * Needs background to be loaded, which happens only when the intro is left. States −4, 8, 10,
     * 11 and the menu pages all draw it first.
     */
    public final void drawBackground(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Replaces this canvas on the display with the score form, so key events go to the form
     * instead of keyPressed.
     */
    public final void showScreen() {
        // Needs scoreForm to be set; the score submit path creates it before the country selector
        // is shown.
        midlet.display.setCurrent(scoreForm);
    }

    // a menu page: mode picks the page, index the highlighted entry
    abstract class Screen {

        /**
         * mode is also read from outside the class: state −3 tests screen.mode. index is used only
         * by menu modes 0, 10 and 99 and by mode −20.
         */
        int mode,
                index;

        abstract void draw(Graphics g);

        /**
         * Each implementation ends by resetting index to 0, so a page change never keeps the
         * previous highlight.
         */
        abstract void setMode(int newMode);

        abstract void handleKey(int keyCode);
    }
}
