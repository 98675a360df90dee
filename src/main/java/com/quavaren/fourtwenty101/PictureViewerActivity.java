/*
 * Shows full-size images in a swipeable pager, built from a link list passed in the intent and
 * starting at a given index. Without the image-list extra, the activity finishes at once. Each
 * page is a PictureSectionFragment that reads its link from its arguments and takes the image
 * loader from the host activity's field. The request queue is stopped in onDestroy, and the home
 * button finishes the activity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.QuavaRenVolley;

import java.util.List;

public class PictureViewerActivity extends ActionBarActivity {

	public static final String EXTRA_TITLE = "com.quavaren.fourtwenty101.PictureViewerActivity.Title";
	
	/**
	 * PhotoListFragment.onItemClick sets both; only the list is required, and the index defaults
	 * to 0.
	 */
	public static final String EXTRA_IMAGE_LIST = "com.quavaren.fourtwenty101.PictureViewerActivity.ImageList";
	public static final String EXTRA_IMAGE_INDEX = "com.quavaren.fourtwenty101.PictureViewerActivity.ImageIndex";
	
	/**
	 * Stays null when the list extra is missing; getCount then reports 0 pages.
	 */
	private List<String> _imageLinks;
	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	private SectionsPagerAdapter _sectionsPagerAdapter;
	private ViewPager _viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_viewer);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		final Intent intent = getIntent();
		if (!intent.hasExtra(EXTRA_IMAGE_LIST)) {
			// Finishes before any queue or adapter is built; onDestroy checks for a null queue for
			// this path.
			finish();
		} else {
			if (intent.hasExtra(EXTRA_TITLE)) {
				setTitle(intent.getStringExtra(EXTRA_TITLE));
			}
			
			_imageLinks = intent.getStringArrayListExtra(EXTRA_IMAGE_LIST);
			// The shared image cache lets images already loaded by the photo list appear without a
			// second download.
			// Its request queue serves this screen alone and stops in onDestroy.
			_requestQueue = QuavaRenVolley.newRequestQueue(this);
			_imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
			_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			_viewPager = (ViewPager)findViewById(R.id.pictureViewerPager);
			_viewPager.setAdapter(_sectionsPagerAdapter);
			// With no index extra the pager opens on the first image.
			_viewPager.setCurrentItem(intent.getIntExtra(EXTRA_IMAGE_INDEX, 0));
			Log.d(PictureViewerActivity.class.getSimpleName(), "View Pager: " + _viewPager.getOffscreenPageLimit());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_requestQueue != null) {
			_requestQueue.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		final boolean retValue;
		// The home button only finishes, returning to whatever screen opened this one.
		if (id == android.R.id.home) {
			finish();
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment with one link stored in its arguments, so the link is
			// kept when the fragment is recreated.
			final PictureSectionFragment fragment = new PictureSectionFragment();
			Bundle args = new Bundle(1);
			args.putString(PictureSectionFragment.ARG_PICTURE_LINK, _imageLinks.get(position));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return _imageLinks == null ? 0 : _imageLinks.size();
		}
	}
	
	public static class PictureSectionFragment extends Fragment {
		public static final String ARG_PICTURE_LINK = "pictureLink";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_picture_viewer_item,
					container, false);
			final NetworkImageView image = (NetworkImageView)rootView.findViewById(R.id.pictureViewerItemImage);
			// Reads the loader from the host activity's field, so this fragment works only inside
			// PictureViewerActivity; setImageUrl starts loading the link into the view.
			image.setImageUrl(getArguments().getString(ARG_PICTURE_LINK), ((PictureViewerActivity)getActivity())._imageLoader);
			return rootView;
		}
	}
}
