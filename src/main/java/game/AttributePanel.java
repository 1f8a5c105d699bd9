/*
 * Runs a menu page where the partner's stat points are spent or refunded and items from one
 * inventory list are shown in a grid, used or inspected. `paint` positions everything from layout
 * anchors returned by `screen.getAnchor` for the current `activeMenu`, and `handleKey` drives a
 * small state machine. The static `menuCategory` switches between tab level (0) and inside the
 * page (1), the static `subMode` picks the stat buttons (0) or the item grid (1), and
 * `actionState` picks browsing (0), the item action menu (1) or the detail pane (2).
 * `scrollOffset` and `cursorY` are shared cursors whose meaning depends on that state, so both
 * methods must agree on it. Using an item reads bonuses from `screen.dataSet3` into the partner's
 * stats, then removes the item and reloads the list.
 */
package game;

import javax.microedition.lcdui.Graphics;

// =============================================================================
//  AttributePanel —— 属性加点与物品栏
//
//  主要负责：
//  - 属性点分配与一键归还
//  - 派生属性展示
//  - 物品格子、物品操作菜单与详情面板
// =============================================================================
public final class AttributePanel extends ItemMenu {

    // 说明文本的分行结果
    private String[] descLines = { "" };
    /**
     * Pixel offset subtracted from each preview description line's y position; it is advanced by
     * the auto-scroll in `paint` and reset to 0 whenever the cursor moves or the page is entered
     * or left.
     */
    private short textScroll = 0;
    /**
     * Step counter for the auto-scroll: it grows by 7 per frame, and `textScroll` only advances
     * while it lies above one line height and at most eight line heights.
     */
    private short scrollTick = 0;

    // 详情面板的滚动位置
    private int listOffset;

    /**
     * `gridSize` holds the column count [0], visible row count [1] and cell pitch in pixels [2].
     * `entryCount` starts as one full page of 10 x 2 = 20 slots, and the back key restores this
     * same value.
     */
    public AttributePanel(GameContext game) {
        super(game);
        this.screen = game.screen;
        this.gridSize[2] = 15;
        this.gridSize[1] = 2;
        this.gridSize[0] = 10;
        this.entryCount = (short) (this.gridSize[0] * this.gridSize[1]);
    }

 
    // =====================================================================
    //  渲染入口
    // =====================================================================

