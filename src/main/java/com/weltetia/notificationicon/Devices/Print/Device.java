package com.weltetia.notificationicon.Devices.Print;

/**
 * Printing contract shared by every device; failure may come back as false or as an exception.
 */
public interface Device {
    /**
     * Prints a receipt on the device
     * @param lines {@code String[]} the text lines we want to print
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean printReceipt(String[] lines) throws Exception;
}
