/*
 * Builds two house plots in the top row of a random level and forces a rebel crisis by setting
 * soldiers, population and the week. It then sends the one soldier to the house the cursor was
 * taken to and plays until the other house is wrecked. pixel compares the screen as M.canvas
 * paints it with the crisis picture, to check the caption's image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** On a random level: rebels strike two houses in the top row; soldiers sent to one save it. */
public class DisasterTest {
    /** The colour at x,y of the image, or of the screen as the game paints it when image is null. */
    static int pixel(Image image, int x, int y) {
        // With no image given, the canvas paints into a fresh 240x320 image, the emulated screen's
        // size, so the pixel read matches what is drawn on screen.
        if (image == null) {
            image = Image.createImage(240, 320);
            M.canvas.paint(image.getGraphics());
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void rebelsSpreadAlongTheTopRowWreckOneHouseAndSoldiersSaveTheOther() throws Exception {
        Emu.toMainMenu();
        Emu.toRandomLevel();
        while (Emu.num("cursorRow") > 0) {
            Emu.press(Emu.UP);
        }
        Emu.openBuildPanel();
        // The two FIREs place the panel's first item, RIGHT and FIRE place a second in the next
        // column, and BACK leaves placement.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        byte[] kinds = (byte[]) Emu.get("cellBuildings");
        byte[] rows = (byte[]) Emu.get("cellRows");
        assertTrue("two houses in row 0", kinds[0] > 0 && kinds[1] > 0 && rows[0] == 0 && rows[1] == 0);
        // one soldier; 1600 people (threat level 3); the 26-week crisis is due next week
        Emu.set("soldiersAtHome", 1);
        Emu.set("cityPopulation", 1600);
        Emu.set("totalWeeks", 24);
        Emu.playUntil(() -> (Boolean) Emu.get("messageBoxVisible") && Emu.num("displayedTextId") == 139, 30000);
        byte[] flags = (byte[]) Emu.get("cellFlags");
        assertEquals("a rebel on each house", 2, Emu.num("unitCount"));
        assertTrue((flags[0] & 1) == 1 && (flags[1] & 1) == 1);
        assertEquals("the caption's picture, above the box", pixel(Image.createImage("/l2.png"), 60, 60),
                pixel(null, 120, 138));
        Emu.playUntil(() -> !(Boolean) Emu.get("messageBoxVisible"), 5000);
        byte[] cols = (byte[]) Emu.get("cellCols");
        // With two houses, 1 - saved is the other one: if the first rebel is on cell 0, cell 1 is
        // lost.
        int saved = ((int[]) Emu.get("unitCells"))[0];
        int lost = 1 - saved;
        int lostCol = cols[lost];
        assertEquals("closing the caption took the cursor to the first rebel", cols[saved], Emu.num("cursorCol"));
        // FIRE, UP, FIRE on the cursor's house sends the one soldier there, dropping
        // soldiersAtHome to 0.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("soldiersAtHome") == 0, 5000);
        assertEquals("soldiers on the picked house", 0x20, flags[saved] & 0x20);
        // Waits until the lost house's entry in kinds reads 0.
        Emu.playUntil(() -> kinds[lost] == 0, 60000);
        assertTrue("the defended house stands", kinds[saved] > 0);
        assertNotEquals("the wrecked house is gone from the map", 6,
                ((Number) Emu.call("getCellCategory", lostCol, 0)).intValue());
    }
}
