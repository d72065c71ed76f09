/*
 * Package-private interface declaring one method, billChanged, which takes no arguments.
 */
package com.weltetia.ysandroid.modules.sale;

interface ITableInfo
{
    public void billChanged();

}
