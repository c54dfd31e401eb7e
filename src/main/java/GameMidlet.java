/*
 * Runs the game's front end around a Game canvas: it loads fonts, languages, saved settings, high
 * scores and title images, builds the menu, score, help, name-entry and loading screens, and saves
 * settings on exit. commandAction picks the next screen by setting the shared nextState and
 * pendingScreen fields, then either calls applyState at once or clears canvas.needsRefresh.
 * applyState builds canvas.screenData for the chosen state and resets nextState to 0, while
 * flushPending handles pendingScreen values 2 and 9. Each screen's screenData is an Object array
 * with fixed slots that commandAction, replaceMenuItem and paintScores index directly, so builders
 * and readers must agree. loadResources reads the font, the locale list, saved record "d" and the
 * language, then the intro images, advancing the Gauge as it goes; destroyApp writes record "d"
 * back in the same field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * startApp and pauseApp do nothing, because the constructor already calls applyState for the
 * loading screen and destroyApp is where settings are written out.
 */
public class GameMidlet extends MIDlet implements CommandListener {

    /**
     * Only compared against 3: when it is 3, both the end-of-game path and the intro state 10 set
     * the canvas offsets to the full screen width and height before the next screen shows.
     */
    public static int canvasMode = 3;

    /**
     * Obtained once at construction; applyState state 7 uses it to make the canvas current the
     * first time it is shown.
     */
    public Display display = Display.getDisplay(this);

    public Game canvas;

    /**
     * Held as Object and created lazily in applyState as a tone Sound, then reused for every later
     * score screen, so the tune is built only once.
     */
    public Object sound;

    // Languages
    public int languageIndex;
    /**
     * Parallel to localeCodes, one entry per language read from "/mlang", with each name passed
     * through decodeText; both stay null when that resource can't be read, which hides the
     * language menu item.
     */
    public String[] localeNames;
    /**
     * Substrings matched against the platform's microedition.locale property in loadResources to
     * pick the starting language.
     */
    public String[] localeCodes;
    /**
     * Built on first use in name entry when asciiMode is set: 'A' to 'Z' fill indexes 0 to 25 and
     * '0' to '9' fill 26 to 35, so charIndex picks a character by position.
     */
    public char[] charTable;

    // Colors
    public int rawColor;
    /**
     * Only computed in portrait layout, as rawColor with each channel halved; for example 0xFF8040
     * becomes 0x7F4020.
     */
    public int shadowColor;
    /**
     * 0xFFFFFF, all channels full.
     */
    public int whiteColor = 16777215;
    public int accentColor;
    /**
     * baseColor is the background color of the last image set; shadedColor keeps about a fifth of
     * each of its channels and fills the score screen.
     */
    public int baseColor, shadedColor;

    /**
     * Passed to drawText only for the score screen title; the names and score columns are drawn
     * with both off.
     */
    public boolean shadowText = false;
    public boolean outlineText = true;

    // Fonts
    public byte lineHeight, wideCharWidth, spaceCharWidth, charGap, lineGap;
    /**
     * Used for metrics only in ASCII mode, where lineHeight, wideCharWidth and spaceCharWidth are
     * taken from this font instead of the bitmap font.
     */
    public Font font = Font.getDefaultFont();
    /**
     * Set when the bitmap font fails to load and restored from the saved record; it picks the
     * character source in name entry, the zero used for padding, and whether score names are
     * converted when a language loads.
     */
    public boolean asciiMode;
    /**
     * Read as a char from the font file; it sizes fontImages, fontImagesShaded and glyphKeys.
     */
    public char glyphCount;
    /**
     * In bitmap mode this holds decodeText's result for "-", and in ASCII mode a plain '-'.
     */
    public char dashChar;
    /**
     * Both sentinels are restored to these values whenever a language loads with the bitmap font,
     * and become a space and a newline in ASCII mode.
     */
    public char noChar = '\uffff';
    public char noCharAlt = '\ufffe';

    /**
     * Metrics read from the font file and kept here so loadLanguage can copy them back into the
     * active fields after ASCII metrics were in use; storedWideWidth is the widest glyph seen.
     */
    public byte storedLineHeight, storedWideWidth, storedSpaceWidth, storedCharGap, storedLineGap;

    // Arrays
    public Image[] fontImages;
    /**
     * Allocated only in portrait layout, where each glyph also gets a copy tinted by -50 through
     * Game.tintSprite.
     */
    public Image[] fontImagesShaded;
    public Image[] spareImages;
    /**
     * Filled with the first four sprites from the font file; the first one's width is the left
     * margin that landscape menu rows are clamped to.
     */
    public Image[] borderImages;
    /**
     * One UTF key per glyph index, passed to every decodeText call; when names switch to ASCII,
     * the last character of a glyph's key stands in for that glyph.
     */
    public String[] glyphKeys;

    // Strings
    public String[] strings, mainMenu, scoreNames, scoreTexts, helpPages, subMenu, pauseMenu;

    /**
     * infoText is wrapped to the screen width once a language loads; currentTitle and currentText
     * are what state 5 displays, and the info menu item sets them.
     */
    public String infoText, currentTitle, currentText;

    /**
     * layoutMode is 0 until loadResources chooses 2 for portrait or 1 otherwise. menuType records
     * which of state 1, 2 or 9 was last shown, so returnCommand and doneCommand go back there. In
     * bitmap mode charIndex is appended as a character code directly; in ASCII mode it indexes
     * charTable.
     */
    public int layoutMode, bottomY, menuType, nextState, pendingScreen, charIndex;

    /**
     * When the typed name reaches this length, the left button becomes the add-score button;
     * removing one character brings back the letter button.
     */
    public int maxNameLength = 3;
    /**
     * Score texts are left-padded with zeros to this width, so 420 shows as 00420.
     */
    public int digitCount = 5;
    /**
     * Slot of the newest high score, or -1 when none; paintScores blinks this row, and back or
     * confirm resets it.
     */
    public int selectedIndex = -1;

    /**
     * screenParam and screenParam2 are copied into the loading screen's int array by state 7;
     * difficulty is the highlighted row of the sub-menu and is saved in record "d".
     */
    public int screenParam, screenParam2, pageIndex, difficulty;

    /**
     * Raised to 12 by loadResources on screens wider than 132 pixels.
     */
    public int paddingX = 6;
    /**
     * Flipped each paintScores frame once the offsets reach zero, so the selected row appears on
     * every other frame.
     */
    public int blinkPhase;

    /**
     * Kept in descending order by the insertion search in endCommand; its length is the number of
     * rows that fit on screen, so it can change size when a language loads.
     */
    public int[] scores;

    // Images
    public Image titleImage, fadedImage, logoImage;
    /**
     * Indexed by image set and then frame: frame 0 is the set's base image and frames 1 onward are
     * its numbered images. State 10 consumes it once and then sets it to null.
     */
    public Image[][] animFrames;

    /**
     * The first entry is the intro prefix and the last is the title prefix; loadResources inserts
     * one entry per extra numbered set between them.
     */
    public String[] imagePaths = {"/bsg", "/title"};

    /**
     * Every command has an empty label and is told apart only by identity in commandAction; the
     * visible labels come from the strings table through makeButton and makeRightButton.
     */
    public Command startCommand = new Command("", 1, 0);
    public Command addScoreCommand = new Command("", 1, 0);
    public Command letterCommand = new Command("", 1, 0);
    public Command backspaceCommand = new Command("", 1, 0);
    public Command backCommand = new Command("", 1, 0);
    public Command confirmCommand = new Command("", 1, 0);
    public Command nextPageCommand = new Command("", 1, 0);
    public Command prevPageCommand = new Command("", 1, 0);
    public Command doneCommand = new Command("", 1, 0);
    public Command difficultyCommand = new Command("", 1, 0);
    public Command cancelCommand = new Command("", 1, 0);
    public Command menuBackCommand = new Command("", 1, 0);
    public Command resumeCommand = new Command("", 1, 0);
    public Command returnCommand = new Command("", 1, 0);
    public Command languageCommand = new Command("", 1, 0);
    public Command cancelSubCommand = new Command("", 1, 0);

