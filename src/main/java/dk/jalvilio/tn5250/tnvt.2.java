package dk.jalvilio.tn5250;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

/**
 * 5250 terminal emulation: constants, default state, drawing bitmap and font,
 * plain text output and the format table.
 */
public class tnvt {

    /* These are the key values for the non char keys */
    public final int KEY_NEWLINE = 1;
    public final int KEY_INSERT = 2;
    public final int KEY_NEXT = 3;
    public final int KEY_PREVIOUS = 4;
    public final int KEY_LEFTDELETE = 5;
    public final int KEY_ERASEINPUT = 6;
    public final int KEY_DUP = 7;
    public final int KEY_DELETE = 8;
    public final int KEY_BEGIN = 9;
    public final int KEY_END = 10;
    public final int KEY_LAST = 11;
    public final int KEY_FIELDEXITENTER = 13;
    public final int KEY_FIELDEXIT = 14;
    public final int KEY_RESET = 15;
    public final int KEY_FIELD_MINUS = 16;
    public final int KEY_FIELD_PLUS = 17;
    public final int KEY_ATTN = 18;
    public final int KEY_PRINT = 19;
    public final int KEY_SYSREQ = 20;
    public final int KEY_HELP = 21;
    public final int KEY_F1 = 22;
    public final int KEY_F2 = 23;
    public final int KEY_F3 = 24;
    public final int KEY_F4 = 25;
    public final int KEY_F5 = 26;
    public final int KEY_F6 = 27;
    public final int KEY_F7 = 28;
    public final int KEY_F8 = 29;
    public final int KEY_F9 = 30;
    public final int KEY_F10 = 31;
    public final int KEY_F11 = 32;
    public final int KEY_F12 = 33;
    public final int KEY_F13 = 34;
    public final int KEY_F14 = 35;
    public final int KEY_F15 = 36;
    public final int KEY_F16 = 37;
    public final int KEY_F17 = 38;
    public final int KEY_F18 = 39;
    public final int KEY_F19 = 40;
    public final int KEY_F20 = 41;
    public final int KEY_F21 = 42;
    public final int KEY_F22 = 43;
    public final int KEY_F23 = 44;
    public final int KEY_F24 = 45;
    public final int KEY_ENTER = 46;
    public final int KEY_CLEAR = 47;
    public final int KEY_RECORD = 48;
    public final int KEY_PGUP = 49;
    public final int KEY_PGDN = 50;
    /* AID keys */
    private final int AID_PF1 = 49;
    private final int AID_PF2 = 50;
    private final int AID_PF3 = 51;
    private final int AID_PF4 = 52;
    private final int AID_PF5 = 53;
    private final int AID_PF6 = 54;
    private final int AID_PF7 = 55;
    private final int AID_PF8 = 56;
    private final int AID_PF9 = 57;
    private final int AID_PF10 = 58;
    private final int AID_PF11 = 59;
    private final int AID_PF12 = 60;
    private final int AID_PF13 = 177;
    private final int AID_PF14 = 178;
    private final int AID_PF15 = 179;
    private final int AID_PF16 = 180;
    private final int AID_PF17 = 181;
    private final int AID_PF18 = 182;
    private final int AID_PF19 = 183;
    private final int AID_PF20 = 184;
    private final int AID_PF21 = 185;
    private final int AID_PF22 = 186;
    private final int AID_PF23 = 187;
    private final int AID_PF24 = 188;
    public int bmp_height = 1000;
    public int bmp_width = 1000;
    public int real_bmp_height = 1000;
    public int real_bmp_width = 1000;
    public Paint textPaint = new Paint();

    public int charWidth = 0;
    public int charHeight = 0;
    public int charDescent = 0;
    public int charAscent = 2;
    private final int MAX_FORMATS = 300;

    private final int TN_HEADER = 10;
    private boolean[] ft_used = new boolean[MAX_FORMATS];
    private int[] ft_address = new int[MAX_FORMATS];
    private int[] ft_control = new int[MAX_FORMATS];
    private int[] ft_control2 = new int[MAX_FORMATS];
    private int[] ft_format = new int[MAX_FORMATS];
    private int[] ft_length = new int[MAX_FORMATS];
    private boolean[] ft_adjusted_flag = new boolean[MAX_FORMATS];
    private boolean[] ft_virgin = new boolean[MAX_FORMATS];
    boolean numeric_bug = false;

