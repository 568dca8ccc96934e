/*
 * Renders the terminal screen bitmap into the view and turns touch, mouse and pinch input into
 * cursor moves, function keys, browser launches, scrolling and zoom. localdraw paints every row of
 * the vram line arrays onto xvt's off-screen canvas, grouping cells into runs that share attribute
 * bits. onDraw then copies the visible part of that bitmap onto the view. The part shown is set by
 * x_offset, y_offset, zoom_factor and extra_y, and check_zoom clamps these first. onTouch changes
 * those same fields and asks for a redraw; taps are converted to bitmap coordinates with the same
 * formula so they land on the cell under the finger.
 */
package dk.jalvilio.tn5250;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * View that shows the tn5250 screen bitmap and handles touch, zoom and
 * scrolling on it.
 */
public class DotView extends View implements View.OnTouchListener {

	private static final String TAG = "Touch";

	private static final boolean DEBUG = false;
	private static final boolean DEBUG2 = false;
	private static final boolean DEBUG4 = false;
	private static final boolean DEBUG9 = false;
	private static final boolean DEBUG99 = false;

	GestureDetector gestureScanner;

	/**
	 * Three-bit mask over the colour field of an attribute word; the COLOR_* values below are the
	 * values that field can hold, not separate bits.
	 */
	public final int COLOR = 0x070000;
	public final int COLOR_BLUE = 0x010000;
	public final int COLOR_RED = 0x020000;
	public final int COLOR_PINK = 0x030000;
	public final int COLOR_GREEN = 0x040000;
	public final int COLOR_TURQ = 0x050000;
	public final int COLOR_YELLOW = 0x060000;
	public final int COLOR_WHITE = 0x070000;
	/**
	 * Single attribute bits above the colour field. The low 16 bits of a cell carry the character
	 * code, so these only need to avoid that range.
	 */
	public final int REVERSE = 0x100000;
	public final int UNDERSCORE = 0x200000;
	public final int BLINK = 0x400000;
	public final int SEPARATOR = 0x800000;
	public final int NONDISPLAY = 0x1000000;
	public final int DISPLAY_CURSOR = 0x2000000;
	public final int MOUSE_REVERSE = 0x4000000;
	public final int SCREEN_ATTR = 0x8000000;
	public final int INPUT_AREA = 0x10000000;

	private tnvt xvt;
	private tnvid vram;
	private tnvt vt;
	private MySessionActivity tn5250_main;
	private int last_cursor_y = 0;
	public boolean has_blink = false;
	public boolean clear_window = false;
	/**
	 * Top-left corner of the visible window, in bitmap pixels. onDraw copies from here, and
	 * check_zoom keeps it inside the bitmap.
	 */
	public int y_offset = 0;
	public int x_offset = 0;
	/**
	 * Vertical gap in view pixels left above the drawn screen, set by the long-press drag in
	 * onTouch and capped at half the view height.
	 */
	public int extra_y = 0;

	/**
	 * Bitmap pixels per view pixel, so a larger value shows more of the screen in smaller text.
	 */
	public float zoom_factor = 8.0f;

	private boolean extra_y_mode = false; // extra_y dragging base on >300ms
											// drag
	private boolean extra_y_dragging = false; // now we drag .. draw a icon..
	/**
	 * Horizontal view pixels left over when the scaled bitmap is narrower than the view. Half of
	 * it is used as the left margin, both in onDraw and when mapping touches back to cells.
	 */
	private int extra = 0;

	public boolean show_keyboard_flag = false;
	public boolean show_keyboard_flag2 = false;
	/**
	 * Multiplier from finger movement in view pixels to offset change in bitmap pixels; the
	 * constructor sets it from the scroll-speed setting.
	 */
	private float speed_hop = 20;
	private float zoom_factor_last = 0;
	// multitouch
	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// Remember some things for zooming
	PointF start = new PointF();
	PointF downstart = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Current gesture: DRAG after one finger goes down, ZOOM after a second finger lands far
	 * enough from the first, NONE after any finger lifts.
	 */
	int mode = NONE;

	long lastdragtime = 0;
	long lastclicktime = 0;
	/**
	 * Bitmap position and event time of the last plain tap. A second tap within 450 ms reuses this
	 * position instead of the new one.
	 */
	int lastclickx1 = 0, lastclicky1 = 0;

