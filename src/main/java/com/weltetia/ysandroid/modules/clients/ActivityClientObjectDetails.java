/*
 * Shows one client object's name, code and address for adding or editing, and sends the user's
 * choice to a background task. onCreate picks the mode from the launching intent. With a
 * serialized object under "clientObject" it fills the fields and keeps that object; otherwise it
 * hides Delete and leaves the fields empty. onClick routes Cancel, Delete and Save. Delete and
 * Save start an AsyncTask on the thread pool whose callback, on a true result, sets RESULT_OK and
 * closes the screen so the caller can react. Task errors appear through showMessage, which posts
 * an info dialog to the main thread.
 */
package com.weltetia.ysandroid.modules.clients;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.threads.clients.AddClientObjectThread;
import com.weltetia.ysandroid.threads.clients.DeleteClientObjectThread;
import com.weltetia.ysandroid.threads.clients.UpdateClientObjectThread;

public class ActivityClientObjectDetails extends AppCompatActivity implements View.OnClickListener {
    private TextView             txtActivityTitle;
    private TextView             txtObjectName;
    private TextView             txtObjectCode;
    private TextView             txtObjectAddress;
    private Button               btnCancel;
    private Button               btnDelete;
    private Button               btnSave;

    /**
     * Client id from the "clientId" extra, or -1 when the extra is absent. It is passed unchanged
     * to the add, update and delete tasks.
     */
    int             clientId;
    /**
     * The object being worked on. It is set from the intent in edit mode, or built from the fields
     * on Save in add mode. Delete and update read its id and fields from here.
     */
    ClientObject    clientObject;

    /**
     * True when the intent carries "clientObject". It is fixed in onCreate, and onClick uses it to
     * choose between the update task and the add task.
     */
    boolean         editingExitingClientObject;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.client_object_details_activity);

        txtActivityTitle = findViewById( R.id.txtActivityTitle );
        txtObjectName = findViewById( R.id.txtObjectName );
        txtObjectCode = findViewById( R.id.txtObjectCode );
        txtObjectAddress = findViewById( R.id.txtObjectAddress );

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);


        clientId = getIntent().getIntExtra("clientId", -1);

        // The mode depends on whether the key is present, not on its value, so the cast below
        // expects a ClientObject whenever the key exists.
        editingExitingClientObject = getIntent().hasExtra("clientObject");
        if ( editingExitingClientObject )
        {
            txtActivityTitle.setText( R.string.edit_object_title );
            clientObject = (ClientObject) getIntent().getSerializableExtra("clientObject");
            txtObjectName.setText( clientObject.getName() );
            txtObjectCode.setText( clientObject.getCode() );
            txtObjectAddress.setText( clientObject.getAddress() );
        }
        else
        {
            txtActivityTitle.setText( R.string.add_object_title );
            // In add mode Delete is removed from the layout, so its click branch can only run in
            // edit mode.
            btnDelete.setVisibility(View.GONE );
        }


    }

    @Override
    public void onClick( View v )
    {
        // Buttons are told apart by comparing view ids, so the three buttons need distinct ids in
        // the layout.
        if ( v.getId() == btnCancel.getId() )
        {
            // Cancel closes only after the user confirms. Finishing without setResult leaves the
            // default cancelled result, so the list screen does not reload.
            CustomDialogs.showQuestionDialog(
                    ActivityClientObjectDetails.this,
                    "",
                    getString(R.string.question_cancel_client_object_edit),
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
        else if ( v.getId() == btnDelete.getId() )
        {
            CustomDialogs.showQuestionDialog(
                    ActivityClientObjectDetails.this,
                    "",
                    getString(R.string.question_delete_client_object),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new DialogEventListener()
                    {
                        @Override
                        public void onPositiveClick( Object data )
                        {
                            // The delete task gets both the client id and the object's own id.
                            // clientObject is set only in edit mode, which is the only mode where
                            // Delete is visible.
                            new DeleteClientObjectThread(
                                    clientId,
                                    clientObject.getId(),
                                    new IPrePosActions<Boolean>()
                                    {
                                        @Override
                                        public void PreAction()
                                        {

                                        }

                                        @Override
                                        public void PostAction( Boolean result )
                                        {
                                            // A false result leaves the screen open with no
                                            // message. Only true reports success to the caller.
                                            if ( !result ) return;

                                            // RESULT_OK is what makes the launching list fetch its
                                            // objects again.
                                            setResult(RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void ErrorAction( String errorMsg )
                                        {
                                            // A task error keeps the screen open and shows the
                                            // error text.
                                            showMessage("", errorMsg);
                                        }
                                    }
                            ).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR
                            );
                        }

                        @Override
                        public void onNegativeClick()
                        {

                        }
                    }
            );
        }
        else if ( v.getId() == btnSave.getId() )
        {
            if ( editingExitingClientObject )
            {
                // The edits are written into the same object received from the intent, so it keeps
                // its id and any other fields before it is sent for update.
                clientObject.setName(txtObjectName.getText().toString());
                clientObject.setCode(txtObjectCode.getText().toString());
                clientObject.setAddress(txtObjectAddress.getText().toString());

                new UpdateClientObjectThread(
                        clientId,
                        clientObject,
                        new IPrePosActions<Boolean>()
                        {
                            @Override
                            public void PreAction()
                            {

                            }

                            @Override
                            public void PostAction( Boolean result )
                            {
                                if ( !result ) return;

                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void ErrorAction( String errorMsg )
                            {
                                showMessage("", errorMsg);
                            }
                        }
                ).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                );
            }
            else
            {
                // A new object is built with -1 as its id. The constructor takes the code before
                // the name.
                clientObject = new ClientObject(
                        -1,
                        txtObjectCode.getText().toString(),
                        txtObjectName.getText().toString(),
                        txtObjectAddress.getText().toString()
                );

                new AddClientObjectThread(
                        clientId,
                        clientObject,
                        new IPrePosActions<Boolean>()
                        {
                            @Override
                            public void PreAction()
                            {

                            }

                            @Override
                            public void PostAction( Boolean result )
                            {
                                // Same contract as update: true sets RESULT_OK and closes, while
                                // false keeps the entered values on screen.
                                if ( !result ) return;

                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void ErrorAction( String errorMsg )
                            {
                                showMessage("", errorMsg);
                            }
                        }
                ).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                );
            }
        }
    }

    /**
     * Shows an info dialog with an empty close action. runOnUiThread lets task callbacks call this
     * from whichever thread they run on. Only the posting call is inside the try; the dialog
     * itself is built later on the main thread.
     */
    private void showMessage( String header, String message )
    {
        try
        {
            runOnUiThread(
                    () -> {
                        new InfoDialog( ActivityClientObjectDetails.this ).show(
                                header,
                                message,
                                () -> { }
                        );
                    }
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
