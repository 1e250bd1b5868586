import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Timer;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas drawing the pool table through Mascot Capsule Micro3D; it also receives Bluetooth
 * discovery callbacks.
 */
public final class PoolCanvas extends GameCanvas implements DiscoveryListener {
    String version = "v0.0.1";
    public static boolean running = false;
    public static boolean finished = false;
    public static boolean autoPlayLocked = false;
    public static String playerName = "Test";
    public static String sessionLabel = "SESSION";
    public static int flagBits = 0;
    public static int selectedIndex = 0;
    public static int hoverIndex = 0;
    public static String logBuffer = "";
    public static int flagMask = 256;
    public static String[] nameSlots = new String[2];
    public static int cameraDistance = 400;
    public static int createImageIndex = -1;
    public static int frameCounter = 0;
    public static int playerTurn = 0;
    public static int pendingTarget = -1;
    public static int menuState2 = -1;
    public static boolean sceneLocked = false;
    public static boolean gameStarted = false;
    public static int pendingAction = 0;
    public static String hintText = "";
    public static int cueBusy = 0;
    public static int menuIndex = 0;
    public static int shotCount = 0;
    int moveCount = 0;
    public static String connectCode = "";
    int spinIndex = 0;
    int zoomLevel = 1;
    int pocketState = 1;
    static String[] shotLog = new String[8];
    static int turnCount;
    private static String hudText = "";
    private static String statusText = "";
    public static int lastSelection = -1;
    String[] suffixes = new String[]{"_N", "_M", "_H", "_P"};
    int tickCount = 0;
    static int savedX;
    static int savedY;
    static int savedAngle;
    int lastShot = -1;
    private static long timeBase = 256L;
    Timer timer = null;
    private int hitCount = 0;
    public static byte[] saveData;
    public static int scoreBase;
    public static L2CAPConnection btConnection;
    public static String lastMessage = null;
    private boolean hasBall = false;
    private boolean ballDropped = false;
    private boolean showHints = false;
    private int tiltAngle = 0;
    private int[] pocketIds;
    private int animCounter = 0;
    private int cameraStep = 0;
    public static boolean inputLocked = false;
    public static int gameMode = 0;
    int[] cloudX;
    int[] cloudY;
    int[] cloudFrame;
    int[] cloudSpeed;
    int cloudTick;
    int horizon;
    static int viewMode = 1;
    public static int angleIndex = 0;
    int cursorY;
    int reverseView;
    int targetX;
    int targetY;
    int targetAngle;
    public static int tiltOffset = -70;
    public static int aimEnabled = 0;
    int headingIndex;
    static int strictMode = 1;
    int dropState;
    int spinState;
    int lastBallX;
    int lastBallY;
    static int ballInHand = 0;
    public static int scoreValue = 0;
    int initPhase;
    int cueOffset;
    int aimState;
    int cueAngle2;
    public static int cueOffsetY = 0;
    public static int cueOffsetX = 0;
    public static String[] playerLabels = {"Player 1", "Player 2", "Player 3", "Player 4"};
    public static int[] playerScores = new int[]{0, 0, 0, 0};
    static int currentPlayer = 0;
    Graphics3D renderer;
    private AffineTrans rotXTrans;
    private AffineTrans rotYTrans;
    private AffineTrans rotZTrans;
    private AffineTrans camTrans;
    private AffineTrans[] shotTransforms;
    private AffineTrans eyeTrans;
    private AffineTrans lookTrans;
    private AffineTrans worldTrans;
    private AffineTrans[] ballTransforms;
    private AffineTrans[] shadowTransforms;
    private AffineTrans[] pocketTransforms;
    private AffineTrans offsetTrans;
    private AffineTrans tiltTrans;
    private AffineTrans headingTrans;
    private FigureLayout layout;
    private FigureLayout cueLayout;
    Figure tableFigure;
    Figure tableFigure2;
    Figure leftCushionFigure;
    Figure rightCushionFigure;
    Figure topCushionFigure;
    Figure bottomCushionFigure;
    Figure cueFigure;
    Effect3D mainEffect;
    Effect3D fillEffect;
    private int railY;
    private int camAngle;
    private int startMode;
    private int pitchAngleField;
    public static int tableAngle = 0;
    private int rollAngleField;
    public static int ballAngle = 0;
    private int lastFrameAngle;
    private int lastX;
    private int lastY;
    int eyeHeight;
    int heightOffset;
    public static int cueShift = 0;
    public static int camShift = 0;
    int parallax;
    /**
     * Sizes the ball arrays below; it must stay declared above them because static fields
     * initialise in textual order.
     */
    static int ballCount2 = 16;
    public static int[] bonusScores = new int[4];
    static int[] ballX = new int[ballCount2];
    static int[] ballY = new int[ballCount2];
    static int[] ballInPlay = new int[ballCount2];
    static int activeBalls = 0;
    int[] ballFlags;
    int shotState;
    int camX;
    int camY;
    HighScores highScores;
    Image bgImage;
    Image hillImage;
    Image skyImage;
    Image signImage;
    Image signImage2;
    Image bushImage;
    Image postImage;
    Image cloudImage;
    Image flagImage;
    Image spriteA;
    Image spriteB;
    Image fontImage;
    public static int screenId = 0;
    int tempX;
    int tempY;
    static int clipWidth;
    static int screenHeight;
    public static int cursorBlink = 0;
    short[] cosQuarter;
    short[] cosTable;

