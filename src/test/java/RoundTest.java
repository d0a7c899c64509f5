/*
 * Drives one launch through Handset in name order, and each method starts on the screen the one
 * before left. The methods go from the title through mode, character and stage choice into a solo
 * round: the cursor, a failed pick, a cleared pair, items, the in-game menu and the pause. Then
 * come the saved progress, and a story round against an opponent with slow-down and freeze. The
 * last method rewrites the save and runs NextLaunch in a child VM on the same record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One launch: the title, the way to a round, a solo round and a versus story round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    @BeforeClass
    public static void launch() throws Exception {
        Handset.start();
        Handset.waitForState(1);
        Handset.go(Handset.FIRE, 2);
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
    }

    @Test
    public void a_modeMenu() {
        Handset.go(Handset.FIRE, 28);
        Handset.press(Handset.DOWN);
        Handset.waitFor("versus", () -> Handset.intField("modeId") == 1);
        Handset.press(Handset.UP);
        Handset.waitFor("solo", () -> Handset.intField("modeId") == 0);
        Handset.go(Handset.RIGHT_SOFT, 2);
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
        Handset.go(Handset.FIRE, 28);
        Handset.go(Handset.FIRE, 21);
    }

    @Test
    public void b_characterSelect() {
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.DOWN);
        Handset.waitFor("the middle row", () -> Handset.intField("roleIndex") == 4);
        Handset.press(Handset.DOWN);
        Handset.waitFor("the bottom row", () -> Handset.intField("roleIndex") == 8);
        Handset.press(Handset.UP);
        Handset.press(Handset.LEFT);
        Handset.waitFor("portrait 3", () -> Handset.intField("roleIndex") == 3);
        // roleDescriptions[3] is wrapped into roleLines, so its first line begins the text.
        String[] lines = (String[]) Handset.field("roleLines");
        assertTrue(((String[]) Handset.field("roleDescriptions"))[3].startsWith(lines[0]));
        // After backing out and in again portrait 3 is kept, and h_result counts the won round
        // under character 3.
        Handset.go(Handset.RIGHT_SOFT, 28);
        Handset.go(Handset.FIRE, 21);
    }

    @Test
    public void c_characterInfoAndMap() {
        Handset.go(Handset.FIRE, 22);
        assertTrue(((String[]) Handset.field("descLines")).length > 1);
        Handset.go(Handset.RIGHT_SOFT, 21);
        Handset.go(Handset.FIRE, 22);
        Handset.go(Handset.FIRE, 24);
        Handset.press(Handset.RIGHT);
        Handset.pause(300);
        // With only stage 0 unlocked, RIGHT on the map leaves mapIndex at 0; the 300 ms pause
        // gives the game thread time to act first.
        assertEquals("only stage 0 is unlocked", 0, Handset.intField("mapIndex"));
        assertEquals("the bottom-left view", -80, Handset.intField("mapOffsetY"));
        Handset.go(Handset.RIGHT_SOFT, 21);
        Handset.go(Handset.FIRE, 22);
        Handset.go(Handset.FIRE, 24);
    }

    @Test
    public void d_soloRound() {
        Handset.go(Handset.FIRE, 5);
        Handset.waitFor("the go intro", () -> Handset.flag("boardReady"));
        Handset.waitFor("the time bar", () -> Handset.intField("progressAmount") > 0);
        Handset.press(Handset.LEFT);
        Handset.press(Handset.UP);
        // One LEFT and one UP put the cursor at column 8, row 7, the far corner of the 8 x 7
        // board; Handset.moveTo presses only RIGHT and DOWN and relies on the same wrap.
        Handset.waitFor("the cursor wrapped", () -> Handset.intField("selectorX") == 8 && Handset.intField("selectorY") == 7);
        Board board = Handset.board();
        int[] other = findDifferentPair(board);
        Handset.moveTo(other[0], other[1]);
        Handset.press(Handset.FIRE);
        Handset.moveTo(other[2], other[3]);
        Handset.press(Handset.FIRE);
        // Picking two different tiles drops the selection without clearing anything, so all 56
        // cells stay filled.
        Handset.waitFor("the selection dropped", () -> Handset.intField("selectedX") < 0);
        assertEquals(56, board.remaining());
        Handset.playPair();
        assertEquals(54, board.remaining());
        // One cleared pair takes the board to 54 and the score to 2.
        assertEquals(2, Handset.intField("playerScore"));
    }

    @Test
    public void e_items() {
        Board board = Handset.board();
        int left = board.remaining();
        Handset.press('*');
        Handset.waitFor("the missile", () -> Handset.intField("bombCount") == 9 && !Handset.flag("bombArmed"));
        // '*' fires a missile that clears two tiles, leaving bombCount at 9 and bombArmed false.
        assertEquals(left - 2, board.remaining());
        Handset.press('#');
        Handset.waitFor("the time stop", () -> Handset.intField("loadStep") == 3);
        assertEquals(9, Handset.intField("timeStopCount"));
        int stopped = Handset.intField("progressAmount");
        Handset.pause(500);
        // '#' stops time: over 500 ms the bar amount stays where it was.
        assertEquals(stopped, Handset.intField("progressAmount"));
    }

    @Test
    public void f_gameMenu() {
        // The game menu keeps its highlight across visits. One DOWN each time goes to items 1, 2
        // and 3 (screens 26, 3 and 27), and three UP presses return to item 0, which resumes round
        // 5.
        Handset.go(Handset.LEFT_SOFT, 25);
        Handset.press(Handset.DOWN);
        Handset.go(Handset.FIRE, 26);
        Handset.go(Handset.FIRE, 25);
        Handset.press(Handset.DOWN);
        Handset.go(Handset.FIRE, 3);
        Handset.go(Handset.RIGHT_SOFT, 25);
        Handset.press(Handset.DOWN);
        Handset.go(Handset.FIRE, 27);
        Handset.go(Handset.RIGHT_SOFT, 25);
        Handset.press(Handset.UP, 3);
        Handset.go(Handset.FIRE, 5);
    }

    @Test
    public void g_pause() {
        Handset.go(Handset.RIGHT_SOFT, 35);
        Handset.go(Handset.RIGHT_SOFT, 5);
        int volume = GameCanvas.volume;
        Display display = Display.getDisplay(LLKMIDlet.instance);
        // Showing another Canvas hides the game, which moves to 30 and drops the volume to 0;
        // showing it again and pressing RIGHT_SOFT returns to the round at the old volume.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Handset.waitForState(30);
        assertEquals(0, GameCanvas.volume);
        display.setCurrent(Handset.canvas);
        Handset.go(Handset.RIGHT_SOFT, 5);
        assertEquals(volume, GameCanvas.volume);
    }

    @Test
    public void h_result() throws Exception {
        Handset.playToEnd();
        assertTrue(Handset.flag("playerWon"));
        Handset.go(Handset.LEFT_SOFT, 24);
        int[] save = Handset.save();
        // The save holds 11 win counts, then 11 play counts from index 11, then the stage and the
        // unlocked count at 22 and 23.
        assertEquals("wins of character 3", 1, save[3]);
        assertEquals("games of character 3", 1, save[11 + 3]);
        assertEquals("a solo win unlocks nothing", 1, save[23]);
        assertEquals(1, Handset.record("saverms")[0]);
    }


    @Test
    public void i_storySelection() {
        Handset.go(Handset.RIGHT_SOFT, 21);
        Handset.go(Handset.RIGHT_SOFT, 28);
        Handset.press(Handset.DOWN);
        Handset.go(Handset.FIRE, 20);
        Handset.press(Handset.RIGHT);
        Handset.waitFor("free play", () -> ((Integer) Handset.field("storyIndex")) == 1);
        Animation menu = (Animation) Handset.field("modeAnim");
        Handset.waitFor("the menu run clamped at frame 4", () -> menu.frameIndex == 4 && !Handset.flag("modeUpHeld"));
        Handset.press(Handset.LEFT);
        Handset.waitFor("story", () -> ((Integer) Handset.field("storyIndex")) == 0);
        Handset.go(Handset.RIGHT_SOFT, 28);
        Handset.go(Handset.FIRE, 20);
        Handset.go(Handset.FIRE, 21);
    }

    @Test
    public void j_versusRound() throws Exception {
        Handset.go(Handset.FIRE, 22);
        Handset.go(Handset.FIRE, 24);
        Handset.go(Handset.FIRE, 5);
        // The opponent's first cleared pair gives it score 2 and gauge 12.
        Handset.waitFor("the opponent's pair", () -> Handset.intField("enemyScore") == 2 && Handset.intField("enemyGauge") == 12);
        Handset.press('0');
        // '0' uses a slow-down: its count goes to 9 and enemySpeed to 10.
        Handset.waitFor("the slow-down", () -> Handset.intField("slowDownCount") == 9 && Handset.intField("enemySpeed") == 10);
        // Pairs are played until the player's gauge reaches 64 or no joinable pair is left.
        Handset.waitFor("a full gauge", () -> Handset.intField("playerGauge") >= 64 || !Handset.playPair());
        int enemyRow = Handset.intField("enemyY");
        // The cursor keeps its column and goes to row 1 when the opponent's row number is over 4,
        // else to row 7, before '1' drops the ice.
        Handset.moveTo(Handset.intField("selectorX"), enemyRow > 4 ? 1 : 7);
        Handset.press('1');
        // the ice falls 20 px a frame and lands on the opponent's row
        int[] landed = new int[1];
        // landed takes 20 px off the drop for each tick after the first, so drop 212 at 3 ticks
        // gives 172; the wait ends once ticks is positive and two reads of the drop agree.
        Handset.waitFor("the freeze", () -> {
            int drop = Handset.intField("playerFreezeDropY");
            int ticks = Handset.intField("playerFreezeTicks");
            landed[0] = drop - 20 * (ticks - 1);
            return ticks > 0 && drop == Handset.intField("playerFreezeDropY");
        });
        // Row tops start at 112 and lie 25 px apart: row 3 starts at 162, so landed must fall
        // above 162 and at most 182.
        int row = (Handset.intField("enemyY") - 1) * 25 + 112;
        assertTrue("landed at " + landed[0] + " for the row at " + row, landed[0] > row && landed[0] <= row + 20);
        Handset.playToEnd();
        assertTrue(Handset.flag("playerWon"));
        Handset.go(Handset.LEFT_SOFT, 24);
        int[] save = Handset.save();
        // Winning a story round selects stage 1 and unlocks 2, where the solo win left 1.
        assertEquals("the next stage is selected", 1, save[22]);
        assertEquals("and unlocked", 2, save[23]);
    }

    /** The next launch of the handset, in a VM of its own, holds a save at stage 40. */
    @Test
    public void k_nextLaunch() throws Exception {
        int[] save = Handset.save();
        save[22] = 40;
        save[23] = 41;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < save.length; i++) {
            out.writeInt(save[i]);
        }
        // Deleting and recreating the store makes the new record the first in it, with id 1, which
        // is the id Handset.record reads.
        RecordStore.deleteRecordStore("llk");
        RecordStore store = RecordStore.openRecordStore("llk", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // The child VM gets this classpath and llk.home, so NextLaunch opens these record stores;
        // JUnitCore exits with 0 only when every test passes, and its output goes to the log named
        // in the message.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dllk.home=" + System.getProperty("llk.home"), "org.junit.runner.JUnitCore", "NextLaunch")
                .redirectErrorStream(true).redirectOutput(new File("target/next-launch.log")).start();
        assertEquals("NextLaunch, see target/next-launch.log", 0, next.waitFor());
    }

    // two cells with different tiles
    private static int[] findDifferentPair(Board board) {
        for (int x = 1; x <= 8; x++) {
            // Scans row 1 for the first column whose tile differs from the tile at (1, 1).
            if (board.cellAt(x, 1) != board.cellAt(1, 1)) {
                return new int[]{1, 1, x, 1};
            }
        }
        return new int[]{1, 1, 1, 2};
    }
}
