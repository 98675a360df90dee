/*
 * Strain version of the shared review form: it relabels the five rating rows of the dispensary
 * review layout for strain qualities and sends the submitted review through the shared
 * StrainManager, receiving the outcome as a StrainReviewListener.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;
import android.widget.TextView;

public class StrainReviewActivity extends ReviewActivity implements StrainManager.StrainReviewListener {

    /**
     * Positions in the ratings array, in the same order as the labels set in onCreate: taste,
     * smell, potency, duration, texture.
     */
    private static final int RATING_TASTE = 0;
    private static final int RATING_SMELL = 1;
    private static final int RATING_POTENCY = 2;
    private static final int RATING_DURATION = 3;
    private static final int RATING_TEXTURE = 4;

    private StrainManager _strainManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared manager keeps whatever queue it was created with, so this activity's queue is
        // used only if no manager exists yet.
        _strainManager = StrainManager.getInstance(this, getString(R.string.strain_endpoint), getString(R.string.dispensary_api_key), _requestQueue);

        ((TextView) findViewById(R.id.dispensaryReviewBud)).setText(R.string.strain_review_taste);
        ((TextView) findViewById(R.id.dispensaryReviewAtmosphere)).setText(R.string.strain_review_smell);
        ((TextView) findViewById(R.id.dispensaryReviewStaff)).setText(R.string.strain_review_potency);
        ((TextView) findViewById(R.id.dispensaryReviewAccessibility)).setText(R.string.strain_review_duration);
        ((TextView) findViewById(R.id.dispensaryReviewPrice)).setText(R.string.strain_review_texture);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is the tag of its review post, so this cancels a post that has not
        // finished, and its callback will not reach a destroyed screen.
        _strainManager.cancelRequests(this);
    }

    @Override
    protected void addReview(String title, String comments, int[] ratings) {
        _strainManager.addReview(getListingId(), getLoggedInUserId(), title, comments, ratings[RATING_TASTE], ratings[RATING_SMELL], ratings[RATING_POTENCY], ratings[RATING_DURATION], ratings[RATING_TEXTURE], this);
    }

    @Override
    public void onReviewAdded(boolean success) {
        super.onReviewAdded(success);
    }
}
