package unnamed;
import java.util.Random;

/**
 * Match logic: key handling, round setup, AI positioning and passing.
 */
public final class GameScreen extends GameEngine {
	public int turnCounter = 0;
	public boolean paused2 = false;
	public boolean exitRequested = false;
	public long startTime2 = 0L;
	public long elapsedTime = 0L;
	public GameScreen2 view;
	public static int frameCounter = 0;
	public byte cupCount;
	public byte phase;
	public byte cursorDir;
	public byte period;
	public boolean confirmPending;
	public int cupScore;
	public short pendingCount;
	public boolean advance;
	public String statusText;
	public Random random;
	public boolean finished;
	public short timer;
	public byte direction;
	public boolean flipped2;
	public boolean dirty2;
	public static int bonusLevel = 0;
	public static int frameCount = 0;
	public static int roundCounter = 0;
	public static boolean demoMode = false;
	/** High-score names. */
	public String[] labels;
	/** High-score values, parallel to {@link #labels}. */
	public int[] positions;
	/** Result strings per cup stage. */
	public String[] cupNames;
	public static int[] stageTable;
	public byte difficulty;
	public int damage;
	/** Shared timestamp used for round pauses. */
	public static long startTime = 0L;
	/** Duration in ms of the current round pause. */
	public static long timeLimit = 3000L;
	public static long pauseStart = 0L;
	public static boolean hintShown = false;
	public byte currentStage;
	public static int comboCount;
	public static int focusIndex;
	public int[] velocity;
	public static int[] columnWidths;
	public static int[] playerData;
	public static int[] playerState;
	public static int[][] carRows;
	public static int[][] aiRows;
	public static byte activeSide;
	public static byte activePlayer;
	public static byte activeCar;
	public static boolean frozen;
	public static boolean actionPending;
	public static long elapsedSegment;
	public static boolean isDead;
	public static int cameraShake;
	public static int cameraShakeTime;
	public static byte bonus;
	public static int idleTicks;
	public static boolean flipped;
	public static boolean dirty = false;
	public static byte aggression;
	public static boolean introShown;
	public static boolean midShown;
	public static boolean endShown;
	public static boolean isTackling;
	public static boolean bannerShown;
	public boolean hasSaved;
	public boolean confirmShown;
	public static int boardWidth;
	public static int awayCooldown;
	public static int[] boardCells;
	public int hitCount;
	public int missCount;
	public boolean awaitingPass;
	public static byte facing;
	public static boolean skipAnim;
	public boolean isRunning;
	public boolean crashPending;
	public boolean isHidden;
	public boolean endingNow;
	public long lastInputTime;
	public int displayScore;
	public boolean collectingDigits;
	public int combo;
	public byte multiplier;
	/** Packed cell coordinates: x in the high 16 bits, y in the low 16 bits. */
	public int[] boxCoords;
	public int[][] gridCells;
	public int[] buffer;
	public int[] rowCounts;
	public byte sortCount;
	public int lastKeyX;
	public int ballState;
	public byte attackerSide;
	public int[] homeSpot;
	public int[] awaySpot;

	/** Minimum distance to a team-mate for a pass to be considered. */
	public static final int fixedGravity = intToFixed(20);

	public int columnCount;
	public String dataFile;
	public int centerX;
	public int[] flags;
	public boolean blocked;
	public byte controllingSide;
	public byte available;
	public boolean initialized;
	public int[] itemIds;

