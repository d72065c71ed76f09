/*
 * Lets the user choose which groups are active for sale, then saves the choice and rebuilds local
 * data. onCreate starts ActiveGroupsTask, which fills the data field and a ViewPager adapter with
 * the pages. The save button gathers the selected ids from each page's GroupsInfo and sends them
 * through SaveGroupsThread. If that returns an empty string, the flow clears the cache, deletes
 * and recreates the local database, and runs two group and stock syncs one after the other. Only
 * the second sync's completion closes the activity, and errors on the way show a dialog.
 */
package com.weltetia.ysandroid.settings.module.sale;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.global_threads.ActiveGroupsTask;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.PageData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;
import com.weltetia.ysandroid.settings.OptionsSelectGroupsAdapter;

import java.io.File;
import java.util.ArrayList;

public class SaleActiveGroupsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Set to the activity in onCreate and used by the background save flow for dialogs, the cache
     * and the database; it is null before onCreate runs.
     */
    Context context;
    private TextView txtCaption;
    private ViewPager mViewPager;
    private ImageView imgBack;
    private ImageView saveButton;
    /**
     * Stays null until ActiveGroupsTask calls back; if saving starts before then,
     * getSelectedGroups throws inside the save thread and the catch there absorbs it silently.
     */
    private ArrayList<PageData> data = null;
    OptionsSelectGroupsAdapter adapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the whole save on a new thread so the blocking get() and the later database work stay
     * off the UI thread; every dialog change is posted back through runOnUiThread.
     */
    private void saveSettings() {
        new ProgressDialog(SaleActiveGroupsActivity.this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        GlobalSettings.ServerSettings.getIpAddressBackup();
        GlobalSettings.ServerSettings.getPortBackup();

        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SaveGroupsThread action = new SaveGroupsThread(SaleActiveGroupsActivity.this);

                // Completion of the last sync in the chain: it hides the progress dialog and
                // finishes the activity, or shows the exception message if finishing throws;
                // ErrorAction shows the sync error and leaves the activity open.
                IPrePosActions<String> postAction = new IPrePosActions<String>() {
                    @Override
                    public void PostAction(String o) {
                        SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDialog.hide();
                                            ProgressDialog.hide();
                                        }
                                    });
                                    SaleActiveGroupsActivity.this.finish();

                                } catch (Exception x) {
                                    SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomDialogs.showErrorMessage(SaleActiveGroupsActivity.this, x.getMessage());

                                            ProgressDialog.hide();
                                            ProgressDialog.hide();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void ErrorAction(String error) {
                        SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialog.hide();
                                CustomDialogs.showErrorMessage(SaleActiveGroupsActivity.this, error);
                            }
                        });
                    }

                    @Override
                    public void PreAction() {
                    }
                };

                // Created here but executed only from the PostAction of the second
                // syncGroupsStocks below, so the activity can close only after both syncs have
                // finished.
                syncGroupsStocks syncAction = new syncGroupsStocks(postAction, SaleActiveGroupsActivity.this);

                try {

                    // get() blocks this thread until doInBackground returns: an empty string on
                    // success, the exception message otherwise.
                    String saveError = action.execute(getSelectedGroups()).get();
                    // Only an empty string counts as success; a failure with message "timeout"
                    // gives a non-empty string and stops here with that text shown, and an
                    // exception without a message gives null, which stops here too.
                    if (saveError == null || !saveError.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomDialogs.showErrorMessage(SaleActiveGroupsActivity.this, saveError);
                            }
                        });
                        return;
                    }

                    new ProgressDialog(context);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.show(context, "Моля изчакайте...");
                        }
                    });

                    // The boolean result is ignored, so a cache that cannot be fully deleted does
                    // not stop the database rebuild.
                    clearCache(context);

                    // Recreate the local database, then resync groups and stocks
                    Runnable sync = new Runnable() {
                        @Override
                        public void run() {

                            // Held in a one-element array so the anonymous classes below can read
                            // it; it starts true and nothing here changes it, so the resync branch
                            // runs whenever the database delete succeeds.
                            Boolean[] warehouseActive = {true};

                            Thread refreshApp = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rebuild and resync happen only when deleteDatabase reports
                                    // the database was removed; on false this thread ends with no
                                    // sync and the activity stays open.
                                    if (context.deleteDatabase(LocalDatabase.extractDbName())) {

                                        try {

                                            // If CreateLocalDB throws, the dialog is hidden but
                                            // the sync below still runs against whatever database
                                            // state remains.
                                            GlobalSettings.ysApp.CreateLocalDB(true);

                                        } catch (Exception l) {

                                            ProgressDialog.hide();
                                            ProgressDialog.hide();

                                        }

                                        if (warehouseActive[0]) {

                                            try {
                                                // Waits one second before syncing; an interrupt only
                                                // shortens the pause.
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                            }

                                            // The first sync runs on the thread pool; its
                                            // PostAction then runs syncAction and waits on it,
                                            // which chains the two syncs, and any exception from
                                            // that wait is ignored.
                                            new syncGroupsStocks(new IPrePosActions<String>() {
                                                @Override
                                                public void PostAction(String o) {
                                                    try {
                                                        syncAction.execute(new Boolean[]{true}).get();
                                                    } catch (Exception x) {
                                                    }
                                                }

                                                @Override
                                                public void ErrorAction(String error) {
                                                    SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CustomDialogs.showErrorMessage(context, error);

                                                            ProgressDialog.hide();
                                                            ProgressDialog.hide();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void PreAction() {
                                                }
                                            }, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
                                        }
                                    }
                                }
                            });
                            refreshApp.start();
                        }
                    };
                    Thread updateComponentThread = new Thread(sync);
                    updateComponentThread.start();

                } catch (Exception x) {
                }
            }
        });
        saveThread.start();
    }

    /**
     * Deletes the app cache directory and everything in it, returning true only if each entry and
     * the directory itself were removed; a missing directory or any exception gives false.
     */
    public boolean clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                return deleteDir(dir);
            } else return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Depth-first: files are deleted directly and directories are emptied first, since File.delete
     * fails on a non-empty directory; the first child that fails stops the walk with false and
     * leaves the rest in place. If list() returns null the loop throws, and clearCache's catch
     * turns that into false.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_active_groups_activity);
        context = this;

        mViewPager = (ViewPager) findViewById(R.id.options_select_groups_pager);
        imgBack = (ImageView) findViewById(R.id.options_select_groups_back);
        txtCaption = (TextView) findViewById(R.id.options_select_caption);

        saveButton = (ImageView) findViewById(R.id.saveSettings);


        imgBack.setOnClickListener(this);

        saveButton.setOnClickListener(this);


        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }
        };


        // The pager stays empty until PostAction attaches the adapter.
        GetGroupsData();



    }

    /**
     * PostAction keeps the pages in data and binds a new OptionsSelectGroupsAdapter to the pager;
     * OnError stores an empty list, so a later save sends no ids, and shows the error as a toast
     * with duration 1, which is Toast.LENGTH_LONG.
     */
    private void GetGroupsData() {
        ActiveGroupsTask task = new ActiveGroupsTask(SaleActiveGroupsActivity.this,
                new IPrePosActions<ArrayList<PageData>>() {

                    @Override
                    public void PreAction() {
                    }

                    @Override
                    public void PostAction(ArrayList<PageData> val) {
                        data = val;
                        adapter = new OptionsSelectGroupsAdapter(getSupportFragmentManager());
                        adapter.setGroupsData(val);
                        mViewPager.setAdapter(adapter);
                    }

                    @Override
                    public void ErrorAction(String e) {
                    }
                }, new IManagePosAction() {
            @Override
            public void OnError(String error) {
                data = new ArrayList<>();
                SaleActiveGroupsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaleActiveGroupsActivity.this, error, 1).show();
                    }
                });

            }

            @Override
            public void OnSuccess() {

            }
        });
        task.startThread(true);
    }

    /**
     * Concatenates the selected ids of every page in page order; pages whose GroupsInfo is null
     * add nothing, and ids repeated across pages are kept.
     */
    private ArrayList<Integer> getSelectedGroups() {
        ArrayList<Integer> selectedElements = new ArrayList<>();
        for (PageData s : data) {

            if (s.GroupsInfo == null)
                continue;

            selectedElements.addAll(s.GroupsInfo.getSelectedGroups());
        }
        return selectedElements;
    }

    @Override
    public void onClick(View v) {
        // Exceptions while starting the save are swallowed here; failures after the thread starts
        // are reported by the dialogs inside saveSettings.
        if (saveButton.getId() == v.getId()) {
            try {
                saveSettings();
            } catch (Exception e) {
            }
        } else if (imgBack.getId() == v.getId()) {
            finish();
        }
    }


    /**
     * Sends the id list through MethodProxy on a background thread; saveSettings reads the result
     * through get(), so neither onPreExecute nor onPostExecute acts.
     */
    class SaveGroupsThread extends AsyncTask<ArrayList<Integer>, Void, String> {

        final android.content.Context context;
        ProgressDialog savingProgress;

        SaveGroupsThread(android.content.Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(ArrayList<Integer>... strings) {
            // Starts empty so that a normal return counts as success to the check in saveSettings.
            String errorMsg = "";
            try {
                MethodProxy.GetProxy().saveActiveGroups(strings[0]);
            } catch (Exception ex) {
                errorMsg = ex.getMessage();
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(String errorMsg) {


        }
    }



}
