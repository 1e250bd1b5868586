import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Game screen that is also the JSR-82 discovery listener, so an instance can be passed to
 * DiscoveryAgent inquiry and service-search calls. Nearly all state below is static and shared by
 * every instance, so a second canvas would read and change the same balls, flags and connection.
 *
 * Each call of paintScreen draws and runs one frame of the screen chosen by screenId. Each case
 * reads keys and moves on by setting screenId, changeScreen or goToScreen.
 *
 * Game canvas drawing the pool table through Mascot Capsule Micro3D; it also receives Bluetooth
 * discovery callbacks.
 */
public final class PoolCanvas extends GameCanvas implements DiscoveryListener {

	String version = "v0.0.1";

	public static boolean running = false;

	public static boolean finished = false;
	
	static public boolean autoPlayLocked = false;

	public static byte mode = 0;

	public static String playerName = "Test";

	public static String sessionName = "SESSION";

	public static int flagBits = 0;
	public static int opponentBet = 0;

	public static String cancelText = "";
	public static String inquiryNote = "";

	/**
	 * Each flag is one distinct bit, so any mix of them OR-ed into one int can still be tested bit
	 * by bit. 0x8 is not in this set.
	 */
	public static int flagShot = 0x1;
	public static int flagTwo = 0x2;
	public static int flagFour = 0x4;
	public static int flagSixteen = 0x10;
	public static int flagThirtyTwo = 0x20;
	public static int flagSixtyFour = 0x40;
	public static int flagOneTwentyEight = 0x80;
	public static int flagAim = 0x100;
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
	public static int pot = 0;

	public static int playerIndex = 0;
	public static int pendingTarget = -1;
	public static int pendingChoice = -1;
	public static int pauseA = -1;
	public static int pauseB = -1;

	public static String pendingLabel = "";
	public static int menuCursor = -1;

	public static int rankStep = -1;
	public static int responseStep = -1;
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
	public static String rowText = "";

	/**
	 * Starts as null, unlike pendingList, which is created with each instance.
	 */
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

	public static int mtuValue = -1;

	public static int widthState = 0;

	public static int foundCount = 0;

	/**
	 * Four suffixes, so suffixIndex must stay in 0..3 whenever it indexes this array.
	 */
	String[] suffixes = { "_N", "_M", "_H", "_P" };

	int suffixIndex = 0;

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

	public static boolean linkFailed = false;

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
	public static int[] glyphMap = { -1, 41, 0, 50, 42, 0, 0, 45, 36, 37, 49, 0, 43, 48,
            38, 46, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 47, 0, 39, 0, 0, 40, 0, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 0, 37, 0, 44, 0, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
    };
	
	/**
	 * 51 entries, indexes 0..50, every value between 3 and 10. The hex literals are plain small
	 * numbers: 0x5 is 5 and 0x7 is 7.
	 */
	public static int[] glyphWidths = new int[] {
			7, 0x5, 7, 7, 8, 0x7, 0x7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0x5, 7,
			8, 0x7, 10, 9, 0x7, 8, 7, 9, 7, 7, 9, 9, 10, 8, 9, 7, 0x4, 4, 0x3,
			6, 0x7, 0x3, 7, 0x3, 7, 0x3, 6, 0x5, 0x5, 7, 0x7
	};

	int[] uiTable;

	int yIndex;

	int[][] levelGrid;

	int nIndex;

	static int defaultLevel = 1;

	public static int pocketSlot = 0;
	int[] activeRoute;
	int lightFrame;
	static int shotCount = 0;

	int cueOffset;
	static int[] startPair = new int[2];
	static int[] endPair = new int[2];
	static int[] deltaPair = new int[2];

	int sideStep;

	int edgeStep;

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

	int inputValue;

	public static int baseScale = 1;

	public static int depthScale = 1;

	int[] fromTable;

	int[] jumpTable;

	int spinStep;

	int tiltStep;

	static int placingCueBall = 1;

	int collisionStateB;

	int kickCount;

	int loopSteps;

	static int cueMode = -1;

	static int lastBallIndex = 0;

	int offsetX;

	int offsetY;

	int offsetZ;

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

	int messageState;

	int kickValue;

	int bestBall;

	int targetAngle;

	int velocityValue;

	int bestPocketIndex;

	int crossValue;

	int probeX;

	int probeY;

	int contactCount;

	public static int spinMode = 0;

	public static int effectValue = 0;
	
	public static int spinAmount = 0;
	
	public static int spinTarget = 0;

	static int frameOver = 0;

	public static boolean nameChanged = false;

	/**
	 * Four slots, indexes 0..3. displayNames, money, bonusTable, playerStats, kbTable, lbTimes
	 * and nbTable have the same length, so an index valid for one is valid for all.
	 */
	public static String[] playerNames = new String[] {
			"Player 1", "Player 2", "Player 3", "Player 4"
	};
	
	/**
	 * teamNames, rankTable and teamMoney each have twelve entries, so one index in 0..11 fits all
	 * three.
	 */
	public static String[] teamNames = new String[] {
			"#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#", "#"
	};

	private int queueValue;
	
	public static int[] rankTable = new int[] { 0, 1, 2, 3, 4, 5, 0, 1, 0,0,0,0 };
	
	public static int[] teamMoney = new int[] {
	100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
	};

	public static int userChoice = 0;

	public static int viewCount = 0;
	
	/**
	 * Both entries start at -1, which is never a valid array index and so cannot be mistaken for a
	 * real slot.
	 */
	public static int[] selectedTeams = {-1, -1};

	public static String displayNames[] = {"", "", "", ""};

	int[] playerCharacters = new int[4];
	
	public static int[] money = {100, 100, 100, 100};
	public static int[] bonusTable = {0,0,0,0};
	
	int clockValue;
	static int breakState = 0;

	static int lowestBall = 1;

	static int[] kbTable = new int[4];

	static long[] lbTimes = new long[4];

	int[] lagTable;

	static int[] nbTable = new int[4];

	int[] playerOrder;

	public static int winner = -1;

	int turnValue;

	int[] foulTable;

	int winnerIndex;

	int zoneValue;

	int clickCount;

	private AffineTrans cameraTrans;
	private AffineTrans tableTransform;
	private AffineTrans cueTransform;
	private AffineTrans shadowTransform;
	private AffineTrans viewTransform;
	private AffineTrans rotationTransform;
	private AffineTrans scaleTransform;
	private AffineTrans worldTransform;
	private AffineTrans tempTransform;
	private AffineTrans cushionTransform;
	private AffineTrans legsTransform;
	private AffineTrans coinTrans;
	private AffineTrans aimTransform;
	private FigureLayout overlayLayout;
	private FigureLayout cueLayout;
	private int ambientLevel;
	private int lightLevel;
	Figure leftCushionFigure;
	Figure rightCushionFigure;
	Figure topCushionFigure;
	Figure bottomCushionFigure;
	Figure[] ballFigures2;
	Texture tableTexture;
	Texture coinTexture;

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
	long updateTime;
	int screenLeft;
	int screenTop;
	int screenRight;
	int screenBottom;
	int infoIndex;

	public static int comboCount = 0;
	public static int bestCombo = 0;
	long jumpTime;
	
	byte stateCode;
	int[] animTable;
	boolean animRunning;
	int animDelay;
	boolean animLooping;
	int cursorPos;
	int textY;
	int textWidth;
	int textAreaHeight;
	char[] nameBuffer;
	int charCursor;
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

	public static int transitionX = 0;

	int ballCount;

	Font font;

	String errorMessage;

	int messageWidth;

	int messageHeight;

	Player[] players;

	int[] pocketXY;

	int[] pocketX;

	int[] pocketY;

	int pocketRadius;

	/**
	 * All eleven ball arrays have maxBalls entries, 16 here, so one index in 0..15 addresses the
	 * same slot in each.
	 */
	/**
	 * Positions are 16.16 fixed point, in whole table units shifted left 16. The cushions lie at x
	 * ±108 and y ±238 units.
	 */
	/**
	 * Ball state in 16.16 fixed point. Index 0 is the cue ball.
	 */
	static int[] ballX = new int[maxBalls];

	static int[] ballNumber = new int[maxBalls];

	static int[] ballY = new int[maxBalls];

	static int[] ballRadius = new int[maxBalls];

	static int[] ballAngle = new int[maxBalls];

	static int[] ballSpeed = new int[maxBalls];

	static int[] strikeSpeed = new int[maxBalls];

	static int[] ballHitSide = new int[maxBalls];

	static int[] ballLast = new int[maxBalls];

	static int[] ballFlag = new int[maxBalls];

	static int activeBalls = 0;

	static int idleBalls = 0;

	int cueStep;

	int dropCount;

	int pocketedTotal;

	int pocketedCounter;

	int[] ballFlags;

	int shotState;

	int shotPower;

	static int shotSpin;

	int shotAngle;

	int shotTarget;

	int shotPocket;

	int shotResult;

	static int replayCount = 0;

	int pauseTimer;

	int resetState;

	public static int restartCount = 0;

	int keyLock;

	int keyLeft = 1;

	int keyRight = 2;

	int keyActive;

	int totalScore;

	int highScore;

	int currentScore;

	int bonusScore;

	int []scoreTable;

	int []timeTable;

	int []scoreHistory;

	int scoreX;

	int scoreY;

	int scoreWidth;

	int scoreHeight;

	long lastTime;

	int frameTally;

	int framesPerSecond;

	HighScores highScores;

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

	int introStep;

	public static int waitTicks = 0;

	int splashX;

	int splashY;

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

	int cueOffsetStep;

	long pauseTime;

	long elapsedTime;

	short[] cosTable;

	short[] sinTable;

	short[] cosFineTable;

	int[] arcTable;

	int arcCount;

	/**
	 * 0x3ea is 1002, so valid indexes run 0..1001.
	 */
	static int[] angleTable = new int[0x3ea];

	private boolean initialized;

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
			/**
			 * Ball draw order, farthest first after sorting.
			 */
			drawOrder = new int[16];
	
	int cursorX = 0, cursorY = 0, cooldown = 0, lastKeyCode = 0;
	
	int aimWhilePlacing = 0;
	
	int scoreControl = 0;
	
	int spinCount = 0;
	
	int eventCount = 0;
	
	int enemyY = 0;
	
	int[] lengthTable = new int[16];
	
	int markX = 0, nudgeValue = 0, rowIndex = 0, timerValue = 0,
			unitScale = 0, varValue = 0, widthValue = 0, savedIndex = 0,
			yawValue = 0,
			iterCount = 0;
	
	int[] zoomTable = { 5, 3, 1, 0 }, angleSteps = { 10, 6, 2, 0 };
	
	int scaleX = 0, scaleY = 0, dropState = 0, collisionState = 0,
			eightBallPocket = 0, showTrajectory = 0, quality = 0, rotation = 0,
			widthStep = 0, xOffset = 0, yOffset = 0,
			moveX = 0, moveY = 0, moveZ = 0, dragX = 0, dragY = 0;
	
	int[] holdState = { 0, 0 };
	
	int breakPhase = 1, foulCount = 0, currentBall = 0,
			currentPocket = 0,
			aimCount2 = 0, sliceStep = 0, sliceCount = 0,
			cueX = 0, cueY = 0, rangeStart = 1, rangeEnd = 16,
			aimAngleRaw = 0, aimStep = 0, scoreStep = 0, angleTo = 0,
			strikeCount = 0, cpuBreak = 0, breakBoost = 0, aimState = 0,
			cueAngleDegrees = 0, turnAngle = 0, messageDelay = 0, frameDelay = 0;
	
	long frameTime = 0;
	
	private int resultFlag = 0;
	
	int[] scoreParts = { 0, 0, 0, 0 };
	
	int bounceCount = 0, holdTimer = 0, playerTwo = 0, turnTimer = 0,
			nextPlayer = 0, firstHitBall = 0,
			firstPocketed = 0, ballState = 0;
	
	int[] messageX = new int[4];
	
	long deadlineMillis = 0;
	
	int fadeState = 0;
	
	int[] framesWon = { 0, 0 };
	
	int winnerCharacter = -1, rollCount = 0;
	
	int[] foulCounts = { 0, 0 };
	
	int shotIndex = 0;
	
	int scoreSlot = 0, fadeStep = 0, skillLevel = 0;
	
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
			coinFigure2 = null, legsFigure = null,
			shadowFigure = null;
	Figure[] ballFigures = new Figure[11], ballFiguresAlt = new Figure[11];
	
	Figure cueFigure = null;
	
	Texture currentTexture = null, spareTexture = null;
	
	Effect3D mainEffect = new Effect3D(), fillEffect = new Effect3D();
	
	AffineTrans cameraTransform = new AffineTrans();
	
	private int shakeX = 0, shakeY = 0, shakeZ = 0;
	
	private int shakeTimer = 0;
	
	private int flashState = 0, flashTimer = 0;
	
