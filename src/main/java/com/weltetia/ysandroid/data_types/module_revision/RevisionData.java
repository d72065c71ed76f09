/*
 * Turns the revision JSON into a list of stock entries, one per element of its data array, kept in
 * the same order.
 */
package com.weltetia.ysandroid.data_types.module_revision;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The pending revision's lines, as sent by StocksInfo/Revision_data in its "data" array.
 */
public class RevisionData
{
    private final ArrayList<RevisionStockListEntry> stockListEntries = new ArrayList<>();

    public RevisionData(JSONObject jsonRevisionData) throws JSONException
    {
        // A missing data array throws JSONException, and so does any element that is not an
        // object.
        JSONArray jArr = jsonRevisionData.getJSONArray("data");

        for (int i = 0; i < jArr.length(); i++)
        {
            stockListEntries.add(new RevisionStockListEntry(jArr.getJSONObject(i)));
        }
    }

    public ArrayList<RevisionStockListEntry> getStockListEntries()
    {
        return stockListEntries;
    }
}
