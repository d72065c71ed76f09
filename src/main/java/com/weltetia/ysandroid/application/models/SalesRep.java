/*
 * Pairs a sales representative's id with the name shown for it; both are set only by the
 * constructor, since there are no setters.
 */
package com.weltetia.ysandroid.application.models;

/**
 * A sales representative (distributor) as get_DistributorInfo lists it.
 */
public class SalesRep {
    private int id;
    private String name;

    public SalesRep(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
