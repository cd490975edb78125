/*
 * Drives one booted game through the pause menu, Continue, the end of a game with the name entry,
 * giving up and the ending of the last level. It checks the menus, the screen state and the bytes
 * stored in CR-Save and CR-Options. The order annotations matter because each test leaves the game
 * where the next one picks it up. The name "AB" entered in test 3 is the prefill and the second
 * table row that test 5 expects, and it is part of the record that test 4 compares. Phone presses
 * the keys and reads the game's fields by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The pause menu, Continue, the end of a game with the name entry, giving up and the ending. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AroundLevelsTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.boot();
    }

    /**
     * Reads one high-score row in stored order (a byte level, a short score, a UTF name), so the
     * stream must already sit at the start of a row.
     */
    private static void assertEntry(DataInputStream save, int level, int score, String name) throws Exception {
        assertEquals(level, save.readByte());
        assertEquals(score, save.readShort());
        assertEquals(name, save.readUTF());
    }

    @Test
    @Order(1)
    void thePauseMenuHoldsTheLevelRestartsItShowsHelpAndSaves() throws Exception {
        // Starts level 2 with 4 lives, so the restart below can show one life being spent (4 to
        // 3).
        Phone.continueAt(2, 30, 4);
        Phone.pause();
        // These are the pause menu's three items while lives remain; test 4 shows item 18 in place
        // of 17 once none are left.
        assertArrayEquals(new String[] {Phone.string(17), Phone.string(16), Phone.string(19)}, Phone.menu());
        // Sampling the ball 300 ms apart shows that it stays still while the game is paused.
        int x = Phone.num("playerX"), y = Phone.num("playerY");
        Phone.sleep(300);
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
        // The right soft key closes the pause menu, and the ball moves again in the level.
        Phone.tap(Phone.SOFT2);
        Phone.waitFor("the level", () -> Phone.screen() == Phone.SCREEN_GAME, 5000);
        Phone.sleep(300);
        assertTrue(x != Phone.num("playerX") || y != Phone.num("playerY"));

        Phone.pause();
        // Restart spends a life and keeps the level: lives go from 4 to 3 and the level stays 2.
        Phone.choose(Phone.string(17));
        Phone.waitFor("the intro", () -> Phone.screen() == Phone.SCREEN_GAME && Phone.flag("showingLevelMessage"), 5000);
        assertEquals(3, Phone.num("lives"));
        assertEquals(2, Phone.num("level"));
        Phone.waitForPlay();

        Phone.pause();
        Phone.choose(Phone.string(16));
        Phone.waitFor("the help", () -> Phone.screen() == Phone.SCREEN_TEXT && Phone.idle(), 5000);
        assertEquals(Phone.string(39) + Phone.string(40), Phone.get("textBody"));
        // Back from the help leads to the pause menu, id 2.
        Phone.back(2);

        Phone.choose(Phone.string(19));
        // Leaving the level asks for confirmation with string 32; the left soft key says yes and
        // opens the game menu, id 1, which here lists Continue (13) first.
        assertEquals(Phone.string(32), Phone.dialog());
        Phone.tap(Phone.SOFT1);
        Phone.waitFor("the game menu", () -> Phone.num("menuId") == 1 && Phone.idle(), 5000);
        assertArrayEquals(new String[] {Phone.string(13), Phone.string(14), Phone.string(15), Phone.string(12)}, Phone.menu());
        // Leaving stored the progress as the record's first four bytes: level 2, score 30, lives
        // 3.
        DataInputStream save = Phone.stream("CR-Save");
        assertEquals(2, save.readByte());
        assertEquals(30, save.readShort());
        assertEquals(3, save.readByte());
    }

    @Test
    @Order(2)
    void continueStartsTheSavedLevel() {
        // This relies on test 1 ending on the game menu.
        Phone.choose(Phone.string(13));
        Phone.waitForPlay();
        assertEquals(2, Phone.num("level"));
        assertEquals(30, Phone.num("totalScore"));
        assertEquals(3, Phone.num("lives"));
        // This ends on the main menu, where test 3's continueAt begins.
        Phone.leaveLevel();
    }

    @Test
    @Order(3)
    void losingTheLastLifeRecordsTheGameUnderTheNameTyped() throws Exception {
        // With a single life, touching the deadly tile ends the game and opens the name entry.
        Phone.continueAt(5, 50, 1);
        int[] deadly = Phone.find(16);
        Phone.steer(deadly[0], () -> Phone.flag("showingLevelMessage"), 20000);
        Phone.waitFor("the message", Phone::idle, 2000);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the name entry", () -> Phone.screen() == Phone.SCREEN_ENTRY, 5000);
        assertEquals(Phone.string(48), Phone.get("inputPrompt"));
        // The entry is prefilled with the stored name and padded with blanks to six characters.
        assertEquals("F*F   ", Phone.entry());

        // UP and then three FIRE presses empty all three letters.
        Phone.tap(Phone.UP);
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.FIRE);
        }
        assertEquals("      ", Phone.entry());
        Phone.tap(Phone.SOFT2);
        // Confirming an empty name raises dialog 33, and FIRE returns to the entry.
        assertEquals(Phone.string(33), Phone.dialog());
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the name entry", () -> Phone.screen() == Phone.SCREEN_ENTRY, 5000);

        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals("AB    ", Phone.entry());
        Phone.tap(Phone.SOFT2);
        Phone.waitFor("the high scores", () -> Phone.screen() == Phone.SCREEN_TEXT, 5000);
        // The new row is ranked first.
        assertTrue(((String) Phone.get("textBody")).contains("01. AB#"));

        DataInputStream save = Phone.stream("CR-Save");
        // These skip the saved game (byte, short, byte) that comes before the table.
        save.skipBytes(4);
        assertEntry(save, 4, 50, "AB");
        // The level-4 row sits above the level-1 rows despite its lower score, and the default row
        // worth 10 is pushed out of the ten.
        for (int i = 0; i < 9; i++) {
            assertEntry(save, 1, 100 - i * 10, "F*F");
        }
        // CR-Options keeps the language and then the name, so "AB" becomes the next prefill.
        DataInputStream options = Phone.stream("CR-Options");
        options.readUTF();
        assertEquals("AB", options.readUTF());

        Phone.back(1);
        Phone.back(0);
    }

    @Test
    @Order(4)
    void givingUpWithNoLivesLeftEndsTheGameWithoutAName() throws Exception {
        // The whole record is kept so that its table can be compared after giving up.
        byte[] before = Phone.record("CR-Save");
        Phone.choose(Phone.string(9));
        Phone.choose(Phone.string(14));
        Phone.waitForPlay();
        // A new game has 5 lives; each restart spends one, so the loop sees 4 down to 0.
        for (int lives = 4; lives >= 0; lives--) {
            Phone.pause();
            Phone.choose(Phone.string(17));
            Phone.waitForPlay();
            assertEquals(lives, Phone.num("lives"));
        }
        Phone.pause();
        // With no lives left, item 18 takes the place of Restart (17).
        assertArrayEquals(new String[] {Phone.string(18), Phone.string(16), Phone.string(19)}, Phone.menu());
        Phone.choose(Phone.string(18));
        Phone.waitFor("the high scores", () -> Phone.screen() == Phone.SCREEN_TEXT, 5000);
        byte[] after = Phone.record("CR-Save");
        // Everything past the first four bytes is unchanged, so giving up adds no row, and the
        // saved level byte is back to 0.
        assertArrayEquals(Arrays.copyOfRange(before, 4, before.length), Arrays.copyOfRange(after, 4, after.length));
        assertEquals(0, after[0]);

        Phone.back(1);
        Phone.back(0);
    }

    @Test
    @Order(5)
    void finishingTheLastLevelShowsTheEndingAndRecordsTheGame() throws Exception {
        // clear(4) eats every pellet of level 15, which finishes the game.
        Phone.continueAt(15, 100, 2);
        Phone.clear(4);
        Phone.waitFor("the level-done message", () -> Phone.flag("showingLevelMessage") && Phone.idle(), 5000);
        // The row's score is the stored 100 plus the level's score, read from the message.
        int score = 100 + Phone.num("levelScore");
        Phone.tap(Phone.FIRE);
        // Screen 4 is the ending, which has no named constant in Phone.
        Phone.waitFor("the ending", () -> Phone.screen() == 4 && Phone.idle(), 5000);
        // Started, and played once: the empty track has ended, where a looping player would go on.
        assertEquals("/title.mid", Phone.get("currentMusic"));
        Phone.sleep(300);
        // After 300 ms the player has stopped even though title.mid is still the current track.
        assertNotEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
        // The frame changes while the screen stays 4, so the ending animates without moving on.
        int frame = Phone.num("animFrame");
        Phone.sleep(300);
        assertTrue(frame != Phone.num("animFrame"));
        assertEquals(4, Phone.screen());

        Phone.tap(Phone.FIRE);
        Phone.waitFor("the name entry", () -> Phone.screen() == Phone.SCREEN_ENTRY, 5000);
        // This prefill is the name that test 3 stored.
        assertEquals("AB    ", Phone.entry());
        Phone.tap(Phone.SOFT2);
        Phone.waitFor("the high scores", () -> Phone.screen() == Phone.SCREEN_TEXT, 5000);
        DataInputStream save = Phone.stream("CR-Save");
        save.skipBytes(4);
        // The new level-15 row ranks above the level-4 row from test 3.
        assertEntry(save, 15, score, "AB");
        assertEntry(save, 4, 50, "AB");
        Phone.back(1);
    }
}
