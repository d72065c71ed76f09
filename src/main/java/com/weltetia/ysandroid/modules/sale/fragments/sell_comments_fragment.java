/*
 * Shows a stock's comments in a list, with two radio buttons that switch the adapter between only
 * the personal comments and all comments. The stock arrives through the constructor. Without one,
 * the bare view is returned and no adapter or button listeners are set. Personal comments are
 * selected when the view is built. onCreate registers a MessageReceiver for the app-wide message
 * action, and onDestroy unregisters it.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.modules.order_monitor.Tab1;
import com.weltetia.ysandroid.modules.order_monitor.Tab2;
import com.weltetia.ysandroid.modules.sale.adapters.CommentsAdapter;

import org.json.JSONObject;

public class sell_comments_fragment extends Fragment implements Tab2.OnFragmentInteractionListener, Tab1.OnFragmentInteractionListener, CompoundButton.OnCheckedChangeListener {
    Context context;
    Activity activity;
    ListView listView;
    RadioButton allComments;
    RadioButton personalComments;
    GroupsDataServerB stock;
    CommentsAdapter adapter;
    private MessageReceiver receiver;

    public sell_comments_fragment() {
    }

    public sell_comments_fragment(GroupsDataServerB stock) {
        this.stock = stock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        activity = getActivity();
        receiver = new MessageReceiver();
        GlobalSettings.ysApp.RegisterMessageListener("com.weltetia.ysandroid.MESSAGE", receiver, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stock_comments_fragment, container, false);
        view.setTag(0);

        listView = view.findViewById(R.id.customListView);
        // The no-argument constructor leaves stock null, as it is when Android recreates the
        // fragment; the list then stays empty and onCheckedChanged is never wired.
        if (stock == null) {
            return view;
        }

        // The adapter receives both comment lists up front; later switches only tell it which list
        // to show.
        adapter = new CommentsAdapter(context, stock.getComments(), stock.getPersonalComments(), 0);
        listView.setAdapter(adapter);
        allComments = view.findViewById(R.id.all_comments);
        personalComments = view.findViewById(R.id.personal_comments);

        allComments.setOnCheckedChangeListener(this);
        personalComments.setOnCheckedChangeListener(this);
        // Checking this button after the listeners are attached fires onCheckedChanged, so the
        // adapter starts filtered to personal comments.
        personalComments.setChecked(true);
        return view;
    }

    @Override
    public void onFragmentInteraction(JSONObject obj, Context context) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the button that became checked acts; the unchecked partner's callback fails both
        // isChecked tests and falls through.
        if(buttonView.isChecked() && buttonView.getId() == personalComments.getId()){
            adapter.showOnlyPersonalComments();
          }
        else if(buttonView.isChecked() && buttonView.getId() == allComments.getId()){
            adapter.showAllComments();
        }
    }

    @Override
    public void onDestroy() {
        GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.MESSAGE", context);
        super.onDestroy();
    }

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
