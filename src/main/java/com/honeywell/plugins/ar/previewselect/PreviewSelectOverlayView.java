/*
 * Overlay view that chooses, for each frame, which of the two layouts passed to its constructor to
 * use. Index 0 is the decoded layout and index 1 the undecoded one, and index 1 is possible only
 * when undecoded rendering is on.
 */
package com.honeywell.plugins.ar.previewselect;

import android.content.Context;
import android.util.AttributeSet;

import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class PreviewSelectOverlayView extends AROverlayView {


    public PreviewSelectOverlayView( Context context,
                                     AttributeSet attrs,
                                     int[] _layoutResIdList,
                                     ARBasePlugin arBasePlugin) {
        super(context, attrs, _layoutResIdList, arBasePlugin);
    }

    @Override
    protected int getLayoutIndex(){
        // With undecoded rendering off, every frame uses layout 0, even one whose barcode did not
        // decode.
        if (renderUndecodedOverlay) {
            if (arDataFrame.decodeResult.isDecodedSymbology()) {
                return 0; // decoded layout
            }
            else {
                return 1; // undecoded layout
            }
        }
        else{
            return 0; // decoded layout is the only option
        }
    }
}
