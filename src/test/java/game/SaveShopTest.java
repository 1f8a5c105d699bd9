package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.SmsBilling;

public class SaveShopTest {
    /** Walks the hero to (col, row), rows first, one key press a step. */
    private static void walkTo(GameContext w, int col, int row) throws Exception {
        // Rows first, then columns, at most 20 presses each; a blocked path fails at the asserts
        // below.
        for (int i = 0; i < 20 && w.hero.state[1] != row; i++) {
            GameRunner.press(w.hero.state[1] < row ? -2 : -1);
        }
        for (int i = 0; i < 20 && w.hero.state[0] != col; i++) {
            GameRunner.press(w.hero.state[0] < col ? -4 : -3);
        }
        assertEquals(col, w.hero.state[0]);
        assertEquals(row, w.hero.state[1]);
    }

    /** Stands at (col, row) below an NPC, faces it, talks through its lines and waits for the scene 'scene'. */
    private static void talkUp(final GameContext w, int col, int row, final int scene) throws Exception {
        walkTo(w, col, row);
        GameRunner.press(-1);
        GameRunner.press(-5);
        // Fire through the lines while the dialog state 18 lasts, at most six presses.
        for (int i = 0; i < 6 && w.state(0, 0, false) == 18; i++) {
            GameRunner.press(-5);
        }
        GameRunner.waitFor("scene " + scene, new GameRunner.Check() {
            public boolean ok() {
                return w.state(0, 0, false) == scene;
            }
        });
    }

    @Test
    public void savedGameLoadsBackFromTheTitle() throws Exception {
        GameContext w = GameRunner.newGame();
        GameRunner.press(-4);
        GameRunner.press(-6); // tabs
        GameRunner.press(-3); // tab 8, system
        GameRunner.press(-5);
        GameRunner.press(-5); // save
        GameRunner.waitScreen(103);
        GameRunner.press(-2); // slot 2
        GameRunner.press(-5);
        GameRunner.press(-5);
        GameRunner.waitScreen(101);
        GameRunner.press(-7);
        GameRunner.press(-7);
        GameScreen hero = w.hero;
        // Snapshot after the menus close, matching what was saved; the changes below must be
        // undone by the load.
        int col = hero.state[0], row = hero.state[1], coins = hero.coinTotal, potions = hero.itemStock[0][2];
        // A copy, so the changes at stats[25] can't reach the expected values.
        short[] stats = (short[]) hero.stats.clone();
        byte flag = w.mapStates[0][3];
        GameRunner.press(-2);
        hero.coinTotal += 500;
        hero.itemStock[0][2] += 3;
        hero.stats[25] = 9;
        w.mapStates[0][3] = 3;

        GameRunner.toTitle();
        GameRunner.press(-4); // Continue
        GameRunner.press(-5);
        GameRunner.waitScreen(103);
        GameRunner.press(-2);
        GameRunner.press(-5);
        GameRunner.press(-5);
        GameRunner.waitScreen(101);
        // Loading may replace the game object, so it is read again from the canvas.
        w = MainMIDlet.canvas.game;
        assertEquals(0, w.currentMap);
        assertEquals(col, w.hero.state[0]);
        assertEquals(row, w.hero.state[1]);
        assertArrayEquals(stats, w.hero.stats);
        assertEquals(coins, w.hero.coinTotal);
        assertEquals(potions, w.hero.itemStock[0][2]);
        assertEquals(flag, w.mapStates[0][3]);
        assertTrue(w.units.contains(w.hero));
    }

