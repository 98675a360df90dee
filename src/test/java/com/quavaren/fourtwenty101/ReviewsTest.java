/*
 * Checks the review screens of a listing's Reviews tab against server data: the overview line and
 * the newest-first list, the detail dialog shown on a tap, the empty state, restoring from saved
 * state, and writing a new review. The two helpers look up the tab and read a row's title.
 * refusal() taps save and collects the validation alert, so checks can be chained one after
 * another. The new-review test runs in order: refused while logged out, then logged in within a
 * fresh process, validated field by field, saved to the server, and finally the list reloads once
 * the result reaches the listing.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.standin.ApiServer;
import com.quavaren.standin.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ReviewsTest extends AppTestCase {

    /**
     * Looks the tab up through AppTestCase.tab with the Reviews menu id and the fragment class.
     */
    private static DispensaryReviewListFragment reviewsTab(ListingActivity activity) {
        return tab(activity, R.id.lmenuReviews, DispensaryReviewListFragment.class);
    }

    private static String title(ListView list, int position) {
        // Builds the row anew with no view to recycle, so the title comes from binding that
        // position alone.
        return text(list.getAdapter().getView(position, null, list), R.id.reviewTitle);
    }

    @Test
    public void theListShowsTheOverviewNewestFirstAndAReviewOnATap() {
        DispensaryReviewListFragment tab = reviewsTab(FavoritesTest.listing("101", "Mile High Greens"));
        ListView list = tab.getListView();
        runUntil(() -> list.getCount() > 0);
        assertEquals("Average rating 4.4 from 3 reviews", text(tab.getView(), R.id.reviewOverview));
        // Rows are expected newest first, so index 0 holds the most recent review.
        assertEquals("Still great", title(list, 0));
        assertEquals("Solid", title(list, 1));
        assertEquals("Best shop downtown", title(list, 2));
        // Only the second reviewer has no photo.
        recycledRowKeepsThePlaceholder(list, 0, 1, R.id.reviewPhoto, R.drawable.no_photo);

        // Tapping row 0 opens the detail as a dialog tagged dialog in the tab's child fragment
        // manager; its title joins the review title and the overall rating on two lines, keeping
        // the space before the break.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog detail = alert(tab.getChildFragmentManager(), "dialog");
        assertEquals("Still great \nOverall rating: 4.6", shadowOf(detail).getTitle().toString());
        assertEquals("Came back after a few months and the quality is as good as ever.", shadowOf(detail).getMessage().toString());

        // Listing 104 has no reviews: the overview switches to its no-reviews text, the progress
        // container is gone and the list shows its empty view.
        DispensaryReviewListFragment none = reviewsTab(FavoritesTest.listing("104", "Front Range Medical Evaluations"));
        assertEquals(none.getString(R.string.review_no_reviews), text(none.getView(), R.id.reviewOverview));
        assertEquals(View.GONE, none.getView().findViewById(R.id.progressContainer).getVisibility());
        assertEquals(none.getString(R.string.reviews_empty_list), ((TextView) none.getListView().getEmptyView()).getText().toString());
        assertEquals(0, none.getListView().getCount());
    }

    @Test
    public void reviewScreensComeBackFromTheirSavedStateAsWhenThePhoneTurns() {
        Intent intent = new Intent().putExtra(ListingActivity.EXTRA_LISTING_ID, "101");
        ActivityController<ListingActivity> listing = Robolectric.buildActivity(ListingActivity.class, intent).setup();
        // The tabs must be shown before the state is saved, and the Reviews tab is opened first so
        // that its fragment is part of that state.
        runUntil(() -> listing.get().findViewById(R.id.listingTabs).isShown());
        reviewsTab(listing.get());
        Bundle state = new Bundle();
        listing.saveInstanceState(state);
        // Building from the bundle follows the same restore path as a rotation; the check is that
        // the listing comes up with its tabs again.
        ListingActivity turned = Robolectric.buildActivity(ListingActivity.class, intent).setup(state).get();
        runUntil(() -> turned.findViewById(R.id.listingTabs).isShown());

        intent = StrainReviewListActivity.createIntent(RuntimeEnvironment.getApplication(), "210", "Northern Lights", 4.6, 1);
        // A new Bundle is assigned inside the call, so the strain screen's state is not mixed with
        // the listing state saved above.
        Robolectric.buildActivity(StrainReviewListActivity.class, intent).setup().saveInstanceState(state = new Bundle());
        StrainReviewListActivity reviews = Robolectric.buildActivity(StrainReviewListActivity.class, intent).setup(state).get();
        // The restored screen must take its title from the strain name.
        assertEquals("Northern Lights", reviews.getTitle().toString());
    }

    private static String refusal(DispensaryReviewActivity activity) {
        // Each call taps save once and expects an alert tagged alert; its positive button closes
        // it so the next tap can show a new one.
        activity.findViewById(R.id.dispensaryReviewSaveButton).performClick();
        AlertDialog dialog = alert(activity.getSupportFragmentManager(), "alert");
        String message = shadowOf(dialog).getMessage().toString();
        click(dialog, POSITIVE);
        return message;
    }

    @Test
    public void aNewReviewNeedsALogInIsCheckedSentAndReloadsTheList() {
        ListingActivity listing = FavoritesTest.listing("102", "Capitol Hill Wellness");
        DispensaryReviewListFragment tab = reviewsTab(listing);
        ListView list = tab.getListView();
        runUntil(() -> list.getCount() == 1);
        // While logged out, the new-review action offers a log-in alert instead of opening the
        // editor; its positive button leads to the account screen.
        shadowOf(listing).clickMenuItem(R.id.action_new);
        AlertDialog offer = alert(tab.getChildFragmentManager(), "alert");
        assertEquals(tab.getString(R.string.review_must_be_logged_in), shadowOf(offer).getMessage().toString());
        click(offer, POSITIVE);
        FavoritesTest.assertGoesToAccount(shadowOf(listing).getNextStartedActivity());

        loggedInAsTester();
        // After logging in, the process starts afresh and the listing is built again, so the
        // editor is reached with only the logged-in state carried over.
        Device.freshProcess();
        listing = FavoritesTest.listing("102", "Capitol Hill Wellness");
        tab = reviewsTab(listing);
        // A new local is needed because listing and tab are reassigned and so cannot be captured
        // by lambdas; the same list later shows the reload.
        ListView reloaded = tab.getListView();
        runUntil(() -> reloaded.getCount() == 1);
        shadowOf(listing).clickMenuItem(R.id.action_new);
        ShadowActivity.IntentForResult started = shadowOf(listing).getNextStartedActivityForResult();
        DispensaryReviewActivity review = Robolectric.buildActivity(DispensaryReviewActivity.class, started.intent).setup().get();

        // Validation is checked in order: nothing filled in, then the title only, then the title
        // and comments with four of the five ratings; each refusal leaves the editor open.
        assertEquals(review.getString(R.string.review_enter_title_and_comments), refusal(review));
        ((EditText) review.findViewById(R.id.dispensaryReviewTitleField)).setText("Calm and clean");
        assertEquals(review.getString(R.string.review_enter_title_and_comments), refusal(review));
        ((EditText) review.findViewById(R.id.dispensaryReviewCommentsField)).setText("Helpful staff.");
        for (int id : new int[] {R.id.dispensaryBudStar5, R.id.dispensaryAtmosphereStar4, R.id.dispensaryStaffStar5, R.id.dispensaryAccessibilityStar3}) {
            review.findViewById(id).performClick();
        }
        assertEquals(review.getString(R.string.review_missing_ratings), refusal(review));
        // The fifth rating, price, completes the form, so save now submits instead of refusing.
        review.findViewById(R.id.dispensaryPriceStar2).performClick();
        review.findViewById(R.id.dispensaryReviewSaveButton).performClick();
        runUntil(review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        // Listing 102 started with one review, so two on the server means exactly one was added.
        assertEquals(2, _server.getReviews(ApiServer.DISPENSARIES, "102").size());

        // Delivering RESULT_OK back to the listing makes the tab reload; the new review must come
        // first and the overview must update to cover two reviews.
        shadowOf(listing).receiveResult(started.intent, Activity.RESULT_OK, null);
        runUntil(() -> reloaded.getCount() == 2);
        assertEquals("Calm and clean", title(reloaded, 0));
        assertEquals("Nice people, pricey", title(reloaded, 1));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.reviewOverview).getVisibility());
        assertEquals("Average rating 3.6 from 2 reviews", text(tab.getView(), R.id.reviewOverview));
    }
}
