/*
 * Draws one barcode's augmented-reality marker. The chosen layout is drawn into a bitmap the size
 * of the barcode frame, rotated to the angle of the barcode's top edge and painted centred on the
 * barcode, followed by a status icon. presentFlag, set from outside, picks between the full
 * rotated layout with the found icon and a half-size unrotated layout with the undecoded or
 * not-found icon. Frame geometry, layouts, the rotation matrix and the undecoded-rendering switch
 * come from the base overlay class.
 */
package com.honeywell.plugins.ar.masterlistscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.ARData;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class MasterListOverlayView extends AROverlayView
{
    /**
     * True when this barcode claimed a still-unmatched master list entry; false until first set.
     */
    private boolean presentFlag = false;

    public MasterListOverlayView(Context context, AttributeSet attrs, int[] customLayoutId, ARBasePlugin barcodeARBasePlugin)
    {
        super(context, attrs, customLayoutId, barcodeARBasePlugin);
    }

    public HSMDecodeResult getHSMDecodeResult()
    {
        return (HSMDecodeResult) this.arDataFrame.decodeResult;
    }

    /**
     * Index into customLayout: 0 for decoded barcodes, 1 for undecoded ones, and 1 is only chosen
     * when undecoded rendering is switched on.
     */
    @Override
    protected int getLayoutIndex()
    {
        if (!renderUndecodedOverlay)
            return 0; // always the decoded overlay

        return this.arDataFrame.decodeResult.isDecodedSymbology() ?
                0 : // decoded overlay
                1;  // undecoded overlay
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // resolve the active layout index
        int layoutIndex = getLayoutIndex();

        View container = customLayout[layoutIndex];

        // Bitmap.createBitmap rejects a zero or negative size, so an empty frame or missing layout
        // draws nothing.
        if (container == null || oldARFrame.width <= 0 || oldARFrame.height <= 0)
            return;

        // EXACTLY specs force the layout to the frame's size so it fills the bitmap below.
        int widthSpec = MeasureSpec.makeMeasureSpec(oldARFrame.width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(oldARFrame.height, MeasureSpec.EXACTLY);

        customLayout[layoutIndex].measure(widthSpec, heightSpec);
        customLayout[layoutIndex].layout(0, 0, oldARFrame.width, oldARFrame.height);
        Bitmap bitmap = Bitmap.createBitmap(oldARFrame.width, oldARFrame.height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        customLayout[layoutIndex].draw(mCanvas);

        // Angle of the top edge from top-left to top-right; tl (10,10) and tr (20,20) give
        // atan2(10,10), which is 45 degrees.
        double angleBetweenConsecutiveCornerPoints = Math.toDegrees(Math.atan2(oldARFrame.tr.y - oldARFrame.tl.y, oldARFrame.tr.x - oldARFrame.tl.x));
        rotationMatrix.setRotate((float) angleBetweenConsecutiveCornerPoints, oldARFrame.width / 2, oldARFrame.height / 2);
        // The rotated bitmap holds the bounding box of the rotated image and can exceed the frame,
        // so it is centred by its own size below.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);

        // center of the barcode
        float logoXPos = ((oldARFrame.left) + (oldARFrame.right)) / 2;
        float logoYPos = ((oldARFrame.top) + (oldARFrame.bottom)) / 2;

        float imgXpos = logoXPos - bmOverlay.getWidth() / 2;
        float imgYpos = logoYPos - bmOverlay.getHeight() / 2;

        // items not in the master list get the layout scaled down and unrotated
        if (!presentFlag)
        {
            // A 300 by 200 frame gives a 100 pixel square offset 50 pixels left and up, centring
            // it on the barcode.
            int minOfWidthHeight = Integer.min(oldARFrame.width, oldARFrame.height);
            int finalLogoSz = minOfWidthHeight / 2;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalLogoSz, finalLogoSz, true);
            canvas.drawBitmap(scaledBitmap, logoXPos - minOfWidthHeight / 4, logoYPos - minOfWidthHeight / 4, null);
        }
        else
            canvas.drawBitmap(bmOverlay, imgXpos, imgYpos, null);

        if (presentFlag)
        {
            int minOfWidthHeight = Integer.min(oldARFrame.width, oldARFrame.height);
            // At least 100 pixels square; a smaller side of 60 still gets a 100 by 100 icon.
            int finalLogoSz = minOfWidthHeight >= 100 ? minOfWidthHeight : 100;
            Drawable barcodeFoundDrawable = getResources().getDrawable(R.drawable.ar_barcode_found, null);

            barcodeFoundDrawable.setBounds((int) logoXPos - finalLogoSz/2, (int) logoYPos - finalLogoSz/2, (int) logoXPos + finalLogoSz/2, (int) logoYPos + finalLogoSz/2);
            barcodeFoundDrawable.draw(canvas);
        }
        else if (renderUndecodedOverlay && ! this.arDataFrame.decodeResult.isDecodedSymbology())
        {
            int minOfWidthHeight = Integer.min(oldARFrame.width, oldARFrame.height);
            int finalLogoSz = minOfWidthHeight >= 100 ? minOfWidthHeight : 100;
            Drawable aimIcon = getResources().getDrawable(R.drawable.masterlist_undecoded, null);

            // Quarter offsets make this icon half of finalLogoSz; a smaller side of 200 gives a
            // 100 pixel square.
            aimIcon.setBounds((int) logoXPos - finalLogoSz/4, (int) logoYPos - finalLogoSz/4, (int) logoXPos + finalLogoSz/4, (int) logoYPos + finalLogoSz/4);
            aimIcon.draw(canvas);
        }
        else
        {
            // Reached for unmatched barcodes that are decoded, or when undecoded rendering is off.
            int minOfWidthHeight = Integer.min(oldARFrame.width, oldARFrame.height);
            int finalLogoSz = minOfWidthHeight >= 100 ? minOfWidthHeight : 100;
            Drawable barcodeNotFoundDrawable = getResources().getDrawable(R.drawable.ar_barcode_not_found, null);

            barcodeNotFoundDrawable.setBounds((int) logoXPos - finalLogoSz/2, (int) logoYPos - finalLogoSz/2, (int) logoXPos + finalLogoSz/2, (int) logoYPos + finalLogoSz/2);
            barcodeNotFoundDrawable.draw(canvas);
        }

        // recycle the bitmaps
        bmOverlay.recycle();
        // New bitmaps are created on every draw, so their pixel memory is released here.
        bitmap.recycle();
    }

    /**
     * Called from MasterListScanPlugin.HandleOverlayConfiguration, which recomputes the flag per
     * overlay.
     */
    public void setPresentFlag(boolean presentFlag)
    {
        this.presentFlag = presentFlag;
    }
}
