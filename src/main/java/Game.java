/*
 * Runs the framework side of the display. A thread, started by the first showNotify, wakes every
 * tick ms: it applies the MIDlet's queued screen changes, advances the intro timer and the slide
 * offsets, and repaints any screen that isn't the game's. paint draws the intro, the loading bar,
 * menus and text pages from the Object[] held in screenData, and keyPressed edits the same arrays
 * or passes a matched button's Command to commandListener. The first paint of a loading screen
 * starts a second thread, which runs one step and then moves to the screen that step names. Text
 * is held as glyph indices into the MIDlet's font images until a missing glyph turns on asciiMode.
 * The measuring, wrapping and drawing helpers all read that same encoding.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framework's full-screen canvas. Its own thread runs the screens that GameMidlet builds in
 * screenData (1 intro, 9 menu, 10 text page, 12 loading) and the queued screen changes; state 2
 * belongs to the game, which implements the abstract methods.
 */
public abstract class Game extends Canvas implements Runnable {

    /**
     * Static handle for drawBar, which has no instance to reach the MIDlet through; it must be set
     * before drawBar runs.
     */
    public static GameMidlet midletInstance;

    // The DirectGraphics pixel format of loadFadedImage: 4 bits each of alpha, red, green, blue.
    public static int pixelFormat = DirectGraphics.TYPE_USHORT_4444_ARGB;
    /**
     * With 4 bits a channel, 15 is a channel's full value; red and green sit 8 and 4 bits up.
     */
    public static int alphaShift = 12, alphaValue = 15, redShift = 8, greenShift = 4;
    public static int redMask = 15, greenMask = 15, blueMask = 15;

    /**
     * While true, run keeps looping on screens other than loading; it is changed only through
     * setBusy.
     */
    private static boolean busy;
    private static Random random = new Random();

    public GameMidlet midlet;
    public CommandListener commandListener;
    public Command continueCommand = new Command("", 1, 0);
    public Command endCommand = new Command("", 1, 0);

    /**
     * The layout depends on state. For 1 it is {Image[][] frame sets, int[] background colours,
     * int[]{set, ms a set, ms into the set}}. For 12 it is {Gauge, int[]{step, next state}}. For 9
     * it is {background, String[] items, int[]{selected}, buttons, int[][] rows with [1] width and
     * [2] x}. For 10 it is {background, title, body, buttons, int[]{first line, line count, ..,
     * .., title x}}. Each button is {label, int[]{key code, .., .., x, clip flag}, Command}.
     */
    public Object screenData;
    /**
     * paint draws only states 1, 9, 10 and 12; for any other value it draws nothing.
     */
    public int state;
    /**
     * Another class clears this to make the next pass of run call applyState and flushPending; run
     * sets it back to true.
     */
    public boolean needsRefresh = true;
    /**
     * The slide offset of the current screen, which run shrinks toward 0 on each pass.
     */
    public int offsetX, offsetY;
    public int score;
    public boolean soundOn, vibrateOn, overlayOpen, rtlText;
    public String[] texts;
    /**
     * Holds the key code that last chose a menu's first button; in state 2, keyPressed compares
     * the next key with it.
     */
    public int lastKey;

    private Thread thread, loader;
    /**
     * tick is both the sleep between passes of run and the step of the intro timer; a slideTime of
     * 0 means screens don't slide.
     */
    private int tick = 50, slideTime;
    /**
     * words holds the digit strings from registerWord; typed holds the last keys, at most 16, that
     * mapKey matches against them.
     */
    private Vector words = new Vector();
    private StringBuffer typed = new StringBuffer();

    public Game() {
        // Full-screen mode lets getWidth and getHeight, used all through paint, cover the soft-key
        // area too.
        setFullScreenMode(true);
    }

    public abstract void initGame(Gauge gauge);

    /**
     * Called on the loader thread for step 4; the gauge is the loading screen's progress bar.
     */
    public abstract void startGame(Gauge gauge);

    /**
     * Called for step 6 with record "s"; load swallows any exception it throws and moves on to the
     * next screen anyway.
     */
    public abstract void restoreState(byte[] record, Gauge gauge) throws Exception;

