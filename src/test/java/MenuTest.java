/*
 * Checks the framework menus and pages through Phone's helpers: wrap-around selection, soft keys
 * and FIRE, the help pages and where they return to, the about page, the sound toggle and
 * switching language. Pages are matched by identity against the MIDlet's own strings, so a copied
 * string won't match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends Phone {

    private int selected() {
        return ((int[]) screen()[2])[0];
    }

    @Test
    public void menusMoveWithWrapAndSelectWithTheSoftKeys() throws Exception {
        toMainMenu();
        press(key(Canvas.UP));
        // UP from the first item wraps to the last.
        assertEquals(items().length - 1, selected());
        press(Canvas.KEY_NUM8);
        // Key 8 from the last item wraps to the first.
        assertEquals(0, selected());
        press(Canvas.KEY_NUM8);
        press(key(Canvas.DOWN));
        // Two moves down from the first item reach "Help" at index 2.
        assertEquals("Help", items()[selected()]);
        press(-6);
        waitFor("the help page", this::onPage);
        // The right soft key leaves a page for the menu it came from.
        press(-7);
        waitFor("the main menu", this::onMainMenu);
        select("Language");
        waitFor("the language menu", () -> canvas.state == 9 && items() == midlet.localeNames);
        press(-7);
        waitFor("the main menu", this::onMainMenu);
    }

    @Test
    public void helpPagesTurnAndReturnToTheMenuTheyCameFrom() throws Exception {
        toMainMenu();
        select("Help");
        // Pages are compared by identity with the helpPages entries.
        waitFor("page 1", () -> onPage() && screen()[2] == midlet.helpPages[0]);
        press(-6);
        waitFor("page 2", () -> onPage() && screen()[2] == midlet.helpPages[1]);
        press(-7);
        waitFor("page 1", () -> onPage() && screen()[2] == midlet.helpPages[0]);
        press(-7);
        waitFor("the main menu", this::onMainMenu);
        select("Help");
        int last = midlet.helpPages.length - 1;
        for (int page = 0; page < last; page++) {
            String text = midlet.helpPages[page];
            waitFor("a page with next", () -> onPage() && screen()[2] == text);
            // The second button reads "Next" on every page but the last. keyPressed turns FIRE
            // into -6, so FIRE presses the same button as the left soft key.
            assertEquals("Next", ((Object[][]) screen()[3])[1][0]);
            press(key(Canvas.FIRE));
        }
        waitFor("the last page", () -> onPage() && screen()[2] == midlet.helpPages[last]);
        assertEquals("Done", ((Object[][]) screen()[3])[1][0]);
        press(-6);
        waitFor("the main menu", this::onMainMenu);

        select("New game");
        waitFor("the tutorial message", () -> canvas.state == 2 && stage() == 9);
        tap(Canvas.KEY_POUND);
        waitFor("the tutorial", () -> stage() == 0);
        // Help opened from the game leads back to the pause menu, not the main menu.
        press(-6);
        select("Help");
        waitFor("page 1", () -> onPage() && screen()[2] == midlet.helpPages[0]);
        press(-7);
        waitFor("the pause menu", () -> onMenu() && items() == midlet.pauseMenu);
    }

    @Test
    public void aboutShowsTheAboutTextAndBackReturns() throws Exception {
        toMainMenu();
        select("About");
        waitFor("the about page", this::onPage);
        assertEquals("About", screen()[1]);
        assertEquals(midlet.infoText, screen()[2]);
        press(-7);
        waitFor("the main menu", this::onMainMenu);
    }

    @Test
    public void soundOffFlipsTheLabelAndStartsNoTune() throws Exception {
        toMainMenu();
        select("Sound: on");
        // The sound label flips in both the main menu and the pause menu.
        assertEquals("Sound: off", items()[1]);
        assertEquals("Sound: off", midlet.pauseMenu[1]);
        select("New game");
        waitFor("the game", () -> canvas.state == 2 && stage() == 9);
        // A currentSound of -1 means no tune was started with sound off.
        assertEquals(-1, ((SoundPlayer) get("soundManager")).currentSound);
    }

    @Test
    public void anotherLanguageReloadsTheStringsAndTheCurrentOneJustReturns() throws Exception {
        toMainMenu();
        select("Language");
        // Choosing the current language just returns, with the English items unchanged.
        select("English");
        assertArrayEquals(new String[]{"New game", "Sound: on", "Help", "About", "Language", "Exit"}, items());
        select("Language");
        select("Deutsch");
        waitFor("the German menu", () -> onMainMenu() && items()[0].equals("Neues Spiel"));
        assertArrayEquals(new String[]{"Neues Spiel", "Ton: an", "Hilfe", "Info", "Sprache", "Beenden"}, items());
        // Another language reloads the main menu, the pause menu and the game texts.
        assertArrayEquals(new String[]{"Pause", "Ton: an", "Hilfe", "Zum Menü"}, midlet.pauseMenu);
        assertEquals("Spiel vorbei.", canvas.texts[6]);
    }
}
