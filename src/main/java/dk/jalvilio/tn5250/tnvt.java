/*
 * Emulates a 5250 display session: write_5250 parses each host record, runs its commands and
 * write-to-display orders, and keeps the screen as one int per cell in display plus a field table
 * in the parallel ft_ arrays, after which update_vram copies every cell into vram. Keys enter
 * through keypress_5250 and do_local_edit, which edit fields in display, while AID keys and
 * auto-enter build an outgoing record in response_data and set response. The caller collects that
 * record with read(), which clears the flag. Keys that arrive while the keyboard is locked wait in
 * ahead_list until write_5250 replays them.
 */
package dk.jalvilio.tn5250;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one session's screen cells, field table, keyboard flags and pending reply in instance
 * fields that every method reads and writes directly; read() is its only synchronized method.
 */
public class tnvt {
	/**
	 * Set by init and used for assets, the bell, toasts, starting activities, its disp25 and
	 * paste_flag fields and redraw calls through its terminal field, so methods that reach it
	 * cannot run before init.
	 */
	private MySessionActivity tn5250_main;
	/**
	 * Replaced by make_bmp_and_font with a canvas over myconfig.realbmp, which it fills with the
	 * border colour.
	 */
	public Canvas mycanvas;
	// keystrokes typed ahead while the keyboard is locked
	public List<ahead_data> ahead_list = new ArrayList<>(); // Keys queued for type-ahead
	/**
	 * Fixed at 133 entries, independent of WIDTH5250 and HEIGHT5250, which can change at run time.
	 * This is the saved copy of the error row, restored by reset while pre_help_state is set.
	 */
	private int[] display_help = new int[133];
	/**
	 * Set by init; new_screen_size overwrites its WIDTH and HEIGHT, and update_vram,
	 * update_vram_pos and write pass it 1-based row and column pairs.
	 */
	private tnvid vram;

    /**
     * One key queued while the keyboard is locked.
     * Plain holder with public mutable fields and no checks on its values; each element of
     * ahead_list is one of these.
     */
    static class ahead_data {
	    /**
	     * Passed back as the control argument of do_local_edit when a typed character is replayed.
	     */
	    public boolean shift;
	    /**
	     * Character code of a queued typed key; only read when fkey is -1.
	     */
	    public int key;
	    /**
	     * -1 marks a typed character replayed through do_local_edit; any other value is a KEY_
	     * constant replayed through keypress_5250 with an empty key name.
	     */
	    public int fkey;
    }

	/**
	 * Outgoing record built by make_tnheader, make_response or save_to_host and handed out by
	 * read(); bytes 0-1 hold the big-endian total length, byte 7 the flags and byte 9 the opcode,
	 * and AID replies put cursor row, column and AID in bytes 10-12 with field data from byte 13.
	 */
	private byte[] response_data;
	
    /**
     * Current-screen size: charWidth times vram.WIDTH by charHeight times one more than
     * vram.HEIGHT, recomputed by make_bmp_and_font.
     */
    public int bmp_width = 1000;
    /**
     * Size of the bitmap actually allocated, in both allocation paths 132 columns by 28 rows, so
     * it holds the widest and tallest screen plus one row.
     */
    public int real_bmp_width = 1000;
    public int bmp_height = 1000;
    public int real_bmp_height = 1000;
    
	/**
	 * After make_bmp_and_font returns, its colour is the border colour used to fill the bitmap.
	 */
	public Paint textPaint = new Paint();
    /**
     * Pixel metrics of one cell set by make_bmp_and_font; charAscent holds the font's ascent,
     * which Android reports as a negative offset above the baseline.
     */
    public int charWidth = 0;
    public int charHeight = 0;
    public int charAscent = 2;
    public int charDescent = 0;
	
    /**
     * Finals: they cannot change after construction. The same holds for every final int below.
     */
    private final int MAX_FORMATS = 300;
    private final int TN_HEADER = 10;
    
	/**
	 * Parallel arrays sharing the ft_ prefix. Keep them the same length, and change, clear or move
	 * a slot in all of them together, or one field's data ends up split across slots.
	 * Field tables are parallel arrays indexed by field number from 1. A 0 from get_field() means
	 * the cursor is in no field.
	 */
	private boolean[] ft_used = new boolean[MAX_FORMATS];  /* field table for the fields */
	/**
	 * 0-based display index of a field's first data cell; the SF order stores buffer_adr + 1, so
	 * the field's attribute cell sits at address - 1.
	 */
	private int[] ft_address = new int[MAX_FORMATS];
	/**
	 * F_MINUS, F_PLUS, BYPASS, DUPENABLE and MDT_BIT are single bits, bits 8-10 hold the field
	 * type, and the low byte holds AUTOENTER, FIELDEXIT, MONOCASE, MANDATORY and a three-bit
	 * adjust code.
	 */
	private int[] ft_format = new int[MAX_FORMATS]; // Field Table vars
	/**
	 * Number of data cells; get_field treats 0 as 1 so a zero-length field can still be found
	 * under the cursor, while get_field_input never matches it.
	 */
	private int[] ft_length = new int[MAX_FORMATS];
	/**
	 * First control word from SF (first byte 0x80); when it masked with 0x8F00 equals 0x8000,
	 * build_read and build_read_mdt take its low byte as the next field number, with 0xFF ending
	 * the walk.
	 */
	private int[] ft_control = new int[MAX_FORMATS];
	/**
	 * Second control word from SF, first byte 0x84 or 0x86; 0 marks a field whose trailing nulls
	 * insert_mdt_field trims, and 0x86xx values form groups that build_read_mdt marks modified
	 * together, 0x8601 opening and 0x8602 closing a group.
	 */
	private int[] ft_control2 = new int[MAX_FORMATS]; //from inbound write
	/**
	 * Set once Field Exit, Field+ or Field- has run on the field; while it is false and
	 * param_fieldexit is on, Tab, Enter, KEY_NEXT and KEY_PREVIOUS refuse to leave a modified
	 * FIELDEXIT field longer than one cell.
	 */
	private boolean[] ft_adjusted_flag = new boolean[MAX_FORMATS];
	/**
	 * write_5250 sets every entry true for each host record; typing into the last cell clears it,
	 * and a cleared entry makes typing over a non-blank last cell of a FIELDEXIT field an error
	 * and makes Field Exit keep the cell under the cursor.
	 */
	private boolean[] ft_virgin = new boolean[MAX_FORMATS];
	
	boolean numeric_bug;
	
	/**
	 * CC1 and CC2 bytes saved by the read commands 0x42, 0x52 and 0x82; do_read applies them after
	 * building its reply and then sets both back to 0.
	 */
	private int read_cc1 = 0;
	private int read_cc2 = 0;
	/**
	 * 24 switch-off bits from the SOH order, bit n-1 for PF n (see switch_off); save_to_host and
	 * restore_from_host carry it as three big-endian bytes.
	 */
	private int soh_data = 0;
	/**
	 * AID of the last do_read call; write_5250 resets it to 0, and read() sets x_wait only when it
	 * is non-zero and neither ATTN nor SYSREQ.
	 */
	private int aidkey = 0;
	/**
	 * Set when a host record is malformed; getdisp25 shows X-PROG ERROR once and clears it, and
	 * prog_error_index keeps the offending offset.
	 */
	private boolean prog_error = false;
	private int prog_error_index = 0;
	/**
	 * Turned on by clear unit alternate (0x20) and off by clear unit (0x40) or init_all, each time
	 * together with new_screen_size.
	 */
	public boolean alternate = false;   /* switch for alternate screen sizes   */
	/**
	 * Toggled by KEY_INSERT; while set, typed characters shift the rest of the field right and
	 * can_insert_here refuses a field whose last cell is filled.
	 */
	private boolean insert_mode = false;
	/**
	 * Display name passed with the last key handled by keypress_5250; each call first resets it to
	 * an empty string.
	 */
	private String lastkey_name = null;
	/**
	 * False until the host unlocks the keyboard: CC2 bit 0x08 opens it, non-zero top bits of CC1,
	 * clear commands and normal AIDs lock it, and keypress_5250 lets only Reset, Attn and SysReq
	 * through while it is false.
	 */
	public boolean keyboard_open = false;
	private boolean cursor_blink_mode = false;
	/**
	 * Input error flag shown as X-ERROR; each keypress_5250 and do_local_edit call clears it
	 * before checking the key.
	 */
	public boolean keyboard_bug = false;
	/**
	 * Set when a modified FIELDEXIT field needs Field Exit; shown as X-FER and cleared only in the
	 * KEY_FIELD_MINUS, KEY_FIELDEXITENTER and KEY_FIELD_PLUS path.
	 */
	public boolean keyboard_bug_fer = false;
	/**
	 * Set by an SBA to row 1 column 0 and cleared at each do_wtd start or SBA; while set, SF
	 * stores its field at address 0 instead of buffer_adr + 1.
	 */
	private boolean last_adr_1_0 = false;

	/**
	 * Only new_screen_size changes these: a height of 27 gives 132 columns, any other height 80.
	 */
	public int WIDTH5250 = 80; //80 or 132
	public int HEIGHT5250 = 24;
	/**
	 * Unlike MAXX5250SIZE, this is not final and can change after construction.
	 * Computed once from the 80x24 defaults, giving 1920 cells.
	 */
	private int X5250SIZE = WIDTH5250 * HEIGHT5250;
	
	/**
	 * 1-based cursor column and row; check_new_cursor clamps them to the screen, while do_goto
	 * stores them unchecked.
	 */
	public int cursor_y = 1;
	public int cursor_x = 1;
	/**
	 * Position given by the last IC order; 1,1 is taken as no IC position by do_cc2,
	 * erase_all_input and the Record key.
	 */
	private int cursor_ic_y = 1;
	private int cursor_ic_x = 1;
	/**
	 * True once an IC order appears in the current write-to-display; do_wtd then skips placing the
	 * cursor on the first input field.
	 */
	private boolean ic_order_in_frame = false;
	
	/**
	 * Position from the Move Cursor order; when mc_flag is set, do_cc2 uses it in preference to
	 * the IC position as CC2 unlocks the keyboard.
	 */
	private int mc_cursor_x = 1;
	private int mc_cursor_y = 1;
	/**
	 * Number of bytes held in help_line; write_5250 redraws the error line from it only when it is
	 * above 0.
	 */
	private int help_line_pp = 0;
	private boolean mc_flag = false;
	/**
	 * Display index of the start of the error row, kept so the row can be redrawn and so
	 * buffer_adr returns there after the error line data.
	 */
	private int help_buffer_adr = 0;
	
	/**
	 * Next display index written by save_normal_data and the orders; writes wrap it to 0 at
	 * X5250SIZE.
	 */
	private int buffer_adr = 0;
	/**
	 * Set when 0xFF is the first order of a write-to-display; until a 0x95 byte arrives every
	 * order byte is skipped, and the flag carries over into later records.
	 */
	private boolean graphics_mode = false;
	/**
	 * 3564 cells is 132 columns by 27 rows, the same value as MAXX5250SIZE.
	 * Screen cells are stored row by row at index (row - 1) * WIDTH5250 + offset. Writes in the
	 * field-exit code stop at X5250SIZE.
	 */
	private int[] display = new int[3564]; //(screen x*y)
	
	/**
	 * 1 for single-byte data, 2 for byte pairs; set by orders 0x0F and 0x0E and kept across
	 * records, and in do_wtd a byte below 0x40 ends pair mode.
	 */
	private int datasize = 1;
	
	/**
	 * Field number from the SOH order where build_read and build_read_mdt start; 0 is treated as
	 * 1, and FCW1 links are followed only while it is non-zero.
	 */
	private int soh_pointer = 1;
	// 5250 device states.
	private int read_waiting = 0; /* there is a read outstanding */
	
	/**
	 * Field bytes collected by build_read, build_read_mdt and build_query before they are copied
	 * into response_data; sized like display.
	 */
	private int[] read_buffer = new int[3564];
	
	private boolean host_invite = false;
	
	/**
	 * True when some field holds changed data: save_field sets it from the format's MDT bit and
	 * local edits set it; read immediate (0x72) and READ_INPUT replies send fields only while it
	 * is set.
	 */
	private boolean master_mdt = false;
	/**
	 * Set by read() when a real AID reply is taken and by auto-enter; write_5250 clears it at the
	 * start of each host record, and getdisp25 shows X-WAIT while it holds.
	 */
	public boolean x_wait = false;
	/**
	 * Set by the error line order unless param_ignorexhelp is on; until Help or Reset clears it,
	 * keys are queued or blocked and display_help keeps the row the message covered.
	 */
	public boolean pre_help_state = false;
	/**
	 * 1-based row for error messages; SOH can move it, clear commands put it on the last row and
	 * reset_format_table puts it on row 1.
	 */
	private int error_line_y = 24;
	
	/**
	 * Set and cleared by opcodes 0x0B and 0x0C and by CC2 bits; getdisp25 shows it as M.
	 */
	private boolean message_light = false;
	/**
	 * True while response_data holds a record read() has not yet returned; write_5250 and
	 * keypressed_aid return it.
	 */
	private boolean response = false;
	/**
	 * ebcdic_ascii maps an EBCDIC byte to a character code and ascii_ebcdic the reverse; unlisted
	 * entries default to 32 and 0x40, and when two table lines name the same character the later
	 * line decides its reverse entry.
	 */
	private int[] ebcdic_ascii = new int[256];
	private int[] ascii_ebcdic = new int[256];
	
	/**
	 * Single-byte characters of the last error line, used to redraw it; once 149 are stored, later
	 * ones overwrite the last slot.
	 */
	private byte[] help_line = new byte[150];

	/**
	 * Colour values sit in bits 16-18 and the flags above them; update_vram adds them to the
	 * character code it passes to vram.rawwrite, so one vram value carries character, colour and
	 * flags.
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
	/**
	 * In display this bit marks an attribute cell, whose attribute byte is in bits 16-23; without
	 * it the low 8 or 16 bits hold character data.
	 */
	private final int SCREEN_ATTR = 0x8000000;
	private final int INPUT_AREA = 0x10000000;
	
	/** Command ESCAPE indicator */
	private final int CMD_ESC = 0x04;
	private final int CMD_WSF = 0xf3;
	/**
	 * Blank finals assigned once in the constructor; write_5250 and do_wtd match the same byte
	 * values as literals in their switches.
	 */
	private final int CMD_CLEAR_FORMAT_TABLE;
	private final int CMD_CLEAR_UNIT;
	private final int CMD_CLEAR_UNIT_ALT;
	private final int CMD_SAVE = 0x02;
	private final int CMD_RESTORE;	
	private final int CMD_QUERY;
	private final int CMD_ROLL;
	private final int CMD_WRITE_ERROR;
	private final int CMD_IC;
	private final int CMD_MC;
	private final int CMD_WTD;
	private final int CMD_TD;
	private final int CMD_RA;
	private final int CMD_SBA;
	private final int CMD_SF;
	private final int CMD_15;
	private final int CMD_1F;
	private final int CMD_03;
	private final int CMD_2BYTE;
	private final int CMD_1BYTE;
	private final int CMD_SOH;
	private final int CMD_READ_NOW;
	private final int CMD_READ_INPUT;
	private final int CMD_READ_MDT;
	private final int CMD_READ_MDT_ALT;
	private final int CMD_READ_NOW_MDT_ALT;
	private final int CMD_READ_SCREEN;
	private final int CMD_GRAPHICS_END;
	private final int CMD_GRAPHICS_BEGIN;
	
	/**
	 * Opcodes for byte 9 of the reply header; the TN_FLAG_ values go in byte 7.
	 */
	private final int TN_NONE;
	private final int TN_INVITE;
	private final int TN_OUTPUT;
	private final int TN_PUTGET;
	private final int TN_SAVE_SCREEN;
	private final int TN_RESTORE_SCREEN;
	private final int TN_READ_NOW;
	private final int TN_READ_SCREEN;
	private final int TN_CANCEL;
	private final int TN_LIGHT_ON;
	private final int TN_LIGHT_OFF;
	private final int TN_FLAG_ATN;
	private final int TN_FLAG_SRQ;
	private final int TN_FLAG_HELP;
	
	/**
	 * F_MINUS and F_PLUS record which sign key ended a field; save_field strips them from incoming
	 * formats and the field readers clear them after sending.
	 */
	private final int F_MINUS;
	private final int F_PLUS;

	private final int BYPASS;
	private final int DUPENABLE;
	private final int MDT_BIT;
	private final int TYPE_MASK;

	/**
	 * Field type codes compared after masking with TYPE_MASK; legal_input switches on the same
	 * values written as 0x100 to 0x700, where 0x500 is TYPE_DIGITS and 0x700 is TYPE_SIGNED.
	 */
	private final int TYPE_ALPHA;
	private final int TYPE_NUMERIC;
	private final int TYPE_KATAKANA;
	
	private final int TYPE_DIGITS;
	
	private final int TYPE_MAGNETIC;
	private final int TYPE_SIGNED;
	
	/**
	 * AUTOENTER, FIELDEXIT, MONOCASE and MANDATORY are single bits of the low byte, while
	 * MANDATORY_FILL, RIGHT_ZERO and RIGHT_BLANK are compared against format & 7.
	 */
	private final int AUTOENTER;
	private final int FIELDEXIT;
	private final int MONOCASE;
	private final int MANDATORY;
	private final int MANDATORY_FILL;
	private final int RIGHT_ZERO;
	private final int RIGHT_BLANK;
	
	/**
	 * Pseudo AID values for do_read; their reply is a bare header with TN_FLAG_ATN or TN_FLAG_SRQ
	 * and no data, and read() does not set x_wait after it.
	 */
	private final int ATTN;
	private final int SYSREQ;
	/**
	 * 32 entries, one per attribute byte 0x20 to 0x3F; update_vram takes the colour for an
	 * attribute from att_table[attribute - 0x20].
	 */
	private int[] att_table;
	
	/**
	 * Length of display and read_buffer: 132 columns by 27 rows.
	 */
	private final int MAXX5250SIZE;
	
	/**
	 * Values of read_waiting: do_read sends modified fields for READ_NONE and READ_MDT, all fields
	 * for READ_INPUT, and modified fields with null cells kept for READ_MDT_ALT.
	 */
	private final int READ_NONE;
	private final int READ_INPUT;
	private final int READ_MDT;
	private final int READ_MDT_ALT;
	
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
	
	/**
	 * F1 to F24 run from 22 to 45; keypress_5250 maps each to the matching AID_PF value.
	 */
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
	/**
	 * Sent as byte 12 of a reply; PF1-PF12 are 49-60 and PF13-PF24 are 177-188, and switch_off
	 * maps PF n to bit n-1 of soh_data.
	 */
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
	
	/**
	 * AID_CLEAR is 0xBD, the value keypressed_aid matches to blank the screen before sending.
	 */
	private final int AID_CLEAR;
	private final int AID_HELP;
	private final int AID_PRINT;

