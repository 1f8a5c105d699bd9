/*
 * Drives the game's canvas screens through simulated key presses from GameRunner, then checks the
 * static screenId, the cursor and private GameScreen2 fields read by reflection from
 * MainMIDlet.canvas. The tests run in name order and share one running game, its canvas and the
 * record store, so each test builds on the state the earlier ones leave. s1 starts the game, and
 * s9 must run last because choosing exit ends the MIDlet.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The canvas screens of GameScreen2 (start, title, options, help, about, pause, loading, music, exit). Exit ends the MIDlet: last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasScreensTest {

    /**
     * Reads a private GameScreen2 field by reflection from the canvas the MIDlet currently holds,
     * so every read sees live state rather than a copy.
     */
    private static Object field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(MainMIDlet.canvas);
    }

    private static Player music() throws Exception {
        // Slot 0 of players is the music player; the tests treat null there as no music playing.
        return ((Player[]) field("players"))[0];
    }

    /** From the title menu (cursor 0 after toTitle) to item i, then fire. */
    private static void titleItem(GameScreen2 c, int i) throws Exception {
        // Key -4 moves the cursor forward and wraps from 5 back to 0 (see s2), so any item from 0
        // to 5 is reached in at most five presses.
        while (c.cursor != i) {
            GameRunner.press(-4);
        }
        GameRunner.press(-5);
    }

    @Test
    public void s1StartSplashSoundPromptIntroTitleOverTheCover() throws Exception {
        long t0 = System.currentTimeMillis();
        GameScreen2 c = GameRunner.start();
        // Wall-clock bound: start-up, splash included, must finish within ten seconds.
        assertTrue("splash took " + (System.currentTimeMillis() - t0) + " ms", System.currentTimeMillis() - t0 < 10000);
        assertNull(Splash.images);
        assertFalse(MainCanvas.running);
        // Two presses move the sound prompt's cursor from 0 to 2; firing that choice gives the
        // musicLevel of 2 checked below.
        GameRunner.press(-4);
        GameRunner.press(-4);
        assertEquals(2, c.cursor);
        GameRunner.press(-5);
        GameRunner.waitScreen(108);
        GameRunner.press(-7);
        assertEquals(100, GameScreen2.screenId);
        // 3 * 12 - 1 = 35, so the transition counter must not have run out when the title appears.
        assertTrue((Integer) field("transitionFrame") < 3 * 12 - 1);
        // volume 2; first run: auto-heal/-mana 50 %, saved to the record store
        assertEquals(2, c.musicLevel);
        // Clearing autoRates and running first means the asserts after loadAll can only pass if
        // loadAll restored both from the record store.
        c.game.autoRates = new byte[2];
        MainCanvas.running = false;
        new SaveManager(c.game).loadAll();
        assertTrue(MainCanvas.running);
        assertArrayEquals(new byte[] {50, 50}, c.game.autoRates);
        // the title is drawn over the cover (283050)
        Image shot = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight);
        c.paigw(shot.getGraphics());
        int[] px = new int[1];
        // Samples the centre pixel; the mask drops the alpha byte before comparing the colour.
        shot.getRGB(px, 0, 1, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 1, 1);
        assertEquals(0x283050, px[0] & 0xFFFFFF);
    }

    @Test
    public void s2TitleMenuWrapsAndFireRunsTheItem() throws Exception {
        GameScreen2 c = GameRunner.toTitle();
        // Up (-3) from item 0 wraps to 5, and right (-4) from 5 wraps back to 0.
        GameRunner.press(-3);
        assertEquals(5, c.cursor);
        GameRunner.press(-4);
        assertEquals(0, c.cursor);
        titleItem(c, 1);
        assertEquals(103, GameScreen2.screenId);
        GameRunner.press(-7);
        assertEquals(100, GameScreen2.screenId);
        // Leaving a screen with -7 returns the title cursor to the item that opened it.
        assertEquals(1, c.cursor);
    }

    @Test
    public void s3OptionsSetMusicAutoHealAutoMana() throws Exception {
        GameScreen2 c = GameRunner.toTitle();
        titleItem(c, 2);
        assertEquals(2, GameScreen2.screenId);
        int music = c.musicLevel;
        int mana = c.game.autoRates[1];
        // On the music row -4 raises the level by one, modulo 5.
        GameRunner.press(-4);
        GameRunner.press(-2);
        // Bounded to ten presses so a wrong step cannot loop forever.
        for (int i = 0; i < 10 && c.game.autoRates[0] != 90; i++) {
            GameRunner.press(-4);
        }
        GameRunner.press(-2);
        // Down to auto-mana, then -3 lowers it by 10 or wraps 0 to 90. For example, 50 becomes 40,
        // matching the assert below.
        GameRunner.press(-3);
        GameRunner.press(-7);
        assertEquals(100, GameScreen2.screenId);
        assertEquals(2, c.cursor);
        assertEquals((music + 1) % 5, c.musicLevel);
        assertEquals(90, c.game.autoRates[0]);
        assertEquals(mana == 0 ? 90 : mana - 10, c.game.autoRates[1]);
    }

    @Test
    public void s4HelpScrollsAndAboutGoesBack() throws Exception {
        GameScreen2 c = GameRunner.toTitle();
        titleItem(c, 3);
        assertEquals(3, GameScreen2.screenId);
        String[] help = (String[]) field("helpLines");
        for (int i = 0; i < help.length; i++) {
            // Each help line must fit the screen width less a 20-pixel margin.
            assertTrue(help[i], c.font.stringWidth(help[i]) <= GameScreen2.screenWidth - 20);
        }
        GameRunner.press(-2);
        // Down (-2) on help scrolls, and the cursor holds the scroll offset.
        assertTrue(c.cursor > 0);
        GameRunner.press(-7);
        assertEquals(100, GameScreen2.screenId);
        assertEquals(3, c.cursor);
        GameRunner.press(-4);
        GameRunner.press(-5);
        assertEquals(4, GameScreen2.screenId);
        assertTrue(((String[]) field("aboutLines")).length > 0);
        // About is closed with -6, whereas help was closed with -7.
        GameRunner.press(-6);
        assertEquals(100, GameScreen2.screenId);
        assertEquals(4, c.cursor);
    }

    @Test
    public void s5PauseOnHideNotifyAnyKeyResumes() throws Exception {
        GameContext w = GameRunner.newGame();
        int col = w.hero.state[0];
        // Hiding the game shows pause screen 102 and drops the music player.
        MainMIDlet.instance.pauseApp();
        assertEquals(102, GameScreen2.screenId);
        assertNull(music());
        MainMIDlet.instance.startApp();
        // After resuming, the first key only leaves pause, so the hero's column moves only on the
        // second press.
        GameRunner.press(-4);
        assertEquals(101, GameScreen2.screenId);
        assertEquals(col, w.hero.state[0]);
        GameRunner.press(-4);
        assertEquals(col + 1, w.hero.state[0]);
    }

    @Test
    public void s6LoadingOverlayShowsProgressAndTip() throws Exception {
        final GameScreen2 c = GameRunner.toTitle();
        // seen[0] keeps a progress value strictly between 0 and 100, and seen[1] the map loading
        // at that moment; -1 means nothing has been seen yet.
        final int[] seen = {0, -1};
        Thread watch = new Thread() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 30000;
                    while ((seen[0] == 0 || seen[1] < 0) && System.currentTimeMillis() < end) {
                        byte p = (Byte) field("progress");
                        if (p > 0 && p < 100) {
                            seen[0] = p;
                            seen[1] = c.game.currentMap;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        };
        // Daemon thread, with the watch loop capped at 30 seconds, so the watcher cannot hold the
        // test open.
        watch.setDaemon(true);
        watch.start();
        GameRunner.newGame();
        assertTrue(seen[0] > 0);
        assertEquals(0, seen[1]);
        // Progress reads -1 once loading is finished.
        assertEquals(-1, ((Byte) field("progress")).intValue());
        assertTrue(GameScreen2.getLine(c.texts[9], (Byte) field("tipIndex")).length() > 0);
        // a portal walk paints the overlay too: the old map's units are not drawn while the new map loads
        final GameContext w = c.game;
        int ticks = c.loadingTicks;
        // Walks right, at most twelve presses, into the town portal leading to map 1.
        for (int i = 0; i < 12 && w.currentMap == 0; i++) {
            GameRunner.press(-4);
        }
        GameRunner.waitFor("the field", new GameRunner.Check() {
            public boolean ok() {
                return w.currentMap == 1 && !w.loading;
            }
        });
        // A larger loadingTicks shows the overlay was painted during the portal load.
        assertTrue(c.loadingTicks > ticks);
    }

    @Test
    public void s7MusicPlaysTheMapTuneAtTheChosenVolume() throws Exception {
        GameRunner.newGame();
        GameScreen2 c = MainMIDlet.canvas;
        // Opens the in-game menu; the presses that follow end on options screen 2, which the
        // assert below checks.
        GameRunner.press(-6);
        for (int i = 0; i < 8; i++) {
            GameRunner.press(-4);
        }
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertEquals(2, GameScreen2.screenId);
        while (c.musicLevel != 3) {
            GameRunner.press(-4);
        }
        // With music on, soundId is map 0's entry in mapTunes.
        assertEquals(((byte[]) field("mapTunes"))[0], c.soundId);
        assertEquals(Player.STARTED, music().getState());
        // Lowering to level 0 releases the player.
        while (c.musicLevel != 0) {
            GameRunner.press(-3);
        }
        assertNull(music());
        GameRunner.press(-7);
        // Options opened from the game return to game screen 101, not to the title.
        assertEquals(101, GameScreen2.screenId);
    }

    @Test
    public void s9ExitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameScreen2 c = GameRunner.toTitle();
        int level = c.musicLevel;
        byte[] rates = c.game.autoRates;
        // Title item 5 exits; MainMIDlet.instance is null afterwards.
        titleItem(c, 5);
        assertNull(MainMIDlet.instance);
        // Changing musicLevel and clearing the rates means loadAll must bring back the values that
        // exit saved.
        c.musicLevel = (byte) (level + 1);
        c.game.autoRates = new byte[2];
        new SaveManager(c.game).loadAll();
        assertEquals(level, c.musicLevel);
        assertArrayEquals(rates, c.game.autoRates);
    }
}
