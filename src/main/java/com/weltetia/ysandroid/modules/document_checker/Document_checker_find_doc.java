/*
 * Lets the user pick a document to check, either by typing its number or by tapping a document
 * already started, and returns the chosen id to the caller in the result extra DOC_STK. The
 * started list is stored as Gson JSON under DOCS_STARTED in the DOCCHECKER_STK_IDNUMB preferences.
 * getStartedDocs reads that list for display, and saveProtocolToIni adds to it. A typed search
 * runs on a worker thread through DocumentCheckerThread. filterDocs then saves a single match,
 * warns that it is already checked, or shows a chooser when several match.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.modules.document_checker.adapters.docCheckerDocsAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerThread;
import com.weltetia.ysandroid.settings.module.document_checker.DocumentCheckerSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Document_checker_find_doc extends Activity implements View.OnClickListener, View.OnKeyListener {

    private EditText documentNumberEdit;
    private LinearLayout searchBtn;
    private ListView docsList;
    private ImageView exitDocChecker, settingsBtn;
    private Context context;
    /**
     * Overwritten twice in onCreate, first by the intent extra and then by getStartedDocs, so the
     * screen always shows the list stored in preferences.
     */
    private ArrayList<documents> docs = new ArrayList<>();
    private ArrayAdapter<documents> adapter;

    /**
     * Static and shared by the worker thread in getProtocolInfo and by filterDocs; it is assigned
     * only in getProtocolInfo.
     */
    public static ProgressDialog asycdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        docs = getIntent().getParcelableArrayListExtra("docs");

        setContentView(R.layout.document_checker_doc_select);

        searchBtn = findViewById(R.id.doc_finde_protocol_select_btn);
        docsList = findViewById(R.id.statedDocsList);
        exitDocChecker = findViewById(R.id.exit_document_check);
        settingsBtn = findViewById(R.id.checkerSettings);

        documentNumberEdit = findViewById(R.id.document_number_protocol_select_edit);
        documentNumberEdit.setSelectAllOnFocus(true);
        documentNumberEdit.setOnKeyListener(this);


        searchBtn.setOnClickListener(this);
        exitDocChecker.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);

        // Must come after docsList is bound, because getStartedDocs sets the adapter and click
        // listener on it.
        getStartedDocs();

        //скрий клавиатурата при отваряне на прозореца
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //покажи клавиатурата за вход
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    //запълва листа с протоколи започни проверка
    private void getStartedDocs(){

        // An empty string means nothing has been started yet, and it gives an empty list instead
        // of being parsed by Gson.
        String docs_ini = context.getSharedPreferences("DOCCHECKER_STK_IDNUMB", Context.MODE_PRIVATE).getString("DOCS_STARTED","");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<documents>>(){}.getType();
        if(docs_ini.length() > 0) {
            docs = gson.fromJson(docs_ini, type);
        }
        else docs = new ArrayList<>();
        adapter = new docCheckerDocsAdapter(this, R.layout.doc_checker_doc_list_item, docs, false, "DOCCHECKER_STK_IDNUMB");


        docsList.setAdapter(adapter);

        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Passes the tapped entry's id together with the whole started list, so any
                // non-zero id takes the direct-save branch of filterDocs.
                filterDocs(docs.get(position).getDoc_stk_id(), docs);
            }
        });

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Any change the adapter reports rebuilds both the list and the adapter from
                // preferences, so the screen follows what is stored and not the in-memory list.
                getStartedDocs();
                super.onChanged();
            }
        });

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == searchBtn.getId()){
            // An empty field does nothing; any other text starts a search.
            if(documentNumberEdit.getText().toString().length() > 0){
                getProtocolInfo(documentNumberEdit.getText().toString());
            }
        } else if(view.getId() == exitDocChecker.getId()) {
            // document_checker_src_activity finishes itself on RESULT_CANCELED, so this closes the
            // whole checker flow.
            setResult(RESULT_CANCELED);
            finish();
        }else if(view.getId() == settingsBtn.getId()){
            startActivity(new Intent(this, DocumentCheckerSettings.class));
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if(documentNumberEdit.getId() == view.getId()) {
            // 66 == enter
            if(keyEvent.getAction() == KeyEvent.ACTION_UP && 66 == keyEvent.getKeyCode()) {
                // Reacting only to ACTION_UP fires one search per Enter press, and returning true
                // keeps the key from reaching the field.
                searchBtn.callOnClick();
                return true;
            }
        }
        return false;
    }

    public void getProtocolInfo(String protocol_number){
        asycdialog = new ProgressDialog(this);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        // Cannot be cancelled, so the user waits until the worker dismisses it on its success path
        // or its exception path.
        asycdialog.setCancelable(false);
        asycdialog.show();

        Thread splashth = new Thread(new Runnable() {
            @Override
            public void run() {


                try {

                    JSONObject jdata = new JSONObject();
                    try {
                        // Double.valueOf throws NumberFormatException for non-numeric text. That
                        // is not a JSONException, so it skips this catch and reaches the outer
                        // one, which logs it and dismisses the progress dialog.
                        jdata.put("doc_number", Double.valueOf(protocol_number));
                        jdata.put("stk_idnumb", 0);
                        //на 0 - проверка за протоколи(по номер на доумент)
                        jdata.put("module", 0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DocumentCheckerThread protocol = new DocumentCheckerThread(Document_checker_find_doc.this);
                    protocol.execute(jdata);
                    // The result is read with get() here on the worker thread, which keeps the UI
                    // thread free while the lookup runs.
                    final ArrayList<documents> protocol_info = protocol.get();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            asycdialog.dismiss();
                        }
                    });

                    //проверка за грешка при зареждане на протокол
                    if(protocol_info.get(0).getError().length() > 0){


                        // An error is read from the first element only. An empty result makes
                        // get(0) throw, and that lands in the outer catch after the dialog is
                        // already dismissed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new InfoDialog(Document_checker_find_doc.this).show(protocol_info.get(0).getError(),
                                        "Моля опитайте с друг документ.", R.drawable.info_48, new InfoDialog.InfoDialogListener() {
                                            @Override
                                            public void onDialogClick() {

                                            }
                                        });
                            }
                        });

                    }
                    else
                    if(protocol_info.size() == 1)
                        filterDocs(protocol_info.get(0).getDoc_stk_id(), protocol_info);
                    else
                    if(protocol_info.size() > 1){
                        // Several matches pass id 0, which makes filterDocs show a chooser instead
                        // of saving. A single match whose id is 0 reaches the chooser too.
                        filterDocs(0, protocol_info);
                    }


                } catch (Exception e) {
                    // Catches a non-numeric entry and an empty result, so neither one ends the
                    // worker thread with an uncaught exception.
                    Log.d("ERROR", "Document checker - find doc: " + e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            asycdialog.dismiss();
                        }
                    });
                }
            }
        });

        splashth.start();



    }

    //извиква се от ON_ITEM_CLICK и от getProtocolInfo()
    private void filterDocs(long doc_stk_id, ArrayList<documents> protocol_info){


        // Runs on the worker thread when called from getProtocolInfo and on the UI thread after a
        // list tap, so every dialog here is posted through runOnUiThread. For a non-zero id, only
        // the first element's doc_check decides between saving and the already-checked warning.
        if(doc_stk_id != 0){
            //запиши протокола
            if(protocol_info.get(0).getDoc_check() != 1)
            saveProtocolToIni(doc_stk_id, protocol_info.get(0));
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new InfoDialog(context).show("Внимание", "Този документ вече е проверен.",
                                R.drawable.info_48, new InfoDialog.InfoDialogListener() {
                                    @Override
                                    public void onDialogClick() {
                                        documentNumberEdit.requestFocus();
                                    }
                                });
                        asycdialog.dismiss();

                    }
                });
            }
        } else {
            // The builder and the inflated view are created on the calling thread; only show() and
            // the adapter setup are posted to the UI thread.
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.doc_checker_list_docs, null);
            ListView docs_list = view.findViewById(R.id.document_checker_docs_list);
            ad.setView(view);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = ad.show();

                    docCheckerDocsAdapter adapter = new docCheckerDocsAdapter(context, R.layout.doc_checker_doc_list_item
                            , protocol_info, true, "DOCCHECKER_STK_IDNUMB");
                    docs_list.setAdapter(adapter);
                    docs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int is, long id) {

                            // In the chooser, the checked test uses the tapped element rather than
                            // the first one.
                            if(protocol_info.get(is).getDoc_check() != 1)
                            saveProtocolToIni(protocol_info.get(is).getDoc_stk_id(), protocol_info.get(is));
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new InfoDialog(context).show("Внимание", "Този документ вече е проверен.",
                                                R.drawable.info_48, new InfoDialog.InfoDialogListener() {
                                                    @Override
                                                    public void onDialogClick() {
                                                        documentNumberEdit.requestFocus();
                                                    }
                                                });

                                    }
                                });
                            }
                            // Closes the chooser in both cases; after a save, the activity is
                            // already finishing.
                            dialog.dismiss();
                        }
                    });
                }
            });
        }

    }

    /**
     * Appends protocol_info to the stored list unless an entry with the same stk id is already
     * there. It then writes the list back with DOC_STK_ID and ends the activity through
     * sendDataBack. Example: with stored ids [5, 9], id 9 leaves the list unchanged, while id 12
     * gives [5, 9, 12].
     */
    private void saveProtocolToIni(long doc_stk_id, documents protocol_info){
        boolean found = false;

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

        //ако намери протокола, не го добавя отново
        for(int i=0; i<list.size(); i++){
            if(protocol_info.getDoc_stk_id() == list.get(i).getDoc_stk_id()){
                found = true;
                break;
            }
        }

        if(!found)
            list.add(protocol_info);


        spe = prefs.edit();
        try {
            spe.putString("DOCS_STARTED", String.valueOf(gson.toJson(list)));
            spe.putLong("DOC_STK_ID",doc_stk_id);
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the new values for the next screen that reads them.
            spe.apply();
        } catch (Exception e) {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }

        // Runs even when writing threw, so the caller still receives the id.
        sendDataBack(doc_stk_id);
    }

    private void sendDataBack(Long result){

        Intent intent = new Intent();
        // Uses the key DOC_STK, which document_checker_src_activity reads when request 121
        // returns.
        intent.putExtra("DOC_STK",result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the same search as the button but hides the keyboard first; an empty field is ignored.
     */
    public void sendEditData() {
        if(this.documentNumberEdit.getText().toString().equals("")) {
            return;
        }

        // скрива клавиатурата
        GlobalFuncs.hideKeyboard(this.documentNumberEdit, this);

        // изпраща данните
        getProtocolInfo(this.documentNumberEdit.getText().toString());

    }
}
