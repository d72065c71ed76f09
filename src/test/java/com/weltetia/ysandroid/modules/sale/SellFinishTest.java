/*
 * Closes table 28's bill through the payment screen with cash, a bank account and a card terminal,
 * with and without the fiscal receipt. setUp puts one unsent line of 2 × 2.8 on table 28 under
 * account 1 and sets the table's owner to 1. payScreen opens the bill, presses finish and starts
 * the payment screen from the captured request, and ok confirms and hands the result back to the
 * bill. The checks then read the single sale document, the receipt by document id, and the table's
 * lines and owner from the server's data under its lock.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.stub.SaleRoutes;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: pay and close a bill: cash, bank account, with or without the fiscal receipt the server prints. */
public class SellFinishTest extends SaleTestBase {
    /**
     * Kept in fields because ok needs both the bill and its request to give the payment result
     * back.
     */
    private sell_buff_src bill;
    private ShadowActivity.IntentForResult finishRequest;

    @Before
    public void setUp() {
        PrinterSettings.setConnectionType(PrinterSettings.ConnectionType.WINDOWS);
        // Every test starts with the fiscal print off; the tests that need it turn it on before
        // payScreen.
        PrinterSettings.setIsFiscalPrintActive(false);
        loginAs("admin", "1234");
        synchronized (server) {
            server.data.getAsJsonArray("sell_buffers").add(JsonParser.parseString(
                    "{\"table_id\": 28, \"account_id\": 1, \"client_id\": 0, \"doc_type\": 20, \"lines\": ["
                    + "{\"id\": 1020, \"stock_id\": 203, \"name\": \"Кока-Кола 330 мл\", \"quantity\": 2, \"base_price\": 2.8, \"price\": 2.8,"
                    + " \"sent\": false, \"izdadeno\": 0, \"ready\": 0, \"comments\": []}]}"));
            for (JsonElement t : server.data.getAsJsonArray("tables"))
                if (t.getAsJsonObject().get("id").getAsInt() == 28) t.getAsJsonObject().addProperty("owner_id", 1);
        }
    }

    /** The bill's finish: the kitchen print, then the payment screen. */
    private sell_finish_src payScreen() {
        SellData.SetTableData(app(), 28, "Тераса 8", 1, 0);
        bill = start(sell_buff_src.class, new Intent(app(), sell_buff_src.class).putExtra("requestCode", 0));
        ListView lines = bill.findViewById(R.id.sell_buff_buffer);
        waitFor("the bill", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1
                && SellData.getTableInfo().getTableSum() == 5.6);
        click(bill.findViewById(R.id.sell_buff_finish));
        // The payment screen is started for a result only after the tap's work, so the wait peeks
        // without taking the request and the next line takes it.
        waitFor("the payment screen", () -> shadowOf(bill).peekNextStartedActivityForResult() != null);
        finishRequest = shadowOf(bill).getNextStartedActivityForResult();
        assertEquals(105, finishRequest.requestCode);
        sell_finish_src pay = start(sell_finish_src.class, finishRequest.intent);
        assertEquals("5.60лв.", ((TextView) pay.findViewById(R.id.sell_finish_total)).getText().toString());
        return pay;
    }

