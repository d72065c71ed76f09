/*
 * Shows stocks_item rows with name, location, barcode and catalogue number, each with a cancel
 * icon. Confirming that icon's dialog runs removeStock. It deletes a per-document stocks entry,
 * drops the matching item from the JSON list under STARTED_STOCKS and then empties the adapter.
 * checkStockExists tests an id against the rows shown.
 */
package com.weltetia.ysandroid.modules.edit_stock_locations.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class editLocationStockAdapter extends ArrayAdapter<stocks_item> {

    /**
     * Names the preferences file whose stocks key removeStock deletes; being static, one value is
     * shared by every adapter instance.
     */
    public static String docchekerStoksByDocID;
    private final Context context;
    /**
     * The same list given to the ArrayAdapter superclass, so clear() in removeStock empties it
     * too.
     */
    private final ArrayList<stocks_item> stocksList;
    private final Integer resouce;
    private Boolean isDocInfo;
    public Boolean isFinished = false;

    public editLocationStockAdapter(Context context, int resource, ArrayList<stocks_item> objects) {
        super(context, resource, objects);

        this.resouce = resource;
        this.context = context;
        this.stocksList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        stocks_item fInfo = stocksList.get(position);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row from the constructor's layout, with no parent attached.
        View v = vi.inflate(this.resouce, null);

        ImageView cancelDoc = (ImageView) v.findViewById(R.id.cancel_doc);
        TextView txtTitle = (TextView) v.findViewById(R.id.Basic4_txtTitle);
        TextView txtTitle2 = (TextView) v.findViewById(R.id.Basic4_txtTitle2);
        TextView txtDesc = (TextView) v.findViewById(R.id.Basic4_txtDescription);
        TextView txtDesc2 = (TextView) v.findViewById(R.id.Basic4_txtDescription2);

        txtTitle.setText(fInfo.getStock_name());
        txtTitle2.setText(fInfo.getStock_location());
        txtDesc.setText(fInfo.getMain_barcode());
        txtDesc2.setVisibility(View.VISIBLE);
        txtDesc2.setText(fInfo.getStock_katNumber());

        // The lambda captures this row's item, so confirming removes the stock shown in that row.
        cancelDoc.setOnClickListener(view -> {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Отказване от стоката")
                    .setMessage("Сигурни ли сте, че искате да се откажете от избраната стока?")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue with delete operation
                            removeStock(fInfo);
                        }
                    })

                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            dialog.show();
        });
        return v;

    }


    /**
     * Проверява дали стока с id oldStockId присъства в списъка
     */
    public boolean checkStockExists(long oldStockId) {
        boolean exists = false;

        // Stops at the first matching id; an empty list gives false.
        for (int i = 0; i < stocksList.size(); i++) {
            if (stocksList.get(i).getStock_id() == oldStockId) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Отказва от стоката която е стартирана (saved in SharedPreferences)
     * @param oldStock - opened stock
     */
    public void removeStock(stocks_item oldStock) {


        // Deletes the stocks entry synchronously with commit before the started list is touched.
        this.context.getSharedPreferences(docchekerStoksByDocID, 0).edit().remove("stocks").commit();

        // This local shadows the stocksList field; from here on the name means the
        // EDIT_STOCK_LOCATION preferences, not the adapter's rows.
        final SharedPreferences stocksList = this.context.getSharedPreferences("EDIT_STOCK_LOCATION", 0);
        SharedPreferences.Editor prefsEditor = stocksList.edit();

        Gson gStocks = new Gson();
        String stocks = stocksList.getString("STARTED_STOCKS", "");

        Type type = new TypeToken<ArrayList<stocks_item>>() {}.getType();
        ArrayList<stocks_item> stocksListS = new ArrayList<>();

        // A missing or empty STARTED_STOCKS value leaves an empty list, so nothing is removed and
        // [] is written back.
        if (stocks.length() > 0) {
            stocksListS = gStocks.fromJson(stocks, type);
        }

        // Only the first item with the same id is removed; the break ends the loop right after
        // removal, before the shifted indices are visited.
        for (int i = 0; i < stocksListS.size(); i++) {
            if (oldStock.getStock_id() == stocksListS.get(i).getStock_id()) {
                stocksListS.remove(stocksListS.get(i));
                break;
            }
        }

        try {
            // A failure while serializing or saving is logged under the ERROR tag, and the method
            // still goes on to clear the adapter.
            prefsEditor.putString("STARTED_STOCKS", String.valueOf(gStocks.toJson(stocksListS)));
            prefsEditor.apply();
            prefsEditor.commit();
        } catch (Exception e) {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }
       // Empties the whole adapter and its shared list, so every row disappears, not only the
       // removed stock, and checkStockExists then returns false for any id.
       this.clear();
    }
}
