/*
 * Character stats menu page. paint lays out the hero's values, two capped gauges, derived combat
 * figures and a scrolling description of the selected attribute, using anchor slots from
 * screen.menuLayouts. handleKey moves between the tab level (menuCategory 0) and the attribute
 * list (menuCategory 1). In the list, scrollOffset 0 to 3 picks one of four attributes; confirm
 * spends a free point on it and records it in spentPoints, which the '0' key later uses to refund
 * everything. scrollX and scrollTimer drive the description's auto-scroll and are reset whenever
 * the level or selection changes.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends ItemMenu {
	/**
	 * Holds the attribute descriptions from screen.texts[17], one per newline-separated entry.
	 * paint indexes it with scrollOffset, so it needs at least four entries.
	 */
	private String[] lines;
	/**
	 * Starts as one empty line so the length checks in paint work before the first wrap.
	 */
	private String[] wrappedLines = {""};
	/**
	 * Number of pixels the wrapped description is shifted upward; it grows during auto-scroll and
	 * returns to 0 after the last pair of lines.
	 */
	private short scrollX = 0;
	/**
	 * Counts up by 7 on each list-mode paint and decides when scrollX advances.
	 */
	private short scrollTimer = 0;
	public StatsScreen(GameContext game){
		super(game);
		screen = game.screen;
		lines = GameScreen2.split(screen.texts[17], '\n');
	}

	final void paint(Graphics g) {
		short left;
		short top;
		int i0;
		short p4;
		short anchorY;
		short anchorX;
		int i1;
		drawMenuFrame(g, activeMenu, 0);
		// Slot 2 gives the top-left of the upper window. Width is screenWidth minus twice left, so
		// both side margins match (240 - 2*10 = 220), and the height reaches down to slot 3's y.
		left = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2)[0];
		top = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 2)[1];
		i0 = 16771517; 
		screen.drawWindow(g,
				left, top, GameScreen2.screenWidth - (left << 1), screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
						GameScreen2.screenHeight / 2, activeMenu, 3)[1] - top, i0, 24, 24, 1, 8, 3);
		// The second window uses slots 4 and 5 in the same way.
		left = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 4)[0];
		top = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 4)[1];
		i0 = 16771517; 
		screen.drawWindow(g,
				left, top, GameScreen2.screenWidth - (left << 1), screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
						GameScreen2.screenHeight / 2, activeMenu, 5)[1] - top, i0, 24, 24, 1, 8, 3);
		// p4 keeps slot 6's x after this row. It is reused for the list-mode marker beside slot
		// 14's row, and later overwritten by the cursor wobble.
		p4 = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 6)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 6)[1];
		screen.drawTileVector(g, screen.iconSheet, p4 + 5, anchorY, 16, 0, null);
		drawLabel(g, 37 + p4, anchorY + 2, (new StringBuffer())
				.append(host.hero.stats[25]).toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 7)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 7)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX + 5, anchorY, 16, 2, null);
		// The bar fill is 35 * min(current, max) / max pixels, so an overfull value never runs
		// past the 36-pixel frame; 50 of 100 fills 17.
		i0 = (35 * Math.min(host.hero.hp[0], host.hero.hp[1])) / host.hero.hp[1];
		g.setColor(204, 204, 204);
		g.drawRect(anchorX + 17, anchorY + 2, 36, 4);
		g.setColor(255, 0, 0);
		g.fillRect(anchorX + 18, anchorY + 3, i0, 3);
		// The current value is clamped to the maximum only after the bar is drawn, so the printed
		// pair never shows current above max.
		if (host.hero.hp[0] > host.hero.hp[1]) {
			host.hero.hp[0] = host.hero.hp[1];
		}
		drawLabel(g, anchorX + 55, anchorY + 2, (new StringBuffer()).append(host.hero.hp[0]).append("/")
				.append(host.hero.hp[1]).toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 8)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 8)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX + 5, anchorY, 16, 3, null);
		// This is the same 35-pixel gauge for stats[4] against stats[6], drawn in blue and then
		// clamped the same way.
		i1 = (35 * Math.min(host.hero.stats[4], host.hero.stats[6])) / host.hero.stats[6];
		g.setColor(204, 204, 204);
		g.drawRect(anchorX + 17, anchorY + 2, 36, 4);
		g.setColor(0, 0, 255);
		g.fillRect(anchorX + 18, anchorY + 3, i1, 3);
		if (host.hero.stats[4] > host.hero.stats[6]) {
			host.hero.stats[4] = host.hero.stats[6];
		}
		drawLabel(g, anchorX + 55, anchorY + 2, (new StringBuffer()).append(host.hero.stats[4])
				.append("/").append(host.hero.stats[6]).toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 9)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 9)[1];
		// The progress percent is truncated by integer division: expProgress 30 of 120 shows 25%.
		screen.drawTileVector(g, screen.iconSheet, anchorX + 5, anchorY, 16, 1, null);
		drawLabel(g, anchorX + 37, anchorY + 2, (new StringBuffer())
				.append(((host.hero.expProgress[0] * 100) / host.hero.expProgress[1])).append("%").toString(),
				14, true);
		screen.drawTileVector(g, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 13, -1, null);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 10)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 10)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 4, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.stats[7]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 11)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 11)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 5, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.stats[8]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 12)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
				GameScreen2.screenHeight / 2, activeMenu, 12)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 6, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.stats[9]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 13)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 13)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 7, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.stats[24]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 14)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 14)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 19, null);
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 20, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.statPoints).toString(),
				14, true);
		// In list mode, two overlaid frames mark the free-points row at slot 6's x, which p4 still
		// holds.
		if (menuCategory == 1) {
			screen.drawTileVector(g, screen.iconSheet, 5 + p4, anchorY, 16, 22, null);
			screen.drawTileVector(g, screen.iconSheet, 5 + p4, anchorY, 16, 23, null);
		}
		// Slots 15 to 18 hold the four buttons that scrollOffset 0 to 3 selects. Frame 13 is drawn
		// while free points remain, and frame 14 otherwise.
		for (int i = 0; i < 4; i++) {
			anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 15 + i)[0];
			anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 15 + i)[1];
			if (host.hero.statPoints > 0) {
				screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 13, null);
			}else{
				screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 14, null);
			}
		}
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 19)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 19)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 8, null);
		// Shows stats[23] plus twice stats[7]. With the partner out it adds (partner stats[10] + 2
		// * partner stats[7]) * skillLevels[15][1] / 10; for example 10 + 2*5 = 20, plus (8 + 6) *
		// 5 / 10 = 7, shows 27.
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(
				host.hero.stats[23] + (host.hero.stats[7] << 1) + (host.hero.partnerOut ? ((host.partner.stats[10] + (host.partner.stats[7] << 1))
						* host.hero.skillLevels[15][1]) / 10 : 0)).toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 20)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 20)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 9, null);
		// The hero part is (stats[12] + stats[8] + stats[9]) * (100 + 5 per skillLevels[10][1] + 5
		// if hasted) / 100, so 40 * 115 / 100 = 46. With the partner out, the partner's same
		// three-stat sum times skillLevels[15][1] / 10 is added without that scaling.
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer())
				.append(host.hero.partnerOut ? ((host.partner.stats[12] + host.partner.stats[8] + host.partner.stats[9])
						* host.hero.skillLevels[15][1]) / 10
						+ (host.hero.stats[12] + host.hero.stats[8] + host.hero.stats[9]) * (100 + (5 * host.hero.skillLevels[10][1]) + (host.hero.hasted? 5 : 0)) / 100
						: (host.hero.stats[12] + host.hero.stats[8] + host.hero.stats[9]) * (100 + (5 * host.hero.skillLevels[10][1]) + (host.hero.hasted? 5 : 0)) / 100)
				.toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 21)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 21)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 2, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.hp[1]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 22)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 22)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 3, null);
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer()).append(host.hero.stats[6]).toString(),
				14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 23)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 23)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 10, null);
		// i1 takes a value read by readPacked for row itemTable[0][4] + enchantRowBase - 1 only
		// when the slot entry is positive and the read value is positive; otherwise it stays 0.
		// The same pattern repeats below with other read indices.
		i1 = 0;
		if(host.hero.itemTable[0][4]>0 && 
			GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 6, 0, null, false)>0){
			i1 = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 6, 0, null, false);
		}
		// These are integer divisions: stats[8] adds one per 28 and stats[24] one per 14, so 56
		// and 28 add 2 each. The partner's own sum is scaled by skillLevels[15][1] / 10.
		drawLabel(g, 25 + anchorX, anchorY + 2, (new StringBuffer())
				.append(host.hero.baseCrit + (host.hero.stats[8] / 28) + ((host.hero.stats[24]) / 14) 
				+ host.hero.statusTimers[0] + i1
				+ host.hero.skillLevels[9][1] + (host.hero.partnerOut ? (host.partner.baseCrit + (host.partner.stats[8] / 28)
						+ ((host.partner.stats[24]) / 14) + host.partner.statusTimers[0])* host.hero.skillLevels[15][1] / 10 : 0))
				.append("%")
				.toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 24)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 24)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 16, null);
		// This row always shows 85%.
		drawLabel(g, 25 + anchorX, anchorY + 2, new StringBuffer().append((90 - 5)).append("%").toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 25)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 25)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 11, null);
		i1 = 0;
		if(host.hero.itemTable[0][4]>0 && 
				GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 9, 0, null, false)>0){
			i1 = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 9, 0, null, false);
		}
		// Adds stats[8] / 28 to the timer value and the item value.
		drawLabel(g, 25 + anchorX, anchorY + 2,
				new StringBuffer().append(host.hero.statusTimers[1] + i1 + (host.hero.stats[8] / 28)).append("%").toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 26)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 26)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 24, null);
		i1 = 0;
		if(host.hero.itemTable[0][4]>0 && 
				GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 8, 0, null, false)>0){
			i1 = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 8, 0, null, false);
		}
		drawLabel(g, 25 + anchorX, anchorY + 2,
				new StringBuffer().append(host.hero.statusTimers[5] + i1).append("%").toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 27)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 27)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 15, null);
		i1 = 0;
		if(host.hero.itemTable[0][4]>0 && 
				GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 7, 0, null, false)>0){
			i1 = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 7, 0, null, false);
		}
		drawLabel(g, 25 + anchorX, anchorY + 2,
				new StringBuffer().append(host.hero.statusTimers[4] + i1).append("%").toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 28)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 28)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 17, null);
		drawLabel(g, 25 + anchorX, anchorY + 2,
				new StringBuffer().append(host.hero.statusTimers[2]).append("%").toString(), 14, true);
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 29)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 29)[1];
		screen.drawTileVector(g, screen.iconSheet, anchorX, anchorY, 16, 18, null);
		
		i1 = 0;
		if(host.hero.itemTable[0][4]>0 && 
				GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 5, 0, null, false)>0){
			i1 = GameScreen2.readPacked(host.screen.dataSet1, host.hero.itemTable[0][4] + host.hero.enchantRowBase - 1, 5, 0, null, false);
		}
		// Adds skillLevels[12][1] on top of the timer value and the item value.
		drawLabel(g, 25 + anchorX, anchorY + 2, new StringBuffer().append(host.hero.statusTimers[3] + host.hero.skillLevels[12][1] + i1).append("%").toString(), 14, true);
		// The cursor sits on button slot 15 + scrollOffset; a slot reporting -1 in either
		// coordinate hides it.
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 15 + scrollOffset)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 15 + scrollOffset)[1];
		// 选中属性的光标，随帧数偏移
		if (anchorX != -1 && anchorY != -1 && menuCategory == 1) {
			// The wobble offset cycles 1, 2, 3, changing every two ticks: ticks 0-1 give 1, ticks
			// 2-3 give 2, ticks 4-5 give 3, and tick 6 gives 1 again.
			p4 = (short) (host.frameTicks[0] / 2 % 3 + 1);
			screen.drawTileVector(g, screen.iconSheet, p4 + anchorX, anchorY + p4, 5, 2, null);
		}
		
		anchorX = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 31)[0];
		anchorY = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 31)[1];		
		short right = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 32)[0];
		short bottom = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 32)[1];
		i0 = 16771517; 
		screen.drawWindow(g,
				anchorX, anchorY, right-anchorX, bottom- anchorY, i0, 24, 24, 1, 9, 3);
		// Limits drawing to the box interior so the shifted description lines stay inside it.
		g.setClip(anchorX+2, anchorY+2, (right - anchorX)-4, (bottom- anchorY)-2);
		if (menuCategory == 1) {
			// The description is rewrapped on every frame to the box width less 10 pixels.
			wrappedLines = screen.wrapText(lines[scrollOffset], right-anchorX-10, 
					false, 0, true);
			i0 = bottom-anchorY;
			// The starting y centres a two-line block in the box, and scrollX moves every line up.
			// The loop stops at the last wrapped line or at the box height count, whichever comes
			// first.
			int y = anchorY + ((bottom-anchorY) - (screen.lineHeight<<1)) / 2 + 2;
			for (i1 = 0; i1 < i0; i1++) {
				if (i1 >= wrappedLines.length) break;
				GameScreen2.drawTextShadow(wrappedLines[i1], GameScreen2.screenWidth / 2 - (right-anchorX) / 2 + 5 + 1, y - scrollX,
									g, 0xcccccc, 0, 20);
				y += screen.lineHeight;
			}			
			// Auto-scroll runs only with more than two lines and actionState 0. With lineHeight
			// 16, the timer holds at 7 and 14, scrollX rises 16 times from 21 to 126 (one line),
			// and 133 exceeds 128 and restarts the hold. So the text advances one line and then
			// pauses.
			if(wrappedLines.length>2 && actionState==0){				
				scrollTimer += 7;
				if(scrollTimer > screen.lineHeight){
					if(scrollTimer <= (screen.lineHeight<<3)){
						scrollX++;
					}else{
						scrollTimer = 0;
					}
				}
				// Once scrollX passes (length - 2) * lineHeight, the last pair of lines has been
				// shown, so both counters reset and the text returns to the top.
				if(scrollX > (wrappedLines.length-2) * screen.lineHeight){
					scrollTimer = 0;
					scrollX = 0;
				}
			}		
		}
		
		// The arrow x mirrors slot 1's x from the right edge, less 5: screenWidth 240 and x 20
		// give 215.
		drawPageArrows(g, GameScreen2.screenWidth - (screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1)[0]) - 5, 
				screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, activeMenu, 1)[1], 3);
		// Cleared after painting; handleKey sets bit 1 of this same mask after each handled key.
		host.redrawMask = 0;	
	}	
	/**
	 * Handles one key at either level. Every path except leaving the menu ends by zeroing
	 * activeMenu and setting bit 1 of redrawMask.
	 */
	final void handleKey(int key) {
		switch (key) {
		default:
			break;

		case -6: // '\uFFFA'
		case -5: // '\uFFFB'
		case '5':
			// At the tab level, confirm only enters the list, with the scroll reset.
			if (menuCategory == 0){
				scrollX = 0;
				scrollTimer = 0;
				menuCategory = 1;
			}else{
				// Each point raises one attribute and is counted in spentPoints for a later
				// refund. Attributes 2 and 3 also raise hp[1] or stats[6] by 5 but leave the
				// current values unchanged. Nothing happens when no free points remain.
				if (host.hero.statPoints > 0) {
					switch (scrollOffset) {
					case 0:
						host.hero.stats[7]++;
						host.hero.spentPoints[0]++;
						host.hero.statPoints--;
						break;
	
					case 1:
						host.hero.stats[8]++;
						host.hero.spentPoints[1]++;
						host.hero.statPoints--;
						break;
	
					case 2:
						host.hero.stats[9]++;
						host.hero.spentPoints[2]++;
						host.hero.statPoints--;
						host.hero.hp[1] += 5;
						break;
	
					case 3:
						host.hero.stats[24]++;
						host.hero.spentPoints[3]++;
						host.hero.statPoints--;
						host.hero.stats[6] += 5;
						break;
					}
				}
			}
			screen.resetKeys();
			break;

		case -4: // '\uFFFC'
		case -3: // '\uFFFD'
		case -2: // '\uFFFE'
		case '2':
		case '4':
		case '6':
		case '8':
		case -1:
			if (menuCategory == 0) {
				// At the tab level, these four keys switch tabs and -2 or '8' enter the list; -1
				// and '2' reach only the shared reset here.
				if (key == -4 || key == -3 || key == '4' || key == '6') {
					switchTab(key, activeMenu);
				}
				if (key == -2 || key == '8') {
					scrollX = 0;
					scrollTimer = 0;
					menuCategory = 1;
				}
			} else {
				// In the list, each move clears the scroll so the new selection's description
				// starts at the top. moveCursor is given 4 entries.
				scrollX = 0;
				scrollTimer = 0;
				scrollOffset = (byte) GameScreen2.moveCursor(scrollOffset, 4,
						key, 2);
			}
			screen.resetKeys();
			break;

		case -7: // '\uFFF9'
			// Back from the list returns to the tab level with the cursor on the first attribute.
			// From the tab level it leaves the menu and returns early, which skips the activeMenu
			// and redraw updates at the end.
			if (menuCategory == 1) {
				scrollX = 0;
				scrollTimer = 0;
				menuCategory = 0;
				scrollOffset = 0;
				screen.resetKeys();
			}else{
				scrollX = 0;
				scrollTimer = 0;
				host.menuJump = false;
				resetMenu();
				return;
			}
			break;
		// The refund runs only in the list and only when host.charge(8) returns true; the second
		// if is the body of the first.
		case '0':
			// 收回所有已分配的属性点
			if (menuCategory != 0)
			if(host.charge(8)){
				int returnedPoints = 0;
				// Undoes every spent point, including the +5 bonuses. For spentPoints {2,0,1,3} it
				// lowers stats[7] by 2, stats[9] by 1, hp[1] by 5, stats[24] by 3 and stats[6] by
				// 15, then returns 6 to statPoints.
				for (int j = 0; j < host.hero.spentPoints.length; j++) {
					switch (j) {
					case 0:
						host.hero.stats[7] -= host.hero.spentPoints[j];
						break;
	
					case 1:
						host.hero.stats[8] -= host.hero.spentPoints[j];
						break;
	
					case 2:
						host.hero.stats[9] -= host.hero.spentPoints[j];
						host.hero.hp[1] -= 5 * host.hero.spentPoints[j];
						break;
	
					case 3:
						host.hero.stats[24] -= host.hero.spentPoints[j];
						host.hero.stats[6] -= 5 * host.hero.spentPoints[j];
						break;
					}
					returnedPoints += host.hero.spentPoints[j];
				}
				host.hero.statPoints += returnedPoints;
	
				// spentPoints is cleared afterwards, so an immediate second refund returns
				// nothing.
				for (int j = 0; j < host.hero.spentPoints.length; j++) {
					host.hero.spentPoints[j] = 0;
				}
				// A message dialog confirms the refund.
				DialogPanel.getInstance(host).show("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
			}
			screen.resetKeys();
			break;
		}
		activeMenu = 0;
		host.redrawMask |= 1;
	}	
}
