/*
 * Runs a one-on-one half-court basketball game on a full-screen MIDP canvas. A thread calls tick
 * about every FRAME_MS. Each tick latches keys, updates the two KartAi units, moves the ball,
 * applies the possession and shot-clock rules and advances sprite animations. paint then draws the
 * court, depth-sorted sprites, backboard, rim, scores and menu. The units reach the shared
 * ballState, ball vectors and handle-indexed sprite arrays through instance, with updating naming
 * the unit being processed. A soft key returns to the title demo, where handleTitle reads the
 * menu.
 */
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * tick, keyPressed, showNotify and hideNotify all synchronize on this canvas, so input latching
 * and pausing change only between ticks.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas(MIDlet midlet, Display display) {
        instance = this;
        this.display = display;
        setFullScreenMode(true);
        // Slot 2a holds the action number and slot 2a+1 its type, taken from the latest run in
        // ACTION_TYPES starting at or before a. For example, action 40 falls in the run starting
        // at 38, so its type is 7.
        int[] actions = new int[2 * ACTION_COUNT];
        int type = 0;
        // r steps through ACTION_TYPES two entries at a time, so the runs must be listed in
        // ascending start order.
        for (int a = 0, r = 0; a < ACTION_COUNT; a++) {
            if (r < ACTION_TYPES.length && ACTION_TYPES[r] == a) {
                type = ACTION_TYPES[r + 1];
                r += 2;
            }
            actions[2 * a] = a;
            actions[2 * a + 1] = type;
        }
        // A mirrored action's first slot holds the action it mirrors with the sign bit set,
        // keeping its own type. For example, action 5's slot 10 becomes 3 | 0x80000000.
        for (int i = 0; i < MIRRORED.length; i += 2) {
            actions[2 * MIRRORED[i]] = MIRRORED[i + 1] | 0x80000000;
        }
        // Both sides get the same array, so a change through one table shows in the other.
        actionTables = new int[][] {actions, actions};
        // settings[17] is the CPU level, cycled 0 to 2 on the title menu and shown there as 1 to
        // 3.
        settings[17] = 1;
        settings[19] = 7;
        settings[20] = 23;
        units[0] = new KartAi(0);
        units[1] = new KartAi(1);
        // Shadow, ball and meter marker each take the next handle from addSprite, all from the
        // misc set with misc overlay frame 3.
        ballShadow = addSprite(2, miscSet, FRAME_SHADOW, overlaySet, 3);
        ballSprite = addSprite(2, miscSet, FRAME_BALL, overlaySet, 3);
        markerSprite = addSprite(2, miscSet, FRAME_METER, overlaySet, 3);
        // The demo round is set up before the canvas is shown and the thread started, so the first
        // tick finds a round in play.
        showTitle();
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Sleeps the rest of each FRAME_MS period, measured from the previous wake-up, and at least 1
     * ms. repaint is still requested while paused, so the frozen scene stays drawn.
     */
    public void run() {
        long frameStart = System.currentTimeMillis();
        while (!finished) {
            long rest = FRAME_MS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
            frameStart = System.currentTimeMillis();
            // The lock keeps keyPressed and the notify callbacks from landing between tick's read
            // and reset of newKeys.
            synchronized (this) {
                if (!paused) {
                    tick();
                }
            }
            repaint();
        }
    }

    protected synchronized void showNotify() {
        paused = false;
    }

    protected synchronized void hideNotify() {
        paused = true;
    }

    final void tick() {
        // newKeys collects every press since the last tick and is cleared here, while heldKeys
        // keeps what is still down. keysPressed holds directions held or tapped since the last
        // tick. keysDown holds only new presses of directions and FIRE (bits 0 to 4).
        // pressedButtons moves GAME_A and GAME_B from bits 5 and 6 down to bits 0 and 1.
        int fresh = newKeys;
        newKeys = 0;
        keysPressed = (heldKeys | fresh) & 0xf;
        keysDown = fresh & 0x1f;
        pressedButtons = (fresh >> 5) & 3;
        // During play a soft key drops back to the title; during the demo it does nothing.
        if ((fresh & KEY_SOFT) != 0 && !isDemo) {
            showTitle();
        }
        // handleTitle runs before the units update and clears the input, so a menu key never also
        // drives unit 0 on the same tick.
        if (isDemo) {
            handleTitle();
        }
        for (int i = 0; i < 2; i++) {
            // holdBall reads updating, so it must name the unit being processed whenever holdBall
            // can run.
            updating = units[i];
            units[i].update();
            // the players stay on the court; a parked second unit stays parked
            int[] p = units[i].position;
            // settings[15] is set for the 1 ON 1 entry and the demo and cleared for PRACTICE;
            // savePosition runs after the clamp and so stores the clamped position.
            if (i == 0 || settings[15] != 0) {
                p[0] = p[0] < 0 ? 0 : p[0] > COURT_LENGTH ? COURT_LENGTH : p[0];
                p[2] = p[2] < -COURT_HALF_WIDTH ? -COURT_HALF_WIDTH : p[2] > COURT_HALF_WIDTH ? COURT_HALF_WIDTH : p[2];
            }
            units[i].savePosition();
        }
        contactCase = 0;
        for (int i = 0; i < 2; i++) {
            KartAi unit = units[i];
            // Units in action type 7 or 8 still in phase 0 get JUMP_VELOCITY and move to phase 1,
            // so each jump is launched once.
            if ((unit.actionType == 7 || unit.actionType == 8) && unit.phase == 0) {
                unit.jumpVelocity = JUMP_VELOCITY;
                unit.airVel = JUMP_VELOCITY;
                unit.jumpTimer = 0;
                unit.phase = 1;
            }
            // the steal reach is checked once, when it gets to the ball handler
            if (unit.actionType != 6) {
                // Clearing reached whenever the unit is not in a type 6 action re-arms the check
                // for its next reach.
                reached[i] = false;
            } else if (!reached[i] && ballState[13] == units[i ^ 1].spriteHandle
                    && approxDistance(units[i ^ 1].position[0] - unit.position[0], units[i ^ 1].position[2] - unit.position[2]) < STEAL_REACH) {
                // Contact is tried only while the other unit holds the ball and is within
                // STEAL_REACH by approxDistance. For example, dx 0x2000 and dz 0x1000 give 0x2800,
                // inside 0x3200.
                reached[i] = true;
                unit.checkContact();
            }
        }
        // The ball moves after both units so a held ball follows its holder's position of this
        // tick, and the rules then see this tick's ball state.
        moveBall();
        applyRules();
        // messageState counts ticks from showMessage, and the text is drawn until the count passes
        // MESSAGE_FRAMES.
        if (messageState != 0 && ++messageState > MESSAGE_FRAMES) {
            messageState = 0;
        }
        // shakeAmplitude drops by 2 every second tick, so 8 lasts 8 ticks; paint flips its sign
        // each step.
        if (shakeAmplitude > 0 && (++shakeStep & 1) == 0) {
            shakeAmplitude -= 2;
        }
        // Each running sprite adds its speed to spriteTime and advances one entry on reaching
        // ENTRY_TIME (0x400), dropping any excess. The default 0x100 therefore shows each entry
        // for 4 ticks. At the end a looping sprite restarts at 0 and others stay on their last
        // entry. spriteDone and spriteStepped stay set until the next setSpriteAnim.
        for (int h = 0; h < spriteTotal; h++) {
            if (spriteRunning[h] && (spriteTime[h] += spriteSpeed[h]) >= ENTRY_TIME) {
                spriteTime[h] = 0;
                spriteStepped[h] = true;
                if (++spriteEntry[h] == spriteLength[h]) {
                    spriteDone[h] = true;
                    spriteEntry[h] = spriteLoop[h] ? 0 : spriteLength[h] - 1;
                }
            }
        }
        frameCount++;
    }

    private void handleTitle() {
        if ((keysDown & 1) != 0) {
            cursor = (cursor + 3) % 4;
        }
        if ((keysDown & 2) != 0) {
            cursor = (cursor + 1) % 4;
        }
        if ((keysDown & 0x10) != 0) {
            if (cursor == 2) {
                settings[17] = (settings[17] + 1) % 3;
            } else if (cursor == 3) {
                finished = true;
                CTmidlet.inst.quit();
            } else {
                settings[15] = cursor == 0 ? 1 : 0;
                isDemo = false;
                score[0] = 0;
                score[1] = 0;
                newRound(0);
            }
        }
        // Clearing the input here keeps the FIRE that chose a line from also acting in the new
        // round this tick.
        keysPressed = 0;
        keysDown = 0;
        pressedButtons = 0;
    }

    /**
     * The demo plays with both units active and side 0 on offense; the score is not reset until a
     * game is chosen.
     */
    private void showTitle() {
        isDemo = true;
        settings[15] = 1;
        newRound(0);
    }

    private void newRound(int offense) {
        // Clears ball state 5 to 17: 5 is the rise length, 13 the holder's sprite handle and 14 to
        // 16 are handles reset to NOBODY. The offense unit gets the ball, the shot clock restarts
        // and the meter is hidden.
        for (int i = 5; i < 18; i++) {
            ballState[i] = 0;
        }
        ballState[5] = RISE_FRAMES;
        ballState[13] = units[offense].spriteHandle;
        ballState[14] = NOBODY;
        ballState[15] = NOBODY;
        ballState[16] = NOBODY;
        // These describe the play in progress and would otherwise carry over into the new round.
        rising = false;
        flightFrames = 0;
        roundWait = 0;
        contactCase = 0;
        offenseSide = offense;
        timeLimits[2] = SHOT_CLOCK;
        disableSprite(markerSprite);
        units[0].turnRequest = 0;
        units[1].turnRequest = 0;
        units[offense].startRound(KartAi.MODE_OFFENSE);
        units[offense ^ 1].startRound(KartAi.MODE_DEFENSE);
    }

    private void applyRules() {
        // holder is read once, so a round restarted by the shot clock below does not change it for
        // the rest of this pass.
        KartAi holder = holder();
        // stolen is raised outside this class; the message appears on the next rules pass.
        if (stolen) {
            stolen = false;
            showMessage(getText(TEXT_STEAL));
        }
        // Rules that need a settled holder wait while the ball rides up in a rise.
        if (holder != null && !rising) {
            // The take-back flag from holdBall clears once the holder reaches the arc. Beside the
            // basket (x < ARC_X) the distance is |z|; beyond it, the distance from (ARC_X, 0),
            // computed in long so the squares cannot overflow. For example, x 90000 and z 0 give
            // 61500 ≥ 53240, so the flag clears and the holder's side becomes the offense.
            if (ballState[11] == 1 && (holder.position[0] < ARC_X ? absInt(holder.position[2]) : longSqrt((long) (holder.position[0] - ARC_X) * (holder.position[0] - ARC_X) + (long) holder.position[2] * holder.position[2])) >= ARC_RADIUS) {
                ballState[11] = 0;
                offenseSide = holder.side;
            }
            // The clock runs only in a two-player game while someone holds the ball, dropping
            // CLOCK_STEP per tick. SHOT_CLOCK 0x2edff lasts 375 ticks, about 23 s. At zero the
            // other side gets a new round.
            if (settings[15] != 0 && (timeLimits[2] -= CLOCK_STEP) <= 0) {
                showMessage(getText(TEXT_SHOT_CLOCK));
                newRound(holder.side ^ 1);
            }
        }
        // ballState[8] at 1 with the ball out of flight ends the possession. The next round starts
        // after ROUND_WAIT ticks, or sooner once the offense-side unit walking back is within
        // 0x2000 of (TOP_X, 0). Practice always restarts with side 0.
        if (ballState[8] == 1 && ballState[7] == 0) {
            KartAi scorer = units[offenseSide];
            if (++roundWait > ROUND_WAIT || (scorer.mode == KartAi.MODE_WALK_BACK && approxDistance(scorer.position[0] - TOP_X, scorer.position[2]) < 0x2000)) {
                newRound(settings[15] == 0 ? 0 : offenseSide);
            }
        }
    }

    /**
     * Returns the unit whose sprite handle matches ballState[13], or null when none does.
     */
    private KartAi holder() {
        for (int i = 0; i < 2; i++) {
            if (units[i].spriteHandle == ballState[13]) {
                return units[i];
            }
        }
        return null;
    }

    private void moveBall() {
        KartAi holder = holder();
        int lift = 0;
        if (rising) {
            // t counts up to N = ballState[5] and stays there. x and z move linearly, while y
            // follows t(2N - t)/N², which rises fast and levels off at riseTo with no vertical
            // speed left. For example, with N 16 and t 8, 8 × 24 / 256 gives 3/4 of the height.
            int t = ++ballState[6] < ballState[5] ? ballState[6] : ballState[5];
            ballPosition[0] = riseFrom[0] + (riseTo[0] - riseFrom[0]) * t / ballState[5];
            ballPosition[2] = riseFrom[2] + (riseTo[2] - riseFrom[2]) * t / ballState[5];
            ballPosition[1] = riseFrom[1] + (riseTo[1] - riseFrom[1]) * t * (2 * ballState[5] - t) / (ballState[5] * ballState[5]);
            copyVec3(releasePosition, ballPosition);
            // The rise runs at the holder's base height, so only the drawn ball is raised by
            // HAND_HEIGHT.
            lift = HAND_HEIGHT;
        } else if (holder != null) {
            // bounce runs from -4 to 3 each 8 ticks, so the height above BALL_RADIUS goes from
            // 0x1800 at -4 down to 0 at 0 and up to 0xd80 at 3. The ball sits DRIBBLE_OFFSET ahead
            // on the side the holder's sprite is mirrored to.
            int bounce = (frameCount & 7) - 4;
            ballPosition[0] = holder.position[0] + (spriteMirror[holder.spriteHandle] ? DRIBBLE_OFFSET : -DRIBBLE_OFFSET);
            ballPosition[1] = holder.position[1] + BALL_RADIUS + DRIBBLE_HEIGHT * bounce * bounce / 16;
            ballPosition[2] = holder.position[2] - DRIBBLE_OFFSET;
        } else {
            // Position moves by velocity before gravity is taken off, the order aim's formula
            // assumes.
            int oldX = ballPosition[0];
            for (int i = 0; i < 3; i++) {
                ballPosition[i] += ballVel[i];
            }
            ballVel[1] -= GRAVITY;
            // When the flight count runs out the ball snaps onto flightTarget, absorbing aim's
            // rounding. A shot stops dead and credits the pending points in ballState[12] to
            // offenseSide. Kind 4 is re-aimed to a floor point at reboundX with z random in
            // (-0x5000, 0x5000).
            if (flightFrames > 0 && --flightFrames == 0) {
                copyVec3(ballPosition, flightTarget);
                if (flightKind == KartAi.BALL_SHOT) {
                    // through the net
                    ballVel[0] = 0;
                    ballVel[1] = 0;
                    ballVel[2] = 0;
                    score[offenseSide] += ballState[12];
                    ballState[12] = 0;
                    playSound(SOUND_BASKET);
                } else if (flightKind == 4) {
                    ballState[7] = 0;
                    flightTarget[0] = reboundX;
                    flightTarget[1] = BALL_RADIUS;
                    flightTarget[2] = random.nextInt() % 0x5000;
                    aim(flightTarget, REBOUND_FRAMES);
                }
                flightKind = 0;
            }
            // The board reflects only a ball crossing x = BOARD_X from larger x, above
            // BOARD_BOTTOM and within its half width.
            if (ballPosition[0] < BOARD_X && oldX >= BOARD_X && ballPosition[1] > BOARD_BOTTOM && absInt(ballPosition[2]) < BOARD_HALF_WIDTH) {
                ballPosition[0] = BOARD_X;
                ballVel[0] = -ballVel[0];
            }
            if (ballPosition[0] < 0 || ballPosition[0] > COURT_LENGTH) {
                ballPosition[0] = ballPosition[0] < 0 ? 0 : COURT_LENGTH;
                ballVel[0] = -ballVel[0];
            }
            if (absInt(ballPosition[2]) > COURT_HALF_WIDTH) {
                ballPosition[2] = ballPosition[2] < 0 ? -COURT_HALF_WIDTH : COURT_HALF_WIDTH;
                ballVel[2] = -ballVel[2];
            }
            // On the floor the in-flight flag clears. A ball falling faster than MIN_BOUNCE
            // bounces at 5/8 speed and slower ones stop; horizontal speed loses 1/8. For example,
            // -0x800 becomes +0x500.
            if (ballPosition[1] <= BALL_RADIUS) {
                ballPosition[1] = BALL_RADIUS;
                ballState[7] = 0;
                ballVel[1] = ballVel[1] < -MIN_BOUNCE ? -ballVel[1] * 5 / 8 : 0;
                ballVel[0] = ballVel[0] * 7 / 8;
                ballVel[2] = ballVel[2] * 7 / 8;
            }
            catchBall();
        }
        // Flags a free ball between HAND_HEIGHT and HAND_HEIGHT + JUMP_VELOCITY²/0x100, that is
        // 0x4800 to 0x7900.
        ballState[10] = holder == null && !rising && ballPosition[1] > HAND_HEIGHT && ballPosition[1] < HAND_HEIGHT + JUMP_VELOCITY * JUMP_VELOCITY / 0x100 ? 1 : 0;
        copyVec3(ballPoint, ballPosition);
        ballPoint[1] += lift;
        projectGround(ballPoint);
        // Paint draws greater depth first, so the shadow lies under everything, the marker over
        // everything, and the ball at z - 1 is drawn after a sprite of depth z.
        setSpriteTransform(ballShadow, ballPoint[3], ballPoint[4], 0x7fffffff);
        projectPoint(ballPoint);
        setSpriteTransform(ballSprite, ballPoint[3], ballPoint[4], ballPosition[2] - 1);
        if (ballState[14] != NOBODY) {
            // The marker sits 34 px above the sprite stored in ballState[14] by startRise.
            setSpriteTransform(markerSprite, spriteX[ballState[14]], spriteY[ballState[14]] - 34, Integer.MIN_VALUE);
        }
    }

    // a free ball goes to a type-7 jumper that reaches it in the air, or to the first unit that reaches it on the floor
    private void catchBall() {
        // Checking stops at the first contact, so unit 0 wins ties; units with a pending
        // turnRequest are skipped.
        for (int i = 0; i < 2 && contactCase == 0; i++) {
            KartAi unit = units[i];
            if (unit.turnRequest != 0) {
                continue;
            }
            int reach = approxDistance(ballPosition[0] - unit.position[0], ballPosition[2] - unit.position[2]);
            int hands = ballPosition[1] - unit.position[1];
            // An air catch needs the unit off the floor, within CATCH_REACH, with the ball between
            // 0x1800 below and 0x800 above hand height. holdBall then runs at once.
            if (unit.actionType == 7 && unit.position[1] > 0 && reach < CATCH_REACH && hands > HAND_HEIGHT - 0x1800 && hands < HAND_HEIGHT + 0x800) {
                contactCase = i + 1;
                updating = unit;
                holdBall();
            } else if (ballState[7] == 0 && ballState[8] == 0 && unit.mode == KartAi.MODE_LOOSE_BALL && (unit.actionType == 9 || unit.actionType == 10)
                    && unit.position[1] == 0 && reach < PICK_REACH && hands < 0x2000) {
                // A floor pickup only records case 3 or 4 and does not hand the ball over here.
                contactCase = i + 3;
            }
        }
    }

    /**
     * x and z split the distance evenly. Since moveBall adds velocity and then takes off GRAVITY,
     * n ticks rise n·v - G·n(n-1)/2, giving v = dy/n + G(n-1)/2; 8 ticks add 0x140 × 7 / 2 = 1120.
     * frames must be nonzero.
     */
    private void aim(int[] target, int frames) {
        copyVec3(flightTarget, target);
        flightFrames = frames;
        ballVel[0] = (target[0] - ballPosition[0]) / frames;
        ballVel[2] = (target[2] - ballPosition[2]) / frames;
        ballVel[1] = (target[1] - ballPosition[1]) / frames + GRAVITY * (frames - 1) / 2;
    }

    private void startRise(int[] from, int toX, int toY, int toZ) {
        // The ball starts at from, and the meter shows over the holder. ballState[17] is the entry
        // from which paint draws the meter green; starting it at RISE_FRAMES leaves no green.
        copyVec3(riseFrom, from);
        copyVec3(ballPosition, from);
        riseTo[0] = toX;
        riseTo[1] = toY;
        riseTo[2] = toZ;
        rising = true;
        ballState[5] = RISE_FRAMES;
        ballState[6] = 0;
        ballState[17] = RISE_FRAMES;
        ballState[14] = ballState[13];
        enableSprite(markerSprite);
    }

    final void launchBall(int kind, int[] pos, int param) {
        // For a shot with param other than 0x7fffffff, the holder keeps the ball and rides it
        // toward the rim front. Every other launch frees the ball and keeps kind and param for
        // moveBall's arrival step.
        if (kind == KartAi.BALL_SHOT && param != 0x7fffffff) {
            // the drive: the holder rides the ball up to the rim
            startRise(pos, RIM_FRONT_X, RIM_HEIGHT - HAND_HEIGHT, 0);
            return;
        }
        // The drawn HAND_HEIGHT lift becomes real height, so a ball released mid-rise starts where
        // it was shown.
        if (rising) {
            ballPosition[1] += HAND_HEIGHT;
            rising = false;
        }
        ballState[13] = NOBODY;
        ballState[7] = 1;
        flightKind = kind;
        reboundX = param;
        if (kind == 3) {
            // knocked loose past the stealer
            flightTarget[0] = pos[0] + (pos[0] - ballPosition[0]) / 2;
            flightTarget[1] = BALL_RADIUS;
            flightTarget[2] = pos[2] + (pos[2] - ballPosition[2]) / 2 + random.nextInt() % 0x1000;
            aim(flightTarget, KNOCK_FRAMES);
        } else {
            // Flight takes 8 ticks plus one per 6000 units of floor distance, so 30000 away takes
            // 13 ticks.
            aim(pos, 8 + approxDistance(pos[0] - ballPosition[0], pos[2] - ballPosition[2]) / 6000);
        }
    }

    final void holdBall() {
        // The receiver is updating, which the caller must set. A catch during action type 13
        // starts a straight rise to JUMP_HEIGHT. A catch by the side not on offense sets the
        // take-back flag.
        ballState[13] = updating.spriteHandle;
        ballState[7] = 0;
        flightFrames = 0;
        if (updating.actionType == 13) {
            startRise(updating.position, updating.position[0], JUMP_HEIGHT, updating.position[2]);
        } else if (updating.side != offenseSide) {
            ballState[11] = 1;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // Setting both held and latched bits lets a press released within one tick still reach
        // tick.
        heldKeys |= keyBit(keyCode);
        newKeys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit clears, so a press tick has not seen yet stays latched.
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Soft keys are matched by raw code before game actions. The bits are 1 up, 2 down, 4
        // right, 8 left, 0x10 FIRE, 0x20 A, 0x40 B and 0x80 soft; any other key gives 0.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            return KEY_SOFT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case RIGHT:
                return 4;
            case LEFT:
                return 8;
            case FIRE:
                return 0x10;
            case GAME_A:
                return 0x20;
            case GAME_B:
                return 0x40;
            default:
                return 0;
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xc08040);
        // The court spans 121600/691 = 175 px and y 93 to 187, with Z_SCALE 1511.
        g.fillRect(0, COURT_TOP, COURT_LENGTH / X_SCALE, COURT_BOTTOM - COURT_TOP);
        g.setColor(0xffffff);
        g.drawRect(0, COURT_TOP, COURT_LENGTH / X_SCALE, COURT_BOTTOM - COURT_TOP);
        int arcX = ARC_X / X_SCALE;
        int arcTop = SCREEN_FLOOR_Y - ARC_RADIUS / Z_SCALE;
        int arcBottom = SCREEN_FLOOR_Y + ARC_RADIUS / Z_SCALE;
        // Two lines run from the baseline to ARC_X, then the right half of an ellipse of radius
        // ARC_RADIUS in each scale, matching the take-back rule.
        g.drawLine(0, arcTop, arcX, arcTop);
        g.drawLine(0, arcBottom, arcX, arcBottom);
        g.drawArc(arcX - ARC_RADIUS / X_SCALE, arcTop, 2 * ARC_RADIUS / X_SCALE, arcBottom - arcTop, -90, 180);
        // Repeatedly picks the undrawn handle with the greatest depth, with equal depths in handle
        // order. Disabled sprites still take their turn.
        boolean[] drawn = new boolean[spriteTotal];
        for (int n = 0; n < spriteTotal; n++) {
            int next = -1;
            for (int h = 0; h < spriteTotal; h++) {
                if (!drawn[h] && (next < 0 || spriteDepth[h] > spriteDepth[next])) {
                    next = h;
                }
            }
            drawn[next] = true;
            if (spriteEnabled[next]) {
                drawFrame(g, spriteSet[next], spriteAnim[next][spriteEntry[next]], spriteX[next], spriteY[next]);
                drawFrame(g, spriteOverlay[next], spriteOverlayFrame[next], spriteX[next], spriteY[next]);
            }
        }
        // Board and rim shift by ±amplitude/4 px, alternating each shakeStep.
        int shake = (shakeStep & 1) == 0 ? shakeAmplitude / 4 : -shakeAmplitude / 4;
        g.setColor(0xffffff);
        g.fillRect(BOARD_X / X_SCALE - 1, SCREEN_FLOOR_Y - BOARD_HALF_WIDTH / Z_SCALE - BOARD_TOP / X_SCALE + shake, 2,
                (2 * BOARD_HALF_WIDTH / Z_SCALE) + (BOARD_TOP - BOARD_BOTTOM) / X_SCALE);
        g.setColor(0xff4000);
        g.drawArc(BASKET_X / X_SCALE - 3, SCREEN_FLOOR_Y - RIM_HEIGHT / X_SCALE - 1 + shake, 7, 3, 0, 360);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(Integer.toString(score[0]), 4, 2, Graphics.TOP | Graphics.LEFT);
        if (settings[15] != 0) {
            g.drawString(Integer.toString(score[1]), getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
            // The clock shows whole 0x2000 units rounded up, so 0x2edff shows 24 and each unit
            // lasts 16 ticks.
            g.drawString(Integer.toString((timeLimits[2] + 0x1fff) >> 13), getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (messageState != 0 && messageText != null) {
            g.drawString(messageText, getWidth() / 2, COURT_BOTTOM + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (isDemo) {
            for (int i = 0; i < 4; i++) {
                String item = getText(TEXT_MENU + i);
                if (i == 2) {
                    item += settings[17] + 1;
                }
                g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                g.drawString(item, getWidth() / 2, 40 + 16 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawFrame(Graphics g, int set, int frame, int x, int y) {
        // DIGIT_SET draws the frame number as text. Sets other than MISC_SET draw a figure, blue
        // for set 0 and red otherwise.
        if (set == DIGIT_SET) {
            g.setColor(0xffffff);
            g.drawString(Integer.toString(frame), x, y - 20, Graphics.TOP | Graphics.HCENTER);
        } else if (set != MISC_SET) {
            g.setColor(set == 0 ? 0x2040e0 : 0xe02020);
            g.fillRect(x - 4, y - 20, 9, 15);
            g.fillRect(x - 3, y - 5, 3, 5);
            g.fillRect(x + 1, y - 5, 3, 5);
            g.setColor(0x804020);
            g.fillArc(x - 3, y - 27, 7, 7, 0, 360);
        } else if (frame == FRAME_SHADOW) {
            g.setColor(0x604020);
            g.fillArc(x - 5, y - 2, 10, 4, 0, 360);
        } else if (frame == FRAME_BALL) {
            g.setColor(0xff8000);
            g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
        } else if (frame == FRAME_METER) {
            g.setColor(0x000000);
            g.fillRect(x - 12, y, 24, 4);
            g.setColor(0x00c000);
            // The green part starts at ballState[17]/ballState[5] of the bar; with 12 of 16 it
            // starts 18 px in. The yellow line is rise progress, capped at full.
            g.fillRect(x - 12 + 24 * ballState[17] / ballState[5], y, 24 - 24 * ballState[17] / ballState[5], 4);
            g.setColor(0xffff00);
            g.fillRect(x - 12, y + 1, 24 * (ballState[6] < ballState[5] ? ballState[6] : ballState[5]) / ballState[5], 2);
        }
    }

    private void showMessage(String text) {
        messageText = text;
        messageState = 1;
    }

    final String getText(int id) {
        // Indexes of TEXTS never set return null.
        return TEXTS[id];
    }

    final void vibrate(int ms) {
        display.vibrate(ms);
    }

    final void playSound(int id) {
        (id == SOUND_BASKET ? AlertType.CONFIRMATION : AlertType.WARNING).playSound(display);
    }

    final int addSprite(int layer, int set, int frame, int overlaySet, int overlayFrame) {
        // Handles are handed out 0, 1, 2 and so on in call order into arrays of MAX_SPRITES
        // entries.
        int h = spriteTotal++;
        spriteOverlay[h] = overlaySet;
        spriteOverlayFrame[h] = overlayFrame;
        spriteEnabled[h] = true;
        setSpriteFrame(h, set, frame);
        return h;
    }

    final void setSpriteFrame(int h, int set, int frame) {
        // oneFrame is one shared buffer; setSpriteAnim copies it, so reuse is harmless.
        oneFrame[0] = (short) frame;
        setSpriteAnim(h, set, oneFrame, -1, 1, true);
    }

    final void setSpriteAnim(int h, int set, short[] frames, int start, int count, boolean loop) {
        spriteSet[h] = set;
        // count may be at most 5, the row length of spriteAnim. Timing restarts at speed 0x100.
        System.arraycopy(frames, 0, spriteAnim[h], 0, count);
        spriteLength[h] = count;
        spriteEntry[h] = start < 0 ? 0 : start;
        spriteLoop[h] = loop;
        spriteRunning[h] = true;
        spriteTime[h] = 0;
        spriteSpeed[h] = 0x100;
        spriteDone[h] = false;
        spriteStepped[h] = false;
    }

    final void setSpriteSpeed(int h, int speed) {
        spriteSpeed[h] = speed;
    }

    final void setSpriteMirror(int h, boolean on) {
        spriteMirror[h] = on;
    }

    final void setSpriteTransform(int h, int sx, int sy, int depth) {
        spriteX[h] = sx;
        spriteY[h] = sy;
        spriteDepth[h] = depth;
    }

    final void enableSprite(int h) {
        spriteEnabled[h] = true;
    }

    final void disableSprite(int h) {
        spriteEnabled[h] = false;
    }

    final void runSprite(int h) {
        spriteRunning[h] = true;
    }

    final void holdSprite(int h) {
        spriteRunning[h] = false;
    }

    final boolean isFinished(int h) {
        return spriteDone[h];
    }

    final int getFrameCount(int h) {
        return spriteLength[h];
    }

    // the entry shown when the animation was set has played
    final boolean hasStepped(int h) {
        return spriteStepped[h];
    }

    final void projectPoint(int[] p) {
        projectGround(p);
        // Heights use X_SCALE; p needs 5 slots, world x, y, z and then screen x, y.
        p[4] -= p[1] / X_SCALE;
    }

    final void projectGround(int[] p) {
        // Larger z sits higher on screen; z 72200 maps to y 93.
        p[3] = p[0] / X_SCALE;
        p[4] = SCREEN_FLOOR_Y - p[2] / Z_SCALE;
    }

    final void getApproachDirections(int[] from, int[] to, int[] facing) {
        // dz is taken from screen y, so positive means up. An axis counts when its size is over
        // 2/5 of the other, giving a diagonal for ratios between 0.4 and 2.5. facing gets the code
        // and its two ring neighbours; for example, dx 10 and dz 10 give {5, 1, 4}, and same-point
        // input leaves all 0.
        int dx = to[3] - from[3];
        int dz = from[4] - to[4];
        int code = 0;
        if (absInt(dx) * 5 > absInt(dz) * 2) {
            code |= dx > 0 ? 4 : 8;
        }
        if (absInt(dz) * 5 > absInt(dx) * 2) {
            code |= dz > 0 ? 1 : 2;
        }
        facing[0] = 0;
        facing[1] = 0;
        facing[2] = 0;
        for (int i = 0; i < 8; i++) {
            if (DIRECTION_RING[i] == code) {
                facing[0] = code;
                facing[1] = DIRECTION_RING[(i + 7) & 7];
                facing[2] = DIRECTION_RING[(i + 1) & 7];
            }
        }
    }

    static int longSqrt(long n) {
        // Builds the floor square root two bits at a time, so 10 gives 3.
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    static long absLong(long v) {
        return v < 0 ? -v : v;
    }

    static int absInt(int v) {
        return v < 0 ? -v : v;
    }

    static int approxDistance(int dx, int dz) {
        dx = absInt(dx);
        dz = absInt(dz);
        // Adds half the smaller to the larger, so (3, 4) gives 5. The result is never below the
        // true distance and at most about 12% above it.
        return dx > dz ? dx + (dz >> 1) : dz + (dx >> 1);
    }

    static void copyVec3(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }


    /**
     * Set by the constructor; units use it to reach the shared game state.
     */
    static GameCanvas instance;
    Display display;
    boolean finished;
    boolean paused;
    boolean isDemo;
    int cursor;
    /**
     * Index 15 is nonzero for two-player play; 17 is the CPU level.
     */
    int[] settings = new int[21];
    int[] score = new int[2];
    KartAi[] units = new KartAi[2];
    KartAi updating;
    boolean[] reached = new boolean[2];
    int[][] actionTables;
    int[] sideSpriteIds = {0, 1};
    int digitSet = DIGIT_SET;
    int miscSet = MISC_SET;
    int overlaySet = MISC_SET;
    int markerSprite;
    int ballSprite;
    int ballShadow;
    int heldKeys;
    int newKeys;
    int keysPressed;
    int keysDown;
    int pressedButtons;
    int[] ballPosition = new int[5];
    int[] releasePosition = new int[5];
    /**
     * 5 rise length, 6 rise tick, 7 in flight, 10 high-ball flag, 11 take back, 12 pending points,
     * 13 holder handle, 14 marker handle, 17 meter green start.
     */
    int[] ballState = new int[18];
    int[] ballPoint = new int[5];
    int[] ballVel = new int[3];
    int[] flightTarget = new int[3];
    int flightFrames;
    int flightKind;
    int reboundX;
    boolean rising;
    int[] riseFrom = new int[3];
    int[] riseTo = new int[3];
    /**
     * 0 for none, 1 or 2 for an air catch by unit 0 or 1, and 3 or 4 for a floor pickup.
     */
    int contactCase;
    int offenseSide;
    boolean stolen;
    /**
     * Index 2 is the shot clock, in CLOCK_STEP units per tick.
     */
    int[] timeLimits = new int[3];
    int roundWait;
    String messageText;
    int messageState;
    int shakeAmplitude;
    int shakeStep;
    int frameCount;
    Random random = new Random();
    int spriteTotal;
    int[] spriteSet = new int[MAX_SPRITES];
    short[][] spriteAnim = new short[MAX_SPRITES][5];
    short[] oneFrame = new short[1];
    int[] spriteLength = new int[MAX_SPRITES];
    int[] spriteEntry = new int[MAX_SPRITES];
    int[] spriteTime = new int[MAX_SPRITES];
    int[] spriteSpeed = new int[MAX_SPRITES];
    boolean[] spriteLoop = new boolean[MAX_SPRITES];
    boolean[] spriteDone = new boolean[MAX_SPRITES];
    boolean[] spriteStepped = new boolean[MAX_SPRITES];
    boolean[] spriteRunning = new boolean[MAX_SPRITES];
    boolean[] spriteEnabled = new boolean[MAX_SPRITES];
    boolean[] spriteMirror = new boolean[MAX_SPRITES];
    int[] spriteX = new int[MAX_SPRITES];
    int[] spriteY = new int[MAX_SPRITES];
    int[] spriteDepth = new int[MAX_SPRITES];
    int[] spriteOverlay = new int[MAX_SPRITES];
    int[] spriteOverlayFrame = new int[MAX_SPRITES];

    static final int FRAME_MS = 62;
    static final int ACTION_COUNT = 89;
    // first action of each run of the action table, and its type
    static final int[] ACTION_TYPES = {0, 3, 3, 4, 11, 0, 15, 1, 19, 13, 34, 6, 38, 7, 56, 12, 60, 13, 87, 14};
    // actions facing +x: the -x action they mirror
    static final int[] MIRRORED = {5, 3, 6, 4, 12, 11, 16, 15, 35, 34, 41, 38, 42, 39, 43, 40, 57, 56};
    /**
     * Clockwise from up, with 1 up, 2 down, 4 right and 8 left combined; 5 is up-right.
     */
    static final int[] DIRECTION_RING = {1, 5, 4, 6, 2, 10, 8, 9};
    static final int MAX_SPRITES = 8;
    static final int ENTRY_TIME = 4 * 0x100;
    static final int DIGIT_SET = 2;
    static final int MISC_SET = 3;
    static final int FRAME_SHADOW = 0;
    static final int FRAME_BALL = 1;
    static final int FRAME_METER = 2;
    static final int NOBODY = -1;
    static final int KEY_SOFT = 0x80;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int X_SCALE = 691;
    /**
     * 691 × 0x230 / 0x100 = 1511 world units per pixel of depth.
     */
    static final int Z_SCALE = X_SCALE * 0x230 / 0x100;
    static final int SCREEN_FLOOR_Y = 140;
    static final int COURT_LENGTH = 121600;
    static final int COURT_HALF_WIDTH = 72200;
    static final int COURT_TOP = SCREEN_FLOOR_Y - COURT_HALF_WIDTH / Z_SCALE;
    static final int COURT_BOTTOM = SCREEN_FLOOR_Y + COURT_HALF_WIDTH / Z_SCALE;
    static final int BASKET_X = 9500;
    static final int RIM_HEIGHT = 29053;
    static final int RIM_FRONT_X = 12350;
    static final int BOARD_X = 5000;
    static final int BOARD_BOTTOM = 26000;
    static final int BOARD_TOP = 36000;
    static final int BOARD_HALF_WIDTH = 7600;
    static final int ARC_X = 28500;
    static final int ARC_RADIUS = 53240;
    static final int TOP_X = 67216;
    static final int BALL_RADIUS = 0x37a;
    static final int HAND_HEIGHT = 0x4800;
    static final int JUMP_HEIGHT = 0x1800;
    static final int JUMP_VELOCITY = 0x700;
    static final int RISE_FRAMES = 16;
    static final int GRAVITY = 0x140;
    static final int MIN_BOUNCE = 0x600;
    static final int REBOUND_FRAMES = 22;
    static final int KNOCK_FRAMES = 8;
    static final int DRIBBLE_OFFSET = 0x800;
    static final int DRIBBLE_HEIGHT = 0x1800;
    static final int STEAL_REACH = 0x3200;
    static final int PICK_REACH = 0x1800;
    static final int CATCH_REACH = 0x2000;
    static final int SHOT_CLOCK = 0x2edff;
    static final int CLOCK_STEP = 0x200;
    static final int ROUND_WAIT = 48;
    static final int MESSAGE_FRAMES = 32;
    static final int SOUND_BASKET = 7;
    static final int TEXT_MENU = 0;
    static final int TEXT_STEAL = 4;
    static final int TEXT_SHOT_CLOCK = 5;
    static final String[] TEXTS = new String[31];
    static {
        TEXTS[TEXT_MENU] = "1 ON 1";
        TEXTS[TEXT_MENU + 1] = "PRACTICE";
        TEXTS[TEXT_MENU + 2] = "CPU LEVEL ";
        TEXTS[TEXT_MENU + 3] = "EXIT";
        TEXTS[TEXT_STEAL] = "STEAL!";
        TEXTS[TEXT_SHOT_CLOCK] = "SHOT CLOCK!";
        TEXTS[30] = "TAKE IT BACK!";
    }
}
