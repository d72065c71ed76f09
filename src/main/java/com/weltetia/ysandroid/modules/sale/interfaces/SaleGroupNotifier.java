/*
 * Receives a clicked group's db_id and name from SaleGroupsBinder.
 */
package com.weltetia.ysandroid.modules.sale.interfaces;

public interface SaleGroupNotifier {
    void onGroupClick(int id, String name);
}
