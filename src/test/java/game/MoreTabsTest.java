/*
 * Drives menu tabs 4 to 8, the tab cycle, a task hand-in and the way back to the title through the
 * emulated game with key presses, then checks the world's fields, the strings a render drew and
 * single pixels. Each test starts a new game through GameRunner.newGame, opens a tab with the left
 * soft key and right presses, and reads GameContext's private menu field by reflection. Rec wraps
 * the Graphics of an off-screen image, so render both paints the world and records its text. All
 * tests share one emulator and its static screen state.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Menu tabs 4..8 (world map, tasks, spirit, achievements, system), tab switching, back to title and continue. */
public class MoreTabsTest {
    /** Graphics of an off-screen image that also keeps the strings drawn on it. */
    static final class Rec extends Graphics {
        /**
         * Pixels read by px come from this image, so a test's coordinates must lie within 240x320.
         */
        final Image image = Image.createImage(240, 320);
        final Graphics g = image.getGraphics();
        /**
         * drawString, drawSubstring and drawChars end each string with a newline, while drawChar
         * appends none; an exact match such as "新手村\n" therefore expects one whole-string draw and
         * nothing else.
         */
        final StringBuffer text = new StringBuffer();

        /**
         * Reads one pixel through getRGB and masks off alpha, giving 0xRRGGBB; tests only compare
         * two such values to see whether what was drawn at a point changed.
         */
        int px(int x, int y) {
            int[] p = new int[1];
            image.getRGB(p, 0, 1, x, y, 1, 1);
            return p[0] & 0xffffff;
        }

