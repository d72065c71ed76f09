/*
 * Holds the revision module's settings in one process-wide instance that caches each value in a
 * field. init reads every value from a private SharedPreferences file, using defaults where a key
 * is absent. Getters return the cached fields, and each setter updates its field and then writes
 * it back with apply(). init must run before any setter, because sharedPrefs is null until then.
 * Getters called before init return Java defaults (null, 0, false).
 */
package com.weltetia.ysandroid.modules.revision;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.ysandroid.R;

public class RevisionSettings {

    public enum InputMode {
        STANDARD,
        TERMINAL
    }

    // Shared preference constants
    private static final String SHARED_PREFERENCE_INPUT_MODE = "INPUT_MODE";
    /**
     * These key strings are stored in the file named by R.string.settings_revision. Renaming a key
     * makes previously saved values unreachable, so init falls back to the default.
     */
    private static final String SHARED_PREFERENCE_PRICE_SPINNER_INDEX = "PRICE_SPINNER_INDEX";
    private static final String SHARED_PREFERENCE_FILTER_OPERATOR = "FILTER_OPERATOR";
    private static final String SHARED_PREFERENCE_FILTER_DEVICE_NAME = "FILTER_DEVICE_NAME";
    private static final String SHARED_PREFERENCE_LAST_SELECTED_STORE_ID = "LAST_SELECTED_STORE_ID";
    private static final String SHARED_PREFERENCE_SHOW_ONLY_STOCKS_WITH_DIFFERENCE = "SHOW_ONLY_STOCKS_WITH_DIFFERENCE";

    /**
     * The instance is created lazily and then reused for the rest of the process, so it outlives
     * any single activity.
     */
    private static RevisionSettings instance;

    private SharedPreferences sharedPrefs;

    private  InputMode inputMode;
    private int priceSpinnerIndex;
    private boolean filterOperator;
    private boolean filterDeviceName;
    private int lastSelectedStoreId;
    private boolean showOnlyStocksWithDifference;

    /**
     * Creation is not synchronized. The shown callers use it from activity callbacks.
     */
    public static RevisionSettings getInstance() {

        if (instance == null)
            instance = new RevisionSettings();

        return instance;
    }

    /**
     * Fields keep their Java defaults until init is called.
     */
    private RevisionSettings() {

    }

    /**
     * Every call re-reads all keys and overwrites the cached fields, so calling it on each
     * onCreate reloads whatever was last saved.
     */
    public void init(Context context) {
        sharedPrefs = context.getSharedPreferences(context.getString(R.string.settings_revision), Context.MODE_PRIVATE);

        String inputMode = sharedPrefs.getString(SHARED_PREFERENCE_INPUT_MODE, "STANDARD");
        // Any stored string other than "STANDARD" maps to TERMINAL, and a missing key yields
        // STANDARD.
        this.inputMode = inputMode.equals("STANDARD") ? InputMode.STANDARD : InputMode.TERMINAL ;

        // The default is index 3 when no index has been saved yet.
        this.priceSpinnerIndex = sharedPrefs.getInt(SHARED_PREFERENCE_PRICE_SPINNER_INDEX, 3);

        // Both filters default to on, show-only-difference defaults to off, and the store id is -1
        // when none has been saved.
        this.filterOperator = sharedPrefs.getBoolean(SHARED_PREFERENCE_FILTER_OPERATOR, true);
        this.filterDeviceName = sharedPrefs.getBoolean(SHARED_PREFERENCE_FILTER_DEVICE_NAME, true);

        this.showOnlyStocksWithDifference = sharedPrefs.getBoolean(SHARED_PREFERENCE_SHOW_ONLY_STOCKS_WITH_DIFFERENCE, false);

        this.lastSelectedStoreId = sharedPrefs.getInt(SHARED_PREFERENCE_LAST_SELECTED_STORE_ID, -1);
    }

    public InputMode getInputMode() {
        return inputMode;
    }
    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;

        // A null mode matches neither branch, so the field becomes null while the stored string
        // stays as it was, and the next init restores the old mode.
        SharedPreferences.Editor ed = sharedPrefs.edit();
        if (inputMode == InputMode.STANDARD) {
            ed.putString(SHARED_PREFERENCE_INPUT_MODE, "STANDARD");
        }
        else if (inputMode == InputMode.TERMINAL) {
            ed.putString(SHARED_PREFERENCE_INPUT_MODE, "TERMINAL");
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        ed.apply();
    }

    public int getPriceSpinnerIndex() {
        return priceSpinnerIndex;
    }
    public void setPriceSpinnerIndex(int priceSpinnerIndex) {
        // No range check is made, so any int is persisted and later handed to the spinner as is.
        this.priceSpinnerIndex = priceSpinnerIndex;

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt(SHARED_PREFERENCE_PRICE_SPINNER_INDEX, priceSpinnerIndex);
        ed.apply();
    }

    public boolean isFilterOperator() {
        return filterOperator;
    }
    public void setFilterOperator(boolean filterOperator) {
        this.filterOperator = filterOperator;

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(SHARED_PREFERENCE_FILTER_OPERATOR, filterOperator);
        ed.apply();
    }

    public boolean isFilterDeviceName() {
        return filterDeviceName;
    }
    public void setFilterDeviceName(boolean filterDeviceName) {
        this.filterDeviceName = filterDeviceName;

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(SHARED_PREFERENCE_FILTER_DEVICE_NAME, filterDeviceName);
        ed.apply();
    }

    public int getLastSelectedStoreId() {
        return lastSelectedStoreId;
    }
    public void setLastSelectedStoreId(int lastSelectedStoreId) {
        // -1 is what init returns when no store id has been saved.
        this.lastSelectedStoreId = lastSelectedStoreId;

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt(SHARED_PREFERENCE_LAST_SELECTED_STORE_ID, lastSelectedStoreId);
        ed.apply();
    }

    public boolean getShowOnlyStocksWithDifference() {
        return showOnlyStocksWithDifference;
    }

    public void setShowOnlyStocksWithDifference(boolean showOnlyStocksWithDifference) {
        this.showOnlyStocksWithDifference = showOnlyStocksWithDifference;

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(SHARED_PREFERENCE_SHOW_ONLY_STOCKS_WITH_DIFFERENCE, this.showOnlyStocksWithDifference);
        ed.apply();
    }
}