    public abstract void reloadLevel(Gauge gauge);

    /**
     * Step 7 stores the result as record "s".
     */
    public abstract byte[] saveState();

    public abstract void releaseAudio();

    /**
     * keyPressed checks this in state 2 before it sends the game back to state 2.
     */
    public abstract boolean isPlaying();

    public static void setBusy(boolean b) {
        busy = b;
    }

    /**
     * Runs the framework screens while the MIDlet is busy or loading. The step of a loading screen
     * runs on a thread of its own, so the progress bar keeps being painted.
     */
    public void run() {
        // The loader thread enters run as well. It does only the loading step, then clears loader
        // so that a later loading screen can start a new one.
        if (Thread.currentThread() == loader) {
            load();
            loader = null;
            return;
        }
        // One pass runs every tick ms. The loop goes on only while busy or while the loading
        // screen is up, so on other screens the thread ends after one pass.
        do {
            // Queued changes are applied when a refresh was asked for (needsRefresh cleared) or
            // when a screen is pending.
            if (!needsRefresh || midlet.pendingScreen != 0) {
                needsRefresh = true;
                midlet.applyState();
                midlet.flushPending();
            }
            if (state == 1) {
                Object[] data = (Object[]) screenData;
                int[] t = (int[]) data[2];
                // Each set shows for t[1] ms; t[2] is the time in the set, t[0] the set.
                int elapsed = t[2] + tick;
                // Example: with tick 50 and t[1] 2000, t[2] reaches 2000 on the 40th pass, falls
                // back to 0, and t[0] moves on to the next set.
                if (elapsed >= t[1]) {
                    elapsed = 0;
                    t[0]++;
                }
                t[2] = elapsed;
                if (t[0] >= ((Object[]) data[0]).length) {
                    // On the first run, with languages to choose from, the chooser comes first.
                    midlet.nextState = (midlet.localeNames != null && GameMidlet.loadRecord("d") == null) ? 11 : 1;
                    midlet.applyState();
                }
            }
            // Example: width 240, tick 50 and slideTime 500 take 24 off offsetX on each pass, so
            // 240 reaches 0 in 10 passes; Math.max keeps it from going below 0.
            if (slideTime == 0) {
                offsetX = 0;
                offsetY = 0;
            } else {
                offsetX = Math.max(0, offsetX - getWidth() * tick / slideTime);
                offsetY = Math.max(0, offsetY - getHeight() * tick / slideTime);
            }
            // The game paints its own state, so the framework repaints only its own screens.
            if (state != 2) {
                repaint();
            }
            // An interrupt only cuts the pause short.
            try {
                Thread.sleep(tick);
            } catch (InterruptedException e) {
            }
        } while (busy || state == 12);
    }

    // Runs the step that the loading screen names, then shows the screen it leads to.
    private void load() {
        // params holds {step, next state}, and the switch picks the step by params[0].
        Object[] data = (Object[]) screenData;
        Gauge gauge = (Gauge) data[0];
        int[] params = (int[]) data[1];
        switch (params[0]) {
            case 8:
                midlet.loadResources(gauge);
                break;
            case 4:
                startGame(gauge);
                break;
            case 6:
                // A missing or bad record doesn't stop loading; the screen still moves to
                // params[1].
                try {
                    restoreState(GameMidlet.loadRecord("s"), gauge);
                } catch (Exception e) {
                }
                break;
            case 5:
                reloadLevel(gauge);
                break;
            case 7:
                GameMidlet.saveRecord("s", saveState());
                releaseAudio();
                // After a save, the entry strings[1] goes to the top of the main menu, and only if
                // it isn't already there.
                if (GameMidlet.indexOf(midlet.mainMenu, midlet.strings[1]) == -1) {
                    midlet.mainMenu = GameMidlet.insertItem(midlet.mainMenu, midlet.strings[1], 0);
                }
                break;
            case 13:
                midlet.loadLanguage(gauge);
                break;
        }
        // This runs after every step, including an unknown one, so the loading screen always hands
        // over to params[1].
        midlet.nextState = params[1];
        midlet.applyState();
    }

