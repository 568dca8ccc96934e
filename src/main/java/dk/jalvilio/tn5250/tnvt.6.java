package dk.jalvilio.tn5250;

import android.util.Log;

// Write-to-display order parsing, field lookup and cursor movement, and field editing.
// Uses these members declared elsewhere in this class:
//   private int cursor_to_adr(int i, int i1)
//   private void new_screen_size(int i)
//   private int to_ebcdic(int i)
//   private void save_normal_data(int i, int i1)
//   private int build_read()
//   private int build_read_mdt(boolean z)
//   private void do_cc1(int i)
//   private void do_cc2(int i)
//   private void make_tnheader(int i, int i1, int i2)
//   private boolean save_field(int i, int i1, int i2, int i3, int i4, int i5)
//   private void check_new_cursor()
//   void update_vram()
//   private boolean isLetter(char c)
public class tnvt {
	private int[] ft_format; // Field Table vars
	private int[] ft_address;
	private int[] ft_length;
	private boolean[] ft_used;
	private int[] ft_control2;

	private byte[] response_data;

	private int soh_data;
	private int aidkey;
	private boolean prog_error;
	private int prog_error_index;
	public boolean alternate;
	private boolean insert_mode;
	public boolean keyboard_open;
	private boolean last_adr_1_0;
	public int WIDTH5250, HEIGHT5250;
	private int X5250SIZE;
	public int cursor_y, cursor_x;
	private int cursor_ic_y, cursor_ic_x;
	private boolean ic_order_in_frame;
	private int mc_cursor_x, mc_cursor_y;
	private boolean mc_flag;
	private int buffer_adr;
	private boolean graphics_mode;
	
	private int[] display;
	private int datasize;
	private int soh_pointer;
	private int read_waiting;
	private int[] read_buffer;
	public boolean x_wait;
	private int error_line_y;
	private boolean response;


