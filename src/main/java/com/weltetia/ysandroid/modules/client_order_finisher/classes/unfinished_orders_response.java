/*
 * Carries one poll of unfinished client orders back from getUnfinishedClientOrders: the order
 * documents, an error text that is empty on success, a flag saying whether the server reported a
 * change, and the two ids last_doc_id and gen_doc_change_id. When has_change is false, the list
 * stays empty, last_doc_id echoes the request value and gen_doc_change_id stays 0.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.classes;

import com.weltetia.ysandroid.modules.document_checker.classes.documents;

import java.util.ArrayList;

public class unfinished_orders_response {
    private long last_doc_id = 0;
    private long gen_doc_change_id = 0;
    /**
     * When false, the task leaves data as an empty list and does not read new ids from the server.
     */
    private boolean has_change = false;
    private ArrayList<documents> data = new ArrayList<>();
    private String error = "";
    public unfinished_orders_response(ArrayList<documents> Data ,  boolean HasChange , long LAST_DOC_ID , long GEN_DOC_CHANGE_ID, String Error){
        data = Data;
        error = Error;
        has_change = HasChange;
        last_doc_id = LAST_DOC_ID;
        gen_doc_change_id = GEN_DOC_CHANGE_ID;

    }

    public String getError() {
        return error;
    }

    public ArrayList<documents> getData() {

        return data;
    }

    public boolean isHas_change() {
        return has_change;
    }

    public long getLast_doc_id() {
        return last_doc_id;
    }

    public long getGen_doc_change_id() {
        return gen_doc_change_id;
    }

    public void setData(ArrayList<documents> data) {
        this.data = data;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setHas_change(boolean has_change) {
        this.has_change = has_change;
    }

    public void setLast_doc_id(long last_doc_id) {
        this.last_doc_id = last_doc_id;
    }

    public void setGen_doc_change_id(long gen_doc_change_id) {
        this.gen_doc_change_id = gen_doc_change_id;
    }
}
