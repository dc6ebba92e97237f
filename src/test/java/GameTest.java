/*
 * Steps the canvas frame by frame to check the title demo, the round starts, the ball handler's
 * arrow and crossover actions, and a defensive reach. Tests that start through play reseed
 * gc.random, so their rounds repeat from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest extends Phone {
    @Test
    public void startShowsTheTitleOverTheCpuGame() {
        // Item 2 keeps the title up with its CPU demo; play repeats it until settings[17] shows
        // the wanted level.
        choose(2);
        assertTrue(gc.isDemo);
        assertTrue(gc.isShown());
        int x0 = gc.units[0].position[0];
        int x1 = gc.units[1].position[0];
        step(30);
        assertTrue(gc.isDemo);
        assertTrue(x0 != gc.units[0].position[0] || x1 != gc.units[1].position[0]);
    }

    @Test
    public void roundStartsAtEachLevelAndInPractice() {
        for (int level = 0; level < 3; level++) {
            play(ONE_ON_ONE, level, 1);
            assertFalse(gc.isDemo);
            assertEquals(1, gc.settings[15]);
            assertEquals(level, gc.settings[17]);
            assertEquals(GameCanvas.TOP_X, gc.units[0].position[0]);
            assertEquals(0, gc.units[0].position[2]);
            // The player starts at TOP_X, z 0, with the ball, as ballState[13] holds its sprite
            // handle; the CPU unit starts at x 51300.
            assertEquals(51300, gc.units[1].position[0]);
            assertEquals(KartAi.MODE_OFFENSE, gc.units[0].mode);
            assertEquals(KartAi.MODE_DEFENSE, gc.units[1].mode);
            assertEquals(gc.units[0].spriteHandle, gc.ballState[13]);
        }
        play(PRACTICE, 1, 1);
        assertEquals(0, gc.settings[15]);
        step(20);
        // After 20 practice frames the CPU unit is parked at x Integer.MAX_VALUE with its sprite
        // turned off.
        assertEquals(Integer.MAX_VALUE, gc.units[1].position[0]);
        assertFalse(gc.spriteEnabled[gc.units[1].spriteHandle]);
        assertTrue(gc.spriteEnabled[gc.units[0].spriteHandle]);
    }

    @Test
    public void arrowsRunTheBallHandlerAndTheCpuGuards() {
        play(ONE_ON_ONE, 0, 3);
        int[] keys = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
        for (int i = 0; i < 4; i++) {
            gc.keyPressed(gc.getKeyCode(keys[i]));
            step(2);
            // Arrow i of LEFT, RIGHT, UP, DOWN sets action 11 + i, so UP gives 13.
            assertEquals(11 + i, gc.units[0].actionIndex);
            gc.keyReleased(gc.getKeyCode(keys[i]));
        }
        int x = gc.units[0].position[0];
        step(12);
        // With no arrow held, the handler returns to action 0 or 1 and stays within 2000 of its x.
        assertTrue(gc.units[0].actionIndex == 0 || gc.units[0].actionIndex == 1);
        assertEquals(x, gc.units[0].position[0], 2000);
        assertTrue(gc.units[1].actionIndex >= 3 && gc.units[1].actionIndex <= 10);
    }

    @Test
    public void crossoversEndInRunningOrStanding() {
        int[] keys = {Canvas.GAME_A, Canvas.GAME_B};
        for (int i = 0; i < 2; i++) {
            play(PRACTICE, 0, 5);
            press(keys[i]);
            // GAME_A gives action 87 and GAME_B 88, both of type 14; within 12 frames the type is
            // back to 0 or 3.
            assertEquals(87 + i, gc.units[0].actionIndex);
            assertEquals(14, gc.units[0].actionType);
            step(12);
            assertTrue(gc.units[0].actionType == 0 || gc.units[0].actionType == 3);
            assertEquals(gc.units[0].spriteHandle, gc.ballState[13]);
        }
    }

    @Test
    public void fireOnDefenseReachesForTheBall() {
        play(ONE_ON_ONE, 0, 7);
        // With timeLimits[2] at 1, one frame hands the ball to the CPU unit and turns the player
        // to defense.
        gc.timeLimits[2] = 1;
        step(1);
        assertEquals(gc.units[1].spriteHandle, gc.ballState[13]);
        assertEquals(KartAi.MODE_DEFENSE, gc.units[0].mode);
        press(Canvas.FIRE);
        assertEquals(6, gc.units[0].actionType);
        assertTrue(gc.units[0].actionIndex >= 34 && gc.units[0].actionIndex <= 37);
        step(8);
        assertNotEquals(6, gc.units[0].actionType);
        assertTrue(gc.units[0].actionIndex >= 3 && gc.units[0].actionIndex <= 10);
        // a reach from the side at a standing handler wins about one time in four
        int won = 0;
        for (int i = 0; i < 400; i++) {
            // Action 35 and type 3 are forced before each contact check; 400 trials at one in four
            // expect 100 steals, give or take 30.
            gc.units[0].actionIndex = 35;
            gc.units[1].actionType = 3;
            gc.stolen = false;
            gc.units[0].checkContact();
            won += gc.stolen ? 1 : 0;
        }
        assertEquals(100, won, 30);
    }
}
