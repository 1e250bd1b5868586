import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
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
import javax.microedition.media.Player;

/**
 * Game screen that is also the JSR-82 discovery listener, so an instance can be passed to
 * DiscoveryAgent inquiry and service-search calls. Nearly all state below is static and shared by
 * every instance, so a second canvas would read and change the same balls, flags and connection.
 */
public final class PoolCanvas extends GameCanvas implements DiscoveryListener {

	String version = "v0.0.1";

	public static boolean soundEnabled = false;

	public static boolean running = false;

	public static boolean finished = false;
	
	static public boolean autoPlayLocked = false;

	public static byte mode = 0;

	public static String playerName = "Test";

	public static String sessionName = "SESSION";

	public static int flagBits = 0;

	public static int selectedIndex = 0;
	public static int hoverIndex = 0;

	public static String cancelText = "";
	public static String inquiryNote = "";

	/**
	 * Each flag is one distinct bit, so any mix of them OR-ed into one int can still be tested bit
	 * by bit. 0x8 is not in this set, and flagMask is a single bit, 0x100, not a multi-bit mask.
	 */
	public static int pocketBit = 0x1;
	public static int flagTwo = 0x2;
	public static int flagFour = 0x4;
	public static int flagSixteen = 0x10;
	public static int flagThirtyTwo = 0x20;
	public static int flagSixtyFour = 0x40;
	public static int flagOneTwentyEight = 0x80;
	public static int flagMask = 0x100;
	public static int flagFiveTwelve = 0x200;
	public static int flag1024 = 0x400;

	/**
	 * Two-slot pairs; only indexes 0 and 1 are valid.
	 */
	public static int serviceSearchCodes[] = new int[2];
	public static String[] labelPair = new String[2];
	public static Integer[] boxedPair = new Integer[2];
	
	public static int cosScale = 400;

	public static int savedAngle = 0;
	public static int savedRound = 0;
	public static int savedPower = 0;
	public static int savedBallX = 0;
	public static int savedBallY = 0;
	public static int savedSpin = 0;
	public static int savedAimSpin = 0;

	public static int imageIndex = -1;
	public static int selectedPlayer = 0;
	public static int frameCounter = 0;

	public static int playerIndex = 0;
	public static int pendingTarget = -1;
	public static int pendingChoice = -1;
	public static int pauseA = -1;
	public static int pauseB = -1;

	public static String pendingLabel = "";
	public static int menuCursor = -1;

	public static int selectedService = -1;
	public static int menuState2 = -1;
	public static int selectedItem = -1;

	public static boolean timeoutFlag = false;
	public static boolean deleteRequested = false;
	public static String noticeText = "";
	public static int disposeCount = 0;

	public static int imageStep = 0;
	public static String hintText = "";
	public static String lineText = "";

	public static int rectStep = 0;
	public static int speedLimit = 200;
	public static String titleText = "";

	public static long elementStamp = -1L;
	public static long equalsStamp = -1L;

	public static int arcIndex = -1;
	public static int lastSelection = 0;
	
	public static int pocketedBall = -1;
	public static int rectCount = 0;
	public static int roundRectCount = 0;

	public static int flushCount = 0;
	public static int scoreCount = 0;
	public static int moveState = 0;
	int ballRoll = 0;
	int slotIndex = 0;

	public static String pathText = "";
	public static String connectCode = "";
	public static String rowText = "";

	/**
	 * Starts as null, unlike pendingList, which is created with each instance.
	 */
	public static Vector peerList = null;
	public static String attributeText = "";
	public static String userText = "";

	public static int visitCount = 0;
	public static int maxId = 0;

	public static int byteIndex = -1;
	public static int classIndex = -1;
	public static int xStep = 0;

	/**
	 * Static, so one table is shared by all instances. Like any Hashtable it throws
	 * NullPointerException on a null key or value.
	 */
	public static Hashtable idTable = new Hashtable();

	/**
	 * Three names at indexes 0 to 2; a value used to look one up must stay in that range.
	 */
	public static String[] modeNames = { "US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL" };

	int discoveryState = 0;

	int fontState = 0;

	int friendlyState = 0;

	int gameActionState = 0;

	int heightScale = 1;

	int deviceScale = 1;

	/**
	 * Eight slots, each null until assigned.
	 */
	static String majorClassNames[] = new String[8];

	static int minorClassCode;

	public static Graphics canvasGraphics;

	public static int cameraDistance = 10000;

	public static int cursorStep = 0;

	private static String resourcePath = "";

	private static String stringValue = "";

	/**
	 * Ten slots, each null until assigned.
	 */
	static String[] labelTable = new String[10];

	public static int deviceCount = 0;

	public static int mtuValue = -1;

	public static int widthState = 0;

	public static int foundCount = 0;

