/*
 * Shows the details of one strain whose id comes in the launching Intent, loading it through
 * StrainManager on this activity's own request queue. onCreate starts the request and the progress
 * spinner. onResponse fills the views, keeps the strain and reveals the button container, while
 * onErrorResponse shows a message and closes the screen. The button handlers read the kept strain
 * to open its reviews, its full-size image or a new review, and a new review needs a user logged
 * in through UserManager.
 */
package com.quavaren.fourtwenty101;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;

public class StrainListingActivity extends ActionBarActivity implements View.OnClickListener, Response.Listener<Strain>, Response.ErrorListener {
	
	public static final String EXTRA_STRAIN_NAME = "com.quavaren.fourtwenty101.StrainName";
	public static final String EXTRA_STRAIN_ID = "com.quavaren.fourtwenty101.StrainId";
	
	private StrainManager _strainManager;
	private UserManager _userManager;
	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	
	private String _strainId;
	private Strain _strain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the request fails.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_strain_listing);
		
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		_requestQueue = QuavaRenVolley.newRequestQueue(this);
		// The loader uses a shared image cache, so images already fetched can be reused.
		_imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
		

		Intent intent = getIntent();
		// With no id the screen closes at once, and both managers stay null; onDestroy checks for
		// that.
		if (!intent.hasExtra(EXTRA_STRAIN_ID)) {
			finish();
		} else {
			if (intent.hasExtra(EXTRA_STRAIN_NAME)) {
				setTitle(intent.getStringExtra(EXTRA_STRAIN_NAME));
			}
			
			_strainId = intent.getStringExtra(EXTRA_STRAIN_ID);
			String dispensaryApiKey = getString(R.string.dispensary_api_key);

			_userManager = UserManager.getInstance(this, getString(R.string.user_endpoint), dispensaryApiKey, _requestQueue);
			_strainManager = StrainManager.getInstance(this, getString(R.string.strain_endpoint), dispensaryApiKey, _requestQueue);
			
			// This activity is both the success and the error listener for the request.
			_strainManager.getStrain(_strainId, this, this);
			
			setProgressBarIndeterminateVisibility(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Null when onCreate finished early because the id was missing.
		if (_strainManager != null) {
			_strainManager.cancelRequests(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		// The Up arrow only finishes this screen and goes back to whatever was below it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		// The image gets here only after onResponse sets its listener, which it does only when the
		// strain has an image link.
		switch (v.getId()) {
		case R.id.strainListingWriteReviewButton:
			doNewReview();
			break;
		case R.id.strainListingReviewsButton:
			showReviews();
			break;
		case R.id.strainListingImage:
			showImage();
			break;
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		setProgressBarIndeterminateVisibility(false);
		Toast.makeText(this, R.string.strain_listing_load_error, Toast.LENGTH_LONG).show();
		// The screen closes on a failed load because it has nothing to show.
		finish();
	}

	@Override
	public void onResponse(Strain response) {
		setProgressBarIndeterminateVisibility(false);
		// Kept for the click handlers, which read its name, rating, review count and image link.
		_strain = response;
		
		if (!TextUtils.isEmpty(response.getImageLink())) {
			NetworkImageView imageView = (NetworkImageView) findViewById(R.id.strainListingImage);
			// The full URL is the resource prefix plus the strain's relative link; showImage joins
			// them the same way.
			imageView.setImageUrl(getString(R.string.strain_image_link) + response.getImageLink(), _imageLoader);
			imageView.setOnClickListener(this);
		}
		((TextView)findViewById(R.id.strainListingName)).setText(response.getName());
		// Five values go into a format string, and the result is rendered as HTML.
		String htmlInfo = getString(R.string.strain_listing_info_format, 
				response.getGenetics(), response.getGenotype(), 
				response.getFloweringType(), response.getFloweringTime(), 
				response.getYield());
		((TextView)findViewById(R.id.strainListingInfo)).setText(Html.fromHtml(htmlInfo));
		((TextView)findViewById(R.id.strainListingDescription)).setText(response.getDescription());
		
		findViewById(R.id.strainListingDescriptionLabel).setVisibility(View.VISIBLE);
		// The buttons' container is made visible only here, once _strain has been set.
		findViewById(R.id.strainListingButtonContainer).setVisibility(View.VISIBLE);
	}

	
	private void showReviews() {
		Intent intent = StrainReviewListActivity.createIntent(this, _strainId, _strain.getName(), _strain.getAverageRating(), _strain.getTotalReviews());
		startActivity(intent);
	}
	
	private void showImage() {
		// A one-item list, opened at index 0.
		ArrayList<String> imageArray = new ArrayList<String>(1);
		imageArray.add(getString(R.string.strain_image_link) + _strain.getImageLink());
		Intent pictureViewerIntent = new Intent(this, PictureViewerActivity.class);
		pictureViewerIntent.putExtra(PictureViewerActivity.EXTRA_TITLE, _strain.getName());
		pictureViewerIntent.putStringArrayListExtra(PictureViewerActivity.EXTRA_IMAGE_LIST, imageArray);
		pictureViewerIntent.putExtra(PictureViewerActivity.EXTRA_IMAGE_INDEX, 0);
		startActivity(pictureViewerIntent);
	}

	private void doNewReview() {
		// A logged-out user gets a dialog offering to log in instead of the review form.
		if (!_userManager.isLoggedIn()) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(
					R.string.review_must_be_logged_in, 
					R.string.account_log_in, 
					android.R.string.cancel);
			alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
					Intent intent = new Intent(StrainListingActivity.this, MainActivity.class);
					intent.putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true);
					// CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and
					// removes the screens above it. The extra asks that screen to show the account
					// page.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
				}
			});
			alert.show(getSupportFragmentManager(), "alert");
		} else {
			Intent intent = new Intent(this, StrainReviewActivity.class);

			// The keys come from ReviewActivity while the target is StrainReviewActivity, so both
			// must agree on these names.
			intent.putExtra(ReviewActivity.EXTRA_LISTING_ID, _strainId);
			intent.putExtra(ReviewActivity.EXTRA_LISTING_TITLE, _strain.getName());

			startActivity(intent);
		}
	}
}
