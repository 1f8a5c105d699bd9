package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Jobs 15-18: the menu tabs Stats, Items, Skills and Crafting, driven by keys. */
public class MenuTabsTest {

    /**
     * Each key gets press's full hold and settle time before the next.
     */
    private static void keys(int... codes) throws Exception {
        for (int k : codes) {
            GameRunner.press(k);
        }
    }

    /** The left soft key opens tab 0, right moves on tab by tab. */
    private static ItemMenu openTab(GameContext w, int tab) throws Exception {
        // The state is 6 + tab: tab 3 gives 9.
        GameRunner.press(-6);
        for (int i = 0; i < tab; i++) {
            GameRunner.press(-4);
        }
        assertEquals(6 + tab, w.state(0, 0, false));
        return menu(w);
    }

    private static ItemMenu menu(GameContext w) throws Exception {
        // The field is private, so it is read by reflection.
        Field f = GameContext.class.getDeclaredField("menu");
        f.setAccessible(true);
        return (ItemMenu) f.get(w);
    }

    @Test
    public void statsTabSpendsAFreePointOnAStat() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.statPoints += 1; // as script op 7/1 gives free points
        int con = hero.stats[9];
        int maxHp = hero.hp[1];
        openTab(w, 0);
        keys(-2, -2, -2, -5); // into the stats, down to CON, spend
        assertEquals(0, hero.statPoints);
        assertEquals(con + 1, hero.stats[9]);
        // One CON point adds 5 to max HP here.
        assertEquals(maxHp + 5, hero.hp[1]);
        keys(-7, -7);
        // The first right soft key leaves the stat list, the second the tab, back to walking state
        // 4.
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void itemsTabEquipsRefinesSocketsEnchantsDescribesUsesAndDiscards() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.addItem(1, 0, 1, false); // 铁剑, one socket
        hero.addItem(9, 6, 1, false); // 红宝石
        hero.addItem(10, 6, 1, false); // 火焰卷轴
        hero.addItem(11, 6, 1, false); // 精炼石
        hero.addItem(12, 6, 1, false); // 福袋
        // Thirty below max, so the potion used later makes a visible change back to max.
        hero.hp[0] = (short) (hero.hp[1] - 30);
        int atk = hero.stats[23];
        final ItemMenu m = openTab(w, 1);

        keys(-2, -2, -5, -5, -5); // weapon list, the sword, 装备, dismiss the message
        assertEquals(2, hero.itemTable[0][0]);
        assertEquals(atk + 20, hero.stats[23]);
        assertEquals(0, hero.itemList.size());

        keys(-1, -5, -5, -5, -5); // the worn weapon, 精炼, the stone, dismiss
        assertEquals(1, hero.itemTable[0][8]);
        // The stone adds 3 attack on top of the sword's 20.
        assertEquals(atk + 20 + 3, hero.stats[23]);
        assertEquals(0, hero.itemStock[11][2]);

        int str = hero.stats[7];
        keys(-5, -2, -5, -5, -5); // 镶嵌, socket 1, the gem
        assertEquals(1, hero.itemTable[0][5]);
        assertEquals(str + 2, hero.stats[7]);
        assertEquals(0, hero.itemStock[9][2]);

        keys(-5, -2, -2, -5, -5, -5); // 附魔, the scroll
        assertEquals(1, hero.itemTable[0][4]);
        assertEquals(0, hero.itemStock[10][2]);

