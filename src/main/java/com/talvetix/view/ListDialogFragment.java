/*
 * The title resource id and the item strings travel in the arguments Bundle, and onCreateDialog
 * turns them into an AlertDialog list. A tap on an item passes its zero-based position to the
 * listener, if one is set; for example, tapping the second item passes 1.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A titled list of items in a dialog; the chosen item's index reaches the
 * ListDialogFragmentListener.
 */
public class ListDialogFragment extends DialogFragment {

	public interface ListDialogFragmentListener {
		void onListItemSelected(ListDialogFragment dialogFragment, int which);
	}

	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";

	private ListDialogFragmentListener _listener;

	public static ListDialogFragment newInstance(int title, String[] items, boolean cancelable) {
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle args = new Bundle(2);
		args.putInt(ARG_TITLE, title);
		args.putStringArray(ARG_ITEMS, items);
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		return fragment;
	}

	public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
			.setTitle(args.getInt(ARG_TITLE))
			.setItems(args.getStringArray(ARG_ITEMS), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener is not kept in the arguments, so a recreated fragment drops
					// taps until setListDialogFragmentListener is called again.
					if (_listener != null) {
						_listener.onListItemSelected(ListDialogFragment.this, which);
					}
				}
			})
			.create();
	}
}
