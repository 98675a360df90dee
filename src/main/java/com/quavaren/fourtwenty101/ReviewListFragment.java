/*
 * Shows a listing's reviews in a list, with a summary line above it, and lets a logged-in user add
 * a review. Subclasses decide how reviews are fetched and cancelled and which activity writes a
 * new review. The fragment passes itself as both success and error listener, so every fetch ends
 * in onResponse or onErrorResponse. The fragment arguments carry the listing id, name, average
 * rating and review count, and the first fetch is sent only when that count is above zero.
 * onAttach must run first, because it sets the provider and user manager that the later steps use.
 */
package com.quavaren.fourtwenty101;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class ReviewListFragment extends ListWithProgressFragment
        implements Response.Listener<List<Review>>, Response.ErrorListener {
    protected static final String ARG_LISTING_ID = "listingId";
    protected static final String ARG_LISTING_NAME = "listingName";

    /**
     * Summary values that can be shown before any fetch returns; onResponse later replaces them
     * with values computed from the list itself.
     */
    protected static final String ARG_AVERAGE_RATING = "averageRating";
    protected static final String ARG_TOTAL_REVIEWS = "totalReviews";

    /**
     * Checked in onActivityResult, so that only a finished add-review activity started by
     * doNewReview causes a reload.
     */
    protected static final int REQUEST_ADD_REVIEW = 5712;

    protected IAppFeatureProvider _provider;

    private UserManager _userManager;
    private ReviewAdapter _adapter;
    private TextView _reviewOverview;

    public ReviewListFragment() {
        super(R.layout.fragment_review_list);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

		try {
            // The host activity must implement IAppFeatureProvider, which supplies the request
            // queue and the image loader; the rethrow adds the activity's name to the error.
            _provider = (IAppFeatureProvider)activity;
		} catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
        }

        // Uses the provider's request queue, so this call has to follow the cast above.
        _userManager = UserManager.getInstance(activity, getString(R.string.user_endpoint),
                getString(R.string.dispensary_api_key), _provider.getRequestQueue());
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add-review action does not
        // appear.
        setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        _reviewOverview = (TextView) ret.findViewById(R.id.reviewOverview);
        return ret;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        ((TextView)getListView().getEmptyView()).setText(R.string.reviews_empty_list);

        // The adapter reads its format strings from the activity here, so it can only be built
        // once the activity exists.
        _adapter = new ReviewAdapter(getActivity(), _provider.getImageLoader());
        setListAdapter(_adapter);

        Bundle args = getArguments();
        int totalReviews = args.getInt(ARG_TOTAL_REVIEWS, 0);

        // A missing or zero count sends no request, and the list is not put into its loading
        // state.
        if (totalReviews > 0) {
            setListShown(false);
            getReviews(args.getString(ARG_LISTING_ID), this, this);
            _reviewOverview.setText(getString(R.string.review_overview_format,
                    args.getDouble(ARG_AVERAGE_RATING, 0), totalReviews));
        } else {
            _reviewOverview.setText(R.string.review_no_reviews);
        }
	}

	/**
	 * Implementations must report results to the two listeners given; both callers pass this
	 * fragment for both.
	 */
	protected abstract void getReviews(String listingId,
			Response.Listener<List<Review>> onSuccess, Response.ErrorListener onError);
    /**
     * Called from onDestroy with this fragment as target, so that requests still running can be
     * kept from calling back into a destroyed fragment.
     */
    protected abstract void cancelRequests(Response.Listener<List<Review>> target);

    @Override
	public void onDestroy() {
        super.onDestroy();
        cancelRequests(this);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled add-review activity leaves the current list as it is.
        if (requestCode == REQUEST_ADD_REVIEW && resultCode == Activity.RESULT_OK) {
            reloadReviews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.new_item, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            doNewReview();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
       Review review = _adapter.getItem(position);

        // The dialog title is the review title and, on a second line, its formatted overall
        // rating; the body is the full review text.
        String title = review.getTitle() + " \n"
                + getString(R.string.review_overall_rating_format, review.getOverallRating());

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, review.getText(), false);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
		// Earlier rows are removed so that the empty view shows instead of stale reviews.
		_adapter.clear();

		// The list is shown with animation only while the fragment is resumed; otherwise it is
		// switched on at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
    }

    @Override
    public void onResponse(List<Review> response) {
        // Sorts the received list in place, in the reverse of Review's natural ordering.
        Collections.sort(response, Collections.reverseOrder());
        _adapter.setData(response);

        // The overview shows again, with the count and mean overall rating of the list that came.
        if (!response.isEmpty()) {
            // Example: ratings 5, 4 and 3 sum to 12, giving a mean of 4.0 and a count of 3. An
            // empty list keeps the text that was set from the arguments.
            double sum = 0;
            for (Review review : response) {
                sum += review.getOverallRating();
            }
            _reviewOverview.setText(getString(R.string.review_overview_format, sum / response.size(), response.size()));
        }
        // Done even for an empty list, so that the hiding in reloadReviews is always undone on
        // success.
        _reviewOverview.setVisibility(View.VISIBLE);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Fetches the same listing again, by the id in the fragment arguments.
     */
    private void reloadReviews() {
        // The overview is hidden while the new list loads; onResponse shows it again.
        _reviewOverview.setVisibility(View.INVISIBLE);
        setListShown(false);
        getReviews(getArguments().getString(ARG_LISTING_ID), this, this);
    }

    private void doNewReview() {
        if (!_userManager.isLoggedIn()) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.review_must_be_logged_in, R.string.account_log_in, android.R.string.cancel);
            alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
                    // With CLEAR_TOP and SINGLE_TOP, activities above an existing MainActivity are
                    // finished and that instance receives the intent instead of a new one being
                    // created.
                    Intent intent  = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) { }
            });

            alert.show(getChildFragmentManager(), "alert");
        } else {
            Bundle args = getArguments();

            // The subclass chooses the activity; its result comes back to onActivityResult under
            // REQUEST_ADD_REVIEW.
            Intent intent = new Intent(getActivity(), getReviewActivityClass());
            intent.putExtra(ReviewActivity.EXTRA_LISTING_ID, args.getString(ARG_LISTING_ID));
            intent.putExtra(ReviewActivity.EXTRA_LISTING_TITLE, args.getString(ARG_LISTING_NAME));

            startActivityForResult(intent, REQUEST_ADD_REVIEW);
        }
    }

    protected abstract Class<?> getReviewActivityClass();

    /**
     * Binds each Review to a row view, keeping the row's child views in a Holder stored in the
     * view's tag.
     */
    public static class ReviewAdapter extends ArrayAdapter<Review> {
        /**
         * One formatter shared by every adapter instance; it gives two-digit month and day and a
         * four-digit year.
         */
        public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        private final LayoutInflater _inflater;
        private final ImageLoader _imageLoader;
        private final String _dateAddedFormat;
        private final String _overallRatingFormat;
        /**
         * Prefix put before each review's user image link to make the full URL.
         */
        private final String _imageLinkBase;

        public ReviewAdapter(Context context, ImageLoader loader) {
           super(context, R.layout.review_list_item);
            _imageLoader = loader;
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _dateAddedFormat = context.getString(R.string.review_date_added_format);
            _overallRatingFormat = context.getString(R.string.review_overall_rating_format);
            _imageLinkBase = context.getString(R.string.user_image_link);
        }

        /**
         * Replaces all rows; a null list leaves the adapter empty. addAll is available only from
         * Honeycomb, so older versions add items one at a time.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<Review> data) {
        	clear();

        	if (data != null) {
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	addAll(data);
	            } else {
	            	for (Review item : data) {
	            		add(item);
	            	}
	            }
        	}
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled row views are reused; a new one is inflated only when none is given.
        	if (convertView == null) {
        		convertView = _inflater.inflate(R.layout.review_list_item, parent, false);
        	}
        	
        	Review review = getItem(position);
        	// Returns the Holder already kept on a recycled view, so the view lookups run once per
        	// row view.
        	Holder holder = Holder.get(convertView);

            // Rows without a user image show the placeholder directly. This also replaces any
            // image left from a recycled row, and cancels one still loading for it.
            if (TextUtils.isEmpty(review.getUserImageLink())) {
                holder.image.setImageUrl(null, _imageLoader);
                holder.image.setImageResource(R.drawable.no_photo);
            } else {
                // The base is prepended to the review's link to form the full URL.
                String link = _imageLinkBase + review.getUserImageLink();
                holder.image.setImageUrl(link, _imageLoader);
            }

        	holder.userName.setText(review.getUserName());
        	// The date is formatted first, then placed into the localized date-added format
        	// string.
        	holder.dateAdded.setText(String.format(Locale.US, _dateAddedFormat, DATE_OUTPUT_FORMAT.format(review.getDateAdded())));
        	holder.title.setText(review.getTitle());
        	holder.text.setText(review.getText());

            // Each of the five star drawables gets a level from 0 to 10000 for how full it is
            // drawn. Whole units fill stars in order and the leftover fraction partly fills the
            // next one. Example: 3.5 fills stars one to three (10000 each), then 0.5 gives star
            // four 5000, and star five gets 0.
            double rating = review.getOverallRating();
        	holder.overallRating.setText(String.format(Locale.US, _overallRatingFormat, rating));

            if (rating >= 1) {
                holder.rating1.setLevel(10000);
            } else {
                holder.rating1.setLevel((int)(rating*10000));
            }

            // Takes one star off what remains; once less than one is left, the rest becomes zero
            // so the later stars stay empty.
            rating = rating < 1 ? 0 : rating - 1;

            if (rating >= 1) {
                holder.rating2.setLevel(10000);
            } else {
                holder.rating2.setLevel((int)(rating*10000));
            }

            rating = rating < 1 ? 0 : rating - 1;

            if (rating >= 1) {
                holder.rating3.setLevel(10000);
            } else {
                holder.rating3.setLevel((int)(rating*10000));
            }

            rating = rating < 1 ? 0 : rating - 1;

            if (rating >= 1) {
                holder.rating4.setLevel(10000);
            } else {
                holder.rating4.setLevel((int)(rating*10000));
            }

            rating = rating < 1 ? 0 : rating - 1;

            if (rating >= 1) {
                holder.rating5.setLevel(10000);
            } else {
                holder.rating5.setLevel((int)(rating*10000));
            }

        	return convertView;
        }
        
        /**
         * Holds the row's child views and star drawables, looked up once and kept in the view's
         * tag.
         */
        private static final class Holder {
        	public final NetworkImageView image;
        	public final TextView userName;
        	public final TextView dateAdded;
        	public final TextView title;
        	public final TextView text;
        	public final TextView overallRating;
            public final Drawable rating1;
            public final Drawable rating2;
            public final Drawable rating3;
            public final Drawable rating4;
            public final Drawable rating5;

        	public static Holder get(View v) {
        		// A view whose tag is not a Holder gets a new one, and the constructor stores it
        		// in the tag.
        		return (v.getTag() instanceof Holder) ? ((Holder)v.getTag()) : new Holder(v);
        	}
        	
        	private Holder(View v) {
        		image = (NetworkImageView)v.findViewById(R.id.reviewPhoto);
                // NetworkImageView shows this image while no image URL is set and while a URL is
                // still loading.
                image.setDefaultImageResId(R.drawable.no_photo);
                userName = (TextView)v.findViewById(R.id.reviewUserName);
                dateAdded = (TextView)v.findViewById(R.id.reviewDateAdded);
                overallRating = (TextView)v.findViewById(R.id.reviewOverallRating);
                title = (TextView)v.findViewById(R.id.reviewTitle);
                text = (TextView)v.findViewById(R.id.reviewText);
                // The stars are the drawables of the row's ImageViews, so setting their level in
                // getView changes what those views draw.
                rating1 = ((ImageView)v.findViewById(R.id.reviewListStar1)).getDrawable();
                rating2 = ((ImageView)v.findViewById(R.id.reviewListStar2)).getDrawable();
                rating3 = ((ImageView)v.findViewById(R.id.reviewListStar3)).getDrawable();
                rating4 = ((ImageView)v.findViewById(R.id.reviewListStar4)).getDrawable();
                rating5 = ((ImageView)v.findViewById(R.id.reviewListStar5)).getDrawable();
        		v.setTag(this);
        	}
        }
    }
}
