package com.weltetia.ysandroid;

import java.util.ArrayList;

/**
 * A node of a checkable, expandable tree shown as a flat list.
 */
public interface TreeElementI {
    int getId();

    String getOutlineTitle();

    boolean isHasChild();

    int getLevel();

    void setLevel(int level);

    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isChecked();

    void setChecked(boolean checked);

    ArrayList<TreeElementI> getChildList();
}
