/*
 * Runs the current round on its own thread, preparing it first unless entry 2 of its round row is
 * 1.
 */
package unnamed;

public class RoundThread extends Thread {
    public void run() {
        if (Adventure.getRounds()[Adventure.getCurrentRound()][2] == 1) {
            Adventure.playRound(Adventure.getCurrentRound());
        } else {
            Adventure.prepareRound(Adventure.getCurrentRound());
            Adventure.playRound(Adventure.getCurrentRound());
        }
    }
}
