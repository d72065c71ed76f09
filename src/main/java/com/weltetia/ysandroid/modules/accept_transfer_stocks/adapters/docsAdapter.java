/*
 * Draws each transfer document as a row with its date, whole number, source and target warehouse,
 * and sum, plus a button that shows the user and the note. Rows whose is_started_transfer is above
 * zero are highlighted and get a cancel button. After confirmation it runs cancelDocumentThread
 * for the document id and waits for it with get(). On success the adapter clears itself, and the
 * data-set observer the activity registers on it reloads the list.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.cancelDocumentThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class docsAdapter extends ArrayAdapter<document_info_accept_trasnfer_stocks>  {
final Context context;
    /**
     * The same list object given to super, so clear() empties this list too.
     */
    private final ArrayList<document_info_accept_trasnfer_stocks> docsList;
    private final Integer resouce;
public docsAdapter(Context context,int resource, ArrayList<document_info_accept_trasnfer_stocks> docsList) {
        super(context, resource, docsList);
        this.context = context;
        this.resouce = resource;
        this.docsList = docsList;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        document_info_accept_trasnfer_stocks doc = docsList.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. With a null parent, the
        // root's layout parameters from the XML are not applied.
        View row = inflater.inflate(resouce, null);
        TextView date = (TextView) row.findViewById(R.id.doc_date);
        TextView number = (TextView) row.findViewById(R.id.doc_numb);
        TextView from = (TextView) row.findViewById(R.id.from_sub);
        TextView to = (TextView) row.findViewById(R.id.to_sub);
        TextView sum = (TextView) row.findViewById(R.id.doc_sum);
        LinearLayout moreInfo = (LinearLayout) row.findViewById(R.id.more_info);
        moreInfo.setOnClickListener(v -> {
            // The dialog shows the user, a blank line, then the note text.
            new InfoDialog(context).show("Забележка от потребител: ", doc.getUser() + " \n\r \n\r" + doc.getNote(), null);
        });

        // The "#" pattern prints the number with no decimals and no grouping, so 1234.0 shows as
        // 1234.
        DecimalFormat formtr = new DecimalFormat("#");
        date.setText(doc.getDate());
        number.setText("№: " + formtr.format(doc.getNumber()));
        from.setText(doc.getWarehouse_name_out());
        to.setText(doc.getWarehouse_name_int());
        sum.setText(doc.getSum() + " " + doc.getMoney_sign());

        LinearLayout cancel_doc_layout = (LinearLayout)row.findViewById(R.id.cancel_doc);
        // Started transfers can be cancelled. Other rows hide the cancel area entirely.
        if (doc.getIs_started_transfer() > 0){
            LinearLayout innerLayout = (LinearLayout)row.findViewById(R.id.innerLayout);
            innerLayout.setBackgroundResource(R.drawable.table_shape_yellow);
            cancel_doc_layout.setVisibility(View.VISIBLE);
            cancel_doc_layout.setOnClickListener(v -> {
                AlertDialog quittingDialog = new AlertDialog.Builder(context)
                        .setTitle("Отказване от документа")
                        .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    // get() makes the click handler wait until the task finishes.
                                    // Its returned data is not used, and any exception is dropped.
                                    ProxyReturnData<String> cncl = new cancelDocumentThread(new IManagePosAction() {
                                        @Override
                                        public void OnSuccess() {
                                            // Clearing fires the adapter's observers, and the
                                            // activity's observer then requests the list again.
                                            clearAdapter();
                                        }

                                        @Override
                                        public void OnError(String error) {
                                            // The progress dialog is hidden before the error
                                            // message is shown.
                                            ProgressDialog.hide();
                                            CustomDialogs.showErrorMessage(context,error);
                                        }
                                    },context).execute(doc.getId()).get();
                                }catch (Exception ex){

                                }

                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                // The window background is set on the built dialog before it is shown.
                quittingDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                quittingDialog.show();
            });
        } else {
            cancel_doc_layout.setVisibility(View.GONE);
        }

        return row;
    }

    final void clearAdapter(){
        // ArrayAdapter.clear removes every item and, by default, calls notifyDataSetChanged.
        this.clear();
    }
}
