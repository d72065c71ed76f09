/*
 * A named page holding a lazily created list of GroupData; GroupsInfo is a public hook that
 * callers set to supply selected group ids.
 */
package com.weltetia.ysandroid.global_threads;

import java.util.ArrayList;

public class PageData {
    private ArrayList<GroupData> groups=null;
    private final String name;
    public GroupsInfoI GroupsInfo;

    public PageData(String _name) {
        name = _name;
    }

    public String getName() {
        return name;
    }

    public void addGroup(GroupData group) {
        if (groups == null)
            groups = new ArrayList<>();

        this.groups.add(group);
    }

    /**
     * Never returns null. It creates and keeps an empty list, so groups added later go into the
     * list already returned.
     */
    public ArrayList<GroupData> getGroups() {
        if (groups==null)  {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public interface GroupsInfoI {
        ArrayList<Integer> getSelectedGroups();
    }
}
