/*
 * Edits the licence name and key in a dialog prefilled from myconfig. On Ok it writes both back
 * and saves them with save_registry before calling check_license(), so the entered key is stored
 * whether or not it is accepted. A second dialog then reports the result.
 */
package dk.jalvilio.tn5250;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the licence name and key. Ok stores them in myconfig, saves, runs
 * myconfig.check_license() and tells the user whether the key was accepted.
 */
public class licenseDialogFragment extends DialogFragment {
	private String dialog_title = "License";

	/**
	 * This only takes effect if called before onCreateDialog, which reads the title once.
	 */
	public void setDialogTitle(String title) {
		dialog_title = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View v = getActivity().getLayoutInflater().inflate(R.layout.licensedialog, null);
		final EditText name = (EditText) v.findViewById(R.id.license_name);
		final EditText key = (EditText) v.findViewById(R.id.license_key);
		// The fields start with the stored values, so pressing Ok without edits submits the
		// current licence again.
		name.setText(myconfig.param_licensename);
		key.setText(myconfig.param_licensekey);
		return new AlertDialog.Builder(getActivity())
				.setTitle(dialog_title)
				.setView(v)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myconfig.param_licensename = name.getText().toString();
						myconfig.param_licensekey = key.getText().toString();
						myconfig.save_registry(getActivity());
						boolean ok = myconfig.check_license();
						new AlertDialog.Builder(getActivity())
								.setTitle("Information")
								.setMessage(ok ? "The license key is accepted." : "The license key is not valid.")
								.setNeutralButton("Ok", null)
								.show();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}
}
