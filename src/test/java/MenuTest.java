/*
 * Runs the packaged jar through Emu, pressing keys and reading CrocGame, GameVars and SoundPlayer
 * fields by reflection, to check startup, language loading, menu wrapping, options, reset, about,
 * exit with save, restart and sound requests. Each test begins with a fresh emulator and an empty
 * record store. gameState 13 is the language menu and 3 the main menu, the two states Emu.language
 * waits for.
 */
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start, languages, menus, options, about, exit, saves and sound, from the packaged jar. */
public class MenuTest {
    @Before
    public void startTheMidlet() throws Exception {
        Emu.start();
    }

    @Test
    public void startShowsSplashTitleAndRootTextThenLanguageMenu() throws Exception {
        // Only changes of gameState are kept, so the run before the language menu must be exactly
        // 14 then 1.
        List<Integer> states = new ArrayList<>();
        while (Emu.state("gameState") != 13) {
            int state = Emu.state("gameState");
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            Thread.sleep(10);
        }
        assertEquals(java.util.Arrays.asList(14, 1), states);
        assertEquals(5, Emu.state("menuId"));
        assertNotNull(Emu.get("CrocGame", "splashImage"));
        // One splash image, /s0.png, came before the title.
        assertEquals(1, Emu.state("currentStage"));
    }

