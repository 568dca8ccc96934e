package com.honeywell.plugins.ar.swiftfind;

import android.content.Context;

import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Two-phase plugin: while searching, tapping a barcode sets the target; afterwards, overlays
 * matching it are marked found.
 */
public class SwiftFindPlugin extends BarcodeARBasePlugin implements SearchEndListener, FindEndListener {

	private SwiftFindListener listener;

	private HSMDecodeResult lastSearchResult = null;
	private Context context;
	private int findLayoutId;

	private int findWithoutMatchLayoutId;

	private int searchLayoutId;

	private boolean searching;
	private boolean renderEnabled = false;

	private int foundCount = 0;

	private SearchType searchType = SearchType.SEARCH_TYPE_SCAN;


	public SwiftFindPlugin(Context context, int contentId) {
		super(context);
		this.context = context;
		if (contentId != 0) {
			inflate(context, contentId, this);
		}
		initLayoutIds();
	}

	public SwiftFindPlugin(Context context) {
		super(context);
		this.context = context;
		initLayoutIds();
	}

	private void initLayoutIds() {
		searchLayoutId = R.layout.search_layout;
		findLayoutId = R.layout.find_layout;
		findWithoutMatchLayoutId = R.layout.find_layout_withoutmatch;
		renderEnabled = true;

		// Overlays are not kept between frames for this plugin.
		isPersistenceReq = false;
	}

	@Override
	protected void HandleOverlayConfiguration(ArrayList ovls) {
		int ovlCount = 0;
		// During search every overlay is a SearchOverlayView, so found flags apply only in the
		// find phase.
		if (!searching) {
			for (ovlCount = 0; ovlCount < ovls.size(); ++ovlCount) {
				AROverlayView ovl = (AROverlayView) ovls.get(ovlCount);
				if (lastSearchResult != null) {
					// mark only overlays whose barcode equals the search barcode as found
					boolean match = false;
					FindOverlayView findOverlayView = (FindOverlayView) ovl;
					if ((findOverlayView.getHSMDecodeResult().getBarcodeData()).equals(lastSearchResult.getBarcodeData())) {
						match = true;
						// Barcodes typed in as text have no symbology, so symbology must also
						// match only in scan mode.
						if (searchType == SearchType.SEARCH_TYPE_SCAN) {
							if ((findOverlayView.getHSMDecodeResult().getSymbology()).equals(lastSearchResult.getSymbology())) {
								match = true;
							} else {
								match = false;
							}
						}
					}

					if (match) {
						findOverlayView.setFoundFlag(true);
						// foundCount grows across frames, so signalFound fires beep and vibration
						// only for the second match since the last reset.
						signalFound(findOverlayView.getHSMDecodeResult(), foundCount++);
					} else {
						findOverlayView.setFoundFlag(false);
					}
				} else {
					((FindOverlayView) ovl).setFoundFlag(false);
				}

			}
		}
	}

	@Override
	public void OnSearchEnd(HSMDecodeResult lastReadBarcode) {
		lastSearchResult = lastReadBarcode;
		// Rendering stops here; setStartFind or resetSearchFind must turn it back on.
		renderEnabled = false;
		searching = false;

		if (listener != null) {
			listener.OnSearchResultEnd(lastReadBarcode);
		}

	}

	@Override
	protected AROverlayView getAROverlayViewInst() {
		if (searching) {
			return new SearchOverlayView(context, null, new int[]{searchLayoutId}, this, this);
		} else {
			return new FindOverlayView(context, null, new int[]{findLayoutId, findWithoutMatchLayoutId}, this, this);
		}
	}

	@Override
	public void onFindEnd(HSMDecodeResult findResult) {
		if (listener != null) {
			listener.OnFindResultSelected(findResult);
		}
	}

	@Override
	protected void onStart() {
		searching = true;
		foundCount = 0;
		lastSearchResult = null;
		clearOverlayView();

		// Set on start and cleared on stop with the same decoder property.
		DecodeManager.getInstance(context).SetProperty(1073762308, 1);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DecodeManager.getInstance(context).SetProperty(1073762308, 0);
	}

	@Override
	protected boolean renderOverlay() {
		return renderEnabled;
	}

	public void resetSearchFind() {
		searching = true;
		foundCount = 0;
		lastSearchResult = null;
		clearOverlayView();
		renderEnabled = true;
	}

	/**
	 * Set the search and find layout id's
	 * Overrides the previously defined layout id with new layout id's.
	 *
	 * @param searchLayoutId search layout id
	 * @param findLayoutId   find layout id
	 */
	public void setOverlayLayout(int searchLayoutId, int findLayoutId) {
		this.searchLayoutId = searchLayoutId;
		this.findLayoutId = findLayoutId;
	}

	/**
	 * Sets the barcode to search for and ends the search with it.
	 *
	 * @param barcode barcode data
	 */
	public void setSearchBarcode(String barcode) {
		HSMDecodeResult searchResult = null;

		try {
			// The length passed is the byte count, which differs from the character count for
			// non-ASCII text.
			byte[] barcodeBytes = barcode.getBytes("UTF-8");
			searchResult = new HSMDecodeResult(barcodeBytes, barcodeBytes.length, "", 0, null, new long[] {});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// OnSearchEnd runs even when encoding fails, with a null result.
		OnSearchEnd(searchResult);
	}

	public void setSearchFindListener(SwiftFindListener listener) {
		this.listener = listener;
		searching = true;
		foundCount = 0;
		renderEnabled = true;
	}

	/**
	 * Sets the SwiftFind search type.
	 *
	 * @param searchType The search type.
	 */
	public void setSearchType(SearchType searchType) {
		boolean wasText = this.searchType == SearchType.SEARCH_TYPE_TEXT;
		this.searchType = searchType;
		// Text search draws no overlays until scan mode is set again, which turns them back on.
		if (this.searchType == SearchType.SEARCH_TYPE_TEXT) {
			renderEnabled = false;
			clearOverlayView();
		} else if (wasText) {
			renderEnabled = true;
		}
	}

	/**
	 * Sets the Find layout.
	 * @param startFindResult The start find result.
	 */
	public void setStartFind(HSMDecodeResult startFindResult) {
		searching = false;
		clearOverlayView();
		renderEnabled = true;

	}

	private void signalFound(HSMDecodeResult findResult, int foundBarcodes) {
		if (!searching && foundBarcodes == 1) {
			beepIfSoundEnabled();
			vibrateIfEnabled();
		}
	}

	public enum SearchType {
		/**
		 * Search for a text.
		 */
		SEARCH_TYPE_TEXT,
		/**
		 * Search for a barcode.
		 */
		SEARCH_TYPE_SCAN
	}
}
