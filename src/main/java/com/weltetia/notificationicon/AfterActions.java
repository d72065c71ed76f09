package com.weltetia.notificationicon;

/**
 * Callback for an asynchronous result: OnSuccess receives the result, OnError receives a message.
 */
public interface AfterActions<T> {

    // invoked on success or failure
    void OnSuccess(T data);
    void OnError(String data);
}
