package game;

import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends ItemMenu {
	private String[] lines;
	private String[] wrappedLines = {""};
	private short scrollX = 0;
	private short scrollTimer = 0;
	public StatsScreen(GameContext ctx){
		super(ctx);
		view = ctx.view;
		lines = GameScreen2.split(view.texts[17], '\n');
	}

	final void drawStats(Graphics g) {
		short p0;
		short p1;
		int i0;
		short p4;
		short p5;
		short p6;
		int i1;
		drawSelectionIcon(g, lastSelected, 0);
		p0 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 2)[0];
		p1 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 2)[1];
		i0 = 16771517; 
		view.drawPanel(g,
				p0, p1, GameScreen2.screenWidth - (p0 << 1), view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2,
						GameScreen2.screenHeight / 2, lastSelected, 3)[1] - p1, i0, 24, 24, 1, 8, 3);
		p0 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 4)[0];
		p1 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 4)[1];
		i0 = 16771517; 
		view.drawPanel(g,
				p0, p1, GameScreen2.screenWidth - (p0 << 1), view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2,
						GameScreen2.screenHeight / 2, lastSelected, 5)[1] - p1, i0, 24, 24, 1, 8, 3);
		p4 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 6)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 6)[1];
		view.drawIcon(g, view.iconSheet, p4 + 5, p5, 16, 0, null);
		drawLabel(g, 37 + p4, p5 + 2, (new StringBuffer())
				.append(state.player.stats[25]).toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 7)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 7)[1];
		view.drawIcon(g, view.iconSheet, p6 + 5, p5, 16, 2, null);
		i0 = (35 * state.player.hp[0]) / state.player.hp[1];
		g.setColor(204, 204, 204);
		g.drawRect(p6 + 17, p5 + 2, 36, 4);
		g.setColor(255, 0, 0);
		g.fillRect(p6 + 18, p5 + 3, i0, 3);
		if (state.player.hp[0] > state.player.hp[1]) {
			state.player.hp[0] = state.player.hp[1];
		}
		drawLabel(g, p6 + 55, p5 + 2, (new StringBuffer()).append(state.player.hp[0]).append("/")
				.append(state.player.hp[1]).toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 8)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 8)[1];
		view.drawIcon(g, view.iconSheet, p6 + 5, p5, 16, 3, null);
		i1 = (35 * state.player.stats[4]) / state.player.stats[6];
		g.setColor(204, 204, 204);
		g.drawRect(p6 + 17, p5 + 2, 36, 4);
		g.setColor(0, 0, 255);
		g.fillRect(p6 + 18, p5 + 3, i1, 3);
		if (state.player.stats[4] > state.player.stats[6]) {
			state.player.stats[4] = state.player.stats[6];
		}
		drawLabel(g, p6 + 55, p5 + 2, (new StringBuffer()).append(state.player.stats[4])
				.append("/").append(state.player.stats[6]).toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 9)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 9)[1];
		view.drawIcon(g, view.iconSheet, p6 + 5, p5, 16, 1, null);
		drawLabel(g, p6 + 37, p5 + 2, (new StringBuffer())
				.append(((state.player.energy[0] * 100) / state.player.energy[1])).append("%").toString(),
				14, true);
		view.drawIcon(g, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 13, -1, null);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 10)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 10)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 4, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.stats[7]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 11)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 11)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 5, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.stats[8]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 12)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2,
				GameScreen2.screenHeight / 2, lastSelected, 12)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 6, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.stats[9]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 13)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 13)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 7, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.stats[24]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 14)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 14)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 19, null);
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 20, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.freePoints).toString(),
				14, true);
		if (menuMode == 1) {
			view.drawIcon(g, view.iconSheet, 5 + p4, p5, 16, 22, null);
			view.drawIcon(g, view.iconSheet, 5 + p4, p5, 16, 23, null);
		}
		for (int i = 0; i < 4; i++) {
			p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 15 + i)[0];
			p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 15 + i)[1];
			if (state.player.freePoints > 0) {
				view.drawIcon(g, view.iconSheet, p6, p5, 16, 13, null);
			}else{
				view.drawIcon(g, view.iconSheet, p6, p5, 16, 14, null);
			}
		}
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 19)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 19)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 8, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(
				state.player.stats[23] + (state.player.stats[7] << 1) + (state.player.hasted ? ((state.enemy.stats[10] + (state.enemy.stats[7] << 1))
						* state.player.skillLevels[15][1]) / 10 : 0)).toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 20)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 20)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 9, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer())
				.append(state.player.hasted ? ((state.enemy.stats[12] + state.enemy.stats[8] + state.enemy.stats[9])
						* state.player.skillLevels[15][1]) / 10
						+ (state.player.stats[12] + state.player.stats[8] + state.player.stats[9]) * (100 + (5 * state.player.skillLevels[10][1]) + (state.player.burning? 5 : 0)) / 100
						: (state.player.stats[12] + state.player.stats[8] + state.player.stats[9]) * (100 + (5 * state.player.skillLevels[10][1]) + (state.player.burning? 5 : 0)) / 100)
				.toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 21)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 21)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 2, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.hp[1]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 22)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 22)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 3, null);
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer()).append(state.player.stats[6]).toString(),
				14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 23)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 23)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 10, null);
		i1 = 0;
		if(state.player.items[0][4]>0 && 
			GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 6, 0, null, false)>0){
			i1 = GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 6, 0, null, false);
		}
		drawLabel(g, 25 + p6, p5 + 2, (new StringBuffer())
				.append(state.player.baseAttack + (state.player.stats[8] / 28) + ((state.player.stats[24]) / 14) 
				+ state.player.statusTimers[0] + i1
				+ state.player.skillLevels[9][1] + (state.player.hasted ? (state.enemy.baseAttack + (state.enemy.stats[8] / 28)
						+ ((state.enemy.stats[24]) / 14) + state.enemy.statusTimers[0])* state.player.skillLevels[15][1] / 10 : 0))
				.append("%")
				.toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 24)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 24)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 16, null);
		drawLabel(g, 25 + p6, p5 + 2, new StringBuffer().append((90 - 5)).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 25)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 25)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 11, null);
		i1 = 0;
		if(state.player.items[0][4]>0 && 
				GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 9, 0, null, false)>0){
			i1 = GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 9, 0, null, false);
		}
		drawLabel(g, 25 + p6, p5 + 2,
				new StringBuffer().append(state.player.statusTimers[1] + i1 + (state.player.stats[8] / 28)).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 26)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 26)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 24, null);
		i1 = 0;
		if(state.player.items[0][4]>0 && 
				GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 8, 0, null, false)>0){
			i1 = GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 8, 0, null, false);
		}
		drawLabel(g, 25 + p6, p5 + 2,
				new StringBuffer().append(state.player.statusTimers[5] + i1).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 27)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 27)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 15, null);
		i1 = 0;
		if(state.player.items[0][4]>0 && 
				GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 7, 0, null, false)>0){
			i1 = GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 7, 0, null, false);
		}
		drawLabel(g, 25 + p6, p5 + 2,
				new StringBuffer().append(state.player.statusTimers[4] + i1).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 28)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 28)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 17, null);
		drawLabel(g, 25 + p6, p5 + 2,
				new StringBuffer().append(state.player.statusTimers[2]).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 29)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 29)[1];
		view.drawIcon(g, view.iconSheet, p6, p5, 16, 18, null);
		
		i1 = 0;
		if(state.player.items[0][4]>0 && 
				GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 5, 0, null, false)>0){
			i1 = GameScreen2.bonusFor(state.view.itemTable, state.player.items[0][4] + state.player.offset - 1, 5, 0, null, false);
		}
		drawLabel(g, 25 + p6, p5 + 2, new StringBuffer().append(state.player.statusTimers[3] + state.player.skillLevels[12][1] + i1).append("%").toString(), 14, true);
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 15 + subPage)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 15 + subPage)[1];
		// 选中属性的光标，随帧数偏移
		if (p6 != -1 && p5 != -1 && menuMode == 1) {
			p4 = (short) (state.frames[0] / 2 % 3 + 1);
			view.drawIcon(g, view.iconSheet, p4 + p6, p5 + p4, 5, 2, null);
		}
		
		p6 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 31)[0];
		p5 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 31)[1];		
		short p7 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 32)[0];
		short p8 = view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 32)[1];
		i0 = 16771517; 
		view.drawPanel(g,
				p6, p5, p7-p6, p8- p5, i0, 24, 24, 1, 9, 3);
		g.setClip(p6+2, p5+2, (p7 - p6)-4, (p8- p5)-2);
		if (menuMode == 1) {
			wrappedLines = view.wrapText(lines[subPage], p7-p6-10, 
					false, 0, true);
			i0 = p8-p5;
			int y = p5 + ((p8-p5) - (view.lineHeight<<1)) / 2 + 2;
			for (i1 = 0; i1 < i0; i1++) {
				if (i1 >= wrappedLines.length) break;
				GameScreen2.drawTextShadow(wrappedLines[i1], GameScreen2.screenWidth / 2 - (p7-p6) / 2 + 5 + 1, y - scrollX,
									g, 0xcccccc, 0, 20);
				y += view.lineHeight;
			}			
			if(wrappedLines.length>2 && pendingKind==0){				
				scrollTimer += 7;
				if(scrollTimer > view.lineHeight){
					if(scrollTimer <= (view.lineHeight<<3)){
						scrollX++;
					}else{
						scrollTimer = 0;
					}
				}
				if(scrollX > (wrappedLines.length-2) * view.lineHeight){
					scrollTimer = 0;
					scrollX = 0;
				}
			}		
		}
		
		drawPageArrows(g, GameScreen2.screenWidth - (view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 1)[0]) - 5, 
				view.layoutRect(null, view.layout, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, lastSelected, 1)[1], 3);
		state.dirty = 0;	
	}	
	final void handleKey(int i) {
		switch (i) {
		default:
			break;

		case -6: // '\uFFFA'
		case -5: // '\uFFFB'
		case '5':
			if (menuMode == 0){
				scrollX = 0;
				scrollTimer = 0;
				menuMode = 1;
			}else{
				if (state.player.freePoints > 0) {
					switch (subPage) {
					case 0:
						state.player.stats[7]++;
						state.player.allocated[0]++;
						state.player.freePoints--;
						break;
	
					case 1:
						state.player.stats[8]++;
						state.player.allocated[1]++;
						state.player.freePoints--;
						break;
	
					case 2:
						state.player.stats[9]++;
						state.player.allocated[2]++;
						state.player.freePoints--;
						state.player.hp[1] += 5;
						break;
	
					case 3:
						state.player.stats[24]++;
						state.player.allocated[3]++;
						state.player.freePoints--;
						state.player.stats[6] += 5;
						break;
					}
				}
			}
			view.clearFlags();
			break;

		case -4: // '\uFFFC'
		case -3: // '\uFFFD'
		case -2: // '\uFFFE'
		case '2':
		case '4':
		case '6':
		case '8':
		case -1:
			if (menuMode == 0) {
				if (i == -4 || i == -3 || i == '4' || i == '6') {
					scrollTo(i, lastSelected);
				}
				if (i == -2 || i == '8') {
					scrollX = 0;
					scrollTimer = 0;
					menuMode = 1;
				}
			} else {
				scrollX = 0;
				scrollTimer = 0;
				subPage = (byte) GameScreen2.moveCursor(subPage, 4,
						i, 2);
			}
			view.clearFlags();
			break;

		case -7: // '\uFFF9'
			if (menuMode == 1) {
				scrollX = 0;
				scrollTimer = 0;
				menuMode = 0;
				subPage = 0;
				view.clearFlags();
			}else{
				scrollX = 0;
				scrollTimer = 0;
				state.running = false;
				resetMenu();
				return;
			}
			break;
		case '0':
			// 收回所有已分配的属性点
			if (menuMode != 0)
			if(state.canAfford(8)){
				int i0 = 0;
				for (int j = 0; j < state.player.allocated.length; j++) {
					switch (j) {
					case 0:
						state.player.stats[7] -= state.player.allocated[j];
						break;
	
					case 1:
						state.player.stats[8] -= state.player.allocated[j];
						break;
	
					case 2:
						state.player.stats[9] -= state.player.allocated[j];
						state.player.hp[1] -= 5 * state.player.allocated[j];
						break;
	
					case 3:
						state.player.stats[24] -= state.player.allocated[j];
						state.player.stats[6] -= 5 * state.player.allocated[j];
						break;
					}
					i0 += state.player.allocated[j];
				}
				state.player.freePoints += i0;
	
				for (int j = 0; j < state.player.allocated.length; j++) {
					state.player.allocated[j] = 0;
				}
				DialogPanel.getInstance(state).show("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
			}
			view.clearFlags();
			break;
		}
		lastSelected = 0;
		state.dirty |= 1;
	}	
}
