package game;

import javax.microedition.lcdui.Graphics;

public final class SelectMenu extends ItemMenu {

    public SelectMenu(GameContext host) {
        super(host);
        view = host.view;
        int gap = measureGap(lastSelected, 2, lastSelected, 3, true) - 8;
        this.itemCount = 5;
        gridSize[2] = (byte) (gap / this.itemCount);
        if (gridSize[2] < 26) {
            gridSize[2] = 26;
        }

        gridSize[1] = (byte) (gap / gridSize[2]);
        if (gridSize[1] > this.itemCount) {
            gridSize[1] = (byte) this.itemCount;
        }
    }

    final void paint(Graphics g) {
        drawSelectionIcon(g, lastSelected, 0);
        short[] b = null;
        int selectedX = -1;
        int selectedY = -1;
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected, (byte) 2);
        short leftX = b[0], leftY = b[1];
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected, (byte) 3);
        view.drawWindow(g, leftX, leftY, (short) (GameScreen2.screenWidth - (leftX << 1)), (short) (b[1] - leftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        byte rowCount = gridSize[1];
        int startCol = subPage - rowCount + 1;
        if (startCol < 0) {
            startCol = 0;
        }

        int itemY = leftY + 8;
        byte cellH = gridSize[2];

        for (int viewRow = 0; viewRow < rowCount; viewRow++) {
            int itemIndexV = (viewRow + startCol) % this.itemCount;
            g.setColor(11909822);
            view.drawIcon(g, view.menuB, (short) GameScreen2.screenWidth / 2, (short) itemY + 6,
                    23 + itemIndexV, (short) -1, null);

            if (itemIndexV == subPage) {
                selectedX = GameScreen2.screenWidth / 2 + 15;
                selectedY = itemY + 10 + 2;
            }
            itemY += cellH;
        }

        if (selectedX != -1 && selectedY != -1) {
            if (menuMode == 1) {
                int offset = host.animTicks[0] / 2 % 3 + 1;
                view.drawIcon(g, view.menuB, (short) (selectedX + offset), (short) (selectedY + offset), 5, 2, null);
            }
        }

        if (startCol > 0) {
            view.drawIcon(g, view.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), (short) leftY,
                    1, (short) 6, null);
        }
        if (subPage + rowCount < this.itemCount) {
            view.drawIcon(g, view.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), b[1],
                    1, (short) 5, null);
        }
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2,
                (short) lastSelected,
                (byte) 1);
        drawPageArrows(g, GameScreen2.screenWidth - b[0] - (3 + (byte) 2), b[1], 3);

        host.dirty = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (menuMode == 1) {
                    menuMode = 0;
                    subPage = 0;
                    view.resetKeys();
                } else {
                    host.routeActive = false;
                    resetMenu();
                    return;
                }
                break;
            case -6:
            case -5:
            case 53: // '5'
                if (menuMode == 0) {
                    menuMode = 1;
                } else {
                    view.resetKeys();
                    if (view.canConfirm((byte) subPage, (byte) 1)) {
                        resetMenu();
                        return;
                    }
                }
                view.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50: // '2'
            case 52: // '4'
            case 54: // '6'
            case 56: // '8'
                if (menuMode == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        scrollTo(keyCode, lastSelected);
                    } else if (keyCode == -2 || keyCode == 56) {
                        menuMode = 1;
                    }
                } else {
                    subPage = (byte) GameScreen2.moveCursor(subPage, 5, keyCode, (byte) 6);
                }
                view.resetKeys();
                break;
        }
        lastSelected = 8;
        host.dirty |= 0x1;
    }
}