	/**
	 * Primary-button state for a real mouse. A mouse-up is only acted on after a down that set
	 * real_mouse_left_down, and ignore_next_mouse_up swallows one up event.
	 */
	public boolean real_mouse_left_down = false;
	public boolean ignore_next_mouse_up = false;
	public volatile boolean paint_update_flag = false;
	/**
	 * Destination (view) and source (bitmap) rectangles reused by onDraw, so no rectangle is
	 * allocated on each frame.
	 */
	Rect r_til = new Rect(0, 0, 0, 0);
	Rect r_fra = new Rect(0, 0, 0, 0);

	public DotView(Context context, tnvid y, tnvt x, MySessionActivity w) {
		super(context);
		xvt = x;
		vram = y;
		vt = x;
		tn5250_main = w;

		this.setOnTouchListener(this);
		zoom_factor = 5;
		// Any value other than the three listed keeps the field default of 20.
		if (myconfig.param_scroll_speed.equals("Low"))
			speed_hop = 0.5f;
		if (myconfig.param_scroll_speed.equals("Normal"))
			speed_hop = 1;
		if (myconfig.param_scroll_speed.equals("High"))
			speed_hop = 2;
		if (myconfig.fxx_offset == false)
			extra_y = 0;
	}

	@Override
	public boolean onTouch(View view, MotionEvent evInc) {
		// To get wrapping for older SDKs:
		WrapMotionEvent event = WrapMotionEvent.wrap(evInc);

		// ACTION_UP has no break after the mouse checks, so an ordinary finger lift also runs the
		// tap handling under ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			if (ignore_next_mouse_up) {
				ignore_next_mouse_up = false;
				break;
			}
			if (tn5250_main.mouse_active) {
				if (!real_mouse_left_down) {
					break;
				}
				// If the mouse moved more than 6 pixels on either axis between press and release,
				// the release ends the selection and is not treated as a tap.
				if (mydiff(downstart.x, event.getX()) > 6 || mydiff(downstart.y, event.getY()) > 6) {
					real_mouse_left_down = false;
					break;
				}
				tn5250_main.stop_clipboard_mode();
				real_mouse_left_down = false;
			}
		case MotionEvent.ACTION_POINTER_UP:
			ignore_next_mouse_up = false;
			mode = NONE;
			lastdragtime = 0;

