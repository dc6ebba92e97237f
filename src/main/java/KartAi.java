/**
 * Runs one of two opposing units (side 0 or 1) in a one-on-one ball game. update() runs once per
 * frame: it takes key bits from GameCanvas (side 0 outside demo) or has decide() synthesize them,
 * runs a state machine keyed on mode, actionType and phase, then integrates velocity into
 * position. The opponent is always GameCanvas.instance.units[side ^ 1], and the units coordinate
 * through turnRequest and shared GameCanvas fields such as ballState, offenseSide and settings.
 * startRound() must run before update(), and savePosition() turns the result into sprite
 * transforms. Key bits are 4/8 for +X/-X, 1/2 for +Z/-Z and 0x10 for the action button.
 */
public final class KartAi {
    public KartAi(int side){
        // side selects this unit's row in GameCanvas.actionTables and sideSpriteIds, and side ^ 1
        // indexes the opponent in GameCanvas.units, so it must be 0 or 1.
        this.side = side;
        boost = 0;
        // Each side passes its own settings entry (19 or 20) as the frame for its main sprite;
        // both sprite handles exist from here on, and startRound only shows or hides them.
        spawn(GameCanvas.instance.settings[19 + this.side]);
    }

    public final void startRound(int mode) {
        // resetState below rewrites this.mode to MODE_OFFENSE when this side leads and to
        // MODE_DEFENSE otherwise, so the switch acts on that rewritten value rather than on the
        // argument.
        this.mode = mode;
        if (this.mode == MODE_OFFENSE) {
            resetState(side);
        } else {
            resetState(side ^ 1);
        }
        // actionIndex is -1 after resetState, so the first setAction here always loads a sprite
        // frame.
        switch (this.mode) {
            case MODE_OFFENSE:
                chooseOffenseAction();
                break;
            case MODE_DEFENSE:
                chooseApproachAction();
                break;
            case MODE_LOOSE_BALL:
                setAction(3);
                break;
            default:
                break;
        }
        // Side 0 is always shown. Side 1 depends on settings[15], the same flag that makes
        // update() skip side 1 and resetState park it.
        if (side == 0) {
            GameCanvas.instance.enableSprite(spriteHandle);
            GameCanvas.instance.enableSprite(shadowHandle);
            return;
        }
        // the second unit is only shown when it takes part in the round
        if (GameCanvas.instance.settings[15] == 0) {
            GameCanvas.instance.disableSprite(spriteHandle);
            GameCanvas.instance.disableSprite(shadowHandle);
            return;
        }
        GameCanvas.instance.enableSprite(spriteHandle);
        GameCanvas.instance.enableSprite(shadowHandle);
    }

    final void checkContact() {
        // A steal check runs only while the opponent's actionType is 3, 0 or 14, or 2 in phase 0
        // with bit 0x10 set. It compares the opponent's move with this unit's reach direction:
        // actions 34..37 come from getDirection(34, ...) in defense, and the opponent's actions
        // 11..14 come from chooseOffenseAction.
        if (GameCanvas.instance.units[side ^ 1].actionType == 3
                || GameCanvas.instance.units[side ^ 1].actionType == 0
                || GameCanvas.instance.units[side ^ 1].actionType == 14
                || (GameCanvas.instance.units[side ^ 1].actionType == 2 && GameCanvas.instance.units[side ^ 1].phase == 0 && (GameCanvas.instance.units[side ^ 1].stateFlags & 0x10) != 0)) {
            distance = 0;
            // tempA and tempB become direction numbers 0..3, and zoneA and zoneB split them into
            // {0,1} and {2,3}. An opponent with actionType 3 counts as direction 0.
            tempA = actionIndex - 34;
            if (GameCanvas.instance.units[side ^ 1].actionType == 3) {
                tempB = 0;
            } else {
                tempB = GameCanvas.instance.units[side ^ 1].actionIndex - 11;
            }
            int zoneA = tempA < 2 ? 0 : 1;
            int zoneB = tempB < 2 ? 0 : 1;
            // distance holds a chance out of 256 for the roll below. 0x80 gives half the rolls
            // when the opponent has actionType 14 or the zones differ. 0 means no steal when the
            // directions match. 0x40 gives a quarter against actionType 3. 0x101 exceeds every
            // roll 0..255, so that case always succeeds.
            if (GameCanvas.instance.units[side ^ 1].actionType == 14) {
                distance = 0x80;
            } else if (zoneA != zoneB) {
                distance = 0x80;
            } else if (tempA == tempB) {
                distance = 0;
            } else if (GameCanvas.instance.units[side ^ 1].actionType == 3) {
                distance = 0x40;
            } else {
                distance = 0x101;
            }
            // (nextInt() & 0x7fffffff) % 0x100 yields 0..255. With distance 0x40, rolls 0..63
            // succeed, which is 64 of 256 rolls.
            if (distance != 0 && ((GameCanvas.instance.random.nextInt() & 0x7fffffff) % 0x100) < distance) {
                GameCanvas.instance.launchBall(3, position, side);
                GameCanvas.instance.stolen = true;
                GameCanvas.instance.vibrate(500);
                GameCanvas.instance.playSound(5);
                // Boost moves only when both units play: 0x100 goes to the stealing side, capped
                // at 3328 (0xd00, the same cap the shot code uses), and 0x100 comes from the
                // loser, floored at 0. Example: a stealer at 3200 ends at 3328, and a loser at 100
                // ends at 0.
                if (GameCanvas.instance.settings[15] != 0) {
                    GameCanvas.instance.units[side].boost += 0x100;
                    GameCanvas.instance.units[side ^ 1].boost -= 0x100;
                    if (GameCanvas.instance.units[side].boost > 3328) {
                        GameCanvas.instance.units[side].boost = 3328;
                    }
                    if (GameCanvas.instance.units[side ^ 1].boost < 0) {
                        GameCanvas.instance.units[side ^ 1].boost = 0;
                    }
                }
            } else {
                // A failed steal or a zero chance still checks whether the ball has become loose.
                checkLooseBall();
            }
        }
    }

    private boolean checkLooseBall() {
        // The ball counts as loose when ballState[7] is 0 and ballState[13] equals ballState[15].
        // jumpForBall and decide use the same test.
        if (GameCanvas.instance.ballState[7] == 0 && GameCanvas.instance.ballState[13] == GameCanvas.instance.ballState[15]) {
            // Actions with types 1 and 4 are kept so that a defender already approaching keeps its
            // pose; any other action is replaced by an approach action.
            if (actionType != 1 && actionType != 4) {
                chooseApproachAction();
            }
            mode = MODE_LOOSE_BALL;
            // Both steering latches (0x40 from tryAimAt, 0x20 from steerTo) are cleared so that no
            // locked direction carries into the new mode. actionType 10 is the value the
            // loose-ball branch of update() waits for.
            stateFlags &= ~0x40;
            stateFlags &= ~0x20;
            actionType = 10;
            return true;
        }
        return false;
    }

    private void setAction(int action) {
        // Each actionTables row holds pairs: entry 2*action is a sprite frame whose sign bit means
        // mirrored, and entry 2*action+1 is the action type. The type is refreshed on every call,
        // even when the action is unchanged.
        actionType = GameCanvas.instance.actionTables[side][action * 2 + 1];
        // The sprite is touched only when the index changes, so calling setAction every frame with
        // the same action does not restart its frame. Callers that need a forced refresh first set
        // actionIndex to something else.
        if (actionIndex != action) {
            actionIndex = action;
            // Example: a frame word of 0x80000005 draws frame 5 mirrored, and 0x00000005 draws it
            // unmirrored.
            if ((GameCanvas.instance.actionTables[side][actionIndex * 2] & 0x80000000) == 0) {
                GameCanvas.instance.setSpriteMirror(spriteHandle, false);
                GameCanvas.instance.setSpriteFrame(spriteHandle, GameCanvas.instance.sideSpriteIds[side], GameCanvas.instance.actionTables[side][actionIndex * 2]);
            } else {
                GameCanvas.instance.setSpriteMirror(spriteHandle, true);
                GameCanvas.instance.setSpriteFrame(spriteHandle, GameCanvas.instance.sideSpriteIds[side], GameCanvas.instance.actionTables[side][actionIndex * 2] & 0x7fffffff);
            }
        }
    }

    final void savePosition() {
        // projectGround fills position[3] and position[4] with the ground projection for the
        // shadow. These must be read and copied before projectPoint overwrites the same slots with
        // the raised projection for the unit's sprite.
        GameCanvas.instance.projectGround(position);
        // The shadow gets 0x7fffffff as its third transform value, where the unit sprite gets
        // position[2].
        GameCanvas.instance.setSpriteTransform(shadowHandle, position[3], position[4], 0x7fffffff);
        lastPosition[3] = position[3];
        lastPosition[4] = position[4];
        GameCanvas.instance.projectPoint(position);
        GameCanvas.instance.setSpriteTransform(spriteHandle, position[3], position[4], position[2]);
    }

    private void setInput(int inX, int inZ) {
        // Directions use 0x100 as one full unit per axis. The loose-ball and steering paths pass
        // normalized vectors whose parts are fractions of 0x100.
        inputDir[0] = inX;
        inputDir[2] = inZ;
        // Bit 1 means X input this frame and bit 2 means Z input. update() accelerates only on
        // axes whose bit is set, and updateFlags copies them to bits 4 and 8 for the next frame.
        stateFlags &= ~3;
        if (inX != 0) {
            stateFlags |= 1;
        }
        if (inZ != 0) {
            stateFlags |= 2;
        }
    }

    private void chooseOffenseAction() {
        // Without direction keys the unit stands. It uses action 1 only when the opponent has a
        // smaller x and is within 0x7800, otherwise action 0.
        if ((keysPressed & 0xf) == 0) {
            deltaX = GameCanvas.instance.units[side ^ 1].position[0] - position[0];
            deltaZ = GameCanvas.instance.units[side ^ 1].position[2] - position[2];
            // deltaX and deltaZ are long fields, so the squares are computed in long and cannot
            // overflow int before longSqrt.
            tempA = GameCanvas.longSqrt(deltaX * deltaX + deltaZ * deltaZ);
            if (GameCanvas.instance.units[side ^ 1].position[0] < position[0]) {
                if (tempA > 0x7800) {
                    setAction(0);
                } else {
                    setAction(1);
                }
            } else {
                setAction(0);
            }
        } else {
            // With keys held the later tests win. Keys 4 and 1 together end on action 13, key 2
            // always ends on 14, and key 8 alone keeps 11. Action 11 is thus the -X move, 12 the
            // +X move, 13 the +Z move and 14 the -Z move, which checkContact reads back as numbers
            // 0..3.
            setAction(11);
            if ((keysPressed & 4) == 4) {
                setAction(12);
            }
            if ((keysPressed & 1) == 1) {
                setAction(13);
            }
            if ((keysPressed & 2) == 2) {
                setAction(14);
            }
        }
    }

