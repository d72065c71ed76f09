/*
 * Receives a message identified by an integer code with an untyped payload.
 */
package com.weltetia.ysandroid.interfaces;

public interface Messenger {
    void OnMessageReceived(int messageCode, Object data);
}
