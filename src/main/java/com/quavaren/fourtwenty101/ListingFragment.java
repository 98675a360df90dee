/*
 * Shows one dispensary listing: the listing is either handed in through setDispensaryListing or
 * fetched by the id stored by newInstance once the host activity exists. When a listing is
 * present, updateViewForListing fills the views, builds a map fragment with a marker, wires the
 * action buttons and starts polling the open/closed status. Every deferred step, including that
 * polling, goes through one shared Handler; the polling repeats every five minutes while the
 * fragment is resumed and is cancelled in onPause. Clicks lead to the website, dialer, map camera
 * or a share dialog, whose choice goes to Facebook, Twitter or e-mail, and lifecycle events are
 * forwarded to the Facebook helper so sessions and share dialogs can finish. onAttach must run
 * before the other callbacks, because it sets the provider and manager they use.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TwitterShareActivity;

import java.util.Locale;

/**
 * Use the {@link ListingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListingFragment extends Fragment implements View.OnClickListener, Response.Listener<Dispensary>, Response.ErrorListener, GoogleMap.OnInfoWindowClickListener, ListDialogFragment.ListDialogFragmentListener
{
	private static final String TAG = ListingFragment.class.getSimpleName();
	/**
	 * Argument key under which newInstance stores the listing id; onActivityCreated reads it only
	 * when no listing was set directly.
	 */
	private static final String ARG_LISTING_ID = "com.quavaren.fourtwenty101.ListingId";
	
	/**
	 * Shared by the map fragment's starting camera and by showLocation, so both frame the listing
	 * at the same zoom.
	 */
	private static final float DEFAULT_ZOOM = 15.5f;
	/**
	 * 300000 ms is 5 × 60 × 1000.
	 */
	private static final long CHECK_OPEN_CLOSED_DELAY = 300000; // 5 minutes
	
	/**
	 * Inflated in onCreateView; updateViewForListing and onErrorResponse look up child views
	 * through it, so they need the view to exist.
	 */
	private View _view;
	private TextView _openOrClosedText;
	private ImageView _openOrClosedImage;

	/**
	 * The host activity, cast in onAttach; it supplies the request queue, image loader and
	 * progress indicator.
	 */
	private IAppFeatureProvider _provider;
	private DispensaryManager _dispensaryManager;
	private FacebookLifecycleHelper _facebookHelper;
	/**
	 * Null until initializeMap gets it from _mapFragment, and set back to null whenever a new map
	 * fragment is built.
	 */
	private GoogleMap _map;
	private SupportMapFragment _mapFragment;
	/**
	 * Null until setDispensaryListing or onResponse sets it; the open/closed check and every
	 * action method read it.
	 */
	private Dispensary _listing;
	/**
	 * Created with the looper of the thread that constructs the fragment; the deferred view
	 * updates, map setup and open/closed polling all run through it.
	 */
	private Handler _handler = new Handler();
	/**
	 * Posted from onResume and from updateViewForListing, and rescheduled by its own success
	 * callback.
	 */
	private Runnable _checkOpenOrClosed = new Runnable() {
		@Override
		public void run() {
			// Dropping any queued copy first keeps at most one check pending, even when onResume
			// and updateViewForListing both post it.
			_handler.removeCallbacks(this);
			
			_dispensaryManager.getOpenCloseText(_listing.getId(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					_openOrClosedImage.setVisibility(View.VISIBLE);
					// The image is selected when the text begins with "open" in any case, e.g.
					// "Open until 9pm" selects it and "Closed" does not; Locale.US keeps the
					// lowercasing independent of the device language.
					_openOrClosedImage.setSelected(response.toLowerCase(Locale.US).startsWith("open"));
					_openOrClosedText.setText(response);
					
					// Check again later, unless paused meanwhile; onResume starts the checks again
					if (isResumed()) {
						_handler.postDelayed(_checkOpenOrClosed, CHECK_OPEN_CLOSED_DELAY);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// An error does not reschedule, so checks stop until the next onResume or
					// listing update posts the runnable again.
					Log.d(TAG, "No open close text: " + error.getMessage());
					_openOrClosedImage.setVisibility(View.INVISIBLE);
					_openOrClosedText.setText("");
				}
			});
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param listingId The id of the listing to show.
	 * @return A new instance of fragment ListingFragment.
	 */
	public static ListingFragment newInstance(String listingId) {
		ListingFragment fragment = new ListingFragment();

		// Sized for its single entry, the listing id.
		Bundle args = new Bundle(1);
		args.putString(ARG_LISTING_ID, listingId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * A listing given before onCreateView is shown at once, and onActivityCreated then skips the
	 * network fetch.
	 */
	public void setDispensaryListing(Dispensary listing) {
		_listing = listing;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null is passed because this fragment needs no session-state callback; the share code
		// sets its own callback when it opens a session.
		_facebookHelper = new FacebookLifecycleHelper(getActivity(), null); // No other activity callbacks needed
		_facebookHelper.onCreate(savedInstanceState);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Make sure that the container activity implements the callback interface
		try {
			_provider = (IAppFeatureProvider) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		
		// Needs _provider already assigned for the request queue; the endpoint and key come from
		// string resources.
		_dispensaryManager = DispensaryManager.getInstance(activity, getString(R.string.dispensary_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		_view = inflater.inflate(R.layout.fragment_listing, container, false);
		
		_openOrClosedText = (TextView) _view.findViewById(R.id.listingOpenHours);
		_openOrClosedImage = (ImageView) _view.findViewById(R.id.listingOpenClosed);
		// Stays hidden until the first open/closed response arrives.
		_openOrClosedImage.setVisibility(View.INVISIBLE);
		
		// Otherwise the views stay empty until onResponse delivers the fetched listing.
		if (_listing != null) {
			updateViewForListing();
		}
		
		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This fragment is both success and error listener; the progress indicator shown here is
		// hidden again by onResponse or onErrorResponse.
		if (_listing == null) {
			_provider.setProgressVisibility(true);
			_dispensaryManager.getDispensary(getArguments().getString(ARG_LISTING_ID), this, this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		_facebookHelper.onResume();
		
		// Kick off open close checks
		if (_listing != null) {
			// Without a listing the first check is posted later by updateViewForListing, once the
			// fetch completes.
			_handler.post(_checkOpenOrClosed);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop open close checks
		_handler.removeCallbacks(_checkOpenOrClosed);
		
		_facebookHelper.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		_facebookHelper.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The same object passed as listener to getDispensary is given here, so requests tied to
		// this fragment can be cancelled.
		_dispensaryManager.cancelRequests(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		_facebookHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		_facebookHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwarded so the Facebook share dialog and session login can complete with the activity
		// result.
		_facebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// These views get this fragment as click listener in updateViewForListing, and only once a
		// listing exists.
		switch (v.getId()) {
			case R.id.listingWebsite:
				doWebsite();
				break;
				
			case R.id.listingShareButton:
				doShare();
				break;
				
			case R.id.listingCallButton:
				doCall();
				break;
				
			case R.id.listingLocationButton:
				showLocation();
				break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Hides the progress indicator shown in onActivityCreated and puts the error text in the
		// address field.
		_provider.setProgressVisibility(false);

		((TextView) _view.findViewById(R.id.listingAddress)).setText(R.string.listing_load_error);
	}

	@Override
	public void onResponse(Dispensary response) {
		_listing = response;
		
		// The view update is deferred through the handler, so it runs after this callback returns
		// and after any work already queued.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				updateViewForListing();
				_provider.setProgressVisibility(false);
			}
		});
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only the marker with a title (set for listings without delivery) has an info window to
		// click, and that click opens directions.
		doDirections();
	}

	@Override
	public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
		// Dismissed before dispatching, so the dialog is gone even for an unknown position.
		dialogFragment.dismiss();
		// "which" is the chosen row of the share options list shown by doShare; rows 0 to 2 are
		// handled and any other is ignored.
		switch (which) {
			case 0: // Facebook
				doShareByFacebook();
				break;

			case 1: // Twitter
				doShareByTwitter();
				break;

			case 2: // E-mail
				doShareByEmail();
				break;

			default: // Unknown
				break;
		}
	}
	
	private void doShareByFacebook() {
		// With no active session nothing happens; otherwise this tries the native share dialog,
		// then a web feed dialog, then opens a session and calls itself again.
		Session session = Session.getActiveSession();
			
		if (session != null) {
			
			// Check for Facebook app first
			if (FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				// Needs the installed Facebook app, as checked just above, and does not need an
				// open session.
				FacebookDialog.ShareDialogBuilder shareDialogBuilder = new FacebookDialog.ShareDialogBuilder(getActivity());
				
				String link = _listing.getWebsite();
				
				if (!TextUtils.isEmpty(link)) {
					if (!link.toLowerCase(Locale.US).startsWith("http")) {
						link = "http://" + link;
					}
					
					shareDialogBuilder.setLink(link);
				}
				
				if (!TextUtils.isEmpty(_listing.getImageLink())) {
					// The listing holds a relative image path that is appended to the base link
					// from resources.
					shareDialogBuilder.setPicture(getString(R.string.dispensary_image_link) + _listing.getImageLink());
				}
				
				shareDialogBuilder
					.setName(_listing.getName())
					.setCaption(getString(R.string.share_facebook_caption));

				// Tracking the pending call lets the helper match the result that arrives through
				// onActivityResult.
				_facebookHelper.trackPendingDialogCall(shareDialogBuilder.build().present());
				
			}
			// Check if Facebook session is open, if so, then attempt a feed dialog
			else if (session.isOpened()) {
				Log.w(TAG, "Cannot present Facebook Dialog");
				
				// Holds up to four entries: link, name, caption and picture, the same data the
				// native dialog gets.
				Bundle params = new Bundle(4);
				
				String link = _listing.getWebsite();
				
				if (!TextUtils.isEmpty(link)) {
					if (!link.toLowerCase(Locale.US).startsWith("http")) {
						link = "http://" + link;
					}
					params.putString("link", link);
				}
				
				params.putString("name", _listing.getName());
				params.putString("caption", getString(R.string.share_facebook_caption));
				
				if (!TextUtils.isEmpty(_listing.getImageLink())) {
					params.putString("picture", getString(R.string.dispensary_image_link) + _listing.getImageLink());
				}
				
				WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(),
					session,
					params).build();
				feedDialog.show();
				
			}
			// No Facebook open session, so open one
			else {
				// A session closed by a cancelled or failed sign-in cannot open again, so a new
				// one takes its place.
				if (session.isClosed()) {
					session = new Session(getActivity());
					Session.setActiveSession(session);
				}
				// Once the session opens, the callback calls doShareByFacebook again, which now
				// takes one of the dialog branches; it removes itself on open or error so the
				// retry happens once.
				session.openForRead(new Session.OpenRequest(this)
					.setCallback(new Session.StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							if (state.isOpened()) {
								session.removeCallback(this);
								doShareByFacebook();
							} 
							else if (exception != null) {
								session.removeCallback(this);
								Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
							}
						}
					}));
			}
		}
	}
	
	private void doShareByTwitter() {
		String link = _listing.getWebsite();
		
		if (!TextUtils.isEmpty(link)) {
			if (!link.toLowerCase(Locale.US).startsWith("http")) {
				link = "http://" + link;
			}
			link = "- " + link;
		}
		else {
			link = "";
		}
		
		// The message and the Twitter credentials from resources are handed to the share activity
		// as extras.
		Intent intent = new Intent(getActivity(),TwitterShareActivity.class);
		intent.putExtra("message",getString(R.string.share_twitter_format,_listing.getName(),link));
		
		intent.putExtra("_consumerKey", getString(R.string.settings_twitter_key));
		intent.putExtra("_consumerSecret",getString(R.string.settings_twitter_secret));
		intent.putExtra("callbackUrl",getString(R.string.settings_twitter_callback_url));
		
		startActivity(intent);
	}
	
	private void doShareByEmail() {
		
		// Send e-mail
		String subject = getString(R.string.share_item_email_subject);
		
		// The lines are joined with HTML breaks because the message is passed through
		// Html.fromHtml before sending.
		StringBuilder address = new StringBuilder(_listing.getName())
			.append("<br />\n")
			.append(_listing.getAddress()).append(", ")
			.append(_listing.getCity()).append(", ")
			.append(_listing.getState()).append(" ")
			.append(_listing.getZip());
		
		// The phone line is added only when there is a number.
		if (!TextUtils.isEmpty(_listing.getPhone())) {
			address.append("<br />\n").append(_listing.getPhone());
		}
		
		String link = _listing.getWebsite();
		
		if (!TextUtils.isEmpty(link)) {
			if (!link.toLowerCase(Locale.US).startsWith("http")) {
				link = "http://" + link;
			}
		}
		else {
			link = "";
		}
		
		String message = getString(R.string.share_email_message_format, address.toString(), link);
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);    
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);  
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		
		// A chooser lets the user pick the mail app each time.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.share_choose_email)));
	}
	
	private void doWebsite() {
		String link = _listing.getWebsite();

		// An empty website does nothing; the link text is still shown but a click has no effect.
		if (!TextUtils.isEmpty(link)) {
			if (!link.toLowerCase(Locale.US).startsWith("http")) {
				link = "http://" + link;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

			// Checking for a handler first avoids ActivityNotFoundException and shows a toast
			// instead.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(intent);
			}
			else {
				Toast.makeText(getActivity(), R.string.listing_web_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void doShare() {
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.share_dialog_title, getResources().getStringArray(R.array.share_options), true);
		dialog.setListDialogFragmentListener(this);
		dialog.show(getChildFragmentManager(), "list");

	}
	
	private void doCall() {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call; the
		// call button is shown only when a phone number exists.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _listing.getPhone()));
		
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
		else {
			Toast.makeText(getActivity(), R.string.listing_phone_unavailable, Toast.LENGTH_LONG).show();
		}
	}
	
	private void doDirections() {
		// The destination is passed through Uri.encode so the commas and spaces in the address
		// survive in the query.
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/?daddr=" + Uri.encode(_listing.getName() + ", " + _listing.getAddress() + ", "
						+ _listing.getCity() + ", " + _listing.getState() + " " + _listing.getZip()))
		);
		
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
		else {
			Toast.makeText(getActivity(), R.string.listing_directions_unavailable, Toast.LENGTH_LONG).show();
		}
	}
	
	private void showLocation() {
		// Does nothing until initializeMap has a map, or when the listing has no location.
		if ((_map != null) && (_listing != null) && (_listing.getLocation() != null)) {
			_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_listing.getLocation(), DEFAULT_ZOOM));
		}
	}

	private void updateViewForListing() {
		NetworkImageView image = (NetworkImageView) _view.findViewById(R.id.listingImage);
		
		// The default image shows while the network image loads and when it fails.
		image.setDefaultImageResId(R.drawable.list_no_image);

		// With no image link the placeholder is set directly and no request is made.
		if (TextUtils.isEmpty(_listing.getImageLink())) {
			image.setImageResource(R.drawable.list_no_image);
		}
		else {
			image.setImageUrl(getString(R.string.dispensary_image_link) + _listing.getImageLink(), _provider.getImageLoader());
		}
		
		((TextView) _view.findViewById(R.id.listingName)).setText(_listing.getName());
		((TextView) _view.findViewById(R.id.listingAddress)).setText(_listing.getAddress() + ", " + _listing.getCity() + ", " + _listing.getState() + " " + _listing.getZip());
		((TextView) _view.findViewById(R.id.listingPhone)).setText(_listing.getPhone());
		
		TextView web = (TextView) _view.findViewById(R.id.listingWebsite);
		web.setText(_listing.getWebsite());
		web.setOnClickListener(this);
		
		((TextView) _view.findViewById(R.id.listingReviews)).setText(getString(R.string.listing_reviews_format, _listing.getAverageRating(), _listing.getTotalReviews()));

		// The average is used up star by star below, so it is copied into a local.
		double average = _listing.getAverageRating();
		int totalReviews = _listing.getTotalReviews();
		if (totalReviews > 0) {
			((TextView) _view.findViewById(R.id.listingReviews)).setText(getString(R.string.listing_reviews_format, average, totalReviews));
		} 
		else {
			((TextView) _view.findViewById(R.id.listingReviews)).setText(R.string.search_list_no_reviews);
		}

		// Each star takes up to one unit of the average: a full star gets level 10000, the partial
		// star gets 10000 times the remainder, later stars get 0. For 3.4, stars 1–3 are full and
		// star 4 gets about 4000 (the cast truncates).
		ImageView star = (ImageView) _view.findViewById(R.id.listingStar1);
		star.setVisibility(View.VISIBLE);
		Drawable drawable = star.getDrawable();

		if (average >= 1.0) {
			drawable.setLevel(10000);
			average -= 1.0;
		} 
		else {
			drawable.setLevel((int) (10000 * average));
			average = 0.0;
		}

		star = (ImageView) _view.findViewById(R.id.listingStar2);
		star.setVisibility(View.VISIBLE);
		drawable = star.getDrawable();
		if (average >= 1.0) {
			drawable.setLevel(10000);
			average -= 1.0;
		}
		else {
			drawable.setLevel((int) (10000 * average));
			average = 0.0;
		}

		star = (ImageView) _view.findViewById(R.id.listingStar3);
		star.setVisibility(View.VISIBLE);
		drawable = star.getDrawable();
		if (average >= 1.0) {
			drawable.setLevel(10000);
			average -= 1.0;
		}
		else {
			drawable.setLevel((int) (10000 * average));
			average = 0.0;
		}

		star = (ImageView) _view.findViewById(R.id.listingStar4);
		star.setVisibility(View.VISIBLE);
		drawable = star.getDrawable();
		if (average >= 1.0) {
			drawable.setLevel(10000);
			average -= 1.0;
		}
		else {
			drawable.setLevel((int) (10000 * average));
			average = 0.0;
		}

		star = (ImageView) _view.findViewById(R.id.listingStar5);
		star.setVisibility(View.VISIBLE);
		drawable = star.getDrawable();
		// The last star does not reduce the average, since no star follows it.
		if (average >= 1.0) {
			drawable.setLevel(10000);
		}
		else {
			drawable.setLevel((int) (10000 * average));
		}

		LatLng location = _listing.getLocation();
		// Without a location, no map fragment is created and _map keeps its earlier value.
		if (location != null) {
			// The map fragment is built with its camera already on the listing, so no initial
			// camera move is needed. A recreated view gets a new map, which initializeMap sets up.
			_map = null;
			_mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(CameraPosition.fromLatLngZoom(_listing.getLocation(), DEFAULT_ZOOM)));
			// replace swaps out a map fragment left from an earlier call, so the container holds
			// only one.
			getChildFragmentManager().beginTransaction()
				.replace(R.id.listingMapContainer, _mapFragment)
				.commit();

			// commit is asynchronous, so map setup is posted to run after the transaction has had
			// a chance to attach the fragment; if getMap still returns null, _map stays null and
			// showLocation does nothing.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					initializeMap();
				}
			});
		} 

		// Set share button
		ImageButton button = (ImageButton) _view.findViewById(R.id.listingShareButton);
		// Share and location buttons are shown for every listing, even one without a location.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);

		// Set call button
		button = (ImageButton) _view.findViewById(R.id.listingCallButton);
		// Hidden rather than disabled, so the layout closes the gap when there is no phone.
		if (TextUtils.isEmpty(_listing.getPhone())) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		}
		
		// Set location button
		button = (ImageButton) _view.findViewById(R.id.listingLocationButton);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		
		// Set open/close info
		_handler.post(_checkOpenOrClosed);
	}
	
	private void initializeMap() {
		// Runs once for each map fragment, because updateViewForListing clears _map when it builds
		// a new one.
		if ((_mapFragment != null) && (_map == null)) {
			_map = _mapFragment.getMap();

			if (_map != null) {
				_map.setOnInfoWindowClickListener(this);

				_map.setMyLocationEnabled(false);
				
				UiSettings settings = _map.getUiSettings();
				settings.setMyLocationButtonEnabled(false);
				settings.setZoomControlsEnabled(false);
				settings.setRotateGesturesEnabled(false);
				
				// The pin is chosen in this order: dispensary, then delivery, then other; featured
				// listings get the featured version. A featured delivery service that is not a
				// dispensary gets pin_featured_low_delivery, and a plain non-dispensary without
				// delivery keeps pin_doctors.
				int markerId = R.drawable.pin_doctors;
				
				if (_listing.isDispensary()) {
					markerId = _listing.isFeatured() ? R.drawable.pin_featured_low_dispensary : R.drawable.pin_dispensary;
				}
				else if (_listing.hasDelivery()) {
					markerId = _listing.isFeatured() ? R.drawable.pin_featured_low_delivery : R.drawable.pin_delivery;
				}
				else if (_listing.isFeatured()) {
					markerId = R.drawable.pin_featured_low_doctors;
				}
					
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(_listing.getLocation());
				markerOptions.icon(BitmapDescriptorFactory.fromResource(markerId));
				// Anchored at bottom centre so the pin's tip sits on the location.
				markerOptions.anchor(0.5f,1.0f);
				
				// Only listings without delivery get a title, so only their marker has an info
				// window that leads to directions.
				if (!_listing.hasDelivery()) {
					markerOptions.title(getString(R.string.listing_get_directions));
				}
				
				_map.addMarker(markerOptions);
			}
		}
	}
}
