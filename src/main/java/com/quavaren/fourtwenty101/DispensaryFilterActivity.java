/*
 * Shows a screen of toggle image buttons for editing a FilterSetting that the launching intent
 * supplies, and hands the edited setting back to the caller. onCreate reads the setting from the
 * intent, or uses a new default one when the extra is absent. It finds each button and selects the
 * ones that match, after which the buttons' selected states are the only record of the user's
 * choices. Views handed to onClick update those states: distance buttons and type buttons each act
 * as a one-of-four group, and any other view flips its own state. Accept rebuilds a FilterSetting
 * from the states and returns it with RESULT_OK, while Cancel, the Up arrow and Back return
 * RESULT_CANCELED with no data.
 */
package com.quavaren.fourtwenty101;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.quavaren.fourtwenty101.FilterSetting.Distance;
import com.quavaren.fourtwenty101.FilterSetting.Type;

public class DispensaryFilterActivity extends ActionBarActivity implements View.OnClickListener {
    
    /**
     * The same key is read from the incoming intent and written to the result intent, so callers
     * both send and receive the setting under it.
     */
    public static final String EXTRA_FILTER_SETTING = "com.quavaren.fourtwenty101.FilterSetting";
    
    private ImageButton _distanceLess5;
    private ImageButton _distanceLess20;
    private ImageButton _distanceLess50;
    private ImageButton _distanceMore50;
    private ImageButton _typeAll;
    private ImageButton _typeDispensary;
    private ImageButton _typeDelivery;
    private ImageButton _typeDoctor;
    private ImageButton _labTested;
    private ImageButton _takesCreditCards;
    private ImageButton _atm;
    private ImageButton _security;
    private ImageButton _accessible;
    private ImageButton eighteenPlusButton;
    private ImageButton twentyOnePlusButton;
    private ImageButton _coupon;
    private ImageButton _vendorsOk;
    private ImageButton _organic;
    private ImageButton _photos;
    
