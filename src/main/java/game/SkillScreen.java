/*
 * Shows a 16-node skill tree and lets the player level skills, read their descriptions, bind them
 * to quick slots and refund them. Node positions come from the menu layout anchors numbered skill
 * index + 7. Each skill's text and numbers come from its screen.dataSet5 entry via readPacked, by
 * field number. handleKey runs a state machine: menuCategory 0 is tab mode and 1 is tree mode.
 * Within tree mode, actionState 0 is browsing, 3 the action menu, 1 the slot picker and 2 the
 * detail view. paint draws the tree, then whichever popup actionState selects, and changes the
 * hero's skillLevels, talentPoints and slots are shown on the next paint.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends ItemMenu {

    /**
     * Pixel offset subtracted from the description rows while they auto-scroll; it is reset to 0
     * whenever the cursor or mode changes.
     */
    private short scroll = 0;
    /**
     * Paint counter that paces the auto-scroll; its timing is worked through in paint.
     */
    private short frame = 0;

    /**
     * First wrapped line shown in the detail popup (actionState 2), moved by handleKey within the
     * range that fits.
     */
    private int listOffset;

    /**
     * Last wrapped description of the selected skill, rebuilt on each tree-mode paint; its length
     * decides whether auto-scroll runs and when it wraps around.
     */
    private String[] wrappedLines = {""};

    private byte reservedByte1 = 0;

    private byte reservedByte2 = 0;

    public SkillScreen(GameContext game) {
        super(game);
        screen = game.screen;
        cursorY = 0;
    }

    final void paint(Graphics g) {
        drawMenuFrame(g, ItemMenu.activeMenu, 0);
        short[] coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 2);
        int listLeft = coord[0];
        int listTop = coord[1];
        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 3);
        short listRight = coord[0];
        short listBottom = coord[1];
        screen.drawWindow(g, listLeft, listTop, GameScreen2.screenWidth - (listLeft << 1), coord[1] - listTop, 0xffe9bd, 24, 24, 1, 8, 3);

        String[] line = {""};
        // The selector sits on the selected skill's own node, anchor cursorY + 7.
        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, cursorY + 7);
        int selectorX = coord[0];
        int selectorY = coord[1];
        screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 7);
        for (int i = 0; i < 16; i++) { // i = skill index
            coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, i + 7);
            int nodeX = coord[0];
            int nodeY = coord[1];
            // Field 5 lists this skill's links as slash-separated skill indices; an empty string
            // means no lines are drawn from this node.
            GameScreen2.readPacked(screen.dataSet5, i, 5, 0, line, false);
            if (!line[0].equals("")) {
                g.setColor(16777215);
                line = GameScreen2.split(line[0], '/');
                // The first listed link is always drawn, even when it is 0, while later entries of
                // 0 are skipped. Example: "3/0/5" draws lines to nodes 3 and 5.
                coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, Integer.parseInt(line[0]) + 7);
                g.drawLine(nodeX, nodeY, coord[0], coord[1]);
                for (int k = 1; k < line.length; k++) {
                    if (Integer.parseInt(line[k]) != 0) {
                        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, Integer.parseInt(line[k]) + 7);
                        g.drawLine(nodeX, nodeY, coord[0], coord[1]);
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, i + 7);
            int nodeX = coord[0];
            int nodeY = coord[1];
            // Node art is clipped to the list window's inner edges so nodes near the border stay
            // inside it.
            short[] clip = new short[]{(short) (listLeft + 4), (short) (listTop + 4), (short) (listRight - 3), (short) (listBottom - 4)};
            // Tile 16 is drawn under each node first, then the skill's own icon, whose tile index
            // equals the skill index.
            screen.drawTileVector(g, screen.iconSheet, nodeX, nodeY, 8, 16, clip);
            screen.drawTileVector(g, screen.iconSheet, nodeX, nodeY, 8, i, clip);
            // The level label reads current/max, with current from skillLevels[i][1] and max from
            // field 9 of the skill's entry.
            String levelText = host.hero.skillLevels[i][1] + "/" + GameScreen2.readPacked(host.screen.dataSet5, i, 9, 0, null, false);
            host.screen.drawText(g, nodeX - 8, nodeY - 14, levelText, false, clip, 6, 5);
        }

        // Subtracting -3 adds 3 pixels, placing the talent row a font height above the list
        // bottom, plus 3.
        screen.drawTileVector(g, screen.iconSheet, 15 + (GameScreen2.screenWidth / 2), (listBottom - screen.font.getHeight()) - -3, 16, 21, null);
        // The talent count is shifted right by the pixel width of "天赋:" so it follows that label.
        host.screen.drawText(g, (15 + (GameScreen2.screenWidth / 2)) + screen.font.stringWidth("天赋:"), ((listBottom - screen.font.getHeight()) - -3) + 3, host.hero.talentPoints + "", false, null, 14, 5);
        if (ItemMenu.menuCategory == 1) {
            screen.drawTileVector(g, screen.iconSheet, listLeft + 15, (listBottom - screen.font.getHeight()) - -3, 16, 22, null);
            screen.drawTileVector(g, screen.iconSheet, listLeft + 15, (listBottom - screen.font.getHeight()) - -3, 16, 23, null);
        }

        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 4);
        int descLeft = coord[0];
        int descTop = coord[1];
        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 5);
        screen.drawWindow(g, descLeft, descTop, coord[0] - descLeft, coord[1] - descTop, 0xffe9bd, 24, 24, 1, 8, 3);
        // This clip confines the scrolling description to the window interior; the full-screen
        // clip is restored once the selector is drawn.
        g.setClip(descLeft + 2, descTop + 2, coord[0] - descLeft - 4, (coord[1] - descTop) - 8);

        String nameLabel = getSkillName(cursorY);
        String titleLine = "" + nameLabel + "：";
        GameScreen2.readPacked(screen.dataSet5, cursorY, 7, 0, line, false);
        // The description is the skill name from field 0, a full-width colon, then the text of
        // field 7.
        String skillDesc = titleLine + line[0];
        screen.font.stringWidth(skillDesc);
        if (ItemMenu.menuCategory == 1) {
            wrappedLines = screen.wrapText(skillDesc, (coord[0] - descLeft) - 10, false, 0, true);
            int descHeight = coord[1] - descTop;
            int descTextHeight = coord[1] - descTop - (screen.lineHeight << 1);
            // The first line starts 2 pixels plus half the text area below the window top and then
            // moves up by scroll.
            int renderedHeight = 2 + (descTextHeight / 2);
            // The bound is descHeight, but the break stops at the last wrapped line; lines outside
            // the window are hidden by the clip.
            for (int i = 0; i < descHeight; i++) {
                if (i >= wrappedLines.length) break;
                GameScreen2.drawTextShadow(wrappedLines[i], 6 + (GameScreen2.screenWidth / 2) - ((coord[0] - descLeft) / 2), ((descTop + renderedHeight) - scroll), g, 0xcccccc, 0, 20);
                renderedHeight += screen.lineHeight;
            }
            // auto-scroll long descriptions, restarting once the end is reached
            if (wrappedLines.length > 2 && actionState == 0) {
                // frame grows by 7 each paint, and scroll advances 1 pixel per paint only while
                // frame lies in (lineHeight, 8 * lineHeight]; past that, frame restarts at 0 as a
                // pause. With lineHeight 14 a cycle is 17 paints: frames 7 and 14 idle, frames 21
                // to 112 scroll 14 pixels (one line), and frame 119 resets.
                frame += 7;
                if (frame > screen.lineHeight) {
                    if (frame <= screen.lineHeight * 8) {
                        scroll++;
                    } else {
                        frame = 0;
                    }
                }
                // Once the text has scrolled past all but its last two lines, both counters reset
                // and it starts again from the top.
                if (scroll > (wrappedLines.length - 2) * screen.lineHeight) {
                    frame = 0;
                    scroll = 0;
                }
            }
        }

        if (selectorX != -1 && selectorY != -1 && ItemMenu.menuCategory == 1) {
            byte offset = 1;
            if (actionState == 0) {
                offset = (byte) ((host.frameTicks[0] / 2) % 3 + 1);
            }
            screen.drawTileVector(g, screen.iconSheet, selectorX + offset, selectorY + offset, 5, 2, null);
        }
        // The full-screen clip is restored so the popups below are not cut to the description
        // window.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // Slot picker: five slots 24 pixels apart. Each shows the bound skill's icon when slots[i]
        // is not -1, plus a label from strings[55] to strings[59]. The slot equal to cursorX gets
        // the bobbing selector.
        if (actionState == 1) {
            int popupLeft = (GameScreen2.screenWidth / 2) - 72;
            int popupTop = GameScreen2.screenHeight / 2 - 36;
            int popupWidth = 154;
            int popupHeight = 72;
            screen.drawWindow(g, popupLeft - 5, popupTop, popupWidth, popupHeight, 0xe7dfb5, 24, 24, 1, 8, 3);
            for (int i = 0; i < 5; i++) {
                int slotX = popupLeft + 24 + i * 24;
                int slotY = popupTop + 18;
                screen.drawTileVector(g, screen.iconSheet, slotX, slotY, 8, 16, null);
                if (host.hero.slots[i] != -1) {
                    host.screen.drawTileVector(g, host.screen.iconSheet, slotX, slotY, 8, host.hero.slots[i], null);
                }
                GameScreen2.drawTextShadow(host.strings[i + 55], slotX - (screen.font.stringWidth(host.strings[i + 55]) / 2), slotY + 15, g, 0xffffff, 0, 20);
                if (i == cursorX) {
                    byte offset = (byte) ((host.frameTicks[0] / 2) % 3 + 1);
                    screen.drawTileVector(g, screen.iconSheet, slotX + offset, slotY + offset, 5, 2, null);
                }
            }
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 72, (GameScreen2.screenHeight / 2) + 36, 3);
        }

        if (actionState == 2) {
            // Width 162 and height 144 must match handleKey's detail scrolling, which wraps at 162
            // - 20 = 142 pixels and fits lines into 144 - 10 = 134 pixels.
            int width = 162;
            int height = 144;
            int popupLeft = (GameScreen2.screenWidth / 2) - 76;
            int popupTop = (GameScreen2.screenHeight / 2) - 72;
            screen.drawWindow(g, popupLeft - 5, popupTop, width, height, 0xe7dfb5, 24, 24, 1, 8, 3);
            GameScreen2.readPacked(screen.dataSet5, cursorY, 7, 0, line, false);
            String[] wrappedText = screen.wrapText("" + getSkillName(cursorY) + "：\n" + line[0], width - 20, false, 0, true);
            DialogPanel.getInstance(host).drawList(g, popupLeft + 5, popupTop + 5, width, height - 5, wrappedText, listOffset, null, 0xcccccc, 0, false);

            int visibleLines = (height - 10) / screen.lineHeight;
            // The up marker shows while lines lie above listOffset; the down marker shows while
            // lines remain below the visible block.
            if (listOffset > 0) {
                screen.drawTileVector(g, screen.menuItems, (GameScreen2.screenWidth / 2) - 10, (GameScreen2.screenHeight / 2) + 72 - 15, 4, 2, null);
            }
            if (listOffset + visibleLines < wrappedText.length) {
                screen.drawTileVector(g, screen.menuItems, (GameScreen2.screenWidth / 2) + 2, (GameScreen2.screenHeight / 2) + 72 - 15, 4, 3, null);
            }
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 76, (GameScreen2.screenHeight / 2) + 72, 2);
        }

        if (actionState == 3) {
            // The height gives 24 pixels per option plus one extra row; for example three options
            // make 96 pixels, and the popup then starts 48 above mid-screen.
            int dialogHeight = (short) (24 * (options.length + 1));
            int popupLeft = (GameScreen2.screenWidth / 2) - 36;
            int popupTop = (GameScreen2.screenHeight / 2) - (dialogHeight / 2);
            screen.drawWindow(g, popupLeft - 5, popupTop, 82, dialogHeight, 0xe7dfb5, 24, 24, 1, 8, 3);
            drawPageArrows(g, GameScreen2.screenWidth / 2 - 36, (GameScreen2.screenHeight / 2) + (dialogHeight / 2), 3);

            // Stores a 72 by 20 box in the screen's box fields, placed at the popup's left edge
            // and 29 pixels below its top.
            screen.boxX = popupLeft;
            screen.boxY = (popupTop + 24) + 5;
            screen.boxW = 72;
            screen.boxHeight = 20;
            for (int i = 0; i < options.length; i++) {
                // Each option is drawn as tile options[i] of icon set 22, so an option's action
                // number also picks its tile.
                screen.drawTileVector(g, screen.iconSheet, GameScreen2.screenWidth / 2, (popupTop + 5) + 3 + (i * 24), 22, options[i], null);
                // The selector moves to the row matching scrollOffset; if no row matches, it keeps
                // the node position found earlier.
                if (i == scrollOffset) {
                    selectorX = (GameScreen2.screenWidth / 2) + 6;
                    selectorY = popupTop + 5 + (i * 24) + 6;
                }
            }
            if (selectorX != -1 && selectorY != -1 && ItemMenu.menuCategory == 1) {
                byte offset = (byte) ((host.frameTicks[0] / 2) % 3 + 1);
                screen.drawTileVector(g, screen.iconSheet, selectorX + offset, selectorY + offset, 5, 2, null);
            }
        }

        coord = screen.getAnchor(null, screen.menuLayouts, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, ItemMenu.activeMenu, 1);
        drawPageArrows(g, GameScreen2.screenWidth - coord[0] - 5, coord[1], 3);
        // Clears pending redraw requests; handleKey sets bit 0 again after every key.
        host.redrawMask = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            // Back while browsing in tree mode drops to tab mode. Otherwise actionState decides: 0
            // leaves the screen, returning before the activeMenu and redraw updates, while 1, 2
            // and 3 close their popup back to browsing.
            case -7:
                if (ItemMenu.menuCategory == 1 && actionState == 0) {
                    ItemMenu.menuCategory = 0;
                    scroll = 0;
                    frame = 0;
                    cursorY = 0;
                } else {
                    switch (actionState) {
                        case 0:
                            host.menuJump = false;
                            scroll = 0;
                            frame = 0;
                            cursorY = 0;
                            resetMenu();
                            return;
                        case 1:
                            cursorX = 0;
                            actionState = 0;
                            break;
                        case 2:
                            actionState = 0;
                            break;
                        case 3:
                            scrollOffset = 0;
                            clearFlags();
                            actionState = 0;
                            break;
                        default:
                            break;
                    }
                }
                screen.resetKeys();
                break;
            case -6:
            case -5:
            case 53:
                if (ItemMenu.menuCategory == 0) {
                    scroll = 0;
                    frame = 0;
                    ItemMenu.menuCategory = 1;
                } else if (actionState == 0) {
                    // Builds the action menu: actions 1 (level up) and 8 (details) are always
                    // flagged, and action 3 (bind to a slot) only when categoryOf does not return
                    // 1 for this skill.
                    short skillId = cursorY;
                    offeredActions[1] = 1;
                    byte type = BattleController.categoryOf((byte) skillId);
                    if (type != 1) {
                        offeredActions[3] = 1;
                    }
                    offeredActions[8] = 1;
                    // options receives every flagged index in ascending order; with just these
                    // flags set, a skill outside category 1 gets {1, 3, 8} and one in category 1
                    // gets {1, 8}.
                    byte count = 0;
                    for (int i = 0; i < offeredActions.length; i++) {
                        if (offeredActions[i] == 1) {
                            count++;
                        }
                    }
                    options = new byte[count];
                    byte slot = 0;
                    for (int i = 0; i < offeredActions.length; i++) {
                        if (offeredActions[i] == 1) {
                            options[slot] = (byte) i;
                            slot++;
                        }
                    }
                    actionState = 3;
                } else if (actionState == 1) {
                    // Binds the skill to the chosen slot, then sets any other of the first six
                    // slots holding the same skill to -1, so the skill is bound only once there.
                    host.hero.slots[cursorX] = (byte) cursorY;
                    for (int i = 0; i < 6; i++) {
                        if (i != cursorX && cursorY == host.hero.slots[i]) {
                            host.hero.slots[i] = -1;
                        }
                    }
                    cursorX = 0;
                    actionState = 0;
                } else if (actionState == 3) {
                    short optionIndex = scrollOffset;
                    // scrollOffset indexes options, so the chosen action number comes from the
                    // list built when the menu opened.
                    switch (options[optionIndex]) {
                        case 1: {
                            boolean canLevelUp = true;
                            String[] requirementText = {""};
                            // Field 10 holds up to three prerequisites joined by '%', each as
                            // skill/level, and a skill of -1 means no requirement. Example:
                            // "2/3%-1/0" needs skill 2 at level 3 or more. Segments after the
                            // third are not checked.
                            GameScreen2.readPacked(screen.dataSet5, cursorY, 10, 0, requirementText, false);
                            byte maxLevel = (byte) GameScreen2.readPacked(host.screen.dataSet5, cursorY, 9, 0, null, false); // 满级技能等级
                            String[] requirements = GameScreen2.split(requirementText[0], '%');
                            String[] req = GameScreen2.split(requirements[0], '/');
                            if (Integer.parseInt(req[0]) != -1 && host.hero.skillLevels[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) { // 前置技能是否已达到要求
                                canLevelUp = false;
                            }
                            if (requirements.length > 1) {
                                req = GameScreen2.split(requirements[1], '/');
                                if (Integer.parseInt(req[0]) != -1 && host.hero.skillLevels[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) {
                                    canLevelUp = false;
                                }
                            }
                            if (requirements.length > 2) {
                                req = GameScreen2.split(requirements[2], '/');
                                if (Integer.parseInt(req[0]) != -1 && host.hero.skillLevels[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) {
                                    canLevelUp = false;
                                }
                            }
                            // The order of checks decides which message appears: prerequisites
                            // first, then the field-9 maximum, then at least one talent point.
                            if (canLevelUp) {
                                if (host.hero.skillLevels[cursorY][1] < maxLevel) {
                                    if (host.hero.talentPoints >= 1) { // 1点天赋即可提升1级
                                        // One talent point buys one level. Entry slots 3 and 5 are
                                        // refreshed from fields 1 and 8, and slots 2 and 4 both
                                        // take field 4.
                                        host.hero.skillLevels[cursorY][1] = (byte) (host.hero.skillLevels[cursorY][1] + 1);
                                        host.hero.talentPoints--;
                                        host.hero.skillLevels[cursorY][3] = (byte) GameScreen2.readPacked(host.screen.dataSet5, cursorY, 1, 0, null, false);
                                        host.hero.skillLevels[cursorY][5] = (byte) GameScreen2.readPacked(host.screen.dataSet5, cursorY, 8, 0, null, false);
                                        byte type = (byte) GameScreen2.readPacked(host.screen.dataSet5, cursorY, 4, 0, null, false);
                                        byte[] skillEntry = host.hero.skillLevels[cursorY];
                                        host.hero.skillLevels[cursorY][2] = type;
                                        skillEntry[4] = type;
                                    } else {
                                        DialogPanel.getInstance(host).show(new StringBuffer(String.valueOf(host.strings[93])).append("1").toString(), null, 2);
                                    }
                                } else {
                                    DialogPanel.getInstance(host).show(host.strings[94], null, 2);
                                }
                            } else {
                                DialogPanel.getInstance(host).show("需加满上一级技能", null, 2);
                            }
                            // Every level-up outcome, success or message, closes the action menu.
                            actionState = 0;
                            clearFlags();
                            break;
                        }
                        case 8:
                            // The detail view opens at its first line.
                            listOffset = 0;
                            scrollOffset = 0;
                            actionState = 2;
                            clearFlags();
                            break;
                        case 3:
                            // Only a skill with a level above 0 can be bound; otherwise a message
                            // shows and actionState stays 3, keeping the menu open.
                            if (host.hero.skillLevels[cursorY][1] > 0) {
                                scrollOffset = 0;
                                actionState = 1;
                            } else {
                                DialogPanel.getInstance(host).show(host.strings[96], null, 2);
                            }
                            clearFlags();
                            break;
                        default:
                            break;
                    }
                }
                screen.resetKeys();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In tab mode the left/right codes switch tabs, and -2 or 56 enters the tree with
                // the auto-scroll reset.
                if (ItemMenu.menuCategory == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        switchTab(key, ItemMenu.activeMenu);
                    }
                    if (key == -2 || key == 56) {
                        scroll = 0;
                        frame = 0;
                        ItemMenu.menuCategory = 1;
                    }
                } else if (actionState == 0) {
                    // While browsing, field 6 of the current skill lists four neighbour indices:
                    // -2/56 takes the first, -4/54 the second, -1/50 the third and -3/52 the
                    // fourth. An empty field leaves the cursor where it is.
                    scroll = 0;
                    frame = 0;
                    String[] nextSkill = {""};
                    GameScreen2.readPacked(screen.dataSet5, cursorY, 6, 0, nextSkill, false);
                    if (!nextSkill[0].equals("")) {
                        String[] nextArr = GameScreen2.split(nextSkill[0], '/');
                        if (key == -2 || key == 56) {
                            cursorY = (short) Integer.parseInt(nextArr[0]);
                        } else if (key == -4 || key == 54) {
                            cursorY = (short) Integer.parseInt(nextArr[1]);
                        } else if (key == -1 || key == 50) {
                            cursorY = (short) Integer.parseInt(nextArr[2]);
                        } else {
                            cursorY = (short) Integer.parseInt(nextArr[3]);
                        }
                    }
                } else if (actionState == 1) {
                    // The slot picker's cursor moves across its five slots.
                    cursorX = (byte) GameScreen2.moveCursor(cursorX, 5, key, 1);
                } else if (actionState == 2) {
                    String[] descs = {""};
                    GameScreen2.readPacked(screen.dataSet5, cursorY, 7, 0, descs, false);
                    // Rewraps the same text the detail popup draws, at the same 142-pixel width
                    // and over 134 pixels of height, so the scroll limit matches paint. Example:
                    // 12 lines with 9 visible allow offsets 0 to 3, and text that fits does not
                    // scroll.
                    String[] lines = screen.wrapText("" + getSkillName(cursorY) + "：\n" + descs[0], 142, false, 0, true);
                    int visibleLines = 134 / screen.lineHeight;
                    if (lines.length > visibleLines) {
                        listOffset = GameScreen2.moveCursor(listOffset, (lines.length - visibleLines) + 1, key, 2);
                    }
                } else if (actionState == 3) {
                    // Moves the highlight through the action menu, bounded by options.length.
                    scrollOffset = (byte) GameScreen2.moveCursor(scrollOffset, options.length, key, 2);
                }
                screen.resetKeys();
                break;
            case 48:
                // Key 48 (digit '0') refunds all skills while browsing, and only if host.charge(8)
                // returns true. Every level returns as a talent point (levels 2, 0 and 3 give back
                // 5); levels are then zeroed, the first six slots emptied and partnerOut and
                // hasted cleared.
                if (ItemMenu.menuCategory != 0 && actionState == 0 && host.charge(8)) {
                    int accumulated = 0;
                    for (int i = 0; i < host.hero.skillLevels.length; i++) {
                        accumulated += host.hero.skillLevels[i][1];
                    }
                    host.hero.talentPoints += accumulated;
                    for (int i = 0; i < host.hero.skillLevels.length; i++) {
                        host.hero.skillLevels[i][1] = 0;
                    }
                    for (int i = 0; i < 6; i++) {
                        host.hero.slots[i] = -1;
                    }
                    host.hero.partnerOut = false;
                    host.hero.hasted = false;
                    DialogPanel.getInstance(host).show(host.strings[90], null, 2);
                }
                screen.resetKeys();
                break;
            default:
                break;
        }
        // Keeps this screen as active menu 2 and sets bit 0 of redrawMask so paint runs next; the
        // back branch that leaves the screen returns before this.
        ItemMenu.activeMenu = 2;
        host.redrawMask |= 1;
    }

    /**
     * A skill's name is field 0 of its dataSet5 entry.
     */
    private String getSkillName(int index) {
        String[] name = {""};
        GameScreen2.readPacked(screen.dataSet5, index, 0, 0, name, false);
        return name[0];
    }
}
