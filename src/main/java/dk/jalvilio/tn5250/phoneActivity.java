package dk.jalvilio.tn5250;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NavUtils;

import com.belvomex.capture.android.Capture;

/**
 * An activity representing a single Item detail screen. This activity is only
 * used narrow width devices. On tablet-size devices, item details are
 * presented side-by-side with a list of items in a {@link MainActivity}.
 */
public class phoneActivity extends androidx.fragment.app.FragmentActivity {
									
	private static final boolean DEBUG = false; // Set to true to enable logging

	void do_help() {
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Help");
		dialog.setCancelable(true);
		WebView wb = (WebView) layout.findViewById(R.id.myweb);
		wb.loadUrl("file:///android_asset/helpquick.htm");
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_detail);

		// Set up the Capture scanner library on the application context before any fragment that
		// may use it is shown.
		Capture.builder(getApplicationContext()) //Handle Capture scanner
               .enableLogging(false) //only when you develop
               .build();
		
		myconfig.is_tablet = false;
		// Registry settings must be loaded before the license and lock flags below are read.
		myconfig.load_registry(getBaseContext(), true);

		getActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in

		// A valid license on the store build lifts the lite restriction.
		if (myconfig.is_google_store && myconfig.is_lite2 && myconfig.check_license()) {
			myconfig.is_lite2 = false;
		}
		setTitle("Mocha TN5250");

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {

			// item_id arrives as a string extra; a missing or non-numeric value makes parseInt
			// throw.
			int rc = Integer.parseInt(getIntent().getStringExtra(
					"item_id"));
			switch (rc) {
			case 1: // Connect
				// Outside the store build, an unlicensed connect switches to lite mode.
				if (!myconfig.is_google_store && !myconfig.check_license()) myconfig.is_lite2 = true;
				getActionBar().setTitle("Connect");
				myconfig.configure_flag = false;
				myconfig.fragment = new iplistfragment();
				break;
			case 2: // Configure
				if (myconfig.is_locked) {
					lock_message();
					return;
				}
				getActionBar().setTitle("Configure");
				myconfig.configure_flag = true;
				myconfig.fragment = new iplistfragment();
				break;
			case 3: // Settings
				if (myconfig.is_locked) {
					lock_message();
					return;
				}
				getActionBar().setTitle("Settings");
				myconfig.nativeFragment = new Settingsfragment();
				
				// Settings is a platform fragment in a separate manager, so any support fragment
				// in the same container is removed first to avoid overlapping views.
				if (myconfig.fragment != null) {
					// Remove fragment
					androidx.fragment.app.FragmentManager fmr = this.getSupportFragmentManager();
					{android.util.Log.e("tnlog", "remove fragment 1");}
					fmr.beginTransaction().remove(myconfig.fragment).commit();
					myconfig.fragment = null;
				}
				
				android.app.FragmentManager fm = getFragmentManager();
				android.app.FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.connect_detail_container, myconfig.nativeFragment);
				ft.commit();
				// Returns early so the shared support-fragment add at the end is skipped for
				// Settings.
				return;
			
			case 7: // Net status
				getActionBar().setTitle("Net status");
				myconfig.fragment = new netstatusfragment();
				break;
			case 8: // Quick user guide
				getActionBar().setTitle("Quick guide");
				myconfig.fragment = new quickfragment();
				break;
			case 9: // About
				getActionBar().setTitle("About");
				myconfig.fragment = new aboutfragment();
				break;
			case 10: // Lock/unlock
				myconfig.run_lock_unlock(this, true);
				return;
			default:
				return;
			}
			// Leaving Settings drops the stale platform fragment reference so case 3 starts fresh
			// next time.
			if (myconfig.nativeFragment != null) {
				{android.util.Log.e("tnlog", "remove nativeFragment 2");}
				myconfig.nativeFragment = null;
				{android.util.Log.e("tnlog", "remove nativeFragment 2 done");}
			}
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			androidx.fragment.app.FragmentManager fmr = getSupportFragmentManager();
			androidx.fragment.app.FragmentTransaction ftr = fmr.beginTransaction();
			ftr.add(R.id.connect_detail_container, myconfig.fragment);
			ftr.commit();
		}
	}

	private void run_unlock() {
		myconfig.run_unlock(this, true);
	}

	private void lock_message() {
		AlertDialog.Builder ad = new AlertDialog.Builder(phoneActivity.this);
		ad.setTitle("Information");
		ad.setMessage("The configuration is locked.");
		ad.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				run_unlock();
			}
		});
		ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing Ok while locked leaves the screen, since there is nothing to show.
				onBackPressed();
			}
		});
		ad.show();
	}

	// Run on the main menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Take me back to the main screen.
			Intent intent = new Intent(this, MainActivity.class);
			NavUtils.navigateUpTo(this, intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
