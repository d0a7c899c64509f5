import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The handset's entry point: creates the one GameCanvas on the first start and shows it.
 */
public final class LLKMIDlet extends MIDlet {

    public static LLKMIDlet instance;

    private GameCanvas canvas;

    public LLKMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
