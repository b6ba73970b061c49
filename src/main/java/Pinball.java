import javax.microedition.lcdui.Image;

public class Pinball {
	
	public Game game;

	/**
	 * Score multiplier.
	 */
	public int multiplier = 1;
	
	/**
	 * Fixed-point scale of positions and velocities: 1024 units per pixel.
	 */
	public final int COORDINATE_MULTIPLIER = 1024;

	/*
	 * Level objects.
	 */
	
	public Image tile;
	public byte[] tileNumber;
	public Image[] padImage = new Image[4];
	
	static final byte EMPTY = 0,
			BALL_COLLISION = 1,
			BUMPER = 2,
			WALL = 3;
	
	/**
	 * Bumper walls.
	 */
	public Background[] walls;
	
	/**
	 * Hit targets.
	 */
	public Bumper[] targets;
	
	/**
	 * Groups of table lights.
	 */
	public Actor[][] bulbGroups;
	
	/**
	 * Transport ramps: entry region, exit position and exit velocity.
	 */
	public TouchRegion[] ramps;
	
	/**
	 * The transport ramp remembered during transit.
	 */
	public TouchRegion activeRamp = null;
	
	/**
	 * Pad mask frames, [pad][frame][]
	 */
	public byte[][][] padFrames;
	
	/**
	 * Top-left corner of each pad's 32x28 block in the mask.
	 */
	public int[][] padOffsets = {
		{ 106, 138 }, { 149, 137 },
		{ 64, 513 }, { 107, 513 } 
	};
	
	/*
	 * Game state variables.
	 */

	public int score = 0;
	public int lives = 3;
	public boolean ballInPlay = true;
	public int nextBonus = 100000;
	public int prevBonus = -100000;
	static final int PRECISION = 10, ONE = 1 << PRECISION, ONE_QUARTER = ONE >> 2;
	
	/**
	 * Time at which night shift ends, -1 when it is off.
	 */
	public int nightShiftEnd = -1;
	
	/**
	 * Deliveries during this ball; each one raises the delivery bonus by 1000.
	 */
	public int deliveries = 0;
	
	/**
	 * Ball position and velocity.
	 */
	public int ballX = 0, ballY = 0, ballVelX = 0, ballVelY = 0;
	
	/**
	 * Pad positions.
	 */
	public int[][] padRegion = {
		{ 105, 138 },
		{ 146, 138 },
		{ 63, 514 },
		{ 105, 514 },
	};

	/**
	 * Flipper polygon boundaries in the collision abstraction map.
	 * 
	 * { pivot, corner a, corner b, box origin, box size }
	 */
	public int[][][][] padZone = new int[][][][] {
			// used when kicking
			{
				{ { 105472, 147456 }, { 142336, 133120 }, { 142336, 172032 }, { 105472, 134144 }, { 34816, 35840 } },
				{ { 184320, 147456 }, { 147456, 172032 }, { 147456, 133120 }, { 150528, 134144 }, { 34816, 35840 } },
				{ { 62464, 532480 }, { 99328, 518144 }, { 99328, 557056 }, { 62464, 519168 }, { 34816, 35840 } },
				{ { 141312, 532480 }, { 104448, 557056 }, { 104448, 518144 }, { 107520, 519168 }, { 34816, 35840 } }
			},
			// used when bouncing
			{
				{ { 109568, 158720 }, { 138240, 142336 }, { 138240, 167936 }, { 109568, 142336 }, { 29696, 26624 } },
				{ { 180224, 158720 }, { 151552, 167936 }, { 151552, 142336 }, { 151552, 142336 }, { 29696, 26624 } },
				{ { 66560, 543744 }, { 95232, 527360 }, { 95232, 552960 }, { 66560, 527360 }, { 29696, 26624 } },
				{ { 137216, 543744 }, { 108544, 552960 }, { 108544, 527360 }, { 108544, 527360 }, { 29696, 26624 } }
			}
		};

	public boolean launched = false,
			gameOver = true,
			tilted = false;
	
	/**
	 * Set on launch; cleared when a top lane target is hit.
	 */
	public boolean skillShotArmed = false;
	
	/**
	 * 
	 * Pads of each flipper column:
	 * 	+----+----+
	 *  | 0  | 1  |
	 *  +----+----+
	 *  | 2  | 3  |
	 *  +----+----+
	 * 
	 */
	public int[][] flipperIndices = { { 0, 2 }, { 1, 3 } };
	
