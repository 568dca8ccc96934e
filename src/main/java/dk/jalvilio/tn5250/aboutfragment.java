/*
 * Shows the About screen: it inflates its layout, turns three text views into clickable links,
 * fills in the version line, and picks the license text from the store flags and the license
 * check. A buy button opens a store search through an ACTION_VIEW intent. onCreate stores the
 * instance in the static myconfig.fragment, and the remaining lifecycle callbacks only log.
 */
package dk.jalvilio.tn5250;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import dk.jalvilio.tn5250.dummy.DummyContent;

public class aboutfragment extends Fragment {
  private static final boolean DEBUG = true;
  private View rootView;
  public static final String ARG_ITEM_ID = "item_id";
  private DummyContent.DummyItem mItem;

  public aboutfragment() {
  };

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.help_item:
      do_help();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Same help dialog as on the settings screen, but it loads the main help page from the assets.
   */
  void do_help() {
    Dialog ad;
    ad = new Dialog(getActivity());
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v1 = inflater.inflate(R.layout.helpdialog, null);
    ad.setContentView(v1);
    ad.setTitle("Help");
    ad.setCancelable(true);
    WebView myWebView = (WebView) v1.findViewById(R.id.myweb);
    myWebView.loadUrl("file:///android_asset/helpmain.htm");
    ad.show();
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    Log.e("dev","onCreate aboutfragment "+aboutfragment.this);
    // Static reference to the newest instance; each new About screen replaces the one held before.
    myconfig.fragment=this;
    // Turns the options menu off, so onCreateOptionsMenu is not called for this fragment.
    setHasOptionsMenu(false);
  }

  @SuppressLint("NewApi")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.e("dev","onCreateView aboutfragment "+aboutfragment.this);
    rootView = inflater.inflate(R.layout.about_fragment, container, false);
    // Same top-inset handling as on the settings screen, but it changes the existing params object
    // in place, with no setLayoutParams call and no action-bar change.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      mlp.topMargin = insets.getSystemWindowInsetTop();
      Log.e("dev","getSystemWindowInsetTop "+insets.getSystemWindowInsetTop());
      return  insets.consumeSystemWindowInsets();
    });

    rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        Log.e("dev","fun "+((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin);
        ViewCompat.requestApplyInsets(v);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = 190;

      }

      @Override
      public void onViewDetachedFromWindow(View v) { }
    }
    );
    
    // Linkify.ALL makes web addresses, email addresses and phone numbers in these views clickable.
    Linkify.addLinks((TextView) rootView.findViewById(R.id.www), Linkify.ALL);
    Linkify.addLinks((TextView) rootView.findViewById(R.id.mail), Linkify.ALL);
    Linkify.addLinks((TextView) rootView.findViewById(R.id.wwwpriv), Linkify.ALL);
    TextView v1 = (TextView) rootView.findViewById(R.id.licinfo1);
    TextView v2 = (TextView) rootView.findViewById(R.id.licinfo2);
    TextView v3 = (TextView) rootView.findViewById(R.id.licinfo3);    
    TextView v4 = (TextView) rootView.findViewById(R.id.myname);    
    TextView v5 = (TextView) rootView.findViewById(R.id.vname);
    v5.setText("Version "+this.getResources().getString(R.string.app_versionName));
    Button buy = (Button) rootView.findViewById(R.id.wwwbuy);
    // startActivity throws ActivityNotFoundException if no app on the device can handle the link;
    // in that case the toast is not shown.
    buy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent go_buy;
        go_buy = new Intent(android.content.Intent.ACTION_VIEW, Uri
            .parse("http://market.android.com/search?q=pub:ExampleVendor"));
        startActivity(go_buy);
        Toast.makeText(getActivity(), "Starting Google Play", Toast.LENGTH_SHORT).show();
      }
    });
    // There are four outcomes: full store build hides buy and clears two lines; lite store build
    // shows limitation and purchase text; an unlicensed non-store build shows the session limit; a
    // licensed one hides buy and shows licensee and type. INVISIBLE keeps the button's space in
    // the layout.
    if (myconfig.is_google_store) {
      if (!myconfig.is_lite2) {
        buy.setVisibility(Button.INVISIBLE);
        v1.setText("");
        v2.setText("");
      } else {
        v4.setText("Mocha TN5250 LITE for Android");
        v1.setText("The lite version has a 5 minutes session limitation.");
        v2.setText("A paid version,");
        v3.setText("can be purchased on Google Play. Price 29.99 USD");
      }
    } else {
      if (!myconfig.check_license()) {
        v4.setText("Mocha TN5250 for Android");
        v1.setText("Without a license key, there is a");
        v2.setText("5 minutes session limitation.");
      } else {
        buy.setVisibility(Button.INVISIBLE);
        v1.setText("This product is licensed to:");
        v2.setText(myconfig.param_licensename);
        // Type 0 means a company license; any other number is printed as a user count, so lictype
        // 5 gives "Type: 5 single user license".
        if (myconfig.lictype == 0)
          v3.setText("Type: Company license");
        else
          v3.setText("Type: " + myconfig.lictype + " single user license");
      }
    }
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.e("dev", "aboutfragment onStart");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.e("dev", "aboutfragment onResume");
  }

  @Override
  public void onPause() {
    Log.e("dev", "aboutfragment onPause");
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.e("dev", "aboutfragment onStop");
  }
}
