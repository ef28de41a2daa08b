import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    private static boolean[] flagTable;
    public static byte[] dataBytes;
    public static int selectedIndex = -1;
    private static byte[][] dataRows;
    public static int cameraX3;
    public static int cameraY2;
    public static int displayState;
    public static int displayValue;
    public static String recordStoreName = "PMDATA";
    public static boolean optionFlag = false;
    public static boolean canSelect;
    public static boolean canRetry;
    public static int fadeAmount;
    public static int centerX = 64;
    public static int centerY = 64;
    public static boolean healthBoost;
    public static int currentLayer;
    public static int targetX;
    public static int targetY;
    public static int baseX;
    public static int baseY;
    public static int followX;
    public static int followY;
    public static int centerX2;
    public static int centerY2;
    public static int boardMinX;
    public static int maxUpLimit;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static int insetY;
    public static boolean allowHorizontal;
    public static boolean allowVertical;
    public static boolean cameraMoving;
    public static int lastAnimState = 0;
    public static boolean canMove;
    public static boolean isGameOver;
    public static boolean[] collectedFlags;
    public static long lastMoveTime;
    public static int markerPending;
    public static int levelFadeIndex;
    public static long timePaused;
    public static long timePaused2;
    public static int moveCounter;
    public static boolean hudHidden;
    public static boolean musicPlayed;
    public static boolean lost;
    public static boolean levelEnded;
    public static byte[][][] levelBytes;
    public static int[] decorList;
    public static long stopTime;
    public static int lastCellIndex;
    public static short[] cellQueue;
    public static long timeOfLastLevelLoad;
    public static long currentTime;
    public static int speed;
    public static boolean bonusActive;
    public static int cellCountX;
    public static int exitY;
    public static int animState;
    public static int actionCode;
    public static boolean goalReached;
    public static boolean itemMode;
    public static boolean onTurnTile;
    public static boolean freeLook;
    public static boolean gateHit;
    public static boolean onTeleport;
    public static int startCell;
    public static int savedStart;
    public static boolean autoScroll;
    public static boolean exitReached;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int anchorX;
    public static int anchorY;
    public static int originY;
    /**
     * Fixed-point values in this class carry the whole part in the upper 16 bits: 65536 is one
     * cell, 32768 is half a cell, so `c << 16` is the left/top edge of column c and adding 32768
     * gives its centre.
     */
    public static int targetY2;
    public static int moveLimit;
    public static long coinTime;
    public static long hitCooldown;
    public static int probedCell;
    public static boolean facingLeft;
    public static boolean hasExit;
    public static int hitCount;
    public static int[] cellFlags;
    public static int blockCount;
    public static int[][] pathNodes;
    public static int collectState;
    public static short[] collectedCells;
    public static int collectedCount;
    public static long[][] timers;
    public static long stepTime;
    public static long stepDelay;
    public static int blockedNode;
    public static int[][] bridges;
    public static int[][] doorPaths;
    public static int[] cooldowns;
    public static int bridgeOffset;
    public static int bridgeX;
    public static int bridgeY;
    public static int bridgeType;
    public static int bridgeIndex;
    public static int doorSlotCount = 3;
    public static boolean blockedPush;
    public static boolean pushStarted;
    public static int[] starQueue;
    public static int collectedA;
    public static int collectedB;
    public static int collectedC;
    public static int firstFrame;
    public static int secondFrame;
    public static int thirdFrame;
    public static int fourthFrame;

    // Checks the cell at the given step along the current row (horizontal) or column and reacts to its tile type.
    private static boolean scanCell(int position, int row, int col, boolean horizontal) {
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
            int cell = row * cellCountX + position;
            if (cell > 0 && row < exitY && col < cellCountX) {
                probedCell = cell;
                // The low 6 bits hold the tile type; higher bits hold a teleport pair id (bits
                // 6..11), a bridge slot (from bit 22) and a changed-gate mark (bit 30), so every
                // type test masks with 0x3f first.
                if ((cellFlags[cell] & 0x3f) > 0) {
                    // Type 7 marks an empty or non-walkable cell; movement stops on it without
                    // setting hit.
                    if ((cellFlags[cell] & 0x3f) != 7) {
                        originY = cell % cellCountX;
                        hit = true;
                        // Types 1 and 11 block horizontal travel: the stop position is stepped
                        // back one cell toward where the move came from.
                        if ((cellFlags[cell] & 0x3f) != 1 && (cellFlags[cell] & 0x3f) != 11) {
                            // Types 14 and 15 are pushable blocks. A push only starts when the
                            // next cell in the travel direction is free and the one after is not
                            // type 7; otherwise the mover stops before the block.
                            if ((cellFlags[cell] & 0x3f) != 14 && (cellFlags[cell] & 0x3f) != 15) {
                                if ((cellFlags[cell] & 0x3f) >= 2 && (cellFlags[cell] & 0x3f) <= 5) {
                                    onTurnTile = true;
                                } else if ((cellFlags[cell] & 0x3f) != 10 && (cellFlags[cell] & 0x3f) != 8 && (cellFlags[cell] & 0x3f) != 9) {
                                    if ((cellFlags[cell] & 0x3f) == 13) {
                                        goalReached = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 6) {
                                        onTeleport = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 12) {
                                        hit = false;
                                        originY = -1;
                                        if (collectState < 0) {
                                            collectState = 0;
                                        }
                                        // Only the position along the row is stored, not the full
                                        // cell index.
                                        collectedCells[collectedCount] = (short) position;
                                        collectedCount++;
                                    } else if ((cellFlags[cell] & 0x3f) == 16) {
                                        hit = false;
                                        originY = -1;
                                        hasExit = true;
                                    }
                                } else if (checkGate(cell, true)) {
                                    originY = -1;
                                    hit = false;
                                }
                            } else if ((cellFlags[cell + step] & 0x3f) <= 0 && (cellFlags[cell + 2 * step] & 0x3f) != 7) {
                                bridgeX = originY;
                                bridgeY = row;
                                pushStarted = true;
                                if ((cellFlags[cell] & 0x3f) == 14) {
                                    bridgeType = 14;
                                } else {
                                    bridgeType = 15;
                                }
                            } else {
                                originY -= step;
                                blockedPush = true;
                            }
                        } else {
                            originY -= step;
                        }
                    } else {
                        originY = cell % cellCountX;
                    }
                }
            }
        } else {
            int cell = position * cellCountX + col;
            if (cell > 0 && row < exitY && col < cellCountX) {
                probedCell = cell;
                if ((cellFlags[cell] & 0x3f) > 0) {
                    if ((cellFlags[cell] & 0x3f) != 7) {
                        targetY2 = cell / cellCountX;
                        hit = true;
                        // In vertical travel the blocking pair is 1 and 9 and the gate set is 8,
                        // 10 and 11: each gate type blocks or passes depending on the axis.
                        if ((cellFlags[cell] & 0x3f) != 1 && (cellFlags[cell] & 0x3f) != 9) {
                            if ((cellFlags[cell] & 0x3f) != 14 && (cellFlags[cell] & 0x3f) != 15) {
                                if ((cellFlags[cell] & 0x3f) >= 2 && (cellFlags[cell] & 0x3f) <= 5) {
                                    onTurnTile = true;
                                } else if ((cellFlags[cell] & 0x3f) != 8 && (cellFlags[cell] & 0x3f) != 10 && (cellFlags[cell] & 0x3f) != 11) {
                                    if ((cellFlags[cell] & 0x3f) == 13) {
                                        goalReached = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 6) {
                                        onTeleport = true;
                                    } else if ((cellFlags[cell] & 0x3f) == 12) {
                                        hit = false;
                                        targetY2 = -1;
                                        if (collectState < 0) {
                                            collectState = 0;
                                        }
                                        collectedCells[collectedCount] = (short) position;
                                        collectedCount++;
                                    }
                                } else if (checkGate(cell, false)) {
                                    targetY2 = -1;
                                    hit = false;
                                }
                            } else if ((cellFlags[cell + step * cellCountX] & 0x3f) <= 0 && (cellFlags[cell + 2 * step * cellCountX] & 0x3f) != 7) {
                                bridgeX = col;
                                bridgeY = targetY2;
                                pushStarted = true;
                                if ((cellFlags[cell] & 0x3f) == 14) {
                                    bridgeType = 14;
                                } else {
                                    bridgeType = 15;
                                }
                            } else {
                                targetY2 -= step;
                                blockedPush = true;
                            }
                        } else {
                            targetY2 -= step;
                        }
                    } else {
                        targetY2 = cell / cellCountX;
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
                originY = cell % cellCountX;
                if (animState == 2) {
                    originY -= 2;
                } else if (animState == 1) {
                    originY += 2;
                }
                gateHit = false;
            }
        } else if ((cellFlags[cell] & 0x3f) == 8) {
            blocked = true;
        } else if ((cellFlags[cell] & 0x3f) == 10 || (cellFlags[cell] & 0x3f) == 11) {
            targetY2 = cell / cellCountX;
            if (animState == 4) {
                targetY2 -= 2;
            } else if (animState == 3) {
                targetY2 += 2;
            }
            gateHit = false;
        }
        return blocked;
    }

    // Moves the cursor to the paired teleport cell (same id in bits 6..11).
    private static void handleTeleport() {
        int row = cursorPosY >> 16;
        int col = cursorPosX >> 16;
        int newCheckpoint = 0;
        int cell = row * cellCountX + col;
        int flags = cellFlags[cell];
        // Stepping onto a teleport first halts movement and sets animState to 5. The jump happens
        // only on a later call once animState has become 6.
        if ((flags & 0x3f) == 6 && animState != -1) {
            if (animState != 6) {
                canMove = false;
                animState = 5;
                stopTime = currentTime;
                return;
            }
            // The first cell in row-major order with the same pair id, other than this one, is
            // taken as the destination. If there is none, the cursor stays.
            int pairId = flags & 0xfc0;
            search: for (int r = 0; r < exitY; r++) {
                int c = 0;
                while (c < cellCountX) {
                    int other = r * cellCountX + c;
                    if (other == cell || (cellFlags[other] & 0xfc0) != pairId) {
                        c++;
                        continue;
                    }
                    targetX = cursorPosX = c << 16;
                    targetY = cursorPosY = r << 16;
                    targetX += 32768;
                    targetY += 32768;
                    clampCamera();
                    followX = targetX;
                    followY = targetY;
                    int passedStart = 0;
                    // The checkpoint moves to the destination only if that cell appears in
                    // cellQueue after the current saved start. When it does, the gate state and
                    // bridge positions are committed via markChangedGates and bridges[i][1].
                    for (int i = 0; i <= lastCellIndex; i++) {
                        if (cellQueue[i] == savedStart) {
                            passedStart = 1;
                        } else if (cellQueue[i] == other && passedStart != 0) {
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
            int cell = (decorList[i] >> 10 & 0x3ff) * cellCountX + col;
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
            // is (targetY2 - anchorY) << 16.
            remainingY = abs(targetY2 - anchorY << 16) - abs(cursorPosY - (anchorY << 16));
        } else {
            remainingX = abs(originY - anchorX << 16) - abs(cursorPosX - (anchorX << 16));
        }

        // negative once the cursor has passed the target
        if (remainingX < 0) {
            cursorPosX = originY << 16;
        } else if (remainingY < 0) {
            cursorPosY = targetY2 << 16;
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
            int range = abs(targetY2 - anchorY) << 16;
            remaining = abs((targetY2 << 16) - cursorPosY);
            travelled = range - remaining;
        } else {
            int range = abs(originY - anchorX) << 16;
            remaining = abs((originY << 16) - cursorPosX);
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
        boardMinX = 1000;
        boardLeft = 0;
        maxUpLimit = 1000;
        boardTop = 0;

        for (int row = 0; row < levelBytes.length; row++) {
            for (int col = 0; col < levelBytes[row].length; col++) {
                int index = row * cellCountX + col;

                if (levelBytes[row][col] != null) {
                    if (levelBytes[row][col][0] > 120) {
                        cellFlags[index] = 1;
                    } else if (levelBytes[row][col][0] == 120) {
                        if (levelBytes[row][col][1] == 75) {
                            cellFlags[index] = 13;
                            // The goal cell is written one past lastCellIndex in cellQueue, after
                            // the ordered checkpoint entries.
                            cellQueue[lastCellIndex + 1] = (short) index;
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

                    if (col < boardMinX) {
                        boardMinX = col;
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

        collectedFlags = new boolean[20];

        for (int i = 0; i < collectedFlags.length; i++) {
            collectedFlags[i] = false;
        }

        for (int i = 0; i < 20 && decorList[i] > 0; i++) {
            int col = decorList[i] & 0x3ff;
            int index = (decorList[i] >> 10 & 0x3ff) * cellCountX + col;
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
        boardMinX <<= 16;
        boardLeft <<= 16;
        maxUpLimit <<= 16;
        boardTop <<= 16;

        firstFrame = 73;
        thirdFrame = 74;
        secondFrame = 76;
        fourthFrame = 77;

        canRetry = false;
        canSelect = false;
        fadeAmount = 1;
        healthBoost = true;
        currentLayer = -1;
        coinTime = 0L;
        hitCooldown = 0L;
        bonusActive = false;
        goalReached = false;
        freeLook = false;
        gateHit = false;
        bridgeType = 0;
        bridgeX = 0;
        bridgeY = 0;
        bridgeOffset = 0;
        bridgeIndex = -1;
        facingLeft = false;
        hasExit = false;
        hitCount = 0;
        itemMode = false;
        collectedA = 0;
        collectedB = 0;
        collectedC = 0;
        animState = -1;
        actionCode = -1;
        onTurnTile = false;
        moveLimit = 0;
        exitReached = false;
        cameraMoving = false;
        canMove = true;
        isGameOver = false;
        blockedPush = false;
        pushStarted = false;
        moveCounter = 0;
        stepTime = 0L;
        stepDelay = 0L;
        collectState = -1;
        collectedCount = 0;
        blockedNode = -1;
        levelFadeIndex = -1;
        lastMoveTime = -1L;
        markerPending = 0;
        anchorX = -1;
        anchorY = -1;
        originY = -1;
        targetY2 = -1;

        if (autoScroll) {
            savedStart = startCell;
        }
        cursorPosX = savedStart % cellCountX << 16;
        cursorPosY = savedStart / cellCountX << 16;

        lastAnimState = 2;

        lost = false;
        hudHidden = false;
        musicPlayed = false;
        levelEnded = false;

        for (int i = 0; i < starQueue.length; i++) {
            starQueue[i] = 0;
        }

        // 8388608 / 983040 in 16.16 is 128 / 15, about 8.53 cells. The camera follows an axis only
        // when the board spans more than that; otherwise it stays fixed at the board centre.
        if (fixedDiv(8388608, 983040) < boardLeft - boardMinX) {
            allowHorizontal = true;
        } else {
            allowHorizontal = false;
        }

        if (fixedDiv(8388608, 983040) < boardTop - maxUpLimit) {
            allowVertical = true;
        } else {
            allowVertical = false;
        }

        centerX2 = boardMinX + (boardLeft - boardMinX) / 2 + 32768;
        centerY2 = maxUpLimit + (boardTop - maxUpLimit) / 2 + 32768;

        centerCamera();

        // cellSize and insetY are the screen's half-width and half-height in cells: 64 / 15 gives
        // about 4.27 cells each with the default centre of 64.
        cellSize = fixedDiv(centerX << 16, 983040);
        insetY = fixedDiv(centerY << 16, 983040);

        int offsetX = 4369;
        int offsetY = 4369;

        // With camera follow enabled, the bounds are narrowed by half a screen plus 4369 (about
        // 1/15 of a cell) so the view never shows beyond the board. The extra 65536 covers the
        // width of the last cell.
        if (allowHorizontal) {
            boardMinX += cellSize + offsetX;
            boardLeft -= cellSize - offsetX;
            boardLeft += 65536;
        }

        if (allowVertical) {
            maxUpLimit += insetY + offsetY;
            boardTop -= insetY - offsetY;
            boardTop += 65536;
        }

        setTarget(cameraX3, cameraY2, 7864320);

        for (int i = 0; i < collectedCells.length; i++) {
            collectedCells[i] = -1;
        }
        for (int i = timers.length - 1; i >= 0; i--) {
            for (int j = timers[i].length - 1; j >= 0; j--) {
                timers[i][j] = 0L;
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

        timePaused = 0L;
        timePaused2 = 0L;

        timeOfLastLevelLoad = getTime();
        currentTime = 0L;
    }

    private static void centerCamera() {
        if (allowHorizontal) {
            int x = cursorPosX + 32768;
            targetX = x;
            followX = x;
            baseX = x;
            cameraX3 = x;
        } else {
            int x = centerX2;
            targetX = x;
            followX = x;
            baseX = x;
            cameraX3 = x;
        }

        if (allowVertical) {
            int y = cursorPosY + 32768;
            targetY = y;
            followY = y;
            baseY = y;
            cameraY2 = y;
        } else {
            int y = centerY2;
            targetY = y;
            followY = y;
            baseY = y;
            cameraY2 = y;
        }
    }
}
