/*
 * Holds what AddToBuff reports: the server buffer id and an error text that is empty on success.
 */
package com.weltetia.ysandroid.modules.sale.threads;

public class AddToBuffReponse {
    public long buff_id;
    public String error;

    AddToBuffReponse(long buff_id, String error) {
        this.buff_id = buff_id;
        this.error = error;
    }
}
