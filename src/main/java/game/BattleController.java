/*
 * Keeps combat bookkeeping for the shared GameContext. It pools visual effects and keeps them
 * ordered, switches the hero between action 0 and action 12, starts skill actions, rolls loot into
 * a drop list that the hero picks up, counts bag slots, spawns units and assigns aura frames.
 * Effects and units take their frame sets from the screen's resource tables, found by the six-bit
 * kind held in bits 4 to 9 of each resource tag. queueDrops fills drops and toggleFlight empties
 * it, so the two share that list's five-short entry layout.
 */
package game;

import java.util.Vector;

public final class BattleController {

   private GameContext game;
   private GameScreen2 tiles;
   /**
    * Effects kept in ascending order of values[1] by insertSorted; entries whose state[3] is
    * negative are finished, and addEffect recycles them instead of allocating.
    */
   protected Vector activeEffects;
   /**
    * Pending pickups, each a short[5] of item id or amount, pixel x, pixel y, kind and count, as
    * queueDrops builds them.
    */
   protected Vector drops;
   /**
    * Tile steps for successive drops: the source tile first, then its four neighbours, so up to
    * five drops never share a tile.
    */
   protected byte[][] offsets;
   /**
    * Static, so shared by every controller; true while toggleFlight has put the hero in action 12.
    */
   static boolean flipped;


   public BattleController(GameContext game) {
      this.activeEffects = new Vector();
      this.drops = new Vector();
      this.offsets = new byte[][]{new byte[2], new byte[]{0, 1}, new byte[]{1, 0}, new byte[]{0, -1}, new byte[]{-1, 0}};
      this.game = game;
      this.tiles = game.screen;
   }

   protected final void addEffect(int x, int y, int direction, int kind, int skillId, Unit owner) {
      int slot = 0;

      int index;
      // Pick the first resource whose tag kind (bits 4 to 9) matches; if none matches, slot stays
      // 0 and the first resource is used.
      for(index = 0; index < this.game.resIds[1].length; ++index) {
         short resource = this.game.resIds[1][index];
         if((this.tiles.tags[resource] >> 4 & 63) == kind) {
            slot = index;
            break;
         }
      }

      boolean reused = false;
      index = 0;

      Effect effect;
      // reuse the first finished effect, if there is one
      while(index < this.activeEffects.size()) {
         effect = (Effect)this.activeEffects.elementAt(index);
         // A negative state[3] marks a finished effect; it is removed first and put back through
         // insertSorted, so its position follows its values[1] after setup.
         if(effect.state[3] < 0) {
            this.activeEffects.removeElementAt(index);
            reused = true;
            short resource = this.game.resIds[1][slot];
            effect.setup(x, y, this.tiles.frameSets[resource], this.tiles.tags[resource], kind, direction, skillId, owner, index);
            this.insertSorted(effect, true);
            break;
         }

         ++index;
      }

      if(!reused) {
         effect = new Effect(this.game);
         short resource = this.game.resIds[1][slot];
         effect.setup(x, y, this.tiles.frameSets[resource], this.tiles.tags[resource], kind, direction, skillId, owner, this.activeEffects.size() + 1);
         this.insertSorted(effect, true);
      }

   }

