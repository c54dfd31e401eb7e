/*
 * Plays game rules through Phone's helpers: leaving an area by its edge, signs and exits, winning,
 * losing the last life, the fire and star keys, and a save round trip. Each test starts in the
 * first area and either places the player and holds or taps keys, or writes game fields by name.
 * It then waits for a stage or state and checks fields, the shown message or the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class GameRulesTest extends Phone {

    // The width showMessage wraps to, between the panel's scroll arrows.
    private int messageWidth() {
        // Must match the wrap width of the message panel, or the message comparisons below fail.
        return canvas.getWidth() - 10 - 2 * midlet.borderImages[0].getWidth();
    }

    @Test
    public void edgeExitsLoadTheNeighbourAndLeadBack() throws Exception {
        toFirstArea();
        placeBoth(38, 37, 16);
        hold(key(Canvas.RIGHT), 200);
        waitFor("area 31", () -> number("currentLevel") == 31 && stage() == 0 && canvas.state == 2);
        // The player's position at index 4, divided by 16384, must be 2 after it enters area 31.
        assertEquals(2, at("playerPathX", 4) / 16384);
        placeBoth(1, 2, 23);
        hold(key(Canvas.LEFT), 200);
        waitFor("area 30", () -> number("currentLevel") == 30 && stage() == 0 && canvas.state == 2);
        int x = at("playerPathX", 4);
        // Moving left again after coming back shows the player is free in area 30.
        hold(key(Canvas.LEFT), 200);
        assertTrue(at("playerPathX", 4) < x);
    }

    @Test
    public void signsTellTheirTargetTheWrongExitSaysSoAndTheCurrentOneAdvances() throws Exception {
        toFirstArea();
        placeBoth(17, 18, 33);
        hold(key(Canvas.LEFT), 150);
        tap(key(Canvas.FIRE));
        waitFor("the sign", () -> stage() == 9);
        // The first sign shows texts[11], wrapped to the panel width.
        assertEquals(canvas.wrapText(canvas.texts[11], messageWidth()), message());
        tap(Canvas.KEY_POUND);
        waitFor("the game", () -> stage() == 0);

        placeBoth(33, 32, 6);
        hold(key(Canvas.RIGHT), 150);
        tap(key(Canvas.FIRE));
        waitFor("the message", () -> stage() == 9);
        // An exit that isn't the current target shows texts[10] and leaves currentArea at 0.
        assertEquals(canvas.wrapText(canvas.texts[10], messageWidth()), message());
        tap(Canvas.KEY_POUND);
        waitFor("the game", () -> stage() == 0);
        assertEquals(0, number("currentArea"));

        placeBoth(19, 18, 33);
        hold(key(Canvas.RIGHT), 150);
        // The exit zone must be active before FIRE counts as using the exit.
        assertTrue((Boolean) get("exitZoneActive"));
        tap(key(Canvas.FIRE));
        waitFor("the message", () -> stage() == 9);
        assertEquals(canvas.wrapText(canvas.texts[11], messageWidth()), message());
        assertSame(canvas.areaImages[0], get("messageBanner"));
        tap(Canvas.KEY_POUND);
        waitFor("the game", () -> canvas.state == 2 && stage() == 0);
        // Using the current exit shows texts[11] with the area's banner and moves the target on by
        // one.
        assertEquals(1, number("currentArea"));
    }

    @Test
    public void theFifthExitWinsAndRemovesTheSavedGame() throws Exception {
        toFirstArea();
        press(-6);
        select("Quit to menu");
        // Quitting and continuing leaves a saved record, which the win is then checked to remove.
        select("Continue");
        waitFor("the game", () -> canvas.state == 2 && stage() == 0);
        set("currentArea", (byte) 4);
        placeBoth(6, 7, 5);
        hold(key(Canvas.LEFT), 150);
        tap(key(Canvas.FIRE));
        waitFor("the last exit's message", () -> stage() == 9);
        tap(Canvas.KEY_POUND);
        waitFor("the victory", () -> stage() == 9 && message().equals(canvas.wrapText(canvas.texts[5], messageWidth())));
        tap(Canvas.KEY_POUND);
        waitFor("the main menu", this::onMainMenu);
        assertEquals("New game", items()[0]);
        // With record "s" gone, the main menu offers "New game" again.
        assertNull(GameMidlet.loadRecord("s"));
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        toFirstArea();
        synchronized (canvas) {
            set("lives", (byte) 1);
            set("remainingEnemies", (byte) 0);
            int[] timer = ((int[][]) get("timers"))[6];
            timer[2] = 3400;
            timer[0] = 0;
        }
        // One life, no enemies left and a preset timer 6 should lose the life without any play;
        // the companion message comes first, then game over (texts[6]).
        waitFor("the lost life", () -> stage() == 9 && message().startsWith("Your companion"));
        tap(Canvas.KEY_POUND);
        waitFor("game over", () -> stage() == 9 && message().equals(canvas.wrapText(canvas.texts[6], messageWidth())));
        tap(Canvas.KEY_POUND);
        waitFor("the main menu", this::onMainMenu);
    }

    @Test
    public void fireCloaksStarThrowsAndTheOverviewComesOncePerLife() throws Exception {
        toFirstArea();
        tap(key(Canvas.FIRE));
        assertTrue((Boolean) get("cloaked"));
        assertEquals(4, number("fuel"));
        tap(Canvas.KEY_STAR);
        assertTrue((Boolean) get("shieldActive"));
        assertEquals(8, number("bombs"));
        tap(Canvas.KEY_POUND);
        waitFor("the overview", () -> stage() == 7);
        waitFor("the game", () -> stage() == 0);
        assertTrue(number("pathY") > number("cameraY") * number("worldScale"));
        // After one overview, overviewReady is false, so # pressed again within 100 ms leaves the
        // stage at 0.
        assertFalse((Boolean) get("overviewReady"));
        tap(Canvas.KEY_POUND);
        Thread.sleep(100);
        assertEquals(0, stage());
    }

    @Test
    public void aSavedGameRecordRestoresToTheSameRecord() throws Exception {
        toFirstArea();
        press(-6);
        waitFor("the pause menu", this::onMenu);
        // The record is taken on the pause menu, while the game isn't moving. Saving again after
        // restoreState must give the same bytes, so restoreState must read back every field that
        // saveState writes.
        byte[] record = canvas.saveState();
        canvas.restoreState(record, new Gauge("", false, 100, 0));
        assertArrayEquals(record, canvas.saveState());
    }
}
