/*
 * The methods share one emulator and run in name order, each starting on the screen the one before
 * left, so none can run alone. They read GameCanvas's private fields through Handset, its static
 * sound fields, and the record stores the game writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A first launch: the logo, the sound screen and intro CG, the title and its screens, then exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void launch() throws Exception {
        // Unless llk.home is already set, the record stores start in a new folder, so the game
        // sees a first launch.
        Handset.start();
    }

    private static Player music() {
        return (Player) Handset.field("midiPlayer");
    }

    @Test
    public void a_start() {
        Handset.waitForState(1);
        assertEquals("the logo was shown", 2, Handset.intField("logoTicks"));
        // started, and stopped by the game thread while the volume is 0
        assertEquals(Player.PREFETCHED, music().getState());
    }

    @Test
    public void b_soundScreenAndCg() throws Exception {
        // Seven RIGHT presses and one LEFT are expected to end on level 5; the volume follows at
        // 15 per level, 75 here and 90 at level 6 in d_soundSettings.
        Handset.press(Handset.RIGHT, 7);
        Handset.press(Handset.LEFT);
        Handset.waitFor("level 5", () -> GameCanvas.soundLevel == 5);
        assertEquals(75, GameCanvas.volume);
        assertEquals(75, ((VolumeControl) music().getControl("VolumeControl")).getLevel());
        // In a_start the track sat prefetched while the volume was 0; now it plays.
        assertEquals(Player.STARTED, music().getState());
        Handset.go(Handset.FIRE, 29);
        assertEquals(1, Handset.record("cgrms")[0]);
        Handset.waitForState(23);
        Handset.waitForState(2);
    }

    @Test
    public void c_title() {
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
        assertEquals(140, Handset.intField("logoY1"));
        Handset.press(Handset.RIGHT);
        // Item 1 is skipped here; NextLaunch, on the stores RoundTest has written, lands on it
        // with one RIGHT.
        Handset.waitFor("continue skipped", () -> Handset.intField("menuIndex") == 2);
        // From 2, two LEFT presses go 2, 0, 6, so the menu wraps both ways, and the next RIGHT
        // takes 6 back to 0.
        Handset.press(Handset.LEFT, 2);
        Handset.waitFor("the last item", () -> Handset.intField("menuIndex") == 6);
        Handset.press(Handset.RIGHT);
        Handset.waitFor("the first item", () -> Handset.intField("menuIndex") == 0);
    }

    @Test
    public void d_soundSettings() {
        // With item 1 skipped, two RIGHT presses from 0 reach item 3.
        Handset.press(Handset.RIGHT, 2);
        Handset.go(Handset.FIRE, 26);
        Player before = music();
        Handset.press(Handset.RIGHT);
        Handset.waitFor("level 6", () -> GameCanvas.soundLevel == 6);
        assertEquals(90, GameCanvas.volume);
        // Changing the level replaces the Player object.
        assertNotSame("the track restarts", before, music());
        Handset.go(Handset.FIRE, 2);
    }

    @Test
    public void e_help() {
        Handset.press(Handset.RIGHT);
        Handset.go(Handset.FIRE, 3);
        String[] lines = (String[]) Handset.field("helpLines");
        Font font = (Font) Handset.field("smallFont");
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line fits in 220 pixels of the small font.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 220);
        }
        Handset.hold(Handset.UP, "the text wrapped around", () -> Handset.intField("scrollY") < 0);
        Handset.go(Handset.RIGHT_SOFT, 2);
    }

    @Test
    public void f_about() {
        Handset.press(Handset.RIGHT);
        Handset.go(Handset.FIRE, 4);
        String credits = ((String[]) Handset.field("helpTexts"))[1];
        // helpLines now holds the wrapped credits, so its first line begins the text.
        assertTrue(credits.startsWith(((String[]) Handset.field("helpLines"))[0]));
        Handset.hold(Handset.DOWN, "the text wrapped around", () -> Handset.intField("scrollY") == 290);
        Handset.go(Handset.RIGHT_SOFT, 2);
    }

    @Test
    public void g_exit() {
        Handset.press(Handset.RIGHT);
        Handset.go(Handset.FIRE, 32);
        Handset.go(Handset.RIGHT_SOFT, 2);
        Handset.go(Handset.FIRE, 32);
        Handset.press(Handset.LEFT_SOFT);
        // LEFT_SOFT moves the exit screen to its second choice, and RIGHT_SOFT then quits.
        Handset.waitFor("the second page", () -> Handset.intField("exitChoice") == 1);
        Handset.press(Handset.RIGHT_SOFT);
        Handset.waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != LLKMIDlet.instance);
        // Handset collects each message the platform shows, so an empty list means the game asked
        // to open nothing on the way out.
        assertTrue("no page is opened", Handset.requests.isEmpty());
    }
}
