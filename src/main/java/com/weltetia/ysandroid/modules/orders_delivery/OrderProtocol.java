/*
 * Lets the user choose one delivery protocol for a client: onStart loads that client's protocols
 * in the background, and the first protocol, or one tapped, scanned or typed into the id field, is
 * marked active and has its stock items loaded into the second list. protocolId, protocolNumber
 * and protocolData hold the current choice, and isLoadingItems keeps the OK button from returning
 * it while items load. OK wraps the choice with the client id and name in a ProtocolSelectionEvent
 * and returns it under the RESULT_OK extra "PROTOCOL". Barcode events are taken from the bus while
 * the activity is started.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.orders_delivery.protocol_item_adapter;
import com.weltetia.ysandroid.adapters.orders_delivery.protocols_adapter;
import com.weltetia.ysandroid.application.barcode_scanners.BarcodeScanner;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolDataInfoThread;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolsInfoThread;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderProtocol extends Activity implements AdapterView.OnItemClickListener, View.OnKeyListener, View.OnTouchListener
{
	// PARAMETERS PASSED TO THE ACTIVITY.
	private int 			client_id 			= 0;
	private String 			client_name 			= "";
	// VIEW ITEMS. 
	private ProgressBar	progressBar 			= null, progressBarItems = null;
	private ListView 	protocolsList			= null, protocolItemsList	= null;
	private TextView 	protocolNote			= null;
    private EditText    protocolIdText          = null;
	// ADAPTER THAT LINKS DATA TO VIEW.
	private protocols_adapter protocolsAdapter = null;
	// OK BUTTON.
	private LinearLayout btnOK = null;
	// CURRENT SELECTED PROTOCOL.
	private long protocolId = 0, protocolNumber = 0;
	/**
	 * Items of the protocol last loaded successfully; null until then, and passed back as they are
	 * on OK.
	 */
	private ArrayList<protocol_stock_data> protocolData = null;
	private boolean isActivityActive;
	private boolean isLoadingItems = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_delivery_protocol_data);

		// RETRIEVE PARAMETERS PASSED IN THE INTENT.
		Intent intent 	= this.getIntent();
		// 0 is used when the caller passes no client id; the value is sent as text as the protocol
		// query argument in onStart.
		client_id 		= intent.getIntExtra("CLIENT_ID", 0);
		client_name 	= intent.getStringExtra("CLIENT_NAME");

		// GET EXISTING VIEW ITEMS.
		progressBar				= findViewById(R.id.order_protocol_progress);
		progressBarItems		= findViewById(R.id.order_protocol_items_progress);
		protocolsList			= findViewById(R.id.order_protocol_protocols);
		protocolItemsList		= findViewById(R.id.order_protocol_protocol_items);
		protocolNote			= findViewById(R.id.order_protocol_note);
        protocolIdText			= findViewById(R.id.order_protocol_id);
		btnOK					= findViewById(R.id.order_protocol_btn_ok);

		// ASSIGN LISTENERS.
		protocolsList.setOnItemClickListener(this);
        protocolIdText.setOnKeyListener(this);
		// OK is driven by touch rather than click, so the loading check lives in onTouch.
		btnOK.setOnTouchListener(this);

		// ASSIGN DATA.
		TextView tvClientName = findViewById(R.id.order_protocol_client_name);
		tvClientName.setText(client_name);
	}
	
	@Override
    protected void onStart()
    {
    	super.onStart();

		isActivityActive = true;
		EventManager.Subscribe(this);

		// RETRIEVE PROTOCOLS FOR THE SELECTED CLIENT.
		ProtocolsInfoThread thisThread = new ProtocolsInfoThread(this, ProtocolsInfoThread.ProtocolQueryMode.Client, new IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>>()
		{
			@Override
			public void PreAction()
			{
				// Hides the list behind the spinner until PostAction swaps them back.
				protocolsList.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void PostAction(ProxyReturnData<ArrayList<protocol_data>> info)
			{
				progressBar.setVisibility(View.GONE);
				protocolsList.setVisibility(View.VISIBLE);

				if (info.hasError())
				{
			    	Toast.makeText(OrderProtocol.this, info.getError(), Toast.LENGTH_LONG).show();
				}
				else
				{
					protocolsAdapter = new protocols_adapter(OrderProtocol.this, info.getData());
					protocolsList.setAdapter(protocolsAdapter);

					// The first protocol is selected automatically; an empty list leaves no
					// protocol selected and no items loaded.
					if (info.getData().size() > 0)
						updateOrderItems(info.getData().get(0));
				}
			}

			@Override
			public void ErrorAction(String errMessage)
			{
		    	Toast.makeText(OrderProtocol.this, errMessage, Toast.LENGTH_LONG).show();
			}
		});

		// Runs on every onStart, so returning to this screen reloads the protocols and selects the
		// first one again.
		thisThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(client_id));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isActivityActive = true;
		// Barcode scans reach this screen only between onStart and onStop.
		EventManager.Unsubscribe(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBarcodeEvent(EventManager.BarcodeEvent event)
	{
		findProtocolAndRefresh(event.getBarcode());
	}

    private void findProtocolAndRefresh(String barcode)
	{
		protocolIdText.setText(barcode);
		// Selecting the text lets the next typed or scanned value replace it.
		protocolIdText.selectAll();

		// Null until the protocol list has loaded, so early scans only fill the text field.
		if (protocolsList.getAdapter() == null) return;
		// Clears every active flag and loads a protocol whose number as decimal text equals the
		// input, e.g. "1234" matches 1234 but "01234" does not; with no match all flags end
		// cleared.
		for (int i = 0; i < protocolsList.getAdapter().getCount(); i++)
		{
			protocol_data item = (protocol_data) protocolsList.getAdapter().getItem(i);
			item.setActive(false);

			if (String.valueOf(item.getProtocol()).equals(barcode))
				updateOrderItems(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
	{
		// RETRIEVE ORDER ITEMS FOR LISTVIEW SELECTED ITEM AND UPDATE THE ITEM LIST AND ITS HEADER.
		if (parent.getId() == protocolsList.getId())
		{
			// Every flag is cleared first so only the tapped protocol ends up highlighted.
			for (int i = 0; i < protocolsList.getAdapter().getCount(); i++)
			{
				protocol_data item = (protocol_data) protocolsList.getAdapter().getItem(i);
				item.setActive(false);
			}

			updateOrderItems((protocol_data)parent.getItemAtPosition(position));
		}
	}

	/**
	 * Update order item details for the selected item.
	 * @param item protocol_data item.
	 */
	private void updateOrderItems(protocol_data item)
	{
		if (item == null) return;

		protocolNote.setText(item.getNote());
		item.setActive(true);
		protocolsAdapter.notifyDataSetChanged();

		// RETRIEVE ORDER ITEMS FOR THE LISTVIEW SELECTED ITEM.
		protocolId		= item.getId();
		protocolNumber  = item.getProtocol();
		// Captured per request so a late response can be recognised: tap A then B, and A's reply
		// finds protocolId already set to B and is ignored.
		final long requestedId = protocolId;
		ProtocolDataInfoThread thisThread = new ProtocolDataInfoThread(OrderProtocol.this, new IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>>()
		{
			@Override
			public void PreAction()
			{
				isLoadingItems = true;
				// The touch handler checks isLoadingItems itself, so that flag, not clickability,
				// is what blocks OK.
				btnOK.setClickable(false);
				protocolItemsList.setVisibility(View.GONE);
				progressBarItems.setVisibility(View.VISIBLE);
			}

			@Override
			public void PostAction(ProxyReturnData<ArrayList<protocol_stock_data>> info)
			{
				// A stale reply returns before touching the loading flag, which belongs to the
				// newer request.
				if (requestedId != protocolId) return;
				isLoadingItems = false;
				btnOK.setClickable(true);
				progressBarItems.setVisibility(View.GONE);
				protocolItemsList.setVisibility(View.VISIBLE);

				if (info.hasError())
				{
					Toast.makeText(OrderProtocol.this, info.getError(), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Kept for the result sent back on OK.
					protocolData = info.getData();
					protocol_item_adapter adapter = new protocol_item_adapter(OrderProtocol.this, info.getData(), false, null);
					protocolItemsList.setAdapter(adapter);
				}
			}

			@Override
			public void ErrorAction(String errMessage)
			{
				// Only the current request may clear the loading flag; the spinner and button
				// state stay as PreAction set them.
				if (requestedId == protocolId) isLoadingItems = false;
				Toast.makeText(OrderProtocol.this, errMessage, Toast.LENGTH_LONG).show();
			}
		});

		thisThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getId());
	}

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if (protocolIdText.getId() == view.getId())
        {
            // Holding L1 starts a scanner read and releasing it cancels; both edges are consumed
            // so the key does not reach the text field.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L1)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    enableScanner();
                else if (event.getAction() == KeyEvent.ACTION_UP)
                    disableScanner();

                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                // Enter looks up the trimmed field text as a protocol number.
                findProtocolAndRefresh(protocolIdText.getText().toString().trim());
                return true;
            }
        }

        return false;
    }

    private void enableScanner()
    {
        if (BarcodeScanner.getScanner() != null)
            BarcodeScanner.getScanner().read();
    }

    private void disableScanner()
    {
        if (BarcodeScanner.getScanner() != null)
            BarcodeScanner.getScanner().cancelReading();
    }

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
        // Any touch event on OK, not only a release, returns the choice while items are not
        // loading.
        if (btnOK.getId() == view.getId() && !isLoadingItems)
        {
            EventManager.ProtocolSelectionEvent data = new EventManager.ProtocolSelectionEvent(protocolId, protocolNumber, protocolData, true);
            data.setClient_Info(client_id, client_name);
            sendDataBack(data);
            finish();
        }

		// Returns true for every touch, so the button gets no other touch handling.
		return true;
	}

	@Override
	protected void onDestroy()
	{
		EventManager.Unsubscribe(this);
		super.onDestroy();
	}
	
    /**
     * Send selected Protocol fields back to the calling Activity.
     */
    private void sendDataBack(EventManager.ProtocolSelectionEvent data)
    {
        Intent result = new Intent();

        result.putExtra("PROTOCOL", data);

        // RESULT_OK with the event in the "PROTOCOL" extra marks that a protocol was chosen.
        setResult(RESULT_OK, result);
        finish();
    }

}
// ~ class OrderProtocol.
