/*
 * Collects a list of documents by number and then applies new parameter values to all of them in
 * one request: up to three worker ids from drop-down lists and an optional delivery date. The
 * collected list is stored as JSON in the "EDITDOCS_STK_IDNUMB" preferences under "DOCS_STARTED",
 * so it outlasts the activity, and getStartedDocs reloads it into the `docs` field and the list
 * view whenever it changes. The search path runs getData, then filterDocs, then saveProtocolToIni.
 * The edit path runs initFinish, then openDocParamsDialog, then setDocksNewParams, and resetDocs
 * runs after a successful change. Network work happens on plain threads that block on AsyncTask
 * results and post UI changes back with runOnUiThread. The static progress dialog is shown when
 * each step starts and dismissed by whichever later step ends it.
 */
package com.weltetia.ysandroid.modules.edit_documents_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.document_checker.adapters.docCheckerDocsAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerThread;
import com.weltetia.ysandroid.modules.edit_documents_module.classes.plasiorReturnData;
import com.weltetia.ysandroid.modules.edit_documents_module.threads.changeSelectedDocsParamsThread;
import com.weltetia.ysandroid.modules.edit_documents_module.threads.getIzpylniteliThread;
import com.weltetia.ysandroid.modules.edit_documents_module.threads.getPlasioriThread;
import com.weltetia.ysandroid.modules.edit_documents_module.threads.getSellRepsThread;
import com.weltetia.ysandroid.settings.work_place;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and key presses: onClick dispatches on the clicked view's id, and onKey
 * turns Enter in the number field into a search.
 */
public class edit_docs_activity extends Activity implements View.OnClickListener, View.OnKeyListener
{
    /**
     * Holds the activity itself so anonymous classes and background threads can pass it as a
     * Context to dialogs and tasks.
     */
    public Context context;
    private Activity activity;
    private EditText documentNumberEdit;
    private LinearLayout searchBtn;
    private docCheckerDocsAdapter adapter;
    private ListView docsList;
    /**
     * In-memory copy of the persisted document list. getStartedDocs replaces it on every reload.
     * The edit button checks its size, and setDocksNewParams sends it to the server.
     */
    private ArrayList<documents> docs = new ArrayList<>();
    private ImageView exitBtn;
    private Button edit;
    private ImageView settings;
    private LinearLayout actionLayout;
    private Button restDocks;

    /**
     * Shared progress dialog. getData, initFinish and setDocksNewParams each create a new one and
     * show it. It is dismissed by the same flow's success or error path, or by openDocParamsDialog
     * once the parameter dialog is built.
     */
    public static ProgressDialog asycdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        setContentView(R.layout.edit_documents_params);
        searchBtn = findViewById(R.id.doc_finde_protocol_select_btn);
        documentNumberEdit = findViewById(R.id.document_number_protocol_select_edit);
        docsList = findViewById(R.id.DocsList);
        exitBtn = findViewById(R.id.exit_module);
        edit = findViewById(R.id.edit);
        restDocks = findViewById(R.id.restDocks);
        settings = findViewById(R.id.settings);
        actionLayout = findViewById(R.id.actionLayout);
        // Hidden until getStartedDocs finds at least one stored document.
        actionLayout.setVisibility(View.GONE);
        searchBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        edit.setOnClickListener(this);
        settings.setOnClickListener(this);
        restDocks.setOnClickListener(this);

