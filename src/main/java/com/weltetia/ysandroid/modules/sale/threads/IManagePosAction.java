/*
 * Callback pair that the sale tasks call from onPostExecute to report success or an error text.
 */
package com.weltetia.ysandroid.modules.sale.threads;

public interface IManagePosAction {
    void OnSuccess();

    void OnError(String error);
}
