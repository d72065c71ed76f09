package com.weltetia.ysandroid;

import java.util.ArrayList;

/**
 * A tree node with a title, a parent (null at the root), its level, and its children.
 */
public class TreeElement implements TreeElementI {
    private final int id;
    private final String outlineTitle;
    private boolean hasChild;
    private final TreeElement parent;
    private int level;
    private boolean expanded;
    private boolean checked;
    private final ArrayList<TreeElementI> childList = new ArrayList<>();

    public TreeElement(int id, String outlineTitle, boolean hasChild, TreeElement parent, int level, boolean expanded, boolean checked) {
        this.id = id;
        this.outlineTitle = outlineTitle;
        this.hasChild = hasChild;
        this.parent = parent;
        this.level = level;
        this.expanded = expanded;
        this.checked = checked;
    }

    public void addChild(TreeElementI child) {
        childList.add(child);
        hasChild = true;
    }

    @Override
    public int getId() { return id; }

    @Override
    public String getOutlineTitle() { return outlineTitle; }

    @Override
    public boolean isHasChild() { return hasChild; }

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) { this.level = level; }

    @Override
    public boolean isExpanded() { return expanded; }

    @Override
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    @Override
    public boolean isChecked() { return checked; }

    @Override
    public void setChecked(boolean checked) { this.checked = checked; }

    @Override
    public ArrayList<TreeElementI> getChildList() { return childList; }
}
