package game;

import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends ItemMenu {

    private short scroll = 0;
    private short frame = 0;

    private int listOffset;

    private String[] wrappedLines = {""};

    private byte reservedByte1 = 0;

    private byte reservedByte2 = 0;

    public SkillScreen(GameContext context) {
        super(context);
        view = context.screen;
        scrollPos = 0;
    }

    final void paint(Graphics g) {
        drawSelectionIcon(g, ItemMenu.lastSelected, 0);
        short[] coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 2);
        int listLeft = coord[0];
        int listTop = coord[1];
        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 3);
        short listRight = coord[0];
        short listBottom = coord[1];
        view.drawWindow(g, listLeft, listTop, GameScreen2.screenWidth - (listLeft << 1), coord[1] - listTop, 0xffe9bd, 24, 24, 1, 8, 3);

        String[] line = {""};
        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, scrollPos + 7);
        int selectorX = coord[0];
        int selectorY = coord[1];
        view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 7);
        for (int i = 0; i < 16; i++) { // i = skill index
            coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, i + 7);
            int nodeX = coord[0];
            int nodeY = coord[1];
            GameScreen2.readPacked(view.dataSet, i, 5, 0, line, false);
            if (!line[0].equals("")) {
                g.setColor(16777215);
                line = GameScreen2.split(line[0], '/');
                coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, Integer.parseInt(line[0]) + 7);
                g.drawLine(nodeX, nodeY, coord[0], coord[1]);
                for (int k = 1; k < line.length; k++) {
                    if (Integer.parseInt(line[k]) != 0) {
                        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, Integer.parseInt(line[k]) + 4);
                        g.drawLine(nodeX, nodeY, coord[0], coord[1]);
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, i + 7);
            int nodeX = coord[0];
            int nodeY = coord[1];
            short[] clip = new short[]{(short) (listLeft + 4), (short) (listTop + 4), (short) (listRight - 3), (short) (listBottom - 4)};
            view.drawTile(g, view.menuB, nodeX, nodeY, 8, 16, clip);
            view.drawTile(g, view.menuB, nodeX, nodeY, 8, i, clip);
            String levelText = host.player.skills[i][1] + "/" + GameScreen2.readPacked(host.screen.dataSet, i, 9, 0, null, false);
            host.screen.drawText(g, nodeX - 8, nodeY - 14, levelText, false, clip, 6, 5);
        }

        view.drawTile(g, view.menuB, 15 + (GameScreen2.screenWidth / 2), (listBottom - view.font.getHeight()) - -3, 16, 21, null);
        host.screen.drawText(g, (15 + (GameScreen2.screenWidth / 2)) + view.font.stringWidth("天赋:"), ((listBottom - view.font.getHeight()) - -3) + 3, host.player.skillPoints + "", false, null, 14, 5);
        if (ItemMenu.menuMode == 1) {
            view.drawTile(g, view.menuB, listLeft + 15, (listBottom - view.font.getHeight()) - -3, 16, 22, null);
            view.drawTile(g, view.menuB, listLeft + 15, (listBottom - view.font.getHeight()) - -3, 16, 23, null);
        }

        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 4);
        int descLeft = coord[0];
        int descTop = coord[1];
        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 5);
        view.drawWindow(g, descLeft, descTop, coord[0] - descLeft, coord[1] - descTop, 0xffe9bd, 24, 24, 1, 8, 3);
        g.setClip(descLeft + 2, descTop + 2, coord[0] - descLeft - 4, (coord[1] - descTop) - 8);

        String nameLabel = getSkillName(scrollPos);
        String titleLine = "" + nameLabel + "：";
        GameScreen2.readPacked(view.dataSet, scrollPos, 7, 0, line, false);
        String skillDesc = titleLine + line[0];
        view.font.stringWidth(skillDesc);
        if (ItemMenu.menuMode == 1) {
            wrappedLines = view.wrapText(skillDesc, (coord[0] - descLeft) - 10, false, 0, true);
            int descHeight = coord[1] - descTop;
            int descTextHeight = coord[1] - descTop - (view.lineHeight << 1);
            int renderedHeight = 2 + (descTextHeight / 2);
            for (int i = 0; i < descHeight; i++) {
                if (i >= wrappedLines.length) break;
                GameScreen2.drawTextShadow(wrappedLines[i], 6 + (GameScreen2.screenWidth / 2) - ((coord[0] - descLeft) / 2), ((descTop + renderedHeight) - scroll), g, 0xcccccc, 0, 20);
                renderedHeight += view.lineHeight;
            }
            // auto-scroll long descriptions, restarting once the end is reached
            if (wrappedLines.length > 2 && pendingKind == 0) {
                frame += 7;
                if (frame > view.lineHeight) {
                    if (frame <= view.lineHeight * 8) {
                        scroll++;
                    } else {
                        frame = 0;
                    }
                }
                if (scroll > (wrappedLines.length - 2) * view.lineHeight) {
                    frame = 0;
                    scroll = 0;
                }
            }
        }

        if (selectorX != -1 && selectorY != -1 && ItemMenu.menuMode == 1) {
            byte offset = 1;
            if (pendingKind == 0) {
                offset = (byte) ((host.frames[0] / 2) % 3 + 1);
            }
            view.drawTile(g, view.menuB, selectorX + offset, selectorY + offset, 5, 2, null);
        }
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        if (pendingKind == 1) {
            int popupLeft = (GameScreen2.screenWidth / 2) - 72;
            int popupTop = GameScreen2.screenHeight / 2 - 36;
            int popupWidth = 154;
            int popupHeight = 72;
            view.drawWindow(g, popupLeft - 5, popupTop, popupWidth, popupHeight, 0xe7dfb5, 24, 24, 1, 8, 3);
            for (int i = 0; i < 5; i++) {
                int slotX = popupLeft + 24 + i * 24;
                int slotY = popupTop + 18;
                view.drawTile(g, view.menuB, slotX, slotY, 8, 16, null);
                if (host.player.hotbar[i] != -1) {
                    host.screen.drawTile(g, host.screen.menuB, slotX, slotY, 8, host.player.hotbar[i], null);
                }
                GameScreen2.drawTextShadow(host.labels[i + 55], slotX - (view.font.stringWidth(host.labels[i + 55]) / 2), slotY + 15, g, 0xffffff, 0, 20);
                if (i == cursor) {
                    byte offset = (byte) ((host.frames[0] / 2) % 3 + 1);
                    view.drawTile(g, view.menuB, slotX + offset, slotY + offset, 5, 2, null);
                }
            }
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, (GameScreen2.screenHeight / 2) + 36, 3);
        }

        if (pendingKind == 2) {
            int width = 162;
            int height = 144;
            int popupLeft = (GameScreen2.screenWidth / 2) - 76;
            int popupTop = (GameScreen2.screenHeight / 2) - 72;
            view.drawWindow(g, popupLeft - 5, popupTop, width, height, 0xe7dfb5, 24, 24, 1, 8, 3);
            GameScreen2.readPacked(view.dataSet, scrollPos, 7, 0, line, false);
            String[] wrappedText = view.wrapText("" + getSkillName(scrollPos) + "：\n" + line[0], width - 20, false, 0, true);
            DialogPanel.getInstance(host).drawList(g, popupLeft + 5, popupTop + 5, width, height - 5, wrappedText, listOffset, null, 0xcccccc, 0, false);

            int visibleLines = (height - 10) / view.lineHeight;
            if (listOffset > 0) {
                view.drawTile(g, view.menuItems, (GameScreen2.screenWidth / 2) - 10, (GameScreen2.screenHeight / 2) + 72 - 15, 4, 2, null);
            }
            if (listOffset + visibleLines < wrappedText.length) {
                view.drawTile(g, view.menuItems, (GameScreen2.screenWidth / 2) + 2, (GameScreen2.screenHeight / 2) + 72 - 15, 4, 3, null);
            }
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 76, (GameScreen2.screenHeight / 2) + 72, 2);
        }

        if (pendingKind == 3) {
            int dialogHeight = (short) (24 * (dirtyFlags.length + 1));
            int popupLeft = (GameScreen2.screenWidth / 2) - 36;
            int popupTop = (GameScreen2.screenHeight / 2) - (dialogHeight / 2);
            view.drawWindow(g, popupLeft - 5, popupTop, 82, dialogHeight, 0xe7dfb5, 24, 24, 1, 8, 3);
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 36, (GameScreen2.screenHeight / 2) + (dialogHeight / 2), 3);

            view.boxX = popupLeft;
            view.boxY = (popupTop + 24) + 5;
            view.boxW = 72;
            view.boxHeight = 20;
            for (int i = 0; i < dirtyFlags.length; i++) {
                view.drawTile(g, view.menuB, GameScreen2.screenWidth / 2, (popupTop + 5) + 3 + (i * 24), 22, dirtyFlags[i], null);
                if (i == subPage) {
                    selectorX = (GameScreen2.screenWidth / 2) + 6;
                    selectorY = popupTop + 5 + (i * 24) + 6;
                }
            }
            if (selectorX != -1 && selectorY != -1 && ItemMenu.menuMode == 1) {
                byte offset = (byte) ((host.frames[0] / 2) % 3 + 1);
                view.drawTile(g, view.menuB, selectorX + offset, selectorY + offset, 5, 2, null);
            }
        }

        coord = view.getBounds(null, view.menuA, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.lastSelected, 1);
        drawPageArrows(g, GameScreen2.screenWidth - coord[0] - 5, coord[1], 3);
        host.dirty = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7:
                if (ItemMenu.menuMode == 1 && pendingKind == 0) {
                    ItemMenu.menuMode = 0;
                    scroll = 0;
                    frame = 0;
                    scrollPos = 0;
                } else {
                    switch (pendingKind) {
                        case 0:
                            host.screenActive = false;
                            scroll = 0;
                            frame = 0;
                            scrollPos = 0;
                            resetMenu();
                            return;
                        case 1:
                            cursor = 0;
                            pendingKind = 0;
                            break;
                        case 2:
                            pendingKind = 0;
                            break;
                        case 3:
                            subPage = 0;
                            clearFlags();
                            pendingKind = 0;
                            break;
                        default:
                            break;
                    }
                }
                view.resetKeys();
                break;
            case -6:
            case -5:
            case 53:
                if (ItemMenu.menuMode == 0) {
                    scroll = 0;
                    frame = 0;
                    ItemMenu.menuMode = 1;
                } else if (pendingKind == 0) {
                    short skilID = scrollPos;
                    flags[1] = 1;
                    byte type = BattleController.categoryOf((byte) skilID);
                    if (type != 1) {
                        flags[3] = 1;
                    }
                    flags[8] = 1;
                    byte count = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i] == 1) {
                            count++;
                        }
                    }
                    dirtyFlags = new byte[count];
                    byte slot = 0;
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i] == 1) {
                            dirtyFlags[slot] = (byte) i;
                            slot++;
                        }
                    }
                    pendingKind = 3;
                } else if (pendingKind == 1) {
                    host.player.hotbar[cursor] = (byte) scrollPos;
                    for (int i2 = 0; i2 < 6; i2++) {
                        if (i2 != cursor && scrollPos == host.player.hotbar[i2]) {
                            host.player.hotbar[i2] = -1;
                        }
                    }
                    cursor = 0;
                    pendingKind = 0;
                } else if (pendingKind == 3) {
                    short skillID = subPage;
                    switch (dirtyFlags[skillID]) {
                        case 1: {
                            boolean canLevelUp = true;
                            String[] minLevel = {""};
                            GameScreen2.readPacked(view.dataSet, scrollPos, 10, 0, minLevel, false);
                            byte requiredLevel = (byte) GameScreen2.readPacked(host.screen.dataSet, scrollPos, 9, 0, null, false); // 满级技能等级
                            String[] requirements = GameScreen2.split(minLevel[0], '%');
                            String[] req = GameScreen2.split(requirements[0], '/');
                            if (Integer.parseInt(req[0]) != -1 && host.player.skills[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) { // 前置技能是否已达到要求
                                canLevelUp = false;
                            }
                            if (requirements.length > 1) {
                                req = GameScreen2.split(requirements[1], '/');
                                if (Integer.parseInt(req[0]) != -1 && host.player.skills[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) {
                                    canLevelUp = false;
                                }
                            }
                            if (requirements.length > 2) {
                                req = GameScreen2.split(requirements[2], '/');
                                if (Integer.parseInt(req[0]) != -1 && host.player.skills[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) {
                                    canLevelUp = false;
                                }
                            }
                            if (canLevelUp) {
                                if (host.player.skills[scrollPos][1] < requiredLevel) {
                                    if (host.player.skillPoints >= 1) { // 1点天赋即可提升1级
                                        host.player.skills[scrollPos][1] = (byte) (host.player.skills[scrollPos][1] + 1);
                                        host.player.skillPoints--;
                                        host.player.skills[scrollPos][3] = (byte) GameScreen2.readPacked(host.screen.dataSet, scrollPos, 1, 0, null, false);
                                        host.player.skills[scrollPos][5] = (byte) GameScreen2.readPacked(host.screen.dataSet, scrollPos, 8, 0, null, false);
                                        byte type = (byte) GameScreen2.readPacked(host.screen.dataSet, scrollPos, 4, 0, null, false);
                                        byte[] originalTypes = host.player.skills[scrollPos];
                                        host.player.skills[scrollPos][2] = type;
                                        originalTypes[4] = type;
                                    } else {
                                        DialogPanel.getInstance(host).show(new StringBuffer(String.valueOf(host.labels[93])).append("1").toString(), null, 2);
                                    }
                                } else {
                                    DialogPanel.getInstance(host).show(host.labels[94], null, 2);
                                }
                            } else {
                                DialogPanel.getInstance(host).show("需加满上一级技能", null, 2);
                            }
                            pendingKind = 0;
                            clearFlags();
                            break;
                        }
                        case 8:
                            listOffset = 0;
                            subPage = 0;
                            pendingKind = 2;
                            clearFlags();
                            break;
                        case 3:
                            if (host.player.skills[scrollPos][1] > 0) {
                                subPage = 0;
                                pendingKind = 1;
                            } else {
                                DialogPanel.getInstance(host).show(host.labels[96], null, 2);
                            }
                            clearFlags();
                            break;
                        default:
                            break;
                    }
                }
                view.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (ItemMenu.menuMode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        scrollTo(key, ItemMenu.lastSelected);
                    }
                    if (key == -2 || key == 56) {
                        scroll = 0;
                        frame = 0;
                        ItemMenu.menuMode = 1;
                    }
                } else if (pendingKind == 0) {
                    scroll = 0;
                    frame = 0;
                    String[] nextSkill = {""};
                    GameScreen2.readPacked(view.dataSet, scrollPos, 6, 0, nextSkill, false);
                    if (!nextSkill[0].equals("")) {
                        String[] nextArr = GameScreen2.split(nextSkill[0], '/');
                        if (key == -2 || key == 56) {
                            scrollPos = (short) Integer.parseInt(nextArr[0]);
                        } else if (key == -4 || key == 54) {
                            scrollPos = (short) Integer.parseInt(nextArr[1]);
                        } else if (key == -1 || key == 50) {
                            scrollPos = (short) Integer.parseInt(nextArr[2]);
                        } else {
                            scrollPos = (short) Integer.parseInt(nextArr[3]);
                        }
                    }
                } else if (pendingKind == 1) {
                    cursor = (byte) GameScreen2.moveCursor(cursor, 5, key, 1);
                } else if (pendingKind == 2) {
                    String[] descs = {""};
                    GameScreen2.readPacked(view.dataSet, scrollPos, 7, 0, descs, false);
                    String[] lines = view.wrapText("" + getSkillName(scrollPos) + "：\n" + descs[0], 142, false, 0, true);
                    int visibleLines = 134 / view.lineHeight;
                    if (lines.length > visibleLines) {
                        listOffset = GameScreen2.moveCursor(listOffset, (lines.length - visibleLines) + 1, key, 2);
                    }
                } else if (pendingKind == 3) {
                    subPage = (byte) GameScreen2.moveCursor(subPage, dirtyFlags.length, key, 2);
                }
                view.resetKeys();
                break;
            case 48:
                if (ItemMenu.menuMode != 0 && pendingKind == 0 && host.canUse(8)) {
                    int accumulated = 0;
                    for (int i = 0; i < host.player.skills.length; i++) {
                        accumulated += host.player.skills[i][1];
                    }
                    host.player.skillPoints += accumulated;
                    for (int i = 0; i < host.player.skills.length; i++) {
                        host.player.skills[i][1] = 0;
                    }
                    for (int i = 0; i < 6; i++) {
                        host.player.hotbar[i] = -1;
                    }
                    host.player.introDone = false;
                    host.player.stepUnit = false;
                    DialogPanel.getInstance(host).show(host.labels[90], null, 2);
                }
                view.resetKeys();
                break;
            default:
                break;
        }
        ItemMenu.lastSelected = 2;
        host.dirty |= 1;
    }

    private String getSkillName(int index) {
        String[] temp = {""};
        GameScreen2.readPacked(view.dataSet, index, 0, 0, temp, false);
        return temp[0];
    }
}
