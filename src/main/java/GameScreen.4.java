import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
	
	public static GameScreen	instance;
	
	public static boolean running = true;
	private static long savedTimestamp;
	private static int[] loops;
	private static boolean[] blockedFlags;
	private static int[] spriteX;
	private static int[] soundTypes;
	private static Sound[] sounds;
	public static boolean needsInit = false;
	public static int[] entrySizes;
	public static int[] entryOffsets;
	private static int[] lookupTable = new int[256];
	public static int selectedGroup = -1;
	public static int levelIndex;
	public static int cellSpan;
	public static int stageIndex;
	public static Image[] frameImages;
	public static boolean loading;
	public static long frameTime;
	public static int keyPressed = 0;
	public static int fireKeys = 0;
	public static int frameCount = 0;
	public static Graphics screenGraphics;
	public static int cameraX2;
	public static int offsetX;
	public static int cameraX3;
	public static int cameraY2;
	public static int gameWon;
	public static int originX;
	public static int originY;
	public static int extentX;
	public static int extentY;
	public static int spanX;
	public static int spanY;
	public static int depthZ;
	public static int areaSize;
	public static int[] glyphHeights;
	public static short[][] groupData;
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
	public static int lastViewX;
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
	public static int[] animSteps;
	public static int[][][] animFrames;
	public static int[] spawnTable;
	public static Image[] digitImages;
	public static byte[][] animCounts;
	public static int[][][] drawX;
	public static int[][][] drawY;
	public static int[][][] drawAnimIndex;
	public static byte[][][] drawFlags;
	public static int viewTilesX;
	public static int viewTilesY;
	public static boolean animated;
	public static int viewWidth;
	public static int viewHeight;
	public static int mapWidth;
	public static int mapHeight;
	public static int currentLevel = -1;
	public static int projectionMode;
	public static boolean mapReady;
	public static int layerOffsetX;
	public static int layerOffsetY;
	public static String dataTag = "PMDATA";
	private static long clockOffsetMs;
	private static long pausedAtMs;
	private static long lastClockMs;
	private static Display display;
	public static Image[] pageImages;
	public static short[][] pageTileKeys;
	public static short[][] pageTileKeys2;
	public static int keyRepeatCount = 0;
	public static boolean loadRequested = false;
	public static short[] itemIds;
	public static short[] cosTable;
	public static boolean dirtyFlag = false;
	private static boolean introSeen = false;
	private static int lastChoice = 0;
	public static boolean inMenuAction = false;
	public static Image bufferImage;
	public static int lives;
	public static boolean exitRequested;
	public static boolean pendingRestart;
	public static int centerX = 64;
	public static short[] levelIndexTable;
	public static short[] buttonX;
	public static short[] buttonY;
	public static String[] effectNames;
	public static boolean initDone = false;
	
	public static void updateScroll() {
		int colShift = 0;
		int rowShift = 0;
		int scrollX = lastViewX - cameraX2 + cursorX;
		int scrollY = lastViewY - offsetX + cursorY;
		// The grid is a ring buffer of cellCountX by cellCountY cached images; gridCols/gridRows
		// mark which cell sits at the top-left of the view and cursorX/cursorY the pixel offset
		// inside it. A jump of a full view width or height leaves nothing reusable, so every cell
		// is repainted.
		if (mapReady || (scrollX >= clipRight) || (scrollY >= clipBottom) || (lastViewX - cameraX2 <= 0 - clipRight) || (lastViewY - offsetX <= 0 - clipBottom)) {
			// moved too far (or a reset was requested): mark the whole tile grid dirty
			needsRedraw = true;
			gridCols = 0;
			gridRows = 0;
			cursorX = 0;
			cursorY = 0;
			lastViewX = cameraX2;
			lastViewY = offsetX;
			mapReady = false;
			for (int row = 0; row < cellCountY; row++) {
				for (int col = 0; col < cellCountX; col++) {
					layerDirty[row][col] = true;
				}
			}
			return;
		}
		lastViewX = cameraX2;
		lastViewY = offsetX;
		int oldCols = gridCols;
		int oldRows = gridRows;
		// Java division and remainder truncate toward zero, so a negative scroll gives a negative
		// remainder; the block below borrows one tile to keep cursorX in 0..tileW-1. Example:
		// tileW 32, scrollX -5 gives shift 0 and remainder -5, corrected to shift -1, cursorX 27,
		// and gridCols stepped back one.
		gridCols = (gridCols + scrollX / tileW) % cellCountX;
		gridRows = (gridRows + scrollY / tileH) % cellCountY;
		colShift = scrollX / tileW;
		rowShift = scrollY / tileH;
		cursorX = scrollX % tileW;
		cursorY = scrollY % tileH;
		if (scrollX < 0) {
			gridCols = (gridCols - 1 + cellCountX) % cellCountX;
			cursorX += tileW;
			colShift--;
		}
		if (scrollY < 0) {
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
			layerGraphics[row][col].drawImage(digitImages[animFrames[tile][animFrame[tile]][2]], layerOffsetX + x, layerOffsetY + y, 0);
		}
		if ((flags & 2) != 0) {
			layerGraphics[row][col].drawImage(digitImages[animFrames[tile][animFrame[tile]][1]], x, layerOffsetY + y, 0);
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
				drawImage2(layerImages[row % cellCountY][col % cellCountX], screenX, screenY, 0);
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
		int screenX = (-offX) + cameraX2;
		int screenY = (-offY) + offsetX;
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
		int subX = cameraX3 & 65535;
		int subY = cameraY2 & 65535;
		int subZ = gameWon & 65535;
		int tileX = cameraX3 >> 16;
		int tileY = cameraY2 >> 16;
		int tileZ = gameWon >> 16;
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
		spawnTable = null;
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
				// exception is caught, and null is returned.
				data = store.getRecord(1);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Debug.log("PMCanvas.PMStorage_load(): WARNING! Load failed.");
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
	
	public static void allocPageImages(int size) {
		pageImages = new Image[size];
		pageTileKeys = new short[size][];
		pageTileKeys2 = new short[size][];
	}
	
	public static Image getCachedImageByName(String firstName, String secondName) {
		return getCachedImage(crc16(firstName), crc16(secondName));
	}
	
	/**
	 * Every slot keeps the alias lists of both keys, and a hit needs a match in both lists. Slots
	 * fill in order, so the first null slot ends the search and is where the new image is stored.
	 */
	public static Image getCachedImage(short firstKey, short secondKey) {
		int slot;
		for (slot = 0; slot < pageTileKeys.length && pageTileKeys[slot] != null; slot++) {
			for (int first = 0; first < pageTileKeys[slot].length; first++) {
				if (firstKey == pageTileKeys[slot][first]) {
					for (int second = 0; second < pageTileKeys2[slot].length; second++) {
						if (secondKey == pageTileKeys2[slot][second]) {
							return pageImages[slot];
						}
					}
				}
			}
		}
		// cache full: load without storing
		if (slot >= pageTileKeys.length) {
			return loadImageById(firstKey, secondKey);
		}
		pageImages[slot] = loadImageById(firstKey, secondKey);
		pageTileKeys[slot] = getKeyAliases(firstKey);
		pageTileKeys2[slot] = getKeyAliases(secondKey);
		return pageImages[slot];
	}
	
	public static void releasePageImages() {
		pageImages = null;
		pageTileKeys = null;
		pageTileKeys2 = null;
	}
	
	public static void initGame() {
		setColorRgb(255, 255, 255);
		fillRect(0, 0, 128, 128);
		updateFrame();
		loadResources();
		drawImage2(loadImageById((short) 5181, (short) -9746), 16, 31, 0);
		updateFrame();
		sleep(2500L);
		Image splash = null;
		playTransition(0);
		needsInit = true;
		initTables();
		levelIndexTable = new short[] { 78, 78 };
		buttonX = new short[] { 246, 182 };
		buttonY = new short[] { 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1 };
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
		if (!initDone) {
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
			initMenu();
			initMenuLayout();
			dirtyFlag = true;
			lives = 128 - (28 + glyphHeights[0]) / 2;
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
				if (!isFlagSet(7, -1)) {
					trySetFlag(7, -1);
					clearSelection();
				}
			}
			if (exitRequested) {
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
}
