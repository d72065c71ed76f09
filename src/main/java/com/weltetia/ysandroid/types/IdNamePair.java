/*
 * Immutable generic pair that holds an id and an associated value of independent types.
 */
package com.weltetia.ysandroid.types;

public class IdNamePair<T1, T2> {
    private final T1 id;
    private final T2 value;

    public IdNamePair(T1 id, T2 value) {
        this.id = id;
        this.value = value;
    }

    public T1 getId() {
        return id;
    }

    public T2 getValue() {
        return value;
    }
}
