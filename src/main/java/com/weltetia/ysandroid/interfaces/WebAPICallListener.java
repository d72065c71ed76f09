/*
 * Hooks around a web API call: before it, converting the raw response, after it, and on error.
 */
package com.weltetia.ysandroid.interfaces;

public interface WebAPICallListener<E> {
    void onBeforeWebAPICall();
    <E> E onResult(Object response);
    void onAfterWebAPICall(E result);
    void onError(String error);
}