	public Pinball(Game game) {
		this.game = game;
		
		// The 2bpp table mask packs four cells per byte, so 28000 bytes expand to the 200x560 =
		// 112000 cells of tileNumber.
		byte[] mask = Game.loadBytes("/mask.2bpp", 0, 28000);
		tileNumber = new byte[112000];
		
		// expand 2bpp mask to bytes
		game.setProgress(14);
		// The lowest bit pair of each byte becomes the leftmost of its four cells.
		for (int i = 0; i < mask.length; ++i)
			for (int j = 0; j < 8; j += 2)
				tileNumber[(i << 2) + (j >> 1)] = (byte) ((mask[i] & (3 << j)) >>> j);

		tile = Game.loadImage("/table.png");
		game.setProgress(19);
		padImage[0] = Game.loadImage("/pad0.png");
		padImage[1] = Game.loadImage("/pad1.png");
		padImage[2] = Game.loadImage("/pad2.png");
		padImage[3] = Game.loadImage("/pad3.png");
		
		// prepare padFrames
		loadPadFrames();
				
		ramps = new TouchRegion[] {
			// exit at the upper left
			new TouchRegion(
					3 * COORDINATE_MULTIPLIER, 92 * COORDINATE_MULTIPLIER,
					16 * COORDINATE_MULTIPLIER, 16 * COORDINATE_MULTIPLIER,
					12 * COORDINATE_MULTIPLIER, 99 * COORDINATE_MULTIPLIER,
					1174, -1678
					),
			// exit at the right
			new TouchRegion(
					164 * COORDINATE_MULTIPLIER, 201 * COORDINATE_MULTIPLIER,
					16 * COORDINATE_MULTIPLIER, 16 * COORDINATE_MULTIPLIER,
					151 * COORDINATE_MULTIPLIER, 251 * COORDINATE_MULTIPLIER,
					-1678, 1174
				),
			// same exit as the previous one
			new TouchRegion(
					144 * COORDINATE_MULTIPLIER, 242 * COORDINATE_MULTIPLIER,
					16 * COORDINATE_MULTIPLIER, 16 * COORDINATE_MULTIPLIER,
					151 * COORDINATE_MULTIPLIER, 251 * COORDINATE_MULTIPLIER,
					-1678, 1174
				),
			// exit at the lower left, straight up
			new TouchRegion(
					3 * COORDINATE_MULTIPLIER, 388 * COORDINATE_MULTIPLIER,
					15 * COORDINATE_MULTIPLIER, 12 * COORDINATE_MULTIPLIER,
					10 * COORDINATE_MULTIPLIER, 392 * COORDINATE_MULTIPLIER,
					0, -2048
				)
			};
	
		game.setProgress(23);
		final Image dest = Game.loadImage("/dest.png");
		final Image bump = Game.loadImage("/bump.png");
		
		bulbGroups = new Actor[][] {
			// top lanes
			new Actor[] {
				new Actor(Game.loadImage("/space_01.png"), 23, 42, false),
				new Actor(Game.loadImage("/space_02.png"), 41, 42, false),
				new Actor(Game.loadImage("/space_03.png"), 59, 42, false),
				new Actor(Game.loadImage("/space_04.png"), 77, 42, false),
				new Actor(Game.loadImage("/space_05.png"), 95, 42, false),
			},
			// get the car
			new Actor[] {
				new Actor(Game.loadImage("/car_01.png"), 11, 326, false),
				new Actor(Game.loadImage("/car_02.png"), 20, 317, false),
				new Actor(Game.loadImage("/car_03.png"), 29, 308, false),
			},
			// night shift
			new Actor[] {
				new Actor(Game.loadImage("/nite_01.png"), 32, 371, false),
				new Actor(Game.loadImage("/nite_02.png"), 32, 385, false),
				new Actor(Game.loadImage("/nite_03.png"), 32, 399, false),
				new Actor(Game.loadImage("/nite_04.png"), 32, 413, false),
			},
			// pick up
			new Actor[] {
				new Actor(Game.loadImage("/in_01.png"), 115, 58, false),
				new Actor(Game.loadImage("/in_02.png"), 126, 69, false),
			},
			// more gas
			new Actor[] {
				new Actor(Game.loadImage("/gas_01.png"), 145, 290, false),
				new Actor(Game.loadImage("/gas_02.png"), 145, 304, false),
				new Actor(Game.loadImage("/gas_03.png"), 145, 318, false),
			},
			// ramp, taxi and destinations
			new Actor[] {
				new Actor(Game.loadImage("/ramp.png"), 9, 267, false),
				new Actor(Game.loadImage("/taxi.png"), 135, 46, false),
				new Actor(dest, 3, 71, false),
				new Actor(dest, 128, 236, false),
				new Actor(dest, 6, 405, false)
			},
			// new car
			new Actor[] {
				new Actor(Game.loadImage("/vas_01.png"), 60, 392, false),
				new Actor(Game.loadImage("/vas_02.png"), 55, 372, false),
				new Actor(Game.loadImage("/vas_03.png"), 50, 352, false),
				new Actor(Game.loadImage("/vas_04.png"), 45, 332, false),
				new Actor(Game.loadImage("/vas_05.png"), 40, 312, false),
			},
			// long ride
			new Actor[] {
				new Actor(Game.loadImage("/oik_01.png"), 124, 423, false),
				new Actor(Game.loadImage("/oik_02.png"), 130, 408, false),
				new Actor(Game.loadImage("/oik_03.png"), 136, 393, false),
			},
			//  multiplier
			new Actor[] {
				new Actor(Game.loadImage("/x_01.png"), 48, 245, false),
				new Actor(Game.loadImage("/x_02.png"), 43, 225, false),
				new Actor(Game.loadImage("/x_03.png"), 38, 205, false),
				new Actor(Game.loadImage("/x_04.png"), 33, 185, false),
				new Actor(Game.loadImage("/x_05.png"), 28, 165, false),
			},
			// various bumpers
			new Actor[] {
				new Actor(bump, 38, 60, false),
				new Actor(bump, 78, 73, false),
				new Actor(bump, 80, 216, false),
				new Actor(bump, 98, 291, false),
			}
		};
		
		game.setProgress(30);
		walls = new Background[] {
			new Background(183, 509, 16, 13, Game.loadBytes("/wall1.2bpp", 0, 52), false, tileNumber, 200),
			new Background(183, 379, 16, 19, Game.loadBytes("/wall2.2bpp", 0, 76), false, tileNumber, 200)
		};
		
		game.setProgress(36);
		targets = new Bumper[] {
			// walls that change frame on hit
			new Bumper(184320, 484352, 19456, 16384, null, walls[0]),
			new Bumper(187392, 351232, 17408, 16384, null, walls[1]),
			// top lanes
			new Bumper( 22528,  30720, 14336, 11264, bulbGroups[0][0], null),
			new Bumper( 40960,  30720, 14336, 11264, bulbGroups[0][1], null),
			new Bumper( 59392,  30720, 14336, 11264, bulbGroups[0][2], null),
			new Bumper( 77824,  30720, 14336, 11264, bulbGroups[0][3], null),
			new Bumper( 96256,  30720, 14336, 11264, bulbGroups[0][4], null),
			// long ride sequence
			new Bumper(166912, 335872, 18432, 16384, null, null),
			new Bumper(188416, 164864, 15360, 19456, null, null),
			new Bumper(105472,   2048, 19456, 21504, null, null),
			// new car sequence
			new Bumper(  8192, 188416, 24576, 24576, null, null),
			new Bumper(  4096, 111616, 23552, 26624, null, null),
			new Bumper(113664, 179200, 21504, 21504, null, null),
			// taxi combination
			new Bumper(156672,  59392, 20480, 22528, null, null),
			new Bumper(151552,  26624, 22528, 23552, null, null),
			new Bumper(117760,  21504, 22528, 22528, null, null),
			// get the car
			new Bumper(  3072, 327680, 16384, 15360, bulbGroups[1][0], null),
			new Bumper( 11264, 318464, 18432, 13312, bulbGroups[1][1], null),
			new Bumper( 19456, 303104, 19456, 19456, bulbGroups[1][2], null),
			// night shift
			new Bumper( 23552, 369664, 15360, 22528, bulbGroups[2][0], null),
			new Bumper( 23552, 392192, 15360, 14336, bulbGroups[2][1], null),
			new Bumper( 23552, 406528, 15360, 14336, bulbGroups[2][2], null),
			new Bumper( 23552, 420864, 15360, 22528, bulbGroups[2][3], null),
			// pick up
			new Bumper(117760, 47104, 17408, 20480, bulbGroups[3][0], null),
			new Bumper(128000, 61440, 24576, 22528, bulbGroups[3][1], null),
			// more gas
			new Bumper(152576, 285696, 15360, 23552, bulbGroups[4][0], null),
			new Bumper(152576, 309248, 15360, 14336, bulbGroups[4][1], null),
			new Bumper(152576, 323584, 15360, 20480, bulbGroups[4][2], null),
			// various bumpers
			new Bumper( 34816, 57344, 32768, 32768, bulbGroups[9][0], null),
			new Bumper( 75776, 70656, 32768, 32768, bulbGroups[9][1], null),
			new Bumper( 77824, 217088, 32768, 32768, bulbGroups[9][2], null),
			new Bumper( 96256, 293888, 32768, 32768, bulbGroups[9][3], null),
		};
	}
	
