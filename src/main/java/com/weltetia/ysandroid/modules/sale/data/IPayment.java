/*
 * Contract for a source that builds a PaymentData and may throw while doing so.
 */
package com.weltetia.ysandroid.modules.sale.data;

public interface IPayment {

    PaymentData GetPaymentData() throws Exception;

}
