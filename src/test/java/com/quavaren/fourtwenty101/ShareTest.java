/*
 * Checks the share button on a listing's Info tab. share() opens ListingActivity and waits until a
 * ListingFragment shows its share button, then shareAgain() taps it, picks an item from the list
 * dialog and returns the activity that was started. E-mail is checked through the chooser intent,
 * Facebook through the SDK's LoginActivity and WebDialog with and without an open session, and
 * Twitter by running TwitterShareActivity against the ApiServer's authorization page. The
 * _activity and _info fields carry the open listing from share() to shareAgain(), so shareAgain()
 * only works after share().
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.quavaren.standin.ApiServer;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Sharing a listing from its share button: e-mail, Facebook (the real SDK) and Twitter (the stand-in). */
public class ShareTest extends AppTestCase {

    /**
     * Positions of the options in the share list dialog, passed to clickOnItem.
     */
    private static final int FACEBOOK = 0, TWITTER = 1, EMAIL = 2;

    static {
        // Before twitter4j's first use: it reads its configuration once.
        ApiServer.configureTwitter4j();
    }

    private ListingActivity _activity;
    private ListingFragment _info;

    /** Opens the listing, waits for its Info tab, then shares with the option. */
    private Intent share(String listingId, int option) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingActivity.class)
                .putExtra(ListingActivity.EXTRA_LISTING_ID, listingId);
        _activity = Robolectric.buildActivity(ListingActivity.class, intent).setup().get();
        // The wait keeps looking until the Info page is attached, has a view and shows the share
        // button; when several match, the last one found is kept.
        runUntil(() -> {
            // The support library has no fragment list until the first page is added.
            if (_activity.getSupportFragmentManager().getFragments() == null) {
                return false;
            }
            for (Fragment fragment : _activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ListingFragment && fragment.getView() != null
                        && fragment.getView().findViewById(R.id.listingShareButton).getVisibility() == View.VISIBLE) {
                    _info = (ListingFragment) fragment;
                }
            }
            return _info != null;
        });
        return shareAgain(option);
    }

    /** Shares the open listing with the option; answers the activity it started, if any. */
    private Intent shareAgain(int option) {
        _info.getView().findViewById(R.id.listingShareButton).performClick();
        // The options appear in a dialog tagged list in the fragment's child manager.
        AlertDialog list = alert(_info.getChildFragmentManager(), "list");
        shadowOf(list).clickOnItem(option);
        runUntil(() -> true);
        // Null when the chosen option started no activity, as when the feed dialog is shown.
        return shadowOf(_activity).getNextStartedActivity();
    }

    @Test
    public void emailOpensAChooserForAnHtmlMailWithTheListing() {
        Intent chooser = share("102", EMAIL);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail itself is carried inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("A listing worth a look", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Passing the body as the assertion message shows it if the check fails.
        assertTrue(body, body.contains("Capitol Hill Wellness\n1201 E Colfax Ave, Denver, CO 80218\n(303) 555-0178\n"));
        assertTrue(body, body.contains("\nhttp://caphillwellness.example\n"));
    }

    @Test
    public void facebookWithoutAppOrSessionOpensTheSdksSignInAndAgainAfterTheUserBacksOut() {
        Intent login = share("102", FACEBOOK);

        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // The SDK's sign-in opens Facebook's OAuth page in its web dialog.
        // Started for a result, as the app starts it.
        ActivityController<LoginActivity> sdk = Robolectric.buildActivity(LoginActivity.class, login);
        // The calling package is set before setup, because setup runs onCreate and the shadow must
        // already report a caller by then.
        shadowOf(sdk.get()).setCallingPackage(_activity.getPackageName());
        sdk.setup();
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn instanceof WebDialog && signIn.isShowing());
        // The WebView is found inside the dialog's window, and its last loaded URL is parsed for
        // the path.
        String page = shadowOf(webView(signIn.getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("/v2.2/dialog/oauth", Uri.parse(page).getPath());
        // Backing out of sign-in: the cancelled result closes the session, and a second share goes
        // to sign-in again.
        shadowOf(_activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        runUntil(() -> true);
        assertTrue(Session.getActiveSession().isClosed());
        login = shareAgain(FACEBOOK);
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void facebookWithAnOpenSessionShowsTheFeedDialog() {
        // As after an earlier sign-in.
        AccessToken token = AccessToken.createFromExistingAccessToken("standin-token",
                new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.WEB_VIEW,
                Collections.singletonList("public_profile"));
        // The token is valid for one hour (3,600,000 ms) with public_profile only; opening the
        // session before the share means no sign-in is needed.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token, null);

        share("102", FACEBOOK);

        // With a session open, the share shows the feed dialog instead of starting an activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        Uri feed = Uri.parse(shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals("/v2.2/dialog/feed", feed.getPath());
        // The feed URL's query carries the listing's link, name, a caption and its picture.
        assertEquals("http://caphillwellness.example", feed.getQueryParameter("link"));
        assertEquals("Capitol Hill Wellness", feed.getQueryParameter("name"));
        assertEquals("A listing I found", feed.getQueryParameter("caption"));
        assertEquals("http://127.0.0.1:8420/images/dispensaries/store.png", feed.getQueryParameter("picture"));
    }

    @Test
    public void twitterPostsTheListingOnceTheUserAllowsTheApp() throws Exception {
        Intent intent = share("102", TWITTER);
        // The returned intent is the one the share started; building from it gives the activity
        // the same extras.
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();

        WebView page = authorizationPage(twitter);
        // Simulates the user allowing the app: the redirect URL is handed to the WebView client as
        // if the page had navigated to it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, allow(shadowOf(page).getLastLoadedUrl()));
        runUntil(twitter::isFinishing);

        assertEquals("Posted to Twitter.", ShadowToast.getTextOfLatestToast());
        // Exactly one status is posted, made of the listing name and its link joined by a dash.
        assertEquals(Arrays.asList("Capitol Hill Wellness - http://caphillwellness.example"), _server.getTwitterStatuses());
    }

    @Test
    public void twitterRefusingTheRequestTokenShowsTheFailureAndCloses() {
        // The activity is given its extras directly, with consumer credentials the server refuses,
        // so it fails before any page loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterShareActivity.class)
                .putExtra("message", "Capitol Hill Wellness")
                .putExtra("_consumerKey", "another-key")
                .putExtra("_consumerSecret", "another-secret")
                .putExtra("callbackUrl", "fourtwenty101://twitter-callback");
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
        runUntil(twitter::isFinishing);

        assertEquals("Posting to Twitter failed.", ShadowToast.getTextOfLatestToast());
        // No URL was ever loaded into its WebView.
        assertNull(shadowOf(webView(twitter.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void twitterFailingToPostShowsTheFailureAndCloses() throws Exception {
        Intent intent = share("102", TWITTER);
        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
        WebView page = authorizationPage(twitter);
        // The callback is obtained while the server still runs, because allow() makes a request to
        // it.
        String callback = allow(shadowOf(page).getLastLoadedUrl());

        _server.stop(); // Twitter can't be reached any more.
        // Only the final step meets the stopped server, so the post itself fails.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        runUntil(twitter::isFinishing);

        assertEquals("Posting to Twitter failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(_server.getTwitterStatuses().isEmpty());
    }

    /** The activity's WebView once it shows Twitter's authorization page. */
    private static WebView authorizationPage(Activity twitter) {
        WebView page = webView(twitter.getWindow().getDecorView());
        // The page counts as shown once the WebView has loaded any URL.
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        return page;
    }

    /** The user's step on Twitter's authorization page: signs in and allows the app; answers the redirect. */
    private static String allow(String authorizationUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        // Redirects are not followed, so the 302 response's Location header, the callback URL, can
        // be read and returned.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /**
     * Searches depth first in child order; since WebView is itself a ViewGroup, its own children
     * are searched before it is returned, and null comes back when the tree has no WebView.
     */
    private static WebView webView(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
