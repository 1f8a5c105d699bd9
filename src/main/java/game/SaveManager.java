package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {

    private GameScreen2 screen;
    private GameContext game;
    private String storeName = "game";
    private static String[] slotNames = new String[2];
    private int slot;
    protected byte mode;
    private boolean saving = false;
    private byte result = 0;

    public SaveManager(GameContext game) {
        this.game = game;
        screen = game.screen;
        mode = 0;
        slot = 0;
    }

    protected final void initSlotNames() {
        slotNames[0] = game.strings[81];
        slotNames[1] = game.strings[81];
    }

    final boolean saveAll() {
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                out.writeBoolean(screen.showSoft);
                out.writeByte(screen.level);
                out.writeUTF(slotNames[0]);
                out.writeUTF(slotNames[1]);

                out.writeByte(screen.scratchB.length);
                out.write(screen.scratchB);
                out.writeByte(screen.scratchC.length);
                out.write(screen.scratchC);

                out.writeShort(game.stage);

                GameScreen2.writeArray(out, game.slotLevels, 2);
                out.writeByte(game.slotMaps.length);
                out.write(game.slotMaps);
                out.writeByte(game.autoRates.length);
                out.write(game.autoRates);
                out.writeBoolean(MainCanvas.running);

                out.writeByte(screen.stateFlag);
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                ;
            }

            out.close();
            byte[] data = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            ok = true;
        } catch (Exception e) {
            ;
        }

        return ok;
    }

    final void loadAll() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            for (int recordId = 1; recordId < store.getNextRecordID(); ++recordId) {
                byte[] record;
                if (store.getRecordSize(recordId) > 0
                        && ((record = store.getRecord(recordId)) != null)) {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(record,
                            0, record.length);
                    DataInputStream in = new DataInputStream(buffer);

                    try {
                        screen.showSoft = in.readBoolean();
                        screen.level = in.readByte();
                        slotNames[0] = in.readUTF();
                        slotNames[1] = in.readUTF();
                        byte length = in.readByte();
                        screen.scratchB = new byte[length];
                        in.read(screen.scratchB);
                        byte equipLength = in.readByte();
                        screen.scratchC = new byte[equipLength];
                        in.read(screen.scratchC);
                        game.stage = in.readShort();
                        game.slotLevels = (short[]) GameScreen2.readArray(in, 0, 2);
                        length = in.readByte();
                        game.slotMaps = new byte[length];
                        in.read(game.slotMaps);
                        length = in.readByte();
                        game.autoRates = new byte[length];
                        in.read(game.autoRates);
                        MainCanvas.running = in.readBoolean();
                        screen.stateFlag = in.readByte();
                    } catch (Exception e) {
                        ;
                    }

                    in.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    final void handleInput(boolean accept, int action, int pointer) {
        if (pointer != 0) {
            // pointer position is packed as x << 16 | y
            int pointerX = pointer >> 16;
            int pointerY = pointer & 0xffff;
            screen.setHitBox(0, 0, GameScreen2.screenHeight - 34, 30, 22,
                           -6);
            screen.setHitBox(1, GameScreen2.screenWidth - 34,
                           GameScreen2.screenHeight - 34, 30, 22, -7);
            screen.setHitBox(2, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2 - 50, 140, 50, 50);
            screen.setHitBox(3, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2, 140, 50, 56);
            action = screen.hitTest(pointerX, pointerY);
        }

        screen.clearHitBoxes();
        screen.clearPointer();
        switch (action) {
        case -7:
            slot = 0;
            screen.resetKeys();
            screen.clearPointer();
            screen.changeRequested = true;
            game.redrawMask = 127;
            result = 0;
            break;

        case -6:
        case -5:
        case 53:
            boolean confirmed = false;
            if (accept) {
                if (!slotNames[slot].equals(game.strings[81])) {
                    saving = true;
                    if (DialogPanel.getInstance(game).confirm(screen.getText(4, 6),
                            3)) {
                        confirmed = true;
                    } else {
                        saving = false;
                    }
                } else {
                    saving = true;
                    confirmed = true;
                }

                if (confirmed) {
                    if (!saveSlot(slot + 1)) {
                        saving = false;
                        DialogPanel.getInstance(game).show(screen.getText(4, 5),
                                                             null,
                                                             3);
                    } else {
                        saving = false;
                        slotNames[slot] = game.strings[82 + slot];
                        saveAll();
                        DialogPanel.getInstance(game)
                        .show(GameScreen2.getLine(screen.texts[4], 4),
                              null, 3);
                    }

                    screen.resetKeys();
                    screen.clearPointer();
                    screen.changeRequested = true;
                    game.redrawMask = 127;
                    slot = 0;
                    result = 2;
                    break;
                }
            } else {
                if (!slotNames[slot].equals(game.strings[81])) {
                    if (DialogPanel.getInstance(game).confirm(screen.getText(4, 8),
                            3)) {
                        confirmed = true;
                    }

                    if (confirmed) {
                        screen.loadAllowed = true;
                        if (!loadSlot(slot + 1)) {
                            if (screen.savedScreen == 100) {
                                DialogPanel.getInstance(game)
                                .show(GameScreen2.getLine(screen.texts[4], 2),
                                      null, 3);
                            } else {
                                game.loadFailed = true;
                                result = 1;
                            }

                            result = 2;
                        } else {
                            result = 1;
                        }

                        screen.loadAllowed = false;
                        screen.resetKeys();
                        screen.clearPointer();
                        screen.changeRequested = true;
                        game.redrawMask = 127;
                        slot = 0;
                    }
                } else {
                    DialogPanel.getInstance(game)
                    .show(GameScreen2.getLine(screen.texts[4], 10), null,
                          3);
                }
                break;
            }
            break;

        case -2:
        case -1:
        case 50:
        case 56:
            slot =
                GameScreen2.moveCursor(slot, 2, action, 2);
            screen.resetKeys();
            screen.clearPointer();
            break;
        }

    }

    final byte getResult() {
        return result;
    }

    protected final void render(Graphics g) {
        short width = GameScreen2.screenWidth;
        short height = GameScreen2.screenHeight;
        g.setColor(2296324);
        g.fillRect(0, 0, width, height);
        short[] secondPos = new short[2];
        short firstX = (short) ((GameScreen2.screenWidth - 140) / 2);
        short firstY = (short) (GameScreen2.screenHeight / 2 - 50);
        secondPos[0] = (short) ((GameScreen2.screenWidth - 140) / 2);
        secondPos[1] = (short) (GameScreen2.screenHeight / 2);
        int blink = screen.frameCounter / 4 % 2;
        if (slot == 0) {
            screen.drawWindow(g, firstX, firstY, 140, 50, 1248525,
                            12, 12, 1, 5, 0);
            screen.drawWindow(g, secondPos[0], secondPos[1], 140, 50,
                            1248525, 12, 12, 1, 5, 0);
            screen.drawTileVector(g, screen.menuItems,
                                GameScreen2.screenWidth / 2,
                                GameScreen2.screenHeight / 2 - 25,
                                blink + 13, -1, null);
        } else {
            screen.drawWindow(g, firstX, firstY, 140, 50, 1248525,
                            12, 12, 1, 5, 0);
            screen.drawWindow(g, secondPos[0], secondPos[1], 140, 50,
                            1248525, 12, 12, 1, 5, 0);
            screen.drawTileVector(g, screen.menuItems,
                                GameScreen2.screenWidth / 2,
                                GameScreen2.screenHeight / 2 + 25,
                                blink + 13, -1, null);
        }

        String levelText;
        String mapName;
        int gap;
        if (!slotNames[0].equals(game.strings[81])) {
            levelText = new StringBuffer()
            .append(game.slotLevels[0]).toString();
            mapName = GameScreen2.getLine(screen.texts[7], game.slotMaps[0]);
            gap = (50 - (screen.font.getHeight() << 1)) / 3;
            if (slot == 0) {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    firstX + 70
                    - screen.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    firstY + gap, 0);
                g.drawString(mapName,
                             firstX + 70 - screen.font.stringWidth(mapName) / 2,
                             firstY
                             + (gap << 1)
                             + screen.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    firstX + 70
                    - screen.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    firstY + gap, 0);
                g.drawString(mapName,
                             firstX + 70 - screen.font.stringWidth(mapName) / 2,
                             firstY
                             + (gap << 1)
                             + screen.font.getHeight(), 0);
            }
        } else {
            g.setColor(16777215);
            g.drawString(game.strings[81],
                         firstX + 70 - screen.font.stringWidth(game.strings[81]) / 2,
                         firstY + 25 - screen.font.getHeight() / 2,
                         0);
        }

        if (!slotNames[1].equals(game.strings[81])) {
            levelText = new StringBuffer()
            .append(game.slotLevels[1]).toString();
            mapName = GameScreen2.getLine(screen.texts[7], game.slotMaps[1]);
            gap = (50 - (screen.font.getHeight() << 1)) / 3;
            if (slot == 0) {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    secondPos[0] + 70
                    - screen.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    secondPos[1] + gap, 0);
                g.drawString(mapName,
                             secondPos[0] + 70 - screen.font.stringWidth(mapName) / 2,
                             secondPos[1]
                             + (gap << 1)
                             + screen.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    secondPos[0] + 70
                    - screen.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    secondPos[1] + gap, 0);
                g.drawString(mapName,
                             secondPos[0] + 70 - screen.font.stringWidth(mapName) / 2,
                             secondPos[1]
                             + (gap << 1)
                             + screen.font.getHeight(), 0);
            }
        } else {
            g.setColor(16777215);
            g.drawString(game.strings[81],
                         secondPos[0] + 70 - screen.font.stringWidth(game.strings[81]) / 2,
                         secondPos[1] + 25 - screen.font.getHeight() / 2,
                         0);
        }

        if (DialogPanel.lines == null) {
            g.setColor(16777215);
            if (!saving) {
                g.drawString(game.strings[82 + slot],
                             width / 2
                             - screen.font.stringWidth(
                                 game.strings[82 + slot]) / 2,
                             GameScreen2.screenHeight
                             - GameScreen2.screenHeight / 4,
                             0);
            } else {
                g.drawString("\u4fdd\u5b58\u4e2d...", width / 2
                             - screen.font
                             .stringWidth("\u4fdd\u5b58\u4e2d...") / 2,
                             GameScreen2.screenHeight
                             - GameScreen2.screenHeight / 4,
                             0);
            }
        }

        ItemMenu.drawSplitText(g, "\u786e\u5b9a", "\u8fd4\u56de", 5,
                                GameScreen2.screenHeight,
                                16777215);
    }

    private boolean saveSlot(int slotNo) {
        System.gc();
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                GameScreen2.writeArray(out, game.counters, 1);
                int index;
                for (index = 0; index < game.mapStates.length;
                        index++) {
                    if (game.mapStates[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(game.mapStates[index].length);
                        out.write(game.mapStates[index]);
                    }
                }

                out.writeByte(game.questTable.length);

                for (index = 0; index < game.questTable.length;
                        ++index) {
                    out.write(game.questTable[index]);
                }

                game.hero.writeState(out);
                game.partner.writeState(out);
                out.writeBoolean(game.hero.isDirty);
                out.writeBoolean(game.hero.isLoaded);
                out.writeShort(game.units.size());

                for (index = 0; index < game.units.size();
                        ++index) {
                    ((Unit) game.units.elementAt(index))
                    .writeState(out);
                }

                out.writeShort(game.monsters.size());

                for (index = 0; index < game.monsters.size(); ++index) {
                    ((Unit) game.monsters.elementAt(index))
                    .writeState(out);
                }

                out.write(game.hero.slots);
                out.writeByte(game.hero.itemTable.length);

                for (index = 0;
                        index < game.hero.itemTable.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           game.hero.itemTable[index], 2);
                }

                out.writeShort(game.hero.itemList.size());

                for (index = 0;
                        index < game.hero.itemList.size();
                        index++) {
                    GameScreen2.writeArray(
                        out,
                        game.hero.itemList.elementAt(index),
                        2);
                }

                out.writeShort(game.hero.itemStock.length);

                for (index = 0;
                        index < game.hero.itemStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           game.hero.itemStock[index], 2);
                }

                out.writeShort(game.hero.equipStock.length);

                for (index = 0;
                        index < game.hero.equipStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           game.hero.equipStock[index], 2);
                }

                out.writeShort(game.hero.reserveStock.length);

                for (index = 0;
                        index < game.hero.reserveStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           game.hero.reserveStock[index], 2);
                }

                out.writeShort(game.hero.eventIndex);
                out.writeShort(game.hero.saveSlot);
                GameScreen2.writeArray(out, game.hero.expProgress,
                                       1);
                out.writeShort(game.hero.menuIndex);
                out.writeShort(game.hero.moveCount);
                GameScreen2.writeArray(out, game.hero.bonusStats,
                                       2);
                out.writeShort(game.hero.lastSkill);
                GameScreen2.writeArray(out, game.hero.guardStats,
                                       2);
                out.writeByte(game.saveBytesA.length);
                out.write(game.saveBytesA);
                out.writeByte(game.saveBytesB.length);
                out.write(game.saveBytesB);
                out.writeByte(game.saveBytesC.length);
                out.write(game.saveBytesC);
                out.writeShort(game.statGold);
                out.writeShort(game.statHp);
                out.writeShort(game.statMp);
                out.writeShort(game.statExp);
                out.writeShort(game.statKills);
                out.writeShort(game.statTurns);
                out.writeShort(game.hero.ticksLimit);
                out.writeByte(game.hero.reviveCount);
                out.writeInt(game.hero.coinTotal);
                out.writeByte(game.hero.bossPhase);
                out.writeByte(game.currentMap);
                out.writeByte(game.hero.routeSpawns.length);

                for (index = 0;
                        index < game.hero.routeSpawns.length; ++index) {
                    out.write(game.hero.routeSpawns[index]);
                }

                out.writeByte(game.hero.battleStep);
                out.writeByte(screen.soundId + 1);
                out.writeByte(screen.loopCount);
                out.writeBoolean(screen.hasShop);
                out.writeByte(screen.scratchA.length);
                out.write(screen.scratchA);
                out.writeInt(game.state(0, 0, false));
                out.writeByte(screen.returnScreen);
                out.writeBoolean(BattleController.flipped);
                out.writeShort(game.hero.levelGoal);
                out.writeByte(game.extra.length);
                out.write(game.extra);
                out.writeInt(game.score);
                out.writeBoolean(game.timerVisible);
                out.writeInt(game.timerTicks);
                game.slotLevels[slotNo - 1] = game.hero.stats[25];
                game.slotMaps[slotNo - 1] = game.currentMap;
                RecordStore.deleteRecordStore(
                    new StringBuffer().append(storeName)
                    .append(String.valueOf(slotNo)).toString());
            } catch (Exception e) {
                ;
            }
            out.close();
            byte[] data = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(
                        new StringBuffer()
                        .append(storeName)
                        .append(String.valueOf(slotNo)).toString(), true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            ok = true;
        } catch (Exception e) {
            ;
        }

        return ok;
    }

    private boolean loadSlot(int slotNo) {
        System.gc();
        game.resetState();
        boolean ok = false;

        try {
            game.loading = true;
            RecordStore store = RecordStore.openRecordStore(storeName
                               + String.valueOf(slotNo), true);

            for (int recordId = 1; recordId < store.getNextRecordID(); ++recordId) {
                byte[] record;
                if (store.getRecordSize(recordId) > 0
                        && ((record = store.getRecord(recordId)) != null)) {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(record,
                            0, record.length);
                    DataInputStream in = new DataInputStream(buffer);

                    short count;
                    byte length;
                    int index;
                    try {
                        game.counters =
                            (int[]) GameScreen2.readArray(in, 0, 1);

                        for (index = 0; index < game.mapStates.length;
                                ++index) {
                            if ((length = in.readByte()) == 0) {
                                game.mapStates[index] = null;
                            } else {
                                game.mapStates[index] = new byte[length];
                                in.read(game.mapStates[index]);
                            }
                        }

                        length = in.readByte();
                        game.questTable = new byte[length][5];

                        for (index = 0; index < length; ++index) {
                            in.read(game.questTable[index]);
                        }

                        game.loadFailed = false;
                        game.hero = new GameScreen(game);
                        game.hero.readState(in);
                        game.partner = new PlayerUnit(game);
                        game.partner.readState(in);
                        game.hero.isDirty = in.readBoolean();
                        game.hero.isLoaded = in.readBoolean();
                        if (game
                                .enterMap(game.state(2, 0, false), -1,
                                          -1, 0, true)) {
                            count = in.readShort();

                            for (index = 0; index < count; ++index) {
                                game.units
                                .addElement(new Unit(game));
                                ((Unit) game.units.elementAt(index))
                                .readState(in);
                                if (((Unit) game.units.elementAt(index))
                                        .frameSetId
                                        >= 0) {
                                    ((Unit) game.units.elementAt(index))
                                    .frames =
                                        screen.frameSets[((Unit) game.units
                                                        .elementAt(index)).frameSetId];
                                }
                            }

                            for (count = in.readShort(), index = 0;
                                    index < count; ++index) {
                                game.monsters
                                .addElement(new Unit(game));
                                ((Unit) game.monsters
                                 .elementAt(index)).readState(in);
                                if (((Unit) game.monsters
                                        .elementAt(index))
                                        .frameSetId
                                        >= 0) {
                                    ((Unit) game.monsters
                                     .elementAt(index)).frames =
                                         screen.frameSets[((Unit) game.monsters
                                                         .elementAt(index)).frameSetId];
                                }
                            }

                            game.hero.slots = new byte[6];
                            in.read(game.hero.slots);
                            length = in.readByte();
                            game.hero.itemTable = new short[length][11];

                            for (index = 0;
                                    index < game.hero.itemTable.length;
                                    ++index) {
                                game.hero.itemTable[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            if (game.hero.itemTable[0][0]
                                    != 0) {
                                screen.switchItem(
                                    0,
                                    GameScreen2.readPacked(
                                        game.screen.dataSet0,
                                        game.hero.itemTable[0][0]
                                        - 1, 15, 0, null, false));
                            }

                            count = in.readShort();
                            game.hero.itemList =
                                new Vector(count);

                            for (index = 0; index < count; ++index) {
                                short[] entry = (short[]) GameScreen2.readArray(in,
                                        0, 2);
                                game.hero.itemList
                                .addElement(entry);
                            }

                            count = in.readShort();
                            game.hero.itemStock = new short[count][5];

                            for (index = 0;
                                    index
                                    < game.hero.itemStock.length;
                                    ++index) {
                                game.hero.itemStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            game.hero.equipStock = new short[count][5];

                            for (index = 0;
                                    index < game.hero.equipStock.length;
                                    ++index) {
                                game.hero.equipStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            game.hero.reserveStock = new short[count][5];

                            for (index = 0;
                                    index < game.hero.reserveStock.length;
                                    ++index) {
                                game.hero.reserveStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            game.hero.eventIndex = in.readShort();
                            game.hero.saveSlot = in.readShort();
                            game.hero.expProgress =
                                (int[]) GameScreen2.readArray(in, 0, 1);
                            game.hero.menuIndex = in.readShort();
                            game.hero.moveCount = in.readShort();
                            game.hero.bonusStats =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            game.hero.lastSkill = in.readShort();
                            game.hero.guardStats =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            length = in.readByte();
                            game.saveBytesA = new byte[length];
                            in.read(game.saveBytesA);
                            length = in.readByte();
                            game.saveBytesB = new byte[length];
                            in.read(game.saveBytesB);
                            length = in.readByte();
                            game.saveBytesC = new byte[length];
                            in.read(game.saveBytesC);
                            game.statGold = in.readShort();
                            game.statHp = in.readShort();
                            game.statMp = in.readShort();
                            game.statExp = in.readShort();
                            game.statKills = in.readShort();
                            game.statTurns = in.readShort();
                            game.hero.ticksLimit = in.readShort();
                            game.hero.reviveCount = in.readByte();
                            game.hero.coinTotal = in.readInt();
                            game.hero.bossPhase = in.readByte();
                            game.currentMap = in.readByte();
                            length = in.readByte();
                            game.hero.routeSpawns
                            = new byte[length][4];

                            for (index = 0;
                                    index < game.hero.routeSpawns.length;
                                    ++index) {
                                in.read(game.hero.routeSpawns[index]);
                            }

                            game.hero.battleStep = in.readByte();
                            screen.soundId = in.readByte();
                            screen.loopCount = in.readByte();
                            screen.playSound(screen.soundId - 1, screen.loopCount);
                            screen.hasShop = in.readBoolean();
                            length = in.readByte();
                            screen.scratchA = new byte[length];
                            in.read(screen.scratchA);
                            int savedScene = in.readInt();
                            short[] screenPos = new short[2];
                            game.tileToPixel(game.hero.state[0]
                                                  + GameContext.DIRECTION_OFFSETS[game
                                                                            .hero
                                                                            .state[9]][0],
                                                  game.hero.state[1]
                                                  + GameContext.DIRECTION_OFFSETS[game
                                                                            .hero
                                                                            .state[9]][1],
                                                  screenPos);
                            game.cameraX = screenPos[0];
                            game.cameraY = screenPos[1];
                            game.centerOn(game.cameraX, game.cameraY,
                                            false, true);
                            game.spriteList.removeAllElements();
                            game.attachHero(game.hero);

                            for (index = 0;
                                    index < game.units.size();
                                    ++index) {
                                game.placeUnit(
                                    (Unit) game.units.elementAt(index));
                            }

                            game.state(0, savedScene, true);
                            screen.returnScreen = in.readByte();
                            BattleController.flipped = in.readBoolean();
                            game.hero.levelGoal = in.readShort();
                            length = in.readByte();
                            game.extra = new byte[length];
                            in.read(game.extra);
                            game.score = in.readInt();
                            game.timerVisible = in.readBoolean();
                            game.timerTicks = in.readInt();
                            ok = true;
                        }
                    } catch (Exception e) {
                        ;
                    }

                    in.close();
                    break;
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

        return ok;
    }
}
