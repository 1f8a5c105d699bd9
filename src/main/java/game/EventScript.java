/*
 * Interprets packed event-script commands and runs per-unit monster AI. An instance built from a
 * GameContext is the interpreter. Its execute method takes a separate script record (script id,
 * event kind, trigger type, program counter, optional actor) and scans that record's int table in
 * game.scripts from pc. It runs each command whose kind and trigger nibbles match, and it either
 * stops at a blocking command with nextState set or removes the record from game.runningScripts at
 * the table end. Scripts branch by rewriting the record's eventKind or triggerType, so later
 * commands tagged differently are skipped. stepTowards, waitForIdle and tryAdvance report whether
 * a camera pan, unit movement or focused action has finished, calling resetScene while still busy.
 * updateMonster keeps its AI state in unit state bytes and turns weighted aiSkills rows into
 * queued 15-byte commands that runNextCommand plays.
 */
package game;

import java.util.Vector;

public final class EventScript
{
    /**
     * Shared game state read and written by every command. Only the GameContext constructor sets
     * it, so execute, startScript, resetScene and the AI methods must be called on an instance
     * built that way, never on a script record.
     */
    private GameContext game;
    /**
     * Holds a SaveManager only while saveAll runs for the save-related opcode-4 commands; it is
     * set back to null right after each save.
     */
    private SaveManager subTask;
    /**
     * Index into both game.scripts and game.textGroups, selecting the command table and the text
     * set this record uses; startScript always uses 0.
     */
    int scriptId;
    /**
     * Matched against bits 24-27 of each command, where a command value of 0 matches any trigger.
     * The value 16 makes execute drop the record without running it, and opcode 12 overwrites it
     * with the chosen option plus one.
     */
    int triggerType;
    /**
     * Index of the next command to examine. execute stores it only after a command has been
     * passed, so a command that stops the scan leaves pc pointing at that same command.
     */
    int pc;
    /**
     * Matched against bits 28-31 of each command. Branch commands rewrite it, mostly to 9 or 10,
     * so from then on only commands tagged with the new kind run.
     */
    private int eventKind;
    /**
     * Code written by a blocking command just before it stops the scan; the values used here are
     * 1, 2, 3 and 5 through 12.
     */
    int nextState;
    /**
     * Map id recorded by an opcode-1 mode-0 command and consumed by the next mode-1 command. It
     * lives on the interpreter, not on the script record, so any script run through this instance
     * can set it.
     */
    private int warpMapId;
    /**
     * Unit the script is attached to, or null. When it is set, opcode 5 reloads it, opcode 14
     * targets it, and the fallback at the end of a command writes its stats[2].
     */
    Unit actor;
    /**
     * Together with finished, lets finish recompute triggerType from the actor only once.
     */
    private boolean persistent;
    private boolean finished;
    /**
     * Screen object taken from game.screen; used here for key resets, text lookup, return-screen
     * codes, the scratchB flags, sounds and the save-screen switch.
     */
    private GameScreen2 player;

    /**
     * Builds the interpreter. The records it runs come from the other constructors, which leave
     * game and player null.
     */
    public EventScript(GameContext game) {
        this.game = game;
        this.player = game.screen;
    }

    /**
     * Creates a non-persistent script record starting at command 0.
     */
    public EventScript(int scriptId, int eventKind, int triggerType, Unit actor) {
        this(scriptId, eventKind, triggerType, actor, false);
    }

    /**
     * Script record; pc and nextState start at 0, and only execute changes them afterwards.
     */
    public EventScript(int scriptId, int eventKind, int triggerType, Unit actor, boolean persistent) {
        this.actor = actor;
        this.scriptId = scriptId;
        this.eventKind = eventKind;
        this.triggerType = triggerType;
        this.persistent = persistent;
    }

    /**
     * Marks the record finished. For a persistent record with an actor, triggerType is first
     * replaced by what groupState returns for the actor's state[8]. Because finished is set
     * afterwards, this happens at most once, however often finish is called.
     */
    public final void finish() {
        if (persistent && !finished && actor != null) {
            triggerType = MainMIDlet.canvas.game.groupState(-1, actor.state[8], 0, false);
        }
        finished = true;
    }

