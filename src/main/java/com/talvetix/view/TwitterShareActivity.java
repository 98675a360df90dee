/*
 * Control runs in a fixed order. onCreate reads the extras and configures the Twitter client, and
 * a background task fetches a request token for the callback URL and then loads its authorization
 * page. The WebView client catches navigation to the callback, and onCallback swaps the verifier
 * for an access token and posts the message in a second background task. Both tasks share _twitter
 * and _requestToken; the first task sets the token before the page loads, and every path ends in
 * done.
 */
package com.talvetix.view;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quavaren.fourtwenty101.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Posts the "message" extra to the user's Twitter account. The user signs in through OAuth with
 * the app's "_consumerKey" and "_consumerSecret": the authorization page shows in a WebView, and
 * the redirect to "callbackUrl" brings the verifier. A toast tells the outcome, then the activity
 * finishes.
 */
public class TwitterShareActivity extends Activity {

	private static final String TAG = TwitterShareActivity.class.getSimpleName();

	private Twitter _twitter;
	private RequestToken _requestToken;
	private String _message;
	private String _callbackUrl;
	private WebView _webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_message = getIntent().getStringExtra("message");
		_callbackUrl = getIntent().getStringExtra("callbackUrl");

		_twitter = new TwitterFactory().getInstance();
		_twitter.setOAuthConsumer(getIntent().getStringExtra("_consumerKey"), getIntent().getStringExtra("_consumerSecret"));

		_webView = new WebView(this);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a prefix match, so the callback still matches with its query string
				// attached; returning true keeps the WebView from loading the callback address
				// itself.
				if (url.startsWith(_callbackUrl)) {
					onCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		setContentView(_webView);

		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// Network calls such as this must stay off the main thread, which is why it
					// runs in doInBackground.
					return _twitter.getOAuthRequestToken(_callbackUrl);
				} catch (TwitterException e) {
					Log.e(TAG, "TwitterException getting the request token: " + e.getMessage(), e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken requestToken) {
				// A null token means the exception above was logged, and the activity finishes
				// before any page loads.
				if (requestToken == null) {
					done(false);
				} else {
					_requestToken = requestToken;
					_webView.loadUrl(requestToken.getAuthorizationURL());
				}
			}
		}.execute();
	}

	private void onCallback(Uri uri) {
		final String verifier = uri.getQueryParameter("oauth_verifier");
		// The user refused, or the page came back without a verifier.
		if (TextUtils.isEmpty(verifier) || _requestToken == null) {
			done(false);
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The access token obtained here is used by updateStatus on the same client,
					// and a failure in either step is reported as a single failure.
					_twitter.getOAuthAccessToken(_requestToken, verifier);
					_twitter.updateStatus(_message);
					return true;
				} catch (TwitterException e) {
					Log.e(TAG, "TwitterException posting the status: " + e.getMessage(), e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				done(success);
			}
		}.execute();
	}

	private void done(boolean success) {
		Toast.makeText(this, success ? R.string.twitter_share_success : R.string.twitter_share_failed, Toast.LENGTH_LONG).show();
		finish();
	}
}
