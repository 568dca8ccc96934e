/*
 * Draws a red aimer at the view centre and a line of overlay text near the bottom edge. It also
 * holds the aimer, sound, vibration, flash and auto-contrast switches that subclasses and callers
 * set. onDraw recomputes sizes from the current view size on every frame, then calls invalidate,
 * so the view keeps redrawing. When auto-contrast is on, onImage reads the image bytes from the
 * text band downward and switches the text colour between white and black. onStart fetches the
 * decoder and turns the flash on if it is enabled, and onStop turns a lit flash off. Flings near
 * the right edge set the settings-bar flag.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

/**
 * Base plugin that draws the aimer and the overlay text and handles flash, sound and vibration settings.
 */
public abstract class DecodeBasePlugin extends SwiftPlugin implements GestureDetector.OnGestureListener {

    /**
     * Opaque red by default; setAimerColor changes this paint directly.
     */
    private Paint paintAimer;
    /**
     * halfWidth, halfHeight and aimerSize are only written by adjustGUIScalars. Until the first
     * size change or draw they are 0.
     */
    private int halfWidth;
    private int halfHeight;
    private int aimerSize;

    protected boolean enableAimer;
    protected boolean enableSound;
    /**
     * Not set in the constructor, so vibration starts off through the boolean field default.
     */
    protected boolean enableVibrator;
    protected boolean enableFlash;
    /**
     * Written only by onFling; nothing in this class reads it.
     */
    protected boolean isSettingsBarOpen;
    protected boolean hideOverlayText;
    protected boolean hideAimer;
    protected boolean enableSettingsBar;
    protected boolean enableAutoContrast;
    private Context appContext;

    private Paint paintBlack;
    private Paint paintSettingsText;
    private Paint paintText;
    protected String overlayText;
    private Paint paintSettingsBar;

    /**
     * Stays null until onStart runs; onStop checks for that.
     */
    private HSMDecoder decoder;

