import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {

	//Variables
	String version = "v0.0.1";
	public static boolean running = false;
	public static String playerName = "Test";
	public static String sessionName = "SESSION";
	public static String lastMessage = "";
	public static String itemSuffix = "";
	public static int selectedItem = -1;
	public static int connectState = 0;
	public static int readyFlag = 0;
	public static int popupFlag = 0;
	public static String connectCode = "";
	public static Vector peerList = null;
	public static String nickPrefix = "";
	public static String selectedPlayer = "";
	public static int selectionIndex = 0;
	int gameMode = 1;
	String[] levelSuffixes = { "_N", "_M", "_H", "_P" };
	private boolean keysLocked = false;
	private static long frameDelay = 0x100L;
	Timer timer = null;
	public static byte[] buffer;
	public static int bufferLength;
	public static L2CAPConnection connection;
	private Hashtable services = new Hashtable(50);
	private ServiceRecord serviceRecord;
	private boolean searching = false;
	private boolean inquiryDone = false;
	private int deviceCount = 0;
	private boolean serviceFound = false;
	private int transactionId = 0;
	private int searchCount = 0;
	List deviceList = new List("Select Device", Choice.IMPLICIT);
	private int[] attrSet;
	private int retryCount = 0;
	private int deviceIndex = 0;
	private int discoveryType = 0;
	public byte titleStyle;
	int layoutMode;
	int horizon;
	int[] menuBox;
	int[] buttonOffsets;
	static int soundState = 0;
	static int[] aimLimits = new int[2];
	public static int sessionNumber = 1;
	static int strictMode = 1;
	static int ballInHand = 0;
	public static String[] playerLabels = { "Player 1", "Player 2", "Player 3", "Player 4" };
	public static String[] labelParts = { "", "", "", "" };
	static int currentPlayer = 0;
	public static int activePlayer = -1;
	int pocketIndex;
	int cameraZ;
	int cameraY;
	int transitionFrames;
	Graphics3D renderer;
	private AffineTrans rotXTrans;
	private AffineTrans rotYTrans;
	private AffineTrans rotZTrans;
	private AffineTrans combinedTrans;
	private AffineTrans viewTrans;
	private AffineTrans projTrans;
	private FigureLayout layout;
	Figure tableFigure;
	Figure tableFigure2;
	Figure leftCushionFigure;
	Figure rightCushionFigure;
	Figure topCushionFigure;
	Figure bottomCushionFigure;
	Figure legsFigure;
	Figure shadowFigure;
	Effect3D mainEffect;
	public static int ballOffsetX = 0;
	private int ballStartY;
	private int ballStartZ;
	private int shotState;
	private int tiltX;
	public static int spinY = 0;
	private int tiltZ;
	int scrollX;
	public static int[] scoreBuffer = new int[700];
	public static int keyUp = 4;
	public static int keyDown = 8;
	public static int keySelect = 16;
	public static int keyBack = 32;
	public static int animFrame = 0;
	public static int cursorIndex = -1;
	public static int scrollOffset = 0;
	public static int originX = 0;
	int animAngle;
	int animState;
	Font font;
	String errorMessage;
	Player[] players;
	static int pendingCount = 0;
	int spinStep;
	int scrollSteps;
	static int soundEnabled = 0;
	public static int menuLocked = 0;
	int deleteFlag;
	int cursorLatch;
	int slideFromA;
	int slideFromB;
	int slideCountA;
	int slideCountB;
	Random random;
	static int topMargin;
	Image arrowImage;
	Image cloudImage;
	Image skyImage;
	Image hillImage;
	Image treeImage;
	Image bushImage;
	Image flagImage;
	Image menuImage;
	Image groundImage;
	public static int screenId = 0;
	public static int pressedOnce = 0;
	public static int keyMask = 0;
	int keyCode;
	static int clipWidth;
	static int screenHeight;
	int turnStep;
	int idleFlag;
	int tickCount;
	int pendingScreen;
	public static int cursorBlink = 0;
	int itemCount;
	public static int defaultBase = 4;
	public static int altAimY = 33;
	public static int aimBaseY = 35;
	public static int textIdBase = 90;
	public static int labelIdA = 92;
	public static int labelIdB = 93;
	public static int labelIdC = 94;
	public static int labelIdD = 95;
	public static int labelIdE = 96;
	public static int labelIdF = 104;
	public static int iconIdA = 163;
	public static int iconIdB = 164;
	public static int iconIdC = 472;
	public static int iconIdD = 473;
	public static int iconIdE = 474;
	public static int iconIdF = 475;
	public static int iconIdG = 476;

	private void drawVerticalArrows(Graphics graphics, int y, int leftVisible, int rightVisible) {
		int centerX = (clipWidth >> 1) - 16;
		if (leftVisible == 1) {
			graphics.setClip(centerX, y, 22, 12);
			graphics.drawImage(arrowImage, centerX, y, 0);
		}
		if (rightVisible == 1) {
			graphics.setClip(centerX + 22, y, 22, 12);
			// The second arrow is drawn 12 pixels higher so the lower half of the image fills its
			// window.
			graphics.drawImage(arrowImage, centerX + 22, y - 12, 0);
		}
		// Restores the full-screen clip that later drawing expects.
		graphics.setClip(0, 0, clipWidth, screenHeight);
	}

	private void drawHorizontalArrows(Graphics graphics, int y, int leftVisible, int rightVisible) {
		int centerX = (clipWidth >> 1) - 12;
		if (leftVisible == 1) {
			graphics.setClip(centerX - 6, y, 12, 22);
			graphics.drawImage(arrowImage, centerX - 22 - 6, y, 0);
		}
		if (rightVisible == 1) {
			graphics.setClip(centerX + 12 + 6, y, 12, 22);
			graphics.drawImage(arrowImage, centerX + 12 - 34 + 6, y, 0);
		}
		graphics.setClip(0, 0, clipWidth, screenHeight);
	}

	// Draws a menu with its slide-in animation and handles the cursor keys; returns the selected row.
	private int drawMenu(Graphics graphics,
			String title, int menu, int selected, boolean redraw) {
		int spare = 0;
		int y = topMargin + 8;
		int listY = y + 26 * screenHeight / 220;
		int[] titleOffsets = new int[] { 10, 2, 10 };
		cursorIndex = -1;
		int[] itemX = new int[3];
		if (redraw) {
			this.drawMenuBackdrop(graphics);
		}
		if (this.itemCount == 0) {
			return 0;
		} else {
			if (!redraw) {
				y = titleOffsets[this.titleStyle];
			}
			if (animState == 0) {
				originX = 0;
			} else if (animState != 2 && animState != 3) {
				// Util3D.sin takes 4096 per full turn and returns 4096 for 1.0. At 3072 it gives
				// -4096, so (-4096 >> 4) + 256 = 0 and the menu sits in place. Near 4000 it gives
				// about -601, so the menu sits about 218 pixels off screen. States 1 and 4 use the
				// left side, states 2 and 3 the right.
				originX = -((Util3D.sin(animAngle) >> 4) + 256);
			} else {
				originX = (Util3D.sin(animAngle) >> 4) + 256;
			}
			int step = 160;
			if (animState == 0) {
				;
			} else if (animState == 2 && animAngle > 3072) {
				animAngle -= step;
				if (animAngle <= 3072) {
					animAngle = 3072;
					animState = 0;
				}
			} else if (animState == 1 && animAngle > 3072) {
				animAngle += step;
				if (animAngle >= 4000) {
					screenId = pendingScreen;
					scrollOffset = 0;
					animState = 2;
					animFrame = 0;
				}
			} else if (animState == 3 && animAngle > 3072) {
				animAngle += step;
				if (animAngle >= 4000) {
					screenId = pendingScreen;
					animState = 4;
					animFrame = 0;
				}
			} else if (animState == 4 && animAngle > 3072) {
				animAngle -= step;
				if (animAngle <= 3072) {
					animState = 0;
				}
			}
			// Subtraction binds before the shift, so (clipWidth - width) / 2 centres the box. For
			// example, (176 - 120) >> 1 = 28.
			int boxX = clipWidth - menuBox[layoutMode] >> 1;
			int titleX = clipWidth - menuBox[layoutMode] >> 1;
			itemX[0] = (clipWidth - menuBox[layoutMode + 2] >> 1) + originX;
			itemX[1] = (clipWidth - menuBox[layoutMode + 4] >> 1) + originX;
			itemX[2] = (clipWidth - menuBox[layoutMode + 6] >> 1) + originX;
			int rowHeight = 16 + 4 * screenHeight / 220;
			int titleWidth = this.measureText(title) + (this.measureText(title) >> 1);
			if (title != "") {
				// The clip window cuts one frame out of menuImage. The image is drawn shifted up
				// by buttonOffsets so that frame lands inside the window.
				graphics.setClip(titleX, y, menuBox[layoutMode], menuBox[layoutMode + 1]);
				graphics.drawImage(this.menuImage, titleX, y - buttonOffsets[layoutMode + 1], 0);
				graphics.setClip(0, 0, clipWidth, screenHeight);
				if (originX == 0) {
					this.drawCenteredText(graphics, title, y + 1, 16777215);
				}
			}
			int index;
			// scoreBuffer[menu] is the row count, and each row's text comes from id menu + index.
			for (index = 0; index < scoreBuffer[menu]; ++index) {
				graphics.setClip(itemX[0], listY + index * rowHeight,
						menuBox[layoutMode + 2], menuBox[layoutMode + 3]);
				// The row being left plays frames 0, 1, 2 over three draws and the row being
				// entered plays 2, 1, 0. Each clears its marker to -1 after the third draw. itemX
				// holds one x per frame because the frames differ in width.
				if (index == slideFromA) {
					graphics.drawImage(this.menuImage, itemX[slideCountA],
							listY + index * rowHeight - buttonOffsets[layoutMode + 3 + (slideCountA << 1)], 0);
					++slideCountA;
					if (slideCountA == 3) {
						slideFromA = -1;
					}
				} else if (index == slideFromB) {
					graphics.drawImage(this.menuImage, itemX[2 - slideCountB],
							listY + index * rowHeight - buttonOffsets[layoutMode + 3 + (2 - slideCountB << 1)], 0);
					++slideCountB;
					if (slideCountB == 3) {
						slideFromB = -1;
					}
				} else if (selected == index) {
					// 16776960 is 0xFFFF00 for the selected row and 10526720 is 0xA0A000 for the
					// others.
					graphics.drawImage(this.menuImage, itemX[0],
							listY + index * rowHeight - buttonOffsets[layoutMode + 3], 0);
				} else {
					graphics.drawImage(this.menuImage, itemX[2],
							listY + index * rowHeight - buttonOffsets[layoutMode + 7], 0);
				}
				graphics.setClip(0, 0, clipWidth, screenHeight);
				if (screenId == 10) {
					if (selected == index) {
						if (index == 0) {
							this.drawCenteredText(graphics, new StringBuffer().
									append(labelParts[0]).
									append(this.getBabbleWord(menu + index)).toString(),
									listY + index * rowHeight, 16776960);
						} else {
							this.drawCenteredText(graphics, new StringBuffer().
									append(labelParts[0]).
									append(this.getBabbleWord(menu + index)).
									append(labelParts[1]).toString(),
									listY + index * rowHeight, 16776960);
						}
					} else if (index == 0) {
						this.drawCenteredText(graphics, new StringBuffer().
								append(labelParts[0]).
								append(this.getBabbleWord(menu + index)).toString(),
								listY + index * rowHeight, 10526720);
					} else {
						this.drawCenteredText(graphics, new StringBuffer().
								append(labelParts[0]).
								append(this.getBabbleWord(menu + index)).
								append(labelParts[1]).toString(),
								listY + index * rowHeight, 10526720);
					}
				} else if ((screenId != 33 || index != 0) && (screenId != 4 || index != 2)) {
					if (screenId == 50 && index == 0) {
						if (selected == index) {
							this.drawCenteredText(graphics, new StringBuffer().
									append(this.getBabbleWord(menu + index)).
									append(itemSuffix).toString(),
									listY + index * rowHeight, 16776960);
						} else {
							this.drawCenteredText(graphics, new StringBuffer().
									append(this.getBabbleWord(menu + index)).
									append(itemSuffix).toString(),
									listY + index * rowHeight, 10526720);
						}
					} else if (selected == index) {
						this.drawCenteredText(graphics, this.getBabbleWord(menu + index),
								listY + index * rowHeight, 16776960);
					} else {
						this.drawCenteredText(graphics, this.getBabbleWord(menu + index),
								listY + index * rowHeight, 10526720);
					}
				} else if (selected == index) {
					this.drawCenteredText(graphics, new StringBuffer().
							append(this.getBabbleWord(menu + index)).
							append(this.getBabbleWord(textIdBase + soundEnabled)).toString(),
							listY + index * rowHeight, 16776960);
				} else {
					this.drawCenteredText(graphics, new StringBuffer().
							append(this.getBabbleWord(menu + index)).
							append(this.getBabbleWord(textIdBase + soundEnabled)).toString(),
							listY + index * rowHeight, 10526720);
				}
				if (selected == index) {
					graphics.setClip(0, 0, clipWidth, screenHeight);
				}
			}
			// cursorLatch makes each press act once. It is cleared only when none of the low six
			// key bits is held and pressedOnce is 0.
			if (cursorLatch == 0) {
				if ((keyMask & keyUp) == keyUp) {
					slideFromA = selected;
					slideCountA = 0;
					--selected;
					if (selected < 0) {
						// Moving up from the first row wraps to the last, and moving down from the
						// last wraps to the first.
						selected = scoreBuffer[menu] - 1;
					}
					slideFromB = selected;
					slideCountB = 0;
				}
				if ((keyMask & keyDown) == keyDown) {
					slideFromA = selected;
					slideCountA = 0;
					++selected;
					if (selected >= scoreBuffer[menu]) {
						selected = 0;
					}
					slideFromB = selected;
					slideCountB = 0;
				}
				if (pressedOnce == 1 || (keyMask & keySelect) == keySelect || keyCode == -6) {
					cursorIndex = selected;
				}
				if ((keyMask & keyBack) == keyBack || keyCode == -7) {
					// 16 marks a back request for the caller, and -1 means nothing was chosen this
					// frame.
					cursorIndex = 16;
				}
				cursorLatch = 1;
			}
			if ((keyMask & 63) == 0 && pressedOnce == 0) {
				cursorLatch = 0;
			}
			// The moved cursor is only returned, so the caller has to store it for the next frame.
			return selected;
		}
	}

	private void startTransition(int screen, int mode) {
		// Screen 11 resets the ball position, and screen 1 resets the camera and scene, before the
		// slide starts.
		if (screen == 11) {
			ballStartY = screenHeight - 50;
			ballStartZ = 2048;
			ballOffsetX = (cursorBlink & 3) * 1024;
			shotState = 0;
			deleteFlag = 1;
		}
		if (screen == 1) {
			cameraZ = 3424;
			cameraY = 800;
			this.resetScene();
		}
		// Mode 0 slides out to the left and back in from the right, and mode 1 does the reverse.
		// Any other mode starts no slide.
		if (mode == 0) {
			animState = 1;
			// Starts just above 3072 because every moving branch in drawMenu requires animAngle >
			// 3072. Starting at exactly 3072 would leave the slide stuck.
			animAngle = 3082;
			pendingScreen = screen;
		} else if (mode == 1) {
			animAngle = 3082;
			animState = 3;
			pendingScreen = screen;
		}
	}

	public final void drawScene(Graphics graphics, int leftKey, int rightKey) {
		int gap = 60;
		this.tiltX = 0;
		int wrap = 800;
		if (screenId != 11) {
			this.cameraZ = 3424;
			this.cameraY = 800;
		}
		// Maps the 4096-step turn onto the 800-pixel panorama, shifted by 100. For example, spinY
		// 1024 gives -100, which wraps to 700. The panorama is drawn at scrollX and at scrollX -
		// 800 so the two copies tile.
		this.scrollX = -(spinY * wrap / 4096) + 100;
		if (this.scrollX < 0) {
			this.scrollX += wrap;
		}
		if (this.scrollX >= wrap) {
			this.scrollX -= wrap;
		}
		graphics.setColor(70, 60, 60);
		graphics.fillRect(0, 0, clipWidth, screenHeight);
		try {
			graphics.drawImage(this.skyImage, this.scrollX, horizon, 0);
			graphics.drawImage(this.skyImage, this.scrollX - wrap, horizon, 0);
		} catch (Exception e) {
			this.errorMessage = e.toString();
		}
		graphics.drawImage(this.groundImage, this.scrollX + 505 + 20 + (cursorBlink & 3) * 5, horizon + 88, 0);
		graphics.drawImage(this.groundImage, this.scrollX + 505 + 20 + (cursorBlink & 3) * 5 - 800, horizon + 88, 0);
		graphics.setClip(this.scrollX - 800 + 736, horizon + 34, 53, 45);
		graphics.drawImage(this.cloudImage, this.scrollX - 800 + 736 + (this.scrollX >> 2) - gap, horizon + 34, 0);
		graphics.setClip(this.scrollX - 800 + 736, horizon + 91, 51, 39);
		graphics.drawImage(this.cloudImage, this.scrollX - 800 + 736 + (this.scrollX >> 2) - gap, horizon + 34, 0);
		graphics.setClip(this.scrollX - 800 + 312, horizon + 42, 177, 54);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		graphics.drawImage(this.hillImage, this.scrollX - 800 + 312 - this.scrollX / 6 + 80, horizon + 60, 0);
		graphics.setClip(this.scrollX - 800 + 312 - this.scrollX / 6 + 80 + 121, horizon + 60, 48, 39);
		graphics.drawImage(this.treeImage, this.scrollX - 800 + 312 - this.scrollX / 6 + 80 + 121, horizon + 60, 0);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		int x = 0;
		x = this.scrollX + 40;
		if (x > 500) {
			x -= 800;
		}
		graphics.setClip(x - x / 4 + 180, horizon + 68, 33, 112);
		// ((cursorBlink & 63) >> 5) is 0 or 1 for 32 ticks each, switching between two bush frames
		// 70 pixels apart.
		graphics.drawImage(this.bushImage, x - x / 4 + 180 - ((cursorBlink & 63) >> 5) * 70, horizon + 68, 0);
		x = this.scrollX + 40;
		graphics.setClip(x - x / 4 - 230, horizon + 58, 37, 112);
		graphics.drawImage(this.bushImage, x - x / 4 - 230 - 33 - ((cursorBlink & 63) >> 5) * 70, horizon + 58, 0);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		graphics.drawImage(this.flagImage, this.scrollX - 800 + 732, horizon + 38, 0);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		if (this.transitionFrames > 0) {
			--this.transitionFrames;
		}
		// While more than two transition frames remain, only the background is drawn and the 3D
		// table is skipped.
		if (this.transitionFrames > 2) {
			return;
		}
		this.renderer.bind(graphics);
		try {
			this.rotXTrans.setIdentity();
			this.rotYTrans.setIdentity();
			this.rotZTrans.setIdentity();
			this.combinedTrans.setIdentity();
			this.projTrans.setIdentity();
			int toX = this.tiltX;
			int toY = spinY;
			int toZ = this.tiltZ;
			int para1 = this.cameraZ;
			int para2 = this.cameraY;
			int para3 = 0;
			int para4 = 512;
			// The model turn is rotZ * rotY * rotX, followed by the view and then projTrans. Its
			// 4096 diagonal is the identity at 4096 = 1.0.
			this.rotXTrans.rotationX(toX);
			this.rotYTrans.rotationY(toY);
			this.rotZTrans.rotationZ(toZ);
			this.rotYTrans.mul(this.rotXTrans);
			this.rotZTrans.mul(this.rotYTrans);
			this.viewTrans.setIdentity();
			this.viewTrans.lookAt(new Vector3D(0, para2, para1),
					new Vector3D(0, para3, -2048), new Vector3D(0, 4096, 0));
			this.projTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
			this.combinedTrans.mul(this.viewTrans, this.rotZTrans);
			this.combinedTrans.mul(this.combinedTrans, this.projTrans);
			this.layout.setAffineTrans(this.combinedTrans);
			// Near plane 50, far plane 8192, field of view 512 of 4096, which is 45 degrees.
			this.layout.setPerspective(50, 8192, para4);
			// Each flush commits a group before the next, so shadow, legs, table and cushions are
			// drawn in that order.
			this.renderer.renderFigure(this.shadowFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.flush();
			this.renderer.renderFigure(this.legsFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.flush();
			this.renderer.renderFigure(this.tableFigure2, 0, -50, this.layout, this.mainEffect);
			this.renderer.renderFigure(this.tableFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.flush();
			this.renderer.renderFigure(this.leftCushionFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.renderFigure(this.rightCushionFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.renderFigure(this.topCushionFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.renderFigure(this.bottomCushionFigure, 0, -50, this.layout, this.mainEffect);
			this.renderer.flush();
		} catch (Exception e) {
			;
		}
		this.renderer.release(graphics);
		if (screenId == 11 && this.shotState >= 1) {
			spinY = 0;
			this.cameraZ = 2000;
			this.cameraY = 400;
		} else if (this.idleFlag == 0 && menuLocked == 0) {
			this.spinStep = 20;
			// Turns the view 20 steps each frame, and the mask keeps it in 0..4095.
			spinY -= this.spinStep;
			spinY &= 4095;
		}
		graphics.setFont(this.font);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		this.drawForeground(graphics, -50);
		if (screenId == 14 && activePlayer != 0) {
			this.drawOverlay(graphics);
		}
		this.drawSoftKeys(graphics, leftKey, rightKey);
	}

	public final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
		int[] leftLabels = new int[] { labelIdC, labelIdC, labelIdE, labelIdB, iconIdC, iconIdD, iconIdE, iconIdF, iconIdA, labelIdF };
		int[] rightLabels = new int[] { labelIdD, labelIdD, labelIdD, labelIdA, labelIdD, labelIdD, labelIdD, iconIdG, iconIdB };
		int bottomMargin = 16;
		if (leftKey > 0) {
			// Key index 0 means no label. leftKey must stay within 1..9 and rightKey within 1..8
			// to index the tables.
			this.drawTextInClip(graphics, this.getBabbleWord(leftLabels[leftKey]), 4, screenHeight - bottomMargin, 33023);
		}
		if (rightKey > 0) {
			this.drawTextInClip(graphics, this.getBabbleWord(rightLabels[rightKey]), clipWidth - this.measureText(this.getBabbleWord(rightLabels[rightKey])) - 4, screenHeight - bottomMargin, 33023);
		}
	}

	private void setScreen(int screen) {
		// Aim limits are set only when entering screen 2 on player 0's turn or with ball in hand.
		// strictMode picks the base value.
		if (screen == 2 && (currentPlayer == 0 || ballInHand == 1)) {
			if (strictMode > 0) {
				aimLimits[0] = aimBaseY;
			} else {
				aimLimits[0] = altAimY;
			}
			aimLimits[1] = defaultBase;
		}
		// Every screen change restarts the per-screen counters and the animation.
		screenId = screen;
		scrollOffset = 0;
		animFrame = 0;
		originX = 0;
		this.scrollSteps = 0;
		this.turnStep = 0;
		this.tickCount = 0;
		this.deleteFlag = 1;
		if (screenId == 45) {
			connectCode = "";
		}
	}

	final static boolean checkWinner() {
		// No result is given while items are pending. If selectedPlayer equals the second label,
		// it switches to screen 56 and still returns false.
		if (pendingCount > 0) {
			return false;
		} else if (selectedPlayer.compareTo(playerLabels[1]) == 0) {
			screenId = 56;
			selectionIndex = 0;
			return false;
		} else {
			return true;
		}
	}

	private void joinSession() {
		peerList = null;
		Comm.getInstance().sendStatus();
		Comm.getInstance().sendRequest();
		// The nick is prefix + level suffix + session number, so "AB" with pocketIndex 2 and
		// session 1 gives "AB_H1". pocketIndex must be 0..3.
		Comm.getInstance().setNick(new StringBuffer().
				append(nickPrefix).append(levelSuffixes[pocketIndex]).append(sessionNumber).toString());
		this.setScreen(45);
	}

	public final void loadMusic() {
		try {
			InputStream stream = this.getClass().getResourceAsStream("/pool.mid");
			this.players[1] = Manager.createPlayer(stream, "audio/midi");
			this.players[1].realize();
			this.players[1].prefetch();
			// Only slot 1 is loaded. Load errors are dropped, and a slot left null is skipped by
			// playSound and stopSound.
			this.players[1].setLoopCount(200);
		} catch (IOException e) {
			;
		} catch (MediaException e) {
			;
		}
	}

	public final void playSound(int index) {
		// Slot 2 is never played.
		if (index == 2) {
			return;
		}
		if (soundEnabled == 0) {
			return;
		}
		if (this.players[index] == null) {
			return;
		}
		try {
			// In MMAPI, stop keeps the media position, so this resumes rather than rewinds.
			this.players[index].stop();
			this.players[index].start();
		} catch (MediaException e) {
			;
		}
	}

	public final void stopSound(int index) {
		if (this.players[index] == null) {
			return;
		}
		try {
			this.players[index].stop();
		} catch (MediaException e) {
			;
		}
	}

	private static void playTone(int pitch, int duration, int volume) {
		if (soundEnabled == 0) {
			return;
		}
		if (soundState == 0) {
			try {
				Manager.playTone(pitch, duration, volume);
			} catch (Exception e) {
				;
			}
			// On screen 2, one tone sets soundState to 2, which blocks further tones until it
			// returns to 0.
			if (screenId == 2) {
				soundState = 2;
			}
		}
	}

	//数字开平方根	
	private static final int isqrt(int sqrt) {
		// Floor integer square root. Inputs of 256 and up take a seed from the table using the top
		// bits, refine it with one or two Newton steps, then drop it by one if its square
		// overshoots. A negative input falls through to the last branch and yields 0.
		int cValue = 0;
		int nValue = 0;
		int h_Value = 0;
		int l_Value = 0;
		if (sqrt >= 65536) {
			if (sqrt >= 16777216) {
				if (sqrt >= 268435456) {
					if (sqrt >= 1073741824) {
						cValue = Table.sqrtTable[sqrt >> 24] << 8;
					} else {
						cValue = Table.sqrtTable[sqrt >> 22] << 7;
					}
				} else if (sqrt >= 67108864) {
					cValue = Table.sqrtTable[sqrt >> 20] << 6;
				} else {
					cValue = Table.sqrtTable[sqrt >> 18] << 5;
				}
				// Addition binds tighter than the shift, so this is (c + 1 + n / c) / 2, a Newton
				// step rounded up. The check below trims that rounding.
				l_Value = cValue + 1 + sqrt / cValue >> 1;
				h_Value = l_Value + 1 + sqrt / l_Value >> 1;
				if (h_Value * h_Value > sqrt) {
					--h_Value;
				}
				return h_Value;
			} else {
				if (sqrt >= 1048576) {
					if (sqrt >= 4194304) {
						cValue = Table.sqrtTable[sqrt >> 16] << 4;
					} else {
						cValue = Table.sqrtTable[sqrt >> 14] << 3;
					}
				} else if (sqrt >= 262144) {
					cValue = Table.sqrtTable[sqrt >> 12] << 2;
				} else {
					cValue = Table.sqrtTable[sqrt >> 10] << 1;
				}
				l_Value = cValue + 1 + sqrt / cValue >> 1;
				if (l_Value * l_Value > sqrt) {
					--l_Value;
				}
				return l_Value;
			}
		} else if (sqrt >= 256) {
			if (sqrt >= 4096) {
				if (sqrt >= 16384) {
					cValue = Table.sqrtTable[sqrt >> 8] + 1;
				} else {
					cValue = (Table.sqrtTable[sqrt >> 6] >> 1) + 1;
				}
			} else if (sqrt >= 1024) {
				cValue = (Table.sqrtTable[sqrt >> 4] >> 2) + 1;
			} else {
				cValue = (Table.sqrtTable[sqrt >> 2] >> 3) + 1;
			}
			if (cValue * cValue > sqrt) {
				--cValue;
			}
			return cValue;
		} else {
			if (sqrt >= 0) {
				nValue = Table.sqrtTable[sqrt] >> 4;
			} else {
				nValue = 0;
			}
			return nValue;
		}
	}

	//两个点之间的距离
	public final int distance(int pt1_X, int pt1_Y, int pt2_X, int pt2_Y) {
		// Coordinates are 16.16 fixed point and the fraction is dropped before squaring. So (0,0)
		// to (3.0,4.0) gives isqrt(25) << 16 = 5.0, and 3.9 counts as 3. The sum of squares must
		// fit in an int, which holds while each integer difference stays within 32767.
		pt1_X = pt1_X >> 16;
		pt1_Y = pt1_Y >> 16;
		pt2_X = pt2_X >> 16;
		pt2_Y = pt2_Y >> 16;
		return isqrt((pt1_Y - pt2_Y) * (pt1_Y - pt2_Y) + (pt1_X - pt2_X) * (pt1_X - pt2_X)) << 16;
	}

	private int randomInt(int bound) {
		// Java % keeps the dividend's sign, so abs folds the result into 0..bound-1. A zero bound
		// throws ArithmeticException and yields 0.
		int rank;
		try {
			rank = Math.abs(this.random.nextInt() % bound);
		} catch (Exception e) {
			rank = 0;
		}
		return rank;
	}
}
