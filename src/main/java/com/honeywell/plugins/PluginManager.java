/*
 * Keeps a static registry of plugin views and the listeners that watch them. Because addPlugin
 * removes every loaded plugin before adding the new one, at most one plugin is loaded after each
 * add. Decoder callbacks (onDecode, onImage, onDecodeFailed, onBarcodeDecode) reach loaded plugins
 * only while isRunning is set. startPlugins sets that flag and starts each plugin, and stopPlugins
 * clears it and stops each plugin. getUILayer builds a fresh full-size layout that holds the
 * loaded plugins, and removePlugin detaches a plugin from it. Every method catches and logs
 * exceptions instead of throwing them.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.core.DecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The PluginManager class provides static APIs for adding, removing plugins.
 */
public class PluginManager {

    /**
     * Both lists are synchronized wrappers, so iterating them requires holding the list's own
     * lock. The fan-out methods do this; getUILayer iterates without it.
     */
    private static List<SwiftPlugin> loadedPlugins = Collections.synchronizedList(new ArrayList<SwiftPlugin>());
    private static List<PluginListener> monitorEventListeners = Collections.synchronizedList(new ArrayList<PluginListener>());
    private static PluginFrameLayout uiLayer = null;
    /**
     * Checked for each plugin inside the fan-out loops. A stopPlugins call on another thread
     * therefore makes an ongoing loop skip the plugins it has not reached yet.
     */
    private static boolean isRunning = false;

    /**
     * loadedPlugins is initialised at declaration, so here the list itself comes back rather than
     * the empty list.
     */
    public static List<SwiftPlugin> emptyIfNull(List<SwiftPlugin> list) {
        return list == null ? Collections.EMPTY_LIST : list;
    }

    public static void addPlugin(SwiftPlugin plugin) {
        try {
            // Adding the same plugin again returns early, with no restart and no listener calls.
            if (loadedPlugins.contains(plugin)) {
                return;
            }

            // Iterate over a copy, since the loop removes from the list
            for (SwiftPlugin loadedPlugin : new ArrayList<SwiftPlugin>(emptyIfNull(loadedPlugins))) {
                removePlugin(loadedPlugin);
            }

            // onStart is called here only when the manager is running. Otherwise startPlugins
            // calls it later, so a plugin is not started twice.
            loadedPlugins.add(plugin);
            if (isRunning) {
                plugin.onStart();
            }

            // The listener list's lock is held while iterating it, as the synchronized wrapper
            // requires.
            synchronized (monitorEventListeners) {
                for (PluginListener listener : monitorEventListeners) {
                    listener.onPluginAdded(plugin);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public static void addPluginMonitorEventListener(PluginListener mel) {
        try {
            monitorEventListeners.add(mel);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Each call returns a new layout. Plugins are first detached from the previous layout, because
     * a view can have only one parent and addView would otherwise throw. Returns null if anything
     * fails.
     */
    public static PluginFrameLayout getUILayer(Context mContext) {
        try {
            if (uiLayer != null) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    uiLayer.removeView(plugin);
                }
            }

            uiLayer = new PluginFrameLayout(mContext);
            // MATCH_PARENT lets each plugin cover the whole layer; the same params object is
            // shared by every plugin.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            for (SwiftPlugin plugin : loadedPlugins) {
                uiLayer.addView(plugin, lp);
            }
            return uiLayer;
        } catch (Exception e) {
            HSMLog.e(e);
            return null;
        }
    }

    /**
     * (INTERNAL USE ONLY)
     *
     * @param result
     * @param type
     */
    public static void onBarcodeDecode(DecodeResult[] result, DecodeResult.DecodeResultType type) {
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning) {
                        plugin.onBarcodeDecode(result, type);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

    }

    /**
     * (INTERNAL USE ONLY)
     *
     * @param res
     */
    public static void onDecode(HSMDecodeResult[] res) {
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning) {
                        plugin.onDecode(res);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY)
     */
    public static void onDecodeFailed() {
        try {
            synchronized (loadedPlugins) {
                if (loadedPlugins != null) {
                    for (SwiftPlugin plugin : loadedPlugins) {
                        if (isRunning) {
                            plugin.onDecodeFailed();
                        }
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

    }

    /**
     * (INTERNAL USE ONLY)
     *
     * @param data
     * @param w
     * @param h
     */
    public static void onImage(byte[] data, int w, int h) {
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning) {
                        plugin.onImage(data, w, h);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY): Called by each plugin to signal that it has found a result.
     */
    public static void onPluginResultFound() {
        try {
            // Iterates over a copy, since this can be called from a background thread through
            // signalResultFound while listeners are added or removed elsewhere.
            for (PluginListener listener : new ArrayList<PluginListener>(monitorEventListeners)) {
                listener.onPluginResultFound();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * removePlugin takes no lock on loadedPlugins itself, but this loop holds it, which works
     * because Java locks are reentrant. Every plugin receives onStop, whether or not the manager
     * is running.
     */
    public static void removeAllPlugins() {
        try {
            synchronized (loadedPlugins) {
                if (loadedPlugins != null) {
                    // Iterate over a copy, since removePlugin removes from the list
                    for (SwiftPlugin mPlugin : new ArrayList<SwiftPlugin>(emptyIfNull(loadedPlugins))) {
                        removePlugin(mPlugin);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Removes the active plugin
     * You can add new plugin in its place by calling addPlugin(SwiftPlugin plugin)
     *
     * @param plugin
     */
    public static void removePlugin(SwiftPlugin plugin) {
        // A plugin that is not loaded still receives onStop, and the listeners are still told it
        // was removed.
        try {
            plugin.onStop();
            if (loadedPlugins != null) {
                loadedPlugins.remove(plugin);
                if (uiLayer != null)
                    uiLayer.removeView(plugin);
                synchronized (monitorEventListeners) {
                    for (PluginListener listener : monitorEventListeners) {
                        listener.onPluginRemoved(plugin);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public static void removePluginMonitorEventListener(PluginListener mel) {
        try {
            monitorEventListeners.remove(mel);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY): Sets the plugin to the running state
     */
    public static void startPlugins() {
        try {
            // The flag is set before the loop, so fan-out calls made once the loop starts already
            // reach the plugins.
            isRunning = true;
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    plugin.onStart();
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY)
     */
    public static void stopPlugins() {
        try {
            // The flag is cleared before plugins are stopped, so no further decoder callbacks
            // reach them once this begins.
            isRunning = false;
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    plugin.onStop();
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY) Passes decode results to the loaded plugins.
     */
    public static void onDecode(DecodeResult[] result, DecodeResult.DecodeResultType type) {
        // Same pattern as the other fan-out methods: plugins receive the result only while
        // running, under the list lock.
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning) {
                        plugin.onDecode(result, type);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * (INTERNAL USE ONLY)
     */
    public static void onDecodeFailed(DecodeResult.DecodeResultType type) {
        try {
            synchronized (loadedPlugins) {
                for (SwiftPlugin plugin : loadedPlugins) {
                    if (isRunning) {
                        plugin.onDecodeFailed(type);
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
}
