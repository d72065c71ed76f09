/*
 * Shows the shared additional-stock list from SellInsertStockInBufferWithTabs and lets the user
 * change each item's quantity in place. A tap adds one, and a long press opens a numeric prompt
 * whose confirmed value replaces the quantity. Both paths change the shared static list directly,
 * then call notifyDataSetChanged so the adapter redraws from that same list. onCreate registers a
 * MessageReceiver under the app-wide message action, and onDestroy unregisters it by the same
 * action string and Context.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.Tab1;
import com.weltetia.ysandroid.modules.order_monitor.Tab2;
import com.weltetia.ysandroid.modules.sale.SellInsertStockInBufferWithTabs;
import com.weltetia.ysandroid.modules.sale.adapters.additionalStockAddapter;

import org.json.JSONObject;

public class sell_additional_stocks_fragment extends Fragment implements Tab2.OnFragmentInteractionListener,
        Tab1.OnFragmentInteractionListener {
    Context context;
    Activity activity;
    ListView listView;
    additionalStockAddapter adapter;
    /**
     * Holds the most recent quantity prompt, so the tap handler can check whether it is still
     * showing.
     */
    AlertDialog alertDialog;
    private MessageReceiver receiver;
    /**
     * Set by the one-argument constructor; the no-argument constructor leaves it at 0.
     */
    int stock_id;

    public sell_additional_stocks_fragment() {
    }

    public sell_additional_stocks_fragment(int stock_id) {
        this.stock_id = stock_id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        activity = getActivity();
        receiver = new MessageReceiver();
        // The action string and Context used here must match the ones passed to
        // UnregisterMessageListener in onDestroy.
        GlobalSettings.ysApp.RegisterMessageListener("com.weltetia.ysandroid.MESSAGE", receiver, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the comments layout; its comment-type selector is hidden before the view is
        // returned.
        View view = inflater.inflate(R.layout.stock_comments_fragment, container, false);
        view.setTag(0);

        listView = view.findViewById(R.id.customListView);

        // The adapter wraps the shared static list itself, so a quantity changed through
        // get(position) appears after notifyDataSetChanged without rebuilding the adapter.
        adapter = new additionalStockAddapter(context, R.layout.listview_basic5_new, SellInsertStockInBufferWithTabs.additionalStocks);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // избор на количество
                    LayoutInflater li = LayoutInflater.from(context);
                    View promptsView = li.inflate(R.layout.prompts, null);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(
                                    context);
                    builder.setView(promptsView);

                    EditText userInput = (EditText)
                            promptsView.findViewById(R.id.editTextDialogUserInput);
                    // Pre-fills the current quantity, or 1 when it is 0; for example, quantity 0
                    // shows "1" and quantity 3 shows "3".
                    userInput.setText(String.valueOf(SellInsertStockInBufferWithTabs.additionalStocks.get(position).getQuantity() == 0 ? 1 : SellInsertStockInBufferWithTabs.additionalStocks.get(position).getQuantity()));
                    userInput.selectAll();
                    userInput.requestFocus();
                    // Selecting all on focus and on click lets one keystroke overwrite the
                    // pre-filled number instead of appending to it.
                    userInput.setSelectAllOnFocus(true);
                    userInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userInput.selectAll();
                        }
                    });
                    // Not cancelable, so the prompt closes only through its two buttons.
                    builder.setCancelable(false)
                            .setPositiveButton("Добави",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // The typed number replaces the quantity outright;
                                            // entering 5 on an item at 2 gives 5, not 7.
                                            SellInsertStockInBufferWithTabs.additionalStocks.get(position).setQuantity(Integer.parseInt(userInput.getText().toString()));
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton("Откажи",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                    alertDialog = builder.create();
                    // Once the dialog is visible, the simulated click runs the selectAll listener
                    // again, so the pre-filled value is already selected when the prompt appears.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            userInput.callOnClick();
                        }
                    });
                    alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                    alertDialog.show();
                } catch (Exception e) {

                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the quantity prompt is open, so they cannot change the
                // item under it.
                if (alertDialog != null && alertDialog.isShowing())
                    return;
                // Each tap adds exactly one, so 2 becomes 3; this handler sets no upper bound.
                SellInsertStockInBufferWithTabs.additionalStocks.get(position).setQuantity(SellInsertStockInBufferWithTabs.additionalStocks.get(position).getQuantity() + 1); //increase quantity
                adapter.notifyDataSetChanged();
            }
        });
        ((LinearLayout) view.findViewById(R.id.type_of_comments_layout)).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onFragmentInteraction(JSONObject obj, Context context) {

    }

    @Override
    public void onDestroy() {
        GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.MESSAGE", context);
        super.onDestroy();
    }

    /**
     * Filters on the same action string used at registration before reading the getData extra,
     * which defaults to false when absent.
     */
    public class MessageReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.weltetia.ysandroid.MESSAGE"))
            {
                intent.getExtras().getBoolean("getData", false);
            }
        }
    }
}
