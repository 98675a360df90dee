/*
 * Loads one dispensary listing by the ID passed in the launching intent and shows it as five
 * swipeable pages with a tab strip, plus add and remove favorite actions in the action bar.
 * onCreate reads the extras and sends the request, with this activity as both the success and the
 * error listener. onResponse stores the Dispensary, builds the pager adapter, reveals the tabs and
 * then asks UserManager whether the listing is a favorite. onErrorResponse shows a toast and
 * closes the screen. Tab clicks and page swipes both end in setSelectedTab, which keeps
 * _currentTab and the tab highlight in step with the pager.
 */
package com.quavaren.fourtwenty101;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.view.AlertDialogFragment;

/**
 * Acts as the listener for the dispensary request and hands out its own request queue and image
 * loader through IAppFeatureProvider.
 */
public class ListingActivity extends ActionBarActivity implements View.OnClickListener, Response.Listener<Dispensary>,Response.ErrorListener,IAppFeatureProvider {
	public static final String EXTRA_LISTING_ID = "com.quavaren.fourtwenty101.ListingId";
	public static final String EXTRA_LISTING_TITLE = "com.quavaren.fourtwenty101.ListingTitle"; //optional intent extra to show title while loading

    /**
     * Each index is both a pager position in getItem and a child index in _tabContainer for
     * setSelectedTab, so the layout's tab order must match these values.
     */
    private static final int TAB_INFO = 0;
    private static final int TAB_MENU = 1;
    private static final int TAB_REVIEWS = 2;
    private static final int TAB_PHOTOS = 3;
    private static final int TAB_COUPONS = 4;
    /**
     * Bounds both the page count and the highlight loop, which reads this many children from the
     * tab container.
     */
    private static final int TAB_COUNT = 5;

    private String _listingId;
    private Dispensary _listing;

    private ViewPager _viewPager;
    private ViewGroup _tabContainer;
    /**
     * Starts at -1 so that the first onTabSelected(TAB_INFO) call, with value 0, is not skipped by
     * the equality guard.
     */
    private int _currentTab = -1;

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    private DispensaryManager _dispensaryManager;
    private UserManager _userManager;

    private MenuItem _addFavoriteMenuItem;
    private MenuItem _removeFavoriteMenuItem;
    /**
     * Holds the favorite state so onCreateOptionsMenu can apply it when the favorite lookup
     * finishes before the menu items exist.
     */
    private boolean _isFavorite=false;

    private SectionsPagerAdapter _sectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, where restored fragments that have a menu already
        // build the action bar, or the window feature cannot be requested.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        _tabContainer = (ViewGroup) findViewById(R.id.listingTabs);
        _tabContainer.setVisibility(View.INVISIBLE); //don't show tabs yet...
        
