/*
 * Drives the Pinball rules directly inside the emulator. The hit helper sets the ball at rest on a
 * target and takes one physics step. The tests chain such hits, or set the ball on chosen pixels,
 * then check the score, bulb states, mask cells and queued messages. One test lets a full-power
 * launch run freely with both flippers down until the ball drains. A test that swaps the mask
 * restores it in finally, since every test shares the same Pinball.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * The table's rules on the shipped mask and translations, the ball set on the mask's cells.
 */
@RunWith(InEmulator.class)
public class TableTest {

    /**
     * Sets the ball at rest on the centre of a target's trigger cells and takes one step.
     */
    static void hit(Pinball pinball, int target) {
        // Target bounds are assigned to ballX and ballY without a shift, so they are in the ball's
        // fixed-point units.
        Bumper bumper = pinball.targets[target];
        pinball.ballX = bumper.x + bumper.width / 2;
        pinball.ballY = bumper.y + bumper.height / 2;
        pinball.ballVelX = pinball.ballVelY = 0;
        // Each hit counts as a new frame.
        Game.tick++;
        pinball.updatePhysics();
    }

    @Test
    public void translationIgnoresCaseAndPassesUnknownTextThrough() {
        // The lookup ignores case: "GET CAR" finds "Get the car!", and unknown text comes back
        // unchanged.
        assertEquals("Get the car!", Localizer.translate("GET CAR"));
        assertEquals("no such text", Localizer.translate("no such text"));
    }

    @Test
    public void aLaunchedBallLeftAloneComesIntoPlayAndDrains() throws Exception {
        Pinball pinball = InEmulator.ballAt(190, 525);
        // A full-force launch from the plunger.
        pinball.launchBall(100);
        int top = 560;
        for (int step = 0; step < 5000 && pinball.launched; step++) {
            // Both flippers are handled as released before each physics step, as step does for
            // keys that are up. The loop ends on a drain or after 5000 steps.
            pinball.flipperBounce(0);
            pinball.flipperBounce(1);
            pinball.updatePhysics();
            // Tracks the smallest pixel row reached; a value below 50 means the ball got near the
            // top.
            top = Math.min(top, pinball.ballY >> 10);
            // A ramp holds the ball for a second of clock time.
            if (pinball.activeRamp != null)
                Thread.sleep(100);
        }
        assertFalse(pinball.launched);
        // The drain costs one of the three balls.
        assertEquals(2, pinball.lives);
        assertTrue(top < 50);
        assertTrue(pinball.score > 0);
    }

