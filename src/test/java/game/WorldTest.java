package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The world (GameContext) on screen 101: HUD, walking, talking, map change, tutorials, and the rules under them. */
public class WorldTest {
    /** Touches the centre of tile (col, row) and waits until the hero has walked there. */
    static void walkTo(final int col, final int row) throws Exception {
        final GameContext w = MainMIDlet.canvas.game;
        // Tiles are 16 pixels and +8 aims at a tile's centre; view[6] and view[7] shift map pixels
        // to screen pixels. At the start view[6] is -32, so column 2 lands at x = 2*16 + 8 - 32 =
        // 8.
        GameRunner.touch(col * 16 + 8 + w.view[6], row * 16 + 8 + w.view[7]);
        GameRunner.waitFor("the hero at " + col + "," + row, new GameRunner.Check() {
            public boolean ok() {
                // An empty waypoint list is also required, so a hero only passing over the tile on
                // a longer path does not count as arrived.
                return w.hero.state[0] == col && w.hero.state[1] == row && w.hero.waypoints.size() == 0;
            }
        });
    }

    /** Holds a key until check holds. */
    private static void hold(int key, String what, GameRunner.Check check) throws Exception {
        MainMIDlet.canvas.keyPressgw(key);
        try {
            GameRunner.waitFor(what, check);
        } finally {
            MainMIDlet.canvas.keyReleasgw(key);
        }
        GameRunner.frames(5);
    }

    /** Fire until the open dialogs and panels are gone and the walking scene is back. */
    private static void closeAll(final GameContext w) throws Exception {
        // At most 20 presses, so a screen that fire cannot close fails the assertion below instead
        // of looping forever.
        for (int i = 0; i < 20 && (DialogPanel.lines != null || w.panels.size() > 0 || w.state(0, 0, false) != 4); i++) {
            GameRunner.press(-5);
        }
        assertEquals(4, w.state(0, 0, false));
    }

