/*
 * Retained platform fragment that holds a list of CommentsData across activity recreation.
 * setRetainInstance(true) in onCreate keeps the same instance across configuration changes.
 * getTotalItems returns 0 while no list has been set.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.weltetia.ysandroid.application.models.CommentsData;

import java.util.ArrayList;

public class comments_data_fragment extends Fragment {
    private ArrayList<CommentsData> commentsData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public ArrayList<CommentsData> getCommentsData() {
        return commentsData;
    }

    public void setCommentsData(ArrayList<CommentsData> commentsData) {
        this.commentsData = commentsData;
    }

    public int getTotalItems() {
        if (this.commentsData == null) {
            return 0;
        }

        return this.commentsData.size();
    }
}
