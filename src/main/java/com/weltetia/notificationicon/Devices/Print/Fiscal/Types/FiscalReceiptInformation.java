/*
 * A read-only view of a receipt's open state, whether it can be voided, its sale count, and its
 * sold and paid totals.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

public interface FiscalReceiptInformation {
    public boolean getReceiptOpened();
    public boolean getCanVoid();
    public int getSalesCount();
    public double getTotalAmount();
    public double getPayedAmount();
}
