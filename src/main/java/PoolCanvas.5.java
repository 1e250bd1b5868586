import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each call of paintScreen draws and runs one frame of the screen chosen by screenId. Each case
 * reads keys and moves on by setting screenId, changeScreen or goToScreen.
 */
public final class PoolCanvas extends GameCanvas implements DiscoveryListener {

	String version = "v0.0.1";

	// main game flags
	public static boolean running = false;
	public static boolean finished = false;
	public static boolean autoPlayLocked = false;
	public static byte pocketBit = 0;
	public static String playerName = "Test";
	public static String sessionName = "SESSION";

	public static int flagBits = 0;
	public static int playerBet = 0;
	public static int hoverIndex = 0;
	public static String peerAddress = "";
	public static String peerDisplayName = "";

	// flag definitions
	public static int flagInit = 1;
	/**
	 * Each flag is its own bit in flagBits. A new flag needs an unused power of two; 8 and 256 are
	 * free here.
	 */
	public static int flagShot = 2;
	public static int flagToss = 4;
	public static int flagOpponent = 16;
	public static int flagWaiting = 32;
	public static int flagBet = 64;
	public static int flagResult = 128;
	public static int flagConnect = 512;
	public static int flagSettings = 1024;

	public static int[] remoteValues = new int[2];
	public static String[] remoteNames = new String[2];
	public static Integer[] remoteScores = new Integer[2];
	public static int remoteState = -1;
	public static int tossResult = 0;
	public static int frameCounter = 0;
	public static int betTimer = 0;
	public static int pendingTarget = -1;
	public static int pendingChoice = -1;
	public static int nicknameStatus = -1;
	public static int nicknameSaved = -1;
	public static String fetchedNickname = "";
	public static int savedGameIndex = -1;
	public static int selectedService = -1;
	public static int menuState2 = -1;
	public static int serverResponse = -1;
	public static boolean onlineSession = false;
	public static String savedGameName = "";
	public static int challengeGameId = 0;
	public static int statsRequest = 0;
	public static String statsResult = "";
	public static String savedOpponent = "";
	public static int resumeStep = 0;
	public static long sessionStart = -1L;
	public static int pendingRequest = -1;
	public static int shotCount = 0;
	public static int opponentChoice = -1;
	public static int challengeType = 0;
	public static int requestCount = 0;
	public static int pingCount = 0;
	public static int waitTicks = 0;
	public static int chatScroll = 0;
	int gcCounter = 0;
	int nicknameTimer = 0;
	public static String incomingRequest = "";
	public static String requester = "";
	public static Vector playerList = null;
	public static String gameTypeName = "";
	public static int disconnectTimer = 0;
	public static int localTurn = -1;
	public static int remoteTurn = -1;
	public static int errorMessageId = 0;
	public static Hashtable peerTable = new Hashtable();
	int lobbyEntered = 0;
	int scrollIndex = 0;
	int selectedIndex = 0;
	int displayMode = 1;
	int deviceCount = 1;
	static String[] deviceNames = new String[8];
	static int textLineCount;
	public static Graphics canvasGraphics;
	public static int tossSide = 0;
	private static String inputText = "";
	private static String savedText = "";
	static String[] chatLines = new String[10];
	public static int chatLineCount = 0;
	public static int quickMessageIndex = -1;
	public static int quickMessageTimer = 0;
	String[] difficultySuffixes = { "_N", "_M", "_H", "_P" };
	int errorTimer = 0;
	private boolean teamMode = false;
	int lastScreen = -1;
	int retryCount = 0;
	private static long serviceId = 256L;
	Timer timer = null;
	private byte[] receiveBuffer = null;
	private int receiveLength = 0;
	private int bluetoothMenuIndex = 0;
	private int bluetoothErrorTimer = 0;
	public boolean inquiryRunning = false;
	private int deviceIndex = 0;
	private int settingsRow = 0;
	public static int settingsConfirmed = 0;
	public static int remoteReady = 0;
	private Vector devices = new Vector();
	int readCount = 0;
	LocalDevice localDevice;
	int searchTransId = 0;
	public static byte[] packet;
	public static L2CAPConnection connection;
	public static String statusMessage = "no message";
	public static boolean connected = false;
	private DiscoveryAgent discoveryAgent;
	private Hashtable serviceTable = new Hashtable(50);
	private ServiceRecord serviceRecord;
	private boolean serviceFound = false;
	private boolean searchDone = false;
	private int connectState = 0;
	private boolean searching = false;
	private int joinStep = 0;
	private int hostStep = 0;
	List deviceList = new List("Select Device", List.EXCLUSIVE);
	private int[] deviceHasService;
	private int searchIndex = 0;
	private int servicesFound = 0;
	private int searchStarted = 0;
	private int inquiryRetries = 0;
	private int noServiceTimer = 0;
	public static boolean replayIntro = false;
	public final byte screenType;
	public final byte keyLayout;
	public byte layoutIndex;
	public static int gameMode = 0;
	int playMode;
	int connectMode;
	int[] characterStats;
	int[] characterSkills;
	int[] characterPowers;
	int[] portraitFrames;
	int[] reactionWidths;
	int[] reactionOffsets;
	int[] reactionX;
	int[] reactionY;
	int reactionSet;
	int[] gameStats;
	int buttonFrame;
	int[] buttonFrames;
	int[] buttonOffsets;
	int barOffset;
	int barShift;
	int trainingLevel;
	static int timeCount = 0;
	public static int tiltOffset = -70;
	public static int pendingShots = 0;
	int cueX;
	int cueY;
	public static int framesToWin = 1;
	public static int currentFrame = 1;
	int[] characterSpriteX;
	int[] characterWidths;
	int foulCount;
	static int firstShot = 1;
	static int lastPotted = -1;
	static int humanOpponent = 0;
	public static int playerCharacter = 0;
	public static int opponentCharacter = 0;
	int opponentNameId;
	int slideX;
	int characterSlide;
	int betStage;
	int tournamentRound;
	int playerCount;
	public static int difficulty = 0;
	int rankingScroll;
	int firstPlayer;
	int practiceScore;
	int cpuBreaks;
	int cpuTurn;
	public static int pottedThisTurn = 0;
	public static int foulsThisTurn = 0;
	public static int cushionHits = 0;
	public static int firstContact = 0;
	static int trainingState = 0;
	int trainingTextId;
	long messageUntil;
	public static boolean hasProfile = false;
	private int confirmDelete;
	public static int teamCursor = 0;
	public static int teamEditStep = 0;

