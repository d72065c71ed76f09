/*
 * Stand-in for the business server's routes of the docs area: the document checker, changing the
 * parameters of documents, the write-off (brak) protocol, accepting stock transfers, and editing
 * clients with their objects.
 *
 * Data in docs.json:
 *   "doc_documents": [{doc_stk_id, doc_numb, razpiska_numb, doc_type_int, doc_date (yyyy-MM-dd),
 *     selbuy_id (client), warehouse_id, doc_check (1 = checked), doc_discloser, plasior_id,
 *     sell_rep_id, izpylnitel_id (-1 = none), delivery_date, lines: [{stk_idnumb, stock_id,
 *     quantity, price}]}], with the type names in "doc_types" {code: name};
 *   "doc_plasiors" and "doc_izpylniteli" [{id, name}]; sales representatives are the clients
 *     marked "distrib": 1;
 *   "doc_brak_buffers" {session token: [buffer rows]} and the finished "doc_brak_protocols";
 *   "doc_transfers": incoming transfers [{doc_id, doc_number, doc_date, warehouse_id_out,
 *     warehouse_id_in, user, doc_note, finished, lines: [{sellbuy_id, stock_id, quantity, price,
 *     q_found (accepted so far), q_in_buffer (checked, not yet accepted)}]}];
 *   "doc_next_id" for new ids.
 * Stocks, stores, clients and the currency are common.json's "stocks" (see StockRoutes), "subs",
 * "clients" (CoreRoutes; each client may carry "objects": [{id, code, name, address}], its sales
 * representative in "linkeddistirb_id" and "distrib": 1 when it is one) and "valuta".
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class DocsRoutes {
    static final String NO_SESSION = "Невалидна сесия";

    static void register(StubServer s) {
        s.route("document/get-document-for-check-android", req -> documentsForCheck(s, req));
        s.route("document/set-doccheker-doc-status", req -> setChecked(s, req));
        s.route("partners/plasiors-post", req -> people(s, req, "plasiors", s.data.getAsJsonArray("doc_plasiors")));
        s.route("sales-representative-post", req -> people(s, req, "sales_representatives", salesReps(s)));
        s.route("izpylniteli-post", req -> people(s, req, "izpylniteli", s.data.getAsJsonArray("doc_izpylniteli")));
        s.route("document/change-documents-params", req -> changeParams(s, req));
        s.route("document/add-brak", req -> brakAdd(s, req));
        s.route("document/get-brak-buff", req -> brakBuffer(s, req));
        s.route("document/edit-brak", req -> brakEdit(s, req));
        s.route("document/cancel-brak", req -> brakCancel(s, req));
        s.route("document/finish-brak", req -> brakFinish(s, req));
        s.route("accept_transfer_stocks/get_documnets", req -> transfers(s, req));
        s.route("accept_transfer_stocks/get_stocks", req -> transferLines(s, req));
        s.route("accept_transfer_stocks/insert_stock_in_buffer", req -> transferBufferAdd(s, req));
        s.route("accept_transfer_stocks/delete_stock_from_buffer", req -> transferBufferDelete(s, req));
        s.route("accept_transfer_stocks/cancel_document", req -> transferCancel(s, req));
        s.route("accept_transfer_stocks/finish_document", req -> transferFinish(s, req));
        s.route("selbuy_edit", req -> clientEdit(s, req));
        s.route("get_DistributorInfo", req -> distributors(s, req));
        s.route("selbuy_objects_get", req -> objectsGet(s, req));
        s.route("selbuy_objects_add", req -> objectAdd(s, req));
        s.route("selbuy_objects_update", req -> objectUpdate(s, req));
        s.route("selbuy_objects_delete", req -> objectDelete(s, req));
    }

    // ---------------------------------------------------------------- document checker

    /**
     * By id (stk_idnumb) the one document; otherwise the documents with this number among the
     * requested types (all types when none are given), of the warehouse, from firstDate on.
     */
    static Object documentsForCheck(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.add("doc_info", new JsonArray());
        if (req.session == null) return error(o, NO_SESSION);
        long id = req.body.has("stk_idnumb") ? req.body.get("stk_idnumb").getAsLong() : 0;
        double number = req.body.has("doc_number") ? req.body.get("doc_number").getAsDouble() : 0;
        List<String> types = new ArrayList<>();
        for (String t : req.str("doc_types").split(",")) if (!t.trim().isEmpty()) types.add(t.trim());
        int warehouse = req.integer("warehouse_id");
        Date from = parseDate(req.str("firstDate"));
        JsonArray found = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("doc_documents")) {
            JsonObject d = e.getAsJsonObject();
            if (id != 0) {
                if (d.get("doc_stk_id").getAsLong() != id) continue;
            } else {
                if (d.get("doc_numb").getAsDouble() != number) continue;
                if (!types.isEmpty() && !types.contains(d.get("doc_type_int").getAsString())) continue;
                if (warehouse > 0 && d.get("warehouse_id").getAsInt() != warehouse) continue;
                if (from != null && parseDate(d.get("doc_date").getAsString()).before(from)) continue;
            }
            found.add(documentInfo(s, d, req.integer("orderBy")));
        }
        if (found.size() == 0)
            return error(o, id != 0 ? "Документът не е намерен."
                    : "Документ № " + new java.text.DecimalFormat("#").format(number) + " не е намерен.");
        o.add("doc_info", found);
        return error(o, "");
    }

    static JsonObject documentInfo(StubServer s, JsonObject d, int orderBy) {
        int warehouse = d.get("warehouse_id").getAsInt();
        List<JsonObject> lines = new ArrayList<>();
        double sum = 0;
        for (JsonElement e : d.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject st = StockRoutes.stock(s, l.get("stock_id").getAsLong());
            JsonArray codes = new JsonArray();
            for (JsonElement b : st.getAsJsonArray("barcodes")) codes.add(b.getAsJsonObject().get("code").getAsString());
            JsonObject r = new JsonObject();
            r.addProperty("stock_id", st.get("id").getAsLong());
            r.addProperty("stk_idnumb", l.get("stk_idnumb").getAsLong());
            r.addProperty("stock_name", st.get("name").getAsString());
            r.addProperty("stock_quantity", l.get("quantity").getAsDouble());
            r.addProperty("stock_price", l.get("price").getAsDouble());
            r.addProperty("stock_location", st.get("location").getAsString());
            r.add("barcode_list", codes);
            r.addProperty("stock_address", st.get("address").getAsString());
            r.addProperty("stock_quantity_in_store", StockRoutes.quantity(st, warehouse));
            r.addProperty("stock_kat_number", st.get("kat_number").getAsString());
            r.addProperty("mainBarcode", StockRoutes.mainBarcode(st));
            lines.add(r);
            sum += l.get("quantity").getAsDouble() * l.get("price").getAsDouble();
        }
        String key = orderBy == 1 ? "stock_location" : orderBy == 2 ? "mainBarcode" : "stock_name";
        lines.sort(Comparator.comparing(r -> r.get(key).getAsString()));
        JsonArray stockList = new JsonArray();
        lines.forEach(stockList::add);
        JsonObject client = client(s, d.get("selbuy_id").getAsInt());
        JsonObject r = new JsonObject();
        r.addProperty("doc_stk_id", d.get("doc_stk_id").getAsLong());
        r.addProperty("doc_numb", d.get("doc_numb").getAsDouble());
        r.addProperty("razpiska_numb", d.get("razpiska_numb").getAsLong());
        r.addProperty("doc_selbuy_name", client == null ? "" : client.get("name").getAsString());
        r.addProperty("doc_date", d.get("doc_date").getAsString());
        r.addProperty("doc_sum", StockRoutes.round(sum));
        String type = d.get("doc_type_int").getAsString();
        JsonObject names = s.data.getAsJsonObject("doc_types");
        r.addProperty("doc_type", names.has(type) ? names.get(type).getAsString() : type);
        r.addProperty("doc_type_int", d.get("doc_type_int").getAsInt());
        r.addProperty("doc_check", d.get("doc_check").getAsInt());
        r.addProperty("doc_discloser", d.get("doc_discloser").getAsInt());
        r.add("stock_list", stockList);
        return r;
    }

    static Object setChecked(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        if (req.session == null) return error(o, NO_SESSION);
        JsonObject d = document(s, req.body.get("doc_id").getAsLong());
        if (d == null) return error(o, "Документът не е намерен.");
        d.addProperty("doc_check", 1);
        o.addProperty("success", true);
        return error(o, "");
    }

    // ---------------------------------------------------------------- document parameters

    static Object people(StubServer s, StubServer.Req req, String key, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(key, new JsonArray());
        if (req.session == null) return error(o, NO_SESSION);
        o.add(key, list);
        return error(o, "");
    }

    static JsonArray salesReps(StubServer s) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("clients")) {
            JsonObject c = e.getAsJsonObject();
            if (StockRoutes.intOf(c, "distrib") != 1) continue;
            JsonObject r = new JsonObject();
            r.addProperty("id", c.get("id").getAsInt());
            r.addProperty("name", c.get("name").getAsString());
            list.add(r);
        }
        return list;
    }

    /** Sets the given parameters of every listed document; an id of -1 leaves that parameter. */
    static Object changeParams(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        if (req.session == null) return error(o, NO_SESSION);
        List<JsonObject> docs = new ArrayList<>();
        for (JsonElement id : req.body.getAsJsonArray("doc_ids")) {
            JsonObject d = document(s, id.getAsLong());
            if (d == null) return error(o, "Няма документ с номер " + id.getAsString());
            docs.add(d);
        }
        if (docs.isEmpty()) return error(o, "Няма избрани документи.");
        int plasior = req.integer("plasiorId"), sellRep = req.integer("sellRepId"), izpylnitel = req.integer("izpylnitelId");
        if (plasior != -1 && byId(s.data.getAsJsonArray("doc_plasiors"), plasior) == null) return error(o, "Непознат пласьор.");
        if (sellRep != -1 && byId(salesReps(s), sellRep) == null) return error(o, "Непознат търговски представител.");
        if (izpylnitel != -1 && byId(s.data.getAsJsonArray("doc_izpylniteli"), izpylnitel) == null) return error(o, "Непознат изпълнител.");
        boolean newDate = req.body.has("hasNewDeliveryDate") && req.body.get("hasNewDeliveryDate").getAsBoolean();
        if (newDate && parseDate(req.str("newDeliveryDate").trim()) == null) return error(o, "Невалидна дата за доставка.");
        for (JsonObject d : docs) {
            if (plasior != -1) d.addProperty("plasior_id", plasior);
            if (sellRep != -1) d.addProperty("sell_rep_id", sellRep);
            if (izpylnitel != -1) d.addProperty("izpylnitel_id", izpylnitel);
            if (newDate) d.addProperty("delivery_date", req.str("newDeliveryDate").trim());
        }
        o.addProperty("success", true);
        return error(o, "");
    }

    // ---------------------------------------------------------------- write-off (brak)

    /** Adds a stock to this session's write-off buffer; the same stock and batch add up. */
    static Object brakAdd(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject st = StockRoutes.stock(s, req.body.get("stock_id").getAsLong());
        if (st == null) return StockRoutes.obj("error", "Стоката не е намерена.");
        double q = req.body.get("quantity").getAsDouble();
        if (q <= 0) return StockRoutes.obj("error", "Невалидно количество.");
        int partida = req.integer("partida_id");
        JsonArray buffer = brakBuffer(s, req.session);
        for (JsonElement e : buffer) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("stock_id").getAsLong() == st.get("id").getAsLong() && r.get("partida_id").getAsInt() == partida) {
                r.addProperty("quantity", StockRoutes.round(r.get("quantity").getAsDouble() + q));
                return StockRoutes.obj("error", "");
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("buff_id", nextId(s));
        r.addProperty("stock_id", st.get("id").getAsLong());
        r.addProperty("stock_name", st.get("name").getAsString());
        r.addProperty("quantity", q);
        r.addProperty("sub_id", req.integer("sub_id"));
        r.addProperty("valuta_code", req.integer("valuta_code"));
        r.addProperty("valuta_sight", req.str("valuta_sight"));
        r.addProperty("partida_id", partida);
        r.addProperty("partida_name", req.str("partida_name"));
        r.addProperty("best_before_str", req.str("best_before_str"));
        r.addProperty("with_partida", st.get("with_partida").getAsInt());
        r.addProperty("countable", st.get("countable").getAsBoolean());
        r.addProperty("with_vhodyashtkontrol", StockRoutes.intOf(st, "with_vhodyashtkontrol"));
        buffer.add(r);
        return StockRoutes.obj("error", "");
    }

    static Object brakBuffer(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.add("data", new JsonArray());
        if (req.session == null) return error(o, NO_SESSION);
        o.add("data", brakBuffer(s, req.session));
        return error(o, "");
    }

    /** A new quantity for a buffer row; 0 removes the row. */
    static Object brakEdit(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonArray buffer = brakBuffer(s, req.session);
        int id = req.integer("buff_id");
        double q = req.body.get("quantity").getAsDouble();
        for (int i = 0; i < buffer.size(); i++) {
            JsonObject r = buffer.get(i).getAsJsonObject();
            if (r.get("buff_id").getAsInt() != id) continue;
            if (q < 0) return StockRoutes.obj("error", "Невалидно количество.");
            if (q == 0) buffer.remove(i);
            else r.addProperty("quantity", q);
            return StockRoutes.obj("error", "");
        }
        return StockRoutes.obj("error", "Редът не е намерен.");
    }

    static Object brakCancel(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        s.data.getAsJsonObject("doc_brak_buffers").remove(req.session.get("token").getAsString());
        return StockRoutes.obj("error", "");
    }

    /** Writes every buffered stock (and batch) off the warehouse and keeps the protocol. */
    static Object brakFinish(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonArray buffer = brakBuffer(s, req.session);
        if (buffer.size() == 0) return StockRoutes.obj("error", "Няма стоки в протокола.");
        int warehouse = req.integer("sub_id");
        if (StockRoutes.store(s, warehouse) == null) return StockRoutes.obj("error", "Непознат склад.");
        for (JsonElement e : buffer) {
            JsonObject r = e.getAsJsonObject();
            JsonObject st = StockRoutes.stock(s, r.get("stock_id").getAsLong());
            double q = r.get("quantity").getAsDouble();
            StockRoutes.addQuantity(st, warehouse, -q);
            if (r.get("partida_id").getAsInt() > 0) {
                JsonObject b = StockRoutes.batch(st, warehouse, r.get("partida_id").getAsInt(), "");
                if (b != null) b.addProperty("quantity", StockRoutes.round(b.get("quantity").getAsDouble() - q));
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", nextId(s));
        p.addProperty("sub_id", warehouse);
        p.addProperty("note", req.str("note"));
        p.addProperty("user_id", StockRoutes.userId(req));
        p.add("lines", buffer.deepCopy());
        s.data.getAsJsonArray("doc_brak_protocols").add(p);
        s.data.getAsJsonObject("doc_brak_buffers").remove(req.session.get("token").getAsString());
        return StockRoutes.obj("error", "");
    }

    static JsonArray brakBuffer(StubServer s, JsonObject session) {
        JsonObject buffers = s.data.getAsJsonObject("doc_brak_buffers");
        String key = session.get("token").getAsString();
        if (!buffers.has(key)) buffers.add(key, new JsonArray());
        return buffers.getAsJsonArray(key);
    }

    // ---------------------------------------------------------------- accepting transfers

    /** Open transfers into the warehouse, optionally the one with PROTOCOL_NUMBER (-1 = all). */
    static Object transfers(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.add("data", new JsonArray());
        if (req.session == null) return error(o, NO_SESSION);
        int warehouse = req.integer("WAREHOUSE_ID");
        String number = req.str("PROTOCOL_NUMBER").trim();
        boolean all = number.isEmpty() || number.equals("-1");
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("doc_transfers")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("finished").getAsBoolean() || t.get("warehouse_id_in").getAsInt() != warehouse) continue;
            if (!all && !t.get("doc_number").getAsString().equals(number)) continue;
            double sum = 0, sumNoVat = 0;
            boolean started = false;
            for (JsonElement l : t.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                JsonObject st = StockRoutes.stock(s, line.get("stock_id").getAsLong());
                double value = line.get("quantity").getAsDouble() * line.get("price").getAsDouble();
                sumNoVat += value;
                sum += value * (1 + StockRoutes.intOf(st, "vat") / 100.0);
                started |= line.get("q_in_buffer").getAsDouble() != 0;
            }
            JsonObject r = new JsonObject();
            r.addProperty("doc_id", t.get("doc_id").getAsLong());
            r.addProperty("doc_number", t.get("doc_number").getAsDouble());
            r.addProperty("doc_date", t.get("doc_date").getAsString());
            r.addProperty("warehouse_name_out", storeName(s, t.get("warehouse_id_out").getAsInt()));
            r.addProperty("warehouse_name_int", storeName(s, warehouse));
            r.addProperty("doc_sum_nodds", StockRoutes.round(sumNoVat));
            r.addProperty("doc_sum", StockRoutes.round(sum));
            r.addProperty("money_sign", StockRoutes.currencySign(s));
            r.addProperty("user", t.get("user").getAsString());
            r.addProperty("warehouse_id_in", warehouse);
            r.addProperty("doc_note", t.get("doc_note").getAsString());
            r.addProperty("is_started_transfer", started ? 1 : 0);
            list.add(r);
        }
        o.add("data", list);
        return error(o, "");
    }

    /** Four lists of the transfer's lines: all, in the check buffer, left to check, accepted. */
    static Object transferLines(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        o.add("data", new JsonArray());
        if (req.session == null) return error(o, NO_SESSION);
        JsonObject t = transfer(s, req.integer("warehouse_id"), req.body.get("STK_IDNUMB_DOC").getAsLong());
        if (t == null) return error(o, "Документът не е намерен.");
        int orderBy = req.integer("ORDER_BY");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : t.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject st = StockRoutes.stock(s, l.get("stock_id").getAsLong());
            double inDoc = l.get("quantity").getAsDouble(), found = l.get("q_found").getAsDouble();
            JsonObject r = new JsonObject();
            r.addProperty("name", st.get("name").getAsString());
            r.addProperty("stock_id", st.get("id").getAsInt());
            r.addProperty("sellbuy_id", l.get("sellbuy_id").getAsLong());
            r.addProperty("barcode", StockRoutes.mainBarcode(st));
            r.addProperty("partida", "");
            r.addProperty("bestbefore", "");
            r.addProperty("price_no_dds", l.get("price").getAsDouble());
            r.addProperty("price_sum", StockRoutes.round(l.get("price").getAsDouble() * (1 + StockRoutes.intOf(st, "vat") / 100.0)));
            r.addProperty("valuta_sign", StockRoutes.currencySign(s));
            r.addProperty("q_found", found);
            r.addProperty("q_in_buffer", l.get("q_in_buffer").getAsDouble());
            r.addProperty("q_in_document", inDoc);
            r.addProperty("q_left", StockRoutes.round(inDoc - found));
            r.addProperty("doc_id", t.get("doc_id").getAsLong());
            r.addProperty("location", st.get("location").getAsString());
            r.addProperty("address", st.get("address").getAsString());
            r.addProperty("kat_number", st.get("kat_number").getAsString());
            rows.add(r);
        }
        String key = orderBy == 1 ? "location" : orderBy == 2 ? "barcode" : "name";
        rows.sort(Comparator.comparing(r -> r.get(key).getAsString()));
        JsonArray all = new JsonArray(), buffered = new JsonArray(), left = new JsonArray(), accepted = new JsonArray();
        for (JsonObject r : rows) {
            all.add(r);
            double buffer = r.get("q_in_buffer").getAsDouble(), rest = r.get("q_left").getAsDouble();
            if (buffer != 0) buffered.add(r);
            if (rest > 0 && buffer < rest) left.add(r);
            if (rest <= 0) accepted.add(r);
        }
        o.add("data", new JsonArray());
        for (JsonArray a : Arrays.asList(all, buffered, left, accepted)) o.getAsJsonArray("data").add(a);
        return error(o, "");
    }

    /** Adds FOUNDQ (negative lowers it) to the line's checked quantity. */
    static Object transferBufferAdd(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject t = transfer(s, req.integer("warehouse_id"), req.body.get("STK_IDNUMB_DOC").getAsLong());
        if (t == null) return StockRoutes.obj("error", "Документът не е намерен.");
        JsonObject l = transferLine(t, req.body.get("STK_IDNUMB_SELLBUY").getAsLong());
        if (l == null) return StockRoutes.obj("error", "Стоката не е част от документа.");
        double q = StockRoutes.round(l.get("q_in_buffer").getAsDouble() + req.body.get("FOUNDQ").getAsDouble());
        if (q < 0) return StockRoutes.obj("error", "Провереното количество не може да е отрицателно.");
        l.addProperty("q_in_buffer", q);
        return StockRoutes.obj("error", "");
    }

    static Object transferBufferDelete(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        long sellbuy = req.body.get("STK_IDNUMB_SELLBUY").getAsLong();
        for (JsonElement e : s.data.getAsJsonArray("doc_transfers")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("finished").getAsBoolean() || t.get("warehouse_id_in").getAsInt() != req.integer("warehouse_id")) continue;
            JsonObject l = transferLine(t, sellbuy);
            if (l == null) continue;
            l.addProperty("q_in_buffer", 0.0);
            return StockRoutes.obj("error", "");
        }
        return StockRoutes.obj("error", "Стоката не е намерена.");
    }

    static Object transferCancel(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject t = transfer(s, req.integer("WAREHOUSE_ID"), req.body.get("STK_IDNUMB_DOC").getAsLong());
        if (t == null) return StockRoutes.obj("error", "Документът не е намерен.");
        for (JsonElement e : t.getAsJsonArray("lines")) e.getAsJsonObject().addProperty("q_in_buffer", 0.0);
        return StockRoutes.obj("error", "");
    }

    /**
     * Moves the checked quantities into the warehouse; the transfer closes once every line is
     * accepted in full.
     */
    static Object transferFinish(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        int warehouse = req.integer("WAREHOUSE_ID");
        JsonObject t = transfer(s, warehouse, req.body.get("STK_IDNUMB_DOC").getAsLong());
        if (t == null) return StockRoutes.obj("error", "Документът не е намерен.");
        boolean any = false, complete = true;
        for (JsonElement e : t.getAsJsonArray("lines")) any |= e.getAsJsonObject().get("q_in_buffer").getAsDouble() != 0;
        if (!any) return StockRoutes.obj("error", "Няма проверени стоки.");
        for (JsonElement e : t.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            double q = l.get("q_in_buffer").getAsDouble();
            StockRoutes.addQuantity(StockRoutes.stock(s, l.get("stock_id").getAsLong()), warehouse, q);
            l.addProperty("q_found", StockRoutes.round(l.get("q_found").getAsDouble() + q));
            l.addProperty("q_in_buffer", 0.0);
            complete &= l.get("q_found").getAsDouble() >= l.get("quantity").getAsDouble();
        }
        t.addProperty("finished", complete);
        return StockRoutes.obj("error", "");
    }

    static JsonObject transfer(StubServer s, int warehouse, long docId) {
        for (JsonElement e : s.data.getAsJsonArray("doc_transfers")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("doc_id").getAsLong() == docId && t.get("warehouse_id_in").getAsInt() == warehouse
                    && !t.get("finished").getAsBoolean()) return t;
        }
        return null;
    }

    static JsonObject transferLine(JsonObject t, long sellbuyId) {
        for (JsonElement e : t.getAsJsonArray("lines"))
            if (e.getAsJsonObject().get("sellbuy_id").getAsLong() == sellbuyId) return e.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- clients and their objects

    /** Saves a client (stk_idnumb 0 = new) with a new row version, so the next sync carries it. */
    static Object clientEdit(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        String name = req.str("sb_firmname").trim();
        if (name.isEmpty()) return StockRoutes.obj("error", "Моля въведете име на фирмата.");
        int id = req.integer("stk_idnumb");
        JsonObject c;
        JsonArray clients = s.data.getAsJsonArray("clients");
        if (id == 0) {
            int max = 0;
            for (JsonElement e : clients) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
            c = new JsonObject();
            c.addProperty("id", max + 1);
            c.addProperty("sb_money", 0.0);
            c.addProperty("client_number", String.valueOf(max + 1));
            clients.add(c);
        } else {
            c = client(s, id);
            if (c == null) return StockRoutes.obj("error", "Клиентът не е намерен.");
        }
        int rep = req.body.has("set_sales_representative")
                ? req.body.getAsJsonObject("set_sales_representative").get("id").getAsInt() : -1;
        if (rep > 0 && byId(salesReps(s), rep) == null) return StockRoutes.obj("error", "Непознат търговски представител.");
        c.addProperty("name", name);
        c.addProperty("sb_molname", req.str("sb_molname"));
        c.addProperty("sb_firmbulstat", req.str("sb_firmbulstat"));
        c.addProperty("sb_firmdannumb", req.str("sb_firmdannumb"));
        c.addProperty("sb_firmaddr", req.str("sb_firmaddr"));
        c.addProperty("sb_contaddress", req.str("sb_contaddress"));
        c.addProperty("linkeddistirb_id", Math.max(rep, 0));
        c.addProperty("distrib", req.body.has("make_sales_representative")
                && req.body.get("make_sales_representative").getAsBoolean() ? 1 : 0);
        int version = 0;
        for (JsonElement e : clients) version = Math.max(version, StockRoutes.intOf(e.getAsJsonObject(), "row_version"));
        c.addProperty("row_version", version + 1);
        return StockRoutes.obj("error", "");
    }

    static Object distributors(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        if (req.session == null) return error(o, NO_SESSION);
        o.add("data", salesReps(s));
        return o;
    }

    static Object objectsGet(StubServer s, StubServer.Req req) {
        JsonObject o = new JsonObject();
        if (req.session == null) return error(o, NO_SESSION);
        JsonObject c = client(s, req.integer("selbuy_id"));
        if (c == null) return error(o, "Клиентът не е намерен.");
        o.add("selbuy_objects_information", objects(c));
        return error(o, "");
    }

    static Object objectAdd(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject c = client(s, req.integer("partnerID"));
        if (c == null) return StockRoutes.obj("error", "Клиентът не е намерен.");
        if (req.str("name").trim().isEmpty()) return StockRoutes.obj("error", "Моля въведете име на обекта.");
        JsonObject ob = new JsonObject();
        ob.addProperty("id", nextId(s));
        ob.addProperty("code", req.str("code"));
        ob.addProperty("name", req.str("name"));
        ob.addProperty("address", req.str("address"));
        objects(c).add(ob);
        return StockRoutes.obj("error", "");
    }

    static Object objectUpdate(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject c = client(s, req.integer("partnerID"));
        JsonObject ob = c == null ? null : byId(objects(c), req.integer("id"));
        if (ob == null) return StockRoutes.obj("error", "Обектът не е намерен.");
        if (req.str("name").trim().isEmpty()) return StockRoutes.obj("error", "Моля въведете име на обекта.");
        ob.addProperty("code", req.str("code"));
        ob.addProperty("name", req.str("name"));
        ob.addProperty("address", req.str("address"));
        return StockRoutes.obj("error", "");
    }

    static Object objectDelete(StubServer s, StubServer.Req req) {
        if (req.session == null) return StockRoutes.obj("error", NO_SESSION);
        JsonObject c = client(s, req.integer("partnerID"));
        JsonObject ob = c == null ? null : byId(objects(c), req.integer("objectID"));
        if (ob == null) return StockRoutes.obj("error", "Обектът не е намерен.");
        objects(c).remove(ob);
        return StockRoutes.obj("error", "");
    }

    static JsonArray objects(JsonObject client) {
        if (!client.has("objects")) client.add("objects", new JsonArray());
        return client.getAsJsonArray("objects");
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject error(JsonObject o, String error) {
        o.addProperty("error", error);
        return o;
    }

    static JsonObject document(StubServer s, long id) {
        for (JsonElement e : s.data.getAsJsonArray("doc_documents"))
            if (e.getAsJsonObject().get("doc_stk_id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    static JsonObject client(StubServer s, int id) {
        return byId(s.data.getAsJsonArray("clients"), id);
    }

    static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static String storeName(StubServer s, int id) {
        JsonObject sub = StockRoutes.store(s, id);
        return sub == null ? "" : sub.get("name").getAsString();
    }

    static int nextId(StubServer s) {
        int id = s.data.get("doc_next_id").getAsInt();
        s.data.addProperty("doc_next_id", id + 1);
        return id;
    }

    /** yyyy-MM-dd or dd.MM.yyyy; null when empty or not a date. */
    static Date parseDate(String text) {
        for (String f : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                format.setLenient(false);
                return format.parse(text);
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
