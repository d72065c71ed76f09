/*
 * DiffUtil callback over two order lists, so the order monitor redraws only the rows that really
 * changed.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares the shown orders with a newly polled list. Orders are the same item when their order
 * ids match, and the same content when their status and item count match too.
 */
public class MyDiffCallback extends DiffUtil.Callback {

    private final List<orders> oldOrders;
    private final List<orders> newOrders;

    public MyDiffCallback(List<orders> oldOrders, List<orders> newOrders) {
        this.oldOrders = oldOrders;
        this.newOrders = newOrders;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so moving from a null list to a loaded one becomes pure
        // insertions.
        return oldOrders == null ? 0 : oldOrders.size();
    }

    @Override
    public int getNewListSize() {
        return newOrders == null ? 0 : newOrders.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldOrders.get(oldItemPosition).getOrderId().equals(newOrders.get(newItemPosition).getOrderId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        orders oldOrder = oldOrders.get(oldItemPosition);
        orders newOrder = newOrders.get(newItemPosition);
        // Objects.equals treats two null statuses or two null counts as equal. For example, an
        // order with the same id but a changed status is the same item with different content, so
        // DiffUtil reports a change to that row instead of a removal and an insertion.
        return oldOrder.getOrderId().equals(newOrder.getOrderId())
                && java.util.Objects.equals(oldOrder.getOrder_status(), newOrder.getOrder_status())
                && java.util.Objects.equals(oldOrder.getItemsInOrder(), newOrder.getItemsInOrder());
    }
}
