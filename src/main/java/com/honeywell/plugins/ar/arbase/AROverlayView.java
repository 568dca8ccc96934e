/*
 * Draws one barcode overlay as an inflated layout that is sized to the barcode, rotated to match
 * its top edge and centred on its box. Two frames are kept: oldARFrame is what is drawn and
 * arDataFrame is where the barcode now is. A value animator moves the drawn corners toward the
 * target by at most 12 pixels per update, recalculates the layout values and invalidates that
 * area. Both frames must be set before drawing or animating, because the update listener and
 * onDraw read them without null checks. A display countdown starting at DISPLAY_COUNT_VAL is kept
 * for callers to reset and decrement.
 */
package com.honeywell.plugins.ar.arbase;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.honeywell.R;

public abstract class AROverlayView extends View {

    /**
     * One inflated view per layout reference; getLayoutIndex selects which one is drawn and must
     * stay within that range.
     */
    protected View[] customLayout = null;
    protected int DISPLAY_COUNT_VAL = 3;
    protected Integer overlayColor = null;
    protected boolean shouldStartAnimation = true;
    protected Matrix rotationMatrix = new Matrix();
    public ARData arDataFrame;
    //For Undecoded rendering
    protected boolean renderUndecodedOverlay = false;
    protected boolean decodeFailedFeedback = false;
    protected boolean holdPhoneSteadyFeedback = false;
    public ARData oldARFrame;
    private Rect changedRect = new Rect();
    /**
     * Starts at 3 and changes only through the reset and decrement methods.
     */
    private int displayCountDown = DISPLAY_COUNT_VAL;
    private ARBasePlugin arbase;
    private ValueAnimator positionAnimator;

    public AROverlayView(Context context, AttributeSet attrs, int[] layoutRefs, ARBasePlugin plugin) {
        super(context, attrs);
        // arbase must be set before init, because inflation uses the plugin as the parent.
        this.arbase = plugin;
        setWillNotDraw(false);
        init(layoutRefs);
        setupPositionAnimator();
        renderUndecodedOverlay = false;
        decodeFailedFeedback = false;
        holdPhoneSteadyFeedback = false;
    }

    private void calculateChangedRect() {
        changedRect.left = oldARFrame.left;
        changedRect.top = oldARFrame.top;
        changedRect.right = oldARFrame.right;
        changedRect.bottom = oldARFrame.bottom;
    }

    private void init(int[] layoutRefs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        customLayout = new View[layoutRefs.length];
        for (int n = 0; n < layoutRefs.length; n++) {
            // Passing the plugin as parent supplies layout parameters, while false keeps the views
            // unattached; onDraw measures and draws them by hand.
            customLayout[n] = inflater.inflate(layoutRefs[n], arbase, false);
        }
    }

