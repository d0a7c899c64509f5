import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void launch() throws Exception {
        Handset.start();
    }

    @Test
    public void start() {
        Handset.waitForState(1);
        assertEquals(1, Handset.state());
    }
}
