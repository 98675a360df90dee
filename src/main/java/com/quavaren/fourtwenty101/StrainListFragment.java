/*
 * Shows a searchable strain list with an alphabet index, and opens either a strain's detail screen
 * or the filter screen. Every search runs through doSearch: the first load, an accepted filter, a
 * submit, and a close or collapse of the search view. doSearch hides the list and asks
 * StrainManager to search with the current query text and filter, and onSearchFinished later fills
 * the adapter and shows the list again. The SearchView callbacks share the query text and filter
 * fields with doSearch, and the host activity must implement IAppFeatureProvider, whose request
 * queue the manager uses.
 */
package com.quavaren.fourtwenty101;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.app.ListWithProgressFragment;
import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StrainListFragment extends ListWithProgressFragment 
		implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItemCompat.OnActionExpandListener, StrainManager.StrainSearchListener {
	
	/**
	 * onActivityResult checks this code to tell the filter screen's reply apart from other
	 * results.
	 */
	private static final int REQUEST_FILTER = 1516;

	private StrainAdapter _adapter;
	
	private IAppFeatureProvider _provider;
	
	private StrainManager _strainManager;
	
	private SearchView _searchView;
	
	/**
	 * Set only once the delayed expand runnable has put the saved query back. Until then
	 * onQueryTextChange ignores the text reported while the view opens, so it cannot wipe
	 * _searchString.
	 */
	private boolean _isSearchViewShown = false;
	private String _searchString = "";
	
	/**
	 * Starts as Type.ALL with every flag cleared; the filter screen's result replaces it as a
	 * whole.
	 */
	private StrainFilterSetting _searchFilter = new StrainFilterSetting();
	
	private TextView _resultsCountView;
	
	/**
	 * Runs searches and the query restore after the current SearchView callback has returned, not
	 * inside it.
	 */
	private Handler _handler = new Handler();

	public StrainListFragment() {
		super(R.layout.fragment_strain_list);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search and filter items never
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			_provider = (IAppFeatureProvider) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the activity, so a host that lacks the interface
			// fails at attach time.
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		
		// Built here because it needs the activity, string resources and the provider's queue; the
		// first search in onActivityCreated relies on it.
		_strainManager = StrainManager.getInstance(activity, getString(R.string.strain_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		
		_resultsCountView = (TextView) ret.findViewById(R.id.strainSearchResultsCount);
		_resultsCountView.setOnClickListener(this);
		// A tap on the count text or on its bar background scrolls the list back to the top
		// through onClick.
		ret.findViewById(R.id.strainSearchResultsBarBackground).setOnClickListener(this);
		
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast assumes the layout's list is an IndexableListView.
		IndexableListView lv = (IndexableListView) getListView();
		lv.setDividerHeight(0);
		lv.setFastScrollAlwaysShown(true);
		
		_adapter = new StrainAdapter(getActivity());
		setListAdapter(_adapter);
		
		// The first search runs with an empty query and the default filter.
		doSearch();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Pending searches are cancelled when the fragment leaves its activity; onSearchFinished
		// also checks isAdded for replies already on their way.
		_strainManager.cancelRequests();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK reply carrying the extra replaces the filter; a cancelled filter screen keeps
		// the current filter and results.
		if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra(StrainFilterActivity.EXTRA_FILTER_SETTING)) {
				_searchFilter = data.getParcelableExtra(StrainFilterActivity.EXTRA_FILTER_SETTING);
				doSearch();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.search_and_filter, menu);
		// Associate searchable configuration with the SearchView
	    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    MenuItem item = menu.findItem(R.id.action_search);
	    // onQueryTextChange, onClose and the expand/collapse callbacks all depend on the listeners
	    // set up below.
	    _searchView = (SearchView) MenuItemCompat.getActionView(item);
	    _searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	    _searchView.setOnQueryTextListener(this);
	    _searchView.setOnCloseListener(this);
	    
	    MenuItemCompat.setOnActionExpandListener(item, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		if (item.getItemId() == R.id.action_filter) {
			doFilter();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Strain strain = _adapter.getItem(position);
		
		Intent intent = new Intent(getActivity(), StrainListingActivity.class);
		intent.putExtra(StrainListingActivity.EXTRA_STRAIN_ID, strain.getId());
		intent.putExtra(StrainListingActivity.EXTRA_STRAIN_NAME, strain.getName());
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		getListView().setSelection(0);
	}
	
	@Override
	public void onSearchFinished(List<Strain> results) {
		if (isAdded()) {
			// A null list means the search failed, not that it was empty; an empty list still
			// shows a count of zero. A failure takes the progress away from the list as well.
			if (results == null) {
				Toast.makeText(getActivity(), R.string.search_failed, Toast.LENGTH_LONG).show();
				setListShown(true);
			} else {
				_resultsCountView.setText(getString(R.string.search_results_count_format, results.size()));
				_resultsCountView.setVisibility(View.VISIBLE);
				// Fast scroll appears only for more than nine results, so ten results enable it
				// and nine do not.
				getListView().setFastScrollEnabled(results.size() > 9);
				_adapter.setData(results);
				// The reveal animates only while resumed; otherwise it shows without animation.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
			}
		}
	}
	
	// MenuItemCompat.OnActionExpandListener

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		_isSearchViewShown = false;
		// Posting defers the search until the collapse has been handled.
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
		// After 100 ms the saved query is put back into the view and text tracking is switched on.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_searchView.setQuery(_searchString, false);
				_isSearchViewShown = true;
			}
		}, 100);

		return true;
	}
	
	// SearchView.OnCloseListener
	
	@Override
	public boolean onClose() {
		
		_handler.post(new Runnable() {				
			@Override
			public void run() {
				doSearch();
			}
		});
		
		// Returning false lets the SearchView carry out its own close handling.
		return false;
	}

	// SearchView.OnQueryTextListener

	@Override
	public boolean onQueryTextChange(String newText) {
		// Once the view is shown, each keystroke updates the saved query, which the next search
		// uses.
		if (_isSearchViewShown)
			_searchString = newText;
		
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		_handler.post(new Runnable() {				
			@Override
			public void run() {
				doSearch();
			}
		});
		
		// Returning false lets the SearchView go on with its own submit handling.
		return false;
	}
	
	private void doSearch() {
		if (isResumed()) {
			setListShown(false);
		} else {
			setListShownNoAnimation(false);
		}

		// The count stays hidden until onSearchFinished sets it from new results.
		_resultsCountView.setVisibility(View.INVISIBLE);

		_strainManager.search(_searchString, _searchFilter, this);
	}
	
	private void doFilter() {
		Intent filterIntent = new Intent(getActivity(), StrainFilterActivity.class);
		filterIntent.putExtra(StrainFilterActivity.EXTRA_FILTER_SETTING, _searchFilter);
		startActivityForResult(filterIntent, REQUEST_FILTER);
	}
	
	/**
	 * Also serves as the SectionIndexer behind the index bar, with one section per leading
	 * character of the names.
	 */
	public static class StrainAdapter extends ArrayAdapter<Strain> implements SectionIndexer {
		
		private final LayoutInflater _inflater;
		
		/**
		 * Maps each section label to the position of that section's first item.
		 */
		private HashMap<String, Integer> _sectionMap = new HashMap<String, Integer>();
		private String[] _sections;
		
		public StrainAdapter(Context context) {
			super(context, R.layout.strain_list_item);
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void setData(List<Strain> data) {
			clear();
			_sectionMap.clear();
			if (data != null) {
				ArrayList<String> sections = new ArrayList<String>();
				String section = "";
				// A section begins wherever the first character differs from the one before. For
				// example, "7th Heaven", "Afghan", "Alien" give section "#" at 0 and "A" at 1.
				for (int i=0; i<data.size();i++) {
					Strain strain = data.get(i);
					String firstChar = strain.getName().substring(0, 1).toUpperCase(Locale.US);
					// A digit becomes "#", so every name starting with a number falls into one
					// section.
					if (firstChar.matches("\\d")) {
						firstChar = "#";
					}
					if (!section.equals(firstChar)) {
						section = firstChar;
						_sectionMap.put(section, i);
						sections.add(section);
					}

					add(strain);
				}
				_sections = new String[sections.size()];
				sections.toArray(_sections);
			} else {
				// With null data the adapter is left empty and there are no sections.
				_sections = new String[]{};
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.strain_list_item, parent, false);
			}
			
			Strain strain = getItem(position);
			// The Holder is cached in the view's tag, so a recycled row skips the findViewById
			// lookups.
			Holder holder = Holder.get(convertView);
			// Hybrid is checked first; a strain that is neither hybrid nor indica gets the sativa
			// icon.
			if (strain.isHybrid()) {
				holder.image.setImageResource(R.drawable.strain_type_hybrid);
			} else if (strain.isIndica()) {
				holder.image.setImageResource(R.drawable.strain_type_indica);
			} else {
				holder.image.setImageResource(R.drawable.strain_type_sativa);
			}
			holder.name.setText(strain.getName());
			
			return convertView;
		}
		
		// SectionIndexer

		@Override
		public int getPositionForSection(int section) {
			// Goes from section index to label, then to the first position stored by setData.
			return _sectionMap.get(_sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			int ret = 0;
			// A linear scan over the labels; if nothing matches, section 0 is returned.
			for (int i=0; i<_sections.length; i++) {
				// Compares against the first character with digits read as "#", as setData keys them.
				if (_sections[i].equalsIgnoreCase(getItem(position).getName().substring(0, 1).replaceAll("\\d", "#"))) {
					ret = i;
					break;
				}
			}
			return ret;
		}

		@Override
		public Object[] getSections() {
			return _sections;
		}
		
		private static final class Holder {
			public final ImageView image;
			public final TextView name;
			
			public static Holder get(View v) {
				if (v.getTag() instanceof Holder) {
					return (Holder) v.getTag();
				} else {
					return new Holder(v);
				}
			}
			
			private Holder(View v) {
				image = (ImageView) v.findViewById(R.id.strainTypeImage);
				name = (TextView) v.findViewById(R.id.strainName);
				
				v.setTag(this);
			}
		}
	}
}
