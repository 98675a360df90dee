package com.talvetix.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.quavaren.fourtwenty101.R;

/**
 * ListFragment built from its own layout, which holds a progress container (R.id.progressContainer)
 * and a list container (R.id.listContainer) with android:id/list and android:id/empty. The
 * support ListFragment refuses setListShown with a custom layout, so this class switches the two
 * containers itself.
 */
public class ListWithProgressFragment extends ListFragment {

	private final int _layoutId;

	private View _progressContainer;
	private View _listContainer;
	private boolean _listShown = true;

	public ListWithProgressFragment(int layoutId) {
		_layoutId = layoutId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(_layoutId, container, false);
		_progressContainer = view.findViewById(R.id.progressContainer);
		_listContainer = view.findViewById(R.id.listContainer);
		// The layout starts with the list shown.
		_listShown = true;
		return view;
	}

	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private void setListShown(boolean shown, boolean animate) {
		if (_listShown == shown) {
			return;
		}
		_listShown = shown;
		if (shown) {
			if (animate) {
				_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			_progressContainer.setVisibility(View.GONE);
			_listContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			_progressContainer.setVisibility(View.VISIBLE);
			_listContainer.setVisibility(View.INVISIBLE);
		}
	}
}