    private void drawClouds(Graphics graphics) {
        // The cloud arrays need at least 8 entries. The clip is left narrowed on return, so
        // callers must reset it before drawing anything else.
        for (int cloudIndex = 0; cloudIndex < 8; ++cloudIndex) {
            // even entries use the 22x14 sprite sheet, odd ones the 24x22 sheet
            if ((cloudIndex & 1) == 0) {
                // Even clouds step through a 9-frame sheet 22 pixels per frame, odd ones a 7-frame
                // sheet 24 pixels per frame. Frames advance every other tick, so each shows for
                // two ticks.
                graphics.setClip(cloudX[cloudIndex], cloudY[cloudIndex], 22, 14);
                graphics.drawImage(spriteA, cloudX[cloudIndex] - 22 * cloudFrame[cloudIndex], cloudY[cloudIndex], 0);
                if ((cloudTick & 1) == 1) {
                    ++cloudFrame[cloudIndex];
                }
                if (cloudFrame[cloudIndex] >= 9) {
                    cloudFrame[cloudIndex] = 0;
                }
            } else {
                graphics.setClip(cloudX[cloudIndex], cloudY[cloudIndex], 24, 22);
                graphics.drawImage(spriteB, cloudX[cloudIndex] - 24 * cloudFrame[cloudIndex], cloudY[cloudIndex], 0);
                if ((cloudTick & 1) == 1) {
                    ++cloudFrame[cloudIndex];
                }
                if (cloudFrame[cloudIndex] >= 7) {
                    cloudFrame[cloudIndex] = 0;
                }
            }
            cloudY[cloudIndex] += cloudSpeed[cloudIndex];
            if (cloudY[cloudIndex] > screenHeight) {
                // Respawns above the top edge by 22 plus randomInt(20), 22 being the tallest cloud
                // sprite.
                cloudY[cloudIndex] = -22 - randomInt(20);
            }
        }
        ++cloudTick;
    }

    private void drawSky(Graphics graphics) {
        // 15790320 is 0xF0F0F0 and 131586 is 0x020202, so each step darkens every channel by 2. At
        // 120 all three reach 0 with no borrow between channels.
        graphics.setColor(15790320 - cloudFrame[0] * 131586);
        // Top and bottom bands grow by screenHeight / clipWidth per step while the side bands grow
        // by one, so the inset keeps the screen's aspect ratio. E.g. on 240x320 at step 60 the
        // sides are 60 wide and the top and bottom 80 tall.
        graphics.fillRect(0, 0, clipWidth, cloudFrame[0] * screenHeight / clipWidth);
        graphics.fillRect(0, screenHeight - cloudFrame[0] * screenHeight / clipWidth, clipWidth, cloudFrame[0] * screenHeight / clipWidth);
        graphics.fillRect(0, 0, cloudFrame[0], screenHeight);
        graphics.fillRect(clipWidth - cloudFrame[0], 0, cloudFrame[0], screenHeight);
        graphics.setColor(15790320);
        graphics.drawRect(cloudFrame[0], cloudFrame[0] * screenHeight / clipWidth, clipWidth - cloudFrame[0] - cloudFrame[0], screenHeight - cloudFrame[0] * screenHeight / clipWidth - cloudFrame[0] * screenHeight / clipWidth);
        graphics.setColor(10526880);
        graphics.drawRect(cloudFrame[0] - 1, cloudFrame[0] * screenHeight / clipWidth - 1, clipWidth - cloudFrame[0] - cloudFrame[0] + 2, screenHeight - cloudFrame[0] * screenHeight / clipWidth - cloudFrame[0] * screenHeight / clipWidth + 2);
        if (cloudFrame[0] < 120) {
            cloudFrame[0] += 2;
        }
    }

