/*
 * Checks a first start and a restart through the Phone harness: on an empty home the intro runs,
 * then the language chooser, then the main menu. Settings chosen before exit must come back after
 * a restart that keeps the same record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Phone {

    @Test
    public void firstStartLoadsPlaysTheIntroAndOffersTheLanguagesThenTheMainMenu() throws Exception {
        assertEquals(2, ((Image[][]) screen()[0]).length);
        assertArrayEquals(new int[]{0xFFFFFF, 0x000000}, (int[]) screen()[1]);
        waitFor("the end of the intro", this::onMenu);
        assertArrayEquals(new String[]{"English", "Deutsch"}, items());
        // FIRE takes the highlighted first item, English, so the main menu's labels are English.
        press(key(Canvas.FIRE));
        waitFor("the main menu", this::onMainMenu);
        assertArrayEquals(new String[]{"New game", "Sound: on", "Help", "About", "Language", "Exit"}, items());
        assertEquals(midlet.titleImage, screen()[0]);
    }

    @Test
    public void exitSavesLanguageAndSoundForTheNextStart() throws Exception {
        toMainMenu();
        // Selecting the item turns sound off; after the restart the label reads "Ton: aus".
        select("Sound: on");
        select("Language");
        select("Deutsch");
        waitFor("the German menu", () -> onMainMenu() && items()[0].equals("Neues Spiel"));
        restart();
        // One FIRE leaves the intro; with a saved language, no chooser comes first.
        press(key(Canvas.FIRE));
        waitFor("the main menu without the chooser", this::onMainMenu);
        assertEquals(1, midlet.languageIndex);
        assertFalse(midlet.canvas.soundOn);
        assertEquals("Ton: aus", items()[1]);
    }
}
