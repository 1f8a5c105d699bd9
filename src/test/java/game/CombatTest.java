package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {

    /** New game, then right along the road into the town's portal and a few steps into the field (map 1). */
    private static GameContext toField() throws Exception {
        final GameContext w = GameRunner.newGame();
        // At most twelve presses, so a blocked road shows up as a waitFor timeout instead of a
        // hang.
        for (int i = 0; i < 12 && w.currentMap == 0; i++) {
            GameRunner.press(-4);
        }
        GameRunner.waitFor("the field", new GameRunner.Check() {
            public boolean ok() {
                return w.currentMap == 1 && w.state(0, 0, false) == 4;
            }
        });
        // The extra steps move the hero off the portal cell.
        for (int i = 0; i < 6; i++) {
            press(-4);
        }
        return w;
    }

    /** Presses the key once the hero is out of his knock-back (action 8) or stun (5), up to 20 frames: the game drops keys meanwhile. */
    private static void press(int key) throws Exception {
        GameScreen hero = MainMIDlet.canvas.game.hero;
        // Waits for at most 20 frames and does not wait at all with no hero or a dead one, so a
        // long stun still lets the key through.
        for (int i = 0; i < 20 && hero != null && hero.hp[0] > 0 && (hero.state[10] == 8 || hero.state[10] == 5); i++) {
            GameRunner.frames(1);
        }
        GameRunner.press(key);
    }

    /** The game's frame 2400 turns of its loop from now (two minutes at 20 frames a second), however slowly they run. */
    private static int deadline() {
        // Counted in game frames, not wall time, so a slow machine does not fail the test.
        return MainMIDlet.canvas.frameCounter + 2400;
    }

    /** Presses key until the check holds (fire also closes the revive dialog). */
    private static void pressUntil(int key, String what, GameRunner.Check check) throws Exception {
        for (int end = deadline(); !check.ok(); ) {
            assertTrue("timed out pressing until " + what, MainMIDlet.canvas.frameCounter < end);
            press(key);
        }
    }

    private static String dialogText() {
        String[] lines = DialogPanel.lines;
        // Empty rather than null when no dialog is open, so indexOf checks need no null test.
        return lines == null ? "" : String.join("", lines);
    }

    private static int aliveMonsters(GameContext w) {
        int n = 0;
        for (int i = 0; i < w.units.size(); i++) {
            Unit u = (Unit) w.units.elementAt(i);
            // Bits 4 to 9 of typeInfo give the unit kind, and 2 marks a monster: 0x25 gives (0x25
            // >> 4) & 63 = 2.
            if ((u.typeInfo >> 4 & 63) == 2 && u.visible) {
                n++;
            }
        }
        return n;
    }

    /** The arrow key that moves the hero that way: reversed while he is confused (status timer 12, a wolf's bite). */
    private static int arrow(GameScreen hero, int key) {
        // Confused: right and left swap, and down and up swap.
        return hero.statusTimers[12] <= 0 ? key : key == -4 ? -3 : key == -3 ? -4 : key == -2 ? -1 : -2;
    }

    /** Arrow n (0 up, 1 down, 2 left, 3 right), but never left near the west edge: the field's portal stands there. */
    private static int anyWay(GameScreen hero, int n) {
        // n runs 0 to 3 and maps to keys -1 to -4; a left step near the west edge is turned right
        // so the hero does not walk into the portal.
        return hero.state[0] <= 3 && n == 2 ? -4 : -1 - n;
    }

    /**
     * Walks towards the nearest monster (of unit-table row, -1 any; with fight, presses fire next to it) until the check holds.
     * Units stand anywhere in 8-pixel steps, so a hero and a monster can block each other off line (a tree beside them) with
     * neither able to hit: when nothing has changed for 100 frames, the hero steps some other way.
     */
    private static void hunt(GameContext w, int row, boolean fight, String what, GameRunner.Check check) throws Exception {
        int lastCol = -1;
        int lastRow = -1;
        String last = "";
        int changed = 0;
        for (int end = deadline(); !check.ok(); ) {
            GameScreen hero = w.hero;
            assertTrue("timed out hunting until " + what + " " + (hero == null ? "" : hero.state[0] + "," + hero.state[1] + " act " + hero.state[10] + " hp " + hero.hp[0] + " monsters " + aliveMonsters(w)), MainMIDlet.canvas.frameCounter < end);
            if (hero == null) {
                GameRunner.frames(1);
                continue;
            }
            Unit near = null;
            // 999 means no monster found; it is then left as the distance, so the hero neither
            // fires nor walks and only waits.
            int best = 999;
            for (int i = 0; i < w.units.size(); i++) {
                Unit u = (Unit) w.units.elementAt(i);
                // Distance is in cells (state 0 and 1), while the stall check below watches pixel
                // positions (stats 0 and 1).
                int d = Math.abs(u.state[0] - hero.state[0]) + Math.abs(u.state[1] - hero.state[1]);
                if ((u.typeInfo >> 4 & 63) == 2 && !u.isDisabled(true) && d < best && (row < 0 || u.dataIndex == row)) {
                    near = u;
                    best = d;
                }
            }
            int dc = near == null ? 0 : near.state[0] - hero.state[0];
            int dr = near == null ? 0 : near.state[1] - hero.state[1];
            // blocked (a tree): try the other axis
            boolean across = (Math.abs(dc) >= Math.abs(dr)) != (hero.state[0] == lastCol && hero.state[1] == lastRow);
            lastCol = hero.state[0];
            lastRow = hero.state[1];
            // Any change in either position or HP resets the 100-frame stall timer.
            String now = hero.stats[0] + "," + hero.stats[1] + "," + hero.hp[0] + (near == null ? "" : near.stats[0] + "," + near.stats[1] + "," + near.hp[0]);
            int frame = MainMIDlet.canvas.frameCounter;
            if (!now.equals(last)) {
                last = now;
                changed = frame;
            }
            if (fight && Math.abs(dc) <= 1 && Math.abs(dr) <= 1) {
                best = 1; // the attack's hit box reaches the diagonal cells too (a waiting hero steps in line with the monster)
            }
            // The stall check comes first, so even a hero stuck next to an unreachable monster
            // gets moved.
            if (hero.hp[0] > 0 && frame - changed > 100) {
                press(anyWay(hero, frame % 4));
            } else if (hero.hp[0] == 0 || best <= 1 && fight) {
                // At 0 HP, fire closes the revive dialog.
                press(-5);
            } else if (best > 1) {
                press(arrow(hero, across ? (dc > 0 ? -4 : -3) : (dr > 0 ? -2 : -1)));
            } else {
                // Next to a monster without fighting: wait for it to attack.
                GameRunner.frames(2);
            }
        }
    }

    private static int monstersHp(GameContext w) {
        int hp = 0;
        for (int i = 0; i < w.units.size(); i++) {
            Unit u = (Unit) w.units.elementAt(i);
            hp += (u.typeInfo >> 4 & 63) == 2 ? u.hp[0] : 0;
        }
        return hp;
    }

    private static Unit hurtMonster(GameContext w) {
        for (int i = 0; i < w.units.size(); i++) {
            Unit u = (Unit) w.units.elementAt(i);
            // A damage popup is required, so only a monster that was actually hit counts.
            if ((u.typeInfo >> 4 & 63) == 2 && u.hp[0] < u.hp[1] && u.damagePopups.size() > 0) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void monstersAttackAndTheHeroFightsWithFireSkillsAndTheSpirit() throws Exception {
        final GameContext w = toField();
        final GameScreen hero = w.hero;
        hunt(w, -1, false, "a monster hitting the hero", new GameRunner.Check() {
            public boolean ok() {
                return hero.hp[0] < hero.hp[1] && hero.damagePopups.size() > 0;
            }
        });
        pressUntil(-5, "the hero's hit", new GameRunner.Check() {
            public boolean ok() {
                return hurtMonster(w) != null;
            }
        });

        // skill 0 (hot-key '1') learned as SkillScreen learns it: MP cost, then cool-down
        hero.skillLevels[0][1] = 1;
        // Levels are set the way SkillScreen sets them, from packed columns 1 and 4 of skill 0's
        // row.
        hero.skillLevels[0][3] = (byte) GameScreen2.readPacked(w.screen.dataSet5, 0, 1, 0, null, false);
        hero.skillLevels[0][2] = hero.skillLevels[0][4] = (byte) GameScreen2.readPacked(w.screen.dataSet5, 0, 4, 0, null, false);
        final int mp = hero.stats[4];
        pressUntil(49, "the skill", new GameRunner.Check() {
            public boolean ok() {
                return hero.stats[4] < mp;
            }
        });
        // Column 3 of the same row is the MP cost.
        assertEquals(mp - GameScreen2.readPacked(w.screen.dataSet5, 0, 3, 0, null, false), hero.stats[4]);
        assertTrue(hero.skillCooldowns[0] > 0);
        final int left = hero.stats[4];
        GameRunner.press(49);
        // At or above is allowed because a level-up or a revive may refill MP.
        assertTrue("no second cast while cooling down", hero.stats[4] >= left); // more: a level-up or a revive refills it

        // the spirit, summoned with a learned spirit skill, hurts a monster near the hero; its skill hurts neither it nor the hero
        hero.skillLevels[9][1] = 1;
        hero.invincibleTicks = 30000; // the monsters leave the hero alone
        // Waits until no effect of the hero is live, so any HP the monsters lose next comes from
        // the spirit.
        GameRunner.waitFor("the hero's effects over", () -> {
            for (int i = 0; i < w.battle.activeEffects.size(); i++) {
                if (((Effect) w.battle.activeEffects.elementAt(i)).state[3] >= 0) {
                    return false;
                }
            }
            return true;
        });
        final int hp = monstersHp(w);
        final int heroHp = hero.hp[0];
        hero.partnerOut = true;
        GameRunner.waitFor("a monster hurt by the spirit's skill", () -> monstersHp(w) < hp);
        assertEquals(w.partner.hp[1], w.partner.hp[0]);
        assertEquals(heroHp, hero.hp[0]);
    }

    @Test
    public void aKillDropsLootTheHeroPicksUpAndExperienceLevelsHimUp() throws Exception {
        final GameContext w = toField();
        final GameScreen hero = w.hero;
        final int monsters = aliveMonsters(w);
        hunt(w, -1, true, "a kill that leaves drops", new GameRunner.Check() {
            public boolean ok() {
                return aliveMonsters(w) < monsters && w.battle.drops.size() > 0;
            }
        });
        assertTrue(hero.expProgress[0] > 0);
        short[] drop = (short[]) w.battle.drops.elementAt(0);
        short[] cell = w.pixelToTile(drop[1], drop[2], null, true);
        int gold = hero.coinTotal;
        // A copy made before the walk, so gold from other drops picked up on the way can be added
        // to the expected total.
        java.util.Vector ground = (java.util.Vector) w.battle.drops.clone();
        java.util.Random any = new java.util.Random();
        for (int end = deadline(), closest = 9999, stuck = 0; w.battle.drops.contains(drop); ) {
            assertTrue("timed out walking to the drop at " + drop[1] + "," + drop[2] + ": hero at " + hero.stats[0] + "," + hero.stats[1] + " act " + hero.state[10] + " hp " + hero.hp[0] + " " + dialogText(), MainMIDlet.canvas.frameCounter < end);
            int dx = drop[1] - hero.stats[0];
            int dy = drop[2] - hero.stats[1];
            // no nearer for two presses (a monster, a tree in the way): the other axis for two, then any way for eight
            boolean across = (Math.abs(dx) >= Math.abs(dy)) != (stuck >= 2);
            press(hero.hp[0] == 0 ? -5 : stuck >= 4 ? anyWay(hero, any.nextInt(4)) : arrow(hero, across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1)));
            int distance = Math.abs(drop[1] - hero.stats[0]) + Math.abs(drop[2] - hero.stats[1]);
            // The counter runs 0 to 1 on the main axis, 2 to 3 on the other axis, then random
            // steps; it restarts on any progress or after 12.
            stuck = distance < closest || stuck >= 12 ? 0 : stuck + 1;
            closest = stuck == 0 ? distance : closest;
        }
        assertFalse("picked up the drop at " + cell[0] + "," + cell[1] + " (hero " + hero.state[0] + "," + hero.state[1] + ")",
                w.battle.drops.contains(drop));
        for (int i = 0; i < ground.size(); i++) { // the gold of the other drops walked over on the way
            short[] other = (short[]) ground.elementAt(i);
            // other != drop compares references; a drop of kind 4 adds its field 0 as gold.
            gold += other != drop && other[3] == 4 && !w.battle.drops.contains(other) ? other[0] : 0;
        }
        GameRunner.waitFor("the pick-up messages shown in turn and gone", () -> hero.messageQueue.size() == 0);
        if (drop[3] == 4) {
            assertEquals(gold + drop[0], hero.coinTotal);
        } else {
            assertTrue(drop[3] != 6 || hero.itemStock[drop[0]][2] > 0);
        }

        final short points = hero.statPoints;
        hunt(w, -1, true, "level 2", new GameRunner.Check() {
            public boolean ok() {
                return hero.stats[25] == 2;
            }
        });
        // Each level grants the points in packed column 43 of dataSet7 and one talent point.
        assertEquals(points + GameScreen2.readPacked(w.screen.dataSet7, 0, 43, 0, null, false), hero.statPoints);
        assertEquals(1, hero.talentPoints);
    }

    @Test
    public void deathOffersTheFreeReviveAndThePaidOneIsRefused() throws Exception {
        final GameContext w = toField();
        final GameScreen hero = w.hero;
        hero.hp[0] = 10; // a worn-out hero: the monsters finish him quickly
        hunt(w, -1, false, "the hero's death", () -> hero.hp[0] == 0);
        GameRunner.Check revive = () -> hero.hp[0] == 0 && dialogText().indexOf("免费送你原地复活") >= 0;
        GameRunner.waitFor("the free revive dialog", revive);
        GameRunner.press(-5);
        assertEquals(hero.hp[1], hero.hp[0]);
        assertEquals(101, GameScreen2.screenId);

        // hit to 0 HP (as Effect does) while he walks a tapped path along the road: he dies all the same
        int col = hero.state[0] < 10 ? hero.state[0] + 6 : hero.state[0] - 6;
        GameRunner.touch((col << 4) + 8 + w.view[6], (8 << 4) + 8 + w.view[7]);
        assertTrue(hero.waypoints.size() > 0);
        hero.hp[0] = 0;
        hero.state[42] = 0;
        hero.setAction(hero.state[9], hero.state[9], 8);
        GameRunner.waitFor("the free revive dialog on a walk", revive);
        GameRunner.press(-5);
        assertEquals(hero.hp[1], hero.hp[0]);

        // an activated game without revives left: the paid revive goes through the purchase gate, which refuses
        w.screen.scratchB[6] = 1;
        try {
            hero.hp[0] = 10;
            hunt(w, -1, false, "the game over", new GameRunner.Check() {
                public boolean ok() {
                    return GameScreen2.screenId == 100;
                }
            });
        } finally {
            // Reset in finally so a failed hunt does not leave the flag set for later tests on the
            // same canvas.
            w.screen.scratchB[6] = 0;
        }
        assertEquals(0, w.screen.stateFlag);
        assertTrue(hero.coinTotal < 10000);
    }

    /** Presses the arrow; true if the hero then faces that way (false too when a hit turned him meanwhile). */
    private static boolean faces(GameScreen hero, int key, int facing) throws Exception {
        press(key);
        return hero.state[9] == facing;
    }

    @Test
    public void aHitTakesTheComputedDamageAndConfusionReversesTheArrowsForAWhile() throws Exception {
        // confusion, as a wolf's bite sets it (status timer 12): arrows reversed (facing 1 right, 3 left) until it runs out
        final GameScreen town = GameRunner.newGame().hero;
        town.statusTimers[12] = 40;
        assertTrue("arrows reversed while confused", faces(town, -3, 1) && faces(town, -4, 3));
        GameRunner.waitFor("the confusion wearing off", () -> town.statusTimers[12] == 0);
        assertTrue("arrows normal again", faces(town, -3, 3) && faces(town, -4, 1));

        final GameContext w = toField();
        final GameScreen hero = w.hero;
        final int full = hero.hp[0];
        hunt(w, -1, false, "a monster hitting the hero", () -> hero.hp[0] < full && hero.hp[0] > 0);
        final int before = hero.hp[0]; // next to the monster now: watch its next hit closely
        // Popups are int arrays, so contains matches by reference and only the new hits are added
        // up.
        java.util.Vector old = (java.util.Vector) hero.damagePopups.clone();
        GameRunner.waitFor("the next hit", () -> hero.hp[0] < before);
        int shown = 0; // one attack may hit more than once in a tick: each hit shows its own number
        for (int i = 0; i < hero.damagePopups.size(); i++) {
            shown += old.contains(hero.damagePopups.elementAt(i)) ? 0 : ((int[]) hero.damagePopups.elementAt(i))[0];
        }
        assertEquals("hp less the damage shown", before - shown, hero.hp[0]);
        // hp[2] must equal the damage shown by the last popup.
        assertEquals("the last damage shown", hero.hp[2], ((int[]) hero.damagePopups.lastElement())[0]);
    }
}
