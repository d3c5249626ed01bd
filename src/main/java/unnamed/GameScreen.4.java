package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine {
	public int gameMode = 0;
	public boolean paused = false;
	public long startTime = 0L;
	public long lastTime = 0L;
	public GameScreen2 board;
	public static int screenState = 0;
	public byte menuIndex = 0;
	public byte selectedTeam;
	public byte selectedOption;
	public byte difficulty;
	public boolean hasRecord;
	public int keyState;
	public short frameTick;
	public boolean vibrationOn;
	public String message;
	public Random random;
	public boolean loaded;
	public short loadProgress;
	public static int frameCount = 0;
	public static boolean demoMode = false;
	public static boolean gameOver = false;
	public static int currentScreen;
	public String[] texts;
	public int[] textOffsets;
	public String[] menuItems;
	public boolean showMenu;
	public boolean showHelp;
	public boolean showScores;
	public static int[] teamColors;
	public int scrollOffset;
	public byte language;
	public int menuCursor;
	public int viewWidth;
	public int viewHeight;
	public int tickCount;
	public static long lastFrameTime = 0L;
	public static long timeLimit = 3000L;
	public static long pauseStart = 0L;
	public static boolean celebrating = false;
	public static int kickPower;
	public int[] velocity;
	public static int[] playerState;
	public static int[][] carRows;
	public static int[][] aiRows;
	public static int[] scoreBoard;
	public static byte activeSide;
	public static byte activePlayer;
	public static byte activeCar;
	public static boolean frozen;
	public static boolean actionPending;
	public static long elapsedSegment;
	public static boolean isDead;
	public static int cameraShake;
	public static int cameraShakeTime;
	public static int idleTicks;
	public static boolean flipped;
	public static long goalTime;
	public static long kickTime;
	public static byte aggression;
	public static boolean introShown;
	public static boolean midShown;
	public static boolean endShown;
	public static boolean isTackling;
	public static boolean bannerShown;
	public int stepCounter;
	public boolean confirmShown;
	public int hintTimer;
	public static int possessionTime;
	public static int possessionSteps;
	public static int boardDepth;
	public static long roundDuration = 90000L;
	public int missCount;
	public boolean awaitingPass;
	public int cursorX;
	public int cursorY;
	public boolean hasSaveGame;
	public byte delayCounter;
	public byte maxEnergy;
	public static byte facing;
	public boolean isRunning;
	public boolean crashPending;
	public int[] touchPoints;
	public byte attackerSide;
	public byte awayPassTarget;
	public boolean isBoosted;
	public boolean isShielded;
	public int centerX;
	public int[] flags;
	public boolean blocked;
	public int bonusScore;
	public boolean tipShown;
	public boolean hintShown;
	public boolean initialized;
	public int seed;

	public final byte pickBestCell (byte side) {
		int    slots   = getSlotCount (side);
		byte   bestIdx = -1;
		byte   i       = 0;
		// The last slot is never a candidate. Only a strictly lower cost replaces the current
		// best, so ties keep the earlier slot. Returns -1 when no slot qualifies.
		while (i < slots - 1) { // skip kicker slot (slots-1)
			int cost = computeCost (side, i);
			if (getSlotValue (side, i, 9) != 4
					&& cost != -1) {
				bestIdx = i;
				byte j;
				for (j = (byte) (i + 1); j < slots - 1; j ++) {
					int cost2 = computeCost (side, j);
					if (getSlotValue (side, j, 9) != 4
							&& cost2 != -1
							&& cost2 < cost) {
						break;
					}
				}
				i = j;
				continue;
			}
			i ++;
		}
		return bestIdx;
	}

	public final int computeCost (byte side, byte index) {
		int[] slot     = getSlotArray (side, index);
		int[] ball;
		// While a player holds the ball, cost is measured from that holder's slot rather than from
		// the loose-ball state.
		if( playerState[9] == 1 ){
			ball = getSlotArray (activeSide, activePlayer);
		} else{ ball = playerState; }
		// -1 marks a slot that isRange puts within reach of the ball's path. Otherwise the cost is
		// the length of the slot offset rejected against the ball's tail vector.
		if (isWithinRange (headVector (ball), tailVector (ball), headVector (slot))) {
			return -1;
		}
		return vectorLength (reject (subtract (headVector (slot), headVector (ball)), tailVector (ball)));
	}

	public final void setPhase (byte phase1, byte target) {
		if (target == 4) {
			int    effect;
			int    result;
			// The roll is 0..99 from the clock. With stat 15 equal to 5: below 10 gives 1, 10..49
			// gives 2, 50..99 gives 0.
			if ((effect = Math.abs ((int) (System.currentTimeMillis () % 100L))) < 15 - getStat (phase1, 15)) {
				result = 1;
			} else if (effect < getStat (phase1, 15) * 10) {
				result = 2;
			} else {
				result = 0;
			}
			// A shield forces result 2 and is used up by this one roll.
			if (isShielded) {
				isShielded = false;
				result = 2;
			}
			switch (result) {
				// Result 0 without a freeze only boosts the ball and keeps possession as it was;
				// result 1 returns with no change at all.
				case 0:
					if (! frozen) {
						isBoosted = true;
						applySteering ();
						return;
					}
					timeLimit = 5000L;
					break;
				case 1:
					return;
				case 2:
					timeLimit = 5000L;
					break;
				default:
					break;
			}
		}
		isTackling = false;
		// Possession counters reset only when the side changes, not when the ball passes within
		// one side.
		if (activeSide != phase1) {
			possessionTime  = 0;
			possessionSteps = 0;
			if (phase1 == 0) {
				if (target == 4) {
					delayCounter = maxEnergy;
				}
				// Math.abs of nextInt() % 4 keeps the seed in 0..3.
				seed = Math.abs (random.nextInt () % 4);
				clearTargets ();
			}
		}
		activeSide   = phase1;
		activePlayer = target;
		playerState[9] = 1;
		if (phase1 == 1) {
			setActiveCar (activePlayer);
		}
		if (phase1 == 0 && activeCar != findNearest ((byte) 1)) {
			keyHold  = 48;
			lastKeys = 48;
			handleKeyInput ();
		}
		awayPassTarget = -1;
		attackerSide   = -1;
		applySteering ();
	}

	public final boolean isSafe (byte ownSide, int x, int y) {
		if (getSlotArray (ownSide, (byte) 4)[15] == 0) {
			return isNearRightRail (x, y);
		}
		return isNearLeftRail (x, y);
	}

	public final byte tryAttack (byte side) {
		if (! isSafe (side, getBallX (), getBallY ())) {
			return -1;
		}
		int tx; int ty; int tw; int th;
		int radius  = (getStat (side, 3) >> 1)
				+ (intToFixed (getFrameSize ()) >> 1);
		int[] goal = getSlotArray (side, (byte) 4);
		int[] target;
		(target = headVector (playerState))[2] = 0;
		if (getSlotState (side, (byte) 4) == 5
				&& goal[10] >= 1) {
			// The sign of goal[7] decides whether the box lies above the slot y or starts at it.
			// The box always extends tw to the left of the slot x.
			if (goal[7] < 0) {
				// Stat 16 and 17 pack width in the high 16 bits and height in the low 16. For
				// example, 0x0014000A gives tw 20 and th 10.
				tw = getStat (side, 16) >> 16;
				th = getStat (side, 16) & 0xFFFF;
				ty = getSlotY (side, (byte) 4) - th;
			} else {
				tw = getStat (side, 17) >> 16;
				th = getStat (side, 17) & 0xFFFF;
				ty = getSlotY (side, (byte) 4);
			}
			tx = getSlotX (side, (byte) 4) - tw;
			if (isInsideRect (getBallX (), getBallY (), tx, ty, tw, th)) {
				setPhase (side, (byte) 4);
				return 4;
			}
		} else {
			int dist;
			if ((dist = vectorLength (subtract (target, headVector (goal))))
					< radius
					&& playerState[2] < intToFixed (40)) {
				setPhase (side, (byte) 4);
				return 4;
			}
		}
		return -1;
	}

	public final byte tryPass (byte side) {
		int radius = (getStat (side, 3) >> 1)
				+ (intToFixed (getFrameSize ()) >> 1);
		int slots = getSlotCount (side);
		int[] ball;
		(ball = headVector (playerState))[2] = 0;
		// The first slot in index order that is within the radius takes the ball, not the nearest
		// one.
		for (byte i = 0; i <  slots - 1; i ++) {
			int dist;
			if (getSlotValue (side, i, 9) != 4
					&& (dist = vectorLength (
					subtract (ball, headVector (getSlotArray (side, i)))))
					< radius) {
				setPhase (side, i);
				return i;
			}
		}
		return tryAttack (side);
	}

	public final void tryManeuvers () {
		// Side 1 gets the first chance; side 0 is tried only when side 1 took nothing.
		if (tryPass ((byte) 1) != -1) {
			return;
		}
		tryPass ((byte) 0);
	}

	public final void steerStraight () {
		int[]  active = getSlotArray (activeSide, activePlayer);
		if (getSlotState (activeSide, activePlayer) == 5) {
			return;
		}
		// Straight steering places the ball 5 units high, half of stat 3 ahead in the slot's
		// facing.
		int carSpeed = 5;
		int[] aim    = headVector (active);
		if (active[15] == 1)  {
			aim[0] += getStat (activeSide, 3) >> 1;
		} else {
			aim[0] -= getStat (activeSide, 3) >> 1;
		}
		aim[2] = intToFixed (carSpeed);
		playerState[0] = aim[0];
		playerState[1] = aim[1];
		playerState[2] = aim[2];
	}

	public final void updateCarState () {
		boardDepth = 0;
		playerState[6] = getSlotArray (activeSide, activePlayer)[6];
		playerState[7] = getSlotArray (activeSide, activePlayer)[7];
		playerState[8] = 0;
		playerState[3] = 0;
		playerState[4] = 0;
		playerState[5] = 0;
		// Slot 4 uses straight steering. Other holders place the ball ahead along their tail by
		// the margin radius.
		if (activePlayer == 4) {
			steerStraight ();
			return;
		}
		int[] active = getSlotArray (activeSide, activePlayer);
		int   marginRadius = (getStat (activeSide, 3) >> 1) +
				(intToFixed (getFrameSize ()) >> 1);
		int[] target = add (headVector (active), scale (tailVector  (active), marginRadius));
		if (isTypeTwo (computeSlotDirection (activeSide, activePlayer))) {
			target[1] -= intToFixed (getFrameSize ()) >> 1;
		}
		if (activeSide == 0 && stepCounter == 3) {
			if (isRoleOne (computeSlotDirection (activeSide, activePlayer))) {
				target[0] += intToFixed (getFrameSize ()) >> 1;
			}
			if (isRoleTwo (computeSlotDirection (activeSide, activePlayer))) {
				target[0] -= intToFixed (getFrameSize ()) >> 1;
			}
		}
		playerState[0] = target[0];
		playerState[1] = target[1];
		playerState[2] = 0;
	}

	public final void applySteering () {
		if (playerState[9] == 1) {
			updateCarState ();
			return;
		}
		int   drag = 80;
		int[] vel  = midVector (playerState);
		// Horizontal part of the velocity only
		int[] flat = new int[3];
		flat[0] = vel[0];
		flat[1] = vel[1];
		int speed;
		// Drag of 80 is applied only while the integer speed is nonzero and the ball moves along
		// its tail vector. Any other motion stops outright.
		if (fixedToInt (speed = vectorLength (flat)) != 0
				&& dotProduct (flat, tailVector (playerState)) >= 0) {
			int[] dir = normalize (flat);
			dir = scale (dir, -drag);
			vel[0] += dir[0];
			vel[1] += dir[1];
			vel[2] -= boardDepth;
		} else {
			vel[0] = 0;
			vel[1] = 0;
			vel[2] = 0;
		}
		int[] newPos = add (headVector (playerState), vel);
		// sideOffset is half the frame size in pixels, so the ball's edge, not its centre, meets
		// walls.
		int   sideOffset = fixedToInt (intToFixed (getFrameSize ()) >> 1);
		if (fixedToInt (newPos[1]) <= GameScreen2.outerTopY + sideOffset) {
			tailVector (playerState);
			newPos[1] = intToFixed (GameScreen2.outerTopY + sideOffset);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		} else if (fixedToInt (newPos[1]) >= GameScreen2.outerBottomY - sideOffset) {
			newPos[1] = intToFixed (GameScreen2.outerBottomY - sideOffset);
			newPos[2] = 0;
			vel[0]    = 0;
			vel[1]    = 0;
			vel[2]    = 0;
		}
		if (isBoosted && !frozen) {
			int[] tail = tailVector (playerState);
			vel[0] = - vel[0] / 3;
			vel[1] = vel[0] / 3;
			tail[0] = -tail[0];
			newPos[0] = intToFixed (getBallX () + fixedToInt (vel[0]));
			newPos[1] = intToFixed (getBallY () + fixedToInt (vel[1]));
			newPos[2] = 0;
			playerState[6] = tail[0];
		} else if (fixedToInt (newPos[0]) <= GameScreen2.innerLeftX + sideOffset) {
			// The side walls slant. Their x is interpolated over y between the top and bottom
			// ends.
			int wallX = interpolate (GameScreen2.innerLeftX, GameScreen2.outerTopY,
					GameScreen2.outerLeftX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) <= wallX + sideOffset) {
				// While frozen, the ball may pass the wall by up to 20 pixels but is held inside
				// the rail span, starting 10 pixels below the rail top.
				if (frozen) {
					newPos[0] = Math.max (newPos[0], intToFixed (GameScreen2.outerLeftX - 20));
					int rail = GameScreen2.railTopY + sideOffset + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.railBottomY - sideOffset) {
						newPos[1] = intToFixed (GameScreen2.railBottomY - sideOffset);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX + sideOffset);
					newPos[2] = 0;
				}
			}
		} else if (fixedToInt (newPos[0]) >= GameScreen2.outerRightX - sideOffset) {
			int wallX = interpolate (GameScreen2.outerRightX, GameScreen2.outerTopY,
					GameScreen2.innerRightX, GameScreen2.outerBottomY, fixedToInt (newPos[1]));
			if (fixedToInt (newPos[0]) >= wallX - sideOffset) {
				if (frozen) {
					newPos[0] = Math.min (newPos[0], intToFixed (GameScreen2.innerRightX + 20));
					int rail = GameScreen2.railTopY + sideOffset + 10;
					newPos[2] = 0;
					if (fixedToInt (newPos[1]) < rail) {
						newPos[1] = intToFixed (rail);
					} else if (fixedToInt (newPos[1]) > GameScreen2.railBottomY - sideOffset) {
						newPos[1] = intToFixed (GameScreen2.railBottomY - sideOffset);
					}
				} else {
					vel[0]    = 0;
					vel[1]    = 0;
					vel[2]    = 0;
					newPos[0] = intToFixed (wallX - sideOffset);
					newPos[2] = 0;
				}
			}
		}
		// While frozen, velocity is replaced by the tail vector times 7 whatever happened above.
		if (frozen) {
			vel = scale (tailVector (playerState), intToFixed (7));
		}
		playerState[3] = vel[0];
		playerState[4] = vel[1];
		playerState[5] = vel[2];
		playerState[0] = newPos[0];
		playerState[1] = newPos[1];
		playerState[2] = newPos[2];
		if (playerState[2] < 0) {
			playerState[2] = 0;
			// Each landing while moving sets the height velocity from boardDepth times 5 and then
			// lowers boardDepth by 70.
			if (fixedToInt (speed) == 0) {
				playerState[5] = 0;
			} else {
				playerState[5] = fixedMultiply (boardDepth, intToFixed (5));
				boardDepth    -= 70;
			}
		}
		if (fixedToInt (speed) == 0) {
			playerState[2] = 0;
		}
	}

	public final void checkRaceStart () {
		if (playerState[9] == 1 && activePlayer == 4) {
			return;
		}
		// A boost lasts one tick and suppresses the wall check for that tick.
		if (isBoosted) {
			isBoosted = false;
			return;
		}
		int left  = interpolate (GameScreen2.innerLeftX, GameScreen2.outerTopY,
				GameScreen2.outerLeftX, GameScreen2.outerBottomY, getBallY ());
		int right = interpolate (GameScreen2.outerRightX, GameScreen2.outerTopY,
				GameScreen2.innerRightX, GameScreen2.outerBottomY, getBallY ());
		int tolerance = fixedToInt (intToFixed (getFrameSize ())) >> 1;
		if (getBallX () <= left + tolerance) {
			if (isBetween (getBallY (), GameScreen2.railTopY + tolerance, GameScreen2.railBottomY - tolerance)
					&& getBallZ () <= 25) {
				// Which counter a left-wall entry raises swaps when aggression is 1. The right
				// wall mirrors this.
				if (aggression != 1) {
					flipped = false;
					cameraShakeTime++;
				} else {
					flipped = true;
					cameraShake++;
				}
				frozen      = true;
				initialized = true;
				timeLimit   = 5000L;
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				hintTimer   = 2;
				idleTicks   = 0;
				isRunning   = true;
				return;
			}
			return;
		}
		if (getBallX () >= right - tolerance) {
			if (isBetween (getBallY (), GameScreen2.railTopY + tolerance, GameScreen2.railBottomY - tolerance)
					&& getBallZ () <= 25) {
				if (aggression != 1) {
					flipped = true;
					cameraShake++;
				} else {
					flipped = false;
					cameraShakeTime++;
				}
				if (soundEnabled) {
					playMusic (1, (byte) 3);
				}
				hintTimer   = 2;
				frozen      = true;
				initialized = true;
				idleTicks   = 0;
				timeLimit   = 5000L;
				isRunning   = true;
				return;
			}
			return;
		}
	}

	public final byte findNearest (byte playerSide) {
		int     slots      = getSlotCount (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getSlotValue (playerSide, i, 9) != 4
					&& ! isBallHolder (playerSide, i)) {
				int trackLimit;
				// The squared pixel distance avoids a square root. The inner loop stops at the
				// first later free slot that is strictly closer, so ties keep the earlier slot.
				if ((trackLimit = (getSlotX (playerSide, i) - getBallX ())
						* (getSlotX (playerSide, i) - getBallX ())
						+ (getSlotY (playerSide, i) - getBallY ())
						* (getSlotY (playerSide, i) - getBallY ()))
						>= 0) {
					idx = i;
					byte j;
					// Advance to the next free slot that is closer to the ball
					for (j = (byte) (i + 1); j < slots - 1
							&& (getSlotValue (playerSide, j, 9) == 4
							|| isBallHolder (playerSide, j)
							|| trackLimit
							<= (getSlotX (playerSide, j) - getBallX ())
							* (getSlotX (playerSide, j) - getBallX ())
							+ (getSlotY (playerSide, j) - getBallY ())
							* (getSlotY (playerSide, j) - getBallY ())); j ++) {
					}
					i = j;
				}
				continue;
			}
			i ++;
		}
		return idx;
	}

	public final byte findNearestExcluding (byte playerSide) {
		int     slots      = getSlotCount (playerSide);
		byte    idx        = -1;
		byte    i          = 0;
		while (i < slots - 1) {
			if (getSlotValue (playerSide, i, 9) != 4
					&& (playerSide != 1 || activeCar != i)
					&& ! isBallHolder (playerSide, i)) {
				int trackLimit;
				if ((trackLimit = (getSlotX (playerSide, i) - getBallX ())
						* (getSlotX (playerSide, i) - getBallX ())
						+ (getSlotY (playerSide, i) - getBallY ())
						* (getSlotY (playerSide, i) - getBallY ()))
						>= 0) {
					idx = i;
					byte j;
					// Advance to the next free slot that is closer to the ball
					for (j = (byte) (i + 1); j < slots - 1
							&& (getSlotValue (playerSide, j, 9) == 4
							|| (playerSide == 1 && activeCar == j)
							|| isBallHolder (playerSide, j)
							|| trackLimit
							<= (getSlotX (playerSide, j) - getBallX ())
							* (getSlotX (playerSide, j) - getBallX ())
							+ (getSlotY (playerSide, j) - getBallY ())
							* (getSlotY (playerSide, j) - getBallY ())); j ++) {
					}
					i = j;
				}
				continue;
			}
			i ++;
		}
		return idx;
	}

	public final void selectNextCar () {
		byte nextCar = findNearestExcluding ((byte) 1);
		if (nextCar == -1) {
			nextCar = 0;
		}
		setActiveCar (nextCar);
	}

	public final void setActiveCar (byte newCar) {
		if (newCar == -1 || activeCar == newCar) {
			return;
		}
		// The value in column 21 moves with the active car, so at most one car keeps it when
		// flags[0] is 1.
		if (carRows[activeCar][21] != 0
				&& flags[0] == 1) {
			carRows[newCar][21] = carRows[activeCar][21];
			carRows[activeCar][21] = 0;
		}
		// The old car's heading is reset before the switch and the new car's after it.
		setHeading ((byte) 1, activeCar, (byte) 0);
		activeCar = newCar;
		setHeading ((byte) 1, activeCar, (byte) 0);
	}

	public final void planMove (byte side, byte index) {
		int[] active     = getSlotArray (activeSide, activePlayer);
		int[] otherSlot  = getSlotArray (side, index);
		// A side 0 slot closer than 25 pixels to the holder reacts only while its column 12 is 0.
		// When the slot is that close but column 12 is nonzero, nothing happens.
		if (side == 0
				&& vectorLength (subtract (headVector (otherSlot),
						headVector (active)))
						< intToFixed (25)) {
			if (otherSlot[12] == 0) {
				tryIntercept (side, index);
				if (! rollChance (getStat (side, 14)) && ! blocked) {
					// A failed roll marks the slot with -1 and starts a wait taken from stat 9,
					// unless blocked.
					otherSlot[2]  = -1;
					otherSlot[12] = getStat (side, 9);
					return;
				}
				otherSlot[2] = 1;
				return;
			}
		} else {
			executeStep (side, index, activeSide, activePlayer);
		}
	}

	public final boolean hasWinner () {
		// At aggression 3 only a lead for cameraShake ends the match, though isDead is set either
		// way. Before that, any difference ends it.
		if (aggression == 3) {
			isDead    = true;
			timeLimit = 3000L;
			if (cameraShake > cameraShakeTime) {
				return true;
			}
		} else if (cameraShake != cameraShakeTime) {
			isDead    = true;
			timeLimit = 3000L;
			return true;
		}
		return false;
	}

	public final void updateTick () {
		long delta = 0;
		if (isDead || introShown || midShown || bannerShown || endShown) {
			return;
		}
		if (aggression >= 3) {
			updateBoth ();
			updateOpponent (activeSide);
			return;
		}
		// ---- per-turn AI updates for both teams ----
		if (blocked && bonusScore != 10) {
			bonusScore ++;
		}
		tickStatus ((byte) 1);
		tickStatus ((byte) 0);
		if (activeCar != 4) {
			updateUnit ((byte) 1, activeCar);
		} else {
			settlePlayer ((byte) 1);
		}
		if (activeSide == 1) {
			refreshBoard ();
		} else {
			updateAi ();
		}
		runAiTurn ();
		// ---- position/phase post-processing ----
		if (! frozen) {
			updatePlayerAction ((byte) 1);
			updatePlayerAction ((byte) 0);
			checkRaceStart ();
		}
		if (getBallOwner () == 0 && ! frozen) {
			tryManeuvers ();
		}
		applySteering ();
		updateBoth ();
		int action = flags[3];
		// A lead of two or more for cameraShakeTime raises awaitingPass once and places the
		// cursor.
		if (! awaitingPass && cameraShakeTime - cameraShake >= 2
				&& ! confirmShown && action == 0) {
			awaitingPass = true;
			cursorX = GameScreen2.midLineX;
			cursorY = centerX;
		}
		if (actionPending) {
			// At aggression 2 the limit is two thirds of roundDuration. For example, 90000 gives
			// 60000.
			long phaseLimit = aggression == 2
					? roundDuration * 2L / 3L
					: roundDuration;
			// Time is clamped to the limit, aggression steps up once, and the remainder is
			// credited as delta.
			if (elapsedSegment + pauseStart >= phaseLimit) {
				if (aggression == 2) {
					elapsedSegment = roundDuration * 2L / 3L;
				} else {
					elapsedSegment = roundDuration;
				}
				delta = roundDuration - elapsedSegment;
				aggression ++;
				if (aggression == 1) {
					elapsedSegment = 0L;
					introShown  = true;
					isRunning   = true;
					hintShown   = false;
					tipShown    = false;
					clearFlags ();
				}
				if (aggression == 2) {
					if (! hasWinner ()) {
						elapsedSegment = 180000L;
						midShown    = true;
						isRunning   = true;
						hintShown   = false;
						tipShown    = false;
					} else {
						elapsedSegment = 180000L;
					}
					clearFlags ();
				}
				if (aggression == 3) {
					hasWinner ();
					clearFlags ();
				}
			} else {
				elapsedSegment += pauseStart;
				delta = pauseStart;
			}
			addElapsed (delta);
		}
	}

	public final void addElapsed (long delta) {
		// Elapsed time is credited to whichever side is active. Other values credit nothing.
		if (activeSide == 1) {
			goalTime += delta;
			return;
		}
		if (activeSide == 0) {
			kickTime += delta;
		}
	}

	private boolean isNearLeftRail (int x, int y) {
		if (x > GameScreen2.boxRightX3) {
			return false;
		}
		// The y range is narrowed by 10 pixels at each end before the slanted edge is tested.
		if (! isBetween (y, GameScreen2.cornerBottomY2 + 10, GameScreen2.cornerTopY2 - 10)) {
			return false;
		}
		if (x <= interpolate (GameScreen2.cornerLeftX3, GameScreen2.cornerTopY2,
				GameScreen2.boxRightX3, GameScreen2.cornerBottomY2, y)) {
			return true;
		}
		return false;
	}


	private boolean isNearRightRail (int x, int y) {
		if (x < GameScreen2.cornerLeftX2) {
			return false;
		}
		if (! isBetween (y, GameScreen2.cornerBottomY2 + 10, GameScreen2.cornerTopY2 - 10)) {
			return false;
		}
		if (x >= interpolate (GameScreen2.cornerLeftX2, GameScreen2.cornerTopY2,
				GameScreen2.cornerRightX4, GameScreen2.cornerBottomY2, y)) {
			return true;
		}
		return false;
	}

	public final boolean loadGame () {
		try {
			RecordStore store;
			// Opening with create set to true makes an empty store. No records means no save.
			if ((store = RecordStore.openRecordStore ("cruf_game", true))
					.getNumRecords() <= 0) {
				store.closeRecordStore ();
				return false;
			}
			byte[]            data   = new byte[store.getRecordSize (1)];
			ByteArrayInputStream byteIn = new ByteArrayInputStream (data);
			DataInputStream    dataIn  = new DataInputStream (byteIn);
			store.getRecord (1, data, 0);
			// hasSaveGame stays false unless the read reaches its field.
			hasSaveGame = false;
			// Fields must be read in the order, types and count that saveGame writes: int, int,
			// byte, long, int, boolean.
			cameraShakeTime = dataIn.readInt();
			cameraShake  = dataIn.readInt();
			aggression    = dataIn.readByte();
			elapsedSegment = dataIn.readLong();
			stepCounter        = dataIn.readInt();
			hasSaveGame   = dataIn.readBoolean();
			// frameCount trails stepCounter by one after a load.
			frameCount      = stepCounter - 1;
			dataIn.close();
			byteIn.close();
			store.closeRecordStore ();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	public final boolean deleteSave () {
		// Any failure, including a missing store, reports false.
		try { RecordStore.deleteRecordStore ("cruf_game"); } catch (Exception e) { return false; }
		return true;
	}


	public final boolean saveGame () {
		ByteArrayOutputStream byteOut  = new ByteArrayOutputStream ();
		DataOutputStream      dataOut  = new DataOutputStream (byteOut);
		try {
			RecordStore store = RecordStore.openRecordStore ("cruf_game", true);
			dataOut.writeInt     (cameraShakeTime);
			dataOut.writeInt     (cameraShake);
			dataOut.writeByte    (aggression);
			dataOut.writeLong    (elapsedSegment);
			dataOut.writeInt     (stepCounter);
			dataOut.writeBoolean (hasRecord);
			dataOut.flush ();
			byte[] data = byteOut.toByteArray();
			// A new store's first added record gets id 1, the id loadGame reads. Later saves
			// overwrite that same record.
			if (store.getNumRecords() > 0) {
				store.setRecord (1, data, 0, data.length);
			} else {
				store.addRecord (data, 0, data.length);
			}
			byteOut.reset();
			dataOut.close();
			byteOut.close();
			store.closeRecordStore ();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public final void steerOpponent (byte side) {
		if (side == 1) {
			int[] selectedPlayer = carRows[1];
			int[] tail = tailVector(selectedPlayer);
			int[] outerCorner = new int[3];
			outerCorner[0] = intToFixed (GameScreen2.outerRightX);
			outerCorner[1] = intToFixed (GameScreen2.outerTopY);
			normalize(subtract(outerCorner, headVector(selectedPlayer)));
			int[] innerCorner = new int[3];
			innerCorner[0] = intToFixed (GameScreen2.innerRightX);
			innerCorner[1] = intToFixed (GameScreen2.outerBottomY);
			normalize(subtract(innerCorner, headVector(selectedPlayer)));
			// Tail y beyond plus or minus 215 sets a horizontal push and remembers the direction
			// in facing. Past 240 in x, facing 32 or 16 picks the vertical push.
			if(tail[1] > 215){
				velocity[0] = 90;
				velocity[1] = 0;
				facing = 16;
			}
			else if( tail[1] <  -215){
				velocity[0] = 90;
				velocity[1] = 0;
				facing = 32;
			}
			else if( tail[0] >= 240){
				if( facing == 32 ) {
					velocity[1] = 90;
					velocity[0] = 0;
				}
				else {
					velocity[1] = -90;
					velocity[0] = 0;
				}

			}
			// The push is added to the tail and normalized before it becomes car 1's heading.
			int[] velocity2 = normalize(add( velocity , tail ));
			carRows[1][6] = velocity2[0];
			carRows[1][7] = velocity2[1];
			carRows[1][10] = 0;
			applySteering();

		}
	}

	public final void updateOpponent (byte side) {
		if( ! actionPending ) {
			return;
		}
		if(isTackling){
			applySteering();
			tryManeuvers();
			checkRaceStart();
			if (frozen){ return; }
		}
		// A goalkeeper holding the ball ends the run and queues a crash.
		if(isBallHolder((byte) 0, (byte) 4)) {
			isRunning = true;
			crashPending = true;
			return;
		}
		if(isBallHolder((byte) 1, (byte) 4)) {
			isRunning = true;
			crashPending = true;
			return; 
		}
		// A ball at rest during a tackle hands the turn to the other side.
		if(playerState[3] == 0 && playerState[4] == 0 && playerState[5] == 0 && isTackling){
			isRunning = true;
			crashPending = true;
			activeSide = (side == 1 ? (byte) 0 : (byte) 1);
			return;
		}
		if(side == 1){
			if( ! isTackling)
			steerOpponent((byte) 1);
			tickRound();
			return;
		}
		// timeLimit counts down by the frame time. Only after it goes negative does the AI kick,
		// once per tackle.
		if (timeLimit < 0L) {
			if(! isTackling){
				int trajectoryY =  fixedToInt (intToFixed (getFrameSize ())) >> 1;
				int centerCheck	 = Math.abs (random.nextInt () % 2);
				aiRows[1][8] = 0;
				// A coin flip aims at the top or bottom end of the left wall's rail span.
				if(centerCheck == 0){
					int trajectoryX = interpolate (GameScreen2.innerLeftX, GameScreen2.outerTopY,
							GameScreen2.outerLeftX, GameScreen2.outerBottomY, GameScreen2.railTopY + trajectoryY);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (trajectoryX);
					aimPoint[1] = intToFixed (GameScreen2.railTopY + trajectoryY);
					int[] heading = normalize(subtract(aimPoint, headVector(aiRows[1])));
					aiRows[1][6] = heading[0];
					aiRows[1][7] = heading[1];
				}
				else{
					int trajectoryX = interpolate (GameScreen2.innerLeftX, GameScreen2.outerTopY,
							GameScreen2.outerLeftX, GameScreen2.outerBottomY, GameScreen2.railBottomY - trajectoryY);
					int[] aimPoint = new int[3];
					aimPoint[0] = intToFixed (trajectoryX);
					aimPoint[1] = intToFixed (GameScreen2.railBottomY - trajectoryY);
					int[] heading = normalize(subtract(aimPoint, headVector(aiRows[1])));
					aiRows[1][6] = heading[0];
					aiRows[1][7] = heading[1];
				}
				startKick((byte) 0 , (byte) 1 );
				missCount  ++;
				isTackling = true;
			}
		} else {
			timeLimit = timeLimit - pauseStart;
		}
		settlePlayer((byte) 1);
	}

}
