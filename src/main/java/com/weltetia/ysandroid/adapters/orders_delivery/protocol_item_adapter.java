/*
 * Binds stock rows of a protocol into list rows, showing the name and the ordered, delivered and
 * current quantities. The row whose stock id matches the item given to setActiveItem gets a light
 * orange background. In pretty mode the ordered figure is coloured by comparing it with delivered
 * plus current quantity. Long presses on a row's main view come back to onLongClick, which looks
 * the item up by the view's tag and hands it to the callback. isItemExist and getDocumentSum scan
 * the adapter's items.
 */
package com.weltetia.ysandroid.adapters.orders_delivery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;

import java.util.List;

public class protocol_item_adapter extends ArrayAdapter<protocol_stock_data>  implements View.OnLongClickListener
{
    /**
     * Receives the long-pressed item; when null, long presses are not consumed.
     */
    private final ICallBack_Object<protocol_stock_data>    longClickAction;
    /**
     * Fixed for the adapter's lifetime; it decides whether the quantity column shows and whether
     * the ordered value is coloured.
     */
    private boolean                                                             prettyMode = false;
    /**
     * Highlight target, compared by stock id only; null means no row is highlighted.
     */
    private protocol_stock_data protocol_item=null;
    public protocol_item_adapter(Context context, List<protocol_stock_data> values,boolean pPrettyMode, ICallBack_Object<protocol_stock_data> pLongClickAction)
    {
        super(context, 0, values);

        prettyMode = pPrettyMode;
        longClickAction = pLongClickAction;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The listener is attached only when a row is inflated, because recycled rows keep it.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_protocols_order_item_adapter, parent, false);

            convertView.findViewById(R.id.protocol_item_main).setOnLongClickListener(this);
        }

        protocol_stock_data protData = getItem(position);
        // A null item returns the view untouched, so a recycled row keeps the texts of the row it
        // last showed.
        if (protData == null)
            return convertView;
        // Both branches set a colour, so a recycled row never keeps an old highlight.
        if(protocol_item!=null&&protocol_item.getStkId()==protData.getStkId())
            ((View)convertView.findViewById(R.id.protocol_item)).setBackgroundColor(convertView.getResources().getColor(R.color.ys_orange_very_light));
        else
            ((View)convertView.findViewById(R.id.protocol_item)).setBackgroundColor(Color.WHITE);
        TextView orderedTV = (TextView)convertView.findViewById(R.id.protocol_item_ordered);
        TextView deliveredTV = (TextView)convertView.findViewById(R.id.protocol_item_delivered);
        TextView quantityTV = (TextView)convertView.findViewById(R.id.protocol_item_quantity);
        
        ((TextView)convertView.findViewById(R.id.protocol_item_name)).setText(String.valueOf(protData.getStkName()));
        orderedTV.setText(String.valueOf(protData.getOrderedQuantity()));
        deliveredTV.setText(String.valueOf(protData.getDeliveredQuantity()));
        quantityTV.setText(String.valueOf(protData.getQuantity()));
        
        convertView.findViewById(R.id.protocol_item_quantity_layout).setVisibility(prettyMode ? View.VISIBLE : View.GONE);
        // The ordered and delivered lines are hidden when their value is 0 or negative.
        convertView.findViewById(R.id.protocol_item_ordered_layout).setVisibility(protData.getOrderedQuantity() > 0 ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.protocol_item_delivered_layout).setVisibility(protData.getDeliveredQuantity() > 0 ? View.VISIBLE : View.GONE);
        if (prettyMode)
        {
            // Rounded to 3 places so float noise does not break the equality test. Example: with
            // 2.5 delivered and 1.5 current, the total is 4.0. Ordered 4 gives ys_ok, ordered 3
            // gives ys_over, and ordered 5 gives red.
            double sntQuantity = GlobalFuncs.round(protData.getDeliveredQuantity() + protData.getQuantity(), 3);
            if (sntQuantity == protData.getOrderedQuantity())
                orderedTV.setTextColor(convertView.getResources().getColor(R.color.ys_ok));
            else if (sntQuantity > protData.getOrderedQuantity())
                orderedTV.setTextColor(convertView.getResources().getColor(R.color.ys_over));
            else
                orderedTV.setTextColor(Color.RED);
            ((TextView)convertView.findViewById(R.id.protocol_item_delivered)).setTextColor(Color.BLACK);
            ((TextView)convertView.findViewById(R.id.protocol_item_quantity)).setTextColor(Color.BLACK);
        }

        // The position is stored as a tag so that a view can later be mapped back to its item.
        convertView.setTag(position);

        return convertView;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Returning false without a callback lets the long press fall through to other handlers.
        if (longClickAction != null)
        {
            protocol_stock_data protocol = getItem((int)view.getTag());

            // The position is written onto the item itself before it is passed on, so the callback
            // can tell which row it came from.
            protocol.setRowId((int)view.getTag());
            longClickAction.CallMe(protocol);

            return true;
        }
        else
            return false;
    }

    /**
     * Linear scan by stock id, stopping at the first match; an empty adapter gives false.
     */
    public boolean isItemExist(protocol_stock_data pStk)
    {
        boolean result = false;

        for (int i=0;i<this.getCount();i++)
        {
            result = (pStk.getStkId() == this.getItem(i).getStkId())? true : false;
            if (result)
                break;
        }

        return result;
    }
    /**
     * Sums quantity × last delivery price over all items, e.g. 2 × 1.5 + 3 × 0.4 = 4.2; an empty
     * adapter gives 0.
     */
    public double getDocumentSum()
    {
        double docSum = 0;

        for(int i=0;i<this.getCount();i++)
            docSum += this.getItem(i).getQuantity() * this.getItem(i).getLastDeliveryPrice();

        return docSum;
    }
    /**
     * Only stores the reference, so the highlight appears when rows are next bound, for example
     * after notifyDataSetChanged.
     */
    public void setActiveItem(protocol_stock_data pProtocol_item)
    {
        protocol_item=pProtocol_item;
    }
}
