/*
 * Lays out and draws the battle screen's text, panels, numbers and animation frames, and reads
 * packed game data and the save store. Text passes from showText or showDialog into layoutText,
 * which splits it at '#' markers into segment strings plus, per line, an array of (segment, x) and
 * (-1, colour) pairs stored as the list or the menu; drawMessage, drawDialogBox, drawListBox,
 * drawList, drawMenu and scrollList then draw those lines frame by frame while counters such as
 * dialogState, boxStep and dialogStep grow the panel. The binary readers and writers share the
 * readPos cursor, so a caller must reset or position it before a sequence of reads. Floating
 * numbers live in the effects table: spawnEffect fills a free row and updateEffects draws and
 * moves each one for ten frames. The static graphics field is shared by every instance and static
 * helper, and must be set before any drawing call.
 */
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
    /**
     * Packed RGB colours for markers '0' to '7', indexed by the colour value that layoutText
     * stores in a (-1, colour) pair and that drawList, drawMenu and scrollList pass to setColor.
     */
    final int[] palette = {
        13693175, 16126520, 16277797, 65310, 58623, 16711932, 16777215, 0
    };

    /**
     * Value that font.e returns for one wide character. layoutText adds it for each space marker,
     * scrollList reveals half of it per frame, and showMessage and drawMessage size their bands
     * from it.
     */
    final byte charSize = (byte) GameCanvas.font.e('国');

    /**
     * showText sets at most one of these three per call, and drawMessage tests barText, then
     * dialogText, then popupText, drawing only the first that is non-null.
     */
    private String dialogText;
    private String barText, popupText;
    /**
     * Frame counter for drawMessage: 0 means idle, showText starts it at 3, and the box closes
     * when it reaches 19 for the bar or 25 for the dialog and popup.
     */
    public byte dialogState;
    /**
     * X offset that drawMessage passes to drawList for the bar and popup texts.
     */
    byte textX;

    /**
     * Working table for layoutText only: row n holds line n's pairs, with room for 20 lines; it is
     * set back to null once the layout is copied out.
     */
    private short[][] lineSlots;

    /**
     * Characters per row for showPrompt, which divides by it, so it must not be 0 when showPrompt
     * runs.
     */
    short charsPerLine;
    /**
     * Wrap width in pixels that showDialog passes to layoutText.
     */
    short wrapWidth;

    /**
     * Shared cursor for every read and write helper here; each advances it by the bytes it
     * consumes or writes. readShortArray and packShorts reset it to 0, while the others continue
     * from wherever the last call stopped.
     */
    int readPos;
    int textY;

    /**
     * Opened on demand by accessRecord and set back to null by its modes 3 and 4.
     */
    com.a.a.f.b saveStore;

    /**
     * Output of layoutText with target 0: segment strings, per-line pair arrays and the first line
     * drawMenu draws; index -1 means no menu.
     */
    private String[] menuItems = null;
    short[][] menuLayout = null;
    short menuIndex = -1;

    /**
     * Output of layoutText with target 1, drawn by drawList, drawListBox, drawDialogBox and
     * scrollList; index -1 means no list.
     */
    String[] listItems = null;
    short[][] listLayout = null;
    short listIndex = -1;
    /**
     * Pixel width of the current list line already revealed by scrollList.
     */
    short scrollOffset = -1;

    /**
     * Indexed by an effect's frame count, which updateEffects raises before each read, so indices
     * 1 to 10 are read.
     */
    private byte[] effectDy = {
        -12, -10, -8, -6, -4, -2, 0, 1, 2, 3, 4, 5
    };
    private byte[] effectDx = {
        5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0
    };

    /**
     * Drawing target shared by all instances and static helpers.
     */
    static com.a.a.d.h graphics;
    static GameHost host;
    /**
     * Filled by loadDigits; one image per number style, indexed by style in drawNumber and
     * drawDigitsSmall.
     */
    private com.a.a.d.i[] digitImages;
    /**
     * Cell width and height per number style 0 to 8. drawNumber clips to one cell and shifts the
     * style's image left by the digit times the width; styles 5 and 6 are drawn whole, so their
     * sizes are 0.
     */
    private byte[] digitWidths = {
        7, 11, 11, 11, 11, 0, 0, 7, 7
    };
    private byte[] digitHeights = {
        10, 13, 13, 13, 13, 0, 0, 11, 11
    };
    /**
     * Scratch values for the number currently being drawn by drawNumber.
     */
    private int numberWidth;
    private int numberHeight;
    private String numberText;
    /**
     * Values from ej, ek, ei and eh saved at the start of drawNumber and passed back to p after
     * each digit and at the end.
     */
    public int[] clipRect = new int[4];
    /**
     * Count of rows that were active at the start of the last updateEffects call.
     */
    byte activeEffects = 0;
    /**
     * Ten floating-number rows of eight ints: 0 value, 1 frame count, 2 x, 3 y, 4 align, 5 style,
     * 6 facing, 7 active flag (1 active, 0 free).
     */
    private int[][] effects = new int[10][8];
    /**
     * Maps a frame part's transform index 0 to 7 to the code drawRegion passes to g.a.
     */
    private int[] transformCodes = {
        0, 5, 3, 6, 2, 7, 1, 4
    };

    private byte[][] dirTransforms = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        }
        , {
            4, 5, 6, 7, 0, 1, 2, 3
        }
    };

    /**
     * Anchor per direction for drawAnimFrame: 20 for direction 0, 24 for the mirrored direction 1.
     */
    private int[] dirAnchors = {
        20, 24
    };
    /**
     * Multiplies each part's dx, so direction 1 places parts on the other side of x.
     */
    private byte[] dirSigns = {
        1, -1
    };

    /**
     * Set through setFlag; setFlag(0, …) puts all of them back to -1.
     */
    byte flagA = -1;
    byte flagB = -1;
    byte flagC = -1;
    /**
     * Frames left for flashScreen; -1 means no flash.
     */
    private byte flashFrames = -1;

    /**
     * Read by drawPanel to choose the pulse brightness of a flashing border.
     */
    short tick = 0;

    /**
     * drawRule colours, from the centre of the rule outward.
     */
    private int[] frameColors = {
        2220984, 3985023, 2339719, 1283714, 886130, 751729
    };
    /**
     * Pairs of {outline, fill} colours per style for drawTextColor.
     */
    private final int[][] outlineColors = {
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
    /**
     * Pairs of {shadow, text} colours per style for drawShadowText.
     */
    private final int[][] shadowColors = {
        {
            14684, 13039314
        }, {
            2637883, 16777215
        }
    };

    byte cursorState = -1;

    byte gridCols = 3;
    byte gridRows = 4;
    /**
     * Computed once from the initial 3 and 4, so it does not follow later changes to gridCols or
     * gridRows.
     */
    byte gridCells = (byte)(gridCols * gridRows);
    /**
     * Set by moveCursor when the cursor crosses to another page: animDir 1 for the left key, -1
     * for the right key.
     */
    int animDir = 0;
    int animStep = 0;
    /**
     * layoutText sets it to 0 and moveCursor sets it back to 1.
     */
    short dirty = 1;

    /**
     * Parallel to elementColors: entry n of each belongs to the same element.
     */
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
    /**
     * Width of the showMessage text, measured once while it is -1; set it back to -1 before
     * showing a different string.
     */
    protected short textWidth = -1;
    protected int scrollX;
    public byte flagE;
    public byte flagF;
    public int keyCode;

    /**
     * While non-zero, drawMessage calls drawDialogBox every frame; showText mode 3 sets it.
     */
    byte pendingRedraw = 0;
    /**
     * Growth stage of drawListBox, 3 to 5 like boxStep.
     */
    byte dialogStep;
    /**
     * Growth stage of drawDialogBox; showDialog sets it to 3 and it stops rising at 5.
     */
    private byte boxStep;
    byte cursorRow;
    byte cursorCol;
    byte scrollRow;
    /**
     * Copy of the cursor made by saveCursor and put back by restoreCursor.
     */
    private byte savedCursorRow;
    private byte savedCursorCol;
    byte savedRow;
    byte savedCol;
    byte cursorAnchor;
    byte hintY;
    byte hintX;


    /**
     * Big-endian: Java evaluates the left operand first, so the byte at readPos is the high byte;
     * readPos moves on by 2.
     */
    private short readShort(byte bys[])
    {
        return (short)(((bys[readPos++] & 0xFF) << 8) | (bys[readPos++] & 0xFF));
       
    }

    /**
     * Decodes the bytes as UTF-16 and splits the text at each '\n', leaving the newline out of
     * every line. Any exception, such as an odd byte count after the first two bytes, makes the
     * result null.
     */
    public static String[] splitLines(byte bys[])
    {
        String lines[];
        try
        {
            String str = "";
            StringBuffer sb = new StringBuffer(str);
            // Bytes 0 and 1 are skipped; each later pair is low byte then high byte, so 0x41, 0x00
            // becomes 'A'.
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
            int lineStart = 0;
            int k = 0;
            for(int l = 0; l < str.length(); l++)
            {
                if(str.charAt(l) == '\n' || l == str.length())
                {
                vector.addElement(str.substring(lineStart, k));
                lineStart = k + 1;
                }
                k++;
            }

            lines = new String[vector.size()];
            for(int i = 0; i < vector.size(); i++)
            lines[i] = (String)vector.elementAt(i);
        }
        catch(Exception exception)
        {
            lines = null;
        }
        return lines;
    }
    /**
     * Last result of nextRandom, shared by every caller because it is static.
     */
    private static int lastRandom = 0;
    private static Random random = new Random();
    /**
     * thresholds are cumulative percentages: the index of the first one above a roll of 0 to 99 is
     * returned, or 0 when none is. With {30, 80, 100}, a roll of 55 gives 1 and a roll of 10 gives
     * 0.
     */
    static int pickWeighted(byte[] thresholds)
    {
        int roll = nextRandom(100);
        for(int j = 0; j < thresholds.length; j++)
        if(roll < thresholds[j])
         return j;

        return 0;
    }
    static void shuffleBytes(byte[] values)
    {
        int j;
        int first;
        int second;
        // Five swaps of positions from BattleScreen2.nextRandom; drawing the same position twice
        // leaves that pass without effect.
        for(j = 0; j < 5; j++)
        {
            first = BattleScreen2.nextRandom(values.length);
            second = BattleScreen2.nextRandom(values.length);
            byte held = values[first];
            values[first] = values[second];
            values[second] = held;
        }

    }
    /**
     * Little-endian: byte k is shifted left by 8k. For lengths 1 and 2 each term is cast to byte
     * or short, so a high byte of 0xFF gives a negative term; any length other than 1, 2, 4 or 8
     * gives 0. With {0x34, 0x12} the terms are 0x34 and 0x1200, giving 4660.
     */
    protected static long readValue( byte  bys[])
    {
        int value = 0;
        int length = bys.length;
        for(int k = 0; k < length; k++)
        switch(length)
        {
        default:
        break;
        case 1:
            value += (byte)((bys[k] & 0xFF) << (k << 3));
            break;
         case 2:
            value += (short)((bys[k] & 0xFF) << (k << 3));
            break;
        case 4:
            value += (bys[k] & 0xFF) << (k << 3);
            break;
        case 8:
            value += (bys[k] & 0xFF) << (k << 3);

            break;
        }
        return value;
    }
    /**
     * Percent 0 or less never succeeds and 100 or more always does.
     */
    static boolean chance(int percent)
    {
        return nextRandom(100) < percent;
     }
    static int nextRandom(int bound)
    {
        // The result is in 0 to bound-1, and bound must be positive. A repeat of the previous
        // result is doubled modulo bound: with bound of 10, a repeated 3 becomes 6, while a
        // repeated 0 stays 0.
        int result = (random.nextInt() & 0x7fffffff) % bound;
        if(result == lastRandom)
        {
            result = (result << 1) % bound;
            lastRandom = result;
        }
        else
        {
            lastRandom = result;
        }
        return result;
    }
    /**
     * Clears the bit when value is 0 and sets it otherwise: bits 0b0101, bit 1, value 1 gives
     * 0b0111.
     */
    static byte setBitOf(byte bits, int bit, int value)
    {
        return value == 0 ? (byte)(bits & ~(1 << bit)) : (byte)(bits | (1 << bit));
    }
    static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.o(0, 0, 240, 320);
    }


    /**
     * Appends a pair to line lineCount. slots must be that line's current array, or null to start
     * the line; each call copies into a new array two entries longer.
     */
    private void addSlot(int first, short second, short slots[])
    {
        short grown[];
        if(slots == null)
        {
            grown = new short[2];
            grown[0] = (short)first;
            grown[1] = second;
        }
        else
        {
            int length = slots.length;
            grown = new short[length + 2];
            System.arraycopy(slots, 0, grown, 0, length);
            grown[length] = (short)first;
            grown[length + 1] = second;
        }
        lineSlots[lineCount] = grown;
    }



    public static void drawStr(com.a.a.d.h g, String msg, int x, int y, int anchor)
    {
        g.b(msg, x, y, anchor);
    }

    /**
     * Calls m across the whole width at y in the last colour, then from x 120 outward in both
     * directions with each colour in turn, 40 px for the first and 20 for each later one; with six
     * colours the right end goes 160, 180, 200, 220, 240, 260 and the left end mirrors it.
     */
    private void drawRule(int y)
    {
        int rightX = 120;
        int leftX = 120;
        BattleScreen.graphics.setColor(frameColors[frameColors.length - 1]);
        BattleScreen.graphics.m(0, y, 240, y);
        for(int i = 0; i < frameColors.length; i++)
        {
            BattleScreen.graphics.setColor(frameColors[i]);
            int span;
            if(i == 0)
            {
                span = 40;
            }
            else
            {
                span = 20;
            }
            BattleScreen.graphics.m(rightX, y, rightX += span, y);
            BattleScreen.graphics.m(leftX, y, leftX -= span, y);
        }

    }

    /**
     * Grows the box over three stages: before step 4 it is 124 wide and half height, at step 4 it
     * is 186 wide and three quarters of the height, and from step 5 it is 248 wide and the list is
     * drawn inside. listLayout must be set, and three lines give height 64: 124 by 32, then 186 by
     * 48, then 248 by 64.
     */
    private void drawDialogBox()
    {
        int height = Math.max(2, listLayout.length) * 20 + 4;
        int width = 248;
        if(boxStep < 4)
        {
            width = 124;
            height /= 2;
        }
        else
        if(boxStep < 5)
        {
            width = 93 * 2;
            height = height / 4 * 3;
        }
        // Centres the box on y 144: with height 64, top is 144 - 64 + 32 = 112.
        int top = 144 - height + (height >> 1);
        drawPanel(false, 120 - width / 2, top, width, height);
        if(boxStep >= 5)
        drawList(10, 144 - height / 2 + 3, 10);
        else
        boxStep++;
    }

    static void resetTranslate()
    {
        graphics.translate(-graphics.el(), -graphics.em());
    }

    /**
     * With bytes {x, 0, 2, a, b, 0, 1, c} and index 1, pos moves from 1 to 5 and the result is
     * {c}.
     */
    static byte[] sliceBytes(byte[] bys, int index)
    {
        // Data starts after one leading byte. Each entry is a two-byte big-endian length followed
        // by that many bytes, and entry index is returned as a new array.
        int pos = 1;
        for(int i = 0; i < index; i++)
        {
            int length = (bys[pos] & 0xff) << 8 | bys[pos + 1] & 0xff;
            pos += length + 2;
        }

        int size = (bys[pos] & 0xff) << 8 | bys[pos + 1] & 0xff;
        byte entry[] = new byte[size];
        pos += 2;
        System.arraycopy(bys, pos, entry, 0, entry.length);
        return entry;
    }
    /**
     * Reads length big-endian UTF-16 characters, two bytes each, from offset. The high byte is not
     * masked, but the char cast keeps only the low 16 bits, so 0xE5, 0x9B still gives 0xE59B.
     */
    static String decodeString(byte[] bys, int offset, int length)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int k = 0; k < length; k++)
        stringbuffer.append((char)(bys[offset + (k << 1)] << 8 | (bys[(offset + (k << 1) + 1)] & 0xff)));

        return stringbuffer.toString();
    }
    static void clearClip()
    {
        graphics.p(0, 0, 240, 320);
    }
    /**
     * Moves current toward target by at most step: current 10, target 25, step 4 gives 14, while
     * target 12 gives 12.
     */
    static int clampStep(int current, int target, int step)
    {
        if(target > current)
        {
            if(target - current >= step)
            target = current + step;
        }
        else
        if(target < current)
        {
            if(current - target >= step)
            target = current - step;
        }
        else
        {
            target = current;
        }
        return target;
    }
    /**
     * Height is fixed at 20 px, the line spacing used by drawList and drawMenu.
     */
    static void drawBox(int x, int y, int width)
    {
        graphics.setColor(3755611);
        graphics.o(x + 1, y, width - 1, 20);
        graphics.m(x, y + 1, x, y + 20 - 2);
        graphics.m(x + width, y + 1, x + width, y + 20 - 2);
    }
    static int randomRange(int min, int max)
    {
        // Both ends are inclusive, and max must not be less than min.
        if(min == max)
            return min;
        else
            return min + ((nextRandom(max - min + 1)));

    }

