/*
 * Bundles the result of one order monitor query: whether anything changed, groups of orders, the
 * requestData each status was fetched with, and an error message. The no-argument constructor
 * starts with empty lists, an empty error string and no changes, so addStatus can be called at
 * once. The other constructor stores the references it is given without copying them.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import java.util.ArrayList;

public class returnData {

    /**
     * Each inner list is one group of orders.
     */
    private ArrayList<ArrayList<orders>> data;
    private ArrayList<requestData> statues;
    private Boolean has_changes;
    private String error_information;
    private ArrayList<orders> orders;

    public returnData(Boolean has_changes, ArrayList<ArrayList<orders>> data,ArrayList<requestData> statues, String error_information) {
        this.has_changes = has_changes;
        this.data = data;
        this.statues = statues;
        this.error_information = error_information;
    }

    public returnData(){
        this.statues= new ArrayList<requestData>();
        this.data= new ArrayList<ArrayList<orders>> ();
        this.error_information ="";
        this.has_changes = false;
    }

    public ArrayList<ArrayList<orders>> getData() {
        return data;
    }

    public ArrayList<requestData>  getStatues() {
        return statues;
    }

    public Boolean getHas_changes() {
        return has_changes;
    }

    public String getError_information() {
        return error_information;
    }

    public void setData(ArrayList<ArrayList<orders>>  data) {
        this.data = data;
    }

    public void setError_information(String error_information) {
        this.error_information = error_information;
    }

    public void setHas_changes(Boolean has_changes) {
        this.has_changes = has_changes;
    }

    public void setStatues(ArrayList<requestData> statues) {
        this.statues = statues;
    }

    /**
     * Appends to the current statues list, which must be non-null; after the four-argument
     * constructor that is whatever list the caller passed.
     */
    public void addStatus(requestData item)
    {
        this.statues.add(item);
    }
}