	public void reset() {
		score = 0;
		lives = 3;
		ballInPlay = true;

		ballVelX = 0;
		ballVelY = 0;
		ballX = 194560;
		ballY = 537600;
		
		nextBonus = 100000;
		
		nightShiftEnd = -1;
		
		launched = false;
		gameOver = false;
		tilted = false;
		
		deliveries = 0;
	}
	
	public void drain() {
		// Lives reaching zero ends the game; otherwise the ball returns to the start.
		if (--lives <= 0) {
			gameOver = true;
			
			game.showMessage(Localizer.translate("Game over"), 256);
			game.showMessage(score + "", 128);
			
			game.playSound(12);
		} else {
			game.showMessage(Localizer.translate("Crash"));
			game.playSound(0);
			
		}
		ballVelX = 0;
		ballVelY = 0;
		ballX = 98304;
		ballY = 143360;
		
		multiplier = 1;
		
		launched = false;
		tilted = false;
		nudgeCooldown = -256;
	}
	
	/**
	 * Frame 0 keeps the mask cells under each pad at rest; frame 1 is the raised pad, so blitPad
	 * can swap them into tileNumber.
	 */
	public void loadPadFrames() {
		padFrames = new byte[4][2][];
		// frame 0: copied from the table mask
		for (int i = 0; i < 4; ++i) {
			padFrames[i][0] = new byte[32 * 28];
			
			for (int y = 0; y < 28; ++y)
				for (int x = 0; x < 32; ++x)
					padFrames[i][0][x + y * 32] = tileNumber[(y + padOffsets[i][1]) * 200 + padOffsets[i][0] + x];
		}
		// frame 1: loaded from the pad mask files
		for (int i = 0; i < 4; ++i) {
			padFrames[i][1] = new byte[32 * 28];
			
			final byte[] mask = Game.loadBytes("/pad" + i + "_mask.2bpp", 0, 8 * 28);
			for (int y = 0; y < 28; ++y)
				for (int x = 0; x < 8; ++x)
					for (int j = 0; j < 8; j += 2)
						padFrames[i][1][(y << 5) + (x << 2) + (j >> 1)] = (byte) ((mask[(y << 3) + x] & (3 << j)) >>> j);
		}
	}
	
