/*
 * Shows the configured hosts in a list and acts on a tap. With myconfig.configure_flag false it
 * starts a session on the tapped slot. With it true it opens an editor dialog for that slot, or
 * for the first free slot when a free row is tapped. A list position is used directly as an index
 * into myconfig.hostary, so rows must stay in slot order; saved() keeps this after each change by
 * saving, reloading and refilling. The editor writes into the shared host_list object only on Save
 * or Delete, so Cancel leaves the slot as it was.
 */
package dk.jalvilio.tn5250;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The host list of main menu items 1 and 2. With myconfig.configure_flag false (Connect) a tap
 * starts the session on that host; with it true (Configure) a tap opens the editor of every field
 * of the host, and "New..." adds one in the first free slot. The list is
 * myconfig.load_iplist_advanced(), each host shown by its name where it has one.
 */
public class iplistfragment extends Fragment {
	private View rootView;
	private ListView listview;

	// The code pages tnvt.load_ebcdic_language knows.
	static final int[] codepages = { 37, 273, 274, 277, 278, 280, 284, 285, 297, 870 };

	public iplistfragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
		TextView title = (TextView) rootView.findViewById(R.id.iplist_title);
		if (myconfig.configure_flag)
			title.setText("Tap a host to edit it, or New... to add one");
		else
			title.setText("Tap a host to connect");
		listview = (ListView) rootView.findViewById(R.id.iplist);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// configure_flag is read at tap time, not when the view was built.
				if (myconfig.configure_flag)
					configure(position);
				else
					start_session(getActivity(), position);
			}
		});
		fill_list();
		return rootView;
	}

	/**
	 * A slot counts as free when its ip is null, empty or begins with "New...". Every choice in
	 * this class between a host and an empty slot goes through this test, and Delete frees a slot
	 * by blanking its ip.
	 */
	private static boolean is_free(int slot) {
		String ip = myconfig.hostary[slot].ip;
		return ip == null || ip.length() == 0 || ip.startsWith("New...");
	}

	void fill_list() {
		String[] ips = myconfig.load_iplist_advanced();
		ArrayList<String> items = new ArrayList<String>();
		// Row ii stands for hostary[ii]. A taken slot shows its name, or the text from
		// load_iplist_advanced when the name is null or empty; a free slot always shows that text.
		for (int ii = 0; ii < ips.length; ii++) {
			String name = myconfig.hostary[ii].name;
			if (!is_free(ii) && name != null && name.length() > 0)
				items.add(name);
			else
				items.add(ips[ii]);
		}
		// Configure offers a free slot after the hosts.
		if (myconfig.configure_flag && !is_free(ips.length - 1) && ips.length < myconfig.MAX_HOSTS)
			items.add("New...");
		// A new adapter is set on each fill, so after a save or delete the rows match the reloaded
		// slots.
		listview.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, items));
	}

	/**
	 * Starts the 5250 session on a host slot; used by Connect and by MainActivity's auto-connect
	 * (slot 0). With no host in the slot it says so instead.
	 */
	public static boolean start_session(Activity activity, int slot) {
		if (is_free(slot)) {
			Toast.makeText(activity, "No host is configured yet. Add one with Configure.",
					Toast.LENGTH_LONG).show();
			// false tells the caller that no session was started.
			return false;
		}
		// The slot is passed through myconfig.param_my_session rather than the intent, and it
		// replaces whatever slot was stored before.
		myconfig.param_my_session = slot;
		activity.startActivity(new Intent(activity, MySessionActivity.class));
		return true;
	}

	private void configure(int position) {
		// The lock is checked on every tap, so locking while the list is open takes effect at
		// once.
		if (myconfig.is_locked) {
			lock_message();
			return;
		}
		int slot = position;
		// The search from slot 0 picks the lowest free slot. With slots 0 and 1 taken and "New..."
		// at row 2 it gives slot 2; with slot 0 blank it gives 0 whatever free row was tapped.
		if (is_free(slot)) { // "New...": the first free slot
			for (slot = 0; slot < myconfig.MAX_HOSTS && !is_free(slot); slot++)
				;
		}
		edit_host(slot);
	}

	private void lock_message() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Information")
				.setMessage("The configuration is locked.")
				.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						myconfig.run_unlock(getActivity(), false);
					}
				})
				.setPositiveButton("Ok", null)
				.show();
	}

	private void saved() {
		// save_registry packs the hosts; loading them again packs the list here the same way.
		myconfig.save_registry(getActivity());
		myconfig.load_registry(getActivity(), true);
		// Refilling after the reload means a deleted host in the middle disappears and the hosts
		// after it move up one row.
		fill_list();
	}

	/** The editor of every field of one host slot: Save, Delete or Cancel. */
	private void edit_host(final int slot) {
		final myconfig.host_list host = myconfig.hostary[slot];
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.host_editor, null);
		final EditText name = (EditText) v.findViewById(R.id.host_name);
		final EditText ip = (EditText) v.findViewById(R.id.host_ip);
		final EditText port = (EditText) v.findViewById(R.id.host_port);
		final EditText device = (EditText) v.findViewById(R.id.host_device);
		final EditText user = (EditText) v.findViewById(R.id.host_user);
		final EditText password = (EditText) v.findViewById(R.id.host_password);
		final CheckBox autologin = (CheckBox) v.findViewById(R.id.host_autologin);
		final CheckBox ssl = (CheckBox) v.findViewById(R.id.host_ssl);
		final CheckBox size = (CheckBox) v.findViewById(R.id.host_size);
		final CheckBox keepalive = (CheckBox) v.findViewById(R.id.host_keepalive);
		final Spinner codepage = (Spinner) v.findViewById(R.id.host_codepage);

		// The spinner lists codepages in table order, so its position is an index into codepages
		// both here and on Save. A host codepage missing from the table leaves position 0 (37)
		// selected.
		String[] cps = new String[codepages.length];
		int selected = 0;
		for (int ii = 0; ii < codepages.length; ii++) {
			cps[ii] = "" + codepages[ii];
			if (codepages[ii] == host.codepage)
				selected = ii;
		}
		codepage.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, cps));
		codepage.setSelection(selected);

		name.setText(host.name);
		// A free slot may hold the "New..." marker as its ip, so the field starts empty instead.
		ip.setText(is_free(slot) ? "" : host.ip);
		port.setText(host.port);
		device.setText(host.devicename);
		user.setText(host.user);
		password.setText(host.password);
		autologin.setChecked(host.enable_auto_login);
		ssl.setChecked(host.use_ssl);
		size.setChecked(host.size27x132);
		keepalive.setChecked(host.keepalive);

		new AlertDialog.Builder(getActivity())
				.setTitle(is_free(slot) ? "New host" : "Host")
				.setView(v)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Name, ip, port and device name are trimmed, while user and password are
						// kept exactly as typed; an empty port becomes 23.
						host.name = name.getText().toString().trim();
						host.ip = ip.getText().toString().trim();
						host.port = port.getText().toString().trim();
						if (host.port.length() == 0)
							host.port = "23";
						host.devicename = device.getText().toString().trim();
						host.user = user.getText().toString();
						host.password = password.getText().toString();
						host.enable_auto_login = autologin.isChecked();
						host.use_ssl = ssl.isChecked();
						host.size27x132 = size.isChecked();
						host.keepalive = keepalive.isChecked();
						// For example, position 9 stores 870 and position 1 stores 273.
						host.codepage = codepages[codepage.getSelectedItemPosition()];
						saved();
					}
				})
				.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Blanking name and ip is enough for is_free to count the slot as free;
						// the reload in saved() then packs the remaining hosts together.
						host.name = "";
						host.ip = "";
						saved();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
