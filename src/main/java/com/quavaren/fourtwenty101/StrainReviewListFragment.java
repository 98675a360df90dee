/*
 * Strain review list built on the shared review-list fragment: it fetches and cancels reviews
 * through StrainManager and names StrainReviewActivity as its review screen class.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;

import com.android.volley.Response;

import java.util.List;

public class StrainReviewListFragment extends ReviewListFragment {

    private StrainManager _strainManager;

    /**
     * The values are stored under the base class's argument keys, so they survive when the
     * fragment is recreated from its arguments.
     */
    public static StrainReviewListFragment newInstance(String id, String name, double averageRating, int totalReviews) {
        final StrainReviewListFragment fragment = new StrainReviewListFragment();
        final Bundle args = new Bundle(4);
        args.putString(ARG_LISTING_ID, id);
        args.putString(ARG_LISTING_NAME, name);
        args.putDouble(ARG_AVERAGE_RATING, averageRating);
        args.putInt(ARG_TOTAL_REVIEWS, totalReviews);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void getReviews(String id, Response.Listener<List<Review>> listener, Response.ErrorListener errorListener) {
        // The manager is obtained lazily on the first fetch using the provider's queue; if a
        // manager already exists, that manager's own queue is used instead.
        if(_strainManager == null) {
            _strainManager = StrainManager.getInstance(getActivity(), getString(R.string.strain_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
        }
        _strainManager.getReviews(id, listener, errorListener);
    }

    @Override
    protected void cancelRequests(Response.Listener<List<Review>> listener) {
        // If no fetch ever created the manager there is nothing to cancel.
        if(_strainManager != null) {
            _strainManager.cancelRequests(listener);
        }
    }

    @Override
    protected Class<?> getReviewActivityClass() {
        return StrainReviewActivity.class;
    }
}
