/*
 * Stand-in for the business server's routes of the stock area: stock lookups (by barcode, by id,
 * by name, by catalogue number), price check, revision (inventory count), transfer between stores,
 * the data collector's barcode protocols and stock parameter changes (location).
 *
 * Stocks are shared by all areas: common.json "stocks", each
 *   {id, name, kat_number, unit, barcodes: [{code, quantity (per scan), partida (optional)}],
 *    prices: [sell price 1, 2, 3], buy_price, avg_buy_price, price_list (optional, active list price),
 *    quantities: {"store id": qty}, with_partida 0/1, batches: [{id, name, store, quantity, bestbefore}],
 *    location, address, stk_type, countable, vat, comments (optional)}.
 * Stores are common.json "subs" (core area); a sub with "allow_negative": true lets stock go negative.
 *
 * Pending work lives in stock.json's keys: "stock_revisions" holds one pending revision per store and
 * user/device filter ({sub_id, user_id (0 = all operators), device ("" = all devices), lines:
 * [{id, stock_id, quantity, batches: [{partida_id, code, quantity}]}]}); "stock_transfer_buffers" holds
 * one pending transfer per session token; closed transfer requests go to "stock_transfer_requests",
 * direct transfers to "stock_transfers_done", data collector protocols to "barcode_protocols".
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class StockRoutes {
    static final String NO_SESSION = "Невалидна сесия";

    static void register(StubServer s) {
        s.route("StocksInfo/BarcodeSimple", req -> barcodeSimple(s, req));
        s.route("StocksInfo/Stock", req -> stockById(s, req));
        s.route("StocksInfo/StockInfoSearchByName", req -> searchByName(s, req));
        s.route("StocksInfo/StockInfoTransfer", req -> transferInfo(s, req));
        s.route("StocksInfo/StockInfoTransfer_add", req -> transferAdd(s, req));
        s.route("StocksInfo/StockInfoTransfer_edit", req -> transferEdit(s, req));
        s.route("StocksInfo/StockInfoTransfer_delete", req -> transferDelete(s, req));
        s.route("StocksInfo/StockInfoTransfer_data", req -> transferData(s, req));
        s.route("StocksInfo/StockInfoTransfer_close", req -> transferClose(s, req));
        s.route("StocksInfo/StockInfoTransfer_cancel", req -> transferCancel(s, req));
        s.route("StocksInfo/Revision_add", req -> revisionAdd(s, req));
        s.route("StocksInfo/Revision_data", req -> revisionData(s, req));
        s.route("StocksInfo/Revision_partida_info", req -> revisionBatches(s, req));
        s.route("StocksInfo/Revision_delete", req -> revisionDelete(s, req));
        s.route("StocksInfo/Revision_close", req -> revisionClose(s, req));
        s.route("StocksInfo/Revision_cancel", req -> revisionCancel(s, req));
        s.route("OrdersDelivery/BarcodeProtocolCreate", req -> barcodeProtocolCreate(s, req));
        s.route("document/get-stock-info-by-barcode", req -> stockInfoByCode(s, req));
        s.route("document/change-stocks-params", req -> changeStocksParams(s, req));
    }

    // ---------------------------------------------------------------- lookups

    /** Price check, data collector and order lookups: one stock by one of its barcodes. */
    static Object barcodeSimple(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error_text", NO_SESSION);
        JsonObject[] m = byBarcode(s, req.str("value"));
        if (m == null) return "null";
        JsonObject st = m[0], bc = m[1];
        int storeId = req.integer("id");
        int priceIndex = req.str("priceIndex").isEmpty() ? 1 : Integer.parseInt(req.str("priceIndex"));
        boolean priceList = st.has("price_list") && !st.get("price_list").isJsonNull();
        JsonObject o = new JsonObject();
        o.addProperty("stock_id", st.get("id").getAsInt());
        o.addProperty("barcode", bc.get("code").getAsString());
        o.addProperty("barcode_mask", "");
        o.addProperty("stk_name", st.get("name").getAsString());
        o.addProperty("countable", st.get("countable").getAsBoolean());
        o.addProperty("price", priceList ? st.get("price_list").getAsDouble() : price(st, priceIndex));
        o.addProperty("dbvaluti_sell_sign", currencySign(s));
        o.addProperty("quantity", bc.get("quantity").getAsDouble());
        o.addProperty("active_price_list", priceList);
        o.addProperty("sell_price1", price(st, 1));
        o.addProperty("measure_unit", st.get("unit").getAsString());
        o.addProperty("store_quantity", quantity(st, storeId));
        o.addProperty("location", st.get("location").getAsString());
        o.addProperty("address", st.get("address").getAsString());
        o.addProperty("quantity_in_small_pack", 1);
        o.addProperty("active_partida", st.get("with_partida").getAsInt());
        o.addProperty("active_vhodiashtcontrol", intOf(st, "with_vhodyashtkontrol"));
        o.addProperty("delivery_forbiden", intOf(st, "delivery_forbiden"));
        o.addProperty("last_buy_price", st.get("buy_price").getAsDouble());
        if (bc.has("partida")) {
            o.addProperty("consignment", bc.get("partida").getAsString());
            JsonObject batch = batch(st, storeId, 0, bc.get("partida").getAsString());
            if (batch != null && batch.has("bestbefore"))
                o.addProperty("expiration_date", batch.get("bestbefore").getAsString() + " 00:00:00");
        }
        return o;
    }

    /** One stock by id (sale, document checks, edit stock location after a name search). */
    static Object stockById(StubServer s, StubServer.Req req) {
        if (req.session == null) return "null";
        JsonObject st = stock(s, req.integer("id"));
        if (st == null) return "null";
        JsonObject o = new JsonObject();
        o.addProperty("stock_id", st.get("id").getAsInt());
        o.addProperty("stk_name", st.get("name").getAsString());
        o.addProperty("stk_sellprice", price(st, 1));
        o.addProperty("stk_type", st.get("stk_type").getAsInt());
        o.addProperty("required_modificator", intOf(st, "required_modificator"));
        o.add("comments", st.has("comments") ? st.get("comments").deepCopy() : new JsonArray());
        o.addProperty("kat_number", st.get("kat_number").getAsString());
        o.addProperty("location", st.get("location").getAsString());
        o.addProperty("with_partida", st.get("with_partida").getAsInt());
        o.addProperty("with_vhodyashtkontrol", intOf(st, "with_vhodyashtkontrol"));
        return o;
    }

    /** Name search, one page of rows_count rows from begin_row_number, sorted by name. */
    static Object searchByName(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error_text", NO_SESSION);
        String filter = req.str("filter_stock_name").trim().toLowerCase(Locale.ROOT);
        int storeId = req.integer("sub_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : stocks(s)) {
            JsonObject st = e.getAsJsonObject();
            if (st.get("name").getAsString().toLowerCase(Locale.ROOT).contains(filter)) found.add(st);
        }
        found.sort((a, b) -> a.get("name").getAsString().compareTo(b.get("name").getAsString()));
        int begin = Math.max(0, req.integer("begin_row_number"));
        int count = req.integer("rows_count") > 0 ? req.integer("rows_count") : found.size();
        JsonArray rows = new JsonArray();
        for (int i = begin; i < Math.min(found.size(), begin + count); i++) {
            JsonObject st = found.get(i);
            JsonObject r = new JsonObject();
            r.addProperty("stk_name", st.get("name").getAsString());
            r.addProperty("stk_idnumb", st.get("id").getAsInt());
            r.addProperty("barcode", mainBarcode(st));
            r.addProperty("quant", quantity(st, storeId));
            r.addProperty("sellprice", price(st, 1));
            rows.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error_text", "");
        o.addProperty("stocks_count", found.size());
        o.add("list_stocks", rows);
        return o;
    }

    /**
     * Transfer and revision lookup, by barcode (stock_id -1) or by stock id (empty barcode):
     * quantities in both stores, the price of revision_Price_info and the from store's batches.
     */
    static Object transferInfo(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        String barcode = req.str("barcode");
        JsonObject st;
        String code, partida = "";
        double perScan = 1;
        if (!barcode.isEmpty()) {
            JsonObject[] m = byBarcode(s, barcode);
            if (m == null) return "null";
            st = m[0];
            code = m[1].get("code").getAsString();
            perScan = m[1].get("quantity").getAsDouble();
            if (m[1].has("partida")) partida = m[1].get("partida").getAsString();
        } else {
            st = stock(s, req.integer("stock_id"));
            if (st == null) return "null";
            code = mainBarcode(st);
        }
        int from = req.integer("from_store_id"), to = req.integer("to_store_id");
        int priceInfo = req.body.has("revision_Price_info") ? req.integer("revision_Price_info") : 1;
        double fromQty = quantity(st, from);
        JsonArray batches = new JsonArray();
        for (JsonElement e : st.getAsJsonArray("batches")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("store").getAsInt() != from) continue;
            JsonObject r = new JsonObject();
            r.addProperty("partida", b.get("name").getAsString());
            r.addProperty("quantity", b.get("quantity").getAsDouble());
            r.addProperty("partida_id", b.get("id").getAsInt());
            batches.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", "");
        o.addProperty("stock_id", st.get("id").getAsInt());
        o.addProperty("barcode", code);
        o.addProperty("barcode_mask", "");
        o.addProperty("is_complex_barcode", false);
        o.addProperty("stk_name", st.get("name").getAsString());
        o.addProperty("quantity", perScan);
        o.addProperty("price", price(st, priceInfo));
        o.addProperty("address", st.get("address").getAsString());
        o.addProperty("location", st.get("location").getAsString());
        o.addProperty("FromStoreQuantity", fromQty);
        o.addProperty("ToStoreQuantity", to > 0 ? quantity(st, to) : 0);
        JsonObject own = batch(st, from, 0, partida); // the batch the barcode names
        // its date, or no date, in the DateTime form brak parses
        o.addProperty("bestbefore", own != null ? own.get("bestbefore").getAsString() + "T00:00:00" : "0001-01-01T00:00:00");
        o.addProperty("stk_partida", st.get("with_partida").getAsInt());
        o.addProperty("is_allowed_negative", fromQty > 0 || allowsNegative(s, from));
        o.addProperty("countable", st.get("countable").getAsBoolean());
        o.addProperty("stockType", st.get("stk_type").getAsInt());
        o.add("partida_info", batches);
        return o;
    }

    /** Document checks, brak, stock locations: stocks by barcode ("0") or catalogue number ("1"). */
    static Object stockInfoByCode(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        JsonObject data = new JsonObject();
        String code = req.str("Code").trim();
        data.addProperty("barcode", code);
        o.add("data", data);
        o.addProperty("stock_id", -1);
        o.add("stock_ids", new JsonArray());
        o.add("partida_info", new JsonArray());
        if (req.session == null) {
            o.addProperty("error", NO_SESSION);
            return o;
        }
        o.addProperty("error", "");
        boolean byKatNumber = "1".equals(req.str("typeOfSearch"));
        JsonArray ids = new JsonArray();
        JsonObject first = null, firstBarcode = null;
        for (JsonElement e : stocks(s)) {
            JsonObject st = e.getAsJsonObject(), hit = null;
            if (byKatNumber) {
                if (!st.get("kat_number").getAsString().equalsIgnoreCase(code) || code.isEmpty()) continue;
            } else {
                for (JsonElement b : st.getAsJsonArray("barcodes"))
                    if (b.getAsJsonObject().get("code").getAsString().equals(code)) hit = b.getAsJsonObject();
                if (hit == null) continue;
            }
            if (first == null) {
                first = st;
                firstBarcode = hit;
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", st.get("id").getAsLong());
            r.addProperty("name", st.get("name").getAsString());
            r.addProperty("location", st.get("location").getAsString());
            r.addProperty("kat_number", st.get("kat_number").getAsString());
            r.addProperty("code", hit != null ? code : mainBarcode(st));
            r.addProperty("with_partida", st.get("with_partida").getAsInt());
            r.addProperty("with_vhodyashtkontrol", intOf(st, "with_vhodyashtkontrol"));
            ids.add(r);
        }
        if (first == null) {
            o.addProperty("error", "Няма стока с код " + code + ".");
            return o;
        }
        int storeId = req.integer("Sub_id");
        data.addProperty("barcode", firstBarcode != null ? code : mainBarcode(first));
        data.addProperty("partida", firstBarcode != null && firstBarcode.has("partida") ? firstBarcode.get("partida").getAsString() : "");
        data.addProperty("weight", 0);
        data.addProperty("price", price(first, 1));
        data.addProperty("quantity", firstBarcode != null ? firstBarcode.get("quantity").getAsDouble() : 1);
        data.addProperty("bestbefore", "");
        data.addProperty("haveQuantityInBarcode", false);
        JsonArray batches = new JsonArray();
        for (JsonElement e : first.getAsJsonArray("batches")) {
            JsonObject b = e.getAsJsonObject();
            if (storeId > 0 && b.get("store").getAsInt() != storeId) continue;
            JsonObject r = new JsonObject();
            r.addProperty("partida", b.get("name").getAsString());
            r.addProperty("quantity", b.get("quantity").getAsDouble());
            r.addProperty("partida_id", b.get("id").getAsInt());
            batches.add(r);
        }
        o.addProperty("stock_id", first.get("id").getAsLong());
        o.add("stock_ids", ids);
        o.add("partida_info", batches);
        return o;
    }

    /** Sets a parameter (LOCATION; an empty value removes it) of every listed stock. */
    static Object changeStocksParams(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        if (req.session == null) {
            o.addProperty("error", NO_SESSION);
            return o;
        }
        List<JsonObject> targets = new ArrayList<>();
        for (JsonElement id : req.body.getAsJsonArray("stock_ids")) {
            JsonObject st = stock(s, id.getAsInt());
            if (st == null) {
                o.addProperty("error", "Няма стока с номер " + id.getAsString());
                return o;
            }
            targets.add(st);
        }
        for (JsonElement p : req.body.getAsJsonArray("params")) {
            JsonObject param = p.getAsJsonObject();
            if (!"LOCATION".equals(param.get("param").getAsString())) {
                o.addProperty("error", "Непознат параметър " + param.get("param").getAsString());
                return o;
            }
        }
        for (JsonElement p : req.body.getAsJsonArray("params"))
            for (JsonObject st : targets)
                st.addProperty("location", p.getAsJsonObject().get("param_value").getAsString());
        o.addProperty("success", true);
        o.addProperty("error", "");
        return o;
    }

    // ---------------------------------------------------------------- transfer between stores

    static Object transferAdd(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject st = stock(s, req.integer("stock_id"));
        if (st == null) return obj("error", "Няма стока с номер " + req.integer("stock_id"));
        JsonArray lines = transferBuffer(s, req);
        double q = req.body.get("quantity").getAsDouble();
        String partida = req.str("partida");
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("stock_id").getAsInt() == st.get("id").getAsInt() && l.get("partida").getAsString().equals(partida)) {
                l.addProperty("quantity", l.get("quantity").getAsDouble() + q);
                return obj("error", "");
            }
        }
        JsonObject l = new JsonObject();
        l.addProperty("id", nextId(s));
        l.addProperty("stock_id", st.get("id").getAsInt());
        l.addProperty("stk_name", st.get("name").getAsString());
        l.addProperty("quantity", q);
        l.addProperty("partida", partida);
        l.addProperty("bestbefore", req.str("bestbefore").startsWith("0001-01-01") ? "" : req.str("bestbefore").split("T")[0]);
        lines.add(l);
        return obj("error", "");
    }

    static Object transferEdit(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject l = lineById(transferBuffer(s, req), req.integer("id"));
        if (l == null) return obj("error", "Редът не е намерен.");
        l.addProperty("quantity", req.body.get("quantity").getAsDouble());
        l.addProperty("partida", req.str("partida"));
        return obj("error", "");
    }

    static Object transferDelete(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonArray lines = transferBuffer(s, req);
        JsonObject l = lineById(lines, req.integer("id"));
        if (l == null) return obj("error", "Редът не е намерен.");
        lines.remove(l);
        return obj("error", "");
    }

    static Object transferData(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject o = obj("error", "");
        o.add("data", transferBuffer(s, req).deepCopy());
        return o;
    }

    /** typeexecute 2 moves the quantities at once; 3 records a transfer request. */
    static Object transferClose(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonArray lines = transferBuffer(s, req);
        int from = req.integer("from_store_id"), to = req.integer("to_store_id"), type = req.integer("typeexecute");
        if (lines.size() == 0) return obj("error", "Няма стоки за прехвърляне.");
        if (from == to) return obj("error", "Складовете съвпадат.");
        if (store(s, from) == null || store(s, to) == null) return obj("error", "Няма такъв склад.");
        if (type != 2 && type != 3) return obj("error", "Непознат начин на приключване.");
        JsonObject doc = new JsonObject();
        doc.addProperty("id", nextId(s));
        doc.addProperty("from_store_id", from);
        doc.addProperty("to_store_id", to);
        doc.addProperty("note", req.str("note"));
        doc.addProperty("user_id", userId(req));
        doc.add("lines", lines.deepCopy());
        if (type == 2) {
            for (JsonElement e : lines) {
                JsonObject l = e.getAsJsonObject();
                JsonObject st = stock(s, l.get("stock_id").getAsInt());
                double q = l.get("quantity").getAsDouble();
                String partida = l.get("partida").getAsString();
                addQuantity(st, from, -q);
                addQuantity(st, to, q);
                if (!partida.isEmpty()) {
                    JsonObject fb = batch(st, from, 0, partida);
                    if (fb != null) fb.addProperty("quantity", fb.get("quantity").getAsDouble() - q);
                    JsonObject tb = batch(st, to, 0, partida);
                    if (tb == null) tb = newBatch(s, st, to, partida, l.get("bestbefore").getAsString());
                    tb.addProperty("quantity", tb.get("quantity").getAsDouble() + q);
                }
            }
            s.data.getAsJsonArray("stock_transfers_done").add(doc);
        } else {
            s.data.getAsJsonArray("stock_transfer_requests").add(doc);
        }
        while (lines.size() > 0) lines.remove(0);
        return obj("error", "");
    }

    static Object transferCancel(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonArray lines = transferBuffer(s, req);
        while (lines.size() > 0) lines.remove(0);
        return obj("error", "");
    }

    // ---------------------------------------------------------------- revision

    static Object revisionAdd(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        int subId = req.integer("sub_id");
        JsonObject st = stock(s, req.integer("stock_id"));
        if (st == null) return obj("error", "Няма стока с номер " + req.integer("stock_id"));
        if (store(s, subId) == null) return obj("error", "Няма такъв склад.");
        JsonObject rev = revision(s, req, true);
        JsonArray lines = rev.getAsJsonArray("lines");
        JsonObject line = null;
        for (JsonElement e : lines)
            if (e.getAsJsonObject().get("stock_id").getAsInt() == st.get("id").getAsInt()) line = e.getAsJsonObject();
        if (line == null) {
            line = new JsonObject();
            line.addProperty("id", nextId(s));
            line.addProperty("stock_id", st.get("id").getAsInt());
            line.addProperty("quantity", 0.0);
            line.add("batches", new JsonArray());
            lines.add(line);
        }
        double q = req.body.get("available_quantity").getAsDouble();
        line.addProperty("quantity", line.get("quantity").getAsDouble() + q);
        int partidaId = req.integer("partida_id");
        String partida = req.str("partida");
        if (partidaId > 0 || !partida.isEmpty()) {
            JsonObject counted = null;
            for (JsonElement e : line.getAsJsonArray("batches")) {
                JsonObject b = e.getAsJsonObject();
                if (partidaId > 0 ? b.get("partida_id").getAsInt() == partidaId : b.get("code").getAsString().equals(partida))
                    counted = b;
            }
            if (counted == null) {
                JsonObject known = partidaId > 0 ? batch(st, subId, partidaId, null) : null;
                counted = new JsonObject();
                counted.addProperty("partida_id", known != null ? partidaId : 0);
                counted.addProperty("code", known != null ? known.get("name").getAsString() : partida);
                counted.addProperty("quantity", 0.0);
                line.getAsJsonArray("batches").add(counted);
            }
            counted.addProperty("quantity", counted.get("quantity").getAsDouble() + q);
        }
        return obj("error", "");
    }

    /** Lines before/found/difference at the price of revision_Price_info (sum = found × price). */
    static Object revisionData(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        int subId = req.integer("sub_id");
        int priceInfo = req.integer("revision_Price_info");
        JsonArray data = new JsonArray();
        JsonObject rev = revision(s, req, false);
        if (rev != null) for (JsonElement e : rev.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject st = stock(s, l.get("stock_id").getAsInt());
            double before = quantity(st, subId), found = l.get("quantity").getAsDouble(), price = price(st, priceInfo);
            JsonObject r = new JsonObject();
            r.addProperty("id", l.get("id").getAsInt());
            r.addProperty("stock_id", st.get("id").getAsInt());
            r.addProperty("stk_name", st.get("name").getAsString());
            r.addProperty("quantity_before", before);
            r.addProperty("quantity", found);
            r.addProperty("quantity_difference", round(found - before));
            r.addProperty("price_wdds", price);
            r.addProperty("sum_price_wdds", round(found * price));
            data.add(r);
        }
        JsonObject o = obj("error", "");
        o.add("data", data);
        return o;
    }

    static Object revisionBatches(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject[] found = revisionLine(s, req.integer("id"));
        if (found == null) return obj("error", "Редът не е намерен.");
        JsonArray data = new JsonArray();
        for (JsonElement e : found[1].getAsJsonArray("batches")) {
            JsonObject r = new JsonObject();
            r.addProperty("code", e.getAsJsonObject().get("code").getAsString());
            r.addProperty("revision_quantity", e.getAsJsonObject().get("quantity").getAsDouble());
            data.add(r);
        }
        JsonObject o = obj("error", "");
        o.add("data", data);
        return o;
    }

    static Object revisionDelete(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject[] found = revisionLine(s, req.integer("id"));
        if (found == null) return obj("error", "Редът не е намерен.");
        found[0].getAsJsonArray("lines").remove(found[1]);
        return obj("error", "");
    }

    /** Sets the store quantities (and batches) to the counted ones, then drops the revision. */
    static Object revisionClose(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        int subId = req.integer("sub_id");
        JsonObject rev = revision(s, req, false);
        if (rev == null || rev.getAsJsonArray("lines").size() == 0) return obj("error", "Няма преброени стоки.");
        for (JsonElement e : rev.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject st = stock(s, l.get("stock_id").getAsInt());
            addQuantity(st, subId, l.get("quantity").getAsDouble() - quantity(st, subId));
            // A stock counted by batches: the store's batches that were not counted were not found.
            if (l.getAsJsonArray("batches").size() > 0)
                for (JsonElement b : st.getAsJsonArray("batches"))
                    if (b.getAsJsonObject().get("store").getAsInt() == subId) b.getAsJsonObject().addProperty("quantity", 0.0);
            for (JsonElement c : l.getAsJsonArray("batches")) {
                JsonObject counted = c.getAsJsonObject();
                int partidaId = counted.get("partida_id").getAsInt();
                String code = counted.get("code").getAsString();
                JsonObject b = batch(st, subId, partidaId, partidaId > 0 ? null : code);
                if (b == null) b = newBatch(s, st, subId, code, "");
                b.addProperty("quantity", counted.get("quantity").getAsDouble());
            }
        }
        s.data.getAsJsonArray("stock_revisions").remove(rev);
        return obj("error", "");
    }

    static Object revisionCancel(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("error", NO_SESSION);
        JsonObject rev = revision(s, req, false);
        if (rev != null) s.data.getAsJsonArray("stock_revisions").remove(rev);
        return obj("error", "");
    }

    // ---------------------------------------------------------------- data collector

    static Object barcodeProtocolCreate(StubServer s, StubServer.Req req) {
        if (req.session == null) return obj("Error", NO_SESSION);
        JsonArray items = req.body.has("items") ? req.body.getAsJsonArray("items") : new JsonArray();
        if (items.size() == 0) return obj("Error", "Няма събрани данни.");
        JsonObject p = new JsonObject();
        p.addProperty("id", nextId(s));
        p.addProperty("pc_name", req.str("pc_name"));
        p.addProperty("user_id", req.integer("user_id"));
        p.addProperty("note", req.str("note"));
        p.add("items", items.deepCopy());
        s.data.getAsJsonArray("barcode_protocols").add(p);
        return obj("Error", "");
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonArray stocks(StubServer s) {
        return s.data.getAsJsonArray("stocks");
    }

    static JsonObject stock(StubServer s, long id) {
        for (JsonElement e : stocks(s))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    /** The stock and the barcode entry that carry this code, or null. */
    static JsonObject[] byBarcode(StubServer s, String code) {
        for (JsonElement e : stocks(s))
            for (JsonElement b : e.getAsJsonObject().getAsJsonArray("barcodes"))
                if (b.getAsJsonObject().get("code").getAsString().equals(code))
                    return new JsonObject[]{e.getAsJsonObject(), b.getAsJsonObject()};
        return null;
    }

    static String mainBarcode(JsonObject st) {
        JsonArray b = st.getAsJsonArray("barcodes");
        return b.size() == 0 ? "" : b.get(0).getAsJsonObject().get("code").getAsString();
    }

    static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** Quantity in one store; a store id of 0 or less means all stores together. */
    static double quantity(JsonObject st, int storeId) {
        JsonObject q = st.getAsJsonObject("quantities");
        if (storeId > 0) return q.has(String.valueOf(storeId)) ? q.get(String.valueOf(storeId)).getAsDouble() : 0;
        double sum = 0;
        for (String k : q.keySet()) sum += q.get(k).getAsDouble();
        return sum;
    }

    static void addQuantity(JsonObject st, int storeId, double delta) {
        st.getAsJsonObject("quantities").addProperty(String.valueOf(storeId), round(quantity(st, storeId) + delta));
    }

    /** Sell prices 1 to 3; revision's 11 is the last delivery price and 12 the average one. */
    static double price(JsonObject st, int priceInfo) {
        if (priceInfo == 11) return st.get("buy_price").getAsDouble();
        if (priceInfo == 12) return st.get("avg_buy_price").getAsDouble();
        JsonArray p = st.getAsJsonArray("prices");
        int i = Math.max(1, Math.min(p.size(), priceInfo)) - 1;
        return p.get(i).getAsDouble();
    }

    /** A batch of the stock in a store, by id (when > 0) or else by name. */
    static JsonObject batch(JsonObject st, int storeId, int id, String name) {
        for (JsonElement e : st.getAsJsonArray("batches")) {
            JsonObject b = e.getAsJsonObject();
            if (id > 0 ? b.get("id").getAsInt() == id
                    : b.get("store").getAsInt() == storeId && b.get("name").getAsString().equals(name)) return b;
        }
        return null;
    }

    static JsonObject newBatch(StubServer s, JsonObject st, int storeId, String name, String bestBefore) {
        JsonObject b = new JsonObject();
        b.addProperty("id", nextId(s));
        b.addProperty("name", name);
        b.addProperty("store", storeId);
        b.addProperty("quantity", 0.0);
        b.addProperty("bestbefore", bestBefore);
        st.getAsJsonArray("batches").add(b);
        return b;
    }

    static JsonObject store(StubServer s, int id) {
        for (JsonElement e : s.data.getAsJsonArray("subs"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static boolean allowsNegative(StubServer s, int storeId) {
        JsonObject sub = store(s, storeId);
        return sub != null && sub.has("allow_negative") && sub.get("allow_negative").getAsBoolean();
    }

    static String currencySign(StubServer s) {
        return s.data.has("valuta") ? s.data.getAsJsonObject("valuta").get("Sign").getAsString() : "лв.";
    }

    static int nextId(StubServer s) {
        int id = s.data.get("stock_next_id").getAsInt();
        s.data.addProperty("stock_next_id", id + 1);
        return id;
    }

    static double round(double v) {
        return Math.round(v * 1000d) / 1000d;
    }

    static int userId(StubServer.Req req) {
        return req.session.getAsJsonObject("user").get("id").getAsInt();
    }

    /** The device: the session's pc name when the login gave one, else the session itself. */
    static String device(StubServer.Req req) {
        JsonElement pc = req.session.get("pc_name");
        return pc != null && !pc.isJsonNull() ? pc.getAsString() : req.session.get("token").getAsString();
    }

    static JsonObject lineById(JsonArray lines, int id) {
        for (JsonElement e : lines)
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** This session's pending transfer lines. */
    static JsonArray transferBuffer(StubServer s, StubServer.Req req) {
        JsonObject buffers = s.data.getAsJsonObject("stock_transfer_buffers");
        String key = req.session.get("token").getAsString();
        if (!buffers.has(key)) buffers.add(key, new JsonArray());
        return buffers.getAsJsonArray(key);
    }

    /** The pending revision of sub_id for the request's operator/device filters. */
    static JsonObject revision(StubServer s, StubServer.Req req, boolean create) {
        int subId = req.integer("sub_id");
        int user = req.integer("isUserFilter") == 1 ? userId(req) : 0;
        String device = req.integer("isPcnameFilter") == 1 ? device(req) : "";
        JsonArray all = s.data.getAsJsonArray("stock_revisions");
        for (JsonElement e : all) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("sub_id").getAsInt() == subId && r.get("user_id").getAsInt() == user
                    && r.get("device").getAsString().equals(device)) return r;
        }
        if (!create) return null;
        JsonObject r = new JsonObject();
        r.addProperty("sub_id", subId);
        r.addProperty("user_id", user);
        r.addProperty("device", device);
        r.add("lines", new JsonArray());
        all.add(r);
        return r;
    }

    /** The revision and its line with this line id, or null. */
    static JsonObject[] revisionLine(StubServer s, int lineId) {
        for (JsonElement e : s.data.getAsJsonArray("stock_revisions")) {
            JsonObject l = lineById(e.getAsJsonObject().getAsJsonArray("lines"), lineId);
            if (l != null) return new JsonObject[]{e.getAsJsonObject(), l};
        }
        return null;
    }
}
