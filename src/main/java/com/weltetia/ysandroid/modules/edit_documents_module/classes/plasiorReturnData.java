/*
 * Carries the result of one list fetch: an error string, a list of work_place entries and a type
 * tag taken from the constants below. Each fetching task starts from an instance with an empty
 * list and its own tag, then swaps in the proxy's result.
 */
package com.weltetia.ysandroid.modules.edit_documents_module.classes;

import com.weltetia.ysandroid.settings.work_place;

import java.util.ArrayList;

public class plasiorReturnData {
    private String error;
    private ArrayList<work_place> workers;
    /**
     * Fixed at construction, while the error and the list can still be replaced through the
     * setters.
     */
    private final int type;

    public final static int plasior = 0;
    public final static int sellrep = 1;
    public final static int izpylnitel = 2;


    public plasiorReturnData(String error, ArrayList<work_place> workers, int type) {
        this.error = error;
        this.workers = workers;
        this.type = type;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setWorkers(ArrayList<work_place> workers) {
        this.workers = workers;
    }

    public ArrayList<work_place> getWorkers() {
        return workers;
    }

    public int getType() {
        return type;
    }
}