    /**
     * Set each time the score screen opens, so paintScores rebuilds the padded score texts once
     * from the current table.
     */
    public boolean scoresDirty;
    /**
     * When false, numbered animation frames are not loaded up front and their slots stay null;
     * only each set's base image is loaded.
     */
    public boolean preloadFlag = true;
    /**
     * defaultFlag is the default sound setting and adds the sound toggle to both menus;
     * vibrateFlag does the same for vibration.
     */
    public boolean defaultFlag, vibrateFlag;

    // Background color for each title screen
    public int[] backgroundColors;

    /**
     * backgroundColors holds one color per image set and is grown alongside animFrames; null skips
     * loading the intro images entirely. Passing a canvas links both sides before the first
     * applyState.
     */
    public GameMidlet(Game canvas, boolean defaultFlag, boolean vibrateFlag, int[] backgroundColors) {
        this.canvas = canvas;
        Game.midletInstance = this;
        canvas.midlet = this;
        canvas.commandListener = this;
        this.defaultFlag = defaultFlag;
        this.vibrateFlag = vibrateFlag;
        this.backgroundColors = backgroundColors;
        // Starting in state 7 makes applyState show the loading screen with a Gauge and make the
        // canvas current.
        this.nextState = 7;
        this.screenParam = 8;
        this.screenParam2 = 10;
        this.applyState();
    }

    /**
     * Reads record 1 of the named store. On any failure the store is closed if open and deleted,
     * and null is returned, so a damaged save is discarded rather than retried.
     */
    public static byte[] loadRecord(String rs_name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with createIfNecessary false makes a missing store throw, which lands in the
            // cleanup path and returns null.
            rs = RecordStore.openRecordStore(rs_name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            try {
                RecordStore.deleteRecordStore(rs_name);
            } catch (Exception ex) {
            }
        }
        return data;
    }

    /**
     * Deleting first means the new store holds a single record with id 1, which loadRecord reads
     * back; it returns true only when the record was written.
     */
    public static boolean saveRecord(String rs_name, byte[] data) {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(rs_name);
        } catch (Exception e) {
        }

        try {
            rs = RecordStore.openRecordStore(rs_name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            // A failed write also deletes the half-made store, so the next loadRecord finds
            // nothing.
            try {
                RecordStore.deleteRecordStore(rs_name);
            } catch (Exception e2) {
            }
        }
        return false;
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Writes the language index, difficulty, sound flag, vibrate flag, table size, each score with
     * its name, and the ASCII flag; loadResources reads them back in exactly this order, so both
     * sides must change together.
     */
    public void destroyApp(boolean w) {
        // Called before saving, so the busy flag is cleared even when the save throws.
        Game.setBusy(false);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(languageIndex);
            dos.writeByte(difficulty);
            dos.writeBoolean(canvas.soundOn);
            dos.writeBoolean(canvas.vibrateOn);
            dos.writeByte(scores.length);
            for (int i = 0; i < scores.length; i++) {
                dos.writeInt(scores[i]);
                dos.writeUTF(scoreNames[i]);
            }
            dos.writeBoolean(asciiMode);
            byte[] data = bos.toByteArray();
            // A failed save is ignored and the app still exits through notifyDestroyed.
            saveRecord("d", data);
            dos.close();
        } catch (Exception e) {
        }

        notifyDestroyed();
    }

