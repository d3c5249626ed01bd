package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen
		extends GameCanvas {

	public int turnCounter = 0;
	public boolean paused2 = false;
	public long startTime2 = 0L;
	public long elapsedTime = 0L;
	public GameScreen2 view;
	public static Image[] images2 = new Image[3];
	public static int frameCounter = 0;
	public byte difficulty2 = 0;
	public byte cupCount;
	public byte phase;
	public byte cursorDir;
	public byte period;
	public boolean advance;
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
	public static boolean cheatEnabled = false;
	public static boolean gameOver = false;
	public static int currentIndex;
	public String[] labels;
	public int[] positions;
	public String[] cupNames;
	public boolean hasTrophy;
	public boolean attacking;
	public boolean defending;
	public static int[] indexTable;
	public int lastSelection;
	public byte difficulty;
	public int damage;
	public int armor;
	public int cameraX;
	public int cameraY;
	public static long timeLimit = 3000L;
	public byte currentStage;
	public static int comboCount;
	public static int focusIndex;
	public int[] velocity;
	public static int[] columnWidths;
	public static int[] playerData;
	public static int[] playerState;
	public static int[][] carRows;
	public static int[][] aiRows;
	public static int[] enemyX;
	public static int[] enemyY;
	public static byte activeSide;
	public static byte activePlayer;
	public static byte activeCar;
	public static boolean actionPending;
	public static long elapsedSegment;
	public static boolean isDead;
	public static int cameraShake;
	public static int cameraShakeTime;
	public static long goalTime;
	public static long kickTime;
	public static int aiLevel;
	public static int aiDelay;
	public static byte aggression;
	public static boolean introShown;
	public static boolean isTackling;
	public int stepCounter2;
	public Image[] spriteImages;
	public byte[] pieceTypes;
	public int[] pieceCounts;
	public boolean hasSaved;
	public boolean confirmShown;
	public long kickStamp;
	public static int boardWidth;
	public static int awayCooldown;
	public static int[] boardCells;
	public boolean awaitingPass;
	public int cursorX;
	public int cursorY;
	public byte delayCounter;
	public byte maxEnergy;
	public int[] boxCoords;
	public int[] buffer;
	public int lastKeyX;
	public int ballState;
	public byte attackerSide;
	public byte awayPassTarget;
	public int columnCount;
	public String dataFile;
	public int homeBase;
	public int awayBase;
	public int homeLeftX;
	public int homeRightX;
	public int centerX;
	public int[] flags;
	public int[] awayHistory;
	public int kitId;
	public boolean blocked;
	public byte controllingSide;
	public int[] passCandidates;
	public int[] enemyTarget;
	public int bonusScore;
	public boolean enemyPending;
	public boolean isThrowIn;
	public int[] itemIds;
	public int seed;

	public final void loadSkeleton(int i, byte[] faketable) {
		String skeletonCpf = "/skeleton.cpf";
		String sprMac = "/skeleton.spr";
		// Only teams 1 to 4 set kitId. Other values load the skeleton art and leave kitId
		// unchanged.
		switch (i) {
			case 1:
				skeletonCpf = "/skeleton.cpf";
				sprMac = "/skeleton.spr";
				kitId = 3;
				break;
			case 2:
				skeletonCpf = "/greenskins.cpf";
				sprMac = "/greenskins.spr";
				kitId = 5;
				break;
			case 3:
				skeletonCpf = "/frozenhell.cpf";
				sprMac = "/frozenhell.spr";
				kitId = 6;
				break;
			case 4:
				skeletonCpf = "/darkteam.cpf";
				sprMac = "/darkteam.spr";
				kitId = 7;
				break;
			default:
				break;
		}
		loadImageGroup(2, new String[]{skeletonCpf}, sprMac, null, faketable, false);
	}

	public final void runLoadStep(byte[] faketable) {
		String[] cpfReturns = new String[]{
				"/arms.cpf",
				"/legs.cpf",
				"/pelvis.cpf",
				"/torso.cpf",
				"/head.cpf"
		};
		// The last argument of the sheet loads indexes this list: 0 arms, 1 legs, 3 torso, 4 head.
		// Pelvis (2) is never reloaded here.
		int[] animationAmounts = readFrameCounts(cpfReturns);
		int[] frameSize = new int[]{1, 1};
		// Does one step per call and advances loadStep. Steps 6 and 7 fall through to the merge
		// below. Step 8 sleeps one second and hands off via confirmAction without advancing.
		switch (loadStep) {
			case 0:
				nextStep();
				return;

			case 1:
				loadImageGroup(0, cpfReturns, "/ronaldo.spr", null, faketable, false);
				System.gc();
				nextStep();
				return;

			case 2:
				getBaseColors();
				getExtendedColors();
				cloneImageGroup(0, 1);
				cloneImageGroup(0, 1);
				nextStep();
				return;

			case 3: {
				byte[][] dailyTips = getBaseColors();
				getExtendedColors();
				// The swap sheet is loaded first but stored after the plain arms sheet.
				Image[] imgArray = loadSheetAt("/arms_swap.cpf", dailyTips, faketable, 1, animationAmounts, 0, false);
				storeImages(1, animationAmounts, 0, loadSheetAt("/arms.cpf", dailyTips, faketable, 1, animationAmounts, 0, false));
				storeImages(1, animationAmounts, 0, imgArray);
				nextStep();
				return;
			}

			case 4: {
				byte[][] dailyTips = getBaseColors();
				getExtendedColors();
				Image[] imgArray = loadSheetSized("/torso.cpf", dailyTips, faketable, frameSize, animationAmounts, 3, false);
				storeImages(1, animationAmounts, 3, imgArray);
				storeImages(1, animationAmounts, 3, imgArray);
				nextStep();
				return;
			}

			case 5: {
				getBaseColors();
				Image[] imgArray = loadSheetSized("/legs.cpf", getExtendedColors(), faketable, frameSize, animationAmounts, 1, false);
				storeImages(1, animationAmounts, 1, imgArray);
				storeImages(1, animationAmounts, 1, imgArray);
				nextStep();
				return;
			}

			case 6: {
				Image[] imgArray = loadSheetSized("/head_swap.cpf", null, faketable, frameSize, animationAmounts, 4, false);
				storeImages(1, animationAmounts, 4, imgArray);
				storeImages(1, animationAmounts, 4, imgArray);
				break;
			}

			case 7:
				break;

			case 8:
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				advance = false;
				confirmAction();
				return;

			default:
				return;
		}
		mergeImageGroup(0, 1);
		mergeImageGroup(0, 1);
		nextStep();
	}

	public final void placeSprites(int i) {
		loadAvatar(i, 6);
		loadIcon(i, 4);
		loadAvatar(0, 5);
		loadIcon(0, 3);
		loadAvatar(-1, 11);
	}

	public final void nextStep() {
		loadStep++;
	}

	public final void loadMatchStep() {
		screenMode = 7;
		System.gc();
		try {
			// An exception skips nextStep, so the failing step runs again on the next call. Sprite
			// sets are loaded only while null and kept across matches.
			switch (loadStep) {
				case 0:
					nextStep();
					break;
				case 1:
					stepCounter2 = getSelectedTeam();
					// Reloads the team art only when it is missing or the team changed since the
					// last load.
					if (imageGroups[2] == null || lastSelection != stepCounter2) {
						loadSkeleton(stepCounter2, getColorTable());
					}
					lastSelection = stepCounter2;
					nextStep();
					break;
				case 2:
					nextStep();
					break;
				case 3:
					currentIndex = frameCount;
					nextStep();
					break;
				case 4:
					if (spriteSets[2] == null) {
						spriteSets[2] = loadSprite("/ball.cpf", false);
					}
					nextStep();
					System.gc();
					break;
				case 5:
					if (spriteSets[1] == null) {
						switch (stepCounter2) {
							// The team number picks the goal sheet. Teams 1 and 2 use goal2 and
							// goal1 respectively; other values leave the goal unset.
							case 1:
								spriteSets[1] = loadSprite("/goal2.cpf", true);
								break;
							case 2:
								spriteSets[1] = loadSprite("/goal1.cpf", true);
								break;
							case 3:
								spriteSets[1] = loadSprite("/goal3.cpf", true);
								break;
							case 4:
								spriteSets[1] = loadSprite("/goal4.cpf", true);
								break;
							default:
								break;
						}
					}
					nextStep();
					break;
				case 6:
					loadUiImage(1, "button1");
					loadUiImage(2, "hud");
					loadUiImage(7, "scoreboard");
					nextStep();
					break;
				case 7:
					placeSprites(stepCounter2);
					prepareScreen();
					loadIcon(0, 8);
					loadIcon(frameCount + 1, 9);
					view.getWidth();
					view.getHeight();
					System.gc();
					scrollX = 0;
					scrollY = 0;
					nextStep();
					if (spriteSets[0] == null) {
						spriteSets[0] = loadSprite("/playerindicator.cpf", false);
					}
					switchState(15);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	public static final void initSkeletonStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public static final void initGreenskinsStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public static final void initDarkTeamStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 35;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(7);
		enemyY[8] = intToFixed(100);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(5);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(30);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 3;
		enemyY[13] = intToFixed(12);
		enemyY[14] = 6;
		enemyY[15] = 2;
		enemyY[17] = 2621480;
		enemyY[16] = 2359337;
		// Unlike the other three teams, this one leaves entry 18 at zero.
		enemyY[18] = 0;
	}

	public static final void initFrozenHellStats() {
		enemyY = new int[19];
		enemyY[10] = 21;
		enemyY[9] = 50;
		enemyY[4] = intToFixed(10);
		enemyY[5] = intToFixed(40);
		enemyY[6] = intToFixed(12);
		enemyY[7] = intToFixed(10);
		enemyY[8] = intToFixed(140);
		enemyY[0] = intToFixed(2);
		enemyY[1] = intToFixed(3);
		enemyY[2] = intToFixed(1);
		enemyY[3] = intToFixed(18);
		enemyY[11] = intToFixed(12);
		enemyY[12] = 4;
		enemyY[13] = intToFixed(12);
		// Entries 14 and 15 are zero here, while the other tables use 6 and 2.
		enemyY[14] = 0;
		enemyY[15] = 0;
		enemyY[17] = 1966114;
		enemyY[16] = 1441832;
		enemyY[18] = 786460;
	}

	public final void initMatch() {
		currentStage = 0;
		stepCounter2 = getSelectedTeam();
		seed = 0;
		elapsedSegment = 0L;
		introShown = false;
		isDead = false;
		aggression = 0;
		aiLevel = 0;
		aiDelay = 0;
		goalTime = 0L;
		kickTime = 0L;
		// Arrays are allocated only once and reused by later matches. initMatch resets the scalars
		// but not the array contents.
		if (boardCells == null) {
			boardCells = new int[3];
		}
		if (velocity == null) {
			velocity = new int[3];
		}
		if (columnWidths == null) {
			int[] widths = new int[3];
			// Only element 2 starts non-zero, at 1 in fixed point.
			widths[2] = intToFixed(1);
			columnWidths = widths;
		}
		if (itemIds == null) {
			itemIds = new int[3];
		}
		if (playerData == null) {
			playerData = new int[9];
		}
		if (passCandidates == null) {
			passCandidates = new int[3];
		}
		if (enemyTarget == null) {
			enemyTarget = new int[3];
		}
		if (flags == null) {
			flags = new int[4];
		}
		if (awayHistory == null) {
			awayHistory = new int[4];
		}
		// The play area is capped at 515 x 320 regardless of the view size.
		comboCount = Math.min(view.getWidth(), 515);
		focusIndex = Math.min(view.getHeight(), 320);
		isDead = false;
		if (enemyX == null) {
			enemyX = readStats("/rtat");
		}
		// These are reference comparisons, so they match only when dataFile holds one of these
		// same literals. The stat table is rebuilt only when it is missing or lastSelection names
		// a different team.
		if (dataFile == "/stat") {
			if (enemyY == null || lastSelection != 1) {
				initSkeletonStats();
			}
		} else if (dataFile == "/gtat") {
			if (enemyY == null || lastSelection != 2) {
				initGreenskinsStats();
			}
		} else if (dataFile == "/ftat") {
			if (enemyY == null || lastSelection != 3) {
				initFrozenHellStats();
			}
		} else if (dataFile == "/dtat" && (enemyY == null || lastSelection != 4)) {
			initDarkTeamStats();
		}
		cameraShake = 0;
		cameraShakeTime = 0;
		if (carRows == null) {
			carRows = new int[5][22];
		}
		if (aiRows == null) {
			aiRows = new int[5][22];
		}
		if (playerState == null) {
			playerState = new int[13];
		}
		if (boxCoords == null) {
			setupFormation();
		}
		resetPositions();
		// Either 0 or 1, and it picks which side kicks off.
		difficulty = (byte) Math.abs(System.currentTimeMillis() % 2L);
		startKickoff(difficulty);
		if (lastKeyX == -1) {
			prepareTeam((byte) 1);
		}
		// The side 0 team is rebuilt whenever the selected team differs from lastSelection.
		if (ballState == -1 || lastSelection != stepCounter2) {
			prepareTeam((byte) 0);
		}
		updateCameraX();
		updateCameraY();
	}

	public final void positionGoalkeepers() {
		// Field 15 of row 4 is 1 for the keeper placed at homeLeftX facing +1, and 0 for the one
		// at homeRightX facing -1. aggression 1 swaps which side gets which end.
		if (aggression != 1) {
			awayBase = homeLeftX;
			homeBase = homeRightX;
			carRows[4][15] = 1;
			carRows[4][0] = intToFixed(homeLeftX);
			carRows[4][1] = intToFixed(185);
			carRows[4][6] = intToFixed(1);
			carRows[4][9] = 2;
			aiRows[4][15] = 0;
			aiRows[4][0] = intToFixed(homeRightX);
			aiRows[4][1] = intToFixed(185);
			aiRows[4][6] = intToFixed(-1);
			aiRows[4][9] = 2;
			return;
		}
		homeBase = homeLeftX;
		awayBase = homeRightX;
		aiRows[4][15] = 1;
		aiRows[4][0] = intToFixed(homeLeftX);
		aiRows[4][1] = intToFixed(185);
		aiRows[4][6] = intToFixed(1);
		aiRows[4][9] = 2;
		carRows[4][15] = 0;
		carRows[4][0] = intToFixed(homeRightX);
		carRows[4][1] = intToFixed(185);
		carRows[4][6] = intToFixed(-1);
		carRows[4][9] = 2;
	}

	public final void setupKickoff(byte side) {
		activeSide = side;
		bonusLevel = 0;
		activeCar = 0;
		activePlayer = 0;
		int otherSide = side == 1 ? 0 : 1;
		int[][] team = getTeam(side);
		int[][] opponents = getTeam((byte) otherSide);
		// keep every outfield player inside its own half
		for (int p = 0; p < team.length - 1; p++) {
			if (opponents[4][15] == 0) {
				opponents[p][6] = intToFixed(-1);
				team[p][6] = intToFixed(1);
				// Fields 18/19 hold each player's base x/y. x is clamped to its own half, leaving
				// centerGap clear around midlineX. With midlineX 240 and centerGap 40, the limits
				// are 220 and 260.
				opponents[p][0] = Math.max(opponents[p][18], intToFixed(GameScreen2.midlineX + (GameScreen2.centerGap >> 1)));
				team[p][0] = Math.min(team[p][18], intToFixed(GameScreen2.midlineX - (GameScreen2.centerGap >> 1)));
			} else {
				opponents[p][6] = intToFixed(1);
				team[p][6] = intToFixed(-1);
				opponents[p][0] = Math.min(opponents[p][18], intToFixed(GameScreen2.midlineX - (GameScreen2.centerGap >> 1)));
				team[p][0] = Math.max(team[p][18], intToFixed(GameScreen2.midlineX + (GameScreen2.centerGap >> 1)));
			}
			opponents[p][1] = opponents[p][19];
			team[p][1] = team[p][19];
		}
		// Subtraction binds tighter than >>, so this is the pitch centre. A pitch from 20 to 460
		// gives 20 + 220 = 240.
		team[0][0] = intToFixed(GameScreen2.pitchLeft + (GameScreen2.pitchRight - GameScreen2.pitchLeft >> 1));
		team[0][1] = intToFixed(centerX);
		awayPassTarget = -1;
		attackerSide = -1;
		int[] kickDir;
		if (side == 0) {
			timeLimit = 3000L;
			// nextInt() % 3 lies in -2..2, so the receiver is player 1, 2 or 3.
			int receiver = Math.abs(random.nextInt() % 3) + 1;
			kickDir = normalize(subtract(getPosition(team[receiver]), getPosition(team[0])));
			awayPassTarget = (byte) receiver;
		} else {
			// Side 1 always aims its kickoff at player 1.
			kickDir = normalize(subtract(getPosition(team[1]), getPosition(team[0])));
			attackerSide = 1;
		}
		team[0][6] = kickDir[0];
		team[0][7] = kickDir[1];
		playerState[9] = 1;
		applyKickoff();
	}

	public final void startKickoff(byte side) {
		scrollX = 0;
		scrollY = 0;
		boardWidth = 0;
		awayCooldown = 0;
		delayCounter = maxEnergy;
		resetBall();
		positionGoalkeepers();
		// Must follow positionGoalkeepers, which sets row 4 field 15 that setupKickoff reads to
		// decide facing and halves.
		setupKickoff(side);
		isTackling = false;
		actionPending = false;
		isThrowIn = false;
		enemyPending = false;
		refresh();
	}

	public final void loadFonts() {
		spriteImages = loadImageStrip("window");
		fontImages = new Image[3][];
		try {
			// Each copy recolours the font's 85,85,85 pixels. Bytes are signed, so -1 is 255 and
			// -16 is 240.
			byte[][] whiteColors = {{85, 85, 85}, {-1, -1, -1}};
			fontImages[0] = loadRecoloredImages(new String[]{"/font.cpf"}, whiteColors, null, -1, false);
			byte[][] orangeColors = {{85, 85, 85}, {-16, 121, 2}};
			fontImages[1] = loadRecoloredImages(new String[]{"/font.cpf"}, orangeColors, null, -1, false);
			byte[][] redColors = {{85, 85, 85}, {-1, 0, 0}};
			fontImages[2] = loadRecoloredImages(new String[]{"/font.cpf"}, redColors, null, -1, false);
			// Line height comes from glyph image 1, and character width is the width of image 0
			// split into 15 columns. If loading fails, the remaining font slots stay null.
			damage = fontImages[0][1].getHeight();
			armor = fontImages[0][0].getWidth() / 15;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Direction bytes: high nibble 0x10 up / 0x20 down, low nibble 1 right / 2 left.
	public static final boolean isDirUp(byte dir) {
		return (dir & 0xf0) == 16;
	}

	public static final boolean isDirDown(byte dir) {
		return (dir & 0xf0) == 32;
	}

	public static final boolean isDirRight(byte dir) {
		return (dir & 0xf) == 1;
	}

	public static final boolean isDirLeft(byte dir) {
		return (dir & 0xf) == 2;
	}

	public static final byte withDirUp(byte dir) {
		return (byte) (dir & 0xf | 0x10);
	}

	public static final byte withDirDown(byte dir) {
		return (byte) (dir & 0xf | 0x20);
	}

	public static final byte withDirRight(byte dir) {
		return (byte) (dir & 0xf0 | 1);
	}

	public static final byte withDirLeft(byte dir) {
		return (byte) (dir & 0xf0 | 2);
	}

	/**
	 * Side 1 maps state 1 to 0 and every other state to 1. Side 0 always maps to 2, and any other
	 * side to 0.
	 */
	public static final int controlMode(byte side, byte state) {
		if (side == 1) {
			if (state == 1) {
				return 0;
			}
			if (state == 4) {
				return 1;
			}
			return 1;
		}
		if (side == 0) {
			return 2;
		}
		return 0;
	}

	public final int getTeamSize(byte side) {
		if (side == 1) {
			return carRows.length;
		}
		if (side == 0) {
			return aiRows.length;
		}
		return 0;
	}

	public final int[][] getTeam(byte side) {
		if (side == 1) {
			return carRows;
		}
		if (side == 0) {
			return aiRows;
		}
		return null;
	}

	public static final int[] getPlayer(byte side, byte index) {
		if (side == 1) {
			return carRows[index];
		}
		if (side == 0) {
			return aiRows[index];
		}
		return null;
	}

	public static final int getPlayerValue(byte side, byte index, int field) {
		if (side == 1) {
			return carRows[index][field];
		}
		if (side == 0) {
			return aiRows[index][field];
		}
		return 0;
	}

	public static final int getTeamStat(byte side, int stat) {
		if (side == 1) {
			// Side 1 reads enemyX (loaded from "/rtat") and side 0 reads enemyY. For side 1, stat
			// 1 is reported 2 fixed units lower. Any other side gets 0.
			if (stat == 1) {
				return enemyX[stat] - intToFixed(2);
			}
			return enemyX[stat];
		}
		if (side == 0) {
			return enemyY[stat];
		}
		return 0;
	}

	public final int getPlayerX(byte side, byte index) {
		return fixedToInt(getPlayer(side, index)[0]);
	}

	public final int getPlayerY(byte side, byte index) {
		return fixedToInt(getPlayer(side, index)[1]);
	}

	public final byte getPlayerState(byte side, byte index) {
		return (byte) getPlayer(side, index)[9];
	}

	public final byte getPlayerTarget(byte side, byte index) {
		return (byte) getPlayer(side, index)[10];
	}

	public final void setPlayerTarget(byte side, byte index, int target) {
		getPlayer(side, index)[10] = target;
	}

	public final void setPlayerState(byte side, byte index, int state) {
		getPlayer(side, index)[9] = state;
	}

	public static final byte getDirection(int[] player) {
		int[] heading = getHeading(player);
		byte dir = 0;
		// A component counts as movement only beyond ±180. A heading of (200, -50) gives right
		// only, 0x01.
		if (heading[0] >= 181) {
			dir = withDirRight((byte) 0);
		} else if (heading[0] <= -181) {
			dir = withDirLeft((byte) 0);
		}
		if (heading[1] >= 181) {
			dir = withDirDown(dir);
		} else if (heading[1] <= -181) {
			dir = withDirUp(dir);
		}
		return dir;
	}

	public final byte getPlayerDirection(byte side, byte index) {
		return getDirection(getPlayer(side, index));
	}

	public final int getBallX() {
		return fixedToInt(playerState[0]);
	}

	public final int getPlayerFrame(byte side, byte index) {
		if (side == 1) {
			return carRows[index][13];
		}
		// Any side other than 1 reads aiRows.
		return aiRows[index][13];
	}

	public final int getBallY() {
		return fixedToInt(playerState[1]);
	}

	public final int getBallHeight() {
		return fixedToInt(playerState[2]);
	}

	public final byte getBallMode() {
		return (byte) playerState[9];
	}

	public final int getPlayerSize(byte side) {
		return fixedToInt(getTeamStat(side, 3));
	}

	public final int getMargin() {
		return 8;
	}

	public final int getDefaultMargin() {
		return getMargin();
	}

	public final void clearVelocity() {
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
	}

	// Inserts an entry into the depth-sorted draw list, shifting the later entries down.
	public final void insertDrawOrder(int id, int depth) {
		byte carriedId = -1;
		int carriedDepth = 1000;
		boolean inserted = false;
		for (int i = 0; i < pieceTypes.length; i++) {
			if (inserted) {
				byte nextId = pieceTypes[i];
				int nextDepth = pieceCounts[i];
				pieceTypes[i] = carriedId;
				pieceCounts[i] = carriedDepth;
				carriedId = nextId;
				carriedDepth = nextDepth;
			}
			if (depth < pieceCounts[i] && !inserted) {
				carriedId = pieceTypes[i];
				carriedDepth = pieceCounts[i];
				pieceTypes[i] = (byte) id;
				pieceCounts[i] = depth;
				inserted = true;
			}
		}
	}

	public final void sortDrawOrder() {
		for (int i = 0; i < pieceTypes.length; i++) {
			pieceTypes[i] = -1;
			pieceCounts[i] = 1000;
		}
		// Ids are 0 for the ball, 10+p for side 1 and 20+p for side 0, with screen y as depth so
		// lower figures are drawn first. Both sides loop to carRows.length, which relies on aiRows
		// having the same row count (both are allocated as [5][22]).
		insertDrawOrder(0, getBallY());
		// The visible rectangle is widened by 10 on every side so sprites straddling the edge
		// still get drawn. With cameraX -100 and a width of 480, x runs from 90 to 590.
		int left = Math.max(-cameraX - 10, 0);
		int top = Math.max(-cameraY - 10, 0);
		int width = comboCount + 20;
		int height = focusIndex + 20;
		for (byte p = 0; p < carRows.length; p++) {
			if (isInRect(getPlayerX((byte) 1, p), getPlayerY((byte) 1, p), left, top, width, height)) {
				insertDrawOrder(10 + p, getPlayerY((byte) 1, p));
			}
			if (isInRect(getPlayerX((byte) 0, p), getPlayerY((byte) 0, p), left, top, width, height)) {
				insertDrawOrder(20 + p, getPlayerY((byte) 0, p));
			}
		}
	}

	public static final boolean isInRect(int x, int y, int left, int top, int width, int height) {
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	public final boolean hasBall(byte side, byte index) {
		// Ball mode 1 means the ball is held by activePlayer of activeSide.
		return side == activeSide && getBallMode() == 1 && activePlayer == index;
	}

	public final int[] resolveCollisions(byte side, byte index, byte otherSide, int[] pos) {
		// Contact distance is half of each side's stat 3 (the body size). For example, sizes of 18
		// and 12 give 9 + 6 = 15.
		int minDistance = (getTeamStat(side, 3) >> 1) + (getTeamStat(otherSide, 3) >> 1);
		int count = getTeamSize(otherSide);
		int state = getPlayerValue(side, index, 9);
		for (byte other = 0; other < count; other++) {
			// Skips only the player itself, so teammates collide as well as opponents.
			if (side != otherSide || index != other) {
				int[] offset = subtract(pos, getPosition(getPlayer(otherSide, other)));
				int distance;
				if ((distance = length(offset)) < minDistance) {
					// In state 3, touching anyone but row 4 is a tackle rather than a push. If
					// field 2 has run out on side 0, field 11 is cleared instead; side 1 never
					// takes that branch.
					if (state == 3 && other != 4) {
						if (getPlayerValue(side, index, 2) <= 0 && side != 1) {
							getPlayer(side, index)[11] = 0;
						} else {
							// Players already in state 3 or 4 are not knocked down again.
							if (getPlayerValue(otherSide, other, 9) != 4 && getPlayerValue(otherSide, other, 9) != 3) {
								knockDown(otherSide, other, side);
							}
							if (hasBall(otherSide, other)) {
								takeBall(side, index);
							}
						}
					} else {
						// Pushes the position out along the separating vector by exactly the
						// overlap. For example, a distance of 10 against a contact distance of 15
						// moves it 5 away.
						pos = add(pos, scaleTo(offset, minDistance - distance));
					}
				}
			}
		}
		return pos;
	}

	public final int[] movePlayer(byte side, byte index) {
		int[] player = getPlayer(side, index);
		int[] step = getMoveVector(player);
		// When blocked, any side other than the high nibble of controllingSide has its step
		// shortened by bonusScore whole units, never below zero. A length of 5 with bonusScore 2
		// leaves 3.
		if (controllingSide >> 4 != side && blocked) {
			step = scaleTo(step, intToFixed(Math.max(0, fixedToInt(length(step)) - bonusScore)));
		}
		int[] target = add(getPosition(player), step);
		// The controlled side 1 player arriving within 10 units of the cursor on both axes
		// completes the pending pass and enters state 4.
		if (awaitingPass && side == 1 && index == activeCar && isInRange(getPlayerX(side, index), cursorX - 10, cursorX + 10) && isInRange(getPlayerY(side, index), cursorY - 10, cursorY + 10)) {
			hasSaved = true;
			confirmShown = true;
			awaitingPass = false;
			kickStamp = System.currentTimeMillis();
			flags[3] = 0;
			columnCount++;
			setPlayerState((byte) 1, activeCar, (byte) 4);
		}
		// Side 1 is resolved first, then side 0, so the side 0 push wins if the two disagree.
		return resolveCollisions(side, index, (byte) 0, resolveCollisions(side, index, (byte) 1, target));
	}
}
