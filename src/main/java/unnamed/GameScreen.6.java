package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameEngine {
    
    /******************************************** FIELDS START ********************************************/
    
    public int turnCounter = 0;    
    
    public boolean paused2 = false;
    
    public long pauseStartTime = 0L;
    public long pausedTime = 0L;

    public GameScreen2 screen2;

    public static Image[] images2 = new Image[3];
    
    public static int frameCounter = 0;

    public byte  stamina;
    public byte  stamina2;

    public boolean isAway;

    public boolean isWeather;

    public String errorMessage;

    public Random random;

    public boolean dataSync;

    public short errorFrame;

    public boolean frameReady;

    public boolean commentaryReady;

    public byte statsTarget;

    public static int bonusLevel = 0;

    public static int tickCount = 0;
    public static int stepCount = 0;

    public static boolean isReady = false;
    public static boolean isStarted = false;
    public static boolean isFinished = false;

    public static int stageIndex;

    public String[] lines;
    public int[] values;
    public String[] labels;
    public boolean showLines;
    public boolean linesChanged;
    public int lineIndex;

    public static long timeLimit = 3000L;

    public int[] velocity;

    public static int[] ball;
    public static int[][] financialStatus;
    public static int[][] npcStats;
    public static int[] slotTable;

    public static byte activeSide;
    public static byte activePlayer;
    public static byte selectedPlayer;

    public static boolean isFrozen;
    public static boolean isGameRunning;

    public static int baseCounter;
    public static int shieldCounter;

    public static byte pitchSide;

    public static boolean isLegacy;

    public int kickMode;

    public static int awayCooldown;
    public static int homeCooldown;
    public static int targetPlayer;

    public byte passDelay;

    public byte awayPassTarget;
    public int[] awaySpot;
    public byte homePassTarget;
    public int[] homeSpot;

    public int homeStartX;
    public int awayStartX;
    public int leftLineX;
    public int rightLineX;

    public boolean isCharging;

    public int goalCenterY;
    public int goalHalfWidth;

    public int[] homeFlags;
    public int[] awayFlags;

    public boolean sideLocked;
    public byte controllingSide;

    public int[] itemIds;
    
    /******************************************** FIELDS END ********************************************/

    public final void loadFormations(byte side) {
        int[][] matrix = side == 0 ? financialStatus : npcStats;
        int[] data = null;
        if (side == 0) {
            data = readIntArray("/rreg");
        } else if (side == 1) {
            data = readIntArray("/sreg");
        } else if (side == 2) {
            data = readIntArray("/greg");
        } else if (side == 3) {
            data = readIntArray("/freg");
        } else if (side == 4) {
            data = readIntArray("/dreg");
        }
        // The last row is never filled. Each filled row takes four ints in order into columns 16
        // to 19, so the resource needs at least 4 × (rows − 1) values; with 6 rows that is 20.
        for (int i = 0; i < matrix.length - 1; i++) {
            matrix[i][16] = data[i * 4 + 0];
            matrix[i][17] = data[i * 4 + 1];
            matrix[i][18] = data[i * 4 + 2];
            matrix[i][19] = data[i * 4 + 3];
            // Side 0 is mirrored here and mirrored again when pitchSide is 1, so with both the x
            // columns 16 and 18 keep the values read. The y columns 17 and 19 are never mirrored.
            if (side == 0) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
            if (pitchSide == 1) {
                matrix[i][16] = mirrorX(matrix[i][16]);
                matrix[i][18] = mirrorX(matrix[i][18]);
            }
        }
    }
    
    /**
     * True when the selected player is on the half picked by field 15 of slot 4: left of CENTER_X
     * when it is 1, at or right of CENTER_X otherwise.
     */
    public final boolean canPlay(byte side) {
        if (getPlayerField(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, selectedPlayer) < GameScreen2.CENTER_X) {
                return true;
            } else return false;
        } else {
            if (getPlayerX(side, selectedPlayer) < GameScreen2.CENTER_X) return false; else return true;
        }
    }
    
    /**
     * Non-zero only on the half where canPlay returns true; on the other half the offset is 0.
     */
    public final int lineOffset(byte side) {
        int offset = 0;
        if (getPlayerField(side, (byte) 4, 15) == 1) {
            if (getPlayerX(side, selectedPlayer) < GameScreen2.CENTER_X) {
                // The shift applies after the subtraction, giving half the signed distance rounded
                // toward negative infinity: 3 units left of CENTER_X gives -2, 5 units right gives
                // 2.
                offset = getPlayerX(side, selectedPlayer) - GameScreen2.CENTER_X >> 1;
            } else offset = 0;
        } else {
            if (getPlayerX(side, selectedPlayer) < GameScreen2.CENTER_X) {
                offset = 0;
            } else offset = getPlayerX(side, selectedPlayer) - GameScreen2.CENTER_X >> 1;
        }
        return offset;
    }
    
    public final void runAI() {
        if (!isGameRunning) return;
        if (isFrozen) return;
        // The AI drives the side that is not active.
        int side = activeSide == 1 ? 0 : 1;
        int enemy = side == 1 ? 0 : 1;
        // The high nibble of controllingSide holds the side allowed to move while sideLocked is
        // set.
        if (sideLocked && controllingSide >> 4 != side) {
            return;
        }
        // Full decisions run only when this cooldown is zero. updateCounter then sets it to 5, and
        // the next five calls only count down, so a full pass runs on every sixth call that gets
        // this far.
        int counter = side == 1 ? awayCooldown : homeCooldown;
        if (counter > 0) {
            decreaseCounter((byte) side);
            moveUnassignedPlayers((byte) side);
            return;
        }
        byte tracked = -1;
        // The last row is skipped, as in loadFormations. On side 1 the selected player only gets
        // updatePlayerAction.
        for (byte i = 0; i < financialStatus.length - 1; i++) {
            if (side == 1 && i == selectedPlayer) {
                updatePlayerAction((byte) side, i);
                continue;
            }
            if (side == 0 && isSupportNeeded(i)) {
                supportPlayer(i);
            }
            // Players in state 7 or 8 make no decision and only get their action updated.
            if (getPlayerState((byte) side, i) != 7 && getPlayerState((byte) side, i) != 8) {
                int[] sprite = getPlayer((byte) side, i);
                if (canPlay(activeSide) && getNearestPlayer((byte) side) == i && activePlayer != 4) {
                    int stat = getSkill((byte) side, 1);
                    // Side 1 chases one point slower than its skill.
                    if (side == 1) --stat;
                    chaseBall((byte) side, i, stat);
                    attemptTackle((byte) side, i);
                    tracked = i;
                } else if (findNearby((byte) side, i, false, getBallX(), getBallY())) {
                    // For other ball[9] values this player neither moves nor tackles this call.
                    if (ball[9] == 1 && activePlayer != 4) {
                        attemptTackle((byte) side, i);
                        tracked = i;
                    } else if (ball[9] == 0) {
                        int stat = getSkill((byte) side, 1);
                        if (side == 1) --stat;
                        chaseBall((byte) side, i, stat);
                        tracked = i;
                    }
                } else {
                    // return to the formation spot, shifted with the play
                    int[] target = new int[3];
                    target[0] = sprite[18] + lineOffset((byte) side);
                    target[1] = sprite[19];
                    performMove((byte) side, i, target);
                }
            } else updatePlayerAction((byte) side, i);
        }
        // If no one engaged, the nearest player chases at full skill, and the other side's nearest
        // chases too.
        if (getBallOwner() == 0 && tracked == -1) {
            byte nearest = getNearestPlayer((byte) side);
            int stat = getSkill((byte) side, 1);
            if (nearest != -1) chaseBall((byte) side, nearest, stat);
        }
        if (getBallOwner() == 0) {
            byte nearest = getNearestPlayer((byte) enemy);
            int stat = getSkill((byte) enemy, 1);
            if (nearest != -1) chaseBall((byte) enemy, nearest, stat); 
        }
        updateCounter((byte) side);
    }
    
    public final void clearTargets() {
        // The bound comes from financialStatus, so npcStats needs at least as many rows.
        for (byte i = 0; i < financialStatus.length; i++) {
            npcStats[i][14] = -1;
        }
    }
    
    public final void resetTeams() {
        sideLocked = false;
        for (byte i = 0; i < financialStatus.length; i++) {
            // Only columns 0 to 13 are zeroed. Columns 15 to 20, including the formation spots,
            // are kept.
            for (byte j = 0; j < 14; j++) {
                financialStatus[i][j] = 0;
            }
            financialStatus[i][14] = -1;
            financialStatus[i][9] = 2;
            financialStatus[i][21] = 0;
        }
        for (byte i = 0; i < npcStats.length; i++) {
            for (byte j = 0; j < 14; j++) {
                npcStats[i][j] = 0;
            }
            npcStats[i][14] = -1;
            npcStats[i][9] = 2;
            npcStats[i][21] = 0;
        }
        resetCounters();
    }

    public final void moveUnassignedPlayers(byte side) {
        if (sideLocked && (controllingSide >> 4) != side) {
            return;
        }
        // Side 1 moves at half speed, and at a quarter when it falls back to the nearest player:
        // skill 8 gives 4, then 2.
        int speed = getSkill(side, 1); if (side == 1) speed >>= 1;
        byte targetDefender = -1;
        int totalPlayers = getTeamSize(side);
        // A defender chases only while ball[9] is 0; otherwise targetDefender stays -1 and every
        // player just updates its action.
        if (ball[9] == 0) { 
            targetDefender = (side == 1) ? awayPassTarget : homePassTarget;
            if (targetDefender == -1) {
                targetDefender = getNearestPlayer(side);
                if (side == 1) speed >>= 1;
            }
        }
        for (byte i = 0; i < totalPlayers - 1; i++) {
            if (getPlayerState(side, i) != 7 && getPlayerState(side, i) != 8) {
                if (isPlayerHoldingBall(side, i)) {
                    // A side 0 player holding the ball is not updated here at all.
                    if (side == 1) updatePlayerAction(side, i);
                } else if (ball[9] != 0 || i != targetDefender) {
                    updatePlayerAction(side, i);
                } else chaseBall(side, i, speed);
            } else {
                updatePlayerAction(side, i);
            }
        }
    }

    public final void decreaseCounter(byte side) {
        if (side == 1) {
            if (awayCooldown > 0) --awayCooldown;
        } else if (homeCooldown > 0) --homeCooldown;
    }

    public final void updateCounter(byte side) {
        if (side == 1) {
            if (awayCooldown <= 0) awayCooldown = 5;
        } else if (homeCooldown <= 0) homeCooldown = 5;
    }

    /**
     * Format: a big-endian int count followed by that many ints. Returns null on IOException.
     */
    public final int[] readIntArray(String path) {
        DataInputStream input = null;

        try {
            input = new DataInputStream(getClass().getResourceAsStream(path));
            int nums[] = new int[input.readInt()];
            for (int i = 0; i < nums.length; ++i)
                nums[i] = input.readInt();

            return nums;
        } catch (IOException ex) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex1) { ex1.printStackTrace(); }
                // Nulled so the finally block does not close the stream a second time.
                input = null;
            }
            return null;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException ex1) { ex1.printStackTrace(); }
        }
    }

    public final boolean isMoving() {
        if (getBallOwner() == 1) {
            // Speeds are compared after fixedToInt, so components that convert to 0 count as
            // standing still.
            if (fixedToInt(getPlayer(activeSide, activePlayer)[3]) != 0 || fixedToInt(getPlayer(activeSide, activePlayer)[4]) != 0) return true; else return false;
        } else if (fixedToInt(ball[3]) != 0 || fixedToInt(ball[4]) != 0) return true; else return false;
    }

    public final int mirrorX(int originalX) {
        int x = fixedToInt(originalX);
        // Reflects about the midpoint of INNER_LEFT_X and OUTER_RIGHT_X. If they summed to 100, x
        // 30 would become 70.
        int mirrored = (GameScreen2.OUTER_RIGHT_X + GameScreen2.INNER_LEFT_X) - x;
        return intToFixed(mirrored);
    }

    public final boolean findNearby(byte side, byte player, boolean ignoreOffset, int targetX, int targetY) {
        int[] slot = getPlayer(side, player);

        int x;
        int y;

        // ignoreOffset uses columns 16 and 17 as stored; otherwise columns 18 and 19 are used,
        // with x shifted by lineOffset.
        if (ignoreOffset) {
            x = fixedToInt(slot[16]);
            y = fixedToInt(slot[17]);
        } else {
            x = fixedToInt(slot[18]) + lineOffset(side);
            y = fixedToInt(slot[19]);
        }
        
        int dx = x - targetX;
        int dy = y - targetY;
        // Comparing squares avoids a square root, and the limit is inclusive.
        int distanceSquared = (dx * dx) + (dy * dy);
        
        // within 120 units
        if (distanceSquared <= 14400) {
            return true;
        }
        
        return false;
    }
    
    public final void updateKeeper(byte side) {
        if (isFrozen) {
            return;
        }
        
        int ballY = getBallY();
        int ballX = getBallX();
        int targetX = 0;
        int targetY = 0;
        int targetZ = 0;
        
        if (isPlayerHoldingBall(side, (byte) 4)) {
            if (getPlayerField(side, (byte) 4, 9) != 3
                    && getPlayerField(side, (byte) 4, 9) != 5
                    && getPlayerField(side, (byte) 4, 9) != 4) {
                // Side 0 first walks the keeper back to goalCenterY on its goal line before it may
                // pass; side 1 skips this.
                if (side != 1 && getPlayerField(side, (byte) 4, 1) != intToFixed(goalCenterY)) {
                    int[] targetPoint = new int[3];
                    targetPoint[1] = intToFixed(goalCenterY);
                    if (getPlayerField(side, (byte) 4, 15) == 1) {
                        targetPoint[0] = intToFixed(leftLineX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    } else {
                        targetPoint[0] = intToFixed(rightLineX);
                        getPlayer(side, (byte) 4)[6] = intToFixed(-1);
                        getPlayer(side, (byte) 4)[7] = 0;
                    }
                    
                    applyForce(side, (byte) 4, targetPoint);
                    
                    // The step is doubled here; moveToFormation doubles it only when isLegacy is
                    // set.
                    setPosition(side, (byte) 4, add(velocity, velocity));
                } else {
                    // A pass is made only once timeLimit is negative. Until then side 1 picks a
                    // pass target each call, and side 0 waits.
                    if (timeLimit >= 0L) {
                        if (side == 1) {
                            awayPassTarget = pickPassTarget(side);
                            updateUnit(side);
                            return;
                        }
                        if (getPlayer(side, (byte) 4)[9] == 5) {
                            updateUnit(side);
                        }
                        return;
                    }
                    // The remainder is taken before Math.abs, so the result is always 0 to 2 and
                    // the pass goes to slot 1, 2 or 3.
                    passBall(side, (byte) (Math.abs(random.nextInt() % 3) + 1));
                }
            }
        } else if (!isSafe(side, ballX, ballY)) {
            moveToFormation(side);
        } else {
            int reserved = 0;
            if (activePlayer != 4) {
                if (getBallOwner() != 1 && (fixedToInt(ball[3]) != 0 || fixedToInt(ball[4]) != 0
                        || !isBetween(getBallY(), getPlayerY(side, (byte) 4) + 20, getPlayerY(side, (byte) 4) - 20))) {
                    if (fixedToInt(ball[3]) == 0 && fixedToInt(ball[4]) == 0) {
                        moveToFormation(side);
                    } else {
                        randomizeDirection(side);
                    }
                } else {
                    isCharging = true;
                    playerWithBall(side, true);
                }
            }
        }
        updateUnit(side);
    }
    
    public final void randomizeDirection(byte side) {
        int skill = getSkill(side, 15);
        
        if (side == 1) {
            if (awayFlags[0] == 1 && awayFlags[1] == 2) --skill;
        } else {
            if (homeFlags[0] == 1 && homeFlags[1] == 2) --skill;
        }
        
        // Field 15 skill sets the chance, one point lower when flags 0 and 1 are 1 and 2. The
        // result also becomes the ai flag for updateState.
        boolean rollResult = rollChance(skill);
        if (!rollResult && !isEnemyWithinRange(side)) {
            int[] keeper = getPlayer(side, (byte) 4);
            // A failed roll with the ball out of range sets a random diagonal, with x following
            // field 15.
            keeper[6] = keeper[15] == 1 ? 181 : -181;
            if ((Math.abs(random.nextInt() % 2)) == 0) {
                keeper[7] = 181;
            } else {
                keeper[7] = -181;
            }
        } else {
            face(side);
        }
        
        updateState(side, rollResult, !rollResult);
    }

    public final void moveToFormation(byte side) {
        int ballY = getBallY();
        int targetX = 0;
        int targetY = 0;
        
        int[] mid = new int[3];

        // Clamps the target y to the goal band. Example: center 120, half width 30, ball at y 40
        // gives 90.
        if (ballY < goalCenterY - goalHalfWidth) {
            targetY = goalCenterY - goalHalfWidth;
        } else if (ballY > goalCenterY + goalHalfWidth) {
            targetY = goalCenterY + goalHalfWidth;
        } else 
            targetY = goalCenterY;

        mid[1] = intToFixed(targetY);
        
        if (getPlayer(side, (byte) 4)[15] == 1) {
            targetX = leftLineX;
            getPlayer(side, (byte) 4)[6] = intToFixed(1);
            getPlayer(side, (byte) 4)[7] = 0;
        } else {
            targetX = rightLineX;
            getPlayer(side, (byte) 4)[6] = intToFixed(-1);
            getPlayer(side, (byte) 4)[7] = 0;
        }
        
        mid[0] = intToFixed(targetX);
        
        applyForce(side, (byte) 4, mid);

        // isLegacy is set to true in startKick and startShot when side 1 kicks.
        if (isLegacy) {
            setPosition(side, (byte) 4, add(velocity, velocity));
        } else
        setPosition(side, (byte) 4, velocity);
    }

    public final void playerWithBall(byte side, boolean ai) {
        updateState(side, ai, false);
    }
    
    public final void face(byte side) {
        int[] entity = getPlayer(side, (byte) 4);
        int[] dist = subtract(getPosition(ball), getPosition(entity));
        // A zero difference counts as negative and gives -181.
        if (dist[0] > 0) {
            entity[6] = 181;
        } else {
            entity[6] = -181;
        }
        if (dist[1] > 0) {
            entity[7] = 181;
        } else {
            entity[7] = -181;
        }
    }
    
    public final void setChasing(byte side) {
        face(side);
        int[] entity = getPlayer(side, (byte) 4);
        // reach is packed in the high 16 bits, height in the low 16 bits
        if (entity[7] == 181) {
            if (side == 0 && kickMode == 3) {
                int reach = getSkill(side, 17) >> 16;
                int height = getSkill(side, 17) & 0xffff;
                entity[1] = ball[1] - intToFixed(height);
                if (entity[6] == 181) {
                    entity[0] = ball[0] - intToFixed(reach >> 1);
                    return;
                }
                entity[0] = ball[0] + intToFixed(reach >> 1);
                return;
            }
            int reach = getSkill(side, 18) >> 16;
            int height = getSkill(side, 18) & 0xffff;
            entity[1] = ball[1] - intToFixed(height);
            // face sets field 6 only to 181 or -181, so this test matches the == 181 tests used
            // elsewhere.
            if (entity[6] > 0) {
                entity[0] = ball[0] - intToFixed(reach);
                return;
            }
            entity[0] = ball[0] + intToFixed(reach);
            return;
        }
        int reach = getSkill(side, 16) >> 16;
        int height = getSkill(side, 16) & 0xffff;
        entity[1] = ball[1] + intToFixed(height);
        if (entity[6] == 181) {
            entity[0] = ball[0] - intToFixed(reach >> 1);
            return;
        }
        entity[0] = ball[0] + intToFixed(reach >> 1);
    }

    public final void updateState(byte side, boolean ai, boolean faceDirection) {
        byte currentState = getPlayerState(side, (byte) 4);
        int[] keeper = getPlayer(side, (byte) 4);
        
        // Nothing happens while the keeper is already in state 5 or its field 12 delay is still
        // counting down in updateUnit.
        if (currentState != 5 
                && getPlayer(side, (byte) 4)[12] == 0) {
            if (ball[9] == 1 && activeSide == side) {
                setPlayerAction(side, (byte) 4);
                return;
            }
            if (isEnemyWithinRange(side)) {
                if (ai || activeSide == side) {
                    setPlayerAction(side, (byte) 4);
                    return;
                }
            } else {
                // State 5 lasts half of skill 10 calls; updateUnit counts field 11 down and then
                // sends the keeper back to its start x.
                keeper[9] = 5;
                keeper[10] = 0;
                keeper[11] = getSkill(side, 10) >> 1;
                if (ai || activeSide == side) {
                    setChasing(side);
                    if (ball[9] == 1) setHeading(activeSide, activePlayer, side);
                    setPlayerAction(side, (byte) 4);
                    return;
                }
                if (!faceDirection) face(side);
            }
            return;
        }
    }

    public final boolean isEnemyWithinRange(byte side) {
        // The side argument is not used. This is true when the ball y is strictly within twice
        // goalHalfWidth of goalCenterY: center 120, half width 30 gives y 61 to 179.
        if (Math.abs(goalCenterY - getBallY()) < goalHalfWidth + goalHalfWidth) return true; else return false;
    }
    
    public final void updateUnit(byte side) {
        int[] keeper = getPlayer(side, (byte) 4);
        int startX = side == 1 ? awayStartX : homeStartX;
        if (keeper[12] != 0) {
            keeper[12]--;
        }
        if (getPlayerState(side, (byte) 4) == 5) {
            if (keeper[11] == 0) {
                keeper[9] = 2;
                keeper[3] = 0;
                keeper[4] = 0;
                keeper[10] = 0;
                keeper[0] = intToFixed(startX);
                // After returning, field 12 is set from skill 9, which blocks updateState until it
                // counts back to 0.
                keeper[12] = getSkill(side, 9);
                keeper[7] = 0;
                keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
                return;
            }
            keeper[11]--;
            return;
        }
        // A keeper with no velocity drops to state 2; one that starts moving from state 2 goes to
        // state 0. Other states are kept.
        if (keeper[3] == 0 && keeper[4] == 0) {
            keeper[9] = 2;
            keeper[10] = 0;
        } else if (keeper[9] == 2) {
            keeper[9] = 0;
            keeper[10] = 0;
        }
        int[] next = add(getPosition(keeper), getVelocity(keeper));
        // The keeper holding the ball may stray 20 units further above or below the goal band than
        // one without it.
        if (isPlayerHoldingBall(side, (byte) 4)) {
            if (next[1] > intToFixed(goalCenterY + goalHalfWidth + 20)) {
                next[1] = intToFixed(goalCenterY + goalHalfWidth + 20);
            } else if (next[1] < intToFixed(goalCenterY - goalHalfWidth - 20)) {
                next[1] = intToFixed(goalCenterY - goalHalfWidth - 20);
            }
        } else if (next[1] > intToFixed(goalCenterY + goalHalfWidth)) {
            next[1] = intToFixed(goalCenterY + goalHalfWidth);
        } else if (next[1] < intToFixed(goalCenterY - goalHalfWidth)) {
            next[1] = intToFixed(goalCenterY - goalHalfWidth);
        }
        keeper[0] = next[0];
        keeper[1] = next[1];
        keeper[7] = 0;
        keeper[6] = keeper[15] == 1 ? intToFixed(1) : intToFixed(-1);
        // For side 1, the selected keeper's velocity is cleared after each step, so it does not
        // carry over to the next call.
        if (side == 1 && selectedPlayer == 4) {
            keeper[4] = 0;
            keeper[3] = 0;
        }
    }
    
    public final void tickDelay(byte actor) {
        if (getPlayer((byte) 0, (byte) 4)[9] != 5) {
            // The pass fires on every call while passDelay is 0 and the keeper is not in state 5;
            // this method does not reload the delay.
            if (passDelay == 0) {
                passBall((byte) 0, actor);
                return;
            } else --passDelay;
        }
    }
    
    public final void passBall(byte side, byte targetSlot)
    {
        int[] m = getPlayer(side, (byte) 4);
        int[] shortTarget = getPlayer(side, targetSlot);
        if (side == 1) {
            awayPassTarget = targetSlot;
        } else {
            homePassTarget = targetSlot;
        }
        
        int[] oldD = getDirection(m);
        
        itemIds = getPosition(shortTarget);
        int[] passDist = normalize(subtract(itemIds, getPosition(m)));

        m[6] = passDist[0];
        m[7] = passDist[1];
        
        startShot(side, (byte) 4);
        
        m[6] = oldD[0];
        m[7] = oldD[1];
    }
    
    public final void setHeading(byte side, byte slot, byte skillSide) {
        int[] player = getPlayer(side, slot);
        player[9] = 4;
        player[10] = 0;
        player[11] = getSkill(skillSide, 10);
    }
    
    public final void tryIntercept(byte side, byte target) {
        if (activePlayer == 4) return;
        int[] slot = getPlayer(side, target);
        if (activeSide != side && slot[9] != 4 && slot[9] != 3 
                && slot[12] == 0) {
            slot[9] = 3;
            slot[10] = 0;
            slot[11] = getSkill(side, 10) - 5;
            int[] v = scale(getDirection(slot), getSkill(side, 1));
            slot[3] = v[0];
            slot[4] = v[1];
            updatePlayerAction(side, target);
            return;
        }
    }
    
    public final void startKick(byte side, byte targetIndex) {
        int[] slot = getPlayer(activeSide, activePlayer);
        // This aliases ball, so the ball is changed in place.
        int[] initQueryParam = ball;
        initQueryParam[6] = slot[6];
        initQueryParam[7] = slot[7];
        // The ball starts ahead of the kicker by half of skill 3, half the ball size and 10, so it
        // begins outside the kicker.
        int setQueryParam = (getSkill(activeSide, 3) >> 1) + (intToFixed(getBallSize()) >> 1) + intToFixed(10);
        int[] newPos = add(getPosition(slot), scale(getDirection(slot), setQueryParam));
        initQueryParam[0] = newPos[0];
        initQueryParam[1] = newPos[1];
        initQueryParam[2] = 0;
        
        bonusLevel = getSkill(side, 11);
        
        // Shot speed is twice skill 11.
        int[] directionScale = scale(getDirection(initQueryParam), bonusLevel + bonusLevel);
        
        initQueryParam[3] = directionScale[0];
        initQueryParam[4] = directionScale[1];
        initQueryParam[5] = intToFixed(5);
        
        targetPlayer = 150;
        if (side == 1) {
            ++baseCounter;
            isLegacy = true;
            awayPassTarget = -1;
        } else {
            ++shieldCounter;
            homePassTarget = -1;
        }
        
        initQueryParam[9] = 0;
        
        slot[9] = 1;
        slot[10] = 0;
        if (side == 0) slot[14] = -1;
        
        updatePlayerAction(side, targetIndex);
    }
    
    public final boolean isFacingGoal(byte side) {
        if (getPlayer(side, (byte) 4)[15] == 1) {
            // A zero x direction counts as not facing the goal.
            if (ball[6] > 0) {
                return true;
            } else return false;
        } else {
            if (ball[6] < 0) {
                return true;
            } else return false;
        }
    }
    
    public final void startShot(byte side, byte targetIndex) {
        int[] slot = getPlayer(activeSide, activePlayer);
        int[] initShotParam = ball;
        initShotParam[6] = slot[6];
        initShotParam[7] = slot[7];
        int setShotParam = (getSkill(activeSide, 3) >> 1) + (intToFixed(getBallSize()) >> 1) + intToFixed(10);
        int[] newPos = add(getPosition(slot), scale(getDirection(slot), setShotParam));
        initShotParam[0] = newPos[0];
        initShotParam[1] = newPos[1];
        initShotParam[2] = 0;
        
        bonusLevel = getSkill(side, 11);
        
        Object mowDirection = null;
        
        byte passTarget = side == 1 ? awayPassTarget : homePassTarget;
        
        // Only a non-keeper kick with no pass target recorded and the ball heading toward the
        // keeper's field-15 direction takes the shot branch. passBall calls this with slot 4, so a
        // pass always takes the else branch.
        if (targetIndex != 4 
                && passTarget == -1 
                && isFacingGoal(side)) {
            int[] directionScale = scale(getDirection(initShotParam), bonusLevel + bonusLevel);
            initShotParam[3] = directionScale[0];
            initShotParam[4] = directionScale[1];
            initShotParam[5] = intToFixed(5);
            
            targetPlayer = 150;
            if (side == 1) {
                ++baseCounter;
                isLegacy = true;
            } else {
                ++shieldCounter;
            }
        } else {
            // Pass branch: uses the stored spot if set, at single rather than double speed, with a
            // larger z value (7 instead of 5) and targetPlayer 200. Neither kick counter is
            // touched.
            int[] shotDirection;
            if (side == 1) {
                if (awaySpot != null)
                shotDirection = scale(awaySpot, bonusLevel);
                else shotDirection = scale(getDirection(initShotParam), bonusLevel);
            } else {
                if (homeSpot != null)
                shotDirection = scale(homeSpot, bonusLevel);
                else shotDirection = scale(getDirection(initShotParam), bonusLevel);
            }

            initShotParam[3] = shotDirection[0];
            initShotParam[4] = shotDirection[1];
            initShotParam[5] = intToFixed(7);
            
            targetPlayer = 200;
        }
        
        initShotParam[9] = 0;
        
        slot[9] = 1;
        if (side == 0) slot[14] = -1;
        slot[10] = 0;
        
        updatePlayerAction(side, targetIndex);
    }
    
    public final int[] clampPosition(byte side, byte uid, int[] newPos) {
        // The padding is half of skill 3, the same on both sides unless the ball holder's speed
        // widens one of them.
        int leftPad = fixedToInt(getSkill(side, 3) >> 1);
        int rightPad = leftPad;
        
        int ox = 0; int oy = 0;
        int topBoundary = GameScreen2.OUTER_TOP_Y + leftPad;
        int bottomBoundary = GameScreen2.OUTER_BOTTOM_Y - leftPad;
        int leftBoundary = GameScreen2.INNER_LEFT_X + leftPad;
        int rightBoundary = GameScreen2.OUTER_RIGHT_X - leftPad;
        
        byte dir = getSlotDirection(side, uid);
        if (isPlayerHoldingBall(side, uid)) {
            int bvx = fixedToInt(ball[3]);
            if (isTopSide(dir)) topBoundary += bvx;
            
            if (isLeft(dir)) {
                leftBoundary += bvx;
                leftPad += bvx;
            } else
            if (isRight(dir)) {
                rightBoundary -= bvx;
                rightPad -= bvx;
            }
        }

        // y is clamped first so that the slanted side line is evaluated at an in-range y.
        if (fixedToInt(newPos[1]) <= topBoundary) {
            newPos[1] = intToFixed(topBoundary);
        } else if (fixedToInt(newPos[1]) >= bottomBoundary) {
            newPos[1] = intToFixed(bottomBoundary);
        }
        
        // the side lines are slanted, so the limit depends on y
        if (fixedToInt(newPos[0]) <= leftBoundary) {
            int pitchX = interpolate(GameScreen2.INNER_LEFT_X, GameScreen2.OUTER_TOP_Y, GameScreen2.OUTER_LEFT_X, GameScreen2.OUTER_BOTTOM_Y, fixedToInt(newPos[1]));
            
            if (fixedToInt(newPos[0]) <= pitchX + leftPad) {
                newPos[0] = intToFixed(pitchX + leftPad);
            }
        } else if (fixedToInt(newPos[0]) >= rightBoundary) {
            int pitchX = interpolate(GameScreen2.OUTER_RIGHT_X, GameScreen2.OUTER_TOP_Y, GameScreen2.INNER_RIGHT_X, GameScreen2.OUTER_BOTTOM_Y, fixedToInt(newPos[1]));
            
            if (fixedToInt(newPos[0]) >= pitchX - rightPad) {
                newPos[0] = intToFixed(pitchX - rightPad);
            }
        }
        
        // newPos is changed in place as well as returned.
        return newPos;
    }
    
}
