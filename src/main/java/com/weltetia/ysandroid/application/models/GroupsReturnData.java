/*
 * Parses the stock-groups answer into a list of pages, each holding a tree of groups. The
 * constructor checks the error text first, then walks every page in order and hands each top-level
 * group to readGroup, which recurses into subgroups. The pages are built once and then read
 * through getPages.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.GroupData;
import com.weltetia.ysandroid.global_threads.PageData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The answer of "get_all_stocks_group": {Error, Data:[{Name, Groups:[group]}]}, one entry per
 * page, where group = {Id, Name, Checked, Groups:[group]}.
 */
public class GroupsReturnData {
    private final ArrayList<PageData> pages = new ArrayList<>();

    public GroupsReturnData(JSONObject obj) throws Exception {
        String err = MethodProxy.checkStringGlobal(obj.getString("Error"));
        // Any non-empty error text rejects the whole answer and becomes the exception's message,
        // so no pages are built.
        if (err.compareTo("") != 0)
            throw new Exception(err);

        JSONArray data = new JSONArray(MethodProxy.checkStringGlobal(obj.getString("Data")));
        for (int i = 0; i < data.length(); i++) {
            JSONObject page = data.getJSONObject(i);
            PageData pageData = new PageData(page.getString("Name"));
            JSONArray groups = page.getJSONArray("Groups");
            for (int j = 0; j < groups.length(); j++)
                pageData.addGroup(readGroup(groups.getJSONObject(j)));
            pages.add(pageData);
        }
    }

    private static GroupData readGroup(JSONObject obj) throws Exception {
        GroupData group = new GroupData(obj.getInt("Id"), obj.getString("Name"), obj.getBoolean("Checked"));
        // Subgroups are optional, so a leaf group may leave out Groups. Id, Name and Checked are
        // required, and a missing one throws JSONException.
        JSONArray groups = obj.optJSONArray("Groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++)
                group.groupData().add(readGroup(groups.getJSONObject(i)));
        }
        return group;
    }

    public ArrayList<PageData> getPages() {
        return pages;
    }
}
