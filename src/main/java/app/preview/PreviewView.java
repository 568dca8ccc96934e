/*
 * Opens the camera in preview mode when the view is constructed, with Camera2Manager drawing into
 * this view, and then starts the plugins. stop stops the plugins before closing the camera. pause
 * and resume map to stop and start. surfaceDestroyed also calls stop. The started flag stops a
 * second start from reopening a camera that is already open.
 */
package app.preview;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class PreviewView extends TextureView implements SurfaceHolder.Callback {

    private Context context = null;
    private Camera2Manager renderer = null;

    /**
     * Cleared by stop, so a resume after a pause opens the camera again. It stays false if opening
     * throws, so the next resume tries again.
     */
    private boolean started = false;

    public PreviewView(Context context) {
        super(context);
        this.context = context;

        this.start();
    }

    private void start() {
        if (started) {
            return;
        }
        HSMLog.trace();

        try {

            // get an instance of the renderer
            renderer = Camera2Manager.getInstance(context);

            // bind the renderer to the view
            renderer.open(CameraDevice.TEMPLATE_PREVIEW, this, renderer.useFrontCamera);

            // Set only once open returns without throwing. Plugins are started only after the
            // camera is bound to this view.
            started = true;

            // start plugins
            PluginManager.startPlugins();

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public void stop() {
        HSMLog.trace();
        try {

            // update flag
            started = false;
            // stop plugins
            PluginManager.stopPlugins();

            // release renderer (and camera)
            renderer.closeCamera();

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }
}
