/*
 * Draws each stock line of a transfer document with its name and three quantities: in the
 * document, still missing, and in the buffer. When built for the finish form, the ok icon is
 * hidden and a remove icon is shown instead. The remove icon asks for confirmation, then runs
 * manageBuffThread for that stock and waits for it with get(). On success the adapter clears
 * itself, which notifies any observers its owner registered.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.manageBuffThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

public class stockAdapter extends ArrayAdapter<stocks_in_doc_accept_transfer_stocks> {

    private final Context context;
    private final ArrayList<stocks_in_doc_accept_transfer_stocks> stocksList;
    private final Integer resouce;
    /**
     * Set once in the constructor, it decides for every row whether the remove action is offered.
     */
    private final Boolean isFinishForm;

    public stockAdapter(Context context, int resource, ArrayList<stocks_in_doc_accept_transfer_stocks> stocksList, boolean isFinishForm){
        super(context, resource, stocksList);
        this.context = context;
        this.resouce = resource;
        this.stocksList = stocksList;
        this.isFinishForm = isFinishForm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        stocks_in_doc_accept_transfer_stocks stock = stocksList.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View row = inflater.inflate(resouce, null);

        TextView stock_name = (TextView)row.findViewById(R.id.stock_name);
        TextView q_in_doc = (TextView)row.findViewById(R.id.q_in_doc);
        TextView q_missing = (TextView)row.findViewById(R.id.q_missing);
        TextView q_in_buffer = (TextView)row.findViewById(R.id.q_in_buff);

        ImageView okStock = (ImageView)row.findViewById(R.id.okStock);
        ImageView removeStock = (ImageView)row.findViewById(R.id.removeStock);


        stock_name.setText(stock.getName());
        // Quantities are shown with String.valueOf, without any number formatting.
        q_in_doc.setText(String.valueOf(stock.getQuantity_in_document()));
        q_missing.setText(String.valueOf(stock.getQuantity_left()));
        q_in_buffer.setText(String.valueOf(stock.getQuantity_in_buffer()));

        // When false, both icons keep the visibility set in the layout and no click handler is
        // attached.
        if (isFinishForm){
            okStock.setVisibility(View.GONE);
            removeStock.setVisibility(View.VISIBLE);
            removeStock.setOnClickListener(v -> {
                removeStock(stock);
            });
        }

        return row;
    }

    private void removeStock(stocks_in_doc_accept_transfer_stocks stock){

        // Nothing is sent until the user confirms. The negative choice does nothing.
        CustomDialogs.showQuestionDialog(
                context,
                context.getString(R.string.confirm),
                "Желаете ли да премахтенете стоката от списъка?",
                context.getString(R.string.yes),
                context.getString(R.string.no),
                new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object param) {
                        try {
                            new manageBuffThread(new IManagePosAction() {
                                @Override
                                public void OnSuccess() {
                                    clearAdapter();
                                }

                                @Override
                                public void OnError(String error) {
                                    CustomDialogs.showErrorMessage(context, error);
                                }
                            }, context, stock).execute(true).get();
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }
        );


    }



    private void clearAdapter(){
        // ArrayAdapter.clear removes all rows and, by default, notifies the adapter's observers.
        this.clear();
    }

}