    private int read_cc1 = 0;
    private int read_cc2 = 0;
    private int soh_data = 0;
    private int aidkey = 0;
    private boolean prog_error = false;
    private int prog_error_index = 0;
    public boolean alternate = false;
    private boolean insert_mode = false;
    private String lastkey_name = null;
    public boolean keyboard_open = false;
    private boolean cursor_blink_mode = false;
    public boolean keyboard_bug = false;
    public boolean keyboard_bug_fer = false;
    private boolean last_adr_1_0 = false;
    public int WIDTH5250 = 80;
    public int HEIGHT5250 = 24;
    /**
     * Computed once from the 80x24 defaults, giving 1920 cells.
     */
    private int X5250SIZE = WIDTH5250 * HEIGHT5250;
    public int cursor_y = 1;
    public int cursor_x = 1;
    private int cursor_ic_y = 1;
    private int cursor_ic_x = 1;
    private boolean ic_order_in_frame = false;
    private int mc_cursor_x = 1;
    private int mc_cursor_y = 1;
    private int help_line_pp = 0;
    private boolean mc_flag = false;
    private int help_buffer_adr = 0;
    private int buffer_adr = 0;
    private boolean graphics_mode = false;
    /**
     * 3564 cells is 132 columns by 27 rows, the same value as MAXX5250SIZE.
     */
    private int[] display = new int[3564];
    private int datasize = 1;
    private int soh_pointer = 1;
    private int read_waiting = 0;
    private int[] read_buffer = new int[3564];
    private boolean host_invite = false;
    private boolean master_mdt = false;
    public boolean x_wait = false;
    public boolean pre_help_state = false;
    private int error_line_y = 24;
    private boolean message_light = false;
    private boolean response = false;
    private int[] ebcdic_ascii = new int[256];
    private int[] ascii_ebcdic = new int[256];
    private byte[] help_line = new byte[150];

    /**
     * Colour sits in bits 16 to 18 of a cell value. COLOR is the mask for those bits and equals
     * COLOR_WHITE. The flags that follow take single bits from 20 to 28.
     */
    private final int COLOR = 0x70000;
    private final int COLOR_BLUE = 0x10000;
    private final int COLOR_RED = 0x20000;
    private final int COLOR_PINK = 0x30000;
    private final int COLOR_GREEN = 0x40000;
    private final int COLOR_TURQ = 0x50000;
    private final int COLOR_YELLOW = 0x60000;
    private final int COLOR_WHITE = 0x70000;
    private final int REVERSE = 0x100000;
    private final int UNDERSCORE = 0x200000;
    private final int BLINK = 0x400000;
    private final int SEPARATOR = 0x800000;
    private final int NONDISPLAY = 0x1000000;
    private final int DISPLAY_CURSOR = 0x2000000;
    private final int MOUSE_REVERSE = 0x4000000;
    private final int SCREEN_ATTR = 0x8000000;
    private final int INPUT_AREA = 0x10000000;
    /** Command ESCAPE indicator */
    private final int CMD_ESC = 0x04;
    private final int CMD_WSF = 0xf3;
    private final int CMD_SAVE = 0x02;
    /** AID record back space key */
    private final int AID_RECORD = 248;
    /** AID enter key */
    private final int AID_ENTER = 241;
    private final int AID_SCROLL_UP = 245;
    private final int AID_SCROLL_DOWN = 244;
    private final int DUP_CHARACTER = 28;
    public String help_data = "";
    public int help_lines = 0;
    public boolean beepon = false;
    public boolean beepon2 = false;