    // Each script command packs its kind and arguments into bit ranges of one int.
    final boolean execute(EventScript script) {
        // Runs the record only if its table exists and its triggerType is not 16; otherwise the
        // record is removed from game.runningScripts and false is returned. The result is true
        // only when a matching event-kind-4 command was seen, or when an opcode-1 map change
        // returns early. An opcode-9 exit returns false.
        if (game.scripts[script.scriptId] != null && script.triggerType != 16) {
            boolean triggered = false;
            // Scanning resumes at the saved pc and ends at the table end, at a blocking command
            // (break scan) or through a return.
            int pos = script.pc;
            scan: while (pos < game.scripts[script.scriptId].length) {
                // Leaving the block labelled next skips the shared fallback at the bottom and
                // moves on to the following command. Only opcode 2, and opcode 1 with mode 2 or 3,
                // fall through to that fallback.
                next: {
                    int trigger;
                    // Bits 28-31 must equal eventKind, and bits 24-27 must be 0 or equal
                    // triggerType. A word whose top byte is 0x92 runs only for eventKind 9 with
                    // triggerType 2, while 0x90 runs for eventKind 9 under any trigger.
                    if ((game.scripts[script.scriptId][pos] >> 28 & 0xf) == script.eventKind
                            && ((trigger = game.scripts[script.scriptId][pos] >> 24 & 0xf) == 0
                                || trigger == script.triggerType)) {
                        // Kind-4 commands halt the hero first. With no waypoints and state[10] not
                        // 2, the hero gets action 12 when BattleController.flipped is set.
                        // Otherwise state[75] and state[22] are copied from state[31] and
                        // state[32] and the hero gets action 0. Keys are reset in every case and
                        // the call will report true.
                        if (script.eventKind == 4) {
                            if (game.hero.waypoints.size() == 0) {
                                if (game.hero.state[10] != 2) {
                                    if (BattleController.flipped) {
                                        game.hero.setAction(game.hero.state[9], game.hero.state[11], 12);
                                    } else {
                                        game.hero.state[75] = game.hero.state[31];
                                        game.hero.state[22] = game.hero.state[32];
                                        game.hero.setAction(game.hero.state[9], game.hero.state[11], 0);
                                    }
                                }
                            }
                            player.resetKeys();
                            triggered = true;
                        }
                        // Bits 20-23 select the opcode; each case decodes its own fields from the
                        // lower 20 bits.
                        switch (game.scripts[script.scriptId][pos] >> 20 & 0xf) {
                            case 0: {
                                // Fields: col in bits 14-19 (0-63), row in bits 10-13 (0-15),
                                // speed in bits 4-9 and layer in bits 0-3. They fill the game's
                                // target fields with direction 0, and the scan stops with
                                // nextState 8.
                                int col = game.scripts[script.scriptId][pos] >> 14 & 0x3f;
                                int row = game.scripts[script.scriptId][pos] >> 10 & 0xf;
                                int speed = game.scripts[script.scriptId][pos] >> 4 & 0x3f;
                                int layer = game.scripts[script.scriptId][pos] & 0xf;
                                game.targetCol = col;
                                game.targetRow = row;
                                game.targetDir = 0;
                                game.targetSpeed = speed;
                                game.targetLayer = layer;
                                script.nextState = 8;
                                break scan;
                            }
                            case 1: {
                                // Fields: mode in bits 18-19, col in bits 10-17, row in bits 2-9
                                // and dir in bits 0-1. Mode 0 only stores col as the destination
                                // map id. A later mode-1 command enters that map at (col, row)
                                // facing dir, so the two commands must come in that order.
                                int mode = game.scripts[script.scriptId][pos] >> 18 & 3;
                                int col = game.scripts[script.scriptId][pos] >> 10 & 0xff;
                                int row = game.scripts[script.scriptId][pos] >> 2 & 0xff;
                                int dir = game.scripts[script.scriptId][pos] & 3;
                                if (mode == 0) {
                                    warpMapId = col;
                                    break next;
                                }
                                if (mode == 1) {
                                    game.loading = true;
                                    game.enterMap(warpMapId, col, row, dir, false);
                                    short[] pixel = new short[2];
                                    // The camera goes on the tile one step from the arrival tile,
                                    // along the DIRECTION_OFFSETS entry for the hero's state[9].
                                    game.tileToPixel(col + GameContext.DIRECTION_OFFSETS[game.hero.state[9]][0],
                                            row + GameContext.DIRECTION_OFFSETS[game.hero.state[9]][1], pixel);
                                    game.cameraX = pixel[0];
                                    game.cameraY = pixel[1];
                                    game.centerOn(game.cameraX, game.cameraY, false, false);
                                    // Queued moves and every running script, this record included,
                                    // are dropped. The early return also skips the end-of-table
                                    // removal below.
                                    game.moveQueue.removeAllElements();
                                    game.placeUnit(game.hero);
                                    game.redrawMask = 127;
                                    game.runningScripts.removeAllElements();
                                    return true;
                                }
                                // Modes 2 and 3 do nothing here and fall through to the shared
                                // fallback that uses the low 20 bits.
                                break;
                            }
                            // Opcode 2 has no action of its own; it only reaches the shared
                            // fallback.
                            case 2:
                                break;
                            case 3: {
                                // Fields: group in bits 12-19, cell in bits 5-11 and value in bits
                                // 0-4. Low bits 0x0A0C3 give group 10, cell 6 and value 3.
                                int group = game.scripts[script.scriptId][pos] >> 12 & 0xff;
                                int cell = game.scripts[script.scriptId][pos] >> 5 & 0x7f;
                                int value = game.scripts[script.scriptId][pos] & 0x1f;
                                game.setCellFlag(group, cell, value, true);
                                break next;
                            }
                            case 4: {
                                // Fields: op in bits 17-19, arg in bits 10-16 and sub in bits 5-9.
                                // delta is bits 0-4 minus 15, so it spans -15 to 16; a field of 20
                                // gives 5.
                                int op = game.scripts[script.scriptId][pos] >> 17 & 7;
                                int arg = game.scripts[script.scriptId][pos] >> 10 & 0x7f;
                                int sub = game.scripts[script.scriptId][pos] >> 5 & 0x1f;
                                int delta = (game.scripts[script.scriptId][pos] & 0x1f) - 15;
                                switch (op) {
                                    case 0:
                                        if (sub == 1) {
                                            // arg counts in units of 600 ticks, so arg 2 gives
                                            // 1200.
                                            game.waitTicks = arg * 600;
                                            break;
                                        }
                                        if (sub == 2) {
                                            if (arg == 0) {
                                                game.hold = true;
                                                break;
                                            }
                                            if (arg == 1) {
                                                game.hold = false;
                                            }
                                            break;
                                        }
                                        if (sub == 3) {
                                            // Branch: while waitTicks is still positive, later
                                            // commands tagged kind 9 run; otherwise those tagged
                                            // kind 10 run.
                                            if (game.waitTicks > 0) {
                                                script.eventKind = 9;
                                                break;
                                            }
                                            script.eventKind = 10;
                                            break;
                                        }
                                        if (sub == 4) {
                                            game.waitTicks = 0;
                                        }
                                        break;
                                    case 1:
                                        // sub and arg become mapGroup and mapId, truncated to
                                        // bytes. The panel stack is emptied and trimmed and
                                        // returnScreen is set to 4, the same pattern the tutorial
                                        // commands below use.
                                        game.state(0, 17, true);
                                        game.mapGroup = (byte) sub;
                                        game.mapId = (byte) arg;
                                        game.panels.removeAllElements();
                                        game.panels.trimToSize();
                                        player.returnScreen = 4;
                                        break;
                                    case 2:
                                        // arg 0 does nothing. Args 1 to 3 are one-time gates, each
                                        // with its own scratchB flag. Once the flag is set, the
                                        // branch to kind 9 happens without calling game.charge
                                        // again, and each first success saves the whole game. If
                                        // charge returns false, eventKind stays unchanged, so
                                        // kind-9 commands do not run.
                                        if (arg != 0) {
                                            if (arg == 1) {
                                                // With scratchB[6] already set, flipped is cleared
                                                // only when scratchB[7] is 0.
                                                if (player.scratchB[6] > 0) {
                                                    if (player.scratchB[7] == 0) {
                                                        BattleController.flipped = false;
                                                    }
                                                    script.eventKind = 9;
                                                } else if (game.charge(0)) {
                                                    BattleController.flipped = false;
                                                    player.scratchB[6] = 1;
                                                    // A fresh SaveManager is used for one saveAll and
                                                    // dropped at once; the same three lines recur for
                                                    // args 2 and 3.
                                                    subTask = new SaveManager(game);
                                                    subTask.saveAll();
                                                    subTask = null;
                                                    script.eventKind = 9;
                                                }
                                            } else if (arg == 2) {
                                                // Flag scratchB[3] either short-circuits the check
                                                // or is set by a successful charge(10), so charge is
                                                // tried only while the flag is unset.
                                                if (player.scratchB[3] == 1 || game.charge(10)) {
                                                    player.scratchB[3] = 1;
                                                    subTask = new SaveManager(game);
                                                    subTask.saveAll();
                                                    subTask = null;
                                                    script.eventKind = 9;
                                                }
                                            } else if (arg == 3) {
                                                // The dialog is shown only while the flag is unset,
                                                // before charge(5) is tried.
                                                if (player.scratchB[4] == 0) {
                                                    DialogPanel.getInstance(game).show("宝箱已锁", null, 2);
                                                }
                                                if (player.scratchB[4] == 1 || game.charge(5)) {
                                                    player.scratchB[4] = 1;
                                                    subTask = new SaveManager(game);
                                                    subTask.saveAll();
                                                    subTask = null;
                                                    script.eventKind = 9;
                                                }
                                            } else if (arg == 4) {
                                                // Args 4 to 9 and 14 set a hero flag, switch game
                                                // state with a per-arg code and empty the panels
                                                // with returnScreen 4. Args 5, 7 and 8 share state
                                                // code 7.
                                                game.hero.craftTutorial = true;
                                                game.state(0, 9, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 5) {
                                                game.hero.equipTutorial = true;
                                                game.state(0, 7, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 6) {
                                                game.hero.skillTutorial = true;
                                                game.state(0, 8, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 7) {
                                                game.hero.enchantTutorial = true;
                                                game.state(0, 7, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 8) {
                                                game.hero.refineTutorial = true;
                                                game.state(0, 7, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 9) {
                                                game.hero.statsTutorial = true;
                                                game.state(0, 6, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                            } else if (arg == 10) {
                                                // Args 10 to 13 and 15 only set a field or flag and
                                                // keep the panels as they are.
                                                game.hero.levelGoal = 0;
                                            } else if (arg == 11) {
                                                game.hero.challengeTutorial = true;
                                            } else if (arg == 12) {
                                                game.hero.partnerTutorial = true;
                                            } else if (arg == 13) {
                                                // Phase only moves from 0 to 1, and any other phase
                                                // is kept; the HUD is refreshed either way.
                                                if (game.phase == 0) {
                                                    game.phase = 1;
                                                }
                                                game.refreshHud();
                                            } else if (arg == 14) {
                                                // Gives the hero addItem(0, 7, 10, false) before
                                                // opening state 12, and marks the hero linked after
                                                // the panels are cleared.
                                                game.hero.addItem(0, 7, 10, false);
                                                game.state(0, 12, true);
                                                game.panels.removeAllElements();
                                                game.panels.trimToSize();
                                                player.returnScreen = 4;
                                                game.hero.linked = true;
                                            } else if (arg == 15) {
                                                player.hasShop = true;
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (arg == 0) {
                                            // arg 0 sets specialEvent, arg 1 clears
                                            // BattleController.flipped, and other args do nothing.
                                            game.hero.specialEvent = true;
                                            break;
                                        }
                                        if (arg == 1) {
                                            BattleController.flipped = false;
                                        }
                                        break;
                                    case 4:
                                        // delta is added to a map state byte, and the cast wraps:
                                        // 120 plus 16 stores -120.
                                        game.mapStates[arg][sub] = (byte) (game.mapStates[arg][sub] + delta);
                                        break;
                                    case 5:
                                        if (arg == 0) {
                                            // sub is one-based here: sub 1 addresses varValues[0],
                                            // and sub 0 would throw
                                            // ArrayIndexOutOfBoundsException. arg 0 assigns delta
                                            // and arg 1 adds it.
                                            game.varValues[sub - 1] = (byte) delta;
                                            break;
                                        }
                                        if (arg == 1) {
                                            game.varValues[sub - 1] += delta;
                                        }
                                        break;
                                    case 6:
                                        // arg 0 branches on the accumulated varFlag, true leading
                                        // to kind 10 and false to kind 9, and then clears the flag
                                        // for the next test.
                                        if (arg == 0) {
                                            if (game.varFlag) {
                                                script.eventKind = 10;
                                            } else {
                                                script.eventKind = 9;
                                            }
                                            game.varFlag = false;
                                            break;
                                        }
                                        // Comparisons with arg 1 to 31 only ever set varFlag, so
                                        // several in a row combine as an OR until the next arg-0
                                        // test. sub 0 tests var < delta and sub 1 tests var >=
                                        // delta. For example, a variable of 3 and a field of 20
                                        // (delta 5) set the flag under sub 0.
                                        if (arg >= 1 && arg <= 31) {
                                            if (sub == 0) {
                                                if (game.varValues[arg - 1] < delta) {
                                                    game.varFlag = true;
                                                }
                                            } else if (sub == 1 && game.varValues[arg - 1] >= delta) {
                                                game.varFlag = true;
                                            }
                                        }
                                        break;
                                    case 7:
                                        if (sub == 0) {
                                            // Refills hp[0] from hp[1] and stats[4] from stats[6],
                                            // then asks with text 4, 9. On confirm, the current
                                            // screen id is kept in savedScreen and screen 103 is
                                            // entered with saveMode set.
                                            game.hero.hp[0] = game.hero.hp[1];
                                            game.hero.stats[4] = game.hero.stats[6];
                                            if (DialogPanel.getInstance(game).confirm(player.getText(4, 9), 0)) {
                                                player.saveManager = new SaveManager(game);
                                                player.savedScreen = GameScreen2.screenId;
                                                GameScreen2.screenId = 103;
                                                player.saveMode = true;
                                            }
                                            break;
                                        }
                                        if (sub == 1) {
                                            // sub 1 records achievement arg; sub 2 leads to kind
                                            // 10 when statGold is below arg and to kind 9
                                            // otherwise.
                                            game.achieve(arg, true);
                                            break;
                                        }
                                        if (sub == 2) {
                                            if (game.statGold < arg) {
                                                script.eventKind = 10;
                                            } else {
                                                script.eventKind = 9;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break next;
                            }
                            case 5:
                                // Fields: tag in bits 14-19, table in bit 13, refId in bits 2-12
                                // (0-2047) and dir in bits 0-1. The tag goes into state[13], which
                                // opcodes 9 and 13 later use to find this unit. Nothing happens
                                // without an actor.
                                if (script.actor != null) {
                                    int unitTag = game.scripts[script.scriptId][pos] >> 14 & 0x3f;
                                    int table = game.scripts[script.scriptId][pos] >> 13 & 1;
                                    int refId = game.scripts[script.scriptId][pos] >> 2 & 0x7ff;
                                    int dir = game.scripts[script.scriptId][pos] & 3;
                                    script.actor.state[13] = (byte) unitTag;
                                    script.actor.loadFromTable(table, refId, false);
                                    script.actor.setAction(dir, dir, 0);
                                }
                                break next;
                            case 6: {
                                // Fields: mode in bits 18-19 and id in bits 10-17. amount is bits
                                // 0-9 minus 500, so it spans -500 to 523. Modes 0-3 map to item
                                // kinds 4, 0, 6 and 5.
                                int mode = game.scripts[script.scriptId][pos] >> 18 & 3;
                                int id = game.scripts[script.scriptId][pos] >> 10 & 0xff;
                                int amount = (game.scripts[script.scriptId][pos] & 0x3ff) - 500;
                                int kind = 0;
                                switch (mode) {
                                    case 0:
                                        kind = 4;
                                        break;
                                    case 1:
                                        kind = 0;
                                        break;
                                    case 2:
                                        kind = 6;
                                        break;
                                    case 3:
                                        kind = 5;
                                        break;
                                    case 4:
                                        kind = 7;
                                        break;
                                    default:
                                        break;
                                }
                                // In mode 0 the id is derived from the amount: a field of 520
                                // gives amount 20 and id 200.
                                if (mode == 0) {
                                    id = amount * 10;
                                }
                                // When addItem returns false, the item becomes a 5-short drop
                                // record {id, pixelX, pixelY, kind, amount}. It is placed at the
                                // pixel of the hero's tile shifted by battle.offsets[0].
                                if (!game.hero.addItem(id, kind, amount, true)) {
                                    short[] spawn = new short[5];
                                    short[] pixel = new short[2];
                                    int col = (short) game.hero.state[0] + game.battle.offsets[0][0];
                                    int row = (short) game.hero.state[1] + game.battle.offsets[0][1];
                                    spawn[0] = (short) id;
                                    spawn[3] = (short) kind;
                                    spawn[4] = (short) amount;
                                    game.tileToPixel(col, row, pixel);
                                    spawn[1] = pixel[0];
                                    spawn[2] = pixel[1];
                                    game.battle.drops.addElement(spawn);
                                }
                                break next;
                            }
                            case 7: {
                                // Fields: mode in bits 17-19 and amount in bits 0-16 (up to
                                // 131071). Mode 0 grants experience, 1 stat points and 2 talent
                                // points; other modes do nothing.
                                int mode = game.scripts[script.scriptId][pos] >> 17 & 7;
                                int amount = game.scripts[script.scriptId][pos] & 0x1ffff;
                                if (mode == 0) {
                                    game.hero.gainExperience(amount, true);
                                    break next;
                                }
                                if (mode == 1) {
                                    game.hero.statPoints += amount;
                                    break next;
                                }
                                if (mode == 2) {
                                    game.hero.talentPoints += amount;
                                }
                                break next;
                            }
                            case 8: {
                                // Same field layout as opcode 3, but written directly only when
                                // the group's row exists. A value of 0 writes nothing yet still
                                // runs the unit pass. If the group is the current one, each unit
                                // whose state[8] equals the cell gets state[7] = -1, which makes
                                // updateMonster skip it.
                                int currentGroup = game.state(2, 0, false);
                                int group = game.scripts[script.scriptId][pos] >> 12 & 0xff;
                                int cell = game.scripts[script.scriptId][pos] >> 5 & 0x7f;
                                int value = game.scripts[script.scriptId][pos] & 0x1f;
                                if (game.mapStates[group] != null) {
                                    if (value > 0) {
                                        game.mapStates[group][cell] = (byte) value;
                                    }
                                    if (group == currentGroup) {
                                        for (int index = 0; index < game.units.size(); index++) {
                                            Unit unit;
                                            if ((unit = (Unit) game.units.elementAt(index)).state[8] == cell) {
                                                unit.state[7] = -1;
                                            }
                                        }
                                    }
                                }
                                break next;
                            }
                            case 9: {
                                // Fields: op in bits 17-19, tag in bits 12-16, first in bits 6-11
                                // and second in bits 0-5. Tag 0 means no unit, tag 1 the hero, and
                                // a larger tag the first unit with frames whose state[13] matches.
                                // Ops 3, 5 and 6 read the tag as an argument or selector instead.
                                int op = game.scripts[script.scriptId][pos] >> 17 & 7;
                                int unitTag = game.scripts[script.scriptId][pos] >> 12 & 0x1f;
                                int first = game.scripts[script.scriptId][pos] >> 6 & 0x3f;
                                int second = game.scripts[script.scriptId][pos] & 0x3f;
                                Unit unit = null;
                                if (unitTag > 1) {
                                    for (int index = 0; index < game.units.size(); index++) {
                                        if (((Unit) game.units.elementAt(index)).frames != null
                                                && ((Unit) game.units.elementAt(index)).state[13] == unitTag) {
                                            unit = (Unit) game.units.elementAt(index);
                                            break;
                                        }
                                    }
                                } else if (unitTag == 1) {
                                    unit = game.hero;
                                }
                                switch (op) {
                                    case 0: {
                                        // Without a matching unit, or without a path finder,
                                        // nothing moves and the scan continues.
                                        if (unit == null) {
                                            break;
                                        }
                                        if (unit.state[13] == 1 && unit.state[10] == 12) {
                                            game.hero.switching = true;
                                        }
                                        game.lockInput = true;
                                        // route the unit to the target cell through the active script's path finder
                                        EventScript active = game.script;
                                        // first is the destination column and second the row.
                                        byte destY = (byte) second;
                                        byte destX = (byte) first;
                                        // For this search only, the other units' tiles are blocked
                                        // when the hero moves, and the hero's tile when another
                                        // unit moves. The loops below must reopen exactly the same
                                        // tiles, or those cells stay blocked for later searches.
                                        if (active.game.pathFinder != null) {
                                            if (unit == active.game.hero) {
                                                for (int index = 0; index < active.game.units.size(); index++) {
                                                    Unit other;
                                                    if ((other = (Unit) active.game.units.elementAt(index)).frames != null) {
                                                        active.game.pathFinder.markBlocked(other.state[0], other.state[1]);
                                                    }
                                                }
                                            } else {
                                                active.game.pathFinder.markBlocked(active.game.hero.state[0],
                                                        active.game.hero.state[1]);
                                            }
                                            active.game.pathFinder.findPath(unit.state[0], unit.state[1], destX, destY,
                                                    GameContext.DIRECTION_OFFSETS);
                                            // The route is copied into a new waypoint Vector
                                            // before the finder's open, closed and step lists are
                                            // emptied and trimmed for the next search.
                                            unit.waypoints = new Vector();
                                            for (int index = 0; index < active.game.pathFinder.pathSteps.size(); index++) {
                                                unit.waypoints.addElement(active.game.pathFinder.pathSteps.elementAt(index));
                                            }
                                            PathFinder pathfinder = active.game.pathFinder;
                                            pathfinder.openList.removeAllElements();
                                            pathfinder.openList.trimToSize();
                                            pathfinder.closedList.removeAllElements();
                                            pathfinder.closedList.trimToSize();
                                            pathfinder.pathSteps.removeAllElements();
                                            pathfinder.pathSteps.trimToSize();
                                            if (unit == active.game.hero) {
                                                for (int index = 0; index < active.game.units.size(); index++) {
                                                    Unit other;
                                                    if ((other = (Unit) active.game.units.elementAt(index)).frames != null) {
                                                        active.game.pathFinder.markOpen(other.state[0], other.state[1]);
                                                    }
                                                }
                                            } else {
                                                active.game.pathFinder.markOpen(active.game.hero.state[0],
                                                        active.game.hero.state[1]);
                                            }
                                            // Walks toward the first waypoint through the active
                                            // script's moveTo; an empty route leaves the unit
                                            // standing with action 0.
                                            if (unit.waypoints.size() != 0) {
                                                active.moveTo(unit, ((short[]) unit.waypoints.firstElement())[0],
                                                        ((short[]) unit.waypoints.firstElement())[1]);
                                            } else {
                                                unit.setAction(unit.state[9], unit.state[11], 0);
                                            }
                                        }
                                        break;
                                    }
                                    case 1:
                                        // Stops the scan with nextState 10; a found non-hero unit
                                        // is flagged waiting and a refresh is requested.
                                        game.lockInput = true;
                                        if (unitTag > 1 && unit != null) {
                                            game.needsRefresh = true;
                                            unit.waiting = true;
                                        }
                                        script.nextState = 10;
                                        break scan;
                                    case 2:
                                        if (unit != null) {
                                            game.lockInput = true;
                                            // Starts action code second facing first and makes the
                                            // unit the focus. With focusLocked false, the next
                                            // tryAdvance returns false once before it looks at the
                                            // unit.
                                            game.freezeTurn = true;
                                            unit.turnDone = false;
                                            unit.setAction(first, first, second);
                                            game.focusLocked = false;
                                            game.focusUnit = unit;
                                            game.focusState = second;
                                            script.nextState = 11;
                                            break scan;
                                        }
                                        break;
                                    case 3: {
                                        // Adds a battle effect at the pixel of tile (first,
                                        // second), passing the tag as an effect argument.
                                        short[] pixel = new short[2];
                                        game.tileToPixel(first, second, pixel);
                                        game.battle.addEffect(pixel[0], pixel[1], 0, unitTag, 80, null);
                                        break;
                                    }
                                    case 4:
                                        if (unit != null) {
                                            unit.setAction(first, first, second);
                                            // Action code 11 also sets BattleController.flipped. A
                                            // unit whose state[10] is 5 after setAction gets
                                            // state[46] = 7 and sets Unit.playerDefeated.
                                            if (second == 11) {
                                                BattleController.flipped = true;
                                            }
                                            unit.turnDone = false;
                                            if (unit.state[10] == 5) {
                                                unit.state[46] = 7;
                                                Unit.playerDefeated = true;
                                            }
                                        }
                                        break;
                                    case 5:
                                        // Under op 5 the tag picks a sub-command. Tag 0 copies
                                        // first and second into the renderer's shake timer and
                                        // lock flags.
                                        if (unitTag == 0) {
                                            game.renderer.shakeTimer = (byte) first;
                                            game.renderer.shakeLockFlags = (byte) second;
                                            break;
                                        }
                                        if (unitTag == 1) {
                                            if (first == 1) {
                                                game.renderer.blackout = true;
                                                break;
                                            }
                                            game.renderer.blackout = false;
                                            break;
                                        }
                                        // first 1 sets curtainClosing, pauses the hero and resets
                                        // curtainHeight; any other value clears both flags. Either
                                        // way the scan stops with nextState 6.
                                        if (unitTag == 2) {
                                            if (first == 1) {
                                                game.hero.state[75] = game.hero.state[31];
                                                game.hero.isPaused = true;
                                                game.renderer.curtainClosing = true;
                                                game.renderer.curtainHeight = 0;
                                                game.renderer.disabled = false;
                                                script.nextState = 6;
                                                break scan;
                                            }
                                            game.hero.isPaused = false;
                                            game.renderer.curtainClosing = false;
                                            script.nextState = 6;
                                            break scan;
                                        }
                                        // moneyTarget is first times ten, so first 12 gives 120;
                                        // second 1 sets moneyUp. The scan stops with nextState 9.
                                        if (unitTag == 3) {
                                            game.moneyTimer = 0;
                                            game.moneyTarget = first * 10;
                                            if (second == 1) {
                                                game.moneyUp = true;
                                            } else {
                                                game.moneyUp = false;
                                            }
                                            script.nextState = 9;
                                            break scan;
                                        }
                                        if (unitTag == 4) {
                                            if (first == 1) {
                                                player.hideMarkers = true;
                                                break;
                                            }
                                            player.hideMarkers = false;
                                            break;
                                        }
                                        // Pans to the pixel of tile (first, second), locks input
                                        // and stops with nextState 7.
                                        if (unitTag == 5) {
                                            short[] pixel = new short[2];
                                            game.tileToPixel(first, second, pixel);
                                            game.panX = pixel[0];
                                            game.panY = pixel[1];
                                            game.lockInput = true;
                                            script.nextState = 7;
                                            break scan;
                                        }
                                        // first 1 sets the shake timer to 30000 and any other
                                        // value sets it to 0; both store second as lock flags.
                                        if (unitTag == 6) {
                                            if (first == 1) {
                                                game.renderer.shakeTimer = 30000;
                                                game.renderer.shakeLockFlags = (byte) second;
                                                break;
                                            }
                                            game.renderer.shakeTimer = 0;
                                            game.renderer.shakeLockFlags = (byte) second;
                                            break;
                                        }
                                        // Puts second into item slot first, both in
                                        // itemTable[first][0] and in stats[first + 15].
                                        // itemTable[first][10] is filled from readPacked on
                                        // dataSet0 at index second - 1, so second must be at least
                                        // 1.
                                        if (unitTag == 7) {
                                            game.hero.itemTable[first][0] = (short) second;
                                            game.hero.itemTable[first][10] = (short) GameScreen2.readPacked(player.dataSet0,
                                                    second - 1, 14, 0, null, false);
                                            game.hero.stats[first + 15] = (short) second;
                                        }
                                        break;
                                    case 6:
                                        // first 1 hides the hero and second 1 pauses it; any other
                                        // value clears the matching flag.
                                        if (unitTag == 0) {
                                            if (first == 1) {
                                                game.hero.isHidden = true;
                                            } else {
                                                game.hero.isHidden = false;
                                            }
                                            if (second == 1) {
                                                game.hero.isPaused = true;
                                                break;
                                            }
                                            game.hero.isPaused = false;
                                            break;
                                        }
                                        // Sets exitFlag, drops every running script and returns
                                        // false at once, leaving pc unchanged.
                                        if (unitTag == 1) {
                                            game.exitFlag = true;
                                            game.runningScripts.removeAllElements();
                                            return false;
                                        }
                                        break;
                                    case 7:
                                        // Sound indices are one-based in the command: fields 3 and
                                        // 1 call playSound(2, 0).
                                        player.playSound(first - 1, second - 1);
                                        break;
                                    default:
                                        break;
                                }
                                break next;
                            }
                            case 10: {
                                // Fields: op in bits 16-19, index in bits 10-15 (a questTable row,
                                // 0-63), value in bits 2-9 and kind in bits 0-1. Ops 0 and 6-15 go
                                // to battle.updateSprites, ops 4 and 5 end in the scriptMark step
                                // after the switch, and op 3 leaves the labelled block to add
                                // progress.
                                int op = game.scripts[script.scriptId][pos] >> 16 & 0xf;
                                int index = game.scripts[script.scriptId][pos] >> 10 & 0x3f;
                                int value = game.scripts[script.scriptId][pos] >> 2 & 0xff;
                                int kind = game.scripts[script.scriptId][pos] & 3;
                                progress: {
                                    switch (op) {
                                        case 1:
                                            // value 1 offers quest index. A TaskListScreen panel
                                            // is pushed only when no panel is open, and the scan
                                            // stops with nextState 12. Any other value is stored
                                            // directly as questTable[index][0].
                                            if (value == 1) {
                                                game.offeredQuest = (byte) index;
                                                game.mapPending = -1;
                                                player.returnScreen = 18;
                                                if (game.panels.size() == 0) {
                                                    ItemMenu.activeMenu = 5;
                                                    ItemMenu.menuCategory = 1;
                                                    TaskListScreen hudPanel = new TaskListScreen(game);
                                                    game.panels.addElement(hudPanel);
                                                }
                                                game.selectedParty = index;
                                                script.nextState = 12;
                                                break scan;
                                            }
                                            game.questTable[index][0] = (byte) value;
                                            break next;
                                        case 2:
                                            // With value 1, a stored status of 1 or 2 both count
                                            // as a match; other values need an exact match. A
                                            // match leads to kind 9, and anything else to kind 10.
                                            if (value == 1) {
                                                if (game.questTable[index][0] != value
                                                        && game.questTable[index][0] != 2) {
                                                    script.eventKind = 10;
                                                    break next;
                                                }
                                                script.eventKind = 9;
                                                break next;
                                            }
                                            if (game.questTable[index][0] == value) {
                                                script.eventKind = 9;
                                                break next;
                                            }
                                            script.eventKind = 10;
                                            break next;
                                        case 3:
                                            break progress;
                                        case 4:
                                            // Rows whose column 1 is neither 1 nor 3 compare
                                            // progress column 4 with target column 3, so 4 of 5
                                            // leads to kind 10. Rows with 1 or 3 instead ask
                                            // hero.meetsRequirement with the command's kind and
                                            // value against column 3. The break then falls into
                                            // the scriptMark step with the same index and value.
                                            if (game.questTable[index][1] != 1 && game.questTable[index][1] != 3) {
                                                if (game.questTable[index][4] >= game.questTable[index][3]) {
                                                    script.eventKind = 9;
                                                    break;
                                                }
                                                script.eventKind = 10;
                                                break;
                                            }
                                            if (game.hero.meetsRequirement(kind, value, game.questTable[index][3])) {
                                                script.eventKind = 9;
                                                break;
                                            }
                                            script.eventKind = 10;
                                            break;
                                        case 5:
                                            break;
                                        default:
                                            game.battle.updateSprites(op, index, value);
                                            break next;
                                    }
                                    // index 1 marks the hero. Other indices mark the first unit
                                    // with frames whose state[8] equals index, and a value of 0
                                    // leaves the mark unchanged.
                                    if (index == 1) {
                                        if (value > 0) {
                                            game.hero.scriptMark = (byte) value;
                                        }
                                        break next;
                                    }
                                    for (int unitIndex = 0; unitIndex < game.units.size(); unitIndex++) {
                                        Unit unit;
                                        if ((unit = (Unit) game.units.elementAt(unitIndex)).frames != null
                                                && unit.state[8] == index) {
                                            if (value > 0) {
                                                unit.scriptMark = (byte) value;
                                            }
                                            break;
                                        }
                                    }
                                    break next;
                                }
                                // Progress from op 3 is added only while questTable[index][0] is 1
                                // or 2.
                                if (game.questTable[index][0] != 1 && game.questTable[index][0] != 2) {
                                    break next;
                                }
                                game.questTable[index][4] += value;
                                break next;
                            }
                            case 11: {
                                // Fields: textId in bits 17-19, stat in bits 15-16, required in
                                // bits 7-14 and amount in bits 0-6. An amount of 0 skips the
                                // requirement check. A failed check stops with nextState 3 without
                                // any dialog; otherwise the confirm dialog leads to nextState 1 on
                                // yes and 2 on no.
                                int textId = game.scripts[script.scriptId][pos] >> 17 & 7;
                                int stat = game.scripts[script.scriptId][pos] >> 15 & 3;
                                int required = game.scripts[script.scriptId][pos] >> 7 & 0xff;
                                int amount;
                                if ((amount = game.scripts[script.scriptId][pos] & 0x7f) > 0
                                        && !game.hero.meetsRequirement(stat, required, amount)) {
                                    game.state(0, 18, true);
                                    script.nextState = 3;
                                    break scan;
                                }
                                if (DialogPanel.getInstance(game).confirm(game.textGroups[script.scriptId][textId], 0)) {
                                    game.state(0, 18, true);
                                    script.nextState = 1;
                                    break scan;
                                }
                                game.state(0, 18, true);
                                script.nextState = 2;
                                break scan;
                            }
                            case 12: {
                                // Fields: textId in bits 14-19 and mode in bits 8-13; mode 0
                                // passes false to showOptions, and any other mode passes true.
                                int textId = game.scripts[script.scriptId][pos] >> 14 & 0x3f;
                                int mode = game.scripts[script.scriptId][pos] >> 8 & 0x3f;
                                String[] lines;
                                // The text's first line is the question and each later line a
                                // choice. Text without a newline shows no dialog and keeps the
                                // trigger.
                                if ((lines = GameScreen2.split(game.textGroups[script.scriptId][textId], '\n')).length > 1) {
                                    String question = lines[0];
                                    String[] choices = new String[lines.length - 1];
                                    for (int index = 0; index < choices.length; index++) {
                                        choices[index] = lines[index + 1];
                                    }
                                    int choice;
                                    if (mode == 0) {
                                        choice = DialogPanel.getInstance(game).showOptions(question, choices, false);
                                    } else {
                                        choice = DialogPanel.getInstance(game).showOptions(question, choices, true);
                                    }
                                    // Adding one keeps the trigger off 0, which in a command means
                                    // any trigger. Choosing the second line after the question
                                    // sets triggerType 2, so afterwards only commands with trigger
                                    // 0 or 2 run.
                                    script.triggerType = choice + 1;
                                }
                                game.state(0, 18, true);
                                script.nextState = 5;
                                break scan;
                            }
                            case 13: {
                                // Fields: tag in bits 16-19, op in bits 14-15, x in bits 7-13 and
                                // y in bits 0-6 (0-127 each).
                                int unitTag = game.scripts[script.scriptId][pos] >> 16 & 0xf;
                                int op = game.scripts[script.scriptId][pos] >> 14 & 3;
                                int x = game.scripts[script.scriptId][pos] >> 7 & 0x7f;
                                int y = game.scripts[script.scriptId][pos] & 0x7f;
                                Unit unit = null;
                                if (unitTag > 1) {
                                    for (int index = 0; index < game.units.size(); index++) {
                                        if (((Unit) game.units.elementAt(index)).frames != null
                                                && ((Unit) game.units.elementAt(index)).state[13] == unitTag) {
                                            unit = (Unit) game.units.elementAt(index);
                                            break;
                                        }
                                    }
                                } else if (unitTag == 1) {
                                    unit = game.hero;
                                }
                                switch (op) {
                                    case 0:
                                        // Moves the hero's tile to (x, y) and writes the matching
                                        // pixel position into stats[0] and stats[1], the pair
                                        // other code here passes to chooseDirection.
                                        game.hero.state[0] = (byte) x;
                                        game.hero.state[1] = (byte) y;
                                        game.tileToPixel(x, y, game.hero.stats);
                                        break;
                                    case 1: {
                                        // Spawns a unit of type resIds[1][tag] at (0, 0). Here x
                                        // and y are not coordinates: they become its state[13] tag
                                        // and its state[8], so opcode 9 can find it by x. Frames
                                        // are allocated only when the type has a frame set and
                                        // bits 4-9 of its tags are not 50.
                                        Unit spawned = new Unit(game);
                                        short type = game.resIds[1][unitTag];
                                        int tags = player.tags[type];
                                        short[][] frameSet;
                                        if ((frameSet = player.frameSets[type]) != null && (tags >> 4 & 0x3f) != 50) {
                                            spawned.allocateArrays(true);
                                        } else {
                                            spawned.allocateArrays(false);
                                        }
                                        spawned.placeAt(0, 0, frameSet, tags, 0, type);
                                        game.units.addElement(spawned);
                                        spawned.state[8] = (byte) y;
                                        spawned.state[13] = (byte) x;
                                        break;
                                    }
                                    case 2:
                                        // Needs a unit found by tag. Both its current tile (state
                                        // 0 and 1) and state 2 and 3, which phase-0 wandering uses
                                        // as its centre, become (x, y), together with its pixel
                                        // position.
                                        unit.state[0] = unit.state[2] = (byte) x;
                                        unit.state[1] = unit.state[3] = (byte) y;
                                        game.tileToPixel(x, y, unit.stats);
                                        break;
                                    case 3:
                                        // Reloads the unit from table 1, entry y, then faces it
                                        // toward x with action 0.
                                        unit.loadFromTable(1, y, false);
                                        unit.setAction(x, x, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break next;
                            }
                            case 14: {
                                // Fields: amount in bits 17-19 and kind in bits 5-16 (0-4095); an
                                // actor is required. The hero faces the actor's pixel position and
                                // starts action 2 with the actor as target. An amount field of 0
                                // is replaced by game.random(3) + 1.
                                int facing = game.scripts[script.scriptId][pos] >> 17 & 7;
                                int cell = game.scripts[script.scriptId][pos] >> 5 & 0xfff;
                                byte[] dir = new byte[5];
                                game.hero.chooseDirection(dir, script.actor.stats[0], script.actor.stats[1]);
                                if (facing == 0) {
                                    game.hero.gatherAmount = (byte) (game.random(3) + 1);
                                } else {
                                    game.hero.gatherAmount = (byte) facing;
                                }
                                game.hero.gatherKind = (short) cell;
                                game.hero.target = script.actor;
                                game.hero.setAction(dir[0], dir[0], 2);
                                break next;
                            }
                            default:
                                break next;
                        }
                        // Fallback for opcodes that break out of the switch. The low 20 bits go to
                        // the actor's stats[2] when there is an actor; otherwise they go to
                        // game.state with selector 5 for the table held in scripts[0], and
                        // selector 4 for any other table.
                        int value = game.scripts[script.scriptId][pos] & 0xfffff;
                        if (script.actor != null) {
                            script.actor.stats[2] = (short) value;
                        } else if (game.scripts[script.scriptId] == game.scripts[0]) {
                            game.state(5, value, true);
                        } else {
                            game.state(4, value, true);
                        }
                    }
                }
                // Only a command passed here advances pc; blocking commands leave it where it was.
                pos++;
                script.pc = pos;
            }
            // Reaching the table end removes the record, while a stopped scan keeps it in
            // runningScripts for a later call.
            if (script.pc == game.scripts[script.scriptId].length) {
                game.runningScripts.removeElement(script);
                game.runningScripts.size();
            }
            return triggered;
        }
        // A record with no table or with trigger 16 is dropped without running.
        game.runningScripts.removeElement(script);
        return false;
    }

    /**
     * Runs table 0 with a fresh record whose actor is null and whose triggerType comes from
     * game.state(1, 0, false), after calling game.state(0, 18, true). A temporary call reuses the
     * loaded tables and does nothing when none are loaded. Otherwise game.scripts is replaced by a
     * single table, player.counts, discarding any others. The record is never added to
     * runningScripts here.
     */
    public final void startScript(int eventKind, boolean temporary) {
        int triggerType = game.state(1, 0, false);
        if (temporary) {
            if (game.scripts != null) {
                EventScript script = new EventScript(0, eventKind, triggerType, null);
                game.state(0, 18, true);
                execute(script);
                return;
            }
        } else {
            game.scripts = new int[1][];
            game.scripts[0] = player.counts;
            EventScript script = new EventScript(0, eventKind, triggerType, null);
            game.state(0, 18, true);
            execute(script);
        }
    }

    /**
     * Resets the hero's idle counters and turn and optionally rebuilds the view. It then centres
     * on cameraX and cameraY, or follows the hero when needsRefresh is clear, places the hero and
     * every unit again and increments counters[0]. keepView true skips the view reset and the map
     * refresh.
     */
    final void resetScene(boolean centerOnTarget, boolean keepView) {
        game.hero.ticksIdle = 0;
        game.hero.idleCounter = 0;
        game.hero.alertOn = false;
        game.hero.updateTurn(0, 0);
        if (!keepView) {
            if (game.hero.isDirty && !game.hero.isHidden) {
                game.resetView(0, 0);
            }
            game.resetView(0, 0);
            game.refreshMap();
        }
        if (centerOnTarget) {
            game.centerOn(game.cameraX, game.cameraY, false, false);
        } else if (!game.needsRefresh) {
            game.renderer.followTarget(game.hero);
        }
        // Pending moves are discarded before every unit is placed again.
        game.moveQueue.removeAllElements();
        game.placeUnit(game.hero);
        for (int index = 0; index < game.units.size(); index++) {
            game.placeUnit((Unit) game.units.elementAt(index));
        }
        game.counters[0]++;
    }

    // Moves the view target up to 8 pixels per axis towards the destination; true once it is reached.
    final boolean stepTowards(short srcX, short srcY, short dstX, short dstY, int speed) {
        // Each axis step is the sign of the difference times 8. From 100 toward 130 the next value
        // is 108; from 100 toward 105 the gap of 5 is under 8, so it lands on 105. True comes back
        // only when both axes already match, so the call that makes the final step still returns
        // false.
        int dx = 0;
        if (Math.abs(dstX - srcX) > 0) {
            dx = (dstX - srcX) / Math.abs(dstX - srcX) << 3;
        }
        int dy = 0;
        if (Math.abs(dstY - srcY) > 0) {
            dy = (dstY - srcY) / Math.abs(dstY - srcY) << 3;
        }
        if (dx != 0 || dy != 0) {
            int nextX;
            if (Math.abs(srcX - dstX) >= Math.abs(dx)) {
                nextX = srcX + dx;
            } else {
                nextX = dstX;
            }
            int nextY;
            if (Math.abs(srcY - dstY) >= Math.abs(dy)) {
                nextY = srcY + dy;
            } else {
                nextY = dstY;
            }
            // The camera takes the new position, and the scene is refreshed with centring on and
            // the view kept.
            game.cameraX = (short) nextX;
            game.cameraY = (short) nextY;
            resetScene(true, true);
            return false;
        }
        return true;
    }

    /**
     * True only when no unit with frames, and not the hero, has waypoints or state[10] equal to 1,
     * the state that moveTo and setMoveTarget start. While anything is busy it refreshes with
     * resetScene(false, false) and returns false. Units with frames must have a non-null waypoints
     * Vector.
     */
    final boolean waitForIdle() {
        boolean busy = false;
        for (int index = 0; index < game.units.size(); index++) {
            Unit unit;
            if ((unit = (Unit) game.units.elementAt(index)).frames != null
                    && (unit.waypoints.size() != 0 || unit.state[10] == 1)) {
                busy = true;
                break;
            }
        }
        if (game.hero.waypoints.size() == 0) {
            if (game.hero.state[10] == 1) {
                busy = true;
            }
        } else {
            busy = true;
        }
        if (busy) {
            resetScene(false, false);
            return false;
        }
        return true;
    }

    final boolean tryAdvance() {
        // The condition groups as (state matches and turn not done) or not locked. The first call
        // after opcode 9 op 2 always returns false and locks focus. Later calls return false while
        // the focus unit is still in focusState without turnDone, refreshing the scene through
        // game.script each time.
        if (game.focusUnit.state[10] == game.focusState && !game.focusUnit.turnDone || !game.focusLocked) {
            game.focusLocked = true;
            game.script.resetScene(true, false);
            return false;
        }
        return true;
    }

    /**
     * AI step for one unit. Units without frames, with roleId 48 to 50, or with state[7] below 0
     * are skipped. roleId 0 just stands, roleId 47 follows its own rules near the hero, and any
     * other role runs the phase machine in state[29]. action is compared with 0, 1, 7 and 8, and
     * flags bits 0 and 1 are tested.
     */
    public final void updateMonster(Unit unit, int action, int flags, int roleId) {
        if (unit.frames != null && roleId != 50 && roleId != 49 && roleId != 48 && unit.state[7] >= 0) {
            byte[] dir = new byte[5];
            switch (roleId) {
                case 0:
                    unit.setAction(unit.state[9], unit.state[11], 0);
                    return;
                case 47: {
                    // While input is locked, the unit only reacts to flag bit 0, by dropping its
                    // target and waypoints and standing.
                    if (game.lockInput) {
                        if ((flags & 1) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.waypoints.removeAllElements();
                            unit.setAction(unit.state[9], unit.state[11], 0);
                        }
                        return;
                    }
                    // Tile distance is |dx| + |dy|, so a hero at (3,4) and a unit at (6,2) are 5
                    // apart.
                    int distance = Math.abs(Math.abs(unit.state[0] - game.hero.state[0])
                            + Math.abs(unit.state[1] - game.hero.state[1]));
                    // Within 6 tiles, a positive cooldown in state[38] is counted down while the
                    // unit either faces state[11] or closes in. With no cooldown it looks for
                    // another unit within 12 tiles.
                    if (distance <= 6) {
                        if (unit.state[38] > 0) {
                            unit.state[38]--;
                            if (game.random(10) >= 4) {
                                unit.setAction(unit.state[11], unit.state[11], 0);
                                return;
                            }
                            setMoveTarget(unit, distance, 0);
                            return;
                        }
                        boolean found = false;
                        // Every qualifying unit overwrites partnerTarget, so the last one in the
                        // list wins. A picked slot of hero.skillLevels[9..14] with level above 0
                        // gives action 22 to 27 and a cooldown of 20.
                        for (int index = 0; index < game.units.size(); index++) {
                            Unit other = (Unit) game.units.elementAt(index);
                            int gap = Math.abs(Math.abs(unit.state[0] - other.state[0])
                                    + Math.abs(unit.state[1] - other.state[1]));
                            if (game.hero.state[10] != 11 && game.hero.state[10] != 12
                                    && gap < 12 && other != unit && !other.isDisabled(true)) {
                                found = true;
                                int skill = game.random(6);
                                if (game.hero.skillLevels[skill + 9][1] > 0) {
                                    unit.chooseDirection(dir, other.stats[0], other.stats[1]);
                                    unit.setAction(dir[4], dir[4], skill + 22);
                                    game.partnerTarget = other;
                                    unit.state[38] = 20;
                                }
                            }
                        }
                        // found is set even when the picked slot has no level, so only a pass with
                        // no nearby unit at all may lead to a move.
                        if (!found && game.random(10) < 3) {
                            setMoveTarget(unit, distance, 0);
                            return;
                        }
                        break;
                    }
                    setMoveTarget(unit, distance, 0);
                    return;
                }
                default:
                    if (game.lockInput) {
                        if ((flags & 1) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.waypoints.removeAllElements();
                            unit.setAction(unit.state[9], unit.state[11], 0);
                        }
                        return;
                    }
                    // Skipped when the unit is not visible or while statusTimers 9 or 11 are
                    // positive.
                    if (unit.visible && unit.statusTimers[9] <= 0 && unit.statusTimers[11] <= 0) {
                        int distance = Math.abs(Math.abs(unit.state[0] - game.hero.state[0])
                                + Math.abs(unit.state[1] - game.hero.state[1]));
                        // A distance of 500 puts the hero out of every range check while its
                        // state[10] is 11 or 12 or it is invincible.
                        if (game.hero.state[10] == 11 || game.hero.state[10] == 12 || game.hero.invincibleTicks > 0) {
                            distance = 500;
                        }
                        // state[38] is a cooldown. While positive, each call counts it down and
                        // either faces state[11] or, within state[74] + 1 tiles, closes in.
                        if (unit.state[38] > 0) {
                            unit.state[38]--;
                            if (game.random(10) >= 6) {
                                unit.setAction(unit.state[11], unit.state[11], 0);
                                return;
                            }
                            if (distance < unit.state[74] + 1) {
                                setMoveTarget(unit, distance, 0);
                            }
                            return;
                        }
                        // Phases 0 and 1 check the range in state[74], but only while state[39] is
                        // at least 2. Phase 2 counts down at the range edge, and phase 3 uses
                        // skills; resetAi returns the unit to phase 0.
                        switch (unit.state[29]) {
                            case 0:
                                // With range 3: distance 2 enters phase 3 at once. Distance 3
                                // enters phase 2, facing the hero with action 4 and with the
                                // countdown state[4] loaded from state[30]. Distance 4 or more
                                // goes on to the checks below.
                                if (distance < unit.state[74] && unit.state[39] >= 2) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                                    unit.state[29] = 2;
                                    unit.state[4] = unit.state[30];
                                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                                    unit.setAction(dir[4], dir[4], 4);
                                    clearPath(unit);
                                    return;
                                }
                                // Phase 0 wanders when the countdown state[4] is below 1 and
                                // action is 0 or 7. A point within state[74] of the home tile
                                // (state[2], state[3]) is drawn and reduced to the axis with the
                                // larger offset. The unit walks there if the point lies inside the
                                // map, excluding the last column and row; otherwise the countdown
                                // restarts at game.random(5) + 5.
                                if (unit.state[4] < 1 && (action == 0 || action == 7)) {
                                    if (unit.state[23] != 3) {
                                        unit.state[75] = (byte) (unit.state[31] + 1);
                                        unit.state[22] = (byte) (unit.state[32] - 1);
                                    }
                                    unit.state[27] = (byte) (game.random(unit.state[74] << 1) + unit.state[2] - unit.state[74]);
                                    unit.state[28] = (byte) (game.random(unit.state[74] << 1) + unit.state[3] - unit.state[74]);
                                    // The bounds use tileMap[0].length as width and tileMap.length
                                    // as height, so tileMap is indexed by row first.
                                    if (unit.state[27] >= 0 && unit.state[27] < game.tileMap[0].length - 1
                                            && unit.state[28] >= 0 && unit.state[28] < game.tileMap.length - 1) {
                                        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                                            unit.state[28] = unit.state[1];
                                        } else {
                                            unit.state[27] = unit.state[0];
                                        }
                                        moveTo(unit, unit.state[27], unit.state[28]);
                                        return;
                                    }
                                    unit.state[4] = (byte) (game.random(5) + 5);
                                    unit.setAction(unit.state[9], unit.state[11], 0);
                                    return;
                                }
                                // Occasionally turns by one step. state[11] is raised by one, or
                                // sometimes lowered by one overall, with -1 wrapping to 3. The
                                // action uses state[11] % 4, so 3 + 1 becomes 0.
                                if (action == 0) {
                                    if (game.random(10) <= 2 && unit.state[23] != 3) {
                                        unit.state[11]++;
                                        if (game.random(10) >= 5) {
                                            unit.state[11] -= 2;
                                            if (unit.state[11] == -1) {
                                                unit.state[11] = 3;
                                            }
                                        }
                                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                        return;
                                    }
                                    break;
                                }
                                // Action 1 with flag bit 0 or 1 stops the unit, drops its target
                                // and sets the countdown to game.random(10) + 5.
                                if (action == 1 && (flags & 3) != 0) {
                                    unit.state[27] = -1;
                                    unit.state[28] = -1;
                                    unit.state[4] = (byte) (game.random(10) + 5);
                                    unit.setAction(unit.state[11], unit.state[11], 0);
                                    return;
                                }
                                break;
                            // Phase 1 matches phase 0 except that it never picks a wander point,
                            // and on stopping it clears waypoints while keeping state[27] and
                            // state[28].
                            case 1:
                                if (distance < unit.state[74] && unit.state[39] >= 2) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                                    unit.state[29] = 2;
                                    unit.state[4] = unit.state[30];
                                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                                    unit.setAction(dir[4], dir[4], 4);
                                    clearPath(unit);
                                    return;
                                }
                                if (unit.state[4] < 1 && (action == 0 || action == 7)) {
                                    return;
                                }
                                if (action == 0) {
                                    if (game.random(10) <= 2 && unit.state[23] != 3) {
                                        unit.state[11]++;
                                        if (game.random(10) >= 5) {
                                            unit.state[11] -= 2;
                                            if (unit.state[11] == -1) {
                                                unit.state[11] = 3;
                                            }
                                        }
                                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                        return;
                                    }
                                    break;
                                }
                                if (action == 1 && (flags & 3) != 0) {
                                    unit.waypoints.removeAllElements();
                                    unit.state[4] = (byte) (game.random(10) + 5);
                                    unit.setAction(unit.state[9], unit.state[11], 0);
                                    return;
                                }
                                break;
                            case 2:
                                // Example: a state[30] of 2 loaded into state[4] takes three calls
                                // exactly at range (1, 0, then -1) before phase 3. Moving closer
                                // enters phase 3 at once, and leaving range calls resetAi.
                                unit.state[75] = unit.state[31];
                                unit.state[22] = unit.state[32];
                                if (distance < unit.state[74]) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1) {
                                    unit.state[4]--;
                                    if (unit.state[4] < 0) {
                                        unit.state[29] = 3;
                                        clearPath(unit);
                                        return;
                                    }
                                    break;
                                }
                                resetAi(unit);
                                return;
                            case 3:
                                // Phase 3 first runs any queued command, then re-evaluates; out of
                                // range it falls back through resetAi.
                                runNextCommand(unit);
                                if (distance < unit.state[74] + 1) {
                                    // Flag bit 0 or 1 clears state[40], so a skill may be chosen
                                    // again on this same call.
                                    if ((flags & 3) != 0) {
                                        unit.state[40] = 0;
                                    }
                                    // A new skill is chosen only when the queue exists and is
                                    // empty; a non-empty queue just waits for later calls.
                                    if (unit.skillQueue != null && unit.skillQueue.size() == 0) {
                                        // pick the usable table entry with the highest weight
                                        int bestWeight = 0;
                                        int bestIndex = -1;
                                        // Rows are skipped while state[40] is 1 or the cooldown is
                                        // positive. Each aiSkills row holds type [0], max distance
                                        // [1], a mode [2], a roll threshold [3] and weight [4]. A
                                        // row must beat bestWeight strictly, so weight 0 never
                                        // wins and ties keep the earlier row.
                                        if (unit.state[40] != 1) {
                                            if (unit.state[38] <= 0) {
                                                for (int entry = 0; entry < unit.aiSkills.length; entry++) {
                                                    switch (unit.aiSkills[entry][0]) {
                                                        // Type 1 with mode 0 needs only the distance. A
                                                        // positive mode also needs the unit within 20 pixels
                                                        // of the hero on at least one axis. Its roll test is
                                                        // strict (<), unlike the <= used by the other types.
                                                        case 1: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if ((unit.aiSkills[entry][2] == 0 && distance <= unit.aiSkills[entry][1]
                                                                    || unit.aiSkills[entry][2] > 0
                                                                        && (Math.abs(unit.stats[0] - game.hero.stats[0]) <= 20
                                                                            || Math.abs(unit.stats[1] - game.hero.stats[1]) <= 20)
                                                                        && distance <= unit.aiSkills[entry][1])
                                                                    && roll < unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        // Types 2, 4 and 16 also need buffTimer 0. Types 7,
                                                        // 11 and 12 need buffTimer 0 and health under 90
                                                        // percent; 8, 13 and 17 need debuffTimer 0 and
                                                        // health under 90 percent; 9 needs trapTimer 0 and
                                                        // health under 70 percent. Types 5, 6, 10, 14 and 15
                                                        // test only distance, roll and weight.
                                                        case 2: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            // Type 3 rejects the row unless the unit is within
                                                            // 20 pixels of the hero on at least one axis, then
                                                            // applies the usual distance, roll and weight tests.
                                                            if (Math.abs(unit.stats[0] - game.hero.stats[0]) > 20
                                                                    && Math.abs(unit.stats[1] - game.hero.stats[1]) > 20
                                                                    || distance > unit.aiSkills[entry][1]
                                                                    || roll > unit.aiSkills[entry][3]
                                                                    || (weight = unit.aiSkills[entry][4]) <= bestWeight) {
                                                                break;
                                                            }
                                                            bestIndex = entry;
                                                            bestWeight = weight;
                                                            break;
                                                        }
                                                        case 4: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 5: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 6: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            // Health is an integer percent: hp 45 of 50 gives
                                                            // 90, which is not below 90. hp[1] must not be 0
                                                            // once the earlier tests in the condition pass.
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 8: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.debuffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 9: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.trapTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 70
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 10: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 11: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 12: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 13: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.debuffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 14: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 15: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 16: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.buffTimer == 0
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        case 17: {
                                                            int roll = game.random(100);
                                                            int weight;
                                                            if (distance <= unit.aiSkills[entry][1] && roll <= unit.aiSkills[entry][3]
                                                                    && unit.debuffTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 90
                                                                    && (weight = unit.aiSkills[entry][4]) > bestWeight) {
                                                                bestIndex = entry;
                                                                bestWeight = weight;
                                                            }
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            // Roll limit for using the chosen skill, 9 by default.
                                            // With state[25] equal to 2 it becomes 5 (action 8) or
                                            // 9 when state[26] is 1. When close, it becomes the
                                            // distance itself (action 8, distance up to 2) or 3
                                            // (distance up to 1). Otherwise it becomes 7 or 8.
                                            // Action 8 also clears state[40].
                                            int chance;
                                            switch (action) {
                                                case 8:
                                                    chance = 9;
                                                    unit.state[40] = 0;
                                                    if (unit.state[25] == 2) {
                                                        if (unit.state[26] == 1) {
                                                            chance = 5;
                                                            break;
                                                        }
                                                        if (distance <= 2) {
                                                            chance = distance;
                                                            break;
                                                        }
                                                        chance = 7;
                                                    }
                                                    break;
                                                default:
                                                    chance = 9;
                                                    if (unit.state[25] == 2) {
                                                        if (unit.state[26] == 1) {
                                                            chance = 9;
                                                            break;
                                                        }
                                                        if (distance <= 1) {
                                                            chance = 3;
                                                            break;
                                                        }
                                                        chance = 8;
                                                    }
                                                    break;
                                            }
                                            // A skill is used when game.random(10) is at most
                                            // chance. A failed roll moves with retry 1 instead,
                                            // which rules out the random repositioning in
                                            // setMoveTarget. Both paths leave the phase switch and
                                            // skip the move below.
                                            if (bestIndex >= 0) {
                                                if (game.random(10) <= chance) {
                                                    // Command layout: [0] type, [1] cooldown from
                                                    // row[5], [2..7] from row[6..11], [8] the row mode
                                                    // from row[2], and [9..14] from row[12..17].
                                                    // runNextCommand plays it at once.
                                                    byte[] command = new byte[15];
                                                    command[0] = unit.aiSkills[bestIndex][0];
                                                    command[1] = unit.aiSkills[bestIndex][5];
                                                    command[2] = unit.aiSkills[bestIndex][6];
                                                    command[3] = unit.aiSkills[bestIndex][7];
                                                    command[4] = unit.aiSkills[bestIndex][8];
                                                    command[5] = unit.aiSkills[bestIndex][9];
                                                    command[6] = unit.aiSkills[bestIndex][10];
                                                    command[7] = unit.aiSkills[bestIndex][11];
                                                    command[8] = unit.aiSkills[bestIndex][2];
                                                    command[9] = unit.aiSkills[bestIndex][12];
                                                    command[10] = unit.aiSkills[bestIndex][13];
                                                    command[11] = unit.aiSkills[bestIndex][14];
                                                    command[12] = unit.aiSkills[bestIndex][15];
                                                    command[13] = unit.aiSkills[bestIndex][16];
                                                    command[14] = unit.aiSkills[bestIndex][17];
                                                    unit.skillQueue.addElement(command);
                                                    runNextCommand(unit);
                                                    break;
                                                }
                                                setMoveTarget(unit, distance, 1);
                                                break;
                                            }
                                        }
                                        // No skill was chosen, so the unit closes in with retry 0.
                                        setMoveTarget(unit, distance, 0);
                                        return;
                                    }
                                    break;
                                }
                                resetAi(unit);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Clears waypoints and sets state[27] and state[28] to -1, the same values the lock-input
     * branches and resetAi write.
     */
    private static void clearPath(Unit unit) {
        unit.waypoints.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
    }

    /**
     * Chooses a target in state[27] and state[28] and enters state[10] 1; units with state[23] 4
     * are left alone. With state[25] 2 the choice is random. For state[26] 2 (only while state[40]
     * is 0) the unit may hold by setting state[40] to 1, take a random tile near the hero with
     * spread 2, or head for the hero. Other state[26] values (only with no waypoints and state[40]
     * 0) pick between a spread-1 tile and the hero. Every other unit heads for the hero.
     */
    private void setMoveTarget(Unit unit, int distance, int retry) {
        byte[] dir = new byte[5];
        if (unit.state[23] == 4) {
            return;
        }
        if (unit.state[25] == 2) {
            if (unit.state[26] == 2) {
                if (unit.state[40] == 0) {
                    if (distance <= 2 && game.random(10) <= 8) {
                        unit.state[40] = 1;
                    } else if (retry == 0 && game.random(10) < 3) {
                        unit.state[40] = 1;
                        setRandomTarget(unit, 2, true);
                    } else if (distance >= 2 && game.random(10) < 7) {
                        // Heading for the hero sets the target to the hero's tile. A unit not yet
                        // in state 1 faces the hero and starts action 1, with state[7] set to the
                        // direction plus 4.
                        unit.state[27] = game.hero.state[0];
                        unit.state[28] = game.hero.state[1];
                        if (unit.state[10] != 1) {
                            unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                            unit.setAction(dir[0], dir[4], 1);
                            unit.state[7] = (byte) (dir[4] + 4);
                        }
                    }
                }
            } else if (unit.waypoints.size() == 0 && unit.state[40] == 0) {
                if (retry == 0 && game.random(10) < 2) {
                    unit.state[40] = 1;
                    setRandomTarget(unit, 1, true);
                } else if (game.random(10) < 7) {
                    unit.state[27] = game.hero.state[0];
                    unit.state[28] = game.hero.state[1];
                    if (unit.state[10] != 1) {
                        unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                        unit.setAction(dir[0], dir[4], 1);
                        unit.state[7] = (byte) (dir[4] + 4);
                    }
                }
            }
        } else {
            unit.state[27] = game.hero.state[0];
            unit.state[28] = game.hero.state[1];
            if (unit.state[10] != 1) {
                unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                unit.setAction(dir[0], dir[4], 1);
                unit.state[7] = (byte) (dir[4] + 4);
            }
        }
        // Only one axis of the target is kept. From (5,5) toward (9,7) the larger x offset wins
        // and the target becomes (9,5); equal offsets keep the column, so (7,7) becomes (5,7).
        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
            unit.state[28] = unit.state[1];
        } else {
            unit.state[27] = unit.state[0];
        }
        // state[10] 1 is what waitForIdle treats as busy.
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Builds a tile near the hero. A small random offset is pushed one or two more tiles on both
     * axes in the same random direction. Then, by dir[0] from chooseDirection toward the hero, one
     * axis is forced to a sign with magnitude game.random(2) + spread: 0 makes dy negative, 1
     * makes dx negative, 2 makes dy positive, and anything else makes dx positive. The result is
     * clamped to the map, and the unit enters state 1.
     */
    private void setRandomTarget(Unit unit, int spread, boolean forced) {
        byte offsetX = (byte) (game.random(3) - 1);
        byte offsetY = (byte) (game.random(3) - 1);
        byte dx;
        byte dy;
        if (game.random(2) == 1) {
            dx = (byte) (offsetX + (game.random(2) + 1));
            dy = (byte) (offsetY + (game.random(2) + 1));
        } else {
            dx = (byte) (offsetX - (game.random(2) + 1));
            dy = (byte) (offsetY - (game.random(2) + 1));
        }
        byte[] dir = new byte[5];
        unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
        if (dir[0] == 0) {
            if (dy >= 0) {
                dy = (byte) -(game.random(2) + spread);
            }
        } else if (dir[0] == 1) {
            if (dx >= 0) {
                dx = (byte) -(game.random(2) + spread);
            }
        } else if (dir[0] == 2) {
            if (dy <= 0) {
                dy = (byte) (game.random(2) + spread);
            }
        } else if (dx <= 0) {
            dx = (byte) (game.random(2) + spread);
        }
        // The target is relative to the hero's tile; for a hero at column 0, a dx of -2 gives -2,
        // which is clamped to 0.
        byte targetX = (byte) (dx + game.hero.state[0]);
        byte targetY = (byte) (dy + game.hero.state[1]);
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > game.tileMap[0].length - 1) {
            targetX = (byte) (game.tileMap[0].length - 1);
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > game.tileMap.length - 1) {
            targetY = (byte) (game.tileMap.length - 1);
        }
        unit.state[27] = targetX;
        unit.state[28] = targetY;
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Pops the front queued command. Bytes 2-14 go to state[61..73], byte 1 becomes the cooldown
     * state[38], and byte 0 picks the action. Type 0 stands still; types 1-17 face the hero and
     * start action codes 29, 32, 33, 35, 18, 36, 38, 39, 41, 43, 44, 45, 46, 48, 49, 50 and 51 in
     * that order.
     */
    private void runNextCommand(Unit unit) {
        if (unit.skillQueue != null && unit.skillQueue.size() > 0) {
            byte[] dir = new byte[5];
            byte[] command = (byte[]) unit.skillQueue.firstElement();
            unit.state[61] = command[2];
            unit.state[62] = command[3];
            unit.state[63] = command[4];
            unit.state[64] = command[5];
            unit.state[65] = command[6];
            unit.state[66] = command[7];
            unit.state[67] = command[8];
            unit.state[68] = command[9];
            unit.state[69] = command[10];
            unit.state[70] = command[11];
            unit.state[71] = command[12];
            unit.state[72] = command[13];
            unit.state[73] = command[14];
            switch (command[0]) {
                case 0:
                    unit.setAction(unit.state[9], unit.state[11], 0);
                    unit.state[38] = command[1];
                    break;
                case 1:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 29);
                    unit.state[38] = command[1];
                    break;
                case 2:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 32);
                    unit.state[38] = command[1];
                    break;
                case 3:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 33);
                    unit.state[38] = command[1];
                    break;
                case 4:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 35);
                    unit.state[38] = command[1];
                    break;
                case 5:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    // Type 5 also sets state[22] to 3, state[42] to 5 and state[6] to 0 before its
                    // action.
                    unit.state[22] = 3;
                    unit.state[42] = 5;
                    unit.state[6] = 0;
                    unit.setAction(dir[4], dir[4], 18);
                    unit.state[38] = command[1];
                    break;
                case 6:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 36);
                    unit.state[38] = command[1];
                    break;
                case 7:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 38);
                    unit.state[38] = command[1];
                    break;
                case 8:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 39);
                    unit.state[38] = command[1];
                    break;
                case 9:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 41);
                    unit.state[38] = command[1];
                    break;
                case 10:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 43);
                    unit.state[38] = command[1];
                    break;
                case 11:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 44);
                    unit.state[38] = command[1];
                    break;
                case 12:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 45);
                    unit.state[38] = command[1];
                    break;
                case 13:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 46);
                    unit.state[38] = command[1];
                    break;
                case 14:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 48);
                    unit.state[38] = command[1];
                    break;
                case 15:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 49);
                    unit.state[38] = command[1];
                    break;
                case 16:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 50);
                    unit.state[38] = command[1];
                    break;
                case 17:
                    unit.chooseDirection(dir, game.hero.stats[0], game.hero.stats[1]);
                    unit.setAction(dir[4], dir[4], 51);
                    unit.state[38] = command[1];
                    break;
                default:
                    break;
            }
            // Removal comes after dispatch and also drops unknown types, so each call consumes
            // exactly one command when the queue is non-empty.
            unit.skillQueue.removeElementAt(0);
        }
    }

    /**
     * Returns the unit to phase 0. Cooldown, queue, waypoints and target are cleared, state[39] is
     * reloaded from state[24] and state[40] is cleared. Units whose state[23] is not 3 get
     * state[75] and state[22] from state[31] + 1 and state[32] - 1, and the unit stands facing
     * state[11]. skillQueue must not be null here.
     */
    private static void resetAi(Unit unit) {
        unit.state[38] = 0;
        unit.skillQueue.removeAllElements();
        unit.waypoints.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
        unit.state[39] = unit.state[24];
        unit.state[40] = 0;
        unit.state[29] = 0;
        if (unit.state[23] != 3) {
            unit.state[75] = (byte) (unit.state[31] + 1);
            unit.state[22] = (byte) (unit.state[32] - 1);
        }
        unit.setAction(unit.state[11], unit.state[11], 0);
    }

    /**
     * state[33] counts consecutive calls on which the tile still equals the one the previous call
     * saved in state[34] and state[35]; any move resets the count to 0.
     */
    final void checkStuck(Unit unit) {
        if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
            unit.state[33]++;
        } else {
            unit.state[33] = 0;
        }
        // On the tenth such call in a row the AI is reset through resetAi and the counter restarts
        // from 0.
        if (unit.state[33] >= 10) {
            resetAi(unit);
            unit.state[40] = 0;
            unit.state[33] = 0;
        }
        unit.state[34] = unit.state[0];
        unit.state[35] = unit.state[1];
    }

    /**
     * Faces the pixel position of tile (col, row) and starts action 1 with state[7] set to the
     * direction plus 4, the same start setMoveTarget uses. Units with state[23] 4 ignore it, and
     * state[27] and state[28] are not touched.
     */
    private void moveTo(Unit unit, short col, short row) {
        if (unit.state[23] == 4) {
            return;
        }
        byte[] dir = new byte[5];
        short[] pixel = new short[2];
        game.tileToPixel(col, row, pixel);
        unit.chooseDirection(dir, pixel[0], pixel[1]);
        unit.setAction(dir[0], dir[4], 1);
        unit.state[7] = (byte) (dir[4] + 4);
    }
}
