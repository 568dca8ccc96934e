package dk.jalvilio.tn5250;

import java.util.ArrayList;
import java.util.List;

public class tnvt {

	/**
	 * One key queued while the keyboard is locked.
	 */
	static class ahead_data {
		public int key;
		public int fkey;
		public boolean shift;
	}

	public List<ahead_data> ahead_list = new ArrayList<ahead_data>();
	private boolean response;
	private byte[] response_data;
	private MySessionActivity tn5250_main;
	/**
	 * This is the saved copy of the error row, restored by reset while pre_help_state is set.
	 */
	private int[] display_help = new int[133];
	/**
	 * Field tables are parallel arrays indexed by field number from 1. A 0 from get_field() means
	 * the cursor is in no field.
	 */
	private boolean[] ft_used;
	private int[] ft_address;
	private int[] ft_format;
	private int[] ft_length;
	private boolean[] ft_adjusted_flag;
	private boolean[] ft_virgin;
	private boolean insert_mode;
	private String lastkey_name;
	public boolean keyboard_open;
	public boolean keyboard_bug;
	public boolean keyboard_bug_fer;
	public int WIDTH5250;
	public int HEIGHT5250;
	private int X5250SIZE;
	public int cursor_y;
	public int cursor_x;
	/**
	 * Screen cells are stored row by row at index (row - 1) * WIDTH5250 + offset. Writes in the
	 * field-exit code stop at X5250SIZE.
	 */
	private int[] display;
	public boolean x_wait;
	public boolean pre_help_state;
	private int error_line_y;