	/**
	 * Four suffixes, so suffixIndex must stay in 0..3 whenever it indexes this array.
	 */
	String[] suffixes = { "_N", "_M", "_H", "_P" };

	int suffixIndex = 0;

	static int inquiryState;

	static int searchState;

	static int acceptState;

	private boolean keysLocked = false;

	int lastIndex = -1;

	int length = 0;

	public static String hexString = "3010206050c03050539cb254c9ea3602";

	private static long lookSpan = 256L;

	Timer timer = null;

	private byte[] packetBuffer = null;

	private int packetLength = 0;

	private int outCount = 0;

	private int parseState = 0;

	public boolean tonePlaying = false;

	private int bufferStart = 0;

	private int bufferEnd = 0;

	public static int gameStep = 0;

	public static int gameSubStep = 0;

	public static boolean readyFlag = false;

	public static boolean busyFlag = false;

	/**
	 * Vector methods are synchronized one call at a time; a size check followed by a removal is
	 * still two steps and not atomic.
	 */
	private Vector pendingList = new Vector();

	int readCount = 0;

	int readValue = 0;

	LocalDevice localDevice;

	int realizeState = 0;

	public static byte[] releaseBuffer;

	public static int removeIndex;

	/**
	 * One static connection shared by every instance; it starts as null.
	 */
	public static L2CAPConnection linkConnection;

	public static String statusMessage = "no message";

	public static String repaintNote = null;

	public static boolean connected = false;

	private DiscoveryAgent discoveryAgent;

	/**
	 * 50 is only the starting capacity; the table grows past it. Null keys and values are rejected
	 * with NullPointerException.
	 */
	private Hashtable serviceTable = new Hashtable(50);

	private ServiceRecord serviceRecord;

	private boolean setFlag = false;

	private boolean affineFlag = false;

	private int centerValue = 0;

	private boolean clipFlag = false;

	private int colorIndex = 0;

	private int fontLevel = 0;

	/**
	 * Choice type 1 is List.EXCLUSIVE, so exactly one device can be selected at a time.
	 */
	List deviceList = new List("Select Device", 1);

	private int[] identityMatrix;

	private int lightIndex = 0;

	private int loopCount = 0;

	private int perspectiveValue = 0;

	private int shadingMode = 0;

	private int textureIndex = 0;

	public static boolean stopFlag = false;

	/**
	 * The three final codes must be assigned exactly once on every constructor path. startCode is
	 * not final and may change afterwards.
	 */
	public final byte sizeCode;
	public final byte skipCode;
	public final byte sleepCode;
	public byte startCode;

	public static int gameMode = 0;

	int pocketPhase;
	int inquiryStart;
	int[] stopTable;
	int[] widthTable;
	int[] substringTable;
	int[] charTable;
	
	/**
	 * Ten groups of three ints, 30 in all. Only the first value differs between groups; the second
	 * and third repeat unchanged. Entry c of group g is at index g*3 + c, e.g. group 4, entry 0 is
	 * index 12.
	 */
	static int[] colorTable0 = {
	15790320, 16777215, 5263440,
	15324770, 16777215, 5263440,
	793834, 16777215, 5263440,
	15354177, 16777215, 5263440,
	10697682, 16777215, 5263440,
	14853441, 16777215, 5263440,
	9757311, 16777215, 5263440,
	11676468, 16777215, 5263440,
	0, 16777215, 5263440,
	16250871, 16777215, 5263440
	};
	/**
	 * 91 entries, so a lookup index must stay in 0..90. The mapping is not one-to-one: 0 occurs
	 * many times and the run 10..35 occurs twice, so a result cannot be traced back to a single
	 * index.
	 */
	public static int[] keyMap = { -1, 41, 0, 50, 42, 0, 0, 45, 36, 37, 49, 0, 43, 48,
            38, 46, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 47, 0, 39, 0, 0, 40, 0, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 0, 37, 0, 44, 0, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
    };
	
	/**
	 * 64 entries, all zero until written.
	 */
	public static int[] waitTable = new int[64];

	/**
	 * 51 entries, indexes 0..50, every value between 3 and 10. The hex literals are plain small
	 * numbers: 0x5 is 5 and 0x7 is 7.
	 */
	public static int[] shotPowerTable = new int[] {
			7, 0x5, 7, 7, 8, 0x7, 0x7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0x5, 7,
			8, 0x7, 10, 9, 0x7, 8, 7, 9, 7, 7, 9, 9, 10, 8, 9, 7, 0x4, 4, 0x3,
			6, 0x7, 0x3, 7, 0x3, 7, 0x3, 6, 0x5, 0x5, 7, 0x7
	};

	int[] spriteData;

	int[] segmentLengths;

	int[] segmentOffsets;

	int[] uiTable;

