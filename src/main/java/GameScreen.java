import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game loop on its own thread. All state is static, so only one instance is in use at a
 * time, and the constructor records it in instance.
 *
 * Fixed-point values in this class carry the whole part in the upper 16 bits: 65536 is one
 * cell, 32768 is half a cell, so `c << 16` is the left/top edge of column c and adding 32768
 * gives its centre.
 */
public class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static boolean running = true;
    public static boolean enabled = true;
    private static int midiLoaded;
    private static int sfxLoaded;
    private static int soundCount;
    private static int currentSound;
    private static long lastPlayTime;
    private static long nextFileOffset;
    private static long savedTimestamp;
    private static long savedTime;
    private static int[] loops;
    private static int[] audioValues;
    private static boolean[] playRequested;
    private static boolean[] audioLoaded;
    private static boolean[] stopRequested;
    private static boolean[] audioLooping;
    private static boolean[] isSlotUsed;
    private static boolean[] activeFlags;
    private static boolean[] volumeChanged;
    private static boolean[] audioPlaying;
    private static boolean[] slotDirty;
    private static boolean[] keyStates;
    private static boolean[] stateFlags;
    private static boolean[] flagTable;
    private static boolean[] pendingFlags;
    private static int[] volumeSteps;
    private static int[] soundTypes;
    private static String[] soundNames;
    private static int playerCount;
    private static Sound[] sounds;
    private static Player[] players;
    private static Player[] midiPlayers;
    private static Player[] audioPlayers;
    public static DataInputStream cacheStream = null;
    public static int dataLength;
    public static int fileCount_DataSize;
    public static boolean needsInit = false;
    public static int archivePos = -1;
    public static int currentFileEntryOffset = -1;
    public static int openArchive = -1;
    public static int currentFileId = -1;
    public static int entryIndex = -1;
    public static int currentMenu = -1;
    public static boolean inMemory;
    public static boolean menuChanged;
    public static byte[][] buffer;
    public static int bufferPos = 0;
    public static int currentMenuItem = 0;
    public static short[] fileKeys;
    public static byte[] cacheSlots;
    public static byte[] entryFlags;
    public static byte[] currentFileFlags;
    public static int[] fileOffsets;
    public static int[] entrySizes;
    public static int[] menuActions;
    public static byte[] archiveIds;
    public static byte[] cacheBuffer;
    public static int[] fileSizes;
    public static int[] entryOffsets;
    public static int[] menuItemIds;
    public static int fileCount;
    public static int currentCacheSize;
    private static int crcPolynomial = 4129;
    private static int crcPoly = 4129;
    private static int[] crcTable = new int[256];
    private static int[] lookupTable = new int[256];
    public static String[] strings;
    public static byte[] stringFlags;
    public static byte[] stateData;
    public static byte[] dataBuffer;
    public static byte[] dataBytes;
    public static byte readBuffer[];
    public static int stringGroup = -1;
    public static int currentLayer = -1;
    public static int cachedEntryIndex = -1;
    public static int selectedGroup = -1;
    public static int pendingMenu = -1;
    public static int selectedIndex = -1;
    public static String singleString;
    public static String labelText;
    public static String messageText;
    public static String currentText;
    public static short screenIndex;
    public static short scrollOffset;
    public static short cachedOffsetHigh;
    public static short selectedId;
    public static short stringIndex;
    public static int textLine;
    public static int levelIndex;
    public static int textOffset;
    public static int scratchY;
    public static int textScroll;
    public static int frameCounter;
    private static int lastGroup;
    private static int currentGroup;
    public static int cachedOffsetLow;
    private static int currentFrame;
    public static int videoId;
    public static int gameTick;
    private static int[][][] groupFrameKeys;
    private static int[][][] frameKeys;
    private static int[][][] groupRanges;
    private static int[][][] frameTable;
    private static int[][] frameNameIds;
    private static int[][] groupFrames;
    private static byte[][] leftKeyIds;
    private static byte[][] rightKeyIds;
    private static byte[][] frameKeyB;
    private static byte[][] dataRows;
    private static byte[][] byteTables;
    private static int[] frameCounts;
    private static int[] groupDefault;
    private static int[] groupCounts;
    private static int[] groupExtra;
    private static int[] spriteTable;
    private static boolean[] actionFlags;
    private static boolean[] groupFlags;
    private static int leftSoftKey;
    private static int pendingKeyA;
    public static int cellSpan;
    private static int rightSoftKey;
    private static int pendingKeyB;
    public static int stageIndex;
    public static int[] softKeyWidths;
    private static int[] spriteOffsets;
    public static int[] softKeyHeights;
    public static int[] intTable;
    public static Image[] softKeyImages;
    public static Image[] iconImages;
    public static Image[] frameImages;
    public static boolean loading;
    public static long lastFrameTime;
    public static long frameTime;
    public static int keyPressed = 0;
    public static int keysPrev = 0;
    public static int fireKeys = 0;
    public static int keysHeld = 0;
    public static int gameState = 0;
    public static int keyDownTime = 0;
    public static int keysToClear = 0;
    public static int subState = 0;
    public static int frameCount = 0;
    // Key codes grouped by game action
    // Each row lists the key codes that set the action bit 1 << row.
    public static final short[][] KEY_MAP = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    public static Graphics graphics;
    public static Graphics screenGraphics;
    // 摄像机：屏幕偏移、当前位置、起始位置、目标位置（16.16 定点数）
    public static int cameraScreenX;
    public static int viewX;
    public static int cameraScreenY;
    public static int viewY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraCurrentZ;
    public static int camZ;
    public static int cameraHighX;
    public static int cellCountX2;
    public static int cameraHighY;
    public static int cellCountY2;
    public static int cameraHighZ;
    public static int cellCountZ;
    public static int originX;
    public static int targetCameraHighX;
    public static int targetCameraHighY;
    public static int targetY3;
    public static int extentX;
    public static int targetCameraHighZ;
    public static int sheepCount;
    public static int extentY;
    public static int startTicks;
    public static int startOffset;
    public static int spanX;
    public static int durationTicks;
    public static int spanY;
    public static int tickTime;
    public static int tweenFactor;
    public static int depthZ;
    public static boolean usingCurrentTicks;
    public static boolean timedMode;
    public static int currentTicks;
    public static int endTime;
    public static int viewMode;
    public static int areaSize;
    public static int viewStep;
    public static int offsetY;
    public static Image[] fontImages;
    public static Image[] buttonImages;
    public static Image[] images;
    public static int[] wordWidthArray;
    public static int[] glyphWidths;
    public static int[] wordSpaceWidth;
    public static int[] glyphSpacing;
    public static int[] glyphHeights;
    public static int[] fontBaseline;
    public static int[] imageIds;
    public static short[][] glyphOffsetArray;
    public static short[][] glyphOffsets;
    public static byte[][] charWidthArray;
    public static byte[][] byteGroups;
    public static short[][] glyphIndexArray;
    public static short[][] glyphIndex;
    public static short[][] shortTables;
    public static short[][] groupData;
    public static short[][] mapTables;
    private static byte[] pngHeader;
    private static int paletteFlags;
    private static int pngHasPalette;
    private static int paletteSize;
    private static int pngRowCount;
    private static int paletteCrc;
    private static int pngChunkCrc;
    private static byte[] pngPalette;
    private static long randomState;
    public static int fillColor;
    public static int isoTileHeight;
    public static int tileSpacingX;
    public static int halfTileWidth;
    public static int isoFactorA;
    public static int isoDepthY;
    public static int cellCountX;
    public static int cellCountY;
    public static int tileW;
    public static int tileH;
    public static int gridCols;
    public static int gridRows;
    public static int cursorX;
    public static int screenWidth;
    public static int cursorY;
    public static int screenHeight;
    public static int lastViewX;
    public static int mapOriginX;
    public static int tileWidth;
    public static int viewOffset;
    public static int lastViewY;
    public static int tileHeight;
    public static boolean needsRedraw;
    public static int clipLeft;
    public static int mapOffsetX;
    public static int clipRight;
    public static int mapOffsetY;
    public static int unitCount;
    public static int clipTop;
    public static int visibleCols;
    public static int unitType;
    public static int clipBottom;
    public static int visibleRows;
    public static int unitIndex;
    public static boolean[][] layerDirty;
    public static boolean[][] dirtyCells;
    public static Graphics[][] layerGraphics;
    public static Image[][] layerImages;
    public static boolean[] animActive;
    public static byte[] animFrame;
    public static byte[][][] mapTiles;
    public static int[] animSteps;
    public static int[][][] animFrames;
    public static int[] animPeriods;
    public static int[] valueList;
    public static Image[] digitImages;
    public static Image[] imageSet;
    public static byte[][] animCounts;
    public static int[][][] drawX;
    public static int[][][] drawY;
    public static int[][][] drawAnimIndex;
    public static int[][][] tileAnims;
    public static int tileIndices[][][];
    public static byte[][][] drawFlags;
    public static byte[][][] tileLayers;
    public static int viewTilesX;
    public static int animStep;
    public static int regionX;
    public static int viewTilesY;
    public static int introStep;
    public static int regionY;
    public static boolean animated;
    public static int viewWidth;
    public static int cloudX;
    public static int regionWidth;
    public static int viewHeight;
    public static int layerCount;
    public static int regionHeight;
    public static int mapWidth;
    public static int regionOffsetX;
    public static int scrollX;
    public static int mapHeight;
    public static int regionOffsetY;
    public static int scrollY;
    public static int currentLevel = -1;
    public static int projectionMode;
    public static boolean mapReady;
    public static int animOffsetX;
    public static int hazardCount;
    public static int displayState;
    public static int animOffsetY;
    public static int elapsedTicks;
    public static int tileCount;
    public static int displayValue;
    public static int selectedX;
    public static String dataTag = "PMDATA";
    public static String recordStoreName = "PMDATA";
    private static long clockOffsetMs;
    private static long pausedAtMs;
    private static long lastClockMs;
    private static Display display;
    public static boolean drawEnabled = true;
    public static Image[] pageImages;
    public static short[][] imageKeys;
    public static short[][] paletteKeys;
    public static int keyRepeatCount = 0;
    public static int soundIndex = 0;
    public static boolean loadRequested = false;
    public static short[] itemIds;
    public static short[] cosTable;
    public static short[] stringIds;
    public static boolean dirtyFlag = false;
    public static int currentStage;
    public static int selectedY;
    private static boolean introSeen = false;
    private static int lastChoice = 0;
    public static boolean inMenuAction = false;
    public static boolean optionFlag = false;
    public static Image titleImage;
    public static Image arrowRight;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image iconImage;
    public static Image frameImage;
    public static Image bufferImage;
    public static Image overlayImage;
    public static int menuTextY;
    public static boolean quitRequested;
    public static boolean pendingRestart;
    public static boolean stopLevel;
    public static boolean exitLevel;
    public static boolean levelRunning;
    public static boolean retryRequested;
    public static boolean levelWon;
    public static int fadeStep;
    public static int centerX = 64;
    public static int cameraScreenCenterY = 64;
    public static boolean bonusActive;
    public static int pendingState;
    public static int bonusTimer;
    public static int bonusX;
    public static int bonusY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int cameraDestinationX;
    public static int cameraDestinationY;
    public static int currentPositionX;
    public static int currentPositionY;
    public static int followX;
    public static int followY;
    public static int boardCenterX;
    public static int boardCenterY;
    public static int boardNodeX;
    public static int maxUpLimit;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static int insetY;
    public static boolean allowHorizontal;
    public static boolean allowVertical;
    public static boolean cameraMoving;
    public static int playerFacing = 0;
    public static int[] jumpHeights = {0, 4, 8, 12, 14, 16, 16, 16, 15, 13, 11, 7, 3, 0};
    public static int[] shakeOffsets = {0, 4, 8, 12, 14, 16, 16, 16, 15, 13, 11, 7, 3, 0};
    public static boolean inLevel;
    private static int tickTimeRemaining;
    public static int loadedLevelId = -1;
    public static short[] buttonX;
    public static short[] buttonY;
    public static short[] levelIndexTable;
    public static int pathStep;
    public static int pathIndex;
    public static boolean endingRequested;
    private static boolean progressDown;
    private static boolean showAdvance = false;
    private static int progressValue;
    public static long deadlineMillis;
    public static boolean canMove;
    public static boolean exitRequested;
    public static String[] effectNames;
    public static Image[][] playerFrames;
    public static Image[][] doorFrames;
    public static boolean[] bagActive;
    public static long doorAnimStartTime;
    public static int doorAnimCount;
    public static Image[] enemyFrames;
    public static int heldEnemyFrame;
    public static int enemyFrameOverride;
    public static Image backdrop;
    public static Image backgroundImage;
    public static Image pathImage;
    public static Image[] flashFrames;
    public static long elapsedA;
    public static long elapsedB;
    public static int teleportElapsed;
    public static Image[] bubbleFrames;
    public static boolean hudHidden;
    public static boolean lost;
    public static boolean soundPending;
    public static boolean animDone;
    public static int mapStartX;
    public static int mapStartY;
    public static int mapEndX;
    public static int mapEndY;
    public static int tileBase = 0;
    public static int tileLimit = 15;
    public static Image[] effectFrames;
    public static int[] animTable;
    public static byte[][][] levelBytes;
    public static int[][][] animFrameIndices;
    public static int[][][] intTables;
    public static int[] objectTable;
    public static int[] particleTypes = new int[40];
    public static int[] particleX = new int[40];
    public static int[] particleY = new int[40];
    public static int[] particleSpeed = new int[40];
    public static int[] particleSize = new int[40];
    public static int[] particleColors = {
        0xffffff, 0xff0000, 0x00ff00, 0x0000ff,
        0xffff00, 0xd9d919, 0xe6e8fa, 0x8c7853
    };
    private static String dialogLine1;
    private static String dialogLine2;
    private static int dialogLevelA;
    private static int dialogLevelB;
    private static boolean dialogFinished;
    private static boolean dialogOpen = false;
    public static boolean recordFlag = false;
    private static boolean dialogIntro;
    private static int dialogHeight;
    private static int dialogPadding;
    private static int dialogFont;
    private static int dialogLineSpacing;
    private static boolean dialogResult;
    public static int decorCount;
    public static int[] decorList;
    public static long animStartTime;
    private static int pairCount;
    public static short[][] enemyTable;
    public static int lastPathIndex;
    public static short[] pathPos;
    public static int startCol;
    public static int startRow;
    public static long badgeStartTime;
    public static long initTime;
    public static long currentTime;
    public static long lastTickTime;
    public static long clockTime;
    public static int speed;
    public static boolean freeLook;
    public static int mapColumns;
    public static int exitY;
    public static int animState;
    public static int attackDirection;
    public static boolean goalReached;
    public static boolean hasKey;
    public static boolean isBlocked;
    public static boolean isCarrying;
    public static boolean gateHit;
    public static boolean hitTrap;
    public static int startCell;
    public static int savedStart;
    public static boolean autoScroll;
    public static boolean exitReached;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int anchorX;
    public static int anchorY;
    public static int targetColumn;
    public static int targetRow;
    public static int moveLimit;
    public static long playerStateStartTime;
    public static long animTimeB;
    public static int probedCell;
    public static boolean facingLeft;
    public static boolean hasExit;
    public static int hitCount;
    public static int maxStage;
    public static int[] cellFlags;
    private static boolean initialized = false;
    private static boolean paused = false;
    private static String titleString;
    private static String hintText;
    private static int charWidths[];
    private static int iconWidths[];
    private static int[] menuItemOffsets;
    private static int bubbles[][];
    private static int[][] menuLayout;
    private static int bubbleRows;
    private static int menuSelection;
    private static int bubbleCols;
    private static int menuItemCount;
    private static int slotX = 0;
    private static int stateIdle = 0;
    private static int slotY = 1;
    private static int stateOpening = 1;
    private static int slotType = 2;
    private static int stateOpen = 2;
    private static int slotTimer = 3;
    private static int stateClosing = 3;
    private static Image scrollImages[];
    private static String menuItems[];
    private static String[] menuLabels;
    private static int menuWidth;
    private static int menuScroll;
    private static boolean menuDone;
    private static boolean menuDirty;
    private static boolean menuReady = false;
    private static boolean menuLocked = false;
    private static int menuPadding;
    private static int menuTimer;
    private static boolean menuRedraw;
    private static boolean confirmPending;
    private static boolean menuRefresh;
    private static boolean confirmResult;
    private static int pageStarts[];
    private static int[] scoreDigits;
    private static int pageIndex;
    private static int scoreValue;
    private static int itemsPerPage;
    private static int bestScore;
    private static int itemCursor;
    private static int displayedScore;
    public static Image arrowImage;
    public static Image logoImage;
    public static Image bgImage;
    public static Image badgeImage;
    public static Image dialogImage;
    public static Image markerImage;
    public static Image groundImage;
    public static Image hintImage;
    public static Image hillImage;
    public static Image shadowImage;
    public static Image stateIcons[];
    public static Image[] tileImages;
    public static Image menuIcons[][];
    public static Image[][] spriteFrames;
    private static int markerWidth = 5;
    private static int fadeSteps = 5;
    private static int markerOffset = 9;
    private static int fadeDelay = 9;
    private static int hoverIndex;
    private static int fadeLevel;
    private static int introSide;
    private static int fadeTarget;
    private static long pressTime;
    private static long fadeStartTime;
    private static int lastFrame;
    private static int fadeColor;
    private static boolean introWaiting;
    private static boolean fadeActive;
    public static int[] yOffsets = { -150, -100, -60, -10, 40, 70, 120, 150, 180 };
    public static int[] cloudOffsetsX = {-150, -100, -60, -10, 40, 70, 120, 150, 180};
    public static int[] imageIndex = { 2, 1, 0, 1, 2, 0, 1, 0, 2 };
    public static int[] cloudLayers = {2, 1, 0, 1, 2, 0, 1, 0, 2};
    public static int[] periods = { 55000, 70000, 65000, 80000, 60000, 77000, 85000, 73000, 90000 };
    public static int[] cloudDurations = {55000, 70000, 65000, 80000, 60000, 77000, 85000, 73000, 90000};
    public static int[] swayValues = { 128, -100 };
    public static int[] cloudRange = {128, -100};
    private static int cloudHeight = 18;
    public static int dialogBoxY = -100;
    public static int birdX = -100;
    public static int dialogBoxVelX = 0;
    public static int birdY = 0;
    public static int sceneYOffset = 130;
    public static int birdLimitX = 130;
    public static long startTime = -1L;
    public static long birdStartTime = -1L;
    public static int blockCount;
    public static int birdFrame;
    public static int[][] pathNodes;
    public static int[][] scoreTable;
    public static boolean enemyFacing[];
    public static boolean[] unlockedLevels;
    public static int pathPtr;
    public static int levelCount;
    public static short[] pathRows;
    public static short[] levelScores;
    public static int collectedCount;
    public static int selectedLevel;
    public static long[][] blockAnimTimes;
    public static long[][] bestTimes;
    public static Image snowImage;
    public static Image levelSelectImage;
    public static Image mainImage;
    public static long timePlayerFacedLeft;
    public static long timerStart;
    public static long timePlayerFacedRight;
    public static long timerPaused;
    public static int blockedNode;
    public static int timerSeconds;
    public static int bridgeCount;
    public static int timerMinutes;
    public static int[][] bridges;
    public static int[][] treePositions;
    public static int[][] doorPaths;
    public static int[][] rockPositions;
    // Offsets into each doorPaths row: source cell, moving position, target cell, direction
    public static int alignTargetX = 0;
    public static int dirUp = 0;
    public static int pathYSlot = 2;
    public static int dirRight = 2;
    public static int lastFireX = 4;
    public static int dirDown = 4;
    public static int activeSlot = 6;
    public static int dirLeft = 6;
    public static int[] cooldowns;
    public static int[] dirOffsets;
    public static int activeUnit;
    public static int windX;
    public static int activeCount;
    public static int windY;
    public static int bridgeX;
    public static int windSpeed;
    public static int bridgeY;
    public static int windDir;
    public static int pieceType;
    public static int rainCount;
    public static int lastDoorSlot;
    public static int rainTimer;
    public static int doorSlotCount = 3;
    public static int rainLayers = 3;
    public static boolean blockedPush;
    public static boolean raining;
    public static boolean pushStarted;
    public static boolean windy;
    public static boolean gameWon = false;
    public static boolean stormActive = false;
    public static long transitionStart;
    public static long weatherTime;
    public static int transitionKind;
    public static int weatherType;
    public static int popupDelay = 250;
    public static int weatherDelay = 250;
    public static byte[][][] cellData;
    public static byte[][][] saveSlots;
    public static int pendingQueue[];
    public static int[] saveSizes;
    public static int exitSlots[][];
    public static int[][] saveValues;
    public static int totalScore;
    public static int totalTime;
    public static int markerPending;
    public static int totalMoves;
    public static int pendingIndex;
    public static int levelsCompleted;
    public static int collectedC;
    public static int treesPlanted;
    public static int eventRetryEvent;
    public static int sheepSaved;
    public static int eventMatchType;
    public static int bonusCollected;
    public static int downKeyCode;
    public static int retries;
    public static int hitCol;
    public static int hintsUsed;
    public static int hitRow;
    public static int playTime;
    public static boolean hitFlag;
    public static boolean statsLoaded;
    public static int hitEvent;
    public static int statsVersion;
    private static boolean lastSideLeft;
    private static boolean soundMuted;
    private static boolean actionDone2;
    private static boolean vibrationOn;
    /**
     * Width of one whole unit in the 16.16 fixed-point coordinates used by the camera and follow
     * point; 65536 is 1.0.
     */
    private static final int CAMERA_MOVING_TOLERANCE = 65536;
    private static final int maxCameraVelocity = 20000;
    private static final int CAMERA_ACCEL_ONE = 8192;


    public GameScreen() throws IOException {
        super(false);
        super.setFullScreenMode(true);
        instance = this;
    }
    /**
     * Losing the screen stops every slot at once, not on the next frame. stopAll only marks the
     * slots, and updateSounds then does the stopping and unloading right away. loadRequested is
     * set so the data is loaded again later.
     */
    public void hideNotify() {
        keysHeld = 0;
        loading = true;
        stopAudio();
        updateSounds();
        markLoadRequested();
    }

    public void showNotify() {

    }

    public void startGame(PMMIDlet midlet) {
        this.midlet = midlet;
        Thread gameThread = new Thread(this);
        gameThread.setPriority(5);
        gameThread.start();
    }

    /**
     * The game thread sets a fixed 128x128 clip and then runs initGame. It calls quit only after
     * initGame returns, so that call decides how long the MIDlet lives.
     */
    public void run() {
        this.graphics = getGraphics();
        this.setClip(0, 0, 128, 128);
        initGame();
        midlet.quit();
    }

    public static void showSplash()   {
        drawSplash();
    }

    // Allocates the per-slot audio state.
    public static void initSounds(int numTracks) {
        soundCount = numTracks;
        playRequested = new boolean[soundCount];
        stopRequested = new boolean[soundCount];
        volumeChanged = new boolean[soundCount];
        volumeSteps = new int[soundCount];
        loops = new int[soundCount];
        soundTypes = new int[soundCount];
        currentSound = -1;
        sounds = new Sound[soundCount];
        players = new Player[soundCount];
        midiPlayers = new Player[soundCount];
        midiLoaded = 0;
        sfxLoaded = 0;
        soundNames = new String[soundCount];
        for (int i = 0; i < soundCount; i++) {
            playRequested[i] = false;
            stopRequested[i] = false;
            volumeChanged[i] = false;
            volumeSteps[i] = 5;
            loops[i] = 1;
            soundTypes[i] = 999;
            sounds[i] = null;
            players[i] = null;
            midiPlayers[i] = null;
        }
    }

    // Loads a sound into the given slot; returns 0 on success or a negative error code.
    public static int loadSound(int trackID, String filename, int type, int numLoops) {
        if (isLoaded(trackID)) {
            return -2;
        }
        if (trackID >= soundCount) {
            return -3;
        }
        if (filename == null) {
            return -1;
        }
        // The splash is shown only while needsInit is set. updateSounds clears the flag around its
        // own reloads, so a reload never redraws the splash.
        if (needsInit) {
            showSplash();
        }
        soundTypes[trackID] = type;
        if (!filename.equals(soundNames[trackID])) {
            soundNames[trackID] = filename;
        }
        String path = "";
        if (type == 0) {
            InputStream stream = null;
            try {
                stream = path.getClass().getResourceAsStream("/" + filename + ".ott");
                byte audioData[] = new byte[numLoops];
                stream.read(audioData);
                sounds[trackID] = new Sound(audioData, Sound.FORMAT_TONE);
                stream.close();
            } catch (Exception e) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
                sounds[trackID] = null;
                soundTypes[trackID] = 999;
                soundTypes[trackID] = 0;
            }
            return 0;
        } else {
            // Only one sampled or MIDI Player may be loaded at a time. playerCount goes up after
            // each successful load here and goes down in unloadSound.
            if (playerCount >= 1) {
                return -4;
            }
            Player player = null;
            try {
                InputStream stream = null;
                // The type picks both the file extension and the MIME type: 6 is wav, 7 is amr, 8
                // is mp3, 2 is .mid played as sp-midi, and 1 is .mid played as plain midi. Types 1
                // and 2 go in midiPlayers and the rest go in players.
                if (type == 6) {
                    stream = path.getClass().getResourceAsStream("/" + filename + ".wav");
                    players[trackID] = Manager.createPlayer(stream, "audio/x-wav");
                    player = players[trackID];
                }
                if (type == 7) {
                    stream = path.getClass().getResourceAsStream("/" + filename + ".amr");
                    players[trackID] = Manager.createPlayer(stream, "audio/amr");
                    player = players[trackID];
                }
                if (type == 8) {
                    stream = path.getClass().getResourceAsStream("/" + filename + ".mp3");
                    players[trackID] = Manager.createPlayer(stream, "audio/mp3");
                    player = players[trackID];
                }
                if (type == 2) {
                    stream = path.getClass().getResourceAsStream("/" + filename + ".mid");
                    midiPlayers[trackID] = Manager.createPlayer(stream, "audio/sp-midi");
                    player = midiPlayers[trackID];
                }
                if (type == 1) {
                    stream = path.getClass().getResourceAsStream("/" + filename + ".mid");
                    midiPlayers[trackID] = Manager.createPlayer(stream, "audio/midi");
                    player = midiPlayers[trackID];
                }
                // This blocks the calling thread, polling every 30 ms, until the player reports
                // REALIZED.
                player.realize();
                while (player.getState() != Player.REALIZED) {
                    sleep(30);
                }
            } catch (Exception e) {
                Debug.log("PMCanvas.PMAudio_load(): Exception! load failed.");
                // Only a created player is closed and its slot cleared. If creation itself failed,
                // the slot keeps the new type and name.
                if (player != null) {
                    player.close();
                    players[trackID] = midiPlayers[trackID] = null;
                    soundTypes[trackID] = 999;
                    soundNames[trackID] = "";
                }
                return -1;
            }
            playerCount++;
            // This flag tells the next updateSounds pass to apply the slot's volume before
            // playing.
            volumeChanged[trackID] = true;
        }
        return 0;
    }
    /**
     * Closes the slot's player and waits, polling every 30 ms, until it reports CLOSED. Only then
     * does it clear the arrays and free a Player place. A tone Sound is released without waiting.
     */
    public static void unloadSound(int soundId) {
        Player player = null;
        if (players[soundId] != null) {
            player = players[soundId];
            sfxLoaded--;
        }
        if (midiPlayers[soundId] != null) {
            player = midiPlayers[soundId];
            midiLoaded--;
        }
        if (player != null) {
            player.close();
            while (player.getState() != Player.CLOSED) {
                sleep(30);
            }
            players[soundId] = midiPlayers[soundId] = null;
            playerCount--;
        }
        if (sounds[soundId] != null) {
            sounds[soundId].release();
            sounds[soundId] = null;
        }
    }
    public static boolean isLoaded(int soundId) {
        if (players[soundId] != null) {
            return true;
        }
        if (midiPlayers[soundId] != null) {
            return true;
        }
        if (sounds[soundId] != null) {
            return true;
        }
        return false;
    }
    /**
     * A slot with a pending play request counts as playing before it has started. Passing -1
     * checks every kind. When several kinds match, the later check overwrites the result. A tone
     * Sound counts as playing when its state is 0.
     */
    public static boolean isPlaying(int soundId, int type) {
        if (running == false) {
            return false;
        }
        boolean result = false;
        if ((type == soundTypes[soundId]) || (type == -1)) {
            if (playRequested[soundId] != false) {
                return true;
            }
        }
        if ((type == 0) || (type == -1)) {
            if (sounds[soundId] != null) {
                result = (sounds[soundId].getState() == 0);
            }
        }
        if ((type == 6) || (type == -1)) {
            if (players[soundId] != null) {
                result = (players[soundId].getState() == Player.STARTED);
            }
        }
        if ((type == 1) || (type == -1)) {
            if (midiPlayers[soundId] != null) {
                result = (midiPlayers[soundId].getState() == Player.STARTED);
            }
        }
        return result;
    }
    /**
     * This only queues the request; updateSounds starts the sound. Requests closer than 100 ms
     * apart are refused, even for different slots. It returns true when audio is off, so callers
     * do not retry.
     */
    public static boolean playSound(int soundId, int numLoops) {
        if (running == false) {
            return true;
        }
        if (nowMillis() - lastPlayTime < 100L) {
            return false;
        }
        lastPlayTime = nowMillis();
        if (!isPlaying(soundId, -1)) {
            int soundCounter = 0;
            // A wav, amr or mp3 request is refused while any slot is still busy, so only one
            // sampled sound plays at a time.
            if ((soundTypes[soundId] == 6) || (soundTypes[soundId] == 7) || (soundTypes[soundId] == 8)) {
                for (int i = 0; i < soundCount; i++) {
                    if (isPlaying(i, soundTypes[i])) {
                        soundCounter++;
                    }
                }
                if (soundCounter >= 1) {
                    return false;
                }
            }
            playRequested[soundId] = true;
            loops[soundId] = numLoops;
            return true;
        }
        return false;
    }
    /**
     * Marks the slots only; the players stop on the next updateSounds call, on the thread that
     * calls it.
     */
    public static void stopAudio() {
        Debug.log("PMCanvas.PMAudio_stopAll()");
        if (running == false) {
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            stopRequested[i] = true;
        }
    }
    public static void stopSound(int soundId) {
        Debug.log("PMCanvas.PMAudio_stop()");
        if (running == false) {
            return;
        }
        stopRequested[soundId] = true;
    }
    /**
     * With matchLoops set, only a player already STARTED is stopped. Otherwise stop is always
     * called. Both paths rewind to 0, so the next start plays from the beginning. State and media
     * errors are swallowed, so a stop never throws.
     */
    private static void stopPlayer(int soundId, boolean matchLoops) {
        if (sounds[soundId] != null) {
            sounds[soundId].stop();
        }
        Player player = null;
        if (midiPlayers[soundId] != null) {
            player = midiPlayers[soundId];
        } else {
            player = players[soundId];
        }
        try {
            if (player != null) {
                try {
                    if (matchLoops) {
                        if (player.getState() == Player.STARTED) {
                            player.stop();
                            player.setMediaTime(0L);
                        }
                    } else {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                } catch (IllegalStateException e) {
                }
            }
        } catch (MediaException me) {
        }
    }
    /**
     * Call this regularly from the game thread; it is where every queued stop, load, volume change
     * and play really happens. Stops are handled before play requests for each slot, so a stop and
     * a play queued in the same frame leave the slot playing.
     */
    public static void updateSounds() {
        if (!running) {
            return;
        } else if (playRequested == null) {
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            if (stopRequested[i]) {
                stopRequested[i] = false;
                stopPlayer(i, false);
                // Tone sounds stay loaded after a stop. Players are unloaded so another one can be
                // loaded later.
                if (soundTypes[i] != 0) {
                    unloadSound(i);
                }
                if (currentSound == i) {
                    currentSound = -1;
                }
            }
            // When nothing is marked current, every other slot is stopped, unloaded and has its
            // request dropped, so the new sound plays alone.
            if (playRequested[i]) {
                if (currentSound == -1) {
                    int numThreads = 0;
                    for (int s = 0; s < soundCount; s++) {
                        if (s != i) {
                            stopPlayer(s, false);
                            if (soundTypes[s] != 0) {
                                unloadSound(s);
                            }
                            playRequested[s] = false;
                        }
                    }
                    // Wait until every other slot has stopped playing.
                    numThreads = 1;
                    while (numThreads != 0) {
                        for (int s = 0; s < soundCount; s++) {
                            if (s != i) {
                                if (isPlaying(s, -1)) {
                                    numThreads = 1;
                                    break;
                                }
                            }
                            numThreads = 0;
                        }
                        sleep(5);
                    }
                } else {
                    // A different slot is already current, so only that one is stopped and
                    // unloaded before this slot starts.
                    if (i != currentSound) {
                        stopPlayer(currentSound, false);
                        playRequested[currentSound] = false;
                        if (soundTypes[currentSound] != 0) {
                            unloadSound(currentSound);
                        }
                        currentSound = -1;
                    }
                }
            }
            // A player unloaded by a stop is loaded again here from its stored name, but only when
            // a play is pending. Tone slots are never reloaded here.
            if (!isLoaded(i)) {
                if (soundTypes[i] == 0 || !playRequested[i]) {
                    continue;
                }
                boolean temp = needsInit;
                needsInit = false;
                loadSound(i, soundNames[i], soundTypes[i], 0);
                needsInit = temp;
            }
            Player player = null;
            if (midiPlayers[i] != null) {
                player = midiPlayers[i];
            } else {
                player = players[i];
            }
            if (volumeChanged[i]) {
                volumeChanged[i] = false;
                if (player != null) {
                    try {
                        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                        if (volume != null) {
                            // The volume step is scaled to a 0-100 level. The default step 5 gives
                            // 50.
                            volume.setLevel(volumeSteps[i] * 10);
                        }
                    } catch (IllegalStateException e) {
                    }
                }
                // Any tone currently playing is stopped while the gain is set, then restarted with
                // its own loop count.
                boolean wasPlaying = false;
                if (currentSound != -1) {
                    if (sounds[currentSound] != null) {
                        if (isPlaying(currentSound, 0)) {
                            sounds[currentSound].stop();
                            wasPlaying = true;
                        }
                    }
                }
                if (sounds[i] != null) {
                    // Tone gain uses a factor of 15 instead of 10, so the default step 5 gives 75.
                    sounds[i].setGain(volumeSteps[i] * 15);
                }
                if (currentSound != -1) {
                    if (sounds[currentSound] != null) {
                        if (wasPlaying) {
                            sounds[currentSound].play(loops[currentSound] == -1 ? 0 : loops[currentSound]);
                        }
                    }
                }
            }
            if (playRequested[i]) {
                playRequested[i] = false;
                try {
                    if (sounds[i] != null) {
                        // A loop count of -1 is passed to Sound as 0, which the Nokia Sound API
                        // treats as endless. Players get -1 unchanged, which MMAPI also treats as
                        // endless.
                        sounds[i].play(loops[i] == -1 ? 0 : loops[i]);
                    }
                } catch (Exception e) {
                }
                try {
                    if (player != null && player.getState()
                            != Player.STARTED) {
                        player.setLoopCount(loops[i]);
                        player.start();
                        // Only a Player slot becomes currentSound; a tone never does.
                        currentSound = i;
                    }
                } catch (MediaException e) {
                }
            }
        }
    }


    /**
     * Linear search over the entry table. It returns -1 and logs a warning when the id is absent,
     * so callers must check for -1 before indexing.
     */
    public static int findEntry(short fileId) {
        for (int f = 0; f < fileCount; f++) {
            if (fileKeys[f] == fileId) {
                return f;
            }
        }
        Debug.log("PMCanvas.PMFile_fileNumber(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
        return -1;
    }
    public static void allocateCache(int size) {
        buffer = new byte[size][];
        inMemory = false;
    }

    /**
     * Reads the next entrySize bytes from cacheStream into the slot. The stream must already be
     * positioned at this entry, because cacheOffset only records the position and is never used to
     * seek.
     */
    public static void cacheEntry(int file) {
        try {
            entryIndex = file;
            inMemory = true;
            bufferPos = 0;
            buffer[file] = new byte[dataLength];
            int bytesRead = 0;
            int bytesRemaining = dataLength;
            // A single read may return fewer bytes than asked, so it repeats until the whole entry
            // is filled. The stream's end throws.
            while (bytesRemaining > 0) {
                bytesRead = cacheStream.read(buffer[file], (dataLength - bytesRemaining), bytesRemaining);
                if (bytesRead < 0) {
                    throw new EOFException();
                }
                bytesRemaining -= bytesRead;
            }
            // Entries with the same size and flag share one cached buffer.
            for (int i = 0; i < fileCount; i++) {
                if ((i != file)
                        && (fileOffsets[i] == fileOffsets[file])
                        && (archiveIds[i] == archiveIds[file])) {
                    // The buffer is shared, not copied, so a change through one entry is seen by
                    // every entry that shares it.
                    buffer[i] = buffer[file];
                }
            }
            // This is reached only if the whole read succeeded. After an exception the slot may
            // hold a partly filled buffer and the offset is not advanced.
            archivePos += dataLength;
        } catch (Exception e) {
            Debug.log("PMCanvas.PMFile_cacheFile(): Exception!");
        }
    }



    // Cache file reader, string and frame group tables, soft keys, key state handling
    // and the drawing wrappers.

    /**
     * Reads the archive index: a 2-byte entry count, then 10 bytes per entry: a 2-byte name key, a
     * 1-byte cache slot, a 3-byte big-endian offset, a 1-byte archive number and a 3-byte
     * big-endian size. allocateCache still runs with the previous fileCount if reading throws.
     */
    public static void loadCacheHeader() {
        openArchive = -1;
        archivePos = 0;
        // crc16 depends on this table, so it must be built before any lookup by name.
        buildCrcTable();
        try {
            final String cacheFile = "/head.bfc";
            cacheStream = new DataInputStream(cacheFile.getClass().getResourceAsStream(cacheFile));
            final int count = cacheStream.readUnsignedShort();
            fileCount = count;
            fileKeys = new short[count];
            cacheSlots = new byte[count];
            fileOffsets = new int[count];
            archiveIds = new byte[count];
            fileSizes = new int[count];
            for (int i = 0; i < count; ++i) {
                fileKeys[i] = (short) cacheStream.readUnsignedShort();
                cacheSlots[i] = cacheStream.readByte();
                // A 3-byte offset: bytes 0x01 0x02 0x03 give 0x010203 = 66051.
                fileOffsets[i] = (cacheStream.readUnsignedByte() << 16) + (cacheStream.readUnsignedByte() << 8) + cacheStream.readUnsignedByte();
                archiveIds[i] = (byte) cacheStream.readUnsignedByte();
                // dataLength is overwritten on every pass; after the loop it holds the last
                // entry's size.
                fileSizes[i] = dataLength = (cacheStream.readUnsignedByte() << 16) + (cacheStream.readUnsignedByte() << 8) + cacheStream.readUnsignedByte();
            }
        } catch (Exception ex) {
            Debug.log("PMCanvas.PMFile_cacheFile(): Exception!");
        }
        allocateCache(fileCount);
    }

    // CRC-16 lookup table for the file name keys.
    public static void buildCrcTable() {
        for (int i = 0; i < 256; ++i) {
            int value = 0;
            int temp = i << 8;
            for (int j = 0; j < 8; temp <<= 1, ++j) {
                value = (((value ^ temp) & 0x8000) != 0) ? ((value << 1) ^ GameScreen.crcPolynomial) : (value << 1);
                value &= 0xFFFF;
            }
            GameScreen.crcTable[i] = value;
        }
    }

    /**
     * CRC-16 with start value 0xFFFF over each char, high byte first and then low byte, so
     * non-ASCII names hash differently from a byte-per-char encoding. Keys in the index must be
     * built the same way.
     */
    public static short crc16(final String s) {
        int crc = 65535;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            // The byte cast on the char part only drops bits above 8 before the xor; masking with
            // 0xFF keeps the table index in 0..255.
            crc = (GameScreen.crcTable[((byte) (c >> 8) ^ crc >> 8) & 0xFF] ^ (crc << 8 & 0xFFFF));
            crc = (GameScreen.crcTable[((byte) (c & '\u00ff') ^ crc >> 8) & 0xFF] ^ (crc << 8 & 0xFFFF));
        }
        return (short) (crc & 0xFFFF);
    }


    public static byte[] readFileBytes(final short key) {
        if (!seekFile(key)) {
            Debug.log("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
            return null;
        }
        final byte[] data = new byte[dataLength];
        readBytes(data, 0, dataLength);
        return data;
    }

    /**
     * Returns the cached array itself when the entry is held in memory, so callers share it and
     * must not modify it.
     */
    public static byte[] getFileBytes(final short key) {
        final int id = findEntry(key);
        if (id < 0) {
            return null;
        }
        if (GameScreen.buffer[id] != null) {
            return GameScreen.buffer[id];
        }
        return readFileBytes(key);
    }

    public static short[] readShortsByName(final String name) {
        return readShortArray(crc16(name));
    }

    public static short[] readShortArray(final short key) {
        if (!seekFile(key)) {
            Debug.log("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
            return null;
        }
        // An odd size drops its last byte.
        final short[] data = new short[dataLength / 2];
        for (int i = 0; i < data.length; ++i) {
            data[i] = readShort();
        }
        return data;
    }

    /**
     * Falls back to a plain jar resource named "/" + name. That stream starts at its first byte;
     * the archive that was open is closed, so the next seekFile opens its archive again.
     */
    public static boolean openFileByName(final String name) {
        if (seekFile(crc16(name))) {
            return true;
        }
        try {
            Debug.log("PMCanvas.PMFile_openFile(): WARNING! Failed to open file from the bfc. Trying to open it in the jar file.");
            InputStream resourceAsStream = null;
            resourceAsStream = name.getClass().getResourceAsStream("/" + name);
            if (resourceAsStream == null) {
                return false;
            }
            if (cacheStream != null) {
                closeFile();
            }
            cacheStream = new DataInputStream(resourceAsStream);
        } catch (Exception ex) {
            Debug.log("PMCanvas.PMFile_openFile(): ERROR! File not found in jar.");
            return false;
        }
        return true;
    }

    // Keys of all entries stored at the same archive and offset as the given one.
    public static short[] getKeyAliases(final short key) {
        final int id = findEntry(key);
        int count = 0;
        for (int i = 0; i < GameScreen.fileCount; ++i) {
            if (GameScreen.archiveIds[id] == GameScreen.archiveIds[i] && GameScreen.fileOffsets[id] == GameScreen.fileOffsets[i]) {
                ++count;
            }
        }
        final short[] keys = new short[count];
        count = 0;
        for (int i = 0; i < GameScreen.fileCount; ++i) {
            if (GameScreen.archiveIds[id] == GameScreen.archiveIds[i] && GameScreen.fileOffsets[id] == GameScreen.fileOffsets[i]) {
                keys[count] = GameScreen.fileKeys[i];
                ++count;
            }
        }
        return keys;
    }

    /**
     * Positions the reader at the start of the entry with this key and sets dataLength to its
     * size. After this, every read* and skipBytes call reads from either the in-memory copy
     * (inMemory) or cacheStream.
     */
    public static boolean seekFile(final short key) {
        // Pending cleanup runs before the lookup so the buffer test below sees the state after
        // cleanup.
        if (GameScreen.needsInit) {
            cleanup();
        }
        final int id = findEntry(key);
        GameScreen.entryIndex = id;
        GameScreen.bufferPos = 0;
        GameScreen.inMemory = false;
        // An entry already held in memory needs no stream; reads then go through bufferPos.
        if (id >= 0 && GameScreen.buffer[id] != null) {
            GameScreen.dataLength = GameScreen.fileSizes[id];
            GameScreen.inMemory = true;
            return true;
        }
        if (id != -1) {
            GameScreen.dataLength = GameScreen.fileSizes[id];
            // Same archive and still before the entry: skip forward instead of reopening.
            if (GameScreen.openArchive == GameScreen.archiveIds[id] && GameScreen.archivePos <= GameScreen.fileOffsets[id]) {
                skipBytes(GameScreen.fileOffsets[id] - GameScreen.archivePos);
                if (GameScreen.cacheSlots[id] >= 0 && GameScreen.buffer[id] == null) {
                    cacheEntry(id);
                }
                return true;
            }
            try {
                if (GameScreen.cacheStream != null) {
                    closeFile();
                }
                // Archives are jar resources named by their number, for example "/3.bfc".
                GameScreen.cacheStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + GameScreen.archiveIds[id] + ".bfc"));
                // skip() may skip fewer bytes than asked, and this call does not check the count.
                GameScreen.cacheStream.skip(GameScreen.fileOffsets[id]);
                GameScreen.openArchive = GameScreen.archiveIds[id];
                GameScreen.archivePos = GameScreen.fileOffsets[id];
                // Entries with a cache slot of 0 or more are copied into memory when first opened.
                if (GameScreen.cacheSlots[id] >= 0 && GameScreen.buffer[id] == null) {
                    cacheEntry(id);
                }
            } catch (Exception ex) {
                Debug.log("PMCanvas.PMFile_openFile(): ERROR! Exception caught.");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * In-memory reads only move bufferPos. Stream reads also advance archivePos so later seeks in
     * the same archive can skip forward.
     */
    public static void skipBytes(final int n) {
        if (!GameScreen.inMemory) {
            GameScreen.archivePos += n;
            try {
                // skip() may skip fewer bytes than requested, so skipBytes repeats it until n bytes
                // are gone or the stream ends.
                GameScreen.cacheStream.skipBytes(n);
            } catch (Exception ex) {
            }
            return;
        }
        GameScreen.bufferPos += n;
    }

    public static byte[] readBytes(final byte[] array, int n, int n2) {
        if (!GameScreen.inMemory) {
            // archivePos is advanced by the full count before reading, even when the read fails
            // partway.
            GameScreen.archivePos += n2;
            try {
                // read() may return fewer bytes than asked, so the loop continues until n2 bytes
                // are filled. The stream's end throws.
                while (n2 > 0) {
                    final int read = GameScreen.cacheStream.read(array, n, n2);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    n2 -= read;
                    n += read;
                }
                return array;
            } catch (Exception ex) {
                return null;
            }
        }
        System.arraycopy(GameScreen.buffer[GameScreen.entryIndex], GameScreen.bufferPos, array, n, n2);
        GameScreen.bufferPos += n2;
        return array;
    }

    public static int readUShort() {
        if (!GameScreen.inMemory) {
            GameScreen.archivePos += 2;
            try {
                return GameScreen.cacheStream.readUnsignedShort();
            } catch (Exception ex) {
                return -1;
            }
        }
        final int n = ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] & 0xFF) << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF);
        GameScreen.bufferPos += 2;
        return n;
    }

    public static short readShort() {
        if (!GameScreen.inMemory) {
            GameScreen.archivePos += 2;
            try {
                return GameScreen.cacheStream.readShort();
            } catch (Exception ex) {
                return -1;
            }
        }
        // The high byte keeps its sign, so 0xFF 0xFE gives -2, the same as
        // DataInputStream.readShort.
        final short n = (short) ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF));
        GameScreen.bufferPos += 2;
        return n;
    }

    public static int readUByte() {
        if (!GameScreen.inMemory) {
            ++GameScreen.archivePos;
            try {
                return GameScreen.cacheStream.readUnsignedByte();
            } catch (Exception ex) {
                return -1;
            }
        }
        return GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos++] & 0xFF;
    }

    public static byte readByte() {
        if (!GameScreen.inMemory) {
            ++GameScreen.archivePos;
            try {
                return GameScreen.cacheStream.readByte();
            } catch (Exception ex) {
                return -1;
            }
        }
        return GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos++];
    }

    public static int readInt() {
        if (!GameScreen.inMemory) {
            GameScreen.archivePos += 4;
            try {
                return GameScreen.cacheStream.readInt();
            } catch (Exception ex) {
                return -1;
            }
        }
        final int n = ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] & 0xFF) << 24) | ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF) << 16) | ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 2] & 0xFF) << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 3] & 0xFF);
        GameScreen.bufferPos += 4;
        return n;
    }

    public static void closeFile() {
        try {
            GameScreen.cacheStream.close();
            GameScreen.entryIndex = -1;
            // Resetting openArchive makes the next seekFile reopen the archive instead of skipping
            // on a closed stream.
            GameScreen.openArchive = -1;
        } catch (Exception ex) {
        }
        GameScreen.cacheStream = null;
    }

    public static void finishStringRead() {
    }

    public static void setStringsId(final short screenIndex) {
        clearStrings();
        GameScreen.screenIndex = screenIndex;
    }

    public static void clearStrings() {
        GameScreen.strings = null;
        GameScreen.singleString = null;
        GameScreen.stringGroup = -1;
    }

    public static void resetScratch() {
        GameScreen.textLine = 0;
        GameScreen.textScroll = 0;
        GameScreen.textOffset = 0;
    }

    // Reads string group groupId; with stringId >= 0 only that one string is read into singleString.
    public static String[] readStrings(final int groupId, final int stringId) {
        // A whole-group request for the group already loaded reuses the strings read earlier.
        if (stringId < 0 && groupId == GameScreen.stringGroup) {
            resetScratch();
            return GameScreen.strings;
        }
        final boolean savedNeedsInit = GameScreen.needsInit;
        // Cleanup is held off during this seek and the flag is restored afterwards, so a pending
        // cleanup still runs on the next seek.
        GameScreen.needsInit = false;
        if (!seekFile(GameScreen.screenIndex)) {
            GameScreen.strings = null;
            GameScreen.stringFlags = null;
        }
        GameScreen.needsInit = savedNeedsInit;
        final int charSize = readUByte();
        final int groupCount = readUByte();
        // An out-of-range group returns whatever strings were loaded before, possibly null.
        if (groupId >= groupCount) {
            return GameScreen.strings;
        }
        // Skip the offsets before the group, read its offset, then skip that offset plus the offsets
        // after the group to reach the group data.
        skipBytes(groupId * 2);
        skipBytes(readUShort() + (groupCount - groupId - 1) * 2);
        final int stringCount = readUShort();
        final int[] lengths = new int[stringCount];
        if (stringId < 0) {
            resetScratch();
            GameScreen.strings = new String[stringCount];
            GameScreen.stringFlags = new byte[stringCount];
            GameScreen.stringGroup = groupId;
            int i = 0;
            while (i < stringCount) {
                lengths[i] = readUShort();
                // The second 2-byte value of each string header is read and dropped.
                readUShort();
                ++i;
            }
        } else {
            if (stringId >= stringCount) {
                return GameScreen.strings;
            }
            // Single-string mode: skip to the wanted string's 4-byte header, keep its length, then
            // skip the other headers and the data offset it gives.
            skipBytes(stringId * 4);
            lengths[0] = readUShort();
            skipBytes(readUShort() + (stringCount - stringId - 1) * 4);
        }
        for (int j = 0; j < stringCount; ++j) {
            // Removes the flag unit from the length: a stored length of 6 means a flag plus 5
            // chars.
            --lengths[j];
            int stringFlag = 0;
            final char[] chars = new char[lengths[j]];
            if (charSize == 1) {
                stringFlag = readUByte();
                for (int k = 0; k < lengths[j]; ++k) {
                    chars[k] = (char) readUByte();
                }
            } else {
                stringFlag = readUShort();
                for (int l = 0; l < lengths[j]; ++l) {
                    chars[l] = (char) readUShort();
                }
            }
            final String text = String.valueOf(chars);
            // Single-string mode stops after the first string decoded and leaves strings and
            // stringFlags unchanged.
            if (stringId >= 0) {
                GameScreen.singleString = text;
                break;
            }
            GameScreen.stringFlags[j] = (byte) stringFlag;
            GameScreen.strings[j] = text;
        }
        finishStringRead();
        return GameScreen.strings;
    }

    // The id holds the group in the high 16 bits and the index in the low 16 bits.
    public static String getString(final int id) {
        final int group = id >> 16;
        if (GameScreen.stringGroup != group) {
            readStrings(group, -1);
        }
        return GameScreen.strings[0xFFFF & id];
    }

    /**
     * 16.16 fixed-point multiply in long to avoid overflow: 0x18000 (1.5) times 0x20000 (2.0)
     * gives 0x30000 (3.0).
     */
    public static final int fixedMul(final int a, final int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * 16.16 fixed-point divide: 0x30000 / 0x20000 gives 0x18000. A zero divisor throws
     * ArithmeticException.
     */
    public static final int fixedDiv(final int a, final int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Squares are taken back to 16.16 before the root. The int cast wraps if the distance is
     * 32768.0 or more.
     */
    public static final int fixedHypot(final int x, final int y) {
        return (int) sqrtFixed(((long) x * x >> 16) + ((long) y * y >> 16));
    }

    // Digit-pair square root; the result is shifted back to 16.16 fixed point.
    public static long sqrtFixed(final long n) {
        long i = 0L;
        long n2 = 1L;
        // Sets i to the largest power of 100 that is not above n.
        for (long n3 = n; n3 > 0L; n3 = n / n2) {
            i = n2;
            n2 *= 100L;
        }
        long n4 = 0L;
        for (; i > 0L; i /= 100L) {
            final long n5 = n / i;
            final long n6 = 10L * n4;
            for (long n7 = n6; n7 < n6 + 10L; ++n7) {
                if (n7 * n7 > n5) {
                    break;
                }
                n4 = n7;
            }
        }
        return n4 << 8;
    }

    public static int[] getGroupRangeA(final int screen) {
        return GameScreen.groupRanges[screen][0];
    }

    public static int[] getGroupRangeB(final int screen) {
        return GameScreen.groupRanges[screen][1];
    }

    /**
     * Switching to another group restarts at frame 0. Re-selecting the same group keeps the
     * current frame. The string group named in the high half of the first frame's name id is
     * loaded.
     */
    public static void selectGroup(final int group) {
        GameScreen.currentGroup = group;
        if (GameScreen.lastGroup != GameScreen.currentGroup) {
            GameScreen.currentFrame = 0;
        }
        GameScreen.lastGroup = GameScreen.currentGroup;
        readStrings(GameScreen.frameNameIds[GameScreen.currentGroup][0] >> 16, -1);
    }

    /**
     * Each key acts only on the frame it goes down (set now, clear last frame). Bit 0x40 (keys 56
     * and -2) steps to the next frame and bit 0x20 (keys 50 and -1) to the previous one, both
     * clamped to the frame list.
     */
    public static int[] getCurrentFrameKeys() {
        if ((GameScreen.keyPressed & 0x40) > 0 && (GameScreen.keysPrev & 0x40) == 0) {
            ++GameScreen.currentFrame;
            if (GameScreen.currentFrame >= GameScreen.frameNameIds[GameScreen.currentGroup].length) {
                GameScreen.currentFrame = GameScreen.frameNameIds[GameScreen.currentGroup].length - 1;
            }
        }
        if ((GameScreen.keyPressed & 0x20) > 0 && (GameScreen.keysPrev & 0x20) == 0) {
            --GameScreen.currentFrame;
            if (GameScreen.currentFrame < 0) {
                GameScreen.currentFrame = 0;
            }
        }
        final int leftKey = GameScreen.leftKeyIds[GameScreen.currentGroup][GameScreen.currentFrame];
        final int rightKey = GameScreen.rightKeyIds[GameScreen.currentGroup][GameScreen.currentFrame];
        // The left soft key picks the frame's keys and the right one the action result. The select
        // bit also picks the left.
        final int picked = pickKey(leftKey, rightKey, true);
        if (picked == leftKey && picked != -1) {
            return GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame];
        }
        if (picked == rightKey && picked != -1) {
            // The action result packs type 1 in bits 16 to 23 and the group's frame count in bits
            // 8 to 15.
            return new int[]{0x10000 + (GameScreen.frameCounts[GameScreen.currentGroup] << 8)};
        }
        // Bit 0x10 (keys 54 and -4) returns the first key of type 2 in bits 16 to 23, with the low
        // byte set to 1. Bit 0x8 below does the same with 255.
        if ((GameScreen.keyPressed & 0x10) > 0 && (GameScreen.keysPrev & 0x10) == 0) {
            for (int i = 0; i < GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame].length; ++i) {
                if ((GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][i] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][i] & 0xFFFF00) + 1};
                }
            }
        }
        if ((GameScreen.keyPressed & 0x8) > 0 && (GameScreen.keysPrev & 0x8) == 0) {
            for (int j = 0; j < GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame].length; ++j) {
                if ((GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][j] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][j] & 0xFFFF00) + 255};
                }
            }
        }
        return null;
    }

    public static int getFrameIndex() {
        return GameScreen.currentFrame;
    }

    public static int getFrameCount() {
        return GameScreen.frameNameIds[GameScreen.currentGroup].length;
    }

    public static String getFrameName(final int n) {
        if (n >= 0 && n < GameScreen.frameNameIds[GameScreen.currentGroup].length) {
            return getString(GameScreen.frameNameIds[GameScreen.currentGroup][n]);
        }
        return "";
    }

    public static int[] getFrameKeys(final int n) {
        return GameScreen.groupFrameKeys[GameScreen.currentGroup][n];
    }

    public static int getKeySet(final int key) {
        return (key & 0xFF0000) >> 16;
    }

    public static int getKeyType(final int key) {
        return (key & 0xFF00) >> 8;
    }

    /**
     * Folds a byte into a triangle wave: 0 to 127 stay as they are, 128 becomes 126, 200 becomes
     * 54 and 255 becomes -1.
     */
    public static int getMirroredIndex(int n) {
        n &= 255;
        if (n > 127) {
            n = 254 - n;
        }
        return n;
    }

    /**
     * The seek result is not checked, so a missing entry makes the reads below return -1 or read
     * whatever the stream holds.
     */
    public static void loadGroups(final short fileKey) {
        seekFile(fileKey);
        final int numGroups = readUByte();
        GameScreen.groupFrameKeys = new int[numGroups][][];
        GameScreen.groupRanges = new int[numGroups][][];
        GameScreen.frameNameIds = new int[numGroups][];
        GameScreen.leftKeyIds = new byte[numGroups][];
        GameScreen.rightKeyIds = new byte[numGroups][];
        GameScreen.frameCounts = new int[numGroups];
        GameScreen.groupCounts = new int[numGroups];
        GameScreen.actionFlags = new boolean[numGroups];
        for (int i = 0; i < numGroups; ++i) {
            loadGroup(i);
        }
    }

    /**
     * The read order must match the file: frame count, action flag byte, frame count byte, 4-byte
     * group count, one unused byte, two ranges, then per frame a name id, two soft key ids and a key
     * list.
     */
    private static void loadGroup(final int group) {
        final int frames = readUByte();
        GameScreen.groupFrameKeys[group] = new int[frames][];
        GameScreen.frameNameIds[group] = new int[frames];
        GameScreen.leftKeyIds[group] = new byte[frames];
        GameScreen.rightKeyIds[group] = new byte[frames];
        GameScreen.actionFlags[group] = (readUByte() == 1);
        GameScreen.frameCounts[group] = readUByte();
        GameScreen.groupCounts[group] = readInt();
        readUByte();
        GameScreen.groupRanges[group] = new int[2][];
        GameScreen.groupRanges[group][0] = readIntArray();
        GameScreen.groupRanges[group][1] = readIntArray();
        for (int i = 0; i < frames; ++i) {
            GameScreen.frameNameIds[group][i] = readInt();
            GameScreen.leftKeyIds[group][i] = readByte();
            GameScreen.rightKeyIds[group][i] = readByte();
            GameScreen.groupFrameKeys[group][i] = readIntArray();
        }
    }

    /**
     * A 1-byte length limits each list to 255 ints.
     */
    private static int[] readIntArray() {
        final int length = readUByte();
        final int[] array = new int[length];
        for (int i = 0; i < length; ++i) {
            array[i] = readInt();
        }
        return array;
    }

    public static int pickPendingKey(final int left, final int right) {
        GameScreen.leftSoftKey = left;
        GameScreen.rightSoftKey = right;
        if ((GameScreen.keyPressed & 0x800) > 0 && (GameScreen.keysPrev & 0x800) == 0) {
            return left;
        }
        if ((GameScreen.keyPressed & 0x1000) > 0 && (GameScreen.keysPrev & 0x1000) == 0) {
            return right;
        }
        return -1;
    }

    /**
     * Also records both keys so paintSoftKeys draws them this frame. A negative value means no
     * label.
     */
    public static int pickKey(final int left, final int right, final boolean withSelect) {
        GameScreen.leftSoftKey = left;
        GameScreen.rightSoftKey = right;
        if ((GameScreen.keyPressed & 0x800) > 0 && (GameScreen.keysPrev & 0x800) == 0) {
            return left;
        }
        if ((GameScreen.keyPressed & 0x1000) > 0 && (GameScreen.keysPrev & 0x1000) == 0) {
            return right;
        }
        // With withSelect set, the select bit (keys 53, -6 and -5) also picks the left key, but only when
        // it is 0 or more.
        if (withSelect && left >= 0 && (GameScreen.keyPressed & 0x1) > 0 && (GameScreen.keysPrev & 0x1) == 0) {
            return left;
        }
        return -1;
    }

    /**
     * Labels sit bottom-aligned at y 126: the left label at x 2, the right label ending at x 126.
     * Each is cleared after drawing, so it must be requested again every frame.
     */
    public static void paintSoftKeys() {
        if (GameScreen.softKeyImages == null) {
            return;
        }
        if (GameScreen.leftSoftKey > -1) {
            drawImage(GameScreen.softKeyImages[GameScreen.leftSoftKey], 2, 126 - GameScreen.softKeyHeights[GameScreen.leftSoftKey], 0);
            GameScreen.leftSoftKey = -1;
        }
        if (GameScreen.rightSoftKey > -1) {
            drawImage(GameScreen.softKeyImages[GameScreen.rightSoftKey], 126 - GameScreen.softKeyWidths[GameScreen.rightSoftKey], 126 - GameScreen.softKeyHeights[GameScreen.rightSoftKey], 0);
            GameScreen.rightSoftKey = -1;
        }
    }

    public static void initSoftKeys() {
        clearSoftKeys();
        GameScreen.softKeyImages = new Image[3];
        GameScreen.softKeyWidths = new int[3];
        GameScreen.softKeyHeights = new int[3];
        GameScreen.leftSoftKey = -1;
        GameScreen.rightSoftKey = -1;
    }

    public static void setSoftKey(final int n, final Image image) {
        if (GameScreen.softKeyImages == null) {
            Debug.log("PMCanvas.PMSoftKey_set(): WARNING! You must use .init() before you can use .set()!");
            return;
        }
        // Indexes outside the three slots made by initSoftKeys are refused.
        if (n >= 0 && n < GameScreen.softKeyImages.length) {
            GameScreen.softKeyImages[n] = image;
            GameScreen.softKeyWidths[n] = image.getWidth();
            GameScreen.softKeyHeights[n] = image.getHeight();
            return;
        }
        Debug.log("PMCanvas.PMSoftKey_set(): WARNING! Image not set. Check in resource.xml that the feature SoftKey has KeyCount defined.");
    }

    public static void clearSoftKeys() {
        GameScreen.softKeyImages = null;
        GameScreen.softKeyWidths = null;
        GameScreen.softKeyHeights = null;
    }

    /**
     * Soft keys are painted after the scene so they stay on top. Key state advances before the
     * next frame reads it.
     */
    public static void updateFrame() {
        updateSounds();
        paintSoftKeys();
        advanceKeys();
        updateIntro();
        flushScreen();
        limitFrameRate();
    }

    public static void sleep(final long n) {
        try {
            Thread.sleep(n);
        } catch (Exception ex) {
        }
    }

    public static void collectGarbage() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }

    // Keeps each frame at least 40 ms long.
    public static void limitFrameRate() {
        GameScreen.frameTime = nowMillis();
        if (GameScreen.frameTime - GameScreen.lastFrameTime < 40L) {
            sleep(40L - (GameScreen.frameTime - GameScreen.lastFrameTime));
        }
        GameScreen.lastFrameTime = nowMillis();
    }

    /**
     * keysDown is the snapshot read during the next frame and keysPrev the one before, so the edge
     * tests fire once per press. Bits in keysToClear are dropped from keysHeld after being seen
     * once.
     */
    public static void advanceKeys() {
        sleep(5L);
        // The event thread's key handlers hold the same lock, so a press between these lines is
        // neither lost nor left uncleared.
        synchronized (instance) {
            GameScreen.keysPrev = GameScreen.keyPressed;
            GameScreen.keyPressed = GameScreen.keysHeld;
            GameScreen.keysHeld &= ~GameScreen.keysToClear;
            GameScreen.keysToClear = 0;
        }
    }

    private static int keyToMask(final int keyCode) {
        for (int i = 0; i < GameScreen.KEY_MAP.length; ++i) {
            for (int j = 0; j < GameScreen.KEY_MAP[i].length; ++j) {
                if (keyCode == GameScreen.KEY_MAP[i][j]) {
                    return 1 << i;
                }
            }
        }
        // Unmapped keys set 1 << 20, a bit outside all KEY_MAP rows, so they match no action.
        return 1048576;
    }

    public synchronized void keyPressed(final int keyCode) {
        GameScreen.keysHeld |= keyToMask(keyCode);
        super.keyPressed(keyCode);
        // The soft keys also set 2048 and 4096 as one-frame pulses. Those bits and their mapped
        // bits are cleared after one advance, so a press is seen even if the key is released
        // before the frame runs.
        if (keyCode == -6) {
            GameScreen.keysToClear |= 0x1;
            GameScreen.keysToClear |= 2048;
            GameScreen.keysHeld |= 2048;
        }
        if (keyCode == -7) {
            GameScreen.keysToClear |= 0x4;
            GameScreen.keysToClear |= 4096;
            GameScreen.keysHeld |= 4096;
        }
    }

    public synchronized void keyReleased(final int keyCode) {
        // Releasing the left soft key clears only bit 0; its 2048 pulse is already cleared by
        // advanceKeys.
        GameScreen.keysHeld &= ~keyToMask(keyCode);
        super.keyReleased(keyCode);
    }

    /**
     * True only on the frame right after the bit went from set to clear.
     */
    public static boolean wasKeyReleased(final int mask) {
        return (GameScreen.keysPrev & mask) > 0 && (GameScreen.keyPressed & mask) == 0;
    }

    public static void resetKeys() {
        synchronized (instance) {
            GameScreen.keyPressed = 0;
            GameScreen.keysPrev = 0;
            GameScreen.keysHeld = 0;
            GameScreen.keysToClear = 0;
        }
    }

    public static void setColor(final int rgb) {
        GameScreen.graphics.setColor(rgb);
    }

    public static void setColorRgb(final int red, final int green, final int blue) {
        GameScreen.graphics.setColor(red, green, blue);
    }

    public static void fillRect(final int x, final int y, final int width, final int height) {
        GameScreen.graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(final int x, final int y, final int width, final int height) {
        GameScreen.graphics.drawRect(x, y, width, height);
    }

    public static void drawImage(final Image image, final int x, final int y, final int anchor) {
        GameScreen.graphics.drawImage(image, x, y, anchor);
    }

    public static void drawLine(final int x1, final int y1, final int x2, final int y2) {
        GameScreen.graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        GameScreen.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        GameScreen.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static void setClip(final int x, final int y, final int width, final int height) {
        GameScreen.graphics.setClip(x, y, width, height);
    }

    public static int getClipX() {
        return GameScreen.graphics.getClipX();
    }

    public static int getClipY() {
        return GameScreen.graphics.getClipY();
    }

    public static int getClipWidth() {
        return GameScreen.graphics.getClipWidth();
    }




	
	





	public static int getClipHeight() {
		return graphics.getClipHeight();
	}

	public static void flushScreen() {
		instance.flushGraphics();
	}
	
	// -------------------- Font image and metric arrays --------------------
	public static void drawText(int absoluteX, int absoluteY, String text, int fontIndex) {
		if (fontImages[fontIndex] == null) {
			return;
		}
		int clipH = getClipHeight();
		int clipW = getClipWidth();
		int clipX = getClipX();
		int clipY = getClipY();
		int wordHeight = glyphHeights[fontIndex];
		if (absoluteY + wordHeight < clipY || clipY + clipH < absoluteY) {
			return;
		}
		int dx, fi, wt;
		int len = text.length();
		// -1000 centres the text on a 128-pixel-wide line.
		if (absoluteX == -1000) {
			absoluteX = (128 - measureText(text, fontIndex)) / 2;
		}
		int clipDy = absoluteY;
		int clipDh = glyphHeights[fontIndex];
		if (clipY > clipDy) {
			clipDh -= clipY - clipDy;
			clipDy = clipY;
		}
		if (absoluteY + clipDh > clipY + clipH) {
			clipDh = clipY + clipH - clipDy;
		}
		dx = absoluteX;
		int bounds = 128;
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			// Glyph tables are indexed by char - 30; codes below 30 are skipped and give no width.
			fi = ch - 30;
			if (dx > bounds) {
				break;
			}
			if (fi < 0) {
				// 不可显示的字符直接跳过
			} else if (glyphIndexArray[fontIndex][fi] == -1) {
				if (charWidthArray[fontIndex] == null) {
					dx += wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex];
				} else {
					dx += charWidthArray[fontIndex][0] + wordSpaceWidth[fontIndex];
				}
			} else {
				short glyph = glyphIndexArray[fontIndex][fi];
				wt = charWidthArray[fontIndex] == null ? wordWidthArray[fontIndex] : charWidthArray[fontIndex][fi];
				if (dx + wt < 0) {
					dx += charWidthArray[fontIndex] != null ? charWidthArray[fontIndex][fi] + wordSpaceWidth[fontIndex] : wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex];
				} else {
					int clipDx = dx;
					int clipDw = wt;
					// Each glyph is clipped to the caller's clip rectangle so that only its own
					// slice of the font strip is drawn.
					if (clipDx < clipX || clipDx + clipDw > clipX + clipW) {
						if (clipDx + clipDw < clipX) {
							dx += wt + wordSpaceWidth[fontIndex];
							continue;
						} else if (clipDx > clipX + clipW) {
							break;
						} else {
							if (clipDx < clipX) {
								clipDw -= clipX - clipDx;
								clipDx = clipX;
							}
							if (clipDx + clipDw > clipX + clipW) {
								clipDw = clipX + clipW - clipDx;
							}
						}
					}
					setClip(clipDx, clipDy, clipDw, clipDh);
					if (charWidthArray[fontIndex] != null) {
						// The whole font strip is drawn shifted left by the glyph's offset, so the
						// clip shows only that glyph.
						drawImage(fontImages[fontIndex], dx - glyphOffsetArray[fontIndex][glyph], absoluteY, 0);
						dx += charWidthArray[fontIndex][fi] + wordSpaceWidth[fontIndex];
					} else {
						drawImage(fontImages[fontIndex], dx - wordWidthArray[fontIndex] * glyph, absoluteY, 0);
						dx += wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex];
					}
				}
			}
		}
		// Puts back the caller's clip, which the per-glyph setClip calls replaced.
		setClip(clipX, clipY, clipW, clipH);
	}
	
	public static void setTarget(int x, int y, int z) {
		targetCameraHighX = x;
		targetCameraHighY = y;
		targetCameraHighZ = z;
		durationTicks = 0;
	}

	public static boolean updateCamera() {
		boolean isTargetReached = false;
        // A zero duration jumps straight to the target; setTarget always resets durationTicks to
        // 0, so a timed move needs durationTicks and startTicks set after that call.
        if (durationTicks == 0) {
            cameraX = targetCameraHighX;
            cameraY = targetCameraHighY;
            cameraCurrentZ = targetCameraHighZ;
            isTargetReached = true;
        } else {
            int elapsed;
            if (!usingCurrentTicks) {
                elapsed = (int) GameScreen.elapsedMs() - startTicks;
            } else {
                elapsed = currentTicks - startTicks;
            }
            if (elapsed >= durationTicks) {
                cameraX = targetCameraHighX;
                cameraY = targetCameraHighY;
                cameraCurrentZ = targetCameraHighZ;
                elapsed = durationTicks;
                isTargetReached = true;
            }
            // Progress as a 16.16 fraction of the move: elapsed 50 of 200 ticks gives 0x4000
            // (0.25); it is clamped to 0x10000 once elapsed reaches durationTicks.
            tickTime = fixedDiv(elapsed << 16, durationTicks << 16);
            // Interpolation starts from cameraHigh* and not from the current position, so
            // cameraHigh* must hold the start point when setTarget is called.
            cameraX = cameraHighX + fixedMul(targetCameraHighX - cameraHighX, tickTime);
            cameraY = cameraHighY + fixedMul(targetCameraHighY - cameraHighY, tickTime);
            cameraCurrentZ = cameraHighZ + fixedMul(targetCameraHighZ - cameraHighZ, tickTime);
        }
        // Low 16 bits are the sub-cell fraction; each projection adds fraction*size>>16 as extra
        // pixels so the camera scrolls smoothly between cells.
        int cameraFracX = cameraX & 0xFFFF;
        int cameraFracY = cameraY & 0xFFFF;
        int cameraFracZ = cameraCurrentZ & 0xFFFF;
        // 上面这些是摄像机位置的小数部分
        int cameraIntegerX = cameraX >> 16;
        int cameraIntegerY = cameraY >> 16;
        int cameraIntegerZ = cameraCurrentZ >> 16;

        // 按投影方式把摄像机位置换算为屏幕偏移（0: 等轴, 1: 斜视, 2: 俯视）
        if (projectionMode == 0) {
            // Isometric: X grows with (y - x) by half a tile and Y falls with (x + y) by
            // isoFactorA, height raising Y by isoDepthY; half the view is added so the camera
            // point is centred.
            cameraScreenX = -halfTileWidth - halfTileWidth * cameraIntegerX + halfTileWidth * cameraIntegerY +
                    (-(halfTileWidth * cameraFracX) + halfTileWidth * cameraFracY >> 16) + (viewWidth >> 1);
            cameraScreenY = -(isoFactorA * cameraIntegerX) - isoFactorA * cameraIntegerY + isoDepthY * cameraIntegerZ +
                    (-(isoFactorA * cameraFracX) - isoFactorA * cameraFracY + isoDepthY * cameraFracZ >> 16) + (viewHeight >> 1);
        }
        if (projectionMode == 1) {
            cameraScreenX = -(tileSpacingX * cameraIntegerX) + (-(tileSpacingX * cameraFracX) >> 16) + (viewWidth >> 1);
            cameraScreenY = -(isoFactorA * cameraIntegerY) + isoDepthY * cameraIntegerZ +
                    (-(isoFactorA * cameraFracY) + isoDepthY * cameraFracZ >> 16) + (viewHeight >> 1);
        }
        if (projectionMode == 2) {
            cameraScreenX = -(tileSpacingX * cameraIntegerX) + (-(tileSpacingX * cameraFracX) >> 16) + (viewWidth >> 1);
            cameraScreenY = -(isoTileHeight * cameraIntegerY) + (-(isoTileHeight * cameraFracY) >> 16) + (viewHeight >> 1);
        }
        return isTargetReached;
	}
	
	// -------------------- Custom Font Rendering --------------------
	public static void allocateFonts(int count) {
		glyphIndexArray = new short[count][];
		wordWidthArray = new int[count];
		glyphHeights = new int[count];
		wordSpaceWidth = new int[count];
		fontImages = new Image[count];
		fontBaseline = new int[count];
		glyphOffsetArray = new short[count][];
		charWidthArray = new byte[count][];
	}

	/**
	 * 加载自定义字体并解析其参数信息。
	 */
	public static void loadFont(int fontIndex, short fontImageFileName, short fontPaletteFileName, short charWidthFileName,
							byte fillingBytes, short charTableFileName, int wordSpace, int wordY) {
		// 230 slots cover character codes 30 to 259.
		glyphIndexArray[fontIndex] = new short[230];
		charWidthArray[fontIndex] = new byte[230];
		byte[] widths = getFileBytes(charWidthFileName);
		short[] charCodes = readShortArray(charTableFileName);
		int glyphCount = charCodes.length;
		fontImages[fontIndex] = loadImageById(fontImageFileName, fontPaletteFileName);
		glyphOffsetArray[fontIndex] = new short[glyphCount];
		int rowCount = 0;
		for (short i = 0; i < 230; ++i) {
			glyphIndexArray[fontIndex][i] = -1;
			charWidthArray[fontIndex][i] = fillingBytes;
		}
		short offset = 0;
		for (short i = 0; i < glyphCount; ++i) {
			int ci = charCodes[i] - 30;
			// Table entries give each glyph's code; its index in the table is its position in the
			// strip and its offset is the sum of the widths before it.
			glyphIndexArray[fontIndex][ci] = i;
			charWidthArray[fontIndex][ci] = widths[i];
			glyphOffsetArray[fontIndex][i] = offset;
			offset += widths[i];
		}
		// rowCount is always 0 here, so the height is the full image height.
		glyphHeights[fontIndex] = fontImages[fontIndex].getHeight() / (rowCount + 1);
		wordWidthArray[fontIndex] = fontImages[fontIndex].getWidth() / glyphCount;
		wordSpaceWidth[fontIndex] = wordSpace;
		fontBaseline[fontIndex] = wordY;
	}

	/**
	 * 测量给定字符串在特定字体下的总像素宽度。
	 */
	public static int measureText(String str, int fontIndex) {
		if (charWidthArray[fontIndex] == null) {
			return str.length() * (wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex]) - wordSpaceWidth[fontIndex];
		} else {
			int len = 0;
			int length = str.length();
			for (int i = 0; i < length; i++) {
				// 减30可能是跳过 ASCII 中不可打印控制字符
				int ci = str.charAt(i) - 30;
				// drawText skips a control character with no width and no spacing.
				len += ci < 0 ? -wordSpaceWidth[fontIndex] : charWidthArray[fontIndex][ci];
			}
			// Spacing falls only between characters; an empty string gives a negative gap.
			return len + (length - 1) * wordSpaceWidth[fontIndex];
		}
	}

	/**
	 * 计算指定宽度在某特定字体下可承载的字符数。
	 */
	public static int getCharsPerWidth(int width, int fontIndex) {
		return (width + wordSpaceWidth[fontIndex]) / (wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex]);
	}

	/**
	 * 计算在给定像素宽度内，可以完整放入字符串的最大长度。
	 */
	public static int getFittingLength(int width, int fontIndex, String str, int fromIndex) {
		if (charWidthArray[fontIndex] == null) {
			return getCharsPerWidth(width, fontIndex);
		} else {
			int maxLen = width;
			int toIndex = fromIndex;
			for (int length = str.length(); toIndex < length; ++toIndex) {
				int ci = str.charAt(toIndex) - 30;
				if (ci < 0) {
					// A control character ends the line and is counted into it.
					return toIndex - fromIndex + 1;
				}
				if ((maxLen -= charWidthArray[fontIndex][ci]) < 0) {
					return toIndex - fromIndex;
				}
				maxLen -= wordSpaceWidth[fontIndex];
			}
			return toIndex - fromIndex;
		}
	}

	/**
	 * 文本自动折行，将目标字符串按照指定的最大宽度切分成多条单行文本组成的数组。
	 */
	public static String[] wrapText(int width, String str, int fontIndex) {
		int[] wrapPoses = getLineBreaks(width, str, fontIndex);
		String[] wrapStr = new String[wrapPoses.length];
		for (int i = 0; i < wrapPoses.length; ++i) {
			if (i == wrapPoses.length - 1) {
				wrapStr[i] = str.substring(wrapPoses[i]);
			} else {
				wrapStr[i] = str.substring(wrapPoses[i], wrapPoses[i + 1]);
			}
		}
		return wrapStr;
	}

	/**
	 * 计算字符串按指定宽度折行后每一行的起始位置。
	 */
	public static int[] getLineBreaks(int width, String str, int fontIndex) {
		if (fontImages[fontIndex] == null) {
			return null;
		}
		int j = 0;
		int t = 0;
		int len = 99999;
		int length = str.length();
		int offset = 0;
		// One start slot per 8 characters, at least 10; more lines than that will overrun the
		// array.
		int maxIndex = length / 8;
		if (maxIndex < 10) {
			maxIndex = 10;
		}
		int[] startPos = new int[maxIndex];
		boolean begin = false;
		boolean first = true;
		int newlineCount = 0;
		// t never changes, so only offset ends this loop.
		while (offset < length && t < 100000) {
			switch (str.charAt(offset)) {
				case '\n':
					// Blank lines start a new line only from the second newline in a row, and
					// never before the first text.
					if (!first && newlineCount > 0) {
						startPos[j++] = offset;
					}
					newlineCount++;
					++offset;
					break;
				case ' ':
					offset++;
					break;
				default:
					newlineCount = 0;
					begin = true;
					break;
			}
			if (begin) {
				first = false;
				begin = false;
				// getFittingLength 用于返回给定宽度中最多可以容纳多少个字符的值
				int end = offset + getFittingLength(width, fontIndex, str, offset);
				if (end > length) {
					end = length;
				}
				int lastSpace = -1;
				int k;
				for (k = offset; k < end; ++k) {
					if (str.charAt(k) == '\n') {
						lastSpace = k;
						break;
					}
					if (str.charAt(k) == ' ') {
						lastSpace = k;
					}
				}
				// Backs up to the last space so a word is not split; the check lastSpace > 0 means
				// a space at index 0 is never used.
				if (k < length && lastSpace > 0) {
					if (str.charAt(k) != ' ') {
						k = lastSpace;
					}
				}
				if (k >= len) {
					k = len;
					length = 0;
				}
				if (offset > k) {
					offset = k;
				}
				startPos[j++] = offset;
				offset = k;
			}
		}
		int[] endPos = new int[j];
		for (int i = 0; i < j; i++) {
			endPos[i] = startPos[i];
		}
		return endPos;
	}

	/**
	 * 将 maxStage 以 4 字节小端序保存。
	 */
	public static void saveValue() {
		byte[] bs = new byte[4];
		int pos = 0;
		// Little-endian order; loadValue reads back the same 4 bytes.
		bs[pos++] = (byte) (maxStage);
		bs[pos++] = (byte) (maxStage >> 8);
		bs[pos++] = (byte) (maxStage >> 16);
		bs[pos++] = (byte) (maxStage >> 24);
		saveData(bs);
	}

	/**
	 * 读取保存的 4 字节小端数据到 maxStage。
	 */
	public static boolean loadValue() {
		byte[] bs = loadData();
		if (bs == null) {
			return false;
		}
		int pos = 0;
		try {
			maxStage = (bs[pos] & 0xFF);
			maxStage += (bs[pos + 1] << 8 & 0xFF00);
			maxStage += (bs[pos + 2] << 16 & 0xFF0000);
			// Masking each shifted byte keeps sign extension from spoiling the value; a record
			// shorter than 4 bytes makes this return false.
			maxStage += (bs[pos + 3] << 24 & 0xFF000000);
			pos += 4;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 将压缩的图片数据与调色板重新组装为完整的 png 图片字节流。
	 */
	public static byte[] rebuildImageData(byte[] imageData, short loadFileName) {
		if (pngHeader == null) {
			pngHeader = getFileBytes((short) -8473);
		}
		loadPalette(loadFileName);
		if ((imageData[0] & 3) != 3) {
			return null;
		}
		// The first 18 bytes of imageData are a header; everything after it is copied whole as image
		// data.
		int datalen = imageData.length - 18; // 图像数据长度
		// Output size: 33 header bytes, a palette chunk of 12 plus 3 bytes per entry, 13 optional
		// bytes when paletteFlags bit 0 is set, a data chunk of 12 + datalen + 4, and a 12-byte
		// tail.
		byte[] ret = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 1) + (12 + datalen + 4) + 12];
		int curpos = 0;
		System.arraycopy(pngHeader, 0, ret, 0, 29); // 复制固定标识
		System.arraycopy(imageData, 2, ret, 18, 2); // 复制图片宽高
		System.arraycopy(imageData, 4, ret, 22, 2);
		System.arraycopy(imageData, 6, ret, 29, 4);
		System.arraycopy(intToBytes(paletteSize * 3), 0, ret, 33, 4); // 调色板块长度
		System.arraycopy(pngHeader, 42, ret, 37, 4);
		System.arraycopy(pngPalette, 0, ret, 41, pngPalette.length);
		curpos = 41 + pngPalette.length;
		System.arraycopy(intToBytes(paletteCrc), 0, ret, curpos, 4);
		curpos += 4;
		if ((paletteFlags & 1) == 1) {
			System.arraycopy(pngHeader, 29, ret, curpos, 13);
			curpos += 13;
		}
		// The data chunk length counts datalen plus the 4 bytes taken from imageData[14..17], which
		// are written after the data.
		System.arraycopy(intToBytes(datalen + 4), 0, ret, curpos, 4);
		System.arraycopy(pngHeader, 46, ret, curpos + 4, 4);
		System.arraycopy(imageData, 18, ret, curpos + 8, datalen); // 复制图像数据
		int tailpos = curpos + (datalen + 8);
		System.arraycopy(imageData, 14, ret, tailpos, 4);
		System.arraycopy(imageData, 10, ret, tailpos + 4, 4);
		System.arraycopy(pngHeader, 52, ret, tailpos + 8, 12); // 复制结束固定标识
		// pngPalette is dropped after each image, so loadPalette must run again before every rebuild;
		// the call above does that.
		pngPalette = null;
		System.gc();
		return ret;
	}

	/**
	 * 将 4 字节整数（int）转为大端字节数组。
	 */
	public static byte[] intToBytes(int value) {
		byte[] bs = new byte[4];
		bs[0] = (byte) ((value >> 24) & 255);
		bs[1] = (byte) ((value >> 16) & 255);
		bs[2] = (byte) ((value >> 8) & 255);
		bs[3] = (byte) (value & 255);
		return bs;
	}

	/**
	 * 读取图片的调色板配置与调色板数据。
	 */
	public static void loadPalette(short fkey) {

		seekFile(fkey);

		paletteFlags = readByte();
		// The stored byte is the entry count minus one, so 0 means 1 entry and 255 means 256; each
		// entry takes 3 bytes.
		paletteSize = (1 + readUByte());
		paletteCrc = readInt();

		pngPalette = new byte[paletteSize * 3];
		readBytes(pngPalette, 0, pngPalette.length);

		finishStringRead();
	}

	/**
	 * 加载指定图片并解码为 Image 对象。
	 */
	public static Image loadImage(String imgstrname, String imgstrtransname) {
		return loadImageById(crc16(imgstrname), crc16(imgstrtransname));
	}
	public static Image loadImageById(short imageKey, short paletteKey) {
		return loadImage(imageKey, paletteKey);
	}
	public static Image loadImage(short imageKey, int paletteKey) {
		byte[] pngBytes = null;
		byte[] imageData = getFileBytes(imageKey);
		if (imageData == null) {
			return null;
		}
		// 不是 png 文件头时需要重新组装
		if (imageData[0] != -119 || imageData[1] != 'P') {
			pngBytes = rebuildImageData(imageData, (short) paletteKey);
		} else {
			pngBytes = imageData;
		}
		Image image = Image.createImage(pngBytes, 0, pngBytes.length);
		System.gc();
		sleep(10L);
		return image;
	}

	/**
	 * 设置随机数生成器的种子值。
	 */
	public static final void setSeed(int seed) {
		randomState = seed;
	}

	// 48 位线性同余随机数
	public static final int randomPositive() {
		// 48-bit LCG: multiply by 0x5DEECE66D, add 11, keep the low 48 bits; this returns the top
		// 8 bits (0..255) of the state.
		randomState = randomState * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
		return (int) (randomState >>> 40);
	}

	public static final int nextRandom() {
		// Same step as getrandom2 but returns the top 16 bits of the 48-bit state, so the result
		// is 0..65535.
		randomState = randomState * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
		return (int) (randomState >>> 32);
	}

	/**
	 * 初始化地图数据与投影参数。
	 */
	public static boolean setupMap(int width, int height, int cellsX,
			int cellsY, int cols, int rows, int tileWidth,
			int tileHeight, boolean isAnimated, int isoFactor, int offsetX, int offsetY,
			byte[][][] tiles, int[] frameCounts,
			int[][][] frames, int[] periods,
			Image[] images, int color, Graphics gfx) {
		releaseTileBuffers();
		mapTiles = tiles;
		animSteps = frameCounts;
		animFrames = frames;
		animPeriods = periods;
		isoFactorA = isoFactor;
		isoDepthY = tileHeight - isoFactor;
		projectionMode = 1;
		animOffsetX = offsetX;
		animOffsetY = offsetY;
		digitImages = images;
		fillColor = color;
		return setupMapViews(width, height, cellsX, cellsY, cols,
				rows, tileWidth, tileHeight, isAnimated);
	}

	public static byte getEdgeFlags(int col, int row, int height) {
        byte edges = 0;
        // depth is the tile's lowest level: top height minus (height - 1).
        int depth = mapTiles[row][col][0] - (height - 1);
        // Flag 4 (the top face) is set for the first layer and always in top-down mode.
        if (height == 1 || projectionMode == 2) {
            edges = (byte)(edges | 4);
        }
        if (projectionMode == 0) {
            if (col + 1 >= viewTilesX || mapTiles[row][col + 1] == null) {
                edges = (byte)(edges | 1);
            } else {
                int neighbourTop = mapTiles[row][col + 1][0];
                int neighbourDepth = neighbourTop - (mapTiles[row][col + 1].length - 1);
                // An edge is drawn when this tile's bottom lies outside the neighbour's
                // top-to-bottom span, or when there is no neighbour.
                if (depth > neighbourTop || depth < neighbourDepth) {
                    edges = (byte)(edges | 1);
                }
            }
        }
        if (projectionMode != 2) {
                if (row + 1 >= viewTilesY || mapTiles[row + 1][col] == null) {
                    edges = (byte)(edges | 0x2);
                } else {
                    int neighbourTop = mapTiles[row + 1][col][0];
                    int neighbourDepth = neighbourTop - (mapTiles[row + 1][col].length - 1);
                    if (depth > neighbourTop || depth < neighbourDepth) {
                        edges = (byte)(edges | 0x2);
                    }
                }
		}
		return edges;
	}
 
	public static void updateAnimations(int nFrameCount) {
		for (int n = 0; n < animFrames.length; ++n) {
			if (animFrames[n] != null) {
				// The frame comes from the position inside the period: with period 30, 3 frames
				// and count 45, 45%30=15 and 15*3/30=1.
				int mframe = nFrameCount % animPeriods[n] * animFrames[n].length / animPeriods[n];
				// Redraws only on the first run (-1) or when the new frame shows a different image
				// array, so frames that share an image cost nothing.
				if (animFrame[n] == -1
						|| animFrame[n] != (byte) mframe
						&& animFrames[n][animFrame[n]] != animFrames[n][mframe]) {
					animFrame[n] = (byte) mframe;
					drawTileAnimation(n);
				}
			}
		}
	}
	public static void drawTileAnimation(int nAnimIndex) {
		for (int y = 0; y < cellCountY; ++y) {
			for (int x = 0; x < cellCountX; ++x) {
				for (int n = 0; n < animCounts[y][x]; ++n) {
					if (drawAnimIndex[y][x][n] == nAnimIndex) {
						// Bit 0x1 draws image slot 2 moved by the anim offsets, 0x2 draws slot 1
						// moved only in Y, and 0x4 draws slot 0 without offset.
						if ((drawFlags[y][x][n] & 0x1) != 0) {
							layerGraphics[y][x].drawImage(
									digitImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][2]],
									drawX[y][x][n] + animOffsetX, drawY[y][x][n] + animOffsetY, 0);
						}
						if ((drawFlags[y][x][n] & 0x2) != 0) {
							layerGraphics[y][x].drawImage(
									digitImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][1]],
									drawX[y][x][n], drawY[y][x][n] + animOffsetY, 0);
						}
						if ((drawFlags[y][x][n] & 0x4) != 0) {
							layerGraphics[y][x].drawImage(
									digitImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][0]],
									drawX[y][x][n], drawY[y][x][n], 0);
						}
					}
				}
			}
		}
	}
	public static void addDrawCommand(int x, int y, int cx, int cy,
			int nAnimIndex, byte bFlags) {
		// Each cell holds at most 50 commands (see the arrays in setupMapViews); further commands
		// are dropped without notice.
		if (animCounts[y][x] < 50) {
			byte g = animCounts[y][x];
			animCounts[y][x]++;
			drawX[y][x][g] = cx;
			drawY[y][x][g] = cy;
			drawAnimIndex[y][x][g] = nAnimIndex;
			drawFlags[y][x][g] = bFlags;
		}
	}

	public static boolean setupMapViews(int width, int height, int cellsX, int cellsY, int cols,
			int rows, int tileWidth, int tileHeight, boolean isAnimated) {
		mapWidth = mapTiles[0].length;
		mapHeight = mapTiles.length;
		viewWidth = width;
		viewHeight = height;
		// One extra row and column of cells cover the part shown while scrolling between cells.
		cellCountX = cellsX + 1;
		cellCountY = cellsY + 1;
		viewTilesX = cols;
		viewTilesY = rows;
		animated = isAnimated;
		tileSpacingX = tileWidth;
		halfTileWidth = tileWidth >> 1;
		isoTileHeight = tileHeight;
		mapReady = true;
		if (animated) {
			int n = (int) GameScreen.elapsedMs();
			// 初始化动画状态
			animActive = new boolean[animFrames.length];
			animFrame = new byte[animFrames.length];
			for (int n2 = 0; n2 < animActive.length; ++n2) {
				if (animFrames[n2] != null) {
					animActive[n2] = true;
				} else {
					animActive[n2] = false;
				}
				animFrame[n2] = -1;
			}
		}
		// The cell buffers are built only once; a later map with a different view or cell count
		// reuses the old sizes.
		if (layerImages == null) {
			// The view must split evenly into cells; a remainder leaves the buffers unbuilt and
			// returns false.
			if (viewWidth % cellsX != 0 || viewHeight % cellsY != 0) {
				return false;
			}
			tileW = viewWidth / cellsX;
			tileH = viewHeight / cellsY;
			clipLeft = -tileSpacingX;
			clipRight = viewWidth + tileW;
			clipTop = -isoTileHeight;
			clipBottom = viewHeight + tileH;
			layerDirty = new boolean[cellCountY][];
			layerImages = new Image[cellCountY][];
			layerGraphics = new Graphics[cellCountY][];
			if (animated) {
				animCounts = new byte[cellCountY][];
				drawFlags = new byte[cellCountY][][];
				drawX = new int[cellCountY][][];
				drawY = new int[cellCountY][][];
				drawAnimIndex = new int[cellCountY][][];
			}
			for (int y = 0; y < layerImages.length; ++y) {
				layerDirty[y] = new boolean[cellCountX];
				layerImages[y] = new Image[cellCountX];
				layerGraphics[y] = new Graphics[cellCountX];
				if (animated) {
					animCounts[y] = new byte[cellCountX];
					drawFlags[y] = new byte[cellCountX][];
					drawX[y] = new int[cellCountX][];
					drawY[y] = new int[cellCountX][];
					drawAnimIndex[y] = new int[cellCountX][];
				}
				for (int x = 0; x < layerImages[y].length; ++x) {
					layerDirty[y][x] = true;
					layerImages[y][x] = Image.createImage(tileW, tileH);
					layerGraphics[y][x] = layerImages[y][x].getGraphics();
					if (animated) {
						// 每个区块最多记录 50 条动画绘制命令
						drawFlags[y][x] = new byte[50];
						drawX[y][x] = new int[50];
						drawY[y][x] = new int[50];
						drawAnimIndex[y][x] = new int[50];
					}
				}
			}
		}
		return true;
	}

	
	
	
	public static void updateScroll() {
		int colShift = 0;
		int rowShift = 0;
		int scrollX = lastViewX - cameraScreenX + cursorX;
		int scrollY = lastViewY - cameraScreenY + cursorY;
		// The grid is a ring buffer of cellCountX by cellCountY cached images; gridCols/gridRows
		// mark which cell sits at the top-left of the view and cursorX/cursorY the pixel offset
		// inside it. A jump of a full view width or height leaves nothing reusable, so every cell
		// is repainted.
		if (mapReady || (scrollX >= clipRight) || (scrollY >= clipBottom) || (lastViewX - cameraScreenX <= 0 - clipRight) || (lastViewY - cameraScreenY <= 0 - clipBottom)) {
			// moved too far (or a reset was requested): mark the whole tile grid dirty
			needsRedraw = true;
			gridCols = 0;
			gridRows = 0;
			cursorX = 0;
			cursorY = 0;
			lastViewX = cameraScreenX;
			lastViewY = cameraScreenY;
			mapReady = false;
			for (int row = 0; row < cellCountY; row++) {
				for (int col = 0; col < cellCountX; col++) {
					layerDirty[row][col] = true;
				}
			}
			return;
		}
		lastViewX = cameraScreenX;
		lastViewY = cameraScreenY;
		int oldCols = gridCols;
		int oldRows = gridRows;
		// Java division and remainder truncate toward zero, so a negative scroll gives a negative
		// remainder; the block below borrows one tile to keep cursorX in 0..tileW-1. Example:
		// tileW 32, scrollX -5 gives shift 0 and remainder -5, corrected to shift -1, cursorX 27,
		// and gridCols stepped back one. A scroll of whole tiles leaves no remainder to borrow for.
		gridCols = (gridCols + scrollX / tileW + cellCountX) % cellCountX;
		gridRows = (gridRows + scrollY / tileH + cellCountY) % cellCountY;
		colShift = scrollX / tileW;
		rowShift = scrollY / tileH;
		cursorX = scrollX % tileW;
		cursorY = scrollY % tileH;
		if (cursorX < 0) {
			gridCols = (gridCols - 1 + cellCountX) % cellCountX;
			cursorX += tileW;
			colShift--;
		}
		if (cursorY < 0) {
			gridRows = (gridRows - 1 + cellCountY) % cellCountY;
			cursorY += tileH;
			rowShift--;
		}
		int startCol;
		int startRow;
		int row;
		int col;
		// Scrolling left or up exposes cells at the new origin; scrolling right or down exposes
		// the cells that were at the old origin and now wrap around to the far edge.
		if (colShift < 0) {
			startCol = gridCols;
		} else {
			startCol = oldCols;
		}
		if (rowShift < 0) {
			startRow = gridRows;
		} else {
			startRow = oldRows;
		}
		// Row and column indices run past the grid size here, so the modulo wraps them back into
		// the ring.
		for (row = startRow; row < startRow + Math.abs(rowShift); row++) {
			for (col = 0; col < cellCountX; col++) {
				needsRedraw = true;
				layerDirty[row % cellCountY][col % cellCountX] = true;
			}
		}
		for (col = startCol; col < startCol + Math.abs(colShift); col++) {
			for (row = 0; row < cellCountY; row++) {
				needsRedraw = true;
				layerDirty[row % cellCountY][col % cellCountX] = true;
			}
		}
	}
	
	/**
	 * Bits 1, 2 and 4 of flags choose which of the three frame images listed for the tile's
	 * current animation step get drawn, each at its own offset.
	 */
	public static void drawTileLayers(int tile, int col, int row, int x, int y, byte flags) {
		if ((flags & 1) != 0) {
			layerGraphics[row][col].drawImage(digitImages[animFrames[tile][animFrame[tile]][2]], animOffsetX + x, animOffsetY + y, 0);
		}
		if ((flags & 2) != 0) {
			layerGraphics[row][col].drawImage(digitImages[animFrames[tile][animFrame[tile]][1]], x, animOffsetY + y, 0);
		}
		if ((flags & 4) != 0) {
			layerGraphics[row][col].drawImage(digitImages[animFrames[tile][animFrame[tile]][0]], x, y, 0);
		}
	}
	
	/**
	 * A negative flags value means "draw even if the cell is not dirty"; its magnitude is still
	 * passed on as the edge mask. drawSprite uses this to paint one changed tile into
	 * already-cached cells.
	 */
	public static void drawTileAt(int tile, int x, int y, byte flags) {
		boolean forced = false;
		int spare = 0;
		if (flags < 0) {
			flags = (byte) -flags;
			forced = true;
		}
		int px = x + cursorX;
		int py = y + cursorY;
		// Points on the clip edges are rejected too, since the comparisons use <= and >=.
		if ((px <= clipLeft) || (px >= clipRight) || (py <= clipTop) || (py >= clipBottom)) {
			return;
		}
		int col = (px / tileW) + gridCols;
		int row = (py / tileH) + gridRows;
		// px is below clipRight, so col exceeds the ring by at most one wrap and a single
		// subtraction is enough when clipRight is no wider than the grid.
		if (col >= cellCountX) {
			col -= cellCountX;
		}
		if (row >= cellCountY) {
			row -= cellCountY;
		}
		int localX = px % tileW;
		int localY = py % tileH;
		// An image starting near the right or bottom of a cell overlaps the neighbouring cell, and
		// that part must be drawn into the neighbour's image at a negative offset or it would be
		// cut off at the cell boundary.
		int spillRight = localX + tileSpacingX >= tileW ? 1 : 0;
		int spillDown = localY + isoTileHeight >= tileH ? 1 : 0;
		int fitsRight = px + tileSpacingX < clipRight ? 1 : 0;
		int fitsDown = py + isoTileHeight < clipBottom ? 1 : 0;
		Image image = digitImages[animSteps[tile]];
		// the tile may overlap into the neighbouring cells of the grid
		if ((spillRight != 0) || (spillDown != 0)) {
			if ((spillRight != 0) && (fitsRight != 0) && (layerDirty[row][(col + 1) % cellCountX] || forced)) {
				if (animated) {
					int nextCol = (col + 1) % cellCountX;
					int nextRow = row;
					if (animActive[tile]) {
						addDrawCommand(nextCol, nextRow, localX - tileW, localY, tile, flags);
						drawTileLayers(tile, nextCol, nextRow, localX - tileW, localY, flags);
					} else {
						layerGraphics[nextRow][nextCol].drawImage(image, localX - tileW, localY, 0);
					}
				} else {
					layerGraphics[row][(col + 1) % cellCountX].drawImage(image, localX - tileW, localY, 0);
				}
			}
			if ((spillDown != 0) && (fitsDown != 0) && (layerDirty[(row + 1) % cellCountY][col] || forced)) {
				if (animated) {
					int nextCol = col;
					int nextRow = (row + 1) % cellCountY;
					if (animActive[tile]) {
						addDrawCommand(nextCol, nextRow, localX, localY - tileH, tile, flags);
						drawTileLayers(tile, nextCol, nextRow, localX, localY - tileH, flags);
					} else {
						layerGraphics[nextRow][nextCol].drawImage(image, localX, localY - tileH, 0);
					}
				} else {
					layerGraphics[(row + 1) % cellCountY][col].drawImage(image, localX, localY - tileH, 0);
				}
			}
			// The diagonal neighbour only needs drawing when the tile spills both right and down.
			if ((spillRight != 0) && (fitsRight != 0) && (spillDown != 0) && (fitsDown != 0) && (layerDirty[(row + 1) % cellCountY][(col + 1) % cellCountX] || forced)) {
				if (animated) {
					int nextCol = (col + 1) % cellCountX;
					int nextRow = (row + 1) % cellCountY;
					if (animActive[tile]) {
						addDrawCommand(nextCol, nextRow, localX - tileW, localY - tileH, tile, flags);
						drawTileLayers(tile, nextCol, nextRow, localX - tileW, localY - tileH, flags);
					} else {
						layerGraphics[nextRow][nextCol].drawImage(image, localX - tileW, localY - tileH, 0);
					}
				} else {
					layerGraphics[(row + 1) % cellCountY][(col + 1) % cellCountX].drawImage(image, localX - tileW, localY - tileH, 0);
				}
			}
		}
		// Clean cells keep their cached pixels; drawing into them again would stack images on top
		// of themselves.
		if (!forced && !layerDirty[row][col]) {
			return;
		}
		if (animated) {
			if (animActive[tile]) {
				addDrawCommand(col, row, localX, localY, tile, flags);
				drawTileLayers(tile, col, row, localX, localY, flags);
			} else {
				layerGraphics[row][col].drawImage(image, localX, localY, 0);
			}
		} else {
			layerGraphics[row][col].drawImage(image, localX, localY, 0);
		}
	}
	
	public static void clearDirtyTiles() {
		for (int row = 0; row < cellCountY; row++) {
			for (int col = 0; col < cellCountX; col++) {
				if (layerDirty[row][col]) {
					if (animated) {
						animCounts[row][col] = 0;
					}
					Graphics graphics = layerImages[row][col].getGraphics();
					graphics.setColor(fillColor);
					graphics.fillRect(0, 0, layerImages[row][col].getWidth(), layerImages[row][col].getHeight());
				}
			}
		}
	}
	
	public static void redrawMap() {
		// Clip and offsets assume a 128x128 screen.
		setClip(0, 0, 128, 128);
		int screenY = 0 - cursorY;
		for (int row = gridRows; row < gridRows + cellCountY; row++) {
			for (int screenX = 0 - cursorX, col = gridCols; col < gridCols + cellCountX; col++) {
				// Each cell is marked clean once it is copied to the screen, so the next frame
				// redraws only the cells updateScroll or drawSprite mark dirty.
				layerDirty[row % cellCountY][col % cellCountX] = false;
				drawImage(layerImages[row % cellCountY][col % cellCountX], screenX, screenY, 0);
				screenX += tileW;
			}
			screenY += tileH;
		}
		needsRedraw = false;
	}
	
	public static void drawSprite(int tileX, int tileY, int level, byte tile) {
		int offX = 0;
		int offY = 0;
		mapTiles[tileY][tileX][level] = tile;
		// Element 0 of each map cell holds its base height; the levels above it begin at index 1.
		int height = mapTiles[tileY][tileX][0] - (level - 1);
		if (projectionMode == 0) {
			offX = -halfTileWidth - halfTileWidth * tileX + halfTileWidth * tileY;
			offY = -(isoFactorA * tileX) - isoFactorA * tileY + isoDepthY * height;
		}
		if (projectionMode == 1) {
			offX = -(tileSpacingX * tileX);
			offY = -(isoFactorA * tileY) + isoDepthY * height;
		}
		if (projectionMode == 2) {
			offX = -(tileSpacingX * tileX);
			offY = -(isoTileHeight * tileY);
		}
		// This repeats the projection used in renderFrame for a single tile, so the sprite lands
		// on the same pixel the full render would give it.
		int screenX = (-offX) + cameraScreenX;
		int screenY = (-offY) + cameraScreenY;
		if (animated) {
			if (animActive[tile]) {
				drawTileAt(tile, screenX, screenY, (byte) -getEdgeFlags(tileX, tileY, height));
			} else {
				drawTileAt(tile, screenX, screenY, (byte) -8);
			}
		} else {
			drawTileAt(tile, screenX, screenY, (byte) -8);
		}
	}
	
	/**
	 * When nothing is dirty only the cached cells are copied to the screen; a full pass first
	 * clears the dirty cells and then draws every map tile into them.
	 */
	public static void renderFrame() {
		int now = (int) elapsedMs();
		updateScroll();
		if (!needsRedraw) {
			if (animated) {
				updateAnimations(now);
			}
			redrawMap();
			return;
		}
		clearDirtyTiles();
		if (animated) {
			updateAnimations(now);
		}
		int screenX = 0;
		int screenY = 0;
		// camera coordinates are 16.16 fixed point
		int subX = cameraX & 65535;
		int subY = cameraY & 65535;
		int subZ = cameraCurrentZ & 65535;
		int tileX = cameraX >> 16;
		int tileY = cameraY >> 16;
		int tileZ = cameraCurrentZ >> 16;
		if (projectionMode == 0) {
			screenX = -halfTileWidth - halfTileWidth * viewTilesX + halfTileWidth * viewTilesY + (viewWidth >> 1) - ((halfTileWidth * subX - halfTileWidth * subY) >> 16);
			screenY = -(isoFactorA * viewTilesX) - isoFactorA * viewTilesY + isoDepthY * tileZ + (viewHeight >> 1) - ((isoFactorA * subX + isoFactorA * subY - isoDepthY * subZ) >> 16);
		}
		if (projectionMode == 1) {
			screenX = (-(tileSpacingX * viewTilesX)) + (viewWidth >> 1) - ((tileSpacingX * subX) >> 16);
			screenY = ((-isoFactorA * viewTilesY) + (isoDepthY * tileZ)) + (viewHeight >> 1) - (((isoFactorA * subY) - (isoDepthY * subZ)) >> 16);
		}
		if (projectionMode == 2) {
			screenX = (-(tileSpacingX * viewTilesX)) + (viewWidth >> 1) - ((tileSpacingX * subX) >> 16);
			screenY = (-(isoTileHeight * viewTilesY)) + (viewHeight >> 1) - ((isoTileHeight * subY) >> 16);
		}
		// Only the window of tiles within viewTilesX and viewTilesY of the camera tile is visited;
		// rows and columns outside the map are skipped, but the screen position still advances for
		// them.
		int firstRow = tileY - viewTilesY;
		int lastRow = tileY + viewTilesY;
		int firstCol = tileX - viewTilesX;
		int lastCol = tileX + viewTilesX;
		for (int row = firstRow, rowCount = 0; row <= lastRow; row++, rowCount++) {
			if ((row >= 0) && (row < mapHeight)) {
				int rowStartY = screenY;
				int rowStartX = screenX;
				for (int col = firstCol, colCount = 0; col <= lastCol; col++, colCount++) {
					if ((col >= 0) && (col < mapWidth)) {
						int cellY = screenY;
						if (mapTiles[row][col] != null) {
							int length = mapTiles[row][col].length;
							if (projectionMode != 2) {
								// The stack is drawn from its top level down, so the start point
								// is raised by the full stack height and lowered one level per
								// step.
								screenY += isoDepthY * (length - 1);
							}
							for (int level = length - 1; level > 0; level--) {
								int drawY;
								if (projectionMode != 2) {
									screenY -= isoDepthY;
									drawY = screenY - isoDepthY * mapTiles[row][col][0];
								} else {
									drawY = screenY;
								}
								byte tile = mapTiles[row][col][level];
								if (animated) {
									if (animActive[tile]) {
										drawTileAt(tile, screenX, drawY, getEdgeFlags(col, row, level));
									} else {
										drawTileAt(tile, screenX, drawY, (byte) 0);
									}
								} else {
									drawTileAt(tile, screenX, drawY, (byte) 0);
								}
							}
						}
						// Restoring cellY stops the changes made while walking the stack from
						// carrying over to the next column.
						screenY = cellY;
					}
					if (projectionMode == 0) {
						screenX += halfTileWidth;
						screenY += isoFactorA;
					} else {
						screenX += tileSpacingX;
					}
				}
				screenY = rowStartY;
				screenX = rowStartX;
			}
			// In mode 0 (diamond isometric) each new row moves half a tile left and down; modes 1
			// and 2 only move down.
			if (projectionMode == 0) {
				screenX -= halfTileWidth;
				screenY += isoFactorA;
			}
			if (projectionMode == 1) {
				screenY += isoFactorA;
			}
			if (projectionMode == 2) {
				screenY += isoTileHeight;
			}
		}
		redrawMap();
	}
	
	public static void releaseTileBuffers() {
		layerDirty = null;
		layerGraphics = null;
		layerImages = null;
		animActive = null;
		animFrame = null;
		mapTiles = null;
		animSteps = null;
		animFrames = null;
		animPeriods = null;
		digitImages = null;
		animCounts = null;
		drawX = null;
		drawY = null;
		drawAnimIndex = null;
		drawFlags = null;
	}
	
	public static void saveData(byte[] data) {
		saveRecord(data, dataTag);
	}
	
	public static void saveRecord(byte[] data, String storeName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store != null) {
				// The data always lives in record 1. The first save adds it, and later saves
				// overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Debug.log("PMCanvas.PMStorage_save(): WARNING! Save failed.");
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
	
	public static byte[] loadData() {
		return loadRecord(dataTag);
	}
	
	public static byte[] loadRecord(String storeName) {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store != null) {
				// A store that has just been created has no record 1, so getRecord throws, the
				// exception is caught, the store is closed there, and null is returned.
				data = store.getRecord(1);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Debug.log("PMCanvas.PMStorage_load(): WARNING! Load failed.");
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return data;
	}
	
	public static long nowMillis() {
		return System.currentTimeMillis();
	}
	
	public static void resetClock(long startMs) {
		clockOffsetMs = nowMillis() - startMs;
		pausedAtMs = -1L;
		lastClockMs = clockOffsetMs;
	}
	
	/**
	 * pausedAtMs of -1 means the clock is running; any other value is returned as the frozen time.
	 */
	public static long elapsedMs() {
		if (pausedAtMs == -1L) {
			long elapsed = nowMillis() - clockOffsetMs;
			// skip over gaps longer than a second (e.g. while suspended)
			if ((elapsed - 1000L) > lastClockMs) {
				clockOffsetMs += elapsed - lastClockMs;
				elapsed = nowMillis() - clockOffsetMs;
			}
			lastClockMs = elapsed;
			return elapsed;
		}
		return pausedAtMs;
	}
	
	public static void setDisplay(Display newDisplay) {
		display = newDisplay;
	}
	
	public static void startLoading(int size) {
		pageImages = new Image[size];
		imageKeys = new short[size][];
		paletteKeys = new short[size][];
	}
	
	public static Image loadTileImage(String firstName, String secondName) {
		return getCachedImage(crc16(firstName), crc16(secondName));
	}
	
	/**
	 * Every slot keeps the alias lists of both keys, and a hit needs a match in both lists. Slots
	 * fill in order, so the first null slot ends the search and is where the new image is stored.
	 */
	public static Image getCachedImage(short firstKey, short secondKey) {
		int slot;
		for (slot = 0; slot < imageKeys.length && imageKeys[slot] != null; slot++) {
			for (int first = 0; first < imageKeys[slot].length; first++) {
				if (firstKey == imageKeys[slot][first]) {
					for (int second = 0; second < paletteKeys[slot].length; second++) {
						if (secondKey == paletteKeys[slot][second]) {
							return pageImages[slot];
						}
					}
				}
			}
		}
		// cache full: load without storing
		if (slot >= imageKeys.length) {
			return loadImageById(firstKey, secondKey);
		}
		pageImages[slot] = loadImageById(firstKey, secondKey);
		imageKeys[slot] = getKeyAliases(firstKey);
		paletteKeys[slot] = getKeyAliases(secondKey);
		return pageImages[slot];
	}
	
	public static void finishLoading() {
		pageImages = null;
		imageKeys = null;
		paletteKeys = null;
	}
	
	public static void initGame() {
		setColorRgb(255, 255, 255);
		fillRect(0, 0, 128, 128);
		updateFrame();
		loadResources();
		drawImage(loadImageById((short) 5181, (short) -9746), 16, 31, 0);
		updateFrame();
		sleep(2500L);
		Image splash = null;
		playTransition(0);
		needsInit = true;
		initViewport();
		buttonX = new short[] { 78, 78 };
		buttonY = new short[] { 246, 182 };
		levelIndexTable = new short[] { 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1 };
		effectNames = new String[] { "grass", "snow" };
		loadValue();
		loadGroups((short) 4123);
		allocateFonts(2);
		runScreenLoop(0);
		runScreenLoop(1);
		runScreenLoop(2);
		saveValue();
	}
	
	public static void loadResources() {
		setSeed(0);
		resetClock(0L);
		loadCacheHeader();
		initSoftKeys();
		setSoftKey(1, loadImageById((short) -6926, (short) 10529));
		setSoftKey(0, loadImageById((short) 12759, (short) -1020));
		setSoftKey(2, loadImageById((short) -20385, (short) 32140));
		if (itemIds == null) {
			itemIds = readShortsByName("sm_sin.bin");
		}
		if (cosTable == null) {
			cosTable = readShortsByName("sm_cos.bin");
		}
		setStringsId((short) 133);
		loadSounds();
	}
	
	public static void updateIntro() {
		if (!gameWon) {
			drawTransitionEnd();
		}
	}
	
	public static void drawSplash() {
		if (inMenuAction) {
			setColorRgb(44, 76, 112);
			setClip(0, 0, 128, 128);
			fillRect(0, 0, 128, 128);
			return;
		}
		int angle = keyRepeatCount;
		int baseHalfWidth = 14;
		int widthDivisor = 10;
		int baseHalfHeight = 3;
		int heightDivisor = 24;
		setColor(0xFFFFFF);
		setClip(0, 0, 128, 128);
		fillRect(0, 0, 128, 128);
		setColor(0x2B81C1);
		// Eight blobs are placed 45 degrees apart. Advancing keyRepeatCount by 7 each frame makes
		// the ring rotate.
		for (int n = 0; n < 8; n++) {
			if (angle >= 360) {
				angle -= 360;
			}
			// cosTable and itemIds are indexed in whole degrees from 0 to 359 and scaled by 1000,
			// so angle has to be folded back below 360 before each lookup.
			int centerXPos = 25 + ((centerX * cosTable[angle]) / 1000);
			int lift = (100 * itemIds[angle]) / 1000;
			int centerYPos = 96 - (lift / 5);
			int halfWidth = baseHalfWidth - (lift / widthDivisor);
			int halfHeight = baseHalfHeight - (lift / heightDivisor);
			fillArc(centerXPos - halfWidth, centerYPos - halfHeight, halfWidth * 2, halfHeight * 2, 0, 360);
			angle += 45;
		}
		keyRepeatCount += 7;
		if (keyRepeatCount >= 360) {
			keyRepeatCount -= 360;
		}
		flushScreen();
		resetKeys();
	}
	
	public static void markLoadRequested() {
		loadRequested = true;
	}
	
	public static void drawLoadingScreen() {
		if (loadRequested) {
			sleep(2000L);
			resetKeys();
			loadRequested = false;
			setColorRgb(0, 0, 0);
			// checkerboard dimming of the screen
			for (int j = 0; j < 128; j++) {
				// Starting at j & 1 shifts every other row by one pixel, so only half the pixels
				// are blackened.
				for (int i = j & 1; i < 128; i += 2) {
					drawLine(i, j, i, j);
				}
			}
			fillRect(0, 109, 128, 128);
			fillRect(45, 45, 38, 38);
			setColorRgb(255, 255, 255);
			drawRect(45, 45, 38, 38);
			fillArc(49, 49, 30, 30, 0, 360);
			setColorRgb(0, 0, 0);
			fillArc(52, 52, 24, 24, 0, 360);
			setColorRgb(255, 255, 255);
			fillRect(57, 55, 4, 18);
			fillRect(66, 55, 4, 18);
			setColorRgb(0, 0, 0);
			pickPendingKey(1, -1);
		}
	}
	
	public static void runScreenLoop(int screen) {
		if (!dirtyFlag) {
			loadImages();
			loadHudImages();
			dirtyFlag = true;
			menuTextY = 128 - (28 + glyphHeights[0]) / 2;
		}
		if ((screen == 1) && !introSeen) {
			running = false;
			introSeen = true;
		}
		applyEffects(screen, getGroupRangeA(screen));
		// The loop keeps going while screen is 0 or higher. When the screen changes, the old
		// screen's leave effects run before the new screen's enter effects. A result of 255 or -1
		// ends the loop.
		while (screen >= 0) {
			selectGroup(screen);
			lastChoice = screen;
			if ((screen == 2) && pendingRestart) {
				pendingRestart = false;
				screen = 4;
			}
			// While loading is set, the loop only draws the loading screen, and soft key 1 clears
			// the flag.
			while (loading) {
				drawLoadingScreen();
				paintSoftKeys();
				flushScreen();
				advanceKeys();
				if (isKeyJustPressed(1)) {
					loading = false;
				}
			}
			if ((screen == 2) || (screen == 4)) {
				if (!isPlaying(7, -1)) {
					playSound(7, -1);
					updateSounds();
				}
			}
			if (quitRequested) {
				break;
			}
			drawMenuItems(screen);
			// Screen 2 takes key input only after isSettled reports true.
			if ((screen != 2) || isSettled()) {
				int next = applyEffects(screen, getCurrentFrameKeys());
				if (next != screen) {
					pickPendingKey(-1, -1);
					applyEffects(screen, getGroupRangeB(screen));
					screen = next;
					if ((screen == 255) || (screen == -1)) {
						break;
					}
					applyEffects(screen, getGroupRangeA(screen));
				}
			}
		}
	}


    public static void drawMenuItems(int groupIdx) {
        String s;
        if ((groupIdx == 0) || (groupIdx == 1)) {
            drawTitle();
        } else {
            if (!playIntro(true)) {
                updateFrame();
                return;
            }
        }
        int frameNumber = getFrameIndex();
        int frameTotal = getFrameCount();
        int itemsSelected = -1;
        if (frameNumber > 0) {
            // Up and down arrows show only when there are menu frames before or after the current
            // one.
            drawImage(iconImage, 59, menuTextY - 6 + fontBaseline[0] - itemsSelected, 0);
        }
        if (frameNumber < (frameTotal - 1)) {
            drawImage(frameImage, 59, menuTextY + glyphHeights[0] + itemsSelected, 0);
        }
        boolean labelDrawn = false;
        int menuStartYPosition = menuTextY - 1;
        int frameIndex = frameNumber;
        s = getFrameName(frameIndex);
        int[] framesColl = getFrameKeys(frameIndex);
        for (int i = 0; i < framesColl.length; i++) {
            if (getKeySet(framesColl[i]) == 2) {
                switch (getKeyType(framesColl[i])) {
                    case 0:
                        labelDrawn = true;
                        drawLabel(s, menuStartYPosition, 0, 0);
                        if (groupIdx != 1) {
                            pickPendingKey(-1, -1);
                        }
                        break;
                    case 1:
                        labelDrawn = true;
                        drawLabel(s, menuStartYPosition, 0, 1);
                        break;
                    default:
                        break;
                }
            }
        }
        if (!labelDrawn) {
            drawText(-1000, menuStartYPosition, s, 0);
        }
        updateFrame();
    }

    public static String pickLabel(boolean returnLabel) {
        String s;

        if (returnLabel) {
            s = getString(65558);
        } else {
            s = getString(65559);
        }
        return s;
    }

    public static void drawLabel(String label, int labelY, int labelFont, int labelKind) {
        Image leftArrow;
        int textWidth = measureText(label, labelFont);
        // Centres the 9-pixel arrow image vertically in the part of the line below the font
        // baseline.
        int arrowOffsetY = (glyphHeights[labelFont] - fontBaseline[labelFont] - 9) / 2;
        int xl;
        if (labelKind == 0) {
            String valueLabel = pickLabel(running);
            int valueWidth = measureText(valueLabel, labelFont);
            // Centres label, value and arrows on cursorX: 18 leaves room for two 9-pixel arrows
            // and 8 for the gaps.
            xl = centerX - ((textWidth + valueWidth + 18 + 8) / 2);
            drawText(xl, labelY, label, labelFont);
            int baselineY = labelY + fontBaseline[labelFont];
            if (running) {
                int valueX = xl + (textWidth + 4 + 9 + 2);
                drawText(valueX, labelY, valueLabel, labelFont);
                drawImage(arrowRight, valueX + (valueWidth + 2), baselineY + arrowOffsetY, 0);
            } else {
                xl = xl + (textWidth + 4);
                leftArrow = titleImage;
                drawImage(leftArrow, xl, baselineY + arrowOffsetY, 0);
                xl += 11;
                drawText(xl, labelY, valueLabel, labelFont);
            }

        } else if (labelKind == 1) {
            String stageText = "";
            // Stage numbers under 10 get a leading zero, so 7 is shown as "07".
            if (currentStage < 10) {
                stageText = stageText + "0";
            }
            stageText += currentStage;
            int stageWidth = measureText(stageText, labelFont);
            xl = centerX - ((textWidth + stageWidth + 18 + 8) / 2);
            drawText(xl, labelY, label, labelFont);
            int baselineY = labelY + fontBaseline[labelFont];
            xl = xl + (textWidth + 4);
            // The left arrow only shows above stage 1 and the right one only below one past
            // maxStage, matching the limits in applyAction.
            if (currentStage > 1) {
                leftArrow = titleImage;
                drawImage(leftArrow, xl, baselineY + arrowOffsetY, 0);
            }
            xl += 11;
            drawText(xl, labelY, stageText, labelFont);
            if (currentStage < (maxStage + 1)) {
                drawImage(arrowRight, xl + (stageWidth + 2), baselineY + arrowOffsetY, 0);
            }
        }
    }

    public static int applyEffects(int action, int[] row) {
        if (row == null) {
            return action;
        }
        for (int i = 0; i < row.length; i++) {
            action = applyAction(action, getKeySet(row[i]), getKeyType(row[i]), getMirroredIndex(row[i]));
        }
        return action;
    }

    public static int applyAction(int action, int set, int type, int value) {
        if (set == 1) {
            return type;
        }
        if (set == 2) {
            switch (type) {
                case 0:
                    return stopGame(action, set, type, value);
                case 1:
                    currentStage += value;
                    // The stage selected from the menu is kept between 1 and one past the highest
                    // stage cleared.
                    if (currentStage > (maxStage + 1)) {
                        currentStage = (maxStage + 1);
                    } else if (currentStage < 1) {
                        currentStage = 1;
                    }
                    return action;
                default:
                    break;
            }
        }

        if (set == 0) {
            switch (type) {
                case 0:
                    exitApplication();
                    return (action);
                case 1:
                    saveValue();
                    return (action);
                case 2:
                    currentStage = maxStage + 1;
                    return (action);
                case 3:
                    return playLevels(action, set, type, value);
                case 5:
                    exitLevel = true;
                    levelRunning = false;
                    stopLevel = true;
                    pendingRestart = true;
                    levelWon = false;
                    return (action);
                case 6:
                    exitLevel = true;
                    levelRunning = true;
                    stopLevel = false;
                    autoScroll = true;
                    endingRequested = false;
                    fadeStep = 1;
                    levelWon = false;
                    return (action);
                case 0x07:
                    stopAudio();
                    updateSounds();
                    playTransition(0);
                    return (action);
                case 0x08:
                    stopAudio();
                    updateSounds();
                    break;
                case 0x09:
                    // Only for menus 2 and 4 is sound state 7 set, and only if it is not set
                    // already, so it is not started twice.
                    if ((action == 2) || (action == 4)) {
                        if (!isPlaying(7, -1)) {
                            playSound(7, -1);
                            updateSounds();
                        }
                    }
                    break;
                case 0x0A:
                    switch (value) {
                        case 0:
                            setStringsId((short) 133);
                            break;
                        case 1:
                            setStringsId((short) -24943);
                            break;
                        case 2:
                            setStringsId((short) -9097);
                            break;
                        case 3:
                            setStringsId((short) 3400);
                            break;
                        case 4:
                            setStringsId((short) 20266);
                            break;
                    }
                    return (action);
                case 0xB:
                    inMenuAction = true;
                    runMenu();
                    inMenuAction = false;
                    break;
                case 0xC:
                    inMenuAction = true;
                    // The confirmed action runs only when the dialog returns true; inMenuAction
                    // stays set while the dialog is shown.
                    if (showConfirmDialog(196608, 196609, 0, 14)) {
                        resetMaxStage();
                    }
                    inMenuAction = false;
                    break;
                case 0xD:
                    inMenuAction = true;
                    if (showConfirmDialog(65542, 196609, 0, 14)) {
                        gameWon = true;
                        action = -1;
                        exitLevel = true;
                        levelRunning = false;
                        stopLevel = true;
                        quitRequested = true;
                    }
                    inMenuAction = false;
                    break;
            }
        }
        return (action);
    }

    private static int stopGame(int action, int set, int type, int value) {
        if (value == 1) {
            stopAudio();
            updateSounds();
            running = false;
        } else if (value == -1) {
            running = true;

            if ((action == 2) || (action == 1) || (action == 4)) {
                if (!isPlaying(7, -1)) {
                    playSound(7, -1);
                    updateSounds();
                }
            }
        }
        return action;
    }

    // Plays the stages one after another from the current one until the level loop is stopped
    private static int playLevels(int action, int set, int type, int value) {
        applyEffects(action, getGroupRangeB(action));
        stopLevel = false;
        // Stage numbers run from the current stage up to 50, which matches the limit checked
        // against maxStage when a stage is won.
        for (int stage = currentStage; stage <= 50; stage++) {
            playTransition(0);
            loadLevel(stage);
            if (!gameWon) {
                playTransition(0);
            }
            // Per-level data is dropped before freeMemory, so the next stage loads into freed
            // memory.
            cellFlags = null;
            levelBytes = null;
            pathNodes = null;
            enemyFacing = null;
            pathRows = null;
            blockAnimTimes = null;
            decorList = null;
            bagActive = null;
            cellData = null;
            pendingQueue = null;
            exitSlots = null;
            enemyTable = null;
            pathPos = null;
            bridges = null;
            doorPaths = null;
            cooldowns = null;
            releaseTileBuffers();
            collectGarbage();
            saveValue();
            // stopLevel ends the run after the progress of the stage just played has been saved.
            if (stopLevel) {
                break;
            }
        }
        freeLevelImages();
        // Animation frames are kept only after a win, as the ending sequence that follows may use
        // them.
        if (!levelWon) {
            playerFrames = null;
        }
        pathImage = null;
        bubbleFrames = null;
        backgroundImage = null;
        collectGarbage();
        dirtyFlag = false;
        if (levelWon) {
            playTransition(0);
            runTitleScreen();
            playTransition(0);
        }
        dirtyFlag = false;
        // The game always returns to menu 2 after the stages end, running that menu's entry
        // actions.
        int nextMenu = 2;
        selectGroup(nextMenu);
        applyEffects(nextMenu, getGroupRangeA(nextMenu));
        return nextMenu;
    }

    public static void loadLevel(int levelNr) {
        levelBytes = loadLevel("lvl_nr_" + levelNr + ".sld");
        mapColumns = mapWidth;
        exitY = mapHeight;

        pathRows = new short[blockCount];
        loadLevel();
        loadUiImages();

        setupMap(128, 128, mapStartX, mapStartY, mapEndX, mapEndY,
                15, 30, true, 15, tileBase, tileLimit,
                levelBytes, animTable, animFrameIndices, objectTable, effectFrames, 0, null);
        resetKeys();

        // inLevel is set to true just before it is checked, so the fadeStep assignment inside is
        // not reached.
        levelRunning = true;
        inLevel = true;
        if (!inLevel) {
            fadeStep = 1;
        }
        tickTimeRemaining = 0;
        progressValue = 0;
        progressDown = false;
        deadlineMillis = 0;
        int initState = 0;
        // The outer loop repeats the stage on a restart; exitLevel ends one run and levelRunning
        // ends the stage.
        while (levelRunning) {
            loadLevel();
            // Only the first run opens with the walk from the goal; a retry goes on from the checkpoint.
            if (inLevel) {
                beginLevel();
            }
            clockTime = initTime;
            while (!exitLevel) {
                updateFrameTime();
                if (inLevel) {
                    if (initState == 0) {
                        snapCameraToTarget();
                        fadeStep = 2;
                        initState = 1;
                        setColorRgb(255, 255, 255);
                    }
                    updateLevelState();
                } else if (!endingRequested || fadeStep == 5 && (progressValue >> 10) == 100) {
                    handleInput();
                }
                if (fadeStep == 1) {
                    // Carrying or a blocked node with no action in progress ends the run.
                    if (((isCarrying) || (blockedNode > -1)) && (animState == -1)) {
                        exitLevel = true;
                        playTransition(0);
                    }
                    if (!endingRequested && !stopLevel) {
                        updateMovement();
                    }
                    if (!freeLook && (cameraMoving)) {
                        panCamera(followX, followY);
                    }
                } else if (fadeStep == 6) {
                    speed = 0;
                    panCamera(followX, followY);
                } else {
                    if (inLevel) {
                        panCamera(cameraDestinationX, cameraDestinationY);
                    }
                }

                if (hitFlag) {
                    drawSprite(hitCol, hitRow, 1, (byte) hitEvent);
                    redrawMap();
                    hitFlag = false;
                }

                clampTargetCamera();
                setTarget(cameraX, cameraY, 7864320);
                updateCamera();

                if (!hudHidden) {
                    updatePendingInput();
                }

                renderFrame();

                drawObjects();
                drawMarkers();
                if (animState == 9 && attackDirection == 4) {
                    drawMovingSprites();
                } else {
                    drawMovingSprites();

                    drawUnitSprites();
                }
                if (fadeStep != 2 && fadeStep != 3) {
                    if (freeLook && (!(inLevel))) {
                        setColorRgb(0, 0, 0);
                        // Scroll arrows pulse back and forth with time
                        int offset = (int) (clockTime / 170L) % 8;
                        drawImage(iconImage, 59, (2 + offset), 0);
                        drawImage(frameImage, 59, 126 - offset - 6, 0);
                        drawImage(titleImage, 2 + offset, 59, 0);
                        drawImage(arrowRight, 126 - offset - 9, 59, 0);
                    }
                } else {
                    if (pathStep > 0) {
                        // The cell index is split into column and row by mapColumns, then moved
                        // into 16.16 fixed point.
                        drawBadge((pathPos[pathStep]) % mapColumns << 16, (pathPos[pathStep]) / mapColumns << 16);
                        if (!endingRequested || endingRequested && progressValue == 102400 && !cameraMoving) {
                            pickKey(1, -1, true);
                        }
                    }
                    if (tickTimeRemaining != -1) {
                        drawStatusText();
                    }
                }

                if (((endingRequested)) && (deadlineMillis <= clockTime)) {
                    String resState = getString(5) + " 5";
                    boolean displayReady = false;
                    if (animState == 8 || pathStep > 0 && !cameraMoving) {
                        displayReady = true;
                    }
                    drawTimedProgress(!progressDown, resState, displayReady);
                }
                if (((bonusActive)) && (!endingRequested)) {
                    pickKey(2, 0, false);
                }
                // The loading screen blocks the frame loop until key 1 is pressed.
                while (loading) {
                    drawLoadingScreen();
                    paintSoftKeys();
                    flushScreen();
                    advanceKeys();

                    if (isKeyJustPressed(1)) {
                        loading = false;
                    }
                }
                updateFrame();
                if (exitRequested) {
                    resetGameState();
                }
            }
        }
        // A win moves to the next stage, unlocks one more stage when the newest was played, and
        // stops at 50; stage 50 sets levelWon.
        if ((retryRequested) && !(inLevel)) {
            if (currentStage == 50) {
                levelWon = true;
            }
            if (((currentStage - 1 == maxStage)) && (maxStage + 1 < 50)) {
                maxStage++;
            }
            if (currentStage < 50) {
                currentStage++;
            }
        }
        retryRequested = false;
    }

    private static void updateFrameTime() {
        lastTickTime = clockTime;
        clockTime = elapsedMs();
        // In free look the game time does not advance; elapsedB only grows with the capped speed
        // of normal frames.
        if (freeLook) {
            speed = 0;
        } else {
            // Frame time is capped at 50 ms, so a long stall moves the game at most one 50 ms step
            // instead of a large jump.
            speed = (int) (clockTime - lastTickTime);
            speed -= 0;
            if (speed > 50) {
                speed = 50;
            }
            currentTime += speed;

        }
    }

    public static void updatePendingInput() {
        if ((activeCount == 0) && (soundPending)) {
            stopSound(1);

            soundPending = false;
        }
        if (lost) {
            boolean completeSoundTaken = false;
            if (!isPlaying(5, -1)) {
                completeSoundTaken = true;
                lost = false;
            }

            if (completeSoundTaken) {
                if ((soundPending)) {
                    playSound(1, 1);
                }
            }
        }
    }

    private static void handleInput() {
        int timeLimit = 0;
        if ((fadeStep == 1) || (fadeStep == 6)) {
            int ev = pickKey(1, 0, true);
            checkMenuKeys();

            if (ev == 0) {
                if (!freeLook) {
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                }
                exitRequested = true;
            }
            // Bit 1 toggles free look only on the frame it is pressed and not yet released, so
            // holding the key toggles once.
            if ((keyPressed & 1) > 0 && (keysPrev & 1) == 0) {
                // Leaving free look restores the saved camera position; entering it saves the
                // current one and sets fadeStep 6, which pans toward the follow point.
                if (freeLook) {
                    bonusActive = true;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    fadeStep = 1;
                } else {
                    bonusActive = false;
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                    cameraMoving = true;
                    fadeStep = 6;
                }
                freeLook = !freeLook;
            }
            if (!freeLook) {
                // A new move is only taken when no action is in progress, marked by actionCode -1.
                if (animState == -1) {
                    if ((keyPressed & 0x20) > 0 && (keysPrev & 0x20) == 0) {
                        animState = 3;
                    } else if ((keyPressed & 0x40) > 0 && (keysPrev & 0x40) == 0) {
                        animState = 4;
                    } else if ((keyPressed & 8) > 0 && (keysPrev & 8) == 0) {
                        animState = 1;
                    } else if ((keyPressed & 0x10) > 0 && (keysPrev & 0x10) == 0) {
                        animState = 2;
                    }
                }
                // This condition can never be true, as actionCode cannot be both at least 3 and at
                // most 2, so badgeStartTime is never set here.
                if (((animState >= 3) && (animState <= 2)) && (elapsedB == 0)) {
                    elapsedB = currentTime;
                }
            } else {
                int newX = 0;    // Set when the camera is not moved in the x direction.
                int newY = 0;    // In the y direction.
                // Milliseconds since the previous frame, as set by updateFrameTime from
                // currentTime and lastTickTime.
                int dt = (int) (clockTime - lastTickTime);    // Used so that the movement of the camera is not frame rate dependent.
                if (allowHorizontal) {
                    if (((keyPressed & 8) > 0) && (cameraX > boardNodeX)) {
                        // Pan speed is ten units per second: 655360 is 10.0 in 16.16, times dt in
                        // 16.16, divided by 1000 ms; with dt = 20 the follow point moves 0.2 units
                        // (13107).
                        followX -= fixedMul(655360, dt << 16) / 1000;    // Move left.
                    } else if (((keyPressed & 0x10) > 0) && (cameraX < boardLeft)) {
                        followX += fixedMul(655360, dt << 16) / 1000;    // Move right.
                    } else {
                        newX = 1;
                    }
                }
                if (allowVertical) {
                    if (((keyPressed & 0x20) > 0) && (cameraY > maxUpLimit)) {
                        followY -= fixedMul(655360, dt << 16) / 1000;
                    } else if (((keyPressed & 0x40) > 0) && (cameraY < boardTop)) {
                        followY += fixedMul(655360, dt << 16) / 1000;
                    } else {
                        newY = 1;
                    }
                }
                clampCamera();    // This method assures us that the camera does not go out of the allowed bounds.
                // Without key movement the follow point stays within one unit of the camera
                if (newX != 0) {
                    // Without key input the follow point is pulled back to within one unit of the
                    // camera, so it cannot keep drifting away and take the camera with it once the
                    // keys are released.
                    int changeRate = followX - cameraX;
                    if (changeRate > CAMERA_MOVING_TOLERANCE) {
                        followX = cameraX + CAMERA_MOVING_TOLERANCE;
                    } else if (changeRate < -CAMERA_MOVING_TOLERANCE) {
                        followX = cameraX + -CAMERA_MOVING_TOLERANCE;
                    }
                }

                if (newY != 0) {
                    int changeRate = followY - cameraY;
                    if (changeRate > CAMERA_MOVING_TOLERANCE) {
                        followY = cameraY + CAMERA_MOVING_TOLERANCE;
                    } else if (changeRate < -CAMERA_MOVING_TOLERANCE) {
                        followY = cameraY + -CAMERA_MOVING_TOLERANCE;
                    }
                }
                // Clamped again after the follow point is pulled back, so the target stays inside
                // the allowed bounds.
                clampTargetCamera();
            }
        } else if (fadeStep == 5) {
            int e = pickKey(1, 0, true);

            if (e == 1) {
                stopAudio();

                exitLevel = true;
                levelRunning = false;
                retryRequested = true;

            } else if (e == 0) {
                stopAudio();
                resetGameState();
            }
        }
    }

    public static void checkMenuKeys() {
        if (freeLook) {
            return;
        }

        if ((pendingState != animState)) {
            if (((keyPressed & 0x20) != 0) && ((keysPrev & 0x20) == 0))
                pendingState = 3;
            else if (((keyPressed & 0x40) != 0) && ((keysPrev & 0x40) == 0)) {
                pendingState = 4;
            } else if (((keyPressed & 0x08) != 0) && ((keysPrev & 0x08) == 0)) {
                pendingState = 1;
            } else if (((keyPressed & 0x10) != 0) && ((keysPrev & 0x10) == 0)) {
                pendingState = 2;
            }
        }
    }

    public static void drawTimedProgress(boolean increase, String message, boolean showText) {
        // Elapsed time is capped at ten seconds so the shift by 10 and the multiply by 100 stay
        // far inside long range and the later int cast.
        long elapsed = clockTime - deadlineMillis;
        if (elapsed > 10000) {
            elapsed = 10000;
        }
        if (increase) {
            // Progress is kept as percent shifted left by 10, so 100% is 102400; one second of
            // elapsed time gives (1000 << 10) * 100 / 1000 = 102400, i.e. the bar fills in one
            // second.
            progressValue = (int) ((elapsed << 10) * 100L / 1000);
            if (progressValue > 102400) {
                progressValue = 102400;
            }
        } else {
            // When counting down, at least one millisecond is treated as elapsed, so the first
            // frame already drops below full.
            if (elapsed <= 0) {
                elapsed = 1;
            }
            progressValue = 102400 - (int) ((elapsed << 10) * 100L / 1000);
            // Reaching zero ends the closing animation and clears the flags, so the bars are drawn
            // no more on later frames.
            if (progressValue <= 0) {
                progressValue = 0;
                endingRequested = false;
                progressDown = false;
            }
        }
        int mFont = 0;
        int frame = 19;
        // Bar height scales progress to at most 19 pixels: at 102400, 19 * 102400 / 100 >> 10 =
        // 19; at half (51200) it is 9.
        int progressWidth = frame * progressValue / 100 >> 10;
        setColorRgb(0, 0, 0);
        // Bars close in from the top and bottom of the screen
        fillRect(0, 0, 128, progressWidth);
        fillRect(0, 128 - progressWidth, 128, progressWidth);

        if ((progressValue >> 10) == 100 && showText) {
            int xPos = centerX - (measureText(message, mFont) / 2);
            int yPos = 128 - (frame + 13) / 2;
            measureText(message, mFont);
            int lineHeight = glyphHeights[mFont];
            drawText(xPos, yPos, message, mFont);
        }
    }



    /**
     * Picks the player's animation frame for the current state and draws it
     * centred on the player's tile.
     */
    private static void drawUnitSprites() {
        int offsetX = cursorPosX - cameraX;
        int offsetY = cursorPosY - cameraY;
        // Positions are 16.16 fixed point with one map cell per 1.0, and a cell is 15 pixels wide,
        // so "* 15 >> 16" turns a distance into pixels. Two cells (131072) ahead of the camera
        // gives 30 pixels right of the screen centre.
        int x = centerX + (offsetX * 15 >> 16);
        int y = cameraScreenCenterY + (offsetY * 15 >> 16);
        int walkFrame = 0;
        int triggerFrame = 0;
        int sequence = 0;
        int frame = 0;
        int state = animState;
        boolean finished = false;
        boolean playOnce = false;
        Image sprite = null;
        // Shortly after a state change with a grabbed block, show the attack direction
        if (currentTime - playerStateStartTime < 200L && currentTime > 200L && blockedNode > -1) {
            state = attackDirection;
        }
        if (!freeLook && (state == 1 || state == 2 || state == 3 || state == 4)) {
            walkFrame = getFrameIndex(elapsedB, 500, playerFrames[state].length, true);
        }
        switch (state) {
            case -1:
                sprite = playerFrames[playerFacing][0];
                break;
            case 1:
                sprite = playerFrames[1][walkFrame];
                playerFacing = 1;
                break;
            case 2:
                sprite = playerFrames[2][walkFrame];
                playerFacing = 2;
                break;
            case 3:
                sprite = playerFrames[3][walkFrame];
                playerFacing = 3;
                break;
            case 4:
                sprite = playerFrames[4][walkFrame];
                playerFacing = 4;
                break;
            case 5:
                {
                    int actionFrame = (int) ((currentTime - animStartTime) / 250L);
                    if (actionFrame < playerFrames[5].length) {
                        sprite = playerFrames[5][actionFrame];
                    }
                    playerFacing = 2;
                    break;
                }
            case 7:
                {
                    // Jump: lift the sprite along the offset table
                    sprite = playerFrames[playerFacing][0];
                    // The cast covers only the elapsed time. The step runs 0..14 over 800 ms (400
                    // ms gives 7), and anything past the table is clamped to the last entry.
                    int jumpStep = (int) (currentTime - animStartTime) * jumpHeights.length / 800;
                    if (jumpStep >= jumpHeights.length) {
                        jumpStep = jumpHeights.length - 1;
                    }
                    y -= jumpHeights[jumpStep];
                    // The last table entry is 0, so the sprite is back on the ground when the jump
                    // is flagged as finished.
                    if (jumpStep == jumpHeights.length - 1) {
                        canMove = true;
                    }
                    break;
                }
            case 8:
                {
                    // The target cell is the path entry after lastPathIndex, stored as a flat
                    // index: column = index % mapWidth, row = index / mapWidth.
                    int targetCellX = pathPos[lastPathIndex + 1] % mapColumns;
                    int targetX = centerX + (((targetCellX << 16) - cameraX) * 15 >> 16);
                    int targetCellY = pathPos[lastPathIndex + 1] / mapColumns;
                    int targetY = cameraScreenCenterY + (((targetCellY << 16) - cameraY) * 15 >> 16);
                    drawImage(effectFrames[0], targetX, targetY + 1, 0);
                    if (teleportElapsed < 250) {
                        sprite = backgroundImage;
                        teleportElapsed += speed;
                        break;
                    }
                    // Adding 750 ms starts the loop three frames in once the 250 ms in-air phase
                    // is over. At exactly 250 ms past teleportStartTime this gives (0 + 750) / 250
                    // = frame 3, taken modulo the sequence length.
                    frame = (int) ((clockTime - (animTimeB + 250L) + 750L) / 250L) % playerFrames[7].length;
                    sprite = playerFrames[7][frame];
                    break;
                }
            case 9:
                frame = getFrameIndex(playerStateStartTime, 350, 2, true);
                sprite = playerFrames[8][frame];
                if (currentTime - playerStateStartTime >= 1400L) {
                    finished = true;
                }
                break;
            case 10:
                triggerFrame = 4;
                sequence = 9;
                playOnce = true;
                break;
            case 11:
                triggerFrame = 4;
                sequence = 10;
                playOnce = true;
                break;
            case 12:
                triggerFrame = 1;
                sequence = 11;
                playOnce = true;
                break;
            case 13:
                triggerFrame = 4;
                sequence = 12;
                playOnce = true;
                break;
            default:
                break;
        }
        if (playOnce) {
            int duration = 600;
            int length = playerFrames[sequence].length;
            if (length > 0) {
                frame = getFrameIndex(playerStateStartTime, duration, length, false);
                sprite = playerFrames[sequence][frame];
            }
            // actionFrameReached is only ever set here, never cleared, so whoever consumes it must
            // reset it.
            if (frame == triggerFrame) {
                animDone = true;
            }
            // Play-once states last a fixed 600 ms. After that playerState returns to -1 (idle,
            // facing the last walk direction).
            if (currentTime - playerStateStartTime >= 600L) {
                finished = true;
            }
        }
        if (sprite != null) {
            int width = sprite.getWidth();
            int height = sprite.getHeight();
            int drawX = x + (15 - width) / 2;
            int drawY;
            // In state 8 the sprite sits on the bottom of the cell instead of being centred
            // vertically.
            if (animState == 8) {
                drawY = y + (15 - height);
            } else {
                drawY = y + (15 - height) / 2;
            }
            if (facingLeft) {
                drawY -= 3;
            }
            drawImage(sprite, drawX, drawY, 0);
            if (animState == 9) {
                int effectDuration = 175;
                // The effect overlays only the first 175 ms of state 9, stepping through 3 frames
                // without looping.
                if (currentTime < playerStateStartTime + effectDuration) {
                    int effectFrame = getFrameIndex(playerStateStartTime, effectDuration, 3, false);
                    Image effect = bubbleFrames[effectFrame];
                    int effectWidth = effect.getWidth();
                    int effectHeight = effect.getHeight();
                    int effectX = centerX + (offsetX * 15 >> 16);
                    int effectY = cameraScreenCenterY + (offsetY * 15 >> 16);
                    if (attackDirection == 1) {
                        effectX -= 7;
                    } else if (attackDirection == 2) {
                        effectX += 7;
                    } else if (attackDirection == 3) {
                        effectY -= 7;
                    } else {
                        effectY += 7;
                    }
                    drawImage(effect, effectX + (15 - effectWidth) / 2, effectY + (15 - effectHeight) / 2, 0);
                }
            }
        }
        if (finished) {
            // This resets playerState, not the local state. So a state swapped for attackDirection
            // at the top still ends the real state.
            animState = -1;
        }
    }

    /**
     * Draws the doors of the level, running their open or close animation
     * while it is active.
     */
    private static void drawMarkers() {
        for (int d = 0; d < decorCount; d++) {
            int spriteIndex = -1;
            if (decorList[d] <= 0) {
                // A zero or negative entry ends the list, even if objectsLen is larger.
                break;
            }
            // Each entry packs the column in bits 0-9 and the row in bits 10-19. For example 5125
            // (5 + 5 << 10) is column 5, row 5.
            int x = decorList[d] & 0x3ff;
            int y = (decorList[d] & 0xffc00) >> 10;
            // cell index within the map
            int cell = y * mapColumns + x;
            // The low 6 bits of the map cell pick the door kind. 8/9 use doorImages[1] and 10/11
            // use doorImages[0]. 9 and 11 run frames 0 to 3; 8 and 10 run them in reverse, 3 to 0.
            int animObject = cellFlags[cell] & 0x3f;
            if (animObject != 10 && animObject != 11) {
                if (bagActive[d]) {
                    spriteIndex = getFrameIndex(doorAnimStartTime, 500, 4, false);
                    if (animObject == 9) {
                        if (spriteIndex == 3) {
                            bagActive[d] = false;
                            // All doors share one animation clock. The clock is reset to -1 only
                            // when the last counted door finishes, so doorAnimCount is expected to
                            // hold the number of doors still animating.
                            if (doorAnimCount == 1) {
                                doorAnimStartTime = -1L;
                                doorAnimCount = 0;
                            }
                        }
                    } else {
                        spriteIndex = 3 - spriteIndex;
                        if (spriteIndex == 0) {
                            bagActive[d] = false;
                            if (doorAnimCount == 1) {
                                doorAnimStartTime = -1L;
                                doorAnimCount = 0;
                            }
                        }
                    }
                }
            } else if (bagActive[d]) {
                spriteIndex = getFrameIndex(doorAnimStartTime, 500, 4, false);
                if (animObject == 11) {
                    if (spriteIndex == 3) {
                        bagActive[d] = false;
                        if (doorAnimCount == 1) {
                            doorAnimStartTime = -1L;
                            doorAnimCount = 0;
                        }
                    }
                } else {
                    spriteIndex = 3 - spriteIndex;
                    if (spriteIndex == 0) {
                        bagActive[d] = false;
                        if (doorAnimCount == 1) {
                            doorAnimStartTime = -1L;
                            doorAnimCount = 0;
                        }
                    }
                }
            }
            int screenX = centerX + (((x << 16) - cameraX) * 15 >> 16);
            int screenY = cameraScreenCenterY + (((y << 16) - cameraY) * 15 >> 16);
            if (animObject == 10) {
                // When not animating, the resting frame is the one the animation would end on for
                // that kind.
                if (spriteIndex == -1) {
                    spriteIndex = 0;
                }
                // Doors of kinds 10/11 are drawn one cell above their anchor, and kinds 8/9 one
                // cell to the left.
                drawImage(doorFrames[0][spriteIndex], screenX, screenY - 15, 0);
            } else if (animObject == 11) {
                if (spriteIndex == -1) {
                    spriteIndex = 3;
                }
                drawImage(doorFrames[0][spriteIndex], screenX, screenY - 15, 0);
            } else if (animObject == 8) {
                if (spriteIndex == -1) {
                    spriteIndex = 0;
                }
                drawImage(doorFrames[1][spriteIndex], screenX - 15, screenY, 0);
            } else if (animObject == 9) {
                if (spriteIndex == -1) {
                    spriteIndex = 3;
                }
                drawImage(doorFrames[1][spriteIndex], screenX - 15, screenY, 0);
            }
        }
    }

    /**
     * Draws the visible moving blocks, picking each frame from the block's
     * wait and move timing.
     */
    private static void drawMovingSprites() {
        for (int d = 0; d < blockCount; d++) {
            // The low 16 bits of node word 0 are the flat cell index, and bits 28 and up
            // (arithmetic shift) are a mode: 1 moves, 3 waits for the next pause.
            int cellX = (pathNodes[d][0] & 0xffff) % mapColumns;
            int x = centerX + (((cellX << 16) - cameraX) * 15 >> 16);
            int cellY = (pathNodes[d][0] & 0xffff) / mapColumns;
            int y = cameraScreenCenterY + (((cellY << 16) - cameraY) * 15 >> 16);
            // The screen is 128 pixels. A 15-pixel tile is drawn while any part of it may be
            // visible.
            if (x >= -15 && x <= 128 && y >= -15 && y <= 128) {
                // Total movement time
                int movetime = (pathNodes[d][1] >> 20 & 0x3ff) * 100;
                // Time paused
                int walktime = (pathNodes[d][1] >> 10 & 0x3ff) * 100;
                // Start offset
                int startOffset = (pathNodes[d][1] & 0x3ff) * 100;
                // The three 10-bit fields are in units of 100 ms. Move 30, wait 20, offset 5 gives
                // a 5000 ms cycle shifted by 500 ms: the first 2000 ms wait, the rest move.
                int cycleTime = (int) (currentTime + startOffset) % (walktime + movetime);
                int spriteIndex;
                // The move phase has a 300 ms start-up (frames 2-3), a looping middle (frames 4-5)
                // and a 300 ms wind-down (frames 3 then 2).
                if (cycleTime > walktime && pathNodes[d][0] >> 28 == 1) {
                    if (cycleTime <= walktime + 300) {
                        // Slot 1 holds the start-up or wind-down start time; zero means not
                        // started yet. The start time is back-dated so a block first seen
                        // mid-phase shows the right frame.
                        if (blockAnimTimes[d][1] == 0L) {
                            blockAnimTimes[d][0] = 0L;
                            blockAnimTimes[d][1] = currentTime - (cycleTime - walktime);
                        }
                        timePlayerFacedLeft = blockAnimTimes[d][1];
                        spriteIndex = getFrameIndex(timePlayerFacedLeft, 300, 2, false);
                        spriteIndex += 2;
                    } else if (cycleTime > walktime + movetime - 300) {
                        if (blockAnimTimes[d][1] == 0L) {
                            blockAnimTimes[d][2] = 0L;
                            blockAnimTimes[d][1] = currentTime - (cycleTime - (walktime + movetime - 300));
                        }
                        timePlayerFacedLeft = blockAnimTimes[d][1];
                        spriteIndex = 4 - (getFrameIndex(timePlayerFacedLeft, 300, 2, false) + 1);
                    } else {
                        // Leaving start-up resets slot 1, so the wind-down later finds it zero and
                        // can start its own timing.
                        if (blockAnimTimes[d][1] > 0L) {
                            int restarted = 0;
                            blockAnimTimes[d][1] = 0L;
                            timePlayerFacedLeft = 0L;
                            blockAnimTimes[d][2] = currentTime - (cycleTime - (walktime + 300));
                        }
                        timePlayerFacedRight = blockAnimTimes[d][2];
                        spriteIndex = getFrameIndex(timePlayerFacedRight, 400, 2, true);
                        spriteIndex += 4;
                    }
                    enemyFacing[d] = true;
                } else {
                    if (blockAnimTimes[d][1] > 0L) {
                        blockAnimTimes[d][1] = 0L;
                        timePlayerFacedLeft = 0L;
                        blockAnimTimes[d][0] = currentTime - cycleTime;
                    }
                    timePlayerFacedRight = blockAnimTimes[d][0];
                    if (pathNodes[d][0] >> 28 == 3 && cycleTime < walktime) {
                        // A mode-3 block becomes mode 1 only while it is in the wait part of its
                        // cycle, so it starts moving on a cycle boundary. The cell bits are kept.
                        pathNodes[d][0] = pathNodes[d][0] & 0xffff | 0x10000000;
                    }
                    spriteIndex = getFrameIndex(timePlayerFacedRight, 500, 2, true);
                    enemyFacing[d] = false;
                }
                // The grabbed block keeps the frame it had when grabbed
                if (d == blockedNode) {
                    // heldEnemyFrame must be -1 before a block is grabbed, or the stale frame is
                    // reused.
                    if (heldEnemyFrame == -1) {
                        heldEnemyFrame = spriteIndex;
                    }
                    spriteIndex = heldEnemyFrame;
                }
                // This is a reference comparison, so it matches only when the theme entry is the
                // same String instance as the literal.
                if (effectNames[currentLevel] == "snow") {
                    drawImage(snowImage, x, y, 0);
                }
                // A downward attack draws the player here, between the block's snow layer and the
                // block itself.
                if (animState == 9 && attackDirection == 4) {
                    drawUnitSprites();
                }
                drawImage(enemyFrames[spriteIndex], x, y, 0);
            }
        }
    }

    /**
     * Draws the bags lying on the map and the ones being carried,
     * using the frozen images for frozen bags.
     */
    private static void drawObjects() {
        for (int d = 0; d < bridgeCount; d++) {
            int cell = bridges[d][2] & 0xffff;
            // Bit 30 of the map cell hides the bag lying there.
            if ((cellFlags[cell] & 0x40000000) == 0) {
                int cellX = cell % mapColumns;
                int cellY = cell / mapColumns;
                int x = centerX + (((cellX << 16) - cameraX) * 15 >> 16);
                int y = cameraScreenCenterY + (((cellY << 16) - cameraY) * 15 >> 16);
                if (x >= -15 && x <= 128 && y >= -15 && y <= 128) {
                    // Bit 28 of the bag word marks it frozen.
                    if ((bridges[d][2] & 0x10000000) > 0) {
                        drawImage(flashFrames[0], x, y, 0);
                    } else {
                        drawImage(pathImage, x, y, 0);
                    }
                }
            }
        }
        if (activeCount > 0) {
            for (int d = 0; d < doorSlotCount; d++) {
                int posX = doorPaths[d][pathYSlot];
                int posY = doorPaths[d][pathYSlot + 1];
                // A zero coordinate or a zero active field marks an empty carry slot. A carried
                // bag sitting on row or column 0 exactly would also be skipped.
                if (posX != 0 && posY != 0 && doorPaths[d][activeSlot] != 0) {
                    // Carried bags store raw 16.16 positions, not cell indexes, so no cell shift
                    // is needed here.
                    int x = centerX + ((posX - cameraX) * 15 >> 16);
                    int y = cameraScreenCenterY + ((posY - cameraY) * 15 >> 16);
                    if (x >= -15 && x <= 128 && y >= -15 && y <= 128) {
                        int bagId = cooldowns[d];
                        if ((bridges[bagId][0] & 0x10000000) > 0) {
                            // (t + 64) % 256 / 128 alternates between 0 and 1 every 128 ms, offset
                            // by 64 ms. The frame falls back to 0 when there is only one frozen
                            // image.
                            int frame = (int) (currentTime - elapsedA + 64L) % 256 / 128;
                            if (frame > flashFrames.length - 1) {
                                frame = 0;
                            }
                            drawImage(flashFrames[frame], x, y, 0);
                        } else {
                            drawImage(pathImage, x, y, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the blinking backdrop below the given position and, under it,
     * a label for the current screen state on a black rounded box.
     */
    private static void drawBadge(int x, int y) {
        int w = backdrop.getWidth();
        int h = backdrop.getHeight();
        // Get the image coordinates to align to center
        int imageX = (15 - w) / 2 + 2;
        int imageY = (15 - h) / 2;
        // Align to block's center
        int imgX = centerX + ((x - cameraX) * 15 >> 16) + imageX;
        int imgY = cameraScreenCenterY + ((y - cameraY) * 15 >> 16) + imageY;
        imgY += 15;
        // Draw flashing image
        if ((clockTime - badgeStartTime & 0x200L) > 0L) {
            drawImage(backdrop, imgX, imgY, 0);
        }
        // Any other screen state draws an empty label on a 6-pixel-wide box.
        String textLabel = "";
        if (fadeStep == 2) {
            textLabel = getString(2);
        } else if (fadeStep == 3) {
            textLabel = getString(4);
        }
        int tx = imgX + (w / 2 - measureText(textLabel, 0) / 2);
        int ty = imgY + (h + 2);
        int labelWidth = measureText(textLabel, 0);
        int labelHeight = glyphHeights[0];

        // Draw text
        setColorRgb(0, 0, 0);
        fillRoundRect(tx - 3, ty, labelWidth + 6, labelHeight + 1, 6, 6);
        drawText(tx, ty, textLabel, 0);
    }

    /**
     * Returns the animation frame for the time elapsed since startTime:
     * looping over frameCount frames, or stopping on the last one.
     */
    public static int getFrameIndex(long startTime, int frameInterval, int frameCount, boolean countDown) {
        int firstFrame = 0;
        long animationTime = 0L;
        int frameIndex;
        if (countDown) {
            // In looping mode frameInterval is the full cycle. With 2 frames, 500 ms and 600 ms
            // elapsed: 2 * 600 / 501 = 2, and 2 % 2 = frame 0, so each frame lasts about 250 ms.
            frameIndex = (int) ((frameCount * (currentTime - startTime) << 16) / (frameInterval + 1) >> 16) % frameCount;
        } else {
            // In play-once mode the index stops on the last frame once frameInterval has passed.
            // With 600 ms and 5 frames, each frame lasts 120 ms.
            long elapsed = currentTime - startTime;
            if (elapsed >= frameInterval) {
                frameIndex = frameCount - 1;
            } else {
                frameIndex = (int) (elapsed / (frameInterval / frameCount));
                if (frameIndex >= frameCount) {
                    frameIndex = frameCount - 1;
                }
            }
        }
        return frameIndex;
    }

    // Keeps the camera inside the level bounds and stops it once it has arrived
    private static void clampCamera() {
        if (allowHorizontal) {
            if (cameraX < boardNodeX) {
                cameraX = followX = boardNodeX;
            } else if (cameraX > boardLeft) {
                cameraX = followX = boardLeft;
            }
        }
        if (allowVertical) {
            if (cameraY < maxUpLimit) {
                cameraY = followY = maxUpLimit;
            } else if (cameraY > boardTop) {
                cameraY = followY = boardTop;
            }
        }

        // If camera reached destination, then stop moving
        snapCameraToTarget();
        // In screen state 6 the camera keeps its moving flag even after arriving.
        if (cameraX == cameraDestinationX && cameraY == cameraDestinationY && fadeStep != 6) {
            cameraMoving = false;
        }
    }

    /**
     * Clamps the camera's actual position to the level bounds.
     */
    private static void clampTargetCamera() {
        if (followX < boardNodeX) {
            followX = boardNodeX;
        } else if (followX > boardLeft) {
            followX = boardLeft;
        }
        if (followY < maxUpLimit) {
            followY = maxUpLimit;
        } else if (followY > boardTop) {
            followY = boardTop;
        }
    }

    // Snaps the camera onto its destination once it is close enough, and stops it when both axes are done
    public static void snapCameraToTarget() {
        boolean blnX = false, blnY = false;
        if (allowHorizontal) {
            // Masking with 0xFFFFFC00 tests whether the gap is below 1024, which is 1/64 of a
            // cell.
            if ((absDifference(cameraX, cameraDestinationX) & 0xFFFFFC00) == 0 && cameraX != cameraDestinationX) {
                cameraX = followX = cameraDestinationX;
                blnX = true;
            }
        } else {
            blnX = true;
        }
        if (allowVertical) {
            if ((absDifference(cameraY, cameraDestinationY) & 0xFFFFFC00) == 0 && cameraY != cameraDestinationY) {
                cameraY = followY = cameraDestinationY;
                blnY = true;
            }
        } else {
            blnY = true;
        }
        // An axis counts as done only if it is disabled or was snapped in this call. An axis
        // already sitting on its target does not count.
        if (blnX && blnY) {
            cameraMoving = false;
        }
    }

    /**
     * Clamps the current position to within the level bounds.
     */
    public static void clampCurrentPosition() {
        if (allowHorizontal) {
            if (currentPositionX < boardNodeX) {
                currentPositionX = boardNodeX;
            } else if (currentPositionX > boardLeft) {
                currentPositionX = boardLeft;
            }
        }

        if (allowVertical) {
            if (currentPositionY < maxUpLimit) {
                currentPositionY = maxUpLimit;
            } else if (currentPositionY > boardTop) {
                currentPositionY = boardTop;
            }
        }
    }

    /**
     * Clamps the camera destination to within the level bounds.
     */
    public static void clampTargetPosition() {
        if (allowHorizontal) {
            if (cameraDestinationX < boardNodeX) {
                cameraDestinationX = boardNodeX;
            } else if (cameraDestinationX > boardLeft) {
                cameraDestinationX = boardLeft;
            }
        }

        if (allowVertical) {
            if (cameraDestinationY < maxUpLimit) {
                cameraDestinationY = maxUpLimit;
            } else if (cameraDestinationY > boardTop) {
                cameraDestinationY = boardTop;
            }
        }
    }

    /**
     * Clears the keys, runs screen 3 and clears the transition flags.
     */
    private static void resetGameState() {
        // The keys are cleared both before and after screen 3 runs, so presses from neither side
        // leak across.
        resetKeys();
        gameWon = false;
        runScreenLoop(3);
        resetKeys();
        exitRequested = false;
    }

    /**
     * Moves the camera a step towards the given point, with a capped speed.
     */
    public static void panCamera(int x, int y) {
        // Panning does nothing until cameraIsMoving is set; a snap onto the target clears it
        // again.
        if (!cameraMoving) {
            return;
        }
        // 8192 is 0.125 in 16.16, so each step covers an eighth of the remaining gap.
        int dirX = fixedMul(x - cameraX, CAMERA_ACCEL_ONE);
        int dirY = fixedMul(y - cameraY, CAMERA_ACCEL_ONE);
        // Cap the movement distance
        int distance = fixedHypot(dirX, dirY);
        // A step is capped at 20000, about 0.3 of a cell. With a 4-cell gap, the eighth (32768) is
        // scaled down to 20000 in the same direction.
        if (distance > maxCameraVelocity) {
            dirX = fixedDiv(fixedMul(dirX, maxCameraVelocity), distance);
            dirY = fixedDiv(fixedMul(dirY, maxCameraVelocity), distance);
        }
        if (allowHorizontal) {
            cameraX += dirX;
        }
        if (allowVertical) {
            cameraY += dirY;
        }
        snapCameraToTarget();
    }

    /**
     * Starts a level: puts the camera on the end of the path and sets the
     * timers and flags for the opening sequence.
     */
    public static void beginLevel() {
        endingRequested = true;
        // The opening popup is held for popupDelay plus 100 ms before levelFinishTime is reached.
        deadlineMillis = clockTime + popupDelay + 100L;
        bonusActive = false;
        freeLook = true;
        // The walk-back counter starts one past the last pressed node, at the path's final entry.
        pathStep = lastPathIndex + 1;

        int cursorX = pathPos[lastPathIndex + 1] % mapColumns;
        int cursorY = pathPos[lastPathIndex + 1] / mapColumns;

        if (allowHorizontal) {
            // Adding 32768 (0.5 in 16.16) centres the camera on the cell rather than on its
            // corner.
            int centerX = (cursorX << 16) + 32768;
            cameraDestinationX = centerX;
            followX = centerX;
            currentPositionX = centerX;
            cameraX = centerX;
        }
        if (allowVertical) {
            int centerY = (cursorY << 16) + 32768;
            cameraDestinationY = centerY;
            followY = centerY;
            currentPositionY = centerY;
            cameraY = centerY;
        }
        // Positions are clamped to the level bounds before the camera is placed, so setTarget
        // receives a legal camera.
        clampCurrentPosition();
        clampTargetPosition();
        clampCamera();
        setTarget(cameraX, cameraY, 7864320);
    }

    /**
     * Steps the camera back along the path one node per key press in the
     * opening sequence, and hands control to the player at its start.
     */
    public static void updateLevelState() {
        // While cell checking is on, nothing advances until objectiveBar holds exactly 102400.
        if (endingRequested && progressValue != 102400) {
            return;
        }
        if (fadeStep == 2) {
            // This acts only on a fresh press: key bit 1 is in keyPressed and not in keysReleased.
            if ((keyPressed & 1) > 0 && (keysPrev & 1) == 0) {
                fadeStep = 3;
                pathStep--;
                int x1 = pathPos[lastPathIndex + 1] % mapColumns;
                int y1 = pathPos[lastPathIndex + 1] / mapColumns;
                int x2 = pathPos[pathStep] % mapColumns;
                int y2 = pathPos[pathStep] / mapColumns;
                if (allowHorizontal) {
                    currentPositionX = (x1 << 16) + 32768;
                    cameraDestinationX = followX = (x2 << 16) + 32768;
                }
                if (allowVertical) {
                    currentPositionY = (y1 << 16) + 32768;
                    cameraDestinationY = followY = (y2 << 16) + 32768;
                }
                clampCurrentPosition();
                clampTargetPosition();
                cameraMoving = true;
            }
        } else if (fadeStep == 3) {
            // A new step is taken only after the previous one has landed on its destination, so
            // held or repeated presses cannot skip nodes.
            if (pathStep <= lastPathIndex && currentPositionX == cameraDestinationX && currentPositionY == cameraDestinationY
                    && (keyPressed & 1) > 0 && (keysPrev & 1) == 0) {
                pathStep--;
                int x1 = pathPos[pathStep + 1] % mapColumns;
                int y1 = pathPos[pathStep + 1] / mapColumns;
                int x2 = pathPos[pathStep] % mapColumns;
                int y2 = pathPos[pathStep] / mapColumns;
                if (allowHorizontal) {
                    currentPositionX = (x1 << 16) + 32768;
                    cameraDestinationX = followX = (x2 << 16) + 32768;
                }
                if (allowVertical) {
                    currentPositionY = (y1 << 16) + 32768;
                    cameraDestinationY = followY = (y2 << 16) + 32768;
                }
                clampCurrentPosition();
                clampTargetPosition();
                cameraMoving = true;
            }
            if (cameraX == cameraDestinationX && cameraY == cameraDestinationY) {
                currentPositionX = cameraX;
                currentPositionY = cameraY;
                // Reached the start of the path
                if (pathStep == 0) {
                    inLevel = false;
                    fadeStep = 1;
                    progressDown = true;
                    deadlineMillis = clockTime;
                    resetKeys();
                }
            }
        }

        // This runs on every call in state 1, so controlStartTime keeps following the clock.
        if (fadeStep == 1) {
            bonusActive = true;
            freeLook = false;
            initTime = clockTime;
        }
    }

    /**
     * Shows the level label in a black rounded box for a few seconds.
     */
    private static void drawStatusText() {
        // The counter adds the time since lastTickTime on each draw. After 8000 ms it is set to
        // -1, which is left for callers to treat as done.
        tickTimeRemaining += (int) (clockTime - lastTickTime);

        String textLabel = new String(getString(1) + " " + currentStage);

        int tx = centerX - measureText(textLabel, 0) / 2;
        // The label is centred horizontally and placed at a quarter of the screen height.
        int ty = cameraScreenCenterY / 2 - glyphHeights[0] / 2;
        int labelWidth = measureText(textLabel, 0);
        int labelHeight = glyphHeights[0];

        // Draw text
        setColorRgb(0, 0, 0);
        fillRoundRect(tx - 3, ty, labelWidth + 6, labelHeight + 1, 6, 6);
        drawText(tx, ty, textLabel, 0);

        if (tickTimeRemaining >= 8000) {
            tickTimeRemaining = -1;
        }
    }

    public static void loadHudImages() {
        // Each font slot loads only while empty, so repeated calls keep already loaded fonts.
        if (fontImages[0] == null) {
            loadFont(0, (short) 28923, (short) -17112, (short) 65, (byte) 3, (short) 20125, 1, -1);
        }
        if (fontImages[1] == null) {
            loadFont(1, (short) 4125, (short) -8754, (short) 24743, (byte) 3, (short) 11899, 1, -1);
        }
    }









  






  







  private static void loadTileImages()
  {
    // Reloading is skipped only when the images for the current level are already built;
    // freeLevelImages resets loadedLevelId to -1, which forces the next call to rebuild.
    if (loadedLevelId == currentLevel && effectFrames != null) {
      return;
    } else {
      // The old level's images are dropped and collected before the new arrays are allocated, so
      // both sets never have to fit in memory at the same time.
      freeLevelImages();
      collectGarbage();
      startLoading(buttonY[currentLevel]);
      // buttonX holds the number of tile types for each level and buttonY the number of image
      // slots. buttonY must be at least the tile type count plus the extra slots taken by animated
      // variants.
      animTable = new int[buttonX[currentLevel]];
      effectFrames = new Image[buttonY[currentLevel]];
      animFrameIndices = new int[buttonX[currentLevel]][][];
      // { tile type, number of animated variants } and the delay of each animated type
      int[][] frameSlots = null;
      int[] frameDelays = null;
      // The theme names are compared with ==, which tests reference equality. This matches only
      // when effectNames holds the same interned literal. If neither theme matches, frameSlots
      // stays null, and the loop below then fails on frameSlots.length.
      if (effectNames[currentLevel] == "grass") {
        frameSlots = new int[][] {
          { 4, 4 }, { 5, 4 }, { 10, 4 }, { 11, 4 }, { 12, 4 },
          { 13, 4 }, { 14, 4 }, { 15, 4 }, { 18, 4 }, { 19, 4 },
          { 22, 4 }, { 23, 4 }, { 24, 4 }, { 25, 4 }, { 26, 4 },
          { 29, 4 }, { 32, 4 }, { 35, 4 }, { 38, 4 }, { 39, 4 },
          { 52, 4 }, { 53, 4 }, { 54, 4 }, { 75, 4 }
        };

        frameDelays = new int[] {
          1300, 1300, 1300, 1000, 1000, 1000, 1000, 1500,
          1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300,
          1300, 1300, 1300, 1300, 2300, 2300, 2300, 2000
        };
      } else if (effectNames.length > 1
          && effectNames[currentLevel] == "snow") {
        frameSlots = new int[][] {
          { 1, 2 }, { 11, 4 }, { 12, 4 }, { 13, 4 }, { 14, 4 },
          { 52, 2 }, { 53, 2 }, { 54, 2 }, { 55, 4 }, { 56, 4 },
          { 57, 4 }, { 58, 4 }, { 60, 4 }, { 61, 4 }, { 62, 4 },
          { 63, 4 }, { 75, 4 }
        };
        frameDelays = new int[] {
          900, 1000, 1000, 1000, 1000, 900, 900, 900, 1800, 1800,
          1800, 1800, 1800, 1800, 1800, 1800, 2000
        };
      }

      objectTable = new int[buttonX[currentLevel]];
      int nextImage = 0;
      int slot = 0;
      // frameSlots must be sorted by ascending tile type. The lookup only advances slot when
      // typeIndex equals the next entry, so an entry out of order would never be reached.
      for (int typeIndex = 0; typeIndex < buttonX[currentLevel]; typeIndex++) {
        boolean flag = false;
        int zero = 0;
        // Every slot index is offset by nextImage, the number of extra images taken so far by
        // earlier animated types. For example, type 4 with 4 variants fills slots 4 through 11, so
        // type 5 starts at 5 + 7 = 12.
        if (slot < frameSlots.length && typeIndex == frameSlots[slot][0]) {
          flag = true;
          // For animated types, objectTable stores the frame delay in milliseconds. For static
          // types it is left at 0.
          objectTable[typeIndex] = frameDelays[slot];
          animFrameIndices[typeIndex] = new int[frameSlots[slot][1]][2];
          for (int variant = 0; variant < frameSlots[slot][1]; variant++) {
            // Each variant after the first needs one more slot for its T image, on top of the one
            // already used by the D image of the previous variant.
            if (variant > 0) {
              nextImage++;
            }

            String tilePim = new String(effectNames[currentLevel] + "_"
                + typeIndex + "_" + variant + "_T.pim");
            String tilePpl = new String(effectNames[currentLevel] + "_"
                + typeIndex + "_" + variant + "_T.ppl");
            // Each animated variant has two images: T is stored in column 0 of animFrameIndices
            // and D in column 1.
            effectFrames[typeIndex + nextImage] = loadTileImage(tilePim, tilePpl);
            animFrameIndices[typeIndex][variant][0] = typeIndex + nextImage;
            nextImage++;
            String downPim = new String(effectNames[currentLevel] + "_"
                + typeIndex + "_" + variant + "_D.pim");
            String downPpl = new String(effectNames[currentLevel] + "_"
                + typeIndex + "_" + variant + "_D.ppl");
            effectFrames[typeIndex + nextImage] = loadTileImage(downPim, downPpl);
            animFrameIndices[typeIndex][variant][1] = typeIndex + nextImage;
          }

          slot++;
        } else if (zero == 0) {
          String tilePim = new String(effectNames[currentLevel] + "_"
              + typeIndex + "_0.pim");
          String tilePpl = new String(effectNames[currentLevel] + "_"
              + typeIndex + "_0.ppl");
          effectFrames[typeIndex + nextImage] = loadTileImage(tilePim, tilePpl);
          // animTable maps a static tile type to its slot in effectFrames. Animated types leave
          // their entry at 0 and are looked up through animFrameIndices instead.
          animTable[typeIndex] = typeIndex + nextImage;
        }
      }

      frameSlots = null;
      frameDelays = null;
      finishLoading();
      collectGarbage();
      // loadedLevelId is set only after every image has loaded, so an exception during loading
      // leaves the level marked as not loaded.
      loadedLevelId = currentLevel;
    }

  }

  public static void freeLevelImages() {
    // Setting this to -1 makes the next loadTileImages call rebuild everything. The sheep images,
    // bubbleFrames, backdrop and backgroundImage are kept across levels.
    loadedLevelId = -1;
    animTable = null;
    effectFrames = null;
    doorFrames = null;
    enemyFrames = null;
    snowImage = null;
    pathImage = null;
    flashFrames = null;
  }

  private static void loadLevelSprites()
  {
    // Each image group is loaded only while its field is null, so a repeat call loads only what
    // freeLevelImages has cleared.
    loadSheepImages();

    if (bubbleFrames == null) {
      bubbleFrames = new Image[3];
      bubbleFrames[0] = loadImageById( (short) -28482, (short) 23917 );
      bubbleFrames[1] = loadImageById( (short) 31645, (short) -18866 );
      bubbleFrames[2] = loadImageById( (short) 22233, (short) -25846 );

    }

    if (doorFrames == null)
    {
      doorFrames = new Image[2][4];
      for (int index = 0; index < 4; index++) {
        // The door, popup and slide file names use loadedLevelId, so loadTileImages must have run
        // first; otherwise the names would contain -1.
        doorFrames[0][index] = loadImage( new String( "doorVert_" + loadedLevelId + "_" + index + ".pim" ),
                                               new String( "doorVert_" + loadedLevelId + "_" + index + ".ppl" ) );
      }
      for (int index = 0; index < 4; index++) {
        doorFrames[1][index] = loadImage( new String( "doorHori_" + loadedLevelId + "_" + index + ".pim" ),
                                               new String( "doorHori_" + loadedLevelId + "_" + index + ".ppl" ) );
      }
    
    }

    // The snow image is reloaded on every call for a snow level, because this block has no null
    // check.
    if( effectNames[currentLevel] == "snow" )
    {
        snowImage = loadImageById( (short) 28560, (short) -23997 );
    }

    if (enemyFrames == null)
    {
      int count = 6;
      enemyFrames = new Image[count];
      for (int frame = 0; frame < count; frame++)
      {
        String pimName = new String(
            "popup_" + loadedLevelId +
            "_" + frame + ".pim");
        String pplName = new String(
            "popup_" + loadedLevelId +
            "_" + frame + ".ppl");
        enemyFrames[frame] = loadImage(pimName, pplName);
      }
    }

    if (pathImage == null) {
        pathImage = loadImage( new String( "sSlide_" + loadedLevelId + ".pim" ),
                new String( "sSlide_" + loadedLevelId + ".ppl" ) );
    }

    if (flashFrames == null) {
      flashFrames = new Image[2];
      for( int index = 0; index < 2; index++ )
          flashFrames[index] = loadImage( new String( "mSlide_" + loadedLevelId + "_" + index + ".pim" ),
                                                 new String( "mSlide_" + loadedLevelId + "_" + index + ".ppl" ) );
    }

    if (backdrop == null) {

      backdrop = loadImageById( (short) -117, (short) 12888 );
    }
  }

  public static void loadSheepImages() {
    if (playerFrames == null)
    {
      // number of frames of each sheep animation
      short[] sizes = { 1, 4, 4, 4, 4, 3, 0, 4, 2, 9, 9, 6, 9 };

      playerFrames = new Image[sizes.length][];
      for (int i = 0; i < sizes.length; i++) {
        playerFrames[i] = new Image[sizes[i]];
      }

      Object placeholder = null;
      for (int i = 0; i < playerFrames.length; i++)
        for (int j = 0; j < playerFrames[i].length; j++)
        {
          String pimName = new String(
              "sheep_" + i + "_" + j + ".pim");
          String pplName = new String(
              "sheep_" + i + "_" + j + ".ppl");
          playerFrames[i][j] = loadImage(pimName, pplName);
        }

    }

    if (backgroundImage == null) {
      backgroundImage = loadImageById( (short) -1744, (short) 13539 );
    }
  }

  public static void resetMaxStage() {
    maxStage = 0;
  }

  public static void loadSounds()
  {
    // The sound table has 8 entries, so every slot passed to loadSound must lie between 0 and 7.
    initSounds( 8 );

    loadSound( 7, "theme", 1, 3488 );
    loadSound( 6, "level_done", 1, 353 );
    
    loadSound( 0, "death", 1, 144 );
    loadSound( 1, "boulder", 1, 107 );
    loadSound( 4, "portal_in", 1, 107 );
    loadSound( 5, "portal_out", 1, 100 );
    loadSound( 2, "open_door", 1, 114 );
    loadSound( 3, "close_door", 1, 102 );
  }

  public static void initViewport()
  {
    int defaultStartX = 4;
    int defaultStartY = 4;

    bonusX = 128;
    bonusY = 128;

    mapEndX = 12;
    mapEndY = 12;

    mapStartX = 4;
    mapStartY = 4;
  }

  public static void drawParticles()
  {

    for( int i = 0; i < particleTypes.length; i++ )
    {
      // A particle is respawned when it has no colour yet or when its vertical position has gone
      // past 128, the bottom of the 128-pixel screen.
      if( particleTypes[i] == 0 || particleSpeed[i] > 128 )
      {
        particleTypes[i] = particleColors[randomPositive() % particleColors.length];
        particleX[i] = randomPositive() % 40;
        particleY[i] = nextRandom() % 128;
        // Negating the random value gives a starting position above or around the top edge. Java's
        // % keeps the sign of the dividend, so the result lies in the range -127 to 127.
        particleSpeed[i] = -nextRandom() % 128;
        particleSize[i] = 8 + randomPositive() % 7;
      }
      
      particleSpeed[i] += 1 + randomPositive() % 5;
      particleY[i] += ( randomPositive() % 3 ) - 1;
      // particleX advances 4 to 8 per frame and wraps at 40. It acts as a phase value, not a
      // position on screen.
      particleX[i] += 4 + randomPositive() % 5;

      if( particleX[i] >= 40 )
      {
        particleX[i] = 0;
        particleTypes[i] = particleColors[randomPositive() % particleColors.length];
      }

      // grows during the first half of the cycle and shrinks during the second
      int frame = particleX[i] / 4;

      if( particleX[i] >= 20 )
        frame = ( 40 - particleX[i] ) / 4;

      setColor( particleTypes[i] );
      // The coordinates are swapped on purpose here: particleY is drawn as x and particleSpeed as
      // y.
      fillRect( particleY[i], particleSpeed[i], particleSize[i], frame );
    }
  }

  public static boolean showConfirmDialog( int levelA, int levelB, int fontId, int lineSpacing )

  {

    if( !dialogOpen ) {
        openDialog( levelA, levelB, fontId, lineSpacing );
    }

    // This blocks the caller until a soft key sets dialogFinished. Each pass through updateDialog
    // waits one frame.
    while( !dialogFinished )
    {
        updateDialog();
    }

    closeDialog();
    return dialogResult;
  }

  private static void updateDialog()

  {
    if( dialogIntro )
    {
      setColorRgb( 44, 76, 112 );

      // The intro pass paints the full screen once and then clears only the bottom strip. That
      // strip is 19 pixels high, the same as dialogPadding.
      setClip( 0, 0, 128, 128 );
      fillRect( 0, 0, 128, 128 );

      drawDialogLine( dialogLine1, 0 );
      drawDialogLine( dialogLine2, 2 );

      flushScreen();

      dialogIntro = false;

      updateFrame();

      int barHeight = 19;
      setColorRgb( 44, 76, 112 );
      setClip( 0, 128 - barHeight, 128, barHeight );
      fillRect( 0, 128 - barHeight, 128, barHeight );

      return;
    }

         int result = pickPendingKey(1, 0);

         // readSoftKey reports which key was pressed: 1 confirms, 0 cancels, and any other value
         // keeps the dialog open.
         if( result == 1 )
         {
           dialogResult = true;
           dialogFinished = true;
         }
         else if( result == 0 )
         {
           dialogResult = false;
           dialogFinished = true;
         }

    // When loading is set, the screen is shown for 2 seconds and then the intro is drawn again.
    if( loading )
    {
      loading = false;
      sleep( 2000L );
      dialogIntro = true;
    }

    updateFrame();
  }

  private static void drawDialogLine( String text, int line )
  {
    // This centres a block of three line spacings, plus 4 pixels and the padding, vertically on
    // the 128-pixel screen. For example, with a spacing of 12 and padding of 19, the block starts
    // at (128 - 59) / 2 = 34.
    int y = line * dialogLineSpacing
            + ( 128 - ( 4 + 3 * dialogLineSpacing + dialogPadding ) ) / 2;

    drawText( 64 - measureText( text, dialogFont )/2, y, text, dialogFont );

  }

  private static void openDialog( int levelA, int levelB, int fontId, int lineSpacing )
  {
    dialogLevelA = levelA;
    dialogLevelB = levelB;
    dialogFont = fontId;
    dialogLineSpacing = lineSpacing;

    dialogHeight = 108;
    dialogFinished = false;
    dialogPadding = 19;
    
    dialogLine1 = getString( dialogLevelA );
    dialogLine2 = getString( dialogLevelB );

    dialogIntro  = true;
    dialogOpen   = true;

  }

  private static void closeDialog()
  {
    setClip( 0, 0, 128, 128 );
    dialogOpen = false;
    // dialogFinished is reset here so that the next showDialog call runs its loop again.
    dialogFinished = false;
    dialogLine1 = null;
    dialogLine2 = null;
  }

  public static void updateMovement()
  {
    if( !freeLook )
    {
      // States 5, 6 and 7 form the teleport sequence: a 1-second wait, then waiting for the camera
      // to stop, then waiting for canMove before returning to -1 (idle).
      if( animState == 5 )
      {
        if( currentTime - animStartTime > 1000 )
        {
          animState = 6;
          teleport();
        }
      }
      else if( animState == 6 )
      {
        if( !cameraMoving )
        {
          animState = 7;
          animStartTime = currentTime;
          stopAudio();
          playSound( 5, 1 );
          lost = true;
        }
      }
      else if( animState == 7 )
      {
        if( canMove )
        {
          animState = -1;
        }
      }
      else if( animState != -1 && !hasKey )
      {
        // A move begins only once animTimeA is 0 and no move is in progress. hasKey acts as the
        // in-progress latch until the cleanup below clears it.
        if( playerStateStartTime == 0 )
        {
          startMove();
          hasKey = true;

          // States 1 and 2 are horizontal moves and states 3 and 4 are vertical moves. The camera
          // follows only along an axis that is allowed.
          if( ( allowHorizontal && ( animState == 1 || animState == 2 ) ) )
          {
            cameraMoving = true;
          }
          else if( ( allowVertical && ( animState == 3 || animState == 4 ) ) )
          {
            cameraMoving = true;
          }
          
          // centre of the target tile in 16.16 fixed point
          if( allowHorizontal && ( animState == 1 || animState == 2 ) )
          {
            // targetColumn and targetRow hold the destination tile column and row, set by startMove. A
            // value of -1 means no destination has been found.
            cameraDestinationX = ( targetColumn << 16 ) + 32768;
            updateCamera();
          }
          if( ( allowVertical && ( animState == 3 || animState == 4 ) ) )
          {
            cameraDestinationY = ( targetRow << 16 ) + 32768;
            updateCamera();
          }
        }
      }

      if( pathPtr >= 0 )
      {
        advancePath();
      }


      if( animState != -1 )
      {
        clampPosition();
      }

      if( pushStarted && blockedNode == -1 )
      {
        tryAttach();
      }

      if( activeCount > 0 )
      {
        updateMovingUnits();
      }

      if( cameraMoving )
      {
        if( allowHorizontal )
        {
          // Adding 32768 (half a tile in 16.16 fixed point) makes the camera follow the centre of
          // the tile rather than its corner.
          followX = cursorPosX + 32768;
        }

        if( allowVertical )
        {
          followY = cursorPosY + 32768;
        }
      }

      if( markerPending > 0 )
      {
        processPending();
      }

      if( collectedC > 0 )
      {
        updateTimedEvents();
      }

      if( blockedNode > -1 )
      {
        exitReached = true;
      }


      // During states 9 to 13, the normal end-of-move handling is skipped for this frame. The
      // death sound plays once, guarded by hudHidden.
      if( animState == 10 || animState == 11
          || animState == 12 || animState == 13 || animState == 9 )
      {
        if( animDone && !hudHidden )
        {
          stopAudio();
          playSound( 0, 1 );
          hudHidden = true;
          animDone = false;
        }

        return;
      }
      else if( !exitLevel &&
          ( exitReached
              || ( cursorPosX - ( targetColumn << 16 ) == 0 )
              || ( cursorPosY - ( targetRow << 16 ) == 0 ) ) )
      {
        if( hitTrap )
        {
          teleport();
          pendingState = -1;
          playSound( 4, 1 );
          lost = true;
        }


        pendingIndex = 0;
        moveLimit = 0;
        hasKey = false;
        anchorX = -1;
        anchorY = -1;
        targetColumn = -1;
        targetRow = -1;
        collectedCount = 0;
        pathPtr = -1;
        pieceType = 0;

        if( blockedNode == -1 )
        {
          lastDoorSlot = -1;
        }
        elapsedB = 0;
        hitCount = 0;

        for( int i = 0; i < blockCount; i++ )
        {
          // The top 4 bits of each node hold its state. Nodes in state 2 move to state 3, and the
          // low 16 bits are kept.
          if( pathNodes[i][0] >> 28 == 2  )
          {
            pathNodes[i][0] = ( pathNodes[i][0] & 65535 ) | ( 3 << 28 );
          }

          pathRows[i] = -1;
        }


        for( int i = blockAnimTimes.length - 1; i >= 0; i-- )
        {
          for( int j = blockAnimTimes[i].length - 1; j >= 0; j-- )
          {
            blockAnimTimes[i][j] = 0L;
          }
        }

        // The state is reset to idle only when nothing further is pending. Otherwise the branches
        // below choose the follow-up state.
        if( isCarrying || isBlocked || gateHit || animState == 5 )
        {
          if( isBlocked )
          {
            applyTurnTile();
            pendingState = -1;
            elapsedB = currentTime;
          }
        }
        else
        {
          animState = -1;
        }


        if( goalReached )
        {
          endingRequested = true;
          // The end of the level is scheduled 100 ms after the popup delay, measured on the
          // clockTime clock.
          deadlineMillis = clockTime + popupDelay + 100;
          stopAudio();
          playSound( 6, 1 );
          hudHidden = true;
          lost = false;
          goalReached = false;
          animState = 8;
          fadeStep = 5;
          bonusActive = false;
          pendingState = -1;
          animTimeB = clockTime;
        }
        else if( blockedNode > -1 )
        {
          animState = 9;
          playerStateStartTime = currentTime;
          animDone = true;
        }
        else if( isCarrying )
        {

          // A move that ends while carrying maps its direction to a carry state: 1 through 4
          // become 10 through 13.
          if( animState == 1 )
          {
            animState = 10;
          }
          else if( animState == 2 )
          {
            animState = 11;
          }
          else if( animState == 3 )
          {
            animState = 12;
          }
          else if( animState == 4 )
          {
            animState = 13;
          }

          playerStateStartTime = currentTime;
        }

        gateHit = false;
        hitTrap = false;
        exitReached = false;
        blockedPush = false;

        // A queued direction is taken up only once the move has fully returned to idle.
        if (pendingState != -1 && animState == -1)
        {
          animState = pendingState;
          pendingState = -1;
        }
      }
    }
  }

  private static void startMove()
  {
    // The cursor is stored in 16.16 fixed point, so shifting right by 16 gives the tile index.
    int tileX = cursorPosX >> 16;
    int tileY = cursorPosY >> 16;
    int scanA = 0;
    int scanB = 0;
    int scanC = 0;
    int scanD = 0;
    int scanE = 0;
    int scanStart;
    int scanStep;
    int scanEnd;
    int fixedCoord;

    probedCell = -1;
    isCarrying = true;
    isBlocked = false;
    hitTrap = false;
    activeUnit = -1;

    // Each direction scans outward one tile at a time from the cursor, stopping before the map
    // edge: -1, mapColumns or exitY.
    if ( animState == 3 ) {
      scanStart = tileY - 1;
      scanStep = -1;
      scanEnd = -1;
      fixedCoord = tileX;
      int bound = -1;
    }
    else if ( animState == 4 ) {
      scanStart = tileY + 1;
      scanStep = 1;
      scanEnd = exitY;
      fixedCoord = tileX;
      int bound = exitY;
    }
    else if (animState == 1 )
    {
      scanStart = tileX - 1;
      scanStep = -1;
      scanEnd = -1;
      fixedCoord = tileY;
      int bound = -1;
    }
    else
    {
      if ( animState != 2 )
        return;
      scanStart = tileX + 1;
      scanStep = 1;
      scanEnd = mapColumns;
      fixedCoord = tileY;
      int bound = mapColumns;
    }

    // first free door slot
    for (int slot = 0; slot < doorSlotCount; slot++) {

      // A door slot is free when both of its tile coordinates are 0. activeUnit stays -1 if all
      // doorSlotCount slots are in use.
      if( doorPaths[slot][0] == 0 && doorPaths[slot][1] == 0 ) {
        activeUnit = slot;
        break;
      }
    }

    if (animState == 1 || animState == 2 )
    {

      anchorX = cursorPosX >> 16;
      scanE = tileX;

      int scanPos = scanStart;
      while ( scanPos != scanEnd ) {

        if ( cellData[tileY][scanPos][0] > 0 )
            if ( levelBytes[tileY][scanPos][0] > 120 ) {
              triggerCell( scanPos - scanStep, fixedCoord, scanPos, fixedCoord );
            }
            else {
              triggerCell( scanPos, fixedCoord, scanPos, fixedCoord );
            }
        if ( checkBlocked( scanPos, fixedCoord, tileX, true ) ) {
          isCarrying = false;
          break;
        }

        // The scan stops as soon as checkBlocked or a trigger has set a destination column.
        if ( targetColumn != -1 ) {
          break;
        }

        scanPos += scanStep;
      }

      if ( pieceType > 0 && activeUnit > -1 && !blockedPush ) {
          lastDoorSlot = activeUnit;
          // Columns 0 and 1 of the slot store the tile coordinates, and columns 2 and 3 store the
          // same position in fixed point.
          doorPaths[activeUnit][alignTargetX] = targetColumn;
          doorPaths[activeUnit][alignTargetX + 1] = cursorPosY >> 16;
          doorPaths[activeUnit][pathYSlot] = targetColumn << 16;
          doorPaths[activeUnit][pathYSlot + 1] = cursorPosY;
          chooseTarget( true );
      }

      // moveLimit is half the travel distance in fixed point. For example, a move of 3 tiles gives
      // (3 << 16) / 2 = 98304.
      moveLimit = abs( targetColumn - anchorX ) << 16;
      moveLimit /= 2;
    }
    else
    {

      anchorY = cursorPosY >> 16;
      scanE = tileY;

      int scanPos = scanStart;
      while ( scanPos != scanEnd ) {

        if ( cellData[scanPos][tileX][0] > 0 ) {

          if ( levelBytes[scanPos][tileX][0] > 120 ) {
            triggerCell( fixedCoord, scanPos - scanStep, fixedCoord, scanPos );
          }
          else {
            triggerCell( fixedCoord, scanPos, fixedCoord, scanPos );
          }
        }

        if ( checkBlocked( scanPos, tileY, fixedCoord, false ) ) {
          isCarrying = false;
          break;
        }

        if (targetRow != -1) {

          break;
        }

        scanPos += scanStep;
      }

      if ( pieceType > 0 && activeUnit > -1 && !blockedPush ) {
          lastDoorSlot = activeUnit;
          doorPaths[activeUnit][alignTargetX] = cursorPosX >> 16;
          doorPaths[activeUnit][alignTargetX + 1] = targetRow;
          doorPaths[activeUnit][pathYSlot] = cursorPosX;
          doorPaths[activeUnit][pathYSlot + 1] = targetRow << 16;

          chooseTarget( false );

        }

      moveLimit = abs( targetRow - anchorY ) << 16;
      moveLimit /= 2;
    }
  }


    // Checks the cell at the given step along the current row (horizontal) or column and reacts to its tile type.
    private static boolean checkBlocked(int position, int row, int col, boolean horizontal) {
        boolean hit = false;
        int step;
        // animState 1 and 3 move toward lower coordinates (left and up), so the probe steps by -1;
        // 2 and 4 move toward higher ones.
        if (animState != 3 && animState != 1) {
            step = 1;
        } else {
            step = -1;
        }
        if (horizontal) {
            // Cell indices are row-major: index = row * cellCountX + column. The guard cell > 0
            // means index 0 is never probed.
            int cell = row * mapColumns + position;
            if (cell > 0 && row < exitY && col < mapColumns) {
                probedCell = cell;
                // The low 6 bits hold the tile type; higher bits hold a teleport pair id (bits
                // 6..11), a bridge slot (from bit 22) and a changed-gate mark (bit 30), so every
                // type test masks with 0x3f first.
                if ((cellFlags[cell] & 0x3f) > 0) {
                    // Type 7 marks an empty or non-walkable cell; movement stops on it without
                    // setting hit.
                    if ((cellFlags[cell] & 0x3f) != 7) {
                        targetColumn = cell % mapColumns;
                        hit = true;
                        // Types 1 and 11 block horizontal travel: the stop position is stepped
                        // back one cell toward where the move came from.
                        if ((cellFlags[cell] & 0x3f) != 1 && (cellFlags[cell] & 0x3f) != 11) {
                            // Types 14 and 15 are pushable blocks. A push only starts when the
                            // next cell in the travel direction is free and the one after is not
                            // type 7; otherwise the mover stops before the block.
                            if ((cellFlags[cell] & 0x3f) != 14 && (cellFlags[cell] & 0x3f) != 15) {
                                if ((cellFlags[cell] & 0x3f) >= 2 && (cellFlags[cell] & 0x3f) <= 5) {
                                    isBlocked = true;
                                } else if ((cellFlags[cell] & 0x3f) != 10 && (cellFlags[cell] & 0x3f) != 8 && (cellFlags[cell] & 0x3f) != 9) {
                                    if ((cellFlags[cell] & 0x3f) == 13) {
                                        goalReached = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 6) {
                                        hitTrap = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 12) {
                                        hit = false;
                                        targetColumn = -1;
                                        if (pathPtr < 0) {
                                            pathPtr = 0;
                                        }
                                        // Only the position along the row is stored, not the full
                                        // cell index.
                                        pathRows[collectedCount] = (short) position;
                                        collectedCount++;
                                    } else if ((cellFlags[cell] & 0x3f) == 16) {
                                        hit = false;
                                        targetColumn = -1;
                                        hasExit = true;
                                    }
                                } else if (checkGate(cell, true)) {
                                    targetColumn = -1;
                                    hit = false;
                                }
                            } else if ((cellFlags[cell + step] & 0x3f) <= 0 && (cellFlags[cell + 2 * step] & 0x3f) != 7) {
                                bridgeX = targetColumn;
                                bridgeY = row;
                                pushStarted = true;
                                if ((cellFlags[cell] & 0x3f) == 14) {
                                    pieceType = 14;
                                } else {
                                    pieceType = 15;
                                }
                            } else {
                                targetColumn -= step;
                                blockedPush = true;
                            }
                        } else {
                            targetColumn -= step;
                        }
                    } else {
                        targetColumn = cell % mapColumns;
                    }
                }
            }
        } else {
            int cell = position * mapColumns + col;
            if (cell > 0 && row < exitY && col < mapColumns) {
                probedCell = cell;
                if ((cellFlags[cell] & 0x3f) > 0) {
                    if ((cellFlags[cell] & 0x3f) != 7) {
                        targetRow = cell / mapColumns;
                        hit = true;
                        // In vertical travel the blocking pair is 1 and 9 and the gate set is 8,
                        // 10 and 11: each gate type blocks or passes depending on the axis.
                        if ((cellFlags[cell] & 0x3f) != 1 && (cellFlags[cell] & 0x3f) != 9) {
                            if ((cellFlags[cell] & 0x3f) != 14 && (cellFlags[cell] & 0x3f) != 15) {
                                if ((cellFlags[cell] & 0x3f) >= 2 && (cellFlags[cell] & 0x3f) <= 5) {
                                    isBlocked = true;
                                } else if ((cellFlags[cell] & 0x3f) != 8 && (cellFlags[cell] & 0x3f) != 10 && (cellFlags[cell] & 0x3f) != 11) {
                                    if ((cellFlags[cell] & 0x3f) == 13) {
                                        goalReached = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 6) {
                                        hitTrap = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 12) {
                                        hit = false;
                                        targetRow = -1;
                                        if (pathPtr < 0) {
                                            pathPtr = 0;
                                        }
                                        pathRows[collectedCount] = (short) position;
                                        collectedCount++;
                                    }
                                } else if (checkGate(cell, false)) {
                                    targetRow = -1;
                                    hit = false;
                                }
                            } else if ((cellFlags[cell + step * mapColumns] & 0x3f) <= 0 && (cellFlags[cell + 2 * step * mapColumns] & 0x3f) != 7) {
                                bridgeX = col;
                                bridgeY = targetRow;
                                pushStarted = true;
                                if ((cellFlags[cell] & 0x3f) == 14) {
                                    pieceType = 14;
                                } else {
                                    pieceType = 15;
                                }
                            } else {
                                targetRow -= step;
                                blockedPush = true;
                            }
                        } else {
                            targetRow -= step;
                        }
                    } else {
                        targetRow = cell / mapColumns;
                    }
                }
            }
        }
        return hit;
    }

    // Turn tiles 2..5 redirect the current movement direction.
    private static void applyTurnTile() {
        if ((cellFlags[probedCell] & 0x3f) == 2) {
            if (animState == 2) {
                animState = 3;
            } else if (animState == 4) {
                animState = 1;
            }
        } else if ((cellFlags[probedCell] & 0x3f) == 3) {
            if (animState == 1) {
                animState = 3;
            } else if (animState == 4) {
                animState = 2;
            }
        } else if ((cellFlags[probedCell] & 0x3f) == 4) {
            if (animState == 1) {
                animState = 4;
            } else if (animState == 3) {
                animState = 2;
            }
        } else if ((cellFlags[probedCell] & 0x3f) == 5) {
            if (animState == 2) {
                animState = 4;
            } else if (animState == 3) {
                animState = 1;
            }
        }
    }

    private static boolean checkGate(int cell, boolean horizontal) {
        boolean blocked = false;
        gateHit = true;
        if (horizontal) {
            if ((cellFlags[cell] & 0x3f) == 10) {
                blocked = true;
            } else if ((cellFlags[cell] & 0x3f) == 8 || (cellFlags[cell] & 0x3f) == 9) {
                targetColumn = cell % mapColumns;
                if (animState == 2) {
                    targetColumn -= 2;
                } else if (animState == 1) {
                    targetColumn += 2;
                }
                gateHit = false;
            }
        } else if ((cellFlags[cell] & 0x3f) == 8) {
            blocked = true;
        } else if ((cellFlags[cell] & 0x3f) == 10 || (cellFlags[cell] & 0x3f) == 11) {
            targetRow = cell / mapColumns;
            if (animState == 4) {
                targetRow -= 2;
            } else if (animState == 3) {
                targetRow += 2;
            }
            gateHit = false;
        }
        return blocked;
    }

    // Moves the cursor to the paired teleport cell (same id in bits 6..11).
    private static void teleport() {
        int row = cursorPosY >> 16;
        int col = cursorPosX >> 16;
        int newCheckpoint = 0;
        int cell = row * mapColumns + col;
        int flags = cellFlags[cell];
        // Stepping onto a teleport first halts movement and sets animState to 5. The jump happens
        // only on a later call once animState has become 6.
        if ((flags & 0x3f) == 6 && animState != -1) {
            if (animState != 6) {
                canMove = false;
                animState = 5;
                animStartTime = currentTime;
                return;
            }
            // The first cell in row-major order with the same pair id, other than this one, is
            // taken as the destination. If there is none, the cursor stays.
            int pairId = flags & 0xfc0;
            search: for (int r = 0; r < exitY; r++) {
                int c = 0;
                while (c < mapColumns) {
                    int other = r * mapColumns + c;
                    if (other == cell || (cellFlags[other] & 0xfc0) != pairId) {
                        c++;
                        continue;
                    }
                    cameraDestinationX = cursorPosX = c << 16;
                    cameraDestinationY = cursorPosY = r << 16;
                    cameraDestinationX += 32768;
                    cameraDestinationY += 32768;
                    clampCamera();
                    followX = cameraDestinationX;
                    followY = cameraDestinationY;
                    int passedStart = 0;
                    // The checkpoint moves to the destination only if that cell appears in
                    // cellQueue after the current saved start. When it does, the gate state and
                    // bridge positions are committed via markChangedGates and bridges[i][1].
                    for (int i = 0; i <= lastPathIndex; i++) {
                        if (pathPos[i] == savedStart) {
                            passedStart = 1;
                        } else if (pathPos[i] == other && passedStart != 0) {
                            savedStart = other;
                            newCheckpoint = 1;
                            break;
                        }
                    }
                    break search;
                }
            }
            if (newCheckpoint != 0) {
                markChangedGates();
                for (int i = 0; i < bridges.length; i++) {
                    bridges[i][1] = bridges[i][2];
                }
            }
        }
        cameraMoving = true;
    }

    /**
     * decorList entries pack column in bits 0..9, row in bits 10..19 and the original type above.
     * The list ends at the first non-positive entry or after 20 entries. Gates whose current type
     * differs from the original get bit 30 so a reload can restore them flipped.
     */
    private static void markChangedGates() {
        for (int i = 0; i < 20 && decorList[i] > 0; i++) {
            int col = decorList[i] & 0x3ff;
            int cell = (decorList[i] >> 10 & 0x3ff) * mapColumns + col;
            int type = decorList[i] >> 20;
            if ((cellFlags[cell] & 0x3f) != type) {
                cellFlags[cell] |= 0x40000000;
            }
        }
    }

    private static void clampPosition() {
        int remainingX = 0;
        int remainingY = 0;

        applyMovement();

        if (animState != 1 && animState != 2) {
            if (animState != 3 && animState != 4) {
                return;
            }
            // Both terms are in 16.16 units; the shift binds looser than the subtraction, so this
            // is (targetRow - anchorY) << 16.
            remainingY = abs(targetRow - anchorY << 16) - abs(cursorPosY - (anchorY << 16));
        } else {
            remainingX = abs(targetColumn - anchorX << 16) - abs(cursorPosX - (anchorX << 16));
        }

        // negative once the cursor has passed the target
        if (remainingX < 0) {
            cursorPosX = targetColumn << 16;
        } else if (remainingY < 0) {
            cursorPosY = targetRow << 16;
        }

        if (hasExit) {
            adjustSideways();
        }
    }

    private static void adjustSideways() {
        int dispX;

        if (animState == 2) {
            if (facingLeft) {
                dispX = -1;
            } else {
                dispX = 1;
            }
        } else {
            if (facingLeft) {
                dispX = 1;
            } else {
                dispX = -1;
            }
        }

        if (dispX != 0) {
            int newposX = cursorPosX + 32768;
            // 16384 is a quarter cell. The tile a quarter cell ahead of the cursor centre is
            // tested for type 17 to flip facing, and a flip is allowed only after moving more than
            // 49152 (three quarters of a cell) since the last flip, which stops rapid toggling at
            // a boundary.
            if (levelBytes[cursorPosY >> 16][newposX + 16384 * dispX >> 16][1] == 17 && !facingLeft) {
                if (abs(hitCount - cursorPosX) > 49152) {
                    facingLeft = true;
                    hitCount = cursorPosX;
                }
            } else if (levelBytes[cursorPosY >> 16][newposX - -16384 * dispX >> 16][1] != 17 && facingLeft) {
                if (abs(hitCount - cursorPosX) > 49152) {
                    facingLeft = false;
                    hitCount = cursorPosX;
                }
            }
        }
    }

    // Advances the cursor, slowing down near the start and the end of the move.
    private static void applyMovement() {
        int remaining;
        int travelled;
        if (animState != 1 && animState != 2) {
            if (animState != 3 && animState != 4) {
                return;
            }
            int range = abs(targetRow - anchorY) << 16;
            remaining = abs((targetRow << 16) - cursorPosY);
            travelled = range - remaining;
        } else {
            int range = abs(targetColumn - anchorX) << 16;
            remaining = abs((targetColumn << 16) - cursorPosX);
            travelled = range - remaining;
        }

        int distance = 262144;
        int rampLength = 32768;
        if (32768 > moveLimit) {
            // The percentage step uses integer division, so moveLimit * 100 / 32768 rounds down; a
            // moveLimit of 327 gives 0 and the minimum step below takes over.
            distance = 262144 * (moveLimit * 100 / 32768) / 100;
            rampLength = moveLimit;
        }

        // speed is read as thousandths, so a speed of 500 with the full distance moves 262144 *
        // 500 / 1000 = 131072, two cells' worth, before ramping. The product distance * speed is
        // computed in int before widening to long, so it overflows above a speed of about 8191.
        long toMove = distance * speed / 1000;

        // At the first step travelled is 0, which would make the ramp factor zero and the cursor
        // would never leave the anchor; half a cell is used instead.
        if (travelled == 0) {
            travelled = 32768;
        }

        if (travelled < rampLength) {
            toMove = toMove * travelled / rampLength;
        } else if (remaining < rampLength) {
            toMove = toMove * remaining / rampLength;
        }

        // The floor of 1024 (1/64 of a cell) keeps the cursor moving through the ramp tail, where
        // remaining can reach zero or go negative.
        if (toMove <= 1024L) {
            toMove = 1024L;
        }

        if (animState == 3) {
            cursorPosY = (int) (cursorPosY - toMove);
        } else if (animState == 4) {
            cursorPosY = (int) (cursorPosY + toMove);
        } else if (animState == 1) {
            cursorPosX = (int) (cursorPosX - toMove);
        } else if (animState == 2) {
            cursorPosX = (int) (cursorPosX + toMove);
        }
    }

    public static int absDifference(int x, int y) {
        // Returns the difference of magnitudes, not of values: 5 and -3 give 2.
        return abs(abs(y) - abs(x));
    }

    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows.
     */
    public static int abs(int x) {
        if (x < 0) {
            x *= -1;
        }
        return x;
    }

    public static int randomRange(int low, int high) {
        // The result lies in low..high only if nextRandom() is non-negative; a negative value from
        // it would give a number below low.
        return nextRandom() % (high + 1 - low) + low;
    }

    public static void loadLevel() {
        boardNodeX = 1000;
        boardLeft = 0;
        maxUpLimit = 1000;
        boardTop = 0;

        for (int row = 0; row < levelBytes.length; row++) {
            for (int col = 0; col < levelBytes[row].length; col++) {
                int index = row * mapColumns + col;

                if (levelBytes[row][col] != null) {
                    if (levelBytes[row][col][0] > 120) {
                        cellFlags[index] = 1;
                    } else if (levelBytes[row][col][0] == 120) {
                        if (levelBytes[row][col][1] == 75) {
                            cellFlags[index] = 13;
                            // The goal cell is written one past lastCellIndex in cellQueue, after
                            // the ordered checkpoint entries.
                            pathPos[lastPathIndex + 1] = (short) index;
                        } else if (levelBytes[row][col][1] == 11) {
                            cellFlags[index] = 2;
                        } else if (levelBytes[row][col][1] == 12) {
                            cellFlags[index] = 3;
                        } else if (levelBytes[row][col][1] == 13) {
                            cellFlags[index] = 4;
                        } else if (levelBytes[row][col][1] == 14) {
                            cellFlags[index] = 5;
                        } else if (levelBytes[row][col][1] == 17) {
                            cellFlags[index] = 16;
                        }
                    } else {
                        cellFlags[index] = 7;
                    }

                    if (col < boardNodeX) {
                        boardNodeX = col;
                    }
                    if (col > boardLeft) {
                        boardLeft = col;
                    }
                    if (row < maxUpLimit) {
                        maxUpLimit = row;
                    }
                    if (row > boardTop) {
                        boardTop = row;
                    }
                } else {
                    cellFlags[index] = 7;
                }
            }
        }

        // Any stray block type is cleared before bridges re-place blocks from their saved
        // positions.
        for (int i = 0; i < cellFlags.length; i++) {
            if ((cellFlags[i] & 0x3f) == 15 || (cellFlags[i] & 0x3f) == 14) {
                cellFlags[i] = 0;
            }
        }

        // autoScroll selects a fresh start: the bridges reset to their initial slot 0 rather than
        // the checkpoint slot 1, and savedStart resets to startCell.
        if (autoScroll) {
            for (int i = 0; i < bridges.length; i++) {
                bridges[i][2] = bridges[i][0];
            }
        } else {
            for (int i = 0; i < bridges.length; i++) {
                bridges[i][2] = bridges[i][1];
            }
        }

        for (int i = 0; i < bridges.length; i++) {
            if (autoScroll) {
                int itemIndex = bridges[i][0] & 0xffff;
                if ((bridges[i][0] & 0x10000000) > 0) {
                    // Bridges record their cell in the low 16 bits and bit 28 for type 15 versus
                    // 14. The slot number is stored from bit 22 so the block can be traced back to
                    // its bridges entry.
                    cellFlags[itemIndex] = 0xf | i << 22;
                } else {
                    cellFlags[itemIndex] = 0xe | i << 22;
                }
            } else {
                int itemIndex = bridges[i][1] & 0xffff;
                if ((bridges[i][1] & 0x10000000) > 0) {
                    cellFlags[itemIndex] = 0xf | i << 22;
                } else {
                    cellFlags[itemIndex] = 0xe | i << 22;
                }
            }
        }

        doorPaths = new int[doorSlotCount][7];

        if (cooldowns == null) {
            cooldowns = new int[doorSlotCount];
        }

        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = -1;
        }

        bagActive = new boolean[20];

        for (int i = 0; i < bagActive.length; i++) {
            bagActive[i] = false;
        }

        for (int i = 0; i < 20 && decorList[i] > 0; i++) {
            int col = decorList[i] & 0x3ff;
            int index = (decorList[i] >> 10 & 0x3ff) * mapColumns + col;
            int type = decorList[i] >> 20;

            // bit 30 marks a gate that was flipped before the checkpoint
            if ((cellFlags[index] & 0x40000000) > 0 && !autoScroll) {
                if (type == 8) {
                    cellFlags[index] = 1073741833;
                } else if (type == 9) {
                    cellFlags[index] = 1073741832;
                } else if (type == 10) {
                    cellFlags[index] = 1073741835;
                } else if (type == 11) {
                    cellFlags[index] = 1073741834;
                }
            } else {
                cellFlags[index] = type;
            }
        }

        // Bounds are converted to 16.16 only after the scan, because the comparisons above work in
        // whole cells.
        boardNodeX <<= 16;
        boardLeft <<= 16;
        maxUpLimit <<= 16;
        boardTop <<= 16;

        eventRetryEvent = 73;
        downKeyCode = 74;
        eventMatchType = 76;
        hitEvent = 77;

        levelWon = false;
        exitLevel = false;
        fadeStep = 1;
        bonusActive = true;
        pendingState = -1;
        playerStateStartTime = 0L;
        animTimeB = 0L;
        freeLook = false;
        goalReached = false;
        isCarrying = false;
        gateHit = false;
        pieceType = 0;
        bridgeX = 0;
        bridgeY = 0;
        activeCount = 0;
        lastDoorSlot = -1;
        facingLeft = false;
        hasExit = false;
        hitCount = 0;
        hasKey = false;
        markerPending = 0;
        pendingIndex = 0;
        collectedC = 0;
        animState = -1;
        attackDirection = -1;
        isBlocked = false;
        moveLimit = 0;
        exitReached = false;
        cameraMoving = false;
        canMove = true;
        exitRequested = false;
        blockedPush = false;
        pushStarted = false;
        teleportElapsed = 0;
        timePlayerFacedLeft = 0L;
        timePlayerFacedRight = 0L;
        pathPtr = -1;
        collectedCount = 0;
        blockedNode = -1;
        heldEnemyFrame = -1;
        doorAnimStartTime = -1L;
        doorAnimCount = 0;
        anchorX = -1;
        anchorY = -1;
        targetColumn = -1;
        targetRow = -1;

        if (autoScroll) {
            savedStart = startCell;
        }
        cursorPosX = savedStart % mapColumns << 16;
        cursorPosY = savedStart / mapColumns << 16;

        playerFacing = 2;

        soundPending = false;
        hudHidden = false;
        lost = false;
        animDone = false;

        for (int i = 0; i < pendingQueue.length; i++) {
            pendingQueue[i] = 0;
        }

        // 8388608 / 983040 in 16.16 is 128 / 15, about 8.53 cells. The camera follows an axis only
        // when the board spans more than that; otherwise it stays fixed at the board centre.
        if (fixedDiv(8388608, 983040) < boardLeft - boardNodeX) {
            allowHorizontal = true;
        } else {
            allowHorizontal = false;
        }

        if (fixedDiv(8388608, 983040) < boardTop - maxUpLimit) {
            allowVertical = true;
        } else {
            allowVertical = false;
        }

        boardCenterX = boardNodeX + (boardLeft - boardNodeX) / 2 + 32768;
        boardCenterY = maxUpLimit + (boardTop - maxUpLimit) / 2 + 32768;

        centerCamera();

        // cellSize and insetY are the screen's half-width and half-height in cells: 64 / 15 gives
        // about 4.27 cells each with the default centre of 64.
        cellSize = fixedDiv(centerX << 16, 983040);
        insetY = fixedDiv(cameraScreenCenterY << 16, 983040);

        int offsetX = 4369;
        int offsetY = 4369;

        // With camera follow enabled, the bounds are narrowed by half a screen plus 4369 (about
        // 1/15 of a cell) so the view never shows beyond the board. The extra 65536 covers the
        // width of the last cell.
        if (allowHorizontal) {
            boardNodeX += cellSize + offsetX;
            boardLeft -= cellSize + offsetX;
            boardLeft += 65536;
        }

        if (allowVertical) {
            maxUpLimit += insetY + offsetY;
            boardTop -= insetY + offsetY;
            boardTop += 65536;
        }

        setTarget(cameraX, cameraY, 7864320);

        for (int i = 0; i < pathRows.length; i++) {
            pathRows[i] = -1;
        }
        for (int i = blockAnimTimes.length - 1; i >= 0; i--) {
            for (int j = blockAnimTimes[i].length - 1; j >= 0; j--) {
                blockAnimTimes[i][j] = 0L;
            }
        }

        // Bit 28 is set on every path node while its low 16 bits are kept, resetting the node
        // flags for the new attempt.
        for (int i = 0; i < blockCount; i++) {
            pathNodes[i][0] = pathNodes[i][0] & 0xffff | 0x10000000;
        }

        // autoScroll is consumed by this load, so the next load resumes from the checkpoint unless
        // it is set again.
        autoScroll = false;

        elapsedA = 0L;
        elapsedB = 0L;

        initTime = elapsedMs();
        currentTime = 0L;
    }

    private static void centerCamera() {
        if (allowHorizontal) {
            int x = cursorPosX + 32768;
            cameraDestinationX = x;
            followX = x;
            currentPositionX = x;
            cameraX = x;
        } else {
            int x = boardCenterX;
            cameraDestinationX = x;
            followX = x;
            currentPositionX = x;
            cameraX = x;
        }

        if (allowVertical) {
            int y = cursorPosY + 32768;
            cameraDestinationY = y;
            followY = y;
            currentPositionY = y;
            cameraY = y;
        } else {
            int y = boardCenterY;
            cameraDestinationY = y;
            followY = y;
            currentPositionY = y;
            cameraY = y;
        }
    }


    /**
     * Runs the animated title until pickKey returns 1. Keys are ignored for the first 2000 ms of
     * accumulated time. Timing is summed from per-frame deltas of elapsedMs.
     */
    public static void runTitleScreen()
    {
        int frame = 0;
        int key = 0;
        boolean running = true;
        int comEndY = 34;
        // titleString and charWidths must be set before initMenuLayout, which measures each
        // character into charWidths.
        titleString = getString(0);
        charWidths = new int[titleString.length()];
        int titleX = measureText(titleString, 0) / 2;
        int titleY = cameraScreenCenterY * 3 / 4;
        if(!initialized)
            initMenuLayout();
        currentTime = 0L;
        clockTime = elapsedMs();
        while(running)
        {
            lastTickTime = clockTime;
            clockTime = elapsedMs();
            currentTime += clockTime - lastTickTime;
            // keys are only read once the title has been shown for two seconds
            if(currentTime > 2000L)
                key = pickKey(1, -1, true);
            setColorRgb(99, 169, 252);
            fillRect(0, 0, 128, 128);
            shuffleSlots(false);
            if(playerFrames != null)
            {
                // The x position uses the frame index from the previous pass, before frame is
                // updated on the next line.
                int sheepX = centerX - playerFrames[7][frame].getWidth() / 2;
                int sheepY = 128 - (comEndY + 16);
                // Each frame is shown for 250 ms, wrapping around the length of the animation row
                // 7.
                frame = (int)(currentTime / 250L) % playerFrames[7].length;
                drawImage(playerFrames[7][frame], sheepX, sheepY, 0);
            }
            drawBackground();
            for(int i = bubbles.length - 1; i >= 0; i--)
            {
                int ff = 1;
                int cc = bubbles[i][slotType];
                // Slot types are 1, 2 and 4, because shuffleSlots never stores 3. Type 4 is mapped
                // to width index 2 here and then set back to 4 for the image row.
                if(cc == 4)
                    cc = 3;
                int bubbleX = bubbles[i][slotX] - iconWidths[cc - 1];
                int bubbleY = bubbles[i][slotY];
                if(cc == 3)
                    cc = 4;
                // The last bubbleRows indices form the top row. Its middle slot is left undrawn,
                // or its two middle slots when the row count is even.
                if(i > bubbles.length - 1 - bubbleRows)
                {
                    if(bubbleRows % 2 == 0)
                    {
                        int limit = bubbleRows * (bubbleCols - 1) - 1 + bubbleRows / 2;
                        if(i == limit || i == limit + 1)
                            ff = 0;
                    } else
                    if(bubbleRows % 2 == 1 && i == bubbleRows * (bubbleCols - 1) + bubbleRows / 2)
                        ff = 0;
                    if(ff != 0 && playerFrames != null)
                        drawImage(playerFrames[cc][0], bubbleX, bubbleY, 0);
                } else
                if(playerFrames != null)
                    drawImage(playerFrames[cc][0], bubbleX, bubbleY, 0);
            }

            drawParticles();
            drawWavyText(centerX - titleX, titleY, titleString, 0);
            updateFrame();
            if(key == 1)
                running = false;
        }
        // releaseIntro drops the layout and clears initialized, so the next call rebuilds
        // everything.
        levelWon = false;
        releaseIntro();
    }

    /**
     * Each image loads only while its field is null, so calling this again reloads nothing already
     * held. The hover and press state is reset on every call.
     */
    public static void loadImages()
    {
        if(titleImage == null)
            titleImage = loadImageById((short)-7279, (short)11842);
        if(arrowRight == null)
            arrowRight = loadImageById((short)-15592, (short)3787);
        if(cursorImage == null)
            cursorImage = loadImageById((short)21119, (short)-24660);
        if(panelImage == null)
            panelImage = loadImageById((short)29430, (short)-16603);
        if(iconImage == null)
            iconImage = loadImageById((short)24993, (short)-21390);
        if(frameImage == null)
            frameImage = loadImageById((short)13503, (short)-1684);
        if(arrowImage == null)
            arrowImage = loadImageById((short)-16885, (short)29656);
        if(bgImage == null)
            bgImage = loadImageById((short)25052, (short)-21489);
        if(dialogImage == null)
            dialogImage = loadImageById((short)26190, (short)-21603);
        if(groundImage == null)
            groundImage = loadImageById((short)10835, (short)-6272);
        introSide = -1;
        hoverIndex = -1;
        pressTime = -1L;
        if(hillImage == null)
            hillImage = loadImageById((short)-13561, (short)1748);
        if(stateIcons == null)
        {
            stateIcons = new Image[3];
            stateIcons[0] = loadImageById((short)-5662, (short)9265);
            stateIcons[1] = loadImageById((short)705, (short)-12526);
            stateIcons[2] = loadImageById((short)12165, (short)-7594);
        }
        if(menuIcons == null)
        {
            menuIcons = new Image[3][];
            menuIcons[0] = new Image[4];
            menuIcons[0][0] = loadImageById((short)-4952, (short)8571);
            menuIcons[0][1] = loadImageById((short)1931, (short)-13736);
            menuIcons[0][2] = loadImageById((short)10959, (short)-6372);
            menuIcons[0][3] = loadImageById((short)-15892, (short)3135);
            menuIcons[1] = new Image[4];
            menuIcons[1][0] = loadImageById((short)32301, (short)-19458);
            menuIcons[1][1] = loadImageById((short)-27378, (short)22749);
            menuIcons[1][2] = loadImageById((short)-18358, (short)30105);
            menuIcons[1][3] = loadImageById((short)21353, (short)-24902);
            menuIcons[2] = new Image[3];
            menuIcons[2][0] = loadImageById((short)-15500, (short)3751);
            menuIcons[2][1] = loadImageById((short)10327, (short)-6780);
            menuIcons[2][2] = loadImageById((short)1299, (short)-14144);
        }
    }

    /**
     * Reads one level file into a row-by-column grid of tile byte arrays and fills the per-level
     * object tables as a side effect. Each cell starts with a length byte; zero leaves that cell's
     * array null.
     */
    public static byte[][][] loadLevel(String fileName)
    {
        int cell = 0;
        int triggerCount = 0;
        int firstValue = 0;
        int blockType = 0;
        int pathSlot = 0;
        int secondValue = 0;
        int thirdValue = 0;
        int cellLength = 0;
        openFileByName(fileName);
        mapWidth = readByte();
        mapHeight = readByte();
        currentLevel = readByte();
        // The level byte read from the file is replaced by the table entry, so currentStage must
        // be at least 1 and within levelIndexTable.
        currentLevel = levelIndexTable[currentStage - 1];
        byte grid[][][] = null;
        grid = new byte[mapHeight][mapWidth][];
        cellFlags = new int[mapWidth * mapHeight];
        hitEvent = 0;
        blockCount = 0;
        decorCount = 0;
        pairCount = 0;
        lastPathIndex = 0;
        bridgeCount = 0;
        pathNodes = new int[4][2];
        enemyFacing = new boolean[4];
        blockAnimTimes = new long[4][3];
        decorList = new int[20];
        enemyTable = new short[20][2];
        // pendingQueue is sized to the larger map dimension, so it can hold one full row or one
        // full column.
        if(mapWidth > mapHeight)
            pendingQueue = new int[mapWidth];
        else
            pendingQueue = new int[mapHeight];
        pathPos = new short[22];
        cellData = new byte[mapHeight][mapWidth][12];
        exitSlots = new int[2][3];
        bridges = new int[40][3];
        byte cellBytes[] = null;
        int skipped = 0;
        for(int i = 0; i < mapHeight; i++)
        {
            for(int j = 0; j < mapWidth; j++)
            {
                boolean hasBlock = false;
                boolean hasGate = false;
                boolean hasCreature = false;
                boolean hasPathMark = false;
                boolean hasTrigger = false;
                boolean hasStart = false;
                boolean hasBridge = false;
                pathSlot = 0;
                cell = i * mapWidth + j;
                cellLength = readByte();
                // cellBytes[0] is never treated as a marker; the scan for marker bytes starts at index 1.
                if(cellLength != 0)
                {
                    cellBytes = new byte[cellLength];
                    for(int k = 0; k < cellLength; k++)
                        cellBytes[k] = readByte();

                    int limit = cellBytes.length;
                    triggerCount = 0;
                    int c = 1;
                    // negative marker bytes describe objects on the cell; they are cut off before the tile bytes are copied
                    do
                    {
                        if(c == limit)
                            break;
                        hasTrigger = false;
                        // Marker -10 takes three data bytes and packs them as a<<20 | b<<10 | c,
                        // so each must fit in 10 bits. The 0x10000000 bit tags the entry's cell
                        // index. Marker and data make 4 bytes, removed below.
                        if(cellBytes[c] == -10)
                        {
                            blockType = 12;
                            cellFlags[cell] = blockType;
                            pathNodes[blockCount][0] = 0x10000000 | cell;
                            int packed = (cellBytes[c + 1] << 20) | (cellBytes[c + 2] << 10) | cellBytes[c + 3];
                            pathNodes[blockCount][1] = packed;
                            blockCount++;
                            hasBlock = true;
                            c += 3;
                        } else
                        if(cellBytes[c] == -11 || cellBytes[c] == -12)
                        {
                            int state = 0;
                            if(cellBytes[c] == -11)
                            {
                                if(cellBytes[c + 1] == 1)
                                    state = 8;
                                else
                                    state = 9;
                                cellFlags[cell - 1] = 1;
                                cellFlags[cell + 1] = 1;
                            } else
                            {
                                if(cellBytes[c + 1] == 1)
                                    state = 10;
                                else
                                    state = 11;
                                cellFlags[cell - mapWidth] = 1;
                                cellFlags[cell + mapWidth] = 1;
                            }
                            // Packs state<<20 | row<<10 | col, so row and column must stay below
                            // 1024. For example, state 8 at row 3, column 5 gives 8388608 + 3072 +
                            // 5 = 8391685.
                            decorList[decorCount] = (state << 20) | (i << 10) | j;
                            decorCount++;
                            hasGate = true;
                            c++;
                        } else
                        if(cellBytes[c] == -13)
                        {
                            firstValue = cellBytes[c + 1];
                            secondValue = cellBytes[c + 2];
                            thirdValue = cellBytes[c + 3];
                            cellData[i][j][3 * triggerCount] = (byte)firstValue;
                            cellData[i][j][3 * triggerCount + 1] = (byte)secondValue;
                            cellData[i][j][3 * triggerCount + 2] = (byte)thirdValue;
                            hitEvent++;
                            hasTrigger = true;
                            triggerCount++;
                            c += 3;
                        } else
                        if(cellBytes[c] == -14)
                        {
                            cellFlags[cell] = 6;
                            firstValue = cellBytes[c + 1];
                            enemyTable[pairCount][0] = (short)cell;
                            enemyTable[pairCount][1] = (short)firstValue;
                            pairCount++;
                            hasCreature = true;
                            c++;
                        } else
                        if(cellBytes[c] == -15)
                        {
                            pathSlot = cellBytes[c + 1];
                            pathPos[pathSlot] = (short)cell;
                            lastPathIndex++;
                            hasPathMark = true;
                            c++;
                        } else
                        if(cellBytes[c] == -16)
                        {
                            startCol = j;
                            startRow = i;
                            pathPos[0] = (short)(startRow * mapWidth + startCol);
                            startCell = startRow * mapWidth + startCol;
                            savedStart = startCell;
                            hasStart = true;
                        } else
                        if(cellBytes[c] == -17)
                        {
                            for(int jj = 0; jj < 3; jj++)
                                bridges[bridgeCount][jj] = cell;

                            bridgeCount++;
                            hasBridge = true;
                        } else
                        if(cellBytes[c] == -18)
                        {
                            for(int jj = 0; jj < 3; jj++)
                                bridges[bridgeCount][jj] = 0x10000000 | cell;

                            bridgeCount++;
                            hasBridge = true;
                        }
                        c++;
                    } while(true);
                    // Each flag is a boolean, so the trim for -10, -11/-12, -14, -15 and
                    // -16/-17/-18 is applied once per cell however often that marker appears. Only
                    // -13 is counted per occurrence. Markers must come after the tile bytes,
                    // because only the tail is cut.
                    if(hasBlock)
                        limit -= 4;
                    if(hasGate)
                        limit -= 2;
                    if(hasCreature)
                        limit -= 2;
                    if(hasPathMark)
                        limit -= 2;
                    if(hasTrigger)
                        limit -= triggerCount * 4;
                    if(hasStart || hasBridge)
                        limit--;
                    // On level 1, the array is made one byte shorter only when cellBytes[1] is '8' or
                    // ':'. The copy below drops the byte after such a marker.
                    if(currentLevel == 1)
                        if(cellBytes[1] == '8' || cellBytes[1] == ':')
                            grid[i][j] = new byte[limit - 1];
                        else
                            grid[i][j] = new byte[limit];
                    else
                        grid[i][j] = new byte[limit];
                    boolean skipNext = false;
                    skipped = 0;
                    // On level 1, '8' becomes tile 56, 57 or 58 in turn along the diagonals, and
                    // ':' becomes 60. The byte that follows is skipped, and the first byte is
                    // lowered by one to match. Other levels copy the bytes unchanged.
                    for(int k = 0; k < limit; k++)
                        if(currentLevel == 1)
                        {
                            if(skipNext)
                            {
                                skipNext = false;
                                skipped++;
                                continue;
                            }
                            if(cellBytes[k] == '8')
                            {
                                skipNext = true;
                                grid[i][j][0] = (byte)(cellBytes[0] - 1);
                                grid[i][j][k] = (byte)(56 + (i + j) % 3);
                            } else
                            if(cellBytes[k] == ':')
                            {
                                skipNext = true;
                                grid[i][j][0] = (byte)(cellBytes[0] - 1);
                                grid[i][j][k] = 60;
                            } else
                            {
                                grid[i][j][k - skipped] = cellBytes[k];
                            }
                        } else
                        {
                            grid[i][j][k] = cellBytes[k];
                        }

                }
            }

        }

        // cells sharing the same id get a common colour number in bits 6-11
        int colorNumber = 1;
        for(int k = 0; k < pairCount; k++)
        {
            if((cellFlags[enemyTable[k][0]] & 4032) > 0)
                continue;
            for(int r = 0; r < pairCount; r++)
                if(enemyTable[k][1] == enemyTable[r][1] && k != r)
                {
                    cellFlags[enemyTable[k][0]] |= colorNumber << 6;
                    cellFlags[enemyTable[r][0]] |= colorNumber << 6;
                    colorNumber++;
                    break;
                }

        }

        // Must run after the last readByte of this file.
        finishStringRead();
        return grid;
    }

    /**
     * With flag set, every slot is rerolled at once. Otherwise each slot is skipped when
     * nextRandom is even and changes only once its timer has passed. A changed slot gets type 1, 2
     * or 4 and a new deadline about 1000-2000 ms ahead.
     */
    private static void shuffleSlots(boolean flag)
    {
        int ac = 0;
        int g = 0;
        for(int j = bubbles.length - 1; j >= 0; j--)
        {
            ac = nextRandom();
            if(ac % 2 == 0 && !flag)
                continue;
            g = bubbles[j][slotTimer];
            if(currentTime >= g || flag)
            {
                ac = randomRange(1, 4);
                if(ac == 3)
                    ac = 4;
                bubbles[j][slotType] = ac;
                bubbles[j][slotTimer] = (int)(currentTime + (2000 - randomRange(0, 1000)));
            }
        }

    }

    /**
     * Draws s one character at a time. Each character is lifted by an offset from itemIds that
     * cycles once per 1000 ms, and each is 200 ms out of phase with the one before. charWidths
     * must hold at least s.length() entries.
     */
    private static void drawWavyText(int x, int y, String s, int anchor)
    {
        String ss = "";
        int g = 0;
        int factor = 0;
        int dd = 148;
        int len = s.length();
        for(int i = 0; i < len; i++)
        {
            ss = s.substring(i, i + 1);
            g = x + factor;
            factor += charWidths[i] + 1;
            int ttl = 1000;
            int dl = (int)((currentTime + i * 200) % ttl);
            // 8-bit fixed point keeps the table index below itemIds.length. For example, dl 500 on
            // a 20-entry table gives index 10.
            int idx = dl * itemIds.length << 8;
            int sidx = idx / ttl >> 8;
            int z = itemIds[sidx];
            // For example, an entry of 998 gives 998/499 = 2, and 2*148 >> 8 = 1 pixel of lift.
            z = z / 499 * dd >> 8;
            drawText(g, y - z, ss, anchor);
        }

    }

    private static void initMenuLayout()
    {
        int slotInset = 8;
        int w = 17;
        int h = 9;
        int totalrows = 40;
        int totalcols = 29;
        // Finds the largest row count with 17*rows <= 128, which is 7 (119 px). The margin is then
        // (128-119)/2 = 4, and 29/9 gives 3 rows of slots.
        do
            totalrows--;
        while(w * totalrows > 128);
        bubbleRows = totalrows;
        bubbleCols = totalcols / h;
        int edgedelta = (128 - bubbleRows * w) / 2;
        int abase = 114;
        if(hillImage == null)
            hillImage = loadImageById((short)-13561, (short)1748);
        if(arrowImage == null)
            arrowImage = loadImageById((short)-16885, (short)29656);
        bubbles = new int[bubbleRows * bubbleCols][4];
        iconWidths = new int[3];
        if(playerFrames != null)
        {
            iconWidths[0] = playerFrames[1][0].getWidth() / 2;
            iconWidths[1] = playerFrames[2][0].getWidth() / 2;
            iconWidths[2] = playerFrames[4][0].getWidth() / 2;
        } else
        {
            iconWidths[0] = 5;
            iconWidths[1] = 5;
            iconWidths[2] = 5;
        }
        int xx = 0;
        int yy = 0;
        String tmp = "";
        int len = titleString.length();
        for(int j = bubbles.length - 1; j >= 0; j--)
        {
            xx = 128 - edgedelta - (j % bubbleRows) * w - slotInset;
            yy = abase - (j / bubbleRows * h + h);
            // Each slot is moved by randomRange(0, 2) - 1 on each axis, so the grid looks slightly
            // uneven.
            int jitterX = randomRange(0, 2) - 1;
            int jitterY = randomRange(0, 2) - 1;
            bubbles[j][slotX] = xx + jitterX;
            bubbles[j][slotY] = yy + jitterY;
        }

        for(int i = 0; i < len; i++)
        {
            tmp = titleString.substring(i, i + 1);
            charWidths[i] = measureText(tmp, 0);
        }

        initTime = elapsedMs();
        // All slot types and timers must be set before the first frame draws them.
        shuffleSlots(true);
        initialized = true;
    }

    private static void releaseIntro()
    {
        charWidths = null;
        iconWidths = null;
        bubbles = (int[][])null;
        playerFrames = (Image[][])null;
        collectGarbage();
        initialized = false;
    }

    public static void runMenu()
    {
        if(!menuReady)
            initMenu();
        do
        {
            if(menuDone)
                break;
            updateMenu();
        } while(true);
        freeMenu();
    }

    /**
     * Draws one menu item per call until the page is full or the list ends. After that the call
     * only handles keys: 64 pages forward, 32 pages back, and pick 1 closes the menu.
     */
    private static void updateMenu()
    {
        int ID = 0;
        if(loading)
        {
            loading = false;
            // Pauses 2000 ms before the first page is drawn.
            sleep(2000L);
            menuRefresh = true;
            menuRedraw = true;
        }
        // the items of a page are drawn one per frame until the page is complete
        if(menuRedraw)
        {
            if(menuRefresh)
            {
                setColorRgb(44, 76, 112);
                setClip(0, 0, 128, 128);
                fillRect(0, 0, 128, 128);
                drawScrollBar();
                itemCursor = pageStarts[pageIndex];
                menuRefresh = false;
            }
            drawMenuItem(menuItems[itemCursor]);
            itemCursor++;
            if(itemCursor != pageStarts[pageIndex] + itemsPerPage && itemCursor != menuItems.length)
                pickPendingKey(-1, -1);
            else
            {
                menuRedraw = false;
                pickPendingKey(1, -1);
            }
            resetKeys();
            setClip(0, 0, 128, 128);
            updateFrame();
            return;
        }
        advanceKeys();
        ID = pickPendingKey(1, -1);
        if(ID == 1)
        {
            menuDone = true;
            resetKeys();
        } else
        if(isKeyJustPressed(64))
        {
            // pageStarts always ends with -1 entries, so this finds the last page without a bounds
            // check.
            if(pageStarts[pageIndex + 1] != -1)
            {
                pageIndex++;
                menuRefresh = true;
                menuRedraw = true;
            }
        } else
        if(isKeyJustPressed(32) && pageIndex > 0)
        {
            pageIndex--;
            menuRefresh = true;
            menuRedraw = true;
        }
    }

    private static void drawMenuItem(String item)
    {
        int vspace = 4;
        int bubbleY = 128 - (vspace + itemsPerPage * 14 + menuPadding + fontBaseline[1]);
        bubbleY /= 2;
        int bubbleX = 10;
        bubbleY += (itemCursor - pageStarts[pageIndex]) * 14 + 2;
        setClip(bubbleX, bubbleY, menuWidth, 15);
        drawText(bubbleX, bubbleY, item, 1);
    }

    private static void drawScrollBar()
    {
        int yExt = 1;
        int yBegin = 42 - yExt;
        int yEnd = 84 - yExt;
        int hh = yEnd - yBegin;
        int ww = 3;
        int barx = 121;
        int offx = 0;
        int offyUp = yBegin - 4 - 1;
        int offyDown = yEnd + ww + 1;
        int offy = offyUp;
        drawImage(scrollImages[0], barx + offx, offy, 0);
        offy = offyDown;
        drawImage(scrollImages[2], barx + offx, offy, 0);
        // Gives ceil(items / itemsPerPage) pages in 16.16 fixed point. The thumb moves over
        // hh = 83 - 41 = 42 px, and the last page, or a single one, puts it exactly at yEnd.
        int pages = fixedDiv(menuItems.length + itemsPerPage - 1 << 16, itemsPerPage << 16) >> 16;
        int pageStep = fixedDiv(hh << 16, Math.max(pages - 1, 1) << 16);
        offy = yBegin + (fixedMul(pageStep, pageIndex << 16) >> 16);
        if(pageIndex + 1 == pages)
            offy = yEnd;
        drawImage(scrollImages[1], barx, offy, 0);
    }

    private static void initMenu()
    {
        int i = 0;
        int k = 0;
        int page = 0;
        menuWidth = 108;
        menuReady = true;
        menuDone = false;
        menuPadding = 19;
        if(scrollImages == null)
        {
            scrollImages = new Image[3];
            for(k = 0; k < 3; k++)
                scrollImages[k] = loadImage((new StringBuffer()).append("scrollBar").append(k).append(".pim").toString(), (new StringBuffer()).append("scrollBar").append(k).append(".ppl").toString());

        }
        menuItems = wrapText(menuWidth, getString(0x20000), 1);
        // Rows that fit in 124 px after the padding and the font baseline, with each row 14 px
        // plus the baseline.
        itemsPerPage = (124 - menuPadding - fontBaseline[1]) / (14 + fontBaseline[1]);
        // The two extra entries leave at least one -1 after the last page start. For example, 10
        // items at 4 per page give starts 0, 4, 8, -1.
        pageStarts = new int[menuItems.length / itemsPerPage + 2];
        for(i = 0; i < pageStarts.length; i++)
            pageStarts[i] = -1;

        k = 0;
        page = 0;
        pageStarts[page] = 0;
        while(k < menuItems.length - itemsPerPage) 
        {
            k += itemsPerPage;
            page++;
            pageStarts[page] = k;
        }
        pageIndex = 0;
        menuRedraw = true;
        menuRefresh = true;
    }

    /**
     * Clears menuReady so the next runMenu reloads the scroll images and wraps the text again.
     */
    private static void freeMenu()
    {
        setClip(0, 0, 128, 128);
        menuReady = false;
        menuDone = false;
        pageStarts = null;
        scrollImages = null;
        menuItems = null;
    }
    



    public static boolean playIntro(boolean isFocusOn) {
        if (bgImage == null) {
            loadImages();
        }

        int groundShift = 0;
        int sceneHeight = 34;
        long now = nowMillis();
        if (startTime == -1L) {
            startTime = now;
        }

        // Drops from centerY to 0 over the first 2000 ms after startTime, then clamps at 0. With
        // centerY 64 and 1000 ms elapsed it gives 64 - 64*1000/2000 = 32, so the whole scene
        // slides up into place.
        sceneYOffset = cameraScreenCenterY - cameraScreenCenterY * (int) (now - startTime) / 2000;
        if (sceneYOffset < 0) {
            sceneYOffset = 0;
        }

        setColorRgb(99, 169, 252);
        fillRect(0, 0, 128, 128);

        for (int i = 0; i < yOffsets.length; i++) {
            // Each cloud sways on its own period, so they drift out of step. now % periods[i]
            // keeps the sample time inside the curve, and with two sway points the cloud moves
            // linearly from 128 to -100 across one period.
            int cloudX = sampleCurve(swayValues, (int) (now % periods[i]), periods[i]);
            int cloudY = yOffsets[i] + sceneYOffset;
            drawImage(stateIcons[imageIndex[i]], cloudX, cloudY, 0);
        }

        int x = centerX - 17;
        // With sceneHeight 34 this is 80 - 8*3 = 56 because of integer division, so groundShift
        // stays 0. The shift only applies when groundY would fall above 54.
        int groundY = 80 - sceneHeight / 4 * 3;
        if (groundY < 54) {
            groundShift = 54 - groundY + 2;
        }

        drawImage(groundImage, x, groundY + groundShift + sceneYOffset, 0);
        drawBackground();
        int walked = 0;
        int direction = 2;
        if (pressTime < now) {
            // Sprite walk speed is 128 px per 2000 ms. pressTime can lie in the future (a random
            // delay set in case -1), and then walked stays 0 until that time arrives.
            walked = (int) (now - pressTime) * 128 / 2000;
        }

        int frame;
        if (!introWaiting) {
            // Cycles through three walk frames, changing every 100 ms. While introWaiting is set
            // the last walking frame is held instead.
            frame = (int) (now / 100L % 3L);
        } else {
            frame = lastFrame;
        }

        switch (hoverIndex) {
            // State -1 picks a side at random, either walking in from the left (0) or from the
            // right (1), and waits 500 to 2000 ms. x is moved far off screen so nothing visible is
            // drawn for this frame.
            case -1:
                hoverIndex = nextRandom() % 2;
                pressTime = now + randomRange(500, 2000);
                direction = 2;
                frame = 0;
                x = -5000;
                break;
            case 0:
                direction = 0;
                x = -centerX + walked;
                if (introSide == -1) {
                    introSide = 0;
                }

                // On reaching the stop point the walker either pauses (state 2) or walks straight
                // on off the right edge (state 3). pressTime is reset so walked restarts from 0 at
                // the current position.
                if (x >= centerX - 36) {
                    if (nextRandom() % 2 == 0) {
                        hoverIndex = 2;
                        introWaiting = true;
                        x = centerX - 36;
                    } else {
                        hoverIndex = 3;
                        pressTime = now;
                    }
                }

                lastFrame = frame;
                break;
            case 1:
                direction = 1;
                x = centerX + 128 - walked;
                if (introSide == -1) {
                    introSide = 1;
                }

                if (x <= centerX) {
                    hoverIndex = 4;
                    pressTime = now;
                }

                lastFrame = frame;
                break;
            // This is a timed pause of 3500 ms. Before 1800 ms the walker keeps facing the side it
            // came from, then it turns through frames 0, 1 and 2, and after that it leaves through
            // state 3.
            case 2:
                {
                    long time = now;
                    x = centerX - 36;
                    if (time > pressTime + 3500L) {
                        direction = 2;
                        frame = 2;
                        hoverIndex = 3;
                        introWaiting = false;
                        pressTime = now;
                        break;
                    }
                    if (time > pressTime + 3000L) {
                        direction = 2;
                        frame = 2;
                        break;
                    }
                    if (time > pressTime + 2400L) {
                        direction = 2;
                        frame = 1;
                        break;
                    }
                    if (time > pressTime + 1800L) {
                        direction = 2;
                        frame = 0;
                        break;
                    }
                    direction = introSide;
                    break;
                }
            case 3:
                direction = 0;
                x = centerX - 36 + walked;
                if (x > 128) {
                    // After the walker leaves the screen the cycle goes back to -1, so a new
                    // random walk-on is scheduled.
                    hoverIndex = -1;
                    introSide = -1;
                }
                break;
            case 4:
                direction = 1;
                x = centerX - walked;
                if (x < -36) {
                    hoverIndex = -1;
                    introSide = -1;
                }
                break;
            default:
                break;
        }

        if (hoverIndex >= 0) {
            int spriteY = 128 - sceneHeight * 3 / 5 - 25 + sceneYOffset;
            int shadowWidth = 28;
            // Centres the 28 px shadow inside the 36 px sprite box after removing the marker
            // margins: (36-5-9-28)/2 = -3.
            int shadowPad = (36 - markerWidth - markerOffset - shadowWidth) / 2;
            int shadowHeight = 4;
            int shadowShift = 0;
            // introSide 0 (entered from the left) uses the left marker margin, and 1 uses the
            // right margin. Any other value leaves the shadow unshifted.
            if (introSide != 0 && introSide != 2 && introSide != 3) {
                if (introSide == 1 || introSide == 4) {
                    shadowShift = markerOffset + shadowPad;
                }
            } else {
                shadowShift = markerWidth + shadowPad;
            }

            setColorRgb(102, 100, 62);
            graphics.fillArc(x + shadowShift, spriteY + (25 - shadowHeight / 2), shadowWidth, shadowHeight, 0, 360);
            // Aligns the bottom of the sprite to a 25 px baseline whatever height the frame image
            // has.
            int top = 25 - menuIcons[direction][frame].getHeight();
            drawImage(menuIcons[direction][frame], x, spriteY + top, 0);
        }

        // The title only drops in once the scene has finished sliding up, and only while focus is
        // on.
        if (sceneYOffset == 0 && isFocusOn) {
            ++dialogBoxVelX;
            dialogBoxY += dialogBoxVelX;
            if (dialogBoxY > 0) {
                dialogBoxY = 0;
                // A bouncing fall. Velocity grows by 1 each frame, and on hitting 0 it reverses
                // with 80% damping, for example 10 becomes -8. Integer truncation means it
                // eventually comes to rest at exactly 0.
                dialogBoxVelX = -80 * dialogBoxVelX / 100;
            }

            int titleX = centerX - 52;
            int titleY = dialogBoxY * 54 / 100;
            drawImage(bgImage, titleX, titleY, 0);
            // Returns true only on frames where the title has fully settled and the prompt is
            // drawn.
            if (dialogBoxY == 0 && dialogBoxVelX == 0) {
                int promptX = centerX - 56;
                drawImage(dialogImage, promptX, 100, 0);
                return true;
            }
        }

        return false;
    }

    public static void drawTitle() {
        if (bgImage == null) {
            loadImages();
        }

        setColorRgb(99, 169, 252);
        fillRect(0, 0, 128, 128);
        drawImage(dialogImage, centerX - 56, 100, 0);
    }

    public static void drawBackground() {
        int i = 0;
        int tileX = 0;
        while (tileX < 128) {
            // Tiles arrowImage every 21 px starting at -10, so the row covers the 128 px width
            // with a partial tile at each edge. The loop stops after drawing the first tile that
            // starts at or beyond x 128.
            tileX = 21 * i - 10;
            int tileY = 100 + sceneYOffset;
            drawImage(arrowImage, tileX, tileY, 0);
            i++;
        }

        int hillX = centerX - 46;
        drawImage(hillImage, hillX, 94 + sceneYOffset, 0);

    }

    // Linear interpolation between evenly spaced curve points over the given period
    public static int sampleCurve(int[] points, int time, int period) {
        int value = 0;
        int index;
        int nextIndex;
        if (time < 0) {
            value = points[0];
        } else if (time >= period) {
            value = points[points.length - 1];
        } else {
            // Segment index for the given time: n points make n - 1 segments. With 2 points and
            // period 1000, time 600 gives index 0, 60% of the way from the first point to the last.
            index = (points.length - 1) * time / period;
            nextIndex = index + 1;
            if (nextIndex == points.length) {
                value = points[index];
            } else {
                value = points[index];
                int delta = points[nextIndex] - value;
                int step = period / (points.length - 1);
                // Fraction of the way through the current segment, each segment being
                // period/(points.length - 1) long. Integer math truncates toward zero.
                value += delta * (time - index * step) / step;
            }
        }

        return value;
    }

    public static boolean isSettled() {
        return sceneYOffset == 0 && dialogBoxY == 0 && dialogBoxVelX == 0;
    }

    public static void advancePath() {
        int nextNode = 0;
        int prevNode = 0;
        int distance = 0;
        int position;
        // Positions are 16.16 fixed point. Vertical states 3 and 4 track cursorPosY, and all other
        // states track cursorPosX.
        if (animState != 3 && animState != 4) {
            position = cursorPosX;
        } else {
            position = cursorPosY;
        }

        for (int i = 0; i < blockCount; ++i) {
            // The low 16 bits of a path node hold its cell index. The top 4 bits carry the node
            // state that is written below.
            int cell = pathNodes[i][0] & '\uffff';
            int col = cell % mapColumns;
            int row = cell / mapColumns;
            if (pathPtr > 0) {
                if (animState != 1 && animState != 2) {
                    // Node matching compares the path row and column against the integer part of
                    // the cursor, taken with >> 16.
                    if (row == pathRows[pathPtr - 1] && col == cursorPosX >> 16) {
                        prevNode = i;
                    }
                } else if (col == pathRows[pathPtr - 1] && row == cursorPosY >> 16) {
                    prevNode = i;
                }
            }

            if (pathPtr < blockCount && pathRows[pathPtr] > -1) {
                if (animState != 1 && animState != 2) {
                    if (row == pathRows[pathPtr] && col == cursorPosX >> 16) {
                        nextNode = i;
                    }
                } else if (col == pathRows[pathPtr] && row == cursorPosY >> 16) {
                    nextNode = i;
                }
            }
        }

        if (pathPtr > 0) {
            int passed;
            if (animState != 3 && animState != 1) {
                passed = position - (pathRows[pathPtr - 1] << 16);
            } else {
                passed = (pathRows[pathPtr - 1] << 16) - position;
            }

            // More than one whole cell past the previous node, so that node is marked with state 3
            // in the top nibble (0x30000000) and its cell bits are kept.
            if (passed > 65535) {
                pathNodes[prevNode][0] = pathNodes[prevNode][0] & '\uffff' | 805306368;
            }
        }

        if (pathPtr != blockCount) {
            if (pathRows[pathPtr] > -1) {
                if (animState != 3 && animState != 1) {
                    distance = (pathRows[pathPtr] << 16) - position;
                } else {
                    distance = position - (pathRows[pathPtr] << 16);
                }

                // Within one cell of the next node. A facing enemy whose node is in state 1 blocks
                // the move, and the cursor is clamped to stay 49151, three quarters of a cell,
                // away. Otherwise the node is set to state 2 (0x20000000).
                if (distance <= 65535) {
                    if (enemyFacing[nextNode]) {
                        if (pathNodes[nextNode][0] >> 28 == 1) {
                            hitTrap = false;
                            blockedNode = nextNode;
                            attackDirection = animState;
                            if (animState == 3 && cursorPosY - distance < 49151) {
                                cursorPosY = 49151 + distance;
                            } else if (animState == 4 && cursorPosY - distance < 49151) {
                                cursorPosY = -49151 + distance;
                            } else if (animState == 1 && cursorPosX - distance < 49151) {
                                cursorPosX = 49151 + distance;
                            } else if (animState == 2 && cursorPosX - distance < 49151) {
                                cursorPosX = -49151 + distance;
                            }
                        }
                    } else {
                        pathNodes[nextNode][0] = pathNodes[nextNode][0] & '\uffff' | 536870912;
                    }
                }
            }

            // A negative distance means the cursor has passed the next node, so the path moves on
            // to the following one.
            if (distance < 0) {
                ++pathPtr;
            }

        }
    }

    public static void chooseTarget(boolean horizontal) {
        int step;
        int step2;
        // States 3 and 1 scan toward lower indices, and the other states scan toward higher ones.
        // step2 looks two cells ahead to detect a type-7 cell.
        if (animState != 3 && animState != 1) {
            step = 1;
            step2 = 2;
        } else {
            step = -1;
            step2 = -2;
        }

        int pos;
        int cell;
        if (horizontal) {
            pos = bridgeX;

            do {
                pos += step;
                cell = bridgeY * mapColumns + pos;
            } while ((cellFlags[cell + step] & 63) <= 0 && (cellFlags[cell + step2] & 63) != 7 && pieceType != 14);

            doorPaths[activeUnit][lastFireX] = pos;
            doorPaths[activeUnit][lastFireX + 1] = cursorPosY >> 16;
        } else {
            pos = bridgeY;

            do {
                pos += step;
                cell = pos * mapColumns + bridgeX;
            } while ((cellFlags[cell + step * mapColumns] & 63) <= 0 && (cellFlags[cell + step2 * mapColumns] & 63) != 7 && pieceType != 14);

            doorPaths[activeUnit][lastFireX] = cursorPosX >> 16;
            doorPaths[activeUnit][lastFireX + 1] = pos;
        }

        pos = bridgeY * mapColumns + bridgeX;
        cell = doorPaths[activeUnit][lastFireX + 1] * mapColumns + doorPaths[activeUnit][lastFireX];
        // Marks the target cell with the piece type, with bit 30 set to show a piece is in flight.
        // That bit is toggled off by updateMovingUnits on arrival.
        cellFlags[cell] = pieceType | 1073741824;
    }

    public static void tryAttach() {
        int fullDist;
        int currentDist;
        if (animState != 1 && animState != 2) {
            fullDist = abs((anchorY << 16) - (targetRow << 16));
            currentDist = abs((anchorY << 16) - cursorPosY);
        } else {
            fullDist = abs((anchorX << 16) - (targetColumn << 16));
            currentDist = abs((anchorX << 16) - cursorPosX);
        }

        // Attaches once the cursor is within one cell (65536) of the far end of the span.
        if (currentDist > fullDist - 65536) {
            int fromCell = mapColumns * doorPaths[lastDoorSlot][alignTargetX + 1] + doorPaths[lastDoorSlot][alignTargetX];
            int toCell = mapColumns * doorPaths[lastDoorSlot][lastFireX + 1] + doorPaths[lastDoorSlot][lastFireX];
            doorPaths[lastDoorSlot][activeSlot] = animState;
            // Bits 22 to 27 of a cell hold its bridge index, which is moved here from the source
            // cell to the target cell.
            int bridge = (cellFlags[fromCell] & 0xfc00000) >> 22;
            cooldowns[lastDoorSlot] = bridge;
            if (pieceType == 15) {
                // Piece type 15 sets bit 28 on the bridge target cell.
                bridges[bridge][2] = toCell | 268435456;
            } else {
                bridges[bridge][2] = toCell;
            }

            cellFlags[fromCell] = 0;
            cellFlags[toCell] |= bridge << 22;
            pushStarted = false;
            ++activeCount;
            elapsedA = currentTime;
            if (!soundPending) {
                playSound(1, 1);
                soundPending = true;
            }
        }

    }

    public static void updateMovingUnits() {
        for (int slot = 0; slot < doorSlotCount; slot++) {
            int animType = doorPaths[slot][activeSlot];
            if (animType < 1) {
                continue;
            }

            int direction;
            if (animType == 1 || animType == 3) {
                direction = 1;
            } else {
                direction = -1;
            }

            int oldDist, newDist;

            if (animType != 1 && animType != 2) {
                // Moves 4 cells (262144 in 16.16) per 1000 speed units each tick. For example,
                // speed 250 gives 65536, which is one cell.
                long move = 262144 * speed / 1000;
                oldDist = abs((doorPaths[slot][lastFireX + 1] << 16) - (doorPaths[slot][alignTargetX + 1] << 16));
                doorPaths[slot][pathYSlot + 1] = (int) (doorPaths[slot][pathYSlot + 1] - move * direction);
                newDist = abs(doorPaths[slot][pathYSlot + 1] - (doorPaths[slot][alignTargetX + 1] << 16));
            } else {
                long move = 262144 * speed / 1000;
                oldDist = abs((doorPaths[slot][lastFireX] << 16) - (doorPaths[slot][alignTargetX] << 16));
                doorPaths[slot][pathYSlot] = (int) (doorPaths[slot][pathYSlot] - move * direction);
                newDist = abs(doorPaths[slot][pathYSlot] - (doorPaths[slot][alignTargetX] << 16));
            }

            // Arrival is detected when the distance to the aligned target stops shrinking, meaning
            // the piece has reached or passed it. The slot is then cleared completely, and an
            // animType of 0 marks it as free.
            if (newDist >= oldDist) {
                int steering = doorPaths[slot][lastFireX + 1] * mapColumns + doorPaths[slot][lastFireX];
                cellFlags[steering] ^= 0x40000000;

                activeCount--;
                cooldowns[slot] = -1;
                if (activeCount == 0) {
                    // When the last moving piece finishes, the elapsed timer is reset.
                    elapsedA = 0L;
                }

                for (int i = doorPaths[slot].length - 1; i >= 0; i--) {
                    doorPaths[slot][i] = 0;
                }
            }
        }
    }

    public static void playTransition(int kind) {
        if (!gameWon) {
            long start = nowMillis();

            // Blocking loop that redraws with progress running from 0 to 999 until popupDelay ms
            // have passed. The final frame at 1000 is drawn explicitly afterwards, and gameWon
            // skips the whole effect.
            for (int elapsed = (int) (nowMillis() - start); elapsed < popupDelay; elapsed = (int) (nowMillis() - start)) {
                drawTransitionFrame(kind, 1000 * elapsed / popupDelay);
                updateFrame();
            }

            drawTransitionFrame(kind, 1000);
            updateFrame();
            startTransition(kind);
        }
    }

    public static void drawTransitionFrame(int kind, int progress) {
        switch (kind) {
            case 0:
                drawWipeIn(progress);
                break;
            case 1:
                drawWipeOut(progress);
                break;
            default:
                break;
        }

    }

    public static void startTransition(int kind) {
        transitionKind = kind;
        // A value of -1 tells drawTransitionEnd to latch the start time on its first call.
        transitionStart = -1L;
    }

    public static void drawTransitionEnd() {
        if (!gameWon) {
            if (transitionStart == -1L) {
                transitionStart = nowMillis();
            }

            int elapsed = (int) (nowMillis() - transitionStart);
            if (elapsed > popupDelay) {
                return;
            }

            int progress = elapsed * 1000 / popupDelay;
            // Progress above 1000 plays the reverse half of the transition, from 1000 to 2000.
            drawTransitionFrame(transitionKind, 1000 + progress);
            pickPendingKey(-1, -1);
        }
    }

    public static void drawWipeIn(int progress) {
        int edge = progress * 128 / 1000;
        setColor(16777215);
        setClip(0, 0, 128, 128);
        fillRect(edge - 128, 0, 128, 128);
        int stripeX = edge + 1;
        // The wipe in leads a white block with stripes of width 6 down to 1 spaced 8 px apart. In
        // the second half the stripes trail behind the block instead.
        if (progress > 1000) {
            int offset = 129;
            for (int width = 6; width > 0; width--) {
                fillRect(edge - offset - width, 0, width, 128);
                offset += width + (8 - width);
            }
        } else {
            for (int width = 6; width > 0; width--) {
                fillRect(stripeX, 0, width, 128);
                stripeX += width + (8 - width);
            }
        }

    }

    public static void drawWipeOut(int progress) {
        if (progress > 1000) {
            // The second half mirrors the first, so bars shrink back. 1500 maps to 500.
            progress = 2000 - progress;
        }

        // Bars span 33 px of each 32 px band at full progress, so they overlap and cover the
        // screen completely.
        int barHeight = progress * 33 / 1000;
        setColor(16777215);
        setClip(0, 0, 128, 128);

        for (int y = 0; y < 128; y += 32) {
            fillRect(0, y, 128, barHeight);
        }

    }

    public static void triggerCell(int col, int row, int key, int timeoutToken) {
        int target = timeoutToken * mapColumns + key;
        int source = row * mapColumns + col;

        for (int i = 0; i < pendingQueue.length; ++i) {
            if (pendingQueue[i] == 0) {
                // Packs the target cell in the high 16 bits and the source cell in the low 16
                // bits. Cell indices must fit in 16 bits, and 0 means an empty slot, so a queue
                // that is full silently drops the entry.
                pendingQueue[i] = target << 16 | source;
                ++markerPending;
                break;
            }
        }

    }

    public static void processPending() {
        boolean done = false;

        while (!done) {
            // Entries are consumed in order starting at pendingIndex. Each one fires once the cursor
            // has passed its source cell in the direction of travel.
            int col = (pendingQueue[pendingIndex] & '\uffff') % mapColumns;
            int row = (pendingQueue[pendingIndex] & '\uffff') / mapColumns;
            if (markerPending == 0) {
                break;
            }

            if (animState != 4 && animState != 2) {
                if (animState != 3 && animState != 1) {
                    // For any other animState nothing fires this frame.
                    break;
                }

                if (cursorPosX <= col << 16 && cursorPosY <= row << 16) {
                    fireTile((pendingQueue[pendingIndex] >> 16) % mapColumns, (pendingQueue[pendingIndex] >> 16) / mapColumns);

                    if (actionDone2) {
                        if (lastSideLeft) {
                            playSound(2, 1);
                        } else {
                            playSound(3, 1);
                        }

                        lost = true;
                    }

                    pendingQueue[pendingIndex] = 0;
                    ++pendingIndex;
                    continue;
                } else {
                    done = true;
                    continue;
                }
            } else if (cursorPosX >= col << 16 && cursorPosY >= row << 16) {
                fireTile((pendingQueue[pendingIndex] >> 16) % mapColumns, (pendingQueue[pendingIndex] >> 16) / mapColumns);

                if (actionDone2) {
                    if (lastSideLeft) {
                        playSound(2, 1);
                    } else {
                        playSound(3, 1);
                    }

                    lost = true;
                }

                pendingQueue[pendingIndex] = 0;
                ++pendingIndex;
                continue;
            } else {
                done = true;
            }
        }

    }

    private static void fireTile(int x, int y) {
        // A cell holds up to 4 triggers of 3 bytes each: x, y and effect. The byte after each
        // trigger is non-zero when another trigger follows.
        for (int i = 0; i < 12; i += 3) {
            int trigX = cellData[y][x][i];
            int trigY = cellData[y][x][i + 1];
            int effectType = cellData[y][x][i + 2];
            boolean toggled = false;
            int tileIdx = trigY * mapColumns + trigX;

            switch (effectType) {
                // Effect 0 flips a tile 8 to 9 or 10 to 11 and back, and records which way it
                // went. Effect 1 only forces 9 to 8 and 11 to 10, and effect 2 only forces the
                // reverse.
                case 0:
                    actionDone2 = true;
                    if ((cellFlags[tileIdx] & 63) == 8) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 9;
                        toggled = true;
                        lastSideLeft = false;
                    } else if ((cellFlags[tileIdx] & 63) == 9) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 8;
                        toggled = true;
                        lastSideLeft = true;
                    } else if ((cellFlags[tileIdx] & 63) == 10) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 11;
                        toggled = true;
                        lastSideLeft = false;
                    } else if ((cellFlags[tileIdx] & 63) == 11) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 10;
                        toggled = true;
                        lastSideLeft = true;
                    }
                    --markerPending;
                    break;
                case 1:
                    actionDone2 = true;
                    if ((cellFlags[tileIdx] & 63) == 9) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 8;
                        toggled = true;
                    } else if ((cellFlags[tileIdx] & 63) == 11) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 10;
                        toggled = true;
                    } else {
                        actionDone2 = false;
                    }
                    lastSideLeft = true;
                    --markerPending;
                    break;
                case 2:
                    actionDone2 = true;
                    if ((cellFlags[tileIdx] & 63) == 8) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 9;
                        toggled = true;
                    } else if ((cellFlags[tileIdx] & 63) == 10) {
                        cellFlags[tileIdx] = cellFlags[tileIdx] & -64 | 11;
                        toggled = true;
                    } else {
                        actionDone2 = false;
                    }
                    lastSideLeft = false;
                    --markerPending;
                    break;
                default:
                    actionDone2 = false;
                    break;
            }

            if (toggled) {
                int setIdx = y * mapColumns + x;
                // Source cells with type 73 or 74 schedule a follow-up event 700 ms later in a
                // free slot of exitSlots.
                int slot = 0;
                while (slot < exitSlots.length && exitSlots[slot][1] != 0) {
                    ++slot;
                }
                if (levelBytes[y][x][1] == 73) {
                    hitCol = x; hitRow = y; hitEvent = 76;
                    hitFlag = true;
                    exitSlots[slot][0] = tileIdx;
                    exitSlots[slot][1] = (int) (currentTime + 700L);
                    exitSlots[slot][2] = setIdx;
                    ++collectedC;
                } else if (levelBytes[y][x][1] == 74) {
                    hitCol = x; hitRow = y; hitEvent = 77;
                    hitFlag = true;
                    exitSlots[slot][0] = tileIdx;
                    exitSlots[slot][1] = (int) (currentTime + 700L);
                    exitSlots[slot][2] = setIdx;
                    ++collectedC;
                }
            }

            for (int j = 0; j < decorCount; ++j) {
                if ((decorList[j] & 1023) == trigX && (decorList[j] >> 10 & 1023) == trigY && toggled) {
                    bagActive[j] = true;
                    break;
                }
            }

            doorAnimStartTime = currentTime;
            ++doorAnimCount;
            if (cellData[y][x][i + 3] == 0) {
                break;
            }
        }

    }

    public static void updateTimedEvents() {
        for (int i = 0; i < exitSlots.length; ++i) {
            // A due time of 0 marks a free slot. The event raised depends on whether the source
            // cell type matches eventMatchType.
            if (exitSlots[i][1] != 0 && currentTime >= exitSlots[i][1]) {
                int x = exitSlots[i][2] % mapColumns;
                int y = exitSlots[i][2] / mapColumns;
                if (levelBytes[y][x][1] == eventMatchType) {
                    hitCol = x; hitRow = y; hitEvent = eventRetryEvent;
                    hitFlag = true;
                    exitSlots[i][0] = 0;
                    exitSlots[i][1] = 0;
                    exitSlots[i][2] = 0;
                    --collectedC;
                } else {
                    hitCol = x; hitRow = y; hitEvent = downKeyCode;
                    hitFlag = true;
                    exitSlots[i][0] = 0;
                    exitSlots[i][1] = 0;
                    exitSlots[i][2] = 0;
                    --collectedC;
                }
            }
        }

    }



    /**
     * Drops every entry held in memory, so later reads go to the archives again. seekFile runs it
     * once when needsInit is set.
     */
    public static void cleanup() {
        needsInit = false;
        allocateCache(fileCount);
    }

    // Ends the screen loops, so initGame returns and run() ends the MIDlet.
    public static void exitApplication() {
        quitRequested = true;
    }

    public static void loadUiImages() {
        loadTileImages();
        loadLevelSprites();
    }

    // The next renderFrame draws every map cell again instead of copying the cached ones.
    public static void resetView() {
        needsRedraw = true;
    }

    /**
     * True only on the frame on which the bit went from clear to set.
     */
    public static boolean isKeyJustPressed(final int mask) {
        return (keyPressed & mask) > 0 && (keysPrev & mask) == 0;
    }
}