    @Test
    public void npcShopBuysWithQuantitySellsAndListsRecipes() throws Exception {
        GameContext w = GameRunner.newGame();
        w.hero.coinTotal = 1000;
        talkUp(w, 14, 4, 16); // the merchant
        GameRunner.press(-5); // buy
        GameRunner.press(-5); // 木剑, 50
        GameRunner.press(-5);
        // 1000 - 50 = 950.
        assertEquals(950, w.hero.coinTotal);
        assertEquals(1, w.hero.itemList.size());
        for (int i = 0; i < 4; i++) {
            GameRunner.press(-4);
        }
        int potions = w.hero.itemStock[0][2];
        GameRunner.press(-5); // 小生命药水, 10: quantity popup
        // Two right presses raise the quantity from 1 to 3.
        GameRunner.press(-4);
        GameRunner.press(-4);
        GameRunner.press(-5); // 3
        GameRunner.press(-5);
        assertEquals(potions + 3, w.hero.itemStock[0][2]);
        // 950 - 3 * 10 = 920.
        assertEquals(920, w.hero.coinTotal);
        GameRunner.press(-7);
        GameRunner.press(-2);
        GameRunner.press(-5); // sell
        GameRunner.press(-5); // the sword, for a tenth of its price
        GameRunner.press(-5);
        // A tenth of 50 is 5: 920 + 5 = 925.
        assertEquals(925, w.hero.coinTotal);
        assertEquals(0, w.hero.itemList.size());
        GameRunner.press(-7);
        GameRunner.press(-7);
        talkUp(w, 17, 4, 16); // the smith
        GameRunner.press(-5); // recipes
        assertEquals(4, ItemMenu.subMode);
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void mallOpensThroughTheScriptAndGivesGoldOnlyWhenPaid() throws Exception {
        final GameContext w = GameRunner.newGame();
        final GameScreen2 c = MainMIDlet.canvas;
        GameRunner.press(-7);
        assertEquals("游戏商城尚未开放。", DialogPanel.lines[0]);
        GameRunner.press(-5);
        assertEquals(4, w.state(0, 0, false));
        talkUp(w, 3, 4, 4); // the chief opens the mall
        GameRunner.waitFor("the mall open", new GameRunner.Check() {
            public boolean ok() {
                // The script sets hasShop; also waits for the walking state so the next key
                // reaches the mall.
                return c.hasShop && w.state(0, 0, false) == 4;
            }
        });
        GameRunner.press(-7);
        assertEquals(15, w.state(0, 0, false));
        GameRunner.press(-2); // 30000 gold
        int coins = w.hero.coinTotal;
        GameRunner.press(-5);
        GameRunner.press(-5);
        // Unpaid, the gold stays as it was.
        assertEquals(coins, w.hero.coinTotal);
        // Reset in the finally, so later tests always run unpaid.
        SmsBilling.setPaid(true);
        try {
            GameRunner.press(-5);
            GameRunner.press(-5);
        } finally {
            SmsBilling.setPaid(false);
        }
        assertEquals(coins + 30000, w.hero.coinTotal);
        GameRunner.press(-7);
        // A new game closes the mall again.
        GameRunner.newGame(); // a new game starts with the mall closed
        GameRunner.press(-7);
        assertEquals("游戏商城尚未开放。", DialogPanel.lines[0]);
        GameRunner.press(-5);
    }

    /** Faces the way of key, talks, and reads the dialogs with fire until the walking scene is back; the dialogs seen. */
    private static String talk(GameContext w, int key) throws Exception {
        GameRunner.press(key);
        GameRunner.press(-5);
        StringBuffer seen = new StringBuffer();
        // At most eight fire presses; the assert fails if the walking scene isn't back by then.
        for (int i = 0; i < 8 && w.state(0, 0, false) != 4; i++) {
            seen.append(DialogPanel.lines == null ? "" : String.join("", DialogPanel.lines)).append('|');
            GameRunner.press(-5);
        }
        assertEquals(4, w.state(0, 0, false));
        return seen.toString();
    }

    @Test
    public void purchaseGateRefusesEveryPaidFeatureUnlessTheStandInIsPaid() throws Exception {
        final GameContext w = GameRunner.newGame();
        assertEquals(0, MainMIDlet.canvas.scratchB[6]); // the start did not activate the full version
        int gold = w.hero.coinTotal;
        walkTo(w, 18, 11); // the town's chest, below: locked, feature 10 refused
        assertTrue(talk(w, -2).contains("购买未完成"));
        assertEquals(gold, w.hero.coinTotal);
        assertEquals(1, w.groupState(-1, 9, 0, false));
        walkTo(w, 17, 11);
        walkTo(w, 17, 8);
        for (int i = 0; i < 12 && w.currentMap == 0; i++) {
            GameRunner.press(-4);
        }
        GameRunner.waitFor("the field", () -> w.currentMap == 1 && !w.loading && w.state(0, 0, false) == 4);
        for (int i = 0; i < w.units.size(); i++) { // the field's monsters go: none stands in the hero's way
            Unit u = (Unit) w.units.elementAt(i);
            // Bits 4-9 of typeInfo: 0x25 gives 2.
            if ((u.typeInfo >> 4 & 63) == 2) {
                u.visible = false;
                u.state[7] = -1;
            }
        }
        WorldTest.walkTo(1, 13); // the field's chest, below: "宝箱已锁", feature 5 refused (walks by touch: the hero stops at tiles' centres)
        assertTrue(talk(w, -2).contains("购买未完成"));
        assertEquals(0, w.hero.itemStock[11][2]);
        WorldTest.walkTo(8, 8);
        WorldTest.walkTo(14, 8);
        WorldTest.walkTo(19, 8); // the guard in the wall's gap: the activation gate refuses, the way east stays closed
        String said = talk(w, -4);
        assertTrue(said, said.contains("激活游戏后才能通过") && said.contains("购买未完成"));
        assertEquals(19, w.hero.state[0]);
        assertEquals(0, MainMIDlet.canvas.scratchB[6]);
        // Every feature 0..10 is refused while unpaid.
        for (int feature = 0; feature <= 10; feature++) {
            assertFalse(new MainCanvas(feature).purchase(new PaymentCallback()));
        }
        SmsBilling.setPaid(true);
        try {
            assertTrue(new MainCanvas(0).purchase(new PaymentCallback()));
        } finally {
            SmsBilling.setPaid(false);
        }
    }
}
