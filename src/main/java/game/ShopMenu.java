package game;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends ItemMenu {

    private SaveManager popup;

    public ShopMenu(GameContext context) {
        super(context);

        this.view = context.view;
        int panelLeft = this.measureGap(ItemMenu.lastSelected, 2, ItemMenu.lastSelected, 3, true);
        panelLeft = panelLeft - 8;
        this.itemCount = 5;
        this.gridSize[2] = 36;
        this.gridSize[1] = (byte) (panelLeft / this.gridSize[2]);
        if (this.gridSize[1] > this.itemCount) {
            this.gridSize[1] = (byte) this.itemCount;
        }
    }

    final void paint(Graphics g) {
        this.drawSelectionIcon(g, ItemMenu.lastSelected, 0);
        short selectedX = -1;
        short selectedY = -1;
        short[] panel = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2, (short) ItemMenu.lastSelected, (byte) 2);
        short left = panel[0], top = panel[1];
        panel = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2, (short) ItemMenu.lastSelected, (byte) 3);
        this.view.drawWindow(g, left, top, (short) (GameScreen2.screenWidth - (left << 1)), (short) (panel[1] - top), 16771517, 24, 24, 1, 8, 3);

        int index = this.subPage - this.gridSize[1] + 1;
        if (index < 0) {
            index = 0;
        }
        int itemY = top + 8;
        for (byte row = 0; row < this.gridSize[1]; row++) {
            g.setColor(11909822);
            int itemIndex = (row + index) % this.itemCount;
            this.view.drawIcon(g, this.view.menuB, (short) GameScreen2.screenWidth / 2, (short) (itemY + 6), 28 + itemIndex, -1, null);
            if (itemIndex == this.subPage) {
                selectedX = (short) (GameScreen2.screenWidth / 2 + 15);
                selectedY = (short) (itemY + 10 + 2);
            }
            itemY += this.gridSize[2];
        }

        if (selectedX != -1 && selectedY != -1) {
            int offset = this.host.animTicks[0] / 2 % 3 + 1;
            this.view.drawIcon(g, this.view.menuB, (short) (selectedX + offset), (short) (selectedY + offset), 5, (short) 2, null);
        }
        if (index > 0) {
            this.view.drawIcon(g, this.view.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), (short) top, 1, (short) 6, null);
        }
        if (this.subPage + this.gridSize[1] < this.itemCount) {
            this.view.drawIcon(g, this.view.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), panel[1], 1, (short) 5, null);
        }
        panel = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2, (short) ItemMenu.lastSelected, (byte) 1);
        this.drawPageArrows(g, GameScreen2.screenWidth - panel[0] - 5, panel[1], 3);
        this.host.dirty = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            case -6 :
            case -5 :
            case 53 : // '5'
                switch (this.subPage) {
                    case 0 :
                        if (this.host.game.stats[25] < (short) 255 && this.host.checkCost((byte) 3)) {
                            if (this.view.unlocked[1] < 1) {
                                this.view.unlocked[1] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }
                            for (byte g = 0; g < 5; g++) {
                                this.host.game.gainExperience(this.host.game.expProgress[1] - this.host.game.expProgress[0], true);
                            }
                        } else if (this.host.game.stats[25] == (short) 255) {
                            DialogPanel.getInstance(this.host).show("等级已经最高", null, (byte) 2);
                        }
                        break;
                    case 1 :
                        if (this.host.checkCost((byte) 4)) {

                            if (this.view.unlocked[2] < 1) {
                                this.view.unlocked[2] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }

                            this.host.game.coinTotal += 30000;
                            this.host.setFlag(3, true);
                            this.host.setFlag(4, true);
                            this.host.setFlag(5, true);
                            if (this.host.game.coinTotal > 99999999) {
                                this.host.game.coinTotal = 99999999;
                            }
                        }
                        break;
                    case 2 : {
                        if (this.view.unlocked[7] == 1) {
                            DialogPanel.getInstance(this.host).show("已经购买飞行", null, (byte) 2);
                            break;
                        }
                        if (this.host.game.levelGoal == 10) {
                            DialogPanel.getInstance(this.host).show("未开启飞行剧情", null, (byte) 2);
                            break;
                        }
                        if (this.host.checkCost((byte) 2)) {
                            this.view.unlocked[7] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                                DialogPanel.getInstance(this.host).show(this.host.messages[104], null, (byte) 2);
                        }
                        break;
                    }
                    case 3 :
                        if (this.view.unlocked[0] != 1) {
                            if (this.host.checkCost((byte) 6)) {

                                this.view.unlocked[0] = 1;
                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }
                            break;
                        }
                        DialogPanel.getInstance(this.host).show("已经购买打折卡", null, (byte) 2);
                        break;
                    case 4 :
                        if (this.host.checkCost((byte) 7)) {

                            for (int i = 0; i < 4; i++) {
                                if (!this.host.game.addItem(i + 149, 0, 1, true)) {
                                    int itemX = (short) this.host.game.state[0] + this.host.battle.offsets[0][0];
                                    int itemY = (short) this.host.game.state[1] + this.host.battle.offsets[0][1];
                                    short[] itemData = new short[5];
                                    itemData[0] = (short) (i + 149);

                                    itemData[3] = 0;
                                    itemData[4] = 1;
                                    short[] pixel = new short[2];
                                    this.host.locateTile(itemX, itemY, pixel);
                                    itemData[1] = pixel[0];
                                    itemData[2] = pixel[1];
                                    this.host.battle.pendingSpawns.addElement(itemData);
                                }
                            }
                            for (int i = 0; i < 4; i++) {
                                this.host.flagged[i] = 1;
                            }
                            this.host.setFlag(19, true);
                        }
                }
                this.view.resetKeys();
                break;
            case -7 :
                this.resetMenu();
                return;
            case -4 :
            case -3 :
            case -2 :
            case -1 :
            case 50 : // '2'
            case 52 : // '4'
            case 54 : // '6'
            case 56 : // '8'
                this.subPage = (byte) GameScreen2.moveCursor(this.subPage, 5, keyCode, (byte) 6);
                this.view.resetKeys();
                break;
        }
        ItemMenu.lastSelected = 9;
        this.host.dirty |= 0x1;
    }
}
