/*
 * Full-screen activity that shows the hsm_preview layout, which contains an HSMDecodeComponent,
 * and switches scanning on and off with the lifecycle. onCreate sets the window flags, asks for
 * camera permission if it is missing and inflates the layout. A denied permission closes the
 * activity through onBackPressed, and a granted one inflates the layout again. onStart registers
 * the activity as a plugin listener, onResume starts scanning, and onStop stops scanning and
 * unregisters. When a plugin reports a result, the activity stops the camera preview and the
 * plugins, then finishes.
 */
package com.honeywell.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camera.CameraFacade;
import resources.ResourceLookup;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;

public class HSMCameraPreview extends Activity implements PluginListener {
    /**
     * This is found in the layout in onCreate and again after permission is granted; onResume and
     * onStop call it directly, so the layout must contain hsm_decodeComponent.
     */
    HSMDecodeComponent decodeComponent;

    private void configureWindow() {
        HSMLog.trace();
        try {
            // requestWindowFeature must run before any content view is set, which is why onCreate
            // calls configureWindow before showPreviewLayout.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Request runtime permissions for camera if not existing
            if (ContextCompat.checkSelfPermission(HSMCameraPreview.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is the case onRequestPermissionsResult handles, and the answer
                // arrives later, after onCreate has already shown the layout.
                ActivityCompat.requestPermissions(HSMCameraPreview.this, new String[]{Manifest.permission.CAMERA}, 0);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    private void showPreviewLayout() {
        this.setContentView(ResourceLookup.getResourceId(this.getApplication(), "layout", "hsm_preview"));
    }

    @Override
    public void onBackPressed() {
        HSMLog.trace();

        //Stop any ongoing camera sessions
        CameraFacade cameraFacade = CameraFacade.getInstance(getApplicationContext());
        // This closes the camera obtained from CameraFacade before finish(), so the camera is not
        // left open after the activity goes away.
        cameraFacade.closeCamera();

        try {
            finish();
        } catch (Exception exception) {
            HSMLog.e(exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        HSMLog.trace();
        try {
            super.onCreate(savedInstanceState);
            configureWindow();
            showPreviewLayout();
            decodeComponent = findViewById(R.id.hsm_decodeComponent);
        } catch (Exception exception) {
            HSMLog.e(exception);
        }
    }

    @Override
    public void onPluginAdded(SwiftPlugin swiftPlugin) {
    }

    @Override
    public void onPluginRemoved(SwiftPlugin swiftPlugin) {
    }

    @Override
    public void onPluginResultFound() {
        CameraFacade cameraFacade = CameraFacade.getInstance(this);
        // The preview and the plugins are stopped before finish(), so no more results come in
        // while the activity closes.
        cameraFacade.stopPreview();
        PluginManager.stopPlugins();

        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty grantResults array means the request was cancelled, and that case is
                // handled the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    showPreviewLayout();
                    decodeComponent = findViewById(R.id.hsm_decodeComponent);
                } else {
                    //Close Preview
                    HSMCameraPreview.this.onBackPressed();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Start scanning
        decodeComponent.enableScanning(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        //register to plugin event to listen to plugin add or remove 
        PluginManager.addPluginMonitorEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        //Stop scanning
        decodeComponent.enableScanning(false);

        //stop eventlistener for plugin manager
        PluginManager.removePluginMonitorEventListener(this);

    }
}
