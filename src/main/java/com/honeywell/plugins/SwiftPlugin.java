package com.honeywell.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.core.DecodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is base class for all types of plugins
 *
 */
public abstract class SwiftPlugin extends FrameLayout {

    private List<PluginResultListener> resultListeners;
    private PLUGIN_TYPE mPluginType;

    public SwiftPlugin(Context context) {
        super(context);
        // Enables onDraw for this layout
        setWillNotDraw(false);
        resultListeners = new ArrayList<PluginResultListener>();
        mPluginType=PLUGIN_TYPE.DEFAULT;
    }

    /**
     * Adds a Plugin Result Listener to this plugin: This can be used by a client to monitor the results found by the active plugin
     *
     * @param resultListener
     */
    public final void addResultListener(PluginResultListener resultListener) {
        // A listener is added only once; adding the same one again does nothing.
        if (!resultListeners.contains(resultListener)) {
            resultListeners.add(resultListener);
        }
    }

    /**
     * Provides a public access to the protected onDestroy APIs
     */
    public final void dispose() {
        // Clears this plugin's own result listeners. It does not remove the plugin from
        // PluginManager.
        onDestroy();
    }

    /**
     * Notifies the PluginManager listeners right away that a result was found
     */
    protected final void finish() {
        // Notifies PluginManager's listeners at once, on the calling thread.
        PluginManager.onPluginResultFound();
    }

    /**
     * Returns the plugin type.
     *
     * @return The PLUGIN_TYPE that this plugin belongs to
     */
    public PLUGIN_TYPE getPlugInType() {
        return mPluginType;
    }

    /**
     * Returns a List<PluginResultListener>
     */
    public final List<PluginResultListener> getResultListeners() {
        // Returns the live internal list, so changes made by callers affect this plugin.
        return resultListeners;
    }

    /**
     * (INTERNAL Use Only)
     */
    protected void onBarcodeDecode(DecodeResult[] result, DecodeResult.DecodeResultType type) {
    }

    /**
     * (INTERNAL Use Only) This API isCALLED when Barcode is decoded
     */
    protected void onDecode(DecodeResult[] result, DecodeResult.DecodeResultType type) {
    }

    /**
     * (INTERNAL Use Only) This API is called when Barcode is decoded
     */
    protected void onDecode(HSMDecodeResult[] res) {
    }

    /**
     * (INTERNAL Use Only) THis API is called when decoder Failed to decode the image
     */
    protected void onDecodeFailed() {
    }

    /**
     * (INTERNAL Use Only)
     */
    protected void onDecodeFailed(DecodeResult.DecodeResultType type) {

    }

    /**
     * (INTERNAL Use Only)
     */
    protected void onDestroy() {
        resultListeners.clear();
    }

    /**
     * (INTERNAL Use Only)
     */
    protected void onImage(byte[] data, int w, int h) {
    }

    /**
     * (INTERNAL Use Only): Called when the plugin is started
     */
    protected void onStart() {
    }

    /**
     * (INTERNAL Use Only): Called when the plugin is stopped
     */
    protected void onStop() {
    }

    /**
     * Removes a Plugin Result Listener from this plugin
     * This can be used by a client to monitor the results found by the active plugin
     */
    public final void removeResultListener(PluginResultListener resultListener) {
        resultListeners.remove(resultListener);
    }

    /**
     * (INTERNAL Use Only) Sets the plugin type.
     *
     * @param _pluginType
     */
    protected void setPluginType(PLUGIN_TYPE _pluginType) {
        mPluginType = _pluginType;
    }

    /**
     * Signals to the PluginManager that the plugin has found a result and the listeners should be notified
     *
     * @param milliseconds
     */
    protected final void signalResultFound(int milliseconds) {
        // Start Timer
        new SignalTask().execute(milliseconds);
    }

    public enum PLUGIN_TYPE {
        DEFAULT, AR, PANAROMIC, WINDOWING_TARGETING, AR_STOCK, AR_BASE, AR_PRICELABEL, ADVOCR, TEMPLATETAG, DL_AGE_VERIFICATION
    }

    private class SignalTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... milliseconds) {
            try {
                Thread.sleep(milliseconds[0]);
                PluginManager.onPluginResultFound();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
