/*
 * Checks GameScreen's rules directly with exact numbers: fixed-point maths, pursuit steering,
 * leaderboard order, cup progress, multi-tap name entry, record stores falling back to defaults,
 * and image decoding. All tests share the one game booted for the class, and some write record
 * stores that game later reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.game;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and matches rest on, called on the running game while it waits in the main menu. */
public class RulesTest {
    @BeforeClass
    public static void boot() {
        Emulator.toMainMenu();
    }

    @Test
    public void fixedPointMathsKeepsEightFractionBits() {
        // 256 stands for 1.0. Here 2.0 times 1.5 is 3.0, so 512 times 384 gives 768, and 768 over
        // 512 gives 384.
        assertEquals(768, GameScreen.fixedMul(512, 384));
        assertEquals(384, GameScreen.fixedDiv(768, 512));
        assertEquals("division by zero gives zero", 0, GameScreen.fixedDiv(768, 0));
        // The square root of 4.0 is 2.0. Converting -0.5 gives -1, so conversion rounds down, not
        // toward zero.
        assertEquals(512, GameScreen.fixedSqrt(1024));
        assertEquals(-1, GameScreen.fixedToInt(-128));
        assertEquals(5, GameScreen.interpolate(0, 0, 10, 10, 5));
        // Both ends count, and the bounds may come in either order.
        assertTrue(GameScreen.isBetween(10, 10, 20));
        assertTrue(GameScreen.isBetween(15, 20, 10));
        assertFalse(GameScreen.isBetween(21, 10, 20));
    }

    @Test
    public void aChaserLeadsATargetCrossingItsPathByTheMiddleFactor() {
        int one = GameScreen.intToFixed(1);
        int[] target = {GameScreen.intToFixed(10), 0, 0};
        int[] crossing = {0, one, 0};
        int[] lead = game.pursuitSteering(new int[3], new int[] {one, 0, 0}, new int[] {one, 0, 0}, target, crossing, crossing,
                GameScreen.intToFixed(100));
        // ahead and facing across: factor 461 times the distance ratio 10
        assertEquals(GameScreen.fixedMul(GameScreen.intToFixed(10), 461), lead[1]);
    }

    @Test
    public void aNewScoreRanksAboveAnEqualOneAndPushesTheLastOut() {
        game.resetLeaderboard();
        for (int score = 100; score > 0; score -= 10) {
            assertTrue(game.insertHighScore("p" + score, score));
        }
        // The new 80 goes in above the 80 already there, at row 2 after 100 and 90. Every row
        // below moves down one, so p10 drops out and p20 becomes last.
        assertTrue(game.insertHighScore("tie", 80));
        assertEquals("tie", game.highScoreNames[2]);
        assertEquals("p80", game.highScoreNames[3]);
        assertEquals("p20", game.highScoreNames[9]);
        assertFalse("below all ten", game.insertHighScore("low", 5));
    }

    @Test
    public void cupLegsAlternateAndEachItemUnlocksOnce() {
        game.loadCupInfo();
        game.cupRound = 1;
        game.cupLeg = 1;
        game.quickUnlockCount = 0;
        game.cupUnlockCount = 0;
        game.multiplier = 1;
        // Winning a first leg moves to leg 2 and adds one cup unlock and one quick-game unlock,
        // within the same round.
        game.advanceCupProgress();
        assertEquals(2, game.cupLeg);
        assertEquals(1, game.cupUnlockCount);
        assertEquals(1, game.quickUnlockCount);
        assertEquals(1, game.cupRound);
        // Winning the second leg starts round 2 at leg 1 and raises the multiplier from 1 to 3.
        game.advanceCupProgress();
        assertEquals(1, game.cupLeg);
        assertEquals(2, game.cupRound);
        assertEquals(3, game.multiplier);

        game.cupUnlockCount = 5;
        game.cupLeg = 1;
        game.advanceCupProgress();
        assertEquals("period stops at 5", 5, game.cupUnlockCount);

        game.item3Unlocked = false;
        // An item unlocks only once, and item 5 is refused.
        assertTrue(game.tryUnlock((byte) 3));
        assertFalse(game.tryUnlock((byte) 3));
        assertFalse(game.tryUnlock((byte) 5));
    }

    @Test
    public void multiTapCyclesWrapsAndStopsAtSevenLetters() {
        game.playerName = "";
        game.pendingLetter = "";
        game.lastKey = -1;
        game.charIndex = -1;
        for (int press = 0; press < 6; press++) {
            game.handleNameKey('7');
        }
        assertEquals("p q r s 7 p", "p", game.pendingLetter);
        // The first 2 confirms the pending p before starting its own letter, and # confirms each
        // letter; of the ten added, the name keeps only as many as fit in seven.
        for (int letter = 0; letter < 10; letter++) {
            game.handleNameKey('2');
            game.handleNameKey('#');
        }
        assertEquals("p", game.playerName.substring(0, 1));
        assertEquals(7, game.playerName.length());
        game.playerName = "";
        game.handleNameKey('*');
        assertEquals("", game.playerName);
    }

    @Test
    public void brokenOrMissingRecordsFallBackToDefaults() throws Exception {
        // A one-byte record replaces the cup info. Loading then fails, returns false and sets
        // round and leg back to 1 over the 4 set here.
        RecordStore store = RecordStore.openRecordStore("cruf_cupinfo", true);
        byte[] broken = {7};
        if (store.getNumRecords() > 0) {
            store.setRecord(1, broken, 0, 1);
        } else {
            store.addRecord(broken, 0, 1);
        }
        store.closeRecordStore();
        game.cupRound = 4;
        assertFalse(game.loadCupInfo());
        assertEquals(1, game.cupRound);
        assertEquals(1, game.cupLeg);
        assertTrue("the defaults are written back", game.loadCupInfo());

        try {
            // Deleted so that the leaderboard store is absent; the first load then returns false
            // and fills the default table.
            RecordStore.deleteRecordStore("cruf_ldrboard");
        } catch (RecordStoreNotFoundException e) {
            // never written yet: missing either way
        }
        assertFalse(game.loadLeaderboard());
        assertEquals("c.ronaldo", game.highScoreNames[0]);
        assertTrue(game.loadLeaderboard());
    }

    @Test
    public void sheetsDecodeAndPalettePairsApplyInOrder() {
        // This sheet gives one frame of 20 by 102 pixels.
        Image[] frames = game.loadSingleSheet("/goal1.cpf", true);
        assertEquals(1, frames.length);
        assertEquals(20, frames[0].getWidth());
        assertEquals(102, frames[0].getHeight());

        byte[][] palette = {{1, 1, 1}, {5, 5, 5}};
        byte[][] pairs = {{1, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 3, 3}};
        // Pairs apply in order, so 1 becomes 2 and then 3, while 5 matches no pair.
        game.remapPalette(palette, pairs);
        assertArrayEquals(new byte[] {3, 3, 3}, palette[0]);
        assertArrayEquals(new byte[] {5, 5, 5}, palette[1]);

        // A width above 255 whose low byte is 128 or more: 384 px (bytes 0 0 1 128), one row.
        byte[] wide = new byte[8 + 385];
        wide[2] = 1;
        wide[3] = (byte) 128;
        wide[7] = 1;
        // Read as a signed byte, 128 would give 256 minus 128, a width of 128 instead of 384.
        assertEquals(384, game.createPngImage(wide, game.buildPaletteChunk(palette)).getWidth());

        assertFalse(game.loadImage(0, "missing"));
    }
}
