/*
 * Shows the achievement list and, in list mode, the selected achievement's description. paint lays
 * out two windows from the active menu's layout anchors. The top one is a three-row scrolling view
 * of achievementNames, each row with an achieved or not-achieved label taken from achieved[i] ==
 * 1; the bottom one holds the point total and the wrapped description. handleKey switches between
 * tab mode (menuCategory 0, where left/right change tabs) and list mode (menuCategory 1, where the
 * cursor walks the names). It then sets bit 0 of redrawMask so paint runs again.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends ItemMenu {
    public AchievementScreen(GameContext game) {
        super(game);
        screen = game.screen;
    }

    final void paint(Graphics g) {
        byte startIndex;
        drawMenuFrame(g, ItemMenu.activeMenu, 0);
        short[] coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 2);
        int listLeft = coord[0];
        int listTop = coord[1];
        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 3);
        screen.drawWindow(g, listLeft, listTop, coord[0] - listLeft, coord[1] - listTop, 0xffe9bd, 24, 24, 1, 8, 3);

        // show three rows, keeping the selected one in the last row once past the top
        if (cursorY >= 3) {
            // Example: cursorY 4 gives startIndex 2, so rows 2, 3 and 4 are drawn and the
            // selection sits on the last screen row. Reading i + startIndex assumes at least three
            // achievements and a cursorY below the count.
            startIndex = (byte) (cursorY - 3 + 1);
        } else {
            startIndex = 0;
        }
        for (int i = 0; i < 3; i++) {
            GameScreen2.drawTextShadow(host.achievementNames[i + startIndex], listLeft + 5, listTop + 10 + (i * 22), g, 0xcccccc, 0, 20);
            GameScreen2.drawTextShadow(host.achieved[i + startIndex] == 1 ? "已达成" : "未达成", coord[0] - 5, listTop + 10 + (i * 22), g, 0xcccccc, 0, 24);
        }

        int selectorX = listLeft + 25;
        // The selector's screen row follows the window choice above: row 2 once the list has
        // scrolled, otherwise the cursor's own row.
        int selectorY = listTop + 15 + 22 * (cursorY >= 3 ? 2 : cursorY);
        if (selectorX != -1 && selectorY != -1 && menuCategory == 1) {
            byte offset = 1;
            // With no pending action the selector bobs by 1 to 3 pixels, one step every two ticks
            // of frameTicks[0]; otherwise it rests at an offset of 1.
            if (actionState == 0) {
                offset = (byte) ((host.frameTicks[0] / 2) % 3 + 1);
            }
            screen.drawTileVector(g, screen.iconSheet, selectorX + offset, selectorY + offset, 5, 2, null);
        }

        // The up marker shows only while rows above the window are hidden.
        if (cursorY >= 3) {
            screen.drawTileVector(g, screen.menuItems, (GameScreen2.screenWidth >> 1) - 4, listTop + 2, 4, 2, null);
        }
        // The down marker shows whenever the cursor is not on the last achievement.
        if (cursorY != host.achievementNames.length - 1) {
            screen.drawTileVector(g, screen.menuItems, (GameScreen2.screenWidth >> 1) - 4, coord[1] - 6, 4, 3, null);
        }

        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 4);
        int descLeft = coord[0];
        int descTop = coord[1];
        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 5);
        screen.drawWindow(g, descLeft, descTop, coord[0] - descLeft, coord[1] - descTop, 0xffe9bd, 24, 24, 1, 8, 3);

        GameScreen2.drawTextShadow("成就点数：" + host.achievementPoints, descLeft + 30, (coord[1] - screen.lineHeight) + 3, g, 0xcccccc, 0, 20);
        if (menuCategory == 1) {
            int descHeight = coord[1] - descTop;
            int rowY = descTop + 5;
            String desc = host.achievementDescriptions[cursorY];
            String[] descLines = screen.wrapText(desc, GameScreen2.screenWidth - ((descLeft + 5) << 1), false, 0, true);
            // The line count is capped by the window height less one line and two pixels, which
            // keeps the points row at the bottom clear; each line advances by lineHeight - 2.
            for (int i = 0; i < (descHeight - screen.lineHeight - 2) / (screen.lineHeight - 2) && i < descLines.length; i++) {
                GameScreen2.drawTextShadow(descLines[i], 6 + (GameScreen2.screenWidth / 2) - ((coord[0] - descLeft) / 2), rowY, g, 0xcccccc, 0, 20);
                rowY += screen.lineHeight - 2;
            }
        }

        short[] arrowCoord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 1);
        drawPageArrows(g, GameScreen2.screenWidth - arrowCoord[0] - 5, arrowCoord[1], 2);
        host.redrawMask = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            // Back from list mode returns to tab mode. Back from tab mode leaves the screen, and
            // the early return skips the activeMenu and redraw updates at the end.
            case -7:
                if (menuCategory == 1) {
                    menuCategory = 0;
                    screen.resetKeys();
                }
                else {
                    host.menuJump = false;
                    cursorY = 0;
                    resetMenu();
                    return;
                }
                break;
            // Select enters list mode at the first achievement; in list mode it only clears the
            // pressed keys.
            case -6:
            case -5:
            case 53:
                if (menuCategory == 0) {
                    menuCategory = 1;
                    cursorY = 0;
                }
                screen.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In tab mode, -3/-4 and the digit keys '4'/'6' (52/54) switch tabs, and -2 or '8'
                // (56) enters the list. In list mode moveCursor handles all eight codes, bounded
                // by achievementNames.length.
                if (menuCategory == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        switchTab(key, ItemMenu.activeMenu);
                    }
                    if (key == -2 || key == 56) {
                        menuCategory = 1;
                        cursorY = 0;
                    }
                }
                else {
                    cursorY = (byte) GameScreen2.moveCursor(cursorY, host.achievementNames.length, key, 2);
                }
                screen.resetKeys();
                break;
        }
        // Keeps this screen as active menu 7 and sets bit 0 of redrawMask, which paint clears
        // after drawing.
        ItemMenu.activeMenu = 7;
        host.redrawMask |= 1;
    }
}