	int[] cueEnd;

	int[] dxTable;

	int[] dyTable;

	int yIndex;

	int[] cellX;

	int[] cellY;

	int[] cellWidth;

	int[] cellHeight;

	int dropFrame;

	int[] frameTable;

	int layoutMode;

	int horizon;

	int[] menuBox;

	int[] buttonOffsets;

	int rowHeight;

	int[] baseRoute;

	int[] altRoute;

	int[][] levelGrid;
	int levelIndex;

	int nIndex;

	static int defaultLevel = 1;

	public static int pocketSlot = 0;

	int[] ballX2;
	int[] ballY2;
	int[] ballVelX;
	int[] ballVelY;
	int[] ballFlags2;
	int[] activeRoute;
	int cursorX;
	int cursorY;
	int lightFrame;
	static int shotCount = 0;

	int cueOffset;
	static int[] startPair = new int[2];
	static int[] endPair = new int[2];
	static int[] deltaPair = new int[2];
	int renderOffset;

	int sideStep;
	int aimStep;

	int edgeStep;

	int spriteEnd;

	int collisionState;

	int kickIndex;

	int[] limitTable;

	int marginX;

	int marginY;

	/**
	 * Both bounds start at -70, so a pitch kept between them can only be -70 until one bound
	 * changes.
	 */
	public static int minPitch = -70;

	public static int maxPitch = -70;

	public static int tiltFlag = 0;

	int rotationX;

	int rotationY;

	int rotationZ;

	int aimTarget;

	int wallIndex;

	int savedIndex;

	int yawValue;

	int inputValue;
	int[] zoomTable;
	int[] angleSteps;

	public static int baseScale = 1;

	public static int depthScale = 1;

	int[] fromTable;

	int[] jumpTable;

	int spinStep;

	int tiltStep;

	static int strictMode = 1;

	int dropState;

	int collisionStateB;

	int kickCount;

	int loopSteps;

	static int cueMode = -1;

	static int lastBallIndex = 0;

	int offsetX;

	int offsetY;

	int offsetZ;

	int rollCount;

	static int turnCount = 0;

	public static int hitCount = 0;

	public static int missCount = 0;

	int waitCount;

	int stepCountX;

	int stepCountY;

	int impactX;

	int impactY;

	int impactAngle;

	public static int breakCount = 0;

	int distance;

	int forceValue;

	int jointTable[ ];

	static int gameVariant = 0;

	int cueFault;

	int foulCount;

	int messageState;

	int currentBall;

	int kickValue;

	int sliceStep;

	int sliceCount;

	int cueX;

	int cueY;

	int rangeStart;

	int rangeEnd;

	int bestBall;

	int targetAngle;

	int aimAngleRaw;

	int velocityValue;

	int bestPocketIndex;

	int crossValue;

	int angleTo;

	int probeX;

	int probeY;

	int contactCount;

	int cueSpin;

	int cueTrigger;

	int aimState;

	int cueAngle2;

	int turnAngle;

	public static int spinMode = 0;

	public static int effectValue = 0;
	
	public static int spinAmount = 0;
	
	public static int spinTarget = 0;

	static int messageActive = 0;

	int messageDelay;

	long frameTime;

	public static boolean nameChanged = false;

	/**
	 * Four slots, indexes 0..3. nameSlots, powerTable, bonusTable, playerStats, kbTable, lbTimes
	 * and nbTable have the same length, so an index valid for one is valid for all.
	 */
	public static String[] playerLabels = new String[] {
			"Player 1", "Player 2", "Player 3", "Player 4"
	};
	
	/**
	 * markTexts, rankTable and levelTable each have twelve entries, so one index in 0..11 fits all
	 * three.
	 */
	public static String[] markTexts = new String[] {
			"#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#"
	};

	private int queueValue;
	
	public static int[] rankTable = new int[] { 0, 1, 2, 3, 4, 5, 0, 1, 0,0,0,0 };
	
	public static int[] levelTable = new int[] {
	100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
	};

	public static int userChoice = 0;

	public static int viewCount = 0;
	
	/**
	 * Both entries start at -1, which is never a valid array index and so cannot be mistaken for a
	 * real slot.
	 */
	public static int[] winnerPair = {-1, -1};

	public static String nameSlots[] = {"", "", "", ""};

	int[] scoreOrder;
	
	public static int[] powerTable = {100, 100, 100, 100};
	public static int[] bonusTable = {0,0,0,0};
	
	int clockValue;
	static int breakState = 0;
	
	int holdTimer;
	
	int playerTwo;

	int turnTimer;

	int nextPlayer;

	int lastPocket;

	int firstPocketed;

	int ballState;

	static int currentPlayer2 = 1;

	static int[] kbTable = new int[4];

	static long[] lbTimes = new long[4];

