/*
 * Lets the user choose a delivery protocol and hands it back to the calling screen. A protocol
 * number comes from the search field (via the Enter key or the search button) or from a scanned
 * barcode event. getProtocolInfo looks the number up on a background thread and passes the first
 * match to loadProtocolData. loadProtocolData fetches that protocol's stock rows and packs
 * everything into a ProtocolSelectionEvent, which sendDataBack returns as the activity result.
 * Barcode events are handled only between onStart and onStop, guarded by both the event
 * subscription and isActivityActive.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolDataInfoThread;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolsInfoThread;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderProtocolSelect extends AppCompatActivity implements View.OnKeyListener, View.OnClickListener
{
    private ProgressBar progress;
    private EditText searchEdit;
    private LinearLayout searchBtn;

    /**
     * Set true in onStart and false in onStop; onBarcodeEvent uses it to drop scans while the
     * screen is stopped.
     */
    private boolean isActivityActive;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_protocol_select);

        progress = findViewById(R.id.order_protocol_select_progress);
        searchEdit = findViewById(R.id.order_protocol_select_edit);
        searchBtn = findViewById(R.id.order_protocol_select_btn);

        searchEdit.setOnKeyListener(this);
        searchBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        isActivityActive = true;

        // Subscribing here and unsubscribing in onStop limits barcode delivery to the time the
        // activity is visible.
        EventManager.Subscribe(this);
    }

    @Override
    protected void onDestroy()
    {
        EventManager.Unsubscribe(this);

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        isActivityActive = false;

        EventManager.Unsubscribe(this);
    }

    /**
     * Looks up protocols by number and uses only the first match. An empty result or a lookup
     * error selects the typed text for quick retyping and shows a toast.
     */
    public void getProtocolInfo(String ProtocolNumber)
    {
        new ProtocolsInfoThread(this, ProtocolsInfoThread.ProtocolQueryMode.Number, new IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>>()
        {
            @Override
            public void PostAction(ProxyReturnData<ArrayList<protocol_data>> DataResult)
            {
                try
                {
                    // Throwing here sends the empty result through the catch into ErrorAction, so
                    // "not found" gets the same select-and-toast handling as a failed lookup.
                    if( DataResult.getData().size() == 0 )
                    {
                        searchEdit.selectAll();

                        throw(new Exception( getResources().getString(R.string.protocol_not_found_error) ));
                    }
                    else
                    {
                        protocol_data item = DataResult.getData().get(0);

                        // clear_stocks is always true on this path and is carried unchanged into
                        // the returned event.
                        loadProtocolData(item,true);
                    }
                }
                catch(Exception Ex)
                {
                    ErrorAction(Ex.getMessage());
                }
            }

            @Override
            public void ErrorAction(String ErrorMssage)
            {
                searchEdit.selectAll();

                Toast.makeText(OrderProtocolSelect.this, ErrorMssage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void PreAction() {}
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ProtocolNumber);
    }

    /**
     * Fetches the stock rows for item's id, then builds the result from the protocol id and
     * number, the rows, clear_stocks and the client id and name. On error it only shows a toast
     * and the screen stays open.
     */
    public void loadProtocolData(protocol_data item, boolean clear_stocks)
    {
        new ProtocolDataInfoThread(this, new IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>>()
        {
            @Override
            public void PostAction(ProxyReturnData<ArrayList<protocol_stock_data>> DataResult)
            {
                EventManager.ProtocolSelectionEvent evt = new EventManager.ProtocolSelectionEvent(item.getId(),item.getProtocol(),DataResult.getData(),clear_stocks);

                evt.setClient_Info(item.getClientId(),item.getClientName());

                sendDataBack(evt);
            }

            @Override
            public void ErrorAction(String ErrorMssage)
            {
                Toast.makeText(OrderProtocolSelect.this, ErrorMssage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void PreAction() {}
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item.getId());
    }

    private void sendDataBack(EventManager.ProtocolSelectionEvent evt)
    {
        Intent intent = new Intent();

        // The caller reads the selection back from the "PROTOCOL" extra; finish() right after
        // setResult delivers it with RESULT_OK.
        intent.putExtra("PROTOCOL",evt);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Runs on the main thread, so it can start the lookup and touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(EventManager.BarcodeEvent Event)
    {
        if( !isActivityActive )
        {
            return;
        }

        getProtocolInfo(Event.getBarcode());
    }

    /**
     * Blank input is ignored. Otherwise the keyboard is hidden before the lookup so the result
     * toast isn't covered.
     */
    public void sendEditData()
    {
        if(searchEdit.getText().toString().equals("") )
        {
            return;
        }

        GlobalFuncs.hideKeyboard(searchEdit,OrderProtocolSelect.this);

        getProtocolInfo(searchEdit.getText().toString());
    }

    @Override
    public void onClick(View v)
    {
        if( searchBtn.getId() == v.getId() )
        {
            sendEditData();
        }
    }

    @Override
    public boolean onKey(View v, int i, KeyEvent event)
    {
        // 66 is KEYCODE_ENTER. Acting only on ACTION_DOWN runs one lookup per key press rather
        // than two. Returning true consumes the key so the field doesn't handle Enter itself.
        if(event.getAction() == KeyEvent.ACTION_DOWN && i == 66)
        {
            sendEditData();

            return(true);
        }

        return(false);
    }
}
