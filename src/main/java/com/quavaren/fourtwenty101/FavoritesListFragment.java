/*
 * Shows the logged-in user's favorite dispensaries and opens a listing when one is tapped. Loading
 * is a two-step chain: updateIfNeeded asks DispensaryManager for all dispensaries with this
 * fragment as search listener, onSearchFinished passes the results to UserManager.getFavorites,
 * and onFavoritesLoaded fills the adapter and reveals the list. _username records whose favorites
 * are shown, so the chain runs again only when the logged-in name differs; onResume clears it to
 * force a reload. Both managers come from onAttach and need a host activity that implements
 * IAppFeatureProvider.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;

import java.util.List;

public class FavoritesListFragment extends ListWithProgressFragment
                    implements DispensaryManager.DispensarySearchListener, UserManager.FavoritesListener {
                    
    private IAppFeatureProvider _provider;
    private DispensaryListFragment.DispensaryAdapter _adapter;
    private DispensaryManager _dispensaryManager;
    private UserManager _userManager;
    /**
     * Starts empty so the first check sees a change for any non-empty username.
     */
    private String _username = "";
    
    public FavoritesListFragment() {
        super(R.layout.list_with_progress);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without IAppFeatureProvider fails here with a message naming the activity, not
        // later with a bare cast error.
        try {
            _provider = (IAppFeatureProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
        }
        // One API key and the provider's request queue are shared by both managers.
        String apiKey = getString(R.string.dispensary_api_key);
        RequestQueue requestQueue = _provider.getRequestQueue();
        _dispensaryManager = DispensaryManager.getInstance(activity, getString(R.string.dispensary_endpoint), apiKey, requestQueue);
        _userManager = UserManager.getInstance(activity, getString(R.string.user_endpoint), apiKey, requestQueue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ListView listView = getListView();
        ((TextView) listView.getEmptyView()).setText(R.string.favorites_empty);
        listView.setDivider(getResources().getDrawable(R.drawable.search_list_divider));
        _adapter = new DispensaryListFragment.DispensaryAdapter(getActivity(), _provider.getImageLoader(), false);
        
        setListAdapter(_adapter);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // always update when the Activity is brought to the foreground
        _username = "";
        updateIfNeeded();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onAttach or onActivityCreated; updateIfNeeded then does nothing
        // because a manager or the adapter is still null.
        updateIfNeeded();
        
        // The login prompt appears each time the tab becomes visible while logged out, once the
        // fragment is attached; before that the empty text asks to log in.
        if (isVisibleToUser && _userManager != null && !_userManager.isLoggedIn()) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(
                R.string.favorites_must_be_logged_in_to_view, R.string.account_log_in, android.R.string.cancel);
            alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
                    // Go to account tab
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true);
                    // CLEAR_TOP together with SINGLE_TOP sends the intent to an existing
                    // MainActivity instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
    
                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
                    // Cancelling still reveals the list area so the must-log-in message shows
                    // instead of a spinner.
                    if (FavoritesListFragment.this.isResumed()) {
                        setListShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }
                }
            });
            
            // Uses the child fragment manager so the dialog is tied to this fragment.
            alert.show(getChildFragmentManager(), "alert");
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Drops pending dispensary requests; onResume later resets _username, so the whole chain
        // starts again.
        _dispensaryManager.cancelRequests();
        
        _userManager.close();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Dispensary dispensary = _adapter.getItem(position);
        showFavorite(dispensary);
    }

    @Override
    public void onFavoritesLoaded(List<Dispensary> favorites) {
        _adapter.setData(favorites);
        // Animates the reveal only while resumed; otherwise the list appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onSearchFinished(final List<Dispensary> results) {
        // Passes this fragment as the FavoritesListener, whose onFavoritesLoaded receives the
        // result.
        _userManager.getFavorites(results, this);
    }
    
    /**
     * Does nothing until both onAttach and onActivityCreated have run. Logged out, it clears the
     * list and shows the log-in text; logged in with a name other than _username, it reloads; with
     * the same name, it leaves the list alone. For example, after onResume sets _username to "",
     * any non-empty logged-in name differs, so a reload follows.
     */
    private void updateIfNeeded() {
        if (_userManager != null && _adapter != null) {
            if (!_userManager.isLoggedIn()) {
                _adapter.clear();
                ((TextView) getListView().getEmptyView()).setText(R.string.favorites_must_be_logged_in_to_view);
            } else if (!_username.equals(_userManager.getUsername())) {
                _adapter.clear();
                ((TextView) getListView().getEmptyView()).setText(R.string.favorites_empty);
                // The list stays hidden until onFavoritesLoaded shows it again.
                setListShown(false);
                // Recorded before the load starts, so a second call during loading finds the same
                // name and starts no second load.
                _username = _userManager.getUsername();
                _dispensaryManager.getAll(this);
            }
        }
    }
    
    private void showFavorite(final Dispensary dispensary) {
        Intent listingIntent = new Intent(getActivity(), ListingActivity.class);
        listingIntent.putExtra(ListingActivity.EXTRA_LISTING_ID, dispensary.getId());
        listingIntent.putExtra(ListingActivity.EXTRA_LISTING_TITLE, dispensary.getName());
        startActivity(listingIntent);
    }
}
