import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    private static long lastTickTime;
    private static boolean[] activeFlags;
    private static boolean[] pendingFlags;
    public static int currentLevel = -1;
    public static int gameTick;
    private static byte[][] byteTables;
    public static int[] intTable;
    public static int projectionMode = 0;
    public static Graphics graphics;
    public static int unitCount;
    public static int unitType;
    public static int unitIndex;
    public static int[] valueList;
    public static Image[] imageSet;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int selectedIndex = -1;
    public static int selectedX;
    public static int selectedY;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static int centerX = 64;
    public static int centerY = 64;
    public static boolean[] collectedFlags;
    public static long lastMoveTime;
    public static int collectedA;
    public static long elapsedA;
    public static boolean lost;
    public static boolean musicPlayed;
    public static byte[][][] levelBytes;
    public static int decorCount;
    public static int[] decorList;
    public static long currentTime;
    public static int speed;
    public static int mapColumns;
    public static int animState;
    public static int actionCode;
    public static boolean hitTrap;
    public static int cursorPosX;
    public static int cursorPosY;
    public static int anchorX;
    public static int anchorY;
    public static int originY;
    public static int targetY2;
    public static int[] cellFlags;
    public static Image arrowImage;
    public static Image titleImage;
    public static Image dialogImage;
    public static Image groundImage;
    public static Image hillImage;
    public static Image[] stateIcons;
    public static Image[][] menuIcons;
    private static int markerWidth = 5;
    private static int markerOffset = 9;
    private static int hoverIndex;
    private static int introSide;
    private static long pressTime;
    private static int lastFrame;
    private static boolean introWaiting;
    public static int[] yOffsets = { -150, -100, -60, -10, 40, 70, 120, 150, 180 };
    public static int[] imageIndex = { 2, 1, 0, 1, 2, 0, 1, 0, 2 };
    public static int[] periods = { 55000, 70000, 65000, 80000, 60000, 77000, 85000, 73000, 90000 };
    public static int[] swayValues = { 128, -100 };
    public static int dialogBoxY = -100;
    public static int dialogBoxVelX = 0;
    public static int sceneYOffset = 130;
    public static long startTime = -1L;
    public static int blockCount;
    public static int[][] pathNodes;
    public static boolean[] enemyFacing;
    public static int pathPtr;
    public static short[] pathRows;
    public static int blockedNode;
    public static int[][] bridges;
    public static int[][] doorPaths;
    // Offsets into each doorPaths row: source cell, moving position, target cell, direction
    public static int alignTargetX = 0;
    public static int unitAxisY = 2;
    public static int lastFireX = 4;
    public static int activeSlot = 6;
    public static int[] cooldowns;
    public static int activeUnit;
    public static int activeCount;
    public static int cursorCol;
    public static int cursorRow;
    public static int pieceType;
    public static int lastDoorSlot;
    public static int doorSlotCount = 3;
    public static boolean attackReady;
    public static boolean gameWon = false;
    public static long transitionStart;
    public static int transitionKind;
    public static int popupDelay = 250;
    public static byte[][][] cellData;
    public static int[] pendingQueue;
    public static int[][] exitSlots;
    public static int markerPending;
    public static int collectedB;
    public static int collectedC;
    public static int eventRetryEvent;
    public static int eventMatchType;
    public static int downKeyCode;
    public static int hitCol;
    public static int hitRow;
    public static boolean hitFlag;
    public static int hitEvent;
    private static boolean lastSideLeft;
    private static boolean actionDone2;

    public static boolean playIntro(boolean isFocusOn) {
        if (titleImage == null) {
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
        sceneYOffset = centerY - centerY * (int) (now - startTime) / 2000;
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
            drawImage2(stateIcons[imageIndex[i]], cloudX, cloudY, 0);
        }

        int x = centerX - 17;
        // With sceneHeight 34 this is 80 - 8*3 = 56 because of integer division, so groundShift
        // stays 0. The shift only applies when groundY would fall above 54.
        int groundY = 80 - sceneHeight / 4 * 3;
        if (groundY < 54) {
            groundShift = 54 - groundY + 2;
        }

        drawImage2(groundImage, x, groundY + groundShift + sceneYOffset, 0);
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
            drawImage2(menuIcons[direction][frame], x, spriteY + top, 0);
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
            drawImage2(titleImage, titleX, titleY, 0);
            // Returns true only on frames where the title has fully settled and the prompt is
            // drawn.
            if (dialogBoxY == 0 && dialogBoxVelX == 0) {
                int promptX = centerX - 56;
                drawImage2(dialogImage, promptX, 100, 0);
                return true;
            }
        }

        return false;
    }

    public static void drawTitle() {
        if (titleImage == null) {
            loadImages();
        }

        setColorRgb(99, 169, 252);
        fillRect(0, 0, 128, 128);
        drawImage2(dialogImage, centerX - 56, 100, 0);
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
            drawImage2(arrowImage, tileX, tileY, 0);
            i++;
        }

        int hillX = centerX - 46;
        drawImage2(hillImage, hillX, 94 + sceneYOffset, 0);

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
            // Segment index for the given time. With 2 points and period 1000, time 600 gives
            // index 1, which is the last point, so no interpolation is done there. Only the first
            // half of the period blends between points.
            index = points.length * time / period;
            nextIndex = index + 1;
            if (nextIndex == points.length) {
                value = points[index];
            } else {
                value = points[index];
                int delta = points[nextIndex] - value;
                int step = period / points.length;
                // Fraction of the way through the current segment, each segment being
                // period/points.length long. Integer math truncates toward zero.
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
                            actionCode = animState;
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
            pos = cursorCol;

            do {
                pos += step;
                cell = cursorRow * mapColumns + pos;
            } while ((cellFlags[cell + step] & 63) <= 0 && (cellFlags[cell + step2] & 63) != 7 && pieceType != 14);

            doorPaths[activeUnit][lastFireX] = pos;
            doorPaths[activeUnit][lastFireX + 1] = cursorPosY >> 16;
        } else {
            pos = cursorRow;

            do {
                pos += step;
                cell = pos * mapColumns + cursorCol;
            } while ((cellFlags[cell + step * mapColumns] & 63) <= 0 && (cellFlags[cell + step2 * mapColumns] & 63) != 7 && pieceType != 14);

            doorPaths[activeUnit][lastFireX] = cursorPosX >> 16;
            doorPaths[activeUnit][lastFireX + 1] = pos;
        }

        pos = cursorRow * mapColumns + cursorCol;
        cell = doorPaths[activeUnit][lastFireX + 1] * mapColumns + doorPaths[activeUnit][lastFireX];
        // Marks the target cell with the piece type, with bit 30 set to show a piece is in flight.
        // That bit is toggled off by updateMovingUnits on arrival.
        cellFlags[cell] = pieceType | 1073741824;
    }

    public static void tryAttach() {
        int fullDist;
        int currentDist;
        if (animState != 1 && animState != 2) {
            fullDist = absValue((anchorY << 16) - (targetY2 << 16));
            currentDist = absValue((anchorY << 16) - cursorPosY);
        } else {
            fullDist = absValue((anchorX << 16) - (originY << 16));
            currentDist = absValue((anchorX << 16) - cursorPosX);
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
            attackReady = false;
            ++activeCount;
            elapsedA = currentTime;
            if (!musicPlayed) {
                playSound(1, 1);
                musicPlayed = true;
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
                oldDist = absValue((doorPaths[slot][lastFireX + 1] << 16) - (doorPaths[slot][alignTargetX + 1] << 16));
                doorPaths[slot][unitAxisY + 1] = (int) (doorPaths[slot][unitAxisY + 1] - move * direction);
                newDist = absValue(doorPaths[slot][unitAxisY + 1] - (doorPaths[slot][alignTargetX + 1] << 16));
            } else {
                long move = 262144 * speed / 1000;
                oldDist = absValue((doorPaths[slot][lastFireX] << 16) - (doorPaths[slot][alignTargetX] << 16));
                doorPaths[slot][unitAxisY] = (int) (doorPaths[slot][unitAxisY] - move * direction);
                newDist = absValue(doorPaths[slot][unitAxisY] - (doorPaths[slot][alignTargetX] << 16));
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

    public static void addPending(int col, int row, int key, int timeoutToken) {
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
            // Entries are consumed in order starting at collectedB. Each one fires once the cursor
            // has passed its source cell in the direction of travel.
            int col = (pendingQueue[collectedB] & '\uffff') % mapColumns;
            int row = (pendingQueue[collectedB] & '\uffff') / mapColumns;
            if (markerPending == 0) {
                break;
            }

            if (animState != 4 && animState != 2) {
                if (animState != 3 && animState != 1) {
                    // For any other animState the loop spins without changing state.
                    continue;
                }

                if (cursorPosX <= col << 16 && cursorPosY <= row << 16) {
                    fireTile((pendingQueue[collectedB] >> 16) % mapColumns, (pendingQueue[collectedB] >> 16) / mapColumns);

                    if (actionDone2) {
                        if (lastSideLeft) {
                            playSound(2, 1);
                        } else {
                            playSound(3, 1);
                        }

                        lost = true;
                    }

                    pendingQueue[collectedB] = 0;
                    ++collectedB;
                    continue;
                } else {
                    done = true;
                    continue;
                }
            } else if (cursorPosX >= col << 16 && cursorPosY >= row << 16) {
                fireTile((pendingQueue[collectedB] >> 16) % mapColumns, (pendingQueue[collectedB] >> 16) / mapColumns);

                if (actionDone2) {
                    if (lastSideLeft) {
                        playSound(2, 1);
                    } else {
                        playSound(3, 1);
                    }

                    lost = true;
                }

                pendingQueue[collectedB] = 0;
                ++collectedB;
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
                // Source cells with type 73 or 74 schedule a follow-up event 700 ms later through
                // exitSlots.
                if (levelBytes[y][x][1] == 73) {
                    hitCol = x; hitRow = y; hitEvent = 76;
                    hitFlag = true;
                    exitSlots[collectedC][0] = tileIdx;
                    exitSlots[collectedC][1] = (int) (currentTime + 700L);
                    exitSlots[collectedC][2] = setIdx;
                    ++collectedC;
                } else if (levelBytes[y][x][1] == 74) {
                    hitCol = x; hitRow = y; hitEvent = 77;
                    hitFlag = true;
                    exitSlots[collectedC][0] = tileIdx;
                    exitSlots[collectedC][1] = (int) (currentTime + 700L);
                    exitSlots[collectedC][2] = setIdx;
                    ++collectedC;
                }
            }

            for (int j = 0; j < decorCount; ++j) {
                if ((decorList[j] & 1023) == trigX && (decorList[j] >> 10 & 1023) == trigY && toggled) {
                    collectedFlags[j] = true;
                    break;
                }
            }

            lastMoveTime = currentTime;
            ++collectedA;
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

}
