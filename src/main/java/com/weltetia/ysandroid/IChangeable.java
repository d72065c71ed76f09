/*
 * Callback that receives the object whose state changed.
 */
package com.weltetia.ysandroid;

public interface IChangeable<T> {
    void objectChanged(T caller);
}
