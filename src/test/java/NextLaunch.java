/*
 * Runs only in the child VM that RoundTest.k_nextLaunch starts with llk.home set to the first VM's
 * folder, so Handset.start reopens the stores RoundTest wrote, including the save rewritten to
 * stage 40. The methods run in name order on one emulator, each on the screen the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A later launch, run by RoundTest in a VM of its own on the same record stores: the CG prompt,
 * continue, the last stage and more games.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NextLaunch {

    @BeforeClass
    public static void launch() throws Exception {
        Handset.start();
        Handset.waitForState(1);
    }

    @Test
    public void a_progressLoaded() {
        // Stage 40 and 41 unlocked come from the rewritten save; the 2 wins for character 3 come
        // from RoundTest's solo and versus rounds.
        assertEquals(40, Handset.intField("mapIndex"));
        assertEquals(41, Handset.intField("mapUnlocked"));
        assertEquals(2, ((int[]) Handset.field("winCounts"))[3]);
    }

    @Test
    public void b_cgPrompt() {
        // FIRE leads to 34 here, where the first launch in MenusTest went to 29.
        Handset.go(Handset.FIRE, 34);
        Handset.go(Handset.RIGHT_SOFT, 2);
    }

    @Test
    public void c_continue() {
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
        Handset.press(Handset.RIGHT);
        Handset.waitFor("continue", () -> Handset.intField("menuIndex") == 1);
        Handset.go(Handset.FIRE, 28);
        assertEquals(40, Handset.intField("mapIndex"));
    }

    @Test
    public void d_allClear() {
        Handset.press(Handset.DOWN);
        Handset.go(Handset.FIRE, 20);
        Handset.go(Handset.FIRE, 21);
        Handset.go(Handset.FIRE, 22);
        Handset.go(Handset.FIRE, 24);
        // At stage 40 the map view sits at 0, against -80 at stage 0 in RoundTest.
        assertEquals("the top-right view", 0, Handset.intField("mapOffsetY"));
        Handset.go(Handset.FIRE, 5);
        Handset.waitFor("the go intro", () -> Handset.flag("boardReady"));
        // The last stage's bar is short and its opponent quick: time stops and slow-downs, while
        // they last, keep the win from resting on the machine's speed.
        Handset.waitFor("the end of the round", 300, () -> {
            // A time stop is used only when none is running and the bar has started; a slow-down
            // is used whenever none is running.
            if (!Handset.flag("timeStopActive") && Handset.intField("progressAmount") > 0) {
                Handset.press('#');
            }
            if (!Handset.flag("slowDownActive")) {
                Handset.press('0');
            }
            Handset.playPair();
            return Handset.roundOver();
        });
        assertTrue(Handset.flag("playerWon"));
        // LEFT_SOFT after this win leads to 31, where the wins in RoundTest led to 24.
        Handset.go(Handset.LEFT_SOFT, 31);
        Handset.go(Handset.FIRE, 2);
    }

    @Test
    public void e_moreGames() {
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
        Handset.waitFor("more games", () -> {
            // RIGHT is pressed until item 2 is reached, whatever item the title starts on.
            Handset.press(Handset.RIGHT);
            return Handset.intField("menuIndex") == 2;
        });
        Handset.press(Handset.FIRE);
        // Handset's message listener holds the text of each platform request, so exactly one entry
        // means one page was asked for.
        Handset.waitFor("the games page", () -> Handset.requests.size() == 1);
        assertTrue(Handset.requests.get(0).contains("http://games.example/"));
        Handset.waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != LLKMIDlet.instance);
        assertNotSame(LLKMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
