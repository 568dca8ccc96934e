package dk.jalvilio.tn5250;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.jalvilio.tn5250.dummy.DummyContent;

/**
 * The main menu list (fragment connect_list of layout main). It shows the items of
 * DummyContent and tells the activity, which must implement Callbacks, the id of the item
 * tapped. In two-pane mode MainActivity turns on setActivateOnItemClick so the chosen item stays
 * marked.
 */
public class ConnectListFragment extends ListFragment {

	/** Saved state key: the position of the marked item. */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/** What the activity hosting this list is told when an item is tapped. */
	public interface Callbacks {
		public void onItemSelected(String id);
	}

	// Used while no activity is attached, so a late tap goes nowhere.
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;

	private int mActivatedPosition = ListView.INVALID_POSITION;

	public ConnectListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, DummyContent.ITEMS));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
			// Marks the item again after re-creation. The key exists only if a valid position was
			// saved, see onSaveInstanceState.
			getListView().setItemChecked(mActivatedPosition, true);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach time rather than on the first tap when the host lacks Callbacks.
		if (!(context instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement ConnectListFragment.Callbacks");
		}
		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Kept even in CHOICE_MODE_NONE, so the position survives re-creation either way.
		mActivatedPosition = position;
		// Position indexes DummyContent.ITEMS directly; this only works because the adapter was
		// built from that same list in the same order.
		mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on single choice mode, so the tapped item stays marked (two-pane mode), or off.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// getListView needs the view to exist, so call this only after onViewCreated.
		getListView().setChoiceMode(activateOnItemClick
				? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}
}