	/**
	 * Returns true and sets keyboard_bug and keyboard_bug_fer when all of these hold:
	 * param_fieldexit is on, and the cursor is in a field that is longer than one cell, not yet
	 * adjusted, and has bits 0x0040 and 0x0800 set. Cases 3 and 4 repeat this test inline.
	 */
	public boolean fieldexit_stop() {
		int i = get_field();
		if (i > 0 && myconfig.param_fieldexit) {
			if (!ft_adjusted_flag[i] && ft_length[i] >1) {
				int field_format=ft_format[i];
				if ((field_format & 0x0040)==0x0040
						&& (field_format & 0x0800)==0x0800) {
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
	    int field;
	    int cursor_adr;
	    boolean send_r_aid = false;
	    keyboard_bug = false;
	    lastkey_name = "";
	    // Reset drops queued type-ahead keys first, even when the keyboard is locked.
	    if (keycode == 0x0f) {
	        ahead_list.clear();
	    }
	    // While the keyboard is locked only reset (15), attention (18) and sysreq (20) get through
	    if (keycode != 0x0f && keycode != 20 && keycode != 18 && !keyboard_open) {
	        // Other keys pressed while locked are queued only when param_typeahead is on, with
	        // fkey 0 and no shift. Either way the key is not acted on now.
	        if (myconfig.param_typeahead) {
	            insert_ahead(keycode, 0, false);
	            update_vram();
	        }
	        return false;
	    }
		// A reset while pre_help_state is set restores the saved row from display_help.
		// error_line_y is 1-based, so row 24 on an 80-wide screen starts at index 1840, and all
		// 133 saved entries are copied.
		if (pre_help_state == true && keycode == 0x0f) {
	        pre_help_state = false;
	        if (error_line_y > 0 && error_line_y <= HEIGHT5250) {
	            for(int index=0;index<display_help.length;index++)
	            	display[(error_line_y - 1) * WIDTH5250 + index] = display_help[index];
	            update_vram();
	        }
	        insert_mode = false;
	        keyboard_open = true;
	        x_wait = false;
	        return false;
	    }

	    // Only reset, attention and sysreq get here with the keyboard locked. A reset on a locked
	    // keyboard unlocks it, ends insert mode and clears x_wait, and returns before case 15
	    // runs.
	    if (keyboard_open == false && keycode != 20 && keycode != 18) {
	        if (keycode != 0x0f) {
	            keyboard_bug = true;
	            return false;
	        } else {
	            keyboard_open = true;
	        	insert_mode = false;
	            x_wait = false;
	            return false;
	        }
	    }

	    // Cursor moves, insert toggle, erase, dup, new line and reset return false. Case 5 and the
	    // AID and read keys return true.
	    switch (keycode) {
        case 1:
            do_new_line();
            break;
        case 2:
            insert_mode = !insert_mode;
            break;
        case 3:
            field = get_field();
            // This is the same test as fieldexit_stop; the key is refused while it holds.
            if (field > 0 && !ft_adjusted_flag[field] && ft_length[field] > 1 && myconfig.param_fieldexit) {
                int field_format = ft_format[field];
                if ((field_format & 0x0040) == 0x0040 && (field_format & 0x0800) == 0x0800) {
                    keyboard_bug = true;
                    keyboard_bug_fer = true;
                    break;
                }
            }
            if (field > 0) {
                goto_next_field(field);
            } else {
                cursor_adr = cursor_to_adr(cursor_x, cursor_y);
                // Outside a field, the cursor moves back one address at a time until
                // get_field_input() is non-zero or address 0 is reached.
                while (cursor_adr > 0 && get_field_input() == 0) {
                    cursor_adr--;
                    adr_to_cursor(cursor_adr);
                }
                field = get_field();
                if (field > 0 && (ft_format[field] & 0x2000) != 0x2000) {
                    goto_next_field(field);
                } else {
                    int first_field = 1;
                    // Field slots start at 1, and the scan stops at the first unused slot or at
                    // 300. So ft_used and ft_format need at least 301 entries, and the cursor
                    // lands on the first used field without bit 0x2000.
                    while (first_field < 300 && ft_used[first_field] && (ft_format[first_field] & 0x2000) == 0x2000) {
                        first_field++;
                    }
                    if ((ft_format[first_field] & 0x2000) != 0x2000 && ft_used[first_field])
                        adr_to_cursor(ft_address[first_field]);
                }
            }
            break;
        case 4:
            field = get_field();
            if (field > 0 && !ft_adjusted_flag[field] && ft_length[field] > 1 && myconfig.param_fieldexit) {
                int field_format = ft_format[field];
                if ((field_format & 0x0040) == 0x0040 && (field_format & 0x0800) == 0x0800) {
                    keyboard_bug = true;
                    keyboard_bug_fer = true;
                    break;
                }
            }
            if (field > 0) {
                if (ft_address[field] != cursor_to_adr(cursor_x, cursor_y)) {
                    adr_to_cursor(ft_address[field]);
                } else {
                    // The key moves to the previous field only when the cursor is already at the
                    // field start. Otherwise it goes to the start of the current field.
                    goto_previous_field(field);
                }
            } else {
                cursor_adr = cursor_to_adr(cursor_x, cursor_y);
                while (cursor_adr > 0 && get_field_input() == 0) {
                    cursor_adr--;
                    adr_to_cursor(cursor_adr);
                }
                field = get_field();
                if (field > 0 && (ft_format[field] & 0x2000) != 0x2000) {
                    adr_to_cursor(ft_address[field]);
                } else {
                    // Despite its name, this fallback scans forward from slot 1 and picks the
                    // first used field without bit 0x2000, the same as field advance.
                    int last_field = 1;
                    while (last_field < 300 && ft_used[last_field] && (ft_format[last_field] & 0x2000) == 0x2000) {
                        last_field++;
                    }
                    if ((ft_format[last_field] & 0x2000) != 0x2000 && ft_used[last_field])
                        adr_to_cursor(ft_address[last_field]);
                }
            }
            break;
        case 5:
            field = get_field();
            if (field > 0) {
                if (ft_address[field] == cursor_to_adr(cursor_x, cursor_y)) {
                    // At the field start, local edit 9 runs and the cursor moves to the end of the
                    // field it is then in. Elsewhere local edit 8 runs. This case returns true
                    // even outside any field.
                    do_local_edit(9, true);
                    field = get_field();
                    if (field > 0) {
                        // The field end is the last cell, or the cell before it when all of bits
                        // 0x0700 are set. Example: address 100 and length 10 give 109, or 108.
                        if ((ft_format[field] & 0x0700) == 0x0700)
                            adr_to_cursor(ft_address[field] + (ft_length[field] - 2));
                        else
                            adr_to_cursor(ft_address[field] + (ft_length[field] - 1));
                    }
                } else {
                    do_local_edit(8, false);
                }
            }
            return true;
        case 6:
            erase_all_input();
            break;
        case 7:
            do_dup();
            break;
        case 8:
            erase_character();
            break;
        case 9:
            field = get_field();
            if (field > 0) {
                adr_to_cursor(ft_address[field]);
            }
            break;
        case 10:
            field = get_field();
            if (field > 0) {
                if ((ft_format[field] & 0x0700) == 0x0700)
                    adr_to_cursor(ft_address[field] + (ft_length[field] - 2));
                else
                    adr_to_cursor(ft_address[field] + (ft_length[field] - 1));
            }
            break;
        case 11:
            field = get_field();
            if (field > 0) {
                int right_adj_start_strip;
                if ((ft_format[field] & 0x0700) == 0x0700) {
                    right_adj_start_strip = ft_address[field] + (ft_length[field] - 2);
                } else {
                    right_adj_start_strip = ft_address[field] + (ft_length[field] - 1);
                }
                // Find the last non-blank position of the field
                int i;
                // Scan back from the end position for the last cell that is neither 0 nor 0x40.
                for (i = right_adj_start_strip; i >= ft_address[field]; i--) {
                    if (display[i] != 0 && display[i] != 0x40)
                        break;
                }
                // The cursor goes one past that cell but never past the end position, so a field
                // at 100 of length 10 with its last character at 104 gives 105. An all-blank field
                // leaves the cursor where it was.
                if (i >= ft_address[field]) {
                    if (i < right_adj_start_strip)
                        adr_to_cursor(i + 1);
                    else
                        adr_to_cursor(i);
                }
            }
            break;
        // Key 16 differs from 13 and 17 only in marking the field 0x8000 and writing a minus sign
        // or a 0xD zone.
        case 16:
            send_r_aid = true;
            // fall through
        case 13:
        case 17:
            keyboard_bug_fer = false;
            keyboard_bug = false;
            lastkey_name = keyeventkeyname;
            cursor_adr = cursor_to_adr(cursor_x, cursor_y);
            field = get_field();
            if (field > 0) {
                // This is set before any rejection below. A rejected exit still counts as
                // adjusted, so fieldexit_stop stops blocking this field.
                this.ft_adjusted_flag[field] = true;
            }
            if (field > 0 && (ft_format[field] & 0x2000) != 0x2000) {
                int final_adjusting_adr;
                // This stops at the first EBCDIC '-' or '+' before the cursor. When there is none,
                // final_adjusting_adr ends equal to cursor_adr.
                for (final_adjusting_adr = ft_address[field];
                         final_adjusting_adr < cursor_adr
                         && (display[final_adjusting_adr]&0xff)!=to_ebcdic('-')
                         && (display[final_adjusting_adr]&0xff)!=(to_ebcdic('+'));
                         final_adjusting_adr++);
                // For 0x0700 and 0x0300 formats, a '-' or '+' already typed before the cursor
                // rejects the key. The break leaves the switch, so the method returns false.
                if ((ft_format[field] & 0x0700) == 0x0700
                    || (ft_format[field] & 0x0700) == 0x0300) {
                    if (final_adjusting_adr != cursor_adr) {
                        keyboard_bug = true;
                        break;
                    }
                }
                // The 0x8000 or 0x4000 mark is set before the 0x0700 check below, so it stays on
                // the field even when the key is rejected there.
                if (send_r_aid)
                    ft_format[field] |= 0x8000;
                else
                    ft_format[field] |= 0x4000;
                if ((ft_format[field] & 0x0700) == 0x0700) {
                    if ((ft_format[field] & 8) == 8
                        && (ft_format[field] & 0x2000) != 0x2000
                        && (ft_format[field] & 0x0800) == 0) {
                        keyboard_bug = true;
                        break;
                    }
                    // If the cursor is on the last data cell of a field not yet marked virgin,
                    // step past it so that cell keeps its character. Example: address 100 and
                    // length 10 give 108, so nothing before the final cell 109 is cleared.
                    if (cursor_adr == ft_address[field] + ft_length[field] - 2 && !this.ft_virgin[field])
                        cursor_adr++;
                    this.ft_virgin[field] = true;
                    // Cells from the cursor up to, but not including, the final cell become 0. The
                    // final cell holds the sign written next.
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
                    ft_format[field] |= 0x0800;
                } else if ((ft_format[field] & 0x0700) == 0x0300) {
                    if (cursor_adr == ft_address[field] + ft_length[field] - 1
                            && !ft_virgin[field])
                        cursor_adr++;
                    this.ft_virgin[field] = true;
                    int i = cursor_adr;
                    while (i < X5250SIZE && i < ft_address[field] + ft_length[field]) {
                        display[i] = 0x40; 
                        i++;
                    }
                    ft_format[field] |= 0x0800; 
                    // This sets the high nibble of a cell to 0xD, so 0xF5 becomes 0xD5. Formats 5
                    // and 6 take it on the cell before the cursor; the others take it on the last
                    // cell of the field.
                    if (send_r_aid == true
                        && (ft_format[field] & 0x0007) != 5
                        && (ft_format[field] & 0x0007) != 6)
                        display[i - 1] = (display[i - 1] & ~0xf0) | 0xd0;
                    else if (send_r_aid == true)
                        display[cursor_adr - 1] = (display[cursor_adr - 1] & ~0xf0)
                                | 0xd0;
                } else {
                    if (cursor_adr == ft_address[field] + ft_length[field] - 1
                            && !ft_virgin[field])
                        cursor_adr++;
                    // Other formats blank the field with 0x40 from the cursor to its end.
                    while (cursor_adr < X5250SIZE
                            && cursor_adr < ft_address[field] + ft_length[field]) {
                        display[cursor_adr] = 0x40; 
                        cursor_adr++;
                    }
                    ft_format[field] |= 0x0800; 
                    this.ft_virgin[field] = true; 
                }
                // The right-adjust fill is 0xF0 for low bits 5, and 0x40 for 6 or for the 0x0700
                // format.
                if ((ft_format[field] & 0x0007) == 5)
                    right_adjust(field, 0xf0);
                else if ((ft_format[field] & 0x0007) == 6)
                    right_adjust(field, 0x40);
                else if ((ft_format[field] & 0x0700) == 0x0700)
                    right_adjust(field, 0x40);
                update_vram(); 
                // With bit 0x80 clear, keys 16 and 17 only move to the next field and return
                // false. Key 13, or a field with bit 0x80 set, sends AID 241 and locks the
                // keyboard.
                if ((ft_format[field] & 0x80) != 0x80 && keycode != 13) {
                    this.ft_virgin[field] = true;
                    goto_next_field(field);
                    break;
                }
                autoenter(241); 
                x_wait = true;
                keyboard_open = false;
            } else {
                // Outside a field, or in a field with bit 0x2000, the key changes nothing on
                // screen and returns false.
                break;
            }
            return true;
        case 46:
            {
                lastkey_name=keyeventkeyname;
        		// In EOR mode the key goes out as AID 0xF1. Otherwise the single byte 0x0A is left
        		// in response_data and response is set.
        		if (tn5250_main.st!=null && tn5250_main.st.eor_mode)
        			keypressed_aid(0xf1);
        		else {
	       			response_data=new byte[1];
	    			response_data[0]=0x0A;
	    			response=true;
        		}
        	}
        	return true;
        case 18:
            lastkey_name=keyeventkeyname;
            do_read(2); 
            return true;
        case 19:
            lastkey_name=keyeventkeyname;
            do_read(0xf6); 
            return true;
        case 20: 
            lastkey_name=keyeventkeyname;
            do_read(4); 
            return true;
        case 21: 
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xf3); 
            return true;
        case 22: 
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x31); 
            return true;
        case 23:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x32); 
            return true;
        case 24:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x33); 
            return true;
        case 25:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x34); 
            return true;
        case 26:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x35); 
            return true;
        case 27:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x36); 
            return true;
        case 28:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x37); 
            return true;
        case 29:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x38); 
            return true;
        case 30:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x39); 
            return true;
        case 31:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x3a); 
            return true;
        case 32:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x3b); 
            return true;
        case 33:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0x3c); 
            return true;
        case 34:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb1); 
            return true;
        case 35:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb2); 
            return true;
        case 36:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb3); 
            return true;
        case 37:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb4); 
            return true;
        case 38:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb5); 
            return true;
        case 39:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb6); 
            return true;
        case 40:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb7); 
            return true;
        case 41:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb8); 
            return true;
        case 42:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xb9); 
            return true;
        case 43:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xba); 
            return true;
        case 44:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xbb); 
            return true;
        case 45:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xbc);
            return true;
        case 47:
            lastkey_name=keyeventkeyname;
            keypressed_aid(0xbd); 
            return true;
        // This case is reached only with the keyboard open.
        case 15:
            insert_mode = false;
            lastkey_name=keyeventkeyname;
            ahead_list.clear();
            break;
	    case 48:
	    	lastkey_name=keyeventkeyname;
	    	keypressed_aid(0xf8); 
            return true;
	    case 49:
	    	lastkey_name=keyeventkeyname;
	    	keypressed_aid(0xf4); 
	    	return true;
		case 50:
	    	lastkey_name=keyeventkeyname;
	    	keypressed_aid(0xf5); 
			return true;
	    default:
	        return false;
	    }
	    return false;
	}
	
	/**
	 * Unknown code pages fall back to 037.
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
     * Only positive bytes count as true. Bytes 0x80 to 0xFF are negative in Java and give false.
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
     * Converts a hex digit to its value, so 'c' gives 12. Any other character gives 0, the same as
     * '0'.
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
