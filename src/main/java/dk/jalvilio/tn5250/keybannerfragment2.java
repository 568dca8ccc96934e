package dk.jalvilio.tn5250;

/**
 * Editor of key banner #2 (myconfig.knap_b), opened from Settings; see keybannerfragment.
 */
public class keybannerfragment2 extends keybannerfragment {

	/**
	 * Only the title and the knap_b list and calls differ; the rest is inherited.
	 */
	@Override
	String get_title() {
		return "Key banner #2";
	}

	@Override
	String[] get_list() {
		return myconfig.get_knap_b_list();
	}

	@Override
	void change(int item, boolean isOn) {
		myconfig.change_knap_b(item, isOn);
	}

	@Override
	void reset() {
		myconfig.reset_knaps_b();
	}
}
