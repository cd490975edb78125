/*
 * Checks the menus from a first start in one MIDlet: the stores created with defaults, wrapping
 * selection, the music toggle, the scrolling of help and credits, the game menu and its high
 * scores, recovery from a damaged save, how the small font cuts its glyphs, and finally Exit.
 * Tests run in order and begin on the main menu; some end with a key tap that sets the selection
 * for the next. Exit comes last because it ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The menus, one MIDlet for the class: each test starts and ends on the main menu, Exit comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenusTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.boot();
    }

    /**
     * These are the main menu's five labels in order, as indexes into the game's strings.
     */
    private static String[] mainMenu() {
        return new String[] {Phone.string(9), Phone.string(10), Phone.string(16), Phone.string(11), Phone.string(12)};
    }

    /** The music setting that CR-Options holds after the language and the name. */
    private static int storedMusic() throws Exception {
        DataInputStream options = Phone.stream("CR-Options");
        options.readUTF();
        options.readUTF();
        return options.readByte();
    }

    /**
     * The default table has ten rows at level 1, worth 100 down to 10, each named F*F.
     */
    private static void assertDefaultTable(DataInputStream in) throws Exception {
        for (int i = 0; i < 10; i++) {
            assertEquals(1, in.readByte());
            assertEquals((10 - i) * 10, in.readShort());
            assertEquals("F*F", in.readUTF());
        }
    }

    @Test
    @Order(1)
    void firstStartReachesTheMainMenuAndCreatesTheStores() throws Exception {
        // A first start writes CR-Options as "en", "F*F" and music 1, and CR-Save as four zero
        // bytes before the default table.
        assertArrayEquals(mainMenu(), Phone.menu());
        DataInputStream options = Phone.stream("CR-Options");
        assertEquals("en", options.readUTF());
        assertEquals("F*F", options.readUTF());
        assertEquals(1, options.readByte());
        DataInputStream save = Phone.stream("CR-Save");
        assertEquals(0, save.readByte());
        assertEquals(0, save.readShort());
        assertEquals(0, save.readByte());
        assertDefaultTable(save);
    }

    @Test
    @Order(2)
    void mainMenuSelectionWrapsAtBothEnds() {
        // UP on the first item wraps to the fifth (0 to 4), and DOWN on the last wraps back to 0.
        assertEquals(0, Phone.num("menuSelection"));
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.num("menuSelection"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("menuSelection"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num("menuSelection"));
        Phone.tap(Phone.UP);
        assertEquals(0, Phone.num("menuSelection"));
    }

    @Test
    @Order(3)
    void optionsTurnTheMenuMusicOffAndOn() throws Exception {
        // The title music plays on the main menu.
        assertEquals("/title.mid", Phone.get("currentMusic"));
        assertEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
        Phone.choose(Phone.string(10));
        // The options menu is id 6, with one item whose label is 20 while the music is on and 21
        // while it is off.
        Phone.waitFor("the options menu", () -> Phone.num("menuId") == 6 && Phone.idle(), 5000);
        assertEquals(Phone.string(10), Phone.get("titleText"));
        assertArrayEquals(new String[] {Phone.string(20)}, Phone.menu());

        // FIRE toggles the music: off clears the player and the track and stores 0; on starts the
        // player and stores 1.
        Phone.tap(Phone.FIRE);
        assertNull(Phone.get("player"));
        assertNull(Phone.get("currentMusic"));
        assertArrayEquals(new String[] {Phone.string(21)}, Phone.menu());
        assertEquals(0, storedMusic());

        Phone.tap(Phone.FIRE);
        assertEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
        assertArrayEquals(new String[] {Phone.string(20)}, Phone.menu());
        assertEquals(1, storedMusic());

        Phone.back(0);
        assertArrayEquals(mainMenu(), Phone.menu());
        // UP moves the selection from Options back to the first item.
        Phone.tap(Phone.UP);
    }

    @Test
    @Order(4)
    void helpAndCreditsScrollAndGoBack() {
        // Help (16) and credits (11) are both longer than the screen can show.
        for (int text : new int[] {16, 11}) {
            Phone.choose(Phone.string(text));
            Phone.waitFor("the text screen", () -> Phone.screen() == Phone.SCREEN_TEXT && Phone.idle(), 5000);
            assertTrue(Phone.num("textLineCount") > Phone.num("textVisibleLines"));
            assertEquals(0, Phone.num("textScroll"));
            // Holding DOWN for 300 ms scrolls more than one line, and the scroll stops once the
            // key is released.
            Phone.press(Phone.DOWN);
            Phone.sleep(300);
            Phone.release(Phone.DOWN);
            Phone.sleep(100);
            int scrolled = Phone.num("textScroll");
            assertTrue(scrolled > 1);
            Phone.sleep(300);
            assertEquals(scrolled, Phone.num("textScroll"));

            Phone.back(0);
            assertArrayEquals(mainMenu(), Phone.menu());
            // Back keeps the selection on the item that opened the text.
            assertEquals(Phone.string(text), Phone.menu()[Phone.num("menuSelection")]);
        }
        Phone.tap(Phone.DOWN);
    }

    @Test
    @Order(5)
    void playOpensTheGameMenuAndItsHighScores() {
        Phone.choose(Phone.string(9));
        Phone.waitFor("the game menu", () -> Phone.num("menuId") == 1 && Phone.idle(), 5000);
        // With the saved level at 0, the game menu has no Continue item, unlike the menu shown in
        // AroundLevelsTest.
        assertArrayEquals(new String[] {Phone.string(14), Phone.string(15), Phone.string(12)}, Phone.menu());

        Phone.choose(Phone.string(15));
        Phone.waitFor("the high scores", () -> Phone.screen() == Phone.SCREEN_TEXT, 5000);
        String table = (String) Phone.get("textBody");
        assertTrue(table.startsWith(Phone.string(45)));
        for (int i = 1; i <= 10; i++) {
            // For example, i = 1 gives "01. F*F#[", string 46, "01#", string 47 and 100; ranks
            // below 10 are padded to two digits.
            String rank = (i < 10 ? "0" : "") + i + ". F*F#[" + Phone.string(46) + "01#" + Phone.string(47) + (110 - i * 10);
            assertTrue(table.contains(rank), rank);
        }
        Phone.back(1);
        Phone.back(0);
    }

    @Test
    @Order(6)
    void anUnreadableSaveIsReportedAndReset() throws Exception {
        byte[] data = Phone.record("CR-Save");
        // Cutting the record to 10 bytes leaves the table unreadable.
        Phone.writeRecord("CR-Save", Arrays.copyOf(data, 10));
        Phone.choose(Phone.string(9));
        // Play reports dialog 38; after FIRE the record again matches the default data and the
        // first score in memory is 100 again.
        assertEquals(Phone.string(38), Phone.dialog());
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game menu", () -> Phone.num("menuId") == 1 && Phone.screen() == Phone.SCREEN_MAINMENU, 5000);
        assertArrayEquals(data, Phone.record("CR-Save"));
        assertEquals(100, ((short[]) Phone.get("scoreValues"))[0]);
        Phone.back(0);
    }

    /** With the small font's gap, each glyph is cut from its own cell: a glyph and a gap wide. */
    @Test
    @Order(7)
    void theSmallFontCutsEachGlyphFromItsOwnCell() throws Exception {
        // The font is loaded from the real sheet and its image is then swapped by reflection, so
        // drawChar cuts from a known test sheet.
        BitmapFont font = new BitmapFont(5, 10);
        assertTrue(font.loadImage("/font-sml.png", 5, 10, 1, 0));
        // The sheet's first two cells: white, but for the second glyph, which is black
        Field sheet = BitmapFont.class.getDeclaredField("image");
        sheet.setAccessible(true);
        sheet.set(font, Image.createImage(MenusTest.class.getResourceAsStream("/cells.png")));
        Image glyph = Image.createImage(5, 10);
        // 'B' is drawn into a 5 by 10 image, and all 50 pixels must have RGB 0 (alpha is masked
        // off), so no column of a white neighbour cell is drawn.
        font.drawChar(glyph.getGraphics(), 0, 0, 'B', true);
        int[] pixels = new int[50];
        glyph.getRGB(pixels, 0, 5, 0, 0, 5, 10);
        for (int pixel : pixels) {
            assertEquals(0, pixel & 0xFFFFFF);
        }
    }

    @Test
    @Order(8)
    void exitAsksAndEndsTheMidlet() {
        // Exit first asks with string 31; the right soft key says no and keeps the main menu.
        Phone.choose(Phone.string(12));
        assertEquals(Phone.string(31), Phone.dialog());
        Phone.tap(Phone.SOFT2);
        Phone.waitFor("the main menu", () -> Phone.screen() == Phone.SCREEN_MAINMENU, 5000);

        Phone.choose(Phone.string(12));
        Phone.dialog();
        // The left soft key confirms: the brand screen shows and then the game thread ends, within
        // 25 s.
        Phone.tap(Phone.SOFT1);
        Phone.waitFor("the brand screen", () -> Phone.screen() == Phone.SCREEN_BRAND, 5000);
        Thread game = (Thread) Phone.read(Phone.midlet, "thread");
        Phone.waitFor("the end of the MIDlet", () -> !game.isAlive(), 25000);
        assertTrue(Phone.flag("exitRequested"));
        // Once the MIDlet has ended, the emulator no longer reports it as the current MIDlet.
        assertNotEquals(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
