/*
 * Stand-in for the business server's routes of the print area: the fiscal receipt that the server
 * prints for a finished document (on the fiscal device named by fiscal_model), the fiscal status of
 * that document, and the pre-bill ("medial") print of a table's bills.
 *
 * Data (print.json): "fiscal_receipts" holds one entry per document,
 *   {doc_id, fiscalReceiptNumber, kasadescr_id, account_id, deviceID, status, fiscal_bon_number, fiscal_sum}
 * with status 3 while the receipt is printed but not confirmed and 0 once cart/fiskal-doc-set-status-0
 * has recorded it; "last_fiscal_receipt_number" numbers the receipts; "medial_prints" lists the
 * pre-bills printed, one per bill.
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PrintRoutes {
    static final String INVALID_SESSION = "Невалидна сесия";

    static void register(StubServer s) {
        s.route("subscription/make-fuscalbon", req -> makeFiscalReceipt(s, req));
        s.route("cart/fiskal-doc-set-status-0", req -> setFiscalStatus0(s, req));
    }

    /** Prints (records) the fiscal receipt of a document once; a second call answers the same receipt. */
    static JsonObject makeFiscalReceipt(StubServer s, StubServer.Req req) {
        long docId = req.body.has("doc_id") ? req.body.get("doc_id").getAsLong() : 0;
        JsonObject model = req.body.has("fiscal_model") ? req.body.getAsJsonObject("fiscal_model") : new JsonObject();
        JsonObject terminal = req.body.has("terminal_info") ? req.body.getAsJsonObject("terminal_info") : new JsonObject();
        String error = "";
        int number = 0;
        JsonObject receipt = findReceipt(s, docId);
        if (req.session == null) {
            error = INVALID_SESSION;
        } else if (docId <= 0) {
            error = "Няма такъв документ!";
        } else if (receipt != null) {
            number = receipt.get("fiscalReceiptNumber").getAsInt();
        } else if (!model.has("code") || !model.has("deviceID")) {
            error = "Няма избрано фискално устройство!";
        } else {
            number = s.data.get("last_fiscal_receipt_number").getAsInt() + 1;
            s.data.addProperty("last_fiscal_receipt_number", number);
            receipt = new JsonObject();
            receipt.addProperty("doc_id", docId);
            receipt.addProperty("fiscalReceiptNumber", number);
            receipt.addProperty("kasadescr_id", terminal.has("kasadescr_id") ? terminal.get("kasadescr_id").getAsInt() : 0);
            receipt.addProperty("account_id", terminal.has("account_id") ? terminal.get("account_id").getAsInt() : 0);
            receipt.addProperty("deviceID", model.get("deviceID").getAsInt());
            receipt.addProperty("status", 3);
            s.data.getAsJsonArray("fiscal_receipts").add(receipt);
        }
        // The app reads fiscal_documents[0] even with an error, so the entry is always there.
        JsonObject doc = new JsonObject();
        doc.addProperty("docID", String.valueOf(docId));
        doc.addProperty("fiscalReceiptNumber", number);
        JsonArray docs = new JsonArray();
        docs.add(doc);
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.add("fiscal_documents", docs);
        return out;
    }

    /** Records the receipt number and sum of a document ("" when it has no receipt) and marks it done. */
    static JsonObject setFiscalStatus0(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) {
            out.addProperty("Error", INVALID_SESSION);
            return out;
        }
        long docId = req.body.has("doc_id") ? req.body.get("doc_id").getAsLong() : 0;
        JsonObject receipt = findReceipt(s, docId);
        if (receipt == null) {
            receipt = new JsonObject();
            receipt.addProperty("doc_id", docId);
            receipt.addProperty("fiscalReceiptNumber", 0);
            receipt.addProperty("kasadescr_id", req.integer("kasadescr_id"));
            receipt.addProperty("account_id", req.integer("account_id"));
            s.data.getAsJsonArray("fiscal_receipts").add(receipt);
        }
        receipt.addProperty("status", 0);
        receipt.addProperty("fiscal_bon_number", req.str("fiscal_bon_number"));
        receipt.addProperty("fiscal_sum", req.str("fiscal_sum"));
        out.addProperty("Error", "");
        return out;
    }

    /** Prints (records) the pre-bill of one bill of a table. */
    static JsonObject medialPrint(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        if (req.session == null) {
            out.addProperty("error", INVALID_SESSION);
            return out;
        }
        JsonObject terminal = req.body.has("terminal_info") ? req.body.getAsJsonObject("terminal_info") : new JsonObject();
        JsonObject print = new JsonObject();
        print.addProperty("kasadescr_id", terminal.has("kasadescr_id") ? terminal.get("kasadescr_id").getAsInt() : 0);
        print.addProperty("account_id", terminal.has("account_id") ? terminal.get("account_id").getAsInt() : 0);
        print.addProperty("kasa_name", req.str("kasa_name"));
        print.addProperty("subId", req.integer("subId"));
        print.addProperty("pc_name", req.str("pc_name"));
        print.addProperty("advanceMedialReceipt", req.body.has("advanceMedialReceipt") && req.body.get("advanceMedialReceipt").getAsBoolean());
        print.addProperty("operation_type", req.str("operation_type"));
        print.add("user_id", req.session.getAsJsonObject("user").get("id"));
        s.data.getAsJsonArray("medial_prints").add(print);
        out.addProperty("error", "");
        return out;
    }

    private static JsonObject findReceipt(StubServer s, long docId) {
        for (JsonElement e : s.data.getAsJsonArray("fiscal_receipts")) {
            if (e.getAsJsonObject().get("doc_id").getAsLong() == docId) return e.getAsJsonObject();
        }
        return null;
    }
}