/**
 * The resource holds one count byte, then for each image a two-byte big-endian length and that
 * many bytes, each passed to i.f. On IOException the array built so far is returned, with null in
 * unread entries, or null when the count was not read.
 */
private com.a.a.d.i[] loadImages(String s)
{
    com.a.a.d.i images[] = null;
    try
    {
        DataInputStream datainputstream = new DataInputStream(MIDPHelper.A("/" + s));
        byte count = datainputstream.readByte();
        images = new com.a.a.d.i[count];
        for(byte i = 0; i < count; i = (byte)(i + 1))
        {
            int length = datainputstream.readShort();
            byte data[] = new byte[length];
            datainputstream.read(data);
            images[i] = com.a.a.d.i.f(data, 0, data.length);
        }

        datainputstream.close();
    }
    catch(IOException ioexception) { }
    return images;
}

/**
 * hasBit(6, 1) is true and hasBit(6, 0) is false.
 */
static boolean hasBit(int bits, int bit)
{
    return ((1 << bit) & bits) != 0;
}

/**
 * Calls drawStr at the four points one pixel around (120, 152) with the first colour, then at the
 * centre with the second.
 */
static void drawTitle(String s)
{
    graphics.setColor(1852245);
    drawStr(graphics, s, 119, 152, 1 | 0x10);
    drawStr(graphics, s, 120, 151, 1 | 0x10);
    drawStr(graphics, s, 121, 152, 1 | 0x10);
    drawStr(graphics, s, 120, 153, 1 | 0x10);
    graphics.setColor(13039314);
    drawStr(graphics, s, 120, 152, 1 | 0x10);
}
/**
 * The outer count is a big-endian short read at readPos, followed by that many matrices in
 * readShortMatrixBE layout.
 */
