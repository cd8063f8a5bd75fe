/*
 * Finishes startup on its own thread: attaches the game and canvas, clears loading, reapplies the
 * state, then sets pending to -1.
 */
package unnamed;

public class StartupThread extends Thread {

    private final Adventure game;

    public StartupThread(Adventure game) {
        this.game = game;
    }

    public void run() {
        Adventure.attach(game, game.canvas, true);
        Adventure.setLoading(false);
        game.setState(Adventure.getState());
        Adventure.setPending(-1);
    }
}