   public final void toggleFlight(byte facing) {
      int phase = this.game.state(2, 0, false);
      // The hero may switch in unless the phase from game.state(2, 0, false) is one of the listed
      // values; once flipped, the phase is ignored so the hero can always switch back.
      if(phase != 7 && phase != 17 && phase != 19 && phase != 20 && phase != 21 && phase != 30 && phase != 33 && phase != 34 && phase != 36 && phase != 37 && phase != 38 && phase != 47 && phase != 50 && phase != 51 && phase != 58 && phase != 59 && phase != 60 && phase != 63 && phase != 64 && phase != 65 && phase != 66 && phase != 67 || flipped) {
         byte action = this.game.hero.state[10];
         // Only actions 0, 1, 11 and 12 allow a switch; any other action returns without changes.
         if(action != 0 && action != 1 && action != 11 && action != 12) {
            return;
         }

         action = this.game.hero.state[10];
         if(action != 6 && action != 9) {
            // state[6] is cleared even when the occupancy check below aborts.
            this.game.hero.state[6] = 0;
            if(flipped) {
               short[] target = this.game.stepPosition(this.game.hero.stats[0], this.game.hero.stats[1], this.game.hero.state[22], this.game.hero.state[9]);
               short targetX = target[0];
               short targetY = target[1];
               // busy is set only for the duration of findUnitAt and is cleared on both exits.
               this.game.busy = true;
               Unit occupant;
               // If another unit occupies the step ahead, return early: flipped stays true and the
               // hero stays in action 12.
               if((occupant = this.game.findUnitAt(targetX, targetY, this.game.hero.typeInfo >> 16 & 255, this.game.hero.typeInfo >>> 24, this.game.hero, true, null, 3)) != null) {
                  this.game.busy = false;
                  return;
               }

               this.game.busy = false;
               // state[22] is restored from state[32] before returning to action 0.
               this.game.hero.state[22] = this.game.hero.state[32];
               this.game.hero.setAction(facing, facing, 0);

               for(int i = 0; i < this.drops.size(); ++i) {
                  short[] drop = (short[])this.drops.elementAt(i);
                  // The pickup box reaches 7 pixels each way from the drop; a drop at (100, 40)
                  // gives the box 93, 33 to 107, 47.
                  short[] area = new short[]{(short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7), (short)(drop[2] + 7)};
                  if(this.game.hero.inRange(area) && this.game.hero.addItem(drop[0], drop[3], drop[4], true)) {
                     // i-- keeps the loop from skipping the entry that slides into the removed
                     // slot; drops that addItem refuses stay listed.
                     this.drops.removeElementAt(i--);
                  }
               }
            } else {
               this.game.hero.setAction(facing, facing, 12);
            }

            flipped = !flipped;
         }
      }

   }

   /**
    * Starts a skill animation when the caster's action is 0, 1, 4 or 7, mapping skill[3] 9 to 18
    * onto actions 13 to 21 and 28, so skill[3] 12 gives action 16. It returns true whenever the
    * action allowed a start, even if skill[3] matched no case.
    */
   public final boolean castSkill(Unit caster, byte[] skill, byte facing) {
      this.game.hero.getSide();
      if(caster.state[10] == 0 || caster.state[10] == 1 || caster.state[10] == 4 || caster.state[10] == 7) {
         switch(skill[3]) {
         case 9:
            caster.setAction(facing, facing, 13);
            break;
         case 10:
            caster.setAction(facing, facing, 14);
            break;
         case 11:
            caster.setAction(facing, facing, 15);
            break;
         case 12:
            caster.setAction(facing, facing, 16);
            break;
         case 13:
            caster.setAction(facing, facing, 17);
            break;
         case 14:
            // Type 14 also zeroes state[22] and state[6] and sets state[42] to 5 before entering
            // action 18.
            caster.state[22] = 0;
            caster.state[42] = 5;
            caster.state[6] = 0;
            caster.setAction(facing, facing, 18);
            break;
         case 15:
            caster.setAction(facing, facing, 19);
            break;
         case 16:
            caster.setAction(facing, facing, 20);
            break;
         case 17:
            caster.setAction(facing, facing, 21);
            break;
         case 18:
            caster.setAction(facing, facing, 28);
            break;
         default:
            break;
         }

         return true;
      } else {
         return false;
      }
   }

   // keeps activeEffects ordered by values[1]
   private boolean insertSorted(Effect effect, boolean force) {
      // Finished effects are not inserted, and the call reports false.
      if(effect.state[3] < 0) {
         return false;
      } else {
         if(this.activeEffects.size() == 0) {
            this.activeEffects.addElement(effect);
         } else {
            short key = effect.values[1];
            int low = 0;
            int high = this.activeEffects.size() - 1;
            int middle = high / 2;

            // Keys not above the first go to the front, so an equal key lands before the existing
            // one.
            if(key <= ((Effect)this.activeEffects.elementAt(0)).values[1]) {
               this.activeEffects.insertElementAt(effect, 0);
            } else if(key < ((Effect)this.activeEffects.elementAt(high)).values[1]) {
               while(high - low > 1) {
                  short current = ((Effect)this.activeEffects.elementAt(middle)).values[1];
                  // On an exact match, the new effect goes right after that equal entry.
                  if(key == current) {
                     low = middle;
                     break;
                  }

                  if(key > current) {
                     low = middle;
                  } else {
                     high = middle;
                  }

                  middle = (low + high) / 2;
               }

               this.activeEffects.insertElementAt(effect, low + 1);
               return true;
            } else {
               // Keys at or above the last are appended.
               this.activeEffects.insertElementAt(effect, high + 1);
            }
         }

         return true;
      }
   }

