package dk.jalvilio.tn5250;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class tnvt {
	private byte[] response_data;
	private tnvid vram;
	public boolean keyboard_open;
	public boolean keyboard_bug;
	public boolean keyboard_bug_fer;
	private int[] display;
	public int WIDTH5250;
	public int HEIGHT5250;
	private int X5250SIZE;
	public int cursor_y;
	public int cursor_x;
	boolean numeric_bug;
	private int cursor_ic_x;
	private MySessionActivity tn5250_main;
	private int cursor_ic_y;
	private boolean[] ft_used;
	private int[] ft_address;
	private int[] ft_format;
	private int[] ft_length;
	private boolean[] ft_adjusted_flag;
	private boolean[] ft_virgin;
	private boolean insert_mode;
	// 5250 device states.
	private int read_waiting;
	private boolean master_mdt;
	public boolean x_wait;
	public boolean pre_help_state;
	private boolean response;
	private int[] ebcdic_ascii;
	private int[] att_table;
	
	static class ahead_data {
		public int fkey;
		public int key;
		public boolean shift;
	}
	public List<ahead_data> ahead_list = new ArrayList<ahead_data>(); // Keys queued for type-ahead
	/**
	 * Field slots run from 1 to 299 and slot 0 is never used, so the search wraps from 1 back to
	 * 299. If no other field qualifies, the loop ends back at the starting field and the cursor
	 * moves to its start.
	 */
	private void goto_previous_field(int field) {
		int f = field - 1;
		if (f <= 0) f = 299;
		while (f != field) {
			if (ft_used[f] && (ft_format[f] & 0x2000) != 0x2000) break;
			f--;
			if (f < 1) f = 299;
		}
		adr_to_cursor(ft_address[f]);
	}
	private boolean check_input(int key) {
		// Fields are packed from slot 1, so the first unused slot ends the scan.
		for (int f = 1; f < 300; f++) {
			if (!ft_used[f]) break;
			if ((ft_format[f] & 0x700) == 0x300) {
				// A trailing '-' needs a digit in front of it
				if (ft_length[f]>0 && (ft_format[f] & 0x2000) != 0x2000 && (ft_format[f] & 0x700) != 0x600) {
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
			// The mandatory check runs only for key 0xf1. Any other key passes this loop once the
			// trailing-sign check is satisfied.
			if (key == 0xf1 && (ft_format[f] & 0x8) == 0x8  && ft_length[f]>0) {
				// Mandatory entry field not yet entered
				if ((ft_format[f] & 0x2000) != 0x2000) {
					if ((ft_format[f] & 0x700) != 0x600 && (ft_format[f] & 0x800) == 0) {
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
	 * Right-aligns the first run of EBCDIC digits (0xF0 to 0xF9) so it ends one cell before the
	 * field's last position, and nulls the cells in front of it. For example, with address 100,
	 * length 6 and cells F1 F2 40 40 40 x, cells 100 to 102 become null, 103 becomes F1 and 104
	 * becomes F2. Cell 105 is untouched.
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
	void update_vram_pos(int x, int y) {
		int a;
		// Keeps the upper 24 bits of the vram cell and replaces only the low character byte.
		a =  display[cursor_to_adr(y, x)];
		a &= 0xff;
		a = ebcdic_ascii[a];
		a = a | (vram.read(x, y) & 0xffffff00);
		vram.rawwrite(a, x, y);
		tn5250_main.terminal.localdraw(2);
	}
	public void autologin(String user,String password) {
		for (int l=0;l<user.length();l++) {
			do_local_edit(user.charAt(l),false);
		}
		// Names of 10 or more characters skip this extra keypress.
		if (user.length()<10) {
			keypress_5250(3, " ");
		}
		for (int l=0;l<password.length();l++) {
			do_local_edit(password.charAt(l),false);
		}
		autoenter(241);
	}
	/**
	 * Bit 0x8000000 marks an attribute cell, which is drawn as a blank. Its attribute byte in bits
	 * 16 to 23 selects a colour from att_table for 0x20 to 0x3f, and the default 0x40000
	 * otherwise.
	 */
	void update_vram() {
		int i, t;
		int scrx = 0;
		int scry = 0;
		int color = 0x40000;
		int att;
		int attscr;

		for (i = 0; i < X5250SIZE; i++) {
			t = display[i];
			if ((t & 0x8000000) == 0x8000000) {
				// Attribute position: sets the colour of the following characters
				attscr = (t & 0xff0000) >> 16;
				if (attscr >= 0x20 && attscr <= 0x3f) {
					color = att_table[attscr - 0x20];
				} else {
					color = 0x40000;
				}
				vram.rawwrite(32, scry + 1, scrx + 1);
			} else if ((color & 0x800000) == 0x800000 && (t == 0 || t == 0x40)) {

				if (myconfig.param_field_separator) {
					att = 0xb7 + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				} else {
					att = 32 + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				}
			} else {
				t &= 0xffff;
				if (t == 0x1c) {
					att = '*' + color;
					vram.rawwrite(att, scry + 1, scrx + 1);
				} else if (t > 0xff) {
					att = '#' + (color | 0x100000);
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
				// Wraps to the top row, so cells past the screen size overwrite from the start.
				if (scry >= HEIGHT5250) {
					scry = 0;
					scrx = 0;
				}
			}
		}
		vram.makehotspots();
		tn5250_main.terminal.localdraw(3);
	}
	boolean can_insert_here(int field) {
		int adr;
		// Outside insert mode typing always overwrites. In insert mode the field's last usable
		// cell must hold a null or an EBCDIC blank, or the shifted text would be lost.
		if (!insert_mode) return true;
		adr = ft_address[field] + ft_length[field];
		if ((ft_format[field] & 0x700) == 0x700) {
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
		ahead_data query = new ahead_data();
		query.fkey = fkey;
		query.key = key;
		query.shift = shift;
		ahead_list.add(query);
		Log.e("tnvt","insert_ahead "+fkey+" size "+ahead_list.size());
	}
	// Handles a typed character or an editing key locally
	public void do_local_edit(int key, boolean control) {
		int adr, adr_max;
		int i;
		int oldy = -1;
		int oldx = -1;
		boolean redraw=false;
		keyboard_bug = false;
		// While pre_help_state is set without type-ahead, the key is dropped.
		if ((!myconfig.param_ignorexhelp) && pre_help_state) {
			if (myconfig.param_typeahead) {
				insert_ahead(-1,key,control);
				update_vram();
				return;
			}
		} else {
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
				// A locked keyboard queues keys only when type-ahead is on. Otherwise the key is
				// processed anyway.
				if (myconfig.param_typeahead && keyboard_open==false) {
					insert_ahead(-1,key,control);
					update_vram();
					return;
				}

				switch (key) {
				case 13:
					keypress_5250(46, "ENTER"); 
					break;
				case 9:
					i = get_field();
					if (i > 0 && myconfig.param_fieldexit && !ft_adjusted_flag[i] && ft_length[i] > 1) {
						if ((ft_format[i] & 0x40) == 0x40 && (ft_format[i] & 0x800) == 0x800) {
							keyboard_bug = true;
							keyboard_bug_fer = true;
							return;
						}
					}
					if (i > 0) {
						if (control) {
							// Back-tab first goes to the start of the current field, and to the
							// previous field only when the cursor is already there.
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
					// Outside any field, step back until get_field_input finds a field, then use
					// the first qualifying field as a fallback.
					adr = cursor_to_adr(cursor_x, cursor_y);
					while (adr > 0 && get_field_input() == 0) {
						adr--;
						adr_to_cursor(adr);
					}
					i = get_field();
					if (i > 0 && (ft_format[i] & 0x2000) != 0x2000) {
						if (control) {
							adr_to_cursor(ft_address[i]);
						} else {
							goto_next_field(i);
						}
						break;
					}
					i = 1;
					while (i < 300 && ft_used[i] && (ft_format[i] & 0x2000) == 0x2000) {
						i++;
					}
					if ((ft_format[i] & 0x2000) != 0x2000 && ft_used[i]) {
						adr_to_cursor(ft_address[i]);
					}
					break;

				case 127:
				case 8:
				case -8:
					{
						master_mdt = true;
						i = get_field();
						if (i > 0 && (ft_format[i] & 0x2000) != 0x2000) {
							// Columns are 1-based, so the cursor never moves left of column 1 or
							// before the field start.
							if (cursor_x > 1 && cursor_to_adr(cursor_x, cursor_y) > ft_address[i]) {
								cursor_x--;
							}
							adr = cursor_to_adr(cursor_x, cursor_y);

							// Format 0x700 keeps the last position out of the shift, so one fewer
							// cell moves.
							adr_max = ft_address[i] + ft_length[i] - 1;
							if ((ft_format[i] & 0x700) == 0x700) {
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
							// The vacated last cell gets an EBCDIC blank, and 0x800 marks the
							// field as modified.
							display[adr - 1] = to_ebcdic(32);
							ft_format[i] |= 0x800;
						}
						redraw=true;
					}
					break;

				default:
					master_mdt = true;
					adr = cursor_to_adr(cursor_x, cursor_y);
					i = get_field();
					// Overwrite changes only one cell, so its old position allows a single-cell
					// redraw. Insert mode shifts the field and needs a full redraw.
					if (!insert_mode)
					{
						oldy=cursor_y;
						oldx=cursor_x;
					}
					if (i > 0 && (ft_format[i] & 0x2000) != 0x2000
							&& legal_input(key, i)) {
						if ((ft_format[i] & 0x20) == 0x20) {
							key = Character.toUpperCase((char) key);
						}
						ft_format[i] &= ~0x8000;
						ft_format[i] &= ~0xc000;
						if (ft_virgin[i]==false && (display[adr] & 0xff)>0x40
								&& (ft_format[i] & 0x40) == 0x40) {
							int x2=adr+1;
							adr_max = ft_address[i]+ft_length[i];
							if (x2 == adr_max) {
								keyboard_bug=true;
								return;
							}
						}
						if ((ft_format[i]&0x700) == 0x700) {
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
									ft_format[i] |= 0x800;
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

								if (adr + 1 >= ft_address[i] + ft_length[i]) {
									ft_virgin[i]=false;
								}
								ft_format[i] |= 0x800;
								if (!insert_mode) {
									if (adr + 1 < ft_address[i] + ft_length[i]) {
										adr_to_cursor(adr + 1);
									} else {
										// Filling the last position sends 0xf1 when flag 0x80 is
										// set without 0x40. Otherwise it may advance to the next
										// field.
										if ((ft_format[i] & 0x80) == 0x80 && (ft_format[i] & 0x40) != 0x40) {
											// Auto enter
											autoenter(0xf1);
											response = true;
											keyboard_open = false;
											x_wait = true;
										} else if ((ft_format[i] & 0x40) != 0x40 && (ft_format[i] & 7) != 6
												&& (ft_format[i] & 7) != 5 && (ft_format[i] & 0x700) != 0x700) {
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
				// Redraws are skipped while pasting.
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
	void do_new_line() {
		int i = get_field();
		if (i > 0) {
			int lx=cursor_y;
			int first=i;
			while (lx==cursor_y) {
				goto_next_field(i);
				i=get_field();
				// Stops after wrapping back to the first field, so a screen whose fields are all
				// on one row cannot loop forever.
				if (i==first) break;
			}
		} else {
			i = cursor_to_adr(cursor_x, cursor_y);
			while (i != 0 && get_field_input() == 0) {
				i--;
				adr_to_cursor(i);
			}
			i = get_field();
			if (i != 0 && (ft_format[i] & 0x2000) != 0x2000) {
				goto_next_field(i);
			} else {
				i = 1;
				while (i < 300 && ft_used[i] == true && (ft_format[i] & 0x2000) == 0x2000) {
					i++;
				}
				if ((ft_format[i] & 0x2000) != 0x2000 && ft_used[i] == true) {
					adr_to_cursor(ft_address[i]);
				}
			}
		}
	}
	void erase_character() {
		int adr, i;
		int adr_max;
		i = get_field();
		if (i > 0 && (ft_format[i] & 0x2000) != 0x2000) {
			adr = cursor_to_adr(cursor_x, cursor_y);
			adr_max = ft_address[i] + ft_length[i] - 1;
			if ((ft_format[i] & 0x700) == 0x700) {
				adr_max--;
				// Past the reserved last position only that cell is cleared and nothing shifts.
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
			ft_format[i] |= 0x800;
		}
		update_vram();
	}
	private void do_dup() {
		int field = get_field();
		master_mdt = true;
		if (field != 0 && (ft_format[field] & 0x2000) != 0x2000) {
			if ((ft_format[field] & 0x1000) == 0x1000) {
				// Fill the rest of the field with DUP characters
				int adr = cursor_to_adr(cursor_x, cursor_y);
				ft_format[field] |= 0x800;
				while (adr < ft_address[field] + ft_length[field]) {
					display[adr++] = 0x1c;
				}
				do_local_edit(9,false);
			} else {
				// Without flag 0x1000 the DUP code is typed as a normal character, so it goes
				// through legal_input.
				do_local_edit(0x1c,false);
				do_local_edit(9,false);
			}
		}
		update_vram();
	}
	boolean keypressed_aid(int key) {
		int save_x;
		int save_y;
		// During pre_help_state only key 0xf3 is accepted unless param_ignorexhelp is set.
		if (!myconfig.param_ignorexhelp && pre_help_state && key != 0xf3) {
			return false;
		}
		switch (key) {
		case 0xf8:
			// Move to the IC position or the first input field; send the cursor when already there
			if (cursor_ic_x==1 || cursor_ic_y==1)
			{
				int i=1; 
				while (i<300 && ft_used[i]==true && (ft_format[i] & 0x2000)==0x2000) i++;
				if ((i==300)||(ft_used[i]==false))
				{
					save_x=1; save_y=1;
				}
				else
				{
					// Converts the address to 1-based row and column. For example, width 80 and
					// address 165 give row 3, column 6.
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
				// Bytes 10 to 12 carry the cursor row, the column and the key.
				make_tnheader(3,3,0);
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
		case 0xf1:
			{
				int i=get_field();
				if (i>0)
				{
					if (ft_adjusted_flag[i]==false) {
						if (ft_length[i]>1 && myconfig.param_fieldexit)
						{
							if ((ft_format[i]&0x40)==0x40) {
								if ((ft_format[i]&0x800)==0x800) {
									keyboard_bug = true;
									keyboard_bug_fer = true;
									return(false);
								}
							}
						}
					}
				}
			}
			// Only read_waiting 2 or 3 enforce mandatory entry and mandatory fill. The first
			// failing field gets the cursor and nothing is sent.
			if (read_waiting == 2 || read_waiting == 3) {
				int i = 1;
				while (i < 300 && ft_used[i] == true) {
					if ((ft_format[i] & 8) == 8 && (ft_format[i] & 0x2000) != 0x2000
							&& ((ft_format[i] & 0x700) != 0x600)) {
						// Mandatory entry
						if ((ft_format[i] & 0x800) != 0x800) {
							keyboard_bug = true;
							numeric_bug = false;
							adr_to_cursor(ft_address[i]);
							return (false);
						}
					}
					i++;
				}
				i = 1;
				while (i < 300 && ft_used[i] == true) {
					if ((ft_format[i] & 7) == 7 && (ft_format[i] & 0x2000) != 0x2000
							&& (ft_format[i] & 0x800) == 0x800 && ((ft_format[i] & 0x700) != 0x600)) {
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
}
