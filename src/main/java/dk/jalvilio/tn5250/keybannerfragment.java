package dk.jalvilio.tn5250;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Editor of key banner #1 (myconfig.knap_a), opened from Settings. Each key is a row with a check
 * box, checked when the key is enabled (its leading "x"). Tapping a row turns the key on or off,
 * Reset brings back the default keys; each change is saved at once.
 * keybannerfragment2 and menubannerfragment are the same editor over knap_b and menu_a.
 */
public class keybannerfragment extends Fragment {
	private ArrayList<DataModel> dataModels = new ArrayList<DataModel>();
	private CustomAdapter adapter;

	/**
	 * These four hooks are all that keybannerfragment2 and menubannerfragment override; rows,
	 * saving and reset are shared.
	 */
	String get_title() {
		return "Key banner #1";
	}

	String[] get_list() {
		return myconfig.get_knap_a_list();
	}

	/**
	 * item is the row position, which fill keeps equal to the index in the myconfig list.
	 */
	void change(int item, boolean isOn) {
		myconfig.change_knap_a(item, isOn);
	}

	void reset() {
		myconfig.reset_knaps_a();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Like Settingsfragment: the main menu removes the platform fragment it finds here.
		myconfig.nativeFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View rootView = inflater.inflate(R.layout.banner_editor, container, false);
		((TextView) rootView.findViewById(R.id.banner_title)).setText(get_title());
		ListView listView = (ListView) rootView.findViewById(R.id.banner_list);
		fill();
		adapter = new CustomAdapter(dataModels, getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataModel dataModel = dataModels.get(position);
				// The row flips first, then myconfig, then the registry is saved, so the box, the
				// list and the stored state agree after each tap.
				dataModel.checked = !dataModel.checked;
				change(position, dataModel.checked);
				myconfig.save_registry(getActivity());
				adapter.notifyDataSetChanged();
			}
		});
		((Button) rootView.findViewById(R.id.banner_reset)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reset();
				myconfig.save_registry(getActivity());
				// Rebuilds the rows from the defaults that reset just put back.
				fill();
				adapter.notifyDataSetChanged();
			}
		});
		return rootView;
	}

	// The rows in the order of the list, so a row's position is its index in myconfig.
	private void fill() {
		// Cleared and refilled, never replaced: the adapter was given this same list object.
		dataModels.clear();
		for (String item : get_list()) {
			// The leading "x" only marks an enabled key; it is not shown.
			if (item.startsWith("x"))
				dataModels.add(new DataModel(item.substring(1), true));
			else
				dataModels.add(new DataModel(item, false));
		}
	}
}
