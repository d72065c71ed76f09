/*
 * Receives two comment lists in the intent and shows them through one CommentsAdapter; two radio
 * buttons switch the adapter between all and personal comments. Selection state lives in the
 * CommentsData objects themselves. onBackPressed therefore only has to collect the selected ones
 * from both lists and return them as the result.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.modules.sale.adapters.CommentsAdapter;

import java.util.ArrayList;

/**
 * Picks the comments of a stock line (request 107 of SellInsertStockInBuffer): all comments of the
 * stock or only the personal ones. Back returns the chosen comments under "COMMENTS".
 */
public class sell_comments_src extends Activity implements CompoundButton.OnCheckedChangeListener {
    private CommentsAdapter adapter;
    private RadioButton allComments;
    private RadioButton personalComments;
    private ArrayList<CommentsData> comments;
    private ArrayList<CommentsData> personal;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_comments_fragment);

        Bundle extras = getIntent().getExtras();
        comments = (ArrayList<CommentsData>) extras.getSerializable("Comments");
        personal = (ArrayList<CommentsData>) extras.getSerializable("PersonalComments");
        // Missing extras become empty lists, so the adapter and the collection in onBackPressed
        // never work on null.
        if (comments == null) comments = new ArrayList<>();
        if (personal == null) personal = new ArrayList<>();

        ListView listView = findViewById(R.id.customListView);
        // The adapter is given both lists at once, so switching modes only changes what it shows
        // and keeps the selections.
        adapter = new CommentsAdapter(this, comments, personal, 1);
        listView.setAdapter(adapter);

        allComments = findViewById(R.id.all_comments);
        personalComments = findViewById(R.id.personal_comments);
        allComments.setOnCheckedChangeListener(this);
        personalComments.setOnCheckedChangeListener(this);
        // Checked after the listeners are attached so that, when this changes its state,
        // onCheckedChanged applies the all-comments mode.
        allComments.setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the button being turned on acts; the unchecked event is ignored so one switch does
        // not apply two modes.
        if (!isChecked) return;
        if (buttonView.getId() == personalComments.getId()) adapter.showOnlyPersonalComments();
        else adapter.showAllComments();
    }

    @Override
    public void onBackPressed() {
        ArrayList<CommentsData> selected = new ArrayList<>();
        for (CommentsData c : comments)
            if (c.isSelected()) selected.add(c);
        // A comment found in both lists is returned once; contains decides equality through
        // CommentsData's equals.
        for (CommentsData c : personal)
            if (c.isSelected() && !selected.contains(c)) selected.add(c);

        Intent result = new Intent();
        result.putExtra("COMMENTS", selected);
        setResult(RESULT_OK, result);
        finish();
    }
}