        keys(-5, -2, -2, -2, -5); // 说明
        assertEquals(2, m.actionState);
        // Polled rather than read once, so details filled in on a later turn still pass.
        GameRunner.waitFor("the details", new GameRunner.Check() {
            public boolean ok() {
                try {
                    Field f = ForgeScreen.class.getDeclaredField("textLines");
                    f.setAccessible(true);
                    String text = java.util.Arrays.toString((String[]) f.get(m));
                    return text.contains("伤害+10%") && text.contains("力量+2") && text.contains("精炼:+3攻击");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        keys(-7, -3, -2, -5, -5); // the item slot, the HP potion, 使用
        assertEquals(hero.hp[1], hero.hp[0]);
        assertEquals(9, hero.itemStock[0][2]);

        keys(-4, -5, -2, -2, -5, -5); // the MP potions, 丢弃, yes
        assertEquals(0, hero.itemStock[4][2]);

        // the lucky bag, opened with the bag full: a reward that doesn't fit is neither given nor named
        Field rand = GameContext.class.getDeclaredField("rand");
        rand.setAccessible(true);
        Object chance = rand.get(w);
        // Only nextInt() is overridden; the original generator goes back in the finally, whatever
        // the keys do.
        rand.set(w, new java.util.Random() {
            public int nextInt() {
                return 0; // every reward comes out, the first of each list, the least gold
            }
        });
        // Count equals capacity: the bag is full, so an item reward can't fit.
        hero.bagCapacity = hero.bagCount;
        try {
            keys(-5, -5); // the bag, 使用
        } finally {
            rand.set(w, chance);
        }
        String text = String.join("", DialogPanel.lines);
        // Gold and the potion still come and are named; the ore neither lands in stock nor shows
        // in the message.
        assertTrue(text, text.startsWith("恭喜你获得了金钱80,小生命药水 X1"));
        assertFalse(text, text.contains("铁矿石"));
        assertEquals(0, hero.itemStock[hero.materialOffset][2]);
        keys(-5);
        keys(-7, -7);
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void skillsTabRaisesASkillAndSetsAHotKey() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.talentPoints += 1; // as script op 7/2 gives a skill point
        openTab(w, 2);
        keys(-2, -5, -5); // skill 0, 加点
        assertEquals(1, hero.skillLevels[0][1]);
        assertEquals(0, hero.talentPoints);
        keys(-5, -2, -5, -4, -5); // 快捷, second hot-key slot
        // The skill goes to slot 1 and slot 0 is left at -1.
        assertEquals(0, hero.slots[1]);
        assertEquals(-1, hero.slots[0]);
        keys(-7, -7);
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void craftingTabCraftsFromARecipe() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.addItem(0, 5, 2, false); // 铁矿石 x2
        hero.addItem(1, 5, 1, false); // 兽皮
        openTab(w, 3);
        keys(-2, -2, -5, -5); // weapon recipes, 铁剑, 合成
        assertEquals(0, hero.itemStock[hero.materialOffset][2]);
        assertEquals(0, hero.itemStock[hero.materialOffset + 1][2]);
        assertEquals(1, hero.itemList.size());
        assertEquals(1, ((short[]) hero.itemList.elementAt(0))[0]);
        keys(-5, -7, -7);
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void tabsWrapAroundAndTheRightSoftKeyClosesThem() throws Exception {
        GameContext w = GameRunner.newGame();
        openTab(w, 0);
        GameRunner.press(-3);
        // Left from tab 0 wraps round to tab 8, state 14.
        assertEquals(14, w.state(0, 0, false));
        assertEquals("the new tab draws with its own layout at once", 8, ItemMenu.activeMenu);
        GameRunner.press(-4);
        assertEquals(6, w.state(0, 0, false));
        assertEquals(0, ItemMenu.activeMenu);
        GameRunner.press(-7);
        assertEquals(4, w.state(0, 0, false));
        // Closing the tabs drops the menu reference as well.
        assertNull(menu(w));
    }

    @Test
    public void aSkillNeedsItsPrerequisiteAndRoomBelowItsMaxLevel() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.talentPoints += 1;
        openTab(w, 2);
        keys(-2, -2, -5, -5, -5); // skill 4 needs skill 0 at level 1: refused
        assertEquals(0, hero.skillLevels[4][1]);
        assertEquals(1, hero.talentPoints);
        // Level 5 is taken here as skill 0's max; it also meets skill 4's prerequisite.
        hero.skillLevels[0][1] = 5;
        // Up moves the cursor back from skill 4 to skill 0.
        keys(-1, -5, -5, -5); // skill 0 at its max level: refused
        assertEquals(5, hero.skillLevels[0][1]);
        assertEquals(1, hero.talentPoints);
        keys(-2, -5, -5); // skill 4 now
        assertEquals(1, hero.skillLevels[4][1]);
        assertEquals(0, hero.talentPoints);
        keys(-7, -7);
        assertEquals(4, w.state(0, 0, false));
    }

    @Test
    public void craftingWithoutAllIngredientsConsumesNothing() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        hero.addItem(0, 5, 1, false); // one 铁矿石 of two
        hero.addItem(1, 5, 1, false);
        openTab(w, 3);
        keys(-2, -2, -5, -5, -5, -5); // 合成: "not enough", then the paid craft, which the purchase gate refuses
        // Both stocks are unchanged and no item is made.
        assertEquals(1, hero.itemStock[hero.materialOffset][2]);
        assertEquals(1, hero.itemStock[hero.materialOffset + 1][2]);
        assertEquals(0, hero.itemList.size());
        keys(-7, -7);
        assertEquals(4, w.state(0, 0, false));
    }
}