    /** Red pixels of the HP bar's row on the painted screen. */
    private static int hpBarWidth() {
        Image img = Image.createImage(240, 320);
        MainMIDlet.canvas.paigw(img.getGraphics());
        int[] rgb = new int[240];
        // Only screen row 12 is read, and the loop below counts just its left 120 pixels.
        img.getRGB(rgb, 0, 240, 0, 12, 240, 1);
        int n = 0;
        for (int i = 0; i < 120; i++) {
            int c = rgb[i];
            // A pixel counts as red when red is above 150 and green and blue are both below 100.
            if ((c >> 16 & 255) > 150 && (c >> 8 & 255) < 100 && (c & 255) < 100) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theHudShowsTheHerosHitPoints() throws Exception {
        GameContext w = GameRunner.newGame();
        GameRunner.frames(4);
        int full = hpBarWidth();
        // This proves the bar was found at all. With 0 here, the quarter check below would pass as
        // 0 == 0.
        assertTrue(full > 50);
        w.hero.hp[0] = (short) (w.hero.hp[1] / 4);
        GameRunner.frames(4);
        // Three pixels of slack allow for integer rounding and the bar's edges.
        assertEquals(full / 4, hpBarWidth(), 3);
    }

    @Test
    public void aTouchWalksAroundTreesAndTheCameraFollowsArrowsStopAtWalls() throws Exception {
        final GameContext w = GameRunner.newGame();
        assertEquals(-32, w.view[6]);
        walkTo(2, 4);
        assertEquals(0, w.view[6]);
        GameRunner.touch(8 + w.view[6], 8 + w.view[7]); // the wall in the corner: no path, no step
        GameRunner.frames(6);
        assertEquals(2, w.hero.state[0]);
        assertEquals(4, w.hero.state[1]);
        // Held for 30 frames, up moves the hero only from row 4 to row 1, so the walk stops there
        // instead of going on.
        MainMIDlet.canvas.keyPressgw(-1);
        GameRunner.frames(30);
        MainMIDlet.canvas.keyReleasgw(-1);
        GameRunner.frames(5);
        assertEquals(2, w.hero.state[0]);
        assertEquals(1, w.hero.state[1]);
    }

    @Test
    public void talkingToTheHunterOffersHisTaskAndMovesHisScriptOn() throws Exception {
        GameContext w = GameRunner.newGame();
        walkTo(7, 10);
        GameRunner.press(-3);
        GameRunner.press(-5);
        assertEquals(18, w.state(0, 0, false));
        assertEquals("村外的野狼很多，帮我收集两张兽皮好吗？", DialogPanel.lines[0]);
        GameRunner.press(-5);
        assertTrue(w.panels.lastElement() instanceof TaskListScreen);
        closeAll(w);
        // The task table and the hunter's group state both show that his script has moved on.
        assertEquals(1, w.questTable[4][0]);
        assertEquals(2, w.groupState(-1, 3, 0, false));
    }

    @Test
    public void walkingIntoThePortalGoesToTheFieldAndBack() throws Exception {
        final GameContext w = GameRunner.newGame();
        walkTo(17, 8);
        hold(-4, "the hero at (2,8) on map 1", new GameRunner.Check() {
            public boolean ok() {
                return w.currentMap == 1 && w.hero.state[0] == 2 && w.hero.state[1] == 8;
            }
        });
        // state[9] matches the new map number 1.
        assertEquals(1, w.hero.state[9]);
        assertTrue(w.units.contains(w.hero));
        assertTrue(w.units.size() > 7);
        hold(-3, "the hero at (17,8) on map 0", new GameRunner.Check() {
            public boolean ok() {
                return w.currentMap == 0 && w.hero.state[0] == 17 && w.hero.state[1] == 8;
            }
        });
    }

    /** Reads a guided tour's captions with fire, as a player does, until the tour is over. */
    static void followTour(GameRunner.Check running) throws Exception {
        for (int i = 0; i < 100 && running.ok(); i++) {
            // Fire is pressed only while a caption shows, so the tour's own screens get no stray
            // presses.
            if (DialogPanel.lines != null) {
                GameRunner.press(-5);
            }
            GameRunner.frames(2);
        }
        assertFalse("the tour is over", running.ok());
    }

    @Test
    public void theTrainerStartsTheStatsTutorial() throws Exception {
        final GameContext w = GameRunner.newGame();
        walkTo(4, 7); // (1,7) is off screen at the start
        walkTo(1, 7);
        GameRunner.press(-1);
        GameRunner.press(-5);
        GameRunner.press(-5);
        GameRunner.waitFor("the first caption", new GameRunner.Check() {
            public boolean ok() {
                return DialogPanel.lines != null && DialogPanel.lines[0].equals("进入属性菜单");
            }
        });
        assertTrue(w.hero.statsTutorial);
        assertEquals(6, w.state(0, 0, false));
        // The flag clears when the tour ends, which is what followTour waits for.
        followTour(() -> w.hero.statsTutorial);
        closeAll(w);
        GameRunner.press(-1); // the next talk, the next tour: equipping in the items tab
        GameRunner.press(-5);
        GameRunner.press(-5);
        GameRunner.waitFor("the equipping tour's caption", () -> DialogPanel.lines != null && DialogPanel.lines[0].equals("进入物品菜单"));
        assertTrue(w.hero.equipTutorial);
        assertEquals(7, w.state(0, 0, false));
        followTour(() -> w.hero.equipTutorial);
        closeAll(w);
    }

    @Test
    public void pathFinderGoesAroundATreeAndFindsNoWayIntoIt() throws Exception {
        GameContext w = GameRunner.newGame();
        int cols = w.layoutData[10];
        int rows = w.layoutData[11];
        // These bounds span the whole map, from (0,0) to (cols-1, rows-1).
        PathFinder finder = new PathFinder(w, (short) 0, (short) 0, (short) (cols - 1), (short) (rows - 1),
                GameContext.DIRECTION_OFFSETS, cols, rows);
        finder.updateFromTiles(w.tileMap);
        // map 0: a tree at (3,5), grass around it
        finder.findPath((short) 3, (short) 4, (short) 3, (short) 6, GameContext.DIRECTION_OFFSETS);
        assertEquals(4, finder.pathSteps.size());
        for (int i = 0; i < finder.pathSteps.size(); i++) {
            short[] step = (short[]) finder.pathSteps.elementAt(i);
            assertFalse(step[0] == 3 && step[1] == 5);
        }
        short[] last = (short[]) finder.pathSteps.lastElement();
        assertEquals(3, last[0]);
        assertEquals(6, last[1]);
        // The tree tile itself as the target yields an empty path, not a partial one.
        finder.findPath((short) 3, (short) 4, (short) 3, (short) 5, GameContext.DIRECTION_OFFSETS);
        assertEquals(0, finder.pathSteps.size());
    }

    @Test
    public void readPackedReadsTheUnitTable() throws Exception {
        GameRunner.newGame();
        GameScreen2 c = MainMIDlet.canvas;
        String[] name = new String[1];
        GameScreen2.readPacked(c.dataSet7, 8, 0, 0, name, false);
        assertEquals("野狼", name[0]);
        assertEquals(2, GameScreen2.readPacked(c.dataSet7, 8, 1, 0, null, false));
        assertEquals(70, GameScreen2.readPacked(c.dataSet7, 8, 2, 0, null, false));
        // A row with no entry (99) answers 0 rather than throwing.
        assertEquals(0, GameScreen2.readPacked(c.dataSet7, 99, 2, 0, null, false));
    }
}
