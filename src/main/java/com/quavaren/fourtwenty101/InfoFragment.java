/*
 * Builds the Info tab's view in code: a padded TextView holding the info string, wrapped in a
 * ScrollView so that long text can scroll.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The Info tab: the app's information text.
 */
public class InfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 16 dp converted to pixels; at density 2.0 this rounds to 32 px on each side.
		final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(getActivity());
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.info_text);

		ScrollView view = new ScrollView(getActivity());
		view.addView(text);
		return view;
	}
}
