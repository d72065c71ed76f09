/*
 * Holds one comment entry (name, id, selection flag, type, quantity and the id of the sale record
 * it belongs to) and turns it into a JSONObject whose keys match the field names.
 */
package com.weltetia.ysandroid.modules.sale.common;

import org.json.JSONException;
import org.json.JSONObject;

public class freeComment {

    private String name;
    private long id;
    private boolean selected;
    private int comment_type;
    private int quantity;
    private long sellbuy_id;

    public freeComment(String name, long id, boolean selected, int comment_type, int quantity, long sellbuy_id) {

        this.name = name;
        this.id = id;
        this.selected = selected;
        this.comment_type = comment_type;
        this.quantity = quantity;
        this.sellbuy_id = sellbuy_id;
    }

    /**
     * Each put has its own try, so an exception on one key is printed and the remaining keys are
     * still written. A null name leaves no "name" key, as org.json treats a null value as removing
     * the key.
     */
    public JSONObject toJSON() {
            JSONObject jObject = new JSONObject();

            try {
                jObject.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jObject.put("selected", selected);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jObject.put("comment_type", comment_type);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jObject.put("quantity", quantity);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jObject.put("sellbuy_id", sellbuy_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }



            return jObject;
    }

}
