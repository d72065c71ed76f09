/*
 * Keeps the chosen price index in memory and in a private SharedPreferences file, through one
 * lazily created shared object. init must be called first to bind the preferences and load the
 * stored index, which defaults to 0.
 */
package com.weltetia.ysandroid.modules.price_check;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.ysandroid.R;

public class PriceCheckSettings {
    private static final String SHARED_PREFERENCE_PRICE_SPINNER_INDEX = "PRICE_SPINNER_INDEX";

    private static PriceCheckSettings instance = null;

    private int priceSpinnerIndex;

    private SharedPreferences sharedPrefs;

    public static PriceCheckSettings getInstance() {
        if (instance == null) {
            instance = new PriceCheckSettings();
        }

        return instance;
    }

    private PriceCheckSettings() {
    }

    public void init(Context context) {
        sharedPrefs = context.getSharedPreferences(context.getString(R.string.settings_price_check), Context.MODE_PRIVATE);
        priceSpinnerIndex = sharedPrefs.getInt(SHARED_PREFERENCE_PRICE_SPINNER_INDEX, 0);
    }

    public int getPriceSpinnerIndex() {
        return priceSpinnerIndex;
    }

    /**
     * Updates the value in memory at once and writes the preference with apply, which saves it in
     * the background.
     */
    public void setPriceSpinnerIndex(int priceSpinnerIndex) {
        this.priceSpinnerIndex = priceSpinnerIndex;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SHARED_PREFERENCE_PRICE_SPINNER_INDEX, priceSpinnerIndex);
        editor.apply();
    }
}
