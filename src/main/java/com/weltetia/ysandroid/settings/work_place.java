/*
 * Immutable pair of a display name and an id; the spinner shows the name while the caller reads
 * the id of the chosen entry.
 */
package com.weltetia.ysandroid.settings;

/**
 * Id and name of a choice shown in a spinner (work place, document or pay type, worker).
 */
public class work_place {

    private final String name;
    private final int id;

    public work_place(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // ArrayAdapter shows the text of toString
    @Override
    public String toString() {
        return name;
    }
}
