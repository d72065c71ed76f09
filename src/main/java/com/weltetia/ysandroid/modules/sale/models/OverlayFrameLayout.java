/*
 * A clickable frame with a half-transparent black background, so it dims the views beneath it and
 * takes their touches.
 */
package com.weltetia.ysandroid.modules.sale.models;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class OverlayFrameLayout extends FrameLayout {

    public OverlayFrameLayout(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#80000000"));
        setClickable(true);
    }

}
