package com.weltetia.ysandroid.application.models;

import java.util.ArrayList;

/**
 * Package-private holder that pairs a list of availability entries with an error text.
 */
class CheckGStockAvailabilityReturnData {
    private ArrayList<CheckGStockAvailabilityData> data;
    private String error;
}