    /**
     * Screens slide in over ms, moving every step ms; instant drops the slide.
     */
    public void startFade(int step, int ms, boolean instant) {
        // Example: startFade(40, 400, false) sleeps 40 ms a pass, and a full-width offset clears
        // in 10 passes.
        tick = step;
        slideTime = instant ? 0 : ms;
    }

    public void clearScreen() {
        repaint();
    }

    public void showNotify() {
        // thread is assigned only here, so only the first showNotify starts the framework thread;
        // later calls just repaint.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        repaint();
    }

    public void hideNotify() {
    }

    public void paint(Graphics g) {
        Object[] data = (Object[]) screenData;
        // Start from the whole screen, since the text page and the buttons narrow the clip further
        // down.
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 12) {
            // The first paint comes after startApp, once the MIDlet subclass is constructed.
            if (loader == null) {
                loader = new Thread(this);
                loader.start();
            }
            // The bar shows the gauge value that the loader thread advances.
            midlet.paintProgress(g, ((Gauge) data[0]).getValue());
            return;
        }
        if (state == 1) {
            Image[][] frames = (Image[][]) data[0];
            int[] t = (int[]) data[2];
            // t[0] can equal the number of sets once the intro ends or a key skips it, so k is
            // capped at the last set.
            int k = Math.min(t[0], frames.length - 1);
            // Frame index = time into the set × frames ÷ set length; with 4 frames, t[1] 2000 and
            // t[2] 1000 it is frame 2. run keeps t[2] below t[1], so the index stays in range.
            Image image = frames[k][t[2] * frames[k].length / t[1]];
            g.setColor(((int[]) data[1])[k]);
            g.fillRect(0, 0, getWidth(), getHeight());
            // A null frame in the set falls back to the set's first frame.
            g.drawImage(image != null ? image : frames[k][0], getWidth() / 2 + offsetX, getHeight() / 2 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (state != 9 && state != 10) {
            return;
        }
        g.setColor(midlet.baseColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The background image is optional; only the base colour is drawn under it.
        if (data[0] != null) {
            g.drawImage((Image) data[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The translate comes after the background, so the slide moves the items, the page and the
        // buttons but not the background.
        g.translate(offsetX, offsetY);
        int step = midlet.lineHeight + midlet.lineGap;
        if (state == 9) {
            String[] items = (String[]) data[1];
            int selected = ((int[]) data[2])[0];
            int[][] rows = (int[][]) data[4];
            // Items are centred above bottomY; with 5 items, a step of 20 and bottomY 200, the
            // first item sits at y 50.
            int y = (midlet.bottomY - items.length * step) / 2;
            for (int i = 0; i < items.length; i++) {
                drawText(g, items[i], midlet.fontImages, rows[i][2], y, 20, midlet.shadowText, midlet.outlineText, i == selected);
                if (i == selected) {
                    // Border images 2 and 3 bracket the selected item, and the right one is pulled
                    // in so it stays on screen.
                    g.drawImage(midlet.borderImages[2], rows[i][2] - midlet.borderImages[2].getWidth(), y, 20);
                    g.drawImage(midlet.borderImages[3], Math.min(rows[i][2] + rows[i][1], getWidth() - midlet.borderImages[3].getWidth()), y, 20);
                }
                y += step;
            }
        } else {
            int[] t = (int[]) data[4];
            // The title goes on the first line, at x t[4].
            drawText(g, (String) data[1], midlet.fontImages, t[4], 0, 20, midlet.shadowText, midlet.outlineText, true);
            // The clip keeps the body between the title line and the buttons. The body starts one
            // step down and moves up t[0] lines; with t[0] 3 and a step of 20 it starts at y -40,
            // so its fourth line shows first.
            g.setClip(0, step, getWidth(), pageLines() * step);
            drawText(g, (String) data[2], midlet.fontImages, getWidth() / 2, step - t[0] * step, 17, midlet.shadowText, midlet.outlineText, false);
        }
        Object[][] buttons = (Object[][]) data[3];
        for (int i = 0; i < buttons.length; i++) {
            int[] b = (int[]) buttons[i][1];
            // The clip is reset for each button because the one before may have narrowed it; a
            // flag of -1 limits the label to 3/7 of the width from its x.
            g.setClip(0, 0, getWidth(), getHeight());
            if (b[4] == -1) {
                g.clipRect(b[3], 0, getWidth() / 7 * 3, getHeight());
            }
            drawText(g, (String) buttons[i][0], midlet.fontImages, b[3], getHeight() - midlet.lineHeight, 20, midlet.shadowText, midlet.outlineText, false);
        }
        g.translate(-offsetX, -offsetY);
    }

    // Lines of a text page between its title and its buttons.
    private int pageLines() {
        int step = midlet.lineHeight + midlet.lineGap;
        return (getHeight() - 2 * step) / step;
    }

    public void keyPressed(int keyCode) {
        Object[] data = (Object[]) screenData;
        int action = 0;
        // Key codes that the phone can't turn into an action leave action at 0.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // The number keys 2 and 8 scroll just as UP and DOWN do.
        boolean up = action == UP || keyCode == KEY_NUM2;
        boolean down = action == DOWN || keyCode == KEY_NUM8;
        // Any key ends the intro: the set counter jumps past the last set, so the next pass of run
        // leaves it.
        if (state == 1) {
            ((int[]) data[2])[0] = ((Object[]) data[0]).length;
        } else if (state == 2) {
            // Pressing again the key that chose a menu's first item, while the game is playing,
            // calls applyState with nextState 2.
            if (keyCode == lastKey && isPlaying()) {
                midlet.nextState = 2;
                midlet.applyState();
            }
        } else if (state == 9 && (up || down)) {
            int[] selected = (int[]) data[2];
            int n = ((String[]) data[1]).length;
            // Wraps both ways: with 6 items, up from 0 gives (0+5)%6 = 5, and down from 5 gives
            // 6%6 = 0.
            selected[0] = (selected[0] + (up ? n - 1 : 1)) % n;
        } else if (state == 10 && (up || down)) {
            int[] t = (int[]) data[4];
            if (up && t[0] > 0) {
                t[0]--;
            }
            // Scrolling down stops when the last of the t[1] lines is shown.
            if (down && t[0] + pageLines() < t[1]) {
                t[0]++;
            }
        } else if (state == 9 || state == 10) {
            if (action == FIRE) {
                // FIRE becomes key code -6, so it presses whichever button is bound to -6.
                keyCode = -6;
            }
            Object[][] buttons = (Object[][]) data[3];
            for (int i = 0; i < buttons.length; i++) {
                // b[0] is the button's key code, and only the first matching button fires.
                if (((int[]) buttons[i][1])[0] == keyCode) {
                    // A menu's select button is its first one.
                    if (state == 9 && i == 0) {
                        lastKey = keyCode;
                    }
                    commandListener.commandAction((Command) buttons[i][2], this);
                    break;
                }
            }
        }
        repaint();
    }

    // Registers a word typed on the phone keypad; mapKey answers with its index.
    public void registerWord(String word) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            // Only lowercase a–z map to the keypad digit that carries them; for example 'c' - 'a'
            // = 2 picks '2', so "cab" becomes "222".
            digits.append("22233344455566677778889999".charAt(word.charAt(i) - 'a'));
        }
        words.addElement(digits.toString());
    }

    public int mapKey(int keyCode) {
        // MIDP number-key codes are their digit characters, so typed holds digits; only the last
        // 16 are kept.
        typed.append((char) keyCode);
        if (typed.length() > 16) {
            typed.deleteCharAt(0);
        }
        String keys = typed.toString();
        for (int i = 0; i < words.size(); i++) {
            // The first registered word that ends the typed keys wins, and typed is cleared so
            // those keys can't match again. Example: with "46" at index 0, typing 1, 4, 6 gives
            // "146" and returns 0.
            if (keys.endsWith((String) words.elementAt(i))) {
                typed.setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the text as glyph indices, ' ' as noChar and '\n' as noCharAlt. A character with no
     * glyph switches the MIDlet to the phone's font, and the text is returned as it is.
     */
    public String decodeText(String text, String[] glyphKeys) {
        // In the phone's font the text stays as characters.
        if (midlet.asciiMode) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                sb.append(midlet.noChar);
            } else if (c == '\n') {
                sb.append(midlet.noCharAlt);
            } else {
                // The search runs from the last key down to the first. A glyph's index is the
                // position of the key that ends in c, so with duplicates the highest index wins.
                int k = glyphKeys == null ? -1 : glyphKeys.length - 1;
                while (k >= 0 && glyphKeys[k].charAt(glyphKeys[k].length() - 1) != c) {
                    k--;
                }
                // asciiMode stays set, so every later call also keeps its text as characters.
                if (k < 0) {
                    midlet.asciiMode = true;
                    return text;
                }
                // The glyph index is stored as a char, and charWidth and drawText use it to index
                // fontImages.
                sb.append((char) k);
            }
        }
        return sb.toString();
    }

    private int charWidth(char c) {
        if (midlet.asciiMode) {
            return midlet.font.charWidth(c);
        }
        // Glyph widths include charGap; a space uses spaceCharWidth and has no image.
        if (c == midlet.noChar) {
            return midlet.spaceCharWidth;
        }
        return midlet.fontImages[c].getWidth() + midlet.charGap;
    }

    // The width of the widest line.
    public int measureText(String text) {
        int widest = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == midlet.noCharAlt) {
                width = 0;
            } else {
                width += charWidth(c);
                widest = Math.max(widest, width);
            }
        }
        return widest;
    }

    public int measureLines(String text) {
        // n line-break markers make n+1 lines; empty text still counts as one line.
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == midlet.noCharAlt) {
                lines++;
            }
        }
        return lines;
    }

