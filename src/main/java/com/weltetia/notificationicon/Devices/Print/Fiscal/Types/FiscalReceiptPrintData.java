/*
 * Holds, with no setters, whether a receipt was printed, when it was printed, and under which
 * number.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

import java.util.Date;

public final class FiscalReceiptPrintData {
    private boolean printed;
    private Date printedAt;
    private int receiptNumber;

    /**
     * Defaults to not printed, with a null time and receipt number 0.
     */
    public FiscalReceiptPrintData() {
        this.printed = false;
        this.printedAt = null;
        this.receiptNumber = 0;
    }

    /**
     * Keeps the caller's Date reference rather than a copy, so later changes to that Date show
     * through getPrintedAt.
     */
    public FiscalReceiptPrintData(boolean printed, Date printedAt, int receiptNumber) {
        this.printed = printed;
        this.printedAt = printedAt;
        this.receiptNumber = receiptNumber;
    }

    public boolean isPrinted() {
        return this.printed;
    }

    public Date getPrintedAt() {
        return this.printedAt;
    }

    public int getReceiptNumber() {
        return this.receiptNumber;
    }
}
