/*
 * Factory that picks the cursor-backed binder for a sale grid by fragment type. Groups get
 * SaleGroupsBinder with just the activity and cursor. Goods get SaleGoodsBinder, which also takes
 * the context and the fit and element heights. Any other type throws IllegalArgumentException, and
 * a null type throws NullPointerException at the switch.
 */
package com.weltetia.ysandroid.modules.sale.factories;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;
import com.weltetia.ysandroid.modules.sale.models.SaleGoodsBinder;
import com.weltetia.ysandroid.modules.sale.models.SaleGroupsBinder;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

public final class SaleViewElementBinder {

    public static ViewElementBinder create(Context context, SaleTypes.SaleFragmentType fragmentType,
                                           Activity activity, Cursor data, int fitHeight,
                                           int elementHeight) {
        switch (fragmentType) {
            case FRAGMENT_GROUPS:
                return new SaleGroupsBinder(activity, data);

            case FRAGMENT_GOODS:
                return new SaleGoodsBinder(context, activity, data, fitHeight, elementHeight);

            default:
                throw new IllegalArgumentException("Unsupported parameter " + fragmentType);
        }
    }
}
