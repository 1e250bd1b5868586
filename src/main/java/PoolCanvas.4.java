import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {
	
	String version = "v0.0.1";
	public static boolean running = false;
	public static boolean finished = false;
	public static int frameCounter = 0;

	public static String statusText = "";

	public static int fillFlag = 0;
	
	public static int shotIndex = -1;
	public static int lastIndex = -1;
	public static String[] variantNames = {"US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL"};

	int lastAngle = 0;
	int lastTarget = 0;

	private int[] pocketPos;
		
	public static int gameMode = 0;
	static int movesEnabled = 1;
	static int gameVariant = 0;

	int aimDirection;

	static int messageActive = 0; 
	int messageDelay;
	long frameTime;
	
	static int currentPlayer2 = 1;
	
	// message slots
	static int[] messageKinds = new int[4];
	static long[] messageExpiry = new long[4];
	int[] messageX;
	static int[] messageY = new int[4];

	int[] ballCounts;
	public static int activePlayer = -1;
	int pendingBall;
		
	int[] playerColorsA;
	
	int pocketRadius;

	static int[] ballX = new int[PoolCanvas.ballCount2];
	static int[] ballY = new int[PoolCanvas.ballCount2];
	static int[] ballAngle = new int[PoolCanvas.ballCount2];
	static int[] ballSpeed = new int[PoolCanvas.ballCount2];
	static int[] ballInPlay = new int[PoolCanvas.ballCount2];
	
	static Image ballIcons;

	static int clipWidth;
	static int screenHeight;


	short[] cosQuarter;
	short[] cosTable;

	static int[] angleTable = new int[1002];

	
	/**
	 * Sweeps the cue ball through 0..359 degrees, tracing each path in steps, and returns the
	 * angle of the best path that first meets an allowed ball. The cue ball's position and speed
	 * are put back afterwards.
	 */
	private int findShotAngle(int cueBall, int focalBall) {
		int p1ShotAngle = 0;
		int cueBallX = ballX[0];
		int cueBallY = ballY[0];
		int isReflectedShot = 0;
		boolean isFirstCollision = false;
		int shotVectors = 0;
		// each candidate: angle in the low 16 bits and path length in the high 16 bits, then the reflected flag
		int[] possibleShotVectors = new int[512];
		int sourceBall = 0;
		for (int transAngle = 0; (transAngle < 360) && (isFirstCollision == false); transAngle++) {
			int collisionBall = 0;
			ballX[0] = cueBallX;
			ballY[0] = cueBallY;
			ballAngle[0] = transAngle;
			ballSpeed[0] = 5;
			int collisionVectorLength = 0;
			aimDirection = ballAngle[0] - 90;
			if (aimDirection < 0) {
				aimDirection += 360;
		    }
			isReflectedShot = 0;
			// A trace ends when it hits a ball or after 350 steps.
			while ((collisionBall == 0) && (collisionVectorLength < 350)) {
				ballX[0] += 60 * cosTable[aimDirection];
				ballY[0] += 60 * cosQuarter[aimDirection];
				collisionVectorLength++;
				// Each of the six x,y pairs in playerColorsA is a pocket point; a cheap box test
				// runs before distance is called.
				for (int i = 0; i < 12; i +=2) {
					if (((ballX[0] - playerColorsA[i])  >= -1200000) && ((ballX[0] - playerColorsA[i]) <= 1200000) &&
							((ballY[0] - playerColorsA[(i) + 1])>= -1200000) && ((ballY[0] - playerColorsA[(i) + 1]) <= 1200000) &&
								(distance(ballX[0], ballY[0], playerColorsA[i], playerColorsA[i + 1])) < (pocketRadius << 16)) {
							// 5000 passes the 350-step limit, so a path that drops into a pocket
							// ends and records nothing.
							collisionVectorLength = 5000;
					}
				}
				if (ballX[0] < -7077888) {
					// Within half a pocket radius of y = 0 the side cushion does not reflect, and
					// the pocket test decides instead.
					if (ballY[sourceBall] <= -((pocketRadius >> 1) << 16) || ballY[sourceBall] >= ((pocketRadius >> 1) << 16)) {
					  isReflectedShot = 1;
                      ballX[0] = -7077888;
					  // Mirrors the direction across the vertical, e.g. 30 becomes 330.
					  ballAngle[0] = (360 - ballAngle[sourceBall]);
					  if (ballAngle[0] >= 360) {
					       ballAngle[0] -= 360;
					  }
					  aimDirection = ballAngle[0] - 90;
					  if (aimDirection < 0) {
						  aimDirection += 360;
					  }
					}
				 } else if (ballX[0] > 7077888) {
					if (ballY[sourceBall] <= -((pocketRadius >> 1) << 16) || ballY[sourceBall] >= ((pocketRadius >> 1) << 16)) {
					  isReflectedShot = 1;
					  ballX[0] = 7077888;
					  ballAngle[0] = (360 - ballAngle[sourceBall]);
					  if (ballAngle[0] >= 360) {
					       ballAngle[0] -= 360;
					  }
					  aimDirection = ballAngle[0] - 90;
					  if (aimDirection < 0) {
						  aimDirection += 360;
					  }
					}
				}
				if (ballY[0] < -15597568) {
					isReflectedShot = 1;
					ballY[0] = -15597568;
					// Mirrors across the horizontal, e.g. 30 becomes 150, and 200 becomes -20,
					// then 340.
					ballAngle[0] = (180 - ballAngle[sourceBall]);
					if (ballAngle[0] < 0) {
					    ballAngle[0] += 360;
					}
					aimDirection = ballAngle[0] - 90;
					if (aimDirection < 0) {
					   aimDirection += 360;
					}
				} else if (ballY[0] > 15597568) {
					isReflectedShot = 1;
					ballY[0] = 15597568;
					ballAngle[0] = (180 - ballAngle[sourceBall]);
					if (ballAngle[0] < 0) {
					    ballAngle[0] += 360;
					}
					aimDirection = ballAngle[0] - 90;
					if (aimDirection < 0) {
						aimDirection += 360;
					}
			    }
				for (int i = 1; i < 16; i++) {
					// Only balls whose ballInPlay is zero or less can block or be targeted.
					if (ballInPlay[i] <= 0) {
					  if (((ballX[0] - ballX[i]) >= -1200000) && ((ballX[0] - ballX[i]) <= 1200000) &&
							 ((ballY[0] - ballY[i]) >= -1200000) && ((ballY[0] - ballY[i]) <= 1200000) &&
								 (distance(ballX[0], ballY[0], ballX[i], ballY[i])) < 917504) {
							collisionBall = i;
							if (gameMode == 2 && collisionBall == currentPlayer2) {
								isFirstCollision = true;
							} else if (gameVariant == 1 && i > 8) {
								isFirstCollision = true;
							} else if (gameVariant == 2 && i < 8) {
								isFirstCollision = true;
							} else if (gameVariant == 1 && canFill() && i == 8) {
								isFirstCollision = true;
							} else if (gameVariant == 2 && canDraw() && i == 8) {
								isFirstCollision = true;
							} else {
								// Any other ball blocks the path; collisionBall is already set, so
								// this angle ends with no candidate.
								break;
							}
							if (isFirstCollision == true) {
								possibleShotVectors[shotVectors] = (transAngle + (collisionVectorLength << 16));
								possibleShotVectors[shotVectors + 1] = isReflectedShot;
								// From 508 on, new candidates overwrite the last pair, so the
								// array never overflows.
								if (shotVectors < 508) {
									shotVectors += 2;
								}
								// A hit after a cushion keeps the sweep going; a direct hit stops
								// it at this angle.
								if (isReflectedShot != 0) {
								    isFirstCollision = false;
								}
							}
					  }
					}
                }
			}
		}
		// With no candidates, slot 0 is still zero and the result is angle 0.
		p1ShotAngle = possibleShotVectors[0] & 65535;
		int shortestDistance = 1000;
		for (int i = 0; i < shotVectors; i += 2) {
			// The first direct shot wins; otherwise the reflected shot with the shortest path
			// does.
			if (possibleShotVectors[i + 1] == 0) {
				p1ShotAngle = possibleShotVectors[i] & 65535;
				break;
			} else if ((((possibleShotVectors[i] & -65536) >> 16) & 65535) < shortestDistance) {
				p1ShotAngle = possibleShotVectors[i] & 65535;
				shortestDistance = (((possibleShotVectors[i] & -65536) >> 16) & 65535);
			}
		}
		
		ballX[0] = cueBallX;
		ballY[0] = cueBallY;
		ballSpeed[0] = 0;
		return p1ShotAngle;
	}
	
	
	
	private void beginTurn(int turnKind, int message) {
		// While messageActive is set, paintMessages draws nothing.
		messageActive = 1;
		activePlayer = turnKind;
		pendingBall = -1;
		ballCounts[turnKind]++;
		if (message != 0) {
			messageDelay = message;
			frameTime = System.currentTimeMillis() + 4000;
		}
	}
	   

	
	static final void drawTurnIndicator(Graphics g, int x2, int y2, int turnFlag) {
		int imageOffset = 0;
		if (gameMode == 2) {
		    // The 13x13 clip shows one frame of the icon strip, which is shifted left by frame
		    // times 13; frame 3 draws the strip at x2 - 39.
		    g.setClip(x2, y2, 13, 13);
			g.drawImage(ballIcons, x2 - (currentPlayer2 + 3) * 13, y2, 0);
		} else {
            g.setClip(x2, y2, 13, 13);
			if (gameMode == 1 || movesEnabled == 1) {
				imageOffset = 2;
            }
            if (gameVariant == 1) {
                g.drawImage(ballIcons, x2 - (1 - turnFlag + imageOffset) * 13, y2, 0);
            } else if (gameVariant == 2) {
                g.drawImage(ballIcons, x2 - (turnFlag + imageOffset) * 13, y2, 0);
            }
		}
		// Restore the full clip so later drawing is not confined to the icon.
		g.setClip(0, 0, clipWidth, screenHeight);
	}
	
	
	private void addMessage(int messageType, int x, int y, int messageDelay) {
		int i = 0;
		while (i < 4) {
			if (messageKinds[i] != 0) {
				i++;
				continue;
			}
			// first free slot; only one message of type 1 at a time
			if ((messageKinds[0] != 1 && messageKinds[1] != 1 && messageKinds[2] != 1 && messageKinds[3] != 1) || messageType != 1) {
				messageKinds[i] = messageType;
				messageExpiry[i] = System.currentTimeMillis() + messageDelay;
				messageX[i] = x;
				messageY[i] = y;
			}
			// The loop stops at the first free slot even when a second type 1 message is refused;
			// when all four slots are busy the message is dropped.
			break;
		}
	}

	public final void paintMessages(Graphics g) {
		int messageLifeTime = 0;
		if (messageActive > 0) {
			return;
		}
		while (messageLifeTime < 4) {
			if (messageKinds[messageLifeTime] > 0) {
				drawCenteredText(g, getBabbleWord(messageKinds[messageLifeTime]), messageY[messageLifeTime], 0, screenHeight);
            }
        	// A message is still drawn in the frame its slot is freed.
        	if (System.currentTimeMillis() > messageExpiry[messageLifeTime]) { 
		 		messageKinds[messageLifeTime] = 0; // free slot
            }
            messageLifeTime++;
		}
	}


	static final boolean hasMessages() { // is any message slot in use?
		for(int i = 0; i < 4; i++) {
			if (messageKinds[i] > 0) {
				return true;
			}
		}
		return false;
	}
	
	
	public static final int computeAngle(int i1, int j1, int l1, int i2) {
		int k2 = 0; 
		int l2 = 0;
		int finalAngle = 0;
		
		// Shifting by 10 keeps the sum of squares inside int range: the largest y gap, 31195136,
		// becomes 30464, and its square is about 928 million.
		int dxA = i1 >> 10;
		int dyA = j1 >> 10;
		int dxB = l1 >> 10; 
		int dyB = i2 >> 10; 
		int onePositive = dxA - dxB;
		int anotherPositive = dyA - dyB;
		
		int distance = isqrt(onePositive * onePositive + anotherPositive * anotherPositive);
		// Coincident points would otherwise divide by zero.
		if (distance < 1) {
			distance = 1;
        }
		// The ratio of the smaller component to the distance, times 1000, indexes angleTable.
		if (Math.abs(onePositive) < Math.abs(anotherPositive)) {
			k2 = (onePositive * 1000) / distance;
			if (k2 < 0) {
				k2 = -k2;
				l2 = 1;
            }
			if (k2 >= angleTable.length) {
				k2 = k2 - angleTable.length;
            }
			finalAngle = angleTable[k2];
			if (l2 == 1) {
				finalAngle = 90 - finalAngle;
			} else if (onePositive >= 0) {
				finalAngle = 270 + finalAngle;
            }
			if (anotherPositive < 0) {
				finalAngle = 180 - finalAngle;
            }
		} else {
			k2 = (anotherPositive * 1000) / distance;
			if (k2 < 0) {
				k2 = -k2;
				l2 = 1;
            }
			finalAngle = angleTable[k2];
			if (l2 == 1) {
				finalAngle = 180 - finalAngle;
            }
			if (onePositive > 0) {
				finalAngle = 360 - finalAngle;
            }
		}
		if (finalAngle >= 360) {
			finalAngle -= 360;
        }
		if (finalAngle < 0) {
			finalAngle += 360;
        }
		return finalAngle;
}
	
	
	/**
	 * Returns angleB - angleA wrapped into -180..180, e.g. A = 10, B = 350 gives -20.
	 */
	private int angleDiff(int angleA, int angleB) {
		int diff = 0;
		diff = angleA - angleB;
		if (diff <= -180) { 
			 return (-360 - diff);
		} else if (diff >= 180) {
			return (360 - diff);
		}
		return -diff;
	}
}
