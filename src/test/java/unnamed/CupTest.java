package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;
import static unnamed.Emulator.kickOff;
import static unnamed.Emulator.playFirstHalf;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressAll;
import static unnamed.Emulator.sleep;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitState;
import static unnamed.GameCanvas.keyBack;
import static unnamed.GameCanvas.keyDown;
import static unnamed.GameCanvas.keySelect;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One cup run: the tests follow each other in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    private static final int FIVE = '5';

    /** Plays the match on screen to its end with this score, then leaves the result picture. */
    private static void playTo(int mine, int theirs) {
        waitState(15);
        playFirstHalf();
        GameScreen.homeGoals = mine;
        GameScreen.awayGoals = theirs;
        press(FIVE);
        kickOff();
        waitFor(() -> GameScreen.matchOver, 5000);
        press(FIVE);
        waitState(19);
        waitFor(() -> game.gameState != 19, 10000);
    }

    private static void openCup() {
        press(keyDown);
        press(keySelect);
        waitState(12);
    }

    @Test
    public void a_wonLegIsStoredAndUnlocksAnItem() {
        Emulator.toMainMenu();
        openCup();
        assertEquals(1, game.cupRound);
        press(keySelect);
        playTo(2, 0);
        assertEquals("new power item", 11, game.gameState);
        assertTrue(game.item1Unlocked);
        press(keyBack);
        waitState(12);
        assertEquals("2-0", game.legResults[0]);
        assertEquals(2, game.cupLeg);

        Emulator.restart();
        openCup();
        assertEquals("2-0", game.legResults[0]);
        assertEquals(2, game.cupLeg);
        assertEquals(1, game.cupUnlockCount);
    }

    @Test
    public void b_theItemIsUsedAndCycledInTheNextMatch() {
        press(keySelect);
        waitState(15);
        kickOff();
        press('#');
        assertEquals("one item unlocked, so # stays on it", 0, game.selectedItem);
        // The first item, refused while our selected player or their keeper has the ball, sends
        // the player underground and starts the item's recharge.
        int uses = game.homeItemUses;
        waitFor(() -> {
            game.givePossession((byte) 0, (byte) 0);
            press('*');
            return game.homeItemStatus[3] > 0;
        }, 10000);
        assertEquals(uses - 1, game.homeItemUses);
        assertTrue(game.homeItemBannerShown);

        // Winning the second leg moves on to the next opponent; winning its first leg opens
        // that team for quick games.
        playTo(1, 0);
        waitState(12);
        assertEquals(2, game.cupRound);
        press(keySelect);
        playTo(1, 0);
        press(keyBack);
        waitState(12);
        press(keyBack);
        waitState(5);
        press(keySelect);
        waitState(7);
        press(keyDown);
        assertEquals(1, GameScreen.menuIndex);
        press(keyBack);
        waitState(5);
    }

    @Test
    public void c_aLostLegEndsTheCupAndTheScoreIsNamed() {
        openCup();
        press(keySelect);
        playTo(1, 2);
        waitState(21);
        assertEquals(1, game.cupRound);
        assertEquals(0, game.cupUnlockCount);
        int score = game.displayScore;
        assertTrue(score > 0);

        // 2 2 gives b, 3 starts d, * takes it back, # confirms, 6 gives m.
        pressAll('2', '2', '3', '*', '3', '#', '6');
        press(keySelect);
        waitState(8);
        assertEquals("bdm", game.highScoreNames[0]);
        assertEquals(score, game.highScores[0]);

        Emulator.restart();
        pressAll(keyDown, keyDown, keySelect);
        waitState(6);
        pressAll(keyDown, keySelect);
        waitState(8);
        assertEquals("bdm", game.highScoreNames[0]);
        assertEquals(score, game.highScores[0]);
    }
}
