/*
 * Lists the quests whose questTable status is 1 or 2 and shows the wrapped description of one of
 * them in a second window. The mode comes from game.offeredQuest at construction and is kept in
 * subMode. With -1 the screen is a browsing list, where menuCategory 0 is the tab row and 1 is
 * inside the list; any other value shows that single quest so it can be accepted. wrapTaskText
 * builds titles from screen.texts[18 + quest index] and adds progress counts. paint draws
 * visibleLines of titles starting at cursorY. handleKey moves cursorX through the listed quests
 * and cursorY through titles. On select it either accepts the offered quest by pushing a
 * MazeScreen panel, or sends the game to state 10.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Task list screen: lists the open tasks and shows the description of the selected one.
 */
public final class TaskListScreen extends ItemMenu {

    /** first visible row in the task name list */
    private int scrollTop;

    /**
     * Parallel arrays holding each listed quest's name line and its questTable index, in table
     * order. Both stay null when no quest has status 1 or 2.
     */
    private String[] taskNames;
    private byte[] taskIndexes;

    public TaskListScreen(GameContext game) {
        super(game);
        screen = game.screen;
        // visibleLines is how many text lines fit between anchors 4 and 5 after 8 pixels of
        // padding; for example, a 100 pixel gap at line height 18 gives 5. textWidth leaves the
        // anchor-2 margin on both sides and 10 more pixels.
        int textHeight = measureGap(activeMenu, 4, activeMenu, 5, true);
        this.visibleLines = (short) ((textHeight - 8) / screen.lineHeight);
        short[] b = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu, (byte) 2);
        this.textWidth = (short) (GameScreen2.screenWidth - (b[0] << 1) - 10);

        // taskCount counts quests with status 1 or 2 in either mode; handleKey uses it to bound
        // cursorX.
        for (int i = 0; i < game.questTable.length; i++) {
            if (game.questTable[i][0] == 1 ||
                    game.questTable[i][0] == 2) {
                this.taskCount++;
            }
        }
        subMode = game.offeredQuest;