    /**
     * No button shows this flag, so it passes from the incoming setting to the result unchanged.
     * It stays false when the intent has no setting.
     */
    private boolean _useFeaturedLevel = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispensary_filter);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final FilterSetting filterSetting;
        // Without the extra, the default FilterSetting's field values decide which buttons start
        // selected.
        if (getIntent().hasExtra(EXTRA_FILTER_SETTING)) {
            filterSetting = getIntent().getParcelableExtra(EXTRA_FILTER_SETTING);
            _useFeaturedLevel = filterSetting.useFeaturedLevel;
        } else {
            filterSetting = new FilterSetting();
        }
        
        // Each button starts unselected, and only the one matching the incoming value is selected,
        // so at most one per group starts on.
        _distanceLess5 = (ImageButton) findViewById(R.id.searchFilterLess5);
        if (filterSetting.distance == Distance.LESS_THAN_5) {
            _distanceLess5.setSelected(true);
        }
        _distanceLess20 = (ImageButton) findViewById(R.id.searchFilterLess20);
        if (filterSetting.distance == Distance.LESS_THAN_20) {
            _distanceLess20.setSelected(true);
        }
        _distanceLess50 = (ImageButton) findViewById(R.id.searchFilterLess50);
        if (filterSetting.distance == Distance.LESS_THAN_50) {
            _distanceLess50.setSelected(true);
        }
        _distanceMore50 = (ImageButton) findViewById(R.id.searchFilterMore50);
        if (filterSetting.distance == Distance.MORE_THAN_50) {
            _distanceMore50.setSelected(true);
        }
        
        _typeAll = (ImageButton) findViewById(R.id.searchFilterAllListings);
        if (filterSetting.type == Type.ALL) {
            _typeAll.setSelected(true);
        }
        _typeDispensary = (ImageButton) findViewById(R.id.searchFilterDispensaries);
        if (filterSetting.type == Type.DISPENSARY) {
            _typeDispensary.setSelected(true);
        }
        _typeDelivery = (ImageButton) findViewById(R.id.searchFilterDeliveries);
        if (filterSetting.type == Type.DELIVERY) {
            _typeDelivery.setSelected(true);
        }
        _typeDoctor = (ImageButton) findViewById(R.id.searchFilterDoctors);
        if (filterSetting.type == Type.DOCTOR) {
            _typeDoctor.setSelected(true);
        }
        
        _labTested = (ImageButton) findViewById(R.id.searchFilterLabTested);
        if (filterSetting.isLabTested) {
            _labTested.setSelected(true);
        }
        _takesCreditCards = (ImageButton) findViewById(R.id.searchFilterTakesCC);
        if (filterSetting.takesCreditCards) {
            _takesCreditCards.setSelected(true);
        }
        _atm = (ImageButton) findViewById(R.id.searchFilterAtm);
        if (filterSetting.hasAtm) {
            _atm.setSelected(true);
        }
        _security = (ImageButton) findViewById(R.id.searchFilterSecurity);
        if (filterSetting.hasSecurity) {
            _security.setSelected(true);
        }
        _accessible = (ImageButton) findViewById(R.id.searchFilterAccessible);
        if (filterSetting.isAccessible) {
            _accessible.setSelected(true);
        }
        eighteenPlusButton = (ImageButton) findViewById(R.id.searchFilter18);
        if (filterSetting.is18Plus) {
            eighteenPlusButton.setSelected(true);
        }
        twentyOnePlusButton = (ImageButton) findViewById(R.id.searchFilter21);
        if (filterSetting.is21Plus) {
            twentyOnePlusButton.setSelected(true);
        }
        _coupon = (ImageButton) findViewById(R.id.searchFilterCoupon);
        if (filterSetting.hasCoupons) {
            _coupon.setSelected(true);
        }
        
        _vendorsOk = (ImageButton) findViewById(R.id.searchFilterVendorsOk);
        if (filterSetting.vendorsOk) {
            _vendorsOk.setSelected(true);
        }
        _organic = (ImageButton) findViewById(R.id.searchFilterOrganic);
        if (filterSetting.isOrganic) {
            _organic.setSelected(true);
        }
        _photos = (ImageButton) findViewById(R.id.searchFilterPhotos);
        if (filterSetting.hasPhotos) {
            _photos.setSelected(true);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back is handled like Cancel, so any edits are dropped and the caller receives
        // RESULT_CANCELED.
        cancel();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.accept_and_cancel, menu);
        
        // Returning true makes the inflated accept and cancel items appear.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate falls through to the same branch as Cancel.
            case android.R.id.home:
            case R.id.action_cancel:
                cancel();
                break;
            
            case R.id.action_accept:
                save();
                break;
            
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    @Override
    public void onClick(View v) {
        // Distance and type ids are routed to group handlers. Every other id, including ones not
        // listed here, lands in the default branch.
        switch(v.getId()) {
            case R.id.searchFilterLess5:
            case R.id.searchFilterLess20:
            case R.id.searchFilterLess50:
            case R.id.searchFilterMore50:
                updateDistance(v);
                break;
    
            case R.id.searchFilterAllListings:
            case R.id.searchFilterDispensaries:
            case R.id.searchFilterDeliveries:
            case R.id.searchFilterDoctors:
                updateType(v);
                break;
            
            // Feature toggles such as lab tested or ATM are independent, so a click just inverts
            // the clicked view's state.
            default:
                v.setSelected(!v.isSelected());
                break;
        }
    }
    
    /**
     * All four are cleared and then the clicked one is set. Exactly one stays selected, and
     * clicking an already selected button leaves it selected.
     */
    private void updateDistance(View v) {
        _distanceLess5.setSelected(false);
        _distanceLess20.setSelected(false);
        _distanceLess50.setSelected(false);
        _distanceMore50.setSelected(false);
        
        v.setSelected(true);
    }
    
    private void updateType(View v) {
        _typeAll.setSelected(false);
        _typeDispensary.setSelected(false);
        _typeDelivery.setSelected(false);
        _typeDoctor.setSelected(false);
        
        v.setSelected(true);
    }
    
    private void save() {
        // The launching intent is reused, so any other extras it carried travel back. Only the
        // filter extra is overwritten.
        Intent retValue = getIntent();
        retValue.putExtra(EXTRA_FILTER_SETTING, getFilterSetting());
        setResult(RESULT_OK, retValue);
        finish();
    }
    
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private FilterSetting getFilterSetting() {
        Distance distance;
        // The first selected button in this order decides the distance. If none is selected, for
        // example because the starting value matched no button, the else branch yields
        // MORE_THAN_50.
        if (_distanceLess5.isSelected()) {
            distance = Distance.LESS_THAN_5;
        } else if (_distanceLess20.isSelected()) {
            distance = Distance.LESS_THAN_20;
        } else if (_distanceLess50.isSelected()) {
            distance = Distance.LESS_THAN_50;
        } else {
            distance = Distance.MORE_THAN_50;
        }
        
        Type type;
        // Works like the distance chain: the first selected button wins, and with none selected
        // the result is DOCTOR.
        if (_typeAll.isSelected()) {
            type = Type.ALL;
        } else if (_typeDispensary.isSelected()) {
            type = Type.DISPENSARY;
        } else if (_typeDelivery.isSelected()) {
            type = Type.DELIVERY;
        } else {
            type = Type.DOCTOR;
        }
        
        // The arguments are positional, so reordering these button reads changes which
        // FilterSetting field each value lands in.
        return new FilterSetting(
                _useFeaturedLevel,
                distance,
                type,
                _labTested.isSelected(),
                _takesCreditCards.isSelected(),
                _atm.isSelected(),
                _security.isSelected(),
                _accessible.isSelected(),
                eighteenPlusButton.isSelected(),
                twentyOnePlusButton.isSelected(),
                _coupon.isSelected(),
                _vendorsOk.isSelected(),
                _organic.isSelected(),
                _photos.isSelected());
    }
}
