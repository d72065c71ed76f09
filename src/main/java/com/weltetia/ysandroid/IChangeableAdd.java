/*
 * Registration point for IChangeable callbacks of the same type T.
 */
package com.weltetia.ysandroid;

public interface IChangeableAdd<T> {
    void addListener(IChangeable<T> changeable);
}
