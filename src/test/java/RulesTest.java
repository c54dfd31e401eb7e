import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends Phone {

    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    @Test
    public void textIsDecodedMeasuredAndWrappedWithAFontOfGlyphs() throws Exception {
        midlet.asciiMode = false;
        midlet.glyphKeys = new String[]{"a", "xb", "-"};
        midlet.fontImages = new Image[]{Image.createImage(3, 5), Image.createImage(4, 5), Image.createImage(2, 5)};
        midlet.spaceCharWidth = 2;
        midlet.charGap = 1;
        midlet.lineHeight = 5;
        midlet.lineGap = 1;
        midlet.noChar = '\uffff';
        midlet.noCharAlt = '\ufffe';
        midlet.dashChar = '\u0002';

        assertEquals("\u0000\u0001\uffff\u0000\ufffe\u0001", canvas.decodeText("ab a\nb", midlet.glyphKeys));
        assertEquals(4 + 5 + 2 + 4, canvas.measureText("\u0000\u0001\uffff\u0000\ufffe\u0001"));

        String words = canvas.decodeText("ab ab ab", midlet.glyphKeys);
        assertEquals("\u0000\u0001\ufffe\u0000\u0001\ufffe\u0000\u0001", canvas.wrapText(words, 12));
        assertEquals(3, canvas.measureLines(canvas.wrapText(words, 12)));
        assertEquals(3 * 5 + 2 * 1, canvas.stringHeight(canvas.wrapText(words, 12)));
        assertEquals("\u0000\u0002\ufffe\u0001", canvas.wrapText(canvas.decodeText("a-b", midlet.glyphKeys), 8));
        assertEquals("\u0000\u0001\u0000\u0001", canvas.wrapText("\u0000\u0001\u0000\u0001", 12));

        assertFalse(midlet.asciiMode);
        assertEquals("abc", canvas.decodeText("abc", midlet.glyphKeys));
        assertTrue(midlet.asciiMode);
        assertEquals("a b", canvas.decodeText("a b", midlet.glyphKeys));
    }

    @Test
    public void paletteSpritesBecomeImagesAndTintWithinRange() {
        byte[] sprite = {0, 12, 0, 2, 0, 1, -61, 2, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 1};
        assertArrayEquals(new int[]{0x00000000, 0xFF00FF00}, pixels(Game.toImage(sprite)));
        byte[] tinted = Game.tintSprite(sprite, 50);
        assertArrayEquals(new int[]{0x00000000, 0xFF32FF32}, pixels(Game.toImage(tinted)));
        tinted[6] = 67;
        assertArrayEquals(new int[]{0xFFFF3232, 0xFF32FF32}, pixels(Game.toImage(tinted)));
        assertArrayEquals(new int[]{0xFFCD0000, 0xFF00CD00}, pixels(Game.toImage(Game.tintSprite(tinted, -50))));
        assertEquals((byte) 255, sprite[8]);
    }

    @Test
    public void mapKeyAnswersTheWordTheLastKeysSpelled() {
        int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM6};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(-1, canvas.mapKey(keys[i]));
        }
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM4));
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM6));
        assertEquals(0, canvas.mapKey(Canvas.KEY_NUM6));
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM6));
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM7));
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM5));
        assertEquals(-1, canvas.mapKey(Canvas.KEY_NUM4));
        assertEquals(1, canvas.mapKey(Canvas.KEY_NUM7));
    }

    @Test
    public void aTextPageScrollsOnlyWithinItsText() throws Exception {
        toMainMenu();
        StringBuffer text = new StringBuffer("1");
        for (int line = 2; line <= 30; line++) {
            text.append('\n').append(line);
        }
        midlet.currentTitle = "Title";
        midlet.currentText = text.toString();
        midlet.nextState = 5;
        midlet.applyState();
        int[] layout = (int[]) screen()[4];
        int visible = (canvas.getHeight() - 2 * (midlet.lineHeight + midlet.lineGap)) / (midlet.lineHeight + midlet.lineGap);
        press(key(Canvas.UP));
        assertEquals(0, layout[0]);
        for (int i = 0; i < 40; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(30 - visible, layout[0]);
        press(Canvas.KEY_NUM2);
        assertEquals(29 - visible, layout[0]);
    }

    @Test
    public void theFadedTitleIsDarkenedThroughDirectGraphicsPixels() {
        // The title's 0x5A2A10 in 4-bit channels is 5, 2, 1; each keeps about a fifth.
        int[] faded = pixels(midlet.fadedImage);
        assertEquals(0xFF110000, faded[0]);
        assertEquals(0xFF110000, faded[faded.length - 1]);
    }
}
