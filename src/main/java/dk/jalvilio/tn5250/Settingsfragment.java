/*
 * Shows the terminal settings screen, keeps each value-bearing entry's summary in step with its
 * stored value, and sends clicks on chosen entries to dialogs or replacement fragments. onCreate
 * inflates the preference XML before any findPreference lookup or summary pass, because both read
 * that inflated tree. Each color entry shares one ColorDialog listener: the click handler first
 * records which color slot was picked in current_color_id, and the listener later reads that field
 * to choose which myconfig color to set before calling save_registry. The summary listener is
 * attached in onResume and removed in onPause, so it is active only between them.
 */
package dk.jalvilio.tn5250;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settingsfragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Color slot ids. Each one is written to current_color_id by a click branch and matched by one
   * case of the color listener's switch; the twelve values pair one-to-one with the twelve
   * myconfig colors that the reset branch also writes.
   */
  private final int COLOR_BG = 0;
  private final int COLOR_CURSOR = 1;
  private final int COLOR_RED = 2;
  private final int COLOR_GREEN = 3;
  private final int COLOR_BLUE = 4;
  private final int COLOR_YELLOW = 5;
  private final int COLOR_WHITE = 6;
  private final int COLOR_PINK = 7;
  private final int COLOR_TURQ = 8;
  private final int COLOR_BUTTON = 9;
  private final int COLOR_BORDER = 10;
  private final int COLOR_SELECT = 11;
  private View rootView;
  private static final boolean DEBUG = false;
  /**
   * Written just before a ColorDialog is shown and read when that dialog reports a color. It
   * starts at COLOR_BG, so a callback that came before any color click would change the
   * background.
   */
  private int current_color_id = 0;
  /**
   * Built once in onCreate and handed to every ColorDialog; it carries no slot of its own, so it
   * relies on current_color_id.
   */
  private ColorDialog.OnColorChangedListener mColorChangeListener;
  /**
   * Entries found by key in onCreate and compared by identity in onPreferenceTreeClick. A key
   * missing from the XML leaves the field null, so that branch can never match a clicked entry.
   */
  private Preference colorbg;
  private Preference colorcursor;
  private Preference colorred;
  private Preference colorreset;
  private Preference colorgreen;
  private Preference colorblue;
  private Preference coloryellow;
  private Preference colorwhite;
  private Preference colorpink;
  private Preference colorturq;
  private Preference colorbutton;
  private Preference colorborder;
  private Preference colorselect;
  private Preference abouttext;
  private Preference licensetext;
  private Preference licensekey;
  private Preference keybanner_a;
  private Preference keybanner_b;
  private Preference lockconfiguration;
  private Preference menubanner;

  @Override
  public void onPause() {
    myconfig.load_registry(getActivity(), false);
    // Matches the registration in onResume, so the fragment stops receiving change callbacks once
    // it leaves the foreground.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.set_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Only the help item is handled here; any other id goes to the superclass, which decides the
    // return value.
    case R.id.help_item:
      do_help();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Opens a cancelable plain Dialog whose WebView loads the settings help page bundled in the app
   * assets. The back key dismisses it, and nothing is saved.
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
    myWebView.loadUrl("file:///android_asset/helpsettings.htm");
    ad.show();
  }

  @Override
  public void onResume() {
    // The listener is registered here on every resume and unregistered on pause.
    super.onResume();
    // Set up a listener whenever a key changes
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  // Initialize Summary from key
  private void initSummary(Preference p) {
    // Walks the tree depth-first: PreferenceScreen and category groups recurse into their
    // children, and only leaf entries get a summary. For example, screen > category > list sets
    // the list's summary.
    if (p instanceof PreferenceGroup) {
      PreferenceGroup pGrp = (PreferenceGroup) p;
      for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
        initSummary(pGrp.getPreference(i));
      }
    } else {
      updatePrefSummary(p);
    }
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // findPreference returns null for a key that has no entry on this screen. Since null fails
    // every instanceof test in updatePrefSummary, such changes are ignored.
    updatePrefSummary(findPreference(key));
  }

  /**
   * The tests are separate ifs rather than else-if, so a subclass of more than one type would be
   * updated by each matching test in turn.
   */
  private void updatePrefSummary(Preference p) {
    if (p instanceof ListPreference) {
      ListPreference listPref = (ListPreference) p;
      // Shows the entry label, not the stored value; an entry "Large" stored as "2" shows "Large".
      // If the value matches no entry, getEntry gives null and the summary is cleared.
      p.setSummary(listPref.getEntry());
    }
    if (p instanceof EditTextPreference) {
      EditTextPreference editTextPref = (EditTextPreference) p;
      p.setSummary(editTextPref.getText());
    }
    if (p instanceof MultiSelectListPreference) {
      MultiSelectListPreference multiPref = (MultiSelectListPreference) p;
      // Uses the Set's toString, so values a and b show as "[a, b]"; the order follows the set's
      // iteration order.
      p.setSummary(multiPref.getValues().toString());
    }
    if (p instanceof Preference) {
      p.getKey();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    // Keeps the list view that PreferenceFragment builds and adds inset handling on top of it. The
    // casts below need the parent container to give margin layout params, otherwise they throw
    // ClassCastException.
    rootView = super.onCreateView(inflater, container, b);
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      // Pushes the list below the status bar by the reported top inset; for example, an inset of
      // 63 pixels gives a top margin of 63.
      mlp.topMargin = insets.getSystemWindowInsetTop();
      Log.e("dev", "setOnApplyWindowInsetsListener sttings" + insets.getSystemWindowInsetTop());
      // Changing the params object alone does not ask for a new layout. Passing it back through
      // setLayoutParams requests one, so the new margin takes effect.
      rootView.setLayoutParams(v.getLayoutParams());
      rootView.setLayoutParams(rootView.getLayoutParams());
      
      getActivity().getActionBar().show();
      // Consumed insets are not sent on to child views, so they cannot add the same offset a
      // second time.
      return insets.consumeSystemWindowInsets();
    });
    rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // Asks again for insets each time the view is attached, so the margin is recomputed after
        // re-attachment. The fixed margin set next is what applies until the insets listener
        // replaces it.
        ViewCompat.requestApplyInsets(v);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = 190;
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
      }
    });
    return rootView;
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // Without this flag the framework never calls onCreateOptionsMenu, and the help item would not
    // appear.
    setHasOptionsMenu(true);
    // set up static context for all java calls
    myconfig.nativeFragment = this;
    // Must come first: initSummary and every findPreference below read the hierarchy this builds,
    // and before it they would find nothing.
    addPreferencesFromResource(R.xml.settings);
    myconfig.load_registry(getActivity(), false);
    initSummary(getPreferenceScreen());
    // Find all needed objects
    colorborder = findPreference("Border Color");
    colorbg = findPreference("Background Color");
    colorbutton = findPreference("Button Color");
    colorcursor = findPreference("Cursor Color");
    colorred = findPreference("Color Red");
    colorgreen = findPreference("Color Green");
    colorblue = findPreference("Color Blue");
    coloryellow = findPreference("Color Yellow");
    colorwhite = findPreference("Color White");
    colorpink = findPreference("Color Pink");
    colorturq = findPreference("Color Turquoise");
    colorselect = findPreference("Color Select");
    colorreset = findPreference("Reset Colors");
    licensetext = findPreference("License agreement");
    lockconfiguration = findPreference("Lock configuration");
    abouttext = findPreference("Version");
    licensekey = findPreference("License key");
    menubanner = findPreference("Menu");
    keybanner_a = findPreference("Key banner #1");
    keybanner_b = findPreference("Key banner #2");
    mColorChangeListener = new ColorDialog.OnColorChangedListener() {
      public void colorChanged(int color) {
        // Forces alpha to fully opaque, so a translucent pick cannot reach the terminal. For
        // example, 0x00FF0000 is stored as 0xFFFF0000.
        // Reloads first, so the save below keeps what was changed on the screen.
        myconfig.load_registry(getActivity(), false);
        // An id with no matching case changes no color, but save_registry below still runs.
        switch (current_color_id) {
        case COLOR_BG:
          myconfig.param_color_bg = color | 0xFF000000;
          break;
        case COLOR_CURSOR:
          myconfig.param_color_cursor = color | 0xFF000000;
          break;
        case COLOR_RED:
          myconfig.param_color_red = color | 0xFF000000;
          break;
        case COLOR_BLUE:
          myconfig.param_color_blue = color | 0xFF000000;
          break;
        case COLOR_GREEN:
          myconfig.param_color_green = color | 0xFF000000;
          break;
        case COLOR_YELLOW:
          myconfig.param_color_yellow = color | 0xFF000000;
          break;
        case COLOR_WHITE:
          myconfig.param_color_white = color | 0xFF000000;
          break;
        case COLOR_TURQ:
          myconfig.param_color_turq = color | 0xFF000000;
          break;
        case COLOR_PINK:
          myconfig.param_color_pink = color | 0xFF000000;
          break;
        case COLOR_BUTTON:
          myconfig.param_color_button = color | 0xFF000000;
          break;
        case COLOR_BORDER:
          myconfig.param_color_border = color | 0xFF000000;
          break;
        case COLOR_SELECT:
          myconfig.param_color_select = color | 0xFF000000;
          break;
        }
        myconfig.save_registry(getActivity());
      }
    };
  }

  /**
   * Reads the store-build license text from the "eulag" asset and appends '\n' after every line,
   * so the text ends with a newline even if the file does not; "A\r\nB" becomes "A\nB\n". Any
   * IOException while opening or reading yields an empty message. The finally block closes the
   * reader and ignores a failure to close.
   */
  static private CharSequence readEula_google(Activity activity) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eulag")));
      String line;
      StringBuilder buffer = new StringBuilder();
      while ((line = in.readLine()) != null)
        buffer.append(line).append('\n');
      return buffer;
    } catch (IOException e) {
      return "";
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Same reading rules as readEula_google, but for the "eula" asset used outside the store build.
   */
  static private CharSequence readEula(Activity activity) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula")));
      String line;
      StringBuilder buffer = new StringBuilder();
      while ((line = in.readLine()) != null)
        buffer.append(line).append('\n');
      return buffer;
    } catch (IOException e) {
      return "";
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Shows the license-key dialog as a cancelable DialogFragment under the tag "input dialog".
   */
  private void showlicenseDialog() {
    licenseDialogFragment newFragment;
    FragmentManager fm = getFragmentManager();
    // Create and show the dialog.
    newFragment = new licenseDialogFragment();
    newFragment.setCancelable(true);
    newFragment.setDialogTitle("License");
    newFragment.show(fm, "input dialog");
  }

  /**
   * Number 1 opens the first key banner editor, and any other value opens the second. The
   * replacement fills connect_detail_container, and since no back-stack entry is added, the back
   * key does not return to this screen.
   */
  private void showkeybannerDialog(int number) {
    Fragment newFragment;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    if (number == 1)
      newFragment = new keybannerfragment();
    else
      newFragment = new keybannerfragment2();
    ft.replace(R.id.connect_detail_container, newFragment).commit();
  }

  /**
   * Swaps the menu banner editor into the same container, with the same back-stack behavior as
   * showkeybannerDialog.
   */
  private void showmenubannerDialog() {
    Fragment newFragment;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    newFragment = new menubannerfragment();
    ft.replace(R.id.connect_detail_container, newFragment).commit();
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
    if (preference == keybanner_a) {
      myconfig.load_registry(getActivity(), false);
      showkeybannerDialog(1);
    }
    if (preference == keybanner_b) {
      myconfig.load_registry(getActivity(), false);
      showkeybannerDialog(2);
    }
    if (preference == menubanner) {
      myconfig.load_registry(getActivity(), false);
      showmenubannerDialog();
    }    
    if (preference == licensekey) {
      // In the store build the license-key entry only shows an information dialog, and the license
      // dialog opens only in the other build.
      if (myconfig.is_google_store) {
        new AlertDialog.Builder(getActivity())
            .setTitle("Information")
            .setMessage("License keys are only used in the version downloaded from http://vendor.example")
            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
      } else {
        myconfig.load_registry(getActivity(), false);
        showlicenseDialog();
      }
    }
    if (preference == lockconfiguration) {
      myconfig.load_registry(getActivity(), false);
      myconfig.run_lock(getActivity());
    }
    if (preference == licensetext) {
      AlertDialog.Builder eula_dialog = new AlertDialog.Builder(getActivity());
      eula_dialog.setTitle("License");
      eula_dialog.setCancelable(true);
      eula_dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      // The store flag decides which license asset fills the dialog message.
      if (myconfig.is_google_store) {
        eula_dialog.setMessage(readEula_google(getActivity()));
      } else {
        eula_dialog.setMessage(readEula(getActivity()));
      }
      eula_dialog.create().show();
    }
    if (preference == colorreset) {
      myconfig.load_registry(getActivity(), false);
      // Nothing changes unless the user taps Yes. The Yes handler overwrites all twelve color
      // slots with values whose alpha byte is FF and saves them at once; No closes the dialog with
      // no change.
      new AlertDialog.Builder(getActivity()).setTitle("Warning").setMessage("Do you want to reset all colors?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              myconfig.param_color_bg = Color.BLACK;
              myconfig.param_color_blue = Color.BLUE;
              myconfig.param_color_red = Color.RED;
              myconfig.param_color_pink = Color.MAGENTA;
              myconfig.param_color_white = Color.WHITE;
              myconfig.param_color_green = Color.GREEN;
              myconfig.param_color_yellow = Color.YELLOW;
              myconfig.param_color_turq = Color.CYAN;
              myconfig.param_color_cursor = 0xFFFFFF80;
              myconfig.param_color_select = 0xff807f80;
              myconfig.param_color_border = 0xff474747;
              myconfig.param_color_button = 0xff080808;
              myconfig.save_registry(getActivity());
            }
          }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).show();
    }
    // Each color branch records its slot before showing the dialog, and seeds the dialog with that
    // slot's current myconfig value and a title. These branches show the value already held in
    // myconfig without calling load_registry first.
    if (preference == colorbg) {
      current_color_id = COLOR_BG;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_bg, "Background").show();
    }
    if (preference == colorbutton) {
      current_color_id = COLOR_BUTTON;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_button, "Button text").show();
    }
    if (preference == colorborder) {
      current_color_id = COLOR_BORDER;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_border, "Border").show();
    }
    if (preference == colorcursor) {
      current_color_id = COLOR_CURSOR;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_cursor, "Cursor").show();
    }
    if (preference == colorselect) {
      current_color_id = COLOR_SELECT;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_select, "Select").show();
    }
    if (preference == colorred) {
      current_color_id = COLOR_RED;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_red, "Red").show();
    }
    if (preference == colorgreen) {
      current_color_id = COLOR_GREEN;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_green, "Green").show();
    }
    if (preference == colorblue) {
      current_color_id = COLOR_BLUE;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_blue, "Blue").show();
    }
    if (preference == colorwhite) {
      current_color_id = COLOR_WHITE;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_white, "White").show();
    }
    if (preference == coloryellow) {
      current_color_id = COLOR_YELLOW;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_yellow, "Yellow").show();
    }
    if (preference == colorpink) {
      current_color_id = COLOR_PINK;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_pink, "Pink").show();
    }
    if (preference == colorturq) {
      current_color_id = COLOR_TURQ;
      new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_turq, "Turquoise").show();
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

}
