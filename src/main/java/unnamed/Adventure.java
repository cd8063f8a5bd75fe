/*
 * Runs a small game as a MIDlet: a title screen, rounds in which a yellow square is steered by
 * keys until it overlaps a round's exit square, and a round-cleared wait that moves on to the next
 * round. Nearly all game state is held in static fields, so the canvas and worker threads reach it
 * through static calls. Key handlers only set a per-tick step, which update applies, clamps to the
 * screen and tests against the exit. Entering state 3 advances currentRound and starts a timed
 * wait; updateFlags then starts a RoundThread when a flags value with bit 1024 arrives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. States: 0 title, 1 playing, 3 round cleared.
 */
public class Adventure extends MIDlet {
    /**
     * Of these slots, this class writes only index 20, from update, when the hero reaches the
     * exit.
     */
    public static boolean[] exitRequested = new boolean[21];
    public static GameCanvas gameCanvas;
    /**
     * Copied into the canvas's waitMillis when state 3 begins, so it sets how long the
     * round-cleared screen stays up.
     */
    public static int sleepTime;
    public static boolean skipHide;
    /**
     * Set by pauseGame and cleared by the next key press in handleKeyDown, which also turns
     * ticking back on.
     */
    public static boolean paused;

    private static final int SIZE = 10;
    private static final int STEP = 10;
    private static final int START_X = 10;
    private static final int START_Y = 100;
    // Each row is {exit x, exit y, skip}; a skip round keeps the hero where the last one left it.
    private static final int[][] ROUNDS = {{150, 100, 0}, {150, 20, 1}, {10, 180, 0}};

    private static Adventure game;
    private static int state;
    private static boolean loading;
    private static int pending;
    private static int currentRound;
    private static int heroX;
    private static int heroY;
    /**
     * Pixels added to the hero's position on each update: -10, 0 or 10 per axis.
     */
    private static int stepX;
    private static int stepY;

    public GameCanvas canvas;

    public void startApp() {
        // A later start, as when the window is restored, keeps the running game.
        if (this.canvas != null) {
            return;
        }
        // The title wait runs before the canvas is shown, since showNotify reads its thread.
        this.canvas = new GameCanvas(this, 5000, 0);
        this.canvas.startLoop(false, false);
        loading = true;
        new StartupThread(this).start();
    }

    public void pauseApp() {
        pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * playRound and pauseGame reach the canvas through the game stored here.
     */
    public static void attach(Adventure game, GameCanvas canvas, boolean show) {
        Adventure.game = game;
        canvas.started = true;
        if (show) {
            Display.getDisplay(game).setCurrent(canvas);
        }
    }

    public static void setLoading(boolean loading) {
        Adventure.loading = loading;
    }

    public static int getState() {
        return state;
    }

    public static void setPending(int pending) {
        Adventure.pending = pending;
    }

    public static int[][] getRounds() {
        return ROUNDS;
    }

    public static int getCurrentRound() {
        return currentRound;
    }

    /**
     * Puts the hero back at the start point (10, 100).
     */
    public static void prepareRound(int round) {
        heroX = START_X;
        heroY = START_Y;
    }

    public static void playRound(int round) {
        state = 1;
        // A key still held from the last round no longer moves the hero.
        stepX = 0;
        stepY = 0;
        gameCanvas = game.canvas;
        gameCanvas.flags = 4096;
        // The second argument is false while paused, matching the ticking flag that pauseGame
        // cleared.
        gameCanvas.startLoop(true, !paused);
    }

    public static void pauseGame() {
        paused = true;
        if (gameCanvas != null) {
            gameCanvas.ticking = false;
        }
        game.canvas.repaint();
    }

    public void setState(int state) {
        Adventure.state = state;
        // The end-of-round screen is a wait of sleepTime, whose end starts the next round.
        if (state == 3) {
            // With three rounds, clearing round 2 wraps back to round 0.
            currentRound = (currentRound + 1) % ROUNDS.length;
            this.canvas.flags = 0;
            this.canvas.waitMillis = sleepTime;
            this.canvas.startLoop(false, false);
        }
        this.canvas.repaint();
    }

    public void updateFlags(int flags, boolean unused) {
        // 1024 marks the end of a wait screen.
        if ((flags & 1024) != 0) {
            new RoundThread().start();
        }
    }

    public void handleKeyDown(int keyCode) {
        if (paused) {
            paused = false;
            if (gameCanvas != null) {
                gameCanvas.ticking = true;
            }
        }
        int action = this.canvas.getGameAction(keyCode);
        // A key maps to a single game action, so only one axis moves. For example, RIGHT gives
        // stepX 10 and stepY 0.
        stepX = action == Canvas.LEFT ? -STEP : action == Canvas.RIGHT ? STEP : 0;
        stepY = action == Canvas.UP ? -STEP : action == Canvas.DOWN ? STEP : 0;
    }

    public void handleKeyUp(int keyCode) {
        // Any key release stops both axes, even if another key is still held.
        stepX = 0;
        stepY = 0;
    }

    public void update() {
        // Clamps so the whole square stays on screen. On a canvas 240 wide, heroX never goes past
        // 230.
        heroX = Math.max(0, Math.min(this.canvas.getWidth() - SIZE, heroX + stepX));
        heroY = Math.max(0, Math.min(this.canvas.getHeight() - SIZE, heroY + stepY));
        int[] round = ROUNDS[currentRound];
        // Overlap means both distances are under SIZE. A hero at (145, 100) against the round 0
        // exit at (150, 100) counts, while one at (140, 100) does not.
        if (Math.abs(heroX - round[0]) < SIZE && Math.abs(heroY - round[1]) < SIZE) {
            exitRequested[20] = true;
        }
    }

    public void render(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0xFFFFFF);
        // Loading outranks every state, so the title text only appears once loading is cleared.
        String text = loading ? "Loading" : state == 0 ? "Adventure: press a key"
            : state == 3 ? "Round cleared" : "Round " + (currentRound + 1);
        g.drawString(paused ? text + " - paused" : text, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (state == 1) {
            g.drawRect(ROUNDS[currentRound][0], ROUNDS[currentRound][1], SIZE, SIZE);
            g.setColor(0xFFFF00);
            g.fillRect(heroX, heroY, SIZE, SIZE);
        }
    }
}
