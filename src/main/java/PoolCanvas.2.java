import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Random;
import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PoolCanvas extends GameCanvas implements DiscoveryListener {
	
	int deviceCount = 0;
	
	List deviceList = new List("Select Device", 1);
	
	public final byte screenNormal = 0, screenSmall = 1, screenLarge = 2;
	
	public byte screenSize = 0;
	
	int displayMode = 0;
	
	int inquiryState = 0;
	
	int[] whitePalette = { 0xF0F0F0, 0xFFFFFF, 0x505050 };
	
	int[] redPalette = { 0xD02C2C, 0xFFC000, 0x802000 };
	
	int[] greyPalette = { 0x202020, 0x808080, 0 };
	
	int[] goldPalette = { 0xEECC6C, 0xFFFF80, 0x806000 };
	
	int[] spriteData = { 8, 32, 33, 38, 58, 21, 40, 38, 132, 16, 33, 35,
			216,
			2, 25, 35, 276, 0, 26, 37, 336, 7, 28, 35 };
	
	int[] segmentLengths = { 46, 38, 44, 38, 28, 31, 46, 38, 44, 38, 28, 30,
			46, 38, 44, 38, 28, 31, 46, 39, 44, 35, 28, 32,
			44, 37, 43, 31, 33, 30, 46, 38, 42, 38, 29, 31 };
	
	int[] segmentOffsets = new int[36];
	
	int[] cueOffsetX = new int[2];
	
	int[] cueEnd = new int[2];
	
	int[] dxTable = { 4, 7, 18, 11, 14, 18 },
			dyTable = { 34, 22, 14, -2, -6, 5 };
	
	int frameIndex = 0;
	
	int[] cellX = new int[8], cellY = new int[8],
			cellWidth = new int[8],
			cellHeight = new int[8];
	
	int dropFrame = 0;
	
	int[] frameTable = { 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6,
			-7, -8 };
	
	int layoutMode = 0, horizon = -50;
	
	int[] menuBox = { 176, 20, 154, 18, 148, 18, 140, 18, 0, 0, 0, 0 },
			buttonOffsets = { 0, 0, 0, 20, 0, 38, 0, 56 };
	
	int rowHeight = 20;
	
	int[] baseRoute = { 0, 160, 0,
			-120, 28, -178, 7, -164, -7, -134, 14, -148, 0, -178, -21, -164, 0,
			-148, -7, -164, 21, -164, 14, -178, 7, -134, -28, -178, -14, -178,
			-14, -148 };
	
	int[] altRoute = { 0, 160, 0,
			-120, -14, -148, 7, -134, -7, -134, 7, -162, -7, -162, 0, -176, 14,
			-148, 0, -148 };
	
	int[][] levelSetups = { { -50, 100, 90, 232, 0, 80, 0, 100, 0, 120, 0,
			140, 0,
			160, 0, 180, 0, 200 },
			{ -80, -20, -50, 0, -50, 20, -50, 40, -50, -20, -50, -40, -50, -60,
					-50, -80, 90, -232, -50, -100 },
			{ 0, 0, 90, 0, -80, 0 }, { -60, 0, 90, 0, 25, 0 },
			{ -50, -40, 10, 8, -10, -8, 30, 0 }, { 0, 10, 98, -202, 0, -80 } };
	
	int levelIndex = 0, levelCount = 0;
	
	int[] ballX2 = new int[96], ballY2 = new int[96], ballVelX = new int[96],
			ballVelY = new int[96],
			ballFlags2 = new int[16];
	
	int cursorX = 0, cursorY = 0, cooldown = 0, lastKeyCode = 0;
	
	int renderOffset = 0;
	
	int scoreControl = 0;
	
	int spinCount = 0;
	
	int aimCount = 0;
	
	int eventCount = 0;
	
	int gameMode = 0;
	
	int enemyY = 0;
	
	int[] lengthTable = new int[16];
	
	int markX = 0, nudgeValue = 0, rowIndex = 0, timerValue = 0,
			unitScale = 0, varValue = 0, widthValue = 0, savedIndex = 0,
			yawValue = 0,
			iterCount = 0;
	
	/**
	 * frameOffsets are the running sums of frameLengths: 0, 0+55=55, 55+60=115, 115+84=199,
	 * 199+60=259, 259+55=314. Change both arrays together.
	 */
	int[] zoomTable = { 5, 3, 1, 0 }, angleSteps = { 10, 6, 2, 0 },
			frameOffsets = { 0, 55, 115, 199, 259, 314 },
			frameLengths = { 55, 60, 84, 60, 55, 60 };
	
	int scaleX = 0, scaleY = 0, dropState = 0, collisionState = 0,
			pocketIndex2 = 0, spinState = 0, quality = 0, rotation = 0,
			widthStep = 0, xOffset = 0, yOffset = 0,
			moveX = 0, moveY = 0, moveZ = 0, dragX = 0, dragY = 0;
	
	int[] holdState = { 0, 0 };
	
	int breakPhase = 1, foulCount = 0, currentBall = 0,
			currentPocket = 0,
			aimCount2 = 0, sliceStep = 0, sliceCount = 0,
			cueX = 0, cueY = 0, rangeStart = 1, rangeEnd = 16,
			aimAngleRaw = 0, aimStep = 0, scoreStep = 0, angleTo = 0,
			strikeCount = 0, cueSpin = 0, cueTrigger = 0, aimState = 0,
			cueAngle2 = 0, turnAngle = 0, messageDelay = 0, frameDelay = 0;
	
	long frameTime = 0;
	
	private int resultFlag = 0;
	
	int[] scoreParts = { 0, 0, 0, 0 };
	
	int bounceCount = 0, holdTimer = 0, playerTwo = 0, turnTimer = 0,
			nextPlayer = 0, lastPocket = 0,
			firstPocketed = 0, ballState = 0;
	
	int[] messageX = new int[4];
	
	long deadlineMillis = 0;
	
	int fadeState = 0;
	
	int[] ballCounts = { 0, 0 };
	
	int pendingBall = -1, rollCount = 0;
	
	int[] foulCounts = { 0, 0 };
	
	int shotIndex = 0;
	
	int scoreSlot = 0, fadeStep = 0, pocketIndex = 0;
	
	int cameraDistance = 3424;
	
	int cameraScale = 800;
	
	int cameraStep = 8;
	
	/**
	 * Pi over 180, for turning degrees into radians.
	 */
	private float degToRad = 0.017453292F;
	
	Graphics3D renderer = new Graphics3D();
	
	/**
	 * There is one transform per ball slot, 16 in all, matching ballCount; loadModels fills all
	 * four arrays.
	 */
	private AffineTrans[] shotTransforms = new AffineTrans[16],
			ballTransforms = new AffineTrans[16],
			shadowTransforms = new AffineTrans[16],
			pocketTransforms = new AffineTrans[16];
	
	private FigureLayout[] ballLayouts = new FigureLayout[16];
	
	private Vector3D lightPosition = new Vector3D(-146, 293, 439);
	
	private int lightIntensity = 3730;
	
	private int lightRange = 1400;
	
	/**
	 * The main light and the fill light are built from the same position, intensity and range, and
	 * they share the one lightPosition vector.
	 */
	private Light mainLight = new Light(lightPosition,
			lightIntensity, lightRange);
	
	private Light fillLight = new Light(lightPosition,
			lightIntensity, lightRange);
	
	Figure tableFigure = null, tableFigure2 = null, coinFigure = null,
			coinFigure2 = null, leftRailFigure = null, rightRailFigure = null,
			topRailFigure = null, bottomRailFigure = null, legsFigure = null,
			shadowFigure = null;
	Figure[] ballFigures = new Figure[11], ballFiguresAlt = new Figure[11];
	
	Figure cueFigure = null;
	
	Texture currentTexture = null, spareTexture = null;
	
	Effect3D mainEffect = new Effect3D(), fillEffect = new Effect3D();
	
	AffineTrans cameraTransform = new AffineTrans();
	
	private int shakeX = 0, shakeY = 0, shakeZ = 0;
	
	private int shakeTimer = 0;
	
	private int flashState = 0, flashTimer = 0;
	
	private int menuIndex = 0;
	
	private int lastMenu = 0, lastAction = 0, overlayFlag = 0;
	
	int maxDistance = 800;
	
	int sceneTick = 0, sceneFlag = 0, fadeLevel = 0, fadeDirection = 0,
			replayState = 0;
	
	long startTime = 0;
	
	int gridIndex = 0;
	
	public static int ENTRY_01 = 0x1;
	
	public static int ENTRY_02 = 0x2;
	
	public static int ENTRY_03 = 0x6;
	
	public static int ENTRY_04 = 0x7;
	
	public static int ENTRY_05 = 0x15;
	
	public static int ENTRY_06 = 0x1D;
	
	public static int ENTRY_07 = 0x3C;
	
	public static int ENTRY_08 = 0x4F;
	
	public static int ENTRY_09 = 0x50;
	
	public static int ENTRY_10 = 0x55;
	
	public static int ENTRY_11 = 0x56;
	
	public static int ENTRY_12 = 0x59;
	
	public static int ENTRY_13 = 0x5B;
	
	public static int ENTRY_14 = 0x5C;
	
	public static int ENTRY_15 = 0x62;
	
	public static int ENTRY_16 = 0x63;
	
	public static int ENTRY_17 = 0x6D;
	
	public static int ENTRY_18 = 0x7B;
	
	public static int ENTRY_19 = 0x7C;
	
	public static int ENTRY_20 = 0x8A;
	
	public static int ENTRY_21 = 0x8E;
	
	public static int ENTRY_22 = 0x99;
	
	public static int ENTRY_23 = 0x9D;
	
	public static int ENTRY_24 = 0xAA;
	
	public static int ENTRY_25 = 0xD7;
	
	public static int ENTRY_26 = 0x109;
	
	public static int ENTRY_27 = 0x12F;
	
	public static int ENTRY_28 = 0x1D5;
	
	public static int ENTRY_29 = 0x1DD;
	
	public static int ENTRY_30 = 0x1E0;
	
	public static int ENTRY_31 = 0x1E5;
	
	public static int ENTRY_32 = 0x1EB;
	
	public static int ENTRY_33 = 0x1F1;
	
	public static int ENTRY_34 = 0x1F5;
	
	public static int ENTRY_35 = 0x1F9;
	
	public static int ENTRY_36 = 0x1FD;
	
	public static int ENTRY_37 = 0x204;
	
	public static int ENTRY_38 = 0x205;
	
	public static int ENTRY_39 = 0x209;
	
	public static int ENTRY_40 = 0x20F;
	
	public static int ENTRY_41 = 0x212;
	
	public static int ENTRY_42 = 0x215;
	
	public static int ENTRY_43 = 0x217;
	
	public static int ENTRY_44 = 0x21A;
	
	public static int ENTRY_45 = 0x22A;
	
	public static int ENTRY_46 = 0x22D;
	
	public static int ENTRY_47 = 0x230;
	
	public static int ENTRY_48 = 0x232;
	
	public static int ENTRY_49 = 0x235;
	
	public static int ENTRY_50 = 0x248;
	
	public static int ENTRY_51 = 0x24A;
	
	public static int ENTRY_52 = 0x24E;
	
	public static int ENTRY_53 = 0x259;
	
	public static int ENTRY_54 = 0x25B;
	
	public static int ENTRY_55 = 0x260;
	
	public static int ENTRY_56 = 0x264;
	
	public static int ENTRY_57 = 0x269;
	
	public static int ENTRY_58 = 0x26D;
	
	public static int ENTRY_59 = 0x26E;
	
	// Pairs of (entry index, value) copied into entryCounts on startup
	public static int[] entryTable = { ENTRY_01, 0,
			ENTRY_02, 2,
			ENTRY_03, 1,
			ENTRY_04, 4,
			ENTRY_05, 1,
			ENTRY_06, 4,
			
			ENTRY_07, 3,
			ENTRY_08, 1,
			ENTRY_09, 5,
			ENTRY_10, 1,
			
			ENTRY_11, 4,
			ENTRY_12, 1,
			ENTRY_13, 1,
			ENTRY_14, 2,
			ENTRY_15, 1,
			ENTRY_16, 4,
			
			ENTRY_17, 5,
			ENTRY_52, 2,
			ENTRY_18, 1,
			ENTRY_19, 4,
			
			ENTRY_20, 4,
			ENTRY_22, 3,
			ENTRY_23, 3,

			
			ENTRY_21, 6, 
			
			ENTRY_37, 1,
			ENTRY_38, 3,
			ENTRY_39, 2,
			ENTRY_40, 2,
			ENTRY_41, 3,
			ENTRY_42, 2,
			
			ENTRY_43, 3,
			ENTRY_44, 2,
			ENTRY_45, 3,
			ENTRY_46, 3,
			
			ENTRY_47, 2,
			ENTRY_48, 3,
			ENTRY_49, 3,
			ENTRY_50, 2,

			ENTRY_51 + 1, 3,
			ENTRY_53, 2,
			ENTRY_54, 4,
			
			ENTRY_55, 2,
			ENTRY_56, 3,
			ENTRY_57, 2,
			
			ENTRY_58, 1,
			ENTRY_59, 3,
			
			ENTRY_24, ENTRY_25 - ENTRY_24,
			ENTRY_25, ENTRY_26 - ENTRY_25,
			ENTRY_26, ENTRY_27 - ENTRY_26,
			ENTRY_27, ENTRY_28 - ENTRY_27,
			
			ENTRY_36, 5,
			
			ENTRY_29, 3,
			ENTRY_30, 5,
			ENTRY_31, 6,
			ENTRY_32, 6,
			
			ENTRY_33, 4,
			ENTRY_34, 4,
			ENTRY_35, 4,
	};

	public PoolCanvas() {
		// false keeps the normal key event callbacks working alongside GameCanvas key polling.
		super(false);
		ballPairs = new int[16][16];
		gridRow = 0;
		gridTime = 0L;
		keyIndex = 0;
		// These are Canvas key codes: 35 is KEY_POUND and 48 to 53 are KEY_NUM0 to KEY_NUM5.
		keySequence = new int[] { 35, 48, 49, 52, 53, 51 };
		keyProgress = 0;
		cheatActive = false;
		cheatTimer = 0;
		optionFlag = false;
		nameCursor = 0;
		nameLength = 0;
		nameBlink = 0;
		nameTimer = 0;
		nameBuffer = new char[10];
		charIndex = 0;
		charRow = 0;
		charColumn = 0;
		timeLimit = 3900;
		maxPlayers = 2;
		font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		errorMessage = "";
		playerStage = 0;
		playerScore = 0;
		playerLives = 0;
		playerFlag = 0;
		players = new Player[4];
		// Holds the same six points as pocketX and pocketY, interleaved as x,y pairs. All three
		// arrays must be edited together.
		pocketCoords = new int[] { -7536640, 16121856, 7536640, 16121856, -7536640, -16121856, 7536640, -16121856,
				8257536, 0, -8192000, 0 };
		pocketX = new int[] { -7536640, 7536640, -7536640, 7536640, 8257536, -8192000 };
		pocketY = new int[] { 16121856, 16121856, -16121856, -16121856, 0, 0 };
		pocketRadius = 18;
		cueStep = 0;
		ballCount = 16;
		ballIndex = 0;
		pocketedTotal = 0;
		pocketedCounter = 0;
		dropCount = 0;
		// flagCount is a field, so it is set before this constructor body runs.
		ballFlags = new int[flagCount];
		shotState = 0;
		aimPhase = 0;
		tableTilt = 0;
		ballStep = 0;
		cueAlpha = 0;
		holeIndex = 0;
		tempValue = 0;
		roundNo = 1;
		resetState = 0;
		deleteFlag = 0;
		sceneNo = 0;
		inputMode = 0;
		inputLatch = 0;
		inputCount = 0;
		keyActive = 0;
		pendingChoice = -1;
		lastChoice = -1;
		menuRow = 0;
		menuColumn = 0;
		roundScores = new int[4];
		roundFouls = new int[4];
		roundPots = new int[4];
		roundShots = new int[4];
		matchState = 0;
		matchRound = 0;
		matchWinner = 0;
		matchTurn = 0;
		lastTick = 0L;
		scores = new HighScores();
		random = new Random();
		linkHandle = null;
		linkStream = null;
		scrollOffset = 0;
		scrollLimit = 0;
		shotPower = 0;
		shotAngle = 0;
		shotSpin = 0;
		shotTimer = 0;
		shotPhase = 0;
		shotDirection = 1;
		menuCursor = 0;
		idleFlag = 0;
		menuTop = 0;
		menuCount = 0;
		menuTimer = 0;
		optionIndex = 0;
		optionValue = 0;
		optionTimer = 0;
		titleOffset = -100;
		titleTimer = 0;
		frameStart = 0L;
		lastFrame = 0L;
		pauseStart = 0L;
		// These sizes must match the loop bounds in buildTables: 360 whole degrees and 3600
		// tenths.
		cosTable = new short[360];
		sinTable = new short[360];
		cosFineTable = new short[3600];
		sinFineTable = new short[3600];
		spinTable = new int[100];
		tableIndex = 0;
		initialized = false;
		keyTime = 0L;
		keyState = 0;
		keyRepeat = 0;
		textLines = null;
		textReady = false;
		textLine = 0;
		languages = new String[] { "en-GB" };
		setFullScreenMode(true);
	}

	/**
	 * The first call does all one-time setup. If anything throws, it returns before running or
	 * initialized is set, so the next call tries again from the start. Later calls re-enter screen
	 * 1 unless screenId is 2 or hideNotify set idleFlag.
	 */
	protected final void showNotify() {
		if (!initialized) {
			try {
				screenWidth = getWidth();
				screenHeight = getHeight();
				viewWidth = screenWidth;
				viewCenterX = viewWidth >> 1;
				viewCenterY = screenHeight / 2;
				// Up to 128 pixels wide counts as small, over 176 as large, and anything between
				// keeps the normal defaults. Only the small branch sets layoutMode.
				if (screenWidth <= 128) {
					layoutMode = 0;
					horizon = -70;
					screenSize = 1;
				} else if (screenWidth > 176) {
					horizon = 20;
					screenSize = 2;
				}

				String s = "";

				backImage = Image.createImage(new StringBuffer().append("/mfback").append(s).append(".png").toString());
				formImage = Image.createImage(new StringBuffer().append("/dranevel").append(s).append(".png").toString());

				loadLanguage("lang", "en-GB", -1);

				for (int i = 0, j = 0; i < sectionLengths.length; i++) {
					sectionOffsets[i] = j;
					j += sectionLengths[i];
				}

				// entryCounts is cleared first so that indices missing from entryTable read as
				// zero.
				for (int i = 0; i < entryCounts.length; i++) {
					entryCounts[i] = 0;
				}
				// Each index in entryTable must be below entryCounts.length. If an index appears
				// twice, the later pair wins.
				for (int i = 0; i < entryTable.length; i += 2) {
					entryCounts[entryTable[i]] = entryTable[i + 1];
				}

				logX = screenWidth / 2; 
				logY = screenHeight / 2; 

				scores.saveLanguage(this, 0);
				scores.loadHighScores(this, 0);
				scores.saveTeams(this, 0);
				
				textScrollY = screenHeight; 
				
				// Ten spaces, matching the ten-character buffer made in the constructor.
				nameBuffer = "          ".toCharArray();
				if (scores.hasStore("name"))
				{
					nameLoaded = true;
					scores.saveNames(this, 0);
				}
				players[0] = null;
				players[1] = null;

				screenId = 0x25;

				buildTables();

				Pool.running = true;
				initialized = true;
			} catch (Exception e) {
				return;
			}
		} else {
			if (idleFlag == 0) {
				if (screenId != 2) {
					enterScreen(1);
				}
			}
		}
		Pool.running = true;
	}

	/**
	 * Builds full-circle sine and cosine tables from one quarter-wave table, each pass filling one
	 * slot per quadrant. Table.sine needs 91 entries because index 90 is read when i is 0.
	 * HighScores.fineSine needs 901 for the same reason.
	 */
	public final void buildTables() {
		// Whole-degree tables built from the 0..90 degree quarter
		for (int i = 0; i < 90; i++) {
			sinTable[i] = Table.sine[i];
			sinTable[i + 270] = Table.sine[90 - i];
			sinTable[i + 180] = (short) -Table.sine[i];
			sinTable[i + 90] = (short) -Table.sine[90 - i];

			cosTable[i] = Table.sine[90 - i];
			cosTable[i + 90] = Table.sine[i];
			cosTable[i + 180] = (short) -Table.sine[90 - i];
			cosTable[i + 270] = (short) -Table.sine[i];
		}

		// Tenth-of-a-degree tables built from the 0..900 quarter
		for (int i = 0; i < 900; i++) {
			sinFineTable[i] = HighScores.fineSine[i];
			sinFineTable[i + 2700] = HighScores.fineSine[900 - i];
			sinFineTable[i + 1800] = (short) -HighScores.fineSine[i];
			sinFineTable[i + 900] = (short) -HighScores.fineSine[900 - i];

			cosFineTable[i] = HighScores.fineSine[900 - i];
			cosFineTable[i + 900] = HighScores.fineSine[i];
			cosFineTable[i + 1800] = (short) -HighScores.fineSine[900 - i];
			cosFineTable[i + 2700] = (short) -HighScores.fineSine[i];
		}

		// j flips sign on every pass, so the entries alternate: -200 plus a random amount, then
		// 200 plus a random amount, and so on.
		for (int i = 0, j = -200; i < spinTable.length; i++) {
			spinTable[i] = j + randomInt(30);
			j = -j;
		}

		// Prefix sums over segmentLengths, giving 0, 46, 84, 128, ... Both arrays have 36 entries
		// and must stay the same length.
		for (int i = 0, j = 0; i < segmentLengths.length; i++) {
			segmentOffsets[i] = j;
			j += segmentLengths[i];
		}

		for (int i = 0; i < 8; i++) {
			cellWidth[i] = randomInt(6);
			cellHeight[i] = randomInt(4) + 2;

			// The division happens before the multiply, so a 176-pixel screen gives a spacing of
			// 22 and columns at 0..154.
			cellX[i] = (screenWidth / 8) * i;
			cellY[i] = randomInt(screenHeight);
		}

		// Expand the (count, value) runs into angleTable
		for (int k = 0, i = 0; k < Table.angleRuns.length; k += 2) {
			for (int j = 0; j < Table.angleRuns[k]; j++) {
				angleTable[i++] = Table.angleRuns[k + 1];
			}
		}
	}

	/**
	 * Any failure stops loading at that point, stores the message in errorMessage, and leaves the
	 * later figures and transforms null.
	 */
	private void loadModels() {
		try {
			tableFigure = new Figure("/pool"+".m" + "bac");

			tableFigure2 = new Figure("/pool2"+".m" + "bac");

			currentTexture = new Texture("/mfback4.bmp", true);
			tableFigure.setTexture(currentTexture);

			topRailFigure = new Figure("/ptop"+".m" + "bac");
			bottomRailFigure = new Figure("/pbottom"+".m" + "bac");
			leftRailFigure = new Figure("/pleft"+".m" + "bac");
			rightRailFigure = new Figure("/pright"+".m" + "bac");

			cueFigure = new Figure("/poolcue"+".m" + "bac");

			legsFigure = new Figure("/legs"+".m" + "bac");
			shadowFigure = new Figure("/shadow"+".m" + "bac");

			coinFigure = new Figure("/coin"+".m" + "bac");
			// currentTexture is reassigned for each texture, so after loading it refers only to
			// coin2.bmp.
			currentTexture = new Texture("/coin.bmp", true);
			coinFigure.setTexture(currentTexture);
			
			coinFigure2 = new Figure("/coin"+".m" + "bac");
			currentTexture = new Texture("/coin2.bmp", true);
			coinFigure2.setTexture(currentTexture);

			tableTransform = new AffineTrans();
			railTransform = new AffineTrans();
			cueTransform = new AffineTrans();
			legsTransform = new AffineTrans();
			shadowTransform = new AffineTrans();
			coinTransform = new AffineTrans();
			viewTransform = new AffineTrans();
			rotationTransform = new AffineTrans();
			scratchTransform = new AffineTrans();

			for (int i = 0; i < 16; i++) {
				ballTransforms[i] = new AffineTrans();
				shadowTransforms[i] = new AffineTrans();
				pocketTransforms[i] = new AffineTrans();
				shotTransforms[i] = new AffineTrans();
			}

			mainEffect.setShadingType(0);
			mainEffect.setLight(mainLight);

			fillEffect.setShadingType(0);
			fillEffect.setLight(fillLight);

			tableLayout = new FigureLayout();

			// Every layout is centred on the screen centre, so screenWidth and screenHeight must
			// already be set by showNotify.
			tableLayout.setCenter(screenWidth >> 1, screenHeight >> 1);

			for (int i = 0; i < 16; i++) {
				ballLayouts[i] = new FigureLayout();

				ballLayouts[i].setCenter(screenWidth >> 1, screenHeight >> 1);
			}

			cueLayout = new FigureLayout();
			cueLayout.setCenter(screenWidth >> 1, screenHeight >> 1);

			aimTransform = new AffineTrans();
			pocketTransform = new AffineTrans();
			ghostTransform = new AffineTrans();

			overlayLayout = new FigureLayout();
			overlayLayout.setCenter(screenWidth >> 1, screenHeight >> 1);

			overlayTransform = new AffineTrans();
		} catch (Exception e) {
			errorMessage = e.toString();
		}
	}

	/**
	 * If the game is on screen 2, it moves to screen 4 and sets idleFlag, so that showNotify does
	 * not re-enter screen 1 on resume. On any other screen, only the sound is stopped.
	 */
	protected final void hideNotify() {
		System.gc();
		if (screenId == 2) {
			screenId = 4;
			idleFlag = 1;
		} else {
			stopSound(1);
		}
	}

	/**
	 * Expects loadModels to have finished, since dispose is called on each figure without a null
	 * check. High scores are written and the running flag cleared before anything is disposed.
	 */
	public final void releaseResources() {
		stopSound(1);

		scores.loadHighScores(this, 1);

		Pool.running = false;
		for (int i = 0; i < 10; i++) {
			ballFigures[i].dispose();
		}

		tableFigure.dispose();
		cueFigure.dispose();
		currentTexture.dispose();

		tableFigure2.dispose();
		coinFigure.dispose();
		coinFigure2.dispose();
		leftRailFigure.dispose();
		rightRailFigure.dispose();
		topRailFigure.dispose();
		bottomRailFigure.dispose();
		legsFigure.dispose();
		shadowFigure.dispose();

		// Only a client session is disconnected here. The session buffers are dropped in every
		// case.
		if (currentMode == client) {
			disconnect();
		}
		sessionData = null;
		sessionBuffer = null;
		System.gc();
	}
}
