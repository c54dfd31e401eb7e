// Stand-in for the Nokia UI API's DirectGraphics: mirrored images and 16-bit ARGB 4444 pixels,
// done with MIDP's own Graphics. The target image comes from MicroEmulator's DisplayGraphics.getImage(),
// called by name: the MIDlet class loader holds a copy of that interface of its own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Other manipulations draw unflipped here, unlike Nokia's, which also flips vertically and
        // rotates.
        if (manipulation == FLIP_HORIZONTAL) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            ((Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0])).getRGB(argb, 0, width, x, y, width, height);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                pixels[offset + j * scanlength + i] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
            }
        }
    }

    /**
     * Ignores manipulation and format: always 4444, unflipped.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = pixels[offset + j * scanlength + i];
                // Each 4-bit channel n becomes the 8-bit n * 17, so 0xF gives 0xFF.
                argb[j * width + i] = (p >> 12 & 0xF) * 17 << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
