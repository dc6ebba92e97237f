/*
 * Checks the canvas against its own game thread: hiding it freezes the frame count and the
 * player's x, a pause behind another screen keeps the count frozen, and starting the app again
 * shows the canvas and resumes frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the exit ends the game thread: it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends Phone {
    @Test
    public void pauseHoldsTheFramesAndResumeGoesOn() throws Exception {
        gc.showNotify();
        Thread.sleep(300);
        gc.hideNotify();
        int frames = gc.frameCount;
        int x = gc.units[0].position[0];
        Thread.sleep(300);
        assertEquals(frames, gc.frameCount);
        assertEquals(x, gc.units[0].position[0]);
        // the phone pauses the MIDlet behind a screen of its own, then starts it again
        CTmidlet.inst.pauseApp();
        // A Form made current takes the canvas off the display, as another screen of the phone
        // would.
        Display.getDisplay(CTmidlet.inst).setCurrent(new Form("CALL"));
        Thread.sleep(300);
        assertEquals(frames, gc.frameCount);
        CTmidlet.inst.startApp();
        Thread.sleep(300);
        assertTrue(gc.isShown());
        assertTrue(gc.frameCount > frames);
        gc.hideNotify();
    }

    @Test
    public void titleExitDestroysTheMidletAndEndsTheThread() throws Exception {
        // Exit is title item 3.
        while (gc.cursor != 3) {
            press(Canvas.DOWN);
        }
        // With the frames now running on their own, FIRE on Exit needs no stepping to finish the
        // thread and clear CTmidlet.gc.
        gc.showNotify();
        gc.keyPressed(gc.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        assertTrue(gc.finished);
        assertNull(CTmidlet.gc);
        int frames = gc.frameCount;
        Thread.sleep(300);
        assertEquals(frames, gc.frameCount);
    }
}
