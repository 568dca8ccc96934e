/*
 * Declares two callbacks: one for freezing a frame, one for unfreezing it.
 */
package com.honeywell.barcode;

public interface FreezeFrameListener {
    public void onFreezeFrame();
    public void onUnFreezeFrame();
}
