/*
 * Runs the per-tick logic of a side-scrolling launch game, and update branches on state. In state
 * 1 everything scrolls left until the incoming target reaches x 5. That switches to state 2, the
 * aiming phase, where player and shot animate on timers and the crosshair moves by direction while
 * collision sweeps undo blocked moves. updateActorState is a frame-timed state machine that takes
 * the player through idle, launch, flight, landing and failure states. stepPhysics integrates
 * velocity and gravity in hundredths of a pixel. reset must run before update, because it creates
 * the arrays and objects every other method uses.
 */
package norsarix;

import gameobject.Platform;
import gameobject.Scenery;
import gameobject.Sprite;

import util.GameConfig;

public final class GameView {
	
	/**
	 * Added to velocityY each physics step; velocities are in hundredths of a pixel per step.
	 */
	int gravity = 80;
	/**
	 * Added to velocityX each step. Its sign flips on each wall bounce, and launchShot resets it
	 * to -80.
	 */
	int accel = -80;
	int velocityX, velocityY;
	
	/**
	 * When set, stepPhysics returns after the vertical update, leaving x and velocityX untouched.
	 */
	public boolean horizontalFrozen;
	
	///////////////////////
	// Game engine objects
	///////////////////////
	
	public Sprite player;
	Platform shot;
	Platform target;
	Platform nextShot;
	Sprite coins[];
	Scenery sun;
	Scenery cloud;
	Scenery pipes[];
	Scenery obstacles[];
	
	/**
	 * 1 scrolls the world toward the next target; any other value runs the aiming and animation
	 * branch of update.
	 */
	public int state;
	/**
	 * Crosshair move while aiming: 1 up, 2 down, 3 left, 4 right. In the idle timer of a type-0
	 * shot, any value above 0 restarts the wait.
	 */
	public int direction;
	public boolean hasStarted;
	/**
	 * True from launch until stepPhysics lands the ball on the target.
	 */
	public boolean flying;
	/**
	 * Set when the ball rests on the target or has fallen out of view. It enables the shot timers
	 * while idle and the platform handover in tickPhase.
	 */
	public boolean hooked;
	
	public int strikes;
	public int score;
	public int hits;
	public int coinsCollected;
	public int difficulty;
	public int lives;
	public int retries;
	
	/**
	 * Rise plus run from the launch point to the crosshair, recomputed each idle tick.
	 */
	public int range;
	public int aimX, aimY;
	/**
	 * Last crosshair and power accepted, which sweepCollision restores when a move hits a box.
	 */
	int savedAimX, savedAimY;
	public int power;
	int savedPower;
	
	/**
	 * Position the ball returns to after a failed turn, saved at launch and when an aiming phase
	 * begins.
	 */
	int anchorX, anchorY;
	/**
	 * Ring buffer of crosshair points written by recordTrail.
	 */
	public int[][] trail;
	int trailIndex;
	int waitCount;
	/**
	 * Ring buffer of ball positions {x, y, 0}, one every second flight step.
	 */
	public int[][] history;
	int historyIndex;
	
	public GameConfig config;
	/**
	 * Tick counts for the charging (type 1) and sleeping (type 3) shot timers in updateActorState.
	 */
	int chargeLimit;
	int timeout;
	int sleepLimit;
	
