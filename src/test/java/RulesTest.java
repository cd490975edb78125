/*
 * Tests each tile rule on the level that introduces it. Each test begins with Phone.continueAt
 * from the main menu and ends with Phone.leaveLevel back on it, so the unordered tests can share
 * one booted MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tile rules, each on the level that brings it in, begun there with Continue. */
class RulesTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.boot();
    }

    /** Waits for the ball's next bounce off the tile above it. */
    private static void bounceUp() {
        Phone.waitFor("the ball to rise", () -> Phone.num("playerVY") < 0, 5000);
        Phone.waitFor("the ball to bounce", () -> Phone.num("playerVY") > 0, 5000);
    }

    @Test
    void aColourTileGivesItsColourAndOnlyThatColourIsEaten() throws Exception {
        Phone.continueAt(2, 0, 3);
        // Pixels shift right by 4 to give 16-pixel tiles; for example, playerX 37 is column 2.
        int col = Phone.num("playerX") >> 4;
        int row = Phone.num("playerY") >> 4;
        // Walks up the ball's column to the nearest tile 5 above it.
        while (Phone.tile(col, row) != 5) {
            row--;
        }
        int[] pellet = {col, row};
        int pellets = Phone.num("pelletCount");
        bounceUp();
        // While the type is 0, the ball bounces off tile 5, which stays in place, and the count is
        // unchanged.
        assertEquals(0, Phone.num("playerType"));
        assertEquals(5, Phone.tile(pellet[0], pellet[1]));
        assertEquals(pellets, Phone.num("pelletCount"));

        int[] changer = Phone.find(11);
        // Touching tile 11 sets type 1 and leaves the tile in place.
        Phone.steer(changer[0], () -> Phone.num("playerType") == 1, 20000);
        assertEquals(11, Phone.tile(changer[0], changer[1]));
        // With type 1 the same pellet is eaten and becomes tile 1.
        Phone.steer(pellet[0], () -> Phone.tile(pellet[0], pellet[1]) == 1, 20000);
        assertEquals(1, Phone.num("playerType"));
        Phone.leaveLevel();
    }

    @Test
    void theDoorOpensOnlyOnceTheKeyIsTaken() throws Exception {
        Phone.continueAt(3, 0, 3);
        int[] door = Phone.find(3);
        bounceUp();
        // The ball starts under the door and bounces off it while the door stays shut.
        assertEquals(door[0], Phone.num("playerX") >> 4);
        assertEquals(3, Phone.tile(door[0], door[1]));

        int[] key = Phone.find(2);
        Phone.steer(key[0], () -> Phone.flag("hasKeyItem"), 20000);
        // The key's tile empties, but the door stays 3 until the ball reaches it holding the key.
        assertEquals(1, Phone.tile(key[0], key[1]));
        assertEquals(3, Phone.tile(door[0], door[1]));
        Phone.steer(door[0], () -> Phone.tile(door[0], door[1]) == 1, 20000);
        Phone.leaveLevel();
    }

    @Test
    void aBlockOfTheBallsColourIsPushedOneTileOn() throws Exception {
        Phone.continueAt(4, 0, 3);
        int[] block = Phone.find(17);
        assertEquals(0, Phone.num("playerType"));
        // The ball starts one column left of the block (tile 17), with an empty tile to the
        // block's right.
        assertEquals(block[0] - 1, Phone.num("playerX") >> 4);
        assertEquals(1, Phone.tile(block[0] + 1, block[1]));

        Phone.steer(block[0], () -> Phone.tile(block[0], block[1]) != 17, 20000);
        assertEquals(1, Phone.tile(block[0], block[1]));
        // The moved block counts in blockCount until it lands in the next column.
        Phone.waitFor("the block to land", () -> Phone.num("blockCount") == 0, 2000);
        assertEquals(17, Phone.tile(block[0] + 1, block[1]));
        assertEquals(1, Phone.tile(block[0], block[1]));
        Phone.leaveLevel();
    }

    @Test
    void theDeadlyTileCostsALifeAndRestartsTheLevel() throws Exception {
        Phone.continueAt(5, 0, 3);
        int[] deadly = Phone.find(16);
        Phone.steer(deadly[0], () -> Phone.flag("showingLevelMessage"), 20000);
        Phone.waitFor("the message", Phone::idle, 2000);
        // The message is string 28 and the lives to come (2), while the field still holds 3 until
        // FIRE.
        assertEquals(Phone.string(28) + 2, Phone.get("textBody"));
        Phone.sleep(1500);
        assertEquals(Phone.SCREEN_GAME, Phone.screen());
        assertEquals(3, Phone.num("lives"));

        Phone.tap(Phone.FIRE);
        // After FIRE, level 5 restarts with 2 lives and its deadly tile back in the map.
        Phone.waitFor("the intro", () -> Phone.flag("showingLevelMessage")
                && (Phone.string(23) + 5 + Phone.string(24) + 2).equals(Phone.get("textBody")), 5000);
        assertEquals(2, Phone.num("lives"));
        assertEquals(5, Phone.num("level"));
        assertEquals(16, Phone.tile(deadly[0], deadly[1]));
        Phone.waitForPlay();
        Phone.leaveLevel();
    }
}
