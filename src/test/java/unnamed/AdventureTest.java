/*
 * Starts the Adventure MIDlet headlessly in MicroEmulator, then drives one game through its
 * display with key events. The test polls Adventure's static state to check its progress. The
 * first test waits for the title canvas, starts a round with FIRE, then holds RIGHT until round 0
 * is cleared and round 1 runs. The second test checks when hideNotify pauses the game and that a
 * key press resumes it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The tests follow one game in MicroEmulator, so they run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdventureTest {
    private static DisplayAccess display;
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        // Uses the system class loader, so the statics the tests read are the ones the game
        // writes.
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Adventure"});
    }

    // Three seconds, before the five-second title wait would start a round by itself.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 30 times, 100 ms apart.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    @Test
    public void test1TitleThenRoundsFollow() throws Exception {
        await(() -> MIDletBridge.getMIDletAccess() != null
            && (display = MIDletBridge.getMIDletAccess().getDisplayAccess()) != null
            && display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) display.getCurrent();
        await(() -> canvas.started && Adventure.getState() == 0);
        // Only playRound sets gameCanvas, so it is still null on the title screen.
        assertTrue(Adventure.gameCanvas == null);

        display.keyReleased(key(Canvas.FIRE));
        await(() -> Adventure.gameCanvas == canvas && Adventure.getState() == 1);
        assertTrue((canvas.flags & 4096) != 0 && Adventure.getCurrentRound() == 0);

        // Holding RIGHT walks the hero from (10, 100) to round 0's exit at (150, 100). The cleared
        // wait then starts round 1.
        display.keyPressed(key(Canvas.RIGHT));
        await(() -> Adventure.getCurrentRound() == 1 && Adventure.getState() == 1
            && Adventure.gameCanvas == canvas && canvas.ticking);
        display.keyReleased(key(Canvas.RIGHT));
    }

    @Test
    public void test2HideNotifyPausesOnceStartedUnlessSkipped() throws Exception {
        // A canvas that was never started does not pause the game.
        new GameCanvas(null, 0, 0).hideNotify();
        assertFalse(Adventure.paused);

        Adventure.skipHide = true;
        canvas.hideNotify();
        // One hideNotify uses up skipHide without pausing.
        assertFalse(Adventure.paused || Adventure.skipHide);

        canvas.hideNotify();
        assertTrue(Adventure.paused && !canvas.ticking);
        display.keyPressed(key(Canvas.FIRE));
        await(() -> !Adventure.paused && canvas.ticking);
    }
}
