/*
 * Lists a client's objects by name, fetched in the background for the remote client id passed in
 * "clientRemoteDBID", and opens the details screen to add or edit one. Add starts the details
 * screen with only the client id, while tapping a row also passes that row's ClientObject. Both
 * are started for a result under one request code, and a RESULT_OK reply reloads the list. A
 * failed load closes the screen.
 */
package com.weltetia.ysandroid.modules.clients;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.threads.clients.GetClientObjectsThread;

import java.util.ArrayList;

public class ActivityListClientObjects extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Request code shared by add and edit; onActivityResult reloads the list only for this code.
     */
    private static final int REQUEST_CODE_OBJECT_DETAILS = 100;

    private ImageView       btnBack;
    private ImageView       btnAddObject;
    private ListView        lvObjects;

    private int                 clientRemoteDBID;
    /**
     * Objects from the last load, in the same order as the list rows, so a row position indexes
     * straight into this list.
     */
    ArrayList<ClientObject>     clientObjects;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.client_objects_list_activity);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnAddObject = findViewById(R.id.btnAddObject);
        btnAddObject.setOnClickListener(this);

        lvObjects = findViewById(R.id.lvObjects);
        lvObjects.setOnItemClickListener(this);


        clientRemoteDBID = getIntent().getIntExtra("clientRemoteDBID", -1);

        refreshClientObjectsList();
    }

    /**
     * Each call starts a new fetch, and when it returns it replaces clientObjects and the adapter.
     */
    private void refreshClientObjectsList()
    {
        new GetClientObjectsThread(
                clientRemoteDBID,
                new IPrePosActions<ArrayList<ClientObject>>()
                {
                    @Override
                    public void PreAction()
                    {

                    }

                    @Override
                    public void PostAction( ArrayList<ClientObject> result )
                    {
                        clientObjects = result;

                        ArrayList<String> lvItems = new ArrayList<>();
                        for ( int i = 0; i < clientObjects.size(); i++ )
                        {
                            lvItems.add( clientObjects.get(i).getName() );
                        }

                        // Each row shows only the object's name, using the platform's single-line
                        // item layout.
                        ArrayAdapter adapter = new ArrayAdapter(ActivityListClientObjects.this, android.R.layout.simple_list_item_1, lvItems);
                        lvObjects.setAdapter(adapter);
                    }

                    @Override
                    public void ErrorAction( String errorMsg )
                    {
                        // Any load error closes the screen, including an error on a reload after a
                        // save.
                        finish();
                    }
                }
        ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        );
    }

    @Override
    public void onClick( View v )
    {
        if ( v.getId() == btnBack.getId() )
        {
            finish();
        }
        else if ( v.getId() == btnAddObject.getId() )
        {
            Intent intent = new Intent(this, ActivityClientObjectDetails.class);
            intent.putExtra("clientId", clientRemoteDBID);

            startActivityForResult( intent, REQUEST_CODE_OBJECT_DETAILS );
        }
    }

    @Override
    public void onItemClick( AdapterView< ? > adapterView, View view, int i, long l )
    {
        if ( adapterView.getId() == lvObjects.getId() )
        {
            // Row i maps to clientObjects.get(i) because the adapter was built from this list in
            // the same order.
            ClientObject clientObject = clientObjects.get(i);

            Intent intent = new Intent(this, ActivityClientObjectDetails.class);
            intent.putExtra("clientId", clientRemoteDBID);
            intent.putExtra("clientObject", clientObject);

            startActivityForResult( intent, REQUEST_CODE_OBJECT_DETAILS );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel on the details screen returns the default cancelled code, so the list is fetched
        // again only after a confirmed add, update or delete.
        if ( requestCode == REQUEST_CODE_OBJECT_DETAILS
                && resultCode == RESULT_OK ) refreshClientObjectsList();
    }

    @Override
    public void onPointerCaptureChanged( boolean hasCapture )
    {

    }
}
