/*
 * Subclass of EditText that adds no behaviour. Its three constructors pass straight through, so
 * the view can be built from code, from layout XML, or with a default style attribute.
 */
package com.weltetia.ysandroid.data_types.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field, declared in layouts by its full class name.
 */
public class YsEditText extends EditText {

    public YsEditText(Context context) {
        super(context);
    }

    public YsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
