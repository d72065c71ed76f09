/*
 * Tree node for a stock group. The id, name and checked flag are fixed, while subgroups are added
 * afterwards through the list that groupData returns, as GroupsReturnData does while parsing.
 */
package com.weltetia.ysandroid.global_threads;

import java.util.ArrayList;

/**
 * One stock group of the active-groups tree: its id, name, whether it is active for sale, and its
 * subgroups.
 */
public class GroupData {
    private final int id;
    private final String name;
    private final boolean checked;
    /**
     * Starts empty and is never replaced, so callers that add to the returned list change this
     * node.
     */
    private final ArrayList<GroupData> groups = new ArrayList<>();

    public GroupData(int id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The live list of subgroups.
     */
    public ArrayList<GroupData> groupData() {
        return groups;
    }
}
