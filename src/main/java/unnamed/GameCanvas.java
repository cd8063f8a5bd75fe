/*
 * Full-screen canvas that passes painting and keys to an Adventure and runs a background thread
 * whose behaviour depends on flag bit 4096. With that bit set, keys go to handleKeyDown and
 * handleKeyUp, and the thread updates and repaints the game at most once per 100 ms until looping
 * is cleared or Adventure.exitRequested[20] is set. Without it, the thread waits up to waitMillis
 * or until a key release wakes it, then reports the flags with bit 1024 added through updateFlags.
 * hideNotify pauses the game through static Adventure state, and showNotify restarts an ended
 * thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public int waitMillis;
    public int flags;
    public Thread thread = null;
    public boolean looping;
    public boolean ticking;
    public boolean started;
    public boolean hidden = false;
    private long lastFrameTime;
    private Adventure game;

    public GameCanvas(Adventure game, int waitMillis, int flags) {
        super();
        this.setFullScreenMode(true);
        this.game = game;
        this.waitMillis = waitMillis;
        this.flags = flags;
    }

    /**
     * Each call starts a new thread; looping false gives a single pass, and ticking false makes
     * passes sleep without updating.
     */
    public void startLoop(boolean looping, boolean ticking) {
        this.looping = looping;
        this.ticking = ticking;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void paint(Graphics g) {
        this.game.render(g);
    }

    public void keyPressed(int keyCode) {
        // key code 22 is only handled on release
        if (keyCode == 22) {
            return;
        }
        if ((this.flags & 4096) != 0) {
            this.game.handleKeyDown(keyCode);
        }
    }

    public void keyRepeated(int keyCode) {
        if ((this.flags & 4096) != 0) {
            this.game.handleKeyDown(keyCode);
        }
    }

    /**
     * Key 22 reaches handleKeyDown on release, not press. Outside the 4096 mode a release sets
     * flags to 3 and wakes the waiting thread, which then reports 3 | 1024 = 1027.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == 22) {
            this.game.handleKeyDown(keyCode);
            return;
        }
        if ((this.flags & 4096) != 0) {
            this.game.handleKeyUp(keyCode);
            return;
        }

        this.flags = 3;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public void run() {
        // main loop
        if ((this.flags & 4096) != 0) {
            for (;;) {
                if (this.ticking) {
                    this.game.update();
                    repaint();
                    serviceRepaints();
                    // On an exit request the shared canvas reference and the request flag are
                    // cleared and state 3 is set before this thread returns.
                    if (Adventure.exitRequested[20]) {
                       Adventure.gameCanvas.ticking = false;
                       Adventure.gameCanvas.looping = false;
                        Adventure.gameCanvas = null;
                        Adventure.sleepTime = 200;
                       this.game.setState(3);
                        Adventure.exitRequested[20] = false;
                        return;
                    }
                }

                // If a pass took 30 ms the thread sleeps 70 ms, so passes start about 100 ms
                // apart; lastFrameTime starts at 0, so the first pass never sleeps.
                final long delta = System.currentTimeMillis() - this.lastFrameTime;
                if (delta < 100)
                    try {
                        Thread.sleep(100 - delta);
                    } catch (Exception e) {}
                this.lastFrameTime = System.currentTimeMillis();
                if (!this.looping)
                    break;
            }
        } else {
            synchronized (this) {
                try {
                    this.wait(this.waitMillis);
                } catch (Exception e) {}
            }

            this.game.updateFlags(this.flags | 1024, false);
        }
    }

    public void hideNotify() {
        // Hide events are ignored until the public started field is set from outside. A set
        // skipHide lets one hide pass without pausing and is cleared by it.
        if (!this.started) {
            return;
        }
        this.hidden = true;
        if (!Adventure.skipHide) {
            Adventure.paused = true;
            if (Adventure.gameCanvas != null)
                Adventure.gameCanvas.ticking = false;
            Adventure.pauseGame();
        } else {
            Adventure.skipHide = false;
        }
    }

    public void showNotify() {
        // A new thread reuses the current looping and ticking values.
        if (!this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
}
