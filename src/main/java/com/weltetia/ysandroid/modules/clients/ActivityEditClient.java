/*
 * Edits a client stored in the local database, or starts with empty fields when no local id is
 * given, and saves through a background update task. onCreate reads the row by its local id, keeps
 * the row's remote id, and fills the text fields and checkbox. It then loads the sales reps in the
 * background to fill the spinner and preselect the client's rep. The spinner's first entry means
 * no sales rep, so each spinner position is one more than the matching index into salesReps. Save
 * builds a ClientData from the fields and the selected rep and closes the screen when the update
 * task returns true. Client Objects opens the object list for the remote id.
 */
package com.weltetia.ysandroid.modules.clients;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.application.models.SalesRep;
import com.weltetia.ysandroid.global_threads.GetSalesRepsThread;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.threads.clients.UpdateClientThread;

import java.util.ArrayList;
import java.util.List;

public class ActivityEditClient extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Sales reps in spinner order after its first entry. It is null until the load task returns,
     * and Save checks for that before looking up a rep.
     */
    private ArrayList<SalesRep> salesReps;

    private ImageView           btnBack;
    private EditText            txtClientName;
    private EditText            txtClientBulstat;
    private EditText            txtClientVAT;
    private EditText            txtClientMOL;
    private EditText            txtClientRegistrationAddress;
    private EditText            txtClientContactAddress;
    private Spinner             ddClientWorksWithThisSalesRep;
    private CheckBox            cbClientIsSalesRep;
    private Button              btnClientObjects;
    private Button              btnCancel;
    private Button              btnSave;

    /**
     * Row id in the local database, from the "clientLocalDBID" extra. A value of -1 means the
     * extra was absent and puts the screen in new-client mode.
     */
    private int         clientLocalDBID;
    /**
     * The "db_id" column of the loaded row. It is the id given to the update task and passed on to
     * the object list.
     */
    private int         clientRemoteDBID;

    private boolean     isCreatingNewClient;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.client_data);


        btnBack = findViewById(R.id.btnBack);
        // The back image is hidden and gets no click listener on this screen.
        btnBack.setVisibility(View.GONE);
        btnClientObjects = findViewById(R.id.btnClientObjects);
        btnClientObjects.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        txtClientName = findViewById(R.id.txtClientName);
        txtClientBulstat = findViewById(R.id.txtClientBulstat);
        txtClientVAT = findViewById(R.id.txtClientVAT);
        txtClientMOL = findViewById(R.id.txtClientMOL);
        txtClientRegistrationAddress = findViewById(R.id.txtClientRegistrationAddress);
        txtClientContactAddress = findViewById(R.id.txtClientContactAddress);
        ddClientWorksWithThisSalesRep = findViewById(R.id.ddClientWorksWithThisSalesRep);
        cbClientIsSalesRep = findViewById(R.id.cbClientIsSalesRep);

        // For a new client this stays -1. The no-rep entry then remains selected unless some rep
        // has id -1.
        int worksWithSalesRepId = -1;

        clientLocalDBID = getIntent().getIntExtra( "clientLocalDBID", -1 );
        isCreatingNewClient = clientLocalDBID == -1;
        if ( isCreatingNewClient )
        {
            // Client Objects is hidden for a new client because the list it opens needs the remote
            // id of a loaded row.
            btnClientObjects.setVisibility(View.GONE);
        }
        else
        {
            Cursor clientData;
            try
            {
                clientData = LocalDatabase.getClientById( clientLocalDBID );
            }
            catch ( Exception ex )
            {
                // If the read throws, the screen closes before any view is filled and before the
                // sales-rep load starts.
                ex.printStackTrace();
                finish();
                return;
            }
            // Only the first row of the cursor is read.
            clientData.moveToFirst();

            clientRemoteDBID = clientData.getInt(clientData.getColumnIndex("db_id"));

            txtClientName.setText( clientData.getString(clientData.getColumnIndex("name")) );
            txtClientBulstat.setText( clientData.getString(clientData.getColumnIndex("bulstat")) );
            txtClientVAT.setText( clientData.getString(clientData.getColumnIndex("vat_no")) );
            txtClientMOL.setText( clientData.getString(clientData.getColumnIndex("mol")) );
            txtClientRegistrationAddress.setText( clientData.getString(clientData.getColumnIndex("registration_address")) );
            txtClientContactAddress.setText( clientData.getString(clientData.getColumnIndex("contact_address")) );
            // is_sales_rep is stored as an integer, and only the value 1 checks the box.
            cbClientIsSalesRep.setChecked( clientData.getInt(clientData.getColumnIndex("is_sales_rep")) == 1 );

            worksWithSalesRepId = clientData.getInt(clientData.getColumnIndex("works_with_this_sales_rep"));
        }

        // This is copied into a final local because the anonymous callback below can capture only
        // effectively final variables, and worksWithSalesRepId is reassigned above.
        final int clientSalesRepId = worksWithSalesRepId;


        new GetSalesRepsThread(
                new IPrePosActions<ArrayList<SalesRep>>()
                {
                    @Override
                    public void PreAction()
                    {

                    }

                    @Override
                    public void PostAction( ArrayList<SalesRep> result )
                    {
                        salesReps = result;

                        // The spinner position to select. It stays 0, the no-rep entry, when no
                        // rep id matches.
                        int             albaIndex   = 0;

                        List<String>    ddItems     = new ArrayList<>();
                        // Position 0 is the no-sales-rep choice, which shifts every rep down by
                        // one position.
                        ddItems.add( getString(R.string.no_sales_rep) );


                        for ( int i = 0; i < salesReps.size(); i++ )
                        {
                            ddItems.add( salesReps.get(i).getName() );
                            if ( salesReps.get(i).getId() == clientSalesRepId )
                            {
                                // Example: reps with ids 7 and 12 and a client rep id of 12 give
                                // items [no rep, rep 7, rep 12] and albaIndex 2. If two reps share
                                // the id, the later one wins.
                                albaIndex = i + 1;
                            }
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                ActivityEditClient.this,
                                android.R.layout.simple_spinner_item,
                                ddItems
                        );

                        // Specify the layout to use when the list of choices appears.
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // Apply the adapter to the spinner.
                        ddClientWorksWithThisSalesRep.setAdapter(adapter);

                        ddClientWorksWithThisSalesRep.setSelection(albaIndex);
                    }

                    @Override
                    public void ErrorAction(String errorMessage) {

                    }
                }
        ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        );
    }


    @Override
    public void onClick( View view )
    {
        // Views are matched by comparing their ids with those of the stored buttons.
        if ( view.getId() == btnCancel.getId() )
        {
            // A confirmed cancel closes the screen without writing the fields anywhere.
            CustomDialogs.showQuestionDialog(
                    ActivityEditClient.this,
                    "",
                    getString(R.string.question_cancel_client_edit),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new DialogEventListener()
                    {
                        @Override
                        public void onPositiveClick( Object data )
                        {
                            finish();
                        }

                        @Override
                        public void onNegativeClick()
                        {

                        }
                    }
            );
        }
        else if ( view.getId() == btnClientObjects.getId() )
        {
            // The object list is keyed by the remote id, not by the local row id.
            Intent objectsIntent = new Intent( ActivityEditClient.this, ActivityListClientObjects.class );
            objectsIntent.putExtra( "clientRemoteDBID", clientRemoteDBID );
            startActivity(objectsIntent);
        }
        else if ( view.getId() == btnSave.getId() )
        {
            ClientData  clientData;

            // The 0.0 and the empty string are fixed values and are not read from any field. The
            // rep id is -1 when the list has not loaded or position 0 is selected; otherwise it is
            // the rep at position minus one. For example, position 2 with reps [7, 12] gives 12.
            clientData = new ClientData(
                    clientRemoteDBID,
                    txtClientName.getText().toString(),
                    0.0,
                    "",
                    txtClientBulstat.getText().toString(),
                    txtClientVAT.getText().toString(),
                    txtClientMOL.getText().toString(),
                    txtClientRegistrationAddress.getText().toString(),
                    txtClientContactAddress.getText().toString(),
                    salesReps == null
                            || ddClientWorksWithThisSalesRep.getSelectedItemPosition() == 0
                            ? -1 : salesReps.get( ddClientWorksWithThisSalesRep.getSelectedItemPosition() - 1 ).getId(),
                    cbClientIsSalesRep.isChecked()
            );

            new UpdateClientThread(
                    clientRemoteDBID,
                    clientData,
                    new IPrePosActions<Boolean>()
                    {
                        @Override
                        public void PreAction()
                        {

                        }

                        @Override
                        public void PostAction( Boolean result )
                        {
                            // A false result keeps the screen open with no message. A true result
                            // closes it without calling setResult.
                            if ( !result ) return;

                            finish();
                        }

                        @Override
                        public void ErrorAction( String errorMsg )
                        {
                            // ErrorAction moves to the main thread itself because showMessage in
                            // this class builds the dialog directly, without posting it.
                            runOnUiThread(
                                    () -> {
                                        showMessage("", errorMsg);
                                    }
                            );
                        }
                    }
            ).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
            );

        }
    }

    /**
     * Shows an info dialog on the calling thread with an empty close action. Any exception while
     * building or showing it is printed and otherwise ignored.
     */
    private void showMessage( String header, String message )
    {
        try
        {
            InfoDialog msgDialog = new InfoDialog( ActivityEditClient.this );
            msgDialog.show(
                    header,
                    message,
                    () -> { }
            );
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged( boolean hasCapture )
    {

    }
}
