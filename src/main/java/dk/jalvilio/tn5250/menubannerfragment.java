package dk.jalvilio.tn5250;

/**
 * Editor of the session menu (myconfig.menu_a), opened from Settings; see keybannerfragment.
 */
public class menubannerfragment extends keybannerfragment {

	/**
	 * Only the title and the menu_a list and calls differ; the rest is inherited.
	 */
	@Override
	String get_title() {
		return "Menu";
	}

	@Override
	String[] get_list() {
		return myconfig.get_menu_a_list();
	}

	@Override
	void change(int item, boolean isOn) {
		myconfig.change_menu(item, isOn);
	}

	@Override
	void reset() {
		myconfig.reset_menus();
	}
}