			// Only a release within 16 pixels of the press counts as a tap. ACTION_POINTER_DOWN
			// and ZOOM reset downstart to 0,0, so a lift after a pinch is normally not a tap.
			if (mydiff(event.getX(), downstart.x) < 16 && mydiff(event.getY(), downstart.y) < 16) {
				// View pixels to bitmap pixels: remove the left margin and extra_y, scale, then
				// add the offset. With extra 0, zoom_factor 2, x_offset 100 and a touch at x 50,
				// this gives 200; with charWidth 10 that is column 21.
				int x = (int) ((event.getX() - (extra / 2)) * zoom_factor) + x_offset;
				int y = (int) ((event.getY() - extra_y) * zoom_factor) + y_offset;

				long timetou = event.getEventTime();

				if (extra_y_dragging == false) {
					// This is a double tap, so the cursor goes to the first tap's cell and
					// set_cursor gets true rather than false.
					if ((lastclicktime != 0) && ((timetou - lastclicktime) < 450)) {
						x = lastclickx1;
						y = lastclicky1;
						tn5250_main.set_cursor(x / xvt.charWidth, y / xvt.charHeight, true);
					} else {

						int col = x / xvt.charWidth + 1;
						int row = y / xvt.charHeight + 1;

						// Taps outside a 132-column by 27-row grid are consumed without any
						// action.
						if ((col < 1) || (col > 132) || (row < 1) || (row > 27))
							return true;

						int[] g2 = vram.read_line(row);
						if ((g2[col] & vram.HOTSPOT) == vram.HOTSPOT) {
							// find the first character of the hotspot
							int backlevel;
							// Walks left until a cell without the hotspot bit is found. The
							// increment afterwards moves back onto the first hotspot cell. For a
							// hotspot covering columns 10 to 12 tapped at 12, backlevel stops at 9
							// and becomes 10.
							for (backlevel = col; backlevel > 0; backlevel--)
								if ((g2[backlevel] & vram.HOTSPOT) != vram.HOTSPOT)
									break;
							backlevel++;
							String rest = "";
							// collect the hotspot text
							for (int i = backlevel; i < g2.length; i++) {
								if ((g2[i] & vram.HOTSPOT) == vram.HOTSPOT)
									rest += (char) (g2[i] & 0xFF);
								else
									break;
							}

							String lower = rest.toLowerCase();
							if (lower.startsWith("www.")) {
								runexplorer("http://" + rest);
								return false;
							}
							if (lower.startsWith("http:") || lower.startsWith("https:")) {
								runexplorer(rest);
								return false;
							}

							// function key number from the two digits after the first hotspot character
							byte digit1 = (byte) (g2[backlevel + 1] & 0xFF);
							byte digit2 = (byte) (g2[backlevel + 2] & 0xFF);
							int number;
							if (digit1 >= '0' && digit1 <= '9')
								number = digit1 - '0';
							else
								number = 0;
							if (digit2 >= '0' && digit2 <= '9')
								number = number * 10 + (digit2 - '0');

							// The toast is placed 100 pixels above the finger in view coordinates,
							// but never closer than 20 to the top.
							x = (int) event.getX();
							y = (int) event.getY() - 100;
							if (y < 20)
								y = 20;

							// key codes 22..45 are F1..F24
							switch (number) {

							case 1:
								tn5250_main.do_function_key(vt.KEY_F1, "F1");
								tn5250_main.do_a_toast("F1", x, y);
								break;
							case 2:
								tn5250_main.do_function_key(vt.KEY_F2, "F2");
								tn5250_main.do_a_toast("F2", x, y);
								break;
							case 3:
								tn5250_main.do_function_key(vt.KEY_F3, "F3");
								tn5250_main.do_a_toast("F3", x, y);
								break;
							case 4:
								tn5250_main.do_function_key(vt.KEY_F4, "F4");
								tn5250_main.do_a_toast("F4", x, y);
								break;
							case 5:
								tn5250_main.do_function_key(vt.KEY_F5, "F5");
								tn5250_main.do_a_toast("F5", x, y);
								break;
							case 6:
								tn5250_main.do_function_key(vt.KEY_F6, "F6");
								tn5250_main.do_a_toast("F6", x, y);
								break;
							case 7:
								tn5250_main.do_function_key(vt.KEY_F7, "F7");
								tn5250_main.do_a_toast("F7", x, y);
								break;
							case 8:
								tn5250_main.do_function_key(vt.KEY_F8, "F8");
								tn5250_main.do_a_toast("F8", x, y);
								break;
							case 9:
								tn5250_main.do_function_key(vt.KEY_F9, "F9");
								tn5250_main.do_a_toast("F9", x, y);
								break;
							case 10:
								tn5250_main.do_function_key(vt.KEY_F10, "F10");
								tn5250_main.do_a_toast("F10", x, y);
								break;
							case 11:
								tn5250_main.do_function_key(vt.KEY_F11, "F11");
								tn5250_main.do_a_toast("F11", x, y);
								break;
							case 12:
								tn5250_main.do_function_key(vt.KEY_F12, "F12");
								tn5250_main.do_a_toast("F12", x, y);
								break;
							case 13:
								tn5250_main.do_function_key(vt.KEY_F13, "F13");
								tn5250_main.do_a_toast("F13", x, y);
								break;
							case 14:
								tn5250_main.do_function_key(vt.KEY_F14, "F14");
								tn5250_main.do_a_toast("F14", x, y);
								break;
							case 15:
								tn5250_main.do_function_key(vt.KEY_F15, "F15");
								tn5250_main.do_a_toast("F15", x, y);
								break;
							case 16:
								tn5250_main.do_function_key(vt.KEY_F16, "F16");
								tn5250_main.do_a_toast("F16", x, y);
								break;
							case 17:
								tn5250_main.do_function_key(vt.KEY_F17, "F17");
								tn5250_main.do_a_toast("F17", x, y);
								break;
							case 18:
								tn5250_main.do_function_key(vt.KEY_F18, "F18");
								tn5250_main.do_a_toast("F18", x, y);
								break;
							case 19:
								tn5250_main.do_function_key(vt.KEY_F19, "F19");
								tn5250_main.do_a_toast("F19", x, y);
								break;
							case 20:
								tn5250_main.do_function_key(vt.KEY_F20, "F20");
								tn5250_main.do_a_toast("F20", x, y);
								break;
							case 21:
								tn5250_main.do_function_key(vt.KEY_F21, "F21");
								tn5250_main.do_a_toast("F21", x, y);
								break;
							case 22:
								tn5250_main.do_function_key(vt.KEY_F22, "F22");
								tn5250_main.do_a_toast("F22", x, y);
								break;
							case 23:
								tn5250_main.do_function_key(vt.KEY_F23, "F23");
								tn5250_main.do_a_toast("F23", x, y);
								break;
							case 24:
								tn5250_main.do_function_key(vt.KEY_F24, "F24");
								tn5250_main.do_a_toast("F24", x, y);
								break;
							default:
								break;
							}
						} else {
							// Records this tap so that a second tap within 450 ms can reuse its
							// cell.
							lastclickx1 = x;
							lastclicky1 = y;
							lastclicktime = timetou;
							tn5250_main.set_cursor(x / xvt.charWidth, y / xvt.charHeight, false);
						}
					}
				}
			}
			// Every lift ends the extra_y drag and redraws, so the drag icon from onDraw
			// disappears.
			extra_y_dragging = false;
			reload_screen();
			break;
		case MotionEvent.ACTION_DOWN: // 0
			// A secondary-button press opens the right-click menu. A primary press toggles
			// clipboard mode: it stops the mode if the mouse is already active, otherwise it
			// starts it and records where the press began.
			if (evInc.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
				tn5250_main.rightclick_menu();
				break;
			}

