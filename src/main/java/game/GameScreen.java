/*
 * Runs a player-controlled Unit. It turns key input into moves, attacks, skill casts and flight
 * toggles, and steps the unit forward with collision checks and triggered events. It draws a HUD
 * with HP, MP and experience bars, the level, a timer, a combo counter, quick-item counts, skill
 * slots with cooldown arcs and one message line. It also keeps the inventory: it adds coins,
 * materials, items, equipment and unique items, applies potions and lucky bags, and checks costs.
 * gainExperience calls setLevel, which reads per-level increases from world.dataSet7. showMessage
 * queues text that paint reads, and a cooldown set on a cast is checked in handleKeys and drawn as
 * an arc in paint.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Unit {

	private GameScreen2 world;
	private SaveManager reviveDialog;

	/**
	 * Remaining cooldown per skill slot, in the same 20-per-second ticks the timer display uses;
	 * zero lets handleKeys mark the slot's skill ready again.
	 */
	protected int[] skillCooldowns = new int[6];
	
	/**
	 * Six skill slots holding skill indices into skillLevels; -1 means empty, and every read first
	 * checks for >= 0.
	 */
	protected byte[] slots;
	protected Vector itemList = new Vector();
	
	protected short[][] itemTable = new short[8][11];

	protected short[][] itemStock, equipStock, recipes;
	
	protected short gemCount;
	protected short[][] gemList;
	protected short enchantScrollCount;

	protected short[][] enchantScrollList;
	
	protected short refineStoneCount;
	protected short materialOffset, bagCount;
	
	protected short enchantRowBase = 8, gemRowBase = 44;
	protected short bagCapacity;
	protected short reviveCount = 0;
	/**
	 * Pair of current experience and the threshold for the next level; paint fills the experience
	 * bar with 64 * [0] / [1] pixels.
	 */
	protected int[] expProgress = new int[]{0, 100};
	
	/**
	 * Alternating entries: a String message followed by an int[] of {y position, colour}, so the
	 * number of messages is size() / 2.
	 */
	protected Vector messageQueue = new Vector();

	protected int coinTotal = 0;
	
	protected short talentPoints = 0;
	protected int[] bonusValues = new int[5];
	protected String eliteName;
	protected String subtitleText;
	
	protected byte eliteNameTimer = 0;
	protected short comboTimer = 600;
	
	protected byte hpBarTicks = 50;
	protected byte selectedChoice = -1;
	protected byte bossPhase = 0;
	protected byte battleStep = 0;

	protected short statPoints;
	protected short[] spentPoints = new short[4];
	protected short partnerStatPoints;
	protected short[] partnerSpentPoints = new short[4];
	
	protected boolean isPaused = false;
	protected short comboCount = 0;
	
	protected byte weather = 0;
	protected short levelGoal = 10;

	protected boolean skillTutorial = false;
	protected short skillTutorialTimer = 0;

	protected boolean craftTutorial = false;
	protected short craftTutorialTimer = 0;

	protected boolean equipTutorial = false;
	protected short equipTutorialTimer = 0;

	protected boolean enchantTutorial = false;
	protected short enchantTutorialTimer = 0;

	protected boolean refineTutorial = false;
	protected short refineTutorialTimer = 0;

	protected boolean statsTutorial = false;
	protected short statsTutorialTimer = 0;

	protected boolean challengeTutorial = false;
	protected short challengeTutorialTimer = 0;

	protected boolean partnerTutorial = false;
	protected short partnerTutorialTimer = 0;
	
	protected byte gatherAmount = 0;
	protected short gatherKind;
	protected byte mode = 0;
	protected boolean isBusy = false;
	
	protected byte[][] routeSpawns = new byte[][] {
		new byte[] { 1, 5, 28, 2 },
		new byte[] { 12, 18, 13, 0 },
	};
	Unit target;
	protected byte partnerTag = 47;
	
	protected boolean isDirty = false;
	protected boolean isLoaded = false;

	protected boolean alertOn = false; // 首领血条
	protected boolean switching = false; // 脚本移动时主角在飞行
	protected boolean specialEvent = false;
	protected boolean linked = false; // 精灵功能已开启
	protected short ticksIdle, idleCounter;
	protected short[][] refineStoneList;
	
	/**
	 * world is taken from game.screen before allocateArrays, so the arrays are set up with the
	 * shared screen already in place.
	 */
	public GameScreen(GameContext game) {
		super(game);
		world = game.screen;
		bagCapacity = 32000;
		allocateArrays(true);
	}

	
	/**
	 * When absolute is false the amount is multiplied by world.scratchB[1] + 1, so 30 with
	 * scratchB[1] = 1 adds 60. The loop can raise several levels from one gain. Each pass
	 * subtracts the current threshold and raises the threshold by level * level + 100, using the
	 * level before it changes. Example: progress 90/100 at level 1, gain 20: 110 >= 100, so
	 * progress becomes 10, the threshold becomes 201 and the level becomes 2. At level 255 the
	 * progress is set to zero and the loop stops.
	 */
	final void gainExperience(int amount, boolean absolute) {
		if (!absolute) {
			expProgress[0] += amount * (world.scratchB[1] + 1);
		} else {
			expProgress[0] += amount;
		}
		while(expProgress[0] >= expProgress[1]) {
			if (stats[25] < 255) {
				expProgress[0] -= expProgress[1];
				expProgress[1] += stats[25] * stats[25] + 100;
				setLevel(stats[25] + 1, 1, true);
				// Resets state[47] to the length of a frame list taken from the screen's frame
				// sets, which restarts that timer on every level gained.
				state[47] = (byte)(game.screen.frameSets[game.resIds[0][1]][1].length);
				game.hero.talentPoints++;
				showMessage(game.strings[99] + stats[25] + game.strings[100]);
			} else {
				expProgress[0] = 0;
				break;
			}
		}
	}


	// 主角等级: mode 0 新角色 (数据表 1 行 0), mode 1 升级 (每级增长, 属性点给主角和精灵)
	final void setLevel(int level, int mode, boolean refill) {
		if (mode == 0) {
			loadFromTable(1, 0, false);
		} else {
			// Mode 1 adds fixed increases from row 0 of dataSet7: max HP, max MP and stat points.
			// Partner stat points come from row 1, column 43. Mode 0 instead reloads the base
			// values from table row 0.
			hp[1] += GameScreen2.readPacked(world.dataSet7, 0, 41, 0, null, false);
			stats[6] += GameScreen2.readPacked(world.dataSet7, 0, 42, 0, null, false);
			statPoints += GameScreen2.readPacked(world.dataSet7, 0, 43, 0, null, false);
			partnerStatPoints += GameScreen2.readPacked(world.dataSet7, 1, 43, 0, null, false);
		}
		stats[25] = (short) level;
		// With refill, current HP and MP (hp[0], stats[4]) are set to their maxima (hp[1],
		// stats[6]). Without it a level-up raises only the maxima.
		if (refill) {
			hp[0] = hp[1];
			stats[4] = stats[6];
		}
	}

	/**
	 * Resets skills, status timers, level, experience and slots for a new game, then gives
	 * starting stock through addItem.
	 */
	final void resetForNewGame() {
		for (int i = 0; i < game.hero.skillLevels.length; i ++) {
			game.hero.skillLevels[i][1] = 0;
		}

		for (int i = 0; i < statusTimers.length; i ++) {
			statusTimers[i] = 0;
		}
		
		stats[12] = 0;
		stats[23] = 0;
		// Slots 0 and 1 start with skills 0 and 4; the other four are empty (-1).
		slots = new byte[6];
		bonusValues = new int[5];
		
		state[13] = 1;
		setLevel(1, 0, false);
		
		reviveCount = 0;
		slots[0] = 0;
		slots[1] = 4;
		slots[2] = -1;
		slots[3] = -1;
		slots[4] = -1;
		slots[5] = -1;
		
		
		battleStep = 0;
		expProgress[0] = 0;
		expProgress[1] = 100;
		
		partnerOut = false;
		hasted = false;
		
		world.switchItem(0, 0);
		
		// Adds 10 each of general items 0 and 4 without messages. These land in itemStock rows 0
		// and 4, which paint sums into its two quick-item counters.
		addItem(0, 6, 10, false);
		addItem(4, 6, 10, false);
	}
	
	/**
	 * Handles the unit's death. If world.scratchB[6] is zero, revival is free. Otherwise a
	 * remaining revive in world.stateFlag is offered. When none remain, game.charge(1) is tried,
	 * and success grants two more revives, a save and 10000 coins. Failing the charge, or
	 * declining a revive, shows a failure dialog and sets game.quit.
	 */
	final void endAction() {
		game.busy = true;
		
		world.hideMarkers = false;
		// Because of short-circuit evaluation, charge(1) is only attempted when charging is active
		// and no revives are left.
		if (world.scratchB[6] != 0 && world.stateFlag <= 0 && !game.charge(1)) {
			DialogPanel.getInstance(game).show("游戏失败", null, 2);
			game.quit = true;
			return;
		}
		world.hideMarkers = false;
		setAction(state[9], state[11], 0);
		game.busy = false;
		
		game.hero.invincibleTicks = 200;
		
		if (world.scratchB[6] == 0) {
			DialogPanel.getInstance(game).show("不当心挂了？现在试玩大优惠，免费送你原地复活。", null, 2);
		} else {
			if (world.stateFlag > 0) {

				// The Chinese text states the count of remaining revives; answering yes uses one
				// and saves at once through SaveManager.
				if (DialogPanel.getInstance(game).confirm("您还有" + world.stateFlag + "次原地复活的机会，是否使用？", 0)) {
					world.stateFlag--;
					reviveDialog = new SaveManager(game);
					reviveDialog.saveAll();
					reviveDialog = null;
				} else {
					DialogPanel.getInstance(game).show("游戏失败", null, 2);
					game.quit = true;
				}
			} else {
				
				world.stateFlag = 2;
				reviveDialog = new SaveManager(game);
				reviveDialog.saveAll();
				reviveDialog = null;
				// Coins are capped at 99999999 here as in addItem, then the coin achievements 3 to
				// 5 are rechecked.
				game.hero.coinTotal += 10000;
				if (game.hero.coinTotal > 99999999) {
					game.hero.coinTotal = 99999999;
				}
				game.achieve(3, true);
				game.achieve(4, true);
				game.achieve(5, true);
			}
		}
		
		damagePopups.removeAllElements();
		
		// Clears statusTimers 8 to 13 and restores state[75] and state[22] from state[31] and
		// state[32]. stepForward reads state[22] as step size and state[75] as the hit delay, so
		// effects that changed them end on revival.
		for (int i = 0; i < 6; i ++) {
			statusTimers[i + 8] = 0;
		}
		state[43] = 0;
		
		state[75] = state[31];
		state[22] = state[32];
		
		// 复活血球回满
		hp[0] = hp[1];
		stats[4] = stats[6];
	}
	
	/**
	 * itemType selects the store. 4 is coins, where itemId is the amount and quantity is ignored.
	 * 5 is a material in itemStock at itemId + materialOffset, 6 is a general item in itemStock,
	 * and 7 is equipment in equipStock. Any other type is a unique item in itemList. Counts in the
	 * stock tables are capped at 99: holding 95 and adding 10 sets 99 and shows message 40 without
	 * calling tryAdjustStock. Returns false only when tryAdjustStock refuses.
	 */
	final boolean addItem(int itemId, int itemType, int quantity, boolean showMsg) {
		
		String itemName = "";
		String[] nameBuf = new String[] { "" };
		if (itemType == 4) {
			// A negative itemId spends coins. Only the upper bound is clamped here.
			coinTotal += itemId;
			if (coinTotal > 99999999) {
				coinTotal = 99999999;
			}
			if (itemId < 0) {
				if (showMsg) {
					showMessage("失去 " + game.strings[41] + (-itemId));
				}
			} else {
				if (showMsg) {
					showMessage("获得 " + game.strings[41] + itemId);
				}
			}
			
			game.achieve(3, true);
			game.achieve(4, true);
			game.achieve(5, true);
		} else if (itemType == 5) {
			//材料
			if (itemStock[itemId + game.hero.materialOffset][2] + quantity > 99) {
				itemStock[itemId + game.hero.materialOffset][2] = 99;
				if (showMsg) {
					showMessage(game.strings[40]);
				}
			} else {
				// game.battle.tryAdjustStock must accept the change first; on refusal no stock
				// changes and message 39 is shown.
				if (!game.battle.tryAdjustStock(itemId + game.hero.materialOffset, GameScreen2.readPacked(world.dataSet2, itemId, 2, 0, null, false), quantity, false)) {
					if (showMsg) {
						showMessage(game.strings[39]);
					}
					return false;
				}
				
				itemStock[itemId + game.hero.materialOffset][0] = (short)(itemId + game.hero.materialOffset);
				itemStock[itemId + game.hero.materialOffset][1] = 2;
				itemStock[itemId + game.hero.materialOffset][2] += quantity;
				itemStock[itemId + game.hero.materialOffset][3] = (short)GameScreen2.readPacked(world.dataSet2, itemId, 2, 0, null, false);
				itemStock[itemId + game.hero.materialOffset][4] = (short)GameScreen2.readPacked(world.dataSet2, itemId, 6, 0, null, false);
				
				GameScreen2.readPacked(game.screen.dataSet2, itemId, 0, 0, nameBuf, false);
				itemName = nameBuf[0];
				// Item names are stored as '/'-separated text in the data sets; only the first
				// part is shown.
				itemName = GameScreen2.split(itemName, '/')[0];
				if (quantity < 0) {

					if (showMsg) {
						showMessage("失去 " + itemName  + " X" + (-quantity));
					}
				} else {
					if (showMsg) {
						showMessage("获得 " + itemName  + " X" + quantity);
					}
				}
				
			}
		} else if (itemType == 6) {
			//一般道具
			if (itemStock[itemId][2] + quantity > 99) {
				itemStock[itemId][2] = 99;
				if (showMsg) {
					showMessage(game.strings[40]);
				}
			} else {
				if (!game.battle.tryAdjustStock(itemId, GameScreen2.readPacked(world.dataSet1, itemId, 1, 0, null, false), quantity, false)) {
					if (showMsg) {
						showMessage(game.strings[39]);
					}
					return false;
				}
				
				// General item rows are stamped with category 1 and two values from dataSet1
				// columns 1 and 14.
				itemStock[itemId][0] = (short)itemId;
				itemStock[itemId][1] = 1;
				itemStock[itemId][2] += quantity;
				itemStock[itemId][3] = (short)GameScreen2.readPacked(world.dataSet1, itemId, 1, 0, null, false);
				itemStock[itemId][4] = (short)GameScreen2.readPacked(world.dataSet1, itemId, 14, 0, null, false);
				
				GameScreen2.readPacked(game.screen.dataSet1, itemId, 0, 0, nameBuf, false);
				itemName = nameBuf[0];
				itemName = GameScreen2.split(itemName, '/')[0];
				if (quantity < 0) {

					if (showMsg) {
						showMessage("失去 " + itemName  + " X" + (-quantity));
					}
				} else {
					if (showMsg) {
						showMessage("获得 " + itemName  + " X" + quantity);
					}
				}
			}
		} else if (itemType == 7) {
			//装备
			if (equipStock[itemId][2] + quantity > 99) {
				equipStock[itemId][2] = 99;
				if (showMsg) {
					showMessage(game.strings[40]);
				}
			} else {
				
				equipStock[itemId][0] = (short)itemId;
				equipStock[itemId][1] = 3;
				equipStock[itemId][2] += quantity;
				equipStock[itemId][3] = (short)GameScreen2.readPacked(world.dataSet3, itemId, 1, 0, null, false);
				equipStock[itemId][4] = (short)GameScreen2.readPacked(world.dataSet3, itemId, 10, 0, null, false);
				
				GameScreen2.readPacked(game.screen.dataSet3, itemId, 0, 0, nameBuf, false);
				itemName = nameBuf[0];
				itemName = GameScreen2.split(itemName, '/')[0];
				if (quantity < 0) {

					if (showMsg) {
						showMessage("失去 " + itemName  + " X" + (-quantity));
					}
				} else {
					if (showMsg) {
						showMessage("获得 " + itemName  + " X" + quantity);
					}
				}
			}
		} else {

			// A unique item always passes quantity 1 as the second value to tryAdjustStock,
			// whatever dataSet0 holds.
			if (!game.battle.tryAdjustStock(itemId, 1, quantity, false)) {
				if (showMsg) {
					showMessage(game.strings[39]);
				}
				return false;
			}
			
			GameScreen2.readPacked(game.screen.dataSet0, itemId, 0, 0, nameBuf, false);
			itemName = nameBuf[0];
			itemName = GameScreen2.split(itemName, '/')[0];
			// Removal deletes only the first itemList entry matching both id and type. New entries
			// store type 0, so removal matches when called with itemType 0.
			if (quantity < 0) {
				int i;
				for (i = 0; i < itemList.size(); i ++) {
					short[] slot = (short[])itemList.elementAt(i);

					if (itemId == slot[0] && itemType == slot[1]) {
						itemList.removeElementAt(i);
						break;
					}
				}
				
				if (showMsg) {
					showMessage("失去 " + itemName  + " X" + (-quantity));
				}
				return true;
			}

			
			// A unique item entry is 11 shorts: {id, 0, count 1, dataSet0 column 1, six zero
			// fields, dataSet0 column 14}. One entry is added per call, whatever the quantity.
			short[] slot = new short[11];
			slot[0] = (short)itemId;
			slot[1] = 0;
			slot[2] = 1;
			slot[3] = (short)GameScreen2.readPacked(world.dataSet0, itemId, 1, 0, null, false);
			slot[4] = 0;
			slot[5] = 0;
			slot[6] = 0;
			slot[7] = 0;
			slot[8] = 0;
			slot[9] = 0;
			slot[10] = (short)GameScreen2.readPacked(world.dataSet0, itemId, 14, 0, null, false);
			
			itemList.addElement(slot);
			
			if (showMsg) {
				showMessage("获得 " + itemName  + " X" + quantity);
			}
			// Items 149 to 152 set flags keyItems[0] to [3].
			if (itemId == 149) {
				game.keyItems[0] = 1;
			}
			if (itemId == 150) {
				game.keyItems[1] = 1;
			}
			if (itemId == 151) {
				game.keyItems[2] = 1;
			}
			if (itemId == 152) {
				game.keyItems[3] = 1;
			}
			
			game.achieve(19, true);
		}
		return true;
	}
	
	protected boolean isHidden = false;
	private void showMessage(String msg) {
		game.messagesHidden = false;
		// Skips message 39 when the last queued message (its text is at size() - 2) is the same,
		// so repeated failed adds queue it once.
		if (messageQueue.size() > 1 && game.strings[39].equals(msg) && msg.equals(messageQueue.elementAt(messageQueue.size() - 2).toString())) {
			return;
		}
		int[] message = new int[2];

		// Each new message is placed one lineHeight below the previous: with two messages queued
		// (size 4) the third gets y = screenHeight - 30 + 2 * lineHeight.
		message[0] = GameScreen2.screenHeight - 30 + messageQueue.size() / 2 * world.lineHeight;
		message[1] = 0xFFFFFF;

		messageQueue.addElement(msg);
		messageQueue.addElement(message);
	}
	
	protected boolean animToggle;

	/**
	 * The kind is read from dataSet1 column 1: 9 restores HP, 10 restores MP, 14 opens a lucky
	 * bag. Potions restore column 3 * 10 points, clamped to the maximum, and refuse when already
	 * full. Any successful use, including an unknown kind, rechecks achievements 15 and 16 and
	 * returns true.
	 */
	final boolean useItem(int itemId) {
		int i, j;
		int itemType = GameScreen2.readPacked(game.screen.dataSet1, itemId, 1, 0, null, false);
		if (itemType == 9) {
			//药剂
			if (hp[0] == hp[1]) {
				DialogPanel.getInstance(game).show("满血无法使用药剂", null, 2);
				return false;
			} else {
				int point = GameScreen2.readPacked(game.screen.dataSet1, itemId, 3, 0, null, false) * 10;
				hp[0] += point;
				if (hp[0] > hp[1]) {
					hp[0] = hp[1];
				}
				game.statHp ++;
			}
		} else if (itemType == 10) {
			//魔药
			if (stats[4] == stats[6]) {
				DialogPanel.getInstance(game).show("满蓝无法使用药剂", null, 2);
				return false;
			} else {
				int point = GameScreen2.readPacked(game.screen.dataSet1, itemId, 3, 0, null, false) * 10;
				stats[4] += point;
				if (stats[4] > stats[6]) {
					stats[4] = stats[6];
				}
				game.statMp ++;
			}
		} else if (itemType == 14) {
			//福袋
			Vector rewards = new Vector();
			String itemName = "";
			String[] nameBuf = new String[] { "" };
			boolean full = false; // 背包装不下的奖励不算获得
			// A bag has three reward rows. Columns i*3+2, i*3+3 and i*3+4 hold the reward type,
			// its value and a percent chance. With rate 30 the reward is given when
			// game.random(100) returns below 30. Type 0 is skipped.
			for (i = 0; i < 3; i ++) {
				int type = GameScreen2.readPacked(game.screen.dataSet1, itemId, i * 3 + 2, 0, null, false);
				int rate = GameScreen2.readPacked(game.screen.dataSet1, itemId, i * 3 + 4, 0, null, false);
				int random = game.random(100);
				if (type != 0 && random < rate) {
					int reward = GameScreen2.readPacked(game.screen.dataSet1, itemId, i * 3 + 3, 0, null, false);
					int quantity = game.random(3) + 1;
					switch (type) {
						case 1: // item
							// Item rewards always add one unique item (type 0), whatever the
							// rolled quantity.
							if (!addItem(reward, 0, 1, false)) {
								full = true;
								break;
							}
							
							GameScreen2.readPacked(game.screen.dataSet0, reward, 0, 0, nameBuf, false);
							itemName = nameBuf[0];
							itemName = GameScreen2.split(itemName, '/')[0];
							
							rewards.addElement(itemName + " X" + 1);
							break;
						case 2: // 材料
							Vector materials = new Vector();
							// Materials are chosen by dataSet2 column 4. Its tens must equal the
							// reward's tens, and a reward ending in 0 accepts any ones digit.
							// Reward 30 accepts 30 to 39, while 32 accepts only 32. One match is
							// picked at random.
							for (j = 0; j <= world.dataSet2.size() / 2 - 2; j ++) {
								int ability = GameScreen2.readPacked(world.dataSet2, j, 4, 0, null, false);
								if (ability / 10 == reward / 10) {
									if (reward % 10 == 0) {
										materials.addElement(j + "");
									} else if (ability % 10 == reward % 10) {
										materials.addElement(j + "");
									}
								}
							}
							
							if (materials.size() > 0) {
								byte materialId = (byte)Integer.parseInt(materials.elementAt((byte)game.random(materials.size())).toString());
								if (!addItem(materialId, 5, quantity, false)) {
									full = true;
									break;
								}
								
								GameScreen2.readPacked(game.screen.dataSet2, materialId, 0, 0, nameBuf, false);
								itemName = nameBuf[0];
								itemName = GameScreen2.split(itemName, '/')[0];
								
								rewards.addElement(itemName + " X" + quantity);
							}
							break;
						case 3: // 一般道具
							if (!addItem(reward, 6, quantity, false)) {
								full = true;
								break;
							}
							
							GameScreen2.readPacked(game.screen.dataSet1, reward, 0, 0, nameBuf, false);
							itemName = nameBuf[0];
							itemName = GameScreen2.split(itemName, '/')[0];
							
							rewards.addElement(itemName + " X" + quantity);
							break;
						case 4: // 金钱
							// Coin rewards vary by spread percent: reward 500 with spread -20
							// gives 500 + 500 * -20 / 100 = 400, and with spread 20 gives 600.
							int spread = game.random(41) - 20;
							addItem(reward + reward * spread / 100, 4, 0, false);
							
							rewards.addElement("金钱" + (reward + reward * spread / 100));
							break;
						case 5: // 装备
							if (!addItem(reward, 7, quantity, false)) {
								full = true;
								break;
							}
							
							GameScreen2.readPacked(game.screen.dataSet3, reward, 0, 0, nameBuf, false);
							itemName = nameBuf[0];
							itemName = GameScreen2.split(itemName, '/')[0];
							
							rewards.addElement(itemName + " X" + quantity);
							break;
						default:
							break;
					}
				}
			}
			
			// Up to three granted rewards are joined with commas. A reward that did not fit only
			// matters when nothing at all was granted; then message 39 is shown and false is
			// returned.
			if (rewards.size() > 0) {
				String text;
				String firstReward = rewards.elementAt(0).toString();
				String secondReward = "";
				String thirdReward = "";
				text = firstReward;
				if (rewards.size() > 1) {
					secondReward = "," + rewards.elementAt(1).toString();
				}
				if (rewards.size() > 2) {
					thirdReward = "," + rewards.elementAt(2).toString();
				}
				DialogPanel.getInstance(game).show("恭喜你获得了" + text + secondReward + thirdReward, null, 2);
			} else if (full) {
				DialogPanel.getInstance(game).show(game.strings[39], null, 2);
				return false;
			} else {
				DialogPanel.getInstance(game).show("福袋里什么都没，谢谢参与", null, 2);
			}
		}
		
		game.achieve(15, true);
		game.achieve(16, true);
		return true;
	}

	/**
	 * Kind 0 checks coins against quantity * 100, so quantity 5 needs 500. Kinds 1 and 2 count
	 * item value with different countItem flags. Any other kind counts the material row value +
	 * materialOffset.
	 */
	final boolean meetsRequirement(int kind, int value, int quantity) {

		if (kind == 0) {
			if (game.hero.coinTotal >= quantity * 100) {
				return true;
			}
		} else if (kind == 1) {
			if (game.countItem(value, true, true) >= quantity) {
				return true;
			}
		} else if (kind == 2) {
			if (game.countItem(value, false, false) >= quantity) {
				return true;
			}
		} else {
			if (game.countItem(value + game.hero.materialOffset, false, false) >= quantity) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Called with skill indices from slots. For indices 2, 3 and 6 to 8 the cooldown is reduced by
	 * skillLevels[14][1].
	 */
	private static boolean isRangedClass(int cls) {
		if (cls >= 2 && cls <= 3 || cls >= 6 && cls <= 8) {
			return true;
		}
		return false;
	}
	
	/**
	 * Actions 0, 1, 11, 12 and 18 accept direction keys; in any other action moveDir stays -1.
	 */
	private static boolean isWalkable(byte act) {
		if (act == 0 || act == 1 || act == 11 || act == 12 || act == 18) {
			return true;
		}
		return false;
	}

	/**
	 * Called with the current key or a direction. Without one, a walking unit returns to action 0,
	 * or 12 when BattleController.flipped is set, and action 11 sets moved so the next stepForward
	 * stands still. While action is 8 or 5, input is ignored. Otherwise direction is mapped to a
	 * key code, and the fire key, arrows, keys '1', '3', '7', '9', '*' (skill slots 0 to 4), '#'
	 * and '0' are handled.
	 */
	final void handleKeys(int keyCode, boolean walking, int direction) {
		short[] pos = null;
		Unit unitAhead = null;
		if (eliteNameTimer > 0) {
			eliteNameTimer--;
		}

		int i;
		// Once a slot's cooldown counter reaches zero, its skill's ready value [4] is set back to
		// [2], which both the cast check and the paint arc use.
		for (i = 0; i < 6; i ++) {
			if (slots[i] >= 0 && skillLevels[slots[i]][4] < skillLevels[slots[i]][2]) {
				if (skillCooldowns[i] == 0) {
					skillLevels[slots[i]][4] = skillLevels[slots[i]][2];
				}
			}
		}
		
		if (keyCode == 0 && direction == 0) {
			game.redrawMask |= 1;
			if (walking && state[10] != 0 && state[10] != 12) {
				if (BattleController.flipped) {
					setAction(state[9], state[11], 12);
				} else {
					setAction(state[9], state[11], 0);
				}
			}
			if (state[10] == 11) {
				moved = true;
				return;
			}
		} else if (state[10] == 8 || state[10] == 5) {

		} else {
			int moveDir = -1;
			boolean attack = false;
			if (direction != 0) {

				keyCode = game.mapKey(direction);
			}
			switch (keyCode) {
				case -5:
				case 53:
					// The fire key first looks one step ahead (state[22], not doubled). A unit
					// there with trigger 7 starts its event script and switches the game to state
					// 18, with returnScreen 4 to come back, instead of attacking.
					pos = game.stepPosition(stats[0], stats[1], state[22], state[9]);
					short ny = pos[1];
					unitAhead = game.findUnitAt(pos[0], ny, typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, true, null, 3);
					if (unitAhead != null && unitAhead != this && unitAhead.frames != null && unitAhead.hasTrigger(7)) {
						setAction(state[9], state[11], 0);
						EventScript event = new EventScript(unitAhead.state[8], 7, game.groupState(-1, unitAhead.state[8], 0, false), unitAhead);
						game.events.addElement(event);
						game.screen.returnScreen = 4;
						game.state(0, 18, true);
						break;
					}
					getSide();
					attack = true;
					world.resetKeys();
					break;
				case -4:
				case 54:
					// go right
					if (isWalkable(state[10])) {
						// While statusTimers[12] is positive, each direction is reversed: right
						// moves as left, up moves as down, and so on. moveDir 0 to 3 are down,
						// right, up, left.
						if (statusTimers[12] <= 0) {
							moveDir = 1;
						} else {
							moveDir = 3;
						}
					}
					break;
				case -3:
				case 52:
					// go left
					if (isWalkable(state[10])) {
						if (statusTimers[12] <= 0) {
							moveDir = 3;
						} else {
							moveDir = 1;
						}
					}
					break;
				case -2:
				case 56:
					// go down
					if (isWalkable(state[10])) {
						if (statusTimers[12] <= 0) {
							moveDir = 0;
						} else {
							moveDir = 2;
						}
					}
					break;
				case -1:
				case 50:
					// go up
					if (isWalkable(state[10])) {
						if (statusTimers[12] <= 0) {
							moveDir = 2;
						} else {
							moveDir = 0;
						}
					}
					break;
				case 35:
					// '#' cycles game.viewMode through 0, 1 and 2.
					game.viewMode ++;
					if (game.viewMode > 2) {
						game.viewMode = 0;
					}
					game.applyViewMode();
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 49:
					// A cast needs the skill ready ([4] >= [2]) and enough MP, and castSkill must
					// succeed. Only then is MP spent and the cooldown set to (base - reduction) *
					// 1000 / 50. A base of 3 with no reduction gives 60 ticks, three seconds at
					// the timer's 20 ticks per second.
					if (slots[0] >= 0) {
						if (skillLevels[slots[0]][4] >= skillLevels[slots[0]][2] && stats[4] >= getMpCost(slots[0])) {
							if (game.battle.castSkill(this, skillLevels[slots[0]], state[9])) {
								state[44] = slots[0];
								
								stats[4] -= getMpCost(slots[0]);
								
								skillCooldowns[0] = (skillLevels[slots[0]][2] - 
									(isRangedClass(slots[0]) ? skillLevels[14][1] : 0)) 
									* 1000 / 50;
								skillLevels[slots[0]][4] = 0;
							}
						}
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 51:
					if (slots[1] >= 0) {
						if (skillLevels[slots[1]][4] >= skillLevels[slots[1]][2] && stats[4] >= getMpCost(slots[1])) {
							if (game.battle.castSkill(this, skillLevels[slots[1]], state[9])) {
								state[44] = slots[1];
								
								stats[4] -= getMpCost(slots[1]);
								
								skillCooldowns[1] = (skillLevels[slots[1]][2] - 
									(isRangedClass(slots[1]) ? skillLevels[14][1] : 0)) 
									* 1000 / 50;
								skillLevels[slots[1]][4] = 0;
							}
						}
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 55:
					if (slots[2] >= 0) {
						if (skillLevels[slots[2]][4] >= skillLevels[slots[2]][2] && stats[4] >= getMpCost(slots[2])) {
							if (game.battle.castSkill(this, skillLevels[slots[2]], state[9])) {
								state[44] = slots[2];
								
								stats[4] -= getMpCost(slots[2]);
								
								skillCooldowns[2] = (skillLevels[slots[2]][2] - 
									(isRangedClass(slots[2]) ? skillLevels[14][1] : 0)) 
									* 1000 / 50;
								skillLevels[slots[2]][4] = 0;
							}
						}
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 57:
					if (slots[3] >= 0) {
						if (skillLevels[slots[3]][4] >= skillLevels[slots[3]][2] && stats[4] >= getMpCost(slots[3])) {
							if (game.battle.castSkill(this, skillLevels[slots[3]], state[9])) {
								state[44] = slots[3];
								
								stats[4] -= getMpCost(slots[3]);

								skillCooldowns[3] = (skillLevels[slots[3]][2] - 
									(isRangedClass(slots[3]) ? skillLevels[14][1] : 0)) 
									* 1000 / 50;
								skillLevels[slots[3]][4] = 0;
							}
						}
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 42:
					if (slots[4] >= 0) {
						if (skillLevels[slots[4]][4] >= skillLevels[slots[4]][2] && stats[4] >= getMpCost(slots[4])) {
							if (game.battle.castSkill(this, skillLevels[slots[4]], state[9])) {
								state[44] = slots[4];
								
								stats[4] -= getMpCost(slots[4]);

								skillCooldowns[4] = (skillLevels[slots[4]][2] - 
									(isRangedClass(slots[4]) ? skillLevels[14][1] : 0)) 
									* 1000 / 50;
								skillLevels[slots[4]][4] = 0;
							}
						}
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				case 48:
					// flight
					if (levelGoal == 10) {
						DialogPanel.getInstance(game).show("未开启飞行剧情", null, 2);
					} else if (world.scratchB[7] == 1 || world.scratchB[6] == 0) {
						game.battle.toggleFlight(state[9]);
					} else if (!BattleController.flipped) {
						if (game.charge(2)) {
							world.scratchB[7] = 1;
							reviveDialog = new SaveManager(game);
							reviveDialog.saveAll();
							reviveDialog = null;
							DialogPanel.getInstance(game).show(game.strings[104], null, 2);
						}
					} else {
						game.battle.toggleFlight(state[9]);
					}
					game.redrawMask |= 1;
					world.clearHitBoxes();
					world.clearPointer();
					world.resetKeys();
					break;
				default:
					break;
			}
			if (attack) {

				// From idle or walking an attack starts action 3 at combo stage 0. During action
				// 3, a press in the last frames of the animation advances state[12] once per
				// animToggle, wrapping from 3 back to 0.
				switch (state[10]) {
					case 0:
					case 1:
						state[12] = 0;
						state[42] = 0;
						setAction(state[9], state[11], 3);
						break;
					case 3:
						if (state[6] > frames[state[7]].length - 4) {
							if (animToggle) {
								state[12] ++;
								animToggle = false;
							}
							if (state[12] > 3) {
								state[12] = 0;
							}
						}
						break;
					default:
						break;
				}
				game.redrawMask |= 1;
			}
			if (moveDir >= 0) {
				moved = false;

				// In action 18 a direction key sets state[22] to 5 and only turns, keeping action
				// 18.
				if (state[10] == 18) {

					if (state[10] == 18) {

						state[22] = 5;
					}

					setAction(moveDir, moveDir, state[10]);
					game.redrawMask |= 1;

					return;
				}
				
				// The first press in a new direction only turns the unit; a second press in the
				// same direction starts walking (action 1, or 11 when flipped) from frame 1.
				if (state[9] != moveDir) {
					// change dir
					setAction(moveDir, moveDir, state[10]);
				} else {
					if (state[10] != 1 && state[10] != 11) {
						if (BattleController.flipped) {
							setAction(moveDir, moveDir, 11);
						} else {
							setAction(moveDir, moveDir, 1);
						}
						state[6] = 1;
						game.redrawMask |= 1;
					}
				}
			}
		}
	}

	/**
	 * Moves the unit state[22] * 2 pixels ahead. A pending moved flag makes this step zero and
	 * switches to action 12. When walking is 1, a unit ahead with no frames blocks the move and
	 * returns true, and one with trigger 4 starts its event and returns true. In every other case
	 * a unit without frames does not block. Returns false whether the unit moved or was stopped by
	 * a unit with frames.
	 */
	final boolean stepForward(int walking, byte action) {
		byte distance = (byte)(state[22] << 1);
		if (moved) {
			distance = 0;
			setAction(state[9], state[11], 12);
			moved = false;
		}

		short[] pos = game.stepPosition(stats[0], stats[1], distance, state[9]);
		short nx = pos[0];
		short ny = pos[1];
		Unit hit = game.findUnitAt(nx, ny, typeInfo >> 16 & 0xFF, typeInfo >>> 24, this, true, null, 3);
		if (hit != null && hit != this) {
			if (walking == 1) {
				if (hit.frames == null) return true;
				if (hit.hasTrigger(4)) {
					EventScript event = new EventScript(hit.state[8], 4, game.groupState(-1, hit.state[8], 0, false), hit);
					game.events.addElement(event);
					game.screen.returnScreen = 4;
					game.state(0, 18, true);
					return true;
				}
			}
			
			if (hit.frames == null) {
				hit = null;
			}
		}
		// In action 18, when bit 1 of loadHitBoxes is set, each 4-short hit box is shifted by the
		// unit's position and passed to attackArea. With delay = state[75] * frameDelay, for
		// example 2 * 3 = 6, hits fall on ticks where animTick % 6 == 0; a delay below 2 hits
		// every call.
		if (action == 18 && ((loadHitBoxes(state[7], state[6], 1) >> 1) & 0x1) == 1) {
			int delay;
			for (int j = 0; j < hitBoxes.length / 4; j ++) {
				short[] box = new short[4];
				box[0] = (short)(hitBoxes[j << 2] + stats[0]);
				box[1] = (short)(hitBoxes[(j << 2) + 1] + stats[1]);
				box[2] = (short)(hitBoxes[(j << 2) + 2] + stats[0]);
				box[3] = (short)(hitBoxes[(j << 2) + 3] + stats[1]);
				delay = state[75] * frameDelay;
				if (delay < 2 || animTick % delay == 0) {
					attackArea(box, 18);
				}
			}
		}
	
		// Only an unblocked move updates the pixel position, the tile coordinates state[0] and
		// state[1] from pixelToTile, and redraw bit 2.
		if (hit == null) {
			stats[0] = nx;
			stats[1] = ny;
			pos = game.pixelToTile(stats[0], stats[1], null, true);
			state[0] = (byte)pos[0];
			state[1] = (byte)pos[1];

			game.redrawMask |= 2;
		}
		return false;
	}

	private void drawText(javax.microedition.lcdui.Graphics g, int x, int y, String text) {
		game.screen.drawText(g, x, y, text, false, null, 6, 5);
	}

	/**
	 * Draws nothing if the unit has no frames or isHidden is set. Layout comes from anchors in
	 * world.iconSheet.
	 */
	final void paint(javax.microedition.lcdui.Graphics g) {
		if (frames == null) {
			return;
		}

		if (isHidden) {
			return;
		}
		
		world.drawTileVector(g, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, -1, null);
		
		short[] point = null;
		short i;
		
		point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, 0);
		// Bars are 64 pixels wide and clipped to the filled part: HP 30 of 120 gives 64 * 30 / 120
		// = 16 pixels. Clip arrays hold {left, top, right, bottom} with a height of 5.
		int fillWidth = (64 * hp[0] / hp[1]);
		short[] clip = new short[4];
		clip[0] = point[0];
		clip[1] = point[1];
		clip[2] = (short)(fillWidth + point[0]);
		clip[3] = (short)(point[1] + 5);
		world.drawTileVector(g, world.iconSheet, point[0], point[1], 1, 0, clip);

		point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, 1);
		fillWidth = (64 * stats[4] / stats[6]);
		clip = new short[4];
		clip[0] = point[0];
		clip[1] = point[1];
		clip[2] = (short)(fillWidth + point[0]);
		clip[3] = (short)(point[1] + 5);
		world.drawTileVector(g, world.iconSheet, point[0], point[1], 1, 1, clip);

		point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, 2);
		fillWidth = (64 * expProgress[0] / expProgress[1]);
		clip = new short[4];
		clip[0] = point[0];
		clip[1] = point[1];
		clip[2] = (short)(fillWidth + point[0]);
		clip[3] = (short)(point[1] + 5);
		world.drawTileVector(g, world.iconSheet, point[0], point[1], 1, 2, clip);

		point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, 13);
		// The level text shifts left as it gains digits (offsets 8, 6, 3) so it stays roughly
		// centred.
		if (game.hero.stats[25] < 10) {
			drawText(g, point[0] + 8, point[1] + 1, "" + game.hero.stats[25]);
		} else if (game.hero.stats[25] < 100) {
			drawText(g, point[0] + 6, point[1] + 1, game.hero.stats[25] + "");
		} else {
			drawText(g, point[0] + 3, point[1] + 1, game.hero.stats[25] + "");
		}
		
		if (partnerOut) {
			world.drawTileVector(g, world.iconSheet, 62, 270, 8, 15, null);
		}
		if (hasted) {
			world.drawTileVector(g, world.iconSheet, 92, 270, 8, 10, null);
		}

		// time view
		int seconds;
		int minutes;
		if (game.timerVisible) {
			// timerTicks counts 20 per second: 2530 ticks gives 2530 / 1200 = 2 minutes and 2530 %
			// 1200 / 20 = 6 seconds, drawn as "02:06".
			minutes = game.timerTicks / 1200;
			if (minutes < 10) {
				game.screen.drawText(g, GameScreen2.screenWidth - 75, 10, "0" + minutes, false, null, 7, 15);
			} else {
				game.screen.drawText(g, GameScreen2.screenWidth - 75, 10, minutes + "", false, null, 7, 15);
			}

			game.screen.drawText(g, GameScreen2.screenWidth - 44, 10, ":", false, null, 7, 15);
			seconds = game.timerTicks % 1200 / 20;
			if (seconds < 10) {
				game.screen.drawText(g, GameScreen2.screenWidth - 75 + 40, 10, "0" + seconds, false, null, 7, 15);
			} else {
				game.screen.drawText(g, GameScreen2.screenWidth - 75 + 40, 10, seconds + "", false, null, 7, 15);
			}
		}

		int font_height = world.font.getHeight();
		int statusX = GameScreen2.screenWidth - 66;
		
		if (eliteNameTimer > 0) {
			g.setFont(world.font);
			GameScreen2.drawTextShadow(eliteName, statusX + 63, 48, g, 0xFFFFFF, 0, 24);
		}

		int comboX = GameScreen2.screenWidth - 56;
		byte spacing = 25;
		// The combo number is right-aligned at comboX, moved left by 25 pixels per digit, up to
		// four digits.
		if (comboCount > 0) {
			game.screen.drawText(g, comboX, font_height + 60, "%", false, null, 7, 13);
			if (comboCount < 10) {
				game.screen.drawText(g, comboX - spacing, font_height + 60, comboCount + "", false, null, 12, spacing);
			} else if (comboCount < 100) {
				game.screen.drawText(g, comboX - spacing * 2, font_height + 60, comboCount + "", false, null, 12, spacing);
			} else if (comboCount < 1000) {
				game.screen.drawText(g, comboX - spacing * 3, font_height + 60, comboCount + "", false, null, 12, spacing);
			} else {
				game.screen.drawText(g, comboX - spacing * 4, font_height + 60, comboCount + "", false, null, 12, spacing);
			}
		}

		for (i = 0; i < 2; i ++) {
			point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, i + 9);
			world.drawTileVector(g, world.iconSheet, point[0], point[1], 9, i + 8, null);
			short quantity = 0;
			// The two quick-item counters show the summed counts of itemStock rows 0 to 3 and 4 to
			// 7; the text is shifted left for two- and three-digit totals.
			for (int n = 0; n < 4; n ++) {
				quantity += itemStock[(i << 2) + n][2];
			}
			if (quantity > 99) {
				game.screen.drawText(g, point[0] - 6, point[1] + 2, quantity + "", false, null, 6, 5);
			} else if (quantity > 9) {
				game.screen.drawText(g, point[0] - 1, point[1] + 2, quantity + "", false, null, 6, 5);
			} else {
				game.screen.drawText(g, point[0] + 4, point[1] + 2, quantity + "", false, null, 6, 5);
			}
		}

		for (i = 0; i < 6; i ++) {
			point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, i + 3);
			if (slots[i] >= 0) {
				game.screen.drawTileVector(g, game.screen.iconSheet, point[0], point[1], 8, slots[i], null);
				// A skill costing more MP than is left gets an overlay icon.
				if (stats[4] < getMpCost(slots[i])) {
					// no mp
					game.screen.drawTileVector(g, game.screen.iconSheet, point[0], point[1], 10, 10, null);
				}
				if (skillLevels[slots[i]][4] < skillLevels[slots[i]][2]) {
					// The arc sweeps skillCooldowns[i] * 50 * 360 / ((base - reduction) * 1000)
					// degrees from 95: a full 60-tick cooldown gives 360 and 30 remaining gives
					// 180. The clip is reset to the whole screen afterwards.
					int angle = skillCooldowns[i] * 50 *
								360 / ((skillLevels[slots[i]][2] - 
									(isRangedClass(slots[i]) ? skillLevels[14][1] : 0)) 
									* 1000);
					g.setClip(point[0] - 7, point[1] - 8, 15, 15);
					g.setColor(0x1E1E1E);
					g.fillArc(point[0] - 9 - 4, point[1] - 11 - 4, 28, 28, 95, angle);
					g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				}
			}
			// Frame indices for slots 0 to 5 are 1, 3, 7, 9, 14 and 15.
			world.drawTileVector(g, world.iconSheet, point[0] - 7, point[1] - 11, 6, i < 2 ? (i << 1) + 1 : i < 4 ? ((i + 1) << 1) + 1 : i + 10, null);
		}
		point = world.getAnchor(null, world.iconSheet, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 0, 11);
		world.drawTileVector(g, world.iconSheet, point[0] - 7, point[1] - 11, 6, 0, null);
		
		if (!game.messagesHidden) {
			// only the oldest queued message is shown
			for (i = 0; i < messageQueue.size() / 2; i ++) {
				if (i > 0) {
					break;
				}
				int[] msgView = (int[])messageQueue.elementAt(1);
				// The oldest message is drawn only while its stored y is not below screenHeight -
				// 30.
				if (msgView[0] > GameScreen2.screenHeight - 30) {
					continue;
				}

				GameScreen2.drawTextShadow(messageQueue.elementAt(0).toString(), 5, 228 + (30 - world.font.getHeight()) / 2, g, 0xFFFFFF, 0, 20);
			}
		}
		
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
	}

	/**
	 * Switches the game to state 2 and returns true on every call; the fire key calls it before
	 * the attack combo.
	 */
	final boolean getSide() {

		game.state(2, 0, false);
		return true;
	}

	/**
	 * Uses the same tens and ones matching of dataSet2 column 4 as the lucky bag, with gatherKind
	 * as the key, and adds gatherAmount of one random match, showing the message.
	 */
	final void gatherMaterial() {
		Vector materials = new Vector();
		
		for (int j = 0; j <= world.dataSet2.size() / 2 - 2; j ++) {
			int ability = GameScreen2.readPacked(world.dataSet2, j, 4, 0, null, false);
			if (ability / 10 == gatherKind / 10) {
				if (gatherKind % 10 == 0) {
					materials.addElement(j + "");
				} else if (ability % 10 == gatherKind % 10) {
					materials.addElement(j + "");
				}
			}
		}
		
		if (materials.size() > 0) {
			byte materialId = (byte)Integer.parseInt(materials.elementAt((byte)game.random(materials.size())).toString());
			addItem(materialId, 5, game.hero.gatherAmount, true);
		}
	}

	/**
	 * The MP cost of skill i is column 3 of its dataSet5 row.
	 */
	private short getMpCost(int i) {
		return (short)GameScreen2.readPacked(game.screen.dataSet5, i, 3, 0, null, false);
	}
}
