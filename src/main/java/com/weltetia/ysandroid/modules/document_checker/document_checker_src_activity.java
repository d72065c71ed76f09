/*
 * Drives the check loop with no layout of its own. It opens the document search under request 121
 * and hands the chosen id to Document_checker_doc_info under request 119. When that screen
 * returns, it reopens the search, and the loop ends only when the search is cancelled. A cancel
 * from the document screen that carries data first removes that document from the started list in
 * preferences.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class document_checker_src_activity extends Activity {

    private static Context context;
    /**
     * Holds the id last passed to saveProtocolToIni.
     */
    public long doc_stk_id;
    private static ArrayList<documents> docs;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        loadProtocolFromIni();

    }

    public void loadProtocolFromIni(){

        // Request code 121 routes the answer to the search branch of onActivityResult.
        startActivityForResult(new Intent(this, Document_checker_find_doc.class), 121);

    }


    public void onActivityResult(int requestcode, int resultcode, Intent data) {

        // Both RESULT_OK and a cancel without data simply reopen the search; a cancel with data
        // first updates the started list.
        if(requestcode == 119) {
            if (resultcode == RESULT_OK) {
                loadProtocolFromIni();
            }
            else
            if(resultcode == RESULT_CANCELED){
                if(data != null) {
                    // Expects the lowercase key doc_stk and a parcelable under doc; a missing long
                    // gives 0.
                    Long doc_stk_id = data.getLongExtra("doc_stk", 0);
                    documents doc = data.getParcelableExtra("doc");

                    saveProtocolToIni(doc_stk_id, doc);

                }
                else loadProtocolFromIni();
            }

        }
       //тоя тука е по искане на начало
        if (requestcode == 121) {
            if(resultcode == RESULT_OK){

                // Matches the DOC_STK key that Document_checker_find_doc sets in sendDataBack, and
                // passes the value on as DOC_STK_ID.
                Long doc_stk_id = data.getLongExtra("DOC_STK", 0);
                Intent i = new Intent(this, Document_checker_doc_info.class);

                i.putExtra("DOC_STK_ID", doc_stk_id);
                startActivityForResult(i, 119);
            }
            else if(resultcode == RESULT_CANCELED){
                // Cancelling the search ends this activity and with it the loop.
                finish();
            }

        }
    }



    /**
     * Removes at most one entry: the one with protocol_info's id or, when protocol_info carries an
     * error, the one with the passed doc_stk_id. Example: stored ids [5, 9] and a document with id
     * 9 leave [5], while an errored document with id 0 and doc_stk_id 5 leaves [9].
     */
    private void saveProtocolToIni(long doc_stk_id, documents protocol_info) {
        this.doc_stk_id = doc_stk_id;

        SharedPreferences.Editor spe;
        SharedPreferences prefs = getSharedPreferences("DOCCHECKER_STK_IDNUMB", MODE_PRIVATE);


        String docs_ini = prefs.getString("DOCS_STARTED", "");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<documents>>() {
        }.getType();
        ArrayList<documents> list = new ArrayList<>();
        if (docs_ini.length() > 0) {

            list = gson.fromJson(docs_ini, type);
        }

        //премахва документа от списъка със започнатите
        for (int i = 0; i < list.size(); i++) {
           if(protocol_info.getDoc_stk_id() ==  list.get(i).getDoc_stk_id()){
                list.remove(list.get(i));
                // Stopping at the first removal means any later entry with the same id stays in
                // the list.
                break;
            }
           else
               if(protocol_info.getError().length() > 0) {
                   if(list.get(i).getDoc_stk_id() == doc_stk_id) {
                       list.remove(list.get(i));
                       break;
                   }

               }

        }

        spe = prefs.edit();
        try {
            spe.putString("DOCS_STARTED", String.valueOf(gson.toJson(list)));
            spe.apply();
        } catch (Exception e) {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }

        // Reopens the search screen, whose started list is read from preferences after this
        // removal.
        loadProtocolFromIni();
    }


}
