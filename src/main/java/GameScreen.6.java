import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    private static boolean[] stateFlags;
    public static byte[] dataBuffer;
    public static String currentText;
    public static short selectedId;
    public static int keyPressed = 0;
    public static int keysReleased = 0;
    public static int keysHeld = 0;
    public static int cameraX;
    public static int cameraY;
    public static Image[] sxElement;
    public static int[] glyphHeights;
    public static short[][] mapTables;
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static int regionOffsetX;
    public static int regionOffsetY;
    public static int m_Level = -1;
    public static int levelNumber;
    public static int stageIndex;
    public static int currentScreenState;
    public static int cameraScreenCenterX = 64;
    public static int cameraScreenCenterY = 64;
    public static boolean inputEnabled;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int cameraDestinationX;
    public static int cameraDestinationY;
    public static int currentPositionX;
    public static int currentPositionY;
    public static int cameraActualX;
    public static int cameraActualY;
    public static int boardNodeX;
    public static int boardNodeY;
    public static int nodeX;
    public static int nodeY;
    public static boolean enableHorz;
    public static boolean enableVert;
    public static boolean cameraIsMoving;
    public static int playerFacing = 0;
    public static int[] iaPosCodes = {0, 4, 8, 12, 14, 16, 16, 16, 15, 13, 11, 7, 3, 0};
    public static boolean blnMovement1D;
    private static int tickTimeRemaining;
    public static int posReqCaps;
    public static boolean blnCheckCells;
    private static boolean levelStarted;
    private static int objectiveBar;
    public static long levelFinishTime;
    public static boolean jumpFinished;
    public static boolean transitionActive;
    public static String[] levelThemes;
    public static Image[][] playerFrames;
    public static Image[][] doorImages;
    public static boolean[] bagActive;
    public static long doorAnimStartTime;
    public static int doorAnimCount;
    public static Image[] enemyImages;
    public static int heldEnemyFrame;
    public static Image backdrop;
    public static Image playerInAirImage;
    public static Image bagImage;
    public static Image[] frozenBagImages;
    public static long frozenAnimStartTime;
    public static long walkAnimStartTime;
    public static int teleportElapsed;
    public static Image[] attackEffectImages;
    public static boolean actionFrameReached;
    public static Image[] teleportImages;
    public static int objectsLen;
    public static int[] objectsArray;
    public static long playerActionStartTime;
    public static int lastPressedPos;
    public static short[] pathPos;
    public static long badgeStartTime;
    public static long controlStartTime;
    public static long currentTime;
    public static long lastTickTime;
    public static long currentTime2;
    public static int frameDelta;
    public static boolean animationPaused;
    public static int mapWidth;
    public static int playerState;
    public static int attackDirection;
    public static int playerX;
    public static int playerY;
    public static long playerStateStartTime;
    public static long teleportStartTime;
    public static boolean playerOnPlatform;
    public static int[] mapBuf;
    public static int blocksLen;
    public static int[][] pathNodes;
    public static boolean[] blockMoving;
    public static long[][] blockAnimTimes;
    public static Image snowImage;
    public static long timePlayerFacedLeft;
    public static long timePlayerFacedRight;
    public static int grabbedBlockIndex;
    public static int bagCount;
    public static int[][] bags;
    public static int[][] carriedBags;
    public static int carriedPosIndex = 2;
    public static int carriedActiveIndex = 6;
    public static int[] carriedBagIds;
    public static int carriedCount;
    public static int maxCarried = 3;
    public static boolean transitionPending = false;
    public static int popupDelay = 250;

    private static final int maxCameraVelocity = 20000;
    private static final int CAMERA_ACCEL_ONE = 8192;

    /**
     * Picks the player's animation frame for the current state and draws it
     * centred on the player's tile.
     */
    private static void drawUnitSprites() {
        int offsetX = playerX - cameraX;
        int offsetY = playerY - cameraY;
        // Positions are 16.16 fixed point with one map cell per 1.0, and a cell is 15 pixels wide,
        // so "* 15 >> 16" turns a distance into pixels. Two cells (131072) ahead of the camera
        // gives 30 pixels right of the screen centre.
        int x = cameraScreenCenterX + (offsetX * 15 >> 16);
        int y = cameraScreenCenterY + (offsetY * 15 >> 16);
        int walkFrame = 0;
        int triggerFrame = 0;
        int sequence = 0;
        int frame = 0;
        int state = playerState;
        boolean finished = false;
        boolean playOnce = false;
        Image sprite = null;
        // Shortly after a state change with a grabbed block, show the attack direction
        if (currentTime - playerStateStartTime < 200L && currentTime > 200L && grabbedBlockIndex > -1) {
            state = attackDirection;
        }
        if (!animationPaused && (state == 1 || state == 2 || state == 3 || state == 4)) {
            walkFrame = getFrameIndex(walkAnimStartTime, 500, playerFrames[state].length, true);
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
                    int actionFrame = (int) ((currentTime - playerActionStartTime) / 250L);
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
                    int jumpStep = (int) (currentTime - playerActionStartTime) * iaPosCodes.length / 800;
                    if (jumpStep >= iaPosCodes.length) {
                        jumpStep = iaPosCodes.length - 1;
                    }
                    y -= iaPosCodes[jumpStep];
                    // The last table entry is 0, so the sprite is back on the ground when the jump
                    // is flagged as finished.
                    if (jumpStep == iaPosCodes.length - 1) {
                        jumpFinished = true;
                    }
                    break;
                }
            case 8:
                {
                    // The target cell is the path entry after lastPressedPos, stored as a flat
                    // index: column = index % mapWidth, row = index / mapWidth.
                    int targetCellX = pathPos[lastPressedPos + 1] % mapWidth;
                    int targetX = cameraScreenCenterX + (((targetCellX << 16) - cameraX) * 15 >> 16);
                    int targetCellY = pathPos[lastPressedPos + 1] / mapWidth;
                    int targetY = cameraScreenCenterY + (((targetCellY << 16) - cameraY) * 15 >> 16);
                    drawImage2(teleportImages[0], targetX, targetY + 1, 0);
                    if (teleportElapsed < 250) {
                        sprite = playerInAirImage;
                        teleportElapsed += frameDelta;
                        break;
                    }
                    // Adding 750 ms starts the loop three frames in once the 250 ms in-air phase
                    // is over. At exactly 250 ms past teleportStartTime this gives (0 + 750) / 250
                    // = frame 3, taken modulo the sequence length.
                    frame = (int) ((currentTime2 - (teleportStartTime + 250L) + 750L) / 250L) % playerFrames[7].length;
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
                actionFrameReached = true;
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
            if (playerState == 8) {
                drawY = y + (15 - height);
            } else {
                drawY = y + (15 - height) / 2;
            }
            if (playerOnPlatform) {
                drawY -= 3;
            }
            drawImage2(sprite, drawX, drawY, 0);
            if (playerState == 9) {
                int effectDuration = 175;
                // The effect overlays only the first 175 ms of state 9, stepping through 3 frames
                // without looping.
                if (currentTime < playerStateStartTime + effectDuration) {
                    int effectFrame = getFrameIndex(playerStateStartTime, effectDuration, 3, false);
                    Image effect = attackEffectImages[effectFrame];
                    int effectWidth = effect.getWidth();
                    int effectHeight = effect.getHeight();
                    int effectX = cameraScreenCenterX + (offsetX * 15 >> 16);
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
                    drawImage2(effect, effectX + (15 - effectWidth) / 2, effectY + (15 - effectHeight) / 2, 0);
                }
            }
        }
        if (finished) {
            // This resets playerState, not the local state. So a state swapped for attackDirection
            // at the top still ends the real state.
            playerState = -1;
        }
    }

    /**
     * Draws the doors of the level, running their open or close animation
     * while it is active.
     */
    private static void drawMarkers() {
        for (int d = 0; d < objectsLen; d++) {
            int spriteIndex = -1;
            if (objectsArray[d] <= 0) {
                // A zero or negative entry ends the list, even if objectsLen is larger.
                break;
            }
            // Each entry packs the column in bits 0-9 and the row in bits 10-19. For example 5125
            // (5 + 5 << 10) is column 5, row 5.
            int x = objectsArray[d] & 0x3ff;
            int y = (objectsArray[d] & 0xffc00) >> 10;
            // cell index within the map
            int cell = y * mapWidth + x;
            // The low 6 bits of the map cell pick the door kind. 8/9 use doorImages[1] and 10/11
            // use doorImages[0]. 9 and 11 run frames 0 to 3; 8 and 10 run them in reverse, 3 to 0.
            int animObject = mapBuf[cell] & 0x3f;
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
            int screenX = cameraScreenCenterX + (((x << 16) - cameraX) * 15 >> 16);
            int screenY = cameraScreenCenterY + (((y << 16) - cameraY) * 15 >> 16);
            if (animObject == 10) {
                // When not animating, the resting frame is the one the animation would end on for
                // that kind.
                if (spriteIndex == -1) {
                    spriteIndex = 0;
                }
                // Doors of kinds 10/11 are drawn one cell above their anchor, and kinds 8/9 one
                // cell to the left.
                drawImage2(doorImages[0][spriteIndex], screenX, screenY - 15, 0);
            } else if (animObject == 11) {
                if (spriteIndex == -1) {
                    spriteIndex = 3;
                }
                drawImage2(doorImages[0][spriteIndex], screenX, screenY - 15, 0);
            } else if (animObject == 8) {
                if (spriteIndex == -1) {
                    spriteIndex = 0;
                }
                drawImage2(doorImages[1][spriteIndex], screenX - 15, screenY, 0);
            } else if (animObject == 9) {
                if (spriteIndex == -1) {
                    spriteIndex = 3;
                }
                drawImage2(doorImages[1][spriteIndex], screenX - 15, screenY, 0);
            }
        }
    }

    /**
     * Draws the visible moving blocks, picking each frame from the block's
     * wait and move timing.
     */
    private static void drawMovingSprites() {
        for (int d = 0; d < blocksLen; d++) {
            // The low 16 bits of node word 0 are the flat cell index, and bits 28 and up
            // (arithmetic shift) are a mode: 1 moves, 3 waits for the next pause.
            int cellX = (pathNodes[d][0] & 0xffff) % mapWidth;
            int x = cameraScreenCenterX + (((cellX << 16) - cameraX) * 15 >> 16);
            int cellY = (pathNodes[d][0] & 0xffff) / mapWidth;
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
                    blockMoving[d] = true;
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
                    blockMoving[d] = false;
                }
                // The grabbed block keeps the frame it had when grabbed
                if (d == grabbedBlockIndex) {
                    // heldEnemyFrame must be -1 before a block is grabbed, or the stale frame is
                    // reused.
                    if (heldEnemyFrame == -1) {
                        heldEnemyFrame = spriteIndex;
                    }
                    spriteIndex = heldEnemyFrame;
                }
                // This is a reference comparison, so it matches only when the theme entry is the
                // same String instance as the literal.
                if (levelThemes[m_Level] == "snow") {
                    drawImage2(snowImage, x, y, 0);
                }
                // A downward attack draws the player here, between the block's snow layer and the
                // block itself.
                if (playerState == 9 && attackDirection == 4) {
                    drawUnitSprites();
                }
                drawImage2(enemyImages[spriteIndex], x, y, 0);
            }
        }
    }

    /**
     * Draws the bags lying on the map and the ones being carried,
     * using the frozen images for frozen bags.
     */
    private static void drawObjects() {
        for (int d = 0; d < bagCount; d++) {
            int cell = bags[d][2] & 0xffff;
            // Bit 30 of the map cell hides the bag lying there.
            if ((mapBuf[cell] & 0x40000000) == 0) {
                int cellX = cell % mapWidth;
                int cellY = cell / mapWidth;
                int x = cameraScreenCenterX + (((cellX << 16) - cameraX) * 15 >> 16);
                int y = cameraScreenCenterY + (((cellY << 16) - cameraY) * 15 >> 16);
                if (x >= -15 && x <= 128 && y >= -15 && y <= 128) {
                    // Bit 28 of the bag word marks it frozen.
                    if ((bags[d][2] & 0x10000000) > 0) {
                        drawImage2(frozenBagImages[0], x, y, 0);
                    } else {
                        drawImage2(bagImage, x, y, 0);
                    }
                }
            }
        }
        if (carriedCount > 0) {
            for (int d = 0; d < maxCarried; d++) {
                int posX = carriedBags[d][carriedPosIndex];
                int posY = carriedBags[d][carriedPosIndex + 1];
                // A zero coordinate or a zero active field marks an empty carry slot. A carried
                // bag sitting on row or column 0 exactly would also be skipped.
                if (posX != 0 && posY != 0 && carriedBags[d][carriedActiveIndex] != 0) {
                    // Carried bags store raw 16.16 positions, not cell indexes, so no cell shift
                    // is needed here.
                    int x = cameraScreenCenterX + ((posX - cameraX) * 15 >> 16);
                    int y = cameraScreenCenterY + ((posY - cameraY) * 15 >> 16);
                    if (x >= -15 && x <= 128 && y >= -15 && y <= 128) {
                        int bagId = carriedBagIds[d];
                        if ((bags[bagId][0] & 0x10000000) > 0) {
                            // (t + 64) % 256 / 128 alternates between 0 and 1 every 128 ms, offset
                            // by 64 ms. The frame falls back to 0 when there is only one frozen
                            // image.
                            int frame = (int) (currentTime - frozenAnimStartTime + 64L) % 256 / 128;
                            if (frame > frozenBagImages.length - 1) {
                                frame = 0;
                            }
                            drawImage2(frozenBagImages[frame], x, y, 0);
                        } else {
                            drawImage2(bagImage, x, y, 0);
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
        int imgX = cameraScreenCenterX + ((x - cameraX) * 15 >> 16) + imageX;
        int imgY = cameraScreenCenterY + ((y - cameraY) * 15 >> 16) + imageY;
        imgY += 15;
        // Draw flashing image
        if ((currentTime2 - badgeStartTime & 0x200L) > 0L) {
            drawImage2(backdrop, imgX, imgY, 0);
        }
        // Any other screen state draws an empty label on a 6-pixel-wide box.
        String textLabel = "";
        if (currentScreenState == 2) {
            textLabel = getString(2);
        } else if (currentScreenState == 3) {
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
        if (enableHorz) {
            if (cameraX < boardNodeX) {
                cameraX = cameraActualX = boardNodeX;
            } else if (cameraX > nodeX) {
                cameraX = cameraActualX = nodeX;
            }
        }
        if (enableVert) {
            if (cameraY < boardNodeY) {
                cameraY = cameraActualY = boardNodeY;
            } else if (cameraY > nodeY) {
                cameraY = cameraActualY = nodeY;
            }
        }

        // If camera reached destination, then stop moving
        snapCameraToTarget();
        // In screen state 6 the camera keeps its moving flag even after arriving.
        if (cameraX == cameraDestinationX && cameraY == cameraDestinationY && currentScreenState != 6) {
            cameraIsMoving = false;
        }
    }

    /**
     * Clamps the camera's actual position to the level bounds.
     */
    private static void clampTargetCamera() {
        if (cameraActualX < boardNodeX) {
            cameraActualX = boardNodeX;
        } else if (cameraActualX > nodeX) {
            cameraActualX = nodeX;
        }
        if (cameraActualY < boardNodeY) {
            cameraActualY = boardNodeY;
        } else if (cameraActualY > nodeY) {
            cameraActualY = nodeY;
        }
    }

    // Snaps the camera onto its destination once it is close enough, and stops it when both axes are done
    public static void snapCameraToTarget() {
        boolean blnX = false, blnY = false;
        if (enableHorz) {
            // Masking with 0xFFFFFC00 tests whether the gap is below 1024, which is 1/64 of a
            // cell.
            if ((absDifference(cameraX, cameraDestinationX) & 0xFFFFFC00) == 0 && cameraX != cameraDestinationX) {
                cameraX = cameraActualX = cameraDestinationX;
                blnX = true;
            }
        } else {
            blnX = true;
        }
        if (enableVert) {
            if ((absDifference(cameraY, cameraDestinationY) & 0xFFFFFC00) == 0 && cameraY != cameraDestinationY) {
                cameraY = cameraActualY = cameraDestinationY;
                blnY = true;
            }
        } else {
            blnY = true;
        }
        // An axis counts as done only if it is disabled or was snapped in this call. An axis
        // already sitting on its target does not count.
        if (blnX && blnY) {
            cameraIsMoving = false;
        }
    }

    /**
     * Clamps the current position to within the level bounds.
     */
    public static void clampCurrentPosition() {
        if (enableHorz) {
            if (currentPositionX < boardNodeX) {
                currentPositionX = boardNodeX;
            } else if (currentPositionX > nodeX) {
                currentPositionX = nodeX;
            }
        }

        if (enableVert) {
            if (currentPositionY < boardNodeY) {
                currentPositionY = boardNodeY;
            } else if (currentPositionY > nodeY) {
                currentPositionY = nodeY;
            }
        }
    }

    /**
     * Clamps the camera destination to within the level bounds.
     */
    public static void clampTargetPosition() {
        if (enableHorz) {
            if (cameraDestinationX < boardNodeX) {
                cameraDestinationX = boardNodeX;
            } else if (cameraDestinationX > nodeX) {
                cameraDestinationX = nodeX;
            }
        }

        if (enableVert) {
            if (cameraDestinationY < boardNodeY) {
                cameraDestinationY = boardNodeY;
            } else if (cameraDestinationY > nodeY) {
                cameraDestinationY = nodeY;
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
        transitionPending = false;
        runScreenLoop(3);
        resetKeys();
        transitionActive = false;
    }

    /**
     * Moves the camera a step towards the given point, with a capped speed.
     */
    public static void panCamera(int x, int y) {
        // Panning does nothing until cameraIsMoving is set; a snap onto the target clears it
        // again.
        if (!cameraIsMoving) {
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
        if (enableHorz) {
            cameraX += dirX;
        }
        if (enableVert) {
            cameraY += dirY;
        }
        snapCameraToTarget();
    }

    /**
     * Starts a level: puts the camera on the end of the path and sets the
     * timers and flags for the opening sequence.
     */
    public static void beginLevel() {
        blnCheckCells = true;
        // The opening popup is held for popupDelay plus 100 ms before levelFinishTime is reached.
        levelFinishTime = currentTime2 + popupDelay + 100L;
        inputEnabled = false;
        animationPaused = true;
        // The walk-back counter starts one past the last pressed node, at the path's final entry.
        posReqCaps = lastPressedPos + 1;

        int cursorX = pathPos[lastPressedPos + 1] % mapWidth;
        int cursorY = pathPos[lastPressedPos + 1] / mapWidth;

        if (enableHorz) {
            // Adding 32768 (0.5 in 16.16) centres the camera on the cell rather than on its
            // corner.
            int centerX = (cursorX << 16) + 32768;
            cameraDestinationX = centerX;
            cameraActualX = centerX;
            currentPositionX = centerX;
            cameraX = centerX;
        }
        if (enableVert) {
            int centerY = (cursorY << 16) + 32768;
            cameraDestinationY = centerY;
            cameraActualY = centerY;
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
        if (blnCheckCells && objectiveBar != 102400) {
            return;
        }
        if (currentScreenState == 2) {
            // This acts only on a fresh press: key bit 1 is in keyPressed and not in keysReleased.
            if ((keyPressed & 1) > 0 && (keysReleased & 1) == 0) {
                currentScreenState = 3;
                posReqCaps--;
                int x1 = pathPos[lastPressedPos + 1] % mapWidth;
                int y1 = pathPos[lastPressedPos + 1] / mapWidth;
                int x2 = pathPos[posReqCaps] % mapWidth;
                int y2 = pathPos[posReqCaps] / mapWidth;
                if (enableHorz) {
                    currentPositionX = (x1 << 16) + 32768;
                    cameraDestinationX = cameraActualX = (x2 << 16) + 32768;
                }
                if (enableVert) {
                    currentPositionY = (y1 << 16) + 32768;
                    cameraDestinationY = cameraActualY = (y2 << 16) + 32768;
                }
                clampCurrentPosition();
                clampTargetPosition();
                cameraIsMoving = true;
            }
        } else if (currentScreenState == 3) {
            // A new step is taken only after the previous one has landed on its destination, so
            // held or repeated presses cannot skip nodes.
            if (posReqCaps <= lastPressedPos && currentPositionX == cameraDestinationX && currentPositionY == cameraDestinationY
                    && (keyPressed & 1) > 0 && (keysReleased & 1) == 0) {
                posReqCaps--;
                int x1 = pathPos[posReqCaps + 1] % mapWidth;
                int y1 = pathPos[posReqCaps + 1] / mapWidth;
                int x2 = pathPos[posReqCaps] % mapWidth;
                int y2 = pathPos[posReqCaps] / mapWidth;
                if (enableHorz) {
                    currentPositionX = (x1 << 16) + 32768;
                    cameraDestinationX = cameraActualX = (x2 << 16) + 32768;
                }
                if (enableVert) {
                    currentPositionY = (y1 << 16) + 32768;
                    cameraDestinationY = cameraActualY = (y2 << 16) + 32768;
                }
                clampCurrentPosition();
                clampTargetPosition();
                cameraIsMoving = true;
            }
            if (cameraX == cameraDestinationX && cameraY == cameraDestinationY) {
                currentPositionX = cameraX;
                currentPositionY = cameraY;
                // Reached the start of the path
                if (posReqCaps == 0) {
                    blnMovement1D = false;
                    currentScreenState = 1;
                    levelStarted = true;
                    levelFinishTime = currentTime2;
                    resetKeys();
                }
            }
        }

        // This runs on every call in state 1, so controlStartTime keeps following the clock.
        if (currentScreenState == 1) {
            inputEnabled = true;
            animationPaused = false;
            controlStartTime = currentTime2;
        }
    }

    /**
     * Shows the level label in a black rounded box for a few seconds.
     */
    private static void drawStatusText() {
        // The counter adds the time since lastTickTime on each draw. After 8000 ms it is set to
        // -1, which is left for callers to treat as done.
        tickTimeRemaining += (int) (currentTime2 - lastTickTime);

        String textLabel = new String(getString(1) + " " + levelNumber);

        int tx = cameraScreenCenterX - measureText(textLabel, 0) / 2;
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
        if (sxElement[0] == null) {
            loadFont(0, (short) 28923, (short) -17112, (short) 65, (byte) 3, (short) 20125, 1, -1);
        }
        if (sxElement[1] == null) {
            loadFont(1, (short) 4125, (short) -8754, (short) 24743, (byte) 3, (short) 11899, 1, -1);
        }
    }
}