	/**
	 * The frame is 0 for the resting pad, 1 for the kicked pad.
	 */
	public void blitPad(int flipper, int frame) {
		// copy the offsetted image into the level buffer
		int target = padOffsets[flipper][0] + padOffsets[flipper][1] * 200;
		int source = 0;
		for (int y = 0; y < 28; ++y, target += 200, source += 32)
			System.arraycopy(padFrames[flipper][frame], source, tileNumber, target, 32);
	}
	
	/**
	 * Return true iff P resides inside the pad zone's box and triangle.
	 */
	public boolean insideZone(int[][] zone, int px, int py) {
		// The bounding box rejects most points before the three cross products are computed.
		if (py < zone[3][1] || px < zone[3][0] || px >= zone[3][0] + zone[4][0]
				|| py >= zone[3][1] + zone[4][1])
			return false;

		// All three edge tests must agree in sign, so the corner order in padZone sets which side
		// counts as inside.
		if (crossSign(zone[0][0], zone[0][1], zone[1][0], zone[1][1], px, py)
			&& crossSign(zone[1][0], zone[1][1], zone[2][0], zone[2][1], px, py)
			&& crossSign(zone[2][0], zone[2][1], zone[0][0], zone[0][1], px, py))
			return true;
		
		return false;
	}
	
	/**
	 * Rotate a group of bulbs, direction:<br>
	 * 0 : left
	 * 1 : right
	 */
	public void rotateLights(int index, int direction) {
		// Lane lights stay put while the skill shot is armed, so the lit skill-shot lane cannot be
		// moved onto by the flippers.
		if (skillShotArmed)
			return;
		
		if (bulbGroups[index].length > 1) {
			if (direction == 0) {
				final int first = bulbGroups[index][0].getState();
				for (int i = 0; i < bulbGroups[index].length - 1; ++i)
					bulbGroups[index][i].setState(bulbGroups[index][i + 1].getState());
				bulbGroups[index][bulbGroups[index].length - 1].setState(first);
			} else if (direction == 1) {
				final int last = bulbGroups[index][bulbGroups[index].length - 1].getState();
				for (int i = bulbGroups[index].length - 1; i > 0; --i)
					bulbGroups[index][i].setState(bulbGroups[index][i - 1].getState());
				bulbGroups[index][0].setState(last);
			}
		}
	}
	
	public int addScore(int unit) {
		if (tilted)
			return 0;
		
		// Night shift doubles every award until Game.time passes nightShiftEnd.
		if (nightShiftEnd > Game.time) {
			score += 2 * unit * multiplier;
			return 2 * unit * multiplier;
		} else {
			score += unit * multiplier;
			return unit * multiplier;
		}
	}
	
	/**
	 * Award an extra ball if criterions satisfy.
	 */
	public void checkExtraBall() {
		if (score >= nextBonus) {
			// Each extra ball doubles the threshold: 100000, 200000, 400000 and on.
			nextBonus = nextBonus << 1;
			
			game.showMessage(Localizer.translate("Extra ball!"));
			game.showMessage(Localizer.translate("NEXT ONE AT"));
			game.showMessage(nextBonus + "");
			game.playSound(1);
			
			lives += 1;
		}
	}
	
	public boolean crossSign(int ox, int oy, int ax, int ay, int px, int py) {
		// Sign of the 2D cross product of (P - O) and (P - A); zero counts as inside, so points on
		// an edge pass.
		return (((px - ox) * (py - ay) - (px - ax) * (py - oy)) >= 0);
	}
	
