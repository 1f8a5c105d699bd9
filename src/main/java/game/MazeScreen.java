/*
 * Shows a scrollable map of numbered locations as a menu page. The constructor fills fixed tables
 * of node grid positions, connecting lines, per-direction neighbours and quest pin targets. paint
 * draws those tables shifted so the browsed node sits at the screen centre, and handleKey either
 * works the tab bar or walks the cursor through the neighbour table. The two methods share
 * currentNode, originX/originY and the inherited menuCategory and subMode, and every move
 * recomputes the origin before the next paint uses it. A pending map value on the host makes
 * confirm close the page instead of calling host.state.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MazeScreen extends ItemMenu {
   //Graph edges: {from node, to node, line anchor style}
   private byte[][] edges;
   //Map offset that keeps the selected node in the middle of the screen
   private short originX;
   private short originY;

   /**
    * Pixels per grid unit: a node at grid (19, 11) lies at pixel (190, 110) before the origin is
    * added.
    */
   private static final byte cellSize = 10;
   /**
    * Half the side of each node square, so squares are 12 pixels wide; edges also start and end
    * this far from a node centre so they meet the square's border.
    */
   private static final byte markerHalf = 6;

   /**
    * Node under the map cursor; it starts at host.currentMap but moves on its own, and paint takes
    * the map name from it while the player icon stays at host.currentMap.
    */
   private byte currentNode;
   //Per node: the node reached by moving down, right, up and left
   private byte[][] neighbors;
   //Navigation node coordinates
   private short[][] nodePos;

   //Stored pin references: node marked for each slot, -1 for none
   private short[] pinTargets;
   private int hintX;
   private int hintY;

                        public
                                MazeScreen(GameContext game) {
                                super(game);
	// Each edge lists the left or upper node first. Style 0 joins bottom to top, 1 right side to
	// left side, 2 lower-right corner to upper-left, 3 upper-right to lower-left; e.g. {25, 26, 3}
	// runs from (76, 64) to (84, 56) before the origin, between nodes at (7, 7) and (9, 5).
	edges = new byte[48][];
      edges[0] = new byte[]{24, 28, 1};
	edges[1] = new byte[]{23, 22, 1};
      edges[2] = new byte[]{22, 21, 1};
      edges[3] = new byte[]{21, 25, 1};
      edges[4] = new byte[]{59, 1, 1};
      edges[5] = new byte[]{19, 1, 0};
      edges[6] = new byte[]{28, 26, 1};
      edges[7] = new byte[]{25, 26, 3};
      edges[8] = new byte[]{26, 27, 1};
      edges[9] = new byte[]{27, 32, 1};
      edges[10] = new byte[]{32, 31, 2};
      edges[11] = new byte[]{60, 0, 0};
      edges[12] = new byte[]{11, 9, 0};
      edges[13] = new byte[]{0, 9, 1};
      edges[14] = new byte[]{0, 2, 0};
      edges[15] = new byte[]{2, 3, 1};
      edges[16] = new byte[]{3, 4, 0};
      edges[17] = new byte[]{5, 4, 1};
      edges[18] = new byte[]{4, 63, 1};
      edges[19] = new byte[]{5, 6, 0};
      edges[20] = new byte[]{8, 6, 1};
      edges[21] = new byte[]{6, 68, 1};
      edges[22] = new byte[]{6, 7, 0};
      edges[23] = new byte[]{1, 0, 1};
      edges[24] = new byte[]{18, 14, 1};
      edges[25] = new byte[]{14, 13, 1};
      edges[26] = new byte[]{13, 12, 1};
      edges[27] = new byte[]{12, 8, 1};
      edges[28] = new byte[]{13, 69, 3};
      edges[29] = new byte[]{14, 15, 0};
      edges[30] = new byte[]{15, 16, 1};
      edges[31] = new byte[]{16, 17, 0};
      edges[32] = new byte[]{57, 56, 0};
      edges[33] = new byte[]{56, 58, 0};
      edges[34] = new byte[]{54, 55, 0};
      edges[35] = new byte[]{56, 55, 1};
      edges[36] = new byte[]{54, 53, 1};
      edges[37] = new byte[]{9, 10, 1};
      edges[38] = new byte[]{49, 48, 3};
      edges[39] = new byte[]{48, 44, 1};
      edges[40] = new byte[]{44, 43, 1};
      edges[41] = new byte[]{43, 45, 1};
      edges[42] = new byte[]{43, 42, 2};
      edges[43] = new byte[]{42, 40, 1};
      edges[44] = new byte[]{40, 39, 1};
      edges[45] = new byte[]{39, 41, 1};
      edges[46] = new byte[]{29, 41, 0};
      edges[47] = new byte[]{36, 10, 0};
                            
                                // Indexed by quest row in host.questTable; paint reads one entry
                                // per row, so this array needs at least as many entries as the
                                // table has rows, and -1 means that quest draws no pin.
                                pinTargets = new short[]{
                                   -1, -1, 11, 21,
                                   1, 25, 1, 60,
                                   3, 6, 7, 5, 8, 14,
                                   17, 6, 60, 30, 60, 19,
                                   36, 39, 29, 9, 36, 42,
                                   58, 50, 51, 50, 10, 33,
                                   34, 21, 1, 24, 59, 24, 
                                   22, 63, 63, 11, -1, -1, -1
                                };
                                hintX = 0;
                                hintY = 0;
                                // Columns follow moveToward's directions 0 down, 1 right, 2 up, 3
                                // left; an entry equal to its own row index, as everywhere in
                                // neighbors[17], keeps the cursor in place.
                                neighbors = new byte[70][];
                                neighbors[0] = new byte[]{2, 9, 60, 1};
                                neighbors[1] = new byte[]{14, 0, 19, 59};
                                neighbors[2] = new byte[]{5, 3, 0, 2};
                                neighbors[3] = new byte[]{4, 3, 9, 2};
                                neighbors[4] = new byte[]{68, 63, 3, 5};
                                neighbors[5] = new byte[]{6, 4, 2, 69};
                                neighbors[6] = new byte[]{7, 68, 5, 8};
                                neighbors[7] = new byte[]{7, 58, 6, 16};
                                neighbors[8] = new byte[]{8, 6, 20, 12};
                                neighbors[9] = new byte[]{3, 10, 11, 0};
                                neighbors[10] = new byte[]{10, 10, 36, 9};
                                neighbors[11] = new byte[]{9, 37, 64, 60};
                                neighbors[12] = new byte[]{12, 8, 69, 13};
                                neighbors[13] = new byte[]{16, 12, 25, 14};
                                neighbors[14] = new byte[]{15, 13, 1, 18};
                                neighbors[15] = new byte[]{15, 16, 14, 15};
                                neighbors[16] = new byte[]{17, 7, 13, 15};
                                neighbors[17] = new byte[]{17, 17, 16, 17};
                                neighbors[18] = new byte[]{18, 14, 59, 18};
                                neighbors[19] = new byte[]{1, 20, 22, 19};
                                neighbors[20] = new byte[]{8, 60, 31, 19};
                                neighbors[21] = new byte[]{19, 25, 28, 22};
                                neighbors[22] = new byte[]{19, 21, 24, 23};
                                neighbors[23] = new byte[]{59, 22, 23, 23};
                                neighbors[24] = new byte[]{22, 28, 30, 24};
                                neighbors[25] = new byte[]{13, 31, 25, 21};
                                neighbors[26] = new byte[]{69, 27, 26, 28};
                                neighbors[27] = new byte[]{27, 32, 27, 26};
                                neighbors[28] = new byte[]{21, 26, 30, 24};
                                neighbors[29] = new byte[]{41, 29, 29, 46};
                                neighbors[30] = new byte[]{28, 34, 30, 30};
                                neighbors[31] = new byte[]{20, 65, 33, 25};
                                neighbors[32] = new byte[]{32, 33, 32, 27};
                                neighbors[33] = new byte[]{31, 66, 34, 32};
                                neighbors[34] = new byte[]{33, 35, 38, 30};
                                neighbors[35] = new byte[]{20, 52, 38, 34};
                                neighbors[36] = new byte[]{10, 36, 40, 37};
                                neighbors[37] = new byte[]{63, 36, 49, 11};
                                neighbors[38] = new byte[]{35, 38, 38, 38};
                                neighbors[39] = new byte[]{36, 41, 46, 40};
                                neighbors[40] = new byte[]{36, 39, 45, 42};
                                neighbors[41] = new byte[]{41, 41, 29, 39};
                                neighbors[42] = new byte[]{53, 40, 42, 49};
                                neighbors[43] = new byte[]{54, 45, 43, 44};
                                neighbors[44] = new byte[]{57, 43, 44, 48};
                                neighbors[45] = new byte[]{40, 46, 47, 43};
                                neighbors[46] = new byte[]{39, 29, 47, 45};
                                neighbors[47] = new byte[]{46, 47, 47, 51};
                                neighbors[48] = new byte[]{48, 44, 48, 50};
                                neighbors[49] = new byte[]{37, 42, 50, 64};
                                neighbors[50] = new byte[]{49, 48, 51, 67};
                                neighbors[51] = new byte[]{50, 47, 51, 52};
                                neighbors[52] = new byte[]{37, 51, 52, 35};
                                neighbors[53] = new byte[]{53, 53, 42, 54};
                                neighbors[54] = new byte[]{55, 53, 43, 57};
                                neighbors[55] = new byte[]{55, 55, 54, 56};
                                neighbors[56] = new byte[]{58, 55, 57, 68};
                                neighbors[57] = new byte[]{56, 54, 44, 63};
                                neighbors[58] = new byte[]{58, 58, 56, 7};
                                neighbors[59] = new byte[]{18, 1, 23, 59};
                                neighbors[60] = new byte[]{0, 11, 65, 20};
                                neighbors[61] = new byte[]{-1, -1, -1, -1};
                                neighbors[62] = new byte[]{-1, -1, -1, -1};
                                neighbors[63] = new byte[]{63, 57, 37, 4};
                                neighbors[64] = new byte[]{11, 49, 67, 65};
                                neighbors[65] = new byte[]{60, 64, 66, 31};
                                neighbors[66] = new byte[]{65, 67, 66, 33};
                                neighbors[67] = new byte[]{64, 50, 67, 66};
                                neighbors[68] = new byte[]{68, 56, 4, 6};
                                neighbors[69] = new byte[]{12, 5, 26, 69};

                                // Row n holds node n's grid x and y, which paint scales by
                                // cellSize; it must have a row for every node index used in
                                // neighbors, edges and pinTargets.
                                this.nodePos = new short[][]{{19, 11}, {4, 11}, {19, 13},
                                                 {21, 13}, {21, 15}, {19, 15}, {19, 17}, {19, 19}, {17, 17},
                                                 {21, 11}, {36, 11}, {21, 9}, {9, 17},
                                                 {7, 17}, {5, 17}, {5, 19}, {7, 19}, {7, 21},
                                                 {3, 17}, {4, 9}, {16, 9}, {5, 7}, {3, 7},
                                                 {1, 7}, {3, 5}, {7, 7}, {9, 5}, {11, 5},
                                                 {5, 5}, {39, 5}, {4, 3}, {15, 7},
                                                 {13, 5}, {15, 5}, {15, 3}, {17, 3}, {36, 9},
                                                 {24, 9}, {16, 1}, {37, 7}, {35, 7},
                                                 {39, 7}, {33, 7}, {31, 5}, {29, 5},
                                                 {35, 5}, {37, 5}, {36, 3}, {27, 5},
                                                 {25, 7}, {25, 5}, {25, 3}, {23, 3},
                                                 {33, 15}, {31, 15}, {31, 17}, {29, 17},
                                                 {29, 15}, {29, 19}, {2, 11}, {19, 9},
                                                 {4, 3}, {4, 3}, {23, 15}, {21, 7},
                                                 {19, 7}, {19, 5}, {21, 5}, {21, 17}, {9, 15}};
      screen = game.screen;
      // Centres node host.currentMap: on a 240-pixel-wide screen node 0 at x 19 gives originX =
      // 120 - 190 = -70, putting it at pixel 120.
      originX = (short)(GameScreen2.screenWidth / 2 - (this.nodePos[this.host.currentMap])[0] * cellSize);
      originY = (short)(GameScreen2.screenHeight / 2 - (this.nodePos[this.host.currentMap])[1] * cellSize);
      this.currentNode = this.host.currentMap;
      // subMode carries the host's pending map value; -1 means none, and that choice decides how
      // the confirm and back keys behave.
      subMode = this.host.mapPending;
   }

   /**
    * Draws frame, window, node squares, outlines and edges inside a clip, then the player icon,
    * cursor, name, quest pins and arrows, and finally clears the host's redraw mask.
    */
   final void paint(Graphics g) {
      drawMenuFrame(g, activeMenu, 0);
      short[] frameTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2);
      int frameX = frameTopLeft[0];
      int frameY = frameTopLeft[1];
      short[] frameBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 3);
      // Width is the screen width minus twice frameX, so the window is centred horizontally on the
      // frame's left inset.
      screen.drawWindow(g, frameX, frameY, GameScreen2.screenWidth - (frameX << 1), frameBottomRight[1] - frameY, 16771517, 24, 24, 1, 8, 3);
      short[] clipTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 0);
      int left = clipTopLeft[0];
      short top = clipTopLeft[1];
      short[] clipBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
      // Clip box from the layout corners: x inset 8, y inset 30, width shrunk by 15 and height by
      // 60, so squares and lines scrolled past the panel are cut off.
      g.setClip(left + 8, top + 30, clipBottomRight[0] - left - 7 - 8, clipBottomRight[1] - top - 80 + 20);
      // Unlike the clip, this array holds two corners (left, top, right, bottom), not a size, and
      // is passed with every icon drawn on the map.
      short[] viewport = new short[]{(short)(left + 4), (short)(top + 40), (short)(clipBottomRight[0] - 4), (short)(clipBottomRight[1] - 40)};

      int i;
      // Every node gets a white 12 by 12 square centred on its pixel position, drawn whether or
      // not it is on screen; the clip trims the rest.
      for(i = 0; i <= 69; ++i) {
         g.setColor(16777215);
         g.drawRect(this.nodePos[i][0] * cellSize - markerHalf + this.originX, this.nodePos[i][1] * cellSize - markerHalf + this.originY, markerHalf << 1, markerHalf << 1);
      }

      // Four fixed outlines in grid units; the first spans x 0 to 8 and y 2 to 8.
      g.drawRect(0 + this.originX, 2 * this.cellSize + this.originY, 8 * this.cellSize, 6 * this.cellSize);
      g.drawRect(14 * this.cellSize + this.originX, this.originY, 4 * this.cellSize, 8 * this.cellSize);
      g.drawRect(22 * this.cellSize + this.originX, 2 * this.cellSize + this.originY, 4 * this.cellSize, 6 * this.cellSize);
      g.drawRect(32 * this.cellSize + this.originX, 2 * this.cellSize + this.originY, 8 * this.cellSize, 6 * this.cellSize);
      // A short vertical stroke above each of nodes 19, 20, 37 and 36, running from the square's
      // top edge at y - 6 up to y - cellSize, 4 pixels long.
      g.drawLine(this.nodePos[19][0] * this.cellSize + this.originX, this.nodePos[19][1] * this.cellSize - markerHalf + this.originY, this.nodePos[19][0] * this.cellSize + this.originX, this.nodePos[19][1] * this.cellSize - markerHalf + this.originY - this.cellSize + markerHalf);
      g.drawLine(this.nodePos[20][0] * this.cellSize + this.originX, this.nodePos[20][1] * this.cellSize - markerHalf + this.originY, this.nodePos[20][0] * this.cellSize + this.originX, this.nodePos[20][1] * this.cellSize - markerHalf + this.originY - this.cellSize + markerHalf);
      g.drawLine(this.nodePos[37][0] * this.cellSize + this.originX, this.nodePos[37][1] * this.cellSize - markerHalf + this.originY, this.nodePos[37][0] * this.cellSize + this.originX, this.nodePos[37][1] * this.cellSize - markerHalf + this.originY - this.cellSize + markerHalf);
      g.drawLine(this.nodePos[36][0] * this.cellSize + this.originX, this.nodePos[36][1] * this.cellSize - markerHalf + this.originY, this.nodePos[36][0] * this.cellSize + this.originX, this.nodePos[36][1] * this.cellSize - markerHalf + this.originY - this.cellSize + markerHalf);

      // Both ends use opposite offsets for the style, so an edge whose first node is not left of
      // or above its second would attach to the far sides of both squares.
      for(i = 0; i < this.edges.length; ++i) {
         g.setColor(16777215);
         g.drawLine(
            this.nodePos[this.edges[i][0]][0] * this.cellSize + (this.edges[i][2] == 0 ? 0 : markerHalf) + this.originX + 0,
            this.nodePos[this.edges[i][0]][1] * this.cellSize + (this.edges[i][2] == 1 ? 0 : (this.edges[i][2] == 3 ? -markerHalf : markerHalf)) + this.originY,
            this.nodePos[this.edges[i][1]][0] * this.cellSize - (this.edges[i][2] == 0 ? 0 : markerHalf) + this.originX,
            this.nodePos[this.edges[i][1]][1] * this.cellSize - (this.edges[i][2] == 1 ? 0 : (this.edges[i][2] == 3 ? -markerHalf : markerHalf)) + this.originY
         );
      }

      // The player icon is placed at host.currentMap, not at the cursor node, so it scrolls away
      // as the cursor moves.
      this.screen
         .drawTileVector(
            g,
            this.screen.iconSheet,
            this.nodePos[this.host.currentMap][0] * this.cellSize + this.originX + 0,
            this.nodePos[this.host.currentMap][1] * this.cellSize + this.originY,
            15,
            0,
            viewport
         );
      // Toggles every 4 ticks: ticks 0 to 3 give 0 and tile 17, ticks 4 to 7 give 1 and tile 18.
      int blink = this.host.frameTicks[0] / 4 % 2;
      //menuCategory 1: moving over the map, 0: inventory bar
      if (menuCategory == 1) {
         // The cursor stays at screen centre; moving scrolls the map under it.
         this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 17 + blink, -1, viewport);
      }

      // The clip is reset here, so everything drawn below is no longer cut by the map clip.
      g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight); // the name is below the map's clip
      g.setColor(16777215);
      // Line currentNode of text block 7, so the name follows the cursor, not the player.
      String mapName = GameScreen2.getLine(this.screen.texts[7], this.currentNode);
      short[] labelBounds = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
      // x is the midpoint minus half the string width; anchor 20 is TOP | LEFT in MIDP, so y is
      // the top of the text, 22 pixels above the layout's bottom corner.
      g.drawString(
         mapName,
         GameScreen2.screenWidth / 2 - this.screen.font.stringWidth(mapName) / 2,
         labelBounds[1] - 22,
         20
      );

      // Quest rows with status 1 or 2 and a pin target draw a pin tile at that node; several
      // quests can pin one node, e.g. slots 4 and 6 both name node 1, and those tiles overlap.
      for(i = 0; i < this.host.questTable.length; ++i) {
         if ((this.host.questTable[i][0] == 1 || this.host.questTable[i][0] == 2)
            && this.pinTargets[i] != -1) {
            int pinX = this.nodePos[this.pinTargets[i]][0] * this.cellSize + this.originX;
            int pinY = this.nodePos[this.pinTargets[i]][1] * this.cellSize + this.originY;
            this.screen.drawTileVector(g, this.screen.iconSheet, pinX, pinY, 15, 1, viewport);
         }
      }

      if (menuCategory == 1) {
         // bounce cycles 1, 2, 3, two ticks each (ticks 0-1 give 1, 2-3 give 2, 4-5 give 3), and
         // each of the four edge arrows shifts outward by it.
         int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
         this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 4, clipBottomRight[1] - 32 + bounce, 4, 3, null);
         this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 4, top + 25 - bounce, 4, 2, null);
         this.screen.drawTileVector(g, this.screen.menuItems, clipBottomRight[0] - 10 + bounce, (clipBottomRight[1] + top) / 2, 4, 1, null);
         this.screen.drawTileVector(g, this.screen.menuItems, left + 12 - bounce, (clipBottomRight[1] + top) / 2, 4, 0, null);
      }

      // Only the last argument to drawPageArrows differs: 1 while a pending map is open, 3
      // otherwise.
      if (subMode != -1) {
         short[] pageBounds = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
         drawPageArrows(g, GameScreen2.screenWidth - pageBounds[0] - 5, pageBounds[1], 1);
      } else {
         short[] pageBounds = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
         drawPageArrows(g, GameScreen2.screenWidth - pageBounds[0] - 5, pageBounds[1], 3);
      }

      // handleKey sets bit 1 again to ask for the next paint.
      this.host.redrawMask = 0;
   }

   /**
    * Follows the neighbour entry for the direction and recentres the origin on the new node. From
    * node 0, direction 1 gives node 9 at x 21, so originX drops by 20 pixels; a self-link leaves
    * the view unchanged.
    */
   private void moveToward(int direction) {
      this.currentNode = this.neighbors[this.currentNode][direction];
      this.originX = (short)(GameScreen2.screenWidth / 2 - (this.nodePos[this.currentNode])[0] * cellSize);
      this.originY = (short)(GameScreen2.screenHeight / 2 - (this.nodePos[this.currentNode])[1] * cellSize);
   }

   /**
    * Negative codes are the soft and direction keys named in the comments below, and positives are
    * the digit characters '2' to '8'. Two branches return early and so skip the final activeMenu
    * and redraw update.
    */
   final void handleKey(int key) {
         switch(key) {
            //right soft key
            case -7:
                  // In map mode back returns to the bar only when no pending map is open; with one
                  // open the key just clears keys.
                  if (menuCategory == 1) {
                        if (subMode == -1) {
                              menuCategory = 0;
                        }
                  } else if (subMode == -1) {
                        // From the bar with no pending map, back closes the page; returning here
                        // skips the activeMenu and redraw-mask update at the end.
                        host.menuJump = false;
                        resetMenu();
                        return;
                  }

                  screen.resetKeys();
                  break;
            //left soft key, fire, 5
            case -6:
            case -5:
            case 53:
                  if (menuCategory == 0) {
                        menuCategory = 1;
                  } else {
                        // A page opened with a pending map is closed by confirm, and the host's
                        // pending value is cleared before resetMenu.
                        if (subMode != -1) {
                              host.mapPending = -1;
                              menuCategory = 0;
                              resetMenu();
                              return;
                        }

                        // Otherwise confirm calls host.state, empties the host's panel vector and
                        // sets menuJump, then falls through to the shared end.
                        host.state(0x0, 0xb, true);
                        host.panels.removeAllElements();
                        host.panels.trimToSize();
                        host.menuJump = true;
                  }

                  screen.resetKeys();
                  break;
            //right, left, down, up and 2, 4, 6, 8
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                  if (menuCategory == 0) {
                        // In the bar, left and right switch tabs and down enters map mode; up only
                        // clears keys.
                        if (key == -4 || key == -3 || key == 52 || key == 54) {
                              switchTab(key, activeMenu);
                        }

                        if (key == -2 || key == 56) {
                              menuCategory = 1;
                        }

                        screen.resetKeys();
                  } else {
                        // Down uses column 0, up 2, right 1, left 3; each key code passes only one
                        // of these tests, so a call moves the cursor at most once.
                        if (key == -2 || key == 56) {
                              this.moveToward(0);
                        }

                        if (key == -1 || key == 50) {
                              this.moveToward(2);
                        }

                        if (key == -4 || key == 54) {
                              this.moveToward(1);
                        }

                        if (key == -3 || key == 52) {
                              this.moveToward(3);
                        }

                        screen.resetKeys();
                  }
                  break;
            default:
                  break;
         }

         // Every path that reaches here forces activeMenu to 4 and sets bit 1 of redrawMask so
         // paint runs again.
         activeMenu = 4;
         host.redrawMask |= 1;
   }
}
