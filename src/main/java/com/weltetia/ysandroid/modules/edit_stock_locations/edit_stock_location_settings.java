/*
 * Lets the user pick the search type held in GlobalSettings.EditStockLocationSettings. initView
 * checks the radio button that matches the stored value. The choice is written back and saved only
 * when the back image is tapped, which also closes the activity. Checking a radio button by itself
 * stores nothing.
 */
package com.weltetia.ysandroid.modules.edit_stock_locations;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;

public class edit_stock_location_settings extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private ImageView back;
    private RadioGroup barcode_or_katnumber_searchRG;
    private RadioButton barcodeSearch, katNumberSearch;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_stocks_location_settings);

        context = this;
        initView();
    }

    private void initView() {

        barcode_or_katnumber_searchRG = (RadioGroup) findViewById(R.id.search_input_type);
        barcodeSearch = (RadioButton) findViewById(R.id.barcodeSearch);
        katNumberSearch = (RadioButton) findViewById(R.id.katNumberSearch);
        back = (ImageView) findViewById(R.id.options_back_button);

        // Any value other than 0 checks the catalogue-number button; a stored 3, for example,
        // shows as catalogue search and is saved back as 1 on exit.
        if (GlobalSettings.EditStockLocationSettings.getSearchType() == 0) {
            barcodeSearch.setChecked(true);
        } else {
            katNumberSearch.setChecked(true);
        }

        barcode_or_katnumber_searchRG.setOnCheckedChangeListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == back.getId()) {
            SaveAndExit();
        }
    }

    private void SaveAndExit() {
        // 0 = search by barcode, 1 = search by catalogue number
        if (barcodeSearch.isChecked()) {
            GlobalSettings.EditStockLocationSettings.setSearchType(0);

        } else {
            GlobalSettings.EditStockLocationSettings.setSearchType(1);
        }
        // The in-memory value is changed first, then persisted with this activity as context, and
        // only after that does finish close the screen.
        GlobalSettings.SaveSettings(context);
        this.finish();
    }
}
