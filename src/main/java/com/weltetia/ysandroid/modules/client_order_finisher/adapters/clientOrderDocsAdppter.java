/*
 * Shows client order documents as list rows, each with its sum, number, dates, note, seller and a
 * button to give the document up. The constructor and the give-up flow both call
 * getStartedOrderChecks, which sets each document's started-check flag when its executing user is
 * the logged-in user. getView reads that flag to highlight rows. Giving a document up sends a
 * server task. A worker thread waits for the task's reply. On success it clears the document's
 * saved stock checks and then updates the list on the main thread.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.setIzpylniavaSeFromUser;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Wraps the caller's list itself, so changes made to the documents here show up in the caller's
 * list too.
 */
public class clientOrderDocsAdppter extends ArrayAdapter<documents> {

    private final Integer resouce;
    private final ArrayList<documents> docsList;
    final Context context;
    DecimalFormat formatterPrice = new DecimalFormat("0.00");
    Snackbar snackbar;

    public clientOrderDocsAdppter(Context context, int resource, ArrayList<documents> docsList) {
        super(context, resource, docsList);
        this.docsList = docsList;
        this.context = context;
        this.resouce = resource;

        // Runs before the first row is drawn, so getView's highlight test sees a flag for every
        // document.
        getStartedOrderChecks();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final documents doc = docsList.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a new row on every call without reusing convertView, and passes no parent, so
        // each row is built from scratch.
        View rowView = inflater.inflate(resouce, null);

        ImageView moreInfo = (ImageView) rowView.findViewById(R.id.more_info);
        ImageView deleteDock = (ImageView) rowView.findViewById(R.id.deleteDock);
        TextView txtSum = (TextView) rowView.findViewById(R.id.Basic4_txtTitle2);
        TextView txtDocNumber = (TextView) rowView.findViewById(R.id.Basic4_txtTitle);
        TextView txtDocDate = (TextView) rowView.findViewById(R.id.Basic4_txtDescription);
        TextView txtNote = (TextView) rowView.findViewById(R.id.doc_note);
        TextView txtDeliveryDate = (TextView) rowView.findViewById(R.id.Basic5_txtDescription);
        TextView txtSeller = (TextView) rowView.findViewById(R.id.Basic5_txtClientName);

        // This local "#" pattern hides the "0.00" field, so the document number prints with no
        // fraction digits, for example 1234 as "1234".
        DecimalFormat formatterPrice = new DecimalFormat("#");
        String date = doc.getDoc_date();

        // The sum always shows two decimals and then the app's currency sign, for example 12.5 as
        // "12.50" followed by the sign.
        txtSum.setText(String.format("%.2f", doc.getDoc_sum()) + GlobalSettings.ysApp.getValutaInfo().Sign);
        txtDocNumber.setText(" №: " + formatterPrice.format(doc.getDoc_numb()));
        txtDocDate.setText(date);
        txtNote.setText(doc.getNote());
        txtDeliveryDate.setText(doc.getDelivery_date());
        txtSeller.setText(doc.getDoc_selbuy_name());


        moreInfo.setOnClickListener(v -> CustomDialogs.showInfoMessage(context,doc.getNote()));

        // When the note is empty the info icon is removed from the layout.
        if (doc.getNote().length() == 0)
            moreInfo.setVisibility(View.GONE);

        deleteDock.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setTitle("Внимание")
                .setMessage("Сигурни ли сте, че искате да се откажете от изпълняването на  документът?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     try {
                         // get() waits on a worker thread until the task finishes. An empty returned
                         // message counts as success; any other text leaves the list and the
                         // stored checks untouched.
                         final setIzpylniavaSeFromUser task = new setIzpylniavaSeFromUser(context);
                         // Passes the document's stock id and 0L, which marks that no user is
                         // executing the document.
                         task.execute(doc.getDoc_stk_id(),0L);
                         new Thread(() -> {
                         try {
                         String callBackMsg = task.get();
                         if (callBackMsg.isEmpty()){
                             // Each document has its own preferences file named after its stock
                             // id, for example id 42 uses
                             // "CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_42".
                             String KEY_FILE = "CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_" + doc.getDoc_stk_id();

                             SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
                             // commit() writes synchronously, which is acceptable here because
                             // this runs on the worker thread, not the UI thread.
                             sharedPreferences.edit().remove("stocks").commit();

                             // Changing the list model and calling notifyDataSetChanged must
                             // happen on the main thread, so the work is posted to the main
                             // looper.
                             new Handler(Looper.getMainLooper()).post(() -> {
                                 // The server now holds no executing user for this document.
                                 doc.setIZPYLNIAVASE_OT_USER_ID(0);
                                 // Recomputes the flags after the user id was reset, so the row
                                 // loses its highlight when it is redrawn.
                                 getStartedOrderChecks();
                                 notifyDataSetChanged();
                             });
                         }
                         }catch (Exception e){

                         }
                         }).start();
                     }catch (Exception e){

                     }
                    }
                })
                .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show());


        // Both conditions must hold, so a row is highlighted only when the logged-in user is the
        // document's executing user.
        if (doc.isStartedCheck() && doc.getIZPYLNIAVASE_OT_USER_ID().intValue() == GlobalSettings.ysApp.getLogin_UserId())
            rowView.setBackgroundResource(R.drawable.table_shape_ligher_blue);

        return rowView;
    }


    /**
     * Loops over every document and stores whether its executing-user id equals the login user id.
     * Documents held by another user, or by none (0), get false.
     */
    public void getStartedOrderChecks(){
        for (int i=0;i< docsList.size();i++)
        {
            docsList.get(i).setStartedCheck(docsList.get(i).getIZPYLNIAVASE_OT_USER_ID().intValue() == GlobalSettings.ysApp.getLogin_UserId());

        }
    }
}
