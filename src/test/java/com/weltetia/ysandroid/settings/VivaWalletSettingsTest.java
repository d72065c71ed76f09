/*
 * Fills in the payment-terminal settings screen and presses its test button. The click saves the
 * URI, client id, secret and terminal id to GlobalSettings and shows a notice. Confirming the
 * notice starts the terminal app through a vivapayclient URI and opens a payment session on the
 * server. The test marks that session paid, then expects a success dialog and an intent whose URI
 * scheme leads back to the settings screen.
 */
package com.weltetia.ysandroid.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.weltetia.stub.SaleRoutes;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job: the Viva Wallet settings are saved, and the test payment of 0.01 runs through the terminal and comes back. */
public class VivaWalletSettingsTest extends SaleTestBase {

    private static void type(VivaWalletSettings screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void theTestPaymentRunsWithTheSavedSettings() {
        loginAs("admin", "1234");
        // The client id is cleared first, so the assertion after the click shows that the click
        // wrote it.
        GlobalSettings.VivaWalletSettings.setClient_id("");
        keepSettings();
        VivaWalletSettings screen = start(VivaWalletSettings.class);
        type(screen, R.id.editTextUri, "https://api.vivapayments.test");
        type(screen, R.id.editTextClientId, "ys-client");
        type(screen, R.id.editTextClientSecret, "secret");
        type(screen, R.id.editTextPerminalId, "16000123");

        click(screen.findViewById(R.id.test_viva_wallet_settings));
        assertEquals("ys-client", GlobalSettings.VivaWalletSettings.getClient_id());
        assertEquals("16000123", GlobalSettings.VivaWalletSettings.getTerminal_id());
        Dialog notice = dialog();
        press(notice, DialogInterface.BUTTON_POSITIVE);

        waitFor("the terminal app", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getData() != null && "vivapayclient".equals(next.getData().getScheme());
        });
        // The terminal intent is taken off the queue so that later peeks see only the intents that
        // follow it.
        shadowOf(screen).getNextStartedActivity();
        JsonArray sessions = SaleRoutes.vivaWalletPayments(server);
        // The 0.01 test payment is carried as the whole number 1, that is, in hundredths.
        assertEquals(1, sessions.get(0).getAsJsonObject().get("amount").getAsInt());
        SaleRoutes.markVivaWalletPaid(server, sessions.get(0).getAsJsonObject().get("session_id").getAsString());

        waitFor("the success", () -> ShadowDialog.getLatestDialog() != notice
                && message(dialog()).equals("Успешна връзка с Viva Wallet терминал."));
        // While polling, started intents with no data are taken off the queue and skipped, until
        // the one with the return scheme turns up.
        waitFor("the way back", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            if (next != null && next.getData() == null) shadowOf(screen).getNextStartedActivity();
            return next != null && next.getData() != null && "vivawallet_settings_sheme".equals(next.getData().getScheme());
        });
    }
}