        // Lets onKey catch the Enter key in the number field.
        documentNumberEdit.setOnKeyListener(this);
        // Selecting all text on focus means the next typed number replaces the previous one
        // instead of being appended to it.
        documentNumberEdit.setSelectAllOnFocus(true);
        // On every focus change of the field, whether it gains or loses focus, the window's soft
        // input state is set to hidden and the keyboard is toggled.
        documentNumberEdit.setOnFocusChangeListener((view, b) ->
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });
        // Focus starts in the number field so a number can be typed or scanned straight away.
        documentNumberEdit.requestFocus();
        // Restores the documents collected in earlier sessions from preferences and builds the
        // list adapter; this must run before any search, because filterDocs uses `adapter`.
        getStartedDocs();
    }

    /**
     * Looks up the entered number on a background thread. It passes the result to filterDocs, or
     * shows the returned error text in an info dialog.
     */
    public void getData(String protocolNumber)
    {
        // The dialog cannot be cancelled, so the user waits until the background thread dismisses
        // it on success or on error.
        asycdialog = new ProgressDialog(this);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        asycdialog.setCancelable(false);
        asycdialog.show();
        // Runs on a plain thread because it blocks on the task's get(), which must not happen on
        // the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject params = new JSONObject();
                    try
                    {
                        // Double.valueOf throws NumberFormatException for non-numeric text. That
                        // exception is not a JSONException, so the outer catch handles it and
                        // shows an error dialog and dismisses the progress dialog. For example,
                        // input "12a" never reaches the server.
                        params.put("doc_number", Double.valueOf(protocolNumber));
                        params.put("stk_idnumb", 0);
                        params.put("module", 1);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Starts the lookup task and blocks this thread until it returns the list of
                    // matching documents.
                    ArrayList<documents> receivedData = new DocumentCheckerThread(edit_docs_activity.this).execute(params).get();
                    // The progress dialog is closed before the result is examined, so every branch
                    // below runs without it.
                    edit_docs_activity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            asycdialog.dismiss();
                        }
                    });
                    // The first element carries any error text. If the list is empty, get(0)
                    // throws IndexOutOfBoundsException, which lands in the outer catch.
                    if (receivedData.get(0).getError().length() > 0)
                    {
                        edit_docs_activity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InfoDialog d = new InfoDialog(edit_docs_activity.this);
                                d.show(receivedData.get(0).getError(), "Моля опитайте с друг документ.", R.drawable.info_48, () -> {
                                });
                            }
                        });
                    }
                    else if (receivedData.size() == 1)
                    {
                        // A single match is added directly using its own stock id. If that id is
                        // 0, filterDocs treats it like several matches and shows the picker with
                        // one entry.
                        filterDocs(receivedData.get(0).getDoc_stk_id(), receivedData);
                    }
                    else
                    {
                        // Id 0 tells filterDocs that there are several matches and the user must
                        // pick one.
                        filterDocs(0, receivedData);
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, including a parse error or a failed task, shows the exception
                    // message and removes the progress dialog.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CustomDialogs.showErrorMessage(context, ex.getMessage());
                            asycdialog.dismiss();
                        }
                    });
                }
            }
        }).start();
        // These run right after the thread starts, not after the lookup finishes, so the field is
        // ready for the next number at once.
        documentNumberEdit.selectAll();
        documentNumberEdit.requestFocus();
    }

    /**
     * Rebuilds `docs` from the stored JSON, toggles the action bar and installs a fresh adapter.
     * An empty stored string gives an empty list.
     */
    private void getStartedDocs()
    {
        // Same preference file and key that saveProtocolToIni and resetDocs write, so the three
        // stay in sync only while these names match.
        SharedPreferences preferences = context.getSharedPreferences("EDITDOCS_STK_IDNUMB", 0);
        String docsToCheck = preferences.getString("DOCS_STARTED", "");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<documents>>()
        {
        }.getType();
        // The string is "" before anything is stored; after resetDocs it is "[]", which parses to
        // an empty list.
        if (docsToCheck.length() > 0)
        {
            docs = gson.fromJson(docsToCheck, type);
        }
        else
        {
            docs = new ArrayList<>();
        }
        // The edit and reset actions are offered only while at least one document is collected.
        if (docs.size() > 0)
        {
            actionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            actionLayout.setVisibility(View.GONE);
        }
        // A new adapter is created on each reload. The same preference name is passed to it, so it
        // works on the same stored list.
        adapter = new docCheckerDocsAdapter(this, R.layout.edit_doc_params_doc_list_item, docs, false, "EDITDOCS_STK_IDNUMB");
        docsList.setAdapter(adapter);
        // Any data-set change reported by the adapter triggers a full reload from preferences. The
        // reload creates a new adapter with its own observer, so the screen always reflects what
        // is stored.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                getStartedDocs();
                super.onChanged();
            }
        });
    }

    /**
     * Adds one document when doc_stk_id is non-zero. A zero id opens a picker over documentList,
     * and the picked entry comes back here with its real id.
     */
    private void filterDocs(final long doc_stk_id, final ArrayList<documents> documentList)
    {
        // Non-zero means a single, identified document is in documentList.get(0).
        if (doc_stk_id != 0)
        {
            // When adapter.checkDocExists reports the document as present, only a warning is shown
            // and nothing is saved.
            if (!adapter.checkDocExists(documentList.get(0)))
            {
                saveProtocolToIni(doc_stk_id, documentList.get(0));
            }
            else
            {
                // This method may be called from the getData background thread, so the dialog is
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InfoDialog d = new InfoDialog(context);
                        d.show("Внимание", "Този документ вече е добавен.", R.drawable.info_48, () -> {
                            documentNumberEdit.requestFocus();
                        });
                    }
                });
            }
        }
        else
        {
            // Several documents match: let the user pick one
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The picker layout is inflated here, on the calling thread; only showing it and
            // wiring the list happen on the UI thread.
            final View view = getLayoutInflater().inflate(R.layout.doc_checker_list_docs, null);
            final ListView docsListV = view.findViewById(R.id.document_checker_docs_list);
            builder.setView(view);
            // Builds and shows the picker on the UI thread, because filterDocs can run on the
            // lookup thread.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    final AlertDialog ad = builder.show();
                    // This local adapter only shows the candidates and shadows the screen's
                    // `adapter` inside this block.
                    final docCheckerDocsAdapter adapter = new docCheckerDocsAdapter(context, R.layout.doc_checker_doc_list_item, documentList, true, "EDITDOCS_STK_IDNUMB");
                    docsListV.setAdapter(adapter);
                    // A tap wraps the chosen document in a one-element list and calls filterDocs
                    // again with its id, which takes the single-document branch, then closes the
                    // picker.
                    docsListV.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            ArrayList<documents> docs = new ArrayList<>();
                            docs.add(documentList.get(i));
                            filterDocs(documentList.get(i).getDoc_stk_id(), docs);
                            ad.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears the collected documents by storing an empty JSON array and a stock id of -1, then
     * reloads the screen and empties the number field.
     */
    private void resetDocs()
    {
        SharedPreferences preferences = getSharedPreferences("EDITDOCS_STK_IDNUMB", 0);
        SharedPreferences.Editor editor = preferences.edit();

        try
        {
            ArrayList<documents> docs = new ArrayList<>();
            Gson json = new Gson();
            // Gson writes an empty list as "[]", which getStartedDocs reads back as an empty list
            // and then hides the action bar.
            editor.putString("DOCS_STARTED", String.valueOf(json.toJson(docs)));
            // -1 is stored as the "no current document" value; saveProtocolToIni overwrites it
            // with the last added id.
            editor.putLong("DOC_STK_ID", -1);
            editor.apply();
        }
        catch (Exception e)
        {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }
        // Posted to the UI thread because callers can be on a background thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getStartedDocs();
                documentNumberEdit.setText("");
            }
        });
    }

    /**
     * Appends doc to the stored list unless a stored document already has the same stock id. It
     * saves the list and the last id, then refreshes the screen and confirms with a snackbar.
     */
    private void saveProtocolToIni(long doc_stk_id, documents doc)
    {

        boolean docAlreadyExists = false;
        SharedPreferences preferences = getSharedPreferences("EDITDOCS_STK_IDNUMB", 0);
        String docsString = preferences.getString("DOCS_STARTED", "");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<documents>>()
        {
        }.getType();
        ArrayList<documents> docs = new ArrayList<>();
        // Reads the current stored list instead of the in-memory `docs`, so the check and the
        // append work on what is actually persisted.
        if (docsString.length() > 0)
        {
            docs = gson.fromJson(docsString, type);
        }
        // Duplicates are detected by stock id alone. For example, adding id 57 twice leaves one
        // entry, but the snackbar is still shown.
        for (int i = 0; i < docs.size(); i++)
        {
            if (doc.getDoc_stk_id() == docs.get(i).getDoc_stk_id())
            {
                docAlreadyExists = true;
                break;
            }
        }
        // Only a new stock id grows the list; a duplicate leaves it unchanged and it is written
        // back as it was.
        if (!docAlreadyExists)
        {
            docs.add(doc);
        }
        SharedPreferences.Editor editor = preferences.edit();
        try
        {
            editor.putString("DOCS_STARTED", String.valueOf(gson.toJson(docs)));
            // DOC_STK_ID is set to this call's id even when the document was a duplicate.
            editor.putLong("DOC_STK_ID", doc_stk_id);
            editor.apply();
        }
        catch (Exception e)
        {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }
        // Refreshing and the snackbar must run on the UI thread because this method is reached
        // from the getData thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getStartedDocs();
                // The document number is rounded to a whole number for display. For example,
                // 1234.6 rounds to 1235, ceil leaves 1235.0, and the cast prints 1235. The 700 is
                // the snackbar duration in milliseconds.
                Snackbar.make(searchBtn, "Добавен документ №: " + (int) Math.ceil(Math.round(doc.getDoc_numb())), 700).show();
                documentNumberEdit.setText("");
            }
        });
    }

    /**
     * Loads the three worker lists in parallel on a background thread. It opens the parameter
     * dialog when all three succeed, and otherwise dismisses the progress dialog and shows a
     * toast.
     */
    private void initFinish()
    {
        // One-element arrays let the anonymous classes below store the loaded lists, since
        // captured local variables must be effectively final.
        ArrayList<work_place> plasior[] = new ArrayList[]{
                new ArrayList<>()
        };
        ArrayList<work_place> sellReps[] = new ArrayList[]{
                new ArrayList<>()
        };
        ArrayList<work_place> izpylniteli[] = new ArrayList[]{
                new ArrayList<>()
        };
        // This progress dialog stays up until openDocParamsDialog dismisses it, or until the error
        // path below does.
        asycdialog = new ProgressDialog(this);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        asycdialog.setCancelable(false);
        asycdialog.show();

        // A plain thread is used because invokeAll and future.get() block until every list is
        // loaded.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Four threads are enough to run all three callables at the same time.
                    ExecutorService executor = Executors.newFixedThreadPool(4);
                    // The tasks' callbacks do nothing; the loaded data is read from the futures
                    // after invokeAll.
                    getPlasioriThread thPlasiors = new getPlasioriThread(context, new AsyncTaskActions<plasiorReturnData>()
                    {
                        @Override
                        public void PreAction()
                        {

                        }

                        @Override
                        public void PostAction(plasiorReturnData returnData)
                        {

                        }
                    });
                    getSellRepsThread thSellReps = new getSellRepsThread(context, new AsyncTaskActions<plasiorReturnData>()
                    {
                        @Override
                        public void PreAction()
                        {

                        }

                        @Override
                        public void PostAction(plasiorReturnData returnData)
                        {

                        }
                    });
                    getIzpylniteliThread thYzpylniteli = new getIzpylniteliThread(context, new AsyncTaskActions<plasiorReturnData>()
                    {
                        @Override
                        public void PreAction()
                        {

                        }

                        @Override
                        public void PostAction(plasiorReturnData returnData)
                        {


                        }
                    });

                    // A HashSet does not keep insertion order, so the results are matched to their
                    // lists by getType() below, not by position.
                    Set<Callable<plasiorReturnData>> callables = new HashSet<Callable<plasiorReturnData>>();
                    callables.add(new Callable<plasiorReturnData>()
                    {
                        public plasiorReturnData call() throws Exception
                        {
                            // Each callable starts its AsyncTask on the shared pool and blocks
                            // until that task returns its result.
                            return thPlasiors.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        }
                    });
                    callables.add(new Callable<plasiorReturnData>()
                    {
                        public plasiorReturnData call() throws Exception
                        {
                            return thSellReps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        }
                    });
                    callables.add(new Callable<plasiorReturnData>()
                    {
                        public plasiorReturnData call() throws Exception
                        {
                            return thYzpylniteli.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        }
                    });

                    // invokeAll returns only after all three callables are done, so each
                    // future.get() below returns without waiting; an exception inside a callable
                    // resurfaces from get() as an ExecutionException.
                    List<Future<plasiorReturnData>> futures = executor.invokeAll(callables);
                    Boolean hasError = false;
                    String errorMSG = "";
                    // Every result is processed, even after an error, so every failing list shows
                    // its own error dialog.
                    for (Future<plasiorReturnData> future : futures)
                    {
                        // Type 0 fills the plasior list, 1 the sell-rep list and 2 the izpylniteli
                        // list; any other type is ignored and leaves that list empty.
                        switch (future.get().getType())
                        {
                            case 0: // Plasior
                                // A non-empty error marks the whole load as failed; the list from
                                // this result is still stored below.
                                if (!future.get().getError().isEmpty())
                                {
                                    errorMSG = future.get().getError();
                                    // future.get() is called again inside the UI runnable, so its
                                    // checked exceptions must be caught there even though the
                                    // future is already complete.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                CustomDialogs.showErrorMessage(context, future.get().getError(), null);
                                            }
                                            catch (ExecutionException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    hasError = true;
                                }
                                // Stores this result's list so the UI thread can pass it to
                                // openDocParamsDialog.
                                plasior[0] = future.get().getWorkers();
                                break;
                            case 1: // Sell Reps
                                if (!future.get().getError().isEmpty())
                                {
                                    errorMSG = future.get().getError();
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                CustomDialogs.showErrorMessage(context, future.get().getError(), null);
                                            }
                                            catch (ExecutionException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    hasError = true;
                                }
                                // Sell-rep list for the second spinner.
                                sellReps[0] = future.get().getWorkers();
                                break;
                            case 2: // Izpylniteli
                                errorMSG = future.get().getError();
                                if (!future.get().getError().isEmpty())
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                CustomDialogs.showErrorMessage(context, future.get().getError(), null);
                                            }
                                            catch (ExecutionException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    hasError = true;
                                }
                                // Izpylniteli list for the third spinner.
                                izpylniteli[0] = future.get().getWorkers();
                                break;
                        }

                    }
                    // Releases the pool's threads; all tasks have finished at this point.
                    executor.shutdown();
                    // Copies into final locals so the UI runnable can capture them.
                    Boolean finalHasError = hasError;
                    String finalErrorMSG = errorMSG;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The dialog opens only when no result reported an error;
                            // openDocParamsDialog then dismisses the progress dialog.
                            if (!finalHasError)
                            {
                                openDocParamsDialog(sellReps[0], plasior[0], izpylniteli[0]);
                            }
                            else
                            {
                                // On failure the progress dialog must be closed here, because
                                // openDocParamsDialog is not called.
                                asycdialog.dismiss();
                                Toast.makeText(context, finalErrorMSG, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // An exception from invokeAll, from get() or from a task ends the flow with an
                    // error dialog and closes the progress dialog.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CustomDialogs.showErrorMessage(context, e.getMessage());
                            asycdialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the parameter dialog from the three loaded lists. It records the selected ids and the
     * delivery-date state, and hands them to setDocksNewParams when OK is pressed.
     */
    private void openDocParamsDialog(ArrayList<work_place> sellreps, ArrayList<work_place> plasiors, ArrayList<work_place> izpylniteli)
    {
        // The selected ids start at -1. With an empty list no item can be selected, so -1 is what
        // is sent for that parameter.
        int plasiorId[] = {-1};
        int tpredstavitelId[] = {-1};
        int izpylnitelId[] = {-1};
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);
        final View view = activity.getLayoutInflater().inflate(R.layout.params_to_edit, null);
        Button cancle = view.findViewById(R.id.cancle);
        Button ok = view.findViewById(R.id.ok);
        TextView delivery_date = view.findViewById(R.id.delivery_date);
        ImageView resetDate = view.findViewById(R.id.resetDate);
        // The tag records whether a date was chosen: 0 means none, and setDate sets it to 1.
        // setDocksNewParams reads it to decide whether the date text is meaningful.
        delivery_date.setTag(0);
        Spinner plasior_spinner = view.findViewById(R.id.plasior_spinner);
        Spinner tpredstavitel_spinner = view.findViewById(R.id.tpredstavitel_spinner);
        Spinner izpylnitel_spinner = view.findViewById(R.id.izpylnitel_spinner);
        LinearLayout plasiorLayout = view.findViewById(R.id.plasiorLayout);
        LinearLayout sellRepsLayout = view.findViewById(R.id.sellRepsLayout);
        LinearLayout izpylniteliLayout = view.findViewById(R.id.izpylniteliLayout);
        LinearLayout delivery_dateLayout = view.findViewById(R.id.delivery_dateLayout);
        ArrayAdapter<work_place> plasiorAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, plasiors);
        ArrayAdapter<work_place> tpredstavitelAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, sellreps);
        ArrayAdapter<work_place> izpylnitelAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, izpylniteli);
        plasior_spinner.setAdapter(plasiorAdapter);
        tpredstavitel_spinner.setAdapter(tpredstavitelAdapter);
        izpylnitel_spinner.setAdapter(izpylnitelAdapter);

        // Each spinner's listener copies the id of the item at the selected position from the same
        // list that backs its adapter, so positions line up.
        plasior_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                plasiorId[0] = plasiors.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        tpredstavitel_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                tpredstavitelId[0] = sellreps.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        izpylnitel_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                izpylnitelId[0] = izpylniteli.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // The dialog must be shown before its window is styled and before finalAd is captured by
        // the button handlers.
        builder.setView(view);
        AlertDialog ad = builder.show();
        ad.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        AlertDialog finalAd = ad;

        // Clearing the date asks for confirmation, then resets the tag to 0, restores the
        // placeholder text and hides the reset icon again.
        resetDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                androidx.appcompat.app.AlertDialog ad = new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Премахване на дата")
                        .setMessage("Сигурни ли сте, че искате да премахнете дата за доставка?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        delivery_date.setTag(0);
                                        delivery_date.setText("  ##.##.#### ");
                                        resetDate.setVisibility(View.GONE);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                ad.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                ad.show();
            }
        });

        // Tapping the date opens the date picker, which writes the formatted date into this view.
        delivery_date.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setDate(delivery_date, resetDate);
            }
        });

        // Cancel only closes the dialog; the collected documents stay stored.
        cancle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finalAd.dismiss();
            }
        });

        // The ids are read from the arrays at click time, so they are the latest spinner
        // selections.
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setDocksNewParams(finalAd, delivery_date, plasiorId[0], tpredstavitelId[0], izpylnitelId[0]);
            }
        });

        // The settings only hide the matching rows; the dialog and its listeners are built the
        // same way in every case.
        if (!GlobalSettings.EditDocumentsParamsSettings.isPlasiorParamAllowed())
        {
            plasiorLayout.setVisibility(View.GONE);
        }
        if (!GlobalSettings.EditDocumentsParamsSettings.isSellRepParamAllowed())
        {
            sellRepsLayout.setVisibility(View.GONE);
        }
        if (!GlobalSettings.EditDocumentsParamsSettings.isIzpylnitelParamAllowed())
        {
            izpylniteliLayout.setVisibility(View.GONE);
        }
        if (!GlobalSettings.EditDocumentsParamsSettings.isDeliveryDateParamAllowed())
        {
            delivery_dateLayout.setVisibility(View.GONE);
        }
        // Closes the progress dialog that initFinish showed while the lists were loading.
        asycdialog.dismiss();
    }

    /**
     * Opens a date picker on today's date. A chosen date is written into delivery_date as
     * dd.MM.yyyy, the tag is set to 1 and the reset icon is shown.
     */
    private void setDate(TextView delivery_date, ImageView resetDate)
    {
        // The picker starts from the current year, month and day.
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
                try
                {
                    // The picker's month is 0-based, so 1 is added. Parsing and reformatting pads
                    // the fields; for example, day 5 with month index 2 becomes "5/3/…" and is
                    // shown as "05.03.…".
                    Date date = new SimpleDateFormat("dd/MM/yyyy").parse(day + "/" + (month + 1) + "/" + year);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    delivery_date.setText(sdf.format(date));
                    // Tag 1 makes setDocksNewParams treat the date as new.
                    delivery_date.setTag(1);
                    resetDate.setVisibility(View.VISIBLE);
                }
                catch (Exception ex)
                {
                    // If parsing fails, the error is only logged, and the text and tag keep their
                    // previous values.
                    GlobalData.writeToLog(ex.getMessage());
                }
            }
        }, year, month, calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Sends every collected document with the chosen ids and date to the server on a background
     * thread. On success it clears the list and closes the dialog; on failure it keeps the dialog
     * open.
     */
    private void setDocksNewParams(final AlertDialog finalAd, final TextView delivery_date, int plasiorId, int tpredstavitelId, int izpylnitelId)
    {
        asycdialog = new ProgressDialog(this);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        asycdialog.setCancelable(false);
        asycdialog.show();
        // The tag is read here, on the calling thread, before the background thread starts; 0
        // means the text is only the placeholder.
        final boolean hasNewDeliveryDate = ((int) delivery_date.getTag() > 0);
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Blocks until the task returns its response string. The date text is sent
                    // even without a new date, and hasNewDeliveryDate tells the two cases apart.
                    String result = new changeSelectedDocsParamsThread(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, docs, plasiorId, tpredstavitelId, izpylnitelId, hasNewDeliveryDate, delivery_date.getText().toString()).get();
                    // The response must be JSON with a boolean "success" and an "error" text; a
                    // response that does not parse as JSON throws and lands in the outer catch.
                    JSONObject json = new JSONObject(result);
                    asycdialog.dismiss();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // On failure the parameter dialog stays open so the user can
                                // change values and press OK again.
                                if (!json.getBoolean("success"))
                                {
                                    CustomDialogs.showErrorMessage(context, json.getString("error"));
                                }
                                else
                                {
                                    // The 1200 is the snackbar duration in milliseconds.
                                    Snackbar.make(searchBtn, "Успешно променени параметри", 1200).show();
                                    // Success empties the stored list, so the next batch starts
                                    // from scratch.
                                    resetDocs();
                                    finalAd.dismiss();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Any exception from the task or from parsing shows its message and closes the
                    // progress dialog.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CustomDialogs.showErrorMessage(context, ex.getMessage());
                            asycdialog.dismiss();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Dispatches on the clicked view's id, comparing it with the ids of the views registered in
     * onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == searchBtn.getId())
        {
            // An empty field starts no search.
            if (documentNumberEdit.getText().toString().length() > 0)
            {
                getData(documentNumberEdit.getText().toString());
            }
        }
        else if (view.getId() == exitBtn.getId())
        {
            finish();
        }
        else if (view.getId() == edit.getId())
        {
            // Editing needs at least one collected document; otherwise an info message is shown.
            if (docs.size() > 0)
            {
                initFinish();
            }
            else
            {
                CustomDialogs.showInfoMessage(context, "Моля въведете поне един документ.");
            }
        }
        else if (view.getId() == settings.getId())
        {
            startActivity(new Intent(this, EditDocumentsParamsSettings.class));
        }
        else if (view.getId() == restDocks.getId())
        {
            // Resetting asks for confirmation first, because it discards the whole stored list.
            androidx.appcompat.app.AlertDialog ad = new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle("Отказване от всички документи")
                    .setMessage("Сигурни ли сте, че искате да се откажете от всички документи?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // resetDocs runs only when the user confirms; "No" does nothing.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    resetDocs();
                                }
                            });
                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            ad.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            ad.show();
        }
    }

    /**
     * Reacts only to the number field. Enter runs the same search as the search button.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent)
    {
        if (documentNumberEdit.getId() == view.getId())
        {
            // Only the key-up of Enter triggers the search, so one press starts one search.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode())
            {
                searchBtn.callOnClick();
                return true;
            }
        }
        // Other keys are not consumed, so normal typing still reaches the field.
        return false;
    }
}
