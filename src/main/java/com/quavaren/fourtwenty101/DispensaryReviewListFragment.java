/*
 * Supplies the dispensary side of a review list: a factory that stores listing id, name, average
 * rating and review count as fragment arguments, a review fetch and cancel that go through a
 * DispensaryManager, and DispensaryReviewActivity as the review activity class.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;

import com.android.volley.Response;

import java.util.List;

public class DispensaryReviewListFragment extends ReviewListFragment {

    private DispensaryManager _dispensaryManager;

    public static DispensaryReviewListFragment newInstance(final String listingId, final String listingName,
        final double averageRating, final int totalReviews) {

        DispensaryReviewListFragment fragment = new DispensaryReviewListFragment();
        // The capacity of four matches the four arguments put below.
        Bundle args = new Bundle(4);
        args.putString(ARG_LISTING_ID, listingId);
        args.putString(ARG_LISTING_NAME, listingName);
        args.putDouble(ARG_AVERAGE_RATING, averageRating);
        args.putInt(ARG_TOTAL_REVIEWS, totalReviews);
        fragment.setArguments(args);
        return fragment;
    }

    protected void getReviews(final String listingId, final Response.Listener<List<Review>> onSuccess,
            final Response.ErrorListener onError) {
            
        // The manager is built on the first fetch and reused after that; building it needs the
        // fragment attached for getActivity and getString, and the inherited _provider set.
        if (_dispensaryManager == null) {
            _dispensaryManager = DispensaryManager.getInstance(getActivity(),
                getString(R.string.dispensary_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
        }
        _dispensaryManager.getReviews(listingId, onSuccess, onError);
    }

    protected void cancelRequests(final Response.Listener<List<Review>> listener) {
        // Until the first fetch there is no manager, so nothing can be pending and the call is
        // skipped.
        if (_dispensaryManager != null) {
            _dispensaryManager.cancelRequests(listener);
        }
    }

    protected Class<?> getReviewActivityClass() {
        return DispensaryReviewActivity.class;
    }
}
