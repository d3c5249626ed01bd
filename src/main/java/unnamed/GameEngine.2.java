package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameEngine extends GameBase {

	public int turnCounter = 0;
	public boolean paused2 = false;
	public long startTime2 = 0L;
	public long elapsedTime = 0L;
	public GameScreen2 view;
	public static Image[] images2 = new Image[3];
	public static int frameCounter = 0;
	public byte difficulty2 = 0;
	public Random random;
	public boolean finished;
	public short timer;
	public byte direction;
	public boolean flipped2;
	public boolean dirty2;
	public boolean flagged;
	public byte languageIndex;
	public static int bonusLevel = 0;
	public static int frameCount = 0;
	public static int extraTime = 0;
	public static boolean demoMode = false;
	public static boolean gameOver = false;
	public static int currentIndex;

	public int[] positions;
	public boolean attacking;
	public boolean defending;
	public boolean allowSave;
	public boolean nameSaved;
	public boolean powerup6Used;
	public static int[] scoreTable;
	public int lastSelection;
	public byte difficulty;
	public int damage;
	public int armor;
	public int cameraX;
	public int cameraY;
	public static long startTime = 0L;
	public static long timeLimit = 3000L;
	public int[] velocity;

	public static int[] columnWidths;
	public static int[] playerData;
	public static int[] playerState;

	public static int[][] carRows;
	public static int[][] aiRows;
	public static int[] enemyY;

	public static byte activeSide;
	public static byte activePlayer;
	public static byte activeCar;
	public static boolean frozen;
	public static boolean actionPending;
	public static byte bonus;
	public static byte aggression;
	public int stepCounter;
	public long kickStamp;
	public static boolean skipAnim;

	public byte attackerSide;
	public byte awayPassTarget;
	public int columnCount;
	public int centerX;

	public int[] flags;
	public int[] awayHistory;
	public boolean blocked;
	public byte controllingSide;
	public int[] passCandidates;
	public int[] enemyTarget;

	public int bonusScore;
	public byte available;
	public boolean enemyPending;
	public boolean isThrowIn;
	public int coinCount;

	public final void updateUnit(byte side, byte slot) {
		try {
			int[] car = getSlotArray(side, slot);
			// With playerState[9] at 0, a state-4 unit whose counter car[11] ran out falls to
			// state 2 at rest. This runs before the zone check below can act on it.
			if (playerState[9] == 0 && car[11] <= 0 && car[9] == 4) {
				car[9] = 2;
				car[3] = 0;
				car[4] = 0;
				car[10] = 0;
			}
			if (car[12] != 0)
				car[12]--;

			// Inside an active opposing zone, units not in states 2, 4, 7 or 8 take the other
			// side's pass state. A unit holding the ball also clears playerState[9].
			if (isInZone(side, slot) && car[9] != 4 && car[9] != 2 && car[9] != 7 && car[9] != 8) {
				setPassState(side, slot, side == 1 ? (byte) 0 : (byte) 1);
				if (isBallHolder(side, slot))
					playerState[9] = 0;
			} else {
				// Side 1 keeps its action status in flags and side 0 in awayHistory. car[21] is
				// cleared once that side has no action running.
				int[] status = side == 1 ? flags : awayHistory;
				if (status[0] == 0)
					car[21] = 0;

				if (car[9] != 1 && car[9] != 6 && car[9] != 7 && car[9] != 8)
					if (car[9] == 4) {
						if (car[11] != 0) {
							car[11]--;
							if (side == 0 && stepCounter == 1)
								car[10] = 5;
							if (side == 0 && stepCounter == 2)
								car[10] = 1;
							if (side == 0 && stepCounter == 3)
								car[10] = 1;
						} else {
							car[9] = 2;
							car[3] = 0;
							car[4] = 0;
							car[10] = 0;
						}
					} else if (fixedToInt(car[3]) == 0 && fixedToInt(car[4]) == 0) {
						car[9] = 2;
						car[10] = 0;
					} else {
						if (car[9] == 2) {
							car[9] = 0;
							car[10] = 0;
						}
						if (car[9] == 3)
							if (car[11] == 0) {
								car[9] = 0;
								car[10] = 0;
								// Leaving state 3 reloads the car[12] cooldown from stat 9. It
								// counts down by one per call above.
								car[12] = getStat(side, 9);
							} else {
								car[11]--;
							}
						// The position is written only after the state changes above.
						int[] step = applyStep(side, slot, getStepVector(side, slot));
						car[0] = step[0];
						car[1] = step[1];
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0..3 pick the four frames of this group and 4 always gives 20. 7 and 8 reuse the state-2
	 * frame, and the rest give 0. The four getters below share this layout.
	 */
	public final byte getWalkFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 2;
			break;
		case 1:
			frame = 1;
			break;
		case 2:
			frame = 0;
			break;
		case 3:
			frame = 3;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 0;
			break;
		case 8:
			frame = 0;
		}

		return (byte) frame;
	}

	public final byte getAttackFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 6;
			break;
		case 1:
			frame = 5;
			break;
		case 2:
			frame = 4;
			break;
		case 3:
			frame = 7;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 4;
			break;
		case 8:
			frame = 4;
		}

		return (byte) frame;
	}

	public final byte getGuardFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 14;
			break;
		case 1:
			frame = 13;
			break;
		case 2:
			frame = 12;
			break;
		case 3:
			frame = 15;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 12;
			break;
		case 8:
			frame = 12;
		}

		return (byte) frame;
	}

	public final byte getHurtFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 10;
			break;
		case 1:
			frame = 9;
			break;
		case 2:
			frame = 8;
			break;
		case 3:
			frame = 11;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 8;
			break;
		case 8:
			frame = 8;
		}

		return (byte) frame;
	}

	public final byte getDeadFrame(byte state) {
		int frame = 0;
		switch (state) {
		case 0:
			frame = 18;
			break;
		case 1:
			frame = 17;
			break;
		case 2:
			frame = 16;
			break;
		case 3:
			frame = 19;
			break;
		case 4:
			frame = 20;
			break;
		case 5:
			break;
		case 6:
		default:
			break;
		case 7:
			frame = 16;
			break;
		case 8:
			frame = 16;
		}

		return (byte) frame;
	}

	/**
	 * Slot 4 has its own animation ids, and unmapped states return -1.
	 */
	public final byte pickIdleAnim(byte side) {
		byte state = getSlotState(side, (byte) 4);
		byte dir = computeSlotDirection(side, (byte) 4);

		if (state == 2)
			if (isBallHolder(side, (byte) 4))
				dir = 22;
			else
				dir = 21;
		else if (state == 1) {
			if (isTypeOne(dir))
				dir = 27;
			else if (isTypeTwo(dir))
				dir = 28;
			else
				dir = 29;
		} else if (state == 0) {
			if (isBallHolder(side, (byte) 4))
				dir = 25;
			else
				dir = 24;
		} else if (state == 5 || state == 4) {
			if (getSlotArray(side, (byte) 4)[7] == 181)
				dir = 31;
			else
				dir = 30;
		} else {
			dir = -1;
		}

		return dir;
	}

	public final void advanceAnim(byte side, byte slot, byte anim, byte state, byte dir) {
		int order = getSideOrder(side, slot);
		if (order == 1)
			order = 0;
		else if (order == 1)
			order = 0;
		// car[20] is a delay counter, and the frame advances only when it is already 0. The reload
		// of 1 advances every 2nd call. With bonusScore 10, units of the non-controlling side
		// reload to 6 and advance every 7th call.
		if (getSlotArray(side, slot)[20] != 0) {
			getSlotArray(side, slot)[20] = getSlotArray(side, slot)[20] - 1;
		} else {
			getSlotArray(side, slot)[20] = 1;
			if (slot != 4 && controllingSide >> 4 != side && blocked) {
				getSlotArray(side, slot)[20] = 1 + (bonusScore >> 1);
			}

			if (aggression >= 3 && slot == 4 && side == 0) {
				setSlotTarget(side, slot, 0);
			} else {
				int frame = getSlotTarget(side, slot);
				// Past the last index of frameBytes[order][anim], the frame wraps to 0.
				frame = frame >= frameBytes[order][anim].length - 1 ? 0 : frame + 1;
				int[] unit;
				// On frame 1 of state 5, the unit is pushed by stat 18's packed offsets. y is
				// always added, and the x sign follows the heading in unit[6].
				if (state == 5 && frame == 1 && (unit = getSlotArray(side, slot))[7] > 0) {
					int offset = getStat(side, 18);
					// high half is the x step, low half the y step
					int stepX = offset >> 16;
					int stepY = getStat(side, 18) & 0xffff;
					unit[1] += intToFixed(stepY);
					if (unit[6] > 0) {
						unit[0] += intToFixed(stepX);
					} else {
						unit[0] -= intToFixed(stepX);
					}
				}

				if (state == 3 && isBallHolder(side, slot)) {
					frame = 0;
					setSlotState(side, slot, 0);
					getSlotArray(side, slot)[12] = getStat(side, 9);
				} else if (state != 4 && state != 3 && state != 5 || frame != 0) {
					// When state 7 ends it becomes state 8, and the unit snaps 3 units beside the
					// ball on the sign of playerState[6]/[7]. A zero component leaves that axis
					// unchanged.
					if (state == 7 && frame == 0) {
						unit = getSlotArray(side, slot);
						setSlotState(side, slot, 8);
						if (playerState[6] > 0) {
							unit[0] = intToFixed((getBallX() + 3));
						} else if (playerState[6] < 0) {
							unit[0] = intToFixed((getBallX() - 3));
						}

						if (playerState[7] > 0) {
							unit[1] = intToFixed((getBallY() + 3));
						} else if (playerState[7] < 0) {
							unit[1] = intToFixed((getBallY() - 3));
						}
					} else if (state != 0 && state != 5 && frame == 0) {
						setSlotState(side, slot, 2);
						getSlotArray(side, slot)[3] = 0;
						getSlotArray(side, slot)[4] = 0;
						getSlotArray(side, slot)[5] = 0;
					}
				} else {
					frame = frameBytes[order][anim].length - 1;
					if (slot == 4) {
						skipAnim = true;
					}
				}

				setSlotTarget(side, slot, frame);
			}
		}
	}

	public final void updateAnim(byte side, byte slot) {
		if (!isSpecialBlocked(side, slot)) {
			byte state = getSlotState(side, slot);
			byte dir = computeSlotDirection(side, slot);
			switch (dir) {
			case 1:
				getSlotArray(side, slot)[13] = getWalkFrame(state);
				break;
			case 2:
				getSlotArray(side, slot)[13] = getWalkFrame(state);
				break;
			case 16:
				getSlotArray(side, slot)[13] = getAttackFrame(state);
				break;
			case 17:
				getSlotArray(side, slot)[13] = getHurtFrame(state);
				break;
			case 18:
				getSlotArray(side, slot)[13] = getHurtFrame(state);
				break;
			case 32:
				getSlotArray(side, slot)[13] = getGuardFrame(state);
				break;
			case 33:
				getSlotArray(side, slot)[13] = getDeadFrame(state);
				break;
			case 34:
				getSlotArray(side, slot)[13] = getDeadFrame(state);
			}

			advanceAnim(side, slot, (byte) getSlotValue(side, slot, 13), state, dir);
		}
	}

	public final void updateDefaultAnim(byte side) {
		getSlotArray(side, (byte) 4)[13] = pickIdleAnim(side);
		byte state = getSlotState(side, (byte) 4);
		byte dir = computeSlotDirection((byte) 1, (byte) 4);
		advanceAnim(side, (byte) 4, (byte) getSlotValue(side, (byte) 4, 13), state, dir);
	}

	public final void updateAllAnims(byte side) {
		int count = getSlotCount(side);

		int slot;
		// Slots 0..count-2 go through updateAnim; slot 4 is always animated afterwards by
		// updateDefaultAnim.
		for (slot = 0; slot < count - 1; ++slot) {
			updateAnim(side, (byte) slot);
		}

		updateDefaultAnim(side);
	}

	public final void updateBoth() {
		if (!frozen) {
			updateAllAnims((byte) 1);
			updateAllAnims((byte) 0);
		}
	}

	public final boolean findNearbyTarget(byte side, byte slot, byte excludeSide, int distance) {
		int[] state = getSlotArray(side, slot);
		int numSlots = getSlotCount(side);

		// Only this side's units are scanned, and excludeSide equal to side skips the unit itself.
		// The first unit inside a square box of the given distance wins.
		for (int i = 0; i < numSlots; i++) {
			int[] otherState = getSlotArray(side, (byte) i);

			if (excludeSide != side || i != slot) {
				int deltaX = Math.abs(otherState[0] - state[0]);
				int deltaY = Math.abs(otherState[1] - state[1]);

				if (deltaX <= distance && deltaY <= distance) {
					int[] heading = headVector(state);
					int[] otherHeading = headVector(otherState);
					int[] diff = subtract(heading, otherHeading);
					int[] tail = tailVector(state);
					int[] normTail = normalizedCopy(tail);
					velocity = reject(diff, normTail);

					int velLen = vectorLength(velocity);
					// A rejection of zero length is replaced by its cross product with
					// columnWidths, so the push never vanishes.
					if (fixedToInt(velLen) == 0) {
						velocity = cross(velocity, columnWidths);
					}

					return true;
				}
			}
		}

		return false;
	}

	public final void tryMoveTowards(byte side, byte slot, int maxDistance) {
		resetCounters();
		// Search radius is 30 whole units plus maxDistance, which is already fixed-point.
		int distance = intToFixed(30) + maxDistance;

		if (!findNearbyTarget(side, slot, (byte) 1, distance)) {
			if (!findNearbyTarget(side, slot, (byte) 0, distance)) {
				return;
			}
		}
	}

	public final void applyForce(byte side, byte slot, int[] force) {
		int[] state = getSlotArray(side, slot);
		updateMoveVector(state, force);
	}

	public final void moveToward(byte side, byte slot, byte targetSide, byte targetSlot) {
		int[] state = getSlotArray(side, slot);
		int[] targetState = getSlotArray(targetSide, targetSlot);
		int speed = getStat(side, 7);
		updateMoveWithSpeed(state, targetState, speed);
	}

	public final void backupState(byte side, byte slot) {
		int[] state = getSlotArray(side, slot);
		// Only the first 9 ball fields are copied. Entries 2 and 5 are zeroed on the copy, and
		// playerState is not touched.
		System.arraycopy(playerState, 0, playerData, 0, 9);
		int speed = getStat(side, 7);
		playerData[2] = 0;
		playerData[5] = 0;
		updateMoveWithSpeed(state, playerData, speed);
	}

	public final int[] computePath(byte side, byte slot, int[] target, int speed) {
		int[] state = getSlotArray(side, slot);
		int speed1 = getStat(side, 0);
		int speed2 = getStat(side, 2);

		// In action 2 (car[21]), both speeds are forced to 14 units, overriding the caller's
		// speed.
		if (state[21] == 2) {
			speed = intToFixed(14);
			speed1 = intToFixed(14);
		}

		return stepPosition(state, target, speed1, speed, speed2);
	}

	public final int[] computeRoute(byte side, byte slot, int[] waypoint) {
		int[] state = getSlotArray(side, slot);
		int posVelocity = getStat(side, 1);
		int negVelocity = getStat(side, 0);
		int delta = getStat(side, 2);

		if (state[21] == 2) {
			posVelocity = intToFixed(14);
			negVelocity = intToFixed(14);
		}

		return stepPosition(state, waypoint, negVelocity, posVelocity, delta);
	}

	public final void setHeading(byte side, byte slot, byte direction) {
		int[] state = null;

		// Slot 4 moves only vertically, by 4 units clamped to stat 1, and not while in state 5.
		// Key state is cleared either way.
		if (slot == 4) {
			state = getSlotArray(side, slot);
			if (state[9] != 5) {
				int maxSpeed = getStat(side, 1);
				int[] direction2 = new int[3];

				if (isTypeOne(direction)) {
					direction2[1] = intToFixed(-4);
				} else if (isTypeTwo(direction)) {
					direction2[1] = intToFixed(4);
				}
				int[] clamped = clampLength(direction2, maxSpeed);
				state[3] = clamped[0];
				state[4] = clamped[1];
			}

			lastKeys = 0;
			keyHold = 0;
		} else {
			int[] heading = midVector(getSlotArray(side, slot));
			int[] direction2 = new int[3];

			if (isTypeOne(direction)) {
				direction2[1] = -128;
			} else if (isTypeTwo(direction)) {
				direction2[1] = 128;
			}

			if (isRoleTwo(direction)) {
				direction2[0] = -128;
			} else if (isRoleOne(direction)) {
				direction2[0] = 128;
			}

			// Direction 0 steers back against the unit's current mid vector.
			if (direction == 0) {
				direction2[0] = -heading[0];
				direction2[1] = -heading[1];
			}

			computeRoute(side, slot, direction2);
		}
	}

	public final void setPosition(byte side, byte slot, int[] position) {
		int[] state = getSlotArray(side, slot);
		int speed = getStat(side, 1);
		int[] clamped = clampLength(position, speed);
		state[3] = clamped[0];
		state[4] = clamped[1];

		// The heading is updated only for non-keeper units that actually move. A direction change
		// restarts the walk frame in car[10].
		if (slot != 4 && fixedToInt(vectorLength(clamped)) != 0) {
			byte oldDirection = computeDirection(state);
			int[] unit = normalize(clamped);
			state[6] = unit[0];
			state[7] = unit[1];
			if (oldDirection != computeDirection(state)) {
				state[10] = 0;
			}
		}

	}

	public final void performMove(byte side, byte slot, int[] position) {
		tryMoveTowards(side, slot, 0);
		if (fixedToInt(vectorLength(velocity)) == 0) {
			applyForce(side, slot, position);
		}
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void executeStep(byte side, byte slot, byte targetSide, byte targetSlot) {
		moveToward(side, slot, targetSide, targetSlot);
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void executeMove(byte side, byte slot, int speed) {
		backupState(side, slot);
		computePath(side, slot, velocity, speed);
		updateUnit(side, slot);
	}

	public final void executeAction(byte side, byte slot) {
		backupState(side, slot);
		computeRoute(side, slot, velocity);
		updateUnit(side, slot);
	}

	public final void resetCooldowns() {
		for (byte counter = 0; counter < carRows.length; counter++) {
			carRows[counter][20] = 1;
			aiRows[counter][20] = 1;
		}

	}

	public final void startAction(byte side, byte slot, byte action) {
		if (blocked) {
			return;
		}
		int[] car = getSlotArray(side, slot);
		if (!canAct(side, slot)) {
			return;
		}
		if (action == 1) {
			// Action 1 is refused while this unit or side 0's slot 4 holds the ball.
			if (isBallHolder(side, slot) || isBallHolder((byte) 0, (byte) 4)) {
				return;
			}
		}
		int[] array = (side == 1) ? flags : awayHistory;
		// Status layout: [0] active, [1] action, [2] remaining ticks (50), [3] cooldown.
		array[0] = 1;
		array[1] = action;
		array[2] = 50;
		car[21] = action;
		if (action == 4) {
			blocked = true;
			// The side goes in the high nibble and the slot in the low nibble. Side 1, slot 3
			// gives 0x13; readers recover the side with >> 4.
			controllingSide = (byte) ((side << 4) | slot);
			bonusScore = 0;
		} else if (action == 1) {
			car[9] = 7;
			car[10] = 0;
			car[3] = 0;
			car[4] = 0;
			resetStatus(side);
		} else if (action == 3) {
			// x in the high half, y in the low half
			int val = (fixedToInt(car[0]) << 16)
					| (fixedToInt(car[1]) + 30);
			int[] array2 = (side == 1) ? passCandidates : enemyTarget;
			array2[0] = val;
			array2[1] = 0;
			array2[2] = 1;
		}
		if (side == 0) {
			enemyPending = true;
			kickStamp = System.currentTimeMillis();
			// The clock picks an index into ballEventTexts; abs after % keeps it in range.
			coinCount = Math.abs((int) kickStamp
					% GameScreen2.ballEventTexts.length);
			// Side 0 spends one of available and side 1 one of columnCount.
			available = (byte) (available - 1);
		} else {
			isThrowIn = true;
			kickStamp = System.currentTimeMillis();
			columnCount--;
		}
	}

	public final byte getAiMode() {
		return (byte) (stepCounter == 1 ? 1
				: (stepCounter == 2 ? 2 : (stepCounter == 3 ? 3 : (stepCounter == 4 ? 4 : 0))));
	}

	public final void maybeStartAction(byte slot) {
		if (rollChance(10)) {
			startAction((byte) 0, slot, getAiMode());
			return;
		}
		awayHistory[3] = 300;
	}

	/**
	 * Refused for slot 4, when aggression is above 2, for side 0 with none available, when
	 * blocked, and while the side has an action or cooldown running.
	 */
	public final boolean canAct(byte side, byte slot) {
		if (side == 0 && available <= 0)
			return false;
		if (slot == 4 || aggression > 2)
			return false;
		if (isSpecialBlocked(side, slot))
			return false;
		int active = (side == 1) ? ((flags[0] == 1) ? 1 : 0)
				: ((awayHistory[0] == 1) ? 1 : 0);
		int cooldown = (side == 1) ? flags[3] : awayHistory[3];
		return (active == 0 && cooldown == 0);
	}

	public final boolean isSpecialBlocked(byte side, byte slot) {
		if (!blocked)
			return false;
		// Only the non-controlling side is frozen, and only once bonusScore is exactly 10.
		if (controllingSide >> 4 != side && bonusScore == 10) {
			return true;
		}
		return false;
	}

	public final boolean isInZone(byte side, byte slot) {
		int[] attackData = (side == 1) ? enemyTarget : passCandidates;
		int[] statusArray = (side == 1) ? awayHistory : flags;
		boolean specialActive = (statusArray[0] == 1 && statusArray[1] == 3);
		if (!specialActive)
			return false;
		// The zone counts only on the last frame of animation frameBytes[3][0].
		if (attackData[1] == frameBytes[3][0].length - 1) {
			// 130 x 60 area around the packed x/y of the zone
			int left = (attackData[0] >> 16) - 65;
			int top = (attackData[0] & 0xffff) - 30;
			if (isInRect(getSlotX(side, slot), getSlotY(side, slot), left, top, 130, 60)) {
				return true;
			}
		}
		return false;
	}

	public final void tickStatus(byte side) {
		int[] statusArray = (side == 1) ? flags : awayHistory;
		// Cooldown drops only while columnCount is positive, by 2 when activeSide is 1. It is
		// clamped at 0.
		if (statusArray[3] != 0) {
			if (columnCount > 0) {
				if (activeSide == 1) {
					statusArray[3] -= 2;
				} else {
					statusArray[3]--;
				}
			}
			if (statusArray[3] < 0) {
				statusArray[3] = 0;
			}
		}
		// Action 1 never times out here; it ends elsewhere.
		if (statusArray[0] == 1 && statusArray[1] != 1) {
			if (statusArray[2] != 0) {
				// Action 4's duration counts only while bonusScore is 10.
				if (statusArray[1] != 4 || bonusScore == 10) {
					statusArray[2]--;
				}
				return;
			}
			if (statusArray[1] == 4) {
				blocked = false;
				controllingSide = -1;
			}
			if (statusArray[1] != 3) {
				resetStatus(side);
				return;
			}
			int[] specialStatus = (side == 1) ? passCandidates : enemyTarget;
			// Action 3 survives one extra tick through entry [2], then ends once entry [1] is 0.
			if (specialStatus[2] == 1) {
				specialStatus[2] = 0;
			} else if (specialStatus[1] == 0) {
				resetStatus(side);
			}
		}
	}

	public final void resetStatus(byte side) {
		int[] array = (side == 1) ? flags : awayHistory;
		array[0] = 0;
		array[1] = 0;
		array[2] = 0;
		// This sets a cooldown of 300, unlike clearStatus. Both reload every car[20] delay.
		array[3] = 300;
		resetCooldowns();
	}

	public final void clearStatus(byte side) {
		int[] array = (side == 1) ? flags : awayHistory;
		array[0] = 0;
		array[1] = 0;
		array[2] = 0;
		array[3] = 0;
		resetCooldowns();
	}

	public final boolean rollChance(int percent) {
		// The argument works in tenths, not percent: threshold is 10 - percent, and 10 or more
		// returns true with no draw. For percent 7 the threshold is 3, so it is true once three of
		// up to ten coin flips come up odd.
		int threshold = 10 - percent;
		if (threshold <= 0) {
			return true;
		}
		int hits = 0;
		// A new generator is seeded from the clock on every call, so calls within the same
		// millisecond flip the same sequence.
		Random rng = new Random(System.currentTimeMillis());
		for (int i = 0; i < 10; i++) {
			if (Math.abs(rng.nextInt() % 2) == 1) {
				hits++;
			}
			if (hits == threshold) {
				return true;
			}
		}
		return false;
	}

	public final void steerToward(byte side, byte slot) {
		int[] unit = getSlotArray(side, slot);
		// The target y lies 12 units inside whichever limit is on the unit's side of centerX. The
		// target x depends on the keeper's entry 15.
		int targetY = getSlotY(side, slot) > centerX ? (GameScreen2.bottomLimitY - 12)
				: (GameScreen2.topLimitY + 12);
		int targetX = getSlotArray(side, (byte) 4)[15] == 1 ? GameScreen2.cornerRightX3 : GameScreen2.boxRightX2;
		int dx = targetX - getSlotX(side, slot);
		dx = intToFixed(dx);
		int dy = targetY - getSlotY(side, slot);
		dy = intToFixed(dy);
		int length = fixedSqrt(fixedMultiply(dx, dx) + fixedMultiply(dy, dy));
		unit[6] = fixedDivide(dx, length);
		unit[7] = fixedDivide(dy, length);

	}

	public final void updateAi() {
		if (!actionPending)
			return;
		if (frozen)
			return;
		if (blocked && controllingSide >> 4 != 0)
			return;
		
		// Only stepCounter values 1..4 act; any other value does nothing.
		if(stepCounter == 1 ||stepCounter == 3)
			playTurn();
		else if(stepCounter == 4 ||stepCounter == 2)
			playMove();
		
	}

	public final boolean isOutOfRange(byte side, byte slot) {
		int[] keeper = getSlotArray(side, (byte) 4);
		// Keeper entry 15 equal to 1 reverses which x direction counts as out.
		if (keeper[15] == 1) {
			if (getSlotX(side, slot) > GameScreen2.cornerLeftX1)
				return true;
		} else {
			if (getSlotX(side, slot) < GameScreen2.boxLeftX1)
				return true;
		}
		return false;
	}

	public final boolean isCloser(byte side, byte slot, byte otherSlot) {
		int[] keeper = getSlotArray(side, (byte) 4);
		if (keeper[15] == 1) {
			if (getSlotX(side, slot) > getSlotX(side, otherSlot))
				return true;
		} else {
			if (getSlotX(side, slot) < getSlotX(side, otherSlot))
				return true;
		}
		return false;
	}

	public final void steerAway(byte side, byte slot, byte targetSlot) {
		int[] unit = getSlotArray(side, slot);
		int dx = getSlotX(side, targetSlot) - getSlotX(side, slot);
		dx = intToFixed(dx);
		int dy = getSlotY(side, targetSlot) - getSlotY(side, slot);
		dy = intToFixed(dy);
		int length = fixedSqrt(fixedMultiply(dx, dx) + fixedMultiply(dy, dy));
		unit[6] = fixedDivide(dx, length);
		unit[7] = fixedDivide(dy, length);

	}

	public final void steerToSavedTarget(byte side, byte slot) {
		int[] unit = getSlotArray(side, slot);
		int[] target = new int[3];
		// Entries 18/19 are used when the other side is active, and 16/17 otherwise.
		if (activeSide != side) {
			target[0] = unit[18];
			target[1] = unit[19];
		} else {
			target[0] = unit[16];
			target[1] = unit[17];
		}
		performMove(side, slot, target);
	}

	public final void tryApproach(byte side, byte slot, int range) {

		// Side 0 may start an AI action before moving. A closed slot is sent to its default spot
		// instead.
		if (side == 0 && canPlay(slot))
			maybeStartAction(slot);
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerToward(side, slot);
		startKick(side, slot);
	}

	public final void tryAction(byte side, byte slot, int range) {
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerAway(side, slot, activePlayer);
	}

	public final void tryCommand(byte side, byte slot, byte target, int range) {
		if (!isSlotOpen(side, slot, range)) {
			placeAtDefault(side, slot, range);
			return;
		}
		steerAway(side, slot, target);
		if (side == 1) {
			attackerSide = target;
		} else {
			awayPassTarget = target;
		}
		startShot(side, slot);
	}

}
