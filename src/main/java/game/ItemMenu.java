/*
 * Base for the game's item menus: subclasses paint and handle keys, while the shared code here
 * builds the rows they list and applies item effects to the hero. loadEntries fills menuItems,
 * eleven shorts per row, from the packed data tables or from the hero's itemList, stock arrays and
 * recipes; equipIndexes, bagItems or shopIndexes map rows back to where they came from. Equipping
 * runs through applyItemChange, which updates itemTable and stats, calls removeItem, then calls
 * loadEntries to refresh the list. recalcStats compares a candidate with the worn item and leaves
 * the differences in the *Change fields, while moveCursor, switchTab and resetMenu drive
 * navigation and host state.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract because each menu supplies paint and handleKey; everything else is shared, including
 * the static activeMenu, menuCategory and subMode, which every instance sees.
 */
public abstract class ItemMenu {
	/**
	 * Game context whose hero, battle, panels, strings and state every item operation reads or
	 * changes.
	 */
	protected GameContext host;
	/**
	 * Taken from host.screen in the constructor; layouts, the icon sheet and the packed tables
	 * dataSet0 to dataSet4 are all read through it.
	 */
	protected GameScreen2 screen;
	/**
	 * Static, so it outlives any one menu instance; resetMenu puts it back to -1.
	 */
	protected static byte activeMenu = -1;
	protected short cursorX = 0;
	protected short cursorY = 0;
	protected short pageIndex = 0;
	protected short scrollOffset = 0;
	protected short entryCount = 0;
	public static byte menuCategory = 0;
	/**
	 * Static like activeMenu; the constructor sets it back to 0 whenever any menu is built, so
	 * creating a menu clears it for all of them.
	 */
	public static byte subMode = 0;
	protected byte actionState = 0;
	/**
	 * Filled by loadEntries mode 2: for each leading menuItems row taken from hero.itemList, the
	 * index of that entry in the list, so an action on a row can find the original element. Rows
	 * copied from the stock arrays leave their slot here at 0.
	 */
	public short[] equipIndexes;
	/**
	 * Every itemStock slot holding more than zero, in slot order, with the same eleven-short
	 * layout as menuItems; loadEntries mode 2 reassigns it only when at least one such slot
	 * exists.
	 */
	public short[][] bagItems;
	/**
	 * Rows shown by the menu, eleven shorts each: [0] id or slot, [1] source table 0 to 3, [2]
	 * amount, [3] kind, [4] to [9] extra attributes, [10] a value copied from the source.
	 * loadEntries sets it to null first and leaves it null when nothing matches.
	 */
	public short[][] menuItems;
	/**
	 * Filled by loadEntries mode 3 with the hero.recipes slot that each menuItems row came from.
	 */
	public short[] shopIndexes;
	/**
	 * [0] times [1] is the number of cells on one page; paddedCount rounds the row count up to a
	 * multiple of that product.
	 */
	protected byte[] gridSize;
	protected String[] titles;
	protected String[] subTitles;
	protected byte taskCount;
	protected short visibleLines;
	protected short textWidth;
	/**
	 * Ten flags, all set back to 0 by clearFlags.
	 */
	protected byte[] offeredActions;
	protected byte[] options;
	/**
	 * hpChange through luckChange hold candidate-minus-current differences written by recalcStats;
	 * each call zeroes all ten before summing.
	 */
	int hpChange;
	int mpChange;
	int attackChange;
	int defenseChange;
	int critChange;
	int dodgeChange;
	int resistChange;
	int pierceChange;
	int blockChange;
	int luckChange;

	/**
	 * Copies screen from the context, so game.screen must already be set; every cursor, paging and
	 * counter field starts at zero and the two fixed-size arrays are allocated here.
	 */
	public ItemMenu(GameContext game) {
		// action labels, built but not stored
		String[] actionNames = {"\u88c5\u5907", "\u52a0\u70b9", "\u4f7f\u7528", "\u5feb\u6377", "\u7cbe\u70bc", "\u9576\u5d4c",
				"\u9644\u9b54", "\u5408\u6210", "\u8bf4\u660e", "\u4e22\u5f03"};
		this.host = game;
		this.screen = game.screen;
		this.cursorY = 0;
		this.pageIndex = 0;
		this.scrollOffset = 0;
		this.cursorX = 0;
		subMode = 0;
		this.entryCount = 0;
		this.gridSize = new byte[3];
		this.titles = null;
		this.subTitles = null;
		this.taskCount = 0;
		this.visibleLines = 0;
		this.actionState = 0;
		this.textWidth = 0;
		this.offeredActions = new byte[10];
	}

	// 每个菜单自己画和处理按键 (世界通过 ItemMenu 引用调用)
	abstract void paint(Graphics g);

	abstract void handleKey(int key);