    private void chooseApproachAction() {
        int offX;
        int offZ;
        // With the second unit off (settings[15] == 0) the unit faces the ball and distance is
        // forced to Integer.MAX_VALUE, so only the far actions can be picked. The same forcing
        // happens against an opponent while ballState[8] is nonzero.
        if (GameCanvas.instance.settings[15] == 0) {
            deltaX = GameCanvas.instance.ballPosition[0] - position[0];
            deltaZ = GameCanvas.instance.ballPosition[2] - position[2];
            offX = GameCanvas.instance.ballPosition[0] - position[0];
            offZ = GameCanvas.instance.ballPosition[2] - position[2];
            distance = Integer.MAX_VALUE;
        } else {
            deltaX = GameCanvas.instance.units[side ^ 1].position[0] - position[0];
            deltaZ = GameCanvas.instance.units[side ^ 1].position[2] - position[2];
            offX = GameCanvas.instance.units[side ^ 1].position[0] - position[0];
            offZ = GameCanvas.instance.units[side ^ 1].position[2] - position[2];
            if (GameCanvas.instance.ballState[8] != 0) {
                distance = Integer.MAX_VALUE;
            } else {
                distance = GameCanvas.longSqrt(deltaX * deltaX + deltaZ * deltaZ);
            }
        }
        // The X offset is weighted by 0x230/0x100 (about 2.19) before the comparison, the same
        // factor update() applies to Z movement. Example: offX -10000 and offZ 3000 give 21875 >
        // 3000, so X dominates; negative X at distance 20000 (not above 0x7800) picks action 3.
        if (GameCanvas.absLong(deltaX * 0x230 / 0x100) > GameCanvas.absLong(deltaZ)) {
            // The sign bit is tested on the int copy. The resulting pairs (far/near) are 4/3 for
            // -X, 6/5 for +X, 10/9 for -Z and 8/7 for +Z.
            if ((offX & 0x80000000) != 0) {
                if (distance > 0x7800) {
                    setAction(4);
                } else {
                    setAction(3);
                }
            } else if (distance > 0x7800) {
                setAction(6);
            } else {
                setAction(5);
            }
        } else if ((offZ & 0x80000000) != 0) {
            if (distance > 0x7800) {
                setAction(10);
            } else {
                setAction(9);
            }
        } else if (distance > 0x7800) {
            setAction(8);
        } else {
            setAction(7);
        }
        // setAction has just overwritten actionType from the table, so loose-ball mode forces it
        // back to 10 for update()'s loose-ball branch.
        if (mode == MODE_LOOSE_BALL) {
            actionType = 10;
        }
    }

    private void chooseDirection() {
        // Diagonal combinations are tested before single keys: 5 is 4|1, 9 is 8|1, 6 is 4|2 and
        // 0xa is 8|2. A diagonal uses the action of its X direction. Opposing keys such as 4|8
        // fall to the first single-key test that matches, so 0xc moves +X.
        if ((keysPressed & 0xf) != 0) {
            if ((keysPressed & 5) == 5) {
                setInput(0x100, 0x100);
                setActionPair(12, 16);
                return;
            }
            if ((keysPressed & 9) == 9) {
                setInput(-0x100, 0x100);
                setActionPair(11, 15);
                return;
            }
            if ((keysPressed & 6) == 6) {
                setInput(0x100, -0x100);
                setActionPair(12, 16);
                return;
            }
            if ((keysPressed & 0xa) == 0xa) {
                setInput(-0x100, -0x100);
                setActionPair(11, 15);
                return;
            }
            if ((keysPressed & 4) == 4) {
                setInput(0x100, 0);
                setActionPair(12, 16);
                return;
            }
            if ((keysPressed & 8) == 8) {
                setInput(-0x100, 0);
                setActionPair(11, 15);
                return;
            }
            if ((keysPressed & 1) == 1) {
                setInput(0, 0x100);
                setActionPair(13, 17);
                return;
            }
            if ((keysPressed & 2) == 2) {
                setInput(0, -0x100);
                setActionPair(14, 18);
            }
            return;
        }
        // Without keys, offense returns to its standing choice at once. Other modes wait until
        // both velocities drop below 0x100, so the running pose lasts while the unit coasts to a
        // stop.
        if (mode == MODE_OFFENSE) {
            chooseOffenseAction();
            return;
        }
        if (GameCanvas.absInt(velX) >= 0x100 || GameCanvas.absInt(velZ) >= 0x100) {
            return;
        }
        chooseApproachAction();
    }

    private void setActionPair(int normal, int alt) {
        // Offense takes the first action of the pair and every other mode takes the second. In
        // loose-ball and walk-back modes actionType is then forced to 9, which the loose-ball
        // branch of update() accepts along with 10.
        if (mode != MODE_OFFENSE) {
            setAction(alt);
            if (mode == MODE_LOOSE_BALL || mode == MODE_WALK_BACK) {
                actionType = 9;
            }
        } else {
            setAction(normal);
        }
    }

    private boolean tryAimAt(int[] target) {
        // Used by the defense guard logic. It steers toward target only while a held key pattern
        // matches one of the three directions getApproachDirections puts in facing, and it returns
        // true while it keeps steering.
        deltaX = target[0] - position[0];
        deltaZ = target[2] - position[2];
        long scaledX;
        // scaledX is deltaX * (1 + 0x130/0x100), which is the same 2.19 weighting used elsewhere
        // for X against Z. Example: deltaX 1000, deltaZ 0 gives scaledX 1000 + 1187 = 2187, dist
        // 2187 and an input of (256, 0).
        int dist = GameCanvas.longSqrt((scaledX = deltaX + (deltaX * 0x130L >> 8)) * scaledX + deltaZ * deltaZ);
        // The guard points handed in have five slots, like position, because projectPoint writes
        // slots 3 and 4 of its argument.
        int[] facing = new int[3];
        GameCanvas.instance.projectPoint(target);
        GameCanvas.instance.getApproachDirections(position, target, facing);
        // Bit 0x40 set means the unit already locked onto this target on an earlier frame. Each
        // frame it re-aims the normalized vector and stays locked only while farther than 0x1400;
        // closer than that it falls through to unlock.
        if ((stateFlags & 0x40) == 0x40 && (keysPressed == facing[0] || keysPressed == facing[1] || keysPressed == facing[2])) {
            setInput((int) ((scaledX << 8) / dist), (int) ((deltaZ << 8) / dist));
            stateFlags = stateFlags & ~3;
            if (inputDir[0] != 0) {
                stateFlags = stateFlags | 1;
            }
            if (inputDir[2] != 0) {
                stateFlags = stateFlags | 2;
            }
            if (dist > 0x1400) {
                return true;
            }
        } else {
            // A new lock needs some key held (keysDown nonzero) and the pressed direction
            // matching. It then sets bit 0x40 and faces the target with actions 15..18 through
            // getDirection.
            if (keysDown != 0) {
                GameCanvas.instance.projectPoint(target);
                GameCanvas.instance.getApproachDirections(position, target, facing);
                if (keysPressed == facing[0] || keysPressed == facing[1] || keysPressed == facing[2]) {
                    stateFlags |= 0x40;
                    setInput((int) ((scaledX << 8) / dist), (int) ((deltaZ << 8) / dist));
                    getDirection(15, target, true, false);
                    return true;
                }
            }
        }
        // Failure clears the lock and resets guardPoint to GUARD_NONE, so update() picks a guard
        // point again next frame.
        stateFlags &= ~0x40;
        guardPoint = GUARD_NONE;
        return false;
    }

    private void steerTo(int targetX, int targetZ) {
        // Auto-steers toward (targetX, targetZ), the basket in offense and the ball when loose, as
        // long as the player's held direction roughly points there. The latch is bit 0x20, with
        // the matched key pattern kept in targetIndex.
        long dx = targetX - position[0];
        long dz = targetZ - position[2];
        int dist = GameCanvas.longSqrt(dx * dx + dz * dz);
        int flagsBit = keysPressed & 0xf;
        long ahead;
        int aheadDist;
        // aheadDist weights X by 2.19 as in tryAimAt and is bumped from 0 to 1 so that the
        // divisions below cannot divide by zero when the unit stands on the target.
        if ((aheadDist = GameCanvas.longSqrt((ahead = dx + (dx * 0x130L >> 8)) * ahead + dz * dz)) == 0) {
            aheadDist++;
        }
        // Once latched, the same key pattern keeps steering until within 0x1800 (straight
        // distance). After that, or when the keys change, it falls through and unlatches.
        if ((stateFlags & 0x20) == 0x20 && flagsBit == targetIndex) {
            if (dist > 0x1800) {
                setInput((int) ((ahead << 8) / aheadDist), (int) ((dz << 8) / aheadDist));
                return;
            }
        } else if (flagsBit != 0 && ((keysPressed & 1) == 1 || (keysPressed & 2) == 2 || GameCanvas.absInt(position[2]) < 49400 || mode == MODE_LOOSE_BALL)) {
            boolean found = false;
            int[] facing = new int[3];
            targetPoint[0] = targetX;
            targetPoint[2] = targetZ;
            targetPoint[1] = 0;
            GameCanvas.instance.projectPoint(targetPoint);
            GameCanvas.instance.getApproachDirections(position, targetPoint, facing);
            if (flagsBit == facing[0]) {
                targetIndex = facing[0];
                found = true;
            } else if (flagsBit == facing[1]) {
                targetIndex = facing[1];
                found = true;
            } else if (flagsBit == facing[2]) {
                targetIndex = facing[2];
                found = true;
            }
            if (found) {
                stateFlags |= 0x20;
                setInput((int) ((ahead << 8) / aheadDist), (int) ((dz << 8) / aheadDist));
                return;
            }
        }
        // targetIndex -1 never equals a key pattern, so the latch test above fails until a new
        // match is found.
        targetIndex = -1;
        stateFlags &= ~0x20;
    }

