/*
 * Lists modules with a checkbox each and saves the checked states when the screen pauses. The list
 * is loaded from GlobalSettings on the thread-pool executor, and the adapter is attached on the
 * main thread once loading finishes. onPause reads the items back through that adapter. Checkbox
 * changes are written straight into the item objects, so the adapter holds the current state.
 */
package com.weltetia.ysandroid.activities_ys.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.active_modules.ActiveModulesItemsAdapter;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;

import java.util.ArrayList;

public class ActiveModulesActivity extends FragmentActivity implements View.OnClickListener {

    private ListView lvActiveModules;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.active_modules);
        findViewById(R.id.active_modules_back).setOnClickListener(this);
        lvActiveModules = findViewById(R.id.active_modules_lvItems);
        loadActiveModules();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActiveModulesItemsAdapter itemsAdapter = (ActiveModulesItemsAdapter) lvActiveModules.getAdapter();
        // Saving goes through the adapter because its items are the objects the checkboxes update.
        GlobalSettings.saveActiveModules(this, itemsAdapter);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void loadActiveModules() {
        new ActiveModulesThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads module data off the main thread, then builds the adapter in onPostExecute, which runs
     * on the main thread where the ListView may be touched.
     */
    class ActiveModulesThread extends AsyncTask<Context, Void, ArrayList<ActiveModulesItemData>> {
        private Context context;

        @Override
        protected ArrayList<ActiveModulesItemData> doInBackground(Context... params) {
            // The context is kept so onPostExecute, which receives only the list, can build the
            // adapter.
            context = params[0];
            return GlobalSettings.loadActiveModules(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<ActiveModulesItemData> list) {
            ActiveModulesItemsAdapter adapter = new ActiveModulesItemsAdapter(context, list);
            lvActiveModules.setAdapter(adapter);
        }
    }
}
