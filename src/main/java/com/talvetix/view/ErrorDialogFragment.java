package com.talvetix.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a Dialog made elsewhere inside a fragment; its cancel reaches the listener given to
 * setOnCancelListener, since the fragment takes over the dialog's own cancel listener.
 */
public class ErrorDialogFragment extends DialogFragment {

	private Dialog _dialog;
	private DialogInterface.OnCancelListener _onCancelListener;

	public void setDialog(Dialog dialog) {
		_dialog = dialog;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		_onCancelListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return _dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (_onCancelListener != null) {
			_onCancelListener.onCancel(dialog);
		}
	}
}
