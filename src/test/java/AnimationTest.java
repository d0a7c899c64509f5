/*
 * Reads the shipped animation files through Animation's two loaders and checks the play-type
 * tables they build. It then draws frame 0 of a made-up colour strip into an off-screen image and
 * reads single pixels back, to check where each flip puts the frame around its anchor. The
 * emulator is started once for the class because images need its device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {

    @BeforeClass
    public static void launch() throws Exception {
        // images need the emulator's device
        Handset.start();
    }

    /**
     * Chooses loadAlt for .a files and load for the rest; both end by closing the stream.
     */
    private static Animation read(String path) throws Exception {
        Animation animation = new Animation();
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
        if (path.endsWith(".a")) {
            animation.loadAlt(in);
        } else {
            animation.load(in);
        }
        return animation;
    }

    @Test
    public void readsTheShippedFiles() throws Exception {
        assertTrue(read("/go.bin2").frameCountsPer[0] > 20);
        Animation menu = read("/moshi.bin2");
        assertEquals(4, menu.frames.length);
        for (int t = 0; t < 4; t++) {
            assertEquals(menu.frameCountsPer[t] * 2, menu.frames[t].length);
            assertTrue(menu.frameCountsPer[t] >= 5);
        }
        assertTrue(read("/Load/loading1.a").frameCountsPer[1] >= 5);
        assertEquals(3, read("/Load/loading2.a").frames.length);
    }

    @Test
    public void mirrorsAboutTheAnchor() throws Exception {
        // bobo.a cuts 30 x 30 frames; green tells the column of this strip and blue the row
        int[] pixels = new int[90 * 30];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i gets green i % 90 and blue i / 90 and is opaque, so any pixel read back
            // names the strip cell it came from: column 29, row 15 reads 0x1D0F.
            pixels[i] = 0xFF000000 | (i % 90) << 8 | i / 90;
        }
        Image[] strip = {Image.createRGBImage(pixels, 90, 30, true)};
        Animation burst = read("/Load/bobo.a");
        // With flipX, dx is 15 - 30 = -15, so the 30 x 30 cell still covers 35..64 on the screen;
        // screen column 35 then shows source column 29, and screen row 50 shows source row 15.
        assertEquals("column 29, row 15", 0x001D0F, drawn(burst, strip, true, false, 35, 50));
        assertEquals("column 15, row 29", 0x000F1D, drawn(burst, strip, false, true, 50, 35));
        assertEquals(0x000000, drawn(burst, strip, false, false, 35, 35));
    }

    // draws frame 0 at (50, 50) and reads back one pixel
    private static int drawn(Animation animation, Image[] images, boolean flipX, boolean flipY, int x, int y) {
        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        animation.draw(g, images, 50, 50, 0, flipX, flipY);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