    public tnvt() {
        CMD_CLEAR_FORMAT_TABLE = 0x50;
        CMD_CLEAR_UNIT = 0x40;
        CMD_CLEAR_UNIT_ALT = 0x20;
        CMD_RESTORE = 0x12;
        CMD_QUERY = 0x70;
        CMD_ROLL = 0x23;
        CMD_WRITE_ERROR = 0x21;
        CMD_IC = 0x13;
        CMD_MC = 0x14;
        CMD_WTD = 0x11;
        CMD_TD = 0x10;
        CMD_RA = 0x02;
        CMD_SBA = 0x11;
        CMD_SF = 0x1d;
        CMD_15 = 0x15;
        CMD_1F = 0x1f;
        CMD_03 = 0x03;
        CMD_2BYTE = 0x0e;
        CMD_1BYTE = 0x0f;
        CMD_SOH = 0x01;
        CMD_READ_NOW = 0x72;
        CMD_READ_INPUT = 0x42;
        CMD_READ_MDT = 0x52;
        CMD_READ_MDT_ALT = 0x82;
        CMD_READ_NOW_MDT_ALT = 0x83;
        CMD_READ_SCREEN = 0x62;
        CMD_GRAPHICS_END = 0x95;
        CMD_GRAPHICS_BEGIN = 0xff;
        TN_NONE = 0;
        TN_INVITE = 1;
        TN_OUTPUT = 2;
        TN_PUTGET = 3;
        TN_SAVE_SCREEN = 4;
        TN_RESTORE_SCREEN = 5;
        TN_READ_NOW = 6;
        TN_READ_SCREEN = 8;
        TN_CANCEL = 10;
        TN_LIGHT_ON = 11;
        TN_LIGHT_OFF = 12;
        TN_FLAG_ATN = 0x40;
        TN_FLAG_SRQ = 0x04;
        TN_FLAG_HELP = 0x01;
        /* Field mask */
        F_MINUS = 1 << 15;
        F_PLUS = 1 << 14;
        BYPASS = 1 << 13;
        DUPENABLE = 1 << 12;
        MDT_BIT = 1 << 11;
        TYPE_MASK = 7 << 8;
        /* Field types */
        TYPE_ALPHA = 1 << 8;
        TYPE_NUMERIC = 3 << 8;
        TYPE_KATAKANA = 4 << 8;
        TYPE_DIGITS = 5 << 8;
        TYPE_MAGNETIC = 6 << 8;
        TYPE_SIGNED = 7 << 8;
        /* Field char masks */
        AUTOENTER = 128;
        FIELDEXIT = 64;
        MONOCASE = 32;
        MANDATORY = 8;
        MANDATORY_FILL = 7;
        RIGHT_ZERO = 5;
        RIGHT_BLANK = 6;
        /* Attention keys */
        ATTN = 2;
        SYSREQ = 4;
        att_table = new int[]{262144, 1310720, 458752, 1507328, 2359296, 3407872, 2555904, 16777216, 131072, 1179648,
                4325376, 5373952, 2228224, 3276800, 6422528, 16777216, 8716288, 9764864, 8781824, 9830400, 10813440,
                11862016, 10878976, 16777216, 196608, 1245184, 65536, 1114112, 2293760, 3342336, 2162688, 16777216};
        MAXX5250SIZE = 3564;
        /* Used as query mode variable */
        READ_NONE = 0;
        READ_INPUT = 1;
        READ_MDT = 2;
        READ_MDT_ALT = 3;
        /* AID keys */
        AID_CLEAR = 189;
        AID_HELP = 243;
        AID_PRINT = 246;
    }

    /**
     * Initialize the terminal.
     *
     * @param main MySessionActivity object calling us, used to give updates
     */
    public boolean init(MySessionActivity main, tnvid vidmem) {
        // Both must be set before make_bmp_and_font, which reads the vram size and the activity's
        // assets.
        tn5250_main = main;
        vram = vidmem;

        /* Make ebcdic ascii tables */
        for (int i = 0; i < 256; i++) {
            ebcdic_ascii[i] = 32;
            ascii_ebcdic[i] = 64;
        }
        ahead_list.clear();
        init_all();
        reset_format_table();
        // Returns false only when no bitmap could be allocated, even with the small font.
        return make_bmp_and_font();
    }