   /**
    * Maps types 9 to 14 to category 1 and every other type to 0.
    */
   static byte categoryOf(byte type) {
      switch(type) {
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         return 1;
      default:
         return 0;
      }
   }

   /**
    * Rolls each of source's five loot slots, whose kind is in state[slot + 49], and appends an
    * entry to drops for each success.
    */
   final void queueDrops(Unit source) {
      short[] pixel = new short[2];
      byte offsetIndex = 0;

      for(int slot = 0; slot < 5 && offsetIndex < 5; ++slot) {
         int roll = this.game.random(100);
         // The drop tile is source's tile (state[0], state[1]) shifted by the next unused offset.
         int x = (short)source.state[0] + this.offsets[offsetIndex][0];
         int y = (short)source.state[1] + this.offsets[offsetIndex][1];
         short[] spawn = new short[5];
         byte count = 1;
         switch(source.state[slot + 49]) {
         case 1:
            // A slot drops when the roll from random(100) is below its chance state[slot + 14]
            // plus hero.statusTimers[7]; stats[slot + 15] holds the item, which must not be
            // negative.
            if(roll < source.state[slot + 14] + this.game.hero.statusTimers[7] && source.stats[slot + 15] >= 0) {
               spawn[3] = 0;
               spawn[0] = source.stats[slot + 15];
               break;
            }
            // continue skips ++offsetIndex, so a failed slot does not use up a tile position.
            continue;
         case 2:
            if(roll < source.state[slot + 14] + this.game.hero.statusTimers[7] && source.stats[slot + 15] >= 0) {
               spawn[3] = 5;
               // Kinds 2 to 4 get kind codes 5, 6 and 7, and count becomes random(3) + 1 instead
               // of 1.
               count = (byte)(this.game.random(3) + 1);
               spawn[0] = source.stats[slot + 15];
               break;
            }
            continue;
         case 3:
            if(roll < source.state[slot + 14] + this.game.hero.statusTimers[7] && source.stats[slot + 15] >= 0) {
               spawn[3] = 6;
               count = (byte)(this.game.random(3) + 1);
               spawn[0] = source.stats[slot + 15];
               break;
            }
            continue;
         case 4:
            if(roll < source.state[slot + 14] + this.game.hero.statusTimers[7] && source.stats[slot + 15] >= 0) {
               spawn[3] = 7;
               count = (byte)(this.game.random(3) + 1);
               spawn[0] = source.stats[slot + 15];
               break;
            }
            continue;
         case 5:
         case 6:
         case 7:
         case 8:
         // Kinds 5 to 8 and unlisted kinds skip the roll and still add an entry whose id and kind
         // stay 0.
         default:
            break;
         case 9:
            // Kind 9 never drops.
            continue;
         case 0:
            // Kind 0 needs a positive base amount and becomes kind code 4.
            if(roll < source.state[slot + 14] + this.game.hero.statusTimers[7] && source.stats[slot + 15] > 0) {
               spawn[3] = 4;
               // amount varies by -15..+15 percent
               int spread = this.game.random(31) - 15;
               // For example, base 100, spread -10 and scratchB[2] 1 give (100 + -1000 / 100) * 2
               // = 180; the division truncates toward zero.
               spawn[0] = (short)((source.stats[slot + 15] + source.stats[slot + 15] * spread / 100) * (this.tiles.scratchB[2] + 1));
               break;
            }
            continue;
         }

         ++offsetIndex;
         // Converts the tile to pixels so spawn[1] and spawn[2] match the pixel box toggleFlight
         // tests.
         this.game.tileToPixel(x, y, pixel);
         spawn[1] = pixel[0];
         spawn[2] = pixel[1];
         spawn[4] = count;
         this.drops.addElement(spawn);
      }

   }

