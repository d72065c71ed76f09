package com.weltetia.notificationicon.Utilities;

/**
 * Holds one value that a called method fills in for its caller (an "out" parameter).
 */
public class Wrapper<T> {
    public T value;

    public Wrapper() {
    }

    public Wrapper(T value) {
        this.value = value;
    }
}
