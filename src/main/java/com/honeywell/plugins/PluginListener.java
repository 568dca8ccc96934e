package com.honeywell.plugins;

/**
 * Listener interface for plugin objects.
 */
public interface PluginListener
{
    /**
     * Called when plugin added.
     *
     * @param plugin the added plugin
     */
    public void onPluginAdded(SwiftPlugin plugin);

    /**
     * Called when plugin removed.
     *
     * @param plugin the removed plugin
     */
    public void onPluginRemoved(SwiftPlugin plugin);

    /**
     * Called when a plugin result is found.
     */
    public void onPluginResultFound();
}