    /**
     * The command checks are separate ifs rather than an else chain. Most branches only set
     * nextState or pendingScreen and clear canvas.needsRefresh, leaving the switch to happen
     * later; continue, end and cancel call applyState themselves.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == difficultyCommand) {
            // Slot 2 of a menu screen built by makeMenuScreen holds the highlighted row, so the
            // chosen difficulty is that row's index.
            difficulty = ((int[]) ((Object[]) ((Game) displayable).screenData)[2])[0];
            nextState = 7;
            pendingScreen = 1;
            screenParam = 4;
            screenParam2 = 9;
            canvas.needsRefresh = false;
        }
        // Choosing the language already in use counts as cancel: it returns to the main menu
        // without reloading anything.
        if (command == cancelCommand || command == cancelSubCommand || (command == languageCommand && languageIndex == ((int[]) ((Object[]) ((Game) displayable).screenData)[2])[0])) {
            nextState = 1;
            applyState();
        } else if (command == languageCommand) {
            // Any other language goes through the loading screen, which is where the language
            // files are read again.
            languageIndex = ((int[]) ((Object[]) ((Game) displayable).screenData)[2])[0];
            nextState = 7;
            screenParam = 13;
            screenParam2 = 1;
            canvas.needsRefresh = false;
        }
        if (command == startCommand || command == menuBackCommand) {
            // The selection is compared as text against localized strings, so each item is
            // recognised by its label in the current language rather than by its position.
            String selection = ((String[]) ((Object[]) ((Game) displayable).screenData)[1])[((int[]) ((Object[]) ((Game) displayable).screenData)[2])[0]];
            if (menuType == 1) {
                if (selection.equals(strings[15])) {
                    // Without a sub-menu, starting skips the difficulty choice and goes straight
                    // to the loading screen with the same parameters the difficulty command uses.
                    if (subMenu.length > 0) {
                        canvas.screenData = makeMenuScreen(titleImage, subMenu, difficulty, new Object[][]{makeButton(strings[38], difficultyCommand), makeRightButton(strings[0], cancelCommand)});
                    } else {
                        nextState = 7;
                        pendingScreen = 1;
                        screenParam = 4;
                        screenParam2 = 9;
                        canvas.needsRefresh = false;
                    }
                }
                if (selection.equals(strings[1])) {
                    nextState = 7;
                    pendingScreen = 1;
                    screenParam = 6;
                    screenParam2 = 9;
                    canvas.needsRefresh = false;
                }
                if (selection.equals(strings[31])) {
                    nextState = 4;
                    canvas.needsRefresh = false;
                }
                if (selection.equals(strings[2])) {
                    nextState = 5;
                    currentTitle = strings[2];
                    currentText = infoText;
                    canvas.needsRefresh = false;
                }
                // The language item exists only when localeCodes loaded, so this check also guards
                // the localeNames menu.
                if (localeCodes != null && selection.equals(strings[39])) {
                    canvas.screenData = makeMenuScreen(titleImage, localeNames, languageIndex, new Object[][]{makeButton(strings[38], languageCommand), makeRightButton(strings[0], cancelSubCommand)});
                }
                // Exiting goes through destroyApp, so settings and scores are saved.
                if (selection.equals(strings[21])) {
                    destroyApp(true);
                }
            }
            if (menuType == 2) {
                if (selection.equals(strings[12])) {
                    // setToggleState also swaps this item's label on the live pause screen,
                    // because the pause menu is what is showing.
                    setToggleState(true, true);
                    pendingScreen = 2;
                    canvas.needsRefresh = false;
                }
                if (selection.equals(strings[22])) {
                    setToggleState(false, true);
                    pendingScreen = 2;
                    canvas.needsRefresh = false;
                }
                if (selection.equals(strings[20])) {
                    // A pending overlay is closed first, so the pause item label goes back before
                    // leaving.
                    if (canvas.overlayOpen) {
                        setToggleState(false, false);
                    }
                    nextState = 7;
                    screenParam = 7;
                    screenParam2 = 1;
                    canvas.needsRefresh = false;
                }
            }

            // The sound item flips between strings 27 and 26 in both menus; only the menu
            // currently shown, picked by menuType, gets its on-screen row remeasured. The other
            // menu changes only in its array.
            if (selection.equals(strings[27])) {
                canvas.soundOn = true;
                replaceMenuItem(mainMenu, strings[27], strings[26], menuType == 1);
                replaceMenuItem(pauseMenu, strings[27], strings[26], menuType == 2);
            }

            if (selection.equals(strings[26])) {
                canvas.soundOn = false;
                replaceMenuItem(mainMenu, strings[26], strings[27], menuType == 1);
                replaceMenuItem(pauseMenu, strings[26], strings[27], menuType == 2);
            }

            // Vibration works the same way as sound, using strings 34 and 33.
            if (selection.equals(strings[34])) {
                canvas.vibrateOn = true;
                replaceMenuItem(mainMenu, strings[34], strings[33], menuType == 1);
                replaceMenuItem(pauseMenu, strings[34], strings[33], menuType == 2);
            }
            if (selection.equals(strings[33])) {
                canvas.vibrateOn = false;
                replaceMenuItem(mainMenu, strings[33], strings[34], menuType == 1);
                replaceMenuItem(pauseMenu, strings[33], strings[34], menuType == 2);
            }
            if (selection.equals(strings[6])) {
                pageIndex = 0;
                nextState = 6;
                canvas.needsRefresh = false;
            }
        }
        if (command == resumeCommand) {
            pendingScreen = 2;
            canvas.needsRefresh = false;
        }
        if (command == returnCommand) {
            nextState = menuType;
            canvas.needsRefresh = false;
        }
        // The next-page button exists only while pageIndex is below the last page, so this
        // increment stays in range.
        if (command == nextPageCommand) {
            ++pageIndex;
            nextState = 6;
            canvas.needsRefresh = false;
        }
        // Going back from the first help page leaves help, the same as done.
        if (command == doneCommand || (command == prevPageCommand && pageIndex == 0)) {
            nextState = menuType;
            canvas.needsRefresh = false;
        }
        if (command == prevPageCommand && pageIndex > 0) {
            --pageIndex;
            nextState = 6;
            canvas.needsRefresh = false;
        }
        // Leaving the score screen clears selectedIndex so that no row keeps blinking on a later
        // visit.
        if (command == backCommand || command == confirmCommand) {
            selectedIndex = -1;
            nextState = 1;
            canvas.needsRefresh = false;
        }
        if (command == letterCommand) {
            if (!asciiMode) {
                ((Object[]) canvas.screenData)[2] = new StringBuffer().append((String) ((Object[]) canvas.screenData)[2]).append((char) charIndex).toString();
            } else {
                ((Object[]) canvas.screenData)[2] = new StringBuffer().append((String) ((Object[]) canvas.screenData)[2]).append(charTable[charIndex]).toString();
            }
            // Once the name is full, the left button becomes the strings[41] add-score button.
            if (((String) ((Object[]) canvas.screenData)[2]).length() == maxNameLength) {
                ((Object[][]) ((Object[]) canvas.screenData)[3])[0] = makeButton(strings[41], addScoreCommand);
            }
        }
        // Backspace on an empty name is ignored. Going from full length back to one short, for
        // example "ABC" to "AB" with length 3, brings back the letter button.
        if (command == backspaceCommand && ((String) ((Object[]) canvas.screenData)[2]).length() > 0) {
            ((Object[]) canvas.screenData)[2] = ((String) ((Object[]) canvas.screenData)[2]).substring(0, ((String) ((Object[]) canvas.screenData)[2]).length() - 1);
            if (((String) ((Object[]) canvas.screenData)[2]).length() == maxNameLength - 1) {
                ((Object[][]) ((Object[]) canvas.screenData)[3])[0] = makeButton(strings[38], letterCommand);
            }
        }
        if (command == addScoreCommand) {
            // Scores from the insertion slot down shift one place, and the last entry falls off
            // the table. This needs selectedIndex to be within range, which endCommand checks
            // before entering name entry.
            for (int i = scores.length - 1; i > selectedIndex; --i) {
                scores[i] = scores[i - 1];
                scoreNames[i] = scoreNames[i - 1];
            }
            // The slot was freed by the shift above, so the new score and name take it without
            // losing the entries above it.
            scores[selectedIndex] = canvas.score;
            scoreNames[selectedIndex] = (String) ((Object[]) canvas.screenData)[2];
            nextState = 8;
            canvas.needsRefresh = false;
        }
        // Continue goes to the loading screen at once with parameters 5 and 9.
        if (command == canvas.continueCommand) {
            nextState = 7;
            screenParam = 5;
            screenParam2 = 9;
            applyState();
        }
        if (command == canvas.endCommand) {
            try {
                // Deleting the store drops the saved game; the continue item is removed only if
                // the delete succeeded, since both share one try.
                RecordStore.deleteRecordStore("s");
                mainMenu = removeItem(mainMenu, strings[1]);
            } catch (Exception e) {
            }
            // The search runs only for a non-zero score; it stops at the first slot whose score
            // does not exceed the new one. With scores {500, 300, 100}, a new 300 gets slot 1,
            // above the old 300, and a new 50 gets slot 3, which is off the table.
            if (canvas.score != 0) {
                // Find the high score slot for the new score
                for (selectedIndex = 0; selectedIndex < scores.length && canvas.score < scores[selectedIndex]; ++selectedIndex) {
                }
            }
            // pendingScreen 9 makes flushPending clear the canvas, and state 1 then skips loading
            // the faded image.
            pendingScreen = 9;
            if (canvasMode == 3) {
                canvas.offsetX = canvas.getWidth();
                canvas.offsetY = canvas.getHeight();
            }
            // Name entry opens only when the score is non-zero and found a slot inside the table;
            // every other case goes back to the main menu.
            if (canvas.score != 0 && selectedIndex < scores.length) {
                nextState = 3;
                applyState();
                return;
            }
            nextState = 1;
            applyState();
        }
    }

    /**
     * Runs the block whose number matches nextState and finally resets it to 0, so a second call
     * does nothing until a new state is set. State 10 without images calls itself with state 1 as
     * a fallback.
     */
    public final void applyState() {
        if (nextState == 1) {
            if (pendingScreen != 9) {
                loadFadedImage();
            }
            menuType = 1;
            canvas.state = 9;
            // Main menu screen data comes from makeMenuScreen with the first row highlighted and
            // only a confirm button.
            canvas.screenData = makeMenuScreen(titleImage, mainMenu, 0, new Object[][]{makeButton(strings[38], startCommand)});
            canvas.showNotify();
        }
        if (nextState == 2) {
            menuType = 2;
            // The canvas is told it is hidden before its screen data is replaced, then shown
            // again.
            canvas.hideNotify();
            canvas.screenData = makeMenuScreen(fadedImage, pauseMenu, 0, new Object[][]{makeButton(strings[38], menuBackCommand), makeRightButton(strings[0], resumeCommand)});
            canvas.state = 9;
            canvas.showNotify();
        }
        // States 4 and 8 share the score table screen: 4 is opened from the main menu with a back
        // button, and 8 follows name entry, plays the tune and has a confirm button.
        if (nextState == 4 || nextState == 8) {
            final int titleWidth = canvas.measureText(strings[31]);
            // The title is centred; when it is wider than the screen, x is clamped to 0 and the
            // flag becomes -1. With a width of 128 and a 140-pixel title, x is -6, so it becomes 0
            // with flag -1.
            int titleX = (canvas.getWidth() - titleWidth) / 2;
            int titleClipped = 0;
            if (titleX < 0) {
                titleX = 0;
                titleClipped = -1;
            }
            if (sound == null) {
                final byte[] tune = {2, 74, 58, 64, 4, 0, 23, 28, -126, 48, 43, 3, 16, 73, 24, -96, -76, 82, 69, 0, 0};
                sound = new Sound(tune, Sound.FORMAT_TONE);
                ((Sound) sound).init(tune, Sound.FORMAT_TONE);
            }
            canvas.state = 3;
            if (nextState == 8) {
                canvas.playSound(sound);
                // The score screen's slots are the image, the title, the title position array and
                // the buttons; paintScores reads slots 0 to 2.
                canvas.screenData = new Object[]{fadedImage, strings[31], new int[]{0, titleWidth, titleX, titleClipped}, new Object[][]{makeButton(strings[41], confirmCommand)}};
            } else {
                canvas.screenData = new Object[]{fadedImage, strings[31], new int[]{0, titleWidth, titleX, titleClipped}, new Object[][]{makeRightButton(strings[0], backCommand)}};
            }
            scoresDirty = true;
            canvas.showNotify();
        }
        if (nextState == 6) {
            final int titleWidth = canvas.measureText(strings[6]);
            int titleX = (canvas.getWidth() - titleWidth) / 2;
            int titleClipped = 0;
            if (titleX < 0) {
                titleX = 0;
                titleClipped = -1;
            }
            // With three help pages, pages 0 and 1 get the next button and page 2 gets the done
            // button.
            final Object[] button = (pageIndex < helpPages.length - 1) ? makeButton(strings[8], nextPageCommand) : makeButton(strings[10], doneCommand);
            canvas.state = 10;
            // Text screens hold the image, title, body, buttons and an int array whose second
            // entry is the wrapped body's line count from measureLines.
            canvas.screenData = new Object[]{fadedImage, strings[6], helpPages[pageIndex], new Object[][]{makeRightButton(strings[0], prevPageCommand), button}, new int[]{0, canvas.measureLines(helpPages[pageIndex]), 0, titleWidth, titleX, titleClipped, 0}};
            canvas.showNotify();
        }
        if (nextState == 5) {
            final int titleWidth = canvas.measureText(currentTitle);
            int titleX = (canvas.getWidth() - titleWidth) / 2;
            int titleClipped = 0;
            if (titleX < 0) {
                titleX = 0;
                titleClipped = -1;
            }
            canvas.state = 10;
            canvas.screenData = new Object[]{fadedImage, currentTitle, currentText, new Object[][]{makeRightButton(strings[0], returnCommand)}, new int[]{0, canvas.measureLines(currentText), 0, titleWidth, titleX, titleClipped, 0}};
            canvas.showNotify();
        }
        if (nextState == 3) {
            // The table is built only once and only in ASCII mode; bitmap mode appends raw
            // character codes instead.
            if (asciiMode && charTable == null) {
                // Letters A-Z followed by digits 0-9
                charTable = new char[36];
                for (char c = 'A'; c < '['; ++c) {
                    charTable[c - 65] = c;
                }
                for (char c2 = '0'; c2 < ':'; ++c2) {
                    // '0' minus 22 is 26, so the digits follow the 26 letters.
                    charTable[c2 - 22] = c2;
                }
            }
            final int titleWidth = canvas.measureText(strings[31]);
            int titleX = (canvas.getWidth() - titleWidth) / 2;
            int titleClipped = 0;
            if (titleX < 0) {
                titleX = 0;
                titleClipped = -1;
            }
            canvas.state = 11;
            charIndex = 0;
            // Name entry starts with an empty name in slot 2 and the letter and backspace buttons
            // in slot 3, which commandAction rewrites as letters are typed.
            canvas.screenData = new Object[]{fadedImage, strings[31], "", new Object[][]{makeButton(strings[38], letterCommand), makeRightButton(strings[40], backspaceCommand)}, new int[]{0, titleWidth, titleX, titleClipped}};
            canvas.showNotify();
        }
        // The loading screen holds a Gauge from 0 to 100 and the parameter pair. The first call
        // comes from the constructor, when the canvas is not yet current, so it is set on the
        // display; after that showNotify is enough.
        if (nextState == 7) {
            canvas.state = 12;
            canvas.screenData = new Object[]{new Gauge("", false, 100, 0), new int[]{screenParam, screenParam2}};
            if (display.getCurrent() == canvas) {
                canvas.showNotify();
            } else {
                display.setCurrent(canvas);
            }
        }
        // Returning to play changes only the canvas state and leaves screenData as it is.
        if (nextState == 9) {
            menuType = 9;
            canvas.state = 2;
            canvas.repaint();
            canvas.showNotify();
        }
        // The intro runs only once, because animFrames is cleared here; later requests for state
        // 10 fall through to the main menu.
        if (nextState == 10) {
            if (animFrames != null) {
                canvas.state = 1;
                canvas.screenData = new Object[]{animFrames, backgroundColors, new int[]{0, 2500, 0, 0}};
                if (canvasMode == 3) {
                    canvas.offsetX = canvas.getWidth();
                    canvas.offsetY = canvas.getHeight();
                }
                animFrames = null;
                canvas.showNotify();
            } else {
                nextState = 1;
                applyState();
            }
        }
        if (nextState == 11) {
            menuType = 1;
            canvas.state = 9;
            // The language list is offered with only a confirm button, so there is no cancel here.
            canvas.screenData = makeMenuScreen(titleImage, localeNames, languageIndex, new Object[][]{makeButton(strings[38], languageCommand)});
            canvas.showNotify();
        }
        nextState = 0;
    }

