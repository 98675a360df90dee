/*
 * Fragment that shows a coupon string passed in through its arguments. It is created with
 * newInstance, and onCreateView reads the argument back and puts it in the coupon text view. When
 * the argument is missing or empty, it only logs the fact and leaves the text view as the layout
 * defines it.
 */
package com.quavaren.fourtwenty101;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CouponFragment extends Fragment {
    private static final String ARG_COUPON = "coupon";

    /**
     * Uses arguments instead of a constructor parameter so the coupon survives when the system
     * recreates the fragment.
     */
    public static CouponFragment newInstance(String coupon) {
        CouponFragment fragment = new CouponFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_COUPON, coupon); 
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon, container, false);
        
        Bundle args = getArguments();
        // A null coupon passed to newInstance still counts as present here and reaches the empty
        // check below.
        if (args != null && args.containsKey(ARG_COUPON)) {
        	String coupon = args.getString(ARG_COUPON);
        	if (TextUtils.isEmpty(coupon)) {
        		Log.d(CouponFragment.class.getSimpleName(), "Empty Coupon");
        	} else { //Make sure there is actual text
        		Log.d(CouponFragment.class.getSimpleName(), "Have Coupon");
        		TextView couponText = (TextView) view.findViewById(R.id.couponText);
        		couponText.setText(coupon);
        	}
        } else {
    		Log.d(CouponFragment.class.getSimpleName(), "No Coupon Arg");
        }
        
        return view;
    }
}
