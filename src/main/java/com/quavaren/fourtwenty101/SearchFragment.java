/*
 * Shows dispensary search results either as a map with pins or as a list, by showing one of two
 * child fragments stacked in the same container. Searches start from the first location fix, the
 * arrow and search-here buttons, the search view (submit, close, collapse) and a returned filter.
 * Every search runs through doSearch(), which reads the shared _searchLocation, _searchString and
 * _searchFilter, starts a reverse geocode for the "near" label and asks DispensaryManager for
 * results. The results callback fills the list, replaces the map markers and may zoom out.
 * onAttach must run before the views and menu are built, and the map is fetched on each resume
 * until it is available.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItemCompat.OnActionExpandListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, DispensaryManager.DispensarySearchListener, DispensaryListFragment.DispensarySelectedListener {

	private static final String TAG = SearchFragment.class.getSimpleName();
	private static final String ARG_MAP_OPTIONS = "MapOptions";
	private static final int REQUEST_FILTER = 1515;
	/**
	 * Accepts a line of words and spaces, a comma, a space, two word characters, a space and five
	 * digits, and captures everything before the digits; e.g. "Denver, CO 80202" yields "Denver,
	 * CO".
	 */
	private static final Pattern ADDRESS_PATTERN = Pattern.compile("^([\\w ]+, \\w{2}) \\d{5}$");

	/**
	 * Miles around the equator, used as the width of the whole world map in the zoom and miles
	 * conversions.
	 */
	private static final float EQUATOR_LENGTH = 24901.5f;
	/**
	 * Miles across the screen when the camera centres on a location.
	 */
	private static final float DEFAULT_MILES_VIEW = 2f;
	private static final float DEFAULT_MILES_PADDING = 2f;
	/**
	 * Five minutes in milliseconds (300000), the oldest fix validateLocation accepts.
	 */
	private static final long DESIRED_AGE = 1000l * 60l * 5l;
	/**
	 * Largest accuracy radius in meters that validateLocation accepts.
	 */
	private static final float DESIRED_ACCURACY = 150.0f;

	private IAppFeatureProvider _provider;

	private DispensaryManager _dispensaryManager;
	/**
	 * Maps each marker of the latest result set to its dispensary so an info window click can find
	 * the listing; it is cleared together with the map.
	 */
	private HashMap<Marker, Dispensary> _searchMarkers;

	private TextView _resultsNearView, _resultsCountView;
	private ImageButton _myLocationButton, _searchHereButton;

	private SupportMapFragment _mapFragment;
	private DispensaryListFragment _listFragment;

	/**
	 * Screen density and width in dp, filled in onAttach; until then these defaults feed the zoom
	 * conversions.
	 */
	private float _dpScale = 1;
	private float _screenWidthDp = 240;

	private GoogleMap _map;
	private Location _lastLocation;

	/**
	 * Chooses which child fragment is visible; onCreateView reads it when the views are rebuilt.
	 */
	private boolean _showAsList = false;
	/**
	 * True until a location fix has been handled, and set again by the arrow when no usable fix
	 * exists; while true, the next fix centres the map and searches, and onCameraChange keeps the
	 * search-here button hidden.
	 */
	private boolean _updateOnMyLocationChange = true;
	/**
	 * Remembers that the search-here button is due, so switching back from the list can show it
	 * again.
	 */
	private boolean _showSearchHere = false;
	/**
	 * Text changes are saved only while this is true, so events fired while the view is collapsed
	 * or while the saved query is being restored don't overwrite _searchString.
	 */
	private boolean _isSearchViewShown = false;

	private String _searchString = "";
	/**
	 * Centre of the current search; null until the first search, and the search is still sent with
	 * null then.
	 */
	private LatLng _searchLocation;
	private FilterSetting _searchFilter = new FilterSetting(true);
	/**
	 * Replaced in onAttach by the integer resource.
	 */
	private int _dispensarySearchLimit = 50;

	private SearchView _searchView;
	private MenuItem _mapMenuItem, _listMenuItem;

	/**
	 * Used to defer searches until the current SearchView callback has returned.
	 */
	private Handler _handler = new Handler();

	public static SearchFragment newInstance() {
		// Default to centered around Kansas with continental United States onscreen
		GoogleMapOptions mapOptions = new GoogleMapOptions().camera(CameraPosition.fromLatLngZoom(new LatLng(38.0d, -97.0d), 3.0f));
		return newInstance(mapOptions);
	}

	/**
	 * The options travel in the arguments so onCreateView can build the map fragment with them,
	 * including after the fragment is recreated.
	 */
	public static SearchFragment newInstance(GoogleMapOptions mapOptions) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle(1);
		args.putParcelable(ARG_MAP_OPTIONS, mapOptions);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for the fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_provider = (IAppFeatureProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		// The manager is built from the endpoint and key resources and the host's request queue.
		_dispensaryManager = DispensaryManager.getInstance(activity, getString(R.string.dispensary_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
		_dispensarySearchLimit = getResources().getInteger(R.integer.dispensary_search_limit);
		// Sized to the search limit, as each result adds at most one marker.
		_searchMarkers = new HashMap<Marker, Dispensary>(_dispensarySearchLimit);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		_dpScale = dm.density;
		// Width in dp, e.g. 1080 px at density 3 gives 360 dp.
		_screenWidthDp = dm.widthPixels / _dpScale;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);

		rootView.findViewById(R.id.searchResultsBarBackground).setOnClickListener(this);

		_resultsNearView = (TextView) rootView.findViewById(R.id.searchResultsNear);
		_resultsNearView.setOnClickListener(this);

		_resultsCountView = (TextView) rootView.findViewById(R.id.searchResultsCount);
		_resultsCountView.setOnClickListener(this);

		_myLocationButton = (ImageButton) rootView.findViewById(R.id.searchMapArrowButton);
		_myLocationButton.setOnClickListener(this);

		_searchHereButton = (ImageButton) rootView.findViewById(R.id.searchMapSearchHereButton);
		_searchHereButton.setOnClickListener(this);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Child fragments restored under their tags are reused, so a recreated fragment doesn't
		// add a second map or list to the container.
		_mapFragment = (SupportMapFragment) fm.findFragmentByTag("map");
		if (_mapFragment == null) {
			GoogleMapOptions mapOptions = getArguments().getParcelable(ARG_MAP_OPTIONS);
			_mapFragment = SupportMapFragment.newInstance(mapOptions);
			ft.add(R.id.searchMapContainer, _mapFragment, "map");
		}

		_listFragment = (DispensaryListFragment) fm.findFragmentByTag("list");
		if (_listFragment == null) {
			_listFragment = new DispensaryListFragment();
			ft.add(R.id.searchMapContainer, _listFragment, "list");
		}
		// Hiding rather than replacing keeps both the map and the list alive with their state.
		if (_showAsList) {
			ft.show(_listFragment);
			ft.hide(_mapFragment);
		} else {
			ft.show(_mapFragment);
			ft.hide(_listFragment);
		}
		ft.commit();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map is looked up here and retried on each resume until the map fragment returns one.
		initializeMap();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pending manager requests are cancelled once the fragment leaves its activity.
		_dispensaryManager.cancelRequests();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK filter result that carries the setting replaces the filter; the search then
		// reruns with the same location and query.
		if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK && data != null) {
			if (data.hasExtra(DispensaryFilterActivity.EXTRA_FILTER_SETTING)) {
				Log.d(TAG, "back from filter");
				_searchFilter = data.getParcelableExtra(DispensaryFilterActivity.EXTRA_FILTER_SETTING);
				doSearch();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_and_filter, menu);
		inflater.inflate(R.menu.search_map_options, menu);

		_mapMenuItem = menu.findItem(R.id.action_view_as_map);
		_listMenuItem = menu.findItem(R.id.action_view_as_list);
		// False only sets menu item visibility, since onCreateView already showed and hid the
		// fragments.
		updateMenuItems(false);		

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		MenuItem menuSearch = menu.findItem(R.id.action_search);
		_searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
		_searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		_searchView.setOnQueryTextListener(this);
		_searchView.setOnCloseListener(this);

		// Expanding restores the saved query and collapsing reruns the search.
		MenuItemCompat.setOnActionExpandListener(menuSearch, this);
	}

	// Listener stuff

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_filter:
				doFilter();
				break;
			case R.id.action_view_as_list:
				_showAsList = true;
				updateMenuItems(true);
				break;
			case R.id.action_view_as_map:
				_showAsList = false;
				updateMenuItems(true);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.searchMapArrowButton:
				doMapArrow();
				break;
			case R.id.searchMapSearchHereButton:
				doSearchHere();
				break;
			case R.id.searchResultsBarBackground:
			case R.id.searchResultsCount:
			case R.id.searchResultsNear:
				// Tapping the results bar scrolls to the top only in list mode.
				if (_showAsList && _listFragment != null) {
					_listFragment.scrollToTop();
				}
				break;
		}
	}

	// OnActionExpandListener

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		Log.d(TAG, "onMenuItemActionCollapse");
		// The search is posted so it runs after the collapse completes, using the saved
		// _searchString.
		_isSearchViewShown = false;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				doSearch();
			}
		});
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		Log.d(TAG, "onMenuItemActionExpand");
		// Restore the saved query after a short delay
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_searchView.setQuery(_searchString, false);
				// Set after setQuery, so from here on only the user's typing updates the saved
				// query.
				_isSearchViewShown = true;
			}
		}, 100);

		return true;
	}

	// cancel click
	@Override
	public boolean onClose() {
		Log.d(TAG, "onClose");
		_handler.post(new Runnable() {
			@Override
			public void run() {
				doSearch();
			}
		});
		// False lets the search view perform its default close handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.d(TAG, "onQueryTextChange: " + newText);
		if (_isSearchViewShown) {
			Log.d(TAG, "updating saved search string");
			_searchString = newText;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d(TAG, "onQueryTextSubmit: " + query);
		_handler.post(new Runnable() {
			@Override
			public void run() {
				doSearch();
			}
		});
		// False lets the search view do its default submit handling; the query itself already
		// reached _searchString through onQueryTextChange.
		return false;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		Log.d(TAG, "camera zoom: " + cameraPosition.zoom);
		// The button is only considered after the first location fix has been handled.
		boolean showIt = !_updateOnMyLocationChange;
		if (showIt && !_showSearchHere) {
			if (_searchLocation == null) {
				showIt = true; // can't show distance for search, so show it anyway
			} else {
				// Calculate the distance between the center of the last search camera and the center of the current camera screen
				float[] distances = new float[1];
				Location.distanceBetween(_searchLocation.latitude, _searchLocation.longitude, cameraPosition.target.latitude, cameraPosition.target.longitude, distances);
				float distanceMiles = distances[0] / 1609.34f; // number of miles between search camera center and this camera center

				// The button shows when the pan is large against the map width. Example: map 30
				// miles wide, centre moved 12 miles, ratio 2.5 < 3, shown; map 100 miles wide,
				// moved 10 miles, ratio 10, not shown.
				float arcMiles = milesForZoomLevel(cameraPosition.zoom); // number of miles across the width of the map

				float showRatio = 8f;
				// Below 40 miles wide the pan must exceed a third of the width; wider maps need
				// only an eighth.
				if (arcMiles < 40f) {
					showRatio = 3f;
				}

				// A pan of zero distance gives an infinite ratio, so the button stays hidden.
				float ratio = arcMiles / distanceMiles;
				Log.d(TAG, "Camera Change dm = " + distanceMiles + ", sm = " + arcMiles + ", ratio = " + ratio);
				showIt = ratio < showRatio;
			}
		}
		// Once due, the button stays due until doSearch(target) clears it; in list mode only the
		// flag is set.
		if (showIt) {
			_showSearchHere = true;
			if (!_showAsList) {
				_searchHereButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		showListing(_searchMarkers.get(marker));
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Kept even when ignored here, for the arrow button to validate later.
		_lastLocation = location;
		if (_updateOnMyLocationChange) {
			// Cleared first, so only one fix centres the map and searches.
			_updateOnMyLocationChange = false;
			showLocation(location);
			doSearch(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	@Override
	public void onSearchFinished(List<Dispensary> results) {
		// Progress is hidden even when the fragment is no longer added.
		_provider.setProgressVisibility(false);
		if (!isAdded()) {
			return;
		}

		// Null means the request failed; an empty list means no matches.
		if (results == null) {
			Toast.makeText(getActivity(), R.string.search_failed, Toast.LENGTH_LONG).show();
		} else {
			_listFragment.setDispensaryList(results);
			_listFragment.setDispensarySelectedListener(this);
			_resultsCountView.setText(getString(R.string.search_results_count_format, results.size()));
			_resultsCountView.setVisibility(View.VISIBLE);
			// The list is filled even before the map exists; markers and zoom are then skipped.
			if (_map == null) {
				return;
			}
			_map.clear();
			_searchMarkers.clear();

			for (Dispensary dispensary : results) {
				// Entries without a location appear in the list but get no marker.
				if (dispensary.getLocation() == null) {
					continue;
				}
				// Pin type is dispensary first, then delivery, then doctors, each varied by
				// feature level; pin_doctors stays if no level case matches.
				int pinId = R.drawable.pin_doctors;
				if (dispensary.isDispensary()) {
					switch(dispensary.getFeatureLevel()) {
						case NONE:
							pinId = R.drawable.pin_dispensary;
							break;
						case LOW:
							pinId = R.drawable.pin_featured_low_dispensary;
							break;
						case MEDIUM:
							pinId = R.drawable.pin_featured_medium_dispensary;
							break;
						case HIGH:
							pinId = R.drawable.pin_featured_high_dispensary;
							break;
					}
				} else if (dispensary.hasDelivery()) {
					switch(dispensary.getFeatureLevel()) {
						case NONE:
							pinId = R.drawable.pin_delivery;
							break;
						case LOW:
							pinId = R.drawable.pin_featured_low_delivery;
							break;
						case MEDIUM:
							pinId = R.drawable.pin_featured_medium_delivery;
							break;
						case HIGH:
							pinId = R.drawable.pin_featured_high_delivery;
							break;
					}
				} else {
					switch(dispensary.getFeatureLevel()) {
						case NONE:
							pinId = R.drawable.pin_doctors;
							break;
						case LOW:
							pinId = R.drawable.pin_featured_low_doctors;
							break;
						case MEDIUM:
							pinId = R.drawable.pin_featured_medium_doctors;
							break;
						case HIGH:
							pinId = R.drawable.pin_featured_high_doctors;
							break;
					}
				}

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(dispensary.getLocation());
				markerOptions.icon(BitmapDescriptorFactory.fromResource(pinId));
				// Anchor at the bottom center so the tip of the pin is at the point
				markerOptions.anchor(0.5f, 1.0f);
				markerOptions.title(dispensary.getName());
				// Locale.US keeps a dot decimal, e.g. 3.14 becomes "3.1 miles".
				markerOptions.snippet(String.format(Locale.US, "%1.1f miles", dispensary.getDistance()));

				Marker placeMarker = _map.addMarker(markerOptions);
				_searchMarkers.put(placeMarker, dispensary);
			}

			// Only zooms out, keeping the camera target. Example at zoom 12, 360 dp: the map spans
			// about 8.55 miles; a top result 5 miles away gives actualDist 10 > 8.55, so the zoom
			// becomes zoomLevelForMiles(12), about 11.51.
			if (results.size() > 0) {
				Dispensary top = results.get(0);
				LatLng target = top.getLocation();
				if (target == null || _searchLocation == null) {
					return;
				}
				float zoom = _map.getCameraPosition().zoom;
				float mapDist = milesForZoomLevel(zoom);

				float[] dist = new float[1];
				Location.distanceBetween(_searchLocation.latitude, _searchLocation.longitude, target.latitude, target.longitude, dist);
				float actualDist = dist[0] / 1609.34f * DEFAULT_MILES_PADDING;
				if (actualDist > mapDist) {
					zoom = zoomLevelForMiles(actualDist + DEFAULT_MILES_PADDING);
					_map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
				}
			} else {
				Toast.makeText(getActivity(), R.string.list_empty, Toast.LENGTH_LONG).show();				
			}
		}
	}

	// DispensaryListFragment callback

	@Override
	public void onDispensarySelected(Dispensary dispensary) {
		showListing(dispensary);
	}

	/**
	 * The listing screen receives the dispensary's id and name.
	 */
	private void showListing(Dispensary dispensary) {
		Intent intent = new Intent(getActivity(), ListingActivity.class);
		intent.putExtra(ListingActivity.EXTRA_LISTING_ID, dispensary.getId());
		intent.putExtra(ListingActivity.EXTRA_LISTING_TITLE, dispensary.getName());
		startActivity(intent);
	}

	/**
	 * A new centre hides the search-here button before searching.
	 */
	private void doSearch(LatLng target) {
		_showSearchHere = false;
		_searchHereButton.setVisibility(View.INVISIBLE);
		_searchLocation = target;
		doSearch();
	}

	/**
	 * Reuses the saved location, query and filter; both labels stay hidden until their results
	 * arrive, and the geocode and the search run in parallel.
	 */
	private void doSearch() {
		_provider.setProgressVisibility(true);
		_resultsNearView.setVisibility(View.INVISIBLE);
		_resultsCountView.setVisibility(View.INVISIBLE);
		new GeocoderTask(getActivity()).execute(_searchLocation);
		_dispensaryManager.search(_searchLocation, _searchString, _searchFilter, _dispensarySearchLimit, this);
	}

	/**
	 * The current filter is passed in, and the edited one comes back through onActivityResult.
	 */
	private void doFilter() {
		Intent intent = new Intent(getActivity(), DispensaryFilterActivity.class);
		intent.putExtra(DispensaryFilterActivity.EXTRA_FILTER_SETTING, _searchFilter);
		startActivityForResult(intent, REQUEST_FILTER);
	}

	/**
	 * With update false only the two view menu items are toggled; true also swaps the fragments
	 * with a fade.
	 */
	private void updateMenuItems(boolean update) {
		_listMenuItem.setVisible(!_showAsList);
		_mapMenuItem.setVisible(_showAsList);

		if (update) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			if (_showAsList) {
				ft.show(_listFragment);
				ft.hide(_mapFragment);
				// Map buttons are hidden in list mode; search-here returns only if still due.
				_myLocationButton.setVisibility(View.INVISIBLE);
				_searchHereButton.setVisibility(View.INVISIBLE);
			} else {
				ft.show(_mapFragment);
				ft.hide(_listFragment);
				_myLocationButton.setVisibility(View.VISIBLE);
				if (_showSearchHere) {
					_searchHereButton.setVisibility(View.VISIBLE);
				}
			}
			ft.commit();
		}
	}

	private void initializeMap() {
		// Listeners and settings are applied once, the first time the map is available.
		if (_mapFragment != null && _map == null) {
			_map = _mapFragment.getMap();
			if (_map != null) {
				_map.setOnInfoWindowClickListener(this);
				_map.setOnCameraChangeListener(this);
				_map.setOnMyLocationChangeListener(this);
				// Fixes from the my-location layer reach onMyLocationChange; the built-in button
				// and zoom controls are off, as the fragment has its own arrow button.
				_map.setMyLocationEnabled(true);
				UiSettings uiSettings = _map.getUiSettings();
				uiSettings.setMyLocationButtonEnabled(false);
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setRotateGesturesEnabled(false);
			}
		}
	}

	/**
	 * A stale or inaccurate fix makes the next fix centre and search instead, with progress shown
	 * until onSearchFinished hides it.
	 */
	private void doMapArrow() {
		if (validateLocation(_lastLocation)) {
			showLocation(_lastLocation);
			doSearch(new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude()));
		} else {
			Log.d(TAG, "Map Arrow with no good last location.");
			_updateOnMyLocationChange = true;
			_provider.setProgressVisibility(true);
		}
	}

	private void doSearchHere() {
		if (_map == null) {
			return;
		}
		CameraPosition cam = _map.getCameraPosition();
		doSearch(cam.target);
	}

	// Location stuff

	// A location is valid if it is recent enough and accurate enough
	private static boolean validateLocation(Location loc) {
		// Example: a fix 2 minutes old with 40 m accuracy passes; one 6 minutes old fails, as does
		// any accuracy above 150 m.
		boolean validated = false;
		if (loc != null) {
			long age = System.currentTimeMillis() - loc.getTime();
			float ageSeconds = age / 1000f;
			float accuracyMeters = loc.getAccuracy();
			Log.d(TAG, String.format(Locale.US, "Validating location with age %.2f seconds and accuracy %.2f meters.", ageSeconds, accuracyMeters));
			validated = age <= DESIRED_AGE && accuracyMeters <= DESIRED_ACCURACY;
		}
		return validated;
	}

	private void showLocation(Location location) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		showLocation(latLng);
	}

	private void showLocation(LatLng latLng) {
		// At 360 dp, 2 miles gives zoom log2(24901.5 × 360 / 2 / 256), about 14.10.
		float initialZoom = zoomLevelForMiles(DEFAULT_MILES_VIEW);
		_map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, initialZoom));
	}

	// Returns the zoom level required to display a given number of miles on the current screen
	private float zoomLevelForMiles(float miles) {
		// This doesn't take the latitude center into account
		return (float) (Math.log(EQUATOR_LENGTH * _screenWidthDp / miles / 256f) / Math.log(2));
	}

	// Returns number of miles represented by the width of the map given the zoom level
	private float milesForZoomLevel(float zoom) {
		// The world is 256 × 2^zoom dp wide; e.g. zoom 3 gives 2048 dp, so a 360 dp screen spans
		// about 4377 miles.
		float globalDp = (float) (256f * Math.pow(2, zoom));
		return EQUATOR_LENGTH * _screenWidthDp / globalDp;
	}

	/**
	 * Turns the search centre into a place name for the results-near label.
	 */
	private class GeocoderTask extends AsyncTask<LatLng, Void, String> {

		private final Context _context;

		public GeocoderTask(Context context) {
			_context = context;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			// Without a geocoder backend the result is null and the label stays hidden.
			if (!Geocoder.isPresent()) {
				return null;
			}

			Geocoder geoCoder = new Geocoder(_context, Locale.getDefault());
			// Only the first parameter is used; a null place yields null.
			LatLng place = params[0];
			List<Address> results = null;

			if (place != null) {
				try {
					// At most one address is requested; an exception leaves results null.
					results = geoCoder.getFromLocation(place.latitude, place.longitude, 1);
				} catch (IOException e) {
					Log.e(TAG, "IOException geocoding location.", e);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "IllegalArgumentException geocoding location.", e);
				}

				if (results != null && results.size() > 0) {
					Address address = results.get(0);
					// A second address line matching the pattern wins; otherwise locality and
					// admin area are combined, either alone if the other is null, or null if both
					// are.
					if (address.getMaxAddressLineIndex() > 0) {
						Log.d(TAG, "Address: " + address.getAddressLine(1));
						Matcher addressMatcher = ADDRESS_PATTERN.matcher(address.getAddressLine(1));
						if (addressMatcher.matches()) {
							return addressMatcher.group(1);
						} 
					}

					String city = address.getLocality();
					String state = address.getAdminArea();

					if (city == null) {
						return state;
					}
					if (state == null) {
						return city;
					}
					return String.format(Locale.US, "%s, %s", city, state);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the fragment is detached, so the label is only filled
			// while it is added and a name was found.
			if (isAdded() && result != null) {
				_resultsNearView.setText(getString(R.string.search_results_near_format, result));
				_resultsNearView.setVisibility(View.VISIBLE);
			} else {
				_resultsNearView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
