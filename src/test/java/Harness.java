/*
 * Starts the MIDlet in headless MicroEmulator and drives it from the test thread. boot() waits
 * through the loading bar to the title; after that, changes to game fields go through onGame,
 * which queues the call with callSerially and blocks until it has run, so it lands between two
 * frames. The key helpers build on each other: press is a two-frame hold, select walks the title
 * menu, newGame runs from the title into play, and waitFor polls the game's static fields to stay
 * in step.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/** Boots the MIDlet in MicroEmulator's headless mode and presses keys on its canvas. */
final class Harness {
    /**
     * Key codes handed straight to the canvas's keyPressed and keyReleased; digits, '*' and '#'
     * are passed as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static long splashMillis;

    static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        long start = System.currentTimeMillis();
        // Records are kept in memory, so each JVM starts with empty stores, and the MIDlet's
        // classes come from the system class loader, the same DefenderCanvas the tests read.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Startup"});
        waitFor("the loading bar", () -> DefenderCanvas.state == 12);
        splashMillis = System.currentTimeMillis() - start;
        waitFor("the title menu", () -> DefenderCanvas.state == 1);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 20 s; a timeout fails the test naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Runs r on the event thread, between two frames of the game. */
    static void onGame(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(DefenderCanvas.midlet).callSerially(() -> {
            r.run();
            done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the call");
        }
    }

    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // frameEndMillis changes when a frame finishes, so each loop waits out at least one
            // frame.
            long last = DefenderCanvas.frameEndMillis;
            waitFor("a frame", () -> DefenderCanvas.frameEndMillis != last);
        }
    }

    static void hold(int key, int frames) throws InterruptedException {
        onGame(() -> DefenderCanvas.midlet.game.keyPressed(key));
        frames(frames);
        onGame(() -> DefenderCanvas.midlet.game.keyReleased(key));
        // One frame after the release lets the game see the key go up before the next call.
        frames(1);
    }

    static void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    static void select(int item) throws InterruptedException {
        press(LEFT_SOFT);
        while (DefenderCanvas.menuSelection < item) {
            press(DOWN);
        }
        while (DefenderCanvas.menuSelection > item) {
            press(UP);
        }
        press(FIRE);
    }

    /** NEW GAME from the title, through the briefing, to the first frames of play. */
    static void newGame() throws InterruptedException {
        select(1);
        waitFor("the briefing", () -> DefenderCanvas.state == 9);
        press(FIRE);
        waitFor("play", () -> DefenderCanvas.state == 3);
    }

    /** An enemy of the given type put where the ship is. */
    static Enemy enemyAtShip(byte type) throws InterruptedException {
        Enemy[] enemy = new Enemy[1];
        onGame(() -> {
            enemy[0] = new Enemy(DefenderCanvas.ship.x, DefenderCanvas.ship.y, type, null);
            DefenderCanvas.aliens.add(enemy[0]);
        });
        return enemy[0];
    }
}
