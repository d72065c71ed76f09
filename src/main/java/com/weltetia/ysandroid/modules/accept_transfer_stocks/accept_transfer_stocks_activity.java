/*
 * Lists transfer documents found by a protocol number and opens one for checking. The search
 * button, the Enter key and every onResume call getData, which sends the number as JSON to
 * getDocumentsThread. On success the returned list replaces docs and is shown through a new
 * docsAdapter. The last searched number is kept in the static docNumber, so onResume and the
 * adapter's data-set observer repeat the same search. Tapping a row starts
 * accept_transfer_stocks_check_form with the whole list and the tapped position.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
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

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.adapters.docsAdapter;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.getDocumentsThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONObject;

public class accept_transfer_stocks_activity extends Activity implements View.OnClickListener, View.OnKeyListener {

    /**
     * Static, so it is shared by every instance of this screen. getData sets it before each
     * request, and onResume and the observer reuse it.
     */
    private static String docNumber;
    public Context context;
    private LinearLayout searchBtn;
    private ListView docsList;
    private EditText documentNumberEdit;
    private ImageView settingsBtn,exitBtn;
    private ArrayList<document_info_accept_trasnfer_stocks> docs = new ArrayList<>();
    private ArrayAdapter<document_info_accept_trasnfer_stocks> adapter;
    private ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>> receivedData;
    private getDocumentsThread documentsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.accept_trasnfer_doc_select);
        this.searchBtn = (LinearLayout) findViewById(R.id.doc_finde_protocol_select_btn);
        this.documentNumberEdit = (EditText) findViewById(R.id.document_number_protocol_select_edit);
        this.docsList = (ListView)findViewById(R.id.DocsList);
        this.exitBtn = (ImageView)findViewById(R.id.exit_module);
        this.settingsBtn = (ImageView)findViewById(R.id.Settings);
        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, accept_transfer_stocks_check_form.class);
                // The full list and the tapped index are both sent. putParcelableArrayListExtra
                // only compiles because the element type is Parcelable.
                intent.putParcelableArrayListExtra("docss", docs);
                intent.putExtra("position", position);

                startActivityForResult(intent, 123);
            }
        });
        this.searchBtn.setOnClickListener(this);
        this.exitBtn.setOnClickListener(this);
        this.settingsBtn.setOnClickListener(this);
        this.documentNumberEdit.setOnKeyListener(this);
        this.documentNumberEdit.setSelectAllOnFocus(true);
        // hasFocus is not checked, so this runs on gaining and on losing focus. The input mode is
        // set to hidden, then toggleSoftInput flips the keyboard's current state.
        documentNumberEdit.setOnFocusChangeListener((v, hasFocus) -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        });

        this.documentNumberEdit.requestFocus();
        // Cleared on each creation, so the onResume that follows onCreate first searches with an
        // empty number.
        docNumber = "";

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.searchBtn.getId()){
            getData(documentNumberEdit.getText().toString());
        } else if (v.getId() == this.settingsBtn.getId()){
            startActivity(new Intent(this,accept_transfer_stocks_settings.class));
        } else if (v.getId() == this.exitBtn.getId()){
            finish();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key code 66 is Enter. Acting only on ACTION_UP runs one search per press instead of one
        // for the down event and one for the up event.
        if (this.documentNumberEdit.getId() == v.getId() && event.getAction() == KeyEvent.ACTION_UP && keyCode == 66) {
            // The Enter press can leave a newline in the field, so it is stripped before the text
            // is used as the number.
            documentNumberEdit.setText(documentNumberEdit.getText().toString().replace("\n", ""));
            getData(documentNumberEdit.getText().toString());
            return true;
        }
        return false;
    }

    private void getData(String documentNumber){
        // Stored before the request is sent, so even a search that fails becomes the one onResume
        // reloads.
        docNumber = documentNumber;
        try{
            JSONObject param = new JSONObject();
            param.put("PROTOCOL_NUMBER",docNumber);
            // The task runs in the background. OnSuccess runs when the task has its result, so
            // get() there does not wait on the network.
            documentsTask = new getDocumentsThread(new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    try {
                        // If get() throws, the old list and adapter stay on screen and no message
                        // is shown.
                        receivedData = documentsTask.get();
                    } catch (Exception ex) {
                        return;
                    }
                    docs = receivedData.getData();
                    // A new adapter is built on every load, so the observer below is attached only
                    // to the adapter now shown.
                    adapter = new docsAdapter(context, R.layout.accept_transfer_stocks_doc_list_item,docs);

                    docsList.setAdapter(adapter);

                    // Reload the list whenever the adapter content changes (e.g. after a document is cancelled)
                    adapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            // docsAdapter clears itself after a document is cancelled.
                            // ArrayAdapter.clear notifies this observer by default, so the list is
                            // fetched again for the same number.
                            getData(docNumber);
                            super.onChanged();
                        }
                    });

                    // Focus and full selection are restored so the next typed or scanned number
                    // replaces the old one.
                    documentNumberEdit.requestFocus();
                    documentNumberEdit.selectAll();
                }

                @Override
                public void OnError(String error) {

                    // OnError posts its work to the UI thread before it touches views or shows the
                    // dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            documentNumberEdit.requestFocus();
                            documentNumberEdit.selectAll();
                            CustomDialogs.showErrorMessage(context,error);
                        }

                    });
                }
            },context);
            documentsTask.execute(param);
        }catch (Exception ex){ }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Repeats the last search each time the screen returns, for example after the check form
        // or the settings screen closes.
        getData(docNumber);
        documentNumberEdit.requestFocus();
        documentNumberEdit.selectAll();
    }
}