        _viewPager = (ViewPager) findViewById(R.id.listingPager);
        // A swipe only updates the highlight and _currentTab, so the pager is not moved a second
        // time.
        _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
			public void onPageSelected(int position) {
                setSelectedTab(position);
            }
        });

        Intent intent = getIntent();
        
        // Without an ID there is nothing to load, so the managers stay null, and onStop and
        // onDestroy check for that.
        if (!intent.hasExtra(EXTRA_LISTING_ID)) {
        	finish();
        } else {
        	if (intent.hasExtra(EXTRA_LISTING_TITLE)) {
        		setTitle(intent.getStringExtra(EXTRA_LISTING_TITLE));
        	}
        	
            _userManager=UserManager.getInstance(this, getString(R.string.user_endpoint), getString(R.string.dispensary_api_key), getRequestQueue());
    		
        	_listingId = intent.getStringExtra(EXTRA_LISTING_ID);
        	_dispensaryManager = DispensaryManager.getInstance(this,getString(R.string.dispensary_endpoint),getString(R.string.dispensary_api_key),getRequestQueue());
            // Passing this twice routes the result to onResponse and any failure to
            // onErrorResponse.
            _dispensaryManager.getDispensary(_listingId, this, this);
            setProgressVisibility(true);
        }

    }

    @Override
	protected void onStop() {
		super.onStop();
		if (_userManager!=null) {
			_userManager.close();
		}
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        if (_dispensaryManager!=null) {
            // Cancels the requests tagged with this activity, so no callback reaches a destroyed
            // screen.
            _dispensaryManager.cancelRequests(this);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.favorite, menu);
		_addFavoriteMenuItem=menu.findItem(R.id.action_favorite_add);
		_removeFavoriteMenuItem=menu.findItem(R.id.action_favorite_remove);
		// Newly inflated items start with default visibility, so the stored state is applied to
		// them here.
		setFavorite(_isFavorite);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		switch (item.getItemId()) {
			// The up button just finishes this activity instead of building a parent intent.
			case android.R.id.home:
				finish();
				break;
			case R.id.action_favorite_add:
				addFavorite();
				break;
			case R.id.action_favorite_remove:
				removeFavorite();
				break;
			default:
				result=super.onOptionsItemSelected(item);
				break;
		}
	    return result;
	}

    @Override
    public void onClick(View v) {
        // Each tab view routes here; any other clicked view falls through with no effect.
        switch (v.getId()) {
            case R.id.lmenuInfo:
            	onTabSelected(TAB_INFO);
                break;
            case R.id.lmenuMenu:
            	onTabSelected(TAB_MENU);
                break;
            case R.id.lmenuReviews:
            	onTabSelected(TAB_REVIEWS);
                break;
            case R.id.lmenuPhotos:
            	onTabSelected(TAB_PHOTOS);
                break;
            case R.id.lmenuCoupons:
            	onTabSelected(TAB_COUPONS);
                break;
        }
    }
    
	@Override
	public void onErrorResponse(VolleyError error) {
		setProgressVisibility(false);
        Toast.makeText(this, R.string.listing_load_error, Toast.LENGTH_LONG).show();
		// Closing on failure keeps the user off a screen with no listing and no tabs.
		finish();
	}

	@Override
	public void onResponse(Dispensary response) {
		setProgressVisibility(false);
		_listing=response;
        // The adapter is created only after _listing is set because getItem reads the listing's
        // fields for every page except the dummy one.
        _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        _viewPager.setAdapter(_sectionsPagerAdapter);
        _tabContainer.setVisibility(View.VISIBLE);
        // Because _currentTab is still -1, this highlights the info tab and moves the pager to
        // page 0.
        onTabSelected(TAB_INFO); //show info tab by default

        // The answer arrives later through the callback, which updates the menu or only the cached
        // flag if the menu isn't built yet.
        _userManager.isFavorite(response, new UserManager.IsFavoriteListener() {
			
			@Override
			public void onIsFavoriteResult(boolean isFavorite) {
				setFavorite(isFavorite);
			}
		});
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
		setSupportProgressBarIndeterminateVisibility(visible);
	}
	
	private void addFavorite() {
		if (_listing!=null) {
			// Guests get a dialog instead. Its positive button opens MainActivity on its account
			// section, and CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
			// removes the activities above it.
			if (!_userManager.isLoggedIn()) {
				AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.favorites_must_be_logged_in, R.string.account_log_in, android.R.string.cancel);
				alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
						Intent intent = new Intent(ListingActivity.this, MainActivity.class);
				    	intent.putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true);
				    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {}
				});
				alert.show(getSupportFragmentManager(), "alert");
			} else {
				// Shows the favorite state at once. The callback then sets the real outcome and
				// reports a failure in a dialog.
				setFavorite(true);
				_userManager.addFavorite(_listing, new UserManager.AddOrRemoveFavoriteListener() {
					
					@Override
					public void onFavoriteAddedOrRemoved(boolean success) {
						setFavorite(success);
						
						if (!success) {
							AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.favorites_error_message, false);
							alert.show(getSupportFragmentManager(), "alert");
						}
					}
				});
			}
		}
	}
	
	private void removeFavorite() {
		if (_listing!=null) {
			// Removes the icon state at once. The callback below restores it if the server call
			// fails.
			setFavorite(false);
			_userManager.removeFavorite(_listing, new UserManager.AddOrRemoveFavoriteListener() {
				
				@Override
				public void onFavoriteAddedOrRemoved(boolean success) {
					setFavorite(!success); //still a favorite if removal failed
					
				}
			});
		}
	}

	private void setFavorite(boolean isFavorite) {
		_isFavorite=isFavorite;
		// Both items are assigned together in onCreateOptionsMenu, so checking one shows whether
		// the menu exists yet.
		if (_addFavoriteMenuItem!=null) {
			//update favorite icon in action bar
			if (isFavorite) {
				_addFavoriteMenuItem.setVisible(false);
				_removeFavoriteMenuItem.setVisible(true);
			} else {
				_addFavoriteMenuItem.setVisible(true);
				_removeFavoriteMenuItem.setVisible(false);
			}
		}
	}

    private void onTabSelected(int tab) {
        // After a swipe, _currentTab already equals the page, so a later tap on that tab does
        // nothing.
        if (_currentTab!=tab) {
            setSelectedTab(tab);
            _viewPager.setCurrentItem(tab);
        }
    }

    private void setSelectedTab(int tab) {
        _currentTab=tab;
        // For example, with tab 2 only the reviews view is selected and the other four are
        // cleared.
        for (int index=0; index<TAB_COUNT; index++) {
            View v=_tabContainer.getChildAt(index);
            v.setSelected(index==tab);
        }
    }


	/**
	 * A dummy fragment representing a section of the app, but that simply
	 * displays dummy text.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Fragments need a public no-argument constructor so the framework can recreate them after
		 * state restore.
		 */
		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy,
					container, false);
			TextView dummyTextView = (TextView) rootView
					.findViewById(R.id.section_label);
			// Shows the 1-based section number stored by the adapter.
			dummyTextView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return rootView;
		}
	}

	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding
	 * to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment;
			switch(position) { //get fragment to show when paging
				case TAB_INFO: {
					// The info page gets both the ID and the already loaded listing, so it can
					// show data without a second fetch.
					ListingFragment listingFragment=ListingFragment.newInstance(_listingId);
					listingFragment.setDispensaryListing(_listing);
					fragment=listingFragment;
					break;
				}
				case TAB_MENU: {
					// The remaining pages take only the listing fields they show, so they can be
					// created directly from _listing.
					fragment=BrowserFragment.newInstance(_listing.getMenuUrl());
					break;
				}
				case TAB_REVIEWS: {
					fragment=DispensaryReviewListFragment.newInstance(_listing.getId(),_listing.getName(),_listing.getAverageRating(),_listing.getTotalReviews());
					break;
				}
				case TAB_PHOTOS: {
					fragment=PhotoListFragment.newInstance(_listing.getId(), _listing.getName());
					break;
				}
				case TAB_COUPONS: {
					fragment=CouponFragment.newInstance(_listing.getCoupon());
					break;
				}
				default: {
					//placeholder fragment showing the page number for any other position
					fragment = new DummySectionFragment();
					Bundle args = new Bundle();
					args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
					fragment.setArguments(args);
					break;
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at five pages, matching the tab constants and the tab views.
			return TAB_COUNT;
		}
	}

}