    private void setupPositionAnimator() {
        positionAnimator = ValueAnimator.ofFloat(0, 1);
        // The animated fraction is never read; the 5000 ms duration only keeps update callbacks
        // coming, and each callback moves a fixed step.
        positionAnimator.setDuration(5000);
        positionAnimator.setInterpolator(new LinearInterpolator());

        positionAnimator.addUpdateListener(animation ->
        {
            // Each coordinate moves 12 pixels toward its target and is clamped so it cannot pass
            // it: tl.x of 100 with a target of 130 goes to 112, then 124, then 130, and stays
            // there.
            float stepSize = 12f;
            if (oldARFrame.tl.x < arDataFrame.tl.x)
                oldARFrame.tl.x = (int) Math.min(arDataFrame.tl.x, oldARFrame.tl.x + stepSize);
            else
                oldARFrame.tl.x = (int) Math.max(arDataFrame.tl.x, oldARFrame.tl.x - stepSize);

            if (oldARFrame.tl.y < arDataFrame.tl.y)
                oldARFrame.tl.y = (int) Math.min(arDataFrame.tl.y, oldARFrame.tl.y + stepSize);
            else
                oldARFrame.tl.y = (int) Math.max(arDataFrame.tl.y, oldARFrame.tl.y - stepSize);

            if (oldARFrame.tr.x < arDataFrame.tr.x)
                oldARFrame.tr.x = (int) Math.min(arDataFrame.tr.x, oldARFrame.tr.x + stepSize);
            else
                oldARFrame.tr.x = (int) Math.max(arDataFrame.tr.x, oldARFrame.tr.x - stepSize);

            if (oldARFrame.tr.y < arDataFrame.tr.y)
                oldARFrame.tr.y = (int) Math.min(arDataFrame.tr.y, oldARFrame.tr.y + stepSize);
            else
                oldARFrame.tr.y = (int) Math.max(arDataFrame.tr.y, oldARFrame.tr.y - stepSize);

            if (oldARFrame.bl.x < arDataFrame.bl.x)
                oldARFrame.bl.x = (int) Math.min(arDataFrame.bl.x, oldARFrame.bl.x + stepSize);
            else
                oldARFrame.bl.x = (int) Math.max(arDataFrame.bl.x, oldARFrame.bl.x - stepSize);

            if (oldARFrame.bl.y < arDataFrame.bl.y)
                oldARFrame.bl.y = (int) Math.min(arDataFrame.bl.y, oldARFrame.bl.y + stepSize);
            else
                oldARFrame.bl.y = (int) Math.max(arDataFrame.bl.y, oldARFrame.bl.y - stepSize);

            if (oldARFrame.br.x < arDataFrame.br.x)
                oldARFrame.br.x = (int) Math.min(arDataFrame.br.x, oldARFrame.br.x + stepSize);
            else
                oldARFrame.br.x = (int) Math.max(arDataFrame.br.x, oldARFrame.br.x - stepSize);

            if (oldARFrame.br.y < arDataFrame.br.y)
                oldARFrame.br.y = (int) Math.min(arDataFrame.br.y, oldARFrame.br.y + stepSize);
            else
                oldARFrame.br.y = (int) Math.max(arDataFrame.br.y, oldARFrame.br.y - stepSize);

            // Recomputing after the corners move updates the width, height and box; the subclass
            // hook then sees the target frame.
            oldARFrame.calculateLayoutParams();
            oldARFrame.handleCustomData(arDataFrame);
            // The invalidated area is the drawn frame's new edge box, because it is read after
            // calculateLayoutParams has run.
            calculateChangedRect();
            postInvalidate(changedRect.left, changedRect.top, changedRect.right, changedRect.bottom);

        });
    }

    protected abstract int getLayoutIndex();

    public boolean isFramesSame() {
        // Compares only the edge boxes, so frames with equal boxes but different corners count as
        // the same.
        if (oldARFrame.left == arDataFrame.left && oldARFrame.right == arDataFrame.right && oldARFrame.top == arDataFrame.top && oldARFrame.bottom == arDataFrame.bottom) {
            return true;
        }
        return false;
    }

