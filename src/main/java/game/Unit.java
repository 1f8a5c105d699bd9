/*
 * Shared state and per-frame behavior for every character on the map; the hero and partner
 * subclasses add their own logic. state, stats and hp are packed arrays indexed by position,
 * filled from the tag word by placeAt and from a data-table row by loadFromTable.
 * GameContext.update calls updateTurn each frame, which ticks timers, advances the animation,
 * emits attack effects from frame hit boxes, moves the unit, and resolves the end of the action.
 * The draw methods paint the sprite, overlays, damage numbers and the head marker. writeState and
 * readState serialize a unit in a fixed field order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 角色基类: 主角 (GameScreen), 精灵 (PlayerUnit), NPC 和怪物
public class Unit {

	static boolean playerDefeated = false;

	// 怪物技能动作 (29..51) 共用的动画行, 见 setAction
	private static final byte[] SKILL_ACTIONS = { 29, 32, 33, 35, 36, 38, 39, 41, 43, 44, 45, 46, 48, 49, 50, 51 };

	/**
	 * Shared context used for map coordinates, collision, rendering resources and battle effects.
	 */
	protected GameContext game;

	// state: [0,1] tile, [2,3] home tile, [6] frame, [7] animation, [8] script group, [9] facing,
	// [10] action, [11] animation direction, [13] tag, [22] speed, [23..40] AI, [41] last hit id, [43] hit spark ...
	protected byte[] state;
	// stats: [0,1] pixel, [4] MP, [6] max MP, [7] STR, [8] AGI, [9] VIT, [10,11] damage, [12] defence, [15..22] gear / drops,
	// [23] attack, [24] INT, [25] level
	protected short[] stats;
	protected int[] hp; // [0] HP, [1] max HP, [2] last damage
	protected short[] statusTimers; // [0..7] bonus %, [8..13] status timers
	protected byte[][] skillLevels; // [skill][1 level, 2 cooldown, 3 kind, 4 counter, 5 data]
	protected short[][] frames;
	/**
	 * Index into screen.frameSets. It is saved so frames can be attached again after loading. -1
	 * means none.
	 */
	protected short frameSetId = -1;
	/**
	 * Packed resource tag: bits 0..3 animation speed, 4..9 unit kind, 10..15 move speed, 16..23
	 * body width, 24..31 body height.
	 */
	protected int typeInfo;
	protected short[] hitBoxes;
	protected int animTick;
	/**
	 * Multiplier on state[75] for the current frame, read from frame metadata by loadHitBoxes mode
	 * 0.
	 */
	protected byte frameDelay = 1;
	protected boolean moved;
	protected boolean partnerOut; // 精灵附体
	protected boolean hasted; // 技能 10 开关
	protected Vector damagePopups;
	protected short invincibleTicks;
	protected short baseCrit;
	protected boolean visible = true;
	protected boolean flagged;
	/**
	 * Queue of {col,row} cells. While it is non-empty it takes priority in move(), except during
	 * knockback.
	 */
	protected Vector waypoints = new Vector();
	protected Vector skillQueue;
	/**
	 * One 18-byte row per AI skill parsed from data column 39. Empty by default.
	 */
	protected byte[][] aiSkills = new byte[0][18];
	protected short buffTimer, debuffTimer, trapTimer;
	protected boolean turnDone;
	protected boolean waiting;
	protected byte scriptMark;
	protected byte rage;
	protected byte knockbackDir;
	protected byte statusKind;
	protected short dataIndex;
	protected short expValue;
	protected byte hpBarTimer;
	protected byte sparkIndex;
	protected int bodyWidth, bodyHeight;
	protected short[] auraFrames;

	public Unit(GameContext game) {
		this.game = game;
	}

	/**
	 * Buffers for combat units are allocated only when full is true. Others keep hp null, which
	 * isDisabled treats as untargetable. state[27] and state[28] set to -1 mean no move target.
	 */
	final void allocateArrays(boolean full) {
		state = new byte[76];
		stats = new short[26];
		waypoints = new Vector();
		state[27] = state[28] = -1;
		if (full) {
			hp = new int[3];
			statusTimers = new short[14];
			skillLevels = new byte[40][6];
			damagePopups = new Vector();
			hitBoxes = new short[4];
			skillQueue = new Vector();
		}
	}

	/**
	 * Unpacks the tag. For example, tag 0x1810_0C03 gives width 16, height 24, animation speed 3
	 * and move speed 3. Speeds go into both the current slots (75, 22) and the base slots (31, 32)
	 * that endOfAction restores.
	 */
	final void placeAt(int x, int y, short[][] frameData, int tag, int action, short resource) {
		frames = frameData;
		typeInfo = tag;
		frameSetId = resource;
		stats[0] = (short) x;
		stats[1] = (short) y;
		bodyWidth = tag >> 16 & 0xFF;
		bodyHeight = tag >>> 24;
		state[31] = state[75] = (byte) (tag & 0xF);
		state[32] = state[22] = (byte) (tag >> 10 & 0x3F);
		state[10] = (byte) action;
		state[7] = 0;
		state[6] = 0;
	}

	/*
	 * 单位数据表 (table 0 = screen.dataSet6, table 1 = screen.dataSet7; 两表列相同, 一行一个单位).
	 * 主角 = 表 1 行 0, 精灵 = 表 1 行 1, 怪物/NPC = 其余行.
	 *  0 名字 (str)            1 等级                 2 最大 HP              3 最大 MP
	 *  4 力量 stats[7]          5 敏捷 stats[8]        6 体质 stats[9]        7 智力 stats[24]
	 *  8 攻击 stats[23]         9 最小伤害 stats[10]   10 最大伤害 stats[11]  11 防御 stats[12]
	 * 12 基础暴击% baseCrit     13 暴击加成% statusTimers[0]
	 * 14 移动类型 state[23] (3 速度不变, 4 不动)       15 主动性 state[24] (1 被动, 2 主动)
	 * 16 级别 state[25] (2 精英, 3 首领)               17 精英类型 state[26] (1/2)
	 * 18 初始 AI 模式 state[29] (0 巡逻, 1 守卫)       19 攻击等待 state[30]
	 * 20 动画速度 state[31]     21 移动速度 state[32] (像素/步)                22 视野 state[74] (格)
	 * 23..27 掉落 0..4 类型 state[49..53] (0 金钱, 1 装备 T0, 2 材料 T2, 3 道具 T1, 4 果实 T3, 9 无)
	 * 28..32 掉落 0..4 几率% state[14..18]             33..37 掉落 0..4 物品 id / 金钱 stats[15..19]
	 * 38 经验值 (杀死后主角获得)
	 * 39 AI 技能表 (str): 每条 18 个数用 ',' 分开, 条与条用 '/' 分开 (aiSkills, 空串 = 无):
	 *    类型 1..17, 距离, 条件, 几率%, 权重, 冷却, 参数 2..14 (-> state[61..73])
	 * 40 技能等级 (效果用 skillLevels[id][1] 的等级: 技能 31..36, 39)
	 * 41 升级: 每级加最大 HP    42 每级加最大 MP    43 每级属性点 (主角和精灵各得)
	 */
	final void loadFromTable(int table, int row, boolean keepHp) {
		// Numeric columns 1..38 and 40..43 are read into col. Column 0, the name, is not read, and
		// column 39 is read separately as a string.
		java.util.Vector v = table == 0 ? game.screen.dataSet6 : game.screen.dataSet7;
		int[] col = new int[44];
		for (int i = 1; i < 39; i++) {
			col[i] = GameScreen2.readPacked(v, row, i, 0, null, false);
		}
		for (int i = 40; i < 44; i++) {
			col[i] = GameScreen2.readPacked(v, row, i, 0, null, false);
		}
		dataIndex = (short) row;
		stats[25] = (short) col[1];
		stats[6] = (short) col[3];
		stats[7] = (short) col[4];
		stats[8] = (short) col[5];
		stats[9] = (short) col[6];
		stats[24] = (short) col[7];
		stats[23] = (short) col[8];
		stats[10] = (short) col[9];
		stats[11] = (short) col[10];
		stats[12] = (short) col[11];
		baseCrit = (short) col[12];
		for (int i = 0; i < 5; i++) {
			state[49 + i] = (byte) col[23 + i];
			state[14 + i] = (byte) col[28 + i];
			stats[15 + i] = (short) col[33 + i];
		}
		state[23] = (byte) col[14];
		state[24] = state[39] = (byte) col[15];
		state[25] = (byte) col[16];
		state[26] = (byte) col[17];
		state[29] = (byte) col[18];
		state[30] = (byte) col[19];
		state[31] = state[75] = (byte) col[20];
		state[32] = state[22] = (byte) col[21];
		state[74] = (byte) col[22];
		state[27] = state[28] = -1;
		state[38] = state[40] = 0;
		expValue = (short) col[38];
		if (hp != null) {
			hp[1] = col[2];
			// With keepHp, current HP survives unless it exceeds the new maximum. For example, HP
			// 80 with a new max of 60 becomes 60.
			if (!keepHp || hp[0] > hp[1]) {
				hp[0] = hp[1];
			}
			stats[4] = stats[6];
			statusTimers[0] = (short) col[13];
			for (int i = 31; i < 40; i++) {
				skillLevels[i][1] = (byte) col[40];
			}
			skillQueue.removeAllElements();
		}
		String[] text = { "" };
		GameScreen2.readPacked(v, row, 39, 0, text, false);
		// Entries split on '/' and values on ','. "1,2,3/4,5" gives two rows, with unfilled bytes
		// staying 0 and values past 18 ignored. A non-numeric value throws NumberFormatException.
		String[] rows = text[0] == null || text[0].length() == 0 ? new String[0] : GameScreen2.split(text[0], '/');
		aiSkills = new byte[rows.length][18];
		for (int i = 0; i < rows.length; i++) {
			String[] values = GameScreen2.split(rows[i], ',');
			for (int j = 0; j < values.length && j < 18; j++) {
				aiSkills[i][j] = (byte) Integer.parseInt(values[j].trim());
			}
		}
	}

	/**
	 * Every action change restarts the animation at frame 0 and clears turnDone.
	 */
	final void setAction(int dir, int animDir, int action) {
		state[9] = (byte) dir;
		state[11] = (byte) animDir;
		state[10] = (byte) action;
		state[6] = 0;
		animTick = 0;
		turnDone = false;
		int row = action;
		if (action >= 29) {
			for (int i = 0; i < SKILL_ACTIONS.length; i++) {
				if (SKILL_ACTIONS[i] == action) {
					// Skill actions share the animation rows after 12. The first five map to rows
					// 13..17 and the rest skip row 18, which action 18 uses. For example, action
					// 32 (index 1) uses row 14 and action 38 (index 5) uses row 19.
					row = i < 5 ? 13 + i : 14 + i;
				}
			}
		}
		// 动画编号 = 动作行 * 4 + 方向; 没有该动画时用同方向的站立动画
		int anim = (row << 2) + (animDir & 3);
		if (frames != null && (anim >= frames.length || frames[anim] == null || frames[anim].length == 0)) {
			anim = animDir & 3;
		}
		state[7] = (byte) anim;
		if (frames != null && anim < frames.length) {
			loadHitBoxes(anim, 0, 0);
		}
	}

	// 从 (cx,cy) 沿 (x0,y0)->(x1,y1) 方向走 step 像素
	static short[] interpolate(int x0, int y0, int x1, int y1, int cx, int cy, int step) {
		// Integer step along the direction. For example, from (0,0) toward (6,8) with step 3, len
		// is 10 and the offset is (18/10, 24/10) = (1,2). Equal points return the current
		// position.
		int dx = x1 - x0;
		int dy = y1 - y0;
		int len = (int) Math.sqrt(dx * dx + dy * dy);
		if (len == 0) {
			return new short[] { (short) cx, (short) cy };
		}
		return new short[] { (short) (cx + dx * step / len), (short) (cy + dy * step / len) };
	}

	// out[0] 四方向 (0 下, 1 右, 2 上, 3 左), out[1] 水平方向, out[2] 垂直方向, out[3] 斜向 1/0, out[4] 动画朝向
	final void chooseDirection(byte[] out, int x, int y) {
		// The larger axis wins, and a tie picks the vertical one. For example, dx=5, dy=-5 gives
		// out[0]=2 (up) and out[3]=1. dx = 0 counts as right.
		int dx = x - stats[0];
		int dy = y - stats[1];
		out[1] = (byte) (dx >= 0 ? 1 : 3);
		out[2] = (byte) (dy >= 0 ? 0 : 2);
		out[0] = Math.abs(dx) > Math.abs(dy) ? out[1] : out[2];
		out[3] = (byte) (Math.abs(dx) > 0 && Math.abs(dy) > 0 ? 1 : 0);
		out[4] = out[0];
	}

	// 身体矩形与 box {x0,y0,x1,y1} 相交
	final boolean inRange(short[] box) {
		// The body box is bodyWidth wide and centered on stats[0], with its bottom edge at
		// stats[1]. Edges that only touch do not count.
		int left = stats[0] - bodyWidth / 2;
		int top = stats[1] - bodyHeight;
		return left < box[2] && left + bodyWidth > box[0] && top < box[3] && stats[1] > box[1];
	}

	// 不能作为攻击目标: 没有图像, 已移除, 隐藏, 非战斗单位 (无 HP), 精灵或已倒下
	final boolean isDisabled(boolean checkHp) {
		// Action 5 is dying.
		if (frames == null || state[7] < 0 || !visible || hp == null || state[10] == 5 || this == game.partner) {
			return true;
		}
		return checkHp && hp[0] <= 0;
	}

	// 本单位的脚本里有 kind 类事件 (7 对话, 4 碰撞)
	final boolean hasTrigger(int kind) {
		// Each script word holds its event kind in bits 28..31 and a required group state in bits
		// 24..27. 0 matches any state, so a word matches only if the group's current state equals
		// its condition or the condition is 0.
		if (game.scripts == null || state[8] < 0 || state[8] >= game.scripts.length || game.scripts[state[8]] == null) {
			return false;
		}
		int trigger = game.groupState(-1, state[8], 0, false);
		int[] script = game.scripts[state[8]];
		for (int i = 0; i < script.length; i++) {
			int t = script[i] >> 24 & 0xF;
			if ((script[i] >> 28 & 0xF) == kind && (t == 0 || t == trigger)) {
				return true;
			}
		}
		return false;
	}

	// 与 Effect.loadFrame 相同: mode 0 帧延迟, 1 攻击框, 2 数据
	final int loadHitBoxes(int anim, int frame, int mode) {
		// Returns 1 for mode 0, 2 for mode 1 when boxes were found, 4 for mode 2 when there is
		// data, and 0 otherwise. The boxes are cleared first, so a frame without boxes leaves
		// zeros.
		if (hitBoxes == null) {
			hitBoxes = new short[4];
		}
		for (int i = 0; i < hitBoxes.length; i++) {
			hitBoxes[i] = 0;
		}
		if (mode == 0) {
			frameDelay = 1;
		}
		if (frames == null || anim < 0 || anim >= frames.length || frame >= frames[anim].length) {
			return 0;
		}
		int meta = game.screen.getFrameMeta(frames[anim][frame]);
		if (meta == -1) {
			return 0;
		}
		switch (mode) {
		case 0:
			frameDelay = (byte) (meta >> 19 & 0xF);
			return 1;
		case 1:
			// An 11-bit pointer where 2047 means none. The first word holds the box count in bits
			// 27..31. Each box takes two words, whose 10-bit fields are biased by 512: field 500
			// gives -12.
			int offset = meta >> 8 & 0x7FF;
			if (offset == 2047) {
				offset = -1;
			}
			int word = game.screen.getValue(offset);
			if (word == 0) {
				return 0;
			}
			int count = word >> 27 & 0x1F;
			hitBoxes = new short[count << 2];
			int cursor = 1;
			for (int box = 0; box < count; box++) {
				hitBoxes[box << 2] = (short) ((word >> 16 & 0x3FF) - 512);
				hitBoxes[(box << 2) + 1] = (short) ((word & 0x3FF) - 512);
				word = game.screen.getValue(offset + cursor++);
				hitBoxes[(box << 2) + 2] = (short) ((word >> 16 & 0x3FF) - 512);
				hitBoxes[(box << 2) + 3] = (short) ((word & 0x3FF) - 512);
				word = game.screen.getValue(offset + cursor++);
			}
			return 2;
		case 2:
			int dataOffset = meta & 0xFF;
			return game.screen.getValue(dataOffset == 255 ? -1 : dataOffset) != 0 ? 4 : 0;
		}
		return 0;
	}

	// 在攻击框 box 的中心放出技能 skillId 的效果, 效果自己用帧攻击框打中敌人. 精灵的攻击框落在它的目标 partnerTarget 上, 目标是主角时不放
	final void attackArea(short[] box, int skillId) {
		// The center of the box is shifted by the offset from this unit to aim, so the partner's
		// attack lands on its target. For example, a box centered 10 px right of the partner lands
		// 10 px right of the target.
		Unit aim = this == game.partner ? game.partnerTarget : this;
		if (aim != null && (aim != game.hero || this == game.hero)) {
			game.battle.addEffect((box[0] + box[2]) / 2 + aim.stats[0] - stats[0], (box[1] + box[3]) / 2 + aim.stats[1] - stats[1], state[9], skillId, skillId, this);
		}
	}

	// 每帧更新: 计时器, 动画, 移动, 攻击, 动作结束和死亡. 主角先处理按键 (keyCode, direction)
	final void updateTurn(int keyCode, int direction) {
		// Units without frames or already removed do nothing. For the hero, cooldowns and combo
		// time are counted down before keys are handled, so input sees this frame's values.
		if (frames == null || state[7] < 0) {
			return;
		}
		if (this == game.hero) {
			GameScreen hero = (GameScreen) this;
			for (int i = 0; i < hero.skillCooldowns.length; i++) {
				if (hero.skillCooldowns[i] > 0) {
					hero.skillCooldowns[i]--;
				}
			}
			// 连击计时, 到时连击数清零
			if (hero.comboTimer > 0 && --hero.comboTimer == 0) {
				hero.comboCount = 0;
			}
			hero.handleKeys(keyCode, state[10] == 1, direction);
		}
		if (invincibleTicks > 0) {
			invincibleTicks--;
		}
		if (hpBarTimer > 0) {
			hpBarTimer--;
		}
		if (buffTimer > 0) {
			buffTimer--;
		}
		if (debuffTimer > 0) {
			debuffTimer--;
		}
		if (trapTimer > 0) {
			trapTimer--;
		}
		if (state[43] > 0) {
			state[43]--;
		}
		if (state[47] > 0) {
			state[47]--;
		}
		if (hp != null) {
			for (int i = 8; i < 14; i++) {
				if (statusTimers[i] > 0) {
					statusTimers[i]--;
				}
			}
			for (int i = damagePopups.size() - 1; i >= 0; i--) {
				int[] popup = (int[]) damagePopups.elementAt(i);
				if (--popup[1] <= 0) {
					damagePopups.removeElementAt(i);
				}
			}
		}
		// An invalid animation falls back to standing in the same direction.
		if (state[7] >= frames.length || frames[state[7]] == null || frames[state[7]].length == 0) {
			state[7] = (byte) (state[11] & 3);
		}
		// A finished death animation stays frozen on its last frame.
		if (state[10] == 5 && turnDone) {
			return;
		}
		boolean looped = false;
		animTick++;
		// The tick wraps at 126. A delay below 2 advances every frame, and delay 6 advances when
		// animTick % 6 == 0.
		animTick %= 126;
		int delay = state[75] * frameDelay;
		if (delay < 2 || animTick % delay == 0) {
			if (state[6] + 1 < frames[state[7]].length) {
				state[6]++;
			} else {
				looped = true;
				if (state[10] != 5) {
					state[6] = 0;
				}
			}
			loadHitBoxes(state[7], state[6], 0);
			// Only frames whose boxes were found (return value 2) fire an effect, once per box in
			// map pixels. Action 18 moves but never hits.
			if (state[10] != 18 && isAttack(state[10]) && (loadHitBoxes(state[7], state[6], 1) >> 1 & 1) == 1) {
				for (int j = 0; j < hitBoxes.length / 4; j++) {
					short[] box = new short[4];
					box[0] = (short) (hitBoxes[j << 2] + stats[0]);
					box[1] = (short) (hitBoxes[(j << 2) + 1] + stats[1]);
					box[2] = (short) (hitBoxes[(j << 2) + 2] + stats[0]);
					box[3] = (short) (hitBoxes[(j << 2) + 3] + stats[1]);
					attackArea(box, effectOf(state[10]));
				}
			}
			game.redrawMask |= 1;
		}
		move();
		if (looped) {
			endOfAction();
		}
	}

	/**
	 * Actions 3, 4 and all from 13 up count as attacks, except 30.
	 */
	private static boolean isAttack(int action) {
		return action == 3 || action == 4 || action >= 13 && action != 30;
	}

	// 动作 -> 效果技能号: 主角技能 13..28 同号, 精灵技能 22..27 -> 31..36, 怪物技能 -> 39, 普通攻击 -> 14
	private int effectOf(int action) {
		// For example, partner action 24 gives effect 33, hero action 20 gives 20, any action from
		// 29 up gives 39, and actions 3 and 4 give 14.
		if (action >= 22 && action <= 27 && this == game.partner) {
			return action + 9;
		}
		if (action >= 29) {
			return 39;
		}
		if (action >= 13) {
			return action;
		}
		return 14;
	}

	/**
	 * Order of priority: waypoints, then hero stepping for actions 1, 11 and 18, then the AI
	 * target in state[27..28], then knockback or dash. Knockback lasts four 2-pixel steps and does
	 * not apply to movement type 4. The dash spends state[42] frames at twice the speed.
	 */
	private void move() {
		int action = state[10];
		if (waypoints.size() > 0 && action != 8) {
			short[] step = (short[]) waypoints.firstElement();
			if (walkTo(step[0], step[1])) {
				waypoints.removeElementAt(0);
				if (waypoints.size() > 0) {
					step = (short[]) waypoints.firstElement();
					short[] pixel = new short[2];
					game.tileToPixel(step[0], step[1], pixel);
					byte[] dir = new byte[5];
					chooseDirection(dir, pixel[0], pixel[1]);
					setAction(dir[0], dir[4], 1);
				} else {
					if (this == game.hero && ((GameScreen) this).switching) {
						((GameScreen) this).switching = false;
						setAction(state[9], state[11], 12);
					} else {
						setAction(state[9], state[11], 0);
					}
					turnDone = true;
				}
			}
		} else if (this == game.hero && (action == 1 || action == 11 || action == 18)) {
			((GameScreen) this).stepForward(action == 1 ? 1 : 0, (byte) action);
		} else if (action == 1 && state[27] >= 0) {
			if (walkTo(state[27], state[28])) {
				state[27] = state[28] = -1;
				setAction(state[9], state[11], 0);
			}
		} else if (action == 8 && state[42] < 4 && (state[23] != 4)) {
			// 被击退
			short[] pos = game.stepPosition(stats[0], stats[1], 2, knockbackDir);
			if (game.findUnitAt(pos[0], pos[1], typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, true, null, 3) == null) {
				setPixel(pos[0], pos[1]);
			}
			state[42]++;
		} else if (action == 18 && state[42] > 0) {
			short[] pos = game.stepPosition(stats[0], stats[1], state[22] << 1, state[9]);
			if (game.findUnitAt(pos[0], pos[1], typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, true, null, 3) == null) {
				setPixel(pos[0], pos[1]);
			}
			state[42]--;
		}
	}

	// 向格子 (col,row) 走一步; 到达时返回 true
	private boolean walkTo(int col, int row) {
		// The unit snaps to the cell once within one step on both axes, so it never overshoots. It
		// returns false while still on the way.
		short[] pixel = new short[2];
		game.tileToPixel(col, row, pixel);
		int speed = state[22] < 1 ? 1 : state[22];
		if (Math.abs(pixel[0] - stats[0]) <= speed && Math.abs(pixel[1] - stats[1]) <= speed) {
			setPixel(pixel[0], pixel[1]);
			return true;
		}
		short[] pos = interpolate(stats[0], stats[1], pixel[0], pixel[1], stats[0], stats[1], speed);
		Unit other = game.findUnitAt(pos[0], pos[1], typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, true, null, 3);
		// 已经和别的单位重叠 (精灵召唤在传送点上) 时可以走开
		if (other != null && other != this && this != game.hero
				&& other != game.findUnitAt(stats[0], stats[1], typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, false, null, 3)) {
			return false;
		}
		setPixel(pos[0], pos[1]);
		return false;
	}

	/**
	 * Keeps state[0..1] in step with the pixel position after every move.
	 */
	private void setPixel(short x, short y) {
		stats[0] = x;
		stats[1] = y;
		short[] tile = game.pixelToTile(x, y, null, true);
		state[0] = (byte) tile[0];
		state[1] = (byte) tile[1];
		game.redrawMask |= 2;
	}

	/**
	 * Looping actions (stand, walk, 7, 11, 12) keep playing. Death holds its last frame. Knockback
	 * that ends at 0 HP kills the unit. Other actions restore the base speeds and go back to
	 * standing, or to action 12 for the hero when BattleController.flipped is set.
	 */
	private void endOfAction() {
		switch (state[10]) {
		case 0:
		case 1:
		case 7:
		case 11:
		case 12:
			return;
		case 2:
			if (this == game.hero) {
				((GameScreen) this).gatherMaterial();
			}
			break;
		case 5:
			turnDone = true;
			state[6] = (byte) (frames[state[7]].length - 1);
			return;
		case 8:
			if (hp != null && hp[0] <= 0) {
				die();
				return;
			}
			break;
		default:
			break;
		}
		turnDone = true;
		state[22] = state[32];
		state[75] = state[31];
		if (this == game.hero && BattleController.flipped) {
			setAction(state[9], state[11], 12);
		} else {
			setAction(state[9], state[11], 0);
		}
		// Set again because setAction above clears turnDone.
		turnDone = true;
	}

	// 死亡: 主角走复活流程, 精灵回满, 怪物掉落物品给经验后移除
	private void die() {
		// A monster is not removed here. state[7] = -1 and visible = false make GameContext.update
		// drop it from `units` on the next pass.
		if (this == game.hero) {
			((GameScreen) this).endAction();
			return;
		}
		if (this == game.partner) {
			hp[0] = hp[1];
			setAction(state[9], state[11], 0);
			return;
		}
		game.battle.queueDrops(this);
		game.hero.gainExperience(expValue, false);
		waypoints.removeAllElements();
		skillQueue.removeAllElements();
		state[7] = -1;
		visible = false;
		game.redrawMask |= 3;
	}

	/**
	 * The frame index is clamped to the last frame of the animation.
	 */
	final void draw(Graphics g, short[] clip) {
		if (frames == null || state[7] < 0 || state[7] >= frames.length || !visible) {
			return;
		}
		short[] anim = frames[state[7]];
		game.screen.drawTile(g, anim, stats[0] + game.view[6], stats[1] + game.view[7], Math.min(state[6], anim.length - 1), -1, clip);
	}

	// 光环和受击火花, 主角升级动画
	final void drawOverlay(Graphics g, short[] clip) {
		// The spark frame is length minus the remaining ticks in state[43], so it plays forward as
		// the counter falls. state[45] == 4 selects the second spark resource, and state[47]
		// drives the level-up animation the same way.
		if (frames == null || state[7] < 0 || !visible) {
			return;
		}
		int x = stats[0] + game.view[6];
		int y = stats[1] + game.view[7];
		if (auraFrames != null && auraFrames.length > 0) {
			game.screen.drawTile(g, auraFrames, x, y, game.frameTicks[0] % auraFrames.length, -1, clip);
		}
		if (state[43] > 0) {
			short[][] spark = game.screen.frameSets[game.resIds[0][state[45] == 4 ? 1 : 0]];
			short[] anim = spark[state[45] == 4 ? 0 : sparkIndex % spark.length];
			game.screen.drawTile(g, anim, x, y - bodyHeight / 2, Math.max(0, anim.length - state[43]), -1, clip);
		}
		if (state[47] > 0) {
			short[] anim = game.screen.frameSets[game.resIds[0][1]][1];
			game.screen.drawTile(g, anim, x, y, Math.max(0, anim.length - state[47]), -1, clip);
		}
	}

	// 伤害数字 (普通 damageDigits, 暴击 critDigits)
	final void drawDamagePopups(Graphics g) {
		// Popup layout: [0] value, [1] frames left, [2] above 10 for a critical hit. Each frame
		// the number rises 2 pixels, and the text is centered at about 4 pixels per digit.
		if (damagePopups == null || frames == null || state[7] < 0) {
			return;
		}
		int x = stats[0] + game.view[6];
		int y = stats[1] + game.view[7] - bodyHeight;
		for (int i = 0; i < damagePopups.size(); i++) {
			int[] popup = (int[]) damagePopups.elementAt(i);
			Vector bank = popup[2] > 10 ? game.screen.critDigits : game.screen.damageDigits;
			if (bank.size() < 2) {
				continue;
			}
			int length = ((short[]) bank.elementAt(1)).length;
			int frame = Math.max(0, length - popup[1]);
			game.screen.drawTileVector(g, bank, x, y - frame * 2, frame, -1, null);
			String text = String.valueOf(popup[0]);
			game.screen.drawText(g, x - text.length() * 4, y - frame * 2 - 6, text, false, null, popup[2] > 10 ? 12 : 7, 8);
		}
	}

	// 头上的任务标记和精英/首领血条
	final void drawUpper(Graphics g, short[] clip) {
		// The HP bar is 32 pixels wide. For example, 30 of 120 HP fills 8 pixels.
		if (frames == null || state[7] < 0 || !visible) {
			return;
		}
		int x = stats[0] + game.view[6];
		int y = stats[1] + game.view[7] - bodyHeight;
		if (scriptMark > 0) {
			game.screen.drawTileVector(g, game.screen.iconSheet, x, y - 8, 5, 2, clip);
		}
		if (hp != null && hpBarTimer > 0 && hp[1] > 0) {
			g.setColor(0);
			g.fillRect(x - 16, y - 4, 32, 3);
			g.setColor(0xFF0000);
			g.fillRect(x - 16, y - 4, 32 * hp[0] / hp[1], 3);
		}
	}

	/**
	 * The field order has to match readState exactly. The leading flag tells the reader whether
	 * the combat arrays follow.
	 */
	final void writeState(DataOutputStream out) throws IOException {
		out.writeBoolean(hp != null);
		out.write(state);
		GameScreen2.writeArray(out, stats, 2);
		out.writeShort(frameSetId);
		out.writeInt(typeInfo);
		out.writeBoolean(visible);
		out.writeShort(dataIndex);
		out.writeShort(expValue);
		out.writeShort(baseCrit);
		out.writeByte(scriptMark);
		out.writeBoolean(partnerOut);
		out.writeBoolean(hasted);
		if (hp != null) {
			GameScreen2.writeArray(out, hp, 1);
			GameScreen2.writeArray(out, statusTimers, 2);
			for (int i = 0; i < skillLevels.length; i++) {
				out.write(skillLevels[i]);
			}
			out.writeByte(aiSkills.length);
			for (int i = 0; i < aiSkills.length; i++) {
				out.write(aiSkills[i]);
			}
		}
	}

	/**
	 * frames are not in the stream. GameContext.attachHero restores them from frameSetId for the
	 * hero and partner. The body size is rebuilt from typeInfo, and skillLevels keeps the 40x6
	 * shape from allocateArrays.
	 */
	final void readState(DataInputStream in) throws IOException {
		boolean full = in.readBoolean();
		allocateArrays(full);
		in.readFully(state);
		stats = (short[]) GameScreen2.readArray(in, 0, 2);
		frameSetId = in.readShort();
		typeInfo = in.readInt();
		visible = in.readBoolean();
		dataIndex = in.readShort();
		expValue = in.readShort();
		baseCrit = in.readShort();
		scriptMark = in.readByte();
		partnerOut = in.readBoolean();
		hasted = in.readBoolean();
		bodyWidth = typeInfo >> 16 & 0xFF;
		bodyHeight = typeInfo >>> 24;
		if (full) {
			hp = (int[]) GameScreen2.readArray(in, 0, 1);
			statusTimers = (short[]) GameScreen2.readArray(in, 0, 2);
			for (int i = 0; i < skillLevels.length; i++) {
				in.readFully(skillLevels[i]);
			}
			aiSkills = new byte[in.readByte()][18];
			for (int i = 0; i < aiSkills.length; i++) {
				in.readFully(aiSkills[i]);
			}
		}
	}
}
