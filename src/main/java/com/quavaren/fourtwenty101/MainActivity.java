/*
 * Hosts a five-page ViewPager over a row of tab views and keeps the two in step: tab clicks go
 * through onTabSelected, which moves the pager, while swipes call setSelectedTab, which only
 * updates the highlight, and both record the page in _currentTab. On create it registers a sync
 * account and checks for Google Play Services. With Play Services present, a splash is shown and
 * dismissed after a delay. Without it, an error dialog appears and the search page stays a
 * placeholder until onActivityResult confirms availability and the adapter swaps the page.
 * Fragments get a Volley request queue, an image loader and action-bar progress through
 * IAppFeatureProvider. Each delivered intent is checked once in onResume, and it may switch to the
 * account page.
 */
package com.quavaren.fourtwenty101;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.view.ErrorDialogFragment;
import com.talvetix.view.SplashDialogFragment;

public class MainActivity
	extends ActionBarActivity
	implements View.OnClickListener, IAppFeatureProvider {
	
	
	/**
	 * Boolean extra; when true on an intent that is not a search, checkIntent switches to the
	 * account page.
	 */
	public static final String EXTRA_GO_TO_ACCOUNT = "com.quavaren.fourtwenty101.MainActivity.EXTRA_GO_TO_ACCOUNT";
	
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Request code given to the Play Services error dialog; onActivityResult matches it to check
	 * availability again.
	 */
	private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 1212;
	
	/**
	 * Page indexes serve both as pager positions and as child indexes in _tabContainer, so
	 * setSelectedTab needs the container's first TAB_COUNT children in this same order.
	 */
	private static final int TAB_SEARCH = 0;
	private static final int TAB_STRAINS = 1;
	private static final int TAB_FAVORITES = 2;
	private static final int TAB_ACCOUNT = 3;
	private static final int TAB_INFO = 4;
	
	/**
	 * Both the number of pages the adapter reports and the number of tab children setSelectedTab
	 * loops over.
	 */
	private static final int TAB_COUNT = 5;

	private SectionsPagerAdapter _sectionsPagerAdapter;
	private SplashDialogFragment _splash;

	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	
	private ViewPager _viewPager;
	private ViewGroup _tabContainer;
	
	/**
	 * Set by checkPlayServices or onActivityResult; the adapter reads it to decide whether page 0
	 * is the search page or a placeholder.
	 */
	private boolean _isPlayServicesAvailable = false;
	/**
	 * Cleared by onNewIntent and set by checkIntent, so each intent is handled once even though
	 * onResume runs many times.
	 */
	private boolean _seenIntent = false;
	/**
	 * -1 matches no page, so the first onTabSelected(TAB_SEARCH) in onCreate is never skipped.
	 */
	private int _currentTab = -1;
	
	private Handler _handler = new Handler();
	/**
	 * Dismissing with state loss allowed lets this run after the activity state has been saved.
	 * Setting _splash to null makes every later post from onRestart a no-op.
	 */
	private Runnable _splashRunnable = new Runnable() {
		@Override
		public void run() {
			if (_splash != null && !isFinishing()) {
				_splash.dismissAllowingStateLoss();
				_splash = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//show progress on action bar; requested before super.onCreate, where restored fragments
		//that have a menu already build the action bar
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		//sync adapter set up
	    AccountManager accountManager = (AccountManager)getSystemService(ACCOUNT_SERVICE);
	    // addAccountExplicitly returns false when the account already exists, so the sync settings
	    // and the periodic sync are registered only on the first add.
	    boolean added = accountManager.addAccountExplicitly(SyncAdapter.SYNC_ACCOUNT, null, null);

	    if (added) {
	    	ContentResolver.setIsSyncable(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, 1);
	        ContentResolver.setSyncAutomatically(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, true);
	        // Period is in seconds: one day.
	        ContentResolver.addPeriodicSync(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY,
	                new Bundle(), SyncAdapter.SYNC_FREQUENCY);
	    }
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// When Play Services is missing, no splash is shown; the error dialog shown by
		// checkPlayServices takes its place.
		if (checkPlayServices()) {
			// A splash restored with a recreated activity is the one dismissed; no second one shows.
			_splash = (SplashDialogFragment) getSupportFragmentManager().findFragmentByTag("splash");
			if (_splash == null) {
				_splash = SplashDialogFragment.newInstance(R.drawable.splash, Color.BLACK);
				_splash.show(getSupportFragmentManager(), "splash");
			}
			// The splash is dismissed after 3000 ms; onStop removes this callback and onRestart
			// posts it again.
			_handler.postDelayed(_splashRunnable, 3000);
		}
		
		_requestQueue = QuavaRenVolley.newRequestQueue(this);
		// Pairs this activity's queue with the shared image cache; fragments reach both through
		// getRequestQueue and getImageLoader.
		_imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
		
		_tabContainer = (ViewGroup)findViewById(R.id.mainTabs);
		
		_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		_viewPager = (ViewPager) findViewById(R.id.mainPager);
		_viewPager.setAdapter(_sectionsPagerAdapter);
		// A swipe has already moved the pager, so only the tab highlight is updated here.
		_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setSelectedTab(position);
			}
		});
		
		// Since _currentTab starts at -1, this always highlights the search tab and shows page 0.
		onTabSelected(TAB_SEARCH);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// onNewIntent clears the flag, so an intent delivered while the activity is alive is
		// processed on the next resume.
		if (!_seenIntent)
			checkIntent();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		_handler.removeCallbacks(_splashRunnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts the 3000 ms countdown on return; if the splash is already gone, the runnable
		// does nothing.
		_handler.postDelayed(_splashRunnable, 3000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, notifyDataSetChanged makes getItemPosition drop the placeholder so the
		// search page is built; any other result closes the activity.
		if (requestCode == REQUEST_PLAY_SERVICES_RESOLUTION) {
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (result == ConnectionResult.SUCCESS) {
				_isPlayServicesAvailable = true;
				_sectionsPagerAdapter.notifyDataSetChanged();
			} else {
				finish();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		
		// Makes getIntent in checkIntent return this new intent rather than the one that started
		// the activity.
		setIntent(intent);
		_seenIntent = false;
	}

	@Override
	public void onClick(View view) {
		// Maps each tab view id to its page index; clicks from any other view are ignored.
		switch (view.getId()) {
		
		case R.id.tabSearch:
			onTabSelected(TAB_SEARCH);
			break;
			
		case R.id.tabStrains:
			onTabSelected(TAB_STRAINS);
			break;
			
		case R.id.tabFavorites:
			onTabSelected(TAB_FAVORITES);
			break;
			
		case R.id.tabAccount:
			onTabSelected(TAB_ACCOUNT);
			break;
			
		case R.id.tabInfo:
			onTabSelected(TAB_INFO);
			break;
		}
	}
	
	@Override
	public RequestQueue getRequestQueue() {
		return _requestQueue;
	}

	@Override
	public ImageLoader getImageLoader() {
		return _imageLoader;
	}
	
	/**
	 * Drives the action-bar spinner enabled in onCreate with FEATURE_INDETERMINATE_PROGRESS.
	 */
	@Override
	public void setProgressVisibility(boolean visible) {
		setSupportProgressBarIndeterminateVisibility(visible);
	}
	
	/**
	 * Check that Google Play services is available.
	 * @return <code>true</code> if able to use Google Play Services.
	 */
	private boolean checkPlayServices() {
		// Returns true and sets the flag only on SUCCESS. Any other code returns false, whether or
		// not the library supplies a dialog. Cancelling the dialog finishes the activity, while
		// resolving it comes back through onActivityResult with REQUEST_PLAY_SERVICES_RESOLUTION.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean retValue = true;
		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d(TAG, "Google Play Services is available.");
			_isPlayServicesAvailable = true;
		} else {
			DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.finish();
				}
			};
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_PLAY_SERVICES_RESOLUTION, onCancel);
			if (dialog != null) {
				ErrorDialogFragment fragment = new ErrorDialogFragment();
				fragment.setDialog(dialog);
				fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						MainActivity.this.finish();
					}
				});
				fragment.show(getSupportFragmentManager(), "Play Services");
			}
			retValue = false;
		}
		return retValue;
	}
	
	private void checkIntent() {
		_seenIntent = true;
		
		Intent intent = getIntent();
		final String intentAction = intent.getAction();
		
		// The query of a search intent is only logged; any other intent may carry
		// EXTRA_GO_TO_ACCOUNT.
		if (Intent.ACTION_SEARCH.equals(intentAction)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.d(TAG, "Query: " + query);
		} else {
			boolean goToAccount = intent.getBooleanExtra(EXTRA_GO_TO_ACCOUNT, false);
			if (goToAccount) onTabSelected(TAB_ACCOUNT);
		}
	}
	
	/**
	 * Skipped when that page is already current. Otherwise the tab is highlighted first, then the
	 * pager moves, and its page-change callback calls setSelectedTab again with the same position.
	 */
	private void onTabSelected(int position) {
		if (_currentTab != position) {
			setSelectedTab(position);
			_viewPager.setCurrentItem(position);
		}
	}
	
	private void setSelectedTab(final int position) {
		_currentTab = position;
		// Exactly one child ends up selected: for position 3 (account), child 3 is selected and
		// children 0, 1, 2 and 4 are cleared.
		for (int i = 0; i < TAB_COUNT; i++) {
			_tabContainer.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * A placeholder fragment representing a section of the app.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Public no-argument constructor so the fragment manager can recreate the fragment from
		 * saved state.
		 */
		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy,
					container, false);
			return rootView;
		}
	}

	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case TAB_STRAINS:
				fragment = new StrainListFragment();
				break;
				
			case TAB_FAVORITES:
				fragment = new FavoritesListFragment();
				break;
				
			case TAB_ACCOUNT:
				fragment = new AccountFragment();
				break;
				
			case TAB_INFO:
				fragment = new InfoFragment();
				break;
				
			case TAB_SEARCH:
				if (_isPlayServicesAvailable) {
					fragment = SearchFragment.newInstance();
					break;
				}
				// without Play Services, falls through to a placeholder

			default:
			
				// Placeholder pages carry a 1-based section number, so the search slot at position
				// 0 gets 1.
				fragment = new DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
				fragment.setArguments(args);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public int getItemPosition(Object object) {
			// Once Play Services is available, the placeholder goes and the search page is rebuilt.
			return object instanceof DummySectionFragment && _isPlayServicesAvailable ? POSITION_NONE : POSITION_UNCHANGED;
		}
	}
}
