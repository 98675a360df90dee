/*
 * Lets the user edit a strain filter through a grid of image buttons that toggle their selected
 * state, then hands the edited setting back to the calling activity. onCreate reads the incoming
 * StrainFilterSetting from the intent, or uses a new default one, and marks the matching buttons
 * as selected. Clicks then change those selected states, with separate rules for the type group,
 * the week group and the remaining buttons. Accepting rebuilds a setting from the buttons and
 * returns it with RESULT_OK, while cancelling returns nothing. The buttons' selected states are
 * the only record of the edit, so getFilterSetting reads them straight from the views.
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

public class StrainFilterActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String EXTRA_FILTER_SETTING = "com.quavaren.fourtwenty101.FilterSetting";

    /**
     * All of these are assigned in onCreate, and every other method uses them, so none of those
     * methods may run before onCreate.
     */
    private ImageButton _typeAll;
    private ImageButton _typeSativa;
    private ImageButton _typeIndica;
    private ImageButton _typeHybrid;
    private ImageButton _photoperiod;
    private ImageButton _autoflower;
    private ImageButton _week6;
    private ImageButton _week7;
    private ImageButton _week8;
    private ImageButton _week9;
    private ImageButton _week10;
    private ImageButton _week11;
    private ImageButton _week12;
    private ImageButton _week13;
    private ImageButton _week14;
    private ImageButton _lowYield;
    private ImageButton _averageYield;
    private ImageButton _highYield;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strain_filter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
        // Up navigation enabled here is handled as a cancel in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        StrainFilterSetting filterSetting;
        // Without the extra a default StrainFilterSetting is used, so the screen opens with
        // whatever values that constructor sets.
        if (getIntent().hasExtra(EXTRA_FILTER_SETTING)) {
            filterSetting = getIntent().getParcelableExtra(EXTRA_FILTER_SETTING);
        } else {
            filterSetting = new StrainFilterSetting();
        }

        _typeAll = (ImageButton) findViewById(R.id.strainFilterViewAll);
        // Only the type button that equals the setting's type is selected, so the four type
        // buttons start with at most one of them selected.
        if (filterSetting.type == StrainFilterSetting.Type.ALL) {
            _typeAll.setSelected(true);
        }

        _typeSativa = (ImageButton) findViewById(R.id.strainFilterSativa);
        if (filterSetting.type == StrainFilterSetting.Type.SATIVA) {
            _typeSativa.setSelected(true);
        }

        _typeIndica = (ImageButton) findViewById(R.id.strainFilterIndica);
        if (filterSetting.type == StrainFilterSetting.Type.INDICA) {
            _typeIndica.setSelected(true);
        }

        _typeHybrid = (ImageButton) findViewById(R.id.strainFilterHybrid);
        if (filterSetting.type == StrainFilterSetting.Type.HYBRID) {
            _typeHybrid.setSelected(true);
        }

        _photoperiod = (ImageButton) findViewById(R.id.strainFilterPhotoperiod);
        if (filterSetting.isPhotoperiod) {
            _photoperiod.setSelected(true);
        }

        _autoflower = (ImageButton) findViewById(R.id.strainFilterAutoflower);
        if (filterSetting.isAutoflower) {
            _autoflower.setSelected(true);
        }

        _week6 = (ImageButton) findViewById(R.id.strainFilterWeek6);
        if (filterSetting.isWeek6) {
            _week6.setSelected(true);
        }

        _week7 = (ImageButton) findViewById(R.id.strainFilterWeek7);
        if (filterSetting.isWeek7) {
            _week7.setSelected(true);
        }

        _week8 = (ImageButton) findViewById(R.id.strainFilterWeek8);
        if (filterSetting.isWeek8) {
            _week8.setSelected(true);
        }

        _week9 = (ImageButton) findViewById(R.id.strainFilterWeek9);
        if (filterSetting.isWeek9) {
            _week9.setSelected(true);
        }

        _week10 = (ImageButton) findViewById(R.id.strainFilterWeek10);
        if (filterSetting.isWeek10) {
            _week10.setSelected(true);
        }

        _week11 = (ImageButton) findViewById(R.id.strainFilterWeek11);
        if (filterSetting.isWeek11) {
            _week11.setSelected(true);
        }

        _week12 = (ImageButton) findViewById(R.id.strainFilterWeek12);
        if (filterSetting.isWeek12) {
            _week12.setSelected(true);
        }

        _week13 = (ImageButton) findViewById(R.id.strainFilterWeek13);
        if (filterSetting.isWeek13) {
            _week13.setSelected(true);
        }

        _week14 = (ImageButton) findViewById(R.id.strainFilterWeek14);
        if (filterSetting.isWeek14) {
            _week14.setSelected(true);
        }

        _lowYield = (ImageButton) findViewById(R.id.strainFilterLowYield);
        if (filterSetting.isLowYield) {
            _lowYield.setSelected(true);
        }

        _averageYield = (ImageButton) findViewById(R.id.strainFilterAverageYield);
        if (filterSetting.isAverageYield) {
            _averageYield.setSelected(true);
        }

        _highYield = (ImageButton) findViewById(R.id.strainFilterHighYield);
        if (filterSetting.isHighYield) {
            _highYield.setSelected(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // This menu resource supplies the accept and cancel actions that onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.accept_and_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up navigation falls through to the cancel case, so leaving through the action bar
            // discards the edits just as the cancel action does.
            case android.R.id.home:
            case R.id.action_cancel:
                cancel();
                break;
            case R.id.action_accept:
                save();
                break;
            default:
                // Any other item goes to the superclass, and its return value is passed on.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the type buttons act as a radio group, the week buttons as a
        // group allowing one or none, and any other view simply toggles, which covers photoperiod,
        // autoflower and the three yield buttons.
        switch (v.getId()) {
            case R.id.strainFilterViewAll:
            case R.id.strainFilterSativa:
            case R.id.strainFilterIndica:
            case R.id.strainFilterHybrid:
                updateType(v);
                break;
            case R.id.strainFilterWeek6:
            case R.id.strainFilterWeek7:
            case R.id.strainFilterWeek8:
            case R.id.strainFilterWeek9:
            case R.id.strainFilterWeek10:
            case R.id.strainFilterWeek11:
            case R.id.strainFilterWeek12:
            case R.id.strainFilterWeek13:
            case R.id.strainFilterWeek14:
                updateFlowering(v);
                break;
            default:
                v.setSelected(!v.isSelected());
                break;
        }
    }

    /**
     * Clears all four type buttons and then selects the clicked one, so exactly one stays
     * selected; clicking the type that is already selected leaves it selected.
     */
    private void updateType(View v) {
        _typeAll.setSelected(false);
        _typeSativa.setSelected(false);
        _typeIndica.setSelected(false);
        _typeHybrid.setSelected(false);

        v.setSelected(true);
    }

    private void updateFlowering(View v) {
        // The prior state must be saved before the clearing below, because v is one of the nine
        // buttons being cleared. Example: with week8 on, tapping week10 clears week8 and turns
        // week10 on; tapping week10 again finds it on, so all nine end off.
        boolean selected = v.isSelected();

        _week6.setSelected(false);
        _week7.setSelected(false);
        _week8.setSelected(false);
        _week9.setSelected(false);
        _week10.setSelected(false);
        _week11.setSelected(false);
        _week12.setSelected(false);
        _week13.setSelected(false);
        _week14.setSelected(false);

        v.setSelected(!selected);
    }

    private void save() {
        // The launching intent is reused, so its other extras go back to the caller unchanged, and
        // the new setting replaces the incoming one under the same key.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_FILTER_SETTING, getFilterSetting());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void cancel() {
        // No data intent is set here, so the caller must keep its own earlier setting.
        setResult(RESULT_CANCELED);
        finish();
    }

    private StrainFilterSetting getFilterSetting() {
        StrainFilterSetting.Type type;
        // The buttons are checked in a fixed order and the first selected one wins; if none is
        // selected, the type falls through to HYBRID.
        if (_typeAll.isSelected()) {
            type = StrainFilterSetting.Type.ALL;
        } else if (_typeSativa.isSelected()) {
            type = StrainFilterSetting.Type.SATIVA;
        } else if (_typeIndica.isSelected()) {
            type = StrainFilterSetting.Type.INDICA;
        } else {
            type = StrainFilterSetting.Type.HYBRID;
        }

        // The argument order must match the StrainFilterSetting constructor exactly; most
        // arguments are booleans, so a swap would still compile.
        return new StrainFilterSetting(
                type,
                _photoperiod.isSelected(),
                _autoflower.isSelected(),
                _week6.isSelected(),
                _week7.isSelected(),
                _week8.isSelected(),
                _week9.isSelected(),
                _week10.isSelected(),
                _week11.isSelected(),
                _week12.isSelected(),
                _week13.isSelected(),
                _week14.isSelected(),
                _lowYield.isSelected(),
                _averageYield.isSelected(),
                _highYield.isSelected());
    }

}
