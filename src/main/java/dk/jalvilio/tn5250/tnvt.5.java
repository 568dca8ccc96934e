package dk.jalvilio.tn5250;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// 5250 data-stream handling: reading the incoming command stream, running
// the screen commands, building responses, and the field and error-line helpers.
public class tnvt {
	private MySessionActivity tn5250_main;
	static class ahead_data {
		public boolean shift;
		public int key;
		public int fkey;
	}

	public List<ahead_data> ahead_list = new ArrayList<>();

	private int[] display_help = new int [133];

	
	private boolean ft_used [];  /* field table for the fields */
	private int ft_control[];
	private int ft_control2[];
	private int ft_format[];
	private int ft_length[];

	private int ft_address[];
	private boolean ft_virgin[];

	private int read_cc1;
	private int read_cc2;
	private int soh_data;
	private int aidkey;
	private boolean prog_error;
	private int prog_error_index;
	public boolean alternate;   /* switch for alternate screen sizes   */
	private boolean insert_mode;
	public boolean keyboard_open;
	
	public int WIDTH5250 ;
	public int HEIGHT5250;
	private int X5250SIZE;
	public int cursor_y;
	public int cursor_x;
	
	
	private int cursor_ic_y;
	private int cursor_ic_x;
	private boolean ic_order_in_frame;
	private int help_line_pp;
	private boolean mc_flag;
	private int help_buffer_adr;
	private int buffer_adr;

	private int display[];
	private int datasize;
	private int read_waiting; /* there is a read outstanding */
	
	private int read_buffer[];
	private boolean host_invite;
	private boolean master_mdt;

	public boolean x_wait;

	public boolean pre_help_state;
	
	
	private int error_line_y;

	private boolean message_light;
	private boolean response;
	private byte response_data[];
	private byte help_line[];

