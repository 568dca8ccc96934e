/*
 * Shows the device's network addresses and pings a host the user types in. onCreateView inflates
 * the layout, takes a WiFi lock when the active network is WiFi, shows the last ping result again
 * and fills the address fields through load_screen_info. The ping button starts pingHostname on a
 * worker thread, which posts its outcome to a MyHandlerPing. That handler writes the text into the
 * view and into echoresult, and re-enables the button. onStop releases the lock if it is held and
 * hides the keyboard.
 */
package dk.jalvilio.tn5250;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class netstatusfragment extends DialogFragment {
	private static final boolean DEBUG = false; // Set to true to enable logging
	private View rootView;

	/**
	 * Created anew in each onCreateView, acquired only when the active network is WiFi, and
	 * released in onStop if still held.
	 */
	private WifiManager.WifiLock wififorever;
	
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Last ping text, kept in the fragment rather than in the view so that a freshly inflated view
	 * shows the previous result again; it starts empty.
	 */
	private String echoresult = "";

	public netstatusfragment() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only help_item is handled here; any other item falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.help_item:
			do_help();
			return true;
		default: {
			return super.onOptionsItemSelected(item);
		}

		}
	}

	/**
	 * Opens a cancelable dialog whose WebView loads the bundled helpmain.htm asset page.
	 */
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

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.netstatus_fragment, container, false);
	       
        
    	// While this listener runs, the top margin follows the system window top inset, and the
    	// insets are consumed so child views do not apply them again.
    	ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
	    	MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
	    	mlp.topMargin = insets.getSystemWindowInsetTop();
	    	return insets.consumeSystemWindowInsets();
    	});
    	// On attach the view asks for insets to be dispatched, then sets a fixed top margin of 190
    	// on the same layout params the inset listener also writes.
    	rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			  @Override
			  public void onViewAttachedToWindow(View v) {
			    // Requesting insets happens when at least one of your views /window is
			    // Attached to their window. Therefore in this listener, we can be sure
			    // That requestApplyInsets() is safe.
			    ViewCompat.requestApplyInsets(v);
		    	MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
		    	mlp.topMargin = 190;
			  }
			  @Override
			  public void onViewDetachedFromWindow(View v) {
			    // Do nothing here.
			  }
		});	
		//Locking
    	WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The lock is only created here and is not held yet; the string is its tag.
		wififorever = wm.createWifiLock("vnc99aa");
		
		//Should we use wififorever
		boolean isWiFi = false;
		// getActiveNetworkInfo can return null when no network is up; isWiFi then stays false and
		// no lock is taken.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			int nType = ni.getType();
			if (nType == ConnectivityManager.TYPE_WIFI)
				isWiFi = true;
		}
		if (isWiFi)
			wififorever.acquire();

		// Shows the result kept from an earlier ping.
		TextView tv = (TextView) rootView.findViewById(R.id.pingres);
		tv.setText(echoresult);
		
        EditText editText = (EditText) rootView.findViewById(R.id.pingip);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
        // The no-argument Handler is created here on the UI thread, so it binds to that thread's
        // looper and its handleMessage may touch views.
        final MyHandlerPing hp = new MyHandlerPing();
        // Ping Ip address
		final Button bping = (Button) rootView.findViewById(R.id.bping);
		bping.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				// The button stays disabled until MyHandlerPing handles a what 1 or what 2
				// message, which re-enables it.
				bping.setEnabled(false);
				close_keyboard();

				final TextView tv = (TextView) rootView.findViewById(R.id.pingres);
				// A result text that still begins with "wait" means a ping is running, so a second
				// one is not started.
				if (tv.getText().toString().startsWith("wait"))
					return;
				tv.setText("wait");
				pingHostname(hp);
			}
		});
		load_screen_info();
		return rootView;
	}

	/**
	 * Sets the window to keep the soft keyboard hidden, then hides it for the focused view; with
	 * no focused view only the mode is changed.
	 */
	public void close_keyboard() {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View f = getActivity().getCurrentFocus();
		if (null != f)
			imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myconfig.fragment = this;
		// The menu is requested, but onCreateOptionsMenu below adds no items of its own.
		setHasOptionsMenu(true);
	}

	/**
	 * what 1 carries the ping output under the "message" bundle key, and what 2 means the address
	 * was too short; other codes are ignored.
	 */
	class MyHandlerPing extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				final TextView tv = (TextView) rootView.findViewById(R.id.pingres);
				String res = msg.getData().getString("message");
				echoresult = res;
				tv.setText(echoresult);
				
				Button bl = (Button) rootView.findViewById(R.id.bping);
				bl.setEnabled(true);
			}
				break;
			case 2: {
				final TextView tv = (TextView) rootView.findViewById(R.id.pingres);
				echoresult = "Missing an IP address to ping";
				tv.setText(echoresult);
				
				Button bl = (Button) rootView.findViewById(R.id.bping);
				bl.setEnabled(true);
			}
				break;
			}
		}
	}

	/**
	 * Runs ping on a new thread so the UI thread is not blocked while it waits for the replies.
	 */
	private void pingHostname(final MyHandlerPing hp) {
		Thread r = new Thread() {
			public void run() {
				String output;
				String myDomainName;
				
				EditText editText = (EditText) rootView.findViewById(R.id.pingip);
				myDomainName = editText.getText().toString(); 
						
				// With zero or one character, it sends what 2 and stops without starting a
				// process.
				if (myDomainName.length() < 2) {
					Message msg = new Message();
					msg.what = 2;
					hp.sendMessage(msg);
					return;
				}

				try {
					String line;
					// "-c 4" makes ping stop after four packets, so readLine reaches end of stream
					// and the loop ends.
					Process p = Runtime.getRuntime().exec(
							"ping -c 4 " + myDomainName);
					InputStreamReader input = new InputStreamReader(
							p.getInputStream());
					BufferedReader in = new BufferedReader(input);
					output = "";
					while ((line = in.readLine()) != null) // while there are lines to read
						output += line + "\n";
					p.destroy(); // the process has ended: this closes its streams

					// Because a newline is always appended, empty output becomes "\n" (length 1),
					// and the check below turns that into "failed".
					output += "\n";

					Message msg = new Message();
					msg.what = 1;
					Bundle b = new Bundle();
					if (output.length() < 4)
						output = "failed";
					b.putString("message", output);
					msg.setData(b);
					hp.sendMessage(msg);

				} catch (Exception e1) {
					// Any failure to start or read the process reports "failed" through the same
					// what 1 path, so the button is still re-enabled.
					Log.e("pingHostname", " bug " + e1.toString());
					Message msg = new Message();
					msg.what = 1;
					Bundle b = new Bundle();
					b.putString("message", "failed");
					msg.setData(b);
					hp.sendMessage(msg);
				}
			}
		};
		r.start();
	}

	/**
	 * Fills in the WiFi IP and gateway when WiFi is enabled and DHCP info exists, and otherwise
	 * the phone IP from the network interfaces. Every exception is swallowed, leaving the fields
	 * as inflated.
	 */
	private void load_screen_info() {
		try {

			WifiManager wifi = (WifiManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			if (wifi != null && wifi.isWifiEnabled()) {
				DhcpInfo d;
				d = wifi.getDhcpInfo();
				if (d != null) {
					byte[] ipByte = new byte[4];
					int ipInt = d.ipAddress;
					// The int is read low byte first, so shifting by 0, 8, 16 and 24 gives the
					// octets in order: 0x0101A8C0 gives C0, A8, 01, 01, which is 192.168.1.1.
					for (int i = 0; i < 4; i++) {
						ipByte[i] = (byte) ((ipInt >> i * 8) & 0xFF);
					}

					TextView tv = (TextView) rootView.findViewById(R.id.wifiip);
					String ip = InetAddress.getByAddress(ipByte).toString();
					if (ip.length() > 1)
						tv.setText("WiFi IP Address : " + ip.substring(1));

					ipInt = d.gateway;
					for (int i = 0; i < 4; i++) {
						ipByte[i] = (byte) ((ipInt >> i * 8) & 0xFF);
					}
					tv = (TextView) rootView.findViewById(R.id.wifigateway);
					ip = InetAddress.getByAddress(ipByte).toString();
					if (ip.length() > 1)
						tv.setText("WiFi gateway : " + ip.substring(1));

					// ip now holds the gateway, so the ping field defaults to the gateway unless
					// the first saved host has an address that does not start with "New...".
					EditText et = (EditText) rootView.findViewById(R.id.pingip);
					if (myconfig.hostary[0].ip == null || myconfig.hostary[0].ip.startsWith("New..."))
						et.setText(ip.substring(1));
					else
						et.setText(myconfig.hostary[0].ip);
				}
			} else {
				// No use WiFi use Phone IP address
				try {
					// Every non-loopback address of every interface is written to the same field,
					// so the last one enumerated is the one shown.
					for (Enumeration<NetworkInterface> en = NetworkInterface
							.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf
								.getInetAddresses(); enumIpAddr
								.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								TextView tv = (TextView) rootView
										.findViewById(R.id.phoneip);
								tv.setText("Phone IP Address : "
										+ inetAddress.getHostAddress());
							}
						}
					}
				} catch (SocketException ex) {
				}
			}
		} catch (Exception e1) {
		}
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
		// wififorever is null if onCreateView never ran, and isHeld avoids releasing a lock that
		// was never acquired because the network was not WiFi.
		if (null != wififorever)
		{
			if (wififorever.isHeld())
				wififorever.release();
		}
		close_keyboard();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // do NOT let the system create the menu for me
	}
}