    private void drawFlag(Graphics graphics, int i, int i1, int i2) {
        // Shift binds looser than minus: the 59-wide flag is centred on a span of width i2
        // starting at i, e.g. i2 = 39 moves it 10 pixels left.
        int i3 = i - (59 - i2 >> 1);
        graphics.setClip(i3, i1, 51, 45);
        graphics.drawImage(flagImage, i3, i1, 0);
        graphics.setClip(i3 + 51, i1, 8, 45);
        // The flag is stitched from image columns 0..50 and 94..101, placed side by side to total
        // 59 pixels.
        graphics.drawImage(flagImage, i3 + 51 - 94, i1, 0);
    }

    private void updateAnimation() {
        block10:
        {
            block11:
            {
                // Nothing advances while messages are pending or cursorY is positive.
                if (this.hasMessages()) break block10;
                if (this.cursorY <= 0) break block11;
                return;
            }
            if (this.dropState > 0) {
                // A pending drop is handled alone; the aim sequence waits until the next call.
                this.processDrop();
                this.dropState = 0;
                return;
            }
            if (this.aimState > 0) {
                ++this.aimState;
                // aimState advances once per call: prepareShot on the second call, then ten idle
                // calls, three animation steps at 13..15, and back to 0 at 16.
                switch (this.aimState) {
                    case 2: {
                        this.prepareShot(false);
                        break;
                    }
                    case 13: {
                        this.startShotAnimation();
                        break;
                    }
                    case 14: {
                        this.advanceShotAnimation();
                        break;
                    }
                    case 15: {
                        this.finishShotAnimation();
                        break;
                    }
                    case 16: {
                        this.aimState = 0;
                        break;
                    }
                }
            }
        }
    }

    public final void loadImages() {
        // Loads the font only once. A failed load leaves fontImage null, so the next call tries
        // again.
        if (fontImage == null) {
            bgImage = null;
            try {
                fontImage = Image.createImage("/chrs.png");
            } catch (Exception exception) {
            }
        }
    }

    private int drawTextWrapped(Graphics graphics, String s, int i, int i1, int i2, int i3, int i4) {
        int spaceIndex = s.indexOf(" ");
        String s1 = "";
        String s2 = "";
        int i5 = 0;
        // A text without spaces is drawn as one line and the returned y is unchanged.
        if (spaceIndex == -1) {
            this.drawCenteredText(graphics, s, i - i2, i3, i4);
            return i;
        }
        // Tries each space from the first onward until both halves fit clipWidth. If none fits,
        // the last split tried is drawn. The second half keeps its leading space.
        while (i5 == 0) {
            spaceIndex = s.indexOf(" ", spaceIndex);
            if (spaceIndex == -1) {
                break;
            }
            s1 = s.substring(0, spaceIndex);
            s2 = s.substring(spaceIndex, s.length());
            if (measureText(s1) <= clipWidth && measureText(s2) <= clipWidth) {
                i5 = 1;
                continue;
            }
            ++spaceIndex;
        }
        this.drawCenteredText(graphics, s1, i - i2, i3, i4);
        int i6 = i + i1;
        this.drawCenteredText(graphics, s2, i6 - i2, i3, i4);
        // Returns the y of the second line, i + i1.
        return i6;
    }