    public int stringHeight(String text) {
        int lines = measureLines(text);
        // Example: 3 lines with lineHeight 10 and lineGap 2 give 30 + 4 = 34.
        return lines * midlet.lineHeight + (lines - 1) * midlet.lineGap;
    }

    /**
     * Breaks the lines that are wider than width at their last space, or after their last dash. A
     * word wider than width keeps a line of its own.
     */
    public String wrapText(String text, int width) {
        StringBuffer sb = new StringBuffer();
        String line = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == midlet.noCharAlt) {
                sb.append(line).append(c);
                line = "";
                continue;
            }
            line = line + c;
            // The line is measured again after each added character, so it breaks at the first
            // character that makes it too wide.
            if (measureText(line) > width) {
                int space = line.lastIndexOf(midlet.noChar);
                // The search starts before the last character, so a dash that has just overflowed
                // the line is never chosen as the break.
                int dash = line.lastIndexOf(midlet.dashChar, line.length() - 2);
                // The later break point wins. At a space the space is dropped, while a dash stays
                // at the end of the first line; for "ab cd" breaking at the space, "ab" is emitted
                // and "cd" goes on.
                if (space > dash) {
                    sb.append(line.substring(0, space)).append(midlet.noCharAlt);
                    line = line.substring(space + 1);
                } else if (dash >= 0) {
                    sb.append(line.substring(0, dash + 1)).append(midlet.noCharAlt);
                    line = line.substring(dash + 1);
                }
            }
        }
        return sb.append(line).toString();
    }

    public void drawText(Graphics g, String text, Image[] font, int x, int y, int anchor) {
        drawText(g, text, font, x, y, anchor, midlet.whiteColor);
    }

    /**
     * Text with an optional shadow and outline (the phone's font only: glyphs have their own
     * colours), in the accent colour or the raw colour.
     */
    public void drawText(Graphics g, String text, Image[] font, int x, int y, int anchor, boolean shadow, boolean outline, boolean accent) {
        // Draw order matters: shadow first, then the four one-pixel white copies, then the text in
        // its colour on top of them.
        if (midlet.asciiMode && shadow) {
            drawText(g, text, font, x + 1, y + 1, anchor, midlet.shadowColor);
        }
        if (midlet.asciiMode && outline) {
            drawText(g, text, font, x - 1, y, anchor, midlet.whiteColor);
            drawText(g, text, font, x + 1, y, anchor, midlet.whiteColor);
            drawText(g, text, font, x, y - 1, anchor, midlet.whiteColor);
            drawText(g, text, font, x, y + 1, anchor, midlet.whiteColor);
        }
        drawText(g, text, font, x, y, anchor, accent ? midlet.accentColor : midlet.rawColor);
    }

    // Anchors 17 (HCENTER | TOP) and 20 (LEFT | TOP); lines run right to left when rtlText.
    private void drawText(Graphics g, String text, Image[] font, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(midlet.font);
        int start = 0;
        // With <= a trailing line break gives an empty last line, and empty text still makes one
        // pass.
        while (start <= text.length()) {
            int end = text.indexOf(midlet.noCharAlt, start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (rtlText) {
                // Reversing the characters of each line makes it read right to left.
                line = new StringBuffer(line).reverse().toString();
            }
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Only HCENTER changes x: anchor 17 centres on the measured width, while anchor 20
                // leaves x as the left edge.
                lx -= measureText(line) / 2;
            }
            if (midlet.asciiMode) {
                // lx already holds the left edge, so LEFT | TOP (20) is passed whatever the
                // anchor.
                g.drawString(line, lx, y, 20);
            } else {
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c != midlet.noChar) {
                        // Spaces are only skipped over; glyphs are drawn at the top-left of their
                        // cell.
                        g.drawImage(font[c], lx, y, 20);
                    }
                    lx += charWidth(c);
                }
            }
            y += midlet.lineHeight + midlet.lineGap;
            start = end + 1;
        }
    }

    /**
     * Palette sprite: bytes 2-3 width, 4-5 height, 6 flags (bit 7: index 0 is clear), 7 palette
     * size P, P RGB triples, then one palette index a pixel.
     */
    public static Image toImage(byte[] sprite) {
        // Width and height are 16-bit big-endian; bytes 0x01, 0x40 give 320.
        int width = (sprite[2] & 0xFF) << 8 | sprite[3] & 0xFF;
        int height = (sprite[4] & 0xFF) << 8 | sprite[5] & 0xFF;
        int colors = sprite[7] & 0xFF;
        int[] palette = new int[colors];
        for (int i = 0; i < colors; i++) {
            // Each palette entry becomes opaque ARGB from its triple at 8 + 3i.
            palette[i] = 0xFF000000 | (sprite[8 + 3 * i] & 0xFF) << 16 | (sprite[9 + 3 * i] & 0xFF) << 8 | sprite[10 + 3 * i] & 0xFF;
        }
        boolean transparent = (sprite[6] & 0x80) != 0;
        if (transparent) {
            // When the flag is set, pixels of index 0 become fully transparent.
            palette[0] = 0;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // Pixels start right after the palette; with P = 4 the first pixel is byte 20.
            argb[i] = palette[sprite[8 + 3 * colors + i] & 0xFF];
        }
        return Image.createRGBImage(argb, width, height, transparent);
    }

    // A copy of the sprite with every palette channel moved by delta, within 0..255.
    public static byte[] tintSprite(byte[] sprite, int delta) {
        // The input is copied and only the copy changes, so the original sprite stays as it was.
        byte[] copy = new byte[sprite.length];
        System.arraycopy(sprite, 0, copy, 0, sprite.length);
        // Only the palette bytes 8 to 8+3P-1 change. Example: delta +10 turns 250 into 255, and
        // delta -10 turns 5 into 0.
        for (int i = 8; i < 8 + 3 * (sprite[7] & 0xFF); i++) {
            copy[i] = (byte) Math.max(0, Math.min(255, (sprite[i] & 0xFF) + delta));
        }
        return copy;
    }

    public static void drawBar(Graphics g, int x, int y, int w, int h) {
        // This static method reaches the MIDlet through midletInstance.
        g.setColor(midletInstance.baseColor);
        g.fillRect(x, y, w, h);
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static byte[] readAll(InputStream is) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[256];
            int read;
            // Reading stops when read returns 0 or -1. On any exception the bytes read so far are
            // returned.
            while ((read = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            is.close();
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    public void vibrate(int freq, int ms) {
        // Only ms reaches display.vibrate, and nothing happens unless vibrateOn.
        if (vibrateOn) {
            midlet.display.vibrate(ms);
        }
    }

    public void playSound(Object sound) {
        // sound must be a Nokia Sound; play(1) plays it once.
        if (soundOn) {
            ((Sound) sound).play(1);
        }
    }
}
