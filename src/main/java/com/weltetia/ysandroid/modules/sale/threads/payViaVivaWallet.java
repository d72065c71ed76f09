/*
 * Runs a card payment through the Viva Wallet app as a background task. The constructor fills the
 * request with connection settings. doInBackground then shows a progress dialog and starts a
 * helper thread that polls the server's payment check and opens Viva Wallet through a deep link.
 * Meanwhile it blocks on the server's pay call, whose response convertToJson turns into a
 * VivaWalletResult. After that the helper is interrupted, and onPostExecute hands the result to
 * the callbacks, shows a floating notification and reopens the calling screen.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jsoniter.JsonIterator;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.FloatingNotificationHelper;
import com.weltetia.ysandroid.modules.sale.ViaVivaWalletRequest;
import com.weltetia.ysandroid.modules.sale.VivaWalletResult;
import com.weltetia.ysandroid.modules.sale.sell_finish_src;
import com.weltetia.ysandroid.settings.VivaWalletSettings;

public class payViaVivaWallet extends AsyncTask<String, Void, VivaWalletResult> {
    private final ViaVivaWalletRequest request;
    private final IPrePosActions<VivaWalletResult> actions;
    private final Activity activity;
    private final Context context;
    /**
     * Class of the calling screen; onPostExecute compares it with sell_finish_src and
     * VivaWalletSettings to pick the return scheme, and uses it to build the intent that reopens
     * that screen.
     */
    private final Class c;

    /**
     * Writes the URL, client credentials, terminal ID and device name from GlobalSettings into the
     * caller's request object itself, so both the pay and check calls send them.
     */
    public payViaVivaWallet(Class c, Activity activity, Context context, ViaVivaWalletRequest request, IPrePosActions<VivaWalletResult> actions) {
        this.actions = actions;
        request.setUrl(GlobalSettings.VivaWalletSettings.getUrl());
        request.setClientId(GlobalSettings.VivaWalletSettings.getClient_id());
        request.setClientSecret(GlobalSettings.VivaWalletSettings.getClient_secret());
        request.setPcName(GlobalSettings.ysApp.getPcName());
        request.setTerminalId(GlobalSettings.VivaWalletSettings.getTerminal_id());
        this.request = request;
        this.activity = activity;
        this.context = context;
        this.c = c;
    }

    @Override
    protected VivaWalletResult doInBackground(String... params) {
        // The dialog has to be posted to the UI thread because doInBackground runs off it;
        // wrapping the post in another thread keeps this task from waiting on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.show(context, "Плащан чрез Viva Wallet ...");
                    }
                });
            }
        }).start();

        // One-element arrays let the anonymous Runnable below replace the result objects, which
        // plain locals could not do since captured locals must be effectively final.
        final VivaWalletResult[] res = new VivaWalletResult[]{new VivaWalletResult()};
        final VivaWalletResult[] check = new VivaWalletResult[]{new VivaWalletResult()};
        Thread th = null;
        try {
            final Intent viva_wallet = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vivapayclient://pay/v1?merchantKey" +
                            "=dsadasdsadsa&appId=com.weltetia.ysandroid&action=foreground&callback=mycallbackscheme://result"));
            // NEW_TASK lets the launch work from a Context that is not an Activity;
            // EXCLUDE_FROM_RECENTS keeps this launch out of the recent-apps list.
            viva_wallet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viva_wallet.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


            final MethodProxy finalProxy = MethodProxy.GetProxy();
            res[0].setSuccess(false);
            check[0].setSuccess(false);
            // Polls the payment state and brings up the Viva Wallet app; stopped by interrupt once the payment call returns
            th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 2 s pause comes before the first check; the loop then asks the
                        // server every 200 ms and opens Viva Wallet only after it ends, while a
                        // check reply that convertToJson rejects ends the thread without opening
                        // it.
                        Thread.sleep(2000);
                        int count = 0;
                        while (!check[0].isSuccess() || count > 20) {
                            String v = finalProxy.checkViaVivaWallet(request);
                            check[0] = convertToJson(v);
                            Thread.sleep(200);
                            count++;
                        }
                        context.startActivity(viva_wallet); // Launch Viva Wallet

                    } catch (Exception ignored) {
                    }
                }
            });
            th.start();


            // Blocks until the server returns the payment outcome; any exception from this call or
            // from convertToJson becomes the result's data with success left false.
            String s = finalProxy.payViaVivaWallet(request);

            res[0] = convertToJson(s);
        } catch (Exception e) {
            res[0].setData(e.getMessage());
            res[0].setSuccess(false);
        }

        if (th != null) {
            // Interrupting stops the helper if it is still sleeping between checks, so Viva Wallet
            // is not opened after the payment has already returned; a helper that already launched
            // it is unaffected.
            th.interrupt();
        }
        return res[0];
    }

    @Override
    protected void onPostExecute(final VivaWalletResult result) {
        if (actions != null) {
            String uri = "";
            // The scheme opened afterwards depends on which screen started the payment; only these
            // two callers have one here.
            if (c == sell_finish_src.class) {
                uri = "sell_finish_src_sheme://pay/v1";
            } else if (c == VivaWalletSettings.class) {
                uri = "vivawallet_settings_sheme://pay/v1";
            }
            final Intent viva_wallet_first = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            viva_wallet_first.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Intent activity = new Intent(context, this.c);
            activity.putExtra("showFloatingNotification", true);

            // The notification and the return to the caller run on their own thread with 1 s
            // pauses, so the callbacks below fire at once on the UI thread, before the
            // notification shows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        if (result.isSuccess())
                            FloatingNotificationHelper.showFloatingNotification(payViaVivaWallet.this.c, context, "Успех", "Успешно разплащне с терминал Viva Wallet");
                        else
                            FloatingNotificationHelper.showFloatingNotification(payViaVivaWallet.this.c, context, "Грешка", result.getData());
                        Thread.sleep(1000);
                        context.startActivity(activity); // Return to the calling screen
                        context.startActivity(viva_wallet_first); // Open the calling screen's scheme
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            if (!result.isSuccess()) {
                actions.ErrorAction(result.getData());
            } else {
                actions.PostAction(result);
            }
        }

    }

    /**
     * Reads success, then parses the data field as JSON again to find message: texts containing
     * canceled, timed or in progress become fixed user messages, and any other keeps the raw data,
     * so data {"message":"Transaction canceled"} yields the cancellation text. If message can't be
     * read, raw data is kept only when that error mentions a session; otherwise an exception
     * carrying the data text is thrown, and the outer catch rethrows with that text or, if data
     * was never read, the parser's message.
     */
    private VivaWalletResult convertToJson(String s) throws Exception {
        String st = "";
        try {
            VivaWalletResult json = new VivaWalletResult();
            boolean new_s = JsonIterator.deserialize(s).get("success").toBoolean();
            json.setSuccess(new_s);
            try {
                st = JsonIterator.deserialize(s).get("data").toString();
                String m = JsonIterator.deserialize(st).get("message").toString();
                if (m.contains("canceled")) {
                    json.setData("Транзакцията е отказана от потребителя.");
                } else if (m.contains("timed")) {
                    json.setData("Изтече времето за обработка на транзакцията.");
                } else if (m.contains("in progress")) {
                    json.setData("В момента се изпълнява друга транзакция");
                } else {
                    json.setData(JsonIterator.deserialize(s).get("data").toString());
                }
            } catch (Exception ex) {
                if (ex.getMessage().contains("The session is")) {
                    json.setData(JsonIterator.deserialize(s).get("data").toString());
                } else {
                    throw new Exception(st);
                }
            }
            return json;
        } catch (Exception ex) {
            if (!st.isEmpty()) {
                throw new Exception(st);
            } else {
                throw new Exception(ex.getMessage());
            }

        }

    }
}
