import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import java.util.Vector;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {
    public static boolean running = false;
    public static boolean finished = false;
    public static boolean autoPlayLocked = false;
    public static int flagBits = 0;
    public static String currentLabel = "";
    public static String otherLabel = "";
    public static int pocketBit = 1;
    public static int[] pairState = new int[2];
    public static int savedAngle = 0;
    public static int savedAngleIndex = 0;
    public static int savedPower = 0;
    public static int savedBallX = 0;
    public static int savedBallY = 0;
    public static int savedSpin = 0;
    public static int savedAimSpin = 0;
    public static int sharedIndex = 0;
    public static String lineText = "";
    public static String infoText = "";
    public static int cueBusy = 0;
    public static int statusCode = 0;
    public static int moveState = 0;
    int discoveryIndex = 0;
    int cursorX = -1;
    int cursorY = 0;
    private int outIndex = 0;
    private int printIndex = 0;
    private Vector entries = new Vector<>();
    int readCount = 0;
    LocalDevice localDevice;
    int stage = 0;
    public static byte[] buffer;
    public static int removedIndex;
    public static L2CAPConnection connection;
    public static String peerName = null;
    private DiscoveryAgent discoveryAgent;
    private boolean searching = false;
    private int searchId = 0;
    private int[] idList;
    public byte startMode;
    public static int gameMode = 0;
    int[] cueColors;
    int[] solidColors;
    int[] eightColors;
    int[] stripeColors;
    public static int angleIndex = 0;
    /**
     * Ball draw order, farthest first after sorting.
     */
    int[] ballFlags2;
    static int[] pendingText = new int[2];
    static int[] pendingOffset = new int[2];
    int renderOffset;
    int menuIndex;
    int hudToggle;
    int targetBall;
    int[] aimList;
    int aimIndex;
    int aimCount;
    public static int tiltOffset = -70;
    public static int aimPowerLevel = -70;
    public static int aimEnabled = 0;
    int blinkDir;
    int hitState;
    static int strictMode = 1;
    int pauseState;
    int spinState;
    int lastTarget;
    int highlightTicks;
    static int ballInHand = 0;
    static int gameVariant = 0;
    int breakPhase;
    int cueOffset;
    int cueSpin;
    int cueTrigger;
    public static int cueFault = 0;
    public static int aimSpinX = 0;
    public static int spinAmount = 0;
    public static int spinTarget = 0;
    public static String[] playerLabels = {"Player 1", "Player 2", "Player 3", "Player 4"};
    static int currentPlayer = 0;
    static int currentPlayer2 = 1;
    int pocketIndex;
    Graphics3D renderer;
    private AffineTrans baseTrans;
    private AffineTrans[] shotTransforms;
    private AffineTrans[] ballTransforms;
    private AffineTrans[] shadowTransforms;
    private AffineTrans[] pocketTransforms;
    private AffineTrans tempTrans;
    private FigureLayout[] ballLayouts;
    Figure[] ballFigures;
    Effect3D mainEffect;
    private int viewY;
    /**
     * Aim angle in 4096ths of a full turn. Dividing frameCounter*360 by 4096 gives whole degrees.
     */
    public static int frameCounter = 0;
    int zoomLevel;
    int viewX;
    int targetY;
    int targetX;
    int replayState;
    int hourDx;
    int minDx;
    int hourDy;
    int minDy;
    long lastMinute;
    /**
     * One 12-int transform per ball. Entries 3, 7 and 11 hold the x, y and depth translation.
     */
    int[][] pixelGrid;
    public static int shotPhase = 0;
    public static int strikePhase = 0;
    int clockCenterX;
    public static int fireBit = 16;
    /**
     * Ball state in 16.16 fixed point. Index 0 is the cue ball.
     */
    static int[] ballX = new int[PoolCanvas.maxBalls];
    static int[] ballY = new int[PoolCanvas.maxBalls];
    static int[] ballSpeedX = new int[PoolCanvas.maxBalls];
    static int[] ballAngle = new int[PoolCanvas.maxBalls];
    static int[] ballSpeed = new int[PoolCanvas.maxBalls];
    static int[] ballMass = new int[PoolCanvas.maxBalls];
    /**
     * 0 means the ball is on the table. Any larger value means it is off the table.
     */
    static int[] ballInPlay = new int[PoolCanvas.maxBalls];
    static int activeBalls = 0;
    static int idleBalls = 0;
    int ballCount;
    int spinDelta;
    int shotState;
    public static int helpStage = 0;
    int deleteFlag;
    public static int pressedOnce = 0;
    int cueScreenX;
    int cueScreenY;
    int cueScreenSize;
    public static int keyMask = 0;
    int keyCode;
    static int screenHeight;
    int screenOffsetX;
    public static int cursorBlink = 0;
    public static int tickCount = 0;
    short[] cosTable;
    short[] sinTable;
    public static int spinBaseY = 33;
    public static int aimBaseY = 35;

    private void tick() {
        // ease the camera back towards its stored target
        if (replayState > 0 && activeBalls == 0 && (currentPlayer == 0 || ballInHand == 1)) {
            // Each tick halves the gap to the stored target. replayState counts from 1 up and
            // wraps to 0 after seven ticks, which ends the easing.
            this.viewX += (targetX - this.viewX) >> 1;
            this.viewY += (targetY - this.viewY) >> 1;
            replayState++;
            replayState &= 7;
        }
        // cue stroke animation
        if (aimEnabled > 0) {
            if (aimEnabled == 1) {
                if (tiltOffset < 0) {
                    tiltOffset += 10;
                }
                if (tiltOffset >= 0) {
                    tiltOffset = 0;
                    aimEnabled++;
                }
            } else if (aimEnabled == 2) {
                if (tiltOffset > aimPowerLevel) {
                    tiltOffset -= 15;
                }
                if (tiltOffset <= aimPowerLevel) {
                    tiltOffset = aimPowerLevel;
                    aimEnabled++;
                    if (currentPlayer == 0 || ballInHand == 1) {
                        targetY = this.viewY;
                        targetX = this.viewX;
                    }
                }
            } else if (aimEnabled < 12) {
                aimEnabled++;
                this.viewX += (0 - this.viewX) >> 1;
                this.viewY += (400 - this.viewY) >> 1;
            } else if (aimEnabled == 12) {
                if (tiltOffset < 0) {
                    tiltOffset += 30;
                }
                if (tiltOffset >= 0) {
                    tiltOffset = 0;
                    aimEnabled++;
                }
            }
            // Stage 13 fires the shot. ballSpeed[0] has to be set before resetShot, because
            // resetShot copies it into ballMass[0]. The aim powers are negative, so the speeds are
            // positive: for example, -40 * 80 gives 3200. On player 1's own turn the factor is
            // halved to 40 unless cueSpin is set.
            if (aimEnabled == 13) {
                if (currentPlayer == 1 && (ballInHand != 1 || (running && autoPlayLocked))) {
                    if (cueSpin == 1) {
                        ballSpeed[0] = -(aimPowerLevel * 80);
                        cueSpin = 0;
                        cueTrigger = 1;
                    } else {
                        ballSpeed[0] = -(aimPowerLevel * 40);
                    }
                } else {
                    if (breakPhase > 0) {
                        cueTrigger = 1;
                    }
                    ballSpeed[0] = -aimPowerLevel * 80;
                }
                predictPath(ballX[0], ballY[0], ballAngle[0]);
                resetShot();
                aimEnabled = 0;
                replayState = 1;
            }
            return;
        }
        // deleteFlag is a per-press latch. Every key action below runs only while it is 0 and then
        // sets it, so at most one action fires per press.
        if (((this.keyMask & fireBit) == fireBit || this.keyCode == -6)
                && this.deleteFlag == 0 && (currentPlayer == 0 || ballInHand == 1) && shotState == 0) {
            if (strictMode > 0) {
                renderOffset = 1 - renderOffset;
                setPendingText(aimBaseY + renderOffset);
            } else {
                menuIndex = 1 - menuIndex;
                setPendingText(spinBaseY + menuIndex);
                hudToggle = 0;
            }
            this.deleteFlag = 1;
        }
        if (this.keyCode == 49 && this.deleteFlag == 0 && running) {
            helpStage = 1;
            currentLabel = playerLabels[1];
            setGameState(47);
            this.deleteFlag = 1;
        }
        if (this.keyCode == 35 && this.deleteFlag == 0) {
            shotState = 1 - shotState;
            this.deleteFlag = 1;
            hudToggle = 0;
            if (shotState == 1) {
                menuIndex = 0;
            }
        }
        // Key actions above this line still work on player 1's turn while running or finished.
        // Nothing below does.
        if ((running || finished) && (currentPlayer == 1 || cueBusy > 0)) {
            return;
        }
        if ((currentPlayer != 1 || (ballInHand != 0 && (!running || !autoPlayLocked)))
                && this.keyCode == 42 && this.deleteFlag == 0 && strictMode == 0 && activeBalls == 0) {
            hitState = 1 - hitState;
            this.deleteFlag = 1;
        }
        if (this.keyCode == 48 && this.deleteFlag == 0 && pocketIndex == 0) {
            spinState = 1 - spinState;
            this.deleteFlag = 1;
        }
        int offX2 = 130;
        int offY = 50;
        int ang = frameCounter * 360 / 4096;
        if (shotState > 0) {
            ang = 0;
        }
        // Perpendicular direction, so up and down move the ball across the left and right axis.
        int ang2 = ang + 90;
        if (ang2 >= 360) {
            ang2 -= 360;
        }
        if (strictMode > 0) {
            // moving the cue ball by hand
            if (renderOffset == 0 || shotState > 0) {
                if (this.keyCode == -3 || this.keyCode == 52) {
                    ballX[0] = ballX[0] - (sinTable[ang] * offY);
                    ballY[0] = ballY[0] - (cosTable[ang] * offY);
                }
                if (this.keyCode == -4 || this.keyCode == 54) {
                    ballX[0] = ballX[0] + (sinTable[ang] * offY);
                    ballY[0] = ballY[0] + (cosTable[ang] * offY);
                }
                if (this.keyCode == -1 || this.keyCode == 50) {
                    ballX[0] = ballX[0] - (sinTable[ang2] * offY);
                    ballY[0] = ballY[0] - (cosTable[ang2] * offY);
                }
                if (this.keyCode == -2 || this.keyCode == 56) {
                    ballX[0] = ballX[0] + (sinTable[ang2] * offY);
                    ballY[0] = ballY[0] + (cosTable[ang2] * offY);
                }
            } else {
                updateAim();
            }
            if (pauseState > 0) {
                // The cue ball cannot go above the line y = 130 in this state.
                if (ballY[0] < (offX2 << 16)) {
                    ballY[0] = (offX2 << 16);
                }
            }
            if (breakPhase > 0 || gameMode == 1) {
                if (ballY[0] < (offX2 << 16)) {
                    ballY[0] = (offX2 << 16);
                }
            }
            if (gameMode == 1) {
                // In this mode the cue ball must stay within 50 units (3276800 = 50<<16) of the
                // point (0, 130<<16 = 8519680). Any overshoot is pushed back along the angle to
                // that point, with a strength of the excess shifted right by 8.
                if (distanceBetween(ballX[0], ballY[0], 0, 8519680) > 3276800) {
                    pushBall(0, angleBetween(ballX[0], ballY[0], 0, 8519680), (distanceBetween(ballX[0], ballY[0], 0, 8519680) - 3276800) >> 8);
                }
            }
            // Clamping and placing come after the line and circle pushes, so those pushes cannot
            // leave the ball off the table.
            clampCueBall();
            placeCueBall();
            // Letting go of the keys after a press ends placement and switches to aiming.
            if (this.pressedOnce == 1 && this.keyMask == 0 && this.deleteFlag == 0) {
                strictMode = 0;
                setPendingText(spinBaseY + menuIndex);
                this.deleteFlag = 1;
            }
        } else {
            if (hitState > 0) {
                if ((this.keyCode == -3 || this.keyCode == 52) && aimSpinX > -7) {
                    aimSpinX--;
                }
                if ((this.keyCode == -4 || this.keyCode == 54) && aimSpinX < 7) {
                    aimSpinX++;
                }
                if ((this.keyCode == -1 || this.keyCode == 50) && cueFault > -7) {
                    cueFault--;
                }
                if ((this.keyCode == -2 || this.keyCode == 56) && cueFault < 7) {
                    cueFault++;
                }
            }
            if (((ballInHand != 0 && (!running || !autoPlayLocked)) || currentPlayer != 1) && activeBalls == 0) {
                int updownSpeed = 5;
                // Power meter: tiltOffset moves in steps of 5 down to -70 (just past -65) and back
                // up to -5, then turns again. Its value when the shot key is pressed becomes
                // aimPowerLevel.
                int tiltMax = updownSpeed * 13;
                if (blinkDir == 0) {
                    tiltOffset -= updownSpeed;
                    if (tiltOffset < (-tiltMax)) {
                        blinkDir = 1;
                    }
                } else {
                    tiltOffset += updownSpeed;
                    if (tiltOffset >= (-updownSpeed)) {
                        blinkDir = 0;
                    }
                }
                if (hitState == 0 && menuIndex == 0
                        && (this.keyCode == -1 || this.keyCode == -2 || this.keyCode == 50 || this.keyCode == 56) && this.deleteFlag == 0) {
                    this.deleteFlag = 1;
                    chooseTarget();
                    // The target is chosen before aimIndex moves, so the next press aims at the
                    // neighbouring entry.
                    if (this.keyCode == -1 || this.keyCode == 50) {
                        aimIndex++;
                        if (aimIndex >= aimCount) {
                            aimIndex = 0;
                        }
                    }
                    if (this.keyCode == -2 || this.keyCode == 56) {
                        aimIndex--;
                        if (aimIndex < 0) {
                            aimIndex = aimCount - 1;
                        }
                    }
                    lastTarget = targetBall;
                    highlightTicks = 20;
                }
                // Key 5 only counts when no other key is held, and the shot only starts once the
                // cue ball has stopped. When running or finished, the full shot setup is stored
                // and pocketBit is set in flagBits.
                if (((this.keyCode == 53 && this.keyMask == 0) || this.keyCode == -5) && ballSpeed[0] == 0 && this.deleteFlag == 0) {
                    this.deleteFlag = 1;
                    if (menuIndex == 1) {
                        hudToggle = 1 - hudToggle;
                    } else {
                        ballAngle[0] = frameCounter * 360 / 4096;
                        aimEnabled = 1;
                        aimPowerLevel = tiltOffset;
                        hitState = 0;
                        if (running || finished) {
                            savedAngle = ballAngle[0];
                            savedPower = aimPowerLevel;
                            savedBallX = ballX[0];
                            savedBallY = ballY[0];
                            savedAimSpin = aimSpinX;
                            savedSpin = cueFault;
                            savedAngleIndex = angleIndex;
                            flagBits |= pocketBit;
                            if (autoPlayLocked) {
                                moveState = 0;
                            }
                        }
                    }
                }
            }
            // While spin is being set, arrow keys only change spin. The camera and aim stay still.
            if (hitState > 0) {
                return;
            }
            if (menuIndex == 1) {
                // In camera mode, panning and zoom move together: viewX 0..130 in steps of 10 and
                // zoomLevel 160..1200 in steps of 40.
                if ((this.keyCode == 52 || this.keyCode == -3) && this.viewX < 130) {
                    this.viewX += 10;
                    if (zoomLevel > 160) {
                        zoomLevel -= 40;
                    }
                }
                if ((this.keyCode == 54 || this.keyCode == -4) && this.viewX > 0) {
                    this.viewX -= 10;
                    if (zoomLevel < 1200) {
                        zoomLevel += 40;
                    }
                }
            }
            if (hudToggle == 1) {
                predictPath(ballX[0], ballY[0], frameCounter * 360 / 4096);
            }
            updateAim();
        }
    }

    private void chooseTarget() {
        int targetEight = 0;
        if (gameMode == 2) {
            targetBall = currentPlayer2;
        } else {
            if (currentPlayer == 0) {
                // Once the player's own group is cleared, the 8 ball becomes the target instead of
                // a list entry.
                if (gameVariant == 1 && solidsCleared()) {
                    targetEight = 1;
                } else if (gameVariant == 2 && stripesCleared()) {
                    targetEight = 1;
                }
            } else if (gameVariant == 1) {
                if (stripesCleared()) {
                    targetEight = 1;
                }
            } else if (gameVariant == 2 && solidsCleared()) {
                targetEight = 1;
            }
            if (targetEight == 1) {
                targetBall = 8;
            } else {
                targetBall = aimList[aimIndex];
            }
        }
        // Converts degrees into 4096ths of a turn, so 90 degrees becomes 1024.
        frameCounter = (angleBetween(ballX[0], ballY[0], ballX[targetBall], ballY[targetBall]) * 4096) / 360;
        return;
    }

    private void buildAimList() {
        int num = 0;
        int ang2 = frameCounter * 360 / 4096;
        int ang22 = 0;
        int nBall = 8;
        if (gameVariant == 0) {
            nBall = 16;
        }
        // ang22 8 moves the search from balls 1 to 7 onto 9 to 15. In variant 0 all balls from 1
        // to 15 are searched.
        if (gameVariant == 1 && currentPlayer == 1) {
            ang22 = 8;
        }
        if (gameVariant == 2 && currentPlayer == 0) {
            ang22 = 8;
        }
        for (int n = 0; n < 16; n++) {
            aimList[n] = 0;
        }
        // collect the player's balls in order of angle, starting at the current aim
        for (int step = 0; step < 360; step++) {
            for (int targetBall2 = 1; targetBall2 < nBall; targetBall2++) {
                if (targetBall2 != 8 && ballInPlay[targetBall2 + ang22] == 0 && angleBetween(ballX[0], ballY[0], ballX[targetBall2 + ang22], ballY[targetBall2 + ang22]) == ang2) {
                    int found = 0;
                    for (int k = 0; k < num; k++) {
                        if (aimList[k] == targetBall2 + ang22) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        aimList[num] = targetBall2 + ang22;
                        num++;
                    }
                }
            }
            ang2++;
            if (ang2 >= 360) {
                ang2 -= 360;
            }
        }
        aimCount = num;
        aimIndex = 0;
        return;
    }

    public final void setPendingText(int i) {
        pendingText[0] = i;
        pendingOffset[0] = 0;
    }

    public final void updateAim() {
        if ((this.menuIndex == 0 && strictMode == 0) || (renderOffset == 1 && strictMode == 1)) {
            if (this.keyCode == 52) {
                spinDelta = -1;
            } else if (this.keyCode == 54) {
                spinDelta = 1;
            } else if (this.keyCode == -3) {
                // Arrow keys accelerate: steps of 1 up to a magnitude of 5, then steps of 10,
                // stopping at ±45. Keys 4 and 6 give a single fine step of 1. With no key pressed,
                // the speed decays by 10 per tick towards 0.
                if (spinDelta > -5 && spinDelta <= 0) {
                    spinDelta--;
                } else if (spinDelta >= -40) {
                    spinDelta -= 10;
                }
            } else if (this.keyCode == -4) {
                if (spinDelta < 5 && spinDelta >= 0) {
                    spinDelta++;
                } else if (spinDelta < 40) {
                    spinDelta += 10;
                }
            } else if (spinDelta > 0) {
                spinDelta -= 10;
                if (spinDelta < 0) {
                    spinDelta = 0;
                }
            } else if (spinDelta < 0) {
                spinDelta += 10;
                if (spinDelta > 0) {
                    spinDelta = 0;
                }
            }
            frameCounter += spinDelta;
            // The aim angle wraps to 0..4095, so for example -3 becomes 4093.
            frameCounter &= 0xfff;
            // tenths of a degree beyond the whole angle
            int tenths = frameCounter * 3600 / 4096 - frameCounter * 360 / 4096 * 10;
            if (activeBalls == 0 && aimEnabled == 0 && ballSpeed[0] == 0) {
                angleIndex = tenths;
            }
        }
        // When placing the cue ball with renderOffset 1, this block runs as well as the turning
        // block. The limit is checked before the step, so viewY can overshoot 480 or -128 by up to
        // 31.
        if ((this.menuIndex == 1 && strictMode == 0) || (renderOffset == 1 && strictMode == 1)) {
            if ((this.keyCode == 50 || this.keyCode == -1) && this.viewY < 480) {
                this.viewY += 32;
            }
            if ((this.keyCode == 56 || this.keyCode == -2) && this.viewY > -128) {
                this.viewY -= 32;
            }
        }
    }

    public static final void resetShot() {
        int ballInhand = 0;
        if (aimPowerLevel >= -10) {
            // A very soft shot (power -10 or weaker) keeps only a quarter of cueFault. The
            // arithmetic shift rounds down, so 7 becomes 1 and -7 becomes -2.
            cueFault >>= 2;
        }
        spinAmount = aimSpinX;
        ballMass[0] = ballSpeed[0];
        spinTarget = 0;
        shotPhase = 0;
        strikePhase = 0;
        tickCount = 0;
        tiltOffset = 0;
        idleBalls = 20;
        setupCueMotion(60, 50, 90);
    }

    private void drawClock(Graphics g2d, int top) {
        int shiftX = 0;
        int shiftY = 0;
        long now = System.currentTimeMillis() / 1000L;
        long minutes = now / 60L;
        int right = 800;
        int clockX = 248;
        int clockY = 60;
        // same minute: draw the hands already worked out
        if (minutes == this.lastMinute) {
            g2d.setColor(0x303030);
            g2d.drawLine(this.clockCenterX - right + clockX, top + clockY, this.clockCenterX - right + clockX + hourDx, top + clockY + hourDy);
            g2d.drawLine(this.clockCenterX - right + clockX, top + clockY, this.clockCenterX - right + clockX + minDx, top + clockY + minDy);
            return;
        }
        this.lastMinute = minutes;
        // Minutes since midnight of the epoch day, with no time zone applied.
        long dayMinutes = (now - minutes / 60L / 24L * 24L * 60L * 60L) / 60L;
        long hour = dayMinutes / 60L;
        long min = dayMinutes - hour * 60L;
        // Only hours after 12 are folded, so 0 and 12 stay as they are.
        if (hour > 12L) {
            hour -= 12L;
        }
        // Hour hand angle, with 0 degrees pointing right and y growing downwards. For example,
        // 3:30 gives 90 + 15 - 90 = 15 degrees.
        int ang2 = (int) hour * 30 + (int) min / 2 - 90;
        if (ang2 < 0) {
            ang2 += 360;
        }
        int ang3 = (int) min * 6 - 90;
        if (ang3 < 0) {
            ang3 += 360;
        }
        g2d.setColor(0);
        int ang2B = (ang2 * 4096) / 360;
        // The divisors set the hand lengths: a full 4096 gives about 6 pixels for the hour hand
        // and 10 for the minute hand.
        hourDx = Util3D.cos(ang2B) / 600;
        hourDy = Util3D.sin(ang2B) / 600;
        g2d.drawLine(this.clockCenterX - right + clockX, top + clockY, this.clockCenterX - right + clockX + hourDx, top + clockY + hourDy);
        int ang3B = (ang3 * 4096) / 360;
        minDx = Util3D.cos(ang3B) / 400;
        minDy = Util3D.sin(ang3B) / 400;
        g2d.drawLine(this.clockCenterX - right + clockX, top + clockY, this.clockCenterX - right + clockX + minDx, top + clockY + minDy);
    }

    private void updateCueScreen(int centerX, int aimTop) {
        int[] pos = new int[12];
        int row = (((screenHeight - 220) >> 1) + 58);
        int colsTrans = (screenHeight - 4);
        if (startMode == 2) {
            colsTrans = (colsTrans - 18);
        }
        if (shotState > 0) {
            row += 2;
        }
        int rowsTrans = colsTrans;
        colsTrans = colsTrans + 8;
        // Positions are 16.16 fixed point. Shifting right by 13 keeps units of 1/8 for the 3D
        // transform.
        tempTrans.set(4096, 0, 0, centerX >> 13, 0, 4096, 0, 0, 0, 0, 4096, aimTop >> 13);
        tempTrans.mul(baseTrans, tempTrans);
        tempTrans.get(pos);
        int x = pos[3];
        int y = pos[7];
        int z = pos[11];
        // A zero depth is treated as 1 so the perspective division cannot fail.
        if (z == 0) {
            z = 1;
        }
        cueScreenX = (((x * colsTrans) / z) + this.screenOffsetX) + this.cueOffset;
        cueScreenY = ((y * rowsTrans) / z) + row;
        cueScreenSize = (((colsTrans * 12) * 8) / z);
    }

    private void updateBallTransforms(Graphics g2d, int axisL, int axisV, int axisT, int axisCX, int axisCY) {
        for (int ball = 0; ball < this.ballCount; ball++) {
            // Only balls with ballInPlay up to 10 get new transforms.
            if (ballInPlay[ball] <= 10) {
                this.ballTransforms[ball].set(4096, 0, 0, ballX[ball] >> 13, 0, 4096, 0, 0, 0, 0, 4096, ballY[ball] >> 13);
                // In 3D mode the ball is rotated by its heading and roll.
                if (axisV == 0) {
                    int rotation = 360 - ballAngle[ball];
                    this.shadowTransforms[ball].rotationX(-ballSpeedX[ball]);
                    this.pocketTransforms[ball].rotationY(rotation * 4096 / 360);
                    this.pocketTransforms[ball].mul(this.shadowTransforms[ball]);
                    this.ballTransforms[ball].mul(this.ballTransforms[ball], this.pocketTransforms[ball]);
                }
                this.shotTransforms[ball].mul(baseTrans, this.ballTransforms[ball]);
                this.shotTransforms[ball].get(pixelGrid[ball]);
                this.ballLayouts[ball].setPerspective(50, 8192, axisL);
                this.ballLayouts[ball].setAffineTrans(this.shotTransforms[ball]);
            }
        }
        if (axisV == 1) {
            sortBallsByDepth();
        }
    }

    private void sortBallsByDepth() {
        for (int i2Count = 0; i2Count < ballCount; i2Count++) {
            this.ballFlags2[i2Count] = i2Count;
        }
        // far balls first
        for (int i2Count2 = 0; i2Count2 < this.ballCount; i2Count2++) {
            for (int i3Count = 0; i3Count < this.ballCount - 1; i3Count++) {
                // A larger depth at index 11 sorts first, so far balls are drawn before near ones.
                if (pixelGrid[this.ballFlags2[i3Count]][11] < pixelGrid[this.ballFlags2[i3Count + 1]][11]) {
                    int tmp = this.ballFlags2[i3Count];
                    this.ballFlags2[i3Count] = this.ballFlags2[i3Count + 1];
                    this.ballFlags2[i3Count + 1] = tmp;
                }
            }
        }
    }

    private void drawBalls(Graphics g2d, int cy, int axis) {
        int top = (((screenHeight - 220) >> 1) + 57);
        int width = (screenHeight - 4);
        if (startMode == 2) {
            width -= 18;
        }
        if (shotState > 0) {
            top += 3;
        }
        // -1 means no placement cursor this frame. It is only set when the cue ball is drawn in
        // placement mode.
        cursorX = -1;
        int hh = width;
        width += 8;
        // Flat drawing goes straight to g2d, so the 3D renderer is released from it first and
        // bound again at the end.
        if (axis == 1) {
            this.renderer.release(g2d);
        }
        if (axis == 1) {
            // flat 2D balls, drawn back to front
            for (int index = 0; index < this.ballCount; index++) {
                int ball = this.ballFlags2[index];
                // A ballInPlay of 1 is drawn once more and raised to 2. From then on the ball is
                // skipped.
                if (ballInPlay[ball] > 0) {
                    if (ballInPlay[ball] >= 2) {
                        continue;
                    }
                    ballInPlay[ball]++;
                }
                // The cue ball blinks while being placed, and the last chosen target blinks while
                // highlightTicks runs down.
                if ((ball != 0 || strictMode <= 0 || (cursorBlink & 1) != 0) && (highlightTicks <= 0 || lastTarget != ball || (highlightTicks & 1) != 0)) {
                    int px = this.pixelGrid[ball][3];
                    int py = this.pixelGrid[ball][7];
                    int pz = this.pixelGrid[ball][11];
                    if (pz == 0) {
                        pz = 1;
                    }
                    int sx = (px * width) / pz;
                    int sy = (py * hh) / pz;
                    int size = (14 * width * 8) / pz;
                    int shadowdy = 0;
                    if (shotState == 0) {
                        // The shadow lifts as the camera lowers. viewY -128 moves it up by a full
                        // half ball, and viewY 480 does not move it. For example, size 20 with
                        // viewY 176 gives -(304*10/608) = -5.
                        shadowdy = -(((608 - (viewY + 128)) * (size >> 1)) / 608);
                    }
                    int[] colPointer;
                    if (ball == 0) {
                        colPointer = cueColors;
                    } else if (ball < 8) {
                        colPointer = solidColors;
                    } else if (ball == 8) {
                        colPointer = eightColors;
                    } else {
                        colPointer = stripeColors;
                    }
                    int centerX = sx + this.cueOffset;
                    if (shotState == 0) {
                        g2d.setColor(8192);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX - 1, sy + (size >> 1) + top + shadowdy, size + 2, 1);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX, sy + (size >> 1) + top + 1 + shadowdy, size, 1);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX, sy + (size >> 1) + top - 1 + shadowdy, size, 1);
                    }
                    g2d.setColor(colPointer[2]);
                    g2d.fillArc(centerX - (size >> 1) + this.screenOffsetX - 1, sy - (size >> 1) + top - 1 + shadowdy, size + 2, size + 2, 0, 360);
                    g2d.setColor(colPointer[0]);
                    g2d.fillArc(centerX - (size >> 1) + this.screenOffsetX, sy - (size >> 1) + top + shadowdy, size, size, 0, 360);
                    g2d.setColor(colPointer[1]);
                    int shine = size >> 2;
                    g2d.fillArc(centerX + this.screenOffsetX - shine, sy + top - shine + shadowdy, shine + 1, shine + 1, 0, 360);
                    if (ball == 0 && strictMode > 0) {
                        this.cursorX = centerX - (size >> 1) + this.screenOffsetX - 1 - 6;
                        this.cursorY = sy - (size >> 1) + top - 1;
                    }
                }
            }
        } else {
            for (int ball = 0; ball < this.ballCount; ball++) {
                if (ballInPlay[ball] > 0) {
                    if (ballInPlay[ball] >= 2) {
                        continue;
                    }
                    ballInPlay[ball]++;
                }
                if ((ball != 0 || strictMode <= 0 || (cursorBlink & 1) != 0) && (highlightTicks <= 0 || lastTarget != ball || (highlightTicks & 1) != 0)) {
                    this.renderer.renderFigure(this.ballFigures[ball], this.cueOffset, -52, this.ballLayouts[ball], this.mainEffect);
                    if (ball == 0 && strictMode > 0) {
                        int px = this.pixelGrid[ball][3];
                        int py = this.pixelGrid[ball][7];
                        int pz = this.pixelGrid[ball][11];
                        if (pz == 0) {
                            pz = 1;
                        }
                        int sx = (px * width) / pz;
                        int sy = (py * hh) / pz;
                        int centerX = sx + this.cueOffset;
                        int radius = (14 * width * 8) / pz;
                        this.cursorX = centerX - (radius >> 1) + this.screenOffsetX - 1 - 6;
                        this.cursorY = sy - (radius >> 1) + top - 1;
                    }
                }
            }
            this.renderer.flush();
        }
        if (axis == 1) {
            this.renderer.bind(g2d);
        }
        if (this.highlightTicks > 0) {
            this.highlightTicks--;
        }
    }
}
