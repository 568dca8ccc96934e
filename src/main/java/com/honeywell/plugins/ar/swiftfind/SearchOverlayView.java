/*
 * Search-phase overlay with a single layout. Any touch on it ends the search by passing its
 * barcode's decode result to the SearchEndListener, and the event is always consumed.
 */
package com.honeywell.plugins.ar.swiftfind;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

public class SearchOverlayView extends AROverlayView {
	private SearchEndListener searchListener;

	
	/**
	 * @param context                   context
	 * @param attrs                     attrs
	 * @param search_listener_resources search_listener_resources
	 * @param searchListener            The search listener
	 * @param plugin                    The plugin.
	 */
	public SearchOverlayView(Context context, AttributeSet attrs, int[] search_listener_resources, SearchEndListener searchListener, ARBasePlugin plugin) {
		super(context, attrs, search_listener_resources, plugin);
		this.searchListener = searchListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// With no action filter, the down and up of one tap each call OnSearchEnd.
		searchListener.OnSearchEnd((HSMDecodeResult) arDataFrame.decodeResult);
		return true;
	}

	@Override
	protected int getLayoutIndex() {
		return 0;
	}

}
