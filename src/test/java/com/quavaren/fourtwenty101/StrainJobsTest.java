/*
 * Drives the strain features end to end under Robolectric: it builds activities, clicks views and
 * menu items, and waits with runUntil until the screen reaches the expected state. openStrainsTab
 * fills the three fields below, so any test that reads _tab or _count must call it first.
 * Activities are built one at a time and are not launched by the framework, so a test hands each
 * activity result back itself through receiveResult. _server, runUntil, tab, alert, click and
 * loggedInAsTester come from the AppTestCase base class.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.standin.ApiServer;
import com.quavaren.standin.SyncFramework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The strain jobs as a user runs them, from the Strains tab on. */
public class StrainJobsTest extends AppTestCase {

    /**
     * Set only by openStrainsTab; they stay null in the tests that build their own screens.
     */
    private MainActivity _main;
    private StrainListFragment _tab;
    private TextView _count;

    /** Starts the app, switches to the Strains tab and lets the first search's sync run. */
    private void openStrainsTab() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab button is clicked.
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        _main.findViewById(R.id.tabStrains).performClick();
        // The condition is already true, so runUntil only gets its single pass; the tab's first
        // search has to request its sync before runRequestedSync below can run it.
        runUntil(() -> true);
        SyncFramework.runRequestedSync();
        // Keeps the last StrainListFragment found; if there is none, _tab stays null and the
        // findViewById below throws.
        for (Fragment fragment : _main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StrainListFragment) {
                _tab = (StrainListFragment) fragment;
            }
        }
        _count = (TextView) _tab.getView().findViewById(R.id.strainSearchResultsCount);
        // 14 is the whole fixture list, and every later count in this class narrows it.
        showsCount("14 results");
    }

    /**
     * Waits for both visibility and text, so it works for the first load and after a new search; a
     * count that already shows the same text passes at once.
     */
    private void showsCount(String text) {
        runUntil(() -> _count.getVisibility() == View.VISIBLE && _count.getText().toString().equals(text));
    }

    /**
     * The SearchView lives as the action view of this toolbar's menu item, so the tests reach it
     * through the toolbar's menu.
     */
    private MenuItem actionBarItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * The cast fails if the adapter holds anything other than Strain items.
     */
    private static String name(ListView list, int position) {
        return ((Strain) list.getAdapter().getItem(position)).getName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The button container turning visible is the sign that the listing has loaded, so callers can
     * read its views straight away.
     */
    private static StrainListingActivity listing(String id, String name) {
        Intent intent = new Intent().putExtra(StrainListingActivity.EXTRA_STRAIN_ID, id)
                .putExtra(StrainListingActivity.EXTRA_STRAIN_NAME, name);
        StrainListingActivity listing = Robolectric.buildActivity(StrainListingActivity.class, intent).setup().get();
        runUntil(() -> listing.findViewById(R.id.strainListingButtonContainer).getVisibility() == View.VISIBLE);
        return listing;
    }

    /**
     * Reads the framework's standard message view inside the dialog.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void strainsTabListsNamesInOrderWithSectionsAndCount() throws Exception {
        openStrainsTab();

        ListView list = _tab.getListView();
        assertEquals(14, list.getAdapter().getCount());
        // String.compareTo puts digits before letters, so the one name that starts with a digit
        // comes first.
        assertEquals("8 Ball Kush", name(list, 0));
        // Each pair must be strictly increasing, which also rules out duplicate names.
        for (int i = 1; i < 14; i++) {
            assertTrue(name(list, i - 1).compareTo(name(list, i)) < 0);
        }
        StrainListFragment.StrainAdapter adapter = (StrainListFragment.StrainAdapter) list.getAdapter();
        // Names that start with a digit share the "#" section, and only initials that actually
        // occur get a section.
        assertEquals("[#, B, D, G, J, L, N, O, S, T, W]", Arrays.toString(adapter.getSections()));
        assertEquals(0, adapter.getSectionForPosition(0));
        // Section 2 is "D", and its first strain sits at position 3, so positions 1 and 2 hold the
        // "B" names.
        assertEquals(3, adapter.getPositionForSection(2));
        assertTrue(list.isFastScrollEnabled());
    }

    @Test
    public void aSyncThatWritesNoFileEndsTheSearchWithTheToastAndTheListShown() throws Exception {
        // The server is stopped before the activity exists, so the first sync cannot fetch the
        // list.
        _server.stop();
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StrainListFragment tab = tab(_main, R.id.tabStrains, StrainListFragment.class);
        SyncFramework.runRequestedSync();
        View list = tab.getView().findViewById(R.id.listContainer);
        // Even after a failed sync, the search has to leave its progress view and show the list
        // container.
        runUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(_main.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchViewSearchesByNameAndKeepsItsQuery() throws Exception {
        openStrainsTab();
        MenuItem item = actionBarItem(_main, R.id.action_search);
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);

        // The expand animation is posted to the main looper; idling 100 ms lets it finish before
        // the query is set.
        MenuItemCompat.expandActionView(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // true submits the query, which starts the search at once.
        search.setQuery("R", true);
        // Matching ignores case and looks anywhere in the name, so 9 of the 14 names contain an r.
        showsCount("9 results");
        assertEquals("Blue Dream", name(_tab.getListView(), 0));
        assertEquals("Sour Diesel", name(_tab.getListView(), 8));
        // Fast scroll is turned off while a text query narrows the list.
        assertFalse(_tab.getListView().isFastScrollEnabled());

        MenuItemCompat.collapseActionView(item);
        // Collapsing the search view keeps the last results instead of going back to all 14.
        showsCount("9 results");
        MenuItemCompat.expandActionView(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Expanding again restores the query that was submitted earlier.
        assertEquals("R", search.getQuery().toString());
    }

    @Test
    public void filterOpensWithTheCurrentFilterAndAcceptSearchesWithIt() throws Exception {
        openStrainsTab();
        shadowOf(_main).clickMenuItem(R.id.action_filter);
        // The request intent carries the current filter, and the filter activity is built from it
        // to show that filter.
        Intent request = shadowOf(_main).getNextStartedActivityForResult().intent;
        StrainFilterActivity filter = Robolectric.buildActivity(StrainFilterActivity.class, request).setup().get();
        View all = filter.findViewById(R.id.strainFilterViewAll);
        View sativa = filter.findViewById(R.id.strainFilterSativa);
        View week8 = filter.findViewById(R.id.strainFilterWeek8);
        View week9 = filter.findViewById(R.id.strainFilterWeek9);
        View photoperiod = filter.findViewById(R.id.strainFilterPhotoperiod);
        assertTrue(all.isSelected());

        // The second click leaves Sativa selected, so the type buttons behave like radio buttons.
        sativa.performClick();
        sativa.performClick();
        assertTrue(sativa.isSelected() && !all.isSelected());
        // Only one flowering week can be chosen at a time, and clicking the chosen week clears it.
        week8.performClick();
        week9.performClick();
        assertTrue(week9.isSelected() && !week8.isSelected());
        week9.performClick();
        assertFalse(week9.isSelected());
        // Photoperiod toggles on and off.
        photoperiod.performClick();
        assertTrue(photoperiod.isSelected());
        photoperiod.performClick();
        assertFalse(photoperiod.isSelected());
        shadowOf(filter).clickMenuItem(R.id.action_accept);
        assertTrue(filter.isFinishing());
        // Passes the filter's own result code and intent back to the main activity, just as the
        // framework would.
        shadowOf(_main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Sativas and the hybrids.
        showsCount("10 results");
        // With no text query, fast scroll comes back on for the filtered list.
        assertTrue(_tab.getListView().isFastScrollEnabled());

        shadowOf(_main).clickMenuItem(R.id.action_filter);
        request = shadowOf(_main).getNextStartedActivityForResult().intent;
        StrainFilterActivity again = Robolectric.buildActivity(StrainFilterActivity.class, request).setup().get();
        // The reopened filter shows the Sativa choice that was accepted, and the week that was
        // cleared stays off.
        assertTrue(again.findViewById(R.id.strainFilterSativa).isSelected());
        assertFalse(again.findViewById(R.id.strainFilterViewAll).isSelected());
        assertFalse(again.findViewById(R.id.strainFilterWeek9).isSelected());
        // Choosing View all and then cancelling must change nothing: the count stays at 10.
        again.findViewById(R.id.strainFilterViewAll).performClick();
        shadowOf(again).clickMenuItem(R.id.action_cancel);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        shadowOf(_main).receiveResult(request, Activity.RESULT_CANCELED, null);
        showsCount("10 results");

        // Reuses the request, which still carries the Sativa filter, to check that the Up button
        // cancels just as Cancel does.
        StrainFilterActivity up = Robolectric.buildActivity(StrainFilterActivity.class, request).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }

    @Test
    public void tappingAStrainOpensItsListingWithImageForThePictureViewer() throws Exception {
        openStrainsTab();
        ListView list = _tab.getListView();
        // Position 1 is "Blue Dream", because position 0 holds the name that starts with a digit.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(_main).getNextStartedActivity();
        assertEquals(StrainListingActivity.class.getName(), intent.getComponent().getClassName());
        StrainListingActivity listing = Robolectric.buildActivity(StrainListingActivity.class, intent).setup().get();
        runUntil(() -> listing.findViewById(R.id.strainListingButtonContainer).getVisibility() == View.VISIBLE);
        // The activity title comes from the strain name.
        assertEquals("Blue Dream", listing.getTitle().toString());

        assertEquals("Blue Dream", text(listing, R.id.strainListingName));
        // The info view joins its labelled fields with newlines, in this order.
        assertEquals("Genetics: Blueberry x Haze\nGenotype: Sativa dominant hybrid\nFlowering type: Photoperiod\n"
                + "Flowering time: 9-10 weeks\nYield: High, 500-600 g/m2", text(listing, R.id.strainListingInfo));
        assertEquals("Sweet berry aroma with a calm, clear and lasting effect.", text(listing, R.id.strainListingDescription));
        ImageView image = (ImageView) listing.findViewById(R.id.strainListingImage);
        // The image loads asynchronously, so the click has to wait until a drawable is set.
        runUntil(() -> image.getDrawable() != null);
        image.performClick();
        Intent viewer = shadowOf(listing).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("[http://127.0.0.1:8420/images/strains/bud.png]",
                viewer.getStringArrayListExtra(PictureViewerActivity.EXTRA_IMAGE_LIST).toString());
        // Given the image list, the viewer stays open rather than finishing at once.
        assertFalse(Robolectric.buildActivity(PictureViewerActivity.class, viewer).setup().get().isFinishing());
    }

    @Test
    public void listingLoadErrorShowsTheMessageAndCloses() {
        // No strain with this id exists and no name extra is passed, so the listing gets the load
        // error.
        Intent intent = new Intent().putExtra(StrainListingActivity.EXTRA_STRAIN_ID, "299");
        StrainListingActivity listing = Robolectric.buildActivity(StrainListingActivity.class, intent).setup().get();
        // The listing closes itself after the error, so the test waits for isFinishing rather than
        // for any view.
        runUntil(listing::isFinishing);
        assertEquals("The strain could not be loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewsButtonShowsOverviewAndReviewsNewestFirst() {
        StrainListingActivity listing = listing("202", "Blue Dream");
        listing.findViewById(R.id.strainListingReviewsButton).performClick();
        Intent intent = shadowOf(listing).getNextStartedActivity();
        StrainReviewListActivity reviews = Robolectric.buildActivity(StrainReviewListActivity.class, intent).setup().get();
        ReviewListFragment fragment = (ReviewListFragment) reviews.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        // Waits for the fetched reviews; the list starts out empty.
        runUntil(() -> list.getAdapter().getCount() == 2);

        assertEquals("Average rating 4.2 from 2 reviews", text(reviews, R.id.reviewOverview));
        // Reviews are ordered newest first.
        assertEquals("Good, not great", ((Review) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Daytime favourite", ((Review) list.getAdapter().getItem(1)).getTitle());
        list.performItemClick(null, 1, 0);
        // Tapping a review opens its full text in a dialog held by the fragment's child manager
        // under the tag "dialog".
        AlertDialog dialog = alert(fragment.getChildFragmentManager(), "dialog");
        assertEquals("Berry taste and a clear head.", message(dialog));
        assertEquals("Daytime favourite \nOverall rating: 4.6", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void strainWithoutReviewsShowsTheEmptyTextWithoutAskingTheServer() {
        StrainListingActivity listing = listing("203", "Bubba Kush");
        listing.findViewById(R.id.strainListingReviewsButton).performClick();
        Intent intent = shadowOf(listing).getNextStartedActivity();
        StrainReviewListActivity reviews = Robolectric.buildActivity(StrainReviewListActivity.class, intent).setup().get();

        // A fetch would show the progress until its answer comes through the main loop.
        assertEquals(View.GONE, reviews.findViewById(R.id.progressContainer).getVisibility());
        // Only now does the main loop get its pass, after the progress check above.
        runUntil(() -> true);
        assertEquals("Be the first to write a review.", text(reviews, R.id.reviewOverview));
        assertEquals(View.VISIBLE, reviews.findViewById(android.R.id.empty).getVisibility());
        assertEquals("No reviews yet.", text(reviews, android.R.id.empty));
    }

    @Test
    public void writingAReviewLoggedOutOffersTheAccountTab() {
        StrainListingActivity listing = listing("202", "Blue Dream");
        listing.findViewById(R.id.strainListingWriteReviewButton).performClick();
        // While logged out, the button shows this prompt instead of opening the review form.
        AlertDialog prompt = alert(listing.getSupportFragmentManager(), "alert");
        assertEquals("You must be logged in to write a review.", message(prompt));
        click(prompt, POSITIVE);

        Intent intent = shadowOf(listing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The intent returned by the prompt is expected to select the Account tab when
        // MainActivity is built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runUntil(() -> true);
        assertTrue(main.findViewById(R.id.tabAccount).isSelected());
    }

    @Test
    public void writingAReviewChecksTheFormThenSendsIt() {
        loggedInAsTester();
        StrainListingActivity listing = listing("201", "8 Ball Kush");
        listing.findViewById(R.id.strainListingWriteReviewButton).performClick();
        Intent intent = shadowOf(listing).getNextStartedActivity();
        assertEquals(StrainReviewActivity.class.getName(), intent.getComponent().getClassName());
        StrainReviewActivity review = Robolectric.buildActivity(StrainReviewActivity.class, intent).setup().get();
        // The strain form reuses the dispensary review layout and relabels the five rating rows.
        assertEquals("Taste", text(review, R.id.dispensaryReviewBud));
        assertEquals("Smell", text(review, R.id.dispensaryReviewAtmosphere));
        assertEquals("Potency", text(review, R.id.dispensaryReviewStaff));
        assertEquals("Duration", text(review, R.id.dispensaryReviewAccessibility));
        assertEquals("Texture", text(review, R.id.dispensaryReviewPrice));

        // Saving first checks for a title and comments, before any of the ratings.
        review.findViewById(R.id.dispensaryReviewSaveButton).performClick();
        assertEquals("Please enter a title and your comments.", message(alert(review.getSupportFragmentManager(), "alert")));
        ((TextView) review.findViewById(R.id.dispensaryReviewTitleField)).setText("Knockout");
        ((TextView) review.findViewById(R.id.dispensaryReviewCommentsField)).setText("Sleep came fast.");
        review.findViewById(R.id.dispensaryBudStar4).performClick();
        review.findViewById(R.id.dispensaryAtmosphereStar3).performClick();
        review.findViewById(R.id.dispensaryStaffStar5).performClick();
        review.findViewById(R.id.dispensaryAccessibilityStar5).performClick();
        ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        review.findViewById(R.id.dispensaryReviewSaveButton).performClick();
        assertEquals("Please rate every category.", message(alert(review.getSupportFragmentManager(), "alert")));
        review.findViewById(R.id.dispensaryPriceStar2).performClick();
        review.findViewById(R.id.dispensaryReviewSaveButton).performClick();

        // Once every field is valid, the review is sent and the form finishes with RESULT_OK.
        runUntil(review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        List<Map<String, Object>> stored = _server.getReviews(ApiServer.STRAINS, "201");
        // The strain's existing review plus the new one, newest first.
        assertEquals(2, stored.size());
        assertEquals("Knockout", stored.get(0).get("review_title"));
        // The stored rating is the mean of the five stars: (4 + 3 + 5 + 5 + 2) / 5 = 3.8.
        assertEquals(3.8, stored.get(0).get("reviews_rating"));
    }

    @Test
    public void reviewListReloadsWithTheNewReview() {
        loggedInAsTester();
        // The average rating and review count are passed straight into the intent.
        Intent intent = StrainReviewListActivity.createIntent(RuntimeEnvironment.getApplication(), "210", "Northern Lights", 4.6, 1);
        StrainReviewListActivity reviews = Robolectric.buildActivity(StrainReviewListActivity.class, intent).setup().get();
        ListView list = ((ReviewListFragment) reviews.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        runUntil(() -> list.getAdapter().getCount() == 1);

        shadowOf(reviews).clickMenuItem(R.id.action_new);
        Intent request = shadowOf(reviews).getNextStartedActivityForResult().intent;
        StrainReviewActivity review = Robolectric.buildActivity(StrainReviewActivity.class, request).setup().get();
        ((TextView) review.findViewById(R.id.dispensaryReviewTitleField)).setText("Still classic");
        ((TextView) review.findViewById(R.id.dispensaryReviewCommentsField)).setText("Smooth as ever.");
        for (int id : new int[] {R.id.dispensaryBudStar5, R.id.dispensaryAtmosphereStar5, R.id.dispensaryStaffStar5,
                R.id.dispensaryAccessibilityStar5, R.id.dispensaryPriceStar5}) {
            review.findViewById(id).performClick();
        }
        review.findViewById(R.id.dispensaryReviewSaveButton).performClick();
        runUntil(review::isFinishing);
        // Handing back the RESULT_OK makes the list fetch its reviews again.
        shadowOf(reviews).receiveResult(request, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());

        runUntil(() -> list.getAdapter().getCount() == 2);
        // The new review comes back first in the list.
        assertEquals("Still classic", ((Review) list.getAdapter().getItem(0)).getTitle());
    }
}
