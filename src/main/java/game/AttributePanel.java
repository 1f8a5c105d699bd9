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
public final class AttributePanel extends BaseScreen {

    // 说明文本的分行结果
    private String[] descLines = { "" };
    private short textScroll = 0;
    private short scrollTick = 0;

    // 详情面板的滚动位置
    private int listOffset;

    public AttributePanel(GameHost app) {
        super(app);
        this.view = app.screen;
        this.gridSize[2] = 15;
        this.gridSize[1] = 2;
        this.gridSize[0] = 10;
        this.itemCount = (short) (this.gridSize[0] * this.gridSize[1]);
    }

 
    // =====================================================================
    //  渲染入口
    // =====================================================================

    final void paint(Graphics g) {
        View v = this.view;
        int dx = 0;
        int dy = 0;

        this.drawSelectionIcon(g, BaseScreen.lastSelected, 0);

        short[] pos;
        short gx;
        short gy;

        // 属性栏背景框
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 2);
        gx = pos[0];
        gy = pos[1];
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 3);
        v.drawWindow(g, gx, gy, GameUtil.screenWidth - (gx << 1), pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        // 物品栏背景框
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 4);
        gx = pos[0];
        gy = pos[1];
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 5);
        v.drawWindow(g, gx, gy, GameUtil.screenWidth - (gx << 1), pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        // --- 渲染属性栏 ---
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 10);
        gx = pos[0];
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 11);
        // 渲染主角立绘
        v.drawTile(g, this.host.player.portrait[0], pos[0] - (pos[0] - gx) / 2 + 4, pos[1] + 10, this.host.frames[0] / 2, -1, this.host.palette);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 12);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 0, null);
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, "" + this.host.settings.stats[25], 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 13);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 8, null);
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, "" + (this.host.player.stats[10] + (this.host.player.stats[7] << 1)),
                14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 14);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 9, null);
        this.drawLabel(g, pos[0] + 30, pos[1] + 2,
                "" + (this.host.player.stats[12] + this.host.player.stats[8] + this.host.player.stats[9]), 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 15);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 10, null);
        this.drawLabel(g, pos[0] + 30, pos[1] + 2, ""
                + (this.host.player.baseHit + this.host.player.stats[8] / 28 + this.host.player.stats[24] / 14 + this.host.player.bonuses[0]) + "%",
                14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 16);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 11, null);
        this.drawLabel(g, pos[0] + 30, pos[1] + 2,
                "" + (this.host.player.bonuses[1] + this.host.player.stats[8] / 28) + "%", 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 18);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 4, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.player.stats[7], 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 19);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 5, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.player.stats[8], 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 20);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 6, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.player.stats[9], 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 21);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 7, null);
        this.drawLabel(g, pos[0] + 35, pos[1] + 2, "" + this.host.player.stats[24], 14, true);

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 22);
        g.setColor(0xFFFFFF);
        // 视角切换按钮，按当前状态显示不同图标
        if (!this.host.settings.altView) {
            v.drawTile(g, v.spriteSheet, pos[0] - 15, pos[1], 16, 27, null);
        } else {
            v.drawTile(g, v.spriteSheet, pos[0] - 15, pos[1], 16, 28, null);
        }

        // 四个分配按钮，随剩余点数切换图标
        for (int i = 0; i < 4; i++) {
            pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                    BaseScreen.lastSelected, 23 + i);
            if (this.host.settings.points > 0) {
                v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 13, null);
            } else {
                v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 14, null);
            }
        }

        // 菜单模式下的高亮
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 27);
        if (BaseScreen.menuMode == 1) {
            v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 22, null);
            v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 23, null);
        }

        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 28);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 19, null);
        v.drawTile(g, v.spriteSheet, pos[0], pos[1], 16, 20, null);

        // 剩余属性点
        this.drawLabel(g, pos[0] + 25, pos[1] + 2, "" + this.host.settings.points, 14, true);

        // 属性栏按钮的选中指针
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, this.subPage + 22);
        dx = pos[0];
        dy = pos[1];
        if (dx != -1 && dy != -1 && BaseScreen.menuMode == 1 && BaseScreen.subMode == 0) {
            int frame = this.host.frames[0] / 2;
            int pulse = frame % 3 + 1;
            v.drawTile(g, v.spriteSheet, dx + pulse, dy + pulse, 5, 2, null);
        }

        // --- 渲染物品格子 ---
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 6);
        gx = pos[0];
        gy = pos[1];
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 7);
        int fgx = (pos[0] - gx - this.gridSize[2] * (this.gridSize[0] - 1) - 16) / 2 - 2;
        int fgy = (pos[1] - gy - this.gridSize[2] * (this.gridSize[1] - 1) - 16) / 2;
        int visibleRows = this.itemCount / this.gridSize[0]
                + (this.itemCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];

        int totalRows = visibleRows;
        if (visibleRows > this.gridSize[1]) {
            visibleRows = this.gridSize[1];
        }
        int pageStart = this.scrollPos / (visibleRows * this.gridSize[0]) * (visibleRows * this.gridSize[0]);
        int drawY = gy + fgy;
        int index = 0;
        int col = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (col = 0; col < this.gridSize[0]; col++) {
                index = row * this.gridSize[0] + col + pageStart;
                int drawX = gx + col * this.gridSize[2] + fgx;
                if (index >= this.itemCount) {
                    break;
                }
                v.drawTile(g, v.iconSheet, drawX + 8, drawY + 8, 4, 4, null);
                if (this.menuItems != null && index < this.menuItems.length) {
                    v.drawTile(g, v.spriteSheet, drawX + 8, drawY + 8, 9, this.menuItems[index][10], null);
                    if (this.menuItems[index][2] > 9) {
                        this.host.screen.drawText(g, drawX + 6, drawY + 7, "" + this.menuItems[index][2], false, null, 6, 5);
                    } else {
                        this.host.screen.drawText(g, drawX + 11, drawY + 7, "" + this.menuItems[index][2], false, null, 6, 5);
                    }
                }
                if (index == this.scrollPos) {
                    dx = drawX + 8;
                    dy = drawY + 8;
                }
            }
            if (index >= this.itemCount) {
                break;
            }
            drawY += this.gridSize[2];
        }
        // 选中格子的光标
        if (dx != -1 && dy != -1 && BaseScreen.menuMode == 1 && BaseScreen.subMode == 1) {
            int frame = this.host.frames[0] / 4;
            int toggle = frame % 2;
            v.drawTile(g, v.iconSheet, dx, dy, toggle + 11, -1, null);
        }

        // --- 渲染预览窗口 ---
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 8);
        gx = pos[0];
        gy = pos[1];
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 9);
        v.drawWindow(g, gx, gy, pos[0] - gx, pos[1] - gy, 0xFFE9BD, 24, 24, 1, 8, 3);

        int cidx = 0;
        if (this.menuItems != null && this.scrollPos < this.menuItems.length) {
            cidx = GameUtil.readField(v.statTable, this.menuItems[this.scrollPos][0], 4, 0, null, false);
        }
        switch (cidx) {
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
        if (BaseScreen.menuMode == 1 && BaseScreen.subMode == 1) {
            g.drawString(this.getName(this.scrollPos), GameUtil.screenWidth / 2, gy + 2, 17);
            this.descLines = v.wrapText(this.getDetail(this.scrollPos), pos[0] - gx, false, 0, true);
            g.setClip(GameUtil.screenWidth / 2 - (pos[0] - gx) / 2, gy + v.lineHeight + 4,
                    pos[0] - gx, pos[1] - gy - v.lineHeight - 4);

            int yofs = 0;
            int clipH = pos[1] - gy;
            for (int i = 0; i < clipH && i < this.descLines.length; i++) {
                GameUtil.drawTextShadow(this.descLines[i], GameUtil.screenWidth / 2 - (pos[0] - gx) / 2 + 1,
                        gy + v.lineHeight + 4 + yofs - this.textScroll, g, 0xcccccc, 0, 20);
                yofs += v.lineHeight;
            }
            // 多行说明自动上滚，滚完后回到开头
            if (this.descLines.length > 1) {
                if (this.pendingKind == 0) {
                    this.scrollTick += 7;
                    if (this.scrollTick > v.lineHeight) {
                        if (this.scrollTick <= v.lineHeight << 3) {
                            this.textScroll++;
                        } else {
                            this.scrollTick = 0;
                        }
                    }
                    if (this.textScroll > (this.descLines.length - 1) * v.lineHeight) {
                        this.scrollTick = 0;
                        this.textScroll = 0;
                    }
                }
            }
        }
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        // --- 渲染二级面板（根据当前的状态） ---

        // >> 物品操作菜单
        if (this.pendingKind == 1) {
            int aw = 82;
            int dataCount = this.dirtyFlags.length;
            int ah = 24 + 24 * dataCount;
            v.drawWindow(g, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - ah / 2, aw, ah,
                    0xE7DFB5, 24, 24, 1, 8, 3);
            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + ah / 2, 3);

            for (int i = 0; i < dataCount; i++) {
                v.drawTile(g, v.spriteSheet, GameUtil.screenWidth / 2,
                        GameUtil.screenHeight / 2 - ah / 2 + 5 + 3 + i * 24, 22, this.dirtyFlags[i], null);
                if (i == this.subPage) {
                    dx = GameUtil.screenWidth / 2 + 6;
                    dy = GameUtil.screenHeight / 2 - ah / 2 + 5 + i * 24 + 6;
                }
            }
            if (dx != -1 && dy != -1 && BaseScreen.menuMode == 1) {
                int frame = this.host.frames[0] / 2;
                int pulse = frame % 3 + 1;
                v.drawTile(g, v.spriteSheet, dx + pulse, dy + pulse, 5, 2, null);
            }
        }

        // >> 详情面板：名称 + 说明
        if (this.pendingKind == 2) {
            int paneW = 162;
            int paneH = 72 + 72;
            v.drawWindow(g, GameUtil.screenWidth / 2 - 76 - 5, GameUtil.screenHeight / 2 - paneH / 2, paneW, paneH,
                    0xE7DFB5, 24, 24, 1, 8, 3);

            this.descLines = v.wrapText(this.getName(this.scrollPos) + "：\n" + this.getDetail(this.scrollPos),
                    paneW - 20, false, 0, true);
            Toasts.getInstance(this.host).drawList(g,
                    GameUtil.screenWidth / 2 - 76 + 5,
                    GameUtil.screenHeight / 2 - paneH / 2 + 5,
                    paneW, paneH - 5, this.descLines, this.listOffset, null, 0xCCCCCC, 0, false);

            int lines = (paneH - 10) / v.lineHeight;
            if (this.listOffset > 0) {
                v.drawTile(g, v.iconSheet, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
            }
            if (this.listOffset + lines < this.descLines.length) {
                v.drawTile(g, v.iconSheet, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
            }
            this.drawPageArrows(g, GameUtil.screenWidth / 2 - 76, GameUtil.screenHeight / 2 + paneH / 2, 2);
        }

        // --- 右侧翻页箭头 ---
        pos = v.computeLayout(null, v.layoutTable, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2,
                BaseScreen.lastSelected, 1);
        this.drawPageArrows(g, GameUtil.screenWidth - pos[0] - 5, pos[1], 3);
        this.host.dirty = 0;
    }

 
    // =====================================================================
    //  输入入口
    // =====================================================================

    final void onKey(int key) {
        switch (key) {
            // --- 返回键 ---
            case -7:
                if (BaseScreen.menuMode == 1 && this.pendingKind == 0) {
                    this.textScroll = 0;
                    this.scrollTick = 0;
                    BaseScreen.menuMode = 0;
                    this.pageIndex = 0;
                    this.subPage = 0;
                    this.scrollPos = 0;
                    BaseScreen.subMode = 0;
                    this.menuItems = null;
                    this.itemCount = (short) (this.gridSize[0] * this.gridSize[1]);
                } else {
                    switch (this.pendingKind) {
                        case 0:
                            this.host.keepOpen = false;
                            this.scrollPos = 0;
                            this.resetMenu();
                            return;
                        case 1:
                            this.subPage = 0;
                            this.clearFlags();
                            this.pendingKind = 0;
                            break;
                        case 2:
                            this.pendingKind = 0;
                            break;
                    }
                }
                this.view.resetKeys();
                break;
            // --- 确认键 ---
            case -6:
            case -5:
            case 53:
                if (!this.host.settings.unlocked) {
                    Toasts.getInstance(this.host).show("\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f", null, 2);
                } else {
                    if (BaseScreen.menuMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        BaseScreen.menuMode = 1;
                        this.scrollPos = 0;
                        this.loadEntries(4, this.cursor);
                        this.itemCount = this.paddedCount(0);
                    } else if (this.pendingKind == 0) {
                        if (BaseScreen.subMode == 0) {
                            if (this.subPage == 0) {
                                this.host.settings.altView = !this.host.settings.altView;
                                if (this.host.settings.altView) {
                                    this.host.player.baseStats[0] = this.host.settings.savedStats[0];
                                    this.host.player.baseStats[1] = this.host.settings.savedStats[1];
                                    this.host.applyStats(this.host.player.baseStats[0], this.host.player.baseStats[1],
                                            this.host.player.stats);
                                }
                            } else if (this.host.settings.points > 0) {
                                switch (this.subPage) {
                                    case 1:
                                        this.host.player.stats[7]++;
                                        this.host.settings.spent[0]++;
                                        this.host.settings.points--;
                                        break;
                                    case 2:
                                        this.host.player.stats[8]++;
                                        this.host.settings.spent[1]++;
                                        this.host.settings.points--;
                                        break;
                                    case 3:
                                        this.host.player.stats[9]++;
                                        this.host.settings.spent[2]++;
                                        this.host.settings.points--;
                                        this.host.player.derived[1] += 5;
                                        break;
                                    case 4:
                                        this.host.player.stats[24]++;
                                        this.host.settings.spent[3]++;
                                        this.host.settings.points--;
                                        break;
                                }
                            }
                        }
                        if (BaseScreen.subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
                            // 启用“使用”与“详情”两个操作，再收集所有启用的操作
                            if (BaseScreen.subMode == 1 && this.menuItems != null && this.scrollPos < this.menuItems.length) {
                                this.actionFlags[2] = 1;
                                this.actionFlags[8] = 1;
                            }
                            int count = 0;
                            for (int i = 0; i < this.actionFlags.length; i++) {
                                if (this.actionFlags[i] == 1) {
                                    count++;
                                }
                            }
                            this.dirtyFlags = new byte[count];
                            byte idx = 0;
                            for (int i = 0; i < this.actionFlags.length; i++) {
                                if (this.actionFlags[i] == 1) {
                                    this.dirtyFlags[idx] = (byte) i;
                                    idx = (byte) (idx + 1);
                                }
                            }

                            this.pendingKind = 1;
                        }
                    } else if (this.pendingKind == 1) {
                        switch (this.dirtyFlags[this.subPage]) {
                            case 2:
                                int k5 = 0;
                                while (k5 < 5) {
                                    int allocBonus;
                                    if ((allocBonus = GameUtil.readField(this.host.screen.statTable,
                                            this.menuItems[this.scrollPos][0], k5 + 5, 0, null, false)) > 0) {
                                        switch (k5) {
                                            case 1:
                                                this.host.player.stats[7] += allocBonus;
                                                break;
                                            case 2:
                                                this.host.player.stats[8] += allocBonus;
                                                break;
                                            case 3:
                                                this.host.player.stats[9] += allocBonus;
                                                this.host.player.derived[1] += allocBonus * 5;
                                                break;
                                            case 4:
                                                this.host.player.stats[24] += allocBonus;
                                                break;
                                        }
                                    }
                                    k5++;
                                }
                                this.removeItem(this.menuItems[this.scrollPos][0], this.menuItems[this.scrollPos][3],
                                        -1, this.menuItems[this.scrollPos][1], 0, 0, 0, 0, 0, 0);
                                this.loadEntries(4, this.cursor);
                                this.pendingKind = 0;
                                this.subPage = 0;
                                this.clearFlags();
                                break;
                            case 8:
                                this.listOffset = 0;
                                this.pendingKind = 2;
                                this.subPage = 0;
                                this.clearFlags();
                        }
                    }
                }
                this.view.resetKeys();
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
                if (BaseScreen.menuMode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.scrollTo(key, BaseScreen.lastSelected);
                    }
                    if (key == -2 || key == 56) {
                        if (!this.host.settings.unlocked) {
                            Toasts.getInstance(this.host).show("\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f", null, 2);
                        } else {
                            this.textScroll = 0;
                            this.scrollTick = 0;
                            BaseScreen.menuMode = 1;
                            this.scrollPos = 0;
                            this.loadEntries(4, this.cursor);
                            this.itemCount = this.paddedCount(0);
                        }
                    }
                } else if (this.pendingKind == 0) {
                    this.textScroll = 0;
                    this.scrollTick = 0;
                    switch (BaseScreen.subMode) {
                        case 0:
                            if (this.subPage == 4 && (key == -2 || key == 56)) {
                                BaseScreen.subMode = 1;
                                this.subPage = 0;
                            } else {
                                this.subPage = (short) GameUtil.stepIndex(this.subPage, 5, key, 2);
                            }
                            break;
                        case 1:
                            if (this.scrollPos < this.gridSize[0] && (key == -1 || key == 50)) {
                                BaseScreen.subMode = 0;
                                this.scrollPos = 0;
                                this.subPage = 4;
                            } else {
                                int rows = this.itemCount / this.gridSize[0]
                                        + (this.itemCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                                this.scrollPos = (short) BaseScreen.moveCursor(this.scrollPos, rows, this.gridSize[0],
                                        this.itemCount - 1,
                                        key);
                            }
                            break;
                    }
                } else if (this.pendingKind == 1) {
                    this.subPage = (byte) GameUtil.stepIndex(this.subPage, this.dirtyFlags.length, key, 2);
                } else if (this.pendingKind == 2) {
                    int lines = (134) / this.view.lineHeight;
                    if (this.descLines.length > lines) {
                        this.listOffset = GameUtil.stepIndex(this.listOffset, this.descLines.length - lines + 1, key, 2);
                    }
                }
                this.view.resetKeys();
                break;

            // --- 属性点全部归还 ---
            case 48:
                if (BaseScreen.menuMode != 0 && this.pendingKind == 0 && this.host.hasFlag(8)) {
                    int cally = 0;
                    for (int i = 0; i < this.host.settings.spent.length; i++) {
                        switch (i) {
                            case 0:
                                this.host.player.stats[7] -= this.host.settings.spent[i];
                                break;
                            case 1:
                                this.host.player.stats[8] -= this.host.settings.spent[i];
                                break;
                            case 2:
                                this.host.player.stats[9] -= this.host.settings.spent[i];
                                this.host.player.derived[1] -= 5 * this.host.settings.spent[i];
                                break;
                            case 3:
                                this.host.player.stats[24] -= this.host.settings.spent[i];
                                break;
                        }
                        cally += this.host.settings.spent[i];
                    }
                    this.host.settings.points += cally;
                    for (int i = 0; i < this.host.settings.spent.length; i++) {
                        this.host.settings.spent[i] = 0;
                    }
                    Toasts.getInstance(this.host).show("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
                }
                this.view.resetKeys();
                break;

            default:
                break;
        }
        BaseScreen.lastSelected = 6;
        this.host.dirty |= 1;
    }

 
    // =====================================================================
    //  数据查询
    // =====================================================================

    private String getName(int index) {
        String[] holder = { "" };
        if (this.menuItems != null && index < this.menuItems.length) {
            GameUtil.readField(this.view.statTable, this.menuItems[index][0], 0, 0, holder, false);
            this.host.getClass();
            holder[0] = GameUtil.split(holder[0], '/')[0];
        }
        return holder[0];
    }

    private String getDetail(int index) {
        String[] holder = { "" };
        if (this.menuItems != null && index < this.menuItems.length) {
            GameUtil.readField(this.view.statTable, this.menuItems[index][0], 0, 0, holder, false);
            this.host.getClass();
            holder[0] = GameUtil.split(holder[0], '/')[1];
        }
        return holder[0];
    }
}