	// EBCDIC code page tables: each entry is the EBCDIC byte in hex, then the
	// character as hex or as a literal; the list ends with null
	public static String[] ebcdic_277 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a 23", "4b 2e", "4c 3c",
			"4d 28", "4e 2b", "4f 21", "50 26", "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
			"5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 24", "68 c7", "69 d1", "6a f8", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 a6", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b c6", "7c d8",
			"7d 27", "7e 3d", "7f 22", "40 20", "80 @ ", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
			"8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a aa", "9b ba",
			"9c 7b", "9d b8", "9e 5b", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf",
			"ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
			"bc af", "bd a8", "be b4", "bf d7", "c0 e6", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb",
			"dc 7e", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
			"ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	/**
	 * Code page 274 table, loaded by load_ebcdic_language(274); each entry has two hex digits in
	 * both columns, so save_ebcdic parses each as a hex pair.
	 */
	public static String[] ebcdic_274 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 f1", "4a 5b", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 5d", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f 5e", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a a6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e de", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 7e", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7",
			"b4 d7", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c", "bc af", "bd a8", "be b4", "bf a9",
			"c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	/**
	 * This table mixes forms: an entry such as "4a [ " has a space at index 4, so save_ebcdic
	 * stores the character itself, while "42 e2" is read as a hex pair.
	 */
	public static String[] ebcdic_870 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 fe", "45 e1", "46 e3", "47 e8", "48 e7", "49 e6", "4a [ ", "4b 2e", "4c < ", 
			"4d ( ", "4e + ", "4f ! ", "50 & ", "51 e9", "52 ea", "53 eb", "54 f9", "55 ed", "56 ee", "57 be", "58 e5", "59 df", "5a ] ", "5b $ ", "5c * ", 
			"5d ) ", "5e ; ", "5f 5e", "60 - ", "61 / ", "62 c2", "63 c4", "64 93", "65 c1", "66 c3", "67 c8", "68 c7", "69 c6", "6a a6", "6b 2c", "6c % ", 
			"6d _ ", "6e > ", "6f ? ", "70 a1", "71 c9", "72 ca", "73 cb", "74 d9", "75 cd", "76 ce", "77 bc", "78 c5", "79 60", "7a : ", "7b # ", "7c @ ", 
			"7d ' ", "7e = ", "7f \" ", "40 20", "80 a2", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a 9c", "8b f2",
			"8c f0", "8d fd", "8e f8", "8f ba", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a b3", "9b f1",
			"9c 9a", "9d b8", "9e b2", "9f 80", "a0 b9", "a1 7e", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa 8c", "ab d2",
			"ac d0", "ad dd", "ae d8", "af aa", "b0 ff", "b1 a5", "b2 bf", "b3 de", "b4 af", "b5 a7", "b6 9e", "b7 9f", "b8 8e", "b9 8f", "ba a3", "bb d1",
			"bc 8a", "bd a8", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc f6", "cd e0", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da cc", "db fb",
			"dc fc", "dd 9d", "de fa", "df ec", "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea ef", "eb d4",
			"ec d6", "ed c0", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa cf", "fb db",
			"fc dc", "fd 8d", "fe da", "ff a0", null };

