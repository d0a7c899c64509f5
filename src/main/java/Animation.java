import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame player. GameCanvas's advanceAnimation and resetAnimation drive its counters; draw shows
 * one frame at an anchor point.
 *
 * Data files, big-endian: a .bin2 file holds short F, then F frames of byte image, short sx, sy,
 * w, h (the source rectangle) and short dx, dy (the piece's top-left relative to the anchor). A .a
 * file holds short W, short H: frame i is the W x H cell at (i * W, 0) of images[0], centred on
 * the anchor. Both then hold the play types: byte T, then T times byte N and N pairs of byte
 * frame, byte hold.
 */
public final class Animation {

    /**
     * Per play type, pairs: [2i] the frame id given to draw, [2i + 1] how many extra calls it
     * stays.
     */
    public int[][] frames;

    /**
     * Pairs per play type.
     */
    public int[] frameCountsPer;

    public int playType;

    public int frameIndex;

    public int tick;

    public boolean finished;

    // image, sx, sy, w, h, dx, dy per frame; null for a .a file
    private int[][] pieces;

    private int cellW;

    private int cellH;

    public void load(DataInputStream in) throws IOException {
        pieces = new int[in.readShort()][7];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i][0] = in.readByte();
            for (int j = 1; j < 7; j++) {
                pieces[i][j] = in.readShort();
            }
        }
        loadPlayTypes(in);
    }

    public void loadAlt(DataInputStream in) {
        try {
            cellW = in.readShort();
            cellH = in.readShort();
            loadPlayTypes(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadPlayTypes(DataInputStream in) throws IOException {
        frames = new int[in.readByte()][];
        frameCountsPer = new int[frames.length];
        for (int t = 0; t < frames.length; t++) {
            frameCountsPer[t] = in.readByte();
            frames[t] = new int[frameCountsPer[t] * 2];
            for (int i = 0; i < frames[t].length; i++) {
                frames[t][i] = in.readByte();
            }
        }
        in.close();
    }

    /**
     * Draws frame id frame at (x, y); flipX mirrors it left to right and flipY top to bottom,
     * about the anchor.
     */
    public void draw(Graphics g, Image[] images, int x, int y, int frame, boolean flipX, boolean flipY) {
        int[] p = pieces != null ? pieces[frame] : new int[]{0, frame * cellW, 0, cellW, cellH, -cellW / 2, -cellH / 2};
        int dx = flipX ? -p[5] - p[3] : p[5];
        int dy = flipY ? -p[6] - p[4] : p[6];
        // TRANS_MIRROR_ROT180 mirrors top to bottom; with TRANS_MIRROR as well it is TRANS_ROT180.
        int transform = (flipX ? Sprite.TRANS_MIRROR : 0) | (flipY ? Sprite.TRANS_MIRROR_ROT180 : 0);
        g.drawRegion(images[p[0]], p[1], p[2], p[3], p[4], transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
