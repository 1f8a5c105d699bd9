/*
 * Shows a five-entry icon menu as a scrolling vertical list inside a window. Key handling has two
 * levels. With menuCategory 0, focus is on the tab row: codes -3, -4, 4 and 6 switch tabs, and
 * down or select enters the list. With menuCategory 1, focus is in the list: direction keys move
 * scrollOffset, and select passes the entry to screen.runMenuAction. The constructor sizes the
 * rows to fit the panel, and paint uses those sizes with scrollOffset to choose the visible slice.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class SelectMenu extends ItemMenu {

    public SelectMenu(GameContext game) {
        super(game);
        screen = game.screen;
        // The gap is the distance between anchors 2 and 3 of the active layout, less 8 pixels of
        // padding.
        int gap = measureGap(activeMenu, 2, activeMenu, 3, true) - 8;
        this.entryCount = 5;
        // gridSize[2] is the row height: the gap split over five rows, but never below 26.
        // gridSize[1] is how many rows then fit, capped at five. For example, a gap of 100 gives
        // 20, raised to 26, so 3 rows show.
        gridSize[2] = (byte) (gap / this.entryCount);
        if (gridSize[2] < 26) {
            gridSize[2] = 26;
        }

        gridSize[1] = (byte) (gap / gridSize[2]);
        if (gridSize[1] > this.entryCount) {
            gridSize[1] = (byte) this.entryCount;
        }
    }

    final void paint(Graphics g) {
        drawMenuFrame(g, activeMenu, 0);
        short[] anchor = null;
        int selectedX = -1;
        int selectedY = -1;
        anchor = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu, (byte) 2);
        short leftX = anchor[0], leftY = anchor[1];
        anchor = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu, (byte) 3);
        screen.drawWindow(g, leftX, leftY, (short) (GameScreen2.screenWidth - (leftX << 1)), (short) (anchor[1] - leftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        byte rowCount = gridSize[1];
        // The visible slice ends at the cursor. With 3 rows and scrollOffset 4, the rows start at
        // entry 2; near the top the start is clamped to 0.
        int firstRow = scrollOffset - rowCount + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }

        int itemY = leftY + 8;
        byte cellH = gridSize[2];

        for (int viewRow = 0; viewRow < rowCount; viewRow++) {
            // The modulo keeps the index among the five entries; their icon frames start at 23.
            int itemIndex = (viewRow + firstRow) % this.entryCount;
            g.setColor(11909822);
            screen.drawTileVector(g, screen.iconSheet, GameScreen2.screenWidth / 2, (short) itemY + 6,
                    23 + itemIndex, (short) -1, null);

            if (itemIndex == scrollOffset) {
                selectedX = GameScreen2.screenWidth / 2 + 15;
                selectedY = itemY + 10 + 2;
            }
            itemY += cellH;
        }

        if (selectedX != -1 && selectedY != -1) {
            if (menuCategory == 1) {
                // The selection marker is drawn only while focus is in the list, and jiggles by 1
                // to 3 pixels as frameTicks[0] advances.
                int offset = host.frameTicks[0] / 2 % 3 + 1;
                screen.drawTileVector(g, screen.iconSheet, (short) (selectedX + offset), (short) (selectedY + offset), 5, 2, null);
            }
        }

        // Arrows at the window's top and bottom show when entries lie above or below the visible
        // slice.
        if (firstRow > 0) {
            screen.drawTileVector(g, screen.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), leftY,
                    1, (short) 6, null);
        }
        if (scrollOffset + rowCount < this.entryCount) {
            screen.drawTileVector(g, screen.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), anchor[1],
                    1, (short) 5, null);
        }
        anchor = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                (short) activeMenu,
                (byte) 1);
        drawPageArrows(g, GameScreen2.screenWidth - anchor[0] - (3 + 2), anchor[1], 3);

        host.redrawMask = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            // Back leaves the list for the tab row. From the tab row it closes the menu and
            // returns before the redraw flags are set.
            case -7:
                if (menuCategory == 1) {
                    menuCategory = 0;
                    scrollOffset = 0;
                    screen.resetKeys();
                } else {
                    host.menuJump = false;
                    resetMenu();
                    return;
                }
                break;
            case -6:
            case -5:
            case 53: // '5'
                if (menuCategory == 0) {
                    menuCategory = 1;
                } else {
                    screen.resetKeys();
                    // runMenuAction receives the cursor index; a true result closes the menu.
                    if (screen.runMenuAction((byte) scrollOffset, (byte) 1)) {
                        resetMenu();
                        return;
                    }
                }
                screen.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50: // '2'
            case 52: // '4'
            case 54: // '6'
            case 56: // '8'
                if (menuCategory == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        switchTab(keyCode, activeMenu);
                    } else if (keyCode == -2 || keyCode == 56) {
                        menuCategory = 1;
                    }
                } else {
                    // In the list, moveCursor steps scrollOffset within the five entries.
                    scrollOffset = (byte) GameScreen2.moveCursor(scrollOffset, 5, keyCode, (byte) 6);
                }
                screen.resetKeys();
                break;
        }
        // Every key that does not return marks menu 8 active and requests a redraw.
        activeMenu = 8;
        host.redrawMask |= 0x1;
    }
}
