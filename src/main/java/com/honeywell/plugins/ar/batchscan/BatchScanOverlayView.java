/*
 * Draws a batch-scan overlay whose text shows the barcode's batch index. The text is sized from
 * the overlay frame and tinted with the overlay color when one is set, and getLayoutIndex chooses
 * between the decoded and undecoded layouts.
 */
package com.honeywell.plugins.ar.batchscan;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.honeywell.R;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class BatchScanOverlayView extends AROverlayView {
		
	int frameNumber=0;
	private ARBasePlugin arPlugin;
	private TextView numberText;
	
	public BatchScanOverlayView(Context context, AttributeSet attrs, ARBasePlugin plugin,
			 int[] allLayouts) {
		super(context, attrs, allLayouts, plugin);		
		arPlugin=plugin;
		numberText = (TextView) customLayout[0].findViewById( R.id.number_ref_batch);
	}

	// 0 = decoded layout, 1 = undecoded layout
	@Override
	protected int getLayoutIndex() {
		
		// Without undecoded rendering, every overlay uses the decoded layout.
		if (this.renderUndecodedOverlay) {
			if (this.arDataFrame.decodeResult.isDecodedSymbology()) {
				return 0;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		

		float fontScalar = computeTextSize(oldARFrame.width, oldARFrame.height);

        numberText.setTextSize( fontScalar );
		numberText.setText( String.valueOf(frameNumber));

		// A null color keeps the layout's own text color.
		if ( overlayColor != null)
		{
			numberText.setTextColor( overlayColor );
		}
	}


    private Float computeTextSize(int w, int h) {
        // Example: a 200 by 100 frame gives 100 × 0.2 = 20 sp.
        return Math.min(w, h) * 0.2f;
    }

    public void setFrameNumber(int i) {
        this.frameNumber = i;
    }
}
