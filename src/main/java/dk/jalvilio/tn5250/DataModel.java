package dk.jalvilio.tn5250;

/**
 * One row of the key banner and menu editors: the key or menu item name without its leading "x",
 * and checked when it has the "x" (enabled).
 */
public class DataModel {
	String name;
	boolean checked;

	/**
	 * The name is stored as given; dropping the "x" is up to the caller.
	 */
	DataModel(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}
}
