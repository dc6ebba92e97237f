/*
 * Tests drive a GameCanvas tick by tick through the Phone base class, using its gc field and its
 * play, step, press, steer and choose calls, then check the shared ball, score and unit fields.
 * They cover the dribble, the jump-shot window, the drive, round restarts, the shot clock, steals,
 * loose balls with take-back, air catches and whole CPU possessions. cpuOnOffense is the shared
 * setup for the steal tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BallTest extends Phone {
    @Test
    public void ballBouncesBesideWhoeverHoldsIt() {
        play(ONE_ON_ONE, 0, 11);
        for (int side = 0; side < 2; side++) {
            // Eight ticks cover one full dribble cycle, so the lowest height is BALL_RADIUS
            // (0x37a) and the highest is 0x1800 above it.
            int low = Integer.MAX_VALUE;
            int high = 0;
            for (int f = 0; f < 8; f++) {
                step(1);
                assertEquals(gc.units[side].spriteHandle, gc.ballState[13]);
                assertEquals(gc.units[side].position[0], gc.ballPosition[0], GameCanvas.DRIBBLE_OFFSET);
                low = Math.min(low, gc.ballPosition[1]);
                high = Math.max(high, gc.ballPosition[1]);
            }
            assertTrue(low < 0x800 && high > 0x1000);
            // A clock of 1 expires on the next tick, handing the ball to the other side for the
            // second pass; this needs ONE_ON_ONE, where the clock runs.
            gc.timeLimits[2] = 1;
            step(1);
        }
    }

    @Test
    public void jumpShotScoresOnlyWithFireInsideTheWindow() {
        // FIRE inside the window, FIRE too early, no FIRE; the FIRE of the take-off is held until then
        int fire = gc.getKeyCode(Canvas.FIRE);
        for (int c = 0; c < 3; c++) {
            play(PRACTICE, 0, 13);
            KartAi shooter = gc.units[0];
            gc.keyPressed(fire);
            step(1);
            assertEquals(13, shooter.actionType);
            assertTrue(gc.spriteEnabled[gc.markerSprite]);
            while (shooter.phase == 0) {
                step(1);
            }
            assertTrue(shooter.position[1] > 0);
            // Only the first case waits for ballState[6] to reach ballState[17], the tick the
            // meter turns green.
            while (c == 0 && gc.ballState[6] < gc.ballState[17]) {
                step(1);
            }
            gc.keyReleased(fire);
            if (c < 2) {
                press(Canvas.FIRE);
            }
            while (gc.ballState[13] != GameCanvas.NOBODY) {
                step(1);
            }
            step(30);
            assertEquals(c == 0 ? 1 : 0, gc.score[0]);
            if (c != 0) {
                assertEquals(GameCanvas.NOBODY, gc.ballState[13]);
                assertEquals(0, gc.ballState[7]);
                // A missed shot is expected to be free, on the floor and past the rim front.
                assertTrue(gc.ballPosition[0] > GameCanvas.RIM_FRONT_X);
            }
        }
    }

    @Test
    public void driveRidesTheBallToTheRim() {
        play(PRACTICE, 0, 17);
        KartAi driver = gc.units[0];
        gc.keyPressed(gc.getKeyCode(Canvas.LEFT));
        // Holding LEFT carries the driver toward the basket at lower x; FIRE inside x 45000 is
        // expected to start action 60, whose type is 13.
        while (driver.position[0] > 45000) {
            step(1);
        }
        press(Canvas.FIRE);
        gc.keyReleased(gc.getKeyCode(Canvas.LEFT));
        assertEquals(13, driver.actionType);
        assertEquals(60, driver.actionIndex);
        assertEquals(driver.spriteHandle, gc.ballState[13]);
        while (gc.ballState[6] < gc.ballState[17]) {
            step(1);
        }
        assertTrue(driver.position[0] < 30000 && driver.position[1] > 0x2000);
        press(Canvas.FIRE);
        while (gc.ballState[13] != GameCanvas.NOBODY) {
            step(1);
        }
        // The test expects the rim shake to have started by the time the ball leaves the driver.
        assertTrue(gc.shakeAmplitude > 0);
        step(20);
        assertEquals(1, gc.score[0]);
    }

    @Test
    public void nextRoundStartsWithTheScorerAtTheTop() {
        play(ONE_ON_ONE, 2, 19);
        press(Canvas.FIRE);
        // Waits until the meter is green and the shooter is off the floor before releasing.
        while (gc.ballState[6] < gc.ballState[17] || gc.units[0].phase == 0) {
            step(1);
        }
        press(Canvas.FIRE);
        while (gc.ballState[13] != GameCanvas.NOBODY) {
            step(1);
        }
        assertEquals(1, gc.ballState[8]);
        // ballState[8] stays 1 until newRound clears it.
        while (gc.ballState[8] == 1) {
            step(1);
        }
        assertEquals(1, gc.score[0]);
        assertEquals(GameCanvas.TOP_X, gc.units[0].position[0]);
        assertEquals(gc.units[0].spriteHandle, gc.ballState[13]);
        assertEquals(KartAi.MODE_OFFENSE, gc.units[0].mode);
    }

    @Test
    public void shotClockAtZeroGivesTheBallToTheOtherSide() {
        play(ONE_ON_ONE, 0, 23);
        step(5);
        assertTrue(gc.timeLimits[2] < GameCanvas.SHOT_CLOCK);
        // Two steps on the clock leave 0x200 after the first tick and 0 after the second, when the
        // ball changes sides.
        gc.timeLimits[2] = 2 * GameCanvas.CLOCK_STEP;
        step(1);
        assertEquals(gc.units[0].spriteHandle, gc.ballState[13]);
        step(1);
        assertEquals(gc.units[1].spriteHandle, gc.ballState[13]);
        assertEquals(GameCanvas.TOP_X, gc.units[1].position[0]);
        assertEquals(GameCanvas.SHOT_CLOCK, gc.timeLimits[2]);
        assertEquals(gc.getText(GameCanvas.TEXT_SHOT_CLOCK), gc.messageText);
    }

    @Test
    public void reachAtTheDribblerStealsOrMisses() {
        boolean stolen = false;
        boolean missed = false;
        // Seeds are tried until both a steal and a miss have been seen, since the outcome depends
        // on the seeded play.
        for (long seed = 1; seed < 40 && !(stolen && missed); seed++) {
            KartAi cpu = cpuOnOffense(seed);
            if (cpu == null) {
                continue;
            }
            press(Canvas.FIRE);
            if (gc.ballState[13] == GameCanvas.NOBODY) {
                stolen = true;
                assertEquals(1, gc.ballState[7]);
                assertEquals(gc.getText(GameCanvas.TEXT_STEAL), gc.messageText);
            } else {
                missed = true;
                assertEquals(cpu.spriteHandle, gc.ballState[13]);
            }
        }
        assertTrue(stolen && missed);
    }

    @Test
    public void looseBallGoesToTheFirstToReachItAndMustBeTakenBack() {
        boolean stolen = false;
        for (long seed = 1; !stolen && seed < 40; seed++) {
            if (cpuOnOffense(seed) != null) {
                press(Canvas.FIRE);
                stolen = gc.ballState[13] == GameCanvas.NOBODY;
            }
        }
        assertTrue(stolen);
        KartAi me = gc.units[0];
        // Steering at the ball until someone holds it; the test expects unit 0 to get there first.
        while (gc.ballState[13] == GameCanvas.NOBODY) {
            steer(gc.ballPosition[0], gc.ballPosition[2]);
        }
        assertEquals(me.spriteHandle, gc.ballState[13]);
        step(8);
        assertEquals(KartAi.MODE_OFFENSE, me.mode);
        assertEquals(KartAi.MODE_DEFENSE, gc.units[1].mode);
        // The defending side gained the ball, so it must take it back before shooting.
        assertEquals(1, gc.ballState[11]);
        while (me.actionType != 13) {
            steer(0, 0);
            if (me.position[0] < 40000) {
                press(Canvas.FIRE);
            }
        }
        // A shot started inside the arc without taking the ball back is expected to show text 30.
        assertEquals(gc.getText(30), gc.messageText);
    }

    // a round where the CPU has the ball and its dribbler is in the player's reach, or null
    static KartAi cpuOnOffense(long seed) {
        // A clock of 1 runs out on the next tick and gives the CPU, unit 1, the ball.
        play(ONE_ON_ONE, 1, seed);
        gc.timeLimits[2] = 1;
        step(1);
        KartAi cpu = gc.units[1];
        for (int f = 0; f < 200 && gc.ballState[13] == cpu.spriteHandle; f++) {
            // The reach must be inside STEAL_REACH with 0x800 to spare, with the CPU in action
            // type 0 or 3 and unit 0 not already reaching, so the FIRE that follows starts a fresh
            // reach.
            if (GameCanvas.approxDistance(cpu.position[0] - gc.units[0].position[0], cpu.position[2] - gc.units[0].position[2]) < GameCanvas.STEAL_REACH - 0x800
                    && (cpu.actionType == 0 || cpu.actionType == 3) && gc.units[0].actionType != 6) {
                return cpu;
            }
            steer(cpu.position[0], cpu.position[2]);
        }
        return null;
    }

    @Test
    public void jumpTakesAHighBallInTheAir() {
        play(PRACTICE, 0, 29);
        KartAi me = gc.units[0];
        while (me.position[0] > 36000) {
            steer(30000, 0);
        }
        step(12);
        press(Canvas.FIRE);
        while (gc.ballState[13] != GameCanvas.NOBODY) {
            step(1);
        }
        while (gc.ballState[13] == GameCanvas.NOBODY) {
            steer(gc.flightTarget[0], gc.flightTarget[2]);
            // FIRE is pressed only once the ball is in the high band and falling, with the unit
            // grounded and chasing, so the jump can meet it.
            if (gc.ballState[10] == 1 && gc.ballVel[1] < 0 && me.mode == KartAi.MODE_LOOSE_BALL && me.position[1] == 0) {
                press(Canvas.FIRE);
            }
        }
        assertTrue(me.position[1] > 0);
        assertEquals(7, me.actionType);
        assertEquals(me.spriteHandle, gc.ballState[13]);
        while (me.position[1] > 0) {
            step(1);
        }
        step(20);
        assertEquals(KartAi.MODE_OFFENSE, me.mode);
    }

    @Test
    public void cpuPlaysWholePossessionsAtEachLevel() {
        int jumps = 0;
        for (int level = 0; level < 3; level++) {
            // choose(2) is called until the title demo is up with the wanted CPU level.
            while (!gc.isDemo || gc.settings[17] != level) {
                choose(2);
            }
            // A fixed seed keeps the demo's random choices repeatable.
            gc.random = new java.util.Random(31);
            int[] types = new int[15];
            int takeBacks = 0;
            int points = gc.score[0] + gc.score[1];
            for (int f = 0; f < 3000; f++) {
                boolean mustTakeBack = gc.ballState[11] == 1;
                step(1);
                for (int i = 0; i < 2; i++) {
                    types[gc.units[i].actionType]++;
                }
                KartAi holder = gc.units[gc.offenseSide];
                // A take-back counts when the flag clears while the holder is away from TOP_X, so
                // a flag cleared by newRound, which puts the holder at TOP_X, is not counted.
                if (mustTakeBack && gc.ballState[11] == 0 && gc.ballState[13] == holder.spriteHandle && holder.position[0] != GameCanvas.TOP_X) {
                    takeBacks++;
                }
            }
            assertTrue(types[13] > 0 && types[6] > 0 && types[4] > 0 && types[12] > 0 && takeBacks > 0);
            assertTrue(gc.score[0] + gc.score[1] > points);
            jumps += types[7] + types[8];
        }
        assertTrue(jumps > 0);
    }
}