    public void oldArFrame(ARData arData) {
        oldARFrame = arData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int nIndex = getLayoutIndex();
        // A zero width or height is skipped because a bitmap cannot be created with a zero size.
        if (customLayout[nIndex] != null && (oldARFrame.width > 0 && oldARFrame.height > 0)) {
            // EXACTLY specs force the layout to the barcode's side lengths before it is laid out
            // at the origin.
            customLayout[nIndex].measure(View.MeasureSpec.makeMeasureSpec(oldARFrame.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oldARFrame.height, View.MeasureSpec.EXACTLY));
            customLayout[nIndex].layout(0, 0, oldARFrame.width, oldARFrame.height);
            // The custom stroke colour applies only to decoded results. An overlay colour of null
            // means no colour has been set.
            if (overlayColor != null && oldARFrame.decodeResult.isDecodedSymbology()) {
                LayerDrawable backgroundLayers = (LayerDrawable) customLayout[nIndex].getBackground();
                if (backgroundLayers != null) {
                    GradientDrawable shape = (GradientDrawable) backgroundLayers.findDrawableByLayerId(R.id.gradientDrawble);
                    if (shape != null) {
                        // A 3 dp stroke converted to pixels for the screen density.
                        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                        shape.setStroke((int) stroke, overlayColor);
                    }
                }
            }

            // The layout is first rendered upright into its own bitmap so it can be rotated as a
            // whole.
            Bitmap b = Bitmap.createBitmap(oldARFrame.width, oldARFrame.height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            customLayout[nIndex].draw(c);

            // Angle of the top edge from tl to tr; a tr minus tl of (30,40) gives about 53.1
            // degrees.
            double dAngle = Math.toDegrees((Math.atan2(oldARFrame.tr.y - oldARFrame.tl.y, oldARFrame.tr.x - oldARFrame.tl.x)));
            rotationMatrix.setRotate((float) dAngle, oldARFrame.width / 2, oldARFrame.height / 2);
            // Rotating enlarges the bitmap to the rotated bounds, so the bitmap is placed by its
            // own half size around the centre of the edge box.
            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotationMatrix, true);
            float center_x = (oldARFrame.left + oldARFrame.right) / 2;
            float center_y = (oldARFrame.top + oldARFrame.bottom) / 2;
            canvas.drawBitmap(b2, center_x - b2.getWidth() / 2, center_y - b2.getHeight() / 2, null);
            // The undecoded marker is drawn only when it is enabled, the result is undecoded and
            // no custom colour is set.
            if (renderUndecodedOverlay && !oldARFrame.decodeResult.isDecodedSymbology() && overlayColor == null) {
                // The marker side is half the smaller side, with a floor of 100 on that side:
                // width 300 and height 80 give size 100 and a 50 pixel square around the centre.
                int size = Math.min(oldARFrame.width, oldARFrame.height);
                if (size < 100) {
                    size = 100;
                }
                Drawable undecodedRect = getResources().getDrawable(R.drawable.undecoded, /* Resources.Theme */ null);
                undecodedRect.setBounds((int) center_x - size / 4, (int) center_y - size / 4, (int) center_x + size / 4, (int) center_y + size / 4);
                undecodedRect.draw(canvas);
            }
            // Both bitmaps are recycled right after drawing, since new ones are made on every
            // draw.
            b2.recycle();
            b.recycle();
        }
    }

    public void resetDisplayCountDown() {
        displayCountDown = DISPLAY_COUNT_VAL;
    }

    public void decrementDisplayCountDown() {
        displayCountDown--;
    }

    public int getDisplayCountDown() {
        return displayCountDown;
    }


    public void setArDataFrame(ARData arFrame) {
        this.arDataFrame = arFrame;
    }

    public ARData getARData() {
        return arDataFrame;
    }

    public ARData getOldARData() {
        return oldARFrame;
    }

    public void setUndecodedOverlayRendering(boolean render) {
        this.renderUndecodedOverlay = render;
    }

    /**
     * The colour is reset to null first, so a string that Color.parseColor rejects leaves no
     * custom colour and the method returns false.
     */
    public boolean setOverlayColor(String strColor) {
        //Default Color
        overlayColor = null;
        try {
            overlayColor = Color.parseColor(strColor);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setDecodeFailedFeedback(boolean decodeFailedFeedback) {
        this.decodeFailedFeedback = decodeFailedFeedback;
    }

    public void setHoldPhoneSteadyFeedback(boolean holdPhoneSteadyFeedback) {
        this.holdPhoneSteadyFeedback = holdPhoneSteadyFeedback;
    }

    /**
     * The start is skipped while the animator runs, so the plugin's call on every draw does not
     * restart the animation.
     */
    public void startAnimation() {
        shouldStartAnimation = true;
        if (positionAnimator != null) {
            if (!positionAnimator.isRunning()) {
                positionAnimator.start();
            }
        }
    }

    /**
     * cancel stops the updates where they are, and the drawn frame keeps its partly moved corners.
     */
    public void stopAnimation() {
        shouldStartAnimation = false;
        if (positionAnimator != null) {
            if (positionAnimator.isRunning()) {
                positionAnimator.cancel();
            }
        }
    }
}