	private int do_wtd(String str, int loc, int strlen) {
		int j;
		
		if (loc+1 > strlen) {prog_error = true; prog_error_index=loc; return strlen;}

		do_cc1(str.charAt(loc++));

		// local copy; the orders below only change this copy
		boolean kbd_open = keyboard_open;
		last_adr_1_0 = false;
		
		char tmp0 = str.charAt(loc++); // CC2 - Comand char 2
		int first_order = loc;

		int last_field=-1;
		while (loc <= strlen) {

			char tmp1 = str.charAt(loc);
			if (tmp1 == 0x04) break; // Escape - end of the WTD orders

			if (graphics_mode)
			{
				if (tmp1 ==0x95) graphics_mode=false;
				loc++;
			}				
			else
			{

			switch (tmp1) {
			case 0x01 : // SOH / StartOfHeading
				if (loc+1>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				int l = str.charAt(loc + 1);
				if (loc+1+l > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				soh_data = 0;
				if (l >= 3)
					soh_pointer = str.charAt(loc + 4);
				if (l >= 4) {
					char tmp2 = str.charAt(loc + 5);
					if (tmp2 > 0 && tmp2 <= HEIGHT5250) {
						error_line_y = tmp2;
					}
					if (l >= 5 && loc + 8 <= strlen)
						soh_data = (str.charAt(loc + 6) << 16)
								+ (str.charAt(loc + 7) << 8)
								+ str.charAt(loc + 8);
				}
				loc += l + 2;
				for (j = 0; j < 300; j++)
					ft_used[j] = false;
				cursor_ic_x = 1;
				cursor_ic_y = 1;
				mc_flag = false;
				kbd_open = false;				
				break;
			case 0x02 : // RA / Repeat to Address
				if ((loc+3)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
								
				int org_buffer_adr = buffer_adr;
				int to_adr = cursor_to_adr(str.charAt(loc + 2), str.charAt(loc + 1));

				if (to_adr>=X5250SIZE || to_adr<org_buffer_adr) {prog_error=true;prog_error_index=loc;return strlen;}
				
				char tmp4 = str.charAt(loc+3);
				while (buffer_adr <= to_adr)
					display[buffer_adr++] = tmp4 & 0xffff;

				for (j = 0; j < 300; j++) {
					if (ft_used[j]) {
						if (ft_address[j] - 1 >= org_buffer_adr
								&& ft_address[j] - 1 < buffer_adr) {
							if (buffer_adr != 0
									&& (ft_control2[j] & 0x8600) != 0x8600) {
								ft_format[j] |= 0x2000;
								ft_length[j] = 0;
								ft_format[j] &= ~0x800;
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
			case 0x11 : // SBA / Set Buffer Address
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}

				int new_adr = cursor_to_adr(str.charAt(loc + 2), str.charAt(loc + 1));
				last_adr_1_0 = str.charAt(loc + 2) == 0 && str.charAt(loc + 1) == 1;
				loc += 3;
				if (new_adr < X5250SIZE)
					buffer_adr = new_adr;
				last_field = -1;
				break;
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
					save_normal_data(0, tmp1);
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
			case 0x14 : // Move Cursor
				if ((loc+2)>strlen) {prog_error=true;prog_error_index=loc;return strlen;}
				
				mc_flag = true;
				mc_cursor_y = str.charAt(loc + 1);
				mc_cursor_x = str.charAt(loc + 2);
				loc += 3;
				kbd_open = true;
				break;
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
				if (last_field != -1)
					buffer_adr = last_field + 1;
				boolean saved;
				if (last_adr_1_0)
					saved = save_field(fcw1, fcw2, ffw, str.charAt(p), 0, fld_len);
				else
					saved = save_field(fcw1, fcw2, ffw, str.charAt(p), buffer_adr + 1, fld_len);
				display[buffer_adr] = str.charAt(p) << 16 | 0x8000000;
				int fld_end = buffer_adr + fld_len;
				if (fld_end + 1 < X5250SIZE) {
					if (saved)
						display[fld_end + 1] = 0x8200000; // attribute 0x20 after the field
					last_field = fld_end;
				}
				buffer_adr++;
				if (buffer_adr >= X5250SIZE)
					buffer_adr = 0;
				loc = p + 3;
				break;
			default :
				if (datasize == 2) {
					if (tmp1 < 0x40) {
						save_normal_data(0, tmp1);
						datasize = 1;
						loc++;
					} else 					{
						if (loc+1 > strlen) {prog_error=true;prog_error_index=loc;return strlen;}
												
						save_normal_data(tmp1, str.charAt(loc + 1));
						loc += 2;
					}
				} else {
					save_normal_data(0, tmp1);
					loc++;
				}
			}
			} // not graphics   
		}
		if (!ic_order_in_frame && (!kbd_open || cursor_x == 1 && cursor_y == 1)) {
			// put the cursor on the first field which supports entry,
			// or at 1,1 if there is none
			int firstfield = 1;
			while (firstfield < 300 && ft_used[firstfield]
					&& (ft_format[firstfield] & 0x2000) == 0x2000)
				firstfield++;
			if ((ft_format[firstfield] & 0x2000) != 0x2000
					&& ft_used[firstfield]) {
				adr_to_cursor(ft_address[firstfield]);
			} else {
				cursor_x = 1;
				cursor_y = 1;
			}
		}
		do_cc2(tmp0);
		return loc;
	}

	public void init_all() {
		int j;
		for (j = 0; j < 3564; j++)
			 {
				 display[j] = 0;
			 }
		for (j = 0; j < 300; j++)
			ft_used[j] = false;
		error_line_y = HEIGHT5250;
		insert_mode = false;
		read_waiting = 0;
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
		if (response) {
			response = false;
			if (aidkey != 2 && aidkey != 4 && aidkey != 0)
				x_wait = true;
			return response_data;
		} else {
			return new byte[0];
		}
	}

	// search for field we are in
	// return 0 if no field is found, return fieldnr if we are in one
	int get_field() {
		int adr = cursor_to_adr(cursor_x, cursor_y);
		int j = 1, len;
		while (j < 300 && ft_used[j]) {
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
		int adr = cursor_to_adr(x, y);
		int j = 1, len;
		while (j < 300 && ft_used[j]) {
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
		int adr = cursor_to_adr(cursor_x, cursor_y);
		int j = 1, len;
		while (j < 300 && ft_used[j]) {
			len = ft_length[j];
			if (adr >= ft_address[j] && adr < ft_address[j] + len)
				if ((ft_format[j] & 0x2000) != 0x2000)
					return j;
				else
					return 0;
			j++;
		}
		return 0;
	}

	private void erase_all_input() {
		int i = 1;
		int adr;
		
		for (i = 1; i < 300; i++) {
			if (!ft_used[i])
				break;
			if ((ft_format[i] & 0x800) == 0x800) {
				adr = ft_address[i];
				for (int j = 0; j < ft_length[i]; j++)
					display[adr++] = 0;
			}
		}
		if (cursor_ic_x == 1 && cursor_ic_y == 1) {
			i = 1;
			while (i < 300 && ft_used[i]
					&& (ft_format[i] & 0x2000) == 0x2000)
				i++;
			if ((ft_format[i] & 0x2000) != 0x2000) {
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

	private boolean is_filled(int i) {
		int j = ft_address[i];
		int len = j + ft_length[i] - 1;
		if ((ft_format[i] & 0x700) == 0x700)
			len--;
		for (; j <= len; j++) {
			if ((display[j] & 0xffff) == 0)
				return false;
		}
		return true;
	}

	private void right_adjust(int field, int key) {
		int len = ft_length[field];
		int adr = ft_address[field] + len - 1;
		int tmp;
		if ((ft_format[field] & 0x700) == 0x700) {
			len--;
			adr--;
		}
		int[] tmpbuf = new int[len];

		for (int j = 0; j < len; j++)
			tmpbuf[j] = key;

		tmp = ft_address[field];
		while (tmp <= adr) {
			if (display[tmp] == 0
					|| ((display[tmp] & 0xffff) == to_ebcdic(' ')))
				tmp++;
			else
				break;
		}
		if (tmp > adr) {
			if (key == 0xf0) {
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
		ft_format[field] |= 0x800;
	}

	public boolean do_goto(int x, int y) {
		
		cursor_x = x;
		cursor_y = y;

		return ((x>=1) && (x<=WIDTH5250) && (y>=1) && (y<=HEIGHT5250));
		
	}

	public int get_field_pos() {
		return get_field();
	}

	public boolean do_goto_field(int x) {
		goto_next_field(x);
		
		return true;		
	}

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

	private boolean legal_input(int k, int field) {
		if ((ft_format[field] & 0x2000) == 0x2000)
			return false;

		switch (ft_format[field] & 0x700) {
		case 0x100 : // ALPHA
			if (isLetter((char)k))
				return true;
			if (k == ',' || k == '.' || k == '-' || k == ' ')
				return true;
			return false;
		case 0x300 : // NUMERIC/Only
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
			if ((k >= '0' && k <= '9') || k == 0x1c)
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

	private void autoenter(int k) {
		int len;
		if (read_waiting == 1)
			len = build_read();
		else
			len = build_read_mdt(false);

		make_tnheader(len + 2 + 1, 3, 0);
		response_data[10] = (byte)cursor_y;
		response_data[11] = (byte)cursor_x;
		response_data[12] = (byte)k;
		for (int j = 0; j < len; j++)
			response_data[j + 13] = (byte)read_buffer[j];
	}

	private void insert_here(int field, int cur_adr) {
		int len = ft_length[field] + ft_address[field] - 1;
		if ((ft_format[field] & 0x700) == 0x700)
			len--;
		while (len > cur_adr) {
			display[len] = display[len - 1];
			len--;
		}
		return;
	}

	private void goto_next_field(int field) {
		int il = field + 1;

		if (il >= 300)
			il = 1;
		while (il != field && ((!ft_used[il] || (ft_format[il] & 0x2000) == 0x2000)))
			if (++il >= 300)
				il = 1;
		adr_to_cursor(ft_address[il]);
	}
}
