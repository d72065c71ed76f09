/*
 * Holds one client object's id, code, name and address. The id is fixed at construction, while
 * code, name and address can be changed later through their setters, so a copy passed along as an
 * extra can be edited without touching its identity.
 */
package com.weltetia.ysandroid.application.models;

import java.io.Serializable;

/**
 * One object (site) of a client, as selbuy_objects_get lists it. Serializable, since it is
 * handed to ActivityClientObjectDetails as the "clientObject" extra.
 */
public class ClientObject implements Serializable {
    private int id;
    private String code;
    private String name;
    private String address;

    public ClientObject(int id, String code, String name, String address) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.address = address;
    }

    /**
     * The id has no setter, so it identifies the object for its whole life.
     */
    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
