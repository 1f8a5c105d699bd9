/*
 * Saves and restores game progress through the MIDP record store and draws and drives a two-slot
 * save/load menu. saveAll and loadAll keep one settings record in the store named by storeName; it
 * holds sound settings, the slot labels and each slot's level and map summary. saveSlot and
 * loadSlot write and read the full game state in a separate store per slot, named storeName plus
 * the 1-based slot number. Each writer and its reader must keep the same field order and
 * encodings. handleInput moves the cursor or runs a save or load, render draws the menu, and
 * getResult reports the outcome to the caller.
 */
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
    /**
     * Base store name: saveAll uses it as is, and saveSlot and loadSlot append "1" or "2" to it.
     */
    private String storeName = "game";
    /**
     * Shared by every instance. An entry equal to engine.strings[81] marks an empty slot;
     * otherwise it holds the label given on save. saveAll persists these labels.
     */
    private static String[] slotNames = new String[2];
    /**
     * Cursor index, 0 or 1. saveSlot and loadSlot receive slot + 1.
     */
    private int slot;
    protected byte mode;
    /**
     * True while a save is being confirmed or written, so render shows the progress text instead
     * of the slot hint.
     */
    private boolean saving = false;
    /**
     * Outcome for getResult: 0 after backing out, 1 after a successful load, 2 after a save or a
     * failed load. Cursor moves leave it unchanged.
     */
    private byte result = 0;

    /**
     * Caches the screen held by the context and starts the cursor on the first slot.
     */
    public SaveManager(GameContext ctx) {
        engine = ctx;
        game = ctx.screen;
        mode = 0;
        slot = 0;
    }

    /**
     * Marks both slots empty. It must run before render or handleInput, because both call equals
     * on slotNames entries. loadAll later overwrites these labels if a settings record exists.
     */
    protected final void initSlotNames() {
        slotNames[0] = engine.strings[81];
        slotNames[1] = engine.strings[81];
    }

    /**
     * Serializes the global settings into one buffer and stores it as the only record of
     * storeName. Returns true only when the record was added. Any field added here must be read at
     * the same position in loadAll.
     */
    final boolean saveAll() {
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                out.writeBoolean(game.soundOn);
                out.writeByte(game.musicLevel);
                out.writeUTF(slotNames[0]);
                out.writeUTF(slotNames[1]);

                // Each length goes out as one byte and loadAll reads it back signed, so these
                // arrays must stay at 127 entries or fewer to round-trip.
                out.writeByte(game.scratchB.length);
                out.write(game.scratchB);
                out.writeByte(game.scratchC.length);
                out.write(game.scratchC);

                out.writeShort(engine.stage);

                // The flag 2 pairs with loadAll's readArray(in, 0, 2) and its short[] cast.
                // Elsewhere, flag 1 pairs with int[] casts.
                GameScreen2.writeArray(out, engine.slotLevels, 2);
                out.writeByte(engine.slotMaps.length);
                out.write(engine.slotMaps);
                out.writeByte(engine.autoRates.length);
                out.write(engine.autoRates);
                out.writeBoolean(MainCanvas.running);

                out.writeByte(game.stateFlag);
                // The old store is deleted so the reopened store holds just the new record. On the
                // first save the store does not exist and the delete throws; this inner catch
                // absorbs that, so the write below still runs.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                ;
            }

            // The data written is whatever the inner block emitted before it finished or threw.
            out.close();
            byte[] data = buffer.toByteArray();
            // With create set to true, the store is made fresh after the delete above.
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

    /**
     * Reads the settings record back in exactly saveAll's order. With create set to true, a first
     * run makes an empty store, the loop finds no records, and the initSlotNames values stay.
     * Every non-empty record is decoded in turn, so the last one wins; saveAll leaves only one.
     */
    final void loadAll() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            // MIDP record IDs start at 1, so scanning up to getNextRecordID covers every ID issued
            // so far.
            for (int recordId = 1; recordId < store.getNextRecordID(); ++recordId) {
                byte[] record;
                if (store.getRecordSize(recordId) > 0
                        && ((record = store.getRecord(recordId)) != null)) {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(record,
                            0, record.length);
                    DataInputStream in = new DataInputStream(buffer);

                    // If decoding stops midway, the fields assigned before the exception keep
                    // their new values and the rest stay as they were.
                    try {
                        game.soundOn = in.readBoolean();
                        game.musicLevel = in.readByte();
                        slotNames[0] = in.readUTF();
                        slotNames[1] = in.readUTF();
                        // readByte is signed, matching the one-byte lengths written by saveAll.
                        byte length = in.readByte();
                        game.scratchB = new byte[length];
                        in.read(game.scratchB);
                        byte equipLength = in.readByte();
                        game.scratchC = new byte[equipLength];
                        in.read(game.scratchC);
                        engine.stage = in.readShort();
                        // Cast to short[] because saveAll wrote this array with flag 2.
                        engine.slotLevels = (short[]) GameScreen2.readArray(in, 0, 2);
                        length = in.readByte();
                        engine.slotMaps = new byte[length];
                        in.read(engine.slotMaps);
                        length = in.readByte();
                        engine.autoRates = new byte[length];
                        in.read(engine.autoRates);
                        MainCanvas.running = in.readBoolean();
                        game.stateFlag = in.readByte();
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

    /**
     * Handles one input event. A non-zero pointer is first mapped to an action code through four
     * hit boxes, so taps and keys share the switch below. accept picks the save path (true) or the
     * load path (false) for the confirm actions.
     */
    final void handleInput(boolean accept, int action, int pointer) {
        if (pointer != 0) {
            // pointer position is packed as x << 16 | y
            int pointerX = pointer >> 16;
            // Example: a tap at x 120, y 200 arrives as 7864520; shifting by 16 gives 120, and
            // masking the low 16 bits gives 200.
            int pointerY = pointer & 0xffff;
            // Each box's last argument is the action code it yields. Box 0 gives -6, which the
            // confirm case handles, and box 1 gives -7, which the back case handles.
            game.setHitBox(0, 0, GameScreen2.screenHeight - 34, 30, 22,
                           -6);
            game.setHitBox(1, GameScreen2.screenWidth - 34,
                           GameScreen2.screenHeight - 34, 30, 22, -7);
            // Boxes 2 and 3 cover the same 140 by 50 rectangles that render draws for the two slot
            // windows: (w-140)/2 equals w/2-70 in integer math. Their codes, 50 and 56, go to the
            // cursor case.
            game.setHitBox(2, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2 - 50, 140, 50, 50);
            game.setHitBox(3, GameScreen2.screenWidth / 2 - 70,
                           GameScreen2.screenHeight / 2, 140, 50, 56);
            action = game.hitTest(pointerX, pointerY);
        }

        // Boxes are cleared after every call and rebuilt on the next pointer event, so a stale box
        // cannot match later.
        game.clearHitBoxes();
        game.clearPointer();
        switch (action) {
        // Backing out resets the cursor, requests a screen change with a full redrawMask, and sets
        // result to 0.
        case -7:
            slot = 0;
            game.resetKeys();
            game.clearPointer();
            game.changeRequested = true;
            engine.redrawMask = 127;
            result = 0;
            break;

        // These three codes confirm. What happens depends on accept and on whether the selected
        // slot is empty.
        case -6:
        case -5:
        case 53:
            boolean confirmed = false;
            if (accept) {
                // An occupied slot needs an overwrite confirmation; an empty slot saves at once.
                if (!slotNames[slot].equals(engine.strings[81])) {
                    // saving is set before the modal confirm and cleared again if the player
                    // declines.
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
                    // saveSlot must run before saveAll. saveSlot fills engine.slotLevels and
                    // slotMaps for this slot, and saveAll persists them together with the new
                    // label.
                    if (!saveSlot(slot + 1)) {
                        saving = false;
                        DialogPanel.getInstance(engine).show(game.getText(4, 5),
                                                             null,
                                                             3);
                    } else {
                        saving = false;
                        // The label becomes strings[82 + slot], for example strings[83] for the
                        // second slot. render shows the same string as the hint when saving is
                        // false.
                        slotNames[slot] = engine.strings[82 + slot];
                        saveAll();
                        DialogPanel.getInstance(engine)
                        .show(GameScreen2.getLine(game.texts[4], 4),
                              null, 3);
                    }

                    // After a success or a failure, control returns to the caller with result 2
                    // and the cursor reset. A declined confirmation skips all of this and leaves
                    // the menu as it is.
                    game.resetKeys();
                    game.clearPointer();
                    game.changeRequested = true;
                    engine.redrawMask = 127;
                    slot = 0;
                    result = 2;
                    break;
                }
            } else {
                // Loading needs an occupied slot. An empty slot only shows a message.
                if (!slotNames[slot].equals(engine.strings[81])) {
                    if (DialogPanel.getInstance(engine).confirm(game.getText(4, 8),
                            3)) {
                        confirmed = true;
                    }

                    if (confirmed) {
                        // loadAllowed is true only for the duration of the loadSlot call.
                        game.loadAllowed = true;
                        // On failure, loadFailed is set only when savedScreen is not 100, and
                        // result ends as 2 either way.
                        if (!loadSlot(slot + 1)) {
                            if (game.savedScreen == 100) {
                                DialogPanel.getInstance(engine)
                                .show(GameScreen2.getLine(game.texts[4], 2),
                                      null, 3);
                            } else {
                                engine.loadFailed = true;
                                result = 1;
                            }

                            result = 2;
                        } else {
                            // A successful load reports 1, so the caller can tell it apart from a
                            // save or a failure.
                            result = 1;
                        }

                        game.loadAllowed = false;
                        game.resetKeys();
                        game.clearPointer();
                        game.changeRequested = true;
                        engine.redrawMask = 127;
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

        // Cursor moves leave result untouched; the 2 passed to moveCursor matches the two slots.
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

    /**
     * Returns the last outcome set by handleInput. It is not reset here, so repeated calls return
     * the same value.
     */
    final byte getResult() {
        return result;
    }

    /**
     * Draws the whole menu each frame: background, both slot windows, a blinking marker on the
     * selected one, each slot's summary or empty label, a hint line, and the bottom labels.
     */
    protected final void render(Graphics g) {
        short width = GameScreen2.screenWidth;
        short height = GameScreen2.screenHeight;
        g.setColor(2296324);
        g.fillRect(0, 0, width, height);
        short[] secondPos = new short[2];
        // Both windows share this x, centered for a width of 140. The first sits 50 above
        // mid-height and the second starts at mid-height.
        short firstX = (short) ((GameScreen2.screenWidth - 140) / 2);
        short firstY = (short) (GameScreen2.screenHeight / 2 - 50);
        secondPos[0] = (short) ((GameScreen2.screenWidth - 140) / 2);
        secondPos[1] = (short) (GameScreen2.screenHeight / 2);
        // Alternates between 0 and 1 every four frames (frames 0 to 3 give 0, frames 4 to 7 give
        // 1), so the marker argument switches between 13 and 14.
        int blink = game.frameCounter / 4 % 2;
        // Both branches draw the same windows and differ only in the marker's y. h/2-25 is the
        // first window's center (firstY + 25) and h/2+25 is the second's.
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
        String mapName;
        int gap;
        // An occupied slot shows two centered lines, its saved level and its map name, read from
        // slotLevels and slotMaps, which saveSlot fills in.
        if (!slotNames[0].equals(engine.strings[81])) {
            levelText = new StringBuffer()
            .append(engine.slotLevels[0]).toString();
            mapName = GameScreen2.getLine(game.texts[7], engine.slotMaps[0]);
            // Splits the window height of 50 into three equal gaps around two text lines. With a
            // 14-pixel font, gap is (50-28)/3 = 7: the first line starts at +7, the second at +28,
            // and the remaining 8 pixels absorb the rounding.
            gap = (50 - (game.font.getHeight() << 1)) / 3;
            if (slot == 0) {
                g.setColor(16777215);
                // Centered horizontally: 70 is half the window width, minus half the string's
                // width.
                g.drawString(
                    new StringBuffer("\u7b49\u7ea7")
                    .append(levelText).toString(),
                    firstX + 70
                    - game.font
                    .stringWidth(
                        new StringBuffer("\u7b49\u7ea7")
                        .append(levelText).toString()) / 2,
                    firstY + gap, 0);
                g.drawString(mapName,
                             firstX + 70 - game.font.stringWidth(mapName) / 2,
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
                g.drawString(mapName,
                             firstX + 70 - game.font.stringWidth(mapName) / 2,
                             firstY
                             + (gap << 1)
                             + game.font.getHeight(), 0);
            }
        } else {
            // An empty slot shows only the empty label, vertically centered at +25 minus half the
            // font height.
            g.setColor(16777215);
            g.drawString(engine.strings[81],
                         firstX + 70 - game.font.stringWidth(engine.strings[81]) / 2,
                         firstY + 25 - game.font.getHeight() / 2,
                         0);
        }

        // The second window uses the same layout as the first, offset by secondPos.
        if (!slotNames[1].equals(engine.strings[81])) {
            levelText = new StringBuffer()
            .append(engine.slotLevels[1]).toString();
            mapName = GameScreen2.getLine(game.texts[7], engine.slotMaps[1]);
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
                g.drawString(mapName,
                             secondPos[0] + 70 - game.font.stringWidth(mapName) / 2,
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
                g.drawString(mapName,
                             secondPos[0] + 70 - game.font.stringWidth(mapName) / 2,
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

        // The hint line at three quarters of the screen height is drawn only while
        // DialogPanel.lines is null.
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

        // The two bottom labels are drawn in white on every frame.
        ItemMenu.drawSplitText(g, "\u786e\u5b9a", "\u8fd4\u56de", 5,
                                GameScreen2.screenHeight,
                                16777215);
    }

    /**
     * Writes the full game state into the store for slotNo (1 or 2) and returns true only when the
     * record was added. Every field here must be read back at the same position and with the same
     * encoding in loadSlot; a change to either method alone breaks every existing save.
     */
    private boolean saveSlot(int slotNo) {
        System.gc();
        boolean ok = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                // Flag 1 pairs with loadSlot's int[] cast for counters.
                GameScreen2.writeArray(out, engine.counters, 1);
                int index;
                // No count is written here. loadSlot loops over its existing mapStates length, so
                // both must agree. A null entry is written as length 0 and comes back as null, so
                // an empty non-null array also reloads as null.
                for (index = 0; index < engine.mapStates.length;
                        index++) {
                    if (engine.mapStates[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(engine.mapStates[index].length);
                        out.write(engine.mapStates[index]);
                    }
                }

                // Rows go out without their own lengths. loadSlot allocates every row with 5
                // bytes, so each questTable row must be exactly 5 bytes long.
                out.writeByte(engine.questTable.length);

                for (index = 0; index < engine.questTable.length;
                        ++index) {
                    out.write(engine.questTable[index]);
                }

                // Hero, then partner, each serializes itself. loadSlot reads them in this same
                // order through readState.
                engine.hero.writeState(out);
                engine.partner.writeState(out);
                out.writeBoolean(engine.hero.isDirty);
                out.writeBoolean(engine.hero.isLoaded);
                // The unit and monster counts go out as shorts, read back by readShort in
                // loadSlot.
                out.writeShort(engine.units.size());

                for (index = 0; index < engine.units.size();
                        ++index) {
                    ((Unit) engine.units.elementAt(index))
                    .writeState(out);
                }

                out.writeShort(engine.monsters.size());

                for (index = 0; index < engine.monsters.size(); ++index) {
                    ((Unit) engine.monsters.elementAt(index))
                    .writeState(out);
                }

                // Written raw without a length. loadSlot reads it into a new 6-byte array, so
                // slots must hold exactly 6 bytes.
                out.write(engine.hero.slots);
                // loadSlot pre-sizes rows to 11 but then replaces each one with readArray's
                // result, so the row length comes from the stream.
                out.writeByte(engine.hero.itemTable.length);

                for (index = 0;
                        index < engine.hero.itemTable.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.hero.itemTable[index], 2);
                }

                // Each Vector element is written as a short array (flag 2) and comes back as
                // short[].
                out.writeShort(engine.hero.itemList.size());

                for (index = 0;
                        index < engine.hero.itemList.size();
                        index++) {
                    GameScreen2.writeArray(
                        out,
                        engine.hero.itemList.elementAt(index),
                        2);
                }

                // Unlike the one-byte counts above, these three counts are shorts.
                out.writeShort(engine.hero.itemStock.length);

                for (index = 0;
                        index < engine.hero.itemStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.hero.itemStock[index], 2);
                }

                out.writeShort(engine.hero.equipStock.length);

                for (index = 0;
                        index < engine.hero.equipStock.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.hero.equipStock[index], 2);
                }

                out.writeShort(engine.hero.recipes.length);

                for (index = 0;
                        index < engine.hero.recipes.length;
                        ++index) {
                    GameScreen2.writeArray(out,
                                           engine.hero.recipes[index], 2);
                }

                out.writeShort(engine.hero.materialOffset);
                out.writeShort(engine.hero.bagCount);
                GameScreen2.writeArray(out, engine.hero.expProgress,
                                       1);
                out.writeShort(engine.hero.talentPoints);
                out.writeShort(engine.hero.statPoints);
                GameScreen2.writeArray(out, engine.hero.spentPoints,
                                       2);
                out.writeShort(engine.hero.partnerStatPoints);
                GameScreen2.writeArray(out, engine.hero.partnerSpentPoints,
                                       2);
                out.writeByte(engine.saveBytesA.length);
                out.write(engine.saveBytesA);
                out.writeByte(engine.saveBytesB.length);
                out.write(engine.saveBytesB);
                out.writeByte(engine.saveBytesC.length);
                out.write(engine.saveBytesC);
                out.writeShort(engine.statGold);
                out.writeShort(engine.statHp);
                out.writeShort(engine.statMp);
                out.writeShort(engine.statExp);
                out.writeShort(engine.statCrafts);
                out.writeShort(engine.statTurns);
                out.writeShort(engine.hero.bagCapacity);
                out.writeByte(engine.hero.reviveCount);
                out.writeInt(engine.hero.coinTotal);
                out.writeByte(engine.hero.bossPhase);
                out.writeByte(engine.currentMap);
                // Rows go out without lengths. loadSlot allocates rows of 4 bytes, so each
                // routeSpawns row must be exactly 4 bytes long.
                out.writeByte(engine.hero.routeSpawns.length);

                for (index = 0;
                        index < engine.hero.routeSpawns.length; ++index) {
                    out.write(engine.hero.routeSpawns[index]);
                }

                out.writeByte(engine.hero.battleStep);
                // Stored offset by one. loadSlot keeps the read value and passes it minus one to
                // playSound, so a soundId of -1 is written as 0 and played as -1.
                out.writeByte(game.soundId + 1);
                out.writeByte(game.loopCount);
                out.writeBoolean(game.hasShop);
                out.writeByte(game.scratchA.length);
                out.write(game.scratchA);
                // This scene value is read back by loadSlot and reapplied with state(0,
                // savedScene, true) only after the units are placed.
                out.writeInt(engine.state(0, 0, false));
                out.writeByte(game.returnScreen);
                out.writeBoolean(BattleController.flipped);
                out.writeShort(engine.hero.levelGoal);
                out.writeByte(engine.extra.length);
                out.write(engine.extra);
                out.writeInt(engine.score);
                out.writeBoolean(engine.timerVisible);
                out.writeInt(engine.timerTicks);
                // Updates the slot summary that render shows and saveAll persists. handleInput
                // calls saveAll after this method succeeds.
                engine.slotLevels[slotNo - 1] = engine.hero.stats[25];
                engine.slotMaps[slotNo - 1] = engine.currentMap;
                // The slot's old store is removed so the reopened store holds one record. On the
                // first save to a slot the store does not exist yet, and the inner catch absorbs
                // the exception.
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

    /**
     * Rebuilds game state from the first non-empty record in the store for slotNo, mirroring
     * saveSlot's order. Returns true only if every field was read and enterMap succeeded.
     */
    private boolean loadSlot(int slotNo) {
        System.gc();
        engine.resetState();
        boolean ok = false;

        try {
            engine.loading = true;
            RecordStore store = RecordStore.openRecordStore(storeName
                               + String.valueOf(slotNo), true);

            // Only the first non-empty record is decoded; the break below ends the scan.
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

                        // mapStates is not reallocated, so its current length decides how many
                        // entries are read. A length of 0 restores null.
                        for (index = 0; index < engine.mapStates.length;
                                ++index) {
                            if ((length = in.readByte()) == 0) {
                                engine.mapStates[index] = null;
                            } else {
                                engine.mapStates[index] = new byte[length];
                                in.read(engine.mapStates[index]);
                            }
                        }

                        length = in.readByte();
                        // Rows are fixed at 5 bytes, matching the rows written raw by saveSlot.
                        engine.questTable = new byte[length][5];

                        for (index = 0; index < length; ++index) {
                            in.read(engine.questTable[index]);
                        }

                        engine.loadFailed = false;
                        // Fresh hero and partner objects are built before their readState calls,
                        // so no earlier field values carry over.
                        engine.hero = new GameScreen(engine);
                        engine.hero.readState(in);
                        engine.partner = new PlayerUnit(engine);
                        engine.partner.readState(in);
                        engine.hero.isDirty = in.readBoolean();
                        engine.hero.isLoaded = in.readBoolean();
                        // The rest of the record is read only if enterMap succeeds; otherwise ok
                        // stays false.
                        if (engine
                                .enterMap(engine.state(2, 0, false), -1,
                                          -1, 0, true)) {
                            count = in.readShort();

                            // elementAt(index) addresses the unit just added only while the list
                            // was empty before this loop. A negative frameSetId leaves frames
                            // unassigned.
                            for (index = 0; index < count; ++index) {
                                engine.units
                                .addElement(new Unit(engine));
                                ((Unit) engine.units.elementAt(index))
                                .readState(in);
                                if (((Unit) engine.units.elementAt(index))
                                        .frameSetId
                                        >= 0) {
                                    ((Unit) engine.units.elementAt(index))
                                    .frames =
                                        game.frameSets[((Unit) engine.units
                                                        .elementAt(index)).frameSetId];
                                }
                            }

                            // Monsters restore the same way as units, including the frame lookup.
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

                            // Six bytes, matching the raw slots write.
                            engine.hero.slots = new byte[6];
                            in.read(engine.hero.slots);
                            length = in.readByte();
                            engine.hero.itemTable = new short[length][11];

                            for (index = 0;
                                    index < engine.hero.itemTable.length;
                                    ++index) {
                                engine.hero.itemTable[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            // A non-zero first entry in the first item row selects data through
                            // readPacked at that value minus one. For example, a stored 3 looks up
                            // index 2.
                            if (engine.hero.itemTable[0][0]
                                    != 0) {
                                game.switchItem(
                                    0,
                                    GameScreen2.readPacked(
                                        engine.screen.dataSet0,
                                        engine.hero.itemTable[0][0]
                                        - 1, 15, 0, null, false));
                            }

                            count = in.readShort();
                            // The Vector is created with the saved count as its capacity and
                            // filled with short[] entries.
                            engine.hero.itemList =
                                new Vector(count);

                            for (index = 0; index < count; ++index) {
                                short[] entry = (short[]) GameScreen2.readArray(in,
                                        0, 2);
                                engine.hero.itemList
                                .addElement(entry);
                            }

                            count = in.readShort();
                            // Rows are pre-sized to 5 but replaced by readArray's results.
                            engine.hero.itemStock = new short[count][5];

                            for (index = 0;
                                    index
                                    < engine.hero.itemStock.length;
                                    ++index) {
                                engine.hero.itemStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            engine.hero.equipStock = new short[count][5];

                            for (index = 0;
                                    index < engine.hero.equipStock.length;
                                    ++index) {
                                engine.hero.equipStock[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            count = in.readShort();
                            engine.hero.recipes = new short[count][5];

                            for (index = 0;
                                    index < engine.hero.recipes.length;
                                    ++index) {
                                engine.hero.recipes[index] =
                                    (short[]) GameScreen2.readArray(in, 0, 2);
                            }

                            engine.hero.materialOffset = in.readShort();
                            engine.hero.bagCount = in.readShort();
                            engine.hero.expProgress =
                                (int[]) GameScreen2.readArray(in, 0, 1);
                            engine.hero.talentPoints = in.readShort();
                            engine.hero.statPoints = in.readShort();
                            engine.hero.spentPoints =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            engine.hero.partnerStatPoints = in.readShort();
                            engine.hero.partnerSpentPoints =
                                (short[]) GameScreen2.readArray(in, 0, 2);
                            length = in.readByte();
                            engine.saveBytesA = new byte[length];
                            in.read(engine.saveBytesA);
                            length = in.readByte();
                            engine.saveBytesB = new byte[length];
                            in.read(engine.saveBytesB);
                            length = in.readByte();
                            engine.saveBytesC = new byte[length];
                            in.read(engine.saveBytesC);
                            engine.statGold = in.readShort();
                            engine.statHp = in.readShort();
                            engine.statMp = in.readShort();
                            engine.statExp = in.readShort();
                            engine.statCrafts = in.readShort();
                            engine.statTurns = in.readShort();
                            engine.hero.bagCapacity = in.readShort();
                            engine.hero.reviveCount = in.readByte();
                            engine.hero.coinTotal = in.readInt();
                            engine.hero.bossPhase = in.readByte();
                            engine.currentMap = in.readByte();
                            length = in.readByte();
                            engine.hero.routeSpawns
                            = new byte[length][4];

                            for (index = 0;
                                    index < engine.hero.routeSpawns.length;
                                    ++index) {
                                in.read(engine.hero.routeSpawns[index]);
                            }

                            engine.hero.battleStep = in.readByte();
                            // This keeps the offset value saveSlot wrote. The sound is started
                            // with it minus one.
                            game.soundId = in.readByte();
                            game.loopCount = in.readByte();
                            game.playSound(game.soundId - 1, game.loopCount);
                            game.hasShop = in.readBoolean();
                            length = in.readByte();
                            game.scratchA = new byte[length];
                            in.read(game.scratchA);
                            // Held back until the camera and sprites are rebuilt; it is applied by
                            // state(0, savedScene, true) below.
                            int savedScene = in.readInt();
                            short[] screenPos = new short[2];
                            // The camera target is the tile next to the hero in the direction
                            // stored at state[9], converted to pixels in screenPos.
                            engine.tileToPixel(engine.hero.state[0]
                                                  + GameContext.DIRECTION_OFFSETS[engine
                                                                            .hero
                                                                            .state[9]][0],
                                                  engine.hero.state[1]
                                                  + GameContext.DIRECTION_OFFSETS[engine
                                                                            .hero
                                                                            .state[9]][1],
                                                  screenPos);
                            engine.cameraX = screenPos[0];
                            engine.cameraY = screenPos[1];
                            engine.centerOn(engine.cameraX, engine.cameraY,
                                            false, true);
                            // The sprite list is rebuilt from scratch: first the hero, then every
                            // loaded unit.
                            engine.spriteList.removeAllElements();
                            engine.attachHero(engine.hero);

                            for (index = 0;
                                    index < engine.units.size();
                                    ++index) {
                                engine.placeUnit(
                                    (Unit) engine.units.elementAt(index));
                            }

                            engine.state(0, savedScene, true);
                            game.returnScreen = in.readByte();
                            BattleController.flipped = in.readBoolean();
                            engine.hero.levelGoal = in.readShort();
                            length = in.readByte();
                            engine.extra = new byte[length];
                            in.read(engine.extra);
                            engine.score = in.readInt();
                            engine.timerVisible = in.readBoolean();
                            engine.timerTicks = in.readInt();
                            // Set only after the final field is read, so a short or corrupt record
                            // returns false.
                            ok = true;
                        }
                    } catch (Exception e) {
                        ;
                    }

                    in.close();
                    // Stops after the first decoded record, even if later records exist.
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
