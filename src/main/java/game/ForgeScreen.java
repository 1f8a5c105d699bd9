/*
 * Runs the forge screen of the item menu. paint draws the hero's stat column with preview deltas,
 * nine equipment slots, a paged six-by-three bag grid, and a name box with an auto-scrolling
 * description, then one overlay chosen by actionState; handleKey moves through three nested
 * levels. menuCategory 0 is the tab level and 1 the item view. Inside the item view, subMode picks
 * the slot row (0) or the bag grid (1), and actionState picks browsing (0), the action popup (1),
 * details (2), sockets (3), the enchant slot (4) or the gem, scroll and stone pickers (5–7). A
 * confirmed action edits either the hero's equipped tables or the selected bag row together with
 * its copy in hero.itemList, consumes one material through removeItem by its recorded bag index,
 * and reloads the list with loadEntries. Every handled key zeroes the ten preview delta fields
 * (hpChange through luckChange), and listTop, scrollOffset and pageIndex are cursors shared
 * between views, reset on most view changes.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ForgeScreen extends ItemMenu {
   /**
    * Pixel offset subtracted from each description line's y in paint. The auto-scroll step
    * advances it, and handleKey resets it to 0 whenever the cursor or view changes.
    */
   private short descScroll = 0;
   /**
    * Frame counter for the description auto-scroll. It grows by 7 per paint, scrolling happens
    * only while it is above one line height, and it restarts at 0 once past eight line heights,
    * which puts a pause between steps.
    */
   private short scrollTick = 0;
   /**
    * First visible index, shared by the detail text list (actionState 2) and the gem, scroll and
    * stone pickers (5–7). Each entry into those views sets it back to 0.
    */
   private int listTop;
   /**
    * Wrapped description lines from the latest paint. handleKey reads its length to bound detail
    * scrolling, so it holds whatever the last frame produced.
    */
   private String[] textLines = new String[]{""};
   /**
    * Inner padding in pixels for the popup windows. The detail view subtracts it twice, so 144 -
    * 10 = 134 is the usable text height that handleKey also hard-codes.
    */
   private byte margin = 5;
   /**
    * Refine success threshold out of 10000, indexed by the item's current refine level 0–8.
    * refineItem succeeds when random(10000) is below it, so level 3 gives 5000. Level 9 is never
    * looked up because the refine action refuses at that level.
    */
   private short[] successRates = new short[]{10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

   /**
    * Sets a 6-column, 3-row grid of 16-pixel cells, so one page holds 18 bag entries. entryCount
    * starts at that size until paddedCount replaces it.
    */
   public ForgeScreen(GameContext game) {
      super(game);
      this.screen = game.screen;
      this.gridSize[2] = 16;
      this.gridSize[1] = 3;
      this.gridSize[0] = 6;
      this.entryCount = (short)(this.gridSize[0] * this.gridSize[1]);
   }

   /**
    * Draws the whole forge view each frame in a fixed order: panels, the stat column, the slot
    * row, the current bag page, the name and description box, at most one overlay for the current
    * actionState, then the corner arrows. Besides drawing, it writes state: it caps current HP and
    * MP, rewraps textLines, advances the auto-scroll, publishes popup geometry to screen and
    * clears host.redrawMask.
    */
   final void paint(Graphics g) {
      this.drawMenuFrame(g, activeMenu, 0);
      // Cursor marker position, left at -1 until a slot or cell under the cursor is found. Later
      // sections overwrite it, and each marker is drawn only when both coordinates were set.
      int markX = -1;
      int markY = -1;
      // Anchors 2 and 3 give the top-left and bottom of the first panel, whose width mirrors the
      // left inset on the right side (screenWidth - 2*x). Anchors 4 and 5 do the same for the
      // second panel.
      short[] rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2);
      short boxx = rect[0];
      short boxy = rect[1];
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 3);
      this.screen.drawWindow(g, boxx, boxy, GameScreen2.screenWidth - (boxx << 1), rect[1] - boxy, 16771517, 24, 24, 1, 8, 3);
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 4);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 5);
      this.screen.drawWindow(g, boxx, boxy, GameScreen2.screenWidth - (boxx << 1), rect[1] - boxy, 16771517, 24, 24, 1, 8, 3);
      this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 6);
      this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 7);
      // For a bag entry whose category field [3] is below 9, recalcStats runs on that entry every
      // frame before the stat readouts are drawn. The guard also keeps cursorY inside menuItems.
      if (subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
         if (this.menuItems[this.cursorY][3] < 9) {
            this.recalcStats(this.menuItems[this.cursorY]);
         }
      }

      // Every stat readout follows one pattern: an icon at an anchor, then the number 25 pixels to
      // its right. A positive preview delta uses style 17, a negative one style 18, both suffixed
      // with "@", and with no delta the plain value is drawn in style 14.
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 24);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 2, (short[])null);
      // Current HP (hp[0]) is clamped to its maximum (hp[1]) here, so painting also repairs an
      // over-full value. The readout itself shows only the maximum plus the delta.
      if (this.host.hero.hp[0] > this.host.hero.hp[1]) {
         this.host.hero.hp[0] = this.host.hero.hp[1];
      }

      if (this.hpChange > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + this.hpChange + "@", 17, true);
      } else if (this.hpChange < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + this.hpChange + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + "", 14, true);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 25);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 3, (short[])null);
      // Same clamp for the second resource: stats[4] is the current value and stats[6] its
      // maximum, which inlayGem changes by five per gem point.
      if (this.host.hero.stats[4] > this.host.hero.stats[6]) {
         this.host.hero.stats[4] = this.host.hero.stats[6];
      }

      if (this.mpChange > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + this.mpChange + "@", 17, true);
      } else if (this.mpChange < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + this.mpChange + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + "", 14, true);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 22);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 8, (short[])null);
      // Attack is stats[23] plus twice stats[7]. When the partner is out, it also adds the
      // partner's stats[10] + 2*stats[7] scaled by skillLevels[15][1] tenths. Example: 40 + 2*10 =
      // 60, and a partner total of 20 + 2*5 = 30 at skill level 3 adds 30*3/10 = 9, showing 69.
      if (this.attackChange > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + this.attackChange + (this.host.hero.partnerOut ? (this.host.partner.stats[10] + (this.host.partner.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 17, true);
      } else if (this.attackChange < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + this.attackChange + (this.host.hero.partnerOut ? (this.host.partner.stats[10] + (this.host.partner.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + (this.host.hero.partnerOut ? (this.host.partner.stats[10] + (this.host.partner.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "", 14, true);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 23);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 9, (short[])null);
      // Defense sums stats[12], [8] and [9] plus the delta, then scales by 100 + 5 per
      // skillLevels[10][1] level + 5 when hasted, divided by 100. The partner share is added in
      // skillLevels[15][1] tenths. Example: a sum of 50 at level 2 while hasted gives 50*115/100 =
      // 57.
      if (this.defenseChange > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9] + this.defenseChange) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.partnerOut ? (this.host.partner.stats[12] + this.host.partner.stats[8] + this.host.partner.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 17, true);
      } else if (this.defenseChange < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9] + this.defenseChange) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.partnerOut ? (this.host.partner.stats[12] + this.host.partner.stats[8] + this.host.partner.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9]) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.partnerOut ? (this.host.partner.stats[12] + this.host.partner.stats[8] + this.host.partner.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "", 14, true);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 28);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 11, (short[])null);
      int enchantBonus = 0;
      // Percentage stats can gain a bonus from the weapon slot's enchant. itemTable[0][4] holds an
      // enchant id, and its dataSet1 row (id + enchantRowBase - 1) supplies one column per stat,
      // column 9 for this readout. The bonus stays 0 when there is no enchant or the value is not
      // positive.
      if (this.host.hero.itemTable[0][4] > 0 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 9, 0, (String[])null, false) > 0) {
         enchantBonus = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 9, 0, (String[])null, false);
      }

      if (this.dodgeChange > 0) {
         // The sum is cast to short before its digit count is tested. A placeholder of one, two or
         // three "$" plus "%" is drawn in the neutral style first, then the value with "$@" in the
         // delta style at the same spot. Example: 12/100 is 0 and 12/10 is 1, so "$$%" is chosen.
         short value = (short)(this.host.hero.statusTimers[1] + this.host.hero.stats[8] / 28 + this.dodgeChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.dodgeChange < 0) {
         short value = (short)(this.host.hero.statusTimers[1] + this.host.hero.stats[8] / 28 + this.dodgeChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         // With no delta, the terms are added as ints before "%" is appended, because Java
         // evaluates + left to right and only the last operand is a string.
         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[1] + enchantBonus + this.host.hero.stats[8] / 28 + "%", false, (short[])null, 14, 5);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 27);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 16, (short[])null);
      // This readout is fixed text, not computed from hero state.
      this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "85%", false, (short[])null, 14, 5);
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 26);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 10, (short[])null);
      enchantBonus = 0;
      // The enchant bonus is reread before each percentage stat from that stat's own column: 6
      // here, then 7, 5 and 8 for the readouts that follow.
      if (this.host.hero.itemTable[0][4] > 0 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 6, 0, (String[])null, false) > 0) {
         enchantBonus = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 6, 0, (String[])null, false);
      }

      if (this.critChange > 0) {
         // Crit adds baseCrit, stats[8]/28, stats[24]/14, statusTimers[0], the enchant bonus, the
         // delta and skillLevels[9][1], plus the partner's matching terms in skillLevels[15][1]
         // tenths. Example: 5 + 56/28 + 28/14 + 1 = 10 before any partner share.
         short value = (short)(this.host.hero.baseCrit + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + enchantBonus + this.critChange + this.host.hero.skillLevels[9][1] + (this.host.hero.partnerOut ? (this.host.partner.baseCrit + this.host.partner.stats[8] / 28 + this.host.partner.stats[24] / 14 + this.host.partner.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0));
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.critChange < 0) {
         short value = (short)(this.host.hero.baseCrit + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + enchantBonus + this.critChange + this.host.hero.skillLevels[9][1] + (this.host.hero.partnerOut ? (this.host.partner.baseCrit + this.host.partner.stats[8] / 28 + this.host.partner.stats[24] / 14 + this.host.partner.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0));
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         // The neutral crit branch draws through drawLabel, unlike the other percentage readouts,
         // which use drawText.
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.baseCrit + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + enchantBonus + this.host.hero.skillLevels[9][1] + (this.host.hero.partnerOut ? (this.host.partner.baseCrit + this.host.partner.stats[8] / 28 + this.host.partner.stats[24] / 14 + this.host.partner.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "%", 14, true);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 30);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 15, (short[])null);
      enchantBonus = 0;
      if (this.host.hero.itemTable[0][4] > 0 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 7, 0, (String[])null, false) > 0) {
         enchantBonus = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 7, 0, (String[])null, false);
      }

      if (this.resistChange > 0) {
         // Resist is statusTimers[4] plus enchant column 7. inlayGem changes the same
         // statusTimers[4] by gem column 8.
         short value = (short)(this.host.hero.statusTimers[4] + this.resistChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.resistChange < 0) {
         short value = (short)(this.host.hero.statusTimers[4] + this.resistChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[4] + enchantBonus + "%", false, (short[])null, 14, 5);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 31);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 17, (short[])null);
      if (this.pierceChange > 0) {
         // Pierce has no enchant or skill term: it is only statusTimers[2] plus the delta.
         short value = (short)(this.host.hero.statusTimers[2] + this.pierceChange);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.pierceChange < 0) {
         short value = (short)(this.host.hero.statusTimers[2] + this.pierceChange);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[2] + "%", false, (short[])null, 14, 5);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 32);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 18, (short[])null);
      enchantBonus = 0;
      if (this.host.hero.itemTable[0][4] > 0 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 5, 0, (String[])null, false) > 0) {
         enchantBonus = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 5, 0, (String[])null, false);
      }

      if (this.blockChange > 0) {
         // Block adds skillLevels[12][1] and enchant column 5 to statusTimers[3].
         short value = (short)(this.host.hero.statusTimers[3] + this.blockChange + this.host.hero.skillLevels[12][1] + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.blockChange < 0) {
         short value = (short)(this.host.hero.statusTimers[3] + this.blockChange + this.host.hero.skillLevels[12][1] + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[3] + this.host.hero.skillLevels[12][1] + enchantBonus + "%", false, (short[])null, 14, 5);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 29);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 16, 24, (short[])null);
      enchantBonus = 0;
      if (this.host.hero.itemTable[0][4] > 0 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 8, 0, (String[])null, false) > 0) {
         enchantBonus = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 8, 0, (String[])null, false);
      }

      if (this.luckChange > 0) {
         // Luck is statusTimers[5] plus enchant column 8.
         short value = (short)(this.host.hero.statusTimers[5] + this.luckChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.luckChange < 0) {
         short value = (short)(this.host.hero.statusTimers[5] + this.luckChange + enchantBonus);
         if (value / 100 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.screen.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[5] + enchantBonus + "%", false, (short[])null, 14, 5);
      }

      // The nine equipment slots come from anchors 8–16. Slots 0 and 8 each get an extra icon
      // beside them, and slot 8 always shows a fixed icon instead of an item.
      for(int slot = 0; slot < 9; ++slot) {
         rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, slot + 8);
         this.screen.drawTileVector(g, this.screen.menuItems, rect[0], rect[1], 4, 4, (short[])null);
         if (slot == 0) {
            this.screen.drawTileVector(g, this.screen.iconSheet, rect[0] - 22, rect[1] - 7, 5, 3, (short[])null);
         }

         if (slot == 8) {
            this.screen.drawTileVector(g, this.screen.iconSheet, rect[0] + 8, rect[1] - 7, 5, 4, (short[])null);
         }

         if (slot == this.cursorX) {
            markX = rect[0];
            markY = rect[1];
         }

         // stats[15..22] hold one-based item ids for slots 0–7, which is why lookups elsewhere
         // subtract 1. Slot 8 is excluded because stats[23] is the attack term above and the value
         // that weapon refining adds to.
         if (this.host.hero.stats[slot + 15] > 0 && slot != 8) {
            this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 9, this.host.hero.itemTable[slot][10], (short[])null);
         }

         if (slot == 8) {
            this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 9, 8, (short[])null);
         }
      }

      // The slot marker blinks only while the cursor is on the slot row (subMode 0) inside the
      // item view. frameTicks[0]/4 % 2 switches between frames 11 and 12 every four ticks.
      if (markX != -1 && markY != -1 && subMode == 0 && this.menuCategory == 1) {
         int blink = this.host.frameTicks[0] / 4 % 2;
         this.screen.drawTileVector(g, this.screen.menuItems, markX, markY, blink + 11, -1, (short[])null);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 17);
      this.screen.drawTileVector(g, this.screen.iconSheet, rect[0], rect[1], 21, 0, (short[])null);
      this.drawLabel(g, rect[0] + 16, rect[1] + 4, this.host.hero.coinTotal + "", 14, true);
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 20);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 21);
      short gridRight = rect[0];
      short gridBottom = rect[1];
      byte cellSize = this.gridSize[2];
      byte columns = this.gridSize[0];
      // Centers the grid inside the box from anchors 20 and 21: the span of columns-1 cell steps
      // plus one 16-pixel tile is subtracted, and half the rest is the pad. Example: a 120-pixel
      // box with 6 columns of 16 gives (120 - 80 - 16)/2 - 2 = 10.
      int padX = (gridRight - boxx - cellSize * (columns - 1) - 16) / 2 - 2;
      int padY = (gridBottom - boxy - cellSize * (this.gridSize[1] - 1) - 16) / 2;
      // Ceiling division of entryCount by columns. Example: 20 entries over 6 columns give 3 + (2
      // + 5)/6 = 4 rows, and visibleRows is then capped at gridSize[1], which is 3.
      int totalRows = this.entryCount / columns + (this.entryCount % columns + (columns - 1)) / columns;
      int visibleRows = totalRows;
      if (totalRows > this.gridSize[1]) {
         visibleRows = this.gridSize[1];
      }

      // first cell of the page that holds the selection
      int pageStart = this.cursorY / (visibleRows * columns) * (visibleRows * columns);
      // Example: with 18 cells per page, cursorY 20 gives pageStart 18, so the second page is
      // drawn from cell 18.
      int cellY = boxy + padY;
      int cell = 0;

      for(int row = 0; row < visibleRows; ++row) {
         for(int col = 0; col < columns; ++col) {
            cell = row * columns + col + pageStart;
            int cellX = boxx + col * cellSize + padX;
            // A cell at or past entryCount ends the row, and the check after the inner loop then
            // ends the page, so a short last page stops after its final cell.
            if (cell >= this.entryCount) {
               break;
            }

            this.screen.drawTileVector(g, this.screen.menuItems, cellX + 8, cellY + 8, 4, 4, (short[])null);
            // Cells below entryCount but past menuItems.length draw only the empty frame. This is
            // how the padding added by paddedCount shows up.
            if (this.menuItems != null && cell < this.menuItems.length) {
               this.screen.drawTileVector(g, this.screen.iconSheet, cellX + 8, cellY + 8, 9, this.menuItems[cell][10], (short[])null);
               // Stack counts above 9 start four pixels further left, so two digits end about
               // where one digit would.
               if (this.menuItems[cell][2] > 9) {
                  this.host.screen.drawText(g, cellX + 7, cellY + 10, this.menuItems[cell][2] + "", false, (short[])null, 6, 5);
               } else {
                  this.host.screen.drawText(g, cellX + 11, cellY + 10, this.menuItems[cell][2] + "", false, (short[])null, 6, 5);
               }
            }

            if (cell == this.cursorY) {
               markX = cellX + 8;
               markY = cellY + 8;
            }
         }

         if (cell >= this.entryCount) {
            break;
         }

         cellY += cellSize;
      }

      // The grid marker reuses the blink timing, but only while the cursor is in the bag grid
      // (subMode 1).
      if (markX != -1 && markY != -1 && subMode == 1 && this.menuCategory == 1) {
         int blink = this.host.frameTicks[0] / 4 % 2;
         this.screen.drawTileVector(g, this.screen.menuItems, markX, markY, blink + 11, -1, (short[])null);
      }

      short total = this.entryCount;
      // A scrollbar appears only when entries exceed one 18-cell page. The thumb sits at 0 on the
      // first page and at 16 on the last, and in between moves 16/(pages-1) per page. Example: 54
      // entries give 3 pages, and page 1 puts the thumb at 8.
      if (total > this.gridSize[0] * this.gridSize[1]) {
         int pages = total / (this.gridSize[0] * this.gridSize[1]);
         int barOffset;
         if (pageStart / (visibleRows * columns) == 0) {
            barOffset = 0;
         } else if (pageStart / (visibleRows * columns) == pages - 1) {
            barOffset = 16;
         } else {
            barOffset = 16 / (pages - 1) * (pageStart / (visibleRows * columns));
         }

         // The track tiles share one position; only the last call is shifted by barOffset.
         this.screen.drawTileVector(g, this.screen.menuLayouts, gridRight - 7, gridBottom - 36, 12, 3, (short[])null);
         this.screen.drawTileVector(g, this.screen.menuLayouts, gridRight - 7, gridBottom - 36, 12, 4, (short[])null);
         this.screen.drawTileVector(g, this.screen.menuLayouts, gridRight - 7, gridBottom - 36, 12, 0, (short[])null);
         this.screen.drawTileVector(g, this.screen.menuLayouts, gridRight - 7, gridBottom - 36, 12, 1, (short[])null);
         this.screen.drawTileVector(g, this.screen.menuLayouts, gridRight - 7, gridBottom - 36 + barOffset, 12, 2, (short[])null);
      }

      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 18);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 19);
      this.screen.drawWindow(g, boxx, boxy, rect[0] - boxx, rect[1] - boxy, 16771517, 24, 24, 1, 9, 3);
      // The name box follows the cursor of the active area: a slot index in subMode 0, a bag index
      // in subMode 1.
      String name = this.itemName(subMode == 1 ? this.cursorY : this.cursorX);
      int quality = 0;
      if (subMode == 0) {
         if (this.host.hero.stats[15 + this.cursorX] > 0 && this.cursorX != 8) {
            // Equipped ids are one-based, so row stats[15 + cursorX] - 1 of dataSet0 is read. Its
            // column 13 picks the name color and also scales the refine figure in the details.
            quality = GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[15 + this.cursorX] - 1, 13, 0, (String[])null, false);
         }
      } else if (subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
         if (this.menuItems[this.cursorY][3] < 15) {
            // Bag entries use their id directly as the row. Categories below 9 read dataSet0, 9–14
            // read dataSet1, and 15 and up keep quality 0.
            quality = GameScreen2.readPacked(this.menuItems[this.cursorY][3] < 9 ? this.screen.dataSet0 : this.screen.dataSet1, this.menuItems[this.cursorY][0], 13, 0, (String[])null, false);
         }
      }

      // Quality 0 and 1 both set white (0xFFFFFF). A value outside 0–6 leaves the Graphics color
      // as the last drawing call set it.
      switch(quality) {
      case 0:
         g.setColor(16777215);
         break;
      case 1:
         g.setColor(16777215);
         break;
      case 2:
         g.setColor(444697);
         break;
      case 3:
         g.setColor(5679871);
         break;
      case 4:
         g.setColor(12648664);
         break;
      case 5:
         g.setColor(16339479);
         break;
      case 6:
         g.setColor(16711680);
      }

      if (this.menuCategory == 1) {
         g.drawString(name, (boxx + rect[0]) / 2, boxy + 5, 17);
         // Details are built only when something real is selected: an occupied slot other than 8,
         // or a bag index inside menuItems.
         if (subMode == 0 && this.host.hero.stats[15 + this.cursorX] > 0 && this.cursorX != 8 || subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
            String details = "";
            String[] text;
            // Only the weapon (slot 0 or bag category 1) gets an enchant line. The text is the
            // second '/' field of the enchant row, and "无" stands in when the id is 0.
            if (subMode == 0 && this.cursorX == 0 || subMode == 1 && this.menuItems[this.cursorY][3] == 1) {
               text = new String[]{""};
               if ((subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) > 0) {
                  GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) + this.host.hero.enchantRowBase - 1, 0, 0, text, false);
                  text[0] = GameScreen2.split(text[0], '/')[1];
               } else {
                  text[0] = "无";
               }

               details = details + "\n附魔：" + text[0];
            }

            // getSocketCount takes a zero-based dataSet0 row, so the equipped id is reduced by 1
            // while the bag id is passed as is. Sockets are listed for equipped items or for bag
            // categories below 9.
            byte holes = this.getSocketCount(subMode == 1 ? this.menuItems[this.cursorY][0] : this.host.hero.stats[15 + this.cursorX] - 1);
            if (holes > 0 && subMode == 0 || holes > 0 && subMode == 1 && this.menuItems[this.cursorY][3] < 9) {
               for(int hole = 0; hole < holes; ++hole) {
                  text = new String[]{""};
                  // Socket contents live in fields 5 onward of the item row, one per hole. A
                  // positive value is a gem id, read at row id + gemRowBase - 1 of dataSet1.
                  if ((subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) > 0) {
                     GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) + this.host.hero.gemRowBase - 1, 0, 0, text, false);
                     text[0] = GameScreen2.split(text[0], '/')[1];
                  } else {
                     text[0] = "无";
                  }

                  details = details + "\n孔" + (hole + 1) + "：" + text[0];
               }
            }

            // Refine level is field 8. Armor shows column 13 times the level, so column 2 at level
            // 3 gives +6 defense. The weapon shows column 13 times refineBonus(level) times 3 as
            // attack, and the quality variable is reused to hold this product.
            if (subMode == 0 && this.host.hero.itemTable[this.cursorX][8] > 0 || subMode == 1 && this.menuItems[this.cursorY][8] > 0) {
               details = details + "\n精炼:+";
               if (subMode == 0) {
                  quality = GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[15 + this.cursorX] - 1, 13, 0, (String[])null, false) * (this.cursorX == 0 ? GameContext.refineBonus(this.host.hero.itemTable[this.cursorX][8]) : this.host.hero.itemTable[this.cursorX][8]);
                  details = details + (this.cursorX == 0 ? quality * 3 : quality);
                  details = details + (this.cursorX == 0 ? "攻击" : "防御");
               } else {
                  quality = GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[this.cursorY][0], 13, 0, (String[])null, false) * (this.menuItems[this.cursorY][3] == 1 ? GameContext.refineBonus(this.menuItems[this.cursorY][8]) : this.menuItems[this.cursorY][8]);
                  details = details + (this.menuItems[this.cursorY][3] == 1 ? quality * 3 : quality);
                  details = details + (this.menuItems[this.cursorY][3] == 1 ? "攻击" : "防御");
               }
            }

            // Text is wrapped to the box width every frame and clipped to the lower half of the
            // box, so lines moved up by descScroll vanish at the clip edge.
            this.textLines = this.screen.wrapText(this.itemDescription(subMode == 1 ? this.cursorY : this.cursorX) + details, rect[0] - boxx, false, 0, true);
            g.setClip(GameScreen2.screenWidth / 2 - (rect[0] - boxx) / 2, boxy + (rect[1] - boxy) / 2 + 1, rect[0] - boxx, (rect[1] - boxy) / 2 - 2);
            int rows = rect[1] - boxy;
            // The first line starts roughly centered within one line height of the clipped half.
            // The loop stops at the last wrapped line, even though its bound is the box height in
            // pixels.
            int lineY = ((rect[1] - boxy) / 2 - this.screen.lineHeight) / 2 + 2;

            for(int line = 0; line < rows; ++line) {
               if (line >= this.textLines.length) {
                  break;
               }

               GameScreen2.drawTextShadow(this.textLines[line], GameScreen2.screenWidth / 2 - (rect[0] - boxx) / 2 + 1, (rect[1] + boxy) / 2 + lineY - this.descScroll, g, 13421772, 0, 20);
               lineY += this.screen.lineHeight;
            }

            // auto-scroll the description when it does not fit
            if (this.textLines.length > 1 && this.actionState == 0) {
               // Scrolling moves one pixel per frame, but only while the tick is above one line
               // height and not past eight. With lineHeight 14 the scrolling ticks are 21 through
               // 112, which is 14 frames, so exactly one line moves per cycle. The reset frame and
               // the ticks 7 and 14 then give a three-frame pause.
               this.scrollTick = (short)(this.scrollTick + 7);
               if (this.scrollTick > this.screen.lineHeight) {
                  if (this.scrollTick > this.screen.lineHeight << 3) {
                     this.scrollTick = 0;
                  } else {
                     ++this.descScroll;
                  }
               }

               // Once the offset passes the last line's top, both counters reset and the text
               // starts again from the top.
               if (this.descScroll > (this.textLines.length - 1) * this.screen.lineHeight) {
                  this.scrollTick = 0;
                  this.descScroll = 0;
               }
            }
         }
      }

      // The full-screen clip is restored before the overlays, which draw outside the description
      // box.
      g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      // Action popup: one 24-pixel row per option plus one extra row. It publishes its box
      // position and size through screen.boxX, boxY, thirdRowY, boxW and boxHeight.
      if (this.actionState == 1) {
         short boxht = (short)(24 * (this.options.length + 1));
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 36 - 5, GameScreen2.screenHeight / 2 - boxht / 2, 82, boxht, 15196085, 24, 24, 1, 8, 3);
         this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 36, GameScreen2.screenHeight / 2 + boxht / 2, 3);
         this.screen.boxX = GameScreen2.screenWidth / 2 - 36;
         this.screen.boxY = GameScreen2.screenHeight / 2 - boxht / 2 + this.margin;
         this.screen.thirdRowY = GameScreen2.screenHeight / 2 - boxht / 2 + 48 + this.margin;
         this.screen.boxW = 72;
         this.screen.boxHeight = 20;

         for(int i = 0; i < this.options.length; ++i) {
            // Each option is drawn with its action id as the frame argument, in the ascending id
            // order that buildOptions produced.
            this.screen.drawTileVector(g, this.screen.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - boxht / 2 + this.margin + 3 + i * 24, 22, this.options[i], (short[])null);
            if (i == this.scrollOffset) {
               markX = GameScreen2.screenWidth / 2 + 6;
               markY = GameScreen2.screenHeight / 2 - boxht / 2 + this.margin + i * 24 + 6;
            }
         }

         if (markX != -1 && markY != -1 && this.menuCategory == 1) {
            // Overlay cursors bounce instead of blinking: frameTicks[0]/2 % 3 + 1 cycles the
            // offset through 1, 2 and 3, changing every two ticks.
            int offset = this.host.frameTicks[0] / 2 % 3 + 1;
            this.screen.drawTileVector(g, this.screen.iconSheet, markX + offset, markY + offset, 5, 2, (short[])null);
         }
      }

      // Detail view: the same detail text as the description box, prefixed with the name and a
      // line break, wrapped to 142 pixels and drawn from listTop by DialogPanel.drawList.
      if (this.actionState == 2) {
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 76 - 5, GameScreen2.screenHeight / 2 - 72, 162, 144, 15196085, 24, 24, 1, 8, 3);
         String details = "";
         String[] text;
         if (subMode == 0 && this.cursorX == 0 || subMode == 1 && this.menuItems[this.cursorY][3] == 1) {
            text = new String[]{""};
            if ((subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) > 0) {
               GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) + this.host.hero.enchantRowBase - 1, 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[1];
            } else {
               text[0] = "无";
            }

            details = details + "\n附魔：" + text[0];
         }

         byte holes = this.getSocketCount(subMode == 1 ? this.menuItems[this.cursorY][0] : this.host.hero.stats[15 + this.cursorX] - 1);
         if (holes > 0 && subMode == 0 || holes > 0 && subMode == 1 && this.menuItems[this.cursorY][3] < 9) {
            for(int hole = 0; hole < holes; ++hole) {
               text = new String[]{""};
               if ((subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) > 0) {
                  GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) + this.host.hero.gemRowBase - 1, 0, 0, text, false);
                  text[0] = GameScreen2.split(text[0], '/')[1];
               } else {
                  text[0] = "无";
               }

               details = details + "\n孔" + (hole + 1) + "：" + text[0];
            }
         }

         if (subMode == 0 && this.host.hero.itemTable[this.cursorX][8] > 0 || subMode == 1 && this.menuItems[this.cursorY][8] > 0) {
            details = details + "\n精炼:+";
            if (subMode == 0) {
               quality = GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[15 + this.cursorX] - 1, 13, 0, (String[])null, false) * (this.cursorX == 0 ? GameContext.refineBonus(this.host.hero.itemTable[this.cursorX][8]) : this.host.hero.itemTable[this.cursorX][8]);
               details = details + (this.cursorX == 0 ? quality * 3 : quality);
               details = details + (this.cursorX == 0 ? "攻击" : "防御");
            } else {
               quality = GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[this.cursorY][0], 13, 0, (String[])null, false) * (this.menuItems[this.cursorY][3] == 1 ? GameContext.refineBonus(this.menuItems[this.cursorY][8]) : this.menuItems[this.cursorY][8]);
               details = details + (this.menuItems[this.cursorY][3] == 1 ? quality * 3 : quality);
               details = details + (this.menuItems[this.cursorY][3] == 1 ? "攻击" : "防御");
            }
         }

         this.textLines = this.screen.wrapText(this.itemName(subMode == 1 ? this.cursorY : this.cursorX) + "：\n" + this.itemDescription(subMode == 1 ? this.cursorY : this.cursorX) + details, 142, false, 0, true);
         DialogPanel.getInstance(this.host).drawList(g, GameScreen2.screenWidth / 2 - 76 + 5, GameScreen2.screenHeight / 2 - 72 + this.margin, 162, 144 - this.margin, this.textLines, this.listTop, (short[])null, 13421772, 0, false);
         // Lines that fit are (144 - 2*margin)/lineHeight, e.g. 134/14 = 9. The up and down hints
         // appear when lines are hidden above or below.
         int visibleLines = (144 - (this.margin << 1)) / this.screen.lineHeight;
         if (this.listTop > 0) {
            this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 + 72 - 15, 4, 2, (short[])null);
         }

         if (this.listTop + visibleLines < this.textLines.length) {
            this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 + 2, GameScreen2.screenHeight / 2 + 72 - 15, 4, 3, (short[])null);
         }

         this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 76, GameScreen2.screenHeight / 2 + 72, 2);
      }

      // Socket view: one row per hole, 24 pixels apart, showing the gem's icon (column 14) and its
      // first name field, or "无" when the hole is empty. pageIndex is the selected hole.
      if (this.actionState == 3) {
         byte holes = this.getSocketCount(subMode == 1 ? this.menuItems[this.cursorY][0] : this.host.hero.stats[15 + this.cursorX] - 1);
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 72 - 5, GameScreen2.screenHeight / 2 - 60, 154, 120, 15196085, 24, 24, 1, 8, 3);
         this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 20, 16, -1, (short[])null);
         short iconX = (short)(GameScreen2.screenWidth / 2 - 72 + 20);

         for(int hole = 0; hole < holes; ++hole) {
            short iconY = (short)(GameScreen2.screenHeight / 2 - 60 + 16 + hole * 24);
            this.screen.drawTileVector(g, this.screen.iconSheet, iconX, iconY, 8, 16, (short[])null);
            if ((subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) > 0) {
               byte icon = (byte)GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) + this.host.hero.gemRowBase - 1, 14, 0, (String[])null, false);
               this.screen.drawTileVector(g, this.screen.iconSheet, iconX, iconY, 9, icon, (short[])null);
               String[] text = new String[]{""};
               GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[this.cursorX][hole + 5] : this.menuItems[this.cursorY][hole + 5]) + this.host.hero.gemRowBase - 1, 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[0];
               GameScreen2.drawTextShadow(text[0], iconX + 20, iconY - 9, g, 13421772, 0, 20);
            } else {
               GameScreen2.drawTextShadow("无", iconX + 20, iconY - 9, g, 13421772, 0, 20);
            }

            // This check reads the hole under pageIndex, not the loop's hole, so the same
            // description is drawn below the rows on each pass.
            if ((subMode == 0 ? this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] : this.menuItems[this.cursorY][5 + this.pageIndex]) > 0) {
               String[] text = new String[]{""};
               GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] : this.menuItems[this.cursorY][5 + this.pageIndex]) + this.host.hero.gemRowBase - 1, 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[1];
               GameScreen2.drawTextShadow(text[0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 60 - 35, g, 13421772, 0, 17);
            }

            if (hole == this.pageIndex) {
               int offset = this.host.frameTicks[0] / 2 % 3 + 1;
               this.screen.drawTileVector(g, this.screen.iconSheet, iconX + offset, iconY + offset, 5, 2, (short[])null);
            }
         }

         this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 60, 3);
      }

      // Enchant view: a single row for field [4] of slot 0 when equipped, or of the selected bag
      // row. It shows the icon, the first name field and, centered below, the second field.
      if (this.actionState == 4) {
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 72 - 5, GameScreen2.screenHeight / 2 - 36, 154, 72, 15196085, 24, 24, 1, 8, 3);
         this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 16, -1, (short[])null);
         short iconX = (short)(GameScreen2.screenWidth / 2 - 72 + 20);
         short iconY = (short)(GameScreen2.screenHeight / 2 - 36 + 16);
         this.screen.drawTileVector(g, this.screen.iconSheet, iconX, iconY, 8, 16, (short[])null);
         if ((subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) > 0) {
            byte icon = (byte)GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) + this.host.hero.enchantRowBase - 1, 14, 0, (String[])null, false);
            this.screen.drawTileVector(g, this.screen.iconSheet, iconX, iconY, 9, icon, (short[])null);
            String[] text = new String[]{""};
            GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) + this.host.hero.enchantRowBase - 1, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
            GameScreen2.drawTextShadow(text[0], iconX + 20, iconY - 9, g, 13421772, 0, 20);
            GameScreen2.readPacked(this.screen.dataSet1, (subMode == 0 ? this.host.hero.itemTable[0][4] : this.menuItems[this.cursorY][4]) + this.host.hero.enchantRowBase - 1, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[1];
            GameScreen2.drawTextShadow(text[0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 36 - 30, g, 13421772, 0, 17);
         } else {
            GameScreen2.drawTextShadow("无", iconX + 20, iconY - 9, g, 13421772, 0, 20);
         }

         int offset = this.host.frameTicks[0] / 2 % 3 + 1;
         this.screen.drawTileVector(g, this.screen.iconSheet, iconX + offset, iconY + offset, 5, 2, (short[])null);
         this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 36, 3);
      }

      // Gem picker: up to four gems from gemList starting at listTop, each shown as its first name
      // field and stack count. The row whose index equals scrollOffset gets the cursor and its
      // description below.
      if (this.actionState == 5) {
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 72 - 5, GameScreen2.screenHeight / 2 - 72, 154, 144, 15196085, 24, 24, 1, 8, 3);
         if (this.host.hero.gemCount == 0) {
            GameScreen2.drawTextShadow("没有材料", GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - this.screen.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 2);
         } else {
            this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int i = 0; i < this.host.hero.gemCount; ++i) {
               // i runs over the whole count, but only i 0–3 draw, so rows i + listTop cover at
               // most four entries.
               if (i <= 3) {
                  short rowX = (short)(GameScreen2.screenWidth / 2);
                  short rowY = (short)(GameScreen2.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] text = new String[]{""};
                  GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.gemList[i + this.listTop][0], 0, 0, text, false);
                  text[0] = GameScreen2.split(text[0], '/')[0];
                  GameScreen2.drawTextShadow(text[0] + "   " + this.host.hero.gemList[i + this.listTop][1], rowX, rowY, g, 13421772, 0, 17);
                  if (i + this.listTop == this.scrollOffset) {
                     String[] detail = new String[]{""};
                     GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.gemList[i + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameScreen2.split(detail[0], '/')[1];
                     GameScreen2.drawTextShadow(detail[0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     markX = GameScreen2.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if (markX != -1 && markY != -1 && this.menuCategory == 1) {
               int offset = this.host.frameTicks[0] / 2 % 3 + 1;
               this.screen.drawTileVector(g, this.screen.iconSheet, markX + offset, markY + offset, 5, 2, (short[])null);
            }

            // The scroll hints appear only when more than four gems exist. They test scrollOffset,
            // the selected entry, not listTop.
            if (this.host.hero.gemCount > 4) {
               if (this.scrollOffset > 0) {
                  this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 + 72 - 10, 4, 2, (short[])null);
               }

               if (1 + this.scrollOffset < this.host.hero.gemCount) {
                  this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 + 2, GameScreen2.screenHeight / 2 + 72 - 10, 4, 3, (short[])null);
               }
            }

            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 3);
         }
      }

      // Enchant scroll picker: the same layout as the gem picker, fed by enchantScrollList. It
      // also publishes a one-line box geometry to screen.
      if (this.actionState == 6) {
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 72 - 5, GameScreen2.screenHeight / 2 - 72, 154, 144, 15196085, 24, 24, 1, 8, 3);
         this.screen.boxX = GameScreen2.screenWidth / 2 - 72;
         this.screen.boxY = GameScreen2.screenHeight / 2 - 72 + 4;
         this.screen.boxW = 144;
         this.screen.boxHeight = this.screen.lineHeight + 4;
         if (this.host.hero.enchantScrollCount == 0) {
            GameScreen2.drawTextShadow("没有材料", GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - this.screen.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 2);
         } else {
            this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int i = 0; i < this.host.hero.enchantScrollCount; ++i) {
               if (i <= 3) {
                  short rowX = (short)(GameScreen2.screenWidth / 2);
                  short rowY = (short)(GameScreen2.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] text = new String[]{""};
                  GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.enchantScrollList[i + this.listTop][0], 0, 0, text, false);
                  text[0] = GameScreen2.split(text[0], '/')[0];
                  GameScreen2.drawTextShadow(text[0] + "   " + this.host.hero.enchantScrollList[i + this.listTop][1], rowX, rowY, g, 13421772, 0, 17);
                  if (i + this.listTop == this.scrollOffset) {
                     String[] detail = new String[]{""};
                     GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.enchantScrollList[i + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameScreen2.split(detail[0], '/')[1];
                     GameScreen2.drawTextShadow(detail[0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     markX = GameScreen2.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if (markX != -1 && markY != -1 && this.menuCategory == 1) {
               int offset = this.host.frameTicks[0] / 2 % 3 + 1;
               this.screen.drawTileVector(g, this.screen.iconSheet, markX + offset, markY + offset, 5, 2, (short[])null);
            }

            if (this.host.hero.enchantScrollCount > 4) {
               if (this.scrollOffset > 0) {
                  this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 + 72 - 10, 4, 2, (short[])null);
               }

               if (1 + this.scrollOffset < this.host.hero.enchantScrollCount) {
                  this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 + 2, GameScreen2.screenHeight / 2 + 72 - 10, 4, 3, (short[])null);
               }
            }

            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 3);
         }
      }

      // Refine stone picker: the same rows, fed by refineStoneList, without scroll hints and in
      // the panel window color.
      if (this.actionState == 7) {
         this.screen.drawWindow(g, GameScreen2.screenWidth / 2 - 72 - 5, GameScreen2.screenHeight / 2 - 72, 154, 144, 16771517, 24, 24, 1, 8, 3);
         this.screen.boxX = GameScreen2.screenWidth / 2 - 72;
         this.screen.boxY = GameScreen2.screenHeight / 2 - 72 + 4;
         this.screen.boxW = 144;
         this.screen.boxHeight = this.screen.lineHeight + 4;
         if (this.host.hero.refineStoneCount == 0) {
            GameScreen2.drawTextShadow("没有材料", GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - this.screen.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 2);
         } else {
            this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int i = 0; i < this.host.hero.refineStoneCount; ++i) {
               if (i <= 3) {
                  short rowX = (short)(GameScreen2.screenWidth / 2);
                  short rowY = (short)(GameScreen2.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] text = new String[]{""};
                  GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.refineStoneList[i + this.listTop][0], 0, 0, text, false);
                  text[0] = GameScreen2.split(text[0], '/')[0];
                  GameScreen2.drawTextShadow(text[0] + "   " + this.host.hero.refineStoneList[i + this.listTop][1], rowX, rowY, g, 13421772, 0, 17);
                  if (i + this.listTop == this.scrollOffset) {
                     String[] detail = new String[]{""};
                     GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.refineStoneList[i + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameScreen2.split(detail[0], '/')[1];
                     GameScreen2.drawTextShadow(detail[0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     markX = GameScreen2.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if (markX != -1 && markY != -1 && this.menuCategory == 1) {
               int offset = this.host.frameTicks[0] / 2 % 3 + 1;
               this.screen.drawTileVector(g, this.screen.iconSheet, markX + offset, markY + offset, 5, 2, (short[])null);
            }

            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, GameScreen2.screenHeight / 2 + 72, 3);
         }
      }

      // The corner arrows mirror anchor 1 horizontally from the right edge.
      rect = this.screen.getAnchor((short[])null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
      this.drawPageArrows(g, GameScreen2.screenWidth - rect[0] - 5, rect[1], 3);
      // A full paint clears redrawMask, and handleKey sets bit 0 again after each key.
      this.host.redrawMask = 0;
   }

   /**
    * Maps a key code onto the three navigation levels. Every handled branch first zeroes the ten
    * preview deltas, so a comparison never outlives a keypress. Every path except leaving from the
    * tab level ends by forcing activeMenu to 1 and setting redrawMask bit 0.
    */
   final void handleKey(int key) {
      switch(key) {
      // Back key (-7). While browsing in the item view it returns to the tab level, clearing the
      // cursors, the scroll state and the bag list and restoring the one-page entryCount.
      // Otherwise it backs out of the current overlay.
      case -7:
         this.luckChange = 0;
         this.blockChange = 0;
         this.pierceChange = 0;
         this.resistChange = 0;
         this.dodgeChange = 0;
         this.critChange = 0;
         this.defenseChange = 0;
         this.attackChange = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         if (this.menuCategory == 1 && this.actionState == 0) {
            this.descScroll = 0;
            this.scrollTick = 0;
            this.menuCategory = 0;
            this.pageIndex = 0;
            this.scrollOffset = 0;
            this.cursorY = 0;
            this.cursorX = 0;
            subMode = 0;
            this.menuItems = null;
            this.entryCount = (short)(this.gridSize[0] * this.gridSize[1]);
         } else {
            // actionState 0 reaches this switch only when menuCategory is not 1. Case 0 therefore
            // leaves the whole menu through resetMenu and returns early, skipping resetKeys and
            // the redraw flag.
            switch(this.actionState) {
            case 0:
               this.host.menuJump = false;
               this.cursorY = 0;
               this.cursorX = 0;
               this.resetMenu();
               return;
            // Closing the action popup resets its cursor and calls clearFlags before returning to
            // browsing.
            case 1:
               this.scrollOffset = 0;
               this.clearFlags();
               this.actionState = 0;
               break;
            case 2:
               this.actionState = 0;
               break;
            case 3:
               this.pageIndex = 0;
               this.actionState = 0;
               break;
            case 4:
               this.actionState = 0;
               break;
            // Pickers step back to the view that opened them: the gem picker (5) to sockets (3)
            // and the scroll picker (6) to the enchant view (4). The stone picker (7) goes
            // straight to browsing because refine opens it from the popup.
            case 5:
               this.scrollOffset = 0;
               this.actionState = 3;
               break;
            case 6:
               this.scrollOffset = 0;
               this.actionState = 4;
               break;
            case 7:
               this.scrollOffset = 0;
               this.actionState = 0;
            }
         }

         this.screen.resetKeys();
         break;
      // Confirm keys: -6, -5 and 53, which is the 5 key in MIDP numbering. At the tab level this
      // enters the item view; while browsing it opens the action popup.
      case -6:
      case -5:
      case 53:
         this.luckChange = 0;
         this.blockChange = 0;
         this.pierceChange = 0;
         this.resistChange = 0;
         this.dodgeChange = 0;
         this.critChange = 0;
         this.defenseChange = 0;
         this.attackChange = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         if (this.menuCategory == 0) {
            this.descScroll = 0;
            this.scrollTick = 0;
            this.menuCategory = 1;
            // entryCount comes from paddedCount(0) rather than the raw list length, so grid cells
            // past menuItems draw as empty.
            super.loadEntries(2, this.cursorX);
            this.entryCount = this.paddedCount(0);
         } else if (this.actionState == 0) {
            // Slot 8 and empty slots open nothing. The two checks never both fire because subMode
            // holds one value.
            if (subMode == 0 && this.cursorX <= 7 && this.host.hero.stats[15 + this.cursorX] > 0) {
               this.buildOptions(this.cursorX);
               this.actionState = 1;
            }

            if (subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
               this.buildOptions(this.cursorY);
               this.actionState = 1;
            }
         } else if (this.actionState == 1) {
            // The chosen option is an action id from buildOptions: 0 equip, 2 use, 4 refine, 5
            // sockets, 6 enchant, 8 details, 9 discard. buildOptions never sets 1, 3 or 7, and
            // they do nothing here.
            switch(this.options[this.scrollOffset]) {
            case 0: {
               // Equip reads the bag row regardless of subMode, since it is offered only for bag
               // entries of category below 9. The name is captured first for the message shown
               // after the swap.
               String[] name = new String[]{""};
               GameScreen2.readPacked(this.host.screen.dataSet0, this.menuItems[this.cursorY][0], 0, 0, name, false);
               name[0] = GameScreen2.split(name[0], '/')[0];
               if (this.menuItems[this.cursorY][9] > 0) {
                  name[0] = "卓越的" + name[0];
               }

               // Weapon (category 1): the old weapon's bonuses are removed using its one-based id
               // minus 1, and switchItem receives column 15 of the new item's row. The old row
               // goes to applyItemChange with 1 and the bag row with 0, then bonuses are applied
               // for whatever id slot 0 holds afterwards.
               if (this.menuItems[this.cursorY][3] == 1) {
                  this.applyBonuses(this.host.hero.itemTable[0][0] - 1, -1);
                  this.screen.switchItem(0, GameScreen2.readPacked(this.host.screen.dataSet0, this.menuItems[this.cursorY][0], 15, 0, (String[])null, false));
                  this.applyItemChange(this.host.hero.itemTable[0], 1, 0, false);
                  this.applyItemChange(this.menuItems[this.cursorY], 0, 0, false);
                  this.applyBonuses(this.host.hero.itemTable[0][0] - 1, 1);
               } else {
                  // Other categories map to slot category - 1. The first four fields of the bag
                  // row are copied before applyItemChange, so the bonus added afterwards uses the
                  // zero-based id the row held before that call.
                  this.applyBonuses(this.host.hero.itemTable[this.menuItems[this.cursorY][3] - 1][0] - 1, -1);
                  this.applyItemChange(this.host.hero.itemTable[this.menuItems[this.cursorY][3] - 1], 1, this.menuItems[this.cursorY][3] - 1, false);
                  short[] equipped = new short[]{this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][1], this.menuItems[this.cursorY][2], this.menuItems[this.cursorY][3]};
                  this.applyItemChange(this.menuItems[this.cursorY], 0, this.menuItems[this.cursorY][3] - 1, false);
                  this.applyBonuses(equipped[0], 1);
               }

               // After an equip the view returns to browsing, with the description scroll
               // restarted.
               DialogPanel.getInstance(this.host).show(this.host.strings[102] + name[0], (short[])null, 2);
               this.descScroll = 0;
               this.scrollTick = 0;
               this.actionState = 0;
               this.scrollOffset = 0;
               this.clearFlags();
               break;
            }
            case 1:
            case 3:
            case 7:
            default:
               break;
            case 2:
               // Use: one unit is removed only when hero.useItem reports success, and the bag list
               // is reloaded either way.
               if (this.host.hero.useItem(this.menuItems[this.cursorY][0])) {
                  this.removeItem(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][3], -1, this.menuItems[this.cursorY][1], 0, 0, 0, 0, 0, 0);
               }

               super.loadEntries(2, this.cursorX);
               this.actionState = 0;
               this.scrollOffset = 0;
               this.clearFlags();
               break;
            case 4: {
               short refineLevel;
               if (subMode == 0) {
                  refineLevel = this.host.hero.itemTable[this.cursorX][8];
               } else {
                  refineLevel = this.menuItems[this.cursorY][8];
               }

               // Level 9 is the cap, and stopping here keeps successRates indexed within its nine
               // entries. Otherwise countRefineStones both counts the stones and fills
               // refineStoneList before the picker opens.
               if (refineLevel == 9) {
                  DialogPanel.getInstance(this.host).show("精炼已达最高级", (short[])null, 2);
               } else {
                  this.listTop = 0;
                  this.host.hero.refineStoneCount = this.countRefineStones();
                  this.actionState = 7;
                  this.scrollOffset = 0;
                  this.clearFlags();
               }
               break;
            }
            case 5:
               this.actionState = 3;
               this.scrollOffset = 0;
               this.clearFlags();
               break;
            case 6:
               this.actionState = 4;
               this.scrollOffset = 0;
               this.clearFlags();
               break;
            case 8:
               this.listTop = 0;
               this.actionState = 2;
               this.scrollOffset = 0;
               this.clearFlags();
               break;
            case 9:
               // Discard asks for confirmation, then removes the whole stack by passing minus the
               // count field [2], along with the row's fields 4 to 9.
               if (DialogPanel.getInstance(this.host).confirm(this.host.strings[91], 0)) {
                  this.removeItem(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][3], -this.menuItems[this.cursorY][2], this.menuItems[this.cursorY][1], this.menuItems[this.cursorY][4], this.menuItems[this.cursorY][5], this.menuItems[this.cursorY][6], this.menuItems[this.cursorY][7], this.menuItems[this.cursorY][8], this.menuItems[this.cursorY][9]);
                  super.loadEntries(2, this.cursorX);
                  this.actionState = 0;
                  this.scrollOffset = 0;
                  this.clearFlags();
               }
            }

            this.luckChange = 0;
            this.blockChange = 0;
            this.pierceChange = 0;
            this.resistChange = 0;
            this.dodgeChange = 0;
            this.critChange = 0;
            this.defenseChange = 0;
            this.attackChange = 0;
            this.mpChange = 0;
            this.hpChange = 0;
         } else if (this.actionState == 3) {
            // Confirming in the socket view builds gemList from bagItems rows of category 11 as
            // [id, count, bag index] and opens the picker. With no gems, the picker shows its
            // empty message. inlayGem later uses the bag index to remove one gem.
            this.listTop = 0;
            this.host.hero.gemCount = this.countGems();
            if (this.host.hero.gemCount > 0) {
               this.host.hero.gemList = new short[this.host.hero.gemCount][3];
               short count = 0;

               for(int i = 0; i < bagItems.length; ++i) {
                  if (bagItems[i][3] == 11) {
                     this.host.hero.gemList[count][0] = bagItems[i][0];
                     this.host.hero.gemList[count][1] = bagItems[i][2];
                     this.host.hero.gemList[count][2] = (short)i;
                     ++count;
                  }
               }
            }

            this.actionState = 5;
         } else if (this.actionState == 4) {
            // Same as the socket view, for category 12 rows and enchantScrollList.
            this.listTop = 0;
            this.host.hero.enchantScrollCount = this.countEnchantScrolls();
            if (this.host.hero.enchantScrollCount > 0) {
               this.host.hero.enchantScrollList = new short[this.host.hero.enchantScrollCount][3];
               short count = 0;

               for(int i = 0; i < bagItems.length; ++i) {
                  if (bagItems[i][3] == 12) {
                     this.host.hero.enchantScrollList[count][0] = bagItems[i][0];
                     this.host.hero.enchantScrollList[count][1] = bagItems[i][2];
                     this.host.hero.enchantScrollList[count][2] = (short)i;
                     ++count;
                  }
               }
            }

            this.actionState = 6;
         } else if (this.actionState == 5) {
            // Column 2 of the picked gem's dataSet1 row is the value stored in the socket under
            // pageIndex, later read back at row value + gemRowBase - 1.
            if (this.host.hero.gemCount > 0) {
               this.inlayGem(this.cursorY, GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.gemList[this.scrollOffset][0], 2, 0, (String[])null, false));
               this.pageIndex = 0;
               this.scrollOffset = 0;
               this.actionState = 0;
            }
         } else if (this.actionState == 6) {
            if (this.host.hero.enchantScrollCount > 0) {
               // Column 2 of the scroll's row becomes the enchant id, which paint resolves at id +
               // enchantRowBase - 1.
               this.enchantItem(this.cursorY, GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.enchantScrollList[this.scrollOffset][0], 2, 0, (String[])null, false));
               this.scrollOffset = 0;
               this.actionState = 0;
            }
         } else if (this.actionState == 7 && this.host.hero.refineStoneCount > 0) {
            // Column 2 of the stone's row is the stone effect, and refineItem treats 2 as a
            // guaranteed success.
            this.refineItem(this.cursorY, GameScreen2.readPacked(this.screen.dataSet1, this.host.hero.refineStoneList[this.scrollOffset][0], 2, 0, (String[])null, false));
            this.scrollOffset = 0;
            this.actionState = 0;
         }

         this.screen.resetKeys();
         break;
      // Direction keys, judging by how the branches below treat them: -1 and 50 act as up, -2 and
      // 56 as down, and -3, -4, 52 and 54 as sideways.
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         this.luckChange = 0;
         this.blockChange = 0;
         this.pierceChange = 0;
         this.resistChange = 0;
         this.dodgeChange = 0;
         this.critChange = 0;
         this.defenseChange = 0;
         this.attackChange = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         if (this.menuCategory == 0) {
            // At the tab level, sideways keys switch tabs and down enters the item view, the same
            // as confirm.
            if (key == -4 || key == -3 || key == 52 || key == 54) {
               super.switchTab(key, activeMenu);
            }

            if (key == -2 || key == 56) {
               this.descScroll = 0;
               this.scrollTick = 0;
               this.menuCategory = 1;
               super.loadEntries(2, this.cursorX);
               this.entryCount = this.paddedCount(0);
            }
         } else if (this.actionState == 0) {
            this.descScroll = 0;
            this.scrollTick = 0;
            switch(subMode) {
            case 0:
               // On the slot row, any direction except down moves cursorX over the nine slots and
               // reloads the bag. Down drops into the bag grid at its first cell.
               if (key != -2 && key != 56) {
                  this.cursorX = (short)GameScreen2.moveCursor(this.cursorX, 9, key, 5);
                  super.loadEntries(2, this.cursorX);
                  this.entryCount = this.paddedCount(0);
               } else {
                  subMode = 1;
                  this.cursorY = 0;
               }
               break;
            case 1:
               // Up from the grid's top row (cursorY below the column count) returns to the slot
               // row. Any other key moves within the grid, with the row count as the ceiling of
               // entryCount over columns and entryCount - 1 as the last index.
               if (this.cursorY < this.gridSize[0] && (key == -1 || key == 50)) {
                  subMode = 0;
                  this.cursorY = 0;
                  super.loadEntries(2, this.cursorX);
                  this.entryCount = this.paddedCount(0);
               } else {
                  int rows = this.entryCount / this.gridSize[0] + (this.entryCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                  this.cursorY = (short)moveCursor(this.cursorY, rows, this.gridSize[0], this.entryCount - 1, key);
               }
            }
         } else if (this.actionState == 1) {
            this.scrollOffset = (byte)GameScreen2.moveCursor(this.scrollOffset, this.options.length, key, 2);
         } else if (this.actionState == 2) {
            // 134 is the detail window's text height, 144 minus twice margin. Example: 15 lines at
            // lineHeight 14 give 9 visible lines and a count of 15 - 9 + 1 = 7 positions for
            // listTop.
            int visible = 134 / this.screen.lineHeight;
            if (this.textLines.length > visible) {
               this.listTop = GameScreen2.moveCursor(this.listTop, this.textLines.length - visible + 1, key, 2);
            }
         } else if (this.actionState == 3) {
            // In the socket view the cursor moves over the item's hole count.
            byte count = this.getSocketCount(subMode == 1 ? this.menuItems[this.cursorY][0] : this.host.hero.stats[15 + this.cursorX] - 1);
            this.pageIndex = (byte)GameScreen2.moveCursor(this.pageIndex, count, key, 2);
         } else if (this.actionState == 5) {
            // Once scrollOffset passes 2, listTop becomes scrollOffset - 3, so the selected entry
            // sits on the fourth drawn row. Example: scrollOffset 5 shows entries 2–5.
            if (this.host.hero.gemCount > 0) {
               this.scrollOffset = (byte)GameScreen2.moveCursor(this.scrollOffset, this.host.hero.gemCount, key, 2);
               if (this.scrollOffset > 2) {
                  this.listTop = (short)(this.scrollOffset - 3);
               }
            }
         } else if (this.actionState == 6) {
            if (this.host.hero.enchantScrollCount > 0) {
               this.scrollOffset = (byte)GameScreen2.moveCursor(this.scrollOffset, this.host.hero.enchantScrollCount, key, 2);
               if (this.scrollOffset > 2) {
                  this.listTop = (short)(this.scrollOffset - 3);
               }
            }
         } else if (this.actionState == 7 && this.host.hero.refineStoneCount > 0) {
            this.scrollOffset = (byte)GameScreen2.moveCursor(this.scrollOffset, this.host.hero.refineStoneCount, key, 2);
            if (this.scrollOffset > 2) {
               this.listTop = (short)(this.scrollOffset - 3);
            }
         }

         this.screen.resetKeys();
         break;
      // The 1 and 3 keys (49, 51) cycle the slot cursor backward and forward, wrapping between 0
      // and 8, reload the bag and reset the grid cursor. They act only while browsing in the item
      // view.
      case 49:
         this.luckChange = 0;
         this.blockChange = 0;
         this.pierceChange = 0;
         this.resistChange = 0;
         this.dodgeChange = 0;
         this.critChange = 0;
         this.defenseChange = 0;
         this.attackChange = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         if (this.menuCategory == 1 && this.actionState == 0) {
            this.descScroll = 0;
            this.scrollTick = 0;
            if (this.cursorX == 0) {
               this.cursorX = 8;
            } else {
               --this.cursorX;
            }

            super.loadEntries(2, this.cursorX);
            this.entryCount = this.paddedCount(0);
            this.cursorY = 0;
            this.screen.resetKeys();
         }
         break;
      case 51:
         this.luckChange = 0;
         this.blockChange = 0;
         this.pierceChange = 0;
         this.resistChange = 0;
         this.dodgeChange = 0;
         this.critChange = 0;
         this.defenseChange = 0;
         this.attackChange = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         if (this.menuCategory == 1 && this.actionState == 0) {
            this.descScroll = 0;
            this.scrollTick = 0;
            if (this.cursorX == 8) {
               this.cursorX = 0;
            } else {
               ++this.cursorX;
            }

            super.loadEntries(2, this.cursorX);
            this.entryCount = this.paddedCount(0);
            this.cursorY = 0;
            this.screen.resetKeys();
         }
      }

      // Keeps this screen as the active menu and requests a redraw.
      activeMenu = 1;
      this.host.redrawMask |= 1;
   }

   /**
    * Builds the display name from the first '/' field of the item's row. Equipped items use their
    * one-based id minus 1 in dataSet0. Bag entries pick the data set by field [1]: 2 reads
    * dataSet2 at id - materialOffset, 1 reads dataSet1, anything else dataSet0. Only dataSet0
    * items get the "卓越的" prefix when field 9 is positive and then an outer "+level" prefix. Slot
    * 8, empty slots and out-of-range indexes return the empty string.
    */
   private String itemName(int index) {
      String[] text = new String[]{""};
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0 && index != 8) {
            GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
            if (this.host.hero.itemTable[index][9] > 0) {
               text[0] = "卓越的" + text[0];
            }

            if (this.host.hero.itemTable[index][8] > 0) {
               text[0] = "+" + this.host.hero.itemTable[index][8] + text[0];
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         if (this.menuItems[index][1] == 2) {
            GameScreen2.readPacked(this.screen.dataSet2, this.menuItems[index][0] - this.host.hero.materialOffset, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
         } else if (this.menuItems[index][1] == 1) {
            GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
         } else {
            GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
            if (this.menuItems[index][9] > 0) {
               text[0] = "卓越的" + text[0];
            }

            if (this.menuItems[index][8] > 0) {
               text[0] = "+" + this.menuItems[index][8] + text[0];
            }
         }
      }

      return text[0];
   }

   /**
    * Uses the same lookup as itemName but returns the description: field 2 of the row for items
    * with a positive field 9, field 1 otherwise. In the bag, a field [1] other than 0, 1 or 2
    * leaves the result empty.
    */
   private String itemDescription(int index) {
      String[] text = new String[]{""};
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0 && index != 8) {
            if (this.host.hero.itemTable[index][9] > 0) {
               GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[2];
            } else {
               GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[1];
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         if (this.menuItems[index][1] == 2) {
            GameScreen2.readPacked(this.screen.dataSet2, this.menuItems[index][0] - this.host.hero.materialOffset, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[1];
         } else if (this.menuItems[index][1] == 1) {
            GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[1];
         } else if (this.menuItems[index][1] == 0) {
            if (this.menuItems[index][9] > 0) {
               GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[index][0], 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[2];
            } else {
               GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[index][0], 0, 0, text, false);
               text[0] = GameScreen2.split(text[0], '/')[1];
            }
         }
      }

      return text[0];
   }

   /**
    * Turns the selected item into a sorted list of action ids. It only sets flags in
    * offeredActions and never clears them, then counts the set flags, allocates options of that
    * size and fills it in ascending index order. Example: flags 0, 4, 8 and 9 give options {0, 4,
    * 8, 9}.
    */
   private void buildOptions(int index) {
      byte count = 0;
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0) {
            this.offeredActions[8] = 1;
            // Slots 5–7 never get refine. They match bag categories 6–8, which are also excluded,
            // since slot = category - 1.
            if (index != 5) {
               if (index != 6) {
                  if (index != 7) {
                     this.offeredActions[4] = 1;
                  }
               }
            }

            if (this.getSocketCount(this.host.hero.stats[index + 15] - 1) > 0) {
               this.offeredActions[5] = 1;
            }

            if (index == 0) {
               this.offeredActions[6] = 1;
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         this.offeredActions[8] = 1;
         // Category 14 and categories 9–10 are offered use (2), and categories below 9 equip (0).
         // Categories 11–13 and 15 and up get only details and discard.
         if (this.menuItems[index][3] == 14) {
            this.offeredActions[2] = 1;
         } else {
            if (this.menuItems[index][3] < 11) {
               if (this.menuItems[index][3] >= 9) {
                  this.offeredActions[2] = 1;
               } else {
                  this.offeredActions[0] = 1;
                  if (this.menuItems[index][3] < 6) {
                     this.offeredActions[4] = 1;
                  }

                  if (this.getSocketCount(this.menuItems[index][0]) > 0) {
                     this.offeredActions[5] = 1;
                  }

                  if (this.menuItems[index][3] == 1) {
                     this.offeredActions[6] = 1;
                  }
               }
            }
         }

         // Discard (9) is offered for every bag entry but never for an equipped slot.
         this.offeredActions[9] = 1;
      }

      for(int i = 0; i < this.offeredActions.length; ++i) {
         if (this.offeredActions[i] == 1) {
            ++count;
         }
      }

      this.options = new byte[count];
      count = 0;

      for(int i = 0; i < this.offeredActions.length; ++i) {
         if (this.offeredActions[i] == 1) {
            this.options[count] = (byte)i;
            ++count;
         }
      }

   }

   /**
    * Counts bag rows with category 12, returning 0 when bagItems is null. The caller builds
    * enchantScrollList itself.
    */
   private short countEnchantScrolls() {
      if (bagItems == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i][3] == 12) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Counts category 11 rows in the same way; handleKey builds gemList from a matching scan.
    */
   private short countGems() {
      if (bagItems == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i][3] == 11) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Counts category 13 rows. Unlike the other two counters, it also rebuilds refineStoneList as
    * [id, count, bag index] when any exist. With none, the old list is left in place and the zero
    * count makes the picker show its empty message.
    */
   private short countRefineStones() {
      if (bagItems == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i][3] == 13) {
               ++count;
            }
         }

         if (count > 0) {
            this.host.hero.refineStoneList = new short[count][3];
            short row = 0;

            for(int i = 0; i < bagItems.length; ++i) {
               if (bagItems[i][3] == 13) {
                  this.host.hero.refineStoneList[row][0] = bagItems[i][0];
                  this.host.hero.refineStoneList[row][1] = bagItems[i][2];
                  this.host.hero.refineStoneList[row][2] = (short)i;
                  ++row;
               }
            }

            return count;
         } else {
            return count;
         }
      }
   }

   /**
    * Writes the enchant id into field 4 of slot 0's row when equipped, or of the selected bag row
    * and its itemList copy. No stat changes, because paint reads enchant bonuses from the weapon's
    * row each frame. One scroll is removed by the bag index scanned into enchantScrollList before
    * the list is reloaded.
    */
   private void enchantItem(int itemIndex, int enchant) {
      if (subMode == 0) {
         this.host.hero.itemTable[0][4] = (short)enchant;
      } else if (subMode == 1) {
         this.menuItems[itemIndex][4] = (short)enchant;

         // Finds the itemList element whose position equals equipIndexes[itemIndex], so the stored
         // copy matches the edited menu row.
         for(int i = 0; i < this.host.hero.itemList.size(); ++i) {
            if (this.equipIndexes[itemIndex] == i) {
               short[] entry = (short[])this.host.hero.itemList.elementAt(i);
               entry[4] = (short)enchant;
            }
         }
      }

      this.removeItem(bagItems[this.host.hero.enchantScrollList[this.scrollOffset][2]][0], bagItems[this.host.hero.enchantScrollList[this.scrollOffset][2]][3], -1, bagItems[this.host.hero.enchantScrollList[this.scrollOffset][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursorX);
   }

   /**
    * Puts a gem id into hole pageIndex (field 5 + pageIndex). For an equipped item, the old gem's
    * six bonus columns (3–8 of its dataSet1 row) are subtracted before the new gem's are added, so
    * the hero's stats follow what is socketed. A bag item only gets the field written in its row
    * and itemList copy. One gem is then consumed and the bag reloaded.
    */
   private void inlayGem(int itemIndex, int gem) {
      short bonus;
      int i;
      if (subMode == 0) {
         if (this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] > 0) {
            // take off the bonuses of the gem being replaced
            for(i = 0; i < 6; ++i) {
               bonus = (short)GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] + this.host.hero.gemRowBase - 1, i + 3, 0, (String[])null, false);
               if (bonus != 0) {
                  // Columns 3–5 go to stats[7..9], and column 5 also changes hp[1] by five per
                  // point. Column 6 goes to statusTimers[0], column 7 to stats[24] plus five per
                  // point on stats[6], and column 8 to statusTimers[4]. Example: a column 5 value
                  // of 4 changes stats[9] by 4 and hp[1] by 20.
                  if (i < 3) {
                     this.host.hero.stats[i + 7] -= bonus;
                     if (i == 2) {
                        this.host.hero.hp[1] -= bonus * 5;
                     }
                  } else if (i == 3) {
                     this.host.hero.statusTimers[0] -= bonus;
                  } else if (i == 5) {
                     this.host.hero.statusTimers[4] -= bonus;
                  } else {
                     this.host.hero.stats[24] -= bonus;
                     this.host.hero.stats[6] -= bonus * 5;
                  }
               }
            }
         }

         this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] = (short)gem;

         // Mirror of the removal, using the same column mapping for the new gem's row.
         for(i = 0; i < 6; ++i) {
            bonus = (short)GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[this.cursorX][5 + this.pageIndex] + this.host.hero.gemRowBase - 1, i + 3, 0, (String[])null, false);
            if (bonus != 0) {
               if (i < 3) {
                  this.host.hero.stats[i + 7] += bonus;
                  if (i == 2) {
                     this.host.hero.hp[1] += bonus * 5;
                  }
               } else if (i == 3) {
                  this.host.hero.statusTimers[0] += bonus;
               } else if (i == 5) {
                  this.host.hero.statusTimers[4] += bonus;
               } else {
                  this.host.hero.stats[24] += bonus;
                  this.host.hero.stats[6] += bonus * 5;
               }
            }
         }
      } else if (subMode == 1) {
         this.menuItems[itemIndex][5 + this.pageIndex] = (short)gem;

         for(int j = 0; j < this.host.hero.itemList.size(); ++j) {
            if (this.equipIndexes[itemIndex] == j) {
               short[] entry = (short[])this.host.hero.itemList.elementAt(j);
               entry[5 + this.pageIndex] = (short)gem;
            }
         }
      }

      this.removeItem(bagItems[this.host.hero.gemList[this.scrollOffset][2]][0], bagItems[this.host.hero.gemList[this.scrollOffset][2]][3], -1, bagItems[this.host.hero.gemList[this.scrollOffset][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursorX);
   }

   /**
    * Raises the target's refine level (field 8) by one on success and by zero on failure. Stone
    * effect 2 always succeeds; otherwise random(10000) must fall below successRates at the current
    * level. Only equipped items change stats; the bag path just updates the row and its itemList
    * copy.
    */
   private void refineItem(int itemIdx, int stoneEffect) {
      int success;
      if (stoneEffect == 2) {
         success = 1;
      } else {
         success = this.host.random(10000);
         short level;
         if (subMode == 0) {
            level = this.host.hero.itemTable[this.cursorX][8];
         } else {
            level = this.menuItems[itemIdx][8];
         }

         // Example: at level 3 the threshold is 5000, so a draw of 4999 succeeds and 5000 fails.
         // At level 0 the threshold is 10000, so any draw below it succeeds.
         if (success < this.successRates[level]) {
            success = 1;
         } else {
            success = 0;
         }
      }

      if (subMode == 0) {
         // The level is raised first, so the bonus below uses the new level.
         this.host.hero.itemTable[this.cursorX][8] += success;
         if (this.cursorX == 0 && success == 1) {
            // A weapon success adds column 13 * 3 * the new level to stats[23]; column 2 reaching
            // level 4 adds 24. Other slots add column 13 once per success to stats[12], so after L
            // levels the total is column 13 * L, the figure the detail text shows.
            this.host.hero.stats[23] += GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.itemTable[this.cursorX][0] - 1, 13, 0, (String[])null, false) * 3 * this.host.hero.itemTable[this.cursorX][8];
            // Both achievement checks name dataSet0 row 36: 37 is the one-based equipped id and 36
            // the zero-based bag id.
            if (this.host.hero.itemTable[this.cursorX][0] == 37 && this.host.hero.itemTable[this.cursorX][8] == 9) {
               this.host.achieve(17, true);
            }
         } else if (success == 1) {
            this.host.hero.stats[12] += GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.itemTable[this.cursorX][0] - 1, 13, 0, (String[])null, false);
         }
      } else if (subMode == 1) {
         this.menuItems[itemIdx][8] += success;

         for(int i = 0; i < this.host.hero.itemList.size(); ++i) {
            if (this.equipIndexes[itemIdx] == i) {
               short[] entry = (short[])this.host.hero.itemList.elementAt(i);
               entry[8] += success;
            }
         }

         if (this.menuItems[itemIdx][0] == 36 && this.menuItems[itemIdx][8] == 9) {
            this.host.achieve(17, true);
         }
      }

      if (success == 0) {
         DialogPanel.getInstance(this.host).show("精炼失败", (short[])null, 2);
      } else {
         DialogPanel.getInstance(this.host).show("精炼成功", (short[])null, 2);
      }

      // The stone is removed after the message and before the reload, using the bag index saved in
      // refineStoneList.
      this.removeItem(bagItems[this.host.hero.refineStoneList[this.scrollOffset][2]][0], bagItems[this.host.hero.refineStoneList[this.scrollOffset][2]][3], -1, bagItems[this.host.hero.refineStoneList[this.scrollOffset][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursorX);
   }
}
