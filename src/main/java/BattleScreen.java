import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public class BattleScreen
{
    // markup codes that follow '#': colours 0-7, space, line break, centred block
    private char[] charTable = {
        '0', '1', '2', '3', '4', '5', '白', '黑'
        , '空', '回', '中'
    };
    final int[] palette = {
        13693175, 16126520, 16277797, 65310, 58623, 16711932, 16777215, 0
    };

    final byte charSize = (byte) GameCanvas.font.e('国');

    private String dialogText;
    private String dialogTextA, dialogTextB;
    public byte dialogState;
    byte bubbleY;

    private short[][] lineSlots;

    short charsPerLine;
    short wrapWidth;

    int readPos;
    int textY;

    com.a.a.f.b saveStore;

    private String[] menuItems = null;
    short[][] menuLayout = null;
    short menuIndex = -1;

    String[] listItems = null;
    short[][] listLayout = null;
    short listIndex = -1;
    short scrollOffset = -1;

    private byte[] moveDx = {
        -12, -10, -8, -6, -4, -2, 0, 1, 2, 3, 4, 5
    };
    private byte[] moveDy = {
        5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0
    };

    static com.a.a.d.h graphics;
    static GameHost host;
    private com.a.a.d.i[] digitImages;
    private byte[] digitWidths = {
        7, 11, 11, 11, 11, 0, 0, 7, 7
    };
    private byte[] digitHeights = {
        10, 13, 13, 13, 13, 0, 0, 11, 11
    };
    private int numberWidth;
    private int numberHeight;
    private String numberText;
    public int[] clipRect = new int[4];
    byte activeEffects = 0;
    private int[][] effects = new int[10][8];
    private int[] cellOrder = {
        0, 5, 3, 6, 2, 7, 1, 4
    };

    private byte[][] cellIndexMap = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        }
        , {
            4, 5, 6, 7, 0, 1, 2, 3
        }
    };

    private int[] cellOffsets = {
        20, 24
    };
    private byte[] cellDirs = {
        1, -1
    };

    byte flagA = -1;
    byte flagB = -1;
    byte flagC = -1;
    private byte flagD = -1;

    short tick = 0;

    private int[] frameColors = {
        2220984, 3985023, 2339719, 1283714, 886130, 751729
    };
    private final int[][] colorPairsA = {
        {
            4466451, 65490
        }, {
            4466451, 16777193
        }, {
            6819840, 14352223
        }, {
            5203829, 16777157
        }, {
            10856343, 1908251
        }, {
            60159, 25452
        }
    };
    private final int[][] colorPairsB = {
        {
            14684, 13039314
        }, {
            2637883, 16777215
        }
    };

    byte cursorState = -1;

    byte gridCols = 3;
    byte gridRows = 4;
    byte gridCells = (byte)(gridCols * gridRows);
    int animDir = 0;
    int animStep = 0;
    short dirty = 1;

    final String[] elementNames = {
        "金",
        "木",
        "水",
        "火",
        "土"
    };

    final int[] elementColors = {
        16777215, 65310, 58623, 16711932, 16359727
    };
    protected short textWidth = -1;
    protected int scrollX;
    public byte flagE;
    public byte flagF;
    public int keyCode;

    byte pendingRedraw = 0;
    byte dialogStep;
    private byte menuStep;
    byte cursorRow;
    byte cursorCol;
    byte scrollRow;
    private byte savedCursorRow;
    private byte savedCursorCol;
    byte savedRow;
    byte savedCol;
    byte cursorAnchor;
    byte hintY;
    byte hintX;


    private short readShort(byte bys[])
    {
        // Big-endian, advancing readPos by 2: bytes 0x01, 0x02 give 258.
        return (short)(((bys[readPos++] & 0xFF) << 8) | (bys[readPos++] & 0xFF));
       
    }

    public static String[] splitLines(byte bys[])
    {
        String as1[];
        try
        {
            String str = "";
            StringBuffer sb = new StringBuffer(str);
            // Skips a two-byte header, then reads characters low byte first: 0x41, 0x00 gives 'A'.
            // An odd byte count raises an exception, and the method returns null.
            for(int i = 2; i < bys.length; i++)
            {
                int b = bys[i++];
                if(b < 0)
                b += 256;
                int b1 = bys[i];
                if(b1 < 0)
                b1 += 256;
                sb.append((char)((b1 << 8) + b));
            }

            str = sb.toString();
            Vector vector = new Vector();
            int j = 0;
            int k = 0;
            for(int l = 0; l < str.length(); l++)
            {
                // Only text ended by '\n' becomes a line; anything after the last '\n' is not
                // returned.
                if(str.charAt(l) == '\n' || l == str.length())
                {
                vector.addElement(str.substring(j, k));
                j = k + 1;
                }
                k++;
            }

            as1 = new String[vector.size()];
            for(int i1 = 0; i1 < vector.size(); i1++)
            as1[i1] = (String)vector.elementAt(i1);
        }
        catch(Exception exception)
        {
            as1 = null;
        }
        return as1;
    }
    private static int lastRandom = 0;
    private static Random random = new Random();
    static int addItemCount(byte[] v)
    {
        // Entries are cumulative thresholds out of 100. With {30, 80, 100}, a roll of 50 returns
        // 1. When no threshold exceeds the roll, 0 is returned.
        int i = nextRandom(100);
        for(int j = 0; j < v.length; j++)
        if(i < v[j])
         return j;

        return 0;
    }
    static void buildSkillName(byte[] i)
    {
        int j;
        int k;
        int l;
        // Five swaps of positions from BattleScreen2.nextRandom; drawing the same position twice
        // leaves that pass without effect.
        for(j = 0; j < 5; j++)
        {
            k = BattleScreen2.nextRandom(i.length);
            l = BattleScreen2.nextRandom(i.length);
            byte byte0 = i[k];
            i[k] = i[l];
            i[l] = byte0;
        }

    }
    protected static long readValue( byte  bys[])
    {
        int i = 0;
        int j = bys.length;
        for(int k = 0; k < j; k++)
        switch(j)
        {
        default:
        break;
        case 1:
            // Lengths 1 and 2 cast each term to byte or short, so {0xFF} gives -1. Lengths other
            // than 1, 2, 4 and 8 give 0.
            i += (byte)((bys[k] & 0xFF) << (k << 3));
            break;
         case 2:
            i += (short)((bys[k] & 0xFF) << (k << 3));
            break;
        case 4:
            i += (bys[k] & 0xFF) << (k << 3);
            break;
        case 8:
            // The sum is an int, and an int shift uses only the low five bits of its count, so
            // bytes 4 to 7 land on the same bits as bytes 0 to 3.
            i = (int)((long)i + ((bys[k] & 0xFF) << (k << 3)));

            break;
        }
        return (long)i;
    }
    static boolean chance(int i)
    {
        return nextRandom(100) < i;
     }
    static int nextRandom(int i)
    {
        // The result is in 0 to i-1, and i must be positive. A repeat of the previous result is
        // doubled modulo i: with i of 10, a repeated 3 becomes 6, while a repeated 0 stays 0.
        int j = (random.nextInt() & 0x7fffffff) % i;
        if(j == lastRandom)
        {
            j = (j << 1) % i;
            lastRandom = j;
        }
        else
        {
            lastRandom = j;
        }
        return j;
    }
    static byte setBitOf(byte byte0, int i, int j)
    {
        return j == 0 ? (byte)(byte0 & ~(1 << i)) : (byte)(byte0 | (1 << i));
    }
    static void startTransition(int i)
    {
        graphics.setColor(i);
        graphics.o(0, 0, 240, 320);
    }


    /**
     * Appends a pair to line lineCount. aword must be that line's current array, or null to start
     * the line; each call copies into a new array two entries longer.
     */
    private void addSlot(int i, short word0, short aword[])
    {
        short aword1[];
        if(aword == null)
        {
            aword1 = new short[2];
            aword1[0] = (short)i;
            aword1[1] = word0;
        }
        else
        {
            int j = aword.length;
            aword1 = new short[j + 2];
            System.arraycopy(aword, 0, aword1, 0, j);
            aword1[j] = (short)i;
            aword1[j + 1] = word0;
        }
        lineSlots[lineCount] = aword1;
    }



    public static void drawStr(com.a.a.d.h g, String msg, int i, int j, int k)
    {
        g.b(msg, i, j, k);
    }

    private void drawRule(int i)
    {
        int j = 120;
        int k = 120;
        BattleScreen.graphics.setColor(frameColors[frameColors.length - 1]);
        BattleScreen.graphics.m(0, i, 240, i);
        for(int l1 = 0; l1 < frameColors.length; l1++)
        {
            BattleScreen.graphics.setColor(frameColors[l1]);
            int i2;
            if(l1 == 0)
            {
                i2 = 40;
            }
            else
            {
                i2 = 20;
            }
            // The first colour spans 40 px on each side of x 120, and each later colour extends 20
            // px further out, over a base line in the last colour.
            BattleScreen.graphics.m(j, i, j += i2, i);
            BattleScreen.graphics.m(k, i, k -= i2, i);
        }

    }

    private void drawHpBar()
    {
        // Height is 20 px per laid-out line, at least two lines, plus 4. Steps below 4 draw half
        // width and height, step 4 draws three quarters, and from step 5 the full box is drawn
        // with its text.
        int i = Math.max(2, listLayout.length) * 20 + 4;
        int j = 248;
        if(menuStep < 4)
        {
            j = 124;
            i /= 2;
        }
        else
        if(menuStep < 5)
        {
            j = 93 * 2;
            i = i / 4 * 3;
        }
        int k = 144;
        // Centres the box on y 144: a height of 44 puts the top at 122.
        int l = k - i + (i >> 1);
        drawPanel(false, 120 - j / 2, l, j, i);
        if(menuStep >= 5)
        drawList(10, 144 - i / 2 + 3, 10);
        else
        menuStep++;
    }

    static void resetTranslate()
    {
        graphics.translate(-graphics.el(), -graphics.em());
    }

    static byte[] sliceBytes(byte[] bys, int k)
    {
        // Data starts after one leading byte. Each entry is a two-byte big-endian length followed
        // by that many bytes, and entry k is returned as a new array.
        int l = 1;
        for(int i1 = 0; i1 < k; i1++)
        {
            int j = (bys[l] & 0xff) << 8 | bys[l + 1] & 0xff;
            l += j + 2;
        }

        int j1 = (bys[l] & 0xff) << 8 | bys[l + 1] & 0xff;
        byte abyte1[] = new byte[j1];
        l += 2;
        System.arraycopy(bys, l, abyte1, 0, abyte1.length);
        return abyte1;
    }
    static String decodeString(byte[] bys, int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int k = 0; k < j; k++)
        stringbuffer.append((char)(bys[i + (k << 1)] << 8 | (bys[(i + (k << 1) + 1)] & 0xff)));

        return stringbuffer.toString();
    }
    static void clearClip()
    {
        graphics.p(0, 0, 240, 320);
    }
    static int clampStep(int i, int j, int k)
    {
        if(j > i)
        {
            if(j - i >= k)
            j = i + k;
        }
        else
        if(j < i)
        {
            if(i - j >= k)
            j = i - k;
        }
        else
        {
            j = i;
        }
        return j;
    }
    static void drawBox(int i, int j, int k)
    {
        graphics.setColor(3755611);
        graphics.o(i + 1, j, k - 1, 20);
        graphics.m(i, j + 1, i, j + 20 - 2);
        graphics.m(i + k, j + 1, i + k, j + 20 - 2);
    }
    static int drawElem(int i, int j)
    {
        // Both ends are inclusive, and j must not be less than i.
        if(i == j)
            return i;
        else
            return i + ((nextRandom(j - i + 1)));

    }