			if (evInc.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
				if (tn5250_main.mouse_active) {
					real_mouse_left_down = false;
					ignore_next_mouse_up = true;

					tn5250_main.stop_clipboard_mode();
				} else {
					real_mouse_left_down = true;
					tn5250_main.start_clipboard_mode(false);
					downstart.set(event.getX(), event.getY());
				}

				break;
			}

			// While in mouse mode a touch moves the selection end instead of starting a drag; the
			// cell math matches the tap path.
			if (tn5250_main.mouse_active) {
				// check om ude omradet
				int x = (int) ((event.getX() - (extra / 2)) * zoom_factor) + x_offset;
				int y = (int) ((event.getY() - extra_y) * zoom_factor) + y_offset;
				x = x / xvt.charWidth + 1;
				y = y / xvt.charHeight + 1;
				if ((x >= 1) && (x <= 132) && (y >= 1) && (y <= 27)) {
					tn5250_main.clipboard_newpos(x, y);
				}
			} else {
				// Start of a possible drag. lastdragtime and extra_y_mode are used by ACTION_MOVE
				// to detect a long press that adjusts extra_y.
				lastdragtime = event.getEventTime();
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				downstart.set(event.getX(), event.getY());
				mode = DRAG;
				extra_y_mode = true;
				extra_y_dragging = false;
			}

			break;

		case MotionEvent.ACTION_POINTER_DOWN: // 5
			// Three or more fingers only toggle the action bar and leave mode unchanged.
			if (event.getPointerCount() > 2) { // hide menu with 3 fingers
				ActionBar ab = tn5250_main.getActionBar();
				if (ab.isShowing())
					ab.hide();
				else
					ab.show();

				break;
			}

			// Clearing lastdragtime means a pinch can no longer be taken as a long-press extra_y
			// drag.
			lastdragtime = 0;
			oldDist = spacing(event);
			zoom_factor_last = zoom_factor;
			downstart.set(0, 0);

			// Fingers closer than 10 pixels are not used for zooming, because their distance would
			// make a poor baseline for the ratio.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}

			break;

		case MotionEvent.ACTION_MOVE:

			if (tn5250_main.mouse_active) {
				int x = (int) ((event.getX() - (extra / 2)) * zoom_factor) + x_offset;
				int y = (int) ((event.getY() - extra_y) * zoom_factor) + y_offset;
				x = x / xvt.charWidth + 1;
				y = y / xvt.charHeight + 1;
				if ((x >= 1) && (x <= 132) && (y >= 1) && (y <= 27)) {
					tn5250_main.clipboard_newpos(x, y);
					break;
				}
				break;
			}

			if (mode == DRAG) {
				int hoyde = super.getHeight();
				long timetou = event.getEventTime();
				// The finger has been down more than 300 ms and extra_y_mode is still set, so the
				// screen has not scrolled yet. While it stays within 20 pixels of its last point,
				// its vertical motion changes extra_y instead of scrolling.
				if ((lastdragtime != 0) && (extra_y_mode) && ((timetou - lastdragtime) > 300)
						&& !myconfig.param_super_lock) {
					// long press without moving: drag the screen down (extra_y)
					if (mydiff(event.getX(), downstart.x) < 20 && mydiff(event.getY(), downstart.y) < 20) {
						if (tn5250_main.mouse_active)
							break;

						calc_mouse_offset((int) (event.getY() * zoom_factor) + y_offset);
						extra_y_dragging = true;
						// downstart is moved to the current point below, so each move adds only
						// the change since the last event. extra_y is then kept between 0 and half
						// the view height.
						if (event.getY() > downstart.y)
							extra_y += (event.getY() - downstart.y);
						else
							extra_y -= (downstart.y - event.getY());
						if (extra_y < 0)
							extra_y = 0;
						if (extra_y > (hoyde / 2))
							extra_y = (hoyde / 2);
						downstart.set(event.getX(), event.getY());
						reload_screen();
						break;
					}
				}

				if (myconfig.param_super_lock)
					break;

				int old_y_offset = y_offset;
				int old_x_offset = x_offset;

				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				// Content follows the finger, so the offset moves the opposite way. With speed_hop
				// 2, a 30 pixel move to the right lowers x_offset by 60 bitmap pixels, whatever
				// the zoom.
				x_offset -= (event.getX() - start.x) * speed_hop;
				y_offset -= (event.getY() - start.y) * speed_hop;

				// After the offsets have moved more than 10 pixels, the gesture counts as a scroll
				// and can no longer turn into an extra_y drag.
				if ((mydiff(x_offset, old_x_offset) > 10 || mydiff(y_offset, old_y_offset) > 10)
						&& !extra_y_dragging) {
					extra_y_mode = false;
				}

				start.set(event.getX(), event.getY());
				reload_screen();

				break;
			}

