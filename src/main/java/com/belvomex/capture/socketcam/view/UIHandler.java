/*
 * Shared base for the scanner screen handlers. It keeps a weak reference to the owning Activity,
 * wires the close, flash and flip-camera controls in initUI, and offers blink and beep feedback
 * for scans. Engine-specific work such as flash, decode cancel, camera flip and the device name is
 * left to subclasses through abstract methods. Callers must construct it with an Activity and call
 * initUI before blinkBorderView, because the views it uses are looked up there.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;

import java.lang.ref.WeakReference;

public abstract class UIHandler {
    public static final String EXTRA_DEVICE_HANDLE = "EXTRA_DEVICE_HANDLE";
    public static final String EXTRA_DECODE_CONTINUOUS_MODE = "EXTRA_DECODE_CONTINUOUS_MODE";
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";

    /**
     * The blink fades the barcode border from fully transparent to fully opaque.
     */
    private static final float ALPHA_ANIMATION_START = 0.0f;
    private static final float ALPHA_ANIMATION_END = 1.0f;
    private int TONE_GENERATOR_VOLUME = 100;
    private int TONE_GENERATOR_DURATION = 150;

    /**
     * Held weakly so the handler does not keep a destroyed Activity alive; get() can then return
     * null.
     */
    protected WeakReference<Context> mContextWeakReference;
    protected CaptureEngine captureEngine;
    protected boolean mIsFrontCamera;
    protected boolean mIsScanContinuousMode;
    protected int mDeviceHandle;

    private ImageView mFlashImageView;
    private boolean isFlashOn;
    private TextView mDeviceNameTextView;
    private ImageButton mFlipCamera;
    private ImageView mCloseImageView;

    private View mBarcodeView;
    private ToneGenerator mToneGenerator;

    private UIHandler() {
        isFlashOn = false;
    }

    /**
     * A null referent also fails the instanceof test, so a context that is already cleared is
     * rejected as well.
     */
    public UIHandler(WeakReference<Context> contextWeakReference) {
        if (!(contextWeakReference.get() instanceof Activity)) {
            throw new IllegalArgumentException("Context must be of type Activity");
        }
        mContextWeakReference = contextWeakReference;
        isFlashOn = false;
    }

    protected abstract void onViewStart();

    protected abstract void onViewResume();

    protected abstract void onViewPause();

    protected abstract void onViewStop();

    protected abstract void onViewDestroy();

    /**
     * Default does nothing; engine-backed subclasses override it to start their engine.
     */
    protected void initEngine(int deviceHandle, boolean isContinuousScanMode) {
    }

    /**
     * Each id must exist in the inflated layout: findViewById returns null for a missing one, and
     * the next call on that view throws.
     */
    protected void initUI(View rootView) {
        mBarcodeView = rootView.findViewById(R.id.barcodeView);
        mDeviceNameTextView = rootView.findViewById(R.id.camDeviceName);
        mDeviceNameTextView.setText(getCamDeviceName());

        mCloseImageView = rootView.findViewById(R.id.ivClose);
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decoding is cancelled before the activity finishes, so the engine stops before
                // its screen goes away.
                cancelDecode();
                ((Activity)mContextWeakReference.get()).finish();
            }
        });
        mFlashImageView = rootView.findViewById(R.id.ivFlash);
        // Hides the flash button on devices without a flash, then starts from the off state.
        updateFlashButton();
        isFlashOn = false;
        mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));
        mFlashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen from the old state before it flips: starting off, a tap calls
                // setFlash(true), shows the on icon and sets isFlashOn to true.
                setFlash(!isFlashOn);
                if (isFlashOn) {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));
                } else {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_on));
                }
                isFlashOn = !isFlashOn;
            }
        });
        mFlipCamera = rootView.findViewById(R.id.btn_flip_camera);
        mFlipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCamera();
            }
        });
    }

    /**
     * Default does nothing; subclasses may override it.
     */
    protected void handleMenuOptions(View view) {
    }

    protected abstract void setFlash(boolean flashOn);

    protected abstract void cancelDecode();

    protected abstract String getCamDeviceName();

    /**
     * Plays a 200 ms fade-in on the border; mBarcodeView is null until initUI runs.
     */
    protected void blinkBorderView() {
        Animation animation = new AlphaAnimation(ALPHA_ANIMATION_START, ALPHA_ANIMATION_END);
        animation.setDuration(200);
        mBarcodeView.startAnimation(animation);
    }

    protected abstract void flipCamera();

    protected void beep() {
        // Created on the first beep and kept for later ones.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_GENERATOR_VOLUME);
        }
        // One ToneGenerator per handler is reused for every beep, at full volume on the music
        // stream, playing for 150 ms.
        mToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_GENERATOR_DURATION);
    }

    /**
     * The stored context is always an Activity, as the constructor checks, so the browser opens
     * without a new-task flag; a cleared reference makes get() return null and throw.
     */
    protected void launchAbout() {
        String url = "https://vendor.example/sdk-about";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mContextWeakReference.get().startActivity(i);
    }

    protected void launchSurvey() {
        String url = "https://vendor.example/sdk-feedback";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mContextWeakReference.get().startActivity(i);
    }

    protected abstract void onSavedInstance(Bundle outState);

    /**
     * Any failure, including a null context from the weak reference, hides the flash button
     * instead of crashing.
     */
    private void updateFlashButton() {
        try {
            PackageManager pm = mContextWeakReference.get().getPackageManager();

            // if device support camera flash?
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                mFlashImageView.setVisibility(View.VISIBLE);
            } else {
                mFlashImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            mFlashImageView.setVisibility(View.GONE);
        }
    }
}