	public boolean write_5250(String inbuffer) {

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

        helpstate = pre_help_state;
		
		x_wait=false;
		ic_order_in_frame=false;
		
		tn5250_main.disp25=true;//requires a reset in all view5250
		for (ui=0;ui<300;ui++) {
			ft_virgin[ui]=true;
		}
		
    	aidkey=0;
        
		if (end < 9) {
        	 prog_error=true;
            return false;
        }
        
        command=inbuffer.charAt(6);
        pp=pp+command+6;   /* pp will now point to the first operation code */
                   
        if ((inbuffer.charAt(7)&8)==8) {       /* error detected                       */
            if (end>=11)
            	help_error((int)inbuffer.charAt(pp)*256+inbuffer.charAt(pp+1));
            return false;
        }
        
        opcode=inbuffer.charAt(9);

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
        		make_tnheader(X5250SIZE,8,0);
        		for (int i=0;i<X5250SIZE; i++) {
        		     cell=display[i];
        		     if ((cell & 0x8000000)==0x8000000) response_data[i+10]=
        		    	 (byte)((cell & 0xff0000)>>16) ;
        		     else response_data[i+10]=(byte)(cell & 0xFF);
        		}
        		return true;
        case 0x0A:
        		host_invite=false;
        		make_response((byte)0,(byte)10);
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
				
			case 0x40:
				// clear format table
					for (ui=0;ui<300;ui++) ft_used[ui]=false;
					insert_mode=false;
					read_waiting=0;

					cursor_ic_x=1;
					cursor_ic_y=1;
		
					mc_flag=false;
					// can clear the screen also now
					for (ui=0;ui<3564;ui++) {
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

			case 0x50:        /* clear the field table */
					for (ui=0;ui<300;ui++) ft_used[ui]=false;
	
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
			    	
			    	if (myconfig.param_ignorexhelp) {
			    		while (++pp <= end) if (inbuffer.charAt(pp)== '\004') break;
			    		break;
			    	}
			    	
			    	pre_help_state=true;   // will be ready at the next posting

			    	insert_mode=false;
			    	keyboard_open=true;
			    	if (error_line_y > 0 && error_line_y <=HEIGHT5250) {
			    		// restore the saved error line
			    		for ( ui=0;ui <132;ui++) display[(error_line_y-1) *WIDTH5250 + ui] = display_help[ui];
			    	}
			    	
			    	buffer_adr=get_index(error_line_y);
			    	help_buffer_adr=buffer_adr; // needed later to redraw the help line
			    	pp++;
			    	pp=do_error_line(inbuffer,pp,end);
			    	buffer_adr=help_buffer_adr;
				    break;			    	

			case 0x20 :    /* clear unit alternate */
					for (ui=0;ui<300;ui++) ft_used[ui]=false;
					read_waiting=0;
					insert_mode=false;
					cursor_ic_x=1;
					cursor_ic_y=1;
					mc_flag=false;
					soh_data=0;
					
					for (ui=0;ui<3564;ui++) {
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

			case 0x42:		/* read input fields */
					keyboard_open=true;
					read_waiting=1;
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
					read_waiting=3;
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
					read_waiting=2;
					if ((pp+2)>end) {
						prog_error=true;
						prog_error_index=pp;    /* where the error occured   */
						return false;
					}
					read_cc1=inbuffer.charAt(pp+1);
					read_cc2=inbuffer.charAt(pp+2);
					
					pp=pp+3;
		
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
				for (ui=0;ui<3564;ui++) display[ui]=0x00;
				autoenter(0xf1);
				break;
				}  
				 
			        if ((display[1]&0xff)==0 &&
					(display[2]&0xff)==0xFC &&
					(display[3]&0xff)==0xd7 &&
					(display[4]&0xff)==0xc3 &&
					(display[5]&0xff)==0xd6) {
			            autoenter(0xf1);
					}
				break;

			case 0x62:	/* read screen */
					make_tnheader(X5250SIZE,8,0);
					for (ui=0;ui<X5250SIZE; ui++) {
					     cell=display[ui];
					     if ((cell & 0x8000000)==0x8000000) response_data[ui+10]=
					    	 (byte)((cell & 0xff0000)>>16) ;
					     else response_data[ui+10]=(byte)(cell & 0xFF);
					}
					return true;

			case 0x72:	/* read modified fields */
					if (master_mdt) {
						x=build_read();
						make_tnheader(x+3,3,0);
						response_data[10]=(byte)cursor_y;
						response_data[11]=(byte)cursor_x;
						response_data[12]=0;
						for (ui=0;ui<x; ui++) response_data[ui+13]=(byte)read_buffer[ui];
						return true;
					}
					make_tnheader(3,3,0);
					response_data[10]=(byte)cursor_y;
					response_data[11]=(byte)cursor_x;
					response_data[12]=0;
					return true;

			case 0x83:	/* read modified all */
					x=build_read_mdt(true);
					make_tnheader(x+3,3,0);
					response_data[10]=(byte)cursor_y;
					response_data[11]=(byte)cursor_x;
					response_data[12]=0;
					for (ui=0;ui<x; ui++) response_data[ui+13]=(byte)read_buffer[ui];
					return true;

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
					make_tnheader(y,3,0);
					for (ui=0;ui<y; ui++) response_data[ui+10]=(byte)read_buffer[ui];
					pp=pp+x+1;   /* skip this order info  */
					break;
				}
				
				prog_error=true;
				prog_error_index=pp;    /* where the error occured   */
				return false;

			default :
					// plain screen data up to the next escape
					while  (pp <= end &&  inbuffer.charAt(pp) != 4)  {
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

		return response;
	}
	
	
void runProcess(String sx1) {
	Log.e("runProcess",sx1);
	
	try {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sx1));
		tn5250_main.startActivity(myIntent);  // and it will generate an exception if all was not ok
		return;
	}
	catch (Exception x_) {
		Log.e("tn5250","runProcess failed "+x_.toString());
		tn5250_main.do_a_toast("Failed to run process "+sx1,0,0);
		return;
	}
} 
	

private boolean save_field(int control, int control2, int format,int xx, int address, int length) {
		int		i;
		boolean isnew;
	
			for (i=1;i<300;i++) {
			    if (!ft_used[i] || ft_address[i]==address) break;
			}
		      
			if (i != 300 &&  ft_used[i] && ft_address[i]==address) {
				/* we have an old field in the same place,
				   the master mdt bits are excluded */
				ft_format[i]=format & ~0xc000;
				// keep the first length given for this field
				if (ft_length[i]==0) ft_length[i]=length;
				isnew=false;
				} 
				else {
				for (i=1;i<300;i++) {
					 if (!ft_used[i]) break;
				}
			     if (i==300) return  true; /* the field table is full */   
		
			ft_format[i]=format & ~0xc000;
			ft_used[i]=true;
			ft_address[i]=address;
			ft_length[i]=length;
			ft_control[i]=control;
			ft_control2[i]=control2;
			isnew=true;
			     }
		
			if ((format & 2048)==2048) {
			  master_mdt=true;
			}
		
		return isnew;
		}



private void check_new_cursor() {
	
	if (cursor_x==0) cursor_x=1;
    if (cursor_x>WIDTH5250) cursor_x=WIDTH5250;
    if (cursor_y==0) cursor_y=1;
    if (cursor_y>HEIGHT5250) cursor_y=HEIGHT5250;
}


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

}
