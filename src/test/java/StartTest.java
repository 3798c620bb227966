import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsInTheEmulatorAndShowsTheSplash() throws Exception {
        Emu.start();
        Emu.waitFor(() -> Emu.state() != 0, 5000);
        assertTrue("the game thread runs", M.gameThread.isAlive());
        Emu.waitState(2, 1000);
    }
}
