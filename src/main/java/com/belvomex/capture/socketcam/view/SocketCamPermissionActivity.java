/*
 * Entry screen that makes sure the camera permission is granted before opening a scanner screen.
 * It reads the engine type, device handle and continuous-mode flag from the launching Intent, asks
 * for the camera permission if it is missing, and waits for the answer in
 * onRequestPermissionsResult. Once the permission is granted it starts the C860 or C820 scanner
 * screen with the same extras and closes itself. If the permission is refused it closes without
 * starting a scanner.
 */
package com.belvomex.capture.socketcam.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.types.Device;

public class SocketCamPermissionActivity extends Activity {

    /**
     * Extra key whose value must be the exact name of a CaptureEngineType constant, for example
     * "C860".
     */
    public static final String TARGET_ACTIVITY = "TARGET_ACTIVITY";

    private static final String TAG = SocketCamPermissionActivity.class.getSimpleName();

    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0x10;
    CaptureEngineType engineType;
    private Device device;
    private int deviceHandle;
    private boolean isScanContinuousMode;
    private int sizeInDp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent().getStringExtra(TARGET_ACTIVITY);
        // With no extra the screen falls back to C820; a string that is not an exact constant name
        // makes valueOf throw IllegalArgumentException here.
        engineType = CaptureEngineType.C820;
        if (target != null) {
            engineType = CaptureEngineType.valueOf(target);
        }

        // A missing handle gives 0 and a missing mode gives false; both are passed on unchanged to
        // the scanner screen.
        deviceHandle = getIntent().getIntExtra(SocketCamBaseActivity.EXTRA_DEVICE_HANDLE, 0);
        isScanContinuousMode = getIntent().getBooleanExtra(SocketCamBaseActivity.EXTRA_DECODE_CONTINUOUS_MODE, false);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: this screen stays open until onRequestPermissionsResult
            // delivers the user's choice.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA);
        } else {
            startTargetActivity();
        }
    }

    private void startTargetActivity() {
        Intent intent;
        switch (engineType) {
            case C860:
                intent = new Intent(this, SocketCamC860Activity.class);
                break;
            case C820:
            // Every engine type other than C860 opens the C820 screen.
            default:
                intent = new Intent(this, SocketCamC820Activity.class);
                break;
        }

        intent.putExtra(SocketCamBaseActivity.EXTRA_DEVICE_HANDLE, deviceHandle);
        intent.putExtra(SocketCamBaseActivity.EXTRA_DECODE_CONTINUOUS_MODE, isScanContinuousMode);

        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the scanner does
        // not return to a blank permission screen.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // grantResults can be empty when the request is interrupted; an empty or denied
                // result closes the screen without starting a scanner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTargetActivity();
                } else {
                    finish();
                }
                break;
        }
    }
}