	public final void tickRound() {
		// Runs its body once every seventh call. The counter climbs from 0 to 6 and then resets.
		// The same counter is the away-side cooldown read in updateSlot.
		if (awayCooldown > 5) {
			awayCooldown = 0;
			if (isTackling)
				if (aiRows[4][9] != 4) {
					aiRows[4][9] = 4;
					aiRows[4][10] = 0;
					int coin;
					// The value is 0 or 1, giving an even chance of starting the drift upward or
					// downward.
					if ((coin = Math.abs(this.random.nextInt() % 2)) == 0)
						aiRows[4][7] = intToFixed(-1);
					else
						aiRows[4][7] = intToFixed(1);
				} else if (skipAnim) {
					return;
				} else {
					// Each later tick shifts y by 3 px in the chosen direction and recomputes x
					// with the same interpolate call.
					int y = this.getSlotY((byte) 0, (byte) 4);
					if (aiRows[4][7] == intToFixed(-1))
						y -= 3;
					else
						y += 3;
					int x = interpolate(400, 105, 410, 235, y);
					aiRows[4][0] = intToFixed(x);
					aiRows[4][1] = intToFixed(y);
				}
			else {
				// y lies in 115..214, because the absolute value of nextInt() % 100 is 0..99.
				int y = 115 + Math.abs(this.random.nextInt() % 100);
				int x = interpolate(400, 105, 410, 235, y);
				aiRows[4][0] = intToFixed(x);
				aiRows[4][1] = intToFixed(y);
				return;
			}
		} else
			++awayCooldown;
	}

	public final void startRound(byte side) {
		// Teams are reset first, so the positions set below are not overwritten.
		this.resetTeams();
		activeSide = side;
		frozen = false;
		initialized = false;
		playerState[9] = 1;
		playerState[3] = 0;
		playerState[4] = 0;
		playerState[5] = 0;
		isTackling = false;
		playerState[1] = intToFixed(185);
		playerState[2] = 0;
		if (side == 0) {
			// Only side 0 gets the 8000 ms limit. The other side resets the away cooldown and the
			// velocity instead.
			timeLimit = 8000L;
		} else {
			awayCooldown = 0;
			facing = 32;
			velocity[0] = 0;
			velocity[1] = 30;
			velocity[2] = 0;
		}

		if (side == 1) {
			activeCar = 1;
			playerState[0] = intToFixed(290);
			carRows[1][0] = intToFixed(330);
			carRows[1][1] = intToFixed(185);
			carRows[1][6] = intToFixed(1);
			carRows[1][7] = carRows[1][8] = 0;
			carRows[1][3] = 0;
			carRows[1][4] = 0;
			carRows[1][5] = 0;
			carRows[1][9] = 2;
			carRows[1][10] = 0;
			aiRows[4][0] = intToFixed(450);
			aiRows[4][1] = intToFixed(160);
			aiRows[4][6] = intToFixed(-1);
			aiRows[4][9] = 2;
			aiRows[4][10] = 0;
		} else {
			activeCar = 4;
			playerState[0] = intToFixed(200);
			aiRows[1][0] = intToFixed(160);
			aiRows[1][1] = intToFixed(185);
			aiRows[1][6] = intToFixed(-1);
			aiRows[1][7] = aiRows[1][8] = 0;
			aiRows[1][3] = 0;
			aiRows[1][4] = 0;
			aiRows[1][5] = 0;
			aiRows[1][9] = 2;
			aiRows[1][10] = 0;
			carRows[4][0] = intToFixed(80);
			carRows[4][1] = intToFixed(160);
			carRows[4][6] = intToFixed(1);
			carRows[4][9] = 2;
			carRows[4][10] = 0;
		}

		activePlayer = 1;
		clampCamera();
		setupRound();
		skipAnim = false;
		this.resetCooldowns();
	}

	public final void endRound() {
		if (aggression >= 3) {
			// From aggression 3 on, no half restarts. The side is chosen and the hidden state
			// waits for a key.
			activeSide = flipped ? (byte) 0 : (byte) 1;
			isHidden = true;
		} else {
			startHalf(flipped ? (byte) 0 : (byte) 1);
			isRunning = false;
		}

		frozen = false;
		initialized = false;
	}

	public final void clearFlags() {
		hasSaved = false;
		confirmShown = false;
		awaitingPass = false;
	}

