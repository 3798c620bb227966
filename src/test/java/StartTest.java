/*
 * Starts the MIDlet and polls until the sound prompt (state 20), then checks the data loaded on
 * the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** M starts in the emulator, shows its splashes and loads its data before the sound prompt. */
public class StartTest {
    @Test
    public void splashesThenSettingsTextsAndImagesAreLoaded() throws Exception {
        Set<Integer> seen = new HashSet<>();
        Emu.start();
        // Each poll records the current state, so the splash states 2 and 3 count as seen only if
        // a poll falls while they last.
        Emu.waitFor(() -> {
            seen.add(Emu.state());
            return Emu.state() == 20;
        }, 15000);
        assertTrue("splash states " + seen, seen.contains(2) && seen.contains(3));
        assertEquals("levels counted from /Z", 10, ((Number) Emu.get("levelCount")).intValue());
        assertNotNull("texts loaded", ((String[]) Emu.get("messages"))[254]);
        assertNotNull("HUD images loaded", Emu.get("backButtonImage"));
        assertNotNull("sound prompt script loaded", Emu.get("currentScript"));
        assertTrue(M.gameThread.isAlive());
    }
}
