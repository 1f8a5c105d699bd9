/*
 * Holds the running game world and drives it one frame at a time: GameScreen2 calls handleInput
 * once per frame and draw to paint it. enterMap fills the tile fields, builds a PathFinder and
 * spawns the units of a map. update then ticks every unit, effect, drop and HUD message, and draw
 * paints the map, units, HUD, the current menu and any stacked panels. The scene number in
 * counters[2], written through state(0, ...), decides where input goes: the topmost panel, the
 * scene's menu, the event-script runner (scene 18), or the hero. redrawMask collects dirty bits
 * (refreshHud sets 1, refreshMap sets 2, 127 means everything).
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏世界: 地图, 单位, 脚本, 场景 (菜单) 和存档状态; GameScreen2 的游戏画面 (101) 全部经由这里
public final class GameContext {

	// 方向: 0 下, 1 右, 2 上, 3 左
	static short[][] DIRECTION_OFFSETS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

	GameScreen2 screen;
	GameScreen hero;
	PlayerUnit partner;
	Unit partnerTarget;
	BattleController battle;
	MapRenderer renderer;
	PathFinder pathFinder;
	EventScript script;
	Object cachedA;
	Object cachedB;

	Vector units = new Vector();
	Vector monsters = new Vector();
	Vector panels = new Vector();
	Vector events = new Vector();
	Vector runningScripts = new Vector();
	Vector moveQueue = new Vector();
	Vector queuedEvents = new Vector();
	Vector queueA = new Vector();
	Vector queueB = new Vector();
	Vector spriteList = new Vector();

	// 地图数据 (GameScreen2.loadMap 填写)
	int[][] tileMap;
	byte[] mapHeader;
	int[] tileMasks;
	short[] tileTable;
	short[][] resIds = new short[2][];
	String[][] textGroups;
	int[][] scripts;
	short[] tileRefsA;
	short[] tileRefsB;
	int[] mapTileMasks;
	short[] mapTileTable;
	/**
	 * layoutData[8] and [9] are the map size in pixels, checked by blocked and centerOn; [10] and
	 * [11] are the size in cells, used for the PathFinder grid and for clamping in pixelToTile.
	 */
	short[] layoutData = new short[12];

	// 视图: [0],[1] 首行最后一列格子中心, [2]/[4] 首/末列, [3]/[5] 首/末行, [6],[7] 滚动偏移 (负)
	short[] view = new short[8];
	short[] viewport = new short[4];
	short cameraX;
	short cameraY;
	short panX;
	short panY;
	short SCREEN_WIDTH;
	short SCREEN_HEIGHT;

	/**
	 * One byte array per map of script-group event states, read and written through groupState. A
	 * map whose entry is still null reads as 0 for every group.
	 */
	byte[][] mapStates;
	/**
	 * -1 means no map is loaded. groupState(-1, ...) falls back to this value and then returns 0.
	 */
	byte currentMap = -1;
	int shopId;
	/**
	 * Starts at 127, which marks every layer dirty. Other code ORs in single bits, for example 1
	 * from refreshHud or achieve and 2 from camera or unit moves.
	 */
	int redrawMask = 127;
	int[] frameTicks = new int[1];
	boolean menuJump;
	String[] strings;

	/**
	 * One row per quest, 5 bytes each. reset fills columns 1..3 from dataSet8 and leaves columns 0
	 * and 4 at zero.
	 */
	byte[][] questTable = new byte[0][5];
	byte offeredQuest = -1;
	byte mapPending = -1;
	int selectedParty;
	byte[] keyItems = new byte[4];
	byte[] autoRates = new byte[2];

	byte[] achieved;
	String[] achievementNames;
	String[] achievementDescriptions;
	int achievementPoints;

	// [0] 场景重置次数, [1] 附加计数, [2..7] state(0..5) 的值 (存档第一项, 读档时地图号由此先恢复)
	int[] counters = new int[8];
	boolean busy;
	boolean quit;
	boolean loading;
	boolean loadFailed;

	// 全局存档
	short stage;
	short[] slotLevels = new short[2];
	byte[] slotMaps = new byte[2];

	// 存档槽
	byte[] saveBytesA = new byte[0];
	byte[] saveBytesB = new byte[0];
	byte[] saveBytesC = new byte[0];
	short statGold;
	short statHp;
	short statMp;
	short statExp;
	short statCrafts;
	short statTurns;
	byte[] extra = new byte[0];
	int score;
	boolean timerVisible;
	int timerTicks;

	int viewMode;
	boolean messagesHidden;
	boolean animating;
	int animFrame;
	String[] hintTexts;
	int hintIndex;

	// 对话框 (DialogPanel)
	boolean skipEnabled;
	boolean skipRequested;
	boolean layoutDirty;
	boolean redrawNeeded;
	long startTime;
	int speedLevel;
	int spriteIndex;

	// 脚本 (EventScript)
	int targetCol;
	int targetRow;
	int targetDir;
	int targetSpeed;
	int targetLayer;
	boolean hold;
	int waitTicks;
	byte mapGroup;
	byte mapId;
	int phase;
	byte[] varValues = new byte[31];
	boolean varFlag;
	boolean lockInput;
	boolean needsRefresh;
	boolean freezeTurn;
	boolean focusLocked;
	Unit focusUnit;
	int focusState;
	int moneyTimer;
	int moneyTarget;
	boolean moneyUp;
	boolean exitFlag;

	private Random rand = new Random();
	private ItemMenu menu; // 当前场景的菜单

	/**
	 * mapCount fixes the size of mapStates for the whole session. Text block 8 becomes the line
	 * table `strings`, and text blocks 13 and 14 become the achievement names and descriptions.
	 * Because `achieved` is sized from the names, an achievement id is valid only if it is below
	 * the number of lines in block 13.
	 */
	public GameContext(GameScreen2 screen, int mapCount) {
		this.screen = screen;
		mapStates = new byte[mapCount][];
		SCREEN_WIDTH = GameScreen2.screenWidth;
		SCREEN_HEIGHT = GameScreen2.screenHeight;
		viewport[2] = SCREEN_WIDTH;
		viewport[3] = SCREEN_HEIGHT;
		strings = GameScreen2.split(screen.getText(8, -1), '\n');
		achievementNames = GameScreen2.split(screen.getText(13, -1), '\n');
		achievementDescriptions = GameScreen2.split(screen.getText(14, -1), '\n');
		achieved = new byte[achievementNames.length];
		hintTexts = achievementNames;
	}

	// ---------------------------------------------------------------- 新游戏 / 读档前清理

	final void reset() {
		// The order matters here. resetState builds fresh controllers first, and the new hero is
		// created with no frames; enterMap relies on hero.frames == null to load the hero's
		// sprite, inventory tables, recipes and partner on this first map entry.
		resetState();
		screen.loadResMaps(false);
		hero = new GameScreen(this);
		partner = new PlayerUnit(this);
		achieved = new byte[achievementNames.length];
		achievementPoints = 0;
		keyItems = new byte[4];
		screen.hasShop = false; // 商城随存档, 新游戏里关着
		BattleController.flipped = false;
		ItemMenu.menuCategory = 0; // 从系统页返回标题时菜单还停在选项里
		screen.returnScreen = 4;
		// 新游戏从地图 0 的路上开始
		enterMap(0, 9, 8, 0, false);
		// Rows are counted as (size - 2) / 2, the same way as for the other data sets. For
		// example, a dataSet8 of 42 elements gives 20 quests, and a set with fewer than 2 elements
		// is clamped to 0.
		int taskCount = (screen.dataSet8.size() - 2) / 2;
		questTable = new byte[taskCount < 0 ? 0 : taskCount][5];
		for (int i = 0; i < questTable.length; i++) {
			questTable[i][1] = (byte) GameScreen2.readPacked(screen.dataSet8, i, 1, 0, null, false);
			questTable[i][2] = (byte) GameScreen2.readPacked(screen.dataSet8, i, 2, 0, null, false);
			questTable[i][3] = (byte) GameScreen2.readPacked(screen.dataSet8, i, 3, 0, null, false);
		}
		// Switches to scene 4, the free play screen that isBusy treats as idle. The new game
		// starts with input going to the hero.
		state(0, 4, true);
	}

	/**
	 * Replaces the battle, renderer and script controllers and empties every unit and event list.
	 * This drops all per-map state without touching the hero, partner, achievements or inventory.
	 */
	final void resetState() {
		battle = new BattleController(this);
		renderer = new MapRenderer(this);
		script = new EventScript(this);
		pathFinder = null;
		units.removeAllElements();
		monsters.removeAllElements();
		panels.removeAllElements();
		events.removeAllElements();
		runningScripts.removeAllElements();
		moveQueue.removeAllElements();
		spriteList.removeAllElements();
		menu = null;
		counters = new int[8];
		currentMap = -1;
		// counters[4] backs state(2), the current map. Setting it to -1 keeps it consistent with
		// currentMap = -1 until enterMap succeeds.
		counters[4] = -1;
		partnerTarget = null;
		focusUnit = null;
		busy = false;
		quit = false;
		lockInput = false;
		needsRefresh = false;
		freezeTurn = false;
		exitFlag = false;
		waitTicks = 0;
		hold = false;
		phase = 0;
		varValues = new byte[31];
		varFlag = false;
		offeredQuest = -1;
		mapPending = -1;
		menuJump = false;
		statGold = statHp = statMp = statExp = statCrafts = statTurns = 0;
		timerVisible = false;
		timerTicks = 0;
		animating = false;
		animFrame = 0;
		redrawMask = 127;
	}

	// ---------------------------------------------------------------- 换地图

	final boolean enterMap(int mapId, int col, int row, int dir, boolean restoring) {
		// If loadMap fails or leaves no tileMap, the method returns false and loading is cleared.
		// currentMap keeps the new id, but counters[4] and the unit lists stay untouched.
		currentMap = (byte) mapId; // 读取画面显示新地图的名字和建议等级
		if (!screen.loadMap(mapId, this, restoring) || tileMap == null) {
			loading = false;
			return false;
		}
		counters[4] = mapId;
		tileMasks = mapTileMasks;
		tileTable = mapTileTable;
		renderer.reset();
		units.removeAllElements();
		events.removeAllElements();
		battle.drops.removeAllElements();
		// Every still-running effect gets state[3] set to -1 so it is cut off from the map being
		// left.
		for (int i = 0; i < battle.activeEffects.size(); i++) {
			((Effect) battle.activeEffects.elementAt(i)).state[3] = -1;
		}
		int w = layoutData[10];
		int h = layoutData[11];
		// The PathFinder covers the whole map, from cell (0,0) to (w-1,h-1), and uses the same
		// four direction offsets as unit movement.
		pathFinder = new PathFinder(this, (short) 0, (short) 0, (short) (w - 1), (short) (h - 1), DIRECTION_OFFSETS, w, h);
		pathFinder.updateFromTiles(tileMap);
		// updateFromTiles 只看内部格子: 地图边上的墙另外标出
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				// The walkability test is the same as in blocked(). The field is taken from the
				// tile word by shifting right by mapHeader[1] and masking with tileMasks[0]. Field
				// 0, or a nonzero low nibble of tileTable[2*field-1], counts as a wall.
				int field = tileMap[r][c] >> mapHeader[1] & tileMasks[0];
				if ((r == 0 || c == 0 || r == h - 1 || c == w - 1) && (field < 1 || (tileTable[(field << 1) - 1] & 0x0F) != 0)) {
					pathFinder.markBlocked(c, r);
				}
			}
		}
		// When restoring from a save, units, music and hero placement come from the save data, so
		// only terrain and pathing are rebuilt.
		if (!restoring) {
			screen.playSound(screen.mapTunes[mapId], -1); // 地图的曲子
			// 地图格子上的单位: 类型 (resIds[1] 的序号+1), 脚本组, 单位表行
			for (int r = 0; r < h; r++) {
				for (int c = 0; c < w; c++) {
					// Each tile word also packs a unit type, a script group and a table row, at
					// the shifts in mapHeader[3..5]. Type 0 means the cell is empty, which is why
					// spawnUnit gets type - 1.
					int type = tileMap[r][c] >> mapHeader[3] & tileMasks[2];
					if (type > 0) {
						int group = tileMap[r][c] >> mapHeader[4] & tileMasks[3];
						int entry = tileMap[r][c] >> mapHeader[5] & tileMasks[4];
						spawnUnit(type - 1, c, r, group, entry);
					}
				}
			}
			if (hero.frames == null) {
				// 新主角和精灵: 图像, 然后数据表 (速度等)
				short res = findResource(1);
				hero.placeAt(0, 0, screen.frameSets[res], screen.tags[res], 0, res);
				// 背包: 道具表的行, 其后是材料 (从 materialOffset 起); 精灵果实; 配方
				hero.materialOffset = (short) ((screen.dataSet1.size() - 2) / 2);
				hero.itemStock = new short[hero.materialOffset + (screen.dataSet2.size() - 2) / 2][5];
				hero.equipStock = new short[(screen.dataSet3.size() - 2) / 2][5];
				hero.recipes = new short[(screen.dataSet4.size() - 2) / 2][5];
				// 配方表的每一行都已学会: [0] 已学会, [1] 成品所在表的行, [3] 成品种类, [4] 成品图标
				for (int i = 0; i < hero.recipes.length; i++) {
					int result = GameScreen2.readPacked(screen.dataSet4, i, 1, 0, null, false);
					int kind = GameScreen2.readPacked(screen.dataSet4, i, 2, 0, null, false);
					hero.recipes[i][0] = 1;
					hero.recipes[i][1] = (short) result;
					hero.recipes[i][3] = (short) kind;
					// The icon column depends on the product kind. Kinds below 9 read column 14 of
					// dataSet0, kinds 9..14 read column 14 of dataSet1, and kind 15 and above read
					// column 6 of dataSet2.
					hero.recipes[i][4] = (short) (kind < 9 ? GameScreen2.readPacked(screen.dataSet0, result, 14, 0, null, false)
							: kind < 15 ? GameScreen2.readPacked(screen.dataSet1, result, 14, 0, null, false)
									: GameScreen2.readPacked(screen.dataSet2, result, 6, 0, null, false));
				}
				hero.resetForNewGame();
				res = findResource(47);
				partner.placeAt(0, 0, screen.frameSets[res], screen.tags[res], 0, res);
				partner.resetForNewGame();
			}
			// A negative col keeps the hero's current pixel position, so a map can be entered
			// without moving the hero to a new cell.
			if (col >= 0) {
				hero.state[0] = (byte) col;
				hero.state[1] = (byte) row;
				tileToPixel(col, row, hero.stats);
				hero.setAction(dir, dir, 0);
			}
			hero.waypoints.removeAllElements();
			units.addElement(hero);
			if (hero.partnerOut) {
				summonPartner();
			}
			// Centering with full = true also resets the renderer, so the first frame on the new
			// map is drawn from scratch.
			centerOn(hero.stats[0], hero.stats[1], false, true);
		}
		loading = false;
		redrawMask = 127;
		return true;
	}

	private void spawnUnit(int typeIndex, int col, int row, int group, int entry) {
		Unit unit = new Unit(this);
		// typeIndex indexes resIds[1]. The resource's tag word supplies the unit kind in bits
		// 4..9, which decides here whether battle arrays such as hp are allocated.
		short res = resIds[1][typeIndex];
		int tag = screen.tags[res];
		short[][] frameSet = screen.frameSets[res];
		// NPC (48) 和无图像物体 (50) 不参加战斗
		unit.allocateArrays(frameSet != null && (tag >> 4 & 0x3f) != 50 && (tag >> 4 & 0x3f) != 48);
		unit.placeAt(0, 0, frameSet, tag, 0, res);
		// Home cells (state[2], state[3]) start equal to the spawn cell.
		unit.state[0] = unit.state[2] = (byte) col;
		unit.state[1] = unit.state[3] = (byte) row;
		unit.state[8] = (byte) group;
		// Tags start at 2 because attachHero treats tag 1 as the hero.
		unit.state[13] = (byte) (typeIndex + 2);
		tileToPixel(col, row, unit.stats);
		unit.loadFromTable(1, entry, false);
		unit.setAction(0, 0, 0);
		units.addElement(unit);
	}

	// resIds[1] 里第一个 kind 的资源号
	private short findResource(int kind) {
		// Linear search on bits 4..9 of each tag. If no resource matches, the first entry is
		// returned, so an empty resIds[1] throws instead of returning a value.
		for (int i = 0; i < resIds[1].length; i++) {
			if ((screen.tags[resIds[1][i]] >> 4 & 0x3f) == kind) {
				return resIds[1][i];
			}
		}
		return resIds[1][0];
	}

	// 精灵出现在主角身后
	private void summonPartner() {
		// The partner is placed by subtracting the facing offset. For example, a hero at (5,5)
		// facing 0 (down, offset 0,1) puts the partner at (5,4).
		int col = hero.state[0] - DIRECTION_OFFSETS[hero.state[9]][0];
		int row = hero.state[1] - DIRECTION_OFFSETS[hero.state[9]][1];
		partner.state[0] = (byte) col;
		partner.state[1] = (byte) row;
		tileToPixel(col, row, partner.stats);
		partner.visible = true;
		partner.setAction(hero.state[9], hero.state[9], 0);
		units.addElement(partner);
	}

	// 读档后装上新的主角: 存档里的主角/精灵副本换成真正的对象
	final void attachHero(GameScreen loadedHero) {
		// Units read from a save have no frames. Both the hero and partner get their frames again
		// from frameSetId, and the placeholder units in `units` are swapped for the live objects
		// by matching tags.
		hero = loadedHero;
		if (hero.frameSetId >= 0) {
			hero.frames = screen.frameSets[hero.frameSetId];
		}
		if (partner.frameSetId >= 0) {
			partner.frames = screen.frameSets[partner.frameSetId];
		}
		boolean heroPlaced = false;
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.state[13] == 1) {
				units.setElementAt(hero, i);
				heroPlaced = true;
			} else if (unit.state[13] == hero.partnerTag) {
				units.setElementAt(partner, i);
			}
		}
		// If the save held no hero entry, the hero is appended so that it is always updated and
		// drawn.
		if (!heroPlaced) {
			units.addElement(hero);
		}
		// Recomputes the hero's cell from its saved pixel position, because the state bytes and
		// pixels may have come from different steps.
		placeUnit(hero);
		menu = null;
		redrawMask = 127;
	}

	// ---------------------------------------------------------------- 状态存取

	// index 0 场景 (写入即切换), 1 新脚本的触发类型, 2 当前地图, 4/5 脚本结果
	final int state(int index, int value, boolean write) {
		// A read of index 1 does not use counters[3]. It returns the event state of script group 0
		// on the current map.
		if (!write) {
			if (index == 1) {
				return groupState(-1, 0, 0, false);
			}
			return counters[index + 2];
		}
		// The value is stored at index + 2, so index 0..5 fills counters[2..7], the range that is
		// saved.
		counters[index + 2] = value;
		if (index == 2) {
			currentMap = (byte) value;
		} else if (index == 0) {
			menu = null;
			// ItemMenu.activeMenu has to be set before the constructor below runs, because the new
			// screen lays itself out from it. For example, value 9 sets page 3 and builds an
			// EquipScreen. Values outside 6..16 leave menu null.
			if (value >= 6 && value <= 16) {
				// 菜单页 0..10 (布局帧), 构造时就要用
				ItemMenu.activeMenu = (byte) (value - 6);
			}
			switch (value) {
				case 6:
					menu = new StatsScreen(this);
					break;
				case 7:
					menu = new ForgeScreen(this);
					break;
				case 8:
					menu = new SkillScreen(this);
					break;
				case 9:
					menu = new EquipScreen(this);
					break;
				case 10:
					menu = new MazeScreen(this);
					break;
				case 11:
					menu = new TaskListScreen(this);
					break;
				case 12:
					menu = new AttributePanel(this);
					break;
				case 13:
					menu = new AchievementScreen(this);
					break;
				case 14:
					menu = new SelectMenu(this);
					break;
				case 15:
					menu = new ShopMenu(this);
					break;
				case 16:
					menu = new ShopScreen(this);
					break;
				default:
					break;
			}
			redrawMask = 127;
		}
		return value;
	}

	// 脚本组 group 的事件状态 (地图 map, -1 = 当前地图); write 时改成 value
	final int groupState(int map, int group, int value, boolean write) {
		// Returns 0, with nothing written, when no map is loaded, the map has no state array yet,
		// or the group is past its end. The written value is truncated to a byte.
		if (map < 0) {
			map = currentMap;
		}
		if (map < 0 || mapStates[map] == null || group >= mapStates[map].length) {
			return 0;
		}
		if (write) {
			mapStates[map][group] = (byte) value;
		}
		return mapStates[map][group];
	}

	/**
	 * Thin alias of groupState that discards the result.
	 */
	final void setCellFlag(int map, int group, int value, boolean write) {
		groupState(map, group, value, write);
	}

	/**
	 * Indexes counters directly, without the +2 offset used by state(). addCounter(2, ...) would
	 * therefore change the scene number without building its menu.
	 */
	final void addCounter(int index, int amount) {
		counters[index] += amount;
	}

	// ---------------------------------------------------------------- 每帧

	// 返回 true = 回标题画面
	final boolean handleInput(int k, int ptr) {
		// frameTicks[0] counts handled frames. Unit.drawOverlay uses it to pick aura frames.
		frameTicks[0]++;
		if (quit) {
			quit = false;
			return true;
		}
		// The pointer is packed as x << 16 | y. Only while a panel or menu is open is a touch
		// turned into a key through hitTest; otherwise it drives walking below.
		if (k == 0 && ptr != 0 && (panels.size() > 0 || menu != null)) {
			k = screen.hitTest(ptr >> 16, ptr & 0xffff);
		}
		int scene = counters[2];
		// Scene 17 lasts only one frame. It copies the shop number from mapId and immediately
		// switches to the shop screen, scene 16.
		if (scene == 17) {
			// 脚本打开 NPC 商店: mapId = 商店号, mapGroup = 初始模式
			shopId = mapId;
			state(0, 16, true);
			return false;
		}
		// Only the topmost panel, the last one added, gets keys. This matches draw, which paints
		// panels in list order so the last one is on top.
		if (panels.size() > 0) {
			((ItemMenu) panels.lastElement()).handleKey(k);
		} else if (menu != null) {
			ItemMenu open = menu;
			open.handleKey(k);
			if (menu != open && counters[2] >= 6 && counters[2] <= 16) {
				// 换页在旧页的 handleKey 里, 旧页最后写回自己的页号: 新页的布局帧在此生效
				ItemMenu.activeMenu = (byte) (counters[2] - 6);
			}
		} else if (scene == 18) {
			runScripts();
			update(0, 0);
		} else {
			int dir = 0;
			if (k != 0) {
				// Any key press cancels an unfinished touch walk.
				hero.waypoints.removeAllElements();
			} else if (ptr != 0) {
				// view[6] and view[7] are negative scroll offsets, so subtracting them turns a
				// screen point into a map pixel.
				walkTo((short) ((ptr >> 16) - view[6]), (short) ((ptr & 0xffff) - view[7]));
				screen.clearPointer();
			}
			if (hero.waypoints.size() > 0) {
				short[] step = (short[]) hero.waypoints.firstElement();
				short[] pixel = new short[2];
				tileToPixel(step[0], step[1], pixel);
				byte[] out = new byte[5];
				hero.chooseDirection(out, pixel[0], pixel[1]);
				// The facing is passed as +1 so that 0 can mean no direction. For example, a first
				// waypoint below the hero gives facing 0 and dir 1.
				dir = out[0] + 1;
			}
			update(k, dir);
		}
		return false;
	}

	// 单位, 效果, 掉落, 镜头
	private void update(int k, int dir) {
		// A script wait counts down only while hold is false.
		if (!hold && waitTicks > 0) {
			waitTicks--;
		}
		// The partner's presence in `units` is made to match hero.partnerOut every frame. It is
		// re-summoned behind the hero whenever it is missing.
		if (hero.partnerOut && !units.contains(partner)) {
			summonPartner();
		} else if (!hero.partnerOut && units.contains(partner)) {
			units.removeElement(partner);
		}
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit == hero) {
				hero.updateTurn(k, dir);
				continue;
			}
			unit.updateTurn(0, 0);
			// AI 只在单位空闲 (站立, 走路, 张望) 时决定下一步, 不打断攻击, 受击和倒下
			int action = unit.state[10];
			if (unit.frames != null && unit.state[7] >= 0 && (action == 0 || action == 1 || action == 7)) {
				int role = unit.typeInfo >> 4 & 0x3f;
				// Bit 0 of flags is set when the last action finished, and bit 1 when the unit has
				// no move target (state[27] < 0).
				int flags = (unit.turnDone ? 1 : 0) | (unit.state[27] < 0 ? 2 : 0);
				script.updateMonster(unit, unit.state[10], flags, role);
				if (unit.state[10] == 1) {
					script.checkStuck(unit);
				}
			}
		}
		// Units that died (state[7] < 0 and invisible) are removed. The loop runs backwards so
		// that removals do not skip the next element.
		for (int i = units.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.state[7] < 0 && !unit.visible) {
				units.removeElementAt(i);
			}
		}
		for (int i = 0; i < battle.activeEffects.size(); i++) {
			((Effect) battle.activeEffects.elementAt(i)).update();
		}
		// 拾取地上的掉落
		for (int i = battle.drops.size() - 1; i >= 0; i--) {
			short[] spawn = (short[]) battle.drops.elementAt(i);
			// A 14x14 pixel square around the drop point. A drop stays on the ground if addItem
			// refuses it.
			short[] area = new short[] { (short) (spawn[1] - 7), (short) (spawn[2] - 7), (short) (spawn[1] + 7), (short) (spawn[2] + 7) };
			if (hero.inRange(area) && hero.addItem(spawn[0], spawn[3], spawn[4], true)) {
				battle.drops.removeElementAt(i);
			}
		}
		// HUD 消息: 最早的一条在消息行显示一阵后移走, 其余的各上移一行
		Vector messages = hero.messageQueue;
		// Messages are stored as pairs whose second element is an int[] holding a y position. Only
		// the oldest pair's y is lowered, by 1 per frame. Once it passes SCREEN_HEIGHT - 70 (250
		// on a 320-pixel screen), that pair goes and every other y moves up by one lineHeight.
		if (messages.size() > 0 && --((int[]) messages.elementAt(1))[0] < SCREEN_HEIGHT - 30 - 40) {
			messages.removeElementAt(0);
			messages.removeElementAt(0);
			for (int i = 1; i < messages.size(); i += 2) {
				((int[]) messages.elementAt(i))[0] -= screen.lineHeight;
			}
		}
		// While a script is panning the camera, needsRefresh is set so the camera does not snap
		// back to the hero.
		if (!needsRefresh) {
			renderer.followTarget(hero);
		}
	}

	// 触摸地图: 沿 PathFinder 的路径走到那一格
	private void walkTo(short x, short y) {
		// The touched pixel is clamped to a cell inside the map.
		short[] tile = pixelToTile(x, y, null, true);
		// Other visible units are blocked only for this search so the path goes around them. They
		// are opened again below.
		for (int i = 0; i < units.size(); i++) {
			Unit other = (Unit) units.elementAt(i);
			if (other != hero && other.frames != null) {
				pathFinder.markBlocked(other.state[0], other.state[1]);
			}
		}
		pathFinder.findPath(hero.state[0], hero.state[1], tile[0], tile[1], DIRECTION_OFFSETS);
		hero.waypoints.removeAllElements();
		for (int i = 0; i < pathFinder.pathSteps.size(); i++) {
			hero.waypoints.addElement(pathFinder.pathSteps.elementAt(i));
		}
		// The open, closed and step lists are cleared so the next search starts from empty lists.
		pathFinder.openList.removeAllElements();
		pathFinder.closedList.removeAllElements();
		pathFinder.pathSteps.removeAllElements();
		for (int i = 0; i < units.size(); i++) {
			Unit other = (Unit) units.elementAt(i);
			if (other != hero && other.frames != null) {
				pathFinder.markOpen(other.state[0], other.state[1]);
			}
		}
		pathFinder.updateFromTiles(tileMap); // markOpen 也清掉了单位脚下地形的墙: 按地形重新标出
	}

	// 场景 18: 依次运行事件脚本, 处理脚本停下等待的状态 (nextState)
	private void runScripts() {
		// New events move to the running list in FIFO order. Only element 0 runs each frame, so
		// queued scripts run one after another.
		while (events.size() > 0) {
			runningScripts.addElement(events.elementAt(0));
			events.removeElementAt(0);
		}
		if (runningScripts.size() == 0) {
			lockInput = false;
			needsRefresh = false;
			freezeTurn = false;
			// With nothing left to run, the locks are released and the previous scene is restored.
			// If that scene was 18 itself, scene 4 is used instead, so the runner does not
			// re-enter itself.
			state(0, screen.returnScreen == 18 ? 4 : screen.returnScreen, true);
			return;
		}
		EventScript ev = (EventScript) runningScripts.elementAt(0);
		switch (ev.nextState) {
			case 0:
				break;
			case 1:
			case 2:
			case 3: {
				// 是/否: 之后执行 9 (是) 或 10 (否) 类命令
				EventScript branch = new EventScript(ev.scriptId, ev.nextState == 1 ? 9 : 10, ev.triggerType, ev.actor);
				branch.pc = ev.pc + 1;
				runningScripts.setElementAt(branch, 0);
				ev = branch;
				break;
			}
			case 5:
				resume(ev);
				break;
			case 6:
				// Waits until the curtain has fully opened or closed, at height 0 or 40.
				if (renderer.curtainClosing ? renderer.curtainHeight < 40 : renderer.curtainHeight > 0) {
					return;
				}
				resume(ev);
				break;
			case 7:
				if (!script.stepTowards(cameraX, cameraY, panX, panY, 8)) {
					return;
				}
				lockInput = false;
				resume(ev);
				break;
			case 8:
				DialogPanel.getInstance(this).show(textGroups[ev.scriptId][targetCol], null, 0);
				resume(ev);
				break;
			case 9:
				// Waits moneyTarget frames counted in moneyTimer.
				if (++moneyTimer < moneyTarget) {
					return;
				}
				resume(ev);
				break;
			case 10:
				if (!script.waitForIdle()) {
					return;
				}
				lockInput = false;
				needsRefresh = false;
				resume(ev);
				break;
			case 11:
				if (!script.tryAdvance()) {
					return;
				}
				lockInput = false;
				freezeTurn = false;
				resume(ev);
				break;
			case 12:
				if (panels.size() > 0) {
					return;
				}
				resume(ev);
				break;
			default:
				resume(ev);
				break;
		}
		exitFlag = false;
		script.execute(ev);
		// Once execute takes the script off the running list, finish is called on it.
		if (!runningScripts.contains(ev)) {
			ev.finish();
		}
	}

	/**
	 * Clears the waiting state and steps past the command that waited.
	 */
	private void resume(EventScript ev) {
		ev.nextState = 0;
		ev.pc++;
	}

	// 游戏画面: 地图, 单位和效果, 屏幕特效, 主角 HUD, 菜单
	final void draw(Graphics g) {
		// Nothing is drawn until a map and hero exist and no load is in progress.
		if (tileMap == null || hero == null || loading) {
			return;
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		renderer.applyShake(g);
		if (!renderer.drawBlackout(g)) {
			renderer.drawMap(g);
			drawDrops(g);
			renderer.drawEntities(g);
		}
		renderer.drawFlash(g);
		// applyShake may move the origin. It is reset here so the curtain, HUD and menus are drawn
		// unshaken.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		renderer.drawCurtain(g);
		// The hero's HUD is hidden behind a menu or in view mode 2.
		if (menu == null && viewMode != 2) {
			hero.paint(g);
		}
		if (menu != null) {
			menu.paint(g);
		}
		for (int i = 0; i < panels.size(); i++) {
			((ItemMenu) panels.elementAt(i)).paint(g);
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	// 地上的掉落: 金币, 物品用数据里的图标 (列同 GameScreen.addItem)
	private void drawDrops(Graphics g) {
		// Drop layout: [0] item id, [1] and [2] map pixel, [3] kind, [4] passed to addItem. Kind 0
		// uses dataSet0, 6 uses dataSet1, 5 uses dataSet2 (icon column 6), and others use
		// dataSet3. Kind 7 reads column 10 and the rest read column 14.
		for (int i = 0; i < battle.drops.size(); i++) {
			short[] spawn = (short[]) battle.drops.elementAt(i);
			int kind = spawn[3];
			if (kind == 4) {
				screen.drawTileVector(g, screen.iconSheet, spawn[1] + view[6], spawn[2] + view[7], 21, 0, null);
			} else {
				Vector set = kind == 0 ? screen.dataSet0 : kind == 6 ? screen.dataSet1 : kind == 5 ? screen.dataSet2 : screen.dataSet3;
				int icon = GameScreen2.readPacked(set, spawn[0], kind == 5 ? 6 : kind == 7 ? 10 : 14, 0, null, false);
				screen.drawTileVector(g, screen.iconSheet, spawn[1] + view[6], spawn[2] + view[7], 9, icon, null);
			}
		}
	}

	// 菜单, 脚本或对话占用画面
	final boolean isBusy() {
		// True when the scene is not 4, the busy flag is set, or any panel is open.
		return counters[2] != 4 || busy || panels.size() > 0;
	}

	final boolean confirmReturnToTitle() {
		return DialogPanel.getInstance(this).confirm("返回主菜单吗？未保存的进度将会丢失。", 0);
	}

	// ---------------------------------------------------------------- 计费

	final boolean charge(int featureId) {
		// Shows a dialog with the purchase result either way, then returns whether the purchase
		// went through.
		PaymentCallback cb = new PaymentCallback();
		boolean paid = new MainCanvas(featureId).purchase(cb);
		DialogPanel.getInstance(this).show(paid ? "购买成功" : "购买未完成", null, 2);
		return paid;
	}

	// ---------------------------------------------------------------- 成就

	final void achieve(int id, boolean notify) {
		// Does nothing for an unknown id or one already earned, so repeated calls are harmless.
		// Ids without a case are granted on the first call. Each unlock adds 10 points, and notify
		// starts the hint animation on that achievement's name.
		if (id < 0 || id >= achieved.length || achieved[id] == 1) {
			return;
		}
		boolean reached;
		switch (id) {
			case 3:
				reached = hero.coinTotal >= 1000;
				break;
			case 4:
				reached = hero.coinTotal >= 10000;
				break;
			case 5:
				reached = hero.coinTotal >= 100000;
				break;
			case 15:
				reached = statHp > 0;
				break;
			case 16:
				reached = statMp > 0;
				break;
			case 19:
				reached = keyItems[0] == 1 && keyItems[1] == 1 && keyItems[2] == 1 && keyItems[3] == 1;
				break;
			case 20:
				reached = hero.comboCount >= 200;
				break;
			case 21:
				reached = statCrafts >= 10;
				break;
			default:
				reached = true;
				break;
		}
		if (!reached) {
			return;
		}
		achieved[id] = 1;
		achievementPoints += 10;
		if (notify) {
			hintTexts = achievementNames;
			hintIndex = id;
			animFrame = 0;
			animating = true;
		}
		redrawMask |= 1;
	}

	// ---------------------------------------------------------------- 坐标

	// 格子 (col,row) 中心的像素位置
	final void tileToPixel(int col, int row, short[] out) {
		// mapHeader[6..9] are the cell step vectors and [10],[11] the cell size. With steps 16/0
		// and 0/16 and size 16x16, cell (2,1) gives pixel (40,24).
		out[0] = (short) (col * mapHeader[6] + row * mapHeader[9] + (mapHeader[10] >> 1));
		out[1] = (short) (row * mapHeader[8] + col * mapHeader[7] + (mapHeader[11] >> 1));
	}

	/**
	 * Inverts tileToPixel with Cramer's rule. With the same 16-pixel grid, det = 256 and pixel
	 * (40,24) gives col 640/256 = 2 and row 384/256 = 1. Java division truncates toward zero, and
	 * clamp keeps the result inside the cell grid.
	 */
	final short[] pixelToTile(short x, short y, short[] out, boolean clamp) {
		if (out == null) {
			out = new short[2];
		}
		int det = mapHeader[6] * mapHeader[8] - mapHeader[9] * mapHeader[7];
		int col = (x * mapHeader[8] - y * mapHeader[9]) / det;
		int row = (y * mapHeader[6] - x * mapHeader[7]) / det;
		if (clamp) {
			col = Math.max(0, Math.min(col, layoutData[10] - 1));
			row = Math.max(0, Math.min(row, layoutData[11] - 1));
		}
		out[0] = (short) col;
		out[1] = (short) row;
		return out;
	}

	/**
	 * dir & 3 wraps any facing into 0..3. For example, step 2 with dir 1 moves x by +2.
	 */
	final short[] stepPosition(short x, short y, int step, int dir) {
		return new short[] { (short) (x + DIRECTION_OFFSETS[dir & 3][0] * step), (short) (y + DIRECTION_OFFSETS[dir & 3][1] * step) };
	}

	// 触摸方向 (朝向+1) -> 方向键
	final int mapKey(int direction) {
		// Facing 1 (down) maps to -2, 2 (right) to -4 and 3 (up) to -1. Facing 4 (left) and 0 fall
		// to -3.
		switch (direction) {
			case 1:
				return -2;
			case 2:
				return -4;
			case 3:
				return -1;
			default:
				return -3;
		}
	}

	// (x,y) 处 w*h 的身体碰到的单位; 碰到墙或地图外返回 self
	final Unit findUnitAt(short x, short y, int w, int h, Unit self, boolean walls, Effect effect, int mode) {
		// The four wall probes are inset one pixel from a w by h box centered on (x,y). Returning
		// self lets callers tell a wall from a free spot, which returns null. Partner, invisible
		// and removed units never block.
		if (walls && (blocked(x - w / 2 + 1, y - h / 2 + 1) || blocked(x + w / 2 - 1, y - h / 2 + 1) || blocked(x - w / 2 + 1, y + h / 2 - 1)
				|| blocked(x + w / 2 - 1, y + h / 2 - 1))) {
			return self;
		}
		short[] box = new short[] { (short) (x - w / 2), (short) (y - h), (short) (x + w / 2), y };
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit != self && unit.state[7] >= 0 && unit.visible && unit != partner && unit.inRange(box)) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Anything outside the map's pixel area counts as a wall.
	 */
	private boolean blocked(int x, int y) {
		if (x < 0 || y < 0 || x >= layoutData[8] || y >= layoutData[9]) {
			return true;
		}
		short[] tile = pixelToTile((short) x, (short) y, null, true);
		int field = tileMap[tile[1]][tile[0]] >> mapHeader[1] & tileMasks[0];
		return field < 1 || (tileTable[(field << 1) - 1] & 0x0F) != 0;
	}

	// 镜头对准 (x,y): 计算滚动偏移和可见格子范围
	final void centerOn(short x, short y, boolean snap, boolean full) {
		// The scroll offset is clamped so the view stays inside the map. If the map is narrower
		// than the screen, min gives a negative number and max returns 0. For example, x = 100 on
		// a 240-wide screen gives left = max(0, -20) = 0.
		cameraX = x;
		cameraY = y;
		int left = Math.max(0, Math.min(x - SCREEN_WIDTH / 2, layoutData[8] - SCREEN_WIDTH));
		int top = Math.max(0, Math.min(y - SCREEN_HEIGHT / 2, layoutData[9] - SCREEN_HEIGHT));
		view[6] = (short) -left;
		view[7] = (short) -top;
		short[] first = pixelToTile((short) left, (short) top, null, true);
		short[] last = pixelToTile((short) (left + SCREEN_WIDTH), (short) (top + SCREEN_HEIGHT), null, true);
		view[2] = first[0];
		view[3] = first[1];
		view[4] = last[0];
		view[5] = last[1];
		// The reference cell lies up to 6 columns past the last visible one, capped at the map
		// edge.
		int lastColumn = Math.min(view[4] + 6, layoutData[10] - 1);
		short[] pixel = new short[2];
		tileToPixel(lastColumn, view[3], pixel);
		view[0] = pixel[0];
		view[1] = pixel[1];
		if (full) {
			renderer.reset();
		}
		redrawMask |= 2;
	}

	/**
	 * Re-derives the unit's cell from its pixel position.
	 */
	final void placeUnit(Unit unit) {
		short[] tile = pixelToTile(unit.stats[0], unit.stats[1], null, true);
		unit.state[0] = (byte) tile[0];
		unit.state[1] = (byte) tile[1];
		redrawMask |= 2;
	}

	// 按行从上到下, 同行从右到左排列 units (MapRenderer.drawEntities 依赖这个顺序)
	final void sortEntities(int lastColumn, short firstRow, short[] window) {
		// Insertion sort by row ascending and, within a row, column descending. Equal cells keep
		// their order. For example, cells (3,2), (5,2) and (1,1) become (1,1), (5,2), (3,2).
		for (int i = 1; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			int j = i - 1;
			while (j >= 0) {
				Unit other = (Unit) units.elementAt(j);
				if (other.state[1] < unit.state[1] || other.state[1] == unit.state[1] && other.state[0] >= unit.state[0]) {
					break;
				}
				j--;
			}
			if (j + 1 != i) {
				units.removeElementAt(i);
				units.insertElementAt(unit, j + 1);
			}
		}
	}

	/**
	 * Moves the camera relative to its last target without a renderer reset.
	 */
	final void resetView(int dx, int dy) {
		centerOn((short) (cameraX + dx), (short) (cameraY + dy), false, false);
	}

	final void refreshMap() {
		redrawMask |= 2;
	}

	final void refreshHud() {
		redrawMask |= 1;
	}

	// '#' 键切换: 0 全部显示, 1 隐藏消息, 2 隐藏 HUD
	final void applyViewMode() {
		// Messages are hidden in both mode 1 and mode 2, and everything is marked for redraw.
		messagesHidden = viewMode != 0;
		redrawMask = 127;
	}

	// ---------------------------------------------------------------- 工具

	final int random(int n) {
		// >>> 1 clears the sign bit, so the result is in 0..n-1. An n of 0 throws
		// ArithmeticException.
		return (rand.nextInt() >>> 1) % n;
	}

	// 主角拥有的物品 id 数量: equip = 背包里的装备 (withEquipped 含已装备), 否则堆叠表
	final byte countItem(int id, boolean equip, boolean withEquipped) {
		// Without equip, the count is column 2 of the stack row. With equip, it counts loose
		// entries in itemList, and withEquipped adds the slots in itemTable whose stored value
		// minus 1 equals id.
		if (!equip) {
			return (byte) hero.itemStock[id][2];
		}
		int count = 0;
		for (int i = 0; i < hero.itemList.size(); i++) {
			if (((short[]) hero.itemList.elementAt(i))[0] == id) {
				count++;
			}
		}
		if (withEquipped) {
			for (int i = 0; i < hero.itemTable.length; i++) {
				if (hero.itemTable[i][0] - 1 == id) {
					count++;
				}
			}
		}
		return (byte) count;
	}

	// 武器精炼等级的攻击倍数
	static int refineBonus(short level) {
		// Triangular numbers: level 3 gives 3*4/2 = 6, and level 0 gives 0.
		return level * (level + 1) / 2;
	}
}
