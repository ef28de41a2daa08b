import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
    implements Runnable
{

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
        int titleY = centerY * 3 / 4;
        if(!initialized)
            initMenuLayout();
        currentTime = 0L;
        currentTime2 = elapsedMs();
        while(running)
        {
            lastTickTime = currentTime2;
            currentTime2 = elapsedMs();
            currentTime += currentTime2 - lastTickTime;
            // keys are only read once the title has been shown for two seconds
            if(currentTime > 2000L)
                key = pickKey(1, -1, true);
            setColorRgb(99, 169, 252);
            fillRect(0, 0, 128, 128);
            shuffleSlots(false);
            if(animFrames2 != null)
            {
                // The x position uses the frame index from the previous pass, before frame is
                // updated on the next line.
                int _xx = centerX - animFrames2[7][frame].getWidth() / 2;
                int _yy = 128 - (comEndY + 16);
                // Each frame is shown for 250 ms, wrapping around the length of the animation row
                // 7.
                frame = (int)(currentTime / 250L) % animFrames2[7].length;
                drawImage2(animFrames2[7][frame], _xx, _yy, 0);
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
                int _x = bubbles[i][slotX] - iconWidths[cc - 1];
                int _y = bubbles[i][slotY];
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
                    if(ff != 0 && animFrames2 != null)
                        drawImage2(animFrames2[cc][0], _x, _y, 0);
                } else
                if(animFrames2 != null)
                    drawImage2(animFrames2[cc][0], _x, _y, 0);
            }

            updateParticles();
            drawWavyText(centerX - titleX, titleY, titleString, 0);
            updateFrame();
            if(key == 1)
                running = false;
        }
        // releaseIntro drops the layout and clears initialized, so the next call rebuilds
        // everything.
        cursorX = false;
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
        hoverIndex = -1;
        introSide = -1;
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
    public static byte[][][] loadLevel(String s)
    {
        int s_m_begin = 0;
        int i_orb_no = 0;
        int s_e_begin = 0;
        int b_t_deltav = 0;
        int i_ss_ibegin = 0;
        int m_arr_cout = 0;
        int s_ss_impact = 0;
        int index = 0;
        openFileByName(s);
        mapWidth = readByte();
        mapHeight = readByte();
        currentLevel = readByte();
        // The level byte read from the file is replaced by the table entry, so currentStage must
        // be at least 1 and within levelIndexTable.
        currentLevel = levelIndexTable[currentStage - 1];
        byte aa[][][] = (byte[][][])null;
        aa = new byte[mapHeight][mapWidth][];
        cellFlags = new int[mapWidth * mapHeight];
        dataCellCount = 0;
        blockCount = 0;
        decorCount = 0;
        pairCount = 0;
        lastCellIndex = 0;
        bridgeCount = 0;
        pathNodes = new int[4][2];
        enemyFacing = new boolean[4];
        timers = new long[4][3];
        decorList = new int[20];
        enemyTable = new short[20][2];
        // pendingQueue is sized to the larger map dimension, so it can hold one full row or one
        // full column.
        if(mapWidth > mapHeight)
            pendingQueue = new int[mapWidth];
        else
            pendingQueue = new int[mapHeight];
        cellQueue = new short[22];
        cellData = new byte[mapHeight][mapWidth][12];
        exitSlots = new int[2][3];
        bridges = new int[40][3];
        byte cg[] = (byte[])null;
        int index_res = 0;
        for(int i = 0; i < mapHeight; i++)
        {
            for(int j = 0; j < mapWidth; j++)
            {
                boolean flag = false;
                boolean flag2 = false;
                boolean flag3 = false;
                boolean flag4 = false;
                boolean flag5 = false;
                boolean flag6 = false;
                boolean flag7 = false;
                i_ss_ibegin = 0;
                s_m_begin = i * mapWidth + j;
                index = readByte();
                // cg[0] is never treated as a marker; the scan for marker bytes starts at index 1.
                if(index != 0)
                {
                    cg = new byte[index];
                    for(int k = 0; k < index; k++)
                        cg[k] = readByte();

                    int limit = cg.length;
                    i_orb_no = 0;
                    int c = 1;
                    // negative marker bytes describe objects on the cell; they are cut off before the tile bytes are copied
                    do
                    {
                        if(c == limit)
                            break;
                        flag5 = false;
                        // Marker -10 takes three data bytes and packs them as a<<20 | b<<10 | c,
                        // so each must fit in 10 bits. The 0x10000000 bit tags the entry's cell
                        // index. Marker and data make 4 bytes, removed below.
                        if(cg[c] == -10)
                        {
                            b_t_deltav = 12;
                            cellFlags[s_m_begin] = b_t_deltav;
                            pathNodes[blockCount][0] = 0x10000000 | s_m_begin;
                            int temp_dv = (cg[c + 1] << 20) | (cg[c + 2] << 10) | cg[c + 3];
                            pathNodes[blockCount][1] = temp_dv;
                            blockCount++;
                            flag = true;
                            c += 3;
                        } else
                        if(cg[c] == -11 || cg[c] == -12)
                        {
                            int state = 0;
                            if(cg[c] == -11)
                            {
                                if(cg[c + 1] == 1)
                                    state = 8;
                                else
                                    state = 9;
                                cellFlags[s_m_begin - 1] = 1;
                                cellFlags[s_m_begin + 1] = 1;
                            } else
                            {
                                if(cg[c + 1] == 1)
                                    state = 10;
                                else
                                    state = 11;
                                cellFlags[s_m_begin - mapWidth] = 1;
                                cellFlags[s_m_begin + mapWidth] = 1;
                            }
                            // Packs state<<20 | row<<10 | col, so row and column must stay below
                            // 1024. For example, state 8 at row 3, column 5 gives 8388608 + 3072 +
                            // 5 = 8391685.
                            decorList[decorCount] = (state << 20) | (i << 10) | j;
                            decorCount++;
                            flag2 = true;
                            c++;
                        } else
                        if(cg[c] == -13)
                        {
                            s_e_begin = cg[c + 1];
                            m_arr_cout = cg[c + 2];
                            s_ss_impact = cg[c + 3];
                            cellData[i][j][3 * i_orb_no] = (byte)s_e_begin;
                            cellData[i][j][3 * i_orb_no + 1] = (byte)m_arr_cout;
                            cellData[i][j][3 * i_orb_no + 2] = (byte)s_ss_impact;
                            dataCellCount++;
                            flag5 = true;
                            i_orb_no++;
                            c += 3;
                        } else
                        if(cg[c] == -14)
                        {
                            cellFlags[s_m_begin] = 6;
                            s_e_begin = cg[c + 1];
                            enemyTable[pairCount][0] = (short)s_m_begin;
                            enemyTable[pairCount][1] = (short)s_e_begin;
                            pairCount++;
                            flag3 = true;
                            c++;
                        } else
                        if(cg[c] == -15)
                        {
                            i_ss_ibegin = cg[c + 1];
                            cellQueue[i_ss_ibegin] = (short)s_m_begin;
                            lastCellIndex++;
                            flag4 = true;
                            c++;
                        } else
                        if(cg[c] == -16)
                        {
                            startCol = j;
                            startRow = i;
                            cellQueue[0] = (short)(startRow * mapWidth + startCol);
                            startCell = startRow * mapWidth + startCol;
                            savedStart = startCell;
                            flag6 = true;
                        } else
                        if(cg[c] == -17)
                        {
                            for(int jj = 0; jj < 3; jj++)
                                bridges[bridgeCount][jj] = s_m_begin;

                            bridgeCount++;
                            flag7 = true;
                        } else
                        if(cg[c] == -18)
                        {
                            for(int jj = 0; jj < 3; jj++)
                                bridges[bridgeCount][jj] = 0x10000000 | s_m_begin;

                            bridgeCount++;
                            flag7 = true;
                        }
                        c++;
                    } while(true);
                    // Each flag is a boolean, so the trim for -10, -11/-12, -14, -15 and
                    // -16/-17/-18 is applied once per cell however often that marker appears. Only
                    // -13 is counted per occurrence. Markers must come after the tile bytes,
                    // because only the tail is cut.
                    if(flag)
                        limit -= 4;
                    if(flag2)
                        limit -= 2;
                    if(flag3)
                        limit -= 2;
                    if(flag4)
                        limit -= 2;
                    if(flag5)
                        limit -= i_orb_no * 4;
                    if(flag6 || flag7)
                        limit--;
                    // On level 1, the array is made one byte shorter only when cg[1] is '8' or
                    // ':'. The copy below drops the byte after such a marker.
                    if(currentLevel == 1)
                        if(cg[1] == '8' || cg[1] == ':')
                            aa[i][j] = new byte[limit - 1];
                        else
                            aa[i][j] = new byte[limit];
                    else
                        aa[i][j] = new byte[limit];
                    boolean tutflag = false;
                    index_res = 0;
                    // On level 1, '8' becomes tile 56, 57 or 58 in turn along the diagonals, and
                    // ':' becomes 60. The byte that follows is skipped, and the first byte is
                    // lowered by one to match. Other levels copy the bytes unchanged.
                    for(int c1 = 0; c1 < limit; c1++)
                        if(currentLevel == 1)
                        {
                            if(tutflag)
                            {
                                tutflag = false;
                                index_res++;
                                continue;
                            }
                            if(cg[c1] == '8')
                            {
                                tutflag = true;
                                aa[i][j][0] = (byte)(cg[0] - 1);
                                aa[i][j][c1] = (byte)(56 + (i + j) % 3);
                            } else
                            if(cg[c1] == ':')
                            {
                                tutflag = true;
                                aa[i][j][0] = (byte)(cg[0] - 1);
                                aa[i][j][c1] = 60;
                            } else
                            {
                                aa[i][j][c1 - index_res] = cg[c1];
                            }
                        } else
                        {
                            aa[i][j][c1] = cg[c1];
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
        return aa;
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
        int i_key = 8;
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
        if(animFrames2 != null)
        {
            iconWidths[0] = animFrames2[1][0].getWidth() / 2;
            iconWidths[1] = animFrames2[2][0].getWidth() / 2;
            iconWidths[2] = animFrames2[4][0].getWidth() / 2;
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
            xx = 128 - edgedelta - (j % bubbleRows) * w - i_key;
            yy = abase - (j / bubbleRows * h + h);
            // Each slot is moved by randomRange(0, 2) - 1 on each axis, so the grid looks slightly
            // uneven.
            int _off_x = randomRange(0, 2) - 1;
            int _off_y = randomRange(0, 2) - 1;
            bubbles[j][slotX] = xx + _off_x;
            bubbles[j][slotY] = yy + _off_y;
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
        animFrames2 = (Image[][])null;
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
        int _y = 128 - (vspace + itemsPerPage * 14 + menuPadding + fontBaseline[1]);
        _y /= 2;
        int _x = 10;
        _y += (itemCursor - pageStarts[pageIndex]) * 14 + 2;
        setClip(_x, _y, menuWidth, 15);
        drawText(_x, _y, item, 1);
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
        drawImage2(scrollImages[0], barx + offx, offy, 0);
        offy = offyDown;
        drawImage2(scrollImages[2], barx + offx, offy, 0);
        // Gives floor(items / itemsPerPage) + 1 pages in 16.16 fixed point. The thumb moves over
        // hh = 83 - 41 = 42 px, and the last page puts it exactly at yEnd.
        int pages = (fixedDiv(menuItems.length << 16, itemsPerPage << 16) >> 16) + 1;
        int i_pic_parameter = fixedDiv(hh << 16, pages - 1 << 16);
        offy = yBegin + (fixedMul(i_pic_parameter, pageIndex << 16) >> 16);
        if(pageIndex + 1 == pages)
            offy = yEnd;
        drawImage2(scrollImages[1], barx, offy, 0);
    }

    private static void initMenu()
    {
        int i = 0;
        int k = 0;
        int page_number = 0;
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
        page_number = 0;
        pageStarts[page_number] = 0;
        while(k < menuItems.length - itemsPerPage) 
        {
            k += itemsPerPage;
            page_number++;
            pageStarts[page_number] = k;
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
    
    public static GameScreen instance;
    private static boolean blockedFlags[];
    public static DataInputStream cacheStream = null;
    public static byte byteBuffer[];
    public static byte readBuffer[];
    public static int currentLayer = -1;
    public static String labelText;
    public static short stringIndex;
    public static boolean loading;
    public static int frameCount = 0;
    public static int fireKeys = 0;
    public static Graphics graphics;
    public static int offsetX;
    public static int offsetY;
    public static int[] fontBaseline;
    public static int lastViewY;
    public static int clipTop;
    public static int clipBottom;
    public static int spawnTable[];
    public static int tileIndices[][][];
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentLevel = -1;
    public static String dataTag = "PMDATA";
    public static short itemIds[];
    public static int currentStage;
    public static Image titleImage;
    public static Image arrowRight;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image iconImage;
    public static Image frameImage;
    public static boolean cursorX;
    public static int centerX = 64;
    public static int centerY = 64;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static int insetY;
    public static int lastAnimState = 0;
    public static int animStep = -1;
    public static short levelIndexTable[];
    public static Image animFrames2[][];
    public static int decorCount;
    public static int decorList[];
    private static int pairCount;
    public static short enemyTable[][];
    public static int lastCellIndex;
    public static short cellQueue[];
    public static int startCol;
    public static int startRow;
    public static long initTime;
    public static long currentTime;
    public static long lastTickTime;
    public static long currentTime2;
    public static int startCell;
    public static int savedStart;
    public static int cellFlags[];
    private static boolean initialized = false;
    private static String titleString;
    private static int charWidths[];
    private static int iconWidths[];
    private static int bubbles[][];
    private static int bubbleRows;
    private static int bubbleCols;
    private static int slotX = 0;
    private static int slotY = 1;
    private static int slotType = 2;
    private static int slotTimer = 3;
    private static Image scrollImages[];
    private static String menuItems[];
    private static int menuWidth;
    private static boolean menuDone;
    private static boolean menuReady = false;
    private static int menuPadding;
    private static boolean menuRedraw;
    private static boolean menuRefresh;
    private static int pageStarts[];
    private static int pageIndex;
    private static int itemsPerPage;
    private static int itemCursor;
    public static Image arrowImage;
    public static Image bgImage;
    public static Image dialogImage;
    public static Image groundImage;
    public static Image hillImage;
    public static Image stateIcons[];
    public static Image menuIcons[][];
    private static int introSide;
    private static int hoverIndex;
    private static long pressTime;
    public static int blockCount;
    public static int pathNodes[][];
    public static boolean enemyFacing[];
    public static long timers[][];
    public static int bridgeCount;
    public static int bridges[][];
    public static byte cellData[][][];
    public static int pendingQueue[];
    public static int exitSlots[][];
    public static int dataCellCount;

}