	public final void handleResult() {
		// A frozen round ends without a key press once its timer has run out.
		if (frozen && timeLimit <= 0) {
			this.endRound();
		}

		// Only one screen state is handled per press, in this order of precedence.
		if (keyHold == Keys.FIRE || keyHold == Keys.SOFT_LEFT || keyHold == '5' || pendingKeys == Keys.SOFT_LEFT) {
			if (introShown) {
				columnCount = available = 2;
				flags[3] = 0;
				this.resetLayout();
				startHalf(((difficulty == 1) ? (byte) 0 : (byte) 1));
				introShown = false;
				isRunning = false;
				elapsedSegment = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				clearFlags();
			} else if (midShown) {
				columnCount = available = 2;
				flags[3] = 0;
				this.resetLayout();
				midShown = false;
				this.startHalf(difficulty);
				isRunning = false;
				elapsedSegment = 0L;
				clearStatus((byte) 1);
				clearStatus((byte) 0);
				clearFlags();
			} else if (endShown) {
				endShown = false;
				endingNow = true;
				startRound((byte) 0);
			} else if (bannerShown) {
				bannerShown = false;
				endingNow = true;
				startRound((byte) 0);
			} else if (frozen) {
				this.endRound();
			} else if (crashPending) {
				crashPending = false;
				// Any value other than 1 becomes 0.
				activeSide = (activeSide == 1 ? (byte) 1 : (byte) 0);
				isHidden = true;
			} else if (isHidden) {
				isHidden = false;
				// Once both counters reach 5 in aggression 3 with no winner, play moves to
				// aggression 4 with counters and scores reset.
				if (aggression == 3 && hitCount >= 5 && missCount >= 5) {
					if (!hasWinner()) {
						endShown = true;
						aggression = 4;
						hitCount = 0;
						missCount = 0;
						cameraShake = 0;
						cameraShakeTime = 0;
					}
				} else if (aggression == 4 && cameraShake != cameraShakeTime && hitCount == missCount) {
					isDead = true;
					timeLimit = 3000L;
				} else {
					startRound(activeSide);
					endingNow = true;
				}
			} else if (endingNow) {
				endingNow = false;
				isRunning = false;
			}
		}

		lastKeys = keyHold = 0;
		actionPending = false;
	}

	public final void moveCursor() {
		if (aggression < 3) {
			if (activeSide == 0) {
				if (keyHold == Keys.FIRE || keyHold == '5' || keyHold == Keys.SOFT_LEFT) {
					actionPending = true;
					this.startShot((byte) 0, activePlayer);
					dirty = false;
					lastKeys = keyHold = 0;
				}
			} else if (keyHold == Keys.FIRE || keyHold == '5') {
				actionPending = true;
			} else if (keyHold == Keys.UP || keyHold == '2' || keyHold == Keys.LEFT || keyHold == '4') {
				// cycle the pass target forwards and aim at it
				attackerSide = (attackerSide == 3 ? (byte) 1 : (byte) (attackerSide + 1));
				int[] aim = normalize(subtract(headVector(carRows[attackerSide]), headVector(carRows[0])));
				carRows[0][6] = aim[0];
				carRows[0][7] = aim[1];
				this.itemIds = headVector(carRows[attackerSide]);
				lastKeys = keyHold = 0;
			} else if ((keyHold == Keys.DOWN || keyHold == '8' || keyHold == Keys.RIGHT || keyHold == '6')) {
				// cycle the pass target backwards and aim at it
				attackerSide = (attackerSide == 1 ? (byte) 3 : (byte) (attackerSide - 1));
				int[] aim = normalize(subtract(headVector(carRows[attackerSide]), headVector(carRows[0])));
				carRows[0][6] = aim[0];
				carRows[0][7] = aim[1];
				this.itemIds = headVector(carRows[attackerSide]);
				lastKeys = keyHold = 0;
			}
		} else {
			actionPending = true;
		}
	}

