/*
 * Shows a list of documents, one row each with the document type, its number and its date. Each
 * row's cancel icon opens a confirmation dialog, and only its positive button calls removeDoc.
 * removeDoc deletes the checked-stocks preference for that document, then removes the document
 * from the JSON list stored under "DOCS_STARTED" in the preferences file named by module, and then
 * empties the adapter. When isDocSelect is true the cancel icon is hidden, so removal cannot start
 * from a row. checkDocExists lets callers test membership by doc_stk_id.
 */
package com.weltetia.ysandroid.modules.document_checker.adapters;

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
import com.weltetia.ysandroid.modules.document_checker.classes.documents;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class docCheckerDocsAdapter extends ArrayAdapter<documents> {
    private final Context context;
    private final ArrayList<documents> docsList;
    private final Integer resouce;
    public boolean isDocSelect;
    private String module = "";
    /**
     * Static, so one value is shared by every instance; each removeDoc call overwrites it with the
     * preferences file name of the document it removes.
     */
    public static  String docchekerStoksByDocID ;

    DecimalFormat formatterPrice = new DecimalFormat("0.00");

    public docCheckerDocsAdapter(Context context, int resouce, ArrayList<documents> list, boolean isDocSelectForm, String module) {
        super(context, resouce, list);
        this.resouce = resouce;
        this.context = context;
        docsList = list;
        this.isDocSelect = isDocSelectForm;
        this.module = module;


    }

    /**
     * in this method we can design our list and manipulate the data in every row
     */
    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {


        final documents Item = docsList.get(position);

        // A new row view is inflated on every call with a null parent, and the view passed in arg1
        // is not reused.
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resouce, null);

        //get view reference for each component on design
        ImageView cancelDocLlabel = (ImageView) v.findViewById(R.id.cancel_doc);
        TextView docName = (TextView) v.findViewById(R.id.Basic4_txtTitle);
        TextView docNumb = (TextView) v.findViewById(R.id.Basic4_txtTitle2);
        TextView docDate = (TextView) v.findViewById(R.id.Basic4_txtDescription);

        // The pattern "#" prints the number with no decimal digits, so a document number of 1234.0
        // shows as " №: 1234".
        DecimalFormat formatter = new DecimalFormat("#");


        String outputDate = Item.getDoc_date();


        docName.setText(Item.getDoc_type());
        docNumb.setText(" №: " + formatter.format(Item.getDoc_numb()));

        docDate.setText(outputDate);






        // The dialog is built only when the icon is tapped, and the captured Item fixes which
        // document is removed; the negative button only closes the dialog.
        cancelDocLlabel.setOnClickListener(view -> {

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("Отказване от документа")
                    .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                    .setPositiveButton("Да",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeDoc(Item);
                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            // getWindow is non-null once create() has run, and the background is set before show()
            // so the custom shape appears on first display.
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            alertDialog.show();


        });

        if (isDocSelect) {
            cancelDocLlabel.setVisibility(View.GONE);
        }



        //return the view
        return v;
    }

    /**
     * Linear scan by doc_stk_id that stops at the first match; it returns false for an empty list.
     */
    public boolean checkDocExists(documents doc) {
        boolean res = false;
        for (int index = 0; index < docsList.size(); index++) {
            if (doc.getDoc_stk_id() == docsList.get(index).getDoc_stk_id()) {
                res = true;
                break;
            }
        }
        return res;
    }

    public void removeDoc(documents doc){
        // The preferences file name is built per document, for example id 42 gives
        // "DOCCHECKER_STOCKS_CHECKED_IDS_42"; the "stocks" key is removed synchronously with
        // commit().
        docchekerStoksByDocID = "DOCCHECKER_STOCKS_CHECKED_IDS_" + doc.getDoc_stk_id();
        context.getSharedPreferences(docchekerStoksByDocID,Context.MODE_PRIVATE).edit().remove("stocks").commit();
        SharedPreferences sharedpreferences;
        sharedpreferences = context.getSharedPreferences(module, Context.MODE_PRIVATE);
        //remove the document from the saved list of started docs
        String savedString = sharedpreferences.getString("DOCS_STARTED", "");
        Gson gSon = new Gson();
        Type type = new TypeToken<ArrayList<documents>>() {
        }.getType();

        ArrayList<documents> listSavedItems = new ArrayList<>();
        // An empty default string means nothing was saved yet, so the list stays empty, the loop
        // is skipped and an empty JSON array is written back.
        if (savedString.length() > 0) {
            listSavedItems = gSon.fromJson(savedString, type);
        }

        // Only the first saved entry whose doc_stk_id equals the document's is removed; if none
        // matches, the list is saved unchanged.
        for (int i = 0; i < listSavedItems.size(); i++) {
            if (doc.getDoc_stk_id() == listSavedItems.get(i).getDoc_stk_id()) {
                listSavedItems.remove(listSavedItems.get(i));
                break;
            } else {
                if (doc.getError().length()>0){
                    if (listSavedItems.get(i).getDoc_stk_id() == (doc.getDoc_stk_id())) {
                        listSavedItems.remove(listSavedItems.get(i));
                        break;
                    }
                }
            }
        }

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Serialization or save errors are logged with tag "ERROR" and not rethrown, so clear()
        // still runs.
        try {
            editor.putString("DOCS_STARTED", String.valueOf(gSon.toJson(listSavedItems)));
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }
        // ArrayAdapter.clear empties the whole backing list (docsList), not just the removed
        // document, and the list view refreshes.
        clear();
    }
}
