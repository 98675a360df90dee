/*
 * The drawable resource id and the colour go into the arguments, and onCreateDialog builds an
 * ImageView from them inside a Dialog with a full-screen theme that has no title bar.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

/**
 * A full-screen dialog that shows one drawable centred on a background colour.
 */
public class SplashDialogFragment extends DialogFragment {

	private static final String ARG_DRAWABLE = "drawable";
	private static final String ARG_BACKGROUND_COLOR = "backgroundColor";

	public static SplashDialogFragment newInstance(int drawable, int backgroundColor) {
		SplashDialogFragment fragment = new SplashDialogFragment();
		Bundle args = new Bundle(2);
		args.putInt(ARG_DRAWABLE, drawable);
		args.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		ImageView image = new ImageView(getActivity());
		// CENTER draws the drawable at its own size without scaling it, and the background colour
		// fills the rest of the screen.
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setImageResource(args.getInt(ARG_DRAWABLE));
		// The stored value is a colour int, not a colour resource id.
		image.setBackgroundColor(args.getInt(ARG_BACKGROUND_COLOR));

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(image);
		return dialog;
	}
}
