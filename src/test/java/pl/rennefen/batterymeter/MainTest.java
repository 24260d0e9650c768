/*
 * Tests start Main in a windowless MicroEmulator, as the phone would, and check its screens and
 * commands. start() sets the level property and launches the emulator. It keeps the running MIDlet
 * in a field, which every test and helper reaches through the bridge, and stop() destroys that
 * MIDlet. Tests set the level property and then either paint the canvas or fire commands by label.
 * await() polls until the expected screen type is current, so each step that changes screens is
 * followed by a wait.
 */
package pl.rennefen.batterymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs Main in MicroEmulator without a window, as the phone starts it, and fires commands the way
 * the phone's soft keys do.
 */
public class MainTest {

    /**
     * The tests pass the battery level through this system property, and pixel() sets it again
     * before each paint.
     */
    private static final String LEVEL = "com.nokia.mid.batterylevel";
    /**
     * These are the labels of the three commands, compared in the order the canvas lists them.
     */
    private static final String EXIT = "Thoa\u0301t";
    private static final String INFO = "Th\u00f4g tin";
    private static final String HELP = "Tr\u01a1\u0323 giu\u0301p";

    private MIDlet midlet;

    @Before
    public void start() throws Exception {
        // This is set before the emulator starts, so no window is opened.
        System.setProperty("java.awt.headless", "true");
        // A readable level lets start() reach the canvas, and tests that need other values
        // override it.
        System.setProperty(LEVEL, "85%");
        // Loading Main through the system class loader makes the emulator use the same classes as
        // this test, which the casts and isInstance checks depend on.
        Headless.main(new String[] {"--appclassloader", "system", Main.class.getName()});
        // The MIDlet is kept here so stop() can tell whether a test already ended it.
        midlet = MIDletBridge.getCurrentMIDlet();
        // start() returns only once the canvas is shown.
        await(BatteryCanvas.class);
    }

    @After
    public void stop() throws Exception {
        // exitEndsTheMidlet already ends the MIDlet, and this check skips destroying it a second
        // time.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    @Test
    public void startShowsTheCanvasWithItsCommands() {
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        assertEquals("Battery Meter", shown.getTitle());
        assertEquals(Arrays.asList(EXIT, INFO, HELP), labels());
    }

    @Test
    public void drawsTheBarInTheBandOfTheLevel() throws Exception {
        // The cast holds because start() waited for the canvas.
        BatteryCanvas canvas = (BatteryCanvas) Display.getDisplay(midlet).getCurrent();
        // Each reference colour is the top-left pixel of an image resource.
        int grey = colour("/b00.png"), full = colour("/b10.png");
        int[] rows = {colour("/b12.png"), colour("/b22.png"), colour("/b32.png")};

        // Each pair of levels sits on either side of a band border, between 10 and 11 and between
        // 30 and 31.
        assertEquals(rows[2], pixel(canvas, "10", 10));
        assertEquals(rows[1], pixel(canvas, "11", 10));
        assertEquals(rows[1], pixel(canvas, "30", 10));
        assertEquals(rows[0], pixel(canvas, "31", 10));
        // "50%" reads as 50: 139 / 100 * 50 = 69 px of bar after the 21 px start, then the 4 px end.
        assertEquals(rows[0], pixel(canvas, "50%", 21 + 69 + 3));
        assertEquals(grey, pixel(canvas, "50%", 21 + 69 + 4));
        // The full image reaches past where a bar of 100 would end (21 + 139 + 4 = 164 px).
        assertEquals(full, pixel(canvas, "100", 175));
    }

    @Test
    public void errorAlertWhenTheLevelCannotBeReadAndRetryReadsItAgain() throws Exception {
        // The property is missing on the first pass and not a number on the second, and both must
        // lead to the Error alert.
        for (String unreadable : new String[] {null, "abc"}) {
            if (unreadable == null) {
                System.clearProperty(LEVEL);
            } else {
                System.setProperty(LEVEL, unreadable);
            }
            assertEquals("Error", await(Alert.class).getTitle());
            assertEquals(Arrays.asList(EXIT, "Retry"), labels());

            // A readable level is set before Retry, so the canvas comes back and the next pass
            // starts from it again.
            System.setProperty(LEVEL, "85");
            press("Retry");
            await(BatteryCanvas.class);
        }
    }

    @Test
    public void infoShowsTheInfoAlertAndOkReturns() throws Exception {
        press(INFO);
        String text = ((Alert) await(Alert.class)).getString();
        // The text is the failure message, so a failing run shows the whole alert.
        assertTrue(text, text.contains("Battery Meter") && text.contains("3.7.0") && text.contains("Sample Labs"));
        press("Ok");
        await(BatteryCanvas.class);
    }

    @Test
    public void helpShowsTheHelpAlertAndOkReturns() throws Exception {
        press(HELP);
        assertEquals(HELP, await(Alert.class).getTitle());
        press("Ok");
        await(BatteryCanvas.class);
    }

    @Test
    public void exitEndsTheMidlet() {
        press(EXIT);
        // After exit, the bridge no longer reports this MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Waits up to five seconds for a screen of this type to be shown. */
    private Displayable await(Class<?> type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // 100 tries of 50 ms give the five seconds, and the loop stops as soon as the type
        // matches.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        // On timeout, the message names the screen that is actually shown.
        assertTrue("shown: " + display.getCurrent(), type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /**
     * Gives the emulator's view of the MIDlet's display, holding its current UI and command
     * dispatch.
     */
    private DisplayAccess phone() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Labels keep the order of the UI's command list, which press() relies on to index that same
     * list.
     */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (Object command : phone().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) command).getCommand().getLabel());
        }
        return labels;
    }

    /** Fires the shown screen's command with this label, as its soft key does. */
    private void press(String label) {
        // indexOf takes the first command with this label.
        int index = labels().indexOf(label);
        assertTrue("no command " + label + " in " + labels(), index >= 0);
        // Dispatching to the current displayable matches what its soft key does.
        phone().commandAction(((CommandUI) phone().getCurrentUI().getCommandsUI().get(index)).getCommand(),
                phone().getCurrent());
    }

    private static int colour(String image) throws Exception {
        return rgb(Image.createImage(image), 0, 0);
    }

    private static int rgb(Image image, int x, int y) {
        // A scan length of 1 reads one ARGB pixel into the one-element array.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Paints the canvas at this level and reads the pixel x px right of the icon's left edge. */
    private static int pixel(BatteryCanvas canvas, String level, int x) throws Exception {
        System.setProperty(LEVEL, level);
        // The icon is loaded only for its size.
        Image icon = Image.createImage("/b00.png");
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        // The icon is centred on the canvas, so x counts from its left edge, and y is 2 px below
        // its top.
        return rgb(screen, canvas.getWidth() / 2 - icon.getWidth() / 2 + x,
                canvas.getHeight() / 2 - icon.getHeight() / 2 + 2);
    }
}
