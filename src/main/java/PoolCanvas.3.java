import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {

    
    public static boolean running;
    public static boolean autoPlayLocked;
    public static String sessionTag;
    public static String pendingText;
    public static String inquiryText;
    public static int[] tempPair;
    public static String[] labels;
    public static Integer[] boxedPair;
    public static int cosScale;
    public static int frameCounter;
    public static int pauseA;
    public static int pauseB;
    public static int menuState2;
    public static int statusValue;
    public static int imageTick;
    public static int rectPhase;
    public static String stringText;
    public static long timeStamp;
    public static long lastStamp;
    public static int arcState;
    public static int cueBusy;
    public static int rectCount;
    public static int roundCount;
    public static int flushCount;
    public static int moveState;
    static 
    {
        PoolCanvas.running = false;
        PoolCanvas.autoPlayLocked = false;
        PoolCanvas.sessionTag = "SESSION";
        PoolCanvas.pendingText = "";
        PoolCanvas.inquiryText = "";
        PoolCanvas.tempPair = new int[2];
        PoolCanvas.labels = new String[2];
        PoolCanvas.boxedPair = new Integer[2];
        PoolCanvas.cosScale = 400;
        PoolCanvas.frameCounter = 0;
        PoolCanvas.pauseA = -1;
        PoolCanvas.pauseB = -1;
        PoolCanvas.menuState2 = -1;
        PoolCanvas.statusValue = 0;
        PoolCanvas.imageTick = 0;
        PoolCanvas.rectPhase = 0;
        PoolCanvas.stringText = "";
        PoolCanvas.timeStamp = -1L;
        PoolCanvas.lastStamp = -1L;
        PoolCanvas.arcState = -1;
        PoolCanvas.cueBusy = 0;
        PoolCanvas.rectCount = 0;
        PoolCanvas.roundCount = 0;
        PoolCanvas.flushCount = 0;
        PoolCanvas.moveState = 0;
    }
    int ballRoll;
    public static int classState;
    public static String[] urlNames;
    int agentValue;
    int fontValue;
    int friendlyValue;
    public static Graphics canvasGraphics;
    int lastIndex = -1;
    int readValue;
    private int fontSize;
    private int[] identityBuf;
    public static int gameMode;
    int[] frameTable;
    int[] baseRoute;
    int[] altRoute;
    int[][] levelSetups;
    static int movesEnabled;
    public static int angleIndex;
    int[] activeRoute;
    int cursorX;
    int cooldown;
    public static int tiltOffset;
    public static int aimEnabled;
    int aimTarget;
    int savedIndex;
    int hitState;
    static int strictMode;
    int dropState;
    int collisionState;
    int pocketIndex2;
    int spinState;
    static int cueMode;
    static int lastBallIndex;
    static int ballInHand;
    int[] holdState;
    static int gameVariant;
    int breakPhase;
    int foulCount;
    int messageState;
    int cueSpin;
    int cueTrigger;
    int aimState;
    public static int cueFault;
    public static int spinAmount;
    public static int spinTarget;
    static int messageActive;
    static int currentPlayer;
    int holdTimer;
    int playerTwo;
    int nextPlayer;
    int lastPocket;
    int firstPocketed;
    int ballState;
    static int currentPlayer2;
    static int[] messageKinds;
    long deadlineMillis;
    int fadeState;
    int fadeStep;
    private int resultState;
    public static int frameTicks;
    int replayState;
    static int ballCount2;
    public static int pocketTotal;
    int[] playerColorsA;
    int pocketRadius;
    /**
     * Positions are 16.16 fixed point, in whole table units shifted left 16. The cushions lie at x
     * ±108 and y ±238 units.
     */
    static int[] ballX;
    static int[] ballY;
    static int[] ballSpeedX;
    static int[] ballAngle;
    static int[] ballSpeed;
    static int[] ballMass;
    static int[] ballInPlay;
    static int[] ballHitSide;
    static int[] ballLast;
    static int[] ballFlag;
    static int activeBalls;
    static int idleBalls;
    int cueStep;
    int ballCount;
    int pocketedTotal;
    int[] ballFlags;
    int shotState;
    int resetState;
    int[] scoreTable;
    int[] timeTable;
    HighScores scores;
    public static int screenId;
    long lastFrameMillis;
    int maxTurns;
    int activeFlag;
    int idleFlag;
    public static int cursorBlink;
    public static int tickCount;
    int cueAngle;
    /**
     * Ten entries per degree, read as angle * 10 + angleIndex; with angleIndex 0 the last index
     * used is 3590.
     */
    short[] cosFine;
    short[] sinFine;
    public static int spriteHeader;
    public static int spriteAim;
    public static int spriteCueA;
    public static int spriteCueB;
    public static int spriteCueC;
    public static int spriteCueD;
    public static int spriteBreak;
    public static int spriteShot;
    public static int spriteRack;
    public static int spriteMenuA;
    public static int spriteMenuB;
    public static int spriteWait;
    public static int spriteIdle;
    public static int spriteEnd;
    
    /**
     * Selects the layout for gameMode and turns its whole-unit x,y pairs into 16.16 positions.
     * activeRoute must hold at least 2 * ballCount values. With screenId 0 the positions are left
     * untouched, but updateBallPositions still runs.
     */
    private void placeBalls() {
        if (PoolCanvas.gameMode == 2) {
            this.activeRoute = this.altRoute;
        }
        else if (PoolCanvas.gameMode == 3) {
            // cursorX must be a valid index into levelSetups.
            this.activeRoute = this.levelSetups[this.cursorX];
        }
        else {
            this.activeRoute = this.baseRoute;
        }
        if (PoolCanvas.screenId != 0) {
            for (int i = 0; i < this.ballCount; ++i) {
                PoolCanvas.ballX[i] = this.activeRoute[i * 2] << 16;
                PoolCanvas.ballY[i] = this.activeRoute[i * 2 + 1] << 16;
                PoolCanvas.ballAngle[i] = 0;
            }
        }
        this.updateBallPositions();
    }
    
    private void resetGame() {
        PoolCanvas.moveState = 0;
        PoolCanvas.cueBusy = 0;
        PoolCanvas.movesEnabled = 1;
        if (PoolCanvas.gameMode == 2 || PoolCanvas.gameMode == 3) {
            PoolCanvas.movesEnabled = 0;
        }
        this.fadeState = 0;
        this.cueStep = 0;
        PoolCanvas.idleBalls = 0;
        PoolCanvas.activeBalls = 0;
        this.foulCount = 0;
        // breakPhase 1 marks the opening shot. updateTurn decrements it at the end of every turn.
        this.breakPhase = 1;
        PoolCanvas.messageActive = 0;
        this.resultState = 0;
        PoolCanvas.currentPlayer = 0;
        this.holdTimer = 0;
        this.playerTwo = 0;
        this.aimState = 0;
        this.hitState = 0;
        this.spinState = 0;
        this.ballState = 0;
        this.cueSpin = 0;
        PoolCanvas.strictMode = 1;
        PoolCanvas.aimEnabled = 0;
        this.replayState = 0;
        // Three seconds from now.
        this.deadlineMillis = System.currentTimeMillis() + 3000L;
        this.fadeStep = 8;
        PoolCanvas.gameVariant = 0;
        this.shotState = 0;
        this.holdState[0] = 0;
        this.holdState[1] = 0;
        this.lastIndex = -1;
        int j = 0;
        // ballCount has to be set before placeBalls reads it: 10 in mode 2, half the level's
        // length in mode 3, otherwise 16.
        if (PoolCanvas.gameMode == 2) {
            this.ballCount = 10;
        }
        else if (PoolCanvas.gameMode == 3) {
            this.ballCount = this.levelSetups[this.cursorX].length / 2;
        }
        else {
            this.ballCount = 16;
        }
        // Clears all ballCount2 slots, not just ballCount, so a smaller rack does not inherit
        // moving or pocketed balls from a larger one.
        for (int k = 0; k < PoolCanvas.ballCount2; ++k) {
            PoolCanvas.ballSpeed[k] = 0;
            PoolCanvas.ballInPlay[k] = 0;
        }
        this.placeBalls();
        for (int l = 0; l < 16; ++l) {
            PoolCanvas.ballFlag[l] = 0;
        }
        for (int i1 = 0; i1 < 4; ++i1) {
            PoolCanvas.messageKinds[i1] = 0;
        }
        PoolCanvas.tiltOffset = -70;
        PoolCanvas.frameTicks = 0;
        int m = 0;
        PoolCanvas.currentPlayer2 = 1;
        for (int j2 = 0; j2 < PoolCanvas.ballCount2; ++j2) {
            this.ballFlags[j2] = 0;
            PoolCanvas.ballLast[j2] = -1;
        }
        this.pocketedTotal = 0;
        this.dropState = 0;
        this.activeFlag = 1;
        this.idleFlag = 0;
        PoolCanvas.pocketTotal = 0;
        PoolCanvas.messageActive = 0;
        this.resetState = 0;
        this.maxTurns = 5;
        this.cueAngle = -100;
        this.scoreTable[0] = 0;
        this.timeTable[0] = 0;
        this.activeFlag = 0;
    }
    
    
    
    /**
     * Each frame repaints, then sleeps 40 ms (about 25 frames a second), with an extra second
     * while paused or when running on screen 55. Interruptions are swallowed, so a frame can end
     * early. cursorBlink counts frames.
     */
    public final void waitFrame() {
        this.lastFrameMillis = System.currentTimeMillis();
        this.repaint();
        try {
            if (PoolCanvas.pauseA == 0 || PoolCanvas.pauseB == 0 || PoolCanvas.menuState2 == 0 || (PoolCanvas.running && PoolCanvas.screenId == 55)) {
                Thread.sleep(1000L);
            }
            Thread.sleep(40L);
            Thread.yield();
        }
        catch (Exception ex) {}
        ++PoolCanvas.cursorBlink;
    }
    
    public final void paint(final Graphics graphics) {
        PoolCanvas.canvasGraphics = graphics;
        PoolCanvas.canvasGraphics = graphics;
        this.render(graphics);
    }
    
    private void updateBalls() {
        int count = 0;
        for (int i = 0; i < this.ballCount; ++i) {
            // Balls with a positive ballInPlay are neither moved nor collided.
            if (PoolCanvas.ballInPlay[i] <= 0) {
                final int oldX = PoolCanvas.ballX[i];
                final int oldY = PoolCanvas.ballY[i];
                this.moveBall(i, PoolCanvas.ballAngle[i], PoolCanvas.ballSpeed[i]);
                if (PoolCanvas.ballSpeed[i] > 0) {
                    // For example, speed 250 adds 50 to ballSpeedX this tick.
                    PoolCanvas.ballSpeedX[i] += PoolCanvas.ballSpeed[i] / 5;
                }
                if (i == 0) {
                    if (this.collisionState == 1 && PoolCanvas.ballY[0] < 600 && PoolCanvas.strictMode == 0) {
                        this.collisionState = 0;
                    }
                    // spinAmount is added to the cue ball heading every tick, whether or not it
                    // moves. On every fourth tick it steps one unit toward spinTarget, and on
                    // reaching the target both reset to 0. For example, amount 0 with target 3
                    // takes three steps, about 9 to 12 ticks.
                    PoolCanvas.ballAngle[i] += PoolCanvas.spinAmount;
                    if (PoolCanvas.ballAngle[i] >= 360) {
                        PoolCanvas.ballAngle[i] -= 360;
                    }
                    if (PoolCanvas.ballAngle[i] < 0) {
                        PoolCanvas.ballAngle[i] += 360;
                    }
                    if (PoolCanvas.spinTarget > PoolCanvas.spinAmount) {
                        if ((PoolCanvas.tickCount & 0x3) == 0x0) {
                            ++PoolCanvas.spinAmount;
                        }
                        if (PoolCanvas.spinAmount >= PoolCanvas.spinTarget) {
                            PoolCanvas.spinAmount = 0;
                            PoolCanvas.spinTarget = 0;
                        }
                    }
                    else if (PoolCanvas.spinTarget < PoolCanvas.spinAmount) {
                        if ((PoolCanvas.tickCount & 0x3) == 0x0) {
                            --PoolCanvas.spinAmount;
                        }
                        if (PoolCanvas.spinAmount <= PoolCanvas.spinTarget) {
                            PoolCanvas.spinAmount = 0;
                            PoolCanvas.spinTarget = 0;
                        }
                    }
                }
                if (PoolCanvas.ballSpeed[i] > 0) {
                    for (int j = 0; j < 12; j += 2) {
                        // Each even j picks one x,y pair from playerColorsA, six pairs in the same
                        // 16.16 units as ballX. ballHitSide stores j, so the pocket ids tested in
                        // updateTurn (2, 4, 6, 8) are these even offsets.
                        if (this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], this.playerColorsA[j], this.playerColorsA[j + 1]) < this.pocketRadius << 16) {
                            // While strictMode is positive the cue ball cannot drop. It is nudged
                            // toward the origin in steps of 8 until it is outside the pocket
                            // radius.
                            if (i == 0 && PoolCanvas.strictMode > 0) {
                                while (this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], this.playerColorsA[j], this.playerColorsA[j + 1]) < this.pocketRadius << 16) {
                                    this.moveBall(i, this.angleBetween(PoolCanvas.ballX[i], PoolCanvas.ballY[i], 0, 0), 8);
                                }
                            }
                            else {
                                // Any other ball snaps to the pocket centre before pocketBall
                                // runs. The pocket of ball 8 is also kept in pocketIndex2.
                                PoolCanvas.ballX[i] = this.playerColorsA[j];
                                PoolCanvas.ballY[i] = this.playerColorsA[j + 1];
                                this.pocketBall(i);
                                PoolCanvas.ballHitSide[i] = j;
                                if (i == 8) {
                                    this.pocketIndex2 = j;
                                }
                            }
                        }
                    }
                }
                // Side cushions sit at x = ±108 units (7077888 = 108 << 16). A ball past them
                // bounces (angle 360 - a) only when |y| is at least pocketRadius / 2 units. Inside
                // that middle band it is not reflected, and it is only clamped while strictMode is
                // positive. pocketRadius 20 gives a band of ±655360.
                if (PoolCanvas.ballX[i] < -7077888) {
                    if (PoolCanvas.strictMode > 0) {
                        PoolCanvas.ballX[i] = -7077888;
                    }
                    if (PoolCanvas.ballY[i] <= -(this.pocketRadius >> 1 << 16) || PoolCanvas.ballY[i] >= this.pocketRadius >> 1 << 16) {
                        PoolCanvas.ballX[i] = -7077888;
                        PoolCanvas.ballAngle[i] = 360 - PoolCanvas.ballAngle[i];
                        if (PoolCanvas.ballAngle[i] >= 360) {
                            PoolCanvas.ballAngle[i] -= 360;
                        }
                        this.cushionHit(i);
                    }
                }
                else if (PoolCanvas.ballX[i] > 7077888) {
                    if (PoolCanvas.strictMode > 0) {
                        PoolCanvas.ballX[i] = 7077888;
                    }
                    if (PoolCanvas.ballY[i] <= -(this.pocketRadius >> 1 << 16) || PoolCanvas.ballY[i] >= this.pocketRadius >> 1 << 16) {
                        PoolCanvas.ballX[i] = 7077888;
                        PoolCanvas.ballAngle[i] = 360 - PoolCanvas.ballAngle[i];
                        if (PoolCanvas.ballAngle[i] >= 360) {
                            PoolCanvas.ballAngle[i] -= 360;
                        }
                        this.cushionHit(i);
                    }
                }
                // End cushions at y = ±238 units (15597568 = 238 << 16) have no gap: the ball is
                // always clamped and reflected to 180 - a.
                if (PoolCanvas.ballY[i] < -15597568) {
                    if (PoolCanvas.strictMode > 0) {
                        PoolCanvas.ballY[i] = -15597568;
                    }
                    PoolCanvas.ballY[i] = -15597568;
                    PoolCanvas.ballAngle[i] = 180 - PoolCanvas.ballAngle[i];
                    if (PoolCanvas.ballAngle[i] < 0) {
                        PoolCanvas.ballAngle[i] += 360;
                    }
                    this.cushionHit(i);
                }
                else if (PoolCanvas.ballY[i] > 15597568) {
                    if (PoolCanvas.strictMode > 0) {
                        PoolCanvas.ballY[i] = 15597568;
                    }
                    PoolCanvas.ballY[i] = 15597568;
                    PoolCanvas.ballAngle[i] = 180 - PoolCanvas.ballAngle[i];
                    if (PoolCanvas.ballAngle[i] < 0) {
                        PoolCanvas.ballAngle[i] += 360;
                    }
                    this.cushionHit(i);
                }
                for (int j = 0; j < this.ballCount; ++j) {
                    if (i != j) {
                        if (PoolCanvas.ballInPlay[j] <= 0) {
                            // A pair is checked only if one of the two balls is moving. The cue
                            // ball is always checked, so the cueMode radius rules can run while it
                            // is still.
                            if (PoolCanvas.ballSpeed[i] != 0 || PoolCanvas.ballSpeed[j] != 0 || i == 0) {
                                // Box test on each axis before calling distance. 1200000 is wider
                                // than the largest hit radius (16 << 16 = 1048576).
                                if (PoolCanvas.ballX[i] - PoolCanvas.ballX[j] >= -1200000 && PoolCanvas.ballX[i] - PoolCanvas.ballX[j] <= 1200000) {
                                    if (PoolCanvas.ballY[i] - PoolCanvas.ballY[j] >= -1200000 && PoolCanvas.ballY[i] - PoolCanvas.ballY[j] <= 1200000) {
                                        final int dist = this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], PoolCanvas.ballX[j], PoolCanvas.ballY[j]);
                                        int hitRadius = 14;
                                        // Only while cueMode is positive: the cue ball gets a
                                        // wider radius of 16 against lastBallIndex. If
                                        // lastBallIndex is 0 and nothing has been touched yet, the
                                        // radius for this pair drops to 2 and lastBallIndex is
                                        // cleared.
                                        if (PoolCanvas.cueMode > 0) {
                                            if (i == 0 && PoolCanvas.lastBallIndex == j) {
                                                hitRadius = 16;
                                            }
                                            if (i == 0 && PoolCanvas.lastBallIndex == 0 && dist < hitRadius << 16 && this.lastPocket == 0) {
                                                hitRadius = 2;
                                                PoolCanvas.lastBallIndex = -1;
                                            }
                                        }
                                        if (dist < hitRadius << 16) {
                                            // Only a moving ball i drives the response. A still i
                                            // with a moving j is handled when the loop reaches j
                                            // as i.
                                            if (PoolCanvas.ballSpeed[i] > 0) {
                                                if (i == 0 && j == PoolCanvas.lastBallIndex) {
                                                    PoolCanvas.lastBallIndex = -1;
                                                }
                                                int backAngle = PoolCanvas.ballAngle[i] + 180;
                                                if (backAngle >= 360) {
                                                    backAngle -= 360;
                                                }
                                                // back the moving ball out of the overlap
                                                while (this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], PoolCanvas.ballX[j], PoolCanvas.ballY[j]) < 917504) {
                                                    // Steps along the reverse heading at speed 100 until
                                                    // the centres are at least 917504 apart (14 << 16,
                                                    // the normal contact radius). This runs before the
                                                    // new angles are worked out, so the line of centres
                                                    // is taken from a position where the balls no longer
                                                    // overlap.
                                                    this.moveBall(i, backAngle, 100);
                                                }
                                                final int angle = this.angleBetween(PoolCanvas.ballX[i], PoolCanvas.ballY[i], PoolCanvas.ballX[j], PoolCanvas.ballY[j]);
                                                PoolCanvas.ballAngle[j] = angle;
                                                // When currentPlayer is 1 and either ballInHand is 0
                                                // or running is set with autoPlayLocked, the cue
                                                // ball's hit on savedIndex sends that ball along
                                                // aimTarget instead of the line of centres.
                                                // savedIndex becomes -1, so this applies once.
                                                if (i == 0 && j == this.savedIndex && PoolCanvas.currentPlayer == 1 && (PoolCanvas.ballInHand == 0 || (PoolCanvas.running && PoolCanvas.autoPlayLocked))) {
                                                    PoolCanvas.ballAngle[j] = this.aimTarget;
                                                    this.savedIndex = -1;
                                                }
                                                int diff = this.angleDiff(PoolCanvas.ballAngle[i], angle);
                                                final int rawDiff = diff;
                                                // The turn is folded about 45: a difference of 60
                                                // becomes 30, -50 becomes -40, 90 becomes 0, and
                                                // values inside ±45 are kept as they are.
                                                if (diff >= 45) {
                                                    diff = 90 - diff;
                                                }
                                                else if (diff <= -45) {
                                                    diff = -90 - diff;
                                                }
                                                PoolCanvas.ballAngle[i] -= diff;
                                                if (PoolCanvas.ballAngle[i] >= 360) {
                                                    PoolCanvas.ballAngle[i] -= 360;
                                                }
                                                else if (PoolCanvas.ballAngle[i] < 0) {
                                                    PoolCanvas.ballAngle[i] += 360;
                                                }
                                                int absDiff;
                                                if ((absDiff = rawDiff) < 0) {
                                                    absDiff = -absDiff;
                                                }
                                                if (this.cueTrigger == 1 && i == 0) {
                                                    // Speed transfer: with speed 400 the struck ball
                                                    // gets 560 on a cueTrigger shot (140%) or 360
                                                    // otherwise (90%), and the mover keeps 200 (50%).
                                                    // cueTrigger is cleared after one use.
                                                    PoolCanvas.ballSpeed[j] = PoolCanvas.ballSpeed[i] * 140 / 100;
                                                    this.cueTrigger = 0;
                                                }
                                                else {
                                                    PoolCanvas.ballSpeed[j] = PoolCanvas.ballSpeed[i] * 90 / 100;
                                                }
                                                PoolCanvas.ballSpeed[i] = PoolCanvas.ballSpeed[i] * 50 / 100;
                                                // lastPocket stays 0 until the cue ball first
                                                // touches another ball, then holds that ball's index
                                                // for the rest of the turn. Ball 0 is the cue ball,
                                                // so 0 can mean that nothing has been touched yet.
                                                // updateTurn judges fouls from this value and clears
                                                // it afterwards.
                                                if (i == 0 && this.lastPocket == 0) {
                                                    this.lastPocket = j;
                                                    // After first contact, a cueFault below -4 caps the
                                                    // cue ball at speed 8.
                                                    if (PoolCanvas.cueFault < -4 && PoolCanvas.ballSpeed[i] > 8) {
                                                        PoolCanvas.ballSpeed[i] = 8;
                                                    }
                                                    if (this.collisionState == 1) {
                                                        this.collisionState = 2;
                                                    }
                                                }
                                            }
                                            if (PoolCanvas.ballSpeed[i] > 500) {
                                                this.playEffect(80, 30, 50);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (PoolCanvas.ballSpeed[i] > 0) {
                    if (i == 0) {
                        PoolCanvas.ballSpeed[i] -= 3;
                        // Cue ball only: frameTable[cueFault + 7] is added on top of the -3 drag,
                        // shifted left 4. cueFault must therefore be -7 or more and keep the index
                        // inside the table. A table value of -1 becomes an extra -16 per tick.
                        PoolCanvas.ballSpeed[i] += this.frameTable[PoolCanvas.cueFault + 7] << 4;
                        // When cueFault is positive and the cue ball comes to rest, it reverses at
                        // cueFault * ballMass[0] / 30. For example, cueFault 3 with a mass of 200
                        // gives 20. cueFault is then zeroed, so this happens only once until it is
                        // set again.
                        if (PoolCanvas.cueFault > 0 && PoolCanvas.ballSpeed[i] <= 0) {
                            PoolCanvas.ballSpeed[i] = PoolCanvas.cueFault * PoolCanvas.ballMass[0] / 30;
                            PoolCanvas.ballAngle[i] += 180;
                            if (PoolCanvas.ballAngle[i] >= 360) {
                                PoolCanvas.ballAngle[i] -= 360;
                            }
                            PoolCanvas.cueFault = 0;
                        }
                    }
                    else {
                        PoolCanvas.ballSpeed[i] -= 3;
                    }
                    if (PoolCanvas.ballSpeed[i] < 0) {
                        PoolCanvas.ballSpeed[i] = 0;
                    }
                }
            }
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // The spin stepping above depends on tickCount rising once per call.
        ++PoolCanvas.tickCount;
    }
    
    private void moveBall(final int ball, int angle, final int speed) {
        // The heading is shifted by 90 and wrapped, so valid inputs run from -90 up to 449. The
        // tables hold ten entries per degree, offset by angleIndex. The result is (table value *
        // speed) >> 4.
        angle -= 90;
        if (angle < 0) {
            angle += 360;
        }
        PoolCanvas.ballX[ball] += this.sinFine[angle * 10 + PoolCanvas.angleIndex] * speed >> 4;
        PoolCanvas.ballY[ball] += this.cosFine[angle * 10 + PoolCanvas.angleIndex] * speed >> 4;
    }
    
    private void updateTurn() {
        final int baseY = 60;
        final int lineGap = 20;
        if (PoolCanvas.running && !PoolCanvas.autoPlayLocked) {
            this.scores.update(this, 1);
        }
        // Mode 3: messageActive becomes 2 only when the goal for cursorX is met, and 1 otherwise,
        // always 1 if the cue ball went in. The goals are: 0, ball 1 into pocket 2 and hit first;
        // 1, ball 8 into pocket 6 and hit first; 2, balls 1 and 2 both off the table; 3, ball 1
        // into pocket 8 without ball 2 touched first; 4, ball 3 into pocket 8; 5, ball 1 into
        // pocket 6 and ball 2 into pocket 4. A cursorX above 5 leaves messageActive unchanged.
        if (PoolCanvas.gameMode == 3) {
            switch (this.cursorX) {
                case 0: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 2 && this.lastPocket == 1) {
                        PoolCanvas.messageActive = 2;
                        break;
                    }
                    PoolCanvas.messageActive = 1;
                    break;
                }
                case 1: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[8] >= 1 && PoolCanvas.ballHitSide[8] == 6 && this.lastPocket == 8) {
                        PoolCanvas.messageActive = 2;
                        break;
                    }
                    PoolCanvas.messageActive = 1;
                    break;
                }
                case 2: {
                    if (PoolCanvas.ballInPlay[0] >= 1 || PoolCanvas.ballInPlay[1] == 0 || PoolCanvas.ballInPlay[2] == 0) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    PoolCanvas.messageActive = 2;
                    break;
                }
                case 3: {
                    if (PoolCanvas.ballInPlay[0] >= 1 || this.lastPocket == 2) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 8) {
                        PoolCanvas.messageActive = 2;
                        break;
                    }
                    PoolCanvas.messageActive = 1;
                    break;
                }
                case 4: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[3] >= 1 && PoolCanvas.ballHitSide[3] == 8) {
                        PoolCanvas.messageActive = 2;
                        break;
                    }
                    PoolCanvas.messageActive = 1;
                    break;
                }
                case 5: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.messageActive = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 6 && PoolCanvas.ballInPlay[2] >= 1 && PoolCanvas.ballHitSide[2] == 4) {
                        PoolCanvas.messageActive = 2;
                        break;
                    }
                    PoolCanvas.messageActive = 1;
                    break;
                }
            }
            // Returning here skips the end-of-turn clearing below, so firstPocketed, lastPocket,
            // foulCount, ballFlag and breakPhase carry over unchanged.
            return;
        }
        else if (PoolCanvas.gameMode == 2 || PoolCanvas.ballInPlay[8] < 1) {
            if (PoolCanvas.ballInPlay[0] >= 1) {
                this.respotBall(0);
                if (PoolCanvas.gameMode == 2) {
                    this.clearMessages();
                    if (this.ballFlags[9] == 1) {
                        this.respotBall(9);
                    }
                    this.updateTargetBall();
                }
                this.switchPlayer();
                this.nextPlayer = 1 - PoolCanvas.currentPlayer;
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                if (PoolCanvas.currentPlayer == 0 || PoolCanvas.ballInHand == 1) {
                    this.showMessage(PoolCanvas.spriteAim, 0, baseY + lineGap, 2000);
                }
                else {
                    this.showMessage(PoolCanvas.spriteAim, 0, baseY + lineGap, 2000);
                }
                this.giveBallInHand();
            }
            else if (PoolCanvas.gameVariant == 0 && this.firstPocketed > 0 && this.oneGroupPocketed() && PoolCanvas.gameMode != 2) {
                this.messageState = 0;
                if (this.firstPocketed < 8) {
                    if (PoolCanvas.currentPlayer == 0) {
                        PoolCanvas.gameVariant = 1;
                    }
                    else {
                        PoolCanvas.gameVariant = 2;
                    }
                }
                else if (PoolCanvas.currentPlayer == 0) {
                    PoolCanvas.gameVariant = 2;
                }
                else {
                    PoolCanvas.gameVariant = 1;
                }
            }
            else if (this.breakPhase == 1 && ((this.foulCount < 4 && PoolCanvas.gameMode != 1) || (this.foulCount < 2 && PoolCanvas.gameMode == 1)) && PoolCanvas.gameMode != 3) {
                this.clearMessages();
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                if (PoolCanvas.gameMode == 1) {
                    this.showMessage(PoolCanvas.spriteMenuA, 0, baseY + lineGap, 2000);
                    this.showMessage(PoolCanvas.spriteMenuA + 1, 0, baseY + lineGap + lineGap, 2000);
                }
                else {
                    this.showMessage(PoolCanvas.spriteCueA, 0, baseY + lineGap, 2000);
                    this.showMessage(PoolCanvas.spriteCueA + 1, 0, baseY + lineGap + lineGap, 2000);
                }
                this.placeBalls();
                // 2 survives the end-of-turn decrement as 1, so the re-racked shot counts as a
                // break again.
                this.breakPhase = 2;
                if (PoolCanvas.currentPlayer == 1 && (PoolCanvas.ballInHand != 1 || (PoolCanvas.running && PoolCanvas.autoPlayLocked))) {
                    this.cueSpin = 1;
                }
                PoolCanvas.frameTicks = 0;
            }
            else if ((PoolCanvas.gameMode != 1 || this.messageState != 1) && this.lowBallPocketed() && PoolCanvas.gameMode != 2 && ((PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 1) || (PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 0))) {
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteShot, 0, baseY + lineGap, 2000);
                this.showMessage(PoolCanvas.spriteShot + 1, 0, baseY + lineGap + lineGap, 2000);
                this.switchPlayer();
                this.giveBallInHand();
            }
            else if ((PoolCanvas.gameMode != 1 || this.messageState != 1) && this.highBallPocketed() && PoolCanvas.gameMode != 2 && ((PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 0) || (PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 1))) {
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteShot, 0, baseY + lineGap, 2000);
                this.showMessage(PoolCanvas.spriteShot + 1, 0, baseY + lineGap + lineGap, 2000);
                this.switchPlayer();
                this.giveBallInHand();
            }
            else if ((PoolCanvas.gameMode != 1 || this.messageState != 1) && ((PoolCanvas.gameVariant == 1 && this.lastPocket > 8 && PoolCanvas.currentPlayer == 0) || (PoolCanvas.gameVariant == 2 && this.lastPocket < 8 && PoolCanvas.currentPlayer == 0) || (PoolCanvas.gameVariant == 1 && this.lastPocket < 8 && PoolCanvas.currentPlayer == 1) || (PoolCanvas.gameVariant == 2 && this.lastPocket > 8 && PoolCanvas.currentPlayer == 1) || (PoolCanvas.gameMode != 2 && this.lastPocket == 8 && PoolCanvas.currentPlayer == 0 && PoolCanvas.gameVariant == 1 && !this.lowGroupCleared()) || (PoolCanvas.gameMode != 2 && this.lastPocket == 8 && PoolCanvas.currentPlayer == 0 && PoolCanvas.gameVariant == 2 && !this.highGroupCleared()) || (PoolCanvas.gameMode != 2 && this.lastPocket == 8 && PoolCanvas.currentPlayer == 1 && PoolCanvas.gameVariant == 1 && !this.highGroupCleared()) || (PoolCanvas.gameMode != 2 && this.lastPocket == 8 && PoolCanvas.currentPlayer == 1 && PoolCanvas.gameVariant == 2 && !this.lowGroupCleared()))) {
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                if (this.lastPocket == 0) {
                    this.showMessage(PoolCanvas.spriteBreak, 0, baseY + lineGap, 2000);
                }
                else {
                    if (this.lastPocket == 8) {
                        this.showMessage(PoolCanvas.spriteCueD, 0, baseY + lineGap, 2000);
                    }
                    else {
                        this.showMessage(PoolCanvas.spriteCueB, 0, baseY + lineGap, 2000);
                    }
                    this.showMessage(PoolCanvas.spriteCueC, 0, baseY + lineGap + lineGap, 2000);
                }
                this.switchPlayer();
                this.giveBallInHand();
            }
            else if ((this.lowBallPocketed() || this.highBallPocketed()) && PoolCanvas.gameMode != 2) {
                this.messageState = 0;
            }
            else if (PoolCanvas.gameMode == 2 && PoolCanvas.ballInPlay[9] >= 1 && this.lastPocket == PoolCanvas.currentPlayer2 && PoolCanvas.currentPlayer2 == 9) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else if (PoolCanvas.gameMode == 2 && this.lastPocket != PoolCanvas.currentPlayer2) {
                this.clearMessages();
                this.updateTargetBall();
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteRack, 0, baseY + lineGap, 2000);
                this.showMessage(PoolCanvas.spriteRack + 1, 0, baseY + lineGap + lineGap, 2000);
                this.switchPlayer();
                this.giveBallInHand();
            }
            else if (PoolCanvas.gameMode == 2 && this.ballFlags[PoolCanvas.currentPlayer2] == 1) {
                this.holdState[PoolCanvas.currentPlayer] = 0;
                this.updateTargetBall();
            }
            else if (PoolCanvas.gameMode == 2 && this.lastPocket == PoolCanvas.currentPlayer2 && this.anyBallPocketed()) {
                this.holdState[PoolCanvas.currentPlayer] = 0;
                this.updateTargetBall();
            }
            else if ((PoolCanvas.gameMode == 2 || PoolCanvas.gameMode == 0) && this.foulCount == 0) {
                if (PoolCanvas.gameMode == 2) {
                    this.clearMessages();
                }
                this.updateTargetBall();
                this.switchPlayer();
                this.giveBallInHand();
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteMenuB, 0, baseY + lineGap, 2000);
            }
            else if (PoolCanvas.gameMode == 1 && this.lastPocket == 0 && PoolCanvas.ballInPlay[0] == 0) {
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteBreak, 0, baseY + lineGap, 2000);
                this.switchPlayer();
                this.giveBallInHand();
            }
            else {
                if (PoolCanvas.gameMode == 2) {
                    this.holdState[PoolCanvas.currentPlayer] = 0;
                }
                if (this.messageState == 0) {
                    this.switchPlayer();
                }
                else {
                    --this.messageState;
                }
            }
        }
        else {
            if (PoolCanvas.ballInPlay[0] >= 1) {
                this.endGame(1 - PoolCanvas.currentPlayer, 86);
                return;
            }
            if (this.breakPhase == 1) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else {
                if (PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 0 && !this.lowGroupCleared()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteWait);
                    return;
                }
                if (PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 1 && !this.highGroupCleared()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteWait);
                    return;
                }
                if (PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 0 && !this.highGroupCleared()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteWait);
                    return;
                }
                if (PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 1 && !this.lowGroupCleared()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteWait);
                    return;
                }
                if (PoolCanvas.gameVariant == 0 && !this.lowGroupCleared() && !this.highGroupCleared()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteIdle);
                    return;
                }
                if (this.lowBallPocketed() || this.highBallPocketed()) {
                    this.endGame(1 - PoolCanvas.currentPlayer, PoolCanvas.spriteEnd);
                    return;
                }
            }
            if (this.lowGroupCleared() && PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 0) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else if (this.highGroupCleared() && PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 0) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else if (this.lowGroupCleared() && PoolCanvas.gameVariant == 2 && PoolCanvas.currentPlayer == 1) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else if (this.highGroupCleared() && PoolCanvas.gameVariant == 1 && PoolCanvas.currentPlayer == 1) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
        }
        // In mode 2 a pocketed ball 9 returns to the table unless messageActive is set.
        if (PoolCanvas.gameMode == 2 && PoolCanvas.ballInPlay[9] >= 1 && PoolCanvas.messageActive == 0) {
            this.respotBall(9);
        }
        // Resetting lastPocket to 0 restarts first-contact tracking in updateBalls. ballFlag is
        // cleared from slot 1 up; slot 0 is kept.
        this.firstPocketed = 0;
        this.lastPocket = 0;
        if (this.collisionState == 2) {
            this.collisionState = 0;
        }
        this.foulCount = 0;
        for (int i = 1; i < 16; ++i) {
            PoolCanvas.ballFlag[i] = 0;
        }
        if (this.breakPhase > 0) {
            --this.breakPhase;
        }
    }
    
    // true when flagged balls belong to exactly one of the two groups (below 8 or above 8)
    private boolean oneGroupPocketed() {
        final int[] groups = { 0, 0 };
        for (int i = 1; i < 16; ++i) {
            if (this.ballFlags[i] > 0 && i < 8) {
                groups[0] = 1;
            }
            else if (this.ballFlags[i] > 0 && i > 8) {
                groups[1] = 1;
            }
        }
        // Ball 8 and the cue ball are ignored. For example, flags on 3 and 5 give true, flags on 3
        // and 12 give false, and no flags give false.
        return (groups[0] != 1 || groups[1] != 1) && (groups[0] != 0 || groups[1] != 0);
    }
    
    static {
        PoolCanvas.classState = -1;
        PoolCanvas.urlNames = new String[] { "US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL" };
        PoolCanvas.gameMode = 0;
        PoolCanvas.movesEnabled = 1;
        PoolCanvas.angleIndex = 0;
        PoolCanvas.tiltOffset = -70;
        PoolCanvas.aimEnabled = 0;
        PoolCanvas.strictMode = 1;
        // -1 keeps the cueMode radius rules in updateBalls switched off.
        PoolCanvas.cueMode = -1;
        PoolCanvas.lastBallIndex = 0;
        PoolCanvas.ballInHand = 0;
        PoolCanvas.gameVariant = 0;
        PoolCanvas.cueFault = 0;
        PoolCanvas.spinAmount = 0;
        PoolCanvas.spinTarget = 0;
        PoolCanvas.messageActive = 0;
        PoolCanvas.currentPlayer = 0;
        PoolCanvas.currentPlayer2 = 1;
        PoolCanvas.messageKinds = new int[4];
        PoolCanvas.frameTicks = 0;
        // ballCount2 is set before the per-ball arrays are sized from it. The loops that use a
        // literal 16 assume this length.
        PoolCanvas.ballCount2 = 16;
        PoolCanvas.pocketTotal = 0;
        PoolCanvas.ballX = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballY = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballSpeedX = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballAngle = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballSpeed = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballMass = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballInPlay = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballHitSide = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballLast = new int[PoolCanvas.ballCount2];
        PoolCanvas.ballFlag = new int[PoolCanvas.ballCount2];
        PoolCanvas.activeBalls = 0;
        PoolCanvas.idleBalls = 0;
        PoolCanvas.screenId = 0;
        PoolCanvas.cursorBlink = 0;
        PoolCanvas.tickCount = 0;
        // spriteCueA, spriteShot, spriteRack and spriteMenuA are also drawn with +1 for a second
        // line, so the next id must stay free: 40, 46, 48 and 50.
        PoolCanvas.spriteHeader = 37;
        PoolCanvas.spriteAim = 38;
        PoolCanvas.spriteCueA = 39;
        PoolCanvas.spriteCueB = 41;
        PoolCanvas.spriteCueC = 42;
        PoolCanvas.spriteCueD = 43;
        PoolCanvas.spriteBreak = 44;
        PoolCanvas.spriteShot = 45;
        PoolCanvas.spriteRack = 47;
        PoolCanvas.spriteMenuA = 49;
        PoolCanvas.spriteMenuB = 52;
        PoolCanvas.spriteWait = 69;
        PoolCanvas.spriteIdle = 71;
        PoolCanvas.spriteEnd = 73;
    }
}
