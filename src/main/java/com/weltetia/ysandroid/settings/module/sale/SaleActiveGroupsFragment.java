/*
 * Shows one page of groups as a fully expanded tree list. onCreateView turns the page's GroupData
 * hierarchy into TreeElement nodes with createTreeElement and binds them to
 * OptionsSelectGroupsViewAdapter. It then stores the adapter's controller in the page's
 * GroupsInfo, the field the activity reads selections from when saving.
 */
package com.weltetia.ysandroid.settings.module.sale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.TreeElement;
import com.weltetia.ysandroid.TreeElementI;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.global_threads.GroupData;
import com.weltetia.ysandroid.global_threads.PageData;
import com.weltetia.ysandroid.settings.DummyOptionsHelper;
import com.weltetia.ysandroid.settings.OptionsSelectGroupsViewAdapter;

import java.util.ArrayList;

public class SaleActiveGroupsFragment extends Fragment {
    /**
     * Fetched from DummyOptionsHelper when the fragment is constructed; onCreateView writes
     * GroupsInfo into this same object.
     */
    private final PageData data = DummyOptionsHelper.getPage_data();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sale_active_groups_fragment, container, false);

        try {
            ArrayList<TreeElementI> dummyData = new ArrayList<>();
            // Each top-level group becomes a root node at level 0 with no parent.
            for (GroupData group : data.getGroups()
            ) {
                TreeElement treeElement = createTreeElement(group, null, 0);
                dummyData.add(treeElement);
            }

            ListView listView = (ListView) rootView.findViewById(R.id.options_sell_groups_view_list);

            OptionsSelectGroupsViewAdapter adapter = new OptionsSelectGroupsViewAdapter(rootView.getContext(), dummyData);
            // Until this runs, GroupsInfo is unset and the activity's getSelectedGroups skips the
            // page.
            data.GroupsInfo = adapter.getGroupsController();
            listView.setAdapter(adapter);

            // Every node is expanded before notifyDataSetChanged, so the whole tree shows at once.
            for (int i = 0; i < dummyData.size(); i++) {
                expandAllNodes(dummyData.get(i));
            }
            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
            // Nested try because container can be null, in which case getContext throws and the
            // error is only printed.
            try {
                new InfoDialog(container.getContext())
                        .show(getString(R.string.cap_error), "Грешка при попълване на групите", null);
            }
 catch (Exception error) {
                error.printStackTrace();
            }
        }


        return rootView;
    }

    /**
     * Builds a node from the group's id, name, checked state and parent, with hasChildren true
     * when it has subgroups, then recurses with level + 1. A child whose id is already among the
     * added children is skipped: ids 5, 7, 5 give two children, 5 and 7.
     */
    public static TreeElement createTreeElement(GroupData gr, TreeElement element, int level) {
        TreeElement treeElement = new TreeElement(gr.getId(), gr.getName(), gr.groupData().size() > 0,
                element, level, false,
                gr.isChecked());

        for (GroupData grp : gr.groupData()
        ) {
            boolean containsElement = false;
            for (TreeElementI treeElementI : treeElement.getChildList()
            ) {
                if (treeElementI.getId() == grp.getId()) {
                    containsElement = true;
                }
            }
            if (!containsElement) {
                treeElement.addChild(createTreeElement(grp, treeElement, level + 1));
            }
        }

        return treeElement;
    }

    public static ArrayList<GroupData> getSubgroups(GroupData group) {
        return group.groupData();
    }

    /**
     * Marks the node and all its descendants expanded, depth-first.
     */
    public static void expandAllNodes(TreeElementI treeElement) {
        treeElement.setExpanded(true);
        for (TreeElementI el : treeElement.getChildList()
        ) {
            expandAllNodes(el);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public ArrayList<GroupData> getData() {
        return data.getGroups();
    }
}
