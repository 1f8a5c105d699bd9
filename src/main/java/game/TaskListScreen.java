package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Task list screen: lists the open tasks and shows the description of the selected one.
 */
public final class TaskListScreen extends ItemMenu {

    /** first visible row in the task name list */
    private int scrollTop;

    private String[] taskNames;
    private byte[] taskIndexes;

    public TaskListScreen(GameContext host) {
        super(host);
        view = host.view;
        int l = measureGap(lastSelected, 4, lastSelected, 5, true);
        this.selectedItem = (short) ((l - 8) / view.lineHeight);
        short[] b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected, (byte) 2);
        this.pageCount = (short) (GameScreen2.screenWidth - (b[0] << 1) - 10);

        for (int i = 0; i < host.taskTable.length; i++) {
            if (host.taskTable[i][0] == 1 ||
                    host.taskTable[i][0] == 2) {
                this.selectedTab++;
            }
        }
        subMode = host.selectedTask;

        if (subMode == -1) {
            int taskCount = 0;
            for (int i = 0; i < host.taskTable.length; i++) {
                if (host.taskTable[i][0] == 1 ||
                        host.taskTable[i][0] == 2) {

                    itemCount = (short) i;
                    taskCount++;

                }
            }

            if (taskCount == 0) {
                taskNames = null;
                taskIndexes = null;
                return;
            }
            taskNames = new String[taskCount];
            taskIndexes = new byte[taskCount];
            int slot = 0;
            for (int i = 0; i < host.taskTable.length; i++) {

                if (host.taskTable[i][0] == 1 ||
                        host.taskTable[i][0] == 2) {

                    // task texts start at index 18; the first line is the task name
                    taskNames[slot] = GameScreen2.split(view.texts[i + 18], '\n')[0];


                    taskIndexes[slot++] = (byte) i;
                }
            }
            wrapTaskText(taskIndexes[cursor], pageCount);
        } else {
            this.selectedItem = (short) ((measureGap(lastSelected, 4, lastSelected, 5, true) - 8) / this.view.lineHeight);
            short[] frame = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2,
                    (short) GameScreen2.screenHeight / 2, (short) lastSelected, (byte) 2);
            this.pageCount = (short) (GameScreen2.screenWidth - (frame[0] << 1) - 10);
            wrapTaskText(subMode, pageCount);
        }
    }

    final void paint(Graphics g) {
        drawSelectionIcon(g, lastSelected, 0);
        short[] b = null;
        int singleMaxShow = -1;
        int singleCurrentItemDrawY = -1;
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected,
                (byte) 2);
        short leftX = b[0], leftY = b[1];
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected,
                (byte) 3);
        short rightX = b[0], rightY = b[1];
        view.drawWindow(g, leftX, leftY, (short) (rightX - leftX), (short) (rightY - leftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected,
                (byte) 4);
        short textLeftX = b[0], textLeftY = b[1];
        b = view.computeFrame(null, view.menuA, (short) GameScreen2.screenWidth / 2,
                (short) GameScreen2.screenHeight / 2, (short) lastSelected,
                (byte) 5);
        short textRightX = b[0], textRightY = b[1];
        view.drawWindow(g, textLeftX, textLeftY, (short) (textRightX - textLeftX), (short) (textRightY - textLeftY),
                16771517, 24, 24, 1, 8, (byte) 3);

        boolean isMainMode = subMode == -1;
        if (isMainMode) {

            if (this.taskNames != null) {
                for (int y = 0; y < this.taskNames.length; y++) {
                    if (y <= 1) {
                        this.view.drawIcon(g, this.view.menuA, (short) leftX + 5 + 6, (short) leftY + 4
                                + (y * this.view.lineHeight) + 9,
                                11, (short) 0, null);

                        GameScreen2.drawTextShadow(this.taskNames[y + this.scrollTop], (short) leftX + 20, (short) leftY + 4
                                + (y * this.view.lineHeight), g, (int) 0xCCCCCC, 0, 20);
                        if (y + this.scrollTop == this.cursor) {
                            singleMaxShow = GameScreen2.screenWidth / 2 - 20;
                            singleCurrentItemDrawY = leftY + (y * this.view.lineHeight) + 10 + 2;
                        }
                    }
                }
                // draw up down arrow
                if (this.taskNames.length > 2) {
                    if (this.cursor > 0) {
                        this.view.drawIcon(g, this.view.menuItems, (short) rightX - 18,
                                (short) (rightY - 8),
                                4, 2, null);
                    }
                    if ((1 + this.cursor) < this.taskNames.length) {
                        this.view.drawIcon(g, this.view.menuItems, (short) rightX - 10,
                                (short) (rightY - 8),
                                4, 3, null);
                    }
                }

            } else
                GameScreen2.drawTextShadow("无任务", (short) GameScreen2.screenWidth / 2
                        - this.view.font.stringWidth("无任务") / 2, leftY + 4 + (rightY - leftY) / 2 -
                                this.view.font.getHeight() / 2,
                        g, (int) 0xCCCCCC, 0, 20);

            short currentMaxShow = this.selectedItem;
            byte cellH = this.view.lineHeight;
            int itemY = textLeftY + 4;

            if (this.labels != null) {

                for (int viewRow = 0; viewRow < currentMaxShow; viewRow++) {

                    int itemIndexV = viewRow + this.scrollPos;

                    if (itemIndexV >= this.labels.length)
                        break;
                    GameScreen2.drawTextShadow(this.labels[itemIndexV], (short) textLeftX + 5, itemY,
                            g, (int) 0xCCCCCC, 0, 20);
                    itemY += cellH;
                }
            }
            // 绘制任务箭头
            if (menuMode == 1) {
                if (singleMaxShow != -1 && singleCurrentItemDrawY != -1) {
                    int offset = this.host.animTicks[0] / 4 % 2;
                    this.view.drawIcon(g, this.view.menuB, (short) singleMaxShow + offset, (short) singleCurrentItemDrawY + offset,
                            5, (short) 2, null);
                }

                int value = this.host.animTicks[0] / 2 % 3 + 1;
                if (this.scrollPos > 0) {
                    this.view.drawIcon(g, this.view.menuItems, (short) textRightX - 24 - value,
                            (short) textRightY - 7,
                            4, 0, null);
                }
                if (labels != null) {
                    if (this.scrollPos + currentMaxShow < this.labels.length) {
                        this.view.drawIcon(g, this.view.menuItems, (short) textRightX - 28 + value,
                                (short) textRightY - 7,
                                4, 1, null);
                    }
                }
            }

            b = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2,
                    (short) lastSelected, (byte) 1);
            this.drawPageArrows(g, GameScreen2.screenWidth - b[0] - (3 + (byte) 2), b[1], 3);
        } else {
            GameScreen2.drawTextShadow(GameScreen2.split(this.view.texts[18 + subMode], '\n')[0], (short) leftX + 5, leftY + 4,
                    g, (int) 0xCCCCCC, 0, 20);

            short currentMaxShow = this.selectedItem;
            byte cellH = this.view.lineHeight;
            int itemY = textLeftY + 4;

            if (this.labels != null) {

                for (int viewRow = 0; viewRow < currentMaxShow; viewRow++) {

                    int itemIndexV = viewRow + this.scrollPos;

                    if (itemIndexV >= this.labels.length)
                        break;
                    GameScreen2.drawTextShadow(this.labels[itemIndexV], (short) textLeftX + 5, itemY,
                            g, (int) 0xCCCCCC, 0, 20);
                    itemY += cellH;
                }
            }
            int value = this.host.animTicks[0] / 2 % 3 + 1;
            if (this.scrollPos > 0) {
                this.view.drawIcon(g, this.view.menuItems, (short) textRightX - 24 - value,
                        (short) textRightY - 7,
                        4, 0, null);
            }
            if (labels != null) {
                if (this.scrollPos + currentMaxShow < this.labels.length) {
                    this.view.drawIcon(g, this.view.menuItems, (short) textRightX - 28 + value,
                            (short) textRightY - 7,
                            4, 1, null);
                }
            }

            b = this.view.computeFrame(null, this.view.menuA, (short) GameScreen2.screenWidth / 2, (short) GameScreen2.screenHeight / 2,
                    (short) lastSelected, (byte) 1);
            this.drawPageArrows(g, GameScreen2.screenWidth - b[0] - 5, b[1], 1);
        }
        this.host.dirty = 0;
    }

    final void handleKey(int keyCode)
    {
        switch (keyCode) {

            case -1:
            case -2:

            case 50:
            case 56: {// 2/8

                if (this.menuMode == 0) {

                    if (keyCode == -2 || keyCode == 56) {
                        this.cursor = 0;
                        if (this.taskNames != null)
                            wrapTaskText(taskIndexes[cursor], this.pageCount);
                        menuMode = 1;
                    }
                } else {
                    if (subMode == -1) {
                        scrollPos = 0;
                        if (this.taskNames != null) {

                            cursor = (byte) GameScreen2.moveCursor(cursor, selectedTab, keyCode, (byte) 2);
                            if (cursor > 0) {
                                scrollTop = (short) (cursor - 1);
                            }
                            wrapTaskText(taskIndexes[cursor], this.pageCount);
                        }
                    }
                }

                view.resetKeys();

            }
                break;
            case -4:
            case -3:
            case 52: // '4'
            case 54: // '6'
            {// 4/6 执行方向移动
                if (menuMode == 0) {
                    if ((keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54))
                        scrollTo(keyCode, lastSelected);
                } else {
                    if (this.labels != null) {
                        this.scrollPos = (byte) GameScreen2.moveCursorStep(this.scrollPos, this.labels.length - this.selectedItem + 1, keyCode,
                                (byte) 1, this.selectedItem);
                    }
                }

                view.resetKeys();
            }
                break;

            case -6:
            case -5:
            case 53: // '5'
            {
                if (menuMode == 0) {
                    this.cursor = 0;
                    if (this.taskNames != null)
                        wrapTaskText(taskIndexes[cursor], this.pageCount);
                    menuMode = 1;
                } else {
                    if (subMode != -1)
                    {

                        host.taskTable[subMode][0] = 1;
                        host.selectedTask = -1;
                        resetMenu();
                        host.lastTask = subMode;
                        MazeScreen yesPanel = new MazeScreen(this.host);

                        host.pendingMessages.addElement(yesPanel);
                        return;
                    }
                    host.resetRange(0, 10, true);
                    host.pendingMessages.removeAllElements();
                    host.pendingMessages.trimToSize();
                    host.routeActive = true;

                }
                view.resetKeys();
            }
                break;

            case -7: {
                if (menuMode == 1) {
                    if (subMode == -1) {
                        menuMode = 0;
                        this.scrollPos = 0;
                        subPage = 0;
                        cursor = 0;
                    }

                } else {
                    if (subMode == -1) {
                        host.routeActive = false;
                        this.scrollPos = 0;
                        this.host.selectedTask = -1;
                        resetMenu();
                        return;
                    }
                }
                view.resetKeys();
            }
                break;
        }
        lastSelected = 5;
        this.host.dirty |= 0x01;
    }

    /**
     * Splits the description of the given task into lines that fit the given width.
     *
     * @param value task index
     * @param maxLineWidth width available for a line
     */
    private void wrapTaskText(int value, int maxLineWidth) {
        Vector taskVector = new Vector();

        hints = GameScreen2.split(view.texts[value + 18], '\n');
        for (int loop = 1; loop < hints.length; loop++) {
            if (loop == 2) {
                if (this.host.taskTable[value][1] != 0) {
                    if (host.taskTable[value][1] == 1) {
                        hints[loop] = (new StringBuffer()).append(hints[loop]).append("   ").append(Math.min(this.host.formatValue(this.host.taskTable[value][2] + this.host.game.eventIndex, false, false),
                                this.host.taskTable[value][3])).append("/").append(this.host.taskTable[value][3]).toString();
                    } else if (host.taskTable[value][1] == 3) {
                        hints[loop] = new StringBuffer().append(hints[loop]).append("   ")
                                .append(this.host.formatValue(this.host.taskTable[value][2], true, true))
                                .append("/").append(this.host.taskTable[value][3])
                                .toString();
                    } else {
                        hints[loop] = (new StringBuffer()).append(hints[loop]).append("   ").append(this.host.taskTable[value][4])
                                .append("/").append(this.host.taskTable[value][3]).toString();
                    }
                }
            }
            String[] lines = this.host.view.wrapText(hints[loop],
                    maxLineWidth, false, 0, true);
            for (int j = 0; j < lines.length; j++) {
                taskVector.addElement(lines[j]);
            }
        }
        labels = new String[taskVector.size()];
        for (int loop = 0; loop < taskVector.size(); loop++) {
            labels[loop] = (String) taskVector.elementAt(loop);
        }
        taskVector.removeAllElements();
    }

}
