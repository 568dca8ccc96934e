/*
 * Main screen of the terminal app: it shows the connection list and opens the chosen page either
 * in a detail pane (wide layouts) or in phoneActivity. It also pulls settings into the shared
 * myconfig fields from two outside sources. resolveRestrictions reads managed app restrictions on
 * every start and resume, and a receiver registered in onStart and removed in onStop re-reads them
 * when they change. A VIEW intent whose URI carries query parameters is imported by do_import
 * after the user confirms. item_opened_flag and ignore_resume_flag, set in onItemSelected, onStop
 * and onResume, stop auto-connect from starting a session again when the user returns from a page
 * it opened.
 */
package dk.jalvilio.tn5250;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belvomex.capture.android.Capture;

/**
 * Receives list taps through onItemSelected, the ConnectListFragment.Callbacks method, since
 * FragmentActivity itself has no such method.
 */
public class MainActivity extends FragmentActivity implements
        ConnectListFragment.Callbacks {
	
	/**
	 * Passed to the Capture builder in onCreate as the logging switch, so false keeps its logging
	 * off.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Shows the bundled quick-help page in a cancelable dialog. The helpdialog layout must hold a
	 * WebView with id myweb, because findViewById runs on the inflated view before the dialog is
	 * shown.
	 */
	void do_help() {

		final Dialog dialog = new Dialog(this);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.helpdialog,null);

        dialog.setContentView(layout);
		
		dialog.setTitle("Help");
		dialog.setCancelable(true);

        WebView myWebView = (WebView) layout.findViewById(R.id.myweb);

        myWebView.loadUrl("file:///android_asset/helpquick.htm");

		dialog.show();
	 }
     /**
      * Registers a receiver for ACTION_APPLICATION_RESTRICTIONS_CHANGED and keeps it in
      * myconfig.restriction_modtager, so onStop can unregister that same instance. It is called
      * from onStart, which pairs each registration with one removal in onStop.
      */
     private void make_restriction_listener() {
         System.out.println("tn5250:  make_restriction_listener");

         IntentFilter filter =new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
         myconfig.restriction_modtager = new BroadcastReceiver() {
             public void onReceive(Context context,Intent intent) {
                 System.out.println(
                         "tn5250: RESTRICTION change received");
                 // Shown before re-reading, so the user learns why settings changed without their
                 // input.
                 Toast.makeText( getBaseContext(),"TN5250 configuration has been changed from a MDM system (Your system administrator!)" ,Toast.LENGTH_LONG).show();

                 // Re-applies the whole restriction bundle, not only the keys that changed.
                 resolveRestrictions();
             }
         };
         // Context.RECEIVER_EXPORTED exists only from API 33 (TIRAMISU), so older releases use the
         // two-argument form.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
             this.registerReceiver(myconfig.restriction_modtager, filter);
         } else
         {
             this.registerReceiver(myconfig.restriction_modtager, filter,
                 Context.RECEIVER_EXPORTED);
         }

     }

    /**
     * Copies managed configuration from RestrictionsManager into myconfig, but only when param_mdm
     * is set. App-wide keys are applied only when present in the bundle. Connection fields for
     * host slot 0 are gathered in temporaries and applied only if a non-empty ip came in.
     * write_flag decides whether save_registry runs and licensekey_flag whether check_license
     * runs, so a bundle holding none of the known keys changes and saves nothing.
     */
    protected void resolveRestrictions() {

        System.out.println(
                "tn5250: resolveRestrictions");

        RestrictionsManager rm = (RestrictionsManager) getSystemService(
                Context.RESTRICTIONS_SERVICE);

        // With param_mdm false the bundle is never read, so restrictions have no effect on the
        // configuration.
        if (myconfig.param_mdm) {
            Bundle restrictions = rm.getApplicationRestrictions();

            // Used as 0/1 switches; any 1 triggers the matching step at the end of the method.
            int write_flag = 0;
            int licensekey_flag = 0;
            int ip_flag = 0;

            if (restrictions.containsKey("licensekey")) {
                String temp = restrictions.getString("licensekey");
                // A null or empty value leaves the key unchanged but still sets both flags below,
                // so check_license and save_registry run anyway.
                if (temp != null && temp.length() > 0)
                    myconfig.param_licensekey = temp;
                licensekey_flag = 1;
                write_flag = 1;
            }

            if (restrictions.containsKey("licensename")) {
                String temp = restrictions.getString("licensename");
                if (temp != null && temp.length() > 0)
                    myconfig.param_licensename = temp;
                licensekey_flag = 1;
                write_flag = 1;
            }

            // Only a non-empty ip sets ip_flag. The host keys read below are held in temporaries
            // and are dropped if no ip arrives.
            if (restrictions.containsKey("ip")) {
                String temp = restrictions.getString("ip", "");
                System.out.println("IP TEST " + temp + "  " + temp.length());
                if (temp != null && temp.length() > 0) {
                    myconfig.hostary[0].ip = restrictions.getString("ip");
                    ip_flag = 1;
                }
            }

            // 0 stands for no port given, so a pushed port of 0 leaves the stored port unchanged.
            int tempport = 0;
            if (restrictions.containsKey("port")) {
                tempport = restrictions.getInt("port");
            }

            String tempdevicename = "";
            if (restrictions.containsKey("devicename")) {
                tempdevicename = restrictions.getString("devicename", "");
            }

            String tempuser = "";
            if (restrictions.containsKey("username")) {
                tempuser = restrictions.getString("username", "");
            }

            String temppassword = "";
            if (restrictions.containsKey("password")) {
                temppassword = restrictions.getString("password", "");
            }

            String tempname = "";
            if (restrictions.containsKey("aliasname")) {
                tempname = restrictions.getString("aliasname", "");
            }

            boolean tempautologin = false;
            if (restrictions.containsKey("autologin")) {
                tempautologin = restrictions.getBoolean("autologin");
            }

            boolean temptls = false;
            if (restrictions.containsKey("tls")) {
                temptls = restrictions.getBoolean("tls");
            }

            // Read from key size24x27 and later stored in hostary[0].size27x132; false when the
            // key is absent.
            boolean temp_size_24x27 = false;
            if (restrictions.containsKey("size24x27")) {
                temp_size_24x27 = restrictions.getBoolean("size24x27");
            }
            // Defaults to true, unlike the other booleans, so a host pushed without this key keeps
            // keepalive on.
            boolean temp_keepalive = true;
            if (restrictions.containsKey("keepalive")) {
                temp_keepalive = restrictions.getBoolean("keepalive");
            }
            // 0 stands for no codepage given; any non-zero value replaces the host codepage below.
            int temp_codepage = 0;
            if (restrictions.containsKey("codepage")) {
                temp_codepage = restrictions.getInt("codepage");

            }
            // From here on each present key writes myconfig directly, whether or not an ip was
            // supplied.
            if (restrictions.containsKey("fixedfont")) {
                myconfig.param_fixedfont = restrictions.getBoolean("fixedfont");
                write_flag = 1;
            }
            if (restrictions.containsKey("fixedfontsize")) {
                myconfig.param_fixed_font_size = restrictions.getInt("fixedfontsize");
                write_flag = 1;
            }


            if (restrictions.containsKey("lockscreen")) {
                myconfig.lockscreen = restrictions.getBoolean("lockscreen");
                write_flag = 1;
            }

            if (restrictions.containsKey("fullheight")) {
                myconfig.param_pzoom = restrictions.getBoolean("fullheight");
                write_flag = 1;
            }

            if (restrictions.containsKey("fullwidth")) {
                myconfig.param_hzoom = restrictions.getBoolean("fullwidth");
                write_flag = 1;
            }

            if (restrictions.containsKey("fieldexit")) {
                myconfig.param_fieldexit = restrictions.getBoolean("fieldexit");
                write_flag = 1;
            }

            if (restrictions.containsKey("xhelp")) {
                myconfig.param_ignorexhelp = restrictions.getBoolean("xhelp");
                write_flag = 1;
            }

            if (restrictions.containsKey("sound")) {
                myconfig.param_xerror = restrictions.getBoolean("sound");
                write_flag = 1;
            }

            if (restrictions.containsKey("belvomex")) {
                myconfig.param_belvomex = restrictions.getBoolean("belvomex");
                write_flag = 1;
            }

            if (restrictions.containsKey("barcodeenter")) {
                myconfig.param_barcode_enter = restrictions.getBoolean("barcodeenter");
                write_flag = 1;
            }

            if (restrictions.containsKey("barcodenext")) {
                myconfig.param_barcode_tab = restrictions.getBoolean("barcodenext");
                write_flag = 1;
            }

            if (restrictions.containsKey("fieldseparator")) {
                myconfig.param_field_separator = restrictions.getBoolean("fieldseparator");
                write_flag = 1;
            }

            if (restrictions.containsKey("displayon")) {
                myconfig.param_screenon = restrictions.getBoolean("displayon");
                write_flag = 1;
            }

            if (restrictions.containsKey("confirmclose")) {
                myconfig.param_confirmexit = restrictions.getBoolean("confirmclose");
                write_flag = 1;
            }
            if (restrictions.containsKey("connectauto")) {
                myconfig.param_autoconnect = restrictions.getBoolean("connectauto");
                write_flag = 1;
            }

            // A lock password set by hand (manuel_lock_password) takes precedence over the pushed
            // one. Otherwise the pushed string replaces locked_string, and an empty string unlocks
            // the configuration.
            if (restrictions.containsKey("lockpassword")) {
                if (!myconfig.manuel_lock_password) {
                    myconfig.locked_string = restrictions.getString("lockpassword", "");

                    if (myconfig.locked_string.length() > 0) {
                        myconfig.is_locked = true;
                    } else {
                        myconfig.is_locked = false;
                    }

                    System.out.println(
                            "tn5250: RESTRICTIONTEST " + myconfig.is_locked);

                    write_flag = 1;
                }
            }

            // Host slot 0 changes only when a non-empty ip arrived. Text fields change only if
            // non-empty, while tls, autologin, size and keepalive are always set and fall back to
            // their defaults when their keys are absent. Example: a bundle with only ip and port
            // 23 sets port to "23", turns use_ssl, auto-login and size27x132 off and keepalive on.
            if (ip_flag == 1) {

                if (tempport != 0) {
                    // Stored as text, so 8023 becomes "8023".
                    myconfig.hostary[0].port = "" + tempport;
                }


                if (tempdevicename.length() > 0)
                    myconfig.hostary[0].devicename = tempdevicename;
                if (tempname.length() > 0)
                    myconfig.hostary[0].name = tempname;
                if (tempuser.length() > 0)
                    myconfig.hostary[0].user = tempuser;
                if (temppassword.length() > 0)
                    myconfig.hostary[0].password = temppassword;

                myconfig.hostary[0].use_ssl = temptls;
                myconfig.hostary[0].enable_auto_login = tempautologin;
                myconfig.hostary[0].size27x132 = temp_size_24x27;

                if (temp_codepage != 0)
                    myconfig.hostary[0].codepage = temp_codepage;

                myconfig.hostary[0].keepalive = temp_keepalive;

                write_flag = 1;
            }

            // Runs after both licensekey and licensename are applied, so the check sees the pair
            // from the same bundle.
            if (licensekey_flag == 1) {
                myconfig.check_license();
            }
            // Saving once at the end gives a single write however many keys changed.
            if (write_flag == 1) {
                myconfig.save_registry(this);
            }
        }
    }

    /**
     * True when the main layout contains connect_detail_container. Set in onCreate and read by
     * onItemSelected to choose in-place fragments over launching phoneActivity.
     */
    private boolean mTwoPane;

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Each start records camera availability, re-reads restrictions and registers the change
	 * receiver. onStop removes the receiver, so it exists only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		//Test for camera

		myconfig.has_camera = this.getPackageManager().hasSystemFeature(
		        PackageManager.FEATURE_CAMERA_ANY);

        resolveRestrictions();

        make_restriction_listener(); // Listen if restriction are changed

    }

    /**
     * Unregisters the restriction receiver and nulls the field, so a repeated onStop does nothing.
     * It then turns item_opened_flag into ignore_resume_flag: if a page or session was opened from
     * this screen, the next onResume skips auto-connect. Clearing item_opened_flag afterwards
     * means only one resume is skipped.
     */
    @Override
    protected void onStop() {


        super.onStop();
        if (myconfig.restriction_modtager != null) {
            this.unregisterReceiver(myconfig.restriction_modtager);
            myconfig.restriction_modtager = null;
        }


        if (myconfig.item_opened_flag) {
            myconfig.ignore_resume_flag = true;
        } else {
            myconfig.ignore_resume_flag = false;
        }
        myconfig.item_opened_flag = false;


    }

        /**
         * Re-reads restrictions, then may auto-connect to host slot 0. That happens only when
         * ignore_resume_flag is false, param_autoconnect is on and the host ip does not start with
         * "New...". Outside the store build, check_license first decides is_lite2.
         */
        @Override
	protected void onResume() {

		super.onResume();

        resolveRestrictions();

        // Cleared before the check; only a session started below sets it again.
        myconfig.item_opened_flag = false;
		if (!myconfig.ignore_resume_flag) {
		if (myconfig.param_autoconnect) {
			if (!myconfig.is_google_store) {
				if (myconfig.check_license())
					myconfig.is_lite2 = false;
				else
					myconfig.is_lite2 = true;

			}
			// Hosts whose ip starts with "New..." are skipped, so no session starts for them.
			if (!myconfig.hostary[0].ip.startsWith("New...")) {
					// Both flags are set before the session starts, so onStop carries the skip to
					// the next resume and returning from the session does not reconnect.
					myconfig.ignore_resume_flag=true;
					myconfig.item_opened_flag = true;
					// Index 0 is the same host slot that resolveRestrictions and do_import fill.
					iplistfragment.start_session(MainActivity.this, 0);
            }

		}
		}
	}
	
	
	/**
	 * Sets up the layout, flags, the Capture library, stored configuration and license state. It
	 * then detects two-pane mode, offers an import for VIEW intents and starts the keep-alive
	 * service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Both flags start cleared, so the first onResume may auto-connect.
		myconfig.item_opened_flag = false;
		myconfig.ignore_resume_flag = false;
		
		Capture.builder(getApplicationContext())
		.enableLogging(DEBUG).build();
		
		myconfig.is_tablet = true;
		// Runs before the license check below and before onStart and onResume, so those see the
		// stored settings.
		myconfig.load_registry(this.getBaseContext(), true);
		// In the store build a lite install is upgraded when check_license passes; it is never
		// downgraded here.
		if (myconfig.is_google_store && myconfig.is_lite2) {
			if (myconfig.check_license()) {
				myconfig.is_lite2 = false;
			}
		}
		
		setTitle("Mocha TN5250");
		// The detail container exists only in the two-pane layout. Its presence switches
		// onItemSelected to in-place fragments and sets setActivateOnItemClick on the list
		// fragment.
		if (findViewById(R.id.connect_detail_container) != null) {
			mTwoPane = true;
			((ConnectListFragment) getSupportFragmentManager().findFragmentById(
					R.id.connect_list)).setActivateOnItemClick(true);
		}
		Intent intent = getIntent();
		
		// A VIEW intent carries a configuration URI. The import runs only after the user confirms,
		// and a locked configuration shows lock_message instead.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			
				// Captured so the anonymous listener can pass the activity as the Context for the
				// static do_import.
				final MainActivity activity = this;
				
			 new AlertDialog.Builder(this)
				.setTitle("Warning")
				.setMessage("Do you want to import a configuration, and overwrite any existing data")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						// is_locked is read when the button is clicked, not when the dialog
						// opened.
						if (myconfig.is_locked)
							lock_message();
						else
							do_import(getIntent().getData(),activity);
						
						
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
												
					}
				}).show();
			 
		}
		// Runs on every create, even while the import dialog is still open.
		do_service_setup();
	}
	
	/**
	 * Sets keepaliveintent_flag and starts myService. From API 26 (O) a service started from the
	 * app must go through startForegroundService, so that call is used there.
	 */
	private void do_service_setup()
	{
		myconfig.keepaliveintent_flag = true;
        Intent keepaliveintent = new Intent(this.getApplicationContext(),myService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    	{
            this.startForegroundService(keepaliveintent);        
    	}
    	else
    	{
            this.startService(keepaliveintent);        
    	}
	}
	
	
	
	/**
	 * Clears keepaliveintent_flag, which do_service_setup set. No stopService call is made here.
	 */
	public void onDestroy()
	{
        Log.e (  "onDestroy",  "onDestroy in mainactivity");
		myconfig.keepaliveintent_flag = false;
		
		super.onDestroy();
	}
	
	/**
	 * Reads loose boolean text: true for anything starting with "1" or "true" (case-sensitive).
	 * "1", "10" and "trueish" give true, while "TRUE", "yes" and "0" give false. Null input
	 * throws, so do_import checks for null first.
	 */
	public static boolean make_boolean(String help)
	{
		return help.startsWith("1") || help.startsWith("true");
		
	}
	
	/**
	 * Parses a decimal int and returns old on failure, so bad input keeps the current value.
	 * Example: "12" gives 12, while "12a" or the overflowing "99999999999" give old.
	 */
	public static int make_int(String help, int old)
	{
		try {
			return Integer.parseInt(help);
		} catch (NumberFormatException e) {
			return old;
		}
	}
	
	/**
	 * Applies the query parameters of configURI to myconfig: host slot 0, license, lock, display,
	 * color and barcode options, and the button and menu arrays. Each parameter is applied only
	 * when present and non-empty, except the password, which is blanked first. Booleans go through
	 * make_boolean and ints through make_int. Everything is saved once, and then a dialog
	 * confirms, so context must be able to host an AlertDialog.
	 */
	public static void do_import(Uri configURI,Context context)
	{
		int  i	;
		
		String temp;
		
		temp = configURI.getQueryParameter("ip");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].ip = temp;
	    
	    temp = configURI.getQueryParameter("name");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].name = temp;
	    
	    temp = configURI.getQueryParameter("port");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].port = temp;

		temp = configURI.getQueryParameter("devicename");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].devicename = temp;

		temp = configURI.getQueryParameter("licensename");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_licensename = temp;

		temp = configURI.getQueryParameter("licensekey");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_licensekey = temp;

	    
	    temp = configURI.getQueryParameter("user");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].user = temp;
	    
	    // Cleared before reading, so a URI without a password drops any stored one instead of
	    // keeping it.
	    myconfig.hostary[0].password = "";
	    temp = configURI.getQueryParameter("password");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].password = temp;

        // A non-empty lock string locks the configuration. An absent one leaves the lock state as
        // it was, so an import cannot unlock.
        temp = configURI.getQueryParameter("lock");
	    if (temp != null && temp.length() > 0)
	    {
            myconfig.locked_string=temp;
            myconfig.is_locked=true;
        }

	    
	    temp = configURI.getQueryParameter("scrollscreen");
	    if (temp != null && temp.length() > 0)
	    	myconfig.scrollscreen = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("typeahead");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_typeahead = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("autokeyboard");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_autokeyboard = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("autologin");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].enable_auto_login = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("ssl");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].use_ssl = make_boolean(temp);
	    temp = configURI.getQueryParameter("27x132");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].size27x132 = make_boolean(temp);
	    temp = configURI.getQueryParameter("keepalive");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].keepalive = make_boolean(temp);
	    temp = configURI.getQueryParameter("codepage");
	    if (temp != null && temp.length() > 0)
	    	myconfig.hostary[0].codepage = make_int(temp, myconfig.hostary[0].codepage);
	    	    
	    // Kept as raw text, unlike the numeric color and font values.
	    temp = configURI.getQueryParameter("scrollspeed");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_scroll_speed = temp;
	    
	    temp = configURI.getQueryParameter("confirmexit");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_confirmexit = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("autoconnect");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_autoconnect = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("soundup");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_sound_up = temp;
	    
	    temp = configURI.getQueryParameter("sounddown");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_sound_down = temp;
	    
	    temp = configURI.getQueryParameter("zxing");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_zxing = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("belvomex");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_belvomex = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("mag");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_magnetic = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("keybannerspeed");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_banner_speed = temp;
	    
	    temp = configURI.getQueryParameter("keybanner2");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_key2 = make_boolean(temp);
	    
	    // Colors go through Integer.parseInt, so they must be plain decimal; "#FF0000" fails and
	    // keeps the old color.
	    temp = configURI.getQueryParameter("colorbg");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_bg = make_int(temp, myconfig.param_color_bg);
	    
	    temp = configURI.getQueryParameter("colorborder");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_border = make_int(temp, myconfig.param_color_border);
	    
	    temp = configURI.getQueryParameter("colorblue");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_blue = make_int(temp, myconfig.param_color_blue);
	    
	    temp = configURI.getQueryParameter("colorred");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_red = make_int(temp, myconfig.param_color_red);
	    
	    temp = configURI.getQueryParameter("colorpink");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_pink = make_int(temp, myconfig.param_color_pink);
	    
	    temp = configURI.getQueryParameter("colorwhite");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_white = make_int(temp, myconfig.param_color_white);
	    
	    temp = configURI.getQueryParameter("colorgreen");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_green = make_int(temp, myconfig.param_color_green);
	    
	    temp = configURI.getQueryParameter("coloryellow");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_yellow = make_int(temp, myconfig.param_color_yellow);
	    
	    temp = configURI.getQueryParameter("colorturq");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_turq = make_int(temp, myconfig.param_color_turq);
	    
	    temp = configURI.getQueryParameter("colorcursor");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_cursor = make_int(temp, myconfig.param_color_cursor);
	    
	    temp = configURI.getQueryParameter("colorselect");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_select = make_int(temp, myconfig.param_color_select);
	    
	    temp = configURI.getQueryParameter("colorbutton");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_color_button = make_int(temp, myconfig.param_color_button);
	    
	    temp = configURI.getQueryParameter("fontsize");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_fixed_font_size = make_int(temp, myconfig.param_fixed_font_size);
	    
	    
	    temp = configURI.getQueryParameter("lockscreen");
	    if (temp != null && temp.length() > 0)
	    	myconfig.lockscreen = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("bellerror");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_xerror = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("fieldexit");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_fieldexit = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("wifilock");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_wifilock = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("screenon");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_screenon = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("barcodeenter");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_barcode_enter = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("barcodetab");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_barcode_tab = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("fixedfont");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_fixedfont = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("hotspot");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_hotspot = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("portraitkeys");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_portrait_keys = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("fullheight");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_pzoom = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("fullwidth");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_hzoom = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("ignorexhelp");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_ignorexhelp = make_boolean(temp);
	    
	    temp = configURI.getQueryParameter("bgrun");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_backgroundrun = make_boolean(temp);
	    temp = configURI.getQueryParameter("fieldseparator");
	    if (temp != null && temp.length() > 0)
	    	myconfig.param_field_separator = make_boolean(temp);
	    // Button labels come from knap_a_0, knap_a_1 and so on, up to the array length. With 4
	    // entries only knap_a_0 to knap_a_3 are read; higher indices are ignored and missing ones
	    // keep their label.
	    for (i=0;i<myconfig.knap_a.length;i++)
	    {
	    	temp = configURI.getQueryParameter("knap_a_"+i);
	    	if (temp != null && temp.length() > 0)
	    		myconfig.knap_a[i] = temp;
	    }
	    for (i=0;i<myconfig.knap_b.length;i++)
	    {
	    	temp = configURI.getQueryParameter("knap_b_"+i);
	    	if (temp != null && temp.length() > 0)
	    		myconfig.knap_b[i] = temp;
	    }
	    
	    // Menu entries use the prefix menu_, not menu_a_.
	    for (i=0;i<myconfig.menu_a.length;i++)
	    {
	    	temp = configURI.getQueryParameter("menu_"+i);
	    	if (temp != null && temp.length() > 0)
	    		myconfig.menu_a[i] = temp;
	    }
	    
	    // Saved even when no parameter matched.
	    myconfig.save_registry(context);
	        
	    new AlertDialog.Builder(context)
	    .setTitle("Information")
	    .setMessage("Configuration has been loaded")
	    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    }).show();

	};
	
	/**
	 * Shows header_m in a dialog whose Ok button only dismisses it.
	 */
	void show_message(String header_m) {

		new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage(header_m)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();

	};
	
	/**
	 * Receives the list item id as text and sets item_opened_flag, so the resume after the next
	 * onStop skips auto-connect. In two-pane mode, ids 1, 2, 7 and 9 put a support fragment in
	 * myconfig.fragment, 3 shows the settings page as a framework fragment, 8 opens help and 10
	 * toggles the lock. Any other id does nothing. In single-pane mode every id goes to
	 * phoneActivity.
	 */
	@Override
	public void onItemSelected(String id) {
		myconfig.item_opened_flag = true;
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			switch (Integer.parseInt(id)) {
			// Outside the store build a failed check_license switches to lite mode. configure_flag
			// false versus true is what separates this entry from id 2, since both use
			// iplistfragment.
			case 1:
				if (!myconfig.is_google_store) {
					if (!myconfig.check_license())
					{
						myconfig.is_lite2 = true;
					}
				}
				myconfig.configure_flag=false;
				myconfig.fragment = new iplistfragment();
				break;
			case 2:				

				// A locked configuration blocks this entry; lock_message offers an unlock instead.
				if (myconfig.is_locked) {
					lock_message();
					return;
				}
				
				myconfig.configure_flag = true;
				myconfig.fragment = new iplistfragment();
				break;
			case 3:
				if (myconfig.is_locked) {
					lock_message();
					return;
				}
				// Settings use a framework fragment handled by getFragmentManager, while the other
				// pages use the support manager. Each kind is removed through its own manager
				// before switching, so only one page occupies the container.
				myconfig.nativeFragment = new Settingsfragment();
				
				if (myconfig.fragment != null )
				{
					FragmentManager fm = this.getSupportFragmentManager();
					Log.e("jan","remove fragment");
					fm.beginTransaction().remove(myconfig.fragment).commit();
					myconfig.fragment = null;
				}
				getFragmentManager().beginTransaction()
						.replace(R.id.connect_detail_container, myconfig.nativeFragment).commit();
				// Returns early so the support-fragment replace below is skipped.
				return;
			case 7: // Show status page
				myconfig.fragment = new netstatusfragment();
				break;
			case 8:
				do_help();
				return;
			case 9:
				myconfig.fragment = new aboutfragment();
				break;
			case 10:
				myconfig.run_lock_unlock(this,false);
				return;
			default:
				return;

			}// Switch
			// Dropping any settings fragment before the replace keeps the container to a single
			// page.
			if (myconfig.nativeFragment != null)
			{
				Log.e("jan","remove nativeFragment");
				getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
				myconfig.nativeFragment = null;
			}	
			Log.e("jan","BINGO fragment manager");
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.connect_detail_container, myconfig.fragment).commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, phoneActivity.class);
			// phoneActivity receives the id as the "item_id" extra.
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}
	
	/**
	 * Called from the Unlock button in lock_message, passing this activity to myconfig.run_unlock.
	 */
	private void run_unlock()
	{
		myconfig.run_unlock(this,false);
	}


	/**
	 * Tells the user the configuration is locked. Unlock calls run_unlock, and Ok only dismisses
	 * the dialog.
	 */
	private void lock_message() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Information");
		alert.setMessage("The configuration is locked.");
	
		alert.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				run_unlock();	  	    
			}
		});
	
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
	
		alert.show();
	
	}
	
}
