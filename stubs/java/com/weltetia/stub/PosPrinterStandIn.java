/*
 * Stand-in for a POS (receipt) printer on Bluetooth: it prints the raw code-page text it is sent
 * and answers nothing, like the device.
 */
package com.weltetia.stub;

import java.io.OutputStream;

public class PosPrinterStandIn extends PrinterStandIn {
    @Override
    protected void answer(byte[] bytes, OutputStream out) {
    }

    /** The text printed so far. */
    public String printed() {
        return new String(received(), CP1251);
    }
}