    final void paint(Graphics g) {
        GameScreen2 screen = this.screen;
        int dx = 0;
        int dy = 0;

        // Draws the shared menu frame first so the windows and icons below paint over it.
        this.drawMenuFrame(g, ItemMenu.activeMenu, 0);

        short[] pos;
        short gx;
        short gy;

        // 属性栏背景框
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 2);
        gx = pos[0];
        gy = pos[1];
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 3);
        // Anchors 2 and 3 give the window's top-left corner and bottom edge. The width is
        // `screenWidth - 2*gx`, so the window is centred with equal margins on both sides.
        screen.drawWindow(g, gx, gy, GameScreen2.screenWidth - (gx << 1), pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        // 物品栏背景框
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 4);
        gx = pos[0];
        gy = pos[1];
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 5);
        screen.drawWindow(g, gx, gy, GameScreen2.screenWidth - (gx << 1), pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        // --- 渲染属性栏 ---
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 10);
        gx = pos[0];
        // The partner portrait is centred between anchor 10's x and anchor 11's x, plus 4 px, and
        // its animation frame advances once every two frame ticks.
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 11);
        // 渲染主角立绘
        screen.drawTile(g, this.host.partner.frames[0], pos[0] - (pos[0] - gx) / 2 + 4, pos[1] + 10, this.host.frameTicks[0] / 2, -1, this.host.viewport);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 12);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 0, null);
        // Shows the hero's `stats[25]` value as a plain number next to icon 0.
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, "" + this.host.hero.stats[25], 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 13);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 8, null);
        // Derived value `stats[10] + 2*stats[7]`; for example stats[10]=30 and stats[7]=5 display
        // 40.
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, "" + (this.host.partner.stats[10] + (this.host.partner.stats[7] << 1)),
                14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 14);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 9, null);
        // Derived value is the sum of partner stats 12, 8 and 9.
        this.drawLabel(g, pos[0] + 30, pos[1] + 2,
                "" + (this.host.partner.stats[12] + this.host.partner.stats[8] + this.host.partner.stats[9]), 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 15);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 10, null);
        // Percentage built from integer divisions: baseCrit 5, stats[8]=60 (60/28=2), stats[24]=30
        // (30/14=2) and statusTimers[0]=0 display "9%".
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, ""
                + (this.host.partner.baseCrit + this.host.partner.stats[8] / 28 + this.host.partner.stats[24] / 14 + this.host.partner.statusTimers[0]) + "%",
                14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 16);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 11, null);
        // Percentage from `statusTimers[1]` plus `stats[8]/28`, using the same integer division as
        // the line above.
        this.drawLabel(g, pos[0] + 30, pos[1] + 2,
                "" + (this.host.partner.statusTimers[1] + this.host.partner.stats[8] / 28) + "%", 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 18);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 4, null);
        // Anchors 18 to 21 show the raw values of the four stats (7, 8, 9, 24) that the allocation
        // buttons and item use raise, drawn 5 px further right than the derived values.
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.partner.stats[7], 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 19);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 5, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.partner.stats[8], 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 20);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 6, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.partner.stats[9], 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 21);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 7, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.partner.stats[24], 14, true);

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 22);
        // Anchor 22 is the partner toggle button, which `scrollOffset` 0 selects in `handleKey`;
        // its icon shows whether `partnerOut` is set.
        g.setColor(0xFFFFFF);
        // 视角切换按钮，按当前状态显示不同图标
        if (!this.host.hero.partnerOut) {
            screen.drawTileVector(g, screen.iconSheet, pos[0] - 15, pos[1], 16, 27, null);
        } else {
            screen.drawTileVector(g, screen.iconSheet, pos[0] - 15, pos[1], 16, 28, null);
        }

        // 四个分配按钮，随剩余点数切换图标
        for (int i = 0; i < 4; i++) {
            pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                    ItemMenu.activeMenu, 23 + i);
            // Anchors 23 to 26 are the four allocation buttons for `scrollOffset` 1 to 4; they
            // show icon 13 while unspent points remain and icon 14 when none are left.
            if (this.host.hero.partnerStatPoints > 0) {
                screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 13, null);
            } else {
                screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 14, null);
            }
        }

        // 菜单模式下的高亮
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 27);
        // The highlight at anchor 27 appears only once the page has been entered (`menuCategory`
        // 1).
        if (ItemMenu.menuCategory == 1) {
            screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 22, null);
            screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 23, null);
        }

        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 28);
        // Anchor 28 holds the remaining-points badge, and the count is drawn 25 px to its right.
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 19, null);
        screen.drawTileVector(g, screen.iconSheet, pos[0], pos[1], 16, 20, null);

        // 剩余属性点
        this.drawLabel(g, pos[0] + 25, pos[1] + 2, "" + this.host.hero.partnerStatPoints, 14, true);

        // 属性栏按钮的选中指针
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, this.scrollOffset + 22);
        // The button pointer uses anchor `scrollOffset + 22`, so offset 0 points at the toggle and
        // 1 to 4 at the allocation buttons. `dx`/`dy` are reused later as cursor positions for the
        // grid and the action menu.
        dx = pos[0];
        dy = pos[1];
        if (dx != -1 && dy != -1 && ItemMenu.menuCategory == 1 && ItemMenu.subMode == 0) {
            // Pulse cycles 1, 2, 3 with one step every two frame ticks, nudging the pointer
            // diagonally.
            int pulse = this.host.frameTicks[0] / 2 % 3 + 1;
            screen.drawTileVector(g, screen.iconSheet, dx + pulse, dy + pulse, 5, 2, null);
        }

        // --- 渲染物品格子 ---
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 6);
        gx = pos[0];
        gy = pos[1];
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 7);
        // Centres the grid inside anchors 6 and 7: the grid spans `pitch*(cols-1)+16` = 15*9+16 =
        // 151 px, so a 171 px area gives (171-151)/2-2 = 8 px.
        int offsetX = (pos[0] - gx - this.gridSize[2] * (this.gridSize[0] - 1) - 16) / 2 - 2;
        int offsetY = (pos[1] - gy - this.gridSize[2] * (this.gridSize[1] - 1) - 16) / 2;
        // Ceiling division of entries by columns: 23 entries over 10 columns give 2 + (3+9)/10 = 3
        // rows, while 20 give exactly 2.
        int visibleRows = this.entryCount / this.gridSize[0]
                + (this.entryCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];

        int totalRows = visibleRows;
        // At most `gridSize[1]` (2) rows are drawn, so larger lists are paged.
        if (visibleRows > this.gridSize[1]) {
            visibleRows = this.gridSize[1];
        }
        // First index of the page holding the cursor, with the cursor rounded down to a multiple
        // of the page size; cursorY 27 with 20 slots per page gives 20.
        int pageStart = this.cursorY / (visibleRows * this.gridSize[0]) * (visibleRows * this.gridSize[0]);
        int drawY = gy + offsetY;
        int index = 0;
        int col = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (col = 0; col < this.gridSize[0]; col++) {
                // Once `index` passes `entryCount`, the inner break leaves the row and the outer
                // check after the row stops drawing more rows.
                index = row * this.gridSize[0] + col + pageStart;
                int drawX = gx + col * this.gridSize[2] + offsetX;
                if (index >= this.entryCount) {
                    break;
                }
                // Every slot below `entryCount` gets the empty-cell background; an item icon from
                // column 10 and a count from column 2 are overlaid only when `menuItems` has a row
                // for that slot.
                screen.drawTileVector(g, screen.menuItems, drawX + 8, drawY + 8, 4, 4, null);
                if (this.menuItems != null && index < this.menuItems.length) {
                    screen.drawTileVector(g, screen.iconSheet, drawX + 8, drawY + 8, 9, this.menuItems[index][10], null);
                    // Two-digit counts start 5 px further left so they stay inside the cell.
                    if (this.menuItems[index][2] > 9) {
                        this.host.screen.drawText(g, drawX + 6, drawY + 7, "" + this.menuItems[index][2], false, null, 6, 5);
                    } else {
                        this.host.screen.drawText(g, drawX + 11, drawY + 7, "" + this.menuItems[index][2], false, null, 6, 5);
                    }
                }
                // Remembers the cursor cell's centre so the blinking cursor is drawn after the
                // whole grid.
                if (index == this.cursorY) {
                    dx = drawX + 8;
                    dy = drawY + 8;
                }
            }
            if (index >= this.entryCount) {
                break;
            }
            drawY += this.gridSize[2];
        }
        // 选中格子的光标
        if (dx != -1 && dy != -1 && ItemMenu.menuCategory == 1 && ItemMenu.subMode == 1) {
            // The cursor alternates between frames 11 and 12 every four frame ticks, and only in
            // grid mode.
            int toggle = this.host.frameTicks[0] / 4 % 2;
            screen.drawTileVector(g, screen.menuItems, dx, dy, toggle + 11, -1, null);
        }

        // --- 渲染预览窗口 ---
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 8);
        gx = pos[0];
        gy = pos[1];
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 9);
        screen.drawWindow(g, gx, gy, pos[0] - gx, pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        // Field 4 of the selected item's packed data picks the name colour. With no item it stays
        // 0, and a value outside 0 to 6 leaves the current colour unchanged.
        int quality = 0;
        if (this.menuItems != null && this.cursorY < this.menuItems.length) {
            quality = GameScreen2.readPacked(screen.dataSet3, this.menuItems[this.cursorY][0], 4, 0, null, false);
        }
        switch (quality) {
            case 0:
            case 1:
                g.setColor(0);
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
                g.setColor(0xFF0000);
                break;
        }
        // The preview name and description appear only while the grid has focus. The text is
        // re-wrapped to the preview width on every frame.
        if (ItemMenu.menuCategory == 1 && ItemMenu.subMode == 1) {
            g.drawString(this.getName(this.cursorY), GameScreen2.screenWidth / 2, gy + 2, 17);
            this.descLines = screen.wrapText(this.getDetail(this.cursorY), pos[0] - gx, false, 0, true);
            // Clips to the area below the name line, so description lines scrolled upward by
            // `textScroll` cannot overdraw the name.
            g.setClip(GameScreen2.screenWidth / 2 - (pos[0] - gx) / 2, gy + screen.lineHeight + 4,
                    pos[0] - gx, pos[1] - gy - screen.lineHeight - 4);

            int yofs = 0;
            int clipH = pos[1] - gy;
            for (int i = 0; i < clipH && i < this.descLines.length; i++) {
                GameScreen2.drawTextShadow(this.descLines[i], GameScreen2.screenWidth / 2 - (pos[0] - gx) / 2 + 1,
                        gy + screen.lineHeight + 4 + yofs - this.textScroll, g, 0xcccccc, 0, 20);
                yofs += screen.lineHeight;
            }
            // 多行说明自动上滚，滚完后回到开头
            if (this.descLines.length > 1) {
                if (this.actionState == 0) {
                    this.scrollTick += 7;
                    if (this.scrollTick > screen.lineHeight) {
                        if (this.scrollTick <= screen.lineHeight << 3) {
                            this.textScroll++;
                        } else {
                            this.scrollTick = 0;
                        }
                    }
                    // After the last line has scrolled past, offset and counter go back to 0 and
                    // the text restarts from the top.
                    if (this.textScroll > (this.descLines.length - 1) * screen.lineHeight) {
                        this.scrollTick = 0;
                        this.textScroll = 0;
                    }
                }
            }
        }
        // Restores the full-screen clip so the popups and arrows below are not cut off by the
        // preview clip.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // --- 渲染二级面板（根据当前的状态） ---

        // >> 物品操作菜单
        if (this.actionState == 1) {
            int aw = 82;
            int optionCount = this.options.length;
            // Action window height is 24 px plus 24 per option, so 2 options give 72 px, centred
            // on the screen's vertical midpoint.
            int ah = 24 + 24 * optionCount;
            screen.drawWindow(g, GameScreen2.screenWidth / 2 - 36 - 5, GameScreen2.screenHeight / 2 - ah / 2, aw, ah,
                    0xE7DFB5, 24, 24, 1, 8, 3);
            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 36, GameScreen2.screenHeight / 2 + ah / 2, 3);

            for (int i = 0; i < optionCount; i++) {
                // Each row's icon is picked by the action id stored in `options[i]`, not by the
                // row position.
                screen.drawTileVector(g, screen.iconSheet, GameScreen2.screenWidth / 2,
                        GameScreen2.screenHeight / 2 - ah / 2 + 5 + 3 + i * 24, 22, this.options[i], null);
                // In this state `scrollOffset` is the option cursor, so the pointer follows the
                // selected row.
                if (i == this.scrollOffset) {
                    dx = GameScreen2.screenWidth / 2 + 6;
                    dy = GameScreen2.screenHeight / 2 - ah / 2 + 5 + i * 24 + 6;
                }
            }
            if (dx != -1 && dy != -1 && ItemMenu.menuCategory == 1) {
                int pulse = this.host.frameTicks[0] / 2 % 3 + 1;
                screen.drawTileVector(g, screen.iconSheet, dx + pulse, dy + pulse, 5, 2, null);
            }
        }

        // >> 详情面板：名称 + 说明
        if (this.actionState == 2) {
            int paneW = 162;
            // Fixed 162 x 144 px pane centred on screen; `handleKey` relies on the same 144 - 10 =
            // 134 px text height.
            int paneH = 72 + 72;
            screen.drawWindow(g, GameScreen2.screenWidth / 2 - 76 - 5, GameScreen2.screenHeight / 2 - paneH / 2, paneW, paneH,
                    0xE7DFB5, 24, 24, 1, 8, 3);

            // Name and detail are joined with a full-width colon and a newline, then wrapped 20 px
            // narrower than the pane.
            this.descLines = screen.wrapText(this.getName(this.cursorY) + "：\n" + this.getDetail(this.cursorY),
                    paneW - 20, false, 0, true);
            DialogPanel.getInstance(this.host).drawList(g,
                    GameScreen2.screenWidth / 2 - 76 + 5,
                    GameScreen2.screenHeight / 2 - paneH / 2 + 5,
                    paneW, paneH - 5, this.descLines, this.listOffset, null, 0xCCCCCC, 0, false);

            // Number of lines that fit in the pane. The up arrow shows when lines are hidden above
            // `listOffset`, and the down arrow shows while `listOffset + lines` is still short of
            // the wrapped line count.
            int lines = (paneH - 10) / screen.lineHeight;
            if (this.listOffset > 0) {
                screen.drawTileVector(g, screen.menuItems, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 + 72 - 15, 4, 2, null);
            }
            if (this.listOffset + lines < this.descLines.length) {
                screen.drawTileVector(g, screen.menuItems, GameScreen2.screenWidth / 2 + 2, GameScreen2.screenHeight / 2 + 72 - 15, 4, 3, null);
            }
            this.drawPageArrows(g, GameScreen2.screenWidth / 2 - 76, GameScreen2.screenHeight / 2 + paneH / 2, 2);
        }

        // --- 右侧翻页箭头 ---
        pos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                ItemMenu.activeMenu, 1);
        // Anchor 1 is mirrored from the right edge to place the page-switch arrows.
        this.drawPageArrows(g, GameScreen2.screenWidth - pos[0] - 5, pos[1], 3);
        // Clears the redraw request after a full paint; `handleKey` sets bit 1 again after each
        // key.
        this.host.redrawMask = 0;
    }

 
    // =====================================================================
    //  输入入口
    // =====================================================================

    final void handleKey(int key) {
        // Key codes: -7 is back, -6, -5 and 53 confirm, -1/50 and -2/56 are paired as the vertical
        // moves that cross between buttons and grid, -3/-4/52/54 switch tabs at tab level, and 48
        // refunds all points.
        switch (key) {
            // --- 返回键 ---
            case -7:
                // Back from browsing inside the page returns to tab level. It clears the item list
                // and restores the default 20-slot grid, so the next entry reloads everything.
                if (ItemMenu.menuCategory == 1 && this.actionState == 0) {
                    this.textScroll = 0;
                    this.scrollTick = 0;
                    ItemMenu.menuCategory = 0;
                    this.pageIndex = 0;
                    this.scrollOffset = 0;
                    this.cursorY = 0;
                    ItemMenu.subMode = 0;
                    this.menuItems = null;
                    this.entryCount = (short) (this.gridSize[0] * this.gridSize[1]);
                } else {
                    // At tab level, back leaves the whole menu and returns early, skipping the key
                    // reset and the `activeMenu`/redraw updates at the end. Back from the action
                    // menu or the detail pane only closes that popup.
                    switch (this.actionState) {
                        case 0:
                            this.host.menuJump = false;
                            this.cursorY = 0;
                            this.resetMenu();
                            return;
                        case 1:
                            this.scrollOffset = 0;
                            this.clearFlags();
                            this.actionState = 0;
                            break;
                        case 2:
                            this.actionState = 0;
                            break;
                    }
                }
                this.screen.resetKeys();
                break;
            // --- 确认键 ---
            case -6:
            case -5:
            case 53:
                // Every confirm is refused with a notice dialog until `hero.linked` is set.
                if (!this.host.hero.linked) {
                    DialogPanel.getInstance(this.host).show("\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f", null, 2);
                } else {
                    // Entering the page: `loadEntries(4, cursorX)` fills `menuItems`, and
                    // `entryCount` is taken from `paddedCount(0)`, which the grid's row count and
                    // cursor bound depend on.
                    if (ItemMenu.menuCategory == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        ItemMenu.menuCategory = 1;
                        this.cursorY = 0;
                        this.loadEntries(4, this.cursorX);
                        this.entryCount = this.paddedCount(0);
                    } else if (this.actionState == 0) {
                        if (ItemMenu.subMode == 0) {
                            // Button 0 toggles the partner. When the partner is brought out, it
                            // copies the hero's `state[0..1]`, and `tileToPixel` writes that
                            // position into the partner's stats.
                            if (this.scrollOffset == 0) {
                                this.host.hero.partnerOut = !this.host.hero.partnerOut;
                                if (this.host.hero.partnerOut) {
                                    this.host.partner.state[0] = this.host.hero.state[0];
                                    this.host.partner.state[1] = this.host.hero.state[1];
                                    this.host.tileToPixel(this.host.partner.state[0], this.host.partner.state[1],
                                            this.host.partner.stats);
                                }
                            } else if (this.host.hero.partnerStatPoints > 0) {
                                // Each button adds one point to its stat and records it in
                                // `partnerSpentPoints[button-1]`, which the refund key later
                                // reverses. Button 3 also raises `hp[1]` by 5 per point.
                                switch (this.scrollOffset) {
                                    case 1:
                                        this.host.partner.stats[7]++;
                                        this.host.hero.partnerSpentPoints[0]++;
                                        this.host.hero.partnerStatPoints--;
                                        break;
                                    case 2:
                                        this.host.partner.stats[8]++;
                                        this.host.hero.partnerSpentPoints[1]++;
                                        this.host.hero.partnerStatPoints--;
                                        break;
                                    case 3:
                                        this.host.partner.stats[9]++;
                                        this.host.hero.partnerSpentPoints[2]++;
                                        this.host.hero.partnerStatPoints--;
                                        this.host.partner.hp[1] += 5;
                                        break;
                                    case 4:
                                        this.host.partner.stats[24]++;
                                        this.host.hero.partnerSpentPoints[3]++;
                                        this.host.hero.partnerStatPoints--;
                                        break;
                                }
                            }
                        }
                        // Opening the action menu for an occupied grid cell enables actions 2 and
                        // 8. `options` is then built in two passes (count, then fill) from every
                        // flag equal to 1 in ascending order, so flags 2 and 8 give options {2,
                        // 8}.
                        if (ItemMenu.subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
                            // 启用“使用”与“详情”两个操作，再收集所有启用的操作
                            if (ItemMenu.subMode == 1 && this.menuItems != null && this.cursorY < this.menuItems.length) {
                                this.offeredActions[2] = 1;
                                this.offeredActions[8] = 1;
                            }
                            int count = 0;
                            for (int i = 0; i < this.offeredActions.length; i++) {
                                if (this.offeredActions[i] == 1) {
                                    count++;
                                }
                            }
                            this.options = new byte[count];
                            byte idx = 0;
                            for (int i = 0; i < this.offeredActions.length; i++) {
                                if (this.offeredActions[i] == 1) {
                                    this.options[idx] = (byte) i;
                                    idx = (byte) (idx + 1);
                                }
                            }

                            this.actionState = 1;
                        }
                    } else if (this.actionState == 1) {
                        // `scrollOffset` indexes `options`, so the selected row's action id
                        // decides what happens.
                        switch (this.options[this.scrollOffset]) {
                            case 2:
                                // Packed fields 5 to 9 of the item are read as bonuses for
                                // attributes 0 to 4; attributes 1 to 4 map to stats 7, 8, 9 and
                                // 24. A bonus of 2 on attribute 3 adds 2 to stats[9] and 10 to
                                // hp[1]. These gains are not added to `partnerSpentPoints`, so the
                                // refund key leaves them in place.
                                int attribute = 0;
                                while (attribute < 5) {
                                    int allocBonus;
                                    if ((allocBonus = GameScreen2.readPacked(this.host.screen.dataSet3,
                                            this.menuItems[this.cursorY][0], attribute + 5, 0, null, false)) > 0) {
                                        switch (attribute) {
                                            case 1:
                                                this.host.partner.stats[7] += allocBonus;
                                                break;
                                            case 2:
                                                this.host.partner.stats[8] += allocBonus;
                                                break;
                                            case 3:
                                                this.host.partner.stats[9] += allocBonus;
                                                this.host.partner.hp[1] += allocBonus * 5;
                                                break;
                                            case 4:
                                                this.host.partner.stats[24] += allocBonus;
                                                break;
                                        }
                                    }
                                    attribute++;
                                }
                                // Removes the used item by its id and its columns 3 and 1, then
                                // reloads the list so the grid and preview show the change.
                                this.removeItem(this.menuItems[this.cursorY][0], this.menuItems[this.cursorY][3],
                                        -1, this.menuItems[this.cursorY][1], 0, 0, 0, 0, 0, 0);
                                this.loadEntries(4, this.cursorX);
                                this.actionState = 0;
                                this.scrollOffset = 0;
                                this.clearFlags();
                                break;
                            case 8:
                                // Opens the detail pane scrolled to its top.
                                this.listOffset = 0;
                                this.actionState = 2;
                                this.scrollOffset = 0;
                                this.clearFlags();
                        }
                    }
                }
                this.screen.resetKeys();
                break;

            // --- 上下左右方向键 ---
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // At tab level, horizontal keys switch tabs and -2/56 enter the page, with the
                // same `linked` check and setup as confirm.
                if (ItemMenu.menuCategory == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.switchTab(key, ItemMenu.activeMenu);
                    }
                    if (key == -2 || key == 56) {
                        if (!this.host.hero.linked) {
                            DialogPanel.getInstance(this.host).show("\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f", null, 2);
                        } else {
                            this.textScroll = 0;
                            this.scrollTick = 0;
                            ItemMenu.menuCategory = 1;
                            this.cursorY = 0;
                            this.loadEntries(4, this.cursorX);
                            this.entryCount = this.paddedCount(0);
                        }
                    }
                } else if (this.actionState == 0) {
                    // Any move while browsing restarts the preview auto-scroll, so new text starts
                    // from its first line.
                    this.textScroll = 0;
                    this.scrollTick = 0;
                    switch (ItemMenu.subMode) {
                        case 0:
                            // Down from the last button (4) moves focus into the grid; otherwise
                            // the cursor moves among the 5 button positions.
                            if (this.scrollOffset == 4 && (key == -2 || key == 56)) {
                                ItemMenu.subMode = 1;
                                this.scrollOffset = 0;
                            } else {
                                this.scrollOffset = (short) GameScreen2.moveCursor(this.scrollOffset, 5, key, 2);
                            }
                            break;
                        case 1:
                            // Up from anywhere in the first grid row (cursorY < 10) returns focus
                            // to button 4 rather than moving inside the grid.
                            if (this.cursorY < this.gridSize[0] && (key == -1 || key == 50)) {
                                ItemMenu.subMode = 0;
                                this.cursorY = 0;
                                this.scrollOffset = 4;
                            } else {
                                // Same ceiling division as in `paint`, so the navigable rows match
                                // the drawn ones. `entryCount - 1` is passed as the highest index.
                                int rows = this.entryCount / this.gridSize[0]
                                        + (this.entryCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                                this.cursorY = (short) ItemMenu.moveCursor(this.cursorY, rows, this.gridSize[0],
                                        this.entryCount - 1,
                                        key);
                            }
                            break;
                    }
                } else if (this.actionState == 1) {
                    // In the action menu, the direction keys move through the `options` rows.
                    this.scrollOffset = (byte) GameScreen2.moveCursor(this.scrollOffset, this.options.length, key, 2);
                } else if (this.actionState == 2) {
                    // 134 is the detail pane's 144 px height minus 10, matching the visible-line
                    // count in `paint`. Scrolling happens only when the wrapped text is longer
                    // than the pane.
                    int lines = (134) / this.screen.lineHeight;
                    if (this.descLines.length > lines) {
                        this.listOffset = GameScreen2.moveCursor(this.listOffset, this.descLines.length - lines + 1, key, 2);
                    }
                }
                this.screen.resetKeys();
                break;

            // --- 属性点全部归还 ---
            case 48:
                // Refund works only inside the page while browsing, and only when `host.charge(8)`
                // returns true. Each spent count is subtracted from its stat, and slot 2 also
                // removes 5 hp[1] per point. For example, spent {3,0,2,1} returns 6 points, lowers
                // stats[9] by 2 and lowers hp[1] by 10.
                if (ItemMenu.menuCategory != 0 && this.actionState == 0 && this.host.charge(8)) {
                    int refunded = 0;
                    for (int i = 0; i < this.host.hero.partnerSpentPoints.length; i++) {
                        switch (i) {
                            case 0:
                                this.host.partner.stats[7] -= this.host.hero.partnerSpentPoints[i];
                                break;
                            case 1:
                                this.host.partner.stats[8] -= this.host.hero.partnerSpentPoints[i];
                                break;
                            case 2:
                                this.host.partner.stats[9] -= this.host.hero.partnerSpentPoints[i];
                                this.host.partner.hp[1] -= 5 * this.host.hero.partnerSpentPoints[i];
                                break;
                            case 3:
                                this.host.partner.stats[24] -= this.host.hero.partnerSpentPoints[i];
                                break;
                        }
                        refunded += this.host.hero.partnerSpentPoints[i];
                    }
                    this.host.hero.partnerStatPoints += refunded;
                    // The spent counters are zeroed after the totals are returned, so a second
                    // refund gives nothing back.
                    for (int i = 0; i < this.host.hero.partnerSpentPoints.length; i++) {
                        this.host.hero.partnerSpentPoints[i] = 0;
                    }
                    DialogPanel.getInstance(this.host).show("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
                }
                this.screen.resetKeys();
                break;

            default:
                break;
        }
        // Every key that reaches here keeps this page as the active menu and asks for a repaint.
        ItemMenu.activeMenu = 6;
        this.host.redrawMask |= 1;
    }

 
    // =====================================================================
    //  数据查询
    // =====================================================================

    private String getName(int index) {
        // Reads the item's text field 0 and returns the part before the first '/'. It returns an
        // empty string when the index has no item.
        String[] holder = { "" };
        if (this.menuItems != null && index < this.menuItems.length) {
            GameScreen2.readPacked(this.screen.dataSet3, this.menuItems[index][0], 0, 0, holder, false);
            this.host.getClass();
            holder[0] = GameScreen2.split(holder[0], '/')[0];
        }
        return holder[0];
    }

    /**
     * Same lookup as `getName`, but it returns the part after the first '/', which is used as the
     * item's description.
     */
    private String getDetail(int index) {
        String[] holder = { "" };
        if (this.menuItems != null && index < this.menuItems.length) {
            GameScreen2.readPacked(this.screen.dataSet3, this.menuItems[index][0], 0, 0, holder, false);
            this.host.getClass();
            holder[0] = GameScreen2.split(holder[0], '/')[1];
        }
        return holder[0];
    }
}
