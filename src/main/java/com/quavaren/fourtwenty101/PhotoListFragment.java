/*
 * Shows a grid of photos for one listing, fetched as a list of links through DispensaryManager,
 * and opens PictureViewerActivity at the clicked photo. The host activity must implement
 * IAppFeatureProvider. onAttach uses its request queue to obtain the manager. onActivityCreated
 * builds the adapter with the provider's image loader, shows the progress view and requests the
 * photos, with this fragment as both the success and the error listener. Either callback swaps the
 * progress view for the list container, and onDestroy asks the manager to cancel requests made for
 * this fragment.
 */
package com.quavaren.fourtwenty101;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoListFragment extends Fragment
	implements AdapterView.OnItemClickListener, Response.Listener<List<String>>, Response.ErrorListener {
	
	/**
	 * Argument keys filled by newInstance; the id is sent to getPhotos and the name becomes the
	 * viewer's title.
	 */
	private static final String ARG_LISTING_ID = "com.quavaren.fourtwenty101.ListingId";
	private static final String ARG_LISTING_NAME = "com.quavaren.fourtwenty101.ListingName";
	
	private IAppFeatureProvider _provider;
	private DispensaryManager _dispensaryManager;
	
	private GridView _gridView;
	private PhotoAdapter _adapter;
	private View _progressContainer;
	private View _listContainer;
	
	/**
	 * Kept as an ArrayList because putStringArrayListExtra needs one; null until a response with
	 * data arrives.
	 */
	private ArrayList<String> _imageLinks;
	
	/**
	 * Lets setListShown act only on a change of state; the setListShown(false) in
	 * onActivityCreated flips it to show the progress view.
	 */
	private boolean _listShown = true;
	
	public static PhotoListFragment newInstance(String listingId, String listingName) {
		PhotoListFragment fragment = new PhotoListFragment();
		Bundle args = new Bundle(2);
		args.putString(ARG_LISTING_ID, listingId);
		args.putString(ARG_LISTING_NAME, listingName);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Fails at attach time with a message naming the host, instead of failing later at first
		// use.
		try {
			_provider = (IAppFeatureProvider)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		// Needs the provider's request queue, which is why the cast above must succeed first.
		_dispensaryManager = DispensaryManager.getInstance(activity, getString(R.string.dispensary_endpoint),
				getString(R.string.dispensary_api_key), _provider.getRequestQueue());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_photo_list, container, false);
		
		_progressContainer = view.findViewById(R.id.photoListProgressContainer);
		_listContainer = view.findViewById(R.id.photoListContainer);
		_gridView = (GridView)view.findViewById(R.id.photoListGrid);
		_gridView.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new PhotoAdapter(getActivity(), _provider.getImageLoader());
		_gridView.setAdapter(_adapter);
		
		setListShown(false);

		// Both listener roles go to this fragment, so the result arrives in onResponse or
		// onErrorResponse.
		_dispensaryManager.getPhotos(getArguments().getString(ARG_LISTING_ID), this, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the getPhotos call in onActivityCreated, cancelling through the same fragment
		// reference.
		_dispensaryManager.cancelRequests(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the whole link list and the clicked position, so the viewer opens on the same
		// photo; positions match because the adapter and _imageLinks come from the same response.
		Intent intent = new Intent(getActivity(), PictureViewerActivity.class);
		intent.putExtra(PictureViewerActivity.EXTRA_TITLE, getArguments().getString(ARG_LISTING_NAME));
		intent.putStringArrayListExtra(PictureViewerActivity.EXTRA_IMAGE_LIST, _imageLinks);
		intent.putExtra(PictureViewerActivity.EXTRA_IMAGE_INDEX, position);
		startActivity(intent);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// On error the grid is emptied and hidden, but the list container still replaces the
		// progress view, so the spinner does not stay.
		_adapter.clear();
		_gridView.setVisibility(View.GONE);
		
		// Animates only while resumed; otherwise the views switch directly.
		if (isResumed()) setListShown(true);
		else setListShownNoAnimation(true);
	}

	@Override
	public void onResponse(List<String> response) {
		// An ArrayList response is reused as is, and any other list is copied into one; a null
		// response leaves _imageLinks null.
		if (response == null) {
			_imageLinks = null;
		} else if (response instanceof ArrayList) {
			_imageLinks = (ArrayList<String>)response;
		} else {
			_imageLinks = new ArrayList<String>(response);
		}

		_adapter.setData(response);
		// A null or empty response hides the grid, so with 0 links the list container shows with
		// no grid.
		_gridView.setVisibility((response == null || response.size() == 0) ? View.GONE : View.VISIBLE);
		
		if (isResumed()) setListShown(true);
		else setListShownNoAnimation(true);
	}
	
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}
	
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}
	
	/**
	 * Does nothing if the state is unchanged. Showing fades the progress view out and the list in.
	 * Hiding does the reverse and makes the list INVISIBLE rather than GONE.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (_listShown != shown) {
			_listShown = shown;
			if (shown) {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
				}
				_progressContainer.setVisibility(View.GONE);
				_listContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
				}
				_progressContainer.setVisibility(View.VISIBLE);
				_listContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private static class PhotoAdapter extends ArrayAdapter<String> {
		
		private final Context _context;
        private final ImageLoader _imageLoader;
        
        private final int _photoWidth;

        public PhotoAdapter(Context context, ImageLoader imageLoader) {
            super(context, 0);
            _context = context;
            _imageLoader = imageLoader;
            
            // Pixel size used for both width and height of every cell, so photos appear as
            // squares.
            _photoWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_list_width);
        }
        
        /**
         * addAll exists only from API 11, so older devices add links one by one; clear() first
         * makes each call replace the data.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) public void setData(List<String> data) {
            clear();
            if (data != null) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		addAll(data);
            	} else {
	                for (String string : data) {
	                    add(string);
	                }
            	}
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NetworkImageView view;
            // Recycled views are reused as they are; only new views get the square layout params
            // and center crop.
            if (convertView == null) {
            	view = new NetworkImageView(_context);
            	view.setLayoutParams(new AbsListView.LayoutParams(_photoWidth, _photoWidth));
            	view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
            	view = (NetworkImageView)convertView;
            }

            // Trigger the download of the URL asynchronously into the image view.
            view.setImageUrl(getItem(position), _imageLoader);

            return view;
        }
	}
}