	/**
	 * Draws a window for layout index using anchors computed about the screen centre: part 0 gives
	 * the left and top edges, part 1 the bottom edge. The window is centred horizontally because
	 * its width is the screen width minus twice the left edge, e.g. a 240-pixel screen with left
	 * 12 gives width 216.
	 */
	final void drawMenuFrame(Graphics graphics, int index, int y) {
		short[] topBounds = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, index, 0);
		short left = topBounds[0];
		short top = topBounds[1];
		short[] bottomBounds = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, index, 1);
		this.screen.drawWindow(graphics, left, top, GameScreen2.screenWidth - (left << 1), bottomBounds[1] - top, 0, 24, 24, 1, 7, 1);
		this.screen.drawTileVector(graphics, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, index, -1, null);
		// Layouts below 9 get a companion layout at index + 14 drawn over the frame; any other
		// index gets layout 23 instead.
		if (index < 9) {
			this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, index + 14, 0);
			this.screen.drawTileVector(graphics, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, index + 14, -1, null);
			return;
		}
		this.screen.drawTileVector(graphics, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 23, -1, null);
	}

	final void drawLabel(Graphics graphics, int x, int y, String text, int color, boolean highlighted) {
		this.host.screen.drawText(graphics, x, y, text, false, null, color, 5);
	}

	/**
	 * Bit 1 of mask draws the left arrow (frame 0) at x, bit 2 the right arrow (frame 1) mirrored
	 * to screenWidth - x - 13; both sit 13 pixels above y. A mask of 3 draws both, 0 draws
	 * neither.
	 */
	final void drawPageArrows(Graphics graphics, int x, int y, int mask) {
		if ((mask & 1) != 0) {
			this.screen.drawTileVector(graphics, this.screen.iconSheet, x, y - 13, 5, 0, null);
		}

		if ((mask & 2) != 0) {
			this.screen.drawTileVector(graphics, this.screen.iconSheet, GameScreen2.screenWidth - x - 13, y - 13, 5, 1, null);
		}
	}

	/**
	 * Puts two strings on one baseline at y - 2: left starting at x and right ending at
	 * screenWidth - x. The anchors 36 and 40 are Graphics.BOTTOM|LEFT and Graphics.BOTTOM|RIGHT.
	 */
	static void drawSplitText(Graphics graphics, String left, String right, int x, int y, int color) {
		graphics.setColor(color);
		// The clip is widened to the whole screen first so a clip left by earlier drawing cannot
		// cut the text.
		graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		graphics.drawString(left, x, y - 2, 36);
		graphics.drawString(right, GameScreen2.screenWidth - x, y - 2, 40);
	}

	/**
	 * Vertical distance between two layout anchors, the y of toIndex/toPart minus the y of
	 * fromIndex/fromPart, both computed about the screen centre; the result is negative when the
	 * target lies above.
	 */
	final short measureGap(int fromIndex, int fromPart, int toIndex, int toPart, boolean unused) {
		short top = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, fromIndex, fromPart)[1];
		return (short) (this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, toIndex, toPart)[1] - top);
	}

	/**
	 * Moves among nine tabs with GameScreen2.moveCursor, then asks the host for state target + 6,
	 * so tab 0 maps to state 6 and tab 8 to state 14. The panel list is emptied and menuJump set
	 * only after the state change.
	 */
	final void switchTab(int key, int current) {
		byte target = (byte) GameScreen2.moveCursor(current, 9, key, 5);
		this.host.state(0, target + 6, true);
		this.host.panels.removeAllElements();
		this.host.panels.trimToSize();
		this.host.menuJump = true;
	}

	/**
	 * Moves a cursor over a grid of rows by columns whose last valid flat index is last, and
	 * returns the new flat index. Example: columns 4, last 9, rows 3; position 9 is row 2, column
	 * 1.
	 */
	static int moveCursor(int position, int rows, int columns, int last, int key) {
		int column = position % columns;
		int row = position / columns;
		switch (key) {
		// Left and right, including the numeric 4 and 6 codes 52 and 54. On the last row only last
		// % columns + 1 columns exist, so the column range shrinks; in the example that range is
		// 2.
		case -4:
		case -3:
		case 52:
		case 54:
			if (row + 1 < rows) {
				column = GameScreen2.moveCursor(column, columns, key, 5);
			} else {
				column = GameScreen2.moveCursor(column, last % columns + 1, key, 5);
			}
			break;
		// Up and down, including the numeric 2 and 8 codes 50 and 56; both branches move the row
		// within 0..rows the same way.
		case -2:
		case -1:
		case 50:
		case 56:
			if (column < last % columns + 1) {
				row = GameScreen2.moveCursor(row, rows, key, 2);
			} else {
				row = GameScreen2.moveCursor(row, rows, key, 2);
			}
			break;
		// Numeric 1 and 3 (49, 51) are turned into -3 and -4 before moving, so they act like the
		// horizontal keys.
		case 49:
		case 51:
			int direction = key == 49 ? -3 : -4;
			if (row + 1 < rows) {
				column = GameScreen2.moveCursor(column, columns, direction, 5);
			} else {
				column = GameScreen2.moveCursor(column, last % columns + 1, direction, 5);
			}
			break;
		default:
			break;
		}

		// A move into the empty tail of a partial last row is clamped to last: from position 7
		// (row 1, column 3) a move to row 2 gives 2 * 4 + 3 = 11, which exceeds 9, so 9 is
		// returned.
		return row * columns + column > last ? last : row * columns + column;
	}

	/**
	 * Leaves the menu: the host returns to screen.returnScreen, activeMenu becomes -1, and panels,
	 * keys, pointer and hit boxes are cleared so nothing from the menu carries over.
	 */
	final void resetMenu() {
		this.host.state(0, this.screen.returnScreen, true);
		activeMenu = -1;
		this.host.panels.removeAllElements();
		this.screen.resetKeys();
		this.screen.clearPointer();
		this.screen.clearHitBoxes();
	}

	/**
	 * Rounds the number of menuItems rows up to whole pages of gridSize[0] * gridSize[1] cells,
	 * with one page as the minimum; a null list counts as zero rows. With a 4 by 3 grid (12
	 * cells), 0 or 12 rows give 12, 13 rows give 24, and 24 rows give 24.
	 */
	final short paddedCount(int unused) {
		int count = 0;
		if (this.menuItems != null) {
			count = this.menuItems.length;
		}

		return count <= this.gridSize[0] * this.gridSize[1] ? (short) (this.gridSize[0] * this.gridSize[1]) : (count % (this.gridSize[0] * this.gridSize[1]) == 0 ? (short) count : (short) ((count / (this.gridSize[0] * this.gridSize[1]) + 1) * (this.gridSize[0] * this.gridSize[1])));
	}

	/**
	 * Rebuilds menuItems for one menu mode. Each mode counts matching rows, then fills an exactly
	 * sized array in a second pass with the same test, so the two tests must stay identical or the
	 * fill overruns or leaves zero rows. Mode 1 lists what shop shopId offers, 2 the hero's bag
	 * for a category, 3 recipes of a category, 4 the equipStock; any other mode leaves menuItems
	 * null.
	 */
	final void loadEntries(int mode, int category) {
		int count = 0;
		int bagCount = 0;
		// Cleared first so a mode with no matches, or an unknown mode, leaves null rather than the
		// previous list.
		this.menuItems = null;

		if (mode == 1) {
			// A row is offered when bit shopId of its mask column is set (column 12 for dataSet0
			// and dataSet1, 5 for dataSet2, 3 for dataSet3): with shopId 2 a mask of 6 qualifies
			// and a mask of 1 does not.
			for (int item = 0; item <= this.host.screen.dataSet0.size() / 2 - 2; item++) {
				if ((GameScreen2.readPacked(this.screen.dataSet0, item, 12, 0, null, false) >> this.host.shopId & 1) == 1) {
					count++;
				}
			}

			for (int item = 0; item <= this.host.screen.dataSet1.size() / 2 - 2; item++) {
				if ((GameScreen2.readPacked(this.screen.dataSet1, item, 12, 0, null, false) >> this.host.shopId & 1) == 1) {
					count++;
				}
			}

			for (int item = 0; item <= this.host.screen.dataSet2.size() / 2 - 2; item++) {
				if ((GameScreen2.readPacked(this.screen.dataSet2, item, 5, 0, null, false) >> this.host.shopId & 1) == 1) {
					count++;
				}
			}

			for (int item = 0; item <= this.host.screen.dataSet3.size() / 2 - 2; item++) {
				if ((GameScreen2.readPacked(this.screen.dataSet3, item, 3, 0, null, false) >> this.host.shopId & 1) == 1) {
					count++;
				}
			}

			if (count > 0) {
				this.menuItems = new short[count][11];
				int row = 0;

				// Rows go in table order 0, 1, 2, 3, with [1] recording the table and [10] copying
				// a per-table column (14, 14, 6, 10). The kind comes from column 1, except column
				// 2 for dataSet2.
				for (int item = 0; item <= this.host.screen.dataSet0.size() / 2 - 2; item++) {
					if ((GameScreen2.readPacked(this.screen.dataSet0, item, 12, 0, null, false) >> this.host.shopId & 1) == 1) {
						int kind = GameScreen2.readPacked(this.screen.dataSet0, item, 1, 0, null, false);
						this.menuItems[row][0] = (short) item;
						this.menuItems[row][1] = 0;
						this.menuItems[row][2] = 1;
						this.menuItems[row][3] = (short) kind;
						this.menuItems[row][4] = 0;
						this.menuItems[row][5] = 0;
						this.menuItems[row][6] = 0;
						this.menuItems[row][7] = 0;
						this.menuItems[row][8] = 0;
						this.menuItems[row][9] = 0;
						this.menuItems[row][10] = (short) GameScreen2.readPacked(this.screen.dataSet0, item, 14, 0, null, false);
						row++;
					}
				}

				for (int item = 0; item <= this.host.screen.dataSet1.size() / 2 - 2; item++) {
					if ((GameScreen2.readPacked(this.screen.dataSet1, item, 12, 0, null, false) >> this.host.shopId & 1) == 1) {
						int kind = GameScreen2.readPacked(this.screen.dataSet1, item, 1, 0, null, false);
						this.menuItems[row][0] = (short) item;
						this.menuItems[row][1] = 1;
						this.menuItems[row][2] = 1;
						this.menuItems[row][3] = (short) kind;
						this.menuItems[row][4] = 0;
						this.menuItems[row][5] = 0;
						this.menuItems[row][6] = 0;
						this.menuItems[row][7] = 0;
						this.menuItems[row][8] = 0;
						this.menuItems[row][9] = 0;
						this.menuItems[row][10] = (short) GameScreen2.readPacked(this.screen.dataSet1, item, 14, 0, null, false);
						row++;
					}
				}

				for (int item = 0; item <= this.host.screen.dataSet2.size() / 2 - 2; item++) {
					if ((GameScreen2.readPacked(this.screen.dataSet2, item, 5, 0, null, false) >> this.host.shopId & 1) == 1) {
						int kind = GameScreen2.readPacked(this.screen.dataSet2, item, 2, 0, null, false);
						// Material ids are shifted by hero.materialOffset; getItemValue subtracts
						// it again before reading dataSet2.
						this.menuItems[row][0] = (short) (item + this.host.hero.materialOffset);
						this.menuItems[row][1] = 2;
						this.menuItems[row][2] = 1;
						this.menuItems[row][3] = (short) kind;
						this.menuItems[row][4] = 0;
						this.menuItems[row][5] = 0;
						this.menuItems[row][6] = 0;
						this.menuItems[row][7] = 0;
						this.menuItems[row][8] = 0;
						this.menuItems[row][9] = 0;
						this.menuItems[row][10] = (short) GameScreen2.readPacked(this.screen.dataSet2, item, 6, 0, null, false);
						row++;
					}
				}

				for (int item = 0; item <= this.host.screen.dataSet3.size() / 2 - 2; item++) {
					if ((GameScreen2.readPacked(this.screen.dataSet3, item, 3, 0, null, false) >> this.host.shopId & 1) == 1) {
						int kind = GameScreen2.readPacked(this.screen.dataSet3, item, 1, 0, null, false);
						this.menuItems[row][0] = (short) item;
						this.menuItems[row][1] = 3;
						this.menuItems[row][2] = 1;
						this.menuItems[row][3] = (short) kind;
						this.menuItems[row][4] = 0;
						this.menuItems[row][5] = 0;
						this.menuItems[row][6] = 0;
						this.menuItems[row][7] = 0;
						this.menuItems[row][8] = 0;
						this.menuItems[row][9] = 0;
						this.menuItems[row][10] = (short) GameScreen2.readPacked(this.screen.dataSet3, item, 10, 0, null, false);
						row++;
					}
				}
			}
		} else if (mode == 2) {
			// bagCount counts every non-empty itemStock slot for bagItems; those slots also join
			// menuItems, but only when category is above 7.
			for (int slot = 0; slot < this.host.hero.itemStock.length; ++slot) {
				if (this.host.hero.itemStock[slot][2] > 0) {
					++bagCount;
					if (category > 7) {
						++count;
					}
				}
			}

			for (int index = 0; index < this.host.hero.itemList.size(); ++index) {
				short[] entry = (short[]) this.host.hero.itemList.elementAt(index);
				// Operator precedence makes this (kind matches and amount > 0) or category == 10,
				// so category 10 lists every itemList entry, empty ones included. Kind [3] sits
				// one above category: kind 3 shows under category 2.
				if (entry[3] - 1 == category && entry[2] > 0 || category == 10) {
					++count;
				}
			}

			// equipStock rows are counted, and later filled, only for category 10.
			for (int slot = 0; slot < this.host.hero.equipStock.length; ++slot) {
				if (this.host.hero.equipStock[slot][2] > 0 && category == 10) {
					++count;
				}
			}

			if (count > 0) {
				this.menuItems = new short[count][11];
				this.equipIndexes = new short[count];
				int row = 0;

				// Fill order is itemList matches, then itemStock, then equipStock, so equipIndexes
				// holds real list indexes only for the leading rows taken from itemList.
				for (int index = 0; index < this.host.hero.itemList.size(); ++index) {
					short[] entry = (short[]) this.host.hero.itemList.elementAt(index);
					if (entry[3] - 1 == category && entry[2] > 0 || category == 10) {
						this.equipIndexes[row] = (short) index;
						this.menuItems[row][0] = entry[0];
						this.menuItems[row][1] = entry[1];
						this.menuItems[row][2] = entry[2];
						this.menuItems[row][3] = entry[3];
						this.menuItems[row][4] = entry[4];
						this.menuItems[row][5] = entry[5];
						this.menuItems[row][6] = entry[6];
						this.menuItems[row][7] = entry[7];
						this.menuItems[row][8] = entry[8];
						this.menuItems[row][9] = entry[9];
						this.menuItems[row][10] = entry[10];
						++row;
					}
				}

				if (category > 7) {
					for (int slot = 0; slot < this.host.hero.itemStock.length; ++slot) {
						if (this.host.hero.itemStock[slot][2] > 0) {
							// For stock rows [0] is the slot index rather than the stored id, and
							// [4] to [9] are zero.
							this.menuItems[row][0] = (short) slot;
							this.menuItems[row][1] = this.host.hero.itemStock[slot][1];
							this.menuItems[row][2] = this.host.hero.itemStock[slot][2];
							this.menuItems[row][3] = this.host.hero.itemStock[slot][3];
							this.menuItems[row][4] = 0;
							this.menuItems[row][5] = 0;
							this.menuItems[row][6] = 0;
							this.menuItems[row][7] = 0;
							this.menuItems[row][8] = 0;
							this.menuItems[row][9] = 0;
							this.menuItems[row][10] = this.host.hero.itemStock[slot][4];
							++row;
						}
					}
				}

				if (category == 10) {
					for (int slot = 0; slot < this.host.hero.equipStock.length; ++slot) {
						if (this.host.hero.equipStock[slot][2] > 0) {
							this.menuItems[row][0] = (short) slot;
							this.menuItems[row][1] = this.host.hero.equipStock[slot][1];
							this.menuItems[row][2] = this.host.hero.equipStock[slot][2];
							this.menuItems[row][3] = this.host.hero.equipStock[slot][3];
							this.menuItems[row][4] = 0;
							this.menuItems[row][5] = 0;
							this.menuItems[row][6] = 0;
							this.menuItems[row][7] = 0;
							this.menuItems[row][8] = 0;
							this.menuItems[row][9] = 0;
							this.menuItems[row][10] = this.host.hero.equipStock[slot][4];
							++row;
						}
					}
				}
			}

			if (bagCount > 0) {
				this.bagItems = new short[bagCount][11];
				int row = 0;

				for (int slot = 0; slot < this.host.hero.itemStock.length; ++slot) {
					if (this.host.hero.itemStock[slot][2] > 0) {
						this.bagItems[row][0] = (short) slot;
						this.bagItems[row][1] = this.host.hero.itemStock[slot][1];
						this.bagItems[row][2] = this.host.hero.itemStock[slot][2];
						this.bagItems[row][3] = this.host.hero.itemStock[slot][3];
						this.bagItems[row][4] = 0;
						this.bagItems[row][5] = 0;
						this.bagItems[row][6] = 0;
						this.bagItems[row][7] = 0;
						this.bagItems[row][8] = 0;
						this.bagItems[row][9] = 0;
						this.bagItems[row][10] = this.host.hero.itemStock[slot][4];
						++row;
					}
				}
			}
		} else if (mode == 3) {
			// A recipe's kind [3] maps to a category: 1 or less gives 0, 2 to 8 give kind - 1, and
			// anything above 8 gives 8. Kind 5 lands in category 4, while kinds 12 and 20 both
			// land in 8. Slots whose [0] is 0 are skipped.
			for (int slot = 0; slot < this.host.hero.recipes.length; ++slot) {
				if (this.host.hero.recipes[slot][0] != 0) {
					int slotCategory;
					if (this.host.hero.recipes[slot][3] > 1) {
						if (this.host.hero.recipes[slot][3] > 8) {
							slotCategory = 8;
						} else {
							slotCategory = this.host.hero.recipes[slot][3] - 1;
						}
					} else {
						slotCategory = 0;
					}
					if (slotCategory == category) {
						++count;
					}
				}
			}

			if (count > 0) {
				this.menuItems = new short[count][11];
				this.shopIndexes = new short[count];
				int row = 0;

				for (int slot = 0; slot < this.host.hero.recipes.length; ++slot) {
					if (this.host.hero.recipes[slot][0] != 0) {
						int slotCategory;
						if (this.host.hero.recipes[slot][3] > 1) {
							if (this.host.hero.recipes[slot][3] > 8) {
								slotCategory = 8;
							} else {
								slotCategory = this.host.hero.recipes[slot][3] - 1;
							}
						} else {
							slotCategory = 0;
						}
						if (slotCategory == category) {
							this.shopIndexes[row] = (short) slot;
							// The kind also picks the source table: below 9 gives table 0 with id
							// [1], 9 to 14 give table 1, and 15 and up give a material whose id is
							// read from dataSet2 column 1 and shifted by materialOffset.
							if (this.host.hero.recipes[slot][3] < 9) {
								this.menuItems[row][0] = this.host.hero.recipes[slot][1];
								this.menuItems[row][1] = 0;
							} else if (this.host.hero.recipes[slot][3] < 15) {
								this.menuItems[row][0] = this.host.hero.recipes[slot][1];
								this.menuItems[row][1] = 1;
							} else {
								this.menuItems[row][0] = (short) (GameScreen2.readPacked(this.screen.dataSet2, this.host.hero.recipes[slot][1], 1, 0, null, false) + this.host.hero.materialOffset);
								this.menuItems[row][1] = 2;
							}

							this.menuItems[row][2] = 1;
							this.menuItems[row][3] = this.host.hero.recipes[slot][3];
							this.menuItems[row][4] = 0;
							this.menuItems[row][5] = 0;
							this.menuItems[row][6] = 0;
							this.menuItems[row][7] = 0;
							this.menuItems[row][8] = 0;
							this.menuItems[row][9] = 0;
							this.menuItems[row][10] = this.host.hero.recipes[slot][4];
							++row;
						}
					}
				}
			}
		} else if (mode == 4) {
			// Lists each equipStock slot holding a positive amount; unlike mode 2, [0] copies the
			// stored id and [4] to [9] keep the new array's zero defaults.
			for (int slot = 0; slot < this.host.hero.equipStock.length; ++slot) {
				if (this.host.hero.equipStock[slot][2] > 0) {
					++count;
				}
			}

			if (count > 0) {
				this.menuItems = new short[count][11];
				int row = 0;

				for (int slot = 0; slot < this.host.hero.equipStock.length; ++slot) {
					if (this.host.hero.equipStock[slot][2] > 0) {
						this.menuItems[row][0] = this.host.hero.equipStock[slot][0];
						this.menuItems[row][1] = this.host.hero.equipStock[slot][1];
						this.menuItems[row][2] = this.host.hero.equipStock[slot][2];
						this.menuItems[row][3] = this.host.hero.equipStock[slot][3];
						this.menuItems[row][10] = this.host.hero.equipStock[slot][4];
						++row;
					}
				}
			}
		}
	}

	/**
	 * Reads a per-row value column chosen by source table [1]: table 3 uses column 2, table 2
	 * column 3, tables 1 and 0 column 11. Any other table yields 0.
	 */
	final int getItemValue(short[] entry, int unused) {
		int value = 0;
		if (entry[1] == 3) {
			value = GameScreen2.readPacked(this.host.screen.dataSet3, entry[0], 2, 0, null, false);
		} else if (entry[1] == 2) {
			// Undoes the materialOffset added in loadEntries to reach the real dataSet2 row.
			value = GameScreen2.readPacked(this.host.screen.dataSet2, entry[0] - this.host.hero.materialOffset, 3, 0, null, false);
		} else if (entry[1] == 1) {
			value = GameScreen2.readPacked(this.host.screen.dataSet1, entry[0], 11, 0, null, false);
		} else if (entry[1] == 0) {
			value = GameScreen2.readPacked(this.host.screen.dataSet0, entry[0], 11, 0, null, false);
		}

		return value;
	}

	/**
	 * Takes items out of the hero's holdings. Categories up to 8 are single entries in itemList;
	 * above 8 they are stacked counts in equipStock (kind 3) or itemStock, changed by amount.
	 */
	final void removeItem(int id, int category, int amount, int kind, int attr4, int attr5, int attr6, int attr7, int attr8, int attr9) {
		if (category <= 8) {
			// Only the first entry with the same id and the same six attributes [4] to [9] is
			// removed, one entry per call whatever amount is; fields [1] to [3] are not compared.
			// With no match nothing changes.
			for (int index = 0; index < this.host.hero.itemList.size(); ++index) {
				short[] entry;
				if ((entry = (short[]) this.host.hero.itemList.elementAt(index))[0] == id && entry[4] == attr4 && entry[5] == attr5 && entry[6] == attr6 && entry[7] == attr7 && entry[8] == attr8 && entry[9] == attr9) {
					this.host.battle.tryAdjustStock(id, category, -1, false);
					this.host.hero.itemList.removeElementAt(index);
					return;
				}
			}
			return;
		}

		if (kind == 3) {
			// Removing from an empty stack is ignored; otherwise the count changes by amount and
			// is floored at 0, so 3 plus -5 leaves 0.
			if (amount < 0 && this.host.hero.equipStock[id][2] <= 0) {
				return;
			}

			this.host.hero.equipStock[id][2] += amount;
			if (this.host.hero.equipStock[id][2] <= 0) {
				this.host.hero.equipStock[id][2] = 0;
				return;
			}
		} else {
			if (amount < 0 && this.host.hero.itemStock[id][2] <= 0) {
				return;
			}

			// tryAdjustStock is told about the change before itemStock is updated; the equipStock
			// branch above makes no such call.
			this.host.battle.tryAdjustStock(id, category, amount, false);
			this.host.hero.itemStock[id][2] += amount;
			if (this.host.hero.itemStock[id][2] <= 0) {
				this.host.hero.itemStock[id][2] = 0;
				return;
			}
		}
	}

	/**
	 * Adds (sign 1) or removes (sign -1) stat contributions. The set-bonus pass runs on every
	 * call; the per-item pass runs only when itemIndex is a dataSet0 row, and a negative itemIndex
	 * skips it.
	 */
	final void applyBonuses(int itemIndex, int sign) {
		byte setA = 0;
		byte setB = 0;
		byte setC = 0;
		byte setD = 0;

		// set bonuses of the equipped pieces
		for (int slot = 0; slot < 8; ++slot) {
			// stats[15] to stats[22] hold the worn item of each of the eight slots as dataSet0 row
			// + 1, with 0 for empty; dataSet0 column 17 is the set id and column 16 the number of
			// pieces the set needs.
			if (this.host.hero.stats[slot + 15] != 0) {
				byte setId = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 17, 0, null, false);
				byte setSize = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 16, 0, null, false);
				// setA to setD remember set ids already handled, so a set met again on a later
				// piece is not summed twice; set id 0 means no set.
				if (setId > 0 && setA != setId && setB != setId && setC != setId && setD != setId) {
					if (setA == 0) {
						setA = setId;
					} else if (setB == 0) {
						setB = setId;
					} else if (setC == 0) {
						setC = setId;
					} else if (setD == 0) {
						setD = setId;
					}

					byte matched = 0;

					for (int other = 0; other < 8; ++other) {
						if (this.host.hero.stats[other + 15] != 0 && GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false) == setId) {
							++matched;
						}
					}

					// The bonus applies only once enough pieces are worn: a set needing 3 with 2
					// worn gives nothing. Once it applies, every worn piece of the set adds its
					// own listed bonuses.
					if (matched >= setSize) {
						for (int other = 0; other < 8; ++other) {
							if (this.host.hero.stats[other + 15] != 0 && GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false) == setId) {
								short bonusMask;
								// Column 18 comes back as a signed byte, so adding 256 turns
								// -128..-1 into 128..255 and all eight bits become usable.
								if ((bonusMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 18, 0, null, false)) < 0) {
									bonusMask += 256;
								}

								if (bonusMask > 0) {
									byte field = 0;

									// Values are packed: only set bits have one, taken in bit
									// order from column 19 on. Mask 5 (bits 0 and 2) reads column
									// 19 for statusTimers[0] and column 20 for statusTimers[2].
									for (int bit = 0; bit < 8; ++bit) {
										if ((bonusMask >> bit & 1) == 1) {
											short bonus = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, field + 19, 0, null, false);
											this.host.hero.statusTimers[bit] += bonus * sign;
											++field;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (itemIndex < 0) {
			return;
		}

		// Column 6 goes to stats[23] and column 7 to stats[12], each multiplied by sign.
		short attack = (short) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, 6, 0, null, false);
		this.host.hero.stats[23] += attack * sign;
		short defense = (short) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, 7, 0, null, false);
		this.host.hero.stats[12] += defense * sign;
		// The six-bit attribute mask in column 2 uses the same packing, with values from column 3
		// on; a mask with its top bit set reads as negative and is skipped. Bit 5 adds to
		// stats[24] and five times as much to stats[6]; bit 0 also raises hp[1], and bit 4 raises
		// hp[1] fivefold, so a bit-4 value of 2 adds 10.
		byte attrMask = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, 2, 0, null, false);
		byte field = 0;
		if (attrMask > 0) {
			for (int attr = 0; attr < 6; ++attr) {
				if ((attrMask >> attr & 1) == 1) {
					short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, field + 3, 0, null, false);
					if (attr == 5) {
						this.host.hero.stats[24] += value * sign;
						this.host.hero.stats[6] += value * sign * 5;
					} else {
						this.host.hero.stats[attr + 5] += value * sign;
						if (attr == 0) {
							this.host.hero.hp[1] += value * sign;
						}

						if (attr == 4) {
							this.host.hero.hp[1] += value * sign * 5;
						}
					}

					++field;
				}
			}
		}

		short statusMask;
		// Column 8 is an unsigned eight-bit mask whose status values are packed from column 9 and
		// added to statusTimers by bit.
		if ((statusMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, 8, 0, null, false)) < 0) {
			statusMask += 256;
		}

		if (statusMask > 0) {
			byte statusField = 0;

			for (int bit = 0; bit < 8; ++bit) {
				if ((statusMask >> bit & 1) == 1) {
					short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, itemIndex, statusField + 9, 0, null, false);
					this.host.hero.statusTimers[bit] += value * sign;
					++statusField;
				}
			}
		}
	}

	/**
	 * Socket count of a dataSet0 row, from column 21; the gem ids themselves sit at positions 5
	 * onward of an item row.
	 */
	final byte getSocketCount(int itemIndex) {
		return (byte) GameScreen2.readPacked(this.screen.dataSet0, itemIndex, 21, 0, null, false);
	}

	/**
	 * Reads up to three ingredients of dataSet4 row index into rows of [type, id, amount, and two
	 * looked-up values]. Ingredient r uses columns 3(r+1) to 3(r+1)+2, so ingredient 1 reads
	 * columns 6, 7 and 8.
	 */
	final short[][] readRecipe(int index) {
		short[][] block = new short[3][5];

		for (int row = 0; row < block.length; ++row) {
			byte type = (byte) GameScreen2.readPacked(this.screen.dataSet4, index, (row + 1) * 3, 0, null, false);
			short id;
			// The id byte is made unsigned: -1 becomes 255.
			if ((id = (byte) GameScreen2.readPacked(this.screen.dataSet4, index, (row + 1) * 3 + 1, 0, null, false)) < 0) {
				id = (short) (id + 256);
			}

			byte amount = (byte) GameScreen2.readPacked(this.screen.dataSet4, index, (row + 1) * 3 + 2, 0, null, false);
			block[row][0] = type;
			// Type 0 marks an empty ingredient and leaves its row zero. Types 1, 2 and 3 fill [3]
			// and [4] from dataSet0, dataSet2 and dataSet1 respectively, a numbering that differs
			// from the source tables in menuItems [1].
			if (block[row][0] != 0) {
				block[row][1] = id;
				block[row][2] = amount;
				if (block[row][0] == 1) {
					block[row][3] = (short) GameScreen2.readPacked(this.screen.dataSet0, block[row][1], 1, 0, null, false);
					block[row][4] = (short) GameScreen2.readPacked(this.screen.dataSet0, block[row][1], 14, 0, null, false);
				} else if (block[row][0] == 2) {
					block[row][3] = (short) GameScreen2.readPacked(this.screen.dataSet2, block[row][1], 2, 0, null, false);
					block[row][4] = (short) GameScreen2.readPacked(this.screen.dataSet2, block[row][1], 6, 0, null, false);
				} else if (block[row][0] == 3) {
					block[row][3] = (short) GameScreen2.readPacked(this.screen.dataSet1, block[row][1], 1, 0, null, false);
					block[row][4] = (short) GameScreen2.readPacked(this.screen.dataSet1, block[row][1], 14, 0, null, false);
				}
			}
		}

		return block;
	}

	final void clearFlags() {
		for (int index = 0; index < this.offeredActions.length; ++index) {
			this.offeredActions[index] = 0;
		}
	}

	/**
	 * Mode 0 equips item into slot; mode 1 strips the extras of the itemTable row held in that
	 * slot; other modes do nothing. Both cases deal only with refinement [8], enchantment [9] and
	 * socketed gems; the base columns 6 and 7 and the attribute and status masks are added by
	 * applyBonuses.
	 */
	final void applyItemChange(short[] item, int mode, int slot, boolean keepInBag) {
		switch (mode) {
			case 0: {
				// itemTable rows store the id plus one so that 0 can mean an empty slot; the gem
				// loop below reads from this row, so it must be written first.
				this.host.hero.itemTable[slot][0] = (short) (item[0] + 1);
				this.host.hero.itemTable[slot][1] = item[1];
				this.host.hero.itemTable[slot][2] = item[2];
				this.host.hero.itemTable[slot][3] = item[3];
				this.host.hero.itemTable[slot][4] = item[4];
				this.host.hero.itemTable[slot][5] = item[5];
				this.host.hero.itemTable[slot][6] = item[6];
				this.host.hero.itemTable[slot][7] = item[7];
				this.host.hero.itemTable[slot][8] = item[8];
				this.host.hero.itemTable[slot][9] = item[9];
				this.host.hero.itemTable[slot][10] = item[10];
				this.host.hero.stats[slot + 15] = (short) (item[0] + 1);
				// Refinement level [8] adds column 13 times a factor: for kind 1,
				// GameContext.refineBonus(level) * 3 into stats[23]; for other kinds the level
				// itself into stats[12]. A column 13 of 4 at level 3 on a kind-2 item adds 12.
				if (item[8] > 0) {
					if (item[3] == 1) {
						this.host.hero.stats[23] += GameScreen2.readPacked(this.screen.dataSet0, item[0], 13, 0, null, false)
								* GameContext.refineBonus(item[8]) * 3;
					} else {
						this.host.hero.stats[12] += GameScreen2.readPacked(this.screen.dataSet0, item[0], 13, 0, null, false) * item[8];
					}
				}

				// An enchanted item adds a tenth of its column 6 to stats[23] (integer division,
				// so 25 gives 2) and 5 to each status timer named in its column 8 mask.
				if (item[9] > 0) {
					this.host.hero.stats[23] += GameScreen2.readPacked(this.screen.dataSet0, item[0], 6, 0, null, false) / 10;
					short statusMask;
					if ((statusMask = (short) GameScreen2.readPacked(this.screen.dataSet0, item[0], 8, 0, null, false)) < 0) {
						statusMask += 256;
					}

					if (statusMask > 0) {
						for (int bit = 0; bit < 8; ++bit) {
							if ((statusMask >> bit & 1) == 1) {
								this.host.hero.statusTimers[bit] += 5;
							}
						}
					}
				}

				byte sockets;
				if ((sockets = this.getSocketCount(item[0])) > 0) {
					for (int socket = 0; socket < sockets; ++socket) {
						short gem;
						// Gem id g uses dataSet1 row g + gemRowBase - 1 and its columns 3 to 8 for
						// six attributes. Attributes 0 to 2 go to stats[7] to stats[9], with
						// attribute 2 also adding five times its value to hp[1]; 3 goes to
						// statusTimers[0], 5 to statusTimers[4], and 4 to stats[24] plus five
						// times to stats[6].
						if ((gem = this.host.hero.itemTable[slot][socket + 5]) > 0) {
							for (int attr = 0; attr < 6; ++attr) {
								short value;
								if ((value = (short) GameScreen2.readPacked(this.host.screen.dataSet1,
										gem + this.host.hero.gemRowBase - 1, attr + 3, 0, null, false)) != 0) {
									if (attr < 3) {
										this.host.hero.stats[attr + 7] += value;
										if (attr == 2) {
											this.host.hero.hp[1] += value * 5;
										}
									} else if (attr == 3) {
										this.host.hero.statusTimers[0] += value;
									} else if (attr == 5) {
										this.host.hero.statusTimers[4] += value;
									} else {
										this.host.hero.stats[24] += value;
										this.host.hero.stats[6] += value * 5;
									}
								}
							}
						}
					}
				}

				// removeItem takes the equipped copy out of the hero's holdings, then the bag list
				// for the item's category (kind - 1) is rebuilt so the menu no longer shows it.
				this.removeItem(item[0], item[3], -item[2], item[1], item[4], item[5], item[6], item[7], item[8],
						item[9]);
				this.loadEntries(2, item[3] - 1);
				return;
			}
			// Here item is an itemTable row, so [0] is id + 1; a 0 there means the slot was empty
			// and the whole case is skipped.
			case 1: {
				short[] removed;
				(removed = new short[11])[0] = (short) (item[0] - 1);
				removed[1] = item[1];
				removed[2] = 1;
				removed[3] = item[3];
				removed[4] = item[4];
				removed[5] = item[5];
				removed[6] = item[6];
				removed[7] = item[7];
				removed[8] = item[8];
				removed[9] = item[9];
				removed[10] = item[10];
				if (removed[0] >= 0) {
					// Unless keepInBag is true, a one-count copy is appended to itemList and
					// reported to tryAdjustStock with true as the last argument.
					if (!keepInBag) {
						this.host.hero.itemList.addElement(removed);
						this.host.battle.tryAdjustStock(removed[0], removed[3], removed[2], true);
					}

					// The subtractions below mirror case 0 step for step using row item[0] - 1, so
					// equipping and then unequipping the same row returns stats, hp and
					// statusTimers to their earlier values as long as itemTable[slot] is not
					// changed between the two calls.
					if (item[8] > 0) {
						if (item[3] == 1) {
							this.host.hero.stats[23] -= GameScreen2.readPacked(this.screen.dataSet0, item[0] - 1, 13, 0, null,
									false) * GameContext.refineBonus(item[8]) * 3;
						} else {
							this.host.hero.stats[12] -= GameScreen2.readPacked(this.screen.dataSet0, item[0] - 1, 13, 0, null,
									false) * item[8];
						}
					}

					if (item[9] > 0) {
						this.host.hero.stats[23] -= GameScreen2.readPacked(this.screen.dataSet0, item[0] - 1, 6, 0, null,
								false) / 10;
						short statusMask;
						if ((statusMask = (short) GameScreen2.readPacked(this.screen.dataSet0, item[0] - 1, 8, 0, null, false)) < 0) {
							statusMask += 256;
						}

						if (statusMask > 0) {
							for (int bit = 0; bit < 8; ++bit) {
								if ((statusMask >> bit & 1) == 1) {
									this.host.hero.statusTimers[bit] -= 5;
								}
							}
						}
					}

					// Gem ids are read from itemTable[slot], not from item, so this must run while
					// that row still holds the unequipped item; this case clears neither
					// itemTable[slot] nor stats[slot + 15].
					byte sockets;
					if ((sockets = this.getSocketCount(item[0] - 1)) > 0) {
						for (int socket = 0; socket < sockets; ++socket) {
							short gem;
							if ((gem = this.host.hero.itemTable[slot][socket + 5]) > 0) {
								for (int attr = 0; attr < 6; ++attr) {
									short value;
									if ((value = (short) GameScreen2.readPacked(this.host.screen.dataSet1,
											gem + this.host.hero.gemRowBase - 1, attr + 3, 0, null, false)) != 0) {
										if (attr < 3) {
											this.host.hero.stats[attr + 7] -= value;
											if (attr == 2) {
												this.host.hero.hp[1] -= value * 5;
											}
										} else if (attr == 3) {
											this.host.hero.statusTimers[0] -= value;
										} else if (attr == 5) {
											this.host.hero.statusTimers[4] -= value;
										} else {
											this.host.hero.stats[24] -= value;
											this.host.hero.stats[6] -= value * 5;
										}
									}
								}
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Adds count copies of item to the hero. Kinds above 8 stack: table 3 into equipStock, other
	 * tables into itemStock, both indexed by id and capped at 99. Kinds up to 8 become one
	 * itemList entry with amount 1, whatever count is. Returns true only when the item went in
	 * without reaching the cap.
	 */
	final boolean addItem(short[] item, int count) {
		if (item[3] > 8) {
			if (item[1] == 3) {
				this.host.hero.equipStock[item[0]][0] = item[0];
				this.host.hero.equipStock[item[0]][1] = item[1];
				this.host.hero.equipStock[item[0]][2] += item[2] * count;
				this.host.hero.equipStock[item[0]][3] = item[3];
				this.host.hero.equipStock[item[0]][4] = item[10];
				// Going over 99 keeps 99, shows strings[40] and returns false; the copies up to
				// the cap stay added, so 95 plus 10 leaves 99.
				if (this.host.hero.equipStock[item[0]][2] > 99) {
					this.host.hero.equipStock[item[0]][2] = 99;
					DialogPanel.getInstance(this.host).show(this.host.strings[40], null, 2);
					return false;
				}

				return true;
			}

			// itemStock is changed only when tryAdjustStock(id, kind, 1, false) returns true; the
			// equipStock branch above does not consult it.
			if (this.host.battle.tryAdjustStock(item[0], item[3], 1, false)) {
				this.host.hero.itemStock[item[0]][0] = item[0];
				this.host.hero.itemStock[item[0]][1] = item[1];
				this.host.hero.itemStock[item[0]][2] += item[2] * count;
				this.host.hero.itemStock[item[0]][3] = item[3];
				this.host.hero.itemStock[item[0]][4] = item[10];
				if (this.host.hero.itemStock[item[0]][2] > 99) {
					this.host.hero.itemStock[item[0]][2] = 99;
					DialogPanel.getInstance(this.host).show(this.host.strings[40], null, 2);
					return false;
				}

				return true;
			}

			// When tryAdjustStock refuses, strings[39] is shown and actionState and pageIndex go
			// back to 0.
			DialogPanel.getInstance(this.host).show(this.host.strings[39], null, 2);
			actionState = 0;
			pageIndex = 0;
		} else {
			// tryAdjustStock is called with category 1 and amount 1 for every single item,
			// whatever its kind.
			if (this.host.battle.tryAdjustStock(item[0], 1, 1, false)) {
				short[] entry = new short[11];
				entry[0] = item[0];
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				entry[8] = item[8];
				entry[9] = item[9];
				entry[10] = item[10];
				this.host.hero.itemList.addElement(entry);
				// Specific ids raise achievements 18, 13 and 14 or set keyItems[0] to keyItems[3]
				// (ids 149 to 152); achievement 19 is raised for every single item added.
				if (item[0] == 13) {
					this.host.achieve(18, true);
				}

				if (item[0] == 14) {
					this.host.achieve(13, true);
				}

				if (item[0] == 36) {
					this.host.achieve(14, true);
				}

				if (item[0] == 149) {
					this.host.keyItems[0] = 1;
				}

				if (item[0] == 150) {
					this.host.keyItems[1] = 1;
				}

				if (item[0] == 151) {
					this.host.keyItems[2] = 1;
				}

				if (item[0] == 152) {
					this.host.keyItems[3] = 1;
				}

				this.host.achieve(19, true);
				return true;
			}

			// A refused single item shows strings[39] but, unlike the stack path, leaves
			// actionState and pageIndex as they were.
			DialogPanel.getInstance(this.host).show(this.host.strings[39], null, 2);
		}

		return false;
	}

	// Compares the candidate item with the one currently in its slot and stores the differences.
	final void recalcStats(short[] item) {
		// All ten outputs are zeroed before anything is read. item[3] - 1 is the equipment slot
		// the candidate would take, and stats[14 + item[3]], which is stats[15 + slot], is what
		// sits there now.
		this.luckChange = 0;
		this.blockChange = 0;
		this.pierceChange = 0;
		this.resistChange = 0;
		this.dodgeChange = 0;
		this.critChange = 0;
		this.defenseChange = 0;
		this.attackChange = 0;
		this.mpChange = 0;
		this.hpChange = 0;
		short curHp = 0;
		short curMp = 0;
		short curAttack = 0;
		short curDefense = 0;
		short curStr = 0;
		short curCon = 0;
		short curAgi = 0;
		short curInt = 0;
		short curDodge = 0;
		short curCrit = 0;
		short curResist = 0;
		short curPierce = 0;
		short curBlock = 0;
		short curLuck = 0;
		short candHp = 0;
		short candMp = 0;
		short candStr = 0;
		short candCon = 0;
		short candAgi = 0;
		short candInt = 0;
		short candDodge = 0;
		short candCrit = 0;
		short candResist = 0;
		short candPierce = 0;
		short candBlock = 0;
		short candLuck = 0;
		byte setA = 0;
		byte setB = 0;
		byte setC = 0;
		byte setD = 0;

		// set bonuses with the candidate in place
		for (int slot = 0; slot < 8; ++slot) {
			// For the candidate's own slot its dataSet0 row item[0] is used (no +1 offset); for
			// other slots the worn row stats[slot + 15] - 1 is used, and empty slots are skipped.
			byte setId;
			byte setSize;
			if (item[3] - 1 == slot) {
				setId = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 17, 0, null, false);
				setSize = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 16, 0, null, false);
			} else {
				if (this.host.hero.stats[slot + 15] == 0) {
					continue;
				}

				setId = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 17, 0, null, false);
				setSize = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 16, 0, null, false);
			}

			if (setId > 0 && setA != setId && setB != setId && setC != setId && setD != setId) {
				if (setA == 0) {
					setA = setId;
				} else if (setB == 0) {
					setB = setId;
				} else if (setC == 0) {
					setC = setId;
				} else if (setD == 0) {
					setD = setId;
				}

				byte matched = 0;

				// Pieces are counted with the candidate swapped in, so adding the last piece of a
				// set shows its bonus as a gain and replacing a set piece shows the loss.
				for (int other = 0; other < 8; ++other) {
					if (item[3] - 1 == other) {
						if (GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 17, 0, null, false) == setId) {
							++matched;
						}
					} else if (this.host.hero.stats[other + 15] != 0 && GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false) == setId) {
						++matched;
					}
				}

				if (matched >= setSize) {
					for (int other = 0; other < 8; ++other) {
						byte otherSet;
						if (item[3] - 1 == other) {
							otherSet = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 17, 0, null, false);
						} else {
							if (this.host.hero.stats[other + 15] == 0) {
								continue;
							}

							otherSet = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false);
						}

						if (otherSet == setId) {
							short bonusMask;
							if (item[3] - 1 == other) {
								bonusMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 18, 0, null, false);
							} else {
								if (this.host.hero.stats[other + 15] == 0) {
									continue;
								}

								bonusMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 18, 0, null, false);
							}

							if (bonusMask > 0) {
								byte field = 0;

								for (int bit = 0; bit < 8; ++bit) {
									if ((bonusMask >> bit & 1) == 1) {
										short bonus;
										if (item[3] - 1 == other) {
											bonus = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], field + 19, 0, null, false);
										} else {
											if (this.host.hero.stats[other + 15] == 0) {
												continue;
											}

											bonus = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, field + 19, 0, null, false);
										}

										// Set bonus bits map 0 to crit, 1 dodge, 2 pierce, 3
										// block, 4 resist, 5 luck; bits 6 and 7 still consume a
										// packed value but add to nothing. applyBonuses adds the
										// same values to statusTimers[bit].
										if (bit == 0) {
											candCrit += bonus;
										}

										if (bit == 1) {
											candDodge += bonus;
										}

										if (bit == 2) {
											candPierce += bonus;
										}

										if (bit == 3) {
											candBlock += bonus;
										}

										if (bit == 4) {
											candResist += bonus;
										}

										if (bit == 5) {
											candLuck += bonus;
										}

										++field;
									}
								}
							}
						}
					}
				}
			}
		}

		// set bonuses of the current equipment
		byte curSetA = 0;
		// The same set pass over the worn items alone, giving the current totals to subtract.
		byte curSetB = 0;
		byte curSetC = 0;
		byte curSetD = 0;

		for (int slot = 0; slot < 8; ++slot) {
			if (this.host.hero.stats[slot + 15] != 0) {
				byte setId = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 17, 0, null, false);
				byte setSize = (byte) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[slot + 15] - 1, 16, 0, null, false);
				if (setId > 0 && curSetA != setId && curSetB != setId && curSetC != setId && curSetD != setId) {
					if (curSetA == 0) {
						curSetA = setId;
					} else if (curSetB == 0) {
						curSetB = setId;
					} else if (curSetC == 0) {
						curSetC = setId;
					} else if (curSetD == 0) {
						curSetD = setId;
					}

					byte matched = 0;

					for (int other = 0; other < 8; ++other) {
						if (this.host.hero.stats[other + 15] != 0 && GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false) == setId) {
							++matched;
						}
					}

					if (matched >= setSize) {
						for (int other = 0; other < 8; ++other) {
							short bonusMask;
							if (this.host.hero.stats[other + 15] != 0 && GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 17, 0, null, false) == setId
									&& (bonusMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, 18, 0, null, false)) > 0) {
								byte field = 0;

								for (int bit = 0; bit < 8; ++bit) {
									if ((bonusMask >> bit & 1) == 1) {
										short bonus = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[other + 15] - 1, field + 19, 0, null, false);
										if (bit == 0) {
											curCrit += bonus;
										}

										if (bit == 1) {
											curDodge += bonus;
										}

										if (bit == 2) {
											curPierce += bonus;
										}

										if (bit == 3) {
											curBlock += bonus;
										}

										if (bit == 4) {
											curResist += bonus;
										}

										if (bit == 5) {
											curLuck += bonus;
										}

										++field;
									}
								}
							}
						}
					}
				}
			}
		}

		// Candidate base values: column 6 is attack, column 7 defense. Attribute bits 0 to 5 feed
		// hp, mp, str, con, agi and int, with agi also adding 5 hp per point and int 5 mp per
		// point, so an agi value of 3 adds 15 to candHp.
		short candAttack = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 6, 0, null, false);
		short candDefense = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 7, 0, null, false);
		short candAttrMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 2, 0, null, false);
		byte attrField = 0;
		if (candAttrMask > 0) {
			for (int attr = 0; attr < 6; ++attr) {
				if ((candAttrMask >> attr & 1) == 1) {
					short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], attrField + 3, 0, null, false);
					switch (attr) {
					case 0:
						candHp += value;
						break;
					case 1:
						candMp += value;
						break;
					case 2:
						candStr += value;
						break;
					case 3:
						candCon += value;
						break;
					case 4:
						candAgi += value;
						candHp += value * 5;
						break;
					case 5:
						candInt += value;
						candMp += value * 5;
						break;
					default:
						break;
					}

					++attrField;
				}
			}
		}

		short candStatusMask;
		// Status values use the low eight bits of column 8 and the same bit mapping as the set
		// bonuses.
		if ((candStatusMask = (short) (GameScreen2.readPacked(this.host.screen.dataSet0, item[0], 8, 0, null, false) & 255)) > 0) {
			byte statusField = 0;

			for (int bit = 0; bit < 8; ++bit) {
				if ((candStatusMask >> bit & 1) == 1) {
					short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, item[0], statusField + 9, 0, null, false);
					if (bit == 0) {
						candCrit += value;
					}

					if (bit == 1) {
						candDodge += value;
					}

					if (bit == 2) {
						candPierce += value;
					}

					if (bit == 3) {
						candBlock += value;
					}

					if (bit == 4) {
						candResist += value;
					}

					if (bit == 5) {
						candLuck += value;
					}

					++statusField;
				}
			}
		}

		// Only for kind 1, a nonzero item[4] reads dataSet1 row item[4] + enchantRowBase - 1:
		// column 7 gives resist, 5 block, 6 crit, 9 dodge, 8 luck, each counted only when
		// positive.
		int gemResist = 0;
		if (item[4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 7, 0, null, false) > 0) {
			gemResist = GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 7, 0, null, false);
		}
		short candResistTotal = (short) (candResist + gemResist);
		int gemBlock = 0;
		if (item[4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 5, 0, null, false) > 0) {
			gemBlock = GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 5, 0, null, false);
		}
		short candBlockTotal = (short) (candBlock + gemBlock);
		int gemCrit = 0;
		if (item[4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 6, 0, null, false) > 0) {
			gemCrit = GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 6, 0, null, false);
		}
		short candCritTotal = (short) (candCrit + gemCrit);
		int gemDodge = 0;
		if (item[4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 9, 0, null, false) > 0) {
			gemDodge = GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 9, 0, null, false);
		}
		short candDodgeTotal = (short) (candDodge + gemDodge);
		int gemLuck = 0;
		if (item[4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 8, 0, null, false) > 0) {
			gemLuck = GameScreen2.readPacked(this.host.screen.dataSet1, item[4] + this.host.hero.enchantRowBase - 1, 8, 0, null, false);
		}
		short candLuckTotal = (short) (candLuck + gemLuck);

		// The worn item in the candidate's slot goes through the same base, attribute and status
		// reading; an empty slot (0, so -1 here) leaves every current value at 0.
		if (this.host.hero.stats[14 + item[3]] - 1 >= 0) {
			curAttack = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, 6, 0, null, false);
			curDefense = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, 7, 0, null, false);
			short curAttrMask = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, 2, 0, null, false);
			byte field = 0;
			if (curAttrMask > 0) {
				for (int attr = 0; attr < 6; ++attr) {
					if ((curAttrMask >> attr & 1) == 1) {
						short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, field + 3, 0, null, false);
						switch (attr) {
						case 0:
							curHp += value;
							break;
						case 1:
							curMp += value;
							break;
						case 2:
							curStr += value;
							break;
						case 3:
							curCon += value;
							break;
						case 4:
							curAgi += value;
							curHp += value * 5;
							break;
						case 5:
							curInt += value;
							curMp += value * 5;
							break;
						default:
							break;
						}

						++field;
					}
				}
			}

			short curStatusMask;
			if ((curStatusMask = (short) (GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, 8, 0, null, false) & 255)) > 0) {
				byte statusField = 0;

				for (int bit = 0; bit < 8; ++bit) {
					if ((curStatusMask >> bit & 1) == 1) {
						short value = (short) GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, statusField + 9, 0, null, false);
						if (bit == 0) {
							curCrit += value;
						}

						if (bit == 1) {
							curDodge += value;
						}

						if (bit == 2) {
							curPierce += value;
						}

						if (bit == 3) {
							curBlock += value;
						}

						if (bit == 4) {
							curResist += value;
						}

						if (bit == 5) {
							curLuck += value;
						}

						++statusField;
					}
				}
			}
		}

		// The current enchant is taken from itemTable[0][4], the first slot's row, and again only
		// when kind is 1.
		int curGemResist = 0;
		if (this.host.hero.itemTable[0][4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 7, 0, null, false) > 0) {
			curGemResist = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 7, 0, null, false);
		}
		short curResistTotal = (short) (curResist + curGemResist);
		int curGemBlock = 0;
		if (this.host.hero.itemTable[0][4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 5, 0, null, false) > 0) {
			curGemBlock = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 5, 0, null, false);
		}
		short curBlockTotal = (short) (curBlock + curGemBlock);
		int curGemCrit = 0;
		if (this.host.hero.itemTable[0][4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 6, 0, null, false) > 0) {
			curGemCrit = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 6, 0, null, false);
		}
		short curCritTotal = (short) (curCrit + curGemCrit);
		int curGemDodge = 0;
		if (this.host.hero.itemTable[0][4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 9, 0, null, false) > 0) {
			curGemDodge = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 9, 0, null, false);
		}
		short curDodgeTotal = (short) (curDodge + curGemDodge);
		int curGemLuck = 0;
		if (this.host.hero.itemTable[0][4] > 0 && item[3] == 1 && GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 8, 0, null, false) > 0) {
			curGemLuck = GameScreen2.readPacked(this.host.screen.dataSet1, this.host.hero.itemTable[0][4] + this.host.hero.enchantRowBase - 1, 8, 0, null, false);
		}
		short curLuckTotal = (short) (curLuck + curGemLuck);

		// socketed gems of the current item
		byte curSockets;
		// Gem attributes map differently from item attributes: 0 str, 1 con, 2 agi plus 5 hp per
		// point, 3 crit, 4 int plus 5 mp per point, 5 resist. Current gems come from
		// itemTable[slot], candidate gems from item[5] onward.
		if (this.host.hero.stats[14 + item[3]] - 1 >= 0 && (curSockets = this.getSocketCount(this.host.hero.stats[14 + item[3]] - 1)) > 0) {
			for (int socket = 0; socket < curSockets; ++socket) {
				short gem;
				if ((gem = this.host.hero.itemTable[item[3] - 1][socket + 5]) > 0) {
					for (int attr = 0; attr < 6; ++attr) {
						short value;
						if ((value = (short) GameScreen2.readPacked(this.host.screen.dataSet1, gem + this.host.hero.gemRowBase - 1, attr + 3, 0, null, false)) != 0) {
							switch (attr) {
							case 0:
								curStr += value;
								break;
							case 1:
								curCon += value;
								break;
							case 2:
								curAgi += value;
								curHp += value * 5;
								break;
							case 3:
								curCritTotal += value;
								break;
							case 4:
								curInt += value;
								curMp += value * 5;
								break;
							case 5:
								curResistTotal += value;
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}

		// socketed gems of the candidate
		byte candSockets;
		if ((candSockets = this.getSocketCount(item[0])) > 0) {
			for (int socket = 0; socket < candSockets; ++socket) {
				short gem;
				if ((gem = item[socket + 5]) > 0) {
					for (int attr = 0; attr < 6; ++attr) {
						short value;
						if ((value = (short) GameScreen2.readPacked(this.host.screen.dataSet1, gem + this.host.hero.gemRowBase - 1, attr + 3, 0, null, false)) != 0) {
							switch (attr) {
							case 0:
								candStr += value;
								break;
							case 1:
								candCon += value;
								break;
							case 2:
								candAgi += value;
								candHp += value * 5;
								break;
							case 3:
								candCritTotal += value;
								break;
							case 4:
								candInt += value;
								candMp += value * 5;
								break;
							case 5:
								candResistTotal += value;
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}

		// Refinement for both sides uses the formula from applyItemChange; for kind 1 the current
		// side reads stats[15] and itemTable[0], the first slot.
		if (item[8] > 0) {
			if (item[3] == 1) {
				candAttack += GameScreen2.readPacked(this.screen.dataSet0, item[0], 13, 0, null, false) * GameContext.refineBonus(item[8]) * 3;
			} else {
				candDefense += GameScreen2.readPacked(this.screen.dataSet0, item[0], 13, 0, null, false) * item[8];
			}
		}

		if (this.host.hero.itemTable[item[3] - 1][8] > 0) {
			if (item[3] == 1) {
				curAttack += GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[15] - 1, 13, 0, null, false) * GameContext.refineBonus(this.host.hero.itemTable[0][8]) * 3;
			} else {
				curDefense += GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[14 + item[3]] - 1, 13, 0, null, false) * this.host.hero.itemTable[item[3] - 1][8];
			}
		}

		// Enchantment [9] is counted here only for kind 1: a tenth of column 6 goes to attack and
		// 5 to each total named by the status mask.
		if (item[9] > 0) {
			if (item[3] == 1) {
				candAttack += GameScreen2.readPacked(this.screen.dataSet0, item[0], 6, 0, null, false) / 10;
				short enchantMask;
				if ((enchantMask = (short) (GameScreen2.readPacked(this.screen.dataSet0, item[0], 8, 0, null, false) & 255)) > 0) {
					for (int bit = 0; bit < 8; ++bit) {
						if ((enchantMask >> bit & 1) == 1) {
							if (bit == 0) {
								candCritTotal += 5;
							}

							if (bit == 1) {
								candDodgeTotal += 5;
							}

							if (bit == 2) {
								candPierce += 5;
							}

							if (bit == 3) {
								candBlockTotal += 5;
							}

							if (bit == 4) {
								candResistTotal += 5;
							}

							if (bit == 5) {
								candLuckTotal += 5;
							}
						}
					}
				}
			}
		}

		if (this.host.hero.itemTable[item[3] - 1][9] > 0) {
			if (item[3] == 1) {
				curAttack += GameScreen2.readPacked(this.screen.dataSet0, this.host.hero.stats[15] - 1, 6, 0, null, false) / 10;
				short enchantMask;
				if ((enchantMask = (short) (GameScreen2.readPacked(this.host.screen.dataSet0, this.host.hero.stats[15] - 1, 8, 0, null, false) & 255)) > 0) {
					for (int bit = 0; bit < 8; ++bit) {
						if ((enchantMask >> bit & 1) == 1) {
							if (bit == 0) {
								curCritTotal += 5;
							}

							if (bit == 1) {
								curDodgeTotal += 5;
							}

							if (bit == 2) {
								curPierce += 5;
							}

							if (bit == 3) {
								curBlockTotal += 5;
							}

							if (bit == 4) {
								curResistTotal += 5;
							}

							if (bit == 5) {
								curLuckTotal += 5;
							}
						}
					}
				}
			}
		}

		// The hp, mp, resist, pierce, block and luck changes are plain differences.
		this.hpChange = candHp - curHp;
		this.mpChange = candMp - curMp;
		// Attack gains 2 per str point on top of the item difference. The stats[7] terms cancel,
		// so candStr 3 over curStr 1 adds 4.
		this.attackChange = candAttack - curAttack + ((this.host.hero.stats[7] + candStr - curStr) << 1) - (this.host.hero.stats[7] << 1);
		// Defense gains one per con point and one per agi point on top of the item difference.
		this.defenseChange = candDefense - curDefense + (this.host.hero.stats[8] + candCon - curCon) - this.host.hero.stats[8] + (this.host.hero.stats[9] + candAgi - curAgi) - this.host.hero.stats[9];
		// Con adds one crit per 28 and int (stats[24]) one per 14, applied to the hero's totals
		// before and after the swap so integer thresholds count: with stats[8] at 27 and one more
		// con, 28/28 - 27/28 adds 1, while going from 20 to 21 adds 0.
		this.critChange = candCritTotal - curCritTotal + (this.host.hero.stats[8] + candCon - curCon) / 28 - this.host.hero.stats[8] / 28 + (this.host.hero.stats[24] + candInt - curInt) / 14 - this.host.hero.stats[24] / 14;
		// Dodge gets the same con-per-28 step as crit, with no int part.
		this.dodgeChange = candDodgeTotal - curDodgeTotal + (this.host.hero.stats[8] + candCon - curCon) / 28 - this.host.hero.stats[8] / 28;
		this.resistChange = candResistTotal - curResistTotal;
		this.pierceChange = candPierce - curPierce;
		this.blockChange = candBlockTotal - curBlockTotal;
		this.luckChange = candLuckTotal - curLuckTotal;
	}
}