	/**
	 * Nothing is drawn or updated while painting is off.
	 */
	public final void paintScreen(Graphics graphics) {
		if (!paintEnabled)
			return;

		switch (screenId) {

		case 0: {
			int color = 802384;
			for (int row = 0; row < screenHeight; row++) {
				graphics.setColor(color);
				graphics.fillRect(0, row, clipWidth, 1);
				if ((row & 1) == 1)
					color += 65793;
			}

			int spacing = 14;
			int top = 26 * screenHeight / 220;
			if (titleImage != null)
				graphics.drawImage(titleImage, clipWidth - titleImage.getWidth() >> 1, top, 0);

			titleHeight = titleImage.getHeight();
			int barY = titleHeight + top + spacing;

			// loading bar
			graphics.setColor(65535);
			// The bar is drawn before introStep grows, so it peaks at 11 * 8 = 88 of its 100
			// pixels before the switch.
			graphics.fillRect(clipWidth - 100 >> 1, barY, introStep * 8, 8);
			graphics.setColor(64);
			graphics.drawRect(clipWidth - 100 >> 1, barY, 100, 8);

			int lineY = barY + spacing + spacing;
			drawCenteredText(graphics, "(c) 2005 EXAMPLE", lineY, 0, screenHeight);
			drawCenteredText(graphics, "Games, Ltd.", lineY + spacing, 0, screenHeight);
			drawText(graphics, version, 2, screenHeight - spacing - 2, 0, screenHeight);

			introStep++;

			// resources are loaded one step per frame
			try {
				// One load group per frame lets the bar move between loads. Steps 8 and 9 load
				// nothing.
				if (introStep == 2) {
					init3D();
					// Ball 0 loads from its own file and balls 1..9 from numbered files, so
					// ballFigures needs 10 entries.
					for (int index = 0; index < 10; index++) {
						if (index == 0)
							ballFigures[index] = new Figure("/ball0.mbac");
						else
							ballFigures[index] = new Figure("/b" + index + ".mbac");
					}
				}
				if (introStep == 3) {
					chrsImage = Image.createImage("/chrs.png");
					reactionImage = Image.createImage("/reaction.png");
				}
				if (introStep == 4)
					barImage = Image.createImage("/bar.png");
				if (introStep == 5) {
					outsideImage = Image.createImage("/outside.png");
					barfrontImage = Image.createImage("/barfront.png");
					barmanImage = Image.createImage("/barman.png");
					girlsImage = Image.createImage("/girls.png");
				}
				if (introStep == 6) {
					// load strings
					loadStrings();
					textPage = 0;
				}
				if (introStep == 7)
					handImage = Image.createImage("/hand.png");
				if (introStep == 10) {
					boardsImage = Image.createImage("/boards.png");
					neonImage = Image.createImage("/neon.png");
					lightsImage = Image.createImage("/lights.png");
					backballImage = Image.createImage("/backball.png");
					arrowsImage = Image.createImage("/arrows.png");
					strengthImage = Image.createImage("/strength.png");
					modesImage = Image.createImage("/modes.png");
					radarImage = Image.createImage("/radar.png");
					coinsImage = Image.createImage("/coins.png");
					cueballImage = Image.createImage("/cueball.png");
					sayImage = Image.createImage("/say.png");
					thinkImage = Image.createImage("/think.png");
					chrbackImage = Image.createImage("/chrback.png");
					statballImage = Image.createImage("/statball2.png");
					helpkeysImage = Image.createImage("/helpkeys.png");
					dollar1Image = Image.createImage("/dollar1.png");
					dollar2Image = Image.createImage("/dollar2.png");
					bubbleImage = Image.createImage("/bubble.png");
					break;
				}
				if (introStep == 11) {
					System.gc();
					break;
				}
				// Step 12 ends loading and hands over to the sound question.
				if (introStep == 12) {
					resetGame();
					titleHeight = titleImage.getHeight();
					inputImage = null;
					screenId = 27;
					System.gc();
				}
				// Every path out of this case ends in a break; otherwise control would fall into
				// the main menu.
				break;
			} catch (Exception e) {
				// The step number shows which load failed.
				errorMessage = e.toString() + " " + introStep;
				reportError();
				break;
			}
		}

		case 1:
			drawFrame(graphics, 1, 0);
			mainMenuIndex = drawMenu(graphics, getBabbleWord(mainMenuTitle), mainMenuItems, mainMenuIndex, true);
			// menuResult 16 is the back result. The test also waits until the slide transition
			// ends.
			if (menuResult >= 0 && transitionX == 0 && menuResult != 16) {
				switch (menuResult) {
				case 0:
					changeScreen(17, 0);
					break;
				case 1:
					changeScreen(33, 0);
					break;
				case 2:
					changeScreen(5, 0);
					break;
				case 3:
					changeScreen(3, 0);
					break;
				case 4:
					changeScreen(34, 0);
					break;
				default:
					break;
				}
			}
			break;

		case 2: {
			drawTable(graphics);

			// ballsMoving is 1 while any ball has speed. wasMoving keeps the previous frame's
			// value so the stop can be detected.
			wasMoving = ballsMoving;
			ballsMoving = 0;
			for (int ball = 0; ball < ballCount; ball++)
				if (ballSpeeds[ball] > 0)
					ballsMoving = 1;

			// Physics runs four steps per frame while balls move.
			if (ballsMoving > 0) {
				updatePhysics();
				updatePhysics();
				updatePhysics();
				updatePhysics();
			}

			// settleFrames keeps a stop counted as moving for a few more frames, delaying the end
			// of the shot.
			if (ballsMoving == 0 && settleFrames > 0) {
				settleFrames--;
				ballsMoving = 1;
			}

			// With the table still and shots counted but none pending, flagShot is raised again
			// each frame.
			if (ballsMoving == 0 && wasMoving == 0 && pendingShots == 0 && shotCount > 0)
				flagBits |= flagShot;

			// all balls just stopped: finish the shot
			if (wasMoving == 1 && ballsMoving == 0) {
				// This runs on the one frame the balls come to rest.
				wasMoving = 0;
				flagBits |= flagShot;
				// The cue ball position is kept before endTurn and evaluateShot run.
				cueX = ballX[0];
				cueY = ballY[0];
				endTurn();
				lastPotted = -1;
				// evaluateShot runs before the per-turn counters below are cleared, so it sees
				// this shot's pots, fouls and contacts.
				evaluateShot();
				tiltOffset = -70;
				// The computer takes the turn when there is no human opponent, or in a running
				// game marked autoPlayLocked. The same test sets aimTarget below.
				if (currentPlayer == 1 && (humanOpponent == 0 || running && autoPlayLocked))
					cpuTurn = 1;
				for (int ball = 0; ball < pottedCount; ball++)
					pottedBalls[ball] = 0;
				foulCount = 0;
				pottedThisTurn = 0;
				foulsThisTurn = 0;
				cushionHits = 0;
				firstContact = 0;
				if (currentPlayer == 1 && (humanOpponent == 0 || running && autoPlayLocked))
					aimTarget = ballY[0];
				resetShot();
				// nextTurn comes last, after the shot state is reset.
				nextTurn();
			}

			// Aiming runs while trainingState is 0 or less, and input only at exactly 0.
			if (trainingState <= 0)
				updateAim();
			if (trainingState == 0)
				updateInput();

			HighScores.drawHud(this, graphics);

			int textY = 100 * screenHeight / 220;
			int lineHeight = 20 * screenHeight / 220;

			if (gameMode == 3) {
				if (trainingState > 0) {
					drawMenu(graphics, getBabbleWord(trainingTitle) + (1 + trainingLevel), 0, 0, true);
					if (trainingState == 1) {
						drawSoftKeys(graphics, 3, 3);
						drawCenteredText(graphics, getBabbleWord(trainingPassText), textY, 0, screenHeight);
						drawCenteredText(graphics, getBabbleWord(trainingPassText2), textY + lineHeight, 0, screenHeight);
					}
					if (trainingState == 2) {
						drawSoftKeys(graphics, 3, 3);
						drawCenteredText(graphics, getBabbleWord(trainingFailText), textY, 0, screenHeight);
						drawCenteredText(graphics, getBabbleWord(trainingFailText2), textY + lineHeight, 0, screenHeight);
					}
					if ((keyMask & keySelect) == keySelect || keyCode == -6) {
						// State 1 reopens the same training level. Any other state moves on and
						// wraps after level 5, since case 23 indexes six texts by trainingLevel.
						if (trainingState == 1) {
							changeScreen(23, 0);
						} else {
							trainingLevel++;
							if (trainingLevel == 6)
								trainingLevel = 0;
							changeScreen(23, 0);
						}
					}
					if ((keyMask & keyBack) == keyBack || keyCode == -7) {
						changeScreen(1, 0);
						trainingState = 1;
						stopMusic(1);
						keyLock = 1;
						break;
					}
				}
			} else if (trainingState == 1) {
				if (messageUntil > System.currentTimeMillis()) {
					drawCenteredText(graphics, getBabbleWord(roundTitle), textY - lineHeight - lineHeight, 0, screenHeight);
					// 1 - winner is the other player's index. Against the computer, its character
					// name is shown instead of a display name.
					if (humanOpponent == 0 && 1 - winner == 1)
						drawCenteredText(graphics, getBabbleWord(opponentNameId), textY - lineHeight, 0, screenHeight);
					else
						drawCenteredText(graphics, displayNames[1 - winner], textY - lineHeight, 0, screenHeight);
					drawCenteredText(graphics, getBabbleWord(trainingTextId), textY, 0, screenHeight);
					drawCenteredText(graphics, getBabbleWord(trainingTextId + 1), textY + lineHeight, 0, screenHeight);
				} else {
					// After the message time, the result screen follows. A running game saves its
					// state first.
					screenId = 14;
					gameStats[0] = 0;
					if (running)
						highScores.saveGameState(this, 2);
					prizeAwarded = 0;
				}
			}

			// Pause opens only on back, outside any training message, and when no key is held.
			if ((keyMask & keyBack) != keyBack && keyCode != -7 || trainingState != 0 || keyLock != 0)
				break;

			// open the pause menu
			screenId = 4;
			// inGame 1 lets help and quit return to the pause menu instead of the main menu.
			keyLock = 1;
			transitionX = 0;
			timeLeft = 3900;
			fadeStep = 2;
			inGame = 1;
			break;
		}

		case 3: {
			if (showRanking == 1)
				highScores.drawHighScores(this, graphics, 0);
			else
				highScores.drawRanking(this, graphics, rankingScroll);

			drawMenu(graphics, getBabbleWord(rankingTitle), 0, 0, false);

			if (((keyMask & keyBack) == keyBack || keyCode == -7) && menuAnimating == 0) {
				editTeams = 0;
				keyLock = 1;
				if (showRanking == 1)
					goToScreen(59);
				else
					changeScreen(1, 1);
				showRanking = 0;
			}

			// The ranking scrolls from 0 down to -320 in steps of 10.
			int minScroll = -320;
			if (showRanking == 0) {
				if ((keyMask & keyDown) == keyDown && menuAnimating == 0 && rankingScroll > minScroll)
					rankingScroll -= 10;
				if ((keyMask & keyUp) == keyUp && menuAnimating == 0 && rankingScroll < 0)
					rankingScroll += 10;
				drawScrollArrows(graphics, screenHeight - 16, rankingScroll < 0 ? 1 : 0, rankingScroll > minScroll ? 1 : 0);
			}
			break;
		}

		case 4:
			drawFrame(graphics, 1, 1);
			pauseMenuIndex = drawMenu(graphics, getBabbleWord(pauseMenuTitle), pauseMenuItems, pauseMenuIndex, true);
			if (transitionX == 0) {
				if (menuResult == 16) {
					changeScreen(2, 0);
					break;
				}
				if (menuResult >= 0) {
					switch (pauseMenuIndex) {
					case 0:
						changeScreen(2, 0);
						break;
					case 1:
						changeScreen(5, 0);
						break;
					case 2:
						soundOff = 1 - soundOff;
						highScores.loadHighScores(this, 1);
						break;
					case 3:
						changeScreen(34, 0);
						break;
					default:
						break;
					}
				}
			}
			break;

		case 5:
			drawFrame(graphics, 1, 1);
			helpMenuIndex = drawMenu(graphics, getBabbleWord(helpMenuTitle), helpMenuItems, helpMenuIndex, true);
			if (menuAnimating == 0) {
				if ((keyMask & keyBack) != keyBack && keyCode != -7) {
					if (menuResult >= 0) {
						switch (helpMenuIndex) {
						case 0:
							changeScreen(6, 0);
							break;
						case 1:
							changeScreen(7, 0);
							break;
						case 2:
							changeScreen(8, 0);
							break;
						case 3:
							changeScreen(9, 0);
							break;
						case 4:
							changeScreen(16, 0);
							break;
						default:
							break;
						}
					}
					break;
				}
				// From a paused game, help returns to the pause menu.
				if (inGame > 0) {
					changeScreen(4, 1);
					break;
				}
				changeScreen(1, 1);
			}
			break;

		case 6:
		case 7:
		case 8:
		case 9:
		case 16: {
			drawFrame(graphics, 0, 1);

			// Pages 6..9 follow the help items in order. Page 16 is the fifth item.
			if (screenId != 16)
				drawMenu(graphics, getBabbleWord(helpMenuItems + (screenId - 6)), 0, 0, true);
			else
				drawMenu(graphics, getBabbleWord(helpMenuItems + 4), 0, 0, true);

			textAreaWidth = clipWidth - (clipWidth >> 3);
			textAreaTop = 90;
			textAreaHeight = screenHeight - (screenHeight >> 3) - textAreaTop;
			if (screenId == 6) {
				textAreaTop = 85;
				textAreaHeight = screenHeight - (screenHeight >> 5) - textAreaTop;
			}
			textY = textAreaTop + 2;
			textTop = textY;

			graphics.setFont(font);
			int height = graphics.getFont().getHeight();

			graphics.setClip(0, textY, clipWidth, textAreaHeight - (textY - textTop) - 2);

			int text = helpGameText;
			if (screenId == 6) {
				text = helpKeysText;
				graphics.drawImage(helpkeysImage, 4, textAreaTop + 2, 0);
			} else if (screenId == 8) {
				text = helpTipsText;
			} else if (screenId == 9) {
				text = helpModesText;
			} else if (screenId == 16) {
				text = helpOptionsText;
			}

			if (fadeStep == 0) {
				if (screenId == 6) {
					drawText(graphics, getBabbleWord(text), centerX + 4, textAreaTop + 9, 0, screenHeight);
					for (int line = 0; line < 4; line++)
						drawText(graphics, getBabbleWord(text + 1 + line), centerX - 14, textAreaTop + 37 + line * 20, 0, screenHeight);
				} else {
					// Only lines inside the text window are drawn. Wide lines wrap, and
					// drawWrappedText returns the advanced y.
					for (int line = 0; line < scoreBuffer[text]; line++) {
						if (textY - scrollX > textTop - height && textY - scrollX < textTop + textAreaHeight - 2) {
							// lines wider than the screen are wrapped
							if (measureText(getBabbleWord(text + line)) >= clipWidth)
								textY = drawWrappedText(graphics, getBabbleWord(text + line), textY, height, scrollX, textTop, textAreaHeight - 2);
							else
								drawCenteredText(graphics, getBabbleWord(text + line), textY - scrollX, textTop, textAreaHeight - 2);
						}
						textY += height;
					}
				}
			}

			// The full clip is restored before the arrows are drawn.
			graphics.setClip(0, 0, clipWidth, screenHeight);

			if ((keyMask & keyDown) == keyDown && textY - scrollX > textAreaTop + textAreaHeight)
				scrollX += 20;
			if ((keyMask & keyUp) == keyUp && scrollX > 0)
				scrollX -= 20;

			if (((keyMask & keyBack) == keyBack || keyCode == -7) && menuAnimating == 0)
				changeScreen(5, 1);

			drawScrollArrows(graphics, screenHeight - 16, scrollX > 0 ? 1 : 0, textY - scrollX > textAreaTop + textAreaHeight ? 1 : 0);
			break;
		}

		case 10:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22: {
			animateBar();

			int[] nameOffsets = { 60, 40, 80 };
			int[] characterTops = { 60, 40, 80 };
			int[] labelTops = { 32, 16, 32 };
			// These tables have three entries, so layoutIndex must stay within 0..2.
			int top = characterTops[layoutIndex];
			int columnWidth = nameOffsets[layoutIndex];
			int bubbleTop = 20;
			int lineHeight = 11;
			int bubbleWidth = 104;

			graphics.setColor(0);
			graphics.fillRect(0, 0, clipWidth, screenHeight);
			graphics.setFont(font);
			Font currentFont = graphics.getFont();

			// the bar in the background, the counter and the barman
			graphics.drawImage(barImage, (-scrollPositions[1] >> 8) + barOffset - barShift, 40, 0);
			graphics.drawImage(barfrontImage, -(scrollPositions[1] >> 8) + 310 - barShift, 92, 0);
			graphics.setClip(-(scrollPositions[1] >> 8) + 310 + 121 - barShift, 92, 48, 39);
			graphics.drawImage(barmanImage, -(scrollPositions[1] >> 8) + 310 + 121 - barShift, 92, 0);
			graphics.setClip(0, 0, clipWidth, screenHeight);

			if (screenId == 19 && playMode == 1) {
				drawPanel(graphics, clipWidth - 20, 34, 0, 40);
				drawCenteredText(graphics, getBabbleWord(prizeTitle), 40, 0, screenHeight);
				if ((cursorBlink & 1) == 1)
					drawCenteredText(graphics, "$" + (tournamentRound + 1) * 500 + "!", 56, 0, screenHeight);
			}

			if (screenId != 19 && screenId != 20 && screenId != 22 && (screenId != 21 || playMode == 2 || playMode == 1)) {
				// the whole row of characters
				for (int slot = 0; slot < 6; slot++) {
					// Shift binds after subtraction, so this centres each character in its own
					// screen-wide slot. Slot s starts at clipWidth * s.
					int x = (-scrollPositions[2] >> 8) + (clipWidth - characterWidths[slot] >> 1) + clipWidth * slot;
					if (x <= clipWidth && x + characterWidths[slot] >= 0) {
						graphics.setClip(x, top, characterWidths[slot], 114);
						graphics.drawImage(chrsImage, (-scrollPositions[2] >> 8) + (clipWidth - characterWidths[slot] >> 1) - characterSpriteX[slot] + clipWidth * slot, top, 0);
						if (reactionImage != null) {
							reactionSet = 0;
							// Each character shows its blink frame, the set 6 entries further on,
							// for 4 of every 128 ticks (0, 1, 30 and 31). reactionWidths and
							// reactionOffsets therefore need 12 entries.
							if ((cursorBlink & 0x7f) < 2 || (cursorBlink & 0x7f) == 30 || (cursorBlink & 0x7f) == 31)
								reactionSet = 6;
							graphics.setClip((-scrollPositions[2] >> 8) + (clipWidth - characterWidths[slot] >> 1) + clipWidth * slot + reactionX[slot], top + reactionY[slot],
									reactionWidths[slot + reactionSet], 42);
							graphics.drawImage(reactionImage,
									(-scrollPositions[2] >> 8) + (clipWidth - characterWidths[slot] >> 1) + clipWidth * slot - reactionOffsets[slot + reactionSet] + reactionX[slot],
									top + reactionY[slot], 0);
						}
					}
				}
				if (screenId == 18 && playMode == 2) {
					if (teamMode) {
						if (teamEditStep > 0)
							drawCenteredText(graphics, teamNames[(teamCursor << 1) + (teamEditStep - 1)], 40 * screenHeight / 208, 0, screenHeight);
					} else {
						drawCenteredText(graphics, displayNames[teamIndex], 40 * screenHeight / 208, 0, screenHeight);
					}
				}
			} else {
				// player on the left side
				characterSlide = (-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter + slideX - 10 << 1;
				graphics.setClip((-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter + slideX, top,
						characterWidths[playerCharacter], 114);
				graphics.drawImage(chrsImage,
						(-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter - characterSpriteX[playerCharacter] + slideX, top, 0);
				if (reactionImage != null) {
					reactionSet = 0;
					if ((cursorBlink & 0x7f) < 2 || (cursorBlink & 0x7f) == 30 || (cursorBlink & 0x7f) == 31)
						reactionSet = 6;
					graphics.setClip((-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter + slideX + reactionX[playerCharacter],
							top + reactionY[playerCharacter], reactionWidths[playerCharacter + reactionSet], 42);
					graphics.drawImage(reactionImage,
							(-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter + slideX
									- reactionOffsets[playerCharacter + reactionSet] + reactionX[playerCharacter],
							top + reactionY[playerCharacter], 0);
				}

				// opponent on the right side
				graphics.setClip(clipWidth - characterWidths[opponentCharacter] + characterSlide - 10, top, characterWidths[opponentCharacter], 114);
				// characterSlide holds (player x - 10) << 1, because the shift applies to the
				// whole sum. As slideX drops by 2 each frame, the opponent slides in by 4.
				graphics.drawImage(chrsImage, clipWidth - characterWidths[opponentCharacter] - characterSpriteX[opponentCharacter] + characterSlide - 10, top, 0);
				if (reactionImage != null) {
					reactionSet = 0;
					// The opponent's blink runs 40 ticks behind, so the two never blink together.
					if ((cursorBlink + 40 & 0x7f) < 2 || (cursorBlink + 40 & 0x7f) == 30 || (cursorBlink + 40 & 0x7f) == 31)
						reactionSet = 6;
					graphics.setClip(clipWidth - characterWidths[opponentCharacter] + characterSlide - 10 + reactionX[opponentCharacter],
							top + reactionY[opponentCharacter], reactionWidths[opponentCharacter + reactionSet], 42);
					graphics.drawImage(reactionImage,
							clipWidth - characterWidths[opponentCharacter] + characterSlide - 10 - reactionOffsets[opponentCharacter + reactionSet] + reactionX[opponentCharacter],
							top + reactionY[opponentCharacter], 0);
				}
			}

			graphics.setClip(0, 0, clipWidth, screenHeight);

			// floor
			graphics.setColor(8404992);
			graphics.fillRect(0, top + 114, clipWidth, screenHeight);
			graphics.setColor(24736);
			graphics.fillRect(0, top + 114 + 10, clipWidth, screenHeight);
			graphics.setColor(8288);
			graphics.fillRect(0, top + 114 + 18, clipWidth, screenHeight);
			graphics.setColor(4160);
			graphics.fillRect(0, top + 114 + 26, clipWidth, screenHeight);
			graphics.setColor(16512);
			graphics.fillRect(0, top + 114 + 18, clipWidth, 1);

			int shade = 0;
			// The floor darkens by one shade per row below the bands.
			for (int row = top + 114 + 36; row < screenHeight; row++) {
				graphics.setColor(24704 - shade * 257);
				graphics.fillRect(0, row, clipWidth, 1);
				shade++;
			}

			if (screenId == 19 || screenId == 20 || screenId == 22 || screenId == 21 && playMode >= 1) {
				if (screenId == 22) {
					drawCenteredText(graphics, "" + framesWon[0] + "        " + framesWon[1], 60, 0, screenHeight);
				} else if ((-scrollPositions[2] >> 8) + (clipWidth - characterWidths[playerCharacter] >> 1) + clipWidth * playerCharacter + slideX > 10 && transitionX == 0) {
					// The player slides left by 2 per frame until its left edge reaches 10.
					slideX -= 2;
				}
				int opponent = opponentCharacter;
				opponentNameId = characterNameBase + opponent;
				if (playMode != 2 && (screenId != 21 || playMode != 1)) {
					drawText(graphics, displayNames[0] + getBabbleWord(versusText) + getBabbleWord(opponentNameId),
							clipWidth - measureText(displayNames[0] + getBabbleWord(versusText) + getBabbleWord(opponentNameId)) >> 1,
							top + 112, 0, screenHeight);
				}
			}

			if (screenId == 10 && fadeStep == 0) {
				// opponent names with their level
				for (int slot = 0; slot < 6; slot++) {
					opponentNameId = characterNameBase + slot;
					drawColoredText(graphics, getBabbleWord(opponentNameId),
							(-scrollPositions[2] >> 8) + columnWidth + clipWidth * slot + (columnWidth - measureText(getBabbleWord(opponentNameId)) >> 1),
							labelTops[layoutIndex], 16776960);
					// Slots 4 and 5 reuse levels 0 and 1, since the level is the slot minus 4 for
					// slots 4 and up.
					int level = slot;
					if (level >= 4)
						level -= 4;
					drawColoredText(graphics, "(" + getBabbleWord(difficultyNames + level) + ")",
							(-scrollPositions[2] >> 8) + columnWidth + clipWidth * slot
									+ (columnWidth - measureText("(" + getBabbleWord(difficultyNames + level) + ")") >> 1),
							labelTops[layoutIndex] + currentFont.getHeight(), 16752640);
				}
			}

			if (screenId == 18) {
				drawMenu(graphics, getBabbleWord(selectCharacterTitle), 1, 1, false);
			} else if (screenId == 10) {
				drawMenu(graphics, getBabbleWord(selectOpponentTitle), 1, 1, false);
			} else if (screenId == 21) {
				difficulty = drawMenu(graphics, getBabbleWord(difficultyTitle), difficultyItems, difficulty, true);
				// Difficulty 0..3 gives 1, 3, 5 or 7 frames. A match ends once a player has won
				// more than half, so 5 frames means first to 3.
				framesToWin = difficulty * 2 + 1;
				currentFrame = 1;
			} else if (screenId == 22) {
				drawMenu(graphics, getBabbleWord(modeTitle), 1, 0, false);
			} else if (screenId != 20) {
				drawMenu(graphics, getBabbleWord(characterTitle), 1, 1, false);
			} else {
				drawMenu(graphics, "", 1, 1, false);
			}

			if (screenId == 20) {
				// betting
				int available = money[0];
				if (playMode == 2 && connectMode == 0)
					available = teamMoney[selectedTeams[0]];
				int bubbleX = 2;
				if (betStage == 0) {
					drawSoftKeys(graphics, 3, 3);
					if (characterSlide <= 0) {
						graphics.setColor(16777215);
						graphics.fillRoundRect(bubbleX, bubbleTop - 2, bubbleWidth, 4 * (lineHeight + 1) + 4, 8, 8);
						graphics.setColor(92, 142, 160);
						graphics.fillRoundRect(bubbleX + 2, bubbleTop, bubbleWidth - 4, 4 * (lineHeight + 1), 8, 8);
						graphics.drawImage(sayImage, bubbleX + bubbleWidth - 7, bubbleTop - 2 + 4 * (lineHeight + 1) + 4 - 7, 0);
						int[] challengeTexts = { challengeText, challengeText2, challengeText3, challengeText4 };
						// The low two bits of the opponent pick one of four challenge texts, each
						// four lines long.
						int line = opponentCharacter & 3;
						drawText(graphics, getBabbleWord(challengeTexts[line]) + displayNames[0] + "!", bubbleX + 4, bubbleTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[line] + 1), bubbleX + 4, bubbleTop + lineHeight, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[line] + 2), bubbleX + 4, bubbleTop + lineHeight * 2, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[line] + 3), bubbleX + 4, bubbleTop + lineHeight * 3, 0, screenHeight);
					}
				} else {
					if (!running && !finished) {
						if (tournamentRound > 0)
							drawSoftKeys(graphics, 1, 0);
						else
							drawSoftKeys(graphics, 1, 0);
						graphics.setColor(16777215);
						graphics.fillRoundRect(bubbleX, bubbleTop - 2, bubbleWidth, 7 * (lineHeight + 1) + 4, 8, 8);
						graphics.setColor(92, 142, 160);
						graphics.fillRoundRect(bubbleX + 2, bubbleTop, bubbleWidth - 4, 7 * (lineHeight + 1), 8, 8);
						graphics.drawImage(sayImage, bubbleX + bubbleWidth - 7, bubbleTop - 2 + 7 * (lineHeight + 1) + 4 - 7, 0);
						drawText(graphics, getBabbleWord(challengeText + 4), bubbleX + 4, bubbleTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeText + 5), bubbleX + 4, bubbleTop + lineHeight, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeText + 6), bubbleX + 4, bubbleTop + lineHeight * 2, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeText + 7), bubbleX + 4, bubbleTop + (lineHeight * 4 - 2), 0, screenHeight);
						drawText(graphics, "$" + available, bubbleX + 4, bubbleTop + (lineHeight * 5 - 2), 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeText + 8) + bets[0], bubbleX + 4, bubbleTop + lineHeight * 6, 0, screenHeight);
						if (available > 0) {
							graphics.setClip(bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]), bubbleTop + lineHeight * 6 + 4, 9, 5);
							graphics.drawImage(arrowsImage, bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]) - 47, bubbleTop + lineHeight * 6 + 4, 0);
						}
						if (bets[0] > 0) {
							graphics.setClip(bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]), bubbleTop + lineHeight * 6 + 10, 9, 5);
							graphics.drawImage(arrowsImage, bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]) - 47, bubbleTop + lineHeight * 6 + 10 - 5, 0);
						}
						graphics.setClip(0, 0, clipWidth, screenHeight);
						drawScrollArrows(graphics, screenHeight - 16, available > 0 ? 1 : 0, bets[0] > 0 ? 1 : 0);
					} else {
						int columnTop = 28;
						int rowHeight = 12;
						drawMenu(graphics, getBabbleWord(betTitle), 1, 1, false);
						if (playerBet >= 0)
							drawSoftKeys(graphics, 1, 7);
						else
							drawSoftKeys(graphics, 1, 0);
						syncState();

						// the stake is the lower of both bets
						if (bets[0] < bets[1])
							frameCounter = bets[0];
						else
							frameCounter = bets[1];

						drawText(graphics, displayNames[0], (clipWidth / 2 - measureText(displayNames[0])) / 2, columnTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(betLabel), (clipWidth / 2 - measureText(getBabbleWord(betLabel))) / 2, columnTop + rowHeight, 0, screenHeight);
						if (playerBet == -1 || playerBet >= 0 && (cursorBlink & 3) < 2)
							drawText(graphics, "$" + bets[0], (clipWidth / 2 - measureText("$" + bets[0])) / 2, columnTop + rowHeight + rowHeight, 0, screenHeight);

						drawText(graphics, displayNames[1], clipWidth / 2 + (clipWidth / 2 - measureText(displayNames[1])) / 2, columnTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(betLabel), clipWidth / 2 + (clipWidth / 2 - measureText(getBabbleWord(betLabel))) / 2, columnTop + rowHeight, 0, screenHeight);
						if (hoverIndex == -1 || hoverIndex >= 0 && (cursorBlink & 3) < 2)
							drawText(graphics, "$" + bets[1], clipWidth / 2 + (clipWidth / 2 - measureText("$" + bets[1])) / 2, columnTop + rowHeight + rowHeight, 0, screenHeight);

						if (betTimer == 0 || betTimer > 0 && (cursorBlink & 3) < 2)
							drawCenteredText(graphics, getBabbleWord(potLabel) + "$" + frameCounter, centerY - 20, 0, screenHeight);
						if (betTimer == 0)
							drawCenteredText(graphics, getBabbleWord(moneyLabel) + "$" + money[0], centerY + 20, 0, screenHeight);

						if (playerBet == -1)
							drawScrollArrows(graphics, screenHeight - 16, money[0] > 0 ? 1 : 0, bets[0] > 0 ? 1 : 0);

						// playerBet and hoverIndex are both 0 or more once both sides have
						// confirmed. After 40 frames of blinking, each side gets back what it bet
						// above the stake. With bets 50 and 30, player 0 gets 20 back and both
						// bets become 30.
						if (playerBet >= 0 && hoverIndex >= 0) {
							if (betTimer < 40) {
								betTimer++;
								break;
							}
							sendScreen(11);
							tossStep = 1;
							money[0] = money[0] + bets[0] - frameCounter;
							money[1] = money[1] + bets[1] - frameCounter;
							bets[0] = frameCounter;
							bets[1] = frameCounter;
							betTimer = 0;
							break;
						}
						// Left, or the -6 key, confirms the current bet. Right, or the -7 key,
						// takes the confirmation back as playerBet -1. Both raise flagBet so the
						// peer sees the change.
						if ((keyMask & keyLeft) == keyLeft || keyCode == -6) {
							playerBet = bets[0];
							flagBits |= flagBet;
							betTimer = 0;
							break;
						}
						if ((keyMask & keyRight) == keyRight || keyCode == -7) {
							playerBet = -1;
							flagBits |= flagBet;
							betTimer = 0;
							break;
						}
					}
					// A local game can always change the bet. A linked or server game can only
					// change it before confirming. Each step of 10 moves between money and bet, so
					// the total stays the same.
					if (!running && !finished || playerBet < 0) {
						keyLock++;
						// keyLock counts up while a key is held: 1 is the first press, and from 9
						// on the step repeats every frame.
						if ((keyMask & keyUp) == keyUp && available > 0 && (keyLock == 1 || keyLock > 8)) {
							bets[0] += 10;
							if (playMode == 2 && connectMode == 0)
								teamMoney[selectedTeams[0]] -= 10;
							else
								money[0] -= 10;
							if (running || finished)
								flagBits |= flagBet;
						}
						if ((keyMask & keyDown) == keyDown && bets[0] > 0 && (keyLock == 1 || keyLock > 8)) {
							bets[0] -= 10;
							if (playMode == 2 && connectMode == 0)
								teamMoney[selectedTeams[0]] += 10;
							else
								money[0] += 10;
							if (running || finished)
								flagBits |= flagBet;
							playSound(40, 20, 50);
						}
					}
				}
			} else if (screenId == 22) {
				drawSoftKeys(graphics, 1, 0);
			} else if (tournamentRound > 0) {
				drawSoftKeys(graphics, 1, 0);
			} else {
				drawSoftKeys(graphics, 1, 1);
			}

			if (screenId == 10 || screenId == 18) {
				if (selectedSlot == 0)
					drawSideArrows(graphics, screenHeight - 26, 0, 1);
				else if (selectedSlot != 5 && (selectedSlot != 3 || screenId != 10))
					drawSideArrows(graphics, screenHeight - 26, 1, 1);
				else
					drawSideArrows(graphics, screenHeight - 26, 1, 0);

				// scroll towards the selected character
				if (scrollPositions[2] != selectedSlot * clipWidth << 8 && transitionX == 0) {
					// Positions are fixed point with 8 fraction bits. Each frame closes one eighth
					// of the gap: from 0 towards slot 1 on a 176-wide screen (45056), the first
					// step is 5632. Integer division stops the easing within 7 units, under one
					// pixel, of the target. The other two layers follow at 1/2 and 1/3 for
					// parallax.
					scrollPositions[2] -= (scrollPositions[2] - (selectedSlot * clipWidth << 8)) / 8;
					scrollPositions[1] = scrollPositions[2] / 2;
					scrollPositions[0] = scrollPositions[2] / 3;
				}
			}

			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					if (tournamentRound <= 0 && screenId != 22) {
						if (screenId == 18 && connectMode == 1) {
							returnScreen = 18;
							changeScreen(58, 1);
						} else if (screenId != 18 && screenId != 10) {
							if (screenId == 19) {
								if (playMode == 0) {
									selectedSlot = opponentCharacter;
									scrollPositions[2] = selectedSlot * clipWidth << 8;
									changeScreen(10, 1);
								} else if (playMode == 1) {
									changeScreen(13, 1);
								} else {
									changeScreen(18, 1);
								}
							} else if (screenId == 20) {
								if (betStage == 0)
									changeScreen(11, 0);
							} else if (screenId == 21) {
								if (playMode == 2 && connectMode == 0) {
									changeScreen(26, 1);
								} else if (connectMode != 1 && playMode != 1) {
									if (playMode == 0)
										changeScreen(19, 1);
								} else {
									changeScreen(13, 1);
								}
							} else {
								changeScreen(17, 1);
							}
						} else if (hasProfile) {
							changeScreen(12, 1);
						} else {
							changeScreen(32, 1);
						}
					}
				} else {
					if (screenId == 18) {
						playerCharacter = selectedSlot;
						// The first slot in 0..4 that differs from the player's becomes the
						// default opponent.
						for (int slot = 0; slot < 5; slot++) {
							if (slot != selectedSlot) {
								opponentCharacter = slot;
								break;
							}
						}
					}
					if (screenId == 10) {
						changeScreen(19, 0);
						opponentCharacter = selectedSlot;
						// The chosen opponent also sets the difficulty, and screen 10 limits it to
						// 0..3.
						selectedDifficulty = opponentCharacter;
						selectedSlot = playerCharacter;
						scrollPositions[2] = selectedSlot * clipWidth << 8;
					} else if (screenId == 18) {
						slideX = 0;
						scrollPositions[2] = playerCharacter * clipWidth << 8;
						if (teamMode) {
							// Each team owns two entries at teamCursor << 1. teamEditStep 1 or 2
							// picks the member being edited.
							teamCharacters[(teamCursor << 1) + (teamEditStep - 1)] = selectedSlot;
							changeScreen(26, 0);
							if (teamEditStep == 2) {
								teamEditStep = 0;
								selectedTeams[0] = -1;
								selectedTeams[1] = -1;
							}
							break;
						}
						highScores.saveNames(this, 1);
						hasProfile = true;
						if (connectMode == 2) {
							scrollPositions[2] = selectedSlot * clipWidth << 8;
							returnScreen = 18;
							changeScreen(64, 0);
						} else {
							if (connectMode == 1) {
								returnScreen = 18;
								scrollPositions[2] = selectedSlot * clipWidth << 8;
								playerName = playerNames[0];
								nicknameSaved = 0;
								screenId = 68;
								break;
							}
							if (playMode == 0) {
								changeScreen(10, 0);
								selectedSlot = 0;
								scrollPositions[2] = selectedSlot * clipWidth << 8;
							} else if (playMode == 2) {
								playerCharacters[teamIndex] = selectedSlot;
								teamIndex++;
								// Characters are picked per player in order. teamIndex is stepped
								// back so it stays a valid index once all are set.
								if (teamIndex == playerCount) {
									highScores.saveTeams(this, 1);
									changeScreen(21, 0);
									teamIndex--;
								}
							} else {
								if (opponentCharacter == playerCharacter)
									opponentCharacter++;
								changeScreen(21, 0);
							}
						}
					} else if (screenId == 19) {
						if (characterSlide <= 0) {
							if (tournamentRound <= 0 && playMode != 1) {
								changeScreen(21, 0);
							} else {
								betStage = 0;
								bets[0] = 0;
								changeScreen(20, 0);
							}
						}
					} else if (screenId == 22) {
						// The break alternates each frame. resetGame may change currentPlayer, so
						// it is kept in firstPlayer and set again afterwards.
						currentPlayer = 1 - currentPlayer;
						firstPlayer = currentPlayer;
						resetGame();
						currentPlayer = firstPlayer;
						if (currentPlayer == 1 && (humanOpponent != 1 || running && autoPlayLocked)) {
							cpuBreaks = 1;
							firstShot = 0;
							cpuShots = 0;
							cpuTurn = 1;
						}
						if (!running && !finished)
							goToScreen(2);
						else
							sendScreen(2);
						currentFrame++;
					} else if (screenId == 20) {
						if (keyLock == 0 && betStage == 0 && characterSlide <= 0)
							betStage = 1;
						else if (betStage == 1)
							changeScreen(11, 0);
					} else if (screenId == 21) {
						if (playMode == 2)
							scrollPositions[2] = playerCharacter * clipWidth << 8;
						if (connectMode == 1) {
							// The nick encodes game type, difficulty and frames. For example,
							// NINE_BALL with selectedDifficulty 2 and 5 frames gives NINE_BALL_H5.
							// selectedDifficulty must be 0..3; screen 10 keeps it there.
							Comm.getInstance().setNick(gameTypeName + difficultySuffixes[selectedDifficulty] + framesToWin);
							changeScreen(59, 0);
						} else if (playMode == 1) {
							scrollPositions[2] = playerCharacter * clipWidth << 8;
							if (opponentCharacter == playerCharacter)
								opponentCharacter++;
							changeScreen(19, 0);
						} else {
							changeScreen(20, 0);
							bets[0] = 0;
							betStage = 0;
						}
						keyLock = 1;
					} else {
						changeScreen(21, 0);
					}
				}
			}

			if (keyLock == 0) {
				if ((keyMask & keyLeft) == keyLeft) {
					if (selectedSlot > 0)
						selectedSlot--;
					coinChoice = 0;
					keyLock = 1;
				}
				if ((keyMask & keyRight) == keyRight) {
					// The opponent screen allows slots 0..3; the character screens allow 0..5.
					if (screenId != 10 && selectedSlot < 5 || screenId == 10 && selectedSlot < 3)
						selectedSlot++;
					keyLock = 1;
				}
			}
			break;
		}

		case 11: {
			// coin toss for the break
			int coinSize = coinsImage.getWidth() >> 1;
			int coinTop = 110 * screenHeight / 220 + 8;
			int heightOffset = -50;
			int textTop = 70;

			if (running || finished) {
				coinChoice = 0;
				if ((currentPlayer == 0 || autoPlayLocked) && tossResult == -1) {
					// The player who draws the toss does it once, while tossResult is -1. The low
					// two bits of cursorBlink pick the face. The value is then turned by 2 mod 4
					// before it goes out with flagToss. For example, 1 gives tossSide 0, coinAngle
					// 1024 and a sent tossResult of 3.
					tossResult = cursorBlink & 3;
					tossSide = tossResult & 2;
					coinAngle = (tossResult & 3) * 1024;
					tossResult = tossResult + 2 & 3;
					flagBits |= flagToss;
				}
				// The other side stays on this frame until its tossResult arrives.
				if (tossResult == -1)
					break;
			}

			if (screenHeight <= 160)
				heightOffset = -12;
			else if (screenHeight > 220)
				heightOffset = -130;

			renderFlags = 0;

			if (tossStep == 0)
				drawFrame(graphics, 1, 0);
			else
				drawFrame(graphics, 0, 0);

			// shadow of the coin
			if (coinHeight + heightOffset < 70 * screenHeight / 220) {
				graphics.setColor(8256);
				// The shadow's height follows the coin's tilt, at least 2 pixels.
				int shadow = Util3D.sin(coinAngle) >> 7;
				if (shadow < 0)
					shadow = -shadow;
				shadow += 2;
				graphics.fillArc((clipWidth >> 1) - 24, 170 * screenHeight / 220 - (shadow >> 1), 48, shadow, 0, 360);
			}

			graphics3d.bind(graphics);
			try {
				coinTrans.setIdentity();
				viewTrans.setIdentity();
				if (tossStep == 0)
					coinTrans.rotationX(1024);
				else
					coinTrans.rotationX(coinAngle);
				viewTrans.lookAt(new Vector3D(0, 0, 2496), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
				viewTrans.mul(viewTrans, coinTrans);
				layout.setAffineTrans(viewTrans);
				layout.setPerspective(50, 8192, 512);
				if (tossStep == 0) {
					drawSideArrows(graphics, screenHeight - 26, 1, 1);
					if (fadeStep == 0) {
						if (coinChoice == 0 && (cursorBlink & 3) < 2 || coinChoice == 1) {
							graphics.setClip(centerX - coinSize - 10, coinTop, coinSize, coinSize);
							graphics.drawImage(coinsImage, centerX - coinSize - 10, coinTop, 0);
						}
						if (coinChoice == 1 && (cursorBlink & 3) < 2 || coinChoice == 0) {
							graphics.setClip(centerX + 10, coinTop, coinSize, coinSize);
							graphics.drawImage(coinsImage, centerX + 10 - coinSize, coinTop, 0);
						}
						graphics.setClip(0, 0, clipWidth, screenHeight);
					}
				} else if (coinHeight + heightOffset < 80 * screenHeight / 220) {
					// Angles below a half turn show the heads figure.
					if (coinAngle < 2048)
						graphics3d.renderFigure(headsFigure, 0, coinHeight + heightOffset, layout, effect);
					else
						graphics3d.renderFigure(tailsFigure, 0, coinHeight + heightOffset, layout, effect);
					graphics3d.flush();
				}
			} catch (Exception e) {
			}
			graphics3d.release(graphics);

			if (tossStep == 0 && keyLock == 0) {
				drawMenu(graphics, getBabbleWord(tossTitle), 0, 0, true);
				if ((keyMask & keyLeft) == keyLeft)
					coinChoice = 0;
				if ((keyMask & keyRight) == keyRight)
					coinChoice = 1;
				if ((keyMask & keySelect) == keySelect || keyCode == -6 || pressedOnce == 1) {
					tossStep = 1;
					transitionX = 0;
				}
			}

			// The coin only advances on frames where the low eleven bits of frameTicks are zero,
			// so the flight speed depends on how frameTicks is driven elsewhere.
			if (tossStep == 1 && (frameTicks & 0x7ff) == 0) {
				// Angles are in 4096 steps per turn, as the 0xfff masks show, so 400 is just under
				// a tenth of a turn per step.
				coinAngle += 400;
				coinAngle &= 0xfff;
				coinHeight += Util3D.sin(coinPhase) >> 8;
				// The height follows a sine of the phase, and the phase wraps at 4096.
				coinPhase += 70;
				coinPhase &= 0xfff;
				// The phase moves by 70 per step and this window is 99 values wide, so each pass
				// through it hits at least once. A step wider than the window could skip it and
				// leave the coin spinning.
				if (coinPhase > 1600 && coinPhase < 1700) {
					tossStep = 2;
					// settle on the final face
					coinAngle &= 0xc00;
					// The mask above snaps the angle to a quarter turn (0, 1024, 2048 or 3072).
					// The two edge-on quarters are pushed on by a quarter turn so a face always
					// shows. For example, 2048 becomes 3072, then 2368 after the subtraction,
					// which gives tossSide 2.
					if (coinAngle == 0 || coinAngle == 2048)
						coinAngle += 1024;
					coinAngle -= 704;
					// Only a local game decides the side from the landing angle. In a linked or
					// server game tossSide came from the shared tossResult.
					if (connectMode != 1 && connectMode != 2) {
						tossSide = 0;
						if (coinAngle >= 2048)
							tossSide = 2;
					}
				}
			}

			if (tossStep >= 2) {
				drawCenteredText(graphics, getBabbleWord(frameLabel) + currentFrame, textTop, 0, screenHeight);
				// Player 1 breaks when the chosen side and the landed side differ: choice 1 with
				// side bit 0, or choice 0 with side bit 2.
				if (coinChoice == 1 && (tossSide & 2) == 0 || coinChoice == 0 && (tossSide & 2) == 2) {
					if (humanOpponent == 0) {
						drawCenteredText(graphics, getBabbleWord(characterNameBase + opponentCharacter), textTop + 20, 0, screenHeight);
						cpuBreaks = 1;
					} else {
						drawCenteredText(graphics, displayNames[1], textTop + 20, 0, screenHeight);
						if (running && autoPlayLocked) {
							cpuBreaks = 1;
						} else {
							firstPlayer = 1;
							currentPlayer = 1;
						}
					}
					drawCenteredText(graphics, getBabbleWord(breaksLabel), textTop + 35, 0, screenHeight);
				} else {
					drawCenteredText(graphics, displayNames[0], textTop + 20, 0, screenHeight);
					drawCenteredText(graphics, getBabbleWord(breaksLabel), textTop + 35, 0, screenHeight);
					firstPlayer = 0;
				}
				// The result is shown for about 28 frames while tossStep counts from 2 to 30.
				tossStep++;
				if (tossStep >= 30) {
					// The CPU break flags are set after resetGame so that the reset cannot clear
					// them.
					if (cpuBreaks == 1) {
						resetGame();
						cpuBreaks = 1;
						firstShot = 0;
						cpuShots = 0;
						cpuTurn = 1;
						currentPlayer = 1;
					} else {
						resetGame();
						currentPlayer = firstPlayer;
					}
					playMusic(1);
					transitionX = 0;
					if (!running && !finished)
						goToScreen(2);
					else
						sendScreen(2);
					shotTimer = 0;
				}
			}
			break;
		}

		case 12:
			drawFrame(graphics, 1, 1);
			graphics.setFont(font);
			// scoreBuffer at a list id serves as its item count. 3 hides the last item, gameMode
			// 3, which opens training.
			if (playMode == 2 && connectMode == 0 || playMode == 1)
				scoreBuffer[gameTypeItems] = 3;
			else
				scoreBuffer[gameTypeItems] = 4;
			gameTypeIndex = drawMenu(graphics, getBabbleWord(gameTypeTitle), gameTypeItems, gameTypeIndex, true);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					if (playMode == 2 && connectMode == 0) {
						changeScreen(24, 1);
						break;
					}
					changeScreen(17, 1);
					break;
				}
				gameMode = gameTypeIndex;
				if (gameMode == 3) {
					trainingLevel = 0;
					changeScreen(23, 0);
					break;
				}
				if (playMode == 0) {
					if (hasProfile) {
						changeScreen(10, 0);
						selectedSlot = 0;
						scrollPositions[2] = 0;
						break;
					}
					changeScreen(32, 0);
					break;
				}
				if (playMode == 1) {
					changeScreen(13, 0);
					break;
				}
				if (connectMode == 0) {
					selectedTeams[0] = -1;
					selectedTeams[1] = -1;
					changeScreen(26, 0);
				}
			}
			break;

		case 13:
			drawFrame(graphics, 1, 1);
			difficultyIndex = drawMenu(graphics, getBabbleWord(difficultyMenuTitle), difficultyNames, difficultyIndex, true);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					if (connectMode == 1) {
						changeScreen(44, 1);
						break;
					}
					changeScreen(12, 1);
					break;
				}
				selectedDifficulty = menuResult;
				if (connectMode == 1) {
					changeScreen(21, 0);
					break;
				}
				if (hasProfile && playMode == 1) {
					changeScreen(21, 0);
					scrollPositions[2] = playerCharacter * clipWidth << 8;
					break;
				}
				changeScreen(32, 0);
			}
			break;

		case 14: {
			// end of a frame or match
			int menuIndex = 0;
			int resultKind = 0;
			int clipTop = 0;
			int clipHeight = screenHeight;
			int plateY = 34;
			int textY = plateY + 45;
			int lineStep = 15;

			if (running && autoPlayLocked)
				playMode = 2;

			drawFrame(graphics, 1, 0);
			drawMenu(graphics, getBabbleWord(roundTitle), 0, menuIndex, false);

			// -1 means no winner portrait has been picked for this result yet.
			if (winnerCharacter == -1) {
				winnerCharacter = playerCharacter;
				if (winner == 1)
					winnerCharacter = opponentCharacter;
			}

			if (playMode == 2) {
				if (winner == 0) {
					if (playerCount != 2 && !running && !finished) {
						// portraitFrames holds four values per character: source x, source y,
						// width and height. The clip uses the last two and the draw offsets the
						// first two.
						drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) + transitionX - 30, plateY,
								portraitFrames[(playerCharacters[0] << 2) + 2]);
						graphics.setClip((clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) + transitionX - 30, plateY + 4,
								portraitFrames[(playerCharacters[0] << 2) + 2], portraitFrames[(playerCharacters[0] << 2) + 3]);
						graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) - portraitFrames[playerCharacters[0] << 2] + transitionX - 30,
								plateY + 4 - portraitFrames[(playerCharacters[0] << 2) + 1], 0);
						drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[2] << 2) + 2] >> 1) + transitionX + 30, plateY,
								portraitFrames[(playerCharacters[2] << 2) + 2]);
						graphics.setClip((clipWidth - portraitFrames[(playerCharacters[2] << 2) + 2] >> 1) + transitionX + 30, plateY + 4,
								portraitFrames[(playerCharacters[2] << 2) + 2], portraitFrames[(playerCharacters[2] << 2) + 3]);
						graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[2] << 2) + 2] >> 1) - portraitFrames[playerCharacters[2] << 2] + transitionX + 30,
								plateY + 4 - portraitFrames[(playerCharacters[2] << 2) + 1], 0);
					} else {
						drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) + transitionX, plateY,
								portraitFrames[(playerCharacters[0] << 2) + 2]);
						graphics.setClip((clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) + transitionX, plateY + 4,
								portraitFrames[(playerCharacters[0] << 2) + 2], portraitFrames[(playerCharacters[0] << 2) + 3]);
						graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[0] << 2) + 2] >> 1) - portraitFrames[playerCharacters[0] << 2] + transitionX,
								plateY + 4 - portraitFrames[(playerCharacters[0] << 2) + 1], 0);
					}
				} else if (playerCount >= 4 && !running && !finished) {
					drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) + transitionX - 30, plateY,
							portraitFrames[(playerCharacters[1] << 2) + 2]);
					graphics.setClip((clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) + transitionX - 30, plateY + 4,
							portraitFrames[(playerCharacters[1] << 2) + 2], portraitFrames[(playerCharacters[1] << 2) + 3]);
					graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) - portraitFrames[playerCharacters[1] << 2] + transitionX - 30,
							plateY + 4 - portraitFrames[(playerCharacters[1] << 2) + 1], 0);
					drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[3] << 2) + 2] >> 1) + transitionX + 30, plateY,
							portraitFrames[(playerCharacters[3] << 2) + 2]);
					graphics.setClip((clipWidth - portraitFrames[(playerCharacters[3] << 2) + 2] >> 1) + transitionX + 30, plateY + 4,
							portraitFrames[(playerCharacters[3] << 2) + 2], portraitFrames[(playerCharacters[3] << 2) + 3]);
					graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[3] << 2) + 2] >> 1) - portraitFrames[playerCharacters[3] << 2] + transitionX + 30,
							plateY + 4 - portraitFrames[(playerCharacters[3] << 2) + 1], 0);
				} else {
					drawNamePlate(graphics, (clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) + transitionX, plateY,
							portraitFrames[(playerCharacters[1] << 2) + 2]);
					graphics.setClip((clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) + transitionX, plateY + 4,
							portraitFrames[(playerCharacters[1] << 2) + 2], portraitFrames[(playerCharacters[1] << 2) + 3]);
					graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(playerCharacters[1] << 2) + 2] >> 1) - portraitFrames[playerCharacters[1] << 2] + transitionX,
							plateY + 4 - portraitFrames[(playerCharacters[1] << 2) + 1], 0);
				}
				graphics.setClip(0, 0, clipWidth, screenHeight);
			} else {
				drawNamePlate(graphics, (clipWidth - portraitFrames[(winnerCharacter << 2) + 2] >> 1) + transitionX, plateY, portraitFrames[(winnerCharacter << 2) + 2]);
				graphics.setClip((clipWidth - portraitFrames[(winnerCharacter << 2) + 2] >> 1) + transitionX, plateY + 4, portraitFrames[(winnerCharacter << 2) + 2],
						portraitFrames[(winnerCharacter << 2) + 3]);
				graphics.drawImage(chrsImage, (clipWidth - portraitFrames[(winnerCharacter << 2) + 2] >> 1) - portraitFrames[winnerCharacter << 2] + transitionX,
						plateY + 4 - portraitFrames[(winnerCharacter << 2) + 1], 0);
				graphics.setClip(0, 0, clipWidth, screenHeight);
			}

			if (winner == 0) {
				if (playMode == 2 && !running && !finished) {
					if (playerCount == 2)
						drawCenteredText(graphics, displayNames[0], textY, clipTop, clipHeight);
					else
						drawCenteredText(graphics, displayNames[0] + getBabbleWord(andText) + playerNames[2], textY, clipTop, clipHeight);
				} else {
					drawCenteredText(graphics, displayNames[0], textY, clipTop, clipHeight);
				}
				drawCelebration(graphics);
			} else if (playMode == 2 && !running && !finished) {
				if (playerCount < 4)
					drawCenteredText(graphics, displayNames[1], textY, clipTop, clipHeight);
				else
					drawCenteredText(graphics, displayNames[1] + getBabbleWord(andText) + displayNames[3], textY, clipTop, clipHeight);
			} else if (humanOpponent == 0) {
				drawCenteredText(graphics, getBabbleWord(characterNameBase + winnerCharacter), textY, clipTop, clipHeight);
			} else {
				drawCenteredText(graphics, displayNames[1], textY, clipTop, clipHeight);
			}

			// The match goes on while frames remain and neither player has more than framesToWin
			// >> 1 wins. With 5 frames it ends after frame 5 or at the third win.
			if (currentFrame != framesToWin && framesWon[0] <= framesToWin >> 1 && framesWon[1] <= framesToWin >> 1 || fadeStep != 0) {
				if (fadeStep == 0)
					drawCenteredText(graphics, getBabbleWord(nextFrameText) + currentFrame, textY + lineStep * 3, clipTop, clipHeight);
			} else {
				// the match is over
				resultKind = 1;
				if (winner == 0 && tournamentRound == 4) {
					drawCenteredText(graphics, getBabbleWord(championText), textY + lineStep * 1, clipTop, clipHeight);
					drawCenteredText(graphics, getBabbleWord(championText2), textY + lineStep * 2, clipTop, clipHeight);
					resultKind = 2;
				} else {
					drawCenteredText(graphics, getBabbleWord(winsText), textY + lineStep * 1, clipTop, clipHeight);
				}
				// This screen redraws every frame, so prizeAwarded limits the payout to once. The
				// winner takes twice bets[0]. A tournament win adds 500 per round, so round 4 adds
				// 2500.
				if (prizeAwarded == 0) {
					if (playMode == 2 && connectMode == 0)
						teamMoney[selectedTeams[winner]] += bets[0] + bets[0];
					else
						money[winner] += bets[0] + bets[0];
					if (playMode == 1 && winner == 0)
						money[0] += (tournamentRound + 1) * 500;
					prizeAwarded = 1;
				}
				if (winner == 0) {
					if (bets[0] > 0)
						drawCenteredText(graphics, getBabbleWord(wonAmountText) + bets[0] + "!", textY + lineStep * 3, clipTop, clipHeight);
					if (playMode == 1) {
						drawCenteredText(graphics, getBabbleWord(prizeText) + (tournamentRound + 1) * 500, textY + lineStep * 4, clipTop, clipHeight);
						drawCenteredText(graphics, getBabbleWord(totalText) + (bets[0] + (tournamentRound + 1) * 500), textY + lineStep * 5, clipTop, clipHeight);
					}
				} else if (bets[0] > 0) {
					drawCenteredText(graphics, getBabbleWord(lostAmountText) + bets[0] + "!", textY + lineStep * 3, clipTop, clipHeight);
				}
				if (playMode != 2 || running || finished)
					drawCenteredText(graphics, getBabbleWord(balanceText) + money[0], textY + lineStep * 6, clipTop, clipHeight);
			}

			if (menuResult >= 0 && transitionX == 0) {
				// resultKind stays 0 only when the match is not over, which leads on to the next
				// frame.
				if (currentFrame < framesToWin && resultKind == 0) {
					if (playMode == 2) {
						scrollPositions[2] = playerCharacters[0] * clipWidth << 8;
						if (connectMode == 0) {
							playerCharacter = playerCharacters[0];
							opponentCharacter = playerCharacters[1];
						}
					}
					changeScreen(22, 0);
					break;
				}
				if (playMode >= 0) {
					currentFrame = 1;
					framesWon[0] = 0;
					framesWon[1] = 0;
					// Only a tournament winner moves on. The next opponent skips the player's
					// character and wraps after 5.
					if (winner != 1 && resultKind != 2 && playMode != 0 && playMode != 2) {
						// next tournament opponent
						opponentCharacter++;
						if (opponentCharacter == playerCharacter)
							opponentCharacter++;
						if (opponentCharacter >= 6)
							opponentCharacter = 0;
						tournamentRound++;
						changeScreen(19, 0);
						break;
					}
					if (finished) {
						// A balance of 0 is raised to 10 before saving, so no one leaves with
						// nothing.
						if (money[0] == 0)
							money[0] = 10;
						highScores.saveNames(this, 1);
						highScores.addHighScore(this, playerNames[0], money[0]);
						changeScreen(15, 0);
						break;
					}
					if (running) {
						if (money[0] == 0)
							money[0] = 10;
						Comm.getInstance().sendDifficulty(selectedDifficulty);
						Comm.getInstance().sendScore(money[0]);
						Comm.getInstance().submitScore(money[0]);
						changeScreen(15, 0);
						break;
					}
					if (playMode == 2 && connectMode == 0) {
						for (int team = 0; team < 10; team++) {
							if (teamMoney[team] == 0)
								teamMoney[team] = 10;
						}
						highScores.saveTeams(this, 1);
						changeScreen(15, 0);
						break;
					}
					if (money[0] == 0)
						money[0] = 10;
					highScores.saveNames(this, 1);
					highScores.addHighScore(this, playerNames[0], money[0]);
					changeScreen(15, 0);
				}
			}
			break;
		}

		case 15:
			drawFrame(graphics, 1, 1);
			confirmIndex = drawMenu(graphics, getBabbleWord(gameOverTitle), yesNoItems, confirmIndex, true);
			if (menuResult >= 0 && menuAnimating == 0) {
				switch (confirmIndex) {
				case 0:
					stopMusic(1);
					if (running) {
						leaveOnlineGame();
						break;
					}
					if (finished) {
						finished = false;
						changeScreen(64, 0);
						stopHosting();
						break;
					}
					changeScreen(1, 0);
					break;
				case 1:
					if (!running && !finished) {
						changeScreen(20, 0);
					} else {
						// Playing again starts the coin already in flight.
						coinHeight = screenHeight - 50;
						coinPhase = 2048;
						tossStep = 1;
						startOnlineGame();
						sendScreen(20);
					}
					bets[0] = 0;
					tournamentRound = 0;
					break;
				default:
					break;
				}
			}
			break;

		case 17:
			drawFrame(graphics, 1, 1);
			graphics.setFont(font);
			modeMenuIndex = drawMenu(graphics, getBabbleWord(modeMenuTitle), modeMenuItems, modeMenuIndex, true);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					changeScreen(1, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					changeScreen(12, 0);
					playMode = 0;
					humanOpponent = 0;
					tournamentRound = 0;
					break;
				case 1:
					changeScreen(12, 0);
					playMode = 1;
					tournamentRound = 0;
					break;
				case 2:
					changeScreen(24, 0);
					playMode = 2;
					humanOpponent = 1;
					tournamentRound = 0;
					break;
				default:
					break;
				}
			}
			break;

		case 23: {
			int[] trainingTexts = { trainingText1, trainingText2, trainingText3, trainingText4, trainingText5, trainingText6 };
			drawFrame(graphics, 1, 1);
			graphics.setFont(font);
			drawMenu(graphics, getBabbleWord(trainingTitle) + (trainingLevel + 1), 0, 0, true);
			int text = trainingTexts[trainingLevel];
			for (int line = 0; line < scoreBuffer[text]; line++)
				drawCenteredText(graphics, getBabbleWord(text + line), (96 + line * 15) * screenHeight / 220, 0, screenHeight);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					changeScreen(12, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					resetGame();
					practiceScore = 0;
					firstShot = 0;
					practiceShots = 0;
					goToScreen(2);
					if (trainingLevel != 3 && trainingLevel >= 2)
						frameTicks = 1024;
					else
						frameTicks = 0;
					shotTimer = 0;
					playMusic(1);
					keyLock = 1;
					break;
				default:
					break;
				}
			}
			break;
		}

		case 24:
			drawFrame(graphics, 1, 1);
			graphics.setFont(font);
			if (this.bluetoothErrorTimer > 0) {
				transitionX = 0;
				this.bluetoothErrorTimer--;
				drawPanel(graphics, clipWidth - 10, 70, 0, centerY - 20);
				drawCenteredText(graphics, getBabbleWord(bluetoothErrorText), centerY - 15, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(bluetoothErrorText + 1), centerY, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(bluetoothErrorText2), centerY + 15, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(bluetoothErrorText2 + 1), centerY + 30, 0, screenHeight);
				break;
			}
			connectMenuIndex = drawMenu(graphics, getBabbleWord(connectMenuTitle), connectMenuItems, connectMenuIndex, true);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					changeScreen(17, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					connectMode = 0;
					changeScreen(12, 0);
					break;
				case 1:
					connectMode = 1;
					playerCount = 1;
					Comm.getInstance().resetConnection();
					nicknameStatus = 0;
					goToScreen(61);
					nicknameTimer = 0;
					break;
				case 2:
					try {
						localDevice = LocalDevice.getLocalDevice();
					} catch (BluetoothStateException e) {
						this.bluetoothErrorTimer = 30;
						break;
					}
					connectMode = 2;
					playerCount = 1;
					Comm.getInstance().resetConnection();
					if (highScores.hasRecord("name")) {
						highScores.saveNames(this, 0);
						returnScreen = 18;
						changeScreen(64, 0);
						break;
					}
					changeScreen(32, 0);
					break;
				default:
					break;
				}
			}
			break;

		case 26: {
			// team selection and editing
			int emptySlot = 0;
			teamMode = true;
			playMode = 2;
			connectMode = 0;
			humanOpponent = 1;

			// Empty team slots show the new-name keys; filled ones show the edit keys.
			if (editTeams == 1) {
				if (confirmDelete == 1) {
					drawFrame(graphics, 3, 3);
				} else if (teamNames[teamCursor << 1].compareTo("#") != 0 && teamEditStep != 1) {
					drawFrame(graphics, 9, 1);
				} else {
					if (teamEditStep == 1)
						drawFrame(graphics, 8, 8);
					else
						drawFrame(graphics, 8, 1);
					emptySlot = 1;
				}
			} else if (teamNames[teamCursor << 1].compareTo("#") == 0) {
				drawFrame(graphics, 8, 1);
				emptySlot = 1;
			} else if (teamEditStep == 1) {
				drawFrame(graphics, 8, 8);
			} else {
				drawFrame(graphics, 7, 1);
			}

			if (editTeams == 1) {
				drawMenu(graphics, getBabbleWord(editTeamsTitle), 0, 0, false);
			} else if (selectedTeams[0] == -1) {
				drawMenu(graphics, getBabbleWord(selectTeamTitle), 0, 0, false);
			} else {
				drawMenu(graphics, getBabbleWord(selectTeam2Title), 0, 0, false);
				// The team picked first cannot be picked again, so the cursor steps past it,
				// wrapping over the five teams 0..4.
				if (selectedTeams[0] == teamCursor << 1) {
					teamCursor++;
					if (teamCursor > 4)
						teamCursor = 0;
				}
			}

			highScores.drawTeams(this, graphics, teamCursor);

			if (confirmDelete == 1) {
				graphics.setColor(16711680);
				graphics.fillRect(0, (screenHeight >> 1) - 30, clipWidth, 30);
				drawCenteredText(graphics, getBabbleWord(deleteText) + " " + getBabbleWord(teamText) + " " + (teamCursor + 1) + "?",
						(screenHeight >> 1) - 24, 0, screenHeight);
			}

			if (keyLock == 0) {
				if ((keyMask & keyDown) == keyDown && menuAnimating == 0 && teamEditStep == 0) {
					keyLock = 1;
					teamCursor++;
					if (teamCursor > 4)
						teamCursor = 0;
					if (selectedTeams[0] == teamCursor << 1)
						teamCursor++;
					if (teamCursor > 4)
						teamCursor = 0;
				}
				if ((keyMask & keyUp) == keyUp && menuAnimating == 0 && teamEditStep == 0) {
					keyLock = 1;
					teamCursor--;
					if (teamCursor < 0)
						teamCursor = 4;
					if (selectedTeams[0] == teamCursor << 1)
						teamCursor--;
					if (teamCursor < 0)
						teamCursor = 4;
				}
				if ((keyMask & keySelect) == keySelect || keyCode == -6) {
					keyLock = 1;
					if (editTeams == 1) {
						if (confirmDelete == 1) {
							// A "#" name marks an empty member. Deleting resets both members and
							// the team's money to 100.
							teamNames[teamCursor << 1] = "#";
							teamNames[(teamCursor << 1) + 1] = "#";
							teamMoney[teamCursor << 1] = 100;
							confirmDelete = 0;
							break;
						}
						if (teamNames[teamCursor << 1].compareTo("#") != 0 && teamEditStep == 0) {
							confirmDelete = 1;
							break;
						}
					}
					if (emptySlot != 1 && teamEditStep != 1) {
						if (selectedTeams[0] == -1) {
							selectedTeams[0] = teamCursor << 1;
						} else {
							selectedTeams[1] = teamCursor << 1;
							playerCount = 2;
							playerNames[0] = teamNames[selectedTeams[0]];
							playerNames[1] = teamNames[selectedTeams[1]];
							playerCharacters[0] = teamCharacters[selectedTeams[0]];
							playerCharacters[1] = teamCharacters[selectedTeams[1]];
							// Slots 0 and 1 hold the leading members of the two teams. Second
							// members follow in order, first team then second. If only the second
							// team has one, it lands in slot 2.
							if (teamNames[selectedTeams[0] + 1].compareTo("#") != 0) {
								playerNames[playerCount] = teamNames[selectedTeams[0] + 1];
								playerCharacters[playerCount] = teamCharacters[selectedTeams[0] + 1];
								playerCount++;
							}
							if (teamNames[selectedTeams[1] + 1].compareTo("#") != 0) {
								playerNames[playerCount] = teamNames[selectedTeams[1] + 1];
								playerCharacters[playerCount] = teamCharacters[selectedTeams[1] + 1];
								playerCount++;
							}
							// All four display names are copied, so unused slots keep earlier
							// names.
							for (int player = 0; player < 4; player++)
								displayNames[player] = playerNames[player];
							playerCharacter = playerCharacters[0];
							opponentCharacter = playerCharacters[1];
							scrollPositions[2] = playerCharacter * clipWidth << 8;
							changeScreen(21, 0);
							highScores.saveTeams(this, 1);
						}
					} else {
						changeScreen(32, 0);
						teamEditStep++;
					}
				}
				if ((keyMask & keyBack) == keyBack || keyCode == -7) {
					keyLock = 1;
					if (editTeams == 1) {
						if (teamEditStep == 0 && confirmDelete == 0) {
							changeScreen(33, 1);
							editTeams = 0;
							highScores.saveTeams(this, 1);
						}
					} else if (selectedTeams[0] == -1 && teamEditStep == 0) {
						changeScreen(12, 1);
					}
					teamEditStep = 0;
					selectedTeams[0] = -1;
					selectedTeams[1] = -1;
					confirmDelete = 0;
				}
			}

			if (teamEditStep == 0)
				drawScrollArrows(graphics, screenHeight - 16, teamCursor > 0 ? 1 : 0, teamCursor < 4 ? 1 : 0);
			break;
		}

		case 27:
			drawFrame(graphics, 0, 0);
			confirmIndex = drawMenu(graphics, getBabbleWord(soundMenuTitle), yesNoItems, confirmIndex, true);
			if (menuResult >= 0 && menuAnimating == 0) {
				switch (confirmIndex) {
				case 0:
					soundOff = 0;
					break;
				case 1:
					soundOff = 1;
					stopMusic(1);
					break;
				default:
					break;
				}
				if (transitionX == 0)
					changeScreen(1, 0);
			}
			break;

		case 32: {
			// name entry on a letter grid
			drawFrame(graphics, 1, 1);
			drawMenu(graphics, getBabbleWord(nameEntryTitle), 0, 0, true);
			if (transitionX != 0)
				break;
			graphics.setFont(font);
			int lineHeight = graphics.getFont().getHeight() + 4;
			graphics.getFont();
			int cursor = cursorPos;
			int gridTop = 124;
			int inputY = 106;
			int titleY = 90;
			int cellWidth = 18;
			int cellHeight = 18;
			int gridLeft = clipWidth - cellWidth * 8 >> 1;

			if (playMode == 2 && connectMode != 2 && connectMode != 1)
				drawCenteredText(graphics, getBabbleWord(enterNameText) + teamEditStep + " (" + getBabbleWord(teamText) + (teamCursor + 1) + ")", titleY, 0, screenHeight);
			else
				drawCenteredText(graphics, getBabbleWord(enterNameText) + (nameSlot + 1), titleY, 0, screenHeight);

			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 8; column++) {
					graphics.setClip(gridLeft + column * cellWidth, gridTop + row * cellHeight + 1, 16, 16);
					// The grid is 8 by 4, but only cells 0..27 are used: 26 is space and 27
					// deletes.
					if (charCursor == column + (row << 3) && (cursorBlink & 3) < 2)
						graphics.drawImage(backballImage, gridLeft + column * cellWidth, gridTop + row * cellHeight + 1, 0);
					else
						graphics.drawImage(backballImage, gridLeft + column * cellWidth - 16, gridTop + row * cellHeight + 1, 0);
					graphics.setClip(0, 0, clipWidth, screenHeight);
					drawText(graphics, charLabels[column + (row << 3)], gridLeft + 4 + column * cellWidth, gridTop + row * cellHeight + 1, 0, screenHeight);
				}
			}

			drawText(graphics, String.valueOf(textBuffer), gridLeft + 24, inputY, 0, screenHeight);

			if (keyLock == 0 && keyCode != -6 && keyCode != -7) {
				if (pressedOnce == 1) {
					keyLock = 1;
					// Names hold up to 6 characters, although textBuffer is longer.
					if (charCursor == 26) {
						// space
						if (cursor < 6) {
							textBuffer[cursor] = ' ';
							cursor++;
						}
					} else if (charCursor == 27) {
						// delete
						if (cursor > 0)
							cursor--;
						// Delete steps back first, so at position 0 it blanks the first character.
						textBuffer[cursor] = ' ';
					} else {
						char[] letter = charLabels[charCursor].toCharArray();
						if (cursor < 6)
							textBuffer[cursor] = letter[0];
						if (cursor < 6)
							cursor++;
					}
				}
				// Raw mask bits here are 1 left, 2 right, 4 up and 8 down.
				if ((keyMask & 2) == 2) {
					if (charCursor < 27)
						charCursor++;
					keyLock = 1;
				}
				if ((keyMask & 1) == 1) {
					if (charCursor > 0)
						charCursor--;
					keyLock = 1;
				}
				// Down moves a row and is clamped to the delete cell.
				if ((keyMask & 8) == 8) {
					if (charCursor < 32)
						charCursor += 8;
					if (charCursor > 27)
						charCursor = 27;
					keyLock = 1;
				}
				if ((keyMask & 4) == 4) {
					if (charCursor >= 8)
						charCursor -= 8;
					keyLock = 1;
				}
			}

			if ((cursorBlink & 3) < 2) {
				graphics.getFont();
				drawText(graphics, "_", gridLeft + 24 + measureText(String.valueOf(textBuffer).substring(0, cursor)), inputY, 0, screenHeight);
			}

			cursorPos = cursor;

			if (((keyMask & keySelect) == keySelect || keyCode == -6) && keyLock == 0) {
				String name = String.valueOf(textBuffer).substring(0, cursor);
				// An empty name is not accepted.
				if (name.compareTo("") == 0)
					break;
				if (teamMode) {
					teamNames[(teamCursor << 1) + (teamEditStep - 1)] = name;
				} else {
					playerNames[nameSlot] = name;
					displayNames[nameSlot] = name;
				}
				// The buffer is refilled with spaces so the next entry starts blank.
				textBuffer = "          ".toCharArray();
				charCursor = 0;
				cursorPos = 0;
				if (playMode == 2) {
					if (connectMode == 1) {
						playerName = playerNames[0];
						changeScreen(18, 0);
					} else {
						changeScreen(18, 0);
					}
					keyLock = 1;
				} else {
					changeScreen(18, 0);
				}
				highScores.loadHighScores(this, 1);
			}

			if ((keyMask & keyBack) != keyBack && keyCode != -7 || keyLock != 0)
				break;
			if (playMode == 2) {
				if (connectMode != 1 && connectMode != 2) {
					changeScreen(26, 1);
					teamEditStep--;
					break;
				}
				changeScreen(24, 1);
				break;
			}
			if (playMode == 0) {
				changeScreen(12, 1);
				break;
			}
			changeScreen(13, 1);
			break;
		}

		case 33:
			drawFrame(graphics, 1, 1);
			optionsMenuIndex = drawMenu(graphics, getBabbleWord(optionsMenuTitle), optionsMenuItems, optionsMenuIndex, true);
			if (menuResult >= 0 && transitionX == 0) {
				if (menuResult == 16) {
					changeScreen(1, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					soundOff = 1 - soundOff;
					if (soundOff == 0)
						playMusic(1);
					else if (inGame == 0)
						stopMusic(1);
					highScores.loadHighScores(this, 1);
					break;
				case 1:
					editTeams = 1;
					nameSlot = 0;
					changeScreen(26, 0);
					break;
				case 2:
					editTeams = 1;
					changeScreen(35, 0);
					break;
				case 3:
					editTeams = 1;
					changeScreen(39, 0);
					break;
				default:
					break;
				}
			}
			break;

		case 34:
			drawFrame(graphics, 1, 1);
			if (!running && !finished) {
				confirmIndex = drawMenu(graphics, getBabbleWord(quitMenuTitle), yesNoItems, confirmIndex, true);
			} else {
				confirmIndex = drawMenu(graphics, getBabbleWord(forfeitTitle), yesNoItems, confirmIndex, false);
				if (frameCounter > 0)
					drawCenteredText(graphics, getBabbleWord(forfeitTitle + 1) + frameCounter + "!", 30, 0, screenHeight);
			}
			if (menuResult >= 0 && menuAnimating == 0) {
				if (menuResult == 16) {
					if (inGame == 1) {
						changeScreen(4, 0);
						break;
					}
					changeScreen(1, 0);
					break;
				}
				switch (confirmIndex) {
				case 0:
					if (inGame == 1) {
						changeScreen(4, 0);
						break;
					}
					changeScreen(1, 0);
					break;
				case 1:
					if (inGame == 1) {
						if (!running && !finished) {
							if (money[0] == 0)
								money[0] = 10;
							highScores.saveNames(this, 1);
							changeScreen(1, 0);
						} else {
							// Forfeiting a running or linked game ends the match: player 1 wins
							// and the frame count is set to the last frame.
							screenId = 14;
							gameStats[0] = 0;
							if (money[0] == 0)
								money[0] = 10;
							highScores.saveGameState(this, 2);
							flagBits |= flagResult;
							currentFrame = framesToWin;
							winner = 1;
						}
						stopMusic(1);
						inGame = 0;
						break;
					}
					titleImage = null;
					barImage = null;
					try {
						logoBackImage = Image.createImage("/mfback.png");
						logoImage = Image.createImage("/dranevel.png");
					} catch (Exception e) {
					}
					playMusic(1);
					screenId = 38;
					break;
				default:
					break;
				}
			}
			break;

		case 35:
			drawFrame(graphics, 1, 1);
			confirmIndex = drawMenu(graphics, getBabbleWord(clearRankingTitle), yesNoItems, confirmIndex, true);
			if (menuResult >= 0 && menuAnimating == 0) {
				if (menuResult == 16) {
					changeScreen(33, 0);
					break;
				}
				switch (confirmIndex) {
				case 0:
					changeScreen(33, 0);
					break;
				case 1:
					// restore the default ranking
					for (int entry = 0; entry < highScores.rankNames.length; entry++) {
						// The default arrays must be at least as long as rankNames.
						highScores.rankNames[entry] = highScores.defaultNames[entry];
						highScores.rankScores[entry] = highScores.defaultScores[entry];
						highScores.rankCharacters[entry] = highScores.defaultCharacters[entry];
					}
					highScores.loadHighScores(this, 1);
					highScores.clearSaves(this);
					changeScreen(33, 0);
					break;
				default:
					break;
				}
			}
			break;

		case 37:
		case 38: {
			// company logo, before the splash and on exit
			int logoTop = (screenHeight >> 1) - (logoImage.getHeight() >> 1);
			int leftWidth = 37;
			int logoHeight = 33;
			int barTop = logoTop + 35;
			int revealHeight = screenHeight;
			// Screens 128 or fewer pixels wide use the smaller logo split.
			if (clipWidth <= 128) {
				leftWidth = 24;
				logoHeight = 22;
				barTop = logoTop + 21;
			}

			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(0);
			graphics.fillRect(0, 0, clipWidth, screenHeight);
			graphics.drawImage(logoBackImage, clipWidth - logoBackImage.getWidth() >> 1, screenHeight - logoBackImage.getHeight() >> 1, 0);

			if (screenId == 38) {
				drawCenteredText(graphics, "\u00a92005 Example Games, Ltd.", 10, 0, screenHeight);
				drawCenteredText(graphics, "games.example/Pool", screenHeight - 14, 0, screenHeight);
			}

			graphics.setClip((clipWidth - logoImage.getWidth() >> 1) + logoSlide + leftWidth, logoTop, clipWidth, logoHeight);
			graphics.drawImage(logoImage, clipWidth - logoImage.getWidth() >> 1, logoTop, 0);

			if (logoSlide > 0) {
				graphics.setColor(0);
				graphics.fillRect((clipWidth - logoImage.getWidth() >> 1) + logoImage.getWidth() - 9, logoTop, 9, 8);
			}

			graphics.setClip((clipWidth - logoImage.getWidth() >> 1) + logoSlide, logoTop, leftWidth, logoHeight);
			graphics.drawImage(logoImage, (clipWidth - logoImage.getWidth() >> 1) + logoSlide, logoTop, 0);

			if (logoSlide > 0) {
				// The right part slides in 6 pixels per frame. The reveal bars then move out 4
				// pixels per frame.
				logoSlide -= 6;
				if (logoSlide < 0)
					logoSlide = 0;
			} else {
				// reveal bars moving outwards
				graphics.setClip(revealX, logoTop, ((clipWidth >> 1) - revealX) * 2, revealHeight);
				graphics.drawImage(logoImage, clipWidth - logoImage.getWidth() >> 1, logoTop, 0);
				graphics.setColor(16777215);
				graphics.fillRect(revealX, barTop, 1, 8);
				graphics.fillRect(clipWidth - revealX - 1, barTop, 1, 8);
				revealX -= 4;
				// Screen 38 exits after the bars pass -430 or on a new key. Screen 37 moves on
				// after -180 or on a new key, to 36 when replayIntro is set, otherwise to the
				// loading screen.
				if (revealX >= -180 && (keyCode == 0 || keyLock != 0) || screenId != 37) {
					if ((revealX < -430 || keyCode != 0 && keyLock == 0) && screenId == 38)
						Pool.active = false;
				} else if (replayIntro) {
					screenId = 36;
				} else {
					screenId = 0;
					logoBackImage = null;
					logoImage = null;
					System.gc();
					try {
						titleImage = Image.createImage("/title.png");
						chrsetImage = Image.createImage("/chrset.png");
					} catch (Exception e) {
					}
				}
			}

			// keyLock clears only once no key is down, so a key held from before cannot skip the
			// logo.
			if (keyCode == 0)
				keyLock = 0;
			graphics.setClip(0, 0, clipWidth, screenHeight);
			break;
		}

		case 39: {
			drawFrame(graphics, 0, 1);
			drawMenu(graphics, getBabbleWord(aboutTitle), 0, 0, true);
			if (transitionX != 0)
				break;
			textAreaWidth = clipWidth - (clipWidth >> 3);
			textAreaTop = 88;
			textAreaHeight = screenHeight - (screenHeight >> 3) - textAreaTop;
			textY = textAreaTop + 2;
			textTop = textY;
			graphics.setFont(font);
			int height = 12;
			for (int line = 0; line < aboutEnd - aboutStart; line++) {
				if (textY - scrollX > textTop - height && textY - scrollX < textTop + textAreaHeight - 2) {
					if (line == 0)
						drawCenteredText(graphics, "V" + version, textY - scrollX, textTop, textAreaHeight - 2);
					else
						drawCenteredText(graphics, getBabbleWord(aboutStart + line), textY - scrollX, textTop, textAreaHeight - 2);
				}
				textY += height;
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			if ((keyMask & keyDown) == keyDown && textY - scrollX > textAreaTop + textAreaHeight)
				scrollX += 2;
			if ((keyMask & keyUp) == keyUp && scrollX > 0)
				scrollX -= 2;
			if (((keyMask & keyBack) == keyBack || keyCode == -7) && menuAnimating == 0)
				changeScreen(33, 1);
			drawScrollArrows(graphics, screenHeight - 16, scrollX > 0 ? 1 : 0, textY - scrollX > textAreaTop + textAreaHeight ? 1 : 0);
			break;
		}

		case 40:
			drawFrame(graphics, 1, 0);
			drawPanel(graphics, 100, 40, 0, 0);
			drawCenteredText(graphics, getBabbleWord(connectingText), centerY - 10, 0, screenHeight);
			Comm.getInstance().listening = false;
			if (returnScreen == 18) {
				highScores.restoreNames(this, 1);
			} else {
				highScores.restoreNames(this, 0);
				scrollPositions[2] = playerCharacter * clipWidth << 8;
			}
			if (menuState2 == 0)
				break;
			// menuState2 0 means no answer yet. Any answer other than 1 counts as a lost
			// connection.
			if (PoolCanvas.serverResponse != 1) {
				goToScreen(53);
				break;
			}
			onlineSession = true;
			// The session start is taken only once and kept across reconnects.
			if (sessionStart == -1L)
				sessionStart = System.currentTimeMillis();
			savedOpponent = highScores.getOpponentName(this);
			goToScreen(62);
			System.out.println("Nickname set to " + playerNames[0]);
			break;

		case 44:
			drawFrame(graphics, 1, 1);
			onlineMenuIndex = drawMenu(graphics, getBabbleWord(onlineGameTitle), gameTypeNames, onlineMenuIndex, true);
			if (menuResult >= 0 && fadeStep == 0 && keyLock == 0) {
				keyLock = 1;
				// After 16 the switch sees no matching case.
				if (menuResult == 16)
					changeScreen(58, 1);
				switch (menuResult) {
				case 0:
					gameTypeName = "US_EIGHT_BALL";
					gameMode = 0;
					changeScreen(13, 0);
					keyLock = 1;
					break;
				case 1:
					gameTypeName = "UK_EIGHT_BALL";
					gameMode = 1;
					changeScreen(13, 0);
					break;
				case 2:
					gameTypeName = "NINE_BALL";
					gameMode = 2;
					changeScreen(13, 0);
					break;
				default:
					break;
				}
			}
			break;

		case 45: {
			// online lobby: list of players
			drawFrame(graphics, 4, 1);
			drawMenu(graphics, getBabbleWord(gameTypeNames + gameMode), 0, 0, false);
			drawCenteredText(graphics, getBabbleWord(lobbyTitle), 30, 0, screenHeight);
			int rowY = 50;
			// This is how many 16-pixel rows fit below the title; a 208-high screen gives 9.
			int visibleRows = (screenHeight - 30 - rowY) / 16 + 1;
			int shown = 0;
			String name = "";
			int direction = 0;
			if (playerList != null) {
				int size = playerList.size();
				// The start row is clamped so the list never starts past its end.
				if (this.scrollIndex >= size)
					this.scrollIndex = size - 1;
				int entry = this.scrollIndex;
				while (entry < size) {
					if (playerList == null) {
						entry++;
						continue;
					}
					name = playerList.elementAt(entry).toString();
					// the own name is not listed
					if (name.compareTo(playerNames[0]) == 0) {
						entry++;
						continue;
					}
					// A leading '/' is hidden only in the shown name.
					if (name.charAt(0) == '/')
						name = name.substring(1);
					graphics.setColor(65280);
					graphics.drawRect(10 + transitionX, rowY + 1, clipWidth - 20, 14);
					if (entry == selectedIndex) {
						graphics.setColor(49152);
						graphics.fillRect(10 + transitionX, rowY + 1, clipWidth - 20, 14);
						graphics.setColor(4259648);
						graphics.drawRect(10 + transitionX, rowY + 1, clipWidth - 20, 14);
					}
					// Names longer than 8 characters are cut and marked with a dot.
					if (name.length() > 8)
						drawCenteredText(graphics, name.substring(0, 8) + ".", rowY, 0, screenHeight);
					else
						drawCenteredText(graphics, name, rowY, 0, screenHeight);
					shown++;
					rowY += 16;
					if (shown == visibleRows)
						break;
					entry++;
				}
				if (size > 2)
					drawScrollArrows(graphics, screenHeight - 16, 1, 1);
				pollMessages();
				if ((keyMask & keyDown) == keyDown && keyLock == 0) {
					keyLock = 1;
					scrollDown(entry, size);
					direction = 1;
				}
				if ((keyMask & keyUp) == keyUp && keyLock == 0) {
					keyLock = 1;
					scrollUp(entry, size, visibleRows);
					direction = 2;
				}
				if (selectedIndex >= size)
					selectedIndex = size - 1;
				if (playerList != null)
					name = playerList.elementAt(selectedIndex).toString();
				// never leave the cursor on the own name
				if (name.compareTo(playerNames[0]) == 0) {
					if (direction == 1)
						scrollDown(entry, size);
					else if (direction == 2)
						scrollUp(entry, size, visibleRows);
					else
						scrollDown(entry, size);
				}
			}
			if (keyCode != -7 && (keyMask & keyBack) != keyBack || keyLock != 0) {
				if (keyCode != -6 && (keyMask & keySelect) != keySelect || keyLock != 0 || playerList == null)
					break;
				opponentChoice = -1;
				if (playerList.elementAt(selectedIndex).toString().compareTo(playerNames[0]) == 0)
					break;
				// peerAddress keeps any leading '/' for sending. Only the display name drops it
				// and is cut to 8 characters.
				peerAddress = playerList.elementAt(selectedIndex).toString();
				PoolCanvas.peerDisplayName = playerList.elementAt(selectedIndex).toString();
				if (peerAddress.charAt(0) == '/')
					PoolCanvas.peerDisplayName = peerAddress.substring(1);
				if (PoolCanvas.peerDisplayName.length() > 8)
					PoolCanvas.peerDisplayName = PoolCanvas.peerDisplayName.substring(0, 8) + ".";
				savedOpponent = highScores.getOpponentName(this);
				changeScreen(50, 0);
				break;
			}
			changeScreen(59, 1);
			opponentChoice = -1;
			keyLock = 1;
			break;
		}

		case 47: {
			// chat
			pollMessages();
			drawFrame(graphics, 5, 1);
			graphics.setColor(0);
			for (int row = 6; row < screenHeight - 16; row += 2)
				graphics.fillRect(0, row, clipWidth, 1);
			drawMenu(graphics, getBabbleWord(chatTitle), 0, 0, false);
			transitionX = 0;
			chatScroll = 0;
			canvasGraphics = graphics;
			Font chatFont = graphics.getFont();
			int inputTop = screenHeight - 30 - chatFont.getHeight() * 3;
			graphics.setColor(16777215);
			graphics.drawRect(0, inputTop, clipWidth, 1);
			graphics.setClip(0, 0, clipWidth, inputTop);
			int textHeight = 0;
			for (int line = 0; line < chatLineCount; line++)
				textHeight += drawColoredLines(graphics, chatLines[line], 10, 30 + textHeight, 16777215, 2);
			// drop the oldest line when the area is full
			if (textHeight / chatFont.getHeight() > 6) {
				// Once the text is more than six font lines high, the first six entries move up
				// one place and the count drops by one.
				for (int line = 0; line < 5; line++)
					chatLines[line] = chatLines[line + 1];
				chatLineCount--;
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			inputText = editText(graphics, inputText, "", 50, inputTop);
			if ((keyCode == -6 || (keyMask & keySelect) == keySelect) && inputText != "") {
				chatSent = 1;
				addChatLine(playerNames[0]);
				// Quick messages go out as a short code and their index, with CXZ in a game and
				// CXQ in the lobby, instead of the text.
				if (quickMessageIndex >= 0) {
					if (inGameChat == 1)
						Comm.getInstance().sendPair(peerAddress, "CXZ" + quickMessageIndex);
					else
						Comm.getInstance().sendPair(peerAddress, "CXQ" + quickMessageIndex);
				} else {
					Comm.getInstance().sendPair(peerAddress, inputText);
				}
				inputText = "";
			}
			if (keyCode == -7 || (keyMask & keyBack) == keyBack) {
				chatSent = 1;
				keyLock = 1;
				if (inGameChat == 1) {
					goToScreen(2);
					inGameChat = 0;
				} else {
					goToScreen(50);
				}
			}
			if (keyLock == 0) {
				// cycle through the quick messages
				if (keyCode == -1) {
					// The typed text is saved once, on the first step of a cycle, and is restored
					// when the timer runs out.
					if (quickMessageTimer == 0)
						savedText = inputText;
					quickMessageIndex--;
					// The index wraps over the 8 quick messages in both directions; from -1, up
					// gives 7.
					quickMessageIndex &= 7;
					if (inGameChat == 1)
						inputText = getBabbleWord(quickMessagesGame + quickMessageIndex);
					else
						inputText = getBabbleWord(quickMessagesLobby + quickMessageIndex);
					quickMessageTimer = 50;
					keyLock = 1;
				}
				if (keyCode == -2) {
					if (quickMessageTimer == 0)
						savedText = inputText;
					quickMessageIndex++;
					quickMessageIndex &= 7;
					if (inGameChat == 1)
						inputText = getBabbleWord(quickMessagesGame + quickMessageIndex);
					else
						inputText = getBabbleWord(quickMessagesLobby + quickMessageIndex);
					quickMessageTimer = 50;
					keyLock = 1;
				}
			}
			// 50 frames after the last step, the typed text and index -1 return.
			if (quickMessageTimer > 0) {
				quickMessageTimer--;
				if (quickMessageTimer == 0) {
					inputText = savedText;
					quickMessageIndex = -1;
				}
			}
			break;
		}

		case 48:
			drawFrame(graphics, 1, 1);
			chatMenuIndex = drawMenu(graphics, getBabbleWord(chatTitle), chatMenuItems, chatMenuIndex, false);
			if (menuResult >= 0 && transitionX == 0 && keyLock == 0) {
				keyLock = 1;
				if (menuResult == 16) {
					goToScreen(45);
					break;
				}
				switch (menuResult) {
				case 0:
					goToScreen(47);
					break;
				case 1:
					changeScreen(49, 0);
					if (peerTable != null)
						System.out.println("" + peerTable);
					break;
				default:
					break;
				}
			}
			break;

		case 50:
			drawFrame(graphics, 1, 1);
			pollMessages();
			if (savedOpponent.compareTo(peerAddress) == 0)
				chatMenuIndex = drawMenu(graphics, getBabbleWord(challengeTitle), challengeItemsKnown, chatMenuIndex, true);
			else
				chatMenuIndex = drawMenu(graphics, getBabbleWord(challengeTitle), challengeItems, chatMenuIndex, true);
			if (menuResult >= 0 && transitionX == 0 && keyLock == 0) {
				keyLock = 1;
				if (menuResult == 16) {
					changeScreen(45, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					goToScreen(51);
					challengeType = 1;
					// Requests are C1 for chat, C2|id| for a game and C3 for stats. Replies are CY
					// or CN.
					Comm.getInstance().sendPair(peerAddress, "C1");
					break;
				case 1:
					// A game id of 0 means there is no game to offer, so the menu returns to the
					// lobby.
					challengeGameId = getSavedGameId();
					if (challengeGameId == 0) {
						changeScreen(45, 1);
						break;
					}
					goToScreen(51);
					challengeType = 2;
					Comm.getInstance().sendPair(peerAddress, "C2|" + challengeGameId + "|");
					break;
				case 2:
					goToScreen(51);
					challengeType = 3;
					Comm.getInstance().sendPair(peerAddress, "C3");
					break;
				default:
					break;
				}
			}
			break;

		case 51: {
			// waiting for the answer to a request
			drawFrame(graphics, 0, 7);
			drawMenu(graphics, getBabbleWord(waitingText), 0, 0, false);
			// A stats request arriving while this side waits takes over and shows the request
			// screen.
			if (incomingRequest.compareTo("C3") == 0)
				screenId = 52;
			if (fadeStep == 0) {
				if (incomingRequest.compareTo("CN") == 0) {
					if (challengeType == 1)
						drawMessage(graphics, chatDeclinedText, 65, PoolCanvas.peerDisplayName);
					else if (challengeType == 2 || challengeType == 3)
						drawMessage(graphics, gameDeclinedText, 65, "");
					// A refusal shows for 40 frames before the lobby returns.
					waitTicks++;
					if (waitTicks >= 40)
						goToScreen(45);
				} else if (incomingRequest.compareTo("CY") == 0) {
					incomingRequest = "";
					keyLock = 1;
					if (challengeType == 3) {
						showPlayerStats();
					} else if (challengeType == 2) {
						// The challenger takes localTurn 1 and the receiver localTurn 0, so each
						// side holds the opposite turn.
						localTurn = 1;
						remoteTurn = 0;
						playerNames[1] = peerAddress;
						displayNames[1] = PoolCanvas.peerDisplayName;
						Comm.getInstance().sendInt(challengeGameId);
						// 47 is '/'. An address containing it also becomes the Comm opponent, and
						// the game is marked autoPlayLocked.
						if (peerAddress.indexOf(47) != -1) {
							Comm.getInstance().setOpponent(peerAddress);
							autoPlayLocked = true;
						}
						beginOnlineMatch();
						tossStep = 1;
					} else if (challengeType == 1) {
						goToScreen(47);
						inGameChat = 0;
					}
					challengeType = 0;
				} else if (challengeType > 0) {
					drawPanel(graphics, 120, 40, 0, 0);
					drawCenteredText(graphics, getBabbleWord(waitingText), centerY - 20, 0, screenHeight);
					drawCenteredText(graphics, "" + PoolCanvas.peerDisplayName, centerY, 0, screenHeight);
				}
			}
			if ((keyMask & keyBack) != keyBack && keyCode != -7)
				break;
			goToScreen(45);
			break;
		}

		case 52: {
			// a request from another player
			drawFrame(graphics, 3, 3);
			drawMenu(graphics, getBabbleWord(requestTitle), 0, 0, false);
			// incomingRequest must hold at least two characters here, since the C2 test takes its
			// first two.
			if (incomingRequest.compareTo("C1") == 0)
				drawMessage(graphics, chatRequestText, 65, requester);
			else if (incomingRequest.substring(0, 2).compareTo("C2") == 0)
				drawMessage(graphics, gameRequestText, 65, requester);
			else if (incomingRequest.compareTo("C3") == 0)
				drawMessage(graphics, statsRequestText, 65, requester);
			if (fadeStep == 0) {
				if ((keyMask & keySelect) != keySelect && keyCode != -6) {
					if ((keyMask & keyBack) != keyBack && keyCode != -7)
						break;
					goToScreen(45);
					Comm.getInstance().sendPair(requester, "CN");
					break;
				}
				Comm.getInstance().sendPair(requester, "CY");
				keyLock = 1;
				if (incomingRequest.compareTo("C3") == 0) {
					showPlayerStats();
				} else if (incomingRequest.substring(0, 2).compareTo("C2") == 0) {
					localTurn = 0;
					remoteTurn = 1;
					// A game request reads "C2|id|", so "C2|17|" gives 17. Both sides send the id
					// with sendInt, the requester in the waiting screen and the receiver here.
					int first = incomingRequest.indexOf("|");
					int second = incomingRequest.indexOf("|", first + 1);
					int gameId = Integer.parseInt(incomingRequest.substring(first + 1, second));
					Comm.getInstance().sendInt(gameId);
					tossStep = 1;
					beginOnlineMatch();
					playerNames[1] = requester;
					displayNames[1] = requester;
					incomingRequest = "";
				} else {
					goToScreen(47);
					incomingRequest = "";
					inGameChat = 0;
				}
				peerAddress = requester;
			}
			break;
		}

		case 53:
			// In a Bluetooth game, select goes back to the host-or-join screen. Otherwise select
			// reconnects and back opens the main menu.
			if (finished) {
				drawFrame(graphics, 1, 0);
				drawMenu(graphics, getBabbleWord(disconnectedTitle), 0, 0, false);
				drawMessage(graphics, connectionLostText, 65, "");
			} else {
				drawFrame(graphics, 3, 3);
				drawMenu(graphics, getBabbleWord(disconnectedTitle), 0, 0, false);
				drawMessage(graphics, serverLostText, 65, "");
			}
			if (keyLock == 0) {
				if (keyCode != -6 && (keyMask & keySelect) != keySelect) {
					if (!finished && (keyCode == -7 || (keyMask & keyBack) == keyBack))
						screenId = 1;
					break;
				}
				keyLock = 1;
				if (finished) {
					finished = false;
					hostStep = 0;
					joinStep = 0;
					goToScreen(64);
					break;
				}
				connectToServer();
				Comm.mode = 0;
			}
			break;

		case 54:
			drawFrame(graphics, 0, 0);
			// opponentChoice stays -1 until the other side's character is known, and flagOpponent
			// is raised every frame meanwhile.
			if (opponentChoice == -1) {
				flagBits |= flagOpponent;
				if (finished) {
					drawPanel(graphics, 100, 40, 0, 0);
					drawCenteredText(graphics, getBabbleWord(waitingOpponentText), centerY - 10, 0, screenHeight);
					break;
				}
				drawPanel(graphics, 100, 80, 0, 0);
				drawCenteredText(graphics, getBabbleWord(opponentFoundText), centerY - 20, 0, screenHeight);
				drawCenteredText(graphics, displayNames[1], centerY, 0, screenHeight);
				break;
			}
			flagBits |= flagOpponent;
			PoolCanvas.opponentCharacter = opponentChoice;
			playerCharacters[0] = playerCharacter;
			playerCharacters[1] = PoolCanvas.opponentCharacter;
			if (finished) {
				flagBits |= flagConnect;
				tossResult = -1;
				settingsConfirmed = 0;
				remoteReady = 0;
				goToScreen(67);
				break;
			}
			startOnlineGame();
			goToScreen(20);
			break;

		case 55: {
			drawFrame(graphics, 0, 0);
			syncState();
			flagBits |= flagWaiting;
			drawPanel(graphics, 100, 80, 0, 0);
			drawCenteredText(graphics, getBabbleWord(opponentFoundText), centerY - 20, 0, screenHeight);
			drawCenteredText(graphics, displayNames[1], centerY, 0, screenHeight);
			// both sides reached the same screen
			if (PoolCanvas.pendingTarget == pendingChoice) {
				PoolCanvas.pendingTarget = -1;
				screenId = pendingChoice;
				frameTicks = 0;
				if (screenId == 2) {
					transitionX = 0;
					frameTicks = 0;
				}
			}
			break;
		}

		case 56:
			drawPanel(graphics, 120, 140, 0, 0);
			drawCenteredText(graphics, displayNames[1], centerY - 40, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(opponentLeftText), centerY - 20, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(opponentLeftText + 1), centerY, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(opponentLeftText + 2), centerY + 20, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(opponentLeftText + 3), centerY + 40, 0, screenHeight);
			// After 30 frames the online game is left.
			disconnectTimer++;
			if (disconnectTimer == 30)
				leaveOnlineGame();
			break;

		case 57: {
			// resume a saved online game
			if (resumeStep == 0)
				drawFrame(graphics, 3, 3);
			else
				drawFrame(graphics, 0, 7);
			drawMenu(graphics, getBabbleWord(connectMenuItems + 1), 0, 0, false);
			if (resumeStep == 0) {
				drawPanel(graphics, 140, 60, 0, centerY - 20);
				drawCenteredText(graphics, getBabbleWord(resumePromptText) + savedOpponent, centerY - 20, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(resumePromptText + 1), centerY, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(resumePromptText + 2), centerY + 20, 0, screenHeight);
				// Left or -6 sends the resume request. Right or -7 gives up and returns to the
				// game type menu.
				if ((keyMask & keyLeft) == keyLeft || keyCode == -6)
					requestResume();
			} else if (resumeStep == 1) {
				drawPanel(graphics, 140, 40, 0, centerY - 20);
				drawCenteredText(graphics, getBabbleWord(waitingText), centerY - 20, 0, screenHeight);
				drawCenteredText(graphics, savedOpponent, centerY, 0, screenHeight);
				// When a player list is present and the request fails, the not-found message
				// follows.
				if (playerList != null && !requestResume())
					resumeStep = 2;
			} else {
				drawPanel(graphics, 140, 60, 0, centerY - 20);
				drawCenteredText(graphics, savedOpponent, centerY - 20, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(notFoundText), centerY, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(notFoundText + 1), centerY + 20, 0, screenHeight);
				// The not-found message stays until resumeStep reaches 40, then the lobby opens.
				resumeStep++;
				if (resumeStep >= 40) {
					resumeStep = 0;
					screenId = 45;
				}
			}
			if ((keyMask & keyRight) != keyRight && keyCode != -7)
				break;
			screenId = 44;
			Comm.getInstance().sendRequest();
			localTurn = -1;
			opponentChoice = -1;
			keyLock = 1;
			break;
		}

		case 58: {
			// leave the online game
			drawFrame(graphics, 3, 3);
			drawMenu(graphics, getBabbleWord(connectMenuItems + 1), 0, 0, false);
			drawMessage(graphics, quitOnlineText, 65, "");
			if (keyLock == 0) {
				if (keyCode != -6 && (keyMask & keySelect) != keySelect) {
					if (keyCode != -7 && (keyMask & keyBack) != keyBack)
						break;
					if (returnScreen == 18)
						screenId = 18;
					else
						screenId = 44;
					returnScreen = 0;
					break;
				}
				if (Comm.getInstance().isConnected())
					Comm.getInstance().disconnect();
				onlineSession = false;
				running = false;
				finished = false;
				keyLock = 1;
				screenId = 1;
			}
			break;
		}

		case 59:
			pollMessages();
			drawFrame(graphics, 1, 1);
			onlineMenuIndex = drawMenu(graphics, getBabbleWord(onlineMenuTitle), onlineMenuTitle + 1, onlineMenuIndex, true);
			if (menuResult >= 0 && fadeStep == 0 && keyLock == 0) {
				keyLock = 1;
				if (menuResult == 16) {
					Comm.getInstance().sendRequest();
					changeScreen(21, 1);
				}
				switch (menuResult) {
				case 0:
					changeScreen(45, 0);
					keyLock = 1;
					break;
				case 1:
					showRanking = 1;
					savedGameName = "";
					savedGameIndex = 0;
					changeScreen(3, 0);
					break;
				case 2:
					statsRequest = 0;
					changeScreen(60, 0);
					PoolCanvas.selectedService = 0;
					break;
				default:
					break;
				}
			}
			break;

		case 60: {
			// own statistics from the server
			int menuIndex = 0;
			drawFrame(graphics, 0, 1);
			drawStatusBar(graphics);
			int offsetX = 0;
			int offsetY = 0;
			if (transitionX == 0) {
				// The first frame only marks the request. Later frames show the result once
				// selectedService leaves 0.
				if (statsRequest == 0) {
					PoolCanvas.selectedService = 0;
					statsRequest++;
				} else if (statsResult.compareTo("not found") == 0) {
					drawCenteredText(graphics, getBabbleWord(statsNotFoundText), centerY - 20, 0, screenHeight);
				} else if (PoolCanvas.selectedService == 0) {
					drawCenteredText(graphics, getBabbleWord(waitingOpponentText), centerY - 20, 0, screenHeight);
				} else {
					drawText(graphics, getBabbleWord(nameHeader), 2 + offsetX, 90 + offsetY, 0, screenHeight);
					drawText(graphics, getBabbleWord(moneyHeader), 90 + offsetX, 90 + offsetY, 0, screenHeight);
					drawText(graphics, getBabbleWord(rankHeader), 140 + offsetX, 90 + offsetY, 0, screenHeight);
					drawText(graphics, playerNames[0], 2 + offsetX, 120 + offsetY, 0, screenHeight);
					// The reply is split at ';' (59) and '/' (47): the rank is the text before the
					// first '/', and the money is the text after the first ';'.
					drawText(graphics, "$" + statsResult.substring(statsResult.indexOf(59) + 1), 90 + offsetX, 120 + offsetY, 0, screenHeight);
					drawText(graphics, statsResult.substring(0, statsResult.indexOf(47)), 140 + offsetX, 120 + offsetY, 0, screenHeight);
				}
			}
			drawMenu(graphics, getBabbleWord(onlineMenuTitle + 3), 0, menuIndex, true);
			if (menuResult >= 0 && fadeStep == 0 && keyLock == 0) {
				keyLock = 1;
				if (menuResult == 16)
					changeScreen(59, 1);
			}
			break;
		}

		case 61: {
			drawFrame(graphics, 1, 0);
			drawPanel(graphics, 100, 40, 0, 0);
			drawCenteredText(graphics, getBabbleWord(connectingText), centerY - 10, 0, screenHeight);
			if (nicknameStatus == 0)
				break;
			String nickname = PoolCanvas.fetchedNickname;
			// An "error" reply goes to the no-saved-game screen, and an empty one to name entry.
			if (nickname.compareTo("error") == 0) {
				goToScreen(70);
				break;
			}
			if (nickname.compareTo("") == 0) {
				goToScreen(32);
				break;
			}
			try {
				playerNames[0] = nickname;
				displayNames[0] = nickname;
				playerName = nickname;
			} catch (Exception e) {
			}
			connectToServer();
			break;
		}

		case 62:
			drawFrame(graphics, 0, 0);
			drawPanel(graphics, 100, 60, 0, 0);
			drawCenteredText(graphics, getBabbleWord(welcomeText), centerY - 20, 0, screenHeight);
			drawCenteredText(graphics, playerNames[0], centerY, 0, screenHeight);
			nicknameTimer++;
			if (nicknameTimer >= 50) {
				nicknameTimer = 0;
				if (savedOpponent == "") {
					goToScreen(44);
					lobbyEntered = 1;
					break;
				}
				resumeStep = 0;
				goToScreen(57);
			}
			break;

		case 63:
			// 0 means the dialog is still open, 2 cancels, 1 connects and 3 goes to character
			// select.
			if (Pool.nameDialogResult == 0)
				break;
			if (Pool.nameDialogResult == 2) {
				screenId = 1;
				Pool.nameDialogResult = 0;
				break;
			}
			displayNames[0] = playerNames[0];
			if (displayNames[0].length() > 8)
				displayNames[0] = displayNames[0].substring(0, 8) + ".";
			if (Pool.nameDialogResult == 1) {
				connectToServer();
				break;
			}
			if (Pool.nameDialogResult == 3)
				screenId = 18;
			break;

		case 64:
			// Bluetooth: host or join
			drawFrame(graphics, 0, 0);
			drawStatusBar(graphics);
			if (hostStep > 0) {
				if (hostStep == 1) {
					drawMenu(graphics, getBabbleWord(bluetoothTitle), 0, 0, true);
					drawMessage(graphics, hostWaitText, 110 * screenHeight / 208, "");
					drawSoftKeys(graphics, 1, 1);
					if ((keyMask & keySelect) == keySelect)
						hostStep = 2;
					if ((keyMask & keyBack) == keyBack)
						hostStep = 0;
					break;
				}
				drawSoftKeys(graphics, 0, 7);
				drawMenu(graphics, getBabbleWord(bluetoothTitle), 0, 0, true);
				drawCenteredText(graphics, getBabbleWord(waitingClientText), 110 * screenHeight / 208, 0, screenHeight);
				drawCenteredText(graphics, getBabbleWord(waitingClientText + 1), 130 * screenHeight / 208, 0, screenHeight);
				if ((keyMask & keyBack) == keyBack) {
					hostStep = 0;
					server.close();
					break;
				}
				// The host waits for the link, and back closes the server.
				if (linkState == linkConnected) {
					hostStep = 0;
					// A Bluetooth link sets finished. The host plays as player 0 and the joining
					// device as player 1.
					finished = true;
					currentPlayer = 0;
					screenId = 54;
					flagBits |= flagConnect;
				}
				break;
			}
			if (joinStep > 0) {
				// The device search must have ended before the join connects.
				if (!inquiryRunning && joinStep == 1) {
					connectToDevice(1);
					joinStep++;
				}
				if (linkState == linkConnected) {
					joinStep = 0;
					finished = true;
					currentPlayer = 1;
					screenId = 54;
					flagBits |= flagConnect;
				}
				break;
			}
			drawSoftKeys(graphics, 1, 1);
			bluetoothMenuIndex = drawMenu(graphics, getBabbleWord(bluetoothTitle), bluetoothItems, bluetoothMenuIndex, true);
			if (menuResult >= 0 && fadeStep == 0 && keyLock == 0) {
				keyLock = 1;
				if (menuResult == 16)
					changeScreen(24, 1);
				switch (menuResult) {
				case 0:
					startServer();
					hostStep = 1;
					break;
				case 1:
					changeScreen(66, 0);
					if (!inquiryRunning) {
						inquiryRetries = 0;
						startDeviceInquiry();
					}
					break;
				default:
					break;
				}
			}
			break;

		case 65: {
			// list of found devices
			if (joinStep > 0)
				drawFrame(graphics, 0, 0);
			else
				drawFrame(graphics, 7, 1);
			drawStatusBar(graphics);
			searching = false;
			if (joinStep > 0) {
				if (joinStep == 1) {
					statusMessage = "";
					connectToDevice(deviceIndex);
					joinStep++;
				}
				if (searchDone && !serviceFound) {
					drawMessage(graphics, noServiceText, 110 * screenHeight / 208, "");
					joinStep++;
					// Without a service the message stays for 50 frames, then the client link is
					// closed and the list returns.
					if (joinStep == 50) {
						joinStep = 0;
						if (client != null)
							client.close();
					}
					break;
				}
				if (linkState == linkConnected) {
					joinStep = 0;
					finished = true;
					currentPlayer = 1;
					screenId = 54;
					flagBits |= flagConnect;
					break;
				}
				drawMessage(graphics, connectingDeviceText, 110 * screenHeight / 208, "");
				break;
			}
			drawMenu(graphics, getBabbleWord(deviceListTitle), 0, bluetoothMenuIndex, true);
			for (int device = 0; device < deviceList.size(); device++) {
				if (deviceHasService[device] != 0) {
					if (device == deviceIndex) {
						graphics.setColor(192);
						graphics.fillRect(10 + transitionX, 110 * screenHeight / 208 + device * 16, clipWidth - 20, 14);
						graphics.setColor(4211967);
						graphics.drawRect(10 + transitionX, 110 * screenHeight / 208 + device * 16, clipWidth - 20, 14);
					}
					drawCenteredText(graphics, deviceList.getString(device), 109 * screenHeight / 208 + device * 16, 0, screenHeight);
				}
			}
			if (keyLock == 0) {
				keyLock = 1;
				if ((keyMask & keyBack) == keyBack)
					changeScreen(64, 1);
				if ((keyMask & keySelect) == keySelect) {
					joinStep = 1;
					searchDone = false;
					linkState = linkIdle;
				}
				// only devices offering the game service can be selected
				if ((keyMask & keyUp) == keyUp) {
					// The cursor wraps and skips devices without the service. This screen is only
					// reached with at least one such device; with none, the loops would never end.
					deviceIndex--;
					if (deviceIndex < 0)
						deviceIndex = deviceList.size() - 1;
					while (deviceHasService[deviceIndex] == 0) {
						deviceIndex--;
						if (deviceIndex < 0)
							deviceIndex = deviceList.size() - 1;
					}
				}
				if ((keyMask & keyDown) == keyDown) {
					deviceIndex++;
					if (deviceIndex >= deviceList.size())
						deviceIndex = 0;
					while (deviceHasService[deviceIndex] == 0) {
						deviceIndex++;
						if (deviceIndex >= deviceList.size())
							deviceIndex = 0;
					}
				}
			}
			break;
		}

		case 66:
			// device inquiry and service search
			drawFrame(graphics, 0, 1);
			if (inquiryRunning) {
				if ((cursorBlink & 0xf) < 8)
					drawMenu(graphics, getBabbleWord(searchingText), 0, 0, true);
				else
					drawMenu(graphics, " ", 0, 0, true);
			} else {
				drawMenu(graphics, getBabbleWord(bluetoothTitle), 0, 0, true);
			}
			if (menuResult == 16) {
				changeScreen(64, 1);
				if (searching) {
					searching = false;
					searchStarted = 0;
					searchDone = false;
					serviceFound = false;
					discoveryAgent.cancelServiceSearch(searchTransId);
				} else {
					discoveryAgent.cancelInquiry(this);
				}
			}
			if (searching) {
				drawMessage(graphics, searchingServicesText, 110 * screenHeight / 208, "");
				// Services are searched one device at a time. searchStarted starts the search, and
				// searchDone, set when the search completes, moves on to the next index.
				if (searchStarted == 0) {
					searchDeviceServices(searchIndex);
					searchStarted = 1;
				} else if (!searchDone) {
					break;
				}
				if (searchDone) {
					if (serviceFound) {
						deviceHasService[searchIndex] = 1;
						deviceIndex = searchIndex;
						servicesFound++;
					}
					searchIndex++;
					if (searchIndex == deviceList.size()) {
						// a single host is joined at once
						if (servicesFound == 1) {
							// With exactly one host found, the join starts at once. It still
							// passes through the list screen, which handles joinStep.
							joinStep = 1;
							searchDone = false;
							linkState = linkIdle;
						}
						if (servicesFound == 0) {
							goToScreen(69);
							searching = false;
						} else {
							goToScreen(65);
						}
					}
					searchStarted = 0;
					searchDone = false;
				}
				break;
			}
			if (inquiryRunning) {
				drawMessage(graphics, searchingServicesText, 110 * screenHeight / 208, "");
				break;
			}
			// An empty device list gets one more inquiry before the no-devices screen.
			if (deviceList.size() == 0) {
				if (inquiryRetries > 0) {
					goToScreen(69);
					break;
				}
				inquiryRetries = 1;
				startDeviceInquiry();
				break;
			}
			if (fadeStep == 0 && fadeStep == 0) {
				// This allocation must happen before the search starts, since the search and the
				// device list both index deviceHasService per device.
				deviceHasService = new int[deviceList.size()];
				searching = true;
				servicesFound = 0;
				searchIndex = 0;
			}
			break;

		case 67: {
			// online game settings
			int top = 100;
			int spacing = 50;
			int arrowOffset = 22;
			drawFrame(graphics, server != null ? 1 : 0, 0);
			gameTypeIndex = drawMenu(graphics, getBabbleWord(gameTypeTitle), 0, gameTypeIndex, true);
			// buttonFrames holds the selected button's size at +2 and +3 and the normal one's at
			// +6 and +7.
			int selectedX = (clipWidth - buttonFrames[buttonFrame + 2] >> 1) + transitionX;
			int normalX = (clipWidth - buttonFrames[buttonFrame + 6] >> 1) + transitionX;
			for (int row = 0; row < 2; row++) {
				graphics.setClip(selectedX, top + row * spacing, buttonFrames[buttonFrame + 2], buttonFrames[buttonFrame + 3]);
				if (settingsRow == row)
					graphics.drawImage(boardsImage, selectedX, top + row * spacing - buttonOffsets[buttonFrame + 3], 0);
				else
					graphics.drawImage(boardsImage, normalX, top + row * spacing - buttonOffsets[buttonFrame + 7], 0);
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			drawCenteredText(graphics, getBabbleWord(gameTypeItems + gameMode), top - 1, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(difficultyItems + difficulty), top + spacing - 1, 0, screenHeight);

			// only the host changes the settings
			if (fadeStep == 0 && server != null) {
				// Only the side with a server changes settings. The other side confirms at once
				// and takes what it is sent.
				drawSideArrows(graphics, top + arrowOffset, 1, 1);
				drawSideArrows(graphics, top + spacing + arrowOffset, 1, 1);
				drawScrollArrows(graphics, screenHeight - 14, 1, 1);
			}
			if (keyLock == 0 && server != null) {
				if ((keyMask & keyUp) == keyUp || (keyMask & keyDown) == keyDown) {
					settingsRow++;
					settingsRow &= 1;
					keyLock = 1;
				}
				if ((keyMask & keyLeft) == keyLeft) {
					keyLock = 1;
					if (settingsRow == 1) {
						difficulty--;
						// Difficulty wraps within 0..3 and gameMode within 0..2.
						difficulty &= 3;
					} else {
						gameMode--;
						if (gameMode < 0)
							gameMode = 2;
					}
				}
				if ((keyMask & keyRight) == keyRight) {
					keyLock = 1;
					if (settingsRow == 1) {
						difficulty++;
						difficulty &= 3;
					} else {
						gameMode++;
						if (gameMode == 3)
							gameMode = 0;
					}
				}
				if ((keyMask & keySelect) == keySelect || keyCode == -6)
					settingsConfirmed = 1;
			}
			if (server == null)
				settingsConfirmed = 1;
			flagBits |= flagSettings;
			// The frame count follows the difficulty here too, as in the local difficulty menu.
			framesToWin = difficulty * 2 + 1;
			// The game starts only once this side has confirmed and the peer is ready.
			if (settingsConfirmed == 1 && remoteReady == 1) {
				startOnlineGame();
				keyLock = 1;
				scrollPositions[2] = playerCharacter * clipWidth << 8;
				goToScreen(20);
			}
			break;
		}

		case 68:
			drawFrame(graphics, 1, 0);
			drawPanel(graphics, 100, 40, 0, 0);
			drawCenteredText(graphics, getBabbleWord(waitingOpponentText), centerY - 10, 0, screenHeight);
			// The server screen follows once the nickname is stored.
			if (nicknameSaved == 0)
				break;
			screenId = 40;
			menuState2 = 0;
			Comm.mode = 0;
			break;

		case 69:
			drawFrame(graphics, 0, 1);
			drawMessage(graphics, noDevicesText, 110 * screenHeight / 208, "");
			noServiceTimer++;
			if (noServiceTimer >= 50) {
				goToScreen(64);
				noServiceTimer = 0;
			}
			break;

		case 70:
			drawFrame(graphics, 0, 0);
			drawPanel(graphics, 140, 60, 0, 0);
			drawCenteredText(graphics, getBabbleWord(noSavedGameText), centerY - 20, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(noSavedGameText + 1), centerY, 0, screenHeight);
			this.errorTimer++;
			if (this.errorTimer >= 50) {
				this.errorTimer = 0;
				goToScreen(1);
			}
			break;

		default:
			break;
		}

		if (chrsetImage != null) {
		}

		// timeCount counts down by one per frame, down to 0.
		if (timeCount > 0)
			timeCount--;

		// A key has to be released before the next press counts.
		if (keyCode == 0)
			keyLock = 0;

		// The -6 and -7 keys are cleared after one frame, so each press acts once.
		if (keyCode == -6 || keyCode == -7) {
			keyCode = 0;
			keyMask = 0;
		}

		// the online connection was lost
		if (onlineSession && !Comm.getInstance().isConnected()) {
			// A lost server link always ends on the disconnected screen.
			keyLock = 1;
			screenId = 53;
			onlineSession = false;
			running = false;
		}

		// An error text shows for one frame only.
		if (errorMessageId > 0) {
			drawColoredLines(graphics, getBabbleWord(errorMessageId), 10, 0, 16777215, 0);
			errorMessageId = 0;
		} else if (finished) {
			// A linked game whose link drops goes to the disconnected screen.
			if (linkState == linkIdle)
				screenId = 53;
		} else if (connected) {
			// A pending connected flag resets the Bluetooth state and returns to the host-or-join
			// screen.
			hostStep = 0;
			joinStep = 0;
			resetBluetooth();
			screenId = 64;
			connected = false;
		}

		// frames per second
		if (System.currentTimeMillis() - lastTime >= 1000L) {
			// The frame count is taken once a second. The frame that takes it is not counted.
			lastTime = System.currentTimeMillis();
			framesPerSecond = frameTally;
			frameTally = 0;
		} else {
			frameTally++;
		}
	}
}
