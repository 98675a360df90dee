/*
 * The factory methods pack string resource ids or literal strings into the arguments Bundle, and
 * onCreateDialog rebuilds the dialog from those arguments alone, so the same dialog appears when
 * the fragment is recreated. The listener is a plain field set after construction and not part of
 * the arguments, so a recreated fragment has a null listener until it is set again. Button taps
 * with no listener do nothing beyond closing the dialog.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message in an alert dialog, with an OK button or with positive and negative buttons whose
 * taps reach the AlertDialogFragmentListener.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface AlertDialogFragmentListener {
		void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment);
		void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment);
	}

	private static final String ARG_TITLE_ID = "titleId";
	private static final String ARG_MESSAGE_ID = "messageId";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_ID = "positiveId";
	private static final String ARG_NEGATIVE_ID = "negativeId";

	private AlertDialogFragmentListener _listener;

	/**
	 * Message only: the dialog gets no title and, with no ARG_NEGATIVE_ID, only an OK button.
	 */
	public static AlertDialogFragment newInstance(int message, boolean cancelable) {
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE_ID, message);
		return newInstance(args, cancelable);
	}

	public static AlertDialogFragment newInstance(int title, int message, boolean cancelable) {
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE_ID, title);
		args.putInt(ARG_MESSAGE_ID, message);
		return newInstance(args, cancelable);
	}

	public static AlertDialogFragment newInstance(String title, String message, boolean cancelable) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		return newInstance(args, cancelable);
	}

	/**
	 * The only factory that sets custom button labels and adds a negative button; such a dialog is
	 * always cancelable.
	 */
	public static AlertDialogFragment newInstance(int message, int positive, int negative) {
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE_ID, message);
		args.putInt(ARG_POSITIVE_ID, positive);
		args.putInt(ARG_NEGATIVE_ID, negative);
		return newInstance(args, true);
	}

	private static AlertDialogFragment newInstance(Bundle args, boolean cancelable) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		return fragment;
	}

	public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A resource-id title wins over a string title; with neither key, as from the message-only
		// factory, the dialog has no title.
		if (args.containsKey(ARG_TITLE_ID)) {
			builder.setTitle(args.getInt(ARG_TITLE_ID));
		} else if (args.containsKey(ARG_TITLE)) {
			builder.setTitle(args.getString(ARG_TITLE));
		}
		if (args.containsKey(ARG_MESSAGE_ID)) {
			builder.setMessage(args.getInt(ARG_MESSAGE_ID));
		} else {
			builder.setMessage(args.getString(ARG_MESSAGE));
		}

		// Without ARG_POSITIVE_ID the label falls back to android.R.string.ok, so every dialog has
		// a positive button.
		builder.setPositiveButton(args.getInt(ARG_POSITIVE_ID, android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_listener != null) {
					_listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
				}
			}
		});
		// The negative button appears only when the three-int factory has stored its label.
		if (args.containsKey(ARG_NEGATIVE_ID)) {
			builder.setNegativeButton(args.getInt(ARG_NEGATIVE_ID), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (_listener != null) {
						_listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
					}
				}
			});
		}
		return builder.create();
	}
}