	int[] lagTable;

	static int[] nbTable = new int[4];

	long deadlineMillis;

	int fadeState;

	int[] playerOrder;

	public static int activePlayer = -1;

	int pendingBall;

	int turnValue;

	int[] foulTable;

	int winnerIndex;

	int scoreSlot;

	int fadeStep;

	int pocketIndex;

	int zoneValue;

	int clickCount;

	int bounceCount;

	private float degToRad;

	Graphics3D renderer;

	private AffineTrans cameraTrans;
	private AffineTrans tableTransform;
	private AffineTrans cueTransform;
	private AffineTrans shadowTransform;
	private AffineTrans[] shotTransforms;
	private AffineTrans viewTransform;
	private AffineTrans rotationTransform;
	private AffineTrans scaleTransform;
	private AffineTrans worldTransform;
	private AffineTrans[] ballTransforms;
	private AffineTrans[] shadowTransforms;
	private AffineTrans[] pocketTransforms;
	private AffineTrans tempTransform;
	private AffineTrans cushionTransform;
	private AffineTrans legsTransform;
	private AffineTrans coinTransform;
	private AffineTrans aimTransform;
	private FigureLayout mainLayout;
	private FigureLayout[] ballLayouts;
	private FigureLayout cueLayout;
	private FigureLayout tableLayout;
	private Vector3D lightPosition;
	private int ambientLevel;
	private int lightLevel;
	private Light mainLight;
	private Light fillLight;
	Figure tableFigure;
	Figure tableFigure2;
	Figure coinFigure;
	Figure coinFigure2;
	Figure leftCushionFigure;
	Figure rightCushionFigure;
	Figure topCushionFigure;
	Figure bottomCushionFigure;
	Figure legsFigure;
	Figure shadowFigure;
	Figure[] ballFigures;
	Figure[] ballFigures2;
	Figure cueFigure;
	Texture tableTexture;
	Texture coinTexture;
	Effect3D mainEffect;
	Effect3D fillEffect;
	AffineTrans cameraTransform;

	public static int drawCount = 0;
	private int viewX;
	private int viewY;
	private int viewZ;
	private int viewAngleX;
	private int viewAngleY;

	private int viewDistance;

	public static int fieldOfView = 0;

	private int jumpHeight;
	
	public static int sceneCount = 0;

	private int aimX;
	private int aimY;

	private int aimZ;
	int lookX;
	int lookY;
	int lookZ;
	int eyeX;
	int eyeY;
	
	int eyeZ;
	int upX;
	int upY;
	int upZ;
	int zoomLevel;
	long updateTime;
	int screenLeft;
	int screenTop;
	int screenRight;
	int screenBottom;
	int infoIndex;
	int[][] pixelGrid;

	public static int comboCount = 0;
	public static int bestCombo = 0;
	int dragX;
	int dragY;
	long jumpTime;
	
	byte stateCode;
	int[] animTable;
	int animFrame;
	boolean animRunning;
	int animDelay;
	boolean animLooping;
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	char[] textBuffer;
	int textStart;
	int textEnd;
	int textLength;
	Image offscreenImage;
	Image bufferImage;
	int imageWidth;
	int imageHeight;
	
	/**
	 * 700 entries, indexes 0..699, all zero until written.
	 */
	public static int[] dataTable = new int[700];
	
		/**
		 * These overlap the flags above: bitSixteen and flagSixteen are both 0x10, and
		 * bitThirtyTwo and flagThirtyTwo are both 0x20. Keep values from the two sets in separate
		 * ints, or the shared bits cannot be told apart.
		 */
		static public int bitOne = 0x01;
		static public int bitTwo = 0x02;
		static public int bitFour = 0x04;
		static public int bitEight = 0x08;
		static public int bitSixteen = 0x10;
		static public int bitThirtyTwo = 0x20;