final short[][][] readShort3DBE(byte[] data)
{
    short[][][] result = new short[readShort(data)][][];
    for(int i = 0; i < result.length; i++)
    {
        result[i] = readShortMatrixBE(data);
    }
    return result;
}
/**
 * Starts from readPos 0 and reads length / 2 big-endian shorts; an odd last byte is not read.
 */
final short[] readShortArray(byte[] data)
{
    readPos = 0;
    short[] result = new short[data.length >> 1];
    for(int i = 0; i < result.length; i++)
    {
        result[i] = (short)(((data[readPos++] & 0xff) << 8) | (data[readPos++] & 0xff));
    }
    return result;
}
/**
 * Big-endian: bytes 0, 0, 1, 2 give 258.
 */
public final int readInt(byte[] data)
{
    return ((data[readPos++] & 0xff) << 24) | ((data[readPos++] & 0xff) << 16) | ((data[readPos++] & 0xff) << 8) | (data[readPos++] & 0xff);
}
public final byte readByte(byte[] data)
{
    return data[readPos++];
}

/**
 * Moves cursorCol through columns 0 to i - 2 and wraps: with i of 5, pressing -4 at column 3 gives
 * column 0, and -3 at column 0 gives column 3. cursorRow is reset to 0, and the result is 0 for
 * these two keys and -1 for any other.
 */
