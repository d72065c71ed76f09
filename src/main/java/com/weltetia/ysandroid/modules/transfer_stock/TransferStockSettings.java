/*
 * Holds the transfer module's settings in one lazily created, process-wide instance. Fields cache
 * input mode, close method, last search text and the last source and destination store ids. Each
 * setter updates its field and saves to a private SharedPreferences file with apply, which writes
 * asynchronously. init must run before any setter, since setters write through sharedPrefs, which
 * only init assigns. Getters called before init return Java defaults: null mode and text, and 0
 * for the ints.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.ysandroid.R;

public class TransferStockSettings {
    private static TransferStockSettings instance;

    private SharedPreferences sharedPrefs;

    private static final String SHARED_PREFERENCE_INPUT_MODE = "INPUT_MODE";
    private static final String SHARED_PREFERENCE_CLOSE_METHOD = "CLOSE_METHOD";
    private static final String SHARED_PREFERENCE_LAST_SEARCHED_STRING = "LAST_SEARCHED_STRING";
    private static final String SHARED_PREFERENCE_LAST_SELECTED_FROM_STORE_ID = "LAST_SELECTED_FROM_STORE_ID";
    private static final String SHARED_PREFERENCE_LAST_SELECTED_TO_STORE_ID = "LAST_SELECTED_TO_STORE_ID";

    public static TransferStockSettings getInstance() {
        if (instance == null) {
            instance = new TransferStockSettings();
        }
        return instance;
    }

    private TransferStockSettings() {
    }

    private InputMode inputMode;
    private int closeMethod;

    private String lastSearchedString;
    private int lastSelectedFromStoreId;
    private int lastSelectedToStoreId;

    public void init(Context context) {
        sharedPrefs = context.getSharedPreferences(context.getString(R.string.settings_transfer_stock), Context.MODE_PRIVATE);
        // A missing key gives STANDARD; any stored string other than "STANDARD" maps to TERMINAL.
        inputMode = sharedPrefs.getString(SHARED_PREFERENCE_INPUT_MODE, "STANDARD").equals("STANDARD") ? InputMode.STANDARD : InputMode.TERMINAL;
        // Stored as an int; defaults to DIRECT (2), and any other stored number is kept as read.
        closeMethod = sharedPrefs.getInt(SHARED_PREFERENCE_CLOSE_METHOD, CloseMethod.DIRECT);
        lastSearchedString = sharedPrefs.getString(SHARED_PREFERENCE_LAST_SEARCHED_STRING, "");
        // Both store ids read as -1 when nothing has been saved.
        lastSelectedFromStoreId = sharedPrefs.getInt(SHARED_PREFERENCE_LAST_SELECTED_FROM_STORE_ID, -1);
        lastSelectedToStoreId = sharedPrefs.getInt(SHARED_PREFERENCE_LAST_SELECTED_TO_STORE_ID, -1);
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public int getCloseMethod() {
        return closeMethod;
    }

    /**
     * A null mode stores null in the field, writes no key and still applies an empty edit.
     */
    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (inputMode == InputMode.STANDARD) {
            editor.putString(SHARED_PREFERENCE_INPUT_MODE, "STANDARD");
        }
        else if (inputMode == InputMode.TERMINAL) {
            editor.putString(SHARED_PREFERENCE_INPUT_MODE, "TERMINAL");
        }
        editor.apply();
    }

    /**
     * Any int is accepted and persisted; only the CloseMethod constants are compared against
     * elsewhere.
     */
    public void setCloseMethod(int closeMethod) {
        this.closeMethod = closeMethod;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SHARED_PREFERENCE_CLOSE_METHOD, closeMethod);
        editor.apply();
    }

    public String getLastSearchedString() {
        return lastSearchedString;
    }

    public void setLastSearchedString(String lastSearchedString) {
        this.lastSearchedString = lastSearchedString;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFERENCE_LAST_SEARCHED_STRING, lastSearchedString);
        editor.apply();
    }

    public int getLastSelectedFromStoreId() {
        return lastSelectedFromStoreId;
    }

    public int getLastSelectedToStoreId() {
        return lastSelectedToStoreId;
    }

    public void setLastSelectedFromStoreId(int lastSelectedFromStoreId) {
        this.lastSelectedFromStoreId = lastSelectedFromStoreId;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SHARED_PREFERENCE_LAST_SELECTED_FROM_STORE_ID, lastSelectedFromStoreId);
        editor.apply();
    }

    public void setLastSelectedToStoreId(int lastSelectedToStoreId) {
        this.lastSelectedToStoreId = lastSelectedToStoreId;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SHARED_PREFERENCE_LAST_SELECTED_TO_STORE_ID, lastSelectedToStoreId);
        editor.apply();
    }

    public enum InputMode {
        STANDARD,
        TERMINAL
    }

    /**
     * Plain int constants, stored directly with putInt and compared with ==.
     */
    public final class CloseMethod {
        public static final int DIRECT = 2;
        public static final int REQUEST = 3;
    }
}
