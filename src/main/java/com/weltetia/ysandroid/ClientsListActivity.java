/*
 * Shows a list of clients downloaded from the server and lets the user pick one, either returning
 * it to the caller or, when opened from a sale, binding it and a chosen document type to the
 * current sale. onCreate reads the caller's extras, fills the header, then starts the download;
 * the download listener wipes the local client table first and, on success, hands the resulting
 * cursor to FillClients. The adapter's row callbacks and the document type dialog both finish the
 * activity once a choice is applied. Typing in the search box filters the adapter through a query
 * against the local database.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.layers.WebAPIAsyncLayer;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.application.models.CursorReturnData;
import com.weltetia.ysandroid.general_adapters.ClientsListAdapter;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.WebAPICallListener;
import com.weltetia.ysandroid.modules.clients.ActivityEditClient;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.set_client_and_doctype;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * The activity is its own text watcher and click listener, so one onClick method tells its buttons
 * apart by view id.
 */
public class ClientsListActivity extends Activity implements TextWatcher, View.OnClickListener {
    private ListView clientsList;
    private EditText searchEdit;
    private ImageView btnBack;
    private ClientsListAdapter adapter;
    private ImageView btnAddClient;

    private TextView clientNameView;
    private TextView currentDocumentType;
    private ImageView clientNameImg;
    private ImageView docImg;

    private Toast toast;

    /**
     * Данни от извикването
     */
    private int clientId = 0;
    /**
     * Read from the CLIENT_NAME extra and shown in the header only while clientId is above 0.
     */
    private String clientName = "";
    /**
     * Read from the DOC_TYPE extra with 20 as the default; it picks the header's document text and
     * the preselected item when the document dialog opens from the header.
     */
    private int docType = 20;
    /**
     * Chooses what a row name click does: true opens the document type dialog, false returns the
     * client to the caller.
     */
    private boolean isFromSales = false;

    private ProgressDialog loadingClients;