    /**
     * Plugin Constructor. This should be called int the super call of Plugin subclass constructor.
     *
     * @param context
     */
    public DecodeBasePlugin(Context context) {
        super(context);
        try {

            // Kept for the beep and vibrate helpers and for the decoder lookup in onStart.
            appContext = context;

            paintAimer = new Paint();
            paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
            paintAimer.setColor(Color.argb(255, 238, 49, 36));
            paintAimer.setStrokeWidth(2);

            paintBlack = new Paint();
            paintBlack.setStyle(Paint.Style.STROKE);
            paintBlack.setColor(Color.argb(185, 40, 40, 40));
            paintBlack.setStrokeWidth(6);

            paintSettingsText = new Paint();
            paintSettingsText.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsText.setColor(Color.WHITE);
            paintSettingsText.setStrokeWidth(1);
            paintSettingsText.setTextSize(45);
            paintSettingsText.setShadowLayer(2, 2, 2, Color.BLACK);

            paintText = new Paint();
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(Color.WHITE);
            paintText.setStrokeWidth(2);
            paintText.setTextSize(35);
            paintText.setShadowLayer(2, 2, 2, Color.BLACK);

            paintSettingsBar = new Paint();
            paintSettingsBar.setStyle(Paint.Style.FILL_AND_STROKE);
            paintSettingsBar.setColor(Color.GRAY);
            paintSettingsBar.setAlpha(75);
            paintSettingsBar.setShadowLayer(6, -6, 0, Color.BLACK);

            enableAimer = true;
            enableSound = true;
            enableFlash = false;
            enableAutoContrast = false;
            enableSettingsBar = false;
            isSettingsBarOpen = false;
            overlayText = "Place barcode completely inside viewfinder";
            hideAimer = false;
            hideOverlayText = false;

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Example: portrait width 1080 gives aimer 72, text min(43, 43) = 43 and settings text 25.
     * Landscape 1920x1080 gives aimer 101, text 43 (capped), settings text 45 and half sizes 960
     * and 540.
     */
    private void adjustGUIScalars(int width, int height) {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                aimerSize = width / 15;
            } else {
                aimerSize = width / 19;
            }
            // Text size scales with width only below 1075 pixels; for example, 720 gives 28.
            int textSize = Math.min(width / 25, 43);
            paintText.setTextSize(textSize);
            paintSettingsText.setTextSize(width / 42);
            halfWidth = width / 2;
            halfHeight = height / 2;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Both helpers for subclasses check their flag through the public getter and use the stored
     * application context.
     */
    protected void beepIfSoundEnabled() {
        if (isSoundEnabled()) {
            SwiftPluginHelper.beep(appContext);
        }
    }

    public void enableAimer(boolean value) {
        enableAimer = value;
    }

    public void enableAutoContrastText(boolean value) {
        enableAutoContrast = value;
    }

    public void enableFlash(boolean value) {
        enableFlash = value;
    }

    public void enableSound(boolean value) {
        enableSound = value;
    }

    public void enableVibrator(boolean value) {
        enableVibrator = value;
    }

    public boolean isFlashEnabled() {
        return enableFlash;
    }

    public boolean isSoundEnabled() {
        return enableSound;
    }

    public boolean isVibrationEnabled() {
        return enableVibrator;
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        super.onDecode(results);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Runs on every frame, so rotation or resizing takes effect without waiting for
            // onSizeChanged.
            adjustGUIScalars(getWidth(), getHeight());

            if (enableAimer && !hideAimer) {
                SwiftPluginHelper.drawAimer(canvas, halfWidth, halfHeight, aimerSize, paintAimer);
            }

            // An empty string draws nothing. A null overlayText throws here; the exception is only
            // logged and the aimer has already been drawn.
            if (overlayText.length() > 0 && !hideOverlayText) {
                int textwidth = (int) paintText.measureText(overlayText);
                // The x value centres the measured text on halfWidth. The baseline sits one text
                // size above the bottom edge.
                canvas.drawText(overlayText, halfWidth - (textwidth / 2), this.getHeight() - paintText.getTextSize(), paintText);
            }

        } catch (Exception e) {
            HSMLog.e(e);
        }
        // Outside the try, so redrawing continues even after a logged exception.
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        try {
            float fX1 = me1.getRawX();
            float fX2 = me2.getRawX();

            // A 100-pixel strip at the right edge of the view width; for a 1080-wide view this is
            // 980. The raw screen X of the events is compared against it.
            float hideSettingsBarValue = halfWidth * 2 - 100;

            // A rightward fling ending in the strip closes the bar, and a leftward fling starting
            // in it opens the bar. Either way the method returns false.
            if (fX1 < fX2 && fX2 >= hideSettingsBarValue) {
                isSettingsBarOpen = false;
                return false;
            } else if (fX1 > fX2 && fX1 >= hideSettingsBarValue) {
                isSettingsBarOpen = true;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onImage(byte[] data, int width, int height) {
        try {
            super.onImage(data, width, height);
            if (enableAutoContrast) {
                int sum = 0;
                // The current text size, in view pixels, is used as a row count of the image.
                // Example: width 640, height 480 and text size 35 give 640 × 445 = 284800. The
                // loop then runs to data.length, so any bytes past width × height are summed too.
                int from = (int) (width * (height - paintText.getTextSize()));

                for (int j = from; j < data.length; j++) {
                    // Each byte is read unsigned and centred on 128, so a mid-grey pixel adds about 0.
                    sum += (data[j] & 0xff) - 128;
                }

                // The sum is divided by the whole buffer length, not by the band length. Adding
                // 127 turns the centred mean back into the -1..254 range, and white text is chosen
                // above 127. An empty buffer throws at the division and only gets logged.
                sum /= data.length;
                sum += 127;

                // Example: a buffer of exactly 640 × 480 bytes with a 35-row band at 255 gives 127
                // × 22400 / 307200 = 9, so 136 and white text. The same band at 0 gives −9, so 118
                // and black text.
                if (sum > 127) {
                    paintText.setColor(Color.WHITE);
                } else {
                    paintText.setColor(Color.BLACK);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        // Keeps the scalars right before the next draw; onDraw recomputes them anyway.
        adjustGUIScalars(w, h);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // The flash is only forced on when enableFlash is set. Otherwise its state is left as
            // the decoder has it.
            decoder = HSMDecoder.getInstance(appContext);
            if (enableFlash) decoder.toggleFlash(true);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (decoder != null) {
                // Turns the flash off whenever the decoder reports it on, whether or not
                // enableFlash is set.
                if (decoder.isFlashToggled()) decoder.toggleFlash(false);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void setAimerColor(int color) {
        paintAimer.setColor(color);
    }

    public void setAccentColor(int color) {
    }

    public void setHideAimer(boolean value) {
        hideAimer = value;
    }

    /**
     * Shown from the next frame; an empty string hides the text.
     */
    public void setText(String text) {
        overlayText = text;
    }

    /**
     * When auto-contrast is on, onImage overwrites this colour with white or black on each image.
     */
    public void setTextColor(int color) {
        paintText.setColor(color);
    }

    protected void vibrateIfEnabled() {
        if (isVibrationEnabled()) {
            SwiftPluginHelper.vibrate(appContext);
        }
    }
}
