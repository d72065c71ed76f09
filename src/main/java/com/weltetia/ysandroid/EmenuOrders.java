/*
 * Runs as a started Android service that polls a proxy about once a second for e-menu table orders
 * and client calls (waiter or bill requests), and alerts staff when they change. Each Timer tick
 * starts a worker thread that calls getOrderResponse, which rebuilds the static Notifications and
 * Orders lists. getOrders then compares the reply's genId and buff_size with the stored values to
 * raise or clear the order notice, sound and vibrate, and tell listeners the call count. Polling
 * is gated by the static getData flag, which the poll thread, openNotificationsDialog and
 * handleError replace with new instances to pause and resume it. openNotificationsDialog, called
 * from an activity, pauses polling, fetches fresh data and either opens the sale screen for a
 * single order or lists the entries for the user. onStartCommand puts the service in the
 * foreground; the wake lock taken in onCreate or playSound is released in onDestroy.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.services.order_monitor_module_service;
import com.weltetia.ysandroid.modules.sale.emenu_tables_with_orders_adapter;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;
import com.weltetia.ysandroid.modules.sale.threads.GetUserAccessThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.types.IdNamePair;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static so that openNotificationsDialog, getOrderResponse and refreshCounters,
 * which run without a service instance, share the gate, counters and lists with the polling
 * thread; that state therefore outlives any one service instance.
 */
public class EmenuOrders extends Service {
    /**
     * Compared in checkEmenuOrdersNotification with the new-orders flag of the current poll, on
     * the path where the buffer size has not changed; refreshCounters resets it to false.
     */
    private static Boolean haveNewOrders = false;
    /**
     * Generation id from the last successful poll; getOrderResponse sends it with each request and
     * checkEmenuOrderNotices compares the next reply's genId with it. It is zero after
     * refreshCounters.
     */
    private static long genId = 0;
    /**
     * buff_size from the last poll, the order count that the notice logic compares each new reply
     * against; zero after refreshCounters.
     */
    private static int Buff_size_emenu = 0;
    /**
     * Public switch: setEmenuNoticesForTables sends its broadcast only while this is true.
     */
    public static Boolean isFromSaloon=false;
    /**
     * Client calls from the latest reply; every parse in getOrderResponse clears and refills it,
     * whichever caller started the fetch.
     */
    public static ArrayList<TablesData> Notifications = new ArrayList<>();
    /**
     * Tables with e-menu orders from the latest reply, rebuilt on each parse the same way as
     * Notifications.
     */
    public static ArrayList<TablesData> Orders = new ArrayList<>();
    /**
     * Every call id seen so far across polls, used to tell a new call from one already announced;
     * an id leaves the list only when the user handles that call in the dialog.
     */
    private static final ArrayList<String> NotificationIds=new ArrayList<>();
    /**
     * One shared helper for the short confirmation popups shown before acting on a list entry.
     */
    private static final PopupUtils popupUtils = new PopupUtils();
    /**
     * Set in onCreate and used by playSound for the two vibration pulses.
     */
    private Vibrator vibrator;
    private Timer timer;
    /**
     * Timer period in milliseconds between ticks.
     */
    private final long timeout = 1000;
    private getEmenuNNotifications timerTask;
    /**
     * Raised by getOrderResponse when a call id not yet in NotificationIds arrives and read by
     * getOrders right after the parse to decide on the alert sound; reset at the start of every
     * fetch.
     */
    private static Boolean isNewNotificaiton = false;
    /**
     * Poll gate read by each timer tick. Writers always install a new AtomicBoolean instead of
     * calling set, so the poll thread can compare references and tell whether another caller
     * paused or resumed polling while it ran.
     */
    public static AtomicBoolean getData = new AtomicBoolean(true);
    private final ArrayList<IdNamePair<String, BroadcastReceiver>> MessageListeners = new ArrayList<>();
    private boolean isServiceStarted=false;
    /**
     * onDestroy replaces this with a false instance, so a tick that still runs after that finds
     * polling off.
     */
    public AtomicBoolean working = new AtomicBoolean(true);
    /**
     * Created lazily by wakelockGet and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Timer task that turns each tick into at most one background poll; the work runs on its own
     * thread so the Timer thread is never blocked by the network call.
     */
    public class getEmenuNNotifications extends TimerTask {
        private final Context context;

        public getEmenuNNotifications(Context con) {
            this.context = con;
        }

        @Override
        public void run() {
            // Ticks that find the gate closed are dropped, not queued, so a slow poll or an open
            // dialog simply skips periods.
            if (getData.get()) getData();
        }

