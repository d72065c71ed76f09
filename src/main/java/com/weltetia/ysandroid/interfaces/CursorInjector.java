/*
 * Takes a database Cursor and prepares data for a numbered section, also exposing its first group.
 */
package com.weltetia.ysandroid.interfaces;

import android.database.Cursor;

public interface CursorInjector {
    void setCursor(Cursor cursor);
    void InitData_(int SectionNumber);
    String getFirstGroupName();
    int getFirstGroup();
}
