/*
 * Runs one skill effect, either a travelling projectile or a stationary animated area, from spawn
 * to expiry. setup reads the skill id, caster and flags, rolls damage into values[4] and decides
 * whether the effect moves. values[2] greater than zero means it moves; zero means it stays put.
 * Each tick, update advances the animation and then does one of two things: it tests the current
 * frame's hit boxes against every unit, or it steps the effect and asks the game for a unit at the
 * new point. Both paths go through applyHit, which filters victims, and then applyEffect, which
 * applies damage, crits, statuses and knockback. state[3] holds the animation index and is set to
 * -1 to mark the effect dead, which draw and update check.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Effect {

	/**
	 * Must be called before update or draw: it resets every counter, so a dead instance can be
	 * started again. The position is stored as short, so coordinates must fit in 16 bits.
	 */
	final void setup(int x, int y, short frameData[][], int effectFlags, int kind, int direction, int skillId,
			Unit owner, int hitId) {
		flags = effectFlags;
		frames = frameData;
		caster = owner;
		// values[3] is the distance travelled so far; update compares it with the limit in
		// values[2].
		values[3] = 0;
		values[0] = (short) x;
		values[1] = (short) y;
		if (caster != null)
			state[10] = caster.skillLevels[skillId][1];
		// Bits 10 to 15 of the flags give the movement speed, from 0 to 63, used as the step size
		// when moving.
		state[2] = (byte) (flags >> 10 & 0x3f);
		// The direction also serves as the starting animation index, so each direction needs its
		// own row in frameData.
		state[8] = state[3] = (byte) direction;
		if (skillId == 80) {
			state[4] = 80;
		} else {
			state[4] = (byte) kind;
		}
		state[15] = (byte) skillId;
		state[5] = 0;
		state[6] = 0;
		// Bit 1 of the return from loadFrame tells update whether the current frame has hit boxes.
		state[9] = 1;
		state[7] = 0;
		state[11] = 0;
		state[12] = 0;
		frameTick = 0;
		frameDelay = 1;
		data[0] = 0;
		data[1] = 0;
		data[2] = 0;
		data[3] = 0;
		// This hit id is stored on each unit it strikes (state[41]), so the same unit is not
		// struck again by hit boxes that share this id.
		state[13] = (byte) hitId;
		// state[14] allows hit-box testing; only skill 80 clears it below.
		state[14] = 1;
		values[4] = 0;
		loadFrame(0, 0, 2);
		// state[12] is 1 when the caster counts as the hero's side; stationary hits only strike
		// units whose side flag differs from it.
		if (caster != null
				&& (caster.state[13] == 1 || caster.state[13] == game.hero.partnerTag))
			state[12] = 1;
		GameScreen2.readPacked(game.screen.dataSet5, skillId, 2, 0, null, false);
		switch (state[15]) {
		case 14:
		case 16:
		case 17:
		case 18:
		case 31:
		case 32:
		case 33:
			if (caster == game.hero) {
				// The hero's minimum damage is 90% of stats[23] plus twice stats[7], plus a
				// partner share scaled by the tenths in skill 15. For example, stats[23]=100 and
				// stats[7]=5 with no partner give 90+10=100.
				caster.stats[10] = (short) (caster.stats[23] * 9 / 10
						+ (caster.stats[7] << 1)
						+ (game.hero.partnerOut ? (game.partner.stats[10] + (game.partner.stats[7] << 1))
								* game.hero.skillLevels[15][1]
								/ 10
								: 0));
				// The maximum adds stats[23]*stats[8]/14/stats[25] to the full stats[23], so
				// stats[25] must not be zero here.
				caster.stats[11] = (short) (caster.stats[23] + caster.stats[23]
						* caster.stats[8] / 14 / caster.stats[25]
						+ (caster.stats[7] << 1)
						+ (game.hero.partnerOut ? (game.partner.stats[10] + (game.partner.stats[7] << 1))
								* game.hero.skillLevels[15][1]
								/ 10
								: 0));
				// A sum above 32767 wraps negative when cast to short, and is then clamped to
				// 32000.
				if (caster.stats[11] < 0)
					caster.stats[11] = 32000;
			}
			// A partner rolls its base (stats[10] plus twice stats[7]) plus a random bonus of up
			// to about a tenth of it. Any other caster rolls between stats[10] and stats[11].
			if (caster == game.partner) {
				values[4] = (short) (caster.stats[10]
						+ (caster.stats[7] << 1) + game
						.random((caster.stats[10]
								+ (caster.stats[7] << 1) + 1) / 10));
			} else {
				values[4] = (short) (caster.stats[10] + game
						.random(caster.stats[11] - caster.stats[10] + 1));
			}
			// A limit of 0 makes this effect stationary, so it hits through the frame hit boxes in
			// update.
			values[2] = 0;
			state[7] = 0;
			if (state[15] == 32 || state[15] == 33)
				state[3] = 0;
			state[11] = 0;
			// values[5] counts animation loops: skill 32 plays 3 loops and skill 33 plays 6 before
			// the effect ends.
			if (state[15] == 32)
				values[5] = 3;
			if (state[15] == 33)
				values[5] = 6;
			break;

		case 19:
			values[4] = (short) (caster.stats[10] + game
					.random(caster.stats[11] - caster.stats[10] + 1));
			// Skill 19 flies at most 72 pixels toward the hero's position captured here, and
			// update interpolates toward it at speed 12.
			values[2] = 72;
			state[7] = 0;
			startX = values[0];
			startY = values[1];
			endX = game.hero.stats[0];
			endY = game.hero.stats[1];
			state[3] = 0;
			state[11] = 1;
			break;

		case 34:
		case 35:
		case 36:
			if (caster == game.hero) {
				caster.stats[10] = (short) (caster.stats[23] * 9 / 10 + (caster.stats[7] << 1));
				caster.stats[11] = (short) (caster.stats[23] + caster.stats[23]
						* caster.stats[8] / 14 / caster.stats[25] + (caster.stats[7] << 1));
				if (caster.stats[11] < 0)
					caster.stats[11] = 32000;
			}
			if (caster == game.partner) {
				values[4] = (short) (caster.stats[10]
						+ (caster.stats[7] << 1) + game
						.random((caster.stats[10]
								+ (caster.stats[7] << 1) + 1) / 10));
			} else {
				values[4] = (short) (caster.stats[10] + game
						.random(caster.stats[11] - caster.stats[10] + 1));
			}
			// Skill 34, or direction 0, gives a projectile: a partner's can travel 1720 pixels and
			// anyone else's 250. Any other direction makes a stationary effect with limit 0.
			if (state[15] == 34 || state[3] == 0) {
				if (caster == game.partner) {
					values[2] = 1720;
					done = false;
				} else {
					values[2] = 250;
				}
			} else {
				values[2] = 0;
				done = false;
			}
			state[7] = 0;
			// A partner aims at partnerTarget's position captured now. Other casters store only
			// the start, and update homes them on the hero each step.
			if (state[15] != 34)
				if (caster == game.partner) {
					startX = values[0];
					startY = values[1];
					endX = game.partnerTarget.stats[0];
					endY = game.partnerTarget.stats[1];
				} else {
					startX = values[0];
					startY = values[1];
				}
			if (state[15] == 34)
				state[3] = 0;
			state[11] = 1;
			break;

		case 39:
			values[4] = (short) (caster.stats[10] + game
					.random(caster.stats[11] - caster.stats[10] + 1));
			// caster.state[70] chooses the pattern: 3 is stationary, 2 has a 150-pixel range, and
			// any other value has 1720.
			if (caster.state[70] == 3) {
				values[2] = 0;
			} else if (caster.state[70] == 2) {
				values[2] = 150;
			} else {
				values[2] = 1720;
			}
			state[7] = 0;
			// Moves the spawn point half the caster's body size along the facing; the vertical
			// shift is skipped for direction 0.
			if (caster.state[70] != 3) {
				values[0] += GameContext.DIRECTION_OFFSETS[state[8]][0]
						* caster.bodyWidth / 2;
				if (state[8] != 0)
					values[1] += GameContext.DIRECTION_OFFSETS[state[8]][1]
							* caster.bodyHeight / 2;
			}
			if (caster.state[70] != 4 && caster.state[70] != 6)
				state[3] = 0;
			// The speed comes from the caster's state[73] and not from the flags.
			state[2] = caster.state[73];
			// Patterns 2, 5 and 6 record start and end points for the interpolated or diagonal
			// paths in update.
			if (caster.state[70] == 2 || caster.state[70] == 5
					|| caster.state[70] == 6) {
				startX = values[0];
				startY = values[1];
				endX = game.hero.stats[0];
				endY = game.hero.stats[1];
			}
			state[11] = 1;
			break;

		// Skill 80 stays put, never tests hit boxes, and ends through applyHit when a unit is
		// found.
		case 80:
			values[2] = 0;
			state[7] = 0;
			state[14] = 0;
			break;
		}
		// Caches the tile coordinates of the spawn pixel in state[0] and state[1].
		short tile[] = game.pixelToTile(values[0], values[1], null, true);
		state[0] = (byte) tile[0];
		state[1] = (byte) tile[1];
	}

	/**
	 * Called once per tick: first the frame timer, then either end-of-animation handling, hit-box
	 * testing, or one movement step.
	 */
	final void update() {
		// A dead effect drops its caster reference and still sets redraw bit 2 on each call.
		if (state[3] == -1) {
			caster = null;
			game.redrawMask |= 2;
			return;
		}
		boolean looped = false;
		int anim = state[3];
		if (anim >= 0 && frames != null) {
			frameTick++;
			frameTick %= 126;
			int speed;
			// A speed below 2 advances a frame every tick. Otherwise the effect waits speed times
			// frameDelay ticks: speed 3 and delay 2 advance every 6 ticks. frameTick wraps at 126,
			// so larger products are never reached.
			if ((speed = flags & 0xf) < 2
					|| frameTick % (speed * frameDelay) == 0) {
				frameTick = 0;
				int frameCount = frames[anim].length;
				// looped is set when the last frame wraps back to 0, which the end checks below
				// use.
				if (state[5] + 1 < frameCount) {
					state[5]++;
				} else {
					state[5] = 0;
					looped = true;
				}
				// Mode 0 reloads frameDelay from the new frame's metadata, so each frame can set
				// its own hold time.
				loadFrame(anim, state[5], 0);
				game.redrawMask |= 1;
			}
		}
		// When state[7] is 1 and the last animation is playing, the effect ends after one full
		// loop; until then it neither moves nor hits.
		if (anim == frames.length - 1 && state[7] == 1) {
			if (looped) {
				game.redrawMask |= 2;
				state[3] = -1;
				return;
			}
		} else if (values[2] == 0) {
			// After a stationary loop, clears every unit's flagged mark and uses one repeat; the
			// effect ends only when values[5] reaches 0, which is right away when no repeats were
			// set.
			if (looped) {
				for (int u = 0; u < game.units.size(); u++) {
					((Unit) game.units.elementAt(u)).flagged = false;
				}

				game.redrawMask |= 2;
				if (values[5] > 0) {
					values[5]--;
					if (values[5] <= 0)
						values[5] = 0;
				}
				if (values[5] == 0) {
					state[3] = -1;
					return;
				}
				return;
			}
			// stationary effect: test the current frame's hit boxes against all units
			if (state[4] != 80
					&& state[14] == 1
					&& (loadFrame(state[3], state[5], 1) >> 1 & 1) == 1) {
				// Each box is four shorts, relative corner offsets, shifted by the effect's
				// position into world coordinates.
				for (int box = 0; box < hitBoxes.length / 4; box++) {
					short area[];
					(area = new short[4])[0] = (short) (hitBoxes[box << 2] + values[0]);
					area[1] = (short) (hitBoxes[(box << 2) + 1] + values[1]);
					area[2] = (short) (hitBoxes[(box << 2) + 2] + values[0]);
					area[3] = (short) (hitBoxes[(box << 2) + 3] + values[1]);
					for (int u = 0; u < game.units.size(); u++) {
						Unit other;
						// A unit is struck only if it is visible, not disabled, on the other side,
						// not already marked with this hit id, inside the box, and has frames.
						if ((other = (Unit) game.units.elementAt(u)).visible
								&& !other.isDisabled(true)
								&& ((other.state[13] == 1) ? 1
										: 0) != state[12]
								&& other.state[41] != state[13]
								&& other.inRange(area)
								&& other.frames != null) {
							applyHit(other, caster);
							other.state[41] = state[13];
						}
					}

				}

				return;
			}
		} else {
			// Ends the projectile once the travelled distance reaches its limit.
			if (values[3] >= values[2]) {
				state[3] = -1;
				return;
			}
			int moveMode = 3;
			short pos[];
			// moveMode is passed to findUnitAt: 3 by default, and 1 for the homing skills and for
			// pattern 39 casters with state[71] equal to 1.
			if (state[15] == 39) {
				if (caster.state[71] == 1)
					moveMode = 1;
				if (caster.state[70] != 2
						&& caster.state[70] != 5) {
					if (caster.state[70] == 6) {
						// Pattern 6 takes the diagonal path only when the target is more than 40
						// pixels away on both axes. It aims at a point 5 pixels from the start in
						// the target's quadrant; otherwise it steps straight along state[8].
						if (Math.abs(startX
								- endX) > 40
								&& Math.abs(startY
										- endY) > 40) {
							if (endX > startX) {
								if (endY > startY) {
									pos = Unit.interpolate(
											startX,
											startY,
													startX + 5, startY + 5, values[0], values[1],
											state[2]);
								} else {
									pos = Unit.interpolate(
											startX,
											startY,
													startX + 5, startY - 5, values[0], values[1],
											state[2]);
								}
							} else if (endY > startY) {
								pos = Unit.interpolate(
										startX,
										startY,
												startX - 5, startY + 5, values[0], values[1],
										state[2]);
							} else {
								pos = Unit.interpolate(
										startX,
										startY,
												startX - 5, startY - 5, values[0], values[1],
										state[2]);
							}
						} else {
							pos = game.stepPosition(values[0],
									values[1], state[2],
									state[8]);
						}
					} else {
						pos = game.stepPosition(values[0],
								values[1], state[2],
								state[8]);
					}
				} else {
					if (caster.state[70] == 2) {
						pos = Unit.interpolate(startX,
								startY, game.hero.stats[0],
										game.hero.stats[1], values[0], values[1],
								state[2]);
					} else {
						pos = Unit.interpolate(startX,
								startY, endX,
										endY, values[0], values[1],
								state[2]);
					}
					// Only these homing paths add the step size to the travelled distance.
					values[3] += state[2];
				}
			} else if (state[15] == 19) {
				// Skill 19 homes on the recorded end point at a fixed speed of 12.
				pos = Unit.interpolate(startX, startY,
						endX, endY, values[0], values[1], 12);
				moveMode = 1;
			} else if (state[15] == 34) {
				pos = game.stepPosition(values[0], values[1],
						state[2], state[8]);
				moveMode = 1;
			} else if (state[15] == 35 || state[15] == 36) {
				if (caster == game.partner) {
					pos = Unit.interpolate(startX,
							startY, game.partnerTarget.stats[0],
									game.partnerTarget.stats[1], values[0], values[1],
							8);
				} else {
					pos = Unit.interpolate(startX,
							startY, game.hero.stats[0],
									game.hero.stats[1], values[0], values[1],
							8);
					values[3] += state[2];
				}
				moveMode = 1;
			} else {
				pos = game.stepPosition(values[0],
						values[1], state[2],
						state[8]);
			}
			short nextX = pos[0];
			short nextY = pos[1];
			// Bits 16 to 23 and 24 to 31 of the flags go to findUnitAt together with the caster
			// and this effect.
			Unit hit = game.findUnitAt(nextX, nextY,
					flags >> 16 & 0xff, flags >>> 24,
					caster, true, this, moveMode);
			// No hit registers while the hero is in action state 11 or 12, or on the hero while
			// invincible.
			if (game.hero.state[10] == 11
					|| game.hero.state[10] == 12
							|| (game.hero.invincibleTicks > 0 && hit == game.hero)) {
				hit = null;
			}
			if (hit != null && hit.isDisabled(true))
				hit = null;
			// A partner's 35 or 36 bursts once: it dies and spawns a follow-up effect at the
			// contact point. The done flag stops a second spawn.
			if (hit != null && hit != caster) {
				if ((state[15] == 35 || state[15] == 36)
						&& caster == game.partner) {
					if (!done) {
						done = true;
						state[3] = -1;
						game.battle.addEffect(nextX, nextY, 1,
								state[15], state[15], caster);
					}
				} else {
					applyHit(hit, caster);
				}
			} else if (hit != null) {
				state[3] = -1;
			}
			// The effect advances only when nothing was hit, and then it refreshes its cached
			// tile.
			if (hit == null) {
				values[0] = nextX;
				values[1] = nextY;
				pos = game.pixelToTile(values[0], values[1],
						null, true);
				state[0] = (byte) pos[0];
				state[1] = (byte) pos[1];
				game.redrawMask |= 2;
			}
		}
	}

	/**
	 * Filters out victims that cannot take a hit, then decides by skill id whether the effect
	 * survives the hit.
	 */
	private void applyHit(Unit victim, Unit attacker) {
		if (victim != null) {
			if (game.hero.invincibleTicks > 0 && victim == game.hero)
				return;
			// Units in any of these action states ignore the hit entirely.
			if (victim.state[10] != 11 && victim.state[10] != 12
					&& victim.state[10] != 16
					&& victim.state[10] != 20
					&& victim.state[10] != 21
					&& victim.state[10] != 28
					&& victim.state[10] != 30
					&& victim.state[10] != 31
					&& victim.state[10] != 32
					&& victim.state[10] != 35
					&& victim.state[10] != 36
					&& victim.state[10] != 38
					&& victim.state[10] != 39
					&& victim.state[10] != 40
					&& victim.state[10] != 41
					&& victim.state[10] != 42
					&& victim.state[10] != 44
					&& victim.state[10] != 46
					&& victim.state[10] != 47) {
				// Only dir[4], the facing toward the caster, from chooseDirection is used, as the
				// knockback action direction.
				byte dir[] = new byte[5];

				victim.chooseDirection(dir, caster.stats[0],
						caster.stats[1]);
				// Skills 14 to 18, 31 to 33 and 35 pass through and keep hitting; the cases below
				// end the effect on impact.
				switch (state[15]) {
				case 14:
				case 16:
				case 17:
				case 18:
				case 31:
				case 32:
				case 33:
				case 35:
					applyEffect(victim, dir[4], (short) 0,
							attacker);
					break;

				case 19:
				case 34:
					applyEffect(victim, dir[4], (short) 0,
							attacker);
					state[3] = -1;
					break;

				case 36:
					applyEffect(victim, dir[4], (short) 0,
							attacker);
					if (attacker != game.partner)
						state[3] = -1;
					break;

				case 39:
					applyEffect(victim, dir[4], (short) 0,
							attacker);
					// Pattern skill 39 stops on impact only when the caster's state[72] is 1.
					if (attacker.state[72] == 1)
						state[3] = -1;
					break;

				// Skill 80 deals no damage; it only ends when it touches a unit.
				case 80:
					state[3] = -1;
					break;
				}
			}
		}
	}

	/**
	 * clip is passed on to drawTile. The frame index is clamped to the animation's last frame, so
	 * a state[5] left from a longer animation cannot overrun.
	 */
	final void draw(Graphics g, short clip[]) {
		if (state[3] < 0) {
			return;
		} else {
			// view[6] and view[7] offset world pixels into screen pixels.
			int x = values[0] + game.view[6];
			int y = values[1] + game.view[7];
			game.screen.drawTile(g, frames[state[3]], x, y,
					Math.min(state[5], frames[state[3]].length - 1), -1, clip);
			return;
		}
	}

	/**
	 * Returns 1, 2 or 4, as separate bits, when mode 0, 1 or 2 found its data, and 0 otherwise.
	 * Every call first zeroes the hit boxes so stale boxes are not reused.
	 */
	private int loadFrame(int anim, int frame, int mode) {
		for (int idx = 0; idx < hitBoxes.length; idx++)
			hitBoxes[idx] = 0;

		// frameDelay falls back to 1 when the frame has no metadata.
		if (mode == 0)
			frameDelay = 1;
		int meta;
		if ((meta = game.screen.getFrameMeta(frames[anim][frame])) != -1) {
			byte result = 0;
			switch (mode) {
			case 0:
				// Bits 19 to 22 of the metadata give the hold multiplier, 0 to 15.
				frameDelay = (byte) (meta >> 19 & 0xf);
				result = 1;
				break;

			case 1:
				int boxOffset;
				// Bits 8 to 18 hold the box table offset, with 2047 meaning none, passed on as -1.
				if ((boxOffset = meta >> 8 & 0x7ff) == 2047)
					boxOffset = -1;
				int boxWord;
				if ((boxWord = game.screen.getValue(boxOffset)) != 0) {
					// the top five bits of the first word hold the box count; each box is two words
					int boxCount = boxWord >> 27 & 0x1f;
					hitBoxes = new short[boxCount << 2];
					int cursor = 1;
					for (int box = 0; box < boxCount; box++) {
						// Coordinates are 10-bit fields biased by 512, giving -512 to 511: a
						// stored 500 yields -12.
						hitBoxes[box << 2] = (short) ((boxWord >> 16 & 0x3ff) - 512);
						hitBoxes[(box << 2) + 1] = (short) ((boxWord & 0x3ff) - 512);
						boxWord = game.screen.getValue(boxOffset + cursor++);
						hitBoxes[(box << 2) + 2] = (short) ((boxWord >> 16 & 0x3ff) - 512);
						hitBoxes[(box << 2) + 3] = (short) ((boxWord & 0x3ff) - 512);
						boxWord = game.screen.getValue(boxOffset + cursor++);
					}

					result = 2;
				}
				break;

			case 2:
				int dataOffset;
				// The low 8 bits give the data offset, with 255 meaning none.
				if ((dataOffset = meta & 0xff) == 255)
					dataOffset = -1;
				int dataWord;
				if ((dataWord = game.screen.getValue(dataOffset)) != 0) {
					// Each byte becomes its unsigned value minus 128: raw 0x90 (144) gives 16, and
					// raw 0x10 gives -112.
					data[0] = (byte) ((byte) (dataWord >>> 24) - 128);
					data[1] = (byte) ((byte) (dataWord >> 16) - 128);
					data[2] = (byte) ((byte) (dataWord >> 8) - 128);
					data[3] = (byte) ((byte) dataWord - 128);
					result = 4;
				}
				break;
			}
			return result;
		} else {
			return 0;
		}
	}

	/**
	 * The passed multiplier is replaced by the crit roll. Damage is built in hp[2], scaled in
	 * tenths, shown as a popup and subtracted from hp[0].
	 */
	private void applyEffect(Unit victim, byte direction, short multiplier, Unit attacker) {
		byte[] dir = new byte[5];
		// Marks the victim with the caster's state[13].
		victim.state[41] = caster.state[13];
		Unit source = attacker;
		Unit hitUnit = victim;
		Effect effect = this;
		short crit = 10;
		int roll = effect.game.random(100);
		int bonus = 0;
		// The hero's item in slot 0,4 can add crit chance from column 6 of its enchant row, but
		// not against the hero.
		if (hitUnit != effect.game.hero
				&& effect.game.hero.itemTable[0][4] > 0
				&& GameScreen2.readPacked(effect.game.screen.dataSet1,
						(effect.game.hero.itemTable[0][4] + effect.game.hero.enchantRowBase) - 1, 6, 0,
						null, false) > 0)
			bonus = GameScreen2.readPacked(effect.game.screen.dataSet1,
					(effect.game.hero.itemTable[0][4] + effect.game.hero.enchantRowBase) - 1, 6, 0, null,
					false);
		// A deployed partner lends its crit stats, scaled by skill 15 level tenths.
		if (hitUnit != effect.game.hero
				&& effect.game.hero.partnerOut)
			bonus += ((effect.game.partner.baseCrit
					+ effect.game.partner.stats[8] / 28
					+ effect.game.partner.stats[24] / 14 + effect.game.partner.statusTimers[0]) * effect.game.hero.skillLevels[15][1]) / 10;
		// a critical hit raises the damage multiplier above 10 (tenths)
		if (roll < source.baseCrit + source.stats[8] / 28
				+ source.stats[24] / 14 + source.statusTimers[0]
						+ bonus + source.skillLevels[9][1])
			crit = (short) (20 + source.skillLevels[13][1]);
		hitUnit.statusTimers[11] = 0;
		// Without a crit the multiplier is 10, or 1.0x; a crit uses 20 plus skill 13, so level 3
		// gives 23, or 2.3x.
		multiplier = crit;
		if (attacker != game.hero && attacker != game.partner) {
			// Enemy damage is the roll minus the victim's defence. Stats 12, 8 and 9 are raised by
			// 5% per skill 10 level and 5% more when hasted, plus a partner share, and the whole
			// is cut by the attacker's stats[7] percent. For example: roll 100, defence 40 at
			// level 2 gives 44; with stats[7]=25 that is 33, for 67 damage.
			victim.hp[2] = values[4] - ((victim.stats[12]
					+ victim.stats[8] + victim.stats[9])
					* (100 + 5 * game.hero.skillLevels[10][1] + (game.hero.hasted ? 5 : 0))
					/ 100 + (game.hero.partnerOut ? ((game.partner.stats[12] + game.partner.stats[8] + game.partner.stats[9])
							* game.hero.skillLevels[15][1]) / 10
							: 0))
							* (100 - attacker.stats[7]) / 100;
			// Pattern skills scale damage by state[63] tenths, and state[66] picks the rider:
			// status kind 3 always, or one of five timed statuses at 30%.
			if (state[15] == 39) {
				victim.hp[2] = victim.hp[2] * attacker.state[63] / 10;
				switch (attacker.state[66]) {
				case 1:
					victim.statusKind = 3;
					break;

				case 2:
					if (game.random(100) < 30)
						victim.statusTimers[9] = 20;
					break;

				case 3:
					if (game.random(100) < 30)
						victim.statusTimers[11] = 40;
					break;

				case 4:
					if (game.random(100) < 30)
						victim.statusTimers[13] = 150;
					break;

				case 5:
					if (game.random(100) < 30)
						victim.statusTimers[10] = 50;
					break;

				case 6:
					if (game.random(100) < 30)
						victim.statusTimers[12] = 120;
					break;
				}
			}
			if (state[15] == 14 && game.random(100) < 30)
				victim.statusTimers[11] = 40;
			if (state[15] == 16)
				victim.hp[2] = victim.hp[2] * 10;
			if (state[15] == 17) {
				attacker.hp[0] += attacker.hp[1] * 5 / 100;
				if (attacker.hp[0] > attacker.hp[1])
					attacker.hp[0] = attacker.hp[1];
				game.hero.bonusValues[1] = attacker.hp[0];
			}
			if (state[15] == 18) {
				victim.statusTimers[9] = 80;
				game.addCounter(1, 2);
				game.state(0, 19, true);
			}
			if (state[15] == 19)
				victim.statusTimers[12] = 120;
			// Damage never drops below 1 before the crit scaling.
			if (victim.hp[2] < 1)
				victim.hp[2] = 1;
		} else if (attacker == game.partner) {
			// Partner hits ignore defence. The status chances for 14 and 36 fall by the victim's
			// stats[24] percent: 10% at 0 and 5% at 50.
			victim.hp[2] = values[4];
			if (state[15] == 31) {
				if (game.random(100) < 10)
					victim.rage++;
				if (victim.rage > game.hero.skillLevels[0][1])
					victim.rage = game.hero.skillLevels[0][1];
			}
			if (state[15] == 35) {
				game.hero.hp[0] += victim.hp[2] / 10;
				if (game.hero.hp[0] > game.hero.hp[1])
					game.hero.hp[0] = game.hero.hp[1];
			}
			if (state[15] == 14 && game.random(100) < (10 * (100 - victim.stats[24])) / 100)
				victim.statusTimers[11] = 40;
			if (state[15] == 36 && game.random(100) < (10 * (100 - victim.stats[24])) / 100)
				victim.statusTimers[9] = 20;
			if (victim.hp[2] < 1)
				victim.hp[2] = 1;
		} else {
			// Hero hits subtract only stats[12], reduced by the hero's statusTimers[4] percent.
			victim.hp[2] = values[4] - victim.stats[12]
					* (100 - game.hero.statusTimers[4]) / 100;
			if (victim.hp[2] < 1)
				victim.hp[2] = 1;
			if (state[15] == 34) {
				// Skill 34 multiplies by 150% plus 20% per skill 0 level, adds 2.5 times
				// stats[24], and builds rage up to the skill 0 level.
				victim.hp[2] = victim.hp[2]
						* (150 + game.hero.skillLevels[0][1] * 20) / 100 + game.hero.stats[24] * 25 / 10;
				victim.rage++;
				if (victim.rage > game.hero.skillLevels[0][1])
					victim.rage = game.hero.skillLevels[0][1];
			}
			// Skill 32 multiplies by 400% plus 40% per skill 8 level, heals the hero by a
			// percentage of the damage that grows with the victim's rage, then spends all rage.
			if (state[15] == 32) {
				victim.hp[2] = victim.hp[2]
						* (400 + game.hero.skillLevels[8][1] * 40) / 100;
				game.hero.hp[0] += (victim.hp[2] * (1 + victim.rage + game.hero.skillLevels[11][1])) / 100;
				if (game.hero.hp[0] > game.hero.hp[1])
					game.hero.hp[0] = game.hero.hp[1];
				victim.rage = 0;
			}
			if (state[15] == 33)
				victim.hp[2] += game.hero.stats[24] * 25 / 10;
			// Column 4 of the equipped item's enchant row adds a percentage bonus to hero damage.
			if (game.hero.itemTable[0][4] > 0
					&& GameScreen2.readPacked(game.screen.dataSet1,
							(game.hero.itemTable[0][4] + game.hero.enchantRowBase) - 1, 4, 0, null,
							false) > 0) {
				int buffPercent = GameScreen2.readPacked(game.screen.dataSet1,
						(game.hero.itemTable[0][4] + game.hero.enchantRowBase) - 1, 4, 0, null,
						false);
				victim.hp[2] += (victim.hp[2] * buffPercent) / 100;
			}
		}
		// Applies the crit multiplier in tenths, after every bonus.
		victim.hp[2] = victim.hp[2] * multiplier / 10;
		// Each popup holds the damage, the length of the crit or normal digit set, and the
		// multiplier.
		int popup[] = { victim.hp[2],
				multiplier > 10 ? (short) ((short[]) game.screen.critDigits.elementAt(1)).length
						: (short) ((short[]) game.screen.damageDigits.elementAt(1)).length,
				multiplier };
		victim.damagePopups.addElement(popup);
		if (victim.state[10] == 11) {
			victim.state[75] = victim.state[31];
			victim.state[22] = victim.state[32];
		}
		// Hits on any unit but the hero feed the combo, which resets its timer to 30 ticks; 200
		// hits grant achievement 20.
		if (victim != game.hero) {
			game.hero.comboCount++;
			game.hero.comboTimer = 30;
			if (game.hero.comboCount >= 200)
				game.achieve(20, true);
		}
		boolean immovable = false;
		// && binds tighter than ||, so state 29 counts as immovable only when state[65] is 1.
		if (victim.state[10] == 14 || victim.state[10] == 13
				|| victim.state[10] == 15 || victim.state[10] == 17
						|| victim.state[10] == 18 || victim.state[10] == 19
								|| victim.state[10] == 33 || victim.state[10] == 34
										|| victim.state[10] == 37 || victim.state[10] == 43
												|| victim.state[10] == 48 || victim.state[10] == 49
														|| victim.state[10] == 50 || victim.state[10] == 51
																|| victim.state[10] == 45
																|| victim.state[10] == 29
																&& victim.state[65] == 1) {
			immovable = true;
			victim.statusTimers[9] = 0;
			victim.statusTimers[11] = 0;
		}
		if (!immovable) {
			victim.chooseDirection(dir, attacker.stats[0], attacker.stats[1]);
			// Turns the direction away from the attacker: v = dir[4] % 4 maps 0 to 2, 1 to 3, 2 to
			// 0 and 3 to 1.
			victim.knockbackDir = (dir[4] % 4) + 2 > 3 ? (byte) ((dir[4] % 4) - 2)
					: (byte) ((dir[4] % 4) + 2);
			victim.setAction(direction, direction, 8);
			victim.state[42] = 0;
		}
		// Caps a single hit at 99999999.
		if (victim.hp[2] > 99999999)
			victim.hp[2] = 99999999;
		if (victim.state[39] == 1)
			victim.state[39] = 2;
		victim.hp[0] -= victim.hp[2];
		// hp[0] is clamped at 0 and the hit action is replayed on the kill.
		if (victim.hp[0] <= 0) {
			victim.hp[0] = 0;
			victim.state[42] = 0;
			victim.setAction(direction, direction, 8);
		}
		// A crit shows the spark set at resIds[0][1] with state[45] 4. A normal hit uses
		// resIds[0][0] and a random spark index.
		if (multiplier > 10) {
			victim.state[43] = (byte) game.screen.frameSets[game.resIds[0][1]][0].length;
			victim.state[45] = 4;
		} else {
			victim.state[43] = (byte) game.screen.frameSets[game.resIds[0][0]][0].length;
			victim.state[45] = 0;
			victim.sparkIndex = (byte) game.random(4);
		}
		// Only for units with state[13] above 1: looks up the name. A state[25] of 2 shows it with
		// an hp bar timer; 3 raises the alert and copies hp into the hero's bonusValues.
		if (victim.state[13] > 1) {
			String name[] = { "" };
			GameScreen2.readPacked(game.screen.dataSet7, victim.dataIndex, 0, 0,
					name, false);
			if (victim.state[25] == 2) {
				game.hero.eliteNameTimer = game.hero.hpBarTicks;
				victim.hpBarTimer = game.hero.hpBarTicks;
				game.hero.eliteName = name[0];
			}
			if (victim.state[25] == 3) {
				victim.hpBarTimer = game.hero.hpBarTicks;
				game.hero.alertOn = true;
				game.hero.bonusValues[0] = victim.hp[1];
				game.hero.bonusValues[1] = victim.hp[0];
				game.hero.subtitleText = name[0];
			}
			game.hero.bonusValues[2] = victim.stats[25];
			game.hero.bonusValues[3] = victim.state[13];
			game.hero.bonusValues[4] = victim.state[24];
		}
	}

	/**
	 * Index 3 is the current animation, or -1 when dead. Index 5 is the frame, 8 the direction, 15
	 * the skill id, 13 the hit id, and 0 and 1 the cached tile.
	 */
	protected byte state[];
	/**
	 * Index 0 and 1 are the pixel position, 2 the travel limit (0 means stationary), 3 the
	 * distance travelled, 4 the damage roll, and 5 the loops left.
	 */
	protected short values[];
	/**
	 * One row of frame ids per animation; the last row is the finishing animation.
	 */
	private short frames[][];
	/**
	 * Bits 0 to 3 are the frame speed, 10 to 15 the movement speed, and 16 to 31 two bytes for
	 * findUnitAt.
	 */
	private int flags;
	private GameContext game;
	private Unit caster;
	/**
	 * Corner offsets in groups of four for the current frame, from loadFrame mode 1.
	 */
	private short hitBoxes[];
	/**
	 * Four values from -128 to 127 from the current frame's data word.
	 */
	protected byte data[];
	private byte frameTick;
	private byte frameDelay;
	/**
	 * Path endpoints for interpolated movement, captured in setup.
	 */
	private int startX, startY, endX, endY;
	/**
	 * Guards the single follow-up spawn of a partner's skill 35 or 36.
	 */
	private boolean done = false;

	public Effect(GameContext game) {
		this.game = game;
		state = new byte[16];
		// A new effect is dead until setup runs, so update and draw ignore it.
		state[3] = -1;
		frameDelay = 1;
		hitBoxes = new short[4];
		data = new byte[4];
		values = new short[6];
	}
}