    public boolean make_bmp_and_font() {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setFakeBoldText(true);
        // make sure we have a OK font
        double nwidth;
        {
            float[] widthBuf = new float[1];
            textPaint.getTextWidths("W", widthBuf);
            nwidth = widthBuf[0];
        }
        double iwidth;
        {
            float[] widthBuf1 = new float[1];
            textPaint.getTextWidths("i", widthBuf1);
            iwidth = widthBuf1[0];
        }
        System.out.println("font test " + nwidth + " " + iwidth);
        // In a monospaced font "W" and "i" are equally wide. If the system monospace face fails
        // that test, the DroidSansMono asset is used instead. This reads tn5250_main, so it must
        // already be set.
        if (nwidth != iwidth) {
            Typeface tf = Typeface.createFromAsset(tn5250_main.getAssets(), "DroidSansMono.ttf");
            textPaint.setTypeface(tf);
            Log.e("fontcheck", "use font DroidSansMono");
        }
        if (myconfig.using_big_font) {
            textPaint.setTextSize(24f);
        } else {
            textPaint.setTextSize(12f);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        float[] widthBuf = new float[1];
        textPaint.getTextWidths("W", widthBuf);
        charWidth = (int) Math.ceil(widthBuf[0]);
        charHeight = (int) Math.ceil(metrics.descent - metrics.top);
        Rect bounds = new Rect();
        String charString = "Wq!^,.0=}]QQQQ"; // some random characters
        // Only the first 10 characters are measured, so the trailing Q's fall outside the range.
        // The 2 extra pixels leave space between rows.
        textPaint.getTextBounds(charString, 0, 10, bounds);
        charHeight = bounds.height() + 2;
        charDescent = (int) metrics.descent;
        // Android reports ascent as a negative distance above the baseline.
        charAscent = (int) metrics.ascent;
        // ----- make bitmap for real part -----
        bmp_width = charWidth * vram.WIDTH;
        // One row more than the screen height is reserved.
        bmp_height = charHeight * (vram.HEIGHT + 1);
        // The real bitmap is always sized for 132 columns by 28 rows, whatever the current screen
        // size. At a 7 pixel character width that is 924 pixels wide.
        real_bmp_width = charWidth * 132;
        real_bmp_height = charHeight * 28;

        // An existing bitmap is reused as is, so its size stays that of the font in use when it
        // was first made.
        if (myconfig.realbmp == null) {
            try {
                myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
            } catch (java.lang.OutOfMemoryError e) {
                Log.e("tn5250", "memory problem zoom " + e);
                // reset to normal params
                textPaint.setTextSize(12f);
                Paint.FontMetrics metricsxx = textPaint.getFontMetrics();
                myconfig.using_big_font = false;

                float[] widthBufxx = new float[1];
                textPaint.getTextWidths("W", widthBufxx);
                charWidth = (int) Math.ceil(widthBufxx[0]);

                charHeight = (int) Math.ceil(metricsxx.descent - metricsxx.top);

                charDescent = (int) metricsxx.descent;
                charAscent = (int) metricsxx.ascent;
                // ----- make bitmap for real part -----
                bmp_width = charWidth * vram.WIDTH;
                bmp_height = charHeight * (vram.HEIGHT + 1);
                real_bmp_width = charWidth * 132;
                real_bmp_height = charHeight * 28;

                Log.e("tn5250b", "height " + charHeight + " width " + charWidth + " w= " + bmp_width + " h= " + bmp_height);

                try {
                    myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
                } catch (java.lang.OutOfMemoryError ee) {
                    Log.e("tn5250", "fatal memory problem zoom " + ee);
                    myconfig.realbmp = null;
                    return false;
                }
                mycanvas = new Canvas(myconfig.realbmp);
                textPaint.setColor(myconfig.param_color_border);
                if (mycanvas != null) {
                    mycanvas.drawRect(0.0f, 0.0f, (float) real_bmp_width, (float) real_bmp_height, textPaint);
                }
                return true;
            }
        }
        mycanvas = new Canvas(myconfig.realbmp);
        // The whole bitmap is filled with the border colour, and textPaint keeps that colour
        // afterwards until something sets another.
        textPaint.setColor(myconfig.param_color_border);
        if (mycanvas != null) {
            mycanvas.drawRect(0.0f, 0.0f, (float) real_bmp_width, (float) real_bmp_height, textPaint);
        }
        return true;
    }

    /**
     * Writes plain text at the cursor, with 1-based positions. CR (13) moves to column 1, and LF
     * (10) moves down a row without changing the column.
     */
    public void write(String data) {
        int length = data.length();
        for (int i = 0; i < length; i++) {
            char character = data.charAt(i);
            {
                switch (character) {
                    case 13:
                        cursor_x = 1;
                        break;
                    case 10:
                        cursor_y++;
                        break;
                    default:
                        vram.rawwrite(character, cursor_y, cursor_x);
                        cursor_x++;
                        // After the last column, output wraps to column 1 of the next row.
                        if (cursor_x > vram.WIDTH) {
                            cursor_y++;
                            cursor_x = 1;
                        }
                        break;
                }
            }
            // Past the bottom row the screen scrolls up one line and the cursor stays on the last
            // row. A CR LF at the bottom therefore scrolls only once.
            if (cursor_y > vram.HEIGHT) {
                vram.scroll_up();
                cursor_y = vram.HEIGHT;
            }
        }
        // The screen is redrawn once per call, after all characters, and also when the string is
        // empty.
        tn5250_main.terminal.rewrite_screen();
    }

    private void reset_format_table() {
        // Only the flags are cleared. Addresses, lengths and control words of unused entries keep
        // their old values and count for nothing while ft_used is false. The bound of 300 matches
        // MAX_FORMATS.
        for (int i = 0; i < 300; i++) {
            ft_used[i] = false;
            ft_adjusted_flag[i] = false;
            ft_virgin[i] = false;
        }
        // Entry 0 stays unused. Entry 1 starts as one field from column 2 of row 1 to the last
        // cell: on an 80x24 screen, address 1 plus length 1918 reaches offset 1919.
        ft_used[1] = true;
        ft_address[1] = cursor_to_adr(2, 1);
        ft_length[1] = (WIDTH5250 * HEIGHT5250) - 2;
        ft_control[1] = 0;
        ft_control2[1] = 0;
        ft_format[1] = 0;
        error_line_y = 1;
    }

    /**
     * Turns a 1-based column x and row y into a 0-based buffer offset, and a 0 in either is taken
     * as 1. With 80 columns, (2,1) gives 1 and (1,2) gives 80.
     */
    private int cursor_to_adr(int x, int y) {
        if (y == 0) y++;
        if (x == 0) x++;
        return ((y - 1) * WIDTH5250 + x - 1);
    }
}
