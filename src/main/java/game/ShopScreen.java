/*
 * Runs a shop menu for the hero. A top-level option list (subMode 0 with three rows or 1 with two)
 * leads to a paged item grid for buying (2), selling (3) or browsing kind-3 entries (4). paint
 * draws whatever subMode and actionState select, and handleKey changes subMode, cursorY,
 * actionState and pageIndex and moves coins and items through the inherited addItem and
 * removeItem. actionState 1 and 2 are quantity popups for buying and selling, where pageIndex + 1
 * is the quantity and costTier bounds it. The description panel scrolls by itself through
 * textScroll and scrollTimer, which handleKey zeroes whenever the selection changes.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends ItemMenu {
   /**
    * Pixel offset subtracted from every description line's y. It grows by one per painted frame
    * while scrolling and drops back to zero after the last line has scrolled past, or when the
    * selection changes.
    */
   private short textScroll = 0;
   /**
    * Adds 7 per painted frame. Text scrolls only while it lies above one line height and at most
    * eight line heights, then it resets. With lineHeight 16, frames at 7 and 14 wait, frames at 21
    * through 126 each scroll one pixel (16 frames, one line), and 133 resets to 0.
    */
   private short scrollTimer = 0;
   /**
    * Count of whole lines that fit between textTop and the info panel bottom. It is recomputed on
    * each paint and compared with lines.length to decide whether to scroll.
    */
   private int visibleLines = 0;
   /**
    * Wrapped description from the last paint. It starts with one empty entry so the scroll check
    * has a length before any item has been drawn.
    */
   private String[] lines = new String[]{""};
   // Upper bound for the quantity chosen in the buy/sell popup
   private byte costTier;
   /**
    * Held only while saveAll runs after a discount purchase, then set back to null.
    */
   private SaveManager discountDialog;

   /**
    * Grid setup: gridSize[0] is 7 columns, gridSize[1] is 2 visible rows and gridSize[2] is a
    * 20-pixel cell. The opening top-level menu (0 or 1) is taken from the map group.
    */
   public ShopScreen(GameContext game) {
      super(game);
      this.screen = game.screen;
      this.gridSize[2] = 20;
      this.gridSize[1] = 2;
      this.gridSize[0] = 7;
      subMode = game.mapGroup;
   }

   /**
    * pointerX/pointerY stay -1 unless the selected option or cell is laid out this frame, and the
    * pointer is drawn only in that case.
    */
   final void paint(Graphics graphics) {
      int pointerX = -1;
      int pointerY = -1;
      byte cellSize = this.gridSize[2];
      byte columns = this.gridSize[0];
      switch(subMode) {
      case 0:
      case 1: {
         // subMode 0 offers three options (buy, sell, leave in handleKey) and subMode 1 offers
         // two.
         int rows = 3;
         if(subMode == 1) {
            rows = 2;
         }

         // The window is 106 pixels wide and centred, with its height centred around 27 pixels per
         // row plus 12. For screenHeight 320 and 3 rows, top = (320 - 81 - 12) / 2 = 113.
         short left = (short)((GameScreen2.screenWidth - 106) / 2);
         short top = (short)((GameScreen2.screenHeight - rows * 27 - 12) / 2);
         this.screen.drawWindow(graphics, left, top, GameScreen2.screenWidth - (left << 1), GameScreen2.screenHeight - (top << 1) + 20, 16771517, 24, 24, 1, 8, 3);

         for(int i = 0; i < rows; ++i) {
            // Option labels are icon frames 10, 11, 12 stacked 27 pixels apart, and the pointer
            // sits 8 pixels right of centre on the cursor row.
            this.screen.drawTileVector(graphics, this.screen.iconSheet, GameScreen2.screenWidth / 2, top + 8 + i * 27 + 5, 22, i + 10, null);
            if(i == this.cursorY) {
               pointerX = GameScreen2.screenWidth / 2 + 8;
               pointerY = top + 8 + i * 27 + 10;
            }
         }

         this.drawPageArrows(graphics, left + 5, GameScreen2.screenHeight - top + 20, 3);
         break;
      }
      case 2:
      case 3:
      case 4: {
         // Layout anchors 2 and 3 give the top-left and bottom-right corners of the grid window.
         drawMenuFrame(graphics, activeMenu, 0);
         short[] topLeft = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2);
         short left = topLeft[0];
         short top = topLeft[1];
         short[] bottomRight = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 3);
         this.screen.drawWindow(graphics, left, top, GameScreen2.screenWidth - (left << 1), bottomRight[1] - top, 16771517, 16, 16, 1, 8, 3);
         // Rounds entryCount / columns up. With 7 columns, 15 entries gives 2 + (1 + 6) / 7 = 3
         // rows, and 14 entries gives 2 + 6 / 7 = 2.
         int totalRows = this.entryCount / columns + (this.entryCount % columns + (columns - 1)) / columns;
         // Centres the grid horizontally: the span is (columns - 1) cell steps plus the 16-pixel
         // slot.
         int offsetX = (bottomRight[0] - left - cellSize * (columns - 1) - 16) / 2;
         // Centres the visible rows vertically the same way, then lifts them 10 pixels.
         int offsetY = (bottomRight[1] - top - cellSize * (this.gridSize[1] - 1) - 16) / 2 - 10;
         int visibleRows = totalRows;
         if(totalRows > this.gridSize[1]) {
            visibleRows = this.gridSize[1];
         }

         // First index of the page holding the cursor. With 2 visible rows of 7, the page size is
         // 14, so cursorY 20 gives 20 / 14 * 14 = 14.
         int firstIndex = this.cursorY / (visibleRows * columns) * (visibleRows * columns);
         int cellY = top + offsetY;
         int index = 0;

         for(int row = 0; row < visibleRows; ++row) {
            for(int col = 0; col < columns; ++col) {
               index = row * columns + col + firstIndex;
               int cellX = left + col * cellSize + offsetX;
               // This break leaves only the column loop, so the check after the row exits the row
               // loop too.
               if(index >= this.entryCount) {
                  break;
               }

               // Every counted cell gets a slot background. An icon is added only where menuItems
               // has a row, so cells past the array but within entryCount show an empty slot.
               this.screen.drawTileVector(graphics, this.screen.menuItems, cellX + 8, cellY + 8, 4, 4, null);
               if(this.menuItems != null && index < this.menuItems.length) {
                  this.screen.drawTileVector(graphics, this.screen.iconSheet, cellX + 8, cellY + 8, 9, this.menuItems[index][10], null);
                  // In sell mode, column 2 of the row is printed over the icon, starting 5 pixels
                  // further left when it has two digits.
                  if(subMode == 3) {
                     if(this.menuItems[index][2] > 9) {
                        this.host.screen.drawText(graphics, cellX + 6, cellY + 7, this.menuItems[index][2] + "", false, null, 6, 5);
                     } else {
                        this.host.screen.drawText(graphics, cellX + 11, cellY + 7, this.menuItems[index][2] + "", false, null, 6, 5);
                     }
                  }
               }

               if(index == this.cursorY) {
                  pointerX = cellX + 8;
                  pointerY = cellY + 8;
               }
            }

            if(index >= this.entryCount) {
               break;
            }

            cellY += cellSize;
         }

         // An upward arrow appears once the cursor is past the first page.
         if(this.cursorY >= visibleRows * columns) {
            this.screen.drawTileVector(graphics, this.screen.menuItems, bottomRight[0] - 11, top + 13, 4, 2, null);
         }

         // A downward arrow appears while the cursor is before the start of the last page. For 30
         // entries and a page size of 14, the last page starts at 29 / 14 * 14 = 28.
         if(this.cursorY < (this.entryCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.screen.drawTileVector(graphics, this.screen.menuItems, bottomRight[0] - 11, top + 34, 4, 3, null);
         }

         if(subMode == 2 || subMode == 3 || subMode == 4) {
            this.screen.drawTileVector(graphics, this.screen.iconSheet, left + 11, bottomRight[1] - 24, 21, 0, null);
            // The hero's coin total is shown beside the coin icon at the bottom of the grid
            // window.
            this.host.screen.drawText(graphics, left + 30, bottomRight[1] - 19, this.host.hero.coinTotal + "", false, null, 14, 6);
            if(subMode == 2) {
               this.screen.drawTileVector(graphics, this.screen.iconSheet, left + 92, bottomRight[1] - 28, 33, -1, null);
               this.screen.drawTileVector(graphics, this.screen.iconSheet, left + 118, bottomRight[1] - 20, 16, 22, null);
               this.screen.drawTileVector(graphics, this.screen.iconSheet, left + 118, bottomRight[1] - 20, 16, 26, null);
            }
         }

         // Anchors 6 and 7 give the y of the item name and of the description text, and anchors 4
         // and 5 the info panel corners.
         short nameTop = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 6)[1];
         short textTop = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 7)[1];
         short[] infoTopLeft = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 4);
         short infoLeft = infoTopLeft[0];
         short infoTop = infoTopLeft[1];
         short[] infoBottomRight = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 5);
         this.screen.drawWindow(graphics, infoLeft, infoTop, infoBottomRight[0] - infoLeft, infoBottomRight[1] - infoTop, 16771517, 24, 24, 1, 8, 3);
         if(this.menuItems != null && this.cursorY < this.menuItems.length) {
            String name = this.getItemText(this.cursorY, 0);
            // Quality comes from column 13 of dataSet0 or dataSet1 for kinds 0 and 1, and from
            // column 4 of dataSet3 for kind 3. Kind 2 keeps 0 and is drawn in the first colour.
            int quality = 0;
            if(this.menuItems[this.cursorY][1] < 2) {
               quality = GameScreen2.readPacked(this.menuItems[this.cursorY][1] == 0 ? this.screen.dataSet0 : this.screen.dataSet1, this.menuItems[this.cursorY][0], 13, 0, null, false);
            }

            if(this.menuItems[this.cursorY][1] == 3) {
               quality = GameScreen2.readPacked(this.screen.dataSet3, this.menuItems[this.cursorY][0], 4, 0, null, false);
            }

            // Name colour by item quality
            switch(quality) {
            case 0:
            case 1:
               graphics.setColor(16777215);
               break;
            case 2:
               graphics.setColor(444697);
               break;
            case 3:
               graphics.setColor(5679871);
               break;
            case 4:
               graphics.setColor(12648664);
               break;
            case 5:
               graphics.setColor(16339479);
               break;
            case 6:
               graphics.setColor(16711680);
               break;
            // Other values leave whatever colour was set before.
            default:
               break;
            }

            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on the screen.
            graphics.drawString(name, GameScreen2.screenWidth / 2, nameTop + 2, 17);
         }

         if(subMode == 2 || subMode == 3) {
            if(this.menuItems != null && this.cursorY < this.menuItems.length) {
               graphics.setColor(0);
               // Buying divides by 1 + scratchB[0], which the discount key sets to 1, so 250
               // becomes 125. Selling shows a tenth with integer division, so 250 becomes 25,
               // matching what handleKey pays.
               int price = this.getItemValue(this.menuItems[this.cursorY], 0);
               if(subMode == 2) {
                  price /= 1 + this.screen.scratchB[0];
               }

               if(subMode == 3) {
                  price /= 10;
               }

               String priceText;
               if(price != 1) {
                  priceText = "价格：" + price + "\n";
               } else {
                  priceText = "价格：" + price + "\n";
               }

               String extra = "";
               // Rows with column 3 equal to 1 list their enchantment. Column 4 counts from 1, so
               // value n reads dataSet1 row enchantRowBase + n - 1, and 0 prints "无".
               if(this.menuItems[this.cursorY][3] == 1) {
                  String[] enchant = new String[]{""};
                  if(this.menuItems[this.cursorY][4] > 0) {
                     GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[this.cursorY][4] + this.host.hero.enchantRowBase - 1, 0, 0, enchant, false);
                     enchant[0] = GameScreen2.split(enchant[0], '/')[1];
                  } else {
                     enchant[0] = "无";
                  }

                  extra = extra + "\n附魔：" + enchant[0];
               }

               byte holes;
               // Only rows with column 3 below 9 and at least one socket list gems. Socket h takes
               // its gem from column 5 + h, offset from gemRowBase the same way as enchantments.
               if(this.menuItems[this.cursorY][3] < 9 && (holes = this.getSocketCount(this.menuItems[this.cursorY][0])) > 0) {
                  for(int hole = 0; hole < holes; ++hole) {
                     String[] gem = new String[]{""};
                     if(this.menuItems[this.cursorY][hole + 5] > 0) {
                        GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[this.cursorY][hole + 5] + this.host.hero.gemRowBase - 1, 0, 0, gem, false);
                        gem[0] = GameScreen2.split(gem[0], '/')[1];
                     } else {
                        gem[0] = "无";
                     }

                     extra = extra + "\n孔" + (hole + 1) + "：" + gem[0];
                  }
               }

               if(this.menuItems[this.cursorY][8] > 0) {
                  extra = extra + "\n精炼:+";
                  // The refine bonus is column 13 of dataSet0 times refineBonus(level) for column
                  // 3 equal to 1, or times the level itself otherwise. The first case is shown
                  // tripled as attack and the second as defence, so a base of 4 at level 2 for a
                  // non-1 row shows +8 defence.
                  int bonus = GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[this.cursorY][0], 13, 0, null, false)
                        * (this.menuItems[this.cursorY][3] == 1 ? GameContext.refineBonus(this.menuItems[this.cursorY][8]) : this.menuItems[this.cursorY][8]);
                  extra = extra + (this.menuItems[this.cursorY][3] == 1 ? bonus * 3 : bonus);
                  extra = extra + (this.menuItems[this.cursorY][3] == 1 ? "攻击" : "防御");
               }

               // Item description, taken from the second or third '/'-separated field
               String[] description = new String[]{""};
               if((subMode == 2 || subMode == 3 || subMode == 4) && this.menuItems != null && this.cursorY < this.menuItems.length) {
                  if(this.menuItems[this.cursorY][1] == 3) {
                     GameScreen2.readPacked(this.screen.dataSet3, this.menuItems[this.cursorY][0], 0, 0, description, false);
                     description[0] = GameScreen2.split(description[0], '/')[1];
                  } else if(this.menuItems[this.cursorY][1] == 2) {
                     // Kind 2 ids are shifted down by materialOffset before indexing dataSet2.
                     GameScreen2.readPacked(this.screen.dataSet2, this.menuItems[this.cursorY][0] - this.host.hero.materialOffset, 0, 0, description, false);
                     description[0] = GameScreen2.split(description[0], '/')[1];
                  } else if(this.menuItems[this.cursorY][1] == 1) {
                     GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[this.cursorY][0], 0, 0, description, false);
                     description[0] = GameScreen2.split(description[0], '/')[1];
                  } else if(this.menuItems[this.cursorY][1] == 0) {
                     // Kind 0 rows whose column 9 is set (the same flag that adds the prefix in
                     // getItemText) take the third '/' field instead of the second.
                     if(this.menuItems[this.cursorY][9] > 0) {
                        GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[this.cursorY][0], 0, 0, description, false);
                        description[0] = GameScreen2.split(description[0], '/')[2];
                     } else {
                        GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[this.cursorY][0], 0, 0, description, false);
                        description[0] = GameScreen2.split(description[0], '/')[1];
                     }
                  }
               }

               // Price line, description and extras are wrapped together to the panel width less
               // 20 pixels.
               this.lines = this.screen.wrapText(priceText + description[0] + extra, infoBottomRight[0] - infoLeft - 20, false, 0, true);
               graphics.setClip(GameScreen2.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 5, textTop + 2, infoBottomRight[0] - infoLeft - 10, infoBottomRight[1] - textTop - 5);
               // Visible lines are found by integer division, and the leftover height is split
               // evenly above and below to give the starting lineY.
               this.visibleLines = (infoBottomRight[1] - textTop) / this.screen.lineHeight;
               int maxLines = infoBottomRight[1] - infoTop;
               int lineY = (infoBottomRight[1] - textTop - this.screen.lineHeight * this.visibleLines) / 2;

               // The loop bound is a pixel height, but the loop stops once every wrapped line has
               // been drawn.
               for(int line = 0; line < maxLines; ++line) {
                  if(line >= this.lines.length) {
                     break;
                  }

                  // Anchor 20 is Graphics.TOP | Graphics.LEFT. Lines scrolled outside the clip set
                  // above are not shown.
                  GameScreen2.drawTextShadow(this.lines[line], GameScreen2.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 10, textTop + lineY - this.textScroll, graphics, 13421772, 0, 20);
                  lineY += this.screen.lineHeight;
               }
            }

            // Auto-scroll the description when it does not fit
            if(this.lines.length > this.visibleLines && this.actionState == 0) {
               this.scrollTimer = (short)(this.scrollTimer + 7);
               if(this.scrollTimer > this.screen.lineHeight) {
                  if(this.scrollTimer <= this.screen.lineHeight << 3) {
                     ++this.textScroll;
                  } else {
                     this.scrollTimer = 0;
                  }
               }

               // Wraps once the offset passes the hidden part. With 8 lines, 5 visible and
               // lineHeight 16, the limit is 3 * 16 = 48 pixels.
               if(this.textScroll > (this.lines.length - this.visibleLines) * this.screen.lineHeight) {
                  this.scrollTimer = 0;
                  this.textScroll = 0;
               }
            }

            if(pointerX != -1 && pointerY != -1) {
               // The grid pointer alternates between frames 11 and 12 every 4 ticks.
               int blink = this.host.frameTicks[0] / 4 % 2;
               this.screen.drawTileVector(graphics, this.screen.menuItems, pointerX, pointerY, blink + 11, -1, null);
            }
         }

         // Buy popup: arrows bounce 1 to 3 pixels apart around the quantity pageIndex + 1. The
         // total is the unit price times the quantity, so 125 at quantity 3 shows 375.
         if(this.actionState == 1) {
            this.screen.drawWindow(graphics, GameScreen2.screenWidth / 2 - 56 - 5, GameScreen2.screenHeight / 2 - 60, 122, 120, 16771517, 24, 24, 1, 8, 3);
            int popupX = GameScreen2.screenWidth / 2 - 56 + 25;
            int popupY = GameScreen2.screenHeight / 2 - 60 + 28;
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX, popupY, 4, 4, null);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX, popupY, 9, this.menuItems[this.cursorY][10], null);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 15, popupY - 5, 6, 13, null);
            int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX + 41 - bounce, popupY, 4, 0, null);
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX + 51 + bounce, popupY, 4, 1, null);
            // A two-digit quantity starts 2 pixels further left.
            if(this.pageIndex + 1 > 9) {
               this.host.screen.drawText(graphics, popupX + 42, popupY - 3, this.pageIndex + 1 + "", false, null, 14, 5);
            } else {
               this.host.screen.drawText(graphics, popupX + 44, popupY - 3, this.pageIndex + 1 + "", false, null, 14, 5);
            }

            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 5, popupY + 16, 22, 13, null);
            int unitPrice = this.getItemValue(this.menuItems[this.cursorY], 0) / (1 + this.screen.scratchB[0]);
            this.host.screen.drawText(graphics, popupX + this.screen.font.stringWidth("价格：") - 7, popupY + 20, unitPrice * (this.pageIndex + 1) + "", false, null, 14, 6);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 5, popupY + 41, 22, 14, null);
            this.host.screen.drawText(graphics, popupX + this.screen.font.stringWidth("现金：") - 7, popupY + 45, this.host.hero.coinTotal + "", false, null, 14, 6);
            this.drawPageArrows(graphics, GameScreen2.screenWidth / 2 - 56, GameScreen2.screenHeight / 2 + 60, 3);
         }

         // Sell popup: the tenth is taken per unit before multiplying, so a value of 95 at
         // quantity 3 shows 9 * 3 = 27, the amount handleKey pays.
         if(this.actionState == 2) {
            this.screen.drawWindow(graphics, GameScreen2.screenWidth / 2 - 56 - 5, GameScreen2.screenHeight / 2 - 60, 122, 120, 16771517, 24, 24, 1, 8, 3);
            int popupX = GameScreen2.screenWidth / 2 - 56 + 25;
            int popupY = GameScreen2.screenHeight / 2 - 60 + 28;
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX, popupY, 4, 4, null);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX, popupY, 9, this.menuItems[this.cursorY][10], null);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 15, popupY - 5, 6, 13, null);
            int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX + 41 - bounce, popupY, 4, 0, null);
            this.screen.drawTileVector(graphics, this.screen.menuItems, popupX + 51 + bounce, popupY, 4, 1, null);
            if(this.pageIndex + 1 > 9) {
               this.host.screen.drawText(graphics, popupX + 42, popupY - 3, this.pageIndex + 1 + "", false, null, 14, 5);
            } else {
               this.host.screen.drawText(graphics, popupX + 44, popupY - 3, this.pageIndex + 1 + "", false, null, 14, 5);
            }

            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 5, popupY + 16, 22, 13, null);
            int value = this.getItemValue(this.menuItems[this.cursorY], 0);
            // Same per-unit tenth used by the sell confirmation in handleKey.
            this.host.screen.drawText(graphics, popupX + this.screen.font.stringWidth("价格：") - 7, popupY + 20, value / 10 * (this.pageIndex + 1) + "", false, null, 14, 6);
            this.screen.drawTileVector(graphics, this.screen.iconSheet, popupX + 5, popupY + 41, 22, 14, null);
            this.host.screen.drawText(graphics, popupX + this.screen.font.stringWidth("现金：") - 7, popupY + 45, this.host.hero.coinTotal + "", false, null, 14, 6);
            this.drawPageArrows(graphics, GameScreen2.screenWidth / 2 - 56, GameScreen2.screenHeight / 2 + 60, 3);
         }
         break;
      }
      default:
         break;
      }

      // On the top-level menus the pointer bounces diagonally by 1 to 3 pixels.
      if(pointerX != -1 && pointerY != -1 && subMode < 2) {
         int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
         this.screen.drawTileVector(graphics, this.screen.iconSheet, pointerX + bounce, pointerY + bounce, 5, 2, null);
      }

      if(subMode >= 2) {
         // Layout anchor 1 places the page arrows, measured from the right edge. subMode 6 uses
         // style 2 and the others use style 3.
         short[] corner = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
         if(subMode == 6) {
            this.drawPageArrows(graphics, GameScreen2.screenWidth - corner[0], corner[1], 2);
         } else {
            this.drawPageArrows(graphics, GameScreen2.screenWidth - corner[0], corner[1], 3);
         }
      }

      // Clears the redraw request, which handleKey sets again with bit 1 after each key.
      this.host.redrawMask = 0;
   }

   final void handleKey(int keyCode) {
      switch(keyCode) {
      // Back first closes an open popup and resets the quantity. Otherwise the buy and sell grids
      // return to menu 0 and the kind-3 grid to menu 1, clearing scroll state and activeMenu.
      case -7:
         if(this.actionState == 1) {
            this.actionState = 0;
            this.pageIndex = 0;
         } else if(this.actionState == 2) {
            this.actionState = 0;
            this.pageIndex = 0;
         } else {
            switch(subMode) {
            case 0:
            case 1:
               // Leaving from a top-level menu hands control to resetMenu and skips the common
               // redraw at the end.
               this.resetMenu();
               return;
            case 2:
            case 3:
               this.textScroll = 0;
               this.scrollTimer = 0;
               subMode = 0;
               this.cursorY = 0;
               activeMenu = -1;
               this.host.redrawMask |= 1;
               this.screen.resetKeys();
               return;
            case 4:
               this.textScroll = 0;
               this.scrollTimer = 0;
               subMode = 1;
               this.cursorY = 0;
               activeMenu = -1;
               this.host.redrawMask |= 1;
               this.screen.resetKeys();
               return;
            default:
               break;
            }
         }

         this.screen.resetKeys();
         break;
      // 53 is Canvas.KEY_NUM5, handled as a confirm together with the two negative codes.
      case -6:
      case -5:
      case 53:
         switch(subMode) {
         case 0:
            switch(this.cursorY) {
            case 0:
               // Menu 0 cursor 0 opens the buy grid from loadEntries(1, 0), and its entry count
               // comes from the rows just loaded.
               subMode = 2;
               this.cursorY = 0;
               this.loadEntries(1, 0);
               this.entryCount = (short)this.menuItems.length;
               break;
            case 1:
               subMode = 3;
               this.cursorY = 0;
               // Cursor 1 opens the sell grid, where entryCount comes from paddedCount(0) instead
               // of the array length.
               this.loadEntries(2, 10);
               this.entryCount = this.paddedCount(0);
               break;
            case 2:
               this.resetMenu();
               return;
            default:
               break;
            }
            break;
         case 1:
            switch(this.cursorY) {
            case 0:
               // Menu 1 cursor 0 opens the kind-3 grid as subMode 4. Confirm has no branch there.
               subMode = 4;
               this.cursorY = 0;
               this.loadEntries(3, 0);
               this.entryCount = (short)this.menuItems.length;
               break;
            case 1:
               this.resetMenu();
               return;
            default:
               break;
            }
            break;
         case 2:
            if(this.actionState == 0) {
               // Rows with column 3 below 9 are bought one at a time. Coins are taken only when
               // addItem returns true, and a shortfall shows strings[85].
               int price = this.getItemValue(this.menuItems[this.cursorY], 0) / (1 + this.screen.scratchB[0]);
               if(this.menuItems[this.cursorY][3] < 9) {
                  if(this.host.hero.coinTotal >= price) {
                     if(this.addItem(this.menuItems[this.cursorY], 1)) {
                        this.host.hero.coinTotal -= price;
                        DialogPanel.getInstance(this.host).show("成功购买" + this.getItemText(this.cursorY, 0), null, 2);
                     }
                  } else {
                     DialogPanel.getInstance(this.host).show(this.host.strings[85], null, 2);
                  }
               } else {
                  // Other rows open the quantity popup, limited to 99 minus the value getCostTier
                  // returns. When that value is 99 the limit is 0 and the purchase is refused
                  // instead.
                  this.costTier = (byte)(99 - this.getCostTier(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][1]));
                  if(this.costTier == 0) {
                     DialogPanel.getInstance(this.host).show(this.host.strings[40] + ",不能购买", null, 2);
                  } else {
                     this.actionState = 1;
                  }
               }
            } else if(this.actionState == 1) {
               int price = this.getItemValue(this.menuItems[this.cursorY], 0) / (1 + this.screen.scratchB[0]);
               // The total is the unit price times pageIndex + 1. On a shortfall the popup closes,
               // and if addItem refuses, the popup stays open and no coins are taken.
               if(this.host.hero.coinTotal >= price * (this.pageIndex + 1)) {
                  if(this.addItem(this.menuItems[this.cursorY], this.pageIndex + 1)) {
                     this.host.hero.coinTotal -= price * (this.pageIndex + 1);
                     DialogPanel.getInstance(this.host).show("成功购买" + this.getItemText(this.cursorY, 0), null, 2);
                     this.actionState = 0;
                     this.pageIndex = 0;
                  }
               } else {
                  DialogPanel.getInstance(this.host).show(this.host.strings[85], null, 2);
                  this.actionState = 0;
                  this.pageIndex = 0;
               }
            }
            break;
         case 3:
            if(this.actionState == 0) {
               if(this.menuItems != null && this.cursorY < this.menuItems.length) {
                  // Rows with column 3 below 9 sell one unit straight away for a tenth of their
                  // value, so 95 gives 9. The total is capped at 99999999.
                  if(this.menuItems[this.cursorY][3] < 9) {
                     int value = this.getItemValue(this.menuItems[this.cursorY], 0);
                     this.host.hero.coinTotal += value / 10;
                     if(this.host.hero.coinTotal > 99999999) {
                        this.host.hero.coinTotal = 99999999;
                     }

                     this.host.achieve(3, true);
                     this.host.achieve(4, true);
                     this.host.achieve(5, true);
                     // The count -1 removes one unit of the row matching every listed column. The
                     // list is then reloaded so the grid reflects the sale.
                     this.removeItem(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][3], -1, this.menuItems[this.cursorY][1], this.menuItems[this.cursorY][4], this.menuItems[this.cursorY][5], this.menuItems[this.cursorY][6], this.menuItems[this.cursorY][7], this.menuItems[this.cursorY][8], this.menuItems[this.cursorY][9]);
                     DialogPanel.getInstance(this.host).show(this.host.strings[86] + value / 10, null, 2);
                     this.loadEntries(2, 10);
                     this.textScroll = 0;
                     this.scrollTimer = 0;
                  } else {
                     // Stackable rows open the sell popup, with the quantity bounded by
                     // getCostTier's value.
                     this.costTier = this.getCostTier(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][1]);
                     this.actionState = 2;
                  }
               }
            } else if(this.actionState == 2) {
               int value = this.getItemValue(this.menuItems[this.cursorY], 0);
               // Pays the per-unit tenth times the quantity and removes -(pageIndex + 1) units,
               // then closes the popup.
               this.host.hero.coinTotal += value / 10 * (this.pageIndex + 1);
               if(this.host.hero.coinTotal > 99999999) {
                  this.host.hero.coinTotal = 99999999;
               }

               this.host.achieve(3, true);
               this.host.achieve(4, true);
               this.host.achieve(5, true);
               this.removeItem(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][3], -(this.pageIndex + 1), this.menuItems[this.cursorY][1], this.menuItems[this.cursorY][4], this.menuItems[this.cursorY][5], this.menuItems[this.cursorY][6], this.menuItems[this.cursorY][7], this.menuItems[this.cursorY][8], this.menuItems[this.cursorY][9]);
               DialogPanel.getInstance(this.host).show(this.host.strings[86] + value / 10 * (this.pageIndex + 1), null, 2);
               this.loadEntries(2, 10);
               this.textScroll = 0;
               this.scrollTimer = 0;
               this.actionState = 0;
               this.pageIndex = 0;
            }
            break;
         default:
            break;
         }

         this.screen.resetKeys();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      // 50, 52, 54 and 56 are Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8, treated with the
      // negative codes as directions.
      case 50:
      case 52:
      case 54:
      case 56:
         switch(subMode) {
         case 0:
            this.cursorY = (byte)GameScreen2.moveCursor(this.cursorY, 3, keyCode, 2);
            break;
         case 1:
            this.cursorY = (byte)GameScreen2.moveCursor(this.cursorY, 2, keyCode, 2);
            break;
         case 2:
         case 3:
         case 4:
            if(this.actionState == 0) {
               this.textScroll = 0;
               this.scrollTimer = 0;
               // Row count is rounded up the same way as in paint, and entryCount - 1 is passed as
               // the last valid index.
               int rows = this.entryCount / this.gridSize[0] + (this.entryCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
               this.cursorY = (short)moveCursor(this.cursorY, rows, this.gridSize[0], this.entryCount - 1, keyCode);
            } else if(this.actionState == 1) {
               // In a popup, directions change pageIndex, bounded by costTier, so the quantity
               // shown is pageIndex + 1.
               this.pageIndex = (byte)GameScreen2.moveCursor(this.pageIndex, this.costTier, keyCode, 5);
            } else if(this.actionState == 2) {
               this.pageIndex = (byte)GameScreen2.moveCursor(this.pageIndex, this.costTier, keyCode, 5);
            }
            break;
         default:
            break;
         }

         this.screen.resetKeys();
         break;
      // 48 is Canvas.KEY_NUM0. In the buy grid it sells the discount card once through
      // host.charge(6). Success sets scratchB[0] to 1, which halves every buy price, and saves at
      // once.
      case 48:
         if(subMode == 2) {
            if(this.screen.scratchB[0] == 1) {
               DialogPanel.getInstance(this.host).show("已经购买打折卡", null, 2);
            } else if(this.host.charge(6)) {
               this.screen.scratchB[0] = 1;
               this.discountDialog = new SaveManager(this.host);
               this.discountDialog.saveAll();
               this.discountDialog = null;
            }
         }

         this.screen.resetKeys();
         break;
      default:
         break;
      }

      // Paths that return early (leaving a grid or the shop) skip this redraw request and menu id.
      activeMenu = 10;
      this.host.redrawMask |= 1;
   }

   /**
    * Returns column 2 of row id from equipStock for kind 3 and from itemStock otherwise. An id
    * outside the table returns 0.
    */
   private byte getCostTier(int id, int kind) {
      byte tier = 0;
      if(kind == 3) {
         for(int i = 0; i < this.host.hero.equipStock.length; ++i) {
            if(i == id) {
               tier = (byte)this.host.hero.equipStock[i][2];
            }
         }

         return tier;
      }

      for(int i = 0; i < this.host.hero.itemStock.length; ++i) {
         if(i == id) {
            tier = (byte)this.host.hero.itemStock[i][2];
         }
      }

      return tier;
   }

   /**
    * Builds the display name from the first '/' field of the table chosen by column 1. For kind 0
    * rows, "卓越的" is added when column 9 is set, and then "+level" when column 8 is set, so level 3
    * gives "+3卓越的…". Outside subModes 2 to 4, or for an index past menuItems, it returns the empty
    * default.
    */
   private String getItemText(int index, int unused) {
      String[] text = new String[]{""};
      if((subMode == 2 || subMode == 3 || subMode == 4) && this.menuItems != null && index < this.menuItems.length) {
         if(this.menuItems[index][1] == 3) {
            GameScreen2.readPacked(this.screen.dataSet3, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
         } else if(this.menuItems[index][1] == 2) {
            GameScreen2.readPacked(this.screen.dataSet2, this.menuItems[index][0] - this.host.hero.materialOffset, 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
         } else if(this.menuItems[index][1] == 1) {
            GameScreen2.readPacked(this.screen.dataSet1, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
         } else if(this.menuItems[index][1] == 0) {
            GameScreen2.readPacked(this.screen.dataSet0, this.menuItems[index][0], 0, 0, text, false);
            text[0] = GameScreen2.split(text[0], '/')[0];
            if(this.menuItems[index][9] > 0) {
               text[0] = "卓越的" + text[0];
            }

            if(this.menuItems[index][8] > 0) {
               text[0] = "+" + this.menuItems[index][8] + text[0];
            }
         }
      }

      return text[0];
   }
}
