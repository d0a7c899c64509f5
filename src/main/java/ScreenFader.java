import javax.microedition.lcdui.Graphics;

/**
 * Draws a translucent ARGB rectangle over what is already on the screen.
 */
public final class ScreenFader {

    private ScreenFader() {
    }

    public static void draw(Graphics g, int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