	public final void update() {
		switch (state) {
			case 1: {
				// Player, shot and next shot only scroll; the target, in role 3, also ends the
				// phase when it arrives.
				tickPhase(player, 1);
				tickPhase(shot, 2);
				tickPhase(target, 3);
				tickPhase(nextShot, 4);
				
				// The sun moves by its speed and resets to x 0 after passing minus 100 screen
				// widths. With a 128-pixel screen and speed -10, that is 12800 / 10, about 1281
				// ticks.
				updateObstacle(sun, -GameConfig.screenWidth * 100, 4);
				
				updateClouds();
				updatePipes();
				updateItems();
				
				// A type-2 target always shows pose 0 while the world scrolls.
				if (target.state == 2 && target.pose != 0) {
					target.pose = 0;
				}
			}
			break;
			
			default:
				//////////////////
				// Animate actors
				//////////////////
				animate(player);
				animate(shot);
				
				/////////////////////////////////////////////////////////
				// Control the size of power charging and crosshair coord
				/////////////////////////////////////////////////////////
				if (player.state == 0) {
					// The crosshair only moves while the player idles, and its last accepted state
					// is saved first so that a blocked move can be undone.
					savedAimX = aimX;
					savedAimY = aimY;
					savedPower = power;
					
					// y1 is the crosshair's height above player.y - 22, and x1 is its distance
					// right of player.x + 30, floored at 1 so the division below can't be by zero.
					int y1 = -(aimY - (player.y - 22));
					int x1 = aimX - (player.x + 30);
					if (x1 <= 0) x1 = 1;

					range = y1 + x1;
					
					// Steepness scaled by 255 sets power to the first threshold index it doesn't
					// exceed; y1 10 with x1 20 gives 127. Above every threshold, power keeps its
					// old value.
					int powerLevel = (y1 * 255) / x1;
					for (int c = 0; c < GameConfig.powerThresholds.length; c++) {
						if (powerLevel <= GameConfig.powerThresholds[c]) {
							power = c;
							break;
						}
					}
					
					// The move comes after power is computed, so power trails the crosshair by one
					// tick.
					switch (direction) {
						case 1:
							--aimY;
							break;
						case 2:
							aimY++;
							break;
						case 3:
							aimX--;
							break;
						case 4:
							
							aimX++;
							break;
					}
					
					///////////////////////////////////////////////////
					// Check if the line crosses any platform fragments
					///////////////////////////////////////////////////
					sweepCollision(0, 5, player.x + 28, player.y - 18 - 55, 0, 11, 2, 11);
					// Each sweep tests box c at origin + (x*c, y*c) for c from from to to-1. The
					// sweep above is a column of five 2x11 boxes from player.y - 73, this one is
					// nine 5x2 boxes stepping 5 right and 2 down, the next is a row of five 11x2
					// boxes at player.y - 18, and the last steps 2 left and 5 up from player.x +
					// 88.
					sweepCollision(0, 9, player.x + 28, player.y - 18 - 60, 5, 2, 5, 2);
					sweepCollision(0, 5, player.x + 28, player.y - 18, 11, 0, 11, 2);
					sweepCollision(0, 9, player.x + 28 + 60, player.y - 18, -2, -5, 5, 2);
				}
			break;
			
		}
		
		///////////////////////////////////////////////////////////////////////
		// If an obstacle passes the player, recycle for an infinite game world
		///////////////////////////////////////////////////////////////////////
		for (int c2 = 0; c2 < obstacles.length; c2++) {
			// Obstacles use resetObject indexes 0-3, matching their slots, and each is recycled
			// once x falls below -500.
			updateObstacle(obstacles[c2], -500, c2);
		}
		
		/////////////////////////////////////////////////////////////////////////
		// Check if player has picked up any coins or if a coin should be erased
		/////////////////////////////////////////////////////////////////////////
		checkCoins();
	}
	
	public final void recordTrail() {
		// The index advances before the write, so the first point after clearTrail lands in slot
		// 1; with two slots, writes alternate 1, 0, 1.
		trailIndex = trailIndex < trail.length - 1 ? trailIndex + 1 : 0;
		trail[trailIndex][0] = aimX;
		trail[trailIndex][1] = aimY;
	}
	
	/**
	 * Coin state 1 is live and state 2 is a pickup animation that counts type up. Because type++ >
	 * 15 tests the old value, a coin is recycled on the 17th tick after pickup.
	 */
	private void checkCoins() {
		for (int c = 0; c < coins.length; c++) {
			switch (coins[c].state) {
				case 1:
					// The player box is 10x15, 5 right of player.x and 15 above the sprite's top;
					// the coin box is 15x15 at the coin's position.
					if (overlaps(
						//the player's box minus feet
						player.x + 5, player.y - player.getHeight() - 15,
						10, 15,
						
						//the coin's box
						coins[c].x, coins[c].y,
						15, 15
					)) {
						coins[c].state = 2;
						coins[c].type = 0;
						
						//a heart raises the coin count, any other item scores
						if (coins[c].counter == 5) {
							// resetObject gives counter 5 only to slot 2, while reset sets
							// counters 0, 1 and 2, so no coin is a heart before the first recycle.
							coinsCollected++;
						} else {
							score += 50;
						}
						
						if (config.effects == 1)
							config.onCoinCollected();
					}
				break;
				
				
				case 2:
					// Coin slots map to resetObject indexes 7-9.
					if (coins[c].type++ > 15)
						resetObject(c + 7);
				break;
			}
		}
	}
	
