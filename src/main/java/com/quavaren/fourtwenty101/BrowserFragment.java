package com.quavaren.fourtwenty101;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a web page, the listing's menu, in a WebView that keeps navigation inside it.
 */
public class BrowserFragment extends Fragment {
	private static final String ARG_URL = "url";

	public static BrowserFragment newInstance(String url) {
		BrowserFragment fragment = new BrowserFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String url = getArguments().getString(ARG_URL);
		// A listing without a menu says so instead of showing an empty page.
		if (TextUtils.isEmpty(url)) {
			final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
			TextView text = new TextView(getActivity());
			text.setPadding(padding, padding, padding, padding);
			text.setText(R.string.browser_no_menu);
			return text;
		}

		WebView webView = new WebView(getActivity());
		// With a client set, links open in this WebView rather than in a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return webView;
	}
}
