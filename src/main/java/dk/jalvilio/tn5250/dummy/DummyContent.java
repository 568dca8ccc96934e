package dk.jalvilio.tn5250.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the main menu. The id of an item is the number that MainActivity.onItemSelected
 * and phoneActivity (extra "item_id") switch on; the content is the title phoneActivity gives
 * the screen.
 */
public class DummyContent {

	/** The menu items in the order they are listed. */
	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	static {
		// Ids skip 4 to 6, so an item's id is not its list position; the switches go by the id.
		addItem(new DummyItem("1", "Connect"));
		addItem(new DummyItem("2", "Configure"));
		addItem(new DummyItem("3", "Settings"));
		addItem(new DummyItem("7", "Net status"));
		addItem(new DummyItem("8", "Quick guide"));
		addItem(new DummyItem("9", "About"));
		addItem(new DummyItem("10", "Lock/unlock"));
	}

	/**
	 * Items are listed in the order they are added; nothing here rejects a repeated id.
	 */
	private static void addItem(DummyItem item) {
		ITEMS.add(item);
	}

	/** One menu item: its id and the text shown for it. */
	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		// The list adapter shows an item by its toString.
		@Override
		public String toString() {
			return content;
		}
	}
}
