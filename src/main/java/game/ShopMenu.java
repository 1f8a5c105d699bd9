/*
 * Shows a five-entry purchase menu. paint draws the entries as icons, with frames starting at 28,
 * in a scrolling window, and handleKey acts on the highlighted entry when a select key is pressed.
 * An entry's effect runs only when host.charge returns true for that entry's code. The effects are
 * experience, coins, a one-time unlock flag in screen.scratchB, or four items plus keyItems.
 * Several entries also save the game through a temporary SaveManager. Back closes the menu, and
 * direction keys move scrollOffset.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends ItemMenu {

    private SaveManager popup;

    public ShopMenu(GameContext game) {
        super(game);

        this.screen = game.screen;
        // Rows are a fixed 36 pixels high inside the gap between anchors 2 and 3 less 8. For
        // example, a gap of 150 gives 142 / 36 = 3 visible rows, and the count is capped at five.
        int panelHeight = this.measureGap(ItemMenu.activeMenu, 2, ItemMenu.activeMenu, 3, true);
        panelHeight = panelHeight - 8;
        this.entryCount = 5;
        this.gridSize[2] = 36;
        this.gridSize[1] = (byte) (panelHeight / this.gridSize[2]);
        if (this.gridSize[1] > this.entryCount) {
            this.gridSize[1] = (byte) this.entryCount;
        }
    }

    final void paint(Graphics g) {
        this.drawMenuFrame(g, ItemMenu.activeMenu, 0);
        short selectedX = -1;
        short selectedY = -1;
        short[] panel = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, (short) ItemMenu.activeMenu, (byte) 2);
        short left = panel[0], top = panel[1];
        panel = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, (short) ItemMenu.activeMenu, (byte) 3);
        this.screen.drawWindow(g, left, top, (short) (GameScreen2.screenWidth - (left << 1)), (short) (panel[1] - top), 16771517, 24, 24, 1, 8, 3);

        // The first visible entry is chosen so the cursor sits on the last visible row; for
        // example, cursor 4 with 3 rows starts at entry 2.
        int index = this.scrollOffset - this.gridSize[1] + 1;
        if (index < 0) {
            index = 0;
        }
        int itemY = top + 8;
        for (byte row = 0; row < this.gridSize[1]; row++) {
            g.setColor(11909822);
            int itemIndex = (row + index) % this.entryCount;
            this.screen.drawTileVector(g, this.screen.iconSheet, GameScreen2.screenWidth / 2, (short) (itemY + 6), 28 + itemIndex, -1, null);
            if (itemIndex == this.scrollOffset) {
                selectedX = (short) (GameScreen2.screenWidth / 2 + 15);
                selectedY = (short) (itemY + 10 + 2);
            }
            itemY += this.gridSize[2];
        }

        if (selectedX != -1 && selectedY != -1) {
            // The marker is drawn whenever a visible row holds the cursor, offset by 1 to 3 pixels
            // as frameTicks[0] advances.
            int offset = this.host.frameTicks[0] / 2 % 3 + 1;
            this.screen.drawTileVector(g, this.screen.iconSheet, (short) (selectedX + offset), (short) (selectedY + offset), 5, (short) 2, null);
        }
        if (index > 0) {
            this.screen.drawTileVector(g, this.screen.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), top, 1, (short) 6, null);
        }
        if (this.scrollOffset + this.gridSize[1] < this.entryCount) {
            this.screen.drawTileVector(g, this.screen.menuItems, (short) (GameScreen2.screenWidth / 2 - 4), panel[1], 1, (short) 5, null);
        }
        panel = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, (short) ItemMenu.activeMenu, (byte) 1);
        this.drawPageArrows(g, GameScreen2.screenWidth - panel[0] - 5, panel[1], 3);
        this.host.redrawMask = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            case -6 :
            case -5 :
            case 53 : // '5'
                // scrollOffset picks the entry. Each branch needs host.charge with its own code to
                // succeed before any state changes.
                switch (this.scrollOffset) {
                    case 0 :
                        // Entry 0 is refused before charging once stats[25] reaches 255, and a
                        // message is shown instead. A success grants five rounds of experience;
                        // each round's amount is the gap between expProgress[1] and
                        // expProgress[0], read afresh every time.
                        if (this.host.hero.stats[25] < (short) 255 && this.host.charge((byte) 3)) {
                            // scratchB[1] records the first purchase of this entry. Only that
                            // first purchase saves the game, through a SaveManager that is dropped
                            // right after saveAll.
                            if (this.screen.scratchB[1] < 1) {
                                this.screen.scratchB[1] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }
                            for (byte g = 0; g < 5; g++) {
                                this.host.hero.gainExperience(this.host.hero.expProgress[1] - this.host.hero.expProgress[0], true);
                            }
                        } else if (this.host.hero.stats[25] == (short) 255) {
                            DialogPanel.getInstance(this.host).show("等级已经最高", null, (byte) 2);
                        }
                        break;
                    case 1 :
                        if (this.host.charge((byte) 4)) {

                            if (this.screen.scratchB[2] < 1) {
                                this.screen.scratchB[2] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }

                            // Adds 30000 coins and unlocks achievements 3, 4 and 5. The total is
                            // clamped to 99999999 only after the addition.
                            this.host.hero.coinTotal += 30000;
                            this.host.achieve(3, true);
                            this.host.achieve(4, true);
                            this.host.achieve(5, true);
                            if (this.host.hero.coinTotal > 99999999) {
                                this.host.hero.coinTotal = 99999999;
                            }
                        }
                        break;
                    case 2 : {
                        // Entry 2 is a one-time unlock kept in scratchB[7]. It is refused without
                        // charging when already bought or when hero.levelGoal is 10. A purchase
                        // always saves and then shows strings[104].
                        if (this.screen.scratchB[7] == 1) {
                            DialogPanel.getInstance(this.host).show("已经购买飞行", null, (byte) 2);
                            break;
                        }
                        if (this.host.hero.levelGoal == 10) {
                            DialogPanel.getInstance(this.host).show("未开启飞行剧情", null, (byte) 2);
                            break;
                        }
                        if (this.host.charge((byte) 2)) {
                            this.screen.scratchB[7] = (byte) 1;

                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                                DialogPanel.getInstance(this.host).show(this.host.strings[104], null, (byte) 2);
                        }
                        break;
                    }
                    case 3 :
                        // Entry 3 is a one-time unlock kept in scratchB[0]. A purchase sets the
                        // flag and saves; once the flag is set, choosing the entry only shows a
                        // message.
                        if (this.screen.scratchB[0] != 1) {
                            if (this.host.charge((byte) 6)) {

                                this.screen.scratchB[0] = 1;
                                this.popup = new SaveManager(this.host);
                                this.popup.saveAll();
                                this.popup = null;
                            }
                            break;
                        }
                        DialogPanel.getInstance(this.host).show("已经购买打折卡", null, (byte) 2);
                        break;
                    case 4 :
                        if (this.host.charge((byte) 7)) {

                            // Entry 4 gives items 149 to 152. Any item addItem rejects is appended
                            // to battle.drops as {id, pixel x, pixel y, 0, 1}, placed at the
                            // hero's tile shifted by battle.offsets[0] and converted with
                            // tileToPixel.
                            for (int i = 0; i < 4; i++) {
                                if (!this.host.hero.addItem(i + 149, 0, 1, true)) {
                                    int itemX = (short) this.host.hero.state[0] + this.host.battle.offsets[0][0];
                                    int itemY = (short) this.host.hero.state[1] + this.host.battle.offsets[0][1];
                                    short[] itemData = new short[5];
                                    itemData[0] = (short) (i + 149);

                                    itemData[3] = 0;
                                    itemData[4] = 1;
                                    short[] pixel = new short[2];
                                    this.host.tileToPixel(itemX, itemY, pixel);
                                    itemData[1] = pixel[0];
                                    itemData[2] = pixel[1];
                                    this.host.battle.drops.addElement(itemData);
                                }
                            }
                            // All four keyItems flags are set and achievement 19 is unlocked
                            // whether or not every item fitted.
                            for (int i = 0; i < 4; i++) {
                                this.host.keyItems[i] = 1;
                            }
                            this.host.achieve(19, true);
                        }
                }
                this.screen.resetKeys();
                break;
            // Back closes the menu and returns before the redraw flags below are set.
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
                this.scrollOffset = (byte) GameScreen2.moveCursor(this.scrollOffset, 5, keyCode, (byte) 6);
                this.screen.resetKeys();
                break;
        }
        // Every key that does not return marks menu 9 active and requests a redraw.
        ItemMenu.activeMenu = 9;
        this.host.redrawMask |= 0x1;
    }
}