    /**
     * Value 2 returns the canvas to play and drops the menu data after showNotify; value 9 clears
     * the screen. Either way pendingScreen is reset to 0.
     */
    public final void flushPending() {
        if (pendingScreen == 2) {
            menuType = 9;
            canvas.state = 2;
            canvas.repaint();
            canvas.showNotify();
            canvas.screenData = null;
        }
        if (pendingScreen == 9) {
            canvas.clearScreen();
        }
        pendingScreen = 0;
    }

    /**
     * The pause item swaps between strings 12 and 22 to match the overlay state; onScreen decides
     * whether the visible row is remeasured.
     */
    public final void setToggleState(final boolean toggled, final boolean onScreen) {
        canvas.overlayOpen = toggled;
        if (toggled) {
            replaceMenuItem(pauseMenu, strings[12], strings[22], onScreen);
        } else {
            replaceMenuItem(pauseMenu, strings[22], strings[12], onScreen);
        }
    }

    /**
     * The item must be present in the menu, otherwise index -1 throws. When onScreen is set, the
     * live screen's layout row for that item is recomputed with the same centering rules as
     * makeMenuScreen.
     */
    private void replaceMenuItem(final String[] menu, final String item, final String replacement, final boolean onScreen) {
        final int index = indexOf(menu, item);
        menu[index] = replacement;
        if (onScreen) {
            ((int[][]) ((Object[]) canvas.screenData)[4])[index][0] = 0;
            ((int[][]) ((Object[]) canvas.screenData)[4])[index][3] = 0;
            ((int[][]) ((Object[]) canvas.screenData)[4])[index][1] = canvas.measureText(menu[index]);
            ((int[][]) ((Object[]) canvas.screenData)[4])[index][2] = (canvas.getWidth() - ((int[][]) ((Object[]) canvas.screenData)[4])[index][1]) / 2;
            // The left clamp differs by layout: landscape keeps rows clear of the border image
            // width, and portrait only keeps them at x 0 or more.
            if (layoutMode == 1) {
                if (((int[][]) ((Object[]) canvas.screenData)[4])[index][2] < borderImages[0].getWidth()) {
                    ((int[][]) ((Object[]) canvas.screenData)[4])[index][2] = borderImages[0].getWidth();
                    ((int[][]) ((Object[]) canvas.screenData)[4])[index][3] = -1;
                }
            } else if (layoutMode == 2) {
                if (((int[][]) ((Object[]) canvas.screenData)[4])[index][2] < 0) {
                    ((int[][]) ((Object[]) canvas.screenData)[4])[index][2] = 0;
                    ((int[][]) ((Object[]) canvas.screenData)[4])[index][3] = -1;
                }
            }
        }
    }

    /**
     * Linear search by equals that returns the first match or -1; a null entry in the array would
     * throw.
     */
    public static int indexOf(final String[] array, final String s) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new array one longer, with item at position index and later items shifted right.
     * If index equals the old length, item is appended.
     */
    public static String[] insertItem(final String[] array, final String item, final int index) {
        final String[] grown = new String[array.length + 1];
        boolean shifted = false;
        // For example, inserting "x" at 1 into {"a", "b"} gives {"a", "x", "b"}. An index beyond
        // the old length would read past the source array.
        for (int i = 0; i < grown.length; ++i) {
            if (i == index) {
                shifted = true;
                grown[i] = item;
            } else {
                grown[i] = array[shifted ? (i - 1) : i];
            }
        }
        return grown;
    }

    /**
     * Removes only the first matching item and returns the same array when there is no match, so
     * callers can always reassign the result.
     */
    public final String[] removeItem(final String[] array, final String s) {
        int index;
        if ((index = indexOf(array, s)) != -1) {
            return removeAt(array, index);
        }
        return array;
    }

