/*
 * Draws and drives an equipment crafting screen: a stat panel with preview deltas, nine equipment
 * slot icons, a paged ten-by-two grid of craftable entries for the chosen slot, a recipe panel,
 * and two popups for actions and item text. handleKey moves between three nested states held in
 * inherited fields: menuCategory (0 outside, 1 inside), subMode (0 slot row, 1 grid) and
 * actionState (0 none, 1 action list, 2 description). Whenever the slot changes, loadEntries(3,
 * cursorX) runs before paddedCount(0), refilling the menuItems and entryCount that paint reads.
 * craftItem checks and consumes the materials returned by readRecipe, then equips or bags the
 * result and reloads the list. paint clears host.redrawMask, and handleKey sets bit 1 of it after
 * a key unless the screen is being left.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on inherited fields (cursorX, cursorY, menuItems, the ten *Change deltas, offeredActions,
 * options, shopIndexes) as the state shared by paint, handleKey and craftItem.
 */
public final class EquipScreen extends ItemMenu {
    /**
     * Cleared to 0 on each transition into, out of or within the grid that reloads entries or
     * moves the grid cursor.
     */
    private short keyRepeat = 0;
    /**
     * Index of the first text line shown in the description popup; reset to 0 when that popup
     * opens and moved only while actionState is 2.
     */
    private int descScroll;
    /**
     * Wrapped description text, rebuilt by paint on each frame while actionState is 2. handleKey
     * bounds descScroll by its length, so the bound uses the lines from the latest paint; it
     * starts as one empty line so that length check works before any paint.
     */
    private String[] descLines = { "" };

    /**
     * Sets a 10-column by 2-row grid with 15-pixel spacing and sizes entryCount to one full page,
     * 10 * 2 = 20 cells, before any slot entries are loaded; the -7 handler restores this same
     * value of 20.
     */
    public EquipScreen(GameContext game) {
        super(game);
        // paint and handleKey use this reference for layout anchors, drawing and key reset.
        screen = game.screen;
        gridSize[2] = 15;  // grid spacing
        gridSize[1] = 2;   // rows
        gridSize[0] = 10;  // columns
        entryCount = (short)(gridSize[0] * gridSize[1]);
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
    final void paint(Graphics g) {
        // The shared menu frame is drawn first so every window, icon and popup below paints over
        // it.
        drawMenuFrame(g, activeMenu, 0);

        Object boxRef = null;
        int markX = -1;
        int markY = -1;

        // Background frames
        short[] frameTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2);
        short px = frameTopLeft[0]; short py = frameTopLeft[1];
        short[] frameBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 3);
        // Anchors 2 and 3 give the outer frame's corners. Its width is screenWidth minus twice the
        // left x, so the frame is centred horizontally, e.g. 240 - 2 * 10 = 220; only the bottom
        // anchor's y is used.
        screen.drawWindow(g, px, py, GameScreen2.screenWidth - (px << 1), frameBottomRight[1] - py, 16771517, 24, 24, 1, 8, 3);

