import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static boolean running = true;
    private static long savedTime;
    private static boolean[] keyStates;
    public static int currentMenu = -1;
    public static boolean menuChanged;
    public static int currentMenuItem = 0;
    public static int[] menuActions;
    public static int[] menuItemIds;
    private static int[] lookupTable = new int[256];
    public static byte[] stateData;
    public static int pendingMenu = -1;
    public static String messageText;
    public static short scrollOffset;
    public static int frameCounter;
    private static int[] spriteTable;
    private static int[] spriteOffsets;
    public static int[] animSteps;
    public static Image[] iconImages;
    public static boolean loading;
    public static long lastFrameTime;
    public static int keyPressed = 0;
    public static int keyReleased = 0;
    public static int keyDownTime = 0;
    public static int frameCount = 0;
    // Key codes grouped by game action
    public static final short[][] KEY_CODES = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    public static int viewX;
    public static int viewY;
    public static int cameraX3;
    public static int cameraY2;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewStep;
    public static Image[] fontImages;
    public static int[] glyphHeights;
    public static int[] fontBaseline;
    public static short[][] glyphWidths;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int visibleCols;
    public static int visibleRows;
    public static boolean[][] dirtyCells;
    public static int[][][] tileAnims;
    public static byte[][][] tileLayers;
    public static int layerCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCount;
    public static String dataTag = "PMDATA";
    public static int soundIndex = 0;
    public static short[] stringIds;
    public static boolean transitionActive = false;
    public static int currentStage;
    public static boolean inMenuAction = false;
    public static Image titleImage;
    public static Image arrowRight;
    public static Image iconImage;
    public static Image frameImage;
    public static int lives;
    public static boolean quitRequested;
    public static boolean menuRequested;
    public static boolean stopLevel;
    public static boolean exitLevel;
    public static boolean levelRunning;
    public static boolean retryRequested;
    public static boolean levelWon;
    public static int fadeStep;
    public static int cursorX = 64;
    public static int cursorY = 64;
    public static boolean bonusActive;
    public static int pendingAction;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int followX;
    public static int followY;
    public static int maxLeftLimit;
    public static int maxUpLimit;
    public static int boardLeft;
    public static int boardTop;
    public static boolean allowHorizontal;
    public static boolean allowVertical;
    public static boolean cameraMoving;
    public static boolean inLevel;
    private static int hudTimer;
    public static int cellCountX2;
    public static boolean endingRequested;
    private static boolean progressDown;
    private static int progressValue;
    public static long deadlineMillis;
    public static boolean exitRequested;
    public static Image[][] animFrames2;
    public static boolean[] cellVisited;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static long badgeStartTime;
    public static Image[] buttonImages;
    public static boolean hudHidden;
    public static boolean lost;
    public static boolean soundPending;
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
    public static int[] decorList;
    public static short[][] pathColumns;
    public static short[] cellQueue;
    public static long levelStartTime;
    public static long elapsedB;
    public static long lastTickTime;
    public static long currentTime;
    public static int speed;
    public static boolean freeLook;
    public static int mapColumns;
    public static int exitY;
    public static int actionCode;
    public static int actionCodeArg;
    public static boolean isCarrying;
    public static boolean pendingRestart;
    public static int maxStage;
    public static int[] enemyBuffer;
    public static int blockCount;
    public static int[][] unitStates;
    public static boolean[] unitAlive;
    public static short[] pathRows;
    public static long[][] unitTimers;
    public static int blockedNode;
    public static int[][] exitCells;
    public static int[][] triggerCells;
    public static int[] exits;
    public static int activeCount;
    public static boolean gameWon = false;
    public static byte[][][] unitFrames;
    public static int[] unitTypes;
    public static int[][] unitPositions;
    public static int hitCol;
    public static int hitRow;
    public static boolean hitFlag;
    public static int hitEvent;

    /**
     * Width of one whole unit in the 16.16 fixed-point coordinates used by the camera and follow
     * point; 65536 is 1.0.
     */
    private static final int CAMERA_MOVING_TOLERANCE = 65536;

    public static void drawMenuItems(int groupIdx) {
        String s;
        if ((groupIdx == 0) || (groupIdx == 1)) {
            introStep();
        } else {
            if (!beginMenuFrame(true)) {
                updateFrame();
                return;
            }
        }
        int menuItemsCount = getFrameIndex();
        int menuItems = getFrameCount();
        int itemsSelected = -1;
        if (menuItemsCount > 0) {
            // Up and down arrows show only when there are menu frames before or after the current
            // one.
            drawImage2(iconImage, 59, lives - 6 + fontBaseline[0] - itemsSelected, 0);
        }
        if (menuItemsCount < (menuItems - 1)) {
            drawImage2(frameImage, 59, lives + glyphHeights[0] + itemsSelected, 0);
        }
        boolean m_onselout = false;
        int menuStartYPosition = lives - 1;
        int frameIndex = menuItemsCount;
        s = getFrameName(frameIndex);
        int[] framesColl = getFrameKeys(frameIndex);
        for (int i = 0; i < framesColl.length; i++) {
            if (getRed(framesColl[i]) == 2) {
                switch (getGreen(framesColl[i])) {
                    case 0:
                        m_onselout = true;
                        drawLabel(s, menuStartYPosition, 0, 0);
                        if (groupIdx != 1) {
                            pickPendingKey(-1, -1);
                        }
                        break;
                    case 1:
                        m_onselout = true;
                        drawLabel(s, menuStartYPosition, 0, 1);
                        break;
                    default:
                        break;
                }
            }
        }
        if (!m_onselout) {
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

    public static void drawLabel(String label, int x, int y, int soyes) {
        Image softkey;
        int wlabel = measureText(label, y);
        int itemsCount = 0;
        // Centres the 9-pixel arrow image vertically in the part of the line below the font
        // baseline.
        int ylabel = (glyphHeights[y] - fontBaseline[y] - 9) / 2;
        int xl;
        if (soyes == 0) {
            String pozlabelplr = pickLabel(running);
            int wpozlabelplr = measureText(pozlabelplr, y);
            // Centres label, value and arrows on cursorX: 18 leaves room for two 9-pixel arrows
            // and 8 for the gaps.
            xl = cursorX - ((wlabel + wpozlabelplr + 18 + 8) / 2);
            drawText(xl, x, label, y);
            int ytext = x + fontBaseline[y];
            if (running) {
                int xArLeft = xl + (wlabel + 4 + 9 + 2);
                drawText(xArLeft, x, pozlabelplr, y);
                drawImage2(arrowRight, xArLeft + (wpozlabelplr + 2), ytext + ylabel, 0);
            } else {
                xl = xl + (wlabel + 4);
                softkey = titleImage;
                drawImage2(softkey, xl, ytext + ylabel, 0);
                xl += 11;
                drawText(xl, x, pozlabelplr, y);
            }

        } else if (soyes == 1) {
            String lbStages = "";
            // Stage numbers under 10 get a leading zero, so 7 is shown as "07".
            if (currentStage < 10) {
                lbStages = lbStages + "0";
            }
            lbStages += currentStage;
            int wlbStages = measureText(lbStages, y);
            xl = cursorX - ((wlabel + wlbStages + 18 + 8) / 2);
            drawText(xl, x, label, y);
            int ytext = x + fontBaseline[y];
            xl = xl + (wlabel + 4);
            // The left arrow only shows above stage 1 and the right one only below one past
            // maxStage, matching the limits in applyAction.
            if (currentStage > 1) {
                softkey = titleImage;
                drawImage2(softkey, xl, ytext + ylabel, 0);
            }
            xl += 11;
            drawText(xl, x, lbStages, y);
            if (currentStage < (maxStage + 1)) {
                drawImage2(arrowRight, xl + (wlbStages + 2), ytext + ylabel, 0);
            }
        }
    }

    public static int applyEffects(int action, int[] row) {
        if (row == null) {
            return action;
        }
        for (int i = 0; i < row.length; i++) {
            action = applyAction(action, getRed(row[i]), getGreen(row[i]), getMirroredIndex(row[i]));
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
                    menuRequested = true;
                    levelWon = false;
                    return (action);
                case 6:
                    exitLevel = true;
                    levelRunning = true;
                    stopLevel = false;
                    pendingRestart = true;
                    endingRequested = false;
                    fadeStep = 1;
                    levelWon = false;
                    return (action);
                case 0x07:
                    stopAudio();
                    clearAudio();
                    playTransition(0);
                    return (action);
                case 0x08:
                    stopAudio();
                    clearAudio();
                    break;
                case 0x09:
                    // Only for menus 2 and 4 is sound state 7 set, and only if it is not set
                    // already, so it is not started twice.
                    if ((action == 2) || (action == 4)) {
                        if (!hasKeyState(7, -1)) {
                            setKeyState(7, -1);
                            clearAudio();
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
                        resetTimer();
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
            clearAudio();
            running = false;
        } else if (value == -1) {
            running = true;

            if ((action == 2) || (action == 1) || (action == 4)) {
                if (!hasKeyState(7, -1)) {
                    setKeyState(7, -1);
                    clearAudio();
                }
            }
        }
        return action;
    }

    // Plays the stages one after another from the current one until the level loop is stopped
    private static int playLevels(int action, int set, int type, int value) {
        applyEffects(action, getExitActions(action));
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
            enemyBuffer = null;
            levelBytes = null;
            unitStates = null;
            unitAlive = null;
            pathRows = null;
            unitTimers = null;
            decorList = null;
            cellVisited = null;
            unitFrames = null;
            unitTypes = null;
            unitPositions = null;
            pathColumns = null;
            cellQueue = null;
            exitCells = null;
            triggerCells = null;
            exits = null;
            releaseUnits();
            freeMemory();
            saveValue();
            // stopLevel ends the run after the progress of the stage just played has been saved.
            if (stopLevel) {
                break;
            }
        }
        unloadLevelImages();
        // Animation frames are kept only after a win, as the ending sequence that follows may use
        // them.
        if (!levelWon) {
            animFrames2 = null;
        }
        overlayImage = null;
        buttonImages = null;
        backgroundImage = null;
        freeMemory();
        transitionActive = false;
        if (levelWon) {
            playTransition(0);
            showEnding();
            playTransition(0);
        }
        transitionActive = false;
        // The game always returns to menu 2 after the stages end, running that menu's entry
        // actions.
        int nextMenu = 2;
        setMenu(nextMenu);
        applyEffects(nextMenu, getEntryActions(nextMenu));
        return nextMenu;
    }

    public static void loadLevel(int levelNr) {
        levelBytes = initDecoderBytes("lvl_nr_" + levelNr + ".sld");
        mapColumns = mapWidth;
        exitY = mapHeight;

        loadLevel2();
        loadUiImages();
        pathRows = new short[blockCount];

        initMap(128, 128, mapStartX, mapStartY, mapEndX, mapEndY,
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
        hudTimer = 0;
        progressValue = 0;
        progressDown = false;
        deadlineMillis = 0;
        int initState = 0;
        // The outer loop repeats the stage on a restart; exitLevel ends one run and levelRunning
        // ends the stage.
        while (levelRunning) {
            beginLevel();
            currentTime = levelStartTime;
            while (!exitLevel) {
                updateFrameTime();
                if (inLevel) {
                    if (initState == 0) {
                        startIntro();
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
                    if (((isCarrying) || (blockedNode > -1)) && (actionCode == -1)) {
                        exitLevel = true;
                        playTransition(0);
                    }
                    if (!endingRequested && !stopLevel) {
                        updateGameLogic();
                    }
                    if (!freeLook && (cameraMoving)) {
                        panCamera(followX, followY);
                    }
                } else if (fadeStep == 6) {
                    speed = 0;
                    panCamera(followX, followY);
                } else {
                    if (inLevel) {
                        panCamera(targetX, targetY);
                    }
                }

                if (hitFlag) {
                    drawSprite(hitCol, hitRow, 1, (byte) hitEvent);
                    updateTiles();
                    hitFlag = false;
                }

                clampTargetCamera();
                setTarget(cameraX3, cameraY2, 7864320);
                updateCamera();

                if (!hudHidden) {
                    updatePendingInput();
                }

                renderFrame();

                drawObjects();
                drawMarkers();
                if (actionCode == 9 && actionCodeArg == 4) {
                    drawMovingSprites();
                } else {
                    drawMovingSprites();

                    drawUnitSprites();
                }
                if (fadeStep != 2 && fadeStep != 3) {
                    if (freeLook && (!(inLevel))) {
                        setColorRgb(0, 0, 0);
                        // Scroll arrows pulse back and forth with time
                        int offset = (int) (currentTime / 170L) % 8;
                        drawImage2(iconImage, 59, (2 + offset), 0);
                        drawImage2(frameImage, 59, 126 - offset - 6, 0);
                        drawImage2(titleImage, 2 + offset, 59, 0);
                        drawImage2(arrowRight, 126 - offset - 9, 59, 0);
                    }
                } else {
                    if (cellCountX2 > 0) {
                        // The cell index is split into column and row by mapColumns, then moved
                        // into 16.16 fixed point.
                        drawBadge((cellQueue[cellCountX2]) % mapColumns << 16, (cellQueue[cellCountX2]) / mapColumns << 16);
                        if (!endingRequested || endingRequested && progressValue == 102400 && !cameraMoving) {
                            pickKey(1, -1, true);
                        }
                    }
                    if (hudTimer != -1) {
                        drawStatusText();
                    }
                }

                if (((endingRequested)) && (deadlineMillis <= currentTime)) {
                    String resState = getString(5) + " 5";
                    boolean displayReady = false;
                    if (actionCode == 8 || cellCountX2 > 0 && !cameraMoving) {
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
            if (maxStage + 1 == 50) {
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
        lastTickTime = currentTime;
        currentTime = elapsedMs();
        // In free look the game time does not advance; elapsedB only grows with the capped speed
        // of normal frames.
        if (freeLook) {
            speed = 0;
        } else {
            // Frame time is capped at 50 ms, so a long stall moves the game at most one 50 ms step
            // instead of a large jump.
            speed = (int) (currentTime - lastTickTime);
            speed -= 0;
            if (speed > 50) {
                speed = 50;
            }
            elapsedB += speed;

        }
    }

    public static void updatePendingInput() {
        if ((activeCount == 0) && (soundPending)) {
            playSound(1);

            soundPending = false;
        }
        if (lost) {
            boolean completeSoundTaken = false;
            if (!hasKeyState(5, -1)) {
                completeSoundTaken = true;
                lost = false;
            }

            if (completeSoundTaken) {
                if ((soundPending)) {
                    setKeyState(1, 1);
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
                    cameraX = cameraX3;
                    cameraY = cameraY2;
                }
                exitRequested = true;
            }
            // Bit 1 toggles free look only on the frame it is pressed and not yet released, so
            // holding the key toggles once.
            if ((keyPressed & 1) > 0 && (keyReleased & 1) == 0) {
                // Leaving free look restores the saved camera position; entering it saves the
                // current one and sets fadeStep 6, which pans toward the follow point.
                if (freeLook) {
                    bonusActive = true;
                    cameraX3 = cameraX;
                    cameraY2 = cameraY;
                    fadeStep = 1;
                } else {
                    bonusActive = false;
                    cameraX = cameraX3;
                    cameraY = cameraY2;
                    cameraMoving = true;
                    fadeStep = 6;
                }
                freeLook = !freeLook;
            }
            if (!freeLook) {
                // A new move is only taken when no action is in progress, marked by actionCode -1.
                if (actionCode == -1) {
                    if ((keyPressed & 0x20) > 0 && (keyReleased & 0x20) == 0) {
                        actionCode = 3;
                    } else if ((keyPressed & 0x40) > 0 && (keyReleased & 0x40) == 0) {
                        actionCode = 4;
                    } else if ((keyPressed & 8) > 0 && (keyReleased & 8) == 0) {
                        actionCode = 1;
                    } else if ((keyPressed & 0x10) > 0 && (keyReleased & 0x10) == 0) {
                        actionCode = 2;
                    }
                }
                // This condition can never be true, as actionCode cannot be both at least 3 and at
                // most 2, so badgeStartTime is never set here.
                if (((actionCode >= 3) && (actionCode <= 2)) && (badgeStartTime == 0)) {
                    badgeStartTime = elapsedB;
                }
            } else {
                int newX = 0;    // Set when the camera is not moved in the x direction.
                int newY = 0;    // In the y direction.
                // Milliseconds since the previous frame, as set by updateFrameTime from
                // currentTime and lastTickTime.
                int dt = (int) (currentTime - lastTickTime);    // Used so that the movement of the camera is not frame rate dependent.
                if (allowHorizontal) {
                    if (((keyPressed & 8) > 0) && (cameraX3 > maxLeftLimit)) {
                        // Pan speed is ten units per second: 655360 is 10.0 in 16.16, times dt in
                        // 16.16, divided by 1000 ms; with dt = 20 the follow point moves 0.2 units
                        // (13107).
                        followX -= fixedMul(655360, dt << 16) / 1000;    // Move left.
                    } else if (((keyPressed & 0x10) > 0) && (cameraX3 < boardLeft)) {
                        followX += fixedMul(655360, dt << 16) / 1000;    // Move right.
                    } else {
                        newX = 1;
                    }
                }
                if (allowVertical) {
                    if (((keyPressed & 0x20) > 0) && (cameraY2 > maxUpLimit)) {
                        followY -= fixedMul(655360, dt << 16) / 1000;
                    } else if (((keyPressed & 0x40) > 0) && (cameraY2 < boardTop)) {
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
                    int changeRate = followX - cameraX3;
                    if (changeRate > CAMERA_MOVING_TOLERANCE) {
                        followX = cameraX3 + CAMERA_MOVING_TOLERANCE;
                    } else if (changeRate < -CAMERA_MOVING_TOLERANCE) {
                        followX = cameraX3 + -CAMERA_MOVING_TOLERANCE;
                    }
                }

                if (newY != 0) {
                    int changeRate = followY - cameraY2;
                    if (changeRate > CAMERA_MOVING_TOLERANCE) {
                        followY = cameraY2 + CAMERA_MOVING_TOLERANCE;
                    } else if (changeRate < -CAMERA_MOVING_TOLERANCE) {
                        followY = cameraY2 + -CAMERA_MOVING_TOLERANCE;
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

        if ((pendingAction != actionCode)) {
            if (((keyPressed & 0x20) != 0) && ((keyReleased & 0x20) == 0))
                pendingAction = 3;
            else if (((keyPressed & 0x40) != 0) && ((keyReleased & 0x40) == 0)) {
                pendingAction = 4;
            } else if (((keyPressed & 0x08) != 0) && ((keyReleased & 0x08) == 0)) {
                pendingAction = 1;
            } else if (((keyPressed & 0x10) != 0) && ((keyReleased & 0x10) == 0)) {
                pendingAction = 2;
            }
        }
    }

    public static void drawTimedProgress(boolean increase, String message, boolean showText) {
        // Elapsed time is capped at ten seconds so the shift by 10 and the multiply by 100 stay
        // far inside long range and the later int cast.
        long elapsed = currentTime - deadlineMillis;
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
            int xPos = cursorX - (measureText(message, mFont) / 2);
            int yPos = 128 - (frame + 13) / 2;
            measureText(message, mFont);
            int lineHeight = glyphHeights[mFont];
            drawText(xPos, yPos, message, mFont);
        }
    }
}
