/*
 * Callback for a new int value, optional error details and an Intent.
 */
package com.weltetia.ysandroid;

import android.content.Intent;

public interface IntegerChangeListener {
    public void onIntegerChanged(int value, boolean isError, String errorMessage, Intent resultCode);
}
