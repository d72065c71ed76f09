/*
 * Callbacks for a click and a long click on a sale grid item, given a group or a good's view
 * holder; each returns a boolean.
 */
package com.weltetia.ysandroid.modules.sale.interfaces;

import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.modules.sale.models.SaleGoodsBinder;

public interface SaleGroupOrGoodNotifier {
    boolean onGroupOrGoodClick(GroupsDataServerB group, SaleGoodsBinder.ViewHolderGood item);

    boolean onGroupOrGoodLongClick(GroupsDataServerB group, SaleGoodsBinder.ViewHolderGood item);
}
