/*
 * Stand-in for the business server's routes of the orders area: the kitchen order monitor and its
 * ready-orders notifier, the client order finisher, and the delivery against order protocols.
 *
 * Kitchen orders live in s.data "kitchen_orders": one entry per table, print and work place,
 *   {order_id, kasa_id, kasa_name, user_id, user_name, work_place, print_date_time,
 *    items: [{row_id, sale_line_id, stock_id, stock_name, qty, status, necessery_time (minutes),
 *             print_time, modificators: [{name, quantity}]}]}
 * with each item's status 0 new, 1 taken, 2 ready, 3 served (off the monitor). They come from the
 * sale: a line of sale.json "sell_buffers" marked "sent" (the sale's kitchen print) that is not in
 * the kitchen yet joins it as new, at the work place ("work_places", {id, name, groups}) that
 * lists its stock's sale group; the line's "ready" (IsStockReadyFromKitchen on the bill) follows
 * its kitchen item. Every change bumps "kitchen_change_id", which the monitor sends back to learn
 * whether anything changed.
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class OrdersRoutes {
    /** The monitor's "all work places" value for a single work place. */
    static final long ALL_WORK_PLACES = 9999999999L;

    static void register(StubServer s) {
        s.route("eMenu/get-order-monitor-android-all-in-one", req -> monitorData(s, req, false));
        s.route("eMenu/check-order-monitor-android-status-3", req -> monitorData(s, req, true));
        s.route("eMenu/remove-item-order-monitor-android", req -> moveKitchenItems(s, req));
        s.route("eMenu/get-working-places-android", req -> req.session == null ? "Невалидна сесия" : workPlaces(s));
        s.route("document/get-unfinished-orders", req -> unfinishedOrders(s, req));
        s.route("document/set-izpylniavase-user", req -> setExecutingUser(s, req));
        s.route("document/get-stocks-document-for-check-android", req -> orderLines(s, req));
        s.route("android/client-order-finisher-end", req -> finishClientOrder(s, req));
        s.route("warehouse/get-warehouse-and-kasa-data", req -> warehousesAndTills(s, req));
        s.route("OrdersDelivery/Order", req -> protocols(s, req));
        s.route("OrdersDelivery/OrderItems", req -> protocolItems(s, req));
        s.route("OrdersDelivery/Finish", req -> finishDelivery(s, req));
    }

    // ---------------------------------------------------------------- kitchen order monitor

    /**
     * Brings the sale's sent lines into the kitchen (one new order per bill and work place) and
     * sets each linked line's ready flag from its kitchen item.
     */
    private static void syncKitchen(StubServer s) {
        if (!s.data.has("sell_buffers")) return;
        JsonArray kitchen = s.data.getAsJsonArray("kitchen_orders");
        boolean added = false;
        for (JsonElement b : s.data.getAsJsonArray("sell_buffers")) {
            JsonObject buffer = b.getAsJsonObject();
            JsonObject table = byId(s.data.getAsJsonArray("tables"), buffer.get("table_id").getAsLong());
            java.util.Map<Integer, JsonObject> newOrders = new java.util.LinkedHashMap<>();
            for (JsonElement l : buffer.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                JsonObject item = kitchenItemOfLine(s, line.get("id").getAsLong());
                if (item != null) {
                    int ready = item.get("status").getAsInt() >= 2 ? 1 : 0;
                    if (line.get("ready").getAsInt() != ready) line.addProperty("ready", ready);
                    continue;
                }
                if (!line.get("sent").getAsBoolean()) continue;
                int workPlace = workPlaceOf(s, line.get("stock_id").getAsLong());
                JsonObject order = newOrders.get(workPlace);
                if (order == null) {
                    JsonObject owner = table == null ? null : byId(s.data.getAsJsonArray("users"), table.get("owner_id").getAsLong());
                    order = new JsonObject();
                    order.addProperty("order_id", nextId(s, "kitchen_orders", "order_id") + newOrders.size());
                    order.addProperty("kasa_id", buffer.get("table_id").getAsInt());
                    order.addProperty("kasa_name", table == null ? "" : table.get("name").getAsString());
                    order.addProperty("user_id", owner == null ? 0 : owner.get("id").getAsInt());
                    order.addProperty("user_name", owner == null ? "" : owner.get("name").getAsString());
                    order.addProperty("work_place", workPlace);
                    order.addProperty("print_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    order.add("items", new JsonArray());
                    newOrders.put(workPlace, order);
                }
                JsonArray modificators = new JsonArray();
                for (JsonElement c : line.getAsJsonArray("comments")) {
                    JsonObject m = new JsonObject();
                    m.addProperty("name", c.getAsJsonObject().get("name").getAsString());
                    m.addProperty("quantity", c.getAsJsonObject().has("quantity") ? c.getAsJsonObject().get("quantity").getAsDouble() : 0);
                    modificators.add(m);
                }
                JsonObject kitchenItem = new JsonObject();
                kitchenItem.addProperty("row_id", nextRowId(s) + itemsIn(newOrders));
                kitchenItem.addProperty("sale_line_id", line.get("id").getAsLong());
                kitchenItem.addProperty("stock_id", line.get("stock_id").getAsLong());
                kitchenItem.addProperty("stock_name", line.get("name").getAsString());
                kitchenItem.addProperty("qty", (int) Math.ceil(line.get("quantity").getAsDouble()));
                kitchenItem.addProperty("status", 0);
                kitchenItem.addProperty("necessery_time", 0);
                kitchenItem.addProperty("print_time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
                kitchenItem.add("modificators", modificators);
                order.getAsJsonArray("items").add(kitchenItem);
            }
            for (JsonObject order : newOrders.values()) {
                kitchen.add(order);
                added = true;
            }
        }
        if (added) bumpKitchen(s);
    }

    private static JsonObject kitchenItemOfLine(StubServer s, long saleLineId) {
        for (JsonElement o : s.data.getAsJsonArray("kitchen_orders"))
            for (JsonElement i : o.getAsJsonObject().getAsJsonArray("items"))
                if (i.getAsJsonObject().has("sale_line_id") && i.getAsJsonObject().get("sale_line_id").getAsLong() == saleLineId)
                    return i.getAsJsonObject();
        return null;
    }

    private static long nextRowId(StubServer s) {
        long rowId = 0;
        for (JsonElement o : s.data.getAsJsonArray("kitchen_orders"))
            for (JsonElement i : o.getAsJsonObject().getAsJsonArray("items"))
                rowId = Math.max(rowId, i.getAsJsonObject().get("row_id").getAsLong());
        return rowId + 1;
    }

    private static int itemsIn(java.util.Map<Integer, JsonObject> orders) {
        int n = 0;
        for (JsonObject o : orders.values()) n += o.getAsJsonArray("items").size();
        return n;
    }

    /** The work place that lists the stock's sale group; the first one otherwise. */
    private static int workPlaceOf(StubServer s, long stockId) {
        JsonObject stock = stock(s, stockId);
        JsonArray places = s.data.getAsJsonArray("work_places");
        if (stock != null && stock.has("sale_group"))
            for (JsonElement e : places)
                if (containsNumber(e.getAsJsonObject().getAsJsonArray("groups"), stock.get("sale_group").getAsLong()))
                    return e.getAsJsonObject().get("id").getAsInt();
        return places.get(0).getAsJsonObject().get("id").getAsInt();
    }

    private static JsonObject byId(JsonArray list, long id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static void bumpKitchen(StubServer s) {
        s.data.addProperty("kitchen_change_id", s.data.get("kitchen_change_id").getAsLong() + 1);
    }

    /**
     * The monitor's poll (and, with readyOnly, the notifier's check of the ready orders). One
     * "statuses" entry per requested status. "data" holds the groups of statuses 0, 1 and 2 in
     * that order, the ones not asked for empty; the notifier gets just its own groups.
     */
    private static Object monitorData(StubServer s, StubServer.Req req, boolean readyOnly) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("error_information", "Невалидна сесия. Моля влезте отново.");
            answer.addProperty("has_changes", false);
            return answer;
        }
        syncKitchen(s);
        long changeId = s.data.get("kitchen_change_id").getAsLong();
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        JsonArray requests = req.body.getAsJsonArray("data");
        boolean changed = false;
        JsonArray statuses = new JsonArray();
        JsonObject[] groups = new JsonObject[3];
        JsonArray ownGroups = new JsonArray();
        for (JsonElement e : requests) {
            JsonObject r = e.getAsJsonObject();
            int status = r.get("status").getAsInt();
            if (r.get("changeId").getAsLong() != changeId) changed = true;
            JsonArray orders = kitchenOrders(s, status, r);
            JsonObject st = new JsonObject();
            st.addProperty("status", status);
            st.addProperty("changeId", changeId);
            st.addProperty("genId", changeId);
            st.addProperty("buff_size", orders.size());
            st.addProperty("lastCheckTime", now);
            st.addProperty("time_ready", now);
            statuses.add(st);
            JsonObject group = new JsonObject();
            group.add("orders", orders);
            if (status >= 0 && status < 3) groups[status] = group;
            ownGroups.add(group);
        }
        answer.addProperty("error_information", "");
        answer.addProperty("has_changes", changed);
        answer.add("statuses", changed ? statuses : new JsonArray());
        JsonArray data = new JsonArray();
        if (changed) {
            if (readyOnly) data = ownGroups;
            else for (JsonObject g : groups) {
                if (g == null) {
                    g = new JsonObject();
                    g.add("orders", new JsonArray());
                }
                data.add(g);
            }
        }
        answer.add("data", data);
        return answer;
    }

    /** The orders with items in the given status that pass the request's filters. */
    private static JsonArray kitchenOrders(StubServer s, int status, JsonObject r) {
        JsonArray users = r.has("users") ? r.getAsJsonArray("users") : new JsonArray();
        JsonArray tables = r.has("tables") ? r.getAsJsonArray("tables") : new JsonArray();
        JsonArray workPlaces = r.has("workPlaces") ? r.getAsJsonArray("workPlaces") : new JsonArray();
        long workPlace = r.has("workPlace") ? r.get("workPlace").getAsLong() : ALL_WORK_PLACES;
        boolean allWorkPlaces = workPlaces.size() == 0 || containsNumber(workPlaces, 0);

        // how much of each stock waits in this status over all shown orders
        JsonObject countsByStock = new JsonObject();
        JsonArray shown = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("kitchen_orders")) {
            JsonObject o = e.getAsJsonObject();
            if (users.size() > 0 && !containsNumber(users, o.get("user_id").getAsLong())) continue;
            if (tables.size() > 0 && !containsTable(tables, o.get("kasa_id").getAsLong())) continue;
            if (workPlace != ALL_WORK_PLACES && workPlace != o.get("work_place").getAsLong()) continue;
            if (!allWorkPlaces && !containsNumber(workPlaces, o.get("work_place").getAsLong())) continue;
            JsonArray items = new JsonArray();
            for (JsonElement i : o.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                if (item.get("status").getAsInt() != status) continue;
                items.add(item);
                String key = item.get("stock_id").getAsString();
                int before = countsByStock.has(key) ? countsByStock.get(key).getAsInt() : 0;
                countsByStock.addProperty(key, before + item.get("qty").getAsInt());
            }
            if (items.size() == 0) continue;
            JsonObject shownOrder = new JsonObject();
            shownOrder.add("source", o);
            shownOrder.add("items", items);
            shown.add(shownOrder);
        }

        JsonArray orders = new JsonArray();
        for (JsonElement e : shown) {
            JsonObject o = e.getAsJsonObject().getAsJsonObject("source");
            JsonArray itemData = new JsonArray();
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                JsonObject d = new JsonObject();
                d.addProperty("Qty", item.get("qty").getAsInt());
                d.addProperty("stock_Name", item.get("stock_name").getAsString());
                d.add("modificator", item.getAsJsonArray("modificators"));
                d.addProperty("row_id", item.get("row_id").getAsLong());
                d.addProperty("stock_id", item.get("stock_id").getAsLong());
                d.addProperty("status1", status + 1);
                d.addProperty("status2", status);
                d.addProperty("necesserytime", item.get("necessery_time").getAsInt());
                d.addProperty("printDate", item.get("print_time").getAsString());
                d.addProperty("stockCountInAllOrders", countsByStock.get(item.get("stock_id").getAsString()).getAsInt());
                itemData.add(d);
            }
            JsonObject order = new JsonObject();
            order.addProperty("kasa_id", o.get("kasa_id").getAsLong());
            order.addProperty("kasa_name", o.get("kasa_name").getAsString());
            order.addProperty("items_count", itemData.size());
            order.addProperty("order_id", o.get("order_id").getAsInt());
            // the status the order moves to and the one it is in
            order.addProperty("status1", status + 1);
            order.addProperty("status2", status);
            order.addProperty("userName", o.get("user_name").getAsString());
            order.addProperty("order_status", status);
            order.addProperty("order_print_date_time", o.get("print_date_time").getAsString());
            order.addProperty("work_place", o.get("work_place").getAsInt());
            order.addProperty("work_place_name", workPlaceName(s, o.get("work_place").getAsInt()));
            order.add("item_data", itemData);
            orders.add(order);
        }
        return orders;
    }

    /**
     * Moves one item (row_id) or a whole order in its shown status (order_id with orderStatus) to
     * the next status, or one item back with isRestoreStock 1. An item moved on from ready is
     * served and leaves the monitor.
     */
    private static Object moveKitchenItems(StubServer s, StubServer.Req req) {
        if (req.session == null) return "false";
        syncKitchen(s);
        long rowId = req.body.get("row_id").getAsLong();
        boolean back = req.integer("isRestoreStock") == 1;
        int moved = 0;
        for (JsonElement e : s.data.getAsJsonArray("kitchen_orders")) {
            JsonObject o = e.getAsJsonObject();
            for (JsonElement i : o.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                int status = item.get("status").getAsInt();
                boolean hit = rowId != 0
                        ? item.get("row_id").getAsLong() == rowId
                        : o.get("order_id").getAsLong() == req.body.get("order_id").getAsLong() && status == req.integer("orderStatus");
                if (!hit || status > 2) continue;
                if (back) {
                    if (status == 0) continue;
                    item.addProperty("status", status - 1);
                } else {
                    item.addProperty("status", status + 1);
                }
                moved++;
            }
        }
        if (moved == 0) return "false";
        bumpKitchen(s);
        syncKitchen(s);
        return "true";
    }

    /** The work places with ids and names, as the monitor settings list them. */
    private static JsonArray workPlaces(StubServer s) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("work_places")) {
            JsonObject w = new JsonObject();
            w.add("id", e.getAsJsonObject().get("id"));
            w.add("name", e.getAsJsonObject().get("name"));
            list.add(w);
        }
        return list;
    }

    private static String workPlaceName(StubServer s, int id) {
        for (JsonElement e : s.data.getAsJsonArray("work_places"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        return "";
    }

    // ---------------------------------------------------------------- client order finisher

    private static JsonObject userOf(StubServer.Req req) {
        return req.session.getAsJsonObject("user");
    }

    /**
     * The unfinished client orders (open, of the last date_of_orders days are all kept open here).
     * "client_orders_change_id" goes up with every change to them; a caller that already has the
     * latest state gets has_change false.
     */
    private static Object unfinishedOrders(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        long changeId = s.data.get("client_orders_change_id").getAsLong();
        long lastDocId = 0;
        JsonArray orders = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("client_orders")) {
            JsonObject o = e.getAsJsonObject();
            lastDocId = Math.max(lastDocId, o.get("doc_stk_id").getAsLong());
            if (o.get("finished").getAsBoolean()) continue;
            JsonObject d = new JsonObject();
            for (String k : new String[]{"doc_stk_id", "doc_numb", "razpiska_numb", "doc_selbuy_name", "doc_date", "doc_type",
                    "doc_type_int", "doc_check", "doc_discloser", "note", "delivery_date", "izpylniavase_ot_user_id"})
                d.add(k, o.get(k));
            double sum = 0;
            for (JsonElement l : o.getAsJsonArray("lines"))
                sum += l.getAsJsonObject().get("quantity").getAsDouble() * l.getAsJsonObject().get("price").getAsDouble();
            d.addProperty("doc_sum", sum);
            orders.add(d);
        }
        boolean changed = req.body.get("last_doc_id").getAsLong() != lastDocId
                || req.body.get("gen_doc_change_id").getAsLong() != changeId;
        answer.addProperty("error", "");
        answer.addProperty("has_change", changed);
        answer.addProperty("last_doc_id", lastDocId);
        answer.addProperty("gen_doc_change_id", changeId);
        answer.add("orders", changed ? orders : new JsonArray());
        return answer;
    }

    private static JsonObject clientOrder(StubServer s, long docId) {
        for (JsonElement e : s.data.getAsJsonArray("client_orders"))
            if (e.getAsJsonObject().get("doc_stk_id").getAsLong() == docId) return e.getAsJsonObject();
        return null;
    }

    private static void bumpClientOrders(StubServer s) {
        s.data.addProperty("client_orders_change_id", s.data.get("client_orders_change_id").getAsLong() + 1);
    }

    /**
     * Marks the order as being executed by the caller (true) or by nobody (false). An order
     * another user executes is refused.
     */
    private static Object setExecutingUser(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonObject order = clientOrder(s, req.body.get("doc_id").getAsLong());
        if (order == null || order.get("finished").getAsBoolean()) {
            answer.addProperty("error", "Поръчката не е намерена.");
            return answer;
        }
        int userId = userOf(req).get("id").getAsInt();
        int executing = order.get("izpylniavase_ot_user_id").getAsInt();
        if (executing != 0 && executing != userId) {
            answer.addProperty("error", "Поръчката се изпълнява от друг потребител.");
            return answer;
        }
        int newValue = req.body.get("set_izpylnava_se").getAsBoolean() ? userId : 0;
        if (newValue != executing) {
            order.addProperty("izpylniavase_ot_user_id", newValue);
            bumpClientOrders(s);
        }
        answer.addProperty("error", "");
        return answer;
    }

    /** The order's lines with their stocks, sorted as order_by asks (0 name, 1 location, 4 group, else as entered). */
    private static Object orderLines(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonObject order = clientOrder(s, req.body.get("doc_stk_idnumb").getAsLong());
        if (order == null) {
            answer.addProperty("error", "Документът не е намерен.");
            return answer;
        }
        int warehouse = req.integer("warehouse_id");
        java.util.List<JsonObject> lines = new java.util.ArrayList<>();
        for (JsonElement e : order.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject stock = stock(s, l.get("stock_id").getAsLong());
            JsonObject line = new JsonObject();
            line.addProperty("stock_id", l.get("stock_id").getAsLong());
            line.addProperty("stk_idnumb", l.get("stk_idnumb").getAsLong());
            line.addProperty("stock_name", str(stock, "name"));
            line.addProperty("stock_quantity", l.get("quantity").getAsDouble());
            line.addProperty("stock_price", l.get("price").getAsDouble());
            line.addProperty("stock_location", str(stock, "location"));
            JsonArray codes = new JsonArray();
            if (stock != null)
                for (JsonElement b : stock.getAsJsonArray("barcodes")) codes.add(b.getAsJsonObject().get("code").getAsString());
            line.add("barcode_list", codes);
            line.addProperty("stock_address", str(stock, "address"));
            line.addProperty("stock_quantity_in_store", storeQuantity(stock, warehouse));
            line.addProperty("stock_kat_number", str(stock, "kat_number"));
            line.addProperty("mainBarcode", mainBarcode(stock));
            line.addProperty("group_id", stock != null && stock.has("group_id") ? stock.get("group_id").getAsInt() : 0);
            lines.add(line);
        }
        switch (req.integer("order_by")) {
            case 0: lines.sort(java.util.Comparator.comparing(l -> l.get("stock_name").getAsString())); break;
            case 1: lines.sort(java.util.Comparator.comparing(l -> l.get("stock_location").getAsString())); break;
            case 4: lines.sort(java.util.Comparator.comparingInt(l -> l.get("group_id").getAsInt())); break;
            default: break;
        }
        JsonArray list = new JsonArray();
        for (JsonObject l : lines) {
            l.remove("group_id");
            list.add(l);
        }
        answer.addProperty("error", "");
        answer.add("stock_list", list);
        return answer;
    }

    /**
     * Finishes checked client orders into the till's working sale document: the checked
     * quantities become lines of the till's bill (sale.json "sell_buffers", the till's stk id as
     * the table, as the sale screens then read it), the orders are closed and recorded in
     * "till_bills", and the order's pay type is returned. Without a known till it is refused.
     */
    private static Object finishClientOrder(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        JsonObject errorInfo = new JsonObject();
        answer.add("error_info", errorInfo);
        if (req.session == null) {
            errorInfo.addProperty("error_text", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonObject terminal = req.body.getAsJsonObject("terminal_info");
        int tillId = terminal.get("kasadescr_id").getAsInt();
        int accountId = terminal.get("account_id").getAsInt();
        if (till(s, tillId) == null) {
            errorInfo.addProperty("error_text", "Касата не е намерена. Моля настройте каса за изпълняване на поръчки.");
            return answer;
        }
        java.util.List<JsonObject> orders = new java.util.ArrayList<>();
        for (String id : req.str("doc_ids").split(",")) {
            JsonObject order = id.isEmpty() ? null : clientOrder(s, Long.parseLong(id.trim()));
            if (order == null || order.get("finished").getAsBoolean()) {
                errorInfo.addProperty("error_text", "Поръчка " + id + " не е намерена или е приключена.");
                return answer;
            }
            orders.add(order);
        }
        JsonArray checked = req.body.getAsJsonArray("stocks");
        JsonArray billLines = new JsonArray();
        int payType = 0;
        for (JsonObject order : orders) {
            payType = order.get("pay_type").getAsInt();
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject();
                double qty = 0;
                for (JsonElement c : checked)
                    if (c.getAsJsonObject().get("stk_idnumb").getAsLong() == l.get("stk_idnumb").getAsLong())
                        qty = c.getAsJsonObject().get("stock_checked_quantity").getAsDouble();
                if (qty <= 0) continue;
                JsonObject bl = new JsonObject();
                long lineId = s.data.has("last_buffer_line_id") ? s.data.get("last_buffer_line_id").getAsLong() + 1 : billLines.size() + 1;
                if (s.data.has("last_buffer_line_id")) s.data.addProperty("last_buffer_line_id", lineId);
                bl.addProperty("id", lineId);
                bl.addProperty("stock_id", l.get("stock_id").getAsLong());
                bl.addProperty("name", str(stock(s, l.get("stock_id").getAsLong()), "name"));
                bl.addProperty("quantity", qty);
                bl.addProperty("base_price", l.get("price").getAsDouble());
                bl.addProperty("price", l.get("price").getAsDouble());
                bl.addProperty("sent", false);
                bl.addProperty("izdadeno", 0);
                bl.addProperty("ready", 0);
                bl.add("comments", new JsonArray());
                billLines.add(bl);
            }
            order.addProperty("finished", true);
            order.addProperty("izpylniavase_ot_user_id", 0);
        }
        if (s.data.has("sell_buffers")) {
            JsonObject buffer = null;
            for (JsonElement e : s.data.getAsJsonArray("sell_buffers"))
                if (e.getAsJsonObject().get("table_id").getAsInt() == tillId && e.getAsJsonObject().get("account_id").getAsInt() == accountId)
                    buffer = e.getAsJsonObject();
            if (buffer == null) {
                buffer = new JsonObject();
                buffer.addProperty("table_id", tillId);
                buffer.addProperty("account_id", accountId);
                buffer.addProperty("client_id", 0);
                buffer.addProperty("doc_type", req.integer("doc_type"));
                buffer.add("lines", new JsonArray());
                s.data.getAsJsonArray("sell_buffers").add(buffer);
            }
            buffer.getAsJsonArray("lines").addAll(billLines.deepCopy());
        }
        long workingDocId = nextId(s, "till_bills", "working_doc_id");
        JsonObject bill = new JsonObject();
        bill.addProperty("working_doc_id", workingDocId);
        bill.addProperty("kasa_id", tillId);
        bill.addProperty("account_id", accountId);
        bill.addProperty("doc_type", req.integer("doc_type"));
        bill.addProperty("user_id", userOf(req).get("id").getAsInt());
        bill.addProperty("pay_type", payType);
        bill.addProperty("doc_ids", req.str("doc_ids"));
        bill.add("lines", billLines);
        s.data.getAsJsonArray("till_bills").add(bill);
        bumpClientOrders(s);

        errorInfo.addProperty("error_text", "");
        JsonObject info = new JsonObject();
        info.addProperty("working_doc_id", workingDocId);
        info.addProperty("pay_type", payType);
        answer.add("document_info", info);
        return answer;
    }

    /** The stores (common.json "subs") with their tills. */
    private static Object warehousesAndTills(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        JsonObject errorInfo = new JsonObject();
        answer.add("error_info", errorInfo);
        if (req.session == null) {
            errorInfo.addProperty("error_text", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("subs")) {
            JsonObject sub = e.getAsJsonObject();
            JsonObject d = new JsonObject();
            d.addProperty("sub_id", sub.get("id").getAsInt());
            d.addProperty("sub_fa", sub.get("fa").getAsInt());
            d.addProperty("sub_rf", sub.get("rf").getAsInt());
            d.addProperty("sub_name", sub.get("name").getAsString());
            d.add("kasadescr_info", sub.has("tills") ? sub.getAsJsonArray("tills") : new JsonArray());
            data.add(d);
        }
        errorInfo.addProperty("error_text", "");
        answer.add("data", data);
        return answer;
    }

    /** A till of the stores by its stk id, or null. */
    static JsonObject till(StubServer s, int stkId) {
        for (JsonElement w : s.data.getAsJsonArray("subs"))
            if (w.getAsJsonObject().has("tills"))
                for (JsonElement k : w.getAsJsonObject().getAsJsonArray("tills"))
                    if (k.getAsJsonObject().get("stk_idnumb").getAsInt() == stkId) return k.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- delivery against order protocols

    /** Protocols by protocol_id, protocol_number or client_id (open ones only for a client). */
    private static Object protocols(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("Error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("order_protocols")) {
            JsonObject p = e.getAsJsonObject();
            boolean hit;
            if (req.body.has("protocol_id")) hit = p.get("id").getAsLong() == req.body.get("protocol_id").getAsLong();
            else if (req.body.has("protocol_number")) hit = p.get("protocol_number").getAsLong() == req.body.get("protocol_number").getAsLong();
            else hit = p.get("client_id").getAsLong() == req.body.get("client_id").getAsLong() && !p.get("closed").getAsBoolean();
            if (!hit) continue;
            JsonObject d = new JsonObject();
            d.addProperty("id", p.get("id").getAsString());
            d.addProperty("protocol_number", p.get("protocol_number").getAsString());
            d.addProperty("note", p.get("note").getAsString());
            d.addProperty("client_id", p.get("client_id").getAsString());
            d.addProperty("client_name", p.get("client_name").getAsString());
            found.add(d);
        }
        answer.addProperty("Error", "");
        answer.add("Data", found);
        return answer;
    }

    private static JsonObject protocol(StubServer s, long id) {
        for (JsonElement e : s.data.getAsJsonArray("order_protocols"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    /** A protocol's lines: ordered and already delivered quantities with their stocks. */
    private static Object protocolItems(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("Error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonObject p = protocol(s, req.body.get("protocol_id").getAsLong());
        if (p == null) {
            answer.addProperty("Error", "Протоколът не е намерен.");
            return answer;
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            JsonObject stock = stock(s, i.get("stk_id").getAsLong());
            JsonObject d = new JsonObject();
            d.addProperty("id", i.get("id").getAsString());
            d.addProperty("stk_id", i.get("stk_id").getAsString());
            d.addProperty("barcode", mainBarcode(stock));
            d.addProperty("stk_name", str(stock, "name"));
            d.addProperty("quantity", i.get("quantity").getAsString());
            d.addProperty("sub_id", i.get("sub_id").getAsString());
            d.addProperty("note", i.has("note") ? i.get("note").getAsString() : "");
            d.addProperty("delivered_quantity", i.get("delivered_quantity").getAsString());
            d.addProperty("barcode_mask", "");
            d.addProperty("is_countable", String.valueOf(stock == null || stock.get("countable").getAsBoolean()));
            d.addProperty("adress", str(stock, "address"));
            d.addProperty("location", str(stock, "location"));
            d.addProperty("last_buy_price", stock != null ? stock.get("buy_price").getAsString() : "0");
            items.add(d);
        }
        answer.addProperty("Error", "");
        answer.add("Data", items);
        return answer;
    }

    /**
     * Records the delivery (s.data "deliveries") and adds its quantities to the protocol's
     * delivered quantities; a protocol fully delivered is closed. Answers the new delivery id, or
     * 0 with nothing to deliver.
     */
    private static Object finishDelivery(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("Error", "Невалидна сесия. Моля влезте отново.");
            return answer;
        }
        JsonArray items = req.body.getAsJsonArray("items");
        long protocolId = req.body.get("protocol_id").getAsLong();
        JsonObject p = protocolId > 0 ? protocol(s, protocolId) : null;
        if (protocolId > 0 && p == null) {
            answer.addProperty("Error", "Протоколът не е намерен.");
            return answer;
        }
        boolean any = false;
        for (JsonElement e : items)
            if (e.getAsJsonObject().get("quantity").getAsDouble() > 0) any = true;
        answer.addProperty("Error", "");
        if (!any) {
            answer.addProperty("Data", 0);
            return answer;
        }
        if (p != null) {
            boolean complete = true;
            for (JsonElement pe : p.getAsJsonArray("items")) {
                JsonObject pi = pe.getAsJsonObject();
                double delivered = pi.get("delivered_quantity").getAsDouble();
                for (JsonElement e : items) {
                    JsonObject it = e.getAsJsonObject();
                    if (it.get("stk_id").getAsLong() == pi.get("stk_id").getAsLong())
                        delivered += it.get("quantity").getAsDouble();
                }
                pi.addProperty("delivered_quantity", delivered);
                if (delivered < pi.get("quantity").getAsDouble()) complete = false;
            }
            p.addProperty("closed", complete);
        }
        long id = nextId(s, "deliveries", "id");
        JsonObject delivery = new JsonObject();
        delivery.addProperty("id", id);
        delivery.addProperty("protocol_id", protocolId);
        delivery.addProperty("client_id", req.integer("client_id"));
        delivery.addProperty("note", req.str("note"));
        delivery.addProperty("user_id", userOf(req).get("id").getAsInt());
        delivery.add("items", items);
        s.data.getAsJsonArray("deliveries").add(delivery);
        answer.addProperty("Data", id);
        return answer;
    }

    // ---------------------------------------------------------------- shared helpers

    /** A stock of common.json "stocks" (see StockRoutes) by id, or null. */
    static JsonObject stock(StubServer s, long id) {
        if (!s.data.has("stocks")) return null;
        for (JsonElement e : s.data.getAsJsonArray("stocks"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private static double storeQuantity(JsonObject stock, int storeId) {
        if (stock == null) return 0;
        JsonObject q = stock.getAsJsonObject("quantities");
        return q.has(String.valueOf(storeId)) ? q.get(String.valueOf(storeId)).getAsDouble() : 0;
    }

    /** A stock's first barcode, or "". */
    private static String mainBarcode(JsonObject stock) {
        if (stock == null || stock.getAsJsonArray("barcodes").size() == 0) return "";
        return stock.getAsJsonArray("barcodes").get(0).getAsJsonObject().get("code").getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static boolean containsNumber(JsonArray a, long v) {
        for (JsonElement e : a)
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsLong() == v) return true;
        return false;
    }

    /** The monitor's table filter holds {table_id} objects, as the sale settings store them. */
    private static boolean containsTable(JsonArray tables, long kasaId) {
        for (JsonElement e : tables)
            if (e.isJsonObject() && e.getAsJsonObject().get("table_id").getAsLong() == kasaId) return true;
        return false;
    }

    private static long nextId(StubServer s, String list, String key) {
        long max = 0;
        for (JsonElement e : s.data.getAsJsonArray(list))
            max = Math.max(max, e.getAsJsonObject().get(key).getAsLong());
        return max + 1;
    }
}
