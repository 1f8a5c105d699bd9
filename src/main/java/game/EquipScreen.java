package game;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen extends BaseScreen {
    private short keyRepeat = 0;
    private int scrollOffset;
    private String[] descLines = { "" };

    public EquipScreen(GameContext context) {
        super(context);
        view = context.screen;
        gridSize[2] = 15;  // grid spacing
        gridSize[1] = 2;   // rows
        gridSize[0] = 10;  // columns
        itemCount = (short)(gridSize[0] * gridSize[1]);
    }

    /**
     * Draws the equipment screen: stat panel, slot icons, item grid, detail panel
     * and the action and description popups.
     *
     * menuMode 0 = slot list (cursor 0-8), menuMode 1 = browsing.
     * subMode 0 = slot row, subMode 1 = item grid.
     * pendingKind 0 = no popup, 1 = action popup, 2 = description popup.
     */
    @Override
    final void drawScreen(Graphics g) {
        drawSelectionIcon(g, lastSelected, 0);

        Object boxRef = null;
        int boxX = -1;
        int boxY = -1;

        // Background frames
        short[] xa = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
        short px = xa[0]; short py = xa[1];
        short[] ya = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
        view.drawWindow(g, px, py, GameCanvas.screenWidth - (px << 1), ya[1] - py, 16771517, 24, 24, 1, 8, 3);

        short[] za = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 4);
        short bx = za[0]; short by = za[1];
        short[] wa = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 5);
        view.drawWindow(g, bx, by, GameCanvas.screenWidth - (bx << 1), wa[1] - by, 16771517, 24, 24, 1, 8, 3);

        // Preview stat changes for the selected equipment
        if (subMode == 1 && menuItems != null && scrollPos < menuItems.length) {
            if (menuItems[scrollPos][3] < 9) {
                recalcStats(menuItems[scrollPos]);
            }
        }

        // Stat values; deltas use colour 17 (up) or 18 (down)
        short[] cb = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 22);
        view.drawTile(g, view.menuB, cb[0], cb[1], 16, 2, null);
        if (host.player.hp[0] > host.player.hp[1]) host.player.hp[0] = host.player.hp[1];
        if (attackDelta > 0)
            drawLabel(g, cb[0] + 25, cb[1] + 2, new StringBuffer().append(host.player.hp[1] + attackDelta).append("@").toString(), 17, true);
        else if (attackDelta < 0)
            drawLabel(g, cb[0] + 25, cb[1] + 2, new StringBuffer().append(host.player.hp[1] + attackDelta).append("@").toString(), 18, true);
        else drawLabel(g, cb[0] + 25, cb[1] + 2, new StringBuffer().append(host.player.hp[1]).toString(), 14, true);

        short[] dc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 23);
        view.drawTile(g, view.menuB, dc[0], dc[1], 16, 3, null);
        if (host.player.stats[4] > host.player.stats[6]) host.player.stats[4] = host.player.stats[6];
        if (defenseDelta > 0)
            drawLabel(g, dc[0] + 25, dc[1] + 2, new StringBuffer().append(host.player.stats[6] + defenseDelta).append("@").toString(), 17, true);
        else if (defenseDelta < 0)
            drawLabel(g, dc[0] + 25, dc[1] + 2, new StringBuffer().append(host.player.stats[6] + defenseDelta).append("@").toString(), 18, true);
        else drawLabel(g, dc[0] + 25, dc[1] + 2, new StringBuffer().append(host.player.stats[6]).toString(), 14, true);

        short[] ec = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 20);
        view.drawTile(g, view.menuB, ec[0], ec[1], 16, 8, null);
        if (hpDelta > 0)
            drawLabel(g, ec[0] + 25, ec[1] + 2, new StringBuffer().append((host.player.stats[23] + (host.player.stats[7] << 1)) + hpDelta + (host.player.hasPartner ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.player.bonusRates[15][1] / 10 : 0)).append("@").toString(), 17, true);
        else if (hpDelta < 0)
            drawLabel(g, ec[0] + 25, ec[1] + 2, new StringBuffer().append((host.player.stats[23] + (host.player.stats[7] << 1)) + hpDelta + (host.player.hasPartner ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.player.bonusRates[15][1] / 10 : 0)).append("@").toString(), 18, true);
        else drawLabel(g, ec[0] + 25, ec[1] + 2, new StringBuffer().append((host.player.stats[23] + (host.player.stats[7] << 1)) + (host.player.hasPartner ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.player.bonusRates[15][1] / 10 : 0)).toString(), 14, true);

        short[] fc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 21);
        view.drawTile(g, view.menuB, fc[0], fc[1], 16, 9, null);
        if (magicDelta > 0)
            drawLabel(g, fc[0] + 25, fc[1] + 2, new StringBuffer().append((host.player.stats[12] + host.player.stats[8] + host.player.stats[9] + magicDelta) * (100 + 5 * host.player.bonusRates[10][1] + (host.player.hasCritBonus ? 5 : 0)) / 100 + (host.player.hasPartner ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.player.bonusRates[15][1] / 10 : 0)).append("@").toString(), 17, true);
        else if (magicDelta < 0)
            drawLabel(g, fc[0] + 25, fc[1] + 2, new StringBuffer().append((host.player.stats[12] + host.player.stats[8] + host.player.stats[9] + magicDelta) * (100 + 5 * host.player.bonusRates[10][1] + (host.player.hasCritBonus ? 5 : 0)) / 100 + (host.player.hasPartner ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.player.bonusRates[15][1] / 10 : 0)).append("@").toString(), 18, true);
        else drawLabel(g, fc[0] + 25, fc[1] + 2, new StringBuffer().append((host.player.stats[12] + host.player.stats[8] + host.player.stats[9]) * (100 + 5 * host.player.bonusRates[10][1] + (host.player.hasCritBonus ? 5 : 0)) / 100 + (host.player.hasPartner ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.player.bonusRates[15][1] / 10 : 0)).toString(), 14, true);

        short[] jc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 26);
        short px2 = jc[0]; short py2 = jc[1];
        view.drawTile(g, view.menuB, px2, py2, 16, 11, null);
        int fa = 0;
        if (host.player.equipSlots[0][4] > 0
                && GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 9, 0, null, false) > 0)
            fa = GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 9, 0, null, false);
        if (dodgeDelta > 0) {
            short ab = (short) (host.player.resists[1] + host.player.stats[8] / 28 + dodgeDelta + fa);
            if (ab / 100 > 0) host.screen.drawText(g, px2 + 25, py2 + 2, "$$$%", false, null, 14, 5);
            else if (ab / 10 > 0) host.screen.drawText(g, px2 + 25, py2 + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, px2 + 25, py2 + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, px2 + 25, py2 + 2, new StringBuffer().append(ab).append("$@").toString(), false, null, 17, 5);
        } else if (dodgeDelta < 0) {
            short ab = (short) (host.player.resists[1] + host.player.stats[8] / 28 + dodgeDelta + fa);
            if (ab / 100 > 0) host.screen.drawText(g, px2 + 25, py2 + 2, "$$$%", false, null, 14, 5);
            else if (ab / 10 > 0) host.screen.drawText(g, px2 + 25, py2 + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, px2 + 25, py2 + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, px2 + 25, py2 + 2, new StringBuffer().append(ab).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, px2 + 25, py2 + 2, new StringBuffer().append(host.player.resists[1] + fa + host.player.stats[8] / 28).append("%").toString(), false, null, 14, 5);

        // Fixed 85% value
        short[] lc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 25);
        view.drawTile(g, view.menuB, lc[0], lc[1], 16, 16, null);
        host.screen.drawText(g, lc[0] + 25, lc[1] + 2, "85%", false, null, 14, 5);

        short[] hc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 24);
        short px3 = hc[0]; short py3 = hc[1];
        view.drawTile(g, view.menuB, px3, py3, 16, 10, null);
        int ga = 0;
        if (host.player.equipSlots[0][4] > 0
                && GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 6, 0, null, false) > 0)
            ga = GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 6, 0, null, false);
        if (blackoutDelta > 0) {
            short ac = (short) (host.player.atkBase + host.player.stats[8] / 28 + host.player.stats[24] / 14 + host.player.resists[0] + ga + blackoutDelta + host.player.bonusRates[9][1] + (host.player.hasPartner ? (host.partner.atkBase + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.resists[0]) * host.player.bonusRates[15][1] / 10 : 0));
            if (ac / 100 > 0) host.screen.drawText(g, px3 + 25, py3 + 2, "$$$%", false, null, 14, 5);
            else if (ac / 10 > 0) host.screen.drawText(g, px3 + 25, py3 + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, px3 + 25, py3 + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, px3 + 25, py3 + 2, new StringBuffer().append(ac).append("$@").toString(), false, null, 17, 5);
        } else if (blackoutDelta < 0) {
            short ac = (short) (host.player.atkBase + host.player.stats[8] / 28 + host.player.stats[24] / 14 + host.player.resists[0] + ga + blackoutDelta + host.player.bonusRates[9][1] + (host.player.hasPartner ? (host.partner.atkBase + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.resists[0]) * host.player.bonusRates[15][1] / 10 : 0));
            if (ac / 100 > 0) host.screen.drawText(g, px3 + 25, py3 + 2, "$$$%", false, null, 14, 5);
            else if (ac / 10 > 0) host.screen.drawText(g, px3 + 25, py3 + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, px3 + 25, py3 + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, px3 + 25, py3 + 2, new StringBuffer().append(ac).append("$@").toString(), false, null, 18, 5);
        } else drawLabel(g, px3 + 25, py3 + 2, new StringBuffer().append(host.player.atkBase + host.player.stats[8] / 28 + host.player.stats[24] / 14 + host.player.resists[0] + ga + host.player.bonusRates[9][1] + (host.player.hasPartner ? (host.partner.atkBase + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.resists[0]) * host.player.bonusRates[15][1] / 10 : 0)).append("%").toString(), 14, true);

        short[] nc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 28);
        view.drawTile(g, view.menuB, nc[0], nc[1], 16, 15, null);
        int ha = 0;
        if (host.player.equipSlots[0][4] > 0
                && GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 7, 0, null, false) > 0)
            ha = GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 7, 0, null, false);
        if (speedDelta > 0) {
            short ic = (short) (host.player.resists[4] + speedDelta + ha);
            if (ic / 100 > 0) host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$$$%", false, null, 14, 5);
            else if (ic / 10 > 0) host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, nc[0] + 25, nc[1] + 2, new StringBuffer().append(ic).append("$@").toString(), false, null, 17, 5);
        } else if (speedDelta < 0) {
            short ic = (short) (host.player.resists[4] + speedDelta + ha);
            if (ic / 100 > 0) host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$$$%", false, null, 14, 5);
            else if (ic / 10 > 0) host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, nc[0] + 25, nc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, nc[0] + 25, nc[1] + 2, new StringBuffer().append(ic).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, nc[0] + 25, nc[1] + 2, new StringBuffer().append(host.player.resists[4] + ha).append("%").toString(), false, null, 14, 5);

        short[] mc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 29);
        view.drawTile(g, view.menuB, mc[0], mc[1], 16, 17, null);
        if (critDelta > 0) {
            short cc = (short) (host.player.resists[2] + critDelta);
            if (cc / 100 > 0) host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$$$%", false, null, 14, 5);
            else if (cc / 10 > 0) host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, mc[0] + 25, mc[1] + 2, new StringBuffer().append(cc).append("$@").toString(), false, null, 17, 5);
        } else if (critDelta < 0) {
            short cc = (short) (host.player.resists[2] + critDelta);
            if (cc / 100 > 0) host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$$$%", false, null, 14, 5);
            else if (cc / 10 > 0) host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, mc[0] + 25, mc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, mc[0] + 25, mc[1] + 2, new StringBuffer().append(cc).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, mc[0] + 25, mc[1] + 2, new StringBuffer().append(host.player.resists[2]).append("%").toString(), false, null, 14, 5);

        short[] oc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 30);
        view.drawTile(g, view.menuB, oc[0], oc[1], 16, 18, null);
        int ca = 0;
        if (host.player.equipSlots[0][4] > 0
                && GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 5, 0, null, false) > 0)
            ca = GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 5, 0, null, false);
        if (luckDelta > 0) {
            short dc2 = (short) (host.player.resists[3] + luckDelta + host.player.bonusRates[12][1] + ca);
            if (dc2 / 100 > 0) host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$$$%", false, null, 14, 5);
            else if (dc2 / 10 > 0) host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, oc[0] + 25, oc[1] + 2, new StringBuffer().append(dc2).append("$@").toString(), false, null, 17, 5);
        } else if (luckDelta < 0) {
            short dc2 = (short) (host.player.resists[3] + luckDelta + host.player.bonusRates[12][1] + ca);
            if (dc2 / 100 > 0) host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$$$%", false, null, 14, 5);
            else if (dc2 / 10 > 0) host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, oc[0] + 25, oc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, oc[0] + 25, oc[1] + 2, new StringBuffer().append(dc2).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, oc[0] + 25, oc[1] + 2, new StringBuffer().append(host.player.resists[3] + host.player.bonusRates[12][1] + ca).append("%").toString(), false, null, 14, 5);

        short[] pc = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 27);
        view.drawTile(g, view.menuB, pc[0], pc[1], 16, 24, null);
        int ea = 0;
        if (host.player.equipSlots[0][4] > 0
                && GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 8, 0, null, false) > 0)
            ea = GameCanvas.readPacked(host.screen.equipNames, host.player.equipSlots[0][4] + host.player.levelBase - 1, 8, 0, null, false);
        if (resistDelta > 0) {
            short ec2 = (short) (host.player.resists[5] + resistDelta + ea);
            if (ec2 / 100 > 0) host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$$$%", false, null, 14, 5);
            else if (ec2 / 10 > 0) host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, pc[0] + 25, pc[1] + 2, new StringBuffer().append(ec2).append("$@").toString(), false, null, 17, 5);
        } else if (resistDelta < 0) {
            short ec2 = (short) (host.player.resists[5] + resistDelta + ea);
            if (ec2 / 100 > 0) host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$$$%", false, null, 14, 5);
            else if (ec2 / 10 > 0) host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, pc[0] + 25, pc[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, pc[0] + 25, pc[1] + 2, new StringBuffer().append(ec2).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, pc[0] + 25, pc[1] + 2, new StringBuffer().append(host.player.resists[5] + ea).append("%").toString(), false, null, 14, 5);

        // Equipment slot icons
        for (int ri = 0; ri < 9; ++ri) {
            short[] ib = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, ri + 6);
            view.drawTile(g, view.menuIcons, ib[0], ib[1], 4, 4, null);
            if (ri == 0)
                view.drawTile(g, view.menuB, ib[0] - 23, ib[1] - 7, 5, 3, null);
            if (ri == 8)
                view.drawTile(g, view.menuB, ib[0] + 8, ib[1] - 7, 5, 4, null);
            if (ri == cursor) {
                boxX = ib[0];
                boxY = ib[1];
            }
            view.drawTile(g, view.menuB, ib[0], ib[1], 9, ri, null);
        }

        // Selected slot highlight
        if (boxX != -1 && boxY != -1 && subMode == 0 && menuMode == 1) {
            int blink = host.blinkTimers[0] / 4 % 2;
            view.drawTile(g, view.menuIcons, boxX, boxY, blink + 11, -1, null);
        }

        // Item grid
        short[] rb = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 18);
        short by2 = rb[0]; short bx2 = rb[1];
        short[] sb = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 19);
        int obaseX = 0, obaseY = 0;
        byte snGap = gridSize[2], snCols = gridSize[0];
        int extraX = (sb[0] - by2 - snGap * (snCols - 1) - 16) / 2 - 2;
        int extraY = (sb[1] - bx2 - snGap * (gridSize[1] - 1) - 16) / 2;
        int ks = itemCount / snCols + (itemCount % snCols + (snCols - 1)) / snCols; // total rows
        int jTotal = ks;
        int kVisible = ks;
        if (ks > gridSize[1]) kVisible = gridSize[1];
        int rowStart = scrollPos / (kVisible * snCols) * (kVisible * snCols);
        int yBase = bx2 + extraY;
        int pis = 0, iN = 0;
        for (int n = 0; n < kVisible; ++n) {
            for (int m = 0; m < snCols; ++m) {
                pis = n * snCols + m + rowStart;
                int xBase = by2 + m * snGap + extraX;
                if (pis >= itemCount) break;
                view.drawTile(g, view.menuIcons, xBase + 8, yBase + 8, 4, 4, null);
                if (menuItems != null && pis < menuItems.length) {
                    // item icon
                    view.drawTile(g, view.menuB, xBase + 8, yBase + 8, 9, menuItems[pis][10], null);
                }
                if (pis == scrollPos) {
                    boxX = xBase + 8;
                    boxY = yBase + 8;
                }
            }
            if (pis >= itemCount) break;
            yBase += snGap;
        }
        // Selected grid item highlight
        if (boxX != -1 && boxY != -1 && subMode == 1 && menuMode == 1) {
            int blink = host.blinkTimers[0] / 4 % 2;
            view.drawTile(g, view.menuIcons, boxX, boxY, blink + 11, -1, null);
        }

        // Scroll arrows
        if (scrollPos >= kVisible * snCols)
            view.drawTile(g, view.menuIcons, sb[0] - 6, sb[1] - 28, 4, 2, null);
        if (scrollPos < (itemCount - 1) / (kVisible * snCols) * (kVisible * snCols))
            view.drawTile(g, view.menuIcons, sb[0] - 6, sb[1] - 8, 4, 3, null);

        // Detail panel
        short[] tb = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 16);
        short tx = tb[0]; short ty = tb[1];
        short[] ub = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 17);
        view.drawWindow(g, tx, ty, ub[0] - tx, ub[1] - ty, 16771517, 24, 24, 1, 8, 3);

        // Item name
        String itemName = describeItem(subMode == 1 ? scrollPos : cursor, false);
        // Rarity colour
        int rareLevel = 0;
        if (subMode == 0) rareLevel = 0; // equip slot — no name lookup
        else if (subMode == 1 && menuItems != null && scrollPos < menuItems.length) {
            if (menuItems[scrollPos][3] < 15) {
                if (menuItems[scrollPos][3] < 9)
                    rareLevel = GameCanvas.readPacked(view.itemNames, menuItems[scrollPos][0], 13, 0, null, false);
                else rareLevel = GameCanvas.readPacked(view.equipNames, menuItems[scrollPos][0], 13, 0, null, false);
            }
        }
        switch (rareLevel) {
            case 0: case 1: g.setColor(0xFFFFFF); break;
            case 2: g.setColor(0x06C919); break;
            case 3: g.setColor(0x56AAFF); break;
            case 4: g.setColor(0xC100D8); break;
            case 5: g.setColor(0xF95217); break;
            case 6: g.setColor(0xFF0000); break;
        }

        if (menuMode == 1) {
            // Item name at top
            if (subMode == 0)
                g.drawString(itemName, GameCanvas.screenWidth / 2, ty + 1, 17);
            if (subMode == 1 && menuItems != null && scrollPos < menuItems.length) {
                short[][] sbPreview = buildStatBlock(recipeData[scrollPos]);
                int lineY = ty + 1;
                short[] clipR = { (short)(GameCanvas.screenWidth/2 - (ub[0]-tx)/2 + 5), ty, (short)(GameCanvas.screenWidth/2 + (ub[0]-tx)/2 - 5), ub[1] };
                view.drawTile(g, view.menuB, ub[0] - 45, lineY + 2, 16, 22, null);
                view.drawTile(g, view.menuB, ub[0] - 45, lineY + 2, 16, 25, null);
                g.setClip(GameCanvas.screenWidth/2 - (ub[0]-tx)/2, ty, ub[0]-tx, ub[1]-ty);
                g.drawString(itemName, tx + 5, lineY, 20);
                lineY += view.lineHeight - 3;
                // First requirement: icon, owned/needed, name
                short iconIdx = sbPreview[0][4];
                view.drawTile(g, view.menuB, tx + 15, lineY + 8, 9, iconIdx, clipR);
                byte maxVal;
                if (sbPreview[0][3] < 9) {
                    maxVal = host.calcStat(sbPreview[0][1], true, true);
                } else if (sbPreview[0][3] < 16) {
                    maxVal = host.calcStat(sbPreview[0][1], false, false);
                } else {
                    maxVal = host.calcStat(sbPreview[0][1] + host.player.idBase, false, false);
                }
                String displayVal = new StringBuffer().append(maxVal).append("/").append(sbPreview[0][2]).toString();
                host.screen.drawText(g, tx + 11 + 15, lineY + 4, displayVal, false, clipR, 14, 5);
                String statName;
                statName = describeTier(sbPreview[0][3], sbPreview[0][1]);
                GameCanvas.drawTextShadow(statName, tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);

                // Second requirement
                if (sbPreview[1][0] != 0) {
                    lineY += view.lineHeight - 3;
                    short iconIdx2 = sbPreview[1][4];
                    view.drawTile(g, view.menuB, tx + 15, lineY + 8, 9, iconIdx2, clipR);
                    byte max2;
                    if (sbPreview[1][3] < 9)
                        max2 = host.calcStat(sbPreview[1][1], true, true);
                    else if (sbPreview[1][3] < 16)
                        max2 = host.calcStat(sbPreview[1][1], false, false);
                    else max2 = host.calcStat(sbPreview[1][1] + host.player.idBase, false, false);
                    String dv2 = new StringBuffer().append(max2).append("/").append(sbPreview[1][2]).toString();
                    host.screen.drawText(g, tx + 11 + 15, lineY + 4, dv2, false, clipR, 14, 5);
                    String sn2 = describeTier(sbPreview[1][3], sbPreview[1][1]);
                    GameCanvas.drawTextShadow(sn2, tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);
                }

                // Third requirement
                if (sbPreview[2][0] != 0) {
                    lineY += view.lineHeight - 3;
                    short iconIdx3 = sbPreview[2][4];
                    view.drawTile(g, view.menuB, tx + 15, lineY + 8, 9, iconIdx3, clipR);
                    byte max3;
                    if (sbPreview[2][3] < 9)
                        max3 = host.calcStat(sbPreview[2][1], true, true);
                    else if (sbPreview[2][3] < 16)
                        max3 = host.calcStat(sbPreview[2][1], false, false);
                    else max3 = host.calcStat(sbPreview[2][1] + host.player.idBase, false, false);
                    String dv3 = new StringBuffer().append(max3).append("/").append(sbPreview[2][2]).toString();
                    host.screen.drawText(g, tx + 11 + 15, lineY + 4, dv3, false, clipR, 14, 5);
                    String sn3 = describeTier(sbPreview[2][3], sbPreview[2][1]);
                    GameCanvas.drawTextShadow(sn3, tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);
                }
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Action popup
        if (pendingKind == 1) {
            short botH = (short)(24 * (labels.length + 1));
            int botY = 0;
            view.drawWindow(g, GameCanvas.screenWidth / 2 - 36 - 5, GameCanvas.screenHeight / 2 - botH / 2, 82, botH, 15196085, 24, 24, 1, 8, 3);
            drawPageArrows(g, GameCanvas.screenWidth / 2 - 36, GameCanvas.screenHeight / 2 + botH / 2, 3);
            view.boxX = GameCanvas.screenWidth / 2 - 36;
            view.boxY = GameCanvas.screenHeight / 2 - botH / 2 + 5;
            view.boxW = 72;
            view.boxHeight = 20;
            for (int bi = 0; bi < labels.length; ++bi) {
                // Action buttons
                view.drawTile(g, view.menuB, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - botH / 2 + 5 + 3 + bi * 24, 22, labels[bi], null);
                if (bi == subPage) {
                    boxX = GameCanvas.screenWidth / 2 + 6;
                    boxY = GameCanvas.screenHeight / 2 - botH / 2 + 5 + bi * 24 + 6;
                }
            }
            if (boxX != -1 && boxY != -1 && menuMode == 1) {
                int ba = host.blinkTimers[0] / 2 % 3 + 1;
                view.drawTile(g, view.menuB, boxX + ba, boxY + ba, 5, 2, null);
            }
        }

        // Description popup
        if (pendingKind == 2) {
            view.drawWindow(g, GameCanvas.screenWidth / 2 - 76 - 5, GameCanvas.screenHeight / 2 - 72, 162, 144, 15196085, 24, 24, 1, 8, 3);
            String descLines2 = "";
            // Enchantment line
            if ((subMode == 0 && cursor == 0) || (subMode == 1 && menuItems[scrollPos][3] == 1)) {
                String[] enchBuf = {""};
                if ((subMode == 0 ? host.player.equipSlots[0][4] : menuItems[scrollPos][4]) > 0) {
                    GameCanvas.readPacked(view.equipNames, (subMode == 0 ? host.player.equipSlots[0][4] : menuItems[scrollPos][4]) + host.player.levelBase - 1, 0, 0, enchBuf, false);
                    enchBuf[0] = host.split(enchBuf[0], '/')[1];
                } else enchBuf[0] = "\u65e0";
                descLines2 = new StringBuffer().append(descLines2).append("\n\u9644\u9b54\uff1a").append(enchBuf[0]).toString();
            }
            // Socket lines
            byte reqLevel = getRequiredLevel(subMode == 1 ? menuItems[scrollPos][0] : host.player.stats[15 + cursor] - 1);
            if (reqLevel > 0 && (subMode == 0 || (subMode == 1 && menuItems[scrollPos][3] < 9))) {
                for (int li = 0; li < reqLevel; ++li) {
                    String sn4 = "";
                    int stat4 = (subMode == 0) ? host.player.equipSlots[cursor][li + 5] : menuItems[scrollPos][li + 5];
                    if (stat4 > 0) {
                        String[] eqBuf = {""};
                        GameCanvas.readPacked(view.equipNames, stat4 + host.player.slotBase - 1, 0, 0, eqBuf, false);
                        sn4 = host.split(eqBuf[0], '/')[1];
                    } else sn4 = "\u65e0";
                    descLines2 = new StringBuffer().append(descLines2).append("\n").append("\u5b54").append(li + 1).append("\uff1a").append(sn4).toString();
                }
            }
            String fullDesc = new StringBuffer().append(describeItem(subMode == 1 ? scrollPos : cursor, false)).append("\uff1a\n")
                .append(itemSubtitle(subMode == 1 ? scrollPos : cursor))
                .append(descLines2).toString();
            descLines = view.wrapText(fullDesc, 142, false, 0, true);
            DialogPanel.getInstance(host).drawList(g,
                GameCanvas.screenWidth / 2 - 76 + 5, GameCanvas.screenHeight / 2 - 72 + 5,
                162, 139,
                descLines, scrollOffset, null, 13421772, 0, false);
            short visibleHeight = (short)(144 - 10);
            int maxVisible = visibleHeight / view.lineHeight;
            // Scroll arrows
            if (scrollOffset > 0)
                view.drawTile(g, view.menuIcons, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 15, 4, 2, null);
            if (scrollOffset + maxVisible < descLines.length)
                view.drawTile(g, view.menuIcons, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 15, 4, 3, null);
            drawPageArrows(g, GameCanvas.screenWidth / 2 - 76, GameCanvas.screenHeight / 2 + 72, 2);
        }

        // Top-right page arrows
        short[] ab = view.layoutRect(null, view.menuA, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
        drawPageArrows(g, GameCanvas.screenWidth - ab[0] - 5, ab[1], 3);

        host.redrawFlags = 0;
    }

    /** Handles a key press. */
    @Override
    final void handleKey(int command) {
        switch (command) {
            case -7:
                blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                magicDelta = 0; critDelta = 0; luckDelta = 0;
                hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                if (menuMode == 1 && pendingKind == 0) {
                    keyRepeat = 0;
                    menuMode = 0;
                    rowOffset = 0;
                    cursor = 0;
                    scrollPos = 0;
                    subPage = 0;
                    subMode = 0;
                    menuItems = null;
                    itemCount = (short)(gridSize[0] * gridSize[1]);
                } else if (pendingKind == 1) {
                    subPage = 0;
                    closePopup();
                    pendingKind = 0;
                } else if (pendingKind == 2) {
                    pendingKind = 0;
                } else if (pendingKind == 0) { // leave the screen
                    host.busy = false;
                    scrollPos = 0;
                    cursor = 0;
                    resetMenu();
                    return;
                }
                view.clearFlags();
                break;

            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                magicDelta = 0; critDelta = 0; luckDelta = 0;
                hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                int eqDir = command;
                if (menuMode == 0) {
                    if (command == -4 || command == -3 || command == 52 || command == 54) {
                        scrollTo(command, lastSelected);
                    }
                    if (command == 56 || command == -2) {
                        keyRepeat = 0;
                        menuMode = 1;
                        loadEntries(3, cursor);
                        itemCount = paddedCount(0);
                    }
                } else if (pendingKind == 0) { // grid navigation
                    keyRepeat = 0;
                    switch (subMode) {
                        case 0: // slot row
                            if (command == 56 || command == -2) {
                                subMode = 1;
                                scrollPos = 0;
                            } else {
                                cursor = (short) GameCanvas.stepIndex(cursor, 9, command, 5);
                                loadEntries(3, cursor);
                                itemCount = paddedCount(0);
                            }
                            break;
                        case 1: // item grid; moving up from the first row returns to the slot row
                            if (scrollPos < gridSize[0] && (eqDir == -1 || eqDir == 50)) {
                                subMode = 0;
                                scrollPos = 0;
                                loadEntries(3, cursor);
                                itemCount = paddedCount(0);
                            } else {
                                int _totalRows = itemCount / gridSize[0] + (itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
                                scrollPos = (short)moveCursor(scrollPos, _totalRows, gridSize[0], itemCount - 1, command);
                            }
                            break;
                    }
                } else if (pendingKind == 1) {
                    subPage = (byte) GameCanvas.stepIndex(subPage, labels.length, command, 2);
                } else if (pendingKind == 2) { // text scroll
                short gridH = (short)(144 - 10);
                if (descLines.length > gridH / view.lineHeight)
                    scrollOffset = GameCanvas.stepIndex(scrollOffset, descLines.length - gridH / view.lineHeight + 1, command, 2);
                }
                view.clearFlags();
                break;

            case 51:
                blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                magicDelta = 0; critDelta = 0; luckDelta = 0;
                hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                if (menuMode == 1 && pendingKind == 0) {
                    keyRepeat = 0;
                    if (cursor == 8) cursor = 0;
                    else ++cursor;
                    loadEntries(3, cursor);
                    itemCount = paddedCount(0);
                    scrollPos = 0;
                    view.clearFlags();
                }
                break;

            case 49:
                blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                magicDelta = 0; critDelta = 0; luckDelta = 0;
                hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                if (menuMode == 1 && pendingKind == 0) {
                    keyRepeat = 0;
                    if (cursor == 0) cursor = 8;
                    else --cursor;
                    loadEntries(3, cursor);
                    itemCount = paddedCount(0);
                    scrollPos = 0;
                    view.clearFlags();
                }
                break;

            case 48: // 0 - craft item hotkey
                if (menuMode == 1 && subMode == 1 && pendingKind == 0 && menuItems != null && scrollPos < menuItems.length)
                    craftItem();
                break;

            case -6:
            case -5:
            case 53:
                blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                magicDelta = 0; critDelta = 0; luckDelta = 0;
                hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                if (menuMode == 0) {
                    keyRepeat = 0;
                    menuMode = 1;
                    loadEntries(3, cursor);
                    itemCount = paddedCount(0);
                } else if (pendingKind == 0) {
                    switch (subMode) {
                        case 0: // slot row -> item grid
                            subMode = 1;
                            scrollPos = 0;
                            break;
                        case 1: { // item grid -> action popup
                            if (menuItems != null && scrollPos < menuItems.length) {
                                short iid = scrollPos;
                                int kmax = 0;
                                if (subMode == 1 && menuItems != null && iid < menuItems.length) {
                                    flags[7] = 1;
                                    flags[8] = 1;
                                }
                                for (int i = 0; i < flags.length; ++i) if (flags[i] == 1) ++kmax;
                                labels = new byte[kmax];
                                int ids = 0;
                                for (int i = 0; i < flags.length; ++i) {
                                    if (flags[i] == 1) { labels[ids] = (byte)i; ++ids; }
                                }
                                pendingKind = 1;
                            }
                            break;
                        }
                    }
                } else if (pendingKind == 1) {
                    switch (labels[subPage]) {
                        case 7:
                            craftItem();
                            pendingKind = 0;
                            subPage = 0;
                            closePopup();
                            break;
                        case 8:
                            scrollOffset = 0;
                            pendingKind = 2;
                            subPage = 0;
                            closePopup();
                            break;
                    }
                    blackoutDelta = 0; dodgeDelta = 0; speedDelta = 0;
                    magicDelta = 0; critDelta = 0; luckDelta = 0;
                    hpDelta = 0; defenseDelta = 0; attackDelta = 0; resistDelta = 0;
                }
                view.clearFlags();
                break;
        }
        lastSelected = 3;
        host.redrawFlags |= 1;
    }

    /** Get item name. */
    private String describeTier(int rowItems, int itemId) {
        String[] nameBuf = {""};
        if (rowItems >= 16) {
            GameCanvas.readPacked(view.spellNames, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = host.split(nameBuf[0], '/')[0];
        } else if (rowItems >= 9) {
            GameCanvas.readPacked(view.equipNames, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = host.split(nameBuf[0], '/')[0];
        } else {
            GameCanvas.readPacked(view.itemNames, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = host.split(nameBuf[0], '/')[0];
        }
        return nameBuf[0];
    }

    /** Get item description (name + prefix). */
    private String describeItem(int itemType, boolean first) {
        String[] nameBuf = {""};
        if (subMode == 0) {
            // Equipped slot item
            String slotName = "";
            switch (cursor) {
                case 0: slotName = "\u6b66\u5668"; break;
                case 1: slotName = "\u5934\u76d4"; break;
                case 2: slotName = "\u80f8\u7532"; break;
                case 3: slotName = "\u9774\u5b50"; break;
                case 4: slotName = "\u6597\u7bf7"; break;
                case 5: slotName = "\u6212\u6307"; break;
                case 6: slotName = "\u9879\u94fe"; break;
                case 7: slotName = "\u7fc5\u8180"; break;
                case 8: slotName = "\u9053\u5177"; break;
            }
            nameBuf[0] = slotName;
        } else if (subMode == 1 && menuItems != null && itemType < menuItems.length) {
            if (menuItems[itemType][3] >= 16)
            {
                GameCanvas.readPacked(view.spellNames, menuItems[itemType][0] - host.player.idBase, 0, 0, nameBuf, false);
                nameBuf[0] = host.split(nameBuf[0], '/')[0];
            }
            else if (menuItems[itemType][3] >= 9)
            {
                GameCanvas.readPacked(view.equipNames, menuItems[itemType][0], 0, 0, nameBuf, false);
                nameBuf[0] = host.split(nameBuf[0], '/')[0];
            }
            else
            {
                GameCanvas.readPacked(view.itemNames, menuItems[itemType][0], 0, 0, nameBuf, false);
                nameBuf[0] = host.split(nameBuf[0], '/')[0];
                if (first) nameBuf[0] = new StringBuffer("\u5353\u8d8a\u7684").append(nameBuf[0]).toString();
            }
        }
        return nameBuf[0];
    }

    /** Get item subtitle/description. */
    private String itemSubtitle(int itemId) {
        String[] descBuf = {""};
        if (subMode != 0 && subMode == 1 && menuItems != null && itemId < menuItems.length) {
            if (menuItems[itemId][3] >= 16)
            {
                GameCanvas.readPacked(view.spellNames, menuItems[itemId][0] - host.player.idBase, 0, 0, descBuf, false);
                descBuf[0] = host.split(descBuf[0], '/')[1];
            }
            else if (menuItems[itemId][3] >= 9)
            {
                GameCanvas.readPacked(view.equipNames, menuItems[itemId][0], 0, 0, descBuf, false);
                descBuf[0] = host.split(descBuf[0], '/')[1];
            }
            else
            {
                GameCanvas.readPacked(view.itemNames, menuItems[itemId][0], 0, 0, descBuf, false);
                descBuf[0] = host.split(descBuf[0], '/')[1];
            }
        }
        return descBuf[0];
    }

    /** Crafts the selected item from the materials its recipe requires. */
    private void craftItem() {
        // Stock of this item already at 99
        if (menuItems[scrollPos][3] > 8
            && host.player.materials[menuItems[scrollPos][0]][2] >= 99) {
            DialogPanel.getInstance(host).show(host.messages[40], null, 2);
            return;
        }
        // Build recipe requirements
        short[][] sbReq = buildStatBlock(recipeData[scrollPos]);
        boolean canCraft = true;
        // Verify materials
        for (int li = 0; li < 3; ++li) {
            if (sbReq[li][0] == 1) {
                if (host.calcStat(sbReq[li][1], true, true) < sbReq[li][2])
                    canCraft = false;
            } else if (sbReq[li][0] == 2) {
                if (host.calcStat(sbReq[li][1] + host.player.idBase, false, false) < sbReq[li][2])
                    canCraft = false;
            } else if (sbReq[li][0] == 3) {
                if (host.calcStat(sbReq[li][1], false, false) < sbReq[li][2])
                    canCraft = false;
            }
        }
        if (!canCraft) {
            DialogPanel.getInstance(host).show(host.messages[87], null, 2);
            if (view.debugMode && host.checkFlag(9)) {
                boolean success = false;
                if (menuItems[scrollPos][3] == 1) {
                    success = true;
                    menuItems[scrollPos][9] = 1;
                }
                addItem(menuItems[scrollPos], 1);
                loadEntries(3, cursor);
                host.killCount++;
                host.setFlag(21, true);
                DialogPanel.getInstance(host).show(new StringBuffer().append(host.messages[88]).append("\u83b7\u5f97").append(describeItem(scrollPos, success)).append("X1").toString(), null, 2);
            }
            return;
        }

        // Chance for the excellent variant depends on the item's rarity
        int etype = 0;
        if (menuItems[scrollPos][3] < 9)
            etype = GameCanvas.readPacked(view.itemNames, menuItems[scrollPos][0], 13, 0, null, false);
        int successRate = 0;
        switch (etype) {
            case 1: successRate = 60; break;
            case 2: successRate = 60; break;
            case 3: successRate = 60; break;
            case 4: successRate = 10; break;
            case 5: successRate = 5; break;
            case 6: successRate = 1; break;
        }

        boolean hasScroll = false, hasEquip = false;
        boolean success = false;

        // Is the base item in the bag or equipped?
        for (int bi = 0; bi < host.player.bagItems.size(); ++bi) {
            short[] bagBuf = (short[]) host.player.bagItems.elementAt(bi);
            if (sbReq[0][0] == 1 && sbReq[0][1] == bagBuf[0]) {
                hasScroll = true;
                break;
            }
        }
        for (int ei = 0; ei < 8; ++ei) {
            if (sbReq[0][0] == 1 && sbReq[0][1] == host.player.equipSlots[ei][0] - 1) {
                hasEquip = true;
                break;
            }
        }

        // Consume materials
        for (int ri = 0; ri < 3; ++ri) {
            if (sbReq[ri][0] == 1) {
                if (ri == 0 && sbReq[ri][3] < 9) {
                    if (hasScroll) {
                        short[] scBuf = null;
                        for (int bi = 0; bi < host.player.bagItems.size(); ++bi) {
                            scBuf = (short[]) host.player.bagItems.elementAt(bi);
                            if (sbReq[0][0] == 1 && sbReq[0][1] == scBuf[0]) {
                                removeItem(sbReq[ri][1], sbReq[ri][3], -sbReq[ri][2], scBuf[1],
                                    scBuf[5], scBuf[6], scBuf[7], scBuf[4], scBuf[8], scBuf[9]);
                                break;
                            }
                        }
                    } else if (hasEquip) {
                        for (int ei = 0; ei < 8; ++ei) {
                            if (sbReq[0][1] == host.player.equipSlots[ei][0] - 1) {
                                applyBonuses(host.player.equipSlots[ei][0] - 1, -1);
                                if (host.player.equipSlots[ei][3] == 1)
                                    view.switchItem(0,
                                        GameCanvas.readPacked(host.screen.itemNames, menuItems[scrollPos][0], 15, 0, null, false));

                                if (menuItems[scrollPos][3] == 1)
                                    applyItemChange(host.player.equipSlots[0], 1, 0, true);
                                else applyItemChange(host.player.equipSlots[menuItems[scrollPos][3] - 1], 1, menuItems[scrollPos][3] - 1, true);

                                // Put the crafted item into the slot
                                host.player.equipSlots[ei][0] = (short)(menuItems[scrollPos][0] + 1);
                                host.player.equipSlots[ei][1] = 0;
                                host.player.equipSlots[ei][2] = 1;
                                host.player.equipSlots[ei][3] = menuItems[scrollPos][3];
                                host.player.equipSlots[ei][4] = 0;
                                host.player.equipSlots[ei][5] = 0;
                                host.player.equipSlots[ei][6] = 0;
                                host.player.equipSlots[ei][7] = 0;
                                host.player.equipSlots[ei][8] = 0;
                                host.player.equipSlots[ei][10] = menuItems[scrollPos][10];
                                host.player.stats[ei + 15] = host.player.equipSlots[ei][0];

                                // Excellent roll for the first slot
                                if (ei == 0 && host.roll(100) < successRate) {
                                    success = true;
                                    host.player.equipSlots[ei][9] = 1;
                                    host.player.stats[23] += GameCanvas.readPacked(view.itemNames, host.player.equipSlots[ei][0] - 1, 6, 0, null, false) / 10;
                                    short resistMask = (short) GameCanvas.readPacked(view.itemNames, host.player.equipSlots[ei][0] - 1, 8, 0, null, false);
                                    if (resistMask < 0) resistMask += 256;
                                    if (resistMask > 0)
                                        for (int bit = 0; bit < 8; ++bit)
                                            if ((resistMask >> bit & 1) == 1)
                                                host.player.resists[bit] += 5;
                                } else {
                                    host.player.equipSlots[ei][9] = 0;
                                }
                                applyBonuses(host.player.equipSlots[ei][0] - 1, 1);
                                // Flag updates based on equip itemId
                                if (menuItems[scrollPos][0] == 13) host.setFlag(18, true);
                                if (menuItems[scrollPos][0] == 14) host.setFlag(13, true);
                                if (menuItems[scrollPos][0] == 36) host.setFlag(14, true);
                                if (menuItems[scrollPos][0] == 149) host.unlocks[0] = 1;
                                if (menuItems[scrollPos][0] == 150) host.unlocks[1] = 1;
                                if (menuItems[scrollPos][0] == 151) host.unlocks[2] = 1;
                                if (menuItems[scrollPos][0] == 152) host.unlocks[3] = 1;
                                host.setFlag(19, true);
                                break;
                            }
                        }
                    }
                }
            } else if (sbReq[ri][0] == 2) {
                removeItem(sbReq[ri][1] + host.player.idBase, sbReq[ri][3], -sbReq[ri][2], 0, 0, 0, 0, 0, 0, 0);
            } else if (sbReq[ri][0] == 3) {
                removeItem(sbReq[ri][1], sbReq[ri][3], -sbReq[ri][2], 0, 0, 0, 0, 0, 0, 0);
            }
        }

        // Unless it went straight into an equipment slot, the result goes to the bag
        if (hasScroll || !hasEquip) {
            if (menuItems[scrollPos][3] == 1 && host.roll(100) < successRate) {
                success = true;
                menuItems[scrollPos][9] = 1;
            }
            addItem(menuItems[scrollPos], 1);
        }

        // Refresh the list
        loadEntries(3, cursor);
        host.killCount++;
        host.setFlag(21, true);
        DialogPanel.getInstance(host).show(new StringBuffer().append(host.messages[88]).append("\u83b7\u5f97").append(describeItem(scrollPos, success)).append("X1").toString(), null, 2);
    }

}
