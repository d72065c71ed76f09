/*
 * Result of a basic validation call, holding the validated data, an error text, the raw exception
 * text, currency info and a user id.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.YsMobileApp;

import org.json.JSONObject;

public class BasicValidationReturnData {
    private final String validate_data;
    private final String error;
    private final String original_exception;
    private YsMobileApp.valutaInfoObj valutaInfo;
    private int user_id;

    public BasicValidationReturnData(String validate_data, String error, String original_exception, JSONObject jsonObject) {
        this.validate_data = validate_data;
        this.error = error;
        this.original_exception = original_exception;

        try {
            // If building the currency info from the JSON fails for any reason, the failure is
            // ignored and getValutaInfo returns null.
            valutaInfo = new YsMobileApp.valutaInfoObj(jsonObject);
        } catch (Exception ignored) {}
    }

    /**
     * The error-only form never builds currency info, so getValutaInfo is null here too.
     */
    public BasicValidationReturnData (String error) {
        this.validate_data = null;
        this.error = error;
        this.original_exception = "";
    }

    public String getValidate_data() {
        return validate_data;
    }

    public String getError() {
        return error;
    }

    public YsMobileApp.valutaInfoObj getValutaInfo() {
        return valutaInfo;
    }

    public int getUser_id() {
        return user_id;
    }

    /**
     * The user id is not set by either constructor; it stays 0 until this setter is called.
     */
    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