    private void renderFrame(Graphics graphics) {
        // Shift binds looser than minus, so this is (228 - heightOffset) * 8; e.g. heightOffset 28
        // gives 1600.
        int camDist = 228 - heightOffset << 3;
        int eye = eyeHeight;
        int focusY = 0;
        int nearClip = 512;
        int[] gridMap = new int[]{0, -1, 1, 4, -1, 5, 2, -1, 3};
        int wrapWidth = 800;
        int unusedIndex = -1;
        // The spot is recorded and flagMask raised only when the angle or cue ball position
        // differs from the last recorded one, so a still table does not set the flag again every
        // frame.
        if ((running || finished) && currentPlayer == 0 && activeBalls == 0 && cueBusy == 0 && !autoPlayLocked && (lastFrameAngle != tableAngle || lastX != ballX[0] || lastY != ballY[0])) {
            savedX = ballX[0];
            savedY = ballY[0];
            savedAngle = angleIndex;
            flagBits |= flagMask;
            lastFrameAngle = tableAngle;
            lastX = ballX[0];
            lastY = ballY[0];
        }
        if ((running || finished) && currentPlayer == 1 && !autoPlayLocked) {
            // ballAngle runs 0..4095 per full turn; this gives degrees, e.g. 1024 -> 90. The table
            // is turned half a turn (2048) from the ball heading, wrapped by the 4095 mask.
            cueAngle2 = ballAngle * 360 / 4096;
            tableAngle = ballAngle + 2048 & 4095;
            strictMode = 0;
            camDist = 2720;
        }
        if (activeBalls > 0) {
            camX = targetX;
            camY = targetY;
            tableAngle = targetAngle * 4096 / 360 + 2048 & 4095;
        }
        int pitchAngle = pitchAngleField;
        int tableAngle = PoolCanvas.tableAngle;
        int rollAngle = rollAngleField;
        try {
            rotXTrans.setIdentity();
            rotYTrans.setIdentity();
            rotZTrans.setIdentity();
            camTrans.setIdentity();
            eyeTrans.setIdentity();
            worldTrans.setIdentity();
            for (int loopIndex = 0; loopIndex < 16; ++loopIndex) {
                if (ballInPlay[loopIndex] <= 0) {
                    ballTransforms[loopIndex].setIdentity();
                    shadowTransforms[loopIndex].setIdentity();
                    pocketTransforms[loopIndex].setIdentity();
                    shotTransforms[loopIndex].setIdentity();
                }
            }
            offsetTrans.setIdentity();
            tiltTrans.setIdentity();
            headingTrans.setIdentity();
            if (shotState > 0) {
                pitchAngle = 1024;
                tableAngle = 0;
                rollAngle = 0;
                camDist = 4160;
                if (screenHeight > 220) {
                    eye = 640;
                } else if (screenHeight <= 160) {
                    eye = 1280;
                } else {
                    eye = 960;
                }
                nearClip = 500;
            }
            if (shotState > 0) {
                worldTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
            } else if (activeBalls > 0) {
                // 4096 on the diagonal is 1.0 in Micro3D fixed point. Ball coordinates carry 13
                // fraction bits, so >> 13 turns them into world units and the negative offset
                // centres the view on that point.
                worldTrans.set(4096, 0, 0, -camX >> 13, 0, 4096, 0, 0, 0, 0, 4096, -camY >> 13);
            } else if (activeBalls == 0) {
                if (reverseView == 1) {
                    worldTrans.set(4096, 0, 0, -targetX >> 13, 0, 4096, 0, 0, 0, 0, 4096, -targetY >> 13);
                } else {
                    worldTrans.set(4096, 0, 0, -ballX[0] >> 13, 0, 4096, 0, 0, 0, 0, 4096, -ballY[0] >> 13);
                }
                camX = -ballX[0] >> 13;
                camY = -ballY[0] >> 13;
            } else if (activeBalls > 0) {
                if (ballY[0] >= 0) {
                }
                tableAngle = PoolCanvas.tableAngle;
                cueShift = ballX[0] >> 13;
            }
            rotXTrans.rotationX(pitchAngle);
            rotYTrans.rotationY(tableAngle + 2048 * reverseView);
            rotZTrans.rotationZ(rollAngle);
            // Order matters: rotZTrans ends up as Z * (X * Y), so yaw applies first, then pitch,
            // then roll.
            rotXTrans.mul(rotYTrans);
            rotZTrans.mul(rotXTrans);
            lookTrans.setIdentity();
            lookTrans.lookAt(new Vector3D(0, eye, camDist), new Vector3D(0, focusY, -2048), new Vector3D(0, 4096, 0));
            // The camera is the look-at view times the rotations times the world offset;
            // reordering these products moves the pivot off the centred point.
            camTrans.mul(lookTrans, rotZTrans);
            camTrans.mul(camTrans, worldTrans);
            layout.setAffineTrans(camTrans);
            // The third argument is the view angle in 4096-per-turn units, so 512 is an eighth of
            // a turn (45 degrees); the shot view narrows it to 500.
            layout.setPerspective(50, 8192, nearClip);
            prepareBalls(graphics, nearClip, viewMode, camDist, eye, focusY);
            // One full table turn scrolls the 800-pixel backdrop once. E.g. tableAngle 1024 with
            // camShift 0 gives -200 + 400 = 200, and the checks below keep it in 0..799.
            parallax = -(PoolCanvas.tableAngle * wrapWidth / 4096) + 400 - (camShift >> 4);
            if (parallax < 0) {
                parallax += wrapWidth;
            }
            if (parallax >= wrapWidth) {
                parallax -= wrapWidth;
            }
            graphics.setColor(70, 60, 60);
            graphics.fillRect(0, 0, clipWidth, screenHeight);
            int skyY = horizon + ((eyeHeight >> 3) - 100) / 4 - pitchAngleField / 4;
            if (shotState == 0) {
                int shade = 0;
                // Each 2-pixel stripe adds 0x010101, raising red, green and blue by one; every
                // eighth stripe, when the low three bits of blue are zero, red gets one more step.
                for (int stripeY = skyY + skyImage.getHeight(); stripeY < screenHeight; stripeY += 2) {
                    graphics.setColor(shade);
                    graphics.fillRect(0, stripeY, clipWidth, 2);
                    shade += 65793;
                    if ((shade & 7) == 0) {
                        shade += 65536;
                    }
                }
            }
            if (shotState == 0) {
                graphics.drawImage(skyImage, parallax, skyY, 0);
                // A second copy 800 pixels left covers the seam wherever parallax lands.
                graphics.drawImage(skyImage, parallax - wrapWidth, skyY, 0);
                graphics.drawImage(cloudImage, parallax + 525 + (cursorBlink & 3) * 5, skyY + 88, 0);
                graphics.drawImage(cloudImage, parallax + 525 + (cursorBlink & 3) * 5 - 800, skyY + 88, 0);
                graphics.setClip(parallax - 800 + 736, skyY + 34, 53, 45);
                graphics.drawImage(hillImage, parallax - 800 + 736 + (parallax >> 2) - 60, skyY + 34, 0);
                graphics.setClip(parallax - 800 + 736, skyY + 91, 51, 39);
                graphics.drawImage(hillImage, parallax - 800 + 736 + (parallax >> 2) - 60, skyY + 34, 0);
                graphics.setClip(parallax - 800 + 312, skyY + 42, 177, 54);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.drawImage(signImage, parallax - 800 + 312 - parallax / 6 + 80, skyY + 60, 0);
                graphics.setClip(parallax - 800 + 312 - parallax / 6 + 80 + 121, skyY + 60, 48, 39);
                // Flips between two 48-wide frames of signImage2 every 64 ticks, with the switch
                // shifted 22 ticks from the other animations.
                graphics.drawImage(signImage2, parallax - 800 + 312 - parallax / 6 + 80 + 121 - ((cursorBlink + 22 & 0x7F) >> 6) * 48, skyY + 60, 0);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                int shade = 0;
                int sunX = parallax + 40;
                // Keeps the bush near the wrap on the visible side instead of 800 pixels away.
                if (sunX > 500) {
                    sunX -= 800;
                }
                graphics.setClip(sunX - sunX / 4 + 180, skyY + 68, 33, 112);
                // Picks one of two 70-wide bush frames, switching every 32 ticks.
                graphics.drawImage(bushImage, sunX - sunX / 4 + 180 - ((cursorBlink & 0x3F) >> 5) * 70, skyY + 68, 0);
                sunX = parallax + 40;
                graphics.setClip(sunX - sunX / 4 - 230, skyY + 58, 37, 112);
                graphics.drawImage(bushImage, sunX - sunX / 4 - 230 - 33 - ((cursorBlink & 0x3F) >> 5) * 70, skyY + 58, 0);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.drawImage(postImage, parallax - 800 + 732, skyY + 38, 0);
                drawBackdrop(graphics, skyY);
            }
            cueOffset = 0;
            if (shotState == 1) {
                if (currentPlayer == 0) {
                    cueOffset = 20;
                } else {
                    cueOffset = -20;
                }
            }
            renderer.bind(graphics);
            renderer.renderFigure(tableFigure2, cueOffset, -50, layout, mainEffect);
            renderer.flush();
            renderer.renderFigure(tableFigure, cueOffset, -50, layout, fillEffect);
            renderer.flush();
            if (gameMode == 1) {
                lastBallX = ballX[0];
                lastBallY = ballY[0];
                graphics.setColor(11388634);
                int segX = 0;
                int segY = 0;
                // Reads index seg + 10 up to 180, so cosTable and cosQuarter need at least 181
                // entries.
                for (int seg = 0; seg < 180; seg += 10) {
                    projectPoint(cosTable[seg] * 850, 8650752 + cosQuarter[seg] * 850);
                    // projectPoint leaves its result in tempX/tempY, so the first end of the
                    // segment must be copied before the second call overwrites it.
                    int x0 = tempX;
                    int y0 = tempY;
                    projectPoint(cosTable[seg + 10] * 850, 8650752 + cosQuarter[seg + 10] * 850);
                    graphics.drawLine(x0, y0, tempX, tempY);
                }
            }
            if ((currentPlayer == 0 || ballInHand == 1) && activeBalls == 0 && spinState > 0) {
                drawAimGuide(graphics, 0, 0, 0);
            }
            // the two cushions facing away from the camera go first, the balls between, the near ones last
            if ((PoolCanvas.tableAngle & 4095) < 1024) {
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            } else if ((PoolCanvas.tableAngle & 4095) < 2048) {
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            } else if ((PoolCanvas.tableAngle & 4095) < 3072) {
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            } else {
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            }
            int tiltValue = tiltOffset;
            if (aimEnabled == 0) {
                // With aiming off, the cue sits at a fixed pull-back instead of the player's tilt.
                tiltValue = -30;
            }
            tiltTrans.rotationX(pitchAngle);
            if (ballInHand == 0 && currentPlayer == 1 || (running || finished) && currentPlayer == 1) {
                if (shotState == 0) {
                    eyeTrans.lookAt(new Vector3D(0, eye - 5, 210), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                    int cueAngleNow = cueAngle2;
                    // Only one 360 is taken off, so this covers 0..719 degrees.
                    if (cueAngleNow >= 360) {
                        cueAngleNow -= 360;
                    }
                    // Degrees back to 4096-per-turn units, e.g. 90 -> 1024. The heading is then
                    // mirrored, 4096 - 1024 = 3072.
                    headingIndex = cueAngleNow * 4096 / 360;
                    headingIndex &= 4095;
                    int headingAngle = 4096 - headingIndex & 4095;
                    headingTrans.rotationY(headingAngle);
                    int headingIdx = headingAngle & 4095;
                    // Util3D.sin and cos are 4096-scaled, so >> 13 gives half of -tiltValue * 50
                    // along the heading. With tiltValue -70, sin at 4096 gives 3500 * 4096 >> 13 =
                    // 1750.
                    int offX = Util3D.sin(headingIdx) * (-tiltValue * 50) >> 13;
                    int offY = Util3D.cos(headingIdx) * (-tiltValue * 50) >> 13;
                    eyeTrans.setIdentity();
                    offsetTrans.set(4096, 0, 0, (ballX[0] >> 13) + offX, 0, 4096, 0, 0, 0, 0, 4096, (ballY[0] >> 13) + offY);
                    offsetTrans.mul(offsetTrans, headingTrans);
                    eyeTrans.mul(camTrans, offsetTrans);
                } else {
                    eyeTrans.lookAt(new Vector3D(0, eye, 4160), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                    int cueAngleNow = cueAngle2;
                    if (cueAngleNow >= 360) {
                        cueAngleNow -= 360;
                    }
                    headingIndex = cueAngleNow * 4096 / 360;
                    headingIndex &= 4095;
                    int headingAngle = 4096 - headingIndex & 4095;
                    headingTrans.rotationZ(headingAngle);
                    offsetTrans.set(4096, 0, 0, ballX[0] >> 13, 0, 4096, 0, -ballY[0] >> 13, 0, 0, 4096, 0);
                    eyeTrans.mul(eyeTrans, offsetTrans);
                    headingTrans.mul(tiltTrans);
                    eyeTrans.mul(eyeTrans, headingTrans);
                    offsetTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, -(tiltValue - 10) << 3);
                    eyeTrans.mul(eyeTrans, offsetTrans);
                }
            } else if (shotState > 0) {
                eyeTrans.lookAt(new Vector3D(0, eye, 4160), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                offsetTrans.set(4096, 0, 0, ballX[0] >> 13, 0, 4096, 0, -ballY[0] >> 13, 0, 0, 4096, 0);
                eyeTrans.mul(eyeTrans, offsetTrans);
                headingTrans.rotationZ(-PoolCanvas.tableAngle);
                headingTrans.mul(tiltTrans);
                eyeTrans.mul(eyeTrans, headingTrans);
                offsetTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, -(tiltValue - 10) << 3);
                eyeTrans.mul(eyeTrans, offsetTrans);
            } else if (reverseView > 0) {
                headingTrans.rotationY(-PoolCanvas.tableAngle);
                offsetTrans.set(4096, 0, 0, ballX[0] >> 13, 0, 4096, 0, 0, 0, 0, 4096, ballY[0] >> 13);
                offsetTrans.mul(headingTrans);
                eyeTrans.mul(camTrans, offsetTrans);
            } else {
                eyeTrans.lookAt(new Vector3D(0, eye, camDist), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                headingTrans.rotationY(0);
                offsetTrans.set(4096, 0, 0, cueOffsetX * 8, 0, 4096, 0, -cueOffsetY * 10, 0, 0, 4096, 0 - (tiltValue - 10) << 3);
                headingTrans.mul(tiltTrans);
                eyeTrans.mul(eyeTrans, headingTrans);
                eyeTrans.mul(eyeTrans, offsetTrans);
            }
            cueLayout.setAffineTrans(eyeTrans);
            cueLayout.setPerspective(50, 8192, nearClip);
            // The cue is drawn only when no ball is moving and strictMode is 0.
            if (activeBalls == 0 && strictMode == 0) {
                renderer.renderFigure(cueFigure, cueOffset, -52, cueLayout, mainEffect);
                renderer.flush();
            }
        } catch (Exception exception) {
        }
        // Unbinds the Graphics3D after the try, whether or not the body finished.
        renderer.release(graphics);
    }

    private void startGame() {
        gameStarted = true;
        Comm.getInstance().startThread();
        bonusScores[2] = scoreValue * clipWidth << 8;
        playerName = playerLabels[0];
        screenId = 40;
        menuState2 = 0;
        Comm.mode = 0;
        ((Canvas) this).repaint();
    }

    private void checkCommand() {
        // C1 and C3 must match exactly, but any code starting with C2 also switches screen.
        if (connectCode != "" && (connectCode.compareTo("C1") == 0 || connectCode.substring(0, 2).compareTo("C2") == 0 || connectCode.compareTo("C3") == 0)) {
            changeScreen(52);
        }
    }

    private void resetGame() {
        stopSound(1);
        resetShot();
        // Game state is saved before running and ballInHand are changed below.
        highScores.saveGameState(this, 0);
        strictMode = 0;
        ballInHand = 1;
        running = true;
        connectCode = "";
        Comm.getInstance().sendInt(1);
        rackBalls();
        // ballFlags needs at least ballCount2 entries.
        for (int i = 0; i < ballCount2; i++) {
            ballFlags[i] = 0;
        }
        setGameState(2);
        // The comm thread starts only after the rack and state 2 are in place.
        Comm.getInstance().startThread();
    }

    private void resetState() {
        // -1 marks no target or selection.
        pendingTarget = -1;
        selectedIndex = -1;
        hoverIndex = -1;
        playerScores[0] = 0;
        playerScores[1] = 0;
        railY = screenHeight - 50;
        // 2048 is half a turn in 4096-per-turn units.
        camAngle = 2048;
        startMode = 1;
        initPhase = 1;
    }
}