	/**
	 * Check for transport ramps.
	 */
	public boolean checkRamps() {
		// check pinball collision of concern:
		//   - transport ramps
		for (int i = 0; i < ramps.length; ++i) {
			if (ramps[i].touch(ballX, ballY)) {
				activeRamp = ramps[i];
				ballX = activeRamp.exitX; ballY = activeRamp.exitY;
				// A jitter of up to a quarter pixel per frame is added on each axis.
				ballVelX = activeRamp.exitVelX + Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);
				ballVelY = activeRamp.exitVelY + Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);

				// award 200 points on hit
				addScore(200);
				
				switch (i) {
				// deliver to a lit destination
				case 0:
				case 2:
				case 3:
					// Ramp 0 maps to destination light 2, ramps 2 and 3 to lights 3 and 4; ramp 1
					// has no destination.
					final Actor light = bulbGroups[5][i == 0 ? 2 : i + 1];
					if (light.getState() != 0) {
						game.playSound(16);
						light.setState(0);
	
						game.showMessage(Localizer.translate("Thanks!"));
						// Each delivery in the same ball raises the reward by 1000, starting at
						// 5000.
						game.showMessage("+" + addScore(deliveries++ * 1000 + 5000));
					}
					break;
				default:
				}
				
				game.playSound(2);

				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the ball hits unpressed targets.
	 */
	public boolean checkTargets() {
		for (int i = 0; i < targets.length; ++i) {
			if (targets[i].hit(ballX, ballY, ballVelX, ballVelY)) {
				final Actor actor = targets[i].actor;
				final Background background = targets[i].background;
				switch (i) {
				case 0:
				case 1:
					background.setFrame(true);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: {
					// A lit lane gives nothing more; state 2 marks the randomly chosen skill-shot
					// lane.
					if (actor.getState() == 1)
						return true;
					if (actor.getState() == 2) {
						// bonus call of skill shot
						game.showMessage(Localizer.translate("SKILL SHOT"));
						game.showMessage("+" + addScore(2000));
						game.playSound(22);
					}
					// disarm skill shot if spun anything else
					if (skillShotArmed) {
						for (int j = 0; j < bulbGroups[0].length; ++j) {
							if (bulbGroups[0][j].getState() == 2)
								bulbGroups[0][j].setState(0);
							skillShotArmed = false;
						}
					}
					actor.setVisible(true);
					addScore(100);
					for (int j = 0; j < bulbGroups[0].length; ++j)
						if (bulbGroups[0][j].isOn() == false) {
							game.playSound(8);
							return true;
						}

					game.playSound(9);
					int j = 0;
					// All five lanes lit: they are cleared and the next multiplier light turns on,
					// giving 2x to 6x.
					for (j = 0; j < bulbGroups[0].length; ++j)
						bulbGroups[0][j].setVisible(false);
					for (j = 0; j < bulbGroups[8].length; ++j)
						if (bulbGroups[8][j].isOn() == false) {
							bulbGroups[8][j].setVisible(true);
							multiplier = j + 2;
							break;
						}
					// When all multiplier lights are already lit, the multiplier stays at 6X.
					game.showMessage(Localizer.translate("Multiplier") + " " + multiplier + "X");
					game.showMessage("+" + addScore(5000));
					game.playSound(13);
					break;
				}
				case 7:
				case 8:
					break;
				case 9:
					// The long ride needs targets 7 then 8 hit in order, then 9 within 256 time
					// units of 7.
					if (targets[7].lastHitTime < targets[8].lastHitTime
							&& targets[9].lastHitTime - targets[7].lastHitTime < 256) {
						// activate long ride
						targets[7].lastHitTime = targets[8].lastHitTime = targets[9].lastHitTime = -1;

						int j = 0;
						for (j = 0; j < bulbGroups[7].length; ++j)
							if (bulbGroups[7][j].isOn() == false) {
								bulbGroups[7][j].setVisible(true);
								break;
							}
						game.playSound(17);
						game.showMessage(Localizer.translate("Long ride!"));
						game.showMessage("+" + addScore((j + 1) * 1000));
					} else
						return true;
					break;
				case 12:
					// Target 12 completes the new car only after 10 then 11, and within 512 time
					// units of 10.
					if (targets[10].lastHitTime < targets[11].lastHitTime
							&& targets[12].lastHitTime - targets[10].lastHitTime < 512) {
						// activate new car
						if (bulbGroups[5][0].getState() != 0) {
							targets[10].lastHitTime = targets[11].lastHitTime = targets[12].lastHitTime = -1;
							bulbGroups[5][0].setDelay(1500);
							int j = 0;
							for (j = 0; j < bulbGroups[6].length; ++j)
								if (bulbGroups[6][j].isOn() == false) {
									bulbGroups[6][j].setVisible(true);
									break;
								}
							game.showMessage(Localizer.translate("New car"));
							game.showMessage("+" + addScore((j + 1) * 1000));
						} else
							addScore(500);
						game.playSound(17);
					} else
						return true;
					break;
				case 13:
				case 15:
					// the left and right triangle combination
					if (bulbGroups[5][1].getState() != 0) {
						// Triangle order can run either way through target 14, finishing within
						// 128 time units.
						if ((targets[13].lastHitTime < targets[14].lastHitTime
								&& targets[15].lastHitTime - targets[13].lastHitTime < 128)
							|| (targets[15].lastHitTime < targets[14].lastHitTime
									&& targets[13].lastHitTime - targets[15].lastHitTime < 128)) {
							targets[13].lastHitTime = targets[14].lastHitTime = targets[15].lastHitTime = -1;
							bulbGroups[5][1].setVisible(false);
							// Lights 2 to 4 of group 5 are the destinations; the chosen one is lit
							// for delivery.
							bulbGroups[5][Game.randomRange(2, 5)].setState(2);
							
							game.playSound(17);
							game.showMessage("+" + addScore(4000));
						} else
							return true;
					}
					break;
				case 14:
					break;
				case 16:
				case 17:
				case 18:
					if (actor.getState() == 1)
						return true;
					// collect car and enable UFO
					actor.setVisible(true);
					addScore(100);
					for (int j = 0; j < bulbGroups[1].length; ++j)
						if (bulbGroups[1][j].isOn() == false)
							return true;

					bulbGroups[1][0].setVisible(false);
					bulbGroups[1][1].setVisible(false);
					bulbGroups[1][2].setVisible(false);
					bulbGroups[5][0].setState(2);
					game.playSound(10);
					game.showMessage(Localizer.translate("Get car"));
					game.showMessage("+" + addScore(1000));
					break;
				case 19:
				case 20:
				case 21:
				case 22:
					if (actor.getState() == 1)
						return true;
					// The night shift lights cannot be collected again while a shift runs.
					if (nightShiftEnd > -1)
						return true;
					actor.setVisible(true);
					addScore(100);
					for (int j = 0; j < bulbGroups[2].length; ++j)
						if (bulbGroups[2][j].isOn() == false)
							return true;

					game.playSound(14);
					game.showMessage(Localizer.translate("Nightshift"));
					game.showMessage(Localizer.translate("2 x scores"));
					// Night shift lasts 500 Game.time units from completion.
					nightShiftEnd = Game.time + 500;
					for (int j = 0; j < bulbGroups[2].length; ++j)
						bulbGroups[2][j].setState(2);
					break;
				case 23:
				case 24:
					if (actor.getState() == 1)
						return true;
					actor.setVisible(true);
					addScore(100);
					for (int j = 0; j < bulbGroups[3].length; ++j)
						if (bulbGroups[3][j].isOn() == false)
							return true;

					bulbGroups[3][0].setVisible(false);
					bulbGroups[3][1].setVisible(false);
					game.playSound(15);
					game.showMessage(Localizer.translate("Pick up"));
					game.showMessage("+" + addScore(2000));
					bulbGroups[5][1].setState(2);
					break;
				case 25:
				case 26:
				case 27:
					if (actor.getState() == 1)
						return true;
					actor.setVisible(true);
					addScore(100);
					for (int j = 0; j < bulbGroups[4].length; ++j)
						if (bulbGroups[4][j].isOn() == false)
							return true;

					bulbGroups[4][0].setVisible(false);
					bulbGroups[4][1].setVisible(false);
					bulbGroups[4][2].setVisible(false);
					game.playSound(10);
					game.showMessage(Localizer.translate("More gas"));
					game.showMessage("+" + addScore(3000));
					break;
				case 28:
				case 29:
				case 30:
				case 31:
					// light the bumper briefly
					actor.setVisible(true);
					actor.setDelay(3);
					break;
				default:
				}

				// release the following targets
				for (int j = i + 1; j < targets.length; ++j)
					targets[j].pressed = false;

				return true;
			}
		}
		return false;
	}

	/**
	 * Kickout time done from transport ramp.
	 */
	public boolean checkRampTimeout() {
		if (activeRamp != null) {
			// A ramp holds the ball for one second after it was last touched, then releases it.
			if (activeRamp.lastTouchTime + 1000L < System.currentTimeMillis()) {
				activeRamp = null;
				game.playSound(3);
				Game.pause(10);

				return false;
			} else
				return true;
		}
		return false;
	}
	
	/**
	 * Swing the flipper.
	 */
	public void kickFlipper(int column) {
		rotateLights(0, column);
		int i = 0;
		while (i < flipperIndices[column].length) {
			int j = flipperIndices[column][i];
			blitPad(j, 1);
			if (insideZone(padZone[0][j], ballX, ballY)) {
				final int[][] zone = padZone[0][j];

				int dx, dy, dist, force;
				switch (column) {
				case 0:
					dx = ballX - zone[0][0];
					// Half a pixel is added so the pivot sits a little above the measured point.
					dy = ballY - zone[0][1] + (ONE >> 1);
					dist = (Game.sqrt(((dx * dx + dy * dy) >> 12)) << 2);
					// kick strength grows with the distance from the pivot
					force = (ONE >> 1) + (ONE + (ONE >> 1)) * dist / (ONE << 4);
					// The velocity is the radius turned a quarter turn, so the ball leaves at
					// right angles to the flipper arm.
					ballVelX = dy * force / dist;
					ballVelY = -dx * force / dist;
					// separate ball from wall
					ballY = zone[3][1] - ONE;
					break;
				case 1:
					dx = -(ballX - zone[0][0]);
					dy = ballY - zone[0][1] + (ONE >> 1);
					dist = (Game.sqrt(((dx * dx + dy * dy) >> 12)) << 2);
					force = (ONE >> 1) + (ONE + (ONE >> 1)) * dist / (ONE << 4);
					ballVelX = -dy * force / dist;
					ballVelY = -dx * force / dist;

					// separate ball from wall
					ballY = zone[3][1] - ONE;
					break;
				}

				game.playSound(6);
				Game.pause(10);

				break;
			}
			
			++i;
		}
	}
	
	/**
	 * Check wall collision against flipper columns index.
	 */
	public void flipperBounce(int column) {
		for (int i = 0; i < flipperIndices[column].length; ++i) {
			int j = flipperIndices[column][i];
			blitPad(j, 0);
			if (insideZone(padZone[1][j], ballX, ballY)) {
				final int[][] zone = padZone[1][j];

				switch (column) {
				case 0:
					// The bounce keeps half of the vertical speed and adds two pixels per frame
					// upward.
					ballVelY = -Math.abs(ballVelY >> 1) - (ONE << 1);
					ballY = zone[3][1] - ONE;
					break;
				case 1:
					ballVelY = -Math.abs(ballVelY >> 1) - (ONE << 1);
					ballY = zone[3][1] - ONE;
					break;
				}
			}
		}
	}

	/**
	 * Frames since the last nudge, counting down from 12; above -256 another
	 * nudge counts as a tilt warning.
	 */
	public int nudgeCooldown = -256;
	
	/**
	 * Nudges in close succession; the second one tilts the table.
	 */
	public int tiltWarnings = 0;

	/**
	 * Time of the last launch.
	 */
	public int launchTime = 0;
	
	public void nudge(int dir) {
		if (!launched)
			return;
		// A nudge within 268 frames of the previous one counts as a warning; the second in a row
		// tilts.
		if (nudgeCooldown > -256)
			tiltWarnings += 1;
		else
			tiltWarnings = 0;
		
		final int LEFT = 4;
		final int RIGHT = 8;
		final int DOWN = 1; // lift effect
		
		if (tiltWarnings == 1)
			game.showMessage(Localizer.translate("WARNING!"));
		else if (tiltWarnings == 2) {
			game.playSound(11);
			game.showMessage(Localizer.translate("TILT!"));
			game.flash(5);
			game.flash(9);
			// disallow score additions
			tilted = true;
			// disallow other effects
			for (int group = 0; group < bulbGroups.length; ++group)
				for (int light = 0; light < bulbGroups[group].length; ++light)
					bulbGroups[group][light].setVisible(false);
			return;
		}
		// This branch always runs, since an unlaunched table returned earlier.
		if (launched) {
			int pushX = 0;
			int pushY = 0;
			game.playSound(7);

			if ((dir  & LEFT) != 0) {
				// Sideways nudges add 384 to 511 units toward that side, about half a pixel per
				// frame.
				pushX = Game.randomRange(-128, 0) - 384;
				pushY = Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);
			} else if ((dir & RIGHT) != 0) {
				pushX = Game.randomRange(1, 129) + 384;
				pushY = Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);
			} else if ((dir & DOWN) != 0) {
				pushX = Game.randomRange(-ONE_QUARTER, ONE_QUARTER);
				pushY = Game.randomRange(-128, 0) - 384 - ONE_QUARTER;
			} else {
				// add a bit randomness
				pushX = Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);
				pushY = Game.randomRange(-ONE_QUARTER, ONE_QUARTER + 1);
			}