	public final void handleKeyInput() {
		if (collectingDigits) {
			// The first digit becomes cameraShake and the second cameraShakeTime. After two digits
			// the match ends with a 3000 ms pause. Other keys are ignored while collecting.
			if (pendingKeys == '0' || pendingKeys == '1' || pendingKeys == '2' || pendingKeys == '3' || pendingKeys == '4' || pendingKeys == '5' || pendingKeys == '6' || pendingKeys == '7' || pendingKeys == '8' || pendingKeys == '9') {
				if (combo == 0) {
					cameraShake = pendingKeys - '0';
				} else {
					cameraShakeTime = pendingKeys - '0';
				}

				++combo;
				if (combo > 1) {
					collectingDigits = false;
					isDead = true;
					timeLimit = 3000L;
				}
			}

			return;
		}
		// Pausing is refused on the end screen and the intro screen.
		if (pendingKeys == Keys.SOFT_RIGHT && !isDead && !introShown) {
			paused = true;
			enterPause();
			gameState = -2;
			exitRequested = true;
			demoMode = false;
			frameCount = 0;
			return;
		}

		if (paused) {
			this.paused = false;
			lastKeys = keyHold = 0;
			return;
		}
		if (isDead && (keyHold == Keys.FIRE || keyHold == Keys.SOFT_LEFT || keyHold == '5'
				|| pendingKeys == Keys.SOFT_LEFT)) {
			if (confirmPending) {
				if (cameraShake > cameraShakeTime) {
					loadCupInfo();
					if (phase == 2) {
						// In phase 2 the result goes four entries further along, after the phase 1
						// results.
						cupNames[cupCount - 1 + 4] = new StringBuffer(String.valueOf(cameraShake)).append("-").append(cameraShakeTime).toString();
					} else {
						cupNames[cupCount - 1] = new StringBuffer(String.valueOf(cameraShake)).append("-").append(cameraShakeTime).toString();
					}

					cupScore += cameraShake * multiplier;
					displayScore = cupScore;
					saveCupInfo();
					advanceTurn();
				} else {
					loadCupInfo();
					if (phase == 2) {
						cupNames[cupCount - 1 + 4] = new StringBuffer(String.valueOf(cameraShake)).append("-").append(cameraShakeTime).toString();
					} else {
						cupNames[cupCount - 1] = new StringBuffer(String.valueOf(cameraShake)).append("-").append(cameraShakeTime).toString();
					}

					// A loss adds a score weighted by cupCount, saves it, then resets the cup
					// progress and saves again.
					cupScore += cameraShake * cupCount;
					displayScore = cupScore;
					saveCupInfo();
					cupScore = 0;
					cupCount = 1;
					phase = 1;
					period = 0;
					multiplier = 1;
					saveCupInfo();
				}
			}

			// The check reads the scores after the cup bookkeeping above. A draw counts as a loss
			// (2). Winning cup 5 of phase 1 zeroes cupScore (3).
			if (cameraShake > cameraShakeTime && cupCount == 5 && phase == 1) {
				frameCount = 3;
				cupScore = 0;
				saveCupInfo();
			} else if (cameraShake > cameraShakeTime) {
				frameCount = 1;
			} else if (cameraShake <= cameraShakeTime) {
				frameCount = 2;
			}

			setState(19);
			return;
		}

		if (isRunning) {
			handleResult();
		}
		if (!isDead && !isRunning) {
			if (!actionPending) {
				if (activeSide == 0) {
					dirty = true;
				}

				moveCursor();
			}

			if (!actionPending) {
				return;
			}

			// Records when fire was pressed, so that a second press within 1000 ms shoots instead
			// of kicking.
			if (lastKeys == Keys.FIRE || lastKeys == '5') {
				lastInputTime = System.currentTimeMillis();
				lastKeys = 0;
				return;
			}

			if (lastKeys == Keys.UP || lastKeys == '2') {
				if (activeCar == 4 && carRows[4][9] != 5) {
					if (aggression < 3) {
						setHeading((byte) 1, activeCar, (byte) 16);
					} else {
						carRows[4][1] -= intToFixed(8);
						carRows[4][7] = -181;
						carRows[4][6] = (carRows[4][15] == 1 ? 181 : -181);
						updateState((byte) 1, false, true);
					}

					settlePlayer((byte) 1);
				} else if (carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 16);
				}

				return;
			}

			if (lastKeys == Keys.DOWN || lastKeys == '8') {
				if (activeCar == 4 && carRows[4][9] != 5) {
					if (aggression < 3) {
						setHeading((byte) 1, activeCar, (byte) 32);
					} else {
						carRows[4][1] += intToFixed(8);
						carRows[4][7] = 181;
						carRows[4][6] = (carRows[4][15] == 1 ? 181 : -181);
						updateState((byte) 1, false, true);
					}

					settlePlayer((byte) 1);
				} else if (carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 32);
				}

				return;
			}