    private ProgressDialog settingDocumentAndClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clients_list_activity);

        //---------------- Взимане на промените
        Intent caller = getIntent();
        // The extras must be read before UpdateClientName runs, because the header's visibility
        // and texts depend on clientId, clientName and docType.
        docType = caller.getIntExtra("DOC_TYPE", 20);
        clientId = caller.getIntExtra("CLIENT_ID", 0);
        clientName = caller.getStringExtra("CLIENT_NAME");
        isFromSales = caller.getBooleanExtra("IS_FROM_SALES", false);

        btnAddClient = (ImageView) findViewById(R.id.btnAddClient);
        btnAddClient.setOnClickListener(this);

        // Списък с клиенти
        clientsList = (ListView) findViewById(R.id.client_select_clientsGrid);
        searchEdit = (EditText) findViewById(R.id.client_select_txtName);
        clientNameView = (TextView) findViewById(R.id.client_select_currentClient);
        clientNameImg = (ImageView) findViewById(R.id.client_select_currentClient_img);

        currentDocumentType = (TextView) findViewById(R.id.current_document_type);
        docImg = (ImageView) findViewById(R.id.client_select_currentDoc_img);
        btnBack = (ImageView) findViewById(R.id.back_button);

        searchEdit.addTextChangedListener(this);
        clientNameImg.setOnClickListener(this);
        docImg.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        //--------------------------------------------------
        UpdateClientName();

        // Runs after every view lookup, because its success path calls FillClients, which needs
        // clientsList; as it is called only from onCreate, the download happens once per activity
        // instance.
        loadClients();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //-----------------------------------------------------------------
    private void FillClients(Cursor data) {
        // A null cursor leaves the list and adapter untouched, so the search box keeps doing
        // nothing while adapter is still null.
        if (data == null) {
            return;
        }

        try {

            if (clientsList == null) {
                CustomDialogs.showErrorMessage(this, "Възникна грешка. Моля опитайте отново.");
                return;
            } else {

                // Hands the cursor's lifecycle to the activity, which deactivates and requeries it
                // as the activity stops and restarts.
                startManagingCursor(data);
                adapter = new ClientsListAdapter(this, data, 0,
                        new ClientsListAdapter.OnClientRowClicked() {
                            @Override
                            public void OnNameClicked(int db_id) {
                                Cursor c;
                                try {
                                    // If the lookup throws, the activity finishes without calling
                                    // setResult, so the caller receives RESULT_CANCELED.
                                    c = LocalDatabase.getClientById(db_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    finish();
                                    return;
                                }
                                // The id and name sent back are read from the first row of this
                                // fresh query, not from the adapter's row.
                                c.moveToFirst();
                                if (isFromSales == true) {
                                    // Passing false for isSellTransfer makes the dialog preselect
                                    // the configured default document type rather than docType.
                                    createDocTypesDialog(ClientsListActivity.this, c.getInt(c.getColumnIndex("db_id")), docType, false);
                                } else {
                                    // Outside a sale, the pick is returned as the extras client_id
                                    // and client_name with RESULT_OK.
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("client_id", c.getInt(c.getColumnIndex("db_id")));
                                    returnIntent.putExtra("client_name", c.getString(c.getColumnIndex("name")));
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            }

                            @Override
                            public void OnEditClicked(int db_id) {
                                Intent i = new Intent(ClientsListActivity.this, ActivityEditClient.class);
                                i.putExtra("clientLocalDBID", db_id);
                                startActivity(i);
                            }


                        });

                adapter.Sections = LocalDatabase.GetClientsIndexData();

                clientsList.setAdapter(adapter);
                clientsList.setTextFilterEnabled(true);


                // Each filter request runs this provider off the UI thread and swaps in the cursor
                // it returns; a query that throws yields null instead of a cursor.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {

                    public Cursor runQuery(CharSequence constraint) {
                        String filterstring = constraint.toString();
                        try {
                            // The raw query result is wrapped with an empty second argument, and
                            // getData unwraps the cursor the adapter needs.
                            CursorReturnData cre = new CursorReturnData(LocalDatabase.getClientsVals(
                                    filterstring), "");
                            return cre.getData();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ClientsListActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure while building the adapter ends up as a long toast with the exception
            // message, and the list stays empty.
            Toast.makeText(ClientsListActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds a single-choice list of the sale document types active in the settings, labels them
     * from the resource arrays, preselects one, and on OK applies the partner and the chosen type
     * to the sale in the background.
     */
    public void createDocTypesDialog(Context context, int partnerID, int docIdFromList, boolean isSellTransfer) {

        Resources res = context.getResources();
        // sell_doc_ids and sell_doc_text are parallel arrays: the label for doc_ids[j] is
        // doc_text[j].
        final int[] doc_ids = res.getIntArray(R.array.sell_doc_ids);
        JSONArray dataAr = new JSONArray();
        try {
            // If reading the active types throws, the array stays empty, so the dialog has no
            // items and OK cannot apply a type.
            dataAr = GlobalSettings.RestaurantGeneralSettings.getActiveDocTypes();
        } catch (Exception e) {
        }
        final JSONArray finalIdsAr = dataAr;

        String[] doc_text = res.getStringArray(R.array.sell_doc_text);

        // Labels follow the order of the active types, not of the resource arrays: with ids {20,
        // 30} and active types {30, 20}, ids_text becomes {doc_text[1], doc_text[0]}.
        String[] ids_text = new String[finalIdsAr.length()];

        for (int j = 0; j < doc_ids.length; j++) {

            for (int i = 0; i < finalIdsAr.length(); i++) {
                try {
                    if (doc_ids[j] == finalIdsAr.getInt(i)) {
                        ids_text[i] = doc_text[j];
                        break;
                    }

                } catch (Exception e) {
                }
            }
        }

        // The current sale's document, used as the second choice for preselection when no default
        // type is active.
        id_name_pair docData = SellData.getTableInfo().getDocumentInfo();

        // Index 0 stays selected whenever no rule below finds a match.
        int current_index = 0;
        boolean def_index_set = false;
        if (isSellTransfer == false) {
            // The default document type wins; otherwise the current document's type is preselected
            for (int i = 0; i < finalIdsAr.length(); i++) {
                try {
                    if (GlobalSettings.RestaurantGeneralSettings.getDefaultDocType() == finalIdsAr.getInt(i)) {
                        current_index = i;
                        def_index_set = true;
                        break;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
                }
            }

            if (def_index_set == false && docData != null) {
                for (int i = 0; i < finalIdsAr.length(); i++) {
                    try {
                        if (docData.getId() == finalIdsAr.getInt(i)) {
                            current_index = i;
                            break;
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        } else {
            // Opened from the header, the dialog preselects the caller's document type, which is
            // docType here.
            for (int i = 0; i < finalIdsAr.length(); i++) {
                try {
                    if (docIdFromList == finalIdsAr.getInt(i)) {
                        current_index = i;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The listener must capture an effectively final holder; it starts at current_index, so
        // pressing OK without touching the list applies the preselected type.
        final AtomicInteger atomicInt = new AtomicInteger(current_index);

        builder.setTitle("Избор на документ");
        builder.setSingleChoiceItems(ids_text, current_index, (dialog, which) -> atomicInt.set(which));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        settingDocumentAndClient = new ProgressDialog(ClientsListActivity.this);
                        ProgressDialog.show(ClientsListActivity.this, "Записване на избраните данни...");

                        // On success the activity returns RESULT_OK and closes; on error the
                        // progress is hidden and the message shown while the dialog's choice can
                        // be retried.
                        set_client_and_doctype set_cl = new set_client_and_doctype(context, new IPrePosActions() {
                            @Override
                            public void PreAction() {
                            }

                            @Override
                            public void PostAction(Object data) {

                                setResult(RESULT_OK);
                                ProgressDialog.hide();
                                finish();
                            }

                            @Override
                            public void ErrorAction(String error) {

                                ProgressDialog.hide();
                                CustomDialogs.showErrorMessage(ClientsListActivity.this, error);

                            }
                        }, SellData.getTableInfo().getDoc_edit_list());
                        try {

                            // The type id is looked up at the chosen index of the active list;
                            // with an empty list getInt throws and only the progress is hidden.
                            set_cl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, partnerID, finalIdsAr.getInt(atomicInt.get()));
                        } catch (Exception e) {

                            ProgressDialog.hide();
                        }

                    }
                }
        );


        // Cancel only dismisses the dialog, leaving the client and document type as they were.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );


        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // adapter stays null until FillClients has run, so text typed before the download finishes
        // does not filter anything.
        if (adapter != null) {
            adapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    private void UpdateClientName() {
        // A client id of 0 or less means no current client, so the name, the document text and
        // both header buttons are hidden.
        if (clientId > 0) {
            clientNameView.setVisibility(View.VISIBLE);
            clientNameImg.setVisibility(View.VISIBLE);
            currentDocumentType.setVisibility(View.VISIBLE);
            docImg.setVisibility(View.VISIBLE);
            currentDocumentType.setText(getDocumentTypeText());
            clientNameView.setText(clientName);
        } else {
            clientNameView.setVisibility(View.GONE);
            clientNameImg.setVisibility(View.GONE);
            currentDocumentType.setVisibility(View.GONE);
            docImg.setVisibility(View.GONE);
        }
    }

    /**
     * Maps docType to its label by finding its index in sell_doc_ids; an id not listed falls back
     * to index 0, so the first label is shown.
     */
    private String getDocumentTypeText() {
        Resources res = this.getResources();
        final int[] ids = res.getIntArray(R.array.sell_doc_ids);
        String[] docText = res.getStringArray(R.array.sell_doc_text);
        int current_index = 0;
        for (int i = 0; i < ids.length; i++) {
            if (docType == ids[i]) {
                current_index = i;
                break;
            }
        }
        return docText[current_index];
    }

    @Override
    public void onClick(View v) {
        // Clears the sale's client by applying partner 0 and document type 20 in the background,
        // then resets this activity's fields and finishes.
        if (v.getId() == clientNameImg.getId()) {
            settingDocumentAndClient = new ProgressDialog(ClientsListActivity.this);
            ProgressDialog.show(ClientsListActivity.this, "Записване на избраните данни...");

            set_client_and_doctype s_c = new set_client_and_doctype(ClientsListActivity.this, new IPrePosActions() {
                @Override
                public void PreAction() {

                }

                @Override
                public void PostAction(Object data) {
                    clientId = 0;
                    clientName = "";
                    // Posted after the fields are reset, so subscribers receive id 0 and an empty
                    // name.
                    EventBus.getDefault().post(new EventManager.ClientEvent(clientId, clientName));
                    UpdateClientName();

                    setResult(RESULT_OK);
                    ProgressDialog.hide();
                    finish();
                }

                @Override
                public void ErrorAction(String error) {

                    ProgressDialog.hide();
                    CustomDialogs.showErrorMessage(ClientsListActivity.this.getApplicationContext(), error);

                }
            }, SellData.getTableInfo().getDoc_edit_list());

            s_c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 20);
        } else if (v.getId() == btnAddClient.getId()) {
            Intent i = new Intent(this, ActivityEditClient.class);
            startActivity(i);
        } else if (v.getId() == docImg.getId()) {
            // Opens the dialog in header mode for the current client, preselecting docType.
            createDocTypesDialog(this, clientId, docType, true);
        } else if (v.getId() == btnBack.getId()) {
            // Back returns RESULT_OK, so the caller sees the same result code as after a
            // successful selection.
            setResult(RESULT_OK);
            ProgressDialog.hide();
            finish();
        }
    }

    private void loadClients() {
        // Зареждаме клиентите от сървъра
        try {
            LocalDatabase.GetClientsLastRowVersion();

            // The empty string is the first argument to the client request, and the listener
            // drives the progress dialog and the list.
            WebAPIAsyncLayer.getClients("", new WebAPICallListener<CursorReturnData>() {
                @Override
                public void onBeforeWebAPICall() {
                    Log.d("WebAPIAsyncLayer", "onBeforeWebAPICall");

                    loadingClients = new ProgressDialog(ClientsListActivity.this);
                    ProgressDialog.show(ClientsListActivity.this, ClientsListActivity.this.getString(R.string.msg_sync_data_with_server));

                    try {
                        // The local client table is emptied and its row version reset to 0 before
                        // the request, so a failed download leaves the list empty.
                        LocalDatabase.DeleteAllClients();
                        LocalDatabase.UpdateClientsLastRowVersion(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public CursorReturnData onResult(Object data) {
                    // The raw result is cast to CursorReturnData, which onAfterWebAPICall
                    // receives.
                    return (CursorReturnData) data;
                }

                @Override
                public void onError(String error) {

                    // An empty error text is not written to the log file, but the toast is still
                    // shown.
                    if (!error.isEmpty()) {
                        LogFile.add("WebAPIAsyncLayer.getClients: " + error);
                    }

                    ProgressDialog.hide();

                    Toast.makeText(ClientsListActivity.this,
                            getString(R.string.err_get_server_data) + " " + error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAfterWebAPICall(CursorReturnData data) {
                    Log.d("WebAPIAsyncLayer", "onAfterWebAPICall");

                    ProgressDialog.hide();

                    // The progress is hidden before the list is filled, and FillClients returns
                    // early if the wrapped cursor is null.
                    FillClients(data.getData());
                }
            });
        } catch (Exception e) {

            e.printStackTrace();

            // Reached if starting the request throws; the progress is hidden and the exception
            // message shown in a dialog.
            ProgressDialog.hide();

            CustomDialogs.showErrorMessage(this, e.getMessage());
        }
    }

}
