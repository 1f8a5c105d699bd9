package game;

import org.microemu.app.Headless;

/**
 * Starts game.MainMIDlet once in MicroEmulator's Headless host (one emulator for all tests) and drives it
 * with key codes, as a player does; the tests read the game's state.
 */
final class GameRunner {
    /**
     * Set under the class lock in start, so the emulator host thread is launched at most once per
     * JVM and later tests reuse the running MIDlet.
     */
    private static boolean started;

    /**
     * A condition polled by waitFor on the test thread while the game loop changes state on its
     * own thread.
     */
    interface Check {
        boolean ok();
    }

    /**
     * The first call blocks until the sound prompt (screen 107) shows; later calls return the
     * canvas at once.
     */
    static synchronized GameScreen2 start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                            "-d", "org/microemu/device/large/device.xml", "game.MainMIDlet"});
                }
            });
            // Daemon, so the emulator's thread doesn't keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
            waitFor("the sound prompt", new Check() {
                public boolean ok() {
                    return GameScreen2.screenId == 107;
                }
            });
        }
        return MainMIDlet.canvas;
    }

    /**
     * Waits until the check holds, for at most 1200 turns of the game's loop (a minute at its 20 frames a second),
     * however slowly the machine runs them; five minutes of a loop that doesn't turn at all fail too.
     */
    static void waitFor(String what, Check check) throws Exception {
        GameScreen2 c = MainMIDlet.canvas;
        // Without a canvas yet the budget starts at 0 and is rebased when it appears: a canvas
        // first seen at frame 300 gives an end of 1500.
        int end = (c == null ? 0 : c.frameCounter) + 1200;
        // The wall-clock cap ends a wait on a loop that never turns, where the frame budget alone
        // would never run out.
        for (long stuck = System.currentTimeMillis() + 300000; System.currentTimeMillis() < stuck; ) {
            if (check.ok()) {
                return;
            }
            if (c == null) {
                c = MainMIDlet.canvas;
                // Runs only once, since c stays set afterwards.
                end += c == null ? 0 : c.frameCounter;
            } else if (c.frameCounter > end) {
                break;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen2.screenId + ")");
    }

    /** Waits until the game's loop has turned n more times, or the MIDlet has ended. */
    static void frames(int n) throws Exception {
        final GameScreen2 c = MainMIDlet.canvas;
        final int end = c.frameCounter + n;
        waitFor(n + " frames", new Check() {
            public boolean ok() {
                // A MIDlet that has ended stops counting frames, so waiting on the counter alone
                // would run to the timeout.
                return c.frameCounter >= end || MainMIDlet.instance == null;
            }
        });
    }

    static void waitScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean ok() {
                return GameScreen2.screenId == id;
            }
        });
    }

    /** Presses one key, held for two turns of the game's loop (it takes a held key each turn), then five turns to act on it. */
    static void press(int key) throws Exception {
        GameScreen2 c = MainMIDlet.canvas;
        c.keyPressgw(key);
        frames(2);
        c.keyReleasgw(key);
        frames(5);
    }

    /** Touches the screen at (x, y), held for two turns of the game's loop, then five turns to act on it. */
    static void touch(int x, int y) throws Exception {
        GameScreen2 c = MainMIDlet.canvas;
        c.pointerPressgw(x, y);
        frames(2);
        c.pointerReleasgw(x, y);
        frames(5);
    }

    /** From the start or from the game, to the title menu. */
    static GameScreen2 toTitle() throws Exception {
        GameScreen2 c = start();
        // Steps run top to bottom because answering one screen can lead to the next: 107, then
        // 108, then the game (101), then the title.
        if (GameScreen2.screenId == 107) {
            press(-5);
        }
        if (GameScreen2.screenId == 108) {
            press(-7);
        }
        if (GameScreen2.screenId == 101) {
            c.game.quit = true;
        }
        waitScreen(100);
        return c;
    }

    /** Title menu, item 0: a new game on the first map. */
    static GameContext newGame() throws Exception {
        GameScreen2 c = toTitle();
        // Moves the cursor up to item 0 wherever an earlier test left it, with at most 8 presses.
        for (int i = 0; i < 8 && c.cursor > 0; i++) {
            press(-3);
        }
        press(-5);
        waitScreen(101);
        waitFor("the hero on the map", new Check() {
            public boolean ok() {
                GameContext w = MainMIDlet.canvas.game;
                // The first key of a test would be lost while the map still loads, so this waits
                // for the hero on map 0 in the walking state 4.
                return w.hero != null && w.currentMap == 0 && w.state(0, 0, false) == 4;
            }
        });
        return c.game;
    }
}
