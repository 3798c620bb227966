import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Starts M in MicroEmulator inside the test's JVM and drives it the way a player does: key
 * presses on M.canvas, then waits while the game thread runs. GameCanvas keeps its state in
 * private statics, which are read and, where a test needs a precondition, written by reflection.
 */
public class Emu {
    public static final int UP = -100, DOWN = -101, LEFT = -102, RIGHT = -103, FIRE = -104;
    public static final int BACK = -6, SOFT_RIGHT = -7;

    /** "memory", or "file" to keep the records under user.home across a new start. */
    public static String rms = "memory";

    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--resizableDevice", "240", "320", "M"});
        waitFor(() -> M.canvas != null, 10000);
    }

    /** From the main menu, level 1 (its objective, or the level choice), level card, loading, the city. */
    public static void toLevel() throws Exception {
        choose(244);
        press(FIRE);
        intoCity();
    }

    /** From the main menu, a random level, into the city. */
    public static void toRandomLevel() throws Exception {
        choose(246);
        intoCity();
    }

    /** From the main menu with all ten levels open, the last level, past its opening message. */
    public static void toLastLevel() throws Exception {
        set("saveVersion", 10);
        choose(244);
        press(LEFT);
        press(FIRE);
        intoCity();
        closeMessage();
    }

    /**
     * From a level's start in the menu into its city: past the warning that a saved game would be
     * replaced, where the menu shows it, then the level card.
     */
    static void intoCity() throws Exception {
        if (state() == 15 && num("currentScriptId") == 4) {
            press(FIRE);
        }
        waitState(5, 30000);
        press(FIRE);
        waitState(9, 10000);
    }

    /** The first level, past its opening message. */
    public static void newGame() throws Exception {
        toLevel();
        closeMessage();
    }

    /** Closes each advisor message the way a player does (once it has been up 1.5 s) until done holds. */
    public static void playUntil(Cond done, long ms) throws Exception {
        waitFor(() -> {
            if ((Boolean) get("messageBoxVisible") && num("messageTimer") > 1600) {
                press(FIRE);
            }
            return done.test();
        }, ms);
    }

    /** From the city, opens the build panel on the cursor's cell through the cell menu. */
    public static void openBuildPanel() throws Exception {
        press(FIRE);
        press(UP);
        press(FIRE);
        waitFor(() -> (Boolean) get("panelOpen"), 5000);
    }

    /** Closes the message box once it may close (after 1.5 s). */
    public static void closeMessage() throws Exception {
        waitFor(() -> (Boolean) get("messageBoxVisible"), 20000);
        Thread.sleep(1700);
        press(FIRE);
        waitFor(() -> !(Boolean) get("messageBoxVisible"), 3000);
    }

    /** From the start, answers the sound prompt with "no" and waits on the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        waitState(20, 15000);
        choose(253);
        toMenu();
    }

    /** From the answered sound prompt past the title to the main menu. */
    public static void toMenu() throws Exception {
        waitState(15, 15000);
        for (int i = 0; i < 10 && ((Number) get("menuIntroPhase")).intValue() != -1; i++) {
            press(FIRE);
            Thread.sleep(200);
        }
        waitFor(() -> ((Number) get("menuIntroPhase")).intValue() == -1, 10000);
        if ((Boolean) get("hintVisible")) {
            press(BACK);
        }
    }

    /** On a script menu, steps the focused option row to the entry whose label is textId. */
    public static void choose(int textId) throws Exception {
        for (int i = 0; i < 12 && label() != textId; i++) {
            press(RIGHT);
        }
        if (label() != textId) {
            throw new AssertionError("no menu entry " + textId + " on script " + get("currentScriptId"));
        }
        press(FIRE);
    }

    /** The label of the selected entry of the focused script command. */
    public static int label() {
        short[] option = ((short[][]) get("currentScript"))[(Integer) get("focusIndex")];
        return option[2 + 3 * option[1]];
    }

    public static int num(String field) {
        return ((Number) get(field)).intValue();
    }

    public static int state() {
        return ((Number) get("gameState")).intValue();
    }

    public static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Record id of the game's RecordStore, or null when there is none. */
    public static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("CAESAR", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The game reads held keys once a frame; inputClock moves on with every frame. */
    static void frames(int n) throws InterruptedException {
        int f0 = ((Number) get("inputClock")).intValue();
        long end = System.currentTimeMillis() + 2000;
        int seen = 0;
        while (seen < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            int f = ((Number) get("inputClock")).intValue();
            if (f != f0) {
                seen++;
                f0 = f;
            }
        }
    }

    /** One press, held through two frames (the repeat needs 200 ms of holding), then released. */
    public static void press(int key) throws InterruptedException {
        int code = key;
        switch (key) {
            case UP: code = M.canvas.getKeyCode(Canvas.UP); break;
            case DOWN: code = M.canvas.getKeyCode(Canvas.DOWN); break;
            case LEFT: code = M.canvas.getKeyCode(Canvas.LEFT); break;
            case RIGHT: code = M.canvas.getKeyCode(Canvas.RIGHT); break;
            case FIRE: code = M.canvas.getKeyCode(Canvas.FIRE); break;
            default: break;
        }
        M.canvas.keyPressed(code);
        frames(2);
        M.canvas.keyReleased(code);
        frames(2);
    }

    public interface Cond {
        boolean test() throws Exception;
    }

    public static void waitFor(Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.test()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; game state " + (M.canvas == null ? -1 : state()));
            }
            Thread.sleep(20);
        }
    }

    public static void waitState(int s, long ms) throws Exception {
        waitFor(() -> state() == s, ms);
    }
}