   /**
    * Updates only hero.bagCount for an item change; the caller changes itemStock itself, and must
    * do so after this call because the crossing test reads the old amount.
    */
   final boolean tryAdjustStock(int index, int kind, int delta, boolean ignoreLimit) {
      // Kinds above 8 take one slot per stack: adding to an empty stock takes a slot, and a
      // removal that leaves 3 - 3 = 0 or less frees one. Other kinds count every call, and a delta
      // of zero counts as a removal.
      if(kind > 8) {
         if(delta > 0) {
            if(this.game.hero.itemStock[index][2] <= 0) {
               ++this.game.hero.bagCount;
            }
         } else if(delta < 0 && this.game.hero.itemStock[index][2] + delta <= 0) {
            --this.game.hero.bagCount;
         }
      } else if(delta > 0) {
         ++this.game.hero.bagCount;
      } else {
         --this.game.hero.bagCount;
      }

      // When over capacity without ignoreLimit, bagCount is clamped back to capacity and the call
      // returns false.
      if(this.game.hero.bagCount <= this.game.hero.bagCapacity || ignoreLimit) {
         return true;
      } else {
         this.game.hero.bagCount = this.game.hero.bagCapacity;
         return false;
      }
   }

   /**
    * Builds a unit from the first resource of kind 2, or from the first resource if none matches,
    * then gives it team and level and loads entry from table 1.
    */
   final void spawnMonster(int type, int team, int level, int x, int y, int entry) {
      Unit unit = new Unit(this.game);
      int slot = 0;

      for(int index = 0; index < this.game.resIds[1].length; ++index) {
         short resource = this.game.resIds[1][index];
         if((this.game.screen.tags[resource] >> 4 & 63) == 2) {
            slot = index;
            break;
         }
      }

      short resource = this.game.resIds[1][slot];
      int tag = this.tiles.tags[resource];
      short[][] frames;
      // Units without a frame set get their arrays allocated with false.
      if((frames = this.tiles.frameSets[resource]) == null) {
         unit.allocateArrays(false);
      } else {
         unit.allocateArrays(true);
      }

      unit.placeAt(x, y, frames, tag, 0, resource);
      this.game.units.addElement(unit);
      unit.state[8] = (byte)team;
      unit.state[13] = (byte)level;
      unit.loadFromTable(1, entry, false);
      // Facing comes from state[11] as it stands after loadFromTable.
      unit.setAction(unit.state[11], unit.state[11], 0);
      // Sets the two low bits of redrawMask.
      this.game.redrawMask |= 3;
   }

   /**
    * Mode 0 sets aura frames to set frameIndex of the first kind-53 resource, and frameIndex 5
    * clears them instead. Team 1 means the hero; any other team means every unit on that team that
    * has frames. Other modes do nothing.
    */
   final void updateSprites(int mode, int team, int frameIndex) {
      int index;
      int slot;
      switch(mode) {
      case 0:
         if(team == 1) {
            if(frameIndex == 5) {
               this.game.hero.auraFrames = null;
               return;
            }

            slot = 0;

            for(index = 0; index < this.game.resIds[1].length; ++index) {
               int resource = this.game.resIds[1][index];
               if((this.game.screen.tags[resource] >> 4 & 63) == 53) {
                  slot = index;
                  break;
               }
            }

            this.game.hero.auraFrames = this.game.screen.frameSets[this.game.resIds[1][slot]][frameIndex];
            return;
         }

         for(index = 0; index < this.game.units.size(); ++index) {
            Unit unit;
            if((unit = (Unit)this.game.units.elementAt(index)).frames != null && unit.state[8] == team) {
               if(frameIndex != 5) {
                  int found = 0;

                  // The lookup repeats for each matching unit, and found defaults to 0.
                  for(slot = 0; slot < this.game.resIds[1].length; ++slot) {
                     int resource = this.game.resIds[1][slot];
                     if((this.game.screen.tags[resource] >> 4 & 63) == 53) {
                        found = slot;
                        break;
                     }
                  }

                  unit.auraFrames = this.game.screen.frameSets[this.game.resIds[1][found]][frameIndex];
               } else {
                  unit.auraFrames = null;
               }
            }
         }
         break;
      default:
         break;
      }

   }

   static {
      flipped = false;
   }
}