	/**
	 * Treats the crosshair as a 3x3 box. The first box hit restores the saved crosshair and power
	 * and stops the loop; later sweeps then test the restored position.
	 */
	private void sweepCollision(int from, int to, int originX, int originY, int x, int y, int w, int h) {
		
		for (int c = from; c < to; c++) {
			if (overlaps(
				aimX, aimY,
				3, 3,
				
				originX + (x * c), originY + (y * c),
				w, h
			)) {
				aimX = savedAimX;
				aimY = savedAimY;
				power = savedPower;
				break;
			}
		}
	}
	
	private void updatePipes() {
		for (int c = 0; c < pipes.length; c++) {
			// Pipes use resetObject indexes 5 and 6 and re-enter at the right edge after passing x
			// -30.
			if (pipes[c].x < -30) {
				resetObject(c + 5);
			} else {
				pipes[c].x--;
			}
		}
	}
	
	private void updateItems() {
		for (int c = 0; c < coins.length; c++) {
			// Coins passing x -30 are recycled through indexes 7-9 with fresh height and kind.
			if (coins[c].x < -30) {
				resetObject(c + 7);
			} else {
				coins[c].x--;
			}
		}
	}
	
	private void updateClouds() {
		//if a cloud has passed the player's view, reset them
		int offScreen = -cloud.getWidth();
		
		//the cloud object holds three horizontal positions
		
		if (cloud.x-- <= offScreen)
			cloud.x = GameConfig.screenWidth;
		
		// The post-decrement compares the old value, so a 64-wide cloud at -64 is reset to
		// screenWidth on that tick instead of moving further.
		if (cloud.speed-- <= offScreen)
			cloud.speed = GameConfig.screenWidth;
		
		if (cloud.variant-- <= offScreen)
			cloud.variant = GameConfig.screenWidth;
	}
	
	
	/**
	 * Speeds are negative, so adding them moves the object left until x drops below resetX, and
	 * then its index goes to resetObject.
	 */
	private void updateObstacle(Scenery obstacle, int resetX, int resetIndex) {
		if (obstacle.x < resetX) {
			resetObject(resetIndex);
		} else {
			obstacle.x += obstacle.speed;
		}
	}
	
	//***********************************************
	// Scrolls an object left; when the incoming
	// platform arrives the aiming phase starts
	//***********************************************
	
	private void tickPhase(Sprite sprite, int role) {
		// Roles 1, 2 and 4 only move one pixel left; role 3 also checks whether the target has
		// arrived.
		switch (role) {

			case 1:
			case 2:
			case 4:
				--sprite.x;
			break;

			
			case 3: {
				////////////////////////////////////////////
				// The next shot platform comes in from right
				////////////////////////////////////////////
				if (sprite.x-- <= 5) {
					
					///////////////////////////////////////////////////////
					// When the platform is on screen, set game state to 2
					///////////////////////////////////////////////////////
					state = 2;
					aimX = player.x + 30 + 5;
					aimY = player.y - 20 - 5;

					// After a landing the platforms shift one place: target's values go to shot,
					// nextShot's go to target, and nextShot gets a fresh platform at the right
					// edge. copyShot takes the destination first, so target must be read before it
					// is overwritten. A type-2 target is armed beforehand so shot inherits that.
					if (hooked) {
						if (target.state == 2)
							target.armed = 1;
						
						//transfer next shot platform to the target platform
						copyShot(shot, target);
						copyShot(target, nextShot);
						resetShot(nextShot, 1);
					}
					
					// The new aiming phase starts from the current spot, with empty history and
					// trail.
					saveAnchor();
					clearHistory();
					clearTrail();
				}
			}
			break;
			
		}
	}
	
