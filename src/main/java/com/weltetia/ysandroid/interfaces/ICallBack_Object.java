/*
 * Generic single-method callback that passes one value of type T.
 */
package com.weltetia.ysandroid.interfaces;

public interface ICallBack_Object<T> {
    void CallMe(T object);
}
