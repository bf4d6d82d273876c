import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.StdOutAppender;

import static org.junit.Assert.assertTrue;

/** Runs the packaged MIDlet jar in MicroEmulator (headless, in this JVM) and presses its keys. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, JUMP = '5';
    static MIDlet midlet;

    /** A fresh emulator with an empty record store, on its way to the language menu. */
    static void start() throws Exception {
        StdOutAppender.enabled = false;
        if (MIDletBridge.getMicroEmulator() != null) {
            Common.dispose();
        }
        Headless.main(new String[] { new File(System.getProperty("game.jar")).toURI().toString() });
        started();
    }

    /** Ends the running MIDlet if it still runs and starts it again over the same record store. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private static void started() {
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** At the language menu, picks language 0-4 (English, French, Italian, German, Spanish) and waits for the main menu. */
    static void language(int index) throws Exception {
        waitFor("gameState", 13);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("gameState", 3);
    }

    /** From the first main menu: new game, past the intro, into play in the hub. */
    static void play() throws Exception {
        key(SELECT);
        waitFor("gameState", 11);
        key(SOFT_LEFT);
        waitFor("gameState", 4);
    }

    /** Holds a key for about one and a half frames, as a short press of a phone key. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        if (!destroyed()) {
            display().keyReleased(code);
            sync();
        }
        Thread.sleep(250);
    }

    /** Another screen covers the game for a moment, as an incoming call would. */
    static void hide() throws Exception {
        Displayable game = display().getCurrent();
        display().setCurrent(new Form(""));
        sync();
        display().setCurrent(game);
        sync();
    }

    /** Jumps and waits until the jump has landed. */
    static void jump() throws Exception {
        key(JUMP);
        Thread.sleep(400);
    }

    /** Presses the key until the CrocGame field has the value, at most ten times. */
    static void keyUntil(int code, String field, int value) throws Exception {
        for (int i = 0; i < 10 && state(field) != value; i++) {
            key(code);
        }
        assertTrue(field + " should become " + value, state(field) == value);
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static int state(String field) throws Exception {
        return ((Number) get("CrocGame", field)).intValue();
    }

    static int vars(int slot) throws Exception {
        return ((byte[]) get("GameVars", "vars"))[slot];
    }

    static void setVar(int slot, int value) throws Exception {
        ((byte[]) get("GameVars", "vars"))[slot] = (byte) value;
    }

    /** A field of the player, or of the actor with the given index when index >= 0. */
    static int actor(int index, String field) throws Exception {
        Object actor = ((Object[]) get("Level", "actors"))[index < 0 ? (Integer) get("Level", "playerIndex") : index];
        Field f = actor.getClass().getDeclaredField(field);
        return f.getInt(actor);
    }

    /** Waits up to 20 s until the CrocGame field has the value. */
    static void waitFor(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (state(field) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(field + " should become " + value + " but is " + state(field), state(field) == value);
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Class<?> type, Object argument) throws Exception {
        Method method = load(cls).getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = load(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Class<?> load(String cls) throws Exception {
        return Class.forName(cls, true, midlet.getClass().getClassLoader());
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the event thread has handled what was queued before. */
    private static void sync() throws InterruptedException {
        for (int round = 0; round < 2 && !destroyed(); round++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
    }
}
