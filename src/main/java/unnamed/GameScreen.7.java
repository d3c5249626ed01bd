package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Plans side 0's moves each turn, decides whether a slot may be placed, and handles keypad name
 * entry that stores a score record.
 */
public final class GameScreen extends GameEngine
{
    public int turnCounter = 0;
    public boolean paused2 = false;
    public long startTime2 = 0;
    public GameScreen2 view;
    public static Image[] images2 = new Image[3];
    public static int frameCounter = 0;
    public byte difficulty2 = 0;
    public byte cupCount;
    public byte cursorDir;
    public byte period;
    public boolean advance;
    public Random random;
    public boolean dirty2;
    public boolean flagged;
    public static int frameCount = 0;
    public static int extraTime = 0;
    public static boolean demoMode = false;
    public static boolean cheatEnabled = false;
    public static boolean gameOver = false;
    public static int currentIndex;
    public boolean hasTrophy;
    public boolean nameSaved;
    public static long timeLimit = 3000;
    public static long pauseStart = 0;
    public static boolean hintShown = false;
    public byte currentStage;
    public static int comboCount;
    public static int[] playerState;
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
    public static long goalTime;
    public static long kickTime;
    public static int aiLevel;
    public int stepCounter;
    public int displayScore;
    public byte awayPassTarget;
    public int[] awayHistory;
    public byte controllingSide;
    public byte available;
    public int seed;
    public String playerName;
    public int lastKey;
    public int charIndex;
    public String messageText;
    
    
    /**
     * Returns false only when the side-1 slot at activeCar lies inside the box spanned by side-0
     * slots home and away, and is within getTeamStat(1) of the line between them on at least one
     * axis. Any point outside that box counts as clear.
     */
    public final boolean isClear(byte home, byte away)
    {
        int ballX = getSlotX((byte) 1, activeCar);
        int ballY = getSlotY((byte) 1, activeCar);
        int ax = getSlotX((byte) 0, home);
        int ay = getSlotY((byte) 0, home);
        int bx = getSlotX((byte) 0, away);
        int by = getSlotY((byte) 0, away);
        if(isBetween(ballX, ax, bx) && isBetween(ballY, ay, by))
        {
            int h2, v1;
            // The arguments are swapped between the two calls so that h2 is measured against ballX
            // and v1 against ballY.
            h2 = interpolate(ax, ay, bx, by, ballY);
            v1 = interpolate(ay, ax, by, bx, ballX);
            // Both gaps must exceed the stat; a gap exactly equal to it is treated as blocked.
            if(Math.abs(h2 - ballX) > getTeamStat((byte) 1) && Math.abs(v1 - ballY) > getTeamStat((byte) 1))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    //按 seed 选择战术
    public final void playTurn()
    {
        // A plan is chosen only when playerState[9] is 1. A seed outside 0 to 3 leaves the turn
        // without any move.
        if(playerState[9] == 1)
        {
            // An out-of-range activePlayer on side 0 is steered and kicked instead of following
            // any plan.
            if(isOutOfRange((byte) 0, activePlayer))
            {
                steerToward((byte) 0, activePlayer);
                startKick((byte) 0, activePlayer);
            }
            else if(seed == 0)
            {
                planStage1();
            }
            else if(seed == 1)
            {
                planStage2();
            }
            else if(seed == 2)
            {
                planStage3();
            }
            else if(seed == 3)
            {
                planStage4();
            }
        }
        else
        {
            // -1 means no pass target, and executeAction is then skipped.
            if(awayPassTarget != -1)
            {
                executeAction((byte) 0, awayPassTarget);
            }
        }
    }

    /**
     * Only the first side-0 slot found holding the ball acts, tested in the order 4, 0, 1, 2, 3.
     * If none holds it, nothing is done. planStage2 through planStage8 follow the same rule.
     */
    public final void planStage1()
    {
        // With slot 4 on the ball, the delay is 2 when isClear reports a clear line to slot 2 and
        // 3 otherwise. The other four slots are then sent to fixed values.
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 2, 24);
            placeAtDefault((byte) 0, (byte) 3, 16);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 9);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 29);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 6);
            tryAction((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 2, 23);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 29);
            tryAction((byte) 0, (byte) 0, 12);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 2, 19);
            tryAction((byte) 0, (byte) 1, 6);
            tryAction((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 2, 23);
        }
    }

    public final void planStage2()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 25);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            tryCommand((byte) 0, activePlayer, (byte) 1, 8);
            tryAction((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 27);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 2);
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 2, 29);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 29);
            tryAction((byte) 0, (byte) 0, 12);
            placeAtDefault((byte) 0, (byte) 1, 6);
            placeAtDefault((byte) 0, (byte) 3, 18);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 18);
            tryAction((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 2, 23);
        }
    }

    public final void planStage3()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 26);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 11);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 0);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            tryApproach((byte) 0, activePlayer, 8);
            placeAtDefault((byte) 0, (byte) 0, 11);
            placeAtDefault((byte) 0, (byte) 1, 1);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            if(isCloser((byte) 0, (byte) 3, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 6);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
                placeAtDefault((byte) 0, (byte) 2, 14);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 22);
                tryAction((byte) 0, (byte) 2, 23);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
            }
        }
    }

    public final void planStage4()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else
            {
                tickDelay((byte) 3);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 3);
            placeAtDefault((byte) 0, (byte) 2, 26);
            placeAtDefault((byte) 0, (byte) 3, 19);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 11);
            placeAtDefault((byte) 0, (byte) 1, 4);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 0);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 2, 14);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 8);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
                placeAtDefault((byte) 0, (byte) 3, 6);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 27);
                tryAction((byte) 0, (byte) 3, 21);
                placeAtDefault((byte) 0, (byte) 0, 11);
                placeAtDefault((byte) 0, (byte) 1, 1);
            }
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryApproach((byte) 0, activePlayer, 6);
            placeAtDefault((byte) 0, (byte) 0, 11);
            placeAtDefault((byte) 0, (byte) 1, 1);
            placeAtDefault((byte) 0, (byte) 2, 14);
        }
    }


    /**
     * Used when awayHistory starts with 1 then 4. The low four bits of controllingSide give the
     * delay; for example 0x23 gives 3.
     */
    public final void planSingle()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            tickDelay((byte) (controllingSide & 0x0F));
            placeAtDefault((byte) 0, (byte) 0, 19);
        }
        else
        {
            tryApproach((byte) 0, activePlayer, 11);
        }
    }

    

    public final void playMove()
    {
        if(playerState[9] == 1)
        {
            // This check comes before the range check, so in this case even an out-of-range
            // activePlayer follows planSingle.
            if(awayHistory[0] == 1 && awayHistory[1] == 4)
            {
                planSingle();
                return;
            }
            if(isOutOfRange((byte) 0, activePlayer))
            {
                steerToward((byte) 0, activePlayer);
                startKick((byte) 0, activePlayer);
            }
            else if(seed == 0)
            {
                planStage5();
            }
            else if(seed == 1)
            {
                planStage6();
            }
            else if(seed == 2)
            {
                planStage7();
            }
            else if(seed == 3)
            {
                planStage8();
            }
        }
        else
        {
            // The same case on this branch acts on the slot taken from controllingSide's low four
            // bits and ignores awayPassTarget.
            if(awayHistory[0] == 1 && awayHistory[1] == 4)
            {
                executeAction((byte) 0, (byte) (controllingSide & 0x0F));
                return;
            }
            if(awayPassTarget != -1)
            {
                executeAction((byte) 0, awayPassTarget);
            }
        }
    }

    public final void planStage5()
    {
        // Unlike planStage1 to planStage4, a blocked line to slot 2 falls back to slot 3, and the
        // delay drops to 1 only when both are blocked.
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 27);
            placeAtDefault((byte) 0, (byte) 2, 17);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            tryApproach((byte) 0, activePlayer, 9);
            placeAtDefault((byte) 0, (byte) 1, 13);
            placeAtDefault((byte) 0, (byte) 2, 6);
            placeAtDefault((byte) 0, (byte) 3, 23);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 0))
            {
                tryApproach((byte) 0, activePlayer, 12);
                placeAtDefault((byte) 0, (byte) 0, 5);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 0, 14);
                tryAction((byte) 0, (byte) 0, 9);
            }
            placeAtDefault((byte) 0, (byte) 2, 3);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 0))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 0, 9);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 0, 6);
                tryAction((byte) 0, (byte) 0, 9);
            }
            placeAtDefault((byte) 0, (byte) 1, 14);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 0, 18);
            tryAction((byte) 0, (byte) 2, 6);
            tryAction((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 13);
        }
    }

    public final void planStage6()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 9);
            placeAtDefault((byte) 0, (byte) 1, 26);
            placeAtDefault((byte) 0, (byte) 2, 16);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 1))
            {
                tryApproach((byte) 0, activePlayer, 5);
                placeAtDefault((byte) 0, (byte) 1, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 1, 7);
                tryAction((byte) 0, (byte) 1, 12);
            }
            placeAtDefault((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 3, 6);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            tryApproach((byte) 0, activePlayer, 12);
            placeAtDefault((byte) 0, (byte) 0, 5);
            placeAtDefault((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 1))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 1, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 1, 6);
                tryAction((byte) 0, (byte) 1, 12);
            }
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 3, 23);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 1, 21);
            tryAction((byte) 0, (byte) 1, 14);
            placeAtDefault((byte) 0, (byte) 0, 5);
            placeAtDefault((byte) 0, (byte) 2, 3);
        }
    }

    public final void planStage7()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 25);
            placeAtDefault((byte) 0, (byte) 2, 19);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 4);
                placeAtDefault((byte) 0, (byte) 2, 2);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 6);
                tryAction((byte) 0, (byte) 2, 2);
            }
            placeAtDefault((byte) 0, (byte) 1, 12);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 2))
            {
                tryApproach((byte) 0, activePlayer, 12);
                placeAtDefault((byte) 0, (byte) 2, 4);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 2, 8);
                tryAction((byte) 0, (byte) 2, 4);
            }
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            tryApproach((byte) 0, activePlayer, 2);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 12);
            placeAtDefault((byte) 0, (byte) 3, 21);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryCommand((byte) 0, activePlayer, (byte) 2, 18);
            tryAction((byte) 0, (byte) 2, 2);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 12);
        }
    }

    public final void planStage8()
    {
        if(isBallHolder((byte) 0, (byte) 4))
        {
            if(isClear((byte) 4, (byte) 2))
            {
                tickDelay((byte) 2);
            }
            else if(isClear((byte) 4, (byte) 3))
            {
                tickDelay((byte) 3);
            }
            else
            {
                tickDelay((byte) 1);
            }
            placeAtDefault((byte) 0, (byte) 0, 8);
            placeAtDefault((byte) 0, (byte) 1, 25);
            placeAtDefault((byte) 0, (byte) 2, 19);
            placeAtDefault((byte) 0, (byte) 3, 22);
        }
        else if(isBallHolder((byte) 0, (byte) 0))
        {
            if(isCloser((byte) 0, (byte) 0, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 4);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 3);
            }
            // tryAction for slot 3 runs whichever of the two branches above was taken. The two
            // remaining slots go back to their saved targets rather than to fixed values.
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 1);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(isBallHolder((byte) 0, (byte) 1))
        {
            if(isCloser((byte) 0, (byte) 1, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 12);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 14);
            }
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 2);
        }
        else if(isBallHolder((byte) 0, (byte) 2))
        {
            if(isCloser((byte) 0, (byte) 2, (byte) 3))
            {
                tryApproach((byte) 0, activePlayer, 2);
            }
            else
            {
                tryCommand((byte) 0, activePlayer, (byte) 3, 3);
            }
            tryAction((byte) 0, (byte) 3, 6);
            steerToSavedTarget((byte) 0, (byte) 0);
            steerToSavedTarget((byte) 0, (byte) 1);
        }
        else if(isBallHolder((byte) 0, (byte) 3))
        {
            tryApproach((byte) 0, activePlayer, 6);
            placeAtDefault((byte) 0, (byte) 0, 10);
            placeAtDefault((byte) 0, (byte) 1, 13);
            placeAtDefault((byte) 0, (byte) 2, 3);
        }
    }

    //按 stepCounter 选择判定方式
    public final boolean canPlace(byte slot)
    {
        // Placement is refused when available is 0 or less or canAct refuses, whatever stepCounter
        // holds. A stepCounter outside 1 to 4 also returns false.
        if(available <= 0)
        {
            return false;
        }
        if(!canAct((byte) 0, slot))
        {
            return false;
        }
        if(stepCounter == 1)
        {
            return canPlaceTypeOne(slot);
        }
        if(stepCounter == 2)
        {
            return canPlaceTypeTwo(slot);
        }
        if(stepCounter == 3)
        {
            return canPlaceTypeThree(slot);
        }
        if(stepCounter == 4)
        {
            return canPlaceTypeFour(slot);
        }
        return false;
    }

    /**
     * Needs a nonzero activeSide, a playerState[9] other than 1, a ball position that isSafe
     * rejects, and the slot within range of the ball.
     */
    public final boolean canPlaceTypeOne(byte slot)
    {
        if(activeSide == 0)
        {
            return false;
        }
        if(playerState[9] == 1)
        {
            return false;
        }
        if(isSafe((byte) 0, getBallX(), getBallY()))
        {
            return false;
        }
        if(!isWithinRange((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        return true;
    }

    public final boolean canPlaceTypeTwo(byte slot)
    {
        return isBallHolder((byte) 0, slot) && !isOutOfRange((byte) 0, slot);
    }

    public final boolean canPlaceTypeThree(byte slot)
    {
        if(activeSide == 0)
        {
            return false;
        }
        if(!isWithinRange((byte) 0, slot, false, getBallX(), getBallY()))
        {
            return false;
        }
        // Taking 130 and 60 as width and height, the box is centred across the slot's x: a slot at
        // x 200 spans 135 to 335, and the box reaches 60 from the slot's y. The point tested is
        // the activeSide player when playerState[9] is 1, and the ball otherwise.
        if(!isInsideRect(playerState[9] == 1 ? getSlotX(activeSide, activePlayer) : getBallX(), playerState[9] == 1 ? getSlotY(activeSide, activePlayer) : getBallY(), getSlotX((byte) 0, slot) - 65, getSlotY((byte) 0, slot), 130, 60))
        {
            return false;
        }
        return true;
    }

    public final boolean isOutsideCenter()
    {
        // Both bounds are exclusive. With midLineX at 300, a ball at x 200 or 400 counts as
        // outside, and one from 201 to 399 counts as inside.
        return getBallX() > GameScreen2.midLineX - 100 && getBallX() < GameScreen2.midLineX + 100 ? false : true;
    }

    public final boolean canPlaceTypeFour(byte slot)
    {
        if(!isOutsideCenter())
        {
            return false;
        }
        // Only activeSide 1 adds the range and playerState[9] checks. Any other side needs just
        // the ball outside the centre band.
        if(activeSide == 1)
        {
            if(!isWithinRange((byte) 0, slot, false, getBallX(), getBallY()))
            {
                return false;
            }
            if(playerState[9] != 1)
            {
                return false;
            }
        }
        return true;
    }


    //输入姓名时的按键处理
    public final void handleNameKey(int keyCode)
    {
        // Maps '0' to '9' onto 0 to 9. Every other key falls outside that range; for example '*'
        // (42) gives -6.
        int group = keyCode - 48;
        String chars = "";
        // The pending character is committed only when a different key follows one that is being
        // cycled. With lastKey at -1 the XOR cancels, so nothing is committed, and a repeat of the
        // same key keeps cycling. This runs before every branch below, so '*', '#' and the soft
        // keys all see a pending character already moved into playerName.
        if(((lastKey != group ? 1 : 0) ^ (lastKey == -1 ? 1 : 0)) != 0)
        {
            playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
            messageText = "";
        }
        if(keyCode == Keys.keySoftRight)
        {
            charIndex = -1;
            return;
        }
        //'*' 删除末字符
        if(keyCode == 42)
        {
            // Because the check at the top has already committed any pending character, this
            // removes the character that was showing when there was one, and the last confirmed
            // one otherwise.
            if(playerName.length() > 0)
            {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
            charIndex = -1;
            return;
        }
        //'#' 确认当前字符
        if(keyCode == 35)
        {
            playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
            messageText = "";
            // lastKey is kept while charIndex drops to -1. Pressing the same digit again raises
            // charIndex to 0, so cycling restarts at that key's first character without another
            // commit.
            charIndex = -1;
            return;
        }
        if(keyCode != Keys.keySoftLeft && keyCode != Keys.keyFire)
        {
            // New characters are refused once the name holds more than six, so typed names stop at
            // seven.
            if(playerName.length() > 6)
            {
                return;
            }
            // Key 4096 takes the first character of keyChars[0] and confirms it at once through
            // the '#' path. If that entry is empty, charAt throws, the catch keeps the previous
            // messageText, and '#' commits that instead.
            if(keyCode == 4096)
            {
                String first = view.keyChars[0];
                try
                {
                    messageText = new StringBuffer(String.valueOf(first.charAt(0))).toString();
                }
                catch(Exception e)
                {
                }
                handleNameKey(35);
                return;
            }
            //同一按键连按时轮换该键上的字符
            if(group >= 0 && group <= view.keyChars.length)
            {
                if(group != lastKey)
                {
                    charIndex = 0;
                    lastKey = group;
                }
                else
                {
                    charIndex++;
                    // Wraps back to the first character after the last one; a four-character key
                    // goes 0, 1, 2, 3, 0.
                    if(charIndex >= view.keyChars[lastKey].length())
                    {
                        charIndex = 0;
                    }
                }
            }
            else
            {
                lastKey = -1;
            }
            if(lastKey != -1)
            {
                chars = view.keyChars[lastKey];
            }
            // For a key outside the digit range, lastKey is -1 and chars stays empty, so charAt
            // throws. The catch turns that into a silent no-op that leaves messageText as it was.
            try
            {
                messageText = new StringBuffer(String.valueOf(chars.charAt(charIndex))).toString();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        // Soft-left or fire lands here. The pending character is always appended, but the name is
        // stored only in state 21.
        playerName = new StringBuffer(String.valueOf(playerName)).append(messageText).toString();
        if(currentState == 21)
        {
            if(playerName.length() == 0)
            {
                // An empty name is replaced by a fixed default so no blank record is written.
                playerName = "\u73a9\u5bb6";
            }
            // Records are loaded before adding so existing entries are kept alongside the new one.
            // They are saved before closing, and only then does the state change to 8.
            loadRecords();
            addRecord(playerName, displayScore);
            saveRecords();
            nameSaved = true;
            closeRecords();
            setState(8);
            charIndex = -1;
        }
    }

    public final void loadSoundNames()
    {
        musicFiles = new String[]{"/intro.mid", "/win.mid", "/lose.mid", "/goal.mid"};
    }
}
