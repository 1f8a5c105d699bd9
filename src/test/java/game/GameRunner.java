package game;

import org.microemu.app.Headless;

/**
 * Starts game.MainMIDlet once in MicroEmulator's Headless host (one emulator for all tests) and drives it
 * with key codes, as a player does; the tests read the game's state.
 */
final class GameRunner {
    private static boolean started;

    interface Check {
        boolean ok();
    }

    static synchronized GameScreen2 start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                            "-d", "org/microemu/device/large/device.xml", "game.MainMIDlet"});
                }
            });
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

    static void waitFor(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen2.screenId + ")");
    }

    static void waitScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean ok() {
                return GameScreen2.screenId == id;
            }
        });
    }

    /** Presses and releases one key, long enough for the game loop to take it once. */
    static void press(int key) throws Exception {
        GameScreen2 c = MainMIDlet.canvas;
        c.keyPressgw(key);
        Thread.sleep(100);
        c.keyReleasgw(key);
        Thread.sleep(250);
    }

    /** Touches the screen at (x, y). */
    static void touch(int x, int y) throws Exception {
        GameScreen2 c = MainMIDlet.canvas;
        c.pointerPressgw(x, y);
        Thread.sleep(100);
        c.pointerReleasgw(x, y);
        Thread.sleep(250);
    }

    /** From the start or from the game, to the title menu. */
    static GameScreen2 toTitle() throws Exception {
        GameScreen2 c = start();
        if (GameScreen2.screenId == 107) {
            press(-5);
        }
        if (GameScreen2.screenId == 108) {
            press(-7);
        }
        if (GameScreen2.screenId == 101) {
            c.gameData.quit = true;
        }
        waitScreen(100);
        return c;
    }

    /** Title menu, item 0: a new game on the first map. */
    static GameContext newGame() throws Exception {
        GameScreen2 c = toTitle();
        for (int i = 0; i < 8 && c.cursor > 0; i++) {
            press(-3);
        }
        press(-5);
        waitScreen(101);
        waitFor("the hero on the map", new Check() {
            public boolean ok() {
                GameContext w = MainMIDlet.canvas.gameData;
                return w.hero != null && w.currentMap == 0 && w.state(0, 0, false) == 4;
            }
        });
        return c.gameData;
    }
}
