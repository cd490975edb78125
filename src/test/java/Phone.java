import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Boots the suite in MicroEmulator's headless mode with the attributes that the jar ships, presses
 * the phone's keys and reads what the game keeps. One boot per JVM: each test class gets its own.
 */
final class Phone {
    /**
     * MicroEmulator's key codes for the soft keys, fire and the four directions, as sent to the
     * display.
     */
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int SCREEN_MAINMENU = 1, SCREEN_TEXT = 2, SCREEN_GAME = 3, SCREEN_DIALOG = 5, SCREEN_ENTRY = 7, SCREEN_BRAND = 8;

    static Object midlet;
    static Object game;

    private Phone() {
    }

    /** Starts the MIDlet and waits for its main menu, past the brand screen's own 15 s. */
    static void boot() throws Exception {
        // The system property suite.attributes must point to the attributes file that the jar
        // ships.
        Headless.main(new String[] {"FFCR", "--propertiesjad", System.getProperty("suite.attributes")});
        midlet = MIDletBridge.getCurrentMIDlet();
        // get, num and flag all read fields of this gameLoop object.
        game = read(midlet, "gameLoop");
        waitFor("the brand screen", () -> screen() == SCREEN_BRAND, 5000);
        // 40 s gets past the brand screen's 15 s with room for a slow start.
        waitFor("the main menu", () -> screen() == SCREEN_MAINMENU && idle(), 40000);
    }

    static Object read(Object owner, String name) {
        try {
            // getDeclaredField looks at the object's own class only, so a field inherited from a
            // superclass is not found.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test rather than reading as null.
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return read(game, name);
    }

    static int num(String name) {
        // Any Number field can be read: byte, short and int alike.
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int screen() {
        return num("screenState");
    }

    static boolean idle() {
        return num("transitionState") == 0;
    }

    static String string(int index) {
        return ((String[]) get("strings"))[index];
    }

    static int tile(int col, int row) {
        // The map is stored row first, so the arguments are swapped on the way in.
        return ((byte[][]) get("levelTiles"))[row][col];
    }

    /** The menu's labels, as many as it holds. */
    static String[] menu() {
        // Only the first menuItemCount labels belong to the menu shown.
        String[] labels = new String[num("menuItemCount")];
        System.arraycopy((String[]) get("menuLabels"), 0, labels, 0, labels.length);
        return labels;
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true passes at once. After
        // that it is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Once the screen has settled (the name entry has no slide), presses a key and releases it when
     * the game has had time to take it: a key let go during a slide is lost.
     */
    static void tap(int key) {
        waitFor("the screen to settle", () -> idle() || screen() == SCREEN_ENTRY, 5000);
        press(key);
        // Held 150 ms, then 100 ms after, so the game loop sees both the press and the release.
        sleep(150);
        release(key);
        sleep(100);
    }

    /** Moves the menu's selection to the item with that label and chooses it. */
    static void choose(String label) {
        waitFor("a menu", () -> screen() == SCREEN_MAINMENU && idle(), 10000);
        // At most 15 DOWN taps, more than any menu here has items. The selection wraps, so any
        // label is reached.
        for (int i = 0; i < 15 && !label.equals(menu()[num("menuSelection")]); i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /**
     * Waits until the level runs: loaded, its intro shown and closed, the ball free to move. The
     * intro comes first, as the screen is already the game's while the level loads.
     */
    static void waitForPlay() {
        // The intro must show first, so a level that has not yet loaded is not taken for one
        // already running.
        waitFor("the intro", () -> flag("showingLevelMessage"), 10000);
        waitFor("the level", () -> screen() == SCREEN_GAME && !flag("showingLevelMessage") && idle(), 10000);
    }

    /** From the main menu: writes that saved game, then Play and Continue. */
    static void continueAt(int level, int score, int lives) throws Exception {
        saveGame(level, score, lives);
        choose(string(9));
        choose(string(13));
        waitForPlay();
    }

    /** From a level: the left soft key opens the pause menu. */
    static void pause() {
        tap(SOFT1);
        waitFor("the pause menu", () -> num("menuId") == 2 && screen() == SCREEN_MAINMENU && idle(), 5000);
    }

    /** Back, then waits for the menu that it leads to. */
    static void back(int menuId) {
        tap(SOFT2);
        waitFor("menu " + menuId, () -> num("menuId") == menuId && screen() == SCREEN_MAINMENU && idle(), 5000);
    }

    /** Waits for a dialog, lets it settle, and gives its text. */
    static String dialog() {
        waitFor("a dialog", () -> screen() == SCREEN_DIALOG, 5000);
        sleep(200);
        return (String) get("textBody");
    }

    /** What the name entry holds, blanks included. */
    static String entry() {
        return new String((char[]) get("inputChars"));
    }

    /** From a level: the pause menu's last item, Yes, then Back to the main menu. */
    static void leaveLevel() {
        pause();
        choose(string(19));
        dialog();
        tap(SOFT1);
        waitFor("the game menu", () -> num("menuId") == 1 && screen() == SCREEN_MAINMENU && idle(), 5000);
        back(0);
    }

    /** The column and row of each tile with that id in the level's map, row by row. */
    static List<int[]> findAll(int id) {
        List<int[]> found = new ArrayList<>();
        byte[][] tiles = (byte[][]) get("levelTiles");
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                if (tiles[row][col] == id) {
                    found.add(new int[] {col, row});
                }
            }
        }
        return found;
    }

    /** The column and row of the first tile with that id in the level's map, or null. */
    static int[] find(int id) {
        List<int[]> found = findAll(id);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Holds left or right, as a player would, until the ball is in that column, then lets go, until
     * done holds. Where the ball stays put too long, it lets go a moment to change its rhythm.
     */
    static void steer(int col, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        int count = 0;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Lets go first, so a failure leaves no key held for the next test.
                if (held != 0) {
                    release(held);
                }
                fail("the ball did not get there: column " + col);
            }
            // Tiles are 16 px wide: x 37 >> 4 is column 2.
            int ball = num("playerX") >> 4;
            int want = ball < col ? RIGHT : ball > col ? LEFT : 0;
            // Every 150 turns, about 1.5 s, the key is let go for 10 turns.
            if (++count % 150 < 10) {
                want = 0;
            }
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    press(want);
                }
                held = want;
            }
            sleep(10);
        }
        if (held != 0) {
            release(held);
        }
    }

    /** Steers the ball to each tile with that id in turn until none is left. */
    static void clear(int id) {
        // Looks again each time, as a tile that has changed no longer matches.
        for (int[] at = find(id); at != null; at = find(id)) {
            int[] tile = at;
            steer(tile[0], () -> tile(tile[0], tile[1]) != id, 30000);
        }
    }

    static byte[] record(String store) throws Exception {
        // With false the store must already exist, or openRecordStore throws. Record 1 holds the
        // whole store.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A store's record, to read as the game wrote it. */
    static DataInputStream stream(String store) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record(store)));
    }

    /** Writes a saved game into CR-Save beside the table that it holds, in the game's own format. */
    static void saveGame(int level, int score, int lives) throws Exception {
        byte[] data = record("CR-Save");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is level byte, score short and lives byte, 4 bytes in all. Larger values keep
        // only their low 8 or 16 bits.
        out.writeByte(level);
        out.writeShort(score);
        out.writeByte(lives);
        // Copies everything from offset 4, the high-score table, unchanged.
        out.write(data, 4, data.length - 4);
        writeRecord("CR-Save", bytes.toByteArray());
    }

    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Replaces record 1 whole. The store must already exist.
            rs.setRecord(1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