        /**
         * Each text call records first, then forwards to the image's own Graphics so the pixels
         * still appear.
         */
        public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int l, int x, int y, int a) { text.append(s.substring(o, o + l)).append('\n'); g.drawSubstring(s, o, l, x, y, a); }
        public void drawChars(char[] c, int o, int l, int x, int y, int a) { text.append(new String(c, o, l)).append('\n'); g.drawChars(c, o, l, x, y, a); }
        public void drawChar(char c, int x, int y, int a) { text.append(c); g.drawChar(c, x, y, a); }
        /**
         * These overrides only forward; clip, translation, color and font all live in g, and Rec
         * holds no drawing state of its own.
         */
        public void setColor(int c) { g.setColor(c); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int an) { g.drawRegion(i, a, b, c, d, t, x, y, an); }
        public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(r, o, s, x, y, w, h, a); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int a, int b, int c, int d) { g.drawRect(a, b, c, d); }
        public void fillRect(int a, int b, int c, int d) { g.fillRect(a, b, c, d); }
        public void drawRoundRect(int a, int b, int c, int d, int e, int f) { g.drawRoundRect(a, b, c, d, e, f); }
        public void fillRoundRect(int a, int b, int c, int d, int e, int f) { g.fillRoundRect(a, b, c, d, e, f); }
        public void drawArc(int a, int b, int c, int d, int e, int f) { g.drawArc(a, b, c, d, e, f); }
        public void fillArc(int a, int b, int c, int d, int e, int f) { g.fillArc(a, b, c, d, e, f); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
    }

    /** The game screen as the world draws it (menus and panels included); paint errors surface here. */
    static Rec render(GameContext w) {
        // A new Rec each call, so text holds one frame's strings only and pixels come from a new
        // image.
        Rec r = new Rec();
        // Painted from the test thread, outside the game's own paint; an exception thrown while
        // drawing fails the calling test.
        w.draw(r);
        return r;
    }

    static ItemMenu menu(GameContext w) throws Exception {
        // Null when no tab is open, which tests assert after closing the menu.
        java.lang.reflect.Field f = GameContext.class.getDeclaredField("menu");
        f.setAccessible(true);
        return (ItemMenu) f.get(w);
    }

    /** Left soft key, then right arrows up to the given tab (0..8). */
    static ItemMenu openTab(GameContext w, int tab) throws Exception {
        // Unlike a state check, this only returns the menu; callers assert its class themselves.
        GameRunner.press(-6);
        for (int i = 0; i < tab; i++) {
            GameRunner.press(-4);
        }
        return menu(w);
    }

    /**
     * One press per tile, row first (-2 while the row must grow, -1 while it must shrink), then
     * column (-4 or -3). From (5, 8) to (7, 10) that is two -2 presses, then two -4 presses. The
     * cap of 40 ends the loop on a blocked path without failing; later asserts notice.
     */
    static void walk(GameScreen h, int col, int row) throws Exception {
        for (int i = 0; i < 40 && (h.state[0] != col || h.state[1] != row); i++) {
            GameRunner.press(h.state[1] != row ? (h.state[1] < row ? -2 : -1) : (h.state[0] < col ? -4 : -3));
        }
    }

    static String lines() {
        // Before any dialog lines is null; the empty string keeps indexOf and assertion messages
        // from throwing.
        return DialogPanel.lines == null ? "" : java.util.Arrays.toString(DialogPanel.lines);
    }

    @Test
    public void leftSoftKeyOpensTheNineTabsInTurn() throws Exception {
        GameContext w = GameRunner.newGame();
        // Ten entries for nine tabs: the tenth is StatsScreen again, so the ninth right press
        // wraps from tab 8 to tab 0, and the state goes 6..14, then back to 6 through i % 9.
        Class[] tabs = {StatsScreen.class, ForgeScreen.class, SkillScreen.class, EquipScreen.class, MazeScreen.class,
                TaskListScreen.class, AttributePanel.class, AchievementScreen.class, SelectMenu.class, StatsScreen.class};
        GameRunner.press(-6);
        for (int i = 0; i < tabs.length; i++) {
            assertSame("tab " + i, tabs[i], menu(w).getClass());
            assertEquals(6 + i % 9, w.state(0, 0, false));
            // Each tab is rendered once so a paint error in any of them fails here.
            render(w);
            GameRunner.press(-4);
        }
        GameRunner.press(-7);
        assertNull(menu(w));
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void worldMapShowsTheCurrentNodeAndTaskPins() throws Exception {
        GameContext w = GameRunner.newGame();
        assertTrue(openTab(w, 4) instanceof MazeScreen);
        Rec r = render(w);
        assertEquals("新手村\n", r.text.toString());
        // The same point (124, 164) is sampled three times: on the current node, on node 1 without
        // a pin, and on node 1 with a pin; each must differ from the one before.
        int currentMarker = r.px(124, 164);
        GameRunner.press(-2);
        GameRunner.press(-3); // the map cursor to node 1, map 1
        r = render(w);
        assertEquals("村外草地\n", r.text.toString());
        int noPin = r.px(124, 164);
        assertTrue(currentMarker != noPin);
        w.questTable[4][0] = 1; // task 4 accepted, as the hunter's script does; its pin is on node 1
        assertTrue(noPin != render(w).px(124, 164));
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertNull(menu(w));
    }

    @Test
    public void acceptedTaskShowsItsProgressAndFinishingItRewards() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen h = w.hero;
        // The hunter stands left of (7, 10); two selects talk up to the offer, a third accepts, a
        // fourth dismisses the map panel.
        walk(h, 7, 10);
        GameRunner.press(-3); // facing the hunter
        GameRunner.press(-5);
        GameRunner.press(-5);
        assertTrue(w.panels.elementAt(0) instanceof TaskListScreen); // the offer
        GameRunner.press(-5);
        assertEquals(1, w.questTable[4][0]);
        assertTrue(w.panels.elementAt(0) instanceof MazeScreen); // where the task is
        GameRunner.press(-5);
        assertTrue(openTab(w, 5) instanceof TaskListScreen);
        String text = render(w).text.toString();
        // The progress line must match exactly, spaces included, with 0 of 2 hides before any are
        // added.
        assertTrue(text, text.indexOf("收集兽皮") >= 0 && text.indexOf("兽皮：   0/2") >= 0);
        GameRunner.press(-7);
        h.addItem(1, 5, 2, false); // two hides picked up
        int gold = h.coinTotal;
        // The hero has not moved, so it still faces the hunter; talking again hands in the task:
        // state 3, 100 gold, both hides taken.
        GameRunner.press(-5);
        GameRunner.press(-5);
        assertEquals(3, w.questTable[4][0]);
        assertEquals(gold + 100, h.coinTotal);
        assertEquals(0, h.itemStock[h.materialOffset + 1][2]);
    }

    @Test
    public void spiritTabSummonsDismissesSpendsPointsAndFeeds() throws Exception {
        final GameContext w = GameRunner.newGame();
        final GameScreen h = w.hero;
        WorldTest.walkTo(8, 4); // the spirit keeper links the spirit, gives ten fruits and shows the spirit tab round
        GameRunner.press(-1);
        GameRunner.press(-5);
        // The tour ends when the partner round is done or the world leaves state 4.
        WorldTest.followTour(() -> h.partnerTutorial || w.state(0, 0, false) != 4);
        assertTrue(h.linked);
        assertEquals(10, h.equipStock[0][2]);
        GameRunner.frames(2); // the world puts a summoned spirit on the map in its next turn
        assertTrue("summoned in the round", h.partnerOut && w.units.contains(w.partner));
        h.gainExperience(h.expProgress[1], true); // a level-up gives the spirit points
        int points = h.partnerStatPoints;
        int str = w.partner.stats[7];
        assertTrue(points > 0);
        assertTrue(openTab(w, 6) instanceof AttributePanel);
        // First down and select dismisses the summoned spirit; the second spends one point on
        // strength, stats[7].
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertFalse(h.partnerOut);
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertEquals(points - 1, h.partnerStatPoints);
        assertEquals(str + 1, w.partner.stats[7]);
        // Four more downs reach the fruit; the two selects use one, so ten become nine and
        // strength rises by one again.
        for (int i = 0; i < 4; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        GameRunner.press(-5); // use the strength fruit
        assertEquals(9, h.equipStock[0][2]);
        assertEquals(str + 2, w.partner.stats[7]);
        GameRunner.press(-7);
        GameRunner.press(-7);
        // The world removes or places the spirit in its own turns, so frames must pass after the
        // menu closes before units is checked.
        GameRunner.frames(6);
        assertFalse(w.units.contains(w.partner));
        openTab(w, 6);
        GameRunner.press(-2);
        GameRunner.press(-5);
        GameRunner.press(-7);
        GameRunner.press(-7);
        GameRunner.frames(6);
        assertTrue(h.partnerOut);
        assertTrue(w.units.contains(w.partner));
    }

    @Test
    public void achievementTabShowsNamesStateDescriptionsAndPoints() throws Exception {
        GameContext w = GameRunner.newGame();
        w.hero.addItem(1000, 4, 0, false); // 1000 gold picked up: achievement 3
        assertTrue(openTab(w, 7) instanceof AchievementScreen);
        String text = render(w).text.toString();
        // Achievement 0 is still unmet while the points already count the gold one.
        assertTrue(text, text.indexOf("初出茅庐") >= 0 && text.indexOf("未达成") >= 0 && text.indexOf("成就点数：10") >= 0);
        for (int i = 0; i < 4; i++) {
            GameRunner.press(-2);
        }
        text = render(w).text.toString();
        // The name appears twice in a row and then its state, so the order of draw calls matters
        // here.
        assertTrue(text, text.indexOf("金币一千\n金币一千\n已达成") >= 0 && text.indexOf("累计获得1000金币") >= 0);
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertNull(menu(w));
    }

    @Test
    public void systemTabSavesExceptOnTheNamedMapsLoadsAndOpensOptionsAndHelp() throws Exception {
        GameContext w = GameRunner.newGame();
        assertTrue(openTab(w, 8) instanceof SelectMenu);
        GameRunner.press(-2);
        // Set after the cursor move and before the select, so the save check sees map 7.
        w.currentMap = 7; // one of the maps runMenuAction refuses to save on
        GameRunner.press(-5);
        assertTrue(lines(), lines().indexOf("该地图不能保存") >= 0);
        GameRunner.press(-5);
        w.currentMap = 0;
        // The first down already put the cursor on item 1; each pass selects, expects the screen,
        // returns with the right soft key to 101, then moves down one item.
        int[] screens = {103, 103, 2, 3}; // save, load, options, help
        for (int i = 0; i < screens.length; i++) {
            GameRunner.press(-5);
            assertEquals("item " + i, screens[i], GameScreen2.screenId);
            GameRunner.press(-7);
            GameRunner.waitScreen(101);
            GameRunner.press(-2);
        }
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertNull(menu(w));
    }

    @Test
    public void backToTitleAndContinue() throws Exception {
        GameContext w = GameRunner.newGame();
        openTab(w, 8);
        // Five downs reach the return-to-title item; its confirmation must appear before the
        // second select.
        for (int i = 0; i < 5; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        assertTrue(lines(), lines().indexOf("返回主菜单吗") >= 0);
        GameRunner.press(-5);
        GameRunner.waitScreen(100);
        // One right press moves the title cursor from item 0 to item 1.
        GameRunner.press(-4);
        GameRunner.press(-5); // title item 1, Continue: the load screen
        assertEquals(103, GameScreen2.screenId);
        GameRunner.press(-7);
        GameRunner.waitScreen(100);
    }
}