	private void animate(Sprite sprite) {
		// Steps are tied to wall-clock time: a sprite advances only once frameDelay milliseconds
		// have passed since its last step, however often update runs.
		if (System.currentTimeMillis() - sprite.lastFrameTime >= sprite.frameDelay) {
			updateActorState(sprite);
			sprite.lastFrameTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Arrays and objects are created on the first call and reused afterwards, and each call
	 * rerandomises their positions.
	 */
	public final void reset() {
		
		this.score = 0;
		this.hits = 0;
		this.lives = 3;
		this.coinsCollected = 3;
		this.retries = 5;
		this.difficulty = 1;
		
		this.chargeLimit = 25;
		this.timeout = 60;
		this.sleepLimit = 25;
		
		if (this.history == null)
			this.history = new int[10][3];
		
		if (this.trail == null)
			this.trail = new int[2][2];
		
		clearTrail();
		clearHistory();
		
		//coins
		
		if (this.coins == null)
			coins = new Sprite[3];
		
		// Coins start 30 pixels apart from mid-screen, at y 70.
		for (int c = 0; c < coins.length; c++) {
			if (coins[c] == null) coins[c] = new Sprite();
			coins[c].x = (GameConfig.screenWidth >> 1) + (30 * c);
			coins[c].y = 70;
			coins[c].counter = c;
			coins[c].state = 1;
		}
		
		//obstacles
		
		if (this.obstacles == null)
			obstacles = new Scenery[4];
		
		for (int c = 0; c < obstacles.length; c++) {
			if (obstacles[c] == null) obstacles[c] = new Scenery();
			// resetObject places each obstacle ten screen widths to the right with a random speed.
			resetObject(c);
		}
		
		//pipes
		
		if (this.pipes == null)
			pipes = new Scenery[2];
		
		for (int c = 0; c < pipes.length; c++) {
			if (pipes[c] == null) pipes[c] = new Scenery();
			pipes[c].y = GameConfig.screenHeight - 15;
			// Masking the sign bit keeps the random int non-negative, so % 2 gives 0 or 1; every
			// random range in this class uses the same idiom.
			pipes[c].variant = (GameConfig.random.nextInt() & 0x7fffffff) % 2;
			pipes[c].x = 80 + (c * 100);
			
		}
		
		//sun
		
		if (this.sun == null)
			sun = new Scenery();
		
		sun.speed = -10;
		sun.y = GameConfig.screenHeight - 15;
		sun.x = 0;
		
		//clouds
		
		if (this.cloud == null)
			cloud = new Scenery();
		
		cloud.y = GameConfig.screenHeight;
		cloud.setSize(64, 35);
		// The three cloud positions start at 0, at the cloud width and at the screen width.
		cloud.variant = GameConfig.screenWidth;
		cloud.speed = cloud.getWidth();
		cloud.x = 0;
		
		/////////////////
		//movable things
		/////////////////
		
		if (this.shot == null)
			shot = new Platform();
		
		shot.type = 2;
		// State -1 matches no platform case in updateActorState, so the shot has no timer until
		// the first handover.
		shot.state = -1;
		
		if (this.target == null)
			target = new Platform();
		
		target.type = 2;
		// Mode 0 places the target on screen at x 50-89, while nextShot waits at the right edge.
		this.resetShot(target, 0);
		
		if (this.nextShot == null)
			nextShot = new Platform();
		
		nextShot.type = 2;
		this.resetShot(nextShot, 1);
		
		if (player == null)
			player = new Sprite();
		
		player.x = 25;
		player.y = (GameConfig.screenHeight - 10);
		
		//the shot platform sits just above the player
		shot.x = player.x;
		shot.y = player.y - 12;
		
		player.type = 1;
		setPlayerState(0);
		
		//the crosshair starts just right of the player
		aimX = player.x + 30 + 5;
		aimY = player.y - 22;
		
		state = 2;
	}
	
	public final void setPlayerState(int newState) {
		player.state = newState;
		player.frame = 0;
		
		switch (newState) {
			// -2 and 2 both launch. launchShot reads player.state to choose random or aimed
			// velocity, and only then is -2 folded into 2.
			case -2:
			case 2: //launch
				player.frameCount = 4;
				player.frameDelay = 100;
				launchShot();
				player.state = 2;
			break;
			
			case 0:
				player.frameDelay = 100;
				player.counter = 0;
			break;
			
			case 1:
				player.frameDelay = 200;
				player.frameCount = 2;
				player.pose = 15;
			break;
			
			case 3: //in flight
				player.frameDelay = 100;
				player.setSize(12, 5);
			break;
			
			case 4:
				player.frameDelay = 1500;
				player.frameCount = 3;
				player.counter = 0;
			break;
			
			case 5:
				player.frameDelay = 200;
				player.frameCount = 5;
			break;
			
			// 7 falls through into 11, so 7 gets frameCount 2 and delay 100 while 11 only gets the
			// delay. States not listed keep their old timing.
			case 7:
				player.frameCount = 2;
			case 11:
				player.frameDelay = 100;
			break;
			
			case 8:
				player.frameDelay = 60;
				player.counter = 0;
			break;
			
			case 9:
				player.frameDelay = 300;
				player.frameCount = 4;
			break;
			
			case 10:
				player.frameDelay = 100;
				player.frameCount = 4;
			break;
		}
	}
	
	private void saveAnchor() {
		anchorX = player.x;
		anchorY = player.y;
	}
	
	private void clearHistory() {
		for (int c = 0; c < history.length; c++) {
			history[c][0] = 0;
			history[c][1] = 0;
			history[c][2] = 0;
		}
		
		historyIndex = 0;
	}
	
	private void clearTrail() {
		for (int c = 0; c < trail.length; c++) {
			trail[c][0] = 0;
			trail[c][1] = 0;
		}
		
		trailIndex = 0;
	}
	
	/**
	 * Until five hits the type is 0 or 1, after that 0 to 3; the height is 50-109. Type 0 leaves
	 * frameDelay and frameCount as they were.
	 */
	private void resetShot(Platform platform, int mode) {
		int kinds = (hits < 5
			? 2
			: 4
		);
		
		int type = (GameConfig.random.nextInt() & 0x7fffffff) % kinds;
		platform.state = type;
		platform.armed = 0;
		
		switch (mode) {
			case 0:
				platform.x = (GameConfig.random.nextInt() & 0x7fffffff) % 40 + 50;
			break;
		
			default:
				platform.x = GameConfig.screenWidth;
			break;
		}
		
		platform.y = (GameConfig.random.nextInt() & 0x7fffffff) % 60 + 50;
		platform.setSize(25, 4);
		platform.frame = 0;
		platform.counter = 0;
		platform.pose = 0;
		
		////////////////////////////////////////////////////////
		// Adjust the animation of platform for specific types
		////////////////////////////////////////////////////////
		switch (type) {
			case 1:
				platform.frameDelay = 200;
				platform.frameCount = 2;
			break;
			
			case 2:
				platform.frameDelay = 200;
			break;
			
			case 3:
				platform.frameDelay = 150;
				platform.frameCount = 4;
			break;
		}
	}
	
	/**
	 * One index space covers every recycled object: 0-3 obstacles, 4 sun, 5-6 pipes, 7-9 coins.
	 * Any other value does nothing.
	 */
	private void resetObject(int index) {
		switch (index) {
			case 0:
			case 1:
			case 2:
			case 3:
				obstacles[index].variant = (GameConfig.random.nextInt() & 0x7fffffff) % 3;
				obstacles[index].y = (GameConfig.random.nextInt() & 0x7fffffff) % 50 + 25;
				// An obstacle re-enters ten screen widths out at speed -5 to -9 and height 25-74.
				obstacles[index].x = GameConfig.screenWidth * 10;
				obstacles[index].speed = -((GameConfig.random.nextInt() & 0x7fffffff) % 5 + 5);
			break;
			
			case 4:
				sun.x = 0;
			break;
			
			case 5:
			case 6:
				pipes[index - 5].variant = (GameConfig.random.nextInt() & 0x7fffffff) % 2;
				pipes[index - 5].x = GameConfig.screenWidth;
			break;
			
			case 7:
			case 8:
			case 9:
				// Coin i re-enters at screenWidth + 15 + 15i, at height 30-69.
				coins[index - 7].x = GameConfig.screenWidth + 15 + (index - 7) * 15;
				coins[index - 7].y = (GameConfig.random.nextInt() & 0x7fffffff) % 40 + 30;
				coins[index - 7].state = 1;
				coins[index - 7].counter = index - 7 == 2 ? 5 : (GameConfig.random.nextInt() & 0x7fffffff) % 5;
			break;
		}
	}
	
	//frame-timed state machine of the player and the platforms
	private void updateActorState(Sprite sprite) {
		// frame, frames and spriteState are read before any state change, so every branch uses the
		// values the tick began with.
		int frame = sprite.frame;
		int frames = sprite.frameCount;
		int spriteState = sprite.state;
		
		switch (sprite.type) {
			case 1:
				switch (player.state) {
					case 0:
						// Idle counts frames and moves to state 1 on the tick where the old frame
						// is 81, the 82nd tick from 0.
						if (frame++ > 80) {
							setPlayerState(1);
						} else {
							sprite.frame = frame;
						}
						
						switch (state) {
							case 2:
								if (!hasStarted)
									hasStarted = true;
								
								if (hooked) {
									// Timers depend on the shot's type. Type 0 waits 30 ticks with
									// no direction held, then goes to state 4 with frame -1. Type
									// 1 counts to chargeLimit, then state 9. Type 3 counts to
									// sleepLimit, then state 11 and armed. Type 2 is just armed.
									switch (shot.state) {
										case 0:
											if (shot.counter < 30) {
												if (direction <= 0) {
													shot.counter++;
												} else {
													shot.counter = 0;
												}
											} else {
												setPlayerState(4);
												shot.counter = 0;
												player.frame = -1;
											}
										break;
										
										case 1:
											if (shot.counter < chargeLimit) {
												shot.counter++;
												
												//the platform starts animating in the last four ticks
												if (shot.counter > chargeLimit - 4) {
													shot.armed = 1;
												}
											} else {
												setPlayerState(9);
												shot.counter = 0;
											}
										break;
										
										case 3:
											if (shot.counter < sleepLimit) {
												shot.counter++;
											} else {
												setPlayerState(11);
												shot.counter = 0;
												shot.armed = 1;
											}
										break;

										case 2:
											if (shot.armed != 1)
												shot.armed = 1;
											
											shot.pose = 0;
										break;
									}
								}
							break;
						}
						
					break;
					
					case 1:
						switch (frame) {
							case 0:
								sprite.pose = 15;
								sprite.frameDelay = 200;
							break;
							
							case 1:
								sprite.pose = 14;
								sprite.frameDelay = 3000; //three seconds on this frame
							break;
						}
						
						// With frameCount 2 the frame runs 0, 1, 2, 0. Frame 2 matches no case
						// above, so pose 14 and the 3-second delay carry over for that step.
						sprite.frame = cycleIndex(frame, frames);
						
						if (hooked) {
							setPlayerState(4);
						}
					break;
					
					case 2:
						// After the launch frames, stepPhysics moves the ball once before state 3
						// takes over.
						if (frame < frames - 1) {
							sprite.frame = frame + 1;
						} else {
							stepPhysics();
							setPlayerState(3);
						}
					break;
					
					//in flight
					case 3:
						// waitCount alternates 0 and 1, so a history point goes into the next ring
						// slot on every second flight tick.
						if (waitCount < 1) waitCount++; else {
							if (historyIndex < history.length - 1) {
								historyIndex++;
							} else {
								historyIndex = 0;
							}

							history[historyIndex][0] = player.x;
							history[historyIndex][1] = player.y;
							history[historyIndex][2] = 0;
							waitCount = 0;
						}
						
						stepPhysics();
						
						//landed on the target platform
						if (!flying) setPlayerState(7);
						
						//fell below the screen
						if (sprite.y > GameConfig.screenHeight + 100) {
							// A fall is marked hooked so that the next idle phase runs the shot
							// timers, and then the ball returns to its anchor.
							hooked = true;
							endTurn();
							player.x = anchorX;
							player.y = anchorY;
							
							if (config.effects == 1)
								config.onFall();
						}
					break;
					
					
					case 4:
						switch (frame) {
							case -1:
							case 0:
								sprite.frameDelay = 200;
								// Frame -1 comes from the type-0 timeout and shows frame 0 first.
								// From 0 the frames go to 1, then alternate between 1 and 2 at 100
								// ms.
								sprite.frame = frame == -1 ? 0 : 1;
							break;
							
							case 1:
							case 2:
								sprite.frameDelay = 100;
								sprite.frame = frame == 1 ? 2 : 1;
							break;
						}
						
						// The state changes on the 22nd tick, because the old counter must exceed
						// 20 after setPlayerState(4) zeroed it.
						if (sprite.counter++ > 20) {
							setPlayerState(5);
						}
					break;
					
					case 5:
					case 7:
						// The break inside the if leaves the case, so the landing check runs only
						// on the tick after the last frame.
						if (frame < frames - 1) {
							sprite.frame = frame + 1;
							break;
						}

						//////////////////////////////////////////////////////////////////
						// If ball has impacted the platform then stick to platform bottom
						//////////////////////////////////////////////////////////////////
						if (
							target.state == 2 &&
							player.state != 10 &&
							overlaps(
								player.x, player.y-15,
								20, 15,
								
								target.x + 10, target.y - target.counter + 15,
								30, 15)
						) {
							// The ball snaps under the target and plays state 10; return skips the
							// scoring below.
							player.x = target.x + 10;
							player.y = target.y + 10;
							
							setPlayerState(10);
							return;
						}
						
						// Otherwise state 7 goes to idle and scores a hit, 100 points and a new
						// scroll phase, and state 5 goes to 8. States 4, 5 and 8 therefore repeat
						// until the target catches the ball.
						setPlayerState(player.state > 5
							? 0
							: 8
						);
						
						if (player.state == 0) {
							hits++;
							state = 1;
							strikes = 0;
							score += 100;
						}
					break;
					
					
					case 8:
						// The old counter must exceed 16, so flashing lasts 18 ticks; an even
						// counter shows frame 2.
						if (sprite.counter++ > 16) {
							setPlayerState(4);
							return;
						}
						
						//flash between frames 0 and 2
						if (sprite.counter % 2 == 0) {
							sprite.frame = 2;
						} else {
							sprite.frame = 0;
						}
					break;
					
					// Frames count up at 100 ms, and the turn ends on the tick whose starting
					// frame is 21.
					case 9:
						if (frame == 0)
							sprite.frameDelay = 100;
						
						sprite.frame = frame + 1;
						
						if (frame > 20) {
							endTurn();
						}
					break;
					
					// The turn ends when the frame read at the start of a tick is 25, and the ball
					// goes back to its anchor.
					case 10:
						sprite.frame = frame + 1;
						
						if (frame >= 25) {
							endTurn();
							player.x = anchorX;
							player.y = anchorY;
							shot.pose = 0;
						}
					break;

					case 11:
						// The ball drops 8 pixels per step until it is 100 pixels below the
						// screen.
						sprite.y += 8;
						
						//if ball has dropped out of view
						if (sprite.y > GameConfig.screenHeight + 100) {
							endTurn();
							player.x = anchorX;
							player.y = anchorY;
						}
					break;

				}
			break;
			
			// Platform frames advance only while shot.armed is 1, whichever platform is passed in.
			// Type 1 loops, and type 3 plays once then parks on frame 100.
			case 2:
				switch (spriteState) {
					case 1:
						if (shot.armed == 1) {
							sprite.frame = frame < frames - 1 ? frame + 1 : 0;
						}
					break;
					
					case 3:
						if (shot.armed == 1) {
							sprite.frame = frame < frames - 1 ? frame + 1 : 100;
						}
					break;
					
					case 2:
					break;
				}
			break;
			
		}
	}
	
	/**
	 * Returns to idle and, while retries remain, spends one and refills lives and coinsCollected
	 * to 3. Clearing the shot's counter, frame and armed flag restarts its timer for the next idle
	 * phase.
	 */
	private void endTurn() {
		setPlayerState(0);
		
		if (retries > 0) {
			retries--;
			lives = 3;
			coinsCollected = 3;
		}
		
		clearHistory();
		
		shot.armed = 0;
		shot.counter = 0;
		shot.frame = 0;
	}
	
	private void launchShot() {
		switch (player.state) {
			case -2:
				// Random launch: velocityX 1000-1399 and velocityY -600 to -1099.
				velocityX = (GameConfig.random.nextInt() & 0x7fffffff) % 400 + 1000;
				velocityY = -((GameConfig.random.nextInt() & 0x7fffffff) % 500 + 600);
			break;
			
			case 2:
				// Velocity is 40 times the crosshair offset from the launch point, so 20 right and
				// 30 up gives 800 and -1200, which is 8 pixels right and 12 up per step before
				// gravity and friction.
				velocityX = 40 * (aimX - (player.x + 30));
				velocityY = 40 * (aimY - (player.y - 22));
				saveAnchor();
			break;
		}
		
		// Friction starts against the launch, which always goes right.
		accel = -80;
		flying = true;
		hooked = false;
		hasStarted = false;
		
		if (config.effects == 1)
			config.onLaunch();
	}
	
	private static void copyShot(Platform dst, Platform src) {
		dst.state = src.state;
		dst.x = src.x;
		dst.y = src.y;
		dst.frameDelay = src.frameDelay;
		dst.frameCount = src.frameCount;
		dst.counter = src.counter;
		dst.armed = src.armed;
	}
	
	private void stepPhysics() {
		
		if (flying) {
			
			//////////////////////////////
			// Perform Euler approximation
			//////////////////////////////
			
			int T = 1;
			// The vertical step uses the average of old and new velocity, v + g/2. From -1200 the
			// ball moves (-1200 + 40) / 100 = -11 pixels, since integer division truncates, and
			// velocity becomes -1120.
			int newVelY = velocityY + gravity * T;
			int avgVelY = velocityY + gravity / 2;
			velocityY = newVelY;
			player.y += avgVelY / 100;
			
			//////////////////////////////////////////////////////
			// If falling onto the target, the ball sticks to it
			//////////////////////////////////////////////////////
			if (newVelY > 0 && hitsTarget(player.x + 5, player.y - player.getHeight(), player.getWidth(), player.getHeight(), target.x + 10, target.y + 5, target.getWidth())) {
				// A landing counts only while descending, and it places the ball 10 below the
				// target's y.
				flying = false;
				hooked = true;
				
				player.y = target.y + 10;
			}
			
			// When frozen, the horizontal step and wall check are skipped entirely.
			if (horizontalFrozen) return;
			
			///////////////
			// Wall impact
			///////////////
			int newVelX = velocityX + accel * T;
			// x moves by the new velocity, not an average as y does.
			player.x += newVelX / 100;
			// Friction slows the ball down to a stop; it never turns it round.
			velocityX = newVelX * velocityX > 0 ? newVelX : 0;
			
			//bounce off the side walls keeping 80% of the horizontal speed
			if (player.x > GameConfig.screenWidth - 10 || player.x < -5) {
				// Undoing the step puts the ball back inside, and flipping accel keeps friction
				// opposing the new direction: velocityX 1000 with accel -80 becomes -800 with
				// accel 80.
				player.x -= newVelX / 100;
				velocityX = -1 * velocityX;
				accel = -1 * accel;
				velocityX = (velocityX * 800) / 1000;
				if (config.effects == 1) config.onBounce();
			}
		}
	}
	
	/***
	 * Returns the next frame index, wrapping
	 * to zero once it has reached the limit.
	 */
	
	private static int cycleIndex(int i, int limit) {
		// The limit itself is returned before wrapping, so a limit of 2 gives 0, 1, 2, 0.
		return i < limit ? i + 1 : 0;
	}
	
	/////////////////////////////
	// Collision between two AABBs
	/////////////////////////////
	
	private static boolean hitsTarget(
		int ax, int ay,
		int aw, int ah,
		int bx, int by,
		int bw
	) {
		// Needs more than 2 pixels of horizontal overlap and the ball's bottom, ay + ah, between 1
		// and 16 below by. With by 100, a bottom of 105 passes and a bottom of 117 fails.
		return
			ax + aw - bx > 2 &&
			bx + bw - ax > 2 &&
			ay + ah - by > 0 &&
			ay + ah - by < 17;
	}
	
	private static boolean overlaps(
		int ax, int ay,
		int aw, int ah,
		int bx, int by,
		int bw, int bh
	) {
		// Edges are inclusive, so boxes that only touch count as overlapping, as with a at x 0
		// width 10 and b at x 10.
		return
			by + bh >= ay &&
			by <= ay + ah &&
			bx + bw >= ax &&
			bx <= ax + aw;
	}
}
