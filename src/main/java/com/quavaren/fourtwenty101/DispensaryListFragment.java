/*
 * Shows Dispensary records in a list fragment that has a progress indicator, and reports row taps
 * to an optional listener. The list may arrive before or after the list view exists.
 * setDispensaryList stores it and only pushes it into the adapter once onActivityCreated has
 * created one. onActivityCreated in turn applies a stored list, or shows progress until one
 * arrives. The host activity must implement IAppFeatureProvider, which supplies the image loader
 * the adapter needs. DispensaryAdapter binds each row through a cached Holder: it loads a remote
 * thumbnail, colors the name by listing kind, formats address, distance and reviews, and fills
 * five star drawables from the average rating.
 */
package com.quavaren.fourtwenty101;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.app.ListWithProgressFragment;

import java.util.List;
import java.util.Locale;

public class DispensaryListFragment extends ListWithProgressFragment {
    
    public interface DispensarySelectedListener {
        public void onDispensarySelected(Dispensary dispensary);
    }
    
    /**
     * Holds the latest list given to setDispensaryList, so onActivityCreated can apply it if it
     * arrived before the adapter existed.
     */
    private List<Dispensary> _dispensaries;
    private DispensaryAdapter _adapter;
    private DispensarySelectedListener _listener;
    private IAppFeatureProvider _provider;
    
    public DispensaryListFragment() {
        super(R.layout.list_with_progress);
    }
    