			if (lastKeys == Keys.LEFT || lastKeys == '4') {
				if (activeCar != 4 && carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 2);
				}

				return;
			}

			if (lastKeys != Keys.RIGHT && lastKeys != '6') {
				if (keyHold == '0') {
					if (isBallHolder((byte) 1, activeCar) || aggression >= 3) {
						startKick((byte) 1, activeCar);
					} else {
						selectNextCar();
					}

					lastKeys = keyHold = 0;
					return;
				}

				if (keyHold == Keys.FIRE || keyHold == '5') {
					if (isBallHolder((byte) 1, activeCar)) {
						if (carRows[activeCar][9] != 5) {
							if (aggression >= 3) {
								++hitCount;
							}

							if (activeCar != 4) {
								// a quick second press after the fire key shoots instead of kicking
								if (System.currentTimeMillis() - lastInputTime < 1000L && aggression < 3) {
									startShot((byte) 1, activeCar);
								} else {
									startKick((byte) 1, activeCar);
								}
							} else {
								if (attackerSide == -1) {
									if (getSlotY((byte) 1, (byte) 4) > this.centerX) {
										attackerSide = 0;
									} else {
										attackerSide = 1;
									}
								}

								passBall((byte) 1, attackerSide);
							}

							bonusLevel = 0;
						}
					} else if (activeSide == 0 && aggression < 3 && activeCar != 4) {
						tryIntercept((byte) 1, activeCar);
					}

					lastKeys = keyHold = 0;
					return;
				}

				if (keyHold == '*') {
					// A selection is applied only when the current mode has at least one entry.
					if (confirmPending && period > 0 || !confirmPending && cursorDir > 0) {
						applySelection((byte) 1, activeCar, (byte) (currentStage + 1));
						keyHold = 0;
						lastKeys = 0;
					}
					return;
				}

				if (keyHold == '#') {
					++currentStage;
					if (!confirmPending) {
						// currentStage wraps to 0 past the mode's count and never exceeds 3.
						if ((currentStage > cursorDir - 1)) {
							currentStage = 0;
						}

						if (currentStage > 3) {
							currentStage = 0;
						}
					} else {
						if (currentStage > period - 1) {
							currentStage = 0;
						}

						if (currentStage > 3) {
							currentStage = 0;
						}
					}

					keyHold = lastKeys = 0;
				}
			} else {
				if (activeCar != 4 && carRows[activeCar][9] != 3) {
					setHeading((byte) 1, activeCar, (byte) 1);
					return;
				}
			}
		}
	}

	/** Inserts a score into the top-ten table, shifting lower entries down. */
	public final boolean insertHighScore(String playerName, int insertScore) {
		String carriedName = "";
		int carriedScore = 0;
		String newName = playerName;
		int newScore = insertScore;
		boolean inserted = false;

		// The new entry takes the first slot whose score it equals or beats, so a tie ranks above
		// the old score. Every later entry shifts down one slot and the tenth one drops out.
		// Example: inserting 80 into 90, 80, 70 lands at slot 1 and moves the old 80 to slot 2.
		// Returns false when the score is below all ten.
		for (byte slot = 0; slot < 10; ++slot) {
			if (inserted) {
				String nextName = labels[slot];
				int nextScore = positions[slot];

				labels[slot] = carriedName;
				positions[slot] = carriedScore;

				carriedName = nextName;
				carriedScore = nextScore;
			}

			if (newScore >= positions[slot] && !inserted) {
				carriedName = labels[slot];
				carriedScore = positions[slot];

				labels[slot] = newName;
				positions[slot] = newScore;

				inserted = true;
			}
		}

		return inserted;
	}

	public final void collectCandidates(byte side, byte playerSlot) {
		for (int index = 0; index < boxCoords.length; index++) {
			if (isWithinRange(side, playerSlot, true, boxCoords[index] >> 16, boxCoords[index] & 0xffff)) {
				// Appends to this slot's list, and buffer holds its length. The lists must be
				// emptied first, as resetLayout does, or entries accumulate.
				gridCells[playerSlot][buffer[playerSlot]++] = index;
			}
		}
	}

	public final void refreshBoard() {
		if (!actionPending) {
			return;
		}
		if (frozen)
			return;

		// While blocked, only a controllingSide whose high nibble is 1 lets side 1 update.
		if ((blocked && (controllingSide >> 4) != 1)) {
			return;
		}

		decrementCooldown((byte) 1);
		int threshold = getStat((byte) 1, 1);
		byte nearestSlot;
		// With no pass target chosen, the chaser is the nearest player instead, and its threshold
		// is halved.
		if ((nearestSlot = attackerSide) == -1) {
			nearestSlot = findNearestExcluding((byte) 1);
			threshold >>= 1;
		}

		// The last slot is excluded. The active player is steered directly, the chaser moves only
		// while playerState[9] is 0, and everyone else heads to a formation cell.
		for (byte slot = 0; slot < carRows.length - 1; ++slot) {
			if (slot == activeCar) {
				if (isBallHolder((byte) 1, slot)) {
					attackerSide = findPlacement((byte) 1, slot);
				}

				updateUnit((byte) 1, slot);
			} else if (playerState[9] == 0 && slot == nearestSlot) {
				executeMove((byte) 1, slot, threshold);
			} else {
				updateSlot((byte) 1, slot);
			}
		}

		startCooldown((byte) 1);
	}

	public final boolean overlapsCell(byte side, byte playerSlot, int x, int y) {
		// The hit box is 4x4 px around the cell, so the player must stand within 2 px of it.
		return isInsideRect(getSlotX(side, playerSlot), getSlotY(side, playerSlot), x - 2, y - 2, 4, 4);
	}

	public final boolean checkSlot(byte side, byte playerSlot, int index, boolean allowMirror) {
		// cells 0-14 and 15-29 are mirrored between the two halves
		if (allowMirror && aggression == 1) {
			if (index >= 15) {
				index -= 15;
			} else {
				index += 15;
			}
		}

		return overlapsCell(side, playerSlot, boxCoords[index] >> 16, boxCoords[index] & 0xffff);
	}

	public final boolean isSlotOpen(byte side, byte playerSlot, int index) {
		return checkSlot(side, playerSlot, index, true);
	}

	public final void placeAt(byte side, byte playerSlot, int index, boolean allowMirror) {
		if (allowMirror && aggression == 1) {
			if (index >= 15) {
				index -= 15;
			} else {
				index += 15;
			}
		}

		int x = intToFixed(boxCoords[index] >> 16);
		int y = intToFixed(boxCoords[index] & 0xffff);
		int[] homePos = new int[3];
		homePos[0] = x;
		homePos[1] = y;
		performMove(side, playerSlot, homePos);
	}

	public final void placeAtDefault(byte side, byte playerSlot, int index) {
		placeAt(side, playerSlot, index, true);
	}

	public final void updateSlot(byte side, byte playerSlot) {
		int cooldown = (side == 1 ? boardWidth : awayCooldown);
		int[] slot = getSlotArray(side, playerSlot);
		int candidate = slot[14];
		int best;

		// A new cell is chosen only once this side's cooldown has run out. Otherwise the cell
		// stored in slot[14] is kept, and -1 there leaves the player unmoved.
		if (cooldown <= 0 && (best = findBestCandidate(side, playerSlot)) != -1 && best != candidate) {
			slot[14] = best;
			candidate = best;
		}

		if (candidate != -1) {
			placeAt(side, playerSlot, candidate, false);
		}
	}

	public final void pushSort(int value) {
		// sortCount is a byte, so one pass can hold at most 127 entries, and rowCounts must be at
		// least that long.
		this.rowCounts[this.sortCount++] = value;
	}

	public final int findBestCandidate(byte side, byte playerSlot) {
		Object ball = null;
		sortCount = 0;
		int[] cellArray = (side == 1 ? gridCells[playerSlot] : null);
		int cellCount = (side == 1 ? buffer[playerSlot] : 0);

		int priority = 0;
		int bestCell = -1;

		for (int index = 0; index < cellCount; ++index) {
			int val = cellArray[index];

			int orbitOffset = 0;
			int targetX = intToFixed(boxCoords[val] >> 16);
			int targetY = intToFixed(boxCoords[val] & 0xffff);
			int distLow = fixedSqrt(fixedMultiply(targetX - playerState[0], targetX - playerState[0]) + fixedMultiply(targetY - playerState[1], targetY - playerState[1]));

			if (activeSide == side) {
				int overshoot;
				// When this side is on the ball, priority is the distance from playerState to the
				// cell minus 50. Cells closer than 50 px are pushed above 60. Examples: 70 px
				// gives 20 and 30 px gives 80. A cell at exactly 50 px gets 0 and is skipped like
				// a crowded one.
				if ((overshoot = fixedToInt(distLow) - 50) < 0) {
					priority = orbitOffset + (60 - overshoot);
				} else {
					priority = orbitOffset + overshoot;
				}

				int pressureCount = countNeighbours(val, side, playerSlot, 50);
				// Any other team-mate inside a 100x100 square centred on the cell sets the
				// priority to 0, which removes the cell from the choice.
				if (pressureCount != 0) {
					priority = 0;
				}
			} else {
				// Without the ball, a lower sum is better. Nearer cells and cells with more
				// opponents inside the square are preferred.
				priority = orbitOffset + distLow + ((carRows.length - 1) - countOverlaps(val, (side == 1 ? (byte) 0 : (byte) 1), 50));
			}

			pushSort(priority);
		}

		// pick the smallest non-zero priority
		int sortIndex = 0;
		// Picks the smallest non-zero priority, and the earliest one on ties. Zero marks a
		// rejected cell and is never chosen. Example: priorities 0, 40, 25, 25, 30 give index 2,
		// which is then mapped back to a cell id. If every priority is zero, the result stays -1.
		while (sortIndex < this.sortCount) {
			if (this.rowCounts[sortIndex] != 0) {
				bestCell = sortIndex;

				int foundIndex = sortIndex + 1;
				while (foundIndex < this.sortCount && (this.rowCounts[foundIndex] == 0 || this.rowCounts[sortIndex] <= this.rowCounts[foundIndex])) {
					++foundIndex;
				}

				sortIndex = foundIndex;
			} else {
				++sortIndex;
			}
		}

		if (bestCell != -1) {
			bestCell = cellArray[bestCell];
		}

		return bestCell;
	}

	public final int countNeighbours(int index, byte side, byte playerSlot, int radius) {
		int matchCount = 0;

		int slotCount = getSlotCount(side);
		// The last slot is left out, as is the asking player itself.
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			if (slotIndex != playerSlot) {
				int cx = boxCoords[index] >> 16;
				int cy = boxCoords[index] & 0xffff;
				if (isInsideRect(getSlotX(side, slotIndex), getSlotY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
					++matchCount;
				}
			}
		}

		return matchCount;
	}

	public final int countOverlaps(int index, byte side, int radius) {
		int hitCount = 0;
		int slotCount = getSlotCount(side);
		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int cx = boxCoords[index] >> 16;
			int cy = boxCoords[index] & 0xffff;
			if (isInsideRect(getSlotX(side, slotIndex), getSlotY(side, slotIndex), cx - radius, cy - radius, radius * 2, radius * 2)) {
				++hitCount;
			}
		}

		return hitCount;
	}

	public final void loadShapes() {
		boxCoords = readIntArray("/ss");
	}

	public final void computeWidths(byte side) {
		int holderWidth = getStat(side, 11);
		int count = 0;

		// Reach is the stat times the number of 80-steps before it goes negative, i.e. (stat / 80
		// + 1) * stat. Example: 200 steps through 120, 40, -40, so count is 3 and reach is 600. A
		// stat of 0 gives reach 0.
		while (holderWidth >= 0) {
			holderWidth -= 80;
			++count;
		}

		if (side == 1) {
			this.lastKeyX = getStat(side, 11) * count;
		} else {
			this.ballState = getStat(side, 11) * count;
		}
	}

	/** Picks a team-mate that a pass can reach; the target point is left in {@link #itemIds}. */
	public final byte findPlacement(byte side, byte playerSlot) {
		int repeatCount = 0;
		int slotCount = getSlotCount(side);
		int playerReach = (side == 1 ? this.lastKeyX : this.ballState);
		Object target = null;

		int[] self = getSlotArray(side, playerSlot);

		for (byte slotIndex = 0; slotIndex < slotCount - 1; ++slotIndex) {
			int[] currentSlot = getSlotArray(side, slotIndex);
			if (slotIndex != playerSlot && currentSlot[9] != 4) {
				int[] offset = subtract(headVector(currentSlot), headVector(self));
				int offsetMag = vectorLength(offset);

				// A mate qualifies only if the distance is between fixedGravity and this side's
				// reach, and the mate is not on the line of playerState's current travel.
				if (offsetMag <= playerReach && offsetMag >= fixedGravity && !liesOnPath(headVector(playerState), tailVector(playerState), headVector(currentSlot))) {
					// The offset is split into the part along this player's heading and the
					// perpendicular rest. The mate must cover the perpendicular rest at stat 1
					// speed within the ball's step count.
					int[] snapVector = project(offset, tailVector(self));
					int snapMag = vectorLength(snapVector);

					repeatCount = sumLeftover(getStat(side, 11), snapMag);
					int[] perpVector = subtract(offset, snapVector);
					int timeNeeded = fixedDivide(vectorLength(perpVector), getStat(side, 1));
					if (timeNeeded <= repeatCount) {
						if (side == 1) {
							this.homeSpot = null;
						} else {
							this.awaySpot = null;
						}

						this.itemIds = add(perpVector, headVector(currentSlot));
						return slotIndex;
					}

					// If the mate arrives late by no more than stat 13, a partial lead is used
					// instead. The corrected heading is kept in homeSpot or awaySpot for this
					// side.
					int deficit = fixedMultiply(timeNeeded - repeatCount, getStat(side, 1));
					if (deficit <= getStat(side, 13)) {
						int[] extra = scale(perpVector, fixedMultiply(repeatCount, getStat(side, 1)));
						int[] heading = normalize(subtract(offset, extra));
						if (side == 1) {
							this.homeSpot = heading;
						} else {
							this.awaySpot = heading;
						}

						this.itemIds = add(extra, headVector(currentSlot));
						return slotIndex;
					}
				}
			}
		}

		if (side == 1) {
			this.homeSpot = null;
		} else {
			this.awaySpot = null;
		}

		// No receiver found: the target point is zeroed and -1 tells callers there is no pass.
		this.itemIds[0] = 0;
		this.itemIds[1] = 0;
		return -1;
	}

	public final int sumLeftover(int speed, int distance) {
		int covered = 0;
		int step = speed;

		int steps;
		// Counts how many steps it takes to cover the distance when each step is 80 shorter than
		// the one before. It stops early once the step turns negative. Example: speed 200 and
		// distance 350 cover 200, then 320, then 360, so 3 steps. The result is in fixed point.
		for (steps = 0; covered < distance && step >= 0; ++steps) {
			covered += step;
			step -= 80;
		}

		return steps * intToFixed(1);
	}

	public final void resetLayout() {
		// Candidate lists are rebuilt from formation 0 before the team's own formation is loaded.
		for (int index = 0; index < 4; ++index) {
			buffer[index] = 0;
		}

		loadFormations((byte) 0);

		for (byte slotIndex = 0; slotIndex < carRows.length - 1; ++slotIndex) {
			collectCandidates((byte) 1, slotIndex);
		}

		int formationKey = 1;
		// The comparison is by reference, so only these exact literals match. Any other dataFile
		// uses key 1.
		if (this.dataFile == "/dtat") {
			formationKey = 4;
		} else if (this.dataFile == "/gtat") {
			formationKey = 2;
		} else if (this.dataFile == "/ftat") {
			formationKey = 3;
		}

		this.loadFormations((byte) formationKey);
		if (aggression != 1) {
			boardCells[0] = intToFixed(135);
			boardCells[1] = intToFixed(180);
		} else {
			boardCells[0] = intToFixed(335);
			boardCells[1] = intToFixed(180);
		}
	}
}
