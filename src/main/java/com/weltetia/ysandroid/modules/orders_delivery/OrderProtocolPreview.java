/*
 * Shows a read-only list of protocol stock items passed in the intent, under a header with the
 * protocol number and client name that hides whichever of them is empty.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.orders_delivery.protocol_item_adapter;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;

import java.util.ArrayList;

public class OrderProtocolPreview extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_protocol_preview);

		TextView protocolNumber 	= findViewById(R.id.order_preview_protocol_number);
		TextView clientName 		= findViewById(R.id.order_preview_client_name);
		LinearLayout infoPanel		= findViewById(R.id.order_preview_info_panel);
		ListView listView 			= findViewById(R.id.order_preview_list);

		ArrayList<protocol_stock_data> items;
		Intent intent = getIntent();

		try
		{
			long number = intent.getLongExtra("PROTOCOL_NUMBER", 0);
			String client = intent.getStringExtra("CLIENT_NAME");

			// Both empty hides the whole panel, otherwise only the empty part is hidden, e.g.
			// number 512 with client "" shows just "№ 512".
			if (number == 0 && client.equals(""))
				infoPanel.setVisibility(View.GONE);
			else if (number == 0)
				protocolNumber.setVisibility(View.GONE);
			else if (client.equals(""))
				clientName.setVisibility(View.GONE);

			protocolNumber.setText("№ " + number);
			clientName.setText(client);

			// Unchecked cast of the serializable ITEMS extra; an empty list gets no adapter.
			items = (ArrayList<protocol_stock_data>) intent.getSerializableExtra("ITEMS");

			if (items.size() > 0)
			{
				protocol_item_adapter adapter = new protocol_item_adapter(this, items, true, null);
				listView.setAdapter(adapter);
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the extras ends setup, leaving the list without an
			// adapter.
			items = new ArrayList<>();
		}

	}

}
// ~ class OrderProtocolPreview