			ballVelX += pushX;
			ballVelY += pushY;
		}
		
		// don't tilt for another few frames
		nudgeCooldown = 12;
	}

	public int getNudgeCooldown() {
		return nudgeCooldown;
	}
	
	/**
	 * Launch the ball with the given force.
	 */
	public void launchBall(int force) {
		game.playSound(4);
		// The launch is straight up; a force of 100 gives four pixels per frame.
		ballVelX = 0;
		ballVelY = (-4 * ONE) * force / 100;
		ballX = 194560;
		ballY = 537600;
		
		launched = true;
		for (int j = 0; j < bulbGroups.length; ++j)
			for (int k = 0; k < bulbGroups[j].length; ++k)
				bulbGroups[j][k].setVisible(bulbGroups[j][k].visible);
		// randomly set on skillshot
		bulbGroups[0][Game.randomRange(0, bulbGroups[0].length)].setState(2);
		// reset walls
		for (int i = 0; i < walls.length; ++i)
			walls[i].setFrame(walls[i].autoFlip);
		
		Game.pause(10);
		
		launchTime = Game.time;
		
		skillShotArmed = true;
		
		deliveries = 0;
	}

	public void updatePhysics() {
		nudgeCooldown--;
		
		// Ending the shift turns its lights off and sets the marker back to -1.
		if (nightShiftEnd > -1 && Game.time > nightShiftEnd) {
			game.showMessage(Localizer.translate("SHIFT ENDS"));
			for (int j = 0; j < bulbGroups[2].length; ++j)
				bulbGroups[2][j].setState(0);
			nightShiftEnd = -1;
		}
		// While the ball waits in a ramp, physics is suspended.
		if (checkRampTimeout()) {
			// the ball is inside a transport ramp
			checkExtraBall();
			return;
		}
		// mutate ball position
		ballX += ballVelX; ballY += ballVelY;
		// gravity acceleration
		if ((ballVelY += 8) >= 0) {
			// full gravity while ball is falling
			ballVelY += 16;
		} else if (ballVelY > -(ONE << 1)) {
			// drag during hops
			ballVelY += 16 * -ballVelY >> 11;
		}

		boolean hitBumper = false, hitWall = false;
		int tilesHit = 0, innerHit = 0;
		int normalX = 0, normalY = 0;
		// check corners
		int probeX = (ballX >> PRECISION) - 3, probeY = (ballY >> PRECISION) - 3;
		// Row 560 is the bottom of the 200x560 mask, so a ball whose probe reaches it is drained
		// before any tile is read.
		if (probeY >= 560) {
			drain();
			return;
		}

		// check inside tiles
		{
			int i = 1;
			int row = probeY + i - 1;
			int rowStart = row * 200;
			for (; i < 6; ++i) {
				++row;
				rowStart += 200;
				for (int j = 1; j < 6; ++j) {
					// Rows above the mask read as solid and rows below as empty, so the probe
					// never indexes outside tileNumber vertically.
					byte t = row < 0 ? BALL_COLLISION : row >= 560 ? EMPTY : tileNumber[rowStart + (probeX + j)];
					
					if (t == WALL)
						hitWall = true;
					else if (t > 0) {
						// Index is i*7 + j into the 7x7 tileDir table; the probe cell (j, i) lies
						// at pixel (probeX + j, probeY + i), as row starts one above and is advanced
						// before reading.
						int coords = tileDir[(i << 3) - i + j];
						if (t == BUMPER)
							hitBumper = true;
						
						// Each table value packs (nx + 1024) << 16 | (ny + 1024), so subtracting
						// ONE recovers a signed component; the sums are averaged by tilesHit
						// further down.
						normalX += (coords >> 16) - ONE; normalY += (coords & 0xffff) - ONE;
						tilesHit += 1;
						// corners of the 5x5 block don't count as inner hits
						if (j != 1 && j != 5 || i != 1 && i != 5)
							innerHit += 1;
					}
				}
			}
		}
		// Targets are only tested while the ball touches a wall or bumper tile; any frame without
		// such contact releases every pressed target.
		if (!hitWall && !hitBumper)
			for (int i = 0; i < targets.length; ++i)
				targets[i].pressed = false;
		else if (checkTargets() == false)
			checkRamps();
		
		if (tilted)
			for (int group = 0; group < bulbGroups.length; ++group)
				for (int light = 0; light < bulbGroups[group].length; ++light)
					bulbGroups[group][light].setVisible(false);
		
		// Contact only on the outer ring of the probe is ignored, so edge cells add to the normal
		// only after a deeper hit.
		if (innerHit == 0) {
			checkExtraBall();
			return;
		}
		
		// check edge columns
		{
			int i = 0;
			int row = probeY + i - 1;
			int rowStart = row * 200;
			for (; i < 7; ++i) {
				++row;
				rowStart += 200;
				// j steps 0 then 6, reading only the left and right columns of the 7x7 block.
				for (int j = 0; j < 7; j += 6) {
					byte t = row < 0 ? BALL_COLLISION : row >= 560 ? EMPTY : tileNumber[rowStart + (probeX + j)];
					
					if (t == WALL) {
						// wall cells give no normal
					} else if (t > 0) {
						int coords = tileDir[(i << 3) - i + j];
						if (t == BUMPER)
							hitBumper = true;
						
						normalX += (coords >> 16) - ONE; normalY += (coords & 0xffff) - ONE;
						tilesHit += 1;
					}
				}
			}
		}
		// check edge rows
		for (int i = 0; i < 7; i += 6) {
			int row = probeY + i;
			int rowStart = row * 200;
			for (int j = 1; j < 6; ++j) {
				byte t = row < 0 ? BALL_COLLISION : row >= 560 ? EMPTY : tileNumber[rowStart + (probeX + j)];
				
				if (t == WALL) {
					// wall cells give no normal
				} else if (t > 0) {
					int coords = tileDir[(i << 3) - i + j];
					if (t == BUMPER)
						hitBumper = true;
					
					normalX += (coords >> 16) - ONE; normalY += (coords & 0xffff) - ONE;
					tilesHit += 1;
				}
			}
		}
		// get impact vector
		normalX /= tilesHit; normalY /= tilesHit;
		// Normals that cancel out give no direction to bounce off.
		if (normalX == 0 && normalY == 0)
			return;
		
		// do a projection against incident motion
		long alpha = -(((long) normalX * ballVelX + (long) normalY * ballVelY) << 20) /
				((long) normalX * normalX + (long) normalY * normalY);
		
		if (alpha < 0)
			return;
		
		// Example: n = (0, -1024) and v = (0, 2048) give alpha = 2 << 20 and vectCan = (0, -2048),
		// exactly cancelling the downward speed.
		int vectCanX = (int) ((alpha * normalX) >> 20);
		int vectCanY = (int) ((alpha * normalY) >> 20);
		
		if (hitBumper && tilted == false) {
			if (ballY >> PRECISION < 435) {
				// Bumpers add 2.5 times the cancelling vector, so the normal speed reverses at 1.5
				// times its size, plus a jitter of up to 1/16 pixel per frame.
				ballVelX += vectCanX + vectCanX + (vectCanX >> 1) + Game.randomRange(-(ONE >> 4), (ONE >> 4) + 1);
				ballVelY += vectCanY + vectCanY + (vectCanY >> 1) + Game.randomRange(-(ONE >> 4), (ONE >> 4) + 1);
				
				game.playSound(5);
			} else {
				ballVelX += vectCanX + vectCanX + (vectCanX >> 1) + Game.randomRange(-(ONE >> 4), (ONE >> 4) + 1);
				ballVelY += vectCanY + vectCanY + (vectCanY >> 1) + Game.randomRange(-(ONE >> 4), (ONE >> 4) + 1);
				
				game.playSound(21);
			}
			// clamp off edges on bumper crash
			if (ballVelX < -2170 || ballVelX > 2170 ||
				ballVelY < -2170 || ballVelY > 2170) {
				// The squared speed is shifted down 12 bits before the root and the result up 2
				// bits, which keeps the sum inside int range; dist is then in the same units as
				// the velocity.
				final int dist = (Game.sqrt(((ballVelX * ballVelX + ballVelY * ballVelY) >> 12)) << 2);
				// Speeds are scaled back to a length of 3072, three pixels per frame, keeping the
				// direction.
				if (dist > 3072) {
					ballVelX = ballVelX * 3072 / dist;
					ballVelY = ballVelY * 3072 / dist;
				}
			}
			// pause during bumper interaction
			addScore(10);
			Game.pause(100);
		} else {
			// don't pause here, make movement fluid
			ballVelX += (vectCanX + vectCanX + vectCanX) >> 1;
			ballVelY += (vectCanY + vectCanY + vectCanY) >> 1;
			// friction on flat planes
			ballVelX = (ballVelX << 5) - ballVelX >> 5;
			ballVelY = (ballVelY << 5) - ballVelY >> 5;
		}
		
		// award extra ball on collision
		checkExtraBall();
	}

	/**
	 * Surface normal for each probe cell of the 7x7 block around the ball.
	 * Lookup key: (y * 7 + x)
	 * Lookup value: (nx + 1024) << 16 | (ny + 1024)
	 */
	private int[] tileDir = {
		114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012,
		122947128, 114558676, 97060755, 67110912, 37095315, 19597012, 11208248,
		130745667, 127075785, 114558676, 67110912, 19597012, 7079369, 3409219,
		134218752, 134218752, 134218752, 0, 1024, 1024, 1024,
		130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572,
		122945991, 114557227, 97058924, 67108864, 37093484, 19595563, 11207111,
		114557227, 104333483, 88277044, 67108864, 45875252, 29819051, 19595563
	};
}