	/**
	 * Code page 278 table, loaded by load_ebcdic_language(278); entries with a letter or digit
	 * followed by a space in the second column are stored as that character.
	 */
	public static String[] ebcdic_278 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 7b", "44 e0", "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a a7", "4b 2e", "4c 3c",
			"4d 28", "4e 2b", "4f 21", "50 26", "51 60", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
			"5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 23", "64 c0", "65 c1", "66 c3", "67 24", "68 c7", "69 d1", "6a f6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 5c", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc", "79 e9", "7a 3a", "7b c4", "7c d6",
			"7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
			"8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf",
			"ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 5b", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
			"bc af", "bd a8", "be b4", "bf d7", "c0 e4", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc a6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb",
			"dc 7e", "dd f9", "de fa", "df ff", "e0 c9", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
			"ec 40", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };	

	// 037 USA/Canada, from the euro variant 01140: the euro sign at 9f is given as 80
	public static String[] ebcdic_037 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 f1", "4a a2", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 21", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f ac", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a a6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 7e", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 5e", "b1 a3", "b2 a5", "b3 b7",
			"b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5b", "bb 5d", "bc af", "bd a8", "be b4", "bf d7",
			"c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	// 273 Germany/Austria, from the euro variant 01141: the euro sign at 9f is given as 80
	public static String[] ebcdic_273 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 7b", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 f1", "4a c4", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 7e", "5a dc", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f 5e", "60 2d",
			"61 2f", "62 c2", "63 5b", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a f6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b 23", "7c a7", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 df", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7",
			"b4 a9", "b5 40", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c", "bc af", "bd a8", "be b4", "bf d7",
			"c0 e4", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc a6", "cd f2", "ce f3", "cf f5", "d0 fc", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc 7d", "dd f9", "de fa", "df ff", "e0 d6", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec 5c", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc 5d", "fd d9", "fe da", "ff a0", null };

	// 280 Italy, from the euro variant 01144: the euro sign at 9f is given as 80
	public static String[] ebcdic_280 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 7b", "45 e1", "46 e3", "47 e5", "48 5c",
			"49 f1", "4a b0", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26", "51 5d", "52 ea", "53 eb", "54 7d",
			"55 ed", "56 ee", "57 ef", "58 7e", "59 df", "5a e9", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f 5e", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a f2", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 f9", "7a 3a", "7b a3", "7c a7", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 5b", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 ec", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 a2", "b1 23", "b2 a5", "b3 b7",
			"b4 a9", "b5 40", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c", "bc af", "bd a8", "be b4", "bf d7",
			"c0 e0", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd a6", "ce f3", "cf f5", "d0 e8", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd 60", "de fa", "df ff", "e0 e7", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	// 284 Spain/Latin America, from the euro variant 01145: the euro sign at 9f is given as 80
	public static String[] ebcdic_284 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 a6", "4a 5b", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 5d", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f ac", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 23", "6a f1", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b d1", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 a8", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7",
			"b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5e", "bb 21", "bc af", "bd 7e", "be b4", "bf d7",
			"c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	// 285 United Kingdom, from the euro variant 01146: the euro sign at 9f is given as 80
	public static String[] ebcdic_285 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 f1", "4a 24", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 7c", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 21", "5b a3", "5c 2a", "5d 29", "5e 3b", "5f ac", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a a6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 af", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 a2", "b1 5b", "b2 a5", "b3 b7",
			"b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba 5e", "bb 5d", "bc 7e", "bd a8", "be b4", "bf d7",
			"c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	// 297 France, from the euro variant 01147: the euro sign at 9f is given as 80
	public static String[] ebcdic_297 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 40", "45 e1", "46 e3", "47 e5", "48 5c",
			"49 f1", "4a b0", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26", "51 7b", "52 ea", "53 eb", "54 7d",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a a7", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f 5e", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a f9", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 b5", "7a 3a", "7b a3", "7c e0", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e fe", "8f b1",
			"90 5b", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 60", "a1 a8", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae de", "af ae", "b0 a2", "b1 23", "b2 a5", "b3 b7",
			"b4 a9", "b5 5d", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c", "bc af", "bd 7e", "be b4", "bf d7",
			"c0 e9", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 e8", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd a6", "de fa", "df ff", "e0 e7", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

    /** AID record back space key */
    private final int AID_RECORD = 248;
    /** AID enter key */
    private final int AID_ENTER = 241;
    /**
     * Sent by KEY_PGDN (scroll up) and KEY_PGUP (scroll down) in keypress_5250.
     */
    private final int AID_SCROLL_UP = 245;
    private final int AID_SCROLL_DOWN = 244;
    /**
     * Marker for the Dup key: to_ebcdic returns it unchanged, update_vram shows it as '*', and
     * field readers send the cells it fills as 28.
     */
    private final int DUP_CHARACTER = 28;
    public String help_data = "";
    public int help_lines = 0;
    /**
     * Makes the X-ERROR bell ring once per error; getdisp25 clears it when keyboard_bug is off,
     * and beepon2 does the same for X-HELP with pre_help_state.
     */
    public boolean beepon = false;
    public boolean beepon2 = false;

    /**
     * Assigns the blank finals only; the screen, tables and the activity and vram references are
     * set up later by init.
     */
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
        // Stored first because init_all (through new_screen_size) and make_bmp_and_font use both
        // references.
        tn5250_main = main;
        vram = vidmem;

        /* Make ebcdic ascii tables */
        for (int i = 0; i < 256; i++) {
            ebcdic_ascii[i] = 32;
            ascii_ebcdic[i] = 64;
        }
        ahead_list.clear();
        init_all();
        // Runs after init_all, so its whole-screen field 1 and its error_line_y of 1 are what
        // remain.
        reset_format_table();
        // False only when even the 12-point bitmap cannot be allocated.
        return make_bmp_and_font();
    }


    /**
     * Sets up textPaint, derives the cell size from it, sizes the bitmaps and creates or reuses
     * myconfig.realbmp with a canvas filled in the border colour; returns false only when
     * allocation fails at both text sizes.
     */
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
            // The widths of W and i are measured at the default text size; if they differ, the
            // MONOSPACE face is not fixed-width and the bundled DroidSansMono asset replaces it.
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
        // Rounded up, e.g. a W width of 7.2 pixels gives charWidth 8.
        charWidth = (int) Math.ceil(widthBuf[0]);
        charHeight = (int) Math.ceil(metrics.descent - metrics.top);
        Rect bounds = new Rect();
        String charString = "Wq!^,.0=}]QQQQ"; // some random characters
        textPaint.getTextBounds(charString, 0, 10, bounds);
        // Replaces the value above: the height of the bounds of the first ten characters
        // "Wq!^,.0=}]" plus 2 pixels, e.g. bounds 15 pixels high give charHeight 17.
        charHeight = bounds.height() + 2;
        charDescent = (int) metrics.descent;
        charAscent = (int) metrics.ascent;
        // ----- make bitmap for real part -----
        bmp_width = charWidth * vram.WIDTH;
        bmp_height = charHeight * (vram.HEIGHT + 1);
        real_bmp_width = charWidth * 132;
        real_bmp_height = charHeight * 28;

        // An existing bitmap is reused as it is, so a new size only takes effect once
        // myconfig.realbmp has been set to null.
        if (myconfig.realbmp == null) {
            try {
                // RGB_565 keeps two bytes per pixel.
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
                    // myconfig.realbmp stays null and mycanvas keeps its previous value.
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
        textPaint.setColor(myconfig.param_color_border);
        if (mycanvas != null) {
            mycanvas.drawRect(0.0f, 0.0f, (float) real_bmp_width, (float) real_bmp_height, textPaint);
        }
        return true;
    }

    /**
     * Writes local text straight into vram at the cursor, bypassing display and the field table:
     * CR returns to column 1, LF moves down a row, any other character advances and wraps at
     * vram.WIDTH, and moving below vram.HEIGHT scrolls vram up and stays on the last row.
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
                        if (cursor_x > vram.WIDTH) {
                            cursor_y++;
                            cursor_x = 1;
                        }
                        break;
                }
            }
            if (cursor_y > vram.HEIGHT) {
                vram.scroll_up();
                cursor_y = vram.HEIGHT;
            }
        }
        tn5250_main.terminal.rewrite_screen();
    }

    /**
     * Leaves field 1 as the only used entry, from index 1 up to the second-to-last cell, e.g.
     * 80x24 gives address 1 and length 1918, so get_field finds field 1 almost anywhere on a fresh
     * screen.
     */
    private void reset_format_table() {
        // Only the flags are cleared. Addresses, lengths and control words of unused entries keep
        // their old values and count for nothing while ft_used is false.
        for (int i = 0; i < MAX_FORMATS; i++) {
            ft_used[i] = false;
            ft_adjusted_flag[i] = false;
            ft_virgin[i] = false;
        }
        ft_used[1] = true;
        ft_address[1] = cursor_to_adr(2, 1);
        ft_length[1] = (WIDTH5250 * HEIGHT5250) - 2;
        ft_control[1] = 0;
        ft_control2[1] = 0;
        ft_format[1] = 0;
        error_line_y = 1;
    }

    /**
     * Turns a 1-based column x and row y into a 0-based display index, treating 0 as 1; e.g. x 5,
     * y 3 at 80 columns gives 2*80 + 4 = 164. Neither value is checked against the screen size.
     */
    private int cursor_to_adr(int x, int y) {
        if (y == 0) y++;
        if (x == 0) x++;
        return ((y - 1) * WIDTH5250 + x - 1);
    }

    /**
     * Switches to 27x132 for h 27 and to h rows of 80 columns otherwise: sets both the local and
     * vram sizes, clears all 3564 cells and the field table, moves the error line to the last row,
     * resets cursor, IC and MC positions and rebuilds the font and bitmap.
     */
    private void new_screen_size(int h) {

        vram.HEIGHT = h;
        HEIGHT5250 = h;
        if (h == 27) {
            WIDTH5250 = 132;
        } else {
            WIDTH5250 = 80;
        }
        vram.WIDTH = WIDTH5250;
        X5250SIZE = WIDTH5250 * HEIGHT5250;

        for (int i = 0; i < (132 * 27); i++) {
            display[i] = 0;
        }
        for (int i = 0; i < MAX_FORMATS; i++) {
            ft_used[i] = false;
        }

        error_line_y = HEIGHT5250;
        cursor_ic_x = 1;
        cursor_ic_y = 1;
        mc_cursor_x = 1;
        mc_cursor_y = 1;
        mc_flag = false;
        cursor_x = 1;
        cursor_y = 1;

        make_bmp_and_font();

        // Resets the terminal zoom factor to 8 unless param_fixedfont is set.
        if (!myconfig.param_fixedfont) {
            tn5250_main.terminal.zoom_factor = 8;
        }
    }

    // Parses one table line: two hex digits for the EBCDIC code, a separator,
    // then either two hex digits or a single literal character for the ASCII code.
    public void save_ebcdic(String s) {
        // Example: "c1 A " is five chars with a space at index 4, so the character 'A' (65) is
        // stored; "c1 41" reads 41 as hex, also 65. Lines under four chars are skipped, and to_int
        // turns any non-hex digit into 0.
        int i, o;
        int l1, l2;

        l1 = s.length();
        if (l1 < 4) {
            return;
        }

        i = to_int(s.charAt(0)) * 16;
        l2 = to_int(s.charAt(1));
        i += l2;

        if ((l1 > 4) && (s.charAt(4) != ' ')) {
            o = to_int(s.charAt(3)) * 16;
            l2 = to_int(s.charAt(4));
            o += l2;
        } else {
            o = s.charAt(3);
        }

        // Both directions are written, so for a character named by several lines the last line
        // wins in ascii_ebcdic.
        ebcdic_ascii[i] = o;
        ascii_ebcdic[o] = i;
    }

    public void reset_ebcdic() {
        for (int i = 0; i < 256; i++) {
            ebcdic_ascii[i] = 32;
            ascii_ebcdic[i] = 64;
        }
    }

    /**
     * Lines of one character or less and lines beginning with '#' are skipped; save_ebcdic itself
     * drops lines under four characters.
     */
    public void load_ebcdic_file(String es[]) {
        // reset to defaults and reread all entries; the list ends at a null entry
        reset_ebcdic();

        int i = 0;
        String s;
        while ((s = es[i]) != null) {
            if (s == null) {
                return;
            }
            if ((s != null) && (s.length() > 1)) {
                if (s.charAt(0) != '#') {
                    save_ebcdic(s);
                }
            }
            i++;
        }

    }

    /**
     * Masks to 8 bits so a sign-extended byte still indexes the table, e.g. (byte)0xC1, which is
     * -63, looks up entry 0xC1.
     */
    public int to_ascii(int ebcd) {
        return (ebcdic_ascii[ebcd & 0xff]);
    }

    /**
     * DUP_CHARACTER (28) is returned unchanged so a Dup key survives conversion; other values are
     * masked to 8 bits before lookup.
     */
    private int to_ebcdic(int asci) {
        if (asci == DUP_CHARACTER) {
            return (DUP_CHARACTER);
        }
        return (ascii_ebcdic[asci & 0xff]);
    }

    /**
     * True while waiting, locked, in an input error or help state, or with a program error
     * pending; insert mode and the message light do not count.
     */
    public boolean has_statusline_data() {
        boolean has_data = x_wait;
        if (!keyboard_open) {
            has_data = true;
        }
        if (keyboard_bug_fer) {
            has_data = true;
        }
        if (keyboard_bug) {
            has_data = true;
        }
        if (pre_help_state) {
            has_data = true;
        }
        if (prog_error) {
            return (true);
        }
        return (has_data);
    }

    /**
     * Builds the status text; it also clears beepon or beepon2 once their condition has ended,
     * rings the bell once per X-ERROR or X-HELP episode when param_xerror is set, and clears
     * prog_error after showing it once. Example: row 12, column 5, locked with three queued keys,
     * in insert mode gives "12 5 LOCK(3) INS".
     */
    public String getdisp25(boolean connected) {
        String disp25 = "";
        if (!connected) {
            disp25 += "OFFLINE ";
            return (disp25);
        }
        if (beepon) {
            if (!keyboard_bug) {
                beepon = false;
            } // Reset beep state..  
        }
        if (beepon2) {
            if (!pre_help_state) {
                beepon2 = false;
            }
        }

        if (myconfig.hostary[myconfig.param_my_session].use_ssl) {

            disp25 += (myconfig.current_ssl + " " + cursor_y + " " + cursor_x);
        } else {
            disp25 += (cursor_y + " " + cursor_x);
        }

        // Precedence: while waiting only X-HELP or X-WAIT shows; otherwise a locked keyboard shows
        // LOCK, and an open one shows X-FER before X-ERROR before X-HELP.
        if (!x_wait) {

            if (keyboard_open == false) {

                if (ahead_list.size() > 0) {
                    disp25 += (" LOCK(" + ahead_list.size() + ")");
                } else {
                    disp25 += " LOCK";
                }

            } else {

                if (keyboard_bug_fer == true) {
                    disp25 += " X-FER (f+- required)";
                } else {
                    if (keyboard_bug) {
                        disp25 += " X-ERROR";
                        if (!beepon) {
                            beepon = true;
                            if (myconfig.param_xerror) {
                                tn5250_main.mybell(false);
                            }
                        }
                    } else {
                        if (pre_help_state) {
                            disp25 += " X-HELP";
                            if (!beepon2) {
                                beepon2 = true;
                                if (myconfig.param_xerror) {
                                    tn5250_main.mybell(false);
                                }
                            }
                        }
                    }
                }
            }

        } else {
            if (pre_help_state) {
                disp25 += " X-HELP";
            } else {
                if (ahead_list.size() > 0) {
                    disp25 += (" X-WAIT(" + ahead_list.size() + ")");
                } else {
                    disp25 += " X-WAIT";
                }
            }
        }

        if (insert_mode) {
            disp25 += " INS";
        }
        if (message_light) {
            disp25 += " M";
        }
        if (x_wait) {
            if (lastkey_name != null) {
                // only shown while x-wait is set.
                disp25 += " " + lastkey_name;
            }
        }
        if (prog_error) {
            disp25 += " X-PROG ERROR";
            prog_error = false;
        }

        if (myconfig.is_lite2) {
            disp25 = "LITE VERSION " + disp25;
        }

        return (disp25);
    }

    // Writes a character, or an attribute followed by a filler cell, at buffer_adr,
    // wrapping at the end of the screen.
    private void save_normal_data(int attrib, int c) {
        // Single-byte values 0x20-0x3F become attribute cells, e.g. 0x22 is stored as 0x22 << 16 |
        // SCREEN_ATTR = 0x8220000; every other single byte is stored as it is.
        if ((attrib == 0) && ((c >= 32) && (c <= 63))) {
            display[buffer_adr] = c << 16 | SCREEN_ATTR;
            buffer_adr = buffer_adr + 1;
            if (buffer_adr >= X5250SIZE) {
                buffer_adr = 0;
            }
        } else {
            // Either Attrib or Char
            if (attrib > 0) {
                // A byte pair is stored as one 16-bit value, e.g. 0x42 and 0x81 give 0x4281, and
                // the next cell gets 0xFFFF so the pair fills two cells; update_vram shows both as
                // '#'.
                display[buffer_adr] = (attrib << 8) + c;
                buffer_adr = buffer_adr + 1;
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
                display[buffer_adr] = 0xffff;
                buffer_adr = buffer_adr + 1;
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
            } else {
                display[buffer_adr] = c;
                buffer_adr = buffer_adr + 1;
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
            }
        }
    }

    /**
     * Builds the reply for an AID key. Print, Attn, SysReq and Help return early without locking
     * the keyboard or touching CC1 and CC2; every other AID locks the keyboard and sends fields
     * according to read_waiting. Example: Enter (0xF1) at row 5 column 10 with 4 field bytes gives
     * a 17-byte record: 10-byte header, 5, 10, 0xF1 and the data.
     */
    private void do_read(int type) {

        int i, i2;

        tn5250_main.disp25 = true;
        aidkey = type;
        if (type == AID_PRINT) {
            make_tnheader(3, TN_PUTGET, 0);
            response_data[10] = (byte) cursor_y;
            response_data[11] = (byte) cursor_x;
            response_data[12] = (byte) type;
            return;
        }
        if (type == ATTN) {
            make_tnheader(0, TN_NONE, TN_FLAG_ATN);
            return;
        }
        if (type == SYSREQ) {
            make_tnheader(0, TN_NONE, TN_FLAG_SRQ);
            return;
        }

        if (type == AID_HELP) // help key
        {
            if (pre_help_state) {
                make_tnheader(2, TN_PUTGET, TN_FLAG_HELP);

                // The low nibbles of the error row's columns 2-5 are packed into two bytes, e.g.
                // cells ending in 1, 2, 3 and 4 give 0x12 and 0x34.
                i = display[cursor_to_adr(2, this.error_line_y)] & 0xf;
                i2 = display[cursor_to_adr(3, this.error_line_y)] & 0xf;
                response_data[10] = (byte) ((i << 4) + i2);

                i = display[cursor_to_adr(4, this.error_line_y)] & 0xf;
                i2 = display[cursor_to_adr(5, this.error_line_y)] & 0xf;
                response_data[11] = (byte) ((i << 4) + i2);

                display[cursor_to_adr(1, this.error_line_y)] = display[cursor_to_adr(1, this.error_line_y)] & ~0xff000;
                display[cursor_to_adr(1, this.error_line_y)] = display[cursor_to_adr(1, this.error_line_y)] | 0x220000;
                this.update_vram();

                // Help in help state leaves it and puts back the row saved in display_help, as
                // Reset does.
                pre_help_state = false;

                // restore screen from error line.
                if ((this.error_line_y > 0) && (this.error_line_y <= HEIGHT5250)) {
                    for (i = 0; i < WIDTH5250; i++) {
                        display[(this.error_line_y - 1) * WIDTH5250 + i] = display_help[i];
                    }

                }
                this.update_vram();

                return;
            } else {

                make_tnheader(3, TN_PUTGET, 0x00);
                response_data[10] = (byte) cursor_y;
                response_data[11] = (byte) cursor_x;
                response_data[12] = (byte) AID_HELP;

                return;

            }
        }

        keyboard_open = false;

        // The reply is built only if check_input accepts the screen; if it refuses, response_data
        // is not replaced, while CC1 and CC2 below are still applied.
        switch (read_waiting) {
            case 0: // read
            case 2: // read modod mdt
                if (check_input(type) == true) {
                    i = build_read_mdt(false);
                    make_tnheader(i + 3, TN_PUTGET, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }

                }
                break;
            case 1: // read immediate
                // Read input fields (read_waiting 1): the fields go out only when something was
                // changed and the AID is not Clear, Help, Print or Record; otherwise just cursor
                // and AID.
                if ((master_mdt) && (type != AID_CLEAR) && (type != AID_HELP) && (type != AID_PRINT) && (type != AID_RECORD)) {
                    i = build_read();
                    make_tnheader(i + 3, TN_PUTGET, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }
                } else {
                    make_tnheader(3, TN_PUTGET, 0);
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                }
                break;
            case 3: // read mdt op codes
                if (check_input(type) == true) {
                    // Like cases 0 and 2, but build_read_mdt(true) keeps null cells inside
                    // modified fields instead of sending them as spaces.
                    i = build_read_mdt(true);
                    make_tnheader(i + 3, TN_PUTGET, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }
                }
                break;
        }
        // reset cc1/cc2

        do_cc1(this.read_cc1);
        do_cc2(this.read_cc2);
        this.read_cc1 = 0;
        this.read_cc2 = 0;
    }

    /**
     * Builds a header-only reply of exactly 10 bytes with the given flags and opcode; write_5250
     * uses it to answer cancel (opcode 0x0A).
     */
    private void make_response(byte flags, byte opcode) {

        response_data = new byte[10];
        response_data[0] = 0;
        response_data[1] = 10;
        response_data[2] = 0x12;
        response_data[3] = (byte) 0xa0;
        response_data[4] = 0;
        response_data[5] = 0;
        response_data[6] = 0x04;
        response_data[7] = flags;
        response_data[8] = 0;
        response_data[9] = opcode;

        response = true;
    }

    /**
     * Serialises the screen: header, bytes 0x04, 0x12 and the row count, two bytes per cell, seven
     * state bytes, three soh_data bytes and ten bytes per field, then run-length compresses
     * everything from byte 12. Uncompressed size is 23 + 2 per cell + 10 per field, e.g. 80x24
     * with 5 fields gives 23 + 3840 + 50 = 3913 bytes.
     */
    private void save_to_host() {
        int i, ii, j;
        int total_len;
        byte compressed[];
        // calucate normal size of data stream
        // in uncompressed format
        int tlen = ((WIDTH5250 * HEIGHT5250) * 2) + 23; // data;

        int nof_changes = 0;
        // Counts used entries 1-299; the field loop below writes entries 1 through this count,
        // which matches the used set because the table is filled from entry 1 upward without gaps.
        for (int myx = 1; myx < MAX_FORMATS; myx++) {
            if (ft_used[myx]) {
                nof_changes++;
            }
        }

        tlen += nof_changes * 10;
        response_data = new byte[tlen];

        // Provisional length, replaced after compression.
        response_data[0] = (byte) ((tlen & 0xff00) >> 8);  // length of data..
        response_data[1] = (byte) (tlen & 0xff);
        response_data[2] = (byte) 0x12;
        response_data[3] = (byte) 0xa0;
        response_data[4] = (byte) 0;
        response_data[5] = (byte) 0;
        response_data[6] = (byte) 0x04;
        response_data[7] = (byte) 0;
        response_data[8] = (byte) 0;
        response_data[9] = (byte) TN_SAVE_SCREEN;
        response_data[10] = (byte) (0x04);
        response_data[11] = (byte) (0x12);
        response_data[12] = (byte) (HEIGHT5250);
        i = 13;

        for (int i2 = 0; i2 < (WIDTH5250 * HEIGHT5250); i2++) {
            ii = display[i2];

            // Each cell becomes its attribute byte (bits 16-23, zero for plain characters) and its
            // low byte.
            response_data[i++] = (byte) ((ii & 0xff0000) >> 16);
            response_data[i++] = (byte) (ii & 0xff);
        }

        // terminal state after the screen cells
        response_data[i++] = return_byte(insert_mode);
        response_data[i++] = (byte) cursor_x;
        response_data[i++] = (byte) cursor_y;
        response_data[i++] = (byte) cursor_ic_x;
        response_data[i++] = (byte) cursor_ic_y;
        response_data[i++] = return_byte(master_mdt);
        response_data[i++] = (byte) read_waiting;

        // soh data as 3 bytes
        response_data[i++] = (byte) ((this.soh_data >> 16) & 0xff);
        response_data[i++] = (byte) ((this.soh_data >> 8) & 0xff);
        response_data[i++] = (byte) ((this.soh_data) & 0xff);

        // save field table for this screen.

        for (int f = 1; f <= nof_changes; f++) {

            response_data[i++] = (byte) ((this.ft_control[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_control[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_control2[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_control2[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_format[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_format[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_length[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_length[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_address[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_address[f] & 0xff);

        }

        this.response = true;
        // the actual compression here.
        j = 12;
        i = tlen - 12;
        // Compression starts at the row-count byte, which restore_from_host reads first; the 12
        // bytes before it stay uncompressed.
        total_len = 12 + do_compress_simple(j, i);

        response_data[0] = (byte) ((total_len & 0xff00) >> 8);
        response_data[1] = (byte) (total_len & 0xff);

        // Trims the array to the compressed length so read() hands out only that many bytes.
        compressed = new byte[total_len];
        for (i = 0; i < total_len; i++) {
            compressed[i] = response_data[i];
        }
        response_data = compressed;
    }

    // Run-length compresses response_data in place from offset p over s bytes;
    // returns the new length, or s if compressing gains nothing.
    int do_compress_simple(int p, int s) {

        // Encoding: a run of 2 to 63 equal bytes becomes 192 + count followed by the byte, a lone
        // byte whose top two bits are set is escaped with 0xC1 before it, and other bytes are
        // copied. Example: 00 00 00 00 41 becomes C4 00 41. Output reaching s + 1 bytes ends the
        // work with the data untouched.
        int i, i2;
        int cnt;
        byte output[] = new byte[s + 10];;

        i = 0;
        i2 = 0;
        while (i < s) {
            if ((i < (s - 1)) && (response_data[p + i] == response_data[p + i + 1])) {
                cnt = 2;

                while (((i + cnt) < s) && (response_data[p + i] == response_data[p + i + cnt]) && (cnt < 63)) {
                    cnt++;
                }
                output[i2] = (byte) (cnt + 192); // hi bits
                i2++;
                if (i2 > s) {
                    return (s);
                }
                output[i2] = response_data[p + i];
                i2++;
                if (i2 > s) {
                    return (s);
                }
                i += cnt - 1;
            } else {
                if ((response_data[p + i] & 192) == 192) {
                    output[i2++] = (byte) 0xc1; // on 2 bytes..
                }
                if (i2 > s) {
                    return (s);
                }
                output[i2++] = response_data[p + i];
                if (i2 > s) {
                    return (s);
                }
            }
            i++;
        }
        if (i2 < s) {
            // high bit on the first byte marks compressed data
            for (i = 0; i < i2; i++) {
                response_data[p + i] = output[i];
            }
            // The decoder checks the high bit of the first byte, so a first byte with top bits 00
            // gets 0x80 added, e.g. a row count of 0x18 goes out as 0x98; do_decompress_simple
            // strips it again.
            if ((response_data[p] & 0xc0) == 0) {
                response_data[p] = (byte) (response_data[p] | 0x80);
            }
            return (i2);
        } else {
            return (s);
        }
    }

    // Expands run-length compressed data starting at offset of
    String do_decompress_simple(String data, int of, int len) {
        // Codes 192-255 repeat the next char (code - 192) times, other chars are copied, and a
        // first char without top bits 11 loses its 0x80 marker; a first char without the high bit
        // returns the data unchanged. The first of chars are copied as they are so indexes match
        // the input up to of, and output is capped at 0xF000 bytes.
        int i, i2, cnt;
        char c;
        byte output[] = new byte[0xf000];

        i = of;
        // The header before the offset is copied as it is.
        for (i2 = 0; i2 < of; i2++)
            output[i2] = (byte) data.charAt(i2);
        i2 = 0;
        if ((data.charAt(of) & 0x80) == 0) {
            return (data);
        }
        while ((i2 < len) && ((i2 + of) < data.length())) {
            if ((i2 == 0) && (((data.charAt(of) & 0xc0) != 0xc0))) {
                c = data.charAt(i2 + of);
                c = (char) (c & 0x7f);
            } else {
                c = data.charAt(i2 + of);
            }
            cnt = (byte) c;
            if (cnt < 0) {
                cnt += 256;
            }
            if (cnt >= 192) // cnt between 192 and 255 unsigned = compressed
            {
                cnt -= 192;
                if ((i2 + 1 + of) >= data.length()) {
                    break;
                }
                c = data.charAt(i2 + 1 + of);
                i2++;
                while ((cnt-- > 0) && (i < output.length)) {
                    output[i] = (byte) c;
                    i++;
                }
            } else {
                if (i < output.length) {
                    output[i] = (byte) c;
                    i++;
                }
            }
            i2++;
        }
        int olen = Math.min(i, output.length);
        char out2[] = new char[olen];
        for (i2 = 0; i2 < olen; i2++) {
            out2[i2] = (char) (output[i2] & 0xff);
        }
        return (new String(out2));
    }

    /**
     * Rebuilds the screen from a save_to_host image; dataIN is the row-count byte, 12 for opcode
     * 0x05 records and the byte after order 0x12 otherwise. A row count other than the current one
     * switches size when it is 24 (0x18) or 27 (0x1B) and aborts otherwise; cells, state and
     * fields follow in save order.
     */
    private void restore_from_host(String screen, int dataIN, int sizeB) {
        int cell = 0;
        // end is the last index, so sizeB + 1 - dataIN covers everything from dataIN to the end
        // inclusive.
        String binuncomp = this.do_decompress_simple(screen, dataIN, sizeB + 1 - dataIN);
        int sizeLEFT = binuncomp.length() - 1;
        int proc = dataIN + 1;
        char oldsize = binuncomp.charAt(dataIN);
        if (oldsize != HEIGHT5250) {
            if (oldsize == 0x18 || oldsize == 0x1b) {
                new_screen_size(oldsize);
                if (oldsize == 0x18) alternate = false; else alternate = true;
            }
            else return; // error in size - do nothing
        }
        while (cell < WIDTH5250 * HEIGHT5250 && proc <= sizeLEFT) {
            // High byte is the attribute byte, low byte the character; a non-zero high byte marks
            // the cell as an attribute, as save_to_host wrote it.
            display[cell] = binuncomp.charAt(proc) * 65536 + binuncomp.charAt(proc + 1);
            if (binuncomp.charAt(proc) != 0) display[cell] |= SCREEN_ATTR;
            proc += 2;
            cell += 1;
        }
        // Cursor, IC, MDT, read and SOH state is restored only when at least seven bytes follow
        // the cells; otherwise the field table is also left as it was.
        if (proc + 6 <= sizeLEFT) {
            insert_mode = this.return_bool((byte) binuncomp.charAt(proc));
            cursor_x = binuncomp.charAt(proc + 1);
            cursor_y = binuncomp.charAt(proc + 2);
            cursor_ic_x = binuncomp.charAt(proc + 3);
            cursor_ic_y = binuncomp.charAt(proc + 4);
            master_mdt = this.return_bool((byte) binuncomp.charAt(proc + 5));
            read_waiting = binuncomp.charAt(proc + 6);
            soh_data = (binuncomp.charAt(proc + 7) * 65536) + (binuncomp.charAt(proc + 8) * 256) + binuncomp.charAt(proc + 9);
            proc += 10;
            int h = 0;
            // Unlike reset_format_table this clears every column of every entry, so no stale
            // address or length survives.
            while (h < MAX_FORMATS) {
                ft_virgin[h] = false;
                ft_used[h] = false;
                ft_address[h] = 0;
                ft_control[h] = 0;
                ft_control2[h] = 0;
                ft_format[h] = 0;
                ft_length[h] = 0;
                ft_adjusted_flag[h] = false;
                h += 1;
            }
            h = 1;
            // Entries are refilled from 1 in order until fewer than ten bytes remain, matching
            // save_to_host's gap-free numbering.
            while (h < MAX_FORMATS) {
                if (proc + 10 <= binuncomp.length()) { //check if data is there
                    ft_used[h] = true;
                    ft_control[h] = binuncomp.charAt(proc) * 256 + binuncomp.charAt(proc + 1);
                    ft_control2[h] = binuncomp.charAt(proc + 2) * 256 + binuncomp.charAt(proc + 3);
                    ft_format[h] = binuncomp.charAt(proc + 4) * 256 + binuncomp.charAt(proc + 5);
                    ft_length[h] = binuncomp.charAt(proc + 6) * 256 + binuncomp.charAt(proc + 7);
                    ft_address[h] = binuncomp.charAt(proc + 8) * 256 + binuncomp.charAt(proc + 9);
                    proc += 10;
                    h = h + 1;
                }
                else
                    h = MAX_FORMATS; //force exit if no data
            }
            this.update_vram();
        }
    }

    /**
     * Index of the first cell of a 1-based row, e.g. row 24 at 80 columns gives 1840.
     */
    private int get_index(int y) {
        return (y - 1) * WIDTH5250;
    }

    /**
     * True when all the field's cells fall inside the display array; the long sum keeps a huge
     * address plus length from wrapping negative.
     */
    private boolean field_in_display(int ft) {
        return ft_address[ft] >= 0 && ft_length[ft] >= 0
                && (long) ft_address[ft] + ft_length[ft] <= display.length;
    }

    /**
     * dir false moves rows toplin..botlin up: each pass copies every row from the one below, so
     * botlin keeps its content; dir true copies downward. Example: toplin 3, botlin 5, up once
     * gives row 3 = old 4, row 4 = old 5, row 5 unchanged. Nothing happens unless toplin < botlin.
     */
    private void do_roll(boolean dir, int nln, int toplin, int botlin) { // lines are 1-based
        int i = 0;
        if (toplin < botlin) {
            if (!dir) {
                while (i < nln) {
                    int y = toplin;
                    int y1;
                    while (y < botlin) {
                        y1 = y + 1;
                        copyline(y, y1);
                        y = y + 1;
                    }
                    i = i + 1;
                }
            } else {
                while (i < nln) {
                    int y = botlin;
                    int y1;
                    while (y > toplin) {
                        y1 = y - 1;
                        copyline(y, y1);
                        y = y - 1;
                    }
                    i = i + 1;
                }
            }
        }
    }

    private void copyline(int to_row, int from_row) //rows are 1-based, get_index converts them
    {
        // Copies WIDTH5250 cells, attribute cells included, from from_row to to_row.
        int to = get_index(to_row);
        int from = get_index(from_row);
        int x = 0;
        while (x < WIDTH5250) {
            display[to] = display[from];
            x += 1;
            to += 1;
            from += 1;
        }
    }


    /**
     * Appends one modified field to read_buffer as 0x11, the 1-based row and column of its first
     * data cell, then its cells, and returns the new length. Example: address 165 at 80 columns
     * gives row 3 column 6.
     */
    private int insert_mdt_field(int sizeB, int ft, boolean emptyfromMUSTbresolved) {
        boolean signed_numeric = (ft_format[ft] & TYPE_MASK) == TYPE_SIGNED;
        boolean unsigned_numeric = (ft_format[ft] & TYPE_MASK) == TYPE_NUMERIC;
        boolean right_adjust = (ft_format[ft] & F_MINUS) == F_MINUS;
        int output = ft_address[ft];
        int ytmp = output / WIDTH5250;
        int xtmp = output - (WIDTH5250 * ytmp);
        int outctr = ft_length[ft];
        int lastc = output + outctr - 1;
        if (lastc < 0) return sizeB; //empty field
        if (!field_in_display(ft)) return sizeB;
        // The whole last cell is saved before trimming so the sign test below still sees it.
        int slen = display[lastc]; //do not lose signum if any
        // Trailing null cells are dropped, for signed fields after setting the sign position
        // aside, for other fields only when ft_control2 is 0.
        if (signed_numeric) {
            outctr -= 1; //last position holds the sign
            while (outctr > 0 && display[output + outctr - 1] == 0) {
                outctr -= 1;
            }
        } else if (ft_control2[ft] == 0) //not overstroke_with_same - do not eliminate spaces into one space
        {
            while (outctr > 0 && display[output + outctr - 1] == 0) {
                outctr -= 1;
            }
        }
        if (output >= 0) // 0 = zacetek
        {
            this.read_buffer[sizeB] = 0x11; //0x11
            this.read_buffer[sizeB + 1] = ytmp + 1;
            this.read_buffer[sizeB + 2] = xtmp + 1;
            sizeB += 3;
            for (int k = 0; k < outctr; k++) {
                // Attribute cells inside the field send their attribute byte.
                if ((display[output] & SCREEN_ATTR) == SCREEN_ATTR) {
                    this.read_buffer[sizeB] = (byte) ((display[output] & 0x00FF0000) >> 16); //transfer ASCI_0 bit as is to host
                    sizeB += 1;
                } else if (signed_numeric && (k + 1 == outctr)) {
                    // 96 (0x60) in the sign position turns the zone of the last digit into D, e.g.
                    // F5 becomes D5.
                    if (slen == 96) {
                        this.read_buffer[sizeB] = (byte) (0xd0 | (display[output] & 0x0F));
                    } else {
                        this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    }
                    sizeB += 1;
                } else if (ft_control2[ft] == 0) {
                    // Unless empties are kept, null, 0x10 and 0x11 cells go out as 0x40.
                    if (emptyfromMUSTbresolved || !((display[output] & 255) == 0 || (display[output] & 255) == 0x10 || (display[output] & 255) == 0x11)) { //zaenkat ne dopustim vneska 10 al 11
                        if (!unsigned_numeric) { //alpha
                            this.read_buffer[sizeB] = (byte) (display[output] & 255);
                            sizeB += 1;
                        } else if (!right_adjust || ((display[output] & 0x00FFFF) != to_ebcdic(0x2d))) {
                            if (!right_adjust || (display[output] & 0x00FFFF) != to_ebcdic(0x2b)) { //ne dopustim + kako signum
                                this.read_buffer[sizeB] = (byte) ((display[output] & 255));
                                sizeB += 1;
                            }
                        } else if ((read_buffer[sizeB - 1] & 0xff) >= 0xf0 && (read_buffer[sizeB - 1] & 0xff) <= 0xf9) //numeric and signum
                            read_buffer[sizeB - 1] = (read_buffer[sizeB - 1] & 0x000F) | 0x00D0;
                    } else {
                        this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                        sizeB += 1;
                    }
                } else {
                    this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    sizeB += 1;
                }
                output += 1;
            }
            // Clears both sign bits once the field has been read.
            ft_format[ft] &= ~F_MINUS; //reset it
            ft_format[ft] &= ~(F_MINUS | F_PLUS); //mor bit tudy - 30xx
        }
        return sizeB;
    }

    /**
     * Appends all cells of a field with no address prefix and no trimming, nulls sent as 0x40; for
     * signed fields the sign position is not sent but folds into the last digit. Example: signed
     * length 5 holding F1 F2 F3 F4 and 0x60 sends F1 F2 F3 D4.
     */
    private int insert_field(int sizeB, int ft) {
        boolean signed_numeric = (ft_format[ft] & TYPE_MASK) == TYPE_SIGNED;
        boolean unsigned_numeric = (ft_format[ft] & TYPE_MASK) == TYPE_NUMERIC;
        boolean right_adjust = (ft_format[ft] & F_MINUS) == F_MINUS;
        int output = ft_address[ft];
        int outctr = ft_length[ft];
        if (!field_in_display(ft)) return sizeB;
        if (signed_numeric) outctr--;
        int k = 0;
        while (k < outctr) {
            if ((display[output] & SCREEN_ATTR) == SCREEN_ATTR) {
                this.read_buffer[sizeB] = (byte) ((display[output] & 0x00FF0000) >> 16);
                sizeB += 1;
            } else if (signed_numeric && (k + 1 == outctr)) {
                if (display[output + 1] == 0x60) {
                    this.read_buffer[sizeB] = (byte) (0xd0 | (display[output] & 0x0F));
                    sizeB += 1;
                } else if ((display[output] & 255) != 0) // delete char
                {
                    this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    sizeB += 1;
                } else {
                    this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                    sizeB += 1;
                }
            } else if ((display[output] & 255) == 0) {
                this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                sizeB = sizeB + 1;
            } else if (!unsigned_numeric) {
                this.read_buffer[sizeB] = (byte) (display[output] & 255);
                sizeB = sizeB + 1;
            } else if (!right_adjust || (0x00FFFF & display[output]) != to_ebcdic(0x2d)) {
                if (!right_adjust || (0x00FFFF & display[output]) != to_ebcdic(0x2b)) { //ne dopustim + kako signum
                    this.read_buffer[sizeB] = (byte) ((display[output] & 255));
                    sizeB = sizeB + 1;
                }
            } else if ((read_buffer[sizeB - 1] & 0xff) >= 240 && (read_buffer[sizeB - 1] & 0xff) <= 249) //numeric and signum
                read_buffer[sizeB - 1] = (read_buffer[sizeB - 1] & 0x000F) | 0x00D0;
            k++;
            output++;
        }
        ft_format[ft] &= ~F_MINUS; //reset it
        ft_format[ft] &= ~(F_MINUS | F_PLUS); //mor bit tudy - 30xx
        return sizeB;
    }

    /**
     * Collects every field from soh_pointer onward with insert_field for a read-input reply,
     * stopping at the first unused entry, at a 0xFF link or after 299 steps, which also ends any
     * cycle of links.
     */
    private int build_read() {
        int sizeB = 0;
        int ft;
        ft = soh_pointer;
        if (ft == 0) ft = 1; //if invalid pointer take first
        int moresafety = 0;
        while (ft > 0 && ft < MAX_FORMATS && ft_used[ft]) {
            if (++moresafety >= MAX_FORMATS) break;
            sizeB = insert_field(sizeB, ft);
            // A link in FCW1 is followed only when soh_pointer is non-zero, e.g. ft_control 0x8005
            // jumps to field 5; otherwise the next entry is taken.
            if ((ft_control[ft] & 0x8F00) == 0x8000) {
                if (soh_pointer != 0 && (ft_control[ft] & 0x80FF) == 0x80FF) {
                    ft = 0;
                } else if (soh_pointer != 0 && (ft_control[ft] & 0xFF) != 0) {
                    ft = (ft_control[ft] & 0xFF);
                } else
                    ft++;
            } else
                ft++;
        }
        return sizeB;
    }

    /**
     * True when soh_data switches off the given PF key, bit n-1 for PF n; e.g. soh_data 0x000004
     * switches off PF3, so build_read_mdt returns no field data. Other AIDs never count as
     * switched off.
     */
    private boolean switch_off(int testkey) {
        switch (testkey) {
            case AID_PF1:
                return (soh_data & 0x00000001) == 0x00000001;
            case AID_PF2:
                return (soh_data & 0x00000002) == 0x00000002;
            case AID_PF3:
                return (soh_data & 0x00000004) == 0x00000004;
            case AID_PF4:
                return (soh_data & 0x00000008) == 0x00000008;
            case AID_PF5:
                return (soh_data & 0x00000010) == 0x00000010;
            case AID_PF6:
                return (soh_data & 0x00000020) == 0x00000020;
            case AID_PF7:
                return (soh_data & 0x00000040) == 0x00000040;
            case AID_PF8:
                return (soh_data & 0x00000080) == 0x00000080;
            case AID_PF9:
                return (soh_data & 0x00000100) == 0x00000100;
            case AID_PF10:
                return (soh_data & 0x00000200) == 0x00000200;
            case AID_PF11:
                return (soh_data & 0x00000400) == 0x00000400;
            case AID_PF12:
                return (soh_data & 0x00000800) == 0x00000800;
            case AID_PF13:
                return (soh_data & 0x00001000) == 0x00001000;
            case AID_PF14:
                return (soh_data & 0x00002000) == 0x00002000;
            case AID_PF15:
                return (soh_data & 0x00004000) == 0x00004000;
            case AID_PF16:
                return (soh_data & 0x00008000) == 0x00008000;
            case AID_PF17:
                return (soh_data & 0x00010000) == 0x00010000;
            case AID_PF18:
                return (soh_data & 0x00020000) == 0x00020000;
            case AID_PF19:
                return (soh_data & 0x00040000) == 0x00040000;
            case AID_PF20:
                return (soh_data & 0x00080000) == 0x00080000;
            case AID_PF21:
                return (soh_data & 0x00100000) == 0x00100000;
            case AID_PF22:
                return (soh_data & 0x00200000) == 0x00200000;
            case AID_PF23:
                return (soh_data & 0x00400000) == 0x00400000;
            case AID_PF24:
                return (soh_data & 0x00800000) == 0x00800000;
        }
        return false;
    }


    /**
     * Same walk as build_read but for modified fields only, through insert_mdt_field, with
     * leaveempties deciding whether null cells are kept.
     */
    private int build_read_mdt(boolean leaveempties) {
        int sizeB = 0;
        int ft;
        ft = soh_pointer;
        if (ft == 0) ft = 1; //if invalid pointer take first
        for (int i = 0; i < MAX_FORMATS; i++) {
            // A group opens at a field whose ft_control2 is 0x8601 and closes at 0x8602; if any
            // 0x86xx member is modified, all members through the closing field are marked modified
            // so the whole group is sent.
            if (ft_used[i] && ft_control2[i] == (0x8601)) { //force rebuild for radio buttons of this sequence if one of them is mdt
                boolean do_alloff = false;
                boolean terminator = false;
                for (int group = i; group < MAX_FORMATS && !terminator; group = group + 1) {
                    if (ft_used[group] && (ft_control2[group] & 0x8600) == 0x8600 && (ft_format[group] & MDT_BIT) != 0)
                        do_alloff = true;
                    if (ft_used[group] && ft_control2[group] == 0x8602) terminator = true;
                }
                if (do_alloff) {
                    for (int group = i; group < MAX_FORMATS && do_alloff; group = group + 1) {
                        if (ft_used[group] && (ft_control2[group] & 0x8600) == 0x8600) //radiobutton
                            ft_format[group] |= MDT_BIT; // set to mdt
                        if (ft_used[group] && ft_control2[group] == 0x8602) do_alloff = false; //terminator
                    }
                }
            }
        }
        // A switched-off PF key gets no field data; the group pass above has already run.
        if (switch_off(aidkey)) return 0;
        int moresafety = 0;
        while (ft > 0 && ft < MAX_FORMATS && ft_used[ft]) {
            if (++moresafety >= MAX_FORMATS) break;
            if (!((ft_format[ft] & MDT_BIT) == 0)) //if mdt
            {
                sizeB = insert_mdt_field(sizeB, ft, leaveempties);
            }
            if ((ft_control[ft] & 0x8F00) == 0x8000) {
                if (soh_pointer != 0 && (ft_control[ft] & 0x80FF) == 0x80FF) {
                    ft = 0;
                } else if (soh_pointer != 0 && (ft_control[ft] & 0xFF) != 0) {
                    ft = (ft_control[ft] & 0xFF);
                } else
                    ft++;
            } else
                ft++;
        }
        return sizeB;
    }

    /**
     * Only the top three bits count (cc1 >> 5), and any non-zero value locks the keyboard. 4 and 6
     * null modified input fields, 2, 5 and 6 reset MDT on input fields, 3 and 7 on all fields, and
     * 5 and 7 null every input field. Example: cc1 0xA0 gives 5. Each pass stops at the first
     * unused entry, and bypass fields count as not input.
     */
    private void do_cc1(int cc1) {
        int old;
        cc1 = cc1 >> 5;
        if (cc1 != 0) keyboard_open = false;
        if (cc1 == 4 || cc1 == 6) {
            int group = 1;
            boolean exit = false;
            while (group < MAX_FORMATS && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & BYPASS) == BYPASS) {
                        ;
                    } else if ((ft_format[group] & MDT_BIT) == MDT_BIT && field_in_display(group)) {
                        old = ft_address[group];
                        while (old < ft_address[group] + ft_length[group]) {
                            display[old] = 0; //force mdt cleanup now
                            old++;
                        }
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        }
        if (cc1 == 2 || cc1 == 5 || cc1 == 6) {
            master_mdt = false;
            int group = 1;
            boolean exit = false;
            while (group < MAX_FORMATS && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & BYPASS) == BYPASS) {
                        ;
                    } else {
                        ft_format[group] &= ~MDT_BIT;
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        } //fft is always 1
        if (cc1 == 3 || cc1 == 7) {
            master_mdt = false;
            int group = 1;
            boolean exit = false;
            while (group < MAX_FORMATS && !exit) {
                if (ft_used[group]) {
                    ft_format[group] &= ~MDT_BIT;
                } else
                    exit = true;
                group = group + 1;
            }
        } //fft is always 1
        if (cc1 == 5 || cc1 == 7) {
            int group = 1;
            boolean exit = false;
            while (group < MAX_FORMATS && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & BYPASS) == BYPASS) {
                        ;
                    } else if (field_in_display(group)) {
                        old = ft_address[group];
                        while (old < ft_address[group] + ft_length[group]) {
                            display[old] = 0; //force mdt cleanup now
                            old++;
                        }
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        }
    }

    /**
     * 0x08 unlocks the keyboard and moves the cursor to the MC position or, when one was set, the
     * IC position; 0x04 rings the bell; 0x20 stops blinking or else 0x10 starts it; 0x02 then 0x01
     * set the message light, so both bits leave it on.
     */
    private void do_cc2(int cc2) {
        if ((cc2 & 0x000008) == 0x000008) {
            keyboard_open = true;
            if (mc_flag) {
                cursor_x = mc_cursor_x;
                cursor_y = mc_cursor_y;
            } else if (cursor_ic_x + cursor_ic_y != 2) {//do not place cursor
                cursor_x = cursor_ic_x;
                cursor_y = cursor_ic_y;
            }
        }
        if ((cc2 & 0x000004) == 0x000004) //audible alert simple tone
        {
            tn5250_main.mybell(false);
        }
        if ((cc2 & 0x000020) == 0x000020) cursor_blink_mode = false;
        else if ((cc2 & 0x000010) == 0x000010) cursor_blink_mode = true;
        if ((cc2 & 0x000002) == 0x000002) message_light = false;
        if ((cc2 & 0x000001) == 0x000001) message_light = true;
        check_new_cursor();
    }


    /**
     * Allocates 10 + size bytes, writes the header and sets response, so callers fill bytes 10
     * onward before read() runs; e.g. size 3 gives length bytes 0x00 0x0D.
     */
    private void make_tnheader(int size, int opcode, int flags) {
        response_data = new byte[10 + size];
        response_data[0] = (byte) ((0x0000FF00 & (10 + size)) >> 8);
        response_data[1] = (byte) ((0x000000FF & (10 + size)));
        response_data[2] = (byte) 0x12; //tn header
        response_data[3] = (byte) 0xA0; // A0
        response_data[4] = (byte) 0x00; //offset flag
        response_data[5] = (byte) 0x00; //
        response_data[6] = (byte) 0x04; //
        response_data[7] = (byte) flags;
        response_data[8] = (byte) 0x00; //
        response_data[9] = (byte) opcode;
        response = true;
    }

    /**
     * Fills read_buffer with the fixed query reply and returns 61 as its length; the buffer is
     * zeroed first, so bytes the code skips stay 0.
     */
    private int build_query() {
        for (int j = 0; j < MAXX5250SIZE; j++) read_buffer[j] = 0;
        int sizeB = 0;
        read_buffer[sizeB++] = 0; //2 bytes flags
        read_buffer[sizeB++] = 0;
        read_buffer[sizeB++] = 0x88; // AID query
        read_buffer[sizeB++] = 0; //reply
        read_buffer[sizeB++] = (byte) 0x3A; // length 3A
        read_buffer[sizeB++] = 0xd9; // 0xd9
        read_buffer[sizeB++] = (byte) 0x70; // query reply to addressable
        read_buffer[sizeB++] = 0x80;
        read_buffer[sizeB++] = 6; //  character set
        read_buffer[sizeB++] = 0;
        read_buffer[sizeB++] = 1; //
        read_buffer[sizeB++] = 0; //
        read_buffer[sizeB++] = 0; //
        sizeB = sizeB + 16; // 29
        read_buffer[sizeB] = 1;
        sizeB = sizeB + 1; //30
        String tn_emulation;
        if (myconfig.hostary[myconfig.param_my_session].size27x132)
        {
            tn_emulation = "IBM-3477-FC";
        }
        else
        {
            tn_emulation = "IBM-3179-2";
        }
        // Copies up to seven characters after the first four of the device name through to_ebcdic,
        // so a code page must be loaded; "IBM-3179-2" gives six and leaves the seventh slot 0.
        int emulwide = 0;
        while (emulwide < 7) {
            if (tn_emulation.length() - 4 > emulwide) {
                read_buffer[sizeB + emulwide] = (byte) to_ebcdic(tn_emulation.charAt(emulwide + 4));
                emulwide = emulwide + 1;
            } else
                emulwide = 7;
        }
        sizeB = sizeB + 7; //37
        read_buffer[sizeB] = 0x02; // maximum one structured fields
        sizeB++;
        read_buffer[sizeB] = 0x00;
        sizeB++;
        read_buffer[sizeB] = 0x00; // Reserved (0x00)
        sizeB++;
        read_buffer[sizeB] = 0x01; // Code page
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font height
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font width
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font class
        sizeB++;
        read_buffer[sizeB] = 0x01; // KBD language
        sizeB++;
        read_buffer[sizeB] = 0x00; // alignment
        sizeB++;
        read_buffer[sizeB] = 0x00; // X   Screen Flags
        sizeB++;
        read_buffer[sizeB] = 0x00; // X   character set
        sizeB++;
        read_buffer[sizeB] = 0x00; // Horizontal Resolution
        sizeB++;
        read_buffer[sizeB] = 0x63; // DataStreamProfile
        sizeB++;
        read_buffer[sizeB] = 0x31; // License Id
        sizeB++;
        sizeB++;
        read_buffer[sizeB] = 0x00; // X  Software Package Identifier
        sizeB++;
        read_buffer[sizeB] = 0x00; //fill to 4 bytes
        return 61; // reply length
    }

// 5250 data-stream handling: reading the incoming command stream, running
// the screen commands, building responses, and the field and error-line helpers.

	public boolean write_5250(String inbuffer) {

		// Handles one host record held as a String of byte-valued chars. Byte 6 gives the variable
		// header length and byte 9 the opcode, and the loop then runs commands from pp to the end.
		// A command that produces a reply returns true at once, skipping the redraw and type-ahead
		// replay at the bottom. Example: byte 6 = 4 puts pp at 10.
		int x, y;
		int pp=0;
		int end;
		char command;
		int opcode;
		int roll_lines;
		int roll_count;
		int cell;
		int ui;
		
		end=inbuffer.length()-1;   /* end of the valid command section   */
   
        boolean helpstate;   /* preserves old helpstate */

        // Captured before the commands run, so the help line redraw below depends on the help
        // state at entry.
        helpstate = pre_help_state;
		
		x_wait=false;
		ic_order_in_frame=false;
		
		tn5250_main.disp25=true;//requires a reset in all view5250
		// Every field starts the record as untouched for the Field Exit rules.
		for (ui=0;ui<MAX_FORMATS;ui++) {
			ft_virgin[ui]=true;
		}
		
    	aidkey=0;
        
		// Records shorter than ten chars set prog_error and do nothing else.
		if (end < 9) {
        	 prog_error=true;
            return false;
        }
        
        command=inbuffer.charAt(6);
        pp=pp+command+6;   /* pp will now point to the first operation code */
                   
        // Bit 0x08 of byte 7 flags an error record: help_error gets the two bytes at pp when end
        // is at least 11, and nothing else runs.
        if ((inbuffer.charAt(7)&8)==8) {       /* error detected                       */
            if (end>=11)
            	help_error((int)inbuffer.charAt(pp)*256+inbuffer.charAt(pp+1));
            return false;
        }
        
        opcode=inbuffer.charAt(9);

        // Opcodes 0x04, 0x05, 0x08 and 0x0A are handled here without running any commands; 0x00
        // does nothing.
        switch (opcode) {
        case 0x00:
        		return false;
        case 0x01:
        		host_invite=true;
        		break;
        case 0x04:
        		save_to_host();
        		return true;
        case 0x05:
        		restore_from_host(inbuffer,12,end);
        		return false;
        case 0x08:	/* send the whole screen */
        		make_tnheader(X5250SIZE,TN_READ_SCREEN,0);
        		for (int i=0;i<X5250SIZE; i++) {
        		     cell=display[i];
        		     if ((cell & SCREEN_ATTR)==SCREEN_ATTR) response_data[i+10]=
        		    	 (byte)((cell & 0xff0000)>>16) ;
        		     else response_data[i+10]=(byte)(cell & 0xFF);
        		}
        		return true;
        case 0x0A:
        		host_invite=false;
        		make_response((byte)0,(byte)TN_CANCEL);
        		return true;
        case 0x0B:
        		message_light = true;  /* message waiting              */
        		break;
        case 0x0C:
        		message_light = false;
        		break;
        default:
        		break;
        }
		
		prog_error=false;
		
		while (pp<=end) {
			switch (inbuffer.charAt(pp)) {
				
			case 0x02:
					save_to_host();
					return true;

			case 0x04 :
					pp=pp+1;
					break;
				
			// Clear unit: empties the field table and every cell, returns to 24 rows if alternate,
			// resets cursor, IC, MC, insert and read state, and locks the keyboard.
			case 0x40:
				// clear format table
					for (ui=0;ui<MAX_FORMATS;ui++) ft_used[ui]=false;
					insert_mode=false;
					read_waiting=READ_NONE;

					cursor_ic_x=1;
					cursor_ic_y=1;
		
					mc_flag=false;
					// can clear the screen also now
					for (ui=0;ui<MAXX5250SIZE;ui++) {
						display[ui]= 0x00;
					}
					cursor_x=1;
					cursor_y=1;
					
					if (alternate) {
						alternate=false;
						new_screen_size(24);
					}

					error_line_y=HEIGHT5250; 
					buffer_adr=0;
					keyboard_open=false;
								
					pp++;
					break;

			// Clears the field table and cursor state but keeps the screen cells.
			case 0x50:        /* clear the field table */
					for (ui=0;ui<MAX_FORMATS;ui++) ft_used[ui]=false;
	
					error_line_y=HEIGHT5250; 
					insert_mode=false;
					cursor_ic_x=1;
					cursor_ic_y=1;
			    				
					mc_flag=false;
					keyboard_open=false;
					pp++;
				    break;

			case 0x21:   /* error line */
		    		keyboard_open=true;
			    	
			    	// With param_ignorexhelp the message is skipped: pp stops on the next escape,
			    	// which the loop then consumes.
			    	if (myconfig.param_ignorexhelp) {
			    		while (++pp <= end) if (inbuffer.charAt(pp)== '\004') break;
			    		break;
			    	}
			    	
			    	pre_help_state=true;   // will be ready at the next posting

			    	insert_mode=false;
			    	keyboard_open=true;
			    	// The covered row is saved before it is overwritten, so Reset or Help can put
			    	// it back.
			    	if (error_line_y > 0 && error_line_y <=HEIGHT5250) {
			    		// save the error line, which Reset restores
			    		for ( ui=0;ui <WIDTH5250;ui++) display_help[ui] = display[(error_line_y-1) *WIDTH5250 + ui];
			    	}
			    	
			    	buffer_adr=get_index(error_line_y);
			    	help_buffer_adr=buffer_adr; // needed later to redraw the help line
			    	pp++;
			    	pp=do_error_line(inbuffer,pp,end);
			    	// buffer_adr returns to the row start, not past the message text.
			    	buffer_adr=help_buffer_adr;
				    break;			    	

			// Like clear unit, but switches to 27x132 and also resets soh_data.
			case 0x20 :    /* clear unit alternate */
					for (ui=0;ui<MAX_FORMATS;ui++) ft_used[ui]=false;
					read_waiting=READ_NONE;
					insert_mode=false;
					cursor_ic_x=1;
					cursor_ic_y=1;
					mc_flag=false;
					soh_data=0;
					
					for (ui=0;ui<MAXX5250SIZE;ui++) {
						display[ui]= 0x00;
					}
					cursor_x=1;
					cursor_y=1;
					keyboard_open=false;

					if (!alternate) {
						alternate=true;
						new_screen_size(27);
					}

					error_line_y=HEIGHT5250; 
					buffer_adr=0;
							
					pp++;
					break;

			case 0x11 :           /* write to display */
		            ic_order_in_frame=false;
		            
					pp=do_wtd(inbuffer,++pp,end);
					break;
			
			case 0x12 :           // restore screen
					restore_from_host(inbuffer,pp+1,end);
					keyboard_open=true;
					return false;

			// Roll: byte 1 holds the direction (0x80 set moves down) and count (low five bits, 0
			// meaning 1), bytes 2 and 3 the top and bottom rows, which must satisfy 0 < top <
			// bottom <= HEIGHT5250, and the count may not exceed the rows spanned. Example: 0x82,
			// 3, 10 moves rows 3-10 down twice.
			case 0x23 :          // roll up down
					if ((pp+3)>end) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					roll_lines=inbuffer.charAt(pp+1); 
					y=(inbuffer.charAt(pp+2)&0xff); 
					x=(int)inbuffer.charAt(pp+3);
	                
					if (y==0 ||  y >= HEIGHT5250 || x==0 || x>HEIGHT5250 || y>= x) {
					    prog_error=true;
					    prog_error_index=pp;    /* where the error occured   */
					    return false;
					}
					if ((roll_lines & 0x1F )>(x-y+1)) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					
					roll_count=roll_lines & 0x1F;
					if (roll_count==0) roll_count=1;
					
					do_roll((roll_lines & 0x80)==0x80,roll_count,y,x);

					pp=pp+4;
					break;

			// Read commands only record the read type and CC bytes and open the keyboard; do_read
			// builds the reply later when an AID key is pressed.
			case 0x42:		/* read input fields */
					keyboard_open=true;
					read_waiting=READ_INPUT;
					if ((pp+2)>end) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					read_cc1=inbuffer.charAt(pp+1);
					read_cc2=inbuffer.charAt(pp+2);
					pp=pp+3;
					break;

			case 0x82:		/* read immediate alternate */
					keyboard_open=true;
					read_waiting=READ_MDT_ALT;
					if ((pp+2)>end) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					read_cc1=inbuffer.charAt(pp+1);
					read_cc2=inbuffer.charAt(pp+2);
					pp=pp+3;
					break;

			case 0x52:		/* read mdt fields, may start a program */
					keyboard_open=true;
					read_waiting=READ_MDT;
					if ((pp+2)>end) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					read_cc1=inbuffer.charAt(pp+1);
					read_cc2=inbuffer.charAt(pp+2);
					
					pp=pp+3;
		
			        // A screen whose cells 1-5 hold this byte sequence carries a target from cell
			        // 12 up to the first null, at most 350 cells; it is converted with to_ascii, a
			        // leading "start " is dropped, and runProcess starts it before the screen is
			        // cleared and Enter is sent.
			        if ((display[1]&0xff) ==0x80 &&
					    (display[2]&0xff)==0xfc &&
					    (display[3]&0xff)==0xD7 &&
					    (display[4]&0xff)==0xC3 &&
					    (display[5]&0xff)==0xd6  
					      ) {   /* the screen holds a program to start */

	        	  for (ui=0;ui<350;ui++) {
				     if ((display[ui+12]&0xff)==0x00) break;
		          }

		          String bufx ="";
		          for (ui=0;ui<350;ui++) {
				      cell=display[ui+12];
				       	if ((cell&0xff)==0x00) break;
				       	bufx=bufx+Character.toString((char)(byte)to_ascii((byte)(cell&0xff)));
		          }
				if (bufx.startsWith("start ")) {
					bufx=bufx.substring(6);
				}
				
				try {
					runProcess(bufx);
	            }  catch (Exception x_) { 
				 tn5250_main.do_a_toast("Failed to load program: "+bufx,0,0);
				}
				for (ui=0;ui<MAXX5250SIZE;ui++) display[ui]=0x00;
				autoenter(AID_ENTER);
				break;
				}  
				 
			        // The same sequence with 0 in cell 1 just sends Enter.
			        if ((display[1]&0xff)==0 &&
					(display[2]&0xff)==0xFC &&
					(display[3]&0xff)==0xd7 &&
					(display[4]&0xff)==0xc3 &&
					(display[5]&0xff)==0xd6) {
			            autoenter(AID_ENTER);
					}
				break;

			// One byte per cell: the attribute byte for attribute cells, otherwise the low byte;
			// e.g. 80x24 gives a 1930-byte record.
			case 0x62:	/* read screen */
					make_tnheader(X5250SIZE,TN_READ_SCREEN,0);
					for (ui=0;ui<X5250SIZE; ui++) {
					     cell=display[ui];
					     if ((cell & SCREEN_ATTR)==SCREEN_ATTR) response_data[ui+10]=
					    	 (byte)((cell & 0xff0000)>>16) ;
					     else response_data[ui+10]=(byte)(cell & 0xFF);
					}
					return true;

			// Read immediate: fields go out through build_read only while master_mdt is set, with
			// AID byte 0.
			case 0x72:	/* read modified fields */
					if (master_mdt) {
						x=build_read();
						make_tnheader(x+3,TN_PUTGET,0);
						response_data[10]=(byte)cursor_y;
						response_data[11]=(byte)cursor_x;
						response_data[12]=0;
						for (ui=0;ui<x; ui++) response_data[ui+13]=(byte)read_buffer[ui];
						return true;
					}
					make_tnheader(3,TN_PUTGET,0);
					response_data[10]=(byte)cursor_y;
					response_data[11]=(byte)cursor_x;
					response_data[12]=0;
					return true;

			case 0x83:	/* read modified all */
					x=build_read_mdt(true);
					make_tnheader(x+3,TN_PUTGET,0);
					response_data[10]=(byte)cursor_y;
					response_data[11]=(byte)cursor_x;
					response_data[12]=0;
					for (ui=0;ui<x; ui++) response_data[ui+13]=(byte)read_buffer[ui];
					return true;

			// Write structured field: bytes 1-2 give its length; only a query, where byte 4 is 'p'
			// (0x70, the CMD_QUERY value), is answered, anything else is a program error.
			case 0xF3:	/* structured field, query */
				if ((pp+2)>end) {
					prog_error=true;
					prog_error_index=pp;    /* where the error occured   */
					return false;
				}
				x=(inbuffer.charAt(pp+1)<<8)+inbuffer.charAt(pp+2);   /* length of the order */
				if ((pp+x)>end) {
					prog_error=true;
					prog_error_index=pp;    /* where the error occured   */
					return false;
				}
				if (inbuffer.charAt(pp+4) =='p') {
					y=build_query();
					make_tnheader(y,TN_PUTGET,0);
					for (ui=0;ui<y; ui++) response_data[ui+10]=(byte)read_buffer[ui];
					// Skips the structured field and keeps parsing; the reply built above stays
					// pending for read().
					pp=pp+x+1;   /* skip this order info  */
					break;
				}
				
				prog_error=true;
				prog_error_index=pp;    /* where the error occured   */
				return false;

			default :
					// plain screen data up to the next escape
					while  (pp <= end &&  inbuffer.charAt(pp) != 4)  {
						// In pair mode two chars are taken per cell.
						if (datasize==1) {
							save_normal_data(0,(int)inbuffer.charAt(pp++));
						}   else {
							save_normal_data((int)inbuffer.charAt(pp),(int)inbuffer.charAt(pp+1));
							inbuffer= inbuffer + "2";
							pp=pp+2;
						}
					}
					break;

			}  // end of switch
		}   // end of while

		// Redraws the help line from help_line at its saved row without moving buffer_adr, so the
		// message is laid over whatever this record wrote to that row.
		if (helpstate) {
			if (help_line_pp >0) {
				y=buffer_adr;
				buffer_adr=help_buffer_adr;
				// redraw the saved help line
				do_error_line_ary(help_line,0,help_line_pp-1);   
				buffer_adr=y;
			}
		}

		update_vram();  // updates the virtual vram
				
		// process keys typed ahead while the keyboard was locked
		while (keyboard_open && ahead_list.size() > 0 ) {
			ahead_data temp = ahead_list.remove(0);

			Log.e("ahead", "ahead release "+temp.fkey+" "+temp.key + " size "+ahead_list.size());

			if (temp.fkey == -1) {
             	do_local_edit(temp.key,temp.shift);	
             }
			
			else 		
				keypress_5250(temp.fkey, "");
		}

		// True when a reply is pending, including one left by autoenter during the commands.
		return response;
	}
	
	
/**
 * Opens the given string as a URI with an ACTION_VIEW intent; failures are logged and toasted here
 * and not thrown.
 */
void runProcess(String uri) {
	Log.e("runProcess",uri);
	
	try {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		tn5250_main.startActivity(myIntent);  // and it will generate an exception if all was not ok
		return;
	}
	catch (Exception x_) {
		Log.e("tn5250","runProcess failed "+x_.toString());
		tn5250_main.do_a_toast("Failed to run process "+uri,0,0);
		return;
	}
} 
	

/**
 * Looks for the first entry that is unused or has the same address. A field already at that
 * address only gets the new format (sign bits stripped) and, if its length is 0, the new length,
 * and false is returned; otherwise the first free entry is filled and true returned. A full table
 * also returns true without storing. Example: two SF orders at address 165 leave one entry.
 */
private boolean save_field(int control, int control2, int format,int attribute, int address, int length) {
		int		i;
		boolean isnew;
	
			for (i=1;i<MAX_FORMATS;i++) {
			    if (!ft_used[i] || ft_address[i]==address) break;
			}
		      
			if (i != MAX_FORMATS &&  ft_used[i] && ft_address[i]==address) {
				/* we have an old field in the same place,
				   the master mdt bits are excluded */
				ft_format[i]=format & ~(F_MINUS | F_PLUS);
				// keep the first length given for this field
				if (ft_length[i]==0) ft_length[i]=length;
				isnew=false;
				} 
				else {
				for (i=1;i<MAX_FORMATS;i++) {
					 if (!ft_used[i]) break;
				}
			     if (i==MAX_FORMATS) return  true; /* the field table is full */   
		
			ft_format[i]=format & ~(F_MINUS | F_PLUS);
			ft_used[i]=true;
			ft_address[i]=address;
			ft_length[i]=length;
			ft_control[i]=control;
			ft_control2[i]=control2;
			isnew=true;
			     }
		
			// Format bit 2048 is MDT_BIT, so a field arriving already modified sets master_mdt.
			if ((format & 2048)==2048) {
			  master_mdt=true;
			}
		
		return isnew;
		}



private void check_new_cursor() {
	
	// Raises 0 to 1 and lowers values past the screen size, e.g. column 140 on an 80-column screen
	// becomes 80.
	if (cursor_x==0) cursor_x=1;
    if (cursor_x>WIDTH5250) cursor_x=WIDTH5250;
    if (cursor_y==0) cursor_y=1;
    if (cursor_y>HEIGHT5250) cursor_y=HEIGHT5250;
}


/**
 * Writes error line text from pp until the next escape: 0x0E and 0x0F switch byte-pair mode, 0x13
 * sets the cursor, pairs are written but not kept, and single bytes are written and kept in
 * help_line for redraws. Returns the index of the escape or end + 1.
 */
private int do_error_line(String inbuffer,int pp,int end) {
	help_line_pp=0;
	while  (pp <= end &&  inbuffer.charAt(pp) != 4)  {
				
		switch (inbuffer.charAt(pp)) {
		case 0x0E:
			datasize=2;
			pp++;
			break;
		case 0x0F:
			datasize=1;
			pp=pp+1;
			break;
			
		
		case 0x13 :  // set cursor position   
			 if (pp+2>end) {
			      prog_error=true;
			 	  prog_error_index=pp;    /* where the error occured   */
			 	  return end;
			 	  }
			  cursor_y=(inbuffer.charAt(pp+1));
			   cursor_x=(inbuffer.charAt(pp+2));
			    check_new_cursor();
			 pp=pp+3;
		     break;
	       		
		
		default:
			if (datasize==2) {
				if (pp+1>end) {
				      prog_error=true;
				 	  prog_error_index=pp;    /* where the error occured   */
				 	  return end;
				}
				save_normal_data((int)inbuffer.charAt(pp),(int)inbuffer.charAt(pp+1));
				pp=pp+2;
				break;
			}
			save_normal_data(0, (int)inbuffer.charAt(pp));
			// single-byte characters are kept to redraw the help line
			help_line[help_line_pp]=(byte)inbuffer.charAt(pp);
			help_line[help_line_pp]&=0xff;
			if (help_line_pp<help_line.length-1) help_line_pp++;
			pp++;
			break;

	
		} // end of switch
	}   // end of while
	
	
	return pp;
	}

/**
 * Replays help_line by the same rules as do_error_line; only the order byte is brought into 0-255.
 * It writes help_line while reading it, and with datasize 1 each byte goes back to its own slot,
 * so help_line and help_line_pp come out unchanged.
 */
private int do_error_line_ary(byte[] inbuffer,int pp,int end) {

	int ch;
	help_line_pp=0;
	while  (pp <= end) {
		ch=inbuffer[pp];
		if (ch==4) break;
		if (ch<0) ch=256+ch;
				
		switch (ch) {
		case 0x0E:
			datasize=2;
			pp++;
			break;
		case 0x0F:
			datasize=1;
			pp=pp+1;
			break;
			
		
		case 0x13 :  // set cursor position   
			 if (pp+2>end) {
			      prog_error=true;
			 	  prog_error_index=pp;    /* where the error occured   */
			 	  return end;
			 	  }
			  cursor_y=(int)(inbuffer[pp+1]);
			   cursor_x=(int)(inbuffer[pp+2]);
			    check_new_cursor();
			 pp=pp+3;
		     break;
	       		
		
		default:
			if (datasize==2) {
				if (pp+1>end) {
				      prog_error=true;
				 	  prog_error_index=pp;    /* where the error occured   */
				 	  return end;
				}
				save_normal_data(ch,(int)inbuffer[pp+1]);
				pp=pp+2;
				break;
			}
			save_normal_data(0, ch);
			// single-byte characters are kept to redraw the help line
			help_line[help_line_pp]=(byte)ch;
			if (help_line_pp<help_line.length-1) help_line_pp++;
			pp++;
			break;

	
		} // end of switch
	}   // end of while
	
	
	return pp;
	}


// Write-to-display order parsing, field lookup and cursor movement, and field editing.


	private int do_wtd(String str, int loc, int strlen) {
		// Runs the orders of one write-to-display starting at loc, the CC1 byte, and returns the
		// index of the ending escape, a position past strlen, or strlen after an error. CC1 is
		// applied before any order and CC2 only after cursor placement, so CC2's unlock can still
		// move the cursor to the MC or IC position.
		int j;
		
		if (loc+1 > strlen) {prog_error = true; prog_error_index=loc; return strlen;}

		do_cc1(str.charAt(loc++));

		// local copy; the orders below only change this copy
		boolean kbd_open = keyboard_open;
		last_adr_1_0 = false;
		
		char cc2 = str.charAt(loc++); // CC2 - Comand char 2
		// Remembered so 0xFF can be recognised as the first order, which starts graphics mode.
		int first_order = loc;

		// Index of the last cell of the previous SF field; the next SF places its attribute right
		// after it, and SBA resets it to -1.
		int last_field=-1;
		while (loc <= strlen) {

			char order = str.charAt(loc);
			if (order == 0x04) break; // Escape - end of the WTD orders

			if (graphics_mode)
			{
				if (order ==0x95) graphics_mode=false;
				loc++;
			}				
			else
			{

			switch (order) {
			// SOH: byte 1 counts the bytes after it; byte 4 sets soh_pointer, byte 5 the error row
			// and bytes 6-8 soh_data, each only when the count reaches it. Example: 01 07 00 00 03
			// 18 00 00 0C gives field 3, row 24 and soh_data 0x0C, switching off PF3 and PF4, and
			// loc moves 9 ahead. The field table and the IC and MC positions are cleared.
			case 0x01 : // SOH / StartOfHeading
				if (loc+1>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				int l = str.charAt(loc + 1);
				if (loc+1+l > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				soh_data = 0;
				if (l >= 3)
					soh_pointer = str.charAt(loc + 4);
				if (l >= 4) {
					char error_row = str.charAt(loc + 5);
					if (error_row > 0 && error_row <= HEIGHT5250) {
						error_line_y = error_row;
					}
					if (l >= 5 && loc + 8 <= strlen)
						soh_data = (str.charAt(loc + 6) << 16)
								+ (str.charAt(loc + 7) << 8)
								+ str.charAt(loc + 8);
				}
				loc += l + 2;
				for (j = 0; j < MAX_FORMATS; j++)
					ft_used[j] = false;
				cursor_ic_x = 1;
				cursor_ic_y = 1;
				mc_flag = false;
				kbd_open = false;				
				break;
			// RA: fills from buffer_adr through the row (byte 1) and column (byte 2) address
			// inclusive with byte 3, stored as a plain cell. Example: buffer_adr 0 and target row
			// 1 column 80 fill cells 0-79 and leave buffer_adr at 80. A target behind buffer_adr
			// or off the screen is an error.
			case 0x02 : // RA / Repeat to Address
				if ((loc+3)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				int org_buffer_adr = buffer_adr;
				int to_adr = cursor_to_adr(str.charAt(loc + 2), str.charAt(loc + 1));

				if (to_adr>=X5250SIZE || to_adr<org_buffer_adr) {prog_error=true;prog_error_index=loc;return strlen;}
				
				char repeat_char = str.charAt(loc+3);
				while (buffer_adr <= to_adr)
					display[buffer_adr++] = repeat_char & 0xffff;

				// Fields whose attribute cell was overwritten become bypass with length 0 and no
				// MDT, except group members (0x86xx), and only when buffer_adr is non-zero.
				for (j = 0; j < MAX_FORMATS; j++) {
					if (ft_used[j]) {
						if (ft_address[j] - 1 >= org_buffer_adr
								&& ft_address[j] - 1 < buffer_adr) {
							if (buffer_adr != 0
									&& (ft_control2[j] & 0x8600) != 0x8600) {
								ft_format[j] |= BYPASS;
								ft_length[j] = 0;
								ft_format[j] &= ~MDT_BIT;
							}

						}
					}
				}

				if (buffer_adr >= X5250SIZE)
					buffer_adr = 0;
				loc += 4;
				break;
			case 0x03 : // skipped with its 4 parameter bytes
				loc += 5;
				break;
			// TD: a two-byte length, then that many bytes stored as single-byte data, so values
			// 0x20-0x3F still become attribute cells; e.g. length 5 moves loc 8 ahead.
			case 0x10 : // TD / Transparent Data
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				l = (str.charAt(loc + 1) << 8) + str.charAt(loc + 2);
				if (loc+2+l > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
								
				for (j = 0; j < l; j++) {
					int c = (str.charAt(loc + 3 + j) & 0xff);					
					save_normal_data(0, c);
				}
				loc += 3 + l;
				break;
			// SBA: byte 1 row, byte 2 column; an address past the screen is ignored but its bytes
			// are still consumed.
			case 0x11 : // SBA / Set Buffer Address
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}

				int new_adr = cursor_to_adr(str.charAt(loc + 2), str.charAt(loc + 1));
				last_adr_1_0 = str.charAt(loc + 2) == 0 && str.charAt(loc + 1) == 1;
				loc += 3;
				if (new_adr < X5250SIZE)
					buffer_adr = new_adr;
				last_field = -1;
				break;
			// The length is in bytes 1-2 and loc moves length + 1 ahead, e.g. 7 bytes for a length
			// of 6.
			case 0x15 : // structured field, skipped by its length
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				l = (str.charAt(loc + 1) << 8) + str.charAt(loc + 2);
				if (loc+1+l > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				loc += l + 1;
				break;
			case 0xff : // first order: start graphics mode, else plain data
				if (loc == first_order)
					graphics_mode = true;
				else
					save_normal_data(0, order);
				loc++;
				break;
			case 0x0f : // single byte data
				datasize = 1;
				loc++;
				break;
			case 0x0e : // double byte data
				datasize = 2;
				loc++;
				break;
			// IC sets both the cursor and the IC position, opens the local keyboard copy and stops
			// the default cursor placement below.
			case 0x13 : // IC / Insert Cursor
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				ic_order_in_frame = true;
				mc_flag = false;
				cursor_ic_y = cursor_y = str.charAt(loc + 1);
				cursor_ic_x = cursor_x = str.charAt(loc + 2);
				check_new_cursor();
				loc += 3;
				kbd_open = true;
				break;
			// The MC position is only stored; do_cc2 moves the cursor there when CC2 unlocks the
			// keyboard.
			case 0x14 : // Move Cursor
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				mc_flag = true;
				mc_cursor_y = str.charAt(loc + 1);
				mc_cursor_x = str.charAt(loc + 2);
				loc += 3;
				kbd_open = true;
				break;
			// SF: words before the attribute byte (top bits 001) are read in pairs: 0x80xx is
			// FCW1, 0x84xx and 0x86xx with a second byte up to 3 are FCW2, a first byte 0x40-0x7F
			// starts the format word, and other words are skipped; the attribute and a two-byte
			// length follow. Example: 1D 40 00 80 05 20 00 0A gives format 0x4000, FCW1 0x8005,
			// attribute 0x20 and length 10.
			case 0x1d : // SF / Start of Field
				if (loc+1 > strlen) {prog_error=true;prog_error_index=loc;return strlen;}

				int p = loc + 1;
				int fcw1 = 0, fcw2 = 0, ffw = 0;
				// format and control words up to the attribute byte
				for (; p <= strlen && (str.charAt(p) & 0xe0) != 0x20; p += 2) {
					int c = str.charAt(p);
					if ((c & 0xff) == 0x84) {
						if (p+1 > strlen) {prog_error=true;prog_error_index=p;return strlen;}
						fcw2 = (c << 8) + str.charAt(p + 1);
					} else if ((c & 0xff) == 0x80) {
						if (p+1 > strlen) {prog_error=true;prog_error_index=p;return strlen;}
						fcw1 = (c << 8) + str.charAt(p + 1);
					} else if ((c & 0xc0) == 0x40) {
						if (p+1 > strlen) {prog_error=true;prog_error_index=p;return strlen;}
						ffw = (c << 8) + str.charAt(p + 1);
					} else if ((c & 0xff) == 0x86) {
						if (p+1 > strlen) {prog_error=true;prog_error_index=p;return strlen;}
						if ((str.charAt(p + 1) & 0xff) <= 3) {
							fcw2 = (c << 8) + str.charAt(p + 1);
						}
					}
				}
				if (p+2 > strlen) {prog_error=true;prog_error_index=p;return strlen;}

				int fld_len = (str.charAt(p + 1) << 8) + str.charAt(p + 2);
				// Follows straight on from the previous field, so the closing attribute cell of
				// one field becomes the opening attribute of the next.
				if (last_field != -1)
					buffer_adr = last_field + 1;
				boolean saved;
				if (last_adr_1_0)
					saved = save_field(fcw1, fcw2, ffw, str.charAt(p), 0, fld_len);
				else
					saved = save_field(fcw1, fcw2, ffw, str.charAt(p), buffer_adr + 1, fld_len);
				// Example: buffer_adr 164 and length 10 put the attribute at 164, data at 165-174,
				// and for a new field a closing 0x20 attribute at 175, with last_field 174.
				display[buffer_adr] = str.charAt(p) << 16 | SCREEN_ATTR;
				int fld_end = buffer_adr + fld_len;
				if (fld_end + 1 < X5250SIZE) {
					if (saved)
						display[fld_end + 1] = 0x8200000; // attribute 0x20 after the field
					last_field = fld_end;
				}
				// buffer_adr moves onto the first data cell so text that follows fills the field.
				buffer_adr++;
				if (buffer_adr >= X5250SIZE)
					buffer_adr = 0;
				loc = p + 3;
				break;
			default :
				// In pair mode a byte below 0x40 is stored alone and ends pair mode.
				if (datasize == 2) {
					if (order < 0x40) {
						save_normal_data(0, order);
						datasize = 1;
						loc++;
					} else 					{
						if (loc+1 > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
												
						save_normal_data(order, str.charAt(loc + 1));
						loc += 2;
					}
				} else {
					save_normal_data(0, order);
					loc++;
				}
			}
			} // not graphics   
		}
		// Unless an IC order came, the cursor goes to the first used non-bypass field when the
		// orders left the local keyboard copy closed or the cursor is at 1,1; with no such field
		// it goes to 1,1.
		if (!ic_order_in_frame && (!kbd_open || cursor_x == 1 && cursor_y == 1)) {
			// put the cursor on the first field which supports entry,
			// or at 1,1 if there is none
			int firstfield = 1;
			while (firstfield < MAX_FORMATS && ft_used[firstfield]
					&& (ft_format[firstfield] & BYPASS) == BYPASS)
				firstfield++;
			if ((ft_format[firstfield] & BYPASS) != BYPASS
					&& ft_used[firstfield]) {
				adr_to_cursor(ft_address[firstfield]);
			} else {
				cursor_x = 1;
				cursor_y = 1;
			}
		}
		do_cc2(cc2);
		return loc;
	}

	/**
	 * Clears every cell and field entry, puts the error line on the last row, resets insert, read,
	 * IC, MC and cursor state, returns to 24 rows if alternate, and locks the keyboard.
	 */
	public void init_all() {
		int j;
		for (j = 0; j < MAXX5250SIZE; j++)
			 {
				 display[j] = 0;
			 }
		for (j = 0; j < MAX_FORMATS; j++)
			ft_used[j] = false;
		error_line_y = HEIGHT5250;
		insert_mode = false;
		read_waiting = READ_NONE;
		cursor_ic_x = 1;
		cursor_ic_y = 1;
		mc_flag = false;
		mc_cursor_x = 1;
		mc_cursor_y = 1;
		cursor_x = 1;
		cursor_y = 1;
		if (alternate) {
			alternate = false;
			new_screen_size(24);
		}
		buffer_adr = 0;
		keyboard_open = false;
	}

	public synchronized byte[] read() {
		// Hands out the pending reply once and clears the flag; with nothing pending it returns an
		// empty array. A reply for a real AID sets x_wait, while Attn, SysReq and replies made
		// with aidkey 0 do not.
		if (response) {
			response = false;
			if (aidkey != ATTN && aidkey != SYSREQ && aidkey != 0)
				x_wait = true;
			return response_data;
		} else {
			return new byte[0];
		}
	}

	// search for field we are in
	// return 0 if no field is found, return fieldnr if we are in one
	int get_field() {
		// Linear scan from entry 1 that stops at the first unused entry; a zero-length field
		// counts as one cell. Example: a field at 164 of length 10 covers 164-173, so the cursor
		// at column 5 row 3 (164) finds it.
		int adr = cursor_to_adr(cursor_x, cursor_y);
		int j = 1, len;
		while (j < MAX_FORMATS && ft_used[j]) {
			len = ft_length[j];
			if (len == 0)
				len = 1;
			if (adr >= ft_address[j] && adr < ft_address[j] + len)
				return j;
			j++;
		}
		return 0;
	}

	public int get_field_index (int x,int y)
	{
		// Same search as get_field but for a given column x and row y.
		int adr = cursor_to_adr(x, y);
		int j = 1, len;
		while (j < MAX_FORMATS && ft_used[j]) {
			len = ft_length[j];
			if (len == 0)
				len = 1;
			if (adr >= ft_address[j] && adr < ft_address[j] + len)
				return j;
			j++;
		}
		return 0;				
	}

	// search for input field we are in
	// return 0 if no input field is found, return fieldnr if we are in one
	int get_field_input() {
		// Unlike get_field, a zero-length field never matches, and the first field containing the
		// cursor decides: a bypass field gives 0.
		int adr = cursor_to_adr(cursor_x, cursor_y);
		int j = 1, len;
		while (j < MAX_FORMATS && ft_used[j]) {
			len = ft_length[j];
			if (adr >= ft_address[j] && adr < ft_address[j] + len)
				if ((ft_format[j] & BYPASS) != BYPASS)
					return j;
				else
					return 0;
			j++;
		}
		return 0;
	}

	/**
	 * Nulls every modified field up to the first unused entry (MDT bits stay set), then moves the
	 * cursor to the IC position, or with none to the first input field or the top-left cell, and
	 * redraws.
	 */
	private void erase_all_input() {
		int i = 1;
		int adr;
		
		for (i = 1; i < MAX_FORMATS; i++) {
			if (!ft_used[i])
				break;
			if ((ft_format[i] & MDT_BIT) == MDT_BIT) {
				adr = ft_address[i];
				for (int j = 0; j < ft_length[i]; j++)
					display[adr++] = 0;
			}
		}
		if (cursor_ic_x == 1 && cursor_ic_y == 1) {
			i = 1;
			while (i < MAX_FORMATS && ft_used[i]
					&& (ft_format[i] & BYPASS) == BYPASS)
				i++;
			if (i < MAX_FORMATS && ft_used[i] && (ft_format[i] & BYPASS) != BYPASS) {
				adr_to_cursor(ft_address[i]);
			} else
				adr_to_cursor(0);
		} else {
			cursor_x = cursor_ic_x;
			cursor_y = cursor_ic_y;
		}
		update_vram();
		return;
	}

	/**
	 * True when none of the field's cells, leaving out a signed field's sign position, has zero in
	 * its low 16 bits; used by the mandatory-fill check.
	 */
	private boolean is_filled(int i) {
		int j = ft_address[i];
		int len = j + ft_length[i] - 1;
		if ((ft_format[i] & TYPE_MASK) == TYPE_SIGNED)
			len--;
		for (; j <= len; j++) {
			if ((display[j] & 0xffff) == 0)
				return false;
		}
		return true;
	}

	/**
	 * Moves the field's non-blank content to its right end and fills the left with fill, treating
	 * nulls and EBCDIC spaces as blank only at the ends. Example: length 5 holding F1 F2 and three
	 * nulls, fill 0xF0, becomes F0 F0 F0 F1 F2. An all-blank field is zero-filled for 0xF0 and
	 * left alone otherwise; a signed field's sign cell does not move.
	 */
	private void right_adjust(int field, int fill) {
		int len = ft_length[field];
		int adr = ft_address[field] + len - 1;
		int tmp;
		if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED) {
			len--;
			adr--;
		}
		int[] tmpbuf = new int[len];

		for (int j = 0; j < len; j++)
			tmpbuf[j] = fill;

		tmp = ft_address[field];
		while (tmp <= adr) {
			if (display[tmp] == 0
					|| ((display[tmp] & 0xffff) == to_ebcdic(' ')))
				tmp++;
			else
				break;
		}
		if (tmp > adr) {
			if (fill == 0xf0) {
				tmp = 0;
				while (tmp < len)
					display[ft_address[field] + tmp++] = 0xf0;
			}
			return;
		}
		while (adr >= ft_address[field]) {
			if (display[adr] == 0
					|| ((display[adr] & 0xffff) == to_ebcdic(' ')))
				adr--;
			else
				break;
		}
		int k = len - 1;
		while (adr >= tmp)
			tmpbuf[k--] = display[adr--];

		for (int j = 0; j < len; j++)
			display[ft_address[field] + j] = tmpbuf[j];
		update_vram();
		ft_format[field] |= MDT_BIT;
	}

	/**
	 * Sets the cursor even when the position is off screen and only reports whether it was on
	 * screen.
	 */
	public boolean do_goto(int x, int y) {
		
		cursor_x = x;
		cursor_y = y;

		return ((x>=1) && (x<=WIDTH5250) && (y>=1) && (y<=HEIGHT5250));
		
	}

	public int get_field_pos() {
		return get_field();
	}

	/**
	 * x is a field number; the cursor lands on the next input field after it, not on x itself.
	 */
	public boolean do_goto_field(int x) {
		goto_next_field(x);
		
		return true;		
	}

	/**
	 * Inverse of cursor_to_adr with clamping, e.g. 164 at 80 columns gives row 3 column 5; rows
	 * past the end clamp to the last row.
	 */
	private void adr_to_cursor(int adr) {
		cursor_y = adr / WIDTH5250;
		cursor_x = adr-cursor_y*WIDTH5250;
		cursor_x++;
		cursor_y++;
		if (cursor_y > HEIGHT5250)
			cursor_y = HEIGHT5250;
		if (cursor_x > WIDTH5250)
			cursor_x = WIDTH5250;
	}

	/**
	 * Checks a typed character code against the field type: bypass fields take nothing, magnetic
	 * fields only with param_magnetic, and types without a case here take everything.
	 */
	private boolean legal_input(int k, int field) {
		if ((ft_format[field] & BYPASS) == BYPASS)
			return false;

		switch (ft_format[field] & TYPE_MASK) {
		case 0x100 : // ALPHA
			if (isLetter((char)k))
				return true;
			if (k == ',' || k == '.' || k == '-' || k == ' ')
				return true;
			return false;
		case 0x300 : // NUMERIC/Only
			// Numeric fields take digits, comma, period, space and both signs, but a minus only at
			// the field start or right after a cell holding F0-F9.
			if ((k >= '0' && k <= '9') || k == ',' || k == '.'
					|| k == 0x20 || k == '-' || k == '+') {
				int adr = cursor_to_adr(cursor_x, cursor_y);
				if (k != '-')
					return true;

				if (adr <= ft_address[field])
					return true;
				else {
					int tmp = display[adr - 1];
					if (tmp >= 0xf0 && tmp <= 0xf9)
						return true;
				}
				return false;
			}
			return false;
		case 0x500 : // Signed
			if ((k >= '0' && k <= '9') || k == DUP_CHARACTER)
				return true;
			return false;
		case 0x600 : // Signed only/Magnetic
			if (!myconfig.param_magnetic)
				return false;
			Log.e("tnvt","magnectic field ignored");
			return true;
		case 0x700 : // NumericShift
			if (k >= '0' && k <= '9')
				return true;
			return false;
		default :
			return true;
		}
	}

	/**
	 * Builds a reply with the given AID, cursor and fields: all fields for READ_INPUT, otherwise
	 * modified fields; it neither locks the keyboard nor applies CC bytes.
	 */
	private void autoenter(int aid) {
		int len;
		if (read_waiting == READ_INPUT)
			len = build_read();
		else
			len = build_read_mdt(false);

		make_tnheader(len + 2 + 1, TN_PUTGET, 0);
		response_data[10] = (byte)cursor_y;
		response_data[11] = (byte)cursor_x;
		response_data[12] = (byte)aid;
		for (int j = 0; j < len; j++)
			response_data[j + 13] = (byte)read_buffer[j];
	}

	/**
	 * Shifts the cells from cur_adr to the field end (before the sign cell for signed fields) one
	 * place right, dropping the last; e.g. field 100 length 5 with cur_adr 101 moves 101-103 to
	 * 102-104. The caller then writes the new character at cur_adr.
	 */
	private void insert_here(int field, int cur_adr) {
		int len = ft_length[field] + ft_address[field] - 1;
		if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED)
			len--;
		while (len > cur_adr) {
			display[len] = display[len - 1];
			len--;
		}
		return;
	}

	/**
	 * Circular search over entries 1-299 from field + 1 for a used non-bypass field; with none it
	 * lands back on field itself. Example: field 299 wraps to 1.
	 */
	private void goto_next_field(int field) {
		int il = field + 1;

		if (il >= MAX_FORMATS)
			il = 1;
		while (il != field && ((!ft_used[il] || (ft_format[il] & BYPASS) == BYPASS)))
			if (++il >= MAX_FORMATS)
				il = 1;
		adr_to_cursor(ft_address[il]);
	}

	/**
	 * Same search backwards, wrapping from 1 to 299; the cursor goes to the start of the field
	 * found.
	 */
	private void goto_previous_field(int field) {
		int f = field - 1;
		if (f <= 0) f = 299;
		while (f != field) {
			if (ft_used[f] && (ft_format[f] & BYPASS) != BYPASS) break;
			f--;
			if (f < 1) f = 299;
		}
		adr_to_cursor(ft_address[f]);
	}
	/**
	 * Validates the screen before a reply, stopping at the first unused entry: a numeric field
	 * ending in minus needs a digit cell before it, and on Enter a mandatory input field must be
	 * modified. A failure reopens the keyboard, sets keyboard_bug, moves the cursor to the problem
	 * and returns false. Example: numeric field at 100, length 5, minus at 104 and null at 103
	 * fails with the cursor at 103.
	 */
	private boolean check_input(int key) {
		for (int f = 1; f < MAX_FORMATS; f++) {
			if (!ft_used[f]) break;
			if ((ft_format[f] & TYPE_MASK) == TYPE_NUMERIC) {
				// A trailing '-' needs a digit in front of it
				if (ft_length[f]>0 && (ft_format[f] & BYPASS) != BYPASS && (ft_format[f] & TYPE_MASK) != TYPE_MAGNETIC) {
					int adr = ft_address[f]+ft_length[f];
					if ((byte) (display[adr-1] & 0xff) == to_ebcdic('-')) {
						if ((display[adr-2] & 0xff) < to_ebcdic('0')) {
							keyboard_bug = true;
							keyboard_open = true;
							adr_to_cursor(adr-2);
							return false;
						}
					}
				}
			}
			if (key == AID_ENTER && (ft_format[f] & MANDATORY) == MANDATORY  && ft_length[f]>0) {
				// Mandatory entry field not yet entered
				if ((ft_format[f] & BYPASS) != BYPASS) {
					if ((ft_format[f] & TYPE_MASK) != TYPE_MAGNETIC && (ft_format[f] & MDT_BIT) == 0) {
							adr_to_cursor(ft_address[f]);
							keyboard_open = true;
							keyboard_bug = true;
							return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Right-aligns a signed field's digits: the first run of cells valued F0-F9 is kept, every
	 * cell but the sign cell is nulled, and the run is written back ending just before the sign
	 * cell. Example: length 6 holding null F1 F2 null null and a sign gives null null null F1 F2
	 * and the sign.
	 */
	private void reformat(int k) {
		int[] special = new int[ft_length[k]];
		int adr=ft_address[k];
		boolean found=true;
		int spec=0;
		while (found && adr<ft_address[k]+ft_length[k]) {
			int attr = display[adr];
			if (attr >= 0xf0 && attr <=0xf9) {
				special[spec++] = attr;
			}
			else if (spec!=0) {
				found=false;
			}
			adr ++;
		}
		adr=ft_address[k];
		while (adr < ft_address[k]+ft_length[k] - 1) {
			display[adr++] = 0x00;
		}
		adr=ft_address[k]+ft_length[k]-2;
		while (spec > 0) {
			display[adr--] = special[--spec];
		}
	}
	/**
	 * Redraws one cell: converts its low byte and keeps the top 24 bits vram already holds there,
	 * so the colour stays, then asks for a local draw.
	 */
	void update_vram_pos(int row, int col) {
		int a;
		a =  display[cursor_to_adr(col, row)];
		a &= 0xff;
		a = ebcdic_ascii[a];
		a = a | (vram.read(row, col) & 0xffffff00);
		vram.rawwrite(a, row, col);
		tn5250_main.terminal.localdraw(2);
	}
	/**
	 * Types the user name, moves on with KEY_NEXT only when the name is under ten characters,
	 * types the password and sends Enter through autoenter.
	 */
	public void autologin(String user,String password) {
		for (int l=0;l<user.length();l++) {
			do_local_edit(user.charAt(l),false);
		}
		if (user.length()<10) {
			keypress_5250(KEY_NEXT, " ");
		}
		for (int l=0;l<password.length();l++) {
			do_local_edit(password.charAt(l),false);
		}
		autoenter(AID_ENTER);
	}
	/**
	 * Copies every display cell to vram in row order. Colour starts green and changes at each
	 * attribute cell, 0x20-0x3F through att_table and others to green; attribute cells show as
	 * spaces, null or 0x40 cells under a separator colour as 0xB7 or a space, DUP as '*', values
	 * above 0xFF as reverse '#', and the rest through to_ascii plus colour.
	 */
	void update_vram() {
		int i, t;
		int scrx = 0;
		int scry = 0;
		int color = COLOR_GREEN;
		int att;
		int attscr;

		for (i = 0; i < X5250SIZE; i++) {
			t = display[i];
			if ((t & SCREEN_ATTR) == SCREEN_ATTR) {
				// Attribute position: sets the colour of the following characters
				attscr = (t & 0xff0000) >> 16;
				if (attscr >= 0x20 && attscr <= 0x3f) {
					color = att_table[attscr - 0x20];
				} else {
					color = COLOR_GREEN;
				}
				vram.rawwrite(32, scry + 1, scrx + 1);
			} else if ((color & SEPARATOR) == SEPARATOR && (t == 0 || t == 0x40)) {

				if (myconfig.param_field_separator) {
					att = 0xb7 + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				} else {
					att = 32 + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				}
			} else {
				t &= 0xffff;
				if (t == DUP_CHARACTER) {
					att = '*' + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				} else if (t > 0xff) {
					att = '#' + (color | REVERSE);
					vram.rawwrite(att, scry + 1, scrx + 1);
				} else {
					t &= 0xff;
					att = to_ascii(t) + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				}
			}
			scrx++;
			if (scrx >= WIDTH5250) {
				scrx = 0;
				scry++;
				if (scry >= HEIGHT5250) {
					scry = 0;
					scrx = 0;
				}
			}
		}
		vram.makehotspots();
		tn5250_main.terminal.localdraw(3);
	}
	/**
	 * In overtype always true; in insert mode true only when the field's last data cell, before
	 * the sign cell for signed fields, is null or 0x40, and otherwise it sets keyboard_bug.
	 */
	boolean can_insert_here(int field) {
		int adr;
		if (!insert_mode) return true;
		adr = ft_address[field] + ft_length[field];
		if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED) {
			adr--;
		}
		if (adr <= 0)
			return true;
		adr--;
		byte t = (byte) (display[adr] & 0xff);
		if (t == 0 || t == 0x40) {
			return true;
		}			
		keyboard_bug = true;
		return false;
	}	
	public void insert_ahead(int fkey,int key, boolean shift) {
		ahead_data entry = new ahead_data();
		entry.fkey = fkey;
		entry.key = key;
		entry.shift = shift;
		ahead_list.add(entry);
		Log.e("tnvt","insert_ahead "+fkey+" size "+ahead_list.size());
	}
	// Handles a typed character or an editing key locally
	public void do_local_edit(int key, boolean control) {
		// Entry for typed characters and editing codes. In help state keys are queued when
		// type-ahead is on and otherwise dropped, and a locked keyboard queues them when
		// type-ahead is on. Code 13 sends Enter, 9 tabs (control meaning backwards), 127, 8 and -8
		// backspace, and anything else is typed into the field under the cursor.
		int adr, adr_max;
		int i;
		int oldy = -1;
		int oldx = -1;
		boolean redraw=false;
		keyboard_bug = false;
		if ((!myconfig.param_ignorexhelp) && pre_help_state) {
			if (myconfig.param_typeahead) {
				insert_ahead(-1,key,control);
				update_vram();
				return;
			}
		} else {
			// Maps code 0x20AC to 0x80, which the tables list for EBCDIC 9F.
			if (key == 0x20ac) {	// Euro sign
				key = 0x80;
			}
			if (pre_help_state) {
				if (myconfig.param_typeahead) {
					insert_ahead(-1,key,control);
					update_vram();
					return;
				}
			} else {
				if (myconfig.param_typeahead && keyboard_open==false) {
					insert_ahead(-1,key,control);
					update_vram();
					return;
				}

				switch (key) {
				case 13:
					keypress_5250(KEY_ENTER, "ENTER"); 
					break;
				case 9:
					i = get_field();
					// With param_fieldexit on, Tab refuses to leave a modified FIELDEXIT field
					// until Field Exit has run.
					if (i > 0 && myconfig.param_fieldexit && !ft_adjusted_flag[i] && ft_length[i] > 1) {
						if ((ft_format[i] & FIELDEXIT) == FIELDEXIT && (ft_format[i] & MDT_BIT) == MDT_BIT) {
							keyboard_bug = true;
							keyboard_bug_fer = true;
							return;
						}
					}
					if (i > 0) {
						if (control) {
							if (ft_address[i] != cursor_to_adr(cursor_x, cursor_y)) {
								adr_to_cursor(ft_address[i]);
							} else {
								goto_previous_field(i);
							}
						} else {
							goto_next_field(i);
						}
						break;
					}
					// Outside a field the cursor walks back until it lies in an input field, then
					// moves to the next one; with none behind it, to the first input field.
					adr = cursor_to_adr(cursor_x, cursor_y);
					while (adr > 0 && get_field_input() == 0) {
						adr--;
						adr_to_cursor(adr);
					}
					i = get_field();
					if (i > 0 && (ft_format[i] & BYPASS) != BYPASS) {
						if (control) {
							adr_to_cursor(ft_address[i]);
						} else {
							goto_next_field(i);
						}
						break;
					}
					i = 1;
					while (i < MAX_FORMATS && ft_used[i] && (ft_format[i] & BYPASS) == BYPASS) {
						i++;
					}
					if ((ft_format[i] & BYPASS) != BYPASS && ft_used[i]) {
						adr_to_cursor(ft_address[i]);
					}
					break;

				case 127:
				case 8:
				case -8:
					{
						// Example: field 100 length 5 holding A B C D E with the cursor at 103:
						// the cursor moves to 102, the field becomes A B D E and a space, and it
						// is marked modified.
						master_mdt = true;
						i = get_field();
						if (i > 0 && (ft_format[i] & BYPASS) != BYPASS) {
							if (cursor_x > 1 && cursor_to_adr(cursor_x, cursor_y) > ft_address[i]) {
								cursor_x--;
							}
							adr = cursor_to_adr(cursor_x, cursor_y);

							adr_max = ft_address[i] + ft_length[i] - 1;
							if ((ft_format[i] & TYPE_MASK) == TYPE_SIGNED) {
								adr_max--;
								if (adr>adr_max) {
									tn5250_main.disp25=true;
									keyboard_bug=true;
									break;
								}
							}
							while (++adr <= adr_max) {
								display[adr - 1] = display[adr];
							}
							display[adr - 1] = to_ebcdic(32);
							ft_format[i] |= MDT_BIT;
						}
						redraw=true;
					}
					break;

				default:
					master_mdt = true;
					adr = cursor_to_adr(cursor_x, cursor_y);
					i = get_field();
					if (!insert_mode)
					{
						oldy=cursor_y;
						oldx=cursor_x;
					}
					if (i > 0 && (ft_format[i] & BYPASS) != BYPASS
							&& legal_input(key, i)) {
						if ((ft_format[i] & MONOCASE) == MONOCASE) {
							key = Character.toUpperCase((char) key);
						}
						ft_format[i] &= ~F_MINUS;
						ft_format[i] &= ~(F_MINUS | F_PLUS);
						// After the last cell of a FIELDEXIT field was filled, typing over it
						// again is refused until Field Exit.
						if (ft_virgin[i]==false && (display[adr] & 0xff)>0x40
								&& (ft_format[i] & FIELDEXIT) == FIELDEXIT) {
							int x2=adr+1;
							adr_max = ft_address[i]+ft_length[i];
							if (x2 == adr_max) {
								keyboard_bug=true;
								return;
							}
						}
						// Signed fields accept characters only before the sign cell and stop the
						// cursor on the last digit position.
						if ((ft_format[i]&TYPE_MASK) == TYPE_SIGNED) {
							// Field keeps its last position free
							int adj = adr+1;
							if (adj < ft_address[i]+ft_length[i]) {
								if (can_insert_here(i)) {
									if (insert_mode) insert_here(i,adr);
									display[adr] = to_ebcdic((byte) (key & 0xff));
									adj=adr+2;
									if (adj < ft_address[i]+ft_length[i]) { 
										adr_to_cursor(adr + 1);
									}
									else ft_virgin[i]=false;
									ft_format[i] |= MDT_BIT;
								}
							}
							else
							{
								tn5250_main.disp25=true;
								keyboard_bug=true;
							}
						}
						else
						{
							if (can_insert_here(i)) {
								if (insert_mode) {
									insert_here(i,adr);
								}
								display[adr] = to_ebcdic((byte) (key & 0xff));
								if (insert_mode && adr+1 < ft_address[i]+ft_length[i]) {
									adr_to_cursor(adr + 1);
								}

								// Filling the last cell clears ft_virgin.
								if (adr + 1 >= ft_address[i] + ft_length[i]) {
									ft_virgin[i]=false;
								}
								ft_format[i] |= MDT_BIT;
								if (!insert_mode) {
									if (adr + 1 < ft_address[i] + ft_length[i]) {
										adr_to_cursor(adr + 1);
									} else {
										// At the last cell an AUTOENTER field without FIELDEXIT
										// sends Enter and locks; a field that is neither
										// FIELDEXIT, right-adjusted nor signed moves on to the
										// next field; the rest keep the cursor on the last cell.
										if ((ft_format[i] & AUTOENTER) == AUTOENTER && (ft_format[i] & FIELDEXIT) != FIELDEXIT) {
											// Auto enter
											autoenter(AID_ENTER);
											response = true;
											keyboard_open = false;
											x_wait = true;
										} else if ((ft_format[i] & FIELDEXIT) != FIELDEXIT && (ft_format[i] & 7) != RIGHT_BLANK
												&& (ft_format[i] & 7) != RIGHT_ZERO && (ft_format[i] & TYPE_MASK) != TYPE_SIGNED) {
											ft_virgin[i]=true;
											goto_next_field(i);
										}
									}
								}
							}
						}
						redraw=true;
					} else {
						keyboard_bug = true;
						tn5250_main.disp25=true;
					}
					break;
				}
				// Overtype typing redraws only the cell at the old cursor, other edits redraw the
				// whole screen, and nothing is redrawn while pasting.
				if (redraw && tn5250_main.paste_flag==false) {
					if (oldy!=-1)
					{
						update_vram_pos(oldy,oldx);
					}
					else { update_vram(); }
				}
			}
		}
	}
	/**
	 * Moves to the next input field on a different row, stopping if it wraps back to the starting
	 * field; outside a field it searches back as Tab does.
	 */
	void do_new_line() {
		int i = get_field();
		if (i > 0) {
			int lx=cursor_y;
			int first=i;
			while (lx==cursor_y) {
				goto_next_field(i);
				i=get_field();
				if (i==first) break;
			}
		} else {
			i = cursor_to_adr(cursor_x, cursor_y);
			while (i != 0 && get_field_input() == 0) {
				i--;
				adr_to_cursor(i);
			}
			i = get_field();
			if (i != 0 && (ft_format[i] & BYPASS) != BYPASS) {
				goto_next_field(i);
			} else {
				i = 1;
				while (i < MAX_FORMATS && ft_used[i] == true && (ft_format[i] & BYPASS) == BYPASS) {
					i++;
				}
				if ((ft_format[i] & BYPASS) != BYPASS && ft_used[i] == true) {
					adr_to_cursor(ft_address[i]);
				}
			}
		}
	}
	/**
	 * Delete: shifts the cells after the cursor one place left and puts a space at the field end
	 * without moving the cursor; on a signed field's sign cell it nulls that cell.
	 */
	void erase_character() {
		int adr, i;
		int adr_max;
		i = get_field();
		if (i > 0 && (ft_format[i] & BYPASS) != BYPASS) {
			adr = cursor_to_adr(cursor_x, cursor_y);
			adr_max = ft_address[i] + ft_length[i] - 1;
			if ((ft_format[i] & TYPE_MASK) == TYPE_SIGNED) {
				adr_max--;
				if (adr>adr_max) {
					display[adr]=0;
					update_vram();
					return;
				}
			}
			while (++adr <= adr_max) {
				display[adr - 1] = display[adr];
			}
			display[adr - 1] = to_ebcdic(32);
			ft_format[i] |= MDT_BIT;
		}
		update_vram();
	}
	/**
	 * With DUPENABLE, fills from the cursor to the field end with DUP_CHARACTER and tabs on;
	 * otherwise types one DUP_CHARACTER, which legal_input decides on, then tabs.
	 */
	private void do_dup() {
		int field = get_field();
		master_mdt = true;
		if (field != 0 && (ft_format[field] & BYPASS) != BYPASS) {
			if ((ft_format[field] & DUPENABLE) == DUPENABLE) {
				// Fill the rest of the field with DUP characters
				int adr = cursor_to_adr(cursor_x, cursor_y);
				ft_format[field] |= MDT_BIT;
				while (adr < ft_address[field] + ft_length[field]) {
					display[adr++] = DUP_CHARACTER;
				}
				do_local_edit(9,false);
			} else {
				do_local_edit(DUP_CHARACTER,false);
				do_local_edit(9,false);
			}
		}
		update_vram();
	}
	/**
	 * Checks AID keys before do_read. Help state blocks every AID but Help; Record first moves to
	 * the IC position or first input field and only sends when the cursor is already there; Clear
	 * blanks the screen first; Enter checks field exit, mandatory entry and mandatory fill.
	 * Returns the response flag, which can also be true from an earlier reply.
	 */
	boolean keypressed_aid(int key) {
		int save_x;
		int save_y;
		if (!myconfig.param_ignorexhelp && pre_help_state && key != AID_HELP) {
			return false;
		}
		switch (key) {
		case AID_RECORD:
			// Move to the IC position or the first input field; send the cursor when already there
			if (cursor_ic_x==1 && cursor_ic_y==1)
			{
				int i=1; 
				while (i<MAX_FORMATS && ft_used[i]==true && (ft_format[i] & BYPASS)==BYPASS) i++;
				if ((i==MAX_FORMATS)||(ft_used[i]==false))
				{
					save_x=1; save_y=1;
				}
				else
				{
					// Same as adr_to_cursor without clamping: address 164 at 80 columns gives
					// column 5 row 3.
					save_x=ft_address[i];
					save_y=((save_x)/(WIDTH5250));
					save_x=save_x-(save_y*WIDTH5250)+1;
					save_y+=1;
				}
			}
			else
			{
				save_y=cursor_ic_y;
				save_x=cursor_ic_x;
			}
			if (save_y==cursor_y && (save_x==cursor_x))
			{
				make_tnheader(3,TN_PUTGET,0);
				response_data[10]=(byte)cursor_y;
				response_data[11]=(byte)cursor_x;
				response_data[12]=(byte)key;
			}
			else
			{
				cursor_x=save_x;
				cursor_y=save_y;
				check_new_cursor();
			}
			break;
		case 0xbd:
			for (int i = 0; i < X5250SIZE; i++) {
				display[i] = 0;
			}
			update_vram();
			do_read(key);
			break;
		case AID_ENTER:
			{
				int i=get_field();
				if (i>0)
				{
					if (ft_adjusted_flag[i]==false) {
						if (ft_length[i]>1 && myconfig.param_fieldexit)
						{
							if ((ft_format[i]&FIELDEXIT)==FIELDEXIT) {
								if ((ft_format[i]&MDT_BIT)==MDT_BIT) {
									keyboard_bug = true;
									keyboard_bug_fer = true;
									return(false);
								}
							}
						}
					}
				}
			}
			// These checks run only while an MDT read is waiting: a mandatory input field must be
			// modified, and a modified mandatory-fill field (format & 7 == 7) must be full; a
			// failure places the cursor on that field and sends nothing.
			if (read_waiting == READ_MDT || read_waiting == READ_MDT_ALT) {
				int i = 1;
				while (i < MAX_FORMATS && ft_used[i] == true) {
					if ((ft_format[i] & MANDATORY) == MANDATORY && (ft_format[i] & BYPASS) != BYPASS
							&& ((ft_format[i] & TYPE_MASK) != TYPE_MAGNETIC)) {
						// Mandatory entry
						if ((ft_format[i] & MDT_BIT) != MDT_BIT) {
							keyboard_bug = true;
							numeric_bug = false;
							adr_to_cursor(ft_address[i]);
							return (false);
						}
					}
					i++;
				}
				i = 1;
				while (i < MAX_FORMATS && ft_used[i] == true) {
					if ((ft_format[i] & 7) == MANDATORY_FILL && (ft_format[i] & BYPASS) != BYPASS
							&& (ft_format[i] & MDT_BIT) == MDT_BIT && ((ft_format[i] & TYPE_MASK) != TYPE_MAGNETIC)) {
						// Mandatory fill
						if (is_filled(i) == false) {
							keyboard_bug = true;
							numeric_bug = false;
							adr_to_cursor(ft_address[i]);
							return (false);
						}
					}
					i++;
				}
			}
			do_read(key);
			break;
		default:
			do_read(key);
			break;
		}
		return (response);
	}


	/**
	 * Public form of the Field Exit required check used by Tab and Enter; true means the cursor
	 * may not leave the field yet.
	 */
	public boolean fieldexit_stop() {
		int i = get_field();
		if (i > 0 && myconfig.param_fieldexit) {
			if (!ft_adjusted_flag[i] && ft_length[i] >1) {
				int field_format=ft_format[i];
				if ((field_format & FIELDEXIT)==FIELDEXIT
						&& (field_format & MDT_BIT)==MDT_BIT) {
					keyboard_bug = true;
					keyboard_bug_fer=true;
					return true;
				}
			}
		}
		return false;	
	}

	/*
	 * Handles a 5250 function key.
	 * Input : key constant and the key's display name
	 * Return : true when the key triggered a host action (AID, read or local edit)
	 */
	public boolean keypress_5250(int keycode, String keyeventkeyname) {
	    // Entry for function keys. Reset always clears the queue; while locked, keys other than
	    // Reset, Attn and SysReq are queued with type-ahead or dropped; Reset in help state
	    // restores the error row. Returns true for AID keys, Left Delete and a Field Exit that
	    // sent Enter, false for other keys.
	    int field;
	    int cursor_adr;
	    boolean send_r_aid = false;
	    keyboard_bug = false;
	    lastkey_name = "";
	    if (keycode == KEY_RESET) {
	        ahead_list.clear();
	    }
	    // While the keyboard is locked only reset (15), attention (18) and sysreq (20) get through
	    if (keycode != KEY_RESET && keycode != KEY_SYSREQ && keycode != KEY_ATTN && !keyboard_open) {
	        if (myconfig.param_typeahead) {
	            insert_ahead(keycode, 0, false);
	            update_vram();
	        }
	        return false;
	    }
		// A reset while pre_help_state is set restores the saved row from display_help.
		// error_line_y is 1-based, so row 24 on an 80-wide screen starts at index 1840, and the
		// row's WIDTH5250 saved entries are copied.
		if (pre_help_state == true && keycode == KEY_RESET) {
	        pre_help_state = false;
	        if (error_line_y > 0 && error_line_y <= HEIGHT5250) {
	            for(int index=0;index<WIDTH5250;index++)
	            	display[(error_line_y - 1) * WIDTH5250 + index] = display_help[index];
	            update_vram();
	        }
	        insert_mode = false;
	        keyboard_open = true;
	        x_wait = false;
	        return false;
	    }

	    // Reached while locked only by Reset, Attn or SysReq: Reset unlocks and ends waiting, and
	    // the other two go on to their cases.
	    if (keyboard_open == false && keycode != KEY_SYSREQ && keycode != KEY_ATTN) {
	        if (keycode != KEY_RESET) {
	            keyboard_bug = true;
	            return false;
	        } else {
	            keyboard_open = true;
	        	insert_mode = false;
	            x_wait = false;
	            return false;
	        }
	    }

	    switch (keycode) {
        case KEY_NEWLINE:
            do_new_line();
            break;
        case KEY_INSERT:
            insert_mode = !insert_mode;
            break;
        case KEY_NEXT:
            field = get_field();
            // Same field-exit-required check as Tab.
            if (field > 0 && !ft_adjusted_flag[field] && ft_length[field] > 1 && myconfig.param_fieldexit) {
                int field_format = ft_format[field];
                if ((field_format & FIELDEXIT) == FIELDEXIT && (field_format & MDT_BIT) == MDT_BIT) {
                    keyboard_bug = true;
                    keyboard_bug_fer = true;
                    break;
                }
            }
            // Inside a field it moves to the next input field; outside, it searches back to an
            // input field and moves on from there, or goes to the first input field.
            if (field > 0) {
                goto_next_field(field);
            } else {
                cursor_adr = cursor_to_adr(cursor_x, cursor_y);
                while (cursor_adr > 0 && get_field_input() == 0) {
                    cursor_adr--;
                    adr_to_cursor(cursor_adr);
                }
                field = get_field();
                if (field > 0 && (ft_format[field] & BYPASS) != BYPASS) {
                    goto_next_field(field);
                } else {
                    int first_field = 1;
                    while (first_field < MAX_FORMATS && ft_used[first_field] && (ft_format[first_field] & BYPASS) == BYPASS) {
                        first_field++;
                    }
                    if ((ft_format[first_field] & BYPASS) != BYPASS && ft_used[first_field])
                        adr_to_cursor(ft_address[first_field]);
                }
            }
            break;
        case KEY_PREVIOUS:
            field = get_field();
            if (field > 0 && !ft_adjusted_flag[field] && ft_length[field] > 1 && myconfig.param_fieldexit) {
                int field_format = ft_format[field];
                if ((field_format & FIELDEXIT) == FIELDEXIT && (field_format & MDT_BIT) == MDT_BIT) {
                    keyboard_bug = true;
                    keyboard_bug_fer = true;
                    break;
                }
            }
            // Moves to the start of the current field, or to the previous input field when already
            // there.
            if (field > 0) {
                if (ft_address[field] != cursor_to_adr(cursor_x, cursor_y)) {
                    adr_to_cursor(ft_address[field]);
                } else {
                    goto_previous_field(field);
                }
            } else {
                cursor_adr = cursor_to_adr(cursor_x, cursor_y);
                while (cursor_adr > 0 && get_field_input() == 0) {
                    cursor_adr--;
                    adr_to_cursor(cursor_adr);
                }
                field = get_field();
                if (field > 0 && (ft_format[field] & BYPASS) != BYPASS) {
                    adr_to_cursor(ft_address[field]);
                } else {
                    // With no input field behind the cursor, the first input field is used.
                    int last_field = 1;
                    while (last_field < MAX_FORMATS && ft_used[last_field] && (ft_format[last_field] & BYPASS) == BYPASS) {
                        last_field++;
                    }
                    if ((ft_format[last_field] & BYPASS) != BYPASS && ft_used[last_field])
                        adr_to_cursor(ft_address[last_field]);
                }
            }
            break;
        case KEY_LEFTDELETE:
            field = get_field();
            if (field > 0) {
                // At a field start Left Delete goes back a field and lands on its last data cell,
                // before the sign for signed fields; elsewhere it acts as backspace.
                if (ft_address[field] == cursor_to_adr(cursor_x, cursor_y)) {
                    do_local_edit(9, true);
                    field = get_field();
                    if (field > 0) {
                        if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED)
                            adr_to_cursor(ft_address[field] + (ft_length[field] - 2));
                        else
                            adr_to_cursor(ft_address[field] + (ft_length[field] - 1));
                    }
                } else {
                    do_local_edit(8, false);
                }
            }
            return true;
        case KEY_ERASEINPUT:
            erase_all_input();
            break;
        case KEY_DUP:
            do_dup();
            break;
        case KEY_DELETE:
            erase_character();
            break;
        case KEY_BEGIN:
            field = get_field();
            if (field > 0) {
                adr_to_cursor(ft_address[field]);
            }
            break;
        case KEY_END:
            field = get_field();
            if (field > 0) {
                if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED)
                    adr_to_cursor(ft_address[field] + (ft_length[field] - 2));
                else
                    adr_to_cursor(ft_address[field] + (ft_length[field] - 1));
            }
            break;
        case KEY_LAST:
            field = get_field();
            // Example: field 100 length 5 holding A B and three blanks puts the cursor at 102,
            // after the last non-blank; a full field leaves it on the last cell, and an empty one
            // does not move it.
            if (field > 0) {
                int right_adj_start_strip;
                if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED) {
                    right_adj_start_strip = ft_address[field] + (ft_length[field] - 2);
                } else {
                    right_adj_start_strip = ft_address[field] + (ft_length[field] - 1);
                }
                // Find the last non-blank position of the field
                int i;
                for (i = right_adj_start_strip; i >= ft_address[field]; i--) {
                    if (display[i] != 0 && display[i] != 0x40)
                        break;
                }
                if (i >= ft_address[field]) {
                    if (i < right_adj_start_strip)
                        adr_to_cursor(i + 1);
                    else
                        adr_to_cursor(i);
                }
            }
            break;
        case KEY_FIELD_MINUS:
            // Field- falls into the Field Exit and Field+ code with send_r_aid set, which marks
            // the field negative.
            send_r_aid = true;
            // fall through
        case KEY_FIELDEXITENTER:
        case KEY_FIELD_PLUS:
            keyboard_bug_fer = false;
            keyboard_bug = false;
            lastkey_name = keyeventkeyname;
            cursor_adr = cursor_to_adr(cursor_x, cursor_y);
            field = get_field();
            if (field > 0) {
                // Marked even for bypass fields, so Tab and Enter stop demanding Field Exit.
                this.ft_adjusted_flag[field] = true;
            }
            if (field > 0 && (ft_format[field] & BYPASS) != BYPASS) {
                int final_adjusting_adr;
                // A numeric or signed field with a sign cell before the cursor is refused.
                for (final_adjusting_adr = ft_address[field];
                         final_adjusting_adr < cursor_adr
                         && (display[final_adjusting_adr]&0xff)!=to_ebcdic('-')
                         && (display[final_adjusting_adr]&0xff)!=(to_ebcdic('+'));
                         final_adjusting_adr++);
                if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED
                    || (ft_format[field] & TYPE_MASK) == TYPE_NUMERIC) {
                    if (final_adjusting_adr != cursor_adr) {
                        keyboard_bug = true;
                        break;
                    }
                }
                if (send_r_aid)
                    ft_format[field] |= F_MINUS;
                else
                    ft_format[field] |= F_PLUS;
                if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED) {
                    if ((ft_format[field] & MANDATORY) == MANDATORY
                        && (ft_format[field] & BYPASS) != BYPASS
                        && (ft_format[field] & MDT_BIT) == 0) {
                        keyboard_bug = true;
                        break;
                    }
                    // The cell under the cursor is kept when it is the last digit position and the
                    // field's last cell was already typed.
                    if (cursor_adr == ft_address[field] + ft_length[field] - 2 && !this.ft_virgin[field])
                        cursor_adr++;
                    this.ft_virgin[field] = true;
                    // Cells from the cursor up to the sign cell are nulled, the sign cell gets
                    // minus or null, and reformat right-aligns the digits.
                    for (int i = cursor_adr;
                            i < X5250SIZE && i < ft_address[field] + ft_length[field] - 1;
                            i++)
                        display[i] = 0;
                    final_adjusting_adr = ft_address[field] + ft_length[field] - 1;
                    if (send_r_aid == true)
                        display[final_adjusting_adr] = to_ebcdic('-');
                    else
                        display[final_adjusting_adr] = 0;
                    reformat(field);
                    ft_format[field] |= MDT_BIT;
                } else if ((ft_format[field] & TYPE_MASK) == TYPE_NUMERIC) {
                    // Numeric: cells from the cursor on become 0x40; Field- then puts zone D into
                    // the last cell, or for right-adjusted fields into the cell before the cursor,
                    // e.g. F1 F2 F3 with the cursor after F3 turns F3 into D3.
                    if (cursor_adr == ft_address[field] + ft_length[field] - 1
                            && !ft_virgin[field])
                        cursor_adr++;
                    this.ft_virgin[field] = true;
                    int i = cursor_adr;
                    while (i < X5250SIZE && i < ft_address[field] + ft_length[field]) {
                        display[i] = 0x40; 
                        i++;
                    }
                    ft_format[field] |= MDT_BIT; 
                    if (send_r_aid == true
                        && (ft_format[field] & 0x0007) != RIGHT_ZERO
                        && (ft_format[field] & 0x0007) != RIGHT_BLANK)
                        display[i - 1] = (display[i - 1] & ~0xf0) | 0xd0;
                    else if (send_r_aid == true)
                        display[cursor_adr - 1] = (display[cursor_adr - 1] & ~0xf0)
                                | 0xd0;
                } else {
                    if (cursor_adr == ft_address[field] + ft_length[field] - 1
                            && !ft_virgin[field])
                        cursor_adr++;
                    while (cursor_adr < X5250SIZE
                            && cursor_adr < ft_address[field] + ft_length[field]) {
                        display[cursor_adr] = 0x40; 
                        cursor_adr++;
                    }
                    ft_format[field] |= MDT_BIT; 
                    this.ft_virgin[field] = true; 
                }
                // RIGHT_ZERO fills with F0 and RIGHT_BLANK with 0x40, and signed fields with
                // neither code are blank-filled.
                if ((ft_format[field] & 0x0007) == RIGHT_ZERO)
                    right_adjust(field, 0xf0);
                else if ((ft_format[field] & 0x0007) == RIGHT_BLANK)
                    right_adjust(field, 0x40);
                else if ((ft_format[field] & TYPE_MASK) == TYPE_SIGNED)
                    right_adjust(field, 0x40);
                update_vram(); 
                // Without AUTOENTER, and except for Field Exit Enter, the cursor moves to the next
                // field and nothing is sent; otherwise Enter goes out and the keyboard locks.
                if ((ft_format[field] & AUTOENTER) != AUTOENTER && keycode != KEY_FIELDEXITENTER) {
                    this.ft_virgin[field] = true;
                    goto_next_field(field);
                    break;
                }
                autoenter(AID_ENTER); 
                x_wait = true;
                keyboard_open = false;
            } else {
                break;
            }
            return true;
        case KEY_ENTER:
            {
                lastkey_name=keyeventkeyname;
        		// When tn5250_main.st is null or its eor_mode is off, the whole reply is the
        		// single byte 0x0A instead of a 5250 record.
        		if (tn5250_main.st!=null && tn5250_main.st.eor_mode)
        			keypressed_aid(AID_ENTER);
        		else {
	       			response_data=new byte[1];
	    			response_data[0]=0x0A;
	    			response=true;
        		}
        	}
        	return true;
        case KEY_ATTN:
            lastkey_name=keyeventkeyname;
            do_read(ATTN); 
            return true;
        case KEY_PRINT:
            lastkey_name=keyeventkeyname;
            do_read(AID_PRINT); 
            return true;
        case KEY_SYSREQ: 
            lastkey_name=keyeventkeyname;
            do_read(SYSREQ); 
            return true;
        case KEY_HELP: 
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_HELP); 
            return true;
        case KEY_F1: 
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF1); 
            return true;
        case KEY_F2:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF2); 
            return true;
        case KEY_F3:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF3); 
            return true;
        case KEY_F4:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF4); 
            return true;
        case KEY_F5:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF5); 
            return true;
        case KEY_F6:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF6); 
            return true;
        case KEY_F7:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF7); 
            return true;
        case KEY_F8:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF8); 
            return true;
        case KEY_F9:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF9); 
            return true;
        case KEY_F10:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF10); 
            return true;
        case KEY_F11:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF11); 
            return true;
        case KEY_F12:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF12); 
            return true;
        case KEY_F13:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF13); 
            return true;
        case KEY_F14:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF14); 
            return true;
        case KEY_F15:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF15); 
            return true;
        case KEY_F16:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF16); 
            return true;
        case KEY_F17:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF17); 
            return true;
        case KEY_F18:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF18); 
            return true;
        case KEY_F19:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF19); 
            return true;
        case KEY_F20:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF20); 
            return true;
        case KEY_F21:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF21); 
            return true;
        case KEY_F22:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF22); 
            return true;
        case KEY_F23:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF23); 
            return true;
        case KEY_F24:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_PF24);
            return true;
        case KEY_CLEAR:
            lastkey_name=keyeventkeyname;
            keypressed_aid(AID_CLEAR); 
            return true;
        case KEY_RESET:
            insert_mode = false;
            lastkey_name=keyeventkeyname;
            ahead_list.clear();
            break;
	    case KEY_RECORD:
	    	lastkey_name=keyeventkeyname;
	    	keypressed_aid(AID_RECORD); 
            return true;
	    case KEY_PGUP:
	    	lastkey_name=keyeventkeyname;
	    	// Page Up sends the scroll-down AID and Page Down the scroll-up AID.
	    	keypressed_aid(AID_SCROLL_DOWN); 
	    	return true;
		case KEY_PGDN:
	    	lastkey_name=keyeventkeyname;
	    	keypressed_aid(AID_SCROLL_UP); 
			return true;
	    default:
	        return false;
	    }
	    return false;
	}
	
	/**
	 * Loads the table for a code page number; any number without a table, e.g. 500, falls back to
	 * 037.
	 */
	public void load_ebcdic_language(int ebcdic_language) {
		switch(ebcdic_language)
		{
			case 37:	{
							load_ebcdic_file(ebcdic_037);
							break;
						}						
			case 273:	{
							load_ebcdic_file(ebcdic_273);
							break;
						}
			case 274:	{
							load_ebcdic_file(ebcdic_274);
							break;
						}
			case 277:	{
							load_ebcdic_file(ebcdic_277);
							break;
						}
			case 278:	{
							load_ebcdic_file(ebcdic_278);
							break;
						}
			case 280:	{
							load_ebcdic_file(ebcdic_280);
							break;
						}
			case 284:	{
							load_ebcdic_file(ebcdic_284);
							break;
						}
			case 285:	{
							load_ebcdic_file(ebcdic_285);
							break;
						}
			case 297:	{
							load_ebcdic_file(ebcdic_297);
							break;
						}
			case 870:	{
							load_ebcdic_file(ebcdic_870);
							break;
						}
			default:	{
							load_ebcdic_file(ebcdic_037);
						}
		}
	}
			
	private void help_error(int errorcode)
	{
	}
	
   	private boolean isLetter(char ch) {
   		return true;
   	}
    
    /**
     * Only positive bytes count as true, so 1 is true and 0x80-0xFF, being negative, are false.
     */
    private boolean return_bool(byte value) {
	   	if (value>0)
	   		return true;
	   	else
	   		return false;
    }
    
    private byte return_byte(boolean flag)
    {
    	if (flag)
    		return 1;
    	else
    		return 0;
    }
    
    /**
     * Value of one hex digit in either case, e.g. 'c' gives 12; any other character gives 0.
     */
    public int to_int(char value) {
    	if (value>=0x30 && value<=0x39)
    		return value - 0x30;
    	if (value>=0x41 && value<=0x46)
    		return value - 0x41 + 10;
     	if (value>=0x61 && value<=0x66)
    		return value - 0x61 + 10;
     	return 0;
    }
}
