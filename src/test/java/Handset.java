import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs LLKMIDlet in MicroEmulator inside the test VM, sends it key codes as the handset does and
 * reads what the game keeps. Record stores live in files under llk.home (a new folder unless the
 * property is set), so a second VM can be the next launch of the same handset.
 */
final class Handset {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The URLs the game asked the platform to open. */
    static final Vector<String> requests = new Vector<String>();

    static GameCanvas canvas;

    static void start() throws Exception {
        String home = System.getProperty("llk.home");
        if (home == null) {
            File dir = File.createTempFile("llk", "");
            dir.delete();
            dir.mkdirs();
            home = dir.getPath();
            System.setProperty("llk.home", home);
        }
        System.setProperty("user.home", home);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                requests.add(text);
            }
        });
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "LLKMIDlet"});
        waitFor("the canvas", () -> LLKMIDlet.instance != null
                && Display.getDisplay(LLKMIDlet.instance).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(LLKMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key through the emulator's display, as the handset does. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(LLKMIDlet.instance).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(LLKMIDlet.instance).getDisplayAccess().keyReleased(keyCode);
        pause(60);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down until the condition holds, then releases it. */
    static void hold(int keyCode, String what, Condition condition) {
        MIDletBridge.getMIDletAccess(LLKMIDlet.instance).getDisplayAccess().keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            MIDletBridge.getMIDletAccess(LLKMIDlet.instance).getDisplayAccess().keyReleased(keyCode);
        }
    }

    static Board board() {
        return (Board) field("board");
    }

    static boolean roundOver() {
        return flag("playerWon") || flag("playerLost");
    }

    /** Moves the round's cursor to the cell, waiting while the player is frozen or a pair clears. */
    static void moveTo(int x, int y) {
        waitFor("the cursor at " + x + "," + y, () -> {
            if (roundOver()) {
                return true;
            }
            if (!flag("playerMatchPending") && !((boolean[]) field("enemySkillOn"))[0]) {
                if (intField("selectorX") != x) {
                    press(RIGHT);
                } else if (intField("selectorY") != y) {
                    press(DOWN);
                } else {
                    return true;
                }
            }
            return false;
        });
    }

    /** Chooses a pair that the board joins and clears it with the cursor; false when none is left. */
    static boolean playPair() {
        if (intField("selectedX") >= 0) {
            moveTo(intField("selectedX"), intField("selectedY"));
            press(FIRE);
        }
        int pair = board().findPair();
        if (pair == 0 || roundOver()) {
            return false;
        }
        int first = pair / 1000;
        int second = pair % 1000;
        moveTo(first % 8 + 1, first / 8 + 1);
        press(FIRE);
        waitFor("the first cell selected", () -> roundOver() || intField("selectedX") >= 0
                || ((boolean[]) field("enemySkillOn"))[0] || board().cellAt(first % 8 + 1, first / 8 + 1) < 0);
        moveTo(second % 8 + 1, second / 8 + 1);
        press(FIRE);
        waitFor("the pair cleared", () -> roundOver() || !flag("playerMatchPending") && intField("selectedX") < 0
                || ((boolean[]) field("enemySkillOn"))[0]);
        return true;
    }

    /** Clears pairs until the round ends. */
    static void playToEnd() {
        waitFor("the end of the round", 300, () -> {
            playPair();
            return roundOver();
        });
    }

    /** The first record of the game's record store. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The progress that saveData keeps in llk: 11 win counts, 11 play counts, stage, unlocked. */
    static int[] save() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("llk")));
        int[] values = new int[24];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Presses a key and waits for the screen it leads to. */
    static void go(int keyCode, int screen) {
        press(keyCode);
        waitForState(screen);
    }

    static int state() {
        return intField("state");
    }

    /** Waits, with a bound, until the game shows the screen. */
    static void waitForState(int screen) {
        waitFor("state " + screen, () -> state() == screen);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 60, condition);
    }

    static void waitFor(String what, int seconds, Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
                }
                pause(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(String name) {
        return ((Integer) field(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) field(name)).booleanValue();
    }
}
