import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable{

	public static GameScreen instance;
	public static boolean running = true;

	private static long nextFileOffset;
	
	private static boolean[] isSlotUsed;
	private static boolean[] slotDirty;
	private static Player[] audioPlayers;
	
	public static int fileCount_DataSize;
	public static int currentFileEntryOffset = -1;
	public static int currentFileId = -1;
	public static byte[] currentFileFlags;
	public static byte[] cacheBuffer;
	public static int currentCacheSize;
	public static int cachedEntryIndex = -1;
	public static short cachedOffsetHigh;
	public static int cachedOffsetLow;
	public static int videoId;
	private static int[][][] frameTable;
	public static int gameState = 0;
	public static int subState = 0;
	public static Graphics graphics;

	// 摄像机：屏幕偏移、当前位置、起始位置、目标位置（16.16 定点数）
	public static int cameraScreenX;
	public static int cameraScreenY;
	public static int cameraCurrentX;
	public static int cameraCurrentY;
	public static int cameraCurrentZ;
	public static int cameraHighX;
	public static int cameraHighY;
	public static int cameraHighZ;
	public static int targetCameraHighX;
	public static int targetCameraHighY;
	public static int targetCameraHighZ;
	public static int startTicks;
	public static int durationTicks;
	public static int tickTime;
	public static boolean usingCurrentTicks;
	public static int currentTicks;

	public static Image[] pak_imagesBooks;
	public static int[] wordWidthArray;
	public static int[] wordSpaceWidth;
	public static int[] wordHeightArray;
	public static int[] wordYArray;
	public static short[][] glyphOffsetArray;
	public static byte[][] charWidthArray;
	public static short[][] glyphIndexArray;

	private static byte[] ilist;
	private static int paletteFlags;
	private static int bsize;
	private static int paletteCrc;
	private static byte[] plist;
	private static long seedV;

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
	public static int clipLeft;
	public static int clipRight;
	public static int clipTop;
	public static int clipBottom;
	public static boolean[][] layerDirty;
	public static Graphics[][] layerGraphics;
	public static Image[][] layerImages;
	public static boolean[] animActive;
	public static byte[] animFrame;
	public static byte[][][] mapTiles; // 每格下标 0 为顶部高度
	public static int[] tileFrameCounts;
	public static int[][][] animFrames;
	public static int[] animPeriods;
	public static Image[] tileImages;
	public static byte[][] animCounts;
	public static int[][][] drawX;
	public static int[][][] drawY;
	public static int[][][] drawAnimIndex;
	public static byte[][][] drawFlags;
	public static int mapCols;
	public static int mapRows;
	public static boolean animated;
	public static int viewWidth;
	public static int viewHeight;
	public static int mapWidth;
	public static int mapHeight;
	public static int projectionMode;
	public static boolean mapReady;
	public static int animOffsetX;
	public static int animOffsetY;
	public static String recordStoreName = "PMDATA";
	public static boolean recordFlag = false;
	public static int maxStage;

	public static int getClipHeight() {
		return graphics.getClipHeight();
	}

	public static void flushScreen() {
		instance.flushGraphics();
	}
	
	// -------------------- Font image and metric arrays --------------------
	public static void drawText(int absoluteX, int absoluteY, String text, int fontIndex) {
		if (pak_imagesBooks[fontIndex] == null) {
			return;
		}
		int clipH = getClipHeight();
		int clipW = getClipWidth();
		int clipX = getClipX();
		int clipY = getClipY();
		int wordHeight = wordHeightArray[fontIndex];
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
		int clipDh = wordHeightArray[fontIndex];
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
						drawImage2(pak_imagesBooks[fontIndex], dx - glyphOffsetArray[fontIndex][glyph], absoluteY, 0);
						dx += charWidthArray[fontIndex][fi] + wordSpaceWidth[fontIndex];
					} else {
						drawImage2(pak_imagesBooks[fontIndex], dx - wordWidthArray[fontIndex] * glyph, absoluteY, 0);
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
            cameraCurrentX = targetCameraHighX;
            cameraCurrentY = targetCameraHighY;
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
                cameraCurrentX = targetCameraHighX;
                cameraCurrentY = targetCameraHighY;
                cameraCurrentZ = targetCameraHighZ;
                elapsed = durationTicks;
                isTargetReached = true;
            }
            // Progress as a 16.16 fraction of the move: elapsed 50 of 200 ticks gives 0x4000
            // (0.25); it is clamped to 0x10000 once elapsed reaches durationTicks.
            tickTime = fixedDiv(elapsed << 16, durationTicks << 16);
            // Interpolation starts from cameraHigh* and not from the current position, so
            // cameraHigh* must hold the start point when setTarget is called.
            cameraCurrentX = cameraHighX + fixedMul(targetCameraHighX - cameraHighX, tickTime);
            cameraCurrentY = cameraHighY + fixedMul(targetCameraHighY - cameraHighY, tickTime);
            cameraCurrentZ = cameraHighZ + fixedMul(targetCameraHighZ - cameraHighZ, tickTime);
        }
        // Low 16 bits are the sub-cell fraction; each projection adds fraction*size>>16 as extra
        // pixels so the camera scrolls smoothly between cells.
        int cameraFracX = cameraCurrentX & 0xFFFF;
        int cameraFracY = cameraCurrentY & 0xFFFF;
        int cameraFracZ = cameraCurrentZ & 0xFFFF;
        // 上面这些是摄像机位置的小数部分
        int cameraIntegerX = cameraCurrentX >> 16;
        int cameraIntegerY = cameraCurrentY >> 16;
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
		wordHeightArray = new int[count];
		wordSpaceWidth = new int[count];
		pak_imagesBooks = new Image[count];
		wordYArray = new int[count];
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
		byte[] font_data = getFileBytes(charWidthFileName);
		short[] char_data = readShortArray(charTableFileName);
		int font_data_cnt = char_data.length;
		pak_imagesBooks[fontIndex] = loadImage(fontImageFileName, fontPaletteFileName);
		glyphOffsetArray[fontIndex] = new short[font_data_cnt];
		int rowCount = 0;
		for (short i = 0; i < 230; ++i) {
			glyphIndexArray[fontIndex][i] = -1;
			charWidthArray[fontIndex][i] = fillingBytes;
		}
		short offset = 0;
		for (short i = 0; i < font_data_cnt; ++i) {
			int ci = char_data[i] - 30;
			// Table entries give each glyph's code; its index in the table is its position in the
			// strip and its offset is the sum of the widths before it.
			glyphIndexArray[fontIndex][ci] = i;
			charWidthArray[fontIndex][ci] = font_data[i];
			glyphOffsetArray[fontIndex][i] = offset;
			offset += font_data[i];
		}
		// rowCount is always 0 here, so the height is the full image height.
		wordHeightArray[fontIndex] = pak_imagesBooks[fontIndex].getHeight() / (rowCount + 1);
		wordWidthArray[fontIndex] = pak_imagesBooks[fontIndex].getWidth() / font_data_cnt;
		wordSpaceWidth[fontIndex] = wordSpace;
		wordYArray[fontIndex] = wordY;
	}

	/**
	 * 测量给定字符串在特定字体下的总像素宽度。
	 */
	public static int measureText(String str, int fontIndex) {
		if (charWidthArray[fontIndex] == null) {
			return str.length() * (wordWidthArray[fontIndex] + wordSpaceWidth[fontIndex]) - wordSpaceWidth[fontIndex];
		} else {
			int len = 0;
			int str_length = str.length();
			for (int i = 0; i < str_length; i++) {
				// 减30可能是跳过 ASCII 中不可打印控制字符
				int ci = str.charAt(i) - 30;
				len += charWidthArray[fontIndex][ci];
			}
			// Spacing falls only between characters; an empty string gives a negative gap.
			return len + (str_length - 1) * wordSpaceWidth[fontIndex];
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
			for (int str_length = str.length(); toIndex < str_length; ++toIndex) {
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
		if (pak_imagesBooks[fontIndex] == null) {
			return null;
		}
		int j = 0;
		int t = 0;
		int len = 99999;
		int str_length = str.length();
		int offset = 0;
		// One start slot per 8 characters, at least 10; more lines than that will overrun the
		// array.
		int maxIndex = str_length / 8;
		if (maxIndex < 10) {
			maxIndex = 10;
		}
		int[] startPos = new int[maxIndex];
		boolean begin = false;
		boolean first = true;
		int newlineCount = 0;
		// t never changes, so only offset ends this loop.
		while (offset < str_length && t < 100000) {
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
				if (end > str_length) {
					end = str_length;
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
				if (k < str_length && lastSpace > 0) {
					if (str.charAt(k) != ' ') {
						k = lastSpace;
					}
				}
				if (k >= len) {
					k = len;
					str_length = 0;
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
	public static byte[] rebuildImageData(byte[] grpdata, short loadFileName) {
		if (ilist == null) {
			ilist = getFileBytes((short) -8473);
		}
		loadPalette(loadFileName);
		if ((grpdata[0] & 3) != 3) {
			return null;
		}
		// The first 18 bytes of grpdata are a header; everything after it is copied whole as image
		// data.
		int datalen = grpdata.length - 18; // 图像数据长度
		// Output size: 33 header bytes, a palette chunk of 12 plus 3 bytes per entry, 13 optional
		// bytes when paletteFlags bit 0 is set, a data chunk of 12 + datalen + 4, and a 12-byte
		// tail.
		byte[] ret = new byte[33 + (12 + bsize * 3) + 13 * (paletteFlags & 1) + (12 + datalen + 4) + 12];
		int curpos = 0;
		System.arraycopy(ilist, 0, ret, 0, 29); // 复制固定标识
		System.arraycopy(grpdata, 2, ret, 18, 2); // 复制图片宽高
		System.arraycopy(grpdata, 4, ret, 22, 2);
		System.arraycopy(grpdata, 6, ret, 29, 4);
		System.arraycopy(intToBytes(bsize * 3), 0, ret, 33, 4); // 调色板块长度
		System.arraycopy(ilist, 42, ret, 37, 4);
		System.arraycopy(plist, 0, ret, 41, plist.length);
		curpos = 41 + plist.length;
		System.arraycopy(intToBytes(paletteCrc), 0, ret, curpos, 4);
		curpos += 4;
		if ((paletteFlags & 1) == 1) {
			System.arraycopy(ilist, 29, ret, curpos, 13);
			curpos += 13;
		}
		// The data chunk length counts datalen plus the 4 bytes taken from grpdata[14..17], which
		// are written after the data.
		System.arraycopy(intToBytes(datalen + 4), 0, ret, curpos, 4);
		System.arraycopy(ilist, 46, ret, curpos + 4, 4);
		System.arraycopy(grpdata, 18, ret, curpos + 8, datalen); // 复制图像数据
		int tailpos = curpos + (datalen + 8);
		System.arraycopy(grpdata, 14, ret, tailpos, 4);
		System.arraycopy(grpdata, 10, ret, tailpos + 4, 4);
		System.arraycopy(ilist, 52, ret, tailpos + 8, 12); // 复制结束固定标识
		// plist is dropped after each image, so loadPalette must run again before every rebuild;
		// the call above does that.
		plist = null;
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
		bsize = (1 + readUByte());
		paletteCrc = readInt();

		plist = new byte[bsize * 3];
		readBytes(plist, 0, plist.length);

		finishStringRead();
	}

	/**
	 * 加载指定图片并解码为 Image 对象。
	 */
	public static Image loadImage(String imgstrname, String imgstrtransname) {
		return loadImage(crc16(imgstrname), crc16(imgstrtransname));
	}
	public static Image loadImage(short imgintname, short imgintransname) {
		return loadImage(imgintname, (int) imgintransname);
	}
	public static Image loadImage(short imgintname, int imgintransname) {
		byte[] png_bytes = null;
		byte[] grpdata = loadResourceBytes(imgintname);
		if (grpdata == null) {
			return null;
		}
		// 不是 png 文件头时需要重新组装
		if (grpdata[0] != -119 && grpdata[1] != 'P') {
			png_bytes = rebuildImageData(grpdata, (short) imgintransname);
		} else {
			png_bytes = grpdata;
		}
		Image image = Image.createImage(png_bytes, 0, png_bytes.length);
		System.gc();
		sleep(10L);
		return image;
	}

	/**
	 * 设置随机数生成器的种子值。
	 */
	public static final void setSeed(int seed) {
		seedV = seed;
	}

	// 48 位线性同余随机数
	public static final int getrandom2() {
		// 48-bit LCG: multiply by 0x5DEECE66D, add 11, keep the low 48 bits; this returns the top
		// 8 bits (0..255) of the state.
		seedV = seedV * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
		return (int) (seedV >>> 40);
	}

	public static final int getrandom() {
		// Same step as getrandom2 but returns the top 16 bits of the 48-bit state, so the result
		// is 0..65535.
		seedV = seedV * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
		return (int) (seedV >>> 32);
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
		tileFrameCounts = frameCounts;
		animFrames = frames;
		animPeriods = periods;
		isoFactorA = isoFactor;
		isoDepthY = tileHeight - isoFactor;
		projectionMode = 1;
		animOffsetX = offsetX;
		animOffsetY = offsetY;
		tileImages = images;
		fillColor = color;
		return setupMapViews(width, height, cellsX, cellsY, cols,
				rows, tileWidth, tileHeight, isAnimated);
	}

	public static byte getEdgeFlags(int col, int row, int height) {
        byte edges = 0;
        // depth is the tile's lowest level: top height minus (height - 1).
        int depth = (int)(mapTiles[row][col][0] - (height - 1));
        // Flag 4 (the top face) is set for the first layer and always in top-down mode.
        if (height == 1 || projectionMode == 2) {
            edges = (byte)(edges | 4);
        }
        if (projectionMode == 0) {
            if (col + 1 >= mapCols || mapTiles[row][col + 1] == null) {
                edges = (byte)(edges | 1);
            } else {
                int todepth = (int)mapTiles[row][col + 1][0];
                int todepth2 = (int)(todepth - (mapTiles[row][col + 1].length - 1));
                // An edge is drawn when this tile's bottom lies outside the neighbour's
                // top-to-bottom span, or when there is no neighbour.
                if (depth > todepth || depth < todepth2) {
                    edges = (byte)(edges | 1);
                }
            }
        }
        if (projectionMode != 2) {
                if (row + 1 >= mapRows || mapTiles[row + 1][col] == null) {
                    edges = (byte)(edges | 0x2);
                } else {
                    int todepth = (int)mapTiles[row + 1][col][0];
                    int todepth2 = (int)(todepth - (mapTiles[row + 1][col].length - 1));
                    if (depth > todepth || depth < todepth2) {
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
									tileImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][2]],
									drawX[y][x][n] + animOffsetX, drawY[y][x][n] + animOffsetY, 0);
						}
						if ((drawFlags[y][x][n] & 0x2) != 0) {
							layerGraphics[y][x].drawImage(
									tileImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][1]],
									drawX[y][x][n], drawY[y][x][n] + animOffsetY, 0);
						}
						if ((drawFlags[y][x][n] & 0x4) != 0) {
							layerGraphics[y][x].drawImage(
									tileImages[animFrames[nAnimIndex][animFrame[nAnimIndex]][0]],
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
		mapCols = cols;
		mapRows = rows;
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
}