        /**
         * Runs only while the service is working; the gate is checked again here because another
         * thread may have closed it since run looked.
         */
        public void getData() {
            if (working.get()) {
                if (getData.get()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The poll thread closes the gate with its own instance so following
                            // ticks skip while getOrders runs. With timeout 1000, a poll that
                            // takes 2500 ms makes the ticks at about 1000 and 2000 ms after its
                            // start do nothing.
                            AtomicBoolean pollGate = new AtomicBoolean(false);
                            getData = pollGate;
                            getOrders();
                            // Reopens only if the gate is still this thread's instance; if
                            // openNotificationsDialog or handleError installed its own value
                            // meanwhile, that value is kept, so handleError's 6 s pause is not cut
                            // short by a poll that ends early.
                            if (getData == pollGate) getData = new AtomicBoolean(true);
                        }
                    }).start();
                } else {
                    // Reached only when the gate closed between run's check and this one;
                    // refreshCounters resets genId and both counters to zero and reopens the gate,
                    // so the next poll sends genId 0.
                    isServiceStarted = false;
                    refreshCounters();
                }
            }
        }
    }

    /**
     * Forgets what the last poll saw. With genId 0 and size 0 stored, a next reply of genId 7 and
     * buff_size 3 passes true with 3, and since 0 differs from 3 the notice is raised again. It
     * also reopens the gate.
     */
    public static void refreshCounters() {
        Buff_size_emenu = 0;
        haveNewOrders = false;
        genId = 0;
        getData = new AtomicBoolean(true);
    }

    /**
     * Called from an activity to act on client calls when type is NOTIFICATIONS or on e-menu
     * orders when type is ORDER; parentView anchors the popups and ButtonView holds the badge
     * views hidden when nothing is left. Polling is paused, data is fetched on a new thread and
     * the results are handled on the UI thread.
     */
    public static void openNotificationsDialog(Context context, Activity activity, String type, View parentView, View ButtonView) {
        // A one-element array so the inner runnables can swap in a new progress dialog later; each
        // later step creates and dismisses whatever asycdialog[0] holds then.
        final ProgressDialog[] asycdialog = {new ProgressDialog(context)};
        asycdialog[0].setMessage("Моля изчакайте...");
        asycdialog[0].setCancelable(true);
        asycdialog[0].getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog[0].getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                asycdialog[0].show();
            }
        });
        // Pauses the timer poll so it does not rebuild the static lists while this call reads
        // them. The branches below reopen the gate: on a fetch error, on an empty list, when a
        // single order's access check is queued, and when the list dialog is cancelled.
        getData = new AtomicBoolean(false);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before fetching; a poll thread that had already passed the gate
                    // is not stopped by the pause above.
                    Thread.sleep(200);
                } catch (Exception ignore) {
                }

                // Refills Notifications and Orders from the proxy with the current genId, exactly
                // as a timer poll would, but without the notice and sound logic of getOrders.
                final Reponse resp = getOrderResponse();
                if (resp.error.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A private copy, so later polls that clear the static lists do not
                            // change what the adapter shows, and removals after handling an entry
                            // do not touch the static lists.
                            final ArrayList<TablesData> workingData = new ArrayList<>();

                            // The type string selects which static list is copied; any other value
                            // leaves the copy empty and takes the empty branch, where no badge is
                            // hidden either.
                            if (type == "NOTIFICATIONS")
                                workingData.addAll(Notifications);
                            else if (type == "ORDER")
                                workingData.addAll(Orders);

                            // Nothing to show: dismiss the wait dialog, resume polling and hide
                            // the badge view that belongs to this type.
                            if (workingData.size() == 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        asycdialog[0].dismiss();
                                    }
                                });
                                getData = new AtomicBoolean(true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ORDER hides the emenu_notifications view and
                                        // NOTIFICATIONS hides emenu_notifications_from_client
                                        // inside ButtonView.
                                        if (type == "ORDER")
                                            ButtonView.findViewById(R.id.emenu_notifications).setVisibility(View.INVISIBLE);
                                        else if (type == "NOTIFICATIONS")
                                            ButtonView.findViewById(R.id.emenu_notifications_from_client).setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else {
                                // A single pending order skips the list: the access check runs for
                                // that table's handler and its PostAction opens the sale screen. A
                                // single client call still goes through the list.
                                if (type == "ORDER" && workingData.size() == 1) {
                                    // Access check input: the handler who owns the only table, at
                                    // position 0.
                                    final GetUserAccessThread.ThreadInputOutputData data = new GetUserAccessThread.ThreadInputOutputData();
                                    data.owner_id = workingData.get(0).getHandlerId();
                                    data.owner_name = workingData.get(0).getHandlerName();
                                    data.position = 0;
                                    data.context = context;

                                    // Only the error and post callbacks do work; OnSuccess and
                                    // PreAction are left empty here.
                                    GetUserAccessThread temp =
                                            new GetUserAccessThread(new IManagePosAction() {
                                                @Override
                                                public void OnError(String message) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            asycdialog[0].dismiss();
                                                        }
                                                    });
                                                    String finalMessage = message;
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CustomDialogs.showErrorMessage(context, finalMessage);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void OnSuccess() {

                                                }
                                            }, context, new IPrePosActions<String>() {
                                                @Override
                                                public void PreAction() {

                                                }

                                                @Override
                                                public void PostAction(String result) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            asycdialog[0].dismiss();
                                                        }
                                                    });
                                                    // Opens the sale screen for the table with the same
                                                    // four extras used by the other two places in this
                                                    // method that start sell_buff_src.
                                                    Intent myIntent = new Intent(activity, sell_buff_src.class);
                                                    myIntent.putExtra("requestCode", 1);
                                                    myIntent.putExtra("getTableName", workingData.get(0).getName());
                                                    myIntent.putExtra("geTableId", workingData.get(0).getId());
                                                    myIntent.putExtra("getHandlerId", workingData.get(0).getHandlerId());
                                                    activity.startActivity(myIntent);
                                                }

                                                @Override
                                                public void ErrorAction(String err) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            asycdialog[0].dismiss();
                                                        }
                                                    });
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CustomDialogs.showErrorMessage(context, err);
                                                        }
                                                    });
                                                }
                                            });
                                    // Polling resumes as soon as the access check is queued on the
                                    // thread pool, not when it finishes.
                                    getData = new AtomicBoolean(true);
                                    temp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                } else {
                                    // Two or more orders, or any number of calls, are listed in a
                                    // dialog built from the general_settings_activity layout,
                                    // whose title and list views are filled here.
                                    final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.general_settings_activity, null);
                                    final View backButton = dialogLayout.findViewById(R.id.bbBackIcoSet);
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setView(dialogLayout);
                                    builder.setCancelable(true);
                                    final TextView title = dialogLayout.findViewById(R.id.bbBackTextSet);
                                    final ListView listView = dialogLayout.findViewById(R.id.listView_Diagnostic);
                                    final ImageView backArrow = dialogLayout.findViewById(R.id.bbBackArrowSet);
                                    final ImageView backImage = dialogLayout.findViewById(R.id.bbBackIcoSet);
                                    backImage.setVisibility(View.GONE);
                                    // The adapter is bound to the private copy, so removing an
                                    // entry and calling notifyDataSetChanged updates the list.
                                    final ArrayAdapter<TablesData> adapter = new emenu_tables_with_orders_adapter(context, R.layout.listview_basic4, workingData);

                                    listView.setAdapter(adapter);

                                    // The title text is chosen by the same type test as the list
                                    // contents.
                                    if (type == "NOTIFICATIONS")
                                        title.setText("Повиквания от клиенти");
                                    else if (type == "ORDER")
                                        title.setText("Маси с поръчки от Е-МЕНЮ");

                                    final AlertDialog alertDialog = builder.create();
                                    alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            asycdialog[0].dismiss();
                                        }
                                    });

                                    // The wait dialog's dismissal is posted first, so the list
                                    // dialog replaces it on screen.
                                    alertDialog.show();

                                    // Cancelling is the only way this dialog resumes polling; the
                                    // back arrow and every item click go through cancel.
                                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            getData = new AtomicBoolean(true);
                                        }
                                    });

                                    backArrow.setOnClickListener(view -> alertDialog.cancel());
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                                            // Cancels first, which resumes polling through the
                                            // cancel listener, then reads the chosen entry from
                                            // the copy by its list position.
                                            alertDialog.cancel();
                                            final TablesData tmpWorkingTable = workingData.get(position);

                                            if (type == "NOTIFICATIONS") {
                                                // Popup text prefix depends on the pay type: empty
                                                // means a plain waiter call, text containing cash a
                                                // cash payment, anything else a card payment; the
                                                // table name follows the prefix.
                                                String message = tmpWorkingTable.getEmenunotificationPayType().length() == 0 ? "Повикване " : (tmpWorkingTable.getEmenunotificationPayType().contains("cash") ? "В брой " : "С карта ");
                                                // The popup is given the follow-up work as a
                                                // runnable together with a 1500 value; the proxy
                                                // call inside is moved to a new thread because it
                                                // goes over the network.
                                                popupUtils.showPopup(activity, context, parentView, message + tmpWorkingTable.getName(), 1500, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thread th = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String errorMessage = "";
                                                                try {
                                                                    // Reports the call as handled for this table's
                                                                    // kasa_id; the proxy returns an error text that is
                                                                    // empty on success, and an exception's message is
                                                                    // used in its place.
                                                                    errorMessage = MethodProxy.GetProxy().setEmenuNotification(tmpWorkingTable.getKasa_id());
                                                                    // Set again here after the report; when the proxy
                                                                    // throws, this line is skipped and the gate stays as
                                                                    // the dialog cancel left it.
                                                                    getData = new AtomicBoolean(true);
                                                                } catch (Exception e) {
                                                                    errorMessage = e.getMessage();
                                                                }

                                                                if (errorMessage.isEmpty()) {
                                                                    // Bill calls, which carry a pay type, go on through
                                                                    // the access check to the sale screen for the table;
                                                                    // plain waiter calls stop after the report.
                                                                    if (tmpWorkingTable.getEmenunotificationPayType().length() != 0) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // A fresh wait dialog is created and shown on the UI
                                                                                // thread for the access check, since the one from
                                                                                // the start of this method was already dismissed.
                                                                                asycdialog[0] = new ProgressDialog(context);
                                                                                asycdialog[0].setMessage("Моля изчакайте...");
                                                                                asycdialog[0].setCancelable(true);
                                                                                asycdialog[0].getWindow().setGravity(Gravity.CENTER_VERTICAL);
                                                                                asycdialog[0].getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
                                                                                asycdialog[0].show();
                                                                            }
                                                                        });
                                                                        GetUserAccessThread.ThreadInputOutputData data = new GetUserAccessThread.ThreadInputOutputData();
                                                                        data.owner_id = tmpWorkingTable.getHandlerId();
                                                                        data.owner_name = tmpWorkingTable.getHandlerName();
                                                                        data.position = position;
                                                                        data.context = context;
                                                                        // The intent is built before the check starts;
                                                                        // PostAction only starts it and cancels the dialog.
                                                                        final Intent billinfo = new Intent(activity, sell_buff_src.class);
                                                                        billinfo.putExtra("requestCode", 1);
                                                                        billinfo.putExtra("getTableName", tmpWorkingTable.getName());
                                                                        billinfo.putExtra("geTableId", tmpWorkingTable.getId());
                                                                        billinfo.putExtra("getHandlerId", tmpWorkingTable.getHandlerId());

                                                                        GetUserAccessThread temp =
                                                                                new GetUserAccessThread(new IManagePosAction() {
                                                                                    @Override
                                                                                    public void OnError(String message) {

                                                                                        alertDialog.cancel();
                                                                                        String finalMessage = message;
                                                                                        activity.runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                CustomDialogs.showErrorMessage(context, finalMessage);
                                                                                                asycdialog[0].dismiss();
                                                                                            }
                                                                                        });
                                                                                    }

                                                                                    @Override
                                                                                    public void OnSuccess() {

                                                                                    }
                                                                                }, context, new IPrePosActions<String>() {
                                                                                    @Override
                                                                                    public void PreAction() {

                                                                                    }

                                                                                    @Override
                                                                                    public void PostAction(String result) {
                                                                                        asycdialog[0].dismiss();
                                                                                        activity.startActivity(billinfo);
                                                                                        alertDialog.cancel();
                                                                                    }

                                                                                    @Override
                                                                                    public void ErrorAction(String err) {
                                                                                        asycdialog[0].dismiss();
                                                                                        activity.runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                CustomDialogs.showErrorMessage(context, err);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                });
                                                                        temp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                                                    }
                                                                    // Forgets the handled id, so if the server still
                                                                    // lists this call on a later poll it counts as new
                                                                    // again and sounds.
                                                                    for (int i = 0; i < NotificationIds.size(); i++) {
                                                                        if (NotificationIds.get(i).equals(tmpWorkingTable.getEmenuNotificationId())) {
                                                                            NotificationIds.remove(i);
                                                                            break;
                                                                        }
                                                                    }
                                                                    try {
                                                                        // Removes by the clicked position from the local
                                                                        // copy; the try ignores a position that no longer
                                                                        // exists in it.
                                                                        workingData.remove(position);
                                                                    } catch (Exception ignore) {
                                                                    }
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            adapter.notifyDataSetChanged();
                                                                        }
                                                                    });

                                                                    // With no calls left in the copy, listeners are told
                                                                    // the client-call count is zero under
                                                                    // EMENU_CLIENT_CALL; the next poll sends the
                                                                    // server's count again.
                                                                    if (workingData.size() == 0) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                salesNotificationsChangeObservable.notifyListeners(0, false, "EMENU_CLIENT_CALL", null);
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    String finalMessage = errorMessage;
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            CustomDialogs.showErrorMessage(context, finalMessage);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                        th.start();
                                                    }
                                                });
                                            } else if (type == "ORDER") {
                                                // Orders show a popup with the table name and then
                                                // run the access check for the table's handler
                                                // before opening the sale screen.
                                                popupUtils.showPopup(activity, context, parentView, "Поръчка " + tmpWorkingTable.getName(), 1500, new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // A fresh wait dialog is set up for this step; the
                                                        // callbacks below dismiss it.
                                                        asycdialog[0] = new ProgressDialog(context);
                                                        asycdialog[0].setMessage("Моля изчакайте...");
                                                        asycdialog[0].setCancelable(true);
                                                        asycdialog[0].getWindow().setGravity(Gravity.CENTER_VERTICAL);
                                                        asycdialog[0].getWindow().setGravity(Gravity.CENTER_HORIZONTAL);

                                                        GetUserAccessThread.ThreadInputOutputData data = new GetUserAccessThread.ThreadInputOutputData();
                                                        data.owner_id = tmpWorkingTable.getHandlerId();
                                                        data.owner_name = tmpWorkingTable.getHandlerName();
                                                        // The list position is passed as the check's
                                                        // position, unlike the single-order path, which
                                                        // always passes 0.
                                                        data.position = position;
                                                        data.context = context;

                                                        GetUserAccessThread temp =
                                                                new GetUserAccessThread(new IManagePosAction() {
                                                                    @Override
                                                                    public void OnError(String message) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                asycdialog[0].dismiss();
                                                                            }
                                                                        });
                                                                        String finalMessage = message;
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                CustomDialogs.showErrorMessage(context, finalMessage);
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void OnSuccess() {

                                                                    }
                                                                }, context, new IPrePosActions<String>() {
                                                                    @Override
                                                                    public void PreAction() {
                                                                        // For orders, polling resumes in the access check's
                                                                        // pre-action hook rather than after the sale screen
                                                                        // opens.
                                                                        getData = new AtomicBoolean(true);
                                                                    }

                                                                    @Override
                                                                    public void PostAction(String result) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                asycdialog[0].dismiss();
                                                                            }
                                                                        });
                                                                        Intent myIntent = new Intent(activity, sell_buff_src.class);
                                                                        myIntent.putExtra("requestCode", 1);
                                                                        myIntent.putExtra("getTableName", tmpWorkingTable.getName());
                                                                        myIntent.putExtra("geTableId", tmpWorkingTable.getId());
                                                                        myIntent.putExtra("getHandlerId", tmpWorkingTable.getHandlerId());
                                                                        activity.startActivity(myIntent);
                                                                    }

                                                                    @Override
                                                                    public void ErrorAction(String err) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {

                                                                                asycdialog[0].dismiss();
                                                                            }
                                                                        });
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                CustomDialogs.showErrorMessage(context, err);
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                        temp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    // Fetch failed: dismiss the wait dialog, show the proxy or parse error, and
                    // resume polling.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            asycdialog[0].dismiss();
                            CustomDialogs.showErrorMessage(context, resp.error);
                        }
                    });
                    getData = new AtomicBoolean(true);
                }
            }
        });
        th.start();
    }

    /**
     * Result of one fetch: an empty error means success, and JSONObject then holds the parsed
     * reply when the parse ran; a non-empty error carries the exception message.
     */
    public static class Reponse {
        public String error = "";
        public JSONObject JSONObject = null;
    }

    /**
     * Raises or clears the e-menu order notice. Listeners always get the count and visibility
     * under EMENU_NOTICE; showing also plays sound 3 and vibrates, hiding asks NotificationService
     * to remove notifications.
     */
    public void setEmenuNotices(Boolean show, int buffSize) {
        salesNotificationsChangeObservable.notifyListeners(buffSize, show, "EMENU_NOTICE", null);

        if (show) {
            playSound(3);
        }

        if (!show) removeNitifications();
    }

    /**
     * Passes the order count to the tables screen through a broadcast, only while isFromSaloon is
     * set.
     */
    public void setEmenuNoticesForTables(int buffSize) {
        if (isFromSaloon) {
            Intent intent = new Intent();
            intent.putExtra("buffSize", buffSize);
            intent.putExtra("hasEmenuOrders", false);
            intent.putExtra("isEmenu", true);
            intent.putExtra("isReadyOrders", false);
            // Receivers filter on this action; hasEmenuOrders and isReadyOrders are always sent as
            // false and isEmenu as true.
            intent.setAction("com.weltetia.ysandroid.TABLE_EVENTS_NOTIFICATIONS_FOR_EMENU_ORDERS");
            sendBroadcast(intent);
        }
    }

    /**
     * Decides the notice from the new buffer size against Buff_size_emenu. Stored 2, new 3 raises
     * the notice and sends 3 to the tables screen; stored 2, new 0 hides it. With equal sizes, a
     * new-orders flag raises the notice when haveNewOrders is false and returns before anything is
     * stored; otherwise, with both sizes zero, the notice is hidden while MainActivity's
     * animation, or else the sale screen's, has not ended.
     */
    private void checkEmenuOrdersNotification(boolean tmpHaveNewOrders, int buffSize) {
        try {
            if (Buff_size_emenu != buffSize) {
                setEmenuNotices(buffSize != 0, buffSize);
                setEmenuNoticesForTables(buffSize);
            } else if (buffSize == 0 && Buff_size_emenu != 0) {
                setEmenuNotices(false, buffSize);
                setEmenuNoticesForTables(buffSize);
            } else {
                if (tmpHaveNewOrders) {
                    if (!haveNewOrders) {
                        setEmenuNotices(true, buffSize);
                        return;
                    }
                } else {
                    if (!MainActivity.anim.hasEnded()) {
                        if (buffSize == 0 && Buff_size_emenu == 0) {
                            setEmenuNotices(false, buffSize);
                        }
                    } else {
                        if (!sell_activity_src.anim.hasEnded()) {
                            if (buffSize == 0 && Buff_size_emenu == 0) {
                                setEmenuNotices(false, buffSize);
                            }
                        }
                    }
                }
                // Stored only on the equal-size path; getOrders overwrites Buff_size_emenu after
                // this call in any case.
                Buff_size_emenu = buffSize;
                haveNewOrders = tmpHaveNewOrders;
            }
        } catch (Exception e) {
            // Any failure here goes through handleError, which pauses polling for about 6 s and
            // resets the counters.
            e.printStackTrace();
            handleError(e.getMessage());
        }
    }

    /**
     * Asks NotificationService to remove notifications through startService, with
     * REMOVE_NOTIFICATION as both messages, table 0, notification type 1 and
     * removeTableNotifications set to 1.
     */
    public void removeNitifications() {
        Intent myI = new Intent(getApplicationContext(), NotificationService.class);
        myI.putExtra("imsg", "REMOVE_NOTIFICATION");
        myI.putExtra("omsg", "REMOVE_NOTIFICATION");
        myI.putExtra("tableID", 0);
        myI.putExtra("TypeOfNotification", 1);
        myI.putExtra("removeTableNotifications", 1);
        startService(myI);
    }

    /**
     * Maps the reply's genId and size to a new-orders flag, using genId from the previous poll,
     * which getOrders overwrites only after this call. A zero size always goes on as no new
     * orders. A non-zero size counts as new when genId changed, or, with the same genId, when the
     * size differs from Buff_size_emenu; same genId and size does nothing. Stored genId 5 and size
     * 2: reply 5 and 2 does nothing, reply 6 and 2 passes true with 2.
     */
    private void checkEmenuOrderNotices(long tmpGenId, int Buff_size) {
        if (Buff_size == 0 && Buff_size == 0) {
            checkEmenuOrdersNotification(false, Buff_size);
        } else if (Buff_size != 0 && genId != tmpGenId) {
            checkEmenuOrdersNotification(true, Buff_size);
        } else if (Buff_size == 0 && genId == tmpGenId) {
            checkEmenuOrdersNotification(false, Buff_size);
        } else if (Buff_size == 0 && genId != tmpGenId) {
            checkEmenuOrdersNotification(false, Buff_size);
        } else if (Buff_size_emenu != Buff_size) {
            checkEmenuOrdersNotification(true, Buff_size);
        }
    }

    /**
     * Fetches and parses one reply with the stored genId. Both static lists are cleared and
     * refilled from the notification and data arrays; a non-empty error_information, an absent key
     * or a bad entry ends the parse and returns the message as error, so the lists may hold only
     * the entries read before the failure. It does not throw, and it is static so the dialog can
     * call it without a service.
     */
    public static Reponse getOrderResponse() {
        isNewNotificaiton = false;
        Reponse response = new Reponse();
        JSONObject tb = new JSONObject();
        try {
            String thanswer= MethodProxy.GetProxy().getTableDataFromEmenu(genId);

            // This early return leaves the lists as the previous fetch filled them, with an empty
            // error and a null JSONObject.
            if (thanswer == "") return response;
            tb = new JSONObject(thanswer);

            // The reply must carry error_information even on success; any non-empty text is turned
            // into the response error through the catch below.
            String errorMessage = tb.getString("error_information");
            if (errorMessage.length() > 0) throw new Exception(errorMessage);
            Notifications.clear();
            Orders.clear();
            // Client calls; each entry supplies user_id, kasa_id, table_name, id and type.
            JSONArray jsonTables = tb.getJSONArray("notification");
            for (int i = 0; i < jsonTables.length(); i++) {
                try {
                    JSONObject e = jsonTables.getJSONObject(i);
                    TablesData W = new TablesData();
                    W.setHandlerId(e.getInt("user_id"));
                    // kasa_id is stored both as the table id and as the kasa id.
                    W.setId(e.getInt("kasa_id"));
                    W.setKasa_id(e.getInt("kasa_id"));
                    W.setName(e.getString("table_name"));
                    W.setEmenuNotificationId(e.getString("id"));
                    // call_waiter gets notification kind 1 and call_bill kind 2 plus the pay type
                    // from additional_status; other types keep TablesData's own defaults but are
                    // still listed. The handler name holds the display text of the call.
                    switch (e.getString("type")) {
                        case "call_waiter":
                            W.setHaveEmenuNotification(1);
                            W.setHandlerName("Повикване");
                            break;
                        case "call_bill":
                            W.setHaveEmenuNotification(2);
                            W.setEmenunotificationPayType(e.getString("additional_status"));
                            // Pay types other than cash and credit_card leave the handler name as
                            // TablesData sets it.
                            switch (W.getEmenunotificationPayType()) {
                                case "cash":
                                    W.setHandlerName("Повикване за плащане в БРОЙ");
                                    break;
                                case "credit_card":
                                    W.setHandlerName("Повикване за плащане с КАРТА");
                                    break;
                            }
                            break;
                    }

                    // A call counts as new only the first time its id appears; later polls listing
                    // the same id stay silent.
                    if (NotificationIds.contains(W.getEmenuNotificationId()) == false) {
                        NotificationIds.add(W.getEmenuNotificationId());
                        isNewNotificaiton=true;
                    }
                    Notifications.add(W);
                } catch (Exception e) {
                    // One bad entry aborts the whole parse through the outer catch, turning its
                    // message into the response error.
                    throw new Exception(e.getMessage());
                }
            }
            // Tables with e-menu orders; each gets kind 0 and the operator's name as handler name.
            jsonTables = tb.getJSONArray("data");
            for (int i = 0; i < jsonTables.length(); i++) {
                try {
                    JSONObject e = jsonTables.getJSONObject(i);
                    TablesData W = new TablesData();
                    W.setHandlerId(e.getInt("user_id"));
                    W.setId(e.getInt("kasa_id"));
                    W.setKasa_id(e.getInt("kasa_id"));
                    W.setName(e.getString("table_name"));
                    W.setHandlerName(e.getString("operator_name"));
                    W.setHaveEmenuNotification(0);
                    Orders.add(W);
                } catch (Exception e) {
                    throw new Exception(e.getMessage());
                }
            }
            // Only a complete parse attaches the JSON, from which getOrders reads genId and
            // buff_size.
            response.JSONObject = tb;
        } catch (Exception e) {
            response.error = e.getMessage();
        }
        return response;
    }

    /**
     * One timer poll, skipped while the e-menu module is off. The order of steps matters:
     * checkEmenuOrderNotices must see the previous genId and size, so the new ones are stored only
     * at the end. The call sound plays only when a call arrived whose id had not been seen; the
     * call count goes to listeners on every successful poll.
     */
    private void getOrders() {
        if (GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul()) {
            try {
                Reponse resp = getOrderResponse();
                if (resp.error.isEmpty()) {
                    checkEmenuOrderNotices(resp.JSONObject.getLong("genId"), resp.JSONObject.getInt("buff_size"));
                    if(Notifications.size()>0&&isNewNotificaiton){
                        playSound(3);
                    }
                    salesNotificationsChangeObservable.notifyListeners(Notifications.size(), Notifications.size() > 0, "EMENU_CLIENT_CALL", null);
                    genId = resp.JSONObject.getLong("genId");
                    Buff_size_emenu = resp.JSONObject.getInt("buff_size");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parse and notice failures share the same path: a toast, reset counters and a 6 s
                // pause.
                handleError(e.getMessage());
            }
        }
    }

    private Toast mToastToShow;

    /**
     * Pauses polling, resets the counters and shows the message, then reopens the gate after 6 s
     * from a separate thread. refreshCounters itself reopens the gate, so the false assignment
     * after it is what keeps polling paused.
     */
    public void handleError(String ErrorMessage) {
        try {
            getData = new AtomicBoolean(false);
            refreshCounters();
            getData = new AtomicBoolean(false);
            String message = ErrorMessage;
            makeToast(message);

            // Until this thread reopens the gate, ticks are skipped; the next poll after that
            // sends genId 0.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(6000);
                    } catch (Exception ignore) {
                    }
                    getData = new AtomicBoolean(true);
                }
            });
            th.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The wake lock is skipped in power saver mode. The first timer tick comes
     * after 500 ms and then repeats every timeout ms, each counted from the previous tick's start,
     * with fixed delay.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for playSound's vibration pulses.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Called with keepScreenOn true, so if this creates the wake lock it is the screen-bright
        // kind, and later calls reuse it.
        if(!GlobalSettings.RestaurantGeneralSettings.isYsPowerSaver())
            wakelockGet(true);
        timer = new Timer();
        // The task gets the application context, which lives longer than the service.
        timerTask = new getEmenuNNotifications(getApplicationContext());
        timer.schedule(timerTask, 500, timeout);
    }

    /**
     * Pre-Android O foreground start with notification id 3 and a content intent; any failure
     * while building it falls back to an empty Notification, so startForeground is still called.
     */
    private void startMyOwnForeground2() {
        // Same channel id as startMyOwnForeground; NotificationCompat ignores the channel before
        // Android O.
        final String CHANNEL_ID = "example.permanence_2";
        try {
            Intent localIntent = new Intent(this, order_monitor_module_service.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    localIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Сървър за следене на нотификации")
                    .setContentText("Следене за поръчки")
                    .setContentIntent(pi)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(3, notification);
        } catch (Exception e) {
            startForeground(3, new Notification());
        }
    }

    /**
     * Android O and later: registers the minimum-importance channel and goes foreground with
     * notification id 2. Creating an existing channel again does no harm, so this can run on every
     * start command.
     */
    private void startMyOwnForeground() {
        final String CHANNEL_ID = "example.permanence_2";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Background Service 2", NotificationManager.IMPORTANCE_MIN);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Сървър за следене на нотификации")
                .setContentText("Следене за поръчки")
                .setSmallIcon(R.drawable.account_occupied)
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }


    /**
     * Releases the wake lock, then stops polling: working is replaced with false before the timer
     * is cancelled, so a tick still running does nothing; a poll thread that already started is
     * not interrupted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        working = new AtomicBoolean(false);
        timerTask.cancel();
        timer.cancel();
        timer.purge();
        // Removes the foreground notification along with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Start-only service; binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Alerts the user: the wake lock keeps the screen on, one thread vibrates twice and another
     * plays an asset sound. keyType 1, 2 or 3 picks the file, and each caller in this file passes
     * 3; any other value leaves the descriptor null, and the exception that follows is caught and
     * printed.
     */
    private void playSound(int keyType) {
        wakelockGet(true);

        final int notificationType = keyType;
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                try {
                    // VibrationEffect needs API 26; older devices use the duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(300);
                    }

                    // vibrate returns at once, so sleeping 300 ms starts the second 300 ms pulse
                    // as the first one ends.
                    Thread.sleep(300);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(300);
                    }

                } catch (Exception ignore) {
                }

            }
        });

        t1.start();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    AssetFileDescriptor afd = null;
                    if (notificationType == 1)
                        afd = getAssets().openFd("ys_notification.mp3");
                    if (notificationType == 2)
                        afd = getAssets().openFd("ys_notification2.mp3");
                    if (notificationType == 3)
                        afd = getAssets().openFd("ys_notification3.mp3");
                    // A new player per sound; the completion listener stops and releases it, so
                    // overlapping alerts each get their own player.
                    final MediaPlayer player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    player.prepare();
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.stop();
                            player.release();
                        }
                    });

                } catch (Exception un) {
                    un.printStackTrace();
                }
            }
        });

        th.start();
    }

    /**
     * Creates the wake lock once; the keepScreenOn value of the first call fixes its kind for the
     * life of the service. It is not reference counted, so a single release frees it however often
     * it was acquired, and it is acquired without a timeout, so only onDestroy lets it go.
     */
    private void wakelockGet(Boolean keepScreenOn) {
        PowerManager powerManager = (PowerManager) GlobalSettings.ysApp.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            if (!keepScreenOn) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ysAndroid::ysWakeLock_emenu");
            } else {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ysAndroid::ysWakeLock_emenu");
            }
            wakeLock.setReferenceCounted(false);
        }

        // When already held, release and acquire again, so ACQUIRE_CAUSES_WAKEUP takes effect on
        // each call and not only the first.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        } else {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock.acquire();
        }
    }

    /**
     * The base onStartCommand would call onStart, but the override below replaces it, so this
     * empty method never runs on a start.
     */
    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start by startForegroundService needs startForeground, in power saver mode too.
        // From Android O on, a notification channel must exist before a foreground notification
        // can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else
            startMyOwnForeground2();
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is not read here.
        return START_STICKY;
    }

    private void makeToast(String toastText) {
        // The toast is shown only when at least one display is not off
        boolean showToast = false;
        // Before Android O the display check is skipped, so showToast stays false and no toast
        // appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays())
                if (display.getState() != Display.STATE_OFF) showToast = true;
        }

        if (showToast) {
            // Posted to the main looper because handleError runs on plain poll threads, which have
            // no looper for a Toast; the front of the queue puts it ahead of other pending work.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the latest toast is kept in mToastToShow.
                        mToastToShow = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                        mToastToShow.show();
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }
}
