import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen
  extends GameCanvas
  implements Runnable
{

  public static GameScreen instance;

  private static boolean[] blockedFlags;
  private static boolean[] dirtySlots;
  private static boolean[] completedLevels;
  public static String labelText;
  public static int levelIndex;
  private static byte[][] frameKeyA;
  public static boolean loading;

  public static int frameCount = 0;
  public static int fireKeys = 0;

  public static Graphics graphics;

  public static int cameraX3;
  public static int sheepCount;
  public static int cellCountX;
  public static int gridCols;
  public static int gridRows;

  public static int cursorX;
  public static int cursorY;
  public static int viewOffset;
  public static int lastViewY;
  public static int clipLeft;
  public static int[] spawnTable;
  public static int unitCount;
  public static int mapWidth;
  public static int mapHeight;
  public static int currentLevel = -1;
  public static int projectionMode;
  public static int hazardCount;
  public static boolean dirtyFlag = false;
  public static boolean exitLevel;
  public static int fadeStep;
  public static boolean bonusActive;

  public static int pendingState;
  public static int viewWidth;
  public static int viewHeight;
  public static int cameraX;
  public static int cameraY;
  public static int targetX;
  public static int targetY;
  public static int baseX;
  public static int baseY;
  public static int followX;
  public static int followY;

  public static int centerX2;
  public static boolean allowHorizontal;
  public static boolean allowVertical;
  public static boolean cameraMoving;
  
  public static int loadedLevelId = -1;
  public static short[] buttonX;
  public static short[] buttonY;

  public static boolean endingRequested;
  public static long deadlineMillis;
  public static boolean canMove;

  public static String[] effectNames;
  public static Image[][] animFrames2;
  public static Image[][] doorFrames;
  public static Image[] enemyFrames;
  public static Image backdrop;
  public static Image backgroundImage;
  public static Image pathImage;
  public static Image[] flashFrames;
  public static long elapsedB;
  public static Image[] bubbleFrames;
  public static boolean hudHidden;
  public static boolean lost;
  public static boolean animDone;
  public static int mapStartX;
  public static int mapStartY;
  public static int mapEndX;
  public static int mapEndY;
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
  private static boolean dialogIntro;
  
  private static int dialogHeight;
  private static int dialogPadding;
  private static int dialogFont;
  private static int dialogLineSpacing;

  private static boolean dialogResult;

  public static long animStartTime;
  public static long currentTime;
  public static long currentTime2;
  public static boolean freeLook;
  public static int mapColumns;
  public static int exitY;

  public static int animState;
  public static boolean hitEnemy;
  public static boolean hasKey;
  public static boolean isBlocked;
  public static boolean isCarrying;
  public static boolean actionDone;
  public static boolean hitTrap;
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

  public static int hitCount;
  public static int maxStage;
  public static int blockCount;
  public static int[][] pathNodes;
  public static int pathIndex2;
  public static short[] pathRows;
  public static int pathStep;
  public static long[][] timers;
  public static Image snowImage;
  public static int blockedNode;
  public static int[][] doorPaths;
  public static int pathXSlot = 0;
  public static int pathYSlot = 2;
  public static int activeUnit;
  public static int activeCount;
  public static int pieceType;
  public static int lastDoorSlot;
  public static int doorSlotCount = 3;
  public static boolean blockedPush;
  public static boolean attackReady;
  public static int popupDelay = 250;
  public static byte[][][] cellData;
  public static int collectedA;
  public static int collectedB;
  public static int collectedC;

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
      bubbleFrames[0] = loadPackedImage( (short) -28482, (short) 23917 );
      bubbleFrames[1] = loadPackedImage( (short) 31645, (short) -18866 );
      bubbleFrames[2] = loadPackedImage( (short) 22233, (short) -25846 );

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
        snowImage = loadPackedImage( (short) 28560, (short) -23997 );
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

      backdrop = loadPackedImage( (short) -117, (short) 12888 );
    }
  }

  public static void loadSheepImages() {
    if (animFrames2 == null)
    {
      // number of frames of each sheep animation
      short[] sizes = { 1, 4, 4, 4, 4, 3, 0, 4, 2, 9, 9, 6, 9 };

      animFrames2 = new Image[sizes.length][];
      for (int i = 0; i < sizes.length; i++) {
        animFrames2[i] = new Image[sizes[i]];
      }

      Object placeholder = null;
      for (int i = 0; i < animFrames2.length; i++)
        for (int j = 0; j < animFrames2[i].length; j++)
        {
          String pimName = new String(
              "sheep_" + i + "_" + j + ".pim");
          String pplName = new String(
              "sheep_" + i + "_" + j + ".ppl");
          animFrames2[i][j] = loadImage(pimName, pplName);
        }

    }

    if (backgroundImage == null) {
      backgroundImage = loadPackedImage( (short) -1744, (short) 13539 );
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

    viewWidth = 128;
    viewHeight = 128;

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
        particleY[i] = randomInt() % 128;
        // Negating the random value gives a starting position above or around the top edge. Java's
        // % keeps the sign of the dividend, so the result lies in the range -127 to 127.
        particleSpeed[i] = -randomInt() % 128;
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

  public static boolean showDialog( int levelA, int levelB, int fontId, int lineSpacing )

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

      waitFrame();

      int barHeight = 19;
      setColorRgb( 44, 76, 112 );
      setClip( 0, 128 - barHeight, 128, barHeight );
      fillRect( 0, 128 - barHeight, 128, barHeight );

      return;
    }

         int result = readSoftKey(1, 0);

         // readSoftKey reports which key was pressed: 1 confirms, 0 cancels, and any other value
         // keeps the dialog open.
         if( result == 1 )
         {
           dialogResult = true;
           dialogFinished = true;
         }
         else if( result == 0 )
         {
           dialogFinished = true;
         }

    // When loading is set, the screen is shown for 2 seconds and then the intro is drawn again.
    if( loading )
    {
      loading = false;
      pause( 2000L );
      dialogIntro = true;
    }

    waitFrame();
  }

  private static void drawDialogLine( String text, int line )
  {
    // This centres a block of three line spacings, plus 4 pixels and the padding, vertically on
    // the 128-pixel screen. For example, with a spacing of 12 and padding of 19, the block starts
    // at (128 - 59) / 2 = 34.
    int y = line * dialogLineSpacing
            + ( 128 - ( 4 + 3 * dialogLineSpacing + dialogPadding ) ) / 2;

    drawString( 64 - stringWidth( text, dialogFont )/2, y, text, dialogFont );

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
    
    dialogLine1 = getText( dialogLevelA );
    dialogLine2 = getText( dialogLevelB );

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
          stopSounds();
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
        if( animTimeA == 0 )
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
            // originY and targetY2 hold the destination tile column and row, set by startMove. A
            // value of -1 means no destination has been found.
            targetX = ( originY << 16 ) + 32768;
            updateCamera();
          }
          if( ( allowVertical && ( animState == 3 || animState == 4 ) ) )
          {
            targetY = ( targetY2 << 16 ) + 32768;
            updateCamera();
          }
        }
      }

      if( pathIndex2 >= 0 )
      {
        advancePath();
      }


      if( animState != -1 )
      {
        animateMove();
      }

      if( attackReady && blockedNode == -1 )
      {
        updateAttack();
      }

      if( activeCount > 0 )
      {
        updateUnits();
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

      if( collectedA > 0 )
      {
        processCollectedA();
      }

      if( collectedC > 0 )
      {
        processCollectedC();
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
          stopSounds();
          playSound( 0, 1 );
          hudHidden = true;
          animDone = false;
        }

        return;
      }
      else if( !exitLevel &&
          ( exitReached
              || ( cursorPosX - ( originY << 16 ) == 0 )
              || ( cursorPosY - ( targetY2 << 16 ) == 0 ) ) )
      {
        if( hitTrap )
        {
          teleport();
          pendingState = -1;
          playSound( 4, 1 );
          lost = true;
        }


        collectedB = 0;
        moveLimit = 0;
        hasKey = false;
        anchorX = -1;
        anchorY = -1;
        originY = -1;
        targetY2 = -1;
        pathStep = 0;
        pathIndex2 = -1;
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


        for( int i = timers.length - 1; i >= 0; i-- )
        {
          for( int j = timers[i].length - 1; j >= 0; j-- )
          {
            timers[i][j] = 0L;
          }
        }

        // The state is reset to idle only when nothing further is pending. Otherwise the branches
        // below choose the follow-up state.
        if( isCarrying || isBlocked || actionDone || animState == 5 )
        {
          if( isBlocked )
          {
            handleBlocked();
            pendingState = -1;
            elapsedB = currentTime;
          }
        }
        else
        {
          animState = -1;
        }


        if( hitEnemy )
        {
          endingRequested = true;
          // The end of the level is scheduled 100 ms after the popup delay, measured on the
          // currentTime2 clock.
          deadlineMillis = currentTime2 + popupDelay + 100;
          stopSounds();
          playSound( 6, 1 );
          hudHidden = true;
          lost = false;
          hitEnemy = false;
          animState = 8;
          fadeStep = 5;
          bonusActive = false;
          pendingState = -1;
          animTimeB = currentTime2;
        }
        else if( blockedNode > -1 )
        {
          animState = 9;
          animTimeA = currentTime;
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

          animTimeA = currentTime;
        }

        actionDone = false;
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

    blockedDir = -1;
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
        if ( originY != -1 ) {
          break;
        }

        scanPos += scanStep;
      }

      if ( pieceType > 0 && activeUnit > -1 && !blockedPush ) {
          lastDoorSlot = activeUnit;
          // Columns 0 and 1 of the slot store the tile coordinates, and columns 2 and 3 store the
          // same position in fixed point.
          doorPaths[activeUnit][pathXSlot] = originY;
          doorPaths[activeUnit][pathXSlot + 1] = cursorPosY >> 16;
          doorPaths[activeUnit][pathYSlot] = originY << 16;
          doorPaths[activeUnit][pathYSlot + 1] = cursorPosY;
          chooseTarget( true );
      }

      // moveLimit is half the travel distance in fixed point. For example, a move of 3 tiles gives
      // (3 << 16) / 2 = 98304.
      moveLimit = abs( originY - anchorX ) << 16;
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

        if (targetY2 != -1) {

          break;
        }

        scanPos += scanStep;
      }

      if ( pieceType > 0 && activeUnit > -1 && !blockedPush ) {
          lastDoorSlot = activeUnit;
          doorPaths[activeUnit][pathXSlot] = cursorPosX >> 16;
          doorPaths[activeUnit][pathXSlot + 1] = targetY2;
          doorPaths[activeUnit][pathYSlot] = cursorPosX;
          doorPaths[activeUnit][pathYSlot + 1] = targetY2 << 16;

          chooseTarget( false );

        }

      moveLimit = abs( targetY2 - anchorY ) << 16;
      moveLimit /= 2;
    }
  }

}