private com.a.a.d.i[] loadImages(String s)
{
    com.a.a.d.i aimage[] = null;
    try
    {
        getClass();
        InputStream inputstream = MIDPHelper.A("/" + s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // A count byte, then each image as a two-byte length and its bytes. On a read error, the
        // array built so far, or null, is returned.
        byte byte0 = datainputstream.readByte();
        aimage = new com.a.a.d.i[byte0];
        for(byte i = 0; i < byte0; i = (byte)(i + 1))
        {
            int j = datainputstream.readShort();
            byte abyte1[] = new byte[j];
            datainputstream.read(abyte1);
            aimage[i] = com.a.a.d.i.f(abyte1, 0, abyte1.length);
        }

        datainputstream.close();
    }
    catch(IOException ioexception) { }
    return aimage;
}

static boolean hasBit(int i, int j)
{
    return ((1 << j) & i) != 0;
}

static void drawTitle(String s)
{
    graphics.setColor(1852245);
    // Four copies offset by one pixel form an outline, then the text is drawn on top in the second
    // colour.
    drawStr(graphics, s, 119, 152, 1 | 0x10);
    drawStr(graphics, s, 120, 151, 1 | 0x10);
    drawStr(graphics, s, 121, 152, 1 | 0x10);
    drawStr(graphics, s, 120, 153, 1 | 0x10);
    graphics.setColor(13039314);
    drawStr(graphics, s, 120, 152, 1 | 0x10);
}
final short[][][] readShort3(byte[] abyte0)
{
    short[][][] aword0 = new short[readShort(abyte0)][][];
    for(int i = 0; i < aword0.length; i++)
    {
        aword0[i] = readShort2(abyte0);
    }
    return aword0;
}
final short[] readShortArray(byte[] abyte0)
{
    // Restarts readPos at 0 and reads big-endian pairs; an odd trailing byte is ignored.
    readPos = 0;
    short[] aword0 = new short[abyte0.length >> 1];
    for(int i = 0; i < aword0.length; i++)
    {
        aword0[i] = (short)(((abyte0[readPos++] & 0xff) << 8) | (abyte0[readPos++] & 0xff));
    }
    return aword0;
}
public final int readInt(byte[] abyte0)
{
    return ((abyte0[readPos++] & 0xff) << 24) | ((abyte0[readPos++] & 0xff) << 16) | ((abyte0[readPos++] & 0xff) << 8) | (abyte0[readPos++] & 0xff);
}
public final byte readByte(byte[] abyte0)
{
    return abyte0[readPos++];
}

final byte wrapCursor(int i)
{
    byte byte0 = -1;
    if(keyCode == -4)
    {
        if(cursorCol < i - 2)
        {
            cursorCol++; cursorRow = 0; byte0= 0;
        } else
        {
            cursorCol = 0; cursorRow = 0; byte0= 0;
        }
    } else
    if(keyCode == -3)
    {
        if(cursorCol > 0)
        {
            cursorCol--; cursorRow = 0; byte0= 0;
        } else
        {
            cursorCol = (byte)(i - 2); cursorRow = 0; byte0= 0;
        }
    }
    return byte0;
}

final void loadDigits()
{
    digitImages = loadImages("data/ui/num.dat");
}
public final void drawNumber(int i, int j, int k, int l, int i1)
{
    // Styles 5 and 6 are single images drawn as is, with no digits.
    if(i1 == 5 || i1 == 6)
    {
        graphics.a(digitImages[i1], j, k, 1 | 0x10);
        return;
    }
    clipRect[0] = graphics.ej();
    clipRect[1] = graphics.ek();
    clipRect[2] = graphics.ei();
    clipRect[3] = graphics.eh();

    numberWidth = digitWidths[i1];
    numberHeight = digitHeights[i1];
    // Only the magnitude is drawn as digits; the sign appears only through the glyph drawn for
    // centred numbers.
    numberText = String.valueOf(java.lang.Math.abs(i));
    int j1 = numberText.length();
    // Alignment 1 ends the number at x, 2 centres it on x, 0 starts it at x, and any other value
    // draws from x 0.
    switch(l)
    {
    case 1:
        j -= numberWidth * j1;
        break;

    case 2:
        j = ((j << 1) - numberWidth * j1) >> 1;
        break;

    case 0:
        break;

    default:
        j = 0;
        break;
    }
    // Style 4 first draws a backing built from pieces of image 4 behind every digit, then draws
    // its digits as style 1.
    if(i1 == 4)
    {
        graphics.p(j - 22, 0, 22, 320);
        graphics.a(digitImages[4], j - 22, k - 13, 0);
        for(byte byte0 = 0; byte0 < j1 - 1; byte0 = (byte)(byte0 + 1))
        {
            graphics.p(numberWidth * byte0 + j, 0, numberWidth, 320);
            graphics.a(digitImages[4], (j - 22) + numberWidth * byte0, k - 13, 0);
        }

        int k1 = numberWidth * (j1 - 1) + j;
        graphics.p(k1, 0, 20, 320);
        graphics.a(digitImages[4], k1 - 33, k - 13, 0);
        graphics.p(0, 0, 240, 320);
        i1 = 1;
    }
    for(byte byte1 = 0; byte1 < j1; byte1 = (byte)(byte1 + 1))
    {
        int l1 = numberWidth * byte1 + j;
        graphics.l(l1, k, numberWidth, numberHeight);
        // The digit strip holds its glyphs side by side, so shifting the image left by digit times
        // cell width puts that glyph in the cell. With width 11, a '3' is drawn 33 px left.
        graphics.a(digitImages[i1], l1 - (numberText.charAt(byte1) - 48) * numberWidth, k, 0);
        graphics.p(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    if(l == 2)
    {
        int i2 = j - numberWidth;
        graphics.p(i2, k, numberWidth, numberHeight);
        // A centred number gets a sign glyph one cell to its left: strip position 10 for positive
        // values, 11 for zero or negative ones.
        graphics.a(digitImages[i1], i2 - (i <= 0 ? 11 : 10) * numberWidth, k, 0);
    }
    graphics.p(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
}
public final void drawShadowText(int i, String s, int j, int k)
{
    graphics.setColor(colorPairsB[i][0]);
    // Style 1 outlines on all four sides, while style 0 adds a single copy down and right.
    if(i == 1)
    {
        drawStr(graphics, s, j - 1, k, 1 | 0x10);
        drawStr(graphics, s, j, k + 1, 1 | 0x10);
        drawStr(graphics, s, j + 1, k, 1 | 0x10);
        drawStr(graphics, s, j, k - 1, 1 | 0x10);
    }
    else
    if(i == 0)
    {
        drawStr(graphics, s, j + 1, k + 1, 1 | 0x10);
    }
    graphics.setColor(colorPairsB[i][1]);
    drawStr(graphics, s, j, k, 1 | 0x10);
}
public final void drawTextColor(int i, String s, int j, int k, int l)
{
    graphics.setColor(colorPairsA[i][0]);
    graphics.b(s, j - 1, k, l);
    graphics.b(s, j, k + 1, l);
    graphics.b(s, j + 1, k, l);
    graphics.b(s, j, k - 1, l);
    graphics.setColor(colorPairsA[i][1]);
    graphics.b(s, j, k, l);
}
// draws every part of a frame: each part is {clip index, dx, dy, transform}
public final void drawAnimFrame(com.a.a.d.h g, com.a.a.d.i img, short[][] clips, short[][][] frames, int frame, int x, int y, int dir)
{
    for(int i = 0; i < frames[frame].length; i++)
    {
        short[] part = frames[frame][i];
        // Direction 1 mirrors the frame: dx is negated, the anchor becomes 24 instead of 20, and
        // cellIndexMap swaps transforms 0-3 with 4-7 before cellOrder maps them.
        drawRegion(img, clips[part[0]][0], clips[part[0]][1], clips[part[0]][2], clips[part[0]][3],
                x + part[1] * cellDirs[dir], part[2] + y, cellOffsets[dir], cellIndexMap[dir][part[3]], g);
    }
}
public final void drawRegion(com.a.a.d.i img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform, com.a.a.d.h g)
{
    g.a(img, sx, sy, w, h, cellOrder[transform], x, y, anchor);
}
/**
 * Splits text into segments and per-line layouts. A line is a run of pairs: -1 with a palette
 * index switches colour, and any other first value is a segment index followed by its x offset.
 * The result goes to the menu for target 0 and the list for target 1, and is dropped for other
 * targets. At most 20 lines and 40 segments fit, and every '#' must be followed by another
 * character.
 */
final void layoutText(String text, int wordWrap, int target)
{
    dirty = 0;
    lineSlots = new short[20][];
    StringBuffer[] segments = new StringBuffer[40];
    short segmentCount = 0;
    lineCount = 0;
    short textLength = (short)text.length();
    short colorIndex = 0;
    int segmentWidth = 0;
    addSlot(-1, (short)0, lineSlots[lineCount]);
    int textIndex = 0;
    int openSegment = 0;
    short lineX = 0;
    while(textIndex < textLength)
    {
        if(text.charAt(textIndex) == '#')
        {
            // A markup ends the open segment, so text after it always starts a new one.
            if(openSegment != 0)
            {
                addSlot(segmentCount, lineX, lineSlots[lineCount]);
                segmentCount++;
                lineX += segmentWidth;
            }
            for(int i = 0; i < charTable.length; i++)
            {
                if(charTable[i] != text.charAt(textIndex + 1))
                    continue;
                if(i >= 0 && i <= 7)
                {
                    addSlot(-1, (short)i, lineSlots[lineCount]);
                    colorIndex = (short)i;
                }
                else if(i == 8)
                {
                    // The space code only advances x. If x passes the wrap width, the next line
                    // starts one space in.
                    lineX += charSize;
                    if(lineX > wordWrap)
                    {
                        lineX = charSize;
                        lineCount++;
                    }
                }
                else if(i == 9)
                {
                    // A forced break repeats the current colour so the new line keeps it.
                    lineCount++;
                    addSlot(-1, colorIndex, lineSlots[lineCount]);
                    lineX = 0;
                }
                else if(i == 10)
                {
                    // Centring needs a later "#回". The width of the text between the two markers,
                    // minus each two-character markup inside it, is what gets centred.
                    int searchIndex = textIndex + 2;
                    int endIndex = text.indexOf("#回", searchIndex);
                    textWidthAcc = GameCanvas.font.C(text.substring(textIndex + 2, endIndex));
                    while(searchIndex < endIndex)
                    {
                        searchIndex++;
                        searchIndex = text.indexOf("#", searchIndex);
                        if(searchIndex < endIndex)
                        {
                            textWidthAcc -= GameCanvas.font.C(text.substring(searchIndex, searchIndex + 2));
                        }
                    }
                    // The subtraction binds before the shift, so a wrap of 224 and a width of 100
                    // give x 62.
                    lineX = (short)(wordWrap - textWidthAcc >> 1);
                }
                break;
            }
            textIndex += 2;
            openSegment = 0;
            continue;
        }
        if(segments[segmentCount] == null)
        {
            segmentWidth = 0;
            segments[segmentCount] = new StringBuffer();
        }
        segments[segmentCount].append(text.charAt(textIndex));
        segmentWidth = GameCanvas.font.e(text.charAt(textIndex)) + segmentWidth;
        if(lineX + segmentWidth > wordWrap)
        {
            // the character moves to the next line and is read again
            segments[segmentCount].deleteCharAt(segments[segmentCount].length() - 1);
            segmentWidth -= GameCanvas.font.e(text.charAt(textIndex));
            addSlot(segmentCount, lineX, lineSlots[lineCount]);
            lineCount++;
            addSlot(-1, colorIndex, lineSlots[lineCount]);
            segmentCount = (short)(segmentCount + 1);
            lineX = 0;
        }
        else
        {
            // When the text ends in a plain character, closing it here makes lineCount include the
            // last line.
            if(textIndex >= textLength - 1)
            {
                addSlot(segmentCount, lineX, lineSlots[lineCount]);
                segmentCount++;
                lineCount++;
            }
            textIndex++;
        }
        openSegment = 1;
    }
    short offset[][] = new short[lineCount][];
    for(int i = 0; i < lineCount; i++)
    {
        offset[i] = lineSlots[i];
    }
    String offset1[] = new String[segmentCount];
    for(int i = 0; i < segmentCount; i++)
    {
        offset1[i] = segments[i].toString();
    }
    lineSlots = null;
    if(target == 0)
    {
        menuItems = null;
        menuLayout = null;
        menuItems = offset1;
        menuLayout = offset;
        menuIndex = 0;
    }
    else if(target == 1)
    {
        listItems = null;
        listLayout = null;
        listItems = offset1;
        listLayout = offset;
        listIndex = 0;
    }
}
public final void drawPanel(boolean flash, int x, int y, int w, int h)
{
    graphics.setColor(5272942);
    graphics.o(x, y, w, h);
    graphics.setColor(1582884);
    graphics.n(x, y, w - 1, h - 1);
    graphics.setColor(8368807);
    graphics.n(x + 1, y + 1, w - 3, h - 3);
    graphics.setColor(2572347);
    graphics.n(x + 2, y + 2, w - 5, h - 5);
    int width = w - 1;
    int height = h - 1;
    if(flash)
    {
        // pulsing highlight border
        int intensity = (Math.abs(tick % 10 - 5) << 3) * 255 / 100;
        // tick % 10 gives a triangle from 5 down to 0 and back, so intensity runs 0 to 102. At 0
        // the colour is 243, 222, 16, and it darkens as intensity rises.
        int r = (255 - intensity) * 243 / 255;
        int g = (255 - intensity) * 222 / 255;
        int color = (255 - intensity) * 16 / 255 + ((r << 16) + (g << 8));
        graphics.setColor(color);
        graphics.n(x - 1, y - 1, width + 2, height + 2);
        width -= 2;
        height -= 2;
        graphics.n(x + 1, y + 1, width, height);
    }
}
final byte[] accessRecord(int i, byte abyte0[], int j)
{
    byte abyte1[] = null;
    try
    {
        // Mode 4 closes the store and mode 3 closes it and calls F on the same name. Other modes
        // open it first; then 1 returns entry i and 2 writes abyte0 into entry i. Any failure is
        // swallowed and gives null.
        if(j == 4)
        {
            if(saveStore != null)
            {
                saveStore.ew();
                saveStore = null;
            }
        }
        else
        if(j == 3)
        {
            if(saveStore != null)
            {
                saveStore.ew();
                saveStore = null;
            }
            com.a.a.f.b.F("sword2");
        }
        else
        {
            if(saveStore == null)
            saveStore = com.a.a.f.b.a("sword2", true);
            // When ex() reports 0, 86 entries are added: entry 7 is 304 bytes and the others are
            // 152, each beginning with -1.
            if(saveStore.ex() == 0)
            {
                byte abyte2[] = new byte[152];
                abyte2[0] = -1;
                byte abyte3[] = new byte[304];
                abyte3[0] = -1;
                for(int k = 0; k < 86; k++)
                if(k == 7)
                saveStore.g(abyte3, 0, abyte3.length);
                else
                saveStore.g(abyte2, 0, abyte2.length);

            }
            if(j == 0)
            return abyte1;
            if(j == 1)
            {
                abyte1 = saveStore.aD(i);
                return abyte1;
            }
            if(j == 2)
            saveStore.b(i, abyte0, 0, abyte0.length);
        }

    }catch(Exception exception) {
     }

    return abyte1;
}
final byte[] readEntry(String s, int i)
{
    byte abyte1[] = null;
    try
    {
        getClass();
        InputStream inputstream = MIDPHelper.A("/" + s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // Same layout as sliceBytes, read from a resource: one leading byte, then length-prefixed
        // entries, of which i are skipped.
        datainputstream.skipBytes(1);
        for(byte byte0 = 0; byte0 < i; byte0 = (byte)(byte0 + 1))
        datainputstream.skip(datainputstream.readShort());

        abyte1 = new byte[datainputstream.readShort()];
        datainputstream.read(abyte1);
        datainputstream.close();
    }
    catch(Exception exception) { }
    return abyte1;
}
final byte[] packShorts(short[] aword0)
{
    // Inverse of readShortArray; also restarts readPos at 0.
    readPos = 0;
    int i = aword0.length;
    byte abyte1[] = new byte[i << 1];
    for(int j = 0; j < i; j++)
    {
        short word0 = aword0[j];
        abyte1[readPos++] = (byte)(word0 >> 8);
        abyte1[readPos++] = (byte)word0;
    }
    return abyte1;
}
final void clearEffects()
{
    for(int i = effects.length - 1; i >= 0; i--)
    effects[i][7] = 0;
}
public final void showText(String s, int i)
{
    if(i != 3)
    {
        // Any mode but 3 clears all three texts and starts at step 3, the half-size stage. Mode 3
        // keeps the texts and only requests drawHpBar every frame.
        dialogState = 3;
        dialogText = null;
        dialogTextA = dialogTextB = null;
    }
    if(i == 0)
    dialogText = s;
    else
    if(i == 1)
    {
        // Bar and pop-up texts are wrapped in the centring markup.
        s = "#中" + s + "#回";
        dialogTextA = s;
    }
    else
    if(i == 2)
    {
        s = "#中" + s + "#回";
        dialogTextB = s;
    }
    else
    if(i == 3)
    {
        dialogState = 0;
        pendingRedraw = 1; 
    }
    // Every mode lays s out into the list.
    showDialog(s);
}


public final void restoreCursor()
{
    cursorCol = savedCursorCol;
    cursorRow = savedCursorRow;
}
final void drawMessage()
{
    // Each call is one frame. Only one text is shown, checked in this order: bar, box, pop-up.
    if(dialogState != 0)
    if(dialogTextA != null)
    {
        if(dialogState > 0)
        {
            resetTranslate();
            // The bar stays up for 16 frames, steps 3 to 18.
            drawPanel(false, 0, 292, 240, 28);
            drawList(bubbleY, 297, 10);
            dialogState++;
            if(dialogState >= 19)
            dialogState = 0;
        }
    }
    else
    if(dialogText != null)
    {
        if(dialogState > 0)
        {
            drawHpBar();
            dialogState++;
            if(dialogState >= 25)
            {
                // After 22 frames the box closes, clears GameCanvas.dialogBusy and moves
                // MapScene.sceneState from 17 to 16.
                GameCanvas.dialogBusy = 0;
                dialogState = 0;
                if(MapScene.sceneState == 17)
                {
                    MapScene.sceneState = 16;
                    }
            }
        }
    }
    else
    if(dialogTextB != null)
    {
        if(dialogState > 0)
        {
            // The width comes from the centred text width found by the last layout, but is never
            // less than eight times charSize.
            int i = Math.max(textWidthAcc + 8, charSize << 3);
            int j = 16;
            if(dialogState < 4)
            {
                i /= 2;
            }
            else
            if(dialogState < 5)
            {
                i = i / 4 * 3;
                j = 24;
            }
            else
            {
                j = 32;
            }
            int k = 160 - (j >> 1);
            drawPanel(false, 120 - i / 2, k, i, j);
            if(dialogState >= 5)
            drawList(bubbleY, k + 6, 10);
            dialogState++;
            if(dialogState >= 25)
            dialogState = 0;
        }
    }
    if(pendingRedraw != 0)
    drawHpBar();
}
public final void updateList()
{
    // Same growth as drawHpBar, driven by dialogStep.
    if(listLayout != null)
    {
        int i = Math.max(2, listLayout.length) * 20 + 4;
        int j = 248;
        if(dialogStep < 4)
        {
            j = 124;
            i /= 2;
        }
        else
        if(dialogStep < 5)
        {
            j = 93 * 2;
            i = i / 4 * 3;
        }
        int k = 144;
        int l = k - i + (i >> 1);
        drawPanel(false, 120 - j / 2, l, j, i);
        if(dialogStep >= 5)
        drawList(10, 144 - i / 2 + 2, 10);
        else
        dialogStep++;
    }
}
public final void clearMenu()
{
    menuItems = null;
    menuLayout = null;
    menuIndex = -1;
}
public final void clearList()
{
    listItems = null;
    listLayout = null;
    listIndex = -1;
}
public final void flashScreen()
{
    if(flagD >= 0)
    {
        if((flagD % 2 <= 0))
        {
            graphics.setColor(15658734);
            graphics.o(0, 0, 240, 272);
        }
        GameCanvas.vibrate(80);
        flagD--;
    }
}
public final void saveCursor()
{
    scrollRow = 0;
    savedCursorCol = cursorCol;
    savedCursorRow = cursorRow;
}
public final void drawDigitsSmall(int i, int j, int k)
{
    graphics.p(i, j, digitWidths[k], digitHeights[k]);
    graphics.a(digitImages[k], i - digitWidths[k] * 10, j, 0);
    clearClip();
}
final void spawnEffect(int i, int j, int k, int l, int i1)
{
    // Styles 1 and 4 force a value that is not positive, which makes the centred sign glyph use
    // strip position 11.
    if(l == 4 || l == 1)
    i = -java.lang.Math.abs(i);
    // Free slots are searched from the last one down; when all ten are busy, the effect is
    // dropped.
    int j1 = effects.length - 1;
    do
    {
        if(j1 < 0)
        break;
        if(effects[j1][7] != 0)
        j1--;
        else
        {
            effects[j1][7] = 1;
            effects[j1][0] = i;
            effects[j1][1] = 0;
            effects[j1][2] = j;
            effects[j1][3] = k;
            effects[j1][4] = 2;
            effects[j1][5] = l;
            effects[j1][6] = i1;
            break;
        }
    }
    while(true);
}
final byte[] readResource(String s)
{
    byte abyte1[] = null;
    try
    {
        getClass();
        InputStream inputstream = MIDPHelper.A(s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        abyte1 = new byte[datainputstream.readShort()];
        datainputstream.read(abyte1);
        datainputstream.close();
    }
    catch(Exception exception) { }
    return abyte1;
}
public final void updateEffects()
{
    activeEffects = 0;
    for(int i = effects.length - 1; i >= 0; i--)
    if(effects[i][7] == 1)
    {
        effects[i][1]++;
        drawNumber(effects[i][0], effects[i][2], effects[i][3], effects[i][4], effects[i][5]);
        // An effect lives 10 frames. The tables have 12 entries, so index 10, reached on the last
        // frame, stays in range.
        if(effects[i][1] >= 10)
        effects[i][7] = 0;
        // The first table moves the y coordinate: up 10 on the first frame, then slowing, then
        // down. The second moves x, left when slot 6 is -1 and right otherwise.
        effects[i][3] += moveDx[effects[i][1]];
        if(effects[i][6] == -1)
        effects[i][2] -= moveDy[effects[i][1]];
        else
        effects[i][2] += moveDy[effects[i][1]];
        activeEffects++;
    }

}
final void drawMenu(int i, int j, int k)
{
    int l = menuLayout.length;
    // Draws up to k lines from menuIndex, 20 px apart, applying each line's colour and segment
    // pairs in order.
    for(int i1 = menuIndex; i1 < menuIndex + k && i1 < l; i1++)
    {
        for(int j1 = 0; j1 < menuLayout[i1].length; j1 += 2)
        if(menuLayout[i1][j1] == -1)
        graphics.setColor(palette[menuLayout[i1][j1 + 1]]);
        else
        drawStr(graphics, menuItems[menuLayout[i1][j1]], menuLayout[i1][j1 + 1] + i, j, 20);

        j += 20;
    }

}
public final void showMessage(String s)
{
    int i = 240 - 3 * charSize;
    // The width is measured only once, so reset textWidth to -1 when the message changes.
    if(textWidth == -1)
    textWidth = (short)GameCanvas.font.C(s);
    graphics.setColor(16777157);
    if(textWidth <= i)
    drawStr(graphics, s, 120, 297, 1 | 0x10);
    else
    {
        // Text wider than the area scrolls 3 px per call inside a clipped band. It restarts at x
        // 140 once its right end is less than 20 px past the band's left edge. With charSize 16,
        // the band is 192 px wide starting at x 24.
        byte byte0 = (byte)(240 - i >> 1);
        scrollX-=3 ;
        if(scrollX + textWidth < byte0 +20)
            scrollX = 140;

        graphics.p(byte0, 297, i, 20);
        drawStr(graphics, s, scrollX, 297, 20);
        clearClip();
    }
}
final void drawList(int i, int j, int k)
{
    for(int l = listIndex; l < listIndex + k && l < listLayout.length; l++)
    {
        for(int i1 = 0; i1 < listLayout[l].length; i1 += 2)
        if(listLayout[l][i1] == -1)
        graphics.setColor(palette[listLayout[l][i1 + 1]]);
        else
        drawStr(graphics, listItems[listLayout[l][i1]], listLayout[l][i1 + 1] + i, j, 20);

        j += 20;
    }

}

    private byte lineCount = 0;

    public final void showPrompt(String s)
    {
        int i = s.length();
        int j;
        // Lines are split by character count, rounded up: 25 characters at 12 per line give 3
        // lines. charsPerLine must not be 0.
        if(i%charsPerLine == 0)
        {
            j = i/charsPerLine;
        }
        else
        {
            j = i/charsPerLine + 1;
        }
        int k = Math.max(2, j) * 20 + 10;
        drawPanel(false, 0, 128, 240, k);
        BattleScreen.graphics.setColor(16777157);
        int i1 = 132;
        if(j == 1)
        {
            i1 = 140;
        }
        if(j == 1)
        {
            drawStr(BattleScreen.graphics, s, 120, i1 + 2, 1 | 0x10);
        }
        else
        {
            for(int j1 = 0; j1 < j; j1++)
            {
                drawStr(BattleScreen.graphics, s.substring(charsPerLine*j1, Math.min(i, charsPerLine*(j1 + 1))), 8, i1 + 2 + j1 * 20, 20);
            }

        }
    }
    private int textWidthAcc = 0;

    public final void writeInt(byte[] abyte0, int i)
    {
        abyte0[readPos++] = (byte)(i >>> 24);
        abyte0[readPos++] = (byte)(i >> 16);
        abyte0[readPos++] = (byte)(i >> 8);
        abyte0[readPos++] = (byte)i;
    }
    final byte[] readByteArray(byte[] abyte0)
    {
        // Counts are stored with a bias of -100, so a stored -97 gives 3 elements.
        byte abyte1[] = new byte[abyte0[readPos++]+100];
        for(int i = 0; i < abyte1.length; i++)
        {
            abyte1[i] = abyte0[readPos++];
        }
        return abyte1;
    }
    final void moveCursor(int i, int j, int k)
    {
        dirty = 1;
        // A page holds l positions. Up and down move by k only within the current page, scrollRow.
        int l = i * j;
        if(keyCode == -1)
        {
            if((cursorRow - k >= l * scrollRow)) 
            {
            cursorRow -= k;
            }
        } else
        if(keyCode == -2)
        {
            if((cursorRow + k < l * (scrollRow + 1))) 
            {
            cursorRow += k;
            }
        } else
        if(keyCode == -3)
        {
            // Left at the start of a group of gridRows moves to the previous page, or wraps to
            // page i-1, landing on the last position of the matching group. The start position and
            // page are kept in savedCol and savedRow.
            if((cursorRow % gridRows) != 0)
            {
                cursorRow--;
            } else
            {
                savedCol = cursorRow;
                savedRow = scrollRow;
                animDir = 1;
                animStep = 1;
                if(scrollRow > 0)
                {
                    scrollRow--;
                    cursorRow -= l;
                    cursorRow += gridRows - 1;
                } else
                {
                    scrollRow = (byte)(i - 1);
                    cursorRow += l * (i - 1);
                    cursorRow += gridRows - 1;
                }
            }
        } else
      if(keyCode == -4)
        {
            // Right at the end of a group moves to the first position of the matching group on the
            // next page, wrapping to page 0.
            if(((cursorRow + 1)) % gridRows != 0)
            {
                cursorRow++;
            } else
            {
                if(scrollRow < i - 1)
                {
                    scrollRow++;
                    cursorRow += l;
                    cursorRow -= gridRows - 1;
                } else
                {
                    scrollRow = 0;
                    cursorRow -= l * (i - 1);
                    cursorRow -= gridRows - 1;
                }
                animStep = 1;
                animDir = -1;
            }
        } 
    }

    public final void writeByte(byte[] abyte0, int i)
    {
        abyte0[readPos++] = (byte)i;
    }




    public final void drawFrameBox(int i, int j, int k, int i1)
    {
        graphics.p(i, j, k, i1);
        graphics.setColor(3755611);
        graphics.o(i, j, k, i1);
        drawRule(j + 1);
        drawRule((j + i1) - 2);
        clearClip();
    }
    final void scrollList(int i, int j)
    {
        graphics.setColor(0);
        graphics.o(0, 0, 240, 320);
        // Draws lines up to listIndex; the current line is revealed only up to x i + scrollOffset.
        for(int k = 0; k <= listIndex && k < listLayout.length; k++)
        {
            if(k == listIndex)
            {
                graphics.p(0, 0, i + scrollOffset, 320);
            }
            for(int l = 0; l < listLayout[k].length; l += 2)
            {
                if(listLayout[k][l] == -1)
                {
                    graphics.setColor(palette[listLayout[k][l + 1]]);
                } else
                {
                    drawStr(graphics, listItems[listLayout[k][l]], listLayout[k][l + 1] + i, j, 20);
                }
            }
            clearClip();
            j += 20;
        }
        if(listIndex >= listLayout.length)
        {
            graphics.setColor(palette[0]);
            drawStr(graphics, "点击屏幕继续", 120, 304, 1 | 0x20);
        } else
        {
            // The reveal grows by half a character per call. Past 240 px, it resets and the next
            // line starts.
            scrollOffset += charSize / 2;
            if(scrollOffset > 240)
            {
                scrollOffset = 0;
                listIndex++;
            }
        }
    }
 public final void setFlag(int i, int j)
    {
        if(i == 0)
        {
            flagA = ((((byte) -1)));
            flagB = ((((byte) -1)));
            flagC = ((((byte) -1)));
            flagD = ((((byte) -1)));
        } else
        if(i == 1)
        {
            flagB = ((byte)j);
        } else
        if(i == 2)
        {
            flagC = ((byte)j);
        } else
        if(i == 3)
        {
            flagA = ((byte)j);
        } else
        if(i == 4)
        {
            flagD = ((byte)j);
        }
    }
       final String[] readStringArray(byte[] abyte0)
    {
        // The count is biased by 100. Each string then has its own unbiased length byte and two
        // bytes per character, so readPos moves 1 + 2 × length.
        String as[] = new String[abyte0[readPos++]+100];
        for(int i = 0; i < as.length; i++)
        {
            as[i] = decodeString(abyte0, readPos + 1, abyte0[readPos]);
            readPos += (abyte0[readPos] << 1) + 1;
        }

        return as;
    }
    final byte stepCursor(int i, int j)
    {
        // Both axes wrap: columns run 0 to i-1 and rows 0 to j-1. Any other key returns -1 without
        // moving.
        if(keyCode == -4)
        {
            if(cursorCol < i - 1)
            {
                cursorCol++; cursorRow = 0; 
            } else
            {
                cursorCol = 0; cursorRow = 0; 
            }
        } else
        if(keyCode == -3)
        {
            if(cursorCol > 0)
            {
                cursorCol--; cursorRow = 0; 
            } else
            {
                cursorCol = (byte)(i - 1); cursorRow = 0; 
            }
        } else
        if(keyCode == -1)
        {
            if(cursorRow > 0)
            {
                cursorRow--; 
            } else
            {
                cursorRow = (byte)(j - 1);
            }
        } else
        if(keyCode == -2)
        { 
            if(cursorRow < j - 1)
            {
                cursorRow++; 
            } else
            {
                cursorRow = 0; 
            }
        } else
        {
            return -1;
        }
        return 0;
    }
    final String[][] readStringMatrix(byte[] abyte0)
    {
        String as[][] = new String[abyte0[readPos++]+100][];
        for(int i = 0; i < as.length; i++)
            as[i] = readStringArray(abyte0);

        return as;
    }
    // moves the cursor through a list of i entries showing j rows at a time
    final void scrollCursor(int i, int j)
    {
        if(keyCode == -1)
        {
            // scrollRow is the first visible entry; the window moves only when the cursor would
            // leave it.
            if(scrollRow > 0)
            {
                if(cursorRow > scrollRow)
                {
                    cursorRow--;
                } else
                {
                    scrollRow--;
                    cursorRow--;
                }
            } else
            if(cursorRow > 0)
            {
                cursorRow--;
            }
        } else
        if(keyCode == -2)
        {
            if(scrollRow + j < i)
            {
                if(cursorRow < scrollRow + j - 1)
                {
                    cursorRow++;
                } else
                {
                    scrollRow++;
                    cursorRow++;
                }
            } else
            if(cursorRow < i - 1)
            {
                cursorRow++;
            }
            // Once the cursor reaches i, it is set to i and the window to start at i - j.
            if(cursorRow >= i)
            {
                cursorRow = (byte)i;
                scrollRow = (byte)(i - j);
            }
        }
    }
    final byte[][][] readByte3D(byte[] abyte0)
    {
        byte abyte1[][][] = new byte[abyte0[readPos++]+100][][];
        for(int i = 0; i < abyte1.length; i++)
            abyte1[i] = readByteMatrix(abyte0);

        return abyte1;
    }
    public final String[] readDoc(String docName)
    {
        String name = "/data/doc/" + docName;  
        InputStream inputstream = null;
        int k = 0;
        String s2 = "";
        try
        {
            getClass();
            inputstream = MIDPHelper.A(name);
            byte[] bys = new byte[inputstream.available()];
            inputstream.skip(2);
            inputstream.read(bys);
            inputstream.close();

            String str = "";
            StringBuffer sb = new StringBuffer(str);
            for(int i = 0; i < bys.length; i++)
            {
                int b = bys[i++];
                if(b < 0)
                    b += 256;
                int b1 = bys[i];
                if(b1 < 0)
                    b1 += 256;
                sb.append((char)((b1 << 8) + b));
            }

            str = sb.toString();
            s2 = str;
        }
        catch(IOException ex) { }
        Vector vector = new Vector();
        String as1[];
        try
        {
            int j = 0;
            k = 0;
            for(int l = 0; l < s2.length(); l++)
            {
                if(s2.charAt(l) == '\n' || l == s2.length())
                {
                    // The character before each '\n' is dropped, which removes the '\r' of a CR LF
                    // ending. Text after the last '\n' is not returned, and a failed read gives an
                    // empty array.
                    vector.addElement(s2.substring(j, k - 1));
                    j = k + 1;
                }
                k++;
            }

            as1 = new String[vector.size()];
            for(int i1 = 0; i1 < vector.size(); i1++)
                as1[i1] = (String)vector.elementAt(i1);

        }
        catch(Exception exception)
        {
            return null;
        }
        return as1;
    }
    final byte[][] readByteMatrix(byte[] abyte0)
    {
        byte abyte1[][] = new byte[abyte0[readPos++]+100][];
        for(int i = 0; i < abyte1.length; i++)
        {
            abyte1[i] = new byte[abyte0[readPos++]+100];
            for(int j = 0; j < abyte1[i].length; j++)
                abyte1[i][j] = abyte0[readPos++];

        }

        return abyte1;
    }
    final short[] readShortArray2(byte[] abyte0)
    {
        short aword0[] = new short[abyte0[readPos++]+100];
        for(int i = 0; i < aword0.length; i++)
            aword0[i] = (short)((abyte0[readPos++] & 0xff) | ((abyte0[readPos++] & 0xff) << 8));

        return aword0;
    }
 
final void showDialog(String s)
{
    this.layoutText(s, wrapWidth, 1);
    scrollOffset = 0;
    listIndex = 0;
    // Step 3 starts drawHpBar at its half-size stage.
    menuStep = 3;
}
final short[][] readShortMatrix(byte[] abyte0)
{
    short aword0[][] = new short[abyte0[readPos++]+100][];
    for(int i = 0; i < aword0.length; i++)
    {
        aword0[i] = new short[abyte0[readPos++]+100];
        for(int j = 0; j < aword0[i].length; j++)
            aword0[i][j] = (short)((abyte0[readPos++] & 0xff) | ((abyte0[readPos++] & 0xff) << 8));

    }

    return aword0;
}
    protected final void drawCaption(String s)
    {
        drawTextColor(3, s, 120, 5, 1 | 0x10);
    }

final short[][][] readShort3D(byte[] abyte0)
{
    short aword0[][][] = new short[abyte0[readPos++]+100][][];
    for(int i = 0; i < aword0.length; i++)
        aword0[i] = readShortMatrix(abyte0);

    return aword0;
}
final short[][] readShort2(byte[] abyte0)
{
    short[][] aword0 = new short[readShort(abyte0)][];
    for(int i = 0; i < aword0.length; i++)
    {
        aword0[i] = new short[readShort(abyte0)];
        for(int j = 0; j < aword0[i].length; j++)
        {
            aword0[i][j] = readShort(abyte0);
        }
    }
    return aword0;
}
}
