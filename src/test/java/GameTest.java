/*
 * Drives whole game flows through Phone's helpers: the new-game tutorial, movement and a fuel
 * pickup, the map and pause menus on the soft keys, quitting with a save, continuing after a
 * restart, and keypad words. Each test waits for a state or stage, then checks game fields read by
 * name or the saved record "s".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest extends Phone {

    @Test
    public void newGameRunsTheTutorialAndItsMinuteLeadsToAreaThirty() throws Exception {
        toMainMenu();
        select("New game");
        waitFor("the opening panel", () -> canvas.state == 2 && stage() == 8);
        assertTrue(message().startsWith("Training:"));
        waitFor("the panel", () -> stage() == 9);
        hold(key(Canvas.DOWN), 1000);
        // Holding down scrolls the opening panel to its limit before FIRE closes it.
        assertEquals(get("messageLimit"), get("messageScroll"));
        tap(key(Canvas.FIRE));
        waitFor("the tutorial", () -> stage() == 0 && (Boolean) get("inCutscene"));
        assertEquals(0, number("currentLevel"));
        // The tutorial starts with timer 11 at 0.
        assertEquals(0, ((int[][]) get("timers"))[11][0]);

        synchronized (canvas) {
            // Putting enemy 0 on the companion makes the tutorial fail with the guard's message.
            Array.setInt(get("enemyX"), 0, at("companionX", 4));
            Array.setInt(get("enemyY"), 0, at("companionY", 4));
        }
        waitFor("the failed message", () -> stage() == 9 && message().startsWith("The guard"));
        tap(Canvas.KEY_POUND);
        waitFor("the tutorial again", () -> canvas.state == 2 && stage() == 0 && (Boolean) get("inCutscene"));
        // A retry restarts timer 11, so it is well under 5000 again.
        assertTrue(((int[][]) get("timers"))[11][2] < 5000);

        ((int[][]) get("timers"))[11][2] = 59990;
        waitFor("the passed message", () -> stage() == 9 && message().startsWith("Well done"));
        tap(Canvas.KEY_POUND);
        waitFor("area 30", () -> number("currentLevel") == 30 && stage() == 0);
        assertFalse((Boolean) get("inCutscene"));
    }

    @Test
    public void playMovesThePlayerAndAPickupAddsFuel() throws Exception {
        toFirstArea();
        int x = at("playerPathX", 4);
        hold(key(Canvas.RIGHT), 300);
        assertTrue(at("playerPathX", 4) > x);
        int y = at("playerPathY", 4);
        hold(Canvas.KEY_NUM2, 300);
        assertTrue(at("playerPathY", 4) < y);
        // Fuel is 5 before the pickup.
        assertEquals(5, number("fuel"));
        synchronized (canvas) {
            place("playerPathX", "playerPathY", 12, 27);
        }
        tap(key(Canvas.LEFT));
        // The pickup at column 12, row 27 of a 40-wide map is tile 27*40+12 = 1092, and it is
        // cleared once taken.
        assertEquals(6, number("fuel"));
        assertEquals(0, ((byte[]) get("tileData"))[27 * 40 + 12]);
    }

    @Test
    public void theRightSoftKeyShowsTheMapAndAgainGoesOn() throws Exception {
        toFirstArea();
        press(-7);
        waitFor("the map", () -> stage() == 1);
        press(-7);
        waitFor("the game", () -> canvas.state == 2 && stage() == 0);
        assertEquals(30, number("currentLevel"));
    }

    @Test
    public void theLeftSoftKeyPausesAndQuitSavesTheGame() throws Exception {
        toFirstArea();
        press(-6);
        waitFor("the pause menu", () -> canvas.state == 9 && midlet.menuType == 2);
        // The pause menu shows the faded image as its background.
        assertEquals(midlet.fadedImage, screen()[0]);
        select("Pause");
        waitFor("the paused game", () -> canvas.state == 2 && canvas.overlayOpen);
        int x = at("playerPathX", 4);
        hold(key(Canvas.RIGHT), 300);
        // While paused, holding right doesn't move the player.
        assertEquals(x, at("playerPathX", 4));
        press(-6);
        select("Go on");
        waitFor("the game", () -> canvas.state == 2 && !canvas.overlayOpen);
        hold(key(Canvas.RIGHT), 300);
        assertTrue(at("playerPathX", 4) > x);
        press(-6);
        waitFor("the pause menu", this::onMenu);
        // The right soft key on the pause menu resumes the game.
        press(-7);
        waitFor("the game", () -> canvas.state == 2 && (Boolean) get("running"));
        press(-6);
        select("Quit to menu");
        waitFor("the main menu", this::onMainMenu);
        assertEquals("Continue", items()[0]);
        // Quitting saves record "s", so the main menu leads with "Continue".
        assertNotNull(GameMidlet.loadRecord("s"));
    }

    @Test
    public void continueRestoresTheSavedGameAfterARestart() throws Exception {
        toFirstArea();
        synchronized (canvas) {
            place("playerPathX", "playerPathY", 12, 27);
        }
        tap(key(Canvas.LEFT));
        press(-6);
        select("Quit to menu");
        waitFor("the main menu", this::onMainMenu);
        // x is read after the quit, so the restored game must match it, along with fuel 6 and the
        // cleared tile.
        int x = at("playerPathX", 4);
        // restart begins a fresh run that keeps the stored record.
        restart();
        toMainMenu();
        select("Continue");
        waitFor("the game", () -> canvas.state == 2 && stage() == 0);
        assertEquals(30, number("currentLevel"));
        assertEquals(x, at("playerPathX", 4));
        assertEquals(6, number("fuel"));
        assertEquals(0, ((byte[]) get("tileData"))[27 * 40 + 12]);
    }

    @Test
    public void keypadWordsMakeTheOverviewUnlimitedAndSetTheLastTarget() throws Exception {
        toFirstArea();
        // Keypad keys 4, 6, 6 are expected to set autoSkip, which keeps the overview ready after
        // it has been used.
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM6);
        assertTrue((Boolean) get("autoSkip"));
        tap(Canvas.KEY_POUND);
        waitFor("the overview", () -> stage() == 7);
        waitFor("the game", () -> stage() == 0);
        assertTrue((Boolean) get("overviewReady"));
        // Keys 7, 5, 4, 7 are expected to set the target to area index 4.
        tap(Canvas.KEY_NUM7);
        tap(Canvas.KEY_NUM5);
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM7);
        assertEquals(4, number("currentArea"));
    }
}