        short[] panelTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 4);
        short bx = panelTopLeft[0]; short by = panelTopLeft[1];
        short[] panelBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 5);
        // The stat panel uses anchors 4 and 5 with the same centring rule as the outer frame.
        screen.drawWindow(g, bx, by, GameScreen2.screenWidth - (bx << 1), panelBottomRight[1] - by, 16771517, 24, 24, 1, 8, 3);

        // Preview stat changes for the selected equipment
        if (subMode == 1 && menuItems != null && cursorY < menuItems.length) {
            // The preview runs only while the grid has focus and the cursor is on a real row; grid
            // cells past menuItems.length exist because entryCount is padded. Only rows whose kind
            // field [3] is below 9 reach recalcStats, which runs before the stat lines below read
            // hpChange and the other deltas.
            if (menuItems[cursorY][3] < 9) {
                recalcStats(menuItems[cursorY]);
            }
        }

        // Stat values; deltas use colour 17 (up) or 18 (down)
        short[] hpPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 22);
        // Each stat line pairs an icon from sheet row 16 with a value 25 pixels to its right. A
        // positive delta draws the previewed value in colour 17 and a negative one in colour 18,
        // both with an "@" suffix; no delta draws the current value in colour 14.
        screen.drawTileVector(g, screen.iconSheet, hpPos[0], hpPos[1], 16, 2, null);
        // paint itself clamps the hero's current HP to its maximum hp[1] before drawing; only the
        // maximum plus hpChange is shown.
        if (host.hero.hp[0] > host.hero.hp[1]) host.hero.hp[0] = host.hero.hp[1];
        if (hpChange > 0)
            drawLabel(g, hpPos[0] + 25, hpPos[1] + 2, new StringBuffer().append(host.hero.hp[1] + hpChange).append("@").toString(), 17, true);
        else if (hpChange < 0)
            drawLabel(g, hpPos[0] + 25, hpPos[1] + 2, new StringBuffer().append(host.hero.hp[1] + hpChange).append("@").toString(), 18, true);
        else drawLabel(g, hpPos[0] + 25, hpPos[1] + 2, new StringBuffer().append(host.hero.hp[1]).toString(), 14, true);

        short[] mpPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 23);
        screen.drawTileVector(g, screen.iconSheet, mpPos[0], mpPos[1], 16, 3, null);
        // Same clamp for MP: stats[4] is capped at stats[6], and stats[6] plus mpChange is what
        // the line shows.
        if (host.hero.stats[4] > host.hero.stats[6]) host.hero.stats[4] = host.hero.stats[6];
        if (mpChange > 0)
            drawLabel(g, mpPos[0] + 25, mpPos[1] + 2, new StringBuffer().append(host.hero.stats[6] + mpChange).append("@").toString(), 17, true);
        else if (mpChange < 0)
            drawLabel(g, mpPos[0] + 25, mpPos[1] + 2, new StringBuffer().append(host.hero.stats[6] + mpChange).append("@").toString(), 18, true);
        else drawLabel(g, mpPos[0] + 25, mpPos[1] + 2, new StringBuffer().append(host.hero.stats[6]).toString(), 14, true);

        short[] attackPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 20);
        screen.drawTileVector(g, screen.iconSheet, attackPos[0], attackPos[1], 16, 8, null);
        // Attack is stats[23] + 2 * stats[7] + attackChange, plus, while partnerOut,
        // (partner.stats[10] + 2 * partner.stats[7]) * skillLevels[15][1] / 10. Example: 30 + 2 *
        // 5 = 40; a partner with 20 + 2 * 3 = 26 at skill level 5 adds 26 * 5 / 10 = 13, giving
        // 53.
        if (attackChange > 0)
            drawLabel(g, attackPos[0] + 25, attackPos[1] + 2, new StringBuffer().append((host.hero.stats[23] + (host.hero.stats[7] << 1)) + attackChange + (host.hero.partnerOut ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.hero.skillLevels[15][1] / 10 : 0)).append("@").toString(), 17, true);
        else if (attackChange < 0)
            drawLabel(g, attackPos[0] + 25, attackPos[1] + 2, new StringBuffer().append((host.hero.stats[23] + (host.hero.stats[7] << 1)) + attackChange + (host.hero.partnerOut ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.hero.skillLevels[15][1] / 10 : 0)).append("@").toString(), 18, true);
        else drawLabel(g, attackPos[0] + 25, attackPos[1] + 2, new StringBuffer().append((host.hero.stats[23] + (host.hero.stats[7] << 1)) + (host.hero.partnerOut ? (host.partner.stats[10] + (host.partner.stats[7] << 1)) * host.hero.skillLevels[15][1] / 10 : 0)).toString(), 14, true);

        short[] defensePos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 21);
        screen.drawTileVector(g, screen.iconSheet, defensePos[0], defensePos[1], 16, 9, null);
        // Defense sums stats[12], [8] and [9] with defenseChange, scales the sum by 100 + 5 per
        // skillLevels[10][1] level plus 5 when hasted, divides by 100, then adds the partner's
        // unscaled sum times skillLevels[15][1] / 10. Example: a sum of 40 at level 2 while hasted
        // gives 40 * 115 / 100 = 46.
        if (defenseChange > 0)
            drawLabel(g, defensePos[0] + 25, defensePos[1] + 2, new StringBuffer().append((host.hero.stats[12] + host.hero.stats[8] + host.hero.stats[9] + defenseChange) * (100 + 5 * host.hero.skillLevels[10][1] + (host.hero.hasted ? 5 : 0)) / 100 + (host.hero.partnerOut ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.hero.skillLevels[15][1] / 10 : 0)).append("@").toString(), 17, true);
        else if (defenseChange < 0)
            drawLabel(g, defensePos[0] + 25, defensePos[1] + 2, new StringBuffer().append((host.hero.stats[12] + host.hero.stats[8] + host.hero.stats[9] + defenseChange) * (100 + 5 * host.hero.skillLevels[10][1] + (host.hero.hasted ? 5 : 0)) / 100 + (host.hero.partnerOut ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.hero.skillLevels[15][1] / 10 : 0)).append("@").toString(), 18, true);
        else drawLabel(g, defensePos[0] + 25, defensePos[1] + 2, new StringBuffer().append((host.hero.stats[12] + host.hero.stats[8] + host.hero.stats[9]) * (100 + 5 * host.hero.skillLevels[10][1] + (host.hero.hasted ? 5 : 0)) / 100 + (host.hero.partnerOut ? (host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9]) * host.hero.skillLevels[15][1] / 10 : 0)).toString(), 14, true);

        short[] dodgePos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 26);
        short dodgeX = dodgePos[0]; short dodgeY = dodgePos[1];
        screen.drawTileVector(g, screen.iconSheet, dodgeX, dodgeY, 16, 11, null);
        int dodgeBonus = 0;
        // The dodge bonus comes from the weapon slot's itemTable[0][4]: when that is above 0,
        // column 9 of dataSet1 row itemTable[0][4] + enchantRowBase - 1 is read, and only a
        // positive result is used. Crit, resist, block and luck read columns 6, 7, 5 and 8 of the
        // same row the same way.
        if (host.hero.itemTable[0][4] > 0
                && GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 9, 0, null, false) > 0)
            dodgeBonus = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 9, 0, null, false);
        if (dodgeChange > 0) {
            // Dodge is statusTimers[1] + stats[8] / 28 + dodgeChange + bonus, truncated to short;
            // e.g. stats[8] = 60 contributes 60 / 28 = 2.
            short value = (short) (host.hero.statusTimers[1] + host.hero.stats[8] / 28 + dodgeChange + dodgeBonus);
            // Before the coloured number, a string in colour 14 is drawn at the same spot with one
            // "$" per digit: 123 takes "$$$%", 45 takes "$$%", 7 takes "$%". A negative value
            // divides to zero or below and takes the single-"$" form. The number is then drawn
            // with a "$@" suffix in colour 17 or 18; the other percentage lines use the same
            // scheme.
            if (value / 100 > 0) host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, dodgeX + 25, dodgeY + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (dodgeChange < 0) {
            short value = (short) (host.hero.statusTimers[1] + host.hero.stats[8] / 28 + dodgeChange + dodgeBonus);
            if (value / 100 > 0) host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, dodgeX + 25, dodgeY + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, dodgeX + 25, dodgeY + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, dodgeX + 25, dodgeY + 2, new StringBuffer().append(host.hero.statusTimers[1] + dodgeBonus + host.hero.stats[8] / 28).append("%").toString(), false, null, 14, 5);

        // Fixed 85% value
        short[] fixedPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 25);
        screen.drawTileVector(g, screen.iconSheet, fixedPos[0], fixedPos[1], 16, 16, null);
        // This line has no variable part: the icon and the text "85%" are drawn as fixed values.
        host.screen.drawText(g, fixedPos[0] + 25, fixedPos[1] + 2, "85%", false, null, 14, 5);

        short[] critPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 24);
        short critX = critPos[0]; short critY = critPos[1];
        screen.drawTileVector(g, screen.iconSheet, critX, critY, 16, 10, null);
        int critBonus = 0;
        if (host.hero.itemTable[0][4] > 0
                && GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 6, 0, null, false) > 0)
            critBonus = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 6, 0, null, false);
        // Unlike the other percentage lines, the unchanged crit value is drawn with drawLabel
        // rather than drawText.
        if (critChange > 0) {
            // Crit adds baseCrit, stats[8] / 28, stats[24] / 14, statusTimers[0], the column-6
            // bonus, critChange and skillLevels[9][1]; the partner's own baseCrit, stat and timer
            // terms are scaled by skillLevels[15][1] / 10. Example: stats[8] = 56 and stats[24] =
            // 28 each add 2.
            short value = (short) (host.hero.baseCrit + host.hero.stats[8] / 28 + host.hero.stats[24] / 14 + host.hero.statusTimers[0] + critBonus + critChange + host.hero.skillLevels[9][1] + (host.hero.partnerOut ? (host.partner.baseCrit + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.statusTimers[0]) * host.hero.skillLevels[15][1] / 10 : 0));
            if (value / 100 > 0) host.screen.drawText(g, critX + 25, critY + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, critX + 25, critY + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, critX + 25, critY + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, critX + 25, critY + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (critChange < 0) {
            short value = (short) (host.hero.baseCrit + host.hero.stats[8] / 28 + host.hero.stats[24] / 14 + host.hero.statusTimers[0] + critBonus + critChange + host.hero.skillLevels[9][1] + (host.hero.partnerOut ? (host.partner.baseCrit + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.statusTimers[0]) * host.hero.skillLevels[15][1] / 10 : 0));
            if (value / 100 > 0) host.screen.drawText(g, critX + 25, critY + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, critX + 25, critY + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, critX + 25, critY + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, critX + 25, critY + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else drawLabel(g, critX + 25, critY + 2, new StringBuffer().append(host.hero.baseCrit + host.hero.stats[8] / 28 + host.hero.stats[24] / 14 + host.hero.statusTimers[0] + critBonus + host.hero.skillLevels[9][1] + (host.hero.partnerOut ? (host.partner.baseCrit + host.partner.stats[8] / 28 + host.partner.stats[24] / 14 + host.partner.statusTimers[0]) * host.hero.skillLevels[15][1] / 10 : 0)).append("%").toString(), 14, true);

        short[] resistPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 28);
        screen.drawTileVector(g, screen.iconSheet, resistPos[0], resistPos[1], 16, 15, null);
        int resistBonus = 0;
        if (host.hero.itemTable[0][4] > 0
                && GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 7, 0, null, false) > 0)
            resistBonus = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 7, 0, null, false);
        if (resistChange > 0) {
            // Resist is statusTimers[4] plus resistChange and the column-7 bonus; it has no stat
            // or skill term.
            short value = (short) (host.hero.statusTimers[4] + resistChange + resistBonus);
            if (value / 100 > 0) host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (resistChange < 0) {
            short value = (short) (host.hero.statusTimers[4] + resistChange + resistBonus);
            if (value / 100 > 0) host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, new StringBuffer().append(host.hero.statusTimers[4] + resistBonus).append("%").toString(), false, null, 14, 5);

        short[] piercePos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 29);
        screen.drawTileVector(g, screen.iconSheet, piercePos[0], piercePos[1], 16, 17, null);
        // Pierce is statusTimers[2] plus pierceChange only, with no table bonus read.
        if (pierceChange > 0) {
            short value = (short) (host.hero.statusTimers[2] + pierceChange);
            if (value / 100 > 0) host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (pierceChange < 0) {
            short value = (short) (host.hero.statusTimers[2] + pierceChange);
            if (value / 100 > 0) host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, piercePos[0] + 25, piercePos[1] + 2, new StringBuffer().append(host.hero.statusTimers[2]).append("%").toString(), false, null, 14, 5);

        short[] blockPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 30);
        screen.drawTileVector(g, screen.iconSheet, blockPos[0], blockPos[1], 16, 18, null);
        int blockBonus = 0;
        if (host.hero.itemTable[0][4] > 0
                && GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 5, 0, null, false) > 0)
            blockBonus = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 5, 0, null, false);
        if (blockChange > 0) {
            // Block adds skillLevels[12][1] and the column-5 bonus to statusTimers[3] and
            // blockChange.
            short value = (short) (host.hero.statusTimers[3] + blockChange + host.hero.skillLevels[12][1] + blockBonus);
            if (value / 100 > 0) host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (blockChange < 0) {
            short value = (short) (host.hero.statusTimers[3] + blockChange + host.hero.skillLevels[12][1] + blockBonus);
            if (value / 100 > 0) host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, new StringBuffer().append(host.hero.statusTimers[3] + host.hero.skillLevels[12][1] + blockBonus).append("%").toString(), false, null, 14, 5);

        short[] luckPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 27);
        screen.drawTileVector(g, screen.iconSheet, luckPos[0], luckPos[1], 16, 24, null);
        int luckBonus = 0;
        if (host.hero.itemTable[0][4] > 0
                && GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 8, 0, null, false) > 0)
            luckBonus = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 8, 0, null, false);
        if (luckChange > 0) {
            // Luck is statusTimers[5] plus luckChange and the column-8 bonus.
            short value = (short) (host.hero.statusTimers[5] + luckChange + luckBonus);
            if (value / 100 > 0) host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 17, 5);
        } else if (luckChange < 0) {
            short value = (short) (host.hero.statusTimers[5] + luckChange + luckBonus);
            if (value / 100 > 0) host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$$$%", false, null, 14, 5);
            else if (value / 10 > 0) host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$$%", false, null, 14, 5);
            else host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, "$%", false, null, 14, 5);
            host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, new StringBuffer().append(value).append("$@").toString(), false, null, 18, 5);
        } else host.screen.drawText(g, luckPos[0] + 25, luckPos[1] + 2, new StringBuffer().append(host.hero.statusTimers[5] + luckBonus).append("%").toString(), false, null, 14, 5);

        // Equipment slot icons
        for (int slot = 0; slot < 9; ++slot) {
            // Slots 0 to 8 take layout anchors 6 to 14. Each gets a frame tile with its own icon
            // (row 9, index = slot) on top, and slots 0 and 8 each get one extra icon, left of
            // slot 0 and right of slot 8.
            short[] slotPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, slot + 6);
            screen.drawTileVector(g, screen.menuItems, slotPos[0], slotPos[1], 4, 4, null);
            if (slot == 0)
                screen.drawTileVector(g, screen.iconSheet, slotPos[0] - 23, slotPos[1] - 7, 5, 3, null);
            if (slot == 8)
                screen.drawTileVector(g, screen.iconSheet, slotPos[0] + 8, slotPos[1] - 7, 5, 4, null);
            // The selected slot's centre is kept in markX/markY; the grid loop below may overwrite
            // it, which is why the slot highlight is drawn before that loop.
            if (slot == cursorX) {
                markX = slotPos[0];
                markY = slotPos[1];
            }
            screen.drawTileVector(g, screen.iconSheet, slotPos[0], slotPos[1], 9, slot, null);
        }

        // Selected slot highlight
        if (markX != -1 && markY != -1 && subMode == 0 && menuCategory == 1) {
            // frameTicks[0] / 4 % 2 flips between 0 and 1 every four ticks (ticks 0–3 give 0, 4–7
            // give 1), alternating tiles 11 and 12 to blink the marker. It is drawn only inside
            // the screen (menuCategory 1) with the slot row focused.
            int blink = host.frameTicks[0] / 4 % 2;
            screen.drawTileVector(g, screen.menuItems, markX, markY, blink + 11, -1, null);
        }

        // Item grid
        short[] gridTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 18);
        short gridLeft = gridTopLeft[0]; short gridTop = gridTopLeft[1];
        short[] gridBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 19);
        int obaseX = 0, obaseY = 0;
        byte cellSize = gridSize[2], columns = gridSize[0];
        // The margins centre the cells in the anchor 18–19 box: the span of columns - 1 gaps plus
        // one 16-pixel cell is subtracted from the box width and halved, and x shifts 2 more to
        // the left. Example: width 180 with spacing 15 gives (180 - 135 - 16) / 2 - 2 = 12.
        int padX = (gridBottomRight[0] - gridLeft - cellSize * (columns - 1) - 16) / 2 - 2;
        int padY = (gridBottomRight[1] - gridTop - cellSize * (gridSize[1] - 1) - 16) / 2;
        // Ceiling division of entryCount by columns: 23 entries give 23 / 10 = 2 plus (3 + 9) / 10
        // = 1, so 3 rows.
        int totalRows = entryCount / columns + (entryCount % columns + (columns - 1)) / columns; // total rows
        int jTotal = totalRows;
        int visibleRows = totalRows;
        // At most gridSize[1] rows are visible, so one page holds visibleRows * columns cells, 20
        // with the default grid.
        if (totalRows > gridSize[1]) visibleRows = gridSize[1];
        // The page shown is the one holding cursorY, rounded down to a page boundary: cursorY 27
        // with 20-cell pages starts at cell 20.
        int pageStart = cursorY / (visibleRows * columns) * (visibleRows * columns);
        int cellY = gridTop + padY;
        int cell = 0, iN = 0;
        // Drawing stops at entryCount; the inner break leaves cell at or past entryCount, so the
        // check after the inner loop ends the outer loop too. Cells at or beyond menuItems.length,
        // the padding from paddedCount, get only an empty frame.
        for (int row = 0; row < visibleRows; ++row) {
            for (int col = 0; col < columns; ++col) {
                cell = row * columns + col + pageStart;
                int cellX = gridLeft + col * cellSize + padX;
                if (cell >= entryCount) break;
                screen.drawTileVector(g, screen.menuItems, cellX + 8, cellY + 8, 4, 4, null);
                // The icon index is field [10] of the row.
                if (menuItems != null && cell < menuItems.length) {
                    // item icon
                    screen.drawTileVector(g, screen.iconSheet, cellX + 8, cellY + 8, 9, menuItems[cell][10], null);
                }
                // cursorY is an absolute index, so it matches a cell only on the page being drawn.
                if (cell == cursorY) {
                    markX = cellX + 8;
                    markY = cellY + 8;
                }
            }
            if (cell >= entryCount) break;
            cellY += cellSize;
        }
        // Selected grid item highlight
        if (markX != -1 && markY != -1 && subMode == 1 && menuCategory == 1) {
            // The grid highlight uses the same blink as the slot marker, but only while the grid
            // has focus.
            int blink = host.frameTicks[0] / 4 % 2;
            screen.drawTileVector(g, screen.menuItems, markX, markY, blink + 11, -1, null);
        }

        // Scroll arrows
        if (cursorY >= visibleRows * columns)
            screen.drawTileVector(g, screen.menuItems, gridBottomRight[0] - 6, gridBottomRight[1] - 28, 4, 2, null);
        // The up arrow shows once the cursor is past the first page. The down arrow shows while
        // cursorY is before the start of the last page, e.g. 23 entries give 22 / 20 * 20 = 20, so
        // cursorY below 20.
        if (cursorY < (entryCount - 1) / (visibleRows * columns) * (visibleRows * columns))
            screen.drawTileVector(g, screen.menuItems, gridBottomRight[0] - 6, gridBottomRight[1] - 8, 4, 3, null);

        // Detail panel
        short[] detailTopLeft = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 16);
        short tx = detailTopLeft[0]; short ty = detailTopLeft[1];
        short[] detailBottomRight = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 17);
        // The detail panel uses anchors 16 and 17 directly as corners, without the centring rule
        // of the upper frames.
        screen.drawWindow(g, tx, ty, detailBottomRight[0] - tx, detailBottomRight[1] - ty, 16771517, 24, 24, 1, 8, 3);

        // Item name
        String name = itemName(subMode == 1 ? cursorY : cursorX, false);
        // Rarity colour
        int rareLevel = 0;
        // Rarity stays 0 on the slot row. In the grid, rows with kind below 15 read column 13,
        // from dataSet0 when the kind is below 9 and from dataSet1 otherwise.
        if (subMode == 0) rareLevel = 0; // equip slot — no name lookup
        else if (subMode == 1 && menuItems != null && cursorY < menuItems.length) {
            if (menuItems[cursorY][3] < 15) {
                if (menuItems[cursorY][3] < 9)
                    rareLevel = GameScreen2.readPacked(screen.dataSet0, menuItems[cursorY][0], 13, 0, null, false);
                else rareLevel = GameScreen2.readPacked(screen.dataSet1, menuItems[cursorY][0], 13, 0, null, false);
            }
        }
        // Values 0 to 6 each pick a fixed colour; any other value matches no case, so g keeps the
        // colour left by the previous drawing call.
        switch (rareLevel) {
            case 0: case 1: g.setColor(0xFFFFFF); break;
            case 2: g.setColor(0x06C919); break;
            case 3: g.setColor(0x56AAFF); break;
            case 4: g.setColor(0xC100D8); break;
            case 5: g.setColor(0xF95217); break;
            case 6: g.setColor(0xFF0000); break;
        }

        // Names and recipes are drawn only inside the screen. On the slot row the name is centred
        // with anchor 17 (HCENTER | TOP); in the grid it is left-aligned with anchor 20 (TOP |
        // LEFT).
        if (menuCategory == 1) {
            // Item name at top
            if (subMode == 0)
                g.drawString(name, GameScreen2.screenWidth / 2, ty + 1, 17);
            if (subMode == 1 && menuItems != null && cursorY < menuItems.length) {
                // readRecipe is given the grid position mapped through shopIndexes and returns
                // three rows, each read as [0] source flag, [1] id, [2] needed count, [3] kind,
                // [4] icon. Row 0 is drawn without checking its flag; rows 1 and 2 are skipped
                // when their flag is 0.
                short[][] recipe = readRecipe(shopIndexes[cursorY]);
                int lineY = ty + 1;
                // clip holds left, top, right and bottom, inset 5 pixels from the panel width
                // centred on the screen, and is passed to the icon and count calls; g.setClip
                // below uses the same centring without the inset.
                short[] clip = { (short)(GameScreen2.screenWidth/2 - (detailBottomRight[0]-tx)/2 + 5), ty, (short)(GameScreen2.screenWidth/2 + (detailBottomRight[0]-tx)/2 - 5), detailBottomRight[1] };
                screen.drawTileVector(g, screen.iconSheet, detailBottomRight[0] - 45, lineY + 2, 16, 22, null);
                screen.drawTileVector(g, screen.iconSheet, detailBottomRight[0] - 45, lineY + 2, 16, 25, null);
                g.setClip(GameScreen2.screenWidth/2 - (detailBottomRight[0]-tx)/2, ty, detailBottomRight[0]-tx, detailBottomRight[1]-ty);
                g.drawString(name, tx + 5, lineY, 20);
                // Each further line moves down by lineHeight - 3.
                lineY += screen.lineHeight - 3;
                // First requirement: icon, owned/needed, name
                short iconIdx = recipe[0][4];
                screen.drawTileVector(g, screen.iconSheet, tx + 15, lineY + 8, 9, iconIdx, clip);
                byte owned;
                // The owned count is chosen by the kind field: below 9 uses countItem(id, true,
                // true), below 16 uses countItem(id, false, false), and anything higher shifts the
                // id by materialOffset first. craftItem chooses among the same calls by the [0]
                // flag.
                if (recipe[0][3] < 9) {
                    owned = host.countItem(recipe[0][1], true, true);
                } else if (recipe[0][3] < 16) {
                    owned = host.countItem(recipe[0][1], false, false);
                } else {
                    owned = host.countItem(recipe[0][1] + host.hero.materialOffset, false, false);
                }
                // Shown as owned/needed, e.g. "2/5".
                String countText = new StringBuffer().append(owned).append("/").append(recipe[0][2]).toString();
                host.screen.drawText(g, tx + 11 + 15, lineY + 4, countText, false, clip, 14, 5);
                String ingredient;
                // ingredientName picks the data table by the same kind thresholds and keeps the
                // text before '/'.
                ingredient = ingredientName(recipe[0][3], recipe[0][1]);
                GameScreen2.drawTextShadow(ingredient, tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);

                // Second requirement
                if (recipe[1][0] != 0) {
                    // Rows 1 and 2 repeat row 0's layout on the next line.
                    lineY += screen.lineHeight - 3;
                    short iconIdx2 = recipe[1][4];
                    screen.drawTileVector(g, screen.iconSheet, tx + 15, lineY + 8, 9, iconIdx2, clip);
                    byte owned2;
                    if (recipe[1][3] < 9)
                        owned2 = host.countItem(recipe[1][1], true, true);
                    else if (recipe[1][3] < 16)
                        owned2 = host.countItem(recipe[1][1], false, false);
                    else owned2 = host.countItem(recipe[1][1] + host.hero.materialOffset, false, false);
                    String countText2 = new StringBuffer().append(owned2).append("/").append(recipe[1][2]).toString();
                    host.screen.drawText(g, tx + 11 + 15, lineY + 4, countText2, false, clip, 14, 5);
                    GameScreen2.drawTextShadow(ingredientName(recipe[1][3], recipe[1][1]), tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);
                }

                // Third requirement
                if (recipe[2][0] != 0) {
                    lineY += screen.lineHeight - 3;
                    short iconIdx3 = recipe[2][4];
                    screen.drawTileVector(g, screen.iconSheet, tx + 15, lineY + 8, 9, iconIdx3, clip);
                    byte owned3;
                    if (recipe[2][3] < 9)
                        owned3 = host.countItem(recipe[2][1], true, true);
                    else if (recipe[2][3] < 16)
                        owned3 = host.countItem(recipe[2][1], false, false);
                    else owned3 = host.countItem(recipe[2][1] + host.hero.materialOffset, false, false);
                    String countText3 = new StringBuffer().append(owned3).append("/").append(recipe[2][2]).toString();
                    host.screen.drawText(g, tx + 11 + 15, lineY + 4, countText3, false, clip, 14, 5);
                    GameScreen2.drawTextShadow(ingredientName(recipe[2][3], recipe[2][1]), tx + 11 + 40, lineY - 2, g, 0xCCCCCC, 0, 20);
                }
            }
        }

        // Restores the full-screen clip set for the recipe so the popups and page arrows are not
        // cut off.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // Action popup
        if (actionState == 1) {
            // The popup height is one 24-pixel row per option plus one: two options give 72. The
            // popup is centred vertically and is 82 pixels wide, starting 41 pixels left of
            // centre.
            short popupH = (short)(24 * (options.length + 1));
            int botY = 0;
            screen.drawWindow(g, GameScreen2.screenWidth / 2 - 36 - 5, GameScreen2.screenHeight / 2 - popupH / 2, 82, popupH, 15196085, 24, 24, 1, 8, 3);
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 36, GameScreen2.screenHeight / 2 + popupH / 2, 3);
            // The first row's box (72 by 20) is stored on screen; row i of the list is drawn i *
            // 24 below it.
            screen.boxX = GameScreen2.screenWidth / 2 - 36;
            screen.boxY = GameScreen2.screenHeight / 2 - popupH / 2 + 5;
            screen.boxW = 72;
            screen.boxHeight = 20;
            // Each option value is used directly as the tile index in sheet row 22, so options
            // holds action ids such as 7 and 8, not positions.
            for (int i = 0; i < options.length; ++i) {
                // Action buttons
                screen.drawTileVector(g, screen.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - popupH / 2 + 5 + 3 + i * 24, 22, options[i], null);
                // scrollOffset is the selected option's position; its row sets markX/markY,
                // replacing the grid or slot position recorded earlier.
                if (i == scrollOffset) {
                    markX = GameScreen2.screenWidth / 2 + 6;
                    markY = GameScreen2.screenHeight / 2 - popupH / 2 + 5 + i * 24 + 6;
                }
            }
            if (markX != -1 && markY != -1 && menuCategory == 1) {
                // The marker bobs by 1 to 3 pixels, stepping every two ticks: frameTicks[0] / 2 %
                // 3 + 1.
                int offset = host.frameTicks[0] / 2 % 3 + 1;
                screen.drawTileVector(g, screen.iconSheet, markX + offset, markY + offset, 5, 2, null);
            }
        }

        // Description popup
        if (actionState == 2) {
            // A fixed 162 by 144 window centred on the screen; the text list inside it is inset 5
            // pixels.
            screen.drawWindow(g, GameScreen2.screenWidth / 2 - 76 - 5, GameScreen2.screenHeight / 2 - 72, 162, 144, 15196085, 24, 24, 1, 8, 3);
            String details = "";
            // Enchantment line
            if ((subMode == 0 && cursorX == 0) || (subMode == 1 && menuItems[cursorY][3] == 1)) {
                // The enchant line appears for the weapon slot on the slot row (cursorX 0) or for
                // grid rows of kind 1. An enchant id above 0 is looked up in dataSet1 at id +
                // enchantRowBase - 1 and the text after '/' is kept; otherwise a fixed string is
                // shown.
                String[] enchBuf = {""};
                if ((subMode == 0 ? host.hero.itemTable[0][4] : menuItems[cursorY][4]) > 0) {
                    GameScreen2.readPacked(screen.dataSet1, (subMode == 0 ? host.hero.itemTable[0][4] : menuItems[cursorY][4]) + host.hero.enchantRowBase - 1, 0, 0, enchBuf, false);
                    enchBuf[0] = GameScreen2.split(enchBuf[0], '/')[1];
                } else enchBuf[0] = "\u65e0";
                details = new StringBuffer().append(details).append("\n\u9644\u9b54\uff1a").append(enchBuf[0]).toString();
            }
            // Socket lines
            byte sockets = getSocketCount(subMode == 1 ? menuItems[cursorY][0] : host.hero.stats[15 + cursorX] - 1);
            // Socket lines appear for any slot on the slot row, but in the grid only for rows with
            // kind below 9. The count is looked up by item id: the grid row's [0], or stats[15 +
            // cursorX] - 1 for a slot, since craftItem stores itemTable[slot][0], the id plus 1,
            // in stats[slot + 15].
            if (sockets > 0 && (subMode == 0 || (subMode == 1 && menuItems[cursorY][3] < 9))) {
                for (int hole = 0; hole < sockets; ++hole) {
                    String gemName = "";
                    // Gem ids sit at index 5 + hole, in itemTable for a slot or in the row for the
                    // grid; a positive id is named from dataSet1 at id + gemRowBase - 1, using the
                    // text after '/'.
                    int gem = (subMode == 0) ? host.hero.itemTable[cursorX][hole + 5] : menuItems[cursorY][hole + 5];
                    if (gem > 0) {
                        String[] text = {""};
                        GameScreen2.readPacked(screen.dataSet1, gem + host.hero.gemRowBase - 1, 0, 0, text, false);
                        gemName = GameScreen2.split(text[0], '/')[1];
                    } else gemName = "\u65e0";
                    details = new StringBuffer().append(details).append("\n").append("\u5b54").append(hole + 1).append("\uff1a").append(gemName).toString();
                }
            }
            // The text is the name, a fixed separator and line break, the subtitle, then the
            // enchant and socket lines, all wrapped to 142 pixels on each frame.
            String fullDesc = new StringBuffer().append(itemName(subMode == 1 ? cursorY : cursorX, false)).append("\uff1a\n")
                .append(itemSubtitle(subMode == 1 ? cursorY : cursorX))
                .append(details).toString();
            descLines = screen.wrapText(fullDesc, 142, false, 0, true);
            DialogPanel.getInstance(host).drawList(g,
                GameScreen2.screenWidth / 2 - 76 + 5, GameScreen2.screenHeight / 2 - 72 + 5,
                162, 139,
                descLines, descScroll, null, 13421772, 0, false);
            // 144 minus 10 pixels of padding leaves 134; with a lineHeight of 16 that is 8 lines.
            // handleKey uses the same 134 / lineHeight to bound scrolling.
            short visibleHeight = 144 - 10;
            int maxVisible = visibleHeight / screen.lineHeight;
            // Scroll arrows
            if (descScroll > 0)
                screen.drawTileVector(g, screen.menuItems, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 + 72 - 15, 4, 2, null);
            // The down arrow shows while lines remain below the visible ones; the up arrow shows
            // once descScroll is above 0.
            if (descScroll + maxVisible < descLines.length)
                screen.drawTileVector(g, screen.menuItems, GameScreen2.screenWidth / 2 + 2, GameScreen2.screenHeight / 2 + 72 - 15, 4, 3, null);
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 76, GameScreen2.screenHeight / 2 + 72, 2);
        }

        // Top-right page arrows
        short[] arrowPos = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1);
        // Anchor 1 is mirrored from the right edge: x = screenWidth - anchor x - 5.
        drawPageArrows(g, GameScreen2.screenWidth - arrowPos[0] - 5, arrowPos[1], 3);

        // Marks the frame as drawn; handleKey sets bit 1 again to request the next repaint.
        host.redrawMask = 0;
    }

    /** Handles a key press. */
    @Override
    final void handleKey(int command) {
        // Each listed command except 48 first clears all ten preview deltas, so an old recalcStats
        // preview is not drawn after the cursor moves; the next paint recomputes it while the grid
        // still has focus.
        switch (command) {
            case -7:
                critChange = 0; dodgeChange = 0; resistChange = 0;
                defenseChange = 0; pierceChange = 0; blockChange = 0;
                attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                // Back goes up one level at a time. With no popup inside the screen, it returns to
                // menuCategory 0, drops menuItems and restores the 20-cell entryCount. From a
                // popup it closes that popup, and only outside the screen with no popup does it
                // exit.
                if (menuCategory == 1 && actionState == 0) {
                    keyRepeat = 0;
                    menuCategory = 0;
                    pageIndex = 0;
                    cursorX = 0;
                    cursorY = 0;
                    scrollOffset = 0;
                    subMode = 0;
                    menuItems = null;
                    entryCount = (short)(gridSize[0] * gridSize[1]);
                } else if (actionState == 1) {
                    // Closing the action list calls clearFlags, as the action branches further
                    // down do.
                    scrollOffset = 0;
                    clearFlags();
                    actionState = 0;
                } else if (actionState == 2) {
                    // Closing the description returns to the grid, not to the action list.
                    actionState = 0;
                } else if (actionState == 0) { // leave the screen
                    // Leaving returns before activeMenu and the redraw bit are set at the end of
                    // the method.
                    host.menuJump = false;
                    cursorY = 0;
                    cursorX = 0;
                    resetMenu();
                    return;
                }
                screen.resetKeys();
                break;

            // Direction keys are -1 to -4 and 50, 52, 54, 56. Outside the screen, -4, -3, 52 and
            // 54 switch tabs, and 56 or -2 enters the screen, loading the current slot's entries.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                critChange = 0; dodgeChange = 0; resistChange = 0;
                defenseChange = 0; pierceChange = 0; blockChange = 0;
                attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                int direction = command;
                if (menuCategory == 0) {
                    if (command == -4 || command == -3 || command == 52 || command == 54) {
                        switchTab(command, activeMenu);
                    }
                    if (command == 56 || command == -2) {
                        keyRepeat = 0;
                        menuCategory = 1;
                        loadEntries(3, cursorX);
                        entryCount = paddedCount(0);
                    }
                } else if (actionState == 0) { // grid navigation
                    // On the slot row, 56 or -2 drops into the grid at cell 0. Other directions
                    // move cursorX over the nine slots and then reload that slot's entries, so
                    // entryCount matches the new list.
                    keyRepeat = 0;
                    switch (subMode) {
                        case 0: // slot row
                            if (command == 56 || command == -2) {
                                subMode = 1;
                                cursorY = 0;
                            } else {
                                cursorX = (short) GameScreen2.moveCursor(cursorX, 9, command, 5);
                                loadEntries(3, cursorX);
                                entryCount = paddedCount(0);
                            }
                            break;
                        case 1: // item grid; moving up from the first row returns to the slot row
                            // cursorY below 10 means the first grid row; -1 or 50 there goes back
                            // to the slot row and reloads. Everything else moves within totalRows
                            // rows, capped at entryCount - 1.
                            if (cursorY < gridSize[0] && (direction == -1 || direction == 50)) {
                                subMode = 0;
                                cursorY = 0;
                                loadEntries(3, cursorX);
                                entryCount = paddedCount(0);
                            } else {
                                // Same ceiling division as in paint: 20 entries give 2 rows.
                                int totalRows = entryCount / gridSize[0] + (entryCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
                                cursorY = (short)moveCursor(cursorY, totalRows, gridSize[0], entryCount - 1, command);
                            }
                            break;
                    }
                } else if (actionState == 1) {
                    // In the action list, directions move scrollOffset over options.
                    scrollOffset = (byte) GameScreen2.moveCursor(scrollOffset, options.length, command, 2);
                } else if (actionState == 2) { // text scroll
                short visibleHeight = 144 - 10;
                // Scrolling happens only when the text is taller than the 134-pixel area; the
                // count passed is lines - visible + 1, e.g. 12 - 8 + 1 = 5.
                if (descLines.length > visibleHeight / screen.lineHeight)
                    descScroll = GameScreen2.moveCursor(descScroll, descLines.length - visibleHeight / screen.lineHeight + 1, command, 2);
                }
                screen.resetKeys();
                break;

            // 51 and 49 step the slot forward and back with wrap-around (8 to 0, 0 to 8) in either
            // sub-mode, resetting cursorY because the list is replaced.
            case 51:
                critChange = 0; dodgeChange = 0; resistChange = 0;
                defenseChange = 0; pierceChange = 0; blockChange = 0;
                attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                if (menuCategory == 1 && actionState == 0) {
                    keyRepeat = 0;
                    if (cursorX == 8) cursorX = 0;
                    else ++cursorX;
                    loadEntries(3, cursorX);
                    entryCount = paddedCount(0);
                    cursorY = 0;
                    screen.resetKeys();
                }
                break;

            case 49:
                critChange = 0; dodgeChange = 0; resistChange = 0;
                defenseChange = 0; pierceChange = 0; blockChange = 0;
                attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                if (menuCategory == 1 && actionState == 0) {
                    keyRepeat = 0;
                    if (cursorX == 0) cursorX = 8;
                    else --cursorX;
                    loadEntries(3, cursorX);
                    entryCount = paddedCount(0);
                    cursorY = 0;
                    screen.resetKeys();
                }
                break;

            case 48: // 0 - craft item hotkey
                // The craft hotkey needs the grid focused, no popup and a real row; it leaves the
                // deltas and key state untouched.
                if (menuCategory == 1 && subMode == 1 && actionState == 0 && menuItems != null && cursorY < menuItems.length)
                    craftItem();
                break;

            case -6:
            case -5:
            case 53:
                critChange = 0; dodgeChange = 0; resistChange = 0;
                defenseChange = 0; pierceChange = 0; blockChange = 0;
                attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                // Select keys enter the screen from outside; on the slot row they move into the
                // grid at cell 0.
                if (menuCategory == 0) {
                    keyRepeat = 0;
                    menuCategory = 1;
                    loadEntries(3, cursorX);
                    entryCount = paddedCount(0);
                } else if (actionState == 0) {
                    switch (subMode) {
                        case 0: // slot row -> item grid
                            subMode = 1;
                            cursorY = 0;
                            break;
                        case 1: { // item grid -> action popup
                            // Opening the action list needs a real row. Entries 7 and 8 of
                            // offeredActions are set, then the set indices are packed into options
                            // in ascending order: with only those two set, options becomes {7, 8}.
                            if (menuItems != null && cursorY < menuItems.length) {
                                short index = cursorY;
                                int count = 0;
                                if (subMode == 1 && menuItems != null && index < menuItems.length) {
                                    offeredActions[7] = 1;
                                    offeredActions[8] = 1;
                                }
                                for (int i = 0; i < offeredActions.length; ++i) if (offeredActions[i] == 1) ++count;
                                options = new byte[count];
                                int pos = 0;
                                for (int i = 0; i < offeredActions.length; ++i) {
                                    if (offeredActions[i] == 1) { options[pos] = (byte)i; ++pos; }
                                }
                                actionState = 1;
                            }
                            break;
                        }
                    }
                } else if (actionState == 1) {
                    // Action 7 crafts and closes the list; action 8 opens the description at its
                    // first line. Any other value changes nothing, but the deltas are still
                    // cleared.
                    switch (options[scrollOffset]) {
                        case 7:
                            craftItem();
                            actionState = 0;
                            scrollOffset = 0;
                            clearFlags();
                            break;
                        case 8:
                            descScroll = 0;
                            actionState = 2;
                            scrollOffset = 0;
                            clearFlags();
                            break;
                    }
                    critChange = 0; dodgeChange = 0; resistChange = 0;
                    defenseChange = 0; pierceChange = 0; blockChange = 0;
                    attackChange = 0; mpChange = 0; hpChange = 0; luckChange = 0;
                }
                screen.resetKeys();
                break;
        }
        // Reached by any key except the exit path; activeMenu is set to 3 and bit 1 of redrawMask
        // requests a repaint.
        activeMenu = 3;
        host.redrawMask |= 1;
    }

    /** Get item name. */
    private String ingredientName(int kind, int itemId) {
        String[] nameBuf = {""};
        // The kind thresholds pick the table: 16 and up uses dataSet2, 9 to 15 uses dataSet1,
        // below 9 uses dataSet0. The id is used as given, and the text before '/' is the name.
        if (kind >= 16) {
            GameScreen2.readPacked(screen.dataSet2, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
        } else if (kind >= 9) {
            GameScreen2.readPacked(screen.dataSet1, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
        } else {
            GameScreen2.readPacked(screen.dataSet0, itemId, 0, 0, nameBuf, false);
            nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
        }
        return nameBuf[0];
    }

    /** Get item description (name + prefix). */
    private String itemName(int index, boolean excellent) {
        String[] nameBuf = {""};
        // On the slot row the index is ignored and a fixed label is chosen by cursorX; a cursorX
        // outside 0 to 8 gives an empty string.
        if (subMode == 0) {
            // Equipped slot item
            String slotName = "";
            switch (cursorX) {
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
        } else if (subMode == 1 && menuItems != null && index < menuItems.length) {
            // Grid rows use the same kind thresholds as ingredientName, but for kind 16 and up the
            // row's id is first reduced by materialOffset. An index at or past menuItems.length,
            // such as a padding cell, returns the empty string.
            if (menuItems[index][3] >= 16)
            {
                GameScreen2.readPacked(screen.dataSet2, menuItems[index][0] - host.hero.materialOffset, 0, 0, nameBuf, false);
                nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
            }
            else if (menuItems[index][3] >= 9)
            {
                GameScreen2.readPacked(screen.dataSet1, menuItems[index][0], 0, 0, nameBuf, false);
                nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
            }
            else
            {
                GameScreen2.readPacked(screen.dataSet0, menuItems[index][0], 0, 0, nameBuf, false);
                nameBuf[0] = GameScreen2.split(nameBuf[0], '/')[0];
                // The excellent prefix is added only to kinds below 9.
                if (excellent) nameBuf[0] = new StringBuffer("\u5353\u8d8a\u7684").append(nameBuf[0]).toString();
            }
        }
        return nameBuf[0];
    }

    /** Get item subtitle/description. */
    private String itemSubtitle(int index) {
        String[] descBuf = {""};
        // Only grid rows have a subtitle: the text after '/' in the same record itemName reads.
        // The slot row and padding cells give an empty string.
        if (subMode != 0 && subMode == 1 && menuItems != null && index < menuItems.length) {
            if (menuItems[index][3] >= 16)
            {
                GameScreen2.readPacked(screen.dataSet2, menuItems[index][0] - host.hero.materialOffset, 0, 0, descBuf, false);
                descBuf[0] = GameScreen2.split(descBuf[0], '/')[1];
            }
            else if (menuItems[index][3] >= 9)
            {
                GameScreen2.readPacked(screen.dataSet1, menuItems[index][0], 0, 0, descBuf, false);
                descBuf[0] = GameScreen2.split(descBuf[0], '/')[1];
            }
            else
            {
                GameScreen2.readPacked(screen.dataSet0, menuItems[index][0], 0, 0, descBuf, false);
                descBuf[0] = GameScreen2.split(descBuf[0], '/')[1];
            }
        }
        return descBuf[0];
    }

    /** Crafts the selected item from the materials its recipe requires. */
    private void craftItem() {
        // Stock of this item already at 99
        if (menuItems[cursorY][3] > 8
            && host.hero.itemStock[menuItems[cursorY][0]][2] >= 99) {
            // Rows with kind above 8 are refused once itemStock[id][2] reaches 99, showing
            // strings[40] before anything is checked or consumed.
            DialogPanel.getInstance(host).show(host.strings[40], null, 2);
            return;
        }
        // Build recipe requirements
        short[][] sbReq = readRecipe(shopIndexes[cursorY]);
        boolean canCraft = true;
        // Verify materials
        for (int li = 0; li < 3; ++li) {
            // The check covers all three recipe rows by source flag: 1 uses countItem(id, true,
            // true), 2 shifts the id by materialOffset, 3 uses countItem(id, false, false). Any
            // other flag, such as 0, does not block crafting.
            if (sbReq[li][0] == 1) {
                if (host.countItem(sbReq[li][1], true, true) < sbReq[li][2])
                    canCraft = false;
            } else if (sbReq[li][0] == 2) {
                if (host.countItem(sbReq[li][1] + host.hero.materialOffset, false, false) < sbReq[li][2])
                    canCraft = false;
            } else if (sbReq[li][0] == 3) {
                if (host.countItem(sbReq[li][1], false, false) < sbReq[li][2])
                    canCraft = false;
            }
        }
        if (!canCraft) {
            DialogPanel.getInstance(host).show(host.strings[87], null, 2);
            // When materials are short, strings[87] is shown. If screen.debugMode is set and
            // host.charge(9) returns true, the item is still added without consuming anything, and
            // a kind-1 row first gets the excellent flag [9] = 1.
            if (screen.debugMode && host.charge(9)) {
                boolean success = false;
                if (menuItems[cursorY][3] == 1) {
                    success = true;
                    menuItems[cursorY][9] = 1;
                }
                addItem(menuItems[cursorY], 1);
                loadEntries(3, cursorX);
                host.statCrafts++;
                host.achieve(21, true);
                // itemName reads menuItems after loadEntries has rebuilt the list, so the name
                // comes from the row now at cursorY.
                DialogPanel.getInstance(host).show(new StringBuffer().append(host.strings[88]).append("\u83b7\u5f97").append(itemName(cursorY, success)).append("X1").toString(), null, 2);
            }
            return;
        }

        // Chance for the excellent variant depends on the item's rarity
        int quality = 0;
        // Quality uses the same column 13 as the name colour and is read only for kinds below 9;
        // any other kind keeps quality 0 and so a chance of 0.
        if (menuItems[cursorY][3] < 9)
            quality = GameScreen2.readPacked(screen.dataSet0, menuItems[cursorY][0], 13, 0, null, false);
        int excellentChance = 0;
        // Quality 1 to 3 gives 60, 4 gives 10, 5 gives 5 and 6 gives 1; the value is used as
        // host.random(100) < excellentChance.
        switch (quality) {
            case 1: excellentChance = 60; break;
            case 2: excellentChance = 60; break;
            case 3: excellentChance = 60; break;
            case 4: excellentChance = 10; break;
            case 5: excellentChance = 5; break;
            case 6: excellentChance = 1; break;
        }

        boolean inBag = false, equipped = false;
        boolean excellent = false;

        // Is the base item in the bag or equipped?
        for (int i = 0; i < host.hero.itemList.size(); ++i) {
            // inBag and equipped look only for the first recipe row, and only when its flag is 1.
            // The bag compares entry[0]; slots 0 to 7 compare itemTable[slot][0] - 1, because
            // slots store the id plus 1. Slot 8 is not searched.
            short[] entry = (short[]) host.hero.itemList.elementAt(i);
            if (sbReq[0][0] == 1 && sbReq[0][1] == entry[0]) {
                inBag = true;
                break;
            }
        }
        for (int slot = 0; slot < 8; ++slot) {
            if (sbReq[0][0] == 1 && sbReq[0][1] == host.hero.itemTable[slot][0] - 1) {
                equipped = true;
                break;
            }
        }

        // Consume materials
        for (int req = 0; req < 3; ++req) {
            if (sbReq[req][0] == 1) {
                if (req == 0 && sbReq[req][3] < 9) {
                    // A bag copy takes priority over an equipped one: the first matching bag entry
                    // is removed with its own stored fields passed through and the needed count
                    // negated.
                    if (inBag) {
                        short[] entry = null;
                        for (int i = 0; i < host.hero.itemList.size(); ++i) {
                            entry = (short[]) host.hero.itemList.elementAt(i);
                            if (sbReq[0][0] == 1 && sbReq[0][1] == entry[0]) {
                                removeItem(sbReq[req][1], sbReq[req][3], -sbReq[req][2], entry[1],
                                    entry[5], entry[6], entry[7], entry[4], entry[8], entry[9]);
                                break;
                            }
                        }
                    } else if (equipped) {
                        for (int slot = 0; slot < 8; ++slot) {
                            if (sbReq[0][1] == host.hero.itemTable[slot][0] - 1) {
                                // For an equipped base, the old item's bonuses are removed first
                                // (-1), the slot is rewritten, and applyBonuses(+1) runs for the
                                // new id afterwards, so the hero's stats never hold both items at
                                // once.
                                applyBonuses(host.hero.itemTable[slot][0] - 1, -1);
                                // When the slot's [3] is 1, switchItem(0, …) is given column 15 of
                                // the crafted item's dataSet0 record.
                                if (host.hero.itemTable[slot][3] == 1)
                                    screen.switchItem(0,
                                        GameScreen2.readPacked(host.screen.dataSet0, menuItems[cursorY][0], 15, 0, null, false));

                                // applyItemChange targets slot 0 for kind 1 and slot kind - 1
                                // otherwise, passing that slot's current table row.
                                if (menuItems[cursorY][3] == 1)
                                    applyItemChange(host.hero.itemTable[0], 1, 0, true);
                                else applyItemChange(host.hero.itemTable[menuItems[cursorY][3] - 1], 1, menuItems[cursorY][3] - 1, true);

                                // Put the crafted item into the slot
                                host.hero.itemTable[slot][0] = (short)(menuItems[cursorY][0] + 1);
                                // The slot is rewritten with the crafted id plus 1, [1] = 0, [2] =
                                // 1, and the row's kind and icon, with fields [4] to [8] cleared;
                                // stats[slot + 15] mirrors the new id plus 1.
                                host.hero.itemTable[slot][1] = 0;
                                host.hero.itemTable[slot][2] = 1;
                                host.hero.itemTable[slot][3] = menuItems[cursorY][3];
                                host.hero.itemTable[slot][4] = 0;
                                host.hero.itemTable[slot][5] = 0;
                                host.hero.itemTable[slot][6] = 0;
                                host.hero.itemTable[slot][7] = 0;
                                host.hero.itemTable[slot][8] = 0;
                                host.hero.itemTable[slot][10] = menuItems[cursorY][10];
                                host.hero.stats[slot + 15] = host.hero.itemTable[slot][0];

                                // Excellent roll for the first slot
                                if (slot == 0 && host.random(100) < excellentChance) {
                                    // Only slot 0 rolls for excellent in this path. A hit sets [9]
                                    // = 1, adds a tenth of column 6 to stats[23] (column 6 = 85
                                    // adds 8), and reads column 8 as a bit mask.
                                    excellent = true;
                                    host.hero.itemTable[slot][9] = 1;
                                    host.hero.stats[23] += GameScreen2.readPacked(screen.dataSet0, host.hero.itemTable[slot][0] - 1, 6, 0, null, false) / 10;
                                    short statusMask = (short) GameScreen2.readPacked(screen.dataSet0, host.hero.itemTable[slot][0] - 1, 8, 0, null, false);
                                    // A negative mask is raised by 256, so -128 becomes 128. Each
                                    // set bit i among the low eight adds 5 to statusTimers[i]; a
                                    // mask of 5 raises timers 0 and 2.
                                    if (statusMask < 0) statusMask += 256;
                                    if (statusMask > 0)
                                        for (int bit = 0; bit < 8; ++bit)
                                            if ((statusMask >> bit & 1) == 1)
                                                host.hero.statusTimers[bit] += 5;
                                } else {
                                    host.hero.itemTable[slot][9] = 0;
                                }
                                applyBonuses(host.hero.itemTable[slot][0] - 1, 1);
                                // Flag updates based on equip itemId
                                if (menuItems[cursorY][0] == 13) host.achieve(18, true);
                                // Specific crafted ids raise achievements or set keyItems entries,
                                // and achievement 19 follows any craft into a slot. The break
                                // stops after the first matching slot.
                                if (menuItems[cursorY][0] == 14) host.achieve(13, true);
                                if (menuItems[cursorY][0] == 36) host.achieve(14, true);
                                if (menuItems[cursorY][0] == 149) host.keyItems[0] = 1;
                                if (menuItems[cursorY][0] == 150) host.keyItems[1] = 1;
                                if (menuItems[cursorY][0] == 151) host.keyItems[2] = 1;
                                if (menuItems[cursorY][0] == 152) host.keyItems[3] = 1;
                                host.achieve(19, true);
                                break;
                            }
                        }
                    }
                }
            } else if (sbReq[req][0] == 2) {
                // Source-2 rows are removed with the id shifted by materialOffset and source-3
                // rows with the id as stored, each with a negated count and zeroed extra fields.
                removeItem(sbReq[req][1] + host.hero.materialOffset, sbReq[req][3], -sbReq[req][2], 0, 0, 0, 0, 0, 0, 0);
            } else if (sbReq[req][0] == 3) {
                removeItem(sbReq[req][1], sbReq[req][3], -sbReq[req][2], 0, 0, 0, 0, 0, 0, 0);
            }
        }

        // Unless it went straight into an equipment slot, the result goes to the bag
        if (inBag || !equipped) {
            if (menuItems[cursorY][3] == 1 && host.random(100) < excellentChance) {
                excellent = true;
                menuItems[cursorY][9] = 1;
            }
            addItem(menuItems[cursorY], 1);
        }

        // Refresh the list
        loadEntries(3, cursorX);
        // After the list reload, the craft counter and achievement 21 are updated. The result
        // dialog is built from strings[88], a fixed string, the name read after the reload and
        // "X1".
        host.statCrafts++;
        host.achieve(21, true);
        DialogPanel.getInstance(host).show(new StringBuffer().append(host.strings[88]).append("\u83b7\u5f97").append(itemName(cursorY, excellent)).append("X1").toString(), null, 2);
    }

}
