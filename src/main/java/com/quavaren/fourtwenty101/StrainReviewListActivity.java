/*
 * Screen that lists one strain's reviews. The intent from createIntent carries the strain id,
 * name, average rating and review count, and onCreate passes them to a StrainReviewListFragment
 * that fills the content view. As an IAppFeatureProvider it also supplies its own Volley queue, an
 * image loader backed by the shared image cache, and the action bar progress spinner.
 */
package com.quavaren.fourtwenty101;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.QuavaRenVolley;

public class StrainReviewListActivity extends ActionBarActivity implements IAppFeatureProvider {

    public static final String EXTRA_STRAIN_ID = "com.quavaren.fourtwenty101.StrainId";
    public static final String EXTRA_STRAIN_NAME = "com.quavaren.fourtwenty101.StrainName";
    public static final String EXTRA_STRAIN_OVERALL_RATING = "com.quavaren.fourtwenty101.StrainOverallRating";
    public static final String EXTRA_STRAIN_TOTAL_REVIEWS = "com.quavaren.fourtwenty101.StrainTotalReviews";

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    /**
     * onCreate applies defaults for missing extras: with no id the screen closes, with no name the
     * default title stays, and rating and count fall back to 0.
     */
    public static Intent createIntent(Context context, String strainId, String strainName, double averageRating, int totalReviews) {
        final Intent intent = new Intent(context, StrainReviewListActivity.class);
        intent.putExtra(EXTRA_STRAIN_ID, strainId);
        intent.putExtra(EXTRA_STRAIN_NAME, strainName);
        intent.putExtra(EXTRA_STRAIN_OVERALL_RATING, averageRating);
        intent.putExtra(EXTRA_STRAIN_TOTAL_REVIEWS, totalReviews);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be called before content is added, which is why it comes first in onCreate, ahead
        // of super.onCreate, where a restored review list already builds the action bar; it
        // enables the indeterminate progress spinner used by setProgressVisibility.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A new queue for each activity instance; the image loader uses the shared image cache, so
        // images already fetched elsewhere can be reused.
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        final Intent intent = getIntent();
        // Without a strain id there is nothing to load, so the activity closes before adding a
        // fragment; the queue and loader above are already created.
        if(!intent.hasExtra(EXTRA_STRAIN_ID)) {
            finish();
            return;
        }

        if(intent.hasExtra(EXTRA_STRAIN_NAME)) {
            setTitle(intent.getStringExtra(EXTRA_STRAIN_NAME));
        }

        final StrainReviewListFragment fragment = StrainReviewListFragment.newInstance(intent.getStringExtra(EXTRA_STRAIN_ID), intent.getStringExtra(EXTRA_STRAIN_NAME), intent.getDoubleExtra(EXTRA_STRAIN_OVERALL_RATING, 0), intent.getIntExtra(EXTRA_STRAIN_TOTAL_REVIEWS, 0));
        // Replace rather than add, so when the activity is recreated with a restored fragment, the
        // new fragment swaps it out instead of stacking on top of it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // The action bar's home button finishes the activity, returning to whichever screen
            // started it.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    @Override
    public void setProgressVisibility(boolean visible) {
        // Toggles the indeterminate spinner that the window feature requested in onCreate enables.
        setProgressBarIndeterminateVisibility(visible);
    }
}