 	/**
 	 * 32 entries: letters at 0..25, a space at 26, "<" at 27 and empty strings at 28..31.
 	 */
 	public static String[] charLabels = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z", " ", "<", "", "", "", ""
    };
	
	
	/**
	 * Sets the length of the ball arrays below when the class initializes. Static initializers run
	 * in text order, so this must stay above them. It is not final, and assigning it later does
	 * not resize arrays that already exist.
	 */
	static int maxBalls = 16;

	public static int solidsPotted = 0;

	public static int stripesPotted = 0;
	public static int fouls = 0;
	public static int scratches = 0;
	public static int shotsTaken = 0;
	public static int shotsMade = 0;
	public static int breaks = 0;

	public static int runs = 0;

	static public int wins = 0;
	public static int losses = 0;
	public static int[] playerStats = new int[4];
	public static int roundCount = 0;
	public static int turnTotal = 0;
	public static int timeTotal = 0;
	public static int scoreTotal = 0;
	public static int winnerId = -1;
	public static int bestScore = 0;
	public static int bestTime = 0;
	
	public static int inningCount = 0;

	public static int originX = 0;
	
	int cursorIndex;

	int ballCount;

	Font font;

	String errorMessage;

	int messageX;

	int messageY;

	int messageWidth;

	int messageHeight;

	Player[] players;

	int[] playerColorsA;

	int[] playerColorsB;

	int[] playerColorsC;

	int pocketRadius;

	/**
	 * All eleven ball arrays have maxBalls entries, 16 here, so one index in 0..15 addresses the
	 * same slot in each.
	 */
	static int[] ballX = new int[maxBalls];

	static int[] ballNumber = new int[maxBalls];

	static int[] ballY = new int[maxBalls];

	static int[] ballRadius = new int[maxBalls];

	static int[] ballAngle = new int[maxBalls];

	static int[] ballSpeed = new int[maxBalls];

	static int[] ballMass = new int[maxBalls];

	static int[] ballInPlay = new int[maxBalls];

	static int[] ballHitSide = new int[maxBalls];

	static int[] ballLast = new int[maxBalls];

	static int[] ballFlag = new int[maxBalls];

	static int activeBalls = 0;

	static int idleBalls = 0;

	int cueStep;

	int ballCount2;

	int dropCount;

	int pocketedTotal;

	int pocketedCounter;

	int shotIndex;

	int[] ballFlags;

	int shotState;

	int shotPower;

	int shotSpin;

	int shotAngle;

	int shotTarget;

	int shotPocket;

	int shotResult;

	static int replayCount = 0;

	int pauseTimer;

	int resetState;

	public static int restartCount = 0;

	int deleteFlag;

	int keyUp;

	int keyDown;

	int keyLeft;

	int keyRight;

	int keyActive;

	int totalScore;

	int highScore;

	int currentScore;

	int bonusScore;

	int []scoreTable;

	int []timeTable;

	int []scoreHistory;

	int ballIcons[];

	int scoreX;

	int scoreY;

	int scoreWidth;

	int scoreHeight;

	long lastTime;

	int lastScore;

	int maxScore;

	HighScores scores;

	Random random;

	Image panelImage;

	Image buttonImage;
	
	static int resourceCount;

	static Image fontImage;

	Image backgroundImage;

	Image iconImage;

	Image cursorImage;

	Image shadowImage;

	Image highlightImage;

	Image logoImage;

	Image titleImage;

	Image boardImage;

	Image ballImage;

	Image pocketImage;

	Image cueImage;

	Image tableImage;

	static Image spriteImage;

	Image menuImage;

	Image rackImage;

	Image arrowImage;

	Image dialogImage;

	Image helpImage;

	Image pauseImage;

	Image scoreImage;

	Image timerImage;

	Image clockImage;

	Image pocketIcon;

	Image powerImage;

	Image spinImage;

	Image speedImage;

	public static int screenId = 0;

	int splashStep;

	public static int waitTicks = 0;

	int splashX;

	int splashY;

	int fadeLevel;

	int fadeTarget;

	int fadeSpeed;

	public static int keyMaskCount = 0x00;

	int keyFlags;
	
	int gameAction;
	
	int keyCode;

	long lastFrameMillis;

	int maxTurns;

	static int screenWidth;

	static int screenHeight;

	static int screenCenter;
	
	int menuX;

	int menuY;

	int menuWidth;

	int activeFlag;

	int menuHeight;

	int idleFlag;

	int menuTop;

	int menuItemHeight;

	int menuScroll;

	int menuCount;

	int menuSelection;

	public static int cursorBlink = 0;

	public static int tickCount = 0;

	int cueLength;

	int cueAngle;

	int cueOffsetStep;

	public static int aimCount = 0;

	long startTime;

	long pauseTime;

	long elapsedTime;

	short[] sinTable;

	short[] cosTable;

	short[] cosFine;

	short[] sinFine;

	int[] arcTable;

	int arcCount;

	/**
	 * 0x3ea is 1002, so valid indexes run 0..1001.
	 */
	static int[] angleTable = new int[0x3ea];

	private boolean keyRepeat;

	private long lastKeyTime;

	private int pendingDigit;

	private int pendingCharIndex;

	/**
	 * Mode codes 1 to 3. currentMode copies the value of stateIdle at class initialization. A
	 * forward reference would not compile, so stateIdle must stay declared above it, and
	 * reassigning stateIdle later leaves currentMode unchanged.
	 */
	static int stateIdle = 1;
	static int stateServer = 2;
	static int stateClient = 3;

	public static int currentMode = stateIdle;

	public static Pool3DBlueToothServer stateServerCtx = null;

	private Pool3DBlueToothClient client;

	private boolean isHost;

	byte[] babbleData;
	byte babbleIndex;

	protected DataInputStream babbleStream;

	/**
	 * Final, so it must be assigned exactly once on every constructor path.
	 */
	public final String[] babbleSuffixes;

	/**
	 * Being non-final, these ids cannot serve as switch case labels and must be compared with ==.
	 * EVENT_CUE_SPIN and EVENT_SPIN_SLIDER are both -1, and EVENT_AIM_SPIN and EVENT_VIEW_SLIDER
	 * are both -2, so a comparison cannot tell either pair apart. Any class can reassign them,
	 * which changes every later comparison.
	 */
	public static int EVENT_CUE_SPIN = -1;
	public static int EVENT_AIM_SPIN = -2;
	public static int EVENT_SPIN_SLIDER = -1;
	public static int EVENT_VIEW_SLIDER = -2;
	/**
	 * The mode-selection events take the eight values 0 to 7. Every later id in the list is 11 or
	 * above.
	 */
	public static int EVENT_MODESEL_BLACK8 = 0;
	public static int EVENT_MODESEL_SOLIDS = 1;
	public static int EVENT_MODESEL_STRIPES = 2;
	public static int EVENT_MODESEL_NINE = 3;
	public static int EVENT_MODESEL_EIGHT_BALL_HOST_FIRST = 4;
	public static int EVENT_MODESEL_EIGHT_BALL_CLIENT_FIRST = 5;
	public static int EVENT_MODESEL_NINE_BALL_HOST_FIRST = 6;
	public static int EVENT_MODESEL_NINNE_BALL_CLIENT_FIRST = 7;
	public static int EVENT_DELETE_NO = 11;
	public static int EVENT_DELETE_YES = 12;
	public static int EVENT_PLAY_AI_EASY = 13;
	public static int EVENT_PLAY_AI_MEDIUM = 14;
	public static int EVENT_PLAY_AI_HARD = 15;
	public static int EVENT_PLAY_AI_PEFECT = 16;
	public static int EVENT_PLAY_AGAIN_NO = 17;
	public static int EVENT_PLAY_AGAIN_YES = 21;
	public static int EVENT_GAME_OPTIONS_SPIN_SPEED_INC = 24;
	public static int EVENT_GAME_OPTIONS_SPIN_SPEED_DEC = 25;
	public static int EVENT_GAME_OPTIONS_TURN_SPEED_INC = 26;
	public static int EVENT_GAME_OPTIONS_TURN_SPEED_DEC = 27;
	public static int EVENT_GAME_OPTIONS_VIEW_SPEED_INC = 28;
	public static int EVENT_GAME_OPTIONS_VIEW_SPEED_DEC = 29;
	public static int EVENT_GAME_MENU_OPTIONS = 33;
	public static int EVENT_GAME_MENU_LOAD = 34;
	public static int EVENT_GAME_MENU_SAVE = 35;
	public static int EVENT_GAME_MENU_HELP = 36;
	public static int EVENT_GAME_MENU_EXIT = 37;
	public static int EVENT_GAME_MENU_CONTINUE = 38;
	public static int EVENT_LOAD_SAVE_LEFT = 39;
	public static int EVENT_LOAD_SAVE_RIGHT = 41;
	public static int EVENT_EXIT_GAME_NO = 42;
	public static int EVENT_EXIT_GAME_YES = 43;
	public static int EVENT_GAME_OPTIONS_SOUND_ONOFF = 44;
	public static int EVENT_GAME_OPTIONS_SPEED = 45;
	public static int ITEM_GAME_OPTIONS_TURN_SPEED = 47;
	public static int ITEM_GAME_OPTIONS_VIEW_ANGLES = 49;
	public static int ITEM_GAME_OPTIONS = 51;
	public static int ITEM_GAME_MENU = 52;
	public static int ITEM_GAME_SAVE = 53;
	public static int EVENT_SET_PLAYER_NAME1 = 59;
	public static int EVENT_SET_PLAYER_NAME2 = 60;
	public static int ITEM_PLAY_AGAIN = 64;
	public static int ITEM_PLAY_AI_LEVEL = 65;
	public static int ITEM_MODESEL_SELECT_BALLS = 66;
	public static int ITEM_MODESEL_SELECT_RULES = 67;
	public static int ITEM_ACQUIRING_GPS = 69;
	public static int ITEM_AI_SELECTED = 71;
	public static int ITEM_PLAY_AGAIN_DONE_OK = 73;
	public static int ITEM_GAME_LOAD = 75;
	public static int EVENT_NETWORK_GAME_BUTTON = 77;
	public static int EVENT_FREE_PRACTICE_BUTTON = 79;
	public static int EVENT_BABBLE_LEFT = 80;
	public static int ITEM_AI_THINKING = 85;
	public static int ITEM_PLAY_AI_EASY = 86;
	public static int ITEM_PLAY_AI_MEDIUM = 87;
	public static int ITEM_PLAY_AI_HARD = 88;
	public static int ITEM_PLAY_AI_PEFECT = 89;
	public static int ITEM_BLUETOOTH_CONNECTING = 90;
	public static int ITEM_BLUETOOTH_MULTIPLAYER_QUESTION = 91;
	public static int ITEM_GAME_EXIT = 92;
	public static int ITEM_PLAY_AI_QUESTION = 93;
	public static int ITEM_DELETE_MYSELF = 94;
	public static int ITEM_NEW_ONLINE_GAME = 95;
	public static int ITEM_LOAD_ONLINE_GAME = 96;
	public static int EVENT_BABBLE_RIGHT = 97;
	public static int ITEM_STRIKER_CHOSEN = 98;
	public static int EVENT_PLAYER_NICKNAME_ENTERED = 99;
	public static int ITEM_ELECTED_TO_BREAK = 103;
	public static int ITEM_ASK_BREAK_LAG = 104;
	public static int ITEM_WHO_GOES_FIRST = 105;
	public static int ITEM_POWER_BAR_FILL = 106;
	public static int ITEM_MANDATORY_CUE_MOVING_SCREEN = 107;
	public static int ITEM_ON_AIMNING_FORCE = 108;
	public static int ITEM_ON_POWER_FIELD = 109;
	public static int ITEM_GAME_OVERVIEW = 114;
	public static int ITEM_HELP_SCREEN = 123;
	public static int ITEM_SET_AI_LEVEL = 124;
	public static int ITEM_EXIT_YES_NO = 128;
	public static int ITEM_WARNING_ON_ERROR = 129;
	public static int ITEM_ENTER_PLAYER_NAME = 130;
	public static int ITEM_PREGAME_LOADING_SCREEN = 131;
	public static int ITEM_GAME_SPLASH_SCREEN = 132;
	public static int ITEM_MODESEL_SCREEN = 133;
	public static int KITCHEN_ANIMATION_SCREEN = 134;
	public static int GAME_INFORMATION_SCREEN = 135;
	public static int ITEM_BABBLE_ANIMATION = 136;
	public static int ITEM_LOBBY_WAITING_FOR_GAME_START = 137;
	public static int ITEM_LOBBY_START_GAME_OR_NOT = 138;
	public static int PRACTICE_SESSION_SELCTION_SCREEN = 142;
	public static int ITEM_HOLD_SELECTED_ITEM = 148;
	public static int ITEM_HANDLE_CUEMOVE = 149;
	public static int ITEM_UPDATE_BALLS_INFORMATION = 150;
	public static int ITEM_SHOOT = 151;
	public static int ITEM_ON_SELECT_KEY_PRESSED = 152;
	public static int ITEM_PLAY_AGAIN_YES_NO = 153;
	public static int ITEM_DELETE_ME = 156;
	public static int ITEM_PLAY_AI_QUESTION_YES_NO = 157;
	public static int EVENT_GAME_SAVE_SLOT_SELECTED = 160;
	public static int EVENT_GAME_OPTIONS_CHANGE_BALL_SET = 161;
	public static int EVENT_NEXT_PRACTISE_SESSION_BUTTON = 162;
	public static int EVENT_NEXT_MODESEL_BUTTON = 163;
	public static int ITEM_MODESEL_FINISH_BUTTON_PRESSED = 164;
	public static int ITEM_END_TURN_ANIMATION = 165;
	public static int EVENT_ALREADY_SHOWING_MAIN_MENU = 166;
	public static int EVENT_RETURN_TO_MAIN_MEN_FROM_ANYWHERE = 170;
	public static int ITEM_SEND_BLUETOOTH_MESSAGES = 215;
	public static int ITEM_FINISHED_FITTING_BALLS_TRIANGLE = 265;
	public static int EVENT_QUICK_PRACTICE_BUTTON = 269;
	public static int MAIN_MENU_LOBBY_SCREEN = 278;
	public static int ITEM_EXITED_GAME_BECAUSE_CONNECTION_DROP = 301;
	public static int ITEM_LOGO_FADEIN_FADEOUT_ANIMATION = 303;
	public static int ITEM_GAME_SPLASH_LOGO = 469;
	public static int ITEM_GAME_PAUSE_BUTTON = 470;
	public static int ITEM_AUTOPLAY_BUTTON = 472;
	public static int ITEM_PAUSE_MENU_EXIT_YES = 473;
	public static int ITEM_PAUSE_MENU_EXIT_NO = 474;
	public static int ITEM_ON_TURNING_CUE = 475;
	public static int ITEM_PLAYER2_ELECTED_TO_BREAK = 476;
	public static int ITEM_GAME_OVER_LOSER = 477;
	public static int ITEM_GAME_OVER_WINNER = 480;
	public static int ITEM_PLAYER_NAME_PRESSED = 485;
	public static int ITEM_PLAYER_WHO_SHOT_NAME_PRESSED = 491;
	public static int ITEM_NEXT_SCREEN_BUTTON = 497;
	public static int ITEM_ON_MAN_CONNECTION_YES_NO = 501;
	public static int ITEM_ON_BUTTON_PRESS_ANIMATION = 505;
	public static int ITEM_ON_HELP_BUTTON_1 = 509;
	public static int ITEM_ON_HELP_BUTTON_2 = 515;
	public static int ITEM_ON_HELP_BUTTON_3 = 516;
	public static int ITEM_ON_HELP_BUTTON_4 = 517;
	public static int ITEM_ON_GAME_MENU = 520;
	public static int ITEM_SWITCHED_POWER_OR_SPIN = 521;
	public static int ITEM_SET_INITIAL_3D_ANGLES = 523;
	public static int ITEM_CALCULATE_ROTATION = 524;
	public static int ITEM_CALCULATE_ANGLES3D = 525;
	public static int ITEM_CALCULATE_CUE_POSITION_3D = 526;
	public static int ITEM_CALCULATE_STRUCK_BALL = 527;
	public static int ITEM_CHECK_BALL_COLLISION = 529;
	public static int ITEM_MAKE_CAMERA_FOLLOW_CUE = 530;
	public static int GAME_SAVE_MENU_SELECTION_SCREEN = 533;
	public static int ITEM_PRACTISE_SCREEN = 535;
	public static int MODESEL_NEXT_BUTTON_ACTION_ON_SCREEN = 538;
	public static int REAL_PLAY_SCREEN = 540;
	public static int ITEM_POWER_FIELD1 = 541;
	public static int ITEM_TURN_SPEED_FIELD2 = 542;
	public static int ITEM_ALL_PINS_SETUP = 550;
	public static int ITEM_RESET_SHOT_SELECTION_FLAGS = 551;
	public static int ITEM_GET_SHOT_FLAG = 552;
	public static int ITEM_CHECK_PINS_COLLISION = 553;
	public static int ITEM_ALLBALLS_STABLE = 554;
	public static int ITEM_ALLSTRIPES_SHOT = 557;
	public static int ITEM_ALLSOLIDS_SHOT = 560;
	public static int ITEM_GAME_STATISTICS_SCREEN = 562;
	public static int ITEM_CALC_ALL_SHOT_SLOTSINFO = 565;
	public static int ITEM_ON_GAME_LOS_SCREEN_SHOW = 568;
	public static int ITEM_ON_NO_ITEM_OR_EVENT = 576;
	public static int ITEM_YOU_ARE_THE_WINNER = 584;
	public static int ITEM_WARNING_INSTALL_ERROR = 586;
	public static int ITEM_WARNING_EXIT_GAME_BECAUSE_OF_NETWORK_ERROR = 590;
	public static int ITEM_ON_BUTTON_ANIMATION = 592;
	public static int ITEM_ON_MAN_CONNECTION_BUTTON = 594;
	public static int ITEM_POWER_FIELD2 = 595;
	public static int ITEM_SPIN_SPEED_FIELD1 = 596;
	public static int ITEM_VIEW_SPEED_FIELD2 = 597;
	public static int ITEM_BACKGROUND_FIELD = 598;
	public static int ITEM_GAME_SYSTEM_NAME_FIELD = 599;
	public static int ITEM_INFORMATION_BUTTON = 600;
	public static int ITEM_BUTTON_THAT_IS_ELECTED = 601;
	public static int ITEM_CHECK_COLLISION_WITH_POCKET = 603;
	public static int ITEM_APPROXIMATE_BALL_DIRECTIONS = 606;
	public static int ITEM_GAMEOVER = 607;
	public static int ITEM_SELECTED_BUTTON_ANIMATION = 608;
	public static int ITEM_COMMON_MESSAGE_SCREEN_CANCEL_BUTTON = 612;
	public static int ITEM_POWER_SPIN_SPEED_FIELDS = 615;
	public static int ODDS_PLAYERS_SHOT = 617;
	public static int ITEM_SHOOTING_BALL = 619;
	public static int ITEM_SWITCH_PLAYERS = 621;
	public static int ITEM_ON_AIR_CONNECTION_ESTABLISHED = 622;
	public static int EVENT_WARNING_INSTALL_ERROR_BUTTON = 625;
	public static int ITEM_POCKETING_BALL = 652;
	public static int ITEM_ON_CHECK_POCKETED_BALL = 653;

}