    /**
     * The index must be valid. The array is one shorter, with later items shifted left.
     */
    private static String[] removeAt(final String[] array, final int index) {
        // For example, removing index 1 from {"a", "x", "b"} gives {"a", "b"}.
        final String[] shrunk = new String[array.length - 1];
        boolean shifted = false;
        for (int i = 0; i < array.length; ++i) {
            if (i == index) {
                shifted = true;
            } else {
                shrunk[shifted ? (i - 1) : i] = array[i];
            }
        }
        return shrunk;
    }

    /**
     * "/mlang" holds a count byte and then name and code pairs as UTF strings. Any read failure is
     * swallowed, leaving the arrays as far as they got; it runs once during loading and again on
     * every language load, rebuilding both arrays.
     */
    private void loadLocaleNames() {
        DataInputStream stream = null;
        try {
            // A missing resource makes readByte throw, which is caught, and the close in finally
            // throws and is caught as well.
            final int count = (stream = new DataInputStream(this.getClass().getResourceAsStream("/mlang"))).readByte();
            localeNames = new String[count];
            localeCodes = new String[count];
            for (int i = 0; i < count; ++i) {
                localeNames[i] = stream.readUTF();
                localeCodes[i] = stream.readUTF();
            }
            for (int j = 0; j < count; ++j) {
                localeNames[j] = this.canvas.decodeText(localeNames[j], this.glyphKeys);
            }
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads "/lang" for index 0 or "/lang" plus the index otherwise, for example "/lang2", then
     * rebuilds both menus and resizes the score table. The menu code after the catch runs even
     * when reading failed.
     */
    public final void loadLanguage(final Gauge gauge) {
        final boolean previousAsciiMode = this.asciiMode;
        this.asciiMode = false;
        try {
            final StringBuffer sb = new StringBuffer().append("/lang");
            String suffix;
            if (this.languageIndex > 0) {
                suffix = new StringBuffer().append("").append(this.languageIndex).toString();
            } else {
                suffix = "";
            }
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(sb.append(suffix).toString()));
            this.canvas.rtlText = false;
            final byte header;
            // A header byte of 10 or 11 turns on right-to-left text on the canvas.
            if ((header = stream.readByte()) == 10 || header == 11) {
                this.canvas.rtlText = true;
            }
            this.strings = new String[stream.readUnsignedByte()];
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = stream.readUTF();
                this.canvas.decodeText(this.strings[i], this.glyphKeys);
            }
            // These slots are emptied after reading, so any item compared against one of them
            // matches only an empty label.
            final byte[] blankSlots = {3, 5, 7, 11, 13, 14, 16, 17, 18, 23, 24, 25, 28, 30, 35, 36, 37};
            for (int j = 0; j < blankSlots.length; ++j) {
                this.strings[blankSlots[j]] = "";
            }
            gauge.setValue(20);
            // Two bytes, an unsigned byte and a string are read and discarded to reach the
            // sub-menu count.
            stream.readByte();
            stream.readByte();
            stream.readUnsignedByte();
            stream.readUTF();
            this.subMenu = new String[stream.readUnsignedByte()];
            for (int k = 0; k < this.subMenu.length; ++k) {
                this.subMenu[k] = stream.readUTF();
                this.canvas.decodeText(this.subMenu[k], this.glyphKeys);
            }
            gauge.setValue(22);
            this.infoText = stream.readUTF();
            this.canvas.decodeText(this.infoText, this.glyphKeys);
            stream.readUTF();
            this.helpPages = new String[stream.readUnsignedByte()];
            for (int l = 0; l < this.helpPages.length; ++l) {
                this.helpPages[l] = stream.readUTF();
                this.canvas.decodeText(this.helpPages[l], this.glyphKeys);
                // Progress runs from 22 to 25 in 16-bit fixed point. With four pages and l equal
                // to 2, (2 << 16) / 4 is 32768, three times that shifted right by 16 is 1, and the
                // gauge reads 23.
                gauge.setValue(22 + (3 * ((l << 16) / this.helpPages.length) >> 16));
            }
            this.canvas.texts = new String[stream.readUnsignedByte()];
            for (int n = 0; n < this.canvas.texts.length; ++n) {
                // Each game text is preceded by one byte that is read and discarded.
                stream.readByte();
                this.canvas.texts[n] = stream.readUTF();
                this.canvas.decodeText(this.canvas.texts[n], this.glyphKeys);
                gauge.setValue(25 + (10 * ((n << 16) / this.canvas.texts.length) >> 16));
            }
            stream.close();
            this.loadLocaleNames();
            if (this.asciiMode) {
                // Fall back to the system font metrics
                this.lineHeight = (byte) this.font.getHeight();
                this.wideCharWidth = (byte) this.font.charWidth('w');
                this.spaceCharWidth = (byte) this.font.charWidth(' ');
                this.charGap = 0;
                this.lineGap = 0;
                this.dashChar = '-';
                this.noChar = ' ';
                this.noCharAlt = '\n';
            } else {
                // Bitmap mode copies back the metrics that loadResources read from the font file.
                this.lineHeight = this.storedLineHeight;
                this.wideCharWidth = this.storedWideWidth;
                this.spaceCharWidth = this.storedSpaceWidth;
                this.charGap = this.storedCharGap;
                this.lineGap = this.storedLineGap;
                this.dashChar = this.canvas.decodeText("-", this.glyphKeys).charAt(0);
                this.noChar = '\uffff';
                this.noCharAlt = '\ufffe';
            }
            for (int n2 = 0; n2 < this.strings.length; ++n2) {
                this.strings[n2] = this.canvas.decodeText(this.strings[n2], this.glyphKeys);
            }
            gauge.setValue(36);
            for (int n3 = 0; n3 < this.subMenu.length; ++n3) {
                this.subMenu[n3] = this.canvas.decodeText(this.subMenu[n3], this.glyphKeys);
            }
            gauge.setValue(37);
            this.infoText = this.canvas.wrapText(this.canvas.decodeText(this.infoText, this.glyphKeys), this.canvas.getWidth());
            gauge.setValue(38);
            for (int n4 = 0; n4 < this.helpPages.length; ++n4) {
                this.helpPages[n4] = this.canvas.wrapText(this.canvas.decodeText(this.helpPages[n4], this.glyphKeys), this.canvas.getWidth());
            }
            gauge.setValue(39);
            for (int n5 = 0; n5 < this.canvas.texts.length; ++n5) {
                this.canvas.texts[n5] = this.canvas.decodeText(this.canvas.texts[n5], this.glyphKeys);
            }
            gauge.setValue(40);
            System.gc();
        } catch (Exception ex) {
        }
        // With both flags set, a saved game present and locales loaded, the main menu ends up as
        // strings 1, 15, sound, vibrate, 31, 6, 2, 39, 21. Sound sits before vibrate because it is
        // inserted at index 1 afterwards.
        this.mainMenu = new String[]{this.strings[15], this.strings[31], this.strings[6], this.strings[2], this.strings[21]};
        this.pauseMenu = new String[]{this.strings[12], this.strings[6], this.strings[20]};
        if (this.vibrateFlag) {
            String vibrateItem;
            // The label offers the action for the current state, and choosing it in commandAction
            // swaps to the opposite label.
            if (this.canvas.vibrateOn) {
                vibrateItem = this.strings[33];
            } else {
                vibrateItem = this.strings[34];
            }
            this.mainMenu = insertItem(this.mainMenu, vibrateItem, 1);
            this.pauseMenu = insertItem(this.pauseMenu, vibrateItem, 1);
        }
        if (this.defaultFlag) {
            String soundItem;
            if (this.canvas.soundOn) {
                soundItem = this.strings[26];
            } else {
                soundItem = this.strings[27];
            }
            this.mainMenu = insertItem(this.mainMenu, soundItem, 1);
            this.pauseMenu = insertItem(this.pauseMenu, soundItem, 1);
        }
        try {
            // Opening store "s" succeeds only when a saved game exists, and only then is the
            // continue item added at the top.
            RecordStore.openRecordStore("s", false).closeRecordStore();
            this.mainMenu = insertItem(this.mainMenu, this.strings[1], 0);
        } catch (Exception ex2) {
        }
        if (this.localeCodes != null) {
            // The language item goes just before the last item, the exit entry.
            this.mainMenu = insertItem(this.mainMenu, this.strings[39], this.mainMenu.length - 1);
        }
        // Empty hook that subclasses can override; it runs after the menus exist and before
        // bottomY and the score table are sized.
        this.onInit();
        if (this.layoutMode == 1) {
            this.bottomY = this.canvas.getHeight() - 2 * this.lineHeight - this.lineGap;
        }
        if (this.layoutMode == 2) {
            this.bottomY = this.canvas.getHeight() - 4 * this.lineHeight - 3 * this.lineGap;
        }
        // The default name is decoded into glyph codes unless ASCII mode is on, so it can be drawn
        // with the bitmap font.
        String defaultName = "AAA";
        if (!this.asciiMode) {
            defaultName = this.canvas.decodeText(defaultName, this.glyphKeys);
        }
        if (this.scores == null) {
            // The table holds as many rows as fit below two line heights; with a height of 208,
            // lines of 12 and a gap of 2, that is (208 - 24) / 14 = 13 rows.
            this.scores = new int[(this.canvas.getHeight() - 2 * this.lineHeight) / (this.lineHeight + this.lineGap)];
            this.scoreNames = new String[(this.canvas.getHeight() - 2 * this.lineHeight) / (this.lineHeight + this.lineGap)];
            this.scoreTexts = new String[(this.canvas.getHeight() - 2 * this.lineHeight) / (this.lineHeight + this.lineGap)];
            for (int n6 = 0; n6 < this.scoreNames.length; ++n6) {
                this.scoreNames[n6] = defaultName;
            }
        } else {
            // An existing table is resized to the new row count: entries that still fit are kept,
            // extra rows get the default name, and names are converted when the ASCII mode differs
            // from before this load.
            final int[] scores = new int[(this.canvas.getHeight() - 2 * this.lineHeight) / (this.lineHeight + this.lineGap)];
            final String[] scoreNames = new String[(this.canvas.getHeight() - 2 * this.lineHeight) / (this.lineHeight + this.lineGap)];
            this.scoreTexts = new String[scores.length];
            for (int n7 = 0; n7 < scores.length; ++n7) {
                if (n7 < this.scores.length) {
                    scores[n7] = this.scores[n7];
                    if (previousAsciiMode && !this.asciiMode) {
                        scoreNames[n7] = this.canvas.decodeText(this.scoreNames[n7], this.glyphKeys);
                    } else if (!previousAsciiMode && this.asciiMode) {
                        scoreNames[n7] = "";
                        for (int n8 = 0; n8 < this.scoreNames[n7].length(); ++n8) {
                            final char glyph;
                            // Each glyph code in the name is used as an index into glyphKeys, and
                            // the last character of that key is appended.
                            scoreNames[n7] = new StringBuffer().append(scoreNames[n7]).append(this.glyphKeys[glyph = this.scoreNames[n7].charAt(n8)].charAt(this.glyphKeys[glyph].length() - 1)).toString();
                        }
                    } else {
                        scoreNames[n7] = this.scoreNames[n7];
                    }
                } else {
                    scoreNames[n7] = defaultName;
                }
            }
            this.scores = scores;
            this.scoreNames = scoreNames;
        }
    }