			if (mode == ZOOM) {
				float newDist = spacing(event);
				downstart.set(0, 0);
				if ((newDist > 10f) && (!myconfig.param_super_lock) && (!myconfig.param_fixedfont)) {
					matrix.set(savedMatrix);
					// The bitmap point under the centre of the view. It is recomputed after the
					// zoom change so that the point stays under the centre.
					double zoomx = (double) x_offset
							+ ((double) zoom_factor * ((double) super.getWidth() / 2));
					double zoomy = (double) y_offset
							+ ((double) zoom_factor * ((double) super.getHeight() / 2));
					// Spreading the fingers makes newDist larger than oldDist and lowers
					// zoom_factor, which enlarges the text. Example: width 800, zoom 2, x_offset 0
					// gives zoomx 800; spreading by 100 pixels gives zoom 1.5 and x_offset 800
					// minus 600, which is 200.
					zoom_factor += (oldDist - newDist) / 200f;
					if (zoom_factor < 0.25f)
						zoom_factor = 0.25f;
					oldDist = newDist;
					x_offset = (int) (zoomx - (zoom_factor * ((double) super.getWidth() / 2)));
					y_offset = (int) (zoomy - (zoom_factor * ((double) super.getHeight() / 2)));
					reload_screen();
				}
				break;
			}
		}

		return true;
	}

	/**
	 * With fixed font on, the zoom factor is the configured size divided by 10, so 15 gives 1.5.
	 * Offsets are moved by half the view scaled by the new factor, and check_zoom clamps them at
	 * the next draw.
	 */
	public void change_fixed_zoom() {
		if (myconfig.param_fixedfont == false)
			return;
		zoom_factor = (float) myconfig.param_fixed_font_size / 10;
		x_offset = (int) (x_offset - (zoom_factor * ((double) super.getWidth() / 2)));
		y_offset = (int) (y_offset - (zoom_factor * ((double) super.getHeight() / 2)));

		reload_screen();
		reload_screen();
	}

	void runexplorer(String rest) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rest));
			tn5250_main.startActivity(browserIntent);
			tn5250_main.do_a_toast("Starting Web Browser", 0, 0);
		} catch (Exception e) {
			Log.e("tn5250", "runexplorer failed " + e.toString());
			tn5250_main.do_a_toast("Failed to start Web Browser", 0, 0);
		}
	}

	/**
	 * Distance between the first two pointers; callers only use it with at least two fingers down.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the first two pointer positions into the given point.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new size forces a full repaint of the bitmap, since check_zoom and the margins depend
		// on the view dimensions.
		super.onSizeChanged(w, h, oldw, oldh);
		rewrite_screen();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When scrollscreen is set, the view always starts at the bitmap's top-left corner,
		// whatever the gestures did.
		if (myconfig.scrollscreen) {
			x_offset = 0;
			y_offset = 0;
		}

		// Blinking cells force a full repaint on each draw. localdraw clears has_blink and sets it
		// again only if it still finds a blinking cell.
		if (has_blink)
			localdraw(88);

		int ww = super.getWidth();
		int hh = super.getHeight();

		xvt.textPaint.setColor(myconfig.param_color_border);
		canvas.drawRect(0, 0, ww, hh, xvt.textPaint);

		if (myconfig.realbmp == null)
			return;

		check_zoom();

		// Example: width 1080, bitmap 1600 wide, zoom 2 gives 800 drawn pixels, so extra is 280
		// and the screen starts 140 pixels from the left.
		extra = (int) (ww - (xvt.bmp_width / zoom_factor));

		if (extra < 0)
			extra = 0;

		// Destination rectangle: the source size divided by zoom_factor, moved right by half the
		// margin and down by extra_y.
		r_til.set(extra / 2, extra_y,
				(int) ((xvt.bmp_width - x_offset) / zoom_factor + (extra / 2)),
				(int) ((xvt.bmp_height - y_offset) / zoom_factor) + extra_y);

		// Source rectangle runs from the offsets to the bitmap's bottom-right corner. Its part
		// below the view's edge is clipped.
		r_fra.set(x_offset, y_offset, xvt.bmp_width, xvt.bmp_height);

		canvas.drawBitmap(myconfig.realbmp, r_fra, r_til, null);

		// The drag icon is decoded from resources on each frame in which an extra_y drag is
		// active.
		if (extra_y_dragging && (tn5250_main.mouse_active == false)) {
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.opned), 10, 10, null);
		}
		if (paint_update_flag) {
			paint_update_flag = false;

		}
		super.onDraw(canvas);
	}

	/**
	 * Fits zoom and offsets to the usable area. Landscape, and portrait with pzoom, fit the bitmap
	 * height. Other portrait cases fit the width. Offsets are reset when the factor changes and
	 * then clamped so the window stays inside the bitmap.
	 */
	public void check_zoom() {
		int ham;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			Rect rectgle = new Rect();
			Window window = tn5250_main.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			// On newer SDKs, ham is the part of the view that lies below the visible frame (the
			// frame is in screen coordinates). That height is left out of the usable area.
			int[] loc = new int[2];
			this.getLocationOnScreen(loc);
			// The number of pixels by which the view's bottom extends past the visible frame, such
			// as the part under an on-screen keyboard. It is never negative.
			ham = Math.max(0, loc[1] + this.getHeight() - rectgle.bottom);

		} else {
			ham = 0;
		}

		float old_zoom_factor = zoom_factor;
		float xx = super.getWidth();
		float yy = super.getHeight() - ham;

		// Negative offsets can come from dragging past the top-left corner.
		if (x_offset < 0)
			x_offset = 0;
		if (y_offset < 0)
			y_offset = 0;
		if (tn5250_main.is_landscape) {
			// Only shrinks zoom_factor, which makes text larger, when the bitmap would not fill
			// the visible height. Example: bitmap height 700, yy 1000, extra_y 0, zoom 1: 1000 is
			// more than 700, so the zoom becomes 0.7.
			if ((yy - extra_y) * zoom_factor > xvt.bmp_height) {
				zoom_factor = ((float) xvt.bmp_height) / (yy - extra_y);

				// With hzoom on, the bitmap width wins if the height fit would leave its right
				// side off-screen.
				if (myconfig.param_hzoom) {
					// horizontal
					if (xx * zoom_factor < xvt.bmp_width) {

						zoom_factor = ((float) xvt.bmp_width) / xx;
						Log.e("DotView", "calc new2 zoomfactor " + zoom_factor);
					}
				}
				if (old_zoom_factor != zoom_factor) {
					x_offset = 0;
					y_offset = 0;
				}
			}
		}

		// In portrait with fixed font, the else branch is taken, so the width fit applies.
		if (!tn5250_main.is_landscape) {
			if (myconfig.param_pzoom && !myconfig.param_fixedfont) {

				if ((yy - extra_y) * zoom_factor > xvt.bmp_height) {
					zoom_factor = ((float) xvt.bmp_height) / (yy - extra_y);
					if (old_zoom_factor != zoom_factor) {
						x_offset = 0;
						y_offset = 0;
					}
				}
			} else {
				// horizontal
				if (xx * zoom_factor > xvt.bmp_width) {
					zoom_factor = ((float) xvt.bmp_width) / xx;
					if (old_zoom_factor != zoom_factor) {
						x_offset = 0;
						y_offset = 0;
					}
				}
			}
		}
		// If the whole bitmap fits along an axis, its offset is 0. Otherwise the offset is capped
		// so the view never shows past the bottom or right edge.
		if (zoom_factor > 0) {
			if (((float) xvt.bmp_height) / zoom_factor <= (yy - extra_y))
				y_offset = 0;
			if (((float) xvt.bmp_width) / zoom_factor <= xx)
				x_offset = 0;

			if ((zoom_factor * (yy - extra_y)) + y_offset > xvt.bmp_height) {
				y_offset = (int) (xvt.bmp_height - zoom_factor * (yy - extra_y));
				if (y_offset < 0)
					y_offset = 0;
			}
			if ((zoom_factor * xx) + x_offset > xvt.bmp_width) {

				x_offset = (int) (xvt.bmp_width - zoom_factor * xx);
			}
			if (x_offset < 0)
				x_offset = 0;
			if (y_offset < 0)
				y_offset = 0;
		}

		// husk_height is the on-screen height of the drawn screen plus extra_y. A change resets
		// the portrait key area while it is active.
		int husk_height = myconfig.husk_height;
		if (xvt.bmp_height != 0)
			myconfig.husk_height = (int) (xvt.bmp_height / zoom_factor) + extra_y;

		if (husk_height != myconfig.husk_height) {

			if (myconfig.param_portrait_keys && tn5250_main.bund_active) {
				if (tn5250_main.is_landscape == false) {
					tn5250_main.reset_bund();
				}
			}
		}

	}

	/**
	 * The id argument is not read.
	 */
	void localdraw(int id) {

		int y;

		has_blink = false;
		// Index 0 is left unused, so that column numbers starting at 1 can index tekst and the
		// vram line arrays directly.
		char[] tekst = new char[vram.WIDTH + 1];
		if (xvt == null)
			return;

		if (xvt.mycanvas == null)
			return;

		tn5250_main.load_mouse_area();

		// KILL THE CACHE:
		for (int wyy = 1; wyy <= vram.HEIGHT; wyy++) {
			// All rows are marked dirty, so the check below always passes and every row is redrawn
			// on the freshly cleared canvas.
			vram.d_status[wyy] = true;
		}
		clear_window = false;
		xvt.textPaint.setColor(myconfig.param_color_bg);
		xvt.mycanvas.drawRect(0, 0, xvt.bmp_width, xvt.bmp_height, xvt.textPaint);

		// The cursor is read once, so the row that gets the cursor bit is also the row from which
		// it is removed.
		int cursor_y = vt.cursor_y;
		int cursor_x = vt.cursor_x;
		for (y = 1; y <= vram.HEIGHT; y++) {
			if ((vram.d_status[y]) || (last_cursor_y == y) || (cursor_y == y)) {
				vram.d_status[y] = false;

				int[] g = vram.read_line(y);

				if (y == cursor_y) {
					// The cursor bit is added to the line array for the run logic and is cleared
					// again after the row is drawn.
					g[cursor_x] |= vram.DISPLAY_CURSOR;
				}

				for (int ti = 1; ti <= vram.WIDTH; ti++) {
					tekst[ti] = (char) (g[ti] & 0x0000FFFF);

					// Character 0x80 is drawn as 0x20AC.
					if (tekst[ti] == 0x80)
						tekst[ti] = 0x20AC;
				}

				int start, send;

				// draw runs of characters that share the same attributes
				for (start = 1; start <= vram.WIDTH; start += send) {
					// A run is the group of consecutive cells whose high 16 bits (colour and
					// attribute flags) match the run's first cell.
					int modefold = g[start];
					modefold = modefold & 0xFFFF0000;

					// send becomes the run length; start advances by it, so each cell is drawn in
					// exactly one run.
					for (send = 1; start + send < vram.WIDTH; send++) {
						if (modefold != (g[start + send] & 0xFFFF0000)) {
							break;
						}
					}

					// Colour comes from the first cell of the run; value 7 and any unmatched value
					// use the white setting.
					int colorz = (g[start] & COLOR);

					int color = 0;
					switch (colorz) {
					case COLOR_BLUE:
						color = myconfig.param_color_blue;
						break;
					case COLOR_RED:
						color = myconfig.param_color_red;
						break;
					case COLOR_PINK:
						color = myconfig.param_color_pink;
						break;
					case COLOR_GREEN:
						color = myconfig.param_color_green;
						break;
					case COLOR_TURQ:
						color = myconfig.param_color_turq;
						break;
					case COLOR_YELLOW:
						color = myconfig.param_color_yellow;
						break;
					default: // COLOR_WHITE
						color = myconfig.param_color_white;
						break;
					}

					// color1 is the cell background, color2 the text
					int color1 = myconfig.param_color_bg;
					// Reverse video swaps text and background colours. Mouse selection replaces
					// only the background. Non-display and blink-off cells make the text the same
					// colour as the background.
					int color2 = color;
					if ((g[start] & vram.REVERSE) == vram.REVERSE) {
						color1 = color;
						color2 = myconfig.param_color_bg;
					}

					if ((g[start] & vram.MOUSE_REVERSE) == vram.MOUSE_REVERSE) {
						color1 = myconfig.param_color_select;
					}

					if ((g[start] & vram.NONDISPLAY) == vram.NONDISPLAY)
						color2 = color1;

					if ((g[start] & vram.BLINK) == vram.BLINK) {
						has_blink = true;
					}

					// has_blink is set for any blinking run, but the text is hidden only while
					// blink_mode is on, so redraws alternate between visible and hidden text.
					if (((g[start] & vram.BLINK) == vram.BLINK) && (tn5250_main.blink_mode))
						color2 = color1;

					// Cells with the normal background are not filled, because the whole canvas
					// was cleared to that colour above.
					if (color1 != myconfig.param_color_bg) {
						xvt.textPaint.setColor(color1);
						xvt.mycanvas.drawRect((start - 1) * xvt.charWidth, (y - 1) * xvt.charHeight, (start - 1 + send) * xvt.charWidth,
								y * xvt.charHeight, xvt.textPaint);
					}

					// Hotspot runs get a strip charAscent tall that ends at the top edge of the
					// row.
					if ((myconfig.param_hotspot) && ((g[start] & vram.HOTSPOT) == vram.HOTSPOT)) {
						if ((g[start] & vram.NONDISPLAY) != vram.NONDISPLAY) {
							xvt.textPaint.setColor(0xFF808080);
							xvt.mycanvas.drawRect((start - 1) * xvt.charWidth, (y - 1) * xvt.charHeight - xvt.charAscent,
									(start - 1 + send) * xvt.charWidth, (y - 1) * xvt.charHeight, xvt.textPaint);
						}
					}

					// The cursor is drawn as a strip the same shape as the hotspot mark, only one
					// cell wide, and only while cursor_on is set. On a non-display cell, the text
					// takes the cursor colour.
					if (((g[start] & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR) && (tn5250_main.cursor_on == true)) {

						if ((g[start] & vram.NONDISPLAY) == vram.NONDISPLAY)
							color2 = myconfig.param_color_cursor;

						xvt.textPaint.setColor(myconfig.param_color_cursor);
						xvt.mycanvas.drawRect((start - 1) * xvt.charWidth, (y - 1) * xvt.charHeight - xvt.charAscent, (start) * xvt.charWidth,
								(y - 1) * xvt.charHeight, xvt.textPaint);

					}

					xvt.textPaint.setColor(color2);

					// Text is drawn on the baseline charDescent above the bottom of the row; tekst
					// is indexed from start for send characters.
					xvt.mycanvas.drawText(tekst, start, send, (start - 1) * xvt.charWidth, y * xvt.charHeight - xvt.charDescent,
							xvt.textPaint);

					// Underscore is a line one pixel above the bottom of the row, in the text
					// colour, so it also disappears when the text is hidden.
					if ((g[start] & vram.UNDERSCORE) == vram.UNDERSCORE) {
						xvt.textPaint.setColor(color2);
						xvt.mycanvas.drawLine((start - 1) * xvt.charWidth, y * xvt.charHeight - 1, (start - 1 + send) * xvt.charWidth,
								y * xvt.charHeight - 1, xvt.textPaint);
					}

				} // for start

				if (y == cursor_y)
					g[cursor_x] &= ~DISPLAY_CURSOR;
			}

		} // for y
		last_cursor_y = cursor_y;
		xvt.textPaint.setColor(Color.RED);

		// The last character row of the bitmap gets a red bar; its top sits 2 pixels below the
		// row's top edge.
		int hak = xvt.bmp_height - xvt.charHeight;

		xvt.mycanvas.drawRect(0, hak + 2, xvt.bmp_width, hak + xvt.charHeight, xvt.textPaint);
		xvt.textPaint.setColor(myconfig.param_color_green);
		String field25 = vt.getdisp25(tn5250_main.online);
		// After the row loop, y is HEIGHT plus 1, so this status text sits on the baseline of the
		// row below the last screen row.
		xvt.mycanvas.drawText(field25, xvt.charWidth, y * xvt.charHeight - xvt.charDescent, xvt.textPaint);
		tn5250_main.disp25 = false;
	}

	/**
	 * Repaints the bitmap and then redraws the view. reload_screen only redraws the view from the
	 * current bitmap.
	 */
	public void rewrite_screen() {
		localdraw(1);
		invalidate();
	}

	public void reload_screen() {
		invalidate();
	}

	private int calc_mouse_offset(int y) {
		return y;
	}

	/**
	 * Absolute difference of two values, used for the tap and drag thresholds.
	 */
	private float mydiff(float x, float y) {
		if (x > y)
			return x - y;
		return y - x;
	}

	private float mydiff(int x, int y) {
		if (x > y)
			return x - y;
		return y - x;
	}

	public void check_cursor() {
	}
}
