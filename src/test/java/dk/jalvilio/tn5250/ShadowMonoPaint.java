package dk.jalvilio.tn5250;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test support: Robolectric's legacy graphics (the native ones are missing on Arm Linux) measure
 * every text as 0 wide and high, so tnvt.make_bmp_and_font would get 0x2 cells. This gives text the
 * cells of a monospace font, 7 by 14 pixels. Use with @Config(shadows = ShadowMonoPaint.class).
 */
@Implements(Paint.class)
public class ShadowMonoPaint extends ShadowPaint {
	/**
	 * ASCENT + DESCENT gives the 14-pixel cell height; W is the 7-pixel cell width.
	 */
	static final int W = 7, ASCENT = 11, DESCENT = 3;

	@Implementation
	protected static float nGetTextAdvances(long paint, String text, int start, int end, int contextStart,
			int contextEnd, int bidiFlags, float[] advances, int advancesIndex) {
		// advances may be null when only the total is wanted; a run of 5 chars gives 35.
		for (int i = start; advances != null && i < end; i++)
			advances[advancesIndex + i - start] = W;
		return W * (end - start);
	}

	@Implementation
	protected static void nGetStringBounds(long paint, String text, int start, int end, int bidiFlags, Rect bounds) {
		// Bounds sit on the baseline at y 0, so the top of the text is negative.
		bounds.set(0, -ASCENT, W * (end - start), DESCENT);
	}

	@Implementation
	protected static float nGetFontMetrics(long paint, Paint.FontMetrics metrics, boolean useLocale) {
		if (metrics != null) {
			metrics.top = -ASCENT - 1;
			metrics.ascent = -ASCENT;
			metrics.descent = DESCENT;
			metrics.bottom = DESCENT + 1;
		}
		return ASCENT + DESCENT;
	}
}
