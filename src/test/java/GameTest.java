/*
 * Checks the game as the emulator runs it. The InEmulator runner executes each method inside the
 * running MIDlet, and the methods run in name order because they share one Game, its Pinball and
 * the static tick and time. Most tests stop the loop through InEmulator.stopped or ballAt. They
 * then call keyPressed, keyReleased, step, updatePhysics or paint by hand and check the ball, the
 * score, the bulb states and the message queue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order puts aLoadedGameWaitsOnTheStartScreen first, before any test has changed the shared
 * game.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Counts the lights in a group whose state is not 0.
     */
    static int lit(Actor[] group) {
        int count = 0;
        for (int i = 0; i < group.length; i++)
            if (group[i].getState() != 0)
                count++;
        return count;
    }

    @Test
    public void aLoadedGameWaitsOnTheStartScreen() throws Exception {
        Game game = InEmulator.game();
        // The translation lookup turns the key "Nightshift" into the text "Night shift".
        assertEquals("Night shift", Localizer.translate("Nightshift"));
        int lights = 0;
        for (int i = 0; i < game.pinball.bulbGroups.length; i++)
            lights += game.pinball.bulbGroups[i].length;
        // Loading puts one sprite per bulb in the layer.
        assertEquals(lights, game.layer.sprites.size());
        assertTrue(game.pinball.gameOver);
        assertTrue(game.isShown());
    }

    @Test
    public void keyStartsAGameAndThePlungerLaunchesTheBall() throws Exception {
        Game game = InEmulator.stopped();
        // Set so the first key only resets the game.
        game.pinball.gameOver = true;
        // During game over this key resets the game and starts no charge.
        game.keyPressed(Canvas.KEY_NUM5);
        assertFalse(game.pinball.gameOver);
        assertEquals(0, game.pinball.score);
        assertEquals(3, game.pinball.lives);
        // The reset puts the ball at pixel 190,525; shifting by 10 drops the fixed-point fraction.
        assertEquals(190, game.pinball.ballX >> 10);
        assertEquals(525, game.pinball.ballY >> 10);
        // Now the key acts as fire and the charge starts. 40 frames take it to its cap of 100, and
        // with the ball not launched, step runs no physics.
        game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 40; i++)
            game.step();
        game.keyReleased(Canvas.KEY_NUM5);
        assertTrue(game.pinball.launched);
        // A full charge launches the ball at -4096.
        assertEquals(-4096, game.pinball.ballVelY);
        int blinking = 0;
        // After the launch, exactly one of the five lights in group 0 blinks (state 2).
        for (int i = 0; i < 5; i++)
            if (game.pinball.bulbGroups[0][i].getState() == 2)
                blinking++;
        assertEquals(1, blinking);
    }

    @Test
    public void theBallBouncesOffABumperAndIsClampedToThreePixels() throws Exception {
        // Falling fast onto the top of the bumper disc at 92,228.
        Pinball pinball = InEmulator.ballAt(92, 214);
        // Positive ballVelY is downward, as the sign reversed by the bounce shows.
        pinball.ballVelY = 4000;
        pinball.updatePhysics();
        assertEquals(10, pinball.score);
        assertTrue(pinball.bulbGroups[9][2].isOn());
        assertTrue(pinball.ballVelY < 0);
        // v² >> 12 is v²/4096, and sqrt returns 16 times its root, which is |v|/4. The shift by 2
        // gives the speed back, truncated.
        int speed = Game.sqrt((pinball.ballVelX * pinball.ballVelX + pinball.ballVelY * pinball.ballVelY) >> 12) << 2;
        // 3072 is three pixels per step in the units that the shift by 10 removes. The check
        // allows some rounding below it.
        assertTrue("speed " + speed, speed >= 3000 && speed <= 3072);
    }

    @Test
    public void drainedBallCrashesAndTheLastOneEndsTheGame() throws Exception {
        Game game = InEmulator.game();
        // Row 566 lies below the table's 560 rows, so one step drains the ball.
        Pinball pinball = InEmulator.ballAt(100, 566);
        pinball.score = 1234;
        pinball.updatePhysics();
        assertFalse(pinball.launched);
        assertEquals(2, pinball.lives);
        assertEquals("Crash!", game.messages.elementAt(0));
        // The last ball is put back in play and drained again.
        pinball.lives = 1;
        pinball.launched = true;
        pinball.ballY = 566 << 10;
        pinball.updatePhysics();
        assertTrue(pinball.gameOver);
        assertTrue(game.messages.contains("Game over"));
        // The final score is queued as a message of its own.
        assertTrue(game.messages.contains("1234"));
        // Any key after game over starts a new game with a score of 0.
        game.keyPressed(Canvas.KEY_NUM4);
        assertFalse(pinball.gameOver);
        assertEquals(0, pinball.score);
    }

    @Test
    public void flipperKeyRaisesThePadsKicksTheBallAndRotatesTheLanes() throws Exception {
        Game game = InEmulator.game();
        // On the lower left flipper, near its tip.
        Pinball pinball = InEmulator.ballAt(88, 512);
        // Only lane light 0 is lit before the kick.
        for (int lane = 0; lane < 5; lane++)
            pinball.bulbGroups[0][lane].setVisible(lane == 0);
        game.keyPressed(Canvas.KEY_NUM4);
        assertTrue(pinball.ballVelY < -2000);
        // The lit lane light moves from lane 0 to lane 4.
        assertEquals(1, pinball.bulbGroups[0][4].getState());
        assertEquals(0, pinball.bulbGroups[0][0].getState());
        // The raised pad stands in the mask above the resting one, down to its lowest rows.
        assertEquals(1, pinball.tileNumber[200 * 517 + 75]);
        assertEquals(1, pinball.tileNumber[200 * 530 + 90]);
        game.keyReleased(Canvas.KEY_NUM4);
        pinball.ballY = 300 << 10;
        game.step();
        // After the release and one step, the raised pad's cells are clear again.
        assertEquals(0, pinball.tileNumber[200 * 517 + 75]);
        // A ball that falls into a resting pad is set back above it.
        pinball.ballX = 85 << 10;
        pinball.ballY = 530 << 10;
        game.step();
        assertTrue(pinball.ballY >> 10 < 515);
        // With the skill shot armed, the right flipper leaves lane light 4 as it was.
        pinball.skillShotArmed = true;
        game.keyPressed(Canvas.KEY_NUM6);
        assertEquals(1, pinball.bulbGroups[0][4].getState());
        game.keyReleased(Canvas.KEY_NUM6);
    }

    @Test
    public void nudgesWarnThenTilt() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(100, 300);
        pinball.bulbGroups[1][0].setVisible(true);
        // Key 1 nudges the ball left, to a velocity below -300.
        game.keyPressed(Canvas.KEY_NUM1);
        assertTrue(pinball.ballVelX < -300);
        // The second nudge gives a warning; the third, key 2 acting as up, gives a tilt.
        game.keyPressed(Canvas.KEY_NUM3);
        assertTrue(game.messages.contains("Warning!"));
        game.keyPressed(Canvas.KEY_NUM2);
        assertTrue(game.messages.contains("TILT!"));
        assertTrue(pinball.tilted);
        // The tilt turns the light off, and addScore then counts nothing.
        assertFalse(pinball.bulbGroups[1][0].isOn());
        assertEquals(0, pinball.addScore(100));
    }

    @Test
    public void topLanesScoreSkillShotAndMultiplier() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(29, 35);
        // Lane 0's light blinks while the skill shot is armed, so rolling through it at 29,35
        // scores 2100.
        pinball.bulbGroups[0][0].setState(2);
        pinball.skillShotArmed = true;
        pinball.updatePhysics();
        assertEquals(2100, pinball.score);
        assertTrue(game.messages.contains("Skill shot!"));
        // Lanes 1 to 3 are lit and lane 4 is dark, so the ball passing 102,35 completes the set.
        for (int lane = 1; lane < 5; lane++)
            pinball.bulbGroups[0][lane].setVisible(lane < 4);
        pinball.ballX = 102 << 10;
        pinball.ballY = 35 << 10;
        pinball.ballVelY = 0;
        pinball.updatePhysics();
        assertEquals(2, pinball.multiplier);
        assertEquals(0, lit(pinball.bulbGroups[0]));
        assertTrue(game.messages.contains("Multiplier 2X"));
        // The set pays 100 and 10000 on top of the skill shot's 2100.
        assertEquals(2100 + 100 + 10000, pinball.score);
    }

    @Test
    public void withAllMultiplierLightsLitTheMessageShowsTheMultiplierInForce() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(102, 35);
        for (int i = 0; i < 5; i++) {
            // With all five group 8 lights on and multiplier 6, completing the lanes reports 6X,
            // the multiplier already in force.
            pinball.bulbGroups[8][i].setVisible(true);
            pinball.bulbGroups[0][i].setVisible(i < 4);
        }
        pinball.multiplier = 6;
        pinball.updatePhysics();
        assertTrue(game.messages.toString(), game.messages.contains("Multiplier 6X"));
    }

    @Test
    public void extraBallsAtOneHundredThousandThenDoubling() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(100, 300);
        // Reaching 100000 gives a fourth ball and doubles the next threshold to 200000.
        pinball.addScore(100000);
        pinball.checkExtraBall();
        assertEquals(4, pinball.lives);
        assertEquals(200000, pinball.nextBonus);
        assertEquals("Extra ball!", game.messages.elementAt(0));
        assertTrue(game.messages.contains("200000"));
        // A second check at the same score gives no further ball.
        pinball.checkExtraBall();
        assertEquals(4, pinball.lives);
    }

    @Test
    public void messagesShowOneAfterAnotherForTheirTicks() throws Exception {
        Game game = InEmulator.stopped();
        // Game over keeps step from running physics, and a messageEnd of 0 lets the first step
        // take a message.
        game.pinball.gameOver = true;
        game.messageEnd = 0;
        game.showMessage("first", 2);
        game.showMessage("second");
        // The first text shows for two ticks, then the second for MESSAGE_TICKS, after which
        // nothing is left.
        game.step();
        assertEquals("first", game.message);
        game.step();
        assertEquals("first", game.message);
        game.step();
        assertEquals("second", game.message);
        for (int i = 0; i < Game.MESSAGE_TICKS; i++)
            game.step();
        assertNull(game.message);
    }

    @Test
    public void soundPlaysByPriorityAndAKeySwitchesItOff() throws Exception {
        Game game = InEmulator.stopped();
        // The game must not be over, or the pound key below would only reset it.
        game.pinball.gameOver = false;
        // The players array is private, so the test reads it by reflection.
        java.lang.reflect.Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        // Starts from priority 0 so the first sound plays.
        SoundManager.setCurrentPriority(0);
        game.playSound(18);
        assertEquals(Player.STARTED, players[18].getState());
        // A lower priority waits; a higher one takes over.
        game.playSound(6);
        assertEquals(Player.STARTED, players[18].getState());
        game.playSound(4);
        assertEquals(Player.PREFETCHED, players[18].getState());
        assertEquals(Player.STARTED, players[4].getState());
        // A tone ends at once on the stand-in, so any sound may follow it.
        game.playSound(20);
        game.playSound(18);
        assertEquals(Player.STARTED, players[18].getState());
        // Pound switches sound off, puts player 18 back to PREFETCHED and queues the message.
        game.keyPressed(Canvas.KEY_POUND);
        assertFalse(Game.soundOn);
        assertEquals(Player.PREFETCHED, players[18].getState());
        assertTrue(game.messages.contains("Sound off"));
        // Switched back on for the tests that follow.
        game.keyPressed(Canvas.KEY_POUND);
        assertTrue(Game.soundOn);
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        Game game = InEmulator.game();
        SpaceTaxi midlet = (SpaceTaxi) InEmulator.midlet;
        // Calls the MIDlet's own start and pause, as the platform would.
        midlet.startApp();
        Thread.sleep(200);
        midlet.pauseApp();
        assertTrue(game.paused);
        // Lets the last frame finish before the tick is read.
        Thread.sleep(200);
        int tick = Game.tick;
        Thread.sleep(300);
        assertEquals(tick, Game.tick);
        midlet.startApp();
        assertFalse(game.paused);
        Thread.sleep(300);
        assertTrue(Game.tick > tick);
    }

    @Test
    public void theScreenShowsTheBallLightsAndRaisedPads() throws Exception {
        Game game = InEmulator.game();
        Pinball pinball = InEmulator.ballAt(120, 480);
        pinball.bulbGroups[2][0].setVisible(true);
        // Past any flash that an earlier test left.
        Game.tick += 10;
        // The right flipper is held so paint draws its raised pads.
        game.keyPressed(Canvas.KEY_NUM6);
        // A 176x220 screen is smaller than the 200x560 table on both axes, so the view scrolls.
        Image screen = Image.createImage(176, 220);
        game.paint(screen.getGraphics());
        game.keyReleased(Canvas.KEY_NUM6);
        // The view follows the ball as far as the table's right and bottom edges allow.
        int ofsX = 176 - 200, ofsY = 220 - 560;
        // Checks the ball colour at its pixel, then the lit bulb and the raised pad.
        assertEquals(0xE0E0E0, pixel(screen, 120 + ofsX, 480 + ofsY));
        assertEquals(0xFFE63C, pixel(screen, 35 + ofsX, 375 + ofsY));
        assertEquals(0xF0A028, pixel(screen, 110 + ofsX, 520 + ofsY));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha.
        return rgb[0] & 0xFFFFFF;
    }
}
