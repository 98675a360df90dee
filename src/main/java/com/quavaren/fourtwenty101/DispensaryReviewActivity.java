/*
 * Collects a review through the inherited screen and submits it with the shared DispensaryManager,
 * receiving the server's answer as its review listener.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;

public class DispensaryReviewActivity extends ReviewActivity implements DispensaryManager.DispensaryReviewListener {

    /**
     * Positions in the ratings array given to addReview, which must hold at least five entries.
     */
    private static final int RATING_BUD = 0;
    private static final int RATING_ATMOSPHERE = 1;
    private static final int RATING_STAFF = 2;
    private static final int RATING_ACCESSIBILITY = 3;
    private static final int RATING_PRICE = 4;

    private DispensaryManager _dispensaryManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dispensaryManager = DispensaryManager.getInstance(this, getString(R.string.dispensary_endpoint), getString(R.string.dispensary_api_key), _requestQueue);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any review submission still queued with this activity as its tag, so no result
        // arrives after the activity is gone.
        _dispensaryManager.cancelRequests(this);
    }

    @Override
    public void onReviewAdded(boolean success) {
        // Passes the server's answer to the base class unchanged.
        super.onReviewAdded(success);
    }

    @Override
    protected void addReview(String title, String text, int[] ratings) {
        // Submit the review to the server.
        _dispensaryManager.addReview(getListingId(), getLoggedInUserId(), title, text, ratings[RATING_BUD], ratings[RATING_ATMOSPHERE], ratings[RATING_STAFF], ratings[RATING_ACCESSIBILITY], ratings[RATING_PRICE], this);
    }
}
