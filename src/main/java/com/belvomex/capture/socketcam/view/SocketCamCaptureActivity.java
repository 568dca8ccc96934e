/*
 * Hosts the camera scanning screen for one device handle taken from the launching intent. onCreate
 * builds the view and creates the SocketCamManager in single or continuous mode. It also registers
 * a listener that blinks a border on each decode, and the lifecycle callbacks and saved state are
 * passed on to the manager. The close button reports a cancel before finishing. The flash button
 * toggles the torch and tracks it in isFlashOn, and an optional intent extra adds symmetric
 * padding that shrinks the camera window.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.client.SocketCamManager;

/**
 * Activity that shows the SocketCam barcode scanner view.
 */
public class SocketCamCaptureActivity extends Activity {

    private static final String TAG = SocketCamCaptureActivity.class.getSimpleName();

    /**
     * Int extra; onCreate falls back to 0 when it is absent.
     */
    public static final String EXTRA_DEVICE_HANDLE = "EXTRA_DEVICE_HANDLE";

    /**
     * Boolean extra; when it is absent, decoding is single-shot.
     */
    public static final String DECODE_CONTINUOUS_MODE = "DECODE_CONTINUOUS_MODE";

    /**
     * Int padding in dp; only values from 1 to 180 are applied.
     */
    public static final String CAM_CUSTOMIZE_DP_SIZE = "CAM_CUSTOMIZE_DP_SIZE";

    public static final int CAM_CUSTOMIZE_DP_SIZE_VALUE = 120;

    /**
     * Assigned in each onCreate and padded by setCustomCamSize.
     */
    private static RelativeLayout parentCamView;

    /**
     * Both ends are 0, so the border is drawn fully transparent while the animation runs and shows
     * again once it ends.
     */
    private static final float ALPHA_ANIMATION_START = 0.0f;
    private static final float ALPHA_ANIMATION_END = 0.0f;

    private int deviceHandle;

    Context mContext;

    SocketCamView socketCamView;

    SocketCamManager socketCamManager;

    ImageView ivFlash;
    /**
     * Starts false and is reset in onCreate together with the torch and the icon, so the toggle
     * state and the icon stay in step.
     */
    boolean isFlashOn = false;

    private View borderView;

    /**
     * Called from SocketCamManager.returnResult. runOnUiThread makes the animation start on the UI
     * thread, whichever thread delivered the decode.
     */
    SocketCamManager.DataDecodedListener dataDecodedListener = new SocketCamManager.DataDecodedListener() {

        @Override
        public void onDataDecoded() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blinkBorderView();
                }
            });
        }
    };

    /**
     * Blinks the border view by running a short alpha animation on it.
     * This creates a visual effect that signals a decode event.
     */
    private void blinkBorderView() {
        Animation anim = new AlphaAnimation(ALPHA_ANIMATION_START, ALPHA_ANIMATION_END);
        anim.setDuration(200);
        borderView.startAnimation(anim);
    }


    /**
     * Sets up the scanner view, the SocketCam manager and the close and flash buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = SocketCamCaptureActivity.this;
        setContentView(R.layout.activity_socketcam);

        // Read before the view and the manager are built, because both are configured for this
        // handle.
        deviceHandle = getIntent().getIntExtra(EXTRA_DEVICE_HANDLE, 0);
        parentCamView = findViewById(R.id.parentCamView);
        socketCamView = findViewById(R.id.barcode_scanner);
        socketCamView.setupDecoderForDeviceHandle(deviceHandle);
        borderView = findViewById(R.id.barcodeView);
        boolean isContinuousMode = getIntent().getBooleanExtra(DECODE_CONTINUOUS_MODE, false);
        // Built after the scanner view is set up, since the manager starts decoding inside its
        // constructor.
        socketCamManager = new SocketCamManager(this, savedInstanceState, socketCamView, deviceHandle, isContinuousMode);
        socketCamManager.setDataDecodedListener(dataDecodedListener);

        ImageView ivClose = findViewById(R.id.ivClose);
        ivFlash = findViewById(R.id.ivFlash);

        checkIfFlashAvailable();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel is reported before finish, so the extension learns that the scan
                // ended without data.
                sendCancelDecode();
                finish();
            }
        });

        // Forces a known off state, so the first tap on the flash button turns the torch on.
        socketCamView.setTorchOff();
        isFlashOn = false;
        ivFlash.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_flashlight_off));

        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFlashOn) {
                    socketCamView.setTorchOff();
                    isFlashOn = false;
                    ivFlash.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_flashlight_off));
                } else {
                    socketCamView.setTorchOn();
                    ivFlash.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_flashlight_on));
                    isFlashOn = true;
                }
            }
        });

        // If custom customization is applied, SocketCam window size is calculated accordingly.
        if (getIntent().getExtras() != null) {
            // Values outside 1 to 180, or a missing extra that reads as 0, leave the layout
            // padding unchanged.
            int customPixel = getIntent().getExtras().getInt(CAM_CUSTOMIZE_DP_SIZE, 0);
            if (customPixel > 0 && customPixel <= 180) {
                setCustomCamSize(customPixel);
            }
        }
    }

    /**
     * Shows the flash button only when the device reports a camera flash. If the check throws, the
     * visibility set by the layout is kept.
     */
    private void checkIfFlashAvailable(){
        try{
            if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
                ivFlash.setVisibility(View.VISIBLE);
            } else {
                ivFlash.setVisibility(View.GONE);
            }
        } catch(Exception e) {

        }
    }

    /**
     * this method can be used to setup Socket Cam padding programmatically according to the size you prefer
     * @param customPixel padding size in dp
     */
    public void setCustomCamSize(int customPixel) {
        int padding_in_dp = customPixel;
        if (padding_in_dp > 0) {
            final float scale = getResources().getDisplayMetrics().density;
            // Converts dp to px with rounding: 120 dp at density 2.0 gives 240.5, which the cast
            // truncates to 240 px.
            int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
            int orientation = getResources().getConfiguration().orientation;
            // Portrait pads the top and bottom and landscape pads the left and right; any other
            // orientation value leaves the padding as it was.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                parentCamView.setPadding(0, padding_in_px, 0, padding_in_px);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                parentCamView.setPadding(padding_in_px, 0, padding_in_px, 0);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is created in onCreate; each lifecycle call checks it for null before
        // passing the event on.
        if (socketCamManager != null) {
            socketCamManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (socketCamManager != null) {
            socketCamManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socketCamManager != null) {
            socketCamManager.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (socketCamManager != null) {
            // Lets the manager write its own state into the bundle that onCreate later hands back
            // to its constructor.
            socketCamManager.onSaveInstanceState(outState);
        }
    }

    /**
     * Called by the close button; sends the cancel for this device handle through the manager.
     */
    protected void sendCancelDecode() {
        if (socketCamManager != null) {
            socketCamManager.onDataScanCanceled();
        }
    }

}
