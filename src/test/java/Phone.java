import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone does, and works its keys. Record
 * stores are files in a home of the test's own, so they outlive a restart.
 */
public abstract class Phone {

    protected GameMidlet midlet;
    protected GameScreen canvas;

    private static File home;

    // Each test starts with no record stores; MicroEmulator keeps its first home for the JVM.
    @Before
    public void start() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        // Removes the home folder itself, so it is made again as an empty folder.
        delete(home);
        home.mkdir();
        boot();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion there.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @After
    public void stop() throws Exception {
        // hideNotify throws if the game never loaded its sound; the MIDlet is destroyed either
        // way.
        try {
            canvas.hideNotify();
        } catch (Exception e) {
            // the game never loaded its sound
        }
        midlet.destroyApp(true);
        Thread.sleep(200);
    }

    private void boot() throws Exception {
        // Cleared first, so the wait below sees this boot's MIDlet and not the last test's one.
        Game.midletInstance = null;
        // With "--rms file", record stores go to files under user.home, which start() points at
        // the test's home.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Discworld"});
        waitFor("the MIDlet", () -> Game.midletInstance != null);
        midlet = Game.midletInstance;
        canvas = (GameScreen) midlet.canvas;
        waitFor("the intro", () -> canvas.state == 1);
    }

    // Exit from the main menu, and start again with the same record stores.
    protected void restart() throws Exception {
        select(midlet.strings[21]);
        Thread.sleep(200);
        boot();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Fails after 15 seconds and reports the screen state, or -1 if there is no canvas yet.
     */
    protected void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("waited for " + what + " in state " + (canvas == null ? -1 : canvas.state), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Both events come at once, so a logic step that reads held keys may miss them; tap() holds
     * the key instead.
     */
    protected void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    protected void hold(int keyCode, int ms) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
    }

    // Holds a key long enough for a logic step of the game to see it.
    protected void tap(int keyCode) throws Exception {
        hold(keyCode, 100);
    }

    protected int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    protected Object[] screen() {
        return (Object[]) canvas.screenData;
    }

    protected String[] items() {
        return (String[]) screen()[1];
    }

    // A menu once GameMidlet.applyState is through with it: it sets the state before the screen
    // data, and clears nextState last.
    protected boolean onMenu() {
        Object[] screen = screen();
        // The menu items sit at index 1 as a String[]; a page has a single String there.
        return canvas.state == 9 && screen != null && screen.length == 5 && screen[1] instanceof String[] && midlet.nextState == 0;
    }

    protected boolean onPage() {
        Object[] screen = screen();
        return canvas.state == 10 && screen != null && screen.length == 5 && screen[1] instanceof String && midlet.nextState == 0;
    }

    protected boolean onMainMenu() {
        Object[] screen = screen();
        // Compared by identity with the main menu's own array, not by its items.
        return onMenu() && midlet.menuType == 1 && screen[1] == midlet.mainMenu;
    }

    // Leaves the intro and, on a first run, keeps the language the phone chose.
    protected void toMainMenu() throws Exception {
        press(key(Canvas.FIRE));
        waitFor("a menu", this::onMenu);
        // On a first run the language chooser comes first, and FIRE takes its selected language.
        if (!onMainMenu()) {
            press(key(Canvas.FIRE));
        }
        waitFor("the main menu", this::onMainMenu);
    }

    // Moves the selection down to the item and presses FIRE.
    protected void select(String item) throws Exception {
        waitFor("a menu holding " + item, () -> onMenu() && GameMidlet.indexOf(items(), item) != -1);
        // Index 0 of screen data 2 is the selected item; the wait above makes sure the item is
        // there.
        while (!items()[((int[]) screen()[2])[0]].equals(item)) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }

    // From the intro to the first area after the tutorial, with the game running.
    protected void toFirstArea() throws Exception {
        toMainMenu();
        select(midlet.strings[15]);
        waitFor("the tutorial message", () -> canvas.state == 2 && stage() == 9);
        tap(Canvas.KEY_POUND);
        waitFor("the tutorial", () -> stage() == 0);
        ((int[][]) get("timers"))[11][2] = 59990;
        waitFor("the end of the tutorial", () -> stage() == 9);
        tap(Canvas.KEY_POUND);
        waitFor("area 30", () -> number("currentLevel") == 30 && stage() == 0 && canvas.state == 2);
    }

    protected int stage() throws Exception {
        return number("stage");
    }

    protected int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    protected String message() throws Exception {
        return (String) get("messageText");
    }

    // A field of the game screen.
    protected Object get(String name) throws Exception {
        // Finds only fields declared by GameScreen itself, private ones included, not inherited
        // ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    protected void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    protected int at(String name, int i) throws Exception {
        // Array.getInt also reads byte, short and char arrays, widened to int.
        return Array.getInt(get(name), i);
    }

    // Puts a box (its centre and four corners) with its centre in the middle of a cell.
    protected void place(String xs, String ys, int cellX, int cellY) throws Exception {
        int[] x = (int[]) get(xs);
        int[] y = (int[]) get(ys);
        // A cell is 16384 units; cell 2 has its centre at 2 * 16384 + 8192 = 40960. Index 4 is the
        // centre.
        int dx = cellX * 16384 + 8192 - x[4];
        int dy = cellY * 16384 + 8192 - y[4];
        for (int i = 0; i < 5; i++) {
            x[i] += dx;
            y[i] += dy;
        }
    }

    // Both characters side by side, the player on the first cell, between two logic steps.
    protected void placeBoth(int playerX, int companionX, int y) throws Exception {
        // Both moves happen under the canvas's monitor, so code that locks it sees neither or
        // both.
        synchronized (canvas) {
            place("playerPathX", "playerPathY", playerX, y);
            place("companionX", "companionY", companionX, y);
        }
    }
}
