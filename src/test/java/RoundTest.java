import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Handset.press(Handset.FIRE);
        Handset.waitForState(2);
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
    }

    @Test
    public void a_modeMenu() {
        Handset.press(Handset.FIRE);
        Handset.waitForState(28);
        Handset.press(Handset.DOWN);
        Handset.waitFor("versus", () -> Handset.intField("modeId") == 1);
        Handset.press(Handset.UP);
        Handset.waitFor("solo", () -> Handset.intField("modeId") == 0);
        Handset.press(Handset.RIGHT_SOFT);
        Handset.waitForState(2);
        Handset.waitFor("the title", () -> Handset.flag("logoDone"));
        Handset.press(Handset.FIRE);
        Handset.waitForState(28);
        Handset.press(Handset.FIRE);
        Handset.waitForState(21);
    }
}