    private void ok(sell_finish_src pay) {
        click(pay.findViewById(R.id.sell_finish_ok_layout));
        waitFor("the bill to close", pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The payment screen ends with RESULT_OK; handing that to the bill by hand must finish the
        // bill as well.
        shadowOf(bill).receiveResult(finishRequest.intent, Activity.RESULT_OK, null);
        assertTrue(bill.isFinishing());
    }

    private JsonObject document() {
        synchronized (server) {
            JsonArray docs = server.data.getAsJsonArray("sale_documents");
            // Exactly one sale document must exist, and the copy is taken under the lock so later
            // server changes do not alter it.
            assertEquals(1, docs.size());
            return docs.get(0).getAsJsonObject().deepCopy();
        }
    }

    /**
     * Finds the receipt record for the document id; null while there is none.
     */
    private JsonObject receipt(long docId) {
        synchronized (server) {
            for (JsonElement e : server.data.getAsJsonArray("fiscal_receipts"))
                if (e.getAsJsonObject().get("doc_id").getAsLong() == docId) return e.getAsJsonObject().deepCopy();
            return null;
        }
    }

    private void assertTableFreed() {
        // A freed table has no lines left in account 1 and its owner_id back at 0.
        assertEquals(0, serverLines(28, 1).size());
        synchronized (server) {
            for (JsonElement t : server.data.getAsJsonArray("tables"))
                if (t.getAsJsonObject().get("id").getAsInt() == 28) assertEquals(0, t.getAsJsonObject().get("owner_id").getAsInt());
        }
    }

    @Test
    public void cashClosesTheBillAndFreesTheTable() {
        sell_finish_src pay = payScreen();
        // the paid amount may be typed with a decimal comma
        ((EditText) pay.findViewById(R.id.sell_f_cash_payed)).setText("10,50");
        ok(pay);

        JsonObject doc = document();
        assertEquals(0, doc.get("pay_type").getAsInt());
        assertEquals(5.60, doc.get("total").getAsDouble(), 0.001);
        assertFalse(doc.get("fiscal").getAsBoolean());
        assertTableFreed();
        // Even without the fiscal print a receipt record appears for the document, and its bon
        // number is empty.
        waitFor("the document's status 0", () -> receipt(doc.get("id").getAsLong()) != null);
        assertEquals("", receipt(doc.get("id").getAsLong()).get("fiscal_bon_number").getAsString());
    }

    @Test
    public void withTheFiscalPrinterTheServerNumbersTheReceipt() {
        PrinterSettings.setIsFiscalPrintActive(true);
        sell_finish_src pay = payScreen();
        ok(pay);

        JsonObject doc = document();
        assertTrue(doc.get("fiscal").getAsBoolean());
        // The numbers are read only after the receipt's status reaches 0; the first receipt gets
        // number 1, both as an int and as the bon number string, with kasadescr_id 28 and account
        // 1.
        waitFor("the receipt", () -> receipt(doc.get("id").getAsLong()) != null
                && receipt(doc.get("id").getAsLong()).get("status").getAsInt() == 0);
        JsonObject receipt = receipt(doc.get("id").getAsLong());
        assertEquals(1, receipt.get("fiscalReceiptNumber").getAsInt());
        assertEquals("1", receipt.get("fiscal_bon_number").getAsString());
        assertEquals(28, receipt.get("kasadescr_id").getAsInt());
        assertEquals(1, receipt.get("account_id").getAsInt());
        assertTableFreed();
    }

    @Test
    public void theFiscalToggleOnTheTotalSkipsTheReceipt() {
        PrinterSettings.setIsFiscalPrintActive(true);
        sell_finish_src pay = payScreen();
        // Clicking the total turns the receipt off for this bill, so the document has fiscal false
        // and last_fiscal_receipt_number stays 0.
        click(pay.findViewById(R.id.sell_finish_total));
        ok(pay);

        assertFalse(document().get("fiscal").getAsBoolean());
        synchronized (server) {
            assertEquals(0, server.data.get("last_fiscal_receipt_number").getAsInt());
        }
    }

    /** The bank tab once the accounts have loaded; until then the load moves the screen back to the default tab. */
    private ListView bankAccounts(sell_finish_src pay) {
        waitFor("the bank accounts", () -> {
            // The bank button is clicked again on each poll, and the wait ends once the bank list
            // shows two accounts.
            click(pay.findViewById(R.id.sell_finish_btn_bank));
            ListView accounts = pay.findViewById(R.id.sell_f_bank_accounts);
            return accounts != null && accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2;
        });
        return pay.findViewById(R.id.sell_f_bank_accounts);
    }

    @Test
    public void aBankPaymentGoesToTheChosenAccount() {
        sell_finish_src pay = payScreen();
        ListView accounts = bankAccounts(pay);
        // Choosing position 1 picks the second account, so the document carries bank_id 2 with
        // pay_type 1.
        click(accounts.getAdapter().getView(1, null, accounts));
        // The choice stays when the user leaves the bank tab and comes back.
        click(pay.findViewById(R.id.sell_finish_btn_cash));
        click(pay.findViewById(R.id.sell_finish_btn_bank));
        ok(pay);

        JsonObject doc = document();
        assertEquals(1, doc.get("pay_type").getAsInt());
        assertEquals(2, doc.get("bank_id").getAsInt());
    }

    /** Card mode with a Viva Wallet terminal: OK opens a payment session and the terminal app. */
    private String startCardPayment(sell_finish_src pay) {
        GlobalSettings.VivaWalletSettings.setUrl("https://api.vivapayments.test");
        GlobalSettings.VivaWalletSettings.setClient_id("ys-client");
        GlobalSettings.VivaWalletSettings.setClient_secret("secret");
        GlobalSettings.VivaWalletSettings.setTerminal_id("16000123");
        // The terminal settings are saved so the app's periodic reload of settings keeps them.
        keepSettings();
        // Waiting for the accounts first means their load cannot move the screen off the card tab
        // once it is open.
        bankAccounts(pay);
        click(pay.findViewById(R.id.sell_finish_btn_card));
        waitFor("the card panel", () -> pay.findViewById(R.id.sell_f_card_beznalichno) != null);
        click(pay.findViewById(R.id.sell_finish_ok_layout));

        // OK opens a payment session on the server, then starts the terminal app through an intent
        // with the vivapayclient scheme; the wait peeks, then the intent is taken so later checks
        // see only newer intents.
        waitFor("the terminal app", () -> {
            Intent next = shadowOf(pay).peekNextStartedActivity();
            return next != null && next.getData() != null && "vivapayclient".equals(next.getData().getScheme());
        });
        shadowOf(pay).getNextStartedActivity();
        JsonArray sessions = SaleRoutes.vivaWalletPayments(server);
        assertEquals(1, sessions.size());
        // The session amount is in cents: the total 5.60 becomes 560.
        assertEquals(560, sessions.get(0).getAsJsonObject().get("amount").getAsInt());
        return sessions.get(0).getAsJsonObject().get("session_id").getAsString();
    }

    @Test
    public void aCardPaidAtTheVivaWalletTerminalClosesTheBill() {
        sell_finish_src pay = payScreen();
        String session = startCardPayment(pay);

        // Once the session is marked paid, the app starts an intent with the sell_finish_src_sheme
        // scheme, and the test answers it by resuming the payment screen through backTo.
        SaleRoutes.markVivaWalletPaid(server, session);

        waitFor("the way back from the terminal app", () -> {
            Intent next = shadowOf(pay).peekNextStartedActivity();
            return next != null && next.getData() != null && "sell_finish_src_sheme".equals(next.getData().getScheme());
        });
        backTo(pay);
        waitFor("the bill to close", pay::isFinishing);
        JsonObject doc = document();
        // The document records pay_type 2 and a pay_sum equal to the total of 5.60.
        assertEquals(2, doc.get("pay_type").getAsInt());
        assertEquals(5.60, doc.get("pay_sum").getAsDouble(), 0.001);
        assertTableFreed();
    }

    @Test
    public void anUnpaidCardPaymentLeavesTheBillOpen() {
        sell_finish_src pay = payScreen();
        startCardPayment(pay);

        // With the session never marked paid, the app shows a dialog with its timeout message; the
        // wait polls the latest dialog's text until it matches.
        waitFor("the unpaid answer", () -> message(dialog()).equals("Изтече времето за обработка на транзакцията."));
        assertFalse(pay.isFinishing());
        synchronized (server) {
            // No sale document is written, and table 28 keeps its one line on the server.
            assertEquals(0, server.data.getAsJsonArray("sale_documents").size());
        }
        assertEquals(1, serverLines(28, 1).size());
    }
}