        if (subMode == -1) {
            // The local count repeats the field's count so the arrays can be sized. entryCount
            // ends as the questTable index of the last listed quest, not as a count.
            int taskCount = 0;
            for (int i = 0; i < game.questTable.length; i++) {
                if (game.questTable[i][0] == 1 ||
                        game.questTable[i][0] == 2) {

                    entryCount = (short) i;
                    taskCount++;

                }
            }

            // With no listed quest, both arrays stay null and titles is not built; paint and
            // handleKey check taskNames before using them.
            if (taskCount == 0) {
                taskNames = null;
                taskIndexes = null;
                return;
            }
            taskNames = new String[taskCount];
            taskIndexes = new byte[taskCount];
            int slot = 0;
            for (int i = 0; i < game.questTable.length; i++) {

                if (game.questTable[i][0] == 1 ||
                        game.questTable[i][0] == 2) {

                    // task texts start at index 18; the first line is the task name
                    taskNames[slot] = GameScreen2.split(screen.texts[i + 18], '\n')[0];


                    taskIndexes[slot++] = (byte) i;
                }
            }
            // Builds titles for the quest at cursorX so the description window has content on
            // first paint.
            wrapTaskText(taskIndexes[cursorX], textWidth);
        } else {
            // Offered-quest mode recomputes the same sizes, has no name list, and wraps the
            // offered quest's description directly.
            this.visibleLines = (short) ((measureGap(activeMenu, 4, activeMenu, 5, true) - 8) / this.screen.lineHeight);
            short[] frame = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2,
                    GameScreen2.screenHeight / 2, (short) activeMenu, (byte) 2);
            this.textWidth = (short) (GameScreen2.screenWidth - (frame[0] << 1) - 10);
            wrapTaskText(subMode, textWidth);
        }
    }

    final void paint(Graphics g) {
        drawMenuFrame(g, activeMenu, 0);
        short[] b = null;
        int pointerX = -1;
        int pointerY = -1;
        b = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu,
                (byte) 2);
        short leftX = b[0], leftY = b[1];
        b = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu,
                (byte) 3);
        short rightX = b[0], rightY = b[1];
        screen.drawWindow(g, leftX, leftY, (short) (rightX - leftX), (short) (rightY - leftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        b = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu,
                (byte) 4);
        short textLeftX = b[0], textLeftY = b[1];
        b = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2,
                GameScreen2.screenHeight / 2, (short) activeMenu,
                (byte) 5);
        short textRightX = b[0], textRightY = b[1];
        screen.drawWindow(g, textLeftX, textLeftY, (short) (textRightX - textLeftX), (short) (textRightY - textLeftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        boolean isMainMode = subMode == -1;
        if (isMainMode) {

            if (this.taskNames != null) {
                for (int y = 0; y < this.taskNames.length; y++) {
                    // Only two name rows are drawn, starting at scrollTop. scrollTop is at most
                    // cursorX - 1, which is at most length - 2, so y + scrollTop stays in range.
                    // The pointer goes on whichever drawn row holds cursorX.
                    if (y <= 1) {
                        this.screen.drawTileVector(g, this.screen.menuLayouts, leftX + 5 + 6, leftY + 4
                                + (y * this.screen.lineHeight) + 9,
                                11, (short) 0, null);

                        GameScreen2.drawTextShadow(this.taskNames[y + this.scrollTop], leftX + 20, leftY + 4
                                + (y * this.screen.lineHeight), g, 0xCCCCCC, 0, 20);
                        if (y + this.scrollTop == this.cursorX) {
                            pointerX = GameScreen2.screenWidth / 2 - 20;
                            pointerY = leftY + (y * this.screen.lineHeight) + 10 + 2;
                        }
                    }
                }
                // draw up down arrow
                if (this.taskNames.length > 2) {
                    if (this.cursorX > 0) {
                        this.screen.drawTileVector(g, this.screen.menuItems, rightX - 18,
                                (short) (rightY - 8),
                                4, 2, null);
                    }
                    if ((1 + this.cursorX) < this.taskNames.length) {
                        this.screen.drawTileVector(g, this.screen.menuItems, rightX - 10,
                                (short) (rightY - 8),
                                4, 3, null);
                    }
                }

            } else
                GameScreen2.drawTextShadow("无任务", GameScreen2.screenWidth / 2
                        - this.screen.font.stringWidth("无任务") / 2, leftY + 4 + (rightY - leftY) / 2 -
                                this.screen.font.getHeight() / 2,
                        g, 0xCCCCCC, 0, 20);

            // The description window shows up to visibleLines entries of titles starting at
            // cursorY, and stops early at the end of titles.
            short currentMaxShow = this.visibleLines;
            byte cellH = this.screen.lineHeight;
            int itemY = textLeftY + 4;

            if (this.titles != null) {

                for (int viewRow = 0; viewRow < currentMaxShow; viewRow++) {

                    int itemIndexV = viewRow + this.cursorY;

                    if (itemIndexV >= this.titles.length)
                        break;
                    GameScreen2.drawTextShadow(this.titles[itemIndexV], textLeftX + 5, itemY,
                            g, 0xCCCCCC, 0, 20);
                    itemY += cellH;
                }
            }
            // 绘制任务箭头
            if (menuCategory == 1) {
                // The pointer moves 0 or 1 pixel every four ticks. The description scroll arrows
                // bounce by 1 to 3 pixels and appear only while there is more text above or below.
                if (pointerX != -1 && pointerY != -1) {
                    int offset = this.host.frameTicks[0] / 4 % 2;
                    this.screen.drawTileVector(g, this.screen.iconSheet, (short) pointerX + offset, (short) pointerY + offset,
                            5, (short) 2, null);
                }

                int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
                if (this.cursorY > 0) {
                    this.screen.drawTileVector(g, this.screen.menuItems, textRightX - 24 - bounce,
                            textRightY - 7,
                            4, 0, null);
                }
                if (titles != null) {
                    if (this.cursorY + currentMaxShow < this.titles.length) {
                        this.screen.drawTileVector(g, this.screen.menuItems, textRightX - 28 + bounce,
                                textRightY - 7,
                                4, 1, null);
                    }
                }
            }

            b = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                    (short) activeMenu, (byte) 1);
            this.drawPageArrows(g, GameScreen2.screenWidth - b[0] - (3 + (byte) 2), b[1], 3);
        } else {
            // In offered-quest mode the top window shows only the quest name, taken from the first
            // line of its text, and the description scroll arrows are drawn without the list-focus
            // condition.
            GameScreen2.drawTextShadow(GameScreen2.split(this.screen.texts[18 + subMode], '\n')[0], leftX + 5, leftY + 4,
                    g, 0xCCCCCC, 0, 20);

            short currentMaxShow = this.visibleLines;
            byte cellH = this.screen.lineHeight;
            int itemY = textLeftY + 4;

            if (this.titles != null) {

                for (int viewRow = 0; viewRow < currentMaxShow; viewRow++) {

                    int itemIndexV = viewRow + this.cursorY;

                    if (itemIndexV >= this.titles.length)
                        break;
                    GameScreen2.drawTextShadow(this.titles[itemIndexV], textLeftX + 5, itemY,
                            g, 0xCCCCCC, 0, 20);
                    itemY += cellH;
                }
            }
            int bounce = this.host.frameTicks[0] / 2 % 3 + 1;
            if (this.cursorY > 0) {
                this.screen.drawTileVector(g, this.screen.menuItems, textRightX - 24 - bounce,
                        textRightY - 7,
                        4, 0, null);
            }
            if (titles != null) {
                if (this.cursorY + currentMaxShow < this.titles.length) {
                    this.screen.drawTileVector(g, this.screen.menuItems, textRightX - 28 + bounce,
                            textRightY - 7,
                            4, 1, null);
                }
            }

            b = this.screen.getAnchor(null, this.screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2,
                    (short) activeMenu, (byte) 1);
            this.drawPageArrows(g, GameScreen2.screenWidth - b[0] - 5, b[1], 1);
        }
        this.host.redrawMask = 0;
    }

    final void handleKey(int keyCode)
    {
        switch (keyCode) {

            case -1:
            case -2:

            case 50:
            case 56: {// 2/8

                // From the tab row, only down (-2 or 8) enters the list, starting at the first
                // quest; up does nothing there.
                if (this.menuCategory == 0) {

                    if (keyCode == -2 || keyCode == 56) {
                        this.cursorX = 0;
                        if (this.taskNames != null)
                            wrapTaskText(taskIndexes[cursorX], this.textWidth);
                        menuCategory = 1;
                    }
                } else {
                    // Inside the browsing list, up and down move cursorX across taskCount entries
                    // and reset the description scroll. scrollTop is kept one row above the
                    // cursor, so the cursor sits on the second drawn row; for example, cursorX 3
                    // gives scrollTop 2 and draws quests 2 and 3. The chosen quest is then
                    // rewrapped. Offered-quest mode ignores these keys.
                    if (subMode == -1) {
                        cursorY = 0;
                        if (this.taskNames != null) {

                            cursorX = (byte) GameScreen2.moveCursor(cursorX, taskCount, keyCode, (byte) 2);
                            if (cursorX > 0) {
                                scrollTop = (short) (cursorX - 1);
                            }
                            wrapTaskText(taskIndexes[cursorX], this.textWidth);
                        }
                    }
                }

                screen.resetKeys();

            }
                break;
            case -4:
            case -3:
            case 52: // '4'
            case 54: // '6'
            {// 4/6 执行方向移动
                // In list focus, left and right scroll the description one line at a time through
                // moveCursorStep, bounded by titles.length - visibleLines + 1.
                if (menuCategory == 0) {
                    if ((keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54))
                        switchTab(keyCode, activeMenu);
                } else {
                    if (this.titles != null) {
                        this.cursorY = (byte) GameScreen2.moveCursorStep(this.cursorY, this.titles.length - this.visibleLines + 1, keyCode,
                                (byte) 1, this.visibleLines);
                    }
                }

                screen.resetKeys();
            }
                break;

            case -6:
            case -5:
            case 53: // '5'
            {
                if (menuCategory == 0) {
                    this.cursorX = 0;
                    if (this.taskNames != null)
                        wrapTaskText(taskIndexes[cursorX], this.textWidth);
                    menuCategory = 1;
                } else {
                    // Accepting an offered quest sets its status to 1, clears offeredQuest, closes
                    // this menu, stores the quest in mapPending and pushes a new MazeScreen onto
                    // host.panels. The early return skips the redraw flags.
                    if (subMode != -1)
                    {

                        host.questTable[subMode][0] = 1;
                        host.offeredQuest = -1;
                        resetMenu();
                        host.mapPending = subMode;
                        MazeScreen maze = new MazeScreen(this.host);

                        host.panels.addElement(maze);
                        return;
                    }
                    // In browsing mode, select inside the list moves host to state 10, empties and
                    // trims host.panels, and sets menuJump.
                    host.state(0, 10, true);
                    host.panels.removeAllElements();
                    host.panels.trimToSize();
                    host.menuJump = true;

                }
                screen.resetKeys();
            }
                break;

            case -7: {
                // Back from the list returns to the tab row and resets every cursor and scroll
                // field. Back from the tab row closes the menu and clears offeredQuest. In
                // offered-quest mode back only clears keys and redraws.
                if (menuCategory == 1) {
                    if (subMode == -1) {
                        menuCategory = 0;
                        this.cursorY = 0;
                        scrollOffset = 0;
                        scrollTop = 0;
                        cursorX = 0;
                    }

                } else {
                    if (subMode == -1) {
                        host.menuJump = false;
                        this.cursorY = 0;
                        this.host.offeredQuest = -1;
                        resetMenu();
                        return;
                    }
                }
                screen.resetKeys();
            }
                break;
        }
        // Every key that does not return, handled or not, marks menu 5 active and requests a
        // redraw.
        activeMenu = 5;
        this.host.redrawMask |= 0x01;
    }

    /**
     * Splits the description of the given task into lines that fit the given width.
     *
     * @param taskIndex task index
     * @param maxLineWidth width available for a line
     */
    private void wrapTaskText(int taskIndex, int maxLineWidth) {
        Vector taskVector = new Vector();

        subTitles = GameScreen2.split(screen.texts[taskIndex + 18], '\n');
        for (int loop = 1; loop < subTitles.length; loop++) {
            if (loop == 2) {
                if (this.host.questTable[taskIndex][1] != 0) {
                    if (host.questTable[taskIndex][1] == 1) {
                        subTitles[loop] = (new StringBuffer()).append(subTitles[loop]).append("   ").append(Math.min(this.host.countItem(this.host.questTable[taskIndex][2] + this.host.hero.materialOffset, false, false),
                                this.host.questTable[taskIndex][3])).append("/").append(this.host.questTable[taskIndex][3]).toString();
                    } else if (host.questTable[taskIndex][1] == 3) {
                        subTitles[loop] = new StringBuffer().append(subTitles[loop]).append("   ")
                                .append(this.host.countItem(this.host.questTable[taskIndex][2], true, true))
                                .append("/").append(this.host.questTable[taskIndex][3])
                                .toString();
                    } else {
                        subTitles[loop] = (new StringBuffer()).append(subTitles[loop]).append("   ").append(this.host.questTable[taskIndex][4])
                                .append("/").append(this.host.questTable[taskIndex][3]).toString();
                    }
                }
            }
            String[] lines = this.host.screen.wrapText(subTitles[loop],
                    maxLineWidth, false, 0, true);
            for (int j = 0; j < lines.length; j++) {
                taskVector.addElement(lines[j]);
            }
        }
        // titles is rebuilt from scratch on each call, so it holds only the current quest's lines.
        titles = new String[taskVector.size()];
        for (int loop = 0; loop < taskVector.size(); loop++) {
            titles[loop] = (String) taskVector.elementAt(loop);
        }
        taskVector.removeAllElements();
    }

}