	private int cameraMode = 0;
	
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
		sizeCode = skipCode = sleepCode = screenType = keyLayout = left_handed = 0;
		pixelGrid = new int[16][16];
		gridRow = 0;
		jumpTime = 0L;
		stateCode = 0;
		// These are Canvas key codes: 35 is KEY_POUND and 48 to 53 are KEY_NUM0 to KEY_NUM5.
		animTable = new int[] { 35, 48, 49, 52, 53, 51 };
		keyProgress = 0;
		animRunning = false;
		animDelay = 0;
		animLooping = false;
		cursorPos = 0;
		textY = 0;
		textWidth = 0;
		textAreaHeight = 0;
		nameBuffer = new char[10];
		charCursor = 0;
		textEnd = 0;
		textLength = 0;
		imageWidth = 3900;
		imageHeight = 2;
		font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		errorMessage = "";
		playerStage = 0;
		playerScore = 0;
		messageWidth = 0;
		messageHeight = 0;
		players = new Player[4];
		// Holds the same six points as pocketX and pocketY, interleaved as x,y pairs. All three
		// arrays must be edited together.
		pocketXY = new int[] { -7536640, 16121856, 7536640, 16121856, -7536640, -16121856, 7536640, -16121856,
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
		// maxBalls is a field, so it is set before this constructor body runs.
		ballFlags = new int[maxBalls];
		shotState = 0;
		aimPhase = 0;
		shotSpin = 0;
		ballStep = 0;
		shotTarget = 0;
		shotPocket = 0;
		shotResult = 0;
		pauseTimer = 1;
		resetState = 0;
		keyLock = 0;
		sceneNo = 0;
		inputMode = 0;
		inputLatch = 0;
		inputCount = 0;
		keyActive = 0;
		pendingChoice = -1;
		highScore = -1;
		currentScore = 0;
		bonusScore = 0;
		scoreTable = new int[4];
		timeTable = new int[4];
		scoreHistory = new int[4];
		roundShots = new int[4];
		scoreX = 0;
		scoreY = 0;
		scoreWidth = 0;
		scoreHeight = 0;
		lastTime = 0L;
		highScores = new HighScores();
		random = new Random();
		panelImage = null;
		buttonImage = null;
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
		menuSelection = 0;
		optionIndex = 0;
		optionValue = 0;
		optionTimer = 0;
		cueAngle = -100;
		cueOffsetStep = 0;
		frameStart = 0L;
		pauseTime = 0L;
		elapsedTime = 0L;
		// These sizes must match the loop bounds in buildTables: 360 whole degrees and 3600
		// tenths.
		sinTable = new short[360];
		cosTable = new short[360];
		sinFineTable = new short[3600];
		cosFineTable = new short[3600];
		spinTable = new int[100];
		arcCount = 0;
		initialized = false;
		lastKeyTime = 0L;
		pendingDigit = 0;
		initialized = false;
		client = null;
		isHost = false;
		babbleIndex = 0;
		babbleSuffixes = new String[] { "en-GB" };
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
				clipWidth = screenWidth;
				screenOffsetX = clipWidth >> 1;
				centerY = screenHeight / 2;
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

				logoBackImage = Image.createImage(new StringBuffer().append("/mfback").append(s).append(".png").toString());
				logoImage = Image.createImage(new StringBuffer().append("/dranevel").append(s).append(".png").toString());

				loadBabble("lang", "en-GB", -1);

				for (int i = 0, j = 0; i < glyphWidths.length; i++) {
					glyphOffset[i] = j;
					j += glyphWidths[i];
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

				screenOffsetX = screenWidth / 2; 
				centerY = screenHeight / 2; 

				highScores.saveLanguage(this, 0);
				highScores.loadHighScores(this, 0);
				highScores.saveTeams(this, 0);
				
				textScrollY = screenHeight; 
				
				// Ten spaces, matching the ten-character buffer made in the constructor.
				nameBuffer = "          ".toCharArray();
				if (highScores.hasRecord("name"))
				{
					hasProfile = true;
					highScores.saveNames(this, 0);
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
					goToScreen(1);
				}
			}
		}
		Pool.running = true;
	}

	/**
	 * Builds full-circle sine and cosine tables from one quarter-wave table, each pass filling one
	 * slot per quadrant. Table.cosine needs 91 entries because index 90 is read when i is 0.
	 * HighScores.fineCosine needs 901 for the same reason.
	 */
	public final void buildTables() {
		// Whole-degree tables built from the 0..90 degree quarter
		for (int i = 0; i < 90; i++) {
			cosTable[i] = Table.cosine[i];
			cosTable[i + 270] = Table.cosine[90 - i];
			cosTable[i + 180] = (short) -Table.cosine[i];
			cosTable[i + 90] = (short) -Table.cosine[90 - i];

			sinTable[i] = Table.cosine[90 - i];
			sinTable[i + 90] = Table.cosine[i];
			sinTable[i + 180] = (short) -Table.cosine[90 - i];
			sinTable[i + 270] = (short) -Table.cosine[i];
		}

		// Tenth-of-a-degree tables built from the 0..900 quarter
		for (int i = 0; i < 900; i++) {
			cosFineTable[i] = HighScores.fineCosine[i];
			cosFineTable[i + 2700] = HighScores.fineCosine[900 - i];
			cosFineTable[i + 1800] = (short) -HighScores.fineCosine[i];
			cosFineTable[i + 900] = (short) -HighScores.fineCosine[900 - i];

			sinFineTable[i] = HighScores.fineCosine[900 - i];
			sinFineTable[i + 900] = HighScores.fineCosine[i];
			sinFineTable[i + 1800] = (short) -HighScores.fineCosine[900 - i];
			sinFineTable[i + 2700] = (short) -HighScores.fineCosine[i];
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

			currentTexture = tableTexture = new Texture("/mfback4.bmp", true);
			tableFigure.setTexture(currentTexture);

			topCushionFigure = new Figure("/ptop"+".m" + "bac");
			bottomCushionFigure = new Figure("/pbottom"+".m" + "bac");
			leftCushionFigure = new Figure("/pleft"+".m" + "bac");
			rightCushionFigure = new Figure("/pright"+".m" + "bac");

			cueFigure = new Figure("/poolcue"+".m" + "bac");

			legsFigure = new Figure("/legs"+".m" + "bac");
			shadowFigure = new Figure("/shadow"+".m" + "bac");

			coinFigure = new Figure("/coin"+".m" + "bac");
			// currentTexture is reassigned for each texture and ends on coin2.bmp; tableTexture and
			// coinTexture keep the other two for releaseResources.
			currentTexture = coinTexture = new Texture("/coin.bmp", true);
			coinFigure.setTexture(currentTexture);
			
			coinFigure2 = new Figure("/coin"+".m" + "bac");
			currentTexture = new Texture("/coin2.bmp", true);
			coinFigure2.setTexture(currentTexture);

			tableTransform = new AffineTrans();
			cushionTransform = new AffineTrans();
			cueTransform = new AffineTrans();
			legsTransform = new AffineTrans();
			shadowTransform = new AffineTrans();
			coinTrans = new AffineTrans();
			viewTransform = new AffineTrans();
			rotationTransform = new AffineTrans();
			tempTransform = new AffineTrans();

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

			layout = new FigureLayout();

			// Every layout is centred on the screen centre, so screenWidth and screenHeight must
			// already be set by showNotify.
			layout.setCenter(screenWidth >> 1, screenHeight >> 1);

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
			// the scratch transforms the table, coin and cue drawing use
			rotXTrans = new AffineTrans(); rotYTrans = new AffineTrans(); rotZTrans = new AffineTrans();
			camTrans = new AffineTrans(); eyeTrans = new AffineTrans(); lookTrans = new AffineTrans();
			worldTrans = new AffineTrans(); offsetTrans = new AffineTrans(); tiltTrans = new AffineTrans();
			headingTrans = new AffineTrans(); tempTrans = new AffineTrans();
			combinedTrans = new AffineTrans(); viewTrans = new AffineTrans(); projTrans = new AffineTrans();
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
			// as the back key does: help and quit return to this pause menu
			inGame = 1;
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

		highScores.loadHighScores(this, 1);

		Pool.running = false;
		for (int i = 0; i < 10; i++) {
			ballFigures[i].dispose();
		}

		tableFigure.dispose();
		cueFigure.dispose();
		currentTexture.dispose();
		tableTexture.dispose();
		coinTexture.dispose();

		tableFigure2.dispose();
		coinFigure.dispose();
		coinFigure2.dispose();
		leftCushionFigure.dispose();
		rightCushionFigure.dispose();
		topCushionFigure.dispose();
		bottomCushionFigure.dispose();
		legsFigure.dispose();
		shadowFigure.dispose();

		// Only a client session is disconnected here. The session buffers are dropped in every
		// case.
		if (currentMode == stateClient) {
			disconnect();
		}
		pendingBytes = null;
		outBuffer = null;
		System.gc();
	}

    public static String sessionTag;
    public static String inquiryText;
    public static int[] tempPair;
    public static String[] labels;
    public static int statusValue;
    public static int imageTick;
    public static int rectPhase;
    public static String stringText;
    public static long timeStamp;
    public static long lastStamp;
    public static int arcState;
    static 
    {
        PoolCanvas.running = false;
        PoolCanvas.autoPlayLocked = false;
        PoolCanvas.sessionTag = "SESSION";
        PoolCanvas.cancelText = "";
        PoolCanvas.inquiryText = "";
        PoolCanvas.tempPair = new int[2];
        PoolCanvas.labels = new String[2];
        PoolCanvas.boxedPair = new Integer[2];
        PoolCanvas.cosScale = 400;
        PoolCanvas.pot = 0;
        PoolCanvas.pauseA = -1;
        PoolCanvas.pauseB = -1;
        PoolCanvas.responseStep = -1;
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
    public static int classState;
    public static String[] urlNames;
    int agentValue;
    int fontValue;
    int friendlyValue;
    private int fontSize;
    private int[] identityBuf;
    int spinSetting;
    private int tossStep;
    public static int pocketTotal;
    /**
     * Ten entries per degree, read as angle * 10 + angleIndex; with angleIndex 0 the last index
     * used is 3590.
     */
    short[] sinFineTable;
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
            this.activeRoute = this.levelSetups[this.trainingLevel];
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
        this.firstHitBall = 0;
        // breakPhase 1 marks the opening shot. updateTurn decrements it at the end of every turn.
        this.breakPhase = 1;
        PoolCanvas.frameOver = 0;
        this.tossStep = 0;
        PoolCanvas.currentPlayer = 0;
        this.holdTimer = 0;
        this.playerTwo = 0;
        this.aimState = 0;
        this.spinSetting = 0;
        this.showTrajectory = 0;
        this.ballState = 0;
        this.cpuBreak = 0;
        PoolCanvas.placingCueBall = 1;
        PoolCanvas.strokeStage = 0;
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
            this.ballCount = this.levelSetups[this.trainingLevel].length / 2;
        }
        else {
            this.ballCount = 16;
        }
        // Clears all ballSlots, not just ballCount, so a smaller rack does not inherit
        // moving or pocketed balls from a larger one.
        for (int i = 0; i < PoolCanvas.ballSlots; ++i) {
            PoolCanvas.ballSpeed[i] = 0;
            PoolCanvas.ballInPlay[i] = 0;
        }
        this.placeBalls();
        for (int i = 0; i < 16; ++i) {
            PoolCanvas.ballFlag[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            PoolCanvas.messageKinds[i] = 0;
        }
        PoolCanvas.cuePull = -70;
        PoolCanvas.aimHeading = 0;
        PoolCanvas.lowestBall = 1;
        for (int i = 0; i < PoolCanvas.ballSlots; ++i) {
            this.ballFlags[i] = 0;
            PoolCanvas.ballLast[i] = -1;
        }
        this.pocketedTotal = 0;
        this.dropState = 0;
        this.activeFlag = 1;
        this.idleFlag = 0;
        PoolCanvas.pocketTotal = 0;
        PoolCanvas.frameOver = 0;
        this.resetState = 0;
        this.maxTurns = 5;
        this.cueAngle = -100;
        this.scoreTable[0] = 0;
        this.timeTable[0] = 0;
        this.activeFlag = 0;
        this.buildAimList();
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
            if (PoolCanvas.pauseA == 0 || PoolCanvas.pauseB == 0 || PoolCanvas.responseStep == 0 || (PoolCanvas.running && PoolCanvas.screenId == 55)) {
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
        this.paintScreen(graphics);
    }
    
    private void updatePhysics() {
        int count = 0;
        for (int i = 0; i < this.ballCount; ++i) {
            // Balls with a positive ballInPlay are neither moved nor collided.
            if (PoolCanvas.ballInPlay[i] <= 0) {
                final int oldX = PoolCanvas.ballX[i];
                final int oldY = PoolCanvas.ballY[i];
                this.moveBall(i, PoolCanvas.ballAngle[i], PoolCanvas.ballSpeed[i]);
                if (PoolCanvas.ballSpeed[i] > 0) {
                    // For example, speed 250 adds 50 to ballRollAngle this tick.
                    PoolCanvas.ballRollAngle[i] += PoolCanvas.ballSpeed[i] / 5;
                }
                if (i == 0) {
                    if (this.collisionState == 1 && PoolCanvas.ballY[0] < 600 && PoolCanvas.placingCueBall == 0) {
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
                        // Each even j picks one x,y pair from pocketXY, six pairs in the same
                        // 16.16 units as ballX. ballHitSide stores j, so the pocket ids tested in
                        // updateTurn (2, 4, 6, 8) are these even offsets.
                        if (this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], this.pocketXY[j], this.pocketXY[j + 1]) < this.pocketRadius << 16) {
                            // While placingCueBall is positive the cue ball cannot drop. It is nudged
                            // toward the origin in steps of 8 until it is outside the pocket
                            // radius.
                            if (i == 0 && PoolCanvas.placingCueBall > 0) {
                                while (this.distance(PoolCanvas.ballX[i], PoolCanvas.ballY[i], this.pocketXY[j], this.pocketXY[j + 1]) < this.pocketRadius << 16) {
                                    this.moveBall(i, this.angleBetween(PoolCanvas.ballX[i], PoolCanvas.ballY[i], 0, 0), 8);
                                }
                            }
                            else {
                                // Any other ball snaps to the pocket centre before pocketBall
                                // runs. The pocket of ball 8 is also kept in eightBallPocket.
                                PoolCanvas.ballX[i] = this.pocketXY[j];
                                PoolCanvas.ballY[i] = this.pocketXY[j + 1];
                                this.pocketBall(i);
                                PoolCanvas.ballHitSide[i] = j;
                                if (i == 8) {
                                    this.eightBallPocket = j;
                                }
                            }
                        }
                    }
                }
                // Side cushions sit at x = ±108 units (7077888 = 108 << 16). A ball past them
                // bounces (angle 360 - a) only when |y| is at least pocketRadius / 2 units. Inside
                // that middle band it is not reflected, and it is only clamped while placingCueBall is
                // positive. pocketRadius 20 gives a band of ±655360.
                if (PoolCanvas.ballX[i] < -7077888) {
                    if (PoolCanvas.placingCueBall > 0) {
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
                    if (PoolCanvas.placingCueBall > 0) {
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
                    if (PoolCanvas.placingCueBall > 0) {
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
                    if (PoolCanvas.placingCueBall > 0) {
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
                                            if (i == 0 && PoolCanvas.lastBallIndex == 0 && dist < hitRadius << 16 && this.firstHitBall == 0) {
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
                                                if (this.breakBoost == 1 && i == 0) {
                                                    // Speed transfer: with speed 400 the struck ball
                                                    // gets 560 on a breakBoost shot (140%) or 360
                                                    // otherwise (90%), and the mover keeps 200 (50%).
                                                    // breakBoost is cleared after one use.
                                                    PoolCanvas.ballSpeed[j] = PoolCanvas.ballSpeed[i] * 140 / 100;
                                                    this.breakBoost = 0;
                                                }
                                                else {
                                                    PoolCanvas.ballSpeed[j] = PoolCanvas.ballSpeed[i] * 90 / 100;
                                                }
                                                PoolCanvas.ballSpeed[i] = PoolCanvas.ballSpeed[i] * 50 / 100;
                                                // firstHitBall stays 0 until the cue ball first
                                                // touches another ball, then holds that ball's index
                                                // for the rest of the turn. Ball 0 is the cue ball,
                                                // so 0 can mean that nothing has been touched yet.
                                                // updateTurn judges fouls from this value and clears
                                                // it afterwards.
                                                if (i == 0 && this.firstHitBall == 0) {
                                                    this.firstHitBall = j;
                                                    // After first contact, a aimSpinY below -4 caps the
                                                    // cue ball at speed 8.
                                                    if (PoolCanvas.aimSpinY < -4 && PoolCanvas.ballSpeed[i] > 8) {
                                                        PoolCanvas.ballSpeed[i] = 8;
                                                    }
                                                    if (this.collisionState == 1) {
                                                        this.collisionState = 2;
                                                    }
                                                }
                                            }
                                            if (PoolCanvas.ballSpeed[i] > 500) {
                                                this.playTone(80, 30, 50);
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
                        // Cue ball only: frameTable[aimSpinY + 7] is added on top of the -3 drag,
                        // shifted left 4. aimSpinY must therefore be -7 or more and keep the index
                        // inside the table. A table value of -1 becomes an extra -16 per tick.
                        PoolCanvas.ballSpeed[i] += this.frameTable[PoolCanvas.aimSpinY + 7] << 4;
                        // When aimSpinY is positive and the cue ball comes to rest, it reverses at
                        // aimSpinY * strikeSpeed[0] / 30. For example, aimSpinY 3 with a speed of 200
                        // gives 20. aimSpinY is then zeroed, so this happens only once until it is
                        // set again.
                        if (PoolCanvas.aimSpinY > 0 && PoolCanvas.ballSpeed[i] <= 0) {
                            PoolCanvas.ballSpeed[i] = PoolCanvas.aimSpinY * PoolCanvas.strikeSpeed[0] / 30;
                            PoolCanvas.ballAngle[i] += 180;
                            if (PoolCanvas.ballAngle[i] >= 360) {
                                PoolCanvas.ballAngle[i] -= 360;
                            }
                            PoolCanvas.aimSpinY = 0;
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
        PoolCanvas.ballX[ball] += this.cosFineTable[angle * 10 + PoolCanvas.angleIndex] * speed >> 4;
        PoolCanvas.ballY[ball] += this.sinFineTable[angle * 10 + PoolCanvas.angleIndex] * speed >> 4;
    }
    
    private void updateTurn() {
        final int baseY = 60;
        final int lineGap = 20;
        // Mode 3: frameOver becomes 2 only when the goal for cursorX is met, and 1 otherwise,
        // always 1 if the cue ball went in. The goals are: 0, ball 1 into pocket 2 and hit first;
        // 1, ball 8 into pocket 6 and hit first; 2, balls 1 and 2 both off the table; 3, ball 1
        // into pocket 8 without ball 2 touched first; 4, ball 3 into pocket 8; 5, ball 1 into
        // pocket 6 and ball 2 into pocket 4. A cursorX above 5 leaves frameOver unchanged.
        if (PoolCanvas.gameMode == 3) {
            switch (this.trainingLevel) {
                case 0: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 2 && this.firstHitBall == 1) {
                        PoolCanvas.frameOver = 2;
                        break;
                    }
                    PoolCanvas.frameOver = 1;
                    break;
                }
                case 1: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[8] >= 1 && PoolCanvas.ballHitSide[8] == 6 && this.firstHitBall == 8) {
                        PoolCanvas.frameOver = 2;
                        break;
                    }
                    PoolCanvas.frameOver = 1;
                    break;
                }
                case 2: {
                    if (PoolCanvas.ballInPlay[0] >= 1 || PoolCanvas.ballInPlay[1] == 0 || PoolCanvas.ballInPlay[2] == 0) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    PoolCanvas.frameOver = 2;
                    break;
                }
                case 3: {
                    if (PoolCanvas.ballInPlay[0] >= 1 || this.firstHitBall == 2) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 8) {
                        PoolCanvas.frameOver = 2;
                        break;
                    }
                    PoolCanvas.frameOver = 1;
                    break;
                }
                case 4: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[3] >= 1 && PoolCanvas.ballHitSide[3] == 8) {
                        PoolCanvas.frameOver = 2;
                        break;
                    }
                    PoolCanvas.frameOver = 1;
                    break;
                }
                case 5: {
                    if (PoolCanvas.ballInPlay[0] >= 1) {
                        PoolCanvas.frameOver = 1;
                        break;
                    }
                    if (PoolCanvas.ballInPlay[1] >= 1 && PoolCanvas.ballHitSide[1] == 6 && PoolCanvas.ballInPlay[2] >= 1 && PoolCanvas.ballHitSide[2] == 4) {
                        PoolCanvas.frameOver = 2;
                        break;
                    }
                    PoolCanvas.frameOver = 1;
                    break;
                }
            }
            // Returning here skips the end-of-turn clearing below, so firstPocketed, firstHitBall,
            // foulCount, ballFlag and breakPhase carry over until resetGame starts the next shot.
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
                    this.cpuBreak = 1;
                }
                PoolCanvas.aimHeading = 0;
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
            else if ((PoolCanvas.gameMode != 1 || this.messageState != 1) && ((PoolCanvas.gameVariant == 1 && this.firstHitBall > 8 && PoolCanvas.currentPlayer == 0) || (PoolCanvas.gameVariant == 2 && this.firstHitBall < 8 && PoolCanvas.currentPlayer == 0) || (PoolCanvas.gameVariant == 1 && this.firstHitBall < 8 && PoolCanvas.currentPlayer == 1) || (PoolCanvas.gameVariant == 2 && this.firstHitBall > 8 && PoolCanvas.currentPlayer == 1) || (PoolCanvas.gameMode != 2 && this.firstHitBall == 8 && PoolCanvas.currentPlayer == 0 && PoolCanvas.gameVariant == 1 && !this.lowGroupCleared()) || (PoolCanvas.gameMode != 2 && this.firstHitBall == 8 && PoolCanvas.currentPlayer == 0 && PoolCanvas.gameVariant == 2 && !this.highGroupCleared()) || (PoolCanvas.gameMode != 2 && this.firstHitBall == 8 && PoolCanvas.currentPlayer == 1 && PoolCanvas.gameVariant == 1 && !this.highGroupCleared()) || (PoolCanvas.gameMode != 2 && this.firstHitBall == 8 && PoolCanvas.currentPlayer == 1 && PoolCanvas.gameVariant == 2 && !this.lowGroupCleared()))) {
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                if (this.firstHitBall == 0) {
                    this.showMessage(PoolCanvas.spriteBreak, 0, baseY + lineGap, 2000);
                }
                else {
                    if (this.firstHitBall == 8) {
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
            else if (PoolCanvas.gameMode == 2 && PoolCanvas.ballInPlay[9] >= 1 && this.firstHitBall == PoolCanvas.lowestBall && PoolCanvas.lowestBall == 9) {
                this.endGame(PoolCanvas.currentPlayer, 0);
            }
            else if (PoolCanvas.gameMode == 2 && this.firstHitBall != PoolCanvas.lowestBall) {
                this.clearMessages();
                this.updateTargetBall();
                this.showMessage(PoolCanvas.spriteHeader, 0, baseY, 2000);
                this.showMessage(PoolCanvas.spriteRack, 0, baseY + lineGap, 2000);
                this.showMessage(PoolCanvas.spriteRack + 1, 0, baseY + lineGap + lineGap, 2000);
                this.switchPlayer();
                this.giveBallInHand();
            }
            else if (PoolCanvas.gameMode == 2 && this.ballFlags[PoolCanvas.lowestBall] == 1) {
                this.holdState[PoolCanvas.currentPlayer] = 0;
                this.updateTargetBall();
            }
            else if (PoolCanvas.gameMode == 2 && this.firstHitBall == PoolCanvas.lowestBall && this.anyBallPocketed()) {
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
            else if (PoolCanvas.gameMode == 1 && this.firstHitBall == 0 && PoolCanvas.ballInPlay[0] == 0) {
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
        // In mode 2 a pocketed ball 9 returns to the table unless frameOver is set.
        if (PoolCanvas.gameMode == 2 && PoolCanvas.ballInPlay[9] >= 1 && PoolCanvas.frameOver == 0) {
            this.respotBall(9);
        }
        // Resetting firstHitBall to 0 restarts first-contact tracking in updateBalls. ballFlag is
        // cleared from slot 1 up; slot 0 is kept.
        this.firstPocketed = 0;
        this.firstHitBall = 0;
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
        PoolCanvas.cuePull = -70;
        PoolCanvas.strokeStage = 0;
        PoolCanvas.placingCueBall = 1;
        // -1 keeps the cueMode radius rules in updateBalls switched off.
        PoolCanvas.cueMode = -1;
        PoolCanvas.lastBallIndex = 0;
        PoolCanvas.ballInHand = 0;
        PoolCanvas.gameVariant = 0;
        PoolCanvas.aimSpinY = 0;
        PoolCanvas.spinAmount = 0;
        PoolCanvas.spinTarget = 0;
        PoolCanvas.frameOver = 0;
        PoolCanvas.currentPlayer = 0;
        PoolCanvas.lowestBall = 1;
        PoolCanvas.messageKinds = new int[4];
        PoolCanvas.aimHeading = 0;
        // ballSlots is set before the per-ball arrays are sized from it. The loops that use a
        // literal 16 assume this length.
        PoolCanvas.ballSlots = 16;
        PoolCanvas.pocketTotal = 0;
        PoolCanvas.ballX = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballY = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballRollAngle = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballAngle = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballSpeed = new int[PoolCanvas.ballSlots];
        PoolCanvas.strikeSpeed = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballInPlay = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballHitSide = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballLast = new int[PoolCanvas.ballSlots];
        PoolCanvas.ballFlag = new int[PoolCanvas.ballSlots];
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


	public static String statusText = "";

	public static int fillFlag = 0;
	public static String[] variantNames = {"US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL"};

	int lastAngle = 0;
	int lastTarget = 0;

	static int movesEnabled = 1;

	int aimDirection;
	
	// message slots
	static int[] messageKinds = new int[4];
	static long[] messageExpiry = new long[4];
	static int[] messageY = new int[4];
	
	static Image ballIcons;

	static int clipWidth;



	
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
				ballY[0] += 60 * sinTable[aimDirection];
				collisionVectorLength++;
				// Each of the six x,y pairs in pocketXY is a pocket point; a cheap box test
				// runs before distance is called.
				for (int i = 0; i < 12; i +=2) {
					if (((ballX[0] - pocketXY[i])  >= -1200000) && ((ballX[0] - pocketXY[i]) <= 1200000) &&
							((ballY[0] - pocketXY[(i) + 1])>= -1200000) && ((ballY[0] - pocketXY[(i) + 1]) <= 1200000) &&
								(distance(ballX[0], ballY[0], pocketXY[i], pocketXY[i + 1])) < (pocketRadius << 16)) {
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
				for (int i = 1; i < ballCount; i++) {
					// Only balls whose ballInPlay is zero or less can block or be targeted.
					if (ballInPlay[i] <= 0) {
					  if (((ballX[0] - ballX[i]) >= -1200000) && ((ballX[0] - ballX[i]) <= 1200000) &&
							 ((ballY[0] - ballY[i]) >= -1200000) && ((ballY[0] - ballY[i]) <= 1200000) &&
								 (distance(ballX[0], ballY[0], ballX[i], ballY[i])) < 917504) {
							collisionBall = i;
							if (gameMode == 2 && collisionBall == lowestBall) {
								isFirstCollision = true;
							} else if (gameVariant == 1 && i > 8) {
								isFirstCollision = true;
							} else if (gameVariant == 2 && i < 8) {
								isFirstCollision = true;
							} else if (gameVariant == 1 && highGroupCleared() && i == 8) {
								isFirstCollision = true;
							} else if (gameVariant == 2 && lowGroupCleared() && i == 8) {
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
	
	
	
	private void endGame(int turnKind, int message) {
		// While frameOver is set, paintMessages draws nothing.
		frameOver = 1;
		winner = turnKind;
		winnerCharacter = -1;
		framesWon[turnKind]++;
		if (message != 0) {
			messageDelay = message;
			frameTime = System.currentTimeMillis() + 4000;
		}
	}
	   

	
	static final void drawTurnIndicator(Graphics g, int x, int y, int turnFlag) {
		int imageOffset = 0;
		if (gameMode == 2) {
		    // The 13x13 clip shows one frame of the icon strip, which is shifted left by frame
		    // times 13; frame 3 draws the strip at x - 39.
		    g.setClip(x, y, 13, 13);
			g.drawImage(ballIcons, x - (lowestBall + 3) * 13, y, 0);
		} else {
            g.setClip(x, y, 13, 13);
			if (gameMode == 1 || movesEnabled == 1) {
				imageOffset = 2;
            }
            if (gameVariant == 1) {
                g.drawImage(ballIcons, x - (1 - turnFlag + imageOffset) * 13, y, 0);
            } else if (gameVariant == 2) {
                g.drawImage(ballIcons, x - (turnFlag + imageOffset) * 13, y, 0);
            }
		}
		// Restore the full clip so later drawing is not confined to the icon.
		g.setClip(0, 0, clipWidth, screenHeight);
	}
	
	
	private void showMessage(int messageType, int x, int y, int messageDelay) {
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
		if (frameOver > 0) {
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
	
	
	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int ratio = 0; 
		int negative = 0;
		int finalAngle = 0;
		
		// Shifting by 10 keeps the sum of squares inside int range: the largest y gap, 31195136,
		// becomes 30464, and its square is about 928 million.
		int scaledX1 = x1 >> 10;
		int scaledY1 = y1 >> 10;
		int scaledX2 = x2 >> 10; 
		int scaledY2 = y2 >> 10; 
		int dx = scaledX1 - scaledX2;
		int dy = scaledY1 - scaledY2;
		
		int distance = isqrt(dx * dx + dy * dy);
		// Coincident points would otherwise divide by zero.
		if (distance < 1) {
			distance = 1;
        }
		// The ratio of the smaller component to the distance, times 1000, indexes angleTable.
		if (Math.abs(dx) < Math.abs(dy)) {
			ratio = (dx * 1000) / distance;
			if (ratio < 0) {
				ratio = -ratio;
				negative = 1;
            }
			if (ratio >= angleTable.length) {
				ratio = ratio - angleTable.length;
            }
			finalAngle = angleTable[ratio];
			if (negative == 1) {
				finalAngle = 90 - finalAngle;
			} else if (dx >= 0) {
				finalAngle = 270 + finalAngle;
            }
			if (dy < 0) {
				finalAngle = 180 - finalAngle;
            }
		} else {
			ratio = (dy * 1000) / distance;
			if (ratio < 0) {
				ratio = -ratio;
				negative = 1;
            }
			finalAngle = angleTable[ratio];
			if (negative == 1) {
				finalAngle = 180 - finalAngle;
            }
			if (dx > 0) {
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

	// main game flags
	public static int playerBet = 0;
	public static String peerAddress = "";
	public static String peerDisplayName = "";

	// flag definitions
	public static int flagInit = 1;
	/**
	 * Each flag is its own bit in flagBits. A new flag needs an unused power of two; 8 is free, while 1
	 * and 256 are flagShot and flagAim above.
	 */
	public static int flagAck = 2;
	public static int flagToss = 4;
	public static int flagCharacter = 16;
	public static int flagChoice = 32;
	public static int flagBet = 64;
	public static int flagForfeit = 128;
	public static int flagName = 512;
	public static int flagSettings = 1024;

	public static int[] remoteValues = new int[2];
	public static String[] remoteNames = new String[2];
	public static Integer[] remoteScores = new Integer[2];
	public static int remoteState = -1;
	public static int tossResult = 0;
	public static int betTimer = 0;
	public static int nicknameStatus = -1;
	public static int nicknameSaved = -1;
	public static String fetchedNickname = "";
	public static int topScoresStep = -1;
	public static int serverResponse = -1;
	public static boolean onlineSession = false;
	public static String topScores = "";
	public static int challengeGameId = 0;
	public static int statsRequest = 0;
	public static String statsResult = "";
	public static String savedOpponent = "";
	public static int resumeStep = 0;
	public static long sessionStart = -1L;
	public static int pendingRequest = -1;
	public static int opponentChoice = -1;
	public static int challengeType = 0;
	public static int requestCount = 0;
	public static int pingCount = 0;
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
	static String[] deviceNames = new String[8];
	static int textLineCount;
	public static int tossSide = 0;
	private static String inputText = "";
	private static String savedText = "";
	public static int quickMessageIndex = -1;
	public static int quickMessageTimer = 0;
	String[] difficultySuffixes = { "_N", "_M", "_H", "_P" };
	int errorTimer = 0;
	private boolean teamMode = false;
	int returnScreen = -1;
	int retryCount = 0;
	private static long serviceId = 256L;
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
	int searchTransId = 0;
	public static byte[] packet;
	public static L2CAPConnection connection;
	private boolean serviceFound = false;
	private boolean searchDone = false;
	private int connectState = 0;
	private boolean searching = false;
	private int joinStep = 0;
	private int hostStep = 0;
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
	int playMode;
	int connectMode;
	int[] characterStats;
	int[] characterSkills;
	int[] characterPowers;
	int[] portraitFrames = spriteData;
	int[] reactionWidths = segmentLengths;
	int[] reactionOffsets = segmentOffsets;
	int[] reactionX = dxTable;
	int[] reactionY = dyTable;
	int reactionSet;
	int[] gameStats = new int[1];
	int buttonFrame = layoutMode;
	int[] buttonFrames = menuBox;
	int barOffset;
	int barShift;
	int trainingLevel;
	public static int cuePull = -70;
	public static int pendingShots = 0;
	public static int framesToWin = 1;
	public static int currentFrame = 1;
	int[] characterSpriteX = { 0, 60, 120, 180, 240, 300 };
	int[] characterWidths = { 60, 60, 60, 60, 60, 60 };
	static int firstShot = 1;
	static int lastPotted = -1;
	public static int playerCharacter = 0;
	public static int opponentCharacter = 0;
	int opponentNameId;
	int slideX;
	int characterSlide;
	int betStage;
	int tournamentRound;
	int playerCount;
	public static int matchLength = 0;
	int rankingScroll;
	int firstPlayer;
	int practiceScore;
	public static int pottedThisTurn = 0;
	public static int foulsThisTurn = 0;
	public static int cushionHits = 0;
	public static int firstContact = 0;
	public static boolean hasProfile = false;
	private int confirmDelete;
	public static int teamCursor = 0;
	public static int teamEditStep = 0;

	/**
	 * Nothing is drawn or updated while painting is off.
	 */
	public final void paintScreen(Graphics graphics) {
		if (!initialized)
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
					loadModels();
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
					barFrontImage = Image.createImage("/barfront.png");
					barmanImage = Image.createImage("/barman.png");
					girlsImage = Image.createImage("/girls.png");
				}
				if (introStep == 6) {
					// load strings
					loadMusic();
					textPage = 0;
				}
				if (introStep == 7)
					handImage = Image.createImage("/hand.png");
				if (introStep == 10) {
					menuImage = Image.createImage("/boards.png");
					neonImage = Image.createImage("/neon.png");
					lightsImage = Image.createImage("/lights.png");
					backballImage = Image.createImage("/backball.png");
					arrowImage = Image.createImage("/arrows.png");
					powerImage = Image.createImage("/strength.png");
					modesImage = Image.createImage("/modes.png");
					pocketImage = Image.createImage("/radar.png");
					coinsImage = Image.createImage("/coins.png");
					spinImage = Image.createImage("/cueball.png");
					sayImage = Image.createImage("/say.png");
					thinkImage = Image.createImage("/think.png");
					chrbackImage = Image.createImage("/chrback.png");
					ballIcons = Image.createImage("/statball2.png");
					helpkeysImage = Image.createImage("/helpkeys.png");
					dollarImage1 = Image.createImage("/dollar1.png");
					dollarImage2 = Image.createImage("/dollar2.png");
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
			renderFrame(graphics);

			// activeBalls is 1 while any ball has speed. wasMoving keeps the previous frame's
			// value so the stop can be detected.
			wasMoving = activeBalls;
			activeBalls = 0;
			for (int ball = 0; ball < ballCount; ball++)
				if (ballSpeed[ball] > 0)
					activeBalls = 1;

			// Physics runs four steps per frame while balls move.
			if (activeBalls > 0) {
				updatePhysics();
				updatePhysics();
				updatePhysics();
				updatePhysics();
			}

			// idleBalls keeps a stop counted as moving for a few more frames, delaying the end
			// of the shot.
			if (activeBalls == 0 && idleBalls > 0) {
				idleBalls--;
				activeBalls = 1;
			}

			// With the table still and shots counted but none pending, flagAck is raised again
			// each frame.
			if (activeBalls == 0 && wasMoving == 0 && pendingShots == 0 && shotCount > 0)
				flagBits |= flagAck;

			// all balls just stopped: finish the shot
			if (wasMoving == 1 && activeBalls == 0) {
				// This runs on the one frame the balls come to rest.
				wasMoving = 0;
				flagBits |= flagAck;
				// The cue ball position is kept before endTurn and updateTurn run.
				cueX = ballX[0];
				cueY = ballY[0];
				endTurn();
				lastPotted = -1;
				// updateTurn runs before the per-turn counters below are cleared, so it sees
				// this shot's pots, fouls and contacts.
				updateTurn();
				cuePull = -70;
				// The computer takes the turn when there is no human opponent, or in a running
				// game marked autoPlayLocked. The same test sets aimTarget below.
				if (currentPlayer == 1 && (ballInHand == 0 || running && autoPlayLocked))
					aimState = 1;
				for (int ball = 0; ball < ballCount; ball++)
					ballFlags[ball] = 0;
				foulCount = 0;
				pottedThisTurn = 0;
				foulsThisTurn = 0;
				cushionHits = 0;
				firstContact = 0;
				if (currentPlayer == 1 && (ballInHand == 0 || running && autoPlayLocked))
					aimTarget = ballY[0];
				resetShot();
				// the settle time resetShot sets serves the next stroke, not this finished shot
				idleBalls = 0;
				// A running game is saved once the shot is judged, so a resume gives the turn to
				// the player who was to play.
				if (running && !autoPlayLocked)
					highScores.saveGameState(this, 1);
				// nextTurn comes last, after the shot state is reset.
				nextTurn();
			}

			// Aiming runs while frameOver is 0 or less, and input only at exactly 0.
			if (frameOver <= 0)
				updateAim();
			if (frameOver == 0)
				tick();
			if (frameOver == 0)
				updateAnimation();

			HighScores.drawHud(this, graphics);

			int textY = 100 * screenHeight / 220;
			int lineHeight = 20 * screenHeight / 220;

			if (gameMode == 3) {
				if (frameOver > 0) {
					drawMenu(graphics, getBabbleWord(trainingTitle) + (1 + trainingLevel), 0, 0, true);
					if (frameOver == 1) {
						drawSoftKeys(graphics, 3, 3);
						drawCenteredText(graphics, getBabbleWord(trainingFailText), textY, 0, screenHeight);
						drawCenteredText(graphics, getBabbleWord(trainingFailText2), textY + lineHeight, 0, screenHeight);
					}
					if (frameOver == 2) {
						drawSoftKeys(graphics, 3, 3);
						drawCenteredText(graphics, getBabbleWord(trainingPassText), textY, 0, screenHeight);
						drawCenteredText(graphics, getBabbleWord(trainingPassText2), textY + lineHeight, 0, screenHeight);
					}
					if ((keyMask & keySelect) == keySelect || keyCode == -6) {
						// State 1 reopens the same training level. Any other state moves on and
						// wraps after level 5, since case 23 indexes six texts by trainingLevel.
						if (frameOver == 1) {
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
						frameOver = 1;
						stopSound(1);
						keyLock = 1;
						break;
					}
				}
			} else if (frameOver == 1) {
				if (frameTime > System.currentTimeMillis()) {
					drawCenteredText(graphics, getBabbleWord(roundTitle), textY - lineHeight - lineHeight, 0, screenHeight);
					// 1 - winner is the other player's index. Against the computer, its character
					// name is shown instead of a display name.
					if (ballInHand == 0 && 1 - winner == 1)
						drawCenteredText(graphics, getBabbleWord(opponentNameId), textY - lineHeight, 0, screenHeight);
					else
						drawCenteredText(graphics, displayNames[1 - winner], textY - lineHeight, 0, screenHeight);
					drawCenteredText(graphics, getBabbleWord(messageDelay), textY, 0, screenHeight);
					drawCenteredText(graphics, getBabbleWord(messageDelay + 1), textY + lineHeight, 0, screenHeight);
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
			if ((keyMask & keyBack) != keyBack && keyCode != -7 || frameOver != 0 || keyLock != 0)
				break;

			// open the pause menu
			screenId = 4;
			// inGame 1 lets help and quit return to the pause menu instead of the main menu.
			keyLock = 1;
			transitionX = 0;
			imageWidth = 3900;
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

			if (((keyMask & keyBack) == keyBack || keyCode == -7) && animState == 0) {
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
				if ((keyMask & keyDown) == keyDown && animState == 0 && rankingScroll > minScroll)
					rankingScroll -= 10;
				if ((keyMask & keyUp) == keyUp && animState == 0 && rankingScroll < 0)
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
						soundEnabled = 1 - soundEnabled;
						if (soundEnabled == 1)
							playMusic(1);
						else
							stopSound(1);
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
			if (animState == 0) {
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

			textWidth = clipWidth - (clipWidth >> 3);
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
					drawText(graphics, getBabbleWord(text), screenOffsetX + 4, textAreaTop + 9, 0, screenHeight);
					for (int line = 0; line < 4; line++)
						drawText(graphics, getBabbleWord(text + 1 + line), screenOffsetX - 14, textAreaTop + 37 + line * 20, 0, screenHeight);
				} else {
					// Only lines inside the text window are drawn. Wide lines wrap, and
					// drawWrappedText returns the advanced y.
					for (int line = 0; line < entryCounts[text]; line++) {
						if (textY - scrollOffset > textTop - height && textY - scrollOffset < textTop + textAreaHeight - 2) {
							// lines wider than the screen are wrapped
							if (measureText(getBabbleWord(text + line)) >= clipWidth)
								textY = drawWrappedText(graphics, getBabbleWord(text + line), textY, height, scrollOffset, textTop, textAreaHeight - 2);
							else
								drawCenteredText(graphics, getBabbleWord(text + line), textY - scrollOffset, textTop, textAreaHeight - 2);
						}
						textY += height;
					}
				}
			}

			// The full clip is restored before the arrows are drawn.
			graphics.setClip(0, 0, clipWidth, screenHeight);

			if ((keyMask & keyDown) == keyDown && textY - scrollOffset > textAreaTop + textAreaHeight)
				scrollOffset += 20;
			if ((keyMask & keyUp) == keyUp && scrollOffset > 0)
				scrollOffset -= 20;

			if (((keyMask & keyBack) == keyBack || keyCode == -7) && animState == 0)
				changeScreen(5, 1);

			drawScrollArrows(graphics, screenHeight - 16, scrollOffset > 0 ? 1 : 0, textY - scrollOffset > textAreaTop + textAreaHeight ? 1 : 0);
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
			graphics.drawImage(barFrontImage, -(scrollPositions[1] >> 8) + 310 - barShift, 92, 0);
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
				opponentNameId = characterNameBase + opponentCharacter;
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
				matchLength = drawMenu(graphics, getBabbleWord(matchLengthTitle), matchLengthItems, matchLength, true);
				// Difficulty 0..3 gives 1, 3, 5 or 7 frames. A match ends once a player has won
				// more than half, so 5 frames means first to 3.
				framesToWin = matchLength * 2 + 1;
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
						int challenge = opponentCharacter & 3;
						drawText(graphics, getBabbleWord(challengeTexts[challenge]) + displayNames[0] + "!", bubbleX + 4, bubbleTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[challenge] + 1), bubbleX + 4, bubbleTop + lineHeight, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[challenge] + 2), bubbleX + 4, bubbleTop + lineHeight * 2, 0, screenHeight);
						drawText(graphics, getBabbleWord(challengeTexts[challenge] + 3), bubbleX + 4, bubbleTop + lineHeight * 3, 0, screenHeight);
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
							graphics.drawImage(arrowImage, bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]) - 47, bubbleTop + lineHeight * 6 + 4, 0);
						}
						if (bets[0] > 0) {
							graphics.setClip(bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]), bubbleTop + lineHeight * 6 + 10, 9, 5);
							graphics.drawImage(arrowImage, bubbleX + 8 + measureText(getBabbleWord(challengeText + 8) + bets[0]) - 47, bubbleTop + lineHeight * 6 + 10 - 5, 0);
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
						checkOpponentLeft();

						// the stake is the lower of both bets
						if (bets[0] < bets[1])
							pot = bets[0];
						else
							pot = bets[1];

						drawText(graphics, displayNames[0], (clipWidth / 2 - measureText(displayNames[0])) / 2, columnTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(betLabel), (clipWidth / 2 - measureText(getBabbleWord(betLabel))) / 2, columnTop + rowHeight, 0, screenHeight);
						if (playerBet == -1 || playerBet >= 0 && (cursorBlink & 3) < 2)
							drawText(graphics, "$" + bets[0], (clipWidth / 2 - measureText("$" + bets[0])) / 2, columnTop + rowHeight + rowHeight, 0, screenHeight);

						drawText(graphics, displayNames[1], clipWidth / 2 + (clipWidth / 2 - measureText(displayNames[1])) / 2, columnTop, 0, screenHeight);
						drawText(graphics, getBabbleWord(betLabel), clipWidth / 2 + (clipWidth / 2 - measureText(getBabbleWord(betLabel))) / 2, columnTop + rowHeight, 0, screenHeight);
						if (opponentBet == -1 || opponentBet >= 0 && (cursorBlink & 3) < 2)
							drawText(graphics, "$" + bets[1], clipWidth / 2 + (clipWidth / 2 - measureText("$" + bets[1])) / 2, columnTop + rowHeight + rowHeight, 0, screenHeight);

						if (betTimer == 0 || betTimer > 0 && (cursorBlink & 3) < 2)
							drawCenteredText(graphics, getBabbleWord(potLabel) + "$" + pot, centerY - 20, 0, screenHeight);
						if (betTimer == 0)
							drawCenteredText(graphics, getBabbleWord(moneyLabel) + "$" + money[0], centerY + 20, 0, screenHeight);

						if (playerBet == -1)
							drawScrollArrows(graphics, screenHeight - 16, money[0] > 0 ? 1 : 0, bets[0] > 0 ? 1 : 0);

						// playerBet and opponentBet are both 0 or more once both sides have
						// confirmed. After 40 frames of blinking, each side gets back what it bet
						// above the stake. With bets 50 and 30, player 0 gets 20 back and both
						// bets become 30.
						if (playerBet >= 0 && opponentBet >= 0) {
							if (betTimer < 40) {
								betTimer++;
								break;
							}
							sendScreen(11);
							tossStep = 1;
							money[0] = money[0] + bets[0] - pot;
							money[1] = money[1] + bets[1] - pot;
							bets[0] = pot;
							bets[1] = pot;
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
							playTone(40, 20, 50);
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
						skillLevel = opponentCharacter;
						selectedSlot = playerCharacter;
						scrollPositions[2] = selectedSlot * clipWidth << 8;
					} else if (screenId == 18) {
						slideX = 0;
						scrollPositions[2] = playerCharacter * clipWidth << 8;
						if (teamMode) {
							// Each team owns two entries at teamCursor << 1. teamEditStep 1 or 2
							// picks the member being edited.
							rankTable[(teamCursor << 1) + (teamEditStep - 1)] = selectedSlot;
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
						currentPlayer = 1 - firstPlayer;
						firstPlayer = currentPlayer;
						resetGame();
						currentPlayer = firstPlayer;
						if (currentPlayer == 1 && (ballInHand != 1 || running && autoPlayLocked)) {
							cpuBreak = 1;
							firstShot = 0;
							cpuShots = 0;
							aimState = 1;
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
							// The lobby name encodes game type, difficulty and frames. For example,
							// NINE_BALL with skillLevel 2 and 5 frames gives NINE_BALL_H5.
							// skillLevel must be 0..3; screen 10 keeps it there.
							Comm.getInstance().goLobbyOf(gameTypeName + difficultySuffixes[skillLevel] + framesToWin);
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

			tiltX = 0;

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

			renderer.bind(graphics);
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
							graphics.setClip(screenOffsetX - coinSize - 10, coinTop, coinSize, coinSize);
							graphics.drawImage(coinsImage, screenOffsetX - coinSize - 10, coinTop, 0);
						}
						if (coinChoice == 1 && (cursorBlink & 3) < 2 || coinChoice == 0) {
							graphics.setClip(screenOffsetX + 10, coinTop, coinSize, coinSize);
							graphics.drawImage(coinsImage, screenOffsetX + 10 - coinSize, coinTop, 0);
						}
						graphics.setClip(0, 0, clipWidth, screenHeight);
					}
				} else if (coinHeight + heightOffset < 80 * screenHeight / 220) {
					// Angles below a half turn show the heads figure.
					if (coinAngle < 2048)
						renderer.renderFigure(coinFigure, 0, coinHeight + heightOffset, layout, mainEffect);
					else
						renderer.renderFigure(coinFigure2, 0, coinHeight + heightOffset, layout, mainEffect);
					renderer.flush();
				}
			} catch (Exception e) {
			}
			renderer.release(graphics);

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

			// The coin only advances on frames where the low eleven bits of aimHeading (the aim
			// angle, which changeScreen clears for the toss) are zero.
			if (tossStep == 1 && (aimHeading & 0x7ff) == 0) {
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
					if (ballInHand == 0) {
						drawCenteredText(graphics, getBabbleWord(characterNameBase + opponentCharacter), textTop + 20, 0, screenHeight);
						cpuBreak = 1;
						firstPlayer = 1;
					} else {
						drawCenteredText(graphics, displayNames[1], textTop + 20, 0, screenHeight);
						if (running && autoPlayLocked) {
							cpuBreak = 1;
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
					if (cpuBreak == 1) {
						resetGame();
						cpuBreak = 1;
						firstShot = 0;
						cpuShots = 0;
						aimState = 1;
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
			// entryCounts at a list id serves as its item count. 3 hides the last item, gameMode
			// 3, which opens training.
			if (playMode == 2 && connectMode == 0 || playMode == 1)
				entryCounts[gameTypeItems] = 3;
			else
				entryCounts[gameTypeItems] = 4;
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
				skillLevel = menuResult;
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
			int resultKind = 0;
			int clipTop = 0;
			int clipHeight = screenHeight;
			int plateY = 34;
			int textY = plateY + 45;
			int lineStep = 15;

			if (running && autoPlayLocked)
				playMode = 2;

			drawFrame(graphics, 1, 0);
			drawMenu(graphics, getBabbleWord(roundTitle), 0, 0, false);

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
				drawFallingDollars(graphics);
			} else if (playMode == 2 && !running && !finished) {
				if (playerCount < 4)
					drawCenteredText(graphics, displayNames[1], textY, clipTop, clipHeight);
				else
					drawCenteredText(graphics, displayNames[1] + getBabbleWord(andText) + displayNames[3], textY, clipTop, clipHeight);
			} else if (ballInHand == 0) {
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
				inGame = 0;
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
						highScores.saveNames(this, 1);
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
						Comm.getInstance().setScore(money[0]);
						Comm.getInstance().checkScore(money[0]);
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
			if (menuResult >= 0 && animState == 0) {
				switch (confirmIndex) {
				case 0:
					stopSound(1);
					if (running) {
						leaveOnlineGame();
						break;
					}
					if (finished) {
						finished = false;
						changeScreen(64, 0);
						disconnect();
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
						resetState();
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
				// names entered from here on are the player's, until the team screen is shown again
				teamMode = false;
				if (menuResult == 16) {
					changeScreen(1, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					changeScreen(12, 0);
					playMode = 0;
					ballInHand = 0;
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
					ballInHand = 1;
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
			for (int line = 0; line < entryCounts[text]; line++)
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
						aimHeading = 1024;
					else
						aimHeading = 0;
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
			ballInHand = 1;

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
				if ((keyMask & keyDown) == keyDown && animState == 0 && teamEditStep == 0) {
					keyLock = 1;
					teamCursor++;
					if (teamCursor > 4)
						teamCursor = 0;
					if (selectedTeams[0] == teamCursor << 1)
						teamCursor++;
					if (teamCursor > 4)
						teamCursor = 0;
				}
				if ((keyMask & keyUp) == keyUp && animState == 0 && teamEditStep == 0) {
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
							// A lone team against one of two plays second, as slot 2 is the first
							// team's second member.
							if (teamNames[selectedTeams[0] + 1].compareTo("#") == 0 && teamNames[selectedTeams[1] + 1].compareTo("#") != 0) {
								selectedTeams[1] = selectedTeams[0];
								selectedTeams[0] = teamCursor << 1;
							}
							playerCount = 2;
							playerNames[0] = teamNames[selectedTeams[0]];
							playerNames[1] = teamNames[selectedTeams[1]];
							playerCharacters[0] = rankTable[selectedTeams[0]];
							playerCharacters[1] = rankTable[selectedTeams[1]];
							// Slots 0 and 1 hold the leading members of the two teams. Second
							// members follow in order, first team then second.
							if (teamNames[selectedTeams[0] + 1].compareTo("#") != 0) {
								playerNames[playerCount] = teamNames[selectedTeams[0] + 1];
								playerCharacters[playerCount] = rankTable[selectedTeams[0] + 1];
								playerCount++;
							}
							if (teamNames[selectedTeams[1] + 1].compareTo("#") != 0) {
								playerNames[playerCount] = teamNames[selectedTeams[1] + 1];
								playerCharacters[playerCount] = rankTable[selectedTeams[1] + 1];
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
			if (menuResult >= 0 && animState == 0) {
				switch (confirmIndex) {
				case 0:
					soundEnabled = 1;
					break;
				case 1:
					soundEnabled = 0;
					stopSound(1);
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

			drawText(graphics, String.valueOf(nameBuffer), gridLeft + 24, inputY, 0, screenHeight);

			if (keyLock == 0 && keyCode != -6 && keyCode != -7) {
				if (pressedOnce == 1) {
					keyLock = 1;
					// Names hold up to 6 characters, although nameBuffer is longer.
					if (charCursor == 26) {
						// space
						if (cursor < 6) {
							nameBuffer[cursor] = ' ';
							cursor++;
						}
					} else if (charCursor == 27) {
						// delete
						if (cursor > 0)
							cursor--;
						// Delete steps back first, so at position 0 it blanks the first character.
						nameBuffer[cursor] = ' ';
					} else {
						char[] letter = charLabels[charCursor].toCharArray();
						if (cursor < 6)
							nameBuffer[cursor] = letter[0];
						if (cursor < 6)
							cursor++;
					}
				}
				if ((keyMask & keyRight) == keyRight) {
					if (charCursor < 27)
						charCursor++;
					keyLock = 1;
				}
				if ((keyMask & keyLeft) == keyLeft) {
					if (charCursor > 0)
						charCursor--;
					keyLock = 1;
				}
				// Down moves a row and is clamped to the delete cell.
				if ((keyMask & keyDown) == keyDown) {
					if (charCursor < 32)
						charCursor += 8;
					if (charCursor > 27)
						charCursor = 27;
					keyLock = 1;
				}
				if ((keyMask & keyUp) == keyUp) {
					if (charCursor >= 8)
						charCursor -= 8;
					keyLock = 1;
				}
			}

			if ((cursorBlink & 3) < 2) {
				drawText(graphics, "_", gridLeft + 24 + measureText(String.valueOf(nameBuffer).substring(0, cursor)), inputY, 0, screenHeight);
			}

			cursorPos = cursor;

			if (((keyMask & keySelect) == keySelect || keyCode == -6) && keyLock == 0) {
				String name = String.valueOf(nameBuffer).substring(0, cursor);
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
				nameBuffer = "          ".toCharArray();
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
					// leaving the options ends the team editor mode, as leaving the ranking does
					editTeams = 0;
					changeScreen(1, 1);
					break;
				}
				switch (menuResult) {
				case 0:
					soundEnabled = 1 - soundEnabled;
					if (soundEnabled == 1)
						playMusic(1);
					else if (inGame == 0)
						stopSound(1);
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
				if (pot > 0)
					drawCenteredText(graphics, getBabbleWord(forfeitTitle + 1) + pot + "!", 30, 0, screenHeight);
			}
			if (menuResult >= 0 && animState == 0) {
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
							flagBits |= flagForfeit;
							currentFrame = framesToWin;
							winner = 1;
							prizeAwarded = 0;
						}
						stopSound(1);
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
			if (menuResult >= 0 && animState == 0) {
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
					for (int entry = 0; entry < highScores.playerNames.length; entry++) {
						// The default arrays must be at least as long as playerNames.
						highScores.playerNames[entry] = highScores.defaultNames[entry];
						highScores.scores[entry] = highScores.defaultScores[entry];
						highScores.characters[entry] = highScores.defaultCharacters[entry];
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
						Pool.running = false;
				} else if (replayIntro) {
					screenId = 36;
				} else {
					screenId = 0;
					logoBackImage = null;
					logoImage = null;
					System.gc();
					try {
						titleImage = Image.createImage("/title.png");
						fontImage = Image.createImage("/chrset.png");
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
			textWidth = clipWidth - (clipWidth >> 3);
			textAreaTop = 88;
			textAreaHeight = screenHeight - (screenHeight >> 3) - textAreaTop;
			textY = textAreaTop + 2;
			textTop = textY;
			graphics.setFont(font);
			int height = 12;
			for (int line = 0; line < aboutEnd - aboutStart; line++) {
				if (textY - scrollOffset > textTop - height && textY - scrollOffset < textTop + textAreaHeight - 2) {
					if (line == 0)
						drawCenteredText(graphics, "V" + version, textY - scrollOffset, textTop, textAreaHeight - 2);
					else
						drawCenteredText(graphics, getBabbleWord(aboutStart + line), textY - scrollOffset, textTop, textAreaHeight - 2);
				}
				textY += height;
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			if ((keyMask & keyDown) == keyDown && textY - scrollOffset > textAreaTop + textAreaHeight)
				scrollOffset += 2;
			if ((keyMask & keyUp) == keyUp && scrollOffset > 0)
				scrollOffset -= 2;
			if (((keyMask & keyBack) == keyBack || keyCode == -7) && animState == 0)
				changeScreen(33, 1);
			drawScrollArrows(graphics, screenHeight - 16, scrollOffset > 0 ? 1 : 0, textY - scrollOffset > textAreaTop + textAreaHeight ? 1 : 0);
			break;
		}

		case 40:
			drawFrame(graphics, 1, 0);
			drawPanel(graphics, 100, 40, 0, 0);
			drawCenteredText(graphics, getBabbleWord(connectingText), centerY - 10, 0, screenHeight);
			Comm.getInstance().listening = false;
			if (returnScreen == 18) {
				highScores.saveCharacter(this, 1);
			} else {
				highScores.saveCharacter(this, 0);
				scrollPositions[2] = playerCharacter * clipWidth << 8;
			}
			if (responseStep == 0)
				break;
			// responseStep 0 means no answer yet. Any answer other than 1 counts as a lost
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
				if (this.ringTail >= size)
					this.ringTail = size - 1;
				int entry = this.ringTail;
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
					if (entry == ringHead) {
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
				if (ringHead >= size)
					ringHead = size - 1;
				if (playerList != null)
					name = playerList.elementAt(ringHead).toString();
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
				if (playerList.elementAt(ringHead).toString().compareTo(playerNames[0]) == 0)
					break;
				// peerAddress keeps any leading '/' for sending. Only the display name drops it
				// and is cut to 8 characters.
				peerAddress = playerList.elementAt(ringHead).toString();
				PoolCanvas.peerDisplayName = playerList.elementAt(ringHead).toString();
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
			int textAreaHeight = 0;
			for (int line = 0; line < logCount; line++)
				textAreaHeight += drawWrappedText(graphics, logLines[line], 10, 30 + textAreaHeight, 16777215, 2);
			// drop the oldest line when the area is full
			if (textAreaHeight / chatFont.getHeight() > 6) {
				// Once the text is more than six font lines high, the first six entries move up
				// one place and the count drops by one.
				for (int line = 0; line < 5; line++)
					logLines[line] = logLines[line + 1];
				logCount--;
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			inputText = handleTextEntry(graphics, inputText, "", 50, inputTop);
			if ((keyCode == -6 || (keyMask & keySelect) == keySelect) && inputText != "") {
				chatSent = 1;
				appendLog(playerNames[0]);
				// Quick messages go out as a short code and their index, with CXZ in a game and
				// CXQ in the lobby, instead of the text.
				if (quickMessageIndex >= 0) {
					if (inGameChat == 1)
						Comm.getInstance().pageUser(peerAddress, "CXZ" + quickMessageIndex);
					else
						Comm.getInstance().pageUser(peerAddress, "CXQ" + quickMessageIndex);
				} else {
					Comm.getInstance().pageUser(peerAddress, inputText);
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
					// Requests are C1 for chat, C2|id| for a game and C3 to resume the saved game. Replies are CY
					// or CN.
					Comm.getInstance().pageUser(peerAddress, "C1");
					break;
				case 1:
					// A game id of 0 means there is no game to offer, so the menu returns to the
					// lobby.
					challengeGameId = freeId();
					if (challengeGameId == 0) {
						changeScreen(45, 1);
						break;
					}
					goToScreen(51);
					challengeType = 2;
					Comm.getInstance().pageUser(peerAddress, "C2|" + challengeGameId + "|");
					break;
				case 2:
					goToScreen(51);
					challengeType = 3;
					Comm.getInstance().pageUser(peerAddress, "C3");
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
			// A resume request arriving (both sides asked at once) while this side waits takes over and shows the request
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
						resumeSavedGame(peerAddress);
					} else if (challengeType == 2) {
						// The challenger takes localTurn 1 and the receiver localTurn 0, so each
						// side holds the opposite turn.
						localTurn = 1;
						remoteTurn = 0;
						playerNames[1] = peerAddress;
						displayNames[1] = PoolCanvas.peerDisplayName;
						Comm.getInstance().goRoom(challengeGameId);
						// 47 is '/'. An address containing it is also sent an invite, and
						// the game is marked autoPlayLocked.
						if (peerAddress.indexOf(47) != -1) {
							Comm.getInstance().sendInvite(peerAddress);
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
					Comm.getInstance().pageUser(requester, "CN");
					break;
				}
				Comm.getInstance().pageUser(requester, "CY");
				keyLock = 1;
				if (incomingRequest.compareTo("C3") == 0) {
					resumeSavedGame(requester);
				} else if (incomingRequest.substring(0, 2).compareTo("C2") == 0) {
					localTurn = 0;
					remoteTurn = 1;
					// A game request reads "C2|id|", so "C2|17|" gives 17. Both sides send the id
					// with goRoom, the requester in the waiting screen and the receiver here.
					int first = incomingRequest.indexOf("|");
					int second = incomingRequest.indexOf("|", first + 1);
					int gameId = Integer.parseInt(incomingRequest.substring(first + 1, second));
					Comm.getInstance().goRoom(gameId);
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
			// opponentChoice stays -1 until the other side's character is known, and flagCharacter
			// is raised every frame meanwhile.
			if (opponentChoice == -1) {
				flagBits |= flagCharacter;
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
			flagBits |= flagCharacter;
			PoolCanvas.opponentCharacter = opponentChoice;
			playerCharacters[0] = playerCharacter;
			playerCharacters[1] = PoolCanvas.opponentCharacter;
			if (finished) {
				flagBits |= flagName;
				tossResult = -1;
				settingsConfirmed = 0;
				remoteReady = 0;
				goToScreen(67);
				break;
			}
			// The opponent's character comes from the match room, so it follows the notice that the
			// opponent left the lobby, which may be read after beginOnlineMatch: a player who left
			// before this is not the opponent leaving the match.
			leftPlayerName = "";
			resetState();
			goToScreen(20);
			break;

		case 55: {
			drawFrame(graphics, 0, 0);
			checkOpponentLeft();
			flagBits |= flagChoice;
			drawPanel(graphics, 100, 80, 0, 0);
			drawCenteredText(graphics, getBabbleWord(opponentFoundText), centerY - 20, 0, screenHeight);
			drawCenteredText(graphics, displayNames[1], centerY, 0, screenHeight);
			// both sides reached the same screen
			if (PoolCanvas.pendingTarget == pendingChoice) {
				PoolCanvas.pendingTarget = -1;
				screenId = pendingChoice;
				aimHeading = 0;
				if (screenId == 2) {
					transitionX = 0;
					aimHeading = 0;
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
			Comm.getInstance().goLobby();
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
					Comm.getInstance().goLobby();
					changeScreen(21, 1);
				}
				switch (menuResult) {
				case 0:
					changeScreen(45, 0);
					keyLock = 1;
					break;
				case 1:
					showRanking = 1;
					topScores = "";
					topScoresStep = 0;
					changeScreen(3, 0);
					break;
				case 2:
					statsRequest = 0;
					changeScreen(60, 0);
					PoolCanvas.rankStep = 0;
					break;
				default:
					break;
				}
			}
			break;

		case 60: {
			// own statistics from the server
			drawFrame(graphics, 0, 1);
			drawStatusBar(graphics);
			int offsetX = 0;
			int offsetY = 0;
			if (transitionX == 0) {
				// The first frame only marks the request. Later frames show the result once
				// rankStep leaves 0.
				if (statsRequest == 0) {
					PoolCanvas.rankStep = 0;
					statsRequest++;
				} else if (statsResult.compareTo("not found") == 0) {
					drawCenteredText(graphics, getBabbleWord(statsNotFoundText), centerY - 20, 0, screenHeight);
				} else if (PoolCanvas.rankStep == 0) {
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
			drawMenu(graphics, getBabbleWord(onlineMenuTitle + 3), 0, 0, true);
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
					server.closeConnections();
					break;
				}
				// The host waits for the link, and back closes the server.
				if (currentMode == stateClient) {
					hostStep = 0;
					// A Bluetooth link sets finished. The host plays as player 0 and the joining
					// device as player 1.
					finished = true;
					currentPlayer = 0;
					screenId = 54;
					flagBits |= flagName;
				}
				break;
			}
			if (joinStep > 0) {
				// The device search must have ended before the join connects.
				if (!inquiryRunning && joinStep == 1) {
					connectToDevice(1);
					joinStep++;
				}
				if (currentMode == stateClient) {
					joinStep = 0;
					finished = true;
					currentPlayer = 1;
					screenId = 54;
					flagBits |= flagName;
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
							client.closeConnection();
					}
					break;
				}
				if (currentMode == stateClient) {
					joinStep = 0;
					finished = true;
					currentPlayer = 1;
					screenId = 54;
					flagBits |= flagName;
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
					currentMode = stateIdle;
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
					connectTo(searchIndex);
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
							currentMode = stateIdle;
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
			if (fadeStep == 0) {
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
					graphics.drawImage(menuImage, selectedX, top + row * spacing - buttonOffsets[buttonFrame + 3], 0);
				else
					graphics.drawImage(menuImage, normalX, top + row * spacing - buttonOffsets[buttonFrame + 7], 0);
			}
			graphics.setClip(0, 0, clipWidth, screenHeight);
			drawCenteredText(graphics, getBabbleWord(gameTypeItems + gameMode), top - 1, 0, screenHeight);
			drawCenteredText(graphics, getBabbleWord(matchLengthItems + matchLength), top + spacing - 1, 0, screenHeight);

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
						matchLength--;
						// Difficulty wraps within 0..3 and gameMode within 0..2.
						matchLength &= 3;
					} else {
						gameMode--;
						if (gameMode < 0)
							gameMode = 2;
					}
				}
				if ((keyMask & keyRight) == keyRight) {
					keyLock = 1;
					if (settingsRow == 1) {
						matchLength++;
						matchLength &= 3;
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
			// The frame count follows matchLength here too, as in the local match length menu.
			framesToWin = matchLength * 2 + 1;
			// The game starts only once this side has confirmed and the peer is ready.
			if (settingsConfirmed == 1 && remoteReady == 1) {
				resetState();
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
			responseStep = 0;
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

		// fadeStep counts down by one per frame, down to 0.
		if (fadeStep > 0)
			fadeStep--;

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
			drawWrappedText(graphics, getBabbleWord(errorMessageId), 10, 0, 16777215, 0);
			errorMessageId = 0;
		} else if (finished) {
			// A linked game whose link drops goes to the disconnected screen; a result shown (14)
			// stays until select has saved the money.
			if (currentMode == stateIdle && screenId != 14)
				screenId = 53;
		} else if (linkFailed) {
			// A pending linkFailed flag resets the Bluetooth state and returns to the host-or-join
			// screen.
			hostStep = 0;
			joinStep = 0;
			disconnect();
			screenId = 64;
			linkFailed = false;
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

    public static String sessionLabel = "SESSION";
    public static String logBuffer = "";
    public static int createImageIndex = -1;
    public static int playerTurn = 0;
    public static boolean sceneLocked = false;
    public static boolean gameStarted = false;
    public static int pendingAction = 0;
    public static int cueBusy = 0;
    int moveCount = 0;
    int spinIndex = 0;
    int zoomLevel = 1200;
    int pocketState = 1;
    static String[] shotLog = new String[8];
    private static String hudText = "";
    static int savedX;
    static int savedY;
    static int aimAngle;
    int lastShot = -1;
    private static long timeBase = 256L;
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
    public static boolean inputLocked = false;
    int[] dollarX = cellX;
    int[] dollarY = cellY;
    int[] dollarFrame = cellWidth;
    int[] dollarSpeed = cellHeight;
    int dollarTick;
    static int viewMode = 1;
    public static int angleIndex = 0;
    int reverseView;
    int targetX;
    int targetY;
    public static int strokeStage = 0;
    int headingIndex;
    int lastBallX;
    int lastBallY;
    static int ballInHand = 0;
    public static int scoreValue = 0;
    int initPhase;
    public static int cueOffsetY = 0;
    public static int cueOffsetX = 0;
    public static int[] bets = new int[]{0, 0, 0, 0};
    static int currentPlayer = 0;
    private AffineTrans rotXTrans;
    private AffineTrans rotYTrans;
    private AffineTrans rotZTrans;
    private AffineTrans camTrans;
    private AffineTrans eyeTrans;
    private AffineTrans lookTrans;
    private AffineTrans worldTrans;
    private AffineTrans offsetTrans;
    private AffineTrans tiltTrans;
    private AffineTrans headingTrans;
    private FigureLayout layout;
    private int rollAngleField;
    public static int cueAngle = 0;
    private int lastAimHeading;
    private int lastX;
    private int lastY;
    public static int cueShift = 0;
    public static int camShift = 0;
    int parallax;
    /**
     * Sizes the ball arrays below; it must stay declared above them because static fields
     * initialise in textual order.
     */
    static int ballSlots = 16;
    public static int[] scrollPositions = new int[4];
    int camX;
    int camY;
    Image logoBackImage;
    Image outsideImage;
    Image barImage;
    Image barFrontImage;
    Image barmanImage;
    Image girlsImage;
    Image neonImage;
    Image lightsImage;
    Image dollarImage1;
    Image dollarImage2;

    private void drawFallingDollars(Graphics graphics) {
        // The dollar arrays need at least 8 entries. The clip is left narrowed on return, so
        // callers must reset it before drawing anything else.
        for (int dollarIndex = 0; dollarIndex < 8; ++dollarIndex) {
            // even entries use the 22x14 sprite sheet, odd ones the 24x22 sheet
            if ((dollarIndex & 1) == 0) {
                // Even bills step through a 9-frame sheet 22 pixels per frame, odd ones a 7-frame
                // sheet 24 pixels per frame. Frames advance every other tick, so each shows for
                // two ticks.
                graphics.setClip(dollarX[dollarIndex], dollarY[dollarIndex], 22, 14);
                graphics.drawImage(dollarImage1, dollarX[dollarIndex] - 22 * dollarFrame[dollarIndex], dollarY[dollarIndex], 0);
                if ((dollarTick & 1) == 1) {
                    ++dollarFrame[dollarIndex];
                }
                if (dollarFrame[dollarIndex] >= 9) {
                    dollarFrame[dollarIndex] = 0;
                }
            } else {
                graphics.setClip(dollarX[dollarIndex], dollarY[dollarIndex], 24, 22);
                graphics.drawImage(dollarImage2, dollarX[dollarIndex] - 24 * dollarFrame[dollarIndex], dollarY[dollarIndex], 0);
                if ((dollarTick & 1) == 1) {
                    ++dollarFrame[dollarIndex];
                }
                if (dollarFrame[dollarIndex] >= 7) {
                    dollarFrame[dollarIndex] = 0;
                }
            }
            dollarY[dollarIndex] += dollarSpeed[dollarIndex];
            if (dollarY[dollarIndex] > screenHeight) {
                // Respawns above the top edge by 22 plus randomInt(20), 22 being the tallest bill
                // sprite.
                dollarY[dollarIndex] = -22 - randomInt(20);
            }
        }
        ++dollarTick;
    }

    private void drawClosingFrame(Graphics graphics) {
        // 15790320 is 0xF0F0F0 and 131586 is 0x020202, so each step darkens every channel by 2. At
        // 120 all three reach 0 with no borrow between channels.
        graphics.setColor(15790320 - dollarFrame[0] * 131586);
        // Top and bottom bands grow by screenHeight / clipWidth per step while the side bands grow
        // by one, so the inset keeps the screen's aspect ratio. E.g. on 240x320 at step 60 the
        // sides are 60 wide and the top and bottom 80 tall.
        graphics.fillRect(0, 0, clipWidth, dollarFrame[0] * screenHeight / clipWidth);
        graphics.fillRect(0, screenHeight - dollarFrame[0] * screenHeight / clipWidth, clipWidth, dollarFrame[0] * screenHeight / clipWidth);
        graphics.fillRect(0, 0, dollarFrame[0], screenHeight);
        graphics.fillRect(clipWidth - dollarFrame[0], 0, dollarFrame[0], screenHeight);
        graphics.setColor(15790320);
        graphics.drawRect(dollarFrame[0], dollarFrame[0] * screenHeight / clipWidth, clipWidth - dollarFrame[0] - dollarFrame[0], screenHeight - dollarFrame[0] * screenHeight / clipWidth - dollarFrame[0] * screenHeight / clipWidth);
        graphics.setColor(10526880);
        graphics.drawRect(dollarFrame[0] - 1, dollarFrame[0] * screenHeight / clipWidth - 1, clipWidth - dollarFrame[0] - dollarFrame[0] + 2, screenHeight - dollarFrame[0] * screenHeight / clipWidth - dollarFrame[0] * screenHeight / clipWidth + 2);
        if (dollarFrame[0] < 120) {
            dollarFrame[0] += 2;
        }
    }

    private void drawNamePlate(Graphics graphics, int x, int y, int width) {
        // Shift binds looser than minus: the 59-wide flag is centred on a span of the given width
        // starting at x, e.g. width 39 moves it 10 pixels left.
        int left = x - (59 - width >> 1);
        graphics.setClip(left, y, 51, 45);
        graphics.drawImage(chrbackImage, left, y, 0);
        graphics.setClip(left + 51, y, 8, 45);
        // The flag is stitched from image columns 0..50 and 94..101, placed side by side to total
        // 59 pixels.
        graphics.drawImage(chrbackImage, left + 51 - 94, y, 0);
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
            logoBackImage = null;
            try {
                fontImage = Image.createImage("/chrs.png");
            } catch (Exception exception) {
            }
        }
    }

    private int drawWrappedText(Graphics graphics, String text, int y, int lineHeight, int scroll, int clipTop, int clipHeight) {
        int spaceIndex = text.indexOf(" ");
        String firstLine = "";
        String secondLine = "";
        int fits = 0;
        // A text without spaces is drawn as one line and the returned y is unchanged.
        if (spaceIndex == -1) {
            this.drawCenteredText(graphics, text, y - scroll, clipTop, clipHeight);
            return y;
        }
        // Tries each space from the first onward until both halves fit clipWidth. If none fits,
        // the last split tried is drawn. The second half keeps its leading space.
        while (fits == 0) {
            spaceIndex = text.indexOf(" ", spaceIndex);
            if (spaceIndex == -1) {
                break;
            }
            firstLine = text.substring(0, spaceIndex);
            secondLine = text.substring(spaceIndex, text.length());
            if (measureText(firstLine) <= clipWidth && measureText(secondLine) <= clipWidth) {
                fits = 1;
                continue;
            }
            ++spaceIndex;
        }
        this.drawCenteredText(graphics, firstLine, y - scroll, clipTop, clipHeight);
        int secondY = y + lineHeight;
        this.drawCenteredText(graphics, secondLine, secondY - scroll, clipTop, clipHeight);
        // Returns the y of the second line, y + lineHeight.
        return secondY;
    }

    private void renderFrame(Graphics graphics) {
        // Shift binds looser than minus, so this is (228 - viewX) * 8; e.g. viewX 28
        // gives 1600.
        int camDist = 228 - viewX << 3;
        int eye = zoomLevel;
        int focusY = 0;
        int nearClip = 512;
        int[] gridMap = new int[]{0, -1, 1, 4, -1, 5, 2, -1, 3};
        int wrapWidth = 800;
        int unusedIndex = -1;
        // The spot is recorded and flagAim raised only when the angle or cue ball position
        // differs from the last recorded one, so a still table does not set the flag again every
        // frame.
        if ((running || finished) && currentPlayer == 0 && activeBalls == 0 && cueBusy == 0 && !autoPlayLocked && (lastAimHeading != aimHeading || lastX != ballX[0] || lastY != ballY[0])) {
            savedX = ballX[0];
            savedY = ballY[0];
            aimAngle = aimHeading;
            flagBits |= flagAim;
            lastAimHeading = aimHeading;
            lastX = ballX[0];
            lastY = ballY[0];
        }
        if ((running || finished) && currentPlayer == 1 && !autoPlayLocked) {
            // cueAngle runs 0..4095 per full turn; this gives degrees, e.g. 1024 -> 90. The table
            // is turned half a turn (2048) from the ball heading, wrapped by the 4095 mask.
            cueAngleDegrees = cueAngle * 360 / 4096;
            aimHeading = cueAngle + 2048 & 4095;
            placingCueBall = 0;
            camDist = 2720;
        }
        if (activeBalls > 0) {
            camX = targetX;
            camY = targetY;
            aimHeading = targetAngle * 4096 / 360 + 2048 & 4095;
        }
        int pitchAngle = viewY;
        int tableAngle = PoolCanvas.aimHeading;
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
                tableAngle = PoolCanvas.aimHeading;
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
            updateBallTransforms(graphics, nearClip, viewMode, camDist, eye, focusY);
            // One full table turn scrolls the 800-pixel backdrop once. E.g. aimHeading 1024 with
            // camShift 0 gives -200 + 400 = 200, and the checks below keep it in 0..799.
            parallax = -(PoolCanvas.aimHeading * wrapWidth / 4096) + 400 - (camShift >> 4);
            if (parallax < 0) {
                parallax += wrapWidth;
            }
            if (parallax >= wrapWidth) {
                parallax -= wrapWidth;
            }
            graphics.setColor(70, 60, 60);
            graphics.fillRect(0, 0, clipWidth, screenHeight);
            int barY = horizon + ((zoomLevel >> 3) - 100) / 4 - viewY / 4;
            if (shotState == 0) {
                int shade = 0;
                // Each 2-pixel stripe adds 0x010101, raising red, green and blue by one; every
                // eighth stripe, when the low three bits of blue are zero, red gets one more step.
                for (int stripeY = barY + barImage.getHeight(); stripeY < screenHeight; stripeY += 2) {
                    graphics.setColor(shade);
                    graphics.fillRect(0, stripeY, clipWidth, 2);
                    shade += 65793;
                    if ((shade & 7) == 0) {
                        shade += 65536;
                    }
                }
            }
            if (shotState == 0) {
                graphics.drawImage(barImage, parallax, barY, 0);
                // A second copy 800 pixels left covers the seam wherever parallax lands.
                graphics.drawImage(barImage, parallax - wrapWidth, barY, 0);
                graphics.drawImage(lightsImage, parallax + 525 + (cursorBlink & 3) * 5, barY + 88, 0);
                graphics.drawImage(lightsImage, parallax + 525 + (cursorBlink & 3) * 5 - 800, barY + 88, 0);
                graphics.setClip(parallax - 800 + 736, barY + 34, 53, 45);
                graphics.drawImage(outsideImage, parallax - 800 + 736 + (parallax >> 2) - 60, barY + 34, 0);
                graphics.setClip(parallax - 800 + 736, barY + 91, 51, 39);
                graphics.drawImage(outsideImage, parallax - 800 + 736 + (parallax >> 2) - 60, barY + 34, 0);
                graphics.setClip(parallax - 800 + 312, barY + 42, 177, 54);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.drawImage(barFrontImage, parallax - 800 + 312 - parallax / 6 + 80, barY + 60, 0);
                graphics.setClip(parallax - 800 + 312 - parallax / 6 + 80 + 121, barY + 60, 48, 39);
                // Flips between two 48-wide frames of barmanImage every 64 ticks, with the switch
                // shifted 22 ticks from the other animations.
                graphics.drawImage(barmanImage, parallax - 800 + 312 - parallax / 6 + 80 + 121 - ((cursorBlink + 22 & 0x7F) >> 6) * 48, barY + 60, 0);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                int shade = 0;
                int girlsX = parallax + 40;
                // Keeps the girls near the wrap on the visible side instead of 800 pixels away.
                if (girlsX > 500) {
                    girlsX -= 800;
                }
                graphics.setClip(girlsX - girlsX / 4 + 180, barY + 68, 33, 112);
                // Picks one of two 70-wide girls frames, switching every 32 ticks.
                graphics.drawImage(girlsImage, girlsX - girlsX / 4 + 180 - ((cursorBlink & 0x3F) >> 5) * 70, barY + 68, 0);
                girlsX = parallax + 40;
                graphics.setClip(girlsX - girlsX / 4 - 230, barY + 58, 37, 112);
                graphics.drawImage(girlsImage, girlsX - girlsX / 4 - 230 - 33 - ((cursorBlink & 0x3F) >> 5) * 70, barY + 58, 0);
                graphics.setClip(0, 0, clipWidth, screenHeight);
                graphics.drawImage(neonImage, parallax - 800 + 732, barY + 38, 0);
                drawClock(graphics, barY);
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
                // Reads index seg + 10 up to 180, so cosTable and sinTable need at least 181
                // entries.
                for (int seg = 0; seg < 180; seg += 10) {
                    project(cosTable[seg] * 850, 8650752 + sinTable[seg] * 850);
                    // project leaves its result in projX/projY, so the first end of the
                    // segment must be copied before the second call overwrites it.
                    int x0 = projX;
                    int y0 = projY;
                    project(cosTable[seg + 10] * 850, 8650752 + sinTable[seg + 10] * 850);
                    graphics.drawLine(x0, y0, projX, projY);
                }
            }
            if ((currentPlayer == 0 || ballInHand == 1) && activeBalls == 0 && showTrajectory > 0) {
                drawTrajectory(graphics, 0, 0, 0);
            }
            // the two cushions facing away from the camera go first, the balls between, the near ones last
            if ((PoolCanvas.aimHeading & 4095) < 1024) {
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            } else if ((PoolCanvas.aimHeading & 4095) < 2048) {
                renderer.renderFigure(leftCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(topCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                drawBalls(graphics, nearClip, viewMode);
                renderer.renderFigure(rightCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
                renderer.renderFigure(bottomCushionFigure, cueOffset, -50, layout, mainEffect);
                renderer.flush();
            } else if ((PoolCanvas.aimHeading & 4095) < 3072) {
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
            int cuePullNow = cuePull;
            if (strokeStage == 0) {
                // With aiming off, the cue sits at a fixed pull-back instead of the player's tilt.
                cuePullNow = -30;
            }
            tiltTrans.rotationX(pitchAngle);
            if (ballInHand == 0 && currentPlayer == 1 || (running || finished) && currentPlayer == 1) {
                if (shotState == 0) {
                    eyeTrans.lookAt(new Vector3D(0, eye - 5, 210), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                    int cueAngleNow = cueAngleDegrees;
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
                    // Util3D.sin and cos are 4096-scaled, so >> 13 gives half of -cuePullNow * 50
                    // along the heading. With cuePullNow -70, sin at 4096 gives 3500 * 4096 >> 13 =
                    // 1750.
                    int offX = Util3D.sin(headingIdx) * (-cuePullNow * 50) >> 13;
                    int offY = Util3D.cos(headingIdx) * (-cuePullNow * 50) >> 13;
                    eyeTrans.setIdentity();
                    offsetTrans.set(4096, 0, 0, (ballX[0] >> 13) + offX, 0, 4096, 0, 0, 0, 0, 4096, (ballY[0] >> 13) + offY);
                    offsetTrans.mul(offsetTrans, headingTrans);
                    eyeTrans.mul(camTrans, offsetTrans);
                } else {
                    eyeTrans.lookAt(new Vector3D(0, eye, 4160), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                    int cueAngleNow = cueAngleDegrees;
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
                    offsetTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, -(cuePullNow - 10) << 3);
                    eyeTrans.mul(eyeTrans, offsetTrans);
                }
            } else if (shotState > 0) {
                eyeTrans.lookAt(new Vector3D(0, eye, 4160), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                offsetTrans.set(4096, 0, 0, ballX[0] >> 13, 0, 4096, 0, -ballY[0] >> 13, 0, 0, 4096, 0);
                eyeTrans.mul(eyeTrans, offsetTrans);
                headingTrans.rotationZ(-PoolCanvas.aimHeading);
                headingTrans.mul(tiltTrans);
                eyeTrans.mul(eyeTrans, headingTrans);
                offsetTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, -(cuePullNow - 10) << 3);
                eyeTrans.mul(eyeTrans, offsetTrans);
            } else if (reverseView > 0) {
                headingTrans.rotationY(-PoolCanvas.aimHeading);
                offsetTrans.set(4096, 0, 0, ballX[0] >> 13, 0, 4096, 0, 0, 0, 0, 4096, ballY[0] >> 13);
                offsetTrans.mul(headingTrans);
                eyeTrans.mul(camTrans, offsetTrans);
            } else {
                eyeTrans.lookAt(new Vector3D(0, eye, camDist), new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
                headingTrans.rotationY(0);
                offsetTrans.set(4096, 0, 0, cueOffsetX * 8, 0, 4096, 0, -cueOffsetY * 10, 0, 0, 4096, 0 - (cuePullNow - 10) << 3);
                headingTrans.mul(tiltTrans);
                eyeTrans.mul(eyeTrans, headingTrans);
                eyeTrans.mul(eyeTrans, offsetTrans);
            }
            cueLayout.setAffineTrans(eyeTrans);
            cueLayout.setPerspective(50, 8192, nearClip);
            // The cue is drawn only when no ball is moving and placingCueBall is 0.
            if (activeBalls == 0 && placingCueBall == 0) {
                renderer.renderFigure(cueFigure, cueOffset, -52, cueLayout, mainEffect);
                renderer.flush();
            }
        } catch (Exception exception) {
        }
        // Unbinds the Graphics3D after the try, whether or not the body finished.
        renderer.release(graphics);
    }

    private void connectToServer() {
        gameStarted = true;
        Comm.getInstance().startThread();
        scrollPositions[2] = scoreValue * clipWidth << 8;
        playerName = playerNames[0];
        screenId = 40;
        responseStep = 0;
        Comm.mode = 0;
        repaint();
    }

    private void pollMessages() {
        // C1 and C3 must match exactly, but any code starting with C2 also switches screen.
        if (incomingRequest != "" && (incomingRequest.compareTo("C1") == 0 || incomingRequest.substring(0, 2).compareTo("C2") == 0 || incomingRequest.compareTo("C3") == 0)) {
            goToScreen(52);
        }
    }

    private void startLinkedGame() {
        stopSound(1);
        resetShot();
        // Game state is saved before running and ballInHand are changed below.
        highScores.saveGameState(this, 0);
        placingCueBall = 0;
        ballInHand = 1;
        running = true;
        incomingRequest = "";
        Comm.getInstance().goRoom(1);
        placeBalls();
        // ballFlags needs at least ballSlots entries.
        for (int i = 0; i < ballSlots; i++) {
            ballFlags[i] = 0;
        }
        goToScreen(2);
        // The comm thread starts only after the rack and state 2 are in place.
        Comm.getInstance().startThread();
    }

    private void resetState() {
        // -1 marks no target or selection.
        pendingTarget = -1;
        playerBet = -1;
        opponentBet = -1;
        bets[0] = 0;
        bets[1] = 0;
        coinHeight = screenHeight - 50;
        // 2048 is half a turn in 4096-per-turn units.
        coinPhase = 2048;
        tossStep = 1;
        initPhase = 1;
        tossResult = -1;
    }

    public static int[] pairBuffer = new int[2];
    public static int stepIndex = -1;
    public static String[] gameNames = {"US_EIGHT_BALL", "UK_EIGHT_BALL", "NINE_BALL"};
    int frameStep = 0;
    int ringTail = 0;
    int ringHead = 0;
    private boolean titleBusy = false;
    int frameSkip = 0;
    private static long stepDelay = 256L;
    private byte[] replyBuffer = null;
    private int replyOffset = 0;
    private int pathSteps = 0;
    private int idleFrames = 0;
    public boolean toneEnabled = false;
    private boolean transformDirty = false;
    private int[] playerColors;
    public final byte left_handed;
    int pathCollide;
    int exitX;
    int exitY;
    int hitAngle;
    public static int matchNumber = 1;
    static int railMode = 1;
    public static int aimSpinY = 0;
    public static int spinStart = 0;
    public static int[] entryCounts = new int[700];
    Image imageCache;
    int projX;
    int projY;
    int projSize;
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
    private void sendScreen(int choice) {
        screenId = 55;
        pendingTarget = -1;
        pendingChoice = choice;
    }

    /**
     * This works in two phases. The first call saves state and publishes a nick, then later calls
     * poll playerList. It returns true only once a peer matching playerNames[1] is found and the
     * pair request is sent.
     */
    private boolean requestResume() {
        if (resumeStep == 0) {
            cancel();
            highScores.saveGameState(this, 0);
            // gameMode must index gameNames and skillLevel must index suffixes. For example,
            // gameMode 2, skillLevel 2 and match 1 give "NINE_BALL_H1".
            Comm.getInstance().goLobbyOf(new StringBuffer().append(gameNames[gameMode]).append(suffixes[skillLevel]).append(matchNumber).toString());
            resumeStep += 1;
        } else {
            int index = 0;
            if (playerList != null) {
                int count = playerList.size();
                while (true) {
                    if (!(index < count)) {
                        return false;
                    }
                    if (playerList.elementAt(index).toString().compareTo(playerNames[1]) == 0) {
                        break;
                    }
                    index += 1;
                }
                goToScreen(51);
                challengeType = 3;
                peerAddress = playerNames[1];
                Comm.getInstance().pageUser(peerAddress, "C3");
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
    private void scrollDown(int size, int wrap) {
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
     * This reverses scrollDown. The tail follows the head down, and going below 0 jumps to the
     * end with a window of step entries. For example, wrap 5 and step 3 give head 4 and tail 2.
     */
    private void scrollUp(int size, int wrap, int step) {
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
    static final void drawPanel(Graphics g, int width, int height, int x, int y) {
        int boxX = x;
        if (!(x != 0)) {
            boxX = transitionX + ((clipWidth - width) >> 1);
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


    private void beginOnlineMatch() {
        stopSound(1);
        cancel();
        // The higher roll starts, and a tie goes to player index 1.
        if (localTurn > remoteTurn) {
            currentPlayer = 0;
        } else {
            currentPlayer = 1;
        }
        running = true;
        selectedPlayer = -1;
        pocketedBall = -1;
        Comm.getInstance().startThread();
        screenId = 54;
        coinHeight = (screenHeight - 50);
        coinPhase = 2048;
        tossStep = 1;
        keyLock = 1;
    }


    /**
     * Traces a straight line in steps of 40 until it leaves the table and stores the first outside
     * point in exitX and exitY. It is not clamped to the rail.
     */
    private void predictPath(int x, int y, int angle) {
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
            y += sinTable[direction] * 40;
            // Stage 0 turns towards the first ball within touching distance. Ball 0 is never
            // checked. If several balls touch at the same step, the last index wins.
            if ((stage == 0) && (pathCollide == 0)) {
                int ball = 1;
                while (ball < ballCount) {
                    if (distance(x, y, ballX[ball], ballY[ball]) < 917504) {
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
        // Shown only when no cue stroke is running, showTrajectory is positive and no ball is
        // moving. It also needs the turn to be player 0's or ball in hand.
        if (currentPlayer != 0 && ballInHand != 1 || strokeStage != 0 || showTrajectory <= 0 || idleBalls != 0 || activeBalls != 0) {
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
            int spin = aimSpinY;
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
            // The low 12 bits of aimHeading map onto 0 to 359. For example, 1024 gives 90.
            ballAngle[0] = (aimHeading & 0xfff) * 360 / 4096;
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
                    if (distance(ballX[ballIndex], ballY[ballIndex], pocketXY[pocket], pocketXY[pocket + 1]) < pocketRadius << 16) {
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
                    if (ballInPlay[other] > 0 || ballIndex == other || distance(ballX[ballIndex], ballY[ballIndex], ballX[other], ballY[other]) >= 917504) {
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
                        while (distance(ballX[ballIndex], ballY[ballIndex], ballX[other], ballY[other]) < 917504) {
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
                        int deflection = angleDiff(ballAngle[ballIndex], impactAngle);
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
                // must have an entry at aimSpinY + 7.
                if (ballSpeed[ballIndex] > 0) {
                    if (ballIndex == 0) {
                        ballSpeed[ballIndex] -= 3;
                        ballSpeed[ballIndex] += frameTable[spin + 7] << 4;
                        // With aimSpinY set, the cue ball reverses when it stops and rolls back at
                        // a speed that scales with the spin and the strike speed.
                        if (aimSpinY > 0 && ballSpeed[ballIndex] <= 0) {
                            ballSpeed[ballIndex] = spin * strikeSpeed[0] / 30;
                            ballAngle[ballIndex] += 180;
                            if (ballAngle[ballIndex] >= 360) {
                                ballAngle[ballIndex] -= 360;
                            }
                            spin = 0;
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

    private void drawMessage(Graphics g, int first, int y, String title) {
        int maxWidth = 0;
        int titleHeight = 0;
        if (title != "") {
            titleHeight = 16;
        }

        int lineHeight = 14;
        if (screenHeight <= 128) {
            lineHeight = 10;
        }

        // entryCounts[first] holds the line count, and the lines are read from index first onward.
        for (int line = 0; line < entryCounts[first]; ++line) {
            if (measureText(this.getBabbleWord(first + line)) > maxWidth) {
                maxWidth = measureText(this.getBabbleWord(first + line));
            }
        }

        // The box is the widest line plus 8 wide. For example, 3 lines on a 128-high screen give a
        // height of 40, plus 16 with a title.
        drawPanel(g, maxWidth + 8, lineHeight * entryCounts[first] + 10 + titleHeight, 0, y);
        y += 4;
        if (title != "") {
            drawCenteredText(g, title, y, 0, screenHeight);
            y += 14;
        }

        for (int line = 0; line < entryCounts[first]; ++line) {
            drawCenteredText(g, this.getBabbleWord(first + line), y + line * lineHeight, 0, screenHeight);
        }

    }

    public static String currentLabel = "";
    public static String otherLabel = "";
    public static int[] pairState = new int[2];
    public static int savedAngleIndex = 0;
    public static int sharedIndex = 0;
    public static String infoText = "";
    public static int statusCode = 0;
    int discoveryIndex = 0;
    int handX = -1;
    int handY = 0;
    private int outIndex = 0;
    private int printIndex = 0;
    private Vector entries = new Vector<>();
    int stage = 0;
    public static byte[] buffer;
    public static int removedIndex;
    public static String peerName = null;
    private int searchId = 0;
    private int[] idList;
    public byte startMode;
    static int[] pendingText = new int[2];
    static int[] pendingOffset = new int[2];
    int hudToggle;
    int targetBall;
    int[] aimList = new int[16];
    int aimIndex;
    int aimCount;
    public static int aimPowerLevel = -70;
    int meterRising;
    int pauseState;
    int highlightTicks;
    public static int aimSpinX = 0;
    private AffineTrans tempTrans;
    /**
     * Aim angle in 4096ths of a full turn, also the heading renderFrame turns the table view by (it
     * sets it on a remote turn and while balls roll). Dividing aimHeading*360 by 4096 gives whole
     * degrees.
     */
    public static int aimHeading = 0;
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
    public static int fireBit = 16;
    static int[] ballRollAngle = new int[PoolCanvas.maxBalls];
    /**
     * 0 means the ball is on the table. Any larger value means it is off the table.
     */
    static int[] ballInPlay = new int[PoolCanvas.maxBalls];
    int aimTurnSpeed;
    public static int inGameChat = 0;
    public static int pressedOnce = 0;
    public static int keyMask = 0;
    int screenOffsetX;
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
        if (strokeStage > 0) {
            if (strokeStage == 1) {
                if (cuePull < 0) {
                    cuePull += 10;
                }
                if (cuePull >= 0) {
                    cuePull = 0;
                    strokeStage++;
                }
            } else if (strokeStage == 2) {
                if (cuePull > aimPowerLevel) {
                    cuePull -= 15;
                }
                if (cuePull <= aimPowerLevel) {
                    cuePull = aimPowerLevel;
                    strokeStage++;
                    if (currentPlayer == 0 || ballInHand == 1) {
                        targetY = this.viewY;
                        targetX = this.viewX;
                    }
                }
            } else if (strokeStage < 12) {
                strokeStage++;
                this.viewX += (0 - this.viewX) >> 1;
                this.viewY += (400 - this.viewY) >> 1;
            } else if (strokeStage == 12) {
                if (cuePull < 0) {
                    cuePull += 30;
                }
                if (cuePull >= 0) {
                    cuePull = 0;
                    strokeStage++;
                }
            }
            // Stage 13 fires the shot. ballSpeed[0] has to be set before resetShot, because
            // resetShot copies it into strikeSpeed[0]. The aim powers are negative, so the speeds are
            // positive: for example, -40 * 80 gives 3200. On player 1's own turn the factor is
            // halved to 40 unless cpuBreak is set.
            if (strokeStage == 13) {
                if (currentPlayer == 1 && (ballInHand != 1 || (running && autoPlayLocked))) {
                    if (cpuBreak == 1) {
                        ballSpeed[0] = -(aimPowerLevel * 80);
                        cpuBreak = 0;
                        breakBoost = 1;
                    } else {
                        ballSpeed[0] = -(aimPowerLevel * 40);
                    }
                } else {
                    if (breakPhase > 0) {
                        breakBoost = 1;
                    }
                    ballSpeed[0] = -aimPowerLevel * 80;
                }
                targetAngle = ballAngle[0];
                predictPath(ballX[0], ballY[0], ballAngle[0]);
                resetShot();
                strokeStage = 0;
                replayState = 1;
            }
            return;
        }
        // keyLock is a per-press latch. Every key action below runs only while it is 0 and then
        // sets it, so at most one action fires per press.
        if (((this.keyMask & fireBit) == fireBit || this.keyCode == -6)
                && this.keyLock == 0 && (currentPlayer == 0 || ballInHand == 1) && shotState == 0) {
            if (placingCueBall > 0) {
                aimWhilePlacing = 1 - aimWhilePlacing;
                setPendingText(aimBaseY + aimWhilePlacing);
            } else {
                cameraMode = 1 - cameraMode;
                setPendingText(spinBaseY + cameraMode);
                hudToggle = 0;
            }
            this.keyLock = 1;
        }
        if (this.keyCode == Canvas.KEY_NUM1 && this.keyLock == 0 && running) {
            inGameChat = 1;
            currentLabel = playerNames[1];
            goToScreen(47);
            this.keyLock = 1;
        }
        if (this.keyCode == Canvas.KEY_POUND && this.keyLock == 0) {
            shotState = 1 - shotState;
            this.keyLock = 1;
            hudToggle = 0;
            if (shotState == 1) {
                cameraMode = 0;
            }
        }
        // Key actions above this line still work on player 1's turn while running or finished.
        // Nothing below does.
        if ((running || finished) && (currentPlayer == 1 || cueBusy > 0)) {
            return;
        }
        if ((currentPlayer != 1 || (ballInHand != 0 && (!running || !autoPlayLocked)))
                && this.keyCode == Canvas.KEY_STAR && this.keyLock == 0 && placingCueBall == 0 && activeBalls == 0) {
            spinSetting = 1 - spinSetting;
            this.keyLock = 1;
        }
        if (this.keyCode == Canvas.KEY_NUM0 && this.keyLock == 0 && skillLevel == 0) {
            showTrajectory = 1 - showTrajectory;
            this.keyLock = 1;
        }
        int breakLineY = 130;
        int handStep = 50;
        int heading = aimHeading * 360 / 4096;
        if (shotState > 0) {
            heading = 0;
        }
        // Perpendicular direction, so up and down move the ball across the left and right axis.
        int crossHeading = heading + 90;
        if (crossHeading >= 360) {
            crossHeading -= 360;
        }
        if (placingCueBall > 0) {
            // moving the cue ball by hand
            if (aimWhilePlacing == 0 || shotState > 0) {
                if (this.keyCode == -3 || this.keyCode == Canvas.KEY_NUM4) {
                    ballX[0] = ballX[0] - (cosTable[heading] * handStep);
                    ballY[0] = ballY[0] - (sinTable[heading] * handStep);
                }
                if (this.keyCode == -4 || this.keyCode == Canvas.KEY_NUM6) {
                    ballX[0] = ballX[0] + (cosTable[heading] * handStep);
                    ballY[0] = ballY[0] + (sinTable[heading] * handStep);
                }
                if (this.keyCode == -1 || this.keyCode == Canvas.KEY_NUM2) {
                    ballX[0] = ballX[0] - (cosTable[crossHeading] * handStep);
                    ballY[0] = ballY[0] - (sinTable[crossHeading] * handStep);
                }
                if (this.keyCode == -2 || this.keyCode == Canvas.KEY_NUM8) {
                    ballX[0] = ballX[0] + (cosTable[crossHeading] * handStep);
                    ballY[0] = ballY[0] + (sinTable[crossHeading] * handStep);
                }
            } else {
                updateAim();
            }
            if (pauseState > 0) {
                // The cue ball cannot go above the line y = 130 in this state.
                if (ballY[0] < (breakLineY << 16)) {
                    ballY[0] = (breakLineY << 16);
                }
            }
            if (breakPhase > 0 && gameMode != 3 || gameMode == 1) {
                if (ballY[0] < (breakLineY << 16)) {
                    ballY[0] = (breakLineY << 16);
                }
            }
            if (gameMode == 1) {
                // In this mode the cue ball must stay within 50 units (3276800 = 50<<16) of the
                // point (0, 130<<16 = 8519680). Any overshoot is pushed back along the angle to
                // that point, with a strength of the excess shifted right by 8.
                if (distance(ballX[0], ballY[0], 0, 8519680) > 3276800) {
                    moveBall(0, angleBetween(ballX[0], ballY[0], 0, 8519680), (distance(ballX[0], ballY[0], 0, 8519680) - 3276800) >> 8);
                }
            }
            // Clamping and placing come after the line and circle pushes, so those pushes cannot
            // leave the ball off the table.
            clampCueBall();
            placeCueBall();
            // Letting go of the keys after a press ends placement and switches to aiming.
            if (this.pressedOnce == 1 && this.keyMask == 0 && this.keyLock == 0) {
                placingCueBall = 0;
                setPendingText(spinBaseY + cameraMode);
                this.keyLock = 1;
            }
        } else {
            if (spinSetting > 0) {
                if ((this.keyCode == -3 || this.keyCode == Canvas.KEY_NUM4) && aimSpinX > -7) {
                    aimSpinX--;
                }
                if ((this.keyCode == -4 || this.keyCode == Canvas.KEY_NUM6) && aimSpinX < 7) {
                    aimSpinX++;
                }
                if ((this.keyCode == -1 || this.keyCode == Canvas.KEY_NUM2) && aimSpinY > -7) {
                    aimSpinY--;
                }
                if ((this.keyCode == -2 || this.keyCode == Canvas.KEY_NUM8) && aimSpinY < 7) {
                    aimSpinY++;
                }
            }
            if (((ballInHand != 0 && (!running || !autoPlayLocked)) || currentPlayer != 1) && activeBalls == 0) {
                int updownSpeed = 5;
                // Power meter: cuePull moves in steps of 5 down to -70 (just past -65) and back
                // up to -5, then turns again. Its value when the shot key is pressed becomes
                // aimPowerLevel.
                int pullMax = updownSpeed * 13;
                if (meterRising == 0) {
                    cuePull -= updownSpeed;
                    if (cuePull < (-pullMax)) {
                        meterRising = 1;
                    }
                } else {
                    cuePull += updownSpeed;
                    if (cuePull >= (-updownSpeed)) {
                        meterRising = 0;
                    }
                }
                if (spinSetting == 0 && cameraMode == 0
                        && (this.keyCode == -1 || this.keyCode == -2 || this.keyCode == Canvas.KEY_NUM2 || this.keyCode == Canvas.KEY_NUM8) && this.keyLock == 0) {
                    this.keyLock = 1;
                    chooseTarget();
                    // The target is chosen before aimIndex moves, so the next press aims at the
                    // neighbouring entry.
                    if (this.keyCode == -1 || this.keyCode == Canvas.KEY_NUM2) {
                        aimIndex++;
                        if (aimIndex >= aimCount) {
                            aimIndex = 0;
                        }
                    }
                    if (this.keyCode == -2 || this.keyCode == Canvas.KEY_NUM8) {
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
                // and flagShot is set in flagBits.
                if (((this.keyCode == Canvas.KEY_NUM5 && this.keyMask == 0) || this.keyCode == -5) && ballSpeed[0] == 0 && this.keyLock == 0) {
                    this.keyLock = 1;
                    if (cameraMode == 1) {
                        hudToggle = 1 - hudToggle;
                    } else {
                        ballAngle[0] = aimHeading * 360 / 4096;
                        strokeStage = 1;
                        aimPowerLevel = cuePull;
                        spinSetting = 0;
                        if (running || finished) {
                            savedAngle = ballAngle[0];
                            savedPower = aimPowerLevel;
                            savedBallX = ballX[0];
                            savedBallY = ballY[0];
                            savedAimSpin = aimSpinX;
                            savedSpin = aimSpinY;
                            savedAngleIndex = angleIndex;
                            flagBits |= flagShot;
                            if (autoPlayLocked) {
                                moveState = 0;
                            }
                        }
                    }
                }
            }
            // While spin is being set, arrow keys only change spin. The camera and aim stay still.
            if (spinSetting > 0) {
                return;
            }
            if (cameraMode == 1) {
                // In camera mode, panning and zoom move together: viewX 0..130 in steps of 10 and
                // zoomLevel 160..1200 in steps of 40.
                if ((this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) && this.viewX < 130) {
                    this.viewX += 10;
                    if (zoomLevel > 160) {
                        zoomLevel -= 40;
                    }
                }
                if ((this.keyCode == Canvas.KEY_NUM6 || this.keyCode == -4) && this.viewX > 0) {
                    this.viewX -= 10;
                    if (zoomLevel < 1200) {
                        zoomLevel += 40;
                    }
                }
            }
            if (hudToggle == 1) {
                predictPath(ballX[0], ballY[0], aimHeading * 360 / 4096);
            }
            updateAim();
        }
    }

    private void chooseTarget() {
        int targetEight = 0;
        if (gameMode == 2) {
            targetBall = lowestBall;
        } else {
            if (currentPlayer == 0) {
                // Once the player's own group is cleared, the 8 ball becomes the target instead of
                // a list entry.
                if (gameVariant == 1 && lowGroupCleared()) {
                    targetEight = 1;
                } else if (gameVariant == 2 && highGroupCleared()) {
                    targetEight = 1;
                }
            } else if (gameVariant == 1) {
                if (highGroupCleared()) {
                    targetEight = 1;
                }
            } else if (gameVariant == 2 && lowGroupCleared()) {
                targetEight = 1;
            }
            if (targetEight == 1) {
                targetBall = 8;
            } else {
                targetBall = aimList[aimIndex];
            }
        }
        // Converts degrees into 4096ths of a turn, so 90 degrees becomes 1024.
        aimHeading = (angleBetween(ballX[0], ballY[0], ballX[targetBall], ballY[targetBall]) * 4096) / 360;
        return;
    }

    private void buildAimList() {
        int num = 0;
        int angle = aimHeading * 360 / 4096;
        int groupOffset = 0;
        int nBall = 8;
        if (gameVariant == 0) {
            nBall = ballCount;
        }
        // groupOffset 8 moves the search from balls 1 to 7 onto 9 to 15. In variant 0 all the game's
        // balls from 1 up are searched.
        if (gameVariant == 1 && currentPlayer == 1) {
            groupOffset = 8;
        }
        if (gameVariant == 2 && currentPlayer == 0) {
            groupOffset = 8;
        }
        for (int n = 0; n < 16; n++) {
            aimList[n] = 0;
        }
        // collect the player's balls in order of angle, starting at the current aim
        for (int step = 0; step < 360; step++) {
            for (int ball = 1; ball < nBall; ball++) {
                if (ball != 8 && ballInPlay[ball + groupOffset] == 0 && angleBetween(ballX[0], ballY[0], ballX[ball + groupOffset], ballY[ball + groupOffset]) == angle) {
                    int found = 0;
                    for (int k = 0; k < num; k++) {
                        if (aimList[k] == ball + groupOffset) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        aimList[num] = ball + groupOffset;
                        num++;
                    }
                }
            }
            angle++;
            if (angle >= 360) {
                angle -= 360;
            }
        }
        aimCount = num;
        aimIndex = 0;
        return;
    }

    public final void setPendingText(int textId) {
        pendingText[0] = textId;
        pendingOffset[0] = 0;
    }

    public final void updateAim() {
        if ((this.cameraMode == 0 && placingCueBall == 0) || (aimWhilePlacing == 1 && placingCueBall == 1)) {
            if (this.keyCode == Canvas.KEY_NUM4) {
                aimTurnSpeed = -1;
            } else if (this.keyCode == Canvas.KEY_NUM6) {
                aimTurnSpeed = 1;
            } else if (this.keyCode == -3) {
                // Arrow keys accelerate: steps of 1 up to a magnitude of 5, then steps of 10,
                // stopping at ±45. Keys 4 and 6 give a single fine step of 1. With no key pressed,
                // the speed decays by 10 per tick towards 0.
                if (aimTurnSpeed > -5 && aimTurnSpeed <= 0) {
                    aimTurnSpeed--;
                } else if (aimTurnSpeed >= -40) {
                    aimTurnSpeed -= 10;
                }
            } else if (this.keyCode == -4) {
                if (aimTurnSpeed < 5 && aimTurnSpeed >= 0) {
                    aimTurnSpeed++;
                } else if (aimTurnSpeed < 40) {
                    aimTurnSpeed += 10;
                }
            } else if (aimTurnSpeed > 0) {
                aimTurnSpeed -= 10;
                if (aimTurnSpeed < 0) {
                    aimTurnSpeed = 0;
                }
            } else if (aimTurnSpeed < 0) {
                aimTurnSpeed += 10;
                if (aimTurnSpeed > 0) {
                    aimTurnSpeed = 0;
                }
            }
            aimHeading += aimTurnSpeed;
            // The aim angle wraps to 0..4095, so for example -3 becomes 4093.
            aimHeading &= 0xfff;
            // tenths of a degree beyond the whole angle
            int tenths = aimHeading * 3600 / 4096 - aimHeading * 360 / 4096 * 10;
            if (activeBalls == 0 && strokeStage == 0 && ballSpeed[0] == 0) {
                angleIndex = tenths;
            }
        }
        // When placing the cue ball with aimWhilePlacing 1, this block runs as well as the turning
        // block. The limit is checked before the step, so viewY can overshoot 480 or -128 by up to
        // 31.
        if ((this.cameraMode == 1 && placingCueBall == 0) || (aimWhilePlacing == 1 && placingCueBall == 1)) {
            if ((this.keyCode == Canvas.KEY_NUM2 || this.keyCode == -1) && this.viewY < 480) {
                this.viewY += 32;
            }
            if ((this.keyCode == Canvas.KEY_NUM8 || this.keyCode == -2) && this.viewY > -128) {
                this.viewY -= 32;
            }
        }
    }

    public static final void resetShot() {
        int ballInhand = 0;
        if (aimPowerLevel >= -10) {
            // A very soft shot (power -10 or weaker) keeps only a quarter of aimSpinY. The
            // arithmetic shift rounds down, so 7 becomes 1 and -7 becomes -2.
            aimSpinY >>= 2;
        }
        spinAmount = aimSpinX;
        strikeSpeed[0] = ballSpeed[0];
        spinTarget = 0;
        shotPhase = 0;
        strikePhase = 0;
        tickCount = 0;
        cuePull = 0;
        idleBalls = 20;
        playTone(60, 50, 90);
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
            g2d.drawLine(this.parallax - right + clockX, top + clockY, this.parallax - right + clockX + hourDx, top + clockY + hourDy);
            g2d.drawLine(this.parallax - right + clockX, top + clockY, this.parallax - right + clockX + minDx, top + clockY + minDy);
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
        int hourAngle = (int) hour * 30 + (int) min / 2 - 90;
        if (hourAngle < 0) {
            hourAngle += 360;
        }
        int minuteAngle = (int) min * 6 - 90;
        if (minuteAngle < 0) {
            minuteAngle += 360;
        }
        g2d.setColor(0);
        int hourTurn = (hourAngle * 4096) / 360;
        // The divisors set the hand lengths: a full 4096 gives about 6 pixels for the hour hand
        // and 10 for the minute hand.
        hourDx = Util3D.cos(hourTurn) / 600;
        hourDy = Util3D.sin(hourTurn) / 600;
        g2d.drawLine(this.parallax - right + clockX, top + clockY, this.parallax - right + clockX + hourDx, top + clockY + hourDy);
        int minuteTurn = (minuteAngle * 4096) / 360;
        minDx = Util3D.cos(minuteTurn) / 400;
        minDy = Util3D.sin(minuteTurn) / 400;
        g2d.drawLine(this.parallax - right + clockX, top + clockY, this.parallax - right + clockX + minDx, top + clockY + minDy);
    }

    private void project(int centerX, int aimTop) {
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
        tempTrans.mul(camTrans, tempTrans);
        tempTrans.get(pos);
        int x = pos[3];
        int y = pos[7];
        int z = pos[11];
        // A zero depth is treated as 1 so the perspective division cannot fail.
        if (z == 0) {
            z = 1;
        }
        projX = (((x * colsTrans) / z) + this.screenOffsetX) + this.cueOffset;
        projY = ((y * rowsTrans) / z) + row;
        projSize = (((colsTrans * 12) * 8) / z);
    }

    private void updateBallTransforms(Graphics g2d, int axisL, int axisV, int axisT, int axisCX, int axisCY) {
        for (int ball = 0; ball < this.ballCount; ball++) {
            // Only balls with ballInPlay up to 10 get new transforms.
            if (ballInPlay[ball] <= 10) {
                this.ballTransforms[ball].set(4096, 0, 0, ballX[ball] >> 13, 0, 4096, 0, 0, 0, 0, 4096, ballY[ball] >> 13);
                // In 3D mode the ball is rotated by its heading and roll.
                if (axisV == 0) {
                    int rotation = 360 - ballAngle[ball];
                    this.shadowTransforms[ball].rotationX(-ballRollAngle[ball]);
                    this.pocketTransforms[ball].rotationY(rotation * 4096 / 360);
                    this.pocketTransforms[ball].mul(this.shadowTransforms[ball]);
                    this.ballTransforms[ball].mul(this.ballTransforms[ball], this.pocketTransforms[ball]);
                }
                this.shotTransforms[ball].mul(camTrans, this.ballTransforms[ball]);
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
        for (int ball = 0; ball < ballCount; ball++) {
            this.drawOrder[ball] = ball;
        }
        // far balls first
        for (int pass = 0; pass < this.ballCount; pass++) {
            for (int i = 0; i < this.ballCount - 1; i++) {
                // A larger depth at index 11 sorts first, so far balls are drawn before near ones.
                if (pixelGrid[this.drawOrder[i]][11] < pixelGrid[this.drawOrder[i + 1]][11]) {
                    int tmp = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[i + 1];
                    this.drawOrder[i + 1] = tmp;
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
        handX = -1;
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
                int ball = this.drawOrder[index];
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
                if ((ball != 0 || placingCueBall <= 0 || (cursorBlink & 1) != 0) && (highlightTicks <= 0 || lastTarget != ball || (highlightTicks & 1) != 0)) {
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
                    // the colour group in colorTable0: the cue ball, each solid, the eight, and one
                    // for every striped ball
                    int colors = (ball < 9 ? ball : 9) * 3;
                    int centerX = sx + this.cueOffset;
                    if (shotState == 0) {
                        g2d.setColor(8192);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX - 1, sy + (size >> 1) + top + shadowdy, size + 2, 1);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX, sy + (size >> 1) + top + 1 + shadowdy, size, 1);
                        g2d.fillRect(centerX - (size >> 1) + this.screenOffsetX, sy + (size >> 1) + top - 1 + shadowdy, size, 1);
                    }
                    g2d.setColor(colorTable0[colors + 2]);
                    g2d.fillArc(centerX - (size >> 1) + this.screenOffsetX - 1, sy - (size >> 1) + top - 1 + shadowdy, size + 2, size + 2, 0, 360);
                    g2d.setColor(colorTable0[colors]);
                    g2d.fillArc(centerX - (size >> 1) + this.screenOffsetX, sy - (size >> 1) + top + shadowdy, size, size, 0, 360);
                    g2d.setColor(colorTable0[colors + 1]);
                    int shine = size >> 2;
                    g2d.fillArc(centerX + this.screenOffsetX - shine, sy + top - shine + shadowdy, shine + 1, shine + 1, 0, 360);
                    if (ball == 0 && placingCueBall > 0) {
                        this.handX = centerX - (size >> 1) + this.screenOffsetX - 1 - 6;
                        this.handY = sy - (size >> 1) + top - 1;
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
                if ((ball != 0 || placingCueBall <= 0 || (cursorBlink & 1) != 0) && (highlightTicks <= 0 || lastTarget != ball || (highlightTicks & 1) != 0)) {
                    this.renderer.renderFigure(this.ballFigures[ball], this.cueOffset, -52, this.ballLayouts[ball], this.mainEffect);
                    if (ball == 0 && placingCueBall > 0) {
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
                        this.handX = centerX - (radius >> 1) + this.screenOffsetX - 1 - 6;
                        this.handY = sy - (radius >> 1) + top - 1;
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

	//Variables
	public static String itemSuffix = "";
	public static int popupFlag = 0;
	public static String leftPlayerName = "";
	public static int bufferLength;
	private Hashtable services = new Hashtable(50);
	private int transactionId = 0;
	private int searchCount = 0;
	private int[] attrSet;
	private int discoveryType = 0;
	public byte titleStyle;
	static int soundState = 0;
	static int[] aimLimits = new int[2];
	public static String[] labelParts = { "", "", "", "" };
	int cameraZ;
	int cameraY;
	int transitionFrames;
	private AffineTrans combinedTrans;
	private AffineTrans viewTrans;
	private AffineTrans projTrans;
	public static int coinAngle = 0;
	private int coinHeight;
	private int coinPhase;
	private int tiltX;
	public static int spinY = 0;
	private int tiltZ;
	public static int keyUp = 4;
	public static int keyDown = 8;
	public static int keySelect = 16;
	public static int keyBack = 32;
	public static int animFrame = 0;
	public static int menuResult = -1;
	public static int scrollOffset = 0;
	int animAngle;
	int animState;
	static int pendingCount = 0;
	int scrollSteps;
	static int soundEnabled = 0;
	public static int menuLocked = 0;
	int cursorLatch;
	int slideFromA;
	int slideFromB;
	int slideCountA;
	int slideCountB;
	static int topMargin;
	Image treeImage;
	Image groundImage;
	int turnStep;
	int pendingScreen;
	int itemCount;
	public static int defaultBase = 4;
	public static int altAimY = 33;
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

	private void drawScrollArrows(Graphics graphics, int y, int upVisible, int downVisible) {
		int centerX = (clipWidth >> 1) - 16;
		if (upVisible == 1) {
			graphics.setClip(centerX, y, 22, 12);
			graphics.drawImage(arrowImage, centerX, y, 0);
		}
		if (downVisible == 1) {
			graphics.setClip(centerX + 22, y, 22, 12);
			// The second arrow is drawn 12 pixels higher so the lower half of the image fills its
			// window.
			graphics.drawImage(arrowImage, centerX + 22, y - 12, 0);
		}
		// Restores the full-screen clip that later drawing expects.
		graphics.setClip(0, 0, clipWidth, screenHeight);
	}

	private void drawSideArrows(Graphics graphics, int y, int leftVisible, int rightVisible) {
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
		int y = topMargin + 8;
		int listY = y + 26 * screenHeight / 220;
		int[] titleOffsets = new int[] { 10, 2, 10 };
		menuResult = -1;
		int[] itemX = new int[3];
		if (redraw) {
			this.drawTitle(graphics);
		}
		this.itemCount = menu <= 1 ? 1 : entryCounts[menu];
		if (this.itemCount == 0) {
			return 0;
		} else {
			if (!redraw) {
				y = titleOffsets[this.titleStyle];
			}
			if (animState == 0) {
				transitionX = 0;
			} else if (animState != 2 && animState != 3) {
				// Util3D.sin takes 4096 per full turn and returns 4096 for 1.0. At 3072 it gives
				// -4096, so (-4096 >> 4) + 256 = 0 and the menu sits in place. Near 4000 it gives
				// about -601, so the menu sits about 218 pixels off screen. States 1 and 4 use the
				// left side, states 2 and 3 the right.
				transitionX = -((Util3D.sin(animAngle) >> 4) + 256);
			} else {
				transitionX = (Util3D.sin(animAngle) >> 4) + 256;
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
			int titleX = clipWidth - menuBox[layoutMode] >> 1;
			itemX[0] = (clipWidth - menuBox[layoutMode + 2] >> 1) + transitionX;
			itemX[1] = (clipWidth - menuBox[layoutMode + 4] >> 1) + transitionX;
			itemX[2] = (clipWidth - menuBox[layoutMode + 6] >> 1) + transitionX;
			int rowHeight = 16 + 4 * screenHeight / 220;
			int titleWidth = this.measureText(title) + (this.measureText(title) >> 1);
			if (title != "") {
				// The clip window cuts one frame out of menuImage. The image is drawn shifted up
				// by buttonOffsets so that frame lands inside the window.
				graphics.setClip(titleX, y, menuBox[layoutMode], menuBox[layoutMode + 1]);
				graphics.drawImage(this.menuImage, titleX, y - buttonOffsets[layoutMode + 1], 0);
				graphics.setClip(0, 0, clipWidth, screenHeight);
				if (transitionX == 0) {
					this.drawCenteredText(graphics, title, y + 1, 16777215);
				}
			}
			int index;
			// entryCounts[menu] is the row count, and each row's text comes from id menu + index.
			for (index = 0; index < entryCounts[menu]; ++index) {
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
						selected = entryCounts[menu] - 1;
					}
					slideFromB = selected;
					slideCountB = 0;
				}
				if ((keyMask & keyDown) == keyDown) {
					slideFromA = selected;
					slideCountA = 0;
					++selected;
					if (selected >= entryCounts[menu]) {
						selected = 0;
					}
					slideFromB = selected;
					slideCountB = 0;
				}
				if (pressedOnce == 1 || (keyMask & keySelect) == keySelect || keyCode == -6) {
					menuResult = selected;
				}
				if ((keyMask & keyBack) == keyBack || keyCode == -7) {
					// 16 marks a back request for the caller, and -1 means nothing was chosen this
					// frame.
					menuResult = 16;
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

	private void changeScreen(int screen, int mode) {
		// Screen 11 resets the ball position, and the team leads for the match it starts, and screen 1
		// resets the camera and scene, before the slide starts.
		if (screen == 11) {
			coinHeight = screenHeight - 50;
			coinPhase = 2048;
			coinAngle = (cursorBlink & 3) * 1024;
			tossStep = 0;
			aimHeading = 0;
			playerTeam = 0;
			opponentTeam = 0;
			keyLock = 1;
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

	public final void drawFrame(Graphics graphics, int leftKey, int rightKey) {
		int gap = 60;
		this.tiltX = 0;
		int wrap = 800;
		if (screenId != 11) {
			this.cameraZ = 3424;
			this.cameraY = 800;
		}
		// Maps the 4096-step turn onto the 800-pixel panorama, shifted by 100. For example, spinY
		// 1024 gives -100, which wraps to 700. The panorama is drawn at parallax and at parallax -
		// 800 so the two copies tile.
		this.parallax = -(spinY * wrap / 4096) + 100;
		if (this.parallax < 0) {
			this.parallax += wrap;
		}
		if (this.parallax >= wrap) {
			this.parallax -= wrap;
		}
		graphics.setColor(70, 60, 60);
		graphics.fillRect(0, 0, clipWidth, screenHeight);
		try {
			graphics.drawImage(this.barImage, this.parallax, horizon, 0);
			graphics.drawImage(this.barImage, this.parallax - wrap, horizon, 0);
		} catch (Exception e) {
			this.errorMessage = e.toString();
		}
		graphics.drawImage(this.lightsImage, this.parallax + 505 + 20 + (cursorBlink & 3) * 5, horizon + 88, 0);
		graphics.drawImage(this.lightsImage, this.parallax + 505 + 20 + (cursorBlink & 3) * 5 - 800, horizon + 88, 0);
		graphics.setClip(this.parallax - 800 + 736, horizon + 34, 53, 45);
		graphics.drawImage(this.outsideImage, this.parallax - 800 + 736 + (this.parallax >> 2) - gap, horizon + 34, 0);
		graphics.setClip(this.parallax - 800 + 736, horizon + 91, 51, 39);
		graphics.drawImage(this.outsideImage, this.parallax - 800 + 736 + (this.parallax >> 2) - gap, horizon + 34, 0);
		graphics.setClip(this.parallax - 800 + 312, horizon + 42, 177, 54);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		graphics.drawImage(this.barFrontImage, this.parallax - 800 + 312 - this.parallax / 6 + 80, horizon + 60, 0);
		graphics.setClip(this.parallax - 800 + 312 - this.parallax / 6 + 80 + 121, horizon + 60, 48, 39);
		graphics.drawImage(this.barmanImage, this.parallax - 800 + 312 - this.parallax / 6 + 80 + 121, horizon + 60, 0);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		int x = this.parallax + 40;
		if (x > 500) {
			x -= 800;
		}
		graphics.setClip(x - x / 4 + 180, horizon + 68, 33, 112);
		// ((cursorBlink & 63) >> 5) is 0 or 1 for 32 ticks each, switching between two girls frames
		// 70 pixels apart.
		graphics.drawImage(this.girlsImage, x - x / 4 + 180 - ((cursorBlink & 63) >> 5) * 70, horizon + 68, 0);
		x = this.parallax + 40;
		graphics.setClip(x - x / 4 - 230, horizon + 58, 37, 112);
		graphics.drawImage(this.girlsImage, x - x / 4 - 230 - 33 - ((cursorBlink & 63) >> 5) * 70, horizon + 58, 0);
		graphics.setClip(0, 0, clipWidth, screenHeight);
		graphics.drawImage(this.neonImage, this.parallax - 800 + 732, horizon + 38, 0);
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
			// The model turn is rotZ * rotY * rotX, followed by the view and then projTrans. Its
			// 4096 diagonal is the identity at 4096 = 1.0.
			this.rotXTrans.rotationX(this.tiltX);
			this.rotYTrans.rotationY(spinY);
			this.rotZTrans.rotationZ(this.tiltZ);
			this.rotYTrans.mul(this.rotXTrans);
			this.rotZTrans.mul(this.rotYTrans);
			this.viewTrans.setIdentity();
			this.viewTrans.lookAt(new Vector3D(0, this.cameraY, this.cameraZ),
					new Vector3D(0, 0, -2048), new Vector3D(0, 4096, 0));
			this.projTrans.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
			this.combinedTrans.mul(this.viewTrans, this.rotZTrans);
			this.combinedTrans.mul(this.combinedTrans, this.projTrans);
			this.layout.setAffineTrans(this.combinedTrans);
			// Near plane 50, far plane 8192, field of view 512 of 4096, which is 45 degrees.
			this.layout.setPerspective(50, 8192, 512);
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
		if (screenId == 11 && this.tossStep >= 1) {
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
		this.drawClock(graphics, -50);
		if (screenId == 14 && winner != 0) {
			this.drawClosingFrame(graphics);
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

	private void goToScreen(int screen) {
		// Aim limits are set only when entering screen 2 on player 0's turn or with ball in hand.
		// placingCueBall picks the base value.
		if (screen == 2 && (currentPlayer == 0 || ballInHand == 1)) {
			if (placingCueBall > 0) {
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
		transitionX = 0;
		this.scrollSteps = 0;
		this.turnStep = 0;
		this.tickCount = 0;
		this.keyLock = 1;
		if (screenId == 45) {
			incomingRequest = "";
		}
	}

	final static boolean checkOpponentLeft() {
		// No result is given while items are pending. If the player who left (leftPlayerName) is the
		// opponent, playerNames[1], it switches to screen 56 and still returns false.
		if (pendingCount > 0) {
			return false;
		} else if (leftPlayerName.compareTo(playerNames[1]) == 0) {
			screenId = 56;
			disconnectTimer = 0;
			return false;
		} else {
			return true;
		}
	}

	private void leaveOnlineGame() {
		playerList = null;
		Comm.getInstance().goHall();
		Comm.getInstance().goLobby();
		// The room is the one case 21 joins: game type, level suffix and frames, so NINE_BALL with
		// skillLevel 2 and 5 frames gives NINE_BALL_H5. gameMode, unlike gameTypeName, also comes
		// back with a resumed game. skillLevel must be 0..3.
		Comm.getInstance().goLobbyOf(new StringBuffer().
				append(gameNames[gameMode]).append(difficultySuffixes[skillLevel]).append(framesToWin).toString());
		this.goToScreen(45);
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

	public final void playMusic(int index) {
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

  static String[] wrappedLines = new String[8];
  static int lineCount;
  static String[] logLines = new String[10];
  public static int logCount = 0;
  public static int lastHighlight = -1;
  int selectedLine = -1;
  public static String serviceUuid = "30e397fe5ec4372d15180eae6e84072f";
  private static long l2capUuid = 256L;
  private byte[] pendingBytes = null;
  private int pendingBytesOffset = 0;
  private Vector byteQueue = new Vector();
  int deviceCount = 0;
  int babbleCount = 0;
  public static byte[] outBuffer;
  public static int outCount;
  private Hashtable deviceTable = new Hashtable(50);
  private int lightState = 0;
  private int perspectiveState = 0;
  private int discoveryMode = 0;
  private int textureState = 0;
  public static boolean sinEnabled = false;
  int inquiryStep;
  int[] glyphStop;
  int[] glyphWidth;
  int[] glyphSub;
  int[] glyphChar;
  public static int[] glyphOffset = new int[64];
  int pressedLatch;
  public static Pool3DBlueToothServer server = null;

  public final void keyPressed(int key) {
    this.keyCode = key;
    this.gameAction = getGameAction(key);
    this.lastKeyCode = key;
    this.keyActive = 1;

    if (this.keyCode == Canvas.KEY_NUM5) {
      pressedOnce = 1;
      this.pressedLatch = 1;
    }

    // keyLeft, keyRight, keyUp and keyDown come from keys 4, 6, 2 and 8 or the matching game
    // actions; the soft keys -6 and -7 set keySelect and keyBack.
    if (this.keyCode == -6)
      keyMask |= keySelect;
    if (this.keyCode == -7) {
      keyMask |= keyBack;
    }

    if (this.keyCode == Canvas.KEY_NUM2)
      keyMask |= keyUp;
    if (this.keyCode == Canvas.KEY_NUM8)
      keyMask |= keyDown;
    if (this.keyCode == Canvas.KEY_NUM4)
      keyMask |= keyLeft;
    if (this.keyCode == Canvas.KEY_NUM6)
      keyMask |= keyRight;

    switch (this.gameAction)
    {
    case Canvas.DOWN:
      keyMask |= keyDown;
      break;
    case Canvas.RIGHT:
      keyMask |= keyRight;
      break;
    case Canvas.UP:
      keyMask |= keyUp;
      break;
    case Canvas.LEFT:
      keyMask |= keyLeft;
      break;
    case Canvas.FIRE:
      // pressedLatch lets the fire action raise pressedOnce only once per press.
      if (this.pressedLatch == 0) {
        pressedOnce = 1;
        this.pressedLatch = 1;
      }
      break;
    }
  }

  public final void keyReleased(int key) {
    getGameAction(key);
    // Releasing any key other than 5 clears every bit in keyMask, including directions still held.
    if (key != Canvas.KEY_NUM5)
      keyMask = 0;
    this.lastKeyCode = key;
    this.keyCode = 0;
    this.pressedLatch = 0;
    pressedOnce = 0;
  }

  public static final int measureText(String text) {
    int length = text.length();
    int width = 0;
    for (int k = 0; k < length; k++) {
      int code = text.charAt(k) - ' ';
      // Characters past the end of glyphMap or mapped to -1 advance 4 pixels; characters below
      // space give a negative index, so text must not contain them.
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        width += 4;
      else {
        width += glyphWidths[glyph];
      }
    }
    return width;
  }

  public static final void drawCenteredText(Graphics g, String text, int y, int clipTop, int clipHeight)
  {
    int textWidth = 0;
    y += 4;

    int length = text.length();
    for (int n = 0; n < length; n++) {
      int code = text.charAt(n) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        textWidth += 4;
      else {
        textWidth += glyphWidths[glyph];
      }
    }
    // The subtraction binds before the shift, so a 60-pixel text on a 176-pixel clip starts at x
    // 58; text wider than the clip gets a negative x.
    int x = clipWidth - textWidth >> 1;
    for (int n = 0; n < length; n++) {
      int code = text.charAt(n) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1) {
        x += 4;
      } else {
        // Each glyph is drawn by clipping a glyph-wide window onto the font image, shifted left by
        // glyphOffset so only that glyph shows; glyphs crossing clipTop or the lower edge are cut
        // to the area.
        if (y < clipTop) {
          g.setClip(x + transitionX, clipTop, glyphWidths[glyph], 10);
        }
        else if (y + 10 > clipTop + clipHeight) {
          g.setClip(x + transitionX, 0, glyphWidths[glyph], clipTop + clipHeight);
        } else {
          g.setClip(x + transitionX, y, glyphWidths[glyph], 10);
        }g.drawImage(fontImage, x - glyphOffset[glyph] + transitionX, y, 0);
        x += glyphWidths[glyph];
      }
    }
    // The full-screen clip is restored so later drawing is not confined to the last glyph.
    g.setClip(0, 0, clipWidth, screenHeight);
  }

  public static final void drawText(Graphics g, String text, int x, int y, int clipTop, int clipHeight)
  {
    y += 4;

    int length = text.length();
    for (int m = 0; m < length; m++) {
      int code = text.charAt(m) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        x += 4;
      else {
        if (y < clipTop) {
          g.setClip(x, clipTop, glyphWidths[glyph], 10);
        }
        else if (y + 10 > clipTop + clipHeight) {
          g.setClip(x, 0, glyphWidths[glyph], clipTop + clipHeight);
        } else {
          g.setClip(x, y, glyphWidths[glyph], 10);
        }g.drawImage(fontImage, x - glyphOffset[glyph], y, 0);
        x += glyphWidths[glyph];
      }
    }
    g.setClip(0, 0, clipWidth, screenHeight);
  }

  public final void drawCenteredText(Graphics g, String text, int y, int color)
  {
    drawCenteredText(g, text, y, 0, screenHeight);
  }

  public final void drawTextInClip(Graphics g, String text, int x, int y, int color)
  {
    drawText(g, text, x, y, 0, screenHeight);
  }

  public final void drawColoredText(Graphics g, String text, int x, int y, int color)
  {
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  // Appends the lines last produced by drawWrappedText, keeping only the newest five.
  public static final void appendLog(String prefix)
  {
    // The first wrapped line carries the prefix and the rest follow as entries of their own.
    for (int i = 0; i < lineCount + 1; i++) {
      if (i == 0)
        logLines[logCount] = (prefix + ": " + wrappedLines[i]);
      else {
        logLines[logCount] = wrappedLines[i];
      }
      logCount += 1;
    }

    if (logCount >= 5) {
      for (int i = 0; i < 5; i++) {
        // Only the newest five entries are kept; with logCount 7, entries 2 to 6 move down to 0 to
        // 4.
        logLines[i] = logLines[(i + (logCount - 5))];
      }
      logCount = 5;
    }
  }

  // Word-wraps the text into wrappedLines and draws it unless mode is 3; mode 0 adds a blinking cursor.
  public static final synchronized int drawWrappedText(Graphics g, String text, int x, int y, int color, int mode)
  {
    int lineStart = 0;
    Font font = g.getFont();
    int space = 32;

    int line;
    for (line = 0; line < wrappedLines.length; line++) {
      wrappedLines[line] = "";
    }
    lineCount = 0;

    if (font.stringWidth(text) > clipWidth - 20) {
      int end;
      for (end = 0; end < text.length(); end++) {
        // A line is broken once it passes clipWidth minus 20 pixels, at its last space if there is
        // one, otherwise one character back.
        if (font.stringWidth(text.substring(lineStart, end)) > clipWidth - 20) {
          int lastSpace = text.substring(lineStart, end - 1).lastIndexOf(space);
          if (lastSpace >= 0) {
            wrappedLines[lineCount] = text.substring(lineStart, lineStart + lastSpace);
            lineStart += lastSpace + 1;
          } else {
            wrappedLines[lineCount] = text.substring(lineStart, end - 1);
            lineStart = end - 1;
          }
          lineCount += 1;
        }
      }
      wrappedLines[lineCount] = text.substring(lineStart, end);
    } else {
      wrappedLines[lineCount] = text;
    }

    // Mode 3 only fills wrappedLines and lineCount without drawing.
    if (mode != 3)
      for (line = 0; line < lineCount + 1; line++) {
        if (line == lineCount) {
          g.setColor(color);
          g.drawString(wrappedLines[line], x, y + line * font.getHeight(), 0);

          if (mode == 0) {
            // The cursor shows for two of every four cursorBlink values.
            if ((cursorBlink & 0x3) < 2)
            {
              g.drawString("_", x + font.stringWidth(wrappedLines[line]), y + line * font.getHeight(), 0);
            }
          }

        }
        else
        {
          g.setColor(color);
        }
        g.drawString(wrappedLines[line], x, y + line * font.getHeight(), 0);
      }

    // The height used is lineCount + 1 lines times the font height.
    return (lineCount + 1) * font.getHeight();
  }

  // Multi-tap keypad text entry; key -8 deletes, keys -5 and -6 commit the pending letter.
  private String handleTextEntry(Graphics g, String text, String label, int maxLength, int y)
  {
    int clearKey = -8;
    byte[] letterCounts = new byte[] { 2, 2, 4, 4, 4, 4, 4, 5, 4, 5 };
    char[][] keyLetters = { { '0', '+' }, { ' ', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };

    // Within 300 ms of the last digit or delete key, and unless a commit key is waiting, this only
    // redraws and swallows the key.
    if (((this.pendingDigit != 0) || (this.lastKeyCode == clearKey)) && (this.lastKeyCode != -6) && (this.lastKeyCode != -5) && (this.lastKeyTime + 300L > System.currentTimeMillis()))
    {
      if ((this.lastKeyCode == -6) && (this.pendingDigit != 0)) {
        text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
        this.pendingDigit = 0;
      }
      if (this.pendingDigit != 0) {
        drawWrappedText(g, text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex], 10, y, 16777215, 1);
      }
      else
      {
        drawWrappedText(g, text, 10, y, 16777215, 0);
      }

      this.lastKeyCode = 0;
      return text;
    }

    // A pending letter left alone for more than 1.5 s is committed to the text.
    if ((this.lastKeyTime < System.currentTimeMillis() - 1500L) && (this.pendingDigit != 0))
    {
      text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
      this.pendingDigit = 0;
      this.pendingCharIndex = 0;
    }

    if (this.keyLock == 0) {
      if ((this.lastKeyCode == -6) && (this.pendingDigit != 0)) {
        text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
        this.pendingDigit = 0;
      }
      if (this.lastKeyCode == clearKey) {
        this.lastKeyTime = System.currentTimeMillis();
        if (this.pendingDigit != 0) {
          this.pendingDigit = 0;
          this.pendingCharIndex = 0;
        } else {
          if (text.length() == 1) {
            text = "";
          }

          if (text.length() > 1) {
            text = text.substring(0, text.length() - 1);
          }
          this.keyLock = 1;
        }

      }

      // Keys 48 to 57 are the characters '0' to '9', and the key value minus 48 picks the row in
      // keyLetters.
      if ((this.lastKeyCode >= 48) && (this.lastKeyCode <= 57) && (text.length() < maxLength))
      {
        this.lastKeyTime = System.currentTimeMillis();
        // Pressing the same digit again cycles its letters; pressing 7 three times gives R, a
        // fourth time S.
        if ((this.pendingDigit != 0) && (this.pendingDigit == this.lastKeyCode)) {
          // The modulus comes from letterCounts, so each count must equal the length of the
          // matching keyLetters row.
          this.pendingCharIndex = ((this.pendingCharIndex + 1) % letterCounts[(this.pendingDigit - 48)]);
        }
        else
        {
          // A different digit commits the previous pending letter before starting a new one.
          if (this.pendingDigit != 0) {
            text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
          }
          this.pendingCharIndex = 0;
        }
        this.pendingDigit = this.lastKeyCode;
      }

    }

    if (this.pendingDigit != 0) {
      drawWrappedText(g, text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex], 10, y, 16777215, 1);
    }
    else {
      drawWrappedText(g, text, 10, y, 16777215, 0);
    }
    // Commit and delete codes stay in lastKeyCode so the caller can still act on them; other keys
    // are consumed.
    if ((this.lastKeyCode != -5) && (this.lastKeyCode != -6) && (this.lastKeyCode != clearKey)) {
      this.lastKeyCode = 0;
    }
    return text;
  }

  // Blocks until a queued byte is available.
  private byte readByte()
  {
    while (true) {
      // The current array is drained before the next queued one is taken, so byte order across
      // arrays is kept.
      if (this.pendingBytes != null) {
        byte value = this.pendingBytes[this.pendingBytesOffset++];

        if (this.pendingBytesOffset >= this.pendingBytes.length) {
          this.pendingBytes = null;
        }
        return value;
      }

      synchronized (this.byteQueue) {
        // Whoever adds to byteQueue must call notify on it while holding its lock, or this wait
        // never ends; an interrupt just waits again.
        while (this.byteQueue.size() == 0) {
          try {
            this.byteQueue.wait();
          }
          catch (InterruptedException e)
          {
          }
        }

        this.pendingBytes = ((byte[])this.byteQueue.elementAt(0));
        this.byteQueue.removeElementAt(0);
        this.pendingBytesOffset = 0;
      }
    }
  }

  public static final void writeString(String text)
  {
    byte[] bytes = text.getBytes();
    if (currentMode == stateClient)
      try {
        writeBytes(bytes, 0, bytes.length);
        flushPartial();
      }
      catch (EmptyStackException e)
      {
      }
  }

  // A packet starts with a two-byte big-endian length that includes these two bytes.
  public final void onDataReceived(byte[] packet, int offset, int length)
  {
    if (length <= 2) return;

    // The length field counts its own two bytes, so a header of 0x00 0x07 announces five payload
    // bytes; flushOutput writes the header the same way.
    int count = (((packet[0] & 0xFF) << 8 | packet[1] & 0xFF) - 2);
    // A length that is negative or longer than the bytes received drops the whole packet.
    if ((count < 0) || (count > length - 2) || (count > packet.length - 2)) return;

    char[] chars = new char[count];
    for (int j = 0; j < count; j++) {
      // Each byte is one char from 0 to 255, as ISO-8859-1 reads it.
      chars[j] = ((char)(packet[(j + 2)] & 0xFF));
    }
    Network.dispatch("", String.valueOf(chars));
  }

  private int pumpReader()
  {
    // This loop never returns, so pollLoopFor blocks its caller for good and needs a thread of its
    // own; the bytes read are discarded.
    while (true)
      readByte();
  }

  private void startServer()
  {
    if (currentMode != stateIdle) return;

    currentMode = stateServer;
    server = new Pool3DBlueToothServer(this);
  }

  private void connectToDevice(int index) {
    if (currentMode != stateIdle) return;

    currentMode = stateServer;
    connectTo(index);
  }

  private void stopSession()
  {
    if (currentMode == stateIdle) return;

    // The mode goes to idle first, so a second call returns at once.
    currentMode = stateIdle;

    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }

    if (server != null) {
      server.closeConnections();
      server = null;
    }
    else if (this.client != null) {
      this.client.closeConnection();
      this.client = null;
    }
  }

  public static final void writeBytes(byte[] data, int offset, int length)
  {
    // outBuffer is created in setConnection, so nothing may be written before a connection is set.
    synchronized (outBuffer) {
      for (int i = 0; i < length; i++) {
        outBuffer[(outCount++)] = data[(offset + i)];
        // A full buffer is sent at once and refilling continues from index 2.
        if (outCount < outBuffer.length)
          continue;
        flushOutput();
      }
    }
  }

  public static final void flushPartial() {
    synchronized (outBuffer) {
      // More than 2 means at least one payload byte is waiting, so a header-only packet is never
      // sent from here.
      if (outCount > 2)
        flushOutput();
    }
  }

  public static final void flushOutput()
  {
    if (connection == null) return;
    try
    {
      // The header stores outCount, which already includes the two header bytes, matching what
      // onDataReceived subtracts.
      outBuffer[0] = ((byte)(outCount >> 8 & 0xFF));
      outBuffer[1] = ((byte)(outCount & 0xFF));
      // The whole MTU-sized buffer goes out whatever outCount is; the receiver trims by the header
      // length.
      connection.send(outBuffer);
      // Restarting at 2 keeps the header slots reserved for the next packet.
      outCount = 2;
    }
    catch (IOException e)
    {
      // The packet is lost, and the next one starts afresh.
      outCount = 2;
    }
  }

  public final void setConnection(L2CAPConnection newConnection)
  {
    try {
      connection = newConnection;
      // Sizing the buffer to the transmit MTU keeps every send within one L2CAP packet; with an
      // MTU of 672 each packet carries up to 670 payload bytes.
      outBuffer = new byte[connection.getTransmitMTU()];
      outCount = 2;
    }
    catch (IOException e) {
    }
    currentMode = stateClient;
  }

  public final void disconnect() {
    stopSession();
  }

  private void connectTo(int index)
  {
    // The flags are cleared before the index check, so even an empty selection resets the search
    // state.
    this.serviceFound = false;
    this.searchDone = false;

    if (index == -1) return;
    try
    {
      String name = this.deviceList.getString(index);
      RemoteDevice device = (RemoteDevice)this.deviceTable.get(name);

      if (device == null) return;

      // Only records matching both the fixed short UUID and the long UUID built from serviceUuid
      // are found.
      UUID[] uuids = { new UUID(l2capUuid), new UUID(serviceUuid, false) };

      try
      {
        this.searchTransId = this.discoveryAgent.searchServices(null, uuids, device, this);
      }
      catch (BluetoothStateException e)
      {
        // A search that can't start finds nothing, as a completed one without the service.
        this.searchDone = true;
      }
    }
    catch (Exception e) {
    }
  }

  private void refreshDeviceList() {
    int count = this.deviceList.size();
    while (count > 0) {
      this.deviceList.delete(count - 1);
      count--;
    }
    Enumeration names = this.deviceTable.keys();
    while (names.hasMoreElements())
      try {
        String name = (String)names.nextElement();
        this.deviceList.append(name, null);
      }
      catch (Exception e)
      {
      }
  }

  private void startDeviceInquiry()
  {
    this.inquiryRunning = true;
    this.deviceTable = null;
    this.deviceTable = new Hashtable(50);
    this.deviceCount = 0;
    this.lightState = 0;
    this.perspectiveState = 0;
    this.searchDone = false;
    statusMessage = "No Message";

    beginInquiry();
  }

  private void beginInquiry()
  {
    try {
      this.localDevice = LocalDevice.getLocalDevice();
    }
    catch (BluetoothStateException e) {
      // If getLocalDevice fails, localDevice keeps its earlier value; a null there makes the next
      // step fail and set its own message.
      statusMessage = "BluetoothStateException: ";
    }
    try
    {
      this.discoveryAgent = null;
      this.discoveryAgent = this.localDevice.getDiscoveryAgent();
    }
    catch (Exception e) {
      statusMessage = "Exception(b2): "; }
    try {
      if (this.discoveryMode == 0)
        this.discoveryAgent.startInquiry(DiscoveryAgent.LIAC, this);
      else
        this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    }
    catch (Exception e)
    {
      // An inquiry that can't start never completes, so the search ends here.
      statusMessage = "Exception(b3): ";
      this.inquiryRunning = false;
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    String name = "null";
    try
    {
      name = device.getFriendlyName(false);
      int major = deviceClass.getMajorDeviceClass();
      deviceClass.getMinorDeviceClass();
      statusMessage = "Found: " + name;

      // 512 is the phone major device class
      if ((name != null) && 
        (major == 512))
      {
        this.deviceCount += 1;
        // Devices are keyed by friendly name, so two devices with the same name share one entry
        // and the last one found wins.
        this.deviceTable.put(name, device);
      }
    }
    catch (Exception e)
    {
      statusMessage = ("Error (b4) " + e.toString());

      this.deviceCount += 1;
      // A device whose name cannot be read is still listed, under a numbered name.
      this.deviceTable.put("Device " + this.deviceCount, device); }
  }

  public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    // Only the first L2CAP record is kept; later batches are ignored once one is found.
    if (this.serviceFound) return;
    for (int i = 0; i < records.length; i++)
      try {
        int[] attributeIds = records[i].getAttributeIDs();
        for (int j = 0; j < attributeIds.length; j++) {}
        String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

        // A URL without a colon makes substring throw, and that record is skipped.
        String scheme = url.substring(0, url.indexOf(':'));

        if (scheme.equals("btl2cap")) {
          this.serviceRecord = records[i];
          this.serviceFound = true;
          return;
        }
      }
      catch (Exception e)
      {
      }
  }

  public final void serviceSearchCompleted(int transId, int respCode)
  {
    // With searching set the search only marks completion and never starts a client.
    if (this.searching) {
      this.searchDone = true;
      return;
    }

    if (this.serviceFound) {
      this.client = new Pool3DBlueToothClient(this, this.serviceRecord);
      this.client.start();
    }
    else {
      this.searchDone = true;
    }
  }

  public final void inquiryCompleted(int discType)
  {
    // After a failed or cancelled inquiry the device list keeps its previous entries.
    if ((discType == INQUIRY_ERROR) || (discType == INQUIRY_TERMINATED)) {
      this.inquiryRunning = false;
      statusMessage = "Inquiry Error !";
      return;
    }

    refreshDeviceList();
    this.inquiryRunning = false;
  }

  public final void loadBabble(String baseName, String locale, int index)
  {
    try {
      // The first suffix is always the one loaded.
      this.babbleIndex = 0;
      InputStream input = getClass().getResourceAsStream(baseName + "." + this.babbleSuffixes[this.babbleIndex]);
      DataInputStream dataInput = new DataInputStream(input);
      // The resource starts with a four-byte big-endian size followed by that many data bytes.
      int size = dataInput.readInt();
      this.babbleData = new byte[size];
      int done = 0;
      do
        done += dataInput.read(this.babbleData, done, size - done);
      while (done < size);
      dataInput.close();
    }
    catch (IOException e) {
      System.out.println("ERROR: Couldn't load babble file." + e);
    }
    this.babbleStream = new DataInputStream(new ByteArrayInputStream(this.babbleData));
  }

  // Looks up a word through the offset table at the start of the babble data.
  public final synchronized String getBabbleWord(int word)
  {
    try
    {
      // reset goes back to the mark, which for a fresh ByteArrayInputStream is the start of the
      // data.
      this.babbleStream.reset();
      // Each table entry is a four-byte int, so word 3 skips 12 bytes and reads the int at bytes
      // 12 to 15.
      this.babbleStream.skip(word << 2);
      // The stored offset counts from just after that int, byte 16 for word 3.
      this.babbleStream.skip(this.babbleStream.readInt());
      // Two bytes are passed over before readUTF, which then reads its own two-byte length and the
      // modified UTF-8 text.
      this.babbleStream.skip(2L);
      return this.babbleStream.readUTF();
    } catch (IOException e) {
      System.out.println("Couldn't find word " + word + " " + e);
    }return null;
  }

  static final int pollLoopFor(PoolCanvas canvas)
  {
    return canvas.pumpReader();
  }


	// Main menu, screen 1: title, and rows 0..4 Play/Options/Help/Rankings/Quit read from the entryTable pair.
	public static int mainMenuTitle = 79;
	public static int mainMenuItems = 80;

	// Pause menu, screen 4: title, rows Continue/Help/Sound(+textIdBase suffix)/Quit from the pair.
	public static int pauseMenuTitle = 6;
	public static int pauseMenuItems = 7;

	// Help menu, screen 5: title, 5 rows from the pair; helpMenuItems + (screenId - 6) and + 4 title pages 6..9 and 16.
	public static int helpMenuTitle = 108;
	public static int helpMenuItems = 109;

	// Help pages: keys page 6 reads +0..+4; pages 7, 8, 9, 16 read entryCounts lines.
	public static int helpKeysText = 509;
	public static int helpGameText = 170;
	public static int helpTipsText = 215;
	public static int helpModesText = 303;
	public static int helpOptionsText = 265;

	// Options menu, screen 33: title, rows Sound(+suffix)/Edit teams/Clear ranking/About from the pair.
	public static int optionsMenuTitle = 28;
	public static int optionsMenuItems = 29;

	// Play menu, screen 17: title, rows Single match/Tournament/Multiplayer from the pair.
	public static int modeMenuTitle = 59;
	public static int modeMenuItems = 60;

	// Game type, screens 12 and 67: title, US/UK/9 ball/Practice; + gameMode names the rules.
	public static int gameTypeTitle = 98;
	public static int gameTypeItems = 99;

	// Difficulty, screen 13: title, Easy..Expert from; difficultyNames + level labels the opponents on screen 10.
	public static int difficultyMenuTitle = 123;
	public static int difficultyNames = 124;

	// Match length, screen 21: title, 1 frame/Best of 3/5/7 from, framesToWin = 2d+1; + matchLength on screen 67.
	public static int matchLengthTitle = 137;
	public static int matchLengthItems = 138;

	// Multiplayer, screen 24: title, Same phone/Online/Bluetooth from; connectMenuItems + 1 (Online) titles screens 57, 58.
	public static int connectMenuTitle = 152;
	public static int connectMenuItems = 153;

	// Online game, screen 44: title, US/UK/9 ball from; gameTypeNames + gameMode titles the lobby 45.
	public static int onlineGameTitle = 156;
	public static int gameTypeNames = 157;

	// Online menu, screen 59: title; rows Find players/Online ranking/My stats are onlineMenuTitle + 1 with the pair; + 3 titles screen 60.
	public static int onlineMenuTitle = 516;

	// Chat, screens 47 and 48: title, Send message/Players from.
	public static int chatTitle = 520;
	public static int chatMenuItems = 521;

	// Challenge, screen 50: title, Chat/Play a game/Resume game from, the same rows from.
	public static int challengeTitle = 529;
	public static int challengeItems = 530;
	public static int challengeItemsKnown = 535;

	// Bluetooth, screens 64 and 66: title, Host game/Join game from.
	public static int bluetoothTitle = 526;
	public static int bluetoothItems = 527;

	// Yes/no list of screens 15, 27, 34, 35: row 0 No, row 1 Yes from; the same ids are the soft keys labelIdA/labelIdB.
	public static int yesNoItems = 92;

	// Titles over yes/no: play again, mute sound (27, No keeps the sound on), quit, clear ranking; forfeitTitle + 1 is the loss line + amount + "!".
	public static int gameOverTitle = 64;
	public static int soundMenuTitle = 76;
	public static int quitMenuTitle = 85;
	public static int forfeitTitle = 493;
	public static int clearRankingTitle = 88;

	// Screen titles: ranking 3, frame result 14 and end-of-frame message, player/opponent choice 18/10, match score 22, match up 19, bets 20, coin toss 11.
	public static int rankingTitle = 5;
	public static int roundTitle = 11;
	public static int selectCharacterTitle = 14;
	public static int selectOpponentTitle = 15;
	public static int modeTitle = 16;
	public static int characterTitle = 17;
	public static int betTitle = 18;
	public static int tossTitle = 23;

	// Screen titles: team editing 26, name entry 32, about 39, practice card 23 and table (+ level number), waiting 51 (also its panel), request 52, disconnected 53, device list 65, searching 66.
	public static int editTeamsTitle = 65;
	public static int selectTeamTitle = 66;
	public static int selectTeam2Title = 67;
	public static int nameEntryTitle = 77;
	public static int aboutTitle = 545;
	public static int trainingTitle = 540;
	public static int waitingText = 105;
	public static int requestTitle = 106;
	public static int disconnectedTitle = 107;
	public static int deviceListTitle = 135;
	public static int searchingText = 136;

	// About page: lines aboutStart + 1 .. aboutEnd - 1; line 0 shows the version instead.
	public static int aboutStart = 568;
	public static int aboutEnd = 584;

	// Screens 10, 18-22: prize panel, " vs " between names, the six characters' names (+0..5), challenge bubbles (+0..3 each, line 0 + name + "!"), bet dialogue (challengeText + 4..8).
	public static int prizeTitle = 12;
	public static int versusText = 13;
	public static int characterNameBase = 142;
	public static int challengeText = 114;
	public static int challengeText2 = 497;
	public static int challengeText3 = 501;
	public static int challengeText4 = 505;
	public static int betLabel = 19;
	public static int potLabel = 20;
	public static int moneyLabel = 22;

	// Coin toss 11 and result 14: labels followed by a number or drawn under a name.
	public static int frameLabel = 24;
	public static int breaksLabel = 25;
	public static int andText = 26;
	public static int nextFrameText = 27;
	public static int championText = 51;
	public static int championText2 = 53;
	public static int winsText = 54;
	public static int wonAmountText = 55;
	public static int prizeText = 56;
	public static int totalText = 57;
	public static int lostAmountText = 58;
	public static int balanceText = 63;

	// Practice: state 1 (drill missed, Select repeats it) and state 2 (drill made, Select goes on); drills 1..6 read entryCounts lines (3 each).
	public static int trainingFailText = 541;
	public static int trainingFailText2 = 542;
	public static int trainingPassText = 543;
	public static int trainingPassText2 = 544;
	public static int trainingText1 = 554;
	public static int trainingText2 = 557;
	public static int trainingText3 = 562;
	public static int trainingText4 = 565;
	public static int trainingText5 = 587;
	public static int trainingText6 = 612;

	// Teams and names: "Delete" + " " + team word + " " + n + "?"; "Player " + n (+ " (" + team word + n + ")"). The team word is HighScores' textTeam text.
	public static int deleteText = 68;
	public static int teamText = 149;
	public static int enterNameText = 78;

	// Bluetooth error panel on screen 24: two two-line texts.
	public static int bluetoothErrorText = 489;
	public static int bluetoothErrorText2 = 491;

	// Online single lines: connecting panels 40/61, lobby caption 45, waiting panels 54/60/68, opponent shown 54/55, stats screen 60 and its headers, welcome 62.
	public static int connectingText = 97;
	public static int lobbyTitle = 103;
	public static int waitingOpponentText = 128;
	public static int opponentFoundText = 129;
	public static int statsNotFoundText = 130;
	public static int nameHeader = 131;
	public static int moneyHeader = 132;
	public static int rankHeader = 133;
	public static int welcomeText = 134;

	// drawMessage blocks, line counts from entryTable: declined 51, requests 52, lost link 53, leave online 58, Bluetooth 64-66, no devices 69.
	public static int chatDeclinedText = 560;
	public static int gameDeclinedText = 584;
	public static int chatRequestText = 590;
	public static int gameRequestText = 601;
	public static int statsRequestText = 608;
	public static int connectionLostText = 617;
	public static int serverLostText = 533;
	public static int quitOnlineText = 538;
	public static int hostWaitText = 622;
	public static int noServiceText = 477;
	public static int connectingDeviceText = 2;
	public static int searchingServicesText = 21;
	public static int noDevicesText = 89;

	// Lines reached by + k: opponent left 56 (+0..3), resume prompt 57 (+0..2, line 0 + name), not found 57 (+0..1), host waiting 64 (+0..1), no server 70 (+0..1).
	public static int opponentLeftText = 603;
	public static int resumePromptText = 480;
	public static int notFoundText = 483;
	public static int waitingClientText = 487;
	public static int noSavedGameText = 485;

	// Chat quick messages: + index 0..7, sent as CXQ/CXZ + index; Comm's quickMessageBaseQ/Z show the same blocks on the other phone.
	public static int quickMessagesLobby = 625;
	public static int quickMessagesGame = 633;


	// --- Shared with HighScores and Comm ---

	// HighScores.drawHud and the menus use it as the screen's vertical centre.
	static int centerY;

	// HighScores.drawTable and the pause screen share it: set while a screen is opened from a running game.
	int inGame = 0;

	// HighScores.drawHud and Comm set it to 1 when a chat line arrives; the HUD draws the bubble while it is > 0.
	static int messageShown = 0;

	// The character sheet /chrs.png, cut by spriteData.
	Image chrsImage;

	// The faces /reaction.png, cut by segmentLengths/segmentOffsets.
	Image reactionImage;

	// /think.png, blinked beside the computer's portrait.
	Image thinkImage;

	// /chrback.png, the 51x45 frame behind each HUD face.
	Image chrbackImage;

	// /bubble.png, drawn at the end of the chat bubble.
	Image bubbleImage;

	// /modes.png, the keypad hint strip.
	Image modesImage;

	// --- HighScores' HUD and resume record ---

	// HighScores.drawHud counts down 200..299 frames between the online opponent's taunts.
	static int chatCooldown = 0;

	// HighScores.drawHud: the logLines entry shown in the chat bubble (set to logCount before appendLog adds the taunt).
	static int chatIndex = 0;

	// HighScores.drawHud records the opponent character of a tournament match here.
	static int lastOpponentCharacter = 0;

	// HighScores.drawHud hides the turn panel, banners and pocket view while it is non-zero.
	static int menuOpen = 0;

	// HighScores.drawHud: frames each popup (pendingText slot 0/1) has shown; it clears the popup at 100.
	static int[] popupTimer = new int[2];

	// HighScores.loadHighScores keeps these in the "hstable" record after the 8 scores (byte 112 and bytes 113..115).
	static int progressLevel = 0;
	static int progressTotal = 0;

	// HighScores.drawHud shows the spin picture and the turn panel while it is > 0 and the keypad hint while it is 0.
	static int shotSetup = 0;

	// HighScores.saveGameState/fillGameState keep it in the "gs" resume record.
	static int turnPhase = 0;

	// HighScores.drawHud shows the opponent's-turn panel instead of the HUD while it is > 0 in online play.
	static int waitingForOpponent = 0;

	// HighScores.saveGameState/fillGameState keep it in the "gs" resume record.
	int[] playerGroups = new int[2];

	// HighScores.drawTable picks the ranking's soft keys by it, as by inGame.
	int afterMatch = 0;

	// HighScores.drawHud: per side, the face frame shown instead of the idle ones and the frames it stays.
	int[] expressionFrame = new int[2];
	int[] expressionTimer = new int[2];

	// HighScores.drawHud: 0 draws the keypad hint from the left half of modesImage, other values from the right half.
	int keypadLayout = 0;

	// HighScores.drawHud counters: name banner frames left, notice frames left, turn panel frames shown (up to 20),
	// portrait slide 0..60, and the potted-ball list flag.
	int nameBannerTimer = 0;
	int noticeTimer = 0;
	int turnInfoTimer = 0;
	int portraitSlide = 0;
	int pottedListShown = 0;

	// HighScores.drawHud: which member (0 or 1) of the player's and of the opponent's team shoots, in team play;
	// playerCharacters and displayNames hold them at playerTeam << 1 and (opponentTeam << 1) + 1.
	int playerTeam = 0;
	int opponentTeam = 0;

	static int textNoScores = 148;
	static int textMoney = 150;
	static int textEmptySlot = 151;
	static int textOpponentTurn = 160;
	static int textNotice = 161;
	static int textYourTurn = 162;
	// two lines, 495 and 496
	static int textControls = 495;
	// seven taunts, 641..647
	static int textTauntsBase = 641;


	// Network.sendAim/receiveAim: first field of the aim message (type 16).
	public static int aimMode = 0;
	public static int remoteAimMode = 0;

	// Network.receiveShot: the 2nd field of the shot message (type 3), which sendShot fills from shotSpin,
	// and its 9th, which both send and receive; the other seven land in the live shot fields.
	public static int[] spins = new int[1];
	public static int syncFlags = 0;

	// Network.receiveShot zeroes it when a shot arrives and the constructor zeroes it.
	public static int shotTimer = 0;

	// Network.receiveForfeit zeroes it when the other phone forfeits, as the forfeit itself zeroes gameStats[0] (an
	// instance array Network cannot reach).
	public static int resetCount = 0;

	// Comm.onMessage stores the server's name list (tag L) here as text.
	public static String zoneNames = "";

	// Comm.onMessage, on screens 47 and 2: the text id of a received quick message (CXQ/CXW/CXZ + digit) and the
	// frames a received chat line shows, as long as the chat screen shows its own quick messages.
	public static int quickMessage = 0;
	public static int messageTimer = 0;
	public static int messageDuration = 50;

	// Pool's constructor sets it from Send-Frequency (4000 * sendFrequency / 100).
	public static int timeoutTicks = 0;

	// Pool3DBlueToothClient sets it true when its L2CAP link opens and false in closeConnection.
	public static boolean clientConnected = false;

	// Pool3DBlueToothServer sets it true when a client is accepted and false in closeConnections.
	public static boolean serverConnected = false;


	// --- Fields the constructor writes once and nothing reads.

	// The constructor writes 0.
	int gridRow;

	// The constructor writes 0.
	int ballIndex;

	// The constructor writes 0.
	int aimPhase;

	// The constructor writes 0.
	int ballStep;

	// The constructor writes 0.
	int inputLatch;

	// The constructor writes 0.
	int inputCount;

	// The constructor writes 0L.
	long frameStart;

	// loadModels allocates it and nothing reads it.
	private AffineTrans ghostTransform;

	// --- Images loaded by the loading screen.

	// Name-entry screen 32 draws the 16x16 grid cell from it (two frames: highlighted at x 0, normal at x 16).
	Image backballImage;

	// Coin-toss screen 11 draws heads and tails side by side from it; half its width is the coin size.
	Image coinsImage;

	// Help page 6 (keys) draws it at the left of the text window.
	Image helpkeysImage;

	// Loaded at loading step 7 and never drawn.
	Image handImage;

	// Only ever set to null, at the end of loading; nothing loads or draws it.
	Image inputImage;

	// --- Menu cursors: the selected item that drawMenu takes and returns, one per menu; 0 = first item.

	// Help menu (screen 5).
	int helpMenuIndex = 0;

	// Game-type menus: screen 12 (US, UK, nine-ball, training) and the online settings screen 67.
	int gameTypeIndex = 0;

	// CPU-level menu (screen 13).
	int difficultyIndex = 0;

	// Yes/no screens 15, 27, 34 and 35 (game over, sound, quit or forfeit, clear ranking) share it.
	int confirmIndex = 0;

	// Connect menu, screen 24 (local / online / Bluetooth).
	int connectMenuIndex = 0;

	// Chat menu (screen 48) and the challenge menus (screen 50) share it.
	int chatMenuIndex = 0;

	// --- Screen state.

	// Coin toss (screen 11): the face the player picked, 0 or 1; it decides who breaks.
	int coinChoice = 0;

	// 1 while the team screens edit teams (from the ranking menu) instead of picking them for a match.
	int editTeams = 0;

	// Chat screen 47 sets it to 1 when a line is sent or the chat is left; nothing reads it.
	int chatSent;

	// Set to 0 when the computer takes the break; nothing reads it.
	int cpuShots;


	// --- Fields the constructor writes once and nothing reads.

	// The constructor writes 0.
	int inputMode;

	// The constructor writes 0.
	int keyProgress;

	// The constructor writes 0.
	int playerStage;

	// The constructor writes 0.
	int playerScore;

	// The constructor writes 0 to these three.
	int optionIndex;
	int optionValue;
	int optionTimer;

	// loadModels creates these two and nothing reads them.
	private AffineTrans pocketTransform;
	private AffineTrans overlayTransform;

	// --- Screen state.

	// drawMenu cursors, one per menu, kept from frame to frame; they start on row 0.
	int mainMenuIndex = 0;
	int modeMenuIndex = 0;
	int optionsMenuIndex = 0;
	int pauseMenuIndex = 0;
	int onlineMenuIndex = 0;

	// Name entry: the player whose name is typed (title "+ (nameSlot + 1)", playerNames[nameSlot]).
	int nameSlot = 0;

	// Logo screens 37/38: how far the logo's left part is shifted; it slides back by 6 a frame to 0.
	int logoSlide;

	// Training start zeroes the practice shot count.
	int practiceShots = 0;

	// Result screen 14 pays the bets once; screen 2 clears it on leaving.
	int prizeAwarded = 0;

	// Logo screens 37/38 move the reveal bars 4 px per frame from 0; 38 carries on from 37's value.
	int revealX = 0;

	// The constructor allocates it; nothing reads it.
	int[] roundShots;

	// /say.png, the speech-bubble tail of the bet screen.
	Image sayImage;

	// The constructor zeroes it; nothing reads it.
	int sceneNo = 0;

	// The constructor zeroes it next to scrollOffset.
	int scrollLimit = 0;

	// Character slot 0..5 under the cursor on the character screens.
	int selectedSlot = 0;

	// The constructor sets it to 1.
	int shotDirection = 1;

	// 1: screen 3 shows the online high scores (set from the online menu), 0: the local ranking.
	int showRanking = 0;

	// Next player to pick a character in a multi-player game, also names him.
	int teamIndex = 0;

	// Top of the help/about text window.
	int textAreaTop;

	// Set to 0 after the strings load.
	int textPage = 0;

	// showNotify sets it to the screen height.
	int textScrollY;

	// y of the first line of the help/about window, the clip top for its lines.
	int textTop;

	// Height of /title.png, for the loading bar under it.
	int titleHeight;

	// ballsMoving of the previous frame, so screen 2 sees the frame the balls stop.
	int wasMoving = 0;


	// The other player takes the turn (updateTurn: every foul and every shot that keeps nothing). In a
	// local team match the side that has shot hands the cue on to its other member: as on the result
	// screen, the first team has one from three players on and the second team from four.
	private void switchPlayer() {
		if (playMode == 2 && !running && !finished) {
			if (currentPlayer == 0 && playerCount > 2)
				playerTeam = 1 - playerTeam;
			if (currentPlayer == 1 && playerCount > 3)
				opponentTeam = 1 - opponentTeam;
		}
		currentPlayer = 1 - currentPlayer;
	}

	// After a foul the incoming player places the cue ball (tick: anywhere, in UK games inside the D;
	// the computer through processDrop). UK games also give two visits: messageState 1 excuses the
	// first from the contact fouls and keeps the turn once when it pots nothing (updateTurn).
	private void giveBallInHand() {
		placingCueBall = 1;
		if (gameMode == 1) {
			messageState = 1;
		}
	}

	// Puts ball b back on the spot it was racked on: the cue ball after a scratch, the 9 in nine-ball.
	// While another ball lies there it moves towards its own end (the cue ball to the head rail, the 9
	// behind the foot spot).
	private void respotBall(int b) {
		ballX[b] = activeRoute[b << 1] << 16;
		ballY[b] = activeRoute[(b << 1) + 1] << 16;
		ballInPlay[b] = 0;
		ballSpeed[b] = 0;
		ballFlags[b] = 0;
		for (int i = 0; i < ballCount; i++) {
			if (i != b && ballInPlay[i] <= 0 && distance(ballX[b], ballY[b], ballX[i], ballY[i]) < 917504) {
				moveBall(b, b == 0 ? 180 : 0, 100);
				i = -1;
			}
		}
	}

	// Ball i dropped (updateBalls snapped it to the pocket, the caller keeps the pocket): off the
	// table and still, marked for this shot in ballFlag (the rules) and ballFlags. The first object
	// ball down decides the groups on an open table; an object ball down counts like a cushion
	// contact for the break and for the no-rail rule (foulCount, see cushionHit).
	private void pocketBall(int i) {
		ballInPlay[i] = 1;
		ballSpeed[i] = 0;
		ballFlag[i] = 1;
		ballFlags[i] = 1;
		if (i != 0) {
			foulCount++;
			if (firstPocketed == 0) {
				firstPocketed = i;
			}
		}
	}

	// A ball met a cushion. foulCount counts the contacts after the cue ball's first contact
	// (firstHitBall): the break needs four (two in UK games), and a shot after which no ball reaches a
	// cushion or a pocket is a foul (updateTurn).
	private void cushionHit(int ball) {
		if (ball != 0 || firstHitBall != 0) {
			foulCount++;
		}
	}

	// A ball of 1-7 went down on this shot (ballFlag is cleared by updateTurn after each shot).
	private boolean lowBallPocketed() {
		for (int i = 1; i < 8; i++) {
			if (ballFlag[i] > 0) {
				return true;
			}
		}
		return false;
	}

	// A ball of 9-15 went down on this shot.
	private boolean highBallPocketed() {
		for (int i = 9; i < 16; i++) {
			if (ballFlag[i] > 0) {
				return true;
			}
		}
		return false;
	}

	// Any object ball went down on this shot (nine-ball: a legal hit that pots keeps the turn).
	private boolean anyBallPocketed() {
		return lowBallPocketed() || highBallPocketed() || ballFlag[8] > 0;
	}

	// Balls 1-7 are all off the table (the group of player 0 in variant 1, of player 1 in variant 2).
	private boolean lowGroupCleared() {
		for (int i = 1; i < 8; i++) {
			if (ballInPlay[i] <= 0) {
				return false;
			}
		}
		return true;
	}

	// Balls 9-15 are all off the table.
	private boolean highGroupCleared() {
		for (int i = 9; i < 16; i++) {
			if (ballInPlay[i] <= 0) {
				return false;
			}
		}
		return true;
	}

	// Nine-ball: the ball to hit first is the lowest one on the table; with 1-8 gone it is the 9,
	// which updateTurn puts back on its spot when it went down.
	private void updateTargetBall() {
		lowestBall = 9;
		for (int i = 8; i > 0; i--) {
			if (ballInPlay[i] <= 0) {
				lowestBall = i;
			}
		}
	}

	// End of placeBalls: every racked ball is on the table and at rest, also when placeBalls
	// re-racks after an illegal break and balls had gone down.
	private void updateBallPositions() {
		for (int i = 0; i < ballCount; i++) {
			ballInPlay[i] = 0;
			ballSpeed[i] = 0;
		}
	}

	// Empties the four message slots before updateTurn writes a new set.
	private void clearMessages() {
		for (int i = 0; i < 4; i++) {
			messageKinds[i] = 0;
		}
	}

	// Ball in hand (tick, placingCueBall > 0): the cue ball stays inside the cushion lines of updateBalls.
	private void clampCueBall() {
		ballX[0] = Math.max(-7077888, Math.min(7077888, ballX[0]));
		ballY[0] = Math.max(-15597568, Math.min(15597568, ballY[0]));
	}

	// Ball in hand: the cue ball is pushed off any ball it overlaps and out of the pockets (towards the
	// centre, as updateBalls does while placingCueBall is positive), so it cannot be placed where it drops.
	private void placeCueBall() {
		for (int i = 1; i < ballCount; i++) {
			while (ballInPlay[i] <= 0 && distance(ballX[0], ballY[0], ballX[i], ballY[i]) < 917504) {
				moveBall(0, angleBetween(ballX[i], ballY[i], ballX[0], ballY[0]), 100);
			}
		}
		for (int j = 0; j < 12; j += 2) {
			while (distance(ballX[0], ballY[0], pocketXY[j], pocketXY[j + 1]) < pocketRadius << 16) {
				moveBall(0, angleBetween(ballX[0], ballY[0], 0, 0), 100);
			}
		}
	}

	// Computer's turn, updateAnimation step 2: the shot of player 1. findShotAngle gives a line to a
	// ball the rules let it hit first (on an open table it finds none: straight at the nearest ball
	// but the 8). savedIndex, the legal ball nearest that line, is sent on contact towards the pocket
	// needing the smallest cut (aimTarget, honoured by updateBalls), unless - when not exact - the
	// level (skillLevel 0..3) lets the shot run free. Power grows with the way to the pocket; a break
	// (cpuBreak) is full power; no spin.
	private void prepareShot(boolean exact) {
		boolean open = gameMode != 2 && gameVariant == 0;
		boolean low = gameVariant == 2;
		int angle = open ? 0 : findShotAngle(0, lowestBall);
		int best = Integer.MAX_VALUE;
		savedIndex = -1;
		for (int i = 1; i < ballCount; i++) {
			if (ballInPlay[i] > 0 || (gameMode == 2 ? i != lowestBall : open ? i == 8
					: i == 8 ? !(low ? lowGroupCleared() : highGroupCleared()) : (i < 8) != low)) {
				continue;
			}
			int bearing = angleBetween(ballX[0], ballY[0], ballX[i], ballY[i]);
			int miss = open ? distance(ballX[0], ballY[0], ballX[i], ballY[i]) : Math.abs(angleDiff(angle, bearing));
			if (miss < best) {
				best = miss;
				savedIndex = i;
				if (open) {
					angle = bearing;
				}
			}
		}
		int power = 40;
		if (savedIndex > 0) {
			int cut = 360;
			for (int p = 0; p < 12; p += 2) {
				int toPocket = angleBetween(ballX[savedIndex], ballY[savedIndex], pocketXY[p], pocketXY[p + 1]);
				if (Math.abs(angleDiff(angle, toPocket)) < cut) {
					cut = Math.abs(angleDiff(angle, toPocket));
					aimTarget = toPocket;
					power = 10 + (distance(ballX[0], ballY[0], ballX[savedIndex], ballY[savedIndex])
							+ distance(ballX[savedIndex], ballY[savedIndex], pocketXY[p], pocketXY[p + 1]) >> 20);
				}
			}
		}
		if (!exact && randomInt(4) > skillLevel) {
			savedIndex = -1;
		}
		ballAngle[0] = angle;
		aimPowerLevel = cpuBreak == 1 ? -70 : -Math.min(power, 70);
		aimSpinX = 0;
		aimSpinY = 0;
	}

	// Computer's turn, step 13: placing is over and the cue shows on the chosen line (renderFrame
	// draws player 1's cue at cueAngleDegrees).
	private void startShotAnimation() {
		placingCueBall = 0;
		cueAngleDegrees = ballAngle[0];
	}

	// Step 14: the camera takes the heading of the shot, which renderFrame keeps while the balls move.
	private void advanceShotAnimation() {
		targetAngle = ballAngle[0];
	}

	// Step 15: the stroke; tick() draws the cue back to aimPowerLevel and strikes at its stage 13.
	private void finishShotAnimation() {
		strokeStage = 1;
	}

	// Computer's ball in hand (dropState, before prepareShot): the cue ball goes to the spot it was
	// racked on, which is legal in every game (behind the head string, inside the D), off any ball there.
	private void processDrop() {
		ballX[0] = activeRoute[0] << 16;
		ballY[0] = activeRoute[1] << 16;
		placeCueBall();
	}

	// A server match starts (beginOnlineMatch), a saved one is asked for (requestResume) or resumes
	// (resumeSavedGame): a request left from the lobby (C1/C2/C3, CY/CN) and the name of a player who
	// left are forgotten, so that neither is taken for an answer (screen 51) or a departure
	// (checkOpponentLeft) in the new match.
	private void cancel() {
		incomingRequest = "";
		leftPlayerName = "";
	}

	// Last step after a shot (the shot state is already reset): the computer's turn starts the
	// sequence of updateAnimation, with a drop first when it has ball in hand; a human turn gets the
	// list of its balls for the target keys. Nothing follows a finished frame or training shot.
	private void nextTurn() {
		if (frameOver != 0) {
			return;
		}
		if (currentPlayer == 1 && (ballInHand != 1 || (running && autoPlayLocked))) {
			dropState = placingCueBall;
			aimState = 1;
		} else {
			buildAimList();
		}
	}

	// The balls have just stopped (screen 2), before evaluateShot judges the shot: what lasted for
	// this shot only ends here; the shot record (firstHitBall, ballFlag, foulCount) is left to the rules.
	private void endTurn() {
		// a break stroke that met no ball keeps no extra power for the next one
		breakBoost = 0;
		// the aim guide's hit radii (drawTrajectory) served this shot only
		cueMode = -1;
		lastBallIndex = 0;
	}

	// Entering the main menu (the camera is reset by the caller): its table turns again, also after
	// hideNotify stopped it (idleFlag) during a game that was then left.
	private void resetScene() {
		idleFlag = 0;
	}

	// Screens 60, 64 and 65: one line with the last discovery or link message (statusMessage, written
	// by the Bluetooth callbacks and cleared when a device is joined).
	private void drawStatusBar(Graphics graphics) {
		drawColoredText(graphics, statusMessage, 2, screenHeight - 30, 0xFFFFFF);
	}

	// A resource of the loading screen failed (errorMessage holds it and the step): it goes to the
	// console like the other load failures (loadBabble), and loading goes on with the next step.
	private void reportError() {
		System.out.println(errorMessage);
	}

	// Bar scenes (screens 10, 18-22), every frame: the bar layer eases to half the scroll of the row of
	// characters, also after the row jumped straight to a character.
	private void animateBar() {
		scrollPositions[1] += (scrollPositions[2] / 2 - scrollPositions[1]) / 4;
	}

	// A resume request (C3, which requestResume sends to the saved opponent) was accepted, on either
	// side: the game saved each turn in "gs" comes back, its balls and turn, and goes on online. With
	// no game saved against that opponent nothing starts and the lobby shows again.
	private void resumeSavedGame(String opponent) {
		cancel();
		if (highScores.getOpponentName(this).compareTo(opponent) != 0) {
			goToScreen(45);
			return;
		}
		highScores.saveGameState(this, 0);
		displayNames[1] = playerNames[1];
		running = true;
		Comm.getInstance().startThread();
		goToScreen(2);
	}

	class MyTimerTask extends TimerTask {

	    /**
	     * Does nothing, so scheduling this task has no effect.
	     */
	    public final void run() {
	    }
	}

	class ReaderThread extends Thread {

	    private PoolCanvas canvas;

	    public final void run() {
	        // All reading work happens in PoolCanvas.runReader for this canvas.
	        PoolCanvas.pollLoopFor(canvas);
	    }
	}
}
