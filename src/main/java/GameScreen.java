import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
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

/**
 * Runs the game loop on its own thread. All state is static, so only one instance is in use at a
 * time, and the constructor records it in instance.
 */
public class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static boolean running = true;
    private static int midiLoaded;
    private static int sfxLoaded;
    private static int soundCount;
    private static int currentSound;
    private static long lastPlayTime;
    private static int[] loops;
    private static boolean[] blockedFlags;
    private static boolean[] dirtySlots;
    private static boolean[] completedLevels;
    private static int[] spriteX;
    private static int[] soundTypes;
    private static String[] soundNames;
    private static int playerCount;
    private static Sound[] sounds;
    private static Player[] players;
    private static Player[] midiPlayers;
    public static DataInputStream cacheStream = null;
    public static int entrySize;
    public static boolean needsInit = false;
    public static int cacheOffset = -1;
    public static int currentFileId = -1;
    public static int currentFile = -1;
    public static boolean fileCached;
    public static byte[][] fileCache;
    public static int itemCount = 0;
    public static short[] entryIds;
    public static byte[] entryFlags;
    public static int[] animSteps;
    public static byte[] byteBuffer;
    public static int[] entrySizes;
    public static int entryCount;
    private static int crcPoly = 4129;
    private static int[] crcTable = new int[256];
    public static String[] strings;
    public static byte[] stateData;
    public static int currentLayer = -1;
    public static String labelText;
    public static short scrollOffset;
    public static int levelIndex;
    public static int scratchY;
    public static int frameCounter;
    private static int lastGroup;
    private static int currentGroup;
    private static int currentFrame;
    private static int[][][] frameKeys;
    private static int[][][] groupRanges;
    private static int[][] groupFrames;
    private static byte[][] frameKeyA;
    private static byte[][] frameKeyB;
    private static int[] groupDefault;
    private static int[] groupExtra;
    private static boolean[] groupFlags;
    private static int pendingKeyA;
    private static int pendingKeyB;
    public static int[] softKeyWidths;
    public static int[] softKeyHeights;
    public static Image[] iconImages;
    public static boolean loading;
    public static long lastFrameTime;
    public static long frameTime;
    public static int keyPressed = 0;
    public static int keyReleased = 0;
    public static int frameCount = 0;
    public static int fireKeys = 0;
    public static final short[][] keyCodeGroups = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    public static Graphics graphics;
    public static int cameraX2;
    public static int offsetX;
    public static int cameraX3;
    public static int cameraY2;
    public static int camZ;
    public static int cellCountX2;
    public static int cellCountY2;
    public static int cellCountZ;
    public static int cellSpan;
    public static int targetY3;
    public static int sheepCount;
    public static int startOffset;
    public static int durationTicks;
    public static int tweenFactor;
    public static boolean timedMode;
    public static int endTime;
    public static Image[] buttonImages;
    public static int[] glyphWidths;
    public static int[] glyphSpacing;
    public static int[] glyphHeights;
    public static int[] fontBaseline;
    public static short[][] glyphOffsets;
    public static byte[][] byteGroups;
    public static short[][] glyphIndex;
    private static byte[] pngHeader;
    private static int pngHasPalette;
    private static int pngRowCount;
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
    public static int cursorY;
    public static int mapOriginX;
    public static int lastViewY;
    public static boolean needsRedraw;
    public static int clipLeft;
    public static int clipRight;
    public static int clipTop;
    public static int clipBottom;
    public static boolean[][] layerDirty;
    public static Graphics[][] layerGraphics;
    public static Image[][] layerImages;
    public static boolean[] animActive;
    public static byte[] animFrame;
    public static byte[][][] mapTiles;
    public static int[] tileFrameCounts;
    public static int[][][] animFrames;
    public static int[] spawnTable;
    public static Image[] digitImages;
    public static byte[][] animCounts;
    public static int[][][] drawX;
    public static int[][][] drawY;
    public static int[][][] drawAnimIndex;
    public static byte[][][] drawFlags;
    public static int animStep;
    public static int introStep;
    public static boolean animated;
    public static int cloudX;
    public static int unitCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentLevel = -1;
    public static int projectionMode;
    public static boolean mapReady;
    public static int hazardCount;
    public static int elapsedTicks;
    public static String dataTag = "PMDATA";
    private static long clockOffsetMs;
    private static long pausedAtMs;
    private static long lastClockMs;
    private static Display display;
    public static boolean drawEnabled = true;
    public static Image[] pageImages;
    public static short[][] pageTileKeys;
    public static short[][] pageTileKeys2;
    public static int keyRepeatCount = 0;
    public static boolean loadRequested = false;
    public static short[] itemIds;
    public static short[] cosTable;
    public static boolean dirtyFlag = false;
    public static int currentStage;
    private static boolean introSeen = false;
    private static int lastChoice = 0;
    public static boolean inMenuAction = false;
    public static Image titleImage;
    public static Image arrowRight;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image iconImage;
    public static Image frameImage;
    public static int lives;
    public static boolean exitRequested;
    public static boolean pendingRestart;
    public static boolean stopLevel;
    public static boolean exitLevel;
    public static boolean levelRunning;
    public static boolean retryRequested;
    public static boolean levelWon;
    public static int fadeStep;
    public static int centerX = 64;
    public static int centerY = 64;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int bonusX;
    public static int bonusY;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int baseX;
    public static int baseY;
    public static int followX;
    public static int followY;
    public static int centerX2;
    public static int centerY2;
    public static int maxLeftLimit;
    public static int maxUpLimit;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static int insetY;
    public static boolean allowHorizontal;
    public static boolean allowVertical;
    public static boolean cameraMoving;
    public static int lastAnimState = 0;
    public static int[] shakeOffsets = {0, 4, 8, 12, 14, 16, 16, 16, 15, 13, 11, 7, 3, 0};
    public static boolean inLevel;
    private static int hudTimer;
    public static int loadedLevelId = -1;
    public static short[] buttonX;
    public static short[] buttonY;
    public static short[] levelIndexTable;
    public static int pathIndex;
    public static boolean endingRequested;
    private static boolean showAdvance = false;
    private static int progressValue;
    public static long deadlineMillis;
    public static boolean canMove;
    public static boolean isGameOver;
    public static String[] effectNames;
    public static Image[][] animFrames2;
    public static Image[][] doorFrames;
    public static boolean[] collectedFlags;
    public static long lastMoveTime;
    public static int markerPending;
    public static Image[] enemyFrames;
    public static int enemyFrameOverride;
    public static Image backdrop;
    public static Image backgroundImage;
    public static Image pathImage;
    public static Image[] flashFrames;
    public static long elapsedA;
    public static long elapsedB;
    public static int moveCounter;
    public static Image[] bubbleFrames;
    public static boolean hudHidden;
    public static boolean lost;
    public static boolean musicPlayed;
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
    public static int[] objectTable;
    public static int[] particleTypes = new int[40];
    public static int[] particleX = new int[40];
    public static int[] particleY = new int[40];
    public static int[] particleSpeed = new int[40];
    public static int[] particleSize = new int[40];
    public static int[] particleColors = {16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843};
    private static String dialogLine1;
    private static String dialogLine2;
    private static int dialogLevelA;
    private static int dialogLevelB;
    private static boolean dialogFinished;
    private static boolean dialogOpen = false;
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
    public static int lastCellIndex;
    public static short[] cellQueue;
    public static int startCol;
    public static int startRow;
    public static long badgeStartTime;
    public static long initTime;
    public static long currentTime;
    public static long lastTickTime;
    public static long currentTime2;
    public static int speed;
    public static boolean freeLook;
    public static int mapColumns;
    public static int exitY;
    public static int animState;
    public static int actionCode;
    public static boolean hitEnemy;
    public static boolean hasKey;
    public static boolean isBlocked;
    public static boolean isCarrying;
    public static boolean actionDone;
    public static boolean hitTrap;
    public static int startCell;
    public static int savedStart;
    public static boolean autoScroll;
    public static boolean exitReached;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int anchorX;
    public static int anchorY;
    public static int originY;
    public static int targetY2;
    public static int moveLimit;
    public static long animTimeA;
    public static long animTimeB;
    public static int blockedDir;
    public static boolean facingLeft;
    public static boolean hasExit;
    public static int hitCount;
    public static int maxStage;
    public static int[] cellFlags;
    private static boolean paused = false;
    private static String hintText;
    private static int[] menuItemIds;
    private static int[] menuItemOffsets;
    private static int[][] menuLayout;
    private static int menuSelection;
    private static int menuItemCount;
    private static int stateIdle = 0;
    private static int stateOpening = 1;
    private static int stateOpen = 2;
    private static int stateClosing = 3;
    private static Image[] menuIcons;
    private static String[] menuLabels;
    private static int menuScroll;
    private static boolean menuDirty;
    private static boolean menuLocked = false;
    private static int menuTimer;
    private static boolean confirmPending;
    private static boolean confirmResult;
    private static int[] scoreDigits;
    private static int scoreValue;
    private static int bestScore;
    private static int displayedScore;
    public static Image logoImage;
    public static Image badgeImage;
    public static Image markerImage;
    public static Image hintImage;
    public static Image shadowImage;
    public static Image[] tileImages;
    public static Image[][] spriteFrames;
    private static int fadeSteps = 5;
    private static int fadeDelay = 9;
    private static int fadeLevel;
    private static int fadeTarget;
    private static long fadeStartTime;
    private static int fadeColor;
    private static boolean fadeActive;
    public static int[] cloudOffsetsX = {-150, -100, -60, -10, 40, 70, 120, 150, 180};
    public static int[] cloudLayers = {2, 1, 0, 1, 2, 0, 1, 0, 2};
    public static int[] cloudDurations = {55000, 70000, 65000, 80000, 60000, 77000, 85000, 73000, 90000};
    public static int[] cloudRange = {128, -100};
    private static int cloudHeight = 18;
    public static int birdX = -100;
    public static int birdY = 0;
    public static int birdLimitX = 130;
    public static long birdStartTime = -1L;
    public static int birdFrame;
    public static int[][] scoreTable;
    public static boolean[] unlockedLevels;
    public static int levelCount;
    public static short[] levelScores;
    public static int selectedLevel;
    public static long[][] bestTimes;
    public static Image levelSelectImage;
    public static long timerStart;
    public static long timerPaused;
    public static int timerSeconds;
    public static int timerMinutes;
    public static int[][] treePositions;
    public static int[][] rockPositions;
    public static int dirUp = 0;
    public static int dirRight = 2;
    public static int dirDown = 4;
    public static int dirLeft = 6;
    public static int[] dirOffsets;
    public static int windX;
    public static int windY;
    public static int windSpeed;
    public static int windDir;
    public static int rainCount;
    public static int rainTimer;
    public static int rainLayers = 3;
    public static boolean raining;
    public static boolean windy;
    public static boolean stormActive = false;
    public static long weatherTime;
    public static int weatherType;
    public static int weatherDelay = 250;
    public static byte[][][] saveSlots;
    public static int[] saveSizes;
    public static int[][] saveValues;
    public static int totalScore;
    public static int totalTime;
    public static int totalMoves;
    public static int levelsCompleted;
    public static int treesPlanted;
    public static int sheepSaved;
    public static int bonusCollected;
    public static int retries;
    public static int hintsUsed;
    public static int playTime;
    public static boolean statsLoaded;
    public static int statsVersion;
    private static boolean soundMuted;
    private static boolean vibrationOn;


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
        frameCount = 0;
        loading = true;
        stopAll();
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
    public static void initSoundSlots(int numTracks) {
        soundCount = numTracks;
        blockedFlags = new boolean[soundCount];
        dirtySlots = new boolean[soundCount];
        completedLevels = new boolean[soundCount];
        spriteX = new int[soundCount];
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
            blockedFlags[i] = false;
            dirtySlots[i] = false;
            completedLevels[i] = false;
            spriteX[i] = 5;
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
                DebugLog.print("PMCanvas.PMAudio_load(): Exception! load failed.");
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
            completedLevels[trackID] = true;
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
            if (blockedFlags[soundId] != false) {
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
    public static boolean requestPlay(int soundId, int numLoops) {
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
            blockedFlags[soundId] = true;
            loops[soundId] = numLoops;
            return true;
        }
        return false;
    }
    /**
     * Marks the slots only; the players stop on the next updateSounds call, on the thread that
     * calls it.
     */
    public static void stopAll() {
        DebugLog.print("PMCanvas.PMAudio_stopAll()");
        if (running == false) {
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            dirtySlots[i] = true;
        }
    }
    public static void stopSound(int soundId) {
        DebugLog.print("PMCanvas.PMAudio_stop()");
        if (running == false) {
            return;
        }
        dirtySlots[soundId] = true;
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
        } else if (blockedFlags == null) {
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            if (dirtySlots[i]) {
                dirtySlots[i] = false;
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
            if (blockedFlags[i]) {
                if (currentSound == -1) {
                    int numThreads = 0;
                    for (int s = 0; s < soundCount; s++) {
                        if (s != i) {
                            stopPlayer(s, false);
                            if (soundTypes[s] != 0) {
                                unloadSound(s);
                            }
                            blockedFlags[s] = false;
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
                        blockedFlags[currentSound] = false;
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
                if (soundTypes[i] == 0 || !blockedFlags[i]) {
                    continue;
                }
                boolean temp = needsInit;
                needsInit = false;
                loadSound(i, soundNames[i], soundTypes[i], 0);
                needsInit = temp;
            }
            Player player_handler = null;
            if (midiPlayers[i] != null) {
                player_handler = midiPlayers[i];
            } else {
                player_handler = players[i];
            }
            if (completedLevels[i]) {
                completedLevels[i] = false;
                if (player_handler != null) {
                    try {
                        VolumeControl volume_ctrl = (VolumeControl) player_handler.getControl("VolumeControl");
                        if (volume_ctrl != null) {
                            // The volume step is scaled to a 0-100 level. The default step 5 gives
                            // 50.
                            volume_ctrl.setLevel(spriteX[i] * 10);
                        }
                    } catch (IllegalStateException e) {
                    }
                }
                // Any tone currently playing is stopped while the gain is set, then restarted with
                // its own loop count.
                boolean old_playing = false;
                if (currentSound != -1) {
                    if (sounds[currentSound] != null) {
                        if (isPlaying(currentSound, 0)) {
                            sounds[currentSound].stop();
                            old_playing = true;
                        }
                    }
                }
                if (sounds[i] != null) {
                    // Tone gain uses a factor of 15 instead of 10, so the default step 5 gives 75.
                    sounds[i].setGain(spriteX[i] * 15);
                }
                if (currentSound != -1) {
                    if (sounds[currentSound] != null) {
                        if (old_playing) {
                            sounds[currentSound].play(loops[currentSound] == -1 ? 0 : loops[currentSound]);
                        }
                    }
                }
            }
            if (blockedFlags[i]) {
                blockedFlags[i] = false;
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
                    if (player_handler != null && player_handler.getState()
                            != Player.STARTED) {
                        player_handler.setLoopCount(loops[i]);
                        player_handler.start();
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
    public static int findFileIndex(short fileId) {
        for (int f = 0; f < entryCount; f++) {
            if (entryIds[f] == fileId) {
                return f;
            }
        }
        DebugLog.print("PMCanvas.PMFile_fileNumber(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
        return -1;
    }
    public static void allocateFileCache(int size) {
        fileCache = new byte[size][];
        fileCached = false;
    }

    /**
     * Reads the next entrySize bytes from cacheStream into the slot. The stream must already be
     * positioned at this entry, because cacheOffset only records the position and is never used to
     * seek.
     */
    public static void cacheFile(int file) {
        try {
            currentFile = file;
            fileCached = true;
            itemCount = 0;
            fileCache[file] = new byte[entrySize];
            int bytesRead = 0;
            int bytesRemaining = entrySize;
            // A single read may return fewer bytes than asked, so it repeats until the whole entry
            // is filled.
            while (bytesRemaining > 0) {
                bytesRead = cacheStream.read(fileCache[file], (entrySize - bytesRemaining), bytesRemaining);
                bytesRemaining -= bytesRead;
            }
            // Entries with the same size and flag share one cached buffer.
            for (int i = 0; i < entryCount; i++) {
                if ((i != file)
                        && (animSteps[i] == animSteps[file])
                        && (byteBuffer[i] == byteBuffer[file])) {
                    // The buffer is shared, not copied, so a change through one entry is seen by
                    // every entry that shares it.
                    fileCache[i] = fileCache[file];
                }
            }
            // This is reached only if the whole read succeeded. After an exception the slot may
            // hold a partly filled buffer and the offset is not advanced.
            cacheOffset += entrySize;
        } catch (Exception e) {
            DebugLog.print("PMCanvas.PMFile_cacheFile(): Exception!");
        }
    }


}
