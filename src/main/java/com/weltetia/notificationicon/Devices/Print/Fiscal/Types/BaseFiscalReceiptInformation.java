/*
 * Holds a snapshot of a receipt: whether it is open, whether it can be voided, the sale count, and
 * the sold and paid totals, all read through the FiscalReceiptInformation getters. The fields are
 * protected with no setters, so only subclasses or this package can fill them.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

public class BaseFiscalReceiptInformation implements FiscalReceiptInformation {
    protected boolean receiptOpened; // Бонът е отворен
    protected boolean canVoid; // В Бонът са регистрирани продажби
    protected int salesCount; // Брой продажби в бона
    protected double totalAmount; // Общо от продажбите в текущият бон
    protected double payedAmount; // Общо плащане в текущият бон

    /**
     * Leaves the flags false and the count and amounts at zero.
     */
    public BaseFiscalReceiptInformation() {

    }

    /**
     * The amounts are plain doubles, so a value such as 0.1 is not held exactly.
     */
    public BaseFiscalReceiptInformation(boolean receiptOpened
            , boolean canVoid
            , int salesCount
            , double totalAmount
            , double payedAmount) {
        this.receiptOpened = receiptOpened;
        this.canVoid = canVoid;
        this.salesCount = salesCount;
        this.totalAmount = totalAmount;
        this.payedAmount = payedAmount;
    }

    @Override
    public boolean getReceiptOpened() {
        return this.receiptOpened;
    }

    @Override
    public boolean getCanVoid() {
        return this.canVoid;
    }

    @Override
    public int getSalesCount() {
        return this.salesCount;
    }

    @Override
    public double getTotalAmount() {
        return this.totalAmount;
    }

    @Override
    public double getPayedAmount() {
        return this.payedAmount;
    }
}
