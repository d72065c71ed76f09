/*
 * Process-wide static list of listeners that notifyListeners calls in the order they were added,
 * passing a value, a scroll flag, a title and an intent.
 */
package com.weltetia.ysandroid;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class salesNotificationsChangeObservable {
    private static final List<IntegerChangeListener> listeners = new ArrayList<>();

    public static void addObserver(IntegerChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice; removeObserver removes
        // only one occurrence.
        listeners.add(listener);
    }

    public static void removeObserver(IntegerChangeListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(int newValue, boolean newScroolValue, String titleName, Intent intent) {
        try {
            // An exception from any listener, including a change to the list during iteration,
            // ends the loop, so later listeners are not notified.
            for (IntegerChangeListener listener : listeners) {
                listener.onIntegerChanged(newValue, newScroolValue, titleName, intent);
            }
        } catch (Exception ex) {

        }
    }
}