    private void tryJump() {
        // Runs only on the action button. One of two paths ends with keep still true: a close shot
        // that launches the ball at once, or the ordinary shot start in the keep block.
        if ((keysDown & 0x10) == 0x10) {
            boolean keep = true;
            // The close shot needs x at or below BASKET_X, or a non-positive previous X heading
            // with speed above 3/4 of maxSpeed (1920 when maxSpeed is 2560). It also needs x at
            // most 51300 and |z| under 34200.
            if ((position[0] <= GameCanvas.BASKET_X || heading[0] <= 0 && (GameCanvas.absInt(velX) > maxSpeed * 3 / 4 || GameCanvas.absInt(velZ) > maxSpeed * 3 / 4))
                    && position[0] <= 51300
                    && position[2] < 34200
                    && position[2] > -34200) {
                // The defaults (animIndex 0, actionIndex 60, impulse -1024) serve zone 0. Zone 2
                // uses frames from action 77, and ZONE_BACK uses frames from action 82 with
                // impulse 512.
                int animIndex = 0;
                int impulse = -1024;
                actionIndex = 60;
                GameCanvas.instance.setSpriteMirror(spriteHandle, false);
                int zone;
                if ((zone = getZone(position)) == ZONE_BACK) {
                    animIndex = 22;
                    actionIndex = 82;
                    impulse = 512;
                } else if (zone == 2) {
                    animIndex = 17;
                    actionIndex = 77;
                }
                // Each zone needs its own condition before the shot fires. Zones 0 and 1 need x at
                // or below BASKET_X, or zone 0 needs X input toward -X. Zones 2 and 3 need Z input
                // pointing back toward z = 0.
                if (((zone == 0 || zone == 1) && position[0] <= GameCanvas.BASKET_X)
                        || (zone == 0 && inputDir[0] < 0)
                        || (zone == 2 && position[2] < 0 && inputDir[2] > 0)
                        || (zone == 3 && position[2] > 0 && inputDir[2] < 0)) {
                    // Entry 121 is the type half of action 60 (2*60+1). Clearing every velocity,
                    // accumulator and steering latch makes the unit stand still for the shot.
                    actionType = GameCanvas.instance.actionTables[side][121];
                    animFrames[0] = (short) GameCanvas.instance.actionTables[side][2 * (60 + animIndex)];
                    accumZ = 0;
                    accumX = 0;
                    steerZ = 0;
                    steerX = 0;
                    velZ = 0;
                    velX = 0;
                    stateFlags &= ~0x40;
                    stateFlags &= ~0x20;
                    // Zones 2 and 3 load five frames starting at their base action. Zone 0 keeps
                    // one frame and picks the other four later in the actionType 13 branch of
                    // update(), from the direction the player holds.
                    if (actionIndex != 60) {
                        animFrames[1] = (short) GameCanvas.instance.actionTables[side][2 * (61 + animIndex)];
                        animFrames[2] = (short) GameCanvas.instance.actionTables[side][2 * (62 + animIndex)];
                        animFrames[3] = (short) GameCanvas.instance.actionTables[side][2 * (63 + animIndex)];
                        animFrames[4] = (short) GameCanvas.instance.actionTables[side][2 * (64 + animIndex)];
                        GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, -1, 5, true);
                    } else {
                        GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, -1, 1, true);
                    }
                    if (GameCanvas.instance.ballState[11] == 1 && side != GameCanvas.instance.offenseSide) {
                        GameCanvas.instance.messageText = GameCanvas.instance.getText(30);
                        GameCanvas.instance.messageState = 1;
                    }
                    // ballState[13] takes this unit's sprite handle, which makes the loose test
                    // (ballState[13] == ballState[15]) fail while the unit holds the ball. This
                    // side becomes offenseSide before launchBall receives the position copied into
                    // lastPosition.
                    GameCanvas.instance.holdSprite(spriteHandle);
                    GameCanvas.instance.ballState[13] = spriteHandle;
                    position[1] = 0x37a;
                    GameCanvas.instance.offenseSide = side;
                    GameCanvas.copyVec3(lastPosition, position);
                    GameCanvas.instance.launchBall(BALL_SHOT, position, impulse);
                    phase = 0;
                    keep = false;
                }
            }
            // Ordinary shot start: the velocities are saved, the 0x10 bit is cleared for the
            // two-press logic of update()'s actionType 2 branch, and the shot animation starts
            // looping.
            if (keep) {
                savedX = velX;
                savedZ = velZ;
                stateFlags &= ~0x10;
                phase = 0;
                setShotAction(true);
                GameCanvas.instance.holdBall();
            }
        }
    }

    final void updateJump() {
        // Does nothing until jumpVelocity is nonzero. jumpTimer grows by 0x200 per frame and
        // height follows a parabola in it. Example: jumpVelocity 0x1000 after one step gives
        // height 8192 - 256 = 7936 and airVel 4096 - 256 = 3840.
        if (jumpVelocity != 0) {
            jumpTimer += 0x200;
            int height = jumpVelocity * jumpTimer / 0x100 - (128 * (jumpTimer * jumpTimer >> 8) >> 9);
            // airVel turns negative on the way down. updatePhase and the shot phases use that
            // sign, together with height, to detect landing.
            airVel = jumpVelocity - (128 * jumpTimer >> 8);
            position[1] = height;
            // Landing clamps height to 0 and zeroes the jump state, so later calls return at once.
            if (position[1] < 0) {
                position[1] = 0;
                jumpVelocity = 0;
                jumpTimer = 0;
            }
        }
    }

    private void updatePhase() {
        if (phase == 1) {
            GameCanvas.instance.holdSprite(spriteHandle);
        }
        // After a landed jump has finished its animation, the speed cap is restored. The unit
        // first checks for a loose ball, then a pending possession change, and only then returns
        // to an approach pose.
        if (phase == PHASE_LANDED && GameCanvas.instance.isFinished(spriteHandle)) {
            maxSpeed = 2560;
            if (!(checkLooseBall() || handleTurnRequest())) {
                chooseApproachAction();
            }
        }
        // The landing test runs after the finish test, so the frame that lands only starts the
        // landing animation. The landed phase waits for that animation on later frames.
        if (airVel < 0 && position[1] <= 0) {
            phase = PHASE_LANDED;
            GameCanvas.instance.runSprite(spriteHandle);
        }
    }

    private boolean handleTurnRequest() {
        // turnRequest 1 gives possession to side 0 and 2 to side 1. Each unit consumes its own
        // copy, becoming offense or defense and clearing its steering latches. It returns true so
        // callers skip their own action choice.
        if (turnRequest == 1) {
            if (side == 0) {
                turnRequest = 0;
                mode = MODE_OFFENSE;
                stateFlags &= ~0x40;
                stateFlags &= ~0x20;
                chooseOffenseAction();
                return true;
            }
            turnRequest = 0;
            mode = MODE_DEFENSE;
            stateFlags &= ~0x40;
            stateFlags &= ~0x20;
            chooseApproachAction();
            return true;
        } else if (turnRequest == 2) {
            if (side == 1) {
                turnRequest = 0;
                mode = MODE_OFFENSE;
                stateFlags &= ~0x40;
                stateFlags &= ~0x20;
                chooseOffenseAction();
                return true;
            }
            turnRequest = 0;
            mode = MODE_DEFENSE;
            stateFlags &= ~0x40;
            stateFlags &= ~0x20;
            chooseApproachAction();
            return true;
        }
        return false;
    }

    final void update() {
        // With settings[15] zero the second unit never moves. It stays at the parked position set
        // by resetState.
        if (GameCanvas.instance.settings[15] == 0 && side == 1) {
            return;
        }
        // Input bits 1 and 2 and all key fields are rebuilt each frame. Bits 4 and 8 keep last
        // frame's values for the reversal test further down.
        stateFlags = stateFlags & ~3;
        pressedButtons = 0;
        keysDown = 0;
        keysPressed = 0;
        // A contact result from GameCanvas is taken only when no request is pending, so a request
        // is never overwritten before handleTurnRequest consumes it.
        if (turnRequest == 0) {
            turnRequest = GameCanvas.instance.contactCase;
        }
        // heading becomes last frame's input direction before anything this frame calls setInput.
        GameCanvas.copyVec3(heading, inputDir);
        if (side == 0) {
            keysPressed = GameCanvas.instance.keysPressed;
            keysDown = GameCanvas.instance.keysDown;
            pressedButtons = GameCanvas.instance.pressedButtons;
            // In demo mode decide() clears and replaces the device keys, so side 0 plays itself.
            if (GameCanvas.instance.isDemo) {
                decide();
            }
        } else {
            decide();
        }
        switch (mode) {
            case MODE_OFFENSE:
                // Types 0 and 3 are the standing and moving offense poses. The order matters:
                // chooseDirection sets input, steerTo may replace it with a vector to the basket,
                // and tryJump may then start a shot.
                if (actionType == 3 || actionType == 0) {
                    chooseDirection();
                    steerTo(GameCanvas.BASKET_X, 0);
                    tryJump();
                    // The button bits select actions 87 and 88. The actionType 14 branch tells
                    // them apart by actionIndex 87, which moves toward +Z.
                    if ((pressedButtons & 1) != 0) {
                        setAction(87);
                    }
                    if ((pressedButtons & 2) != 0) {
                        setAction(88);
                    }
                    if (actionType == 0) {
                        // Animation speed scales with the speed fraction: (speed*206/maxSpeed +
                        // 50) * 2. Example: full speed gives 512 and standing still gives 100.
                        GameCanvas.instance.setSpriteSpeed(spriteHandle, (GameCanvas.longSqrt(velX * velX + velZ * velZ) * 206 / GameCanvas.longSqrt((long) maxSpeed * maxSpeed) + 50) * 512 >> 8);
                    }
                    checkLooseBall();
                } else {
                    if (actionType == 14) {
                        // The move continues while its animation runs and either bit 0x800 is
                        // clear or the keys are exactly 8. Bit 0x800 is never set in the code
                        // shown; when it is set, the unit may shoot and steer to the basket during
                        // the move.
                        if (!GameCanvas.instance.isFinished(spriteHandle) && ((stateFlags & 0x800) != 0x800 || keysPressed == 8)) {
                            if ((stateFlags & 0x800) == 0x800) {
                                tryJump();
                                steerTo(GameCanvas.BASKET_X, 0);
                            } else {
                                if (actionIndex == 87) {
                                    setInput(-0x100, 0x100);
                                } else {
                                    setInput(-0x100, -0x100);
                                }
                                // Presetting the accumulators starts the move at speed. With accel
                                // 512, velX = 512*0x3a0 >> 8 = 1856 and velZ = 352, before the
                                // per-frame 0x200 step.
                                accumX = 0x3a0;
                                accumZ = 0xb0;
                            }
                        } else {
                            // When the move ends, the unit returns to plain offense with action 11
                            // and no latches.
                            mode = MODE_OFFENSE;
                            stateFlags &= ~0x40;
                            stateFlags &= ~0x20;
                            setAction(11);
                            stateFlags &= ~0x800;
                            steerTo(GameCanvas.BASKET_X, 0);
                        }
                        if (checkLooseBall()) {
                            stateFlags &= ~0x800;
                        }
                    } else if (actionType == 2) {
                        // The phases are tested from 3 down to 0, so a phase set in one block is
                        // not handled again by a later block in the same frame. Each phase
                        // advances at most one step per frame.
                        if (phase == 3 && GameCanvas.instance.isFinished(spriteHandle) && !checkLooseBall()) {
                            chooseOffenseAction();
                        }
                        if (phase == 2) {
                            GameCanvas.instance.holdSprite(spriteHandle);
                            // Phase 2 holds the frame until the unit is falling and back on the
                            // ground.
                            if (airVel < 0 && position[1] == 0) {
                                phase = 3;
                                GameCanvas.instance.runSprite(spriteHandle);
                            }
                        }
                        if (phase == 1) {
                            // Phase 1 reapplies the shot frames without looping every frame. It
                            // moves on when the button is pressed or once the unit falls below
                            // height 0x800.
                            setShotAction(false);
                            if ((keysDown & 0x10) == 0x10) {
                                GameCanvas.instance.runSprite(spriteHandle);
                                phase = 2;
                            }
                            if (position[1] < 0x800 && airVel < 0) {
                                GameCanvas.instance.runSprite(spriteHandle);
                                phase = 2;
                            }
                        }
                        if (phase == 0) {
                            if ((keysDown & 0x10) == 0x10) {
                                // The first press with 0x10 clear forces setAction to redraw the
                                // current action, by setting actionIndex to 0 first, and marks the
                                // shot as started. A second press, or 15 further frames, restarts
                                // the shot animation as a loop.
                                if ((stateFlags & 0x10) == 0) {
                                    tempA = actionIndex;
                                    actionIndex = 0;
                                    setAction(tempA);
                                    stateFlags |= 0x10;
                                } else {
                                    phase = PHASE_FACE;
                                    setShotAction(true);
                                }
                            }
                            if ((stateFlags & 0x10) != 0) {
                                waitCounter++;
                                if (waitCounter > 15) {
                                    waitCounter = 0;
                                    phase = PHASE_FACE;
                                    setShotAction(true);
                                }
                            }
                            // A loose ball or an opponent that has taken offense cancels the shot.
                            // In the second case this unit also switches to defense.
                            if (checkLooseBall()) {
                                stateFlags &= ~0x10;
                            } else if (GameCanvas.instance.units[side ^ 1].mode == MODE_OFFENSE) {
                                stateFlags &= ~0x10;
                                chooseApproachAction();
                                mode = MODE_DEFENSE;
                                stateFlags &= ~0x40;
                                stateFlags &= ~0x20;
                            }
                        }
                    } else if (actionType == 13) {
                        // actionType 13 comes from tryJump's close shot. In PHASE_FACE the last
                        // pressed direction of 8, 4, 1, 2 (checked in that order) keeps exactly
                        // one of bits 0x80, 0x100, 0x200 and 0x400, because each mask clears the
                        // other three.
                        if (phase == PHASE_FACE) {
                            int offset = 0;
                            if ((keysDown & 8) == 8) {
                                stateFlags &= ~0x700;
                                stateFlags |= 0x80;
                            }
                            if ((keysDown & 4) == 4) {
                                stateFlags &= ~0x680;
                                stateFlags |= 0x100;
                            }
                            if ((keysDown & 1) == 1) {
                                stateFlags &= ~0x580;
                                stateFlags |= 0x200;
                            }
                            if ((keysDown & 2) == 2) {
                                stateFlags &= ~0x380;
                                stateFlags |= 0x400;
                            }
                            // Nothing is chosen until ballState[6] passes 25% of ballState[5]. The
                            // held bit then maps to frame offset 0, 4, 8 or 12, and all four bits
                            // are cleared.
                            if (GameCanvas.instance.ballState[6] > GameCanvas.instance.ballState[5] * 25 / 100) {
                                if ((stateFlags & 0x80) == 0x80) {
                                    offset = 0;
                                }
                                if ((stateFlags & 0x100) == 0x100) {
                                    offset = 4;
                                }
                                if ((stateFlags & 0x200) == 0x200) {
                                    offset = 8;
                                }
                                if ((stateFlags & 0x400) == 0x400) {
                                    offset = 12;
                                }
                                stateFlags &= ~0x780;
                                // Only zone 0 (actionIndex 60) takes its frames here. actionIndex
                                // then becomes the offset, which is 0 for the -X direction or no
                                // key, and 0 later denies the boost reward.
                                if (actionIndex == 60) {
                                    animFrames[1] = (short) GameCanvas.instance.actionTables[side][2 * (61 + offset)];
                                    animFrames[2] = (short) GameCanvas.instance.actionTables[side][2 * (62 + offset)];
                                    animFrames[3] = (short) GameCanvas.instance.actionTables[side][2 * (63 + offset)];
                                    animFrames[4] = (short) GameCanvas.instance.actionTables[side][2 * (64 + offset)];
                                    actionIndex = offset;
                                }
                                phase = 1;
                                GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, 1, 5, true);
                                GameCanvas.instance.holdSprite(spriteHandle);
                                // tempA becomes the ticks per frame over the remaining 75% of
                                // ballState[5], and tempB counts frame steps. Both live in fields
                                // that getDirection, getZone and checkContact also write, so none
                                // of these may run while phase 1 is pacing.
                                tempA = (GameCanvas.instance.ballState[5] - GameCanvas.instance.ballState[5] * 25 / 100) / GameCanvas.instance.getFrameCount(spriteHandle);
                                tempB = 1;
                                // The bracket simplifies to about 10% of ballState[5], so boost
                                // (0..0xd00) moves the timing mark from 80% down to 70%. Example:
                                // ballState[5] 1000 gives 800 with no boost and 1000-200-100 = 700
                                // at 0xd00. That value is stored in ballState[17].
                                int boostStep = boost * (GameCanvas.instance.ballState[5] - GameCanvas.instance.ballState[5] * 0x14 / 0x64
                                        - (GameCanvas.instance.ballState[5] - (GameCanvas.instance.ballState[5] * 0x14 / 0x64 + GameCanvas.instance.ballState[5] * 0xa / 0x64)))
                                        / 0xd00;
                                int boostRemain = GameCanvas.instance.ballState[5] - GameCanvas.instance.ballState[5] * 0x14 / 0x64 - boostStep;
                                GameCanvas.instance.ballState[17] = boostRemain;
                            }
                            // During the facing and pacing phases the unit's position follows the
                            // ball.
                            position[0] = GameCanvas.instance.ballPosition[0];
                            position[1] = GameCanvas.instance.ballPosition[1];
                            position[2] = GameCanvas.instance.ballPosition[2];
                        } else if (phase == 1) {
                            position[0] = GameCanvas.instance.ballPosition[0];
                            position[1] = GameCanvas.instance.ballPosition[1];
                            position[2] = GameCanvas.instance.ballPosition[2];
                            // A press at or after the timing mark ballState[17] sets 0x1000, and
                            // any press before it sets 0x2000. decide() presses halfway between
                            // the mark and ballState[5], so it always lands after the mark.
                            if (GameCanvas.instance.ballState[17] <= GameCanvas.instance.ballState[6]) {
                                if ((keysDown & 0x10) == 0x10) {
                                    stateFlags |= 0x1000;
                                }
                            } else {
                                if ((keysDown & 0x10) == 0x10) {
                                    stateFlags |= 0x2000;
                                }
                            }
                            // Each time ballState[6] passes 25% plus tempA * tempB, one frame is
                            // stepped. Example: ballState[5] 1000 and 5 frames give tempA 150, so
                            // steps happen past 400, 550 and so on. After the last frame (tempB
                            // equals frame count + 1) the shot is released.
                            if (GameCanvas.instance.ballState[5] * 25 / 100 + tempA * tempB < GameCanvas.instance.ballState[6]) {
                                GameCanvas.instance.runSprite(spriteHandle);
                                tempB++;
                                if (tempB == GameCanvas.instance.getFrameCount(spriteHandle) + 1) {
                                    phase = 2;
                                    GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, 2, 5, true);
                                    GameCanvas.instance.runSprite(spriteHandle);
                                    position[0] = GameCanvas.instance.releasePosition[0];
                                    position[1] = GameCanvas.instance.releasePosition[1];
                                    position[2] = GameCanvas.instance.releasePosition[2];
                                    // On release the ball holder fields take ballState[15] and
                                    // ballState[16], which makes the ball count as loose again for
                                    // checkLooseBall.
                                    GameCanvas.instance.ballState[13] = GameCanvas.instance.ballState[15];
                                    GameCanvas.instance.ballState[14] = GameCanvas.instance.ballState[16];
                                    GameCanvas.instance.offenseSide = side;
                                    GameCanvas.copyVec3(lastPosition, position);
                                    // A make needs a well-timed press and no early press. It
                                    // launches to the rim, sets ballState[8] and [12], shakes the
                                    // view and, with two units, adds 0x100 boost up to 0xd00
                                    // unless the frame offset was 0.
                                    if ((stateFlags & 0x1000) != 0 && (stateFlags & 0x2000) != 0x2000) {
                                        targetPoint[0] = GameCanvas.BASKET_X;
                                        targetPoint[1] = GameCanvas.RIM_HEIGHT;
                                        targetPoint[2] = 0;
                                        GameCanvas.instance.launchBall(BALL_SHOT, targetPoint, 0x7fffffff);
                                        GameCanvas.instance.ballState[8] = 1;
                                        GameCanvas.instance.ballState[12] = 1;
                                        GameCanvas.instance.shakeAmplitude = 14;
                                        GameCanvas.instance.shakeStep = 0;
                                        if (GameCanvas.instance.settings[15] != 0) {
                                            if (actionIndex != 0) {
                                                boost += 0x100;
                                            }
                                            if (boost > 0xd00) {
                                                boost = 0xd00;
                                            }
                                        }
                                        GameCanvas.instance.vibrate(1000);
                                    } else {
                                        // Otherwise the ball is launched as type 4 toward the rim
                                        // front, and the early-press bit is cleared.
                                        targetPoint[0] = GameCanvas.RIM_FRONT_X;
                                        targetPoint[1] = 0x6b9e;
                                        targetPoint[2] = 0;
                                        GameCanvas.instance.launchBall(4, targetPoint, 25650);
                                        stateFlags &= ~0x2000;
                                    }
                                    stateFlags &= ~0x1000;
                                }
                            } else {
                                GameCanvas.instance.holdSprite(spriteHandle);
                            }
                        } else if (phase == 2) {
                            // Phase 2 waits for the release animation to step, then zeroes the
                            // jump values for the controlled fall of phase 3.
                            if (GameCanvas.instance.hasStepped(spriteHandle)) {
                                GameCanvas.instance.holdSprite(spriteHandle);
                                GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, 3, 5, true);
                                phase = 3;
                                GameCanvas.instance.holdSprite(spriteHandle);
                                jumpVelocity = 0;
                                airVel = 0;
                                jumpTimer = 0;
                            }
                        } else if (phase == 3) {
                            GameCanvas.instance.holdSprite(spriteHandle);
                            // airVel = jumpTimer / 2 and jumpTimer grows 0x200 per frame, so the
                            // fall speed rises 256 per frame: 0, 256, 512 and so on.
                            airVel = 128 * jumpTimer >> 8;
                            jumpTimer += 0x200;
                            position[1] = position[1] - airVel;
                            if (position[1] <= 0) {
                                position[1] = 0;
                                GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, 4, 5, true);
                                GameCanvas.instance.runSprite(spriteHandle);
                                phase = 4;
                            }
                        } else if (GameCanvas.instance.isFinished(spriteHandle)) {
                            checkLooseBall();
                            GameCanvas.instance.disableSprite(GameCanvas.instance.markerSprite);
                        }
                    }
                }
                break;
            case MODE_DEFENSE:
                // Types 1 and 4 are the near and far -X approach poses from chooseApproachAction.
                // chooseDirection is skipped while the tryAimAt lock (0x40) is set, so keys do not
                // override locked steering.
                if (actionType == 4 || actionType == 1) {
                    if ((stateFlags & 0x40) == 0) {
                        chooseDirection();
                    }
                    int[] halfwayPoint = new int[5];
                    int[] deepPoint = new int[5];
                    // The three guard points lie on the line from the opponent to the basket, 1/4,
                    // 1/2 and 3/4 of the way toward it. Example: an opponent 40000 along X from
                    // the basket gives points 30000, 20000 and 10000 from the basket.
                    deltaX = GameCanvas.instance.units[side ^ 1].position[0] - GameCanvas.BASKET_X;
                    deltaZ = GameCanvas.instance.units[side ^ 1].position[2] - 0;
                    targetPoint[0] = GameCanvas.instance.units[side ^ 1].position[0] - (int) (deltaX / 4L);
                    targetPoint[2] = GameCanvas.instance.units[side ^ 1].position[2] - (int) (deltaZ / 4L);
                    halfwayPoint[0] = GameCanvas.instance.units[side ^ 1].position[0] - (int) (deltaX / 2L);
                    halfwayPoint[2] = GameCanvas.instance.units[side ^ 1].position[2] - (int) (deltaZ / 2L);
                    deepPoint[0] = GameCanvas.instance.units[side ^ 1].position[0] - (int) (deltaX - deltaX / 4L);
                    deepPoint[2] = GameCanvas.instance.units[side ^ 1].position[2] - (int) (deltaZ - deltaZ / 4L);
                    // The steerTo latch is cleared every defense frame so that only tryAimAt
                    // steers here.
                    stateFlags &= ~0x20;
                    targetIndex = -1;
                    // With no guard point, the nearest one that tryAimAt accepts is chosen. After
                    // that the same point is tracked until tryAimAt fails and resets guardPoint to
                    // GUARD_NONE.
                    switch (guardPoint) {
                        case GUARD_NONE:
                            if (tryAimAt(targetPoint)) {
                                guardPoint = GUARD_NEAR;
                                break;
                            }
                            if (tryAimAt(halfwayPoint)) {
                                guardPoint = GUARD_HALFWAY;
                                break;
                            }
                            if (tryAimAt(deepPoint)) {
                                guardPoint = GUARD_DEEP;
                                break;
                            }
                            break;
                        case GUARD_NEAR:
                            tryAimAt(targetPoint);
                            break;
                        case GUARD_HALFWAY:
                            tryAimAt(halfwayPoint);
                            break;
                        case GUARD_DEEP:
                            tryAimAt(deepPoint);
                            break;
                    }
                    if ((keysDown & 0x10) == 0x10) {
                        // Against an opponent shooting (actionType 2 with 0x10 clear) the button
                        // jumps to block. Otherwise it faces the opponent with actions 34..37,
                        // whose index checkContact turns into the steal direction.
                        if (GameCanvas.instance.units[side ^ 1].actionType == 2
                                && (GameCanvas.instance.units[side ^ 1].stateFlags & 0x10) == 0) {
                            phase = 0;
                            jumpForBall();
                            stateFlags &= ~0x40;
                        } else {
                            getDirection(34, GameCanvas.instance.units[side ^ 1].position, true, false);
                            stateFlags &= ~0x40;
                        }
                    } else if (actionType == 1) {
                        GameCanvas.instance.setSpriteSpeed(spriteHandle, (GameCanvas.longSqrt(velX * velX + velZ * velZ) * 206 / GameCanvas.longSqrt((long) maxSpeed * maxSpeed) + 50) * 512 >> 8);
                    }
                    checkLooseBall();
                } else {
                    if (actionType == 6) {
                        // Once the animation finishes, getDirection(3, ..., diag) yields 3, 5, 7
                        // or 9, the same near approach actions chooseApproachAction picks for that
                        // direction.
                        if (GameCanvas.instance.isFinished(spriteHandle)) {
                            getDirection(3, GameCanvas.instance.units[side ^ 1].position, true, true);
                        }
                        if ((keysDown & 0x10) == 0x10
                                && GameCanvas.instance.units[side ^ 1].actionType == 2
                                && (GameCanvas.instance.units[side ^ 1].stateFlags & 0x10) == 0
                                && GameCanvas.instance.units[side ^ 1].position[0] > position[0]) {
                            phase = 0;
                            jumpForBall();
                        }
                    } else if (actionType == 7 || actionType == 8) {
                        // Types 7 and 8 are the jump states set by jumpForBall.
                        updatePhase();
                    }
                }
                break;
            case MODE_LOOSE_BALL:
                if (actionType == 9 || actionType == 10) {
                    // A pending possession change takes priority over chasing the ball.
                    if (!handleTurnRequest()) {
                        chooseDirection();
                        steerTo(GameCanvas.instance.ballPosition[0], GameCanvas.instance.ballPosition[2]);
                        if ((keysDown & 0x10) == 0x10) {
                            // The button jumps only when the ball is above height 20000.
                            if (GameCanvas.instance.ballPosition[1] > 20000) {
                                phase = 0;
                                jumpForBall();
                            }
                        } else if ((turnRequest == 3 && side == 0) || (turnRequest == 4 && side == 1)) {
                            setAction(56);
                            if ((keysPressed & 4) == 4) {
                                setAction(57);
                            }
                            if ((keysPressed & 1) == 1) {
                                setAction(58);
                            }
                            if ((keysPressed & 2) == 2) {
                                setAction(59);
                            }
                            turnRequest = turnRequest - 2;
                            GameCanvas.instance.units[side ^ 1].turnRequest = turnRequest;
                            GameCanvas.instance.holdBall();
                        }
                    }
                    // With two units, ballState[8] == 1 sends the unit to walk-back mode.
                    if (GameCanvas.instance.ballState[8] == 1 && GameCanvas.instance.settings[15] != 0) {
                        chooseApproachAction();
                        mode = MODE_WALK_BACK;
                    }
                } else {
                    if (actionType == 7 || actionType == 8) {
                        updatePhase();
                    } else if (actionType == 12
                            && GameCanvas.instance.isFinished(spriteHandle)
                            && !handleTurnRequest()) {
                        getDirection(3, GameCanvas.instance.ballPosition, true, true);
                        actionType = 10;
                    }
                }
                break;
            case MODE_WALK_BACK: {
                chooseDirection();
                break;
            }
        }
        // renderPosition keeps the position from before this frame's movement.
        GameCanvas.copyVec3(renderPosition, position);
        // During the close shot the position is driven by the ball and release point, so the
        // physics below is skipped.
        if (actionType == 13) {
            return;
        }
        // On X release (bit 1 clear, bit 4 set) or reversal against heading, the current speed
        // moves into steerX and acceleration restarts. Releasing keeps the full value as coasting,
        // and reversing negates half of it. Example: velX 2000 with heading 256 gives -1000, a
        // brake along the new input.
        if ((stateFlags & 1) == 0 && (stateFlags & 4) == 4
                || (inputDir[0] > 0 && heading[0] < 0) || (inputDir[0] < 0 && heading[0] > 0)) {
            steerX = GameCanvas.absInt(velX * heading[0]) / 0x100;
            accumX = 0;
            if ((stateFlags & 1) != 0 || (stateFlags & 4) != 4) {
                steerX = -(steerX * 0x80 >> 8);
            }
        }
        // The same release and reversal rule, applied to Z with bits 2 and 8.
        if ((stateFlags & 2) == 0 && (stateFlags & 8) == 8 || (inputDir[2] > 0 && heading[2] < 0) || (inputDir[2] < 0 && heading[2] > 0)) {
            steerZ = GameCanvas.absInt(velZ * heading[2]) / 0x100;
            accumZ = 0;
            if ((stateFlags & 2) != 0 || (stateFlags & 8) != 8) {
                steerZ = -(steerZ * 0x80 >> 8);
            }
        }
        // Velocity is the decaying carried speed plus accel * accum >> 8. Example: accel 512 and
        // accum 0x200 add 1024.
        velX = steerX + (accel * accumX >> 8);
        velZ = steerZ + (accel * accumZ >> 8);
        // Acceleration builds only on axes with input this frame. At the cap, velocity is set to
        // maxSpeed.
        if ((stateFlags & 1) == 1) {
            if (GameCanvas.absInt(velX) < maxSpeed) {
                accumX += 0x200;
            } else {
                velX = maxSpeed;
            }
        }
        if ((stateFlags & 2) == 2) {
            if (GameCanvas.absInt(velZ) < maxSpeed) {
                accumZ += 0x200;
            } else {
                velZ = maxSpeed;
            }
        }
        // inputDir holds the last set direction even without keys, so coasting keeps moving along
        // it. Z movement is scaled by 0x230/0x100.
        position[0] += (velX * inputDir[0] >> 8);
        position[2] += (velZ * 0x230 / 0x100 * inputDir[2] >> 8);
        // The carried steer decays each frame by 65536 over the divisor: about 0.16 on the ground,
        // 0.31 while a shot starts, and 0.91 in the air. Example: steerX 1000 becomes 160, 308 or
        // 907.
        if (position[1] == 0) {
            if (actionType == 2 && (stateFlags & 0x10) == 0) {
                steerX = (steerX << 16) / 212336;
                steerZ = (steerZ << 16) / 212336;
            } else {
                steerX = (steerX << 16) / 409600;
                steerZ = (steerZ << 16) / 409600;
            }
        } else {
            steerX = (steerX << 16) / 72253;
            steerZ = (steerZ << 16) / 72253;
        }
        // updateFlags must run last so that next frame's release test sees this frame's input.
        updateJump();
        updateFlags();
    }

    private void resetState(int leadSide) {
        phase = 0;
        stateFlags = 0;
        inputDir[2] = 0;
        inputDir[1] = 0;
        inputDir[0] = 0;
        steerZ = 0;
        jumpVelocity = 0;
        steerX = 0;
        accumZ = 0;
        jumpTimer = 0;
        accumX = 0;
        // actionIndex -1 matches no action, so the next setAction always loads a sprite frame.
        actionIndex = -1;
        guardPoint = GUARD_NONE;
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = 0;
        }
        pressedButtons = 0;
        keysDown = 0;
        keysPressed = 0;
        waitCounter = 0;
        // The leader starts at GameCanvas.TOP_X and the other unit at x 51300, both at height and
        // z 0. lastMode is not reset, so decide() calls setModeParams only when the mode differs
        // from the one it last saw.
        if (leadSide == side) {
            mode = MODE_OFFENSE;
            position[0] = GameCanvas.TOP_X;
            position[1] = 0;
            position[2] = 0;
        } else {
            mode = MODE_DEFENSE;
            position[0] = 51300;
            position[1] = 0;
            position[2] = 0;
        }
        if (side == 0) {
            accel = 512;
            maxSpeed = 2560;
            return;
        }
        maxSpeed = 2560;
        accel = 512;
        // the second unit is parked out of the field when it does not play
        if (GameCanvas.instance.settings[15] == 0) {
            // The parked position uses Integer.MAX_VALUE in all three coordinates.
            position[0] = Integer.MAX_VALUE;
            position[1] = Integer.MAX_VALUE;
            position[2] = Integer.MAX_VALUE;
        }
    }

    private void spawn(int spriteFrame) {
        // Creates the unit sprite from this side's sprite set and the given frame, plus a shadow
        // sprite with GameCanvas.FRAME_SHADOW. savePosition positions both.
        spriteHandle = GameCanvas.instance.addSprite(2, GameCanvas.instance.sideSpriteIds[side], 0, GameCanvas.instance.digitSet, spriteFrame);
        shadowHandle = GameCanvas.instance.addSprite(2, GameCanvas.instance.miscSet, GameCanvas.FRAME_SHADOW, GameCanvas.instance.overlaySet, 3);
    }

    private void setShotAction(boolean loop) {
        // Like tryJump, this picks frames by zone: offset 0, 5 or 10 and actionIndex 23, 28 or 33.
        // Entry 39 is the type half of action 19, shared by every zone. loop is false when phase 1
        // reapplies the frames each frame.
        int offset = 0;
        GameCanvas.instance.setSpriteMirror(spriteHandle, false);
        actionIndex = 23;
        int zone;
        if ((zone = getZone(position)) == ZONE_BACK) {
            offset = 10;
            actionIndex = 33;
        } else if (zone == 2) {
            offset = 5;
            actionIndex = 28;
        }
        actionType = GameCanvas.instance.actionTables[side][39];
        animFrames[0] = (short) GameCanvas.instance.actionTables[side][2 * (19 + offset)];
        animFrames[1] = (short) GameCanvas.instance.actionTables[side][2 * (20 + offset)];
        animFrames[2] = (short) GameCanvas.instance.actionTables[side][2 * (21 + offset)];
        animFrames[3] = (short) GameCanvas.instance.actionTables[side][2 * (22 + offset)];
        GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, -1, 4, loop);
    }

    private void jumpForBall() {
        int pick;
        // The jump aims at the ball when it is loose (same test as checkLooseBall), otherwise at
        // the opponent. getDirection returns 0..3 here without changing the action.
        if (GameCanvas.instance.ballState[7] == 0 && GameCanvas.instance.ballState[13] == GameCanvas.instance.ballState[15]) {
            pick = getDirection(0, GameCanvas.instance.ballPosition, false, false);
        } else {
            pick = getDirection(0, GameCanvas.instance.units[side ^ 1].position, false, false);
        }
        // The pick maps to tempA 0, 3, 6 or 9, choosing three consecutive frame entries from
        // action 38 onward.
        tempA = 0;
        actionIndex = 50;
        if (pick == 1) {
            tempA = 3;
        }
        if (pick == 2) {
            tempA = 6;
        }
        actionIndex = 52;
        if (pick == 3) {
            tempA = 9;
        }
        actionIndex = 54;
        // Entry 77 is the type half of action 38 from this side's table. It becomes 8 when
        // ballState[10] is 0, and both types lead into updatePhase.
        actionType = GameCanvas.instance.actionTables[side][77];
        if (GameCanvas.instance.ballState[10] == 0) {
            actionType = 8;
        }
        // The frames are read from actionTables[0] for either side, with the sign bit masked off.
        // The sign of the first entry sets the mirror instead.
        animFrames[0] = (short) (GameCanvas.instance.actionTables[0][2 * (38 + tempA)] & 0x7fffffff);
        animFrames[1] = (short) (GameCanvas.instance.actionTables[0][2 * (39 + tempA)] & 0x7fffffff);
        animFrames[2] = (short) (GameCanvas.instance.actionTables[0][2 * (40 + tempA)] & 0x7fffffff);
        if ((GameCanvas.instance.actionTables[0][2 * (38 + tempA)] & 0x80000000) == 0) {
            GameCanvas.instance.setSpriteMirror(spriteHandle, false);
        } else {
            GameCanvas.instance.setSpriteMirror(spriteHandle, true);
        }
        GameCanvas.instance.setSpriteAnim(spriteHandle, GameCanvas.instance.sideSpriteIds[side], animFrames, -1, 3, true);
    }

    private int getDirection(int base, int[] target, boolean apply, boolean diag) {
        // The offsets point from target to unit and stay in tempA and tempB after return. Z
        // dominates when |X*2.19| < |Z|. The directions are 0 for target at smaller x, 1 for
        // larger x, 2 for larger z and 3 for smaller z.
        tempA = position[0] - target[0];
        tempB = position[2] - target[2];
        int dir;
        if (GameCanvas.absInt(tempA * 0x230 / 0x100) < GameCanvas.absInt(tempB)) {
            if ((tempB & 0x80000000) == 0) {
                dir = 3;
            } else {
                dir = 2;
            }
        } else if ((tempA & 0x80000000) == 0) {
            dir = 0;
        } else {
            dir = 1;
        }
        // diag doubles the result to 0, 2, 4 or 6 so that base + dir steps over the far and near
        // pairs. Example: base 3 with dir 3 gives action 9.
        if (diag) {
            dir *= 2;
        }
        if (apply) {
            setAction(base + dir);
        }
        return dir;
    }

    private int getZone(int[] p) {
        // Zone 0 is the default. Only points with x below 0x11a08 that lie Z-dominant from the
        // basket at (BASKET_X, 0) get zone 3 (z at or above the basket) or zone 2. Example: 1000
        // along X and 5000 along Z gives 2187 < 5000, so zone 3.
        int zone = 0;
        if (p[0] < 0x11a08) {
            tempA = p[0] - GameCanvas.BASKET_X;
            tempB = p[2] - 0;
            if (GameCanvas.absInt(tempA * 0x230 / 0x100) < GameCanvas.absInt(tempB)) {
                if ((tempB & 0x80000000) == 0) {
                    zone = 3;
                } else {
                    zone = 2;
                }
            }
        }
        return zone;
    }


    private void decide() {
        // Key bits are built from scratch each frame and then read by update() as if pressed on
        // the device.
        pressedButtons = 0;
        keysPressed = 0;
        keysDown = 0;
        // lastMode starts at -1, so the first call always sets mode parameters. After that they
        // are set again only on mode changes.
        if (lastMode != mode) {
            setModeParams();
        }
        switch (mode) {
            case MODE_OFFENSE:
                // Each time nextCheckTime passes, the goal is re-rolled to a drive. That is
                // blocked while ballState[11] is 1 and this side is not offenseSide, the same
                // guard setModeParams uses to pick the arc goal.
                if (GameCanvas.instance.frameCount >= nextCheckTime && (GameCanvas.instance.ballState[11] != 1 || side == GameCanvas.instance.offenseSide)) {
                    chooseGoal(1, 0);
                }
                // Past the basket in x and close enough (Z weighted by 1/3 within 0x4b00), any
                // goal except 5 or 7 becomes a shot.
                if (goalType != 5 && goalType != 7 && position[0] > GameCanvas.BASKET_X && (GameCanvas.instance.ballState[11] != 1 || side == GameCanvas.instance.offenseSide)
                        && GameCanvas.approxDistance(position[0] - GameCanvas.BASKET_X, (position[2] - 0) / 3) <= 0x4b00) {
                    chooseGoal(5, 0);
                }
                switch (goalType) {
                    case 0:
                        if (GameCanvas.instance.frameCount >= nextDecisionTime) {
                            chooseGoal(1, 0);
                        }
                        break;
                    case 1:
                        int flags;
                        // Bit 1 of steerToGoal means still moving and bit 2 means detouring around
                        // the opponent. A goal reached or expired is re-rolled, and a detour
                        // switches to goal 2.
                        if (((flags = steerToGoal()) & 1) == 0 || GameCanvas.instance.frameCount >= nextDecisionTime) {
                            chooseGoal(1, 0);
                        } else if ((flags & 2) != 0) {
                            chooseGoal(2, 0);
                        }
                        break;
                    case 2:
                        if (GameCanvas.instance.frameCount < nextDecisionTime && (steerToGoal() & 2) != 0) {
                            // Each threshold is out of 65536 and is divided by 4, 2 or 1 for
                            // settings[17] of 0, 1 or 2. Example: 13108 is about 20% at setting 2
                            // and 5% at setting 0.
                            if ((GameCanvas.instance.random.nextInt() & 0xffff) < (13108 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                                // Param 4 matches none of chooseGoal's cases, so this goal 6 keeps
                                // the current target for 7 frames.
                                chooseGoal(6, 4);
                            } else {
                                keysPressed = 0;
                                if ((GameCanvas.instance.random.nextInt() & 0xffff) < (9831 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                                    chooseGoal(6, 2);
                                } else {
                                    if ((GameCanvas.instance.random.nextInt() & 0xffff) < (9831 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                                        chooseGoal(6, 1);
                                    } else if (position[0] > GameCanvas.instance.units[side ^ 1].position[0]
                                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (13108 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                                        // Frame parity picks button 1 or 2, so the move comes out
                                        // as action 87 or 88 in update().
                                        if ((GameCanvas.instance.frameCount & 1) == 0) {
                                            pressedButtons |= 1;
                                        } else {
                                            pressedButtons |= 2;
                                        }
                                        chooseGoal(1, 0);
                                    } else if ((GameCanvas.instance.random.nextInt() & 0xffff) < 4916) {
                                        chooseGoal(5, 0);
                                    } else if ((GameCanvas.instance.random.nextInt() & 0xffff) < 3277) {
                                        chooseGoal(3, 0);
                                    }
                                }
                            }
                        } else {
                            chooseGoal(1, 0);
                        }
                        break;
                    case 3:
                        // The arc goal is (x, ±ARC_RADIUS) before ARC_X. Past it, the position is
                        // projected onto the circle of radius ARC_RADIUS around (ARC_X, 0), with a
                        // zero distance bumped to 1.
                        if (position[0] < GameCanvas.ARC_X) {
                            goalZ = GameCanvas.ARC_RADIUS;
                            if (position[2] < 0) {
                                goalZ = -goalZ;
                            }
                            goalX = position[0];
                        } else {
                            int dist;
                            if ((dist = GameCanvas.longSqrt((long) (position[0] - GameCanvas.ARC_X) * (position[0] - GameCanvas.ARC_X) + (long) (position[2] - 0) * (position[2] - 0))) == 0) {
                                dist = 1;
                            }
                            goalX = ((position[0] - GameCanvas.ARC_X << 8) / dist) * GameCanvas.ARC_RADIUS / 0x100 + GameCanvas.ARC_X;
                            goalZ = ((position[2] - 0 << 8) / dist) * GameCanvas.ARC_RADIUS / 0x100 + 0;
                        }
                        // Once the arc point is reached, goal 5 fires after a fixed 7 frames.
                        if ((steerToGoal() & 1) == 0 && (GameCanvas.instance.ballState[11] != 1 || side == GameCanvas.instance.offenseSide)) {
                            chooseGoal(5, 7);
                        }
                        break;
                    case 4:
                        goalX = 17180;
                        goalZ = 0;
                        steerToGoal();
                        break;
                    case 5:
                        // The button is pressed once, when the delay expires or the unit stops.
                        // Setting nextDecisionTime to 0x7fffffff marks it done.
                        if (GameCanvas.instance.frameCount >= nextDecisionTime || velX == 0 && velZ == 0 && nextDecisionTime != 0x7fffffff) {
                            nextDecisionTime = 0x7fffffff;
                            keysDown |= 0x10;
                        }
                        if (position[1] > 0x100 && (GameCanvas.instance.random.nextInt() & 0xffff) < (52429 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                            // While holding the ball in the air, the unit releases it once
                            // jumpTimer reaches 0x840 and goal 7 ends the attempt.
                            if (GameCanvas.instance.ballState[13] == GameCanvas.instance.ballState[15]) {
                                if (jumpTimer >= 0x840) {
                                    keysDown |= 0x10;
                                    chooseGoal(7, 0);
                                }
                                break;
                            }
                            int pick;
                            // Otherwise a random direction key picks the close shot frames. The
                            // press comes halfway between the timing mark ballState[17] and
                            // ballState[5], which always counts as well timed.
                            if ((pick = (GameCanvas.instance.random.nextInt() & 3)) == 0) {
                                keysDown |= 1;
                            }
                            if (pick == 1) {
                                keysDown |= 2;
                            }
                            if (pick == 2) {
                                keysDown |= 4;
                            }
                            if (pick == 3) {
                                keysDown |= 8;
                            }
                            if (GameCanvas.instance.ballState[6] > GameCanvas.instance.ballState[17] + (GameCanvas.instance.ballState[5] - GameCanvas.instance.ballState[17]) / 2) {
                                keysDown |= 0x10;
                                chooseGoal(7, 0);
                            }
                        }
                        break;
                    case 6:
                        if ((steerToGoal() & 1) == 0) {
                            chooseGoal(1, 0);
                        }
                        break;
                }
                break;
            case MODE_DEFENSE:
                // Against an opponent shooting ahead in x, the block chance is 50% per frame in
                // phase 1 and about 20% in phase 0, both scaled by settings[17].
                if (GameCanvas.instance.units[side ^ 1].actionType == 2
                        && (GameCanvas.instance.units[side ^ 1].stateFlags & 0x10) == 0
                        && GameCanvas.instance.units[side ^ 1].position[0] > position[0]) {
                    if (GameCanvas.instance.units[side ^ 1].phase == 1
                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (32768 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                        keysDown |= 0x10;
                    }
                    if (GameCanvas.instance.units[side ^ 1].phase == 0
                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (13108 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                        keysDown |= 0x10;
                    }
                } else if (GameCanvas.instance.units[side ^ 1].actionType == 14
                        && (GameCanvas.instance.units[side ^ 1].stateFlags & 0x800) == 0) {
                    // Against an opponent in move 14 without bit 0x800, the unit tries a steal
                    // within STEAL_REACH with about a 90% chance.
                    if (GameCanvas.approxDistance(GameCanvas.instance.units[side ^ 1].position[0] - position[0], GameCanvas.instance.units[side ^ 1].position[2] - position[2]) < GameCanvas.STEAL_REACH
                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (58983 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                        keysDown |= 0x10;
                    }
                } else {
                    int dist;
                    if ((dist = GameCanvas.longSqrt((long) (GameCanvas.BASKET_X - GameCanvas.instance.units[side ^ 1].position[0]) * (GameCanvas.BASKET_X - GameCanvas.instance.units[side ^ 1].position[0]) + (long) (0 - GameCanvas.instance.units[side ^ 1].position[2]) * (0 - GameCanvas.instance.units[side ^ 1].position[2]))) == 0) {
                        dist = 1;
                    }
                    // Otherwise the goal is 0x1900 from the opponent toward the basket, with a
                    // zero distance bumped to 1, and a steal is tried at about 15%.
                    goalX = ((GameCanvas.BASKET_X - GameCanvas.instance.units[side ^ 1].position[0] << 8) / dist) * 0x1900 / 0x100 + GameCanvas.instance.units[side ^ 1].position[0];
                    goalZ = ((0 - GameCanvas.instance.units[side ^ 1].position[2] << 8) / dist) * 0x1900 / 0x100 + GameCanvas.instance.units[side ^ 1].position[2];
                    steerToGoal();
                    if (GameCanvas.approxDistance(GameCanvas.instance.units[side ^ 1].position[0] - position[0], GameCanvas.instance.units[side ^ 1].position[2] - position[2]) < GameCanvas.STEAL_REACH
                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (9831 / (1 << (2 - GameCanvas.instance.settings[17])))) {
                        keysDown |= 0x10;
                    }
                }
                break;
            case MODE_LOOSE_BALL:
                if (GameCanvas.instance.frameCount >= nextDecisionTime && GameCanvas.instance.ballState[7] == 0
                        && GameCanvas.instance.ballState[13] == GameCanvas.instance.ballState[15]
                        && GameCanvas.instance.ballState[8] == 0) {
                    // A ball resting at BALL_RADIUS sets threshold 0, so steerToGoal keeps
                    // pressing until the unit reaches it exactly.
                    if (GameCanvas.instance.ballPosition[1] == GameCanvas.BALL_RADIUS) {
                        threshold = 0;
                    }
                    // The goal is refreshed only on frames divisible by 7, so the chase lags a
                    // moving ball.
                    if (GameCanvas.instance.frameCount % 7 == 0) {
                        goalX = GameCanvas.instance.ballPosition[0];
                        goalZ = GameCanvas.instance.ballPosition[2];
                    }
                    steerToGoal();
                    if (GameCanvas.instance.ballPosition[1] > 0x64f0 && (GameCanvas.instance.offenseSide != side || GameCanvas.instance.ballPosition[1] < 29688)
                            && (GameCanvas.instance.random.nextInt() & 0xffff) < (9831 / (1 << (2 - GameCanvas.instance.settings[17])))
                            && GameCanvas.approxDistance(position[0] - goalX, position[2] - goalZ) < 0xf00) {
                        keysDown |= 0x10;
                    }
                }
                break;
            case MODE_WALK_BACK:
                // After a make (ballState[8] == 1) the scoring side walks back toward TOP_X. The
                // other side stays put.
                if (GameCanvas.instance.ballState[8] == 1 && GameCanvas.instance.offenseSide == side) {
                    goalX = GameCanvas.TOP_X;
                    goalZ = 0;
                    steerToGoal();
                }
                break;
        }
    }

    private void chooseGoal(int kind, int param) {
        // Every goal defers the periodic re-roll by 45 frames. Goals 6 and 7 change that to 7
        // frames or never.
        nextCheckTime = GameCanvas.instance.frameCount + 45;
        if (kind == 1) {
            goalX = 17180;
            if (position[0] > 60800) {
                // nextInt() % n keeps the sign of the dividend, so goalZ falls strictly between -n
                // and n. Past x 60800 the wider COURT_HALF_WIDTH is used, otherwise 36100.
                goalZ = GameCanvas.instance.random.nextInt() % GameCanvas.COURT_HALF_WIDTH;
            } else {
                goalZ = GameCanvas.instance.random.nextInt() % 36100;
            }
            // The decision comes 3 to 10 frames ahead.
            nextDecisionTime = GameCanvas.instance.frameCount + (((GameCanvas.instance.random.nextInt() & 0x7fffffff) % 8) + 3);
        } else if (kind == 2) {
            nextDecisionTime = GameCanvas.instance.frameCount + (((GameCanvas.instance.random.nextInt() & 0x7fffffff) % 8) + 3);
            keysPressed = 0;
        } else if (kind == 0) {
            // Standing exactly at TOP_X waits 3 to 6 frames, and anywhere else the decision is due
            // at once.
            if (position[0] == GameCanvas.TOP_X) {
                nextDecisionTime = GameCanvas.instance.frameCount + (((GameCanvas.instance.random.nextInt() & 0x7fffffff) % 4) + 3);
            } else {
                nextDecisionTime = 0;
            }
            keysPressed = 0;
        } else if (kind == 6) {
            nextCheckTime = GameCanvas.instance.frameCount + 7;
            if (param == 1) {
                goalX = (GameCanvas.instance.random.nextInt() & 0x7fffffff) % GameCanvas.COURT_LENGTH;
                goalZ = GameCanvas.instance.random.nextInt() % GameCanvas.COURT_HALF_WIDTH;
            } else if (param == 2) {
                goalX = GameCanvas.instance.units[side ^ 1].position[0];
                goalZ = GameCanvas.instance.random.nextInt() % GameCanvas.COURT_HALF_WIDTH;
            } else if (param == 3) {
                goalX = GameCanvas.TOP_X;
                goalZ = 0;
            }
        } else if (kind == 5) {
            if (param != 0) {
                nextDecisionTime = GameCanvas.instance.frameCount + param;
            } else {
                // Without a param the shot delay is 0 to 2 frames.
                nextDecisionTime = GameCanvas.instance.frameCount + (((GameCanvas.instance.random.nextInt() & 0x7fffffff) % 3) + 0);
            }
        } else if (kind == 7) {
            nextCheckTime = 0x7fffffff;
        }
        // goalType is set last, after all timers, so decide() runs the new goal on its next frame.
        goalType = kind;
    }

    private void setModeParams() {
        if (mode == MODE_OFFENSE) {
            // An offense that does not hold possession (ballState[11] is 1 and this side is not
            // offenseSide) starts with the arc goal. Otherwise it waits at the start.
            if (GameCanvas.instance.ballState[11] == 1 && side != GameCanvas.instance.offenseSide) {
                chooseGoal(3, 0);
            } else {
                chooseGoal(0, 0);
            }
            // threshold is the dead zone of steerToGoal, reachRadius the distance within which the
            // opponent counts as blocking, and avoidRadius the detour distance from the opponent.
            reachRadius = 0x4b00;
            avoidRadius = 0x5000;
            threshold = 0x1400;
        } else if (mode == MODE_DEFENSE) {
            nextCheckTime = 0x7fffffff;
            reachRadius = 0x2300;
            avoidRadius = 0xc800;
            threshold = 0x1e00;
        } else {
            nextCheckTime = 0x7fffffff;
            if (lastMode == MODE_OFFENSE) {
                // A loose ball right after offense delays the chase by 7, 3 or 1 frames for
                // settings[17] of 0, 1 or 2.
                nextDecisionTime = GameCanvas.instance.frameCount + (7 / (1 << GameCanvas.instance.settings[17]));
            } else {
                nextDecisionTime = 0;
            }
            reachRadius = 0x3200;
            avoidRadius = 0xc800;
            threshold = 0xf00;
        }
        // Every mode change resets GameCanvas.timeLimits[2] to SHOT_CLOCK.
        GameCanvas.instance.timeLimits[2] = GameCanvas.SHOT_CLOCK;
        lastMode = mode;
    }

    private int steerToGoal() {
        int result = 0;
        int targetX = goalX;
        int targetZ = goalZ;
        long dx = targetX - position[0];
        long dz = targetZ - position[2];
        // Returns 0 when the unit stands on the goal or is within threshold of it, which decide()
        // reads as arrived.
        if (dx == 0 && dz == 0) {
            return 0;
        }
        long ox = GameCanvas.instance.units[side ^ 1].position[0] - position[0];
        long oz = GameCanvas.instance.units[side ^ 1].position[2] - position[2];
        long dist;
        if ((dist = GameCanvas.longSqrt(dx * dx + dz * dz)) < threshold) {
            return 0;
        }
        long cross;
        // steer around the other unit when it lies close to the path
        if (GameCanvas.absLong(cross = ((ox * dz - dx * oz) / dist)) < reachRadius) {
            // cross is the opponent's distance off the path and along is its position along the
            // path. A detour needs the opponent ahead, within reachRadius both ways, and nearer
            // than the goal.
            long along = (ox * dx + dz * oz) / dist;
            long px = dx * along / dist;
            long pz = dz * along / dist;
            if (dx * px >= 0 && dz * pz >= 0
                    && GameCanvas.absLong(along) < reachRadius
                    && GameCanvas.absLong(along) < dist) {
                result = 2;
                // (-dz, dx) is perpendicular to the path, scaled to avoidRadius. The detour point
                // sits that far from the opponent on the same side as the straight path, chosen by
                // the sign of cross.
                int avoidX = (int) (-dz * avoidRadius / dist);
                int avoidZ = (int) (dx * avoidRadius / dist);
                if (cross < 0) {
                    targetX = -avoidX + GameCanvas.instance.units[side ^ 1].position[0];
                    targetZ = -avoidZ + GameCanvas.instance.units[side ^ 1].position[2];
                } else {
                    targetX = avoidX + GameCanvas.instance.units[side ^ 1].position[0];
                    targetZ = avoidZ + GameCanvas.instance.units[side ^ 1].position[2];
                }
            }
        }
        // Each axis presses a key only outside the threshold dead zone, so diagonal pairs come out
        // when both axes are off. The bits are ORed into keys that decide() cleared first.
        if (position[0] > targetX + threshold) {
            keysPressed |= 8;
        }
        if (position[0] < targetX - threshold) {
            keysPressed |= 4;
        }
        if (position[2] > targetZ + threshold) {
            keysPressed |= 2;
        }
        if (position[2] < targetZ - threshold) {
            keysPressed |= 1;
        }
        if (keysPressed != 0) {
            result |= 1;
        }
        return result;
    }

    // keeps this frame's axis input bits as the previous-frame bits (4, 8)
    final void updateFlags() {
        // Runs at the end of update(), so next frame's release and reversal tests see this frame's
        // bits 1 and 2 as bits 4 and 8.
        if ((stateFlags & 1) == 1) {
            stateFlags |= 4;
        } else {
            stateFlags &= ~4;
        }
        if ((stateFlags & 2) == 2) {
            stateFlags |= 8;
            return;
        }
        stateFlags &= ~8;
    }


    /**
     * Frame ids handed to setSpriteAnim: four are used by the shot, five by the close shot and
     * three by the block jump.
     */
    short[] animFrames = new short[5];
    int spriteHandle;
    int shadowHandle;
    int mode;
    int side;
    /**
     * Slots 0..2 are x, height and z. Slots 3 and 4 are filled by projectGround and projectPoint
     * in savePosition.
     */
    int[] position = new int[5];
    int[] renderPosition = new int[3];
    int[] lastPosition = new int[5];
    int[] targetPoint = new int[5];
    /**
     * Per-axis direction with 0x100 as one unit. Slot 1 is cleared but never set.
     */
    int[] inputDir = new int[3];
    int[] heading = new int[3];
    /**
     * 0 means none, 1 and 2 give possession to side 0 or 1, and 3 and 4 are pickups that the
     * loose-ball branch lowers by 2.
     */
    int turnRequest;
    /**
     * Ranges 0..0xd00. It is raised by made shots and steals, lowered by being stolen from, and
     * shifts the shot timing mark.
     */
    int boost;
    int targetIndex;
    int actionIndex;
    int actionType;
    int phase;
    int keysPressed;
    int keysDown;
    int pressedButtons;
    /**
     * Bits: 1/2 input now, 4/8 input last frame, 0x10 shot started, 0x20 steerTo lock, 0x40
     * tryAimAt lock, 0x80..0x400 close-shot direction, 0x800 move gate, 0x1000/0x2000 press
     * timing.
     */
    int stateFlags;
    int accel;
    int maxSpeed;
    int accumX;
    int jumpTimer;
    int accumZ;
    int velX;
    int steerX;
    int airVel;
    int jumpVelocity;
    int velZ;
    int steerZ;
    int savedX;
    int savedZ;
    int guardPoint;
    int waitCounter;
    /**
     * Scratch values shared by several methods. They carry shot pacing across frames in the
     * close-shot phase 1.
     */
    int tempA;
    int tempB;
    /**
     * Holds the approach distance in chooseApproachAction and the steal chance out of 256 in
     * checkContact.
     */
    int distance;
    long deltaX;
    long deltaZ;
    int lastMode = -1;
    int goalType;
    int goalX;
    int goalZ;
    int threshold;
    /**
     * Frame numbers compared with GameCanvas.frameCount. 0x7fffffff means never.
     */
    int nextDecisionTime;
    int nextCheckTime;
    long reachRadius;
    long avoidRadius;

    static final int MODE_OFFENSE = 0;
    static final int MODE_DEFENSE = 1;
    static final int MODE_LOOSE_BALL = 2;
    static final int MODE_WALK_BACK = 3;
    /**
     * PHASE_LANDED is 3, the same value as the third shot phase. PHASE_FACE is 0, the same value
     * as the first.
     */
    static final int PHASE_LANDED = 3;
    static final int PHASE_FACE = 0;
    static final int BALL_SHOT = 2;
    static final int ZONE_BACK = 3;
    /**
     * guardPoint values, naming which tryAimAt point defense is tracking.
     */
    static final int GUARD_NONE = 0;
    static final int GUARD_NEAR = 1;
    static final int GUARD_HALFWAY = 2;
    static final int GUARD_DEEP = 3;
}