    @Test
    public void missionsLightTheirLightsAndScore() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(100, 300);
        // Get car: its three targets make the ramp light blink.
        for (int target = 16; target <= 18; target++)
            hit(pinball, target);
        // State 2 means the ramp light blinks.
        assertEquals(2, pinball.bulbGroups[5][0].getState());
        assertTrue(game.messages.contains("Get the car!"));
        // New car: 10, 11 and 12 in order while the ramp light is on.
        for (int target = 10; target <= 12; target++)
            hit(pinball, target);
        assertTrue(pinball.bulbGroups[6][0].isOn());
        assertTrue(game.messages.contains("New car!"));
        // Long ride: 7, 8 and 9 in order; out of order gives nothing.
        hit(pinball, 9);
        assertFalse(pinball.bulbGroups[7][0].isOn());
        for (int target = 7; target <= 9; target++)
            hit(pinball, target);
        assertTrue(pinball.bulbGroups[7][0].isOn());
        // Pick up makes the taxi light blink; the taxi run, either way, lights a destination.
        hit(pinball, 23);
        hit(pinball, 24);
        assertEquals(2, pinball.bulbGroups[5][1].getState());
        int score = pinball.score;
        // The taxi run in reverse order still scores 4000 in all, clears the taxi light and lights
        // exactly one destination among lights 2 to 4.
        for (int target = 15; target >= 13; target--)
            hit(pinball, target);
        assertEquals(score + 4000, pinball.score);
        assertEquals(0, pinball.bulbGroups[5][1].getState());
        int destinations = 0;
        for (int light = 2; light < 5; light++)
            if (pinball.bulbGroups[5][light].getState() != 0)
                destinations++;
        assertEquals(1, destinations);
        // More gas.
        score = pinball.score;
        for (int target = 25; target <= 27; target++)
            hit(pinball, target);
        // Three targets at 100 each, plus a 3000 award.
        assertEquals(score + 3 * 100 + 3000, pinball.score);
        assertTrue(game.messages.contains("More gas!"));
    }

    @Test
    public void nightShiftDoublesScoresUntilItEnds() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(100, 300);
        // Targets 19 to 22 start a night shift that ends 500 physics steps later and doubles
        // scores until then.
        for (int target = 19; target <= 22; target++)
            hit(pinball, target);
        assertEquals(Game.time + 500, pinball.nightShiftEnd);
        assertEquals(200, pinball.addScore(100));
        // Moves time past the end; one step then ends the shift, sets the end to -1 and returns
        // scoring to normal.
        Game.time += 501;
        pinball.updatePhysics();
        assertEquals(-1, pinball.nightShiftEnd);
        assertTrue(game.messages.contains("Shift ends"));
        assertEquals(100, pinball.addScore(100));
    }

    @Test
    public void wallsOnBothSidesOfTheBallGiveNoBounce() throws Exception {
        Pinball pinball = InEmulator.ballAt(100, 300);
        // Kept so finally can restore it for later tests.
        byte[] mask = pinball.tileNumber;
        pinball.tileNumber = new byte[200 * 560];
        // An empty mask with wall columns at x 98 and 102 over rows 290 to 310, on either side of
        // the ball at 100,300.
        for (int y = 290; y <= 310; y++)
            pinball.tileNumber[200 * y + 98] = pinball.tileNumber[200 * y + 102] = Pinball.BALL_COLLISION;
        try {
            pinball.updatePhysics();
            // The ball only falls, with the 24 that one step gives it from rest.
            assertEquals(24, pinball.ballVelY);
        } finally {
            pinball.tileNumber = mask;
        }
    }

    @Test
    public void gateTargetsCloseTheirGatesUntilTheNextLaunch() throws Exception {
        Pinball pinball = InEmulator.ballAt(100, 300);
        int gate = 200 * 520 + 185;
        // Target 0 closes the gate at pixel 185,520 and target 1 the one at 185,396, making their
        // cells BUMPER; launchBall opens both.
        hit(pinball, 0);
        assertEquals(Pinball.BUMPER, pinball.tileNumber[gate]);
        hit(pinball, 1);
        assertEquals(Pinball.BUMPER, pinball.tileNumber[200 * 396 + 185]);
        pinball.launchBall(100);
        assertEquals(0, pinball.tileNumber[gate]);
        assertEquals(0, pinball.tileNumber[200 * 396 + 185]);
    }

    @Test
    public void aRampHoldsTheBallThenDeliversToALitDestination() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(172, 209);
        // Entering at 172,209 scores 200 and moves the ball to 151,251, where it stays.
        pinball.updatePhysics();
        assertEquals(200, pinball.score);
        assertEquals(151, pinball.ballX >> 10);
        assertEquals(251, pinball.ballY >> 10);
        pinball.updatePhysics();
        assertEquals(251, pinball.ballY >> 10);
        // Once the ramp's hold of about a second has passed, two steps let the ball fall.
        Thread.sleep(1100);
        pinball.updatePhysics();
        pinball.updatePhysics();
        assertTrue(pinball.ballY >> 10 > 251);
        // Ramp 2 ends at destination light 3: 5000 for the first delivery, 6000 for the next.
        for (int delivery = 0; delivery < 2; delivery++) {
            // Before each run the light is lit again and the ramp cleared, with the ball put at
            // the ramp's exit, 157,245.
            pinball.bulbGroups[5][3].setState(2);
            pinball.activeRamp = null;
            int score = pinball.score;
            pinball.ballX = 157 << 10;
            pinball.ballY = 245 << 10;
            pinball.updatePhysics();
            assertEquals(score + 200 + 5000 + 1000 * delivery, pinball.score);
            assertEquals(0, pinball.bulbGroups[5][3].getState());
        }
        assertTrue(game.messages.contains("Thanks!"));
    }
}
