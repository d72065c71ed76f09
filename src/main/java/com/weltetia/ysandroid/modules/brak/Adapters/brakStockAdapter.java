/*
 * Shows each StockBrakInfo in the list as a row with its stock name, quantity and partida name,
 * and turns row actions into Intents. Each Intent is passed to
 * salesNotificationsChangeObservable.notifyListeners under the tag "is_from_stock_adapter_brak".
 * The edit and delete icons identify the item by its list position, while a long press asks for
 * confirmation and then identifies it by buff_id. The adapter never changes the list itself.
 * checkStockExists lets callers test for a stock id already in the list.
 */
package com.weltetia.ysandroid.modules.brak.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.brak.classes.StockBrakInfo;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;

public class brakStockAdapter extends ArrayAdapter<StockBrakInfo>
{
    private final Context context;
    /**
     * This is the same list handed to the superclass, so the index that getView receives and the
     * positions sent in the Intents both point into it.
     */
    private final ArrayList<StockBrakInfo> stocksList;
    /**
     * The layout resource id given to the constructor; a fresh row is inflated from it on every
     * getView call.
     */
    private final Integer resouce;

    public brakStockAdapter(Context context, int row_id, ArrayList<StockBrakInfo> stocks)
    {
        super(context, row_id, stocks);
        this.resouce        = row_id;
        this.context        = context;
        this.stocksList = stocks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The listeners below capture position, so each click refers to whatever item sits at this
        // index when the click fires.
        final StockBrakInfo stockItem = stocksList.get(position);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null parent the row is inflated detached, so layout params on the XML root are
        // not applied.
        View rowView = inflater.inflate(resouce, null);

        ImageView delete_stock = (ImageView) rowView.findViewById(R.id.cancel_stock);

        ImageView edit_stock = (ImageView) rowView.findViewById(R.id.edit_stock);

        TextView txtTitle  = (TextView) rowView.findViewById(R.id.Basic4_txtTitle);

        TextView quantity  = (TextView) rowView.findViewById(R.id.Basic4_txtTitle2);

        TextView Description  = (TextView) rowView.findViewById(R.id.Basic4_txtDescription);

        TextView price  = (TextView) rowView.findViewById(R.id.Basic4_txtDescription2);

        txtTitle.setText(stockItem.getStock_name());
        quantity.setText(String.valueOf(stockItem.getQuantity()));
        Description.setText(stockItem.getPartida_name());

        edit_stock.setOnClickListener(new View.OnClickListener()
        {
            public  void onClick(View v)
            {
                // Edit reads the quantity from the list at click time, not at the time the row was
                // built.
                Intent intent = new Intent();
                intent.putExtra("edit_stock", true);
                intent.putExtra("position", position);
                intent.putExtra("quantity", stocksList.get(position).getQuantity());

                //global call
                // Notify all listeners.
                salesNotificationsChangeObservable.notifyListeners(0,true,"is_from_stock_adapter_brak",intent);
            }
        });

        delete_stock.setOnClickListener(new View.OnClickListener()
        {
            public  void onClick(View v)
            {
                // Delete sends the row position with quantity fixed at 0; no list item value is
                // read.
                Intent intent = new Intent();
                intent.putExtra("delete_stock", true);
                intent.putExtra("position", position);
                intent.putExtra("quantity", 0);

                //global call
                // Notify all listeners.
                salesNotificationsChangeObservable.notifyListeners(0,true,"is_from_stock_adapter_brak",intent);
            }
        });

        rowView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The dialog is built anew on each long press, and only the positive button sends
                // anything.
                AlertDialog myQuittingDialogBox =new AlertDialog.Builder(context)

                        //set message, title, and icon
                        .setTitle("Отказване от стоката")
                        .setMessage("Сигурни ли сте, че искате да се откажете от избраната стока?")

                        .setPositiveButton("Да", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Intent intent = new Intent();
                                intent.putExtra("remove_stock", true);
                                // Unlike edit and delete, removal identifies the item by buff_id
                                // rather than by list position.
                                intent.putExtra("buff_id", stocksList.get(position).getBuff_id());
                                intent.putExtra("quantity", 0);

                                //global call
                                // Notify all listeners.
                                salesNotificationsChangeObservable.notifyListeners(0,true,"is_from_stock_adapter_brak",intent);
                            }
                        })

                        .setNegativeButton("Не", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                //cancel
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                // The window background is replaced with tables_shape before the dialog is shown.
                myQuittingDialogBox.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);

                myQuittingDialogBox.show();

                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        return rowView;
    }

    /**
     * Scans the list linearly and compares stock_id with ==, stopping at the first match. An empty
     * list returns false, and ids 5 and 9 searched for 9 return true on the second item.
     */
    public boolean checkStockExists(long stock_id)
    {
        boolean has = false;
        for(int i = 0; i < stocksList.size(); i++)
        {
            if(stocksList.get(i).getStock_id() == stock_id)
            {
                has = true;
                break;
            }
        }
        return has;
    }
}
