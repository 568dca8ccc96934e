package dk.jalvilio.tn5250;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import dk.jalvilio.tn5250.dummy.DummyContent;

/**
 * A fragment representing a single Item detail screen. This fragment is either
 * contained in a {@link MainActivity} in two-pane mode (on tablets) or a
 * {@link phoneActivity} on handsets.
 * 
 */
public class quickfragment extends Fragment {	
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	private static final boolean DEBUG = false; // Set to true to enable logging
	private View rootView;

	private DummyContent.DummyItem mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public quickfragment() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // do NOT use
		// Has no effect while onCreate passes false to setHasOptionsMenu, since the menu is never
		// requested.
		inflater.inflate(R.menu.main_menu, menu);
	}
	
	void do_help() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView wb = (WebView) layout.findViewById(R.id.myweb);
		wb.loadUrl("file:///android_asset/helpmain.htm");
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment as the current one in the shared config, which phoneActivity
		// reads when swapping fragments.
		myconfig.fragment = this;
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.quick_fragment, container, false);
		// Sets the top margin to the status bar inset and consumes it so nested views do not pad
		// the page a second time.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
	        MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
	        mlp.topMargin = insets.getSystemWindowInsetTop();
	        return insets.consumeSystemWindowInsets();
	    });
		
		WebView wb = (WebView) rootView.findViewById(R.id.myweb);
		wb.loadUrl("file:///android_asset/helpquick.htm");
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
