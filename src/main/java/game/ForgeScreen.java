package game;

import javax.microedition.lcdui.Graphics;

public final class ForgeScreen extends ItemMenu {
   private short scrollOffset = 0;
   private short scrollTick = 0;
   private int listTop;
   private String[] textLines = new String[]{""};
   private byte margin = 5;
   private short[] successRates = new short[]{10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

   public ForgeScreen(GameHost context) {
      super(context);
      this.view = context.view;
      this.gridSize[2] = 16;
      this.gridSize[1] = 3;
      this.gridSize[0] = 6;
      this.itemCount = (short)(this.gridSize[0] * this.gridSize[1]);
   }

   final void paint(Graphics g) {
      this.drawSelectionIcon(g, lastSelected, 0);
      int notecx = -1;
      int notecy = -1;
      short[] rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 2);
      short boxx = rect[0];
      short boxy = rect[1];
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 3);
      this.view.drawWindow(g, boxx, boxy, GameUtil.screenWidth - (boxx << 1), rect[1] - boxy, 16771517, 24, 24, 1, 8, 3);
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 4);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 5);
      this.view.drawWindow(g, boxx, boxy, GameUtil.screenWidth - (boxx << 1), rect[1] - boxy, 16771517, 24, 24, 1, 8, 3);
      this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 6);
      this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 7);
      if (subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
         if (this.menuItems[this.scrollPos][3] < 9) {
            this.recalcStats(this.menuItems[this.scrollPos]);
         }
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 24);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 2, (short[])null);
      if (this.host.hero.hp[0] > this.host.hero.hp[1]) {
         this.host.hero.hp[0] = this.host.hero.hp[1];
      }

      if (this.attackDelta > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + this.attackDelta + "@", 17, true);
      } else if (this.attackDelta < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + this.attackDelta + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.hp[1] + "", 14, true);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 25);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 3, (short[])null);
      if (this.host.hero.stats[4] > this.host.hero.stats[6]) {
         this.host.hero.stats[4] = this.host.hero.stats[6];
      }

      if (this.defenseDelta > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + this.defenseDelta + "@", 17, true);
      } else if (this.defenseDelta < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + this.defenseDelta + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[6] + "", 14, true);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 22);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 8, (short[])null);
      if (this.hpDelta > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + this.hpDelta + (this.host.hero.burning ? (this.host.foe.stats[10] + (this.host.foe.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 17, true);
      } else if (this.hpDelta < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + this.hpDelta + (this.host.hero.burning ? (this.host.foe.stats[10] + (this.host.foe.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.stats[23] + (this.host.hero.stats[7] << 1) + (this.host.hero.burning ? (this.host.foe.stats[10] + (this.host.foe.stats[7] << 1)) * this.host.hero.skillLevels[15][1] / 10 : 0) + "", 14, true);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 23);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 9, (short[])null);
      if (this.mpDelta > 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9] + this.mpDelta) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.burning ? (this.host.foe.stats[12] + this.host.foe.stats[8] + this.host.foe.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 17, true);
      } else if (this.mpDelta < 0) {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9] + this.mpDelta) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.burning ? (this.host.foe.stats[12] + this.host.foe.stats[8] + this.host.foe.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "@", 18, true);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, (this.host.hero.stats[12] + this.host.hero.stats[8] + this.host.hero.stats[9]) * (100 + 5 * this.host.hero.skillLevels[10][1] + (this.host.hero.hasted ? 5 : 0)) / 100 + (this.host.hero.burning ? (this.host.foe.stats[12] + this.host.foe.stats[8] + this.host.foe.stats[9]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "", 14, true);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 28);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 11, (short[])null);
      int temp = 0;
      if (this.host.hero.large[0][4] > 0 && GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 9, 0, (String[])null, false) > 0) {
         temp = GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 9, 0, (String[])null, false);
      }

      if (this.critDelta > 0) {
         short value = (short)(this.host.hero.statusTimers[1] + this.host.hero.stats[8] / 28 + this.critDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.critDelta < 0) {
         short value = (short)(this.host.hero.statusTimers[1] + this.host.hero.stats[8] / 28 + this.critDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[1] + temp + this.host.hero.stats[8] / 28 + "%", false, (short[])null, 14, 5);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 27);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 16, (short[])null);
      this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "85%", false, (short[])null, 14, 5);
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 26);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 10, (short[])null);
      temp = 0;
      if (this.host.hero.large[0][4] > 0 && GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 6, 0, (String[])null, false) > 0) {
         temp = GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 6, 0, (String[])null, false);
      }

      if (this.speedDelta > 0) {
         short value = (short)(this.host.hero.baseAttack + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + temp + this.speedDelta + this.host.hero.skillLevels[9][1] + (this.host.hero.burning ? (this.host.foe.baseAttack + this.host.foe.stats[8] / 28 + this.host.foe.stats[24] / 14 + this.host.foe.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0));
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.speedDelta < 0) {
         short value = (short)(this.host.hero.baseAttack + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + temp + this.speedDelta + this.host.hero.skillLevels[9][1] + (this.host.hero.burning ? (this.host.foe.baseAttack + this.host.foe.stats[8] / 28 + this.host.foe.stats[24] / 14 + this.host.foe.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0));
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.drawLabel(g, rect[0] + 25, rect[1] + 2, this.host.hero.baseAttack + this.host.hero.stats[8] / 28 + this.host.hero.stats[24] / 14 + this.host.hero.statusTimers[0] + temp + this.host.hero.skillLevels[9][1] + (this.host.hero.burning ? (this.host.foe.baseAttack + this.host.foe.stats[8] / 28 + this.host.foe.stats[24] / 14 + this.host.foe.statusTimers[0]) * this.host.hero.skillLevels[15][1] / 10 : 0) + "%", 14, true);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 30);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 15, (short[])null);
      temp = 0;
      if (this.host.hero.large[0][4] > 0 && GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 7, 0, (String[])null, false) > 0) {
         temp = GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 7, 0, (String[])null, false);
      }

      if (this.dodgeDelta > 0) {
         short value = (short)(this.host.hero.statusTimers[4] + this.dodgeDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.dodgeDelta < 0) {
         short value = (short)(this.host.hero.statusTimers[4] + this.dodgeDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[4] + temp + "%", false, (short[])null, 14, 5);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 31);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 17, (short[])null);
      if (this.luckDelta > 0) {
         short value = (short)(this.host.hero.statusTimers[2] + this.luckDelta);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.luckDelta < 0) {
         short value = (short)(this.host.hero.statusTimers[2] + this.luckDelta);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[2] + "%", false, (short[])null, 14, 5);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 32);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 18, (short[])null);
      temp = 0;
      if (this.host.hero.large[0][4] > 0 && GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 5, 0, (String[])null, false) > 0) {
         temp = GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 5, 0, (String[])null, false);
      }

      if (this.resistDelta > 0) {
         short value = (short)(this.host.hero.statusTimers[3] + this.resistDelta + this.host.hero.skillLevels[12][1] + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.resistDelta < 0) {
         short value = (short)(this.host.hero.statusTimers[3] + this.resistDelta + this.host.hero.skillLevels[12][1] + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[3] + this.host.hero.skillLevels[12][1] + temp + "%", false, (short[])null, 14, 5);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 29);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 16, 24, (short[])null);
      temp = 0;
      if (this.host.hero.large[0][4] > 0 && GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 8, 0, (String[])null, false) > 0) {
         temp = GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[0][4] + this.host.hero.itemBase - 1, 8, 0, (String[])null, false);
      }

      if (this.magicDelta > 0) {
         short value = (short)(this.host.hero.statusTimers[5] + this.magicDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 17, 5);
      } else if (this.magicDelta < 0) {
         short value = (short)(this.host.hero.statusTimers[5] + this.magicDelta + temp);
         if (value / 100 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$$%", false, (short[])null, 14, 5);
         } else if (value / 10 > 0) {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$$%", false, (short[])null, 14, 5);
         } else {
            this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, "$%", false, (short[])null, 14, 5);
         }

         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, value + "$@", false, (short[])null, 18, 5);
      } else {
         this.host.view.drawText(g, rect[0] + 25, rect[1] + 2, this.host.hero.statusTimers[5] + temp + "%", false, (short[])null, 14, 5);
      }

      for(int cara = 0; cara < 9; ++cara) {
         rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, cara + 8);
         this.view.drawTile(g, this.view.menuItems, rect[0], rect[1], 4, 4, (short[])null);
         if (cara == 0) {
            this.view.drawTile(g, this.view.menuB, rect[0] - 22, rect[1] - 7, 5, 3, (short[])null);
         }

         if (cara == 8) {
            this.view.drawTile(g, this.view.menuB, rect[0] + 8, rect[1] - 7, 5, 4, (short[])null);
         }

         if (cara == this.cursor) {
            notecx = rect[0];
            notecy = rect[1];
         }

         if (this.host.hero.stats[cara + 15] > 0 && cara != 8) {
            this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 9, this.host.hero.large[cara][10], (short[])null);
         }

         if (cara == 8) {
            this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 9, 8, (short[])null);
         }
      }

      if (notecx != -1 && notecy != -1 && subMode == 0 && this.menuMode == 1) {
         int up2 = this.host.timers[0] / 4 % 2;
         this.view.drawTile(g, this.view.menuItems, notecx, notecy, up2 + 11, -1, (short[])null);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 17);
      this.view.drawTile(g, this.view.menuB, rect[0], rect[1], 21, 0, (short[])null);
      this.drawLabel(g, rect[0] + 16, rect[1] + 4, this.host.hero.gold + "", 14, true);
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 20);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 21);
      short boxx2 = rect[0];
      short boxy3 = rect[1];
      byte uniwidth = this.gridSize[2];
      byte intervelx = this.gridSize[0];
      int numx = (boxx2 - boxx - uniwidth * (intervelx - 1) - 16) / 2 - 2;
      int numy = (boxy3 - boxy - uniwidth * (this.gridSize[1] - 1) - 16) / 2;
      int totalrow = this.itemCount / intervelx + (this.itemCount % intervelx + (intervelx - 1)) / intervelx;
      int remain = totalrow;
      if (totalrow > this.gridSize[1]) {
         remain = this.gridSize[1];
      }

      // first cell of the page that holds the selection
      int listDex = this.scrollPos / (remain * intervelx) * (remain * intervelx);
      int tempx = boxy + numy;
      int l = 0;

      for(int cb = 0; cb < remain; ++cb) {
         for(int cl = 0; cl < intervelx; ++cl) {
            l = cb * intervelx + cl + listDex;
            int gx = boxx + cl * uniwidth + numx;
            if (l >= this.itemCount) {
               break;
            }

            this.view.drawTile(g, this.view.menuItems, gx + 8, tempx + 8, 4, 4, (short[])null);
            if (this.menuItems != null && l < this.menuItems.length) {
               this.view.drawTile(g, this.view.menuB, gx + 8, tempx + 8, 9, this.menuItems[l][10], (short[])null);
               if (this.menuItems[l][2] > 9) {
                  this.host.view.drawText(g, gx + 7, tempx + 10, this.menuItems[l][2] + "", false, (short[])null, 6, 5);
               } else {
                  this.host.view.drawText(g, gx + 11, tempx + 10, this.menuItems[l][2] + "", false, (short[])null, 6, 5);
               }
            }

            if (l == this.scrollPos) {
               notecx = gx + 8;
               notecy = tempx + 8;
            }
         }

         if (l >= this.itemCount) {
            break;
         }

         tempx += uniwidth;
      }

      if (notecx != -1 && notecy != -1 && subMode == 1 && this.menuMode == 1) {
         int up2 = this.host.timers[0] / 4 % 2;
         this.view.drawTile(g, this.view.menuItems, notecx, notecy, up2 + 11, -1, (short[])null);
      }

      short total = this.itemCount;
      if (total > this.gridSize[0] * this.gridSize[1]) {
         int pages = total / (this.gridSize[0] * this.gridSize[1]);
         int barOffset;
         if (listDex / (remain * intervelx) == 0) {
            barOffset = 0;
         } else if (listDex / (remain * intervelx) == pages - 1) {
            barOffset = 16;
         } else {
            barOffset = 16 / (pages - 1) * (listDex / (remain * intervelx));
         }

         this.view.drawTile(g, this.view.menuA, boxx2 - 7, boxy3 - 36, 12, 3, (short[])null);
         this.view.drawTile(g, this.view.menuA, boxx2 - 7, boxy3 - 36, 12, 4, (short[])null);
         this.view.drawTile(g, this.view.menuA, boxx2 - 7, boxy3 - 36, 12, 0, (short[])null);
         this.view.drawTile(g, this.view.menuA, boxx2 - 7, boxy3 - 36, 12, 1, (short[])null);
         this.view.drawTile(g, this.view.menuA, boxx2 - 7, boxy3 - 36 + barOffset, 12, 2, (short[])null);
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 18);
      boxx = rect[0];
      boxy = rect[1];
      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 19);
      this.view.drawWindow(g, boxx, boxy, rect[0] - boxx, rect[1] - boxy, 16771517, 24, 24, 1, 9, 3);
      String noteName = this.itemName(subMode == 1 ? this.scrollPos : this.cursor);
      int gear = 0;
      if (subMode == 0) {
         if (this.host.hero.stats[15 + this.cursor] > 0 && this.cursor != 8) {
            gear = GameUtil.readTable(this.view.equipTable, this.host.hero.stats[15 + this.cursor] - 1, 13, 0, (String[])null, false);
         }
      } else if (subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
         if (this.menuItems[this.scrollPos][3] < 15) {
            gear = GameUtil.readTable(this.menuItems[this.scrollPos][3] < 9 ? this.view.equipTable : this.view.gemTable, this.menuItems[this.scrollPos][0], 13, 0, (String[])null, false);
         }
      }

      switch(gear) {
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

      if (this.menuMode == 1) {
         g.drawString(noteName, (boxx + rect[0]) / 2, boxy + 5, 17);
         if (subMode == 0 && this.host.hero.stats[15 + this.cursor] > 0 && this.cursor != 8 || subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
            String note2 = "";
            String[] temp1;
            if (subMode == 0 && this.cursor == 0 || subMode == 1 && this.menuItems[this.scrollPos][3] == 1) {
               temp1 = new String[]{""};
               if ((subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) > 0) {
                  GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) + this.host.hero.itemBase - 1, 0, 0, temp1, false);
                  temp1[0] = GameUtil.split(temp1[0], '/')[1];
               } else {
                  temp1[0] = "无";
               }

               note2 = note2 + "\n附魔：" + temp1[0];
            }

            byte holes = this.getRequiredLevel(subMode == 1 ? (int)this.menuItems[this.scrollPos][0] : this.host.hero.stats[15 + this.cursor] - 1);
            if (holes > 0 && subMode == 0 || holes > 0 && subMode == 1 && this.menuItems[this.scrollPos][3] < 9) {
               for(int jj = 0; jj < holes; ++jj) {
                  temp1 = new String[]{""};
                  if ((subMode == 0 ? this.host.hero.large[this.cursor][jj + 5] : this.menuItems[this.scrollPos][jj + 5]) > 0) {
                     GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[this.cursor][jj + 5] : this.menuItems[this.scrollPos][jj + 5]) + this.host.hero.slotBase - 1, 0, 0, temp1, false);
                     temp1[0] = GameUtil.split(temp1[0], '/')[1];
                  } else {
                     temp1[0] = "无";
                  }

                  note2 = note2 + "\n孔" + (jj + 1) + "：" + temp1[0];
               }
            }

            if (subMode == 0 && this.host.hero.large[this.cursor][8] > 0 || subMode == 1 && this.menuItems[this.scrollPos][8] > 0) {
               note2 = note2 + "\n精炼:+";
               if (subMode == 0) {
                  gear = GameUtil.readTable(this.view.equipTable, this.host.hero.stats[15 + this.cursor] - 1, 13, 0, (String[])null, false) * (this.cursor == 0 ? GameHost.bonusOf(this.host.hero.large[this.cursor][8]) : this.host.hero.large[this.cursor][8]);
                  note2 = note2 + (this.cursor == 0 ? gear * 3 : gear);
                  note2 = note2 + (this.cursor == 0 ? "攻击" : "防御");
               } else {
                  gear = GameUtil.readTable(this.view.equipTable, this.menuItems[this.scrollPos][0], 13, 0, (String[])null, false) * (this.menuItems[this.scrollPos][3] == 1 ? GameHost.bonusOf(this.menuItems[this.scrollPos][8]) : this.menuItems[this.scrollPos][8]);
                  note2 = note2 + (this.menuItems[this.scrollPos][3] == 1 ? gear * 3 : gear);
                  note2 = note2 + (this.menuItems[this.scrollPos][3] == 1 ? "攻击" : "防御");
               }
            }

            this.textLines = this.view.wrapText(this.itemDescription(subMode == 1 ? this.scrollPos : this.cursor) + note2, rect[0] - boxx, false, 0, true);
            g.setClip(GameUtil.screenWidth / 2 - (rect[0] - boxx) / 2, boxy + (rect[1] - boxy) / 2 + 1, rect[0] - boxx, (rect[1] - boxy) / 2 - 2);
            int rows = rect[1] - boxy;
            int lineY = ((rect[1] - boxy) / 2 - this.view.lineHeight) / 2 + 2;

            for(int line = 0; line < rows; ++line) {
               if (line >= this.textLines.length) {
                  break;
               }

               GameUtil.drawText(this.textLines[line], GameUtil.screenWidth / 2 - (rect[0] - boxx) / 2 + 1, (rect[1] + boxy) / 2 + lineY - this.scrollOffset, g, 13421772, 0, 20);
               lineY += this.view.lineHeight;
            }

            // auto-scroll the description when it does not fit
            if (this.textLines.length > 1 && this.pendingKind == 0) {
               this.scrollTick = (short)(this.scrollTick + 7);
               if (this.scrollTick > this.view.lineHeight) {
                  if (this.scrollTick > this.view.lineHeight << 3) {
                     this.scrollTick = 0;
                  } else {
                     ++this.scrollOffset;
                  }
               }

               if (this.scrollOffset > (this.textLines.length - 1) * this.view.lineHeight) {
                  this.scrollTick = 0;
                  this.scrollOffset = 0;
               }
            }
         }
      }

      g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      if (this.pendingKind == 1) {
         short boxht = (short)(24 * (this.dirtyFlags.length + 1));
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - boxht / 2, 82, boxht, 15196085, 24, 24, 1, 8, 3);
         this.drawPageArrows(g, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + boxht / 2, 3);
         this.view.boxX = GameUtil.screenWidth / 2 - 36;
         this.view.boxY = GameUtil.screenHeight / 2 - boxht / 2 + this.margin;
         this.view.boxH = GameUtil.screenHeight / 2 - boxht / 2 + 48 + this.margin;
         this.view.boxW = 72;
         this.view.boxHeight = 20;

         for(int kk = 0; kk < this.dirtyFlags.length; ++kk) {
            this.view.drawTile(g, this.view.menuB, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - boxht / 2 + this.margin + 3 + kk * 24, 22, this.dirtyFlags[kk], (short[])null);
            if (kk == this.subPage) {
               notecx = GameUtil.screenWidth / 2 + 6;
               notecy = GameUtil.screenHeight / 2 - boxht / 2 + this.margin + kk * 24 + 6;
            }
         }

         if (notecx != -1 && notecy != -1 && this.menuMode == 1) {
            int notez1 = this.host.timers[0] / 2 % 3 + 1;
            this.view.drawTile(g, this.view.menuB, notecx + notez1, notecy + notez1, 5, 2, (short[])null);
         }
      }

      if (this.pendingKind == 2) {
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 76 - 5, GameUtil.screenHeight / 2 - 72, 162, 144, 15196085, 24, 24, 1, 8, 3);
         String temps = "";
         String[] tempS;
         if (subMode == 0 && this.cursor == 0 || subMode == 1 && this.menuItems[this.scrollPos][3] == 1) {
            tempS = new String[]{""};
            if ((subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) > 0) {
               GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) + this.host.hero.itemBase - 1, 0, 0, tempS, false);
               tempS[0] = GameUtil.split(tempS[0], '/')[1];
            } else {
               tempS[0] = "无";
            }

            temps = temps + "\n附魔：" + tempS[0];
         }

         byte holes = this.getRequiredLevel(subMode == 1 ? (int)this.menuItems[this.scrollPos][0] : this.host.hero.stats[15 + this.cursor] - 1);
         if (holes > 0 && subMode == 0 || holes > 0 && subMode == 1 && this.menuItems[this.scrollPos][3] < 9) {
            for(int jj = 0; jj < holes; ++jj) {
               tempS = new String[]{""};
               if ((subMode == 0 ? this.host.hero.large[this.cursor][jj + 5] : this.menuItems[this.scrollPos][jj + 5]) > 0) {
                  GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[this.cursor][jj + 5] : this.menuItems[this.scrollPos][jj + 5]) + this.host.hero.slotBase - 1, 0, 0, tempS, false);
                  tempS[0] = GameUtil.split(tempS[0], '/')[1];
               } else {
                  tempS[0] = "无";
               }

               temps = temps + "\n孔" + (jj + 1) + "：" + tempS[0];
            }
         }

         if (subMode == 0 && this.host.hero.large[this.cursor][8] > 0 || subMode == 1 && this.menuItems[this.scrollPos][8] > 0) {
            temps = temps + "\n精炼:+";
            if (subMode == 0) {
               gear = GameUtil.readTable(this.view.equipTable, this.host.hero.stats[15 + this.cursor] - 1, 13, 0, (String[])null, false) * (this.cursor == 0 ? GameHost.bonusOf(this.host.hero.large[this.cursor][8]) : this.host.hero.large[this.cursor][8]);
               temps = temps + (this.cursor == 0 ? gear * 3 : gear);
               temps = temps + (this.cursor == 0 ? "攻击" : "防御");
            } else {
               gear = GameUtil.readTable(this.view.equipTable, this.menuItems[this.scrollPos][0], 13, 0, (String[])null, false) * (this.menuItems[this.scrollPos][3] == 1 ? GameHost.bonusOf(this.menuItems[this.scrollPos][8]) : this.menuItems[this.scrollPos][8]);
               temps = temps + (this.menuItems[this.scrollPos][3] == 1 ? gear * 3 : gear);
               temps = temps + (this.menuItems[this.scrollPos][3] == 1 ? "攻击" : "防御");
            }
         }

         this.textLines = this.view.wrapText(this.itemName(subMode == 1 ? this.scrollPos : this.cursor) + "：\n" + this.itemDescription(subMode == 1 ? this.scrollPos : this.cursor) + temps, 142, false, 0, true);
         DetailPanel.getToasts(this.host).drawList(g, GameUtil.screenWidth / 2 - 76 + 5, GameUtil.screenHeight / 2 - 72 + this.margin, 162, 144 - this.margin, this.textLines, this.listTop, (short[])null, 13421772, 0, false);
         int visi = (144 - (this.margin << 1)) / this.view.lineHeight;
         if (this.listTop > 0) {
            this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, (short[])null);
         }

         if (this.listTop + visi < this.textLines.length) {
            this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, (short[])null);
         }

         this.drawPageArrows(g, GameUtil.screenWidth / 2 - 76, GameUtil.screenHeight / 2 + 72, 2);
      }

      if (this.pendingKind == 3) {
         byte holes = (byte)this.getRequiredLevel(subMode == 1 ? (int)this.menuItems[this.scrollPos][0] : this.host.hero.stats[15 + this.cursor] - 1);
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 60, 154, 120, 15196085, 24, 24, 1, 8, 3);
         this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 20, 16, -1, (short[])null);
         short kk = (short)(GameUtil.screenWidth / 2 - 72 + 20);

         for(int q = 0; q < holes; ++q) {
            short ip = (short)(GameUtil.screenHeight / 2 - 60 + 16 + q * 24);
            this.view.drawTile(g, this.view.menuB, kk, ip, 8, 16, (short[])null);
            if ((subMode == 0 ? this.host.hero.large[this.cursor][q + 5] : this.menuItems[this.scrollPos][q + 5]) > 0) {
               byte icon = (byte)GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[this.cursor][q + 5] : this.menuItems[this.scrollPos][q + 5]) + this.host.hero.slotBase - 1, 14, 0, (String[])null, false);
               this.view.drawTile(g, this.view.menuB, kk, ip, 9, icon, (short[])null);
               String[] tempS = new String[]{""};
               GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[this.cursor][q + 5] : this.menuItems[this.scrollPos][q + 5]) + this.host.hero.slotBase - 1, 0, 0, tempS, false);
               tempS[0] = GameUtil.split(tempS[0], '/')[0];
               GameUtil.drawText(tempS[0], kk + 20, ip - 9, g, 13421772, 0, 20);
            } else {
               GameUtil.drawText("无", kk + 20, ip - 9, g, 13421772, 0, 20);
            }

            if ((subMode == 0 ? this.host.hero.large[this.cursor][5 + this.pageIndex] : this.menuItems[this.scrollPos][5 + this.pageIndex]) > 0) {
               String[] tempS = new String[]{""};
               GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[this.cursor][5 + this.pageIndex] : this.menuItems[this.scrollPos][5 + this.pageIndex]) + this.host.hero.slotBase - 1, 0, 0, tempS, false);
               tempS[0] = GameUtil.split(tempS[0], '/')[1];
               GameUtil.drawText(tempS[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 60 - 35, g, 13421772, 0, 17);
            }

            if (q == this.pageIndex) {
               int offset = this.host.timers[0] / 2 % 3 + 1;
               this.view.drawTile(g, this.view.menuB, kk + offset, ip + offset, 5, 2, (short[])null);
            }
         }

         this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 60, 3);
      }

      if (this.pendingKind == 4) {
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 36, 154, 72, 15196085, 24, 24, 1, 8, 3);
         this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 16, -1, (short[])null);
         short kk = (short)(GameUtil.screenWidth / 2 - 72 + 20);
         short ip = (short)(GameUtil.screenHeight / 2 - 36 + 16);
         this.view.drawTile(g, this.view.menuB, kk, ip, 8, 16, (short[])null);
         if ((subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) > 0) {
            byte icon = (byte)GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) + this.host.hero.itemBase - 1, 14, 0, (String[])null, false);
            this.view.drawTile(g, this.view.menuB, kk, ip, 9, icon, (short[])null);
            String[] tempS = new String[]{""};
            GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) + this.host.hero.itemBase - 1, 0, 0, tempS, false);
            tempS[0] = GameUtil.split(tempS[0], '/')[0];
            GameUtil.drawText(tempS[0], kk + 20, ip - 9, g, 13421772, 0, 20);
            GameUtil.readTable(this.view.gemTable, (subMode == 0 ? this.host.hero.large[0][4] : this.menuItems[this.scrollPos][4]) + this.host.hero.itemBase - 1, 0, 0, tempS, false);
            tempS[0] = GameUtil.split(tempS[0], '/')[1];
            GameUtil.drawText(tempS[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 36 - 30, g, 13421772, 0, 17);
         } else {
            GameUtil.drawText("无", kk + 20, ip - 9, g, 13421772, 0, 20);
         }

         int offset = this.host.timers[0] / 2 % 3 + 1;
         this.view.drawTile(g, this.view.menuB, kk + offset, ip + offset, 5, 2, (short[])null);
         this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 36, 3);
      }

      if (this.pendingKind == 5) {
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72, 154, 144, 15196085, 24, 24, 1, 8, 3);
         if (this.host.hero.count11 == 0) {
            GameUtil.drawText("没有材料", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - this.view.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
         } else {
            this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int kk = 0; kk < this.host.hero.count11; ++kk) {
               if (kk <= 3) {
                  short ip = (short)(GameUtil.screenWidth / 2);
                  short q = (short)(GameUtil.screenHeight / 2 - 72 + 8 + kk * 24);
                  String[] tempS = new String[]{""};
                  GameUtil.readTable(this.view.gemTable, this.host.hero.targetCells[kk + this.listTop][0], 0, 0, tempS, false);
                  tempS[0] = GameUtil.split(tempS[0], '/')[0];
                  GameUtil.drawText(tempS[0] + "   " + this.host.hero.targetCells[kk + this.listTop][1], ip, q, g, 13421772, 0, 17);
                  if (kk + this.listTop == this.subPage) {
                     String[] detail = new String[]{""};
                     GameUtil.readTable(this.view.gemTable, this.host.hero.targetCells[kk + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameUtil.split(detail[0], '/')[1];
                     GameUtil.drawText(detail[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     notecx = GameUtil.screenWidth / 2 - 5;
                     notecy = q + 5;
                  }
               }
            }

            if (notecx != -1 && notecy != -1 && this.menuMode == 1) {
               int notez1 = this.host.timers[0] / 2 % 3 + 1;
               this.view.drawTile(g, this.view.menuB, notecx + notez1, notecy + notez1, 5, 2, (short[])null);
            }

            if (this.host.hero.count11 > 4) {
               if (this.subPage > 0) {
                  this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 10, 4, 2, (short[])null);
               }

               if (1 + this.subPage < this.host.hero.count11) {
                  this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 10, 4, 3, (short[])null);
               }
            }

            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
         }
      }

      if (this.pendingKind == 6) {
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72, 154, 144, 15196085, 24, 24, 1, 8, 3);
         this.view.boxX = GameUtil.screenWidth / 2 - 72;
         this.view.boxY = GameUtil.screenHeight / 2 - 72 + 4;
         this.view.boxW = 144;
         this.view.boxHeight = this.view.lineHeight + 4;
         if (this.host.hero.count12 == 0) {
            GameUtil.drawText("没有材料", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - this.view.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
         } else {
            this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int kk = 0; kk < this.host.hero.count12; ++kk) {
               if (kk <= 3) {
                  short ip = (short)(GameUtil.screenWidth / 2);
                  short q = (short)(GameUtil.screenHeight / 2 - 72 + 8 + kk * 24);
                  String[] tempS = new String[]{""};
                  GameUtil.readTable(this.view.gemTable, this.host.hero.list12[kk + this.listTop][0], 0, 0, tempS, false);
                  tempS[0] = GameUtil.split(tempS[0], '/')[0];
                  GameUtil.drawText(tempS[0] + "   " + this.host.hero.list12[kk + this.listTop][1], ip, q, g, 13421772, 0, 17);
                  if (kk + this.listTop == this.subPage) {
                     String[] detail = new String[]{""};
                     GameUtil.readTable(this.view.gemTable, this.host.hero.list12[kk + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameUtil.split(detail[0], '/')[1];
                     GameUtil.drawText(detail[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     notecx = GameUtil.screenWidth / 2 - 5;
                     notecy = q + 5;
                  }
               }
            }

            if (notecx != -1 && notecy != -1 && this.menuMode == 1) {
               int notez1 = this.host.timers[0] / 2 % 3 + 1;
               this.view.drawTile(g, this.view.menuB, notecx + notez1, notecy + notez1, 5, 2, (short[])null);
            }

            if (this.host.hero.count12 > 4) {
               if (this.subPage > 0) {
                  this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 10, 4, 2, (short[])null);
               }

               if (1 + this.subPage < this.host.hero.count12) {
                  this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 10, 4, 3, (short[])null);
               }
            }

            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
         }
      }

      if (this.pendingKind == 7) {
         this.view.drawWindow(g, GameUtil.screenWidth / 2 - 72 - 5, GameUtil.screenHeight / 2 - 72, 154, 144, 16771517, 24, 24, 1, 8, 3);
         this.view.boxX = GameUtil.screenWidth / 2 - 72;
         this.view.boxY = GameUtil.screenHeight / 2 - 72 + 4;
         this.view.boxW = 144;
         this.view.boxHeight = this.view.lineHeight + 4;
         if (this.host.hero.count13 == 0) {
            GameUtil.drawText("没有材料", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - this.view.font.getHeight() / 2, g, 13421772, 0, 17);
            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 2);
         } else {
            this.view.drawTile(g, this.view.menuItems, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 32, 16, -1, (short[])null);

            for(int kk = 0; kk < this.host.hero.count13; ++kk) {
               if (kk <= 3) {
                  short ip = (short)(GameUtil.screenWidth / 2);
                  short q = (short)(GameUtil.screenHeight / 2 - 72 + 8 + kk * 24);
                  String[] tempS = new String[]{""};
                  GameUtil.readTable(this.view.gemTable, this.host.hero.list13[kk + this.listTop][0], 0, 0, tempS, false);
                  tempS[0] = GameUtil.split(tempS[0], '/')[0];
                  GameUtil.drawText(tempS[0] + "   " + this.host.hero.list13[kk + this.listTop][1], ip, q, g, 13421772, 0, 17);
                  if (kk + this.listTop == this.subPage) {
                     String[] detail = new String[]{""};
                     GameUtil.readTable(this.view.gemTable, this.host.hero.list13[kk + this.listTop][0], 0, 0, detail, false);
                     detail[0] = GameUtil.split(detail[0], '/')[1];
                     GameUtil.drawText(detail[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, g, 13421772, 0, 17);
                     notecx = GameUtil.screenWidth / 2 - 5;
                     notecy = q + 5;
                  }
               }
            }

            if (notecx != -1 && notecy != -1 && this.menuMode == 1) {
               int notez1 = this.host.timers[0] / 2 % 3 + 1;
               this.view.drawTile(g, this.view.menuB, notecx + notez1, notecy + notez1, 5, 2, (short[])null);
            }

            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 72, GameUtil.screenHeight / 2 + 72, 3);
         }
      }

      rect = this.view.slotRect((short[])null, this.view.menuA, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, lastSelected, 1);
      this.drawPageArrows(g, GameUtil.screenWidth - rect[0] - 5, rect[1], 3);
      this.host.redrawFlags = 0;
   }

   final void handleKey(int key) {
      switch(key) {
      case -7:
         this.magicDelta = 0;
         this.resistDelta = 0;
         this.luckDelta = 0;
         this.dodgeDelta = 0;
         this.critDelta = 0;
         this.speedDelta = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.defenseDelta = 0;
         this.attackDelta = 0;
         if (this.menuMode == 1 && this.pendingKind == 0) {
            this.scrollOffset = 0;
            this.scrollTick = 0;
            this.menuMode = 0;
            this.pageIndex = 0;
            this.subPage = 0;
            this.scrollPos = 0;
            this.cursor = 0;
            subMode = 0;
            this.menuItems = null;
            this.itemCount = (short)(this.gridSize[0] * this.gridSize[1]);
         } else {
            switch(this.pendingKind) {
            case 0:
               this.host.paused = false;
               this.scrollPos = 0;
               this.cursor = 0;
               this.reset();
               return;
            case 1:
               this.subPage = 0;
               this.clearFlags();
               this.pendingKind = 0;
               break;
            case 2:
               this.pendingKind = 0;
               break;
            case 3:
               this.pageIndex = 0;
               this.pendingKind = 0;
               break;
            case 4:
               this.pendingKind = 0;
               break;
            case 5:
               this.subPage = 0;
               this.pendingKind = 3;
               break;
            case 6:
               this.subPage = 0;
               this.pendingKind = 4;
               break;
            case 7:
               this.subPage = 0;
               this.pendingKind = 0;
            }
         }

         this.view.resetKeys();
         break;
      case -6:
      case -5:
      case 53:
         this.magicDelta = 0;
         this.resistDelta = 0;
         this.luckDelta = 0;
         this.dodgeDelta = 0;
         this.critDelta = 0;
         this.speedDelta = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.defenseDelta = 0;
         this.attackDelta = 0;
         if (this.menuMode == 0) {
            this.scrollOffset = 0;
            this.scrollTick = 0;
            this.menuMode = 1;
            super.loadEntries(2, this.cursor);
            this.itemCount = this.paddedCount(0);
         } else if (this.pendingKind == 0) {
            if (subMode == 0 && this.cursor <= 7 && this.host.hero.stats[15 + this.cursor] > 0) {
               this.buildOptions(this.cursor);
               this.pendingKind = 1;
            }

            if (subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
               this.buildOptions(this.scrollPos);
               this.pendingKind = 1;
            }
         } else if (this.pendingKind == 1) {
            switch(this.dirtyFlags[this.subPage]) {
            case 0: {
               String[] newText = new String[]{""};
               GameUtil.readTable(this.host.view.equipTable, this.menuItems[this.scrollPos][0], 0, 0, newText, false);
               newText[0] = GameUtil.split(newText[0], '/')[0];
               if (this.menuItems[this.scrollPos][9] > 0) {
                  newText[0] = "卓越的" + newText[0];
               }

               if (this.menuItems[this.scrollPos][3] == 1) {
                  this.applyBonuses(this.host.hero.large[0][0] - 1, -1);
                  this.view.switchItem(0, GameUtil.readTable(this.host.view.equipTable, this.menuItems[this.scrollPos][0], 15, 0, (String[])null, false));
                  this.applyItemChange(this.host.hero.large[0], 1, 0, false);
                  this.applyItemChange(this.menuItems[this.scrollPos], 0, 0, false);
                  this.applyBonuses(this.host.hero.large[0][0] - 1, 1);
               } else {
                  this.applyBonuses(this.host.hero.large[this.menuItems[this.scrollPos][3] - 1][0] - 1, -1);
                  this.applyItemChange(this.host.hero.large[this.menuItems[this.scrollPos][3] - 1], 1, this.menuItems[this.scrollPos][3] - 1, false);
                  short[] tempz1 = new short[]{this.menuItems[this.scrollPos][0], this.menuItems[this.scrollPos][1], this.menuItems[this.scrollPos][2], this.menuItems[this.scrollPos][3]};
                  this.applyItemChange(this.menuItems[this.scrollPos], 0, this.menuItems[this.scrollPos][3] - 1, false);
                  this.applyBonuses(tempz1[0], 1);
               }

               DetailPanel.getToasts(this.host).show(this.host.strings[102] + newText[0], (short[])null, 2);
               this.scrollOffset = 0;
               this.scrollTick = 0;
               this.pendingKind = 0;
               this.subPage = 0;
               this.clearFlags();
               break;
            }
            case 1:
            case 3:
            case 7:
            default:
               break;
            case 2:
               if (this.host.hero.addItem(this.menuItems[this.scrollPos][0])) {
                  this.removeItem(this.menuItems[this.scrollPos][0], this.menuItems[this.scrollPos][3], -1, this.menuItems[this.scrollPos][1], 0, 0, 0, 0, 0, 0);
               }

               super.loadEntries(2, this.cursor);
               this.pendingKind = 0;
               this.subPage = 0;
               this.clearFlags();
               break;
            case 4: {
               short item;
               if (subMode == 0) {
                  item = this.host.hero.large[this.cursor][8];
               } else {
                  item = this.menuItems[this.scrollPos][8];
               }

               if (item == 9) {
                  DetailPanel.getToasts(this.host).show("精炼已达最高级", (short[])null, 2);
               } else {
                  this.listTop = 0;
                  this.host.hero.count13 = this.countPotions();
                  this.pendingKind = 7;
                  this.subPage = 0;
                  this.clearFlags();
               }
               break;
            }
            case 5:
               this.pendingKind = 3;
               this.subPage = 0;
               this.clearFlags();
               break;
            case 6:
               this.pendingKind = 4;
               this.subPage = 0;
               this.clearFlags();
               break;
            case 8:
               this.listTop = 0;
               this.pendingKind = 2;
               this.subPage = 0;
               this.clearFlags();
               break;
            case 9:
               if (DetailPanel.getToasts(this.host).confirm(this.host.strings[91], 0)) {
                  this.removeItem(this.menuItems[this.scrollPos][0], this.menuItems[this.scrollPos][3], -this.menuItems[this.scrollPos][2], this.menuItems[this.scrollPos][1], this.menuItems[this.scrollPos][4], this.menuItems[this.scrollPos][5], this.menuItems[this.scrollPos][6], this.menuItems[this.scrollPos][7], this.menuItems[this.scrollPos][8], this.menuItems[this.scrollPos][9]);
                  super.loadEntries(2, this.cursor);
                  this.pendingKind = 0;
                  this.subPage = 0;
                  this.clearFlags();
               }
            }

            this.magicDelta = 0;
            this.resistDelta = 0;
            this.luckDelta = 0;
            this.dodgeDelta = 0;
            this.critDelta = 0;
            this.speedDelta = 0;
            this.mpDelta = 0;
            this.hpDelta = 0;
            this.defenseDelta = 0;
            this.attackDelta = 0;
         } else if (this.pendingKind == 3) {
            this.listTop = 0;
            this.host.hero.count11 = this.countEquipments();
            if (this.host.hero.count11 > 0) {
               this.host.hero.targetCells = new short[this.host.hero.count11][3];
               short count = 0;

               for(int i = 0; i < bagItems.length; ++i) {
                  if (bagItems[i][3] == 11) {
                     this.host.hero.targetCells[count][0] = bagItems[i][0];
                     this.host.hero.targetCells[count][1] = bagItems[i][2];
                     this.host.hero.targetCells[count][2] = (short)i;
                     ++count;
                  }
               }
            }

            this.pendingKind = 5;
         } else if (this.pendingKind == 4) {
            this.listTop = 0;
            this.host.hero.count12 = this.countMaterials();
            if (this.host.hero.count12 > 0) {
               this.host.hero.list12 = new short[this.host.hero.count12][3];
               short count = 0;

               for(int i = 0; i < bagItems.length; ++i) {
                  if (bagItems[i][3] == 12) {
                     this.host.hero.list12[count][0] = bagItems[i][0];
                     this.host.hero.list12[count][1] = bagItems[i][2];
                     this.host.hero.list12[count][2] = (short)i;
                     ++count;
                  }
               }
            }

            this.pendingKind = 6;
         } else if (this.pendingKind == 5) {
            if (this.host.hero.count11 > 0) {
               this.setSlotItem(this.scrollPos, GameUtil.readTable(this.view.gemTable, this.host.hero.targetCells[this.subPage][0], 2, 0, (String[])null, false));
               this.pageIndex = 0;
               this.subPage = 0;
               this.pendingKind = 0;
            }
         } else if (this.pendingKind == 6) {
            if (this.host.hero.count12 > 0) {
               this.assignSlot(this.scrollPos, GameUtil.readTable(this.view.gemTable, this.host.hero.list12[this.subPage][0], 2, 0, (String[])null, false));
               this.subPage = 0;
               this.pendingKind = 0;
            }
         } else if (this.pendingKind == 7 && this.host.hero.count13 > 0) {
            this.refineItem(this.scrollPos, GameUtil.readTable(this.view.gemTable, this.host.hero.list13[this.subPage][0], 2, 0, (String[])null, false));
            this.subPage = 0;
            this.pendingKind = 0;
         }

         this.view.resetKeys();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         this.magicDelta = 0;
         this.resistDelta = 0;
         this.luckDelta = 0;
         this.dodgeDelta = 0;
         this.critDelta = 0;
         this.speedDelta = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.defenseDelta = 0;
         this.attackDelta = 0;
         if (this.menuMode == 0) {
            if (key == -4 || key == -3 || key == 52 || key == 54) {
               super.scrollTo(key, lastSelected);
            }

            if (key == -2 || key == 56) {
               this.scrollOffset = 0;
               this.scrollTick = 0;
               this.menuMode = 1;
               super.loadEntries(2, this.cursor);
               this.itemCount = this.paddedCount(0);
            }
         } else if (this.pendingKind == 0) {
            this.scrollOffset = 0;
            this.scrollTick = 0;
            switch(subMode) {
            case 0:
               if (key != -2 && key != 56) {
                  this.cursor = (short)GameUtil.moveIndex(this.cursor, 9, key, 5);
                  super.loadEntries(2, this.cursor);
                  this.itemCount = this.paddedCount(0);
               } else {
                  subMode = 1;
                  this.scrollPos = 0;
               }
               break;
            case 1:
               if (this.scrollPos < this.gridSize[0] && (key == -1 || key == 50)) {
                  subMode = 0;
                  this.scrollPos = 0;
                  super.loadEntries(2, this.cursor);
                  this.itemCount = this.paddedCount(0);
               } else {
                  int rows = this.itemCount / this.gridSize[0] + (this.itemCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                  this.scrollPos = (short)moveCursor(this.scrollPos, rows, this.gridSize[0], this.itemCount - 1, key);
               }
            }
         } else if (this.pendingKind == 1) {
            this.subPage = (byte)GameUtil.moveIndex(this.subPage, this.dirtyFlags.length, key, 2);
         } else if (this.pendingKind == 2) {
            int visible = 134 / this.view.lineHeight;
            if (this.textLines.length > visible) {
               this.listTop = GameUtil.moveIndex(this.listTop, this.textLines.length - visible + 1, key, 2);
            }
         } else if (this.pendingKind == 3) {
            byte count = this.getRequiredLevel(subMode == 1 ? (int)this.menuItems[this.scrollPos][0] : this.host.hero.stats[15 + this.cursor] - 1);
            this.pageIndex = (byte)GameUtil.moveIndex(this.pageIndex, count, key, 2);
         } else if (this.pendingKind == 5) {
            if (this.host.hero.count11 > 0) {
               this.subPage = (byte)GameUtil.moveIndex(this.subPage, this.host.hero.count11, key, 2);
               if (this.subPage > 2) {
                  this.listTop = (short)(this.subPage - 3);
               }
            }
         } else if (this.pendingKind == 6) {
            if (this.host.hero.count12 > 0) {
               this.subPage = (byte)GameUtil.moveIndex(this.subPage, this.host.hero.count12, key, 2);
               if (this.subPage > 2) {
                  this.listTop = (short)(this.subPage - 3);
               }
            }
         } else if (this.pendingKind == 7 && this.host.hero.count13 > 0) {
            this.subPage = (byte)GameUtil.moveIndex(this.subPage, this.host.hero.count13, key, 2);
         }

         this.view.resetKeys();
         break;
      case 49:
         this.magicDelta = 0;
         this.resistDelta = 0;
         this.luckDelta = 0;
         this.dodgeDelta = 0;
         this.critDelta = 0;
         this.speedDelta = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.defenseDelta = 0;
         this.attackDelta = 0;
         if (this.menuMode == 1 && this.pendingKind == 0) {
            this.scrollOffset = 0;
            this.scrollTick = 0;
            if (this.cursor == 0) {
               this.cursor = 8;
            } else {
               --this.cursor;
            }

            super.loadEntries(2, this.cursor);
            this.itemCount = this.paddedCount(0);
            this.scrollPos = 0;
            this.view.resetKeys();
         }
         break;
      case 51:
         this.magicDelta = 0;
         this.resistDelta = 0;
         this.luckDelta = 0;
         this.dodgeDelta = 0;
         this.critDelta = 0;
         this.speedDelta = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.defenseDelta = 0;
         this.attackDelta = 0;
         if (this.menuMode == 1 && this.pendingKind == 0) {
            this.scrollOffset = 0;
            this.scrollTick = 0;
            if (this.cursor == 8) {
               this.cursor = 0;
            } else {
               ++this.cursor;
            }

            super.loadEntries(2, this.cursor);
            this.itemCount = this.paddedCount(0);
            this.scrollPos = 0;
            this.view.resetKeys();
         }
      }

      lastSelected = 1;
      this.host.redrawFlags |= 1;
   }

   private String itemName(int index) {
      String[] text = new String[]{""};
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0 && index != 8) {
            GameUtil.readTable(this.view.equipTable, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[0];
            if (this.host.hero.large[index][9] > 0) {
               text[0] = "卓越的" + text[0];
            }

            if (this.host.hero.large[index][8] > 0) {
               text[0] = "+" + this.host.hero.large[index][8] + text[0];
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         if (this.menuItems[index][1] == 2) {
            GameUtil.readTable(this.view.materialTable, this.menuItems[index][0] - this.host.hero.idOffset, 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[0];
         } else if (this.menuItems[index][1] == 1) {
            GameUtil.readTable(this.view.gemTable, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[0];
         } else {
            GameUtil.readTable(this.view.equipTable, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[0];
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

   private String itemDescription(int index) {
      String[] text = new String[]{""};
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0 && index != 8) {
            if (this.host.hero.large[index][9] > 0) {
               GameUtil.readTable(this.view.equipTable, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
               text[0] = GameUtil.split(text[0], '/')[2];
            } else {
               GameUtil.readTable(this.view.equipTable, this.host.hero.stats[index + 15] - 1, 0, 0, text, false);
               text[0] = GameUtil.split(text[0], '/')[1];
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         if (this.menuItems[index][1] == 2) {
            GameUtil.readTable(this.view.materialTable, this.menuItems[index][0] - this.host.hero.idOffset, 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[1];
         } else if (this.menuItems[index][1] == 1) {
            GameUtil.readTable(this.view.gemTable, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameUtil.split(text[0], '/')[1];
         } else if (this.menuItems[index][1] == 0) {
            if (this.menuItems[index][9] > 0) {
               GameUtil.readTable(this.view.equipTable, this.menuItems[index][0], 0, 0, text, false);
               text[0] = GameUtil.split(text[0], '/')[2];
            } else {
               GameUtil.readTable(this.view.equipTable, this.menuItems[index][0], 0, 0, text, false);
               text[0] = GameUtil.split(text[0], '/')[1];
            }
         }
      }

      return text[0];
   }

   private void buildOptions(int index) {
      byte count = 0;
      if (subMode == 0) {
         if (this.host.hero.stats[index + 15] > 0) {
            this.flags[8] = 1;
            if (index != 5) {
               if (index != 6) {
                  if (index != 7) {
                     this.flags[4] = 1;
                  }
               }
            }

            if (this.getRequiredLevel(this.host.hero.stats[index + 15] - 1) > 0) {
               this.flags[5] = 1;
            }

            if (index == 0) {
               this.flags[6] = 1;
            }
         }
      } else if (subMode == 1 && this.menuItems != null && index < this.menuItems.length) {
         this.flags[8] = 1;
         if (this.menuItems[index][3] == 14) {
            this.flags[2] = 1;
         } else {
            if (this.menuItems[index][3] < 11) {
               if (this.menuItems[index][3] >= 9) {
                  this.flags[2] = 1;
               } else {
                  this.flags[0] = 1;
                  if (this.menuItems[index][3] < 6) {
                     this.flags[4] = 1;
                  }

                  if (this.getRequiredLevel(this.menuItems[index][0]) > 0) {
                     this.flags[5] = 1;
                  }

                  if (this.menuItems[index][3] == 1) {
                     this.flags[6] = 1;
                  }
               }
            }
         }

         this.flags[9] = 1;
      }

      for(int i = 0; i < this.flags.length; ++i) {
         if (this.flags[i] == 1) {
            ++count;
         }
      }

      this.dirtyFlags = new byte[count];
      count = 0;

      for(int i = 0; i < this.flags.length; ++i) {
         if (this.flags[i] == 1) {
            this.dirtyFlags[count] = (byte)i;
            ++count;
         }
      }

   }

   private short countMaterials() {
      if (bagItems == null) {
         return 0;
      } else {
         short items = 0;

         for(int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i][3] == 12) {
               ++items;
            }
         }

         return items;
      }
   }

   private short countEquipments() {
      if (bagItems == null) {
         return 0;
      } else {
         short lister = 0;

         for(int neww = 0; neww < bagItems.length; ++neww) {
            if (bagItems[neww][3] == 11) {
               ++lister;
            }
         }

         return lister;
      }
   }

   private short countPotions() {
      if (bagItems == null) {
         return 0;
      } else {
         short lister = 0;

         for(int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i][3] == 13) {
               ++lister;
            }
         }

         if (lister > 0) {
            this.host.hero.list13 = new short[lister][3];
            short items = 0;

            for(int i = 0; i < bagItems.length; ++i) {
               if (bagItems[i][3] == 13) {
                  this.host.hero.list13[items][0] = bagItems[i][0];
                  this.host.hero.list13[items][1] = bagItems[i][2];
                  this.host.hero.list13[items][2] = (short)i;
                  ++items;
               }
            }

            return lister;
         } else {
            return lister;
         }
      }
   }

   private void assignSlot(int outer, int inner) {
      if (subMode == 0) {
         this.host.hero.large[0][4] = (short)inner;
      } else if (subMode == 1) {
         this.menuItems[outer][4] = (short)inner;

         for(int h = 0; h < this.host.hero.eventLog.size(); ++h) {
            if (this.slotIndexes[outer] == h) {
               short[] entry = (short[])this.host.hero.eventLog.elementAt(h);
               entry[4] = (short)inner;
            }
         }
      }

      this.removeItem(bagItems[this.host.hero.list12[this.subPage][2]][0], bagItems[this.host.hero.list12[this.subPage][2]][3], -1, bagItems[this.host.hero.list12[this.subPage][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursor);
   }

   private void setSlotItem(int index, int newIndex) {
      short b;
      int i;
      if (subMode == 0) {
         if (this.host.hero.large[this.cursor][5 + this.pageIndex] > 0) {
            // take off the bonuses of the gem being replaced
            for(i = 0; i < 6; ++i) {
               b = (short)GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[this.cursor][5 + this.pageIndex] + this.host.hero.slotBase - 1, i + 3, 0, (String[])null, false);
               if (b != 0) {
                  if (i < 3) {
                     this.host.hero.stats[i + 7] -= b;
                     if (i == 2) {
                        this.host.hero.hp[1] -= b * 5;
                     }
                  } else if (i == 3) {
                     this.host.hero.statusTimers[0] -= b;
                  } else if (i == 5) {
                     this.host.hero.statusTimers[4] -= b;
                  } else {
                     this.host.hero.stats[24] -= b;
                     this.host.hero.stats[6] -= b * 5;
                  }
               }
            }
         }

         this.host.hero.large[this.cursor][5 + this.pageIndex] = (short)newIndex;

         for(i = 0; i < 6; ++i) {
            b = (short)GameUtil.readTable(this.host.view.gemTable, this.host.hero.large[this.cursor][5 + this.pageIndex] + this.host.hero.slotBase - 1, i + 3, 0, (String[])null, false);
            if (b != 0) {
               if (i < 3) {
                  this.host.hero.stats[i + 7] += b;
                  if (i == 2) {
                     this.host.hero.hp[1] += b * 5;
                  }
               } else if (i == 3) {
                  this.host.hero.statusTimers[0] += b;
               } else if (i == 5) {
                  this.host.hero.statusTimers[4] += b;
               } else {
                  this.host.hero.stats[24] += b;
                  this.host.hero.stats[6] += b * 5;
               }
            }
         }
      } else if (subMode == 1) {
         this.menuItems[index][5 + this.pageIndex] = (short)newIndex;

         for(int s = 0; s < this.host.hero.eventLog.size(); ++s) {
            if (this.slotIndexes[index] == s) {
               short[] entry = (short[])this.host.hero.eventLog.elementAt(s);
               entry[5 + this.pageIndex] = (short)newIndex;
            }
         }
      }

      this.removeItem(bagItems[this.host.hero.targetCells[this.subPage][2]][0], bagItems[this.host.hero.targetCells[this.subPage][2]][3], -1, bagItems[this.host.hero.targetCells[this.subPage][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursor);
   }

   private void refineItem(int itemIdx, int stoneIdx) {
      int h;
      if (stoneIdx == 2) {
         h = 1;
      } else {
         h = this.host.roll(10000);
         short level;
         if (subMode == 0) {
            level = this.host.hero.large[this.cursor][8];
         } else {
            level = this.menuItems[itemIdx][8];
         }

         if (h < this.successRates[level]) {
            h = 1;
         } else {
            h = 0;
         }
      }

      if (subMode == 0) {
         this.host.hero.large[this.cursor][8] += h;
         if (this.cursor == 0 && h == 1) {
            this.host.hero.stats[23] += GameUtil.readTable(this.view.equipTable, this.host.hero.large[this.cursor][0] - 1, 13, 0, (String[])null, false) * 3 * this.host.hero.large[this.cursor][8];
            if (this.host.hero.large[this.cursor][0] == 37 && this.host.hero.large[this.cursor][8] == 9) {
               this.host.unlock(17, true);
            }
         } else if (h == 1) {
            this.host.hero.stats[12] += GameUtil.readTable(this.view.equipTable, this.host.hero.large[this.cursor][0] - 1, 13, 0, (String[])null, false);
         }
      } else if (subMode == 1) {
         this.menuItems[itemIdx][8] += h;

         for(int s = 0; s < this.host.hero.eventLog.size(); ++s) {
            if (this.slotIndexes[itemIdx] == s) {
               short[] b = (short[])this.host.hero.eventLog.elementAt(s);
               b[8] += h;
            }
         }

         if (this.menuItems[itemIdx][0] == 36 && this.menuItems[itemIdx][8] == 9) {
            this.host.unlock(17, true);
         }
      }

      if (h == 0) {
         DetailPanel.getToasts(this.host).show("精炼失败", (short[])null, 2);
      } else {
         DetailPanel.getToasts(this.host).show("精炼成功", (short[])null, 2);
      }

      this.removeItem(bagItems[this.host.hero.list13[this.subPage][2]][0], bagItems[this.host.hero.list13[this.subPage][2]][3], -1, bagItems[this.host.hero.list13[this.subPage][2]][1], 0, 0, 0, 0, 0, 0);
      super.loadEntries(2, this.cursor);
   }
}
