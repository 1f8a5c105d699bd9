package game;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends ItemMenu {
    public AchievementScreen(GameContext context) {
        super(context);
        view = context.screen;
    }

    final void paint(Graphics g) {
        byte startIndex;
        drawSelectionIcon(g, ItemMenu.lastSelected, 0);
        short[] coord2 = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 2);
        int listLeft = coord2[0];
        int listTop = coord2[1];
        coord2 = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 3);
        view.drawWindow(g, listLeft, listTop, coord2[0] - listLeft, coord2[1] - listTop, 0xffe9bd, 24, 24, 1, 8, 3);

        // show three rows, keeping the selected one in the last row once past the top
        if (scrollPos >= 3) {
            startIndex = (byte) (scrollPos - 3 + 1);
        } else {
            startIndex = 0;
        }
        for (int i = 0; i < 3; i++) {
            GameScreen2.drawTextShadow(host.names[i + startIndex], listLeft + 5, listTop + 10 + (i * 22), g, 0xcccccc, 0, 20);
            GameScreen2.drawTextShadow(host.achieved[i + startIndex] == 1 ? "已达成" : "未达成", coord2[0] - 5, listTop + 10 + (i * 22), g, 0xcccccc, 0, 24);
        }

        int selectorX = listLeft + 25;
        int selectorY = listTop + 15 + 22 * (scrollPos >= 3 ? 2 : scrollPos);
        if (selectorX != -1 && selectorY != -1 && menuMode == 1) {
            byte offset = 1;
            if (pendingKind == 0) {
                offset = (byte) ((host.frames[0] / 2) % 3 + 1);
            }
            view.drawTile(g, view.menuB, selectorX + offset, selectorY + offset, 5, 2, null);
        }

        if (scrollPos >= 3) {
            view.drawTile(g, view.menuItems, (GameScreen2.screenWidth >> 1) - 4, listTop + 2, 4, 2, null);
        }
        if (scrollPos != host.names.length - 1) {
            view.drawTile(g, view.menuItems, (GameScreen2.screenWidth >> 1) - 4, coord2[1] - 6, 4, 3, null);
        }

        coord2 = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 4);
        int descLeft = coord2[0];
        int descTop = coord2[1];
        coord2 = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 5);
        view.drawWindow(g, descLeft, descTop, coord2[0] - descLeft, coord2[1] - descTop, 0xffe9bd, 24, 24, 1, 8, 3);

        GameScreen2.drawTextShadow("成就点数：" + host.achievementPoints, descLeft + 30, (coord2[1] - view.lineHeight) + 3, g, 0xcccccc, 0, 20);
        if (menuMode == 1) {
            int descHeight = coord2[1] - descTop;
            int rowY = descTop + 5;
            String desc = host.descriptions[scrollPos];
            String[] descLines = view.wrapText(desc, GameScreen2.screenWidth - ((descLeft + 5) << 1), false, 0, true);
            for (int i = 0; i < descHeight && i < descLines.length; i++) {
                GameScreen2.drawTextShadow(descLines[i], 6 + (GameScreen2.screenWidth / 2) - ((coord2[0] - descLeft) / 2), rowY, g, 0xcccccc, 0, 20);
                rowY += view.lineHeight - 2;
            }
        }

        short[] coord3 = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 1);
        drawPageArrows(g, GameScreen2.screenWidth - coord3[0] - 5, coord3[1], 2);
        host.dirty = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7:
                if (menuMode == 1) {
                    menuMode = 0;
                    view.resetKeys();
                }
                else {
                    host.screenActive = false;
                    scrollPos = 0;
                    resetMenu();
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (menuMode == 0) {
                    menuMode = 1;
                    scrollPos = 0;
                }
                view.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (menuMode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        scrollTo(key, ItemMenu.lastSelected);
                    }
                    if (key == -2 || key == 56) {
                        menuMode = 1;
                        scrollPos = 0;
                    }
                }
                else {
                    scrollPos = (byte) GameScreen2.moveCursor(scrollPos, host.names.length, key, 2);
                }
                view.resetKeys();
                break;
        }
        ItemMenu.lastSelected = 7;
        host.dirty |= 1;
    }
}
