/*
 * Draws the find-phase overlay for one decoded barcode, centred on the barcode frame. When found,
 * it draws the first layout rotated to the barcode plus a tick icon. Otherwise it draws the second
 * layout shrunk to a square plus a cross icon. The found flag, set by SwiftFindPlugin before
 * drawing, selects both the layout and the icon. Touches are always consumed and, for a found
 * barcode, reported to the FindEndListener.
 */
package com.honeywell.plugins.ar.swiftfind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class FindOverlayView extends AROverlayView {


	private boolean found;
	private FindEndListener findListener;

	/**
	 * @param context         context
	 * @param attrs           attrs
	 * @param layoutResources layoutResources
	 * @param findListener    The find listener
	 * @param plugin          The plugin
	 */
	public FindOverlayView(Context context, AttributeSet attrs, int[] layoutResources, FindEndListener findListener, ARBasePlugin plugin) {
		super(context, attrs, layoutResources, plugin);
		this.findListener = findListener;
	}

	/**
	 * @return This method returns the hsm decode result.
	 */
	public HSMDecodeResult getHSMDecodeResult() {
		return (HSMDecodeResult) arDataFrame.decodeResult;
	}

	@Override
	protected int getLayoutIndex() {
		// Indices follow the layout array order SwiftFindPlugin passes: the found layout first,
		// the no-match layout second.
		if (found) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int layoutIndex = getLayoutIndex();
		if (customLayout[layoutIndex] != null) {
			if (oldARFrame.width > 0 && oldARFrame.height > 0) {
				// The layout is sized to the barcode frame itself rather than a fixed size.
				customLayout[layoutIndex].measure(MeasureSpec.makeMeasureSpec(oldARFrame.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(oldARFrame.height, MeasureSpec.EXACTLY));
				customLayout[layoutIndex].layout(0, 0, oldARFrame.width, oldARFrame.height);

				Bitmap theBitmap = Bitmap.createBitmap(oldARFrame.width, oldARFrame.height, Bitmap.Config.ARGB_8888);

				Canvas layoutCanvas = new Canvas(theBitmap);
				customLayout[layoutIndex].draw(layoutCanvas);

				double angle = Math.toDegrees(Math.atan2(oldARFrame.tr.y - oldARFrame.tl.y, oldARFrame.tr.x - oldARFrame.tl.x));
				rotationMatrix.setRotate((float) angle, oldARFrame.width / 2, oldARFrame.height / 2);
				Bitmap rotatedBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), rotationMatrix, true);

				float cx = (oldARFrame.left + oldARFrame.right) / 2;
				float cy = (oldARFrame.top + oldARFrame.bottom) / 2;
				float left = cx - rotatedBitmap.getWidth() / 2;
				float top = cy - rotatedBitmap.getHeight() / 2;

				if (!found) {
					// The unrotated layout is squeezed into a square of half the shorter side: a
					// 300x120 frame gives 60x60, drawn from cx-30, cy-30.
					int shorter = Math.min(oldARFrame.width, oldARFrame.height);
					Bitmap smallerBitmap = Bitmap.createScaledBitmap(theBitmap, shorter / 2, shorter / 2, true);
					canvas.drawBitmap(smallerBitmap, cx - shorter / 4, cy - shorter / 4, null);
				} else {
					canvas.drawBitmap(rotatedBitmap, left, top, null);
				}
				if (found) {
					// The icon is a square whose side is the shorter frame side, at least 100
					// pixels; an 80-pixel-high frame still gets a 100x100 icon centred on cx, cy.
					int shorter = Math.min(oldARFrame.width, oldARFrame.height);
					if (shorter < 100) {
						shorter = 100;

					}
					Drawable tick = getResources().getDrawable(R.drawable.ar_barcode_found, null);
					tick.setBounds((int) cx - shorter / 2, (int) cy - shorter / 2, (int) cx + shorter / 2, (int) cy + shorter / 2);
					tick.draw(canvas);

				} else {
					int shorter = Math.min(oldARFrame.width, oldARFrame.height);
					if (shorter < 100) {
						shorter = 100;
					}
					Drawable cross = getResources().getDrawable(R.drawable.ar_barcode_not_found, null);
					cross.setBounds((int) cx - shorter / 2, (int) cy - shorter / 2, (int) cx + shorter / 2, (int) cy + shorter / 2);
					cross.draw(canvas);
				}

				rotatedBitmap.recycle();
				theBitmap.recycle();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// No action is checked, so each event of a tap on a found overlay, such as down and up,
		// calls onFindEnd.
		if (found) {
			findListener.onFindEnd((HSMDecodeResult) arDataFrame.decodeResult);
		}
		// Every event is consumed, whether or not the barcode was found.
		return true;
	}

	/**
	 * @param found Set the found flag.
	 */
	public void setFoundFlag(boolean found) {
		this.found = found;
	}
}
