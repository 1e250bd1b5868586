import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {
    String version = "v0.0.1";
    public static boolean running = false;
    public static boolean finished = false;
    public static String chosenName = "";
    public static int[] pairBuffer = new int[2];
    public static int selectedPlayer = 0;
    public static int frameCounter = 0;
    public static int pendingTarget = -1;
    public static int pendingChoice = -1;
    public static int connectStep = 0;
    public static int stepIndex = -1;
    public static int pocketedBall = -1;
    public static int matchStage = 0;
    public static Vector peerList = null;
    public static int maxId = 0;
    public static int rollA = -1;
    public static int rollB = -1;
    public static Hashtable idTable = new Hashtable();
    public static String[] gameNames = {"US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL"};
    int bounceCount = 0;
    int frameStep = 0;
    int ringTail = 0;
    int ringHead = 0;
    String[] suffixes = {"_N", "_M", "_H", "_P"};
    private boolean titleBusy = false;
    int lastIndex = -1;
    int frameSkip = 0;
    private static long stepDelay = 256L;
    Timer timer = null;
    private byte[] replyBuffer = null;
    private int replyOffset = 0;
    private int pathSteps = 0;
    private int idleFrames = 0;
    public boolean toneEnabled = false;
    private int turnCount = 0;
    public static L2CAPConnection connection;
    private boolean transformDirty = false;
    private int colorIndex = 0;
    private int[] playerColors;
    public final byte left_handed;
    public static int gameMode = 0;
    int[] frameTable;
    public static int angleIndex = 0;
    int pathCollide;
    int exitX;
    int exitY;
    int hitAngle;
    public static int aimEnabled = 0;
    int aimTarget;
    int savedIndex;
    public static int matchNumber = 1;
    static int railMode = 1;
    int collisionState;
    int spinState;
    static int cueMode = -1;
    static int lastBallIndex = 0;
    int savedX;
    int savedY;
    static int ballInHand = 0;
    public static int cueFault = 0;
    public static int spinStart = 0;
    public static int spinAmount = 0;
    public static int spinTarget = 0;
    public static String[] playerLabels = {"Player 1", "Player 2", "Player 3", "Player 4"};
    static int currentPlayer = 0;
    int difficulty;
    private int bannerY;
    private int bannerVel;
    private int resultState;
    public static int frameTicks = 0;
    public static int[] scoreBuffer = new int[700];
    public static int originX = 0;
    int[] pocketPos;
    int pocketRadius;
    static int[] ballX = new int[PoolCanvas.ballCount2];
    static int[] ballY = new int[PoolCanvas.ballCount2];
    static int[] ballAngle = new int[PoolCanvas.ballCount2];
    static int[] ballSpeed = new int[PoolCanvas.ballCount2];
    static int[] ballMass = new int[PoolCanvas.ballCount2];
    static int[] ballInPlay = new int[PoolCanvas.ballCount2];
    static int activeBalls = 0;
    static int idleBalls = 0;
    int ballCount;
    int deleteFlag;
    HighScores scores;
    Image titleImage;
    Image imageCache;
    public static int screenId = 0;
    int projX;
    int projY;
    int projSize;
    static int clipWidth;
    static int screenHeight;
    public static int cursorBlink = 0;
    short[] cosQuarter;
    short[] cosTable;
    int[] spinTable;
    int titleDone;

    /**
     * Loads the title image only on screen 1, and only once. A failed load leaves titleImage null,
     * so nothing is drawn and the offsets never settle.
     */
    private void drawTitle(Graphics g) {
        int row = 0;
        if (screenId == 1 && titleImage == null) {
            imageCache = null;
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
        }
        if (!(titleImage == null)) {
            row = 0;
            // each row is drawn with its own horizontal offset
            while (row < titleImage.getHeight()) {
                g.setClip(0, 6 + row, clipWidth, 1);
                // The whole difference is halved because the shift binds looser than the minus,
                // which centres the image before the row offset is added.
                g.drawImage(titleImage, (clipWidth - titleImage.getWidth() >> 1) + spinTable[row], 6, 0);
                row++;
            }
            g.setClip(0, 0, clipWidth, screenHeight);
            boolean moving = false;
            if (titleDone == 0) {
                // move every row offset back towards zero
                for (row = 0; row < 100; row += 1) {
                    if (spinTable[row] < 0) {
                        spinTable[row] += 8;
                        if (spinTable[row] > 0) {
                            spinTable[row] = 0;
                        }
                        moving = true;
                        continue;
                    }
                    if (spinTable[row] > 0) {
                        spinTable[row] -= 8;
                        if (spinTable[row] < 0) {
                            spinTable[row] = 0;
                        }
                        moving = true;
                        continue;
                    }
                }
                if (!moving) {
                    titleDone = 1;
                }
            }
        }
    }


    /**
     * Records the choice for screen 55 to act on, with no target picked yet.
     */
    private void queueChoice(int choice) {
        screenId = 55;
        pendingTarget = -1;
        pendingChoice = choice;
    }

    /**
     * This works in two phases. The first call saves state and publishes a nick, then later calls
     * poll peerList. It returns true only once a peer matching playerLabels[1] is found and the
     * pair request is sent.
     */
    private boolean waitForPeer() {
        if (connectStep == 0) {
            cancel();
            scores.saveGameState(this, 0);
            // gameMode must index gameNames and difficulty must index suffixes. For example,
            // gameMode 2, difficulty 2 and match 1 give "NINE_BALL_H1".
            Comm.getInstance().setNick(new StringBuffer().append(gameNames[gameMode]).append(suffixes[difficulty]).append(matchNumber).toString());
            connectStep += 1;
        } else {
            int index = 0;
            if (peerList != null) {
                int count = peerList.size();
                while (true) {
                    if (!(index < count)) {
                        return false;
                    }
                    if (peerList.elementAt(index).toString().compareTo(playerLabels[1]) == 0) {
                        break;
                    }
                    index += 1;
                }
                setScreen(51);
                matchStage = 3;
                chosenName = playerLabels[1];
                Comm.getInstance().sendPair(chosenName, "C3");
                return true;
            }
        }
        return false;
    }


    /**
     * Moves a window of size entries forward over wrap slots. The tail starts following once the
     * head reaches size, and both restart at 0 when the head hits wrap. For example, with size 3
     * the head going to 3 moves the tail to 1.
     */
    private void advanceRing(int size, int wrap) {
        ringHead += 1;
        if (ringHead >= size) {
            ringTail += 1;
        }
        if (ringHead >= wrap) {
            ringHead = 0;
            ringTail = 0;
        }
        if (ringHead >= wrap) {
            ringHead = 0;
            ringTail = 0;
        }
    }

    /**
     * This reverses advanceRing. The tail follows the head down, and going below 0 jumps to the
     * end with a window of step entries. For example, wrap 5 and step 3 give head 4 and tail 2.
     */
    private void retreatRing(int size, int wrap, int step) {
        ringHead -= 1;
        if (ringHead < ringTail) {
            ringTail -= 1;
        }
        if (ringHead < 0) {
            ringHead = wrap - 1;
            ringTail = wrap - step;
        }
        if (ringHead < 0) {
            ringHead = wrap - 1;
            ringTail = wrap - step;
        }
        // Keeps the tail from going negative when step is larger than wrap.
        if (ringTail < 0) {
            ringTail = 0;
        }
    }


    /**
     * Returns the lowest id from 1 to maxId that has no entry in idTable. A result of 0 means none
     * is free, and it always means that when maxId is 0.
     */
    private int freeId() {
        int id = 1;
        while (true) {
            if (!(id < (maxId + 1))) {
                return 0;
            }
            Integer key = new Integer(id);
            if (idTable.get(key) == null) {
                return id;
            }
            id += 1;
        }
    }


    /**
     * An x or y of 0 means centre on that axis, so a box can never be placed at exactly 0. The
     * outer round rect is a 3-pixel border on each side.
     */
    static final void drawCenteredBox(Graphics g, int width, int height, int x, int y) {
        int boxX = x;
        if (!(x != 0)) {
            boxX = originX + ((clipWidth - width) >> 1);
        }
        int boxY = y;
        if (!(y != 0)) {
            boxY = ((screenHeight - height) >> 1);
        }
        g.setColor(13627391);
        g.fillRoundRect((boxX - 3), (boxY - 3), (width + 6), (height + 6), 5, 5);
        g.setColor(92, 142, 160);
        g.fillRoundRect(boxX, boxY, width, height, 4, 4);
    }


    private void startGame() {
        stopSound(1);
        cancel();
        // The higher roll starts, and a tie goes to player index 1.
        if (rollA > rollB) {
            currentPlayer = 0;
        } else {
            currentPlayer = 1;
        }
        running = true;
        selectedPlayer = -1;
        pocketedBall = -1;
        Comm.getInstance().startThread();
        screenId = 54;
        bannerY = (screenHeight - 50);
        bannerVel = 2048;
        resultState = 1;
        deleteFlag = 1;
    }


    /**
     * Traces a straight line in steps of 40 until it leaves the table and stores the first outside
     * point in exitX and exitY. It is not clamped to the rail.
     */
    private void projectPath(int x, int y, int angle) {
        int direction = angle;
        int stage = 0;
        hitAngle = ballAngle[0];
        // For player 1 with no ball in hand, the trace starts at savedIndex and begins in stage 1,
        // so no ball contact is checked.
        if ((currentPlayer == 1) && (ballInHand == 0) && (savedIndex >= 0)) {
            direction = aimTarget;
            x = ballX[savedIndex];
            y = ballY[savedIndex];
            stage = 1;
            hitAngle = aimTarget;
        }
        direction -= 90;
        if (direction < 0) {
            direction += 360;
        }
        for (; stage < 2; ) {
            x += cosTable[direction] * 40;
            y += cosQuarter[direction] * 40;
            // Stage 0 turns towards the first ball within touching distance. Ball 0 is never
            // checked. If several balls touch at the same step, the last index wins.
            if ((stage == 0) && (pathCollide == 0)) {
                int ball = 1;
                while (ball < ballCount) {
                    if (distanceBetween(x, y, ballX[ball], ballY[ball]) < 917504) {
                        stage = 1;
                        hitAngle = angleBetween(x, y, ballX[ball], ballY[ball]);
                        direction = hitAngle - 90;
                        if (direction < 0) {
                            direction += 360;
                        }
                    }
                    ball += 1;
                }
            }
            // keep going while the point is still on the table
            if (x >= -7077888) {
                if (x <= 7077888) {
                    if (y >= -15597568) {
                        if (y <= 15597568) {
                            continue;
                        }
                    }
                }
            }
            stage = 2;
        }
        exitX = x;
        exitY = y;
    }


    public final void drawTrajectory(Graphics graphics, int x, int y, int angle) {
        // Shown only when nobody is aiming automatically, spinState is positive and no ball is
        // moving. It also needs the turn to be player 0's or ball in hand.
        if (currentPlayer != 0 && ballInHand != 1 || aimEnabled != 0 || spinState <= 0 || idleBalls != 0 || activeBalls != 0) {
            return;
        }
        if (!finished && !running || currentPlayer != 1) {
            lastBallIndex = 0;
            cueMode = 1;
            int pathHits = 0;
            int startX = ballX[0];
            int startY = ballY[0];
            int savedBallX = ballX[0];
            int savedBallY = ballY[0];
            int bounces = 0;
            int savedAngle = ballAngle[0];
            int savedSpeed = ballSpeed[0];
            int hitBallX = 0;
            int hitBallY = 0;
            int hitBallAngle = 0;
            int prevX = 0;
            int prevY = 0;
            int dotIndex = 0;
            int lastHit = 0;
            int savedAngleIndex = angleIndex;
            int stepCount = 0;
            int fault = cueFault;
            // No preview while the cue ball is still rolling.
            if (ballSpeed[0] > 0) {
                return;
            }
            spinAmount = spinStart;
            spinTarget = 0;
            int spinAbs = spinAmount;
            if (spinAbs < 0) {
                spinAbs = -spinAbs;
            }
            ballSpeed[0] -= ballSpeed[0] / 10 * spinAbs;
            savedX = ballX[0];
            savedY = ballY[0];
            int ballIndex = 0;
            ballX[0] = startX;
            ballY[0] = startY;
            // The low 12 bits of frameTicks map onto 0 to 359. For example, 1024 gives 90.
            ballAngle[0] = (frameTicks & 0xfff) * 360 / 4096;
            int hitBall = 0;
            int travelled = 0;
            if (ballAngle[0] >= 360) {
                ballAngle[0] -= 360;
            }
            if (ballAngle[0] < 0) {
                ballAngle[0] += 360;
            }
            int pocketHit = 0;
            int dotColor = ballTone(0);
            // The preview always uses this fixed speed, whatever the real shot strength.
            ballSpeed[0] = 2400;
            project(ballX[0], ballY[0]);
            int startProjX = projX;
            int startProjY = projY;
            int lastProjX = projX;
            int lastProjY = projY;
            // simulate the shot step by step and draw a dot at each step
            while (travelled < 2000) {
                int direction = ballAngle[ballIndex];
                if (direction < 0) {
                    direction += 360;
                }
                if (direction >= 360) {
                    int wrapped = direction - 360;
                }
                int prevBallX = ballX[ballIndex];
                int prevBallY = ballY[ballIndex];
                moveBall(ballIndex, ballAngle[ballIndex], ballSpeed[ballIndex]);
                travelled += 40;
                project(ballX[ballIndex], ballY[ballIndex]);
                // Off-screen dots are skipped. Each dot is a dark outline and a fill whose
                // brightness cycles with dotIndex - cursorBlink, so the dots appear to crawl.
                if (projX >= -200 && projX <= 300 && projY >= -200 && projY <= 300) {
                    graphics.setColor(dotColor << 4);
                    graphics.fillArc(projX - (projSize >> 2) - 1, projY - (projSize >> 2) - 1, (projSize >> 1) + 2, (projSize >> 1) + 2, 0, 360);
                    graphics.setColor((dotIndex - cursorBlink & 0xf) * dotColor + 4210752);
                    graphics.fillArc(projX - (projSize >> 2), projY - (projSize >> 2), projSize >> 1, projSize >> 1, 0, 360);
                }
                dotIndex++;
                if (ballIndex == 0) {
                    if (collisionState == 1 && ballY[0] < 600 && railMode == 0) {
                        collisionState = 0;
                    }
                    // Spin bends only the cue ball's path. spinAmount moves one unit every 4 steps
                    // towards spinTarget, and both reset to 0 once it is reached.
                    ballAngle[ballIndex] += spinAmount;
                    if (ballAngle[ballIndex] >= 360) {
                        ballAngle[ballIndex] -= 360;
                    }
                    if (ballAngle[ballIndex] < 0) {
                        ballAngle[ballIndex] += 360;
                    }
                    if (spinTarget > spinAmount) {
                        if ((stepCount & 3) == 0) {
                            spinAmount++;
                        }
                        if (spinAmount >= spinTarget) {
                            spinAmount = 0;
                            spinTarget = 0;
                        }
                    } else if (spinTarget < spinAmount) {
                        if ((stepCount & 3) == 0) {
                            spinAmount--;
                        }
                        if (spinAmount <= spinTarget) {
                            spinAmount = 0;
                            spinTarget = 0;
                        }
                    }
                }
                // stop once the ball reaches a pocket
                for (int pocket = 0; pocket < 12; pocket += 2) {
                    if (distanceBetween(ballX[ballIndex], ballY[ballIndex], pocketPos[pocket], pocketPos[pocket + 1]) < pocketRadius << 16) {
                        travelled = 5000;
                    }
                }
                // side cushions, except at the middle pockets
                if (ballX[ballIndex] < -7077888) {
                    if (ballY[ballIndex] <= -(pocketRadius >> 1 << 16) || ballY[ballIndex] >= pocketRadius >> 1 << 16) {
                        ballX[ballIndex] = -7077888;
                        // The side bounce mirrors the angle, so 30 becomes 330, and angleIndex is
                        // mirrored the same way.
                        ballAngle[ballIndex] = 360 - ballAngle[ballIndex];
                        if (ballAngle[ballIndex] >= 360) {
                            ballAngle[ballIndex] -= 360;
                        }
                        angleIndex = 9 - angleIndex;
                        if (travelled < 1800) {
                            travelled = 1800;
                        }
                    }
                } else if (ballX[ballIndex] > 7077888 && (ballY[ballIndex] <= -(pocketRadius >> 1 << 16) || ballY[ballIndex] >= pocketRadius >> 1 << 16)) {
                    ballX[ballIndex] = 7077888;
                    ballAngle[ballIndex] = 360 - ballAngle[ballIndex];
                    if (ballAngle[ballIndex] >= 360) {
                        ballAngle[ballIndex] -= 360;
                    }
                    angleIndex = 9 - angleIndex;
                    if (travelled < 1800) {
                        travelled = 1800;
                    }
                }
                // end cushions
                if (ballY[ballIndex] < -15597568) {
                    ballY[ballIndex] = -15597568;
                    // The end bounce uses 180 minus the angle, so 30 becomes 150.
                    ballAngle[ballIndex] = 180 - ballAngle[ballIndex];
                    if (ballAngle[ballIndex] < 0) {
                        ballAngle[ballIndex] += 360;
                    }
                    angleIndex = 10 - angleIndex;
                    if (angleIndex >= 10) {
                        angleIndex -= 10;
                    }
                    if (travelled < 1800) {
                        travelled = 1800;
                    }
                } else if (ballY[ballIndex] > 15597568) {
                    ballY[ballIndex] = 15597568;
                    ballAngle[ballIndex] = 180 - ballAngle[ballIndex];
                    if (ballAngle[ballIndex] < 0) {
                        ballAngle[ballIndex] += 360;
                    }
                    angleIndex = 10 - angleIndex;
                    if (angleIndex >= 10) {
                        angleIndex -= 10;
                    }
                    if (travelled < 1800) {
                        travelled = 1800;
                    }
                }
                int other = 1;
                while (other < ballCount) {
                    // Skips balls already out of play, the moving ball itself, and balls that are
                    // not touching.
                    if (ballInPlay[other] > 0 || ballIndex == other || distanceBetween(ballX[ballIndex], ballY[ballIndex], ballX[other], ballY[other]) >= 917504) {
                        other++;
                        continue;
                    }
                    // only the first ball hit is followed; a second hit ends the path
                    if (hitBall == 0) {
                        travelled = 1800;
                        int backAngle = ballAngle[ballIndex] + 180;
                        if (backAngle >= 360) {
                            backAngle -= 360;
                        }
                        // step back until the balls no longer overlap
                        while (distanceBetween(ballX[ballIndex], ballY[ballIndex], ballX[other], ballY[other]) < 917504) {
                            moveBall(ballIndex, backAngle, 50);
                        }
                        hitBallX = ballX[other];
                        hitBallY = ballY[other];
                        hitBallAngle = ballAngle[other];
                        hitBall = other;
                        lastBallIndex = other;
                        int impactAngle = angleBetween(ballX[ballIndex], ballY[ballIndex], ballX[other], ballY[other]);
                        // The struck ball leaves along the line of centres.
                        ballAngle[other] = impactAngle;
                        angleIndex = 9 - angleIndex;
                        int deflection = angleDifference(ballAngle[ballIndex], impactAngle);
                        int rawDeflection = deflection;
                        // The cue ball turns by at most 45 degrees. For example, a 60 degree
                        // difference becomes a 30 degree turn.
                        if (deflection >= 45) {
                            deflection = 90 - deflection;
                        } else if (deflection <= -45) {
                            deflection = -90 - deflection;
                        }
                        ballAngle[ballIndex] -= deflection;
                        if (ballAngle[ballIndex] >= 360) {
                            ballAngle[ballIndex] -= 360;
                        } else if (ballAngle[ballIndex] < 0) {
                            ballAngle[ballIndex] += 360;
                        }
                        if (rawDeflection < 0) {
                            int absDeflection = -rawDeflection;
                        }
                        // From a speed of 2400, the struck ball gets 2160 and the cue ball 1200.
                        // The dots then follow the struck ball in its own tone.
                        ballSpeed[other] = ballSpeed[ballIndex] * 90 / 100;
                        ballSpeed[ballIndex] = ballSpeed[ballIndex] * 50 / 100;
                        ballIndex = other;
                        dotColor = ballTone(ballIndex);
                    } else {
                        travelled = 5000;
                    }
                    break;
                }
                // Friction takes 3 per step. The cue ball also gets a bonus from frameTable, which
                // must have an entry at cueFault + 7.
                if (ballSpeed[ballIndex] > 0) {
                    if (ballIndex == 0) {
                        ballSpeed[ballIndex] -= 3;
                        ballSpeed[ballIndex] += frameTable[fault + 7] << 4;
                        // With cueFault set, the cue ball reverses when it stops and rolls back at
                        // a speed that scales with the fault and its mass.
                        if (cueFault > 0 && ballSpeed[ballIndex] <= 0) {
                            ballSpeed[ballIndex] = fault * ballMass[0] / 30;
                            ballAngle[ballIndex] += 180;
                            if (ballAngle[ballIndex] >= 360) {
                                ballAngle[ballIndex] -= 360;
                            }
                            fault = 0;
                        }
                    } else {
                        ballSpeed[ballIndex] -= 3;
                    }
                    if (ballSpeed[ballIndex] < 0) {
                        ballSpeed[ballIndex] = 0;
                    }
                }
                project(ballX[ballIndex], ballY[ballIndex]);
                int screenX = projX;
                // Stops once the projected point leaves the top or left of the screen.
                if (projY < 0 || screenX < 0) {
                    break;
                }
                int lastX = ballX[ballIndex];
                int lastY = ballY[ballIndex];
                stepCount++;
            }
            // restore the balls touched by the simulation
            ballX[0] = savedBallX;
            ballY[0] = savedBallY;
            ballAngle[0] = savedAngle;
            ballSpeed[0] = savedSpeed;
            angleIndex = savedAngleIndex;
            if (hitBall > 0) {
                ballX[hitBall] = hitBallX;
                ballY[hitBall] = hitBallY;
                ballSpeed[hitBall] = 0;
                ballAngle[hitBall] = hitBallAngle;
            }
            // Assumes the ball arrays hold at least 16 entries.
            for (int ball = 0; ball < 16; ball++) {
                ballSpeed[ball] = 0;
            }
            return;
        }
    }

   /**
    * In nine-ball each id up to 9 has its own tone. Other modes share one tone for 1 to 7, one for
    * above 8, and 0 for the 8 ball.
    */
   private int ballTone(int id) {
      int[] colors = new int[]{789516, 789254, 524, 787460, 656140, 788483, 527366, 721411, 0, 789516};
      if(gameMode == 2) {
         return colors[id];
      } else if(id == 0) {
         return 789516;
      } else if(id < 8) {
         return 786946;
      } else {
         return id > 8?789506:0;
      }
   }

    private void drawScoreList(Graphics g, int first, int y, String title) {
        int maxWidth = 0;
        int titleHeight = 0;
        if (title != "") {
            titleHeight = 16;
        }

        int lineHeight = 14;
        if (screenHeight <= 128) {
            lineHeight = 10;
        }

        // scoreBuffer[first] holds the line count, and the lines are read from index first onward.
        for (int line = 0; line < scoreBuffer[first]; ++line) {
            if (measureText(this.getBabbleWord(first + line)) > maxWidth) {
                maxWidth = measureText(this.getBabbleWord(first + line));
            }
        }

        // The box is the widest line plus 8 wide. For example, 3 lines on a 128-high screen give a
        // height of 40, plus 16 with a title.
        drawCenteredBox(g, maxWidth + 8, lineHeight * scoreBuffer[first] + 10 + titleHeight, 0, y);
        y += 4;
        if (title != "") {
            drawCenteredText(g, title, y, 0, screenHeight);
            y += 14;
        }

        for (int line = 0; line < scoreBuffer[first]; ++line) {
            drawCenteredText(g, this.getBabbleWord(first + line), y + line * lineHeight, 0, screenHeight);
        }

    }
}
