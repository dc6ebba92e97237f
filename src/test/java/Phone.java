import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts CTmidlet in MicroEmulator's Headless host, then stops the game thread so that each test steps the frames.
public abstract class Phone {
    static final int ONE_ON_ONE = 0;
    static final int PRACTICE = 1;
    static GameCanvas gc;
    static int frames;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The canvas is static and shared, so only the first test class starts the emulator.
        if (gc != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "CTmidlet"});
        while (GameCanvas.instance == null || !GameCanvas.instance.isShown()) {
            Thread.yield();
        }
        gc = GameCanvas.instance;
        // From here on, only the tick() in frame() moves the game.
        gc.hideNotify();
        // A fixed seed makes the title demo run the same way every time.
        gc.random = new Random(0);
    }

    // one frame; a test that waits on a broken game fails instead of running on
    static void frame() {
        // The budget is reset at each menu choice.
        assertTrue("the frames ran out", ++frames < 5000);
        gc.tick();
    }

    static void step(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int gameAction) {
        gc.keyPressed(gc.getKeyCode(gameAction));
        frame();
        gc.keyReleased(gc.getKeyCode(gameAction));
    }

    // holds the arrows that lead the player toward (x, z), for one frame
    static void steer(int x, int z) {
        KartAi me = gc.units[0];
        // 0x800 is a dead zone where no arrow is held on that axis. For example, a target 0x1000
        // to the right at equal z gives 4, which means RIGHT only.
        int want = (x > me.position[0] + 0x800 ? 4 : x < me.position[0] - 0x800 ? 8 : 0)
                | (z > me.position[2] + 0x800 ? 1 : z < me.position[2] - 0x800 ? 2 : 0);
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT};
        for (int i = 0; i < 4; i++) {
            // Bit i matches actions[i] and heldKeys. Only changes are sent.
            if ((want & (1 << i)) != 0 && (gc.heldKeys & (1 << i)) == 0) {
                gc.keyPressed(gc.getKeyCode(actions[i]));
            } else if ((want & (1 << i)) == 0 && (gc.heldKeys & (1 << i)) != 0) {
                gc.keyReleased(gc.getKeyCode(actions[i]));
            }
        }
        frame();
    }

    // from the title (a soft key leaves a game for it): the menu item, then FIRE
    static void choose(int item) {
        frames = 0;
        if (!gc.isDemo) {
            // A soft key leaves a game and returns to the title.
            gc.keyPressed(GameCanvas.SOFT_LEFT);
            frame();
            gc.keyReleased(GameCanvas.SOFT_LEFT);
            assertTrue(gc.isDemo);
        }
        while (gc.cursor != item) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    static void play(int item, int level, long seed) {
        // Release any arrows that steer left held, so they don't carry into the new game.
        for (int action : new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}) {
            gc.keyReleased(gc.getKeyCode(action));
        }
        choose(2);
        // Choosing item 2 again changes settings[17], so repeat until it holds the wanted level.
        while (gc.settings[17] != level) {
            choose(2);
        }
        // Reseed just before the game starts, so a given seed always plays the same round.
        gc.random = new Random(seed);
        choose(item);
    }
}