final byte wrapCursor(int i)
{
    byte result = -1;
    if(keyCode == -4)
    {
        if(cursorCol < i - 2)
        {
            cursorCol++; cursorRow = 0; result= 0;
        } else
        {
            cursorCol = 0; cursorRow = 0; result= 0;
        }
    } else
    if(keyCode == -3)
    {
        if(cursorCol > 0)
        {
            cursorCol--; cursorRow = 0; result= 0;
        } else
        {
            cursorCol = (byte)(i - 2); cursorRow = 0; result= 0;
        }
    }
    return result;
}

/**
 * Must run before drawNumber, drawDigitsSmall or updateEffects draw anything.
 */
final void loadDigits()
{
    digitImages = loadImages("data/ui/num.dat");
}
/**
 * Draws the absolute value digit by digit from the style's image, aligned to x by align: 1 ends at
 * x, 2 is centred on x with a sign cell in front, 0 starts at x, and any other value starts at 0.
 * Styles 5 and 6 draw their whole image and return. Style 4 first draws image 4 in clipped pieces
 * behind the number, then uses style 1 for the digits.
 */
public final void drawNumber(int value, int x, int y, int align, int style)
{
    if(style == 5 || style == 6)
    {
        graphics.a(digitImages[style], x, y, 1 | 0x10);
        return;
    }
    clipRect[0] = graphics.ej();
    clipRect[1] = graphics.ek();
    clipRect[2] = graphics.ei();
    clipRect[3] = graphics.eh();

    numberWidth = digitWidths[style];
    numberHeight = digitHeights[style];
    numberText = String.valueOf(java.lang.Math.abs(value));
    int digitCount = numberText.length();
    switch(align)
    {
    case 1:
        x -= numberWidth * digitCount;
        break;

    case 2:
        // Centring: style 1 is 11 wide, so 250 at x 120 gives x = (240 - 33) >> 1 = 103.
        x = ((x << 1) - numberWidth * digitCount) >> 1;
        break;

    case 0:
        break;

    default:
        x = 0;
        break;
    }
    if(style == 4)
    {
        graphics.p(x - 22, 0, 22, 320);
        graphics.a(digitImages[4], x - 22, y - 13, 0);
        for(byte piece = 0; piece < digitCount - 1; piece = (byte)(piece + 1))
        {
            graphics.p(numberWidth * piece + x, 0, numberWidth, 320);
            graphics.a(digitImages[4], (x - 22) + numberWidth * piece, y - 13, 0);
        }

        int endX = numberWidth * (digitCount - 1) + x;
        graphics.p(endX, 0, 20, 320);
        graphics.a(digitImages[4], endX - 33, y - 13, 0);
        graphics.p(0, 0, 240, 320);
        style = 1;
    }
    for(byte pos = 0; pos < digitCount; pos = (byte)(pos + 1))
    {
        int cellX = numberWidth * pos + x;
        graphics.l(cellX, y, numberWidth, numberHeight);
        // Shifts the image left so the wanted digit lands in the clipped cell: for '5' with width
        // 11 the image starts 55 px left of cellX.
        graphics.a(digitImages[style], cellX - (numberText.charAt(pos) - 48) * numberWidth, y, 0);
        graphics.p(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    if(align == 2)
    {
        int signX = x - numberWidth;
        graphics.p(signX, y, numberWidth, numberHeight);
        // The sign cell shows image cell 11 for a value of 0 or less and cell 10 for a positive
        // one.
        graphics.a(digitImages[style], signX - (value <= 0 ? 11 : 10) * numberWidth, y, 0);
    }
    graphics.p(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
}
/**
 * Style 1 draws the text at the four one-pixel neighbours in the shadow colour, style 0 draws it
 * once one pixel down and right, and then the text is drawn at (x, y) in the second colour.
 */
public final void drawShadowText(int style, String s, int x, int y)
{
    graphics.setColor(shadowColors[style][0]);
    if(style == 1)
    {
        drawStr(graphics, s, x - 1, y, 1 | 0x10);
        drawStr(graphics, s, x, y + 1, 1 | 0x10);
        drawStr(graphics, s, x + 1, y, 1 | 0x10);
        drawStr(graphics, s, x, y - 1, 1 | 0x10);
    }
    else
    if(style == 0)
    {
        drawStr(graphics, s, x + 1, y + 1, 1 | 0x10);
    }
    graphics.setColor(shadowColors[style][1]);
    drawStr(graphics, s, x, y, 1 | 0x10);
}
/**
 * Draws at the four one-pixel neighbours in the outline colour, then at (x, y) in the fill colour,
 * both taken from outlineColors[style].
 */
public final void drawTextColor(int style, String s, int x, int y, int anchor)
{
    graphics.setColor(outlineColors[style][0]);
    graphics.b(s, x - 1, y, anchor);
    graphics.b(s, x, y + 1, anchor);
    graphics.b(s, x + 1, y, anchor);
    graphics.b(s, x, y - 1, anchor);
    graphics.setColor(outlineColors[style][1]);
    graphics.b(s, x, y, anchor);
}
// draws every part of a frame: each part is {clip index, dx, dy, transform}
public final void drawAnimFrame(com.a.a.d.h g, com.a.a.d.i img, short[][] clips, short[][][] frames, int frame, int x, int y, int dir)
{
    for(int i = 0; i < frames[frame].length; i++)
    {
        // part[0] indexes clips, whose rows give the source x, y, width and height in img; part[3]
        // is a transform index 0 to 7.
        short[] part = frames[frame][i];
        // Direction 1 mirrors the frame: dx is negated, the anchor becomes 24 instead of 20, and
        // dirTransforms swaps transforms 0-3 with 4-7 before transformCodes maps them.
        drawRegion(img, clips[part[0]][0], clips[part[0]][1], clips[part[0]][2], clips[part[0]][3],
                x + part[1] * dirSigns[dir], part[2] + y, dirAnchors[dir], dirTransforms[dir][part[3]], g);
    }
}
public final void drawRegion(com.a.a.d.i img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform, com.a.a.d.h g)
{
    g.a(img, sx, sy, w, h, transformCodes[transform], x, y, anchor);
}
/**
 * Splits text into segments and lines no wider than wordWrap pixels. A '#' and the character after
 * it form a marker found in charTable; ordinary characters grow the open segment. The result
 * replaces the menu for target 0 or the list for target 1, and any other target discards it. Up to
 * 20 lines and 40 segments fit; more throws ArrayIndexOutOfBoundsException, as does a '#' as the
 * last character.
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
            // A marker closes the open segment at the x where it started, and lineX moves past its
            // width.
            if(openSegment != 0)
            {
                addSlot(segmentCount, lineX, lineSlots[lineCount]);
                segmentCount++;
                lineX += segmentWidth;
            }
            for(int i = 0; i < charTable.length; i++)
            {
                // A character after '#' that is not in charTable matches nothing, but both
                // characters are still skipped.
                if(charTable[i] != text.charAt(textIndex + 1))
                    continue;
                if(i >= 0 && i <= 7)
                {
                    addSlot(-1, (short)i, lineSlots[lineCount]);
                    colorIndex = (short)i;
                }
                else if(i == 8)
                {
                    // A space marker only moves lineX; passing wordWrap starts a new line with
                    // lineX already past that space.
                    lineX += charSize;
                    if(lineX > wordWrap)
                    {
                        lineX = charSize;
                        lineCount++;
                    }
                }
                else if(i == 9)
                {
                    // A line break starts the next line with the current colour, so colour carries
                    // across lines.
                    lineCount++;
                    addSlot(-1, colorIndex, lineSlots[lineCount]);
                    lineX = 0;
                }
                else if(i == 10)
                {
                    // Centre marker: measures the text up to the next "#回", minus every
                    // two-character marker inside it, and starts the line at half the space left.
                    // With wordWrap 200 and 80 px measured, lineX becomes 60. The width stays in
                    // textWidthAcc for drawMessage's popup; without a following "#回" the substring
                    // call throws.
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
                    lineX = (short)(wordWrap - textWidthAcc >> 1);
                }
                break;
            }
            textIndex += 2;
            openSegment = 0;
            continue;
        }
        // A new segment starts with an empty buffer and zero width.
        if(segments[segmentCount] == null)
        {
            segmentWidth = 0;
            segments[segmentCount] = new StringBuffer();
        }
        segments[segmentCount].append(text.charAt(textIndex));
        segmentWidth = GameCanvas.font.e(text.charAt(textIndex)) + segmentWidth;
        // With wordWrap 200, lineX 190 and a 12 px character, 202 passes the limit and the line
        // breaks.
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
            // The last character closes its segment and counts the line it is on.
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
    // Only the lineCount finished lines are kept in the result.
    short layout[][] = new short[lineCount][];
    for(int i = 0; i < lineCount; i++)
    {
        layout[i] = lineSlots[i];
    }
    String items[] = new String[segmentCount];
    for(int i = 0; i < segmentCount; i++)
    {
        items[i] = segments[i].toString();
    }
    lineSlots = null;
    if(target == 0)
    {
        menuItems = null;
        menuLayout = null;
        menuItems = items;
        menuLayout = layout;
        menuIndex = 0;
    }
    else if(target == 1)
    {
        listItems = null;
        listLayout = null;
        listItems = items;
        listLayout = layout;
        listIndex = 0;
    }
}
/**
 * Calls o over the whole area in the fill colour, then n three times, each one pixel further in
 * and two pixels smaller, in three border colours. With flash set, two more n outlines are drawn
 * just outside and just inside the panel in the pulse colour.
 */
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
final byte[] accessRecord(int id, byte data[], int mode)
{
    byte result[] = null;
    try
    {
        // Mode 4 closes the store and mode 3 closes it and calls F on the same name. Other modes
        // open it first; then 1 returns entry id and 2 writes data into entry id. Any failure is
        // swallowed and gives null.
        if(mode == 4)
        {
            if(saveStore != null)
            {
                saveStore.ew();
                saveStore = null;
            }
        }
        else
        if(mode == 3)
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
            // An empty store is filled with 86 records of 152 bytes, except record k 7 of 304
            // bytes, each starting with -1. Mode 0 stops after this and returns null.
            if(saveStore.ex() == 0)
            {
                byte blank[] = new byte[152];
                blank[0] = -1;
                byte blankLarge[] = new byte[304];
                blankLarge[0] = -1;
                for(int k = 0; k < 86; k++)
                if(k == 7)
                saveStore.g(blankLarge, 0, blankLarge.length);
                else
                saveStore.g(blank, 0, blank.length);

            }
            if(mode == 0)
            return result;
            if(mode == 1)
            {
                return saveStore.aD(id);
            }
            if(mode == 2)
            saveStore.b(id, data, 0, data.length);
        }

    }catch(Exception exception) {
     }

    return result;
}
/**
 * Returns null when reading fails before the entry array is made.
 */
final byte[] readEntry(String s, int index)
{
    byte entry[] = null;
    try
    {
        DataInputStream datainputstream = new DataInputStream(MIDPHelper.A("/" + s));
        // Same layout as sliceBytes, read from a resource: one leading byte, then length-prefixed
        // entries, of which the first index are skipped.
        datainputstream.skipBytes(1);
        for(byte skipped = 0; skipped < index; skipped = (byte)(skipped + 1))
        datainputstream.skip(datainputstream.readShort());

        entry = new byte[datainputstream.readShort()];
        datainputstream.read(entry);
        datainputstream.close();
    }
    catch(Exception exception) { }
    return entry;
}
/**
 * Starts from readPos 0 and writes each short big-endian, the layout readShortArray reads back: -2
 * becomes 0xFF, 0xFE.
 */
final byte[] packShorts(short[] values)
{
    readPos = 0;
    int count = values.length;
    byte result[] = new byte[count << 1];
    for(int j = 0; j < count; j++)
    {
        short value = values[j];
        result[readPos++] = (byte)(value >> 8);
        result[readPos++] = (byte)value;
    }
    return result;
}
/**
 * Marks all ten rows free, so updateEffects draws none of them.
 */
final void clearEffects()
{
    for(int i = effects.length - 1; i >= 0; i--)
    effects[i][7] = 0;
}
/**
 * Mode 0 sets the dialog text, 1 the bar text and 2 the popup text; modes 1 and 2 wrap s in centre
 * markers first. Every mode, 3 included, then lays s out as the list through showDialog.
 */
public final void showText(String s, int mode)
{
    if(mode != 3)
    {
        // Any mode but 3 clears all three texts and starts at step 3, the half-size stage. Mode 3
        // keeps the texts and only requests drawDialogBox every frame.
        dialogState = 3;
        dialogText = null;
        barText = popupText = null;
    }
    if(mode == 0)
    dialogText = s;
    else
    if(mode == 1)
    {
        s = "#中" + s + "#回";
        barText = s;
    }
    else
    if(mode == 2)
    {
        s = "#中" + s + "#回";
        popupText = s;
    }
    else
    if(mode == 3)
    {
        dialogState = 0;
        pendingRedraw = 1; 
    }
    showDialog(s);
}


/**
 * Puts back the cursor stored by saveCursor; scrollRow is not restored.
 */
public final void restoreCursor()
{
    cursorCol = savedCursorCol;
    cursorRow = savedCursorRow;
}
/**
 * Draws whichever message showText set, once per call, while dialogState counts frames. The bar
 * ends at 19, 16 calls after starting at 3; the dialog ends at 25, then clears
 * GameCanvas.dialogBusy and turns MapScene.sceneState 17 into 16; the popup also ends at 25.
 */
final void drawMessage()
{
    if(dialogState != 0)
    if(barText != null)
    {
        if(dialogState > 0)
        {
            resetTranslate();
            drawPanel(false, 0, 292, 240, 28);
            drawList(textX, 297, 10);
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
            drawDialogBox();
            dialogState++;
            if(dialogState >= 25)
            {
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
    if(popupText != null)
    {
        if(dialogState > 0)
        {
            // The popup is as wide as the centred text plus 8, but at least eight characters wide:
            // with textWidthAcc 100 and charSize 12 it is 108.
            int width = Math.max(textWidthAcc + 8, charSize << 3);
            int height = 16;
            if(dialogState < 4)
            {
                width /= 2;
            }
            else
            if(dialogState < 5)
            {
                width = width / 4 * 3;
                height = 24;
            }
            else
            {
                height = 32;
            }
            // The popup grows in height from 16 to 24 to 32, centred on y 160.
            int top = 160 - (height >> 1);
            drawPanel(false, 120 - width / 2, top, width, height);
            if(dialogState >= 5)
            drawList(textX, top + 6, 10);
            dialogState++;
            if(dialogState >= 25)
            dialogState = 0;
        }
    }
    if(pendingRedraw != 0)
    drawDialogBox();
}
public final void drawListBox()
{
    // Same growth as drawDialogBox, driven by dialogStep.
    if(listLayout != null)
    {
        int height = Math.max(2, listLayout.length) * 20 + 4;
        int width = 248;
        if(dialogStep < 4)
        {
            width = 124;
            height /= 2;
        }
        else
        if(dialogStep < 5)
        {
            width = 93 * 2;
            height = height / 4 * 3;
        }
        int top = 144 - height + (height >> 1);
        drawPanel(false, 120 - width / 2, top, width, height);
        if(dialogStep >= 5)
        drawList(10, 144 - height / 2 + 2, 10);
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
/**
 * While flashFrames is 0 or more, each call vibrates for 80 and counts it down, calling o on the
 * top 272 px on even counts only. Starting from setFlag(4, 3), counts 3, 2, 1, 0 give four
 * vibrations and two fills.
 */
public final void flashScreen()
{
    if(flashFrames >= 0)
    {
        if((flashFrames % 2 <= 0))
        {
            graphics.setColor(15658734);
            graphics.o(0, 0, 240, 272);
        }
        GameCanvas.vibrate(80);
        flashFrames--;
    }
}
/**
 * Also resets scrollRow to 0, which restoreCursor does not put back.
 */
public final void saveCursor()
{
    scrollRow = 0;
    savedCursorCol = cursorCol;
    savedCursorRow = cursorRow;
}
/**
 * Draws cell 10 of the style's image, the same cell drawNumber uses for a positive sign.
 */
public final void drawDigitsSmall(int x, int y, int style)
{
    graphics.p(x, y, digitWidths[style], digitHeights[style]);
    graphics.a(digitImages[style], x - digitWidths[style] * 10, y, 0);
    clearClip();
}
/**
 * Takes the free row with the highest index; when all ten are busy the number is dropped. Align is
 * set to 2, so styles 1 and 4, whose value is made negative, get drawNumber's cell 11 sign.
 */
final void spawnEffect(int value, int x, int y, int style, int facing)
{
    if(style == 4 || style == 1)
    value = -java.lang.Math.abs(value);
    int slot = effects.length - 1;
    do
    {
        if(slot < 0)
        break;
        if(effects[slot][7] != 0)
        slot--;
        else
        {
            effects[slot][7] = 1;
            effects[slot][0] = value;
            effects[slot][1] = 0;
            effects[slot][2] = x;
            effects[slot][3] = y;
            effects[slot][4] = 2;
            effects[slot][5] = style;
            effects[slot][6] = facing;
            break;
        }
    }
    while(true);
}
/**
 * The path is used as given, unlike readEntry and loadImages, which add "/". The data is a
 * two-byte big-endian length and that many bytes; any failure returns null or a partly filled
 * array.
 */
final byte[] readResource(String s)
{
    byte data[] = null;
    try
    {
        DataInputStream datainputstream = new DataInputStream(MIDPHelper.A(s));
        data = new byte[datainputstream.readShort()];
        datainputstream.read(data);
        datainputstream.close();
    }
    catch(Exception exception) { }
    return data;
}
public final void updateEffects()
{
    // Each active row is drawn ten times; the row that ends this frame is still drawn, moved and
    // counted.
    activeEffects = 0;
    for(int i = effects.length - 1; i >= 0; i--)
    if(effects[i][7] == 1)
    {
        effects[i][1]++;
        drawNumber(effects[i][0], effects[i][2], effects[i][3], effects[i][4], effects[i][5]);
        if(effects[i][1] >= 10)
        effects[i][7] = 0;
        // effectDy moves the y coordinate: up 10 on the first frame, then slowing, then down.
        // effectDx moves x, left when slot 6 is -1 and right otherwise.
        effects[i][3] += effectDy[effects[i][1]];
        if(effects[i][6] == -1)
        effects[i][2] -= effectDx[effects[i][1]];
        else
        effects[i][2] += effectDx[effects[i][1]];
        activeEffects++;
    }

}
final void drawMenu(int x, int y, int maxLines)
{
    int count = menuLayout.length;
    // Draws up to maxLines lines from menuIndex, 20 px apart, applying each line's colour and
    // segment pairs in order.
    for(int line = menuIndex; line < menuIndex + maxLines && line < count; line++)
    {
        for(int part = 0; part < menuLayout[line].length; part += 2)
        if(menuLayout[line][part] == -1)
        graphics.setColor(palette[menuLayout[line][part + 1]]);
        else
        drawStr(graphics, menuItems[menuLayout[line][part]], menuLayout[line][part + 1] + x, y, 20);

        y += 20;
    }

}
/**
 * Text that fits in 240 minus three character widths is centred at x 120. Longer text moves 3 px
 * left per call inside a clipped band and jumps back to x 140 once its right end passes 20 px into
 * the band; with charSize 16 the band is 192 wide starting at x 24.
 */
public final void showMessage(String s)
{
    int bandWidth = 240 - 3 * charSize;
    if(textWidth == -1)
    textWidth = (short)GameCanvas.font.C(s);
    graphics.setColor(16777157);
    if(textWidth <= bandWidth)
    drawStr(graphics, s, 120, 297, 1 | 0x10);
    else
    {
        byte bandX = (byte)(240 - bandWidth >> 1);
        scrollX-=3 ;
        if(scrollX + textWidth < bandX +20)
            scrollX = 140;

        graphics.p(bandX, 297, bandWidth, 20);
        drawStr(graphics, s, scrollX, 297, 20);
        clearClip();
    }
}
/**
 * Same drawing as drawMenu but from the list fields; listLayout must be set.
 */
final void drawList(int x, int y, int maxLines)
{
    for(int line = listIndex; line < listIndex + maxLines && line < listLayout.length; line++)
    {
        for(int part = 0; part < listLayout[line].length; part += 2)
        if(listLayout[line][part] == -1)
        graphics.setColor(palette[listLayout[line][part + 1]]);
        else
        drawStr(graphics, listItems[listLayout[line][part]], listLayout[line][part + 1] + x, y, 20);

        y += 20;
    }

}

    /**
     * Index of the line layoutText is filling, and the row addSlot writes.
     */
    private byte lineCount = 0;

    /**
     * Splits s by character count rather than width: 25 characters at 12 per row give 3 rows and a
     * panel height of 3 * 20 + 10 = 70. One row is centred at y 142; an empty s gives a 50 px
     * panel with nothing drawn.
     */
    public final void showPrompt(String s)
    {
        int length = s.length();
        int lines;
        if(length%charsPerLine == 0)
        {
            lines = length/charsPerLine;
        }
        else
        {
            lines = length/charsPerLine + 1;
        }
        int height = Math.max(2, lines) * 20 + 10;
        drawPanel(false, 0, 128, 240, height);
        BattleScreen.graphics.setColor(16777157);
        int top = 132;
        if(lines == 1)
        {
            top = 140;
        }
        if(lines == 1)
        {
            drawStr(BattleScreen.graphics, s, 120, top + 2, 1 | 0x10);
        }
        else
        {
            for(int row = 0; row < lines; row++)
            {
                drawStr(BattleScreen.graphics, s.substring(charsPerLine*row, Math.min(length, charsPerLine*(row + 1))), 8, top + 2 + row * 20, 20);
            }

        }
    }
    /**
     * Width set by layoutText's last centre marker and read for the popup width in drawMessage.
     */
    private int textWidthAcc = 0;

    /**
     * Big-endian at readPos, the layout readInt reads back.
     */
    public final void writeInt(byte[] data, int value)
    {
        data[readPos++] = (byte)(value >>> 24);
        data[readPos++] = (byte)(value >> 16);
        data[readPos++] = (byte)(value >> 8);
        data[readPos++] = (byte)value;
    }
    /**
     * The count is the next byte plus 100, so a stored -98 gives 2 entries; this +100 count is
     * shared by the string, byte and little-endian short readers below, and a stored byte below
     * -100 makes the array size negative.
     */
    final byte[] readByteArray(byte[] data)
    {
        byte result[] = new byte[data[readPos++]+100];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = data[readPos++];
        }
        return result;
    }
    /**
     * cursorRow is a position across pages of pageSize. Up and down keep it on page scrollRow.
     * Left and right move by one inside a run of gridRows positions; leaving either end of the run
     * moves to the neighbouring page, wrapping between page 0 and page i - 1, at the other end of
     * the run. With i 2, j 6 and gridRows 4, right at 7 goes to page 1, position 7 + 12 - 3 = 16.
     */
    final void moveCursor(int i, int j, int step)
    {
        dirty = 1;
        // A page holds pageSize positions. Up and down move by step only within the current page,
        // scrollRow.
        int pageSize = i * j;
        if(keyCode == -1)
        {
            if((cursorRow - step >= pageSize * scrollRow)) 
            {
            cursorRow -= step;
            }
        } else
        if(keyCode == -2)
        {
            if((cursorRow + step < pageSize * (scrollRow + 1))) 
            {
            cursorRow += step;
            }
        } else
        if(keyCode == -3)
        {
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
                    cursorRow -= pageSize;
                    cursorRow += gridRows - 1;
                } else
                {
                    scrollRow = (byte)(i - 1);
                    cursorRow += pageSize * (i - 1);
                    cursorRow += gridRows - 1;
                }
            }
        } else
      if(keyCode == -4)
        {
            if(((cursorRow + 1)) % gridRows != 0)
            {
                cursorRow++;
            } else
            {
                if(scrollRow < i - 1)
                {
                    scrollRow++;
                    cursorRow += pageSize;
                    cursorRow -= gridRows - 1;
                } else
                {
                    scrollRow = 0;
                    cursorRow -= pageSize * (i - 1);
                    cursorRow -= gridRows - 1;
                }
                animStep = 1;
                animDir = -1;
            }
        } 
    }

    public final void writeByte(byte[] data, int value)
    {
        data[readPos++] = (byte)value;
    }




    /**
     * Clips to the box, calls o over it, draws a rule 1 px inside the top edge and 2 px above the
     * bottom edge, then calls clearClip.
     */
    public final void drawFrameBox(int x, int y, int width, int height)
    {
        graphics.p(x, y, width, height);
        graphics.setColor(3755611);
        graphics.o(x, y, width, height);
        drawRule(y + 1);
        drawRule((y + height) - 2);
        clearClip();
    }
    /**
     * Reveals the list like a typewriter: earlier lines are drawn whole, and the current one is
     * clipped and widened by half a character per call. Past 240 px it moves to the next line with
     * offset 0; with charSize 16 that takes 31 calls per line. Once every line is shown, the
     * prompt is drawn at the bottom centre.
     */
    final void scrollList(int x, int y)
    {
        graphics.setColor(0);
        graphics.o(0, 0, 240, 320);
        // Draws lines up to listIndex; the current line is revealed only up to x + scrollOffset.
        for(int line = 0; line <= listIndex && line < listLayout.length; line++)
        {
            if(line == listIndex)
            {
                graphics.p(0, 0, x + scrollOffset, 320);
            }
            for(int part = 0; part < listLayout[line].length; part += 2)
            {
                if(listLayout[line][part] == -1)
                {
                    graphics.setColor(palette[listLayout[line][part + 1]]);
                } else
                {
                    drawStr(graphics, listItems[listLayout[line][part]], listLayout[line][part + 1] + x, y, 20);
                }
            }
            clearClip();
            y += 20;
        }
        if(listIndex >= listLayout.length)
        {
            graphics.setColor(palette[0]);
            drawStr(graphics, "点击屏幕继续", 120, 304, 1 | 0x20);
        } else
        {
            scrollOffset += charSize / 2;
            if(scrollOffset > 240)
            {
                scrollOffset = 0;
                listIndex++;
            }
        }
    }
 /**
  * which 0 resets all four values to -1; 1, 2, 3 and 4 set flagB, flagC, flagA and flashFrames.
  */
 public final void setFlag(int which, int value)
    {
        if(which == 0)
        {
            flagA = -1;
            flagB = -1;
            flagC = -1;
            flashFrames = -1;
        } else
        if(which == 1)
        {
            flagB = ((byte)value);
        } else
        if(which == 2)
        {
            flagC = ((byte)value);
        } else
        if(which == 3)
        {
            flagA = ((byte)value);
        } else
        if(which == 4)
        {
            flashFrames = ((byte)value);
        }
    }
       /**
        * Each string is one length byte in characters followed by that many big-endian UTF-16
        * characters, so a 3-character string takes 7 bytes.
        */
       final String[] readStringArray(byte[] data)
    {
        String result[] = new String[data[readPos++]+100];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = decodeString(data, readPos + 1, data[readPos]);
            readPos += (data[readPos] << 1) + 1;
        }

        return result;
    }
    /**
     * Sideways moves also reset cursorRow to 0; each of the four keys returns 0.
     */
    final byte stepCursor(int columns, int rows)
    {
        // Both axes wrap: columns run 0 to columns-1 and rows 0 to rows-1. Any other key returns -1
        // without moving.
        if(keyCode == -4)
        {
            if(cursorCol < columns - 1)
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
                cursorCol = (byte)(columns - 1); cursorRow = 0; 
            }
        } else
        if(keyCode == -1)
        {
            if(cursorRow > 0)
            {
                cursorRow--; 
            } else
            {
                cursorRow = (byte)(rows - 1);
            }
        } else
        if(keyCode == -2)
        { 
            if(cursorRow < rows - 1)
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
    final String[][] readStringMatrix(byte[] data)
    {
        String result[][] = new String[data[readPos++]+100][];
        for(int i = 0; i < result.length; i++)
            result[i] = readStringArray(data);

        return result;
    }
    // moves the cursor through a list of count entries showing visible rows at a time
    final void scrollCursor(int count, int visible)
    {
        // Moving up at the top of the window, scrollRow, pulls the window up with the cursor.
        if(keyCode == -1)
        {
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
            // With count 10 and visible 4, cursorRow 3 and scrollRow 0, moving down gives
            // cursorRow 4 and scrollRow 1.
            if(scrollRow + visible < count)
            {
                if(cursorRow < scrollRow + visible - 1)
                {
                    cursorRow++;
                } else
                {
                    scrollRow++;
                    cursorRow++;
                }
            } else
            if(cursorRow < count - 1)
            {
                cursorRow++;
            }
            // Once the cursor reaches count, it is set to count and the window to start at
            // count - visible.
            if(cursorRow >= count)
            {
                cursorRow = (byte)count;
                scrollRow = (byte)(count - visible);
            }
        }
    }
    final byte[][][] readByte3D(byte[] data)
    {
        byte result[][][] = new byte[data[readPos++]+100][][];
        for(int i = 0; i < result.length; i++)
            result[i] = readByteMatrix(data);

        return result;
    }
    /**
     * Reads /data/doc/docName, skips its first two bytes, decodes the rest as little-endian UTF-16
     * and splits it at each '\n'. The character just before each '\n' is also left out, so the
     * '\r' of a "\r\n" ending is removed. A failed read gives an empty array.
     */
    public final String[] readDoc(String docName)
    {
        String name = "/data/doc/" + docName;  
        InputStream inputstream = null;
        int k = 0;
        String text = "";
        try
        {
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
            text = str;
        }
        catch(IOException ex) { }
        Vector vector = new Vector();
        String lines[];
        try
        {
            int j = 0;
            k = 0;
            for(int l = 0; l < text.length(); l++)
            {
                if(text.charAt(l) == '\n' || l == text.length())
                {
                    vector.addElement(text.substring(j, k - 1));
                    j = k + 1;
                }
                k++;
            }

            lines = new String[vector.size()];
            for(int i = 0; i < vector.size(); i++)
                lines[i] = (String)vector.elementAt(i);

        }
        catch(Exception exception)
        {
            return null;
        }
        return lines;
    }
    /**
     * Row count, then for each row its own byte count, both stored as count minus 100.
     */
    final byte[][] readByteMatrix(byte[] data)
    {
        byte result[][] = new byte[data[readPos++]+100][];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = new byte[data[readPos++]+100];
            for(int j = 0; j < result[i].length; j++)
                result[i][j] = data[readPos++];

        }

        return result;
    }
    /**
     * Little-endian, unlike readShortArray: bytes 0x34, 0x12 give 0x1234.
     */
    final short[] readShortArrayLE(byte[] data)
    {
        short result[] = new short[data[readPos++]+100];
        for(int i = 0; i < result.length; i++)
            result[i] = (short)((data[readPos++] & 0xff) | ((data[readPos++] & 0xff) << 8));

        return result;
    }
 
/**
 * Lays s out as the list using wrapWidth and restarts scrollList's reveal from the first line.
 */
final void showDialog(String s)
{
    this.layoutText(s, wrapWidth, 1);
    scrollOffset = 0;
    listIndex = 0;
    // Step 3 starts drawDialogBox at its half-size stage.
    boxStep = 3;
}
/**
 * Like readByteMatrix, but each entry is a little-endian short.
 */
final short[][] readShortMatrix(byte[] data)
{
    short result[][] = new short[data[readPos++]+100][];
    for(int i = 0; i < result.length; i++)
    {
        result[i] = new short[data[readPos++]+100];
        for(int j = 0; j < result[i].length; j++)
            result[i][j] = (short)((data[readPos++] & 0xff) | ((data[readPos++] & 0xff) << 8));

    }

    return result;
}
    /**
     * Style 3 outlined text centred at the top of the screen, y 5.
     */
    protected final void drawCaption(String s)
    {
        drawTextColor(3, s, 120, 5, 1 | 0x10);
    }

final short[][][] readShort3D(byte[] data)
{
    short result[][][] = new short[data[readPos++]+100][][];
    for(int i = 0; i < result.length; i++)
        result[i] = readShortMatrix(data);

    return result;
}
/**
 * Counts and values are big-endian shorts read at readPos, with no +100 offset, unlike
 * readShortMatrix.
 */
final short[][] readShortMatrixBE(byte[] data)
{
    short[][] result = new short[readShort(data)][];
    for(int i = 0; i < result.length; i++)
    {
        result[i] = new short[readShort(data)];
        for(int j = 0; j < result[i].length; j++)
        {
            result[i][j] = readShort(data);
        }
    }
    return result;
}
}
