/*
 * Plays a fresh game from the main menu. It checks the starting state and the intro, eats every
 * pellet of level 1 to reach level 2 and the progress saved there, and then, from a written save,
 * finishes level 3 to earn a life. The ordered tests share one booted MIDlet; test 2 plays on in
 * the level that test 1 left running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A new game, a level played through to the next, and the extra life of every third level. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelsTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.boot();
    }

    @Test
    @Order(1)
    void newGameStartsLevelOneAndTheBallMoves() {
        Phone.choose(Phone.string(9));
        Phone.choose(Phone.string(14));
        // The intro text is string 23, the level, string 24 and the lives.
        Phone.waitFor("the intro", () -> Phone.screen() == Phone.SCREEN_GAME && Phone.flag("showingLevelMessage"), 10000);
        assertEquals(1, Phone.num("level"));
        assertEquals(5, Phone.num("lives"));
        assertEquals(0, Phone.num("totalScore"));
        assertEquals(Phone.string(23) + 1 + Phone.string(24) + 5, Phone.get("textBody"));

        Phone.waitForPlay();
        // The ball moves with no key held.
        int x = Phone.num("playerX"), y = Phone.num("playerY");
        Phone.sleep(200);
        assertTrue(x != Phone.num("playerX") || y != Phone.num("playerY"));
    }

    @Test
    @Order(2)
    void eatingEveryPelletFinishesTheLevel() throws Exception {
        // pelletCount must match the number of tile-4 cells in the map.
        int pellets = Phone.num("pelletCount");
        assertTrue(pellets > 1);
        List<int[]> all = Phone.findAll(4);
        assertEquals(pellets, all.size());
        // find scans again on each pass because an eaten pellet becomes tile 1, so the loop stops
        // once no tile 4 is left; pellets are taken in row-by-row order.
        for (int[] at = Phone.find(4); at != null; at = Phone.find(4)) {
            // This is copied into a final local so that the lambda can use it.
            int[] pellet = at;
            int score = Phone.num("levelScore");
            Phone.steer(pellet[0], () -> Phone.tile(pellet[0], pellet[1]) == 1, 20000);
            assertTrue(Phone.num("pelletCount") < pellets);
            assertTrue(Phone.num("levelScore") > score);
            pellets = Phone.num("pelletCount");
        }
        assertEquals(0, pellets);
        for (int[] pellet : all) {
            assertEquals(1, Phone.tile(pellet[0], pellet[1]));
        }
        Phone.waitFor("the level-done message", () -> Phone.flag("showingLevelMessage") && Phone.idle(), 5000);
        int score = Phone.num("levelScore");
        // The message begins with string 25, the level, string 26 and the level's score.
        assertTrue(((String) Phone.get("textBody")).startsWith(Phone.string(25) + 1 + Phone.string(26) + score));
        // After 1.5 s the message still shows and the level is still 1: moving on waits for FIRE.
        Phone.sleep(1500);
        assertTrue(Phone.flag("showingLevelMessage"));
        assertEquals(1, Phone.num("level"));

        Phone.tap(Phone.FIRE);
        Phone.waitFor("level 2", () -> Phone.num("level") == 2 && Phone.screen() == Phone.SCREEN_GAME, 10000);
        // Entering level 2 saved the level, the level-1 score as the total, and 5 lives.
        DataInputStream save = Phone.stream("CR-Save");
        assertEquals(2, save.readByte());
        assertEquals(score, save.readShort());
        assertEquals(5, save.readByte());
        Phone.waitForPlay();
        Phone.leaveLevel();
    }

    @Test
    @Order(3)
    void finishingTheThirdLevelGivesAnExtraLife() throws Exception {
        // Level 3 is begun with 2 lives, so the extra life shows as 3.
        Phone.continueAt(3, 10, 2);
        assertEquals(3, Phone.num("level"));
        assertEquals(2, Phone.num("lives"));
        // Taking the key (tile 2) sets hasKeyItem, which the door (tile 3) needs.
        int[] key = Phone.find(2);
        Phone.steer(key[0], () -> Phone.flag("hasKeyItem"), 20000);
        // The door is located before clear(3) changes its tile; the ball then goes back to that
        // column until all pellets count as eaten.
        int[] door = Phone.find(3);
        Phone.clear(3);
        Phone.steer(door[0], () -> Phone.flag("allPelletsEaten"), 20000);
        Phone.waitFor("the level-done message", () -> Phone.flag("showingLevelMessage") && Phone.idle(), 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("level 4", () -> Phone.num("level") == 4 && Phone.screen() == Phone.SCREEN_GAME, 10000);
        // Finishing level 3 raised the lives from 2 to 3.
        assertEquals(3, Phone.num("lives"));
        Phone.waitForPlay();
        Phone.leaveLevel();
    }
}