    public void setDispensaryList(List<Dispensary> dispensaries) {
        _dispensaries = dispensaries;
        // Before onActivityCreated the adapter is null, and the list is only stored here.
        if (_adapter != null) {
            _adapter.setData(dispensaries);
            // Animates the reveal only while the fragment is resumed. Otherwise the list appears
            // without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }
    
    public void setDispensarySelectedListener(DispensarySelectedListener listener) {
        _listener = listener;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with a message naming the activity.
            _provider = (IAppFeatureProvider) activity;
        } 
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IAppFeatureProvider.");
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setDivider(getResources().getDrawable(R.drawable.search_list_divider));
        // _provider was set in onAttach, which runs before this callback, so the image loader is
        // available here.
        _adapter = new DispensaryAdapter(getActivity(), _provider.getImageLoader());
        setListAdapter(_adapter);
        if (_dispensaries != null) {
            _adapter.setData(_dispensaries);
        } else {
            setListShown(false); // Show progress, wait for setDispensaryList()
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With no listener set, taps are ignored.
        if (_listener != null) {
            _listener.onDispensarySelected(_adapter.getItem(position));
        }
    }
    
    public void scrollToTop() {
        // Selecting position 0 jumps the list back to its first row.
        getListView().setSelection(0);
    }
    
    public static class DispensaryAdapter extends ArrayAdapter<Dispensary> {
        private final ImageLoader _imageLoader;
        private final LayoutInflater _inflater;
        /**
         * Formatted with the average rating (a double) and the review count (an int), in that
         * order.
         */
        private final String _reviewsFormat;
        /**
         * Prefix joined directly to each listing's relative image link, with no separator added.
         */
        private final String _imageLinkBase;
        private final String _delivery;
        private final String _doctor;
        private final String _dispensary;
        private final int _dispensaryColor;
        private final int _deliveryColor;
        private final int _doctorColor;
        private final int _featuredColor;
        /**
         * When false, each newly built row hides its distance fields.
         */
        private final boolean _showDistance;

        /**
         * Defaults to showing distance.
         */
        public DispensaryAdapter(Context context, ImageLoader imageLoader) {
            this(context, imageLoader, true);
        }

        public DispensaryAdapter(Context context, ImageLoader imageLoader,
                boolean showDistance) {
            super(context, R.layout.dispensary_list_item);
            _imageLoader = imageLoader;
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _reviewsFormat = context.getString(R.string.search_list_reviews_format);
            _imageLinkBase = context.getString(R.string.dispensary_image_link);
            _dispensary = context.getString(R.string.search_list_type_dispensary);
            _delivery = context.getString(R.string.search_list_type_delivery);
            _doctor = context.getString(R.string.search_list_type_doctor);
            
            final Resources res = context.getResources();
            _dispensaryColor = res.getColor(R.color.dispensary);
            _deliveryColor = res.getColor(R.color.delivery);
            _doctorColor = res.getColor(R.color.doctor);
            _featuredColor = res.getColor(R.color.featured);
            
            _showDistance = showDistance;
        }
        
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<Dispensary> data) {
            // Clearing first makes this a replace rather than an append, and a null list leaves
            // the adapter empty.
            clear();
            if (data != null) {
                // addAll exists only from Honeycomb on, so older platforms add items one at a
                // time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (Dispensary d : data) {
                        add(d);
                    }
                }
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as is, and its Holder is found through the view's tag.
            if (convertView == null) {
                view = _inflater.inflate(R.layout.dispensary_list_item, parent, false);
            } else {
                view = convertView;
            }

            final Dispensary d = getItem(position);

            // showDistance only takes effect when the Holder is first built, because a recycled
            // row returns its cached Holder.
            Holder h = Holder.get(view, _showDistance);
            // An empty or null link cancels a recycled row's pending image and shows the
            // placeholder. Otherwise the link is appended to the base URL from resources.
            if(TextUtils.isEmpty(d.getImageLink())){
                h.image.setImageUrl(null, _imageLoader);
                h.image.setImageResource(R.drawable.list_no_image);
            }else{
                // For example, a base ending in a slash plus a link such as "abc.jpg" gives the
                // full image URL by plain concatenation.
                h.image.setImageUrl(_imageLinkBase+d.getImageLink(), _imageLoader); 
            }
            h.name.setText(d.getName());
            
            //set Type for Dispensary
            StringBuilder types = new StringBuilder();
            // Each matching check overwrites the name color, so the last one applied wins:
            // featured, then dispensary, then delivery, then doctor. A listing with doctor and
            // delivery gets the delivery color and the type text "doctor, delivery" (using the
            // resource strings), joined by a comma and space.
            if (d.hasDoctor()) {
                h.name.setTextColor(_doctorColor);
                types.append(_doctor);
            }
            if (d.hasDelivery()) {
                h.name.setTextColor(_deliveryColor);
                if (types.length() > 0) {
                    types.append(", ");
                }
                types.append(_delivery);
            }
            if (d.isDispensary()) { 
                h.name.setTextColor(_dispensaryColor);
                if (types.length() > 0) {
                    types.append(", ");
                }
                types.append(_dispensary);
            }
            h.type.setText(types.toString());
            
            if (d.isFeatured()) {
                h.name.setTextColor(_featuredColor);
            }

            // Builds the address as "address, city, state zip". Locale.US keeps the formatting
            // independent of the device locale.
            h.address.setText(String.format(Locale.US,
                    "%s, %s, %s %s", 
                    d.getAddress(), d.getCity(),
                    d.getState(), d.getZip()));
            
            final float distance = d.getDistance();
            // Shows one decimal place, so a distance of 3.46 becomes "3.5".
            h.distance.setText(String.format(Locale.US,
                    "%1.1f", distance));
            final double rating = d.getAverageRating();
            final int reviews = d.getTotalReviews();
            // A listing with zero reviews shows a fixed string instead of the formatted rating and
            // count.
            if(reviews > 0) {
                h.reviews.setText(String.format(Locale.US,
                        _reviewsFormat, rating, reviews));
            } else {
                h.reviews.setText(R.string.search_list_no_reviews);
            }
            // Spreads the rating across five stars by drawable level, where 10000 means a full
            // star. For a rating of 3.5, stars one to three get 10000, star four gets 5000 and
            // star five gets 0. Any value above 5 is left over in r and never shown.
            double r = rating;            
            if (r >= 1d) {
                h.rating1.setLevel(10000);
                r -= 1d;
            } else {
                h.rating1.setLevel((int)(10000d * r));
                r = 0d;
            }
            if (r >= 1d) {
                h.rating2.setLevel(10000);
                r -= 1d;
            } else {
                h.rating2.setLevel((int)(10000d * r));
                r = 0d;
            }
            if (r >= 1d) {
                h.rating3.setLevel(10000);
                r -= 1d;
            } else {
                h.rating3.setLevel((int)(10000d * r));
                r = 0d;
            }
            if (r >= 1d) {
                h.rating4.setLevel(10000);
                r -= 1d;
            } else {
                h.rating4.setLevel((int)(10000d * r));
                r = 0d;
            }
            if (r >= 1d) {
                h.rating5.setLevel(10000);
                r -= 1d;
            } else {
                h.rating5.setLevel((int)(10000d * r));
                r = 0d;
            }

            return view;
        }

        private static final class Holder {
            public final NetworkImageView image;
            public final TextView name;
            public final TextView type;
            public final TextView address;
            public final TextView distance;
            public final TextView reviews;
            public final Drawable rating1;
            public final Drawable rating2;
            public final Drawable rating3;
            public final Drawable rating4;
            public final Drawable rating5;

            /**
             * Returns the Holder cached in the view's tag. Otherwise it builds one, and the
             * constructor stores it in the tag.
             */
            public static Holder get(View v, boolean showDistance) {
                if (v.getTag() instanceof Holder) {
                    return (Holder) v.getTag();
                }
                return new Holder(v, showDistance);
            }

            private Holder(View v, boolean showDistance) {
                image = (NetworkImageView) v.findViewById(R.id.searchListImage);
                // The placeholder shows whenever the view has no image to display, including after
                // getView sets a null URL.
                image.setDefaultImageResId(R.drawable.list_no_image);
                name = (TextView) v.findViewById(R.id.searchListName);
                address = (TextView) v.findViewById(R.id.searchListAddress);
                type = (TextView) v.findViewById(R.id.searchListType);
                distance = (TextView) v.findViewById(R.id.searchListDistance);
                reviews = (TextView) v.findViewById(R.id.searchListReviews);
                
                final ImageView rating1iv = (ImageView) 
                        v.findViewById(R.id.searchListStar1);
                // Keeps the star drawables themselves, so getView can set their levels without
                // looking up the views again.
                rating1 = rating1iv.getDrawable();
                final ImageView rating2iv = (ImageView) 
                        v.findViewById(R.id.searchListStar2);
                rating2 = rating2iv.getDrawable();
                final ImageView rating3iv = (ImageView) 
                        v.findViewById(R.id.searchListStar3);
                rating3 = rating3iv.getDrawable();
                final ImageView rating4iv = (ImageView) 
                        v.findViewById(R.id.searchListStar4);
                rating4 = rating4iv.getDrawable();
                final ImageView rating5iv = (ImageView) 
                        v.findViewById(R.id.searchListStar5);
                rating5 = rating5iv.getDrawable();
                
                if (! showDistance) {
                    // INVISIBLE keeps the space these views take, so the rest of the row layout
                    // does not shift.
                    distance.setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.searchListDistanceMiles).setVisibility(View.INVISIBLE);
                }
                
                // Stores the Holder on the row so that later calls to get reuse it instead of
                // repeating the lookups.
                v.setTag(this);
            }
        }
    }
}