    @Test
    public void eachLanguageHasItsTextsAndChoosingOneLoadsThem() throws Exception {
        // Root texts are loaded before any language is chosen; picking German, index 3, must
        // replace them with the body of /de/m.dat.
        byte[] root = (byte[]) Emu.get("CrocGame", "textData");
        Emu.language(3);
        assertEquals("/de", Emu.get("CrocGame", "resourcePrefix"));
        assertEquals(0, Emu.state("menuId"));
        byte[] german = (byte[]) Emu.get("CrocGame", "textData");
        assertFalse(java.util.Arrays.equals(root, german));
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            List<byte[]> menus = new ArrayList<>();
            for (String language : new String[] { "en", "fr", "it", "de", "es" }) {
                // Each language must ship m.dat with 26 offsets and h1.dat and h2.dat with 13
                // each; texts fails the test on any other count.
                menus.add(texts(jar, "/" + language + "/m.dat", 26));
                texts(jar, "/" + language + "/h1.dat", 13);
                texts(jar, "/" + language + "/h2.dat", 13);
            }
            assertArrayEquals(german, menus.get(3));
            for (int i = 1; i < menus.size(); i++) {
                assertFalse(java.util.Arrays.equals(menus.get(0), menus.get(i)));
            }
        }
    }

    /** Reads a text file as the game does and checks its count of offsets. */
    private static byte[] texts(JarFile jar, String name, int offsets) throws Exception {
        // Jar entry names carry no leading slash, hence substring(1). The layout is an int length,
        // that many text bytes, then an int offset count.
        DataInputStream in = new DataInputStream(jar.getInputStream(jar.getEntry(name.substring(1))));
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        assertEquals(name, offsets, in.readInt());
        return text;
    }

    @Test
    public void upAndDownWrapAndSelectActs() throws Exception {
        Emu.language(0);
        // Up from entry 0 wraps to entry 3 and Down wraps back to 0; then Down to entry 1 and
        // Select opens menu 2, the options.
        Emu.key(Emu.UP);
        assertEquals(3, Emu.state("menuIndex"));
        Emu.key(Emu.DOWN);
        assertEquals(0, Emu.state("menuIndex"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        assertEquals(2, Emu.state("menuId"));
    }

    @Test
    public void optionsTurnSoundOffAndOnAndResetAsksFirst() throws Exception {
        Emu.language(0);
        // Sound 1 plays on the main menu. Down and Select open options, then Down and Select
        // toggle sound on entry 2, whose second byte goes from 2 to 3 and whose player stops.
        assertEquals(1, Emu.get("SoundPlayer", "current"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        assertEquals(3, ((byte[][]) Emu.get("CrocGame", "menuItems"))[2][1]);
        assertEquals(-1, Emu.get("SoundPlayer", "current"));
        Emu.key(Emu.SELECT);
        assertEquals(2, ((byte[][]) Emu.get("CrocGame", "menuItems"))[2][1]);
        assertEquals(1, Emu.get("SoundPlayer", "current"));
        // Progress 3 in vars slot 13 shows what reset clears: the first Select opens confirm menu
        // 3, and the second takes its first answer, back to options with 3 kept.
        Emu.setVar(13, 3);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        assertEquals(3, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        assertEquals(2, Emu.state("menuId"));
        assertEquals(3, Emu.vars(13));
        // Reopen the confirm, move Up to the other answer, seed a score and introSeen, then
        // confirm: progress, score and introSeen are cleared and the main menu returns.
        Emu.key(Emu.SELECT);
        Emu.key(Emu.UP);
        ((byte[]) Emu.get("CrocGame", "scores"))[1] = 5;
        Emu.set("CrocGame", "introSeen", true);
        Emu.key(Emu.SELECT);
        Emu.waitFor("menuId", 0);
        Emu.waitFor("gameState", 3);
        assertEquals(0, Emu.vars(13));
        assertEquals(0, ((byte[]) Emu.get("CrocGame", "scores"))[1]);
        assertEquals(false, Emu.get("CrocGame", "introSeen"));
    }

    @Test
    public void aboutShowsTheManifestVersionInPagesAndGoesBack() throws Exception {
        Emu.language(0);
        // Two Ups from entry 0 go to 3, then 2, which opens the about screen, gameState 5.
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        assertEquals(5, Emu.state("gameState"));
        byte[] text = (byte[]) Emu.get("CrocGame", "versionText");
        StringBuilder version = new StringBuilder();
        // The version is held as glyph indices, so each character of "1.0.0" goes through
        // glyphIndex and is cut to a byte before searching versionText.
        for (char c : "1.0.0".toCharArray()) {
            version.append((char) ((Integer) Emu.call("CrocGame", "glyphIndex", int.class, (int) c) & 255));
        }
        assertTrue(new String(text, "ISO-8859-1").contains(version));
        assertTrue(Emu.state("pageCount") >= 1);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(1, Emu.state("scrollLine"));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.state("gameState"));
    }

    @Test
    public void exitNoReturnsAndYesSavesAndEnds() throws Exception {
        Emu.language(0);
        // Up wraps to entry 3, the exit confirm, menu 4. Its first answer goes back to menu 0; Up
        // then Select on the other answer ends the MIDlet.
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        assertEquals(4, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        assertEquals(0, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        assertTrue(Emu.destroyed());
        // The save closed the record store again: an open store could not be deleted.
        MIDletBridge.getRecordStoreManager().deleteRecordStore("croc2_data");
    }

    @Test
    public void secondStartContinuesTheStoredGame() throws Exception {
        Emu.language(0);
        // Seed progress 2 and scores[2], exit with save, then restart over the same record store.
        Emu.setVar(13, 2);
        ((byte[]) Emu.get("CrocGame", "scores"))[2] = 4;
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.UP);
        Emu.key(Emu.SELECT);
        Emu.restart();
        Emu.language(0);
        assertEquals(18, ((byte[][]) Emu.get("CrocGame", "menuItems"))[0][0]);
        assertEquals(2, Emu.vars(13));
        assertEquals(4, Emu.vars(202));
    }

    @Test
    public void soundRequestsReachThePlayerUnlessSoundIsOff() throws Exception {
        Emu.language(0);
        // Each pair is a request id and the index SoundPlayer.current must then hold: 4 plays 0, 6
        // plays 1, 1 plays 2.
        int[][] requests = { { 4, 0 }, { 6, 1 }, { 1, 2 } };
        for (int[] request : requests) {
            Emu.call("CrocGame", "playSoundIfOn", int.class, request[0]);
            assertEquals(request[1], Emu.get("SoundPlayer", "current"));
        }
        // Turning sound off stops the player, so current is -1, and a request made after that
        // leaves it at -1.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        Emu.call("CrocGame", "playSoundIfOn", int.class, 4);
        assertEquals(-1, Emu.get("SoundPlayer", "current"));
    }
}
