package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {

    private GameScreen2 game;
    private GameContext engine;
    private String storeName = "game";
    private static String[] slotNames = new String[2];
    private int slot;
    protected byte mode;
    private boolean saving = false;
    private byte result = 0;

    public SaveManager(GameContext ctx) {
        engine = ctx;
        game = ctx.game;
        mode = 0;
        slot = 0;
    }

    protected final void initSlotNames() {
        slotNames[0] = engine.strings[81];
        slotNames[1] = engine.strings[81];
    }

    final boolean saveAll() {
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                out.writeBoolean(game.soundEnabled);
                out.writeByte(game.level);
                out.writeUTF(slotNames[0]);
                out.writeUTF(slotNames[1]);

                out.writeByte(game.heroStats.length);
                out.write(game.heroStats);
                out.writeByte(game.heroEquip.length);
                out.write(game.heroEquip);

                out.writeShort(engine.stage);

                GameScreen2.writeArray(out, engine.levels, 2);
                out.writeByte(engine.classes.length);
                out.write(engine.classes);
                out.writeByte(engine.flags.length);
                out.write(engine.flags);
                out.writeBoolean(MainCanvas.running);

                out.writeByte(game.lives);
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                ;
            }

            out.close();
            byte[] data = buffer.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(storeName, true))
            .addRecord(data, 0, data.length);
            store.closeRecordStore();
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
                        game.soundEnabled = in.readBoolean();
                        game.level = in.readByte();
                        slotNames[0] = in.readUTF();
                        slotNames[1] = in.readUTF();
                        byte length = in.readByte();
                        game.heroStats = new byte[length];
                        in.read(game.heroStats);
                        byte equipLength = in.readByte();
                        game.heroEquip = new byte[equipLength];
                        in.read(game.heroEquip);
                        engine.stage = in.readShort();
                        engine.levels = (short[]) GameScreen2.readArray(in, 0, 2);
                        length = in.readByte();
                        engine.classes = new byte[length];
                        in.read(engine.classes);
                        length = in.readByte();
                        engine.flags = new byte[length];
                        in.read(engine.flags);
                        MainCanvas.running = in.readBoolean();
                        game.lives = in.readByte();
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
            game.setHitBox(0, 0, GameScreen2.screenHeight - 34, 30, 22,
                           -6);
            game.setHitBox(1, GameScreen2.screenWidth - 34,
                           GameScreen2.screenHeight - 34, 30, 22, -7);
            game.setHitBox(2, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2 - 50, 140, 50, 50);
            game.setHitBox(3, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2, 140, 50, 56);
            action = game.hitTest(pointerX, pointerY);
        }

        game.clearHitBoxes();
        game.clearPointer();
        switch (action) {
        case -7:
            slot = 0;
            game.resetKeys();
            game.clearPointer();
            game.needsRedraw = true;
            engine.nextScreen = 127;
            result = 0;
            break;

        case -6:
        case -5:
        case 53:
            boolean confirmed = false;
            if (accept) {
                if (!slotNames[slot].equals(engine.strings[81])) {
                    saving = true;
                    if (DialogPanel.getInstance(engine).confirm(game.getText(4, 6),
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
                        DialogPanel.getInstance(engine).show(game.getText(4, 5),
                                                             null,
                                                             3);
                    } else {
                        saving = false;
                        slotNames[slot] = engine.strings[82 + slot];
                        saveAll();
                        DialogPanel.getInstance(engine)
                        .show(GameScreen2.getLine(game.texts[4], 4),
                              null, 3);
                    }

                    game.resetKeys();
                    game.clearPointer();
                    game.needsRedraw = true;
                    engine.nextScreen = 127;
                    slot = 0;
                    result = 2;
                    break;
                }
            } else {
                if (!slotNames[slot].equals(engine.strings[81])) {
                    if (DialogPanel.getInstance(engine).confirm(game.getText(4, 8),
                            3)) {
                        confirmed = true;
                    }

                    if (confirmed) {
                        game.busy = true;
                        if (!loadSlot(slot + 1)) {
                            if (game.savedScreen == 100) {
                                DialogPanel.getInstance(engine)
                                .show(GameScreen2.getLine(game.texts[4], 2),
                                      null, 3);
                            } else {
                                engine.reloadFlag = true;
                                result = 1;
                            }

                            result = 2;
                        } else {
                            result = 1;
                        }

                        game.busy = false;
                        game.resetKeys();
                        game.clearPointer();
                        game.needsRedraw = true;
                        engine.nextScreen = 127;
                        slot = 0;
                    }
                } else {
                    DialogPanel.getInstance(engine)
                    .show(GameScreen2.getLine(game.texts[4], 10), null,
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
            game.resetKeys();
            game.clearPointer();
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
        int blink = game.frameCounter / 4 % 2;
        if (slot == 0) {
            game.drawWindow(g, firstX, firstY, 140, 50, 1248525,
                            12, 12, 1, 5, 0);
            game.drawWindow(g, secondPos[0], secondPos[1], 140, 50,
                            1248525, 12, 12, 1, 5, 0);
            game.drawTileVector(g, game.menuItems,
                                GameScreen2.screenWidth / 2,
                                GameScreen2.screenHeight / 2 - 25,
                                blink + 13, -1, null);
        } else {
            game.drawWindow(g, firstX, firstY, 140, 50, 1248525,
                            12, 12, 1, 5, 0);
            game.drawWindow(g, secondPos[0], secondPos[1], 140, 50,
                            1248525, 12, 12, 1, 5, 0);
            game.drawTileVector(g, game.menuItems,
                                GameScreen2.screenWidth / 2,
                                GameScreen2.screenHeight / 2 + 25,
                                blink + 13, -1, null);
        }

        String levelText;
        String className;
        int gap;
        if (!slotNames[0].equals(engine.strings[81])) {
            levelText = new StringBuffer()
            .append(engine.levels[0]).toString();
            className = GameScreen2.getLine(game.texts[7], engine.classes[0]);
            gap = (50 - (game.font.getHeight() << 1)) / 3;
            if (slot == 0) {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    firstX + 70
                    - game.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    firstY + gap, 0);
                g.drawString(className,
                             firstX + 70 - game.font.stringWidth(className) / 2,
                             firstY
                             + (gap << 1)
                             + game.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    firstX + 70
                    - game.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    firstY + gap, 0);
                g.drawString(className,
                             firstX + 70 - game.font.stringWidth(className) / 2,
                             firstY
                             + (gap << 1)
                             + game.font.getHeight(), 0);
            }
        } else {
            g.setColor(16777215);
            g.drawString(engine.strings[81],
                         firstX + 70 - game.font.stringWidth(engine.strings[81]) / 2,
                         firstY + 25 - game.font.getHeight() / 2,
                         0);
        }

        if (!slotNames[1].equals(engine.strings[81])) {
            levelText = new StringBuffer()
            .append(engine.levels[1]).toString();
            className = GameScreen2.getLine(game.texts[7], engine.classes[1]);
            gap = (50 - (game.font.getHeight() << 1)) / 3;
            if (slot == 0) {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    secondPos[0] + 70
                    - game.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    secondPos[1] + gap, 0);
                g.drawString(className,
                             secondPos[0] + 70 - game.font.stringWidth(className) / 2,
                             secondPos[1]
                             + (gap << 1)
                             + game.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    secondPos[0] + 70
                    - game.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    secondPos[1] + gap, 0);
                g.drawString(className,
                             secondPos[0] + 70 - game.font.stringWidth(className) / 2,
                             secondPos[1]
                             + (gap << 1)
                             + game.font.getHeight(), 0);
            }
        } else {
            g.setColor(16777215);
            g.drawString(engine.strings[81],
                         secondPos[0] + 70 - game.font.stringWidth(engine.strings[81]) / 2,
                         secondPos[1] + 25 - game.font.getHeight() / 2,
                         0);
        }

        if (DialogPanel.lines == null) {
            g.setColor(16777215);
            if (!saving) {
                g.drawString(engine.strings[82 + slot],
                             width / 2
                             - game.font.stringWidth(
                                 engine.strings[82 + slot]) / 2,
                             GameScreen2.screenHeight
                             - GameScreen2.screenHeight / 4,
                             0);
            } else {
                g.drawString("\u4fdd\u5b58\u4e2d...", width / 2
                             - game.font
                             .stringWidth("\u4fdd\u5b58\u4e2d...") / 2,
                             GameScreen2.screenHeight
                             - GameScreen2.screenHeight / 4,
                             0);
            }
        }

        BaseScreen.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", 5,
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
                GameScreen2.writeArray(out, engine.counters, 1);
                int index;
                for (index = 0; index < engine.bags.length;
                        index++) {
                    if (engine.bags[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(engine.bags[index].length);
                        out.write(engine.bags[index]);
                    }
                }

                out.writeByte(engine.equips.length);

                for (index = 0; index < engine.equips.length;
                        ++index) {
                    out.write(engine.equips[index]);
                }

                engine.session.writeState(out);
                engine.player.writeState(out);
                out.writeBoolean(engine.session.isDirty);
                out.writeBoolean(engine.session.isLoaded);
                out.writeShort(engine.allies.size());

                for (index = 0; index < engine.allies.size();
                        ++index) {
                    ((Unit) engine.allies.elementAt(index))
                    .writeState(out);
                }

                out.writeShort(engine.monsters.size());

                for (index = 0; index < engine.monsters.size(); ++index) {
                    ((Unit) engine.monsters.elementAt(index))
                    .writeState(out);
                }

                out.write(engine.session.slots);
                out.writeByte(engine.session.itemTable.length);

                for (index = 0;
                        index < engine.session.itemTable.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.session.itemTable[index], 2);
                }

                out.writeShort(engine.session.itemList.size());

                for (index = 0;
                        index < engine.session.itemList.size();
                        index++) {
                    GameScreen2.writeArray(
                        out,
                        engine.session.itemList.elementAt(index),
                        2);
                }

                out.writeShort(engine.session.itemStock.length);

                for (index = 0;
                        index < engine.session.itemStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.session.itemStock[index], 2);
                }

                out.writeShort(engine.session.equipStock.length);

                for (index = 0;
                        index < engine.session.equipStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.session.equipStock[index], 2);
                }

                out.writeShort(engine.session.enemyTable.length);

                for (index = 0;
                        index < engine.session.enemyTable.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.session.enemyTable[index], 2);
                }

                out.writeShort(engine.session.eventIndex);
                out.writeShort(engine.session.saveSlot);
                GameScreen2.writeArray(out, engine.session.expProgress,
                                       1);
                out.writeShort(engine.session.menuIndex);
                out.writeShort(engine.session.moveCount);
                GameScreen2.writeArray(out, engine.session.lastAttacks,
                                       2);
                out.writeShort(engine.session.lastSkill);
                GameScreen2.writeArray(out, engine.session.shopPrices,
                                       2);
                out.writeByte(engine.tileMap.length);
                out.write(engine.tileMap);
                out.writeByte(engine.objectMap.length);
                out.write(engine.objectMap);
                out.writeByte(engine.colorMap.length);
                out.write(engine.colorMap);
                out.writeShort(engine.gold);
                out.writeShort(engine.hp);
                out.writeShort(engine.mp);
                out.writeShort(engine.exp);
                out.writeShort(engine.kills);
                out.writeShort(engine.turns);
                out.writeShort(engine.session.ticksLimit);
                out.writeByte(engine.session.reviveCount);
                out.writeInt(engine.session.coinTotal);
                out.writeByte(engine.session.bossPhase);
                out.writeByte(engine.rank);
                out.writeByte(engine.session.routeSpawns.length);

                for (index = 0;
                        index < engine.session.routeSpawns.length; ++index) {
                    out.write(engine.session.routeSpawns[index]);
                }

                out.writeByte(engine.session.battleStep);
                out.writeByte(game.areaNo + 1);
                out.writeByte(game.stepNo);
                out.writeBoolean(game.hasShop);
                out.writeByte(game.mapState.length);
                out.write(game.mapState);
                out.writeInt(engine.accessValue(0, 0, false));
                out.writeByte(game.returnScreen);
                out.writeBoolean(BattleController.flipped);
                out.writeShort(engine.session.levelGoal);
                out.writeByte(engine.extra.length);
                out.write(engine.extra);
                out.writeInt(engine.score);
                out.writeBoolean(engine.muted);
                out.writeInt(engine.timer);
                engine.levels[slotNo - 1] = engine.session.stats[25];
                engine.classes[slotNo - 1] = engine.rank;
                RecordStore.deleteRecordStore(
                    new StringBuffer().append(storeName)
                    .append(String.valueOf(slotNo)).toString());
            } catch (Exception e) {
                ;
            }
            out.close();
            byte[] data = buffer.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(
                        new StringBuffer()
                        .append(storeName)
                        .append(String.valueOf(slotNo)).toString(), true))
            .addRecord(data, 0, data.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception e) {
            ;
        }

        return ok;
    }

    private boolean loadSlot(int slotNo) {
        System.gc();
        engine.resetState();
        boolean ok = false;

        try {
            engine.loading = true;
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
                        engine.counters =
                            (int[]) GameScreen2.readArray(in, 0, 1);

                        for (index = 0; index < engine.bags.length;
                                ++index) {
                            if ((length = in.readByte()) == 0) {
                                engine.bags[index] = null;
                            } else {
                                engine.bags[index] = new byte[length];
                                in.read(engine.bags[index]);
                            }
                        }

                        length = in.readByte();
                        engine.equips = new byte[length][5];

                        for (index = 0; index < length; ++index) {
                            in.read(engine.equips[index]);
                        }

                        engine.reloadFlag = false;
                        engine.session = new GameScreen(engine);
                        engine.session.readState(in);
                        engine.player = new PlayerUnit(engine);
                        engine.player.readState(in);
                        engine.session.isDirty = in.readBoolean();
                        engine.session.isLoaded = in.readBoolean();
                        if (engine
                                .enterMap(engine.accessValue(2, 0, false), -1,
                                          -1, 0, true)) {
                            count = in.readShort();

                            for (index = 0; index < count; ++index) {
                                engine.allies
                                .addElement(new Unit(engine));
                                ((Unit) engine.allies.elementAt(index))
                                .readState(in);
                                if (((Unit) engine.allies.elementAt(index))
                                        .frameSetId
                                        >= 0) {
                                    ((Unit) engine.allies.elementAt(index))
                                    .frames =
                                        game.frameSets[((Unit) engine.allies
                                                        .elementAt(index)).frameSetId];
                                }
                            }

                            for (count = in.readShort(), index = 0;
                                    index < count; ++index) {
                                engine.monsters
                                .addElement(new Unit(engine));
                                ((Unit) engine.monsters
                                 .elementAt(index)).readState(in);
                                if (((Unit) engine.monsters
                                        .elementAt(index))
                                        .frameSetId
                                        >= 0) {
                                    ((Unit) engine.monsters
                                     .elementAt(index)).frames =
                                         game.frameSets[((Unit) engine.monsters
                                                         .elementAt(index)).frameSetId];
                                }
                            }

                            engine.session.slots = new byte[6];
                            in.read(engine.session.slots);
                            length = in.readByte();
                            engine.session.itemTable = new short[length][11];

                            for (index = 0;
                                    index < engine.session.itemTable.length;
                                    ++index) {
                                engine.session.itemTable[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            if (engine.session.itemTable[0][0]
                                    != 0) {
                                game.setText(
                                    0,
                                    GameScreen2.readPacked(
                                        engine.game.mapList,
                                        engine.session.itemTable[0][0]
                                        - 1, 15, 0, null, false));
                            }

                            count = in.readShort();
                            engine.session.itemList =
                                new Vector<short[]>(count);

                            for (index = 0; index < count; ++index) {
                                short[] entry = (short[]) GameScreen2.readArray(in,
                                        0, 2);
                                engine.session.itemList
                                .addElement(entry);
                            }

                            count = in.readShort();
                            engine.session.itemStock = new short[count][5];

                            for (index = 0;
                                    index
                                    < engine.session.itemStock.length;
                                    ++index) {
                                engine.session.itemStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            engine.session.equipStock = new short[count][5];

                            for (index = 0;
                                    index < engine.session.equipStock.length;
                                    ++index) {
                                engine.session.equipStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            engine.session.enemyTable = new short[count][5];

                            for (index = 0;
                                    index < engine.session.enemyTable.length;
                                    ++index) {
                                engine.session.enemyTable[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            engine.session.eventIndex = in.readShort();
                            engine.session.saveSlot = in.readShort();
                            engine.session.expProgress =
                                (int[]) GameScreen2.readArray(in, 0, 1);
                            engine.session.menuIndex = in.readShort();
                            engine.session.moveCount = in.readShort();
                            engine.session.lastAttacks =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            engine.session.lastSkill = in.readShort();
                            engine.session.shopPrices =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            length = in.readByte();
                            engine.tileMap = new byte[length];
                            in.read(engine.tileMap);
                            length = in.readByte();
                            engine.objectMap = new byte[length];
                            in.read(engine.objectMap);
                            length = in.readByte();
                            engine.colorMap = new byte[length];
                            in.read(engine.colorMap);
                            engine.gold = in.readShort();
                            engine.hp = in.readShort();
                            engine.mp = in.readShort();
                            engine.exp = in.readShort();
                            engine.kills = in.readShort();
                            engine.turns = in.readShort();
                            engine.session.ticksLimit = in.readShort();
                            engine.session.reviveCount = in.readByte();
                            engine.session.coinTotal = in.readInt();
                            engine.session.bossPhase = in.readByte();
                            engine.rank = in.readByte();
                            length = in.readByte();
                            engine.session.routeSpawns
                            = new byte[length][4];

                            for (index = 0;
                                    index < engine.session.routeSpawns.length;
                                    ++index) {
                                in.read(engine.session.routeSpawns[index]);
                            }

                            engine.session.battleStep = in.readByte();
                            game.areaNo = in.readByte();
                            game.stepNo = in.readByte();
                            game.playSound(game.areaNo - 1, game.stepNo);
                            game.hasShop = in.readBoolean();
                            length = in.readByte();
                            game.mapState = new byte[length];
                            in.read(game.mapState);
                            int savedValue = in.readInt();
                            short[] screenPos = new short[2];
                            engine.toScreenCoords(engine.session.position[0]
                                                  + GameContext.tileOffsets[engine
                                                                            .session
                                                                            .position[9]][0],
                                                  engine.session.position[1]
                                                  + GameContext.tileOffsets[engine
                                                                            .session
                                                                            .position[9]][1],
                                                  screenPos);
                            engine.cameraX = screenPos[0];
                            engine.cameraY = screenPos[1];
                            engine.centerOn(engine.cameraX, engine.cameraY,
                                            false, true);
                            engine.sprites.removeAllElements();
                            engine.attachSession(engine.session);

                            for (index = 0;
                                    index < engine.allies.size();
                                    ++index) {
                                engine.placeUnit(
                                    (Unit) engine.allies.elementAt(index));
                            }

                            engine.accessValue(0, savedValue, true);
                            game.returnScreen = in.readByte();
                            BattleController.flipped = in.readBoolean();
                            engine.session.levelGoal = in.readShort();
                            length = in.readByte();
                            engine.extra = new byte[length];
                            in.read(engine.extra);
                            engine.score = in.readInt();
                            engine.muted = in.readBoolean();
                            engine.timer = in.readInt();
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
