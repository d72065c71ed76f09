/*
 * Immutable row holding a title, a drawable resource id and a typed value that click handlers use
 * to tell rows apart.
 */
package com.weltetia.ysandroid;

class GenericTypeAdapterRow<T> {
    private final String title;
    private final int image;
    private final T type;

    public String getTitle() {
        return this.title;
    }

    int getImage() {
        return image;
    }

    GenericTypeAdapterRow(final String title, final int image, final T type) {
        this.title = title;
        this.image = image;
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