    /**
     * Loads everything in order: font, locale list, saved settings, language, intro images, faded
     * image, then canvas.initGame, moving the gauge from 10 up to 100 and finally starting the
     * canvas fade.
     */
    public final void loadResources(final Gauge gauge) {
        Game.setBusy(true);
        // Layout is decided once: portrait screens, taller than wide, get layout 2 and a shadow
        // color at half intensity, while all others get layout 1.
        if (this.layoutMode == 0) {
            if (this.canvas.getHeight() > this.canvas.getWidth()) {
                this.layoutMode = 2;
                final int n = 32768;
                this.shadowColor = ((this.rawColor >> 16 & 0xFF) * n >> 16 & 0xFF) << 16 | ((this.rawColor >> 8 & 0xFF) * n >> 16 & 0xFF) << 8 | ((this.rawColor & 0xFF) * n >> 16 & 0xFF);
            } else {
                this.layoutMode = 1;
            }
        }
        if (this.canvas.getWidth() > 132) {
            this.paddingX = 12;
        }
        try {
            // The font file holds a glyph count, four metric bytes, a flag choosing the sprite
            // flags byte, a palette, five sprites, and then for each glyph a key, a width and its
            // pixels at line height.
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/font0.bsf"));
            this.glyphCount = stream.readChar();
            this.fontImages = new Image[this.glyphCount];
            if (this.layoutMode == 2) {
                this.fontImagesShaded = new Image[this.glyphCount];
            }
            this.glyphKeys = new String[this.glyphCount];
            this.storedLineHeight = stream.readByte();
            this.storedSpaceWidth = stream.readByte();
            this.storedCharGap = stream.readByte();
            this.storedLineGap = stream.readByte();
            int spriteFlags = 67;
            if (stream.readBoolean()) {
                spriteFlags = -61;
            }
            final byte[] palette = new byte[stream.readByte() * 3];
            for (int i = 0; i < palette.length; ++i) {
                palette[i] = stream.readByte();
            }
            this.borderImages = new Image[4];
            // Each sprite buffer has width and height as big-endian pairs at bytes 2 to 5, the
            // flags at 6, the palette entry count at 7, then the palette and one byte per pixel,
            // and Game.toImage turns it into an image. The first four become border images and the
            // fifth the logo.
            for (int j = 0; j < 5; ++j) {
                final byte width = stream.readByte();
                final byte height = stream.readByte();
                final int pixelCount = width * height;
                final byte[] sprite;
                (sprite = new byte[8 + palette.length + pixelCount])[2] = (byte) (width >> 8);
                sprite[3] = width;
                sprite[4] = (byte) (height >> 8);
                sprite[5] = height;
                sprite[6] = (byte) spriteFlags;
                sprite[7] = (byte) (palette.length / 3);
                System.arraycopy(palette, 0, sprite, 8, palette.length);
                for (int n4 = 0; n4 < pixelCount; ++n4) {
                    sprite[8 + palette.length + n4] = stream.readByte();
                }
                if (j < 4) {
                    this.borderImages[j] = Game.toImage(sprite);
                } else {
                    this.logoImage = Game.toImage(sprite);
                }
            }
            gauge.setValue(10);
            for (int k = 0; k < this.glyphCount; ++k) {
                this.glyphKeys[k] = stream.readUTF();
                final byte glyphWidth = stream.readByte();
                this.storedWideWidth = (byte) Math.max(this.storedWideWidth, glyphWidth);
                final int pixelCount = glyphWidth * this.storedLineHeight;
                final byte[] glyph;
                (glyph = new byte[8 + palette.length + pixelCount])[2] = (byte) (glyphWidth >> 8);
                glyph[3] = glyphWidth;
                glyph[4] = (byte) (this.storedLineHeight >> 8);
                glyph[5] = this.storedLineHeight;
                glyph[6] = (byte) spriteFlags;
                glyph[7] = (byte) (palette.length / 3);
                System.arraycopy(palette, 0, glyph, 8, palette.length);
                for (int n6 = 0; n6 < pixelCount; ++n6) {
                    glyph[8 + palette.length + n6] = stream.readByte();
                }
                this.fontImages[k] = Game.toImage(glyph);
                if (this.layoutMode == 2) {
                    this.fontImagesShaded[k] = Game.toImage(Game.tintSprite(glyph, -50));
                }
                // Glyph progress maps the glyph loop onto gauge values 10 to 20 using the same
                // fixed-point scaling as loadLanguage.
                gauge.setValue(10 + (10 * ((k << 16) / this.glyphCount) >> 16));
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            // Any failure while reading the font switches to the system font.
            this.asciiMode = true;
        }
        this.loadLocaleNames();
        this.languageIndex = -1;
        if (this.localeNames != null) {
            String locale;
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "en";
            }
            for (int l = 0; l < this.localeNames.length; ++l) {
                // The last code found inside the platform locale wins; a code containing "en" is
                // used only while nothing has matched yet. With the locale "de-DE" and codes
                // {"en", "de"}, index 0 is chosen as the fallback and then replaced by index 1.
                if (locale.indexOf(this.localeCodes[l]) != -1 || (this.languageIndex == -1 && this.localeCodes[l].indexOf("en") != -1)) {
                    this.languageIndex = l;
                }
            }
            if (this.languageIndex == -1) {
                this.languageIndex = 0;
            }
        }
        // These defaults stand when no saved record exists, because reading from a null record
        // throws and the values below are never read.
        this.canvas.soundOn = defaultFlag;
        this.canvas.vibrateOn = vibrateFlag;
        try {
            final DataInputStream settings = new DataInputStream(new ByteArrayInputStream(loadRecord("d")));
            this.languageIndex = settings.readByte();
            // A saved language index is discarded when there is no locale list, since only index 0
            // then makes sense.
            if (this.localeNames == null) {
                this.languageIndex = 0;
            }
            this.difficulty = settings.readByte();
            this.canvas.soundOn = settings.readBoolean();
            this.canvas.vibrateOn = settings.readBoolean();
            // The saved table size is used as is here; loadLanguage then resizes it to fit the
            // screen.
            this.scores = new int[settings.readByte()];
            this.scoreNames = new String[this.scores.length];
            this.scoreTexts = new String[this.scores.length];
            for (int n7 = 0; n7 < this.scores.length; ++n7) {
                this.scores[n7] = settings.readInt();
                this.scoreNames[n7] = settings.readUTF();
            }
            this.asciiMode = settings.readBoolean();
            settings.close();
        } catch (Exception ex2) {
        }
        this.loadLanguage(gauge);
        if (backgroundColors != null) {
            try {
                this.animFrames = new Image[2][];

                // Count the numbered frames until a resource is missing
                int frameCount = 1;
                // Frames are counted by opening prefix_1.png, prefix_2.png and so on until one is
                // missing; with two present, frameCount ends at 3 and slot 0 is kept for the base
                // image.
                try {
                    while (true) {
                        InputStream resourceAsStream;
                        (resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append(this.imagePaths[0]).append("_").append(frameCount).append(".png").toString())).read();
                        resourceAsStream.close();
                        ++frameCount;
                    }
                } catch (Exception ex3) {
                    this.animFrames[0] = new Image[frameCount];
                    if (preloadFlag) {
                        for (int n8 = 1; n8 < frameCount; ++n8) {
                            this.animFrames[0][n8] = Image.createImage(new StringBuffer().append(this.imagePaths[0]).append("_").append(n8).append(".png").toString());
                            // Frame loading maps onto gauge values 40 to 60.
                            gauge.setValue(40 + ((n8 << 16) / frameCount * 20 >> 16));
                        }
                    }
                    int set = 1;
                    Image image;
                    // Each existing base image prefix1.png, prefix2.png and so on grows
                    // animFrames, backgroundColors and imagePaths by one slot at position set.
                    // After /bsg1.png, imagePaths becomes {"/bsg", "/bsg1", "/title"}, and the
                    // loop stops when createImage throws IOException.
                    do {
                        try {
                            image = Image.createImage(new StringBuffer().append(this.imagePaths[0]).append(set).append(".png").toString());
                            final Image[][] frames = new Image[animFrames.length + 1][1];
                            final int[] colors;
                            (colors = new int[backgroundColors.length + 1])[set] = backgroundColors[0];
                            colors[colors.length - 1] = backgroundColors[backgroundColors.length - 1];
                            for (int n10 = 0; n10 < set; ++n10) {
                                frames[n10] = animFrames[n10];
                                colors[n10] = backgroundColors[n10];
                            }
                            this.animFrames = frames;
                            this.backgroundColors = colors;
                            final String[] paths = new String[this.imagePaths.length + 1];
                            for (int n11 = 0; n11 < set; ++n11) {
                                paths[n11] = this.imagePaths[n11];
                            }
                            paths[set] = new StringBuffer().append(this.imagePaths[0]).append(set).toString();
                            for (int n11 = set + 1; n11 < paths.length; ++n11) {
                                paths[n11] = this.imagePaths[n11 - 1];
                            }
                            this.imagePaths = paths;
                            ++set;
                        } catch (IOException ex4) {
                            image = null;
                        }
                    } while (image != null);
                    gauge.setValue(50);
                    // The last path, the title set, has its numbered frames counted and loaded the
                    // same way as the first set.
                    int lastFrameCount = 1;
                    try {
                        while (true) {
                            InputStream resourceAsStream;
                            (resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append(this.imagePaths[this.imagePaths.length - 1]).append("_").append(lastFrameCount).append(".png").toString())).read();
                            resourceAsStream.close();
                            ++lastFrameCount;
                        }
                    } catch (Exception ex5) {
                        this.animFrames[this.animFrames.length - 1] = new Image[lastFrameCount];
                        if (preloadFlag) {
                            for (int n12 = 1; n12 < lastFrameCount; ++n12) {
                                this.animFrames[this.animFrames.length - 1][n12] = Image.createImage(new StringBuffer().append(this.imagePaths[this.imagePaths.length - 1]).append("_").append(n12).append(".png").toString());
                                gauge.setValue(40 + ((n12 << 16) / lastFrameCount * 20 >> 16));
                            }
                        }
                        // Slot 0 of the first and last sets receives their base images, and the
                        // title set's base image becomes titleImage.
                        this.animFrames[0][0] = Image.createImage(new StringBuffer().append(this.imagePaths[0]).append(".png").toString());
                        this.animFrames[this.animFrames.length - 1][0] = Image.createImage(new StringBuffer().append(this.imagePaths[this.imagePaths.length - 1]).append(".png").toString());
                        this.titleImage = this.animFrames[this.animFrames.length - 1][0];
                        this.baseColor = this.backgroundColors[this.animFrames.length - 1];
                        final int n13 = 52428;
                        final int red = this.baseColor >> 16 & 0xFF;
                        final int green = this.baseColor >> 8 & 0xFF;
                        final int blue = this.baseColor & 0xFF;
                        // Each channel keeps about a fifth of its value: for a red of 200, -200
                        // times 52428 shifted right by 16 is -160, leaving 40.
                        this.shadedColor = red + (-red * n13 >> 16) << 16 | green + (-green * n13 >> 16) << 8 | blue + (-blue * n13 >> 16);
                        gauge.setValue(60);
                    }
                }
            } catch (IOException ex6) {
            }
        }
        // The faded image is made here unless the intro path already failed, and the canvas is
        // initialised before the gauge reaches 100.
        this.loadFadedImage();
        this.canvas.initGame(gauge);
        gauge.setValue(100);
        this.canvas.startFade(50, 300, false);
    }

    public void onInit() {
    }

    /**
     * A button array is the label, an int array tagged -6 holding the text width and a flag, and
     * the command. The flag is -1 when the label is wider than 3/7 of the screen; at a width of
     * 128 that limit is 54 pixels.
     */
    private Object[] makeButton(final String s, final Command command) {
        return new Object[]{
            s,
            new int[]{-6, 0, this.canvas.measureText(s), 0, (this.canvas.measureText(s) > this.canvas.getWidth() / 7 * 3) ? -1 : 0},
            command
        };
    }

    private Object[] makeRightButton(final String s, final Command command) {
        // The x position is the screen width minus the label width, capped at 3/7 of the screen,
        // and the tag is -7. At a width of 128, a 40-pixel label sits at 88, while a 60-pixel
        // label sits at 74 with flag -1.
        return new Object[]{s, new int[]{-7, 0, this.canvas.measureText(s), this.canvas.getWidth() - ((this.canvas.measureText(s) < this.canvas.getWidth() / 7 * 3) ? this.canvas.measureText(s) : (this.canvas.getWidth() / 7 * 3)), (this.canvas.measureText(s) > this.canvas.getWidth() / 7 * 3) ? -1 : 0}, command};
    }

    /**
     * Returns the image, the items, a one-element array holding the highlighted row n, the
     * buttons, and one row of four ints per item: offset, width, centred x and clip flag.
     */
    private Object makeMenuScreen(final Image image, final String[] array, final int n, final Object[][] array2) {
        final int[][] array3 = new int[array.length][4];
        for (int i = 0; i < array3.length; ++i) {
            array3[i][1] = this.canvas.measureText(array[i]);
            array3[i][2] = (this.canvas.getWidth() - array3[i][1]) / 2;
            // With a width of 128 and a border image 8 wide, a 120-pixel item centres at 4, so it
            // is moved to 8 and flagged -1.
            if (this.layoutMode == 1 && array3[i][2] < this.borderImages[0].getWidth()) {
                array3[i][2] = this.borderImages[0].getWidth();
                array3[i][3] = -1;
            }
            if (this.layoutMode == 2 && array3[i][2] < 0) {
                array3[i][2] = 0;
                array3[i][3] = -1;
            }
        }
        return new Object[]{image, array, new int[]{n}, array2, array3};
    }

    /**
     * The title image comes from the last path plus ".png", and the faded image from that path
     * plus "faded.png". If the title image itself is missing, both stay null and nothing is built.
     */
    public final void loadFadedImage() {
        try {
            if (this.titleImage == null) {
                this.titleImage = Image.createImage(new StringBuffer().append(this.imagePaths[this.imagePaths.length - 1]).append(".png").toString());
            }
            if (this.fadedImage == null) {
                try {
                    this.fadedImage = Image.createImage(new StringBuffer().append(this.imagePaths[this.imagePaths.length - 1]).append("faded.png").toString());
                } catch (IOException ex) {
                    // No faded image shipped: darken the title image pixel by pixel
                    final int n = 52428;
                    // The title is drawn into a mutable image with TOP|LEFT anchoring, its pixels
                    // are read in Game's 16-bit format, each channel is cut to about a fifth using
                    // the same 52428 factor as shadedColor, and the pixels are written back with
                    // Game's alpha.
                    final short[] pixels = new short[this.titleImage.getWidth() * this.titleImage.getHeight()];
                    this.fadedImage = Image.createImage(this.titleImage.getWidth(), this.titleImage.getHeight());
                    final Graphics graphics = this.fadedImage.getGraphics();
                    graphics.drawImage(this.titleImage, 0, 0, 20);
                    DirectUtils.getDirectGraphics(graphics).getPixels(pixels, 0, this.titleImage.getWidth(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), Game.pixelFormat);
                    for (int i = 0; i < pixels.length; ++i) {
                        final int red = pixels[i] >> Game.redShift & Game.redMask;
                        final int green = pixels[i] >> Game.greenShift & Game.greenMask;
                        final int blue = pixels[i] & Game.blueMask;
                        pixels[i] = (short) (Game.alphaValue << Game.alphaShift | red + (-red * n >> 16) << Game.redShift | green + (-green * n >> 16) << Game.greenShift | blue + (-blue * n >> 16));
                    }
                    DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, false, 0, this.titleImage.getWidth(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), 0, Game.pixelFormat);
                }
            }
        } catch (IOException ex2) {
        }
    }

    /**
     * Rebuilds the padded score texts only when scoresDirty is set, then fills the background,
     * centres the screen image, draws the title shifted by the canvas offset and draws one name
     * and score row per table entry.
     */
    public final void paintScores(final Graphics g) {
        if (this.scoresDirty) {
            final String zero = this.canvas.decodeText("0", this.glyphKeys);
            for (int i = 0; i < this.scores.length; ++i) {
                this.scoreTexts[i] = this.canvas.decodeText(new StringBuffer().append("").append(this.scores[i]).toString(), this.glyphKeys);
                while (this.scoreTexts[i].length() < this.digitCount) {
                    if (!this.asciiMode) {
                        this.scoreTexts[i] = new StringBuffer().append(zero).append(this.scoreTexts[i]).toString();
                    } else {
                        // ASCII mode pads by appending the int 0, which adds the character '0';
                        // bitmap mode uses the decoded zero glyph.
                        this.scoreTexts[i] = new StringBuffer().append(0).append(this.scoreTexts[i]).toString();
                    }
                }
            }
            this.scoresDirty = false;
        }
        g.setColor(this.shadedColor);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        if (((Object[]) this.canvas.screenData)[0] != null) {
            g.drawImage((Image) ((Object[]) this.canvas.screenData)[0], this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, 3);
        }
        this.canvas.drawText(g, (String) ((Object[]) this.canvas.screenData)[1], this.fontImages, this.canvas.offsetX + ((int[]) ((Object[]) this.canvas.screenData)[2])[2] + ((int[]) ((Object[]) this.canvas.screenData)[2])[0], this.canvas.offsetY, 20, this.shadowText, this.outlineText, true);
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // Rows are centred vertically: with a height of 208, 13 rows, lines of 12 and a gap of 2,
        // the top row starts 14 pixels below offsetY.
        int y = this.canvas.offsetY + (this.canvas.getHeight() - this.lineHeight * this.scores.length - this.lineGap * (this.scores.length - 1)) / 2;
        if (this.asciiMode) {
            // In ASCII mode, bars sized for three wide characters and for digitCount wide
            // characters are drawn behind the name and score columns.
            Game.drawBar(g, this.canvas.offsetX + this.canvas.getWidth() / 4 - this.wideCharWidth * 3 / 2, y, this.wideCharWidth * 3, this.lineHeight * this.scores.length);
            Game.drawBar(g, this.canvas.offsetX + this.canvas.getWidth() - this.canvas.getWidth() / 4 - this.wideCharWidth * this.digitCount / 2, y, this.wideCharWidth * this.digitCount, this.lineHeight * this.scores.length);
        }
        for (int j = 0; j < this.scores.length; ++j) {
            // The newly entered score blinks once the screen has settled
            if (j != this.selectedIndex || (this.canvas.offsetX == 0 && this.canvas.offsetY == 0 && this.blinkPhase == 1)) {
                // Names are centred on the left quarter line and scores on the right quarter line,
                // using anchor 17, TOP|HCENTER.
                this.canvas.drawText(g, this.scoreNames[j], this.fontImages, this.canvas.offsetX + this.canvas.getWidth() / 4, y, 17, false, false, false);
                this.canvas.drawText(g, this.scoreTexts[j], this.fontImages, this.canvas.offsetX + this.canvas.getWidth() - this.canvas.getWidth() / 4, y, 17, false, false, false);
            }
            y += this.lineHeight + this.lineGap;
        }
        // Blinking runs only once the screen has finished sliding in, so the selected row stays
        // hidden while the offsets are still non-zero.
        if (this.canvas.offsetX == 0 && this.canvas.offsetY == 0) {
            this.blinkPhase ^= 1;
        }
    }

    /**
     * Draws on a white background: a blue fill proportional to percent and a black outline around
     * the full bar, placed two bar heights above the bottom edge.
     */
    public void paintProgress(final Graphics g, final int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        final int barWidth = this.canvas.getWidth() - this.canvas.getWidth() / 6;
        // The fill width is (percent/100) in 8-bit fixed point, so 50 fills half the bar. The bar
        // spans 5/6 of the screen width.
        final int fillWidth = barWidth * ((percent << 8) / 100) >> 8;
        // At a width of 128 the bar is 107 wide, and 50 percent gives (50 << 8) / 100 = 128, so
        // the fill is 107 * 128 >> 8 = 53 pixels.
        final int barHeight = this.canvas.getHeight() / 10;
        g.setColor(255);
        g.fillRect((this.canvas.getWidth() - barWidth) / 2, this.canvas.getHeight() - 2 * barHeight, fillWidth, barHeight);
        g.setColor(0);
        g.drawRect((this.canvas.getWidth() - barWidth) / 2, this.canvas.getHeight() - 2 * barHeight, barWidth, barHeight);
    }

}
