/*
 * Receives progress as a single status message string.
 */
package com.weltetia.ysandroid;

public interface IProgressReporter {
    public void statusMessage(String message);
}
