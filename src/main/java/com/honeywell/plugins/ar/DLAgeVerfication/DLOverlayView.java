/*
 * Draws the AR result for one driving-license barcode: the first custom layout rendered over the
 * barcode's frame, plus a status icon. The plugin sets the ageVerified and symbologyFound flags,
 * and onDraw reads them to choose what to draw: a rotated full-size layout with a tick, a small
 * unrotated layout with a cross, or the small layout alone. Touches are always consumed and passed
 * to the touch listener with the current frame's decode result.
 */
package com.honeywell.plugins.ar.DLAgeVerfication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class DLOverlayView extends AROverlayView
{

    DLTouchListener touchListener;
    /**
     * With these defaults a cross is drawn before the plugin configures the view.
     */
    private boolean ageVerified=false , symbologyFound=true;
    public DLOverlayView(Context context, AttributeSet attrs, int[] layoutRefs, DLTouchListener touchListener, ARBasePlugin barcodePlugin)
    {
        super(context,attrs, layoutRefs,barcodePlugin);
        this.touchListener = touchListener;
        if(this.touchListener != null)
        {
            System.out.println("dlresultListener = "+touchListener);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int layoutIndex = getLayoutIndex();
        View layout = customLayout[layoutIndex];
        // Skips drawing until the frame has a positive size, since Bitmap.createBitmap rejects a
        // zero width or height.
        if(layout != null && oldARFrame.width > 0 && oldARFrame.height>0)
        {
            layout.measure(View.MeasureSpec.makeMeasureSpec(oldARFrame.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oldARFrame.height, View.MeasureSpec.EXACTLY));
            customLayout[layoutIndex].layout(0, 0, oldARFrame.width, oldARFrame.height);
            Bitmap layoutBitmap= Bitmap.createBitmap(oldARFrame.width, oldARFrame.height, Bitmap.Config.ARGB_8888);
            Canvas canvasLayoutBitmap = new Canvas(layoutBitmap);
            customLayout[layoutIndex].draw(canvasLayoutBitmap);
            // Angle of the frame's top edge: tl (0,0) and tr (100,100) give 45 degrees, so the
            // layout follows the barcode's tilt.
            double degrees = Math.toDegrees(Math.atan2(oldARFrame.tr.y - oldARFrame.tl.y, oldARFrame.tr.x - oldARFrame.tl.x));
            rotationMatrix.setRotate((float)degrees, oldARFrame.width/ 2, oldARFrame.height/ 2);
            Bitmap layoutBitmapRotated = Bitmap.createBitmap(layoutBitmap, 0, 0, layoutBitmap.getWidth(), layoutBitmap.getHeight(), rotationMatrix, true);
            int cx = (oldARFrame.left + oldARFrame.right)/2;
            int cy = (oldARFrame.top + oldARFrame.bottom)/2;
            // Top-left corner that centres the rotated bitmap on the frame centre; the rotated
            // bitmap can be larger than the frame.
            int x = cx - layoutBitmapRotated.getWidth()/2;
            int y = cy - layoutBitmapRotated.getHeight()/2;
            if(!ageVerified)
            {
                // An unverified result shows the unrotated layout shrunk to a square half the
                // shorter side. A 300x200 frame gives a 100x100 bitmap drawn at cx-50, cy-50.
                int dimension = Math.min(oldARFrame.width,oldARFrame.height);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(layoutBitmap, dimension/2 , dimension/2, true);
                canvas.drawBitmap(scaledBitmap,cx-dimension/4,cy-dimension/4,null);
            }
            else {
                canvas.drawBitmap(layoutBitmapRotated , x, y, null);
            }
            if(ageVerified)
            {
                int dimension = Math.min(oldARFrame.width,oldARFrame.height);
                // The icon spans the shorter frame side but is at least 100 pixels, so an 80x60
                // frame still gets a 100-pixel tick.
                if(dimension < 100) dimension=100;
                Drawable tick = getResources().getDrawable(R.drawable.ar_barcode_found,null);
                tick.setBounds(cx - dimension / 2, cy - dimension / 2, cx + dimension / 2, cy + dimension / 2);
                tick.draw(canvas);
            }
            else if(symbologyFound)
            {
                int crossDimension = Math.min(oldARFrame.width,oldARFrame.height);
                if(crossDimension < 100) crossDimension=100;
                Drawable cross = getResources().getDrawable(R.drawable.ar_barcode_not_found,null);
                cross.setBounds(cx - crossDimension / 2, cy - crossDimension / 2, cx + crossDimension / 2, cy + crossDimension / 2);
                cross.draw(canvas);
            }
            // Frees the two full-size bitmaps, because a new pair is allocated on every draw.
            layoutBitmapRotated.recycle();
            layoutBitmap.recycle();
        }
    }
    public void setAgeVerified(boolean ageVerified){
        this.ageVerified = ageVerified;
    }

    public void setSymbology(boolean symbologyFound){
        this.symbologyFound = symbologyFound;
    }
    @Override
    protected int getLayoutIndex() {
        // Always picks the first layout passed to the constructor.
        return 0;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true either way, so the view keeps receiving the gesture; the cast assumes the
        // frame's decode result is an HSMDecodeResult.
        if(this.touchListener != null){
            this.touchListener.onDLResultTouch((HSMDecodeResult) arDataFrame.decodeResult);
            return true;
        }
        return true;
    }
}
