/*
 * A FrameLayout that clears the will-not-draw flag so its onDraw runs.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

public class PluginFrameLayout extends FrameLayout
{
    public PluginFrameLayout(Context context)
    {
        super(context);
        setWillNotDraw(false);
    }
}
