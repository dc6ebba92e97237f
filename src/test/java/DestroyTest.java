/*
 * Checks that destroying the MIDlet while the game thread runs its own frames marks the canvas
 * finished and stops the frame count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestroyTest extends Phone {
    @Test
    public void destroyAppEndsTheThread() throws Exception {
        gc.showNotify();
        Thread.sleep(200);
        CTmidlet.inst.destroyApp(true);
        Thread.sleep(200);
        assertTrue(gc.finished);
        int frames = gc.frameCount;
        Thread.sleep(300);
        assertEquals(frames, gc.frameCount);
    }
}
