/*
 * Hosts the camera preview and the plugin UI layer inside one full-size frame layout, rebuilding
 * both whenever a plugin is added or removed. In normal use it registers as a plugin listener
 * while being built and again on reattach, and unregisters on detach or dispose. Freeze settings
 * are forwarded to the shared DecodeManager singleton. In the layout editor only a placeholder
 * label is shown.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import camera.CameraFacade;

import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;

public class HSMDecodeComponent extends FrameLayout implements PluginListener {
    private CameraFacade scanController;
    private Context context;
    private FrameLayout.LayoutParams layoutParams;
    private DecodeManager decodeManager = null;

    public HSMDecodeComponent(Context context) {
        super(context);
        initView(context);
    }

    @Override
    public void onPluginAdded(SwiftPlugin plugin) {
        // Rebuilding replaces every child, so the UI layer is fetched again after the plugin set
        // changes.
        rebuildLayout();
    }

    @Override
    public void onPluginRemoved(SwiftPlugin plugin) {
        removeView(plugin);
        rebuildLayout();
    }

    @Override
    public void onPluginResultFound() {
    }

    @Override
    protected void onDetachedFromWindow() {
        PluginManager.removePluginMonitorEventListener(this);
        scanController.destroyPreview();
        this.removeAllViews();
        super.onDetachedFromWindow();
    }

    /**
     * A view attached again after a detach has no children left, so it registers and rebuilds
     * the preview as initView did.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.isInEditMode() && getChildCount() == 0) {
            PluginManager.addPluginMonitorEventListener(this);
            rebuildLayout();
        }
    }

    /**
     * Unlike detaching, this leaves the child views in place.
     */
    public void dispose() {
        PluginManager.removePluginMonitorEventListener(this);
        scanController.destroyPreview();
    }

    public void enableScanning(Boolean enable) {
        scanController.setScanning(enable);
    }

    private void initView(Context context) {
        // In edit mode only a placeholder is shown, and the decode manager, which loads the
        // native library, is not fetched.
        if (this.isInEditMode()) {
            TextView tv = new TextView(context);
            tv.setText("HSM Decode Component");
            tv.setTextColor(Color.RED);
            this.addView(tv);
            this.setBackgroundColor(Color.LTGRAY);
        } else {

            // The layout params and context must be stored before rebuildLayout, which reads both.
            layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            this.context = context;

            PluginManager.addPluginMonitorEventListener(this);
            rebuildLayout();
            // The singleton is created with the application context only on first use; later calls
            // return that same instance.
            decodeManager = DecodeManager.getInstance(context.getApplicationContext());
            // Each newly built component starts with the frame unfrozen.
            decodeManager.setFreezeFrameOn(false);
        }
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void rebuildLayout() {
        this.removeAllViews();
        // The camera facade is fetched again on every rebuild and the preview is attached before
        // the UI layer, so the UI layer sits above it.
        scanController = CameraFacade.getInstance(context);
        scanController.attachPreview(this, layoutParams);
        this.addView(PluginManager.getUILayer(context.getApplicationContext()), layoutParams);
    }

    public void setFreezeMode(boolean isFreezeMode){
        decodeManager = DecodeManager.getInstance(context.getApplicationContext());
        decodeManager.setFreezeEnabled(isFreezeMode);
        // Switching the mode also clears any current freeze, so either mode starts unfrozen.
        decodeManager.setFreezeFrameOn(false);
    }
}
