/*
 * Simulates a rider on a track as three Verlet points (front, rear and body) joined by rods of
 * length 20 in FixedMath fixed point; after a crash it switches to a fourteen-point ragdoll with a
 * loose frame, and it can draw either form from sprite frames. Each applyInput call turns the
 * input bits into tilt, spin, torque and drag, then calls integrate; satisfyConstraints and
 * collide pull the rods back to length and resolve contact with track segments, taking points in
 * packPoints' index order. Velocity exists only as position minus previous position, so any write
 * to a prev field changes motion. Contacts reset frameCount, which is how applyInput and draw tell
 * ground from air, and the 71st ragdoll step calls restart. draw is not only output: it writes the
 * limb points initRagdoll starts from, plus speed, topSpeed, poseIndex and, when braking slowly,
 * the prev points.
 */
package downhill;

import java.io.IOException;
import java.util.Random;

import engine.FixedMath;
import engine.SoundPlayer;
import engine.SpriteRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rider
{
    /**
     * Added to every simulated y once per integrate call: 196200 / 1000000 = 0.1962 units per
     * step, pulling toward larger y.
     */
    private static final long gravity = FixedMath.ratio(196200L, 1000000L);
    /**
     * Rest length of the front–body, rear–body and front–rear rods and of the loose hand–pedal rod
     * in ragdoll mode; restart also places the wheels half of it (10) either side of the body.
     */
    private static final long rodLength = FixedMath.toFixed(20L);
    /**
     * Rest length squared for every rod of length 20: 20 × 20 = 400.
     */
    private static final long rodLengthSq = FixedMath.mul(rodLength, rodLength);
    /**
     * Tilt change per step: the air branch moves tilt by a full step toward tiltHigh or by a
     * quarter step toward tiltLow, and the ground branch moves it by half a step.
     */
    private static final long accelStep = FixedMath.toFixed(1L);
    /**
     * tilt stays between tiltLow and tiltHigh (9..16); draw maps that range onto leg, shin, torso
     * and pole frame offsets, and restart reuses tiltHigh as the body's height of 16 above the
     * track.
     */
    private static final long tiltHigh = FixedMath.toFixed(16L);
    private static final long tiltLow = FixedMath.toFixed(9L);
    /**
     * The shift applies to the sum, giving (9 + 16) >> 1 = 12.5; grounded input with neither tilt
     * bit halves tilt's distance to this value each call.
     */
    private static final long tiltNeutral = tiltLow + tiltHigh >> 1;
    /**
     * Grounded torque is clamped to -6..6; collide also hands these bounds to restart as the fall
     * torque of a crash on a flagged segment.
     */
    private static final long minTorque = FixedMath.toFixed(-6L);
    private static final long maxTorque = FixedMath.toFixed(6L);

    /**
     * Ragdoll-only points, moved by integrate, satisfyConstraints and collideRagdoll; while
     * riding, draw writes tip, wrist, ankle and ski, and initRagdoll starts the ragdoll from those
     * values.
     */
    private long seatX, seatY;
    private long footX, footY;

    private long handX, handY;
    private long pedalX, pedalY;

    private long wristX, wristY;
    private long elbowX, elbowY;

    private long tipX, tipY;
    private long ankleX, ankleY;

    private long kneeX, kneeY;

    private long skiX, skiY;
    private long skiTipX, skiTipY;

    /**
     * Ragdoll rod lengths: armLength + forearmLength (10) ties tip to seat and foot, thighLength
     * (6) tip to body, shinLength (7) wrist and elbow to body, poleLength (14) ski to ankle and
     * ski tip to knee.
     */
    private long armLength = FixedMath.toFixed(6L);
    private long forearmLength = FixedMath.toFixed(4L);
    private long thighLength = FixedMath.toFixed(6L);
    private long shinLength = FixedMath.toFixed(7L);
    private long poleLength = FixedMath.toFixed(14L);

    /**
     * The three riding points; each prev pair holds the position from the step before, and Verlet
     * takes the difference as velocity, so writing a prev value changes speed without moving the
     * point.
     */
    private long frontX;
    private long frontY;
    private long rearX;
    private long rearY;
    private long bodyX;
    private long bodyY;
    private long prevFrontX;
    private long prevFrontY;
    private long prevRearX;
    private long prevRearY;
    private long prevBodyX;
    private long prevBodyY;
    /**
     * packPoints refills and returns these same arrays on every call (3 entries while riding, 14
     * in ragdoll mode), so a caller that keeps one sees it change on the next call.
     */
    private int[] screenPoints;
    private int[] fullScreenPoints;
    private TrackScreen terrain;
    /**
     * Multiplies each step's velocity in integrate; applyInput resets it to 0.994 on every call
     * before the input bits may change it.
     */
    private long friction;
    /**
     * Pose parameter kept between tiltLow and tiltHigh; it only affects drawing, through draw's
     * frame offsets, and is set to tiltNeutral on restart and while braking.
     */
    private long tilt;
    /**
     * Written by draw from the last step's motion; applyInput compares it with 20 to decide
     * braking, so it reflects the last drawn frame.
     */
    public long speed;
    /**
     * Angle per step by which integrate turns the wheel pair about its midpoint; applyInput
     * changes it by tiltDelta (0.002) per call while airborne and halves it otherwise.
     */
    private long tiltVelocity;
    private static final long tiltDelta = FixedMath.ratio(2L, 1000L);
    /**
     * collide sets this to unsetFrame (-5) on any riding contact and applyInput adds one per call,
     * so it turns positive on the sixth call with no contact in between; applyInput and draw treat
     * a positive value as airborne.
     */
    private int frameCount;
    private long prevTipX, prevTipY;
    private long prevHandX, prevHandY, prevPedalX, prevPedalY,
               prevWristX, prevWristY, prevElbowX, prevElbowY,
               prevSeatX, prevSeatY, prevAnkleX, prevAnkleY,
               prevKneeX, prevKneeY, prevFootX, prevFootY,
               prevSkiX, prevSkiY, prevSkiTipX, prevSkiTipY;
    /**
     * Set by the first body contact while riding; after that, any wheel contact turns on ragdoll
     * mode. restart clears it.
     */
    private boolean crashed;
    /**
     * Counts applyInput calls in ragdoll mode; the 71st call triggers restart.
     */
    public int crashFrames;
    /**
     * Integer world x of the crash, where restart puts the rider back.
     */
    private int crashX;
    public boolean ragdoll;
    /**
     * Grounded torque in -6..6, moved by steer on each call; draw adds it to the vertical offset
     * of everything drawn, and collide's flagged-segment crash test depends on its sign.
     */
    public long torque;
    /**
     * Keeps the last direction pressed (bit 1 or 2) until restart clears it, so torque keeps
     * moving toward that side's limit on every grounded call.
     */
    public long steer;
    /**
     * The last skiFrames index draw used; under fast spin the next pose is taken from it plus or
     * minus two.
     */
    private int poseIndex;
    /**
     * Torque handed to restart when the ragdoll times out: the riding torque at the first body
     * contact, or ±6 for a flagged crash.
     */
    public long fallTorque;
    /**
     * Set by applyInput when bit 8 is held below speed 20; draw then shakes the pose through
     * wobble and holds a minimal forward motion.
     */
    private boolean braking;
    /**
     * Cycles through -3..3 while braking and steps back toward 0 by one per frame otherwise; added
     * to the pose frame and the pole angle.
     */
    private int wobble;
    public int resetCount;
    public boolean frozen;
    public int turnDir;
    private int[] armFrames;
    private int[] legFrames;
    private int[] legBackFrames;
    private int[] bodyFrames;
    private int[] skiFrames;
    /**
     * Written to frameCount on contact; applyInput tests for equality with it to spot the first
     * call after a contact.
     */
    private int unsetFrame;
    /**
     * Highest speed reached in draw while riding with turnDir 0.
     */
    public long topSpeed;
    /**
     * Integer x, from the same weighted average as bodyScreenX, recorded on the first applyInput
     * call after a contact.
     */
    private int jumpStartX;
    public int jumpLength;
    public int maxJumpLength;
    private Image sprite;

    /**
     * Places front at (80,100), rear at (100,100) and body at (90,80), with each prev x one unit
     * behind, so the first integrate moves all three points by +1 in x.
     */
    public Rider(TrackScreen terrain, int[] legFrames, int[] legBackFrames, int[] bodyFrames, int[] skiFrames, int[] armFrames)
    {
        crashed = false;
        crashFrames = 0;
        crashX = 0;
        ragdoll = false;
        torque = 0;
        steer = 0;
        poseIndex = 0;
        fallTorque = 0;
        braking = false;
        wobble = 0;
        resetCount = 0;
        frozen = false;
        turnDir = 0;
        unsetFrame = -5;
        topSpeed = 0L;
        jumpStartX = 0;
        jumpLength = 0;
        maxJumpLength = 0;
        frontX = FixedMath.toFixed(80L);
        prevFrontX = frontX - FixedMath.ONE;
        frontY = FixedMath.toFixed(100L);
        prevFrontY = frontY;
        rearX = FixedMath.toFixed(100L);
        prevRearX = rearX - FixedMath.ONE;
        rearY = FixedMath.toFixed(100L);
        prevRearY = rearY;
        bodyX = FixedMath.toFixed(90L);
        prevBodyX = bodyX - FixedMath.ONE;
        bodyY = FixedMath.toFixed(80L);
        prevBodyY = bodyY;
        // Lasts only until the first applyInput, which sets 0.994.
        friction = FixedMath.ratio(9950L, 10000L);
        tilt = tiltHigh;
        speed = 0L;
        tiltVelocity = 0L;
        this.legFrames = legFrames;
        this.legBackFrames = legBackFrames;
        this.bodyFrames = bodyFrames;
        this.skiFrames = skiFrames;
        this.armFrames = armFrames;
        // Sized for the 3 riding points and the 14 ragdoll points.
        screenPoints = new int[3];
        fullScreenPoints = new int[14];
        this.terrain = terrain;
        // If the sprite sheet cannot be read, the exception is swallowed and sprite stays null.
        try
        {
            sprite = Image.createImage("/fahrer.png");
        }
        catch(IOException e)
        {
            return;
        }
    }

    /**
     * Packs each point as integer x in the upper 16 bits and integer y in the lower 16, e.g. (90,
     * 80) becomes 90 << 16 | 80 = 5898320. Each index matches the point number that collide and
     * collideRagdoll take, so a caller can pass the index straight back.
     */
    public final int[] packPoints()
    {
        if(!ragdoll)
        {
            screenPoints[0] = FixedMath.toInt(frontX) << 16 | FixedMath.toInt(frontY);
            screenPoints[1] = FixedMath.toInt(rearX) << 16 | FixedMath.toInt(rearY);
            screenPoints[2] = FixedMath.toInt(bodyX) << 16 | FixedMath.toInt(bodyY);
            return screenPoints;
        } else
        {
            fullScreenPoints[0] = FixedMath.toInt(frontX) << 16 | FixedMath.toInt(frontY);
            fullScreenPoints[1] = FixedMath.toInt(rearX) << 16 | FixedMath.toInt(rearY);
            fullScreenPoints[2] = FixedMath.toInt(handX) << 16 | FixedMath.toInt(handY);
            fullScreenPoints[3] = FixedMath.toInt(pedalX) << 16 | FixedMath.toInt(pedalY);
            fullScreenPoints[4] = FixedMath.toInt(bodyX) << 16 | FixedMath.toInt(bodyY);
            fullScreenPoints[5] = FixedMath.toInt(wristX) << 16 | FixedMath.toInt(wristY);
            fullScreenPoints[6] = FixedMath.toInt(elbowX) << 16 | FixedMath.toInt(elbowY);
            fullScreenPoints[7] = FixedMath.toInt(tipX) << 16 | FixedMath.toInt(tipY);
            fullScreenPoints[8] = FixedMath.toInt(seatX) << 16 | FixedMath.toInt(seatY);
            fullScreenPoints[9] = FixedMath.toInt(footX) << 16 | FixedMath.toInt(footY);
            fullScreenPoints[10] = FixedMath.toInt(ankleX) << 16 | FixedMath.toInt(ankleY);
            fullScreenPoints[11] = FixedMath.toInt(skiX) << 16 | FixedMath.toInt(skiY);
            fullScreenPoints[12] = FixedMath.toInt(kneeX) << 16 | FixedMath.toInt(kneeY);
            fullScreenPoints[13] = FixedMath.toInt(skiTipX) << 16 | FixedMath.toInt(skiTipY);
            return fullScreenPoints;
        }
    }

    /**
     * Camera x: the body weighted 1/2 and each wheel 1/4, e.g. front 80, rear 100 and body 90 give
     * ((80 + 100) / 2 + 90) / 2 = 90; in ragdoll mode it follows the tip point instead.
     */
    public final int bodyScreenX()
    {
        if(!ragdoll)
            return FixedMath.toInt((frontX + rearX >> 1) + bodyX >> 1);
        else
            return FixedMath.toInt(tipX);
    }

    /**
     * Same weighting as bodyScreenX, applied to y.
     */
    public final int bodyScreenY()
    {
        if(!ragdoll)
            return FixedMath.toInt((frontY + rearY >> 1) + bodyY >> 1);
        else
            return FixedMath.toInt(tipY);
    }

    /**
     * One input step followed by one integrate call. Bits of input: 1 and 2 set steer to -1 and
     * +1; 4 and 8 act on tiltVelocity in the air and on tilt and friction on the ground; bit 8 also
     * brakes below speed 20.
     */
    public final void applyInput(int input)
    {
        // The mean x of the three points: jumpLength below is the x distance covered since the last
        // contact and maxJumpLength is its largest value.
        int x = FixedMath.toInt((frontX + rearX >> 1) + bodyX >> 1);
        // First call after a contact: record the start x instead of measuring, since collide has
        // just set frameCount to unsetFrame.
        if(frameCount == unsetFrame)
        {
            jumpStartX = x;
            jumpLength = 0;
        } else
        if(!ragdoll)
        {
            jumpLength = x - jumpStartX;
            if(jumpLength > maxJumpLength)
                maxJumpLength = jumpLength;
        }
        // Incremented after the check: a contact sets -5, this call makes it -4, and the air
        // branch below needs a value above 0, reached on the sixth call without contact (-4, -3,
        // -2, -1, 0, 1).
        frameCount++;
        {
            // Default drag on every call; the ground branch may replace it with 0.98 (bit 4) or
            // 0.998 (bit 8), and when both bits are set the later bit 8 value wins.
            friction = FixedMath.ratio(994L, 1000L);
            if(!ragdoll)
            {
                if(frameCount > 0)
                {
                    // Airborne: strong spin (|tiltVelocity| above 4 × 0.002 = 0.008) moves tilt a
                    // full step toward tiltHigh; otherwise tilt sinks a quarter step per call
                    // toward tiltLow.
                    long absVel = tiltVelocity;
                    if(tiltVelocity < 0L)
                        absVel = -tiltVelocity;
                    if(absVel > tiltDelta * 4L)
                    {
                        if(tilt < tiltHigh)
                            tilt += accelStep;
                        else
                        if(tilt > tiltHigh)
                            tilt -= accelStep;
                    } else
                    if(tilt > tiltLow)
                        tilt -= accelStep >> 2;
                    // Pressing against the current spin stops it at once, and pressing with it
                    // adds 0.002 per call, so five calls of bit 4 from rest reach 0.01, past the
                    // 0.008 threshold above; with both bits set, bit 8 zeroes what bit 4 added.
                    if((input & 4) != 0)
                        if(tiltVelocity < 0L)
                            tiltVelocity = 0L;
                        else
                            tiltVelocity = tiltVelocity + tiltDelta;
                    if((input & 8) != 0)
                        if(tiltVelocity > 0L)
                            tiltVelocity = 0L;
                        else
                            tiltVelocity = tiltVelocity - tiltDelta;
                    // With neither tilt bit the spin halves each call, e.g. 0.01 → 0.005 → 0.0025.
                    if((input & 0xc) == 0)
                        tiltVelocity >>= 1;
                    if((input & 1) != 0)
                        steer = -FixedMath.ONE;
                    if((input & 2) != 0)
                        steer = FixedMath.ONE;
                } else
                {
                    // Ground: bit 4 raises tilt by half a step and uses heavier drag (0.98); bit 8
                    // lowers it with lighter drag (0.998).
                    if((input & 4) != 0)
                    {
                        if(tilt < tiltHigh)
                            tilt += accelStep >> 1;
                        friction = FixedMath.ratio(980L, 1000L);
                    }
                    if((input & 8) != 0)
                    {
                        if(tilt > tiltLow)
                            tilt -= accelStep >> 1;
                        friction = FixedMath.ratio(998L, 1000L);
                    }
                    tiltVelocity >>= 1;
                    if((input & 1) != 0)
                        steer = -FixedMath.ONE;
                    if((input & 2) != 0)
                        steer = FixedMath.ONE;
                    // While frozen, torque returns toward 0 by one unit per call instead of
                    // following steer, and tilt keeps sinking toward tiltLow.
                    if(frozen)
                    {
                        if(torque > 0L)
                            torque = torque - FixedMath.ONE;
                        else
                        if(torque < 0L)
                            torque = torque + FixedMath.ONE;
                        if(tilt > tiltLow)
                            tilt -= accelStep >> 1;
                    } else
                    {
                        // Halfway to neutral each call, e.g. from 16 one call gives (12.5 + 16) /
                        // 2 = 14.25.
                        if((input & 0xc) == 0)
                            tilt = tiltNeutral + tilt >> 1;
                        // steer adds ±1 per call, so from 0 it takes six calls to reach a limit of
                        // ±6.
                        torque = torque + steer;
                        if(torque < minTorque)
                            torque = minTorque;
                        else
                        if(torque > maxTorque)
                            torque = maxTorque;
                    }
                }
            } else
            {
                // Ragdoll: torque relaxes toward 0 by one unit per call.
                if(torque > 0L)
                    torque = torque - FixedMath.ONE;
                else
                if(torque < 0L)
                    torque = torque + FixedMath.ONE;
                // After 70 ragdoll calls, the 71st restarts at the crash x with fallTorque as the
                // starting torque.
                crashFrames++;
                if(crashFrames > 70)
                    restart(crashX, fallTorque);
            }
        }
        // This test runs in every mode, after the branches above, so braking overrides whatever
        // they did to tilt; speed is the value draw computed last.
        if(speed < FixedMath.toFixed(20L) && (input & 8) != 0)
        {
            braking = true;
            tilt = tiltNeutral;
        } else
        {
            braking = false;
        }
        // Moves the points once per input step; constraints and collisions are not run here.
        integrate();
    }

    /**
     * Builds the ragdoll when satisfyConstraints runs in ragdoll mode with seatX at 0, the field's
     * initial value and the value restart sets. Verlet velocity is position minus prev, so the
     * random prev offsets act as kicks: nextInt() >> 12 spans [-2^19, 2^19) raw units and >> 16
     * spans [-2^15, 2^15).
     */
    public final void initRagdoll()
    {
        resetCount++;
        Random random = new Random();
        // The loose frame starts where the wheels are, with their velocity plus a random kick.
        handX = frontX;
        handY = frontY;
        prevHandX = prevFrontX + (random.nextInt() >> 12);
        prevHandY = prevFrontY + (random.nextInt() >> 12);
        pedalX = rearX;
        pedalY = rearY;
        prevPedalX = prevRearX + (random.nextInt() >> 12);
        prevPedalY = prevRearY + (random.nextInt() >> 12);
        // Seat and foot start together at the wheel midpoint; only the foot's smaller kick and the
        // minimum-distance rule in satisfyConstraints separate them.
        seatX = rearX + frontX >> 1;
        seatY = rearY + frontY >> 1;
        prevSeatX = prevRearX + prevFrontX >> 1;
        prevSeatY = prevRearY + prevFrontY >> 1;
        footX = seatX;
        footY = seatY;
        prevFootX = prevSeatX + (random.nextInt() >> 16);
        prevFootY = prevSeatY + (random.nextInt() >> 16);
        // The seat's last move, reversed (prev minus current): adding it to a point's current
        // position gives a prev that carries the seat's velocity.
        long dx = prevSeatX - seatX;
        long dy = prevSeatY - seatY;
        // Tip, wrist, ankle and ski stay where draw last put them and take on the seat's velocity.
        prevTipX = tipX + dx;
        prevTipY = tipY + dy;
        prevWristX = wristX + dx;
        prevWristY = wristY + dy;
        // Elbow, knee and ski tip start on top of wrist, ankle and ski and differ from them only
        // by their random prev values.
        elbowX = wristX;
        elbowY = wristY;
        prevElbowX = prevWristX + (random.nextInt() >> 16);
        prevElbowY = prevWristY + (random.nextInt() >> 16);
        prevAnkleX = ankleX + dx;
        prevAnkleY = ankleY + dy;
        kneeX = ankleX;
        kneeY = ankleY;
        prevKneeX = prevAnkleX + (random.nextInt() >> 12);
        prevKneeY = prevAnkleY + (random.nextInt() >> 12);
        prevSkiX = skiX + dx;
        prevSkiY = skiY + dy;
        skiTipX = skiX;
        skiTipY = skiY;
        prevSkiTipX = prevSkiX + (random.nextInt() >> 12);
        prevSkiTipY = prevSkiY + (random.nextInt() >> 12);
        // A short vibration marks the crash when vibration is enabled.
        if(DownhillMain.vibrationEnabled)
            SoundPlayer.vibrate(100);
    }

    // Relaxes the distance constraints between the simulated points.
    public final void satisfyConstraints()
    {
        // Riding: two rods of length 20 tie front and rear to body. Each rod uses the
        // square-root-free factor L²/(d² + L²) − 32768, where 32768 is half the fixed-point unit:
        // at d = L it is 0; at d = 40 it is 400/2000 − 0.5 = −0.3, so each end moves 12 inward,
        // leaving 16; at d = 10 it is 0.8 − 0.5 = 0.3, so each end moves 3 outward, giving 16.
        if(!ragdoll)
        {
            long dx = frontX - bodyX;
            long dy = frontY - bodyY;
            long distSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + rodLengthSq;
            long factor = FixedMath.div(rodLengthSq, distSq) - 32768L;
            long offX = FixedMath.mul(factor, dx);
            long offY = FixedMath.mul(factor, dy);
            frontX += offX;
            frontY += offY;
            bodyX -= offX;
            bodyY -= offY;
            // The body has already moved for the front rod, so the rear rod works from the
            // corrected body; one pass only approximates both lengths, and repeated calls, as in
            // restart, bring them closer.
            dx = rearX - bodyX;
            dy = rearY - bodyY;
            distSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + rodLengthSq;
            factor = FixedMath.div(rodLengthSq, distSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            bodyX -= offX;
            bodyY -= offY;
            rearX += offX;
            rearY += offY;
        } else
        {
            // seatX at 0 marks a ragdoll not yet built; initRagdoll moves the seat to the wheel
            // midpoint.
            if(seatX == 0L)
                initRagdoll();
            // Ragdoll rods, each relaxed once in this order with the same factor formula: tip–seat
            // and tip–foot at 10, tip–body at 6, wrist–body and elbow–body at 7, hand–pedal at 20,
            // ski–ankle and ski tip–knee at 14. A later rod can undo part of an earlier one within
            // one call.
            long dx = tipX - seatX;
            long dy = tipY - seatY;
            long legSq = FixedMath.mul(armLength + forearmLength, armLength + forearmLength);
            long factor = FixedMath.div(legSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + legSq) - 32768L;
            long offX = FixedMath.mul(factor, dx);
            long offY = FixedMath.mul(factor, dy);
            tipX += offX;
            tipY += offY;
            seatX -= offX;
            seatY -= offY;
            dx = tipX - footX;
            dy = tipY - footY;
            factor = FixedMath.div(legSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + legSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            tipX += offX;
            tipY += offY;
            footX -= offX;
            footY -= offY;
            dx = tipX - bodyX;
            dy = tipY - bodyY;
            long thighSq = FixedMath.mul(thighLength, thighLength);
            factor = FixedMath.div(thighSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + thighSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            tipX += offX;
            tipY += offY;
            bodyX -= offX;
            bodyY -= offY;
            dx = wristX - bodyX;
            dy = wristY - bodyY;
            long shinSq = FixedMath.mul(shinLength, shinLength);
            factor = FixedMath.div(shinSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + shinSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            wristX += offX;
            wristY += offY;
            bodyX -= offX;
            bodyY -= offY;
            dx = elbowX - bodyX;
            dy = elbowY - bodyY;
            factor = FixedMath.div(shinSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + shinSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            elbowX += offX;
            elbowY += offY;
            bodyX -= offX;
            bodyY -= offY;
            dx = handX - pedalX;
            dy = handY - pedalY;
            long distSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + rodLengthSq;
            factor = FixedMath.div(rodLengthSq, distSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            handX += offX;
            handY += offY;
            pedalX -= offX;
            pedalY -= offY;
            long poleSq = FixedMath.mul(poleLength, poleLength);
            dx = skiX - ankleX;
            dy = skiY - ankleY;
            factor = FixedMath.div(poleSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + poleSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            skiX += offX;
            skiY += offY;
            ankleX -= offX;
            ankleY -= offY;
            dx = skiTipX - kneeX;
            dy = skiTipY - kneeY;
            factor = FixedMath.div(poleSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + poleSq) - 32768L;
            offX = FixedMath.mul(factor, dx);
            offY = FixedMath.mul(factor, dy);
            skiTipX += offX;
            skiTipY += offY;
            kneeX -= offX;
            kneeY -= offY;
            // keep seat and foot at least a minimum distance away from the body
            dx = seatX - bodyX;
            dy = seatY - bodyY;
            long minDist = FixedMath.toFixed(9L);
            long minDistSq = FixedMath.mul(minDist, minDist);
            // One-sided: applied only when closer than 9 (squared 81), where the factor is
            // positive and pushes the pair apart; e.g. at distance 6 the ratio is 81/117 ≈ 0.69,
            // the factor ≈ 0.19, and each point moves about 1.15 away.
            if(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) < minDistSq)
            {
                factor = FixedMath.div(minDistSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + minDistSq) - 32768L;
                offX = FixedMath.mul(factor, dx);
                offY = FixedMath.mul(factor, dy);
                seatX += offX;
                seatY += offY;
                bodyX -= offX;
                bodyY -= offY;
            }
            dx = footX - bodyX;
            dy = footY - bodyY;
            if(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) < minDistSq)
            {
                factor = FixedMath.div(minDistSq, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + minDistSq) - 32768L;
                offX = FixedMath.mul(factor, dx);
                offY = FixedMath.mul(factor, dy);
                footX += offX;
                footY += offY;
                bodyX -= offX;
                bodyY -= offY;
            }
        }
        // Front–rear rod of 20 in both modes; in ragdoll mode it is the wheels' only link, because
        // the body is then tied to tip, wrist and elbow instead.
        long wheelDx = frontX - rearX;
        long wheelDy = frontY - rearY;
        long wheelDistSq = FixedMath.mul(wheelDx, wheelDx) + FixedMath.mul(wheelDy, wheelDy) + rodLengthSq;
        long wheelFactor = FixedMath.div(rodLengthSq, wheelDistSq) - 32768L;
        long wheelOffX = FixedMath.mul(wheelFactor, wheelDx);
        long wheelOffY = FixedMath.mul(wheelFactor, wheelDy);
        frontX += wheelOffX;
        frontY += wheelOffY;
        rearX -= wheelOffX;
        rearY -= wheelOffY;
        // mirror the body point back if it ended up on the wrong side of the wheel axis
        if(FixedMath.mul(bodyX - frontX, rearY - frontY) - FixedMath.mul(bodyY - frontY, rearX - frontX) < 0L && !ragdoll)
        {
            // The test is the cross product (body − front) × (rear − front); when it is negative
            // the body is reflected through the wheel midpoint, e.g. with mid (90,100) a body at
            // (90,110) moves to (90,90), which puts it on the other side of the axis at the same
            // distance.
            long midX = rearX + frontX >> 1;
            long midY = rearY + frontY >> 1;
            bodyX = midX + (midX - bodyX);
            bodyY = midY + (midY - bodyY);
        }
    }

    // Verlet integration step, rotating the bike by the current tilt velocity first.
    public final void integrate()
    {
        // Riding with spin: front and rear turn about their midpoint by −tiltVelocity. Their prev
        // values do not turn, so the Verlet step below counts the turn as motion; the body stays
        // put and the rods pull it along later.
        if(!ragdoll && tiltVelocity != 0L)
        {
            long sin = FixedMath.sin(-tiltVelocity);
            long cos = FixedMath.cos(-tiltVelocity);
            long centerX = rearX + frontX >> 1;
            long centerY = rearY + frontY >> 1;
            long dx = frontX - centerX;
            long dy = frontY - centerY;
            frontX = FixedMath.mul(dx, cos) - FixedMath.mul(dy, sin) + centerX;
            frontY = FixedMath.mul(dx, sin) + FixedMath.mul(dy, cos) + centerY;
            dx = rearX - centerX;
            dy = rearY - centerY;
            rearX = FixedMath.mul(dx, cos) - FixedMath.mul(dy, sin) + centerX;
            rearY = FixedMath.mul(dx, sin) + FixedMath.mul(dy, cos) + centerY;
        } else
        if(ragdoll)
        {
            // Ragdoll points: next = x + (x − prev) × friction, plus gravity on y; e.g. y 100,
            // prev 99 and friction 0.994 give 100 + 0.994 + 0.1962 = 101.1902.
            long next = handX + FixedMath.mul(handX - prevHandX, friction);
            prevHandX = handX;
            handX = next;
            next = handY + FixedMath.mul(handY - prevHandY, friction) + gravity;
            prevHandY = handY;
            handY = next;
            next = pedalX + FixedMath.mul(pedalX - prevPedalX, friction);
            prevPedalX = pedalX;
            pedalX = next;
            next = pedalY + FixedMath.mul(pedalY - prevPedalY, friction) + gravity;
            prevPedalY = pedalY;
            pedalY = next;
            next = seatX + FixedMath.mul(seatX - prevSeatX, friction);
            prevSeatX = seatX;
            seatX = next;
            next = seatY + FixedMath.mul(seatY - prevSeatY, friction) + gravity;
            prevSeatY = seatY;
            seatY = next;
            next = footX + FixedMath.mul(footX - prevFootX, friction);
            prevFootX = footX;
            footX = next;
            next = footY + FixedMath.mul(footY - prevFootY, friction) + gravity;
            prevFootY = footY;
            footY = next;
            next = wristX + FixedMath.mul(wristX - prevWristX, friction);
            prevWristX = wristX;
            wristX = next;
            next = wristY + FixedMath.mul(wristY - prevWristY, friction) + gravity;
            prevWristY = wristY;
            wristY = next;
            next = elbowX + FixedMath.mul(elbowX - prevElbowX, friction);
            prevElbowX = elbowX;
            elbowX = next;
            next = elbowY + FixedMath.mul(elbowY - prevElbowY, friction) + gravity;
            prevElbowY = elbowY;
            elbowY = next;
            next = tipX + FixedMath.mul(tipX - prevTipX, friction);
            prevTipX = tipX;
            tipX = next;
            next = tipY + FixedMath.mul(tipY - prevTipY, friction) + gravity;
            prevTipY = tipY;
            tipY = next;
            next = ankleX + FixedMath.mul(ankleX - prevAnkleX, friction);
            prevAnkleX = ankleX;
            ankleX = next;
            next = ankleY + FixedMath.mul(ankleY - prevAnkleY, friction) + gravity;
            prevAnkleY = ankleY;
            ankleY = next;
            next = kneeX + FixedMath.mul(kneeX - prevKneeX, friction);
            prevKneeX = kneeX;
            kneeX = next;
            next = kneeY + FixedMath.mul(kneeY - prevKneeY, friction) + gravity;
            prevKneeY = kneeY;
            kneeY = next;
            next = skiX + FixedMath.mul(skiX - prevSkiX, friction);
            prevSkiX = skiX;
            skiX = next;
            next = skiY + FixedMath.mul(skiY - prevSkiY, friction) + gravity;
            prevSkiY = skiY;
            skiY = next;
            next = skiTipX + FixedMath.mul(skiTipX - prevSkiTipX, friction);
            prevSkiTipX = skiTipX;
            skiTipX = next;
            next = skiTipY + FixedMath.mul(skiTipY - prevSkiTipY, friction) + gravity;
            prevSkiTipY = skiTipY;
            skiTipY = next;
        }
        // The three riding points move in both modes; in ragdoll mode front and rear form the
        // loose wheel pair, and the body stays tied to tip, wrist and elbow.
        long next = frontX + FixedMath.mul(frontX - prevFrontX, friction);
        prevFrontX = frontX;
        frontX = next;
        next = frontY + FixedMath.mul(frontY - prevFrontY, friction) + gravity;
        prevFrontY = frontY;
        frontY = next;
        next = rearX + FixedMath.mul(rearX - prevRearX, friction);
        prevRearX = rearX;
        rearX = next;
        next = rearY + FixedMath.mul(rearY - prevRearY, friction) + gravity;
        prevRearY = rearY;
        rearY = next;
        next = bodyX + FixedMath.mul(bodyX - prevBodyX, friction);
        prevBodyX = bodyX;
        bodyX = next;
        next = bodyY + FixedMath.mul(bodyY - prevBodyY, friction) + gravity;
        prevBodyY = bodyY;
        bodyY = next;
    }

    /**
     * Ragdoll contact of the given point number (packPoints order) with the segment
     * (x1,y1)–(x2,y2) in integer world units. It returns false for an unknown point or when there
     * is no contact; otherwise it moves the point and returns true.
     */
    private boolean collideRagdoll(int point, int x1, int y1, int x2, int y2, int flags)
    {
        long ax = FixedMath.toFixed(x1);
        long ay = FixedMath.toFixed(y1);
        long bx = FixedMath.toFixed(x2);
        long by = FixedMath.toFixed(y2);
        long normalX = by - ay;
        long normalY = ax - bx;
        long px;
        long py;
        long oldX;
        long oldY;
        switch(point)
        {
        case 0:
            px = frontX;
            py = frontY;
            oldX = prevFrontX;
            oldY = prevFrontY;
            break;
        case 1:
            px = rearX;
            py = rearY;
            oldX = prevRearX;
            oldY = prevRearY;
            break;
        case 2:
            px = handX;
            py = handY;
            oldX = prevHandX;
            oldY = prevHandY;
            break;
        case 3:
            px = pedalX;
            py = pedalY;
            oldX = prevPedalX;
            oldY = prevPedalY;
            break;
        case 4:
            px = bodyX;
            py = bodyY;
            oldX = prevBodyX;
            oldY = prevBodyY;
            break;
        case 5:
            px = wristX;
            py = wristY;
            oldX = prevWristX;
            oldY = prevWristY;
            break;
        case 6:
            px = elbowX;
            py = elbowY;
            oldX = prevElbowX;
            oldY = prevElbowY;
            break;
        case 7:
            px = tipX;
            py = tipY;
            oldX = prevTipX;
            oldY = prevTipY;
            break;
        case 8:
            px = seatX;
            py = seatY;
            oldX = prevSeatX;
            oldY = prevSeatY;
            break;
        case 9:
            px = footX;
            py = footY;
            oldX = prevFootX;
            oldY = prevFootY;
            break;
        case 10:
            px = ankleX;
            py = ankleY;
            oldX = prevAnkleX;
            oldY = prevAnkleY;
            break;
        case 11:
            px = skiX;
            py = skiY;
            oldX = prevSkiX;
            oldY = prevSkiY;
            break;
        case 12:
            px = kneeX;
            py = kneeY;
            oldX = prevKneeX;
            oldY = prevKneeY;
            break;
        case 13:
            px = skiTipX;
            py = skiTipY;
            oldX = prevSkiTipX;
            oldY = prevSkiTipY;
            break;
        default:
            return false;
        }
        // The normal is (dy, −dx), so for a left-to-right segment n · (a − p) ≥ 0 holds when the
        // point is on the line or on its larger-y side, the way gravity pulls; that counts as
        // contact.
        if(FixedMath.mul(normalX, ax - px) + FixedMath.mul(normalY, ay - py) < 0L)
            return false;
        long segX = bx - ax;
        long segY = by - ay;
        // hit is a plus the projection of p − a onto the segment direction; move runs from the
        // previous position to it.
        long[] proj = FixedMath.project(px - ax, py - ay, segX, segY);
        long hitX = ax + proj[0];
        long hitY = ay + proj[1];
        long moveX = hitX - oldX;
        long moveY = hitY - oldY;
        long[] dir = FixedMath.normalize(segX, segY);
        long len = FixedMath.length(moveX, moveY);
        if(len != 0L)
        {
            // keep only the part of the motion that runs along the segment
            long keep = FixedMath.abs(FixedMath.dot(dir[0], dir[1], FixedMath.div(moveX, len), FixedMath.div(moveY, len)));
            // keep is |cos| of the angle between motion and segment, so motion more than 60° off
            // the segment is dropped and the point stays at its old position; at 30°, keep ≈ 0.87
            // and the move shrinks to that fraction.
            if(keep < 32768L)
                keep = 0L;
            moveX = FixedMath.mul(moveX, keep);
            moveY = FixedMath.mul(moveY, keep);
        }
        long newX = oldX + moveX;
        long newY = oldY + moveY;
        long newPrevX;
        long newPrevY;
        // Only for motion toward larger y: prev is placed twice the move's normal part away from
        // the old position, so the Verlet velocity (new − prev) is the kept move with its normal
        // part reversed, a bounce; otherwise prev stays at the old position.
        if(moveY >= 0L)
        {
            long[] bounce = FixedMath.project(moveX, moveY, -segY, segX);
            newPrevX = oldX + bounce[0] * 2L;
            newPrevY = oldY + bounce[1] * 2L;
        } else
        {
            newPrevX = oldX;
            newPrevY = oldY;
        }
        // Points 0 to 3 (front, rear, hand, pedal) take the new position but keep their prev, so
        // their velocity becomes the kept move; points 4 to 13 also take the bounce prev, and a
        // body contact vibrates when vibration is enabled.
        switch(point)
        {
        case 0:
            frontX = newX;
            frontY = newY;
            break;
        case 1:
            rearX = newX;
            rearY = newY;
            break;
        case 2:
            handX = newX;
            handY = newY;
            break;
        case 3:
            pedalX = newX;
            pedalY = newY;
            break;
        case 4:
            bodyX = newX;
            bodyY = newY;
            prevBodyX = newPrevX;
            prevBodyY = newPrevY;
            if(DownhillMain.vibrationEnabled)
                SoundPlayer.vibrate(250);
            break;
        case 5:
            wristX = newX;
            wristY = newY;
            prevWristX = newPrevX;
            prevWristY = newPrevY;
            break;
        case 6:
            elbowX = newX;
            elbowY = newY;
            prevElbowX = newPrevX;
            prevElbowY = newPrevY;
            break;
        case 7:
            tipX = newX;
            tipY = newY;
            prevTipX = newPrevX;
            prevTipY = newPrevY;
            break;
        case 8:
            seatX = newX;
            seatY = newY;
            prevSeatX = newPrevX;
            prevSeatY = newPrevY;
            break;
        case 9:
            footX = newX;
            footY = newY;
            prevFootX = newPrevX;
            prevFootY = newPrevY;
            break;
        case 10:
            ankleX = newX;
            ankleY = newY;
            prevAnkleX = newPrevX;
            prevAnkleY = newPrevY;
            break;
        case 11:
            skiX = newX;
            skiY = newY;
            prevSkiX = newPrevX;
            prevSkiY = newPrevY;
            break;
        case 12:
            kneeX = newX;
            kneeY = newY;
            prevKneeX = newPrevX;
            prevKneeY = newPrevY;
            break;
        case 13:
            skiTipX = newX;
            skiTipY = newY;
            prevSkiTipX = newPrevX;
            prevSkiTipY = newPrevY;
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Riding contact of point 0 (front), 1 (rear) or 2 (body) with the segment (x1,y1)–(x2,y2); in
     * ragdoll mode it hands over to collideRagdoll. It returns false for other points or no
     * contact; a contact resets frameCount, places wheels on the line or switches to ragdoll mode,
     * and returns true.
     */
    public final boolean collide(int point, int x1, int y1, int x2, int y2, int flags)
    {
        if(ragdoll)
            return collideRagdoll(point, x1, y1, x2, y2, flags);
        long ax = FixedMath.toFixed(x1);
        long ay = FixedMath.toFixed(y1);
        long bx = FixedMath.toFixed(x2);
        long by = FixedMath.toFixed(y2);
        long normalX = by - ay;
        long normalY = ax - bx;
        long px;
        long py;
        long oldX;
        long oldY;
        switch(point)
        {
        case 0:
            px = frontX;
            py = frontY;
            oldX = prevFrontX;
            oldY = prevFrontY;
            break;
        case 1:
            px = rearX;
            py = rearY;
            oldX = prevRearX;
            oldY = prevRearY;
            break;
        case 2:
            px = bodyX;
            py = bodyY;
            oldX = prevBodyX;
            oldY = prevBodyY;
            // The body crashes straight into ragdoll mode when the segment has a 0x50000 bit, its
            // prev x lies left of the segment start, and torque is below one; the body returns to
            // its previous position and fallTorque becomes +6. The 0xa0000 test mirrors this with
            // torque above −1 and −6. Both run before the contact test, so the body need not touch
            // the line.
            if((flags & 0x50000) != 0 && prevBodyX < ax && torque < FixedMath.ONE)
            {
                ragdoll = true;
                bodyX = prevBodyX;
                bodyY = prevBodyY;
                crashX = FixedMath.toInt(bodyX);
                fallTorque = maxTorque;
                return true;
            }
            if((flags & 0xa0000) != 0 && prevBodyX < ax && torque > -FixedMath.ONE)
            {
                ragdoll = true;
                bodyX = prevBodyX;
                bodyY = prevBodyY;
                crashX = FixedMath.toInt(bodyX);
                fallTorque = minTorque;
                return true;
            }
            break;
        default:
            return false;
        }
        if(FixedMath.mul(normalX, ax - px) + FixedMath.mul(normalY, ay - py) < 0L)
            return false;
        // Any riding contact marks ground for applyInput (see unsetFrame).
        frameCount = unsetFrame;
        long segX = bx - ax;
        long segY = by - ay;
        long[] proj = FixedMath.project(px - ax, py - ay, segX, segY);
        long hitX = ax + proj[0];
        long hitY = ay + proj[1];
        long moveX = hitX - oldX;
        long moveY = hitY - oldY;
        long[] dir = FixedMath.normalize(segX, segY);
        // how well the bike lines up with the ground segment
        long angle = FixedMath.acos(FixedMath.abs(FixedMath.dotVectors(dir,
                FixedMath.normalize(rearX - frontX, rearY - frontY))));
        // grip = 1 − angle / (π/2) + 0.15, from 1.15 when bike and segment are parallel down to
        // 0.15 at right angles. The front holds above 0.5 (angle below 58.5°), the rear above 0.7
        // (angle below 40.5°).
        long grip = FixedMath.ONE - FixedMath.div(angle, FixedMath.HALF_PI) + FixedMath.ratio(15L, 100L);
        switch(point)
        {
        case 0:
            if(grip > 32768L)
            {
                // prev + move equals the hit point, so the wheel sits on the line and its velocity
                // becomes hit − prev.
                frontX = prevFrontX + moveX;
                frontY = prevFrontY + moveY;
            } else
            {
                // Too steep for the front: it lands on the line one unit further along the segment
                // direction, and the rider becomes a ragdoll.
                frontX = prevFrontX + moveX + dir[0];
                frontY = prevFrontY + moveY + dir[1];
                crashX = FixedMath.toInt(bodyX);
                ragdoll = true;
            }
            if(crashed)
                ragdoll = true;
            break;
        case 1:
            if(grip > FixedMath.ratio(7L, 10L))
            {
                rearX = prevRearX + moveX;
                rearY = prevRearY + moveY;
            } else
            {
                // Too steep for the rear: it goes back to its previous position, so its velocity
                // for this step is zero, and the rider becomes a ragdoll.
                rearX = prevRearX;
                rearY = prevRearY;
                crashX = FixedMath.toInt(bodyX);
                ragdoll = true;
            }
            if(crashed)
                ragdoll = true;
            break;
        case 2:
            {
                // ragdoll is false on this path, so the factor is (ONE − grip) >> 1, with the
                // shift applied to the difference: a body parallel to the line (grip 1.15) gets
                // −0.075, one at right angles (grip 0.15) gets 0.425.
                long damping = ragdoll ? FixedMath.ONE : FixedMath.ONE - grip >> 1;
                bodyX = prevBodyX + FixedMath.mul(moveX, damping);
                bodyY = prevBodyY + FixedMath.mul(moveY, damping);
                // The first body contact only records the crash; ragdoll mode follows at the next
                // wheel contact.
                if(!crashed)
                {
                    crashX = FixedMath.toInt(bodyX);
                    fallTorque = torque;
                    crashed = true;
                    if(DownhillMain.vibrationEnabled)
                        SoundPlayer.vibrate(250);
                }
                break;
            }
        default:
            break;
        }
        return true;
    }

    /**
     * Draws the ragdoll from the simulated points. Each limb angle is measured from straight up,
     * mirrored onto the other half when x < 0, and cut into 16 steps of 25736 (the wrist and elbow
     * use 20 steps of 20589); 16 × 25736 ≈ 20 × 20589 ≈ 411784.
     */
    private void drawRagdoll(Graphics graphics, int x, int y)
    {
        // Sprites are placed at world point plus offset, with torque added to the vertical offset
        // as in draw.
        long offsetX = FixedMath.toFixed(x);
        long offsetY = FixedMath.toFixed(y) + torque;
        long[] legDir = FixedMath.normalize(tipX - seatX, tipY - seatY);
        // Worked case: a leg 60° clockwise from straight up has dot 0.5, so acos gives π/3 ≈
        // 68629, and 68629 / 25736 ≈ 2.67, whose whole part gives frame 2; mirrored with x < 0 it
        // becomes 2π − π/3 ≈ 343146, about 13.33, frame 13.
        long legAngle = FixedMath.acos(FixedMath.dot(legDir[0], legDir[1], 0L, -FixedMath.ONE));
        if(legDir[0] < 0L)
            legAngle = FixedMath.TWO_PI - legAngle;
        int legFrame = FixedMath.toInt(FixedMath.div(legAngle, 25736L));
        if(legFrame < 0)
            legFrame += 16;
        else
        if(legFrame >= 16)
            legFrame -= 16;
        long legFrameAngle = legFrame * 25736L;
        long legSin = FixedMath.sin(legFrameAngle);
        long legCos = FixedMath.cos(legFrameAngle);
        // Each leg sprite sits 9 and 3 units back from the tip, against the quantized leg
        // direction (sin, −cos); the other leg uses 10 and 4.
        long legX = tipX - legSin * 9L;
        long legY = tipY + legCos * 9L;
        long legBackX = tipX - legSin * 3L;
        long legBackY = tipY + legCos * 3L;
        long[] otherLegDir = FixedMath.normalize(tipX - footX, tipY - footY);
        long otherLegAngle = FixedMath.acos(FixedMath.dot(otherLegDir[0], otherLegDir[1], 0L, -FixedMath.ONE));
        if(otherLegDir[0] < 0L)
            otherLegAngle = FixedMath.TWO_PI - otherLegAngle;
        int otherLegFrame = FixedMath.toInt(FixedMath.div(otherLegAngle, 25736L));
        if(otherLegFrame < 0)
            otherLegFrame += 16;
        else
        if(otherLegFrame >= 16)
            otherLegFrame -= 16;
        long otherLegFrameAngle = otherLegFrame * 25736L;
        long otherLegSin = FixedMath.sin(otherLegFrameAngle);
        long otherLegCos = FixedMath.cos(otherLegFrameAngle);
        long otherLegX = tipX - otherLegSin * 10L;
        long otherLegY = tipY + otherLegCos * 10L;
        long otherLegBackX = tipX - otherLegSin * 4L;
        long otherLegBackY = tipY + otherLegCos * 4L;
        long[] torsoDir = FixedMath.normalize(bodyX - tipX, bodyY - tipY);
        long torsoAngle = FixedMath.acos(FixedMath.dot(torsoDir[0], torsoDir[1], 0L, -FixedMath.ONE));
        if(torsoDir[0] < 0L)
            torsoAngle = FixedMath.TWO_PI - torsoAngle;
        int torsoFrame = FixedMath.toInt(FixedMath.div(torsoAngle, 25736L));
        if(torsoFrame < 0)
            torsoFrame += 16;
        else
        if(torsoFrame >= 16)
            torsoFrame -= 16;
        long torsoFrameAngle = torsoFrame * 25736L;
        long torsoSin = FixedMath.sin(torsoFrameAngle);
        long torsoCos = FixedMath.cos(torsoFrameAngle);
        // Head anchor: 6 units from the tip along the quantized torso direction; the ski and arm
        // frames below are drawn there.
        long headX = tipX + torsoSin * 6L;
        long headY = tipY - torsoCos * 6L;
        long[] wristDir = FixedMath.normalize(wristX - bodyX, wristY - bodyY);
        long wristAngle = FixedMath.acos(FixedMath.dot(wristDir[0], wristDir[1], 0L, -FixedMath.ONE));
        if(wristDir[0] < 0L)
            wristAngle = FixedMath.TWO_PI - wristAngle;
        // Wrist and elbow use the 20-step set, matching the 0..19 pose index that draw uses for
        // skiFrames.
        int wristFrame = FixedMath.toInt(FixedMath.div(wristAngle, 20589L));
        if(wristFrame < 0)
            wristFrame += 20;
        else
        if(wristFrame >= 20)
            wristFrame -= 20;
        long[] elbowDir = FixedMath.normalize(elbowX - bodyX, elbowY - bodyY);
        long elbowAngle = FixedMath.acos(FixedMath.dot(elbowDir[0], elbowDir[1], 0L, -FixedMath.ONE));
        if(elbowDir[0] < 0L)
            elbowAngle = FixedMath.TWO_PI - elbowAngle;
        int elbowFrame = FixedMath.toInt(FixedMath.div(elbowAngle, 20589L));
        if(elbowFrame < 0)
            elbowFrame += 20;
        else
        if(elbowFrame >= 20)
            elbowFrame -= 20;
        // frame word: x, y, width, height, anchor x, anchor y
        int frame = skiFrames[wristFrame];
        // Subtracting the frame's anchor fields from the screen point puts the anchor pixel on
        // that point.
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(headX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(headY + offsetY) - (frame & 0xf), 0);
        frame = legFrames[legFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(legX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(legY + offsetY) - (frame & 0xf), 0);
        frame = legBackFrames[legFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(legBackX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(legBackY + offsetY) - (frame & 0xf), 0);
        frame = bodyFrames[torsoFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(tipX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(tipY + offsetY) - (frame & 0xf), 0);
        frame = armFrames[torsoFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(headX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(headY + offsetY) - (frame & 0xf), 0);
        frame = legFrames[otherLegFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(otherLegX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(otherLegY + offsetY) - (frame & 0xf), 0);
        frame = legBackFrames[otherLegFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(otherLegBackX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(otherLegBackY + offsetY) - (frame & 0xf), 0);
        frame = skiFrames[elbowFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(headX + offsetX) - (frame >> 4 & 0xf), FixedMath.toInt(headY + offsetY) - (frame & 0xf), 0);
        graphics.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
        graphics.setColor(0xff5f21);
        // The two limb lines join ankle to ski and knee to ski tip, the pairs held at poleLength.
        graphics.drawLine(FixedMath.toInt(ankleX + offsetX), FixedMath.toInt(ankleY + offsetY),
                FixedMath.toInt(skiX + offsetX), FixedMath.toInt(skiY + offsetY));
        graphics.drawLine(FixedMath.toInt(kneeX + offsetX), FixedMath.toInt(kneeY + offsetY),
                FixedMath.toInt(skiTipX + offsetX), FixedMath.toInt(skiTipY + offsetY));
        graphics.setColor(0);
        // Loose frame: a line from front to rear and a short stub at rear, one unit along the
        // frame direction plus one unit across it; the hand–pedal pair gets the same shape.
        int frontScreenX = FixedMath.toInt(frontX + offsetX);
        int frontScreenY = FixedMath.toInt(frontY + offsetY);
        int rearScreenX = FixedMath.toInt(rearX + offsetX);
        int rearScreenY = FixedMath.toInt(rearY + offsetY);
        long[] frameDir = FixedMath.normalize(rearX - frontX, rearY - frontY);
        long frameDirX = frameDir[0];
        long frameDirY = frameDir[1];
        int forkScreenX = FixedMath.toInt(rearX + offsetX + frameDirX + frameDirY);
        int forkScreenY = FixedMath.toInt(rearY + offsetY + frameDirY - frameDirX);
        graphics.drawLine(frontScreenX, frontScreenY, rearScreenX, rearScreenY);
        graphics.drawLine(rearScreenX, rearScreenY, forkScreenX, forkScreenY);
        int handScreenX = FixedMath.toInt(handX + offsetX);
        int handScreenY = FixedMath.toInt(handY + offsetY);
        int pedalScreenX = FixedMath.toInt(pedalX + offsetX);
        int pedalScreenY = FixedMath.toInt(pedalY + offsetY);
        long[] looseDir = FixedMath.normalize(pedalX - handX, pedalY - handY);
        long looseDirX = looseDir[0];
        long looseDirY = looseDir[1];
        int looseForkX = FixedMath.toInt(pedalX + offsetX + looseDirX + looseDirY);
        int looseForkY = FixedMath.toInt(pedalY + offsetY + looseDirY - looseDirX);
        graphics.drawLine(handScreenX, handScreenY, pedalScreenX, pedalScreenY);
        graphics.drawLine(pedalScreenX, pedalScreenY, looseForkX, looseForkY);
    }

    /**
     * Draws the riding pose. Its side effects are used by the physics: it stores tip, wrist, ankle
     * and ski in world units for initRagdoll, updates poseIndex and wobble, forces tilt to
     * tiltHigh while turnDir is nonzero, computes speed and topSpeed, and may rewrite the prev
     * points when braking slowly.
     */
    public final void draw(Graphics graphics, int x, int y)
    {
        if(ragdoll)
        {
            drawRagdoll(graphics, x, y);
            return;
        }
        // While braking, wobble runs −3, −2, …, 3 and then wraps back to −3; otherwise it steps
        // toward 0 by one per frame.
        if(braking)
        {
            wobble++;
            if(wobble > 3)
                wobble = -3;
        } else
        if(wobble > 0)
            wobble--;
        else
        if(wobble < 0)
            wobble++;
        if(turnDir != 0)
            tilt = tiltHigh;
        long offsetX = FixedMath.toFixed(x);
        long offsetY = FixedMath.toFixed(y) + torque;
        int frontScreenX = FixedMath.toInt(frontX + offsetX);
        int frontScreenY = FixedMath.toInt(frontY + offsetY);
        int rearScreenX = FixedMath.toInt(rearX + offsetX);
        int rearScreenY = FixedMath.toInt(rearY + offsetY);
        int bodyPixelX = FixedMath.toInt(bodyX + offsetX);
        // shadow on the ground
        graphics.setColor(0x888888);
        // Shadow: the triangle of front, rear and body x, dropped onto the track height at each x.
        int frontGroundY = FixedMath.toInt(terrain.trackPositionAt(frontX) + offsetY);
        int rearGroundY = FixedMath.toInt(terrain.trackPositionAt(rearX) + offsetY);
        int bodyGroundY = FixedMath.toInt(terrain.trackPositionAt(bodyX) + offsetY);
        graphics.drawLine(frontScreenX, frontGroundY, rearScreenX, rearGroundY);
        graphics.drawLine(frontScreenX, frontGroundY, bodyPixelX, bodyGroundY);
        graphics.drawLine(rearScreenX, rearGroundY, bodyPixelX, bodyGroundY);
        long[] frameDir = FixedMath.normalize(rearX - frontX, rearY - frontY);
        long dirX = frameDir[0];
        long dirY = frameDir[1];
        // Hip: the frame midpoint moved one unit against dir (front to rear) and one unit along
        // (dirY, −dirX).
        long hipX = (rearX + frontX >> 1) + offsetX - dirX + dirY;
        long hipY = (rearY + frontY >> 1) + offsetY - dirX - dirY;
        // Angle of dir from +x over the full circle, mirrored when dirY < 0.
        long bikeAngle = FixedMath.acos(FixedMath.dot(dirX, dirY, FixedMath.ONE, 0L));
        if(dirY < 0L)
            bikeAngle = FixedMath.TWO_PI - bikeAngle;
        long legOffset;
        // Leg offset: 0 at tiltHigh, growing linearly to one step (25736) at tiltNeutral and held
        // there below it; e.g. tilt 14.25 gives 25736 × 1.75 / 3.5 = 12868, half a step.
        if(tilt < tiltNeutral)
            legOffset = 25736L;
        else
            legOffset = FixedMath.div(FixedMath.mul(25736L, tiltHigh - tilt), tiltHigh - tiltNeutral);
        // Rounded to the nearest frame; e.g. a level dir (1,0) at tilt 16 gives frame 0.
        int legFrame = FixedMath.roundToInt(FixedMath.div(legOffset + bikeAngle, 25736L));
        if(legFrame < 0)
            legFrame += 16;
        else
        if(legFrame >= 16)
            legFrame -= 16;
        int frame = legFrames[legFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(hipX) - (frame >> 4 & 0xf), FixedMath.toInt(hipY) - (frame & 0xf), 0);
        long legFrameAngle = legFrame * 25736L;
        long legSin = FixedMath.sin(legFrameAngle);
        long legCos = FixedMath.cos(legFrameAngle);
        long legDirX = legSin;
        long legDirY = -legCos;
        // Knee: 6 units from the hip along the quantized leg direction (sin, −cos).
        long thighLen = FixedMath.toFixed(6L);
        long kneePosX = hipX + FixedMath.mul(thighLen, legDirX);
        long kneePosY = hipY + FixedMath.mul(thighLen, legDirY);
        long shinOffset;
        // Shin offset: 0 at tiltHigh, −1 step at tiltNeutral, then down to −3 steps at tiltLow
        // (51473 is about two steps); e.g. tilt 9 gives −(25736 + 51473) = −77209.
        if(tilt > tiltNeutral)
            shinOffset = 0L - FixedMath.div(FixedMath.mul(25736L, tiltHigh - tilt), tiltHigh - tiltNeutral);
        else
            shinOffset = 0L - (25736L + FixedMath.div(FixedMath.mul(51473L, tiltNeutral - tilt), tiltNeutral - tiltLow));
        int shinFrame = FixedMath.roundToInt(FixedMath.div(shinOffset + bikeAngle, 25736L));
        // Airborne spin bends the shin: spin above 2 × 0.002 moves it two frames back, spin below
        // −0.004 one frame forward; the wrap below corrects one overshoot either way.
        if(frameCount > 0)
        {
            if(tiltVelocity > tiltDelta << 1)
                shinFrame -= 2;
            else
            if(tiltVelocity < -tiltDelta << 1)
                shinFrame++;
        }
        if(shinFrame < 0)
            shinFrame += 16;
        else
        if(shinFrame >= 16)
            shinFrame -= 16;
        long shinFrameAngle = shinFrame * 25736L;
        long shinSin = FixedMath.sin(shinFrameAngle);
        long shinCos = FixedMath.cos(shinFrameAngle);
        long shinDirX = shinSin;
        long shinDirY = -shinCos;
        long shinLen = FixedMath.toFixed(4L);
        long torsoX = kneePosX + FixedMath.mul(shinLen, shinDirX);
        long torsoY = kneePosY + FixedMath.mul(shinLen, shinDirY);
        // The torso point, stored in world units as tip for initRagdoll and for the ragdoll camera
        // in bodyScreenX and bodyScreenY.
        tipX = torsoX - offsetX;
        tipY = torsoY - offsetY;
        // Torso offset: one step at tiltHigh rising to three at tiltLow; e.g. tilt 12.5 gives
        // 25736 + 51473 × 3.5 / 7 ≈ 51473, two steps.
        long torsoOffset = 25736L + FixedMath.div(FixedMath.mul(51473L, tiltHigh - tilt), tiltHigh - tiltLow);
        int torsoFrame = FixedMath.roundToInt(FixedMath.div(torsoOffset + bikeAngle, 25736L));
        if(frameCount > 0)
        {
            if(tiltVelocity > tiltDelta << 1)
                torsoFrame--;
            else
            if(tiltVelocity < -tiltDelta << 1)
                torsoFrame += 2;
        }
        if(torsoFrame < 0)
            torsoFrame += 16;
        else
        if(torsoFrame >= 16)
            torsoFrame -= 16;
        frame = bodyFrames[torsoFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(torsoX) - (frame >> 4 & 0xf), FixedMath.toInt(torsoY) - (frame & 0xf), 0);
        long torsoFrameAngle = torsoFrame * 25736L;
        frame = legBackFrames[shinFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(kneePosX) - (frame >> 4 & 0xf), FixedMath.toInt(kneePosY) - (frame & 0xf), 0);
        long torsoSin = FixedMath.sin(torsoFrameAngle);
        long torsoCos = FixedMath.cos(torsoFrameAngle);
        long torsoDirX = torsoSin;
        long torsoDirY = -torsoCos;
        long torsoLen = FixedMath.toFixed(6L);
        long shoulderX = torsoX + FixedMath.mul(torsoLen, torsoDirX);
        long shoulderY = torsoY + FixedMath.mul(torsoLen, torsoDirY);
        // The arm frame follows only the bike angle, three frames further on when turnDir < 0.
        int armFrame = FixedMath.roundToInt(FixedMath.div(bikeAngle, 25736L));
        if(turnDir < 0)
            armFrame += 3;
        if(armFrame < 0)
            armFrame += 16;
        else
        if(armFrame >= 16)
            armFrame -= 16;
        frame = armFrames[armFrame];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(shoulderX) - (frame >> 4 & 0xf), FixedMath.toInt(shoulderY) - (frame & 0xf), 0);
        // Pose offset: 180152 (7 × 25736) at tiltHigh, about two 25736 steps less at tiltLow;
        // divided by the 20-step size 20589, it is about 8.75 frames at tiltHigh.
        long poseOffset = 180152L - FixedMath.div(FixedMath.mul(51473L, tiltHigh - tilt), tiltHigh - tiltLow);
        int poseFrame = FixedMath.roundToInt(FixedMath.div(poseOffset + bikeAngle, 20589L));
        // Fast airborne spin (beyond 6 × 0.002) ignores the tilt mapping and moves two frames per
        // draw from the last drawn pose, backward for positive spin.
        if(frameCount > 0)
        {
            if(tiltVelocity > tiltDelta * 6L)
                poseFrame = poseIndex - 2;
            else
            if(tiltVelocity < -tiltDelta * 6L)
                poseFrame = poseIndex + 2;
        }
        int pose = poseFrame + wobble;
        if(turnDir > 0)
            pose -= 5;
        else
        if(turnDir < 0)
            pose += 3;
        // For the offsets used here, one wrap each way brings pose into 0..19; the angle is pose ×
        // π/10, a twentieth of the circle per frame.
        if(pose > 19)
            pose -= 20;
        if(pose < 0)
            pose += 20;
        long poseAngle = pose * FixedMath.PI / 10L;
        poseIndex = pose;
        // Neck: one unit back from the shoulder along the torso; grip is 7 units from it along the
        // pose angle, and the pole end 14 units from the grip against the pole angle.
        long neckX = shoulderX - torsoDirX;
        long neckY = shoulderY - torsoDirY;
        // Pole angle: about two sixteenths of the circle, plus up to two twentieths (41178) as
        // tilt falls to tiltLow, added to the bike angle; turnDir > 0 turns it by π, and a nonzero
        // wobble adds (wobble − 2) twentieths, e.g. one for wobble 3.
        long poleAngle = (51473L + FixedMath.div(FixedMath.mul(41178L, tiltHigh - tilt), tiltHigh - tiltLow)) + bikeAngle;
        if(turnDir > 0)
            poleAngle += FixedMath.PI;
        if(wobble != 0)
            poleAngle += 20589L * (wobble - 2);
        long armLen = FixedMath.toFixed(7L);
        long poseSin = FixedMath.sin(poseAngle);
        long poseCos = FixedMath.cos(poseAngle);
        long gripX = neckX + FixedMath.mul(armLen, poseSin);
        long gripY = neckY + FixedMath.mul(armLen, -poseCos);
        long poleSin = FixedMath.sin(poleAngle);
        long poleCos = FixedMath.cos(poleAngle);
        long poleLen = FixedMath.toFixed(14L);
        long poleEndX = gripX - FixedMath.mul(poleLen, poleSin);
        long poleEndY = gripY - FixedMath.mul(poleLen, -poleCos);
        // Wrist and ankle both take the grip point and ski takes the pole end, in world units, so
        // a crash starts the ragdoll from the pose drawn last.
        wristX = gripX - offsetX;
        wristY = gripY - offsetY;
        ankleX = gripX - offsetX;
        ankleY = gripY - offsetY;
        skiX = poleEndX - offsetX;
        skiY = poleEndY - offsetY;
        graphics.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
        graphics.setColor(0xff5f21);
        graphics.drawLine(FixedMath.toInt(gripX), FixedMath.toInt(gripY), FixedMath.toInt(poleEndX), FixedMath.toInt(poleEndY));
        frame = skiFrames[pose];
        SpriteRenderer.drawFrame(graphics, sprite, frame >> 24, frame >> 16 & 0xff, frame >> 12 & 0xf, frame >> 8 & 0xf,
                FixedMath.toInt(neckX) - (frame >> 4 & 0xf), FixedMath.toInt(neckY) - (frame & 0xf), 0);
        graphics.setColor(0);
        graphics.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
        graphics.drawLine(frontScreenX, frontScreenY, rearScreenX, rearScreenY);
        graphics.drawLine(rearScreenX, rearScreenY, FixedMath.toInt(rearX + offsetX + dirX + dirY),
                FixedMath.toInt(rearY + offsetY + dirY - dirX));
        // A two-pixel-thick bar runs from one unit before the hip to four units past it along dir.
        graphics.drawLine(FixedMath.toInt(hipX - dirX), FixedMath.toInt(hipY - dirY) + 1, FixedMath.toInt(hipX + (dirX << 2)),
                FixedMath.toInt(hipY + (dirY << 2)) + 1);
        graphics.drawLine(FixedMath.toInt(hipX - dirX), FixedMath.toInt(hipY - dirY), FixedMath.toInt(hipX + (dirX << 2)),
                FixedMath.toInt(hipY + (dirY << 2)));
        // Sum of the three points' last moves, three times their mean; e.g. each point moving 1
        // unit gives length 3 and speed 3 × 3.6 = 10.8.
        long moveX = bodyX + rearX + frontX - prevBodyX - prevRearX - prevFrontX;
        long moveY = bodyY + rearY + frontY - prevBodyY - prevRearY - prevFrontY;
        speed = FixedMath.sqrt(FixedMath.mul(moveX, moveX) + FixedMath.mul(moveY, moveY));
        speed = FixedMath.mul(speed, FixedMath.ratio(360000L, 100000L));
        // while braking at low speed, keep a minimal forward motion
        if(speed < FixedMath.toFixed(10L) && braking)
        {
            // Forces a creep of one unit per step: moveX is raised to at least one unit before
            // normalizing and the x part is made positive. For example, a move of (0.2, 0.5)
            // becomes (1, 0.5), normalized to about (0.894, 0.447), and each prev is set that far
            // behind its point.
            if(moveX < FixedMath.ONE)
                moveX = FixedMath.ONE;
            long[] slowDir = FixedMath.normalize(moveX, moveY);
            long slowX = slowDir[0];
            long slowY = slowDir[1];
            if(slowX < 0L)
                slowX = -slowX;
            prevBodyX = bodyX - slowX;
            prevBodyY = bodyY - slowY;
            prevRearX = rearX - slowX;
            prevRearY = rearY - slowY;
            prevFrontX = frontX - slowX;
            prevFrontY = frontY - slowY;
        }
        // Top speed counts only riding frames with turnDir 0.
        if(!ragdoll && speed > topSpeed && turnDir == 0)
            topSpeed = speed;
    }

    /**
     * Puts the riding body back on the track at integer world x with the given torque, zero
     * velocity and cleared crash state; seatX = 0 tells satisfyConstraints to rebuild the ragdoll
     * at the next crash.
     */
    public final void restart(int x, long startTorque)
    {
        crashed = false;
        ragdoll = false;
        crashFrames = 0;
        seatX = 0L;
        bodyX = FixedMath.toFixed(x);
        // Body 16 units (tiltHigh) above the track, wheels 10 units either side, each one unit
        // above the track.
        bodyY = terrain.trackPositionAt(bodyX) - tiltHigh;
        frontX = bodyX - (rodLength >> 1);
        frontY = terrain.trackPositionAt(frontX) - FixedMath.ONE;
        rearX = bodyX + (rodLength >> 1);
        rearY = terrain.trackPositionAt(rearX) - FixedMath.ONE;
        // One relaxation moves the wheels off their track heights, so they are put back on the
        // track at their new x before three more passes bring the rods closer to 20.
        satisfyConstraints();
        frontY = terrain.trackPositionAt(frontX) - FixedMath.ONE;
        rearY = terrain.trackPositionAt(rearX) - FixedMath.ONE;
        satisfyConstraints();
        satisfyConstraints();
        satisfyConstraints();
        tiltVelocity = 0L;
        // prev equal to the current position: the rider starts at rest.
        prevBodyX = bodyX;
        prevBodyY = bodyY;
        prevRearX = rearX;
        prevRearY = rearY;
        prevFrontX = frontX;
        prevFrontY = frontY;
        torque = startTorque;
        steer = 0L;
        tilt = tiltNeutral;
        turnDir = 0;
        braking = false;
        frozen = false;
        // Scan start: x / 20, one entry back when above zero; e.g. x = 130 gives 6, then 5, and at
        // most five entries inside pathPoints are read from there.
        int segment;
        if((segment = x / 20) > 0)
            segment--;
        // look a few segments ahead for flagged track pieces
        for(int checked = 0; segment < terrain.pathPoints.length && checked < 5; checked++)
        {
            int segmentFlags = terrain.pathPoints[segment++];
            // Mask 0x50000 sets torque to +6 and mask 0xa0000 to -6, the turns that pass their
            // crash tests; either stops the scan.
            if((segmentFlags & 0x50000) != 0)
            {
                torque = maxTorque;
                return;
            }
            if((segmentFlags & 0xa0000) != 0)
            {
                torque = minTorque;
                return;
            }
        }
    }

    /**
     * Sets the x velocity of the three riding points to dx units per step by moving their prev x;
     * y velocity and the ragdoll points stay as they are.
     */
    public final void setVelocity(int dx)
    {
        long delta = FixedMath.toFixed(dx);
        prevBodyX = bodyX - delta;
        prevRearX = rearX - delta;
        prevFrontX = frontX - delta;
    }
}
